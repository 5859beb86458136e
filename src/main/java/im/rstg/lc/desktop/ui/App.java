/*
 * Starts the client either as a command-line one-shot or as a Swing GUI, and keeps the shared
 * Config and ChatRepository in static fields that other screens read through config() and repo().
 * The GUI path sets the system look and feel, builds the config and repository, installs the
 * Markdown renderer into MessageView, and registers an auth-expiry listener. showMain pings the
 * server before opening the main window. Every window change goes through switchTo, which keeps
 * one current frame and, when the lc.screenshot property is set, saves that frame to a PNG and
 * exits.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.cli.OneShot;
import im.rstg.lc.desktop.net.AuthExpiredError;
import im.rstg.lc.desktop.net.AuthGuard;
import im.rstg.lc.desktop.net.ChatApi;
import im.rstg.lc.desktop.render.MdRenderer;
import im.rstg.lc.desktop.repo.ChatRepository;
import im.rstg.lc.desktop.repo.Config;
import im.rstg.lc.desktop.util.Async;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/** 入口：屏幕自检截图（-Dlc.screenshot=文件） + 窗口切换。 */
public class App {
    private static Config config;
    private static ChatRepository repo;
    /**
     * The frame on screen now; only switchTo writes it, and it is null until the first window
     * opens.
     */
    private static JFrame current;

    public static Config config() { return config; }
    public static ChatRepository repo() { return repo; }

    /** 渲染冒烟测试用：初始化 LAF + 仓库 + 渲染器，但不显示窗口。 */
    public static void initForSmoke() {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
        // The null checks let this run again, or after main, without replacing objects that
        // already exist.
        if (config == null) config = new Config();
        if (repo == null) repo = new ChatRepository(config);
        MessageView.renderer = (md, p, doc, fs) -> MdRenderer.render(md, p, doc, fs);
    }

    public static void main(String[] args) {
        // headless 模式：-nogui 走命令行
        if (args != null && args.length > 0 && ("-nogui".equalsIgnoreCase(args[0]) || "--nogui".equalsIgnoreCase(args[0]))) {
            // Only the first argument is checked, with one or two dashes and any case; OneShot's
            // result becomes the exit code, so no GUI setup runs.
            System.exit(OneShot.run(args));
        }
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}

        config = new Config();
        repo = new ChatRepository(config);
        // 注入富文本渲染器
        MessageView.renderer = (md, p, doc, fs) -> MdRenderer.render(md, p, doc, fs);

        // 登录失效统一处理：清登录并回登录界面
        AuthGuard.setListener(err -> {
            config.logout();
            // Logout runs on the listener's thread, while the window switch is queued onto the
            // Swing event thread.
            SwingUtilities.invokeLater(() -> showAuth(Constants.MSG_AUTH_EXPIRED));
        });

        SwingUtilities.invokeLater(() -> {
            System.out.println("LiteChat Desktop " + Constants.DESKTOP_VERSION + "  server=" + Constants.SERVER_HOST + ":" + Constants.SERVER_PORT);
            if (config.isLoggedIn()) showMain(); else showAuth(null);
        });
    }

    public static void showAuth(String info) {
        switchTo(new AuthFrame(info));
    }

    public static void showMain() {
        // 先确认服务器可达：不可达则回登录界面并提示
        Async.run(() -> { ChatApi.ping(config.getToken()); return null; },
            v -> switchTo(new MainFrame()),
            err -> {
                // Returning here stops a second auth frame from opening, because the listener has
                // already switched to one.
                if (err instanceof AuthExpiredError) return; // 已由监听处理回登录
                showAuth(Constants.MSG_SERVER_DOWN);
            });
    }

    private static void switchTo(JFrame next) {
        JFrame old = current;
        current = next;
        // The new frame is shown before the old one is disposed, so no window-free gap appears.
        next.setVisible(true);
        if (old != null) old.dispose();
        maybeSelfShot(next);
    }

    private static void maybeSelfShot(JFrame frame) {
        final String path = System.getProperty("lc.screenshot");
        if (path == null || path.isEmpty()) return;
        // This is a one-shot 2.5 s delay, and the process exits whether or not the capture worked;
        // Robot copies screen pixels inside the frame's bounds, so anything covering it is
        // captured too.
        Timer t = new Timer(2500, e -> {
            try {
                Rectangle r = frame.getBounds();
                BufferedImage img = new Robot().createScreenCapture(r);
                ImageIO.write(img, "png", new File(path));
                System.out.println("SELF-SHOT SAVED: " + path + "  " + r.width + "x" + r.height);
            } catch (Throwable t2) {
                System.out.println("SELF-SHOT FAILED: " + t2);
            }
            System.exit(0);
        });
        t.setRepeats(false);
        t.start();
    }
}
