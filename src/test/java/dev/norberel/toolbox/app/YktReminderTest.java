package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** 截止提醒：哪些待办定闹钟、定在几点、设置改提前量、重排、取消、到点发通知、精确闹钟只问一次。 */
@RunWith(RobolectricTestRunner.class)
public class YktReminderTest {
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow belongs to the application's AlarmManager, which also serves the activities built
     * in the tests.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

    private static Ykt.Todo todo(String kind, String id, long endMs, boolean submitted) {
        Ykt.Todo t = new Ykt.Todo();
        t.kind = kind; t.id = id; t.cid = "5"; t.title = kind + id; t.courseName = "线性代数";
        t.endMs = endMs; t.submitted = submitted;
        return t;
    }

    private List<Long> times() {
        List<Long> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) out.add(a.triggerAtTime);
        // Sorting by trigger time makes the lists comparable with expected values written in time
        // order.
        Collections.sort(out);
        return out;
    }

    /** 按下对话框的确定键；按键的回调是投递到主线程的 */
    private static void click(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 打开设置框并让它排好版（勾选状态在列表项排版时才交给列表） */
    private static AlertDialog setup(Activity a) {
        YktReminder.showSetup(a);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void armsOpenItemsBeforeDeadlineRestoresAndCancels() {
        long now = System.currentTimeMillis();
        long exam = now + 2 * DAY, hw = now + 3 * HOUR;
        List<Ykt.Todo> all = Arrays.asList(
                todo("exam", "1", exam, false),        // 默认提前 1 天和 1 小时
                todo("hw", "2", hw, false),            // 1 天前已过，只剩 1 小时前
                todo("hw", "3", now + 30 * MIN, false), // 两个提醒时刻都已过
                todo("quiz", "4", exam, true),         // 已交
                todo("quiz", "5", now - HOUR, false),  // 已截止
                todo("hw", "6", 0, false));            // 不限时
        YktReminder.schedule(ctx, all);
        assertEquals(Arrays.asList(hw - HOUR, exam - DAY, exam - HOUR), times());

        // 重排时不在表里的闹钟撤掉
        YktReminder.schedule(ctx, Collections.singletonList(all.get(1)));
        assertEquals(Collections.singletonList(hw - HOUR), times());

        // 闹钟丢了（重启），回到前台 restore 再定上，重复 restore 不会多出来
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        assertTrue(times().isEmpty());
        YktReminder.restore(ctx);
        YktReminder.restore(ctx);
        // restore rebuilds the alarms from the last scheduled list, and calling it twice replaces
        // them rather than adding more.
        assertEquals(Collections.singletonList(hw - HOUR), times());

        YktReminder.cancelAll(ctx);
        assertTrue(times().isEmpty());
        YktReminder.restore(ctx);
        // cancelAll also forgets the list, so a later restore has nothing to arm again.
        assertTrue(times().isEmpty());
    }

    @Test public void setupChangesLeadTimesAndNoneTurnsItOff() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long exam = System.currentTimeMillis() + 2 * DAY;
        AlertDialog d = setup(a);
        shadowOf(d).clickOnItem(0);  // 去掉「截止前 1 天」
        shadowOf(d).clickOnItem(3);  // 加上「截止前 15 分钟」
        click(d);
        YktReminder.schedule(a, Collections.singletonList(todo("exam", "1", exam, false)));
        // Items 0 and 3 turn off one day and turn on 15 minutes, leaving one hour and 15 minutes:
        // exam−1h and exam−15m.
        assertEquals(Arrays.asList(exam - HOUR, exam - 15 * MIN), times());

        d = setup(a);
        // Toggling items 2 and 3 turns off the two leads that remain, so scheduling arms nothing.
        shadowOf(d).clickOnItem(2);
        shadowOf(d).clickOnItem(3);
        click(d);
        YktReminder.schedule(a, Collections.singletonList(todo("exam", "1", exam, false)));
        assertTrue(times().isEmpty());
    }

    @Test public void firedAlarmPostsTheNotification() {
        long end = System.currentTimeMillis() + 2 * DAY;
        Ykt.Todo t = todo("exam", "1", end, false);
        t.title = "期中考试";
        YktReminder.schedule(ctx, Collections.singletonList(t));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Idling the main looper lets the fired alarm's work run and post the notification before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> ns = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, ns.size());
        assertEquals("考试：期中考试", String.valueOf(ns.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(String.valueOf(ns.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("线性代数 · 还剩 "));
    }

    @Test public void asksForExactAlarmsOnce() {
        // With exact alarms denied, ensureExact shows its prompt, and confirming it opens the
        // system screen for the exact-alarm request.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        YktReminder.ensureExact(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(d);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        YktReminder.ensureExact(a);
        // assertSame shows that no new dialog appeared: the latest dialog is still the first one.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

        // 有权限就不问
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Clearing the prefs removes any record of having asked, so the missing prompt comes from
        // the granted permission alone.
        YktReminder.prefs(a).edit().clear().apply();
        YktReminder.ensureExact(a);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }
}
