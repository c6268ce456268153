package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

public class Exps {

    /**
     * Builds the rotational-inertia experiment: input fields, output slots and the calculation.
     * Every "IN_" and "i_" key declared here is looked up again by string inside calc, so renaming
     * a key means changing both places.
     */
    private static ExpDef inertia() {
        ExpDef def = new ExpDef("inertia",
                "刚体转动惯量的测定", "力学");
        def.note =
                "两圆柱体对称插入载物台距中心 $d$ 的插孔。每个位置取 3 组砝码（5 / 20 / 20 g），"
                        + "塔轮半径统一 20 mm。测得系统 $J$ 扣除空台 $J_0$ 后与理论值 $J_理=m_cr_c^2+2m_cd^2$ "
                        + "比较，用 $J$ 的相对误差 $E$ 判定，$E<10\\%$ 即验证成立。\n"
                        + "$J=mR\\cdot\\frac{g-R\\beta_1}{\\beta_1-\\beta_2}$，β₁ 为正、β₂ 为负。";

        def.fin("验证结果");

        def.group("仪器与几何参数", 3)
                .f("IN_g",    "g (m/s²)",         "9.7988")
                .f("IN_RB",   "圆盘半径 R_B (mm)", "100")
                .f("IN_Rin",  "圆环内半径 R_in (mm)", "90")
                .f("IN_Rout", "圆环外半径 R_out (mm)", "100")
                .f("IN_rc",   "圆柱半径 r_c (mm)", "15");

        def.group("器件质量", 2)
                .f("IN_m0", "挂钩质量 m₀ (g)", "43")
                .f("IN_MB", "圆盘质量 M_B (g)", "485")
                .f("IN_MR", "圆环质量 M_R (g)", "367")
                .f("IN_mc", "圆柱质量 m_c (g)", "150");

        double[] amg  = { 5, 10, 20 };
        double[] ab1v = { 1.767, 1.975, 2.353 };
        ExpDef.Group empty = def.group("第1组 · 空载转台（R = 20 mm）", 3);
        for (int i = 0; i < 3; i++) {
            empty.f("IN_am"  + (i + 1), "砝码 m" + (i + 1) + " (g)", num(amg[i]));
            empty.f("IN_ab1" + (i + 1), "β₁" + (i + 1), num(ab1v[i]));
            // β₂ defaults are negative, so β₁−β₂ in the note's formula adds the two magnitudes.
            empty.f("IN_ab2" + (i + 1), "β₂" + (i + 1), "-0.100");
        }

        double[] bg    = { 5, 10, 20, 5, 10, 20 };
        double[] bb1v  = { 1.159, 1.299, 1.554, 1.470, 1.645, 1.966 };
        ExpDef.Group bdg = def.group("第2组 · 圆盘（20 mm 三档 + 25 mm 三档）", 3);
        for (int i = 0; i < 6; i++) {
            bdg.f("IN_bm"  + (i + 1), "m" + (i + 1) + " (g)",     num(bg[i]));
            bdg.f("IN_bb1" + (i + 1), "β₁·" + (i + 1), num(bb1v[i]));
            bdg.f("IN_bb2" + (i + 1), "β₂·" + (i + 1), "-0.100");
        }

        double[] cb1v = { 1.045, 1.170, 1.397, 1.322, 1.479, 1.765 };
        ExpDef.Group cbg = def.group("第3组 · 圆环（20 mm 三档 + 25 mm 三档）", 3);
        for (int i = 0; i < 6; i++) {
            // Group 3 reuses group 2's mass defaults.
            cbg.f("IN_cm"  + (i + 1), "m" + (i + 1) + " (g)",    num(bg[i]));
            cbg.f("IN_cb1" + (i + 1), "β₁·" + (i + 1), num(cb1v[i]));
            cbg.f("IN_cb2" + (i + 1), "β₂·" + (i + 1), "-0.080");
        }

        double[] dposv = { 50, 50, 50, 75, 75, 75 };
        double[] dmg   = { 5, 20, 20, 5, 20, 20 };
        double[] db1v  = { 1.512, 2.034, 2.020, 1.289, 1.736, 1.727 };
        ExpDef.Group pg = def.group("第4组 · 验证平行轴定理（d = 50 / 75 mm）", 3);
        for (int i = 0; i < 6; i++) {
            pg.f("IN_dd"  + (i + 1), "d" + (i + 1) + " (mm)",    num(dposv[i]));
            pg.f("IN_dm"  + (i + 1), "m" + (i + 1) + " (g)",     num(dmg[i]));
            pg.f("IN_db1" + (i + 1), "β₁·" + (i + 1), num(db1v[i]));
        }
        ExpDef.Group dbg = def.group("第4组 · β₂", 3);
        for (int i = 0; i < 6; i++) {
            dbg.f("IN_db2" + (i + 1), "β₂·" + (i + 1), "-0.100");
        }

        def.out("i_J0",     "空台 J₀");
        def.out("i_bavg",  "圆盘系统平均 J̄");
        def.out("i_bJ",    "圆盘 J盘 = J̄ − J₀");
        def.out("i_bth",   "圆盘理论值");
        def.out("i_berr",  "E₁");
        def.out("i_cavg",  "圆环系统平均 J̄");
        def.out("i_cJ",    "圆环 J环 = J̄ − J₀");
        def.out("i_cth",   "圆环理论值");
        def.out("i_cerr",  "E₂");
        def.out("i_d1",    "d = 50 mm 测得 J");
        def.out("i_d2",    "d = 75 mm 测得 J");
        def.out("i_dth",   "平行轴理论值");
        def.out("i_dE",    "相对误差 E");

        def.calc = (in, out) -> {
            double g       = in.d("IN_g");
            // A NaN or out-of-range entry falls back to the field's own default. Only m0 may be
            // zero; the other values must be positive, which also keeps both theoretical values
            // nonzero as divisors.
            if (Double.isNaN(g) || g <= 0) g = 9.7988;
            double m0      = in.d("IN_m0"); if (Double.isNaN(m0) || m0 < 0) m0 = 43;
            double MB      = in.d("IN_MB"); if (Double.isNaN(MB) || MB <= 0) MB = 485;
            double RB      = in.d("IN_RB"); if (Double.isNaN(RB) || RB <= 0) RB = 100;
            double MR      = in.d("IN_MR"); if (Double.isNaN(MR) || MR <= 0) MR = 367;
            double Rin     = in.d("IN_Rin"); if (Double.isNaN(Rin) || Rin <= 0) Rin = 90;
            double Rout    = in.d("IN_Rout"); if (Double.isNaN(Rout) || Rout <= 0) Rout = 100;
            double mc      = in.d("IN_mc"); if (Double.isNaN(mc) || mc <= 0) mc = 150;
            double rc      = in.d("IN_rc"); if (Double.isNaN(rc) || rc <= 0) rc = 15;

            // 空载 J₀: 每组独立算各自的 J，取平均
            List<Double> j0List = new ArrayList<>();
            StringBuilder js0 = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                double am  = in.d("IN_am" + i);
                double ab1 = in.d("IN_ab1" + i);
                double ab2 = in.d("IN_ab2" + i);
                // The hook mass is always added to the weight, and jof receives grams and
                // millimetres as entered. Rows for which jof returns NaN are left out of the
                // average.
                double mtot = am + m0;
                double j = jof(mtot, 20, ab1, ab2, g);
                if (!Double.isNaN(j)) {
                    j0List.add(j);
                    js0.append("第").append(i).append("次（$m_总=").append(f(mtot, 1))
                       .append("\\ \\mathrm{g}$，$R=20\\ \\mathrm{mm}$）：$")
                       .append(scx(j)).append("$\n");
                }
            }
            // Later groups test j0 with isNaN to decide whether group 1 is complete, so mean must
            // give NaN for an empty list.
            double j0 = mean(j0List);
            if (!j0List.isEmpty()) {
                out.v("i_J0", "= " + scr(j0) + "（" + j0List.size() + " 次平均）");
                // The fraction lists each J ×10³ to 4 places over the count. For example,
                // (1.2000+1.2300+1.2600)/3 = 1.2300.
                StringBuilder tex0 = js0.append("\n$J_0=\\frac{")
                    .append(f(j0List.get(0) * 1000, 4));
                for (int i = 1; i < j0List.size(); i++)
                    tex0.append("+").append(f(j0List.get(i) * 1000, 4));
                out.p("i_J0", tex0.append("}{").append(j0List.size()).append("}=")
                    .append(f(j0 * 1000, 4)).append("\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$").toString());
            } else {
                out.v("i_J0", "-");
                out.p("i_J0", "填入砝码质量、β₁（正）、β₂（负）后自动计算");
            }

            // 第二组 圆盘：每档独立算，取平均对应 E₁
            List<Double> bjList = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double bm   = in.d("IN_bm" + i);
                double bb1  = in.d("IN_bb1" + i);
                double bb2  = in.d("IN_bb2" + i);
                // The first three rows use the 20 mm tower pulley and the last three use 25 mm, as
                // the group titles say.
                double Rt   = (i <= 3) ? 20 : 25;   // 两组塔轮
                double jb   = jof(bm + m0, Rt, bb1, bb2, g);
                if (!Double.isNaN(jb)) bjList.add(jb);
            }
            // Converts g→kg and mm→m. With the defaults: ½×0.485×0.1² = 2.425×10⁻³ kg·m².
            double bJth = 0.5 * (MB / 1000.0) * Math.pow(RB / 1000.0, 2.0);
            out.v("i_bth", "= " + scr(bJth));
            out.p("i_bth", "$J_盘=\\frac{1}{2}M_BR_B^2=\\frac{1}{2}\\times"
                    + f(MB / 1000.0, 3) + "\\times(" + f(RB / 1000.0, 3) + ")^2="
                    + f(bJth * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
            if (!bjList.isEmpty()) {
                double bavg = mean(bjList);
                out.v("i_bavg", "= " + scr(bavg) + "（" + bjList.size() + " 次平均）");
                out.p("i_bavg", "$\\bar J=" + f(bavg * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
                if (!Double.isNaN(j0)) {
                    double bnet = bavg - j0;
                    out.v("i_bJ", "= " + scr(bnet));
                    out.p("i_bJ", "$J_盘=\\bar J-J_0=" + scx(bavg) + "-" + scx(j0) + "=" + scx(bnet) + "$");
                    double Eb = Math.abs(bnet - bJth) / bJth * 100.0;
                    out.v("i_berr", "= " + f(Eb, 2) + " %");
                    out.p("i_berr", "$E_1=\\frac{|J_盘-J_理|}{J_理}\\times100\\%=\\frac{|"
                        + f(bnet * 1000, 4) + "-" + f(bJth * 1000, 4) + "|}{" + f(bJth * 1000, 4) + "}\\times100\\%="
                        + f(Eb, 2) + "\\%$");
                } else {
                    out.v("i_bJ", "需先完成第1组");
                    out.p("i_bJ", "-");
                    out.v("i_berr", "-");
                    out.p("i_berr", "-");
                }
            } else {
                out.v("i_bavg", "-"); out.v("i_bJ", "-"); out.v("i_berr", "-");
                out.p("i_bavg", "填入 β₁、β₂ 后自动计算");
            }

            // 第三组 圆环
            List<Double> cjList = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                double cm  = in.d("IN_cm" + i);
                double cb1 = in.d("IN_cb1" + i);
                double cb2 = in.d("IN_cb2" + i);
                double Rt   = (i <= 3) ? 20 : 25;   // 两组塔轮
                double jc   = jof(cm + m0, Rt, cb1, cb2, g);
                if (!Double.isNaN(jc)) cjList.add(jc);
            }
            // With the defaults: ½×0.367×(0.09²+0.10²) = ½×0.367×0.0181 ≈ 3.3214×10⁻³ kg·m².
            double cJth = (Math.pow(Rin / 1000.0, 2.0) + Math.pow(Rout / 1000.0, 2.0)) * (0.5 * (MR / 1000.0));
            out.v("i_cth", "= " + scr(cJth));
            out.p("i_cth", "$J_环=\\frac{1}{2}M_R(R_{in}^2+R_{out}^2)=\\frac{1}{2}\\times"
                    + f(MR / 1000.0, 3) + "\\times[(" + f(Rin / 1000.0, 3) + ")^2+("
                    + f(Rout / 1000.0, 3) + ")^2]=" + f(cJth * 1000, 4)
                    + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
            if (!cjList.isEmpty()) {
                double cavg = mean(cjList);
                out.v("i_cavg", "= " + scr(cavg) + "（" + cjList.size() + " 次平均）");
                out.p("i_cavg", "$\\bar J=" + f(cavg * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$");
                if (!Double.isNaN(j0)) {
                    double cnet = cavg - j0;
                    out.v("i_cJ", "= " + scr(cnet));
                    out.p("i_cJ", "$J_环=\\bar J-J_0=" + scx(cavg) + "-" + scx(j0) + "=" + scx(cnet) + "$");
                    double Ec = Math.abs(cnet - cJth) / cJth * 100.0;
                    out.v("i_cerr", "= " + f(Ec, 2) + " %");
                    out.p("i_cerr", "$E_2=\\frac{|J_环-J_理|}{J_理}\\times100\\%=\\frac{|"
                        + f(cnet * 1000, 4) + "-" + f(cJth * 1000, 4) + "|}{" + f(cJth * 1000, 4) + "}\\times100\\%="
                        + f(Ec, 2) + "\\%$");
                } else {
                    out.v("i_cJ", "需先完成第1组");
                    out.v("i_cerr", "-"); out.p("i_cJ", "-");
                }
            } else {
                out.v("i_cavg", "-"); out.v("i_cJ", "-"); out.v("i_cerr", "-");
                out.p("i_cavg", "填入 β₁、β₂ 后自动计算");
            }

            // 第四组 d=50 / d=75 各 3 个 J，算均值→扣 J₀，对应理论 J_理=m_c·r_c²+2·m_c·d² 验证 E
            List<Double>[] jList = new List[2], dList = new List[2];
            jList[0] = new ArrayList<>(); jList[1] = new ArrayList<>();
            dList[0] = new ArrayList<>(); dList[1] = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                // Rows are assigned by index, not by the entered d: rows 1–3 go to slot 0 and rows
                // 4–6 to slot 1. The fixed "d=50"/"d=75" labels below follow the slot, while i_d
                // shows the mean of the d values actually entered.
                int idx = (i <= 3) ? 0 : 1;
                double dd   = in.d("IN_dd" + i);
                double dm   = in.d("IN_dm" + i);
                double db1  = in.d("IN_db1" + i);
                double db2  = in.d("IN_db2" + i);
                double jd   = jof(dm + m0, 20, db1, db2, g);
                // d and J are collected independently, so a row with a valid d but a NaN J still
                // counts towards the d mean.
                if (!Double.isNaN(dd) && dd > 0) dList[idx].add(dd);
                if (!Double.isNaN(jd))    jList[idx].add(jd);
            }
            double[] jNet = new double[2];
            double[] Eth = new double[2];
            double[] dE = new double[2];
            boolean dOK = true;
            for (int idx = 0; idx < 2; idx++) {
                // Both positions must have at least one J and one positive d, and group 1 must
                // have produced J₀. Otherwise the theory and error outputs and the final verdict
                // are withheld, even if one position was already written above.
                if (jList[idx].isEmpty() || dList[idx].isEmpty() || Double.isNaN(j0)) { dOK = false; continue; }
                double jm = mean(jList[idx]);
                double dm = mean(dList[idx]);
                jNet[idx] = jm - j0;
                double mKg = mc / 1000.0;
                // With the defaults (m_c = 0.15 kg, r_c = 0.015 m), this gives 3.375×10⁻⁵ +
                // 7.5×10⁻⁴ = 7.8375×10⁻⁴ at d = 50 mm, and 1.72125×10⁻³ at d = 75 mm.
                Eth[idx] = Math.pow(rc / 1000.0, 2.0) * mKg + mKg * 2.0 * Math.pow(dm / 1000.0, 2.0);
                dE[idx] = Math.abs(jNet[idx] - Eth[idx]) / Eth[idx] * 100.0;
                out.v("i_d" + (idx + 1), "= " + scr(jNet[idx])
                        + "（d = " + f(dm, 0) + " mm）");
                out.p("i_d" + (idx + 1), "该位置 " + jList[idx].size() + " 次："
                        + "$\\bar J=" + f(jm * 1000, 4) + "\\times10^{-3}\\ \\mathrm{kg\\cdot m^2}$\n"
                    + "$J_测=\\bar J-J_0=" + scx(jm) + "-" + scx(j0) + "=" + scx(jNet[idx]) + "$");
            }
            if (dOK) {
                out.v("i_dth",  "d=50：" + scr(Eth[0]) + "，d=75：" + scr(Eth[1]));
                out.p("i_dth", "$J_理=m_cr_c^2+2m_cd^2$\n"
                + "$d=50\\ \\mathrm{mm}$：$" + scx(Eth[0]) + "$\n"
                + "$d=75\\ \\mathrm{mm}$：$" + scx(Eth[1]) + "$\n（$m_c="
                + f(mc / 1000.0, 3) + "\\ \\mathrm{kg}$，$r_c=" + f(rc / 1000.0, 3) + "\\ \\mathrm{m}$）");
                out.v("i_dE",   "= " + f(dE[0], 2) + " %（50）／" + f(dE[1], 2) + " %（75）");
                out.p("i_dE", "$E=\\frac{|J_测-J_理|}{J_理}\\times100\\%$\n"
                        + "$d=50\\ \\mathrm{mm}$：" + f(dE[0], 2) + "\\%\n"
                        + "$d=75\\ \\mathrm{mm}$：" + f(dE[1], 2) + "\\%");
                // Strictly below 10 % is required, and at both positions.
                boolean small = dE[0] < 10 && dE[1] < 10;
                out.fin = "E(50) = " + f(dE[0], 2) + " %，E(75) = " + f(dE[1], 2)
                        + " % —— " + (small ? "均小于 10 %，平行轴定理得到验证" : "超过 10 %，请检查数据");
            } else {
                out.v("i_dth",  "-");
                out.p("i_dth", "两个位置各需 3 次数据");
                out.v("i_dE",   "-");
                out.p("i_dE", "-");
                out.fin = "等待输入...";
            }
        };

        return def;
    }
}
