/*
 * Runs ChatApi and ChatRepository calls against a server capped at 3 connections, using one user
 * registered in start. That user's token serves the direct ChatApi calls. Tests check profile and
 * message edits, AuthGuard notices for bad tokens, send errors, history-only sends, resuming a
 * dropped stream, and refusal at the cap. The expired-login test overwrites the saved session and
 * restores it in finally, because the other tests read the same Config.
 */
package im.rstg.lc.desktop.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.repo.ChatRepository;
import im.rstg.lc.desktop.repo.Config;
import im.rstg.lc.desktop.repo.SendResult;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ChatApi and ChatRepository against the stand-in: the calls no screen uses and the rules the jobs rest on. */
class ChatApiRulesTest {
    private static ChatRepository repo;
    private static String token, name;

    @BeforeAll
    static void start() throws Exception {
        // The cap of 3 is what aServerAtItsCapDenies fills with raw sockets.
        Stub.start(3, 2);
        name = Stub.name();
        repo = Stub.register(new ChatRepository(new Config()), name, "secret123");
        token = repo.config().getToken();
    }

    @Test
    void callsNoScreenUsesReachTheServer() {
        ChatApi.ping();
        ChatApi.checkUsername(Stub.name());
        // The registered name is already taken, so checking it must fail.
        ApiError taken = assertThrows(ApiError.class, () -> ChatApi.checkUsername(name));
        assertTrue(taken.getMessage().contains("占用"));
        ChatApi.updateUserInfo(token, "新昵称", "https://img.example/a.png");
        assertEquals("新昵称", ChatApi.getUserInfo(token).nickname);

        String conv = repo.createConversation("编辑");
        // One send creates message 0, which is then edited; index 9 is past the end.
        repo.sendMessageStream(conv, "原文", "", false, false, null, null, (k, d) -> {}, new Socket[1]);
        ChatApi.editMessage(token, conv, 0, "改后");
        assertEquals("改后", repo.loadMessages(conv).messages.get(0).content);
        assertThrows(ApiError.class, () -> ChatApi.editMessage(token, conv, 9, "越界"));
    }

    @Test
    void expiredLoginsReachAuthGuardAndWrongCodesAreRefused() {
        List<String> told = new ArrayList<>();
        // Collects every message AuthGuard passes on, so the order of the three failures can be
        // checked.
        AuthGuard.setListener(told::add);
        try {
            assertThrows(AuthExpiredError.class, () -> ChatApi.listConversations("no-such-token"));
            assertThrows(AuthExpiredError.class, () -> ChatApi.listConversations(""));
            // The send path maps a status:error final line the same way.
            ChatRepository stale = new ChatRepository(new Config());
            stale.config().saveSession("no-such-token", "u", "account", "x", "", "", "");
            assertThrows(AuthExpiredError.class, () -> stale.sendMessageStream("c1", "hi", "", false, false, null, null, (k, d) -> {}, new Socket[1]));
            // An empty token gives a different message from an unknown one, and the send path
            // reports the same message as the list call.
            assertEquals(List.of(Constants.MSG_AUTH_EXPIRED, "缺少 token", Constants.MSG_AUTH_EXPIRED), told);
        } finally {
            AuthGuard.setListener(null);
            // stale's saveSession replaced the saved session, so the original token is written
            // back for the other tests.
            repo.config().saveSession(token, "", "account", "", "", "", "");
        }
        String email = Stub.name() + "@example.com";
        ChatApi.sendCode("email", "register", email, null);
        // A made-up code for a freshly requested address must be refused with a message about the
        // verification code.
        ApiError wrong = assertThrows(ApiError.class, () -> ChatApi.register(Stub.name(), "secret123", "000000x", "n", email, null));
        assertTrue(wrong.getMessage().contains("验证码"));
    }

    @Test
    void sendErrorsRaiseAndPersistFalseUsesTheHistorySent() {
        String conv = repo.createConversation("规则");
        // The error names the unknown model.
        ApiError bad = assertThrows(ApiError.class, () -> repo.sendMessageStream(conv, "hi", "no-such-model", false, false, null, null, (k, d) -> {}, new Socket[1]));
        assertTrue(bad.getMessage().contains("no-such-model"));

        List<String[]> history = List.of(new String[] {"user", "一"}, new String[] {"assistant", "二"});
        // No conversation id is given, only a two-message history, and the reply reports that
        // count.
        Json fin = ChatApi.sendMessageStream(token, null, "三", null, false, false, null, false, history, null, e -> {}, null);
        assertTrue(fin.getString("reply", "").contains("此前 2 条消息"), fin.toString());
        // The failed send left the conversation without messages, and the history-only send did
        // not add any.
        assertEquals(0, repo.getConversations().conversations.stream().filter(c -> c.id.equals(conv)).findFirst().get().messageCount);
    }

    @Test
    void aDroppedStreamResumesFromTheLastSeq() {
        String conv = repo.createConversation("续传");
        // The holder gets the live socket, so the callback can cut the connection mid-reply.
        Socket[] holder = new Socket[1];
        StringBuilder seen = new StringBuilder();
        int[] events = {0};
        // 60 characters with thinking on give enough events to reach the fifth and some reasoning
        // text.
        SendResult r = repo.sendMessageStream(conv, "断".repeat(60), "", true, false, null, null, (kind, delta) -> {
            if ("content".equals(kind)) seen.append(delta);
            // The server's side of the line ends mid-reply, which the caller did not cause.
            if (++events[0] == 5) try { holder[0].shutdownInput(); } catch (Exception ignored) {}
        }, holder);
        // The final reply equals the deltas seen, so the resumed stream neither repeated nor
        // skipped content.
        assertEquals(r.reply, seen.toString());
        assertTrue(r.reasoning.length() > 0);
    }

    @Test
    void aServerAtItsCapDenies() throws Exception {
        Socket[] held = new Socket[3];
        try {
            // Three idle connections fill the cap of 3.
            for (int i = 0; i < 3; i++) held[i] = new Socket("127.0.0.1", Constants.SERVER_PORT);
            // Gives the server time to count the three connections before ping connects.
            Thread.sleep(200);
            assertThrows(DenyException.class, ChatApi::ping);
        } finally {
            // Closing the sockets frees the cap for the other tests.
            for (Socket s : held) if (s != null) s.close();
        }
    }
}
