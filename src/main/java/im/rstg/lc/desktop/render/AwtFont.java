/*
 * Measures strings for the box layout with AWT fonts, mapping a small integer font id to a family
 * and style that AwtCanvas also uses when drawing. One 12-point base Font per id is cached and
 * derived to the requested pixel size on every call.
 */
package im.rstg.lc.desktop.render;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link MFont} metrics backed by AWT {@link Font}. Base fonts are cached per
 * font id and derived per size.
 */
final class AwtFont implements MFont {

    /**
     * Identity transform with antialiasing and fractional metrics, the same hints BoxComponent
     * sets when painting.
     */
    static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * Filled lazily by base(); entries are never removed.
     */
    private final Map<Integer, Font> base = new HashMap<>();

    private Font base(int fontId) {
        Font f = base.get(fontId);
        if (f == null) {
            f = new Font(family(fontId), awtStyle(fontId), 12);
            base.put(fontId, f);
        }
        return f;
    }

    private Font of(int fontId, float px) {
        return base(fontId).deriveFont(px);
    }

    @Override
    public float width(String s, float px, int fontId) {
        if (s == null || s.isEmpty())
            return 0;
        return (float) of(fontId, px).getStringBounds(s, FRC).getWidth();
    }

    @Override
    public void bounds(String s, float px, int fontId, float[] out) {
        if (s == null || s.isEmpty()) {
            out[0] = 0;
            out[1] = 0;

            return;
        }
        Rectangle2D r = of(fontId, px).createGlyphVector(FRC, s).getVisualBounds();
        if (r == null) {
            out[0] = 0;
            out[1] = 0;

            return;
        }
        // out0 = ink above the baseline, out1 = ink below the baseline (both >= 0)
        out[0] = Math.max(0f, (float) -r.getY());
        out[1] = Math.max(0f, (float) (r.getY() + r.getHeight()));
    }

    static String family(int fontId) {
        // MONO and SANS select monospaced and sans-serif; every other id, negative ones included,
        // falls back to serif.
        return switch (fontId) {
            case MStyle.MONO -> Font.MONOSPACED;
            case MStyle.SANS -> Font.SANS_SERIF;
            default -> Font.SERIF;
        };
    }

    static int awtStyle(int fontId) {
        // Only the italic and bold styles carry an AWT style; MONO and SANS therefore always come
        // out plain.
        return switch (fontId) {
            case MStyle.ITALIC -> Font.ITALIC;
            case MStyle.BOLD -> Font.BOLD;
            case MStyle.BOLD_ITALIC -> Font.BOLD | Font.ITALIC;
            default -> Font.PLAIN;
        };
    }
}
