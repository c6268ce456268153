/*
 * Defines a registry of physics lab experiments and the arithmetic that turns their measured
 * inputs into results. The static block fills ALL once, when the class loads, by calling one
 * private factory per experiment. Each factory builds an ExpDef: input groups whose values are
 * read by string key, result keys, optional charts, and a calc lambda (sometimes also a chartFn)
 * that reads the same keys and writes each result key twice, as a short value through r.v and as a
 * LaTeX derivation through r.p. The helpers near the top and the shared routines after some
 * experiments (linFit, fitOf, successiveDiff, project, jof, va, il) are called from inside those
 * lambdas. The key strings in a factory's input groups must match, character for character, the
 * strings its lambdas rebuild.
 */
package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 全部实验定义。
 * 实验预设库：可导入的实验定义。
 * 每个实验 = 字段组 + 结果项 + 可选图表 + 全局结论 + 计算逻辑（按 key 读值）。
 * 实验注册表。
 */
public class Exps {

    // ================= 1. 惠斯通电桥 =================
    // 须在静态初始化块之前声明，wheatstone() 会用到
    private static final int[] WS_REF = {510, 820, 3000, 51000};

    /**
     * Public, mutable, and filled only by the static block below. The order of the adds fixes the
     * order that byId scans, that categories reports and that inCategory returns.
     */
    public static final java.util.List<ExpDef> ALL = new java.util.ArrayList<>();

    static {
        // Static initializers run in textual order, so WS_REF is already assigned when
        // wheatstone() runs here. Each factory runs exactly once, and every lambda it creates
        // closes over the ExpDef instance stored in ALL.
        ALL.add(wheatstone());
        ALL.add(youngs());
        ALL.add(thermal());
        ALL.add(millikan());
        ALL.add(galvanometer());
        ALL.add(photoresistor());
        ALL.add(rlc());
        ALL.add(electron());
        ALL.add(dynamics());
        ALL.add(stringWave());
        ALL.add(inertia());
        ALL.add(sound());
        ALL.add(grating());
        ALL.add(magnetic());
        ALL.add(labview());
    }

    /**
     * Linear scan that returns the first definition whose id equals the argument, or null when
     * none does. A null id also yields null, because String.equals(null) is false. If two
     * definitions ever shared an id, the later one could never be found.
     */
    public static ExpDef byId(String id) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id.equals(id)) return ALL.get(i);
        return null;
    }

    /**
     * Collects the distinct category strings in order of first appearance. With the current
     * registry that order is 电磁学 (wheatstone), 力学 (youngs), 热学 (thermal), 光学 (photoresistor), 声学
     * (sound). The list.contains check makes this quadratic, which is harmless for about fifteen
     * entries.
     */
    public static java.util.List<String> categories() {
        java.util.List<String> c = new java.util.ArrayList<>();
        for (int i = 0; i < ALL.size(); i++) if (!c.contains(ALL.get(i).category)) c.add(ALL.get(i).category);
        return c;
    }

    /**
     * Returns a new list on every call, holding the matching definitions in registry order. A
     * category that is absent, or null, gives an empty list rather than null.
     */
    public static java.util.List<ExpDef> inCategory(String cat) {
        java.util.List<ExpDef> r = new java.util.ArrayList<>();
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).category.equals(cat)) r.add(ALL.get(i));
        return r;
    }

    // ================= 通用工具 =================
    static String f(double v, int dec) {
        // Every fixed-decimal number in result strings and LaTeX comes through here, so changing
        // Calc.fixed changes the formatting of every experiment at once.
        return Calc.fixed(v, dec);
    }

    static String num(double v) {
        // Used where a value is echoed exactly as entered (inputs and constants in derivations),
        // as opposed to f, which forces a set number of decimals.
        return Calc.num(v);
    }

    /**
     * True only for a number strictly above zero. NaN, zero and negative values all fail, while
     * positive infinity passes.
     */
    static boolean ok(double a) {
        return !Double.isNaN(a) && a > 0;
    }

    /** 科学计数法，尾数保留 rawSig 位小数: 例 ex(123456,3)="1.235e+5"。 */
    static String ex(double v, int rawSig) {
        // 返回 "1.235e+5" 形式
        if (Double.isNaN(v) || Double.isInfinite(v)) return "-";
        // Zero has no exponent, so it is built by hand: ex(0, 3) gives "0.000e+0" and ex(0, 0)
        // gives "0e+0".
        if (v == 0) {
            StringBuilder z = new StringBuilder("0");
            if (rawSig > 0) { z.append('.'); for (int i = 0; i < rawSig; i++) z.append('0'); }
            return z.toString() + "e+0";
        }
        // new BigDecimal(double) holds the exact binary value, so rounding to rawSig + 1
        // significant digits happens on the true value. For example, 123456 with rawSig 3 rounds
        // to 1.235E+5, which has unscaled value 1235 and scale -2.
        java.math.BigDecimal bd = new java.math.BigDecimal(v)
                .round(new java.math.MathContext(rawSig + 1, java.math.RoundingMode.HALF_UP));
        // For a value already rounded to rawSig+1 digits, precision minus scale minus one is the
        // power of ten of the leading digit. For 1.235E+5 that is 4 - (-2) - 1 = 5. For 0.00123
        // rounded to three digits (unscaled 123, scale 5) it is 3 - 5 - 1 = -3.
        int exp = bd.precision() - bd.scale() - 1;
        // Shifts the leading digit to the units place, then pins exactly rawSig decimals so
        // trailing zeros show. If rounding carries over, as when 9.9996 with rawSig 3 becomes
        // 10.00, the exponent is taken after that carry, so the result is "1.000e+1" and never
        // "10.000e+0".
        bd = bd.movePointLeft(exp).setScale(rawSig, java.math.RoundingMode.HALF_UP);
        String mantissa = bd.toPlainString();
        // The exponent always carries an explicit sign and is never zero-padded, for example
        // "1.23e-3" or "1.235e+5". A negative input keeps its minus sign on the mantissa.
        return mantissa + "e" + (exp >= 0 ? "+" : "-") + Math.abs(exp);
    }

    static String sciTex(double v) {
        // Three mantissa decimals is the default precision for LaTeX scientific values throughout
        // the derivation texts.
        return sciTex(v, 3);
    }

    static String sciTex(double v, int sig) {
        // Reuses ex so the LaTeX form and the plain form of a value always agree digit for digit.
        String s = ex(v, sig);
        int ei = s.indexOf('e');
        // ex returns "-" for NaN or infinite input, and that string has no 'e', so it passes
        // through unchanged instead of being split.
        if (ei < 0) return s;
        // Turns "1.235e+5" into "1.235\times10^{+5}". The exponent keeps its explicit sign inside
        // the braces.
        return s.substring(0, ei) + "\\times10^{" + s.substring(ei + 1) + "}";
    }

    /** 最小二乘线性回归: 返回 {a, b, r, n}，y = a + b x。 */
    static double[] linFit(double[] x, double[] y) {
        int n = x.length;
        // A fit needs at least two points. Callers test the result for null instead of catching an
        // exception.
        if (n < 2) return null;
        double sx = 0, sy = 0, sxy = 0, sx2 = 0, sy2 = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i];
            sy += y[i];
            sxy += x[i] * y[i];
            sx2 += x[i] * x[i];
            sy2 += y[i] * y[i];
        }
        // den is n·Σx² − (Σx)². It is zero exactly when every x is the same, which makes the slope
        // undefined, so null is returned. Example: x = {1,2,3} gives 3·14 − 36 = 6.
        double den = n * sx2 - sx * sx;
        if (den == 0) return null;
        double b = (n * sxy - sx * sy) / den;   // 斜率
        double a = (sy - b * sx) / n;            // 截距
        // Despite its name, r here is n·Σy² − (Σy)², the y counterpart of den. When all y values
        // are equal it is zero, so sq is zero and the correlation becomes NaN while the slope and
        // intercept still come out.
        double r = (n * sy2 - sy * sy);
        double rr = n * sxy - sx * sy;
        double sq = Math.sqrt(den * r);
        // Worked case: x = {1,2,3} and y = {2,4,6} give b = (84 − 72)/6 = 2, a = (12 − 2·6)/3 = 0,
        // and corr = 12/√(6·24) = 1.
        double corr = sq > 0 ? rr / sq : Double.NaN;
        // The point count travels as a double in slot 3, so callers cast it back with (int) when
        // printing n.
        return new double[]{a, b, corr, n};
    }

    static double mean(java.util.List<Double> v) {
        // An empty list gives NaN, which callers use as a "not available" flag. A null element
        // would throw during unboxing.
        if (v.isEmpty()) return Double.NaN;
        double s = 0;
        for (int i = 0; i < v.size(); i++) s += v.get(i);
        return s / v.size();
    }

    /** 小数点后位数: 用于让结果与修约后的不确定度保持相同的小数位数。 */
    private static int decOf(String text) {
        // Counts the characters after the first '.', so "0.05" gives 2 and "12" gives 0. The
        // result sets how many decimals the main value is printed with, so it matches the rounded
        // uncertainty string.
        int i = text.indexOf('.');
        if (i < 0) return 0;
        return text.length() - i - 1;
    }

    /**
     * Wheatstone-bridge resistance for four reference resistors. Each group pairs a first balance
     * (R₀) with a swapped balance (R₀′), and Rx is their geometric mean. Input keys look like
     * "W3_dI0p", built from the group number and WKEY. The calc lambda recomputes each group
     * independently, so a blank group shows "数据不完整" without blocking the others, and the final
     * summary joins only the groups that produced a result.
     */
    private static ExpDef wheatstone() {
        ExpDef d = new ExpDef("wheatstone", "惠斯通电桥测电阻", "电磁学");
        d.note = "每组先测第一次平衡（R₀、ΔR、ΔI、I_m），再把 R₀ 与 Rₓ 对调测第二次（R₀′、ΔR′、ΔI′、I_m′）；$R_x=\\sqrt{R_0R_0^{\\prime}}$。\n"
                + "ΔR₀ 按逐位仪器误差限累加后加残余误差；E_R 由四个分量合成。";
        d.fin("各组测量结果");

        // The residual coefficient b is the only shared input. calc reads it with 0.03 as a
        // fallback and passes it to Calc.deltaR0Val and Calc.deltaR0Proc for both balances.
        d.group("系统参数", 1).f("W_b", "残差系数 b (Ω)", "0.03");

        // 每组 8 个输入：R₀、ΔR₀、ΔI₀、I_m₀、R₀′、ΔR₀′、ΔI₀′、I_m₀′
        String[] WLBL = {"R₀ (Ω)", "ΔR₀ (Ω)", "ΔI₀ (μA)", "Im₀ (μA)",
                "R₀′ (Ω)", "ΔR₀′ (Ω)", "ΔI₀′ (μA)", "Im₀′ (μA)"};
        // Key suffixes are positionally aligned with WLBL and with each WDEF row. Adding or
        // reordering an entry here means changing the matching in.d calls in calc, which spell the
        // same suffixes out.
        String[] WKEY = {"R0", "dR0", "dI0", "Im0", "R0p", "dR0p", "dI0p", "Im0p"};
        // One row of defaults per reference resistor, in WS_REF order. Row g fills the eight
        // fields of group g+1.
        String[][] WDEF = {
                {"525.3", "5", "6.41", "0.01", "494.5", "5", "6.8", "0.01"},
                {"840.9", "5", "2.78", "0.01", "792.3", "5", "3.01", "0.01"},
                {"3053", "10", "0.43", "0.01", "2869", "10", "0.52", "0.01"},
                {"52211", "200", "0.166", "0.001", "49049", "200", "0.36", "0.001"},
        };
        // Group index g runs 0..3 so WS_REF[g] labels the group, while keys use g+1. That gives
        // W1_… through W4_…, which the calc loop rebuilds with g running 1..4.
        for (int g = 0; g < 4; g++) {
            ExpDef.Group G = d.group("第 " + (g + 1) + " 组 · 参考 " + WS_REF[g] + " Ω", 2);
            for (int i = 0; i < WLBL.length; i++) G.f("W" + (g + 1) + "_" + WKEY[i], WLBL[i], WDEF[g][i]);
        }
        // Result keys w1..w4 line up with the input groups. The calc loop writes to "w" + g with
        // the same 1-based g.
        for (int g = 0; g < 4; g++) d.out("w" + (g + 1), "参考 " + WS_REF[g] + " Ω");

        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                // b is shared by all four groups, so one blank or odd entry affects every group's
                // ΔR₀ value.
                double b = in.d("W_b", 0.03);
                StringBuilder finLine = new StringBuilder();
                int filled = 0;
                for (int g = 1; g <= 4; g++) {
                    double R0 = in.d("W" + g + "_R0");
                    double dR0 = in.d("W" + g + "_dR0");
                    double dI0 = in.d("W" + g + "_dI0");
                    double im0 = in.d("W" + g + "_Im0");
                    double R0p = in.d("W" + g + "_R0p");
                    double dR0p = in.d("W" + g + "_dR0p");
                    double dI0p = in.d("W" + g + "_dI0p");
                    double im0p = in.d("W" + g + "_Im0p");
                    // The two resistances, the two dial steps and the two galvanometer deflections
                    // must all be positive. ok() rejects NaN, zero and negatives. Im₀ and Im₀′ are
                    // excluded from this check and handled below.
                    if (!ok(R0) || !ok(R0p) || !ok(dR0) || !ok(dR0p) || !ok(dI0) || !ok(dI0p)) {
                        r.v("w" + g, "数据不完整");
                        r.p("w" + g, "需要 R₀、R₀′、ΔR₀、ΔR₀′、ΔI₀、ΔI₀′ 全部填写。");
                        continue;
                    }
                    // The ΔR₀ that enters E_R comes from Calc.deltaR0Val(R0, b), not from the dR0
                    // input. The user's ΔR₀ is used only as the step size in the sensitivity
                    // formula below.
                    double dR0v = Calc.deltaR0Val(R0, b);
                    double dRp0v = Calc.deltaR0Val(R0p, b);
                    // Sensitivity in μA/Ω. dR0 passed the ok() check above, so this division has a
                    // positive divisor.
                    double gA = dI0 * R0 / dR0;               // 灵敏度 S = ΔI·R₀/ΔR₀
                    double gB = dI0p * R0p / dR0p;            // 灵敏度 S′
                    // A blank Im is treated as zero, so its term simply drops out of E_R instead
                    // of turning the whole result into NaN.
                    if (Double.isNaN(im0)) im0 = 0;
                    if (Double.isNaN(im0p)) im0p = 0;
                    // E_R = (1/2)·√[(ΔR₀/(√3·R₀))² + (ΔR₀′/(√3·R₀′))² + (Im/S)² + (Im′/S′)²]
                    double er = 0.5 * Math.sqrt(Math.pow(dR0v / (Math.sqrt(3) * R0), 2)
                            + Math.pow(dRp0v / (Math.sqrt(3) * R0p), 2)
                            + Math.pow(im0 / gA, 2) + Math.pow(im0p / gB, 2));
                    // Swapping Rx with R₀ between the two balances makes the geometric mean
                    // independent of the ratio arms. With the first defaults, √(525.3 × 494.5) ≈
                    // 509.7 Ω against the 510 Ω reference.
                    double rx = Math.sqrt(R0 * R0p);           // Rx = √(R₀ R₀′)
                    double unc = rx * er;
                    // The absolute uncertainty is rounded first, and the number of decimals in
                    // that string then fixes how Rx is printed. For example, a rounded uncertainty
                    // "0.6" prints Rx with one decimal.
                    String urStr = Calc.roundValue(unc);
                    int dec = decOf(urStr);
                    r.v("w" + g, "(" + f(rx, dec) + " ± " + urStr + ") Ω");

                    String P = "$\\textbf{◆ 参考 " + WS_REF[g - 1] + " Ω}$\n"
                            + "ΔR₀：\n" + Calc.deltaR0Proc(R0, b) + "\n"
                            + "ΔR₀′：\n" + Calc.deltaR0Proc(R0p, b) + "\n"
                            + "$S=\\frac{\\Delta I\\cdot R_0}{\\Delta R}=\\frac{" + num(dI0) + "\\times" + num(R0) + "}{" + num(dR0) + "}="
                            + f(gA, 2) + "\\ \\mathrm{\\mu A/\\Omega}$\n"
                            + "$S^{\\prime}=\\frac{\\Delta I^{\\prime}\\cdot R_0^{\\prime}}{\\Delta R^{\\prime}}=\\frac{"
                            + num(dI0p) + "\\times" + num(R0p) + "}{" + num(dR0p) + "}="
                            + f(gB, 2) + "\\ \\mathrm{\\mu A/\\Omega}$\n"
                            + "$E_R=\\frac{1}{2}\\sqrt{\\left(\\frac{\\Delta R_0}{\\sqrt{3}R_0}\\right)^2+"
                            + "\\left(\\frac{\\Delta R_0^{\\prime}}{\\sqrt{3}R_0^{\\prime}}\\right)^2+"
                            + "\\left(\\frac{I_m}{S}\\right)^2+\\left(\\frac{I_m^{\\prime}}{S^{\\prime}}\\right)^2}$\n"
                            + "$=" + f(er * 100, 4) + "\\%$\n"
                            + "$R_x=\\sqrt{R_0R_0^{\\prime}}=\\sqrt{" + num(R0) + "\\times" + num(R0p) + "}="
                            + f(rx, 2) + "\\ \\Omega$\n"
                            + "$U_R=R_xE_R=" + f(unc, 4) + "\\ \\Omega$ → 修约 $" + urStr + "\\ \\Omega$\n"
                            + "结果：$R_x=(" + f(rx, dec) + "\\pm" + urStr + ")\\ \\Omega$";
                    r.p("w" + g, P);
                    // The post-increment compares the old count, so "；" goes before every entry
                    // except the first successful one, even when earlier groups were skipped.
                    if (filled++ > 0) finLine.append("；");
                    finLine.append(WS_REF[g - 1]).append(" Ω → (").append(f(rx, dec)).append(" ± ").append(urStr).append(") Ω");
                }
                // When all four groups are incomplete, the placeholder is shown instead of an
                // empty summary.
                r.fin = filled == 0 ? "等待输入..." : finLine.toString();
            }
        };
        return d;
    }


    /** 拉伸法测杨氏模量：逐差求 Δx，再合成 Y 的相对不确定度。 */
    private static ExpDef youngs() {
        // Young's modulus by the optical-lever method. calc derives the wire diameter with its
        // uncertainty, the extension per 3 kg by successive differences, and then Y with the
        // relative uncertainty E_Y. chartFn plots the mean scale reading against load, together
        // with a least-squares line.
        ExpDef e = new ExpDef("youngs", "拉伸法测杨氏模量", "力学");
        e.note = "光杠杆法：逐差求 Δx，再合成 Y 的相对不确定度。";
        e.fin("杨氏模量 Y");

        ExpDef.Group g = e.group("固定参数", 1);
        g.f("Y_L", "L 钢丝原长 (m)", "0.7995");
        g.f("Y_D", "D 镜面到标尺距离 (m)", "3.5165");
        g.f("Y_b", "b 光杠杆臂长 (m)", "0.0553");
        // The micrometer zero error is added to the mean diameter in calc, not subtracted. It is
        // entered in mm, like the six diameters.
        g.f("Y_dz", "螺旋测微器零差 d₀ (mm)", "0.007");

        ExpDef.Group gd = e.group("钢丝直径 d (mm，6 次)", 3);
        String[] dDef = {"0.598", "0.585", "0.6", "0.611", "0.596", "0.592"};
        // Keys Y_d1..Y_d6 are 1-based. calc reads them with i + 1 from a 0-based loop.
        for (int i = 1; i <= 6; i++) gd.f("Y_d" + i, "d" + i, dDef[i - 1]);

        ExpDef.Group gn = e.group("标尺读数 (mm，1~6 kg 各 2 次)", 2);
        String[][] nDef = {{"168.7", "169.6"}, {"191.2", "193.2"}, {"212.5", "213.3"},
                {"232.9", "234.1"}, {"253.8", "254.2"}, {"272.2", "272.8"}};
        // Two scale readings per load, keyed Y_n{kg}_1 and Y_n{kg}_2. Both calc and chartFn
        // average each pair before using it.
        for (int i = 1; i <= 6; i++) {
            gn.f("Y_n" + i + "_1", i + "kg 第一次", nDef[i - 1][0]);
            gn.f("Y_n" + i + "_2", i + "kg 第二次", nDef[i - 1][1]);
        }

        e.out("y_d", "1. 钢丝直径 d");
        e.out("y_dx", "2. 长度变化 Δx");
        e.out("y_single", "3. 单次测量量");
        e.out("y_Y", "4. 杨氏模量 Y");
        e.out("y_er", "5. E_Y 与 U_Y");

        // x = 砝码质量 m (6 等分点 1..6)，y = 标尺读数平均 x̄。
        ExpDef.ChartDef chart = e.chart("载荷-伸长 拟合", "砝码质量 m (kg)", "标尺读数 x (mm)");
        chart.add("实测");
        chart.add("拟合直线");
        // Builds the fit inline rather than through linFit. x is the load in kg (1..6) and y is
        // the average of the two readings at that load. The loop runs downward, but it fills ys by
        // index, so the order has no effect.
        e.chartFn = in -> {
            double[] xs = {1, 2, 3, 4, 5, 6};
            double[] ys = new double[6];
            for (int i = 6; i >= 1; i--) {
                double n1 = in.d("Y_n" + i + "_1"), n2 = in.d("Y_n" + i + "_2");
                ys[i - 1] = (n1 + n2) / 2.0;
            }
            double sx = 0, sy = 0, sxx = 0, sxy = 0, k = 0;
            for (int i = 0; i < 6; i++) {
                double x = xs[i], y = ys[i];
                sx += x; sy += y; sxx += x * x; sxy += x * y; k++;
            }
            // Here A is the slope and B the intercept, the reverse of linFit's {a, b}. The line is
            // drawn only between m = 1 and m = 6, through its two endpoints.
            double A = (k * sxy - sx * sy) / (k * sxx - sx * sx);
            double B = (sy - A * sx) / k;
            for (int i = 0; i < 6; i++) e.charts.get(0).series.get(0).p(xs[i], ys[i]);
            e.charts.get(0).series.get(1).p(1.0, A * 1.0 + B);
            e.charts.get(0).series.get(1).p(6.0, B + A * 6.0);
        };

        e.calc = (in, r) -> {
            double L = in.d("Y_L"), D = in.d("Y_D"), b = in.d("Y_b"), d0mm = in.d("Y_dz");
            double[] d = new double[6];
            double[][] n = new double[6][2];
            // !(x > 0) catches NaN as well as zero and negatives. The loop below adds every
            // diameter and reading to the same flag.
            boolean miss = !(L > 0 && D > 0 && b > 0);
            for (int i = 0; i < 6; i++) {
                d[i] = in.d("Y_d" + (i + 1));
                n[i][0] = in.d("Y_n" + (i + 1) + "_1");
                n[i][1] = in.d("Y_n" + (i + 1) + "_2");
                if (!(d[i] > 0) || !(n[i][0] > 0) || !(n[i][1] > 0)) miss = true;
            }
            // Returns before any result key is written, so only the summary line tells the user
            // what is missing.
            if (miss) { r.fin = "请填完所有参数与读数"; return; }

            // 1. 钢丝直径 U_d
            double dSum = 0;
            for (double v : d) dSum += v;
            double dMean = dSum / 6.0;
            // The mean is corrected by the zero error. With the defaults, 3.582/6 + 0.007 = 0.604
            // mm.
            double dBar = dMean + d0mm;
            double ssd = 0;
            for (double v : d) ssd += Math.pow(v - dMean, 2.0);
            // Type A uncertainty of the mean: √(Σ(dᵢ − d̄)² / (n(n−1))) with n = 6, which is why
            // the divisor is 30.
            double uAd = Math.sqrt(ssd / (6 * 5));
            // Type B uncertainty from a 0.005 mm instrument limit with a uniform distribution,
            // hence the √3.
            double uBd = 0.005 / Math.sqrt(3);
            double Ud = Math.sqrt(uAd * uAd + uBd * uBd);
            r.v("y_d", "= " + Exps.f(dBar, 4) + " ± " + Exps.f(Ud, 4) + " mm");
            r.p("y_d", "$\\bar d=\\frac{\\sum d_i}{6}+d_0=\\frac{" + Exps.f(dSum, 4) + "}{6}+" + Exps.num(d0mm)
                    + "=" + Exps.f(dBar, 4) + "\\ \\mathrm{mm}$\n"
                    + "$U_A=" + Exps.f(uAd, 4) + "\\ \\mathrm{mm}$\n"
                    + "$U_B=\\frac{0.005}{\\sqrt{3}}=" + Exps.f(uBd, 4) + "\\ \\mathrm{mm}$\n"
                    + "$U_d=\\sqrt{U_A^2+U_B^2}=" + Exps.f(Ud, 4) + "\\ \\mathrm{mm}$");

            // 2. 长度变化 U_Δx
            double[] x = new double[6];
            // Mean reading per load. x[0] is 1 kg and x[5] is 6 kg.
            for (int i = 0; i < 6; i++) x[i] = (n[i][0] + n[i][1]) / 2.0;
            // Pairs readings three loads apart, so each Δx is the extension for 3 kg. That 3 kg is
            // the mass inside the 235.1712 constant used for Y. With the defaults the three Δx
            // values are 64.35, 61.80 and 59.60 mm, and their mean is about 61.92 mm.
            double dx1 = x[3] - x[0], dx2 = x[4] - x[1], dx3 = x[5] - x[2];
            double dxM = (dx1 + dx2 + dx3) / 3.0;
            // Type A of the mean of three differences: divisor n(n−1) = 3·2 = 6.
            double uA = Math.sqrt((Math.pow(dx1 - dxM, 2.0) + Math.pow(dx2 - dxM, 2.0) + Math.pow(dx3 - dxM, 2.0)) / 6.0);
            // Type B from a 0.5 mm scale limit, spread uniformly.
            double uB = 0.5 / Math.sqrt(3);
            double Ux = Math.sqrt(uA * uA + uB * uB);
            r.v("y_dx", "= " + Exps.f(dxM, 2) + " ± " + Exps.f(Ux, 3) + " mm");
            StringBuilder gx = new StringBuilder("各组平均（mm）：");
            for (int i = 0; i < 6; i++) { if (i > 0) gx.append(", "); gx.append(Exps.f(x[i], 1)); }
            r.p("y_dx", gx.append("\n")
                    .append("$\\Delta x_1=x_3-x_0=").append(Exps.f(dx1, 2)).append("\\ \\mathrm{mm}$\n")
                    .append("$\\Delta x_2=x_4-x_1=").append(Exps.f(dx2, 2)).append("\\ \\mathrm{mm}$\n")
                    .append("$\\Delta x_3=x_5-x_2=").append(Exps.f(dx3, 2)).append("\\ \\mathrm{mm}$\n")
                    .append("$\\overline{\\Delta x}=\\frac{\\Delta x_1+\\Delta x_2+\\Delta x_3}{3}=").append(Exps.f(dxM, 2)).append("\\ \\mathrm{mm}$\n")
                    .append("$U_A=").append(Exps.f(uA, 4)).append("\\ \\mathrm{mm}$\n")
                    .append("$U_B=\\frac{0.5}{\\sqrt{3}}=").append(Exps.f(uB, 4)).append("\\ \\mathrm{mm}$\n")
                    .append("$U_{\\Delta x}=\\sqrt{U_A^2+U_B^2}=").append(Exps.f(Ux, 3)).append("\\ \\mathrm{mm}$").toString());

            // 3. 单次测量量 给出U_b。
            double Ub = 0.00002 / Math.sqrt(3);
            // D and L are reported with a fixed ±0.005 m that is not an input. The same constants
            // appear as the D and L terms of E_Y.
            r.v("y_single", "D = " + Exps.num(D) + "±0.005 m，L = " + Exps.num(L) + "±0.005 m，b = " + Exps.num(b) + "±" + Exps.f(Ub, 7) + " m");
            r.p("y_single", "$D=" + Exps.num(D) + "\\pm0.005\\ \\mathrm{m}$\n"
                    + "$L=" + Exps.num(L) + "\\pm0.005\\ \\mathrm{m}$\n"
                    + "$b=" + Exps.num(b) + "\\pm" + Exps.f(Ub, 6) + "\\ \\mathrm{m}$");

            // 4. 杨氏模量 Y
            double dM = dBar / 1000.0, dxMt = dxM / 1000.0;
            // 235.1712 = 8 × 3 kg × 9.7988 m/s²
            double Y = 235.1712 * L * D / (Math.PI * dM * dM * b * dxMt);
            // Y and its uncertainty are in N/m² because d and Δx were converted from mm to m just
            // above.
            r.v("y_Y", "= " + Exps.ex(Y, 3) + " N/m²");
            r.p("y_Y", "$Y=\\frac{8mgLD}{\\pi d^2b\\Delta x}=\\frac{8\\times3\\times9.7988\\times" + Exps.num(L)
                    + "\\times" + Exps.num(D) + "}{\\pi\\times" + Exps.num(dM) + "^2\\times" + Exps.num(b) + "\\times" + Exps.num(dxMt)
                    + "}=" + Exps.sciTex(Y) + "\\ \\mathrm{N/m^2}$");

            // 5. E_Y 与 U_Y
            double EY = Math.sqrt((0.005 / D) * (0.005 / D) + (0.005 / L) * (0.005 / L) + (Ub / b) * (Ub / b)
                    + (2 * Ud / dBar) * (2 * Ud / dBar) + (Ux / dxM) * (Ux / dxM));
            // E_Y adds the relative uncertainties in quadrature. The diameter term is doubled
            // because d appears squared in Y. U_Y is then E_Y times Y.
            double UY = Y * EY;
            r.v("y_er", "E_Y = " + Exps.f(EY * 100, 2) + " %，U_Y = " + Exps.ex(UY, 3) + " N/m²");
            r.p("y_er", "$E_Y=\\sqrt{\\left(\\frac{U_D}{D}\\right)^2+\\left(\\frac{U_L}{L}\\right)^2+\\left(\\frac{U_b}{b}\\right)^2+\\left(\\frac{2U_d}{\\bar d}\\right)^2+\\left(\\frac{U_{\\Delta x}}{\\overline{\\Delta x}}\\right)^2}="
                    + Exps.f(EY * 100, 2) + "\\%$\n"
                    + "$U_Y=Y\\cdot E_Y=" + Exps.sciTex(Y) + "\\times" + Exps.f(EY * 100, 2) + "\\%=" + Exps.sciTex(UY)
                    + "\\ \\mathrm{N/m^2}$");
            // The final line prints Y with three mantissa decimals and U_Y with two.
            r.fin = "Y = (" + Exps.ex(Y, 3) + " ± " + Exps.ex(UY, 2) + ") N/m²";
        };
        return e;
    }


    private static ExpDef thermal() {
        // Declared final because the anonymous ChartFn and CalcFn classes capture d in order to
        // reach its chart series.
        final ExpDef d = new ExpDef("thermal", "导热系数的测定", "热学");
        d.note = "拟合方程 $T_2=a+bt$（数据点每 20 s 一个，斜率 $b$ 即冷却速率 $\\frac{dT}{dt}$）。\n"
                + "冷却曲线线性拟合求 dT/dt，再代入圆盘导热公式。";
        d.fin("导热系数 λ");

        ExpDef.Group s = d.group("系统参数", 1);
        s.f("T_c", "铜比热容 c (J/kg·K)", "385");
        s.f("T_std", "标准导热系数 λ标", "0.23");

        ExpDef.Group g = d.group("尺寸与仪器参数", 1);
        g.f("T_R", "样品半径 R (mm)", "64.71");
        g.f("T_h", "样品厚度 h (mm)", "7.7");
        g.f("T_Rp", "下铜板半径 R_P (mm)", "64.98");
        g.f("T_hp", "下铜板厚度 h_P (mm)", "7.42");
        g.f("T_m", "下铜板质量 m (g)", "824");

        ExpDef.Group v = d.group("稳态电压", 1);
        v.f("T_T1", "上板电压 T₁ (mV)", "4.03");
        v.f("T_T2", "下板电压 T₂ (mV)", "3.38");

        // 25 default cooling readings in mV, one every 20 s. Slots 26–40 start blank.
        double[] pre = {3.88, 3.81, 3.75, 3.7, 3.64, 3.59, 3.53, 3.48, 3.43, 3.39, 3.34, 3.29, 3.24, 3.2, 3.16, 3.12,
                3.08, 3.04, 3.0, 2.96, 2.92, 2.88, 2.85, 2.81, 2.78};
        ExpDef.Group ct = d.group("冷却过程 T₂ (mV，每 20 s 一点，可留空)", 3);
        // The cooling group is flagged dynamic, with a default of 25, a minimum of 2 and a maximum
        // of 40. All 40 fields are still declared below, and both lambdas read all 40 keys.
        ct.dynamic = true;
        ct.dynDefault = 25;
        ct.dynMin = 2;
        ct.dynMax = 40;
        // Labels count time from zero: slot i is labelled (i−1)·20 s, so T_ct1 is "0s" and T_ct25
        // is "480s".
        for (int i = 1; i <= 40; i++) {
            ct.f("T_ct" + i, (i - 1) * 20 + "s", i <= 25 ? Exps.num(pre[i - 1]) : "");
        }

        d.out("t_dTdt", "1. 冷却速率 dT/dt");
        d.out("t_lam", "2. 导热系数 λ");
        d.out("t_err", "3. 相对误差 δ");

        ExpDef.ChartDef ch = d.chart("冷却曲线（每 20 s 一点）", "时间 t (s)", "温度 T (℃)");
        ch.add("实测");
        ch.add("拟合直线");

        // Plots each valid point at its own time slot, so a blank slot leaves a gap instead of
        // shifting later points earlier. Blank, zero or negative entries are skipped.
        d.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                List<Double> X = new ArrayList<Double>(), Y = new ArrayList<Double>();
                for (int i = 1; i <= 40; i++) {
                    double y = in.d("T_ct" + i);
                    if (Double.isNaN(y) || y <= 0) {
                        continue;
                    }
                    double x = (i - 1) * 20.0;
                    X.add(x);
                    Y.add(y);
                    d.charts.get(0).series.get(0).p(x, y);
                }
                int n = X.size();
                // With fewer than two points no line can be fitted, so only the raw points are
                // drawn.
                if (n < 2) {
                    return;
                }
                double sx = 0, sy = 0, sxx = 0, sxy = 0;
                for (int i = 0; i < n; i++) {
                    sx += X.get(i);
                    sy += Y.get(i);
                    sxx += X.get(i) * X.get(i);
                    sxy += X.get(i) * Y.get(i);
                }
                double den = sxx * n - sx * sx;
                // Guards a near-zero denominator before dividing. That can only happen when all
                // kept times coincide.
                if (Math.abs(den) < 1e-12) {
                    return;
                }
                double b = (sxy * n - sx * sy) / den, a = (sy - sx * b) / n;
                // The fitted line is drawn from the first to the last valid time, not across the
                // full 0–780 s range.
                d.charts.get(0).series.get(1).p(X.get(0), X.get(0) * b + a);
                d.charts.get(0).series.get(1).p(X.get(n - 1), X.get(n - 1) * b + a);
                // The sign is printed separately and the slope's magnitude shown, so a cooling
                // curve reads "T = a − |b| t" rather than "+ -".
                d.charts.get(0).note = "拟合方程 T = " + Calc.fixed(a, 4) + (b < 0 ? " − " : " + ")
                        + Calc.fixed(Math.abs(b), 5) + " t（数据点每 20 s 一个，斜率 b 即冷却速率 dT/dt）";
            }
        };

        // Uses the same point filter as chartFn, so the slope printed here matches the line drawn
        // on the chart.
        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                double c = in.d("T_c", 385.0), std = in.d("T_std", 0.23);
                double R = in.d("T_R"), h = in.d("T_h"), Rp = in.d("T_Rp"), hp = in.d("T_hp"), m = in.d("T_m");
                double T1 = in.d("T_T1"), T2 = in.d("T_T2");
                List<Double> X = new ArrayList<Double>(), Y = new ArrayList<Double>();
                for (int i = 1; i <= 40; i++) {
                    double y = in.d("T_ct" + i);
                    if (!Double.isNaN(y) && y > 0) {
                        X.add((i - 1) * 20.0);
                        Y.add(y);
                    }
                }
                // Every dimension, the mass, both steady voltages and at least two cooling points
                // must be positive. Otherwise only the summary is set and no result key is
                // written.
                if (!(R > 0 && h > 0 && Rp > 0 && hp > 0 && m > 0 && T1 > 0 && T2 > 0 && Y.size() >= 2)) {
                    r.fin = "请填完参数，并至少给 2 个冷却点";
                    return;
                }
                // 最小二乘拟合 T₂ = a + b·t
                int n = Y.size();
                double sxy = 0, sx = 0, sy = 0, sxx = 0;
                for (int i = 0; i < n; i++) {
                    double x = X.get(i), y = Y.get(i);
                    sx += x;
                    sy += y;
                    sxy += y * x;
                    sxx += x * x;
                }
                // No zero check is needed here: the kept times come from distinct slots, so with
                // two or more points the denominator is positive.
                double b = (sxy * n - sx * sy) / (sxx * n - sx * sx);
                double a = (sy - sx * b) / n;
                r.v("t_dTdt", "= " + Exps.f(b, 5) + " mV/s");
                r.p("t_dTdt", "线性拟合 $T_2=a+bt$（每 20 s 一点，n = " + n + "）\n$b=\\frac{dT}{dt}=" + Exps.f(b, 5)
                        + "\\ \\mathrm{mV/s}$\n$a=" + Exps.f(a, 4) + "\\ \\mathrm{mV}$\n拟合方程：$T_2=" + Exps.f(a, 4)
                        + (b < 0 ? "-" : "+") + Exps.f(Math.abs(b), 5) + "t$");

                // 尺寸由 mm、质量由 g 换算为国际单位后代入圆盘导热公式
                double Rm = R / 1000.0, Rpm = Rp / 1000.0, mk = m / 1000.0, hp2 = hp / 1000.0 * 2.0;
                // The edge-loss factor (2h_P + R_P)/(2h_P + 2R_P). hp2 already holds 2h_P in
                // metres.
                double kP = (hp2 + Rpm) / (hp2 + Rpm * 2.0);
                double kA = 1.0 / (Math.PI * Rm * Rm);
                // T₁ − T₂ stays in mV, and so does the slope b. The voltage units therefore cancel
                // in h·(dT/dt)/(T₁ − T₂).
                double kH = h / 1000.0 / (T1 - T2);
                // b is negative while the plate cools, so the leading minus makes λ positive.
                double lam = -mk * c * kP * kA * kH * b;
                // Relative error in percent against the standard value. The standard defaults to
                // 0.23 if the entry is blank.
                double err = Math.abs(lam - std) / std * 100.0;
                r.v("t_lam", "= " + Exps.f(lam, 3) + " W/(m·K)");
                r.p("t_lam", "$\\lambda=-mc\\cdot\\frac{2h_P+R_P}{2h_P+2R_P}\\cdot\\frac{1}{\\pi R^2}\\cdot\\frac{h}{T_1-T_2}\\cdot\\frac{dT}{dt}$\n$=-"
                        + Exps.num(mk) + "\\times" + Exps.num(c) + "\\times" + Exps.f(kP, 4) + "\\times"
                        + Exps.f(kA, 4) + "\\times" + Exps.f(kH, 4) + "\\times(" + Exps.f(b, 5) + ")="
                        + Exps.f(lam, 3) + "\\ \\mathrm{W/(m\\cdot K)}$");
                r.v("t_err", "= " + Exps.f(err, 2) + " %");
                r.p("t_err", "$\\delta=\\frac{|\\lambda-\\lambda_{标}|}{\\lambda_{标}}\\times100\\%=\\frac{|"
                        + Exps.f(lam, 3) + "-" + Exps.num(std) + "|}{" + Exps.num(std) + "}\\times100\\%="
                        + Exps.f(err, 2) + "\\%$");
                r.fin = "λ = " + Exps.f(lam, 3) + " W/(m·K)";
            }
        };
        return d;
    }

    private static ExpDef millikan() {
        // Millikan oil drop, balance method. For each of up to eight drops, calc computes the drop
        // radius and charge Q from the balance voltage and fall time, divides Q by the nearest
        // whole number of elementary charges, and averages those per-drop charges.
        final ExpDef d = new ExpDef("millikan", "密立根油滴实验", "电磁学");
        d.note = "填每个油滴的平衡电压 U 与下落时间 t（最多 8 个，留空跳过），自动算电荷量并按 e₀ 取整。";
        d.fin("基本电荷 e");

        ExpDef.Group m = d.group("系统参数（取自实验书）", 1);
        m.f("M_g", "重力加速度 g (m/s²)", "9.7988");
        m.f("M_eta", "空气黏度 η (kg/m·s)", "1.83e-5");
        m.f("M_l", "下落距离 l (m)", "1.6e-3");
        m.f("M_b", "修正常数 b", "0.00823");
        m.f("M_p", "大气压强 p (Pa)", "101325");
        m.f("M_d", "极板距离 d (m)", "5.00e-3");
        m.f("M_rho", "油滴密度 ρ (kg/m³)", "979");
        m.f("M_e0", "基本电荷 e₀ (C)", "1.602e-19");

        ExpDef.Group dr = d.group("油滴数据（最多 8 个；U 单位 V，t 单位 s；留空跳过）", 2);
        // Four drops have defaults and four start blank. calc skips any drop missing U or t.
        String[][] pre = {{"189", "18.52"}, {"245", "16.30"}, {"230", "11.57"}, {"163", "14.16"}, {"", ""}, {"", ""},
                {"", ""}, {"", ""}};
        for (int i = 1; i <= 8; i++) {
            dr.f("M_u" + i, "油滴 " + i + " · U", pre[i - 1][0]);
            dr.f("M_t" + i, "油滴 " + i + " · t", pre[i - 1][1]);
        }
        d.out("m_cnt", "有效油滴数");
        d.out("m_bar", "平均电荷量 ē");
        d.out("m_de", "偏差 Δe");
        d.out("m_E", "相对误差 E");
        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                // All constants are inputs with fallback defaults. Changing a default here also
                // requires changing the group's default string above to keep them consistent.
                double g = in.d("M_g", 9.7988), eta = in.d("M_eta", 1.83e-5), l = in.d("M_l", 1.6e-3),
                        b = in.d("M_b", 0.00823), p = in.d("M_p", 101325), dm = in.d("M_d", 5.0e-3),
                        rho = in.d("M_rho", 979), e0 = in.d("M_e0", 1.602e-19);
                // 电荷公式系数 18π
                double NUM = 18.0 * Math.PI;
                List<Double> dq = new ArrayList<Double>();
                StringBuilder blks = new StringBuilder();
                for (int i = 1; i <= 8; i++) {
                    double u = in.d("M_u" + i), t = in.d("M_t" + i);
                    // A drop counts only when both U and t are positive. NaN or non-positive
                    // values skip it without creating a result block.
                    if (Double.isNaN(u) || Double.isNaN(t) || u <= 0 || t <= 0) {
                        continue;
                    }
                    // Fall speed v = l/t, then the Stokes radius r = √(9ηv/(2ρg)). The factor 1 +
                    // b/(p·r) is the correction for drop size. It stretches the fall time to tc,
                    // and tc replaces t in the charge formula.
                    double v = l / t, r0 = Math.sqrt(9.0 * eta * v / (2.0 * rho * g)), den = b / (p * r0) + 1.0, tc = den * t;
                    // Q = 18π/√(2ρg) · (ηl/tc)^{3/2} · d/U, in coulombs, since every input is in
                    // SI units.
                    double inner = eta * l / tc, q = (NUM / Math.sqrt(2.0 * rho * g)) * Math.pow(inner, 1.5) * (dm / u);
                    // n is Q rounded to the nearest whole multiple of e₀, at least 1 (a charged drop
                    // holds one e₀ or more), and e is Q shared over those n charges.
                    double n = Math.max(1, Math.round(q / e0)), e = q / n;
                    // Only the per-drop e = Q/n is stored. Q itself appears only in the derivation
                    // text.
                    dq.add(e);

                    // A blank line separates each drop's derivation block from the previous one.
                    if (blks.length() > 0) {
                        blks.append("\n\n");
                    }
                    blks.append("油滴 ").append(i).append("：$U=").append(Exps.num(u)).append("\\ \\mathrm{V}$，$t=")
                            .append(Exps.num(t)).append("\\ \\mathrm{s}$\n");
                    blks.append("$v=\\frac{l}{t}=").append(Exps.sciTex(v)).append("\\ \\mathrm{m/s}$\n");
                    blks.append("$r=\\sqrt{\\frac{9\\eta v}{2\\rho g}}=").append(Exps.sciTex(r0)).append("\\ \\mathrm{m}$\n");
                    // n was produced by Math.round and then passed through max, so it is a whole
                    // number. The cast prints it without a decimal point.
                    blks.append("$Q=").append(Exps.sciTex(q)).append("\\ \\mathrm{C}$，$n=").append((long) n).append("$\n");
                    blks.append("$e=\\frac{Q}{n}=").append(Exps.sciTex(e)).append("\\ \\mathrm{C}$");
                }
                if (dq.isEmpty()) {
                    r.fin = "请至少填一个油滴的 U 与 t";
                    return;
                }
                double sum = 0;
                for (int i = 0; i < dq.size(); i++) {
                    sum += dq.get(i);
                }
                // Δe is the distance of the mean from the reference e₀, not a spread of the data,
                // and E expresses it as a percentage of e₀.
                double bar = sum / dq.size(), de = Math.abs(bar - e0), E = de / e0 * 100;
                r.v("m_cnt", "共 " + dq.size() + " 个油滴");
                r.p("m_cnt", blks.toString());
                r.v("m_bar", "= " + Exps.ex(bar, 3) + " C");
                StringBuilder es = new StringBuilder("各油滴电量（C）：");
                for (int i = 0; i < dq.size(); i++) {
                    if (i > 0) {
                        es.append("、");
                    }
                    es.append(Exps.ex(dq.get(i), 3));
                }
                r.p("m_bar", es.append("\n$\\bar e=\\frac{\\sum e_i}{n}=").append(Exps.sciTex(bar)).append("\\ \\mathrm{C}$").toString());
                r.v("m_de", "= " + Exps.ex(de, 3) + " C");
                r.p("m_de", "$\\Delta e=|\\bar e-e_0|=|" + Exps.sciTex(bar) + "-" + Exps.sciTex(e0) + "|="
                        + Exps.sciTex(de) + "\\ \\mathrm{C}$");
                r.v("m_E", "= " + Exps.f(E, 2) + " %");
                r.p("m_E", "$E=\\frac{\\Delta e}{e_0}\\times100\\%=\\frac{" + Exps.sciTex(de) + "}{" + Exps.sciTex(e0)
                        + "}\\times100\\%=" + Exps.f(E, 2) + "\\%$");
                // The ± in the summary is Δe, the deviation from e₀, printed with two mantissa
                // decimals.
                r.fin = "e = (" + Exps.ex(bar, 3) + " ± " + Exps.ex(de, 2) + ") C";
            }
        };
        return d;
    }


    // ════════════════════════════════════════════════════════
    //  实验目录
    // ════════════════════════════════════════════════════════
    private static ExpDef galvanometer() {
        // Galvanometer conversion: a 1 mA meter is extended to a 5 mA ammeter and a 1.5 V
        // voltmeter. calc derives the theoretical shunt and series resistors from the internal
        // resistance measured by substitution. It compares them with the measured resistors,
        // grades each converted meter from the largest calibration error, and back-computes the
        // ohmmeter mid-scale resistance from the pointer readings.
        ExpDef e = new ExpDef("galvanometer", "电表改装与校准", "电磁学");
        e.note = "替代法保持电路电流不变，电阻箱读数即为表头内阻 $R_g$。\n"
            + "电源电压调至 1.5 V 并调零；ab 端接入标准电阻 $R_x$，记录指针位置（格）。"
            + "满偏 0 Ω 对应 100 格，$R_x\\to\\infty$ 时指针回到 0 格。\n"
            + "测完表头内阻后，把 1 mA 表头改装成 5 mA 电流表与 1.5 V 电压表并校准。";

        e.fin("改装结果");

        // ── 系统参数 ──
        e.group("系统参数", 1)
            .f("G_Ig",  "表头满偏电流 I_g (mA)", "1")
            .f("G_a",   "表盘刻度总数 a (格)", "100")
            .f("G_Ks",  "标准表准确度等级 K_s", "0.5")
            .f("G_E",   "欧姆表电源电动势 E (V)", "1.5")
            .f("G_Is",  "标准表电流量程 I_s (mA)", "20")
            .f("G_Us",  "标准表电压量程 U_s (V)", "2");

        // ── 表1：替代法测表头内阻 ──
        e.group("表1 · 替代法测表头内阻", 1)
            .f("G_Rbox", "电阻箱读数 R_盒 (Ω)", "156.5");

        // ── 表2：5 mA 电流表校准（读标准表 I 读数，mA）──
        final double[] ICAL_REF = {0.0, 0.5, 0.99, 1.48, 1.98, 2.48, 2.97, 3.48, 4.01, 4.5, 5.0};
        // Eleven calibration points, keys G_Ical0..G_Ical10. Point i sits at the converted-meter
        // reading i·0.5 mA. calc and chartFn both rebuild that nominal value from the index, so
        // the two must stay in step.
        ExpDef.Group gI = e.group("表2 · 电流表校准（I 标′，mA）", 3);
        for (int i = 0; i < ICAL_REF.length; i++)
            gI.f("G_Ical" + i, "改 " + f(i * 0.5, 1), num(ICAL_REF[i]));
        e.group("表2 补充", 1).f("G_R2real", "实测分流电阻 R₂ (Ω)", "39.3");

        // ── 表3：1.5 V 电压表校准（读标准表 U 读数，V）──
        final double[] UCAL_REF = {0.0, 0.15, 0.298, 0.446, 0.595, 0.74, 0.89, 1.043, 1.203, 1.349, 1.5};
        ExpDef.Group gU = e.group("表3 · 电压表校准（U 标′，V）", 3);
        // Voltage points sit at i·0.15 V. Rounding to two decimals removes floating-point noise:
        // 3·0.15 evaluates to 0.44999999999999996 and is shown as 0.45.
        for (int i = 0; i < UCAL_REF.length; i++)
            gU.f("G_Ucal" + i, "改 " + f(Math.round(i * 0.15 * 100) / 100.0, 2), num(UCAL_REF[i]));
        e.group("表3 补充", 1).f("G_RMreal", "实测分压电阻 R_M (Ω)", "1336.8");

        // ── 表4：欧姆表刻度（指针格数）──
        final int[] RX_VALS = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
                               2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, -1}; // -1 = ∞
        // Default pointer readings, aligned index by index with RX_VALS. The -1 entry in RX_VALS
        // stands for an open circuit, and its reading is 0 divisions.
        final double[] DIAL_DEF = {100, 94, 88, 83, 79, 75, 71, 68, 65, 63, 60,
                                   43, 33, 27, 23, 20, 18, 16, 14, 13, 0};
        ExpDef.Group gDial = e.group("表4 · 欧姆表刻度（指针格数）", 3);
        // Negative resistance values get the "∞" label. The same sign lets calc skip them.
        for (int i = 0; i < RX_VALS.length; i++)
            gDial.f("G_d" + i, RX_VALS[i] < 0 ? "∞" : RX_VALS[i] + "Ω", num(DIAL_DEF[i]));

        e.out("g_R2", "分流电阻 R₂");
        e.out("g_RM", "分压电阻 R_M");
        e.out("g_Rz", "中值电阻 R中");
        e.out("g_ith", "电流表 R₂ 实测 / 理论");
        e.out("g_uth", "电压表 R_M 实测 / 理论");
        e.out("g_Im", "电流表校准");
        e.out("g_Um", "电压表校准");
        e.out("g_Rzm", "欧姆表实测中值电阻");
        // 校正曲线：X=改装表读数(mA/V)，Y=ΔI=I改-I标 / ΔU=U改-U标
        e.chart("电流表校正曲线", "I 改 (mA)", "ΔI (mA)").add("ΔI");
        e.chart("电压表校正曲线", "U 改 (V)", "ΔU (V)").add("ΔU");

        // Plots correction points as nominal minus standard. The voltage x value is i·0.15 without
        // the two-decimal rounding calc uses, a difference that does not show on a chart.
        e.chartFn = in -> {
            for (int i = 0; i < ICAL_REF.length; i++) {
                double iStd = in.d("G_Ical" + i);
                if (!Double.isNaN(iStd)) e.charts.get(0).series.get(0).p(i * 0.5, i * 0.5 - iStd);
                double uStd = in.d("G_Ucal" + i);
                if (!Double.isNaN(uStd)) e.charts.get(1).series.get(0).p(i * 0.15, i * 0.15 - uStd);
            }
        };

        e.calc = (in, r) -> {
            // The meter's full-scale current is entered in mA and converted to amperes in Igv for
            // the resistance formulas.
            double Ig = in.d("G_Ig", 1.0);
            double Igv = Ig / 1000.0;
            double Ks = in.d("G_Ks", 0.5);
            double a = in.d("G_a", 100.0);
            double E = in.d("G_E", 1.5);
            double Is = in.d("G_Is", 20.0);
            double Us = in.d("G_Us", 2.0);
            double RgVal = in.d("G_Rbox");
            // The 5 mA and 1.5 V targets are fixed constants, not inputs. The grade calculations
            // below also divide by 5 and 1.5 directly.
            final double Iv = 5.0;
            final double Um = 1.5;

            // ── 扩程倍数与分流/分压电阻，欧姆表中值电阻 ──
            double ratio = Iv / Ig;
            // Mid-scale resistance of the ohmmeter is E/Ig: 1.5 V / 0.001 A = 1500 Ω with the
            // defaults.
            double Rz = E / Igv;
            double R2t = Double.NaN, RMt = Double.NaN;
            // Only with a measured Rg and a real range extension (n > 1) are the shunt and series
            // values formed. Otherwise both stay NaN and the branch below shows a prompt.
            // Defaults: R₂ = 156.5/4 ≈ 39.13 Ω and R_M = 1500 − 156.5 = 1343.5 Ω.
            if (!Double.isNaN(RgVal) && ratio > 1) {
                double n = ratio;
                R2t = RgVal / (n - 1);          // R₂ = Rg/(n−1)
                RMt = Um / Igv - RgVal;         // R_M = U/Ig − Rg
            }
            r.v("g_Rz", "= " + f(Rz, 2) + " Ω");
            r.p("g_Rz", "$R_{中}=\\frac{E}{I_g}=\\frac{" + num(E) + "}{" + sciTex(Igv, 4) + "}=" + f(Rz, 2) + "\\ \\Omega$\n满偏时外电阻为 0，指针满偏 $a=" + num(a) + "$ 格");

            if (Double.isNaN(R2t)) {
                r.v("g_R2", "-"); r.p("g_R2", "请先在表1填入电阻箱读数");
                r.v("g_RM", "-"); r.p("g_RM", "-");
            } else {
                double n = ratio;
                r.v("g_R2", "= " + f(R2t, 2) + " Ω");
                r.p("g_R2", "$n=\\frac{I}{I_g}=\\frac{" + num(5) + "}{" + num(Ig) + "}=" + f(n, 2) + "$\n$R_2=\\frac{R_g}{n-1}=\\frac{" + f(RgVal, 1) + "}{" + f(n - 1, 2) + "}=" + f(R2t, 2) + "\\ \\Omega$");
                r.v("g_RM", "= " + f(RMt, 2) + " Ω");
                r.p("g_RM", "$R_M=\\frac{U}{I_g}-R_g=\\frac{" + num(Um) + "}{" + sciTex(Igv, 4) + "}-" + f(RgVal, 1) + "=" + f(RMt, 2) + "\\ \\Omega$");
            }

            // ── 实测 vs 理论 ──
            double R2m = in.d("G_R2real"), RMm = in.d("G_RMreal");
            // The same theoretical values are computed again with their own guards, so these
            // comparison rows work even though R2t and RMt are local to the branch above.
            double r2t2 = Double.isNaN(RgVal) || ratio <= 1 ? Double.NaN : RgVal / (ratio - 1);
            double RMt2 = Double.isNaN(RgVal) ? Double.NaN : Um / Igv - RgVal;
            r.v("g_ith", Double.isNaN(r2t2) ? "—" : "实测 " + num(R2m) + " / 理论 " + f(r2t2, 2) + " Ω");
            r.p("g_ith", "理论 $R_2=\\frac{R_g}{n-1}=" + (Double.isNaN(r2t2) ? "-" : f(r2t2, 2)) + "\\ \\Omega$\n实测 $R_2=" + num(R2m) + "\\ \\Omega$");
            r.v("g_uth", Double.isNaN(RMt2) ? "—" : "实测 " + num(RMm) + " / 理论 " + f(RMt2, 2) + " Ω");
            r.p("g_uth", "理论 $R_M=\\frac{U}{I_g}-R_g=" + (Double.isNaN(RMt2) ? "-" : f(RMt2, 2)) + "\\ \\Omega$\n实测 $R_M=" + num(RMm) + "\\ \\Omega$");

            // ── 电流表校准（ΔI=I−I标，最大 mA）──
            double maxDI = 0; int nI = 0;
            StringBuilder iStr = new StringBuilder(); double iK = 0;
            for (int i = 0; i <= 10; i++) {
                double iRef = i * 0.5, iStd = in.d("G_Ical" + i);
                // Only the largest absolute deviation is kept. It enters the quadrature below, so
                // a single bad point sets the grade.
                if (!Double.isNaN(iStd)) { double di = iRef - iStd; maxDI = Math.max(maxDI, Math.abs(di)); nI++;
                    if (iStr.length() > 0) iStr.append("\n");
                    iStr.append("点").append(i + 1).append("：$\\Delta I=").append(f(iRef, 1)).append("-").append(f(iStd, 3))
                        .append("=").append(f(di, 3)).append("\\ \\mathrm{mA}$"); }
            }
            if (nI > 0) {
                // The standard meter's own limit is its class times its range over 100: 0.5·20/100
                // = 0.1 mA with the defaults.
                double dI1 = Ks * Is / 100;
                double dI2 = Math.sqrt(dI1 * dI1 + maxDI * maxDI);
                // The grade is the combined error as a percentage of the 5 mA range. Defaults: the
                // largest deviation is 0.03 mA, so ΔI″ = √(0.1² + 0.03²) ≈ 0.104 mA and K′ ≈ 2.09,
                // which grade() raises to 2.5.
                iK = dI2 / 5 * 100;
                r.v("g_Im", "ΔI′ = " + f(dI1, 3) + " mA，ΔI″ = " + f(dI2, 3) + " mA，K′ = " + f(iK, 2) + " 级（" + grade(iK) + " 级）");
                r.p("g_Im", iStr + "\n\n$\\Delta I^{\\prime}=\\frac{K_s\\cdot I_s}{100}=\\frac{" + num(Ks) + "\\times" + num(Is) + "}{100}=" + f(dI1, 3) + "\\ \\mathrm{mA}$\n$\\Delta I^{\\prime\\prime}=\\sqrt{\\Delta I^{\\prime 2}+\\Delta I_{max}^{2}}=\\sqrt{" + f(dI1, 3) + "^2+" + f(maxDI, 3) + "^2}=" + f(dI2, 3) + "\\ \\mathrm{mA}$\n$K^{\\prime}=\\frac{\\Delta I^{\\prime\\prime}}{I}\\times100=" + f(iK, 2) + "$ 级（标准等级 " + grade(iK) + " 级）\n$S_I=\\frac{a}{I}=\\frac{" + num(a) + "}{" + num(Iv) + "}=" + f(a / Iv, 1) + "$ 格/mA");
            } else { r.v("g_Im", "-"); r.p("g_Im", "请输入表2的 I 标′ 校准数据"); iK = 0; }

            // ── 电压表校准（ΔU=U−U标，最大 V）──
            double maxDU = 0; int nU = 0;
            StringBuilder uStr = new StringBuilder(); double uK = 0;
            for (int i = 0; i <= 10; i++) {
                double uRef = Math.round(i * 0.15 * 100) / 100.0, uStd = in.d("G_Ucal" + i);
                if (!Double.isNaN(uStd)) { double dU = uRef - uStd; maxDU = Math.max(maxDU, Math.abs(dU)); nU++;
                    if (uStr.length() > 0) uStr.append("\n");
                    uStr.append("点").append(i + 1).append("：$\\Delta U=").append(f(uRef, 2)).append("-").append(f(uStd, 3))
                        .append("=").append(f(dU, 3)).append("\\ \\mathrm{V}$"); }
            }
            if (nU > 0) {
                // Defaults: ΔU′ = 0.5·2/100 = 0.01 V and the largest deviation is 0.01 V, so ΔU″ ≈
                // 0.0141 V and K′ ≈ 0.94, graded to 1.
                double dU1 = Ks * Us / 100;
                double dU2 = Math.sqrt(dU1 * dU1 + maxDU * maxDU);
                uK = dU2 / 1.5 * 100;
                r.v("g_Um", "ΔU′ = " + f(dU1, 4) + " V，ΔU″ = " + f(dU2, 4) + " V，K′ = " + f(uK, 2) + " 级（" + grade(uK) + " 级）");
                r.p("g_Um", uStr + "\n\n$\\Delta U^{\\prime}=\\frac{K_s\\cdot U_s}{100}=" + f(dU1, 4) + "\\ \\mathrm{V}$\n$\\Delta U^{\\prime\\prime}=\\sqrt{\\Delta U^{\\prime 2}+\\Delta U_{max}^{2}}=\\sqrt{" + f(dU1, 4) + "^2+" + f(maxDU, 4) + "^2}=" + f(dU2, 4) + "\\ \\mathrm{V}$\n$K^{\\prime}=\\frac{\\Delta U^{\\prime\\prime}}{U}\\times100=" + f(uK, 2) + "$ 级（标准等级 " + grade(uK) + " 级）\n$S_V=\\frac{a}{U}=\\frac{" + num(a) + "}{" + num(1.5) + "}=" + f(a / 1.5, 1) + "$ 格/V");
            } else { r.v("g_Um", "-"); r.p("g_Um", "请输入表3的 U 标′ 校准数据"); uK = 0; }

            // ── 欧姆表实测中值电阻 ──
            // p=d/a 反算 R 中 = p·R_x/(1−p)；排除 p 接近 0 和 1 的点；取中位数
            List<Double> ants = new ArrayList<>();
            // Each pointer reading gives its own estimate of R中 = Rx·p/(1−p), where p = d/a is the
            // deflection fraction. Example: 60 divisions at 1000 Ω gives p = 0.6 and 1000·0.6/0.4
            // = 1500 Ω.
            for (int i = 0; i < RX_VALS.length; i++) {
                double d = in.d("G_d" + i);
                double rx = RX_VALS[i];
                if (!Double.isNaN(d) && a > 0) {
                    double p = d / a;
                    p = Math.min(1, Math.max(0, p));
                    // rx > 0 drops both the 0 Ω point and the ∞ sentinel (-1). Fractions within
                    // 0.001 of 0 or 1 are dropped because 1/(1−p) or p makes the estimate blow up
                    // or collapse there.
                    if (rx > 0 && p > 0.001 && p < 0.999) {
                        ants.add(rx * p / (1 - p));
                    }
                }
            }
            if (ants.isEmpty()) {
                r.v("g_Rzm", "—"); r.p("g_Rzm", "填入表4的指针格数后自动反算");
            } else {
                Collections.sort(ants);
                // After sorting, index size/2 is the middle element for an odd count and the upper
                // of the two middle values for an even count. No average is taken.
                double Rzm = ants.get(ants.size() / 2);
                r.v("g_Rzm", "= " + f(Rzm, 1) + " Ω（" + ants.size() + " 点中位数）");
                StringBuilder rs = new StringBuilder("由各点 $R_{中}=\\frac{R_x\\cdot p}{1-p}$（$p=d/a$）反算：\n(");
                for (int i = 0; i < ants.size(); i++) { if (i > 0) rs.append(", "); rs.append(f(ants.get(i), 0)); }
                rs.append(") $\\Omega$\n取中位数 $=").append(f(Rzm, 1)).append("\\ \\Omega$");
                r.p("g_Rzm", rs.toString());
            }

            // The summary shows whichever converted meter has data and a dash for the other. Only
            // when neither table has data does it fall back to the placeholder.
            if (nI > 0 || nU > 0) {
                r.fin = "改装完成：电流表 " + (nI > 0 ? f(iK, 2) + " 级" : "—")
                    + "，电压表 " + (nU > 0 ? f(uK, 2) + " 级" : "—");
            } else r.fin = "等待输入...";
        };
        return e;
    }


    /** 误差等级：取 0.1,0.2,0.5,1,1.5,2.5,5 中 ≥ r 的最小等级，超出时为 5。 */
    private static String grade(double r) {
        // Returns the smallest standard class that is not below r. For example, 2.09 gives "2.5"
        // and exactly 1.0 gives "1". Anything above 5 is reported as "5".
        double[] grades = {0.1, 0.2, 0.5, 1, 1.5, 2.5, 5};
        for (double g : grades) if (r <= g) return num(g);
        return "5";
    }

    // ─────────── 光敏电阻与光敏三极管特性 ───────────
    private static ExpDef photoresistor() {
        // Photoresistor and phototransistor characteristics. Every input is a sampling-resistor
        // voltage U_R, and the photocurrent is U_R/R. With R in kΩ and U in volts the current
        // comes out directly in mA. The volt-ampere tables go through va and the illumination
        // tables through il. The ten raw tables are also plotted, six series in all, with U_R on
        // the y axis.
        ExpDef d = new ExpDef("photoresistor", "光敏电阻与光敏三极管特性", "光学");
        d.note =
                "① 光电流　取样电阻上的电压 $U_R$ 与阻值 $R$ 求光电流：$I_{ph}=\\frac{U_R}{R}$"
                + "（本页 $R=1\\ \\mathrm{k\\Omega}$，结果单位 mA）。\n"
                + "② 光照特性　改变光源与元件的距离，记录照度 $E$ 与对应光电流，作 $I_{ph}\\text{–}E$"
                + " 曲线，检验线性/非线性区间。\n"
                + "③ 伏安特性　固定照度，改变外加电压 $U$，记录 $U_R$ 并算 $I_{ph}$，作 $I_{ph}\\text{–}U$ 曲线。\n"
                + "④ 光敏三极管　与光敏电阻同样的处理方法，比较两者的灵敏度（同一照度下的光电流大小）。";
        d.fin("特性汇总");

        // The resistor key for the photoresistor is L_R, while every data key starts with "P_".
        // calc reads L_R with a 1.0 kΩ fallback.
        d.group("光敏电阻 LDR", 2).f("L_R", "取样电阻 R (kΩ)", "1.00").f("L_Up", "固定 U′ (V)", "4");
        double[] ldrLva5 = {0.062, 0.120, 0.200, 0.282, 0.367};
        ExpDef.Group gLva5 = d.group("LDR · 5 cm 处 U_R 读数 (V)", 3);
        // Labels run 2, 4, 6, 8, 10 V. va pairs index i with the same fixed list, so the two must
        // change together.
        for (int i = 0; i < 5; i++) gLva5.f("P_lva5_" + i, (2 + i * 2) + "V", num(ldrLva5[i]));
        double[] ldrLva10 = {0.031, 0.063, 0.096, 0.135, 0.180};
        ExpDef.Group gLva10 = d.group("LDR · 10 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gLva10.f("P_lva10_" + i, (2 + i * 2) + "V", num(ldrLva10[i]));
        double[] ldrE = {1129, 423, 261, 202, 159};
        ExpDef.Group gLile = d.group("LDR · 光照特性 光强 E (lx)", 3);
        for (int i = 0; i < 5; i++) gLile.f("P_lile_" + i, "点" + (i + 1), num(ldrE[i]));
        double[] ldrLder = {0.136, 0.065, 0.045, 0.039, 0.033};
        ExpDef.Group gLilr = d.group("LDR · 光照特性 U_R (V)", 3);
        for (int i = 0; i < 5; i++) gLilr.f("P_lilr_" + i, "点" + (i + 1), num(ldrLder[i]));

        d.group("光敏三极管", 2).f("P_R", "取样电阻 R (kΩ)", "1.00").f("P_Up", "固定 U′ (V)", "4");
        double[] tVa5 = {1.814, 3.508, 3.869, 4.128, 4.377};
        ExpDef.Group gPva5 = d.group("三极管 · 5 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gPva5.f("P_pva5_" + i, (2 + i * 2) + "V", num(tVa5[i]));
        double[] tVa10 = {1.786, 2.463, 2.637, 2.792, 2.949};
        ExpDef.Group gPva10 = d.group("三极管 · 10 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gPva10.f("P_pva10_" + i, (2 + i * 2) + "V", num(tVa10[i]));
        ExpDef.Group gPile = d.group("三极管 · 光照特性 光强 E (lx)", 3);
        // The phototransistor illuminance defaults reuse the photoresistor's ldrE values, so both
        // components start with the same five lux points.
        for (int i = 0; i < 5; i++) gPile.f("P_pile_" + i, "点" + (i + 1), num(ldrE[i]));
        double[] tE = {3.98, 2.57, 2.452, 2.148, 1.765};
        ExpDef.Group gPilr = d.group("三极管 · 光照特性 U_R (V)", 3);
        for (int i = 0; i < 5; i++) gPilr.f("P_pilr_" + i, "点" + (i + 1), num(tE[i]));

        d.out("p_l5", "LDR 5 cm 光电流 (mA)");
        d.out("p_l10", "LDR 10 cm 光电流 (mA)");
        d.out("p_pl5", "三极管 5 cm 光电流 (mA)");
        d.out("p_pl10", "三极管 10 cm 光电流 (mA)");
        d.out("p_lil", "LDR 光照特性 E→I");
        d.out("p_pil", "三极管 光照特性 E→I");
        // Each chart's single series is kept in a local so chartFn can add points without indexing
        // into d.charts.
        ExpDef.SeriesDef cLva5 = d.chart("LDR 伏安特性（5 cm）", "U / V", "U_R / V").add("5 cm");
        ExpDef.SeriesDef cLva10 = d.chart("LDR 伏安特性（10 cm）", "U / V", "U_R / V").add("10 cm");
        ExpDef.SeriesDef cLile = d.chart("LDR 光照特性", "E / lx", "U_R / V").add("LDR");
        ExpDef.SeriesDef cPva5 = d.chart("三极管 伏安特性（5 cm）", "U / V", "U_R / V").add("5 cm");
        ExpDef.SeriesDef cPva10 = d.chart("三极管 伏安特性（10 cm）", "U / V", "U_R / V").add("10 cm");
        ExpDef.SeriesDef cPile = d.chart("三极管 光照特性", "E / lx", "U_R / V").add("三极管");
        // The volt-ampere charts plot the raw U_R against the fixed applied voltage. The
        // illumination charts plot U_R against the entered lux value, so points appear in entry
        // order.
        d.chartFn = new ExpDef.ChartFn() { public void run(ExpDef.In p) {
            for (int i = 0; i < 5; i++) {
                double U = 2 + i * 2;
                cLva5.p(U, p.d("P_lva5_" + i));
                cLva10.p(U, p.d("P_lva10_" + i));
                cLile.p(p.d("P_lile_" + i), p.d("P_lilr_" + i));
                cPva5.p(U, p.d("P_pva5_" + i));
                cPva10.p(U, p.d("P_pva10_" + i));
                cPile.p(p.d("P_pile_" + i), p.d("P_pilr_" + i));
            }
        } };

        d.calc = new ExpDef.CalcFn() { public void run(ExpDef.In p, ExpDef.Res r) {
            // Both resistances fall back to 1.0 kΩ. A value that reaches the division as zero
            // would give an infinite current.
            double rl = p.d("L_R", 1.0), rp = p.d("P_R", 1.0);
            va(p, r, "P_lva5_", rl, "p_l5", "LDR 5 cm");
            va(p, r, "P_lva10_", rl, "p_l10", "LDR 10 cm");
            va(p, r, "P_pva5_", rp, "p_pl5", "三极管 5 cm");
            va(p, r, "P_pva10_", rp, "p_pl10", "三极管 10 cm");
            il(p, r, "P_lile_", "P_lilr_", rl, "p_lil", "LDR");
            il(p, r, "P_pile_", "P_pilr_", rp, "p_pil", "三极管");
            // Index 4 is the 10 V point of each 5 cm table. A blank entry falls back to 0 here,
            // giving "0.000 mA" instead of a dash. Defaults give 0.367 mA for the photoresistor
            // and 4.377 mA for the phototransistor.
            double il = p.d("P_lva5_4", 0) / rl;
            double ip = p.d("P_pva5_4", 0) / rp;
            r.fin = "10 V 时：LDR " + f(il, 3) + " mA，三极管 " + f(ip, 3) + " mA";
        } };
        return d;
    }

    /** 伏安特性：计算 $I_{ph}=\frac{U_R}{R}$ 的分步过程，写入结果卡 */
    private static void va(ExpDef.In p, ExpDef.Res r, String prefix, double R, String outKey, String label) {
        // The applied voltages are implied by position (index i is 2 + 2i V), not read from input.
        // They are used only in the step text and for U − U_R.
        double[] U = {2, 4, 6, 8, 10};
        StringBuilder curve = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            double u = p.d(prefix + i);
            // The separator is added before checking for a blank, so a blank keeps its slot as "—"
            // and the five positions of the summary stay aligned with 2..10 V.
            if (curve.length() > 0) curve.append(" / ");
            if (Double.isNaN(u)) { curve.append("—"); continue; }
            // With R in kΩ, this gives mA. Example: 0.200 V across 1 kΩ gives 0.200 mA.
            double irPh = u / R;
            curve.append(f(irPh, 3));
            steps.append("$U=").append(U[i]).append("\\ \\mathrm{V}$：$U_R=").append(f(u, 3))
              .append("\\ \\mathrm{V}$，$U-U_R=").append(f(U[i] - u, 3))
              .append("\\ \\mathrm{V}\\rightarrow I=\\frac{U_R}{R}=").append(f(irPh, 3))
              .append("\\ \\mathrm{mA}$\n");
        }
        r.v(outKey, curve.toString());
        r.p(outKey, label + " 伏安特性 $I_{ph}=\\frac{U_R}{R}$（$R=" + num(R) + "\\ \\mathrm{k\\Omega}$）\n" + steps);
    }

    /** 计算光照特性 $I_{ph}=\frac{U_R}{R}$ 的分步过程（按照度升序） */
    private static void il(ExpDef.In p, ExpDef.Res r, String eKeys, String irKeys, double R, String outKey, String label) {
        // The summary string keeps entry order, while the step list is sorted by illuminance. A
        // point with U_R but no E appears in the summary but not in the steps.
        StringBuilder curve = new StringBuilder();
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            double E = p.d(eKeys + i), u = p.d(irKeys + i);
            if (curve.length() > 0) curve.append(" / ");
            if (Double.isNaN(u)) { curve.append("—"); continue; }
            double irPh = u / R;
            curve.append(f(irPh, 3));
            if (!Double.isNaN(E)) pts.add(new double[]{E, irPh});
        }
        // Sorting only pts reorders the step text from dim to bright. The curve string was built
        // before the sort and is unaffected.
        Collections.sort(pts, new Comparator<double[]>() { public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); } });
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < pts.size(); i++)
            steps.append("$E=").append(f(pts.get(i)[0], 0)).append("\\ \\mathrm{lx}\\rightarrow I=")
              .append(f(pts.get(i)[1], 3)).append("\\ \\mathrm{mA}$\n");
        r.v(outKey, curve.toString());
        r.p(outKey, label + " 光照特性 $I_{ph}=\\frac{U_R}{R}$（$R=" + num(R) + "\\ \\mathrm{k\\Omega}$）\n" + steps);
    }


    // RC and RLC series circuit experiment: parameters, measured data, outputs and charts.
    private static ExpDef rlc() {
        // Series RC and RLC frequency response. For RC, the measured f₀′ is the point whose
        // U_R/U_S is closest to 0.707, compared with 1/(2πRC). For RLC, f₀′ is the point with the
        // largest U_R/U_S, and Q and the theoretical passband f₀/Q are compared with the passband
        // between the half-power points on each side. chartFn also plots phase as 2πfΔt.
        ExpDef d = new ExpDef("rlc", "RLC 串联电路稳态特性的研究", "电磁学");
        d.note = "注：原报告最后一列仪器在高频下幅值衰减（$U_S\\approx8\\ \\mathrm{V}$），故该列 $U_R/U_S$ 偏低。\n" +
            "用半功率点（$U_R/U_S=0.707$）确定谐振频率，再与理论值比较。";

        d.fin("谐振参数");
        d.group("RC 串联电路参数", 3)
            .f("RC_R", "R (Ω)", "1000")
            .f("RC_C", "C (μF)", "0.1")
            .f("RC_Us", "U_S (V)", "10");

        // The RC defaults are chosen so that the fourth point (1600 Hz, 7.07 V of 10 V) lands on
        // the 0.707 ratio.
        double[] rcF = {300, 500, 1000, 1600, 3000, 5000};
        double[] rcUR = {0.9, 3, 5.3, 7.07, 8.9, 9.4};
        double[] rcDt = {-380, -200, -80, -35, -14, -6};
        ExpDef.Group gRc = d.group("RC 测量数据（f / U_R / Δt）", 3);
        for (int i = 0; i < 6; i++) {
            gRc.f("RC_F" + (i + 1), "f" + (i + 1) + " (Hz)", num(rcF[i]));
            gRc.f("RC_UR" + (i + 1), "U_R" + (i + 1) + " (V)", num(rcUR[i]));
            gRc.f("RC_dt" + (i + 1), "Δt" + (i + 1) + " (μs)", num(rcDt[i]));
        }

        d.group("RLC 串联电路参数", 4)
            .f("RLC2_R", "R (Ω)", "1000")
            .f("RLC2_L", "L (mH)", "10")
            .f("RLC2_C", "C (μF)", "0.01")
            .f("RLC2_Us", "U_S (V)", "10");

        double[] rlF = {1588, 7232, 9815, 15590, 23247, 29619, 68008};
        double[] rlUR = {1, 5, 7.07, 10, 7.07, 5, 0.6};
        double[] rlDt = {-50, -8, -4, 0, 2, 2, 1.2};
        ExpDef.Group gRl = d.group("RLC 测量数据（f / U_R / Δt）", 3);
        for (int i = 0; i < 7; i++) {
            gRl.f("RLC_F" + (i + 1), "f" + (i + 1) + " (Hz)", num(rlF[i]));
            gRl.f("RLC_UR" + (i + 1), "U_R" + (i + 1) + " (V)", num(rlUR[i]));
            gRl.f("RLC_dt" + (i + 1), "Δt" + (i + 1) + " (μs)", num(rlDt[i]));
        }

        d.out("rc_f0", "RC 理论 f₀");
        d.out("rc_f0m", "RC 实测 f₀′");
        d.out("rc_err", "RC 相对误差 E");
        d.out("rl_f0", "RLC 理论 f₀");
        d.out("rl_f0m", "RLC 实测 f₀′");
        d.out("rl_err", "RLC 相对误差 E");
        d.out("rl_q", "品质因数 Q");
        d.out("rl_bw", "理论通频带 2Δf");
        d.out("rl_bwm", "实测通频带");
        d.out("rl_bwe", "通频带误差");

        ExpDef.SeriesDef seRc = d.chart("RC 幅频特性", "f / Hz", "U_R / V").add("RC");
        ExpDef.SeriesDef seRcL = d.chart("RLC 幅频特性", "f / Hz", "U_R / V").add("RLC");
        ExpDef.SeriesDef seRcp = d.chart("RC 相频特性", "f / Hz", "φ / rad").add("RC");
        ExpDef.SeriesDef seRlp = d.chart("RLC 相频特性", "f / Hz", "φ / rad").add("RLC");
        // Phase in radians is 2π·f·Δt, with Δt converted from μs. Example: 300 Hz and −380 μs give
        // about −0.716 rad. A point is plotted only when both f and Δt are present.
        d.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                for (int i = 1; i <= 6; i++) {
                    double f = in.d("RC_F" + i);
                    double ur = in.d("RC_UR" + i);
                    double dt = in.d("RC_dt" + i);
                    seRc.p(f, ur);
                    if (!Double.isNaN(f) && !Double.isNaN(dt))
                        seRcp.p(f, 2 * Math.PI * f * dt * 1e-6);
                }
                for (int i = 1; i <= 7; i++) {
                    double f = in.d("RLC_F" + i);
                    double ur = in.d("RLC_UR" + i);
                    double dt = in.d("RLC_dt" + i);
                    seRcL.p(f, ur);
                    if (!Double.isNaN(f) && !Double.isNaN(dt))
                        seRlp.p(f, 2 * Math.PI * f * dt * 1e-6);
                }
            }
        };

        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                // Non-positive circuit values fall back to the defaults, so the theoretical f₀ can
                // always be formed.
                double R = in.d("RC_R", 1000);
                if (R <= 0) R = 1000;
                double C = in.d("RC_C", 0.1);
                if (C <= 0) C = 0.1;
                // C is entered in μF. From here on it is held in farads.
                C *= 1e-6;
                double Us = in.d("RC_Us", 10);
                if (Us <= 0) Us = 10;
                StringBuilder rcR = new StringBuilder();
                double bestDiff = Double.POSITIVE_INFINITY;
                double f0m = Double.NaN;
                // Picks the measured frequency whose amplitude ratio is closest to 0.707. A tie
                // keeps the earlier point because the comparison is strict. Defaults: ratio 0.707
                // at 1600 Hz wins.
                for (int i = 1; i <= 6; i++) {
                    double f = in.d("RC_F" + i);
                    double u = in.d("RC_UR" + i);
                    if (Double.isNaN(f) || f <= 0 || Double.isNaN(u) || u < 0) continue;
                    double ratio = u / Us;
                    rcR.append("$f=").append(num(f)).append("\\ \\mathrm{Hz}$：$U_R/U_S=").append(f(ratio, 3)).append("$\n");
                    double diff = Math.abs(ratio - 0.707);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        f0m = f;
                    }
                }
                // Defaults: 1/(2π·1000·1e-7) ≈ 1591.55 Hz, so the 1600 Hz point gives an error of
                // about 0.53 %.
                double f0 = 1 / (2 * Math.PI * R * C);
                r.v("rc_f0", "= " + f(f0, 2) + " Hz");
                r.p("rc_f0", "$f_0=\\frac{1}{2\\pi RC}=\\frac{1}{2\\pi\\times" + num(R) + "\\ \\Omega\\times"
                    + f(C * 1e6, 2) + "\\ \\mu\\mathrm{F}}=" + f(f0, 2) + "\\ \\mathrm{Hz}$\n"
                    + "（$U_R/U_S=0.707$ 处）\n\n" + rcR);

                // NaN here means no row passed the filter, so the measured and error rows show
                // dashes.
                if (Double.isNaN(f0m)) {
                    r.v("rc_f0m", "-");
                    r.p("rc_f0m", "填入 U_R 后自动确定");
                    r.v("rc_err", "-");
                    r.p("rc_err", "-");
                } else {
                    r.v("rc_f0m", "= " + num(f0m) + " Hz");
                    r.p("rc_f0m", "取 $|U_R/U_S-0.707|$ 最小的测量点：$f_0^{\\prime}=" + num(f0m) + "\\ \\mathrm{Hz}$");
                    double e = Math.abs(f0 - f0m) / f0 * 100;
                    r.v("rc_err", "= " + f(e, 2) + " %");
                    r.p("rc_err", "$E=\\frac{|f_0-f_0^{\\prime}|}{f_0}\\times100\\%=\\frac{|" + f(f0, 2)
                        + "-" + num(f0m) + "|}{" + f(f0, 2) + "}\\times100\\%=" + f(e, 2) + "\\%$");
                }

                double Rr = in.d("RLC2_R", 1000);
                if (Rr <= 0) Rr = 1000;
                double L = in.d("RLC2_L", 10);
                if (L <= 0) L = 10;
                // L is entered in mH and C in μF. Both are converted to SI before f₀ and Q are
                // formed.
                L *= 1e-3;
                double Cr = in.d("RLC2_C", 0.01);
                if (Cr <= 0) Cr = 0.01;
                Cr *= 1e-6;
                double Usr = in.d("RLC2_Us", 10);
                if (Usr <= 0) Usr = 10;
                StringBuilder lr = new StringBuilder();
                // Starts below any valid ratio so the first valid row always becomes the peak.
                // Later rows replace it only with a strictly larger ratio.
                double bestRatio = -1;
                double f0mR = Double.NaN;
                for (int i = 1; i <= 7; i++) {
                    double f = in.d("RLC_F" + i);
                    double u = in.d("RLC_UR" + i);
                    if (Double.isNaN(f) || f <= 0 || Double.isNaN(u) || u < 0) continue;
                    double ratio = u / Usr;
                    lr.append("$f=").append(num(f)).append("\\ \\mathrm{Hz}$：$U_R/U_S=").append(f(ratio, 3)).append("$\n");
                    if (ratio > bestRatio) {
                        bestRatio = ratio;
                        f0mR = f;
                    }
                }
                // Defaults: L = 0.01 H and C = 1e-8 F give √(LC) = 1e-5 s, so f₀ ≈ 15915.5 Hz,
                // against a measured peak at 15590 Hz.
                double f0r = 1 / (2 * Math.PI * Math.sqrt(L * Cr));
                // Q = √(L/C)/R. With the defaults that is √(1e6)/1000 = 1.
                double Q = 1 / Rr * Math.sqrt(L / Cr);
                r.v("rl_f0", "= " + f(f0r, 2) + " Hz");
                r.p("rl_f0", "$f_0=\\frac{1}{2\\pi\\sqrt{LC}}=\\frac{1}{2\\pi\\sqrt{"
                    + f(L * 1e3, 2) + "\\ \\mathrm{mH}\\times" + f(Cr * 1e6, 2) + "\\ \\mu\\mathrm{F}}}="
                    + f(f0r, 2) + "\\ \\mathrm{Hz}$\n"
                    + "（$U_R/U_S$ 最大处）\n\n" + lr);

                if (Double.isNaN(f0mR)) {
                    r.v("rl_f0m", "-");
                    r.p("rl_f0m", "填入 U_R 后自动确定");
                    r.v("rl_err", "-");
                    r.p("rl_err", "-");
                } else {
                    r.v("rl_f0m", "= " + num(f0mR) + " Hz");
                    r.p("rl_f0m", "谐振时 $U_R/U_S$ 最大：$f_0^{\\prime}=" + num(f0mR) + "\\ \\mathrm{Hz}$");
                    double e = Math.abs(f0r - f0mR) / f0r * 100;
                    r.v("rl_err", "= " + f(e, 2) + " %");
                    r.p("rl_err", "$E=\\frac{|f_0-f_0^{\\prime}|}{f_0}\\times100\\%=\\frac{|" + f(f0r, 2)
                        + "-" + num(f0mR) + "|}{" + f(f0r, 2) + "}\\times100\\%=" + f(e, 2) + "\\%$");
                }
                r.v("rl_q", "= " + f(Q, 4));
                r.p("rl_q", "$Q=\\frac{1}{R}\\sqrt{\\frac{L}{C}}=\\frac{1}{" + num(Rr) + "}\\sqrt{\\frac{"
                    + f(L * 1e3, 2) + "\\times10^{-3}}{" + f(Cr * 1e6, 2) + "\\times10^{-6}}}="
                    + f(Q, 4) + "$");

                // The theoretical passband is f₀/Q. With Q = 1 it equals f₀, about 15915.5 Hz.
                double bw = f0r / Q;
                r.v("rl_bw", "= " + f(bw, 2) + " Hz");
                r.p("rl_bw", "$2\\Delta f_{0.7}=\\frac{f_0}{Q}=\\frac{" + f(f0r, 2) + "}{"
                    + f(Q, 4) + "}=" + f(bw, 2) + "\\ \\mathrm{Hz}$");

                // Searches each side of the measured peak separately for the row whose ratio is
                // closest to 0.707. A row exactly at the peak frequency belongs to neither side.
                // Defaults pick 9815 Hz below and 23247 Hz above, a measured band of 13432 Hz and
                // an error of about 15.6 %.
                double bwF1 = Double.NaN;
                double bwF2 = Double.NaN;
                double minLow = Double.POSITIVE_INFINITY;
                double minHigh = Double.POSITIVE_INFINITY;
                for (int i = 1; i <= 7; i++) {
                    double f = in.d("RLC_F" + i);
                    double u = in.d("RLC_UR" + i);
                    if (Double.isNaN(f) || f <= 0 || Double.isNaN(u) || u < 0) continue;
                    double ratio = u / Usr;
                    if (!Double.isNaN(f0mR) && f < f0mR) {
                        double d2 = Math.abs(ratio - 0.707);
                        if (d2 < minLow) {
                            minLow = d2;
                            bwF1 = f;
                        }
                    } else if (!Double.isNaN(f0mR) && f > f0mR) {
                        double d2 = Math.abs(ratio - 0.707);
                        if (d2 < minHigh) {
                            minHigh = d2;
                            bwF2 = f;
                        }
                    }
                }
                // Both sides are needed. A sweep that stops at the peak leaves one side NaN, and
                // dashes are shown.
                if (!Double.isNaN(bwF1) && !Double.isNaN(bwF2)) {
                    double bwm = bwF2 - bwF1;
                    r.v("rl_bwm", "= " + f(bwm, 0) + " Hz（f₁ = " + num(bwF1) + "，f₂ = " + num(bwF2) + "）");
                    r.p("rl_bwm", "半功率点：取 $U_R/U_S$ 最接近 0.707 的左右两点\n"
                        + "$2\\Delta f_{0.7}^{\\prime}=f_2-f_1=" + num(bwF2) + "-" + num(bwF1) + "="
                        + f(bwm, 0) + "\\ \\mathrm{Hz}$");
                    double be = Math.abs(bw - bwm) / bw * 100;
                    r.v("rl_bwe", "= " + f(be, 2) + " %");
                    r.p("rl_bwe", "$E=\\frac{|2\\Delta f_{0.7}-2\\Delta f_{0.7}^{\\prime}|}{2\\Delta f_{0.7}}\\times100\\%=\\frac{|"
                        + f(bw, 2) + "-" + f(bwm, 0) + "|}{" + f(bw, 2) + "}\\times100\\%="
                        + f(be, 2) + "\\%$");
                } else {
                    r.v("rl_bwm", "-");
                    r.p("rl_bwm", "通频带需谐振峰两侧各至少一个测量点");
                    r.v("rl_bwe", "-");
                    r.p("rl_bwe", "-");
                }

                // The summary always has both theoretical f₀ values, because they depend only on
                // the circuit parameters, which have fallbacks.
                r.fin = "RC f₀ = " + f(f0, 2) + " Hz；RLC f₀ = " + f(f0r, 2) + " Hz，Q = " + f(Q, 2);
            }
        };
        return d;
    }


    /** Electron charge-to-mass ratio: e/m from the deflection diameter D = |b − a| (or |d − c|),
     *  with B = K·I, K = 0.716·μ₀·N/r and e/m = 8U/(B²D²). Table 1 fixes U and varies I,
     *  table 2 fixes I and varies U; all valid rows are averaged. */
    private static ExpDef electron() {
        // The id is "em", not "electron". byId must be called with "em".
        ExpDef d = new ExpDef("em", "电子荷质比测定", "电磁学");
        d.note = "读数 D₁、D₂ 时注意估读，实验结果（$D=D_2-D_1$）保留 4 位有效数字。\n"
               + "误差主要原因：电子在加速电压作用下做高速运动，由相对论效应其质量大于静止质量，故实测 $e/m$ 通常略小于标准值 $1.759\\times10^{11}\\ \\mathrm{C\\cdot kg^{-1}}$。\n"
               + "固定加速电压改变励磁电流，或固定电流改变电压，由偏转直径求 e/m。";
        d.fin("e/m");

        d.group("系统参数", 1)
            .f("EM_N", "励磁线圈匝数 N (匝)", "140")
            .f("EM_r", "线圈半径 r (m)", "0.140")
            .f("EM_mu", "真空磁导率 μ₀ (T·m/A)", "1.2566e-6")
            .f("EM_std", "标准值 (e/m)标 (C/kg)", "1.759e11");
        // Table 1 · fixed U_fix, varying I (4 rows)
        d.group("表1 · 固定加速电压 U，改变励磁电流 I", 2)
            .f("EM_Ufix", "固定阳极电压 U (V)", "150")
            .f("EM_I1", "I₁ (A)", "0.81").f("EM_a1", "a₁ (mm)", "40.2").f("EM_b1", "b₁ (mm)", "169.1")
            .f("EM_I2", "I₂ (A)", "0.88").f("EM_a2", "a₂ (mm)", "44.5").f("EM_b2", "b₂ (mm)", "156.4")
            .f("EM_I3", "I₃ (A)", "0.93").f("EM_a3", "a₃ (mm)", "48.2").f("EM_b3", "b₃ (mm)", "152.1")
            .f("EM_I4", "I₄ (A)", "1.00").f("EM_a4", "a₄ (mm)", "50").f("EM_b4", "b₄ (mm)", "147.3");
        // Table 2 · fixed I_fix, varying U
        d.group("表2 · 固定励磁电流 I，改变加速电压 U", 2)
            .f("EM_Ifix", "固定励磁电流 I (A)", "0.80")
            .f("EM_u1", "U₁ (V)", "110").f("EM_c1", "c₁ (mm)", "47").f("EM_d1", "d₁ (mm)", "151")
            .f("EM_u2", "U₂ (V)", "124").f("EM_c2", "c₂ (mm)", "45.2").f("EM_d2", "d₂ (mm)", "155.6")
            .f("EM_u3", "U₃ (V)", "135").f("EM_c3", "c₃ (mm)", "41").f("EM_d3", "d₃ (mm)", "161.9")
            .f("EM_u4", "U₄ (V)", "150").f("EM_c4", "c₄ (mm)", "40.2").f("EM_d4", "d₄ (mm)", "169.1");
        d.out("e_avg", "平均 e/m");
        d.out("e_err", "相对误差 E");

        // Each valid row gives one e/m value. Rows from both tables are pooled into one list and
        // averaged with equal weight, and the error is taken against the standard value.
        d.calc = (iv, rs) -> {
            double N = iv.d("EM_N");
            double r = iv.d("EM_r");
            double mu = iv.d("EM_mu");
            double std = iv.d("EM_std");
            // When any coil parameter is missing or non-positive, a fixed K of 0.0009 T/A is used.
            // For comparison, the defaults give 0.716·1.2566e-6·140/0.14 ≈ 8.997e-4.
            double K = (N <= 0 || r <= 0 || mu <= 0 || Double.isNaN(N) || Double.isNaN(r) || Double.isNaN(mu))
                    ? 0.0009
                    : 0.716 * mu * N / r;
            // The standard value and both fixed settings have fallbacks, so one blank entry does
            // not discard a whole table.
            if (std <= 0 || Double.isNaN(std)) std = 1.759e11;
            double Ufix = iv.d("EM_Ufix");
            if (Double.isNaN(Ufix) || Ufix <= 0) Ufix = 150;
            // Table 2 uses fixed I_fix; validate/fallback
            double Ifix = iv.d("EM_Ifix");
            if (Double.isNaN(Ifix) || Ifix <= 0) Ifix = 0.80;
            List<Double> em = new ArrayList<>();
            StringBuilder steps = new StringBuilder();
            // K = 0.716·μ₀·N / r (T/A)
            steps.append("$K=0.716\\mu_0N/r=").append(sciTex(K)).append("\\ \\mathrm{T/A}$\n\n");
            // Table 1 · fixed U_fix, varying I
            for (int i = 1; i <= 4; i++) {
                double Ii = iv.d("EM_I" + i);
                double a = iv.d("EM_a" + i), b = iv.d("EM_b" + i);
                if (Double.isNaN(Ii) || Ii <= 0 || Double.isNaN(a) || a <= 0 || Double.isNaN(b) || b <= 0) continue;
                // The diameter is the distance between the two readings, whichever is larger. It
                // is still in mm here.
                double D = Math.abs(b - a);
                if (D <= 0) continue;   // guard before squaring
                double meters = D / 1000.0;  // mm → m
                // e/m = 8U/(B²D²) with B = K·I. Table 1 row 1 with the defaults: B ≈ 7.288e-4 T
                // and D = 0.1289 m, giving about 1.360×10¹¹ C/kg.
                double e = 8.0 * Ufix / (K * K * Ii * Ii * meters * meters);
                em.add(e);
                steps.append("表1-").append(i).append("：$U=").append(num(Ufix)).append("\\ \\mathrm{V}$，$I=")
                     .append(num(Ii)).append("\\ \\mathrm{A}$，$B=").append(sciTex(K * Ii)).append("\\ \\mathrm{T}$，$D=")
                     .append(f(D, 1)).append("\\ \\mathrm{mm}$\n$e/m=\\frac{8U}{B^2D^2}=")
                     .append(f(e / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$\n\n");
            }
            // Table 2 · fixed I_fix, varying U
            for (int i = 1; i <= 4; i++) {
                double U = iv.d("EM_u" + i);
                double c = iv.d("EM_c" + i), di = iv.d("EM_d" + i);
                if (Double.isNaN(U) || U <= 0 || Double.isNaN(c) || c <= 0 || Double.isNaN(di) || di <= 0) continue;
                double D = Math.abs(di - c);
                if (D <= 0) continue;   // guard before squaring
                double meters = D / 1000.0;
                // Same formula as table 1, but here U varies per row and the current is the single
                // fixed value Ifix.
                double e = U * 8.0 / (K * K * Ifix * Ifix * meters * meters);
                em.add(e);
                steps.append("表2-").append(i).append("：$U=").append(num(U)).append("\\ \\mathrm{V}$，$I=")
                     .append(num(Ifix)).append("\\ \\mathrm{A}$，$B=").append(sciTex(K * Ifix)).append("\\ \\mathrm{T}$，$D=")
                     .append(f(D, 1)).append("\\ \\mathrm{mm}$\n$e/m=\\frac{8U}{B^2D^2}=")
                     .append(f(e / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$\n\n");
            }
            // Both tables empty: placeholders are written and nothing is divided by a zero count.
            if (em.isEmpty()) {
                rs.v("e_avg", "-"); rs.v("e_err", "-");
                rs.p("e_avg", "填入各组 D₁、D₂ 后自动计算");
                rs.fin = "等待输入...";
                return;
            }
            double sum = 0;
            for (double v : em) sum += v;
            // A plain mean over every accepted row from both tables. A table with more valid rows
            // weighs more.
            double avg = sum / em.size();
            double err = Math.abs(avg - std) / std * 100.0;
            rs.v("e_avg", "= " + f(avg / 1e11, 3) + " ×10¹¹ C/kg（" + em.size() + " 组平均）");
            StringBuilder ps = new StringBuilder(steps.toString());
            ps.append("平均：$\\overline{e/m}=\\frac{");
            for (int i = 0; i < em.size(); i++) {
                if (i > 0) ps.append(" + ");
                ps.append(f(em.get(i) / 1e11, 3));
            }
            ps.append("}{").append(em.size()).append("}=").append(f(avg / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$");
            rs.p("e_avg", ps.toString());
            rs.v("e_err", "= " + f(err, 2) + " %");
            rs.p("e_err", "$E=\\frac{|e/m-(e/m)_{标}|}{(e/m)_{标}}\\times100\\%=\\frac{|" + f(avg / 1e11, 3) + "-" + f(std / 1e11, 3) + "|}{" + f(std / 1e11, 3) + "}\\times100\\%=" + f(err, 2) + "\\%$");
            rs.fin = "e/m ≈ " + f(avg / 1e11, 3) + " ×10¹¹ C/kg，相对误差 " + f(err, 2) + " %";
        };
        return d;
    }


    /** 经典动力学（6 组）：s、v₀、v、t、a + θ、A */
    private static ExpDef dynamics() {
        // Kinematics on an air track plus a g measurement on an incline. Table 1 gives
        // acceleration by two fits: v against t, and s/t against t. Table 2 gives g by successive
        // differences of a against sin θ, and fits the glider mass from F = m·g·sinθ. Each table
        // is evaluated only from its own valid rows.
        ExpDef D = new ExpDef("dynamics", "经典动力学实验", "力学");
        D.note = "滑块每次从导轨同一位置释放；"
                + "$s_i=P_i-P_0$ 为两光电门间距，$v_0$、$v_i$、$t_i$、$a_i$ 由测试仪读出"
                + "（每测一次前按「开始」，显示 t₁→v₁→t₂→v₂→t₃→ā）。\n"
                + "m标 见滑块标签；各量化为国际单位；测试仪勿更改「功能」参数；实验完成后滑块从导轨取出。\n"
                + "表1 用 v–t 与 S/t–t 两种拟合求加速度；表2 用逐差法求 g 并拟合滑块质量。";
        D.fin("实验结果");

        // The glider mass is entered in grams and g in m/s². calc falls back to 449 g and 9.7988
        // m/s² when either is missing.
        D.group("系统参数", 2).f("DYN_m", "滑块标准质量 m标 (g)", "449").f("DYN_g", "当地重力加速度 g标 (m/s²)", "9.7988");
        // 表1 原始数据
        double[] s  = {20.00, 30.00, 40.00, 50.00, 60.00, 70.00};
        double[] v0 = {36.33, 36.37, 36.25, 36.50, 35.86, 36.57};
        double[] v  = {56.63, 63.97, 70.38, 75.94, 81.30, 86.93};
        double[] t  = {437.42, 603.51, 755.05, 884.41, 1013.00, 1125.72};
        double[] a  = {46.40, 45.73, 45.20, 44.60, 44.85, 44.73};
        ExpDef.Group t1 = D.group("表1 · 匀变速直线运动（s / v₀ / v / t / a）", 2);
        for (int i = 0; i < 6; i++) {
            t1.f("DYN_s" + (i + 1),  "s" + (i + 1) + " (cm)",   num(s[i]));
            t1.f("DYN_v0" + (i + 1), "v₀" + (i + 1) + " (cm/s)", num(v0[i]));
            t1.f("DYN_v" + (i + 1),  "v" + (i + 1) + " (cm/s)",  num(v[i]));
            t1.f("DYN_t" + (i + 1),  "t" + (i + 1) + " (ms)",    num(t[i]));
            t1.f("DYN_a" + (i + 1),  "a" + (i + 1) + " (cm/s²)", num(a[i]));
        }
        double[] th = {1.5, 1.8, 2.1, 2.4, 2.7, 3.0};
        double[] A  = {21.57, 27.10, 31.97, 36.06, 41.51, 45.20};
        ExpDef.Group t2 = D.group("表2 · 重力加速度测量（θ / a）", 2);
        for (int i = 0; i < 6; i++) { t2.f("DYN_th" + (i + 1), "θ" + (i + 1) + " (°)", num(th[i])); t2.f("DYN_A" + (i + 1), "a" + (i + 1) + " (cm/s²)", num(A[i])); }

        D.out("dyn_v0bar", "v̄₀"); D.out("dyn_abar", "ā"); D.out("dyn_vt", "v–t 拟合");
        D.out("dyn_st", "S/t–t 拟合"); D.out("dyn_g", "逐差法 ḡ"); D.out("dyn_Eg", "E_g");
        D.out("dyn_m", "滑块质量 m"); D.out("dyn_r", "相关系数 r");

        D.chart("位移 - 时间", "时间 t (ms)", "位移 s (cm)").add("实测");
        D.chart("速度 - 时间", "时间 t (ms)", "速度 v (cm/s)").add("实测");
        D.chartFn = in -> {
            for (int i = 1; i <= 6; i++) {
                double ti = in.d("DYN_t" + i), si = in.d("DYN_s" + i), vi = in.d("DYN_v" + i);
                if (Double.isNaN(ti) || ti <= 0) continue;
                if (!Double.isNaN(si) && si > 0) D.charts.get(0).series.get(0).p(ti, si);
                if (!Double.isNaN(vi) && vi > 0) D.charts.get(1).series.get(0).p(ti, vi);
            }
        };

        D.calc = (in, r) -> {
            double g = in.d("DYN_g");
            if (Double.isNaN(g) || g <= 0) g = 9.7988;
            double m标 = in.d("DYN_m");
            if (Double.isNaN(m标) || m标 <= 0) m标 = 449;
            List<Double> v0s = new ArrayList<>(), as = new ArrayList<>();
            List<double[]> vtPts = new ArrayList<>(), stPts = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double si = in.d("DYN_s" + i), v0i = in.d("DYN_v0" + i), vi = in.d("DYN_v" + i),
                       ti = in.d("DYN_t" + i), ai = in.d("DYN_a" + i);
                // s/t in cm/s: s in cm divided by t in ms, times 1000. Example: 20 cm in 437.42 ms
                // gives about 45.72 cm/s.
                if (!Double.isNaN(si) && si > 0 && !Double.isNaN(ti) && ti > 0) stPts.add(new double[]{ti, si / ti * 1000.0});
                if (!Double.isNaN(ti) && ti > 0 && !Double.isNaN(vi) && vi > 0) vtPts.add(new double[]{ti, vi});
                if (!Double.isNaN(v0i) && v0i > 0) v0s.add(v0i);
                if (!Double.isNaN(ai) && ai > 0) as.add(ai);
            }
            double avgV0 = v0s.isEmpty() ? Double.NaN : Exps.mean(v0s);
            double avgA  = as.isEmpty() ? Double.NaN : Exps.mean(as);
            r.v("dyn_v0bar", Double.isNaN(avgV0) ? "-" : "= " + Exps.f(avgV0, 2) + " cm/s（" + v0s.size() + " 组）");
            r.v("dyn_abar", Double.isNaN(avgA) ? "-" : "= " + Exps.f(avgA, 2) + " cm/s²（" + as.size() + " 组）");
            if (!Double.isNaN(avgV0)) {
                StringBuilder L = new StringBuilder("$\\bar v_0=\\frac{1}{n}\\sum v_{0i}=\\frac{");
                for (int i = 0; i < v0s.size(); i++) { if (i > 0) L.append("+"); L.append(Exps.f(v0s.get(i), 2)); }
                L.append("}{").append(v0s.size()).append("}=").append(Exps.f(avgV0, 2)).append("\\ \\mathrm{cm/s}$");
                r.p("dyn_v0bar", L.toString());
            }
            if (!Double.isNaN(avgA)) {
                StringBuilder L = new StringBuilder("$\\bar a=\\frac{1}{n}\\sum a_i=\\frac{");
                for (int i = 0; i < as.size(); i++) { if (i > 0) L.append("+"); L.append(Exps.f(as.get(i), 2)); }
                L.append("}{").append(as.size()).append("}=").append(Exps.f(avgA, 2)).append("\\ \\mathrm{cm/s^2}$");
                r.p("dyn_abar", L.toString());
            }
            // v–t
            double[] vt = fitOf(vtPts);
            if (vt != null) {
                // The slope has units cm/s per ms. Multiplying by 1000 gives cm/s².
                double aV = 1000 * vt[1];
                r.v("dyn_vt", "a = " + Exps.f(aV, 2) + " cm/s²，v₀ = " + Exps.f(vt[0], 2) + " cm/s，r = " + Exps.f(vt[2], 5));
                double eA = (!Double.isNaN(avgA) && avgA > 0) ? Math.abs(aV - avgA) / avgA * 100 : Double.NaN;
                double eV = (!Double.isNaN(avgV0) && avgV0 > 0) ? Math.abs(vt[0] - avgV0) / avgV0 * 100 : Double.NaN;
                r.p("dyn_vt", "最小二乘拟合 $v=v_0+at$（$x=t/\\mathrm{ms}$，$y=v/(\\mathrm{cm/s})$，n = " + ((int) vt[3]) + "）\n" +
                        "$b=" + Exps.f(vt[1], 5) + "\\ \\mathrm{cm/(s\\cdot ms)}$，$a=1000b=" + Exps.f(aV, 2) + "\\ \\mathrm{cm/s^2}$\n" +
                        "$v_0=" + Exps.f(vt[0], 2) + "\\ \\mathrm{cm/s}$，$r=" + Exps.f(vt[2], 5) + "$\n" +
                        "$E_a=" + (Double.isNaN(eA) ? "\\text{—}" : Exps.f(eA, 2) + "\\%") + "$，$E_{v_0}=" + (Double.isNaN(eV) ? "\\text{—}" : Exps.f(eV, 2) + "\\%") + "$");
            } else {
                r.v("dyn_vt", "-");
                r.p("dyn_vt", "在表1填入至少 2 组 vᵢ、tᵢ 后自动拟合");
            }
            // S/t–t
            double[] st = fitOf(stPts);
            if (st != null) {
                // s/t = v₀ + a·t/2, so the slope is a/2 per ms. Hence a = 2·1000·slope.
                double aS = 2000 * st[1];
                r.v("dyn_st", "a = " + Exps.f(aS, 2) + " cm/s²，v₀ = " + Exps.f(st[0], 2) + " cm/s，r = " + Exps.f(st[2], 5));
                double eA = (!Double.isNaN(avgA) && avgA > 0) ? Math.abs(aS - avgA) / avgA * 100 : Double.NaN;
                double eV = (!Double.isNaN(avgV0) && avgV0 > 0) ? Math.abs(st[0] - avgV0) / avgV0 * 100 : Double.NaN;
                r.p("dyn_st", "$\\frac{S}{t}=v_0+\\frac{1}{2}at$，拟合 $y=a+bx$（$x=t/\\mathrm{ms}$，$y=s/t/(\\mathrm{cm/s})$，n = " + ((int) st[3]) + "）\n" +
                        "$b=\\frac{1}{2}a=" + Exps.f(st[1], 5) + "\\ \\mathrm{cm/(s\\cdot ms)}$，$a=2000b=" + Exps.f(aS, 2) + "\\ \\mathrm{cm/s^2}$\n" +
                        "$v_0=" + Exps.f(st[0], 2) + "\\ \\mathrm{cm/s}$，$r=" + Exps.f(st[2], 5) + "$\n" +
                        "$E_a=" + (Double.isNaN(eA) ? "\\text{—}" : Exps.f(eA, 2) + "\\%") + "$，$E_{v_0}=" + (Double.isNaN(eV) ? "\\text{—}" : Exps.f(eV, 2) + "\\%") + "$");
            } else {
                r.v("dyn_st", "-");
                r.p("dyn_st", "在表1填入 sᵢ 与至少 2 组 tᵢ 后自动拟合");
            }
            // 表2
            List<Double> sins = new ArrayList<>(), accs = new ArrayList<>(), forces = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double ti = in.d("DYN_th" + i), Ai = in.d("DYN_A" + i);
                if (Double.isNaN(ti) || ti <= 0 || Double.isNaN(Ai) || Ai <= 0) continue;
                // θ is in degrees, and a is converted from cm/s² to m/s². The driving force
                // m·g·sinθ uses the glider mass converted from grams to kilograms.
                double sinX = Math.sin(ti * Math.PI / 180.0), acc = Ai / 100.0;
                sins.add(sinX); accs.add(acc); forces.add((m标 / 1000.0) * g * sinX);
            }
            double gBar = Double.NaN, eG = Double.NaN, massFit = Double.NaN, rCorr = Double.NaN;
            int n2 = sins.size();
            // Successive differences need all six rows. Because invalid rows are skipped, the list
            // indices are compact, and a full count of six means list index 0 is table row 1.
            if (n2 == 6) {
                // ḡ = (upper three a − lower three a)/(upper three sinθ − lower three sinθ).
                // Pairing across the halves cancels any constant offset in a.
                gBar = ((accs.get(5) + accs.get(4) + accs.get(3)) - (accs.get(2) + accs.get(1) + accs.get(0)))
                        / ((sins.get(5) + sins.get(4) + sins.get(3)) - (sins.get(2) + sins.get(1) + sins.get(0)));
                eG = Math.abs(gBar - g) / g * 100;
                r.v("dyn_g", "= " + Exps.f(gBar, 4) + " m/s²");
                r.p("dyn_g", "$\\bar g=\\frac{(a_6+a_5+a_4)-(a_3+a_2+a_1)}{(\\sin\\theta_6+\\sin\\theta_5+\\sin\\theta_4)-(\\sin\\theta_3+\\sin\\theta_2+\\sin\\theta_1)}$\n" +
                        "$=\\frac{(" + Exps.f(accs.get(5), 4) + "+" + Exps.f(accs.get(4), 4) + "+" + Exps.f(accs.get(3), 4) + ")-(" + Exps.f(accs.get(2), 4) + "+" + Exps.f(accs.get(1), 4) + "+" + Exps.f(accs.get(0), 4) + ")}{(" +
                        Exps.f(sins.get(5), 4) + "+" + Exps.f(sins.get(4), 4) + "+" + Exps.f(sins.get(3), 4) + ")-(" + Exps.f(sins.get(2), 4) + "+" + Exps.f(sins.get(1), 4) + "+" + Exps.f(sins.get(0), 4) + ")}=" + Exps.f(gBar, 4) + "\\ \\mathrm{m/s^2}$");
                r.v("dyn_Eg", "= " + Exps.f(eG, 2) + " %");
                r.p("dyn_Eg", "$E_g=\\frac{|\\bar g-g_{\u6807}|}{g_{\u6807}}\\times100\\%=\\frac{|" + Exps.f(gBar, 4) + "-" + num(g) + "|}{" + num(g) + "}\\times100\\%=" + Exps.f(eG, 2) + "\\%$");
            } else {
                r.v("dyn_g", "需 6 组"); r.v("dyn_Eg", "-");
                r.p("dyn_g", "表2 需填满 6 组 θᵢ、aᵢ 后按逐差法计算");
                r.p("dyn_Eg", "-");
            }
            if (n2 >= 2) {
                double sumA = 0, sumF = 0;
                for (int i = 0; i < n2; i++) { sumA += accs.get(i); sumF += forces.get(i); }
                double abar = sumA / n2, Fbar = sumF / n2;
                double sumAF = 0, sumA2 = 0, sumF2 = 0;
                for (int i = 0; i < n2; i++) {
                    sumAF += accs.get(i) * forces.get(i);
                    sumA2 += accs.get(i) * accs.get(i);
                    sumF2 += forces.get(i) * forces.get(i);
                }
                // Means of a·F, a² and F² over the valid rows. These feed the mass fit and the
                // correlation coefficient.
                double AF = sumAF / n2, A2m = sumA2 / n2, F2m = sumF2 / n2;
                double ab = abar * Fbar, a2 = abar * abar, f2 = Fbar * Fbar, a2m = sumA2 / n2;
                // m = (ā·F̄ − mean(aF))/(ā² − mean(a²)) is the least-squares slope of F against a.
                // Its denominator is zero only when all accelerations are equal, and then m is
                // NaN.
                massFit = (a2 - a2m) != 0 ? (ab - AF) / (a2 - a2m) : Double.NaN;
                double den = Math.sqrt((A2m - a2) * (F2m - f2));
                // Pearson correlation built from the same averages. It is NaN when either variable
                // has no spread.
                rCorr = den > 0 ? (AF - ab) / den : Double.NaN;
                r.v("dyn_m", Double.isNaN(massFit) ? "-" : "= " + Exps.f(massFit, 4) + " kg（" + Exps.f(massFit * 1000, 1) + " g）");
                r.p("dyn_m", "最小二乘拟合 $F=ma$（a 已化为 $\\mathrm{m/s^2}$，n = " + n2 + "）\n" +
                        "$\\bar a=" + Exps.f(abar, 4) + "\\ \\mathrm{m/s^2}$，$\\bar F=" + Exps.f(Fbar, 4) + "\\ \\mathrm{N}$\n" +
                        "$m=\\frac{\\bar a\\bar F-\\overline{aF}}{\\bar a^2-\\overline{a^2}}=\\frac{" + Exps.f(ab, 5) + "-" + Exps.f(AF, 5) + "}{" + Exps.f(a2, 5) + "-" + Exps.f(a2m, 5) + "}=" + Exps.f(massFit, 4) + "\\ \\mathrm{kg}$\n" +
                        "滑块标签 $m_{\u6807}=" + num(m标) + "\\ \\mathrm{g}$");
                r.v("dyn_r", Double.isNaN(rCorr) ? "-" : "= " + Exps.f(rCorr, 5));
                if (!Double.isNaN(rCorr)) r.p("dyn_r", "$r=\\frac{\\overline{aF}-\\bar a\\bar F}{\\sqrt{(\\overline{a^2}-\\bar a^2)(\\overline{F^2}-\\bar F^2)}}=\\frac{" + Exps.f(AF, 5) + "-" + Exps.f(ab, 5) + "}{\\sqrt{(" + Exps.f(A2m, 5) + "-" + Exps.f(a2, 5) + ")(" + Exps.f(F2m, 5) + "-" + Exps.f(f2, 5) + ")}}=" + Exps.f(rCorr, 5) + "$");
            } else {
                r.v("dyn_m", "-"); r.v("dyn_r", "-");
                r.p("dyn_m", "表2 至少填 2 组 θᵢ、aᵢ 后自动拟合");
            }
            // The summary is built from g and the mass fit only. The table 1 fits are not
            // included.
            if (Double.isNaN(gBar) && Double.isNaN(massFit)) { r.fin = "等待输入..."; return; }
            StringBuilder S = new StringBuilder();
            if (!Double.isNaN(gBar)) { S.append("ḡ = ").append(Exps.f(gBar, 4)).append(" m/s²"); if (!Double.isNaN(eG)) S.append("（E_g = ").append(Exps.f(eG, 2)).append(" %）"); }
            if (!Double.isNaN(massFit)) { if (S.length() > 0) S.append("；"); S.append("m̄ ≈ ").append(Exps.f(massFit * 1000, 1)).append(" g").append("（r = ").append(Double.isNaN(rCorr) ? "—" : Exps.f(rCorr, 4)).append("）"); }
            r.fin = S.toString();
        };
        return D;
    }


    /** (x,y) 数据点 -> 线性拟合；少于 2 个点返回 null。 */
    private static double[] fitOf(java.util.List<double[]> pts) {
        // Splits the point list into separate x and y arrays for linFit. Fewer than two points
        // return null here. linFit can also return null when all x values coincide.
        int n = pts.size();
        if (n < 2) return null;
        double[] x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) { x[i] = pts.get(i)[0]; y[i] = pts.get(i)[1]; }
        return linFit(x, y);
    }

    /* =================== 弦振动研究 =================== */

    private static ExpDef stringWave() {
        // String vibration: the tension comes from hanging masses times the slot factor k, and the
        // theoretical speed is √(T/ρ). Measured speeds come from v = 2Lf/n for table 1 (four
        // harmonics), table 2 (varying length, n = 1) and table 3 (varying tension, n = 1). The
        // line density is back-calculated from the table 1 mean speed.
        ExpDef d = new ExpDef("string", "弦振动研究", "力学");
        d.note = "弦线张力 $T=k(M+m_0)g$。\n"
            + "移动支撑板改变弦长，每次重新调频找到驻波；$v=\\frac{2Lf}{n}$。\n"
            + "改变砝码质量或槽位即改变张力；$v_测=\\frac{2Lf}{n}$，$v_理=\\sqrt{T/\\rho}$。\n"
            + "（网页版这个实验的脚本绑错了变量，填了不会出结果，这里是按物理公式重写的。）";
        d.fin("弦振动结果");

        // 依赖常数 / 槽位
        d.group("系统参数", 2)
            .f("STR_g",   "重力加速度 g (m/s²)", "9.7988")
            .f("STR_m0",  "挂钩质量 m₀ (g)",      "3")
            .f("STR_k",   "张力杆槽位倍数 k",     "3")
            .f("STR_rho", "弦线静态线密度 ρ (g/m)", "1.030");

        // 表 1：固定 L、M，改变驱动频率找 4 个共振
        d.group("表1 · 固定 L、M，改变驱动频率找 4 个共振", 2)
            .f("STR_L",  "弦长 L (m)",     "0.600")
            .f("STR_M",  "砝码质量 M (g)", "50")
            .f("STR_f1", "f₁ (Hz)",       "32.4")
            .f("STR_f2", "f₂ (Hz)",       "64.9")
            .f("STR_f3", "f₃ (Hz)",       "97.2")
            .f("STR_f4", "f₄ (Hz)",       "129.7");

        // 表 2：固定 T，n=1，改变弦长 L
        d.group("表2 · 固定 T，n=1，改变弦长", 2);
        double[] lens  = {40, 50, 60, 70, 80};
        double[] flens = {48.6, 38.9, 32.4, 27.8, 24.3};
        for (int i = 0; i < 5; i++) {
            // The group(...) return value is not kept, so rows are appended to the last group in
            // d.groups, which is the one just created.
            d.groups.get(d.groups.size() - 1).f("STR_L" + (i + 1), "L" + (i + 1) + " (cm)", num(lens[i]));
            d.groups.get(d.groups.size() - 1).f("STR_Lf" + (i + 1), "f" + (i + 1) + " (Hz)", num(flens[i]));
        }

        // 表 3：固定 L，n=1，改变张力
        d.group("表3 · 固定 L，n=1，改变张力", 2);
        double[] tens = {0.8, 1.2, 1.6, 2.0, 2.4};
        double[] ftens = {23.2, 28.4, 32.8, 36.7, 40.2};
        for (int i = 0; i < 5; i++) {
            d.groups.get(d.groups.size() - 1).f("STR_T" + (i + 1), "T" + (i + 1) + " (N)", num(tens[i]));
            d.groups.get(d.groups.size() - 1).f("STR_Tf" + (i + 1), "f" + (i + 1) + " (Hz)", num(ftens[i]));
        }

        // 输出行
        d.out("s_T",   "弦线张力 T");
        d.out("s_v1",  "表1 各阶波速");
        d.out("s_vth", "理论波速 √(T/ρ)");
        d.out("s_rho", "反算线密度 ρ");
        d.out("s_v2",  "表2 波速（变弦长）");
        d.out("s_v3",  "表3 波速（变张力）");

        // 图一：弦长 - 共振频率 ；图二：张力 - 共振频率
        d.chart("弦长 - 共振频率", "弦长 L (cm)", "共振频率 f (Hz)").add("实测");
        d.chart("张力 - 共振频率", "张力 T (N)", "共振频率 f (Hz)").add("实测");
        d.chartFn = (in) -> {
            // 每个已填的频率在对应图上加一个点
            for (int i = 0; i < 5; i++) {
                int n = i + 1;
                double fl = in.d("STR_Lf" + n);
                if (!Double.isNaN(fl)) d.charts.get(0).series.get(0).p(in.d("STR_L" + n), fl);
                double ft = in.d("STR_Tf" + n);
                if (!Double.isNaN(ft)) d.charts.get(1).series.get(0).p(in.d("STR_T" + n), ft);
            }
        };

        // 核心计算：v 理 = √(T/ρ)，v 测按 v=2Lf/n 分别算，ρ 反算
        d.calc = (in, r) -> {
            // Masses are read in grams and ρ in g/m. The conversions to kg and kg/m happen below,
            // in the tension and line-density steps.
            double g    = in.d("STR_g",   9.7988);
            double m0   = in.d("STR_m0",  3.0);
            double k    = in.d("STR_k",   3);
            double rho  = in.d("STR_rho", 1.03);   // g/m
            double L    = in.d("STR_L",   0.6);
            double M    = in.d("STR_M",   50);

            // 张力：T = k(M+m₀)g/1000（质量单位 g 换算为 kg）
            double T = k * (M + m0) / 1000.0 * g;
            // Defaults: T = 3·(50 + 3)/1000·9.7988 ≈ 1.558 N.
            r.v("s_T", "= " + f(T, 4) + " N");
            r.p("s_T", "$T=\\frac{k(M+m_0)g}{1000}=\\frac{" + num(k) + "\\times(" + num(M) + "+" + num(m0) + ")\\times" + num(g) + "}{1000}=" + f(T, 4) + "\\ \\mathrm{N}$");

            // 理论波速：v_理 = √(T/ρ)
            double rholin = rho / 1000.0;         // kg/m
            // Defaults: √(1.558/0.00103) ≈ 38.89 m/s.
            double vTh    = Math.sqrt(T / rholin);

            // 表1：n=1..4 对应 4 个共振频率，v=2Lf/n
            StringBuilder s1 = new StringBuilder("$n=1\\dots4$ 对应 4 个共振频率，$v=\\frac{2Lf}{n}$：\n");
            double s1sum = 0; int s1n = 0;
            for (int n = 1; n <= 4; n++) {
                double fi = in.d("STR_f" + n);
                if (!Double.isNaN(fi) && fi > 0) {
                    // The n-th resonance holds n half-waves on length L. Defaults: 2·0.6·32.4/1 =
                    // 38.88 m/s.
                    double vi = 2 * L * fi / n;
                    s1sum += vi; s1n++;
                    s1.append("$n=").append(n).append("$：$f=").append(num(fi)).append("\\ \\mathrm{Hz}\\rightarrow v=\\frac{2Lf}{n}=\\frac{2\\times").append(num(L)).append("\\times").append(num(fi)).append("}{").append(n).append("}=").append(f(vi, 3)).append("\\ \\mathrm{m/s}$\n");
                }
            }
            if (s1n > 0) { double vAvg = s1sum / s1n; r.v("s_v1", "= " + f(vAvg, 2) + " m/s（" + s1n + " 阶平均）"); s1.append("\n$\\bar v=").append(f(vAvg, 3)).append("\\ \\mathrm{m/s}$，理论 $\\sqrt{T/\\rho}=").append(f(vTh, 3)).append("\\ \\mathrm{m/s}$\n相对偏差 $=").append(f(Math.abs(vAvg - vTh) / vTh * 100, 2)).append("\\%$"); } else r.v("s_v1", "-");
            r.p("s_v1", s1.toString());

            r.v("s_vth", "= " + f(vTh, 2) + " m/s");
            r.p("s_vth", "$v=\\sqrt{\\frac{T}{\\rho}}=\\sqrt{\\frac{" + f(T, 4) + "}{" + sciTex(rholin) + "}}=" + f(vTh, 3) + "\\ \\mathrm{m/s}$");

            // 反算 ρ = T/v²（用表1 实测平均波速；表1 没填时用 v_理）
            double vRho = s1n > 0 ? s1sum / s1n : vTh;
            // ρ = T/v² in kg/m, then converted to g/m so it can be compared directly with the
            // entered value.
            double rhoKg = T / (vRho * vRho);     // kg/m
            double rhoGm = rhoKg * 1000;          // g/m，和输入同单位比
            r.v("s_rho", "= " + f(rhoGm, 4) + " g/m");
            r.p("s_rho", "$\\rho=\\frac{T}{v^2}=\\frac{" + f(T, 4) + "}{" + f(vRho, 2) + "^2}=" + sciTex(rhoKg) + "\\ \\mathrm{kg/m}=" + f(rhoGm, 4) + "\\ \\mathrm{g/m}$");

            // 表2：n=1，v=2Lf (L 为驻波弦长)
            StringBuilder s2 = new StringBuilder("$n=1$，$v=2Lf$：\n");
            double s2sum = 0; int s2n = 0;
            for (int i = 0; i < 5; i++) {
                double l = in.d("STR_L" + (i + 1));
                double fi = in.d("STR_Lf" + (i + 1));
                if (Double.isNaN(l) || l <= 0 || Double.isNaN(fi) || fi <= 0) continue;
                // Table 2 lengths are in cm, while table 1's L is in metres, so only this table
                // divides by 100.
                double vi = 2 * (l / 100.0) * fi;
                s2sum += vi; s2n++;
                s2.append("$L=").append(num(l)).append("\\ \\mathrm{cm}$，$f=").append(num(fi)).append("\\ \\mathrm{Hz}\\rightarrow v=2Lf=").append(f(vi, 3)).append("\\ \\mathrm{m/s}$\n");
            }
            if (s2n > 0) { double vAvg = s2sum / s2n; r.v("s_v2", "= " + f(vAvg, 2) + " m/s（" + s2n + " 组平均）"); s2.append("\n$\\bar v=").append(f(vAvg, 3)).append("\\ \\mathrm{m/s}$"); } else r.v("s_v2", "-");
            r.p("s_v2", s2.toString());

            // 表3：n=1，v=2Lf（L 取表1弦长），ρ=T/v² 不用于波速
            StringBuilder s3 = new StringBuilder("$n=1$，$v=2Lf$（L 取表1弦长）：\n");
            double s3sum = 0; int s3n = 0;
            for (int i = 0; i < 5; i++) {
                double ti = in.d("STR_T" + (i + 1));
                double fi = in.d("STR_Tf" + (i + 1));
                if (Double.isNaN(ti) || ti <= 0 || Double.isNaN(fi) || fi <= 0) continue;
                // Every table 3 row uses table 1's length, not a per-row length. Each row also
                // prints its own ρ = T/v² in g/m.
                double vi = L * 2 * fi;
                s3sum += vi; s3n++;
                s3.append("$T=").append(num(ti)).append("\\ \\mathrm{N}$，$f=").append(num(fi)).append("\\ \\mathrm{Hz}\\rightarrow v=2Lf=").append(f(vi, 3)).append("\\ \\mathrm{m/s}$（$\\rho=\\frac{T}{v^2}=").append(f(ti / (vi * vi) * 1000, 4)).append("\\ \\mathrm{g/m}$）\n");
            }
            if (s3n > 0) { double vAvg = s3sum / s3n; r.v("s_v3", "= " + f(vAvg, 2) + " m/s（" + s3n + " 组平均）"); s3.append("\n$\\bar v=").append(f(vAvg, 3)).append("\\ \\mathrm{m/s}$"); } else r.v("s_v3", "-");
            r.p("s_v3", s3.toString());

            // The summary reports only table 1's mean and the theory value. Tables 2 and 3 appear
            // only in their own result rows.
            r.fin = "v(表1) ≈ " + (s1n > 0 ? f(s1sum/s1n, 2) : "—") + " m/s，理论 " + f(vTh, 2) + " m/s";
        };
        return d;
    }


    private static ExpDef inertia() {
        // Moment of inertia on a rotating table. Each row's J comes from jof, using the
        // accelerating β₁ and decelerating β₂ for a falling mass on a pulley of radius 20 or 25
        // mm. The empty table J₀ is averaged first and subtracted from the disc, ring and
        // parallel-axis averages before each is compared with its theoretical value.
        ExpDef def = new ExpDef("inertia",
                "刚体转动惯量的测定", "力学");
        def.note =
                "两圆柱体对称插入载物台距中心 $d$ 的插孔。每个位置取 3 组砝码（5 / 20 / 20 g），"
                        + "塔轮半径统一 20 mm。测得系统 $J$ 扣除空台 $J_0$ 后与理论值 $J_理=m_cr_c^2+2m_cd^2$ "
                        + "比较，用 $J$ 的相对误差 $E$ 判定，$E<10\\%$ 即验证成立。\n"
                        + "$J=mR\\cdot\\frac{g-R\\beta_1}{\\beta_1-\\beta_2}$，β₁ 为正、β₂ 为负。";

        def.fin("验证结果");

        def.group("仪器与几何参数", 3)
                .f("IN_g",    "g (m/s²)",         "9.7988")
                .f("IN_RB",   "圆盘半径 R_B (mm)", "100")
                .f("IN_Rin",  "圆环内半径 R_in (mm)", "90")
                .f("IN_Rout", "圆环外半径 R_out (mm)", "100")
                .f("IN_rc",   "圆柱半径 r_c (mm)", "15");

        def.group("器件质量", 2)
                .f("IN_m0", "挂钩质量 m₀ (g)", "43")
                .f("IN_MB", "圆盘质量 M_B (g)", "485")
                .f("IN_MR", "圆环质量 M_R (g)", "367")
                .f("IN_mc", "圆柱质量 m_c (g)", "150");

        double[] amg  = { 5, 10, 20 };
        double[] ab1v = { 1.767, 1.975, 2.353 };
        ExpDef.Group empty = def.group("第1组 · 空载转台（R = 20 mm）", 3);
        for (int i = 0; i < 3; i++) {
            empty.f("IN_am"  + (i + 1), "砝码 m" + (i + 1) + " (g)", num(amg[i]));
            empty.f("IN_ab1" + (i + 1), "β₁" + (i + 1), num(ab1v[i]));
            empty.f("IN_ab2" + (i + 1), "β₂" + (i + 1), "-0.100");
        }

        double[] bg    = { 5, 10, 20, 5, 10, 20 };
        double[] bb1v  = { 1.159, 1.299, 1.554, 1.470, 1.645, 1.966 };
        ExpDef.Group bdg = def.group("第2组 · 圆盘（20 mm 三档 + 25 mm 三档）", 3);
        for (int i = 0; i < 6; i++) {
            bdg.f("IN_bm"  + (i + 1), "m" + (i + 1) + " (g)",     num(bg[i]));
            bdg.f("IN_bb1" + (i + 1), "β₁·" + (i + 1), num(bb1v[i]));
            bdg.f("IN_bb2" + (i + 1), "β₂·" + (i + 1), "-0.100");
        }

        double[] cb1v = { 1.045, 1.170, 1.397, 1.322, 1.479, 1.765 };
        ExpDef.Group cbg = def.group("第3组 · 圆环（20 mm 三档 + 25 mm 三档）", 3);
        for (int i = 0; i < 6; i++) {
            cbg.f("IN_cm"  + (i + 1), "m" + (i + 1) + " (g)",    num(bg[i]));
            cbg.f("IN_cb1" + (i + 1), "β₁·" + (i + 1), num(cb1v[i]));
            cbg.f("IN_cb2" + (i + 1), "β₂·" + (i + 1), "-0.080");
        }

        double[] dposv = { 50, 50, 50, 75, 75, 75 };
        double[] dmg   = { 5, 20, 20, 5, 20, 20 };
        double[] db1v  = { 1.512, 2.034, 2.020, 1.289, 1.736, 1.727 };
        ExpDef.Group pg = def.group("第4组 · 验证平行轴定理（d = 50 / 75 mm）", 3);
        for (int i = 0; i < 6; i++) {
            pg.f("IN_dd"  + (i + 1), "d" + (i + 1) + " (mm)",    num(dposv[i]));
            pg.f("IN_dm"  + (i + 1), "m" + (i + 1) + " (g)",     num(dmg[i]));
            pg.f("IN_db1" + (i + 1), "β₁·" + (i + 1), num(db1v[i]));
        }
        ExpDef.Group dbg = def.group("第4组 · β₂", 3);
        for (int i = 0; i < 6; i++) {
            dbg.f("IN_db2" + (i + 1), "β₂·" + (i + 1), "-0.100");
        }

        def.out("i_J0",     "空台 J₀");
        def.out("i_bavg",  "圆盘系统平均 J̄");
        def.out("i_bJ",    "圆盘 J盘 = J̄ − J₀");
        def.out("i_bth",   "圆盘理论值");
        def.out("i_berr",  "E₁");
        def.out("i_cavg",  "圆环系统平均 J̄");
        def.out("i_cJ",    "圆环 J环 = J̄ − J₀");
        def.out("i_cth",   "圆环理论值");
        def.out("i_cerr",  "E₂");
        def.out("i_d1",    "d = 50 mm 测得 J");
        def.out("i_d2",    "d = 75 mm 测得 J");
        def.out("i_dth",   "平行轴理论值");
        def.out("i_dE",    "相对误差 E");

        def.calc = (in, out) -> {
            // Every parameter falls back to its default when missing. m₀ may be zero, so its check
            // uses < 0 rather than <= 0.
            double g       = in.d("IN_g");
            if (Double.isNaN(g) || g <= 0) g = 9.7988;
            double m0      = in.d("IN_m0"); if (Double.isNaN(m0) || m0 < 0) m0 = 43;
            double MB      = in.d("IN_MB"); if (Double.isNaN(MB) || MB <= 0) MB = 485;
            double RB      = in.d("IN_RB"); if (Double.isNaN(RB) || RB <= 0) RB = 100;
            double MR      = in.d("IN_MR"); if (Double.isNaN(MR) || MR <= 0) MR = 367;
            double Rin     = in.d("IN_Rin"); if (Double.isNaN(Rin) || Rin <= 0) Rin = 90;
            double Rout    = in.d("IN_Rout"); if (Double.isNaN(Rout) || Rout <= 0) Rout = 100;
            double mc      = in.d("IN_mc"); if (Double.isNaN(mc) || mc <= 0) mc = 150;
            double rc      = in.d("IN_rc"); if (Double.isNaN(rc) || rc <= 0) rc = 15;

            // 空载 J₀: 每组独立算各自的 J，取平均
            List<Double> j0List = new ArrayList<>();
            StringBuilder js0 = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                double am  = in.d("IN_am" + i);
                double ab1 = in.d("IN_ab1" + i);
                double ab2 = in.d("IN_ab2" + i);
                double mtot = am + m0;
                // The hook mass is added to each hanging mass, and the empty table always uses the
                // 20 mm pulley. Row 1 defaults: 48 g, β₁ = 1.767 and β₂ = −0.1 give J ≈ 5.020×10⁻³
                // kg·m².
                double j = jof(mtot, 20, ab1, ab2, g);
                if (!Double.isNaN(j)) {
                    j0List.add(j);
                    js0.append("第").append(i).append("次（$m_总=").append(f(mtot, 1))
                       .append("\\ \\mathrm{g}$，$R=20\\ \\mathrm{mm}$）：$")
                       .append(scx(j)).append("$\n");
                }
            }
            // mean returns NaN for an empty list. The later subtractions test j0 for NaN to decide
            // whether J₀ can be taken off.
            double j0 = mean(j0List);
            if (!j0List.isEmpty()) {
                out.v("i_J0", "= " + scr(j0) + "（" + j0List.size() + " 次平均）");
                // The derivation shows each J multiplied by 1000 so it reads as a coefficient of
                // ×10⁻³.
                StringBuilder tex0 = js0.append("\n$J_0=\\frac{")
                    .append(f(j0List.get(0) * 1000, 4));
                for (int i = 1; i < j0List.size(); i++)
                    tex0.append("+").append(f(j0List.get(i) * 1000, 4));
                out.p("i_J0", tex0.append("}{").append(j0List.size()).append("}=")
                    .append(f(j0 * 1000, 4)).append("\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$").toString());
            } else {
                out.v("i_J0", "-");
                out.p("i_J0", "填入砝码质量、β₁（正）、β₂（负）后自动计算");
            }

            // 第二组 圆盘：每档独立算，取平均对应 E₁
            List<Double> bjList = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double bm   = in.d("IN_bm" + i);
                double bb1  = in.d("IN_bb1" + i);
                double bb2  = in.d("IN_bb2" + i);
                // The first three rows use the 20 mm pulley and the last three the 25 mm pulley.
                // The same split is used for the ring below.
                double Rt   = (i <= 3) ? 20 : 25;   // 两组塔轮
                double jb   = jof(bm + m0, Rt, bb1, bb2, g);
                if (!Double.isNaN(jb)) bjList.add(jb);
            }
            // Theory for a uniform disc is ½·M·R², with grams and millimetres converted to SI:
            // ½·0.485·0.1² ≈ 2.425×10⁻³ kg·m².
            double bJth = 0.5 * (MB / 1000.0) * Math.pow(RB / 1000.0, 2.0);
            out.v("i_bth", "= " + scr(bJth));
            out.p("i_bth", "$J_盘=\\frac{1}{2}M_BR_B^2=\\frac{1}{2}\\times"
                    + f(MB / 1000.0, 3) + "\\times(" + f(RB / 1000.0, 3) + ")^2="
                    + f(bJth * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
            if (!bjList.isEmpty()) {
                double bavg = mean(bjList);
                out.v("i_bavg", "= " + scr(bavg) + "（" + bjList.size() + " 次平均）");
                out.p("i_bavg", "$\\bar J=" + f(bavg * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
                if (!Double.isNaN(j0)) {
                    double bnet = bavg - j0;
                    out.v("i_bJ", "= " + scr(bnet));
                    out.p("i_bJ", "$J_盘=\\bar J-J_0=" + scx(bavg) + "-" + scx(j0) + "=" + scx(bnet) + "$");
                    double Eb = Math.abs(bnet - bJth) / bJth * 100.0;
                    out.v("i_berr", "= " + f(Eb, 2) + " %");
                    out.p("i_berr", "$E_1=\\frac{|J_盘-J_理|}{J_理}\\times100\\%=\\frac{|"
                        + f(bnet * 1000, 4) + "-" + f(bJth * 1000, 4) + "|}{" + f(bJth * 1000, 4) + "}\\times100\\%="
                        + f(Eb, 2) + "\\%$");
                } else {
                    out.v("i_bJ", "需先完成第1组");
                    out.p("i_bJ", "-");
                    out.v("i_berr", "-");
                    out.p("i_berr", "-");
                }
            } else {
                out.v("i_bavg", "-"); out.v("i_bJ", "-"); out.v("i_berr", "-");
                out.p("i_bavg", "填入 β₁、β₂ 后自动计算");
            }

            // 第三组 圆环
            List<Double> cjList = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double cm  = in.d("IN_cm" + i);
                double cb1 = in.d("IN_cb1" + i);
                double cb2 = in.d("IN_cb2" + i);
                double Rt   = (i <= 3) ? 20 : 25;   // 两组塔轮
                double jc   = jof(cm + m0, Rt, cb1, cb2, g);
                if (!Double.isNaN(jc)) cjList.add(jc);
            }
            // Theory for a thick ring is ½·M·(R_in² + R_out²): ½·0.367·(0.09² + 0.1²) ≈ 3.321×10⁻³
            // kg·m².
            double cJth = (Math.pow(Rin / 1000.0, 2.0) + Math.pow(Rout / 1000.0, 2.0)) * (0.5 * (MR / 1000.0));
            out.v("i_cth", "= " + scr(cJth));
            out.p("i_cth", "$J_环=\\frac{1}{2}M_R(R_{in}^2+R_{out}^2)=\\frac{1}{2}\\times"
                    + f(MR / 1000.0, 3) + "\\times[(" + f(Rin / 1000.0, 3) + ")^2+("
                    + f(Rout / 1000.0, 3) + ")^2]=" + f(cJth * 1000, 4)
                    + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
            if (!cjList.isEmpty()) {
                double cavg = mean(cjList);
                out.v("i_cavg", "= " + scr(cavg) + "（" + cjList.size() + " 次平均）");
                out.p("i_cavg", "$\\bar J=" + f(cavg * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
                if (!Double.isNaN(j0)) {
                    double cnet = cavg - j0;
                    out.v("i_cJ", "= " + scr(cnet));
                    out.p("i_cJ", "$J_环=\\bar J-J_0=" + scx(cavg) + "-" + scx(j0) + "=" + scx(cnet) + "$");
                    double Ec = Math.abs(cnet - cJth) / cJth * 100.0;
                    out.v("i_cerr", "= " + f(Ec, 2) + " %");
                    out.p("i_cerr", "$E_2=\\frac{|J_环-J_理|}{J_理}\\times100\\%=\\frac{|"
                        + f(cnet * 1000, 4) + "-" + f(cJth * 1000, 4) + "|}{" + f(cJth * 1000, 4) + "}\\times100\\%="
                        + f(Ec, 2) + "\\%$");
                } else {
                    out.v("i_cJ", "需先完成第1组");
                    out.v("i_cerr", "-"); out.p("i_cJ", "-");
                }
            } else {
                out.v("i_cavg", "-"); out.v("i_cJ", "-"); out.v("i_cerr", "-");
                out.p("i_cavg", "填入 β₁、β₂ 后自动计算");
            }

            // 第四组 d=50 / d=75 各 3 个 J，算均值→扣 J₀，对应理论 J_理=m_c·r_c²+2·m_c·d² 验证 E
            List<Double>[] jList = new List[2], dList = new List[2];
            jList[0] = new ArrayList<>(); jList[1] = new ArrayList<>();
            dList[0] = new ArrayList<>(); dList[1] = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                // Rows 1–3 belong to the first position (idx 0) and rows 4–6 to the second. The
                // position d is averaged per idx, so differing entries within a position are
                // blended.
                int idx = (i <= 3) ? 0 : 1;
                double dd   = in.d("IN_dd" + i);
                double dm   = in.d("IN_dm" + i);
                double db1  = in.d("IN_db1" + i);
                double db2  = in.d("IN_db2" + i);
                double jd   = jof(dm + m0, 20, db1, db2, g);
                if (!Double.isNaN(dd) && dd > 0) dList[idx].add(dd);
                if (!Double.isNaN(jd))    jList[idx].add(jd);
            }
            double[] jNet = new double[2];
            double[] Eth = new double[2];
            double[] dE = new double[2];
            boolean dOK = true;
            for (int idx = 0; idx < 2; idx++) {
                // Both positions need J values, a position and J₀. Missing data at either position
                // sets dOK false, which suppresses the theory and error rows for both.
                if (jList[idx].isEmpty() || dList[idx].isEmpty() || Double.isNaN(j0)) { dOK = false; continue; }
                double jm = mean(jList[idx]);
                double dm = mean(dList[idx]);
                jNet[idx] = jm - j0;
                double mKg = mc / 1000.0;
                // Two cylinders, each contributing m_c·r_c²/2 about its own axis plus m_c·d², sum
                // to m_c·r_c² + 2·m_c·d².
                Eth[idx] = Math.pow(rc / 1000.0, 2.0) * mKg + mKg * 2.0 * Math.pow(dm / 1000.0, 2.0);
                dE[idx] = Math.abs(jNet[idx] - Eth[idx]) / Eth[idx] * 100.0;
                out.v("i_d" + (idx + 1), "= " + scr(jNet[idx])
                        + "（d = " + f(dm, 0) + " mm）");
                out.p("i_d" + (idx + 1), "该位置 " + jList[idx].size() + " 次："
                        + "$\\bar J=" + f(jm * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$\n"
                    + "$J_测=\\bar J-J_0=" + scx(jm) + "-" + scx(j0) + "=" + scx(jNet[idx]) + "$");
            }
            if (dOK) {
                out.v("i_dth",  "d=50：" + scr(Eth[0]) + "，d=75：" + scr(Eth[1]));
                out.p("i_dth", "$J_理=m_cr_c^2+2m_cd^2$\n"
                + "$d=50\\ \\mathrm{mm}$：$" + scx(Eth[0]) + "$\n"
                + "$d=75\\ \\mathrm{mm}$：$" + scx(Eth[1]) + "$\n（$m_c="
                + f(mc / 1000.0, 3) + "\\ \\mathrm{kg}$，$r_c=" + f(rc / 1000.0, 3) + "\\ \\mathrm{m}$）");
                out.v("i_dE",   "= " + f(dE[0], 2) + " %（50）／" + f(dE[1], 2) + " %（75）");
                out.p("i_dE", "$E=\\frac{|J_测-J_理|}{J_理}\\times100\\%$\n"
                        + "$d=50\\ \\mathrm{mm}$：" + f(dE[0], 2) + "\\%\n"
                        + "$d=75\\ \\mathrm{mm}$：" + f(dE[1], 2) + "\\%");
                // The parallel-axis result counts as verified only when both positions are under
                // 10 %. The summary wording switches on that.
                boolean small = dE[0] < 10 && dE[1] < 10;
                out.fin = "E(50) = " + f(dE[0], 2) + " %，E(75) = " + f(dE[1], 2)
                        + " % —— " + (small ? "均小于 10 %，平行轴定理得到验证" : "超过 10 %，请检查数据");
            } else {
                out.v("i_dth",  "-");
                out.p("i_dth", "两个位置各需 3 次数据");
                out.v("i_dE",   "-");
                out.p("i_dE", "-");
                out.fin = "等待输入...";
            }
        };

        return def;
    }


    // Returns NaN unless the mass and beta1 are positive and beta2 is negative.
    private static double jof(double massG, double radiusMm, double beta1, double beta2, double g) {
        // Masses must be positive, β₁ positive and β₂ negative. Anything else returns NaN, which
        // every caller treats as a skipped row.
        if (!isFin(massG) || massG <= 0 || !isFin(beta1) || beta1 <= 0 || !isFin(beta2) || beta2 >= 0) {
            return Double.NaN;
        }
        double radiusM = radiusMm / 1000.0;
        // beta1 > 0 and beta2 < 0 keep the divisor positive. radiusMm and g are not checked, so NaN
        // in either passes straight through.
        return (massG / 1000.0) * radiusM * (g - radiusM * beta1) / (beta1 - beta2);
    }

    private static boolean isFin(double v) {
        // Rejects NaN and both infinities. Used by jof and the grating and magnetic formatters.
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static String scr(double value) {
        // Shows a value in kg·m² as a coefficient of ×10⁻³ with four decimals, in plain Unicode.
        // scx below is its LaTeX twin.
        return f(value * 1000.0, 4) + "×10⁻³ kg·m²";
    }

    private static String scx(double value) {
        return f(value * 1000.0, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}";
    }

    /** 声速的测定：驻波法、相位比较法、时差法。 */
    private static ExpDef sound() {
        // Speed of sound by three methods. Standing-wave antinode positions and merged phase
        // positions each go through successiveDiff once twelve values are present. The
        // time-of-flight points are fitted x = a + K·t, with K in mm/μs giving the speed in m/s.
        ExpDef e = new ExpDef("sound", "声速的测定", "声学");
        e.note = "数据按 正₁→反₁→正₂→反₂→… 交替合并为 12 个位置后逐差（与报告处理一致）。\n"
                + "三种方法：驻波法逐差、相位比较法逐差、时差法线性回归。";

        // ---- 输入：信号频率 ----
        e.fin("声速结果");
        e.group("信号频率", 1).f("SND_f", "超声频率 f (kHz)", "35.530");

        // ---- 输入：驻波法 12 个波腹位置 ----
        double[] z = {52.633, 57.489, 62.570, 67.428, 72.112, 78.917,
                82.683, 87.519, 92.258, 97.197, 102.159, 107.087};
        ExpDef.Group gz = e.group("方法一 · 共振干涉法（12 个波腹位置，mm）", 3);
        // Keys SND_z1..SND_z12 are read in this order. successiveDiff relies on it, pairing
        // position i with position i + 6.
        for (int i = 0; i < 12; i++) gz.f("SND_z" + (i + 1), "x" + (i + 1), num(z[i]));

        // ---- 输入：相位比较法（正 / 反 各 6 个位置） ----
        double[] p = {55.069, 65.009, 75.091, 85.618, 95.163, 105.102};
        double[] pf = {62.663, 72.271, 81.999, 91.913, 101.672, 111.52};
        ExpDef.Group gp = e.group("方法二 · 相位比较法 正相位置 (mm)", 3);
        for (int i = 0; i < 6; i++) gp.f("SND_p" + (i + 1), "正相 " + (i + 1), num(p[i]));
        ExpDef.Group gpf = e.group("方法二 · 相位比较法 反相位置 (mm)", 3);
        for (int i = 0; i < 6; i++) gpf.f("SND_pf" + (i + 1), "反相 " + (i + 1), num(pf[i]));

        // ---- 输入：时差法 (x, t) ----
        double[] tx = {59.385, 65.151, 70.693, 76.959, 83.972, 92.070};
        double[] tt = {316, 330, 348, 372, 386, 407};
        ExpDef.Group gt = e.group("方法三 · 时差法（x 与对应 t）", 2);
        for (int i = 0; i < 6; i++) {
            gt.f("SND_x" + (i + 1), "x" + (i + 1) + " (mm)", num(tx[i]));
            gt.f("SND_t" + (i + 1), "t" + (i + 1) + " (μs)", num(tt[i]));
        }

        // ---- 输出 ----
        e.out("snd_z_lam", "驻波法 λ");
        e.out("snd_z_v", "驻波法声速 v");
        e.out("snd_z_u", "驻波法 U_v");
        e.out("snd_p_lam", "相位法 λ");
        e.out("snd_p_v", "相位法声速 v");
        e.out("snd_p_u", "相位法 U_v");
        e.out("snd_t_k", "时差法斜率 K");
        e.out("snd_t_v", "时差法声速 v");
        e.out("snd_t_a", "时差法截距 a");
        e.out("snd_t_r", "相关系数 r");

        // ---- 图表：12 个波腹位置 vs 序号 ----
        ExpDef.ChartDef c = e.chart("驻波法：波腹位置", "序号 n", "位置 z (mm)");
        c.add("实测");
        c.add("拟合直线");
        // x is the slot number, not the count of valid points, so blank slots leave gaps instead
        // of renumbering. The fitted line is drawn from slot 1 to slot 12.
        e.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                int n = 0;
                double sx = 0, sy = 0, sxx = 0, sxy = 0;
                double[] xa = new double[12], ya = new double[12];
                for (int i = 1; i <= 12; i++) {
                    double zi = in.d("SND_z" + i);
                    if (Double.isNaN(zi) || zi <= 0) continue;
                    xa[n] = i; ya[n] = zi;
                    sx += i; sy += zi; sxx += i * i; sxy += i * zi; n++;
                }
                if (n < 2) return;
                double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
                double intercept = (sy - slope * sx) / n;
                for (int i = 0; i < n; i++) e.charts.get(0).series.get(0).p(xa[i], ya[i]);
                e.charts.get(0).series.get(1).p(1.0, intercept + slope * 1.0);
                e.charts.get(0).series.get(1).p(12.0, intercept + slope * 12.0);
            }
        };

        // ---- 计算 ----
        e.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                double freq = in.d("SND_f");
                // Frequency is in kHz. Multiplying a wavelength in mm by a frequency in kHz yields
                // m/s directly.
                if (Double.isNaN(freq) || freq <= 0) freq = 35.53;
                // 驻波法：12 个波腹位置
                List<Double> zl = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    double v = in.d("SND_z" + i);
                    if (!Double.isNaN(v) && v > 0) zl.add(v);
                }
                // The successive difference needs exactly twelve positions. Any blank or
                // non-positive entry leaves it at fewer, and only the count is shown.
                if (zl.size() == 12) Exps.successiveDiff(r, zl, freq, "snd_z_lam", "snd_z_v", "snd_z_u", "驻波法");
                else {
                    r.v("snd_z_lam", zl.isEmpty() ? "-" : "已填 " + zl.size() + "/12");
                    r.v("snd_z_v", "-");
                    r.v("snd_z_u", "-");
                    r.p("snd_z_lam", "填满 12 个波腹位置后自动逐差");
                }
                // 相位比较法：正/反各 6
                List<Double> pl = new ArrayList<>();
                for (int i = 1; i <= 6; i++) {
                    double a = in.d("SND_p" + i), b = in.d("SND_pf" + i);
                    if (!Double.isNaN(a) && a > 0) pl.add(a);
                    if (!Double.isNaN(b) && b > 0) pl.add(b);
                }
                if (pl.size() == 12) Exps.successiveDiff(r, pl, freq, "snd_p_lam", "snd_p_v", "snd_p_u", "相位法");
                else {
                    r.v("snd_p_lam", pl.isEmpty() ? "-" : "已填 " + pl.size() + "/12");
                    r.v("snd_p_v", "-");
                    r.v("snd_p_u", "-");
                    r.p("snd_p_lam", "正相、反相各 6 个位置填满后自动逐差");
                }
                // 时差法：最小二乘 x = a + K t
                List<double[]> pts = new ArrayList<>();
                for (int i = 1; i <= 6; i++) {
                    double vx = in.d("SND_x" + i), vt = in.d("SND_t" + i);
                    if (Double.isNaN(vx) || Double.isNaN(vt) || vx <= 0 || vt <= 0) continue;
                    // t is the fit's x and position is its y, so the slope K is in mm/μs.
                    pts.add(new double[]{vt, vx});
                }
                double[] fit = Exps.fitOf(pts);
                if (fit != null) {
                    int n = pts.size();
                    r.v("snd_t_k", "= " + Exps.f(fit[1], 5) + " mm/μs");
                    // 1 mm/μs equals 1000 m/s, so the printed speed is just K·1000.
                    r.v("snd_t_v", "= " + Exps.f(fit[1] * 1000, 2) + " m/s");
                    r.v("snd_t_a", "= " + Exps.f(fit[0], 2) + " mm");
                    r.v("snd_t_r", "= " + Exps.f(fit[2], 6));
                    // The sums are recomputed only so the derivation can print the intermediate
                    // values. The displayed K, a and r are from the same data as fit, so they
                    // agree with it.
                    double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
                    for (int i = 0; i < n; i++) {
                        double t = pts.get(i)[0], x = pts.get(i)[1];
                        sx += t; sy += x; sxx += t * t; sxy += t * x; syy += x * x;
                    }
                    double den = n * sxx - sx * sx, num = n * sxy - sx * sy;
                    double k = num / den;
                    double rd = Math.sqrt(den * (n * syy - sy * sy));
                    double a = (sy - k * sx) / n;
                    double rr = num / rd;
                    r.p("snd_t_k", "最小二乘拟合 $x=a+Kt$（$x/\\mathrm{mm}$，$t/\\mathrm{\\mu s}$，n = " + n + "）\n"
                            + "$\\sum t_i=" + Exps.f(sx, 0) + "$，$\\sum x_i=" + Exps.f(sy, 3)
                            + "$，$\\sum t_i^2=" + Exps.f(sxx, 0) + "$，$\\sum t_ix_i=" + Exps.f(sxy, 1)
                            + "$，$\\sum x_i^2=" + Exps.f(syy, 3) + "$\n"
                            + "$K=\\frac{n\\sum t_ix_i-\\sum t_i\\sum x_i}{n\\sum t_i^2-(\\sum t_i)^2}"
                            + "=\\frac{" + n + "\\times" + Exps.f(sxy, 1) + "-" + Exps.f(sx, 0) + "\\times"
                            + Exps.f(sy, 3) + "}{" + n + "\\times" + Exps.f(sxx, 0) + "-" + Exps.f(sx, 0)
                            + "^2}=" + Exps.f(k, 5) + "\\ \\mathrm{mm/\\mu s}$\n"
                            + "$a=\\bar x-K\\bar t=" + Exps.f(a, 2) + "\\ \\mathrm{mm}$，"
                            + "$r=" + Exps.f(rr, 6) + "$\n"
                            + "$v=K=" + Exps.f(k * 1000, 2) + "\\ \\mathrm{m/s}$");
                    r.p("snd_t_v", "$v=K\\times1000=" + Exps.f(fit[1], 5) + "\\times1000="
                            + Exps.f(fit[1] * 1000, 2) + "\\ \\mathrm{m/s}$");
                    r.p("snd_t_a", "$a=\\bar x-K\\bar t=\\frac{\\sum x_i-K\\sum t_i}{n}"
                            + "=\\frac{" + Exps.f(sy, 3) + "-" + Exps.f(k, 5) + "\\times"
                            + Exps.f(sx, 0) + "}{" + n + "}=" + Exps.f(a, 2) + "\\ \\mathrm{mm}$");
                    r.p("snd_t_r", "$r=\\frac{n\\sum t_ix_i-\\sum t_i\\sum x_i}"
                            + "{\\sqrt{[n\\sum t_i^2-(\\sum t_i)^2][n\\sum x_i^2-(\\sum x_i)^2]}}"
                            + "=\\frac{" + n + "\\times" + Exps.f(sxy, 1) + "-" + Exps.f(sx, 0) + "\\times"
                            + Exps.f(sy, 3) + "}{\\sqrt{[" + n + "\\times" + Exps.f(sxx, 0) + "-"
                            + Exps.f(sx, 0) + "^2][" + n + "\\times" + Exps.f(syy, 3) + "-"
                            + Exps.f(sy, 3) + "^2]}}=" + Exps.f(rr, 6) + "$");
                    r.fin = "v(驻波) " + (zl.size() == 12 ? "见上" : "—") + " ／ v(相位) "
                            + (pl.size() == 12 ? "见上" : "—") + " ／ v(时差) = "
                            + Exps.f(fit[1] * 1000, 2) + " m/s，r = " + Exps.f(fit[2], 6);
                } else {
                    r.v("snd_t_k", "-");
                    r.v("snd_t_v", "-");
                    r.v("snd_t_a", "-");
                    r.v("snd_t_r", "-");
                    r.p("snd_t_k", "至少填 2 组 x、t 后自动拟合");
                    r.fin = "等待输入...";
                }
            }
        };
        return e;
    }

    private static void successiveDiff(ExpDef.Res r, List<Double> v, double freq, String k1, String k2, String k3, String tag) {
        // Pairs v[i] with v[i + 6] for i = 0..5. Adjacent entries are half a wavelength apart, so
        // each difference spans six half-wavelengths, or 3λ. Defaults: 82.683 − 52.633 = 30.050
        // mm, so λ ≈ 10.02 mm and v ≈ 10.02·35.53 ≈ 356 m/s.
        int m = 6;
        double[] d = new double[m];
        double sum = 0;
        for (int i = 0; i < m; i++) {
            d[i] = v.get(i + m) - v.get(i);
            sum += d[i];
        }
        double ds = sum / m;
        // The mean difference covers 3λ, so dividing by 3 gives one wavelength.
        double lam = ds / 3.0;
        double vv = lam * freq;
        double ss = 0;
        for (int i = 0; i < m; i++) ss += (d[i] - ds) * (d[i] - ds);
        // Sample standard deviation of the six differences, with divisor m − 1 = 5.
        double sd = Math.sqrt(ss / (m - 1));
        // The spread of the mean is sd/√6, then propagated: U_λ = U_Δ/3 and U_v = f·U_λ. Only type
        // A enters.
        double sa = sd / Math.sqrt(m);
        double ul = sa / 3.0;
        double uv = freq * ul;
        r.v(k1, "= " + f(lam, 4) + " mm");
        StringBuilder sb = new StringBuilder("逐差法（相邻波腹间距 $\\lambda/2$，每组 $x_{i+6}-x_i$ 含 6 个半波长）：\n$\\Delta=\\frac{1}{6}\\sum_{i=1}^{6}(x_{i+6}-x_i)=\\frac{");
        for (int i = 0; i < m; i++) { if (i > 0) sb.append("+"); sb.append(f(d[i], 3)); }
        sb.append("}{6}=").append(f(ds, 4)).append("\\ \\mathrm{mm}$\n");
        sb.append("$\\lambda=\\frac{\\Delta}{3}=").append(f(lam, 4)).append("\\ \\mathrm{mm}$");
        r.p(k1, sb.toString());
        r.v(k2, "= " + f(vv, 2) + " m/s");
        r.p(k2, tag + "：$v=\\lambda f=" + f(lam, 4) + "\\ \\mathrm{mm}\\times"
                + f(freq, 3) + "\\ \\mathrm{kHz}=" + f(vv, 2) + "\\ \\mathrm{m/s}$");
        r.v(k3, "= " + f(uv, 2) + " m/s");
        r.p(k3, "$S_\\Delta=\\sqrt{\\frac{\\sum(\\Delta_i-\\bar\\Delta)^2}{n-1}}=" + f(sd, 4) + "\\ \\mathrm{mm}$\n"
                + "$U_\\Delta=\\frac{S_\\Delta}{\\sqrt{6}}=" + f(sa, 4) + "\\ \\mathrm{mm}$\n"
                + "$U_\\lambda=\\frac{U_\\Delta}{3}=" + f(ul, 4) + "\\ \\mathrm{mm}$\n"
                + "$U_v=fU_\\lambda=" + f(freq, 3) + "\\times" + f(ul, 4) + "=" + f(uv, 2) + "\\ \\mathrm{m/s}$（仅 A 类）\n"
                + "结果：$v=(" + f(vv, 1) + "\\pm" + f(uv, 1) + ")\\ \\mathrm{m/s}$，"
                + "相对不确定度 $" + f(uv / vv * 100, 2) + "\\%$");
    }


    /* ===== 光栅：双栏（度+分），程序自动换算 ===== */
    private static ExpDef grating() {
        // Grating spectrometer: experiment one finds the grating spacing d from the sodium line,
        // and experiment two finds a mercury wavelength from a d set by the line count N. Angles
        // come in degree and minute fields and are combined by grDeg. project does both
        // evaluations; the final line reads its formatted outputs back from the result map.
        ExpDef e = new ExpDef("grating", "用光栅特性测量光谱波长", "光学");
        e.note = "角度按「度」「分」两栏填，程序自动合成 度+分/60。";
        e.fin("光栅结果");
        e.group("系统参数", 2)
                .f("GR_k", "衍射级次 k", "1")
                .f("GR_dy", "游标分度值 Δ仪 (′)", "4")
                .f("GR_lamNa", "钠黄光波长 λ钠 (nm)", "589.3")
                .f("GR_N", "光栅刻线数 N (条/mm)", "300");
        // The labels "1".."5" only number the repeat measurements in the field names shown to the
        // user.
        String[] r = {"1", "2", "3", "4", "5"};
        double[] a1 = {192, 192, 192, 192, 192};
        double[] a1m = {0, 0, 0, 0, 4};
        double[] a0 = {202, 202, 202, 202, 202};
        double[] a0m = {16, 12, 16, 16, 16};
        double[] aM = {212, 212, 212, 212, 212};
        double[] aMm = {20, 24, 20, 20, 16};
        ExpDef.Group g = e.group("实验一 · 钠灯（求光栅常数 d）", 3);
        for (int i = 0; i < 5; i++) {
            g.f("GR_a" + (i + 1) + "pd", "α₊₁ 度 " + r[i], num(a1[i]));
            g.f("GR_a" + (i + 1) + "pm", "α₊₁ 分 " + r[i], num(a1m[i]));
            g.f("GR_a" + (i + 1) + "zd", "α₀ 度 " + r[i], num(a0[i]));
            g.f("GR_a" + (i + 1) + "zm", "α₀ 分 " + r[i], num(a0m[i]));
            g.f("GR_a" + (i + 1) + "nd", "α₋₁ 度 " + r[i], num(aM[i]));
            g.f("GR_a" + (i + 1) + "nm", "α₋₁ 分 " + r[i], num(aMm[i]));
        }
        double[] b1 = {192, 192, 192, 192, 192};
        double[] b1m = {44, 44, 44, 44, 44};
        double[] b0 = {202, 202, 202, 202, 202};
        double[] b0m = {16, 12, 16, 16, 16};
        double[] bM = {211, 211, 211, 211, 211};
        double[] bMm = {36, 40, 36, 40, 36};
        ExpDef.Group gb = e.group("实验二 · 汞灯（已知 d，求波长 λ）", 3);
        for (int i = 0; i < 5; i++) {
            gb.f("GR_b" + (i + 1) + "pd", "α₊₁ 度 " + r[i], num(b1[i]));
            gb.f("GR_b" + (i + 1) + "pm", "α₊₁ 分 " + r[i], num(b1m[i]));
            gb.f("GR_b" + (i + 1) + "zd", "α₀ 度 " + r[i], num(b0[i]));
            gb.f("GR_b" + (i + 1) + "zm", "α₀ 分 " + r[i], num(b0m[i]));
            gb.f("GR_b" + (i + 1) + "nd", "α₋₁ 度 " + r[i], num(bM[i]));
            gb.f("GR_b" + (i + 1) + "nm", "α₋₁ 分 " + r[i], num(bMm[i]));
        }
        e.out("gr_a_th", "实验一 衍射角 θ̄");
        e.out("gr_a_u", "实验一 U_θ");
        e.out("gr_a_d", "光栅常数 d");
        e.out("gr_a_ud", "U_d");
        e.out("gr_a_E", "E_d");
        e.out("gr_b_th", "实验二 衍射角 θ̄");
        e.out("gr_b_u", "实验二 U_θ");
        e.out("gr_b_lam", "汞灯波长 λ");
        e.out("gr_b_ul", "U_λ");
        e.out("gr_b_E", "E_λ");
        e.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res res) {
                double kk = in.d("GR_k");
                if (Double.isNaN(kk) || kk <= 0)
                    kk = 1;
                double dyman = in.d("GR_dy");
                if (Double.isNaN(dyman) || dyman <= 0)
                    dyman = 4;
                double lamNa = in.d("GR_lamNa");
                if (Double.isNaN(lamNa) || lamNa <= 0)
                    lamNa = 589.3;
                double Nl = in.d("GR_N");
                if (Double.isNaN(Nl) || Nl <= 0)
                    Nl = 300;
                // Spacing in nm from lines per mm: 1e6/300 ≈ 3333.33 nm.
                double dConst = 1e6 / Nl;
                // Instrument limit in arc minutes → degrees → radians, divided by √3. For 4′ that
                // is about 6.72×10⁻⁴ rad.
                double ub = dyman / 60.0 * (Math.PI / 180.0) / Math.sqrt(3.0);
                // Experiment two uses dConst from N, not the d measured in experiment one, so the
                // two evaluations are independent.
                project(in, res, "a", kk, dConst, ub, lamNa, Nl, dyman, true);
                project(in, res, "b", kk, dConst, ub, lamNa, Nl, dyman, false);
                // Takes the value strings that project stored, with the leading "= " removed. A
                // key that was never written shows "—".
                res.fin = "d = " + (res.vals.containsKey("gr_a_d") ? res.vals.get("gr_a_d").replace("= ", "") : "—")
                        + "，λ = "
                        + (res.vals.containsKey("gr_b_lam") ? res.vals.get("gr_b_lam").replace("= ", "") : "—");
            }
        };
        return e;
    }

    private static void project(ExpDef.In in, ExpDef.Res r, String p, double kk, double dConst, double ub, double lamNa,
            double Nl, double dyman, boolean linA) {
        // Computes the mean diffraction angle in degrees for one experiment and its uncertainty
        // (type A from the repeats plus type B from the vernier), then either d = kλ/sinθ or λ =
        // d·sinθ/k depending on linA.
        List<Double> th = new ArrayList<>();
        StringBuilder proc = new StringBuilder("$\\theta_{+1}=|\\alpha_0-\\alpha_{+1}|$，$\\theta_{-1}=|\\alpha_0-\\alpha_{-1}|$，"
                + "$\\theta=\\frac{\\theta_{+1}+\\theta_{-1}}{2}$：\n");
        for (int i = 1; i <= 5; i++) {
            // Field names look like "GR_a1pd" and "GR_a1pm": experiment letter, repeat number,
            // side (p, z, n), then d or m for degrees or minutes.
            double dp = grDeg(in, "GR_" + p + i + "p");
            double dz = grDeg(in, "GR_" + p + i + "z");
            double dn = grDeg(in, "GR_" + p + i + "n");
            if (Double.isNaN(dp) || Double.isNaN(dz) || Double.isNaN(dn))
                continue;
            // Taking both the +1 and −1 orders relative to the zero order and averaging them
            // cancels a tilted grating to first order. Row 1 defaults: 10°16′ and 10°4′ give θ =
            // 10°10′.
            double tp = Math.abs(dz - dp);
            double tn = Math.abs(dz - dn);
            double ti = (tp + tn) / 2.0;
            th.add(ti);
            proc.append("第").append(i).append("次：$\\theta_{+1}=").append(grTex(tp)).append("$，$\\theta_{-1}=")
                    .append(grTex(tn)).append("$，$\\theta=").append(grTex(ti)).append("$\n");
        }
        String pre = "gr_" + p + "_";
        int n = th.size();
        // At least two repeats are needed for a type A spread. Every output key of this experiment
        // is given a dash so no stale value remains.
        if (n < 2) {
            r.v(pre + "th", n == 0 ? "-" : "已填 " + n + "/5 次");
            r.p(pre + "th", "5 次测量中至少填 2 组 α₊₁、α₀、α₋₁");
            r.v(pre + "u", "-");
            r.p(pre + "u", "-");
            r.v(pre + "E", "-");
            r.p(pre + "E", "-");
            if (linA) {
                r.v(pre + "d", "-");
                r.p(pre + "d", "-");
                r.v(pre + "ud", "-");
                r.p(pre + "ud", "-");
            } else {
                r.v(pre + "lam", "-");
                r.p(pre + "lam", "-");
                r.v(pre + "ul", "-");
                r.p(pre + "ul", "-");
            }
            return;
        }
        double ts = 0;
        for (double x : th)
            ts += x;
        double tb = ts / n;
        double var = 0;
        for (double x : th)
            var += Math.pow(x - tb, 2.0);
        // type A uncertainty in degrees, then in radians
        double s = Math.sqrt(var / ((double) n * (n - 1)));
        // The type A spread is in degrees and must be in radians before being combined with ub.
        double sr = s * Math.PI / 180.0;
        double ut = Math.sqrt(sr * sr + ub * ub);
        double tbRad = tb * Math.PI / 180.0;

        r.v(pre + "th", "= " + grFmt(tb) + "（" + f(tb, 4) + "°）");
        proc.append("\n$\\bar\\theta=").append(grTex(tb)).append("$（$").append(f(tb, 4))
                .append("^{\\circ}$）");
        r.p(pre + "th", proc.toString());
        r.v(pre + "u", "= " + ex(ut, 3) + " rad");
        r.p(pre + "u",
                "$U_A=\\sqrt{\\frac{\\sum(\\theta_i-\\bar\\theta)^2}{n(n-1)}}=" + f(s, 5)
                        + "^{\\circ}=" + sciTex(sr) + "\\ \\mathrm{rad}$\n$U_B=\\frac{\\Delta_{仪}}{\\sqrt{3}}=\\frac{"
                        + num(dyman) + "^{\\prime}}{\\sqrt{3}}=" + sciTex(ub) + "\\ \\mathrm{rad}$\n$U_\\theta=\\sqrt{U_A^2+U_B^2}="
                        + sciTex(ut) + "\\ \\mathrm{rad}$");

        if (linA) {
            double dv = kk * lamNa / Math.sin(tbRad);
            // U_d = d·cotθ·U_θ comes from differentiating d = kλ/sinθ. Defaults: θ ≈ 10.17° gives
            // d ≈ 3.34×10³ nm.
            double cot = Math.cos(tbRad) / Math.sin(tbRad);
            double udd = cot * dv * ut;
            r.v(pre + "d", "= " + f(dv, 2) + " nm");
            r.p(pre + "d",
                    "$d=\\frac{k\\lambda_{钠}}{\\sin\\bar\\theta}=\\frac{" + num(kk) + "\\times" + num(lamNa)
                            + "\\ \\mathrm{nm}}{\\sin " + grTex(tb) + "}=" + f(dv, 2) + "\\ \\mathrm{nm}$");
            r.v(pre + "ud", "= " + f(udd, 2) + " nm");
            r.p(pre + "ud",
                    "$U_d=d\\cot\\bar\\theta\\,U_\\theta=" + f(dv, 2) + "\\times"
                            + f(cot, 4) + "\\times" + sciTex(ut) + "=" + f(udd, 2)
                            + "\\ \\mathrm{nm}$");
            // The sign test guards the percentage against a zero d. A NaN d also fails it and
            // shows a dash.
            double ed = Math.abs(dv) > 0 ? udd / dv * 100.0 : Double.NaN;
            r.v(pre + "E", Double.isNaN(ed) ? "-" : "= " + f(ed, 2) + " %");
            r.p(pre + "E", "$E_d=\\frac{U_d}{d}\\times100\\%=\\frac{" + f(udd, 2) + "}{"
                    + f(dv, 2) + "}\\times100\\%=" + f(ed, 2) + "\\%$");
        } else {
            // λ = d·sinθ/k, and its uncertainty is (d/k)·cosθ·U_θ by the same differentiation.
            double lam = Math.sin(tbRad) * dConst / kk;
            double ul = dConst / kk * Math.cos(tbRad) * ut;
            r.v(pre + "lam", "= " + f(lam, 2) + " nm");
            r.p(pre + "lam",
                    "$d=\\frac{1}{N}=\\frac{1}{" + num(Nl) + "}\\ \\mathrm{mm}=" + f(dConst, 2)
                            + "\\ \\mathrm{nm}$\n$\\lambda=\\frac{d\\sin\\bar\\theta}{k}=\\frac{" + f(dConst, 2)
                            + "\\times\\sin " + grTex(tb) + "}{" + num(kk) + "}=" + f(lam, 2)
                            + "\\ \\mathrm{nm}$");
            r.v(pre + "ul", "= " + f(ul, 2) + " nm");
            r.p(pre + "ul", "$U_\\lambda=\\frac{d}{k}\\cos\\bar\\theta\\,U_\\theta=\\frac{" + f(dConst, 2)
                    + "}{" + num(kk) + "}\\times" + f(Math.cos(tbRad), 4) + "\\times" + sciTex(ut) + "="
                    + f(ul, 2) + "\\ \\mathrm{nm}$");
            double elam = Math.abs(lam) > 0 ? ul / lam * 100.0 : Double.NaN;
            r.v(pre + "E", Double.isNaN(elam) ? "-" : "= " + f(elam, 2) + " %");
            r.p(pre + "E", "$E_\\lambda=\\frac{U_\\lambda}{\\lambda}\\times100\\%=\\frac{" + f(ul, 2) + "}{"
                    + f(lam, 2) + "}\\times100\\%=" + f(elam, 2) + "\\%$");
        }
    }

    private static double grDeg(ExpDef.In in, String pre) {
        // Degrees plus minutes/60. Both fields must be present, so a blank minutes field blanks
        // the whole angle and skips the repeat.
        double d = in.d(pre + "d"), m = in.d(pre + "m");
        if (Double.isNaN(d) || Double.isNaN(m))
            return Double.NaN;
        return d + m / 60.0;
    }

    private static String grTex(double v) {
        if (!isFin(v))
            return "-";
        // Rounds to whole minutes before splitting, so 10.9999° becomes 660′ and prints 11°0′
        // rather than 10°60′.
        long mv = Math.round(v * 60.0);
        // The sign is taken from the rounded total and the magnitude is split afterwards, so −0.5°
        // prints as −0°30′.
        String sg = mv < 0 ? "-" : "";
        long am = Math.abs(mv);
        return sg + (am / 60) + "^{\\circ}" + (am % 60) + "^{\\prime}";
    }

    private static String grFmt(double v) {
        if (!isFin(v))
            return "—";
        // Same rounding and splitting as grTex, but with Unicode degree, prime and minus signs for
        // plain result text.
        long mv = Math.round(v * 60.0);
        String sg = mv < 0 ? "−" : "";
        long am = Math.abs(mv);
        return sg + (am / 60) + "°" + (am % 60) + "′";
    }


    // ==== 磁耦合谐振式 ====
    private static ExpDef magnetic() {
        // Magnetic resonance coupling: the theoretical resonance comes from L and C, and it is
        // compared with the peak of a frequency sweep. The code also summarises amplitude fall-off
        // with distance, picks the relay position with the largest amplitude, and computes the
        // resonance for a separately measured coil.
        ExpDef d = new ExpDef("magnetic",
            "磁耦合谐振式无线电力传输", "电磁学");
        d.note = "取 $f=2.14\\ \\mathrm{MHz}$，线圈 1、3 间距固定 20 cm，改变线圈 1–2 距离。\n"+
                 "电容已给定 $C=10\\times10^3\\ \\mathrm{pF}=10000\\ \\mathrm{pF}$，用 LC 表测出电感 $L$ 后由 $f_0=\\frac{1}{2\\pi\\sqrt{LC}}$ 算理论共振频率。\n"+
                 "再看接收幅度随频率、距离、中继位置的分布。";

        d.fin("谐振与传输");
        d.group("系统参数", 2).f("MG_L","线圈电感 L (μH)","3.1").f("MG_C","谐振电容 C (pF)","1780");

        // 频率扫描
        double[] fs = {1.74,1.84,1.94,2.04,2.14,2.24,2.34,2.44,2.54};
        double[] us = {2.24,3.2,4.4,6.04,6.96,6.08,5.2,4.0,2.8};
        ExpDef.Group gF = d.group("表1 · 幅度与频率（f / MHz，Vpp / V）", 2);
        for(int i=0;i<9;i++){ gF.f("MG_f"+(i+1),"f"+(i+1)+" (MHz)",num(fs[i])).f("MG_u"+(i+1),"Vpp"+(i+1)+" (V)",num(us[i])); }

        // 距离扫描
        double[] ds = {15,16,17,18,19,20,21,22,23};
        double[] dU = {6.96,6.16,5.44,4.96,4.48,4.16,3.76,3.6,3.28};
        ExpDef.Group gD = d.group("表2 · 幅度与距离（d / cm，Vpp / V）", 2);
        for(int i=0;i<9;i++){ gD.f("MG_d"+(i+1),"d"+(i+1)+" (cm)",num(ds[i])).f("MG_du"+(i+1),"Vpp"+(i+1)+" (V)",num(dU[i])); }

        // 中继位置扫描
        double[] rs = {3,4,5,6,7,8,9,10,11,12,13,14};
        double[] rU = {4.16,4.56,4.88,4.96,5.12,5.44,5.52,5.6,5.44,5.12,4.96,4.48};
        ExpDef.Group gR = d.group("表3 · 幅度与中继位置（cm，Vpp / V）", 2);
        for(int i=0;i<12;i++){ gR.f("MG_r"+(i+1),"位置 "+(i+1)+" (cm)",num(rs[i])).f("MG_ru"+(i+1),"Vpp"+(i+1)+" (V)",num(rU[i])); }

        // DIY
        d.group("表4 · DIY 测电感", 2).f("MG_Ldiy","测得电感 L (mH)","1.2").f("MG_Cdiy","电容 C (pF)","10000");

        d.out("mg_f0","理论谐振频率 f₀");
        d.out("mg_peak","频率扫描峰值");
        d.out("mg_d","距离衰减（15→23 cm）");
        d.out("mg_r","中继最优位置");
        d.out("mg_diy","DIY 理论 f₀");

        ExpDef.SeriesDef sf = d.chart("幅度与频率","f / MHz","Vpp / V").add("表1");
        ExpDef.SeriesDef sd = d.chart("幅度与距离","d / cm","Vpp / V").add("表2");
        ExpDef.SeriesDef sr = d.chart("幅度与中继位置","位置 / cm","Vpp / V").add("表3");

        d.chartFn = in -> {
            // Pairs are plotted exactly as read. Blank entries are passed through to p unfiltered.
            for(int i=1;i<=9;i++) sf.p(in.d("MG_f"+i), in.d("MG_u"+i));
            for(int i=1;i<=9;i++) sd.p(in.d("MG_d"+i), in.d("MG_du"+i));
            for(int i=1;i<=12;i++) sr.p(in.d("MG_r"+i), in.d("MG_ru"+i));
        };
        d.calc = (in, r) -> {
            double L = in.d("MG_L"), C = in.d("MG_C");
            // L in μH and C in pF are converted to SI. Defaults: 3.1 μH and 1780 pF give f₀ ≈
            // 2.143 MHz.
            double f0 = (ok(L) && ok(C)) ? 1.0 / (2*Math.PI*Math.sqrt(L*1e-6*C*1e-12)) : Double.NaN;
            r.v("mg_f0", isFin(f0) ? "= "+f(f0/1e6,3)+" MHz" : "-");
            r.p("mg_f0", isFin(f0)
                ? "$f_0=\\frac{1}{2\\pi\\sqrt{LC}}$\n$L="+sciTex(L*1e-6)+"\\ \\mathrm{H}$，$C="+sciTex(C*1e-12)+"\\ \\mathrm{F}$\n$f_0="+f(f0/1e6,3)+"\\ \\mathrm{MHz}$" : "-");

            double peakU=-1, peakF=Double.NaN;
            // peakU starts at −1 so a zero amplitude can still be the peak. The strict > keeps the
            // first of equal maxima.
            for(int i=1;i<=9;i++){ double f=in.d("MG_f"+i), u=in.d("MG_u"+i); if(ok(f)&&isFin(u)&&u>=0&&u>peakU){ peakU=u; peakF=f; } }
            r.v("mg_peak", isFin(peakF) ? "= "+f(peakF,2)+" MHz 处 Vpp = "+f(peakU,2)+" V" : "-");
            // The sweep frequency is in MHz, so f₀ is scaled by 1e6 to match before the percentage
            // is taken. Defaults give 2.14 against 2.143, about 0.1 %.
            r.p("mg_peak", isFin(peakF)
                ? "扫频峰值出现在 $f="+f(peakF,2)+"\\ \\mathrm{MHz}$，幅度 $U="+f(peakU,2)+"\\ \\mathrm{V}$\n与理论 $f_0$ 相差 "+(isFin(f0)?"$"+f(Math.abs(peakF-f0/1e6)/(f0/1e6)*100,2)+"\\%$":"—") : "-");

            // 第一个有效距离点的幅度与最后一个有效幅度
            double uFirst=Double.NaN, dFirst=Double.NaN, uLast=Double.NaN;
            // The near point is the first row with a valid distance and amplitude. The far point
            // is simply the last finite amplitude, found by scanning backwards, whether or not its
            // distance is filled in.
            for(int i=1;i<=9;i++){ double di=in.d("MG_d"+i), ui=in.d("MG_du"+i);
                if(ok(di)&&isFin(ui)&&Double.isNaN(dFirst)){ dFirst=di; uFirst=ui; } }
            for(int i=9;i>=1;i--){ double ui=in.d("MG_du"+i); if(isFin(ui)){ uLast=ui; break; } }
            r.v("mg_d", isFin(uLast)&&isFin(uFirst) ? "近处 "+f(uFirst,2)+" V → 远处 "+f(uLast,2)+" V" : "-");
            // Defaults: 3.28/6.96 ≈ 47.1 % of the near amplitude at the far end.
            r.p("mg_d", isFin(uLast)&&isFin(uFirst)
                ? "接收幅度随距离单调下降：最远点衰减到近处的 "+f(uLast/uFirst*100,1)+" %" : "-");

            double peakR=-1, posR=Double.NaN;
            // Same first-maximum rule as the frequency peak. Defaults put the best relay at 10 cm
            // with 5.6 V.
            for(int i=1;i<=12;i++){ double p=in.d("MG_r"+i), u=in.d("MG_ru"+i); if(ok(p)&&isFin(u)&&u>=0&&u>peakR){ peakR=u; posR=p; } }
            r.v("mg_r", isFin(posR) ? "= "+f(posR,0)+" cm 处 Vpp = "+f(peakR,2)+" V" : "-");
            r.p("mg_r", isFin(posR) ? "中继线圈放在 "+f(posR,0)+" cm 时接收幅度最大（"+f(peakR,2)+" V）" : "-");

            double Ld = in.d("MG_Ldiy"), Cd = in.d("MG_Cdiy");
            // This DIY inductance is in mH, not μH as above. Defaults: 1.2 mH with 10000 pF give
            // about 45.94 kHz.
            double f0d = (ok(Ld)&&ok(Cd)) ? 1.0 / (2*Math.PI*Math.sqrt(Ld*1e-3*Cd*1e-12)) : Double.NaN;
            r.v("mg_diy", isFin(f0d) ? "= "+f(f0d/1e3,2)+" kHz" : "-");
            r.p("mg_diy", isFin(f0d)
                ? "$f_0=\\frac{1}{2\\pi\\sqrt{LC}}$\n$L="+sciTex(Ld*1e-3)+"\\ \\mathrm{H}$，$C="+sciTex(Cd*1e-12)+"\\ \\mathrm{F}$\n$f_0="+f(f0d/1e3,2)+"\\ \\mathrm{kHz}$" : "-");

            // Only the parts that produced a finite result join the summary, separated by "；".
            StringBuilder summary = new StringBuilder();
            if(isFin(f0)) summary.append("f₀ = ").append(f(f0/1e6,3)).append(" MHz");
            if(isFin(peakF)){ if(summary.length()>0) summary.append("；"); summary.append("峰值 ").append(f(peakF,2)).append(" MHz（").append(f(peakU,2)).append(" V）"); }
            if(isFin(posR)){ if(summary.length()>0) summary.append("；"); summary.append("中继最优 ").append(f(posR,0)).append(" cm（").append(f(peakR,2)).append(" V）"); }
            if(isFin(f0d)){ if(summary.length()>0) summary.append("；"); summary.append("DIY f₀ = ").append(f(f0d/1e3,2)).append(" kHz"); }
            r.fin = summary.length()==0 ? "等待输入..." : summary.toString();
        };
        return d;
    }


    // ========== Labview虚拟仪器入门 ==========
    private static ExpDef labview() {
        // Force-sensor calibration: readings against hanging mass are fitted with a line F = a +
        // k·m (m in grams), and g is taken as 1000·k and compared with 9.7 m/s². The zero reading
        // can be subtracted, and the zero-mass point can be kept in or left out of the fit.
        // chartFn and calc apply the same two options.
        ExpDef e = new ExpDef("labview", "Labview虚拟仪器入门", "力学");
        e.note = "第 2 行填程序测得的拉力读数；第 3 行为理论拉力 $F_理=m\\cdot g/1000$；图中「实测值」= 测量数据 − 空载读数 $F_0$；第 4 行由实测值对砝码质量作最小二乘拟合得到，即实际拉力。\n" +
                "用砝码质量与拉力传感器读数作线性拟合，斜率即 g/1000（g 取 9.7 m/s²）。";
        e.fin("g 测量结果");

        // Masses are implied by position. Key LV_m{i} belongs to MMASS[i−1], so 0 g is LV_m1.
        int[] MMASS = {0, 50, 150, 250, 350, 450, 550, 650, 750, 850, 950};
        double[] MREAD = {3.9865, 4.4795, 5.4355, 6.4235, 7.3715, 8.3585, 9.3135, 10.3015, 11.2555, 12.2405, 13.1975};

        // Two toggle inputs. Both lambdas read them as numbers and treat 0.5 or more as on.
        e.group("零点与选项", 1).
                f("LV_F0", "零点读数 F₀ (N)", "3.9865").
                t("LV_zero", "扣除零点", true).
                t("LV_inc0", "零点参与拟合", true);

        ExpDef.Group mg = e.group("拉力测量数据（砝码 0~950 g，11 点）", 3);
        for (int i = 1; i <= 11; i++) mg.f("LV_m" + i, MMASS[i - 1] + " g", num(MREAD[i - 1]));

        e.out("lv_k", "斜率 k");
        e.out("lv_a", "截距 a");
        e.out("lv_g", "g 测量值");
        e.out("lv_r", "相关系数 r");
        e.out("lv_err", "相对误差");

        ExpDef.ChartDef lc = e.chart("砝码质量 - 拉力", "砝码质量 m (g)", "拉力 F (N)");
        lc.add("实测");
        lc.add("拟合直线");

        e.chartFn = in -> {
            int[] mm = MMASS;
            double f0 = in.d("LV_F0", 0);
            // Fallbacks differ: zero subtraction defaults to off and inclusion of the zero point
            // defaults to on when the value cannot be read.
            boolean zero = in.d("LV_zero", 0) >= 0.5;
            boolean inc0 = in.d("LV_inc0", 1) >= 0.5;
            double sx = 0, sy = 0, sxy = 0, sxx = 0;
            int n = 0;
            for (int i = 1; i <= 11; i++) {
                double raw = in.d("LV_m" + i);
                if (Double.isNaN(raw)) continue;
                double v = zero ? raw - f0 : raw;
                e.charts.get(0).series.get(0).p(mm[i - 1], v);
                // The 0 g point is always plotted but enters the fit only when inc0 is on.
                if (mm[i - 1] > 0 || inc0) {
                    double mm2 = mm[i - 1];
                    sx += mm2;
                    sy += v;
                    sxx += mm2 * mm2;
                    sxy += mm2 * v;
                    n++;
                }
            }
            if (n < 2) return;
            double k = (n * sxy - sx * sy) / (n * sxx - sx * sx);
            double a = (sy - k * sx) / n;
            // The fitted line is drawn across the full 0–950 g range, even if the fit points cover
            // less.
            e.charts.get(0).series.get(1).p(0, a);
            e.charts.get(0).series.get(1).p(950, a + k * 950);
        };

        e.calc = (in, r) -> {
            int[] mm = MMASS;
            double f0 = in.d("LV_F0", 0);
            boolean zero = in.d("LV_zero", 0) >= 0.5;
            boolean inc0 = in.d("LV_inc0", 1) >= 0.5;
            List<double[]> all = new ArrayList<>();
            List<double[]> pts = new ArrayList<>();
            for (int i = 1; i <= 11; i++) {
                double raw = in.d("LV_m" + i);
                if (Double.isNaN(raw)) continue;
                double v = zero ? raw - f0 : raw;
                all.add(new double[]{mm[i - 1], v});
                // The filter matches chartFn's, so calc's slope and the plotted line come from the
                // same points.
                if (mm[i - 1] > 0 || inc0) pts.add(new double[]{mm[i - 1], v});
            }
            double[] fit = fitOf(pts);
            if (fit == null) {
                r.v("lv_k", "—");
                r.v("lv_a", "—");
                r.v("lv_g", "—");
                r.v("lv_r", "—");
                r.v("lv_err", "—");
                r.p("lv_k", "至少填 2 个测量点");
                r.fin = "等待输入...";
                return;
            }
            double k = fit[1], a = fit[0];
            // k is in N per gram. Since F = m·g/1000 for m in grams, g = 1000·k. With the defaults
            // k ≈ (13.1975 − 3.9865)/950 ≈ 0.00970, about 9.70 m/s².
            double gv = k * 1000.0;
            int nn = pts.size();
            r.v("lv_k", "= " + f(k, 6) + " N/g");
            r.v("lv_a", "= " + f(a, 3) + " N");
            r.v("lv_g", "= " + f(gv, 3) + " m/s²");
            r.v("lv_r", "= " + f(fit[2], 6));
            // The reference g is fixed at 9.7 here and in the texts, independent of any input.
            double err = 100.0 * (Math.abs(gv - 9.7) / 9.7);
            r.v("lv_err", "= " + f(err, 2) + " %");
            r.p("lv_err", "$E=\\frac{|g_测-9.7|}{9.7}\\times100\\%=\\frac{|" + f(gv, 3) + "-9.7|}{9.7}\\times100\\%="
                    + f(err, 2) + "\\%$");
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            for (int i = 0; i < nn; i++) {
                double xi = pts.get(i)[0], yi = pts.get(i)[1];
                sx += xi;
                sy += yi;
                sxx += xi * xi;
                sxy += xi * yi;
            }
            // The intercept is recomputed from the sums for the derivation text. It is the same
            // value as fit[0].
            double fb = (sy - k * sx) / nn;
            r.p("lv_k", "最小二乘拟合 $F=a+km$（$m/\\mathrm{g}$，$F/\\mathrm{N}$，N = " + nn + "）\n"
                    + "$\\sum m_i=" + f(sx, 0) + "$，$\\sum F_i=" + f(sy, 4) + "$，"
                    + "$\\sum m_i^2=" + f(sxx, 0) + "$，$\\sum m_iF_i=" + f(sxy, 1) + "$\n"
                    + "$k=\\frac{N\\sum m_iF_i-\\sum m_i\\sum F_i}{N\\sum m_i^2-(\\sum m_i)^2}=" + f(k, 6) + "\\ \\mathrm{N/g}$\n"
                    + "$a=\\bar F-k\\bar m=" + f(fb, 3) + "\\ \\mathrm{N}$\n"
                    + "$g_测=1000k=" + f(gv, 3) + "\\ \\mathrm{m/s^2}$");
            r.p("lv_a", "$a=\\bar F-k\\bar m=\\frac{\\sum F_i-k\\sum m_i}{N}=\\frac{" + f(sy, 4) + "-" + f(k, 6) + "\\times" + f(sx, 0) + "}{" + nn + "}=" + f(fb, 3) + "\\ \\mathrm{N}$");
            r.p("lv_r", "$r=\\frac{N\\sum m_iF_i-\\sum m_i\\sum F_i}{\\sqrt{[N\\sum m_i^2-(\\sum m_i)^2]\\cdot[N\\sum F_i^2-(\\sum F_i)^2]}}=\\mathbf{"
                    + f(fit[2], 6) + "}$\n（$|r|\\to1$ 表示 m 与 F 高度线性，拟合可靠）");
            StringBuilder s = new StringBuilder();
            s.append("理论值：g 取 $9.7\\ \\mathrm{m/s^2}$，$F=mg$\n");
            s.append("$g_测=1000k=").append(f(gv, 3)).append("\\ \\mathrm{m/s^2}$\n");
            s.append("拟合点数 ").append(nn);
            if (zero) s.append("，已扣除零点 $F_0=").append(f(f0, 4)).append("\\ \\mathrm{N}$");
            else s.append("，未扣零点");
            r.p("lv_g", s.toString());
            r.fin = "g测 = " + f(gv, 3) + " m/s²（真值 9.7，误差 " + f(err, 2) + " %）" + (zero ? "，已扣零点 " + f(f0, 4) + " N" : "");
        };
        return e;
    }
}
