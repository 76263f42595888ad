/*
 * Stand-in for the host platform's base exception (stubs/: not the real host). Unchecked.
 */
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
    }

    /**
     * "[code] " and the code's template (one %s) filled with the first argument; any further
     * arguments are listed after it, so the message names them all.
     */
    private static String message(ErrorCode errorCode, Object[] args) {
        String text = String.format(errorCode.getMessage(), args);
        if (args != null && args.length > 1) {
            text += " " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length));
        }
        return "[" + errorCode.getCode() + "] " + text;
    }
}
