/*
 * End-to-end Robolectric tests that drive MainActivity through the classroom feature as a user
 * would, tapping and typing by visible label against YktServer. They check screens, toasts,
 * started intents, exported files, alarms, notifications and what YktServer recorded. The helpers
 * build on the shared Drive functions: later advances the main looper's clock, until polls the
 * screen text, and after finds a view by its position relative to an anchor text. open, login, ykt
 * and register replay common flows, so each test starts from a known page. Two tests register an
 * app account before logging in to the classroom.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import dev.norberel.toolbox.stubs.YktServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static dev.norberel.toolbox.app.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The classroom platform's jobs from the start, against the platform's stand-in (YktServer). */
@RunWith(RobolectricTestRunner.class)
public class YktJobsTest {
    /**
     * The number used for each login; YktServer.lastCode looks up the SMS code last sent to it.
     */
    private static final String PHONE = "13912345678";
    /** A 1x1 PNG, the photo the image picker gives back. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    // ── helpers ──

    /** Lets time pass on the main looper's clock (delayed posts run), then settles. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Waits (background work, a little clock) until the screen shows text. */
    private static void until(String text) {
        // Up to 150 rounds of 100 ms, which is 15 seconds of looper time, and then sees makes the
        // final check.
        for (int i = 0; i < 150 && !screen().contains(text); i++) later(100);
        sees(text);
    }

    /** The first view showing text that comes after the one showing anchor, in screen order. */
    private static TextView after(String anchor, String text) {
        // Each view is matched on its text plus its hint, so an empty input field is found by its
        // hint.
        boolean past = false;
        for (TextView t : texts()) {
            String s = t.getText() + "|" + t.getHint();
            if (past && s.contains(text)) return t;
            // past is set only after the match test, so the anchor view itself is never returned
            // even if it also contains text.
            if (s.contains(anchor)) past = true;
        }
        throw new AssertionError("no \"" + text + "\" after \"" + anchor + "\" in:\n" + screen());
    }

    /** Taps v, or its nearest clickable parent. */
    private static void tapView(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // Climbing to a clickable ancestor lets a label inside a row reach the row's listener.
        v.performClick();
        settle();
    }

    /** The view whose text is exactly text (the newest one). */
    private static TextView exactly(String text) {
        TextView hit = null;
        // The loop keeps overwriting hit, so the last match in texts() order wins.
        for (TextView t : texts()) if (t.getText().toString().equals(text)) hit = t;
        assertNotNull("no \"" + text + "\"", hit);
        return hit;
    }

    /** A finger's tap on the middle of v: whatever lies there in its window takes it. */
    private static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre point is taken in window coordinates, because the events are dispatched from
        // the root view and go through normal hit testing.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share a down time and sit 50 ms apart, short enough to count as a tap rather
        // than a long press.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Image views on screen that show a picture (not an icon). */
    private static List<ImageView> pictures() {
        List<ImageView> out = new ArrayList<>();
        for (View r : roots()) images(r, out);
        return out;
    }

    private static void images(View v, List<ImageView> out) {
        // Drawables with an intrinsic width under 160 px are treated as icons and skipped; isShown
        // also drops views inside hidden parents.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.isShown()
                && ((ImageView) v).getDrawable().getIntrinsicWidth() >= 160) out.add((ImageView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) images(((ViewGroup) v).getChildAt(i), out);
    }

    /** How many scroll listeners the window's tree observer holds (the platform keeps them private). */
    private static int scrollListeners(Activity a) throws Exception {
        // The private list is read by reflection, so the field name must match the platform's
        // ViewTreeObserver; a null list means no listener was ever added.
        java.lang.reflect.Field f = ViewTreeObserver.class.getDeclaredField("mOnScrollChangedListeners");
        f.setAccessible(true);
        Object list = f.get(a.getWindow().getDecorView().getViewTreeObserver());
        if (list == null) return 0;
        // size is looked up on the list's runtime class and made accessible before it is invoked.
        java.lang.reflect.Method size = list.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(list);
    }

    /** The back key until the home page shows. */
    private static void backHome(Activity a) {
        // At most nine back presses, so a screen that never reaches home ends the loop instead of
        // pressing back forever.
        for (int i = 0; i < 9 && !screen().contains("今天想做点什么"); i++) {
            back(a);
        }
    }

    /** The start, past the update offer of the site stand-in. */
    private static MainActivity open() {
        MainActivity a = start();
        // An update offer on the start screen is dismissed, so later taps reach the home page and
        // not the dialog.
        if (screen().contains("发现新版本")) tap("知道了");
        return a;
    }

    /** From the start: home → 长江雨课堂 → phone, captcha, SMS code → 我的课程. */
    private static MainActivity login() {
        MainActivity a = open();
        ykt();
        return a;
    }

    /**
     * Expects the home page to be showing. Waiting for the resend countdown makes sure the code
     * has been sent before it is read from YktServer.
     */
    private static void ykt() {
        tap("长江雨课堂");
        type("手机号", PHONE);
        tap("发送验证码");
        until("秒后重发");
        type("短信验证码", YktServer.lastCode(PHONE));
        tap("登录");
        until("我的课程");
    }

    /**
     * Starts from the home page and returns there through the home tab; the log-out entry showing
     * up confirms that the account is logged in.
     */
    private static void register(String nick) {
        tap("我的");
        tap("注册");
        type("昵称", nick);
        type("密码", "pass-" + nick);
        tap("注册并登录");
        until("退出登录");
        tap("首页");
    }

    // ── jobs ──

    @Test public void loginWithSmsCodeThenSwitchAccount() {
        MainActivity a = open();
        tap("长江雨课堂");
        type("手机号", PHONE);
        tap("发送验证码");
        until("秒后重发");
        assertEquals("验证码已发送", toast());
        String code = YktServer.lastCode(PHONE);
        assertNotNull(code);
        // Picks a code that differs from the real one: 000000, unless the real code is 000000, in
        // which case 111111.
        type("短信验证码", code.equals("000000") ? "111111" : "000000");
        tap("登录");
        until("短信验证码错误，请重新输入");
        type("短信验证码", code);
        tap("登录");
        until("林晓 · 哈尔滨工业大学（威海）");
        assertEquals("欢迎回来，林晓", toast());
        // Switching account logs out, so after going home the feature opens on its login page
        // again.
        tap("换账号");
        sees("用手机号登录");
        backHome(a);
        tap("长江雨课堂");                                         // logged out: the login page again
        sees("用手机号登录");
    }

    @Test public void coursesAndOneCourse() {
        login();
        sees("王建国 · 2023 级 3 班");
        sees("刘敏 · 2023 级 3 班");
        tap("大学物理 B（上）");
        sees("课程信息");
        // after skips the label and returns the next view that contains the value, so this reads
        // the field beside the course-number label.
        assertEquals("1034567", after("课程号", "1034567").getText().toString());
        sees("查看课件");
    }

    @Test public void lessonSlides() {
        MainActivity a = login();
        tap("大学物理 B（上）");
        tap("查看课件");
        until("共 3 节，点开查看课件");
        tap("第 1 讲 质点运动学");
        until("共 5 页");
        List<ImageView> pages = pictures();
        assertFalse("no slide loaded", pages.isEmpty());
        int windows = roots().size();
        tapView(pages.get(0));                             // the full-screen viewer
        // Opening the full-screen viewer must add exactly one window to roots.
        assertEquals(windows + 1, roots().size());
    }

    @Test public void leftSlidePagesLeaveNoScrollListener() throws Exception {
        MainActivity a = login();
        tap("大学物理 B（上）");
        tap("查看课件");
        until("共 3 节");
        // Opening and leaving a lesson twice must bring the decor view's scroll-listener count
        // back to its start, so each slide page has to remove the listener it added.
        int before = scrollListeners(a);
        for (int i = 0; i < 2; i++) {
            tap("第 1 讲 质点运动学");
            until("共 5 页");
            back(a);
            until("共 3 节");
        }
        assertEquals(before, scrollListeners(a));
    }

    @Test public void exportLessonsToPdf() throws Exception {
        MainActivity a = open();
        register("雨课堂导出");
        ykt();
        tap("大学物理 B（上）");
        tap("查看课件");
        until("共 3 节");
        tap("批量导出");
        tap("第 1 讲 质点运动学");
        tap("导出 (1)");
        until("导出完成：1 节成功");
        sees("已导出");
        // The share goes through a chooser, so the intent with the PDF type sits in EXTRA_INTENT.
        Intent one = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", one.getType());
        // Exports go under the app's external files directory, in one folder per course, with
        // files named by a two-digit index and the lesson title.
        File pdf = new File(a.getExternalFilesDir(null), "课件/大学物理 B（上）/01_第 1 讲 质点运动学.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        // Splitting on the page marker and subtracting one counts the pages, and the trailing
        // space keeps /Type /Pages from matching.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(5, text.split("/Type /Page ").length - 1);     // the lesson's 5 slides
        tap("全选");
        tap("导出 (3)");
        until("导出完成：3 节成功");
        tap("打包成 zip 发送");
        Intent zip = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        backHome(a);
        tap("我的");
        tap("下载管理");
        for (String f : new String[]{"01_第 1 讲 质点运动学.pdf", "02_牛顿运动定律（课件）.pdf", "03_第 3 讲 动量守恒.pdf", "大学物理 B（上）_课件.zip"}) {
            // Each file name must sit on its own line, followed by a line of the form 刚刚 ·
            // something · 本机私有; (?s) lets .* run across newlines.
            assertTrue(f, screen().matches("(?s).*\n" + Pattern.quote(f) + "\n刚刚 · [^\n]+ · 本机私有\n.*"));
        }
    }

    @Test public void lessonWithASlideGoneIsAFailure() {
        login();
        tap("高等数学 A（下）");
        tap("查看课件");
        until("共 1 节");
        tap("批量导出");
        tap("第 9 讲 二重积分");
        tap("导出 (1)");
        // A lesson with a page that failed to download counts as failed, the message names the
        // failed page, and no 已导出 mark appears.
        until("导出完成：0 节成功，1 节失败：第 9 讲 二重积分（有页没下载成功，失败页 [2]）");
        assertFalse(screen().contains("已导出"));
    }

    @Test public void todoList() {
        login();
        tap("作业");
        until("共 1 项，点开可作答");
        String s = screen();
        // indexOf equal to lastIndexOf means the exam title appears exactly once on the screen.
        assertEquals("each exam once", s.indexOf("高等数学期末考试"), s.lastIndexOf("高等数学期末考试"));
        // after also checks the order: the homework follows the 作业 heading and the quiz follows
        // the 试卷 heading.
        after("作业", "第一章作业");
        after("试卷", "第一章小测");
    }

    @Test public void homework() throws Exception {
        MainActivity a = login();
        tap("作业");
        until("第一章作业");
        tap("第一章作业");
        until("共 6 题 · 总分 15");
        tap("速率");                                               // 第 1 题, single choice
        // Anchoring on the question number makes sure the submit button of that question is
        // tapped, not another one.
        tapView(after("第 1 题", "提交本题"));
        until("回答正确，得 2 分，还可重做 2 次");
        after("第 4 题", "第 1 空").setText("ma");                  // fill-in
        tapView(after("第 4 题", "提交本题"));
        until("回答正确，得 2 分，还可重做 2 次");
        after("第 6 题", "写下你的答案").setText("见图");            // subjective, with a picture
        tap("添加图片");
        // The picker is started for a result. The test registers the PNG bytes for a content Uri
        // and returns that Uri as the result, so the app reads the photo through the content
        // resolver.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PNG));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Waits up to 10 seconds of looper time, but checks the toast rather than the screen,
        // since the upload shows only a toast.
        for (int i = 0; i < 100 && !"图片已上传".equals(toast()); i++) later(100);
        tapView(after("第 6 题", "提交本题"));
        until("已提交 3 题");
        sees("已提交，还可重做 2 次");
        // The answer YktServer stored under 8300006 holds the uploaded picture's URL, and
        // downloading that URL must give back the same bytes.
        String pic = new JSONObject(YktServer.answer("8300006")).getJSONArray("pics").getJSONObject(0).getString("pic");
        assertArrayEquals(PNG, Img.download(pic, null));             // the platform keeps the photo
        back(a);
        tap("第一章作业");                                          // the answers come back from the platform
        until("已提交 3 题");
    }

    @Test public void paper() {
        login();
        tap("作业");
        until("第一章小测");
        tap("第一章小测");
        until("第 1 / 5 题");
        sees("5 题 · 总分 12");
        // Options are hit with touch instead of performClick, so the tap goes through the same hit
        // testing a finger would.
        touch(exactly("B"));
        tap("下一题");
        touch(exactly("A"));
        touch(exactly("C"));
        tap("下一题");
        touch(exactly("B"));
        tap("下一题");
        type("第 1 空", "ωr");
        // The answer card jumps straight to the fifth question without passing through the others.
        tap("答题卡");
        tap("5");
        sees("第 5 / 5 题");
        type("第 1 空", "不受外力的物体保持静止或匀速直线运动的参考系");
        tap("提交试卷");
        sees("已作答 5 / 5 题");
        tap("交卷");
        until("交卷成功");
        // YktServer must have recorded the paper as handed in, with a score of 8.0.
        assertEquals("8.0", YktServer.handedIn("8800001"));
    }

    @Test public void exam() {
        login();
        tap("作业");
        until("大学物理期中考试");
        tap("大学物理期中考试");
        until("5 题 · 已答 0 题");
        tapView(exactly("功"));
        tap("合外力为零时动量守恒");
        tap("合外力矩为零时角动量守恒");
        tapView(exactly("正确"));
        type("第 1 空", "9");
        type("写下你的答案", "T = 2π√(l/g)");
        until("进度已自动保存");
        sees("5 题 · 已答 5 题 · 剩余 ");
        // The two multiple-choice picks are saved to YktServer as a JSON array by the auto-save
        // alone, before anything is handed in.
        assertEquals("[\"A\",\"C\"]", YktServer.answer("9910002"));
        tap("保存并交卷");
        sees("已答 5 / 5 题");
        tap("交卷");
        until("交卷成功");
        assertEquals("80.0", YktServer.handedIn("9900001"));
    }

    @Test public void reminderThenLogOut() throws Exception {
        MainActivity a = open();
        register("雨课堂提醒");
        ykt();
        tap("作业");
        until("点开可在 App 内作答");
        tap("以后再说");                                           // exact alarms: not now
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // The count before saving lets the check see new alarms without depending on alarms set
        // earlier.
        int before = alarms.getScheduledAlarms().size();
        tap("设置截止提醒");
        touch(exactly("截止前 15 分钟"));
        tap("保存");
        assertEquals("已保存，按新设置提醒", toast());
        assertTrue(alarms.getScheduledAlarms().size() > before);
        alarms.peekNextScheduledAlarm().operation.send();        // the first alarm fires: the homework, 15 min ahead
        settle();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("作业：第一章作业", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("大学物理 B（上） · 还剩 "));
        backHome(a);
        tap("我的");
        tap("退出登录");
        tap("退出");
        // Logging out cancels every scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        backHome(a);
        sees("连接你的雨课堂账号");
    }
}
