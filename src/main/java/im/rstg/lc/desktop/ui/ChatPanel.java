package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.model.MessageDto;
import im.rstg.lc.desktop.model.MessagesResult;
import im.rstg.lc.desktop.model.ModelDto;
import im.rstg.lc.desktop.net.AuthExpiredError;
import im.rstg.lc.desktop.repo.SendResult;
import im.rstg.lc.desktop.util.Async;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Conversation panel: message list + model picker + image/stop + input.
 * Streaming uses non-blocking incremental rendering (deltas buffered, flushed ~15fps)
 * and supports stop, edit-and-resend (in-place) and image attachment.
 */
public class ChatPanel extends JPanel {

    private final ConversationDto conv;
    private final double scale;

    private final JPanel messages = new ScrollablePanel();
    private JScrollPane scroll;
    private volatile boolean autoScroll = true; // only scroll when user is at the bottom
    private int lastBarValue = 0;
    private volatile boolean programmaticScroll = false;
    private static final int BOTTOM_TOL = 16;
    private JButton btnBottom;

    private final JTextArea input = new JTextArea(3, 20);
    private final JButton btnSend = Ui.primary("发送", 1.0);
    private final JButton btnImage = Ui.plain("图片", 1.0);
    private final JButton btnStop = Ui.plain("停止", 1.0);
    private final JComboBox<String> modelBox = new JComboBox<>();
    private final JCheckBox cbThink = new JCheckBox("深度思考", true);
    private final JCheckBox cbWeb = new JCheckBox("联网搜索", false);
    private final JLabel titleLabel = new JLabel();
    private final JLabel hint = Ui.dim(" ", 1.0); // always a space so toggling never changes height

    private List<ModelDto> models;

    private volatile boolean streaming = false;
    private MessageView streamView;
    private final StringBuilder contentBuf = new StringBuilder();
    private final StringBuilder reasonBuf = new StringBuilder();
    /**
     * Written on the worker thread and read by the watchdog and the Stop button, so the field is
     * volatile.
     */
    private volatile java.net.Socket[] streamSocket;
    private String editingReplaceId = null;   // non-null while editing an existing user msg
    private MessageView editingView = null;   // the bubble being edited (updated in place)
    private MessageView lastUserBubble = null; // user bubble to finalize with real id
    private javax.swing.Timer flushTimer;
    private volatile String streamPlaceholder = Constants.MSG_WAITING;
    private volatile long lastDeltaAt = 0;
    private volatile boolean timedOut = false;
    private Thread watchdog;

    public ChatPanel(ConversationDto conv, double scale) {
        this.conv = conv;
        this.scale = scale;
        setLayout(new BorderLayout());
        setBackground(Theme.BG);

        // ---- header (single row: title ... model / toggles / history)
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setBackground(Theme.PANEL);
        header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        titleLabel.setFont(Theme.font(scale).deriveFont(Font.BOLD));
        titleLabel.setForeground(Theme.TEXT);
        titleLabel.setText(conv.title != null && !conv.title.isEmpty() ? conv.title : "新对话");
        JPanel leftBox = new JPanel();
        leftBox.setOpaque(false);
        leftBox.setLayout(new BoxLayout(leftBox, BoxLayout.X_AXIS));
        titleLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        leftBox.add(titleLabel);
        leftBox.add(Box.createHorizontalGlue());
        header.add(leftBox, BorderLayout.WEST);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        JLabel modelLabel = Ui.dim("模型", scale);
        modelLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        row.add(modelLabel);
        row.add(Box.createHorizontalStrut(6));
        modelBox.setFont(Theme.font(scale));
        modelBox.setPreferredSize(new Dimension(170, 28));
        modelBox.setMaximumSize(new Dimension(170, 28));
        modelBox.setMinimumSize(new Dimension(120, 28));
        modelBox.setAlignmentY(Component.CENTER_ALIGNMENT);
        row.add(modelBox);
        row.add(Box.createHorizontalStrut(12));
        cbThink.setOpaque(false);
        cbThink.setFont(Theme.font(scale));
        cbWeb.setOpaque(false);
        cbWeb.setFont(Theme.font(scale));
        cbThink.setAlignmentY(Component.CENTER_ALIGNMENT);
        cbWeb.setAlignmentY(Component.CENTER_ALIGNMENT);
        row.add(cbThink);
        row.add(Box.createHorizontalStrut(8));
        row.add(cbWeb);
        row.add(Box.createHorizontalStrut(12));
        JButton history = Ui.plain("更早消息", scale);
        history.setToolTipText("默认只加载最近 50 条；点击加载更早的全部消息");
        history.addActionListener(e -> loadEarlier());
        history.setAlignmentY(Component.CENTER_ALIGNMENT);
        row.add(history);
        row.add(Box.createHorizontalGlue());
        header.add(row, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        // ---- messages (scrollable, full-width)
        messages.setLayout(new BoxLayout(messages, BoxLayout.Y_AXIS));
        messages.setBackground(Theme.BG);
        messages.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        scroll = new JScrollPane(messages);
        scroll.setBorder(null);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // when the 80% width budget changes (resize), restyle existing bubbles
        scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { applyBubbleWidth(); }
        });

        // track scroll direction: scrolling up disables auto-scroll; back to bottom re-enables.
        scroll.getVerticalScrollBar().addAdjustmentListener(e -> {
            JScrollBar bar = (JScrollBar) e.getSource();
            int val = bar.getValue();
            // Adjustments made by scrollToBottom are ignored here, so only the user's own
            // scrolling can turn auto-follow off or back on.
            if (!programmaticScroll) {
                // Distance in pixels between the viewport's bottom edge and the end of the
                // content. For example, maximum 1000, visible 400 and value 590 give 10, which is
                // within BOTTOM_TOL, so following resumes.
                int atBottom = bar.getMaximum() - bar.getVisibleAmount() - val;
                if (atBottom <= BOTTOM_TOL) setAutoScroll(true);
                else if (val < lastBarValue) setAutoScroll(false);
            }
            // Updated even for programmatic scrolls, so the next user scroll is compared against
            // the current position and not against a stale one.
            lastBarValue = val;
        });

        // floating "jump to bottom" button — sits over the bottom-right of the message area
        btnBottom = Ui.plain("↓ 回到底部", scale);
        btnBottom.setVisible(false);
        btnBottom.setToolTipText("跳回最新消息，并恢复自动跟随");
        btnBottom.addActionListener(e -> { setAutoScroll(true); scrollToBottom(true); });
        JLayeredPane layer = new JLayeredPane();
        // With a null layout the children have no size until the resize listener below sets their
        // bounds.
        layer.setLayout(null);
        layer.add(scroll, JLayeredPane.DEFAULT_LAYER);
        layer.add(btnBottom, JLayeredPane.PALETTE_LAYER);
        layer.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                int lw = layer.getWidth(), lh = layer.getHeight();
                scroll.setBounds(0, 0, lw, lh);
                Dimension ps = btnBottom.getPreferredSize();
                // The button is placed 18 px from the right edge and 14 px from the bottom,
                // clamped to 0 when the layer is smaller than the button.
                int bx = Math.max(0, lw - ps.width - 18);
                int by = Math.max(0, lh - ps.height - 14);
                btnBottom.setBounds(bx, by, ps.width, ps.height);
            }
        });
        add(layer, BorderLayout.CENTER);

        // ---- input area: big textarea left, stacked Send/Image/Stop buttons right
        input.setFont(Theme.font(scale));
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // A configured value of 0 or less falls back to 3 rows with a 78 px height. Otherwise the
        // height is rows × 22 + 16, so 5 rows give 126 px.
        int cap = App.config().getInputLines(), capRows = cap <= 0 ? 3 : cap;
        input.setRows(capRows);
        JScrollPane inputScroll = new JScrollPane(input);
        inputScroll.setBorder(BorderFactory.createLineBorder(Theme.BORDER));
        inputScroll.setPreferredSize(new Dimension(100, cap <= 0 ? 78 : capRows * 22 + 16));

        JPanel south = new JPanel(new BorderLayout(8, 4));
        south.setBackground(Theme.PANEL);
        south.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));
        south.add(inputScroll, BorderLayout.CENTER);

        JPanel sideButtons = new JPanel();
        sideButtons.setOpaque(false);
        sideButtons.setLayout(new BoxLayout(sideButtons, BoxLayout.Y_AXIS));
        btnSend.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnImage.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnStop.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnStop.setEnabled(false);
        btnImage.setEnabled(false); // until the selected model is known to support vision
        sideButtons.add(btnSend);
        sideButtons.add(Box.createVerticalStrut(6));
        sideButtons.add(btnImage);
        sideButtons.add(Box.createVerticalStrut(6));
        sideButtons.add(btnStop);
        south.add(sideButtons, BorderLayout.EAST);

        // status hint beneath the input (thinking / error)
        JPanel southStack = new JPanel(new BorderLayout());
        southStack.setBackground(Theme.PANEL);
        southStack.add(south, BorderLayout.CENTER);
        southStack.add(hint, BorderLayout.SOUTH);
        add(southStack, BorderLayout.SOUTH);

        btnSend.addActionListener(this::onSend);
        btnStop.addActionListener(e -> stopStream());
        btnImage.addActionListener(e -> pickImage());
        modelBox.addActionListener(e -> refreshImageButton()); // enable/disable 图片 per model
        // Enter is disabled; Ctrl+Enter sends
        input.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "none");
        input.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), "send");
        input.getActionMap().put("send", new AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { onSend(e); }
        });

        loadModels();
        reload();
    }

    private void loadModels() {
        Async.run(() -> App.repo().getModels(),
                r -> {
                    models = r.models;
                    modelBox.removeAllItems();
                    // Combo index i always corresponds to models index i; currentModelId depends
                    // on this.
                    for (ModelDto m : models) modelBox.addItem(m.label + "  " + m.tags);
                    String saved = App.config().getLastModel();
                    int pick = -1;
                    // The last saved model takes precedence over the server default. If neither is
                    // found, the selection stays as the filling left it.
                    for (int i = 0; i < models.size(); i++) if (models.get(i).id.equals(saved)) pick = i;
                    if (pick < 0) for (int i = 0; i < models.size(); i++) if (models.get(i).id.equals(r.defaultModel)) pick = i;
                    if (pick >= 0) modelBox.setSelectedIndex(pick);
                    // models is assigned before the combo is refilled, so the item-change events
                    // fired while filling already see the new list.
                    refreshImageButton();
                },
                e -> hint.setText("模型列表加载失败：" + LoginPanel.errMsg(e)));
    }

    /** id of the model currently selected in the picker, or "" if none / list not loaded. */
    private String currentModelId() {
        int idx = modelBox.getSelectedIndex();
        // Also covers a selection index that outruns the list while the combo is being refilled.
        if (models == null || idx < 0 || idx >= models.size()) return "";
        return models.get(idx).id;
    }

    /**
     * True if the given model accepts images. Uses the capability flag from the model list
     * when the server provides it, with a local fallback allowlist (Constants.VISION_MODELS_FALLBACK).
     */
    private boolean isVisionModel(String modelId) {
        if (modelId == null || modelId.isEmpty()) return false;
        // An id on the fallback list counts as vision-capable even if the server's flag for it is
        // false.
        for (String fallback : Constants.VISION_MODELS_FALLBACK) {
            if (fallback.equals(modelId)) return true;
        }
        if (models != null) {
            for (ModelDto m : models) {
                if (!m.id.equals(modelId)) continue;
                return m.vision || (m.tags != null && m.tags.contains(Constants.VISION_TAG));
            }
        }
        return false;
    }

    /** Enable/disable the 图片 button for the currently selected model; drop a pending image it can't use. */
    private void refreshImageButton() {
        boolean vision = isVisionModel(currentModelId());
        btnImage.setEnabled(vision);
        btnImage.setToolTipText(vision ? "附加图片" : "当前模型不支持图片输入");
        if (!vision && pendingImage != null) {
            pendingImage = null;
            hint.setText("已切换到不支持图片的模型，之前附加的图片已移除");
        }
    }

    private void reload() {
        Async.run(() -> App.repo().loadMessages(conv.id),
                this::renderMessages,
                e -> hint.setText("消息加载失败：" + LoginPanel.errMsg(e)));
    }

    /** Current message views keyed by server id (or a synthetic id for unsent user bubbles). */
    private final java.util.Map<String, MessageView> bubbles = new java.util.HashMap<>();
    /** Id of the generation being resumed. */
    private String currentStreamId;
    /** Vision image attached to the next send (validated to a vision model), or null. */
    private String pendingImage;

    /** Incremental reconcile: existing bubbles are kept and updated; only truly new messages are added. */
    private void renderMessages(MessagesResult r) {
        java.util.Set<String> seen = new java.util.HashSet<>();
        int at = 0; // where the next new bubble goes: right after the previous message's bubble
        for (MessageDto m : r.messages) {
            // The trailing assistant row being generated: the resume drives it via beginStreamView.
            if (r.streamingMessageId != null && r.streamingMessageId.equals(m.id)) continue;
            // Messages without an id get a synthetic key built from role and content. onSend
            // registers its new bubble under the same "tmp:user:" form, so a reload before the
            // real id arrives reuses that bubble instead of adding a second one. Identical id-less
            // messages share one key.
            String key = (m.id != null && !m.id.isEmpty()) ? m.id : ("tmp:" + m.role + ":" + m.content);
            MessageView mv = bubbles.get(key);
            if (mv == null) {
                mv = new MessageView("user".equals(m.role), m.content, scale);
                mv.remoteId = m.id != null ? m.id : "";
                if ("user".equals(m.role)) wireEdit(mv, m.content);
                if (m.reasoning != null && !m.reasoning.isEmpty()) mv.setReasoning(m.reasoning);
                bubbles.put(key, mv);
                addMessage(mv, at);
            } else {
                if (m.content != null && !m.content.equals(mv.markdown)) mv.setMarkdown(m.content);
                if (m.reasoning != null && !m.reasoning.isEmpty() && !m.reasoning.equals(mv.reasoningText)) mv.setReasoning(m.reasoning);
            }
            seen.add(key);
            at = java.util.Arrays.asList(messages.getComponents()).indexOf(mv.getParent()) + 1;
        }
        // drop bubbles whose message vanished (e.g. "clear messages" / "edit & resend" truncation)
        for (java.util.Iterator<java.util.Map.Entry<String, MessageView>> it = bubbles.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, MessageView> e = it.next();
            if (seen.contains(e.getKey())) continue;
            MessageView mv = e.getValue();
            java.awt.Container wrap = mv.getParent();
            // Removes the wrapper that addMessage put around the bubble, not the bubble alone, so
            // no empty padded row is left behind.
            if (wrap != null && wrap.getParent() != null) wrap.getParent().remove(wrap);
            it.remove();
        }
        messages.revalidate(); messages.repaint();
        applyBubbleWidth(); // restyle newly added bubbles to the thread's current width
        scrollToBottom(true); // loading a conversation always lands on the latest message
        // Resumed only after the reconcile, so the streaming bubble is appended below every
        // existing message; a reply this panel is already streaming is not resumed a second time.
        if (r.streamingMessageId != null && !streaming) resumeInto(r.streamingMessageId); // streaming: resume in place
    }

    /** Expand to the full (untruncated) history. */
    private void loadEarlier() {
        hint.setText("正在加载更早的消息…");
        Async.run(() -> App.repo().loadMessages(conv.id, 500),
                r -> { hint.setText(" "); renderMessages(r); },
                e -> hint.setText("加载失败：" + LoginPanel.errMsg(e)));
    }

    /** Resume a live server generation into a streaming bubble, without re-sending. */
    private void resumeInto(String messageId) {
        beginStreamView("");
        hint.setText("正在接续之前的生成…");
        // As in onSend: streaming is set before the watchdog starts, and Stop is enabled.
        streaming = true;
        setStreamingUi(true);
        watchdog = startWatchdog();
        Async.run(() -> {
            // The watchdog and stopStream close whatever socket is held in slot 0 of this
            // one-element holder.
            streamSocket = new java.net.Socket[1];
            currentStreamId = messageId;
            return App.repo().resumeGeneration(conv.id, this::onDelta, streamSocket);
        }, r -> {
            // A resume that did not finish (stall, Stop, server error) ends like a failed send. The
            // socket's own read timeout can end a stall before the watchdog's next tick does.
            if (!Boolean.TRUE.equals(r)) {
                if (System.currentTimeMillis() - lastDeltaAt >= Constants.READ_TIMEOUT_MS) timedOut = true;
                onSendError(new Exception("接续中断"));
                return;
            }
            endStream(null);
            // Registered under its id like a sent reply, so the reload updates it in place.
            streamView.remoteId = currentStreamId;
            bubbles.put(currentStreamId, streamView);
            hint.setText(" ");
            reload();
        }, e -> onSendError(e));
    }

    private void onSend(java.awt.event.ActionEvent e) {
        // Ignored while a stream is running, so Ctrl+Enter cannot start a second request.
        if (streaming) return;
        String text = input.getText().trim();
        if (text.isEmpty()) return;
        String modelId = currentModelId();
        if (modelId != null && !modelId.isEmpty()) App.config().setLastModel(modelId);

        // Reuse the edited bubble in place (it already holds the original); else append a new one.
        MessageView userBubble = null;
        if (editingView != null) {
            editingView.setMarkdown(text); // update the edited bubble in place
            userBubble = editingView;
        } else {
            userBubble = new MessageView(true, text, scale);
            wireEdit(userBubble, text);
            addMessage(userBubble);
        }
        bubbles.put("tmp:user:" + text, userBubble);
        lastUserBubble = userBubble;
        // The replace id is captured before the editing state is cleared for the next message.
        String replace = editingReplaceId;
        editingReplaceId = null;
        editingView = null;
        input.setText("");
        scrollToBottom(true);
        beginStreamView("");

        final String sentText = text;
        final boolean think = cbThink.isSelected();
        final boolean web = cbWeb.isSelected();
        // drop a pending image the current model can't accept
        if (pendingImage != null && !isVisionModel(modelId)) {
            pendingImage = null;
            hint.setText("当前模型不支持图片输入，已忽略所附图片");
        }
        final String image = pendingImage;
        // An attached image is used by exactly one send.
        pendingImage = null;

        // streaming must be true before the watchdog starts, because the watchdog exits as soon as
        // it sees false.
        streaming = true;
        setStreamingUi(true);
        hint.setText("生成中…");
        watchdog = startWatchdog();
        streamSocket = new java.net.Socket[1];
        Async.run(() -> App.repo().sendMessageStream(conv.id, sentText, modelId, think, web, image, replace,
                        this::onDelta, streamSocket),
                // After an edit the server dropped what followed the edited message; reconcile.
                r -> { onSendDone(r); if (replace != null) reload(); },
                this::onSendError);
    }

    /** Make a user bubble directly editable: click it to load its text back into the input. */
    private void wireEdit(MessageView mv, String text) {
        mv.onEdit = () -> {
            // remoteId is empty for a bubble that has no server id yet.
            editingReplaceId = mv.remoteId; // to replace the old one if resent
            editingView = mv;               // reuse this bubble on resend (in place)
            // Loads the bubble's current text, which an earlier edit may have changed.
            input.setText(mv.markdown);
            input.requestFocus();
            hint.setText("编辑后按发送（将替换该消息并重新生成）");
        };
    }

    /** Called for each stream delta. */
    private void onDelta(String type, String text) {
        // Every delta, including status updates, restarts the stall clock the watchdog checks.
        lastDeltaAt = System.currentTimeMillis();
        // Deltas arrive on the network thread; the buffers and the bubble are only touched on the
        // event thread, in arrival order, where the flush timer reads them.
        SwingUtilities.invokeLater(() -> {
            if ("status".equals(type)) {
                if (streamView != null) streamView.setStatus(text); // inline progress bar in the bubble
                hint.setText(text);
                scrollToBottom();
                return;
            }
            // Deltas are only buffered here; the Swing timer renders them.
            if ("reasoning".equals(type)) {
                reasonBuf.append(text);
            } else {
                contentBuf.append(text);
                // real content arrived → hide the progress row
                if (streamView != null && streamView.isStatusVisible()) streamView.setStatus(null);
            }
            // flushed at ~15fps by the timer — not here
        });
    }

    private void beginStreamView(String placeholder) {
        contentBuf.setLength(0);
        reasonBuf.setLength(0);
        lastDeltaAt = System.currentTimeMillis();
        // Reset on every stream because a timeout replaces the placeholder with failure text.
        streamPlaceholder = Constants.MSG_WAITING;
        streamView = new MessageView(false, Constants.MSG_WAITING, scale);
        addMessage(streamView);
        // With a 70 ms period the timer fires about 14 times per second. It is created once and
        // restarted for every later stream.
        if (flushTimer == null) { flushTimer = new javax.swing.Timer(70, e -> flushStream()); flushTimer.start(); }
        else flushTimer.start();
        scrollToBottom();
    }

    /** Each tick, render the buffered content (or the placeholder) and reasoning into the streaming bubble. */
    private void flushStream() {
        if (streamView == null) return;
        // Each tick re-renders the whole buffer rather than appending to it. The placeholder is
        // shown until the first content delta arrives.
        if (contentBuf.length() > 0) streamView.setStreamingMarkdown(contentBuf.toString());
        else streamView.setStreamingMarkdown(streamPlaceholder);
        if (reasonBuf.length() > 0) streamView.setReasoning(reasonBuf.toString());
        scrollToBottom();
    }

    /** Stall detector: if no delta arrives for READ_TIMEOUT_MS, force a hard stop. */
    private Thread startWatchdog() {
        // Reset for every stream so that an earlier timeout does not mark this one.
        timedOut = false;
        Thread t = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Polled every 500 ms, so a stall is detected up to half a second after
                    // READ_TIMEOUT_MS has elapsed.
                    Thread.sleep(500);
                    // The watchdog ends on its own once the stream is no longer marked as
                    // streaming.
                    if (!streaming) return;
                    if (System.currentTimeMillis() - lastDeltaAt >= Constants.READ_TIMEOUT_MS) {
                        // Set timedOut before closing the socket, so that onSendError, reached
                        // after the close, reports a timeout rather than a generic send failure.
                        timedOut = true;
                        java.net.Socket[] s = streamSocket;
                        if (s != null && s[0] != null) try { s[0].close(); } catch (Exception ignored) {}
                        return;
                    }
                }
            } catch (InterruptedException ignored) {}
        }, "lc-watchdog");
        // Daemon thread, so a pending watchdog never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void onSendDone(SendResult r) {
        // endStream runs first and its final flush paints the buffered text. The reply returned by
        // the server then overwrites that text.
        endStream(null);
        if (streamView != null) {
            if (r.reply != null && !r.reply.isEmpty()) streamView.setMarkdown(r.reply);
            else if (r.thinkingOnly) streamView.setMarkdown("（模型只输出了思考过程，没有正文。可重试或关闭「深度思考」后重发）");
            else if (streamView.markdown == null || streamView.markdown.isEmpty()) streamView.setMarkdown("（本次没有输出内容）");
            if (r.reasoning != null && !r.reasoning.isEmpty()) streamView.setReasoning(r.reasoning);
            // The assistant bubble enters the map only now, under its server id. While streaming
            // it is tracked only through streamView.
            if (r.messageId != null && !r.messageId.isEmpty()) { streamView.remoteId = r.messageId; bubbles.put(r.messageId, streamView); }
        }
        if (r.userMessageId != null && !r.userMessageId.isEmpty() && lastUserBubble != null) {
            // The user bubble is still keyed by its synthetic tmp key (and an edited one by its old
            // id as well), so every entry is found by identity. It is then re-keyed under the
            // server id so later reconciles match it by id.
            MessageView user = lastUserBubble;
            bubbles.values().removeIf(v -> v == user);
            user.remoteId = r.userMessageId;
            bubbles.put(r.userMessageId, user);
            lastUserBubble = null;
        }
        streaming = false;
        setStreamingUi(false);
        hint.setText(" ");
    }

    private void onSendError(Throwable e) {
        if (timedOut) {
            // The placeholder is changed before endStream, so its final flush writes the failure
            // text into the bubble when no content has arrived.
            streamPlaceholder = Constants.MSG_MODEL_FAULT;
            endStream(null);
            // For example, a READ_TIMEOUT_MS of 60000 is shown as 60 seconds.
            hint.setText("模型响应超时（" + (Constants.READ_TIMEOUT_MS / 1000) + " 秒无增量）");
            return;
        }
        String err = e instanceof AuthExpiredError ? Constants.MSG_AUTH_EXPIRED : LoginPanel.errMsg(e);
        endStream(err);
    }

    /** Stop the stream now; errorText != null shows a failure hint. */
    private void endStream(String errorText) {
        // The timer is stopped before the last manual flush so no later tick repaints over the
        // final state.
        if (flushTimer != null) flushTimer.stop();
        if (watchdog != null) { watchdog.interrupt(); watchdog = null; }
        flushStream(); // paint whatever has arrived
        streamSocket = null;
        streaming = false;
        setStreamingUi(false);
        if (errorText != null) hint.setText("发送失败：" + errorText);
    }

    /** Stop button: cut the stream. */
    private void stopStream() {
        java.net.Socket[] s = streamSocket;
        // Only closes the socket. Buttons and timers are reset by endStream when the request
        // returns.
        if (s != null && s[0] != null) try { s[0].close(); } catch (Exception ignored) {}
        hint.setText("已停止");
    }

    private void setStreamingUi(boolean s) {
        btnSend.setEnabled(!s);
        btnStop.setEnabled(s);
    }

    /** Pick an image and attach it (base64 data URL) to the next vision request. */
    private void pickImage() {
        // Defense in depth: the button is disabled for non-vision models, but also gate here.
        if (!isVisionModel(currentModelId())) {
            Ui.error(this, "当前模型不支持图片输入，请先切换到支持图像的模型");
            return;
        }
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("图片 (png/jpg/jpeg/gif/bmp)", "png", "jpg", "jpeg", "gif", "bmp"));
        if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        java.io.File f = fc.getSelectedFile();
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
            // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, checked after the whole file has
            // been read.
            if (bytes.length > 10 * 1024 * 1024) { Ui.error(this, "图片超过 10MB，请换小一点"); return; }
            String name = f.getName().toLowerCase();
            // The type is taken from the file extension only; jpg, jpeg and any other name map to
            // image/jpeg.
            String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".bmp") ? "image/bmp" : "image/jpeg";
            // Encoded as a data URL: "data:", the MIME type, ";base64,", then the encoded bytes.
            pendingImage = "data:" + mime + ";base64," + java.util.Base64.getEncoder().encodeToString(bytes);
            hint.setText("已附加图片：" + f.getName() + "（发送时一并上传）");
        } catch (Exception e) {
            Ui.error(this, "读取图片失败：" + e.getMessage());
        }
    }

    /**
     * Append a bubble to the full-width messages column inside a wrapper that keeps the bubble's
     * preferred height. Feed the bubble the 80% budget from the live viewport width
     * before it lays out, so cold loads and late revalidations land at the right size.
     */
    private void addMessage(MessageView mv) { addMessage(mv, -1); }

    /** As {@link #addMessage(MessageView)}, at the given row of the column (-1 appends). */
    private void addMessage(MessageView mv, int index) {
        // Before the first layout the viewport width is 0, so the budget is left to
        // applyBubbleWidth on the next resize.
        int vw = scroll != null ? scroll.getViewport().getWidth() : 0;
        if (vw > 0) mv.setBubbleMaxWidth(bubbleMaxFor(vw));
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        wrap.add(mv, BorderLayout.CENTER);
        // An unbounded maximum size lets the vertical BoxLayout stretch each wrapper across the
        // full width.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        messages.add(wrap, index);
        messages.revalidate(); messages.repaint();
    }

    /** Bubble width budget: 80% of the viewport width. */
    private int bubbleMaxFor(int viewportW) {
        // For example, a width of 1000 gives 800, while 200 gives 160 and is raised to the floor
        // of 200.
        int budget = (int) (Math.max(0, viewportW) * 0.80);
        // keep a floor so an early/transient 0 width can't collapse bubbles to a thin column
        return Math.max(200, budget);
    }

    /** Re-budget every bubble to the thread's current width, e.g. after the window resizes. */
    private void applyBubbleWidth() {
        if (scroll == null) return;
        int vw = scroll.getViewport().getWidth();
        if (vw <= 0) return; // not laid out yet; next resize will fix it
        int max = bubbleMaxFor(vw);
        // The streaming bubble is not yet in the map, so it is handled separately.
        for (MessageView mv : bubbles.values()) mv.setBubbleMaxWidth(max);
        if (streamView != null) streamView.setBubbleMaxWidth(max);
    }

    /**
     * Vertically-stacking, fill-width Scrollable. Bubbles live in full-width wrappers and are
     * capped at the 80% budget.
     */
    private static class ScrollablePanel extends JPanel implements Scrollable {
        ScrollablePanel() {}
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int orient, int dir) { return 16; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orient, int dir) { return 80; }
        /**
         * Tracking the viewport width prevents horizontal scrolling and forces wrapping. Not
         * tracking the height allows vertical scrolling.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
        /**
         * Bubble text panes scroll their caret into view whenever they are rendered; that request
         * stops here, so only scrollToBottom and the user move the chat's viewport.
         */
        @Override public void scrollRectToVisible(Rectangle r) { }
    }

    /** True while the view follows newly arriving messages. */
    public boolean isAutoScrollEnabled() { return autoScroll; }

    /** True while the "回到底部" affordance is showing (user scrolled up). */
    public boolean isBottomButtonVisible() { return btnBottom != null && btnBottom.isVisible(); }

    private void setAutoScroll(boolean on) {
        // Returns early when the state is unchanged, so the button's visibility is only toggled on
        // a real change.
        if (autoScroll == on) return;
        autoScroll = on;
        // The jump button is visible exactly while auto-follow is off.
        if (btnBottom != null) btnBottom.setVisible(!on);
    }

    private void scrollToBottom() { scrollToBottom(false); }

    /**
     * Scroll to the bottom only when the user is already following the latest message.
     * forceBottom is for explicit bottom targets (such as opening a conversation and the jump button);
     * normal streaming deltas and resize events do not override a user who has scrolled up.
     */
    private void scrollToBottom(final boolean forceBottom) {
        // Forcing re-enables following first, so the check below lets the scroll through.
        if (forceBottom) setAutoScroll(true);
        if (!autoScroll) return;
        // Deferred to the event thread so that the maximum reflects the layout after any pending
        // revalidate.
        SwingUtilities.invokeLater(() -> {
            if (scroll == null) return;
            JScrollBar bar = scroll.getVerticalScrollBar();
            // setValue fires the adjustment listener synchronously on this thread, so the flag is
            // already set when the listener runs. The finally block clears it even if setValue
            // throws.
            programmaticScroll = true;
            try { bar.setValue(bar.getMaximum()); }
            finally { programmaticScroll = false; }
        });
    }

    /** Append a local client-side notice into the current chat thread (never sent to server). */
    public void appendNotice(String text) {
        // The notice is not registered in bubbles, so reconciles never remove it and resize
        // re-budgeting skips it.
        addMessage(new MessageView(false, "> " + text, scale));
        scrollToBottom();
    }

}
