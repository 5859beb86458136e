/*
 * Runs TcpClient against a loopback ServerSocket opened in the static initializer. An accept
 * thread serves each connection on a thread of its own. That thread records the first request line
 * and then runs whatever script was current when the connection was accepted. The properties are
 * set before the first TcpClient call loads Constants, which makes the client dial this listener
 * with a 1500 ms read timeout. Each test assigns script and then calls TcpClient.
 */
package im.rstg.lc.desktop.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** TcpClient against a throwaway local socket whose replies each test scripts. */
class TcpClientTest {
    /**
     * Writes reply lines after the request line has been read; the connection closes when serve
     * returns.
     */
    private interface Script { void serve(BufferedReader in, PrintWriter out) throws Exception; }

    private static final ServerSocket LISTENER;
    /**
     * Counts accepted connections, so a test can prove that no second connection was made.
     */
    private static final AtomicInteger ACCEPTED = new AtomicInteger();
    /**
     * Volatile because tests write it and server threads read it.
     */
    private static volatile Script script;
    private static volatile String lastRequest;

    static {
        try {
            // Port 0 lets the system pick a free port, read back below; backlog is 50 on loopback
            // only.
            LISTENER = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set before Constants loads, which is the first TcpClient call.
        System.setProperty("litechat.host", "127.0.0.1");
        System.setProperty("litechat.port", String.valueOf(LISTENER.getLocalPort()));
        // A short read timeout keeps the stalled-reply test under its 3500 ms bound.
        System.setProperty("litechat.readtimeout", "1500");
        Thread t = new Thread(() -> {
            while (!LISTENER.isClosed()) {
                try {
                    Socket s = LISTENER.accept();
                    ACCEPTED.incrementAndGet();
                    // Captured at accept, so changing script later does not affect a connection
                    // already open.
                    Script current = script;
                    new Thread(() -> {
                        // Closing the socket when the script returns gives the client end of
                        // stream.
                        try (s) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                            // The request line is read before the script runs and kept for
                            // assertions on what the client sent.
                            lastRequest = in.readLine();
                            current.serve(in, out);
                        } catch (Exception ignored) {
                        }
                    }).start();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread, so the accept loop does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void close() throws Exception { LISTENER.close(); }

    @Test
    void requestSendsOneLineAndReturnsTheReply() {
        script = (in, out) -> out.println("{\"status\":\"ok\",\"echo\":\"中文\"}");
        // The newline inside text is escaped, so the request still arrives as a single line.
        String reply = TcpClient.request(Json.obj().set("action", "ping").set("text", "多\n行").toString());
        assertEquals("ok", Json.parse(reply).getString("status", ""));
        assertEquals("多\n行", Json.parse(lastRequest).getString("text", ""));
    }

    @Test
    void streamHandsOnEventsThenReturnsTheFinalLine() {
        script = (in, out) -> {
            out.println("{\"kind\":\"meta\",\"message_id\":\"m1\",\"seq\":0}");
            out.println("{\"kind\":\"content\",\"delta\":\"你\",\"seq\":1}");
            out.println("{\"status\":\"ok\",\"reply\":\"你\"}");
        };
        List<String> events = new ArrayList<>();
        Socket[] holder = new Socket[1];
        // Two event lines reach the callback, and the status line is returned.
        String fin = TcpClient.stream("{}", events::add, holder);
        assertEquals(2, events.size());
        assertEquals("你", Json.parse(fin).getString("reply", ""));
        // A successful call clears the holder.
        assertNull(holder[0]);
    }

    @Test
    void denyAndServerFaultsRaise() {
        script = (in, out) -> out.println("{\"status\":\"deny\"}");
        assertThrows(DenyException.class, () -> TcpClient.request("{}"));

        // The connection ends before the final line: the holder is cleared so a resume can connect.
        script = (in, out) -> out.println("{\"kind\":\"content\",\"delta\":\"a\",\"seq\":1}");
        Socket[] holder = new Socket[1];
        // The server sends one event and closes, so the call fails and the holder is cleared.
        assertThrows(ServerException.class, () -> TcpClient.stream("{}", l -> {}, holder));
        assertNull(holder[0]);

        // A stalled reply ends at the read timeout.
        script = (in, out) -> Thread.sleep(4000);
        long t0 = System.currentTimeMillis();
        ServerException e = assertThrows(ServerException.class, () -> TcpClient.stream("{}", l -> {}, holder));
        assertTrue(System.currentTimeMillis() - t0 < 3500, e.getMessage());
        assertNull(holder[0]);
    }

    @Test
    void aHolderTheCallerClosedFailsWithoutReconnecting() throws Exception {
        script = (in, out) -> {
            out.println("{\"kind\":\"content\",\"delta\":\"a\",\"seq\":1}");
            // Keeps the connection open, so the close comes from the callback rather than from the
            // server.
            Thread.sleep(1000);
        };
        Socket[] holder = new Socket[1];
        int before = ACCEPTED.get();
        // Closing the socket from the event callback stands in for the Stop button.
        assertThrows(ServerException.class, () -> TcpClient.stream("{}", l -> {
            // Closing the socket makes the client's next readLine fail on an already closed
            // socket, which leaves the socket in the holder.
            try { holder[0].close(); } catch (Exception ignored) {}
        }, holder));
        // The closed socket in the holder makes this call fail before connecting, so ACCEPTED
        // grows by only one.
        assertThrows(ServerException.class, () -> TcpClient.stream("{}", l -> {}, holder));
        assertEquals(before + 1, ACCEPTED.get());
    }
}
