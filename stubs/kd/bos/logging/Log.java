/*
 * Stand-in for the host platform's logger (stubs/: not the real host). Messages use `{}`
 * placeholders; a trailing Throwable argument is logged as the exception.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
