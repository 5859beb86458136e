/*
 * Runs one chat turn from the command line without a window: parses flags, takes the prompt from
 * -c or stdin, checks the saved login, picks a model and a conversation through ChatRepository,
 * then streams the reply to stdout and returns an exit code. The model is resolved before the
 * image is checked, because image support depends on the chosen model. A watchdog thread and a
 * one-element Socket array, which is passed to sendMessageStream, enforce the optional total
 * timeout; a shared boolean marks that case so the resulting ServerException maps to TIMEOUT
 * instead of NET_ERR. Each failure prints a "[litechat]" line to stderr.
 */
package im.rstg.lc.desktop.cli;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.model.ListConversationsResult;
import im.rstg.lc.desktop.model.ListModelsResult;
import im.rstg.lc.desktop.model.ModelDto;
import im.rstg.lc.desktop.net.ApiError;
import im.rstg.lc.desktop.net.AuthExpiredError;
import im.rstg.lc.desktop.net.DenyException;
import im.rstg.lc.desktop.net.Json;
import im.rstg.lc.desktop.net.ServerException;
import im.rstg.lc.desktop.repo.ChatRepository;
import im.rstg.lc.desktop.repo.Config;
import im.rstg.lc.desktop.repo.SendResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * 控制台一次性模式（不启动窗口）：跑一轮提问 → 复用已登录会话 → 流式打印 → 退出。
 *
 * <p>凭据/会话沿用桌面版 Config（%APPDATA%\LiteChat\config.properties），
 * 命令行与图形界面共用登录状态。stdin 读字节按 UTF-8 自解，stdout/stderr 用 UTF-8 PrintStream。
 *
 * <p>退出码：0 成功 / 2 参数错 / 3 未登录 / 4 登录过期 /
 * 5 网络或服务端错 / 6 模型不存在 / 7 超时 / 8 无提问。
 *
 * <p>例：
 * <pre>
 *   java -jar LiteChat-Desktop-0.1.6.jar -nogui -c "你好"
 *   java -jar ... -nogui -conversation 12 -c "继续" -json
 * </pre>
 */
public final class OneShot {

    /** 退出码常量。 */
    public static final int OK = 0, USAGE = 2, NOT_LOGIN = 3, AUTH_EXPIRED = 4,
            NET_ERR = 5, BAD_MODEL = 6, TIMEOUT = 7, NO_PROMPT = 8;

    private OneShot() {}

    /** args[0] 为 -nogui 本身，解析时跳过。 */
    public static int run(String[] args) {
        // If the UTF-8 streams cannot be created, nothing can be printed, so the method returns
        // NET_ERR without a message.
        PrintStream out, err;
        try {
            // 输出固定为 UTF-8，避免中文乱码。
            out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
            err = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
        } catch (Exception e) {
            return NET_ERR;
        }

        Opts o;
        try {
            // parse reports bad input only through IllegalArgumentException, which becomes a
            // message, usage on stderr and exit code 2.
            o = parse(args, err);
        } catch (IllegalArgumentException ex) {
            err.println("[litechat] " + ex.getMessage());
            usage(err);
            return USAGE;
        }
        // Help is checked before the prompt, so "-h" alone succeeds; help goes to stdout, while
        // usage after an error goes to stderr.
        if (o.help) { usage(out); return OK; }

        // parse only leaves 0 or a positive value; for example "-timeout 45" writes "45000". The
        // property is written before Config and ChatRepository are created, and the same seconds
        // also drive the watchdog below.
        if (o.timeoutSec > 0) {
            // 用系统属性覆盖读超时。
            System.setProperty("litechat.readtimeout", String.valueOf(o.timeoutSec * 1000));
        }

        // 取问题：-c 优先，否则 stdin 读全部。
        if (o.prompt == null) o.prompt = readStdin();
        String prompt = o.prompt;
        // Covers both a failed stdin read (null) and whitespace-only input, which both end with
        // code 8.
        if (prompt == null || prompt.trim().isEmpty()) {
            err.println("[litechat] 没有提问内容（用 -c \"...\" 或从 stdin 传入）");
            usage(err);
            return NO_PROMPT;
        }

        Config cfg = new Config();
        // Login state comes from the Config shared with the graphical client; without it the run
        // stops before any repository call.
        if (!cfg.isLoggedIn()) {
            err.println("[litechat] 未登录。请先用图形界面登录一次（凭据保存在 "
                    + "%APPDATA%\\LiteChat\\config.properties）");
            return NOT_LOGIN;
        }
        ChatRepository repo = new ChatRepository(cfg);

        // 解析模型：拉清单校验用户给的 / 回退上次 / 默认。
        String model;
        try {
            model = resolveModel(repo, cfg, o, err);
        } catch (AuthExpiredError ae) {
            // The expired-login catch comes before the general one, so an expired session gives
            // code 4 rather than 5.
            err.println("[litechat] 登录已过期：" + msg(ae)); return AUTH_EXPIRED;
        } catch (Exception e) {
            err.println("[litechat] 获取模型列表失败：" + msg(e)); return NET_ERR;
        }
        // Only a missing requested model yields null; an empty string from an empty model list is
        // not null and continues.
        if (model == null) return BAD_MODEL; // resolveModel 已打印原因

        // 选会话，无则新建。
        String convId;
        try {
            convId = resolveConversation(repo, o, err);
        } catch (AuthExpiredError ae) {
            err.println("[litechat] 登录已过期：" + msg(ae)); return AUTH_EXPIRED;
        } catch (Exception e) {
            err.println("[litechat] 获取会话失败：" + msg(e)); return NET_ERR;
        }

        // Diagnostics go to stderr so that stdout carries only the reply text or the JSON object.
        if (o.verbose) err.println("[litechat] conversation=" + convId + " model=" + model);

        // 图片：仅视觉模型生效，否则忽略并提示。
        String image = o.image == null ? null : validateAndEncode(repo, model, o.image, err);

        // 流式打印，同时累积正文与思考过程。
        StringBuilder replyAll = new StringBuilder();
        StringBuilder reasoningAll = new StringBuilder();
        // Chunks of kind "reasoning" reach stderr only with -verbose; any other kind is reply text
        // printed live unless -json. Each print is flushed because an autoflush PrintStream
        // flushes print only when a newline is written, and chunks may have none.
        BiConsumer<String, String> onStream = (kind, chunk) -> {
            if ("reasoning".equals(kind)) {
                reasoningAll.append(chunk);
                if (o.verbose) { err.print(chunk); err.flush(); }
            } else {
                replyAll.append(chunk);
                if (!o.json) { out.print(chunk); out.flush(); }
            }
        };

        SendResult result;
        // One-element arrays give the lambda and the watchdog thread a mutable slot behind an
        // effectively final reference.
        Socket[] holder = new Socket[1];
        boolean[] timedOut = new boolean[1];
        Thread watchdog = null;
        // Without -timeout no watchdog runs and only the read timeout limits the call.
        if (o.timeoutSec > 0) {
            // 总超时兜底：到点关闭 socket，使阻塞读抛 ServerException；
            // timedOut 标记用于之后归类为超时退出码 7，而非网络错 5。
            watchdog = startWatchdog(o.timeoutSec, holder, timedOut);
        }
        try {
            result = repo.sendMessageStream(convId, prompt, model,
                    o.thinking, o.web, image, null, onStream, holder);
        } catch (AuthExpiredError ae) {
            err.println("[litechat] 登录已过期：" + msg(ae)); return AUTH_EXPIRED;
        } catch (DenyException de) {
            err.println("[litechat] 服务器繁忙，请稍后再试"); return NET_ERR;
        } catch (ApiError ae) {
            err.println("[litechat] 服务端错误：" + msg(ae)); return NET_ERR;
        } catch (ServerException se) {
            // A ServerException raised after the watchdog fired is reported as a timeout; for
            // example, with "-timeout 10" a reply still streaming after 10 seconds exits with code
            // 7.
            if (timedOut[0]) { err.println("[litechat] 超时（" + o.timeoutSec + "s）"); return TIMEOUT; }
            err.println("[litechat] 网络异常：" + msg(se)); return NET_ERR;
        } catch (Exception e) {
            err.println("[litechat] 失败：" + msg(e)); return NET_ERR;
        } finally {
            // Runs on success and on every early return, so a sleeping watchdog wakes with
            // InterruptedException and exits without setting the flag or closing a socket.
            if (watchdog != null) watchdog.interrupt();
        }

        if (o.json) {
            // Null result fields become empty strings, so every key is always present;
            // conversation_id and model are the locally resolved values.
            out.println(Json.obj()
                    .set("status", "ok")
                    .set("reply", result.reply == null ? "" : result.reply)
                    .set("reasoning", result.reasoning == null ? "" : result.reasoning)
                    .set("message_id", result.messageId == null ? "" : result.messageId)
                    .set("conversation_id", convId)
                    .set("model", model)
                    .toString());
        } else {
            out.println(); // 流式正文不带换行，补一个
        }
        if (o.verbose) err.println("[litechat] done conv=" + convId + " msg=" + result.messageId);
        return OK;
    }

    // ===== 参数解析 =====

    private static final class Opts {
        String prompt;        // -c
        String conversation;  // -conversation
        boolean forceNew;     // -new
        String model;         // -model
        boolean thinking = false; // -thinking（默认关，仅显式时开）
        boolean web = false;      // -web（默认关）
        String image;         // -image
        int timeoutSec = 0;   // -timeout（0=默认读超时）
        boolean json = false; // -json
        boolean verbose = false; // -verbose
        boolean help = false;
    }

    private static Opts parse(String[] a, PrintStream err) {
        Opts o = new Opts();
        // When args holds only "-nogui" the loop does not run and all defaults stay.
        for (int i = 1; i < a.length; i++) { // [0] 是 -nogui 本身，跳过
            String k = a[i];
            // A repeated -nogui anywhere is skipped; for every other repeated flag the later one
            // wins, so "-thinking -no-thinking" leaves thinking off.
            if ("-nogui".equalsIgnoreCase(k) || "--nogui".equalsIgnoreCase(k)) continue;
            // need takes the next token as is, even one starting with "-": "-c -json" uses "-json"
            // as the prompt.
            if ("-c".equals(k) || "--prompt".equals(k)) o.prompt = need(a, ++i, k);
            else if ("-conversation".equals(k)) o.conversation = need(a, ++i, k);
            else if ("-new".equals(k)) o.forceNew = true;
            else if ("-model".equals(k)) o.model = need(a, ++i, k);
            else if ("-thinking".equals(k)) o.thinking = true;
            else if ("-no-thinking".equals(k)) o.thinking = false;
            else if ("-web".equals(k)) o.web = true;
            else if ("-no-web".equals(k)) o.web = false;
            else if ("-image".equals(k)) o.image = need(a, ++i, k);
            else if ("-timeout".equals(k)) {
                String v = need(a, ++i, k);
                // A non-numeric value and a value of 0 or below both become usage errors, so
                // timeoutSec stays 0 only when -timeout is absent.
                try { o.timeoutSec = Integer.parseInt(v.trim()); }
                catch (Exception e) { throw new IllegalArgumentException("-timeout 需要整数秒"); }
                if (o.timeoutSec <= 0) throw new IllegalArgumentException("-timeout 必须为正整数");
            }
            else if ("-json".equals(k)) o.json = true;
            else if ("-verbose".equals(k)) o.verbose = true;
            else if ("-h".equals(k) || "--help".equals(k)) o.help = true;
            else throw new IllegalArgumentException("未知参数：" + k);
        }
        return o;
    }

    private static String need(String[] a, int i, String k) {
        // The caller has already advanced i, so a flag at the end of the arguments, such as a
        // trailing "-model", fails here.
        if (i >= a.length) throw new IllegalArgumentException(k + " 缺少参数值");
        return a[i];
    }

    /**
     * The same text serves help on stdout and error output on stderr.
     */
    private static void usage(PrintStream s) {
        s.println("LiteChat 桌面版 " + Constants.DESKTOP_VERSION + " — 控制台一次性模式");
        s.println("用法: java -jar LiteChat-Desktop-" + Constants.DESKTOP_VERSION + ".jar -nogui [选项]");
        s.println("  -c <文本>            提问内容（缺省从 stdin 读取）");
        s.println("  -conversation <id>  指定会话（缺省用最近一个，没有则新建）");
        s.println("  -new                强制新建会话");
        s.println("  -model <id>         指定模型（缺省用上次使用的或服务端默认）");
        s.println("  -thinking/-no-thinking   深度思考（默认关）");
        s.println("  -web/-no-web             联网搜索（默认关）");
        s.println("  -image <path>       附带图片（仅视觉模型有效，否则忽略并提示）");
        s.println("  -timeout <秒>        读超时（默认 30）");
        s.println("  -json               仅输出一个 JSON（正文不实时打印）");
        s.println("  -verbose            把思考过程与诊断信息打到 stderr");
        s.println("  -h, --help          显示本帮助");
        s.println("退出码: 0 成功 / 2 参数错 / 3 未登录 / 4 登录过期 / 5 网络或服务端错 /");
        s.println("        6 模型不存在 / 7 超时 / 8 无提问");
    }

    // ===== stdin =====

    /** stdin 全量读成 UTF-8 字符串。读取失败返回 null。 */
    private static String readStdin() {
        try {
            InputStream in = System.in;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly; the loop ends when read returns
            // -1, and reading blocks until stdin is closed.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return new String(b.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            return null;
        }
    }

    // ===== 解析 =====

    private static String resolveModel(ChatRepository repo, Config cfg, Opts o, PrintStream err) {
        // An explicit -model must match a listed id exactly; otherwise the available ids are
        // printed and null gives code 6. Without -model the order is: the last model if still
        // listed, then the server default without a list check, then the first listed id, then "".
        ListModelsResult mr = repo.getModels();
        List<ModelDto> models = mr.models;
        if (o.model != null && !o.model.isEmpty()) {
            for (ModelDto m : models) if (m.id.equals(o.model)) return o.model;
            StringBuilder ids = new StringBuilder();
            for (ModelDto m : models) ids.append("  ").append(m.id).append('\n');
            err.println("[litechat] 模型不存在：" + o.model + "\n可用模型：\n" + ids);
            return null;
        }
        String last = cfg.getLastModel();
        if (last != null && !last.isEmpty()) {
            for (ModelDto m : models) if (m.id.equals(last)) return last;
        }
        if (mr.defaultModel != null && !mr.defaultModel.isEmpty()) return mr.defaultModel;
        return models.isEmpty() ? "" : models.get(0).id;
    }

    private static String resolveConversation(ChatRepository repo, Opts o, PrintStream err) {
        // An explicit id is used without checking it exists and also overrides -new.
        if (o.conversation != null && !o.conversation.isEmpty()) return o.conversation;
        if (!o.forceNew) {
            ListConversationsResult lr = repo.getConversations();
            String best = null; long bestTs = -1;
            // Picks the largest updatedAt; with equal timestamps the first one listed is kept.
            for (ConversationDto c : lr.conversations) {
                if (c.updatedAt > bestTs) { bestTs = c.updatedAt; best = c.id; }
            }
            if (best != null) return best;
        }
        // Reached with -new or when the account has no conversations.
        String title = titleFrom(o.prompt);
        return repo.createConversation(title);
    }

    private static String titleFrom(String prompt) {
        // Only "\n" becomes a space; a 25-character prompt gives a 20-character title, and the
        // "新对话" fallback covers an empty result.
        String t = prompt.replace('\n', ' ').trim();
        if (t.length() <= 20) return t.isEmpty() ? "新对话" : t;
        return t.substring(0, 20);
    }

    /** 视觉模型才读图 data URI（data:image/*;base64,…，上限 10MB）。非视觉或读失败 → null 并提示。 */
    private static String validateAndEncode(ChatRepository repo, String model, String path, PrintStream err) {
        // 视觉能力：模型元数据 vision 字段或视觉标签，再回退到 fallback 白名单；探测失败按非视觉处理。
        boolean vision = false;
        try {
            // The model list is fetched again; any failure here leaves vision false so the
            // fallback whitelist decides.
            ListModelsResult mr = repo.getModels();
            for (ModelDto m : mr.models) {
                // tags is read through contains, so "[图像理解]"-style values and lists holding "图像"
                // both qualify.
                if (m.id.equals(model)) { vision = m.vision || (m.tags != null && m.tags.contains(Constants.VISION_TAG)); break; }
            }
        } catch (Exception ignored) {}
        if (!vision) {
            for (String v : Constants.VISION_MODELS_FALLBACK) if (v.equals(model)) { vision = true; break; }
        }
        if (!vision) {
            err.println("[litechat] 模型 " + model + " 不支持图像输入，已忽略 -image（仅发送文本）");
            return null;
        }
        try {
            File f = new File(path);
            byte[] bytes = Files.readAllBytes(f.toPath());
            // The limit is checked after the whole file is in memory: 10 * 1024 * 1024 = 10485760
            // bytes.
            if (bytes.length > 10 * 1024 * 1024) {
                err.println("[litechat] 图片超过 10MB，已忽略 -image");
                return null;
            }
            String name = f.getName().toLowerCase();
            // The name is lowercased so ".PNG" matches; any other extension, including .jpg and
            // .webp, is labelled image/jpeg.
            String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                    : name.endsWith(".bmp") ? "image/bmp" : "image/jpeg";
            return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (Exception e) {
            err.println("[litechat] 读取图片失败，已忽略 -image：" + e.getMessage());
            return null;
        }
    }

    private static Thread startWatchdog(final int timeoutSec, final Socket[] holder, final boolean[] flag) {
        Thread t = new Thread(() -> {
            try {
                // Using 1000L makes the product a long, so large second counts do not overflow
                // int.
                Thread.sleep(timeoutSec * 1000L);
                // The flag is set before the socket is closed so the main thread already sees it
                // when the blocked read fails; if no socket is held yet, only the flag is set.
                flag[0] = true;
                Socket s = holder[0];
                if (s != null) try { s.close(); } catch (Exception ignored) {}
            } catch (InterruptedException ignored) { /* 提前取消正常 */ }
        }, "lc-cli-watchdog");
        // Daemon status keeps this thread from holding the JVM open after run returns.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String msg(Throwable t) {
        String s = t.getMessage();
        // Falls back to the class simple name, so an exception with no message still prints a
        // readable cause.
        return s == null || s.isEmpty() ? t.getClass().getSimpleName() : s;
    }
}
