/*
 * Thrown by ChatApi.raiseOnError with the server's error text for any error that is not an auth
 * error.
 */
package im.rstg.lc.desktop.net;

/** 服务器返回 error（业务错误，需展示给用户） */
public class ApiError extends RuntimeException {
    public ApiError(String message) { super(message); }
}
