/*
 * Integer style codes that MText passes to font measurement and canvas text drawing.
 */
package im.rstg.lc.desktop.render;

/** Glyph style tags. */
final class MStyle {
  static final int ROMAN = 0;
  static final int ITALIC = 1;
  static final int BOLD = 2;
  static final int BOLD_ITALIC = 3;
  static final int MONO = 4;
  static final int SANS = 5;

  private MStyle() {}
}
