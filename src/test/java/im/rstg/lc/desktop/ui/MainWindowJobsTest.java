/*
 * Drives the real main window through Swing and checks what it shows against the repository and
 * config that App exposes. One server is started for the whole class, and each test registers a
 * fresh user, whose name the window then shows as logged in. All windows are closed after every
 * test. A button that opens a dialog is clicked with Stub.clickLater, and the option pane it
 * raises is filled and confirmed by Stub.answer. Changes that arrive from worker threads are
 * waited for with Stub.await rather than read at once.
 */
package im.rstg.lc.desktop.ui;

import static im.rstg.lc.desktop.Stub.button;
import static im.rstg.lc.desktop.Stub.edt;
import static im.rstg.lc.desktop.Stub.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.model.ConversationDto;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window and its dialogs: conversation list, new/delete, logout, profile, settings, update. */
class MainWindowJobsTest {
    private String name;
    private MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        Stub.start(16, 2);
        App.initForSmoke();
    }

    @BeforeEach
    void login() {
        name = Stub.name();
        Stub.register(App.repo(), name, "secret123");
    }

    @AfterEach
    void close() {
        Stub.closeWindows();
    }

    private MainFrame open() throws InterruptedException {
        // The window is built and shown on the event thread, and the field is set so that list()
        // and the other lookups can search it.
        edt(() -> { frame = new MainFrame(); frame.setVisible(true); });
        return frame;
    }

    /**
     * The cast is unchecked because first returns a raw JList. The first JList found is taken to
     * be the conversation list.
     */
    @SuppressWarnings("unchecked")
    private JList<ConversationDto> list() { return first(frame, JList.class, x -> true); }

    @Test
    void listSelectRefreshNewAndDelete() throws Exception {
        App.repo().createConversation("第一个");
        open();
        // Waiting for a ChatPanel as well as one list entry checks that the only conversation is
        // opened, not just listed.
        Stub.await(() -> list().getModel().getSize() == 1 && first(frame, ChatPanel.class, x -> true) != null, "the list and its chat");
        assertTrue(Stub.all(frame, javax.swing.JLabel.class).stream().anyMatch(l -> ("已登录：" + name).equals(l.getText())));

        App.repo().createConversation("第二个");
        edt(() -> button(frame, "刷新").doClick());
        Stub.await(() -> list().getModel().getSize() == 2, "the refreshed list");

        Stub.clickLater(button(frame, "＋"));
        // A title of only spaces counts as blank, so the new conversation must get the default
        // title 新对话. A count of exactly one shows that a single conversation was created.
        Stub.answer(p -> p.setInputValue("   "), JOptionPane.OK_OPTION);
        Stub.await(() -> list().getModel().getSize() == 3, "the new conversation");
        assertEquals(1, App.repo().getConversations().conversations.stream().filter(c -> c.title.equals("新对话")).count());

        // Whatever is selected when 删除 is clicked is the conversation expected to disappear from
        // the server.
        ConversationDto doomed = list().getSelectedValue();
        Stub.clickLater(button(frame, "删除"));
        Stub.answer(p -> { }, JOptionPane.OK_OPTION);
        Stub.await(() -> list().getModel().getSize() == 2, "the deletion");
        assertTrue(App.repo().getConversations().conversations.stream().noneMatch(c -> c.id.equals(doomed.id)));
    }

    @Test
    void logoutAsksThenShowsLogin() throws Exception {
        open();
        Stub.clickLater(button(frame, "退出"));
        Stub.answer(p -> { }, JOptionPane.OK_OPTION);
        Stub.showing(AuthFrame.class);
        assertFalse(App.config().isLoggedIn());
    }

    @Test
    void profileBindsAChangesPasswordAndLogsOut() throws Exception {
        open();
        Stub.clickLater(button(frame, "个人中心"));
        ProfileDialog d = Stub.showing(ProfileDialog.class);
        Stub.await(() -> Stub.all(d, javax.swing.JLabel.class).stream().anyMatch(l -> l.getText().contains(name + "@example.com")), "the profile");

        // The phone number is 137 plus eight digits taken from nanoTime, so it changes from run to
        // run. For example, 1234567890123 % 100000000 gives 67890123, which makes 13767890123. The
        // %08d pads small remainders, so the number always has 11 digits.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000);
        Stub.clickLater(button(d, "绑定 / 更改手机号"));
        Stub.answer(p -> {
            // The text fields are taken in container order: the first holds the phone number and
            // the second the code.
            java.util.List<JTextField> f = Stub.all(p, JTextField.class);
            f.get(0).setText(phone);
            button(p, "获取验证码").doClick();
            // The code reaches the stand-in's console from a worker thread.
            for (int i = 0; i < 100 && Stub.server.codeFor(phone) == null; i++) {
                try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            f.get(1).setText(Stub.server.codeFor(phone));
        }, JOptionPane.OK_OPTION);
        Stub.answer(p -> assertEquals("已更新", p.getMessage()), JOptionPane.OK_OPTION);
        assertEquals(phone, App.repo().getUserInfo().phone);
        Stub.await(() -> Stub.all(d, javax.swing.JLabel.class).stream().anyMatch(l -> l.getText().contains(phone)), "the new phone");

        Stub.clickLater(button(d, "修改密码"));
        Stub.answer(p -> {
            java.util.List<JPasswordField> f = Stub.all(p, JPasswordField.class);
            f.get(0).setText("secret123");
            f.get(1).setText("secret789");
        }, JOptionPane.OK_OPTION);
        Stub.answer(p -> assertTrue(String.valueOf(p.getMessage()).contains("密码已修改")), JOptionPane.OK_OPTION);
        // Logging in with the new password checks that the change reached the server and not just
        // the dialog.
        App.repo().login(name, "secret789");

        // No answer is given here, because 退出登录 in the profile dialog is expected to log out
        // without asking, unlike 退出 in the main window.
        edt(() -> button(d, "退出登录").doClick());
        Stub.showing(AuthFrame.class);
        assertFalse(App.config().isLoggedIn());
    }

    @Test
    void settingsAreSavedAndUsedByTheNextChat() throws Exception {
        App.repo().createConversation("字号");
        open();
        Stub.clickLater(button(frame, "设置"));
        SettingsDialog d = Stub.showing(SettingsDialog.class);
        edt(() -> {
            first(d, JRadioButton.class, r -> r.getText().equals("特大")).doClick();
            // The assertions below rely on 特大 meaning a font scale of 1.30 and on combo index 4
            // meaning four input lines.
            first(d, JComboBox.class, x -> true).setSelectedIndex(4);
            button(d, "确定").doClick();
        });
        assertEquals(1.30, App.config().getFontScale());
        assertEquals(4, App.config().getInputLines());
        // Clearing first forces a real selection change, because selecting the index that is
        // already selected fires no selection event. This makes the chat panel rebuild with the
        // new settings.
        edt(() -> { list().clearSelection(); list().setSelectedIndex(0); });
        JTextArea input = first(first(frame, ChatPanel.class, x -> true), JTextArea.class, x -> true);
        assertEquals(4, input.getRows());
        // The expected size is the base font size times 1.30, rounded, with a tolerance of 1. For
        // example, a base of 14 gives 18.2, which rounds to 18.
        assertEquals(Math.round(Theme().getSize() * 1.30f), input.getFont().getSize(), 1);
    }

    private static java.awt.Font Theme() { return im.rstg.lc.desktop.util.Theme.baseFont(); }

    @Test
    void updateShowsNewerEqualOrFailure() throws Exception {
        open();
        String[] texts = new String[3];
        // There are three rounds: 0.2.0 is expected to be newer than the running version, the
        // second round uses the running version itself, and null means no manifest file at all.
        String[] versions = {"0.2.0", Constants.DESKTOP_VERSION, null};
        for (int i = 0; i < 3; i++) {
            if (versions[i] != null) {
                // The regex replaces only the desktop_latest value and copies the rest of the
                // template unchanged.
                Files.writeString(Stub.home.resolve("release.json"), Files.readString(Paths.get("stubs/release.json"))
                        .replaceAll("\"desktop_latest\": \"[^\"]*\"", "\"desktop_latest\": \"" + versions[i] + "\""));
            } else {
                // With the file gone, the third round's check must end in 检查失败.
                Files.delete(Stub.home.resolve("release.json"));
            }
            Stub.clickLater(button(frame, "更新"));
            UpdateDialog d = Stub.showing(UpdateDialog.class);
            JTextArea area = first(d, JTextArea.class, x -> true);
            Stub.await(() -> !area.getText().contains("正在检查"), "the check");
            // The text and the download button's state are joined with "|", so each assertion can
            // check both, the state through endsWith.
            texts[i] = area.getText() + "|" + button(d, "前往下载").isEnabled();
            edt(d::dispose);
        }
        assertTrue(texts[0].contains("发现新版本") && texts[0].contains("大小：5 MB") && texts[0].endsWith("true"), texts[0]);
        assertTrue(texts[1].contains("已是最新版本") && texts[1].endsWith("false"), texts[1]);
        assertTrue(texts[2].contains("检查失败"), texts[2]);
    }
}
