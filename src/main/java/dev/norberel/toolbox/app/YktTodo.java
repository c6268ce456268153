/*
 * Builds a scrolling page of three cards (exams, homework, quizzes) that list pending course
 * items, each opening an in-app answering page when tapped. build starts two loads together.
 * loadExams fetches an upcoming list, while loadTree walks the courses in rounds of five and sorts
 * chapter leaves by leaf type into homework, quiz and exam lists. When the walk ends, homework and
 * quizzes are drawn, and exams from both sources are merged by title and course, then checked for
 * submission before the final list appears, with a 12-second fallback. Each finished list replaces
 * its own kind in the shared ALL list, which is handed to YktReminder to reschedule alarms.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** 待办：考试 / 作业 / 试卷。点开进入作答。 */
public class YktTodo {

    /** 截止已超过这段时间的待办视为过期，不再显示 */
    static final long OVERDUE_KEEP_MS = 30L * 24 * 3600 * 1000;
    /** 跨三类的总表，闹钟据此定时提醒（随重扫刷新） */
    private static final List<Ykt.Todo> ALL = Collections.synchronizedList(new ArrayList<Ykt.Todo>());

    /** 截止后超过 OVERDUE_KEEP_MS 才算过期。无截止（endMs<=0）永不过期 */
    static boolean overdue(Ykt.Todo t) {
        // OVERDUE_KEEP_MS is 30 days, or 2,592,000,000 ms. An item that ended 31 days ago is
        // dropped. One that ended 29 days ago is kept but counted as past its deadline and sorted
        // last.
        return t.endMs > 0 && t.endMs < System.currentTimeMillis() - OVERDUE_KEEP_MS;
    }

    /** 换掉该 kind 的旧项再合并，闹钟按最新总表重排 */
    private static void mergeAndSchedule(Activity a, String kind, List<Ykt.Todo> fresh) {
        // The lock covers the removal, the add and the scheduling, so no other caller sees ALL
        // with one kind half replaced. The loop runs backwards so that removing index i does not
        // shift an element that has not been checked yet.
        synchronized (ALL) {
            for (int i = ALL.size() - 1; i >= 0; i--) {
                if (kind.equals(ALL.get(i).kind))
                    ALL.remove(i);
            }
            ALL.addAll(fresh);
            // schedule receives ALL itself while the lock is still held.
            YktReminder.schedule(a, ALL);
        }
    }

    /** 按当前总表重排定时提醒 */
    public static void reschedule(Activity a) {
        List<Ykt.Todo> snap;
        synchronized (ALL) {
            // The list is copied under the lock and scheduled outside it, so the lock is not held
            // during the scheduling work.
            snap = new ArrayList<>(ALL);
        }
        YktReminder.schedule(a, snap);
    }

    /**
     * State shared by the upcoming load and the tree scan for one page. checksLeft counts
     * outstanding status checks, rendered marks that the final exam list has been drawn, and
     * lastList holds the merged candidates being checked.
     */
    private static class ExamState {
        LinearLayout box;
        TextView tip;
        MainActivity host;
        Activity activity;
        final List<Ykt.Todo> upcoming = new ArrayList<>();
        final List<Ykt.Todo> tree = new ArrayList<>();
        int checksLeft;
        boolean rendered;
        List<Ykt.Todo> lastList = new ArrayList<>();
    }

    /** 只留未过期（及无截止）的 */
    private static List<Ykt.Todo> keepCurrent(List<Ykt.Todo> in) {
        List<Ykt.Todo> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (!overdue(in.get(i)))
                out.add(in.get(i));
        }
        return out;
    }

    /** 同名+同课的近似重复项只留一个（如 upcoming 与 examState 同时出现） */
    private static String dedupeKey(Ykt.Todo t) {
        // Two items with the same title and the same cid produce the same key, so one of them is
        // discarded even if their ids differ.
        return t.title + "|" + t.cid;
    }

    /** 本次加载中已发起 examCover 核对的考试（按 dedupeKey） */
    private static final HashSet<String> sCoverDone = new HashSet<>();

    /** 有 cover 请求发出返回 true；调用方凭此递增 checksLeft */
    private static boolean startCoverCheck(final Activity a, final ExamState st, final Ykt.Todo t) {
        // add returns false for a key already present. renderExams can run twice per load (after
        // upcoming and after the tree scan), so the second run only starts checks for exams it has
        // not seen before.
        if (!sCoverDone.add(dedupeKey(t)))
            return false;
        // Items from the upcoming list are checked with their own id. Tree items first look up a
        // biz id and fall back to t.id when that id is empty or the lookup fails.
        if (st.upcoming.contains(t)) {
            checkCover(a, st, t, t.id);
        } else {
            Ykt.leafInfo(a, t.cid, t.id, new Ykt.Cb() {
                public void ok(Object data) {
                    String bizId = Ykt.leafBizId(data);
                    checkCover(a, st, t, bizId.length() > 0 ? bizId : t.id);
                }

                public void fail(String m) {
                    checkCover(a, st, t, t.id);
                }
            });
        }
        return true;
    }

    /** 每个核对结束时调用；全部核对完才最终显示考试列表 */
    private static void examCheckDone(Activity a, ExamState st) {
        // If the list view has left the window, the page is gone and results are ignored.
        if (st.box == null || !st.box.isAttachedToWindow())
            return;
        // After the list has been drawn (for example by the timeout), each late result redraws it
        // so a newly submitted exam disappears, and the counter is left alone.
        if (st.rendered) {
            renderExamList(a, st.host, st);
            return;
        }
        // With three checks the counter goes 2, 1, 0, and the list is drawn on the third result.
        st.checksLeft--;
        if (st.checksLeft <= 0)
            renderExamList(a, st.host, st);
    }

    /** 查询考试状态，result.status >= 3 视为已交 */
    private static void checkCover(final Activity a, final ExamState st, final Ykt.Todo t, String examId) {
        Ykt.examCover(a, t.cid, examId, new Ykt.Cb() {
            public void ok(Object data) {
                // Reads data.result.status with 1.0 passed as the default, so a missing status
                // keeps the exam shown as not submitted.
                double status = Net.Json.num(
                        Net.Json.obj(Net.Json.obj(Net.Json.obj(data).get("data")).get("result")), "status", 1.0);
                Log.i("YktTodo", "考试[" + t.title + "] result.status=" + status);
                if (status >= 3.0)
                    t.submitted = true;
                examCheckDone(a, st);
            }

            public void fail(String m) {
                // A failed check still counts down, so one failed request cannot hold back the
                // list.
                examCheckDone(a, st);
            }
        });
    }

    private static void renderExams(Activity a, MainActivity host, ExamState st) {
        if (st.box == null || !st.box.isAttachedToWindow())
            return;
        long now = System.currentTimeMillis();
        // 同名+同课去重；先过滤截止，再核对状态
        LinkedHashMap<String, Ykt.Todo> mergedMap = new LinkedHashMap<>();
        for (int i = 0; i < st.upcoming.size(); i++) {
            Ykt.Todo t = st.upcoming.get(i);
            if (t.submitted)
                continue;
            // Exams are dropped as soon as their deadline passes, unlike homework and quizzes,
            // which stay for 30 more days.
            if (t.endMs > 0 && t.endMs < now)
                continue;
            if (overdue(t))
                continue;
            mergedMap.put(dedupeKey(t), t);
        }
        // Tree items are added only when upcoming has not already supplied the same key, so the
        // upcoming entry wins.
        for (int i = 0; i < st.tree.size(); i++) {
            Ykt.Todo t = st.tree.get(i);
            if (t.submitted)
                continue;
            if (t.endMs > 0 && t.endMs < now)
                continue;
            if (overdue(t))
                continue;
            if (mergedMap.containsKey(dedupeKey(t)))
                continue;
            mergedMap.put(dedupeKey(t), t);
        }
        // LinkedHashMap keeps insertion order, so upcoming items come before tree items until
        // sorting.
        st.lastList = new ArrayList<>(mergedMap.values());
        st.checksLeft = 0;
        for (int i = 0; i < st.lastList.size(); i++) {
            if (startCoverCheck(a, st, st.lastList.get(i)))
                st.checksLeft++;
        }
        // With nothing left to check, the list is drawn at once.
        if (st.checksLeft == 0) {
            renderExamList(a, host, st);
            return;
        }
        // rendered is cleared so that incoming results count down again instead of redrawing.
        st.rendered = false;
        st.tip.setText("正在核对考试状态…");
        // The Handler uses the current thread's looper. After 12 s the list is drawn with whatever
        // results have arrived, and later results redraw it through the rendered branch of
        // examCheckDone.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (st.rendered || st.checksLeft <= 0 || st.box == null || !st.box.isAttachedToWindow())
                    return;
                st.checksLeft = 0;
                renderExamList(st.activity, st.host, st);
            }
        }, 12000);
    }

    /** 最终考试列表（核对完成或超时后调用） */
    private static void renderExamList(Activity a, final MainActivity host, ExamState st) {
        if (st.box == null || !st.box.isAttachedToWindow())
            return;
        // rendered is set first, so any check finishing from here on redraws instead of counting
        // down.
        st.rendered = true;
        List<Ykt.Todo> fresh = new ArrayList<>();
        for (int i = 0; i < st.lastList.size(); i++) {
            if (!st.lastList.get(i).submitted)
                fresh.add(st.lastList.get(i));
        }
        st.box.removeAllViews();
        if (fresh.isEmpty()) {
            st.tip.setText("目前没有待考的考试。");
            // The old exam entries still leave the total list, so their reminders stop.
            mergeAndSchedule(a, "exam", fresh);
            return;
        }
        // Sorting happens before the merge, so ALL receives the exams in display order.
        sort(fresh);
        st.tip.setText("共 " + fresh.size() + " 项，点开可在 App 内作答");
        mergeAndSchedule(a, "exam", fresh);
        for (int i = 0; i < fresh.size(); i++)
            st.box.addView(item(a, host, fresh.get(i)));
    }

    /**
     * BATCH is the number of courses whose chapters are requested at the same time in each round.
     */
    private static final int BATCH = 5;

    /** 三段同时启动：考试(upcoming+tree)、作业、试卷 */
    public static View build(final Activity a, final MainActivity host) {
        LinearLayout col = Ui.column(a);
        YktReminder.ensureExact(a); // 闹钟提醒：精确闹钟未授权就引导一次

        // ---------- 考试 ----------
        LinearLayout examBox = Ui.card(a);
        examBox.addView(Ui.sectionTitle(a, "考试"));
        final LinearLayout examList = Ui.column(a);
        examBox.addView(examList);
        final TextView examTip = Ui.tv(a, "加载中…", 12, Tokens.C.MUTED, false);
        examTip.setPadding(0, Ui.dp(a, 8), 0, 0);
        examBox.addView(examTip);
        col.addView(examBox);
        col.addView(Ui.space(a, 12));

        // ---------- 作业 ----------
        LinearLayout hwBox = Ui.card(a);
        hwBox.addView(Ui.sectionTitle(a, "作业"));
        final LinearLayout hwList = Ui.column(a);
        hwBox.addView(hwList);
        final TextView hwTip = Ui.tv(a, "准备同步…", 12, Tokens.C.MUTED, false);
        hwTip.setPadding(0, Ui.dp(a, 8), 0, 0);
        hwBox.addView(hwTip);
        col.addView(hwBox);
        col.addView(Ui.space(a, 12));

        // ---------- 试卷 ----------
        LinearLayout quizBox = Ui.card(a);
        quizBox.addView(Ui.sectionTitle(a, "试卷"));
        final LinearLayout quizList = Ui.column(a);
        quizBox.addView(quizList);
        final TextView quizTip = Ui.tv(a, "准备同步…", 12, Tokens.C.MUTED, false);
        quizTip.setPadding(0, Ui.dp(a, 8), 0, 0);
        quizBox.addView(quizTip);
        col.addView(quizBox);

        // Both loads share examState. loadExams runs first and sets box and tip synchronously, so
        // they are in place when the tree scan later calls renderExams.
        final ExamState examState = new ExamState();
        loadExams(a, host, examState, examList, examTip);
        loadTree(a, host, examState, hwList, hwTip, quizList, quizTip);
        return Ui.scrollTight(a, col);
    }

    private static void loadExams(final Activity a, final MainActivity host, final ExamState st,
            final LinearLayout examList, final TextView examTip) {
        st.box = examList;
        st.tip = examTip;
        st.activity = a;
        st.host = host;
        // The check set is static, so it is cleared on each page build to make a fresh load check
        // every exam again.
        sCoverDone.clear();
        Ykt.upcoming(a, new Ykt.Cb() {
            public void ok(Object data) {
                if (!examList.isAttachedToWindow())
                    return;
                st.upcoming.clear();
                st.upcoming.addAll(Ykt.parseUpcoming(data));
                renderExams(a, host, st);
            }

            public void fail(String m) {
                examTip.setText("考试列表加载失败：" + m);
                // After a failure the tree scan can still draw exams from its own results and
                // replace this tip text.
                st.upcoming.clear();
            }
        });
    }

    private static void loadTree(final Activity a, final MainActivity host, final ExamState st,
            final LinearLayout hwList, final TextView hwTip,
            final LinearLayout quizList, final TextView quizTip) {
        Ykt.courses(a, new Ykt.Cb() {
            public void ok(Object data) {
                List<Ykt.Course> cs = Ykt.parseCourses(data);
                // With no courses the scan never starts, so the exam card depends only on the
                // upcoming load.
                if (cs.isEmpty()) {
                    hwTip.setText("没有课程。");
                    quizTip.setText("没有课程。");
                    return;
                }
                List<Ykt.Todo> hw = new ArrayList<>();
                List<Ykt.Todo> quiz = new ArrayList<>();
                scanBatch(a, host, cs, 0, st, hw, quiz, hwList, hwTip, quizList, quizTip);
            }

            public void fail(String m) {
                hwTip.setText("课程列表加载失败：" + m);
                quizTip.setText("课程列表加载失败：" + m);
            }
        });
    }

    /** 树扫描：收集作业+试卷，结束后分别渲染；考试收入 st.tree，再与 upcoming 合并过滤 */
    private static void scanBatch(final Activity a, final MainActivity host, final List<Ykt.Course> cs, int next,
            final ExamState st, final List<Ykt.Todo> hw, final List<Ykt.Todo> quiz,
            final LinearLayout hwList, final TextView hwTip, final LinearLayout quizList, final TextView quizTip) {
        if (next >= cs.size()) {
            renderList(a, host, hw, hwList, hwTip, "没有找到作业。");
            renderList(a, host, quiz, quizList, quizTip, "没有找到带截止时间的试卷。");
            // Copies are merged into ALL, so it does not share the list objects used for
            // rendering.
            final List<Ykt.Todo> snapHw = new ArrayList<>(hw);
            final List<Ykt.Todo> snapQuiz = new ArrayList<>(quiz);
            mergeAndSchedule(a, "hw", snapHw);
            mergeAndSchedule(a, "quiz", snapQuiz);
            renderExams(a, host, st); // 树扫描收完后再合并考试
            return;
        }
        // With 12 courses the rounds cover 0–5, 5–10 and 10–12, and the tips show 5 / 12, 10 / 12
        // and 12 / 12.
        final int end = Math.min(next + BATCH, cs.size());
        hwTip.setText("正在同步 " + end + " / " + cs.size() + "…");
        quizTip.setText("正在同步 " + end + " / " + cs.size() + "…");
        // A one-element array lets the callbacks share one counter. Each request reaches tick
        // exactly once, from ok or from fail.
        final int[] pending = { end - next };

        for (int i = next; i < end; i++) {
            final Ykt.Course c = cs.get(i);
            Ykt.chapter(a, c, new Ykt.Cb() {
                public void ok(Object data) {
                    List<Ykt.Leaf> ls = Ykt.parseLeaves(data);
                    for (int j = 0; j < ls.size(); j++) {
                        Ykt.Leaf l = ls.get(j);
                        Ykt.Todo t = new Ykt.Todo();
                        t.title = l.name;
                        t.courseName = c.name;
                        t.cid = c.classId;
                        t.id = l.id;
                        t.endMs = l.deadlineMs;
                        // Leaf types 9 and 15 become quizzes, 6 becomes homework, and 5 becomes an
                        // exam unless assessed is set. Every other type is skipped.
                        if (l.leafType == 9 || l.leafType == 15) {
                            t.kind = "quiz";
                            quiz.add(t);
                        } else if (l.leafType == 6) {
                            t.kind = "hw";
                            hw.add(t);
                        } else if (l.leafType == 5 && !l.assessed) {
                            t.kind = "exam";
                            st.tree.add(t);
                        }
                    }
                    tick(a, host, cs, end, st, pending, hw, quiz, hwList, hwTip, quizList, quizTip);
                }

                public void fail(String m) {
                    tick(a, host, cs, end, st, pending, hw, quiz, hwList, hwTip, quizList, quizTip);
                }
            });
        }
    }

    private static void tick(Activity a, MainActivity host, List<Ykt.Course> cs, int end, ExamState st,
            int[] pending, List<Ykt.Todo> hw, List<Ykt.Todo> quiz, LinearLayout hwList, TextView hwTip,
            LinearLayout quizList, TextView quizTip) {
        // The next round starts only after every request in this round has answered, so rounds
        // never overlap.
        pending[0]--;
        if (pending[0] <= 0)
            scanBatch(a, host, cs, end, st, hw, quiz, hwList, hwTip, quizList, quizTip);
    }

    /** 最终一次性渲染（过期过滤后） */
    private static void renderList(final Activity a, final MainActivity host, final List<Ykt.Todo> raw,
            LinearLayout box, TextView tip, String emptyText) {
        box.removeAllViews();
        // raw is refilled with the kept items, so the snapshots taken in scanBatch exclude overdue
        // entries.
        List<Ykt.Todo> list = keepCurrent(raw);
        raw.clear();
        raw.addAll(list);
        if (raw.isEmpty()) {
            tip.setText(emptyText);
            return;
        }
        sort(raw);
        long now = System.currentTimeMillis();
        int expired = 0;
        // Counts items past their deadline but still inside the 30-day window. These are the ones
        // sort puts last.
        for (int i = 0; i < raw.size(); i++) {
            long e = raw.get(i).endMs;
            if (e > 0 && e < now)
                expired++;
        }
        tip.setText("共 " + raw.size() + " 项"
                + (expired > 0 ? "（" + expired + " 项已截止，排在最后）" : "") + "，点开可作答");
        for (int i = 0; i < raw.size(); i++)
            box.addView(item(a, host, raw.get(i)));
    }

    private static View item(final Activity a, final MainActivity host, final Ykt.Todo t) {
        LinearLayout r = Ui.column(a);
        r.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 8));

        r.addView(Ui.tv(a, t.title, 14, Tokens.C.INK, true));
        TextView sub = Ui.tv(a, t.courseName, 12, Tokens.C.INK2, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(sub);

        // Past-deadline items get the danger colour in their deadline line.
        boolean expired = t.endMs > 0 && t.endMs < System.currentTimeMillis();
        r.addView(Ui.tv(a, left(t.endMs) + "　截止 " + when(t.endMs), 12,
                expired ? Tokens.C.DANGER : Tokens.C.MUTED, false));

        r.setClickable(true);
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Anything that is not hw or quiz, including any unknown kind, opens the exam
                // page.
                if ("hw".equals(t.kind)) {
                    host.push(new MainActivity.Page(YktWork.build(a, host, t.cid, t.id, t.title), t.title, true));
                } else if ("quiz".equals(t.kind)) {
                    host.push(new MainActivity.Page(YktQuiz.build(a, host, t.cid, t.id, t.title), t.title, true));
                } else {
                    // 其余（考试）进 App 内考试页
                    host.push(new MainActivity.Page(YktExam.build(a, host, t.cid, t.id, t.title), t.title, true));
                }
            }
        });
        return r;
    }

    /** 排序：截止未到的按时间升序在前，其后无截止的，已截止的最后 */
    private static void sort(final List<Ykt.Todo> list) {
        final long now = System.currentTimeMillis();
        Collections.sort(list, new Comparator<Ykt.Todo>() {
            public int compare(Ykt.Todo x, Ykt.Todo y) {
                // For example, with now = 1000 and deadlines 3000, 2000, 0 and 500, the keys give
                // the order 2000, 3000, 0, 500. Collections.sort is stable, so past-deadline
                // items, which share one key, keep their incoming order.
                long kx = key(x, now), ky = key(y, now);
                return kx < ky ? -1 : (kx > ky ? 1 : 0);
            }
        });
    }

    private static long key(Ykt.Todo t, long now) {
        // No deadline sorts just before past deadlines and after every real future deadline.
        if (t.endMs <= 0) return Long.MAX_VALUE - 1;
        if (t.endMs < now) return Long.MAX_VALUE;
        return t.endMs;
    }

    static String left(long endMs) {
        if (endMs <= 0) return "不限时";
        long d = endMs - System.currentTimeMillis();
        if (d <= 0) return "已截止";
        // For d = 90,061,000 ms the result is day 1 and hr 1, so the text is "还剩 1 天 1 小时".
        // Minutes are only shown when no whole day remains.
        long day = d / (24 * 3600 * 1000L);
        long hr = (d % (24 * 3600 * 1000L)) / (3600 * 1000L);
        // Minutes come from the remainder within the current hour, which is 61,000 ms, or 1
        // minute, in the example above.
        long min = (d % (3600 * 1000L)) / (60 * 1000L);
        if (day > 0) return "还剩 " + day + " 天 " + hr + " 小时";
        if (hr > 0) return "还剩 " + hr + " 小时 " + min + " 分";
        return "还剩 " + min + " 分钟";
    }

    static String when(long endMs) {
        if (endMs <= 0) return "不限";
        // A new formatter is made for each call because SimpleDateFormat instances are not
        // thread-safe. It uses the device's default time zone.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date(endMs));
    }

    static void open(Activity a, String url) {
        try {
            // If no app can handle the view intent, startActivity throws and a toast is shown
            // instead.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(a, "没有可用的浏览器");
        }
    }
}
