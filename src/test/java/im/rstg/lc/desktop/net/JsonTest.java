package im.rstg.lc.desktop.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void roundTripKeepsEscapesAndChineseOnOneLine() {
        String tricky = "第一行 \"引号\" \\ 反斜杠\n第二行\t制表 \u0001 $x^2$";
        Json j = Json.obj().set("s", tricky).set("b", true).set("i", 42).set("l", 1L << 40)
                .set("a", Json.arr().add(Json.obj().set("role", "user")).add(Json.arr()));
        String line = j.toString();
        assertFalse(line.contains("\n"), line);
        assertTrue(line.contains("第一行"), "Chinese passes through unescaped");

        Json back = Json.parse(line);
        assertEquals(tricky, back.getString("s", ""));
        assertTrue(back.getBool("b", false));
        assertEquals(42, back.getInt("i", 0));
        assertEquals(1L << 40, back.getLong("l", 0));
        assertEquals("user", back.get("a").asArray().get(0).getString("role", ""));
        assertEquals(line, back.toString());
    }

    @Test
    void parsesWhatAServerSends() {
        Json j = Json.parse(" { \"u\" : \"\\u4f60\\u597d\\/\" , \"n\": -1.5e2, \"z\": null, \"t\": false,"
                + " \"id\": 12, \"list\": [1, \"x\", {}] } ");
        assertTrue(j.isObject());
        assertEquals("你好/", j.getString("u", ""));
        assertEquals(-150L, j.getLong("n", 0));
        assertTrue(j.has("z"));
        assertEquals("dflt", j.getString("z", "dflt"), "null reads as the default");
        assertFalse(j.getBool("t", true));
        assertEquals("12", j.getString("id", ""), "a numeric id reads as text");
        assertEquals(3, j.get("list").asArray().size());
        assertNull(j.get("missing"));
        assertFalse(Json.parse("[1,2]").isObject());
    }

    @Test
    void rejectsBrokenInput() {
        for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "{\"a\":1} x", "\"\\q\"", "tru"}) {
            assertThrows(ServerException.class, () -> Json.parse(bad), bad);
        }
    }
}
