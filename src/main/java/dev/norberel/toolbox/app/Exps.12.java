package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.List;

public class Exps {

    /* ===== 光栅：双栏（度+分），程序自动换算 ===== */
    private static ExpDef grating() {
        ExpDef e = new ExpDef("grating", "用光栅特性测量光谱波长", "光学");
        e.note = "角度按「度」「分」两栏填，程序自动合成 度+分/60。";
        e.fin("光栅结果");
        e.group("系统参数", 2)
                .f("GR_k", "衍射级次 k", "1")
                .f("GR_dy", "游标分度值 Δ仪 (′)", "4")
                .f("GR_lamNa", "钠黄光波长 λ钠 (nm)", "589.3")
                .f("GR_N", "光栅刻线数 N (条/mm)", "300");
        String[] r = {"1", "2", "3", "4", "5"};
        double[] a1 = {192, 192, 192, 192, 192};
        double[] a1m = {0, 0, 0, 0, 4};
        double[] a0 = {202, 202, 202, 202, 202};
        double[] a0m = {16, 12, 16, 16, 16};
        double[] aM = {212, 212, 212, 212, 212};
        double[] aMm = {20, 24, 20, 20, 16};
        ExpDef.Group g = e.group("实验一 · 钠灯（求光栅常数 d）", 3);
        for (int i = 0; i < 5; i++) {
            // Keys follow GR_a{row}{p|z|n}{d|m}. project() and grDeg() rebuild exactly this
            // pattern, so renaming one side breaks the lookup.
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
                double kd = in.d("GR_k");
                // Missing or non-positive parameters fall back to the same defaults the form
                // shows.
                if (Double.isNaN(kd) || kd <= 0)
                    kd = 1;
                double dyM = in.d("GR_dy");
                if (Double.isNaN(dyM) || dyM <= 0)
                    dyM = 4;
                double lamNaD = in.d("GR_lamNa");
                if (Double.isNaN(lamNaD) || lamNaD <= 0)
                    lamNaD = 589.3;
                double Nn = in.d("GR_N");
                if (Double.isNaN(Nn) || Nn <= 0)
                    Nn = 300;
                double kk = kd;
                double dyman = dyM;
                double lamNa = lamNaD;
                double Nl = Nn;
                // The grating constant in nm comes from lines per mm. With N = 300, d = 1e6/300 ≈
                // 3333.33 nm.
                double dConst = 1e6 / Nl;
                // Δ仪 is given in arc-minutes. It is turned into degrees, then radians, then
                // divided by √3. With the default 4′: 4/60° ≈ 1.164e-3 rad, and divided by √3 that
                // is ≈ 6.72e-4 rad.
                double ud = dyman / 60.0 * (Math.PI / 180.0) / Math.sqrt(3.0);
                project(in, res, "a", kk, dConst, ud, lamNa, Nl, dyman, true);
                project(in, res, "b", kk, dConst, ud, lamNa, Nl, dyman, false);
                // Result values start with "= ", which is stripped here. "—" appears only when a
                // key was never written.
                res.fin = "d = " + (res.vals.containsKey("gr_a_d") ? res.vals.get("gr_a_d").replace("= ", "") : "—")
                        + "，λ = "
                        + (res.vals.containsKey("gr_b_lam") ? res.vals.get("gr_b_lam").replace("= ", "") : "—");
            }
        };
        return e;
    }

    private static void project(ExpDef.In in, ExpDef.Res r, String p, double kk, double dConst, double ud, double lamNa,
            double Nl, double dyman, boolean linA) {
        List<Double> th = new ArrayList<>();
        StringBuilder proc = new StringBuilder("$\\theta_{+1}=|\\alpha_0-\\alpha_{+1}|$，$\\theta_{-1}=|\\alpha_0-\\alpha_{-1}|$，"
                + "$\\theta=\\frac{\\theta_{+1}+\\theta_{-1}}{2}$：\n");
        for (int i = 1; i <= 5; i++) {
            double dp = grDeg(in, "GR_" + p + i + "p");
            double dz = grDeg(in, "GR_" + p + i + "z");
            double dn = grDeg(in, "GR_" + p + i + "n");
            // A row counts only if all six degree and minute cells parse. Partly filled rows are
            // skipped, and n counts complete rows only.
            if (Double.isNaN(dp) || Double.isNaN(dz) || Double.isNaN(dn))
                continue;
            // Taking the absolute value makes the result independent of which side of α₀ each
            // reading lies. With the defaults, |202°16′−192°0′| = 10°16′ and |202°16′−212°20′| =
            // 10°4′, so θ = 10°10′.
            double tp = Math.abs(dz - dp);
            double tn = Math.abs(dz - dn);
            double ti = (tp + tn) / 2.0;
            th.add(ti);
            proc.append("第").append(i).append("次：$\\theta_{+1}=").append(grTex(tp)).append("$，$\\theta_{-1}=")
                    .append(grTex(tn)).append("$，$\\theta=").append(grTex(ti)).append("$\n");
        }
        String pre = "gr_" + p + "_";
        int n = th.size();
        // With fewer than two complete rows, every output key for this experiment is set to "-".
        // This means the summary and the display never hit a missing key.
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
        double sr = s * Math.PI / 180.0;
        // U_A and U_B are both in radians here, so they can be combined. U_θ must stay in radians
        // for the d and λ propagation below.
        double ut = Math.sqrt(sr * sr + ud * ud);
        double yb = tb * Math.PI / 180.0;

        r.v(pre + "th", "= " + grFmt(tb) + "（" + f(tb, 4) + "°）");
        proc.append("\n$\\bar\\theta=").append(grTex(tb)).append("$（$").append(f(tb, 4))
                .append("^{\\circ}$）");
        r.p(pre + "th", proc.toString());
        r.v(pre + "u", "= " + ex(ut, 3) + " rad");
        r.p(pre + "u",
                "$U_A=\\sqrt{\\frac{\\sum(\\theta_i-\\bar\\theta)^2}{n(n-1)}}=" + f(s, 5)
                        + "^{\\circ}=" + sciTex(sr) + "\\ \\mathrm{rad}$\n$U_B=\\frac{\\Delta_{仪}}{\\sqrt{3}}=\\frac{"
                        + num(dyman) + "^{\\prime}}{\\sqrt{3}}=" + sciTex(ud) + "\\ \\mathrm{rad}$\n$U_\\theta=\\sqrt{U_A^2+U_B^2}="
                        + sciTex(ut) + "\\ \\mathrm{rad}$");

        if (linA) {
            double dv = kk * lamNa / Math.sin(yb);
            double cot = Math.cos(yb) / Math.sin(yb);
            // U_d = |∂d/∂θ|·U_θ = d·cotθ·U_θ.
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
            // A zero d would divide by zero. NaN is shown as "-".
            double ed = Math.abs(dv) > 0 ? udd / dv * 100.0 : Double.NaN;
            r.v(pre + "E", Double.isNaN(ed) ? "-" : "= " + f(ed, 2) + " %");
            r.p(pre + "E", "$E_d=\\frac{U_d}{d}\\times100\\%=\\frac{" + f(udd, 2) + "}{"
                    + f(dv, 2) + "}\\times100\\%=" + f(ed, 2) + "\\%$");
        } else {
            double lam = Math.sin(yb) * dConst / kk;
            // U_λ = (d/k)·cosθ·U_θ, the derivative of λ = d·sinθ/k.
            double ul = dConst / kk * Math.cos(yb) * ut;
            r.v(pre + "lam", "= " + f(lam, 2) + " nm");
            r.p(pre + "lam",
                    "$d=\\frac{1}{N}=\\frac{1}{" + num(Nl) + "}\\ \\mathrm{mm}=" + f(dConst, 2)
                            + "\\ \\mathrm{nm}$\n$\\lambda=\\frac{d\\sin\\bar\\theta}{k}=\\frac{" + f(dConst, 2)
                            + "\\times\\sin " + grTex(tb) + "}{" + num(kk) + "}=" + f(lam, 2)
                            + "\\ \\mathrm{nm}$");
            r.v(pre + "ul", "= " + f(ul, 2) + " nm");
            r.p(pre + "ul", "$U_\\lambda=\\frac{d}{k}\\cos\\bar\\theta\\,U_\\theta=\\frac{" + f(dConst, 2)
                    + "}{" + num(kk) + "}\\times" + f(Math.cos(yb), 4) + "\\times" + sciTex(ut) + "="
                    + f(ul, 2) + "\\ \\mathrm{nm}$");
            double elam = Math.abs(lam) > 0 ? ul / lam * 100.0 : Double.NaN;
            r.v(pre + "E", Double.isNaN(elam) ? "-" : "= " + f(elam, 2) + " %");
            r.p(pre + "E", "$E_\\lambda=\\frac{U_\\lambda}{\\lambda}\\times100\\%=\\frac{" + f(ul, 2) + "}{"
                    + f(lam, 2) + "}\\times100\\%=" + f(elam, 2) + "\\%$");
        }
    }

    private static double grDeg(ExpDef.In in, String pre) {
        // Both columns are required. Minutes are not range-checked, so 70′ simply adds 1.1667°.
        double d = in.d(pre + "d"), m = in.d(pre + "m");
        if (Double.isNaN(d) || Double.isNaN(m))
            return Double.NaN;
        return d + m / 60.0;
    }

    private static String grTex(double v) {
        if (!isFin(d0(v)))
            return "-";
        // Rounds to whole arc-minutes before splitting, so 10.1667° becomes 610′ and prints as
        // 10°10′. The sign is taken off first so that the division and modulo work on a
        // non-negative count.
        long mv = Math.round(v * 60.0);
        String sg = mv < 0 ? "-" : "";
        long am = Math.abs(mv);
        return sg + (am / 60) + "^{\\circ}" + (am % 60) + "^{\\prime}";
    }

    private static String grFmt(double v) {
        if (!isFin(d0(v)))
            return "—";
        long mv = Math.round(v * 60.0);
        // This is the plain-text twin of grTex. It uses a typographic minus and the ° and ′
        // characters instead of LaTeX.
        String sg = mv < 0 ? "−" : "";
        long am = Math.abs(mv);
        return sg + (am / 60) + "°" + (am % 60) + "′";
    }

}
