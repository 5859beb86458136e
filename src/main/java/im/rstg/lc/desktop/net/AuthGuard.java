/*
 * Keeps one process-wide listener that ChatApi notifies just before it throws AuthExpiredError;
 * each setListener call replaces the previous listener.
 */
package im.rstg.lc.desktop.net;

/**
 * 全局鉴权过期通知：ChatApi 抛 AuthExpiredError 前触发已注册的监听。
 */
public final class AuthGuard {
    private AuthGuard() {}

    public interface Listener { void onExpired(String message); }

    private static volatile Listener listener;

    public static void setListener(Listener l) { listener = l; }

    public static void onExpired(String message) {
        // The volatile field is read once, so a concurrent setListener cannot swap it between the
        // null check and the call.
        Listener l = listener;
        // Exceptions from the listener are swallowed, so the caller's AuthExpiredError is still
        // thrown.
        if (l != null) try { l.onExpired(message); } catch (Exception ignored) {}
    }
}
