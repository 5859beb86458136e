/*
 * Sets an optional superscript and subscript to the right of a base box, raised and lowered by
 * fixed em fractions. measure must run before draw, because draw reuses the shifts and pad it
 * computes.
 */
package im.rstg.lc.desktop.render;

/** Superscript / subscript combination attached to a base box. */
final class MScript extends MBox {
  private final MBox base, sup, sub;
  private final float em;
  private float supShift = 0f, subShift = 0f;
  private float pad = 0f;

  MScript(MBox base, MBox sup, MBox sub, float em) {
    this.base = base; this.sup = sup; this.sub = sub; this.em = em;
    // The combination takes the spacing class of its base.
    this.cls = base.cls;
  }

  @Override
  void measure(MFont f) {
    base.measure(f);
    supShift = 0.44f * em;
    subShift = 0.22f * em;
    pad = 0.05f * em;

    float w = base.width;
    float asc = base.ascent;
    float desc = base.descent;
    float scriptW = 0f;

    if (sup != null) {
      sup.measure(f);
      scriptW = sup.width;
      // Raising the superscript by supShift puts its top at supShift + ascent; at em 20 that shift
      // is 8.8.
      float t = supShift + sup.ascent;
      if (t > asc) asc = t;
      float d2 = sup.descent - supShift;
      if (d2 > desc) desc = d2;
    }
    if (sub != null) {
      sub.measure(f);
      if (sub.width > scriptW) scriptW = sub.width;
      float a2 = sub.ascent - subShift;
      if (a2 > asc) asc = a2;
      float d2 = subShift + sub.descent;
      if (d2 > desc) desc = d2;
    }
    // Width grows by the pad plus the wider script, but only when some script has width.
    if (scriptW > 0) w = base.width + pad + scriptW;
    set(w, asc, desc);
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    base.draw(c, x, y, color);
    float sx = x + base.width + pad;
    if (sup != null) sup.draw(c, sx, y - supShift, color);
    // Screen y grows downward, so adding subShift lowers the subscript.
    if (sub != null) sub.draw(c, sx, y + subShift, color);
  }
}
