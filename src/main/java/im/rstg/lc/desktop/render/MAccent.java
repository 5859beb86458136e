/*
 * Lays out an accent over or under a base box. measure reserves room above or below the base for
 * either a rule or a three-quarter-size mark, and draw centers the base and places the rule or
 * mark in that room. draw reads the thickness, shift and mark box that measure computes, so
 * measure has to run first.
 */
package im.rstg.lc.desktop.render;

/**
 * An accent or rule over (or under) a base: plain overline/underline is drawn
 * as a filled rule, other accents as a smaller mark centered on the base.
 */
final class MAccent extends MBox {

    private final String mark; // accent text, or null for overline/underline
    private final MBox base;

    private final float em;

    private final boolean under;

    private MBox markBox = null;

    /**
     * Rule thickness and gap to the base; em 20 gives thick 1.1 and shift 1.2, and any em below
     * about 18.2 keeps thick at 1.
     */
    private float thick = 1f, shift = 0f;

    MAccent(String mark, MBox base, float em, boolean under) {
        this.mark = mark;
        this.base = base;
        this.em = em;
        this.under = under;
    }

    @Override
    void measure(MFont f) {
        base.measure(f);
        thick = Math.max(1f, em * 0.055f);
        shift = em * 0.06f;

        // Without a mark the box is widened by 0.04 em, and the rule spans that full width,
        // slightly past the centered base.
        if (mark == null) {
            if (under) {
                // underline below base
                set(base.width + em * 0.04f, base.ascent, base.descent + thick + shift);
            } else {
                // overline above base
                set(base.width + em * 0.04f, base.ascent + thick + shift, base.descent);
            }

            return;
        }

        MText m = new MText(mark, em * 0.75f, MStyle.ROMAN);
        m.measure(f);
        markBox = m;

        if (under) {
            set(Math.max(base.width, m.width), base.ascent, base.descent + shift + m.getHeight());
        } else {
            set(Math.max(base.width, m.width), base.ascent + shift + m.getHeight(), base.descent);
        }
    }

    @Override
    void draw(MCanvas c, float x, float y, int color) {
        // The base is centered, which only moves it when the mark is wider than the base.
        float bx = x + (width - base.width) / 2f;
        base.draw(c, bx, y, color);

        if (markBox == null) {
            float yLine;

            if (under)
                yLine = y + base.descent + shift + thick / 2f;
            else
                yLine = y - base.ascent - shift - thick / 2f;

            c.fillRect(x, yLine - thick / 2f, x + width, yLine + thick / 2f, color);
            return;
        }

        float mbx = x + (width - markBox.width) / 2f;
        if (under) {
            markBox.draw(c, mbx, y + base.descent + shift + markBox.ascent, color);
        } else {
            // The mark's baseline sits shift plus its own descent above the base's top, so its
            // lowest ink clears the base by shift.
            markBox.draw(c, mbx, y - base.ascent - shift - markBox.descent, color);
        }
    }
}
