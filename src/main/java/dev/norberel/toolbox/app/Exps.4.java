package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Exps {

    // ════════════════════════════════════════════════════════
    //  实验目录
    // ════════════════════════════════════════════════════════
    private static ExpDef galvanometer() {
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
        // Field keys are built as prefix plus index. calc and chartFn read them back with the same
        // scheme.
        ExpDef.Group gI = e.group("表2 · 电流表校准（I 标′，mA）", 3);
        for (int i = 0; i < ICAL_REF.length; i++)
            gI.f("G_Ical" + i, "改 " + f(i * 0.5, 1), num(ICAL_REF[i]));
        e.group("表2 补充", 1).f("G_R2real", "实测分流电阻 R₂ (Ω)", "39.3");

        // ── 表3：1.5 V 电压表校准（读标准表 U 读数，V）──
        final double[] UCAL_REF = {0.0, 0.15, 0.298, 0.446, 0.595, 0.74, 0.89, 1.043, 1.203, 1.349, 1.5};
        ExpDef.Group gU = e.group("表3 · 电压表校准（U 标′，V）", 3);
        for (int i = 0; i < UCAL_REF.length; i++)
            gU.f("G_Ucal" + i, "改 " + f(Math.round(i * 0.15 * 100) / 100.0, 2), num(UCAL_REF[i]));
        e.group("表3 补充", 1).f("G_RMreal", "实测分压电阻 R_M (Ω)", "1336.8");

        // ── 表4：欧姆表刻度（指针格数）──
        final int[] RX_VALS = {0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
                               2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, -1}; // -1 = ∞
        final double[] DIAL_DEF = {100, 94, 88, 83, 79, 75, 71, 68, 65, 63, 60,
                                   43, 33, 27, 23, 20, 18, 16, 14, 13, 0};
        ExpDef.Group gDial = e.group("表4 · 欧姆表刻度（指针格数）", 3);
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

        e.chartFn = in -> {
            for (int i = 0; i < ICAL_REF.length; i++) {
                double iStd = in.d("G_Ical" + i);
                // X is the nominal reading of the converted meter and Y its deviation from the
                // standard. Rows left empty (NaN) are skipped.
                if (!Double.isNaN(iStd)) e.charts.get(0).series.get(0).p(i * 0.5, i * 0.5 - iStd);
                double uStd = in.d("G_Ucal" + i);
                if (!Double.isNaN(uStd)) e.charts.get(1).series.get(0).p(i * 0.15, i * 0.15 - uStd);
            }
        };

        e.calc = (in, r) -> {
            double Ig = in.d("G_Ig", 1.0);
            // I_g is entered in mA but the resistance formulas need amperes.
            double Igv = Ig / 1000.0;
            double Ks = in.d("G_Ks", 0.5);
            double a = in.d("G_a", 100.0);
            double E = in.d("G_E", 1.5);
            double Is = in.d("G_Is", 20.0);
            double Us = in.d("G_Us", 2.0);
            double RgVal = in.d("G_Rbox");
            if (Double.isNaN(RgVal)) RgVal = Double.NaN;
            final double Iv = 5.0;
            final double Um = 1.5;

            // ── 扩程倍数与分流/分压电阻，欧姆表中值电阻 ──
            double ratio = Iv / Ig;
            // Full deflection at zero external resistance means R中 = E/I_g. Example: 1.5 V / 0.001
            // A = 1500 Ω.
            double Rz = E / Igv;
            double R2t = Double.NaN, RMt = Double.NaN;
            // The ratio > 1 check keeps n−1 positive, so R₂ is never a division by zero or a
            // negative value.
            if (!Double.isNaN(RgVal) && ratio > 1) {
                double n = ratio;
                // Example: R_g=156.5, n=5 gives R₂=39.125 Ω.
                R2t = RgVal / (n - 1);          // R₂ = Rg/(n−1)
                // Example: 1.5/0.001 − 156.5 = 1343.5 Ω.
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
            double r2t2 = Double.isNaN(RgVal) ? Double.NaN : RgVal / (ratio - 1);
            double RMt2 = Double.isNaN(RgVal) ? Double.NaN : Um / Igv - RgVal;
            r.v("g_ith", Double.isNaN(r2t2) ? "—" : "实测 " + num(R2m) + " / 理论 " + f(r2t2, 2) + " Ω");
            r.p("g_ith", "理论 $R_2=\\frac{R_g}{n-1}=" + (Double.isNaN(r2t2) ? "-" : f(r2t2, 2)) + "\\ \\Omega$\n实测 $R_2=" + num(R2m) + "\\ \\Omega$");
            r.v("g_uth", Double.isNaN(RMt2) ? "—" : "实测 " + num(RMm) + " / 理论 " + f(RMt2, 2) + " Ω");
            r.p("g_uth", "理论 $R_M=\\frac{U}{I_g}-R_g=" + (Double.isNaN(RMt2) ? "-" : f(RMt2, 2)) + "\\ \\Omega$\n实测 $R_M=" + num(RMm) + "\\ \\Omega$");

            // ── 电流表校准（ΔI=I−I标，最大 mA）──
            double maxDI = 0; int nI = 0;
            StringBuilder iStr = new StringBuilder(); double iK = 0;
            // The bound 10 assumes the 11 entries of ICAL_REF and UCAL_REF. Resizing those tables
            // requires changing both loops.
            for (int i = 0; i <= 10; i++) {
                double iRef = i * 0.5, iStd = in.d("G_Ical" + i);
                // ΔI is nominal minus standard reading, the same sign the correction curve plots.
                if (!Double.isNaN(iStd)) { double di = iRef - iStd; maxDI = Math.max(maxDI, Math.abs(di)); nI++;
                    if (iStr.length() > 0) iStr.append("\n");
                    iStr.append("点").append(i + 1).append("：$\\Delta I=").append(f(iRef, 1)).append("-").append(f(iStd, 3))
                        .append("=").append(f(di, 3)).append("\\ \\mathrm{mA}$"); }
            }
            if (nI > 0) {
                double dI1 = Ks * Is / 100;
                double dI2 = Math.sqrt(dI1 * dI1 + maxDI * maxDI);
                // K′ is the combined error as a percentage of the 5 mA range. Example:
                // ΔI′=0.5·20/100=0.1 mA and max ΔI=0.03 give ΔI″≈0.1044 mA and K′≈2.09.
                iK = dI2 / 5 * 100;
                r.v("g_Im", "ΔI′ = " + f(dI1, 3) + " mA，ΔI″ = " + f(dI2, 3) + " mA，K′ = " + f(iK, 2) + " 级（" + grade(iK) + " 级）");
                r.p("g_Im", iStr + "\n\n$\\Delta I^{\\prime}=\\frac{K_s\\cdot I_s}{100}=\\frac{" + num(Ks) + "\\times" + num(Is) + "}{100}=" + f(dI1, 3) + "\\ \\mathrm{mA}$\n$\\Delta I^{\\prime\\prime}=\\sqrt{\\Delta I^{\\prime 2}+\\Delta I_{max}^{2}}=\\sqrt{" + f(dI1, 3) + "^2+" + f(maxDI, 3) + "^2}=" + f(dI2, 3) + "\\ \\mathrm{mA}$\n$K^{\\prime}=\\frac{\\Delta I^{\\prime\\prime}}{I}\\times100=" + f(iK, 2) + "$ 级（标准等级 " + grade(iK) + " 级）\n$S_I=\\frac{a}{I}=\\frac{" + num(a) + "}{" + num(Iv) + "}=" + f(a / Iv, 1) + "$ 格/mA");
            } else { r.v("g_Im", "-"); r.p("g_Im", "请输入表2的 I 标′ 校准数据"); iK = 0; }

            // ── 电压表校准（ΔU=U−U标，最大 V）──
            double maxDU = 0; int nU = 0;
            StringBuilder uStr = new StringBuilder(); double uK = 0;
            for (int i = 0; i <= 10; i++) {
                // Rounds to two decimals so nominal values like 0.45 match the table labels
                // exactly, not a float such as 0.44999.
                double uRef = Math.round(i * 0.15 * 100) / 100.0, uStd = in.d("G_Ucal" + i);
                if (!Double.isNaN(uStd)) { double dU = uRef - uStd; maxDU = Math.max(maxDU, Math.abs(dU)); nU++;
                    if (uStr.length() > 0) uStr.append("\n");
                    uStr.append("点").append(i + 1).append("：$\\Delta U=").append(f(uRef, 2)).append("-").append(f(uStd, 3))
                        .append("=").append(f(dU, 3)).append("\\ \\mathrm{V}$"); }
            }
            if (nU > 0) {
                double dU1 = Ks * Us / 100;
                double dU2 = Math.sqrt(dU1 * dU1 + maxDU * maxDU);
                // Same grading against the 1.5 V range. With K_s=0.5 and U_s=2, ΔU′=0.01 V.
                uK = dU2 / 1.5 * 100;
                r.v("g_Um", "ΔU′ = " + f(dU1, 4) + " V，ΔU″ = " + f(dU2, 4) + " V，K′ = " + f(uK, 2) + " 级（" + grade(uK) + " 级）");
                r.p("g_Um", uStr + "\n\n$\\Delta U^{\\prime}=\\frac{K_s\\cdot U_s}{100}=" + f(dU1, 4) + "\\ \\mathrm{V}$\n$\\Delta U^{\\prime\\prime}=\\sqrt{\\Delta U^{\\prime 2}+\\Delta U_{max}^{2}}=\\sqrt{" + f(dU1, 4) + "^2+" + f(maxDU, 4) + "^2}=" + f(dU2, 4) + "\\ \\mathrm{V}$\n$K^{\\prime}=\\frac{\\Delta U^{\\prime\\prime}}{U}\\times100=" + f(uK, 2) + "$ 级（标准等级 " + grade(uK) + " 级）\n$S_V=\\frac{a}{U}=\\frac{" + num(a) + "}{" + num(1.5) + "}=" + f(a / 1.5, 1) + "$ 格/V");
            } else { r.v("g_Um", "-"); r.p("g_Um", "请输入表3的 U 标′ 校准数据"); uK = 0; }

            // ── 欧姆表实测中值电阻 ──
            // p=d/a 反算 R 中 = p·R_x/(1−p)；排除 p 接近 0 和 1 的点；取中位数
            List<Double> ants = new ArrayList<>();
            for (int i = 0; i < RX_VALS.length; i++) {
                double d = in.d("G_d" + i);
                double rx = RX_VALS[i];
                // The a > 0 check prevents dividing by a zero scale count.
                if (!Double.isNaN(d) && a > 0) {
                    double p = d / a;
                    // Clamps p to [0, 1] so a reading above a or below 0 cannot give a negative
                    // resistance.
                    p = Math.min(1, Math.max(0, p));
                    // Skips the 0 Ω and ∞ (−1) rows, which carry no resistance information. Also
                    // skips pointer ratios at the ends, where p/(1−p) collapses to 0 or blows up.
                    if (rx > 0 && p > 0.001 && p < 0.999) {
                        // Inverts the ohmmeter scale d/a = R中/(R中+R_x). Example: R_x=100, d=94,
                        // a=100 gives p=0.94 and R中 = 100·0.94/0.06 ≈ 1566.7 Ω, against the
                        // theoretical 1500 Ω.
                        ants.add(rx * p / (1 - p));
                    }
                }
            }
            if (ants.isEmpty()) {
                r.v("g_Rzm", "—"); r.p("g_Rzm", "填入表4的指针格数后自动反算");
            } else {
                Collections.sort(ants);
                // For an even count this takes the upper of the two middle values, not their mean.
                double Rzm = ants.get(ants.size() / 2);
                r.v("g_Rzm", "= " + f(Rzm, 1) + " Ω（" + ants.size() + " 点中位数）");
                StringBuilder rs = new StringBuilder("由各点 $R_{中}=\\frac{R_x\\cdot p}{1-p}$（$p=d/a$）反算：\n(");
                for (int i = 0; i < ants.size(); i++) { if (i > 0) rs.append(", "); rs.append(f(ants.get(i), 0)); }
                rs.append(") $\\Omega$\n取中位数 $=").append(f(Rzm, 1)).append("\\ \\Omega$");
                r.p("g_Rzm", rs.toString());
            }

            // A summary is shown once either calibration table has at least one reading.
            if (nI > 0 || nU > 0) {
                r.fin = "改装完成：电流表 " + (nI > 0 ? f(iK, 2) + " 级" : "—")
                    + "，电压表 " + (nU > 0 ? f(uK, 2) + " 级" : "—");
            } else r.fin = "等待输入...";
        };
        return e;
    }

}
