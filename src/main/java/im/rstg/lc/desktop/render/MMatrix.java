/*
 * Lays out a grid of boxes in rows and columns, optionally flanked by delimiters stretched to the
 * grid's height. measure must run before draw: it measures every cell, keeps each column's widest
 * cell and each row's largest ascent and descent, and sums them with fixed gaps. draw then reuses
 * those arrays and offsets. The outer baseline is the first row's baseline, so the grid hangs
 * below it.
 */
package im.rstg.lc.desktop.render;

/** Optionally delimited matrix with cells centred in their columns. */
final class MMatrix extends MBox {
  private final java.util.List<java.util.List<MBox>> rows;
  private final String left, right;
  private final float em;
  private final float rowGapEm;
  private float[] colW = new float[0];
  private float[] rowA = new float[0];
  private float[] rowD = new float[0];
  private float colGap = 0f;
  private float rowGap = 0f;
  private float innerW = 0f;
  private float innerH = 0f;     // total grid height
  private float innerAscent = 0f; // height of the grid above the first row's baseline
  private float fencePad = 0f;
  private MDelim leftDelim = null;
  private MDelim rightDelim = null;

  MMatrix(java.util.List<java.util.List<MBox>> rows, String left, String right, float em, float rowGapEm) {
    this.rows = rows; this.left = left; this.right = right; this.em = em; this.rowGapEm = rowGapEm;
  }

  @Override
  void measure(MFont f) {
    int ncols = 0;
    for (java.util.List<MBox> r : rows) ncols = Math.max(ncols, r.size());
    // With no rows, or with rows that hold no cells, the matrix collapses to a zero-size box.
    if (ncols == 0 || rows.isEmpty()) { set(0, 0, 0); return; }

    colGap = 0.6f * em;
    rowGap = rowGapEm * em;
    colW = new float[ncols];
    rowA = new float[rows.size()];
    rowD = new float[rows.size()];

    for (int r = 0; r < rows.size(); r++) {
      java.util.List<MBox> row = rows.get(r);
      // Rows shorter than the widest row leave their missing cells out; those columns take their
      // width from the other rows.
      for (int c = 0; c < ncols; c++) {
        if (c < row.size()) {
          MBox cell = row.get(c);
          cell.measure(f);
          if (cell.width > colW[c]) colW[c] = cell.width;
          if (cell.ascent > rowA[r]) rowA[r] = cell.ascent;
          if (cell.descent > rowD[r]) rowD[r] = cell.descent;
        }
      }
      // A row with no ascent still takes vertical space: with em 20 it gets 10.
      if (rowA[r] <= 0f) rowA[r] = 0.5f * em;
    }
    innerW = 0;
    // Column widths are separated by one gap each, so three 10-wide columns at em 20 give 30 + 2 ×
    // 12 = 54.
    for (int c = 0; c < ncols; c++) { innerW += colW[c]; if (c > 0) innerW += colGap; }
    innerH = 0;
    for (int r = 0; r < rows.size(); r++) {
      if (r > 0) innerH += rowGap;
      innerH += rowA[r] + rowD[r];
    }
    innerAscent = rowA[0];

    // The delimiters are sized to the grid's vertical extent only, with zero width; the grid box
    // shares this baseline, so they are drawn on it.
    MFixedBox grid = new MFixedBox(0, innerAscent, innerH - innerAscent);
    fencePad = 0.18f * em;
    float totalW = innerW;
    // Each delimiter adds its own width plus one fencePad between it and the grid.
    if (left != null) { MDelim dl = new MDelim(left, grid, em); dl.measure(f); leftDelim = dl; totalW += dl.width + fencePad; }
    if (right != null) { MDelim dr = new MDelim(right, grid, em); dr.measure(f); rightDelim = dr; totalW += dr.width + fencePad; }
    // The delimiters may extend past the grid, so the outer extents take the larger of each.
    float asc = Math.max(innerAscent,
        Math.max(leftDelim != null ? leftDelim.ascent : 0f, rightDelim != null ? rightDelim.ascent : 0f));
    float desc = Math.max(innerH - innerAscent,
        Math.max(leftDelim != null ? leftDelim.descent : 0f, rightDelim != null ? rightDelim.descent : 0f));
    set(totalW, asc, desc);
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    float cx = x;
    if (leftDelim != null) { leftDelim.draw(c, cx, y, color); cx += leftDelim.width + fencePad; }
    // ry tracks the top of the current row, so row 0's baseline lands exactly on y.
    float ry = y - innerAscent;
    // rowA holds one entry per measured row, and none when measure found no cells.
    for (int r = 0; r < rowA.length; r++) {
      ry += (r > 0 ? rowGap : 0);
      float rcx = cx;
      java.util.List<MBox> row = rows.get(r);
      for (int ci = 0; ci < colW.length; ci++) {
        if (ci < row.size()) {
          MBox cell = row.get(ci);
          float baseline = ry + rowA[r];
          // Each cell is centred in its column: a 10-wide cell in a 30-wide column starts 10 in.
          cell.draw(c, rcx + (colW[ci] - cell.width) / 2f, baseline, color);
        }
        // The cursor advances even past a missing cell so later columns stay aligned.
        rcx += colW[ci] + colGap;
      }
      ry += rowA[r] + rowD[r];
    }
    // The right delimiter is placed from innerW rather than rcx, which ends with a trailing column
    // gap.
    if (rightDelim != null) { rightDelim.draw(c, cx + innerW + fencePad, y, color); }
  }
}
