/*
 * Holds one conversation summary; fields the server omits keep these defaults, and toString falls
 * back to the placeholder title when title is null or empty.
 */
package im.rstg.lc.desktop.model;

/** 会话摘要（对应服务器 list_conversations 的 conversations[]） */
public class ConversationDto {
    public String id = "";
    public String title = "新对话";
    /** 云端/本地（服务器下发；缺省视为云端） */
    public boolean isCloud = true;
    /** 最近更新时间 */
    public long updatedAt = 0;

    /** 创建时间 */
    public long createdAt = 0;

    /** 消息总数 */
    public int messageCount = 0;

    /** 列表里展示标题 */
    @Override
    public String toString() { return title == null || title.isEmpty() ? "新对话" : title; }
}
