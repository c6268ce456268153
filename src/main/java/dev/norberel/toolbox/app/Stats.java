/*
 * Reports one app-launch ping per process for signed-in users and builds an admin dashboard view
 * from the stats overview endpoint. ping sets a static flag before it sends, so later calls in the
 * same process return early whether or not the request succeeds. build assembles a header card and
 * a body of loading skeletons, calls load, and returns the content wrapped in a scroll container.
 * load's callbacks swap the skeletons for three stat cards or for an error message, but only while
 * body is still attached to a window. dayRow sizes each daily bar against the largest daily count.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** 数据统计：启动时上报一次；管理员数据看板。 */
public class Stats {
    /**
     * Static, so the flag lasts for the life of the process, not of any one Activity.
     */
    private static boolean pinged;

    /** 上报本次 App 启动（每次进程只上报一次；未登录不上报） */
    public static void ping(final Activity a) {
        if (pinged) return;
        // An empty token counts as signed out; the flag stays false, so a call made after sign-in
        // can still send.
        if (Account.token(a).length() == 0) return;   // 未登录不记
        // Set before the request goes out, so a failed ping is not retried in this process.
        pinged = true;
        Log.i("Stats", "ping -> send");
        Net.call("POST", "/api/stats/ping", "{\"platform\":\"app\"}", Account.token(a), new Net.Cb() {
            @Override public void ok(Object data){ Log.i("Stats", "ping ok"); }
            @Override public void fail(String msg){ Log.w("Stats", "ping fail: " + msg); }
        });
    }

    /** 管理员数据看板 —— 数据来自 GET /api/stats/overview */
    public static View build(final Activity a, final MainActivity main) {
        LinearLayout col = Ui.column(a);

        // 头部说明
        LinearLayout head = Ui.card(a);
        head.addView(Ui.tag(a, "管理员", Ui.soft(0xFF8A5A00), 0xFF8A5A00));
        TextView t = Ui.tv(a, "数据看板", 19, 0xFF16202F, true);
        t.setPadding(0, Ui.dp(a, 8), 0, 0); head.addView(t);
        TextView sub = Ui.tv(a, "每天有多少人打开哈威工具箱。数据从 App 启动上报来，没登录的人不计入。", 12.5f, 0xFF8A94A6, false);
        sub.setPadding(0, Ui.dp(a, 4), 0, 0);
        head.addView(sub);
        col.addView(head);
        col.addView(Ui.space(a, 12));

        // Final because load's callbacks clear and refill it later; the skeletons stay visible
        // until one of those callbacks runs.
        final LinearLayout body = Ui.column(a);
        body.addView(Ui.skeleton(a, 90));       // 加载骨架
        body.addView(Ui.space(a, 10));
        body.addView(Ui.skeleton(a, 74));
        body.addView(Ui.skeleton(a, 74));
        col.addView(body);
        load(a, body);

        return Ui.scrollTight(a, col);
    }

    private static void load(final Activity a, final LinearLayout body) {
        Net.call("GET", "/api/stats/overview", null, Account.token(a), new Net.Cb() {
            public void ok(Object d) {
                Log.i("Stats", "ping ok");
                Log.i("Stats", "ping ok");
                // If the dashboard was left before the reply came back, nothing is built into the
                // detached layout.
                if (!body.isAttachedToWindow()) return;
                Map<String, Object> m = Net.Json.obj(d);
                Map<String, Object> tdy = Net.Json.obj(m.get("today"));
                Map<String, Object> users = Net.Json.obj(m.get("users"));
                // The skeletons are removed here, after the response maps are read and just before
                // the cards are added.
                body.removeAllViews();

                // 今日活跃大数字
                LinearLayout c1 = Ui.card(a);
                c1.addView(Ui.sectionTitle(a, "今日活跃"));
                LinearLayout nums = Ui.row(a);
                nums.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 4));
                // Each count falls back to 0 when its key is missing from today.
                nums.addView(bigCell(a, Net.Json.num(tdy, "app", 0), "App"));
                nums.addView(bigCell(a, Net.Json.num(tdy, "web", 0), "网页"));
                nums.addView(bigCell(a, Net.Json.num(tdy, "all", 0), "合计"));
                c1.addView(nums);
                body.addView(c1);
                body.addView(Ui.space(a, 10));

                // 用户
                LinearLayout c2 = Ui.card(a);
                c2.addView(Ui.sectionTitle(a, "用户"));
                c2.addView(statRow(a, "注册总数", Net.Json.num(users, "total", 0)));
                c2.addView(statRow(a, "已激活", Net.Json.num(users, "active", 0)));
                // active30 is read from the top-level response, not from the users object.
                c2.addView(statRow(a, "近 30 天打开过", Net.Json.num(m, "active30", 0)));
                body.addView(c2);
                body.addView(Ui.space(a, 10));

                // 每日柱状
                LinearLayout c3 = Ui.card(a);
                c3.addView(Ui.sectionTitle(a, "每日活跃（近 30 天）"));
                List<Object> days = Net.Json.arr(m, "days");
                if (days.isEmpty()) {
                    TextView nd = Ui.tv(a, "还没有上报数据。App 从这版起每次启动会记一笔，明天再来看就有今天的人数了。", 12.5f, 0xFF8A94A6, false);
                    nd.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8)); c3.addView(nd);
                } else {
                    // Starting at 1 keeps dau / max from dividing by zero. If every day reports 0,
                    // max stays 1 and every bar drops to the 4% floor in dayRow.
                    double max = 1;
                    for (int i = 0; i < days.size(); i++) {
                        Map<String, Object> dd = Net.Json.obj(days.get(i));
                        max = Math.max(max, Net.Json.num(dd, "dau", 0));
                    }
                    // 倒序遍历：列表末尾的日期排在最上面
                    for (int i = days.size() - 1; i >= 0; i--) {
                        Map<String, Object> dd = Net.Json.obj(days.get(i));
                        c3.addView(dayRow(a, Net.Json.str(dd, "day", ""), Net.Json.num(dd, "dau", 0), max));
                    }
                }
                body.addView(c3);
            }
            public void fail(String msg) {
                if (!body.isAttachedToWindow()) return;
                body.removeAllViews();
                TextView t = Ui.tv(a, "加载失败：" + msg, 13, 0xFFC53030, false);
                t.setGravity(Gravity.CENTER);
                t.setPadding(0, Ui.dp(a, 30), 0, Ui.dp(a, 30));
                body.addView(t);
            }
        });
    }

    private static View bigCell(Activity a, double v, String label) {
        LinearLayout c = Ui.column(a);
        c.setGravity(Gravity.CENTER);
        TextView num = Ui.tv(a, trim(v), 26, 0xFF2B6CB0, true);
        num.setGravity(Gravity.CENTER);
        c.addView(num);
        TextView lb = Ui.tv(a, label, 12, 0xFF8A94A6, false);
        lb.setGravity(Gravity.CENTER);
        lb.setPadding(0, Ui.dp(a, 2), 0, 0);
        c.addView(lb);
        c.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return c;
    }

    private static View statRow(Activity a, String label, double v) {
        return Ui.resultRow(a, label, trim(v));
    }

    /** 每日一行：日期 + 条形 + 数字 */
    private static View dayRow(Activity a, String day, double dau, double max) {
        LinearLayout row = Ui.row(a);
        row.setPadding(0, Ui.dp(a, 5), 0, Ui.dp(a, 5));
        // Drops the first five characters of the day string; a string shorter than five characters
        // throws StringIndexOutOfBoundsException.
        TextView d = Ui.tv(a, day.substring(5), 12, 0xFF4A5568, false);    // 05-12
        d.setWidth(Ui.dp(a, 42));
        row.addView(d);
        // 条形区
        LinearLayout barBox = new LinearLayout(a);
        barBox.setBackgroundColor(0xFFF0F2F5);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, Ui.dp(a, 14), 1);
        barBox.setLayoutParams(bp);
        // With a weight sum of 1, the bar's weight frac is directly its share of the box width.
        barBox.setWeightSum(1f);                 // 条长 = frac 占整条的比例
        LinearLayout bar = new LinearLayout(a);
        bar.setBackgroundColor(0xFF2B6CB0);
        // Example: dau 30 with max 120 gives 0.25, a quarter-width bar; dau 2 gives about 0.017,
        // which is raised to 0.04 so small days still show a sliver.
        float frac = (float) Math.max(0.04, dau / max);
        bar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, frac));
        barBox.addView(bar);
        row.addView(barBox);
        TextView v = Ui.tv(a, trim(dau), 12.5f, 0xFF16202F, true);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(Ui.dp(a, 36), LinearLayout.LayoutParams.WRAP_CONTENT);
        vp.leftMargin = Ui.dp(a, 8);
        v.setLayoutParams(vp);
        row.addView(v);
        return row;
    }

    /**
     * Values within 0.001 of a whole number print as an integer, so 42.0 and 41.9996 both become
     * "42". Other values use Double.toString, so 3.5 stays "3.5".
     */
    private static String trim(double v) { return Math.abs(v - Math.rint(v)) < 1e-3 ? String.valueOf((long) Math.rint(v)) : String.valueOf(v); }
}
