/*
 * Stand-in for the host platform's web API result (stubs/: not the real host).
 */
package kd.bos.entity.api;

/** The result of a web API call: success with data, or failure with a message. */
public class ApiResult {

    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
