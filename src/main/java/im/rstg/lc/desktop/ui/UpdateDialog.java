/*
 * Modal dialog that reports the running desktop version against the server's latest one. The
 * constructor builds the layout with the download button disabled and then calls check(), which
 * runs UpdateChecker.fetch on a background thread through Async. The result is delivered back on
 * the event thread, where it replaces the placeholder text and enables the download button only
 * when a link is present. The button's listener then hands that link to the system browser through
 * open().
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.update.UpdateChecker;
import im.rstg.lc.desktop.util.Async;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/** 检查更新对话框。 */
public class UpdateDialog extends JDialog {

    private final JTextArea area = new JTextArea();
    /**
     * Stays disabled unless check() finds a newer version that comes with a usable link.
     */
    private final JButton btnDownload = Ui.primary("前往下载", 1.0);

    public UpdateDialog(JFrame owner) {
        super(owner, "检查更新", true);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        root.add(Ui.title("检查更新", 1.0), BorderLayout.NORTH);

        area.setEditable(false);
        area.setOpaque(false);
        area.setFont(Theme.font(1.0));
        // Placeholder text shown until the background check calls back and overwrites the area.
        area.setText("当前版本 v" + Constants.DESKTOP_VERSION + "\n正在检查…");
        root.add(area, BorderLayout.CENTER);

        JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        foot.setOpaque(false);
        btnDownload.setEnabled(false);
        JButton close = Ui.plain("关闭", 1.0);
        close.addActionListener(e -> dispose());
        foot.add(btnDownload);
        foot.add(close);
        root.add(foot, BorderLayout.SOUTH);
        setContentPane(root);
        setSize(420, 260);
        setLocationRelativeTo(owner);

        // The check starts from the constructor, so it is already running before the caller shows
        // the dialog. Its callbacks arrive through invokeLater, which the modal dialog's own event
        // loop still dispatches while it is open.
        check();
    }

    private void check() {
        Async.run(UpdateChecker::fetch, info -> {
            // A null result covers a non-200 response, any exception inside fetch, and a reply
            // with no desktop_latest.
            if (info == null) {
                area.setText("当前版本 v" + Constants.DESKTOP_VERSION + "\n\n检查失败或服务端暂未提供桌面版更新信息。\n请稍后再试或访问 " + Constants.WEB_BASE);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("当前版本：v").append(info.current).append("\n");
            sb.append("最新版本：v").append(info.latest).append("\n");
            if (info.hasUpdate) {
                sb.append("\n发现新版本！\n");
                if (!info.notes.isEmpty()) sb.append("更新内容：").append(info.notes).append("\n");
                // The size is in bytes and integer division truncates it, so 5,500,000 bytes
                // prints as 5 MB and anything under 1 MiB prints as 0 MB.
                if (info.size > 0) sb.append("大小：").append(info.size / 1024 / 1024).append(" MB\n");
                area.setText(sb.toString());
                // The download page wins over the jar link. If both are empty the button stays
                // disabled.
                String url = info.url.isEmpty() ? info.jarUrl : info.url;
                if (!url.isEmpty()) {
                    btnDownload.setEnabled(true);
                    // Only one listener is ever attached, because check() runs once per dialog.
                    btnDownload.addActionListener(e -> open(url));
                }
            } else {
                sb.append("\n已是最新版本。\n");
                area.setText(sb.toString());
            }
        }, err -> area.setText("当前版本 v" + Constants.DESKTOP_VERSION + "\n\n检查失败：" + LoginPanel.errMsg(err)));
    }

    private void open(String url) {
        try {
            // On platforms without Desktop support nothing happens and no message is shown.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            Ui.error(this, "打开浏览器失败：" + e.getMessage() + "\n地址：" + url);
        }
    }
}
