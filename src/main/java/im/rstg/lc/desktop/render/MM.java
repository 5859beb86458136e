package im.rstg.lc.desktop.render;

/** Tiny float helpers. */
final class MM {
  /** Coerce a NaN or negative measurement to 0. */
  static float pos(float v) {
    // Keeps NaN and negative extents from spreading into parent widths and heights.
    return (Float.isNaN(v) || v < 0f) ? 0f : v;
  }

  private MM() {}
}
