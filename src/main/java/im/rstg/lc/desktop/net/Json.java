/*
 * Builds, prints and parses the JSON lines of the protocol as a mutable tree of nodes. Callers
 * build objects and arrays with chained set/add calls. toString walks the tree through write and
 * quote. parse runs a recursive-descent Parser that builds the same kind of nodes. Each node
 * carries a Type tag, and only the member matching that tag is used. Numbers keep their source
 * text, so they print back unchanged and are converted only when getLong or getInt asks. Malformed
 * input is reported as ServerException with the character index where parsing stopped.
 */
package im.rstg.lc.desktop.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 协议用的 JSON 值：对象 / 数组 / 字符串 / 数字 / 布尔 / null。
 * 对象保持键的插入顺序；toString 输出单行合法 JSON（非 ASCII 字符原样输出）。
 */
public final class Json {
    /**
     * Decides which member holds the value and how write renders the node. NULL comes from
     * str(null), for both Java null and the literal null.
     */
    private enum Type { OBJECT, ARRAY, STRING, NUMBER, BOOL, NULL }

    private final Type type;
    /**
     * Non-null only for OBJECT. Being a LinkedHashMap, output follows insertion order; putting an
     * existing key again replaces its value but keeps its first position.
     */
    private final Map<String, Json> fields;
    /**
     * Non-null only for ARRAY. asArray hands out this list itself, not a copy.
     */
    private final List<Json> items;
    /** 字符串的值，或数字的原文。 */
    private final String text;
    /**
     * Meaningful only for BOOL.
     */
    private final boolean bool;

    /**
     * Containers are allocated only for their own type, and put, add, has and get tell objects
     * from arrays by testing them for null.
     */
    private Json(Type type, String text, boolean bool) {
        this.type = type;
        this.fields = type == Type.OBJECT ? new LinkedHashMap<>() : null;
        this.items = type == Type.ARRAY ? new ArrayList<>() : null;
        this.text = text;
        this.bool = bool;
    }

    public static Json obj() { return new Json(Type.OBJECT, null, false); }
    public static Json arr() { return new Json(Type.ARRAY, null, false); }

    /**
     * A null string becomes a NULL node, so it prints as null and getString treats it as missing.
     */
    private static Json str(String s) { return s == null ? new Json(Type.NULL, null, false) : new Json(Type.STRING, s, false); }
    /**
     * The text is not checked here; it comes from Integer/Long.toString or from text the parser
     * already validated.
     */
    private static Json num(String n) { return new Json(Type.NUMBER, n, false); }
    private static Json bool(boolean b) { return new Json(Type.BOOL, null, b); }

    // ═══ 构造 ═══

    public Json set(String key, String value) { return put(key, str(value)); }
    public Json set(String key, boolean value) { return put(key, bool(value)); }
    public Json set(String key, int value) { return put(key, num(Integer.toString(value))); }
    public Json set(String key, long value) { return put(key, num(Long.toString(value))); }
    /**
     * A null Json is stored as a JSON null node, so write never meets a Java null child.
     */
    public Json set(String key, Json value) { return put(key, value == null ? str(null) : value); }

    /**
     * Fails on arrays and scalars; returns this so set calls chain.
     */
    private Json put(String key, Json value) {
        if (fields == null) throw new IllegalStateException("不是 JSON 对象");
        fields.put(key, value);
        return this;
    }

    /**
     * Same contract as put, for arrays.
     */
    public Json add(Json value) {
        if (items == null) throw new IllegalStateException("不是 JSON 数组");
        items.add(value == null ? str(null) : value);
        return this;
    }

    // ═══ 读取 ═══

    public boolean isObject() { return type == Type.OBJECT; }

    /**
     * True even when the value is JSON null, whereas getString returns def for such a key.
     */
    public boolean has(String key) { return fields != null && fields.containsKey(key); }

    /** 键对应的值；非对象或无此键时为 null。 */
    public Json get(String key) { return fields == null ? null : fields.get(key); }

    /** 数组的元素；不是数组时为空表。 */
    public List<Json> asArray() { return items == null ? Collections.emptyList() : items; }

    /** 字符串原样返回，数字与布尔返回其文字；缺失、null、对象或数组返回 def。 */
    public String getString(String key, String def) {
        // For example, {"id":12} yields "12" and {"b":true} yields "true".
        Json v = get(key);
        if (v == null) return def;
        switch (v.type) {
            case STRING: case NUMBER: return v.text;
            case BOOL: return Boolean.toString(v.bool);
            default: return def;
        }
    }

    public boolean getBool(String key, boolean def) {
        Json v = get(key);
        if (v == null) return def;
        if (v.type == Type.BOOL) return v.bool;
        // Only the exact lowercase strings count; "TRUE" or "1" give def.
        if (v.type == Type.STRING && ("true".equals(v.text) || "false".equals(v.text))) return Boolean.parseBoolean(v.text);
        return def;
    }

    public long getLong(String key, long def) {
        Json v = get(key);
        // BOOL, OBJECT, ARRAY and NULL values all give def.
        if (v == null || (v.type != Type.NUMBER && v.type != Type.STRING)) return def;
        try {
            // trim lets a quoted " 42 " read as 42.
            return Long.parseLong(v.text.trim());
        } catch (NumberFormatException e) {
            // Falls back for fractions and exponents, truncating toward zero: "-1.5e2" gives -150,
            // and 2.9 gives 2.
            try { return (long) Double.parseDouble(v.text.trim()); } catch (NumberFormatException e2) { return def; }
        }
    }

    public int getInt(String key, int def) {
        // Long.MIN_VALUE marks missing or unparsable values. Anything outside int range, such as
        // 3000000000, returns def instead of wrapping around.
        long l = getLong(key, Long.MIN_VALUE);
        return l == Long.MIN_VALUE || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE ? def : (int) l;
    }

    // ═══ 输出 ═══

    @Override
    public String toString() {
        // One builder is shared through the whole recursive write, so nested values are appended
        // in place.
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        switch (type) {
            case OBJECT:
                sb.append('{');
                boolean first = true;
                // A comma goes before every entry but the first; keys come out in insertion order.
                for (Map.Entry<String, Json> e : fields.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(e.getKey(), sb);
                    sb.append(':');
                    e.getValue().write(sb);
                }
                sb.append('}');
                break;
            case ARRAY:
                sb.append('[');
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) sb.append(',');
                    items.get(i).write(sb);
                }
                sb.append(']');
                break;
            case STRING: quote(text, sb); break;
            // Numbers are printed as their stored text, so 1e3 stays 1e3.
            case NUMBER: sb.append(text); break;
            case BOOL: sb.append(bool); break;
            // Reached only for NULL nodes.
            default: sb.append("null");
        }
    }

    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Control characters and the two Unicode line separators are escaped, so the
                    // output always stays on one line.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ═══ 解析 ═══

    /** 解析一段 JSON 文本；格式不对时抛 ServerException。 */
    public static Json parse(String s) {
        // A null input is rejected before a Parser is built.
        if (s == null) throw new ServerException("响应格式错误：空");
        Parser p = new Parser(s);
        Json v = p.value();
        // Trailing whitespace is allowed, but anything else is not: for {"a":1} x, the value ends
        // at 7, whitespace skipping reaches 8, and 8 is not the length 9, so it fails at 8.
        p.skipWs();
        if (p.pos != s.length()) throw p.error();
        return v;
    }

    /**
     * pos is the single cursor that all methods advance. Each method starts on its first character
     * and leaves pos just past what it read.
     */
    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) { this.s = s; }

        ServerException error() {
            // pos is a 0-based index into the input text.
            return new ServerException("响应格式错误：JSON 第 " + pos + " 个字符处无法解析");
        }

        /**
         * Only space, tab, CR and LF count as whitespace.
         */
        void skipWs() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        }

        char peek() {
            // Throwing at end of input makes every truncated text fail with ServerException; "{"
            // fails at 1.
            if (pos >= s.length()) throw error();
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) throw error();
            pos++;
        }

        /**
         * Dispatches on the first non-blank character. Anything that is not a container, string or
         * literal goes to number, which rejects what it cannot read.
         */
        Json value() {
            skipWs();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return str(string());
            // Literals match by prefix only. "tru" matches none of them, reaches number, and fails
            // there at 0.
            if (s.startsWith("true", pos)) { pos += 4; return bool(true); }
            if (s.startsWith("false", pos)) { pos += 5; return bool(false); }
            // JSON null becomes a NULL node, the same kind that str(null) builds.
            if (s.startsWith("null", pos)) { pos += 4; return str(null); }
            return number();
        }

        /**
         * The empty object is handled before the loop. Each turn reads a key, a colon and a value,
         * then either a comma or the closing brace. A repeated key keeps its last value.
         */
        Json object() {
            Json o = obj();
            expect('{');
            skipWs();
            if (peek() == '}') { pos++; return o; }
            while (true) {
                skipWs();
                // After a comma this expects a quote, so a trailing comma such as {"a":1,} fails
                // here.
                String key = string();
                skipWs();
                expect(':');
                o.fields.put(key, value());
                skipWs();
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return o;
            }
        }

        /**
         * [1,] fails because value() finds ']' and falls through to number, which cannot parse an
         * empty string.
         */
        Json array() {
            Json a = arr();
            expect('[');
            skipWs();
            if (peek() == ']') { pos++; return a; }
            while (true) {
                a.items.add(value());
                skipWs();
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return a;
            }
        }

        /**
         * Raw characters, control characters included, are taken as they are; only the character
         * after a backslash is checked.
         */
        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                pos++;
                switch (e) {
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error();
                        try { sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); }
                        catch (NumberFormatException ex) { throw error(); }
                        pos += 4;
                        break;
                    default: throw error();
                }
            }
        }

        /**
         * Greedily takes characters that may appear in a number, then lets Double.parseDouble
         * judge them. On failure pos goes back to start, so the error points at where the number
         * began.
         */
        Json number() {
            int start = pos;
            if (pos < s.length() && s.charAt(pos) == '-') pos++;
            while (pos < s.length() && "0123456789.eE+-".indexOf(s.charAt(pos)) >= 0) pos++;
            String n = s.substring(start, pos);
            try { Double.parseDouble(n); } catch (NumberFormatException ex) { pos = start; throw error(); }
            // The original text is kept, so 12 prints back as 12 and reads back as "12" through
            // getString.
            return num(n);
        }
    }
}
