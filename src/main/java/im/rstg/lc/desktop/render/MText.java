package im.rstg.lc.desktop.render;

/** A run of text drawn at a fixed size and style. */
final class MText extends MBox {
  private final String text;
  private final float sizePx;
  private final int style;
  /** Scratch for font.bounds (avoid allocation). */
  private final float[] tmp = new float[2];

  MText(String text, float sizePx, int style) {
    this.text = text;
    this.sizePx = sizePx;
    this.style = style;
  }

  @Override
  void measure(MFont f) {
    this.width = MM.pos(f.width(text, sizePx, style));
    // bounds writes the ascent to tmp[0] and the descent to tmp[1].
    f.bounds(text, sizePx, style, tmp);
    // Clamping keeps odd font metrics from producing negative or NaN extents.
    this.ascent = MM.pos(tmp[0]);
    this.descent = MM.pos(tmp[1]);
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    c.drawText(text, x, y, sizePx, style, color);
  }
}
