/*
 * Stand-in for the host platform's business exception (stubs/: not the real host). Unchecked.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
