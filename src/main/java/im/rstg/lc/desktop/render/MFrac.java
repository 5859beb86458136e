package im.rstg.lc.desktop.render;

/** Fraction: num over a horizontal rule over den. */
final class MFrac extends MBox {
  private final MBox num, den;
  private final float em;
  private final boolean display;
  private float axis = 0f;
  private float thick = 0f;
  private float pad = 0f;
  private float numBaseline = 0f;
  private float denBaseline = 0f;

  MFrac(MBox num, MBox den, float em, boolean display) {
    this.num = num;
    this.den = den;
    this.em = em;
    this.display = display;
  }

  @Override
  void measure(MFont f) {
    num.measure(f);
    den.measure(f);
    // Metrics scale with em; for example, em 20 gives an axis 5.2 above the baseline, a rule 1.1
    // thick and pads of 2. The rule is never thinner than 1.
    axis = 0.26f * em;
    thick = Math.max(1f, 0.055f * em);
    pad = 0.10f * em;
    float hPad = display ? 0.16f * em : 0.08f * em;
    width = Math.max(num.width, den.width) + 2f * hPad;

    // The rule is centred on the axis, so numUp is its top edge and denDown its bottom edge, both
    // measured upward from the baseline.
    float numUp = axis + thick / 2f;
    float denDown = axis - thick / 2f;
    // Numerator and denominator baselines are offsets from the outer baseline,
    // placed above and below the rule centred on the math axis.
    numBaseline = -(numUp + pad + num.descent);
    denBaseline = -(denDown - pad) + den.ascent;

    set(width, numUp + pad + num.getHeight(), -(denDown - pad) + den.getHeight());
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    float ncx = x + (width - num.width) / 2f;
    num.draw(c, ncx, y + numBaseline, color);
    float dcx = x + (width - den.width) / 2f;
    den.draw(c, dcx, y + denBaseline, color);
    // y grows downward, so the rule's centre lies axis above the baseline.
    float yr = y - axis;
    c.fillRect(x, yr - thick / 2f, x + width, yr + thick / 2f, color);
  }
}
