package dev.norberel.toolbox.app;

/**
 * 全部实验定义。
 */
public class Exps {

    // ================= 1. 惠斯通电桥 =================
    // 须在静态初始化块之前声明，wheatstone() 会用到
    private static final int[] WS_REF = {510, 820, 3000, 51000};

    /**
     * ALL must also be declared before the static block, because the block calls ALL.add and
     * fields initialise in textual order.
     */
    public static final java.util.List<ExpDef> ALL = new java.util.ArrayList<>();

    static {
        // The order of these adds is the order returned by categories() and inCategory().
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

    public static ExpDef byId(String id) {
        // A linear scan: with duplicate ids the first one added wins, and an unknown id gives
        // null.
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id.equals(id)) return ALL.get(i);
        return null;
    }

    public static java.util.List<String> categories() {
        java.util.List<String> c = new java.util.ArrayList<>();
        // Categories keep the order in which they first appear, with no repeats.
        for (int i = 0; i < ALL.size(); i++) if (!c.contains(ALL.get(i).category)) c.add(ALL.get(i).category);
        return c;
    }

    public static java.util.List<ExpDef> inCategory(String cat) {
        java.util.List<ExpDef> r = new java.util.ArrayList<>();
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).category.equals(cat)) r.add(ALL.get(i));
        return r;
    }

    // ================= 通用工具 =================
    static String f(double v, int dec) {
        return Calc.fixed(v, dec);
    }

    static String num(double v) {
        return Calc.num(v);
    }

    static boolean ok(double a) {
        // Rejects NaN, zero and negatives; infinity still passes.
        return !Double.isNaN(a) && a > 0;
    }

    /** 科学计数法，尾数保留 rawSig 位小数: 例 ex(123456,3)="1.235e+5"。 */
    static String ex(double v, int rawSig) {
        // 返回 "1.235e+5" 形式
        if (Double.isNaN(v) || Double.isInfinite(v)) return "-";
        if (v == 0) {
            StringBuilder z = new StringBuilder("0");
            if (rawSig > 0) { z.append('.'); for (int i = 0; i < rawSig; i++) z.append('0'); }
            return z.toString() + "e+0";
        }
        // The rounding keeps rawSig+1 significant digits of the exact binary value. For 123456
        // with rawSig 3 this gives 1.235E+5 (unscaled 1235, scale -2).
        java.math.BigDecimal bd = new java.math.BigDecimal(v)
                .round(new java.math.MathContext(rawSig + 1, java.math.RoundingMode.HALF_UP));
        // This is the decimal exponent of the leading digit: 4 - (-2) - 1 = 5. A rounding carry
        // such as 9.9996 becoming 10.00 is already counted, giving "1.000e+1".
        int exp = bd.precision() - bd.scale() - 1;
        bd = bd.movePointLeft(exp).setScale(rawSig, java.math.RoundingMode.HALF_UP);
        String mantissa = bd.toPlainString();
        return mantissa + "e" + (exp >= 0 ? "+" : "-") + Math.abs(exp);
    }

    static String sciTex(double v) {
        return sciTex(v, 3);
    }

    static String sciTex(double v, int sig) {
        String s = ex(v, sig);
        int ei = s.indexOf('e');
        // The "-" returned for NaN or infinity has no 'e' and passes through unchanged.
        if (ei < 0) return s;
        // The exponent keeps its sign, e.g. "1.235\times10^{+5}".
        return s.substring(0, ei) + "\\times10^{" + s.substring(ei + 1) + "}";
    }

    /** 最小二乘线性回归: 返回 {a, b, r, n}，y = a + b x。 */
    static double[] linFit(double[] x, double[] y) {
        int n = x.length;
        // Fewer than two points gives null.
        if (n < 2) return null;
        double sx = 0, sy = 0, sxy = 0, sx2 = 0, sy2 = 0;
        for (int i = 0; i < n; i++) {
            sx += x[i];
            sy += y[i];
            sxy += x[i] * y[i];
            sx2 += x[i] * x[i];
            sy2 += y[i] * y[i];
        }
        double den = n * sx2 - sx * sx;
        // den is zero when every x is equal, so no slope exists.
        if (den == 0) return null;
        double b = (n * sxy - sx * sy) / den;   // 斜率
        double a = (sy - b * sx) / n;            // 截距
        double r = (n * sy2 - sy * sy);
        double rr = n * sxy - sx * sy;
        double sq = Math.sqrt(den * r);
        // When every y is equal, den*r is zero and r is reported as NaN instead of dividing by
        // zero.
        double corr = sq > 0 ? rr / sq : Double.NaN;
        return new double[]{a, b, corr, n};
    }

    static double mean(java.util.List<Double> v) {
        if (v.isEmpty()) return Double.NaN;
        double s = 0;
        for (int i = 0; i < v.size(); i++) s += v.get(i);
        return s / v.size();
    }

    /** 小数点后位数: 用于让结果与修约后的不确定度保持相同的小数位数。 */
    private static int decOf(String text) {
        int i = text.indexOf('.');
        if (i < 0) return 0;
        // Example: "0.03" gives 2 and "5" gives 0.
        return text.length() - i - 1;
    }

    private static ExpDef wheatstone() {
        ExpDef d = new ExpDef("wheatstone", "惠斯通电桥测电阻", "电磁学");
        d.note = "每组先测第一次平衡（R₀、ΔR、ΔI、I_m），再把 R₀ 与 Rₓ 对调测第二次（R₀′、ΔR′、ΔI′、I_m′）；$R_x=\\sqrt{R_0R_0^{\\prime}}$。\n"
                + "ΔR₀ 按逐位仪器误差限累加后加残余误差；E_R 由四个分量合成。";
        d.fin("各组测量结果");

        d.group("系统参数", 1).f("W_b", "残差系数 b (Ω)", "0.03");

        // 每组 8 个输入：R₀、ΔR₀、ΔI₀、I_m₀、R₀′、ΔR₀′、ΔI₀′、I_m₀′
        String[] WLBL = {"R₀ (Ω)", "ΔR₀ (Ω)", "ΔI₀ (μA)", "Im₀ (μA)",
                "R₀′ (Ω)", "ΔR₀′ (Ω)", "ΔI₀′ (μA)", "Im₀′ (μA)"};
        String[] WKEY = {"R0", "dR0", "dI0", "Im0", "R0p", "dR0p", "dI0p", "Im0p"};
        String[][] WDEF = {
                {"525.3", "5", "6.41", "0.01", "494.5", "5", "6.8", "0.01"},
                {"840.9", "5", "2.78", "0.01", "792.3", "5", "3.01", "0.01"},
                {"3053", "10", "0.43", "0.01", "2869", "10", "0.52", "0.01"},
                {"52211", "200", "0.166", "0.001", "49049", "200", "0.36", "0.001"},
        };
        for (int g = 0; g < 4; g++) {
            ExpDef.Group G = d.group("第 " + (g + 1) + " 组 · 参考 " + WS_REF[g] + " Ω", 2);
            for (int i = 0; i < WLBL.length; i++) G.f("W" + (g + 1) + "_" + WKEY[i], WLBL[i], WDEF[g][i]);
        }
        // The ids w1..w4 must match the keys that calc writes with r.v and r.p.
        for (int g = 0; g < 4; g++) d.out("w" + (g + 1), "参考 " + WS_REF[g] + " Ω");

        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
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
                    // I_m may be left empty, but all six values here must be positive, so gA and
                    // gB never divide by zero.
                    if (!ok(R0) || !ok(R0p) || !ok(dR0) || !ok(dR0p) || !ok(dI0) || !ok(dI0p)) {
                        r.v("w" + g, "数据不完整");
                        r.p("w" + g, "需要 R₀、R₀′、ΔR₀、ΔR₀′、ΔI₀、ΔI₀′ 全部填写。");
                        continue;
                    }
                    // E_R uses ΔR₀ derived from R₀ and b; the entered ΔR₀ only feeds the
                    // sensitivity.
                    double dR0v = Calc.deltaR0Val(R0, b);
                    double dRp0v = Calc.deltaR0Val(R0p, b);
                    // Default group 1: 6.41*525.3/5 ≈ 673.43 μA/Ω.
                    double gA = dI0 * R0 / dR0;               // 灵敏度 S = ΔI·R₀/ΔR₀
                    double gB = dI0p * R0p / dR0p;            // 灵敏度 S′
                    // An empty I_m drops its term from E_R.
                    if (Double.isNaN(im0)) im0 = 0;
                    if (Double.isNaN(im0p)) im0p = 0;
                    // E_R = (1/2)·√[(ΔR₀/(√3·R₀))² + (ΔR₀′/(√3·R₀′))² + (Im/S)² + (Im′/S′)²]
                    double er = 0.5 * Math.sqrt(Math.pow(dR0v / (Math.sqrt(3) * R0), 2)
                            + Math.pow(dRp0v / (Math.sqrt(3) * R0p), 2)
                            + Math.pow(im0 / gA, 2) + Math.pow(im0p / gB, 2));
                    // Default group 1: √(525.3*494.5) ≈ 509.67 Ω.
                    double rx = Math.sqrt(R0 * R0p);           // Rx = √(R₀ R₀′)
                    double unc = rx * er;
                    String urStr = Calc.roundValue(unc);
                    // R_x is printed with as many decimals as the rounded uncertainty has.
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
                    // filled counts only complete groups, so the separator goes before every entry
                    // except the first.
                    if (filled++ > 0) finLine.append("；");
                    finLine.append(WS_REF[g - 1]).append(" Ω → (").append(f(rx, dec)).append(" ± ").append(urStr).append(") Ω");
                }
                r.fin = filled == 0 ? "等待输入..." : finLine.toString();
            }
        };
        return d;
    }

}
