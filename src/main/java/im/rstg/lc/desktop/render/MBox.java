/*
 * Base of the box tree. measure fills in width, ascent and descent from the children up, and draw
 * relies on those values, so every box must be measured before it is drawn. Until then all three
 * metrics are 0.
 */
package im.rstg.lc.desktop.render;

/**
 * Base box. Each box carries a metric width/ascent/descent, a math
 * {@link MClass}, a measure() pass and a draw() pass that paints itself at an
 * origin. Shapes are emitted against {@link MCanvas}.
 */
abstract class MBox {

    /**
     * One of the MClass constants; subclasses that need another set it in their constructor.
     */
    int cls = MClass.ORD;

    /** Bounding metrics (logical pixels), valid after measure(). */
    public float width = 0f, ascent = 0f, descent = 0f;

    public float getHeight() {
        return ascent + descent;
    }

    /** Measure children then set own metrics from the font context. */
    abstract void measure(MFont f);

    /**
     * Paint at origin (x, baselineY), with ascent above the baseline and descent
     * below it, in the given color.
     */
    abstract void draw(MCanvas c, float x, float baselineY, int color);

    /**
     * Stores the metrics, each passed through {@code MM.pos}.
     */
    protected void set(float w, float a, float d) {
        width = MM.pos(w);
        ascent = MM.pos(a);
        descent = MM.pos(d);
    }
}
