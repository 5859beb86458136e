/*
 * Drives the login window's LoginPanel, RegisterPanel and ForgotPanel by setting fields and
 * clicking buttons on the event thread, then waits on the panel's status text or for a MainFrame
 * to show. Before each test the shared config is logged out and a new AuthFrame built, so every
 * test starts at login. Accounts are made through App.repo against the Stub server, and
 * verification codes are read back with codeFor. Each test hits its checks in the order a user
 * would: empty or malformed fields, then server rejections, then success.
 */
package im.rstg.lc.desktop.ui;

import static im.rstg.lc.desktop.Stub.button;
import static im.rstg.lc.desktop.Stub.edt;
import static im.rstg.lc.desktop.Stub.first;
import static im.rstg.lc.desktop.Stub.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.repo.DeviceId;

import java.awt.Window;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The login window's cards, driven through their own buttons against the stand-in server. */
class AuthJobsTest {
    /**
     * Recreated before each test and disposed by Stub.closeWindows after it.
     */
    private AuthFrame frame;

    @BeforeAll
    static void server() throws Exception {
        Stub.start(16, 2);
        App.initForSmoke();
    }

    @BeforeEach
    void open() {
        App.config().logout();
        edt(() -> frame = new AuthFrame(null));
    }

    @AfterEach
    void close() {
        Stub.closeWindows();
    }

    private static JTextField field(java.awt.Container c, int i) {
        // JPasswordField extends JTextField, so password fields are dropped and i counts only
        // plain text fields in the order Stub.all returns them.
        return Stub.all(c, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).toList().get(i);
    }

    private static void awaitStatus(java.awt.Container c, String text) throws InterruptedException {
        // The failure message is built once, so it shows the status as it was when waiting began.
        Stub.await(() -> status(c).contains(text), "status " + text + " (is " + status(c) + ")");
    }

    private static void awaitMain() throws InterruptedException {
        Stub.showing(MainFrame.class);
        assertTrue(App.config().isLoggedIn());
    }

    @Test
    void passwordLoginChecksItsFieldsThenOpensTheMainWindow() throws Exception {
        String name = Stub.name();
        Stub.register(App.repo(), name, "secret123");
        App.repo().logout();
        LoginPanel p = first(frame, LoginPanel.class, x -> true);
        // Empty fields come first, then the account, then a wrong password, so each check's
        // message is reached in turn.
        edt(() -> button(p, "登 录").doClick());
        awaitStatus(p, "请输入账号");
        edt(() -> { field(p, 0).setText(name + "@example.com"); button(p, "登 录").doClick(); });
        awaitStatus(p, "请输入密码");
        edt(() -> { first(p, JPasswordField.class, x -> true).setText("wrong-pass"); button(p, "登 录").doClick(); });
        awaitStatus(p, "账号或密码错误");
        edt(() -> { first(p, JPasswordField.class, x -> true).setText("secret123"); button(p, "登 录").doClick(); });
        awaitMain();
        assertEquals(name, App.config().getUsername());
    }

    @Test
    void smsLoginSendsACodeWithCooldownThenLogsIn() throws Exception {
        // 139 followed by eight zero-padded digits from nanoTime gives an 11-digit number that
        // differs between runs.
        String name = Stub.name(), phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        App.repo().sendCode("sms", "register", phone, name);
        App.repo().register(name, "secret123", Stub.server.codeFor(phone), "", null, phone);
        App.repo().logout();

        LoginPanel p = first(frame, LoginPanel.class, x -> true);
        // 1234 is too short for a phone number; the status is read without waiting, so this check
        // must set it on the click itself.
        edt(() -> { button(p, "验证码登录").doClick(); field(p, 0).setText("1234"); button(p, "获取验证码").doClick(); });
        assertEquals("请输入 11 位手机号", status(p));
        edt(() -> { field(p, 0).setText(phone); button(p, "获取验证码").doClick(); });
        awaitStatus(p, "验证码已发送");
        // The cooldown shows as a disabled button whose text ends with s.
        Stub.await(() -> Stub.all(p, javax.swing.AbstractButton.class).stream()
                .anyMatch(b -> b.getText().endsWith("s") && !b.isEnabled()), "the cooldown");
        // Field 1 on this card holds the code.
        edt(() -> { field(p, 1).setText(Stub.server.codeFor(phone)); button(p, "登 录").doClick(); });
        awaitMain();
        assertEquals(phone, App.config().getPhone());
    }

    @Test
    void guestLoginKeepsItsDeviceId() throws Exception {
        LoginPanel p = first(frame, LoginPanel.class, x -> true);
        edt(() -> button(p, "以游客身份登录").doClick());
        awaitMain();
        // The device id must survive logout, and a second guest login on that device must return
        // the same user id.
        String device = DeviceId.get(App.config()), user = App.config().getUserId();
        assertEquals("guest", App.config().getUserType());
        App.repo().logout();
        assertEquals(device, DeviceId.get(App.config()));
        App.repo().guestLogin();
        assertEquals(user, App.config().getUserId(), "the same device gets the same guest back");
    }

    @Test
    void registerChecksThenOpensTheMainWindow() throws Exception {
        String taken = Stub.name();
        Stub.register(App.repo(), taken, "secret123");
        App.repo().logout();
        RegisterPanel p = first(frame, RegisterPanel.class, x -> true);
        String name = Stub.name(), email = name + "@example.com";
        // username, nickname, e-mail, code
        edt(() -> { field(p, 0).setText(taken); field(p, 2).setText(email); button(p, "获取验证码").doClick(); });
        // A taken username stops the code request before any code is sent.
        awaitStatus(p, "占用");
        edt(() -> { field(p, 0).setText(name); button(p, "获取验证码").doClick(); });
        awaitStatus(p, "验证码已发送");
        edt(() -> { field(p, 3).setText(Stub.server.codeFor(email)); button(p, "注 册").doClick(); });
        // A missing password is reported at once, so status is read without waiting.
        assertEquals("密码需 8-30 位", status(p));
        // The taken name is restored, so registering with a valid password and the code 000000
        // reports the name as taken.
        edt(() -> { first(p, JPasswordField.class, x -> true).setText("secret123"); field(p, 3).setText("000000"); });
        edt(() -> field(p, 0).setText(taken));
        edt(() -> button(p, "注 册").doClick());
        awaitStatus(p, "，可换一个用户名");
        edt(() -> { field(p, 0).setText(name); field(p, 3).setText(Stub.server.codeFor(email)); button(p, "注 册").doClick(); });
        awaitMain();
        assertEquals(email, App.config().getEmail());
    }

    @Test
    void forgotPasswordByEmailResetsIt() throws Exception {
        String name = Stub.name(), email = name + "@example.com";
        Stub.register(App.repo(), name, "secret123");
        App.repo().logout();
        ForgotPanel p = first(frame, ForgotPanel.class, x -> true);
        edt(() -> { field(p, 0).setText("nobody@example.com"); button(p, "获取验证码").doClick(); });
        awaitStatus(p, "该邮箱未注册");
        edt(() -> { field(p, 0).setText(email); button(p, "获取验证码").doClick(); });
        awaitStatus(p, "验证码已发送");
        edt(() -> { field(p, 1).setText(Stub.server.codeFor(email)); first(p, JPasswordField.class, x -> true).setText("short"); button(p, "重置密码").doClick(); });
        assertEquals("密码需 8-30 位", status(p));
        // Reset ends in a dialog, so the click goes through clickLater and Stub.answer checks the
        // dialog's message and answers with option 0.
        edt(() -> { first(p, JPasswordField.class, x -> true).setText("newsecret9"); Stub.clickLater(button(p, "重置密码")); });
        Stub.answer(pane -> assertTrue(String.valueOf(pane.getMessage()).contains("密码已重置")), 0);
        // A repository login with the new password, outside the UI, must yield a token.
        App.repo().login(name, "newsecret9");
        assertFalse(App.config().getToken().isEmpty());
    }
}
