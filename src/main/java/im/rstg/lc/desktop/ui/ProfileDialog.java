/*
 * Shows a modal account dialog that fetches the user's info asynchronously into an HTML label and
 * offers email or phone binding, a password change and logout. Each sub-form opens as a blocking
 * confirm dialog, and its request runs through Async.run with a success callback and an error
 * callback. A successful bind calls load again to refresh the label. The constructor builds the
 * dialog and starts loading but does not show it, so the caller still has to make it visible.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.model.UserInfo;
import im.rstg.lc.desktop.util.Async;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * 个人中心（Swing 版）。展示账号信息（用户名/邮箱/手机号）+ 绑定 / 改密码 + 退出登录。
 */
public class ProfileDialog extends JDialog {
    private final JFrame owner;
    /**
     * One shared label that load rewrites on every fetch, on success and on failure alike.
     */
    private final JLabel info = Ui.dim("加载中…", 1.0);
    private final double scale = 1.0;

    public ProfileDialog(JFrame owner, Runnable onLogout) {
        // The true flag makes the dialog modal, so making it visible blocks input to the owner
        // until the dialog closes.
        super(owner, "个人中心", true);
        this.owner = owner;
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        JLabel title = Ui.title("个人中心", scale);
        root.add(title, BorderLayout.NORTH);

        JPanel mid = new JPanel(new GridBagLayout());
        mid.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 0, 10, 0);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 0; g.gridy = 0; g.weightx = 1; g.gridwidth = 2;
        mid.add(info, g);
        JButton bindEmail = Ui.plain("绑定 / 更改邮箱", scale);
        JButton bindPhone = Ui.plain("绑定 / 更改手机号", scale);
        JButton changePwd = Ui.plain("修改密码", scale);
        g.gridwidth = 1; g.gridy = 1; g.gridx = 0; mid.add(bindEmail, g);
        g.gridy = 2; mid.add(bindPhone, g);
        g.gridy = 3; mid.add(changePwd, g);
        root.add(mid, BorderLayout.CENTER);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btns.setOpaque(false);
        JButton logout = Ui.plain("退出登录", scale);
        JButton close = Ui.primary("关闭", scale);
        btns.add(logout);
        btns.add(close);
        root.add(btns, BorderLayout.SOUTH);

        close.addActionListener(e -> dispose());
        // Disposing first closes this modal window before the logout callback runs.
        logout.addActionListener(e -> { dispose(); onLogout.run(); });
        bindEmail.addActionListener(e -> bindDialog(true));
        bindPhone.addActionListener(e -> bindDialog(false));
        changePwd.addActionListener(e -> changePasswordDialog());
        setContentPane(root);
        setSize(460, 340);
        setLocationRelativeTo(owner);
        // Loading starts before the dialog is shown, so the label shows the placeholder until a
        // callback replaces it.
        load();
    }

    private void load() {
        Async.run(() -> App.repo().getUserInfo(),
                ui -> info.setText(html(ui)),
                e -> info.setText("<html><font color='red'>加载失败：" + LoginPanel.errMsg(e) + "</font></html>"));
    }

    private String html(UserInfo ui) {
        StringBuilder sb = new StringBuilder("<html>");
        // Values are escaped because the label renders HTML; an empty username shows as the guest
        // marker, and the fields are read with no null check, so absent values must arrive as
        // empty strings.
        sb.append("用户名：").append(esc(ui.username.isEmpty() ? "（游客）" : ui.username)).append("<br>");
        sb.append("邮箱：").append(ui.email.isEmpty() ? "未绑定" : esc(ui.email)).append("<br>");
        sb.append("手机号：").append(ui.phone.isEmpty() ? "未绑定" : esc(ui.phone)).append("<br>");
        sb.append("</html>");
        return sb.toString();
    }

    private static String esc(String s) {
        // The ampersand is replaced first so the entities added for angle brackets are not escaped
        // a second time; for example "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // -------------------------------------------------------------------------
    // 绑定 / 修改密码
    // -------------------------------------------------------------------------

    private void bindDialog(boolean email) {
        JTextField targetF = Ui.field(18, scale);
        JTextField codeF = Ui.field(8, scale);
        JButton send = Ui.plain("获取验证码", scale);
        JLabel notice = Ui.dim(" ", scale);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(6, 0, 6, 6);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 0; g.gridy = 0; p.add(Ui.label(email ? "新邮箱" : "新手机号", scale), g);
        g.gridx = 1; p.add(targetF, g);
        g.gridx = 0; g.gridy = 1; g.gridwidth = 2;
        JPanel row = Ui.row();
        row.add(codeF);
        row.add(send);
        p.add(row, g);
        g.gridy = 2; p.add(notice, g);

        send.addActionListener(e -> {
            String t = targetF.getText().trim();
            // The email check only requires a non-empty string that contains an at sign; phone
            // format is left to Constants.isPhone.
            if (email) { if (t.isEmpty() || !t.contains("@")) { notice.setForeground(Color.RED); notice.setText("请输入有效邮箱"); return; } }
            else { if (!Constants.isPhone(t)) { notice.setForeground(Color.RED); notice.setText("请输入 11 位手机号"); return; } }
            // The button stays disabled while the code request runs; on success cooldown later
            // re-enables it, and on failure it is re-enabled at once.
            send.setEnabled(false);
            notice.setForeground(Theme.TEXT_DIM); notice.setText("发送中…");
            // Channel and purpose strings are passed to the repository as given, with null as the
            // last argument.
            Async.run(() -> { App.repo().sendCode(email ? "email" : "sms",
                            email ? "bind_email" : "bind_phone", t, null); return null; },
                    ok -> { notice.setText("验证码已发送"); cooldown(send, email ? Constants.CODE_COOLDOWN_EMAIL_SEC : Constants.CODE_COOLDOWN_SMS_SEC); },
                    err -> { notice.setForeground(Color.RED); notice.setText(LoginPanel.errMsg(err)); send.setEnabled(true); });
        });

        // This call blocks until OK or Cancel is chosen, while the send button keeps working
        // inside the open dialog.
        int res = JOptionPane.showConfirmDialog(this, p, email ? "绑定 / 更改邮箱" : "绑定 / 更改手机号",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION) return;
        // The target is read again here, so if the address was edited after the code was sent, the
        // edited address is what gets submitted with the code.
        String t = targetF.getText().trim(); String code = codeF.getText().trim();
        if (t.isEmpty() || code.isEmpty()) { Ui.error(this, "请填写完整"); return; }
        Async.run(() -> {
            if (email) App.repo().bindEmail(t, code); else App.repo().bindPhone(t, code);
            return null;
        }, ok -> { Ui.info(this, "已更新"); load(); }, err -> Ui.error(this, LoginPanel.errMsg(err)));
    }

    private void changePasswordDialog() {
        JPasswordField oldP = Ui.password(18, scale);
        JPasswordField newP = Ui.password(18, scale);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(6, 0, 6, 6);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 0; g.gridy = 0; p.add(Ui.label("原密码", scale), g);
        g.gridx = 1; p.add(oldP, g);
        g.gridx = 0; g.gridy = 1; p.add(Ui.label("新密码", scale), g);
        g.gridx = 1; p.add(newP, g);
        int res = JOptionPane.showConfirmDialog(this, p, "修改密码", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION) return;
        // Only the new password's length is checked locally; the old password is sent to the
        // server as typed.
        String o = new String(oldP.getPassword()); String nw = new String(newP.getPassword());
        if (nw.length() < Constants.PASSWORD_MIN || nw.length() > Constants.PASSWORD_MAX) { Ui.error(this, "新密码需 8-30 位"); return; }
        Async.run(() -> { App.repo().changePassword(o, nw); return null; },
                ok -> Ui.info(this, "密码已修改（其它设备的登录会失效）"),
                err -> Ui.error(this, LoginPanel.errMsg(err)));
    }

    static void cooldown(JButton b, int seconds) {
        // A one-element array is used because the timer lambda must change a counter captured from
        // this scope.
        final int[] n = {seconds};
        // The listener is added after construction because the lambda needs t in order to stop the
        // timer.
        Timer t = new Timer(1000, null);
        t.addActionListener(ev -> {
            n[0]--;
            if (n[0] <= 0) { t.stop(); b.setText("获取验证码"); b.setEnabled(true); }
            else b.setText(n[0] + "s");
        });
        // With zero initial delay the first tick fires at once: for 60 seconds the label shows 59s
        // immediately and the button is restored on the 60th tick, about 59 s later; with 1 or
        // less it is restored on the first tick. The button stays disabled until then because the
        // caller disabled it before starting the countdown.
        t.setInitialDelay(0);
        t.start();
    }
}
