/*
 * Rewrites markdown text in one left-to-right pass, replacing each recognised math span with a
 * numbered placeholder and collecting the TeX bodies in placeholder order. A beginning-of-line
 * flag drives fence detection, and a fenced flag passes everything inside fences through. Inline
 * backtick spans are copied whole before any math matching is tried. Only unfenced positions
 * outside code reach matchMath, which decides whether a math span starts at that index and where
 * it ends.
 */
package im.rstg.lc.desktop.render;

import java.util.ArrayList;
import java.util.List;

/**
 * TeX-extraction front end. Scans markdown source and swaps every math
 * span/block for a {@code OPEN index CLOSE} placeholder; the raw TeX bodies are
 * collected in order. Display-math placeholders sit on their own line.
 * <p>
 * Delimiters:
 *   - display {@code $$..$$}, {@code \[..\]} → placeholder on an isolated line;
 *   - inline  {@code $..$},   {@code \(..\)} → placeholder inline.
 * Code spans / fenced blocks are passed through untouched so a literal {@code $}
 * inside code never becomes math.
 */
final class LatexExtractor {

    static final char OPEN = '\uE000';
    static final char CLOSE = '\uE001';
    static final char PLACE = '\uE002'; // reserved (rendered slots keep OPEN/idx/CLOSE form)

    /**
     * Bodies longer than this are not treated as math and stay in the text as written.
     */
    private static final int MAX_TEX = 2000;

    private LatexExtractor() {

    }

    static final class Extracted {

        /**
         * Input text with every math span replaced by its placeholder.
         */
        final String text;

        /**
         * TeX bodies; the number inside placeholder k is the index into this list.
         */
        final List<String> maths;

        Extracted(String text, List<String> maths) {
            this.text = text;
            this.maths = maths;
        }
    }

    private static final class Match {

        final String tex;

        /**
         * Index just past the closing delimiter, where scanning resumes.
         */
        final int end;

        final boolean display;

        Match(String tex, int end, boolean display) {
            this.tex = tex;
            this.end = end;
            this.display = display;
        }
    }

    /**
     * Input must not be null. Text outside math is copied one char at a time, so the output
     * differs from the input only at the placeholders.
     */
    static Extracted extract(String input) {
        StringBuilder out = new StringBuilder(input.length() + 16);
        List<String> maths = new ArrayList<>();
        int i = 0, n = input.length();
        boolean bol = true, fenced = false;

        while (i < n) {
            if (bol) {
                int li = i;
                // Leading spaces and tabs are skipped, so an indented fence still counts.
                while (li < n && (input.charAt(li) == ' ' || input.charAt(li) == '\t'))
                    li++;
                // Three equal backticks or tildes start or end a fence; the whole line is copied
                // as is and the fenced flag flips.
                if (li + 2 < n && (input.charAt(li) == '`' || input.charAt(li) == '~')
                        && input.charAt(li + 1) == input.charAt(li) && input.charAt(li + 2) == input.charAt(li)) {
                    int eol = input.indexOf('\n', i);
                    int stop = eol < 0 ? n : eol + 1;
                    out.append(input, i, stop);
                    i = stop;
                    fenced = !fenced;
                    bol = true;
                    continue;
                }
                bol = false;
            }
            char c = input.charAt(i);

            // Inside a fence every char is copied verbatim; only newlines matter, because they
            // mark where the next fence line could start.
            if (fenced) {
                if (c == '\n')
                    bol = true;
                out.append(c);
                i++;
                continue;
            }
            if (c == '`') {
                int j = i + 1;
                // An inline code span runs to the next backtick on the same line; if the line ends
                // first, the opening backtick is copied as a plain char.
                while (j < n && input.charAt(j) != '`' && input.charAt(j) != '\n')
                    j++;
                if (j < n && input.charAt(j) == '`') {
                    out.append(input, i, j + 1);
                    i = j + 1;
                } else {
                    out.append(c);
                    i++;
                }
                continue;
            }

            Match m = matchMath(input, i);
            if (m != null) {
                // The index is the list size before adding, so placeholders count up from 0 in
                // document order.
                int idx = maths.size();
                maths.add(m.tex);
                if (m.display) {
                    // Display placeholders are wrapped in newlines so they sit on their own line
                    // even when text surrounded the delimiters.
                    out.append('\n').append(OPEN).append(idx).append(CLOSE).append('\n');
                } else {
                    out.append(OPEN).append(idx).append(CLOSE);
                }
                i = m.end;

                if (i > 0 && i <= n && input.charAt(i - 1) == '\n')
                    bol = true;

                continue;
            }

            if (c == '\n')
                bol = true;
            out.append(c);
            i++;
        }

        return new Extracted(out.toString(), maths);
    }

    private static Match matchMath(String s, int i) {
        int n = s.length();

        if (i >= n)
            return null;

        // Double dollar is tried before single, so "$$x$$" is never read as an empty inline span.
        // A body that is empty after trimming returns null, and the caller then copies the '$' as
        // text.
        if (i + 1 < n && s.charAt(i) == '$' && s.charAt(i + 1) == '$') {
            int k = s.indexOf("$$", i + 2);

            if (k > i + 2) {
                String tex = s.substring(i + 2, k).trim();
                if (!tex.isEmpty() && tex.length() <= MAX_TEX)
                    return new Match(tex, k + 2, true);
            }
            return null;
        }

        // Bracket and parenthesis forms end at the first matching closer; nesting is not
        // considered.
        if (i + 1 < n && s.charAt(i) == '\\' && s.charAt(i + 1) == '[') {
            int k = s.indexOf("\\]", i + 2);
            if (k > i + 2) {
                String tex = s.substring(i + 2, k).trim();
                if (!tex.isEmpty() && tex.length() <= MAX_TEX)
                    return new Match(tex, k + 2, true);
            }
            return null;
        }

        if (i + 1 < n && s.charAt(i) == '\\' && s.charAt(i + 1) == '(') {
            int k = s.indexOf("\\)", i + 2);
            if (k > i + 2) {
                String tex = s.substring(i + 2, k).trim();
                if (!tex.isEmpty() && tex.length() <= MAX_TEX)
                    return new Match(tex, k + 2, false);
            }
            return null;
        }

        if (s.charAt(i) == '$') {
            // A '$' right after a digit or a backslash is not an opener, so "5$" and "\$" stay as
            // text.
            if (i > 0 && (isDigit(s.charAt(i - 1)) || s.charAt(i - 1) == '\\'))
                return null;

            int k = i + 1;
            while (k < n) {
                char c = s.charAt(k);

                if (c == '\n')
                    return null;
                // A backslash skips the next char, so an escaped "\$" never closes the body; a
                // newline ends the search with no match.
                if (c == '\\') {
                    k += 2;
                    continue;
                }
                if (c == '$')
                    break;
                k++;
            }
            if (k >= n || k == i + 1)
                return null;

            String tex = s.substring(i + 1, k);
            // Example: "costs $5 and $10" yields the body "5 and ", which ends with a space, so no
            // math is made.
            if (tex.isEmpty() || Character.isWhitespace(tex.charAt(0)) || Character.isWhitespace(tex.charAt(tex.length() - 1))) {
                return null;
            }
            if (tex.length() > MAX_TEX)
                return null;

            // A closing '$' directly followed by a digit is also rejected.
            if (k + 1 < n && isDigit(s.charAt(k + 1)))
                return null;

            return new Match(tex, k + 1, false);
        }
        return null;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
