/*
 * Draws a radical: a short stroke down to the baseline, a long stroke up to the overline, then the
 * overline across the body. An optional index sits at the left above the first stroke. measure
 * computes all geometry, and draw reuses it. tipOffset shifts the sign right so the index fits in
 * front of it.
 */
package im.rstg.lc.desktop.render;

/** Adjustable radical with overbar and optional degree. */
final class MSqrt extends MBox {
  private final MBox body;
  private final MBox index;
  private final float em;
  private float radW = 0f;
  private float gap = 0f;
  private float stroke = 1f;
  private float overline = 0f;
  private float tipOffset = 0f;
  private float indexShift = 0f;

  MSqrt(MBox body, MBox index, float em) {
    this.body = body; this.index = index; this.em = em;
  }

  @Override
  void measure(MFont f) {
    body.measure(f);
    gap = 0.10f * em;
    stroke = Math.max(1f, 0.07f * em);
    radW = 0.55f * em;

    overline = body.ascent + gap;

    float ascentTop = overline + stroke / 2f;
    tipOffset = 0f;
    indexShift = 0f;
    if (index != null) {
      index.measure(f);
      // An index with zero height is ignored and leaves the sign unshifted.
      if (index.getHeight() > 0) {
        // The sign starts 72% of the index width in, so a 10-wide index shifts it by 7.2.
        tipOffset = index.width * 0.72f;
        // The index's bottom sits 0.08 em above the overline; draw reaches it by lifting the index
        // baseline by its descent.
        indexShift = overline + 0.08f * em;
        float top = indexShift + index.getHeight();
        if (top > ascentTop) ascentTop = top;
      }
    }

    set(tipOffset + radW + gap + body.width, ascentTop, body.descent);
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    float rx = x + tipOffset;
    float overlineY = y - overline;

    float s1x = rx;
    // The tick starts at the lower of 90% of the overline height and 0.55 em.
    float s1y = y - Math.min(overline * 0.90f, 0.55f * em);
    float s2x = rx + radW * 0.38f;
    float s2y = y;
    float s3x = rx + radW;
    float s3y = overlineY;
    float s4x = x + width;

    c.drawLine(s1x, s1y, s2x, s2y, stroke, color);
    c.drawLine(s2x, s2y, s3x, s3y, stroke, color);
    c.drawLine(s3x, s3y, s4x, overlineY, stroke, color);
    body.draw(c, s3x + gap, y, color);
    if (index != null) {
      index.draw(c, x, y - indexShift - index.descent, color);
    }
  }
}
