/*
 * Paints several custom Swing components, filled with made-up data, onto offscreen BufferedImages,
 * so any exception thrown while painting aborts the run. It covers a TitleBar, ConversationCell
 * rows in a JList (painted unselected, then selected) and FlatButton in primary, secondary and
 * disabled states. The Ui factory buttons are only built and sized. checkFlatButtonEdges then
 * paints buttons on a white canvas and samples one pixel on the right edge and one on the bottom
 * edge. Each failing button adds one to failures, and any failure makes the process exit with 1.
 */
package im.rstg.lc.desktop.tools;

import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.ui.ConversationCell;
import im.rstg.lc.desktop.ui.FlatButton;
import im.rstg.lc.desktop.ui.TitleBar;
import im.rstg.lc.desktop.ui.Ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;

/**
 * UI 组件渲染冒烟：把 TitleBar / ConversationCell / FlatButton / Ui 工厂方法用伪造数据
 * paint 到离屏画布，验证不抛异常，并检查按钮边缘像素已被填充。不接触网络。
 */
public class UiSmoke {
    public static void main(String[] args) throws Exception {
        // Counts only edge-check failures; the earlier steps fail by throwing.
        int failures = 0;

        // 1) TitleBar（带小号应用图标）
        JFrame frame = new JFrame();
        frame.setUndecorated(true);
        TitleBar tb = new TitleBar(frame, "LiteChat", "0.1.1", Ui.loadSmallAppIcon());
        // These components are never laid out on screen, so their size is set by hand before
        // paint; otherwise they would keep a zero size.
        tb.setSize(600, 40);
        BufferedImage panel = new BufferedImage(600, 40, BufferedImage.TYPE_INT_ARGB);
        tb.paint(panel.getGraphics());
        System.out.println("[ok] TitleBar paint");

        // 2) ConversationCell — 普通值 + 空标题/零消息/未选中/已选中
        DefaultListModel<ConversationDto> model = new DefaultListModel<>();
        ConversationDto c1 = new ConversationDto();
        c1.id = "1"; c1.title = "测试对话标题"; c1.messageCount = 12;
        // updatedAt is set in seconds (milliseconds divided by 1000). c2 uses 0 to cover a zero
        // timestamp.
        c1.isCloud = true; c1.updatedAt = System.currentTimeMillis() / 1000;
        model.addElement(c1);
        ConversationDto c2 = new ConversationDto(); // title 空、messageCount 0
        c2.id = "2"; c2.title = ""; c2.messageCount = 0;
        c2.isCloud = false; c2.updatedAt = 0;
        model.addElement(c2);
        JList<ConversationDto> list = new JList<>(model);
        list.setCellRenderer(new ConversationCell(1.0));
        // Two rows at a fixed 62px fill exactly the 124px list height, so both cells are painted.
        list.setFixedCellHeight(62);
        list.setSize(240, 124);
        BufferedImage listImg = new BufferedImage(240, 124, BufferedImage.TYPE_INT_ARGB);
        // 未选中
        list.paint(listImg.getGraphics());
        // 选中（走已选中分支）
        list.setSelectedIndex(0);
        // Repainting after selecting row 0 sends the first cell down the selected branch; it draws
        // over the same image.
        list.paint(listImg.getGraphics());
        System.out.println("[ok] ConversationCell paint (含空标题/零消息/未选中/已选中)");

        // 3) FlatButton — 主要 + 次要 + 禁用
        FlatButton primary = new FlatButton("主要按钮", true);
        FlatButton ghost = new FlatButton("次要按钮", false);
        primary.setSize(120, 34); ghost.setSize(120, 34);
        BufferedImage btnImg = new BufferedImage(120, 34, BufferedImage.TYPE_INT_ARGB);
        // Both buttons paint into one image. Here only the absence of exceptions is tested, not
        // the pixels.
        primary.paint(btnImg.getGraphics());
        ghost.paint(btnImg.getGraphics());
        primary.setEnabled(false);
        primary.paint(btnImg.getGraphics()); // 禁用分支
        System.out.println("[ok] FlatButton paint (主要/次要/禁用)");
        // 4) Ui 工厂方法
        FlatButton px = Ui.primary("登录", 1.0);
        FlatButton pl = Ui.plain("取消", 1.0);
        px.setSize(120, 34); pl.setSize(120, 34);
        System.out.println("[ok] Ui.primary/plain");

        // 5) FlatButton 边缘填充：最后一列/行像素必须被画到
        failures += checkFlatButtonEdges("主要按钮", true);
        failures += checkFlatButtonEdges("次要按钮", false);

        System.out.println(failures == 0 ? "UI SMOKE OK" : "UI SMOKE FAILED x" + failures);
        if (failures > 0) System.exit(1);
    }

    /**
     * 按钮最右列、最底行 1px 必须被填充（非原背景白）；在白底 TYPE_INT_RGB 画布上检查。
     */
    private static int checkFlatButtonEdges(String label, boolean primary) {
        FlatButton b = new FlatButton(label, primary);
        b.setSize(120, 34);
        // TYPE_INT_RGB filled with white means an unpainted pixel reads as white, which the
        // near-white test can detect.
        BufferedImage bg = new BufferedImage(120, 34, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bg.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 34);
        b.paint(g);
        g.dispose();
        // (119,17) is the last column at the vertical middle of the 34px height; (60,33) is the
        // last row at the horizontal middle of the 120px width.
        int edgeRight = bg.getRGB(119, 17);
        int edgeBottom = bg.getRGB(60, 33);
        boolean rightFilled = !isNearWhite(edgeRight);
        boolean bottomFilled = !isNearWhite(edgeBottom);
        boolean ok = rightFilled && bottomFilled;
        System.out.println("  [" + (ok ? "ok" : "FAIL") + "] " + label + " 边缘填充: 右="
            + (rightFilled ? "已填" : "仍是白线") + " 底=" + (bottomFilled ? "已填" : "仍是白线"));
        // Returns 1 for a failure and 0 for a pass, so the caller can add the results together.
        return ok ? 0 : 1;
    }

    private static boolean isNearWhite(int rgb) {
        // Near-white means all three channels are above 245 and alpha is ignored: 0xF8F8F8 counts
        // as white, 0xF0F0F0 does not.
        return ((rgb >> 16) & 0xFF) > 245 && ((rgb >> 8) & 0xFF) > 245 && (rgb & 0xFF) > 245;
    }
}
