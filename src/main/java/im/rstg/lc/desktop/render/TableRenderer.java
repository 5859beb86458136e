/*
 * Converts a parsed Markdown table into a TableBox and embeds it in a text pane. render walks the
 * head and body sections, turns each cell into single-line plain text with its math placeholders
 * restored, and inserts the box as a component between two newlines at the end of the document. If
 * building or inserting the box throws, the same rows are appended as text with cells joined by "
 * | ".
 */
package im.rstg.lc.desktop.render;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.node.Node;

public final class TableRenderer {
  private TableRenderer() {}

  private static final int MATH_COLOR = 0xFF1F2328;
  /**
   * The index group allows at most nine digits, so Integer.parseInt in withMath cannot overflow an
   * int.
   */
  private static final Pattern MATH =
      Pattern.compile(LatexExtractor.OPEN + "(\\d{1,9})" + LatexExtractor.CLOSE);

  /**
   * maths are the formulas the extractor pulled out of the Markdown; a cell is drawn as plain
   * text, so each placeholder in it gets its formula back as "$...$".
   */
  public static void render(TableBlock table, JTextPane pane, float em, float maxWidthPx, List<String> maths) {
    List<String> header = new ArrayList<String>();
    List<List<String>> rows = new ArrayList<List<String>>();
    for (Node child = table.getFirstChild(); child != null; child = child.getNext()) {
      if (child instanceof TableHead || child instanceof TableBody) {
        Node row = child.getFirstChild();
        while (row != null) {
          if (row instanceof TableRow) {
            List<String> cells = new ArrayList<String>();
            Node cell = row.getFirstChild();
            while (cell != null) {
              if (cell instanceof TableCell) {
                String txt = MdRenderer.plainText(cell).trim();
                cells.add(normalize(withMath(txt, maths)));
              }
              cell = cell.getNext();
            }
            if (child instanceof TableHead) {
              // Only the first head row becomes the header; later head rows are dropped.
              if (header.isEmpty()) header = cells;
            } else {
              rows.add(cells);
            }
          }
          row = row.getNext();
        }
      }
    }
    // A table with no rows adds nothing to the pane.
    if (header.isEmpty() && rows.isEmpty()) return;
    try {
      TableBox box = new TableBox(header, rows, em, maxWidthPx);
      BoxComponent comp = BoxComponent.forTable(box, MATH_COLOR);
      StyledDocument doc = pane.getStyledDocument();
      doc.insertString(doc.getLength(), "\n", null);
      // insertComponent puts the component at the caret, so the caret is moved to the end after
      // the leading newline.
      pane.setCaretPosition(doc.getLength());
      pane.insertComponent(comp);
      doc.insertString(doc.getLength(), "\n", null);
    } catch (Throwable t) {
      // fall back to plain pipe-separated text
      try {
        StyledDocument fd = pane.getStyledDocument();
        StringBuilder sb = new StringBuilder();
        if (!header.isEmpty()) {
          sb.append(join(header)).append('\n');
        }
        for (List<String> r : rows) sb.append(join(r)).append('\n');
        fd.insertString(fd.getLength(), "\n" + sb, null);
      } catch (Exception ignore) {
      }
    }
  }

  private static String join(List<String> row) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < row.size(); i++) {
      if (i > 0) sb.append(" | ");
      sb.append(row.get(i));
    }
    return sb.toString();
  }

  /** As in Attach, a placeholder with an unknown index is removed. */
  private static String withMath(String s, List<String> maths) {
    return MATH.matcher(s).replaceAll(m -> {
      int i = Integer.parseInt(m.group(1));
      // quoteReplacement keeps '$' and backslashes in the formula literal in the replacement.
      // Example: with two formulas stored, a placeholder with index 5 becomes an empty string.
      return i < maths.size() ? Matcher.quoteReplacement("$" + maths.get(i) + "$") : "";
    });
  }

  private static String normalize(String s) {
    // Newlines become spaces, so a cell wraps only by width, and '│' becomes an ASCII '|'.
    return s.replace('\n', ' ').replace('│', '|');
  }
}
