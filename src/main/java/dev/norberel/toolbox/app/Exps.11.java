package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

public class Exps {

    // Returns NaN unless the first and third inputs are positive and f1 is negative.
    private static double jof(double massG, double lenMm, double stepCm, double f1, double f2) {
        if (!isFin(massG) || massG <= 0 || !isFin(stepCm) || stepCm <= 0 || !isFin(f1) || f1 >= 0) {
            return Double.NaN;
        }
        double lenM = lenMm / 1000.0;
        // stepCm > 0 and f1 < 0 keep the divisor positive. lenMm and f2 are not checked, so NaN in
        // either passes straight through.
        return (massG / 1000.0) * lenM * (f2 - lenM * stepCm) / (stepCm - f1);
    }

    private static boolean isFin(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static String scr(double value) {
        // The value is multiplied by 1000 to go with the 10⁻³ suffix; 0.0025 kg·m² is shown as 2.5
        // in those units.
        return f(value * 1000.0, 4) + "×10⁻³ kg·m²";
    }

    private static String scx(double value) {
        // LaTeX form of scr; keep the scaling the same in both.
        return f(value * 1000.0, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}";
    }

    /** 声速的测定：驻波法、相位比较法、时差法。 */
    private static ExpDef sound() {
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
        e.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                int n = 0;
                double sx = 0, sy = 0, sxx = 0, sxy = 0;
                double[] xa = new double[12], ya = new double[12];
                for (int i = 1; i <= 12; i++) {
                    double zi = in.d("SND_z" + i);
                    // Skipped entries keep their original index i as x, so gaps do not shift the
                    // later points.
                    if (Double.isNaN(zi) || zi <= 0) continue;
                    xa[n] = i; ya[n] = zi;
                    sx += i; sy += zi; sxx += i * i; sxy += i * zi; n++;
                }
                // At least two points are needed for the slope denominator to be non-zero.
                if (n < 2) return;
                double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
                double intercept = (sy - slope * sx) / n;
                // Points go to the first chart: series 0 is the measured data and series 1 the
                // fitted line, in the order they were added.
                for (int i = 0; i < n; i++) e.charts.get(0).series.get(0).p(xa[i], ya[i]);
                // The fitted line is always drawn across the full range n = 1 to 12, whatever
                // points were missing.
                e.charts.get(0).series.get(1).p(1.0, intercept + slope * 1.0);
                e.charts.get(0).series.get(1).p(12.0, intercept + slope * 12.0);
            }
        };

        // ---- 计算 ----
        e.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                double freq = in.d("SND_f");
                // A blank or non-positive frequency falls back to the default 35.53 kHz instead of
                // blanking all three velocities.
                if (Double.isNaN(freq) || freq <= 0) freq = 35.53;
                // 驻波法：12 个波腹位置
                List<Double> zl = new ArrayList<>();
                for (int i = 1; i <= 12; i++) {
                    double v = in.d("SND_z" + i);
                    if (!Double.isNaN(v) && v > 0) zl.add(v);
                }
                // The differencing pairs entries by index, so it runs only when every one of the
                // 12 positions is present and positive.
                if (zl.size() == 12) Exps.chafia(r, zl, freq, "snd_z_lam", "snd_z_v", "snd_z_u", "驻波法");
                else {
                    r.v("snd_z_lam", zl.isEmpty() ? "-" : "已填 " + zl.size() + "/12");
                    r.v("snd_z_v", "-");
                    r.v("snd_z_u", "-");
                    r.p("snd_z_lam", "填满 12 个波腹位置后自动逐差");
                }
                // 相位比较法：正/反各 6
                List<Double> pl = new ArrayList<>();
                // Positive values are added as p1, pf1, p2, pf2, …, so in-phase and anti-phase
                // positions alternate λ/2 apart. Only a full list of 12 keeps that spacing, so a
                // partial list is reported as a count.
                for (int i = 1; i <= 6; i++) {
                    double a = in.d("SND_p" + i), b = in.d("SND_pf" + i);
                    if (!Double.isNaN(a) && a > 0) pl.add(a);
                    if (!Double.isNaN(b) && b > 0) pl.add(b);
                }
                if (pl.size() == 12) Exps.chafia(r, pl, freq, "snd_p_lam", "snd_p_v", "snd_p_u", "相位法");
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
                    // Points are stored as {t, x}, so the fit gives x as a function of t. fit[0]
                    // is the intercept a, fit[1] the slope K and fit[2] r.
                    pts.add(new double[]{vt, vx});
                }
                double[] fit = Exps.fitOf(pts);
                if (fit != null) {
                    int n = pts.size();
                    r.v("snd_t_k", "= " + Exps.f(fit[1], 5) + " mm/μs");
                    // K is in mm/μs; 1 mm/μs equals 1000 m/s.
                    r.v("snd_t_v", "= " + Exps.f(fit[1] * 1000, 2) + " m/s");
                    r.v("snd_t_a", "= " + Exps.f(fit[0], 2) + " mm");
                    r.v("snd_t_r", "= " + Exps.f(fit[2], 6));
                    // The sums are recomputed here only to print the step-by-step working.
                    double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
                    for (int i = 0; i < n; i++) {
                        double t = pts.get(i)[0], x = pts.get(i)[1];
                        sx += t; sy += x; sxx += t * t; sxy += t * x; syy += x * x;
                    }
                    double den = n * sxx - sx * sx, num = n * sxy - sx * sy;
                    double k = num / den;
                    // rd is zero when all t or all x values coincide, which makes rr non-finite.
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
                    // The summary line is set only when the timing fit exists. Otherwise it stays
                    // at the waiting text, even if the other two methods produced results.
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

    private static void chafia(ExpDef.Res r, List<Double> v, double freq, String k1, String k2, String k3, String tag) {
        int m = 6;
        double[] d = new double[m];
        double sum = 0;
        for (int i = 0; i < m; i++) {
            // Entries i and i+6 are six list positions apart. Neighbouring positions differ by
            // λ/2, so each difference spans 3λ. This needs at least 12 entries, in order.
            d[i] = v.get(i + m) - v.get(i);
            sum += d[i];
        }
        double ds = sum / m;
        // Each difference holds three wavelengths, so the mean is divided by 3. With the default
        // antinode positions, Δ ≈ 29.626 mm, λ ≈ 9.875 mm and v ≈ 350.9 m/s.
        double lam = ds / 3.0;
        // mm times kHz gives m/s directly, so no unit factor is needed.
        double vv = lam * freq;
        double ss = 0;
        for (int i = 0; i < m; i++) ss += (d[i] - ds) * (d[i] - ds);
        // Sample standard deviation with m − 1 = 5 degrees of freedom, so m must stay above 1.
        double sd = Math.sqrt(ss / (m - 1));
        double sa = sd / Math.sqrt(m);
        double ub = sa / 3.0;
        // Only the type-A spread of the six differences is carried through, scaled by the same /3
        // and ×f as the value itself.
        double uv = freq * ub;
        r.v(k1, "= " + f(lam, 4) + " mm");
        // The formula text hardcodes 6 and 3; keep it in sync with m and the /3 above.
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
                + "$U_\\lambda=\\frac{U_\\Delta}{3}=" + f(ub, 4) + "\\ \\mathrm{mm}$\n"
                + "$U_v=fU_\\lambda=" + f(freq, 3) + "\\times" + f(ub, 4) + "=" + f(uv, 2) + "\\ \\mathrm{m/s}$（仅 A 类）\n"
                + "结果：$v=(" + f(vv, 1) + "\\pm" + f(uv, 1) + ")\\ \\mathrm{m/s}$，"
                + "相对不确定度 $" + f(uv / vv * 100, 2) + "\\%$");
    }

}
