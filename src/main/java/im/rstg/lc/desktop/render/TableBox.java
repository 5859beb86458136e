/*
 * Lays out and paints a grid of text cells as one fixed-size box. The constructor flattens an
 * optional header and the body rows into one row list with a parallel head flag. measure then
 * derives the column count, column widths, wrapped lines per cell and the pixel edges of every
 * column and row, and sets the box size. draw reads only what measure stored, so measure has to
 * run before the first draw.
 */
package im.rstg.lc.desktop.render;

import java.util.ArrayList;
import java.util.List;

final class TableBox extends MBox {
  /**
   * Parallel to cells: entry i marks row i as the header, which selects the bold style for
   * measuring, wrapping and drawing it.
   */
  private final List<Boolean> isHeadRow = new ArrayList<Boolean>();
  private final List<List<String>> cells = new ArrayList<List<String>>();
  private int cols = 1;
  private final float em;
  private final float maxWidthPx;
  private final float pad;
  private final float lineGap;
  private final float border;
  private float lineH;
  private float lineAscent;
  private float[] colLeft = new float[0];
  private float[] colRight = new float[0];
  private float[] rowTop = new float[0];
  private float[] rowBottom = new float[0];
  /**
   * Wrapped lines per row and column; every slot holds at least one entry, possibly empty.
   */
  private List<String>[][] wrapped;
  private boolean hasHeader = false;
  /**
   * Set at the end of measure, so later calls return at once and keep the first layout, even with
   * another font.
   */
  private boolean built = false;
  private final int borderColor;
  private final int headerBg;

  TableBox(List<String> header, List<List<String>> rows, float em, float maxWidthPx) {
    this(header, rows, em, maxWidthPx, 0xFFD5D9E0, 0xFFF3F4F6);
  }

  TableBox(List<String> header, List<List<String>> rows, float em, float maxWidthPx,
           int borderColor, int headerBg) {
    this.em = em;
    this.maxWidthPx = maxWidthPx;
    this.borderColor = borderColor;
    this.headerBg = headerBg;
    this.pad = em * 0.52f;
    this.lineGap = em * 0.30f;
    this.border = Math.max(1f, em * 0.055f);
    this.lineH = em * 1.35f;
    this.lineAscent = em * 0.80f;
    // A null or empty header adds no row, so hasHeader stays false and no header background is
    // painted; row lists are stored as given, not copied.
    if (header != null && !header.isEmpty()) {
      isHeadRow.add(Boolean.TRUE);
      cells.add(header);
      hasHeader = true;
    }
    if (rows != null) {
      for (List<String> r : rows) {
        isHeadRow.add(Boolean.FALSE);
        cells.add(r);
      }
    }
    if (cells.isEmpty()) {
      isHeadRow.add(Boolean.FALSE);
      cells.add(new ArrayList<String>());
    }
  }

  @Override
  void measure(MFont f) {
    if (built) return;
    int maxCols = 1;
    // The widest row sets the column count, and shorter rows get blank cells through cellAt.
    for (List<String> row : cells) if (row.size() > maxCols) maxCols = row.size();
    cols = maxCols;

    float[] mb = new float[2];
    // The first bound serves as the ascent, and both bounds plus lineGap give the line height;
    // below em, a fixed 1.30 em is used instead.
    f.bounds("汉Ag", em, MStyle.SANS, mb);
    lineH = mb[0] + mb[1] + lineGap;
    lineAscent = mb[0];
    if (lineH < em) lineH = em * 1.30f;

    // font style: bold for header rows, sans for body rows
    float[] naturalW = new float[cols];
    for (int ri = 0; ri < cells.size(); ri++) {
      int st = isHeadRow.get(ri) ? MStyle.BOLD : MStyle.SANS;
      List<String> row = cells.get(ri);
      for (int c = 0; c < cols; c++) {
        String s = cellAt(row, c);
        if (s.isEmpty()) continue;
        float w = f.width(s, em, st);
        if (w > naturalW[c]) naturalW[c] = w;
      }
    }
    float natural = border;
    for (int c = 0; c < cols; c++) natural += naturalW[c] + pad * 2 + border;
    // A width limit of 40 px or less counts as none, and 700 px is used.
    float totalW = maxWidthPx > 40 ? maxWidthPx : 700f;

    float[] colW = new float[cols];
    if (natural <= totalW) {
      for (int c = 0; c < cols; c++) colW[c] = naturalW[c] + pad * 2;
    } else {
      float avail = totalW - border * (cols + 1) - pad * 2 * cols;
      float sumNat = 0;
      for (int c = 0; c < cols; c++) sumNat += naturalW[c];
      if (sumNat < 1) sumNat = 1;
      float assigned = 0;
      // Example with em 16 (pad 8.32, border 1), natural widths 300 and 100 and a 300 px limit:
      // avail is 263.72, shares are 197.79 and 65.93, and with padding the columns become 214.43
      // and 82.57, filling exactly 300 px.
      for (int c = 0; c < cols; c++) {
        float share = (naturalW[c] / sumNat) * avail;
        // When floors push the sum over avail, the factor below shrinks every share together,
        // which can take one back under its floor.
        float floor = Math.min(em * 1.7f, naturalW[c] + pad * 2);
        if (share < floor) share = floor;
        colW[c] = share;
        assigned += share;
      }
      // Shares are text widths; each column gets its padding back on top.
      float s = assigned > avail && assigned > 0 ? avail / assigned : 1f;
      for (int c = 0; c < cols; c++) colW[c] = colW[c] * s + pad * 2;
    }

    wrapped = (List<String>[][]) new List[cells.size()][cols];
    for (int ri = 0; ri < cells.size(); ri++) {
      int st = isHeadRow.get(ri) ? MStyle.BOLD : MStyle.SANS;
      List<String> row = cells.get(ri);
      for (int c = 0; c < cols; c++) {
        float wrapW = Math.max(em * 0.6f, colW[c] - pad * 2);
        wrapped[ri][c] = wrap(f, cellAt(row, c), wrapW, st);
      }
    }

    float[] rowH = new float[cells.size()];
    for (int ri = 0; ri < cells.size(); ri++) {
      int lines = 1;
      for (int c = 0; c < cols; c++) if (wrapped[ri][c].size() > lines) lines = wrapped[ri][c].size();
      rowH[ri] = lines * lineH + pad * 2;
    }

    colLeft = new float[cols];
    colRight = new float[cols];
    float cx = border;
    for (int c = 0; c < cols; c++) {
      colLeft[c] = cx;
      colRight[c] = cx + colW[c];
      cx = colRight[c] + border;
    }
    float totalRight = cx;
    int w = Math.max(1, (int) Math.ceil(totalRight));

    rowTop = new float[cells.size()];
    rowBottom = new float[cells.size()];
    float cy = border;
    for (int ri = 0; ri < cells.size(); ri++) {
      rowTop[ri] = cy;
      rowBottom[ri] = cy + rowH[ri];
      cy = rowBottom[ri] + border;
    }
    float totalBottom = cy;
    int h = Math.max(1, (int) Math.ceil(totalBottom));
    set(w, h, 0f);
    built = true;
  }

  @Override
  void draw(MCanvas c, float x, float y, int color) {
    float w = width;
    float h = getHeight();
    if (hasHeader) {
      // Everything is placed upward from y - h, so y is the box's bottom edge.
      c.fillRect(x + border, y - h + rowTop[0], x + w - border, y - h + rowBottom[0], headerBg);
    }
    for (int ri = 0; ri < cells.size(); ri++) {
      int st = isHeadRow.get(ri) ? MStyle.BOLD : MStyle.SANS;
      for (int col = 0; col < cols; col++) {
        List<String> lines = wrapped[ri][col];
        // Empty lines are not drawn but still move the baseline down by lineH.
        float ly = y - h + rowTop[ri] + pad + lineAscent;
        for (String line : lines) {
          if (line != null && !line.isEmpty())
            c.drawText(line, x + colLeft[col] + pad, ly, em, st, color);
          ly += lineH;
        }
      }
    }
    // Borders are painted after the text, so they lie on top of it.
    for (int ri = 0; ri < cells.size(); ri++) {
      float ly = y - h + rowBottom[ri];
      c.fillRect(x, ly, x + w, ly + border, borderColor);
    }
    for (int col = 0; col < cols; col++) {
      float lx = x + colRight[col];
      c.fillRect(lx, y - h, lx + border, y, borderColor);
    }
    c.fillRect(x, y - h, x + border, y, borderColor);
    c.fillRect(x + w - border, y - h, x + w, y, borderColor);
    c.fillRect(x, y - h, x + w, y - h + border, borderColor);
    c.fillRect(x, y - border, x + w, y, borderColor);
  }

  /**
   * Breaks text into lines no wider than max, one code point at a time, with newlines forcing a
   * break. On overflow it cuts after the last space if it lies within 14 chars of the line end,
   * otherwise before the incoming character, and the remaining tail starts the next line. Example:
   * holding "hello wor" with "l" too wide, the space is 4 chars back, so "hello" is emitted and
   * "worl" continues.
   */
  private List<String> wrap(MFont f, String s, float max, int style) {
    List<String> out = new ArrayList<String>(2);
    if (s == null || s.isEmpty()) {
      out.add("");
      return out;
    }
    StringBuilder cur = new StringBuilder();
    float curW = 0;
    for (int i = 0; i < s.length(); i++) {
      // A character outside the basic plane is one unit of two chars, measured and kept whole.
      String ch = new String(Character.toChars(s.codePointAt(i)));
      i += ch.length() - 1;
      if (ch.equals("\n")) {
        out.add(cur.toString());
        cur = new StringBuilder();
        curW = 0;
        continue;
      }
      float cw = f.width(ch, em, style);
      // Breaks only once the line holds a character, so a single character wider than max still
      // gets its own line.
      // The small tolerance keeps float rounding of the column width from breaking a line that fits.
      if (curW + cw > max + 0.01f && cur.length() > 0) {
        // prefer breaking at a recent space, otherwise break mid-word
        int breakAt = cur.length();
        int sp = cur.lastIndexOf(" ");
        if (sp >= 0 && (cur.length() - sp) <= 14) breakAt = sp + 1;
        String after = cur.substring(breakAt);
        cur.setLength(breakAt);
        // Only lines ended by wrapping lose trailing whitespace.
        out.add(stripTrailing(cur.toString()));
        cur = new StringBuilder(after);
        curW = f.width(cur.toString(), em, style);
      }
      cur.append(ch);
      curW += cw;
    }
    if (cur.length() > 0) out.add(cur.toString());
    if (out.isEmpty()) out.add("");
    return out;
  }

  private static String cellAt(List<String> row, int i) {
    // A missing row, an out-of-range column or a null cell reads as an empty string.
    return (row == null || i < 0 || i >= row.size() || row.get(i) == null) ? "" : row.get(i);
  }

  private static String stripTrailing(String s) {
    int end = s.length();
    while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
    return s.substring(0, end);
  }
}
