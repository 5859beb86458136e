/*
 * Builds one JSON request for each server action, sends it through TcpClient and maps the JSON
 * reply into model objects. Request-response actions go through post, which tags the body with
 * platform desktop and passes the reply to raiseOnError. That method turns a status=error reply
 * into AuthExpiredError, after notifying AuthGuard, or into ApiError. Streaming actions call
 * TcpClient.stream with a line callback: each line is decoded by parseStreamLine into a
 * StreamEvent, and the final raw reply is parsed afterwards. Optional arguments go into the body
 * only when non-null and non-empty, and reply fields read through str and bool fall back to
 * defaults when absent. The class keeps no per-call state, so callers pass the token on each call.
 */
package im.rstg.lc.desktop.net;

import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.model.ListConversationsResult;
import im.rstg.lc.desktop.model.ListModelsResult;
import im.rstg.lc.desktop.model.LoginResult;
import im.rstg.lc.desktop.model.MessageDto;
import im.rstg.lc.desktop.model.MessagesResult;
import im.rstg.lc.desktop.model.ModelDto;
import im.rstg.lc.desktop.model.StreamEvent;
import im.rstg.lc.desktop.model.UserInfo;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 桌面对话 API：登录/注册、模型/会话/消息、用户详情、send_message + resume_stream。
 * 底座 TcpClient。
 */
public final class ChatApi {
    /**
     * Only static members are used, so no instances are created.
     */
    private ChatApi() {}

    // ═══ 底座 ═══
    private static Json post(Json body) {
        // Platform is added only when the body lacks it, so a value the caller set is kept.
        if (!body.has("platform")) body.set("platform", "desktop");
        String raw = TcpClient.request(body.toString());
        Json r = Json.parse(raw);
        // A reply that is not a JSON object is rejected before any status check.
        if (!r.isObject()) throw new ServerException("响应格式错误");
        return raiseOnError(r);
    }

    /**
     * Maps a status=error reply to the exception post throws (AuthGuard told first for an
     * auth-expiry text); any other reply is returned as is.
     */
    public static Json raiseOnError(Json r) {
        // Only a status of exactly error triggers this branch; a missing status or any other value
        // returns the reply unchanged.
        if (r.has("status") && "error".equals(r.getString("status", ""))) {
            // A missing msg falls back to the generic unknown-error text, which matches none of
            // the auth-expiry phrases and so becomes an ApiError.
            String msg = r.has("msg") ? r.getString("msg", "") : "未知错误";
            // 鉴权过期 → 抛 AuthExpiredError；其他业务错误 → ApiError
            if (isAuthExpired(msg)) { AuthGuard.onExpired(msg); throw new AuthExpiredError(msg); }
            throw new ApiError(msg);
        }
        return r;
    }

    /** 判断是否鉴权过期错误 */
    private static boolean isAuthExpired(String msg) {
        // Detection is a substring match on three fixed phrases, so any other expiry wording from
        // the server is reported as ApiError instead.
        return msg.contains("登录已过期") || msg.contains("缺少 token") || msg.contains("未登录");
    }

    /**
     * str and bool check has before reading, so d is returned for a missing key without calling
     * the getter.
     */
    private static String str(Json r, String k, String d) { return r.has(k) ? r.getString(k, d) : d; }
    private static boolean bool(Json r, String k, boolean d) { return r.has(k) ? r.getBool(k, d) : d; }

    /** 从 login 响应构造 LoginResult（含邮箱/绑定/手机号信息，缺省即可） */
    private static LoginResult toLoginResult(Json r) {
        LoginResult lr = new LoginResult();
        lr.token = str(r, "token", "");
        // A missing user_type defaults to user and a missing email_bound to true, which matches
        // the LoginResult field defaults.
        lr.userType = str(r, "user_type", "user");
        lr.userId = str(r, "user_id", "");
        lr.username = str(r, "username", "");
        lr.nickname = str(r, "nickname", "");
        lr.email = str(r, "email", "");
        lr.emailBound = bool(r, "email_bound", true);
        lr.phone = str(r, "phone", "");
        return lr;
    }

    // ═══ 登录/注册 ═══

    /** ping（健康检查）：不带 token */
    public static void ping() {
        // Sent without a token; a normal return means the server replied with a non-error object,
        // since post throws otherwise.
        post(Json.obj().set("action", "ping"));
    }

    /** ping（带 token 版，token 为空时不带） */
    public static void ping(String token) {
        Json body = Json.obj().set("action", "ping");
        // A null or empty token is left out entirely rather than sent as an empty value.
        if (token != null && !token.isEmpty()) body.set("token", token);
        post(body);
    }

    /** 发验证码：按渠道（email/sms）选目标字段——email 渠道填 target 为邮箱，sms 渠道填 target 为手机号 */
    public static void sendCode(String channel, String type, String target, String username) {
        Json body = Json.obj().set("action", "send_code").set("channel", channel).set("type", type);
        // Only the exact sms channel routes target into phone; any other channel value, including
        // null, puts it in email.
        if (CHANNEL_SMS.equals(channel)) body.set("phone", target);
        else body.set("email", target);
        // Username is optional and is sent only when non-empty.
        if (username != null && !username.isEmpty()) body.set("username", username);
        post(body);
    }

    /** 验证码渠道常量 */
    public static final String CHANNEL_EMAIL = "email";
    /**
     * sendCode compares against this constant with equals, so the channel must be exactly this
     * lowercase value to use the phone field.
     */
    public static final String CHANNEL_SMS = "sms";

    /**
     * Returns the username from the reply, or an empty string when the reply has none.
     */
    public static String findUsername(String email) {
        Json r = post(Json.obj().set("action", "find_username").set("email", email));
        return str(r, "username", "");
    }

    /**
     * The reply body is ignored; a rejection can only reach the caller as the exception that post
     * throws for a status=error reply.
     */
    public static void checkUsername(String username) {
        post(Json.obj().set("action", "check_username").set("username", username));
    }

    /** 注册：按填写的渠道 set 邮箱或手机号（email 与 phone 均填时优先手机号） */
    public static LoginResult register(String username, String password, String code, String nickname, String email, String phone) {
        Json b = Json.obj().set("action", "register").set("username", username);
        // A non-empty phone wins and email is sent only when phone is null or empty; if both are
        // empty, neither field is sent.
        if (phone != null && !phone.isEmpty()) b.set("phone", phone);
        else if (email != null && !email.isEmpty()) b.set("email", email);
        // code, password and nickname are set whatever their values.
        b.set("code", code).set("password", password).set("nickname", nickname);
        return toLoginResult(post(b));
    }

    /** 登录：password 为空或 null 时不带密码，code 非空时带验证码 */
    public static LoginResult login(String account, String password, String code) {
        Json b = Json.obj().set("action", "login").set("account", account);
        // With both code and password given both are sent; with neither, only the account goes
        // out.
        if (code != null && !code.isEmpty()) b.set("code", code);
        if (password != null && !password.isEmpty()) b.set("password", password);
        return toLoginResult(post(b));
    }

    /** 手机号登录：account 为手机号，code 为验证码（password 传 null） */
    public static LoginResult loginByPhone(String account, String code) {
        // Delegates to login with a null password, so only account and code are sent.
        return login(account, null, code);
    }

    /** 重置密码：填 email 或 phone（均填时优先 phone） */
    public static void resetPassword(String code, String newPassword, String email, String phone) {
        Json b = Json.obj().set("action", "reset_password");
        // Same priority as register: a non-empty phone suppresses email.
        if (phone != null && !phone.isEmpty()) b.set("phone", phone);
        else if (email != null && !email.isEmpty()) b.set("email", email);
        b.set("code", code).set("password", newPassword);
        post(b);
    }

    /** 绑定邮箱：向新邮箱发码 → 此接口确认绑定 */
    public static void bindEmail(String token, String newEmail, String code) {
        post(Json.obj().set("action", "bind_email").set("token", token).set("email", newEmail).set("code", code));
    }

    /** 绑定手机号：向新手机号发码 → 此接口确认绑定 */
    public static void bindPhone(String token, String phone, String code) {
        post(Json.obj().set("action", "bind_phone").set("token", token).set("phone", phone).set("code", code));
    }

    /** 访客登录：返回 LoginResult（userType="guest"），用 guest 的 token 继续请求 */
    public static LoginResult guestLogin(String deviceId) {
        // Only token and user_id are read; userType is forced to guest and the other fields keep
        // LoginResult defaults, so emailBound stays true.
        Json r = post(Json.obj().set("action", "guest_login").set("device_id", deviceId));
        LoginResult lr = new LoginResult();
        lr.token = str(r, "token", "");
        lr.userType = "guest";
        lr.userId = str(r, "user_id", "");
        return lr;
    }

    /** 登出（退出登录） */
    public static void logout(String token) {
        // Token is sent as given, with no empty check.
        post(Json.obj().set("action", "logout").set("token", token));
    }

    // ═══ 查询/会话/消息（5） ═══
    public static ListModelsResult listModels() {
        Json r = post(Json.obj().set("action", "list_models"));
        List<ModelDto> models = new ArrayList<>();
        // Each entry of the models array becomes one ModelDto, kept in reply order.
        for (Json m : r.get("models").asArray()) {
            ModelDto md = new ModelDto();
            md.id = str(m, "id", "");
            md.label = str(m, "label", "");
            md.tags = str(m, "tags", "");
            md.desc = str(m, "desc", "");
            // vision is true only when the key is present and true.
            md.vision = m.has("vision") && m.getBool("vision", false);
            models.add(md);
        }
        // The default model id comes from the reply key default, and is an empty string when that
        // key is absent.
        return new ListModelsResult(models, str(r, "default", ""));
    }

    public static ListConversationsResult listConversations(String token) {
        Json r = post(Json.obj().set("action", "list_conversations").set("token", token));
        ListConversationsResult res = new ListConversationsResult();
        for (Json cv : r.get("conversations").asArray()) {
            ConversationDto cd = new ConversationDto();
            cd.id = str(cv, "id", "");
            // A missing title yields the placeholder title through the has check, and str's
            // default gives the same value.
            cd.title = cv.has("title") ? str(cv, "title", "新对话") : "新对话";
            // A missing is_cloud counts as cloud.
            cd.isCloud = cv.has("is_cloud") ? cv.getBool("is_cloud", true) : true; // 缺省=云端
            // Missing timestamps and counts become 0.
            cd.updatedAt = cv.has("updated_at") ? cv.getLong("updated_at", 0L) : 0L;
            cd.createdAt = cv.has("created_at") ? cv.getLong("created_at", 0L) : 0L;
            cd.messageCount = cv.has("message_count") ? cv.getInt("message_count", 0) : 0;
            res.conversations.add(cd);
        }
        return res;
    }

    public static String createConversation(String token, String title) {
        Json r = post(Json.obj().set("action", "create_conversation").set("token", token).set("title", title));
        return str(r, "conversation_id", "");
    }

    /**
     * 获取会话消息（limit 原样发给服务器）。
     * 同时解析 streaming/streaming_message_id（后台仍在生成的消息标记）。
     */
    public static MessagesResult getMessages(String token, String conversationId, int limit) {
        // limit is sent exactly as given; no clamping happens here.
        Json r = post(Json.obj().set("action", "get_messages").set("token", token)
                .set("conversation_id", conversationId).set("limit", limit));
        List<MessageDto> msgs = new ArrayList<>();
        for (Json x : r.get("messages").asArray()) {
            MessageDto m = new MessageDto();
            // A missing id stays null rather than becoming an empty string, matching MessageDto's
            // null default.
            m.id = x.has("id") ? str(x, "id", null) : null;
            m.role = str(x, "role", "user");
            m.content = str(x, "content", "");
            m.reasoning = x.has("reasoning") ? str(x, "reasoning", "") : "";
            m.createdAt = x.has("created_at") ? x.getLong("created_at", 0L) : 0L;
            msgs.add(m);
        }
        // 服务器回传：是否还有消息正在流式生成、它的 message id
        boolean streaming = r.has("streaming") && r.getBool("streaming", false);
        String streamingMessageId = null;
        // Example: streaming true with an empty streaming_message_id yields null, the same as
        // streaming false, so callers only need to test for null.
        if (streaming && r.has("streaming_message_id")) {
            String mid = str(r, "streaming_message_id", "");
            if (!mid.isEmpty()) streamingMessageId = mid;
        }
        return new MessagesResult(msgs, streamingMessageId);
    }

    public static void deleteConversation(String token, String conversationId) {
        post(Json.obj().set("action", "delete_conversation").set("token", token).set("conversation_id", conversationId));
    }

    // ═══ 用户详情接口（3） ═══

    /** 获取用户详情：token → UserInfo（email/username/nickname/avatar_url/email_bound/phone） */
    public static UserInfo getUserInfo(String token) {
        Json r = post(Json.obj().set("action", "get_user_info").set("token", token));
        UserInfo info = new UserInfo();
        info.email = str(r, "email", "");
        info.username = str(r, "username", "");
        info.nickname = str(r, "nickname", "");
        info.avatarUrl = str(r, "avatar_url", "");
        info.emailBound = bool(r, "email_bound", true);
        info.phone = str(r, "phone", "");
        return info;
    }

    /** 修改昵称/头像：token + nickname + avatarUrl */
    public static void updateUserInfo(String token, String nickname, String avatarUrl) {
        post(Json.obj().set("action", "update_user_info").set("token", token)
                .set("nickname", nickname).set("avatar_url", avatarUrl));
    }

    /** 修改密码：旧密码 + 新密码 */
    public static void changePassword(String token, String oldPassword, String newPassword) {
        post(Json.obj().set("action", "change_password").set("token", token)
                .set("old_password", oldPassword).set("new_password", newPassword));
    }

    // ═══ 发送消息(流式) ═══

    /** 解析流式 JSON 行 → 回调（sendMessageStream 与 resumeStream 共用；解析失败的行忽略） */
    private static void parseStreamLine(String jsonLine, Consumer<StreamEvent> onEvent) {
        try {
            // A line that fails to parse is skipped by the catch below, and the stream goes on
            // with the next line.
            Json chunk = Json.parse(jsonLine);
            // Absent kind defaults to content, so a bare delta line is treated as content.
            String kind = chunk.has("kind") ? chunk.getString("kind", "content") : "content";
            String delta = chunk.has("delta") ? chunk.getString("delta", "") : "";
            // status 事件的内容字段是 "text" 而非 "delta"
            if ("status".equals(kind) && chunk.has("text")) {
                // For kind status with a text field, text replaces any delta; without text, the
                // delta value is kept.
                delta = chunk.getString("text", "");
            }
            int seq = chunk.has("seq") ? chunk.getInt("seq", 0) : 0;
            String msgId = chunk.has("message_id") ? chunk.getString("message_id", "") : "";
            // The callback runs inside the try, so an exception thrown by onEvent is swallowed too
            // and only that event is dropped.
            onEvent.accept(new StreamEvent(kind, delta, seq, msgId));
        } catch (Exception ignored) {}
    }

    /**
     * 流式发消息：逐行回调 onEvent，返回 TcpClient.stream 的最终结果解析成的 json。
     * conversationId/model/image/replaceMessageId 为空时不带；thinking/webSearch 为 true 时才带；
     * persist=false 时附带 history=[[role,content]]；sockets 交给 TcpClient。
     */
    public static Json sendMessageStream(String token, String conversationId, String content, String model,
                                         boolean thinking, boolean webSearch, String image, boolean persist,
                                         List<String[]> history, String replaceMessageId,
                                         Consumer<StreamEvent> onEvent, Socket[] sockets) {
        // The token is always sent; every other field except content is added only when given.
        Json b = Json.obj().set("action", "send_message").set("token", token);
        if (conversationId != null && !conversationId.isEmpty()) b.set("conversation_id", conversationId);
        // Content is always set, even when empty.
        b.set("content", content);
        if (replaceMessageId != null && !replaceMessageId.isEmpty()) b.set("replace_message_id", replaceMessageId);
        if (model != null && !model.isEmpty()) b.set("model", model);
        // The thinking and web_search flags are sent only when true; false is expressed by
        // omitting the key.
        if (thinking) b.set("thinking", true);
        if (webSearch) b.set("web_search", true);
        if (image != null && !image.isEmpty()) b.set("image", image);
        // When persist is false, the server gets persist=false plus a history array; a null
        // history sends an empty array.
        if (!persist) {
            b.set("persist", false);
            Json h = Json.arr();
            // Each entry needs at least two elements, role at index 0 and content at index 1; for
            // example {user, hi} becomes {role:user, content:hi}.
            if (history != null) for (String[] e : history) h.add(Json.obj().set("role", e[0]).set("content", e[1]));
            b.set("history", h);
        }
        // The lambda adapts each raw line to parseStreamLine, and sockets is passed straight
        // through to TcpClient.stream.
        String raw = TcpClient.stream(b.toString(), ln -> parseStreamLine(ln, onEvent), sockets);
        // The final reply is returned without raiseOnError, so a status=error reply reaches the
        // caller as a normal Json object to inspect.
        return Json.parse(raw);
    }

    /**
     * 恢复流式续传：续接服务器后台仍在生成的消息，从 fromSeq 起。
     * messageId、conversationId 为空时不带。
     * 全程经 onEvent 回调；返回最终 json，status=error 时按 post 同样规则抛异常。
     */
    public static Json resumeStream(String token, String messageId, String conversationId, int fromSeq,
                                    Consumer<StreamEvent> onEvent, Socket[] sockets) {
        Json b = Json.obj().set("action", "resume_stream").set("token", token);
        if (messageId != null && !messageId.isEmpty()) b.set("message_id", messageId);
        if (conversationId != null && !conversationId.isEmpty()) b.set("conversation_id", conversationId);
        // from_seq is always sent, including 0.
        b.set("from_seq", fromSeq);
        String raw = TcpClient.stream(b.toString(), ln -> parseStreamLine(ln, onEvent), sockets);
        // Unlike sendMessageStream, the final reply goes through raiseOnError, so an error status
        // throws ApiError or AuthExpiredError here.
        return raiseOnError(Json.parse(raw));
    }

    /**
     * 编辑消息：按 idx 修改会话中的消息内容。
     */
    public static void editMessage(String token, String conversationId, int idx, String newContent) {
        // idx is sent under the key index.
        post(Json.obj().set("action", "edit_message").set("token", token)
                .set("conversation_id", conversationId).set("index", idx).set("content", newContent));
    }
}
