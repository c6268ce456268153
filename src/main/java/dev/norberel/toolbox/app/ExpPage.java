/*
 * Builds one experiment's page as a single scrolling column: an instructions card, a collapsed
 * docs panel, action buttons, input cards, a result card and optional charts, all wrapped in a
 * frame that also holds a floating jump button. Each input edit starts a debounced recalculation
 * that feeds the inputs into the experiment's calc and chart functions, refreshes values, working
 * steps, error and warning banners and charts, and saves the inputs once the user has edited them.
 * Cloud data, the reset action and the dynamic-count groups all write into the same input fields,
 * and a flag keeps the edit watcher from treating those writes as user input. The returned page
 * holds top-bar actions for sharing a screenshot and resetting.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 实验页工厂。
 * 单页长滚动结构，板书、原始数据和计算过程放在收起面板里。
 */
public class ExpPage {

    /**
     * Runs once per page open: it migrates stored defaults, marks the experiment as recent and
     * logs the open before any input reads stored values, then returns the assembled page with its
     * top-bar actions.
     */
    public static MainActivity.Page build(final Activity a, final MainActivity host, final ExpDef def) {
        ExpStore.migrateDefaults(a);
        LabRecent.mark(a, def.id);
        LabLog.event(a, "open " + def.id);
        // inputs, ids and defVals grow together, one entry per field, so the same index always
        // means the same field; the recalculation, save, reset, cloud merge and restore check all
        // depend on that pairing.
        final List<EditText> inputs = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        final List<String> defVals = new ArrayList<>();
        final List<Runnable> dynResets = new ArrayList<>();
        final List<Runnable> fieldResets = new ArrayList<>();
        final Map<String, TextView> valViews = new LinkedHashMap<>();
        final Map<String, TexRich> procViews = new LinkedHashMap<>();
        final Map<String, Collapse> procBoxes = new LinkedHashMap<>();
        // 当前无效输入，供错误提示定位用
        final List<EditText> invalid = new ArrayList<>();
        // Holds the recalculation task. It stays null while the input cards are built and is only
        // filled once the task exists, so dynamic groups created earlier can call it later through
        // this holder.
        final Runnable[] recalcRef = new Runnable[1];

        // 单页长滚动结构。
        // 说明放在常驻区。板书、原始数据和过程放到收起面板。

        final LinearLayout root = Ui.column(a);

        // body holds the instructions, the docs panel and the button row; it goes into root after
        // the save strip, so the save status sits at the very top.
        LinearLayout body = Ui.column(a);
        body.setPadding(0, 0, 0, Ui.dp(a, 12));

        // 实验说明常驻。
        if (def.note.length() > 0) {
            LinearLayout noteBox = Ui.card(a, 14, 0);
            noteBox.addView(Ui.tv(a, "实验说明", 11.5f, 0xFF8A94A6, true));
            TexRich note = new TexRich(a, 13.5f, 0xFF4A5568);
            note.setSource(def.note);
            note.setPadding(0, Ui.dp(a, 8), 0, 0);
            noteBox.addView(note);
            body.addView(noteBox, new LinearLayout.LayoutParams(-1, -2));
        }

        // 板书公式与原始数据放到收起面板，展开时才加载。
        final Collapse docPanel = new Collapse(a, "点击查看板书公式与原始数据", false,
                0xFFFFF4E5, 0xFFC05621);
        // docHost stays empty until the panel is opened, and fillDocs then adds the board images
        // to it.
        final LinearLayout docHost = Ui.column(a);
        docPanel.add(docHost);
        // fillDocs appends to docHost and does not clear it first.
        docPanel.onOpen(new Runnable() {
            public void run() { fillDocs(a, docHost, def); }
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.topMargin = Ui.dp(a, 10);
        body.addView(docPanel, dlp);

        // 等宽等高按钮。
        LinearLayout acts = Ui.row(a);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2);
        al.topMargin = Ui.dp(a, 10);
        acts.setLayoutParams(al);
        final TextView bPdf = Ui.buttonSoft(a, "课本 PDF");
        final TextView bFaq = Ui.buttonSoft(a, "怎么填 · FAQ");
        final TextView bFb = Ui.buttonSoft(a, "问题反馈");
        // Each of the three buttons is capped at one line with small side padding so its label
        // fits a third of the row width.
        for (TextView b : new TextView[]{bPdf, bFaq, bFb}) {
            b.setTextSize(12.5f);
            b.setMaxLines(1);
            b.setMinHeight(Ui.dp(a, 40));
            b.setPadding(Ui.dp(a, 2), 0, Ui.dp(a, 2), 0);
        }
        // Width 0 with weight 1 gives the three buttons equal width, and the fixed 40dp height
        // keeps them equally tall. i picks the button and adds an 8dp gap before the second and
        // third.
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, Ui.dp(a, 40), 1);
            if (i > 0) pp.leftMargin = Ui.dp(a, 8);
            acts.addView(i == 0 ? bPdf : (i == 1 ? bFaq : bFb), pp);
        }
        body.addView(acts);
        // The button stays in its busy state until Pdf.open runs the callback passed here, which
        // clears it.
        bPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.busy(bPdf, true, "正在下载…");
                Pdf.open(a, "https://toolbox.example/books/" + def.id + ".pdf",
                        def.name, new Runnable() { public void run() {
                            Ui.busy(bPdf, false, null);
                        } });
            }
        });
        bFaq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                host.push(new MainActivity.Page(LabFaq.build(a, def),
                        "怎么填 · " + topTitle(def), true));
            }
        });
        bFb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prefills the feedback text with the experiment name, app version and Android
                // release, ending on an empty problem-description line for the user to fill in.
                String seed = "【实验反馈】\n" +
                        "实验：" + def.name + "\n" +
                        "版本：" + Version.APP_VER + "\n" +
                        "Android：" + Build.VERSION.RELEASE + "\n" +
                        "问题描述：";
                host.push(new MainActivity.Page(EvalPage.feedback(a, seed), "意见反馈", true));
            }
        });

        // 自动保存状态放在最前面，不用再往下找。
        LinearLayout saveStrip = Ui.column(a);
        // saveHint changes to a saving message while typing, then to the save time after a
        // recalculation that writes; reset and cloud restore set their own text.
        final TextView saveHint = Ui.tv(a, "输入自动保存到本机 · 离线可算", 11.5f, 0xFF8A94A6, false);
        saveHint.setPadding(0, 0, 0, 0);
        saveStrip.addView(saveHint);
        // 恢复草稿提示
        final TextView restoreTip = Ui.tv(a, "", 11.5f, 0xFF2B6CB0, true);
        restoreTip.setPadding(0, Ui.dp(a, 5), 0, 0);
        restoreTip.setVisibility(View.GONE);
        saveStrip.addView(restoreTip);
        // dataWarn repeats the warning count near the top of the page; tapping it scrolls to the
        // result card.
        final TextView dataWarn = Ui.tv(a, "", 12f, 0xFFB7791F, true);
        dataWarn.setPadding(Ui.dp(a, 10), Ui.dp(a, 7),
                Ui.dp(a, 10), Ui.dp(a, 7));
        dataWarn.setBackground(Ui.stroke(0xFFFFFAF0, 10, 0xFFF6AD55, 1, a));
        dataWarn.setVisibility(View.GONE);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.topMargin = Ui.dp(a, 7);
        saveStrip.addView(dataWarn, wlp);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(a, 6);
        sp.bottomMargin = Ui.dp(a, 2);
        root.addView(saveStrip, sp);

        root.addView(body);

        // Each group becomes one card. Groups with cols of 1 or less get one labelled row per
        // field; wider groups get a grid.
        for (ExpDef.Group g : def.groups) {
            LinearLayout card = Ui.card(a);
            card.addView(Ui.sectionTitle(a, g.title));
            if (g.cols <= 1) {
                for (ExpDef.Field f : g.fields) {
                    if (f.toggle) {
                        // 开关量：用开关显示状态，内部仍保留输入框，计算照旧。
                        final Switch sw = new Switch(a);
                        // The switch is what the user sees. The value lives in this EditText,
                        // which is never added to the layout, and it goes into inputs, ids and
                        // defVals like any other field so calculation, saving and reset treat it
                        // the same way.
                        final EditText hidden = Ui.numInput(a, saved(a, def.id, f.id, f.def));
                        inputs.add(hidden);
                        ids.add(f.id);
                        defVals.add(f.def);
                        // The initial state comes from the saved or default text, so "1" turns it
                        // on and "0" or unparsable text leaves it off.
                        sw.setChecked(onVal(hidden.getText().toString()));
                        // 值相同时不回写，免得来回触发。
                        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            // Switch and text update each other. The equality check here and the
                            // isChecked check in the watcher stop the loop once both agree.
                            public void onCheckedChanged(CompoundButton b, boolean c) {
                                String v = c ? "1" : "0";
                                if (!v.equals(hidden.getText().toString())) hidden.setText(v);
                            }
                        });
                        // Cloud merges and resets write to the hidden text; this watcher moves the
                        // switch to match.
                        hidden.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
                            public void onTextChanged(CharSequence a, int b, int c, int d) {}
                            public void afterTextChanged(Editable s) {
                                boolean on = onVal(s.toString());
                                if (sw.isChecked() != on) sw.setChecked(on);
                            }
                        });
                        final String defV = f.def;
                        // Runs after the bulk reset has already set the hidden text, and also sets
                        // the switch explicitly so the two match.
                        fieldResets.add(new Runnable() {
                            public void run() {
                                hidden.setText(defV);
                                sw.setChecked(onVal(defV));
                            }
                        });
                        LinearLayout row = Ui.fieldRow(a, f.label, null, sw);
                        row.setClickable(true);
                        // Makes the whole row tappable, not just the switch.
                        row.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) { sw.toggle(); }
                        });
                        card.addView(row);
                    } else {
                        EditText in = Ui.numInput(a, saved(a, def.id, f.id, f.def));
                        inputs.add(in);
                        ids.add(f.id);
                        defVals.add(f.def);
                        card.addView(Ui.fieldRow(a, f.label, null, in));
                    }
                }
            } else {
                // 多列格子排布。
                List<ExpDef.Field> fl = g.fields;
                List<View> rowCells = new ArrayList<>();
                List<LinearLayout> gridRows = new ArrayList<>();
                // Steps through the fields cols at a time, one row per step. For example, 5 fields
                // with cols 3 give a row of 3 cells and a row of 2 cells plus 1 blank spacer.
                for (int i = 0; i < fl.size(); i += g.cols) {
                    LinearLayout gr = Ui.row(a);
                    LinearLayout.LayoutParams grp = new LinearLayout.LayoutParams(-1, -2);
                    grp.topMargin = Ui.dp(a, 8);
                    gr.setLayoutParams(grp);
                    for (int c = 0; c < g.cols; c++) {
                        int idx = i + c;
                        // Past the last field, an empty weighted spacer with the same right margin
                        // keeps the real cells at the same column width as in full rows.
                        if (idx >= fl.size()) {
                            View sp2 = new View(a);
                            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1);
                            fp.rightMargin = Ui.dp(a, 8);
                            gr.addView(sp2, fp);
                            continue;
                        }
                        // rowCells gets only real cells, in field order, so rowCells index i is
                        // the i-th field of the group; dynControl and applyDyn rely on that.
                        ExpDef.Field f2 = fl.get(idx);
                        LinearLayout cell = Ui.column(a);
                        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, -2, 1);
                        cp2.rightMargin = Ui.dp(a, 8);
                        cell.setLayoutParams(cp2);
                        TextView lab = Ui.tv(a, f2.label, 11.5f, 0xFF8A94A6, false);
                        lab.setSingleLine(true);
                        cell.addView(lab);
                        EditText in = Ui.numInput(a, saved(a, def.id, f2.id, f2.def));
                        in.setTextSize(14);
                        inputs.add(in);
                        ids.add(f2.id);
                        defVals.add(f2.def);
                        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                        ip.topMargin = Ui.dp(a, 3);
                        cell.addView(in, ip);
                        gr.addView(cell);
                        rowCells.add(cell);
                    }
                    card.addView(gr);
                    gridRows.add(gr);
                }
                // Called before the result card exists and before recalcRef is filled, so the
                // first applyDyn call in dynControl does not recalculate.
                if (g.dynamic) dynControl(a, def.id, g, card, rowCells, gridRows, dynResets, recalcRef);
            }
            root.addView(card);
        }

        // 结果卡片。
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, "计算结果"));
        // errBox is filled by updateInputErrors; tapping it scrolls to the first invalid input.
        final TextView errBox = Ui.tv(a, "", 12.5f, 0xFFC53030, true);
        errBox.setPadding(Ui.dp(a, 10), Ui.dp(a, 7),
                Ui.dp(a, 10), Ui.dp(a, 7));
        errBox.setBackground(Ui.stroke(0xFFFFF5F5, 10, 0xFFFEB2B2, 1, a));
        errBox.setClickable(true);
        errBox.setVisibility(View.GONE);
        card.addView(errBox);
        final TextView warnBox = Ui.tv(a, "", 12.5f, 0xFF7B341E, false);
        warnBox.setPadding(Ui.dp(a, 10), Ui.dp(a, 7),
                Ui.dp(a, 10), Ui.dp(a, 7));
        warnBox.setBackground(Ui.stroke(0xFFFFFAF0, 10, 0xFFF6AD55, 1, a));
        warnBox.setTextIsSelectable(true);
        warnBox.setVisibility(View.GONE);
        card.addView(warnBox);
        // For each output there is a label with a value that starts as "-", and below it a
        // collapsed working-steps box that stays hidden until the calculation returns steps for
        // that output id.
        for (ExpDef.Out o : def.outs) {
            LinearLayout row = Ui.column(a);
            row.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
            LinearLayout head = Ui.row(a);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = Ui.dp(a, 5);
            head.setLayoutParams(hp);
            TextView k = Ui.tv(a, o.label, 13, 0xFF4A5568, false);
            TextView v = Ui.tv(a, "-", 13, 0xFF2B6CB0, true);
            v.setGravity(Gravity.END);
            v.setTextIsSelectable(true);
            valViews.put(o.id, v);
            head.addView(k, new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(v, new LinearLayout.LayoutParams(-2, -2));
            row.addView(head);
            // 计算过程放收起面板，有过程时才显示。
            TexRich pr = new TexRich(a, 13.5f, 0xFF4A5568);
            pr.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 10));
            pr.setBackgroundColor(0xFFF7FAFC);
            procViews.put(o.id, pr);
            // The box starts hidden; the recalculation shows it only when a non-empty process
            // string exists for this output.
            Collapse box = new Collapse(a, "展开查看过程", false).compact();
            box.add(pr);
            box.setVisibility(View.GONE);
            procBoxes.put(o.id, box);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.topMargin = Ui.dp(a, 5);
            row.addView(box, bp);
            card.addView(row);
        }
        // Shows the placeholder until the calc sets a non-empty final text.
        final TextView finalV = Ui.finalResult(a, "等待输入...");
        // 最终结果可以长按复制。
        finalV.setTextIsSelectable(true);
        card.addView(finalV);
        // 小操作行。
        LinearLayout actRow = Ui.row(a);
        actRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ac = new LinearLayout.LayoutParams(-1, -2);
        ac.topMargin = Ui.dp(a, 8);
        actRow.setLayoutParams(ac);
        TextView bCopy = Ui.buttonSoft(a, "复制结果");
        bCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the experiment name, one "label：value" line per output in definition
                // order ("-" if no value view is found), and the final line.
                StringBuilder sb = new StringBuilder();
                sb.append(def.name).append('\n');
                for (ExpDef.Out o : def.outs) {
                    TextView z = valViews.get(o.id);
                    sb.append(o.label).append("：").append(z == null ? "-" : z.getText()).append('\n');
                }
                sb.append(def.finalLabel).append("：").append(finalV.getText());
                Ui.copy(a, sb.toString());
                LabLog.event(a, "copy " + def.id);
            }
        });
        actRow.addView(bCopy);
        card.addView(actRow);
        root.addView(card);

        // 常驻曲线。
        final List<LineChart> charts = new ArrayList<>();
        if (!def.charts.isEmpty()) {
            LinearLayout cc = Ui.card(a);
            // 曲线头带出图入口。
            final boolean[] a4busy = new boolean[]{false};
            // The A4 button shares the row with the section title, which takes all the leftover
            // width.
            LinearLayout head = Ui.row(a);
            head.addView(Ui.sectionTitle(a, "曲线"), new LinearLayout.LayoutParams(0, -2, 1));
            final TextView a4 = Ui.tv(a, "导出 A4", 12, 0xFF2B6CB0, true);
            a4.setBackground(Ui.shape(0xFFEAF2FB, 16, a));
            a4.setPadding(Ui.dp(a, 13), Ui.dp(a, 7),
                    Ui.dp(a, 13), Ui.dp(a, 7));
            a4.setClickable(true);
            head.addView(a4);
            cc.addView(head);
            for (int i = 0; i < def.charts.size(); i++) {
                ExpDef.ChartDef cd = def.charts.get(i);
                TextView t = Ui.tv(a, cd.title, 12.5f, 0xFF4A5568, false);
                t.setPadding(0, Ui.dp(a, i == 0 ? 4 : 12), 0, 0);
                cc.addView(t);
                LineChart ch = new LineChart(a);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 168));
                clp.topMargin = Ui.dp(a, 4);
                ch.setLayoutParams(clp);
                cc.addView(ch);
                charts.add(ch);
            }
            // A4 出图。
            a4.setOnClickListener(new View.OnClickListener() {
                // a4busy blocks a second export while one is running. The check below refuses to
                // export when no series of any chart has points yet.
                public void onClick(View v) {
                    if (a4busy[0]) return;
                    boolean any = false;
                    for (int i2 = 0; i2 < def.charts.size(); i2++)
                        for (int j = 0; j < def.charts.get(i2).series.size(); j++)
                            if (!def.charts.get(i2).series.get(j).pts.isEmpty()) any = true;
                    if (!any) {
                        Ui.toast(a, "先算出结果，图上有点才能导出");
                        return;
                    }
                    // The button is disabled and dimmed until either the export callback or the
                    // failure path below clears the busy flag.
                    a4busy[0] = true;
                    a4.setEnabled(false);
                    a4.setAlpha(0.45f);
                    Ui.toast(a, "正在生成 A4…");
                    // Drawing happens off the UI thread. Charts with no points are skipped, so the
                    // export gets only charts that were calculated.
                    new Thread(new Runnable() { public void run() {
                        final List<Bitmap> bmps = new ArrayList<>();
                        try {
                            // Held while drawing: a recalculation on the UI thread clears and
                            // refills the same series under this lock.
                            synchronized (def.charts) {
                                for (int i2 = 0; i2 < def.charts.size(); i2++) {
                                    ExpDef.ChartDef cd = def.charts.get(i2);
                                    boolean has = false;
                                    for (int j = 0; j < cd.series.size(); j++)
                                        if (!cd.series.get(j).pts.isEmpty()) has = true;
                                    if (!has) continue;
                                    // Bitmaps are collected in chart order; a failure anywhere
                                    // jumps to the catch, which recycles the bitmaps already
                                    // drawn.
                                    bmps.add(ChartImg.draw(cd));
                                }
                            }
                            // The export runs on the UI thread, and its callback re-enables the
                            // button.
                            a.runOnUiThread(new Runnable() { public void run() {
                                ChartPdf.export(a, def.name, bmps, new Runnable() { public void run() {
                                    a4busy[0] = false;
                                    a4.setEnabled(true);
                                    a4.setAlpha(1f);
                                } });
                            } });
                        } catch (final Throwable ex) {
                            // Frees the bitmaps drawn before the failure, then restores the button
                            // and shows the exception message, or the exception class name when
                            // there is no message.
                            for (int i2 = 0; i2 < bmps.size(); i2++) {
                                Bitmap b = bmps.get(i2);
                                if (b != null && !b.isRecycled()) b.recycle();
                            }
                            a.runOnUiThread(new Runnable() { public void run() {
                                a4busy[0] = false;
                                a4.setEnabled(true);
                                a4.setAlpha(1f);
                                Ui.toast(a, "生成失败：" + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
                            } });
                        }
                    } }).start();
                }
            });
            root.addView(cc);
        }

        // root is wrapped in a ScrollView, and that ScrollView is the one the jump, warning and
        // error taps scroll.
        final ScrollView scroll = Ui.scroll(a, root);

        // 错误提示点一下就跳到第一个有问题的输入。
        errBox.setOnClickListener(new View.OnClickListener() {
            // Scrolls to the first invalid input: its on-screen offset from the scroll view plus
            // the current scroll gives its content position, minus 28dp of headroom, clamped at 0.
            public void onClick(View v) {
                if (invalid.isEmpty()) return;
                EditText t = invalid.get(0);
                int[] tl = new int[2]; t.getLocationOnScreen(tl);
                int[] sl = new int[2]; scroll.getLocationOnScreen(sl);
                t.requestFocus();
                // For example, with scrollY 500, the input at screen y 1300, the scroll view at
                // 200 and 28dp = 84px, the target is 500 + 1100 - 84 = 1516.
                scroll.smoothScrollTo(0, Math.max(0, scroll.getScrollY() + tl[1] - sl[1] - Ui.dp(a, 28)));
            }
        });
        // 一键跳到结果卡。
        final TextView jump = Ui.tv(a, "查看结果", 12.5f, 0xFFFFFFFF, true);
        jump.setGravity(Gravity.CENTER);
        jump.setPadding(Ui.dp(a, 14), Ui.dp(a, 9),
                Ui.dp(a, 14), Ui.dp(a, 9));
        jump.setBackground(Ui.shape(0xFF2B6CB0, 22, a));
        jump.setElevation(Ui.dp(a, 4));
        jump.setVisibility(View.GONE);
        jump.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // card is the result card here, not a group card; the 8dp offset leaves a little
                // space above it.
                scroll.smoothScrollTo(0, Math.max(0, card.getTop() - Ui.dp(a, 8)));
            }
        });
        // 数据提醒提示也跳到结果卡。
        dataWarn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scroll.smoothScrollTo(0, Math.max(0, card.getTop() - Ui.dp(a, 8)));
            }
        });
        // 用叠层放跳转钮。
        FrameLayout holder = new FrameLayout(a);
        // holder stacks the floating jump button over the scroll view, anchored bottom-right and
        // 88dp up from the bottom.
        holder.setBackgroundColor(0xFFEDF1F8);
        holder.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams jp = new FrameLayout.LayoutParams(-2, -2);
        jp.gravity = Gravity.END | Gravity.BOTTOM;
        jp.rightMargin = Ui.dp(a, 16);
        jp.bottomMargin = Ui.dp(a, 88);
        holder.addView(jump, jp);

        // 结果卡还在视口下方时就显示跳转。滚过去了就收起。
        final Runnable syncJump = new Runnable() { public void run() {
            // Skipped before layout, when the height is still 0. The post below runs it again
            // after the first layout.
            if (scroll.getHeight() <= 0) return;
            // vis is the content y of the visible bottom minus 96dp. For example, scrollY 0,
            // height 1800 and 96dp = 288px give 1512, so a result card whose top is at 2400 shows
            // the button.
            int vis = scroll.getScrollY() + scroll.getHeight() - Ui.dp(a, 96);
            jump.setVisibility(card.getTop() > vis ? View.VISIBLE : View.GONE);
        } };
        // Runs on every scroll change, so the button hides as soon as the result card's top passes
        // that line.
        scroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() { syncJump.run(); }
        });
        scroll.post(syncJump);

        // 输入改动防抖，曲线刷新也在同一任务里。
        // 用户碰过输入才给数据提醒。
        final boolean[] touched = new boolean[]{false};
        // All recalculations run on the main looper, so the task may touch views directly.
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable[] task = new Runnable[1];
        // The recalculation: read the inputs, run the calc, fill the result views, check input
        // errors and data warnings, redraw the charts, and save if the user has edited.
        task[0] = new Runnable() {
            public void run() {
                ExpDef.In in = new ExpDef.In();
                for (int i = 0; i < inputs.size(); i++) {
                    EditText t = inputs.get(i);
                    // An input that is not on screen (itself or any ancestor not VISIBLE), such as
                    // a cell a dynamic group has hidden, is passed as NaN whatever text it holds.
                    in.v.put(ids.get(i), shown(t) ? Calc.parse(t.getText().toString()) : Double.NaN);
                }
                ExpDef.Res res = new ExpDef.Res();
                try {
                    // Any throwable from the experiment's calc is caught and logged, and the final
                    // line shows the exception class, so one bad calc cannot crash the page.
                    def.calc.run(in, res);
                } catch (Throwable e) {
                    res.fin = "计算出错：" + e.getClass().getSimpleName();
                    LabLog.error(a, def.id, e);
                }
                // Outputs missing from res show "-". A box without steps is hidden and also
                // closed, so it starts collapsed when steps come back.
                for (ExpDef.Out o : def.outs) {
                    String v = res.vals.get(o.id);
                    TextView tv = valViews.get(o.id);
                    tv.setText((v == null || v.length() == 0) ? "-" : v);
                    String p = res.procs.get(o.id);
                    boolean has = p != null && p.length() > 0;
                    TexRich pr = procViews.get(o.id);
                    pr.setSource(has ? p : "");
                    Collapse box = procBoxes.get(o.id);
                    box.setVisibility(has ? View.VISIBLE : View.GONE);
                    if (!has) box.setOpen(false);
                }
                finalV.setText(res.fin == null || res.fin.length() == 0 ? "等待输入..." : res.fin);
                // 输入校验
                updateInputErrors(a, inputs, invalid, errBox);
                // 数据提醒
                List<String> warns = touched[0]
                        ? LabWarn.check(def, in, res) : new ArrayList<>();
                // Warnings are only checked after the user has edited (or restored data was found
                // on open); otherwise both banners are hidden.
                if (warns.isEmpty()) {
                    warnBox.setVisibility(View.GONE);
                    dataWarn.setVisibility(View.GONE);
                } else {
                    warnBox.setText("数据提醒\n" + LabWarn.allText(warns));
                    warnBox.setVisibility(View.VISIBLE);
                    dataWarn.setText("有 " + warns.size() + " 条数据提醒，点这里看");
                    dataWarn.setVisibility(View.VISIBLE);
                }
                // Charts are cleared and refilled from the same input under the lock on def.charts
                // that the A4 export holds while drawing, so an export never draws a half-filled
                // series.
                if (def.chartFn != null && !def.charts.isEmpty()) {
                    synchronized (def.charts) {   // the A4 export may be drawing them
                        for (int i = 0; i < def.charts.size(); i++) def.charts.get(i).clear();
                        def.chartFn.run(in);
                    }
                    // The chart views are matched to def.charts by index; they were created in
                    // that order.
                    for (int i = 0; i < charts.size(); i++) charts.get(i).setData(def.charts.get(i));
                }
                // 保存输入。只有用户改过输入才写。
                if (touched[0]) {
                    // Saves every field, with keys and values paired by index, including hidden or
                    // collapsed ones, and stamps the save time in HH:mm.
                    String[] keys = new String[ids.size()];
                    String[] vals = new String[inputs.size()];
                    for (int i = 0; i < inputs.size(); i++) {
                        keys[i] = ids.get(i);
                        vals[i] = inputs.get(i).getText().toString();
                    }
                    ExpStore.put(a, def.id, keys, vals);
                    saveHint.setText("已保存到本机 · " + ExpPage.clock(System.currentTimeMillis())
                            + " · 离线可算");
                }
            }
        };
        recalcRef[0] = task[0];

        // 用户改输入时才更新保存状态。程序填默认值时不闪。
        final boolean[] resetting = new boolean[]{false};
        // One watcher is shared by every input. It ignores programmatic writes during reset and
        // cloud restore (resetting flag) and otherwise marks the page as touched.
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Without this guard, filling defaults would set touched, save the defaults and
                // flag the experiment for sync again.
                if (resetting[0]) return;
                touched[0] = true;
                saveHint.setText("正在保存…");
                restoreTip.setVisibility(View.GONE);
                DataSync.markInput();
                DataSync.dirty(a, def.id);
                // Debounces the recalculation: each edit cancels the pending run and schedules it
                // 130 ms later, so fast typing triggers one recalculation after the last key.
                h.removeCallbacks(task[0]);
                h.postDelayed(task[0], 130);
            }
        };
        // Added after the initial values are in place, so filling saved values at build time is
        // not seen as an edit.
        for (EditText t : inputs) t.addTextChangedListener(w);

        // 云端数据变化时直接并入本页。
        final DataSync.Watch dbWatch = new DataSync.Watch() {
            // An empty cloud object resets this page to defaults. Otherwise only the keys it
            // contains are merged into matching fields.
            public void onData(JSONObject all) {
                // Same steps as the reset action but without removing local storage, logging or
                // marking for sync, and touched is cleared so the following recalculation does not
                // save.
                if (all.length() == 0) {            // 云端数据为空时恢复默认值
                    resetting[0] = true;
                    h.removeCallbacks(task[0]);
                    for (int i = 0; i < inputs.size(); i++) inputs.get(i).setText(defVals.get(i));
                    for (Runnable r : fieldResets) r.run();
                    for (Runnable r : dynResets) r.run();
                    resetting[0] = false;
                    touched[0] = false;
                    saveHint.setText("已按云端恢复默认值");
                    restoreTip.setVisibility(View.GONE);
                    h.post(task[0]);
                    return;
                }
                // Fields whose key is absent keep their text, and a JSON null becomes an empty
                // field.
                for (int i = 0; i < inputs.size(); i++) {
                    String key = ids.get(i);
                    if (!all.has(key)) continue;
                    String v = all.isNull(key) ? "" : all.optString(key, "");
                    EditText t = inputs.get(i);
                    // Writes only when the text differs. Each write goes through the watcher,
                    // which marks the page touched, flags it for sync and schedules a debounced
                    // recalculation and save.
                    if (!v.equals(t.getText().toString())) t.setText(v);
                }
            }
        };
        // Registered at build time and again in onShow each time the page is shown.
        DataSync.watch(def.id, dbWatch);

        // 重置：确认后恢复默认值。
        final Runnable doReset = new Runnable() {
            // Resets under the resetting flag, then clears touched so the recalculation below
            // neither warns nor saves until the next edit.
            public void run() {
                resetting[0] = true;
                h.removeCallbacks(task[0]);
                for (int i = 0; i < inputs.size(); i++) inputs.get(i).setText(defVals.get(i));
                for (Runnable r : fieldResets) r.run();
                for (Runnable r : dynResets) r.run();
                resetting[0] = false;
                touched[0] = false;
                // Removes this experiment's stored inputs, including stored dynamic-group counts,
                // then marks the experiment for sync so the reset reaches the cloud.
                ExpStore.remove(a, def.id);
                saveHint.setText("已恢复默认值 · 下次输入会重新保存");
                restoreTip.setVisibility(View.GONE);
                LabLog.event(a, "reset " + def.id);
                h.post(task[0]);
                // 重置也同步到云端
                DataSync.markInput();
                DataSync.dirty(a, def.id);
                Ui.toast(a, "已恢复默认数据");
            }
        };
        // Every reset goes through a confirmation dialog; only its confirm button runs doReset.
        final Runnable askReset = new Runnable() {
            public void run() {
                Ui.confirm(a, "重置「" + def.name + "」",
                        "本页所有输入将恢复为初始值，当前填写的数据会被覆盖，确定吗？",
                        "恢复默认", doReset);
            }
        };

        // 当前输入与默认值不同且有保存记录时，显示恢复提示。
        boolean dirty = false;
        // dirty is true when any field's current text, loaded from storage or its default, differs
        // from the default text.
        for (int i = 0; i < inputs.size(); i++) {
            if (!defVals.get(i).equals(inputs.get(i).getText().toString())) {
                dirty = true; break;
            }
        }
        // The restore tip shows only for dirty inputs backed by a saved time or, failing that, a
        // draft; the saved time is added to the text only when it exists.
        long lastSaved = ExpStore.lastSaved(a, def.id);
        boolean draftOnly = lastSaved <= 0 && ExpStore.hasDraft(a, def.id);
        if (dirty && (lastSaved > 0 || draftOnly)) {
            restoreTip.setText(lastSaved > 0
                    ? "已恢复上次填写 · " + clock(lastSaved) + " · 点此用默认值"
                    : "已恢复上次填写 · 点此用默认值");
            restoreTip.setVisibility(View.VISIBLE);
            restoreTip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { askReset.run(); }
            });
        }
        // Restored data counts as touched, so warnings and saving apply at once; a page still on
        // defaults waits for a real edit.
        touched[0] = dirty;
        // The first recalculation is posted to run after layout, when the visibility checks in
        // shown() and the scroll height have settled.
        scroll.post(task[0]);

        // The top title comes from topTitle, which uses a fixed short title for a few experiment
        // ids and the experiment name for all others.
        MainActivity.Page page = new MainActivity.Page(holder, topTitle(def), true);
        // 页面重新显示时重新注册云端监听。
        page.onShow = new Runnable() {
            public void run() { DataSync.watch(def.id, dbWatch); }
        };
        // 顶栏：分享图标与重置。
        page.rightLabel = "";
        page.rightIcon = R.drawable.ic_share;
        page.right2 = askReset;
        page.right2Label = "重置";
        // Share action. Only visible process boxes are opened for the screenshot, and their open
        // state is recorded first so afterShot can put each one back.
        page.right = new Runnable() { public void run() {
            // 截图前展开可见的过程面板，截完恢复原来的展开状态。
            final List<Collapse> opened = new ArrayList<>();
            final List<Boolean> was = new ArrayList<>();
            for (Map.Entry<String, Collapse> en : procBoxes.entrySet()) {
                Collapse box = en.getValue();
                if (box.getVisibility() != View.VISIBLE) continue;
                opened.add(box); was.add(box.isOpen());
            }
            Runnable beforeShot = new Runnable() { public void run() {
                for (Collapse b : opened) b.setOpen(true);
            } };
            Runnable afterShot = new Runnable() { public void run() {
                for (int i = 0; i < opened.size(); i++) opened.get(i).setOpen(was.get(i));
            } };
            // root is passed, not holder, so the floating jump button is not in the view handed
            // over.
            Shot.prompt(a, root, def.name, beforeShot, afterShot);
        } };
        return page;
    }

    /** 填充板书图片，收起面板展开时调用。 */
    static void fillDocs(Activity a, LinearLayout dh, ExpDef def) {
        // For each image there is a caption (top padding from the second one on) and an image view
        // with a 6dp top margin, followed by a closing hint.
        String[] imgs = Docs.imagesOf(def.id);
        for (int i = 0; i < imgs.length; i++) {
            TextView cap = Ui.tv(a, Docs.imgLabel(imgs[i]), 12, 0xFF8A94A6, false);
            if (i > 0) cap.setPadding(0, Ui.dp(a, 12), 0, 0);
            dh.addView(cap);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
            ip.topMargin = Ui.dp(a, 6);
            dh.addView(Img.auto(a, "images/" + imgs[i], 170), ip);
        }
        // With no images only the "no board images" hint is added; otherwise the
        // tap-for-full-screen hint goes last.
        if (imgs.length == 0) {
            dh.addView(Ui.hint(a, "这个实验没有板书图片。"));
        } else {
            TextView hint2 = Ui.hint(a, "点图片可以全屏看细节。");
            hint2.setPadding(0, Ui.dp(a, 8), 0, 0);
            dh.addView(hint2);
        }
    }

    // 判断一个 view 本身及所有祖先是否都可见。
    static boolean shown(View v) {
        // Walks up through every parent that is a View; any INVISIBLE or GONE level makes the
        // result false. The walk stops at the first parent that is not a View, such as the view
        // root, or at null for a detached view.
        View cur = v;
        while (cur != null) {
            if (cur.getVisibility() != View.VISIBLE) return false;
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return true;
    }

    // 输入有内容但解析成 NaN 时标红，错误提示可定位到第一个。
    // 不可见的输入不查错。
    static void updateInputErrors(Activity a, List<EditText> inputs, List<EditText> invalid, TextView errBox) {
        // Rebuilds invalid from scratch each time, in inputs order, so invalid.get(0) is the first
        // bad field on the page.
        invalid.clear();
        for (EditText t : inputs) {
            if (!shown(t)) continue;
            String s = t.getText().toString().trim();
            // Empty or blank text is not an error; only non-empty text that parses to NaN is
            // marked red. Valid fields go back to the normal outline, and inputs that are not on
            // screen are skipped, keeping their current background.
            if (s.length() > 0 && Double.isNaN(Calc.parse(s))) {
                invalid.add(t);
                t.setBackground(Ui.stroke(0xFFFFF5F5, 12, 0xFFE53E3E, 1, a));
            } else {
                t.setBackgroundResource(R.drawable.field_outline);
            }
        }
        if (invalid.isEmpty()) {
            errBox.setVisibility(View.GONE);
        } else {
            errBox.setText("有 " + invalid.size() + " 个输入不是有效数字，点这里定位");
            errBox.setVisibility(View.VISIBLE);
        }
    }

    /** 可增减项数的分组控件：步进器与批量粘贴。 */
    static void dynControl(final Activity a, final String expId, final ExpDef.Group g,
                           LinearLayout card, final List<View> cells,
                           final List<LinearLayout> rows, List<Runnable> dynResets,
                           final Runnable[] recalcRef) {
        // The stored count key comes from the group title's hash, so the saved count is tied to
        // the title; renaming a group loses its saved count.
        final String key = "__dyn_" + g.title.hashCode();
        // The default count is dynDefault when it is positive, otherwise every field in the group.
        final int defCount = g.dynDefault > 0 ? g.dynDefault : g.fields.size();
        String sv = ExpStore.get(a, expId, key);
        int total = g.fields.size();
        // limit is dynMax capped at the field count, or the field count when dynMax is not
        // positive.
        int limit = g.dynMax > 0 ? Math.min(g.dynMax, total) : total;
        // Clamps the default into [dynMin, limit], with dynMin winning if it exceeds limit. For
        // example, 10 fields, dynMax 8, dynDefault 5 and dynMin 3 give limit 8 and defC 5.
        final int defC = Math.max(g.dynMin, Math.min(limit, defCount));
        int cur = defC;
        if (sv != null) {
            // Unparsable stored text leaves cur at defC; the next line clamps the result, so a
            // stored "12" under limit 8 becomes 8.
            try { cur = Integer.parseInt(sv.trim()); } catch (Exception ignore) {}
        }
        // curRef is the visible item count shared by the stepper, the paste action, undo and
        // reset.
        final int[] curRef = new int[]{Math.max(g.dynMin, Math.min(limit, cur))};

        // 控制行：步进器 + 批量粘贴按钮。
        final LinearLayout dynRow = Ui.row(a);
        dynRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams drp = new LinearLayout.LayoutParams(-1, -2);
        drp.topMargin = Ui.dp(a, 12);
        dynRow.setLayoutParams(drp);
        int h = Ui.dp(a, 38);

        // −、计数、＋ 并成一个药丸。
        LinearLayout stepper = Ui.row(a);
        stepper.setGravity(Gravity.CENTER_VERTICAL);
        stepper.setBackground(Ui.stroke(0xFFF4F8FD, 19, 0xFFD6E2F0, 1, a));
        TextView minus = Ui.tv(a, "−", 17, 0xFF2B6CB0, true);
        minus.setGravity(Gravity.CENTER);
        final TextView count = Ui.tv(a, "", 12.5f, 0xFF4A5568, false);
        count.setGravity(Gravity.CENTER);
        count.setSingleLine(true);
        TextView plus = Ui.tv(a, "＋", 17, 0xFF2B6CB0, true);
        plus.setGravity(Gravity.CENTER);
        stepper.addView(minus, new LinearLayout.LayoutParams(Ui.dp(a, 46), h));
        stepper.addView(count, new LinearLayout.LayoutParams(Ui.dp(a, 76), h));
        stepper.addView(plus, new LinearLayout.LayoutParams(Ui.dp(a, 46), h));
        dynRow.addView(stepper, new LinearLayout.LayoutParams(-2, h));

        // A weighted zero-width spacer pushes the paste button to the right edge.
        dynRow.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        TextView paste = Ui.tv(a, "批量粘贴", 12.5f, 0xFF2B6CB0, true);
        paste.setGravity(Gravity.CENTER);
        paste.setSingleLine(true);
        paste.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), 0);
        paste.setBackground(Ui.stroke(0xFFF4F8FD, 19, 0xFFD6E2F0, 1, a));
        dynRow.addView(paste, new LinearLayout.LayoutParams(-2, h));

        // 放到标题后。
        card.addView(dynRow, 1);
        // 按当前项数显示格子。
        applyDyn(cells, rows, curRef[0], count);

        // Applies the count to the cells and recalculates. recalcRef is still null while build is
        // creating the page, so the first apply skips recalculation.
        final Runnable applyAll = new Runnable() { public void run() {
            applyDyn(cells, rows, curRef[0], count);
            if (recalcRef[0] != null) recalcRef[0].run();
        } };
        // The page reset calls this to go back to the clamped default. It does not write the count
        // to storage; the page reset removes the stored inputs itself.
        dynResets.add(new Runnable() { public void run() {
            curRef[0] = defC; applyAll.run();
        } });

        // 批量粘贴。
        final int upper = limit;
        // The paste dialog takes free-form multi-line text; parsePaste turns it into numbers that
        // fill the cells from the first one.
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText in = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                in.setHint("每行一个数，也支持逗号、空格、制表符分隔\n例如：3.88 3.81 3.75");
                in.setMinLines(5); in.setSingleLine(false);
                in.setGravity(Gravity.TOP);
                in.setTextSize(14);
                LinearLayout box = Ui.column(a);
                box.addView(in, new LinearLayout.LayoutParams(-1, Ui.dp(a, 140)));
                TextView tip = Ui.tv(a,
                        "会从第 1 项开始按顺序填入，最多 " + upper + " 个位置；"
                        + "多出的数会被忽略。", 11.5f, 0xFF8A94A6, false);
                tip.setPadding(0, Ui.dp(a, 8), 0, 0);
                box.addView(tip);
                Ui.fancyDialog(a, "批量粘贴数据", box,
                        new String[]{"取消", "填入"}, new int[]{0, 1},
                        new View.OnClickListener[]{null, new View.OnClickListener() {
                    public void onClick(View vv) {
                        // If no number is found, a toast is shown and the dialog's handler stops
                        // without changing any field.
                        List<String> nums = parsePaste(in.getText().toString());
                        if (nums.isEmpty()) {
                            Ui.toast(a, "没识别到数字，检查一下格式");
                            return;
                        }
                        // 粘贴数超过当前项数时自动展开；多余的旧行清空。
                        int n = Math.min(nums.size(), upper);
                        // n is the number of numbers used, capped at upper. If that exceeds the
                        // current count, the group grows to n and the new count is stored.
                        int old = curRef[0];
                        if (n > curRef[0]) {
                            curRef[0] = Math.min(upper, n);
                            applyAll.run();
                            ExpStore.put(a, expId, new String[]{key},
                                    new String[]{String.valueOf(curRef[0])});
                        }
                        // Fills cells 0 to n-1 in order. Each setText goes through the page
                        // watcher, which marks the page touched and schedules the recalculation
                        // and save.
                        for (int i = 0; i < n; i++) {
                            EditText t = inputIn(cells.get(i));
                            if (t != null) t.setText(nums.get(i));
                        }
                        // Clears cells from n up to the old count. For example, with 6 items shown
                        // and 4 numbers pasted, items 1–4 are filled, 5–6 emptied, and the count
                        // stays 6.
                        for (int i = n; i < old; i++) clearInputs(cells.get(i));
                        Ui.toast(a, old > n
                                ? "已填入 " + n + " 个数，多余旧行已清空"
                                : "已填入 " + n + " 个数");
                        LabLog.event(a, "paste " + expId + " " + n);
                    } }});
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap hides one item and stores the new count. The hidden cell keeps its
                // text, but the calc gets NaN for it because it is no longer shown.
                if (curRef[0] > g.dynMin) {
                    final int was = curRef[0];
                    ExpStore.put(a, expId, new String[]{key},
                            new String[]{String.valueOf(--curRef[0])});
                    applyAll.run();
                    Ui.toastAction(a, "已收起 1 项", "撤销", new Runnable() {
                        public void run() {
                            // Undo applies only if the count is still exactly one below what it
                            // was, so it does nothing after any further change.
                            if (curRef[0] != was - 1) return;
                            curRef[0] = was;
                            ExpStore.put(a, expId, new String[]{key},
                                    new String[]{String.valueOf(curRef[0])});
                            applyAll.run();
                        }
                    });
                } else Ui.toast(a, "最少 " + g.dynMin + " 项");
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Grows by one up to upper, stores the count and recalculates; at the cap it only
                // shows a toast.
                if (curRef[0] < upper) {
                    ExpStore.put(a, expId, new String[]{key},
                            new String[]{String.valueOf(++curRef[0])});
                    applyAll.run();
                } else Ui.toast(a, "最多 " + upper + " 项");
            }
        });
    }

    /** 把一段文本拆成数字列表，支持科学计数法。 */
    static List<String> parsePaste(String s) {
        List<String> out = new ArrayList<>();
        // A null input gives an empty list.
        if (s == null) return out;
        String t = s.replace('\u2212', '-').replace('，', ',').replace('、', ',')
                .replace('；', ',').replace(';', ',');
        // Full-width minus signs and Chinese punctuation have already been turned into "-" and
        // commas, so splitting on runs of whitespace or commas handles every supported separator.
        String[] tok = t.split("[\\s,]+");
        // Takes the first numeric match inside each token, so "3.88，3.81；-1e-3" gives "3.88",
        // "3.81" and "-1e-3", and "12cm" gives "12". The pattern needs at least one digit before
        // any decimal point.
        Pattern p = Pattern
                .compile("[-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");
        for (int i = 0; i < tok.length; i++) {
            String x = tok[i].trim();
            if (x.length() == 0) continue;
            Matcher m = p.matcher(x);
            // Tokens with no match are dropped, so the output can be shorter than the token count.
            if (m.find()) out.add(m.group());
        }
        return out;
    }

    /**
     * Searches the subtree depth-first and returns the first EditText, or null; each dynamic cell
     * holds a label and one input.
     */
    static EditText inputIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup gp = (ViewGroup) v;
            for (int i = 0; i < gp.getChildCount(); i++) {
                EditText t = inputIn(gp.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** 清掉视图子树里所有输入。 */
    static void clearInputs(View v) {
        // Empties every EditText in the subtree. Each cleared field goes through the page watcher
        // like a user edit.
        if (v instanceof EditText) ((EditText) v).setText("");
        else if (v instanceof ViewGroup) {
            ViewGroup gp = (ViewGroup) v;
            for (int i = 0; i < gp.getChildCount(); i++) clearInputs(gp.getChildAt(i));
        }
    }

    /** 按当前可用数匹配格子和行的可见状态。隐藏格子保留占位。 */
    static void applyDyn(List<View> cells, List<LinearLayout> rows, int cur, TextView count) {
        // Cells past the count become INVISIBLE rather than GONE, so the cells still shown keep
        // their column widths.
        for (int i = 0; i < cells.size(); i++)
            cells.get(i).setVisibility(i < cur ? View.VISIBLE : View.INVISIBLE);
        // A grid row is hidden completely only when none of its LinearLayout children is visible;
        // the blank spacers are plain Views and do not count.
        for (int i = 0; i < rows.size(); i++) {
            LinearLayout r = rows.get(i);
            boolean any = false;
            for (int j = 0; j < r.getChildCount(); j++) {
                View c = r.getChildAt(j);
                // For example, with 5 cells in rows of 3 and a count of 3, the first row stays
                // visible and the second row, whose cells are all invisible, becomes GONE.
                if (c instanceof LinearLayout && c.getVisibility() == View.VISIBLE) any = true;
            }
            r.setVisibility(any ? View.VISIBLE : View.GONE);
        }
        if (count != null) count.setText("共 " + cur + " 项");
    }

    /* ---------------------------- 键值与判断 ---------------------------- */

    /** 读保存值。保存没有就用默认。 */
    static String saved(Activity a, String expId, String key, String def) {
        // A null from storage means nothing was saved, and the field default is used; a stored
        // empty string is kept as empty.
        String v = ExpStore.get(a, expId, key);
        return v == null ? def : v;
    }

    /** 开关量：>= 0.5 算开，解析失败算关。 */
    static boolean onVal(String s) {
        // "1" and "0.5" count as on; "0", "0.4", "" and non-numeric text count as off, and a null
        // string also ends up as off through the caught exception.
        try { return Double.parseDouble(s.trim()) >= 0.5; }
        catch (Exception e) { return false; }
    }

    static String clock(long t) {
        // Formats the time as 24-hour HH:mm; any formatting failure gives an empty string.
        try { return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t)); }
        catch (Exception e) { return ""; }
    }

    static String topTitle(ExpDef def) {
        // Four experiment ids get a fixed short top-bar title; every other experiment uses its
        // name.
        if ("rlc".equals(def.id)) return "RLC 稳态特性";
        if ("photoresistor".equals(def.id)) return "光敏电阻特性";
        if ("grating".equals(def.id)) return "光栅测波长";
        if ("magnetic".equals(def.id)) return "磁耦合无线传输";
        return def.name;
    }
}
