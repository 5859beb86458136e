/*
 * Pairs parsed messages with the id of a message the server is still generating; getMessages
 * leaves that id null unless streaming is true and the id is non-empty.
 */
package im.rstg.lc.desktop.model;

import java.util.ArrayList;
import java.util.List;

/** get_messages 结果：消息列表 + 服务器上仍在流式生成的消息 */
public class MessagesResult {
    public List<MessageDto> messages = new ArrayList<>();
    /** 服务器上正在流式生成的 message id（streaming:true 时有效，否则 null） */
    public String streamingMessageId = null;

    public MessagesResult(List<MessageDto> messages, String streamingMessageId) {
        this.messages = messages;
        this.streamingMessageId = streamingMessageId;
    }
}
