package dev.norberel.toolbox.app;
import java.util.List;

/**
 * 实验注册表。
 */
public class Exps {

    /** (x,y) 数据点 -> 线性拟合；少于 2 个点返回 null。 */
    private static double[] fitOf(java.util.List<double[]> pts) {
        // Fewer than two points gives null, so callers must handle null.
        int n = pts.size();
        if (n < 2) return null;
        double[] x = new double[n], y = new double[n];
        for (int i = 0; i < n; i++) { x[i] = pts.get(i)[0]; y[i] = pts.get(i)[1]; }
        return linFit(x, y);
    }

    /* =================== 弦振动研究 =================== */

    private static ExpDef stringWave() {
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
        // Lengths are in cm. chartFn uses these arrays as the chart x positions, so changing them
        // moves the plotted points as well as the defaults.
        double[] lens  = {40, 50, 60, 70, 80};
        double[] flens = {48.6, 38.9, 32.4, 27.8, 24.3};
        for (int i = 0; i < 5; i++) {
            // group() appends, so the last group is always the one just created.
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
        // charts.get(0) and get(1) follow the order the two charts were created above. Blank
        // frequencies are skipped here by their NaN check.
        d.chartFn = (in) -> {
            // 每个已填的频率在对应图上加一个点
            for (int i = 0; i < 5; i++) {
                int n = i + 1;
                double fl = in.d("STR_Lf" + n);
                if (!Double.isNaN(fl)) d.charts.get(0).series.get(0).p(lens[i], fl);
                double ft = in.d("STR_Tf" + n);
                if (!Double.isNaN(ft)) d.charts.get(1).series.get(0).p(tens[i], ft);
            }
        };

        // 核心计算：v 理 = √(T/ρ)，v 测按 v=2Lf/n 分别算，ρ 反算
        d.calc = (in, r) -> {
            double g    = in.d("STR_g",   9.7988);
            double m0   = in.d("STR_m0",  3.0);
            double k    = in.d("STR_k",   3);
            double rho  = in.d("STR_rho", 1.03);   // g/m
            double L    = in.d("STR_L",   0.6);
            double M    = in.d("STR_M",   50);

            // 张力：T = k(M+m₀)g/1000（质量单位 g 换算为 kg）
            double T = k * (M + m0) / 1000.0 * g;
            r.v("s_T", "= " + f(T, 4) + " N");
            r.p("s_T", "$T=\\frac{k(M+m_0)g}{1000}=\\frac{" + num(k) + "\\times(" + num(M) + "+" + num(m0) + ")\\times" + num(g) + "}{1000}=" + f(T, 4) + "\\ \\mathrm{N}$");

            // 理论波速：v_理 = √(T/ρ)
            double rholin = rho / 1000.0;         // kg/m
            // With the defaults, sqrt(1.5580/0.00103) ≈ 38.89 m/s.
            double vTh    = Math.sqrt(T / rholin);

            // 表1：n=1..4 对应 4 个共振频率，v=2Lf/n
            StringBuilder s1 = new StringBuilder("$n=1\\dots4$ 对应 4 个共振频率，$v=\\frac{2Lf}{n}$：\n");
            double s1sum = 0; int s1n = 0;
            for (int n = 1; n <= 4; n++) {
                double fi = in.d("STR_f" + n);
                // The one-argument reads are checked with isNaN, so a blank field has to come back
                // as NaN to be skipped. Zero and negative frequencies are skipped too.
                if (!Double.isNaN(fi) && fi > 0) {
                    // Example: L=0.6 m, f=129.7 Hz, n=4 gives 2×0.6×129.7/4 ≈ 38.91 m/s.
                    double vi = 2 * L * fi / n;
                    s1sum += vi; s1n++;
                    s1.append("$n=").append(n).append("$：$f=").append(num(fi)).append("\\ \\mathrm{Hz}\\rightarrow v=\\frac{2Lf}{n}=\\frac{2\\times").append(num(L)).append("\\times").append(num(fi)).append("}{").append(n).append("}=").append(f(vi, 3)).append("\\ \\mathrm{m/s}$\n");
                }
            }
            // The s1n guard keeps the average from dividing by zero when no frequency is filled.
            if (s1n > 0) { double vAvg = s1sum / s1n; r.v("s_v1", "= " + f(vAvg, 2) + " m/s（" + s1n + " 阶平均）"); s1.append("\n$\\bar v=").append(f(vAvg, 3)).append("\\ \\mathrm{m/s}$，理论 $\\sqrt{T/\\rho}=").append(f(vTh, 3)).append("\\ \\mathrm{m/s}$\n相对偏差 $=").append(f(Math.abs(vAvg - vTh) / vTh * 100, 2)).append("\\%$"); } else r.v("s_v1", "-");
            r.p("s_v1", s1.toString());

            r.v("s_vth", "= " + f(vTh, 2) + " m/s");
            r.p("s_vth", "$v=\\sqrt{\\frac{T}{\\rho}}=\\sqrt{\\frac{" + f(T, 4) + "}{" + sciTex(rholin) + "}}=" + f(vTh, 3) + "\\ \\mathrm{m/s}$");

            // 反算 ρ = T/v²（用 v_理）
            double rhoKg = T / (vTh * vTh);       // kg/m
            double rhoGm = rhoKg * 1000;          // g/m，和输入同单位比
            r.v("s_rho", "= " + f(rhoGm, 4) + " g/m");
            r.p("s_rho", "$\\rho=\\frac{T}{v^2}=\\frac{" + f(T, 4) + "}{" + f(vTh, 2) + "^2}=" + sciTex(rhoKg) + "\\ \\mathrm{kg/m}=" + f(rhoGm, 4) + "\\ \\mathrm{g/m}$");

            // 表2：n=1，v=2Lf (L 为驻波弦长)
            StringBuilder s2 = new StringBuilder("$n=1$，$v=2Lf$：\n");
            double s2sum = 0; int s2n = 0;
            for (int i = 0; i < 5; i++) {
                double l = in.d("STR_L" + (i + 1));
                double fi = in.d("STR_Lf" + (i + 1));
                if (Double.isNaN(l) || l <= 0 || Double.isNaN(fi) || fi <= 0) continue;
                // Table 2 lengths are in cm. Example: 60 cm at 32.4 Hz gives 2×0.60×32.4 = 38.88
                // m/s.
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
                // This uses the table 1 length L, already in m, for every row. ti only decides
                // whether a row is skipped and feeds the ρ shown in brackets.
                double vi = L * 2 * fi;
                s3sum += vi; s3n++;
                s3.append("$T=").append(num(ti)).append("\\ \\mathrm{N}$，$f=").append(num(fi)).append("\\ \\mathrm{Hz}\\rightarrow v=2Lf=").append(f(vi, 3)).append("\\ \\mathrm{m/s}$（$\\rho=\\frac{T}{v^2}=").append(f(ti / (vi * vi) * 1000, 4)).append("\\ \\mathrm{g/m}$）\n");
            }
            if (s3n > 0) { double vAvg = s3sum / s3n; r.v("s_v3", "= " + f(vAvg, 2) + " m/s（" + s3n + " 组平均）"); s3.append("\n$\\bar v=").append(f(vAvg, 3)).append("\\ \\mathrm{m/s}$"); } else r.v("s_v3", "-");
            r.p("s_v3", s3.toString());

            // With no valid table 1 frequency, the summary shows a dash and no average.
            r.fin = "v(表1) ≈ " + (s1n > 0 ? f(s1sum/s1n, 2) : "—") + " m/s，理论 " + f(vTh, 2) + " m/s";
        };
        return d;
    }
}
