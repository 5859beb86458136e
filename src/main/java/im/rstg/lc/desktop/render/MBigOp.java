/*
 * Lays out a large operator glyph, sized at glyphScale times em, with optional scripts. Without
 * limits the scripts sit to the right of the glyph, their baselines moved by half the glyph's
 * ascent and descent; with limits they are centered above and below it. measure fills in the
 * metrics and the gap that draw reads, so it has to run first. withScripts attaches scripts by
 * building a new operator with the same symbol and settings.
 */
package im.rstg.lc.desktop.render;

/** A large operator with optional scripts; they sit centered above/below when
        {@code limits} is set, else to the right like a super/subscript. */
final class MBigOp extends MBox {

    final String sym;
    /**
     * Either may be null; withScripts leaves this object unchanged.
     */
    MBox sup, sub;

    final float em;

    final boolean limits;

    final float glyphScale;

    private final MText glyph;

    private float gap = 0f;

    MBigOp(String sym, MBox sup, MBox sub, float em, boolean limits, float glyphScale) {
        this.sym = sym;
        this.sup = sup;
        this.sub = sub;
        this.em = em;
        this.limits = limits;
        this.glyphScale = glyphScale;
        this.glyph = new MText(sym, em * glyphScale, MStyle.ROMAN);
        this.cls = MClass.BIGOP;
    }

    MBigOp withScripts(MBox sup, MBox sub) {
        return new MBigOp(sym, sup, sub, em, limits, glyphScale);
    }

    @Override
    void measure(MFont f) {
        glyph.measure(f);
        // Spacing unit of 0.08 em: at em 20 it is 1.6, and right-side scripts start 2.6 gaps
        // (4.16) after the glyph.
        gap = em * 0.08f;
        MBox sup = this.sup, sub = this.sub;

        if (!limits) {
            float w = glyph.width, a = glyph.ascent, d = glyph.descent;
            // suA and suD are the sup and sub baseline offsets from the glyph baseline; a script
            // grows the box only when it reaches past the glyph, e.g. glyph ascent 20 and sup
            // ascent 12 give a = max(20, 10 + 12) = 22.
            float scriptW = 0f, suA = glyph.ascent * 0.5f, suD = glyph.descent * 0.5f;

            if (sup != null) {
                sup.measure(f);
                scriptW = sup.width;
                if (suA + sup.ascent > a)
                    a = suA + sup.ascent;
            }
            if (sub != null) {
                sub.measure(f);
                if (sub.width > scriptW)
                    scriptW = sub.width;
                if (suD + sub.descent > d)
                    d = suD + sub.descent;
            }
            // The script column is as wide as the wider script; with no scripts, or only
            // zero-width ones, no gap is added.
            if (scriptW > 0f)
                w += gap * 2.6f + scriptW;

            set(w, a, d);
            return;
        }

        // limits: sup above, sub below, glyph in the middle
        float supW = 0f, subW = 0f;

        if (sup != null) {
            sup.measure(f);
            supW = sup.width;
        }
        if (sub != null) {
            sub.measure(f);
            subW = sub.width;
        }
        float w = Math.max(glyph.width, Math.max(supW, subW));
        // Each present limit adds its full height plus one gap on its own side of the glyph.
        float a = glyph.ascent + (sup != null ? sup.getHeight() + gap : 0f);
        float d = glyph.descent + (sub != null ? sub.getHeight() + gap : 0f);
        set(w, a, d);
    }

    @Override
    void draw(MCanvas c, float x, float y, int color) {
        MBox sup = this.sup, sub = this.sub;

        if (!limits) {
            glyph.draw(c, x, y, color);
            float sx = x + glyph.width + gap * 2.6f;
            if (sup != null)
                sup.draw(c, sx, y - glyph.ascent * 0.5f, color);
            if (sub != null)
                sub.draw(c, sx, y + glyph.descent * 0.5f, color);
            return;
        }

        // The glyph and both limits are centered within the box width, so they share one vertical
        // center line.
        float gx = x + (width - glyph.width) / 2f;
        float cy = y - glyph.ascent;

        if (sup != null) {
            // The sup's bottom edge sits one gap above the glyph, the room measure reserved.
            float by = cy - gap - sup.getHeight();
            sup.draw(c, x + (width - sup.width) / 2f, by + sup.ascent, color);
        }

        glyph.draw(c, gx, y, color);

        if (sub != null) {
            // The sub's top edge sits one gap below the glyph's descent, which is the room measure
            // reserved.
            cy = y + glyph.descent + gap + sub.ascent;
            sub.draw(c, x + (width - sub.width) / 2f, cy, color);
        }
    }
}
