/*
 * Turns a TeX math string into a tree of layout boxes by recursive descent over one shared cursor.
 * parse resets the cursor, size and nesting counters, then parseRow collects atoms until a stop
 * character for its context, inserting a gap chosen from the classes of each neighbouring pair.
 * parseAtom reads one base (group, command, number, letter or symbol) plus its scripts, and
 * buildCommand sends backslash commands to fractions, roots, delimiters, environments or the
 * TexSymbols lookups. The fields src, pos, em, level and depth are mutable state shared by every
 * method and overwritten by each parse call, and every method that shrinks em restores it before
 * returning.
 */
package im.rstg.lc.desktop.render;

import java.util.ArrayList;
import java.util.List;

/**
 * A small recursive-descent TeX subset parser.
 *
 * <p>Grammar handled (everything else degrades to a literal text glyph so the
 * formula always draws something):
 * <ul>
 *   <li>atoms: identifiers → italic math vars, numbers, operators with proper
 *       binary/relation spacing, {@code {group}}, sub/superscripts</li>
 *   <li>commands: Greek/symbol table, {@code \mathbf} etc variants, accents,
 *       {@code \frac \dfrac \tfrac \cfrac}, {@code \sqrt[n]{..}}, spaces,
 *       {@code \left..\right} matched delimiters, {@code \text{}}, matrices
 *       ({@code pmatrix bmatrix Bmatrix vmatrix Vmatrix cases array aligned
 *       align gather split}), big operators with limits</li>
 * </ul>
 * Spacing classes: 0=ord 2=bin 3=rel 4=open 5=close 6=punct.
 */
final class TexParser {

    /**
     * Base size: parse resets em to it, and 0.42 of it is the floor for every shrunken size
     * (script, fraction argument, root index).
     */
    private final float rootSize;
    private String src = "";
    /**
     * Cursor into src shared by every parse method; each method leaves it just past what it
     * consumed.
     */
    private int pos = 0;
    private float em;            // current math size for this group
    /**
     * Script nesting count: 0 at top level, raised by one for each ^ or _ argument, and read by
     * scriptSize to pick the shrink factor.
     */
    private int level = 0;

    TexParser(float rootSize) {
        this.rootSize = rootSize;
        this.em = rootSize;
    }

    // ---------------------------------------------------------------- utils --

    static boolean isAsciiLetter(char c) {
        // Only a–z and A–Z count, so a command name ends at the first character outside that
        // range, including any Greek letter.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Resets all per-parse state, so one instance can be reused for successive formulas. The
     * top-level row has no stop character, so a stray } there is parsed as a closing glyph instead
     * of ending the row.
     */
    MBox parse(String s) {
        this.src = s;
        this.pos = 0;
        this.em = rootSize;
        this.level = 0;
        this.depth = 0;
        return parseRow(STOP_NONE);
    }

    /**
     * Only space, tab, newline and carriage return are skipped; whitespace never makes a box.
     */
    private void skipSpaces() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Matches a backslash plus name at the given index without moving pos, and rejects a match
     * followed by a letter, so cmdAt(p, "right") is false on \rightarrow and cmdAt(p, "end") is
     * false on \endgroup.
     */
    private boolean cmdAt(int at, String name) {
        String t = "\\" + name;
        if (at + t.length() > src.length()) return false;
        for (int i = 0; i < t.length(); i++) {
            if (src.charAt(at + i) != t.charAt(i)) return false;
        }
        int end = at + t.length();
        return end >= src.length() || !isAsciiLetter(src.charAt(end));
    }

    // ----------------------------------------------------------- recursion --

    private static final int STOP_NONE = 0;
    /**
     * Stop values are passed by the caller of parseRow and compared against the current character;
     * \right and \end end a row under every stop value.
     */
    private static final int STOP_BRACE = 1; // closing '}'
    private static final int STOP_RIGHT = 2; // \right
    private static final int STOP_CELL = 3;  // '&' , '\\' , '}'
    private static final int STOP_BRACKET = 4; // ']' closing a \sqrt index
    /**
     * Its length, 6, is what parseLeftRight skips once the content row has stopped in front of
     * \right.
     */
    private static final String RIGHT_CMD = "\\right";

    /**
     * Nesting counter checked by enter; parse sets it back to 0 for every formula.
     */
    private int depth = 0;

    private void enter() {
        depth++;
        // Each parseRow call, and each unbraced command argument, counts one level of nesting
        // (braces, scripts, fractions, cells), so deep input throws IllegalStateException instead
        // of exhausting the stack. The finally blocks keep the count balanced when it throws.
        if (depth > 48) {
            throw new IllegalStateException("tex too deep");
        }
    }

    private void leave() {
        depth--;
    }

    /**
     * Gaps are taken from the class of the previous atom and the new one, with none before the
     * first. Example at em 20: "a=b" gives a, then = with a gap of 5.2, then b with a gap of 5.2.
     */
    private MRow parseRow(int stop) {
        enter();
        try {
            MRow row = new MRow();
            int lastCls = -1;
            while (pos < src.length()) {
                skipSpaces();
                if (pos >= src.length()) break;
                char c = src.charAt(pos);
                // terminators
                if (stop == STOP_BRACE && c == '}') break;
                if (stop == STOP_CELL && (c == '&' || c == '}')) break;
                if (stop == STOP_BRACKET && c == ']') break;
                if (c == '\\') {
                    // Inside a cell the row ends at \\ without consuming it, so parseEnv can see
                    // it and start a new matrix row.
                    if (pos + 1 < src.length() && src.charAt(pos + 1) == '\\') {
                        if (stop == STOP_CELL) break;
                        // a stray \\ outside a cell is skipped
                        pos += 2;
                        continue;
                    }
                    // The row stops in front of \right or \end without consuming them, leaving
                    // them for parseLeftRight or parseEnv.
                    if (cmdAt(pos, "right") || cmdAt(pos, "end")) break;
                }
                MBox atom = parseAtom();
                // parseAtom returns null only when the text is used up.
                if (atom == null) break;
                float gap = lastCls < 0 ? 0f : gapBetween(lastCls, atom.cls);
                row.add(atom, gap);
                lastCls = atom.cls;
            }
            return row;
        } finally {
            leave();
        }
    }

    /** TeX inter-atom spacing reduced to the classes we care about. */
    private float gapBetween(int left, int right) {
        if (left == MClass.OPEN || right == MClass.CLOSE) return 0f; // after open / before close → no gap
        if (left == MClass.REL || right == MClass.REL) return em * 0.26f; // rel
        if (left == MClass.BIN || right == MClass.BIN) return em * 0.20f; // bin
        if (left == MClass.PUN) return em * 0.16f; // after punct
        if (left == MClass.BIGOP || right == MClass.BIGOP) {
            return em * 0.14f;
        }
        return 0f;
    }

    // ----------------------------------------------------------- one atom ---

    private MBox parseAtom() {
        return parseAtom(true);
    }

    /** One atom; with scripts, the ^ and _ that follow it are taken as its own. */
    private MBox parseAtom(boolean scripts) {
        if (pos >= src.length()) return null;
        char c = src.charAt(pos);
        MBox base;
        // A missing closing } is tolerated: the group simply runs to the end of the text.
        if (c == '{') {
            pos++;
            MRow g = parseRow(STOP_BRACE);
            if (pos < src.length() && src.charAt(pos) == '}') pos++;
            base = g;
        } else if (c == '\\') {
            base = parseCommand();
        } else if (c == '^' || c == '_') {
            // dangling script with empty base
            base = new MRow();
        } else if (isAsciiDigit(c) || c == '.') {
            // Digits, dots and commas all extend the run, so "3.14" or "1,2" becomes a single
            // upright text box and no punctuation gap is inserted inside it.
            int s = pos;
            while (pos < src.length() && (isAsciiDigit(src.charAt(pos)) || src.charAt(pos) == '.' || src.charAt(pos) == ',')) pos++;
            base = new MText(src.substring(s, pos), em, MStyle.ROMAN);
        } else if (c > 127 && isAsciiLetter(c)) {
            int s = pos;
            while (pos < src.length() && src.charAt(pos) > 127 && isAsciiLetter(src.charAt(pos))) pos++;
            base = new MText(src.substring(s, pos), em, MStyle.ROMAN);
        } else if (isAsciiLetter(c)) {
            // One letter per atom, so "ab" is two italic boxes with no gap between them.
            pos++;
            base = new MText(String.valueOf(c), em, MStyle.ITALIC); // italic math var
        } else {
            // Any other single character goes to symbolBox, which picks its glyph and spacing
            // class.
            pos++;
            base = symbolBox(c);
        }

        // scripts (any combination, any order)
        MBox sup = null, sub = null;
        // Only the first ^ and the first _ are kept; a repeated one is still parsed but its
        // argument is discarded, so x^a^b shows only a. A ^ or _ with nothing before it gets an
        // empty base. With scripts false, as inside a script argument, the loop is skipped, so
        // scripts never chain onto an argument.
        while (scripts && pos < src.length() && (src.charAt(pos) == '^' || src.charAt(pos) == '_')) {
            boolean isSup = src.charAt(pos) == '^';
            pos++;
            MBox arg = parseScriptArg();
            if (isSup) {
                if (sup == null) sup = arg;
            } else {
                if (sub == null) sub = arg;
            }
        }
        if (base == null) base = new MRow();
        if (sup != null || sub != null) {
            // Big operators take the scripts themselves as limits; every other base is wrapped in
            // a generic script box.
            if (base instanceof MBigOp) {
                base = ((MBigOp) base).withScripts(sup, sub);
            } else {
                base = new MScript(base, sup, sub, em);
            }
        }
        return base;
    }

    /** Size for ^/_ arguments: 0.72 of current at top level, 0.85 deeper, with a readability floor. */
    private float scriptSize() {
        // Example with rootSize 20: level 0 gives 20 × 0.72 = 14.4, then 12.24, 10.40 and 8.84,
        // after which the floor 20 × 0.42 = 8.4 holds the size.
        float k = level <= 0 ? 0.72f : 0.85f;
        float s = em * k;
        return Math.max(s, rootSize * 0.42f);
    }

    /**
     * Shrinks em and raises level for the argument only; the finally block restores both even when
     * the depth limit throws. A braced argument is a whole row, otherwise a single atom without
     * its own scripts, and a missing argument becomes an empty row.
     */
    private MBox parseScriptArg() {
        skipSpaces();
        float save = em;
        int l = level;
        em = scriptSize();
        level++;
        try {
            if (pos < src.length() && src.charAt(pos) == '{') {
                pos++;
                MRow g = parseRow(STOP_BRACE);
                if (pos < src.length() && src.charAt(pos) == '}') pos++;
                return g;
            }
            MBox one = parseAtom(false);
            return one != null ? one : new MRow();
        } finally {
            em = save;
            level = l;
        }
    }

    /**
     * Reads one command argument: a braced row, or else a single command or atom. A digit run is a
     * single atom, so "\frac 12 x" puts 12 over x.
     */
    private MBox parseGroup() {
        skipSpaces();
        if (pos < src.length() && src.charAt(pos) == '{') {
            pos++;
            MRow g = parseRow(STOP_BRACE);
            if (pos < src.length() && src.charAt(pos) == '}') pos++;
            return g;
        }
        // An unbraced argument nests without a parseRow, so it counts a level of its own.
        enter();
        try {
            if (pos < src.length() && src.charAt(pos) == '\\') {
                MBox b = parseCommand();
                return b != null ? b : new MRow();
            }
            if (pos < src.length()) {
                MBox b = parseAtom();
                return b != null ? b : new MRow();
            }
            return new MRow();
        } finally {
            leave();
        }
    }

    /**
     * Reads raw text with no math parsing. A backslash is dropped and the character after it kept,
     * so \text{a\{b} gives "a{b" and \text{\alpha} gives "alpha"; inner braces stay as characters
     * and an unclosed brace reads to the end. Unbraced, the argument is one character, or "" at
     * the end of the text.
     */
    private String parseLiteralArg() {
        skipSpaces();
        if (pos < src.length() && src.charAt(pos) == '{') {
            pos++;
            StringBuilder sb = new StringBuilder();
            int depth = 1;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '\\' && pos + 1 < src.length()) {
                    sb.append(src.charAt(pos + 1));
                    pos += 2;
                    continue;
                }
                if (c == '{') {
                    depth++;
                    sb.append(c);
                    pos++;
                } else if (c == '}') {
                    depth--;
                    if (depth == 0) {
                        pos++;
                        break;
                    }
                    sb.append(c);
                    pos++;
                } else {
                    sb.append(c);
                    pos++;
                }
            }
            return sb.toString();
        }
        if (pos < src.length()) {
            char c = src.charAt(pos);
            pos++;
            return String.valueOf(c);
        }
        return "";
    }

    /**
     * Skips a balanced [..] block, such as the spacing after \\ in a matrix; it does nothing when
     * no [ follows, and an unbalanced block runs to the end of the text.
     */
    private void skipOptionalBracket() {
        skipSpaces();
        if (pos < src.length() && src.charAt(pos) == '[') {
            int depth = 0;
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '[') depth++;
                if (c == ']') {
                    depth--;
                    pos++;
                    if (depth == 0) return;
                } else {
                    pos++;
                }
            }
        }
    }

    // ----------------------------------------------------------- commands ---

    private MBox parseCommand() {
        // pos at '\\'
        int start = pos + 1;
        // The name is the longest letter run after the backslash, or else the single character
        // after it, as in \{ or \,; a backslash at the very end becomes a literal backslash glyph.
        // pos moves past the name first, so command handlers read their arguments from there.
        int end = start;
        while (end < src.length() && isAsciiLetter(src.charAt(end))) end++;
        String name;
        if (end == start) {
            // single-char command (escapes, punctuation)
            if (start >= src.length()) {
                pos++;
                return new MText("\\", em, MStyle.ROMAN);
            }
            name = String.valueOf(src.charAt(start));
            pos = start + 1;
        } else {
            name = src.substring(start, end);
            pos = end;
        }
        return buildCommand(name);
    }

    /**
     * The checks run in order and the first match wins; an unmatched name falls through to literal
     * text.
     */
    private MBox buildCommand(String n) {
        // escapes / punctuation
        if ("{".equals(n)) return open("{");
        if ("}".equals(n)) return close("}");
        if ("$".equals(n)) return new MText("$", em, MStyle.ROMAN);
        if ("%".equals(n)) return punct("%");
        if ("&".equals(n)) return new MText("&", em, MStyle.ROMAN);
        if ("#".equals(n)) return new MText("#", em, MStyle.ROMAN);
        if ("_".equals(n)) return new MText("_", em, MStyle.ROMAN);
        if ("|".equals(n)) return new MText("‖", em, MStyle.ROMAN);
        // Widths are in em units: at em 20, \, is 3.4, \quad 20 and \! −3.4.
        if (" ".equals(n)) return new MSpace(0.33f, em);          // "\ "
        if (",".equals(n)) return new MSpace(0.17f, em);          // "\,"
        if (";".equals(n)) return new MSpace(0.28f, em);          // "\;"
        if (":".equals(n)) return new MSpace(0.22f, em);          // "\:"
        if ("!".equals(n)) return new MSpace(-0.17f, em);         // "\!"
        if ("quad".equals(n)) return new MSpace(1f, em);
        if ("qquad".equals(n)) return new MSpace(2f, em);
        if ("enspace".equals(n)) return new MSpace(0.5f, em);
        if ("thinspace".equals(n)) return new MSpace(0.17f, em);
        if ("medspace".equals(n)) return new MSpace(0.22f, em);
        if ("thickspace".equals(n)) return new MSpace(0.28f, em);
        if ("negthinspace".equals(n)) return new MSpace(-0.17f, em);

        // Both arguments are parsed at 0.94 em, or 0.85 em for \tfrac, floored at 0.42 rootSize;
        // at em 20 that gives 18.8. em is restored before MFrac is built, so it receives the outer
        // size, and only \dfrac sets its last flag.
        if ("frac".equals(n) || "dfrac".equals(n) || "tfrac".equals(n) || "cfrac".equals(n)) {
            skipSpaces();
            float save = em;
            float fe = "tfrac".equals(n) ? em * 0.85f : em * 0.94f;
            em = Math.max(fe, rootSize * 0.42f);
            MBox num = parseGroup();
            MBox den = parseGroup();
            em = save;
            MFrac f = new MFrac(num, den, em, "dfrac".equals(n));
            f.cls = MClass.ORD;
            return f;
        }
        // The optional index is parsed at 0.6 em with the same floor, 12 at em 20, as a row that
        // stops at ]; anything left before the ] is then skipped.
        if ("sqrt".equals(n)) {
            skipSpaces();
            MRow index = null;
            if (pos < src.length() && src.charAt(pos) == '[') {
                pos++;
                float save = em;
                em = Math.max(em * 0.6f, rootSize * 0.42f);
                index = parseRow(STOP_BRACKET);
                // consume until ]
                while (pos < src.length() && src.charAt(pos) != ']') pos++;
                if (pos < src.length()) pos++;
                em = save;
            }
            MBox radicand = parseGroup();
            return new MSqrt(radicand, index, em);
        }
        if ("left".equals(n)) {
            return parseLeftRight();
        }
        // Reached only when \right is taken directly as an unbraced command argument; its
        // delimiter is read and thrown away.
        if ("right".equals(n)) {
            // stray \right (e.g. inside \left...) — should not normally reach here
            readDelim();
            return new MRow(); // dropped; caller handles pairing at level above
        }
        // The argument is literal text drawn upright, with none of the trailing space that named
        // functions get.
        if ("text".equals(n) || "textrm".equals(n) || "mbox".equals(n) || "operatorname".equals(n)) {
            String t = parseLiteralArg();
            return new MText(t, em, MStyle.ROMAN);
        }
        if ("mathrm".equals(n) || "mathbf".equals(n) || "mathit".equals(n) || "mathsf".equals(n)
                || "mathtt".equals(n) || "mathfrak".equals(n)) {
            String arg = parseLiteralArg();
            int variant;
            // \mathrm and \mathfrak both use roman, and the argument is literal text.
            if ("mathbf".equals(n)) variant = MStyle.BOLD;
            else if ("mathit".equals(n)) variant = MStyle.ITALIC;
            else if ("mathsf".equals(n)) variant = MStyle.SANS;
            else if ("mathtt".equals(n)) variant = MStyle.MONO;
            else variant = MStyle.ROMAN;
            // mathrm/mathfrak render the contents roman
            return new MText(arg, em, variant);
        }
        String acc = TexSymbols.ACCENTS.get(n);
        if (acc != null) {
            MBox arg = parseGroup();
            return new MAccent(acc.isEmpty() ? null : acc, arg, em, false);
        }
        if ("underline".equals(n)) {
            return new MAccent(null, parseGroup(), em, true);
        }
        if ("underbrace".equals(n) || "overbrace".equals(n) || "boxed".equals(n)) {
            // render the argument; braces spanning omitted (text content matters)
            return parseGroup();
        }
        if ("displaystyle".equals(n) || "textstyle".equals(n) || "limits".equals(n) || "nolimits".equals(n)
                || "mathstrut".equals(n)) {
            // style switches: render the following group as is
            return parseGroup();
        }
        // \begin hands off to parseEnv, and a stray \end consumes its environment name and yields
        // nothing.
        if ("begin".equals(n)) {
            return parseEnv();
        }
        if ("end".equals(n)) {
            parseLiteralArg();
            return new MRow();
        }
        // Names in BIG_OPS without their own case fall to ⨆. \bigsqcup never takes limits, even if
        // LIMIT_OPS lists it.
        if (TexSymbols.BIG_OPS.contains(n)) {
            String sym;
            switch (n) {
                case "sum": sym = "∑"; break;
                case "prod": sym = "∏"; break;
                case "coprod": sym = "∐"; break;
                case "int": sym = "∫"; break;
                case "iint": sym = "∬"; break;
                case "iiint": sym = "∭"; break;
                case "oint": sym = "∮"; break;
                case "bigcup": sym = "⋃"; break;
                case "bigcap": sym = "⋂"; break;
                case "bigvee": sym = "⋁"; break;
                case "bigwedge": sym = "⋀"; break;
                case "bigoplus": sym = "⨁"; break;
                case "bigotimes": sym = "⨂"; break;
                case "bigodot": sym = "⨀"; break;
                default: sym = "⨆";
            }
            boolean limits = TexSymbols.LIMIT_OPS.contains(n) && !"bigsqcup".equals(n);
            return new MBigOp(sym, null, null, em, limits, 1.5f);
        }
        if ("lim".equals(n) || "limsup".equals(n) || "liminf".equals(n) || "max".equals(n) || "min".equals(n)
                || "sup".equals(n) || "inf".equals(n)) {
            // these take sub/over-limits: build via BigOp machinery using text instead
            return new MBigOp(n, null, null, em, true, 1.0f);
        }
        // named functions: upright roman with a thin space after
        if (TexSymbols.FUNCS.contains(n)) {
            MRow r = new MRow();
            // \bmod is shown as "mod"; every other name is shown as written.
            r.add(new MText("bmod".equals(n) ? "mod" : n, em, MStyle.ROMAN), 0f);
            // A script right after the name is the name's own; the thin space then follows the
            // script, as the gap after an operator-class atom.
            if (pos < src.length() && (src.charAt(pos) == '^' || src.charAt(pos) == '_')) { r.cls = MClass.BIGOP; return r; }
            // Otherwise function names are followed by a fixed thin space whatever comes next.
            r.add(new MSpace(0.14f, em), 0f);
            return r;
        }
        // A single lowercase Greek glyph is drawn italic; every other mapped glyph, uppercase
        // Greek and multi-character results included, is upright. The spacing class comes from
        // classify.
        String mapped = TexSymbols.MAP.get(n);
        if (mapped != null) {
            int variant = (mapped.length() == 1 && isLowerGreek(mapped)) ? MStyle.ITALIC : MStyle.ROMAN;
            MText t = new MText(mapped, em, variant);
            t.cls = classify(n, mapped);
            return t;
        }
        // unknown command → render name literally (readable, never crash)
        return new MText(n, em, MStyle.ROMAN);
    }

    /**
     * Covers the lowercase block α to ω plus the listed variant forms.
     */
    private boolean isLowerGreek(String s) {
        if (s.length() != 1) return false;
        char c = s.charAt(0);
        return (c >= 'α' && c <= 'ω') || c == 'ϑ' || c == 'ϕ' || c == 'ϖ' || c == 'ϰ' || c == 'ϱ' || c == 'ϵ';
    }

    /**
     * Relation names are checked before binary names, then open and close glyphs; anything else is
     * ordinary. Names must match a whole word of the list.
     */
    private int classify(String name, String glyph) {
        if (containsWord("in notin ni le leq ge geq ne neq approx sim simeq cong equiv propto "
                        + "ll gg prec succ preceq succeq subset subseteq subsetneq supset supseteq supsetneq "
                        + "perp parallel asymp doteq models vdash dashv bowtie to rightarrow leftarrow "
                        + "leftrightarrow Rightarrow Leftarrow Leftrightarrow mapsto implies iff "
                        + "longrightarrow longarrow hookrightarrow hookleftarrow "
                        + "rightharpoonup leftharpoonup", name)) {
            return MClass.REL;
        }
        if (containsWord("times div cdot pm mp ast star circ bullet oplus ominus otimes oslash "
                        + "odot cap cup setminus smallsetminus wedge vee land lor sqcap sqcup "
                        + "uplus amalg dagger ddagger", name)) {
            return MClass.BIN;
        }
        if ("(".equals(glyph) || "[".equals(glyph) || "{".equals(glyph)
                || "⟨".equals(glyph) || "⌈".equals(glyph) || "⌊".equals(glyph)) {
            return MClass.OPEN;
        }
        if (")".equals(glyph) || "]".equals(glyph) || "}".equals(glyph)
                || "⟩".equals(glyph) || "⌉".equals(glyph) || "⌋".equals(glyph)) {
            return MClass.CLOSE;
        }
        return MClass.ORD;
    }

    /**
     * Example: "sup" appears inside "supset", but the character after it is 's', so that hit is
     * rejected and the search resumes one index later; with no whole-word match the result is
     * false.
     */
    private static boolean containsWord(String wordList, String name) {
        int idx = wordList.indexOf(name);
        while (idx >= 0) {
            boolean leftOk = idx == 0 || wordList.charAt(idx - 1) == ' ';
            int rightPos = idx + name.length();
            boolean rightOk = rightPos >= wordList.length() || wordList.charAt(rightPos) == ' ';
            if (leftOk && rightOk) return true;
            idx = wordList.indexOf(name, idx + 1);
        }
        return false;
    }

    /**
     * Returns the delimiter glyph, or null for none. "." means no delimiter, and \| gives the
     * double bar. A \left or \right is pushed back for the enclosing construct; other names are
     * looked up in DELIMS and then MAP, and a name found in neither yields null although it is
     * consumed.
     */
    private String readDelim() {
        skipSpaces();
        if (pos >= src.length()) return null;
        char c = src.charAt(pos);
        if (c == '\\') {
            int start = pos + 1;
            int end = start;
            while (end < src.length() && isAsciiLetter(src.charAt(end))) end++;
            String name;
            if (end == start) {
                if (start >= src.length()) return null;
                pos = start + 1;
                name = String.valueOf(src.charAt(start));
                if ("|".equals(name)) return "‖";
                return name; // \{ \} \| etc.
            }
            name = src.substring(start, end);
            pos = end;
            if ("right".equals(name) || "left".equals(name)) {
                // push back so the outer construct sees it
                pos = start - 1;
                return null;
            }
            String m = TexSymbols.DELIMS.get(name);
            if (m != null && m.isEmpty()) return null; // empty mapping means no delimiter
            return m != null ? m : TexSymbols.MAP.get(name);
        }
        pos++;
        if (c == '.') return null;
        return String.valueOf(c);
    }

    /**
     * The content row runs until \right, which is then skipped along with its delimiter. Each
     * MDelim is built with the content row, and a null delimiter on either side is simply omitted.
     */
    private MBox parseLeftRight() {
        String left = readDelim();
        MRow content = parseRow(STOP_RIGHT);
        if (pos < src.length() && cmdAt(pos, "right")) {
            pos += RIGHT_CMD.length();
        }
        String right = readDelim();
        MRow row = new MRow();
        if (left != null) {
            MDelim ld = new MDelim(left, content, em);
            ld.cls = MClass.OPEN;
            row.add(ld, 0f);
        }
        row.add(content, 0f);
        if (right != null) {
            MDelim rd = new MDelim(right, content, em);
            rd.cls = MClass.CLOSE;
            row.add(rd, 0f);
        }
        // The delimiter classes are only for the gaps inside; the finished row is an ordinary atom.
        row.cls = MClass.ORD;
        return row;
    }

    // ------------------------------------------------------------- matrices -

    private MBox parseEnv() {
        // The environment name picks delimiters and column spacing. Cells are rows parsed until &,
        // \\, } or \end; the loop is capped at 4096 passes and any other stop character is stepped
        // over, so pos always moves.
        String env = parseLiteralArg().trim();
        // The column spec of array, e.g. {cc}, is not a cell.
        if ("array".equals(env)) parseLiteralArg();
        List<List<MBox>> rows = new ArrayList<>();
        List<MBox> cells = new ArrayList<>();
        int guard = 0;
        while (pos < src.length() && guard < 4096) {
            guard++;
            skipSpaces();
            if (pos < src.length() && cmdAt(pos, "end")) {
                // Four is the length of "\end"; the closing name is then read and discarded
                // without being compared to the opening one.
                pos += 4; // "\end"
                parseLiteralArg();
                break;
            }
            MBox cell = parseRow(STOP_CELL);
            cells.add(cell);
            skipSpaces();
            if (pos < src.length() && cmdAt(pos, "end")) {
                pos += 4;
                parseLiteralArg();
                break;
            }
            if (pos >= src.length()) break;
            char c = src.charAt(pos);
            if (c == '&') {
                pos++;
                continue;
            }
            // \\ closes the current row, and any [..] spacing after it is skipped.
            if (c == '\\' && pos + 1 < src.length() && src.charAt(pos + 1) == '\\') {
                pos += 2;
                skipOptionalBracket();
                rows.add(cells);
                cells = new ArrayList<>();
                continue;
            }
            // A } ends the environment when it sits inside a braced group.
            if (c == '}') break;
            // avoid infinite loop
            pos++;
        }
        // The last row is kept only if some cell has content, and empty rows are then dropped, so
        // a trailing \\ adds no blank row: "a \\ b \\" gives two rows.
        if (!cells.isEmpty() && anyNonEmpty(cells)) rows.add(cells);
        // drop empty rows
        { List<List<MBox>> keep = new ArrayList<>();
            for (List<MBox> rr : rows) if (anyNonEmpty(rr)) keep.add(rr); rows = keep; }

        String dOpen = null, dClose = null;
        // Column spacing is 0.45 by default, 0.4 for cases and 0.5 for array and the align family.
        float hsep = 0.45f;
        if ("pmatrix".equals(env)) {
            dOpen = "("; dClose = ")";
        } else if ("bmatrix".equals(env)) {
            dOpen = "["; dClose = "]";
        } else if ("Bmatrix".equals(env)) {
            dOpen = "{"; dClose = "}";
        } else if ("vmatrix".equals(env)) {
            dOpen = "|"; dClose = "|";
        } else if ("Vmatrix".equals(env)) {
            dOpen = "‖"; dClose = "‖";
        } else if ("cases".equals(env)) {
            dOpen = "{"; dClose = null; hsep = 0.4f;
        } else if ("array".equals(env) || "aligned".equals(env) || "align".equals(env)
                || "align*".equals(env) || "gather".equals(env) || "split".equals(env)) {
            hsep = 0.5f;
        }
        // MMatrix always receives at least one row holding one empty cell.
        if (rows.isEmpty()) {
            List<MBox> one = new ArrayList<>();
            one.add(new MRow());
            rows.add(one);
        }
        return new MMatrix(rows, dOpen, dClose, em, hsep);
    }

    private static boolean anyNonEmpty(List<MBox> cells) {
        for (MBox c : cells) {
            // Any box that is not an MRow counts as content; an MRow counts only when it is not
            // empty.
            if (!(c instanceof MRow) || !((MRow) c).isEmpty()) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- atoms --

    private MBox open(String glyph) {
        // The helpers open, close, punct, bin and rel each build upright text and set only its
        // spacing class.
        MText t = new MText(glyph, em, MStyle.ROMAN);
        t.cls = MClass.OPEN;
        return t;
    }

    private MBox close(String glyph) {
        MText t = new MText(glyph, em, MStyle.ROMAN);
        t.cls = MClass.CLOSE;
        return t;
    }

    private MBox punct(String glyph) {
        MText t = new MText(glyph, em, MStyle.ROMAN);
        t.cls = MClass.PUN;
        return t;
    }

    private MBox bin(String glyph) {
        MText t = new MText(glyph, em, MStyle.ROMAN);
        t.cls = MClass.BIN;
        return t;
    }

    private MBox rel(String glyph) {
        MText t = new MText(glyph, em, MStyle.ROMAN);
        t.cls = MClass.REL;
        return t;
    }

    /**
     * Every dash form is drawn as a rule of class bin rather than a glyph, so they all render
     * alike. The apostrophe becomes a prime, ~ becomes the same 0.33 em space as "\ ", and any
     * other character is upright text unless it is an ASCII letter.
     */
    private MBox symbolBox(char c) {
        switch (c) {
            case '-': case '−': case '–': case '—': case '﹣':
                MRule r = new MRule(0.66f, 0.075f, 0.26f, em);
                r.cls = MClass.BIN;
                return r;
            case '+': return bin("+");
            case '±': return bin("±");
            case '∓': return bin("∓");
            case '*': return bin("*");
            case '/': return bin("/");
            case '=': return rel("=");
            case '<': return rel("<");
            case '>': return rel(">");
            case '≤': return rel("≤");
            case '≥': return rel("≥");
            case '≠': return rel("≠");
            case '→': return rel("→");
            case '(': return open("(");
            case ')': return close(")");
            case '[': return open("[");
            case ']': return close("]");
            case '{': return open("{");
            case '}': return close("}");
            case ',': return punct(",");
            case ';': return punct(";");
            case ':': return punct(":");
            case '!': return punct("!");
            case '?': return punct("?");
            case '′': return new MText("′", em, MStyle.ROMAN);
            case '\'': return new MText("′", em, MStyle.ROMAN);
            case '~': return new MSpace(0.33f, em);
            case '|': return new MText("|", em, MStyle.ROMAN);
            case '‖': return new MText("‖", em, MStyle.ROMAN);
            case 'α': return new MText("α", em, MStyle.ITALIC);
            default:
                if (isAsciiLetter(c)) return new MText(String.valueOf(c), em, MStyle.ITALIC);
                return new MText(String.valueOf(c), em, MStyle.ROMAN);
        }
    }
}
