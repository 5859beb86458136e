/*
 * Builds the login card: a password/SMS-code mode switch, account, password and code inputs, links
 * to registration and password recovery, guest login and a status line. The two radio buttons
 * drive applyMode, which shows either the password row or the code row in a single GridBagLayout
 * column. requestCode, doLogin and doGuest check input first, disable a button, and pass the
 * request to Async.run with a success and an error callback. A successful login goes to
 * App.showMain; a failure re-enables the button and shows errMsg's text through setStatus.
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
import javax.swing.SwingUtilities;

/** 登录卡片：密码登录 / 短信验证码登录 / 游客登录。 */
public class LoginPanel extends JPanel {
    private final AuthFrame frame;
    /**
     * Fixed at 1.0 rather than read from config, so the login card does not follow the user's font
     * scale; every Ui factory call below receives it.
     */
    private final double scale = 1.0;

    private final JRadioButton rbPwd = new JRadioButton("密码登录", true);
    private final JRadioButton rbCode = new JRadioButton("验证码登录");
    private final JLabel lblAccount = Ui.label("账号 / 邮箱 / 手机号", scale);
    private final JTextField account = Ui.field(18, scale);
    private final JLabel lblPwd = Ui.label("密码", scale);
    private final JPasswordField password = Ui.password(18, scale);
    private final JLabel lblCode = Ui.label("短信验证码", scale);
    private final JTextField code = Ui.field(8, scale);
    private final JButton btnCode = Ui.plain("获取验证码", scale);
    private final JButton btnLogin = Ui.primary("登 录", scale);
    /**
     * Starts as a single space, like setStatus's null case, so the label keeps one line of height
     * while there is no message.
     */
    private final JLabel status = Ui.dim(" ", scale);

    public LoginPanel(AuthFrame frame, String banner) {
        this.frame = frame;
        setBackground(Theme.BG);
        setLayout(new GridBagLayout());

        // The group makes the two modes mutually exclusive; turning off opacity lets the panel
        // background show behind the radio buttons.
        ButtonGroup grp = new ButtonGroup();
        grp.add(rbPwd);
        grp.add(rbCode);
        rbPwd.setOpaque(false);
        rbCode.setOpaque(false);

        JPanel modes = Ui.row();
        modes.add(rbPwd);
        modes.add(rbCode);

        JPanel codeRow = Ui.row();
        codeRow.add(code);
        codeRow.add(btnCode);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(6, 24, 6, 24);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridwidth = 2;
        int y = 0;
        c.gridy = y++;
        add(Ui.title("登录 LiteChat", scale), c);
        c.gridy = y++;
        add(modes, c);
        c.gridy = y++;
        add(lblAccount, c);
        c.gridy = y++;
        add(account, c);
        c.gridy = y++;
        add(lblPwd, c);
        c.gridy = y++;
        add(password, c);
        c.gridy = y++;
        add(lblCode, c);
        c.gridy = y++;
        add(codeRow, c);
        c.gridy = y++;
        add(btnLogin, c);

        JPanel links = Ui.row();
        JButton register = Ui.plain("注册账号", scale);
        JButton forgot = Ui.plain("忘记密码", scale);
        links.add(register);
        links.add(forgot);
        c.gridy = y++;
        add(links, c);

        JButton guest = Ui.plain("以游客身份登录", scale);
        c.gridy = y++;
        add(guest, c);
        c.gridy = y++;
        add(status, c);
        status.setHorizontalAlignment(SwingConstants.CENTER);
        // A message from the caller appears in the status line on open; null or empty leaves the
        // placeholder space.
        if (banner != null && !banner.isEmpty()) {
            status.setText(banner);
        }

        rbPwd.addActionListener(e -> applyMode());
        rbCode.addActionListener(e -> applyMode());
        // Run once so the first layout matches rbPwd being selected: password row shown, code row
        // hidden.
        applyMode();

        btnCode.addActionListener(e -> requestCode());
        btnLogin.addActionListener(e -> doLogin());
        register.addActionListener(e -> frame.showRegister());
        forgot.addActionListener(e -> frame.showForgot());
        guest.addActionListener(e -> doGuest());

        // Deferred because a root pane exists only once the panel sits in a window; without one,
        // Enter is simply not bound to login.
        SwingUtilities.invokeLater(() -> {
            if (getRootPane() != null) getRootPane().setDefaultButton(btnLogin);
        });
    }

    /**
     * Phone mode relabels the account field and swaps the password row for the code row;
     * revalidate is needed because GridBagLayout leaves out invisible components and must
     * recompute its rows.
     */
    private void applyMode() {
        boolean phoneMode = rbCode.isSelected();
        lblAccount.setText(phoneMode ? "手机号" : "账号 / 邮箱 / 手机号");
        lblPwd.setVisible(!phoneMode);
        password.setVisible(!phoneMode);
        lblCode.setVisible(phoneMode);
        code.setVisible(phoneMode);
        btnCode.setVisible(phoneMode);
        revalidate();
        repaint();
    }

    private void setStatus(String msg, Color color) {
        status.setForeground(color);
        status.setText(msg == null ? " " : msg);
    }

    /**
     * The account field doubles as the phone number. The button stays disabled until the error
     * callback re-enables it, or until the cooldown ends after a success.
     */
    private void requestCode() {
        String phone = account.getText().trim();
        if (!Constants.isPhone(phone)) {
            setStatus("请输入 11 位手机号", java.awt.Color.RED);
            return;
        }
        btnCode.setEnabled(false);
        Async.run(() -> {
            App.repo().sendCode("sms", "login", phone, null);
            return null;
        }, ok -> {
            setStatus("验证码已发送", Theme.TEXT_DIM);
            cooldown();
        }, err -> {
            setStatus(errMsg(err), java.awt.Color.RED);
            btnCode.setEnabled(true);
        });
    }

    /**
     * Counts down on the button once per second. The one-element array gives the lambda a counter
     * it can change, and the zero initial delay fires the first tick at once. With a cooldown of
     * 60, the button shows 59s immediately, 1s after 58 seconds, and its original text, enabled,
     * at 59 seconds.
     */
    private void cooldown() {
        final int[] left = {Constants.CODE_COOLDOWN_SMS_SEC};
        javax.swing.Timer t = new javax.swing.Timer(1000, null);
        t.addActionListener(e -> {
            left[0]--;
            if (left[0] <= 0) {
                t.stop();
                btnCode.setText("获取验证码");
                btnCode.setEnabled(true);
            } else {
                btnCode.setText(left[0] + "s");
            }
        });
        t.setInitialDelay(0);
        t.start();
    }

    /**
     * The mode is read before Async.run, so the mode at click time decides the request. An empty
     * password throws ApiError inside the task, so it reaches the error callback, which re-enables
     * the button and shows the text; an empty SMS code is sent without a check.
     */
    private void doLogin() {
        boolean phone = rbCode.isSelected();
        String acc = account.getText().trim();
        if (acc.isEmpty()) {
            setStatus("请输入账号", java.awt.Color.RED);
            return;
        }
        btnLogin.setEnabled(false);
        setStatus("登录中…", Theme.TEXT_DIM);
        Async.run(() -> {
            if (phone) {
                return App.repo().loginByPhone(acc, code.getText().trim());
            }
            String pwd = new String(password.getPassword());
            if (pwd.isEmpty()) throw new ApiError("请输入密码");
            return App.repo().login(acc, pwd);
        }, user -> App.showMain(), err -> {
            btnLogin.setEnabled(true);
            setStatus(errMsg(err), java.awt.Color.RED);
        });
    }

    /**
     * Only the login button is disabled; the guest button stays clickable while the request runs.
     */
    private void doGuest() {
        btnLogin.setEnabled(false);
        setStatus("正在以游客身份登录…", Theme.TEXT_DIM);
        Async.run(() -> App.repo().guestLogin(), user -> App.showMain(), err -> {
            btnLogin.setEnabled(true);
            setStatus(errMsg(err), java.awt.Color.RED);
        });
    }

    /**
     * Falls back to a generic failure text when the message is null or empty; MainFrame reuses it
     * for its error dialogs.
     */
    static String errMsg(Throwable t) {
        String m = t.getMessage();
        return m != null && !m.isEmpty() ? m : "操作失败";
    }
}
