/*
 * Stand-in for the host platform's log factory (stubs/: not the real host), writing through
 * log4j 1.x.
 */
package kd.bos.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log4jLog(Logger.getLogger(clazz));
    }

    private static final class Log4jLog implements Log {

        private final Logger logger;

        Log4jLog(Logger logger) {
            this.logger = logger;
        }

        /** Fills the `{}` placeholders in order; a trailing Throwable is kept apart as the exception. */
        private void log(Level level, String format, Object[] args) {
            if (!logger.isEnabledFor(level)) {
                return;
            }
            Throwable t = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[n - 1];
                n--;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (format != null && i < n && (at = format.indexOf("{}", from)) >= 0) {
                sb.append(format, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(format == null ? "null" : format.substring(from));
            logger.log(level, sb.toString(), t);
        }

        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void debug(String format, Object... args) {
            log(Level.DEBUG, format, args);
        }

        @Override
        public void info(String msg) {
            logger.info(msg);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.info(msg, t);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void error(String msg) {
            logger.error(msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public void error(Throwable t) {
            logger.error(t == null ? null : t.getMessage(), t);
        }
    }
}
