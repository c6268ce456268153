/*
 * Runs each lab experiment's calculation the way the experiment page does, then checks the printed
 * results against values worked out by hand from the formulas. The run helper looks an experiment
 * up by id and fills every field with its default text. It then overrides the chosen fields and
 * parses each one, with NaN for hidden fields. After that it calls the calc, then LabWarn.check,
 * then the chart function, in that order, clearing the charts before the chart function runs. The
 * near helper reads a number out of printed text and compares it with a tolerance taken from how
 * many digits were printed, so tests need not repeat the app's rounding.
 */
package dev.norberel.toolbox.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** 每个实验一次计算，按 ExpPage 的方式喂输入；期望值按公式手算。 */
public class ExpsTest {

    /** One recalculation as ExpPage runs it. */
    static final class Run {
        final ExpDef def;
        /**
         * Input values keyed by field id; run fills this before the calc reads it.
         */
        final ExpDef.In in = new ExpDef.In();
        /**
         * Written by the calc: vals and procs are keyed by output id, and fin is the summary
         * string these tests read.
         */
        final ExpDef.Res res = new ExpDef.Res();
        /**
         * Set by run from LabWarn.check, after the calc has filled res.
         */
        List<String> warns;
        Run(ExpDef def) { this.def = def; }
        /**
         * Returns null when the calc wrote nothing for id, which near then rejects through
         * assertNotNull.
         */
        String v(String id) { return res.vals.get(id); }
        /**
         * Points are read from the definition's chart objects, not from the Run, so they hold
         * whatever the last chartFn call left there.
         */
        List<double[]> pts(int chart, int series) { return def.charts.get(chart).series.get(series).pts; }
    }

    /** Every field keeps its default text unless set: "" is a blank field, null a hidden one (NaN). */
    static Run run(String id, Map<String, String> set) {
        // Fails with the id as its message when no experiment has that id.
        ExpDef def = Exps.byId(id);
        assertNotNull(id, def);
        Map<String, String> text = new LinkedHashMap<>();
        // Defaults go in first, in group and field order; the LinkedHashMap keeps that order for
        // the parsing loop.
        for (ExpDef.Group g : def.groups) for (ExpDef.Field f : g.fields) text.put(f.id, f.def);
        for (Map.Entry<String, String> e : set.entrySet()) {
            // A misspelt key fails here instead of quietly adding an input the calc never reads.
            assertTrue("no field " + e.getKey(), text.containsKey(e.getKey()));
            text.put(e.getKey(), e.getValue());
        }
        Run r = new Run(def);
        // A null text becomes NaN without parsing; every other text, blank included, goes through
        // Calc.parse.
        for (Map.Entry<String, String> e : text.entrySet())
            r.in.v.put(e.getKey(), e.getValue() == null ? Double.NaN : Calc.parse(e.getValue()));
        // Order matters: LabWarn.check reads the results the calc has just written, and the charts
        // are filled only after both.
        def.calc.run(r.in, r.res);
        r.warns = LabWarn.check(def, r.in, r.res);
        if (def.chartFn != null) {
            // Each chart is cleared before chartFn, so the points read back come from this run's
            // inputs only.
            for (ExpDef.ChartDef c : def.charts) c.clear();
            def.chartFn.run(r.in);
        }
        return r;
    }

    /**
     * Varargs form with alternating field id and text, e.g. run("x", "A", "1", "B", "").
     */
    static Run run(String id, String... kv) { return run(id, kv(kv)); }

    static Map<String, String> kv(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // Reads pairs two at a time; an odd-length array throws ArrayIndexOutOfBoundsException on
        // its last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Matches an optionally negative integer or decimal with an optional signed lower-case
     * exponent; group 1 is the fraction with its dot, group 2 the exponent with its e.
     */
    private static final Pattern NUM = Pattern.compile("-?\\d+(\\.\\d+)?(e[+-]\\d+)?");

    /** Asserts that the i-th number printed in text is want, to the digits printed. */
    static void near(double want, String text, int i) {
        assertNotNull(text);
        Matcher m = NUM.matcher(text);
        // Calls find i+1 times so the matcher rests on the i-th number, counting from 0; text with
        // fewer numbers fails with the text as message.
        for (int k = 0; k <= i; k++) assertTrue(text, m.find());
        // Counts the printed decimals, e.g. "0.17" gives 2.
        int dec = m.group(1) == null ? 0 : m.group(1).length() - 1;
        int exp = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).substring(1));
        // Half a unit in the last printed place, widened slightly: "0.17" gives 0.005, and
        // "1.5e-3" gives 0.5×10^(−3−1) = 5e-5; the |want|·1e-12 term absorbs float error on large
        // values.
        double tol = 0.5 * Math.pow(10, exp - dec) * (1 + 1e-9) + Math.abs(want) * 1e-12;
        assertEquals(text, want, Double.parseDouble(m.group()), tol);
    }

    static void near(double want, String text) { near(want, text, 0); }

    static void point(double x, double y, double[] p) {
        assertEquals(x, p[0], 1e-9);
        assertEquals(y, p[1], 1e-9);
    }

    static double sq(double x) { return x * x; }

    /**
     * With no arguments this divides 0 by 0 and returns NaN.
     */
    static double mean(double... v) {
        double s = 0;
        for (double x : v) s += x;
        return s / v.length;
    }

    @Test
    public void wheatstone() {
        // Only group 1 is filled in; blanking W2_dI0 leaves group 2 incomplete, which the calc
        // must report as 数据不完整.
        Run r = run("wheatstone", "W_b", "0.02",
                "W1_R0", "250.4", "W1_dR0", "2", "W1_dI0", "4", "W1_Im0", "0.1",
                "W1_R0p", "249.6", "W1_dR0p", "2", "W1_dI0p", "5", "W1_Im0p", "0.2",
                "W2_dI0", "");
        // ΔR₀ digit by digit plus b per counted digit:
        // 250.4 → 4×0.005 + 5×10×0.002 + 2×100×0.001 + 3×0.02 = 0.38
        // 249.6 → 6×0.005 + 9×0.005 + 4×10×0.002 + 2×100×0.001 + 4×0.02 = 0.435
        double s = 4 * 250.4 / 2, sp = 5 * 249.6 / 2;
        // Half the root-sum-square of each ΔR₀/(√3·R₀) and each 0.1 or 0.2 reading over its
        // sensitivity S = ΔI₀·R₀/ΔR₀, i.e. 4×250.4/2 = 500.8 and 5×249.6/2 = 624.
        double er = 0.5 * Math.sqrt(sq(0.38 / (Math.sqrt(3) * 250.4)) + sq(0.435 / (Math.sqrt(3) * 249.6))
                + sq(0.1 / s) + sq(0.2 / sp));
        // The geometric mean √(250.4×249.6) ≈ 249.9998, which prints as 250.00.
        double rx = Math.sqrt(250.4 * 249.6);
        // U = rx·er ≈ 0.1733 Ω: leading 1 → two figures, 0.17, and Rx to the same 2 decimals.
        assertEquals(0.1733, rx * er, 5e-5);
        assertEquals("(250.00 ± 0.17) Ω", r.v("w1"));
        assertTrue(r.res.procs.get("w1").contains("ΔR₀ = 基础误差和 + 残余误差 = 0.3800 Ω"));
        assertEquals("数据不完整", r.v("w2"));
        // Only the first group's part of fin is pinned exactly.
        assertTrue(r.res.fin, r.res.fin.startsWith("510 Ω → (250.00 ± 0.17) Ω；3000 Ω → ("));
        assertTrue(r.warns.isEmpty());
    }

    @Test
    public void youngs() {
        // The six readings deviate from 0.50 by 0, .01, .01, 0, .02 and .02.
        String[] d = {"0.50", "0.51", "0.49", "0.50", "0.52", "0.48"};
        String[][] n = {{"109.8", "110.2"}, {"119.6", "120.4"}, {"130.0", "130.0"},
                {"140.3", "140.7"}, {"149.9", "150.1"}, {"159.5", "160.5"}};
        Map<String, String> set = kv("Y_L", "0.8000", "Y_D", "2.0000", "Y_b", "0.0500", "Y_dz", "0.004");
        for (int i = 1; i <= 6; i++) {
            set.put("Y_d" + i, d[i - 1]);
            set.put("Y_n" + i + "_1", n[i - 1][0]);
            set.put("Y_n" + i + "_2", n[i - 1][1]);
        }
        Run r = run("youngs", set);
        // The mean diameter 0.50 plus the Y_dz offset 0.004.
        double dBar = 0.50 + 0.004;
        // Type A uses the squared deviations over n(n−1) = 30, combined with a 0.005/√3 instrument
        // term.
        double ud = Math.sqrt((0 + 1e-4 + 1e-4 + 0 + 4e-4 + 4e-4) / 30 + sq(0.005) / 3);
        // 平均读数 110, 120, 130, 140.5, 150, 160 → Δx = 30.5, 30, 30
        double dx = 90.5 / 3;
        // The successive differences x(i+3) − x(i) give a Type A term over n(n−1) = 6, plus a
        // 0.5/√3 reading term.
        double ux = Math.sqrt((sq(30.5 - dx) + 2 * sq(30 - dx)) / 6 + sq(0.5) / 3);
        // The expected Y, with d and Δx converted from mm to m.
        double y = 8 * 3 * 9.7988 * 0.8 * 2.0 / (Math.PI * sq(dBar / 1000) * 0.05 * (dx / 1000));
        // Adds in quadrature the relative terms for D and L (0.005 each), for b (2e-5/√3), twice
        // that of d, and that of Δx.
        double ey = Math.sqrt(sq(0.005 / 2.0) + sq(0.005 / 0.8) + sq(2e-5 / Math.sqrt(3) / 0.05)
                + sq(2 * ud / dBar) + sq(ux / dx));
        near(dBar, r.v("y_d"), 0);
        // y_d prints the mean and then its uncertainty; index 1 picks the second.
        near(ud, r.v("y_d"), 1);
        near(dx, r.v("y_dx"), 0);
        near(ux, r.v("y_dx"), 1);
        near(y, r.v("y_Y"));
        near(ey * 100, r.v("y_er"), 0);
        near(y * ey, r.v("y_er"), 1);
        near(y, r.res.fin, 0);
        near(y * ey, r.res.fin, 1);
        assertTrue(r.warns.isEmpty());
        // 图：6 个平均读数，拟合线两端按最小二乘
        double[] xs = {110, 120, 130, 140.5, 150, 160};
        // Series 0 holds (step number, mean reading) for steps 1 to 6.
        for (int i = 0; i < 6; i++) point(i + 1, xs[i], r.pts(0, 0).get(i));
        double yb = mean(xs), k = 0;
        // Least-squares slope Σ(x−3.5)(y−ȳ)/Σ(x−3.5)²; the deviations ±0.5, ±1.5 and ±2.5 square
        // and sum to 17.5.
        for (int i = 0; i < 6; i++) k += (i + 1 - 3.5) * (xs[i] - yb);
        k /= 17.5;
        // The fit series holds only its two end points, at x = 1 and x = 6, each 2.5 steps from
        // the mean.
        point(1, yb - 2.5 * k, r.pts(0, 1).get(0));
        point(6, yb + 2.5 * k, r.pts(0, 1).get(1));
    }

    @Test
    public void thermal() {
        Map<String, String> set = kv("T_R", "60", "T_h", "8", "T_Rp", "60", "T_hp", "8", "T_m", "800",
                "T_T1", "4.00", "T_T2", "3.00", "T_std", "0.60");
        String[] ct = {"3.50", "3.40", "3.30", "3.20", "3.10", "3.00"};
        // 步进器只留 6 行，其余行隐藏
        for (int i = 1; i <= 25; i++) set.put("T_ct" + i, i <= 6 ? ct[i - 1] : null);
        Run r = run("thermal", set);
        // 每 20 s 降 0.1 mV → dT/dt = −0.005 mV/s
        double lam = 0.800 * 385 * (2 * 0.008 + 0.060) / (2 * 0.008 + 2 * 0.060)
                / (Math.PI * sq(0.060)) * 0.008 / (4.00 - 3.00) * 0.005;
        assertEquals("= -0.00500 mV/s", r.v("t_dTdt"));
        near(lam, r.v("t_lam"));
        near(Math.abs(lam - 0.60) / 0.60 * 100, r.v("t_err"));
        near(lam, r.res.fin);
        assertTrue(r.warns.isEmpty());
        assertEquals(6, r.pts(0, 0).size());
        // The fit line spans t = 0 to t = 100, that is (6−1)×20 s, where the exact linear data
        // give 3.5 and 3.0.
        point(0, 3.5, r.pts(0, 1).get(0));
        point(100, 3.0, r.pts(0, 1).get(1));
        // The chart note must open with the fitted equation, printed with the same slope.
        assertTrue(r.def.charts.get(0).note.startsWith("拟合方程 T = 3.5000 − 0.00500 t"));
    }

    @Test
    public void millikan() {
        Run r = run("millikan", "M_u1", "200", "M_t1", "14.5", "M_u2", "150", "M_t2", "20.3",
                "M_u3", "", "M_t3", "", "M_u4", "", "M_t4", "");
        double g = 9.7988, eta = 1.83e-5, l = 1.6e-3, b = 0.00823, p = 101325, d = 5.00e-3, rho = 979, e0 = 1.602e-19;
        double[][] ut = {{200, 14.5}, {150, 20.3}};
        long[] n = new long[2];
        double[] e = new double[2];
        for (int i = 0; i < 2; i++) {
            double u = ut[i][0], t = ut[i][1];
            // The radius comes from the fall time by Stokes' law; the charge then uses the
            // correction 1 + b/(p·r).
            double rr = Math.sqrt(9 * eta * (l / t) / (2 * rho * g));
            double q = 18 * Math.PI / Math.sqrt(2 * rho * g) * Math.pow(eta * l / (t * (1 + b / (p * rr))), 1.5) * d / u;
            // Rounding picks the count of charges per drop; the asserts pin 5 and 4, so a constant
            // change that shifts n shows up here.
            n[i] = Math.round(q / e0);
            // Each drop's own e is its q divided by its count.
            e[i] = q / n[i];
        }
        assertEquals(5, n[0]);
        assertEquals(4, n[1]);
        // The mean of the per-drop e values and its absolute deviation from e0.
        double bar = mean(e), de = Math.abs(bar - e0);
        assertEquals("共 2 个油滴", r.v("m_cnt"));
        // The steps text must name each drop's count.
        assertTrue(r.res.procs.get("m_cnt").contains("n=5"));
        assertTrue(r.res.procs.get("m_cnt").contains("n=4"));
        near(bar, r.v("m_bar"));
        near(de, r.v("m_de"));
        near(de / e0 * 100, r.v("m_E"));
        near(bar, r.res.fin, 0);
        near(de, r.res.fin, 1);
        assertTrue(r.warns.isEmpty());
    }

    @Test
    public void millikanOneDropIsWarned() {
        // Only drop 1 is filled, which must raise the single-drop warning.
        Run r = run("millikan", "M_u1", "200", "M_t1", "14.5", "M_u2", "", "M_t2", "", "M_u3", "", "M_t3", "", "M_u4", "", "M_t4", "");
        assertEquals("共 1 个油滴", r.v("m_cnt"));
        assertTrue(r.warns.toString(), r.warns.contains("目前只有 1 个有效油滴，多测几颗再取平均会更稳。"));
    }

    @Test
    public void galvanometer() {
        Map<String, String> set = kv("G_E", "3", "G_Rbox", "200", "G_R2real", "50.2", "G_RMreal", "1301");
        for (int i = 0; i <= 10; i++) {
            // Calibration currents run 0, 0.5, … 5, except row 3, which is set to 1.46 instead of
            // 1.5 to give the largest |ΔI| of 0.04.
            set.put("G_Ical" + i, i == 3 ? "1.46" : Calc.num(i * 0.5));
            // The voltage calibration is left blank, so the voltmeter results print as - and —.
            set.put("G_Ucal" + i, "");
        }
        for (int i = 0; i <= 20; i++) set.put("G_d" + i, "");
        // 0 Ω 与 ∞ 两行不参与反算；100 / 1000 / 2000 Ω 处指针 90 / 50 / 40 格
        set.putAll(kv("G_d0", "100", "G_d1", "90", "G_d10", "50", "G_d11", "40", "G_d20", "0"));
        Run r = run("galvanometer", set);
        // 200/(5−1) = 50.00.
        assertEquals("= " + Calc.fixed(200.0 / (5 - 1), 2) + " Ω", r.v("g_R2"));
        // 1.5/0.001 − 200 = 1300.
        near(1.5 / 0.001 - 200, r.v("g_RM"));
        near(3 / 0.001, r.v("g_Rz"));
        assertEquals("实测 50.2 / 理论 50.00 Ω", r.v("g_ith"));
        // ΔI′ = 0.5×20/100 = 0.1 mA，最大 |ΔI| = 0.04 mA，K′ = ΔI″/5×100
        double di2 = Math.sqrt(sq(0.1) + sq(0.04));
        near(0.1, r.v("g_Im"), 0);
        near(di2, r.v("g_Im"), 1);
        // g_Im prints three numbers: ΔI′, ΔI″ and then K′.
        near(di2 / 5 * 100, r.v("g_Im"), 2);
        assertTrue(r.v("g_Im").endsWith("（2.5 级）"));
        assertEquals("-", r.v("g_Um"));
        // R中 = R_x·p/(1−p)：900、1000、1333.3，中位数 1000
        assertEquals("= 1000.0 Ω（3 点中位数）", r.v("g_Rzm"));
        assertEquals("改装完成：电流表 " + Calc.fixed(di2 / 5 * 100, 2) + " 级，电压表 —", r.res.fin);
        assertTrue(r.warns.isEmpty());
        assertEquals(11, r.pts(0, 0).size());
        // Row 3 is plotted as its nominal 1.5 against its deviation 1.5 − 1.46 = 0.04.
        point(1.5, 0.04, r.pts(0, 0).get(3));
        // The voltmeter chart stays empty because every G_Ucal is blank.
        assertTrue(r.pts(1, 0).isEmpty());
    }

    @Test
    public void photoresistor() {
        Map<String, String> set = kv("L_R", "2", "P_R", "0.5", "P_pva5_4", "2.5");
        // The third 10 V reading is blank and must show as — in p_l10.
        String[] u5 = {"0.2", "0.4", "0.6", "0.8", "1.0"}, u10 = {"0.1", "0.3", "", "0.5", "0.7"};
        // E is entered unsorted, so the steps order checked below comes from the calc.
        String[] e = {"300", "100", "200", "50", "400"}, ue = {"0.30", "0.10", "0.20", "0.05", "0.40"};
        for (int i = 0; i < 5; i++) {
            set.put("P_lva5_" + i, u5[i]);
            set.put("P_lva10_" + i, u10[i]);
            set.put("P_lile_" + i, e[i]);
            set.put("P_lilr_" + i, ue[i]);
        }
        Run r = run("photoresistor", set);
        // I = U_R / R，R = 2 kΩ
        assertEquals("0.100 / 0.200 / 0.300 / 0.400 / 0.500", r.v("p_l5"));
        assertEquals("0.050 / 0.150 / — / 0.250 / 0.350", r.v("p_l10"));
        assertEquals("0.150 / 0.050 / 0.100 / 0.025 / 0.200", r.v("p_lil"));
        String steps = r.res.procs.get("p_lil");
        // The trailing backslash keeps "E=50" from matching inside "E=500"; the steps must list E
        // ascending.
        int a = steps.indexOf("E=50\\"), b = steps.indexOf("E=100\\"), c = steps.indexOf("E=400\\");
        assertTrue(steps, a >= 0 && a < b && b < c);
        assertEquals("10 V 时：LDR 0.500 mA，三极管 5.000 mA", r.res.fin);
        assertTrue(r.warns.isEmpty());
        point(10, 1.0, r.pts(0, 0).get(4));
        // Four points, matching the four non-blank 10 V readings.
        assertEquals(4, r.pts(1, 0).size());
        // Index 3 is the fourth row entered, E = 50 with 0.05, so this chart keeps entry order.
        point(50, 0.05, r.pts(2, 0).get(3));
    }

    @Test
    public void rlc() {
        Map<String, String> set = kv("RC_R", "500", "RC_C", "0.1", "RC_Us", "10",
                "RLC2_R", "100", "RLC2_L", "20", "RLC2_C", "0.02", "RLC2_Us", "10");
        String[] rcF = {"1000", "2000", "3000", "4000", "5000", "6000"}, rcU = {"3.0", "5.3", "7.0", "7.8", "8.4", "8.8"};
        String[] rcT = {"-100", "-50", "-30", "-20", "-15", "-10"};
        for (int i = 0; i < 6; i++) {
            set.put("RC_F" + (i + 1), rcF[i]);
            set.put("RC_UR" + (i + 1), rcU[i]);
            set.put("RC_dt" + (i + 1), rcT[i]);
        }
        String[] lF = {"7000", "7500", "7800", "7950", "8100", "8400", "9000"}, lU = {"2.0", "7.0", "9.0", "10.0", "9.0", "7.1", "2.0"};
        for (int i = 0; i < 7; i++) {
            set.put("RLC_F" + (i + 1), lF[i]);
            set.put("RLC_UR" + (i + 1), lU[i]);
            set.put("RLC_dt" + (i + 1), "0");
        }
        Run r = run("rlc", set);
        // f0 = 1/(2πRC) with C in μF, about 3183 Hz.
        double f0 = 1 / (2 * Math.PI * 500 * 0.1e-6);
        near(f0, r.v("rc_f0"));
        // U_R/U_S 最接近 0.707 的是 3000 Hz（0.70）
        assertEquals("= 3000 Hz", r.v("rc_f0m"));
        near(Math.abs(f0 - 3000) / f0 * 100, r.v("rc_err"));
        // f0 = 1/(2π√(LC)) with L in mH and C in μF, about 7958 Hz.
        double f0r = 1 / (2 * Math.PI * Math.sqrt(20e-3 * 0.02e-6));
        // √(20e-3/0.02e-6)/100 = √1e6/100 = 10.
        double q = Math.sqrt(20e-3 / 0.02e-6) / 100;
        near(f0r, r.v("rl_f0"));
        assertEquals("= 7950 Hz", r.v("rl_f0m"));
        near(Math.abs(f0r - 7950) / f0r * 100, r.v("rl_err"));
        near(10, r.v("rl_q"));
        assertEquals(10, q, 1e-9);
        // The bandwidth is f0/Q.
        near(f0r / q, r.v("rl_bw"));
        // 峰两侧最接近 0.707 的点：7500（0.70）与 8400（0.71）
        assertEquals("= 900 Hz（f₁ = 7500，f₂ = 8400）", r.v("rl_bwm"));
        near(Math.abs(f0r / q - 900) / (f0r / q) * 100, r.v("rl_bwe"));
        near(f0, r.res.fin, 0);
        near(f0r, r.res.fin, 1);
        assertTrue(r.warns.isEmpty());
        assertEquals(6, r.pts(0, 0).size());
        // The phase chart uses φ = 2πf·Δt with Δt in μs: 1000 Hz and −100 give about −0.628.
        point(1000, 2 * Math.PI * 1000 * -100e-6, r.pts(2, 0).get(0));
        // Every RLC Δt is 0, so the phase points sit at 0; index 3 is the 7950 Hz row.
        point(7950, 0, r.pts(3, 0).get(3));
    }

    @Test
    public void em() {
        Map<String, String> set = kv("EM_N", "130", "EM_r", "0.150", "EM_Ufix", "120",
                "EM_I1", "1.0", "EM_a1", "50", "EM_b1", "150",
                "EM_I2", "1.2", "EM_a2", "140", "EM_b2", "60",
                "EM_Ifix", "0.9", "EM_u1", "100", "EM_c1", "40", "EM_d1", "160");
        // Only rows 1–2 of the current table and row 1 of the voltage table stay filled, giving
        // three readings.
        for (int i = 3; i <= 4; i++) set.putAll(kv("EM_I" + i, "", "EM_a" + i, "", "EM_b" + i, ""));
        for (int i = 2; i <= 4; i++) set.putAll(kv("EM_u" + i, "", "EM_c" + i, "", "EM_d" + i, ""));
        Run r = run("em", set);
        // The expected coil constant K, about 7.80e-4.
        double k = 0.716 * 1.2566e-6 * 130 / 0.150;
        // e/m = 8U/(B²D²)，B = K·I，D = |b − a|
        double avg = mean(8 * 120 / sq(k * 1.0 * 0.100), 8 * 120 / sq(k * 1.2 * 0.080), 8 * 100 / sq(k * 0.9 * 0.120));
        // e_avg prints in units of 1e11.
        near(avg / 1e11, r.v("e_avg"));
        assertTrue(r.v("e_avg").endsWith("（3 组平均）"));
        // The relative error against 1.759e11.
        near(Math.abs(avg - 1.759e11) / 1.759e11 * 100, r.v("e_err"));
        near(avg / 1e11, r.res.fin, 0);
    }

    @Test
    public void dynamics() {
        // 表1 按 v₀ = 30 cm/s、a = 50 cm/s² 的匀加速运动取值
        Map<String, String> set = kv("DYN_m", "500", "DYN_g", "9.8");
        double[] t = {400, 500, 600, 700, 800, 900};
        String[] v0 = {"29", "31", "30", "30", "29", "31"}, a = {"49", "51", "50", "50", "48", "52"};
        for (int i = 0; i < 6; i++) {
            double ts = t[i] / 1000;
            set.put("DYN_t" + (i + 1), Calc.num(t[i]));
            // s = 30t + 25t² with t in seconds.
            set.put("DYN_s" + (i + 1), Calc.num(30 * ts + 25 * ts * ts));
            // v = 30 + 50t.
            set.put("DYN_v" + (i + 1), Calc.num(30 + 50 * ts));
            set.put("DYN_v0" + (i + 1), v0[i]);
            set.put("DYN_a" + (i + 1), a[i]);
        }
        // 表2：a = 9.5·sinθ − 0.05 m/s²（恒定摩擦在逐差中消去）
        double[] th = {2, 3, 4, 5, 6, 7};
        for (int i = 0; i < 6; i++) {
            set.put("DYN_th" + (i + 1), Calc.num(th[i]));
            set.put("DYN_A" + (i + 1), String.valueOf(950 * Math.sin(Math.toRadians(th[i])) - 5));
        }
        Run r = run("dynamics", set);
        near(30, r.v("dyn_v0bar"));
        near(50, r.v("dyn_abar"));
        near(50, r.v("dyn_vt"), 0);
        near(30, r.v("dyn_vt"), 1);
        // dyn_vt prints the slope, the intercept and then r.
        near(1, r.v("dyn_vt"), 2);
        near(50, r.v("dyn_st"), 0);
        near(30, r.v("dyn_st"), 1);
        near(9.5, r.v("dyn_g"));
        // The error of 9.5 against 9.8 is 0.3/9.8.
        near(0.3 / 9.8 * 100, r.v("dyn_Eg"));
        // F = m·g·sinθ = 0.5×9.8×(a + 0.05)/9.5 → 拟合斜率 m = 4.9/9.5 kg
        near(4.9 / 9.5, r.v("dyn_m"), 0);
        near(1, r.v("dyn_r"));
        near(9.5, r.res.fin, 0);
        assertTrue(r.res.fin.contains("m̄ ≈ " + Calc.fixed(4900 / 9.5, 1) + " g"));
        assertTrue(r.warns.isEmpty());
        // Chart 0 plots (t, s): 30×0.6 + 25×0.36 = 27 at 600.
        point(600, 27, r.pts(0, 0).get(2));
        // Chart 1 plots (t, v): 30 + 50×0.9 = 75 at 900.
        point(900, 75, r.pts(1, 0).get(5));
    }

    @Test
    public void string() {
        Map<String, String> set = kv("STR_g", "9.8", "STR_m0", "5", "STR_k", "2", "STR_rho", "0.80",
                "STR_L", "0.5", "STR_M", "95", "STR_f1", "49.5", "STR_f2", "99.0", "STR_f3", "148.5", "STR_f4", "",
                "STR_L1", "45", "STR_Lf1", "55", "STR_L2", "55", "STR_Lf2", "45",
                "STR_T1", "1.0", "STR_Tf1", "40", "STR_T2", "2.0", "STR_Tf2", "50");
        // Rows 3 to 5 of both tables are blank, leaving two pairs each.
        for (int i = 3; i <= 5; i++) set.putAll(kv("STR_L" + i, "", "STR_Lf" + i, "", "STR_T" + i, "", "STR_Tf" + i, ""));
        Run r = run("string", set);
        // 2×(95+5)/1000×9.8 = 1.96.
        double tension = 2 * (95 + 5) / 1000.0 * 9.8;
        // √(1.96/0.80e-3) = √2450 ≈ 49.50.
        double vth = Math.sqrt(tension / 0.80e-3);
        near(tension, r.v("s_T"));
        near(vth, r.v("s_vth"));
        // v = 2Lf/n：2×0.5×49.5/1 = 2×0.5×99/2 = 2×0.5×148.5/3 = 49.5
        assertEquals("= 49.50 m/s（3 阶平均）", r.v("s_v1"));
        // Both pairs give 2Lf = 49.5, with L converted to m.
        near(mean(2 * 0.45 * 55, 2 * 0.55 * 45), r.v("s_v2"));
        // The pairs give 40 and 50, with a mean of 45.
        near(mean(2 * 0.5 * 40, 2 * 0.5 * 50), r.v("s_v3"));
        assertTrue(r.v("s_v3").endsWith("（2 组平均）"));
        // fin's second number is the measured v, and its third is the theory value.
        near(49.5, r.res.fin, 1);
        near(vth, r.res.fin, 2);
        assertTrue(r.warns.isEmpty());
        assertEquals(2, r.pts(0, 0).size());
        // 点的横坐标是填入的弦长与张力
        assertArrayEquals(new double[]{45, 55}, r.pts(0, 0).get(0), 0);
        assertArrayEquals(new double[]{2.0, 50}, r.pts(1, 0).get(1), 0);
    }

    /** J = mR(g − Rβ₁)/(β₁ − β₂)，m 为砝码加挂钩 (g)，R 为塔轮半径 (mm)。 */
    private static double jOf(double mg, double rmm, double b1, double b2) {
        // Grams and millimetres become kg and m; every call here passes a negative b2, so the
        // denominator stays positive.
        double m = mg / 1000, rr = rmm / 1000;
        return m * rr * (9.8 - rr * b1) / (b1 - b2);
    }

    @Test
    public void inertia() {
        Map<String, String> set = kv("IN_g", "9.8", "IN_m0", "40", "IN_MB", "500", "IN_RB", "120",
                "IN_MR", "400", "IN_Rin", "80", "IN_Rout", "100", "IN_mc", "200", "IN_rc", "20");
        // The added masses 10/20/30 plus IN_m0 = 40 give the 50/60/70 used in jOf below.
        String[] am = {"10", "20", "30"}, ab1 = {"9.510", "11.367", "13.210"}, ab2 = {"-0.10", "-0.12", "-0.14"};
        String[] b1 = {"2.009", "2.415", "2.820"}, bb2 = {"-0.08", "-0.09", "-0.10"};
        String[] c1 = {"2.838", "3.405", "3.970"}, cb2 = {"-0.07", "-0.08", "-0.09"};
        for (int i = 1; i <= 3; i++) {
            set.putAll(kv("IN_am" + i, am[i - 1], "IN_ab1" + i, ab1[i - 1], "IN_ab2" + i, ab2[i - 1]));
            // 圆盘只填 20 mm 三档，圆环只填 25 mm 三档
            set.putAll(kv("IN_bm" + i, am[i - 1], "IN_bb1" + i, b1[i - 1], "IN_bb2" + i, bb2[i - 1],
                    "IN_bm" + (i + 3), "", "IN_bb1" + (i + 3), "", "IN_bb2" + (i + 3), ""));
            set.putAll(kv("IN_cm" + (i + 3), am[i - 1], "IN_cb1" + (i + 3), c1[i - 1], "IN_cb2" + (i + 3), cb2[i - 1],
                    "IN_cm" + i, "", "IN_cb1" + i, "", "IN_cb2" + i, ""));
        }
        // 平行轴：每个位置只填 1 次
        for (int i : new int[]{2, 3, 5, 6}) set.putAll(kv("IN_dd" + i, "", "IN_dm" + i, "", "IN_db1" + i, "", "IN_db2" + i, ""));
        set.putAll(kv("IN_dd1", "60", "IN_dm1", "20", "IN_db11", "4.389", "IN_db21", "-0.1",
                "IN_dd4", "90", "IN_dm4", "20", "IN_db14", "2.547", "IN_db24", "-0.1"));
        Run r = run("inertia", set);
        // J0 of the empty rig, averaged over three loads.
        double j0 = mean(jOf(50, 20, 9.510, -0.10), jOf(60, 20, 11.367, -0.12), jOf(70, 20, 13.210, -0.14));
        // The disc's own J is the loaded average minus J0.
        double disc = mean(jOf(50, 20, 2.009, -0.08), jOf(60, 20, 2.415, -0.09), jOf(70, 20, 2.820, -0.10)) - j0;
        double ring = mean(jOf(50, 25, 2.838, -0.07), jOf(60, 25, 3.405, -0.08), jOf(70, 25, 3.970, -0.09)) - j0;
        // Theory values: ½·M·R² for the disc and ½·M·(Rin² + Rout²) for the ring.
        double discTh = 0.5 * 0.500 * sq(0.120), ringTh = 0.5 * 0.400 * (sq(0.080) + sq(0.100));
        double j60 = jOf(60, 20, 4.389, -0.1) - j0, j90 = jOf(60, 20, 2.547, -0.1) - j0;
        // 0.200·0.020² + 2·0.200·d², for d = 0.060 and d = 0.090.
        double th60 = 0.200 * sq(0.020) + 2 * 0.200 * sq(0.060), th90 = 0.200 * sq(0.020) + 2 * 0.200 * sq(0.090);
        near(j0 * 1000, r.v("i_J0"));
        near(disc * 1000, r.v("i_bJ"));
        near(discTh * 1000, r.v("i_bth"));
        near(Math.abs(disc - discTh) / discTh * 100, r.v("i_berr"));
        near(ring * 1000, r.v("i_cJ"));
        near(ringTh * 1000, r.v("i_cth"));
        near(Math.abs(ring - ringTh) / ringTh * 100, r.v("i_cerr"));
        near(j60 * 1000, r.v("i_d1"));
        assertTrue(r.v("i_d1").endsWith("（d = 60 mm）"));
        near(j90 * 1000, r.v("i_d2"));
        double e60 = Math.abs(j60 - th60) / th60 * 100, e90 = Math.abs(j90 - th90) / th90 * 100;
        // Both errors must stay under 10 % for fin's verified ending to apply.
        assertTrue(e60 < 10 && e90 < 10);
        near(e60, r.v("i_dE"), 0);
        // Index 1 is skipped, so one more number is printed between the two errors.
        near(e90, r.v("i_dE"), 2);
        assertTrue(r.res.fin, r.res.fin.endsWith("均小于 10 %，平行轴定理得到验证"));
        assertTrue(r.warns.isEmpty());
    }

    @Test
    public void sound() {
        // 驻波法：相邻波腹相距 λ/2 = 4.3 mm，另加小偏差
        double[] dev = {0, 0.02, -0.01, 0, 0.01, -0.02, 0.01, 0, 0, -0.01, 0.02, 0};
        double[] z = new double[12];
        // Blanking SND_pf6 leaves the phase table at 11 of 12.
        Map<String, String> set = kv("SND_f", "40.000", "SND_pf6", "");
        for (int i = 0; i < 12; i++) {
            // Positions are 50 + 4.3i plus a small deviation.
            z[i] = 50 + 4.3 * i + dev[i];
            set.put("SND_z" + (i + 1), String.valueOf(z[i]));
        }
        // 时差法：x = 50 + 0.344·t
        for (int i = 1; i <= 6; i++) {
            set.put("SND_t" + i, Calc.num(100 * i));
            // Slope 0.344 mm/μs, which is 344 m/s.
            set.put("SND_x" + i, Calc.num(50 + 0.344 * 100 * i));
        }
        Run r = run("sound", set);
        double[] d = new double[6];
        // Each difference spans six half-wavelengths, so λ = mean/3.
        for (int i = 0; i < 6; i++) d[i] = z[i + 6] - z[i];
        double dm = mean(d), ss = 0;
        for (double x : d) ss += sq(x - dm);
        // u(v) = f·s/√6/3 with f = 40, so mm times kHz gives m/s.
        double lam = dm / 3, uv = 40 * Math.sqrt(ss / 5) / Math.sqrt(6) / 3;
        near(lam, r.v("snd_z_lam"));
        near(lam * 40, r.v("snd_z_v"));
        near(uv, r.v("snd_z_u"));
        assertEquals("已填 11/12", r.v("snd_p_lam"));
        assertEquals("-", r.v("snd_p_v"));
        near(0.344, r.v("snd_t_k"));
        near(344, r.v("snd_t_v"));
        near(50, r.v("snd_t_a"));
        near(1, r.v("snd_t_r"));
        assertTrue(r.res.fin, r.res.fin.startsWith("v(驻波) 见上 ／ v(相位) — ／ v(时差) = 344.00 m/s"));
        assertTrue(r.warns.isEmpty());
        assertEquals(12, r.pts(0, 0).size());
        assertEquals(2, r.pts(0, 1).size());
    }

    @Test
    public void grating() {
        Map<String, String> set = kv("GR_k", "1", "GR_dy", "1", "GR_lamNa", "589.3", "GR_N", "600");
        // 钠灯三次：θ = 20°30′、20°31′、20°29′；汞灯两次：θ = 20°0′、20°0.5′
        String[][] a = {{"79", "30", "100", "0", "120", "30"}, {"79", "28", "100", "0", "120", "30"},
                {"79", "32", "100", "0", "120", "30"}};
        String[][] b = {{"200", "0", "220", "0", "240", "0"}, {"199", "59", "220", "0", "240", "0"}};
        String[] k = {"pd", "pm", "zd", "zm", "nd", "nm"};
        for (int i = 1; i <= 5; i++)
            for (int j = 0; j < 6; j++) {
                // Rows 4–5 of the first lamp and rows 3–5 of the second are blank.
                set.put("GR_a" + i + k[j], i <= 3 ? a[i - 1][j] : "");
                set.put("GR_b" + i + k[j], i <= 2 ? b[i - 1][j] : "");
            }
        Run r = run("grating", set);
        // The instrument term is one arcminute over √3, in radians.
        double ub = Math.toRadians(1 / 60.0) / Math.sqrt(3);
        // 钠灯：θ̄ = 20.5°，U_A = √(2×(1/60)²/(3×2))°
        double ta = Math.toRadians(20.5), ua = Math.sqrt(sq(Math.toRadians(Math.sqrt(2 * sq(1 / 60.0) / 6))) + sq(ub));
        // d = λ/sinθ, with u(d) = d·cotθ·u(θ).
        double d = 589.3 / Math.sin(ta), udd = d / Math.tan(ta) * ua;
        assertTrue(r.v("gr_a_th").startsWith("= 20°30′"));
        near(ua, r.v("gr_a_u"));
        near(d, r.v("gr_a_d"));
        near(udd, r.v("gr_a_ud"));
        near(udd / d * 100, r.v("gr_a_E"));
        // 汞灯：d = 1/600 mm，θ̄ = 20°0.25′
        double tb = Math.toRadians(20 + 0.25 / 60), ubb = Math.sqrt(sq(Math.toRadians(Math.sqrt(2 * sq(0.25 / 60) / 2))) + sq(ub));
        // d = 1e6/600 nm, λ = d·sinθ, and u(λ) = d·cosθ·u(θ).
        double dc = 1e6 / 600, lam = dc * Math.sin(tb), ul = dc * Math.cos(tb) * ubb;
        near(ubb, r.v("gr_b_u"));
        near(lam, r.v("gr_b_lam"));
        near(ul, r.v("gr_b_ul"));
        near(ul / lam * 100, r.v("gr_b_E"));
        assertEquals("d = " + Calc.fixed(d, 2) + " nm，λ = " + Calc.fixed(lam, 2) + " nm", r.res.fin);
        assertTrue(r.warns.isEmpty());
    }

    @Test
    public void magnetic() {
        Run r = run("magnetic", "MG_L", "2.0", "MG_C", "2000", "MG_u3", "9.5",
                "MG_d1", "", "MG_du9", "", "MG_ru12", "6", "MG_Ldiy", "2", "MG_Cdiy", "5000");
        // L in μH and C in pF give about 2.516 MHz.
        double f0 = 1 / (2 * Math.PI * Math.sqrt(2.0e-6 * 2000e-12));
        // L in mH and C in pF give about 50.33 kHz.
        double fd = 1 / (2 * Math.PI * Math.sqrt(2e-3 * 5000e-12));
        near(f0 / 1e6, r.v("mg_f0"));
        assertEquals("= 1.94 MHz 处 Vpp = 9.50 V", r.v("mg_peak"));
        // 近处取第一个完整的点（d₂ = 16 cm，6.16 V），远处取最后一个幅度（d₈，3.6 V）
        assertEquals("近处 6.16 V → 远处 3.60 V", r.v("mg_d"));
        assertEquals("= 14 cm 处 Vpp = 6.00 V", r.v("mg_r"));
        near(fd / 1e3, r.v("mg_diy"));
        assertEquals("f₀ = " + Calc.fixed(f0 / 1e6, 3) + " MHz；峰值 1.94 MHz（9.50 V）；中继最优 14 cm（6.00 V）；DIY f₀ = "
                + Calc.fixed(fd / 1e3, 2) + " kHz", r.res.fin);
        assertTrue(r.warns.isEmpty());
        assertEquals(9, r.pts(0, 0).size());
        assertEquals(7, r.pts(1, 0).size());
        // Index 11 is the twelfth relay row, filled as MG_ru12 = 6 at 14 cm.
        point(14, 6, r.pts(2, 0).get(11));
    }

    @Test
    public void labview() {
        // F = 1 + 0.0098·m，但 0 g 读数偏为 1.02，且零点不参与拟合
        Map<String, String> set = kv("LV_F0", "1.00", "LV_zero", "1", "LV_inc0", "0", "LV_m1", "1.02");
        int[] m = {0, 50, 150, 250, 350, 450, 550, 650, 750, 850, 950};
        // Rows 2 to 11 follow F = 1 + 0.0098m at 50 to 950.
        for (int i = 2; i <= 11; i++) set.put("LV_m" + i, Calc.num(1 + 0.0098 * m[i - 1]));
        Run r = run("labview", set);
        // With the zero point subtracted, the slope is 0.0098 and the intercept 0.
        near(0.0098, r.v("lv_k"));
        near(0, r.v("lv_a"));
        near(9.8, r.v("lv_g"));
        near(1, r.v("lv_r"));
        near(0.1 / 9.7 * 100, r.v("lv_err"));
        assertEquals("g测 = 9.800 m/s²（真值 9.7，误差 1.03 %），已扣零点 1.0000 N", r.res.fin);
        assertTrue(r.warns.isEmpty());
        assertEquals(11, r.pts(0, 0).size());
        // The 0 g point is plotted after subtracting F0: 1.02 − 1.00 = 0.02.
        point(0, 0.02, r.pts(0, 0).get(0));
        point(950, 0.0098 * 950, r.pts(0, 1).get(1));
    }
}
