/*
 * STAND-IN for the LiteChat server, which is not ours and can't be had here. It speaks the wire
 * format of net.TcpClient (one JSON line in; one JSON line out, or stream events then a final line
 * with a status key) on 127.0.0.1 only, keeps every account, code, conversation and reply in memory,
 * prints verification codes on its console in place of the mail/SMS gateway, and serves the
 * release manifest (stubs/release.json, editable) at GET /api/ver on a second port. Its model is
 * StubModel below, itself a plain stand-in.
 *
 *   java -cp target/LiteChat-Desktop-0.1.6.jar stubs/LiteChatServer.java \
 *        [--port 48215] [--web-port 48216] [--max-conn 64] [--pace 40] [--manifest stubs/release.json]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.net.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiteChatServer {

    public static void main(String[] args) throws Exception {
        int port = Constants.SERVER_PORT, webPort = 48216, maxConn = 64;
        long pace = 40;
        Path manifest = Paths.get("stubs", "release.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--web-port": webPort = Integer.parseInt(v); break;
                case "--max-conn": maxConn = Integer.parseInt(v); break;
                case "--pace": pace = Long.parseLong(v); break;
                case "--manifest": manifest = Paths.get(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        LiteChatServer s = start(port, webPort, maxConn, pace, manifest);
        System.out.println("LiteChat stand-in server: tcp 127.0.0.1:" + s.port()
                + "  web http://127.0.0.1:" + s.webPort() + Constants.API_VERSION_PATH);
        Thread.currentThread().join();
    }

    // ═══ state ═══

    private static final class User {
        final String id;
        String username = "", password = "", nickname = "", email = "", phone = "", avatarUrl = "", deviceId = "";
        User(String id) { this.id = id; }
        boolean guest() { return !deviceId.isEmpty(); }
    }

    private static final class Msg {
        final String id;
        final String role;
        String content, reasoning = "";
        final long createdAt = now();
        Msg(String id, String role, String content) { this.id = id; this.role = role; this.content = content; }
    }

    private static final class Conv {
        final String id;
        final User owner;
        final String title;
        final long createdAt = now();
        long updatedAt = createdAt;
        final List<Msg> messages = new ArrayList<>();
        Conv(String id, User owner, String title) { this.id = id; this.owner = owner; this.title = title; }
    }

    /** One reply being generated; its events are kept so a client can resume from any seq. */
    private static final class Gen {
        final User owner;
        final Conv conv;
        final Msg reply;
        final String userMessageId;
        final List<String> events = new ArrayList<>();
        String finalLine;
        Gen(User owner, Conv conv, Msg reply, String userMessageId) {
            this.owner = owner; this.conv = conv; this.reply = reply; this.userMessageId = userMessageId;
        }
    }

    /** A business error, answered as {"status":"error","msg":…}. */
    private static final class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCode = new HashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private final Map<String, Gen> gens = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger active = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final int maxConn;
    private volatile long paceMs;
    private final ServerSocket listener;
    private final HttpServer web;

    private LiteChatServer(int port, int webPort, int maxConn, long paceMs, Path manifest) throws IOException {
        this.maxConn = maxConn;
        this.paceMs = paceMs;
        InetAddress lo = InetAddress.getLoopbackAddress();
        listener = new ServerSocket(port, 50, lo);
        web = HttpServer.create(new InetSocketAddress(lo, webPort), 0);
        web.createContext(Constants.API_VERSION_PATH, ex -> {
            byte[] body = Files.exists(manifest) ? Files.readAllBytes(manifest) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
    }

    /** Starts on 127.0.0.1; a port of 0 takes a free one. */
    public static LiteChatServer start(int port, int webPort, int maxConn, long paceMs, Path manifest) throws IOException {
        LiteChatServer s = new LiteChatServer(port, webPort, maxConn, paceMs, manifest);
        s.web.start();
        s.pool.submit(() -> {
            while (!s.listener.isClosed()) {
                try {
                    Socket c = s.listener.accept();
                    s.pool.submit(() -> s.serve(c));
                } catch (IOException ignored) {
                }
            }
        });
        return s;
    }

    public int port() { return listener.getLocalPort(); }
    /** Sets the pause after each stream event, as --pace does. */
    public void pace(long ms) { paceMs = ms; }
    public int webPort() { return web.getAddress().getPort(); }

    /** The last code sent to an e-mail address or phone: what its owner would read in the message. */
    public synchronized String codeFor(String target) { return lastCode.get(target); }

    public void stop() throws IOException {
        listener.close();
        web.stop(0);
    }

    // ═══ connections ═══

    private void serve(Socket socket) {
        int n = active.incrementAndGet();
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line = in.readLine();
            if (line == null) return;
            if (n > maxConn) { send(out, Json.obj().set("status", "deny").toString()); return; }
            Json req;
            try {
                req = Json.parse(line);
            } catch (RuntimeException e) {
                send(out, error("请求格式错误"));
                return;
            }
            String action = req.getString("action", "");
            Gen gen;
            try {
                if ("send_message".equals(action)) gen = sendMessage(req);
                else if ("resume_stream".equals(action)) gen = findGen(req);
                else {
                    send(out, handle(action, req).set("status", "ok").toString());
                    return;
                }
            } catch (Fail f) {
                send(out, error(f.getMessage()));
                return;
            }
            streamTo(gen, "send_message".equals(action) ? -1 : req.getInt("from_seq", 0), out);
        } catch (IOException | InterruptedException e) {
            // The client went away; a generation it started goes on.
        } finally {
            active.decrementAndGet();
        }
    }

    private static void send(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    private static String error(String msg) {
        return Json.obj().set("status", "error").set("msg", msg).toString();
    }

    /** Writes the events after seq {@code from}, live ones as they come, then the final line. */
    private void streamTo(Gen g, int from, Writer out) throws IOException, InterruptedException {
        int next = Math.max(0, from + 1);
        while (true) {
            List<String> batch;
            String fin;
            synchronized (g) {
                while (next >= g.events.size() && g.finalLine == null) g.wait();
                batch = new ArrayList<>(g.events.subList(Math.min(next, g.events.size()), g.events.size()));
                fin = g.finalLine;
            }
            for (String e : batch) out.write(e + "\n");
            out.flush();
            next += batch.size();
            if (fin != null && next >= g.events.size()) {
                send(out, fin);
                return;
            }
        }
    }

    // ═══ plain actions ═══

    private synchronized Json handle(String action, Json req) {
        Json r = Json.obj();
        switch (action) {
            case "ping":
                if (!req.getString("token", "").isEmpty()) auth(req);
                return r;
            case "send_code": return sendCode(req);
            case "register": return register(req);
            case "login": return login(req);
            case "guest_login": {
                String device = need(req, "device_id");
                User u = null;
                for (User x : users) if (device.equals(x.deviceId)) u = x;
                if (u == null) { u = newUser(); u.deviceId = device; }
                return loginReply(u);
            }
            case "logout":
                auth(req);
                tokens.remove(req.getString("token", ""));
                return r;
            case "find_username": {
                User u = byContact(req.getString("email", ""));
                return r.set("username", u == null ? "" : u.username);
            }
            case "check_username":
                checkUsername(req.getString("username", ""));
                return r;
            case "reset_password": {
                String target = contact(req);
                User u = byContact(target);
                if (u == null) throw new Fail("账号不存在");
                String pwd = password(req.getString("password", ""));
                takeCode("reset", target, req);
                u.password = pwd;
                return r;
            }
            case "bind_email": case "bind_phone": {
                User u = auth(req);
                boolean email = "bind_email".equals(action);
                String target = need(req, email ? "email" : "phone");
                User other = byContact(target);
                if (other != null && other != u) throw new Fail("已被其他账号绑定");
                takeCode(action, target, req);
                if (email) u.email = target; else u.phone = target;
                return r;
            }
            case "get_user_info": {
                User u = auth(req);
                return r.set("username", u.username).set("nickname", u.nickname).set("email", u.email)
                        .set("email_bound", !u.email.isEmpty()).set("phone", u.phone).set("avatar_url", u.avatarUrl);
            }
            case "update_user_info": {
                User u = auth(req);
                if (req.has("nickname")) u.nickname = req.getString("nickname", "");
                if (req.has("avatar_url")) u.avatarUrl = req.getString("avatar_url", "");
                return r;
            }
            case "change_password": {
                User u = auth(req);
                if (!u.password.equals(req.getString("old_password", ""))) throw new Fail("原密码错误");
                u.password = password(req.getString("new_password", ""));
                String keep = req.getString("token", "");
                tokens.entrySet().removeIf(e -> e.getValue() == u && !e.getKey().equals(keep));
                return r;
            }
            case "list_models": {
                Json models = Json.arr();
                for (String[] m : Constants.MODELS_FALLBACK) {
                    models.add(Json.obj().set("id", m[0]).set("label", m[1]).set("tags", m[2])
                            .set("desc", m[1] + "（本地替身模型）").set("vision", isVision(m[0])));
                }
                return r.set("models", models).set("default", Constants.DEFAULT_MODEL);
            }
            case "list_conversations": {
                User u = auth(req);
                List<Conv> mine = new ArrayList<>();
                for (Conv c : convs) if (c.owner == u) mine.add(c);
                mine.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
                Json list = Json.arr();
                for (Conv c : mine) {
                    list.add(Json.obj().set("id", c.id).set("title", c.title).set("is_cloud", true)
                            .set("created_at", c.createdAt).set("updated_at", c.updatedAt)
                            .set("message_count", c.messages.size()));
                }
                return r.set("conversations", list);
            }
            case "create_conversation": {
                User u = auth(req);
                String title = req.getString("title", "").trim();
                Conv c = new Conv("c" + ids.incrementAndGet(), u, title.isEmpty() ? "新对话" : title);
                convs.add(c);
                return r.set("conversation_id", c.id);
            }
            case "delete_conversation":
                convs.remove(conv(auth(req), req));
                return r;
            case "get_messages": {
                Conv c = conv(auth(req), req);
                int limit = req.getInt("limit", 50);
                Json list = Json.arr();
                for (Msg m : c.messages.subList(Math.max(0, c.messages.size() - Math.max(0, limit)), c.messages.size())) {
                    list.add(Json.obj().set("id", m.id).set("role", m.role).set("content", m.content)
                            .set("reasoning", m.reasoning).set("created_at", m.createdAt));
                }
                Gen g = running(c);
                r.set("messages", list).set("streaming", g != null);
                return g == null ? r : r.set("streaming_message_id", g.reply.id);
            }
            case "edit_message": {
                Conv c = conv(auth(req), req);
                int idx = req.getInt("index", -1);
                if (idx < 0 || idx >= c.messages.size()) throw new Fail("消息序号超出范围");
                c.messages.get(idx).content = req.getString("content", "");
                c.updatedAt = now();
                return r;
            }
            default:
                throw new Fail("未知操作：" + action);
        }
    }

    private Json sendCode(Json req) {
        boolean sms = Constants.CHANNEL_SMS.equals(req.getString("channel", ""));
        String type = req.getString("type", "");
        String target = need(req, sms ? "phone" : "email");
        if (sms ? !Constants.isPhone(target) : !target.contains("@")) throw new Fail(sms ? "手机号格式不正确" : "邮箱格式不正确");
        User owner = byContact(target);
        String what = sms ? "该手机号" : "该邮箱";
        switch (type) {
            case "register":
                if (owner != null) throw new Fail(what + "已注册");
                if (!req.getString("username", "").isEmpty()) checkUsername(req.getString("username", ""));
                break;
            case "login": case "reset":
                if (owner == null) throw new Fail(what + "未注册");
                break;
            case "bind_email": case "bind_phone":
                if (owner != null) throw new Fail(what + "已被其他账号绑定");
                break;
            default:
                throw new Fail("未知的验证码类型：" + type);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(type + ":" + target, code);
        lastCode.put(target, code);
        System.out.println("[验证码] " + type + " " + target + " -> " + code);
        return Json.obj();
    }

    private Json register(Json req) {
        String username = req.getString("username", "");
        checkUsername(username);
        String pwd = password(req.getString("password", ""));
        String target = contact(req);
        if (byContact(target) != null) throw new Fail("该邮箱或手机号已注册");
        takeCode("register", target, req);
        User u = newUser();
        u.username = username;
        u.password = pwd;
        String nick = req.getString("nickname", "").trim();
        u.nickname = nick.isEmpty() ? username : nick;
        if (target.contains("@")) u.email = target; else u.phone = target;
        return loginReply(u);
    }

    private Json login(Json req) {
        String account = need(req, "account");
        String code = req.getString("code", "");
        User u = byContact(account);
        if (!code.isEmpty()) {
            if (u == null || !account.equals(u.phone)) throw new Fail("该手机号未注册");
            takeCode("login", account, req);
            return loginReply(u);
        }
        for (User x : users) if (account.equals(x.username)) u = x;
        if (u == null || u.password.isEmpty() || !u.password.equals(req.getString("password", ""))) {
            throw new Fail("账号或密码错误");
        }
        return loginReply(u);
    }

    // ═══ chat ═══

    private Gen sendMessage(Json req) {
        String content = req.getString("content", "");
        String image = req.getString("image", "");
        Gen g;
        int history;
        String modelId;
        synchronized (this) {
            User u = auth(req);
            modelId = req.getString("model", Constants.DEFAULT_MODEL);
            if (label(modelId) == null) throw new Fail("模型不存在：" + modelId);
            if (content.trim().isEmpty() && image.isEmpty()) throw new Fail("内容不能为空");
            if (!req.getBool("persist", true)) {
                history = req.has("history") ? req.get("history").asArray().size() : 0;
                g = new Gen(u, null, new Msg(newId("m"), "assistant", ""), "");
            } else {
                Conv c = conv(u, req);
                String replace = req.getString("replace_message_id", "");
                Msg user = null;
                if (!replace.isEmpty()) {
                    for (int i = 0; i < c.messages.size() && user == null; i++) {
                        Msg m = c.messages.get(i);
                        if (m.id.equals(replace) && "user".equals(m.role)) {
                            user = m;
                            user.content = content;
                            c.messages.subList(i + 1, c.messages.size()).clear();
                        }
                    }
                    if (user == null) throw new Fail("要替换的消息不存在");
                } else {
                    user = new Msg(newId("m"), "user", content);
                    c.messages.add(user);
                }
                history = c.messages.size() - 1;
                Msg reply = new Msg(newId("m"), "assistant", "");
                c.messages.add(reply);
                c.updatedAt = now();
                g = new Gen(u, c, reply, user.id);
            }
            gens.put(g.reply.id, g);
        }
        boolean thinking = req.getBool("thinking", false), web = req.getBool("web_search", false);
        String label = label(modelId);
        String img = isVision(modelId) ? image : "";
        pool.submit(() -> generate(g, label, content, history, img, thinking, web));
        return g;
    }

    private void generate(Gen g, String label, String question, int history, String image, boolean thinking, boolean web) {
        String reasoning = thinking ? StubModel.reason(question, history, web) : "";
        String reply = StubModel.reply(label, question, history, image);
        emit(g, Json.obj().set("kind", "meta"));
        if (web) for (String s : StubModel.searchSteps(question)) emit(g, Json.obj().set("kind", "status").set("text", s));
        StringBuilder soFar = new StringBuilder();
        for (String piece : StubModel.pieces(reasoning)) {
            emit(g, Json.obj().set("kind", "reasoning").set("delta", piece));
            synchronized (this) { g.reply.reasoning = soFar.append(piece).toString(); }
        }
        soFar.setLength(0);
        for (String piece : StubModel.pieces(reply)) {
            emit(g, Json.obj().set("kind", "content").set("delta", piece));
            synchronized (this) { g.reply.content = soFar.append(piece).toString(); }
        }
        synchronized (this) {
            g.reply.content = reply;
            g.reply.reasoning = reasoning;
            if (g.conv != null) g.conv.updatedAt = now();
        }
        synchronized (g) {
            g.finalLine = Json.obj().set("status", "ok").set("reply", reply).set("reasoning", reasoning)
                    .set("message_id", g.reply.id).set("user_message_id", g.userMessageId)
                    .set("thinking_only", reply.isEmpty() && !reasoning.isEmpty()).toString();
            g.notifyAll();
        }
    }

    private void emit(Gen g, Json event) {
        synchronized (g) {
            g.events.add(event.set("seq", g.events.size()).set("message_id", g.reply.id).toString());
            g.notifyAll();
        }
        try {
            Thread.sleep(paceMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized Gen findGen(Json req) {
        User u = auth(req);
        Gen g = null;
        String mid = req.getString("message_id", "");
        if (!mid.isEmpty()) g = gens.get(mid);
        else if (req.has("conversation_id")) g = running(conv(u, req));
        if (g == null || g.owner != u) throw new Fail("没有可续传的生成");
        return g;
    }

    private synchronized Gen running(Conv c) {
        for (Gen g : gens.values()) {
            synchronized (g) {
                if (g.conv == c && g.finalLine == null) return g;
            }
        }
        return null;
    }

    // ═══ helpers ═══

    private User auth(Json req) {
        String token = req.getString("token", "");
        if (token.isEmpty()) throw new Fail("缺少 token");
        User u = tokens.get(token);
        if (u == null) throw new Fail(Constants.MSG_AUTH_EXPIRED);
        return u;
    }

    private Conv conv(User u, Json req) {
        String id = req.getString("conversation_id", "");
        for (Conv c : convs) if (c.id.equals(id) && c.owner == u) return c;
        throw new Fail("会话不存在");
    }

    private User newUser() {
        User u = new User(newId("u"));
        users.add(u);
        return u;
    }

    private String newId(String prefix) { return prefix + ids.incrementAndGet(); }

    private Json loginReply(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return Json.obj().set("token", token).set("user_type", u.guest() ? "guest" : "user").set("user_id", u.id)
                .set("username", u.username).set("nickname", u.nickname).set("email", u.email)
                .set("email_bound", !u.email.isEmpty()).set("phone", u.phone);
    }

    private User byContact(String target) {
        if (target.isEmpty()) return null;
        for (User u : users) if (target.equals(u.email) || target.equals(u.phone)) return u;
        return null;
    }

    private void checkUsername(String name) {
        if (name.length() < Constants.USERNAME_MIN || name.length() > Constants.USERNAME_MAX) {
            throw new Fail("用户名需 " + Constants.USERNAME_MIN + "-" + Constants.USERNAME_MAX + " 位");
        }
        for (User u : users) if (name.equals(u.username)) throw new Fail("用户名已被占用");
    }

    private static String password(String pwd) {
        if (pwd.length() < Constants.PASSWORD_MIN || pwd.length() > Constants.PASSWORD_MAX) {
            throw new Fail("密码需 " + Constants.PASSWORD_MIN + "-" + Constants.PASSWORD_MAX + " 位");
        }
        return pwd;
    }

    /** The phone if one is given, else the e-mail, as ChatApi sends them. */
    private static String contact(Json req) {
        String t = req.getString("phone", "");
        if (t.isEmpty()) t = req.getString("email", "");
        if (t.isEmpty()) throw new Fail("请填写邮箱或手机号");
        return t;
    }

    private void takeCode(String type, String target, Json req) {
        String want = codes.get(type + ":" + target);
        if (want == null || !want.equals(req.getString("code", ""))) throw new Fail("验证码错误或已过期");
        codes.remove(type + ":" + target);
    }

    private static String need(Json req, String key) {
        String v = req.getString(key, "").trim();
        if (v.isEmpty()) throw new Fail("缺少 " + key);
        return v;
    }

    private static String label(String modelId) {
        for (String[] m : Constants.MODELS_FALLBACK) if (m[0].equals(modelId)) return m[1];
        return null;
    }

    private static boolean isVision(String modelId) {
        for (String v : Constants.VISION_MODELS_FALLBACK) if (v.equals(modelId)) return true;
        return false;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /**
     * STAND-IN for the language model: no model can run here. Its reply and reasoning are computed
     * from the request (the question quoted as typed, so Markdown and TeX come back and render; the
     * model's name; the turns before it; an attached image's type and size), never fixed text.
     */
    static final class StubModel {
        private StubModel() {}

        static String reply(String label, String question, int history, String image) {
            StringBuilder r = new StringBuilder();
            r.append("**").append(label).append("** 收到第 ").append(history / 2 + 1).append(" 轮提问（此前 ")
                    .append(history).append(" 条消息）。你写的是：\n\n").append(question.trim()).append("\n\n");
            r.append("共 ").append(question.codePointCount(0, question.length())).append(" 个字符，")
                    .append(question.split("\n", -1).length).append(" 行。");
            if (!image.isEmpty()) {
                int comma = image.indexOf(',');
                String mime = image.startsWith("data:") && comma > 0 ? image.substring(5, comma).replace(";base64", "") : "未知类型";
                int bytes;
                try {
                    bytes = Base64.getDecoder().decode(image.substring(comma + 1)).length;
                } catch (IllegalArgumentException e) {
                    bytes = 0;
                }
                r.append("附带的图片：").append(mime).append("，").append(bytes).append(" 字节。");
            }
            return r.toString();
        }

        static String reason(String question, int history, boolean web) {
            String first = question.trim().split("[\\n。？?！!]", 2)[0];
            return "问题的第一句是「" + first + "」，" + (history == 0 ? "这是新话题" : "要接着前面的 " + history + " 条消息")
                    + (web ? "，并参考搜索结果" : "") + "。";
        }

        static List<String> searchSteps(String question) {
            String q = question.trim().replace('\n', ' ');
            String head = q.length() > 20 ? q.substring(0, 20) + "…" : q;
            List<String> steps = new ArrayList<>();
            steps.add("正在联网搜索：" + head);
            steps.add("已检索 " + q.split("\\s+").length + " 个关键词");
            return steps;
        }

        /** Splits text into pieces of three code points, as a model streams tokens. */
        static List<String> pieces(String text) {
            List<String> out = new ArrayList<>();
            int i = 0;
            while (i < text.length()) {
                int end = text.offsetByCodePoints(i, Math.min(3, text.codePointCount(i, text.length())));
                out.add(text.substring(i, end));
                i = end;
            }
            return out;
        }
    }
}
