package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dev.norberel.toolbox.app.Net.Json;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Net.Json：数字、null、嵌套、坏输入、写了再读。 */
public class NetJsonTest {

    @Test public void wholeNumbersAreLongsFractionsDoubles() {
        Map<String, Object> m = Json.obj(Json.parse(
                "{\"id\":1234567890123,\"n\":-7,\"z\":0,\"f\":2.5,\"e\":1e3,\"big\":123456789012345678901234}"));
        assertEquals(1234567890123L, m.get("id"));
        assertEquals(-7L, m.get("n"));
        assertEquals(0L, m.get("z"));
        assertEquals(2.5, m.get("f"));
        assertEquals(1000.0, m.get("e"));
        assertEquals(new BigInteger("123456789012345678901234"), m.get("big"));
        // 整数转文本不带 .0（YktExam 的 user_id、Account 的 hours 靠这个）
        assertEquals("1234567890123", Json.str(m, "id", ""));
        assertEquals(1234567890123L, Json.lng(m, "id", -1));
        assertEquals(2.5, Json.num(m, "f", 0), 0);
        assertEquals(-7.0, Json.num(m, "n", 0), 0);
    }

    @Test public void jsonNullIsJavaNullAndAccessorsFallBack() {
        Map<String, Object> m = Json.obj(Json.parse("{\"a\":null,\"b\":[null]}"));
        assertTrue(m.containsKey("a"));
        assertNull(m.get("a"));
        assertNull(Json.arr(m, "b").get(0));
        assertEquals("d", Json.str(m, "a", "d"));
        assertEquals(43.2, Json.num(m, "a", 43.2), 0);
        assertEquals(-1, Json.lng(m, "missing", -1));
        assertTrue(Json.bool(null, "x", true));
        assertEquals("d", Json.str(null, "x", "d"));
        assertNull(Json.obj(Json.parse("[1]")));
        assertTrue(Json.arr(null, "x").isEmpty());
        assertTrue(Json.arr("not a list").isEmpty());
    }

    @Test public void nestingKeepsOrderTypesAndIsMutable() {
        Object root = Json.parse(" {\"z\":{\"list\":[1,{\"ok\":true,\"s\":\"a\\\"b\\\\c\\n\\u00e9\\ud83d\\ude00/\"}]},"
                + "\"a\":[],\"m\":{}} ");
        assertTrue(root instanceof LinkedHashMap);
        Map<String, Object> m = Json.obj(root);
        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<>(m.keySet()));
        List<Object> list = Json.arr(Json.obj(m.get("z")), "list");
        assertTrue(list instanceof ArrayList);
        Map<String, Object> inner = Json.obj(list.get(1));
        assertTrue(Json.bool(inner, "ok", false));
        assertEquals("a\"b\\c\né\uD83D\uDE00/", Json.str(inner, "s", ""));
        assertTrue(Json.arr(m, "a").isEmpty());
        inner.put("type", "t");                   // EvalPage 往解析出来的 Map 里 put
        list.add(3L);
        assertEquals("t", inner.get("type"));
        assertEquals(3, list.size());
        // 深层嵌套照样解析
        String deep = String.join("", Collections.nCopies(2000, "[")) + String.join("", Collections.nCopies(2000, "]"));
        assertTrue(Json.parse(deep) instanceof List);
    }

    @Test public void badInputGivesNullNeverThrows() {
        String[] bad = {null, "", "   ", "{", "}", "[1,]", "[1 2]", "{\"a\" 1}", "{a:1}", "{\"a\":1,}", "01", "1.", "-",
                "tru", "nul", "\"abc", "\"\\x\"", "\"a\u0001\"", "NaN", "{} x", "<html><body>502</body></html>",
                String.join("", Collections.nCopies(200000, "["))};
        for (String s : bad) assertNull(s, Json.parse(s));
    }

    @Test public void writeThenParseGivesTheSameValues() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "引号\"反斜杠\\换行\n制表\t\u0001é😀");
        m.put("n", 42L);
        m.put("d", -0.125);
        m.put("t", true);
        m.put("nil", null);
        m.put("list", new ArrayList<Object>(Arrays.asList(1L, "x", new LinkedHashMap<String, Object>(), new ArrayList<Object>())));
        String w = Json.write(m);
        assertTrue(w, w.contains("\"n\":42,"));
        assertEquals(m, Json.parse(w));
        assertEquals("[null,null]", Json.write(Arrays.asList(Double.NaN, Double.POSITIVE_INFINITY)));
        assertFalse(Json.write("a\nb").contains("\n"));
    }
}
