package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

public class Exps {

    // ========== Labview虚拟仪器入门 ==========
    private static ExpDef labview() {
        ExpDef e = new ExpDef("labview", "Labview虚拟仪器入门", "力学");
        e.note = "第 2 行填程序测得的拉力读数；第 3 行为理论拉力 $F_理=m\\cdot g/1000$；图中「实测值」= 测量数据 − 空载读数 $F_0$；第 4 行由实测值对砝码质量作最小二乘拟合得到，即实际拉力。\n" +
                "用砝码质量与拉力传感器读数作线性拟合，斜率即 g/1000（g 取 9.7 m/s²）。";
        e.fin("g 测量结果");

        // Row LV_m{i} pairs with MMASS[i-1], so both arrays must keep 11 entries in matching
        // order.
        int[] MMASS = {0, 50, 150, 250, 350, 450, 550, 650, 750, 850, 950};
        double[] MREAD = {3.9865, 4.4795, 5.4355, 6.4235, 7.3715, 8.3585, 9.3135, 10.3015, 11.2555, 12.2405, 13.1975};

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

        // This repeats the point selection in calc, so the chart's fit line and the reported
        // results follow the same options.
        e.chartFn = in -> {
            int[] mm = MMASS;
            double f0 = in.d("LV_F0", 0);
            // Toggles arrive as numbers, and 0.5 or more counts as on. When the value is absent,
            // zeroing defaults to off and including zero defaults to on.
            boolean zero = in.d("LV_zero", 0) >= 0.5;
            boolean inc0 = in.d("LV_inc0", 1) >= 0.5;
            double sx = 0, sy = 0, sxy = 0, sxx = 0;
            int n = 0;
            for (int i = 1; i <= 11; i++) {
                double raw = in.d("LV_m" + i);
                // Blank rows are skipped, so the fit uses only the rows that were filled in.
                if (Double.isNaN(raw)) continue;
                double v = zero ? raw - f0 : raw;
                e.charts.get(0).series.get(0).p(mm[i - 1], v);
                // Excluding zero only drops the 0 g row from the fit; it is still plotted and
                // listed.
                if (mm[i - 1] > 0 || inc0) {
                    double mm2 = mm[i - 1];
                    sx += mm2;
                    sy += v;
                    sxx += mm2 * mm2;
                    sxy += mm2 * v;
                    n++;
                }
            }
            // With fewer than two fitted points only the measured series is drawn, and no fit
            // line.
            if (n < 2) return;
            // Masses are distinct, so with n ≥ 2 the denominator is positive and the slope is
            // always finite.
            double k = (n * sxy - sx * sy) / (n * sxx - sx * sx);
            double a = (sy - k * sx) / n;
            e.charts.get(0).series.get(1).p(0, a);
            // The line spans the full 0–950 g mass range.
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
            // k is in N/g, so 1000·k gives N/kg, which is m/s². With the defaults, (13.1975 −
            // 3.9865)/950 ≈ 0.0096958 N/g gives about 9.696.
            double gv = k * 1000.0;
            int nn = pts.size();
            r.v("lv_k", "= " + f(k, 6) + " N/g");
            r.v("lv_a", "= " + f(a, 3) + " N");
            r.v("lv_g", "= " + f(gv, 3) + " m/s²");
            r.v("lv_r", "= " + f(fit[2], 6));
            // The error is measured against the fixed 9.7 m/s² used in the note.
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
            // The intercept is rebuilt from the same sums so the displayed derivation matches its
            // own numbers.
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
            for (int i = 1; i <= 11; i++) {
                double mv = mm[i - 1];
            }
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

    // Returns the value unchanged.
    private static double d0(double d) {
        return d;
    }

}
