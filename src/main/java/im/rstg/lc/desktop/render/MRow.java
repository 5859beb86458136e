package im.rstg.lc.desktop.render;

/**
 * Horizontal sequence of boxes with an inter-box gap. Baseline = the common
 * baseline shared by all children; ascent/descent are the max extents.
 */
final class MRow extends MBox {
  final java.util.List<MBox> children = new java.util.ArrayList<MBox>();
  final java.util.List<Float> gaps = new java.util.ArrayList<Float>(); // gap BEFORE child i

  void add(MBox b, float gap) {
    children.add(b);
    gaps.add(Float.valueOf(gap));
    // The row keeps the class of the first child whose class is not ORD. Later children never
    // override it.
    if (b.cls != MClass.ORD && this.cls == MClass.ORD) this.cls = b.cls;
  }

  boolean isEmpty() {
    return children.isEmpty();
  }

  @Override
  void measure(MFont f) {
    float w = 0;
    float asc = 0, desc = 0;
    for (int i = 0; i < children.size(); i++) {
      MBox b = children.get(i);
      b.measure(f);
      // The gap stored with the first child is never applied, so a row has no leading space.
      if (i > 0) w += gaps.get(i).floatValue();
      w += b.width;
      // Extents start at 0, so an empty row measures as zero in every direction.
      if (b.ascent > asc) asc = b.ascent;
      if (b.descent > desc) desc = b.descent;
    }
    this.set(w, asc, desc);
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    float cx = x;
    for (int i = 0; i < children.size(); i++) {
      if (i > 0) cx += gaps.get(i).floatValue();
      MBox b = children.get(i);
      b.draw(c, cx, y, color);
      cx += b.width;
    }
  }
}
