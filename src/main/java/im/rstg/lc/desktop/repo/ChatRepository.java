/*
 * Sits between the UI and the static ChatApi calls: it supplies the stored session token from
 * Config and writes session fields back after login, registration, binding and logout. Calls that
 * need a session go through requireToken, which throws IllegalStateException when no token is
 * stored, so a login or guest login must come first. Login-type calls persist the returned token
 * before returning it, so later calls in the same run see it. The streaming send recovers from
 * interrupted replies by resuming from the last message id and sequence number it saw.
 */
package im.rstg.lc.desktop.repo;

import im.rstg.lc.desktop.model.ListConversationsResult;
import im.rstg.lc.desktop.model.ListModelsResult;
import im.rstg.lc.desktop.model.LoginResult;
import im.rstg.lc.desktop.model.MessagesResult;
import im.rstg.lc.desktop.model.StreamEvent;
import im.rstg.lc.desktop.model.UserInfo;
import im.rstg.lc.desktop.net.ApiError;
import im.rstg.lc.desktop.net.AuthExpiredError;
import im.rstg.lc.desktop.net.ChatApi;
import im.rstg.lc.desktop.net.DenyException;
import im.rstg.lc.desktop.net.Json;

import java.net.Socket;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * High-level facade over {@link ChatApi} + {@link Config}: auth, conversations
 * and message flows.
 */
public class ChatRepository {
    /** Default messages page size. */
    public static final int MESSAGES_PAGE = 50;

    /**
     * Every session read and write in this class goes through this object. Each Config setter
     * saves to disk at once.
     */
    private final Config config;

    public ChatRepository(Config config) {
        this.config = config;
    }

    public Config config() {
        return config;
    }

    public boolean isLoggedIn() {
        return config.isLoggedIn();
    }

    // ---------- auth ----------

    public String guestLogin() {
        // The guest login is keyed by the persisted install id, so one install presents the same
        // id every time. DeviceId creates and saves that id on first use.
        LoginResult result = ChatApi.guestLogin(DeviceId.get(config));
        // Stores the session as user type guest with empty username, nickname, email and phone.
        // This replaces any account fields stored earlier.
        config.saveSession(result.token, result.userId, "guest", "", "", "", "");
        return result.token;
    }

    public void sendCode(String channel, String type, String target, String username) {
        ChatApi.sendCode(channel, type, target, username);
    }

    public String findUsername(String email) {
        return ChatApi.findUsername(email);
    }

    public void resetPassword(String code, String newPassword, String email, String phone) {
        ChatApi.resetPassword(code, newPassword, email, phone);
    }

    /**
     * Shared by register, login and loginByPhone. It marks the session as account type and turns a
     * null email or phone into an empty string.
     */
    private void persistSession(LoginResult result) {
        config.saveSession(result.token, result.userId, "account", result.username,
                result.nickname, result.email == null ? "" : result.email,
                result.phone == null ? "" : result.phone);
    }

    public String register(String username, String password, String code, String nickname,
                           String email, String phone) {
        LoginResult result = ChatApi.register(username, password, code, nickname, email, phone);
        persistSession(result);
        return result.token;
    }

    public String login(String username, String password) {
        LoginResult result = ChatApi.login(username, password, null);
        persistSession(result);
        return result.token;
    }

    public String loginByPhone(String phone, String code) {
        LoginResult result = ChatApi.loginByPhone(phone, code);
        persistSession(result);
        return result.token;
    }

    public void bindEmail(String email, String code) {
        // The local copy changes only after the server call returns. If ChatApi throws, Config
        // keeps the old email.
        ChatApi.bindEmail(requireToken(), email, code);
        config.setEmail(email);
    }

    public void bindPhone(String phone, String code) {
        // Uses the same order as bindEmail: the stored phone changes only once the server call has
        // returned.
        ChatApi.bindPhone(requireToken(), phone, code);
        config.setPhone(phone);
    }

    public void logout() {
        String token = config.getToken();
        // With no stored token there is no server session to end, so the server call is skipped.
        if (!token.isEmpty()) {
            try {
                // Any exception from the server logout is ignored, so a failed call does not stop
                // the local session from being cleared below.
                ChatApi.logout(token);
            } catch (Exception ignored) {
            }
        }
        config.logout();
    }

    // ---------- user ----------

    public ListModelsResult getModels() {
        // Runs without requireToken, so it works before login.
        return ChatApi.listModels();
    }

    public UserInfo getUserInfo() {
        return ChatApi.getUserInfo(requireToken());
    }

    public void changePassword(String oldPassword, String newPassword) {
        ChatApi.changePassword(requireToken(), oldPassword, newPassword);
    }

    // ---------- conversations ----------

    public ListConversationsResult getConversations() {
        return ChatApi.listConversations(requireToken());
    }

    public String createConversation(String title) {
        return ChatApi.createConversation(requireToken(), title);
    }

    public MessagesResult loadMessages(String conversationId) {
        // Delegates with the default page size, MESSAGES_PAGE (50).
        return loadMessages(conversationId, MESSAGES_PAGE);
    }

    public MessagesResult loadMessages(String conversationId, int limit) {
        return ChatApi.getMessages(requireToken(), conversationId, limit);
    }

    public void deleteConversation(String conversationId) {
        ChatApi.deleteConversation(requireToken(), conversationId);
    }

    // ---------- chat ----------

    private static final int RESUME_MAX_TRIES = 4;
    /**
     * Pause in milliseconds before each resume attempt; the first send is not delayed. Together
     * with four total tries, this allows at most three resumes after a failed send.
     */
    private static final long RESUME_RETRY_DELAY = 400L;

    /** API, auth-expired and deny errors are not retried. */
    private static boolean isRetryable(Exception e) {
        // These three error types are taken as final answers from the server. Any other exception,
        // such as a network failure, may lead to a resume.
        return !(e instanceof ApiError || e instanceof AuthExpiredError || e instanceof DenyException);
    }

    /** Streams a reply; on a retryable failure the stream is resumed from the
     *  last seen message id and sequence number, up to {@link #RESUME_MAX_TRIES}
     *  attempts in total. */
    public SendResult sendMessageStream(String conversationId, String message,
                                        String model, boolean thinking,
                                        boolean webSearch, String image, String replaceMessageId,
                                        BiConsumer<String, String> callback,
                                        Socket[] socketHolder) {
        // Fails with IllegalStateException before any network call if there is no session.
        String token = requireToken();
        // One-element arrays let the event lambda update these values, since a lambda may only
        // capture effectively final locals.
        String[] mid = {null};
        int[] lastSeq = {0};
        Json result = null;
        // Every event, meta events included, updates the resume position. Only non-meta events
        // with a non-empty delta reach the callback, as the pair kind and delta.
        Consumer<StreamEvent> onEvent = event -> {
            if (event.messageId != null && !event.messageId.isEmpty()) {
                mid[0] = event.messageId;
            }
            // Keeps the highest sequence number seen, so an out-of-order event cannot move the
            // resume point back. For example, after seqs 3, 5 and 4 the value stays 5.
            if (event.seq > lastSeq[0]) {
                lastSeq[0] = event.seq;
            }
            if ("meta".equals(event.kind)) {
                return;
            }
            if (event.delta != null && !event.delta.isEmpty()) {
                callback.accept(event.kind, event.delta);
            }
        };

        Exception failure = null;
        // Trace: the first send fails with a network error after events carrying message id m1 and
        // seq 7. Attempt 1 waits 400 ms and resumes from m1 at seq 7, and if that completes the
        // loop stops. If the send fails before any message id arrived, the loop stops at once and
        // that failure is thrown below.
        for (int attempt = 0; attempt < RESUME_MAX_TRIES; attempt++) {
            try {
                if (attempt == 0) {
                    // raiseOnError is applied to the first send's result; a resumed stream's
                    // result is used as returned.
                    result = ChatApi.raiseOnError(ChatApi.sendMessageStream(token, conversationId, message,
                            model, thinking, webSearch, image, true, null, replaceMessageId, onEvent, socketHolder));
                } else if (mid[0] != null) {
                    sleep(RESUME_RETRY_DELAY);
                    // Resumes by message id, so no conversation id is passed. The same onEvent
                    // keeps advancing mid and lastSeq during the resumed stream, so a second
                    // interruption resumes from the newer point.
                    result = ChatApi.resumeStream(token, mid[0], null, lastSeq[0],
                            onEvent, socketHolder);
                } else {
                    break;
                }
                break; // completed
            } catch (Exception e) {
                // Only the latest exception is kept; earlier ones are dropped.
                failure = e;
                if (isRetryable(e) && mid[0] != null) {
                    continue; // retry (resume only while a joinable message_id exists)
                }
                break;
            }
        }
        // result stays null when every attempt failed or the loop stopped on a non-retryable
        // error. A runtime exception is rethrown as is. A checked one is rethrown as a
        // RuntimeException carrying its message.
        if (result == null) {
            if (failure instanceof RuntimeException) {
                throw (RuntimeException) failure;
            }
            throw new RuntimeException(failure == null ? "发送失败" : failure.getMessage());
        }
        SendResult out = new SendResult();
        // A missing key leaves its field empty. thinkingOnly is true only when the key is present
        // and true.
        out.reply = result.has("reply") ? result.getString("reply", "") : "";
        out.reasoning = result.has("reasoning") ? result.getString("reasoning", "") : "";
        out.messageId = result.has("message_id") ? result.getString("message_id", "") : "";
        out.userMessageId = result.has("user_message_id") ? result.getString("user_message_id", "") : "";
        out.thinkingOnly = result.has("thinking_only") && result.getBool("thinking_only", false);
        return out;
    }

    /** Try to reconnect an interrupted generation of a conversation.
     *  @return true = a reply arrived; false = not logged in or the request failed;
     *          null = API error or empty reply. */
    public Boolean resumeGeneration(String conversationId,
                                    BiConsumer<String, String> callback,
                                    Socket[] socketHolder) {
        // Unlike requireToken, a missing token here is reported as FALSE instead of throwing.
        String token = config.getToken();
        if (token.isEmpty()) {
            return Boolean.FALSE;
        }
        Json result;
        try {
            // Resumes by conversation id from sequence 0 with no message id. Meta events and empty
            // deltas are not forwarded to the callback.
            result = ChatApi.resumeStream(token, null, conversationId, 0, event -> {
                if ("meta".equals(event.kind)) {
                    return;
                }
                if (event.delta != null && !event.delta.isEmpty()) {
                    callback.accept(event.kind, event.delta);
                }
            }, socketHolder);
        } catch (AuthExpiredError e) {
            throw e;
        } catch (ApiError e) {
            return null;
        } catch (Exception e) {
            return Boolean.FALSE; // network error
        }
        // A non-empty reply counts as success. An empty or missing reply gives null, the same as
        // an API error.
        String reply = result.has("reply") ? result.getString("reply", "") : "";
        if (!reply.isEmpty()) {
            return Boolean.TRUE;
        }
        return null;
    }

    // ---------- helpers ----------

    private String requireToken() {
        // An empty string means no session, because Config returns an empty default for a missing
        // token.
        String token = config.getToken();
        if (token.isEmpty()) {
            throw new IllegalStateException("未登录");
        }
        return token;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller can still see the interruption. The resume
            // then goes ahead without the full delay.
            Thread.currentThread().interrupt();
        }
    }
}
