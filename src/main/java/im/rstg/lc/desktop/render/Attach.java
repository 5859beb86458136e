/*
 * Replaces each well-formed placeholder in the pane's document with a rendered box component, or
 * with the TeX put back as "$...$" text when rendering fails. One cursor walks the document while
 * it shrinks and grows, so after each replacement the cursor is moved past whatever was inserted.
 * Malformed marker runs are left in the text and stepped over one character at a time.
 */
package im.rstg.lc.desktop.render;

import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

/**
 * Replaces math placeholders in a pane's document with rendered boxes.
 *
 * The extractor swaps every math span for a placeholder of private-use chars
 * {@code U+E000 index U+E001}. This walks the StyledDocument, removes each
 * placeholder and inserts the matching {@link BoxComponent} at that offset. If
 * the TeX cannot be rendered, the raw source is put back between {@code $}
 * signs; placeholders with an unknown index are simply removed.
 */
final class Attach {

    private Attach() {

    }

    /**
     * texs must be in the order the extractor produced them, because the digits between the
     * markers index straight into that list. A null or empty list leaves the document untouched,
     * placeholders included.
     */
    static void attach(JTextPane pane, List<String> texs, float em, float maxWidth, int color) {
        if (texs == null || texs.isEmpty())
            return;
        StyledDocument doc = pane.getStyledDocument();
        int pos = 0;
        // The length is re-read on every pass because removals and insertions change it.
        while (pos < doc.getLength()) {
            if (charAt(doc, pos) != LatexExtractor.OPEN) {
                pos++;
                continue;
            }
            int end = pos + 1;
            StringBuilder num = new StringBuilder();
            while (end < doc.getLength() && charAt(doc, end) != LatexExtractor.CLOSE && isDigit(charAt(doc, end))) {
                num.append(charAt(doc, end));
                end++;
            }
            if (end >= doc.getLength() || charAt(doc, end) != LatexExtractor.CLOSE || num.length() == 0) {
                pos++;
                continue;
            }
            // Digits too long for an int, such as "99999999999", fail to parse and become -1, so
            // the placeholder is removed like any out-of-range index.
            int index = parseInt(num.toString(), -1);
            String tex = (index >= 0 && index < texs.size()) ? texs.get(index) : null;

            if (tex == null) {
                // remove the whole placeholder (delimiters plus digits)
                try {
                    doc.remove(pos, end + 1 - pos);
                } catch (Exception ignored) {
                }
                // pos is not advanced here: after the removal, the character that followed the
                // placeholder now sits at pos and still has to be examined.
                continue;
            }
            BoxComponent comp = null;
            try {
                comp = BoxComponent.forTex(tex, em, maxWidth, color);
            } catch (Throwable ignored) {
            }
            if (comp != null) {
                try {
                    doc.remove(pos, end + 1 - pos);
                    pane.setCaretPosition(pos);
                    pane.insertComponent(comp);
                } catch (Exception ignored) {
                }
                pos++; // the component occupies one cell at `pos`
            } else {
                // graceful fallback on unsupported or malformed expressions
                String raw = "$" + tex + "$";
                try {
                    doc.remove(pos, end + 1 - pos);
                    doc.insertString(pos, raw, null);
                } catch (Exception ignored) {
                }
                // Skips past the reinserted text so it is never scanned again.
                pos += raw.length();
            }
        }
    }

    /**
     * Returns 0 when the offset can't be read; 0 is neither a marker nor a digit, so callers just
     * stop or move on.
     */
    private static char charAt(StyledDocument doc, int i) {
        try {
            return doc.getText(i, 1).charAt(0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }
}
