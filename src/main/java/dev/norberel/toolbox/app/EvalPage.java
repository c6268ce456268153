/*
 * Builds the Android views for the evaluation section: teacher and course lists, teacher and
 * course detail pages with their reviews, the review editor, the signed-in user's own reviews, and
 * admin pages for members, duplicate teachers, merging and the feedback box. Each builder returns
 * a view tree whose listeners issue Net.call requests, read the replies through Net.Json as maps
 * and lists, and rebuild container layouts. Inside a builder, steps such as render, apply, load
 * and paint are held in one-element Runnable arrays so anonymous listeners can call steps defined
 * later or call themselves. Two static fields carry state between pages: listDirty asks a teacher
 * list to reload when it is shown again after a subject change, and focusRev tells the next detail
 * page which review to highlight and scroll to. New pages go onto host through MainActivity.Page,
 * and after a successful save most forms pop themselves and run a caller-supplied Runnable that
 * reloads the page underneath.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 评价板块：老师 / 课程评价、我的评价、成员管理、反馈箱。
 *
 * 规则：每人每位老师（每门课）一条，重复提交会覆盖旧的那条。点卡片进详情页，
 * 详情页有「写评价」入口——没写过叫「写评价」，写过了叫「修改评价」。
 */
public class EvalPage {

    /**
     * These keys are sent as the sort query parameter of the teacher and course list requests.
     * SORT_LABELS below must stay index-aligned with this array, because the chip row reports only
     * an index and load reads SORTS[sort[0]] with it. For example, picking the second chip gives
     * index 1 and requests sort=count.
     */
    static final String[] SORTS = {"avg", "count", "new", "mine"};
    /**
     * Adding a label without adding a key at the same position in SORTS makes the lookup in load
     * go past the end of SORTS when that chip is picked.
     */
    static final String[] SORT_LABELS = {"按评分", "按评价数", "按最新", "未评价优先"};

    /** 老师的科目变了，告诉老师列表回来时要重新拉一次 */
    static boolean listDirty = false;

    /** 从「我的」点过来要定位到哪条评价（0 = 不定位）。 */
    static long focusRev = 0;

    /** 按名字固定挑一个颜色，每个人看到的都一样。 */
    static final int[] AVATAR_COLORS = {
            0xFF6B46C1, 0xFF2C7A7B, 0xFFC05621, 0xFF2B6CB0,
            0xFFB83280, 0xFF38A169, 0xFFD69E2E, 0xFF4A5568,
    };

    /** 老师红榜名单。 */
    static final String[] HONORS = {"赵明", "钱芳", "孙强", "周立新",
            "吴静", "郑浩然", "冯志远", "陈晨", "何思远"};

    /** 把这一行滚到屏幕里。 */
    static void focusScroll(final View row) {
        // post defers the request until the row has been laid out; before layout getWidth and
        // getHeight are zero, which would give an empty rectangle to bring into view.
        row.post(new Runnable() { public void run() {
            // requestRectangleOnScreen asks the scrolling parents to bring this rectangle into
            // view, and false allows a smooth scroll rather than an immediate jump. Any exception
            // is swallowed so a failed scroll cannot break the page.
            try { row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), false); } catch (Exception e) {}
        }});
    }

    /**
     * Passes a null callback, so detail pages opened from this list run nothing extra after a
     * teacher is deleted; confirmDelete checks for null before running it.
     */
    public static View teachers(final Activity a, final MainActivity host) {
        return teachers(a, host, null);
    }

    /** @param onGone 详情页里删掉老师之后要执行的回调 */
    public static View teachers(final Activity a, final MainActivity host, final Runnable onGone) {
        // Everything below builds one self-contained page: the query text, subject filter, sort
        // index and fetched rows live in local finals captured by the listeners, so two open
        // teacher lists never share filter state.
        final LinearLayout col = Ui.column(a);

        // Rows from the most recently applied response. Only apply refills it; render filters it
        // on each call without modifying it.
        final List<Map<String, Object>> data = new ArrayList<>();
        // Selected subject filter, where an empty string means all subjects. One-element arrays
        // are used because the anonymous classes below can only capture final locals but still
        // need to change the value.
        final String[] subj = {""};
        // Index into SORTS and SORT_LABELS. Changing it triggers a new server request; the list is
        // never re-sorted locally.
        final int[] sort = {0};
        // Guards the spinner listener while apply repopulates the spinner, because setAdapter and
        // setSelection can fire onItemSelected.
        final boolean[] spinnerReady = {false};

        // Every edit of this field re-filters the already loaded rows locally through render;
        // typing never sends a request.
        final EditText search = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        search.setHint("搜索老师姓名");
        search.setHintTextColor(0xFF8A94A6);
        search.setSingleLine(true); search.setTextSize(13.5f);
        search.setBackground(Ui.stroke(0xFFFFFFFF, 20, 0xFFE7ECF3, 1, a));
        search.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 16), Ui.dp(a, 10));
        // Width -1 is MATCH_PARENT and the height is a fixed 40dp, so the field has the same
        // height as the search fields on the course and merge pages.
        search.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 40)));
        col.addView(search);

        /* 一条工具栏：左边科目筛选（吃满剩余宽度），右边一个刷新图标。 */
        final Spinner subjectPicker = new Spinner(a);
        // A text glyph serves as the refresh icon; its click listener further down runs load,
        // which refreshes in the background when rows are already shown.
        final TextView refresh = Ui.tv(a, "\u21bb", 18, 0xFF2B6CB0, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        refresh.setClickable(true);
        LinearLayout toolbar = Ui.row(a);
        LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(-1, -2);
        tbp.topMargin = Ui.dp(a, 8); toolbar.setLayoutParams(tbp);
        // Width 0 with weight 1 lets the spinner take all width left after the refresh glyph is
        // measured.
        toolbar.addView(subjectPicker, new LinearLayout.LayoutParams(0, -2, 1));
        toolbar.addView(refresh);
        col.addView(toolbar);

        // 排序胶囊放在工具栏下面
        final LinearLayout chips = Ui.column(a);
        // Container for the sort chips; drawChips empties and refills it whenever the sort
        // changes, so the highlighted chip always follows sort[0].
        col.addView(chips);

        // 小计 + 疑似重复入口——收在一行
        LinearLayout metaRow = Ui.row(a);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = Ui.dp(a, 4); metaRow.setLayoutParams(mp);
        // Shows how many teachers pass the current search and subject filter, not the total number
        // loaded.
        final TextView count = Ui.tv(a, "", 11.5f, 0xFF8A94A6, false);
        metaRow.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView dup = Ui.tv(a, "疑似重复", 13, 0xFF2B6CB0, false);
        dup.setPadding(Ui.dp(a, 6), Ui.dp(a, 7), Ui.dp(a, 10), Ui.dp(a, 7));
        dup.setClickable(true);
        // The duplicate checker link is shown only when Account.isAdmin is true at build time; the
        // visibility is not updated later while the page stays alive.
        dup.setVisibility(Account.isAdmin(a) ? View.VISIBLE : View.GONE);
        dup.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Each click builds a fresh duplicates page, which starts its own teacher request.
            host.push(new MainActivity.Page(duplicates(a, host), "疑似重复检查", true));
        }});
        metaRow.addView(dup);
        col.addView(metaRow);

        // Holds either the teacher cards or exactly one placeholder: loading text, an error box
        // with retry, or an empty-state view.
        final LinearLayout box = Ui.column(a);
        col.addView(box);

        // Held in an array so apply, the spinner listener and the search watcher can call it even
        // though they are created in a different order.
        final Runnable[] render = new Runnable[1];
        render[0] = new Runnable() { public void run() {
            // Clearing first means repeated calls rebuild the list instead of stacking cards under
            // the previous result.
            box.removeAllViews();
            // The query is trimmed and lowercased with Locale.ROOT, and names and subjects are
            // lowercased the same way below, so matching does not depend on the device language.
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> t = data.get(i);
                String nm = Net.Json.str(t, "name", "（未命名）");
                // Subjects come from subjectNames, which accepts both the subjects array and the
                // single subject field, so filtering and display agree on which subjects a teacher
                // has.
                List<String> subjects = subjectNames(t);
                StringBuilder subjectText = new StringBuilder();
                // Subjects are joined with spaces so one contains check covers all of them; with
                // subjects 高数 and 线代 the text is "高数 线代" and the query 线 matches.
                for (int j = 0; j < subjects.size(); j++) {
                    if (j > 0) subjectText.append(' ');
                    subjectText.append(subjects.get(j));
                }
                String sj = subjectText.toString().toLowerCase(Locale.ROOT);
                // A teacher passes the search when the name or any subject contains the query; an
                // empty query lets every teacher through.
                if (q.length() > 0 && !nm.toLowerCase(Locale.ROOT).contains(q) && !sj.contains(q)) continue;
                // The subject filter is exact membership in the teacher's subject list, unlike the
                // search, which is a substring test.
                if (subj[0].length() > 0 && !subjects.contains(subj[0])) continue;
                shown++;
                // The outer onGone is passed into each card so deleting a teacher from its detail
                // page can run the caller's follow-up.
                box.addView(teacherCard(a, host, t, onGone));
            }
            count.setText(shown + " 位老师");
            // Two empty states are kept apart: with no rows at all the page invites adding a
            // teacher, while rows that exist but fail the filters give a short notice instead.
            if (shown == 0) box.addView(data.isEmpty()
                    ? Ui.empty(a, R.drawable.ic_school, "还没有老师", "点右下角「添加老师」加一个", null, null)
                    : notice(a, "没有符合条件的老师"));
        }};

        // Last raw response, from the cache or from the network; apply reads it, and keeping it
        // here lets the cached and fresh paths share one apply.
        final Object[] json = new Object[1];
        final Runnable[] apply = new Runnable[1];
        apply[0] = new Runnable() { public void run() {
            // Until a response exists apply does nothing, leaving whatever placeholder is
            // currently in box.
            Object r = json[0]; if (r == null) return;
            data.clear();
            // The response is expected as an object with a teachers array; each element becomes a
            // map via Net.Json.obj.
            List<Object> arr = Net.Json.arr(Net.Json.obj(r), "teachers");
            for (int i = 0; i < arr.size(); i++) data.add(Net.Json.obj(arr.get(i)));

            // Spinner entries are rebuilt from the rows on every apply: position 0 is the
            // all-subjects label, then each distinct non-empty subject in first-seen order.
            List<String> subjectList = new ArrayList<String>();
            subjectList.add("全部科目");
            for (int i = 0; i < data.size(); i++) {
                List<String> subjects = subjectNames(data.get(i));
                for (int j = 0; j < subjects.size(); j++) {
                    String subject = subjects.get(j);
                    if (subject.length() > 0 && !subjectList.contains(subject)) subjectList.add(subject);
                }
            }

            // 填充期间屏蔽回调：setAdapter / setSelection 会触发选中监听
            spinnerReady[0] = false;
            // A new adapter is created on each apply, so subjects that disappear from the data
            // also disappear from the spinner.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, subjectList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            subjectPicker.setAdapter(adapter);
            // Restores the previous choice after the adapter swap. An empty filter is never in the
            // list because empty names are skipped, so indexOf gives -1 and the spinner goes to
            // position 0, the all-subjects entry.
            int selected = subjectList.indexOf(subj[0]);
            subjectPicker.setSelection(selected < 0 ? 0 : selected);
            // Selection events are honoured again only after the adapter and selection are both in
            // place.
            spinnerReady[0] = true;

            // Rendering happens after the rows and spinner are updated, so the filter sees the new
            // data.
            render[0].run();
        }};

        // 先显示上次缓存的，进页面就有东西，再后台刷新
        Object cachedTeachers = Account.cacheGet(a, "teachers");
        // The cached response is applied synchronously before the first request, so the page shows
        // content at once and load finds data non-empty and skips the loading placeholder.
        if (cachedTeachers != null) { json[0] = cachedTeachers; apply[0].run(); }

        final Runnable[] load = new Runnable[1];
        // load fetches the list with the current sort; it is reused by the refresh glyph, sort
        // chips, retry button, add-teacher form and the reattach check.
        load[0] = new Runnable() { public void run() {
            // 没有数据时才显示加载中——有数据就后台静默刷新
            if (data.isEmpty()) {
                // The loading text replaces box only when nothing is shown yet; a background
                // refresh keeps the current cards visible until the answer arrives.
                box.removeAllViews();
                box.addView(loading(a, "加载中..."));
            }
            // The sort key goes to the server and the server's order is kept, since render walks
            // data in order.
            Net.call("GET", "/api/teachers?sort=" + SORTS[sort[0]], null, Account.token(a),
                new Net.Cb() { public void ok(Object r) {
                    json[0] = r;
                    // The fresh response is cached under the same key read at build time, so the
                    // next teacher list built starts from it.
                    Account.cachePut(a, "teachers", r);
                    apply[0].run();
                }
                public void fail(String e) {
                    // Failures are shown only when there is nothing else to show; with cached or
                    // earlier rows the error is silent and the old list stays.
                    if (data.isEmpty()) {
                        // The error view's retry button runs load again with the same sort.
                        box.removeAllViews(); box.addView(errorBox(a, e, load[0]));
                    }
                }});
        }};

        final Runnable[] drawChips = new Runnable[1];
        // Redraws the whole chip row so the highlighted chip matches sort[0]; it calls itself from
        // the pick callback, hence the array holder.
        drawChips[0] = new Runnable() { public void run() {
            chips.removeAllViews();
            chips.addView(Ui.chipRowFill(a, SORT_LABELS, sort[0], new Ui.ChipCb() {
                public void pick(int i) {
                    // Picking the chip that is already selected does nothing, which avoids a
                    // redundant request.
                    if (sort[0] == i) return;
                    // Order matters: the new index is stored first so both the redrawn chips and
                    // the request use it.
                    sort[0] = i; drawChips[0].run(); load[0].run();
                }
            }));
        }};
        // First draw of the chips, with the first sort selected.
        drawChips[0].run();

        subjectPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selection events fired while apply is swapping adapters.
                if (!spinnerReady[0]) return;
                Object v = parent.getItemAtPosition(position);
                // Position 0 is the all-subjects entry and maps to the empty filter; other
                // positions use the entry text as the exact subject.
                String s = position == 0 || v == null ? "" : String.valueOf(v);
                // Renders only when the filter really changed, so repeated selection callbacks for
                // the same entry cost nothing.
                if (!s.equals(subj[0])) { subj[0] = s; render[0].run(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // Every text change re-renders against the loaded rows; no request is sent.
            public void afterTextChanged(Editable s) { render[0].run(); }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { load[0].run(); }
        });
        // Initial request, issued after the cache was applied, so it runs as a silent refresh when
        // cached rows exist.
        load[0].run();

        // A FrameLayout root lets the add button float above the scrolling list.
        FrameLayout root = new FrameLayout(a);
        root.addView(Ui.scroll(a, col), new FrameLayout.LayoutParams(-1, -1));
        // 列表底下留够空，不让最后一条被右下角的按钮压住
        col.setPadding(col.getPaddingLeft(), col.getPaddingTop(), col.getPaddingRight(), Ui.dp(a, 96));
        // WRAP_CONTENT parameters with bottom-end gravity and 24dp margins pin the add button to
        // the lower right corner.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2);
        fp.gravity = Gravity.END | Gravity.BOTTOM;
        fp.rightMargin = Ui.dp(a, 24); fp.bottomMargin = Ui.dp(a, 24);
        root.addView(Ui.fab(a, "添加老师", new View.OnClickListener() { public void onClick(View v) {
            // load is handed to the form as its after callback, so saving a new teacher reloads
            // this list before the new teacher's page opens.
            host.push(new MainActivity.Page(addTeacher(a, host, load[0]), "添加老师", true));
        }}), fp);
        // 离开再回来时，数据变过才重拉——第一次挂上不动
        final boolean[] everAttached = new boolean[]{true};
        // Reattachment happens when a page pushed on top is popped; the listener uses that moment
        // to catch subject changes made elsewhere.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                // The first attach is the initial display, right after load already ran, so it is
                // skipped to avoid a second request.
                if (everAttached[0]) { everAttached[0] = false; return; }
                // listDirty is static and shared, so it is cleared here before reloading;
                // whichever teacher list reattaches first consumes the flag, and one change causes
                // one reload.
                if (listDirty) { listDirty = false; load[0].run(); }
            }
            public void onViewDetachedFromWindow(View v) {}
        });
        return root;
    }

    /**
     * Builds the list row for one teacher; missing id, avg and n read as 0 through the Net.Json
     * defaults.
     */
    static View teacherCard(final Activity a, final MainActivity host, Map<String, Object> t, final Runnable onGone) {
        final long id = (long) Net.Json.num(t, "id", 0);
        final String nm = Net.Json.str(t, "name", "（未命名）");
        double avg = Net.Json.num(t, "avg", 0); long n = (long) Net.Json.num(t, "n", 0);
        String subject = subjectLine(t);

        LinearLayout right = Ui.column(a);
        right.setGravity(Gravity.END);
        right.addView(Ui.starView(a, avg, 11));
        // With no ratings a dash is shown instead of a number, so "no ratings yet" never reads as
        // a score of 0.0; otherwise the average is formatted by Calc.fixed with 1 as its second
        // argument.
        TextView score = Ui.tv(a, n == 0 ? "—" : Calc.fixed(avg, 1), 15, 0xFF6B46C1, true);
        score.setGravity(Gravity.END); score.setPadding(0, Ui.dp(a, 2), 0, 0);
        right.addView(score);
        // The subtitle joins the subject line and the count, for example "高数 / 线代 · 3 条评价", or
        // "未填科目 · 0 条评价" when no subject is known.
        return Ui.rowItem(a, R.drawable.ic_school, nm, subject + " · " + n + " 条评价", right, 0xFF6B46C1,
                new View.OnClickListener() { public void onClick(View v) {
            // The detail page is titled with the name from the list and receives the list's
            // onGone.
            host.push(new MainActivity.Page(teacher(a, host, id, nm, onGone), nm, true));
        }});
    }

    /**
     * Collects a teacher's subject names from the subjects array, trimmed and without duplicates
     * in first-seen order, and falls back to the single subject field only when the array yields
     * nothing. For example [{"name":" 高数 "}, "高数", null] gives [高数], while an empty array with
     * subject 物理 gives [物理].
     */
    static List<String> subjectNames(Map<String, Object> teacher) {
        List<String> list = new ArrayList<>();
        List<Object> arr = Net.Json.arr(teacher, "subjects");
        for (int i = 0; i < arr.size(); i++) {
            Object value = arr.get(i);
            // Elements can be objects carrying a name field or plain values; null becomes an empty
            // string and is then dropped, and any other value uses its String.valueOf text.
            String name = value instanceof Map ? Net.Json.str(Net.Json.obj(value), "name", "") : (value == null ? "" : String.valueOf(value));
            name = name.trim();
            if (name.length() > 0 && !list.contains(name)) list.add(name);
        }
        // The single subject field is read only when the array produced no names, so a teacher
        // that has both is never listed twice.
        if (list.isEmpty()) {
            String one = Net.Json.str(teacher, "subject", "").trim();
            if (one.length() > 0) list.add(one);
        }
        return list;
    }

    /**
     * Formats the subjects for display, joined by " / ", for example "高数 / 线代"; a teacher without
     * subjects gets the placeholder text instead of an empty string.
     */
    static String subjectLine(Map<String, Object> teacher) {
        List<String> list = subjectNames(teacher);
        if (list.isEmpty()) return "未填科目";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(" / ");
            out.append(list.get(i));
        }
        return out.toString();
    }

    /* ================= 课程评价 ================= */

    public static View courses(final Activity a, final MainActivity host) {
        // Same as the teacher overload: no follow-up runs after a course is deleted from its
        // detail page.
        return courses(a, host, null);
    }

    /**
     * Mirrors teachers(a, host, onGone) but filters on the course majors string, adds an
     * admin-only import link and has no reattach check; the list refreshes through refresh, sort
     * chips, retry, and the after callbacks of the add and import pages.
     */
    public static View courses(final Activity a, final MainActivity host, final Runnable onGone) {
        final LinearLayout col = Ui.column(a);

        final List<Map<String, Object>> data = new ArrayList<>();
        // Selected majors entry, where an empty string means all majors; compared as a substring
        // in render.
        final String[] major = {""};
        final int[] sort = {0};
        final boolean[] spinnerReady = {false};

        final EditText search = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        search.setHint("搜索课程名"); search.setHintTextColor(0xFF8A94A6);
        search.setSingleLine(true); search.setTextSize(13.5f);
        search.setBackground(Ui.stroke(0xFFFFFFFF, 20, 0xFFE7ECF3, 1, a));
        search.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 16), Ui.dp(a, 10));
        search.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 40)));
        col.addView(search);

        final Spinner majorPicker = new Spinner(a);
        final TextView refresh = Ui.tv(a, "\u21bb", 18, 0xFF2B6CB0, true);
        refresh.setGravity(Gravity.CENTER); refresh.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        refresh.setClickable(true);
        LinearLayout toolbar = Ui.row(a);
        LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(-1, -2);
        tbp.topMargin = Ui.dp(a, 8); toolbar.setLayoutParams(tbp);
        toolbar.addView(majorPicker, new LinearLayout.LayoutParams(0, -2, 1));
        toolbar.addView(refresh);
        col.addView(toolbar);

        final LinearLayout chips = Ui.column(a);
        col.addView(chips);

        LinearLayout metaRow = Ui.row(a);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = Ui.dp(a, 4); metaRow.setLayoutParams(mp);
        final TextView count = Ui.tv(a, "", 11.5f, 0xFF8A94A6, false);
        final TextView importBtn = Ui.tv(a, "导入", 13, 0xFF2B6CB0, false);
        importBtn.setPadding(Ui.dp(a, 6), Ui.dp(a, 7), Ui.dp(a, 10), Ui.dp(a, 7));
        importBtn.setClickable(true);
        // The import link is visible only to admins, judged once at build time.
        importBtn.setVisibility(Account.isAdmin(a) ? View.VISIBLE : View.GONE);
        metaRow.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        metaRow.addView(importBtn);
        col.addView(metaRow);

        final LinearLayout box = Ui.column(a);
        col.addView(box);

        final Runnable[] render = new Runnable[1];
        render[0] = new Runnable() { public void run() {
            box.removeAllViews();
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> c = data.get(i);
                String nm = Net.Json.str(c, "name", "（未命名）");
                // majors is a single free-text string per course, not a list.
                String ms = Net.Json.str(c, "majors", "");
                // The search matches the course name or the majors text after lowercasing both
                // sides with Locale.ROOT.
                if (q.length() > 0 && !nm.toLowerCase(Locale.ROOT).contains(q) && !ms.toLowerCase(Locale.ROOT).contains(q)) continue;
                // The majors filter is a substring test on the whole majors string. With spinner
                // entries 计算机 and "计算机,软件", choosing 计算机 also shows the course whose majors are
                // "计算机,软件".
                if (major[0].length() > 0 && !ms.contains(major[0])) continue;
                // Each course card also gets the outer onGone for deletions from the detail page.
                shown++; box.addView(courseCard(a, host, c, onGone));
            }
            count.setText(shown + " 门课程");
            // As in the teacher list, an empty list and a list emptied by filtering give different
            // messages.
            if (shown == 0) box.addView(data.isEmpty()
                    ? Ui.empty(a, R.drawable.ic_book, "还没有课程", "点右下角「添加课程」加一个", null, null)
                    : notice(a, "没有符合条件的课程"));
        }};

        final Object[] json = new Object[1];
        final Runnable[] apply = new Runnable[1];
        apply[0] = new Runnable() { public void run() {
            Object r = json[0]; if (r == null) return;
            data.clear();
            List<Object> arr = Net.Json.arr(Net.Json.obj(r), "courses");
            for (int i = 0; i < arr.size(); i++) data.add(Net.Json.obj(arr.get(i)));

            // 从课程自己的适用专业填选项
            List<String> majors = new ArrayList<String>();
            // Spinner options are the distinct whole majors strings in first-seen order, after the
            // all-majors label at position 0; the strings are not split.
            majors.add("全部专业");
            for (int i = 0; i < data.size(); i++) {
                String m = Net.Json.str(data.get(i), "majors", "");
                if (m.length() > 0 && !majors.contains(m)) majors.add(m);
            }
            // Same guard as the teacher spinner: events fired during the adapter swap are ignored.
            spinnerReady[0] = false;
            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, majors);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            majorPicker.setAdapter(mAdapter);
            // An empty filter is never among the options, so it maps to position 0; a previously
            // chosen string is restored when still present.
            int mi = majors.indexOf(major[0]);
            majorPicker.setSelection(mi < 0 ? 0 : mi);
            spinnerReady[0] = true;

            render[0].run();
        }};

        // 同老师页：先显示缓存，后台刷新
        Object cachedCourses = Account.cacheGet(a, "courses");
        // Cached courses are applied before the first request so the page has content immediately.
        if (cachedCourses != null) { json[0] = cachedCourses; apply[0].run(); }

        final Runnable[] load = new Runnable[1];
        load[0] = new Runnable() { public void run() {
            // The loading placeholder appears only while no courses are shown.
            if (data.isEmpty()) {
                box.removeAllViews();
                box.addView(loading(a, "加载中..."));
            }
            // The sort key chosen by the chips is sent to the server and its order is kept.
            Net.call("GET", "/api/courses?sort=" + SORTS[sort[0]], null, Account.token(a),
                new Net.Cb() { public void ok(Object r) {
                    json[0] = r;
                    Account.cachePut(a, "courses", r);
                    apply[0].run();
                }
                public void fail(String e) {
                    // With rows already shown a failed refresh is silent and the old list stays.
                    if (data.isEmpty()) {
                        box.removeAllViews(); box.addView(errorBox(a, e, load[0]));
                    }
                }});
        }};

        final Runnable[] drawChips = new Runnable[1];
        drawChips[0] = new Runnable() { public void run() {
            chips.removeAllViews();
            chips.addView(Ui.chipRowFill(a, SORT_LABELS, sort[0], new Ui.ChipCb() {
                public void pick(int i) {
                    // Re-picking the selected chip is ignored, otherwise the index is stored, the
                    // chips redrawn and the list refetched.
                    if (sort[0] == i) return;
                    sort[0] = i; drawChips[0].run(); load[0].run();
                }
            }));
        }};
        drawChips[0].run();

        majorPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selection events fired while apply repopulates the spinner.
                if (!spinnerReady[0]) return;
                Object v = parent.getItemAtPosition(position);
                String s = position == 0 || v == null ? "" : String.valueOf(v);
                // Re-renders only when the chosen majors string changed.
                if (!s.equals(major[0])) { major[0] = s; render[0].run(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { render[0].run(); }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { load[0].run(); }
        });
        importBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // load is passed to the import page so each successful import refreshes this list.
            host.push(new MainActivity.Page(importCourses(a, load[0]), "批量导入", true));
        }});
        // Initial request, after any cached courses were applied.
        load[0].run();

        FrameLayout root = new FrameLayout(a);
        root.addView(Ui.scroll(a, col), new FrameLayout.LayoutParams(-1, -1));
        // The extra 96dp bottom padding keeps the last card from sitting under the floating add
        // button.
        col.setPadding(col.getPaddingLeft(), col.getPaddingTop(), col.getPaddingRight(), Ui.dp(a, 96));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2);
        fp.gravity = Gravity.END | Gravity.BOTTOM;
        fp.rightMargin = Ui.dp(a, 24); fp.bottomMargin = Ui.dp(a, 24);
        root.addView(Ui.fab(a, "添加课程", new View.OnClickListener() { public void onClick(View v) {
            // A null existing map puts courseForm in add mode; load runs after the save.
            host.push(new MainActivity.Page(courseForm(a, host, null, load[0]), "添加课程", true));
        }}), fp);
        return root;
    }

    /**
     * Builds a course card by hand, with the name and a details line on the left and the score on
     * the right; missing numbers read as 0 and missing strings as empty.
     */
    static View courseCard(final Activity a, final MainActivity host, Map<String, Object> c, final Runnable onGone) {
        final long id = (long) Net.Json.num(c, "id", 0);
        final String nm = Net.Json.str(c, "name", "（未命名）");
        double avg = Net.Json.num(c, "avg", 0); long n = (long) Net.Json.num(c, "n", 0);
        long hours = (long) Net.Json.num(c, "hours", 0);
        String parts = Net.Json.str(c, "score_parts", "");
        String majors = Net.Json.str(c, "majors", "");

        LinearLayout card = Ui.card(a);
        card.setClickable(true);
        // The whole card is the tap target and opens the course detail page with the outer onGone.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.Page(course(a, host, id, nm, onGone), nm, true));
        }});
        LinearLayout row = Ui.row(a);
        LinearLayout left = Ui.column(a);
        left.addView(Ui.tv(a, nm, 15.5f, 0xFF1F5F6E, true));

        // Only present details are joined with " · ", and the review count is always last. For
        // example 64 hours, parts 30+70, no majors and 2 reviews give "64 课时 · 成绩 30+70 · 2 条评价";
        // with no details at all the line is just "0 条评价".
        StringBuilder sub = new StringBuilder();
        if (hours > 0) sub.append(hours).append(" 课时");
        if (parts.length() > 0) sub.append(sub.length() > 0 ? " · " : "").append("成绩 ").append(parts);
        if (majors.length() > 0) sub.append(sub.length() > 0 ? " · " : "").append(majors);
        sub.append(sub.length() > 0 ? " · " : "").append(n).append(" 条评价");
        TextView s = Ui.tv(a, sub.toString(), 11.5f, 0xFF8A94A6, false);
        s.setPadding(0, Ui.dp(a, 4), 0, 0);
        left.addView(s);
        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

        // With no reviews the score is a grey dash; otherwise it is the Calc.fixed text in blue.
        row.addView(Ui.tv(a, n == 0 ? "—" : Calc.fixed(avg, 1), 15,
                n == 0 ? 0xFF8A94A6 : 0xFF2B6CB0, true));
        card.addView(row);
        return card;
    }

    /**
     * Teacher detail page; detail is called with forCourse false.
     */
    public static View teacher(Activity a, MainActivity host, final long id, final String name, Runnable onGone) {
        return detail(a, host, false, id, name, onGone);
    }

    /**
     * Course detail page; detail is called with forCourse true.
     */
    public static View course(Activity a, MainActivity host, final long id, final String name, Runnable onGone) {
        return detail(a, host, true, id, name, onGone);
    }

    /**
     * Builds a detail page that reloads everything on each change: the header with score and
     * chips, the write button, the rating distribution with owner and admin links, and the review
     * cards. Subject edits, sort switches, replies and deletions all rerun load, which rebuilds
     * box from the new response.
     */
    static View detail(final Activity a, final MainActivity host, final boolean forCourse,
                       final long id, final String name, final Runnable onGone) {
        // col wraps box so the whole page scrolls as one; box is emptied and refilled on every
        // load.
        final LinearLayout col = Ui.column(a);
        final LinearLayout box = Ui.column(a);
        col.addView(box);

        // 评价排序：0 = 热度优先，1 = 时间优先
        final int[] replySort = {0};
        // 请求序号：只认最后一次请求的结果
        final int[] gen = {0};
        // load fetches the detail with the current review sort; it is passed to subject edits,
        // review cards, forms and the merge page so all of them refresh this page.
        final Runnable[] load = new Runnable[1];
        load[0] = new Runnable() { public void run() {
            // Each request takes a new sequence number and answers from older requests are
            // dropped. If the sort is switched twice quickly, requests 1 and 2 are in flight, and
            // when answer 1 arrives after answer 2 it is ignored because gen is already 2.
            final int seq = ++gen[0];
            box.removeAllViews();
            box.addView(loading(a, "加载中..."));
            // The path depends on the kind of target; replySort 1 appends sort=time, while 0 sends
            // no sort parameter.
            Net.call("GET", (forCourse ? "/api/courses/" : "/api/teachers/") + id
                    + (replySort[0] == 1 ? "?sort=time" : ""), null,
                    Account.token(a), new Net.Cb() { public void ok(Object r) {
                // Stale answers are dropped before touching the views.
                if (seq != gen[0]) return;
                box.removeAllViews();
                Map<String, Object> m = Net.Json.obj(r);
                // The target's own fields sit under course or teacher depending on the page kind.
                Map<String, Object> target = Net.Json.obj(m.get(forCourse ? "course" : "teacher"));
                final String nm = Net.Json.str(target, "name", "（未命名）");
                // The average and count come from the top level of the response, not from the
                // target object.
                double avg = Net.Json.num(m, "average", 0); long n = (long) Net.Json.num(m, "rating_count", 0);
                // The signed-in user's review, if the returned list contains it, decides the write
                // button's label and the values prefilled into the editor.
                final Map<String, Object> mine = ownReview(m, Account.uid(a));

                // ---- 头部 ----
                LinearLayout head = Ui.column(a);
                // Courses and teachers get different header gradients, drawn from top-left to
                // bottom-right.
                GradientDrawable hbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, forCourse
                        ? new int[]{0xFF2C7A7B, 0xFF17494D} : new int[]{0xFF6B46C1, 0xFF3C1F7B});
                hbg.setCornerRadius(Ui.dp(a, 22));
                head.setBackground(hbg);
                head.setPadding(Ui.dp(a, 20), Ui.dp(a, 20), Ui.dp(a, 20), Ui.dp(a, 20));
                TextView t = Ui.tv(a, nm, 22, 0xFFFFFFFF, true);
                t.setLetterSpacing(-0.01f);
                head.addView(t);

                // 大号评分 + 星
                LinearLayout scoreRow = Ui.row(a);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
                sp.topMargin = Ui.dp(a, 12); scoreRow.setLayoutParams(sp);
                // A dash replaces the number when there are no ratings, as on the list cards.
                TextView big = Ui.tv(a, n == 0 ? "—" : Calc.fixed(avg, 1), 42, 0xFFFFFFFF, true);
                big.setLetterSpacing(-0.04f);
                scoreRow.addView(big);
                LinearLayout stars = Ui.column(a);
                stars.addView(starsOnDark(a, avg));
                TextView cnt = Ui.tv(a, n + " 条评价", 11.5f, 0xCCFFFFFF, false);
                cnt.setPadding(0, Ui.dp(a, 3), 0, 0);
                stars.addView(cnt);
                LinearLayout.LayoutParams startp = new LinearLayout.LayoutParams(-2, -2);
                startp.leftMargin = Ui.dp(a, 12); startp.bottomMargin = Ui.dp(a, 6);
                startp.gravity = Gravity.BOTTOM;
                scoreRow.addView(stars, startp);
                head.addView(scoreRow);

                // 标签行：课程显示课时 / 成绩 / 专业，老师显示科目
                LinearLayout chips = Ui.row(a);
                chips.setPadding(0, Ui.dp(a, 16), 0, 0);
                // Course chips show only the fields that are filled in; with no hours, parts or
                // majors the chip row stays empty and is not added.
                if (forCourse) {
                    long hours = (long) Net.Json.num(target, "hours", 0);
                    String parts = Net.Json.str(target, "score_parts", "");
                    String majors = Net.Json.str(target, "majors", "");
                    if (hours > 0) chips.addView(chipOnDark(a, hours + " 课时"));
                    if (parts.length() > 0) chips.addView(chipOnDark(a, "成绩 " + parts));
                    if (majors.length() > 0) chips.addView(chipOnDark(a, majors));
                } else {
                    List<Object> subjectRows = Net.Json.arr(target, "subjects");
                    long creator = (long) Net.Json.num(target, "created_by", 0);
                    long myId = Account.uid(a);
                    // A teacher's subjects can be removed by admins or by the teacher's creator.
                    // creator > 0 keeps a missing created_by, read as 0, from matching a uid of 0.
                    boolean canDelete = Account.isAdmin(a) || (creator > 0 && creator == myId);
                    // With no subjects array the single subject field, or a placeholder, is shown
                    // as a plain chip that cannot be removed.
                    if (subjectRows.isEmpty()) {
                        String one = Net.Json.str(target, "subject", "");
                        chips.addView(chipOnDark(a, one.length() > 0 ? one : "未填科目"));
                    } else {
                        for (int i = 0; i < subjectRows.size(); i++) {
                            Map<String, Object> subject = Net.Json.obj(subjectRows.get(i));
                            final long subjectId = (long) Net.Json.num(subject, "id", 0);
                            final String subjectName = Net.Json.str(subject, "name", "");
                            long subjectCreator = (long) Net.Json.num(subject, "created_by", 0);
                            // A subject chip is removable only when it has a real id and the user
                            // may edit the teacher or created that subject; && binds tighter than
                            // ||, so the second part is creator > 0 and creator == myId.
                            final boolean removable = subjectId > 0 && (canDelete || subjectCreator > 0 && subjectCreator == myId);
                            // The " ✕" suffix marks chips that respond to a tap.
                            View chip = chipOnDark(a, subjectName + (removable ? " ✕" : ""));
                            if (removable) {
                                chip.setClickable(true);
                                chip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                                    Ui.confirm(a, "删除科目", "把「" + subjectName + "」从这位老师名下删掉？已有评价不受影响。", "删除", new Runnable() {
                                        public void run() {
                                            // Deletes only the link between the subject and this
                                            // teacher; the confirm text states existing reviews
                                            // stay.
                                            Net.call("DELETE", "/api/teachers/" + id + "/subjects/" + subjectId, null,
                                                    Account.token(a), new Net.Cb() {
                                                public void ok(Object ignored) {
                                                    Ui.toast(a, "已删除");
                                                    // Marks teacher lists stale, because the subject
                                                    // shown on list cards changed, then reloads this
                                                    // page.
                                                    listDirty = true;
                                                    load[0].run();
                                                }
                                                public void fail(String msg) { Ui.toast(a, msg); }
                                            });
                                        }
                                    });
                                }});
                            }
                            chips.addView(chip);
                        }
                    }
                    // The add-subject chip is shown to everyone; openAddSubject checks the login
                    // when tapped.
                    View add = chipOnDark(a, "＋ 科目");
                    add.setClickable(true);
                    add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        openAddSubject(a, id, nm, load[0]);
                    }});
                    chips.addView(add);
                }
                HorizontalScrollView hs = new HorizontalScrollView(a);
                hs.setHorizontalScrollBarEnabled(false);
                hs.addView(chips);
                // Chips sit in a horizontal scroller so long subject lists don't wrap; the
                // scroller is added only when there is at least one chip, which for teachers is
                // always true because of the add chip.
                if (chips.getChildCount() > 0) head.addView(hs);

                // 写评价按钮——没写过是「写评价」，写过了是「修改评价」
                final TextView write = Ui.tv(a, mine == null ? "＋ 写评价" : "✎ 修改评价", 14, 0xFF1A4E86, true);
                write.setGravity(Gravity.CENTER);
                write.setBackground(Ui.shape(0xFFFFFFFF, 16, a));
                write.setPadding(0, Ui.dp(a, 13), 0, Ui.dp(a, 13));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
                bp.topMargin = Ui.dp(a, 18); write.setLayoutParams(bp);
                write.setClickable(true);
                write.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Login is checked when the button is tapped, not when the page is built, so
                    // logging in on the pushed login page works without rebuilding this one.
                    if (!Account.loggedIn(a)) {
                        Ui.toast(a, "先到「我的」登录");
                        host.push(new MainActivity.Page(Account.login(a, host, false), "登录", true));
                        return;
                    }
                    // For an existing review the editor gets its rating, defaulting to 5 when
                    // absent, and its body; for a new one it gets rating 0 and an empty body,
                    // which write reads as add mode. The double from Net.Json.num is narrowed to
                    // long and then to int.
                    host.push(new MainActivity.Page(
                            write(a, host, forCourse, id, nm, load[0],
                                    mine == null ? 0 : (int) (long) Net.Json.num(mine, "rating", 5),
                                    mine == null ? "" : Net.Json.str(mine, "body", "")),
                            mine == null ? "写评价" : "修改评价", true));
                }});
                head.addView(write);
                box.addView(head);

                // ---- 评分分布 ----
                LinearLayout dist = Ui.card(a, 15, 0);
                Map<String, Object> d = Net.Json.obj(m.get("distribution"));
                // Rows run from 5 stars down to 1; the distribution object is keyed by the star
                // digit as a string, and the total n is passed so every bar uses the same scale.
                for (int s = 5; s >= 1; s--) {
                    long c = (long) Net.Json.num(d, String.valueOf(s), 0);
                    dist.addView(distRow(a, s, c, n));
                }
                if (forCourse) {
                    long creator = (long) Net.Json.num(target, "created_by", 0);
                    // Course editing is offered to admins and to the course's creator; the creator
                    // > 0 guard works as on the subject chips.
                    if (Account.isAdmin(a) || (creator > 0 && creator == Account.uid(a))) {
                        dist.addView(linkRow(a, "编辑这门课", new View.OnClickListener() { public void onClick(View v) {
                            host.push(new MainActivity.Page(courseForm(a, host, target, load[0]), "编辑课程", true));
                        }}));
                    }
                } else {
                    long creator = (long) Net.Json.num(target, "created_by", 0);
                    // Teacher editing uses the same rule, and the form edits the name and the
                    // single subject field.
                    if (Account.isAdmin(a) || (creator > 0 && creator == Account.uid(a))) {
                        dist.addView(linkRow(a, "编辑这位老师", new View.OnClickListener() { public void onClick(View v) {
                            host.push(new MainActivity.Page(teacherForm(a, host, target, load[0]), "编辑老师", true));
                        }}));
                    }
                }
                // Merging and deleting are admin-only; merging exists only for teachers.
                if (Account.isAdmin(a)) {
                    if (!forCourse) dist.addView(linkRow(a, "合并重复老师", new View.OnClickListener() { public void onClick(View v) {
                        host.push(new MainActivity.Page(mergeTeacher(a, host, id, nm, load[0]), "合并重复老师", true));
                    }}));
                    dist.addView(linkRow(a, forCourse ? "删除这门课" : "删除这位老师", new View.OnClickListener() { public void onClick(View v) {
                        // The page's onGone goes to confirmDelete, which runs it after popping
                        // this page.
                        confirmDelete(a, host, forCourse, id, nm, onGone);
                    }}));
                }
                box.addView(dist);

                // ---- 评价 ----
                List<Object> reviews = Net.Json.arr(m, "reviews");
                // Returning early when there are no reviews also skips the sort chips, so they
                // appear only when there is something to sort.
                if (reviews.isEmpty()) { box.addView(notice(a, "还没有人评价，来做第一个")); return; }

                // 热度优先 / 时间优先，切换后重新拉一次
                String[] sortLabels = {"热度优先", "时间优先"};
                // Switching sort refetches the whole page with the new order rather than
                // reordering the cards already shown.
                box.addView(Ui.chipRow(a, sortLabels, replySort[0], new Ui.ChipCb() {
                    public void pick(int i) {
                        if (replySort[0] == i) return;
                        replySort[0] = i; load[0].run();
                    }
                }));
                for (int i = 0; i < reviews.size(); i++) {
                    Map<String, Object> rv = Net.Json.obj(reviews.get(i));
                    // Each card gets load, so replying or deleting on it rebuilds this page.
                    View card = reviewCard(a, rv, forCourse, load[0]);
                    long rid = (long) Net.Json.num(rv, "id", 0);
                    // A review picked from the user's own review list is outlined and scrolled
                    // into view once; resetting focusRev stops later reloads and other detail
                    // pages from highlighting it again.
                    if (focusRev > 0 && rid == focusRev) {
                        focusRev = 0;
                        card.setBackground(Ui.stroke(0xFFFFF5F5, 20, 0xFFE0A0A0, 2, a));
                        focusScroll(card);
                    }
                    box.addView(card);
                }
            }
            public void fail(String e) {
                // Errors from superseded requests are ignored just like stale answers.
                if (seq != gen[0]) return;
                box.removeAllViews(); box.addView(errorBox(a, e, load[0]));
            }});
        }};
        // The first load runs while the page is being built; until it answers box shows the
        // loading text.
        load[0].run();
        return Ui.scroll(a, col);
    }

    /**
     * Returns the first review whose user_id equals uid, or null. A uid of 0 or less returns null
     * at once, so a review missing user_id, which reads as 0, never counts as one's own.
     */
    static Map<String, Object> ownReview(Map<String, Object> detail, long uid) {
        if (uid <= 0) return null;
        List<Object> arr = Net.Json.arr(detail, "reviews");
        for (int i = 0; i < arr.size(); i++) {
            Map<String, Object> c = Net.Json.obj(arr.get(i));
            if ((long) Net.Json.num(c, "user_id", 0) == uid) return c;
        }
        return null;
    }

    /**
     * Same star view as on list cards, with 12 as the size argument instead of 11.
     */
    static View starsOnDark(Activity a, double avg) { return Ui.starView(a, avg, 12); }

    /**
     * A small pill for the dark header: white text on a 0x26-alpha white background, with a 6dp
     * gap to the next chip.
     */
    static View chipOnDark(Activity a, String s) {
        TextView t = Ui.tv(a, s, 11, 0xFFFFFFFF, false);
        t.setPadding(Ui.dp(a, 10), Ui.dp(a, 5), Ui.dp(a, 10), Ui.dp(a, 5));
        t.setBackground(Ui.shape(0x26FFFFFF, 9, a));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.rightMargin = Ui.dp(a, 6); t.setLayoutParams(p);
        return t;
    }

    /**
     * Asks before deleting a course or teacher; the warning says all reviews and replies under it
     * go too.
     */
    static void confirmDelete(final Activity a, final MainActivity host, final boolean forCourse,
                              final long id, String name, final Runnable onGone) {
        Ui.confirm(a, forCourse ? "删除课程" : "删除老师",
                "删除「" + name + "」会同时删掉它下面的所有评价和回复，不能恢复。\n确定吗？",
                "删除", new Runnable() { public void run() {
            Net.call("DELETE", (forCourse ? "/api/courses/" : "/api/teachers/") + id, null,
                    Account.token(a), new Net.Cb() { public void ok(Object r) {
                // On success the detail page is popped first, then onGone runs, so any refresh
                // happens on the page underneath.
                Ui.toast(a, "已删除"); host.pop(); if (onGone != null) onGone.run();
            } public void fail(String e) { Ui.toast(a, e); }});
        }});
    }

    /* ================= 合并重复老师 ================= */

    /**
     * 合并重复老师：先拉一次全量老师列表，打字筛选，点一个就是把它并到保留的这位名下。
     */
    public static View mergeTeacher(final Activity a, final MainActivity host,
                                    final long keepId, final String keepName, final Runnable onMerged) {
        // The page fetches the full teacher list once, filters it locally as the user types, never
        // lists the kept teacher, and puts same-named teachers first; tapping one opens
        // confirmMerge.
        final LinearLayout col = Ui.column(a);

        // 顶上写明保留的是哪位，免得选错边
        LinearLayout banner = Ui.card(a);
        banner.addView(Ui.tv(a, "保留这位", 11.5f, 0xFF8A94A6, false));
        TextView bn = Ui.tv(a, keepName, 15, 0xFF16202F, true);
        bn.setPadding(0, Ui.dp(a, 3), 0, 0);
        banner.addView(bn);
        TextView explain = Ui.tv(a,
                "在下面挑一个重复的老师，他的评价会全部搬过来。同一个人在两边都评过的话，文字会合并成一条，不能撤销。",
                11.5f, 0xFF8A94A6, false);
        explain.setPadding(0, Ui.dp(a, 6), 0, 0);
        banner.addView(explain);
        col.addView(banner);

        final EditText search = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        search.setHint("搜索要合并的老师"); search.setHintTextColor(0xFF8A94A6);
        search.setSingleLine(true); search.setTextSize(13.5f);
        search.setBackground(Ui.stroke(0xFFFFFFFF, 20, 0xFFE7ECF3, 1, a));
        search.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 16), Ui.dp(a, 10));
        search.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(a, 40)));
        // These parameters replace the ones set on the previous line, keeping the 40dp height and
        // adding a 12dp top margin.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 40));
        sp.topMargin = Ui.dp(a, 12); search.setLayoutParams(sp);
        col.addView(search);

        final LinearLayout list = Ui.column(a);
        list.addView(loading(a, "加载中..."));
        col.addView(list);

        // Teachers from the single fetch; paint filters this list and never changes it.
        final List<Map<String, Object>> cache = new ArrayList<>();
        final Runnable[] paint = new Runnable[1];
        paint[0] = new Runnable() { public void run() {
            list.removeAllViews();
            // Lowercased with Locale.US here; only the name is searched, unlike the main list,
            // which also searches subjects.
            String q = search.getText().toString().trim().toLowerCase(Locale.US);
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> t : cache) {
                // The teacher being kept is excluded so it can never be merged into itself.
                if ((long) Net.Json.num(t, "id", 0) == keepId) continue;
                String nm = Net.Json.str(t, "name", "");
                if (q.length() > 0 && !nm.toLowerCase(Locale.US).contains(q)) continue;
                hits.add(t);
            }
            // 同名排最前，其余按评价数从多到少
            java.util.Collections.sort(hits, new java.util.Comparator<Map<String, Object>>() {
                // Exact name matches with keepName go first, then the rest by review count,
                // highest first. If keepName is K and the candidates are A named K with 1 review,
                // B named differently with 10, and C named K with 5, the order is C, A, B.
                public int compare(Map<String, Object> x, Map<String, Object> y) {
                    boolean xs = Net.Json.str(x, "name", "").equals(keepName);
                    boolean ys = Net.Json.str(y, "name", "").equals(keepName);
                    if (xs != ys) return xs ? -1 : 1;
                    // The arguments are swapped in Long.compare to get a descending order.
                    return Long.compare((long) Net.Json.num(y, "n", 0), (long) Net.Json.num(x, "n", 0));
                }
            });
            // The notice differs between no other teachers at all and no matches for the query.
            if (hits.isEmpty()) {
                list.addView(notice(a, q.length() == 0 ? "没有其他老师" : "没有匹配的老师"));
                return;
            }
            for (final Map<String, Object> t : hits) {
                long tid = (long) Net.Json.num(t, "id", 0);
                String nm = Net.Json.str(t, "name", "");
                long n = (long) Net.Json.num(t, "n", 0);
                Object avg = t.get("avg");
                // avg is shown in its raw string form when present, for example "3 条评价 · 4.5 分 ·
                // 同名"; the 同名 suffix uses the same exact-name test as the sort.
                String line = n + " 条评价" + (avg != null ? " · " + avg + " 分" : "")
                        + (nm.equals(keepName) ? " · 同名" : "");
                LinearLayout card = Ui.card(a);
                card.addView(Ui.tv(a, nm, 15, 0xFF16202F, true));
                TextView sub = Ui.tv(a, line, 11.5f, 0xFF8A94A6, false);
                sub.setPadding(0, Ui.dp(a, 3), 0, 0);
                card.addView(sub);
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The whole row map is passed so the confirmation can show the name and review
                    // count.
                    confirmMerge(a, host, keepId, keepName, t, onMerged);
                }});
                list.addView(card);
            }
        }};

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int n) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable s) { paint[0].run(); }
        });
        // Sorting by count here only sets the starting order before paint re-sorts the hits.
        Net.call("GET", "/api/teachers?sort=count", null, Account.token(a), new Net.Cb() {
            public void ok(Object r) {
                cache.clear();
                List<Object> arr = Net.Json.arr(Net.Json.obj(r), "teachers");
                for (int i = 0; i < arr.size(); i++) cache.add(Net.Json.obj(arr.get(i)));
                paint[0].run();
            }
            public void fail(String e) {
                list.removeAllViews();
                // The retry repeats the same request; if it fails again only a toast appears and
                // the error box stays.
                list.addView(errorBox(a, e, new Runnable() { public void run() {
                    Net.call("GET", "/api/teachers?sort=count", null, Account.token(a), new Net.Cb() {
                        public void ok(Object r) {
                            cache.clear();
                            List<Object> arr = Net.Json.arr(Net.Json.obj(r), "teachers");
                            for (int i = 0; i < arr.size(); i++) cache.add(Net.Json.obj(arr.get(i)));
                            paint[0].run();
                        }
                        public void fail(String e2) { Ui.toast(a, e2); }
                    });
                }}));
            }
        });
        return Ui.scroll(a, col);
    }

    /**
     * Confirms and performs the merge of dup into the kept teacher, then closes the merge page.
     */
    static void confirmMerge(final Activity a, final MainActivity host,
                             final long keepId, final String keepName,
                             final Map<String, Object> dup, final Runnable onMerged) {
        final long dupId = (long) Net.Json.num(dup, "id", 0);
        final String dupName = Net.Json.str(dup, "name", "");
        long n = (long) Net.Json.num(dup, "n", 0);
        Ui.confirm(a, "合并老师",
                "把「" + dupName + "」的 " + n + " 条评价并入「" + keepName + "」？\n\n"
                + "评价会搬过去，同一个人两边都评过的会合成一条。\n"
                + "「" + dupName + "」会标记为已合并，不再显示。此操作不能撤销。",
                "合并", new Runnable() { public void run() {
            // The kept teacher's id goes in the path and the absorbed id in a JSON body built by
            // concatenation; only numbers are inserted, so nothing needs escaping.
            Net.call("POST", "/api/teachers/" + keepId + "/merge",
                    "{\"absorb_id\":" + dupId + "}", Account.token(a),
                    new Net.Cb() { public void ok(Object r) {
                        // moved and merged are counts from the server's reply, 0 when absent; the
                        // toast shows both.
                        long moved = (long) Net.Json.num(Net.Json.obj(r), "moved", 0);
                        long merged = (long) Net.Json.num(Net.Json.obj(r), "merged", 0);
                        Ui.toast(a, "已合并：搬 " + moved + " 条，并 " + merged + " 条");
                        // Pops the merge page and then runs onMerged, which the detail page sets
                        // to its own load.
                        host.pop();
                        if (onMerged != null) onMerged.run();
                    }
                    public void fail(String e) { Ui.toast(a, e); }});
        }});
    }

    /**
     * One row of the distribution card: a label, a bar and the count. The bar uses layout weights:
     * the filled part has weight c and the empty part weight total - c, so the fill fraction is c
     * / total. For example c = 3 and total = 12 give weights 3 and 9, a quarter filled.
     */
    static View distRow(Activity a, int star, long c, long total) {
        LinearLayout row = Ui.row(a);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(a, 5); row.setLayoutParams(rp);
        // The star label has a fixed 34dp width so all five bars start at the same x.
        row.addView(Ui.tv(a, star + " 星", 11.5f, 0xFF4A5568, false),
                new LinearLayout.LayoutParams(Ui.dp(a, 34), -2));
        LinearLayout track = Ui.row(a);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, Ui.dp(a, 8), 1);
        tp.leftMargin = Ui.dp(a, 4); tp.rightMargin = Ui.dp(a, 8);
        track.setLayoutParams(tp);
        GradientDrawable tb = new GradientDrawable(); tb.setColor(0xFFEDF2F7); tb.setCornerRadius(Ui.dp(a, 4));
        track.setBackground(tb);
        // With total 0 both parts are skipped and the track stays empty; when c exceeds total,
        // rest is negative, only the filled part is added and it fills the whole track.
        long rest = total - c;
        if (c > 0) {
            View b = new View(a);
            GradientDrawable bb = new GradientDrawable(); bb.setColor(0xFF2B6CB0);
            bb.setCornerRadius(Ui.dp(a, 4)); b.setBackground(bb);
            track.addView(b, new LinearLayout.LayoutParams(0, -1, c));
        }
        if (rest > 0) track.addView(new View(a), new LinearLayout.LayoutParams(0, -1, rest));
        row.addView(track);
        TextView cnt = Ui.tv(a, String.valueOf(c), 11.5f, 0xFF8A94A6, false);
        cnt.setGravity(Gravity.END);
        // The count column has a fixed 26dp width so the bars end at the same x.
        row.addView(cnt, new LinearLayout.LayoutParams(Ui.dp(a, 26), -2));
        return row;
    }

    /**
     * Picks a palette colour from the name's String.hashCode, which is the same on every device,
     * so a name always gets the same colour; null uses the 匿 placeholder. With the current eight
     * colours even Integer.MIN_VALUE, whose Math.abs stays negative, gives remainder 0, an index
     * in range.
     */
    static int avatarColor(String name) {
        String k = (name == null) ? "匿" : name;
        int h = k.hashCode();
        return AVATAR_COLORS[Math.abs(h) % AVATAR_COLORS.length];
    }

    /** 没头像的人用昵称首字顶上，颜色按名字固定，每个人看到的都一样。 */
    static View letterAvatar(Activity a, String name) {
        // Null or blank names show 匿; otherwise the trimmed name is used, so names that differ
        // only in surrounding spaces share a letter and colour.
        String n = (name == null || name.trim().length() == 0) ? "匿" : name.trim();
        TextView v = new TextView(a);
        v.setText(n.substring(0, 1)); v.setTextSize(15); v.setTextColor(0xFFFFFFFF);
        v.setGravity(Gravity.CENTER); v.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL);
        bg.setColor(avatarColor(n)); v.setBackground(bg);
        return v;
    }

    /** @param onChanged 回复/删除成功后刷新外层列表 */
    static View reviewCard(final Activity a, Map<String, Object> r,
                           final boolean forCourse, final Runnable onChanged) {
        // Builds one review card; onChanged is the detail page's load and runs after a reply or
        // deletion succeeds.
        final long rid = (long) Net.Json.num(r, "id", 0);
        final String body = Net.Json.str(r, "body", "");
        double rating = Net.Json.num(r, "rating", 0);
        final String nick = Net.Json.str(r, "nickname", "匿名");
        long seq = (long) Net.Json.num(r, "seq", 0);
        // Shows the last edit time, falling back to the creation time when updated_at is missing;
        // 0 makes ago return an empty string.
        final long edited = (long) Net.Json.num(r, "updated_at", Net.Json.num(r, "created_at", 0));

        LinearLayout card = Ui.card(a);

        // Initial like state and count come from the detail response; later taps overwrite the
        // views with values from the like reply.
        final boolean liked0 = Net.Json.num(r, "liked", 0) > 0;
        final int likes0 = (int) Net.Json.num(r, "likes", 0);

        // 「有用」按钮放在头像这一行的最右边；包一层容器，点哪都算，不用精准点到图标本身。
        final LinearLayout likeBtn = Ui.row(a);
        likeBtn.setGravity(Gravity.CENTER_VERTICAL);
        likeBtn.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), 0, Ui.dp(a, 6));
        likeBtn.setClickable(true);
        final ImageView heart = Ui.icon(a,
                liked0 ? R.drawable.ic_heart_full : R.drawable.ic_heart_line, 17,
                liked0 ? 0xFFE05666 : 0xFFB9C4D2);
        likeBtn.addView(heart);
        // A zero count is shown as an empty label next to the heart.
        final TextView likeN = Ui.tv(a, likes0 > 0 ? String.valueOf(likes0) : "", 12, 0xFF8A94A6, false);
        likeN.setPadding(Ui.dp(a, 3), 0, 0, 0);
        likeBtn.addView(likeN);

        // ── 第一行：头像 + 昵称 #序号 + 日期·评分，右边「有用」按钮
        LinearLayout top = Ui.row(a); top.setGravity(Gravity.CENTER_VERTICAL);
        final long uid = (long) Net.Json.num(r, "user_id", 0);
        // Avatars.view receives the user id, the avatar version and the nickname; the cast on the
        // next line then sets a 10dp gap on the parameters just attached.
        top.addView(Avatars.view(a, 36, uid, (long) Net.Json.num(r, "avatar_ver", 0), nick),
                new LinearLayout.LayoutParams(Ui.dp(a, 36), Ui.dp(a, 36)));
        ((LinearLayout.LayoutParams) top.getChildAt(0).getLayoutParams()).rightMargin = Ui.dp(a, 10);
        LinearLayout who = Ui.column(a);
        // The #seq suffix appears only when seq is positive.
        who.addView(Ui.tv(a, nick + (seq > 0 ? "  #" + seq : ""), 13.5f, 0xFF16202F, true));
        TextView meta = Ui.tv(a,
                ago(edited) + " · " + (int) Math.round(rating) + " 星", 11.5f, 0xFF8A94A6, false);
        meta.setPadding(0, Ui.dp(a, 2), 0, 0);
        who.addView(meta);
        top.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(likeBtn);
        card.addView(top);

        // 只打了分、没写字的，用灰字说明一句，别空着
        boolean noText = body == null || body.trim().length() == 0;
        TextView bt = Ui.tv(a,
                noText ? "该用户只打了分，没写文字" : body, 14, noText ? 0xFF8A94A6 : 0xFF16202F, false);
        bt.setLineSpacing(Ui.dp(a, 4), 1f); bt.setPadding(0, Ui.dp(a, 8), 0, 0);
        // Only real review text can be selected; the grey placeholder cannot.
        if (!noText) bt.setTextIsSelectable(true);
        card.addView(bt);

        // ── 回复：浅色底，嵌在正文下面的一小块
        List<Object> replies = Net.Json.arr(r, "replies");
        // The reply box is created only when replies exist, so reviews without replies have no
        // empty tinted block.
        if (!replies.isEmpty()) {
            LinearLayout rbox = Ui.column(a);
            GradientDrawable rbg = new GradientDrawable();
            rbg.setColor(0xFFF7FAFC); rbg.setCornerRadius(Ui.dp(a, 8));
            rbox.setBackground(rbg);
            int rp = Ui.dp(a, 10);
            rbox.setPadding(rp, rp, rp, Ui.dp(a, 4));
            LinearLayout.LayoutParams boxP = new LinearLayout.LayoutParams(-1, -2);
            boxP.topMargin = Ui.dp(a, 10); rbox.setLayoutParams(boxP);
            for (int i = 0; i < replies.size(); i++) {
                Map<String, Object> p = Net.Json.obj(replies.get(i));
                String rn = Net.Json.str(p, "nickname", "匿名");
                long rt = (long) Net.Json.num(p, "created_at", 0);
                LinearLayout line = Ui.row(a); line.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.bottomMargin = Ui.dp(a, 7); line.setLayoutParams(lp);

                // 回复人的头像：小一号。有 avatar_ver 就显示，否则留个小箭头兜底
                long ruid = (long) Net.Json.num(p, "user_id", 0);
                long rver = (long) Net.Json.num(p, "avatar_ver", 0);
                // A reply shows the small avatar only when both user_id and avatar_ver are
                // positive; otherwise an arrow keeps the indentation.
                if (ruid > 0 && rver > 0) {
                    line.addView(Avatars.view(a, 20, ruid, rver, rn),
                            new LinearLayout.LayoutParams(Ui.dp(a, 20), Ui.dp(a, 20)));
                    LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams) line.getChildAt(0).getLayoutParams();
                    ap.rightMargin = Ui.dp(a, 6); ap.topMargin = Ui.dp(a, 1);
                } else {
                    TextView arrow = Ui.tv(a, "↳", 12, 0xFF8A94A6, false);
                    arrow.setPadding(0, 0, Ui.dp(a, 6), 0);
                    line.addView(arrow);
                }

                LinearLayout rc = Ui.column(a);
                // With no created_at, ago returns an empty string and the header ends with " · ".
                rc.addView(Ui.tv(a, rn + " · " + ago(rt), 11, 0xFF8A94A6, false));
                TextView pb = Ui.tv(a, Net.Json.str(p, "body", ""), 13, 0xFF4A5568, false);
                pb.setLineSpacing(Ui.dp(a, 3), 1f); pb.setPadding(0, Ui.dp(a, 2), 0, 0);
                pb.setTextIsSelectable(true);
                rc.addView(pb);
                line.addView(rc, new LinearLayout.LayoutParams(0, -2, 1));

                rbox.addView(line);
            }
            card.addView(rbox);
        }

        // 底部小字操作行：回复 · 举报（老师评价）· 删除（自己的/管理员）
        LinearLayout ops = Ui.row(a);
        LinearLayout.LayoutParams opsP = new LinearLayout.LayoutParams(-1, -2);
        opsP.topMargin = Ui.dp(a, 6); ops.setLayoutParams(opsP);

        // 有用：点一下切换
        likeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Logged-out users only get a toast; no request is sent.
            if (!Account.loggedIn(a)) { Ui.toast(a, "先到「我的」登录"); return; }
            // The like endpoint is toggled on the server; course and teacher reviews use different
            // paths.
            Net.call("POST", (forCourse ? "/api/course-reviews/" : "/api/reviews/") + rid + "/like", null,
                    Account.token(a), new Net.Cb() {
                public void ok(Object r) {
                    Map<String, Object> m = Net.Json.obj(r);
                    // liked is accepted either as JSON true or as a positive number, so both reply
                    // styles set the heart correctly.
                    boolean now = Boolean.TRUE.equals(m.get("liked")) || Net.Json.num(m, "liked", 0) > 0;
                    // When the reply has no likes field the count from when the card was built is
                    // reused.
                    int n = (int) Net.Json.num(m, "likes", likes0);
                    heart.setImageResource(now ? R.drawable.ic_heart_full : R.drawable.ic_heart_line);
                    heart.setColorFilter(now ? 0xFFE05666 : 0xFFB9C4D2);
                    likeN.setText(n > 0 ? String.valueOf(n) : "");
                    // The toast appears only when the like was turned on, not when it was removed.
                    if (now) Ui.toast(a, "已点有用，作者会在消息里看到");
                }
                public void fail(String e) { Ui.toast(a, e); }});
        }});

        TextView reply = link(a, "回复");
        reply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (!Account.loggedIn(a)) { Ui.toast(a, "先到「我的」登录"); return; }
            // promptText trims the text, so whitespace-only input arrives as an empty string and
            // is dropped by the next check.
            promptText(a, "回复 " + nick, "说点什么...", new StrCb() { public void on(String s) {
                if (s.length() == 0) return;
                // The reply body is escaped with Account.esc before being placed in the hand-built
                // JSON; the review id is numeric.
                Net.call("POST", forCourse ? "/api/course-replies" : "/api/replies",
                        "{\"review_id\":" + rid + ",\"body\":\"" + Account.esc(s) + "\"}",
                        Account.token(a), new Net.Cb() { public void ok(Object ignored) {
                    // onChanged reloads the whole detail page so the new reply appears in the box.
                    Ui.toast(a, "已回复"); onChanged.run();
                } public void fail(String e) { Ui.toast(a, e); }});
            }});
        }});
        ops.addView(reply);
        // Reporting is offered only on teacher reviews.
        if (!forCourse) {
            TextView report = link(a, "举报");
            report.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (!Account.loggedIn(a)) { Ui.toast(a, "先到「我的」登录"); return; }
                promptText(a, "举报这条评价", "说明一下理由", new StrCb() { public void on(String s) {
                    if (s.length() == 0) return;
                    // The reason is escaped the same way as reply text.
                    Net.call("POST", "/api/reports", "{\"review_id\":" + rid + ",\"reason\":\"" + Account.esc(s) + "\"}",
                            Account.token(a), new Net.Cb() { public void ok(Object x) { Ui.toast(a, "已提交，管理员会处理"); } public void fail(String e) { Ui.toast(a, e); } });
                }});
            }});
            ops.addView(report);
        }
        // 自己的评价（按用户 id 比对）或管理员才显示删除
        if ((uid > 0 && uid == Account.uid(a)) || Account.isAdmin(a)) {
            // Shown for one's own review, matched by user id with uid > 0 so a missing id never
            // matches, or for admins.
            TextView del = link(a, "删除");
            del.setTextColor(0xFFC53030);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, "删除这条评价", "删除后无法恢复，确定吗？", "删除", new Runnable() { public void run() {
                    Net.call("DELETE", (forCourse ? "/api/course-reviews/" : "/api/reviews/") + rid, null,
                            Account.token(a), new Net.Cb() { public void ok(Object ignored) {
                        // After deletion the detail page reloads, which also updates the average
                        // and distribution.
                        Ui.toast(a, "已删除"); onChanged.run();
                    } public void fail(String e) { Ui.toast(a, e); } });
                }});
            }});
            ops.addView(del);
        }
        card.addView(ops);
        return card;
    }

    /** 写 / 修改评价。prefilledRating > 0 表示在改自己的旧评价。 */
    static View write(final Activity a, final MainActivity host, final boolean forCourse,
                              final long targetId, String name, final Runnable onDone,
                              final int prefilledRating, final String prefilledBody) {
        // The editor serves both new reviews and edits; prefilledRating above 0 marks an edit,
        // which changes the button text but not the request.
        LinearLayout col = Ui.column(a);
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, (forCourse ? "评价课程 · " : "评价老师 · ") + name));

        final String btnText = prefilledRating > 0 ? "保存修改" : "发表";

        // New reviews start at 5 stars; edits start at the saved rating.
        final int[] rating = {prefilledRating > 0 ? prefilledRating : 5};
        final ImageView[] stars = new ImageView[5];
        LinearLayout starRow = Ui.row(a);
        for (int i = 0; i < 5; i++) {
            ImageView s = new ImageView(a);
            s.setImageResource(R.drawable.ic_star);
            // Stars with an index below the rating are lit, so rating 3 lights indexes 0, 1 and 2.
            s.setColorFilter(i < rating[0] ? 0xFFF6AD1F : 0xFFDDE3EC);
            s.setPadding(0, Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6));
            s.setClickable(true);
            stars[i] = s;
            starRow.addView(s, new LinearLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30)));
        }
        card.addView(starRow);
        final TextView rateTip = Ui.tv(a, rateWord(rating[0]), 12, 0xFF8A94A6, false);
        rateTip.setPadding(0, 0, 0, Ui.dp(a, 8));
        card.addView(rateTip);
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            stars[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the star at index idx sets the rating to idx + 1 and relights with j
                    // <= idx, the same rule as the initial tint.
                    rating[0] = idx + 1;
                    for (int j = 0; j < 5; j++)
                        stars[j].setColorFilter(j <= idx ? 0xFFF6AD1F : 0xFFDDE3EC);
                    rateTip.setText(rateWord(idx + 1));
                }
            });
        }

        final EditText body = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setHint("说说真实感受：给分、作业、考勤、讲课风格...");
        // Only a non-empty saved body is put in the field, so a rating-only review starts with an
        // empty field and the hint shows.
        if (prefilledBody != null && prefilledBody.length() > 0) body.setText(prefilledBody);
        body.setMinLines(4); body.setGravity(Gravity.TOP); body.setSingleLine(false);
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));

        final TextView err = Ui.tv(a, "", 12.5f, 0xFFC53030, false);
        err.setPadding(0, Ui.dp(a, 8), 0, 0);
        card.addView(err);

        final TextView send = Ui.button(a, btnText, 0xFF2B6CB0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(a, 12); send.setLayoutParams(bp);
        card.addView(send);

        TextView rules = Ui.hint(a,
                "评价提交后立即公开。请文明发言，恶意内容会被下架。\n"
                + "每人每" + (forCourse ? "门课" : "位老师") + "一条，重复提交会覆盖旧的那条。\n"
                + "不想写字也可以：选好星级直接发表，就是一条纯评分。");
        rules.setPadding(0, Ui.dp(a, 10), 0, 0);
        card.addView(rules);

        col.addView(card);

        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String s = body.getText().toString().trim();
            // Text of 1 to 4 characters is rejected, no text is allowed as a rating-only review,
            // and 5 or more passes. For example a 3-character body fails. Length counts UTF-16
            // units after trimming.
            if (s.length() > 0 && s.length() < 5) { err.setText("再多写几个字吧（至少 5 个字），或者一个字都不写只打分"); return; }
            if (rating[0] == 0) { err.setText("先点一下星级"); return; }
            // The button is disabled until the reply arrives, so a double tap cannot send two
            // requests.
            send.setEnabled(false); send.setText("提交中...");
            String field = forCourse ? "course_id" : "teacher_id";
            // The same POST is used for new and edited reviews; the request carries no review id,
            // only the target id, text and rating.
            Net.call("POST", forCourse ? "/api/course-reviews" : "/api/reviews",
                    "{\"" + field + "\":" + targetId + ",\"body\":\"" + Account.esc(s) + "\""
                            + ",\"rating\":" + rating[0] + "}",
                    Account.token(a), new Net.Cb() {
                        public void ok(Object r) {
                            Map<String, Object> m = Net.Json.obj(r);
                            // Uses the server's message when present, otherwise the default text.
                            Ui.toast(a, Net.Json.str(m, "message", "已发表"));
                            // Pops the editor and then runs onDone, the detail page's load, so the
                            // new label and review show at once.
                            host.pop();
                            if (onDone != null) onDone.run();
                        }
                        public void fail(String e) {
                            // On failure the button label goes back to 发表 or 保存修改 and the error is
                            // shown under the field.
                            send.setEnabled(true); send.setText(btnText);
                            err.setText(e);
                        }
                    });
        }});
        return Ui.scroll(a, col);
    }

    /**
     * Any value outside 1 to 4, including 0 or 6, falls into the default and reads as 5 stars.
     */
    static String rateWord(int r) {
        switch (r) {
            case 1: return "1 星 · 很不推荐";
            case 2: return "2 星 · 不太推荐";
            case 3: return "3 星 · 一般";
            case 4: return "4 星 · 推荐";
            default: return "5 星 · 强烈推荐";
        }
    }

    /* ================= 我的评价 ================= */

    /** 老师和课程各写各的——点开可以跳到当初评的那条。 */
    public static View myReviews(final Activity a, final MainActivity host) {
        // Fetches the signed-in user's profile once and shows its teacher reviews or course
        // reviews, switched by chips; tapping a row opens the reviewed target with that review
        // highlighted.
        final LinearLayout col = Ui.column(a);

        TextView tip = Ui.hint(a,
                "每人每位老师（每门课）一条，重复提交会覆盖旧的那条。点条目可以回去看那条评价。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(tip);
        LinearLayout chipBox = Ui.column(a);
        col.addView(chipBox);
        final LinearLayout box = Ui.column(a);
        col.addView(box);
        box.addView(loading(a, "加载中..."));

        // Filled by the single response; switching tabs only repaints from these lists.
        final List<Object> teacherRows = new ArrayList<Object>();
        final List<Object> courseRows = new ArrayList<Object>();
        final int[] tab = {0};

        // 上面一排切换老师 / 课程，下面是当前分页的列表
        final Runnable[] chips = new Runnable[1];
        // Rebuilds the list for the current tab; the tab decides both which list and which field
        // names are read.
        final Runnable[] paint = new Runnable[1];
        paint[0] = new Runnable() { public void run() {
            box.removeAllViews();
            // Tab 0 is teacher reviews, tab 1 course reviews.
            List<Object> rows = tab[0] == 0 ? teacherRows : courseRows;
            if (rows.isEmpty()) { box.addView(notice(a,
                    tab[0] == 0 ? "你还没有写过老师评价" : "你还没有写过课程评价")); return; }
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> r = Net.Json.obj(rows.get(i));
                // 老师评价用 teacher_* 字段，课程评价用 course_* 字段
                final boolean isCourse = (tab[0] == 1);
                // Teacher rows carry teacher_id and teacher_name, course rows course_id and
                // course_name; a missing name shows the deleted-target text.
                final long goId = (long) Net.Json.num(r, isCourse ? "course_id" : "teacher_id", 0);
                final long revId = (long) Net.Json.num(r, "id", 0);
                final String name = Net.Json.str(r, isCourse ? "course_name" : "teacher_name",
                        isCourse ? "（课程已删除）" : "（老师已删除）");
                String body = Net.Json.str(r, "body", "");
                double rating = Net.Json.num(r, "rating", 0);
                // A missing status counts as approved, which statusBadge shows as published.
                String status = Net.Json.str(r, "status", "approved");
                long edited = (long) Net.Json.num(r, "updated_at", Net.Json.num(r, "created_at", 0));

                LinearLayout card = Ui.card(a);
                card.setClickable(true);
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Rows whose target id is missing, read as 0, cannot be opened.
                    if (goId <= 0) return;
                    // Sets the static focus id before pushing, so the detail page built next
                    // highlights and scrolls to this review when its reviews load.
                    focusRev = revId;
                    host.push(new MainActivity.Page(isCourse ? course(a, host, goId, name, null) : teacher(a, host, goId, name, null), name, true));
                }});
                LinearLayout top = Ui.row(a);
                TextView nm = Ui.tv(a, (isCourse ? "课程 · " : "") + name, 14, 0xFF16202F, true);
                top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
                // The status text, colour and background come from three helpers that must
                // classify statuses the same way.
                TextView badge = Ui.tv(a, statusBadge(status), 11, statusColor(status), false);
                badge.setPadding(Ui.dp(a, 8), Ui.dp(a, 2), Ui.dp(a, 8), Ui.dp(a, 2));
                GradientDrawable bb = new GradientDrawable(); bb.setColor(statusBg(status));
                bb.setCornerRadius(Ui.dp(a, 10)); badge.setBackground(bb);
                top.addView(badge);
                card.addView(top);

                TextView meta = Ui.tv(a, (int) Math.round(rating) + " 星 · " + ago(edited), 11.5f, 0xFF8A94A6, false);
                meta.setPadding(0, Ui.dp(a, 4), 0, 0);
                card.addView(meta);

                // Blank bodies show a grey rating-only note instead of empty space.
                if (body != null && body.trim().length() > 0) {
                    TextView bt = Ui.tv(a, body, 13.5f, 0xFF4A5568, false);
                    bt.setLineSpacing(Ui.dp(a, 4), 1f); bt.setPadding(0, Ui.dp(a, 7), 0, 0);
                    card.addView(bt);
                } else {
                    TextView bt = Ui.tv(a, "仅评分，没有写文字", 11.5f, 0xFF8A94A6, false);
                    bt.setPadding(0, Ui.dp(a, 7), 0, 0);
                    card.addView(bt);
                }
                box.addView(card);
            }
        }};
        chips[0] = new Runnable() { public void run() {
            chipBox.removeAllViews();
            // Chip labels carry the number of reviews in each list.
            String[] labels = {"老师评价 " + teacherRows.size(), "课程评价 " + courseRows.size()};
            chipBox.addView(Ui.chipRow(a, labels, tab[0], new Ui.ChipCb() {
                public void pick(int i) {
                    if (tab[0] == i) return;
                    // Stores the new tab, redraws the chips to move the highlight, then repaints
                    // the list.
                    tab[0] = i; chips[0].run(); paint[0].run();
                }
            }));
        }};

        // One request returns both lists, under reviews and course_reviews.
        Net.call("GET", "/api/me", null, Account.token(a), new Net.Cb() { public void ok(Object r) {
            Map<String, Object> m = Net.Json.obj(r);
            teacherRows.clear(); teacherRows.addAll(Net.Json.arr(m, "reviews"));
            courseRows.clear(); courseRows.addAll(Net.Json.arr(m, "course_reviews"));
            // Opens on the course tab when the user has only course reviews, so the first view is
            // not empty.
            if (teacherRows.isEmpty() && !courseRows.isEmpty()) tab[0] = 1;
            chips[0].run();
            paint[0].run();
        }
        // On failure a notice replaces the loading text; no retry button is offered here.
        public void fail(String e) { box.removeAllViews(); box.addView(notice(a, "加载失败：" + e)); }});
        return Ui.scroll(a, col);
    }

    /**
     * pending maps to 待审, removed and hidden to 已下架, and anything else, including null, to 已发布.
     */
    static String statusBadge(String s) {
        if ("pending".equals(s)) return "待审";
        if ("removed".equals(s) || "hidden".equals(s)) return "已下架";
        return "已发布";
    }

    /**
     * Text colour per status, using the same three branches as statusBadge.
     */
    static int statusColor(String s) {
        if ("pending".equals(s)) return 0xFF975A16;
        if ("removed".equals(s) || "hidden".equals(s)) return 0xFF742A2A;
        return 0xFF276749;
    }

    /**
     * Background colour per status, again with the same branches, so badge text and background
     * always match.
     */
    static int statusBg(String s) {
        if ("pending".equals(s)) return 0xFFFEFCBF;
        if ("removed".equals(s) || "hidden".equals(s)) return 0xFFFED7D7;
        return 0xFFC6F6D5;
    }

    /* ================= 成员管理 ================= */

    public static View members(final Activity a) {
        // Admin page that lists all accounts, with a password reset on each and a delete on every
        // account except one's own; both actions call the server directly.
        final LinearLayout col = Ui.column(a);
        TextView tip = Ui.hint(a,
                "删掉一个账号，会同时删掉他发过的所有评价和回复。你自己的账号删不掉。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(tip);
        final LinearLayout box = Ui.column(a);
        col.addView(box);

        final Runnable[] load = new Runnable[1];
        load[0] = new Runnable() { public void run() {
            box.removeAllViews(); box.addView(loading(a, "加载中..."));
            // Each load clears the list and shows loading text until the user list arrives.
            Net.call("GET", "/api/users", null, Account.token(a), new Net.Cb() { public void ok(Object r) {
                box.removeAllViews();
                List<Object> users = Net.Json.arr(Net.Json.obj(r), "users");
                if (users.isEmpty()) { box.addView(notice(a, "还没有成员")); return; }
                for (int i = 0; i < users.size(); i++) {
                    final Map<String, Object> u = Net.Json.obj(users.get(i));
                    final long uid = (long) Net.Json.num(u, "id", 0);
                    final String nm = Net.Json.str(u, "nickname", "（无昵称）");
                    boolean isAdmin = Net.Json.bool(u, "is_admin", false);
                    String status = Net.Json.str(u, "status", "");
                    long seq = (long) Net.Json.num(u, "seq", 0);
                    long joinAt = (long) Net.Json.num(u, "created_at", 0);
                    // Compared with the signed-in uid to hide the delete link on one's own card.
                    boolean me = (uid == Account.uid(a));

                    LinearLayout card = Ui.card(a);
                    LinearLayout row = Ui.row(a);
                    // Member cards use MsgPage.avatarDot with the nickname instead of the avatar
                    // view used on reviews.
                    View av = MsgPage.avatarDot(a, nm);
                    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(a, 38), Ui.dp(a, 38));
                    ap.rightMargin = Ui.dp(a, 10); ap.gravity = Gravity.CENTER_VERTICAL;
                    row.addView(av, ap);

                    LinearLayout info = Ui.column(a);
                    info.addView(Ui.tv(a, nm + (seq > 0 ? "  #" + seq : ""), 15, 0xFF16202F, true));
                    StringBuilder sub = new StringBuilder();
                    // Role first, then the banned note, the id and the join time when known, for
                    // example "成员 · ID 12 · 3 天前".
                    sub.append(isAdmin ? "管理员" : "成员");
                    if ("banned".equals(status)) sub.append(" · 已限制");
                    sub.append(" · ID ").append(uid);
                    if (joinAt > 0) sub.append(" · ").append(ago(joinAt));
                    TextView s = Ui.tv(a, sub.toString(), 11.5f, 0xFF8A94A6, false);
                    s.setPadding(0, Ui.dp(a, 3), 0, 0);
                    info.addView(s);
                    row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                    card.addView(row);

                    LinearLayout acts = Ui.row(a);
                    LinearLayout.LayoutParams ap2 = new LinearLayout.LayoutParams(-1, -2);
                    ap2.topMargin = Ui.dp(a, 4); acts.setLayoutParams(ap2);
                    TextView reset = link(a, "重置密码");
                    reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        promptText(a, "重置 " + nm + " 的密码", "至少 8 位", new StrCb() { public void on(String s) {
                            // The 8-character minimum is checked here before the request; shorter
                            // input only gets a toast.
                            if (s.length() < 8) { Ui.toast(a, "至少 8 位"); return; }
                            // The new password is escaped with Account.esc before going into the
                            // hand-built JSON.
                            Net.call("POST", "/api/users/" + uid + "/password",
                                    "{\"password\":\"" + Account.esc(s) + "\"}", Account.token(a),
                                    new Net.Cb() { public void ok(Object x) { Ui.toast(a, "密码已重置"); } public void fail(String e) { Ui.toast(a, e); } });
                        }});
                    }});
                    acts.addView(reset);
                    // No delete link on one's own account, matching the page hint.
                    if (!me) {
                        TextView del = link(a, "删除账号");
                        del.setTextColor(0xFFC53030);
                        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            Ui.confirm(a, "删除账号", "确定删除这个账号？他发过的评价和回复会一起删掉。", "删除",
                                    new Runnable() { public void run() {
                                // After deletion the whole list reloads.
                                Net.call("DELETE", "/api/users/" + uid, null, Account.token(a),
                                        new Net.Cb() { public void ok(Object x) { Ui.toast(a, "已删除"); load[0].run(); } public void fail(String e) { Ui.toast(a, e); } });
                            }});
                        }});
                        acts.addView(del);
                    }
                    card.addView(acts);
                    box.addView(card);
                }
            } public void fail(String e) { box.removeAllViews(); box.addView(errorBox(a, e, load[0])); }});
        }};
        load[0].run();
        return Ui.scroll(a, col);
    }

    /** 老师名字归一化：去掉所有空白和结尾的「老师」，用来找同名条目。 */
    static String normTeacherName(String s) {
        // Removes every whitespace character, including the ideographic space U+3000 that \s does
        // not match by default, wherever it appears, then strips one or more trailing 老师. For
        // example "甲 老师老师" becomes 甲, and a name made only of 老师 becomes empty.
        String t = (s == null ? "" : s.trim()).replaceAll("[\\s\\u3000]+", "");
        t = t.replaceAll("(老师)+$", "");
        return t;
    }

    /* ================= 疑似重复检查 ================= */

    /**
     * 同一位老师容易被记成两条（「张老师」和「张」、名字里多个空格）。
     * 把归一化后同名的老师聚在一起列出来，这一页只读，合并到详情页里去做。
     */
    public static View duplicates(final Activity a, final MainActivity host) {
        // Fetches all teachers, groups them by normalised name and lists groups with more than one
        // entry; each entry opens the teacher's detail page, where merging happens.
        final LinearLayout col = Ui.column(a);
        TextView tip = Ui.hint(a,
                "同名老师会聚在一起。点开任意一个，在详情页里可以「合并重复老师」。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(tip);
        final LinearLayout box = Ui.column(a);
        col.addView(box);
        final Runnable[] load = new Runnable[1];
        load[0] = new Runnable() { public void run() {
            box.removeAllViews(); box.addView(loading(a, "正在检查..."));
            // The count order from the server becomes the order of entries inside each group.
            Net.call("GET", "/api/teachers?sort=count", null, Account.token(a), new Net.Cb() { public void ok(Object r) {
                box.removeAllViews();
                List<Object> arr = Net.Json.arr(Net.Json.obj(r), "teachers");
                // LinkedHashMap keeps groups in first-seen order, which the stable sort below
                // keeps among groups of equal size.
                Map<String, List<Map<String, Object>>> bucket = new LinkedHashMap<>();
                for (int i = 0; i < arr.size(); i++) {
                    Map<String, Object> t = Net.Json.obj(arr.get(i));
                    String key = normTeacherName(Net.Json.str(t, "name", ""));
                    // Names that normalise to an empty string are not grouped.
                    if (key.length() == 0) continue;
                    List<Map<String, Object>> g = bucket.get(key);
                    if (g == null) { g = new ArrayList<>(); bucket.put(key, g); }
                    g.add(t);
                }
                List<List<Map<String, Object>>> groups = new ArrayList<>();
                // Single-entry groups are dropped; only real duplicates are listed.
                for (List<Map<String, Object>> g : bucket.values()) if (g.size() > 1) groups.add(g);
                java.util.Collections.sort(groups, new java.util.Comparator<List<Map<String, Object>>>() {
                    // Larger groups first; y.size() - x.size() cannot overflow for list sizes.
                    public int compare(List<Map<String, Object>> x, List<Map<String, Object>> y) { return y.size() - x.size(); }
                });
                if (groups.isEmpty()) { box.addView(notice(a, "没有发现同名的老师，很干净")); return; }
                for (int i = 0; i < groups.size(); i++) {
                    List<Map<String, Object>> g = groups.get(i);
                    // The title key is recomputed from the first entry, giving the same key the
                    // group was built under.
                    String key = normTeacherName(Net.Json.str(g.get(0), "name", ""));
                    LinearLayout card = Ui.card(a);
                    card.addView(Ui.sectionTitle(a, key + "（" + g.size() + " 条同老师条目）"));
                    for (int j = 0; j < g.size(); j++) {
                        Map<String, Object> t = g.get(j);
                        final long tid = (long) Net.Json.num(t, "id", 0);
                        final String nm = Net.Json.str(t, "name", key);
                        // Only the single subject field is read here, not the subjects array, so
                        // teachers whose subjects come only from the array show the placeholder.
                        String subj = Net.Json.str(t, "subject", "未填科目");
                        long n = (long) Net.Json.num(t, "n", 0);
                        card.addView(Ui.rowItem(a, R.drawable.ic_school, nm,
                                subj + " · " + n + " 条评价 · ID " + tid, null, 0xFF6B46C1,
                                new View.OnClickListener() { public void onClick(View v) {
                                    // Opened with a null onGone, so deleting a teacher from here
                                    // does not refresh this page.
                                    host.push(new MainActivity.Page(teacher(a, host, tid, nm, null), nm, true));
                                }}));
                    }
                    box.addView(card);
                }
            } public void fail(String e) { box.removeAllViews(); box.addView(errorBox(a, e, load[0])); }});
        }};
        load[0].run();
        return Ui.scroll(a, col);
    }

    /* ================= 管理员反馈箱 ================= */

    static TextView typeTag(Activity a, String txt, int color) {
        // A small label whose background is the text colour with its alpha replaced by 0x14. For
        // example 0xFFC53030 becomes 0x14C53030, a faint tint of the same red.
        TextView t = Ui.tv(a, txt, 10, color, true);
        GradientDrawable b = new GradientDrawable(); b.setColor((color & 0x00FFFFFF) | 0x14000000);
        b.setCornerRadius(Ui.dp(a, 5)); t.setBackground(b);
        t.setPadding(Ui.dp(a, 7), Ui.dp(a, 2), Ui.dp(a, 7), Ui.dp(a, 3));
        return t;
    }

    /**
     * Whole numbers print without a decimal part, so 2.0 gives "2" and 1.5 gives "1.5"; the result
     * is used both in labels and in the JSON body.
     */
    static String ptsTxt(double p) { return p == Math.rint(p) ? String.valueOf((long) p) : String.valueOf(p); }

    /**
     * Confirms and awards contribution points. kind is feedback or report; done is the feedback
     * box's load, run after success so the entry shows as already scored.
     */
    static void giveBonusClick(final Activity a, final String kind, final long id,
                               final double points, final String who, final Runnable done) {
        Ui.confirm(a, "加贡献分",
                "给 " + who + " 的这条" + (kind.equals("feedback") ? "反馈" : "举报") + "加 "
                        + ptsTxt(points) + " 贡献分？\n每人每条只加一次，加完不能撤销。",
                "加 " + ptsTxt(points) + " 分", new Runnable() { public void run() {
            // kind, id and points are inserted into the JSON by concatenation; kind comes from
            // fixed strings in feedbackBox and points from ptsTxt.
            Net.call("POST", "/api/bonus",
                    "{\"kind\":\"" + kind + "\",\"id\":" + id + ",\"points\":" + ptsTxt(points) + "}",
                    Account.token(a), new Net.Cb() { public void ok(Object r) {
                        Ui.toast(a, "已加 " + ptsTxt(points) + " 分"); done.run();
                    } public void fail(String e) { Ui.toast(a, e); } });
        }});
    }

    /**
     * 管理员的反馈箱：反馈、许愿和举报放在一起，按时间倒序。
     * 反馈可以反复回复；反馈 / 许愿默认加 2 分、举报 1.5 分。
     */
    public static View feedbackBox(final Activity a) {
        // Merges two independent requests, feedback and reports, into one list sorted newest
        // first; each entry gets scoring, reply and resolve actions, and every action reloads both
        // lists.
        LinearLayout col = Ui.column(a);
        TextView tip = Ui.hint(a, "反馈、许愿、举报都在这里。反馈/许愿默认加 2 分、举报 1.5 分"
                + "（每人每条只加一次），是否加分、加多少由管理员决定。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(tip);
        final LinearLayout box = Ui.column(a);
        col.addView(box);
        // 反馈和举报各自拉完才往下走——谁后回来谁收尾。
        final List<Object> allEntries = new ArrayList<Object>();
        // Counts finished requests, successes and failures alike; the page is painted once the
        // count reaches 2.
        final int[] done = {0};
        // Keeps only the first error message; any error replaces the whole list with an error box.
        final String[] errBox = {null};
        final Runnable[] paint = new Runnable[1];
        final Runnable[] load = new Runnable[1];
        paint[0] = new Runnable() { public void run() {
            box.removeAllViews();
            // Even when one request succeeded, an error from the other shows only the error box
            // with retry.
            if (errBox[0] != null) { box.addView(errorBox(a, errBox[0], load[0])); return; }
            if (allEntries.isEmpty()) { box.addView(notice(a, "反馈箱空空的")); return; }
            // 新的在上
            Collections.sort(allEntries, new Comparator<Object>() {
                public int compare(Object x, Object y) {
                    // created_at in milliseconds, newest first; entries without it read as 0 and
                    // sink to the bottom.
                    long dx = (long) Net.Json.num(Net.Json.obj(x), "created_at", 0);
                    long dy = (long) Net.Json.num(Net.Json.obj(y), "created_at", 0);
                    if (dx < dy) return 1; if (dx > dy) return -1; return 0;
                }
            });
            for (int ii = 0; ii < allEntries.size(); ii++) {
                Map<String, Object> f = Net.Json.obj(allEntries.get(ii));
                // The type was added by load: report for reports, wish or fb for feedback.
                String kind = Net.Json.str(f, "type", "fb"); // "fb" / "wish" / "report"
                long fid = (long) Net.Json.num(f, "id", 0);
                long fromUid = (long) Net.Json.num(f, "user_id", 0);
                boolean scored = Net.Json.num(f, "scored", 0) > 0;
                boolean isRep = kind.equals("report");
                boolean isWish = kind.equals("wish");
                // Reports are worth 1.5 points and feedback or wishes 2.
                double pts = isRep ? 1.5 : 2.0;
                // Reports name the reporter in reporter, feedback names the author in nickname.
                String who = isRep ? Net.Json.str(f, "reporter", "已注销")
                        : Net.Json.str(f, "nickname", "（已注销）");
                long seq = (long) Net.Json.num(f, "seq", 0);

                LinearLayout card = Ui.card(a);
                LinearLayout head = Ui.row(a); head.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(typeTag(a, isRep ? "举报" : isWish ? "许愿" : "反馈",
                        isRep ? 0xFFC53030 : isWish ? 0xFF6B46C1 : 0xFF2B6CB0));
                // The #seq suffix is shown only for feedback entries.
                head.addView(Ui.tv(a, who + (seq > 0 && !isRep ? "  #" + seq : ""), 13, 0xFF16202F, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                long ct = (long) Net.Json.num(f, "created_at", 0);
                head.addView(Ui.tv(a, ago(ct), 11, 0xFF8A94A6, false));
                card.addView(head);

                if (isRep) {
                    // 举报条：显示被举报的是哪条评价、理由是什么
                    TextView tn = Ui.tv(a,
                            Net.Json.str(f, "teacher_name", "（老师已删除）"), 13.5f, 0xFF16202F, true);
                    tn.setPadding(0, Ui.dp(a, 8), 0, 0); card.addView(tn);
                    TextView rev = Ui.tv(a, Net.Json.str(f, "review_body", "（评价已删除）"),
                            13, 0xFF4A5568, false);
                    rev.setLineSpacing(Ui.dp(a, 4), 1f); rev.setPadding(0, Ui.dp(a, 4), 0, 0);
                    rev.setTextIsSelectable(true); card.addView(rev);
                    TextView rs = Ui.tv(a, "理由：" + Net.Json.str(f, "reason", "未填"),
                            12, 0xFF975A16, false);
                    rs.setLineSpacing(Ui.dp(a, 3), 1f); rs.setPadding(0, Ui.dp(a, 7), 0, 0);
                    card.addView(rs);
                } else {
                    String body = Net.Json.str(f, "body", "");
                    // Wishes lose their 【许愿】 marker, four characters, before display.
                    if (isWish && body.startsWith("【许愿】")) body = body.substring(4);
                    TextView b = Ui.tv(a, body.trim(), 13.5f, 0xFF4A5568, false);
                    b.setLineSpacing(Ui.dp(a, 4), 1f); b.setPadding(0, Ui.dp(a, 7), 0, 0);
                    b.setTextIsSelectable(true); card.addView(b);

                    // 已有的对话往下列——用户追问过也能看到他说了什么
                    List<Object> reps = Net.Json.arr(f, "replies");
                    if (!reps.isEmpty()) {
                        LinearLayout rbox = Ui.column(a);
                        GradientDrawable rbg = new GradientDrawable(); rbg.setColor(0xFFF7FAFC);
                        rbg.setCornerRadius(Ui.dp(a, 8)); rbox.setBackground(rbg);
                        int rp = Ui.dp(a, 10); rbox.setPadding(rp, rp, rp, Ui.dp(a, 4));
                        for (int ri = 0; ri < reps.size(); ri++) {
                            Map<String, Object> rp2 = Net.Json.obj(reps.get(ri));
                            // from_user marks follow-ups written by the user, shown in a darker
                            // blue; other replies are labelled with their nickname, defaulting to
                            // 管理员.
                            boolean mine = Net.Json.bool(rp2, "from_user", false);
                            String who2 = mine ? "用户追问" : Net.Json.str(rp2, "nickname", "管理员");
                            TextView line = Ui.tv(a, "↳ " + who2 + " · "
                                            + ago((long) Net.Json.num(rp2, "created_at", 0)) + "\n"
                                            + Net.Json.str(rp2, "body", ""),
                                    12.5f, mine ? 0xFF1A4E86 : 0xFF4A5568, false);
                            line.setLineSpacing(Ui.dp(a, 3), 1f); line.setTextIsSelectable(true);
                            rbox.addView(line); rbox.addView(Ui.space(a, 6));
                        }
                        LinearLayout.LayoutParams rbp = new LinearLayout.LayoutParams(-1, -2);
                        rbp.topMargin = Ui.dp(a, 8); rbox.setLayoutParams(rbp);
                        card.addView(rbox);
                    }
                }

                LinearLayout act = Ui.row(a);
                LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
                ap.topMargin = Ui.dp(a, 10); act.setLayoutParams(ap);

                // Already scored entries show a note; unscored ones get the award link only when
                // they carry a positive user_id, so entries without an author get neither.
                if (scored) {
                    act.addView(Ui.tv(a, "已加过分", 12, 0xFF8A94A6, false));
                } else if (fromUid > 0) {
                    TextView give = link(a, "加 " + ptsTxt(pts) + " 分");
                    give.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // Wishes are scored with kind feedback, since they come from the feedback
                        // endpoint.
                        giveBonusClick(a, isRep ? "report" : "feedback", fid, pts, who, load[0]);
                    }});
                    act.addView(give);
                }
                // 反馈可以一直追问——对话不是一问一答就关门
                if (!isRep) {
                    boolean hasReplies = !Net.Json.arr(f, "replies").isEmpty();
                    // The label changes once the conversation has replies, and replying stays
                    // available however many there are.
                    TextView reply = link(a, hasReplies ? "再回复一条" : "回复");
                    reply.setPadding(0, 0, Ui.dp(a, 14), 0);
                    reply.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        promptText(a, "回复这条反馈", "用户会在消息里收到你的回复", new StrCb() { public void on(String s) {
                            if (s.length() == 0) return;
                            Net.call("POST", "/api/feedback/" + fid + "/reply",
                                    "{\"body\":\"" + Account.esc(s) + "\"}", Account.token(a),
                                    new Net.Cb() { public void ok(Object r) {
                                        Ui.toast(a, "已回复"); load[0].run();
                                    } public void fail(String e) { Ui.toast(a, e); } });
                        }});
                    }});
                    act.addView(reply);
                }
                // Resolving a report deletes it through the reports endpoint; resolving feedback
                // deletes it through the feedback endpoint.
                TextView resolve = link(a, isRep ? "已处理" : "已处理，删除");
                resolve.setTextColor(0xFFC53030);
                resolve.setPadding(0, 0, Ui.dp(a, 14), 0);
                resolve.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Net.call("DELETE", isRep ? "/api/reports/" + fid : "/api/feedback/" + fid, null,
                            Account.token(a), new Net.Cb() { public void ok(Object r) {
                                Ui.toast(a, isRep ? "已标记处理" : "已删除"); load[0].run();
                            } public void fail(String e) { Ui.toast(a, e); } });
                }});
                act.addView(resolve);

                card.addView(act);
                box.addView(card);
            }
        }};
        // Resets the entries, the counter and the error before starting both requests, so a retry
        // starts from nothing.
        load[0] = new Runnable() { public void run() {
            allEntries.clear(); done[0] = 0; errBox[0] = null;
            box.removeAllViews(); box.addView(loading(a, "加载中..."));
            // 反馈：按正文前缀分出许愿
            Net.call("GET", "/api/feedback", null, Account.token(a), new Net.Cb() { public void ok(Object r2) {
                List<Object> items = Net.Json.arr(Net.Json.obj(r2), "feedback");
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> f = Net.Json.obj(items.get(i));
                    // Feedback is split into wishes and plain feedback by the 【许愿】 prefix; the
                    // type is written into the parsed map itself.
                    f.put("type",
                            Net.Json.str(f, "body", "").startsWith("【许愿】") ? "wish" : "fb");
                    allEntries.add(f);
                }
                // Whichever callback finishes second paints; the counter rises on success and
                // failure alike, so the page is painted in either case.
                if (++done[0] >= 2) paint[0].run();
            } public void fail(String e) { if (errBox[0] == null) errBox[0] = e; if (++done[0] >= 2) paint[0].run(); } });
            // 举报
            Net.call("GET", "/api/reports", null, Account.token(a), new Net.Cb() { public void ok(Object r2) {
                List<Object> items = Net.Json.arr(Net.Json.obj(r2), "reports");
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> r = Net.Json.obj(items.get(i));
                    r.put("type", "report");
                    allEntries.add(r);
                }
                // Same rule for reports: after adding its rows, the second callback to finish
                // paints.
                if (++done[0] >= 2) paint[0].run();
            } public void fail(String e) { if (errBox[0] == null) errBox[0] = e; if (++done[0] >= 2) paint[0].run(); } });
        }};
        load[0].run();
        return Ui.scroll(a, col);
    }

    /** 给老师加一个科目，弹窗里填名字。 */
    static void openAddSubject(final Activity a, final long teacherId, final String teacherName,
                               final Runnable after) {
        // The login is checked before the dialog opens, so logged-out users never see it.
        if (!Account.loggedIn(a)) { Ui.toast(a, "先到「我的」登录"); return; }
        final EditText f = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        f.setSingleLine(true); f.setHint("如 大物实验 / 大学物理");
        LinearLayout col = Ui.column(a);
        col.addView(Ui.hint(a, "一个老师可以带多门课，写清楚科目 / 院系，别人也能看到。"));
        col.getChildAt(0).setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(f);
        // The cancel button has a null listener; the add button validates the name and sends the
        // request.
        Ui.fancyDialog(a, "给「" + teacherName + "」加科目", col, new String[]{"取消", "添加"},
                new int[]{0, 1}, new View.OnClickListener[]{null, new View.OnClickListener() { public void onClick(View v) {
                    String s = f.getText().toString().trim();
                    // Empty names are rejected with a toast before any request.
                    if (s.length() == 0) { Ui.toast(a, "科目不能为空"); return; }
                    String b = "{\"name\":\"" + Account.esc(s) + "\"}";
                    Net.call("POST", "/api/teachers/" + teacherId + "/subjects", b, Account.token(a), new Net.Cb() { public void ok(Object r) {
                        Ui.toast(a, "已添加「" + s + "」");
                        // Marks teacher lists stale and runs after, the detail page's load, so
                        // both the detail chips and the lists catch up.
                        listDirty = true;
                        after.run();
                    } public void fail(String e) { Ui.toast(a, e); } });
                }}}).show();
    }

    static View addTeacher(final Activity a, final MainActivity host, final Runnable after) {
        // Add mode of teacherForm: a null existing map.
        return teacherForm(a, host, null, after);
    }

    /**
     * A form for adding or editing a teacher's name and single subject field. On save it pops
     * itself and runs after; in add mode it then opens the new teacher's page.
     */
    static View teacherForm(final Activity a, final MainActivity host,
                            final Map<String, Object> existing, final Runnable after) {
        final boolean edit = existing != null;
        final long tid = edit ? (long) Net.Json.num(existing, "id", 0) : 0;
        LinearLayout col = Ui.column(a);
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, edit ? "编辑老师" : "新增老师"));
        TextView tip = Ui.hint(a, edit
                ? "只改有依据的信息，改错了别人也会看到。"
                : "只加真的在带课的老师。乱加会被下架。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 6));
        card.addView(tip);

        // In edit mode the fields start with the stored name and the single subject field; extra
        // subjects are edited on the detail page, not here.
        final EditText name = Ui.input(a, edit ? Net.Json.str(existing, "name", "") : "", InputType.TYPE_CLASS_TEXT);
        final EditText subject = Ui.input(a, edit
                ? Net.Json.str(existing, "subject", "") : "", InputType.TYPE_CLASS_TEXT);
        card.addView(Ui.fieldStack(a, "姓名", "至少 2 个字", name));
        card.addView(Ui.fieldStack(a, "主科目（选填）", "如 大物实验；更多科目到详情页点「＋ 科目」", subject));

        final TextView err = Ui.tv(a, "", 12.5f, 0xFFC53030, false);
        err.setPadding(0, Ui.dp(a, 8), 0, 0); card.addView(err);
        final String btnLabel = edit ? "保存" : "添加";
        final TextView btn = Ui.button(a, btnLabel, 0xFF2B6CB0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(a, 12); btn.setLayoutParams(bp);
        card.addView(btn);
        col.addView(card);

        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String nm = name.getText().toString().trim();
            // The name length is checked before the login, so a too-short name is reported even
            // when logged out.
            if (nm.length() < 2) { err.setText("姓名至少 2 个字"); return; }
            if (!Account.loggedIn(a)) { err.setText("请先到「我的」登录"); return; }
            // Disabling the button prevents a second submit until the reply arrives.
            btn.setEnabled(false); btn.setText("提交中...");
            String b = "{\"name\":\"" + Account.esc(nm) + "\",\"subject\":\"" + Account.esc(subject.getText().toString().trim()) + "\"}";
            // Editing sends PATCH to the teacher's path, adding sends POST to the collection.
            Net.call(edit ? "PATCH" : "POST", edit ? "/api/teachers/" + tid : "/api/teachers", b, Account.token(a), new Net.Cb() {
                public void ok(Object r) {
                    Map<String, Object> m = Net.Json.obj(r);
                    long newId = edit ? tid : (long) Net.Json.num(m, "id", 0);
                    // The form is popped and after runs before the new page is pushed, so the list
                    // underneath is already refreshing when the detail page appears.
                    host.pop();
                    if (after != null) after.run();
                    if (edit) { Ui.toast(a, "已保存"); return; }
                    if (newId > 0) {
                        // The new teacher's page gets after as its onGone, so deleting it again
                        // also refreshes the list.
                        host.push(new MainActivity.Page(teacher(a, host, newId, nm, after), nm, true));
                    } else {
                        // Without an id in the reply the form shows the server message, or the
                        // default text, instead of opening a page.
                        Ui.toast(a, Net.Json.str(m, "message", "已添加"));
                    }
                }
                public void fail(String e) {
                    btn.setEnabled(true); btn.setText(btnLabel); err.setText(e);
                }
            });
        }});
        return Ui.scroll(a, col);
    }

    /** 新增 / 编辑课程。existing 为 null 时是新增。 */
    static View courseForm(final Activity a, final MainActivity host,
                           final Map<String, Object> existing, final Runnable after) {
        // Mirrors teacherForm for courses, with hours, grading parts and majors fields.
        final boolean edit = existing != null;
        final long cid = edit ? (long) Net.Json.num(existing, "id", 0) : 0;
        LinearLayout col = Ui.column(a);
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, edit ? "编辑课程" : "新增课程"));
        TextView tip = Ui.hint(a, "课程名写全称，方便同学搜到。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 6));
        card.addView(tip);

        final EditText name = Ui.input(a, edit ? Net.Json.str(existing, "name", "") : "",
                InputType.TYPE_CLASS_TEXT);
        // Hours are prefilled only when positive, formatted by Calc.num; otherwise the field
        // starts empty.
        final EditText hours = Ui.numInput(a,
                edit && Net.Json.num(existing, "hours", 0) > 0
                        ? Calc.num(Net.Json.num(existing, "hours", 0)) : "");
        final EditText parts = Ui.input(a, edit ? Net.Json.str(existing, "score_parts", "") : "",
                InputType.TYPE_CLASS_TEXT);
        final EditText majors = Ui.input(a, edit ? Net.Json.str(existing, "majors", "") : "",
                InputType.TYPE_CLASS_TEXT);
        card.addView(Ui.fieldStack(a, "课程名", "如 电路与电子技术(2)", name));
        card.addView(Ui.fieldStack(a, "课时", "如 64（选填）", hours));
        card.addView(Ui.fieldStack(a, "成绩构成", "如 30+70", parts));
        card.addView(Ui.fieldStack(a, "适用专业", "如 计算机（选填）", majors));

        final TextView err = Ui.tv(a, "", 12.5f, 0xFFC53030, false);
        err.setPadding(0, Ui.dp(a, 8), 0, 0); card.addView(err);
        final TextView btn = Ui.button(a, edit ? "保存" : "添加", 0xFF2B6CB0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(a, 12); btn.setLayoutParams(bp);
        card.addView(btn);
        col.addView(card);

        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String nm = name.getText().toString().trim();
            String ht = hours.getText().toString().trim();
            if (nm.length() < 2) { err.setText("课程名至少 2 个字"); return; }
            // A filled hours value is run through Calc.parse and truncated to int, and must land
            // in 1 to 300; a blank value is allowed.
            if (ht.length() > 0) {
                int h = (int) Calc.parse(ht);
                if (h < 1 || h > 300) { err.setText("课时填 1-300 的整数"); return; }
            }
            if (!Account.loggedIn(a)) { err.setText("请先到「我的」登录"); return; }
            btn.setEnabled(false); btn.setText("提交中...");
            // The three text fields are escaped with Account.esc; hours are sent as the truncated
            // integer or as JSON null when blank.
            String b = "{\"name\":\"" + Account.esc(nm) + "\""
                    + ",\"score_parts\":\"" + Account.esc(parts.getText().toString().trim()) + "\""
                    + ",\"majors\":\"" + Account.esc(majors.getText().toString().trim()) + "\""
                    + ",\"hours\":" + (ht.length() > 0 ? String.valueOf((int) Calc.parse(ht)) : "null") + "}";
            Net.call(edit ? "PATCH" : "POST", edit ? "/api/courses/" + cid : "/api/courses", b, Account.token(a), new Net.Cb() {
                public void ok(Object r) {
                    Map<String, Object> m = Net.Json.obj(r);
                    long newId = edit ? cid : (long) Net.Json.num(m, "id", 0);
                    // Prefers the name in the server reply and falls back to the typed name for
                    // the new page's title.
                    String cname = Net.Json.str(m, "name", nm);
                    host.pop();
                    if (after != null) after.run();
                    if (edit) { Ui.toast(a, "已保存"); return; }
                    if (newId > 0) {
                        host.push(new MainActivity.Page(course(a, host, newId, cname, after), cname, true));
                    } else {
                        Ui.toast(a, Net.Json.str(m, "message", "已添加"));
                    }
                }
                public void fail(String e) {
                    // On failure the button label is restored from the same edit flag and the
                    // error shown.
                    btn.setEnabled(true); btn.setText(edit ? "保存" : "添加"); err.setText(e);
                }
            });
        }});
        return Ui.scroll(a, col);
    }

    /** 管理员批量导入课程——粘一段列表，一行一个。 */
    static View importCourses(final Activity a, final Runnable after) {
        // Admin page that sends pasted text to the import endpoint in one request and reports the
        // counts from the reply.
        LinearLayout col = Ui.column(a);
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, "批量导入课程"));
        TextView tip = Ui.hint(a, "粘一段名单，一行一个。重名自动跳过，一次最多 300 门。");
        tip.setPadding(0, 0, 0, Ui.dp(a, 6));
        card.addView(tip);
        final EditText text = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setHint("电路与电子技术(2)\n高等数学A\n大学物理实验");
        text.setMinLines(8); text.setSingleLine(false); text.setGravity(Gravity.TOP);
        card.addView(text);
        final TextView err = Ui.tv(a, "", 12.5f, 0xFFC53030, false);
        err.setPadding(0, Ui.dp(a, 8), 0, 0); card.addView(err);
        final TextView btn = Ui.button(a, "开始导入", 0xFF2B6CB0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(a, 12); btn.setLayoutParams(bp);
        card.addView(btn);
        col.addView(card);

        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Blank input is rejected locally; otherwise the whole text is sent as one escaped
            // string, and splitting into lines happens on the server.
            String t = text.getText().toString().trim();
            if (t.length() == 0) { err.setText("先粘贴课程名单，一行一个"); return; }
            btn.setEnabled(false); btn.setText("导入中...");
            Net.call("POST", "/api/courses/import",
                    "{\"text\":\"" + Account.esc(t) + "\"}", Account.token(a), new Net.Cb() {
                public void ok(Object r) {
                    Map<String, Object> m = Net.Json.obj(r);
                    long created = (long) Net.Json.num(m, "created", 0);
                    long skipped = (long) Net.Json.num(m, "skipped", 0);
                    long invalid = (long) Net.Json.num(m, "invalid", 0);
                    // The invalid part is added only when positive, for example "新建 5 门，跳过 2 门".
                    String msg = "新建 " + created + " 门，跳过 " + skipped + " 门"
                            + (invalid > 0 ? "，无效 " + invalid + " 条" : "");
                    Ui.toast(a, msg);
                    // Unlike the add forms, the page stays open and re-enabled after success, and
                    // after refreshes the course list behind it.
                    btn.setEnabled(true); btn.setText("开始导入");
                    if (after != null) after.run();
                }
                public void fail(String e) { btn.setEnabled(true); btn.setText("开始导入"); err.setText(e); }
            });
        }});
        return Ui.scroll(a, col);
    }

    /* ================= 老师红榜 ================= */

    /** 老师红榜：上面是名单，下面一张卡片放相关入口。 */
    public static View honor(final Activity a, final MainActivity host) {
        // A static page: a card of names laid out in rows of three, then a card with a schedule
        // download and a shortcut to the teacher list.
        LinearLayout col = Ui.column(a);

        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, "老师红榜"));
        TextView note = Ui.hint(a, "上榜教师均为大家公认正向推荐，榜单不设负面评价、不排名、不打分对比。"
                + "未上榜不代表教师不好，仅因样本有限或暂无同学反馈，本榜仅供选课参考，无任何恶意评价。");
        note.setLineSpacing(Ui.dp(a, 4), 1f);
        card.addView(note);

        // 三列展示，最后一行不足三个的用空位补齐
        for (int i = 0; i < HONORS.length; i += 3) {
            // Each pass builds one row of up to three cells of equal weight.
            LinearLayout row = Ui.row(a);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = Ui.dp(a, 10);
            row.setLayoutParams(rp);
            for (int j = 0; j < 3; j++) {
                int idx = i + j;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
                if (j > 0) cp.leftMargin = Ui.dp(a, 8);
                // Past the end of the array an empty view of the same weight keeps the filled
                // cells at one third width each.
                if (idx >= HONORS.length) { row.addView(new View(a), cp); continue; }
                TextView cell = Ui.tv(a, HONORS[idx] + " 老师", 13, 0xFF16202F, false);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, Ui.dp(a, 9), 0, Ui.dp(a, 9));
                GradientDrawable cb = new GradientDrawable();
                cb.setColor(0xFFEBF8FF); cb.setCornerRadius(Ui.dp(a, 8));
                cell.setBackground(cb);
                row.addView(cell, cp);
            }
            card.addView(row);
        }
        col.addView(card);

        // 相关入口单独一张卡片
        LinearLayout other = Ui.card(a);
        other.addView(Ui.sectionTitle(a, "相关"));

        // The button stays busy while Pdf.open runs and is restored by the Runnable passed to it.
        final TextView pdfBtn = Ui.button(a, "下载实验课表（PDF）", 0xFF2B6CB0);
        pdfBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // 下载期间按钮显示忙碌，下完再恢复
            Ui.busy(pdfBtn, true, "正在下载…");
            Pdf.open(a, "https://toolbox.example/books/schedule.pdf", "2026秋季-实验课表",
                    new Runnable() { public void run() { Ui.busy(pdfBtn, false, null); } });
        }});
        other.addView(pdfBtn);

        TextView teacherBtn = Ui.button(a, "给老师写评价", 0xFF2B6CB0);
        LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(-1, -2);
        tbp.topMargin = Ui.dp(a, 10); teacherBtn.setLayoutParams(tbp);
        teacherBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Opens a fresh teacher list without a deletion callback.
            host.push(new MainActivity.Page(teachers(a, host), "老师评价", true));
        }});
        other.addView(teacherBtn);

        col.addView(other);
        return Ui.scroll(a, col);
    }

    /**
     * 意见反馈。`prefill` 会放进文本框，用户能看到并修改自己要交的内容。
     */
    public static View feedback(Activity a) { return feedback(a, ""); }

    /**
     * The prefill text goes into the body field, and a note about the included details is added to
     * the hint only when prefill is non-empty.
     */
    public static View feedback(final Activity a, String prefill) {
        LinearLayout col = Ui.column(a);
        LinearLayout card = Ui.card(a);
        card.addView(Ui.sectionTitle(a, "意见反馈"));
        TextView note = Ui.hint(a, "用着不顺手、数据不对、想加功能，都可以写在这里。管理员能看到。"
                + (prefill != null && prefill.length() > 0
                ? "\n已经带上实验名、版本和页面入口，补充你看到的现象就行。" : ""));
        note.setPadding(0, 0, 0, Ui.dp(a, 6)); card.addView(note);
        final EditText body = Ui.input(a, "", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        body.setHint("写点什么...");
        body.setMinLines(5); body.setSingleLine(false); body.setGravity(Gravity.TOP);
        // The cursor moves to the end of the prefilled text so typing continues after it.
        if (prefill != null && prefill.length() > 0) {
            body.setText(prefill);
            // 光标放到末尾，进来就能接着写
            body.setSelection(body.getText().length());
        }
        card.addView(body);

        // 手动复制版本、系统版本和最近日志到剪贴板，由用户自己决定贴不贴
        TextView diag = Ui.tv(a, "复制本机诊断信息", 12, 0xFF2B6CB0, true);
        diag.setPadding(0, Ui.dp(a, 8), 0, 0);
        // Copies the app version, Android release and LabLog.dump(a, 20) to the clipboard; nothing
        // is attached to the feedback unless the user pastes it.
        diag.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.copy(a, "【哈威工具箱 · 本机诊断】\n版本 " + Version.APP_VER
                    + "\nAndroid " + Build.VERSION.RELEASE + "\n" + LabLog.dump(a, 20));
        }});
        card.addView(diag);

        final TextView send = Ui.button(a, "提交反馈", 0xFF2B6CB0);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(a, 12); send.setLayoutParams(sp);
        card.addView(send);
        col.addView(card);
        send.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String s = body.getText().toString().trim();
            // An empty body is rejected before the login check.
            if (s.length() == 0) { Ui.toast(a, "先写点内容"); return; }
            if (!Account.loggedIn(a)) { Ui.toast(a, "请先到「我的」登录"); return; }
            send.setEnabled(false); send.setText("提交中...");
            Net.call("POST", "/api/feedback",
                    "{\"body\":\"" + Account.esc(s) + "\"}", Account.token(a),
                    new Net.Cb() {
                        public void ok(Object r) {
                            Ui.toast(a, "已收到，谢谢反馈");
                            // On success the page stays open with the field cleared and the button
                            // restored.
                            body.setText(""); send.setEnabled(true); send.setText("提交反馈");
                        }
                        public void fail(String e) {
                            send.setEnabled(true); send.setText("提交反馈"); Ui.toast(a, e);
                        }
                    });
        }});
        return Ui.scroll(a, col);
    }

    /* ================= 公共小件 ================= */

    interface SegCb { void pick(int i); }

    /**
     * A segmented control: the selected segment has a blue background and bold white text, and
     * every segment, including the selected one, reports its index through cb.
     */
    static LinearLayout seg(Activity a, String[] labels, int sel, SegCb cb) {
        LinearLayout box = Ui.row(a);
        GradientDrawable bb = new GradientDrawable(); bb.setColor(0xFFE8EEF5);
        bb.setCornerRadius(Ui.dp(a, 8)); box.setBackground(bb);
        int pad = Ui.dp(a, 3);
        box.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < labels.length; i++) {
            final TextView seg = Ui.tv(a, labels[i], 12.5f,
                    i == sel ? 0xFFFFFFFF : 0xFF4A5568, i == sel);
            seg.setGravity(Gravity.CENTER);
            seg.setPadding(Ui.dp(a, 8), Ui.dp(a, 7), Ui.dp(a, 8), Ui.dp(a, 7));
            if (i == sel) {
                GradientDrawable sb = new GradientDrawable(); sb.setColor(0xFF2B6CB0);
                sb.setCornerRadius(Ui.dp(a, 6)); seg.setBackground(sb);
            }
            seg.setClickable(true);
            final int idx = i;
            // The index is copied into a final so each listener reports its own position.
            seg.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cb.pick(idx); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.leftMargin = Ui.dp(a, 3);
            box.addView(seg, lp);
        }
        return box;
    }

    /**
     * Small clickable text used for inline actions; the 18dp right padding spaces consecutive
     * links in a row.
     */
    static TextView link(Activity a, String s) {
        TextView t = Ui.tv(a, s, 12.5f, 0xFF2B6CB0, false);
        t.setPadding(0, Ui.dp(a, 6), Ui.dp(a, 18), Ui.dp(a, 4));
        t.setClickable(true);
        return t;
    }

    /**
     * A full-width text action with its listener attached, used for the owner and admin links on
     * detail pages.
     */
    static View linkRow(Activity a, String s, View.OnClickListener cb) {
        TextView t = Ui.tv(a, s, 13.5f, 0xFF2B6CB0, false);
        t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 2));
        t.setClickable(true);
        t.setOnClickListener(cb);
        return t;
    }

    /**
     * Rounds the average and clamps it to 0 to 5 before drawing filled and hollow stars. For
     * example 3.5 rounds to 4 and gives ★★★★☆, and -1 gives five hollow stars.
     */
    static String stars(double avg) {
        int n = (int) Math.round(avg);
        if (n < 0) n = 0; if (n > 5) n = 5;
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= 5; i++) b.append(i <= n ? "★" : "☆");
        return b.toString();
    }

    /**
     * Centered grey text with 34dp above and below, used as the loading placeholder inside result
     * containers.
     */
    static View loading(Activity a, String s) {
        TextView t = Ui.tv(a, s, 13, 0xFF8A94A6, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(a, 34), 0, Ui.dp(a, 34));
        return t;
    }

    /**
     * Wraps Ui.empty with a retry button that runs the given Runnable, usually the page's own
     * load.
     */
    static View errorBox(Activity a, String msg, Runnable retry) {
        return Ui.empty(a, R.drawable.ic_cloud_off, "加载失败", msg, "重试",
                new View.OnClickListener() { public void onClick(View v) { retry.run(); } });
    }

    /**
     * Centered grey text with 30dp above and below, used for empty results and short messages.
     */
    static View notice(Activity a, String s) {
        TextView t = Ui.tv(a, s, 13, 0xFF8A94A6, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(a, 30), 0, Ui.dp(a, 30));
        return t;
    }

    interface StrCb { void on(String s); }

    /**
     * Shows a multi-line input dialog; the send button passes the trimmed text to cb and cancel
     * has no listener. Callers must treat an empty string as nothing entered.
     */
    static void promptText(final Activity a, String title, String hint, final StrCb cb) {
        final EditText f = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        f.setHint(hint); f.setMinLines(3); f.setSingleLine(false); f.setGravity(Gravity.TOP);
        LinearLayout col = Ui.column(a); col.addView(f);
        Ui.fancyDialog(a, title, col, new String[]{"取消", "发送"}, new int[]{0, 1},
                new View.OnClickListener[]{null, new View.OnClickListener() {
                    public void onClick(View v) { cb.on(f.getText().toString().trim()); }
                }});
    }

    /** 毫秒时间戳转成「刚刚 / N 分钟前 / N 小时前 / N 天前」，超过 30 天显示日期。 */
    static String ago(long ms) {
        // Zero or negative timestamps, used for missing values, give an empty string.
        if (ms <= 0) return "";
        long d = System.currentTimeMillis() - ms;
        // Timestamps in the future are treated as now and show 刚刚.
        if (d < 0) d = 0;
        if (d < 60_000) return "刚刚";
        // Whole minutes, hours and days are truncated: 90 minutes is 5,400,000 ms, which passes
        // the minute check and gives "1 小时前".
        if (d < 3_600_000) return (d / 60_000) + " 分钟前";
        if (d < 86_400_000) return (d / 3_600_000) + " 小时前";
        // 2,592,000,000 ms is 30 days; from there on the date is printed as yyyy-MM-dd in the
        // device's default time zone.
        if (d < 2_592_000_000L) return (d / 86_400_000) + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
    }
}
