/*
 * Wraps the conversation summaries that ChatApi.listConversations appends from a single reply.
 */
package im.rstg.lc.desktop.model;

import java.util.ArrayList;
import java.util.List;

/** list_conversations 全量结果 */
public class ListConversationsResult {
    public List<ConversationDto> conversations = new ArrayList<>();
}
