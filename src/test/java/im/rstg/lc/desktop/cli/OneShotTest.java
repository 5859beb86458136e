/*
 * Runs the app's -nogui command line in child JVMs aimed at the shared test server and home, then
 * checks exit codes, stdout and stderr. Users are registered in this JVM through ChatRepository
 * and Config. The child processes pick up that login because they get the same user.home. The
 * cases map to codes: 0 for help or success, 2 for bad usage, 3 for no login, 4 for an expired
 * token, 6 for an unknown model, 7 for a timeout and 8 for blank stdin.
 */
package im.rstg.lc.desktop.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.net.Json;
import im.rstg.lc.desktop.repo.ChatRepository;
import im.rstg.lc.desktop.repo.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** `java ... App -nogui` in a JVM of its own, as a user runs it, sharing the login through Config. */
class OneShotTest {

    /**
     * Exit code and decoded output of one child process.
     */
    private static final class Run {
        int code;
        String out, err;
    }

    @BeforeAll
    static void start() throws Exception {
        // A cap of 16 connections and a 2 ms pace; the timeout test raises the pace and then
        // restores it.
        Stub.start(16, 2);
    }

    private static Run run(String stdin, String... args) throws Exception {
        // Uses the test JVM's own java binary and classpath. The child does not inherit system
        // properties, so home, host and port are passed as -D options.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + Stub.home, "-Dlitechat.host=127.0.0.1", "-Dlitechat.port=" + Stub.server.port(),
                "-cp", System.getProperty("java.class.path"), "im.rstg.lc.desktop.ui.App", "-nogui"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The child gets no APPDATA variable, only the user.home given above.
        pb.environment().remove("APPDATA");
        Process p = pb.start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input right after the given text.
        p.getOutputStream().close();
        // stderr is drained on another thread while stdout is read here, so a child blocked on a
        // full stderr pipe cannot stall the stdout read.
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
            try { return p.getErrorStream().readAllBytes(); } catch (Exception e) { return new byte[0]; }
        });
        Run r = new Run();
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.err = new String(err.get(), StandardCharsets.UTF_8);
        // Called after both streams reached end of file, so the process has finished writing.
        r.code = p.waitFor();
        return r;
    }

    @Test
    void usageErrorsAndNoLogin() throws Exception {
        Run help = run("", "-h");
        assertEquals(0, help.code);
        assertTrue(help.out.contains("退出码"), help.out);
        // An unknown flag and a zero timeout both give the usage code 2.
        assertEquals(2, run("", "-bogus").code);
        assertEquals(2, run("", "-timeout", "0", "-c", "x").code);
        // Logging out through Config clears the session the child would read, which gives code 3.
        new Config().logout();
        assertEquals(3, run("", "-c", "你好").code);
        Stub.register(new ChatRepository(new Config()), Stub.name(), "secret123");
        // Logged in but with only whitespace on stdin and no -c, so there is no question to send.
        assertEquals(8, run("  \n").code);
    }

    @Test
    void asksAndStreamsWithItsOptions() throws Exception {
        ChatRepository repo = Stub.register(new ChatRepository(new Config()), Stub.name(), "secret123");
        // The first question from -c starts round 1 of a new conversation.
        Run first = run("", "-c", "第一问 $x^2$");
        assertEquals(0, first.code, first.err);
        assertTrue(first.out.contains("第一问 $x^2$") && first.out.contains("第 1 轮"), first.out);

        // Without -c the question is read from stdin and continues the latest conversation.
        // -verbose writes its extra lines to stderr.
        Run again = run("第二问\n", "-thinking", "-web", "-verbose");
        assertEquals(0, again.code, again.err);
        assertTrue(again.out.contains("第 2 轮"), "stdin goes to the latest conversation: " + again.out);
        assertTrue(again.err.contains("问题的第一句是「第二问」") && again.err.contains("参考搜索结果"), again.err);

        File png = new File(Stub.home.toFile(), "cli.png");
        ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // -new starts a second conversation, and -json makes stdout one JSON object, parsed below.
        Run json = run("", "-new", "-model", "xophunyuanocr", "-image", png.getPath(), "-json", "-c", "看图");
        assertEquals(0, json.code, json.err);
        Json j = Json.parse(json.out.trim());
        // The server's reply names the image's MIME type and byte count, which here must match the
        // file written above.
        assertTrue(j.getString("reply", "").contains("image/png，" + png.length() + " 字节"), json.out);
        // Exactly two conversations for this user: the one from the first run and the one from
        // -new.
        assertEquals(2, repo.getConversations().conversations.size());

        // The same image sent to the default model in that conversation is refused with a message
        // on stderr.
        Run text = run("", "-conversation", j.getString("conversation_id", ""), "-image", png.getPath(), "-c", "纯文本模型");
        assertTrue(text.err.contains("不支持图像输入"), text.err);
    }

    @Test
    void badModelExpiredLoginAndTimeoutHaveTheirCodes() throws Exception {
        ChatRepository repo = Stub.register(new ChatRepository(new Config()), Stub.name(), "secret123");
        Run bad = run("", "-model", "no-such", "-c", "x");
        assertEquals(6, bad.code);
        assertTrue(bad.err.contains("spark-x2.5-4b"), "lists the models: " + bad.err);

        // A 1500 ms pace outlasts the 1 s timeout. The finally block restores 2 ms for the other
        // tests, which share the server.
        Stub.server.pace(1500);
        try {
            Run slow = run("", "-timeout", "1", "-c", "慢");
            assertEquals(7, slow.code, slow.err);
        } finally {
            Stub.server.pace(2);
        }

        // A bogus token saved into the shared Config makes the child's call fail with the
        // expired-login code 4.
        repo.config().saveSession("stale-token", "u", "account", "x", "", "", "");
        assertEquals(4, run("", "-c", "x").code);
    }
}
