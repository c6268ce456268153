package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

public class Exps {

    /** 经典动力学（6 组）：s、v₀、v、t、a + θ、A */
    private static ExpDef dynamics() {
        ExpDef D = new ExpDef("dynamics", "经典动力学实验", "力学");
        D.note = "滑块每次从导轨同一位置释放；"
                + "$s_i=P_i-P_0$ 为两光电门间距，$v_0$、$v_i$、$t_i$、$a_i$ 由测试仪读出"
                + "（每测一次前按「开始」，显示 t₁→v₁→t₂→v₂→t₃→ā）。\n"
                + "m标 见滑块标签；各量化为国际单位；测试仪勿更改「功能」参数；实验完成后滑块从导轨取出。\n"
                + "表1 用 v–t 与 S/t–t 两种拟合求加速度；表2 用逐差法求 g 并拟合滑块质量。";
        D.fin("实验结果");

        D.group("系统参数", 2).f("DYN_m", "滑块标准质量 m标 (g)", "449").f("DYN_g", "当地重力加速度 g标 (m/s²)", "9.7988");
        // 表1 原始数据
        double[] s  = {20.00, 30.00, 40.00, 50.00, 60.00, 70.00};
        double[] v0 = {36.33, 36.37, 36.25, 36.50, 35.86, 36.57};
        double[] v  = {56.63, 63.97, 70.38, 75.94, 81.30, 86.93};
        double[] t  = {437.42, 603.51, 755.05, 884.41, 1013.00, 1125.72};
        double[] a  = {46.40, 45.73, 45.20, 44.60, 44.85, 44.73};
        ExpDef.Group t1 = D.group("表1 · 匀变速直线运动（s / v₀ / v / t / a）", 2);
        // These keys must match the names read back in chartFn and calc; row numbers start at 1.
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
                // Rows with a missing or non-positive time are skipped, so a partly filled table
                // still plots.
                if (Double.isNaN(ti) || ti <= 0) continue;
                // Chart indices 0 and 1 follow the order in which the charts are declared above.
                if (!Double.isNaN(si) && si > 0) D.charts.get(0).series.get(0).p(ti, si);
                if (!Double.isNaN(vi) && vi > 0) D.charts.get(1).series.get(0).p(ti, vi);
            }
        };

        D.calc = (in, r) -> {
            double g = in.d("DYN_g");
            // A blank or non-positive g falls back to the same value the field is pre-filled with,
            // so the force and E_g never divide by or multiply with an invalid g.
            if (Double.isNaN(g) || g <= 0) g = 9.7988;
            double m标 = in.d("DYN_m");
            // The mass default likewise matches the pre-filled label mass in grams.
            if (Double.isNaN(m标) || m标 <= 0) m标 = 449;
            List<Double> v0s = new ArrayList<>(), as = new ArrayList<>();
            List<double[]> vtPts = new ArrayList<>(), stPts = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double si = in.d("DYN_s" + i), v0i = in.d("DYN_v0" + i), vi = in.d("DYN_v" + i),
                       ti = in.d("DYN_t" + i), ai = in.d("DYN_a" + i);
                // s is in cm and t in ms, so ×1000 gives S/t in cm/s. For example, 20.00 / 437.42
                // × 1000 ≈ 45.72 cm/s.
                if (!Double.isNaN(si) && si > 0 && !Double.isNaN(ti) && ti > 0) stPts.add(new double[]{ti, si / ti * 1000.0});
                if (!Double.isNaN(ti) && ti > 0 && !Double.isNaN(vi) && vi > 0) vtPts.add(new double[]{ti, vi});
                if (!Double.isNaN(v0i) && v0i > 0) v0s.add(v0i);
                if (!Double.isNaN(ai) && ai > 0) as.add(ai);
            }
            // Empty lists give NaN rather than a mean, so the outputs below print "-".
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
            // fitOf's array is read as intercept, slope, r and point count. A null result means
            // there were too few usable points, and the outputs show a placeholder.
            if (vt != null) {
                // The slope is in cm/s per ms; ×1000 converts it to cm/s².
                double aV = 1000 * vt[1];
                r.v("dyn_vt", "a = " + Exps.f(aV, 2) + " cm/s²，v₀ = " + Exps.f(vt[0], 2) + " cm/s，r = " + Exps.f(vt[2], 5));
                // Relative error compares the fit against the instrument readings. It becomes NaN,
                // printed as a dash, when there is no valid average to divide by.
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
                // S/t = v₀ + ½at, so the slope per ms is a/2, and a = 2 × 1000 × slope.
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
                // A row is used only when both θ and a are present and positive, so sins, accs and
                // forces stay aligned by index.
                if (Double.isNaN(ti) || ti <= 0 || Double.isNaN(Ai) || Ai <= 0) continue;
                // θ is entered in degrees and a in cm/s². They become radians and m/s² here so
                // that F = m(kg)·g·sinθ comes out in newtons. For example, 0.449 × 9.7988 ×
                // sin1.5° ≈ 0.1152 N.
                double sinX = Math.sin(ti * Math.PI / 180.0), acc = Ai / 100.0;
                sins.add(sinX); accs.add(acc); forces.add((m标 / 1000.0) * g * sinX);
            }
            double gBar = Double.NaN, eG = Double.NaN, massFit = Double.NaN, rCorr = Double.NaN;
            int n2 = sins.size();
            if (n2 == 6) {
                // Successive differences pair rows 4–6 against rows 1–3, so the rows must be
                // entered in increasing angle order. n2 == 6 guarantees no row was skipped and
                // shifted. With the defaults, (1.2277 − 0.8064) / (0.14132 − 0.09423) ≈ 8.95 m/s².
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
            // The mass fit needs only two valid rows, unlike the successive-difference method.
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
                double AF = sumAF / n2, A2m = sumA2 / n2, F2m = sumF2 / n2;
                double ab = abar * Fbar, a2 = abar * abar, f2 = Fbar * Fbar, a2m = sumA2 / n2;
                // This is the least-squares slope of F against a, written with means. If every a
                // is equal, the denominator is zero and the mass stays NaN, shown as "-".
                massFit = (a2 - a2m) != 0 ? (ab - AF) / (a2 - a2m) : Double.NaN;
                double den = Math.sqrt((A2m - a2) * (F2m - f2));
                // den is zero when all a or all F are equal, so r stays NaN instead of dividing by
                // zero.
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
            // The summary covers only table 2 results. Table 1 fits alone leave it on the waiting
            // text.
            if (Double.isNaN(gBar) && Double.isNaN(massFit)) { r.fin = "等待输入..."; return; }
            StringBuilder S = new StringBuilder();
            if (!Double.isNaN(gBar)) { S.append("ḡ = ").append(Exps.f(gBar, 4)).append(" m/s²"); if (!Double.isNaN(eG)) S.append("（E_g = ").append(Exps.f(eG, 2)).append(" %）"); }
            if (!Double.isNaN(massFit)) { if (S.length() > 0) S.append("；"); S.append("m̄ ≈ ").append(Exps.f(massFit * 1000, 1)).append(" g").append("（r = ").append(Double.isNaN(rCorr) ? "—" : Exps.f(rCorr, 4)).append("）"); }
            r.fin = S.toString();
        };
        return D;
    }

}
