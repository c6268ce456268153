/*
 * Tests LabWarn.check rule by rule as plain JUnit with no Android runner. Some cases build
 * ExpDef.In and ExpDef.Res by hand against the wheatstone definition; others compute a whole
 * experiment through ExpsTest.run and read its warns. has matches a warning by substring, so the
 * tests depend only on a key phrase, not the full wording.
 */
package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** 数据提醒的各条规则（单油滴一条在 ExpsTest 里）。 */
public class LabWarnTest {

    private static boolean has(List<String> warns, String part) {
        for (String w : warns) if (w.contains(part)) return true;
        return false;
    }

    private static List<String> check(String key, String value) {
        // Puts one result value under key with empty inputs, so only the rules that read results
        // can fire.
        ExpDef.Res res = new ExpDef.Res();
        res.v(key, value);
        return LabWarn.check(Exps.byId("wheatstone"), new ExpDef.In(), res);
    }

    @Test
    public void failedResultsAndHugeInputs() {
        ExpDef.In in = new ExpDef.In();
        in.v.put("x", -2e9);
        ExpDef.Res res = new ExpDef.Res();
        res.v("a", "NaN");
        res.v("b", "= Infinity Ω");
        res.fin = "计算出错：ArithmeticException";
        List<String> w = LabWarn.check(Exps.byId("wheatstone"), in, res);
        // two failed values still give one message
        assertEquals(3, w.size());
        assertTrue(w.get(0).contains("有一项结果没有算出来"));
        assertTrue(w.get(1).contains("最终结果没有算出来"));
        // The input −2e9 triggers the size warning, so the input's magnitude is what is compared.
        assertTrue(w.get(2).contains("超过 10⁹"));
        // allText prefixes each warning with "• " and joins them with newlines, with nothing after
        // the last one.
        assertEquals("• " + w.get(0) + "\n• " + w.get(1) + "\n• " + w.get(2), LabWarn.allText(w));
        in.v.put("x", 1e9);
        // Exactly 1e9 gives no warning, so only values beyond 10⁹ count.
        assertTrue(LabWarn.check(Exps.byId("wheatstone"), in, new ExpDef.Res()).isEmpty());
    }

    @Test
    public void emStandardValueIsNoHugeInput() {
        // EM_std defaults to 1.759e11; only measured values count
        assertFalse(has(ExpsTest.run("em", "EM_I1", "0.85").warns, "超过 10⁹"));
        assertTrue(has(ExpsTest.run("em", "EM_b3", "2e9").warns, "超过 10⁹"));
    }

    @Test
    public void relativeErrorAbove20Percent() {
        // Exactly 20.00 % passes. −20.01 % warns by magnitude, and a text with a 误差 prefix and a
        // full-width ％ is parsed too.
        assertTrue(check("m_E", "= 20.00 %").isEmpty());
        assertTrue(has(check("lv_err", "= -20.01 %"), "相对误差超过 20%"));
        assertTrue(has(check("t_err", "误差 25％"), "相对误差超过 20%"));
        // thermal's own defaults give δ ≈ 54.8 %
        assertTrue(has(ExpsTest.run("thermal").warns, "相对误差超过 20%"));
    }

    @Test
    public void thermalRules() {
        // A first temperature below the second is reported as 填反了.
        assertTrue(has(ExpsTest.run("thermal", "T_T1", "3.00", "T_T2", "3.38").warns, "填反了"));
        String[] rising = {"2.8", "2.9", "3.0", "3.1", "3.2"};
        Map<String, String> set = ExpsTest.kv();
        // Only the first five cooling readings are filled, rising from 2.8 to 3.2. The other
        // twenty are cleared to null.
        for (int i = 1; i <= 25; i++) set.put("T_ct" + i, i <= 5 ? rising[i - 1] : null);
        List<String> w = ExpsTest.run("thermal", set).warns;
        assertTrue(has(w, "整体在上升"));
        assertFalse(has(w, "少于 5 个"));
        // 3 points: too few to judge a trend
        set.put("T_ct4", null);
        set.put("T_ct5", null);
        w = ExpsTest.run("thermal", set).warns;
        assertTrue(has(w, "少于 5 个"));
        assertFalse(has(w, "整体在上升"));
        // With every reading cleared there is no series left, and no too-few warning is given.
        for (int i = 1; i <= 3; i++) set.put("T_ct" + i, null);
        w = ExpsTest.run("thermal", set).warns;
        assertFalse(has(w, "少于 5 个"));
    }

    @Test
    public void labviewZeroFarFromFirstReading() {
        // allowed gap: the larger of 0.5 N and 20 % of F₀
        assertTrue(has(ExpsTest.run("labview", "LV_F0", "10", "LV_m1", "12.1").warns, "零点读数"));
        assertFalse(has(ExpsTest.run("labview", "LV_F0", "10", "LV_m1", "11.9").warns, "零点读数"));
        assertFalse(has(ExpsTest.run("labview", "LV_F0", "1", "LV_m1", "1.4").warns, "零点读数"));
    }
}
