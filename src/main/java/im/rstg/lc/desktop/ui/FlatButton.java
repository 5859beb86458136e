/*
 * A JButton paints itself: the default fill, border and focus painting are off, and a mouse
 * listener tracks the hover and pressed flags. paintComponent picks a background from those flags
 * and the enabled state, then draws the label centred by hand. Primary buttons get an accent fill
 * with white text. Secondary buttons get a panel fill with a border outline and theme text.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.util.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/** 自绘扁平按钮：主色实心（主按钮）或浅底描边（次按钮），4 态。
 *  主按钮文字固定白。 */
public final class FlatButton extends JButton {
    private final boolean primary;
    private boolean hover = false, pressed = false;

    public FlatButton(String text) { this(text, true); }

    public FlatButton(String text, boolean primary) {
        super(text);
        this.primary = primary;
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setOpaque(false);
        // 主按钮文字固定白，次按钮跟随主题
        setForeground(primary ? Color.WHITE : Theme.TEXT);
        setFont(Theme.font(1.0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));  // 主/次按钮统一内边距
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            // Clearing pressed on exit means dragging out while the button is held does not leave
            // it in the pressed colour.
            @Override public void mouseExited(MouseEvent e) { hover = false; pressed = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) { pressed = true; repaint(); }
            @Override public void mouseReleased(MouseEvent e) { pressed = false; repaint(); }
        });
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public FlatButton withFont(Font f) { setFont(f); return this; }

    /**
     * Checks run in priority order, disabled then pressed then hover then normal, so a disabled
     * button never shows hover or pressed colours.
     */
    private Color bgColor() {
        if (!isEnabled()) return primary ? new Color(169, 194, 245) : new Color(0xF0F1F4);
        if (pressed) return primary ? Theme.ACCENT_PRESSED : Theme.BORDER;
        if (hover) return primary ? Theme.ACCENT_HOVER : Theme.BTN_GHOST_HOVER;
        return primary ? Theme.ACCENT : Theme.PANEL;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        g2.setColor(bgColor());
        g2.fillRoundRect(0, 0, w, h, Theme.BTN_RADIUS, Theme.BTN_RADIUS);
        if (!primary) {
            g2.setColor(Theme.BORDER);
            g2.drawRoundRect(0, 0, w - 1, h - 1, Theme.BTN_RADIUS, Theme.BTN_RADIUS);
        }
        String t = getText();
        if (t != null && !t.isEmpty()) {
            FontMetrics fm = g2.getFontMetrics();
            int tw = fm.stringWidth(t), th = fm.getAscent();
            // Disabled text always uses the dim colour, whatever foreground is set.
            g2.setColor(isEnabled() ? getForeground() : Theme.TEXT_DIM);
            // The baseline is the vertical centre plus half the ascent, minus 2: h=36 with ascent
            // 14 gives (36+14)/2-2 = 23.
            g2.drawString(t, (w - tw) / 2, (h + th) / 2 - 2);
        }
        g2.dispose();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The width is at least 44 px so very short labels still get a usable target; the null
        // check guards the super result.
        if (d != null) d.width = Math.max(d.width, 44);
        return d;
    }
}
