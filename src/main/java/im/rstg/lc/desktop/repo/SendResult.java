package im.rstg.lc.desktop.repo;

/** Result of a send operation. */
public class SendResult {
    /**
     * Fields start as empty strings, so absent result keys never leave nulls.
     */
    public String reply = "";
    public String reasoning = "";
    public String messageId = "";
    /** Server-echoed persisted user message id. */
    public String userMessageId = "";
    /** True when the model produced only thinking with no visible reply. */
    public boolean thinkingOnly = false;
}
