/*
 * Holds one parsed stream line handed to the callback; missing fields arrive as kind content,
 * empty strings and seq 0.
 */
package im.rstg.lc.desktop.model;

/** 流式回调事件（边解析边回调） */
public class StreamEvent {
    public String kind;    // 事件类型，缺省 "content"
    public String delta;   // 增量内容
    public int seq;        // 序号
    public String messageId; // 消息 id（可能为空串）
    public StreamEvent(String kind, String delta, int seq, String messageId) {
        this.kind = kind; this.delta = delta; this.seq = seq; this.messageId = messageId;
    }
}
