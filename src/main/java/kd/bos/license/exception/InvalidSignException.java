package kd.bos.license.exception;

/**
 * Thrown when the signature of a licence control file does not verify.
 */
public class InvalidSignException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSignException(String message) {
        super(message);
    }
}
