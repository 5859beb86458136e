/*
 * One shared panel renders every row of a conversation list. getListCellRendererComponent refills
 * the title and summary labels and stores the selection in sel, and paintComponent uses that flag
 * to draw a rounded highlight behind the text. Swing reuses the returned component for each row,
 * so every call must reset all per-row text and colour, which it does.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public final class ConversationCell extends JPanel implements ListCellRenderer<ConversationDto> {
    private final double scale;
    private boolean sel = false;
    private final JLabel title = new JLabel();
    private final JLabel sub = new JLabel();
    /**
     * There is one formatter per cell instance, and only the rendering call uses it.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");

    public ConversationCell(double scale) {
        super(new BorderLayout(0, 2));
        this.scale = scale;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JPanel textCol = new JPanel();
        textCol.setOpaque(false);
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        // The title size is clamped to the 0.85–1.3 factor range: scale 2.0 gives 14*1.3 = 18.2 pt
        // bold, and scale 0.5 gives 14*0.85 = 11.9 pt.
        double cs = Math.max(0.85, Math.min(1.3, scale));
        title.setFont(Theme.font(scale).deriveFont(Font.BOLD, (float) (14 * cs)));
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        textCol.add(title);
        textCol.add(Box.createVerticalStrut(2));
        sub.setFont(Theme.font(scale * 0.95));
        sub.setForeground(Theme.TEXT_DIM);
        sub.setAlignmentX(Component.LEFT_ALIGNMENT);
        textCol.add(sub);
        add(textCol, BorderLayout.CENTER);
        // A width of 0 leaves the width to the list; every row is 62 px tall.
        setPreferredSize(new Dimension(0, 62));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends ConversationDto> list, ConversationDto c,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        // A null item or a null or empty title falls back to the placeholder label.
        String t = (c != null && c.title != null && !c.title.isEmpty()) ? c.title : "新对话";
        title.setText(t);
        StringBuilder s = new StringBuilder();
        if (c != null) {
            if (c.messageCount > 0) s.append(c.messageCount).append(" 条消息");
            s.append(c.isCloud ? " · 云端" : " · 本地");
            if (c.updatedAt > 0) {
                // 秒级时间戳转毫秒
                long ms = c.updatedAt < 100000000000L ? c.updatedAt * 1000L : c.updatedAt;
                s.append(" · ").append(fmt.format(new Date(ms)));
            }
        }
        // A single space keeps the label's line height when the summary is empty, as with a null
        // item.
        sub.setText(s.length() == 0 ? " " : s.toString());
        if (isSelected) { sel = true; title.setForeground(Theme.PRIMARY); }
        else { sel = false; title.setForeground(Theme.TEXT); }
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (sel) {
            g2.setColor(Theme.SELECT_BG);
            g2.fillRoundRect(6, 2, getWidth() - 12, getHeight() - 4, 10, 10);
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
