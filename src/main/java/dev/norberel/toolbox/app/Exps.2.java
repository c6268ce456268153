package dev.norberel.toolbox.app;

public class Exps {

    /** 拉伸法测杨氏模量：逐差求 Δx，再合成 Y 的相对不确定度。 */
    private static ExpDef youngs() {
        ExpDef e = new ExpDef("youngs", "拉伸法测杨氏模量", "力学");
        e.note = "光杠杆法：逐差求 Δx，再合成 Y 的相对不确定度。";
        e.fin("杨氏模量 Y");

        ExpDef.Group g = e.group("固定参数", 1);
        g.f("Y_L", "L 钢丝原长 (m)", "0.7995");
        g.f("Y_D", "D 镜面到标尺距离 (m)", "3.5165");
        g.f("Y_b", "b 光杠杆臂长 (m)", "0.0553");
        g.f("Y_dz", "螺旋测微器零差 d₀ (mm)", "0.007");

        ExpDef.Group gd = e.group("钢丝直径 d (mm，6 次)", 3);
        String[] dDef = {"0.598", "0.585", "0.6", "0.611", "0.596", "0.592"};
        // The keys Y_d1..Y_d6 must match the ones read in calc.
        for (int i = 1; i <= 6; i++) gd.f("Y_d" + i, "d" + i, dDef[i - 1]);

        ExpDef.Group gn = e.group("标尺读数 (mm，1~6 kg 各 2 次)", 2);
        String[][] nDef = {{"168.7", "169.6"}, {"191.2", "193.2"}, {"212.5", "213.3"},
                {"232.9", "234.1"}, {"253.8", "254.2"}, {"272.2", "272.8"}};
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
            // This is the least-squares slope. With x = 1..6 the denominator is 6·91 − 21² = 105,
            // so it is never zero.
            double A = (k * sxy - sx * sy) / (k * sxx - sx * sx);
            double B = (sy - A * sx) / k;
            // Points are written to chart 0, whose series 0 and 1 follow the add order "实测",
            // "拟合直线".
            for (int i = 0; i < 6; i++) e.charts.get(0).series.get(0).p(xs[i], ys[i]);
            // Two endpoints are enough to draw the fitted line.
            e.charts.get(0).series.get(1).p(1.0, A * 1.0 + B);
            e.charts.get(0).series.get(1).p(6.0, B + A * 6.0);
        };

        e.calc = (in, r) -> {
            double L = in.d("Y_L"), D = in.d("Y_D"), b = in.d("Y_b"), d0mm = in.d("Y_dz");
            double[] d = new double[6];
            double[][] n = new double[6][2];
            // Written as !(x > 0) so that NaN fails along with zero and negative values.
            boolean miss = !(L > 0 && D > 0 && b > 0);
            for (int i = 0; i < 6; i++) {
                d[i] = in.d("Y_d" + (i + 1));
                n[i][0] = in.d("Y_n" + (i + 1) + "_1");
                n[i][1] = in.d("Y_n" + (i + 1) + "_2");
                if (!(d[i] > 0) || !(n[i][0] > 0) || !(n[i][1] > 0)) miss = true;
            }
            // Stops before any r.v/r.p call, so a partial input leaves every output step unset.
            if (miss) { r.fin = "请填完所有参数与读数"; return; }

            // 1. 钢丝直径 U_d
            double dSum = 0;
            for (double v : d) dSum += v;
            double dMean = dSum / 6.0;
            // The zero error is added only after the spread is taken from the raw mean. A constant
            // offset leaves the deviations unchanged.
            double dBar = dMean + d0mm;
            double ssd = 0;
            for (double v : d) ssd += Math.pow(v - dMean, 2.0);
            // 6 × 5 = n(n−1) for the six diameter readings.
            double uAd = Math.sqrt(ssd / (6 * 5));
            // A bound of 0.005 mm divided by √3, treated as a uniform distribution.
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
            for (int i = 0; i < 6; i++) x[i] = (n[i][0] + n[i][1]) / 2.0;
            // Successive differences pair readings 3 kg apart (4−1, 5−2, 6−3 kg), which is why the
            // formula uses m = 3 kg. With the default readings the averages are 169.15, 192.2,
            // 212.9, 233.5, 254.0 and 272.5, giving Δx = 64.35, 61.8 and 59.6, with a mean of
            // about 61.92 mm.
            double dx1 = x[3] - x[0], dx2 = x[4] - x[1], dx3 = x[5] - x[2];
            double dxM = (dx1 + dx2 + dx3) / 3.0;
            // Divides by 6 = n(n−1) for n = 3 differences, which gives the standard deviation of
            // the mean.
            double uA = Math.sqrt((Math.pow(dx1 - dxM, 2.0) + Math.pow(dx2 - dxM, 2.0) + Math.pow(dx3 - dxM, 2.0)) / 6.0);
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
            r.v("y_single", "D = " + Exps.num(D) + "±0.005 m，L = " + Exps.num(L) + "±0.005 m，b = " + Exps.num(b) + "±" + Exps.f(Ub, 7) + " m");
            r.p("y_single", "$D=" + Exps.num(D) + "\\pm0.005\\ \\mathrm{m}$\n"
                    + "$L=" + Exps.num(L) + "\\pm0.005\\ \\mathrm{m}$\n"
                    + "$b=" + Exps.num(b) + "\\pm" + Exps.f(Ub, 6) + "\\ \\mathrm{m}$");

            // 4. 杨氏模量 Y
            double dM = dBar / 1000.0, dxMt = dxM / 1000.0;
            // 235.1712 = 8 × 3 kg × 9.7988 m/s²
            double Y = 235.1712 * L * D / (Math.PI * dM * dM * b * dxMt);
            r.v("y_Y", "= " + Exps.ex(Y, 3) + " N/m²");
            r.p("y_Y", "$Y=\\frac{8mgLD}{\\pi d^2b\\Delta x}=\\frac{8\\times3\\times9.7988\\times" + Exps.num(L)
                    + "\\times" + Exps.num(D) + "}{\\pi\\times" + Exps.num(dM) + "^2\\times" + Exps.num(b) + "\\times" + Exps.num(dxMt)
                    + "}=" + Exps.sciTex(Y) + "\\ \\mathrm{N/m^2}$");

            // 5. E_Y 与 U_Y
            double EY = Math.sqrt((0.005 / D) * (0.005 / D) + (0.005 / L) * (0.005 / L) + (Ub / b) * (Ub / b)
                    + (2 * Ud / dBar) * (2 * Ud / dBar) + (Ux / dxM) * (Ux / dxM));
            // EY is a fraction and is shown ×100 as a percent. The diameter term is doubled
            // because Y goes as 1/d².
            double UY = Y * EY;
            r.v("y_er", "E_Y = " + Exps.f(EY * 100, 2) + " %，U_Y = " + Exps.ex(UY, 3) + " N/m²");
            r.p("y_er", "$E_Y=\\sqrt{\\left(\\frac{U_D}{D}\\right)^2+\\left(\\frac{U_L}{L}\\right)^2+\\left(\\frac{U_b}{b}\\right)^2+\\left(\\frac{2U_d}{\\bar d}\\right)^2+\\left(\\frac{U_{\\Delta x}}{\\overline{\\Delta x}}\\right)^2}="
                    + Exps.f(EY * 100, 2) + "\\%$\n"
                    + "$U_Y=Y\\cdot E_Y=" + Exps.sciTex(Y) + "\\times" + Exps.f(EY * 100, 2) + "\\%=" + Exps.sciTex(UY)
                    + "\\ \\mathrm{N/m^2}$");
            r.fin = "Y = (" + Exps.ex(Y, 3) + " ± " + Exps.ex(UY, 2) + ") N/m²";
        };
        return e;
    }

}
