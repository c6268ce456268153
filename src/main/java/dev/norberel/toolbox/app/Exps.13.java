package dev.norberel.toolbox.app;

public class Exps {

    // ==== 磁耦合谐振式 ====
    private static ExpDef magnetic() {
        ExpDef d = new ExpDef("magnetic",
            "磁耦合谐振式无线电力传输", "电磁学");
        d.note = "取 $f=2.14\\ \\mathrm{MHz}$，线圈 1、3 间距固定 20 cm，改变线圈 1–2 距离。\n"+
                 "电容已给定 $C=10\\times10^3\\ \\mathrm{pF}=10000\\ \\mathrm{pF}$，用 LC 表测出电感 $L$ 后由 $f_0=\\frac{1}{2\\pi\\sqrt{LC}}$ 算理论共振频率。\n"+
                 "再看接收幅度随频率、距离、中继位置的分布。";

        d.fin("谐振与传输");
        d.group("系统参数", 2).f("MG_L","线圈电感 L (μH)","3.1").f("MG_C","谐振电容 C (pF)","1780");

        // 频率扫描
        double[] fs = {1.74,1.84,1.94,2.04,2.14,2.24,2.34,2.44,2.54};
        double[] us = {2.24,3.2,4.4,6.04,6.96,6.08,5.2,4.0,2.8};
        ExpDef.Group gF = d.group("表1 · 幅度与频率（f / MHz，Vpp / V）", 2);
        // Field ids are 1-based and must match the keys read in chartFn and calc. The loop bounds
        // equal the array lengths.
        for(int i=0;i<9;i++){ gF.f("MG_f"+(i+1),"f"+(i+1)+" (MHz)",num(fs[i])).f("MG_u"+(i+1),"Vpp"+(i+1)+" (V)",num(us[i])); }

        // 距离扫描
        double[] ds = {15,16,17,18,19,20,21,22,23};
        double[] dU = {6.96,6.16,5.44,4.96,4.48,4.16,3.76,3.6,3.28};
        ExpDef.Group gD = d.group("表2 · 幅度与距离（d / cm，Vpp / V）", 2);
        for(int i=0;i<9;i++){ gD.f("MG_d"+(i+1),"d"+(i+1)+" (cm)",num(ds[i])).f("MG_du"+(i+1),"Vpp"+(i+1)+" (V)",num(dU[i])); }

        // 中继位置扫描
        double[] rs = {3,4,5,6,7,8,9,10,11,12,13,14};
        double[] rU = {4.16,4.56,4.88,4.96,5.12,5.44,5.52,5.6,5.44,5.12,4.96,4.48};
        ExpDef.Group gR = d.group("表3 · 幅度与中继位置（cm，Vpp / V）", 2);
        for(int i=0;i<12;i++){ gR.f("MG_r"+(i+1),"位置 "+(i+1)+" (cm)",num(rs[i])).f("MG_ru"+(i+1),"Vpp"+(i+1)+" (V)",num(rU[i])); }

        // DIY
        d.group("表4 · DIY 测电感", 2).f("MG_Ldiy","测得电感 L (mH)","1.2").f("MG_Cdiy","电容 C (pF)","10000");

        d.out("mg_f0","理论谐振频率 f₀");
        d.out("mg_peak","频率扫描峰值");
        d.out("mg_d","距离衰减（15→23 cm）");
        d.out("mg_r","中继最优位置");
        d.out("mg_diy","DIY 理论 f₀");

        ExpDef.SeriesDef sf = d.chart("幅度与频率","f / MHz","Vpp / V").add("表1");
        ExpDef.SeriesDef sd = d.chart("幅度与距离","d / cm","Vpp / V").add("表2");
        ExpDef.SeriesDef sr = d.chart("幅度与中继位置","位置 / cm","Vpp / V").add("表3");

        d.chartFn = in -> {
            for(int i=1;i<=9;i++) sf.p(in.d("MG_f"+i), in.d("MG_u"+i));
            for(int i=1;i<=9;i++) sd.p(in.d("MG_d"+i), in.d("MG_du"+i));
            for(int i=1;i<=12;i++) sr.p(in.d("MG_r"+i), in.d("MG_ru"+i));
        };
        d.calc = (in, r) -> {
            double L = in.d("MG_L"), C = in.d("MG_C");
            // L is entered in μH and C in pF, so both are scaled to SI first. With the defaults of
            // 3.1 μH and 1780 pF, LC ≈ 5.52e-15 and f0 ≈ 2.14 MHz. If either input fails ok(), f0
            // stays NaN and both outputs show "-".
            double f0 = (ok(L) && ok(C)) ? 1.0 / (2*Math.PI*Math.sqrt(L*1e-6*C*1e-12)) : Double.NaN;
            r.v("mg_f0", isFin(f0) ? "= "+f(f0/1e6,3)+" MHz" : "-");
            r.p("mg_f0", isFin(f0)
                ? "$f_0=\\frac{1}{2\\pi\\sqrt{LC}}$\n$L="+sciTex(L*1e-6)+"\\ \\mathrm{H}$，$C="+sciTex(C*1e-12)+"\\ \\mathrm{F}$\n$f_0="+f(f0/1e6,3)+"\\ \\mathrm{MHz}$" : "-");

            // Starting at -1 lets any non-negative amplitude win. The strict > keeps the earliest
            // point on a tie. If no row is valid, peakF stays NaN.
            double peakU=-1, peakF=Double.NaN;
            for(int i=1;i<=9;i++){ double f=in.d("MG_f"+i), u=in.d("MG_u"+i); if(ok(f)&&isFin(u)&&u>=0&&u>peakU){ peakU=u; peakF=f; } }
            r.v("mg_peak", isFin(peakF) ? "= "+f(peakF,2)+" MHz 处 Vpp = "+f(peakU,2)+" V" : "-");
            r.p("mg_peak", isFin(peakF)
                ? "扫频峰值出现在 $f="+f(peakF,2)+"\\ \\mathrm{MHz}$，幅度 $U="+f(peakU,2)+"\\ \\mathrm{V}$\n与理论 $f_0$ 相差 "+(isFin(f0)?"$"+f(Math.abs(peakF-f0/1e6)/(f0/1e6)*100,2)+"\\%$":"—") : "-");

            // 第一个有效距离点的幅度与最后一个有效幅度
            double uFirst=Double.NaN, dFirst=Double.NaN, uLast=Double.NaN;
            // The near point is the first row where both the distance and the amplitude are
            // usable.
            for(int i=1;i<=9;i++){ double di=in.d("MG_d"+i), ui=in.d("MG_du"+i);
                if(ok(di)&&isFin(ui)&&Double.isNaN(dFirst)){ dFirst=di; uFirst=ui; } }
            // The far amplitude is the last finite amplitude, found scanning backwards, whatever
            // its distance.
            for(int i=9;i>=1;i--){ double ui=in.d("MG_du"+i); if(isFin(ui)){ uLast=ui; break; } }
            r.v("mg_d", isFin(uLast)&&isFin(uFirst) ? "近处 "+f(uFirst,2)+" V → 远处 "+f(uLast,2)+" V" : "-");
            r.p("mg_d", isFin(uLast)&&isFin(uFirst)
                ? "接收幅度随距离单调下降：最远点衰减到近处的 "+f(uLast/uFirst*100,1)+" %" : "-");

            double peakR=-1, posR=Double.NaN;
            for(int i=1;i<=12;i++){ double p=in.d("MG_r"+i), u=in.d("MG_ru"+i); if(ok(p)&&isFin(u)&&u>=0&&u>peakR){ peakR=u; posR=p; } }
            r.v("mg_r", isFin(posR) ? "= "+f(posR,0)+" cm 处 Vpp = "+f(peakR,2)+" V" : "-");
            r.p("mg_r", isFin(posR) ? "中继线圈放在 "+f(posR,0)+" cm 时接收幅度最大（"+f(peakR,2)+" V）" : "-");

            double Ld = in.d("MG_Ldiy"), Cd = in.d("MG_Cdiy");
            // Here L is in mH, hence the 1e-3. With 1.2 mH and 10000 pF, LC = 1.2e-11 and f0 ≈
            // 45.94 kHz.
            double f0d = (ok(Ld)&&ok(Cd)) ? 1.0 / (2*Math.PI*Math.sqrt(Ld*1e-3*Cd*1e-12)) : Double.NaN;
            r.v("mg_diy", isFin(f0d) ? "= "+f(f0d/1e3,2)+" kHz" : "-");
            r.p("mg_diy", isFin(f0d)
                ? "$f_0=\\frac{1}{2\\pi\\sqrt{LC}}$\n$L="+sciTex(Ld*1e-3)+"\\ \\mathrm{H}$，$C="+sciTex(Cd*1e-12)+"\\ \\mathrm{F}$\n$f_0="+f(f0d/1e3,2)+"\\ \\mathrm{kHz}$" : "-");

            StringBuilder summary = new StringBuilder();
            if(isFin(f0)) summary.append("f₀ = ").append(f(f0/1e6,3)).append(" MHz");
            if(isFin(peakF)){ if(summary.length()>0) summary.append("；"); summary.append("峰值 ").append(f(peakF,2)).append(" MHz（").append(f(peakU,2)).append(" V）"); }
            if(isFin(posR)){ if(summary.length()>0) summary.append("；"); summary.append("中继最优 ").append(f(posR,0)).append(" cm（").append(f(peakR,2)).append(" V）"); }
            if(isFin(f0d)){ if(summary.length()>0) summary.append("；"); summary.append("DIY f₀ = ").append(f(f0d/1e3,2)).append(" kHz"); }
            // Parts are joined with "；" only between present entries. If none are present, the
            // waiting text is shown.
            r.fin = summary.length()==0 ? "等待输入..." : summary.toString();
        };
        return d;
    }

}
