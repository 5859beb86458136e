/*
 * Draws a window title strip with the icon and name on the left and three painted window buttons
 * on the right. A mouse handler on the bar itself drags the window and toggles maximize on
 * double-click. Maximize state is read and set through the extended state when the window is a
 * JFrame. For any other window it is judged and set by comparing bounds with the screen's maximum
 * window bounds. Between the press and the later drag events, the handler keeps its state in
 * dragOnScreen and wasMaximized.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 自绘标题栏：左侧图标 + 软件名/版本，右侧最小化 / 最大化 / 关闭三颗并排按钮。
 *
 * <p>层级关系：图标 → 名称 →（尾随空间）→ 最小化 → 最大化 → 关闭。</p>
 *
 * <p>关闭使用 {@link WindowEvent}{@code WINDOW_CLOSING} 而非 dispose()，
 * 让窗口各自的关闭策略去处理，非 JFrame 也能正常响应。</p>
 */
public final class TitleBar extends JPanel {

    private final Window window;
    private final JButton btnMax;

    /**
     * The screen point the window was last moved relative to. It is null until the first
     * left-button press.
     */
    private Point dragOnScreen;
    /**
     * Whether the window was maximized at the press. It is cleared once a drag restores the
     * window.
     */
    private boolean wasMaximized;

    public TitleBar(Window window, String appName, String version, Image iconImage) {
        super(new BorderLayout());
        this.window = window;
        setBackground(Theme.TITLEBAR_BG);
        // The zero width leaves width to the parent layout, and only the height is fixed.
        setPreferredSize(new Dimension(0, Theme.TITLEBAR_H));
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER),
                BorderFactory.createEmptyBorder(0, 12, 0, 6)));

        // ---- 左侧：图标 + 名称 ----
        JPanel leftBox = new JPanel();
        leftBox.setOpaque(false);
        leftBox.setLayout(new BoxLayout(leftBox, BoxLayout.X_AXIS));
        if (iconImage != null) {
            Image scaled = iconImage.getScaledInstance(18, 18, Image.SCALE_SMOOTH);
            JLabel iconLabel = new JLabel(new ImageIcon(scaled));
            iconLabel.setAlignmentY(0.5f);
            leftBox.add(iconLabel);
            leftBox.add(Box.createHorizontalStrut(8));
        }
        // For example, "App" with "1.2" gives "App v1.2". A null or empty version leaves just
        // "App".
        String label = appName + (version == null || version.isEmpty() ? "" : " v" + version);
        JLabel nameLabel = new JLabel(label);
        nameLabel.setFont(Theme.font(1.0).deriveFont(Font.BOLD, 14f));
        nameLabel.setForeground(Theme.TITLEBAR_FG);
        nameLabel.setAlignmentY(0.5f);
        leftBox.add(nameLabel);
        add(leftBox, BorderLayout.WEST);

        // ---- 右侧：三个窗口按钮横向并排 ----
        JPanel btnBox = new JPanel();
        btnBox.setOpaque(false);
        btnBox.setLayout(new BoxLayout(btnBox, BoxLayout.X_AXIS));

        JButton btnMin = new WinButton(WinButton.Kind.MIN);
        btnMin.setToolTipText("最小化");
        btnMin.addActionListener(e -> minimize());

        btnMax = new WinButton(WinButton.Kind.MAX);
        btnMax.setToolTipText("最大化");
        btnMax.addActionListener(e -> toggleMaximize());

        JButton btnClose = new WinButton(WinButton.Kind.CLOSE);
        btnClose.setToolTipText("关闭");
        btnClose.addActionListener(e -> close());

        btnMin.setAlignmentY(0.5f);
        btnMax.setAlignmentY(0.5f);
        btnClose.setAlignmentY(0.5f);
        btnBox.add(btnMin);
        btnBox.add(btnMax);
        btnBox.add(btnClose);
        // Keeps a 6-pixel gap between the close button and the right edge.
        btnBox.add(Box.createHorizontalStrut(6));
        add(btnBox, BorderLayout.EAST);

        // ---- 按住空白区域拖动窗口 ----
        MouseAdapter dragHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the left button starts a drag.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                dragOnScreen = e.getLocationOnScreen();
                wasMaximized = isMaximized();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOnScreen == null) return;
                Point now = e.getLocationOnScreen();
                int dx = now.x - dragOnScreen.x;
                int dy = now.y - dragOnScreen.y;
                // A maximized window stays put until the pointer moves more than 6 pixels in
                // summed distance from the press, e.g. 4 across plus 3 down is 7, so a double-click
                // with slight jitter still toggles instead of restoring.
                if (wasMaximized && Math.abs(dx) + Math.abs(dy) > 6) {
                    // 拖动最大化窗口时先恢复尺寸，之后再跟随鼠标移动
                    setMaximized(false);
                    // From here on, drags in this gesture move the window normally, and the anchor
                    // is reset to the current point so the restore itself is not counted as
                    // movement.
                    wasMaximized = false;
                    dragOnScreen = now;
                    return;
                }
                // Below the threshold the anchor stays at the press and the window does not move.
                if (wasMaximized) return;
                if (window.isDisplayable()) {
                    Point wp = window.getLocation();
                    // Moves by the increment since the last event, then re-anchors. Pressing at
                    // (100,10) and dragging to (130,15) moves the window by (30,5), and a next
                    // event at (132,15) moves it by (2,0).
                    window.setLocation(wp.x + dx, wp.y + dy);
                    dragOnScreen = now;
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // 双击空白区域最大化 / 还原
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    // Also fires after a double-click on a maximized window that stayed under the
                    // drag threshold, which is what that threshold protects.
                    toggleMaximize();
                }
            }
        };
        addMouseListener(dragHandler);
        addMouseMotionListener(dragHandler);
    }

    // =================== 窗口操作 ===================

    private void minimize() {
        // Windows that are not JFrames are left as they are.
        if (window instanceof JFrame) {
            ((JFrame) window).setState(Frame.ICONIFIED);
        }
    }

    private void toggleMaximize() {
        setMaximized(!isMaximized());
    }

    private boolean isMaximized() {
        if (window instanceof JFrame) {
            // MAXIMIZED_BOTH combines the horizontal and vertical bits, so the window counts as
            // maximized if either bit is set.
            return (((JFrame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
        }
        // Other windows count as maximized while they fill the usable screen area, as setMaximized
        // leaves them.
        return window.getBounds().equals(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
    }

    private void setMaximized(boolean max) {
        if (window instanceof JFrame) {
            ((JFrame) window).setExtendedState(max ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
        } else {
            Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Restoring always uses the fixed bounds of 1040×700 at (100,100), not the bounds the
            // window had before.
            window.setBounds(max ? maxBounds : new Rectangle(100, 100, 1040, 700));
        }
    }

    /** 走标准 WINDOW_CLOSING 事件，让 JFrame / JDialog 各自的关闭策略处理。 */
    private void close() {
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }

    // =================== 窗口按钮 ===================

    /**
     * 无边框图标按钮：最小化（一道横线）/ 最大化（一个方框）/ 关闭（叉）。
     * 全部基于绘制的图标而不是字符；固定 46×30 像素。
     */
    private static final class WinButton extends JButton {
        enum Kind { MIN, MAX, CLOSE }
        /**
         * The fixed button size. BoxLayout keeps it because the preferred, minimum and maximum
         * sizes are all set to it.
         */
        static final int W = 46;
        static final int H = 30;

        private final Kind kind;
        /**
         * Set by enter and exit events and read only by paintComponent.
         */
        private boolean hover = false;

        WinButton(Kind kind) {
            this.kind = kind;
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(W, H));
            setMaximumSize(new Dimension(W, H));
            setMinimumSize(new Dimension(W, H));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting happens on a copy so the hint and color do not leak into the caller's
            // Graphics. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (hover) {
                // The close button gets its own hover color and, further down, a white glyph.
                Color bg = (kind == Kind.CLOSE) ? Theme.TITLEBAR_CLOSE_HOVER : Theme.TITLEBAR_BTN_HOVER;
                g2.setColor(bg);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            g2.setColor(kind == Kind.CLOSE && hover ? Color.WHITE : Theme.TITLEBAR_FG);
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            switch (kind) {
                // With the 46×30 size, the center is (23,15). The minimize bar runs from x=17 to
                // x=28 at y=18, the maximize box is a 10-pixel square from (18,10), and the close
                // cross spans (17,9) to (29,21).
                case MIN:   g2.fillRect(cx - 6, cy + 3, 12, 1); break;
                case MAX:   g2.drawRect(cx - 5, cy - 5, 10, 10); break;
                case CLOSE:
                    // 两条对角线叉号
                    g2.drawLine(cx - 6, cy - 6, cx + 6, cy + 6);
                    g2.drawLine(cx + 6, cy - 6, cx - 6, cy + 6);
                    break;
                default:
            }
            g2.dispose();
        }
    }
}
