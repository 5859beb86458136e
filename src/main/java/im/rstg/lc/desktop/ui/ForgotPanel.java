/*
 * The password-reset card lets the user pick email or phone, request a code, and then submit the
 * code with a new password. The email path first looks up the username for the address and fails
 * if none exists; the phone path sends an SMS code at once. Both calls go through App.repo()
 * inside Async.run, and the button that started them stays disabled until a callback runs. After a
 * code is sent, a countdown re-enables the button. A successful reset shows a dialog and returns
 * to the login card.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.util.Async;
import im.rstg.lc.desktop.util.Theme;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** 忘记密码：邮箱查账号 + 发码 + 重置。 */
public class ForgotPanel extends JPanel {
    private final AuthFrame frame;
    private final double scale = 1.0;
    private final JRadioButton rbEmail = new JRadioButton("邮箱找回", true), rbPhone = new JRadioButton("手机号找回");
    private final JLabel lblTarget = Ui.label("邮箱", scale);
    private final JTextField target = Ui.field(18, scale);
    private final JTextField code = Ui.field(8, scale);
    private final JButton btnCode = Ui.plain("获取验证码", scale);
    private final JPasswordField newPassword = Ui.password(18, scale);
    private final JButton btnOk = Ui.primary("重置密码", scale);
    private final JLabel status = Ui.dim(" ", scale);

    public ForgotPanel(AuthFrame frame) {
        this.frame = frame;
        setBackground(Theme.BG);
        setLayout(new GridBagLayout());

        // The ButtonGroup makes the two radio buttons exclusive; applyMode only relabels the
        // target field to match.
        ButtonGroup g = new ButtonGroup(); g.add(rbEmail); g.add(rbPhone);
        rbEmail.setOpaque(false); rbPhone.setOpaque(false);
        JPanel typeRow = Ui.row(); typeRow.add(rbEmail); typeRow.add(rbPhone);

        JPanel codeRow = Ui.row(); codeRow.add(code); codeRow.add(btnCode);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 24, 6, 24); c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
        add(Ui.title("找回密码", scale), c);

        c.gridy = 1; add(typeRow, c);
        c.gridy = 2; add(lblTarget, c);
        c.gridy = 3; add(target, c);
        c.gridy = 4; add(Ui.label("验证码", scale), c);
        c.gridy = 5; add(codeRow, c);
        c.gridy = 6; add(Ui.label("新密码", scale), c);
        c.gridy = 7; add(newPassword, c);
        c.gridy = 8; add(btnOk, c);

        JButton back = Ui.plain("返回登录", scale);
        c.gridy = 9; add(back, c);
        c.gridy = 10; add(status, c);
        status.setHorizontalAlignment(SwingConstants.CENTER);

        rbEmail.addActionListener(e -> applyMode());
        rbPhone.addActionListener(e -> applyMode());
        // This first call makes the label match the default email selection.
        applyMode();

        btnCode.addActionListener(e -> requestCode());
        btnOk.addActionListener(e -> doReset());
        back.addActionListener(e -> frame.showLogin());
    }

    private void applyMode() { lblTarget.setText(rbPhone.isSelected() ? "手机号" : "邮箱"); }
    private void setStatus(String msg, Color c) { status.setForeground(c); status.setText(msg == null ? " " : msg); }

    private void requestCode() {
        boolean phone = rbPhone.isSelected();
        String t = target.getText().trim();
        // Phone format is left to Constants.isPhone. The email check only needs a non-empty string
        // containing '@', so "a@b" passes.
        if (phone && !Constants.isPhone(t)) { setStatus("请输入 11 位手机号", Color.RED); return; }
        if (!phone && (t.isEmpty() || !t.contains("@"))) { setStatus("请输入有效邮箱", Color.RED); return; }
        // Disabling the button stops duplicate sends. The error callback re-enables it; after
        // success, cooldown owns it.
        btnCode.setEnabled(false); setStatus(phone ? "发送中…" : "查询账号中…", Theme.TEXT_DIM);
        Async.run(() -> {
            if (phone) App.repo().sendCode("sms", "reset", t, null);
            else {
                String username = App.repo().findUsername(t);
                // The thrown exception reaches the error callback, where LoginPanel.errMsg turns
                // it into the status text.
                if (username == null || username.isEmpty()) throw new RuntimeException("该邮箱未注册");
                App.repo().sendCode("email", "reset", t, username);
            }
            return null;
        }, __ -> { setStatus("验证码已发送", Theme.TEXT_DIM); cooldown(phone ? Constants.CODE_COOLDOWN_SMS_SEC : Constants.CODE_COOLDOWN_EMAIL_SEC); },
            err -> { setStatus(LoginPanel.errMsg(err), Color.RED); btnCode.setEnabled(true); });
    }

    private void cooldown(int secs) {
        // A one-element array lets the timer lambda change the counter.
        final int[] left = {secs};
        Timer t = new Timer(1000, null);
        t.addActionListener(e -> {
            left[0]--;
            if (left[0] <= 0) { t.stop(); btnCode.setText("获取验证码"); btnCode.setEnabled(true); }
            else btnCode.setText(left[0] + "s");
        });
        // With no initial delay the first tick fires at once: for 62, ticks show 61s down to 1s,
        // and the 62nd tick restores the label and re-enables the button.
        t.setInitialDelay(0); t.start();
    }

    private void doReset() {
        boolean phone = rbPhone.isSelected();
        String t = target.getText().trim(), c = code.getText().trim(),
                pwd = new String(newPassword.getPassword());
        // Only the password length is checked here, as 8–30 characters; the code and target go to
        // the server unchecked.
        if (pwd.length() < Constants.PASSWORD_MIN || pwd.length() > Constants.PASSWORD_MAX) { setStatus("密码需 8-30 位", Color.RED); return; }
        btnOk.setEnabled(false); setStatus("提交中…", Theme.TEXT_DIM);
        Async.run(() -> {
            // The target is passed as the email or the phone argument depending on mode, with the
            // other one null.
            App.repo().resetPassword(c, pwd, phone ? null : t, phone ? t : null);
            return null;
        }, __ -> { Ui.info(this, "密码已重置，请用新密码登录"); frame.showLogin(); },
            err -> { btnOk.setEnabled(true); setStatus(LoginPanel.errMsg(err), Color.RED); });
    }
}
