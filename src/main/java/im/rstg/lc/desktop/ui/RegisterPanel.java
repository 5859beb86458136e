/*
 * Builds the registration form, with one component per grid row and a radio pair that switches the
 * contact field between email and phone. Requesting a code checks the contact value and the
 * username, calls the repository's sendCode, and on success turns the code button into a
 * per-second countdown. Registering checks the username and password lengths, calls the
 * repository's register, and opens the main view on success. Each action disables its button
 * before calling Async.run, and its error callback turns it back on and shows the error in red in
 * the status line.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.net.ApiError;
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

/** 注册页：用户名、昵称、邮箱/手机+验证码、密码。 */
public class RegisterPanel extends JPanel {

    private final AuthFrame frame;
    /**
     * A fixed 1.0 that every Ui factory call in this panel receives, so these widgets are built at
     * the base font size.
     */
    private final double scale = 1.0;

    private final JRadioButton rbEmail = new JRadioButton("邮箱注册", true);
    private final JRadioButton rbPhone = new JRadioButton("手机号注册");

    private final JTextField username = Ui.field(18, scale);
    private final JTextField nickname = Ui.field(18, scale);
    private final JLabel lblTarget = Ui.label("邮箱", scale);
    private final JTextField target = Ui.field(18, scale);
    private final JTextField code = Ui.field(8, scale);
    private final JButton btnCode = Ui.plain("获取验证码", scale);
    private final JPasswordField password = Ui.password(18, scale);
    private final JButton btnRegister = Ui.primary("注 册", scale);
    /**
     * The starting text serves as a length hint until the first setStatus call replaces it.
     */
    private final JLabel status = Ui.dim("用户名 6-20 位，密码 8-30 位", scale);

    public RegisterPanel(AuthFrame frame) {
        this.frame = frame;
        setBackground(Theme.BG);
        setLayout(new GridBagLayout());

        ButtonGroup grp = new ButtonGroup();
        grp.add(rbEmail);
        grp.add(rbPhone);
        rbEmail.setOpaque(false);
        rbPhone.setOpaque(false);
        JPanel reg = Ui.row();
        reg.add(rbEmail);
        reg.add(rbPhone);

        JPanel codeRow = Ui.row();
        codeRow.add(code);
        codeRow.add(btnCode);

        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(5, 24, 5, 24);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 0;
        g.gridy = 0;
        // Column and width are set once and kept for every row below. GridBagLayout copies the
        // constraints on each add, so reusing g and changing only gridy is enough.
        g.gridwidth = 2;

        add(Ui.title("注册账号", scale), g);
        g.gridy = 1;
        add(reg, g);
        g.gridy = 2;
        add(Ui.label("用户名", scale), g);
        g.gridy = 3;
        add(username, g);
        g.gridy = 4;
        add(Ui.label("昵称", scale), g);
        g.gridy = 5;
        add(nickname, g);
        g.gridy = 6;
        add(lblTarget, g);
        g.gridy = 7;
        add(target, g);
        g.gridy = 8;
        add(Ui.label("验证码", scale), g);
        g.gridy = 9;
        add(codeRow, g);
        g.gridy = 10;
        add(Ui.label("密码", scale), g);
        g.gridy = 11;
        add(password, g);
        g.gridy = 12;
        add(btnRegister, g);

        JButton back = Ui.plain("返回登录", scale);
        g.gridy = 13;
        add(back, g);
        g.gridy = 14;
        add(status, g);
        status.setHorizontalAlignment(SwingConstants.CENTER);

        rbEmail.addActionListener(e -> applyMode());
        rbPhone.addActionListener(e -> applyMode());
        // Syncs the target label with the initial radio selection before any click happens.
        applyMode();

        btnCode.addActionListener(e -> requestCode());
        btnRegister.addActionListener(e -> doRegister());
        back.addActionListener(e -> frame.showLogin());
    }

    /**
     * Only the label text changes. Whatever is already typed in target stays, and it is sent under
     * the newly selected mode.
     */
    private void applyMode() {
        boolean phone = rbPhone.isSelected();
        lblTarget.setText(phone ? "手机号" : "邮箱");
    }

    // ================= 错误反馈 =================
    private void setStatus(String msg, Color color) {
        status.setForeground(color);
        // A null message becomes one space rather than empty text, so the status label keeps a
        // line of height.
        status.setText(msg == null ? " " : msg);
    }

    // ================= 获取验证码 =================
    private void requestCode() {
        boolean phone = rbPhone.isSelected();
        String value = target.getText().trim();
        String user = username.getText().trim();
        if (phone && !Constants.isPhone(value)) {
            setStatus("请输入 11 位手机号", Color.RED);
            return;
        }
        if (!phone && (value.isEmpty() || !value.contains("@"))) {
            setStatus("请输入有效邮箱", Color.RED);
            return;
        }
        if (user.isEmpty()) {
            setStatus("请先填写用户名", Color.RED);
            return;
        }
        // Disabled to block repeat sends while the request runs. Success leaves it disabled for
        // cooldown to turn back on, and only the error path re-enables it here.
        btnCode.setEnabled(false);
        Async.run(() -> {
            // The channel is "sms" or "email" depending on the mode, and the purpose is always
            // "register".
            App.repo().sendCode(phone ? "sms" : "email", "register", value, user);
            return null;
        }, ok -> {
            setStatus("验证码已发送", Theme.TEXT_DIM);
            cooldown(phone ? Constants.CODE_COOLDOWN_SMS_SEC : Constants.CODE_COOLDOWN_EMAIL_SEC);
        }, err -> {
            setStatus(LoginPanel.errMsg(err), Color.RED);
            btnCode.setEnabled(true);
        });
    }

    private void cooldown(int seconds) {
        // A one-element array so the lambda can decrement a count, because captured locals must be
        // effectively final.
        int[] remaining = {seconds};
        // Created with a null listener and then given one, because the lambda must refer to timer
        // itself to stop it.
        Timer timer = new Timer(1000, null);
        timer.addActionListener(e -> {
            remaining[0]--;
            if (remaining[0] <= 0) {
                timer.stop();
                btnCode.setText("获取验证码");
                btnCode.setEnabled(true);
            } else {
                btnCode.setText(remaining[0] + "s");
            }
        });
        // A zero initial delay makes the first tick fire at once. With 60 seconds, the button
        // shows "59s" immediately, and the 60th tick, about 59 seconds later, finds 0 and restores
        // the button.
        timer.setInitialDelay(0);
        timer.start();
    }

    // ================= 注册 =================
    private void doRegister() {
        boolean phone = rbPhone.isSelected();
        String user = username.getText().trim();
        String nick = nickname.getText().trim();
        String value = target.getText().trim();
        String verifyCode = code.getText().trim();
        String pwd = new String(password.getPassword());
        // Length bounds come from Constants. The message hardcodes 6-20, so the two must be kept
        // in step.
        if (user.length() < Constants.USERNAME_MIN || user.length() > Constants.USERNAME_MAX) {
            setStatus("用户名需 6-20 位", Color.RED);
            return;
        }
        if (pwd.length() < Constants.PASSWORD_MIN || pwd.length() > Constants.PASSWORD_MAX) {
            setStatus("密码需 8-30 位", Color.RED);
            return;
        }
        btnRegister.setEnabled(false);
        setStatus("注册中…", Theme.TEXT_DIM);
        // An empty nickname falls back to the username. The contact value fills the email or the
        // phone slot according to the mode, and the other slot gets null.
        Async.run(() -> App.repo().register(user, pwd, verifyCode,
                nick.isEmpty() ? user : nick,
                phone ? null : value, phone ? value : null), ok -> App.showMain(), err -> {
            btnRegister.setEnabled(true);
            // Server messages containing "占用" get a hint to pick another username appended. Every
            // other error is worded by LoginPanel.errMsg.
            if (err instanceof ApiError
                    && err.getMessage() != null && err.getMessage().contains("占用")) {
                setStatus(err.getMessage() + "，可换一个用户名", Color.RED);
            } else {
                setStatus(LoginPanel.errMsg(err), Color.RED);
            }
        });
    }
}
