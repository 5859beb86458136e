/*
 * Runs one end-to-end streaming check: it logs in, creates a conversation, streams a single
 * prompt, tallies the callback frames by kind, prints fields from the final JSON and then deletes
 * the conversation. The callback passed to sendMessageStream writes into one-element arrays and a
 * StringBuilder, and main reads them once the call has returned. The process exits with status 1
 * when no meta frame arrived, or when neither content nor reasoning frames arrived.
 */
package im.rstg.lc.desktop.tools;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.net.ChatApi;
import im.rstg.lc.desktop.net.Json;

/**
 * 流式发送冒烟：登录 → 建对话 → 流式发一句 → 检帧计数/meta 字段/最终 status → 删除对话清理。
 */
public class StreamSmoke {
    public static void main(String[] args) {
        String username = "smoke-user";
        String code = null;

        String token = ChatApi.login(username, "YOUR_PASSWORD", code).token;
        String conversationId = ChatApi.createConversation(token, "desktop-stream-smoke");
        System.out.println("conv=" + conversationId);

        // Single-element arrays serve as counters the lambda can change, because locals captured
        // by a lambda must be effectively final.
        final int[] contentCount = {0};
        final int[] reasoningCount = {0};
        final int[] metaCount = {0};
        final int[] lastSeq = {0};
        final String[] messageId = {""};
        final StringBuilder accumulated = new StringBuilder();

        long t0 = System.currentTimeMillis();
        Json finalJson = ChatApi.sendMessageStream(
            token, conversationId,
            "数一下 1 到 5，用一行",
            Constants.DEFAULT_MODEL, true, false, null, true, null, null,
            event -> {
                // A meta frame replaces messageId only when it carries a non-empty id, so a later
                // meta frame without one keeps the earlier value.
                if ("meta".equals(event.kind)) { metaCount[0]++; if (event.messageId != null && !event.messageId.isEmpty()) messageId[0] = event.messageId; }
                else if ("reasoning".equals(event.kind)) reasoningCount[0]++;
                else { contentCount[0]++; accumulated.append(event.delta); }
                // Keeps the highest seq seen rather than the most recent one, so a frame arriving
                // out of order cannot lower it.
                if (event.seq > lastSeq[0]) lastSeq[0] = event.seq;
            },
            null);
        long elapsed = System.currentTimeMillis() - t0;

        System.out.println("用时 " + elapsed + "ms");
        System.out.println("meta 帧=" + metaCount[0] + "  content 帧=" + contentCount[0] + "  reasoning 帧=" + reasoningCount[0] + "  lastSeq=" + lastSeq[0]);
        System.out.println("累积正文长度=" + accumulated.length() + "  message_id=" + abbrev(messageId[0]));
        System.out.println("最终 status=" + finalJson.getString("status", "") + "  reply 长度=" +
            finalJson.getString("reply", "").length() + "  thinking_only=" +
            (finalJson.has("thinking_only") && finalJson.getBool("thinking_only", false)));
        System.out.println("reply 预览: " + preview(finalJson.getString("reply", "")));

        // Cleanup runs before the pass/fail decision, so a failing run still deletes its
        // conversation, unless an exception is thrown earlier.
        ChatApi.deleteConversation(token, conversationId);
        System.out.println("已清理测试对话");

        // Pass rule: at least one meta frame plus any content or reasoning frame. For example, 1
        // meta, 0 content and 3 reasoning frames passes.
        boolean ok = metaCount[0] >= 1 && (contentCount[0] > 0 || reasoningCount[0] > 0);
        System.out.println(ok ? "STREAM SMOKE OK" : "STREAM SMOKE FAIL");
        if (!ok) System.exit(1);
    }

    private static String abbrev(String s) {
        if (s == null) return "null";
        // Keeps at most 14 characters; a 20-character id prints as its first 14 followed by "…".
        return s.length() <= 14 ? s : s.substring(0, 14) + "…";
    }

    private static String preview(String s) {
        if (s == null) return "";
        // Newlines become a literal \n so the preview stays on one console line. The 80 limit
        // applies after escaping, so each newline counts as two characters.
        String flat = s.replace("\n", "\\n");
        return flat.length() <= 80 ? flat : flat.substring(0, 80) + "…";
    }
}
