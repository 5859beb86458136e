/*
 * Builds MessageView instances after App.initForSmoke and checks wrapping and visibility through
 * preferred sizes and visibility queries, without painting anything. Long text capped at 400px
 * must stay within that width and grow taller than 80px. A short greeting must be narrower than
 * 260px, and the reasoning area and status line must show and hide as their content changes. check
 * prints each result and adds to a static failure count, and main turns that count into the exit
 * code.
 */
package im.rstg.lc.desktop.tools;

import im.rstg.lc.desktop.ui.App;
import im.rstg.lc.desktop.ui.MessageView;

import java.awt.Dimension;

/**
 * MessageView 气泡自动换行冒烟：验证长文本气泡受上限宽度约束并折行，短文本不撑满，
 * 以及思考区/状态行的可见性。仅构造组件并读首选尺寸。
 */
public class WrapSmoke {
    /**
     * Static so that check can increment it directly; each failed check adds one.
     */
    private static int failures = 0;

    public static void main(String[] args) {
        App.initForSmoke();

        // 1) 长文本气泡：应折行成多行
        StringBuilder longText = new StringBuilder();
        // Twelve copies of a long sentence give several hundred characters, too wide for a 400px
        // bubble on one line.
        for (int i = 0; i < 12; i++) {
            longText.append("这是一段很长的中文内容，用来验证气泡宽度被限制之后会自动换行，而不是把对话区撑出横向滚动条。");
        }
        MessageView longMsg = new MessageView(false, longText.toString(), 1.0);
        // The component is 1200 wide, wider than the cap, so a preferred width of at most 400
        // shows that the bubble cap is what limits it.
        longMsg.setSize(1200, 800);
        longMsg.setBubbleMaxWidth(400); // 模拟气泡宽度上限
        Dimension longPref = longMsg.getPreferredSize();
        System.out.println("[long ] bubbleMax=" + longMsg.bubbleMaxWidth()
            + "  preferred=" + longPref.width + "x" + longPref.height);
        check("长文本气泡宽度不超过 400", longPref.width <= 400);
        // A height above 80 is taken as evidence that the text broke onto several lines.
        check("长文本确实换行了（高度 > 80）", longPref.height > 80);

        // 2) 短文本气泡：宽度明显小于上限（不撑满）
        MessageView shortMsg = new MessageView(true, "你好", 1.0);
        shortMsg.setSize(1200, 800);
        shortMsg.setBubbleMaxWidth(400);
        Dimension shortPref = shortMsg.getPreferredSize();
        System.out.println("[short] preferred=" + shortPref.width + "x" + shortPref.height);
        // The 260 threshold sits well below the 400 cap, so the short text passes only if its
        // bubble shrinks to fit the content.
        check("短文本气泡明显窄于上限", shortPref.width < 260);

        // 3) 思考区：reasoning 为空时不可见；有内容时可见
        MessageView thinkMsg = new MessageView(false, "hi", 1.0);
        thinkMsg.setBubbleMaxWidth(400);
        boolean visEmpty = thinkMsg.isReasoningVisible();   // 应为 false（新建即空）
        thinkMsg.setReasoning("");
        boolean visStill = thinkMsg.isReasoningVisible();   // setReasoning("") 保持不可见
        System.out.println("[think] 初始可见=" + visEmpty + "  设空后可见=" + visStill);
        check("初始（无思考）不可见", !visEmpty);
        check("思考为空时不可见", !visStill);
        thinkMsg.setReasoning("先想一下……");
        check("思考有内容时可见", thinkMsg.isReasoningVisible());

        // 4) 状态行：初始不可见；设内容后可见；清除后不可见。
        MessageView statusMsg = new MessageView(false, "", 1.0);
        statusMsg.setBubbleMaxWidth(400);
        boolean statVisEmpty = statusMsg.isStatusVisible();  // 应为 false（新建即空）
        statusMsg.setStatus("正在搜索：今天的科技新闻");
        boolean statVisSet = statusMsg.isStatusVisible();    // 应为 true
        // null is the value used to clear the status line.
        statusMsg.setStatus(null);
        boolean statVisCleared = statusMsg.isStatusVisible(); // 应为 false
        System.out.println("[status] 初始=" + statVisEmpty + " 设置后=" + statVisSet
                + " 清除后=" + statVisCleared);
        check("初始无状态行", !statVisEmpty);
        check("设置后有状态行", statVisSet);
        check("清除后状态行消失", !statVisCleared);

        System.out.println(failures == 0 ? "WRAP SMOKE OK" : "WRAP SMOKE FAILED x" + failures);
        // Exit code 0 only when every check passed.
        System.exit(failures == 0 ? 0 : 1);
    }

    private static void check(String label, boolean ok) {
        System.out.println("  [" + (ok ? "ok" : "FAIL") + "] " + label);
        if (!ok) failures++;
    }
}
