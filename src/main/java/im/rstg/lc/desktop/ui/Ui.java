/*
 * Static helpers that build labels, buttons, text fields and transparent rows styled with the
 * Theme font at a given scale and the theme colors. They also wrap JOptionPane message, info and
 * confirm dialogs, stretch a component across a vertical BoxLayout, and load the application icon.
 * The icon is looked for on the classpath first and then in files relative to the working
 * directory, and the result is cached in static fields along with a 16-pixel copy.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.util.Theme;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;

/** 通用 Swing 小工具：构件工厂与统一对话框辅助方法。 */
public final class Ui {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private Ui() {}

    // =================== 文本标签 ===================

    public static JLabel title(String text, double scale) {
        JLabel l = new JLabel(text);
        // The title size is 18 × scale, so a scale of 1.25 gives 22.5 points in bold. The scaled
        // theme font only supplies the family and style base.
        l.setFont(Theme.font(scale).deriveFont(Font.BOLD, (float) (18 * scale)));
        l.setForeground(Theme.TEXT);
        return l;
    }

    public static JLabel label(String text, double scale) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(scale));
        l.setForeground(Theme.TEXT);
        return l;
    }

    public static JLabel dim(String text, double scale) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(scale));
        l.setForeground(Theme.TEXT_DIM);
        return l;
    }

    // =================== 按钮 ===================

    /** 主色按钮。 */
    public static FlatButton primary(String text, double scale) {
        // The true flag is the only difference from plain below.
        return new FlatButton(text, true).withFont(Theme.font(scale));
    }

    /** 次要按钮。 */
    public static FlatButton plain(String text, double scale) {
        return new FlatButton(text, false).withFont(Theme.font(scale));
    }

    // =================== 输入框 ===================

    public static JTextField field(int cols, double scale) {
        JTextField f = new JTextField(cols);
        f.setFont(Theme.font(scale));
        f.setBorder(padBorder());
        return f;
    }

    public static JPasswordField password(int cols, double scale) {
        JPasswordField f = new JPasswordField(cols);
        f.setFont(Theme.font(scale));
        f.setBorder(padBorder());
        return f;
    }

    public static Border padBorder() {
        // A new border is built on each call, so each field gets its own instance: a theme-colored
        // line with 6-pixel vertical and 8-pixel horizontal padding inside.
        return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.BORDER),
                BorderFactory.createEmptyBorder(6, 8, 6, 8));
    }

    // =================== 容器 ===================

    /** 透明的水平小容器（默认 FlowLayout 排布）。 */
    public static JPanel row() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        return p;
    }

    // =================== 对话框 ===================

    public static void error(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "出错了", JOptionPane.ERROR_MESSAGE);
    }

    public static void info(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "提示", JOptionPane.INFORMATION_MESSAGE);
    }

    public static boolean confirm(Component parent, String msg) {
        // Returns true only for OK. Cancel or closing the dialog gives false.
        return JOptionPane.showConfirmDialog(parent, msg, "确认",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
    }

    // =================== 布局 ===================

    /** 在 BoxLayout.Y_AXIS 中左对齐并横向拉满，高度保持不变。 */
    public static void stretch(JComponent c) {
        c.setAlignmentX(0f);
        Dimension max = c.getMaximumSize();
        // Width becomes unbounded while height keeps its current maximum, or 28 if there is none.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, max == null ? 28 : max.height));
    }

    /** 应用图标缓存。 */
    private static Image appIcon;
    private static Image smallAppIcon;

    /** 加载应用图标：先查 classpath，再查工作目录下的文件。 */
    public static Image loadAppIcon() {
        // Only a non-null image is cached, so when no icon is found every call repeats the
        // resource and file lookups.
        if (appIcon != null) return appIcon;
        InputStream in = null;
        try {
            in = Ui.class.getResourceAsStream("/im/rstg/lc/desktop/icon.png");
            // ImageIO.read returns null when no reader fits, and exceptions are swallowed, so
            // either case moves on to the file fallback.
            if (in != null) appIcon = ImageIO.read(in);
        } catch (Exception ignored) {
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        if (appIcon == null) {
            String[] paths = {"icon.png", "res/icon.png"};
            // The loop does not stop at the first hit. When both files exist, the result from
            // res/icon.png is the one kept.
            for (String path : paths) {
                try {
                    File file = new File(path);
                    if (file.exists()) appIcon = ImageIO.read(file);
                } catch (Exception ignored) {
                }
            }
        }
        return appIcon;
    }

    /** 16×16 平滑版本，单独缓存以避免重复缩放。 */
    public static Image loadSmallAppIcon() {
        if (smallAppIcon != null) return smallAppIcon;
        Image big = loadAppIcon();
        // Returns null uncached when there is no icon, so a later call tries loading again.
        if (big == null) return null;
        // The scaled copy is kept separately so the scaling runs once for the cached base image.
        smallAppIcon = big.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        return smallAppIcon;
    }
}
