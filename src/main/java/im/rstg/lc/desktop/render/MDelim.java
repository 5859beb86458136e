/*
 * Measures a delimiter glyph against a body box and draws only the glyph, scaled so its height
 * covers the body. The body is measured here but never drawn by this class.
 */
package im.rstg.lc.desktop.render;

/**
 * Delimiter glyph stretched vertically to cover a content box. When stretched,
 * the glyph is also narrowed by 1/sqrt of the vertical factor, but never below
 * 72% of its width.
 */
final class MDelim extends MBox {

    private final MText glyph;
    private final MBox body;
    private final float em;

    private float sy = 1f, sx = 1f;
    /** How far the stretched glyph's baseline sits below the box baseline. */
    private float shift = 0f;

    MDelim(String delim, MBox body, float em) {
        this.glyph = new MText(delim, em, MStyle.ROMAN);
        this.body = body;
        this.em = em;
        this.cls = MClass.OPEN;
    }

    @Override
    void measure(MFont f) {
        body.measure(f);
        glyph.measure(f);
        float need = body.getHeight() + em * 0.04f;
        // Example: glyph height 20, body height 50 and em 20 give need 50.8, sy 2.54, and sx =
        // max(0.72, 0.627) = 0.72.
        sy = glyph.getHeight() > 0.1f ? Math.max(1f, need / glyph.getHeight()) : 1f;
        sx = sy > 1.02f ? Math.max(0.72f, (float) (1.0 / Math.sqrt(sy))) : 1f;

        float w = glyph.width * sx;
        // Stretched, the glyph spans the content box plus 0.02 em on each side.
        shift = sy > 1.02f ? glyph.ascent * sy - body.ascent - em * 0.02f : 0f;
        float a = Math.max(glyph.ascent * sy - shift, body.ascent);
        float d = Math.max(glyph.descent * sy + shift, body.descent);

        set(w, a, d);
    }

    @Override
    void draw(MCanvas c, float x, float base, int color) {
        // Stretches up to 2% are drawn unscaled, the same threshold that keeps sx at 1.
        if (sy <= 1.02f) {
            glyph.draw(c, x, base, color);
            return;
        }

        c.save();
        // Translating to the shifted baseline before scaling lays the stretched glyph over the
        // content box.
        c.translate(x, base + shift);
        c.scale(sx, sy); // translate->scale->draw(0,0)
        glyph.draw(c, 0f, 0f, color);
        c.restore();
    }
}
