/*
 * Runs blocking work on a shared pool of four daemon threads and posts the outcome back to the
 * Swing event thread. Results go to onResult and throwables go to onError, each through
 * invokeLater. The Runnable overload adapts to the Callable form, and submit is fire-and-forget.
 */
package im.rstg.lc.desktop.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** 后台线程执行器：网络请求与 UI 回调在正确线程中执行。 */
public final class Async {
    private Async() {}

    /**
     * Daemon threads keep pending requests from stopping the JVM from exiting. All of them share
     * the name "lc-net".
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "lc-net"); t.setDaemon(true); return t;
    });

    /** 后台执行 task，完成后切回 EDT 调 onResult / onError。 */
    public static <T> void run(Callable<T> task,
                               Consumer<T> onResult, Consumer<Throwable> onError) {
        POOL.submit(() -> {
            try {
                T r = task.call();
                // A null callback drops the outcome silently. Callbacks run later on the EDT, so
                // an exception a callback throws is not routed to onError.
                if (onResult != null) SwingUtilities.invokeLater(() -> onResult.accept(r));
            } catch (Throwable t) {
                if (onError != null) SwingUtilities.invokeLater(() -> onError.accept(t));
            }
        });
    }

    public static void run(Runnable task, Runnable onDone, Consumer<Throwable> onError) {
        // Wraps the task as a Callable that returns null, and adapts onDone to ignore that null.
        run(() -> { task.run(); return null; }, onDone == null ? null : o -> onDone.run(), onError);
    }

    /** 简单提交，不关心回调。 */
    public static void submit(Runnable r) { POOL.submit(r); }
}
