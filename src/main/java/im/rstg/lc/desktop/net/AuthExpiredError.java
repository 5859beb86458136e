/*
 * Thrown by ChatApi.raiseOnError when the error text signals an expired or missing login.
 */
package im.rstg.lc.desktop.net;

/** 鉴权过期（token 失效/缺失/未登录） */
public class AuthExpiredError extends RuntimeException {
    public AuthExpiredError(String message) { super(message); }
}
