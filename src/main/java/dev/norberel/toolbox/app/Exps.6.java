package dev.norberel.toolbox.app;

public class Exps {

    // RC and RLC series circuit experiment: parameters, measured data, outputs and charts.
    private static ExpDef rlc() {
        ExpDef d = new ExpDef("rlc", "RLC 串联电路稳态特性的研究", "电磁学");
        d.note = "注：原报告最后一列仪器在高频下幅值衰减（$U_S\\approx8\\ \\mathrm{V}$），故该列 $U_R/U_S$ 偏低。\n" +
            "用半功率点（$U_R/U_S=0.707$）确定谐振频率，再与理论值比较。";

        d.fin("谐振参数");
        d.group("RC 串联电路参数", 3)
            .f("RC_R", "R (Ω)", "1000")
            .f("RC_C", "C (μF)", "0.1")
            .f("RC_Us", "U_S (V)", "10");

        double[] rcF = {300, 500, 1000, 1600, 3000, 5000};
        double[] rcUR = {0.9, 3, 5.3, 7.07, 8.9, 9.4};
        double[] rcDt = {-380, -200, -80, -35, -14, -6};
        ExpDef.Group gRc = d.group("RC 测量数据（f / U_R / Δt）", 3);
        // Six RC points; the count must match the 1..6 loops in chartFn and calc, which read the
        // same 1-based keys.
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
        // Seven RLC points; the count must match the 1..7 loops in chartFn and calc.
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
        d.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                for (int i = 1; i <= 6; i++) {
                    double f = in.d("RC_F" + i);
                    double ur = in.d("RC_UR" + i);
                    double dt = in.d("RC_dt" + i);
                    seRc.p(f, ur);
                    // A phase point needs both f and Δt. φ = 2πfΔt with Δt converted from μs to s,
                    // so f=300, Δt=-380 gives about -0.716 rad.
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
                double R = in.d("RC_R", 1000);
                // Non-positive entries fall back to the defaults, so the divisions and square
                // roots below never see zero or a negative value.
                if (R <= 0) R = 1000;
                double C = in.d("RC_C", 0.1);
                if (C <= 0) C = 0.1;
                // C is entered in μF and used in farads. The formula text multiplies by 1e6 to
                // show μF again.
                C *= 1e-6;
                double Us = in.d("RC_Us", 10);
                if (Us <= 0) Us = 10;
                StringBuilder rcR = new StringBuilder();
                double bestDiff = Double.POSITIVE_INFINITY;
                double f0m = Double.NaN;
                for (int i = 1; i <= 6; i++) {
                    double f = in.d("RC_F" + i);
                    double u = in.d("RC_UR" + i);
                    // Missing, non-positive frequencies and negative voltages are skipped. They
                    // neither appear in the listing nor compete for f₀′.
                    if (Double.isNaN(f) || f <= 0 || Double.isNaN(u) || u < 0) continue;
                    double ratio = u / Us;
                    rcR.append("$f=").append(num(f)).append("\\ \\mathrm{Hz}$：$U_R/U_S=").append(f(ratio, 3)).append("$\n");
                    // The RC cutoff is the point whose ratio is nearest 0.707 (1/√2, half power).
                    // Strict < keeps the earlier point on a tie.
                    double diff = Math.abs(ratio - 0.707);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        f0m = f;
                    }
                }
                // With the defaults, 1/(2π·1000·1e-7) ≈ 1591.55 Hz.
                double f0 = 1 / (2 * Math.PI * R * C);
                r.v("rc_f0", "= " + f(f0, 2) + " Hz");
                r.p("rc_f0", "$f_0=\\frac{1}{2\\pi RC}=\\frac{1}{2\\pi\\times" + num(R) + "\\ \\Omega\\times"
                    + f(C * 1e6, 2) + "\\ \\mu\\mathrm{F}}=" + f(f0, 2) + "\\ \\mathrm{Hz}$\n"
                    + "（$U_R/U_S=0.707$ 处）\n\n" + rcR);

                // f0m stays NaN only when no point passed the filter.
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
                L *= 1e-3;
                double Cr = in.d("RLC2_C", 0.01);
                if (Cr <= 0) Cr = 0.01;
                Cr *= 1e-6;
                double Usr = in.d("RLC2_Us", 10);
                if (Usr <= 0) Usr = 10;
                StringBuilder lr = new StringBuilder();
                // Starting at -1 lets any valid point with ratio ≥ 0 win. Strict > keeps the
                // earlier point on a tie.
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
                // With the defaults, LC = 1e-5 H × 1e-8 F = 1e-13 and √LC ≈ 3.16e-7, so f₀ ≈ 503.3
                // kHz.
                double f0r = 1 / (2 * Math.PI * Math.sqrt(L * Cr));
                // With the defaults, √(L/C) = √(1e-5/1e-8) ≈ 31.6 and Q ≈ 31.6/1000 ≈ 0.0316.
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

                // With the defaults, bw ≈ 503.3 kHz / 0.0316 ≈ 15.9 MHz.
                double bw = f0r / Q;
                r.v("rl_bw", "= " + f(bw, 2) + " Hz");
                r.p("rl_bw", "$2\\Delta f_{0.7}=\\frac{f_0}{Q}=\\frac{" + f(f0r, 2) + "}{"
                    + f(Q, 4) + "}=" + f(bw, 2) + "\\ \\mathrm{Hz}$");

                double bwF1 = Double.NaN;
                double bwF2 = Double.NaN;
                double minLow = Double.POSITIVE_INFINITY;
                double minHigh = Double.POSITIVE_INFINITY;
                for (int i = 1; i <= 7; i++) {
                    double f = in.d("RLC_F" + i);
                    double u = in.d("RLC_UR" + i);
                    if (Double.isNaN(f) || f <= 0 || Double.isNaN(u) || u < 0) continue;
                    double ratio = u / Usr;
                    // Points are split at the measured peak f0mR. A point exactly at the peak
                    // belongs to neither side, and without a peak both sides stay empty.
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
                // Both half-power points are needed. Otherwise both bandwidth outputs show "-".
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

                // The summary rounds Q to 2 decimals, while rl_q shows 4.
                r.fin = "RC f₀ = " + f(f0, 2) + " Hz；RLC f₀ = " + f(f0r, 2) + " Hz，Q = " + f(Q, 2);
            }
        };
        return d;
    }

}
