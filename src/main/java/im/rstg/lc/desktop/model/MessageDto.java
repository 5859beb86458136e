package im.rstg.lc.desktop.model;

/** 会话消息（对应 get_messages 的 messages[]） */
public class MessageDto {
    /**
     * Stays null, not empty, when the server sends no id.
     */
    public String id;          // 可能为 null
    public String role = "user";
    public String content = "";
    public String reasoning = ""; // AI 思考过程（默认空串）
    public long createdAt = 0;
}
