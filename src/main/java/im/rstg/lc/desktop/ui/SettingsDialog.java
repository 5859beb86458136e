/*
 * A modal settings dialog whose controls write straight to App.config() as soon as they change, so
 * the confirm button only closes it and there is no cancel or revert. Font sizes come from the
 * parallel arrays FONT_SCALES and FONT_SCALE_NAMES, with one radio button per grid column. Input
 * line counts come from INPUT_LINE_NAMES for display and INPUT_LINES for the stored value, and the
 * two are matched by index.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** 设置对话框（字体大小、默认输入行数）。 */
public class SettingsDialog extends JDialog {

    public SettingsDialog(JFrame owner) {
        // The true argument makes the dialog modal over owner.
        super(owner, "设置", true);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        root.add(Ui.title("设置", 1.0), BorderLayout.NORTH);

        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(8, 0, 8, 0);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy = 0;
        // Headers span four columns so they sit above the row of radio buttons placed one per
        // column.
        g.gridwidth = 4;
        body.add(Ui.label("字体大小", 1.0), g);

        ButtonGroup fontGroup = new ButtonGroup();
        double cur = App.config().getFontScale();
        g.gridy = 1;
        for (int i = 0; i < Constants.FONT_SCALES.length; i++) {
            double s = Constants.FONT_SCALES[i];
            // Compared with a 0.01 tolerance because the stored scale is a double. If the value is
            // 1.004, the 1.0 button is selected; if no entry matches, no button starts selected.
            JRadioButton rb = new JRadioButton(Constants.FONT_SCALE_NAMES[i], Math.abs(cur - s) < 0.01);
            rb.setOpaque(false);
            // s is a fresh local on each pass, so each button saves its own scale.
            rb.addActionListener(e -> App.config().setFontScale(s));
            fontGroup.add(rb);
            g.gridx = i;
            g.gridwidth = 1;
            body.add(rb, g);
        }

        g.gridx = 0;
        g.gridy = 2;
        g.gridwidth = 4;
        body.add(Ui.label("输入框显示行数", 1.0), g);
        JComboBox<String> lines = new JComboBox<>();
        for (String name : Constants.INPUT_LINE_NAMES) lines.addItem(name);
        int curLines = App.config().getInputLines();
        int idx = 0;
        // If the stored count matches no entry, index 0 is kept. If it matches more than one, the
        // last match wins.
        for (int i = 0; i < Constants.INPUT_LINES.length; i++) {
            if (Constants.INPUT_LINES[i] == curLines) idx = i;
        }
        // Selected before the listener is attached, so showing the current value does not write it
        // back to the config.
        lines.setSelectedIndex(idx);
        // Maps the selected position back through INPUT_LINES, so the name and value arrays must
        // have the same order and length.
        lines.addActionListener(e -> App.config().setInputLines(Constants.INPUT_LINES[lines.getSelectedIndex()]));
        g.gridy = 3;
        g.gridwidth = 1;
        g.gridx = 0;
        body.add(lines, g);

        g.gridx = 0;
        g.gridy = 4;
        g.gridwidth = 4;
        body.add(Ui.dim("（字体与行数设置将在下次打开聊天时生效）", 1.0), g);

        root.add(body, BorderLayout.CENTER);
        JPanel foot = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        foot.setOpaque(false);
        JButton close = Ui.primary("确定", 1.0);
        // Only closes the dialog, because every choice was already saved when it was made.
        close.addActionListener(e -> dispose());
        foot.add(close);
        root.add(foot, BorderLayout.SOUTH);

        setContentPane(root);
        setSize(440, 320);
        setLocationRelativeTo(owner);
    }
}
