/*
 * Keeps a local log of behavior-score entries as one JSON array string in a private
 * SharedPreferences file, storing each item under the keys n, s, m and t. Every change follows the
 * same read-modify-write path: list parses the whole array, the caller edits that list, and save
 * serializes it back and writes it with apply. add inserts at index 0, so the stored order is
 * newest first, and the indexes passed to remove refer to that order.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日常行为加分。纯本地：一表（名称·分数·备注·时间）+ 清空，就这些。
 * 单机、不同步、不上传——在本机 SharedPreferences 里存一份 JSON 数组。
 */
public final class Behavior {

    /**
     * One stored entry; memo is never null after either constructor runs.
     */
    public static final class Item {
        public String name;
        public double score;   // 可负数（扣分）；输入侧只收加分
        public String memo;    // 备注，可空
        public long at;        // 记录时间（毫秒），缺省为 0
        public Item(String n, double s, long t) { this(n, s, "", t); }
        public Item(String n, double s, String m, long t) {
            name = n; score = s; memo = m == null ? "" : m; at = t;
        }
    }

    private static final String PREF = "dw_behavior";
    private static final String KEY = "items";

    private Behavior() {}

    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY, "");
        // A missing key gives an empty list rather than a parse error.
        if (raw == null || raw.length() == 0) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Elements that are not objects are skipped; missing fields default to empty text,
                // score 0 and time 0.
                if (o == null) continue;
                out.add(new Item(o.optString("n", ""), o.optDouble("s", 0),
                        o.optString("m", ""), o.optLong("t", 0)));
            }
        } catch (Exception e) { /* 坏数据当空 */ }
        return out;
    }

    public static void save(Context c, List<Item> items) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            try {
                JSONObject o = new JSONObject();
                // A null name or memo is written as "", so list reads back the same default it
                // would use anyway.
                o.put("n", it.name == null ? "" : it.name);
                o.put("s", it.score);
                o.put("m", it.memo == null ? "" : it.memo);
                o.put("t", it.at);
                a.put(o);
            } catch (Exception e) { /* 跳过 */ }
        }
        // apply writes to disk in the background, but an immediately following list call still
        // sees the new value through the in-memory preferences.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, a.toString()).apply();
    }

    public static void add(Context c, String name, double score, String memo) {
        List<Item> l = list(c);
        l.add(0, new Item(name == null ? "" : name.trim(), score,
                memo == null ? "" : memo.trim(), System.currentTimeMillis()));
        save(c, l);
    }

    public static void remove(Context c, int i) {
        List<Item> l = list(c);
        // An out-of-range index does nothing, which also covers an index left stale after the list
        // changed.
        if (i < 0 || i >= l.size()) return;
        l.remove(i);
        save(c, l);
    }

    public static void clear(Context c) {
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    public static double total(Context c) { return total(list(c)); }

    public static double total(List<Item> items) {
        double s = 0;
        // An empty list totals 0; scores are summed as doubles, for example 2 + 1.5 + 0.5 = 4.
        for (int i = 0; i < items.size(); i++) s += items.get(i).score;
        return s;
    }

    /** 带正负号的展示：+2 / −1 / 0 */
    public static String fmt(double s) {
        String a = Calc.num(Math.abs(s));
        if (s > 0) return "+" + a;
        // For example, −1.5 gives U+2212 followed by the formatted 1.5; exactly 0 and −0.0 fail
        // both tests and return "0".
        if (s < 0) return "\u2212" + a;   // 真减号，和加号等宽好看
        return "0";
    }

    /** 时间展示：今天/昨天显式标出，其余给月-日，跨年带年份 */
    public static String fmtTime(long t) {
        if (t <= 0) return "";
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(t);
        String hm = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
                .format(new java.util.Date(t));
        if (now.get(java.util.Calendar.YEAR) == then.get(java.util.Calendar.YEAR)) {
            // The days are compared only within the same calendar year, so Dec 31 seen on Jan 1
            // falls to the full yyyy-MM-dd form. A future time gives a negative dd and uses MM-dd.
            int dd = now.get(java.util.Calendar.DAY_OF_YEAR) - then.get(java.util.Calendar.DAY_OF_YEAR);
            if (dd == 0) return "今天 " + hm;
            if (dd == 1) return "昨天 " + hm;
            return new java.text.SimpleDateFormat("MM-dd", java.util.Locale.CHINA)
                    .format(new java.util.Date(t)) + " " + hm;
        }
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date(t)) + " " + hm;
    }
}
