/*
 * Unchecked exception whose message describes a network or protocol failure.
 */
package im.rstg.lc.desktop.net;

/** 网络/协议层错误：连不上、超时、连接中断或响应格式错误。 */
public class ServerException extends RuntimeException {
    public ServerException(String message) { super(message); }
}
