/*
 * Starts one LiteChatServer per JVM with a fresh home under target and points user.home and the
 * litechat properties at it. start must run before Constants loads, because Constants reads those
 * properties. The rest are Swing lookups used by the UI tests. await polls a condition on the EDT
 * every 50 ms for up to 15 s. showing and answer build on it to find windows and option panes, and
 * all, first and button walk component trees.
 */
package im.rstg.lc.desktop;

import im.rstg.lc.desktop.repo.ChatRepository;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.LiteChatServer;

/**
 * Test helper: the stand-in server on free ports with a fresh home, and small lookups in Swing
 * component trees. Each test class runs in a JVM of its own, so {@link #start} comes before
 * anything reads Constants.
 */
public final class Stub {
    private Stub() {}

    /**
     * Shared by every test in the JVM; set once by start.
     */
    public static LiteChatServer server;
    public static Path home;
    private static final AtomicInteger NAMES = new AtomicInteger();

    /**
     * Synchronized and idempotent: later calls return the first server whatever arguments they
     * pass.
     */
    public static synchronized LiteChatServer start(int maxConn, long paceMs) throws Exception {
        if (server != null) return server;
        // Each run gets a new home directory inside the build's target folder.
        home = Files.createTempDirectory(Files.createDirectories(Paths.get("target").toAbsolutePath()), "home");
        System.setProperty("user.home", home.toString());
        // Both ports are passed as 0, and the ports actually used are read back through port() and
        // webPort().
        server = LiteChatServer.start(0, 0, maxConn, paceMs, home.resolve("release.json"));
        System.setProperty("litechat.host", "127.0.0.1");
        System.setProperty("litechat.port", String.valueOf(server.port()));
        System.setProperty("litechat.webbase", "http://127.0.0.1:" + server.webPort());
        // If Constants loaded before the properties were set, its port would differ from the
        // server's, so this fails at once.
        if (Constants.SERVER_PORT != server.port()) throw new IllegalStateException("Constants loaded too early");
        return server;
    }

    /** A fresh username of 6-20 characters. */
    public static String name() { return "user" + System.nanoTime() % 100000 + "x" + NAMES.incrementAndGet(); }

    /** Registers name by e-mail through repo, leaving it logged in there. */
    public static ChatRepository register(ChatRepository repo, String name, String password) {
        // The address is derived from the name, so each fresh name also has a fresh e-mail.
        String email = name + "@example.com";
        repo.sendCode("email", "register", email, name);
        // The verification code is read from the server instead of a mailbox, then used to
        // register and log in.
        repo.register(name, password, server.codeFor(email), name, email, null);
        return repo;
    }

    public static void await(BooleanSupplier cond, String what) throws InterruptedException {
        // Fixed 15 s deadline, checked between 50 ms sleeps.
        long end = System.currentTimeMillis() + 15000;
        // The condition is evaluated on the EDT so that Swing state is read on the thread that
        // owns it.
        while (!onEdt(cond)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static boolean onEdt(BooleanSupplier cond) {
        // A one-element array lets the lambda hand its result back to this thread.
        boolean[] r = {false};
        edt(() -> r[0] = cond.getAsBoolean());
        return r[0];
    }

    public static void edt(Runnable r) {
        try {
            // Runs directly when already on the EDT, because invokeAndWait may not be called from
            // the EDT itself.
            if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // Wraps checked exceptions such as InterruptedException or InvocationTargetException,
            // so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void closeWindows() {
        // Window.getWindows also returns hidden windows, so these are disposed too.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** Clicks later on the EDT, for buttons that open a modal dialog. */
    public static void clickLater(AbstractButton b) { SwingUtilities.invokeLater(b::doClick); }

    /**
     * Depth first, parent before children; a matching container is still searched for nested
     * matches.
     */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container) k, type));
        }
        return out;
    }

    public static <T> T first(Container c, Class<T> type, Predicate<T> p) {
        for (T t : all(c, type)) if (p.test(t)) return t;
        // Fails the test instead of returning null when nothing matches.
        throw new AssertionError("no " + type.getSimpleName() + " found");
    }

    public static AbstractButton button(Container c, String text) {
        return first(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    public static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        Object[] found = {null};
        await(() -> {
            // The last matching showing window in Window.getWindows order wins.
            for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) found[0] = w;
            return found[0] != null;
        }, "a showing " + type.getSimpleName());
        return type.cast(found[0]);
    }

    /** The last label of a panel: the status line of the login, register and forgot cards. */
    public static String status(Container c) {
        List<javax.swing.JLabel> labels = all(c, javax.swing.JLabel.class);
        // Assumes at least one label; a panel with none throws IndexOutOfBoundsException.
        return labels.get(labels.size() - 1).getText();
    }

    /** Waits for the next option pane, lets fill work on it, then answers it with value. */
    public static JOptionPane answer(java.util.function.Consumer<JOptionPane> fill, Object value) throws InterruptedException {
        JOptionPane[] found = {null};
        await(() -> {
            for (Window w : Window.getWindows()) {
                // Takes the first option pane of each showing dialog; when several dialogs show,
                // the last one checked wins.
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
                    found[0] = all((JDialog) w, JOptionPane.class).get(0);
                }
            }
            return found[0] != null;
        }, "an option pane");
        JOptionPane pane = found[0];
        Window d = SwingUtilities.getWindowAncestor(pane);
        edt(() -> {
            fill.accept(pane);
            // fill and setValue run on the EDT; setting the value is what answers and closes the
            // pane.
            pane.setValue(value);
        });
        // Waiting for the dialog to hide keeps the next answer call from finding the same pane
        // again.
        await(() -> !d.isShowing(), "the dialog to close");
        return pane;
    }
}
