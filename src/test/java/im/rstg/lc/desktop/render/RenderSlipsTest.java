/*
 * Checks box sizes and positions from the TeX parser, the Markdown renderer and TableBox. Each
 * test parses or renders a small input, measures it with one shared AwtFont at a 20-unit em, and
 * compares widths, ascents, descents, gaps or paragraph attributes. Drawing is observed through
 * Recorder, which keeps only drawn text and its baseline. Markdown results are read paragraph by
 * paragraph from the JTextPane's StyledDocument.
 */
package im.rstg.lc.desktop.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

/** Box sizes and positions from the TeX, Markdown and table renderers. */
class RenderSlipsTest {
    /**
     * Font size for every parser and table; the thresholds below are fractions of it, so 0.2f * EM
     * is 4 units.
     */
    private static final float EM = 20f;
    private static final AwtFont FONT = new AwtFont();

    /**
     * Parses at EM and measures before returning, since width, ascent and descent are only read
     * after measure; the cast fails with ClassCastException if the parser returns anything but an
     * MRow.
     */
    private static MRow tex(String s) {
        MBox b = new TexParser(EM).parse(s);
        b.measure(FONT);
        return (MRow) b;
    }

    /** Records the text each box draws and where its baseline is. */
    private static final class Recorder implements MCanvas {
        /**
         * Both lists grow together, so the index of a string in texts is the index of its baseline
         * in baselines.
         */
        final List<String> texts = new ArrayList<>();
        final List<Float> baselines = new ArrayList<>();
        /**
         * Transform and shape calls do nothing, so recorded baselines are in the coordinates the
         * box passes, unaffected by translate or scale.
         */
        public void save() { }
        public void restore() { }
        public void translate(float dx, float dy) { }
        public void scale(float sx, float sy) { }
        public void drawText(String s, float x, float y, float px, int fontId, int color) { texts.add(s); baselines.add(y); }
        public void fillRect(float l, float t, float r, float b, int color) { }
        public void drawLine(float x1, float y1, float x2, float y2, float width, int color) { }
    }

    @Test
    void texParserReadsIndexScriptsDelimitersArraysAndBmod() {
        assertEquals(3, tex("\\sqrt[3]{x} + 1").children.size(), "the index stops at ]");
        MBigOp integral = (MBigOp) tex("\\int_0^1").children.get(0);
        assertNotNull(integral.sup, "^1 belongs to the integral, not to the 0");
        // Stacked scripts on x must be narrower than a subscript that carries its own superscript,
        // where the 2 follows the i instead of sitting above it.
        assertTrue(tex("x_i^2").children.get(0).width < tex("x_{i^2}").children.get(0).width);
        MRow lr = tex("\\left( \\frac{a}{b} \\right) = c");
        assertTrue(lr.gaps.get(1) > 0, "a relation gap before =");
        Recorder r = new Recorder();
        tex("\\left\\| v \\right\\|").draw(r, 0, 50, 0);
        assertTrue(r.texts.contains("‖"), r.texts.toString());
        // An aligned block and a two-column array with the same cells must come out the same
        // width, within 0.01.
        assertEquals(tex("\\begin{aligned} a & b \\end{aligned}").width, tex("\\begin{array}{cc} a & b \\end{array}").width, 0.01);
        assertEquals(tex("a \\mod b").width, tex("a \\bmod b").width, 0.01);
        // Repeating \frac 100000 times without braces nests as deep as the input is long; the
        // parse must end in IllegalStateException.
        assertThrows(IllegalStateException.class, () -> tex("\\frac".repeat(100000) + "12"), "unbraced nesting trips the depth guard");
    }

    @Test
    void radicalsLimitsAndFencesSitOnTheirContent() {
        MRow frac = tex("\\frac{a}{b}");
        MRow root = tex("\\sqrt{\\frac{a}{b}}");
        // With EM at 20 the root may add under 4 units of ascent to the bare fraction.
        assertTrue(root.ascent < frac.ascent + 0.2f * EM, "the bar sits just above the body: " + root.ascent + " vs " + frac.ascent);

        MBigOp sum = (MBigOp) tex("\\sum_{i=1}^{n}").children.get(0);
        // The operator's symbol measured alone at its glyph scale gives the glyph's own ascent,
        // used to check the limit's placement.
        MText glyph = new MText(sum.sym, EM * sum.glyphScale, 0);
        glyph.measure(FONT);
        Recorder r = new Recorder();
        sum.draw(r, 0, 100, 0);
        float nBaseline = r.baselines.get(r.texts.indexOf("n"));
        // The bottom of n (baseline plus descent) must sit at least 0.08 EM, 1.6 units, above the
        // glyph's top at 100 minus its ascent; y grows downward and 0.01 absorbs rounding.
        assertTrue(nBaseline + sum.sup.descent <= 100 - glyph.ascent - EM * 0.08f + 0.01f, "a gap above the glyph");

        MRow plain = tex("\\begin{matrix} a \\\\ \\frac{b}{c} \\\\ d \\end{matrix}");
        MRow fenced = tex("\\begin{pmatrix} a \\\\ \\frac{b}{c} \\\\ d \\end{pmatrix}");
        // Parentheses around the same three rows may add under 2 units of height.
        assertTrue(fenced.getHeight() - plain.getHeight() < 0.1f * EM, "no blank band: " + fenced.getHeight() + " vs " + plain.getHeight());
        // Child 0 of the row is the \left...\right group, whose child 0 is the [ delimiter and
        // child 1 the array.
        MRow lr = (MRow) tex("\\left[ \\begin{array}{c} a \\\\ b \\\\ c \\end{array} \\right]").children.get(0);
        MBox delim = lr.children.get(0), body = lr.children.get(1);
        // The delimiter overhangs the body by 0.02 EM, 0.4 units, above and below, within half a
        // unit.
        assertEquals(body.ascent + 0.02f * EM, delim.ascent, 0.5f);
        assertEquals(body.descent + 0.02f * EM, delim.descent, 0.5f);
    }

    /**
     * Renders at scale 1.0 and width 500 and returns, per top-level paragraph, its left indent,
     * space above and length in characters, the ending newline included.
     */
    private static List<float[]> paragraphs(String md) {
        JTextPane pane = new JTextPane();
        MdRenderer.render(md, pane, 1.0, 500);
        StyledDocument d = pane.getStyledDocument();
        Element root = d.getDefaultRootElement();
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element e = root.getElement(i);
            out.add(new float[] {StyleConstants.getLeftIndent(e.getAttributes()), StyleConstants.getSpaceAbove(e.getAttributes()),
                    e.getEndOffset() - e.getStartOffset()});
        }
        return out;
    }

    @Test
    void markdownStylesEndWithTheirBlock() {
        List<float[]> quote = paragraphs("> 引用\n\n之后");
        assertTrue(quote.get(0)[0] > 0);
        assertEquals(0f, quote.get(1)[0], "the paragraph after a quote is not indented");
        assertEquals(0f, paragraphs("# 标题\n\n正文").get(1)[1], "no heading space above a paragraph");

        List<float[]> list = paragraphs("- 外层\n    - 内层\n- 外层二");
        // The third paragraph is the second top-level item; a length over 1 means it holds text,
        // not just a newline.
        assertTrue(list.get(2)[2] > 1, "no blank line after the nested list");
        assertTrue(list.get(1)[0] > list.get(0)[0] + 10, "the nested item keeps its own indent");
    }

    @Test
    void tablesUseTheirWidthAndKeepShortHeadersOnOneLine() {
        List<String> head = List.of("说明一", "说明二", "说明三");
        List<List<String>> rows = List.of(List.of("很长的单元格内容".repeat(6), "又一段很长的内容".repeat(6), "第三列也很长".repeat(6)));
        TableBox wide = new TableBox(head, rows, 14f, 400f);
        wide.measure(FONT);
        assertEquals(400f, wide.width, 1f);

        TableBox small = new TableBox(List.of("列A", "名称"), List.of(List.of("1", "2")), 14f, 600f);
        small.measure(FONT);
        TableBox oneRow = new TableBox(null, List.of(List.of("1", "2")), 14f, 600f);
        oneRow.measure(FONT);
        // A header plus one row under 2.2 times a header-less single row shows neither
        // two-character header wrapped.
        assertTrue(small.getHeight() < oneRow.getHeight() * 2.2f, "headers fit on one line: " + small.getHeight() + " vs " + oneRow.getHeight());
    }

    @Test
    void aFormulaInATableCellShowsAsTyped() throws Exception {
        JTextPane pane = new JTextPane();
        MdRenderer.render("| 量 | 公式 |\n|----|------|\n| 面积 | $\\pi r^2$ |\n\n$x$", pane, 1.0, 500);
        Element root = pane.getStyledDocument().getDefaultRootElement();
        // Embedded components sit on leaf elements, so the walk goes two levels down: paragraphs,
        // then their children.
        List<java.awt.Component> comps = new ArrayList<>();
        for (int i = 0; i < root.getElementCount(); i++) {
            for (int j = 0; j < root.getElement(i).getElementCount(); j++) {
                java.awt.Component c = StyleConstants.getComponent(root.getElement(i).getElement(j).getAttributes());
                if (c != null) comps.add(c);
            }
        }
        assertEquals(2, comps.size(), "the table and the formula after it");
        // The table's MBox is reached through BoxComponent's private box field by reflection.
        java.lang.reflect.Field box = BoxComponent.class.getDeclaredField("box");
        box.setAccessible(true);
        Recorder r = new Recorder();
        ((MBox) box.get(comps.get(0))).draw(r, 0, 50, 0);
        String cells = String.join("", r.texts);
        assertTrue(cells.contains("$\\pi r^2$") && !cells.contains("\uE000") && !cells.contains("\uE001"), cells);
    }
}
