/*
 * Turns a Markdown string into styled runs inside a Swing JTextPane. render normalizes the input,
 * has LatexExtractor pull formulas out of the text, parses the rest with a commonmark parser
 * carrying table, strikethrough, autolink and task-list extensions, and walks the tree
 * depth-first, appending to the pane's StyledDocument. Each walk step copies the attribute set it
 * inherits before adding its own style, so nested emphasis stacks without leaking to siblings, and
 * block nodes then set paragraph attributes over the range they appended. Shared state lives in
 * Ctx, and after the walk Attach lays the formulas into the pane; an empty result or any throwable
 * falls back to plain text.
 */
package im.rstg.lc.desktop.render;

import im.rstg.lc.desktop.util.Theme;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.task.list.items.TaskListItemMarker;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Document;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * Minimal Markdown → styled document renderer.
 *
 * <p>Handles: headings, paragraphs, bold/italic/strikethrough, inline + fenced
 * code, links, blockquote, lists (bullet/ordered/task), GFM tables, math
 * ($...$ / $$...$$ via {@link LatexExtractor} + {@link Attach}), images.
 * Raw HTML is emitted as its literal source text. Falls back to plain text on
 * any error.</p>
 */
public final class MdRenderer {
    /**
     * Only static members exist, so no instance is ever made.
     */
    private MdRenderer() {}

    // ── palette ─────────────────────────────────────────────────────────────
    private static final int CODE_BG = 0xEEEEEE;     // inline + block code background
    private static final int CODE_FG = 0xC7254E;     // inline code foreground
    private static final int LINK_FG = 0x1A73E8;     // link foreground
    private static final int QUOTE_FG = 0x6B7280;    // blockquote foreground
    private static final int CODE_BLOCK_FG = 0x2B2B2B;
    /**
     * Unlike the RGB values above, this one carries an alpha byte in its top eight bits, and it is
     * handed as a plain int to Attach.attach rather than wrapped in a Color here.
     */
    private static final int MATH_COLOR = 0xFF1F2328; // math formula color (ARGB)

    /**
     * Built once and reused by every render call; the four extensions are what make TableBlock,
     * Strikethrough and TaskListItemMarker nodes appear in the tree at all.
     */
    private static final Parser PARSER = Parser.builder()
                .extensions(Arrays.asList(TablesExtension.create(), StrikethroughExtension.create(),
                        AutolinkExtension.create(), TaskListItemsExtension.create()))
                .build();

    /** Mutable walk context: target doc + scale + base font size. */
    private static final class Ctx {
        final StyledDocument doc;
        final double scale;
        final float base;
        final javax.swing.JTextPane pane;   // host pane (used for tables)
        final float maxWidth;              // layout width (px); 0=unconstrained.
        List<String> maths = List.of();    // extracted formulas, for the placeholders in table cells
        /**
         * Set by renderListItem right after it writes a marker, and cleared only when a Paragraph
         * consumes it, so the item's first paragraph continues on the marker's line instead of
         * opening a new one.
         */
        boolean suppressNextGap = false;
        Ctx(StyledDocument doc, double scale, javax.swing.JTextPane pane, float maxWidth) {
            this.doc = doc;
            this.scale = scale;
            // Font size comes from the clamped scale while the scale field keeps the raw value:
            // scale 1.5 gives 21.0, scale 4.0 clamps to 1.0 and gives 14.0.
            this.base = (float) (14 * clamp(scale));
            this.pane = pane;
            this.maxWidth = maxWidth;
        }
    }

    /**
     * An out-of-range scale resets to 1.0 instead of pinning to the nearest bound, so 0.4 and 3.5
     * both give 1.0 while 3.0 passes through.
     */
    private static double clamp(double s) {
        if (s < 0.5 || s > 3.0) {
            return 1.0;
        }
        return s;
    }

    /**
     * Render {@code markdown} (raw, may contain $math$) into {@code pane} at the
     * given {@code scale} multiplier, deriving the layout width from the pane's
     * current width.
     */
    public static void render(String markdown, javax.swing.JTextPane pane, double scale) {
        // The -1 width never passes the greater-than-40 test, so the layout width is taken from
        // the pane.
        render(markdown, pane, scale, -1);
    }

    /**
     * Render into {@code pane}. {@code fixedWidthPx > 40} forces the layout width;
     * otherwise falls back to the pane's width.
     */
    public static void render(String markdown, javax.swing.JTextPane pane, double scale, int fixedWidthPx) {
        // Clearing comes before the null and empty checks, so such input leaves an empty pane
        // rather than the previous content.
        pane.setText("");
        if (markdown == null || markdown.isEmpty()) {
            return;
        }
        // Sanitizing runs before extraction, so odd minus signs inside formulas become ASCII
        // hyphens too; the newline passes collapse blank runs and strip edge newlines.
        String md = sanitize(markdown);
        md = collapseNewlines(md);
        md = trimBlankEdges(md);
        try {
            StyledDocument doc = pane.getStyledDocument();
            // Formulas leave the text before parsing so Markdown syntax inside them is never
            // interpreted; only ex.text reaches the parser, and ex.maths goes both to Ctx for
            // tables and to Attach.
            LatexExtractor.Extracted ex = LatexExtractor.extract(md);
            float maxWidth;
            // Fixed width 300 gives 300; otherwise a pane 500 wide gives 490, and a pane 40 or
            // less wide, as before layout, gives 0, meaning unconstrained.
            if (fixedWidthPx > 40) {
                maxWidth = fixedWidthPx;
            } else {
                int paneW = pane.getWidth();
                maxWidth = paneW > 40 ? (paneW - 10) : 0;
            }
            Ctx ctx = new Ctx(doc, scale, pane, maxWidth);
            ctx.maths = ex.maths;
            Node root = PARSER.parse(ex.text);
            renderChildren(root, ctx, 0, new SimpleAttributeSet());
            // Math is laid in after the walk, at 1.06 times the body size (14 becomes 14.84), with
            // the same width limit as the text.
            Attach.attach(pane, ex.maths, (float) (ctx.base * 1.06), maxWidth, MATH_COLOR);
            // A walk that produced nothing from non-empty input is shown as plain text instead of
            // a blank pane.
            if (doc.getLength() == 0 && !md.isEmpty()) {
                plain(pane, md, scale);
            }
        } catch (Throwable t) {
            // Catching Throwable also covers errors from the parser or Swing; the fallback shows
            // the normalized text with formulas still as their source.
            plain(pane, md, scale);
        }
    }

    /**
     * Resets the pane and writes the whole text as one run in Theme.TEXT at 14 times the clamped
     * scale; if insertion fails the pane simply stays empty.
     */
    private static void plain(javax.swing.JTextPane pane, String md, double scale) {
        pane.setText("");
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontSize(a, (int) Math.round(14 * clamp(scale)));
        StyleConstants.setForeground(a, Theme.TEXT);
        try {
            pane.getStyledDocument().insertString(0, md, a);
        } catch (Exception ignore) { /* empty doc */ }
    }

    // ── core walk ──────────────────────────────────────────────────────────

    /** Replace non-ASCII minus/hyphen-like signs with ASCII hyphen-minus. */
    private static String sanitize(String md) {
        // Scanning first avoids building new strings when none of U+2212 minus sign, U+FE63 small
        // hyphen-minus or U+FF0D fullwidth hyphen-minus occur.
        if (md.indexOf('\u2212') < 0 && md.indexOf('\uFE63') < 0 && md.indexOf('\uFF0D') < 0) {
            return md;
        }
        return md.replace('\u2212', '-').replace('\uFE63', '-').replace('\uFF0D', '-');
    }

    private static String collapseNewlines(String s) {
        // Runs of three or more newlines shrink to one blank line, e.g. "a\n\n\n\nb" becomes
        // "a\n\nb", which still separates paragraphs; only '\n' counts, so "\r\n" runs are
        // untouched.
        String r = s.replaceAll("\\n{3,}", "\n\n");
        int start = 0;
        int end = r.length();
        while (start < end && r.charAt(start) == '\n') {
            start++;
        }
        while (end > start && r.charAt(end - 1) == '\n') {
            end--;
        }
        return r.substring(start, end);
    }

    /**
     * Only '\n' is stripped at either end; spaces, tabs and '\r' stay in place.
     */
    private static String trimBlankEdges(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == '\n') {
            start++;
        }
        while (end > start && s.charAt(end - 1) == '\n') {
            end--;
        }
        return s.substring(start, end);
    }

    private static SimpleAttributeSet copy(SimpleAttributeSet base) {
        // Children always get a copy, so styles they add never reach the parent's set or their
        // siblings; null yields an empty set.
        return base == null ? new SimpleAttributeSet() : (SimpleAttributeSet) base.copyAttributes();
    }

    /**
     * Builds a fresh set without inheriting anything; a null fg leaves the foreground unset so the
     * pane's default applies.
     */
    private static SimpleAttributeSet inline(int fs, Color fg, boolean bold, boolean italic, boolean underline, boolean strike) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setFontSize(a, fs);
        if (fg != null) {
            StyleConstants.setForeground(a, fg);
        }
        StyleConstants.setBold(a, bold);
        StyleConstants.setItalic(a, italic);
        StyleConstants.setUnderline(a, underline);
        StyleConstants.setStrikeThrough(a, strike);
        return a;
    }

    /** Append text, applying a paragraph-level left indent / spacing if provided. */
    private static void insert(Ctx ctx, String text, SimpleAttributeSet charAttrs, SimpleAttributeSet parAttrs) {
        // Text always goes at the current end of the document; if insertion fails the text is
        // dropped and no paragraph attributes are applied.
        int start = ctx.doc.getLength();
        try {
            ctx.doc.insertString(start, text, charAttrs);
        } catch (Exception e) {
            return;
        }
        if (parAttrs != null && text.length() > 0) {
            try {
                // Passing false merges these paragraph attributes into existing ones instead of
                // replacing them.
                ctx.doc.setParagraphAttributes(start, text.length(), parAttrs, false);
            } catch (Exception ignore) { /* noop */ }
        }
    }

    /** Ensure a non-empty doc ends with at least `lines` newline(s). */
    private static void gap(Ctx ctx, int lines, SimpleAttributeSet attrs) {
        int trailing = 0;
        int pos = ctx.doc.getLength() - 1;
        try {
            while (pos >= 0 && ctx.doc.getText(pos, 1).charAt(0) == '\n') {
                trailing++;
                pos--;
            }
        } catch (Exception e) { /* noop */ }
        // An empty document gets no gap, so rendered output never opens with a blank line.
        if (ctx.doc.getLength() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        while (trailing < lines) {
            sb.append('\n');
            trailing++;
        }
        if (sb.length() > 0) {
            // The added newlines carry the caller's attributes, not those of the block about to
            // start.
            insert(ctx, sb.toString(), attrs == null ? new SimpleAttributeSet() : attrs, null);
        }
    }

    private static SimpleAttributeSet paraIndent(int left, int before, int after) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(a, left);
        StyleConstants.setSpaceAbove(a, before);
        StyleConstants.setSpaceBelow(a, after);
        return a;
    }

    private static void renderChildren(Node n, Ctx ctx, int depth, SimpleAttributeSet inherit) {
        Node c = n.getFirstChild();
        while (c != null) {
            renderNode(c, ctx, depth, inherit);
            c = c.getNext();
        }
    }

    private static void renderNode(Node node, Ctx ctx, int depth, SimpleAttributeSet attrs) {
        if (node instanceof Document) {
            renderChildren(node, ctx, depth, attrs);
        } else if (node instanceof Heading h) {
            // The gap before and after makes the heading occupy whole lines, so the paragraph
            // attributes below cover only the heading.
            gap(ctx, 1, attrs);
            int start = ctx.doc.getLength();
            SimpleAttributeSet a = copy(attrs);
            // Level 1 at base 14 gives round(20.3) = 20; level 6 gives 14.
            StyleConstants.setFontSize(a, (int) Math.round(ctx.base * headScale(h.getLevel())));
            StyleConstants.setBold(a, true);
            StyleConstants.setForeground(a, Theme.TEXT);
            renderChildren(node, ctx, depth, a);
            // The styled range takes in its trailing newline, so later paragraphs don't inherit it.
            gap(ctx, 1, attrs);
            int end = ctx.doc.getLength();
            if (end > start) {
                try {
                    ctx.doc.setParagraphAttributes(start, end - start, paraIndent(0, 8, 4), false);
                } catch (Exception ignore) { /* noop */ }
            }
        } else if (node instanceof Paragraph) {
            // Within a list item the first paragraph skips its gap so it stays beside the marker;
            // later paragraphs get the usual line break.
            if (ctx.suppressNextGap) {
                ctx.suppressNextGap = false;
            } else {
                gap(ctx, 1, attrs);
            }
            renderChildren(node, ctx, depth, attrs);
        } else if (node instanceof Text tn) {
            insert(ctx, tn.getLiteral(), attrs, null);
        } else if (node instanceof Emphasis) {
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setItalic(a, true);
            renderChildren(node, ctx, depth, a);
        } else if (node instanceof StrongEmphasis) {
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setBold(a, true);
            renderChildren(node, ctx, depth, a);
        } else if (node instanceof Strikethrough) {
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setStrikeThrough(a, true);
            renderChildren(node, ctx, depth, a);
        } else if (node instanceof Code c) {
            SimpleAttributeSet a = copy(attrs);
            // Inline code keeps the inherited size, bold and italic but swaps family and color;
            // renderText then adds the shaded background.
            StyleConstants.setFontFamily(a, "Consolas");
            StyleConstants.setForeground(a, new Color(CODE_FG));
            renderText(ctx, c.getLiteral(), a, new Color(CODE_BG));
        } else if (node instanceof Link) {
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setForeground(a, new Color(LINK_FG));
            StyleConstants.setUnderline(a, true);
            // Only the link text is rendered; the destination is not stored in the document.
            renderChildren(node, ctx, depth, a);
        } else if (node instanceof Image) {
            // Alt text is flattened with plainText and trimmed, then shown inside the bracketed
            // placeholder; an empty alt gives the placeholder alone.
            String alt = plainText(node).trim();
            insert(ctx, alt.isEmpty() ? "［图片］" : "［图片：" + alt + "］", attrs, null);
        } else if (node instanceof FencedCodeBlock f) {
            // Both code block kinds go through the same path, and a fenced block's info string is
            // not used.
            appendCodeBlock(ctx, f.getLiteral(), attrs);
        } else if (node instanceof IndentedCodeBlock f) {
            appendCodeBlock(ctx, f.getLiteral(), attrs);
        } else if (node instanceof BlockQuote) {
            // Quoted children inherit grey italics, and after the closing gap the whole range gets
            // a 12px left indent.
            gap(ctx, 1, attrs);
            int start = ctx.doc.getLength();
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setForeground(a, new Color(QUOTE_FG));
            StyleConstants.setItalic(a, true);
            renderChildren(node, ctx, depth, a);
            gap(ctx, 1, attrs);
            int end = ctx.doc.getLength();
            if (end > start) {
                try {
                    ctx.doc.setParagraphAttributes(start, end - start, paraIndent(12, 4, 4), false);
                } catch (Exception ignore) { /* noop */ }
            }
        } else if (node instanceof ThematicBreak) {
            gap(ctx, 1, attrs);
            SimpleAttributeSet a = copy(attrs);
            StyleConstants.setForeground(a, Theme.BORDER);
            // The rule is a fixed count of box-drawing characters, not sized to the layout width.
            insert(ctx, "────────────────────────", a, paraIndent(0, 6, 6));
        } else if (node instanceof BulletList) {
            // Items are rendered one level deeper than the list; children that are not ListItem
            // nodes are skipped.
            gap(ctx, 1, attrs);
            Node li = node.getFirstChild();
            while (li != null) {
                if (li instanceof ListItem) {
                    renderListItem(ctx, (ListItem) li, "• ", depth + 1, attrs);
                }
                li = li.getNext();
            }
        } else if (node instanceof OrderedList ol) {
            gap(ctx, 1, attrs);
            // A start number of zero or below becomes 1, and the parsed delimiter is kept, so a
            // list starting "3)" gives markers "3) ", "4) " and so on.
            int n = ol.getStartNumber();
            if (n <= 0) {
                n = 1;
            }
            String delim = String.valueOf(ol.getDelimiter());
            Node li = node.getFirstChild();
            while (li != null) {
                if (li instanceof ListItem) {
                    renderListItem(ctx, (ListItem) li, n + delim + " ", depth + 1, attrs);
                }
                n++;
                li = li.getNext();
            }
        } else if (node instanceof ListItem) {
            // An item reached outside a list handler falls back to a bullet marker.
            renderListItem(ctx, (ListItem) node, "• ", depth + 1, attrs);
        } else if (node instanceof TableBlock) {
            // Tables go to TableRenderer, which works on the pane itself and receives the formulas
            // so placeholders inside cells can be resolved; no gap or inherited style is applied
            // here.
            TableRenderer.render((TableBlock) node, ctx.pane, ctx.base, ctx.maxWidth, ctx.maths);
        } else if (node instanceof HtmlInline h) {
            insert(ctx, h.getLiteral(), attrs, null);
        } else if (node instanceof HtmlBlock b) {
            insert(ctx, b.getLiteral(), attrs, null);
        } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            // Soft and hard breaks both become real newlines, so a single line break in the source
            // stays visible.
            insert(ctx, "\n", attrs, null);
        } else if (node instanceof TaskListItemMarker tlim) {
            insert(ctx, tlim.isChecked() ? "☑ " : "☐ ", attrs, null);
        } else {
            // Any other node type contributes nothing itself and passes its attributes on to its
            // children unchanged.
            renderChildren(node, ctx, depth, attrs);
        }
    }

    /**
     * Copying keeps the background on this run only.
     */
    private static void renderText(Ctx ctx, String text, SimpleAttributeSet attrs, Color bgOrNull) {
        SimpleAttributeSet a = copy(attrs);
        if (bgOrNull != null) {
            StyleConstants.setBackground(a, bgOrNull);
        }
        insert(ctx, text, a, null);
    }

    private static void renderListItem(Ctx ctx, ListItem item, String marker, int depth, SimpleAttributeSet attrs) {
        gap(ctx, 0, attrs);
        // A top-level item arrives with depth 1 and gets no padding; an item in a list nested
        // inside it arrives with depth 2 and gets four spaces.
        int indentLevels = Math.max(0, depth - 1);
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < indentLevels; i++) {
            pad.append("    ");
        }
        int start = ctx.doc.getLength();
        insert(ctx, pad.toString() + marker, attrs, null);
        ctx.suppressNextGap = true;
        // A nested list keeps its own indent: the restyle below stops where it begins.
        int nested = -1;
        for (Node ch = item.getFirstChild(); ch != null; ch = ch.getNext()) {
            // Only the first nested list is recorded; its offset caps the indent range below.
            if (nested < 0 && (ch instanceof BulletList || ch instanceof OrderedList)) nested = ctx.doc.getLength();
            renderNode(ch, ctx, depth, attrs);
        }
        // Each item ends its own line, so the next marker starts fresh; a nested list has ended it.
        gap(ctx, 1, attrs);
        int end = nested >= 0 ? nested : ctx.doc.getLength();
        if (end > start) {
            // Indent mirrors the padding and marker width at about 0.55 of the font size per
            // character: base 14, top-level "• " gives round(15.4) = 15, one nesting level gives
            // round(30.8) = 31.
            int px = (int) Math.round(indentLevels * 2 * ctx.base * 0.55 + marker.length() * ctx.base * 0.55);
            try {
                ctx.doc.setParagraphAttributes(start, end - start, paraIndent(px, 2, 2), false);
            } catch (Exception ignore) { /* noop */ }
        }
    }

    private static void appendCodeBlock(Ctx ctx, String literal, SimpleAttributeSet attrs) {
        // Trailing newlines are removed, and a null or empty block adds nothing at all, not even a
        // gap.
        String lit = literal == null ? "" : literal.replaceAll("\\n+$", "");
        if (lit.isEmpty()) {
            return;
        }
        gap(ctx, 1, attrs);
        SimpleAttributeSet a = copy(attrs);
        StyleConstants.setFontFamily(a, "Consolas");
        // Code is a little smaller than body text: base 14 gives round(13.3) = 13.
        StyleConstants.setFontSize(a, (int) Math.round(ctx.base * 0.95));
        StyleConstants.setForeground(a, new Color(CODE_BLOCK_FG));
        StyleConstants.setBackground(a, new Color(CODE_BG));
        int start = ctx.doc.getLength();
        // The newlines around the code belong to the shaded run, so the 8px indent range below
        // covers them too.
        insert(ctx, "\n" + lit + "\n", a, null);
        int end = ctx.doc.getLength();
        if (end > start) {
            try {
                ctx.doc.setParagraphAttributes(start, end - start, paraIndent(8, 6, 6), false);
            } catch (Exception ignore) { /* noop */ }
        }
    }

    /**
     * Levels 6 and above, and any other value, use body size.
     */
    private static double headScale(int level) {
        switch (level) {
            case 1: return 1.45;
            case 2: return 1.30;
            case 3: return 1.18;
            case 4: return 1.10;
            case 5: return 1.03;
            default: return 1.00;
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────

    public static String plainText(Node n) {
        StringBuilder sb = new StringBuilder();
        walk(n, sb);
        return sb.toString();
    }

    /**
     * Recursion descends only through nodes that are not text, code or breaks, since those three
     * are leaves handled directly.
     */
    private static void walk(Node n, StringBuilder sb) {
        Node c = n.getFirstChild();
        while (c != null) {
            if (c instanceof Text tn) {
                sb.append(tn.getLiteral());
            } else if (c instanceof Code code) {
                sb.append(code.getLiteral());
            } else if (c instanceof SoftLineBreak || c instanceof HardLineBreak) {
                sb.append(' ');
            } else {
                walk(c, sb);
            }
            c = c.getNext();
        }
    }
}
