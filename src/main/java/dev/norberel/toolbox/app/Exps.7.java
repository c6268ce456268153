package dev.norberel.toolbox.app;
import java.util.ArrayList;
import java.util.List;

public class Exps {

    /** Electron charge-to-mass ratio: e/m from the deflection diameter D = |b − a| (or |d − c|),
     *  with B = K·I, K = 0.716·μ₀·N/r and e/m = 8U/(B²D²). Table 1 fixes U and varies I,
     *  table 2 fixes I and varies U; all valid rows are averaged. */
    private static ExpDef electron() {
        ExpDef d = new ExpDef("em", "电子荷质比测定", "电磁学");
        d.note = "读数 D₁、D₂ 时注意估读，实验结果（$D=D_2-D_1$）保留 4 位有效数字。\n"
               + "误差主要原因：电子在加速电压作用下做高速运动，由相对论效应其质量大于静止质量，故实测 $e/m$ 通常略小于标准值 $1.759\\times10^{11}\\ \\mathrm{C\\cdot kg^{-1}}$。\n"
               + "固定加速电压改变励磁电流，或固定电流改变电压，由偏转直径求 e/m。";
        d.fin("e/m");

        d.group("系统参数", 1)
            .f("EM_N", "励磁线圈匝数 N (匝)", "140")
            .f("EM_r", "线圈半径 r (m)", "0.140")
            .f("EM_mu", "真空磁导率 μ₀ (T·m/A)", "1.2566e-6")
            .f("EM_std", "标准值 (e/m)标 (C/kg)", "1.759e11");
        // Table 1 · fixed U_fix, varying I (4 rows)
        d.group("表1 · 固定加速电压 U，改变励磁电流 I", 2)
            .f("EM_Ufix", "固定阳极电压 U (V)", "150")
            .f("EM_I1", "I₁ (A)", "0.81").f("EM_a1", "a₁ (mm)", "40.2").f("EM_b1", "b₁ (mm)", "169.1")
            .f("EM_I2", "I₂ (A)", "0.88").f("EM_a2", "a₂ (mm)", "44.5").f("EM_b2", "b₂ (mm)", "156.4")
            .f("EM_I3", "I₃ (A)", "0.93").f("EM_a3", "a₃ (mm)", "48.2").f("EM_b3", "b₃ (mm)", "152.1")
            .f("EM_I4", "I₄ (A)", "1.00").f("EM_a4", "a₄ (mm)", "50").f("EM_b4", "b₄ (mm)", "147.3");
        // Table 2 · fixed I_fix, varying U
        d.group("表2 · 固定励磁电流 I，改变加速电压 U", 2)
            .f("EM_Ifix", "固定励磁电流 I (A)", "0.80")
            .f("EM_u1", "U₁ (V)", "110").f("EM_c1", "c₁ (mm)", "47").f("EM_d1", "d₁ (mm)", "151")
            .f("EM_u2", "U₂ (V)", "124").f("EM_c2", "c₂ (mm)", "45.2").f("EM_d2", "d₂ (mm)", "155.6")
            .f("EM_u3", "U₃ (V)", "135").f("EM_c3", "c₃ (mm)", "41").f("EM_d3", "d₃ (mm)", "161.9")
            .f("EM_u4", "U₄ (V)", "150").f("EM_c4", "c₄ (mm)", "40.2").f("EM_d4", "d₄ (mm)", "169.1");
        d.out("e_avg", "平均 e/m");
        d.out("e_err", "相对误差 E");

        d.calc = (iv, rs) -> {
            double N = iv.d("EM_N");
            double r = iv.d("EM_r");
            double mu = iv.d("EM_mu");
            double std = iv.d("EM_std");
            // If any coil parameter is missing, non-positive or NaN, K falls back to 0.0009 T/A.
            // The defaults give almost the same value: 0.716·1.2566e-6·140/0.140 ≈ 8.997e-4.
            double K = (N <= 0 || r <= 0 || mu <= 0 || Double.isNaN(N) || Double.isNaN(r) || Double.isNaN(mu))
                    ? 0.0009
                    : 0.716 * mu * N / r;
            if (std <= 0 || Double.isNaN(std)) std = 1.759e11;
            double Ufix = iv.d("EM_Ufix");
            if (Double.isNaN(Ufix) || Ufix <= 0) Ufix = 150;
            // Table 2 uses fixed I_fix; validate/fallback
            double Ifix = iv.d("EM_Ifix");
            if (Double.isNaN(Ifix) || Ifix <= 0) Ifix = 0.80;
            List<Double> em = new ArrayList<>();
            StringBuilder steps = new StringBuilder();
            // K = 0.716·μ₀·N / r (T/A)
            steps.append("$K=0.716\\mu_0N/r=").append(sciTex(K)).append("\\ \\mathrm{T/A}$\n\n");
            // Table 1 · fixed U_fix, varying I
            for (int i = 1; i <= 4; i++) {
                double Ii = iv.d("EM_I" + i);
                double a = iv.d("EM_a" + i), b = iv.d("EM_b" + i);
                // A row is dropped if any of its three readings is non-positive or NaN, so a
                // reading of exactly 0 mm counts as empty.
                if (Double.isNaN(Ii) || Ii <= 0 || Double.isNaN(a) || a <= 0 || Double.isNaN(b) || b <= 0) continue;
                double D = Math.abs(b - a);
                // D is zero only when both readings are equal. That would divide by zero, so the
                // row is skipped.
                if (D <= 0) continue;   // guard before squaring
                double meters = D / 1000.0;  // mm → m
                double e = 8.0 * Ufix / (K * K * Ii * Ii * meters * meters);
                em.add(e);
                steps.append("表1-").append(i).append("：$U=").append(num(Ufix)).append("\\ \\mathrm{V}$，$I=")
                     .append(num(Ii)).append("\\ \\mathrm{A}$，$B=").append(sciTex(K * Ii)).append("\\ \\mathrm{T}$，$D=")
                     .append(f(D, 1)).append("\\ \\mathrm{mm}$\n$e/m=\\frac{8U}{B^2D^2}=")
                     .append(f(e / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$\n\n");
            }
            // Table 2 · fixed I_fix, varying U
            for (int i = 1; i <= 4; i++) {
                double U = iv.d("EM_u" + i);
                double c = iv.d("EM_c" + i), di = iv.d("EM_d" + i);
                if (Double.isNaN(U) || U <= 0 || Double.isNaN(c) || c <= 0 || Double.isNaN(di) || di <= 0) continue;
                double D = Math.abs(di - c);
                if (D <= 0) continue;   // guard before squaring
                double meters = D / 1000.0;
                // Every table-2 row uses the single fixed current I_fix, so only U and D differ
                // between rows.
                double e = U * 8.0 / (K * K * Ifix * Ifix * meters * meters);
                em.add(e);
                steps.append("表2-").append(i).append("：$U=").append(num(U)).append("\\ \\mathrm{V}$，$I=")
                     .append(num(Ifix)).append("\\ \\mathrm{A}$，$B=").append(sciTex(K * Ifix)).append("\\ \\mathrm{T}$，$D=")
                     .append(f(D, 1)).append("\\ \\mathrm{mm}$\n$e/m=\\frac{8U}{B^2D^2}=")
                     .append(f(e / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$\n\n");
            }
            // With no valid rows, placeholders are shown and the average is never computed, which
            // would otherwise be 0/0.
            if (em.isEmpty()) {
                rs.v("e_avg", "-"); rs.v("e_err", "-");
                rs.p("e_avg", "填入各组 D₁、D₂ 后自动计算");
                rs.fin = "等待输入...";
                return;
            }
            double sum = 0;
            for (double v : em) sum += v;
            // Every valid row from both tables has equal weight, and em holds table 1 rows first,
            // then table 2.
            double avg = sum / em.size();
            // std is forced positive above, so this division is always defined. The result is a
            // percentage.
            double err = Math.abs(avg - std) / std * 100.0;
            rs.v("e_avg", "= " + f(avg / 1e11, 3) + " ×10¹¹ C/kg（" + em.size() + " 组平均）");
            StringBuilder ps = new StringBuilder(steps.toString());
            ps.append("平均：$\\overline{e/m}=\\frac{");
            for (int i = 0; i < em.size(); i++) {
                if (i > 0) ps.append(" + ");
                ps.append(f(em.get(i) / 1e11, 3));
            }
            ps.append("}{").append(em.size()).append("}=").append(f(avg / 1e11, 3)).append("\\times10^{11}\\ \\mathrm{C/kg}$");
            rs.p("e_avg", ps.toString());
            rs.v("e_err", "= " + f(err, 2) + " %");
            rs.p("e_err", "$E=\\frac{|e/m-(e/m)_{标}|}{(e/m)_{标}}\\times100\\%=\\frac{|" + f(avg / 1e11, 3) + "-" + f(std / 1e11, 3) + "|}{" + f(std / 1e11, 3) + "}\\times100\\%=" + f(err, 2) + "\\%$");
            rs.fin = "e/m ≈ " + f(avg / 1e11, 3) + " ×10¹¹ C/kg，相对误差 " + f(err, 2) + " %";
        };
        return d;
    }
}
