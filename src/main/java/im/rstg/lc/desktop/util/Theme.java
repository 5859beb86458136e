/*
 * Central holder of colours, sizes and fonts shared by the UI. Fonts come from a base font
 * resolved lazily on first use, either the look-and-feel's Label.font or a fixed 14 pt fallback.
 * font() and mono() derive scaled variants from that base and memoise them in one shared map keyed
 * by the scaled size times 100. Any scale outside the 0.5 to 3.0 range falls back to 1.0 instead
 * of being clamped to the nearest bound.
 */
package im.rstg.lc.desktop.util;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

/**
 * 全局设计令牌：颜色、尺寸与字体。
 * 颜色：#2F6FED 主色，悬停提亮，按下压暗。
 * 字体：优先取 Label.font，缺省为 Microsoft YaHei，缩放时缓存派生。
 */
public final class Theme {
    private Theme() {}

    // -------- 颜色 --------
    public static final Color BG          = new Color(245, 246, 248);   // 极浅灰背景
    public static final Color PANEL       = Color.WHITE;                // 面板/输入区
    public static final Color BORDER      = new Color(226, 229, 234);   // 细灰边
    public static final Color PRIMARY     = new Color(0x2F, 0x6F, 0xED);// 主色（沉稳蓝）
    public static final Color PRIMARY_DK  = new Color(0x1F, 0x55, 0xC8);// 主色压暗（按下）
    public static final Color TEXT        = new Color(31, 35, 40);      // 主要文字
    public static final Color TEXT_DIM    = new Color(138, 144, 153);   // 次级文字
    public static final Color BUBBLE_USER = new Color(0xD6, 0xE8, 0xFF);// 用户气泡（浅蓝）
    public static final Color BUBBLE_AI   = Color.WHITE;                // AI 气泡
    public static final Color REASON_BG   = new Color(240, 241, 244);   // 思考气泡底
    public static final Color CODE_BG     = new Color(0xEE, 0xEE, 0xEE);
    public static final Color CODE_FG     = new Color(0xC7, 0x25, 0x4E);
    /** 交互语义色：主按钮。 */
    public static final Color ACCENT      = PRIMARY;   // 主按钮底色
    public static final Color ACCENT_HOVER= new Color(0x5A, 0x8F, 0xF0); // 主按钮悬停（提亮）
    public static final Color ACCENT_PRESSED = PRIMARY_DK;               // 主按钮按下（压暗）
    public static final Color BTN_GHOST_HOVER= new Color(236, 239, 244); // 次按钮悬停（浅灰底）
    public static final Color TITLEBAR_BG = PANEL;                      // 自定义标题栏底
    public static final Color TITLEBAR_FG = TEXT;                       // 标题栏文字
    public static final Color TITLEBAR_BTN_HOVER = new Color(233, 236, 242); // 标题栏按钮悬停
    public static final Color TITLEBAR_CLOSE_HOVER = new Color(232, 17, 35); // 关闭按钮悬停(红)
    public static final Color SELECT_BG   = new Color(0xE8, 0xEC, 0xF3);

    // -------- 尺寸 --------
    public static final int TITLEBAR_H = 38;
    public static final int BTN_RADIUS  = 8;   // 控件圆角
    public static final int CARD_RADIUS = 12;  // 浮层/卡片外圆角：区分层级
    public static final int BORDER_W    = 1;   // 控件边框粗细（细线）

    // -------- 字体 --------
    private static final Map<Integer, Font> CACHE = new HashMap<>();
    /**
     * Resolved once and never refreshed, so a look-and-feel installed after the first font request
     * does not change it.
     */
    private static Font base;

    public static Font baseFont() {
        if (base == null) {
            Font f = UIManager.getFont("Label.font");
            // The fallback is used only when the look-and-feel defines no Label.font.
            base = f != null ? f : new Font("Microsoft YaHei", Font.PLAIN, 14);
        }
        return base;
    }

    /** 获取按当前缩放派生的字体（带缓存），scale=1.0 为原字号，超出 0.5~3.0 按 1.0 处理。 */
    public static Font font(double scale) {
        float size = (float) (baseFont().getSize() * clamp(scale));
        // Rounding to hundredths makes nearly equal float sizes share one entry. For example, base
        // 14 at scale 1.25 gives 17.5 pt and key 1750.
        int key = Math.round(size * 100);
        Font f = CACHE.get(key);
        if (f == null) {
            f = baseFont().deriveFont(size);
            CACHE.put(key, f);
        }
        return f;
    }

    public static Font mono(double scale) {
        float size = (float) (baseFont().getSize() * clamp(scale));
        // 异或使缓存键与 font() 的键区分开
        int key = Math.round(size * 100) ^ 0x5A5A;
        Font f = CACHE.get(key);
        if (f == null) {
            // Unlike font(), the size is rounded to whole points, so 17.5 becomes 18.
            f = new Font("Consolas", Font.PLAIN, Math.round(size));
            CACHE.put(key, f);
        }
        return f;
    }

    private static double clamp(double s) {
        // Example: a scale of 4.0 yields 1.0, not 3.0, and 0.4 also yields 1.0.
        if (s < 0.5 || s > 3.0) return 1.0;
        return s;
    }
}
