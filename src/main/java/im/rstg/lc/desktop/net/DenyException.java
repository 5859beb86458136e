/*
 * Carries a fixed server-busy message, so the constructor takes no arguments.
 */
package im.rstg.lc.desktop.net;

/** 服务器繁忙拒绝（消息固定） */
public class DenyException extends RuntimeException {
    public DenyException() { super("服务器繁忙，请稍后再试"); }
}
