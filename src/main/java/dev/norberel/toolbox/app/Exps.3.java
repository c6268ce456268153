package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

/**
 * 实验预设库：可导入的实验定义。
 * 每个实验 = 字段组 + 结果项 + 可选图表 + 全局结论 + 计算逻辑（按 key 读值）。
 */
public class Exps {

    private static ExpDef thermal() {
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

        double[] pre = {3.88, 3.81, 3.75, 3.7, 3.64, 3.59, 3.53, 3.48, 3.43, 3.39, 3.34, 3.29, 3.24, 3.2, 3.16, 3.12,
                3.08, 3.04, 3.0, 2.96, 2.92, 2.88, 2.85, 2.81, 2.78};
        ExpDef.Group ct = d.group("冷却过程 T₂ (mV，每 20 s 一点，可留空)", 3);
        ct.dynamic = true;
        ct.dynDefault = 25;
        ct.dynMin = 2;
        ct.dynMax = 40;
        for (int i = 1; i <= 40; i++) {
            // All 40 fields always exist to match dynMax. Only the first 25 take a preset, which
            // keeps pre[i − 1] inside its 25 entries.
            ct.f("T_ct" + i, (i - 1) * 20 + "s", i <= 25 ? Exps.num(pre[i - 1]) : "");
        }

        d.out("t_dTdt", "1. 冷却速率 dT/dt");
        d.out("t_lam", "2. 导热系数 λ");
        d.out("t_err", "3. 相对误差 δ");

        ExpDef.ChartDef ch = d.chart("冷却曲线（每 20 s 一点）", "时间 t (s)", "温度 T (℃)");
        ch.add("实测");
        ch.add("拟合直线");

        d.chartFn = new ExpDef.ChartFn() {
            @Override
            public void run(ExpDef.In in) {
                List<Double> X = new ArrayList<Double>(), Y = new ArrayList<Double>();
                for (int i = 1; i <= 40; i++) {
                    double y = in.d("T_ct" + i);
                    // Blank, zero or negative readings are skipped, so gaps in the 40 slots are
                    // allowed.
                    if (Double.isNaN(y) || y <= 0) {
                        continue;
                    }
                    double x = (i - 1) * 20.0;
                    X.add(x);
                    Y.add(y);
                    // Series 0 is the measured data and series 1 is the fit line, in the order
                    // they were added to the chart.
                    d.charts.get(0).series.get(0).p(x, y);
                }
                int n = X.size();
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
                // Each kept x is a distinct multiple of 20, so with n ≥ 2 this denominator is
                // positive. For x = 0 and 20 it is 400·2 − 20² = 400.
                if (Math.abs(den) < 1e-12) {
                    return;
                }
                double b = (sxy * n - sx * sy) / den, a = (sy - sx * b) / n;
                // The fit line is drawn only between the first and last kept points.
                d.charts.get(0).series.get(1).p(X.get(0), X.get(0) * b + a);
                d.charts.get(0).series.get(1).p(X.get(n - 1), X.get(n - 1) * b + a);
                // The sign is printed separately from |b|, so a negative slope reads as "a − |b|
                // t" and not "a + -b t".
                d.charts.get(0).note = "拟合方程 T = " + Calc.fixed(a, 4) + (b < 0 ? " − " : " + ")
                        + Calc.fixed(Math.abs(b), 5) + " t（数据点每 20 s 一个，斜率 b 即冷却速率 dT/dt）";
            }
        };

        d.calc = new ExpDef.CalcFn() {
            @Override
            public void run(ExpDef.In in, ExpDef.Res r) {
                // Only c and λ标 fall back to defaults. The other inputs must pass the positivity
                // check below.
                double c = in.d("T_c", 385.0), std = in.d("T_std", 0.23);
                double R = in.d("T_R"), h = in.d("T_h"), Rp = in.d("T_Rp"), hp = in.d("T_hp"), m = in.d("T_m");
                double T1 = in.d("T_T1"), T2 = in.d("T_T2");
                List<Double> X = new ArrayList<Double>(), Y = new ArrayList<Double>();
                for (int i = 1; i <= 40; i++) {
                    double y = in.d("T_ct" + i);
                    // Uses the same filter as the chart, so the fitted points and the plotted
                    // points match.
                    if (!Double.isNaN(y) && y > 0) {
                        X.add((i - 1) * 20.0);
                        Y.add(y);
                    }
                }
                // The fit needs at least two cooling points to define a line.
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
                double b = (sxy * n - sx * sy) / (sxx * n - sx * sx);
                double a = (sy - sx * b) / n;
                r.v("t_dTdt", "= " + Exps.f(b, 5) + " mV/s");
                r.p("t_dTdt", "线性拟合 $T_2=a+bt$（每 20 s 一点，n = " + n + "）\n$b=\\frac{dT}{dt}=" + Exps.f(b, 5)
                        + "\\ \\mathrm{mV/s}$\n$a=" + Exps.f(a, 4) + "\\ \\mathrm{mV}$\n拟合方程：$T_2=" + Exps.f(a, 4)
                        + (b < 0 ? "-" : "+") + Exps.f(Math.abs(b), 5) + "t$");

                // 尺寸由 mm、质量由 g 换算为国际单位后代入圆盘导热公式
                double Rm = R / 1000.0, Rpm = Rp / 1000.0, mk = m / 1000.0, hp2 = hp / 1000.0 * 2.0;
                // hp2 already holds 2·h_P in metres. With the defaults, hp2 = 0.01484 and Rpm =
                // 0.06498, so kP = 0.07982 / 0.1448 ≈ 0.551.
                double kP = (hp2 + Rpm) / (hp2 + Rpm * 2.0);
                double kA = 1.0 / (Math.PI * Rm * Rm);
                // T₁−T₂ and b are both in mV, so the thermocouple units cancel in kH·b and no
                // conversion to ℃ is needed.
                double kH = h / 1000.0 / (T1 - T2);
                // The cooling slope b is negative, so the leading minus makes λ positive.
                double lam = -mk * c * kP * kA * kH * b;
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
        // There is one {U, t} preset pair per row, eight rows to match the loop below. Empty
        // strings leave those rows blank.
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
                double g = in.d("M_g", 9.7988), eta = in.d("M_eta", 1.83e-5), l = in.d("M_l", 1.6e-3),
                        b = in.d("M_b", 0.00823), p = in.d("M_p", 101325), dm = in.d("M_d", 5.0e-3),
                        rho = in.d("M_rho", 979), e0 = in.d("M_e0", 1.602e-19);
                // 电荷公式系数 18π
                double NUM = 18.0 * Math.PI;
                List<Double> dq = new ArrayList<Double>();
                StringBuilder blks = new StringBuilder();
                for (int i = 1; i <= 8; i++) {
                    double u = in.d("M_u" + i), t = in.d("M_t" + i);
                    // A drop is skipped unless both U and t are present and positive, so empty
                    // rows are ignored.
                    if (Double.isNaN(u) || Double.isNaN(t) || u <= 0 || t <= 0) {
                        continue;
                    }
                    // r0 is the drop radius from the fall speed. den is the correction factor 1 +
                    // b/(p·r), and tc is the fall time scaled by it.
                    double v = l / t, r0 = Math.sqrt(9.0 * eta * v / (2.0 * rho * g)), den = b / (p * r0) + 1.0, tc = den * t;
                    // q = 18π/√(2ρg) · (η·l/tc)^1.5 · d/U, all in SI units.
                    double inner = eta * l / tc, q = (NUM / Math.sqrt(2.0 * rho * g)) * Math.pow(inner, 1.5) * (dm / u);
                    // n is Q rounded to the nearest whole multiple of e₀, and e is Q shared over
                    // those n charges.
                    double n = Math.round(q / e0), e = q / n;
                    dq.add(e);

                    // The separator goes only between drop blocks, never before the first one.
                    if (blks.length() > 0) {
                        blks.append("\n\n");
                    }
                    blks.append("油滴 ").append(i).append("：$U=").append(Exps.num(u)).append("\\ \\mathrm{V}$，$t=")
                            .append(Exps.num(t)).append("\\ \\mathrm{s}$\n");
                    blks.append("$v=\\frac{l}{t}=").append(Exps.sciTex(v)).append("\\ \\mathrm{m/s}$\n");
                    blks.append("$r=\\sqrt{\\frac{9\\eta v}{2\\rho g}}=").append(Exps.sciTex(r0)).append("\\ \\mathrm{m}$\n");
                    // n is a whole number held in a double. The cast prints it without a decimal
                    // part.
                    blks.append("$Q=").append(Exps.sciTex(q)).append("\\ \\mathrm{C}$，$n=").append((long) n).append("$\n");
                    blks.append("$e=\\frac{Q}{n}=").append(Exps.sciTex(e)).append("\\ \\mathrm{C}$");
                }
                // With no valid drop there is nothing to average, so the method stops here.
                if (dq.isEmpty()) {
                    r.fin = "请至少填一个油滴的 U 与 t";
                    return;
                }
                double sum = 0;
                for (int i = 0; i < dq.size(); i++) {
                    sum += dq.get(i);
                }
                // Δe is the absolute gap between the mean and e₀, and E gives that gap as a
                // percentage of e₀.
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
                r.fin = "e = (" + Exps.ex(bar, 3) + " ± " + Exps.ex(de, 2) + ") C";
            }
        };
        return d;
    }

}
