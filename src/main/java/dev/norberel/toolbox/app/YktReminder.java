/*
 * Schedules deadline reminders for unfinished to-do items. schedule cancels every alarm recorded
 * under "armed" in prefs, arms one alarm per chosen lead time that is still in the future, and
 * writes the new entries back to "armed" as a JSON list. restore re-arms the stored entries whose
 * time has not passed. cancelAll rebuilds each entry's PendingIntent so AlarmManager can match and
 * drop it. When an alarm fires, Alarm reads the entry from the intent extra and posts a
 * notification; showSetup edits the lead set, and ensureExact asks once for exact-alarm
 * permission.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 雨课堂截止提醒：每个没交、没截止的待办，在截止前若干时间（设置里选）各定一个闹钟，
 * 到点由 Alarm 发通知。已定的闹钟记在 prefs 里，供 restore 重排和 cancelAll 取消。
 */
public class YktReminder {
    /**
     * Notification channel id, used both when Alarm creates the channel and when it builds the
     * notification on API 26+.
     */
    private static final String CH = "ykt_deadline";
    /** 可选的提前量（分钟） */
    private static final int[] LEADS = {1440, 180, 60, 15};
    /**
     * Index-aligned with LEADS: checkbox i in showSetup stands for LEADS[i] minutes.
     */
    private static final String[] LEAD_NAMES = {"截止前 1 天", "截止前 3 小时", "截止前 1 小时", "截止前 15 分钟"};

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ykt_reminder", Context.MODE_PRIVATE);
    }

    /** 选中的提前量；没设过默认 1 天 + 1 小时，空集即关闭提醒 */
    private static Set<String> leads(Context c) {
        // The default applies only while the key has never been written, so a saved empty set
        // stays empty and schedule arms nothing.
        return prefs(c).getStringSet("leads", new HashSet<>(Arrays.asList("1440", "60")));
    }

    /** 按整张待办表重排：先撤掉旧闹钟，再给每个提醒时刻还没过的定闹钟 */
    static void schedule(Context c, List<Ykt.Todo> todos) {
        List<Ykt.Todo> list = new ArrayList<>(todos);
        // Must run before arming, because cancelAll reads the old "armed" list and removes it; the
        // new list replaces it at the end.
        cancelAll(c);
        Set<String> leads = leads(c);
        long now = System.currentTimeMillis();
        List<Object> armed = new ArrayList<>();
        for (Ykt.Todo t : list) {
            // Items that are submitted or already past their end get no alarms at all.
            if (t.submitted || t.endMs <= now) continue;
            for (String lead : leads) {
                // Example: end at 18:00 with lead "180" gives at = 15:00; if now is 16:00 that
                // lead is skipped, while lead "60" (17:00) is still armed.
                long at = t.endMs - Long.parseLong(lead) * 60_000L;
                if (at <= now) continue;
                Map<String, Object> e = new LinkedHashMap<>();
                // The key combines kind, cid, id and lead, so each lead of one item becomes a
                // distinct alarm; pending() puts this key into the intent data.
                e.put("key", t.kind + "/" + t.cid + "/" + t.id + "/" + lead);
                e.put("at", at);
                e.put("end", t.endMs);
                e.put("kind", t.kind);
                e.put("title", t.title);
                e.put("course", t.courseName);
                arm(c, e);
                armed.add(e);
            }
        }
        // Written even when nothing was armed, replacing the entry that cancelAll removed; restore
        // and cancelAll read this list later.
        prefs(c).edit().putString("armed", Net.Json.write(armed)).apply();
    }

    /** 每次回到前台重排一遍（重启或进程被杀后闹钟会丢），同一闹钟重设只是覆盖 */
    static void restore(Context c) {
        long now = System.currentTimeMillis();
        for (Object o : armed(c)) {
            Map<String, Object> e = Net.Json.obj(o);
            // Entries whose time has passed stay in the list but are not re-armed; a missing "at"
            // reads as 0 and is skipped.
            if (Net.Json.lng(e, "at", 0) > now) arm(c, e);
        }
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Matching works because pending() rebuilds an intent with the same component and data;
        // extras are ignored when PendingIntents are compared.
        for (Object o : armed(c)) am.cancel(pending(c, Net.Json.obj(o)));
        prefs(c).edit().remove("armed").apply();
    }

    private static List<Object> armed(Context c) {
        return Net.Json.arr(Net.Json.parse(prefs(c).getString("armed", "[]")));
    }

    /** 每个闹钟用 key 做 data 区分；extras 带上整条记录给通知用 */
    private static PendingIntent pending(Context c, Map<String, Object> e) {
        // The per-key data URI keeps PendingIntents apart despite request code 0, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same key is armed again.
        Intent i = new Intent(c, Alarm.class)
                .setData(Uri.parse("ykt-remind:" + Uri.encode(Net.Json.str(e, "key", ""))))
                .putExtra("entry", Net.Json.write(e));
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 有精确闹钟权限就准点，没有就退成不精确的 */
    private static void arm(Context c, Map<String, Object> e) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = Net.Json.lng(e, "at", 0);
        PendingIntent pi = pending(c, e);
        // On API 31+ without permission the alarm is inexact; API 23–30 get exact while-idle
        // alarms; older versions use setExact.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else if (Build.VERSION.SDK_INT >= 23)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else
            am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** Android 12+ 没有精确闹钟权限时引导一次，之后不再问 */
    static void ensureExact(final Activity a) {
        if (Build.VERSION.SDK_INT < 31) return;
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The flag is saved before the dialog is shown, so whichever button is chosen, the
        // question is never asked again.
        if (am.canScheduleExactAlarms() || prefs(a).getBoolean("asked_exact", false)) return;
        prefs(a).edit().putBoolean("asked_exact", true).apply();
        new AlertDialog.Builder(a)
                .setTitle("准时提醒")
                .setMessage("截止提醒要「闹钟和提醒」权限才能准点响，不开也会提醒，但可能晚一些。去设置里打开？")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // Opens this package's exact-alarm settings page; if no activity can
                            // handle it, a toast is shown instead.
                            a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception e) {
                            Ui.toast(a, "打不开设置页");
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /** 选提前量；一个都不勾就是关闭提醒。保存后按当前待办重排 */
    static void showSetup(final Activity a) {
        Set<String> cur = leads(a);
        final boolean[] on = new boolean[LEADS.length];
        // Box i starts checked when its minute value is in the saved set.
        for (int i = 0; i < LEADS.length; i++) on[i] = cur.contains(String.valueOf(LEADS[i]));
        new AlertDialog.Builder(a)
                .setTitle("截止提醒（都不勾即关闭）")
                .setMultiChoiceItems(LEAD_NAMES, on, new DialogInterface.OnMultiChoiceClickListener() {
                    // Only the local array changes here; nothing is saved unless 保存 is tapped.
                    public void onClick(DialogInterface d, int w, boolean checked) { on[w] = checked; }
                })
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Set<String> s = new HashSet<>();
                        for (int i = 0; i < LEADS.length; i++) if (on[i]) s.add(String.valueOf(LEADS[i]));
                        // An empty set is stored as is, so leads() returns it instead of the
                        // default and reminders stay off.
                        prefs(a).edit().putStringSet("leads", s).apply();
                        YktTodo.reschedule(a);
                        Ui.toast(a, s.isEmpty() ? "截止提醒已关闭" : "已保存，按新设置提醒");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 闹钟到点：发一条通知（标题、课程、剩余时间），点开进 App */
    public static class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // If the extra is missing or does not parse to an object, nothing is posted.
            Map<String, Object> e = Net.Json.obj(Net.Json.parse(i.getStringExtra("entry")));
            if (e == null) return;
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called on every alarm; creating a channel that already exists does not duplicate it.
            if (Build.VERSION.SDK_INT >= 26)
                nm.createNotificationChannel(new NotificationChannel(CH, "作业考试截止提醒", NotificationManager.IMPORTANCE_HIGH));
            String kind = Net.Json.str(e, "kind", "");
            // "exam" maps to 考试 and "quiz" to 试卷; any other or missing kind is labelled 作业.
            String what = "exam".equals(kind) ? "考试" : "quiz".equals(kind) ? "试卷" : "作业";
            Intent open = new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, CH) : new Notification.Builder(c);
            b.setSmallIcon(R.drawable.ic_school)
                    .setContentTitle(what + "：" + Net.Json.str(e, "title", ""))
                    .setContentText(Net.Json.str(e, "course", "") + " · " + YktTodo.left(Net.Json.lng(e, "end", 0)))
                    .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            // Using the key's hash as the id makes a re-fired alarm replace its own notification,
            // while different leads of one item show separately.
            nm.notify(Net.Json.str(e, "key", "").hashCode(), b.build());
        }
    }
}
