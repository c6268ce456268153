package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Exps {

    /** 误差等级：取 0.1,0.2,0.5,1,1.5,2.5,5 中 ≥ r 的最小等级，超出时为 5。 */
    private static String grade(double r) {
        double[] grades = {0.1, 0.2, 0.5, 1, 1.5, 2.5, 5};
        // A value exactly on a grade keeps that grade, so 0.5 gives "0.5" and 0.6 gives "1".
        // Anything above 5, and NaN (it fails every comparison), ends up as "5".
        for (double g : grades) if (r <= g) return num(g);
        return "5";
    }

    // ─────────── 光敏电阻与光敏三极管特性 ───────────
    private static ExpDef photoresistor() {
        ExpDef d = new ExpDef("photoresistor", "光敏电阻与光敏三极管特性", "光学");
        d.note =
                "① 光电流　取样电阻上的电压 $U_R$ 与阻值 $R$ 求光电流：$I_{ph}=\\frac{U_R}{R}$"
                + "（本页 $R=1\\ \\mathrm{k\\Omega}$，结果单位 mA）。\n"
                + "② 光照特性　改变光源与元件的距离，记录照度 $E$ 与对应光电流，作 $I_{ph}\\text{–}E$"
                + " 曲线，检验线性/非线性区间。\n"
                + "③ 伏安特性　固定照度，改变外加电压 $U$，记录 $U_R$ 并算 $I_{ph}$，作 $I_{ph}\\text{–}U$ 曲线。\n"
                + "④ 光敏三极管　与光敏电阻同样的处理方法，比较两者的灵敏度（同一照度下的光电流大小）。";
        d.fin("特性汇总");

        d.group("光敏电阻 LDR", 2).f("L_R", "取样电阻 R (kΩ)", "1.00").f("L_Up", "固定 U′ (V)", "4");
        double[] ldrLva5 = {0.062, 0.120, 0.200, 0.282, 0.367};
        ExpDef.Group gLva5 = d.group("LDR · 5 cm 处 U_R 读数 (V)", 3);
        // The labels run 2, 4, 6, 8, 10 V. This series must match U in va and in chartFn, or the
        // points would pair with the wrong voltage.
        for (int i = 0; i < 5; i++) gLva5.f("P_lva5_" + i, (2 + i * 2) + "V", num(ldrLva5[i]));
        double[] ldrLva10 = {0.031, 0.063, 0.096, 0.135, 0.180};
        ExpDef.Group gLva10 = d.group("LDR · 10 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gLva10.f("P_lva10_" + i, (2 + i * 2) + "V", num(ldrLva10[i]));
        double[] ldrE = {1129, 423, 261, 202, 159};
        ExpDef.Group gLile = d.group("LDR · 光照特性 光强 E (lx)", 3);
        for (int i = 0; i < 5; i++) gLile.f("P_lile_" + i, "点" + (i + 1), num(ldrE[i]));
        double[] ldrLder = {0.136, 0.065, 0.045, 0.039, 0.033};
        ExpDef.Group gLilr = d.group("LDR · 光照特性 U_R (V)", 3);
        for (int i = 0; i < 5; i++) gLilr.f("P_lilr_" + i, "点" + (i + 1), num(ldrLder[i]));

        d.group("光敏三极管", 2).f("P_R", "取样电阻 R (kΩ)", "1.00").f("P_Up", "固定 U′ (V)", "4");
        double[] tVa5 = {1.814, 3.508, 3.869, 4.128, 4.377};
        ExpDef.Group gPva5 = d.group("三极管 · 5 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gPva5.f("P_pva5_" + i, (2 + i * 2) + "V", num(tVa5[i]));
        double[] tVa10 = {1.786, 2.463, 2.637, 2.792, 2.949};
        ExpDef.Group gPva10 = d.group("三极管 · 10 cm 处 U_R 读数 (V)", 3);
        for (int i = 0; i < 5; i++) gPva10.f("P_pva10_" + i, (2 + i * 2) + "V", num(tVa10[i]));
        ExpDef.Group gPile = d.group("三极管 · 光照特性 光强 E (lx)", 3);
        // The transistor's illuminance fields start from the same defaults as the LDR's.
        for (int i = 0; i < 5; i++) gPile.f("P_pile_" + i, "点" + (i + 1), num(ldrE[i]));
        double[] tE = {3.98, 2.57, 2.452, 2.148, 1.765};
        ExpDef.Group gPilr = d.group("三极管 · 光照特性 U_R (V)", 3);
        for (int i = 0; i < 5; i++) gPilr.f("P_pilr_" + i, "点" + (i + 1), num(tE[i]));

        d.out("p_l5", "LDR 5 cm 光电流 (mA)");
        d.out("p_l10", "LDR 10 cm 光电流 (mA)");
        d.out("p_pl5", "三极管 5 cm 光电流 (mA)");
        d.out("p_pl10", "三极管 10 cm 光电流 (mA)");
        d.out("p_lil", "LDR 光照特性 E→I");
        d.out("p_pil", "三极管 光照特性 E→I");
        ExpDef.SeriesDef cLva5 = d.chart("LDR 伏安特性（5 cm）", "U / V", "U_R / V").add("5 cm");
        ExpDef.SeriesDef cLva10 = d.chart("LDR 伏安特性（10 cm）", "U / V", "U_R / V").add("10 cm");
        ExpDef.SeriesDef cLile = d.chart("LDR 光照特性", "E / lx", "U_R / V").add("LDR");
        ExpDef.SeriesDef cPva5 = d.chart("三极管 伏安特性（5 cm）", "U / V", "U_R / V").add("5 cm");
        ExpDef.SeriesDef cPva10 = d.chart("三极管 伏安特性（10 cm）", "U / V", "U_R / V").add("10 cm");
        ExpDef.SeriesDef cPile = d.chart("三极管 光照特性", "E / lx", "U_R / V").add("三极管");
        d.chartFn = new ExpDef.ChartFn() { public void run(ExpDef.In p) {
            for (int i = 0; i < 5; i++) {
                // This uses the same voltage ladder as the field labels, so index 4 is the 10 V
                // point.
                double U = 2 + i * 2;
                cLva5.p(U, p.d("P_lva5_" + i));
                cLva10.p(U, p.d("P_lva10_" + i));
                // The illuminance charts plot the raw U_R reading against E, not the current.
                cLile.p(p.d("P_lile_" + i), p.d("P_lilr_" + i));
                cPva5.p(U, p.d("P_pva5_" + i));
                cPva10.p(U, p.d("P_pva10_" + i));
                cPile.p(p.d("P_pile_" + i), p.d("P_pilr_" + i));
            }
        } };

        d.calc = new ExpDef.CalcFn() { public void run(ExpDef.In p, ExpDef.Res r) {
            // R is in kΩ and U_R in volts, so U_R / R comes out in mA. For example, 0.367 V / 1 kΩ
            // = 0.367 mA.
            double rl = p.d("L_R", 1.0), rp = p.d("P_R", 1.0);
            va(p, r, "P_lva5_", rl, "p_l5", "LDR 5 cm");
            va(p, r, "P_lva10_", rl, "p_l10", "LDR 10 cm");
            va(p, r, "P_pva5_", rp, "p_pl5", "三极管 5 cm");
            va(p, r, "P_pva10_", rp, "p_pl10", "三极管 10 cm");
            il(p, r, "P_lile_", "P_lilr_", rl, "p_lil", "LDR");
            il(p, r, "P_pile_", "P_pilr_", rp, "p_pil", "三极管");
            // Index 4 is the 10 V reading at 5 cm. The 0 default makes a missing reading show as 0
            // mA.
            double il = p.d("P_lva5_4", 0) / rl;
            double ip = p.d("P_pva5_4", 0) / rp;
            r.fin = "10 V 时：LDR " + f(il, 3) + " mA，三极管 " + f(ip, 3) + " mA";
        } };
        return d;
    }

    /** 伏安特性：计算 $I_{ph}=\frac{U_R}{R}$ 的分步过程，写入结果卡 */
    private static void va(ExpDef.In p, ExpDef.Res r, String prefix, double R, String outKey, String label) {
        double[] U = {2, 4, 6, 8, 10};
        StringBuilder curve = new StringBuilder();
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            double u = p.d(prefix + i);
            // The separator is added before the NaN check. A missing reading still takes its slot
            // as "—", so the curve stays aligned with 2 to 10 V.
            if (curve.length() > 0) curve.append(" / ");
            if (Double.isNaN(u)) { curve.append("—"); continue; }
            double irPh = u / R;
            curve.append(f(irPh, 3));
            // U − U_R is the voltage left across the element itself.
            steps.append("$U=").append(U[i]).append("\\ \\mathrm{V}$：$U_R=").append(f(u, 3))
              .append("\\ \\mathrm{V}$，$U-U_R=").append(f(U[i] - u, 3))
              .append("\\ \\mathrm{V}\\rightarrow I=\\frac{U_R}{R}=").append(f(irPh, 3))
              .append("\\ \\mathrm{mA}$\n");
        }
        r.v(outKey, curve.toString());
        r.p(outKey, label + " 伏安特性 $I_{ph}=\\frac{U_R}{R}$（$R=" + num(R) + "\\ \\mathrm{k\\Omega}$）\n" + steps);
    }

    /** 计算光照特性 $I_{ph}=\frac{U_R}{R}$ 的分步过程（按照度升序） */
    private static void il(ExpDef.In p, ExpDef.Res r, String eKeys, String irKeys, double R, String outKey, String label) {
        StringBuilder curve = new StringBuilder();
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            double E = p.d(eKeys + i), u = p.d(irKeys + i);
            if (curve.length() > 0) curve.append(" / ");
            if (Double.isNaN(u)) { curve.append("—"); continue; }
            double irPh = u / R;
            curve.append(f(irPh, 3));
            // A point with a NaN illuminance still shows in the curve, but it is left out of the
            // sorted steps.
            if (!Double.isNaN(E)) pts.add(new double[]{E, irPh});
        }
        // Only the steps are reordered by ascending E; the curve keeps input order. The sort is
        // stable, so points with equal E keep their input order.
        Collections.sort(pts, new Comparator<double[]>() { public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); } });
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < pts.size(); i++)
            steps.append("$E=").append(f(pts.get(i)[0], 0)).append("\\ \\mathrm{lx}\\rightarrow I=")
              .append(f(pts.get(i)[1], 3)).append("\\ \\mathrm{mA}$\n");
        r.v(outKey, curve.toString());
        r.p(outKey, label + " 光照特性 $I_{ph}=\\frac{U_R}{R}$（$R=" + num(R) + "\\ \\mathrm{k\\Omega}$）\n" + steps);
    }

}
