/*
 * Runs three developer tools' main methods and checks each prints its OK line: two run in this JVM
 * with System.out captured, and WrapSmoke runs in a child JVM whose output and exit code are read.
 */
package im.rstg.lc.desktop.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The three developer tools that need no server, run as a developer runs them. */
class ToolSmokeTest {

    interface Main { void run() throws Exception; }

    /**
     * Swaps System.out for a UTF-8 buffer while main runs and restores it in finally, so the real
     * stream returns even when run throws; anything other threads print meanwhile also lands in
     * the buffer.
     */
    static String captureOut(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void texSmokeWritesItsPreview() throws Exception {
        File png = new File("target/tex-smoke/preview.png");
        // Deleting the old preview first makes the image check depend on a file this run wrote.
        png.delete();
        String out = captureOut(() -> TexSmoke.main(new String[] {png.getPath()}));
        assertTrue(out.contains("TEX SMOKE OK"), out);
        assertTrue(ImageIO.read(png).getHeight() > 100);
    }

    @Test
    void uiSmokePaintsOffScreen() throws Exception {
        String out = captureOut(() -> UiSmoke.main(new String[0]));
        assertTrue(out.contains("UI SMOKE OK"), out);
    }

    @Test
    void wrapSmokeChecksBubbles() throws Exception {
        // WrapSmoke ends with System.exit, so it runs in a child JVM.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), WrapSmoke.class.getName())
                .redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block the child; stderr is
        // merged in and shows in the assertion message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("WRAP SMOKE OK"), out);
    }
}
