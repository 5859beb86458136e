/*
 * Wraps a box tree as a fixed-size Swing component. A factory measures the tree with one shared
 * AwtFont and picks a scale, and the constructor then freezes the preferred size. Painting draws
 * the same tree through one shared AwtCanvas onto a scaled copy of the Graphics.
 */
package im.rstg.lc.desktop.render;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A Swing component that measures and draws a math box model at a given
 * size. Produced by {@link #forTex} and inserted into a JTextPane via
 * {@code insertComponent(...)}.
 */
public final class BoxComponent extends JComponent {

    private static final AwtFont FONT = new AwtFont();
    /**
     * Shared by every instance; each paint rebinds it to its own Graphics, so one draw pass has to
     * finish before another starts.
     */
    private static final AwtCanvas CANVAS = new AwtCanvas();
    /**
     * Blank pixels kept on every side of the box.
     */
    private static final int PAD = 2;

    private final MBox box;
    private final float scale;
    private final int argb;
    private final Dimension pref;

    private BoxComponent(MBox box, float scale, int argb) {
        this.box = box;
        this.scale = scale;
        this.argb = argb;
        // The box must already be measured. Example: width 100.3 at scale 1 gives ceil(100.3) + 4
        // = 105 pixels.
        int w = Math.max(1, (int) Math.ceil(box.width * scale) + PAD * 2);
        int h = Math.max(1, (int) Math.ceil(box.getHeight() * scale) + PAD * 2);
        this.pref = new Dimension(w, h);
        setOpaque(false);
    }

    // Builds a component for a TeX snippet; parse or measure failures propagate.
    public static BoxComponent forTex(String tex, float em, float maxWidth, int color) {
        MBox box = new TexParser(em).parse(tex);
        box.measure(FONT);
        // Shrink to the available width (never enlarge, never below 42%).
        // A pane width <= 8 means "don't fit", hence > 8.
        float scale = 1f;
        // Example: maxWidth 300 with a box 500 wide gives scale 0.6; a box 1000 wide would give
        // 0.3, which is raised to 0.42 and so still overflows.
        if (maxWidth > 8f && box.width > maxWidth) {
            scale = Math.max(0.42f, maxWidth / box.width);
        }
        return new BoxComponent(box, scale, color);
    }

    public static BoxComponent forTable(TableBox table, int argb) {
        table.measure(FONT);
        return new BoxComponent(table, 1f, argb);
    }

    @Override
    public Dimension getPreferredSize() {
        return pref;
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum equal the preferred size, so layouts neither stretch nor squeeze the
        // box.
        return pref;
    }

    @Override
    public Dimension getMaximumSize() {
        return pref;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy so the hints and scale never reach the Graphics that Swing hands on to
        // other components; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.scale(scale, scale);
        CANVAS.bind(g);
        // The baseline is placed ascent below the padding, so the top of the box lands at PAD in
        // scaled space.
        box.draw(CANVAS, PAD, PAD + box.ascent, argb);
        g.dispose();
    }
}
