/*
 * Holds the static lookup tables that turn LaTeX command names, written without the leading
 * backslash, into Unicode text. They also sort commands into big operators, operators that take
 * limits, upright function names, accents and delimiters. Every table is filled once in the static
 * initializer. Java runs that initializer after the field initializers above it, so each
 * collection exists before sym or put reaches it. LIMIT_OPS is copied from BIG_OPS and then
 * edited, so the order of those statements must be kept.
 */
package im.rstg.lc.desktop.render;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** LaTeX symbol / operator tables. */
final class TexSymbols {

    /**
     * Maps a command name to the glyph it renders as. Several aliases share one glyph: le and leq
     * both give ≤, and to and rightarrow both give →. The 320 is only an initial capacity hint for
     * the hash table, not a limit on entries.
     */
    static final Map<String, String> MAP = new HashMap<>(320);
    /**
     * Names of large operators: sum, prod, the four integral forms and the big set and logic
     * operators. It is filled from a fixed array in the static block.
     */
    static final Set<String> BIG_OPS = new HashSet<>(24);
    /**
     * Commands whose sub- and superscripts count as limits. It holds BIG_OPS minus int, iint,
     * iiint and oint, plus lim, limsup, liminf, max, min, sup and inf. So sum is in both sets,
     * while int is only in BIG_OPS.
     */
    static final Set<String> LIMIT_OPS = new HashSet<>(16);
    /**
     * Function names rendered upright, such as sin, log and det. The limit-taking names like lim
     * and max are not added here; they go only into LIMIT_OPS.
     */
    static final Set<String> FUNCS = new HashSet<>(48);
    /**
     * Maps an accent command to the mark placed over its argument. hat and widehat share one mark,
     * as do tilde and widetilde.
     */
    static final Map<String, String> ACCENTS = new HashMap<>(12);
    /**
     * Maps a delimiter token to its glyph. Keys are either bare characters such as ( and | or
     * command names without a backslash such as langle, so both forms are found in one table.
     */
    static final Map<String, String> DELIMS = new HashMap<>(24);

    static {
        // lowercase greek
        sym("alpha", "α"); sym("beta", "β"); sym("gamma", "γ"); sym("delta", "δ");
        sym("epsilon", "ε"); sym("varepsilon", "ϵ"); sym("zeta", "ζ"); sym("eta", "η");
        sym("theta", "θ"); sym("vartheta", "ϑ"); sym("iota", "ι"); sym("kappa", "κ");
        sym("lambda", "λ"); sym("mu", "μ"); sym("nu", "ν"); sym("xi", "ξ");
        sym("omicron", "o"); sym("pi", "π"); sym("varpi", "ϖ"); sym("rho", "ρ");
        sym("varrho", "ϱ"); sym("sigma", "σ"); sym("varsigma", "ς"); sym("tau", "τ");
        sym("upsilon", "υ"); sym("phi", "φ"); sym("varphi", "ϕ"); sym("chi", "χ");
        sym("psi", "ψ"); sym("omega", "ω");
        // uppercase greek
        sym("Gamma", "Γ"); sym("Delta", "Δ"); sym("Theta", "Θ"); sym("Lambda", "Λ");
        sym("Xi", "Ξ"); sym("Pi", "Π"); sym("Sigma", "Σ"); sym("Upsilon", "Υ");
        sym("Phi", "Φ"); sym("Psi", "Ψ"); sym("Omega", "Ω");
        // relations
        sym("le", "≤"); sym("leq", "≤"); sym("ge", "≥"); sym("geq", "≥");
        sym("ne", "≠"); sym("neq", "≠"); sym("approx", "≈"); sym("sim", "∼");
        sym("simeq", "≃"); sym("cong", "≅"); sym("equiv", "≡"); sym("propto", "∝");
        sym("ll", "≪"); sym("gg", "≫"); sym("prec", "≺"); sym("succ", "≻");
        sym("preceq", "⪯"); sym("succeq", "⪰");
        sym("subset", "⊂"); sym("subseteq", "⊆"); sym("subsetneq", "⊊");
        sym("supset", "⊃"); sym("supseteq", "⊇"); sym("supsetneq", "⊋");
        sym("in", "∈"); sym("ni", "∋"); sym("notin", "∉");
        sym("perp", "⊥"); sym("parallel", "∥"); sym("mid", "∣"); sym("nmid", "∤");
        sym("asymp", "≍"); sym("doteq", "≐");
        sym("bowtie", "⋈"); sym("models", "⊨"); sym("vdash", "⊢"); sym("dashv", "⊣");
        // binary operators
        sym("times", "×"); sym("div", "÷"); sym("cdot", "⋅"); sym("pm", "±");
        sym("mp", "∓"); sym("ast", "∗"); sym("star", "⋆"); sym("circ", "∘");
        sym("bullet", "∙"); sym("oplus", "⊕"); sym("ominus", "⊖"); sym("otimes", "⊗");
        sym("oslash", "⊘"); sym("odot", "⊙");
        sym("cap", "∩"); sym("cup", "∪"); sym("setminus", "∖"); sym("smallsetminus", "∖");
        sym("wedge", "∧"); sym("vee", "∨"); sym("land", "∧"); sym("lor", "∨");
        sym("sqcap", "⊓"); sym("sqcup", "⊔"); sym("uplus", "⊎");
        sym("dagger", "†"); sym("ddagger", "‡"); sym("amalg", "⨿");
        sym("triangleleft", "◁"); sym("triangleright", "▷");
        sym("bigtriangleup", "△"); sym("bigtriangledown", "▽");
        // arrows
        sym("to", "→"); sym("rightarrow", "→"); sym("leftarrow", "←"); sym("leftrightarrow", "↔");
        sym("Rightarrow", "⇒"); sym("Leftarrow", "⇐"); sym("Leftrightarrow", "⇔");
        sym("mapsto", "↦"); sym("implies", "⇒"); sym("iff", "⇔");
        sym("uparrow", "↑"); sym("downarrow", "↓"); sym("updownarrow", "↕");
        sym("nearrow", "↗"); sym("searrow", "↘"); sym("swarrow", "↙"); sym("nwarrow", "↖");
        sym("longrightarrow", "⟶"); sym("longleftarrow", "⟵");
        sym("hookrightarrow", "↪"); sym("hookleftarrow", "↩");
        sym("rightharpoonup", "⇀"); sym("leftharpoonup", "↼");
        sym("xrightarrow", "→"); sym("xleftarrow", "←");
        // misc symbols
        sym("forall", "∀"); sym("exists", "∃"); sym("nexists", "∄");
        sym("neg", "¬"); sym("lnot", "¬");
        sym("emptyset", "∅"); sym("varnothing", "∅");
        sym("therefore", "∴"); sym("because", "∵");
        sym("top", "⊤"); sym("bot", "⊥");
        sym("angle", "∠"); sym("measuredangle", "∡");
        sym("triangle", "△"); sym("square", "□"); sym("Box", "□"); sym("Diamond", "◇");
        sym("prime", "′"); sym("partial", "∂"); sym("nabla", "∇");
        sym("infty", "∞"); sym("aleph", "ℵ"); sym("hbar", "ℏ"); sym("ell", "ℓ");
        sym("wp", "℘"); sym("Re", "ℜ"); sym("Im", "ℑ");
        sym("surd", "√"); sym("degree", "°"); sym("checkmark", "✓");
        sym("diamondsuit", "♢"); sym("heartsuit", "♡"); sym("clubsuit", "♣");
        sym("spadesuit", "♠");
        sym("flat", "♭"); sym("natural", "♮"); sym("sharp", "♯");
        sym("S", "§"); sym("P", "¶");
        // dots
        sym("ldots", "…"); sym("dots", "…"); sym("cdots", "⋯");
        sym("vdots", "⋮"); sym("ddots", "⋱");
        // shapes and delimiter symbols
        sym("blacksquare", "■"); sym("lozenge", "◊");
        sym("langle", "⟨"); sym("rangle", "⟩");
        sym("lceil", "⌈"); sym("rceil", "⌉"); sym("lfloor", "⌊"); sym("rfloor", "⌋");
        sym("lbrace", "{"); sym("rbrace", "}");
        sym("vert", "|"); sym("Vert", "‖");
        sym("lvert", "|"); sym("rvert", "|"); sym("lVert", "‖"); sym("rVert", "‖");
        sym("backslash", "\\");
        sym("lgroup", "⟮"); sym("rgroup", "⟯");

        // delimiters
        DELIMS.put("(", "("); DELIMS.put(")", ")"); DELIMS.put("[", "["); DELIMS.put("]", "]");
        DELIMS.put("{", "{"); DELIMS.put("}", "}"); DELIMS.put("|", "|");
        DELIMS.put("\\", "‖"); DELIMS.put("langle", "⟨"); DELIMS.put("rangle", "⟩");
        DELIMS.put("lceil", "⌈"); DELIMS.put("rceil", "⌉");
        DELIMS.put("lfloor", "⌊"); DELIMS.put("rfloor", "⌋");
        DELIMS.put("vert", "|"); DELIMS.put("Vert", "‖");
        DELIMS.put("lvert", "|"); DELIMS.put("rvert", "|");
        DELIMS.put("lVert", "‖"); DELIMS.put("rVert", "‖");
        DELIMS.put("uparrow", "↑"); DELIMS.put("downarrow", "↓");
        DELIMS.put(".", "");

        // big operators
        for (String op : new String[]{"sum", "prod", "coprod", "int", "iint", "iiint",
                                      "oint", "bigcup", "bigcap", "bigvee", "bigwedge",
                                      "bigoplus", "bigotimes", "bigodot", "bigsqcup"}) {
            BIG_OPS.add(op);
        }
        // big operators other than integrals take limits
        LIMIT_OPS.addAll(BIG_OPS);
        for (String o : new String[]{"int", "iint", "iiint", "oint"}) {
            // Integrals stay in BIG_OPS but leave LIMIT_OPS, so their scripts are not classed as
            // limits.
            LIMIT_OPS.remove(o);
        }

        // upright named functions
        for (String f : new String[]{"sin", "cos", "tan", "cot", "sec", "csc",
                                     "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh", "coth",
                                     "log", "ln", "lg", "exp", "ker", "deg", "gcd", "lcm",
                                     "hom", "arg", "dim", "det", "Pr", "mod", "bmod"}) {
            FUNCS.add(f);
        }
        // named functions that also take limits
        for (String f : new String[]{"lim", "limsup", "liminf", "max", "min", "sup", "inf"}) {
            // These names are added after the integral removal, so that removal cannot touch them.
            // They join LIMIT_OPS only, not FUNCS.
            LIMIT_OPS.add(f);
        }

        // accents: command -> mark placed over the base
        ACCENTS.put("hat", "^"); ACCENTS.put("widehat", "^");
        ACCENTS.put("tilde", "~"); ACCENTS.put("widetilde", "~");
        ACCENTS.put("bar", ""); ACCENTS.put("overline", "");
        ACCENTS.put("vec", "→"); ACCENTS.put("dot", "·"); ACCENTS.put("ddot", "··");
        ACCENTS.put("acute", "´"); ACCENTS.put("grave", "`");
    }

    /**
     * The class is only a holder of static tables, and the private constructor keeps it from being
     * instantiated.
     */
    private TexSymbols() {
    }

    /**
     * Stores one entry in MAP. A repeated name would replace the earlier glyph, since HashMap.put
     * overwrites the value.
     */
    private static void sym(String name, String value) {
        MAP.put(name, value);
    }
}
