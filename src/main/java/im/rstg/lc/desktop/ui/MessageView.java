/*
 * Renders one chat message as a rounded bubble, aligned right for the user and left for the AI,
 * with an optional collapsible reasoning area and a status line stacked above the text. Text goes
 * through the shared static renderer whenever the markdown or the width limit changes, and both of
 * those calls pass the width from contentWidth. Layout height comes from Bubble.getPreferredSize,
 * which sizes the content pane at that same width so wrapped text reports its real height. Until
 * the host calls setBubbleMaxWidth, wrapping uses the 520 px default limit.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;

/**
 * 单条消息气泡（圆角卡片）。AI 气泡上方有可折叠「思考过程」区；文本区用 {@link JTextPane}
 * 渲染。Markdown 渲染由宿主注入（{@link #renderer}），未注入则退回整段纯文本。右键菜单提供复制
 * （用户气泡另有编辑并重发）。
 * <p>
 * <b>尺寸约束</b>：自定义 {@link Bubble}，在 {@link Bubble#getPreferredSize()} 里用
 * {@code content.setSize(maxW, ∞).getPreferredSize()} 算出内容在目标宽度下的真实高度，文本就能正确换行；
 * {@code maximumSize} 限制气泡不超过 maxW，以免被 {@link BoxLayout} 拉宽。
 */
public class MessageView extends JPanel {

    /**
     * 可选的 Markdown 渲染器（由宿主注入）。可用来设置字号 / 字体 / 文本。
     */
    public interface Renderer {
        /**
         * Implementations fill the pane themselves; contentWidth is the wrap width in pixels with
         * horizontal padding already removed, for example 496 for the default 520 px bubble.
         */
        void render(String markdown, JTextPane pane, double scale, int contentWidth);
    }

    /**
     * 不渲染：把文本设为面板正文，字号按倍率。
     */
    public static volatile Renderer renderer = (md, pane, s, w) -> {
        pane.setFont(Theme.font(s));
        pane.setText(md);
    };

    /**
     * Inner padding in pixels; PAD_X is subtracted twice from the bubble limit to get the text
     * width, and PAD_Y is counted twice in the preferred height.
     */
    static final int PAD_X = 12, PAD_Y = 8;
    private static final int DEFAULT_MAX_W = 520; // bubble 默认宽度上限（含 padding）

    private final boolean user;
    private final double scale;
    private final JTextPane content = new JTextPane();
    private final JTextPane reasoning = new JTextPane();
    private final JPanel reasonBox = new JPanel(new BorderLayout());
    private final JLabel reasonToggle = new JLabel("▸ 思考过程");
    private final JPanel reasonWrap = new JPanel();
    private final JLabel statusLabel = new JLabel();   // AI 处理中状态行
    private final Bubble bubble;
    /**
     * Zero means the host has not set a limit yet; contentWidth then falls back to DEFAULT_MAX_W
     * and getMaximumSize leaves the width unbounded.
     */
    private int bubbleMaxWidth = 0;
    private boolean reasonShown = false;
    /**
     * Markdown source as last passed to setMarkdown, never null after construction; it is what the
     * copy menu item puts on the clipboard and what a width change re-renders.
     */
    public String markdown = "";
    public String reasoningText = "";
    /**
     * 服务端 message id（本地未持久化为 ""）。
     */
    public String remoteId = "";
    /**
     * 用户消息的「编辑并重发」回调。
     */
    public Runnable onEdit;

    /**
     * 初始化（含首次渲染）。
     */
    public MessageView(boolean user, String text, double scale) {
        this.user = user;
        this.scale = scale;
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        bubble = new Bubble();
        bubble.setLayout(new BoxLayout(bubble, BoxLayout.Y_AXIS));
        bubble.setBackground(user ? Theme.BUBBLE_USER : Theme.BUBBLE_AI);
        // This replaces the border set in the Bubble constructor. The top and bottom insets are
        // PAD_Y, which getPreferredSize adds twice.
        bubble.setBorder(BorderFactory.createEmptyBorder(PAD_Y, PAD_X, PAD_Y, PAD_X));
        bubble.setAlignmentY(TOP_ALIGNMENT);

        // Only AI bubbles get the reasoning widgets wired up and added; the wrapper starts hidden
        // and the inner box starts collapsed, so setReasoning decides when the area first appears.
        if (!user) {
            reasonToggle.setFont(Theme.font(scale * 0.95));
            reasonToggle.setForeground(Theme.TEXT_DIM);
            reasonToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            reasonToggle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    toggleReason();
                }
            });
            reasonBox.setOpaque(false);
            reasonBox.setVisible(false);
            reasoning.setEditable(false);
            reasoning.setOpaque(true);
            reasoning.setBackground(Theme.REASON_BG);
            reasoning.setFont(Theme.font(scale * 0.95));
            reasoning.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            reasoning.setSelectionColor(Theme.SELECT_BG);
            reasoning.setSelectedTextColor(Theme.TEXT);
            reasonBox.add(reasoning, BorderLayout.CENTER);

            reasonWrap.setOpaque(false);
            reasonWrap.setLayout(new BoxLayout(reasonWrap, BoxLayout.Y_AXIS));
            reasonToggle.setAlignmentX(LEFT_ALIGNMENT);
            reasonBox.setAlignmentX(LEFT_ALIGNMENT);
            reasonWrap.add(reasonToggle);
            reasonWrap.add(Box.createVerticalStrut(2));
            reasonWrap.add(reasonBox);
            reasonWrap.setAlignmentX(LEFT_ALIGNMENT);
            reasonWrap.setVisible(false);
            bubble.add(reasonWrap);
        }

        content.setEditable(false);
        content.setOpaque(false);
        content.setBorder(null);
        content.setAlignmentX(LEFT_ALIGNMENT);
        content.setSelectionColor(Theme.SELECT_BG);
        content.setSelectedTextColor(Theme.TEXT);

        // 状态行（默认隐藏；有操作态时由 setStatus 显示）。
        statusLabel.setFont(Theme.font(scale * 0.95));
        statusLabel.setForeground(Theme.PRIMARY);
        statusLabel.setAlignmentX(LEFT_ALIGNMENT);
        statusLabel.setVisible(false);
        // Adding order fixes the vertical stack: reasoning (AI only), then the status line, then
        // the text.
        bubble.add(statusLabel);

        bubble.add(content);

        // The horizontal glue takes the spare row width, which pushes user bubbles to the right
        // edge and AI bubbles to the left.
        if (user) {
            add(Box.createHorizontalGlue());
            add(bubble);
        } else {
            add(bubble);
            add(Box.createHorizontalGlue());
        }

        // Some platforms report the popup trigger on press and others on release, so both events
        // are checked; maybePopup ignores whichever one is not the trigger.
        MouseAdapter menu = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybePopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybePopup(e);
            }
        };
        // Listening on both the text pane and the row panel lets a right-click on the text or on
        // the empty side of the row open the menu.
        content.addMouseListener(menu);
        addMouseListener(menu);

        // Runs after all children are set up because rendering reads contentWidth, which at this
        // point is the 520 px default minus padding.
        setMarkdown(text);
    }

    /**
     * 设 bubble 宽度上限（内容宽度 = 上限 - 左右 padding）；改变时重新渲染并重排。
     */
    public void setBubbleMaxWidth(int w) {
        // Non-positive widths are ignored, so once a limit is set it cannot go back to the
        // default; an unchanged width skips the re-render.
        if (w <= 0 || w == bubbleMaxWidth) return;
        bubbleMaxWidth = w;
        // 重设 content 的 maximumSize 以让下次 revalidate 走新宽度布局。
        content.setMaximumSize(new Dimension(contentWidth(), Integer.MAX_VALUE));
        // 按新的内容宽度重新渲染文本，再刷新容器。
        renderer.render(markdown, content, scale, contentWidth());
        revalidate();
        repaint();
    }

    /**
     * 显示 / 隐藏「AI 处理中」状态行（文本前加 🔍），处理完传 null / "" 收起。
     */
    public void setStatus(String text) {
        // Null and empty both hide the line; the label keeps its old text while hidden.
        boolean show = text != null && !text.isEmpty();
        if (show && text.equals(statusLabel.getText()) && statusLabel.isVisible()) return;
        if (show) statusLabel.setText("🔍 " + text);
        // Only a visibility change alters the bubble height and needs revalidate; a text change on
        // a line that is already visible just repaints.
        if (statusLabel.isVisible() != show) {
            statusLabel.setVisible(show);
            revalidate();
            repaint();
        } else if (show) {
            repaint();
        }
    }

    /**
     * 当前是否显示状态行。
     */
    public boolean isStatusVisible() {
        return statusLabel.isVisible();
    }

    private int contentWidth() {
        int outer = bubbleMaxWidth > 0 ? bubbleMaxWidth : DEFAULT_MAX_W;
        // Example: limit 300 gives 300 - 24 = 276; limit 50 gives 26, which is raised to the 40 px
        // floor so the pane always gets a usable width.
        return Math.max(40, outer - PAD_X * 2);
    }

    /**
     * 思考过程区是否可见（仅 AI 气泡）。
     */
    public boolean isReasoningVisible() {
        return reasonWrap.isVisible();
    }

    /**
     * 当前 bubble 宽度上限（未设置为 0）。
     */
    public int bubbleMaxWidth() {
        return bubbleMaxWidth;
    }

    private void maybePopup(MouseEvent e) {
        // A new menu is built on each trigger; the edit item is added only for user bubbles.
        if (!e.isPopupTrigger()) return;
        JPopupMenu m = new JPopupMenu();
        JMenuItem c = new JMenuItem("复制");
        c.addActionListener(x -> copyToClipboard());
        m.add(c);
        if (user) {
            JMenuItem r = new JMenuItem("编辑并重发");
            r.addActionListener(x -> {
                // onEdit may still be null if the host never set it, and the item then does
                // nothing.
                if (onEdit != null) onEdit.run();
            });
            m.add(r);
        }
        m.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * 完整渲染 markdown。
     */
    public void setMarkdown(String md) {
        // Null is stored as an empty string, so copying and re-rendering after a width change
        // never see null.
        markdown = md == null ? "" : md;
        renderer.render(markdown, content, scale, contentWidth());
        revalidate();
    }

    /**
     * 流式增量渲染。当前直接走完整渲染。
     */
    public void setStreamingMarkdown(String md) {
        setMarkdown(md);
    }

    /**
     * 设置思考过程（仅 AI 气泡显示）。有内容才展示该区，默认折叠；内容清空时重置展开标记。
     */
    public void setReasoning(String r) {
        reasoningText = r == null ? "" : r;
        // The pane text is set even for user bubbles, whose reasoning widgets are never added to
        // the bubble.
        reasoning.setText(reasoningText);
        if (user) return;
        boolean has = !reasoningText.isEmpty();
        // 仅在显隐切换时才重排，避免每个流式片段都触发 revalidate 与重绘。
        if (reasonWrap.isVisible() != has) {
            reasonWrap.setVisible(has);
            // Cleared reasoning folds the area back, so new reasoning starts collapsed.
            if (!has && reasonShown) toggleReason();
            revalidate();
            repaint();
        }
    }

    private void toggleReason() {
        // Only the inner box toggles; the clickable label stays visible so the area can be
        // reopened, and its arrow shows the new state.
        reasonShown = !reasonShown;
        reasonBox.setVisible(reasonShown);
        reasonToggle.setText(reasonShown ? "▾ 思考过程" : "▸ 思考过程");
        revalidate();
        repaint();
    }

    private void copyToClipboard() {
        // The selection also acts as its own clipboard owner; the copied text is the markdown
        // source, not the rendered text.
        StringSelection s = new StringSelection(markdown);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
    }

    // -------------------------------------------------------------------------
    // 内部：bubble（自定义 preferredSize，让 content 按目标宽度换行算高度）
    // -------------------------------------------------------------------------

    private class Bubble extends JPanel {
        Bubble() {
            setOpaque(false);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Theme.BORDER),
                    BorderFactory.createEmptyBorder(PAD_Y, PAD_X, PAD_Y, PAD_X)));
        }

        @Override
        public Dimension getPreferredSize() {
            // Repeats contentWidth's computation, so the preferred size wraps at exactly the width
            // the renderer was given.
            int outerW = bubbleMaxWidth > 0 ? bubbleMaxWidth : DEFAULT_MAX_W;
            int contentW = Math.max(40, outerW - PAD_X * 2);

            // 关键：让 content 在 contentW 宽度下重算 preferredSize（高度），
            // 否则 getPreferredSize 按文本最长单行算，长文不换行。
            // setSize 不影响布局管理器，纯用来算高度。
            content.setSize(new Dimension(contentW, Short.MAX_VALUE));
            Dimension cp = content.getPreferredSize();

            // Width hugs short text but never exceeds the limit: with the default 520 limit, a 100
            // px line gives min(520, 100 + 24) = 124, while wrapped text is capped at 520.
            int w = Math.min(outerW,
                    Math.max(cp.width, 40) + PAD_X * 2);
            // Each visible extra row adds its own height plus 2 px, and either row may widen the
            // bubble, still capped at outerW; hidden rows add nothing.
            int h = PAD_Y * 2 + cp.height;
            if (statusLabel.isVisible()) {
                Dimension sp = statusLabel.getPreferredSize();
                h += sp.height + 2;
                w = Math.max(w, Math.min(outerW, sp.width + PAD_X * 2));
            }
            if (reasonWrap.isVisible()) {
                Dimension rp = reasonWrap.getPreferredSize();
                h += rp.height + 2;
                w = Math.max(w, Math.min(outerW, rp.width + PAD_X * 2));
            }
            return new Dimension(w, h);
        }

        @Override
        public Dimension getMaximumSize() {
            // Without a host limit the maximum width is unbounded, so the row's BoxLayout may
            // stretch the bubble into the available space; once a limit is set, the bubble is held
            // to it.
            int maxW = bubbleMaxWidth > 0 ? bubbleMaxWidth : Integer.MAX_VALUE;
            return new Dimension(maxW, Integer.MAX_VALUE);
        }

        @Override
        public Dimension getMinimumSize() {
            // The 40 px minimum width matches the content floor and lets the row shrink the bubble
            // well below its preferred width.
            return new Dimension(40, super.getMinimumSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing on a copy keeps the antialiasing hint and color out of the children's
            // painting, which reuses g; the copy is disposed right after the fill.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getBackground());
            // Bubble is not opaque, so this rounded fill is its only background; children paint on
            // top afterwards.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), Theme.CARD_RADIUS, Theme.CARD_RADIUS);
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
