/*
 * Builds the toolbox screens as Android view trees made in code: an average-and-uncertainty page,
 * a tools page that hosts a linear least-squares fit card and a unit converter, and an
 * uncertainty-propagation card builder. Each card keeps its inputs and outputs in final locals. A
 * Runnable captures them, reparses every field on each run and rewrites every output. Text
 * watchers and spinner listeners trigger it; the average and fit cards go through a main-thread
 * Handler that drops any pending run and reposts it, so a burst of typing leads to one
 * recomputation. Private helpers format numbers to a fixed count of significant digits and round
 * conversion results.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static builders and helpers; each builder call creates fresh views and listeners
 * bound to the given Activity, and the only static state is the read-only unit table.
 */
public class ToolsPage {

    // ================= 平均值与不确定度 =================
    public static View average(final Activity a) {
        // Page layout is an input card, a result card with one tappable row per quantity, and a
        // per-point deviation table, all inside one scroll view returned to the caller.
        LinearLayout col = Ui.column(a);
        col.addView(Ui.title(a, "平均值与不确定度"));

        LinearLayout lin = Ui.card(a);
        lin.addView(Ui.sectionTitle(a, "数据输入"));

        TextView hint = Ui.hint(a, "用空格、逗号或换行分隔，例如：1.234 1.235 1.233");
        hint.setPadding(0, 0, 0, Ui.dp(a, 8));
        lin.addView(hint);

        final EditText data = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        data.setMinLines(4);
        data.setGravity(Gravity.TOP | Gravity.START);
        data.setTextSize(14);
        data.setHint("在这里粘贴或输入数据");
        lin.addView(data, new LinearLayout.LayoutParams(-1, -2));

        final EditText unit = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        lin.addView(Ui.fieldRow(a, "单位", null, unit));
        final EditText instr = Ui.numInput(a, "");
        lin.addView(Ui.fieldRow(a, "Δ仪 仪器误差限", null, instr));
        col.addView(lin);

        LinearLayout pl = Ui.card(a);
        pl.addView(Ui.sectionTitle(a, "计算结果"));

        // keys names the six derived quantities; lab has seven labels because row 0 is the data
        // count, which uses the extra key "n", so looping over keys on reset touches every
        // quantity except the count.
        final String[] keys = {"mean", "std", "ua", "ub", "uc", "er"};
        final String[] lab = {"N 数据个数", "平均值 x̄", "标准差 S", "U_A", "U_B", "U_C", "相对误差 E"};
        // val maps each key to its value TextView and proc maps the same key to a hidden TexRich
        // that shows the formula with the numbers filled in; LinkedHashMap keeps insertion order,
        // though lookups here are by key only.
        final Map<String, TextView> val = new LinkedHashMap<String, TextView>();
        final Map<String, TexRich> proc = new LinkedHashMap<String, TexRich>();
        // The count 7 must match lab's length; row i gets key "n" for i = 0, otherwise keys[i -
        // 1].
        for (int i = 0; i < 7; i++) {
            final String key = (i == 0) ? "n" : keys[i - 1];
            LinearLayout row = Ui.row(a);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(a, 9);
            row.setLayoutParams(lp);
            row.addView(Ui.tv(a, lab[i], 13, Tokens.C.INK2, false), new LinearLayout.LayoutParams(0, -2, 1));
            TextView v = Ui.tv(a, "-", 13, Tokens.C.BRAND, true);
            v.setGravity(Gravity.END);
            v.setTextIsSelectable(true);
            val.put(key, v);
            row.addView(v);
            final TexRich pp = new TexRich(a, 13.5f, Tokens.C.INK2);
            pp.setPadding(Ui.dp(a, 10), Ui.dp(a, 9), Ui.dp(a, 10), Ui.dp(a, 10));
            pp.setBackgroundColor(0xFFF7FAFC);
            pp.setVisibility(View.GONE);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
            plp.topMargin = Ui.dp(a, 6);
            pp.setLayoutParams(plp);
            proc.put(key, pp);
            // Tapping a row toggles its derivation box, but only when hasContent() is true, so a
            // row whose source was cleared to "" never opens an empty box.
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pp.hasContent()) {
                        pp.setVisibility(pp.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
            });
            pl.addView(row);
            pl.addView(pp);
        }

        final TextView res = Ui.finalResult(a, "等待输入...");
        res.setTextIsSelectable(true);
        pl.addView(res);

        LinearLayout tl = Ui.card(a);
        tl.addView(Ui.sectionTitle(a, "逐项偏差"));
        final LinearLayout table = Ui.column(a);
        tl.addView(table);

        final TextView note = Ui.tv(a, "", 12.5f, Tokens.C.INK2, false);
        note.setLineSpacing(Ui.dp(a, 3), 1);
        note.setPadding(Ui.dp(a, 2), Ui.dp(a, 10), Ui.dp(a, 2), 0);
        pl.addView(note);
        col.addView(pl);
        col.addView(tl);

        ScrollView sv = Ui.scroll(a, col);

        // tk is a one-element array so the watcher, the initial post and removeCallbacks all refer
        // to the same Runnable instance; removeCallbacks matches by that identity.
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable[] tk = new Runnable[1];
        tk[0] = new Runnable() {
            @Override
            public void run() {
                // Tokens are split on any run of whitespace, ASCII or full-width commas, the
                // enumeration comma or either semicolon; "1.234, 1.235；1.233" gives three tokens,
                // and a leading separator yields an empty first token that the loop skips.
                String[] raw = data.getText().toString().split("[\\s,，、;；\\n\\r\\t]+");
                List<String> rows = new ArrayList<String>();
                List<Double> vs = new ArrayList<Double>();
                for (String s : raw) {
                    if (s.length() == 0) continue;
                    // Tokens that Calc.parse turns into NaN are dropped, and rows gets the raw
                    // text in step with vs, so index i in both lists refers to the same datum and
                    // the table shows what the user typed.
                    double v = Calc.parse(s);
                    if (!Double.isNaN(v)) {
                        vs.add(v);
                        rows.add(s);
                    }
                }
                int n = vs.size();
                String un = unit.getText().toString().trim();
                // The instrument limit counts only when it parses to a positive number; blank,
                // unparsable, zero or negative input means no type B term.
                double ins = Calc.parse(instr.getText().toString());
                boolean hasI = !Double.isNaN(ins) && ins > 0;
                val.get("n").setText(String.valueOf(n));
                proc.get("n").setSource(n == 0 ? "" : "共读入 " + n + " 个数据");
                // With no valid data every quantity, derivation and the table is reset, and the
                // function returns before any division by n.
                if (n == 0) {
                    for (String k : keys) {
                        val.get(k).setText("-");
                        proc.get(k).setSource("");
                        proc.get(k).setVisibility(View.GONE);
                    }
                    table.removeAllViews();
                    res.setText("等待输入...");
                    note.setText("输入数据后自动计算。");
                    return;
                }
                double sum = 0;
                for (double v : vs) sum += v;
                // Example: 1.234 1.235 1.233 gives sum 3.702 and n 3, so m = 1.234.
                double m = sum / n;
                val.get("mean").setText("= " + Calc.trim6(m));
                proc.get("mean").setSource("$\\bar x=\\frac{\\sum x_i}{N}=\\frac{" + Calc.fixed(sum, 6) + "}{" + n
                        + "}=\\mathbf{" + Calc.fixed(m, 6) + "}$");
                // The table is cleared before rebuilding so rows from the previous run never stay
                // behind.
                table.removeAllViews();
                // Two or more points are needed because S divides by n − 1; the single-point case
                // goes to the else branch below.
                if (n > 1) {
                    double ss = 0;
                    for (int i = 0; i < n; i++) {
                        // Deviations for the example are 0, 0.001 and −0.001, so ss = 2e-6; each
                        // point also gets a table row of index, raw text, d and d² to four
                        // decimals.
                        double d = vs.get(i) - m;
                        double d2 = d * d;
                        ss += d2;
                        LinearLayout r = Ui.row(a);
                        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                        rlp.topMargin = Ui.dp(a, 5);
                        r.setLayoutParams(rlp);
                        r.addView(cell(a, String.valueOf(i + 1), 0.5f, Tokens.C.MUTED));
                        r.addView(cell(a, rows.get(i), 1, Tokens.C.INK));
                        r.addView(cell(a, Calc.fixed(d, 4), 1, Tokens.C.INK2));
                        r.addView(cell(a, Calc.fixed(d2, 4), 1, Tokens.C.INK2));
                        table.addView(r);
                    }
                    // Example: S = √(2e-6 / 2) = 0.001 and U_A = 0.001 / √3 ≈ 0.000577.
                    double sd = Math.sqrt(ss / (n - 1));
                    double ua = sd / Math.sqrt(n);
                    // With no instrument limit U_B is 0, so U_C below collapses to U_A; with Δ =
                    // 0.002, U_B ≈ 0.001155.
                    double ub = hasI ? (ins / Math.sqrt(3)) : 0;
                    // Combined in quadrature: √(0.000577² + 0.001155²) ≈ 0.001291 for the example.
                    double uc = Math.sqrt(ua * ua + ub * ub);
                    val.get("std").setText("= " + Calc.trim6(sd));
                    proc.get("std").setSource("$S=\\sqrt{\\frac{\\sum(x_i-\\bar x)^2}{N-1}}=\\sqrt{\\frac{"
                            + Calc.fixed(ss, 6) + "}{" + (n - 1) + "}}=\\mathbf{" + Calc.fixed(sd, 6) + "}$");
                    val.get("ua").setText("= " + Calc.trim6(ua));
                    proc.get("ua").setSource("$U_A=\\frac{S}{\\sqrt{N}}=\\frac{" + Calc.fixed(sd, 6) + "}{\\sqrt{" + n
                            + "}}=\\mathbf{" + Calc.fixed(ua, 6) + "}$");
                    // Without a limit the U_B value shows "-" but its derivation still explains
                    // that only the type A term is used.
                    if (hasI) {
                        val.get("ub").setText("= " + Calc.trim6(ub));
                        proc.get("ub").setSource("$U_B=\\frac{\\Delta_{仪}}{\\sqrt{3}}=\\frac{" + Calc.num(ins)
                                + "}{\\sqrt{3}}=\\mathbf{" + Calc.fixed(ub, 6) + "}$");
                    } else {
                        val.get("ub").setText("-");
                        proc.get("ub").setSource("未填仪器误差限 $\\Delta_{仪}$，按仅有 A 类不确定度处理");
                    }
                    val.get("uc").setText("= " + Calc.trim6(uc));
                    proc.get("uc").setSource("$U_C=\\sqrt{U_A^2+U_B^2}=\\sqrt{" + Calc.fixed(ua, 6) + "^2+"
                            + Calc.fixed(ub, 6) + "^2}=\\mathbf{" + Calc.fixed(uc, 6) + "}$");
                    // Relative error is skipped when the mean is exactly zero to avoid dividing by
                    // zero; for the example 0.001291 / 1.234 × 100 gives about 0.10 %.
                    boolean hasM = Math.abs(m) > 0;
                    double er = hasM ? uc / Math.abs(m) * 100.0 : Double.NaN;
                    val.get("er").setText(hasM ? "= " + Calc.fixed(er, 2) + " %" : "-");
                    proc.get("er").setSource(hasM
                            ? "$E_r=\\frac{U_C}{|\\bar x|}\\times100\\%=\\frac{" + Calc.fixed(uc, 6) + "}{"
                              + Calc.fixed(Math.abs(m), 4) + "}\\times100\\%=\\mathbf{" + Calc.fixed(er, 2) + "\\%}$"
                            : "");
                    // Calc.roundU yields the rounded uncertainty in r[0] and a decimal count in
                    // r[1]; formatting both the mean and U with that same count keeps their last
                    // digits aligned, as the note states.
                    double[] r = Calc.roundU(uc);
                    int dp = (int) r[1];
                    res.setText("x = (" + Calc.fixed(m, dp) + " ± " + Calc.fixed(r[0], dp) + ")"
                            + (un.length() > 0 ? " " + un : ""));
                    List<String> ol = new ArrayList<String>();
                    // Any point farther than 3·S from the mean is listed by its 1-based position
                    // and raw text; the note then warns instead of giving the rounding rule.
                    for (int i = 0; i < n; i++) {
                        if (Math.abs(vs.get(i) - m) > 3 * sd) ol.add("第" + (i + 1) + "个（" + rows.get(i) + "）");
                    }
                    if (ol.isEmpty()) {
                        note.setText("共 " + n + " 个数据，无 3S 异常值。\n修约规则：U 取 1 位有效数字"
                                + "（首位为 1、2 时取 2 位），x̄ 末位与 U 对齐。");
                    } else {
                        StringBuilder sb = new StringBuilder("3S 准则提示：");
                        for (int i = 0; i < ol.size(); i++) {
                            if (i > 0) sb.append("、");
                            sb.append(ol.get(i));
                        }
                        sb.append(" 偏离超过 3S，建议复查。");
                        note.setText(sb.toString());
                    }
                    note.setTextColor(Tokens.C.INK2);
                } else {
                    LinearLayout r = Ui.row(a);
                    r.addView(cell(a, "1", 0.5f, Tokens.C.MUTED));
                    r.addView(cell(a, rows.get(0), 1, Tokens.C.INK));
                    r.addView(cell(a, "0.0000", 1, Tokens.C.INK2));
                    r.addView(cell(a, "0.0000", 1, Tokens.C.INK2));
                    table.addView(r);
                    for (String k : keys) {
                        if (!k.equals("mean")) {
                            val.get(k).setText("-");
                            proc.get(k).setSource("");
                            proc.get(k).setVisibility(View.GONE);
                        }
                    }
                    // With one point the result is the mean to six decimals, since no uncertainty
                    // exists to round against.
                    res.setText("x = " + Calc.fixed(m, 6) + (un.length() > 0 ? " " + un : ""));
                    note.setText("仅 1 个数据，无法计算标准差与不确定度。");
                }
            }
        };
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int at) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Each edit cancels any pending run and schedules a new one 150 ms later, so only the
            // last edit in a quick burst triggers the full recomputation.
            @Override public void afterTextChanged(Editable s) {
                h.removeCallbacks(tk[0]);
                h.postDelayed(tk[0], 150);
            }
        };
        // All three fields share one watcher, so changing the unit or the instrument limit also
        // recomputes the result line.
        data.addTextChangedListener(w);
        unit.addTextChangedListener(w);
        instr.addTextChangedListener(w);
        // Posting instead of calling runs the first computation on the main thread after setup,
        // filling in the empty-state texts and the hint note.
        sv.post(tk[0]);
        return sv;
    }

    /**
     * Table cells are single-line with zero width and a weight, so columns share the row width in
     * proportion (0.5 for the index, 1 for the others).
     */
    private static TextView cell(Activity a, String t, float weight, int color) {
        TextView v = Ui.tv(a, t, 12.5f, color, false);
        v.setSingleLine(true);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, -2, weight));
        return v;
    }

    public static View tools(final Activity a) {
        // Without a host the average-page entry card is left out, since opening it needs a host to
        // push onto.
        return tools(a, null);
    }

    public static View tools(final Activity a, final MainActivity host) {
        LinearLayout root = Ui.column(a);
        root.addView(Ui.title(a, "常用工具"));

        // The entry card pushes a newly built average page each time it is tapped, so no input is
        // kept between openings.
        if (host != null) {
            LinearLayout entry = Ui.card(a);
            entry.setClickable(true);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.push(new MainActivity.Page(average(a), "平均值与不确定度", true));
                }
            });
            entry.addView(Ui.sectionTitle(a, "平均值与不确定度"));
            TextView d = Ui.tv(a, "粘一串数据，出 x̄、S、U_A、U_B、U_C、E_r 和修约结果", 12.5f,
                    Tokens.C.INK2, false);
            d.setLineSpacing(Ui.dp(a, 3), 1);
            d.setPadding(0, Ui.dp(a, 4), 0, 0);
            entry.addView(d);
            root.addView(entry);
        }
        // The page shows the fit card, then the unit converter, below the optional entry card.
        root.addView(fitCard(a));
        root.addView(unitCard(a));
        return Ui.scroll(a, root);
    }

    // ================= 线性最小二乘拟合 =================
    private static View fitCard(final Activity a) {
        // Fit card: parses x y pairs line by line, fits either y = kx + b or y = kx, prints values
        // and uncertainties, and draws the points with the fitted segment.
        LinearLayout c = Ui.card(a);
        c.addView(Ui.sectionTitle(a, "线性最小二乘拟合"));

        TextView hint = Ui.hint(a, "每行一组，格式：x y（逗号或空格分隔）");
        hint.setPadding(0, 0, 0, Ui.dp(a, 8));
        c.addView(hint);

        final EditText data = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        data.setMinLines(4);
        data.setGravity(Gravity.TOP | Gravity.START);
        data.setTextSize(14);
        data.setHint("1 2.1\n2 3.9\n3 6.2");
        c.addView(data);
        final CheckBox throughOrigin = new CheckBox(a);
        throughOrigin.setText("过原点拟合 y = kx");
        throughOrigin.setTextSize(13);
        throughOrigin.setTextColor(Tokens.C.INK2);
        c.addView(throughOrigin);

        final EditText unit = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        c.addView(Ui.fieldRow(a, "k 的单位", null, unit));

        final TextView out = Ui.tv(a, "-", 14, Tokens.C.BRAND, true);
        out.setTextIsSelectable(true);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2);
        olp.topMargin = Ui.dp(a, 10);
        out.setLayoutParams(olp);
        c.addView(out);

        final TextView proc = Ui.tv(a, "", 12, Tokens.C.INK2, false);
        proc.setLineSpacing(Ui.dp(a, 3), 1);
        proc.setPadding(Ui.dp(a, 9), Ui.dp(a, 9), Ui.dp(a, 9), Ui.dp(a, 9));
        proc.setBackgroundColor(0xFFF7FAFC);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = Ui.dp(a, 8);
        proc.setLayoutParams(plp);
        c.addView(proc);
        // 散点 + 拟合线可视化
        final ExpDef.ChartDef fitChart = new ExpDef.ChartDef("拟合直线", "x", "y");
        final ExpDef.SeriesDef fitS = fitChart.add("数据点");
        final ExpDef.SeriesDef fitLine = fitChart.add("拟合线");
        final LineChart fitLv = new LineChart(a);
        LinearLayout.LayoutParams clpf = new LinearLayout.LayoutParams(-1, Ui.dp(a, 200));
        clpf.topMargin = Ui.dp(a, 12);
        c.addView(fitLv, clpf);
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable[] tk = new Runnable[1];
        tk[0] = new Runnable() {
            @Override
            public void run() {
                // Only the first two fields of each line are used; lines with fewer than two
                // fields or a field Calc.parse rejects are skipped without notice, so "1 2.1
                // extra" becomes (1, 2.1).
                String[] lines = data.getText().toString().split("[\\n\\r]+");
                List<Double> xs = new ArrayList<Double>();
                List<Double> ys = new ArrayList<Double>();
                for (String ln : lines) {
                    ln = ln.trim();
                    if (ln.length() == 0) continue;
                    String[] f = ln.split("[\\s,，、;；\\t]+");
                    if (f.length < 2) continue;
                    double x = Calc.parse(f[0]);
                    double y = Calc.parse(f[1]);
                    if (Double.isNaN(x) || Double.isNaN(y)) continue;
                    xs.add(x);
                    ys.add(y);
                }
                int n = xs.size();
                String un = unit.getText().toString().trim();
                // Under two points no fit is shown and the chart is cleared.
                if (n < 2) {
                    out.setText("-");
                    proc.setText("请至少输入 2 组数据，每行格式：x y");
                    fitChart.clear(); fitLv.setData(fitChart);   // no stale points or line
                    return;
                }
                // The sums are accumulated once and reused by both fit modes and by the chart
                // segment below.
                double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
                for (int i = 0; i < n; i++) {
                    sx += xs.get(i);
                    sy += ys.get(i);
                    sxx += xs.get(i) * xs.get(i);
                    sxy += xs.get(i) * ys.get(i);
                    syy += ys.get(i) * ys.get(i);
                }
                // Through-origin slope is Σxy / Σx²; for (1,2.1), (2,3.9), (3,6.2), Σxy = 28.5 and
                // Σx² = 14, so k ≈ 2.03571.
                if (throughOrigin.isChecked()) {
                    double k = sxy / sxx;
                    double ss2 = 0;
                    for (int i = 0; i < n; i++) {
                        double res2 = ys.get(i) - k * xs.get(i);
                        ss2 += res2 * res2;
                    }
                    // The residual spread divides by n − 1 for the single fitted parameter, and
                    // u_k = s / √Σx².
                    double s2 = Math.sqrt(ss2 / (n - 1));
                    double uk = s2 / Math.sqrt(sxx);
                    out.setText(Calc.trimZeros("k = " + prec(k)
                            + (isFinite(uk) ? " ± " + prec2(uk) : "")
                            + (un.length() > 0 ? " " + un : "")));
                    proc.setText(Calc.trimZeros("过原点最小二乘：k = Σ(xy) / Σ(x²)\n= " + prec(sxy)
                            + " / " + prec(sxx) + " = " + prec(k)
                            + "\n剩余标准差 s = " + prec(s2)
                            + "\nu_k = s/√(Σx²) = " + prec4(uk)
                            + "\n数据点数 n = " + n));
                } else {
                    // denom = nΣx² − (Σx)² is n times the sum of squared x deviations, so it is
                    // zero exactly when every x is equal; the 1e-15 threshold treats near-zero as
                    // equal.
                    double denom = n * sxx - sx * sx;
                    if (Math.abs(denom) < 1e-15) {
                        out.setText("-");
                        proc.setText("所有 x 相同，无法拟合直线");
                        fitChart.clear(); fitLv.setData(fitChart);   // no stale points or line
                        return;
                    }
                    // Example: n = 3, Σx = 6, Σy = 12.2, Σx² = 14, Σxy = 28.5 gives denom = 6, k =
                    // 12.3 / 6 = 2.05 and b = (12.2 − 12.3) / 3 ≈ −0.0333.
                    double k = (n * sxy - sx * sy) / denom;
                    double b = (sy - k * sx) / n;
                    // rden is zero when all y are equal as well, leaving r as NaN, which prints as
                    // "-" for r and R².
                    double rden = Math.sqrt(denom * (n * syy - sy * sy));
                    double r = rden > 0 ? (n * sxy - sx * sy) / rden : Double.NaN;
                    double r2 = r * r;
                    double mx = sx / n;
                    double ss2 = 0, sxx2 = 0;
                    for (int i = 0; i < n; i++) {
                        double res2 = ys.get(i) - k * xs.get(i) - b;
                        ss2 += res2 * res2;
                        sxx2 += Math.pow(xs.get(i) - mx, 2);
                    }
                    // Two fitted parameters leave n − 2 degrees of freedom, so with n = 2 s is NaN
                    // and no uncertainties are printed; for the example residuals 0.0833, −0.1667,
                    // 0.0833, s = √0.04167 ≈ 0.204.
                    double s2 = n > 2 ? Math.sqrt(ss2 / (n - 2)) : Double.NaN;
                    double uk = Double.NaN, ub = Double.NaN;
                    if (isFinite(s2)) {
                        // sxx2 is Σ(x − x̄)², 2 in the example, so u_k ≈ 0.204 / √2 ≈ 0.144.
                        uk = s2 / Math.sqrt(sxx2);
                        ub = s2 * Math.sqrt(1.0 / n + mx * mx / sxx2);
                    }
                    out.setText(Calc.trimZeros("k = " + prec(k)
                            + (isFinite(uk) ? " ± " + prec2(uk) : "")
                            + (un.length() > 0 ? " " + un : "")
                            + "\nb = " + prec(b)
                            + (isFinite(ub) ? " ± " + prec2(ub) : "")));
                    proc.setText(Calc.trimZeros("普通最小二乘：\n"
                            + "k = (nΣxy − ΣxΣy) / (nΣx² − (Σx)²) = " + prec(k) + "\n"
                            + "b = (Σy − kΣx) / n = " + prec(b) + "\n"
                            + "r = " + (isFinite(r) ? Calc.fixed(r, 6) : "-")
                            + "，R² = " + (isFinite(r2) ? Calc.fixed(r2, 6) : "-") + "\n"
                            + (isFinite(s2)
                                ? "剩余标准差 s = " + prec(s2)
                                  + "\nu_k = s/√(Σ(x−x̄)²) = " + prec4(uk)
                                  + "\nu_b = s·√(1/n + x̄²/Σ(x−x̄)²) = " + prec4(ub)
                                : "数据点太少（n≤2），未给出斜率/截距不确定度")
                            + "\n数据点数 n = " + n));
                }
                // The chart is rebuilt from scratch each run; the slope and intercept are
                // recomputed here for the current mode, with b left at 0 for the through-origin
                // fit.
                fitChart.clear();
                if (n >= 2) {
                    double mink = throughOrigin.isChecked() ? sxy / sxx : Double.NaN, minb = 0;
                    if (!throughOrigin.isChecked()) {
                        double denom0 = n * sxx - sx * sx;
                        if (Math.abs(denom0) > 1e-15) {
                            mink = (n * sxy - sx * sy) / denom0;
                            minb = (sy - mink * sx) / n;
                        }
                    }
                    // A non-finite slope, for example 0/0 when every x is zero in through-origin
                    // mode, draws nothing.
                    if (isFinite(mink)) {
                        // The fitted line is drawn only from the smallest to the largest x, so it
                        // spans exactly the data range.
                        double mnx = Double.MAX_VALUE, mxx = -Double.MAX_VALUE;
                        for (int i = 0; i < n; i++) {
                            fitS.p(xs.get(i), ys.get(i));
                            if (xs.get(i) < mnx) mnx = xs.get(i);
                            if (xs.get(i) > mxx) mxx = xs.get(i);
                        }
                        fitLine.p(mnx, mink * mnx + minb);
                        fitLine.p(mxx, mink * mxx + minb);
                    }
                }
                fitLv.setData(fitChart);
            }
        };
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int x, int at) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int x) {}
            // Same debounce as the average page, with a 160 ms delay.
            @Override public void afterTextChanged(Editable s) {
                h.removeCallbacks(tk[0]);
                h.postDelayed(tk[0], 160);
            }
        };
        data.addTextChangedListener(w);
        unit.addTextChangedListener(w);
        // Toggling the checkbox recomputes at once on the calling thread rather than through the
        // debounce.
        throughOrigin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tk[0].run();
            }
        });
        c.post(tk[0]);
        return c;
    }

    /**
     * Both NaN and ±infinity count as not finite, so the formatters print "-" for either.
     */
    private static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * Gives about six significant digits: the decimal count is 5 − floor(log10|v|), so 2.0357142
     * gets 5 decimals (2.03571) and 12345.6 gets 1; outside [1e-4, 1e6) it uses Exps.ex with 5.
     */
    private static String prec(double v) {
        if (!isFinite(v)) return "-";
        if (v == 0) return "0";
        double a = Math.abs(v);
        if (a < 1e-4 || a >= 1e6) return Exps.ex(v, 5);
        int dec = Math.max(0, 5 - (int) Math.floor(Math.log10(a)));
        return Calc.fixed(v, dec);
    }

    /**
     * Same scheme with four significant digits: 0.1443 has floor(log10) = −1, so it gets 4
     * decimals.
     */
    private static String prec4(double v) {
        if (!isFinite(v)) return "-";
        if (v == 0) return "0";
        double a = Math.abs(v);
        if (a < 1e-4 || a >= 1e6) return Exps.ex(v, 3);
        int dec = Math.max(0, 3 - (int) Math.floor(Math.log10(a)));
        return Calc.fixed(v, dec);
    }

    /**
     * Two significant digits for the ± part: 0.1443 gets 1 − (−1) = 2 decimals and prints as 0.14.
     */
    private static String prec2(double v) {
        if (!isFinite(v)) return "-";
        if (v == 0) return "0";
        double a = Math.abs(v);
        if (a < 1e-4 || a >= 1e6) return Exps.ex(v, 1);
        int dec = Math.max(0, 1 - (int) Math.floor(Math.log10(a)));
        return Calc.fixed(v, dec);
    }

    // ================= 不确定度传递 =================
    private static View uncCard(final Activity a) {
        // Propagation card: one spinner picks the operation and six numeric fields supply the
        // operands, their uncertainties, an exponent and a coefficient; each operation reads only
        // the fields it needs.
        LinearLayout c = Ui.card(a);
        c.addView(Ui.sectionTitle(a, "不确定度传递"));

        final Spinner op = new Spinner(a);
        String[] ops = {"加：y = x₁ + x₂", "减：y = x₁ − x₂", "乘：y = x₁·x₂", "除：y = x₁ / x₂",
                "幂：y = x₁ⁿ", "系数：y = k·x₁"};
        ArrayAdapter<String> oad = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, ops);
        oad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        op.setAdapter(oad);
        LinearLayout.LayoutParams opl = new LinearLayout.LayoutParams(-1, -2);
        opl.topMargin = Ui.dp(a, 4);
        c.addView(op, opl);

        final EditText x1 = Ui.numInput(a, "");
        final EditText u1 = Ui.numInput(a, "");
        final EditText x2 = Ui.numInput(a, "");
        final EditText u2 = Ui.numInput(a, "");
        final EditText ny = Ui.numInput(a, "");
        final EditText k = Ui.numInput(a, "");
        c.addView(Ui.fieldRow(a, "x₁", null, x1));
        c.addView(Ui.fieldRow(a, "u₁", null, u1));
        c.addView(Ui.fieldRow(a, "x₂", null, x2));
        c.addView(Ui.fieldRow(a, "u₂", null, u2));
        c.addView(Ui.fieldRow(a, "n（幂次）", null, ny));
        c.addView(Ui.fieldRow(a, "k（系数）", null, k));

        final TextView out = Ui.tv(a, "-", 14, Tokens.C.BRAND, true);
        out.setTextIsSelectable(true);
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2);
        olp.topMargin = Ui.dp(a, 10);
        out.setLayoutParams(olp);
        c.addView(out);

        final TextView proc = Ui.tv(a, "", 12, Tokens.C.INK2, false);
        proc.setLineSpacing(Ui.dp(a, 3), 1);
        proc.setPadding(Ui.dp(a, 9), Ui.dp(a, 9), Ui.dp(a, 9), Ui.dp(a, 9));
        proc.setBackgroundColor(0xFFF7FAFC);
        LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(-1, -2);
        plp2.topMargin = Ui.dp(a, 8);
        proc.setLayoutParams(plp2);
        c.addView(proc);

        final Runnable doit = new Runnable() {
            @Override
            public void run() {
                // Spinner positions follow the ops array: 0 add, 1 subtract, 2 multiply, 3 divide,
                // 4 power, 5 scale by k.
                int o = op.getSelectedItemPosition();
                double x1v = Calc.parse(x1.getText().toString());
                // Both uncertainties go through Calc.or with 0, so they may be left blank while
                // the values themselves must be given.
                double u1v = Calc.or(Calc.parse(u1.getText().toString()), 0);
                double x2v = Calc.parse(x2.getText().toString());
                double u2v = Calc.or(Calc.parse(u2.getText().toString()), 0);
                double nv = Calc.parse(ny.getText().toString());
                double kv = Calc.parse(k.getText().toString());
                double y, uy;
                String formula;
                if (o == 0 || o == 1) {
                    if (Double.isNaN(x1v) || Double.isNaN(x2v)) {
                        out.setText("-");
                        proc.setText("请输入 x₁、x₂");
                        return;
                    }
                    // Example: u₁ = 0.3 and u₂ = 0.4 give u_y = 0.5 for either sum or difference.
                    y = (o == 0) ? x1v + x2v : x1v - x2v;
                    // 加减法：绝对不确定度平方和
                    uy = Math.sqrt(u1v * u1v + u2v * u2v);
                    formula = "y = x₁ " + (o == 0 ? "+" : "−") + " x₂ = " + prec(y)
                            + "\nu_y = √(u₁² + u₂²) = " + prec4(uy)
                            + "\n（加减法用绝对不确定度合成）";
                } else if (o == 2 || o == 3) {
                    // Zero operands are refused because the relative terms below divide by x₁ and
                    // x₂.
                    if (Double.isNaN(x1v) || Double.isNaN(x2v) || x1v == 0 || x2v == 0) {
                        out.setText("-");
                        proc.setText("x₁、x₂ 不能为 0");
                        return;
                    }
                    y = (o == 2) ? x1v * x2v : x1v / x2v;
                    // Example: x₁ = 2 ± 0.02 and x₂ = 4 ± 0.08 give relative terms 0.01 and 0.02,
                    // so er ≈ 0.0224, and for the product y = 8, u_y ≈ 0.179.
                    double er = Math.sqrt(Math.pow(u1v / x1v, 2) + Math.pow(u2v / x2v, 2));
                    uy = Math.abs(y) * er;
                    formula = "y = " + (o == 2 ? "x₁·x₂" : "x₁/x₂") + " = " + prec(y)
                            + "\nu_y/|y| = √[(u₁/x₁)² + (u₂/x₂)²] = " + prec4(er * 100) + " %"
                            + "\nu_y = " + prec4(uy)
                            + "\n（乘除法用相对不确定度合成）";
                } else if (o == 4) {
                    // x₁ = 0 is refused because the relative term u₁/x₁ would divide by zero.
                    if (Double.isNaN(x1v) || Double.isNaN(nv) || x1v == 0) {
                        out.setText("-");
                        proc.setText("请输入 x₁ 与幂次 n");
                        return;
                    }
                    y = Math.pow(x1v, nv);
                    // Example: x₁ = 2 ± 0.01 and n = 3 give er = 3 × 0.005 = 0.015, y = 8 and u_y
                    // = 0.12.
                    double er = Math.abs(nv) * Math.abs(u1v / x1v);
                    uy = Math.abs(y) * er;
                    formula = "y = x₁^" + Calc.num(nv) + " = " + prec(y)
                            + "\nu_y/|y| = |n|·(u₁/|x₁|) = " + prec4(er * 100) + " %"
                            + "\nu_y = " + prec4(uy);
                } else {
                    if (Double.isNaN(x1v) || Double.isNaN(kv)) {
                        out.setText("-");
                        proc.setText("请输入系数 k 与 x₁");
                        return;
                    }
                    y = kv * x1v;
                    // Only x₁'s uncertainty is scaled by |k|; the coefficient is treated as exact,
                    // as the derivation text says.
                    uy = Math.abs(kv) * u1v;
                    formula = "y = k·x₁ = " + prec(y)
                            + "\nu_y = |k|·u₁ = " + prec4(uy) + "\n（未计入 k 自身的不确定度）";
                }
                // The summary line and the derivation both pass through Calc.trimZeros before
                // display.
                out.setText(Calc.trimZeros("y = " + prec(y) + "，u_y = " + prec4(uy)));
                proc.setText(Calc.trimZeros(formula));
            }
        };
        // No debounce here: every edit in any of the six fields recomputes synchronously.
        TextWatcher w3 = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void afterTextChanged(Editable s) {
                doit.run();
            }
        };
        x1.addTextChangedListener(w3);
        u1.addTextChangedListener(w3);
        x2.addTextChangedListener(w3);
        u2.addTextChangedListener(w3);
        ny.addTextChangedListener(w3);
        k.addTextChangedListener(w3);
        // Changing the operation recomputes too, so fields that now matter are checked right away.
        op.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                doit.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
        return c;
    }

    /**
     * Each row is a category name followed by "symbol:factor" entries giving the size of that unit
     * in the category's factor-1 base unit; conversion multiplies by the source factor and divides
     * by the target factor.
     */
    private static final String[][] UNIT_CATS = {
            {"长度", "m:1", "cm:0.01", "mm:0.001", "μm:0.000001", "nm:0.000000001", "km:1000"},
            {"质量", "kg:1", "g:0.001", "mg:0.000001", "t:1000"},
            {"时间", "s:1", "ms:0.001", "min:60", "h:3600"},
            {"电压", "V:1", "mV:0.001", "kV:1000", "μV:0.000001"},
            {"电流", "A:1", "mA:0.001", "μA:0.000001"},
            {"电阻", "Ω:1", "kΩ:1000", "MΩ:1000000"},
            {"压强", "Pa:1", "kPa:1000", "MPa:1000000", "atm:101325", "mmHg:133.322"},
            {"能量", "J:1", "kJ:1000", "cal:4.184", "eV:0.0000000000000000001602176634"}
    };

    /**
     * Converter: the category spinner rebuilds both unit spinners, and any change to category,
     * units or value reruns doUnit.
     */
    private static View unitCard(final Activity a) {
        LinearLayout c = Ui.card(a);
        c.addView(Ui.sectionTitle(a, "单位换算"));
        final Spinner cat = new Spinner(a);
        List<String> cn = new ArrayList<String>();
        for (int i = 0; i < UNIT_CATS.length; i++)
            cn.add(UNIT_CATS[i][0]);
        ArrayAdapter<String> cad = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, cn);
        cad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cat.setAdapter(cad);
        c.addView(cat);
        final Spinner fu = new Spinner(a);
        final Spinner tu = new Spinner(a);
        LinearLayout r = Ui.row(a);
        r.setPadding(0, Ui.dp(a, 8), 0, 0);
        r.addView(fu, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(Ui.tv(a, " → ", 14, Tokens.C.MUTED, false));
        r.addView(tu, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(r);
        final EditText val = Ui.numInput(a, "");
        c.addView(Ui.fieldRow(a, "数值", null, val));
        final TextView out = Ui.tv(a, "-", 15, Tokens.C.BRAND, true);
        out.setTextIsSelectable(true);
        LinearLayout.LayoutParams olp2 = new LinearLayout.LayoutParams(-1, -2);
        olp2.topMargin = Ui.dp(a, 12);
        out.setLayoutParams(olp2);
        out.setGravity(Gravity.CENTER);
        c.addView(out);

        // Spinner position i in the unit lists matches UNIT_CATS[ci][i + 1], because entry 0 of
        // each row is the category name; doUnit depends on this offset.
        final Runnable fill = new Runnable() {
            @Override
            public void run() {
                int ci = cat.getSelectedItemPosition();
                String[] units = UNIT_CATS[ci];
                List<String> un = new ArrayList<String>();
                for (int i = 1; i < units.length; i++)
                    un.add(units[i].split(":")[0]);
                ArrayAdapter<String> fa = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, un);
                fa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fu.setAdapter(fa);
                ArrayAdapter<String> ta = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, un);
                ta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                tu.setAdapter(ta);
                // The target defaults to the second unit so the first result is a real conversion
                // rather than the same unit on both sides.
                if (un.size() > 1)
                    tu.setSelection(1);
            }
        };
        // Refilling must come before converting, otherwise doUnit would read positions from the
        // previous category's adapters.
        cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                fill.run();
                doUnit(a, cat, fu, tu, val, out);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        });
        // One listener serves both unit spinners, since either change only needs a new conversion.
        AdapterView.OnItemSelectedListener lu = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                doUnit(a, cat, fu, tu, val, out);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {}
        };
        fu.setOnItemSelectedListener(lu);
        tu.setOnItemSelectedListener(lu);
        val.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int cc) {}
            @Override public void afterTextChanged(Editable s) {
                doUnit(a, cat, fu, tu, val, out);
            }
        });
        return c;
    }

    private static void doUnit(Activity a, Spinner cat, Spinner fu2, Spinner tu2,
            EditText val, TextView out) {
        // Positions are checked against the table because a spinner reports −1 with nothing
        // selected, and an index past the current category's list would fail.
        int ci = cat.getSelectedItemPosition();
        if (ci < 0 || ci >= UNIT_CATS.length)
            return;
        String[] units = UNIT_CATS[ci];
        int fi = fu2.getSelectedItemPosition();
        int ti = tu2.getSelectedItemPosition();
        if (fi < 0 || ti < 0 || fi + 1 >= units.length || ti + 1 >= units.length)
            return;
        // The split gives the symbol in element 0 and the factor text in element 1, which
        // Double.parseDouble reads.
        String[] fe = units[fi + 1].split(":");
        String[] te = units[ti + 1].split(":");
        double fv = Double.parseDouble(fe[1]), tv = Double.parseDouble(te[1]);
        double v = Calc.parse(val.getText().toString());
        if (Double.isNaN(v)) {
            out.setText("请输入数值");
            return;
        }
        // Example: 2.5 km to m gives 2.5 × 1000 / 1 = 2500.
        double res = v * fv / tv;
        // Results in [1e-4, 1e7) print as plain numbers rounded to 8 significant figures; anything
        // else, including 0, goes to Exps.ex with 7.
        out.setText(Calc.trimZeros(Calc.num(v) + " " + fe[0] + " = "
                + (Math.abs(res) >= 1e-4 && Math.abs(res) < 1e7
                        ? Calc.num(roundSig(res, 8))
                        : Exps.ex(res, 7))
                + " " + te[0]));
    }

    /**
     * Rounds to sig significant figures. For 123.456789 with sig = 8: floor(log10) = 2 and p =
     * 1e5, giving 123.45679. Zero returns early because log10(0) is negative infinity.
     */
    private static double roundSig(double v, int sig) {
        if (v == 0)
            return 0;
        // p is a whole power of ten (exact), so dividing by it gives the nearest double: 250, not
        // 250.00000000000003 as multiplying by an inexact 1e-5 did.
        double p = Math.pow(10, sig - 1 - (int) Math.floor(Math.log10(Math.abs(v))));
        // v·p always falls between 10^(sig−1) and 10^sig in magnitude, so for sig = 8 Math.round
        // stays far inside the long range.
        return Math.round(v * p) / p;
    }
}
