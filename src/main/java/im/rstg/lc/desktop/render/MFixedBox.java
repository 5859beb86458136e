/*
 * Reserves fixed space in a layout without painting anything; measure just passes the constructor
 * values through set.
 */
package im.rstg.lc.desktop.render;

/** Invisible box of fixed width, ascent and descent. */
final class MFixedBox extends MBox {

    private final float fw, fa, fd;

    MFixedBox(float w, float a, float d) {
        this.fw = w;
        this.fa = a;
        this.fd = d;
    }

    @Override
    void measure(MFont f) {
        set(fw, fa, fd);
    }

    @Override
    void draw(MCanvas c, float x, float base, int color) {
        // invisible box
    }
}
