/*
 * Builds a search page that filters a built-in experiment list, plus teacher and course lists
 * fetched from two API calls when the page is built. build assembles the input row, the results
 * box and the listeners. Both network callbacks and the text watcher call renderNow, which
 * rebuilds the box from scratch using the current query and whichever lists have arrived. The
 * one-element boolean arrays tReady and cReady are shared by the callbacks so renderNow can tell
 * "not loaded yet" apart from "loaded but no match"; a failed fetch also counts as loaded. Each
 * group shows at most eight rows, and tapping a row pushes a page onto the host.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 搜索页：输入关键字，同时匹配实验、老师和课程。
 *  老师和课程列表在打开页面时从接口拉取。 */
public class SearchPage {

    public static View build(Activity a, MainActivity host) {
        LinearLayout root = Ui.column(a);
        // 上方：搜索框 + 清空按钮。
        final EditText et = Ui.input(a, "", EditorInfo.TYPE_CLASS_TEXT);
        et.setHint("实验名 / 老师姓名 / 课程名");
        et.setSingleLine(true);
        // 清空按钮用文字 ×，输入为空时隐藏。
        final TextView clr = Ui.tv(a, "×", 20, Tokens.C.MUTED, false);
        clr.setGravity(Gravity.CENTER);
        clr.setContentDescription("清空搜索");
        clr.setClickable(true);
        // The clear button starts hidden, and the text watcher shows or hides it based on the text
        // length.
        clr.setVisibility(View.GONE);

        LinearLayout row = Ui.row(a);
        // A zero width with weight 1 gives the input all the row width left after the 40 dp clear
        // button and its 4 dp margin.
        row.addView(et, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams clrLp = new LinearLayout.LayoutParams(
                Ui.dp(a, 40), Ui.dp(a, 42));
        clrLp.leftMargin = Ui.dp(a, 4);
        row.addView(clr, clrLp);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.topMargin = Ui.dp(a, 8);
        root.addView(row, rl);

        clr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button and redraws
                // the empty-query hint.
                et.setText("");
                et.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Deferred with post so the field is already in the window when focus and the soft
        // keyboard are requested.
        et.post(new Runnable() { public void run() {
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }});

        final LinearLayout box = Ui.column(a);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.topMargin = Ui.dp(a, 10);
        root.addView(box, bl);

        // Filled by the two callbacks below and never cleared, so each list holds exactly what one
        // fetch returned for the life of the page.
        final List<Map<String, Object>> teachers = new ArrayList<>();
        final List<Map<String, Object>> courses = new ArrayList<>();
        // One-element arrays let the anonymous callbacks change a flag that a captured local could
        // not, since captured locals must be effectively final.
        final boolean[] tReady = new boolean[]{false};
        final boolean[] cReady = new boolean[]{false};

        Net.Cb teacherCb = new Net.Cb() {
            public void ok(Object r) {
                Map<String, Object> o = Net.Json.obj(r);
                List<Object> arr = Net.Json.arr(o, "teachers");
                for (int i = 0; i < arr.size(); i++) teachers.add(Net.Json.obj(arr.get(i)));
                tReady[0] = true;
                // Re-rendering here lets a query typed before the data arrived pick up teacher
                // matches without another keystroke.
                renderNow(a, host, box, et, teachers, courses, tReady, cReady);
            }
            public void fail(String m) {
                // 失败时也标记为就绪，照样显示实验结果。
                tReady[0] = true;
                renderNow(a, host, box, et, teachers, courses, tReady, cReady);
            }
        };
        Net.call("GET", "/api/teachers", null, null, teacherCb);

        Net.call("GET", "/api/courses", null, null, new Net.Cb() {
            public void ok(Object r) {
                Map<String, Object> o = Net.Json.obj(r);
                List<Object> arr = Net.Json.arr(o, "courses");
                // Each array element is converted with Net.Json.obj and appended in server order,
                // which is also the display order.
                for (int i = 0; i < arr.size(); i++) courses.add(Net.Json.obj(arr.get(i)));
                cReady[0] = true;
                renderNow(a, host, box, et, teachers, courses, tReady, cReady);
            }
            public void fail(String m) {
                // 失败时只是搜不到课程。
                cReady[0] = true;
                renderNow(a, host, box, et, teachers, courses, tReady, cReady);
            }
        });

        et.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                clr.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                // Every text change rebuilds the whole result box, so search runs on each
                // keystroke.
                renderNow(a, host, box, et, teachers, courses, tReady, cReady);
            }
        });

        // This uses the same text and padding as renderNow's empty-query branch, so the first view
        // and the cleared view look identical.
        TextView hint = Ui.hint(a, "输入关键字，实验、老师、课程一处直达。");
        hint.setPadding(0, Ui.dp(a, 8), 0, 0);
        box.addView(hint);

        return Ui.scroll(a, root);
    }

    private static void renderNow(final Activity a, final MainActivity host,
                                  final LinearLayout box, final EditText et,
                                  final List<Map<String, Object>> teachers,
                                  final List<Map<String, Object>> courses,
                                  final boolean[] tReady, final boolean[] cReady) {
        // Fetches can complete after the page has been removed. Returning early avoids building
        // rows into a box that is no longer shown.
        if (!box.isAttachedToWindow()) return;
        // The query is trimmed and lower-cased with Locale.ROOT, and hit lower-cases the searched
        // text the same way. For example, "  Ohm " becomes "ohm" and matches "Ohm's law".
        String q = et.getText().toString().trim().toLowerCase(Locale.ROOT);
        box.removeAllViews();
        // An empty query skips all matching and shows only the hint.
        if (q.length() == 0) {
            TextView h = Ui.hint(a, "输入关键字，实验、老师、课程一处直达。");
            h.setPadding(0, Ui.dp(a, 8), 0, 0);
            box.addView(h);
            return;
        }

        int hitExp = 0, hitTea = 0, hitCou = 0;

        List<ExpDef> exps = new ArrayList<>();
        // An experiment matches on its name, its category, or its note when the note is not null.
        for (ExpDef e : Exps.ALL) {
            if (hit(e.name, q) || (e.note != null && hit(e.note, q)) ||
                    hit(e.category, q)) exps.add(e);
        }
        hitExp = exps.size();
        if (exps.size() > 0) {
            groupHead(a, box, "实验", exps.size());
            int shown = 0;
            for (final ExpDef e : exps) {
                // The header shows the full count but only the first eight rows are added. For
                // example, 11 hits give the header "实验 · 11 个" with 8 rows.
                if (shown++ >= 8) break;
                box.addView(Ui.rowItem(a, R.drawable.ic_science, e.name,
                        e.category + (e.note == null || e.note.length() == 0 ? ""
                                : " · " + oneLine(e.note)), null,
                        Ui.catColor(e.category),
                        new View.OnClickListener() {
                            public void onClick(View v) { host.push(ExpPage.build(a, host, e)); }
                        }));
            }
        }

        List<Map<String, Object>> teas = new ArrayList<>();
        // Teachers are searched only after their fetch finished or failed, so the group is simply
        // absent while loading.
        if (tReady[0]) {
            for (Map<String, Object> t : teachers) {
                String n = Net.Json.str(t, "name", "");
                String s = Net.Json.str(t, "subject", "");
                if (hit(n, q) || hit(s, q)) teas.add(t);
            }
        }
        hitTea = teas.size();
        if (teas.size() > 0) {
            groupHead(a, box, "老师", teas.size());
            int shown = 0;
            for (final Map<String, Object> t : teas) {
                if (shown++ >= 8) break;
                // A missing id falls back to 0 in the number read from the map, and is then cast
                // to long for the detail page.
                final long id = (long) Net.Json.num(t, "id", 0);
                final String nm = Net.Json.str(t, "name", "（未命名）");
                box.addView(Ui.rowItem(a, R.drawable.ic_star, nm,
                        Net.Json.str(t, "subject", "") + " · "
                                + (long) Net.Json.num(t, "n", 0) + " 条评价", null,
                        0xFF6B46C1, new View.OnClickListener() {
                            public void onClick(View v) {
                                host.push(new MainActivity.Page(
                                        EvalPage.teacher(a, host, id, nm, null), nm, true));
                            }
                        }));
            }
        }

        List<Map<String, Object>> cous = new ArrayList<>();
        if (cReady[0]) {
            for (Map<String, Object> c : courses) {
                String n = Net.Json.str(c, "name", "");
                String m = Net.Json.str(c, "majors", "");
                // A course matches on its name or on its majors text.
                if (hit(n, q) || hit(m, q)) cous.add(c);
            }
        }
        hitCou = cous.size();
        if (cous.size() > 0) {
            groupHead(a, box, "课程", cous.size());
            int shown = 0;
            for (final Map<String, Object> c : cous) {
                if (shown++ >= 8) break;
                final long id = (long) Net.Json.num(c, "id", 0);
                final String nm = Net.Json.str(c, "name", "（未命名）");
                box.addView(Ui.rowItem(a, R.drawable.ic_book, nm,
                        (long) Net.Json.num(c, "n", 0) + " 条评价", null,
                        0xFF2C7A7B, new View.OnClickListener() {
                            public void onClick(View v) {
                                host.push(new MainActivity.Page(
                                        EvalPage.course(a, host, id, nm, null), nm, true));
                            }
                        }));
            }
        }

        // sum counts all matches, not just the at most eight rows shown per group.
        int sum = hitExp + hitTea + hitCou;
        // "No match" appears only once both lists are settled. While either is loading and nothing
        // matched, the loading note appears instead. If experiments match during loading, neither
        // note is shown.
        if (sum == 0 && tReady[0] && cReady[0]) {
            TextView h = Ui.hint(a, "没有匹配的实验、老师或课程。换个词试试。");
            h.setPadding(0, Ui.dp(a, 12), 0, 0);
            box.addView(h);
        } else if ((!tReady[0] || !cReady[0]) && sum == 0) {
            TextView h = Ui.hint(a, "正在取老师和课程列表…");
            h.setPadding(0, Ui.dp(a, 12), 0, 0);
            box.addView(h);
        }
    }

    private static boolean hit(String hay, String q) {
        // A null field never matches. q is already lower-case, and an empty q would match
        // everything, which is why renderNow returns before matching.
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Joins the note onto one line and caps it at 24 characters plus "…". For example, a
     * 30-character note shows its first 24 characters and then the ellipsis.
     */
    private static String oneLine(String s) {
        if (s == null) return "";
        s = s.replace("\n", " ").trim();
        return s.length() > 24 ? s.substring(0, 24) + "…" : s;
    }

    private static void groupHead(Activity a, LinearLayout box, String title, int n) {
        TextView g = Ui.tv(a, title + " · " + n + " 个", 12, Tokens.C.MUTED, true);
        // The top padding is 4 dp for a zero count and 12 dp otherwise. Every caller here passes a
        // positive count, so 12 dp is what appears.
        g.setPadding(0, Ui.dp(a, n == 0 ? 4 : 12), 0, Ui.dp(a, 4));
        box.addView(g);
    }
}
