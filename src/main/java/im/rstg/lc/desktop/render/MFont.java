/*
 * Text metrics the box layout measures with, queried by string, pixel size and integer font id.
 */
package im.rstg.lc.desktop.render;

/**
 * Text-measurement surface — the minimum the layout needs.
 * <p>
 * {@code bounds} fills a caller-owned {@code float[2]} so no result object is
 * allocated per call: {@code out[0]} = ink above the baseline,
 * {@code out[1]} = ink below it (both >= 0).
 */
interface MFont {

    float width(String s, float px, int fontId);

    void bounds(String s, float px, int fontId, float[] outAboveBelow);
}
