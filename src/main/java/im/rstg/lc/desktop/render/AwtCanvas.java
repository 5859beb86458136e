/*
 * Adapts the box tree's drawing calls onto one Graphics2D that is rebound before every paint pass.
 * Every call is ignored until bind has supplied a Graphics2D. Colors are taken as packed ARGB
 * ints, alpha included.
 */
package im.rstg.lc.desktop.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link MCanvas} realized on a {@link Graphics2D} with a save/restore transform
 * stack (used by stretched delimiters).
 */
final class AwtCanvas implements MCanvas {

    private Graphics2D g;
    /**
     * Transforms pushed by save and popped by restore, innermost last; restore on an empty stack
     * does nothing.
     */
    private final List<AffineTransform> stack = new ArrayList<>();

    // Bind the canvas to the target Graphics2D for the current paint pass.
    void bind(Graphics2D g) {
        this.g = g;
        // Dropping leftover entries keeps a restore in this pass from applying a transform saved
        // from an earlier Graphics2D.
        stack.clear();
    }

    @Override
    public void save() {
        if (g == null)
            return;
        stack.add(g.getTransform());
    }

    @Override
    public void restore() {
        if (g == null || stack.isEmpty())
            return;
        g.setTransform(stack.remove(stack.size() - 1));
    }

    @Override
    public void translate(float dx, float dy) {
        if (g != null)
            g.translate(dx, dy);
    }

    @Override
    public void scale(float sx, float sy) {
        if (g != null)
            g.scale(sx, sy);
    }

    @Override
    public void drawText(String text, float x, float baselineY, float px, int fontId, int color) {
        if (g == null || text == null || text.isEmpty())
            return;
        // The font is built as AwtFont builds it, a 12 pt base derived to the float pixel size, so
        // drawn glyphs match the measured ones.
        Font f = new Font(AwtFont.family(fontId), AwtFont.awtStyle(fontId), 12).deriveFont(px);
        g.setFont(f);
        g.setColor(new Color(color, true));
        g.drawString(text, x, baselineY);
    }

    @Override
    public void fillRect(float x1, float y1, float x2, float y2, int color) {
        if (g == null || x2 <= x1 || y2 <= y1)
            return;
        g.setColor(new Color(color, true));
        // Corners are rounded to whole pixels and each side is kept at least 1, so a thin rule
        // such as y1=10.2, y2=10.6 still paints one pixel row.
        g.fillRect(Math.round(x1), Math.round(y1), Math.max(1, Math.round(x2 - x1)), Math.max(1, Math.round(y2 - y1)));
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, float width, int color) {
        if (g == null)
            return;
        g.setColor(new Color(color, true));
        // Line widths below one pixel are widened to 1.
        g.setStroke(new BasicStroke(width < 1 ? 1f : width));
        g.drawLine(Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2));
    }
}
