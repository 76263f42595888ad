/*
 * Stand-in for the host platform's error codes (stubs/: not the real host).
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound", "Configuration not found: %s");

    public static final ErrorCode configParseException = new ErrorCode("bos.configParseException", "Configuration parse error: %s");

    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "Database connection error: %s");
}
