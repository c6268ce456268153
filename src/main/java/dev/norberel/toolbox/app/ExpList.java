/*
 * Builds the experiment list screen: a header row with two link buttons, a recent-use strip, a
 * search box, category chips and a body of rows. One self-referencing `Runnable` rebuilds the
 * strip, chips and body whenever the search text changes or a chip is picked. The chip index lives
 * in a one-element array that the closures share. Experiments match on name, id and a fixed alias
 * string, while the two tool entries match against fixed keywords. Each row opens its page by
 * pushing onto the host activity.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExpList {
    private static final int[] ICONS = {R.drawable.ic_weight, R.drawable.ic_thermo, R.drawable.ic_bolt,
            R.drawable.ic_sun, R.drawable.ic_sound, R.drawable.ic_calculate};

    /**
     * Builds the view tree once and returns it wrapped in a scroll view; later updates only
     * replace the children of the three panels.
     */
    public static View build(Activity context, MainActivity host) {
        LinearLayout root = Ui.column(context);
        LinearLayout titleRow = Ui.row(context);
        // Zero width with weight 1 makes the label fill the spare space, pushing the two buttons
        // to the right edge.
        titleRow.addView(Ui.tv(context, "15 个实验 · 填数字即时出结果", 12, 0xFF8A94A6, false), new LinearLayout.LayoutParams(0, -2, 1));
        titleRow.addView(schedButton(context));
        titleRow.addView(honorButton(context, host));
        root.addView(titleRow);

        LinearLayout recentPanel = Ui.column(context);
        root.addView(recentPanel);

        EditText search = Ui.input(context, "", InputType.TYPE_CLASS_TEXT);
        search.setHint("搜索实验，如：杨氏模量");
        search.setHintTextColor(0xFF8A94A6);
        search.setSingleLine(true);
        search.setTextSize(13.5f);
        search.setBackground(Ui.stroke(Color.WHITE, 22, 0xFFE7ECF3, 1, context));
        search.setPadding(Ui.dp(context, 16), Ui.dp(context, 10), Ui.dp(context, 16), Ui.dp(context, 10));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, Ui.dp(context, 44));
        searchParams.topMargin = Ui.dp(context, 12);
        search.setLayoutParams(searchParams);
        root.addView(search);

        List<String> categories = Exps.categories();
        List<String> chipList = new ArrayList<>();
        // Chip index 0 means all and index 1 means tools; indexes from 2 map to categories in
        // `Exps.categories()` order, and `selected[0]` indexes this array.
        chipList.add("全部"); chipList.add("工具"); chipList.addAll(categories);
        String[] chips = chipList.toArray(new String[0]);
        // A one-element array lets the anonymous callbacks change the selection they share.
        int[] selected = {0};
        LinearLayout chipPanel = Ui.column(context);
        root.addView(chipPanel);
        LinearLayout bodyPanel = Ui.column(context);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2); bodyParams.topMargin = Ui.dp(context, 14);
        bodyPanel.setLayoutParams(bodyParams);
        root.addView(bodyPanel);

        // The holder array lets the runnable call itself from the chip callback it creates.
        final Runnable[] render = new Runnable[1];
        render[0] = new Runnable() {
            @Override
            public void run() {
                String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                renderRecent(context, host, recentPanel, query, selected[0]);

                chipPanel.removeAllViews();
                // The chip row is rebuilt on each render so the highlight follows `selected[0]`;
                // picking a chip stores the index and renders again.
                chipPanel.addView(Ui.chipRow(context, chips, selected[0], new Ui.ChipCb() { public void pick(int index) { selected[0] = index; render[0].run(); } }));
                bodyPanel.removeAllViews();

                String currentQuery = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Null stands for the all chip, which shows every section with headers.
                String selectedCategory = selected[0] == 0 ? null : chips[selected[0]];
                boolean showTools = selectedCategory == null || "工具".equals(selectedCategory);
                // The test runs in reverse: the query must be a substring of one of the keywords.
                // A one-character query from a keyword matches, but a query longer than every
                // keyword never does.
                boolean showCalc = showTools && (currentQuery.length() == 0 || "计算工具".contains(currentQuery) || "工具".contains(currentQuery) || "平均值".contains(currentQuery) || "拟合".contains(currentQuery) || "换算".contains(currentQuery));
                boolean showGuide = showTools && (currentQuery.length() == 0 || "教室走法".contains(currentQuery) || "声速".contains(currentQuery) || "h134".contains(currentQuery));
                int total = 0;

                if (showCalc || showGuide) {
                    // Section headers appear only in the all view; with one chip selected the rows
                    // are listed without a heading.
                    if (selectedCategory == null) {
                        TextView title = Ui.tv(context, "工具", 13, 0xFF4A5568, true); title.setLetterSpacing(0.04f);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.topMargin = Ui.dp(context, 16); params.bottomMargin = Ui.dp(context, 9);
                        title.setLayoutParams(params); bodyPanel.addView(title);
                    }
                    if (showCalc) {
                        // `total` counts every row added, so the empty state shows only when
                        // neither tools nor experiments matched.
                        total++;
                        bodyPanel.addView(Ui.rowItem(context, R.drawable.ic_calculate, "计算工具", "平均值 · 线性拟合 · 单位换算", null, Ui.catColor("工具"), new View.OnClickListener() { public void onClick(View v) { host.push(new MainActivity.Page(ToolsPage.tools(context, host), "计算工具", true)); } }));
                    }
                    if (showGuide) {
                        total++;
                        bodyPanel.addView(Ui.rowItem(context, R.drawable.ic_place, "教室走法", "H134 · 声速的测定教室怎么走", null, Ui.catColor("工具"), new View.OnClickListener() { public void onClick(View v) { host.push(new MainActivity.Page(Docs.guide(context), "教室走法", true)); } }));
                    }
                }

                // The tools chip hides every experiment section.
                if (!"工具".equals(selectedCategory)) {
                    for (int i = 0; i < categories.size(); i++) {
                        String category = categories.get(i);
                        if (selectedCategory != null && !selectedCategory.equals(category)) continue;
                        List<ExpDef> items = filter(Exps.inCategory(category), currentQuery);
                        // Categories with no match are skipped entirely, header included.
                        if (items.isEmpty()) continue;
                        total += items.size();
                        if (selectedCategory == null) {
                            TextView title = Ui.tv(context, category, 13, 0xFF4A5568, true); title.setLetterSpacing(0.04f);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.topMargin = Ui.dp(context, 16); params.bottomMargin = Ui.dp(context, 9);
                            title.setLayoutParams(params); bodyPanel.addView(title);
                        }
                        for (int j = 0; j < items.size(); j++) bodyPanel.addView(expRow(context, host, items.get(j), category));
                    }
                }

                if (total == 0) bodyPanel.addView(Ui.empty(context, R.drawable.ic_search, "没搜到「" + currentQuery + "」", "试试：惠斯通 / 导热 / RLC / LabVIEW，也可以搜拼音缩写", null, null));
            }
        };
        // Re-renders after every edit, without delay or batching.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { render[0].run(); }
        });
        // The first render runs here, so the list is filled before the view is returned.
        render[0].run();
        return Ui.scroll(context, root);
    }

    static void renderRecent(final Activity context, final MainActivity host, LinearLayout panel, String query, int selected) {
        panel.removeAllViews();
        // The recent strip shows only on the unfiltered view: empty query and the all chip.
        if (query.length() > 0 || selected != 0) return;
        List<String> ids = LabRecent.ids(context);
        if (ids.isEmpty()) return;
        TextView title = Ui.tv(context, "最近使用", 12, 0xFF4A5568, true); title.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2); titleParams.topMargin = Ui.dp(context, 14); titleParams.bottomMargin = Ui.dp(context, 8);
        panel.addView(title, titleParams);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
        LinearLayout row = Ui.row(context); scroll.addView(row);
        for (int i = 0; i < ids.size(); i++) {
            final ExpDef exp = Exps.byId(ids.get(i));
            // Ids that no longer resolve to an experiment are skipped. The "continue" prefix is
            // tied to the first stored id.
            if (exp == null) continue;
            TextView item = Ui.chip(context, (i == 0 ? "继续 · " : "") + exp.name, false);
            item.setSingleLine(true);
            item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { host.push(ExpPage.build(context, host, exp)); } });
            // Only chips after the first get a left margin, so the row starts flush.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); if (i > 0) params.leftMargin = Ui.dp(context, 8); row.addView(item, params);
        }
        panel.addView(scroll);
    }

    /**
     * With an empty query every item is kept in order. Otherwise the match is a substring test on
     * the query, which the caller has already trimmed and lower-cased.
     */
    static List<ExpDef> filter(List<ExpDef> source, String query) {
        List<ExpDef> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            ExpDef item = source.get(i);
            if (query.length() == 0) { result.add(item); continue; }
            // Name, id and aliases are joined with spaces and lower-cased, so one query can match
            // any of them and ASCII aliases match regardless of case.
            String haystack = (item.name + " " + item.id + " " + aliasOf(item.id)).toLowerCase(Locale.ROOT);
            if (haystack.contains(query)) result.add(item);
        }
        return result;
    }

    /**
     * Unknown ids get an empty alias, so only their name and id are searched.
     */
    static String aliasOf(String id) {
        if ("wheatstone".equals(id)) return "惠斯通 电桥 电阻 hst wheatstone bridge";
        if ("youngs".equals(id)) return "杨氏 模量 拉伸 钢丝 ysml youngs";
        if ("thermal".equals(id)) return "导热 热导率 冷却 温度 drxs thermal";
        if ("millikan".equals(id)) return "密立根 油滴 电荷 mlg millikan";
        if ("galvanometer".equals(id)) return "电表 改装 校准 欧姆表 dbgz galvanometer";
        if ("photoresistor".equals(id)) return "光敏 电阻 三极管 光照 gmdz photoresistor";
        if ("rlc".equals(id)) return "RLC 串联 谐振 稳态 幅频 相频 rlc";
        if ("em".equals(id)) return "电子 荷质比 e/m dzhz electron";
        if ("dynamics".equals(id)) return "动力学 气垫 导轨 打点 jddlx dynamics";
        if ("string".equals(id)) return "弦 振动 驻波 线密度 xzd string";
        if ("inertia".equals(id)) return "刚体 转动惯量 圆环 圆盘 gtzdgl inertia";
        if ("sound".equals(id)) return "声速 驻波 相位 时差 ss sound";
        if ("grating".equals(id)) return "光栅 光谱 波长 钠灯 汞灯 gs grating";
        if ("magnetic".equals(id)) return "磁耦合 无线 电力传输 谐振 ciouhe magnetic";
        if ("labview".equals(id)) return "LabVIEW 虚拟仪器 拉力 传感器 labview";
        return "";
    }

    static View schedButton(final Activity context) {
        // Declared final so the click listener can toggle its busy state.
        final TextView button = Ui.tv(context, "课表下载", 12, 0xFF2B6CB0, false);
        button.setPadding(Ui.dp(context, 10), Ui.dp(context, 7), Ui.dp(context, 10), Ui.dp(context, 7));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFEAF2FB); bg.setCornerRadius(Ui.dp(context, 10)); button.setBackground(bg);
        button.setClickable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = Ui.dp(context, 8); button.setLayoutParams(params);
        // The busy label is set before `Pdf.open`, and the runnable passed to it clears that label
        // again.
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Ui.busy(button, true, "下载中…"); Pdf.open(context, "https://toolbox.example/books/schedule.pdf", "2026秋季-实验课表", new Runnable() { public void run() { Ui.busy(button, false, null); } }); } });
        return button;
    }

        /**
         * Same look as the schedule button but with no right margin; a click pushes the honour
         * page onto the host.
         */
        static View honorButton(final Activity context, final MainActivity host) {
            TextView button = Ui.tv(context, "老师红榜", 12, 0xFF2B6CB0, false);
            button.setPadding(Ui.dp(context, 10), Ui.dp(context, 7), Ui.dp(context, 10), Ui.dp(context, 7));
            GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFEAF2FB); bg.setCornerRadius(Ui.dp(context, 10)); button.setBackground(bg); button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { host.push(new MainActivity.Page(EvalPage.honor(context, host), "老师红榜", true)); } });
            return button;
        }

    static View expRow(Activity context, final MainActivity host, final ExpDef item, String category) {
        // The subtitle is the first line of the experiment's note, shortened by `oneLine`.
        return Ui.rowItem(context, iconFor(category), item.name, oneLine(item.note), null, Ui.catColor(category), new View.OnClickListener() { public void onClick(View v) { host.push(ExpPage.build(context, host, item)); } });
    }

    static int iconFor(String category) {
        // The checks run in written order and the first hit wins; a null or unmatched category
        // gets the generic science icon.
        if (category == null) return R.drawable.ic_science;
        if (category.contains("力")) return R.drawable.ic_weight;
        if (category.contains("热")) return R.drawable.ic_thermo;
        if (category.contains("电")) return R.drawable.ic_bolt;
        if (category.contains("光")) return R.drawable.ic_sun;
        if (category.contains("声")) return R.drawable.ic_sound;
        return R.drawable.ic_science;
    }

    static View entry(Activity context, int icon, String title, String sub, View.OnClickListener click) {
        return Ui.rowItem(context, icon, title, sub, null, click);
    }

    static String oneLine(String text) {
        // A null or empty note gives an empty subtitle before any text processing.
        if (text == null || text.length() == 0) return "";
        String plain = TextUtil.plain(text);
        if (plain.length() == 0) return "";
        int enter = plain.indexOf('\n');
        // The cut happens at the first newline before trimming, so a note whose plain text starts
        // with a newline gives an empty line.
        String line = enter >= 0 ? plain.substring(0, enter) : plain;
        line = line.trim();
        // Lines over 30 UTF-16 chars keep their first 30 plus an ellipsis; a 45-char line becomes
        // 31 chars.
        return line.length() > 30 ? line.substring(0, 30) + "…" : line;
    }
}
