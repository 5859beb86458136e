/*
 * Each call opens a fresh socket, writes one newline-terminated UTF-8 line, and reads reply lines
 * until one counts as final. request passes no callback, so its first line is final. stream treats
 * only JSON objects with a status key as final and hands every other line, including non-JSON
 * lines, to the callback. The optional Socket[] holder shares the live socket with another thread.
 * It is cleared after success or an ordinary failure. A socket the caller closed is left in it, so
 * the next call with that holder fails without connecting.
 */
package im.rstg.lc.desktop.net;

import im.rstg.lc.desktop.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 交互端口的传输层：每次调用一条 TCP 连接，请求是一行 UTF-8 JSON（以 \n 结尾）。
 * request 读一行应答；stream 把不带 status 键的事件行逐行交给回调，返回带 status 键的最终行。
 * 应答 status 为 deny 时抛 DenyException；连不上、读超时、断流都抛 ServerException。
 */
public final class TcpClient {
    private TcpClient() {}

    /** 发一行，返回一行应答。 */
    public static String request(String line) {
        return call(line, null, null);
    }

    /**
     * 发一行，事件行交给 onLine，返回最终行。sockets 可为 null；否则打开的连接放进 sockets[0]，
     * 调用方关闭它即中止本次调用。被调用方关闭过的 holder 再次使用时直接失败，不再重连。
     */
    public static String stream(String line, Consumer<String> onLine, Socket[] sockets) {
        // A no-op callback keeps stream mode; passing null through would make the first line
        // final.
        return call(line, onLine == null ? l -> {} : onLine, sockets);
    }

    private static String call(String line, Consumer<String> onLine, Socket[] sockets) {
        // Only a socket that was placed here and then closed triggers this. A holder cleared to
        // null after an ordinary failure connects again.
        if (sockets != null && sockets[0] != null && sockets[0].isClosed()) {
            throw new ServerException("连接已被中止");
        }
        Socket s = new Socket();
        // Published before connect, so a caller can abort even while the connection is still being
        // made.
        if (sockets != null) sockets[0] = s;
        // Tells a failed connect, reported as the server-down message, apart from failures after
        // connecting.
        boolean connected = false;
        try {
            s.connect(new InetSocketAddress(Constants.SERVER_HOST, Constants.SERVER_PORT), Constants.CONNECT_TIMEOUT_MS);
            connected = true;
            // The read timeout applies to each readLine, not to the whole call, so a slow stream
            // that keeps sending lines is not cut off.
            s.setSoTimeout(Constants.READ_TIMEOUT_MS);
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String reply;
            while ((reply = in.readLine()) != null) {
                Json j = tryParse(reply);
                // Without a callback any line is final. With one, only a parsed object that has a
                // status key is final.
                boolean isFinal = onLine == null || (j != null && j.has("status"));
                // deny is checked before the final-line return, so even request throws on it
                // rather than returning the line. The RuntimeException handler below then clears
                // the holder.
                if (j != null && "deny".equals(j.getString("status", ""))) throw new DenyException();
                if (isFinal) {
                    if (sockets != null) sockets[0] = null;
                    return reply;
                }
                onLine.accept(reply);
            }
            // End of stream before a final line, which happens when the server closes mid-reply.
            throw new ServerException("连接已断开：服务器未返回结果");
        } catch (IOException e) {
            // A socket that is already closed here was closed by the caller (Stop, watchdog); it
            // stays in the holder so a retry with that holder fails at once.
            if (s.isClosed()) throw new ServerException("连接已被中止");
            if (sockets != null) sockets[0] = null;
            // This order picks the message: failed connect first, then read timeout, then any
            // other I/O error.
            if (!connected) throw new ServerException(Constants.MSG_SERVER_DOWN);
            if (e instanceof SocketTimeoutException) throw new ServerException("服务器响应超时");
            throw new ServerException("网络异常：" + e.getMessage());
        } catch (RuntimeException e) {
            // Covers DenyException, the callback's own exceptions and the end-of-stream error. The
            // holder is kept only if the caller closed the socket.
            if (sockets != null && !s.isClosed()) sockets[0] = null;
            throw e;
        } finally {
            // Runs on every path, success included, so the caller never has to close the socket.
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Any line that fails to parse or is not an object counts as no JSON, so it is never final in
     * stream mode.
     */
    private static Json tryParse(String line) {
        try {
            Json j = Json.parse(line);
            return j.isObject() ? j : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
