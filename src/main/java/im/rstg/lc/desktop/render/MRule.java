/*
 * Draws a solid bar whose centre sits raise above the baseline; measure converts the em fractions
 * to pixels and draw fills the rectangle they describe.
 */
package im.rstg.lc.desktop.render;

/**
 * A filled horizontal rule box.
 * Width, thickness and raise are em fractions.
 */
final class MRule extends MBox {
  private final float wEm, tEm, raiseEm;
  private final float em;
  private float thick = 1f;
  private float raise = 0f;

  MRule(float wEm, float tEm, float raiseEm, float em) {
    this.wEm = wEm; this.tEm = tEm; this.raiseEm = raiseEm; this.em = em;
  }

  @Override void measure(MFont f) {
    // The bar is never thinner than one pixel.
    thick = Math.max(1f, tEm * em);
    raise = raiseEm * em;
    this.width = MM.pos(wEm * em);
    this.ascent = MM.pos(raise + thick / 2f);
    // A raise beyond half the thickness clamps descent to 0: thickness 2 and raise 5 give ascent 6
    // and descent 0.
    this.descent = MM.pos(thick / 2f - raise);
  }

  @Override void draw(MCanvas c, float x, float y, int color) {
    float yr = y - raise;
    c.fillRect(x, yr - thick / 2f, x + width, yr + thick / 2f, color);
  }
}
