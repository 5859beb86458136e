package im.rstg.lc.desktop.render;

/** Explicit horizontal space expressed as an em fraction. */
final class MSpace extends MBox {
  private final float wEm;
  private final float em;

  MSpace(float wEm, float em) {
    this.wEm = wEm;
    this.em = em;
  }

  /**
   * The box adds width only, never ascent or descent.
   */
  @Override void measure(MFont f) {
    set(wEm * em, 0, 0);
  }

  @Override void draw(MCanvas c, float x, float y, int color) {}
}
