/*
 * Launches App.main against the Stub server and watches which window is showing, reading the login
 * window's status through loginStatus or waiting for a MainFrame. One test walks four starts in
 * order: no saved login, a saved login, a login expired by a password change from another session,
 * and a stopped server. Each stage relies on the state the one before it left. The other test
 * builds a MainFrame directly and drives its title bar and Escape binding with synthetic events on
 * the event thread.
 */
package im.rstg.lc.desktop.ui;

import static im.rstg.lc.desktop.Stub.edt;
import static im.rstg.lc.desktop.Stub.first;
import static im.rstg.lc.desktop.Stub.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.repo.ChatRepository;
import im.rstg.lc.desktop.repo.Config;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** App's start as a user runs it: which window opens, and what sends the user back to login. */
class AppStartTest {

    @BeforeAll
    static void server() throws Exception {
        Stub.start(16, 2);
    }

    @AfterEach
    void close() {
        Stub.closeWindows();
    }

    /** The login window's message, or null while no login window shows. */
    private static String loginStatus() {
        for (Window w : Window.getWindows()) {
            // Only a showing AuthFrame counts, and the status of its first LoginPanel is returned.
            if (w instanceof AuthFrame && w.isShowing()) return status(first((AuthFrame) w, LoginPanel.class, x -> true));
        }
        return null;
    }

    private static void awaitLogin(String message) throws InterruptedException {
        Stub.await(() -> message.equals(loginStatus()), "the login window with " + message);
    }

    @Test
    void startOpensLoginOrMainAndFallsBackToLogin() throws Exception {
        App.main(new String[0]);
        // With no saved login the login window opens with a status of a single space.
        awaitLogin(" ");
        close();

        // Registers through a fresh repository and config, after which the next start opens
        // MainFrame.
        Stub.register(new ChatRepository(new Config()), Stub.name(), "secret123");
        App.main(new String[0]);
        Stub.showing(MainFrame.class);

        // Another session changes the password, so this login expires on its next request.
        ChatRepository other = new ChatRepository(new Config());
        other.login(App.config().getUsername(), "secret123");
        other.changePassword("secret123", "secret456");
        MainFrame main = Stub.showing(MainFrame.class);
        // Refresh sends a request with the old token, which now fails, so the app returns to login
        // with the expired message and a logged-out config.
        edt(() -> Stub.button(main, "刷新").doClick());
        awaitLogin(Constants.MSG_AUTH_EXPIRED);
        assertFalse(App.config().isLoggedIn());
        close();

        // Logs in again with the new password before the last start; with the server stopped, that
        // start falls back to login with the server-down message.
        new ChatRepository(new Config()).login(other.config().getUsername(), "secret456");
        Stub.server.stop();
        App.main(new String[0]);
        awaitLogin(Constants.MSG_SERVER_DOWN);
    }

    @Test
    void titleBarDragsAndEscClosesTheMainWindow() throws Exception {
        App.initForSmoke();
        MainFrame[] f = {null};
        edt(() -> { f[0] = new MainFrame(); f[0].setVisible(true); });
        TitleBar bar = first(f[0], TitleBar.class, x -> true);
        Point[] at = new Point[2];
        edt(() -> {
            at[0] = f[0].getLocation();
            // A press at (5,5) and a drag to (45,25) in bar coordinates must move the frame by the
            // 40 by 20 difference.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5,
                    at[0].x + 5, at[0].y + 5, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 45, 25,
                    at[0].x + 45, at[0].y + 25, 1, false, MouseEvent.NOBUTTON));
            at[1] = f[0].getLocation();
        });
        assertEquals(new Point(at[0].x + 40, at[0].y + 20), at[1]);
        edt(() -> {
            JComponent root = (JComponent) f[0].getContentPane();
            Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            // Runs the action bound to Escape in the content pane's focused-window input map;
            // afterwards the frame must no longer be displayable.
            root.getActionMap().get(key).actionPerformed(null);
        });
        assertFalse(f[0].isDisplayable());
    }
}
