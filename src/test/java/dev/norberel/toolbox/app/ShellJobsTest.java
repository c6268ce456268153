/*
 * Runs the app shell from launch: bottom tabs, the top bar and its back arrow, the back-key stack
 * with its press-twice exit, the crash report offered on a later start, the update offer with APK
 * download, the count badge on the 我的 tab, and syncing drafts between two logins of one account.
 * Static fields that live for a whole process are reset through reflection, so each test starts as
 * a new process would. Server data is seeded with Drive.api and World, and time-based steps
 * advance the main looper clock.
 */
package dev.norberel.toolbox.app;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;

import dev.norberel.toolbox.stubs.AppServer;
import dev.norberel.toolbox.stubs.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static dev.norberel.toolbox.app.Drive.api;
import static dev.norberel.toolbox.app.Drive.sees;
import static dev.norberel.toolbox.app.Drive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's jobs from the start: tabs, top bar and back key; crash report; update check; the 我的 badge; draft sync. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Throws when no toolbar is on screen, so it is only called on pages that have one.
     */
    private static MaterialToolbar bar() { return Drive.views(MaterialToolbar.class).get(0); }   // 只开了一个 Activity

    /** The number on the 我的 tab, "" when it shows none. */
    private static String badge() {
        for (TextView t : Drive.texts()) {
            boolean inPill = false;
            // Walks every ancestor up to the first non-View parent; |= keeps the flag once any
            // ancestor is the bottom pill.
            for (Object p = t.getParent(); p instanceof View; p = ((View) p).getParent()) inPill |= p instanceof Ui.BottomPill;
            // The first all-digit text inside the pill is taken as the badge.
            if (inPill && t.getText().toString().matches("\\d+")) return t.getText().toString();
        }
        return "";
    }

    @Test public void tabsTopBarAndBackKey() {
        MainActivity a = Drive.start();
        sees("今天想做点什么？");
        assertTrue(Drive.views(MaterialToolbar.class).isEmpty()); // 首页没有顶栏
        tap("我的");
        sees("登录后可以写评价");
        tap("首页");
        sees("今天想做点什么？");

        tap("大物实验平台");
        assertEquals("实验", bar().getTitle().toString());
        assertNotNull(bar().getNavigationIcon());
        tap("惠斯通电桥测电阻");
        assertEquals("惠斯通电桥测电阻", bar().getTitle().toString());
        tap("重置");                                        // 右上动作
        sees("本页所有输入将恢复为初始值");
        tap("取消");

        Drive.up();                                         // 返回箭头
        assertEquals("实验", bar().getTitle().toString());
        Drive.back(a);                                      // 页面栈
        sees("今天想做点什么？");
        assertTrue(Drive.views(MaterialToolbar.class).isEmpty());
        tap("我的");
        Drive.back(a);                                      // 回首页 tab
        sees("今天想做点什么？");
        Drive.back(a);
        // The first back on the home tab only warns; the second finishes the activity.
        assertEquals("再按一次退出", Drive.toast());
        assertFalse(a.isFinishing());
        Drive.back(a);
        assertTrue(a.isFinishing());
    }

    @Test public void crashIsOfferedAsFeedbackOnTheNextStart() throws Exception {
        // 新进程：钩子装在这次的 Activity 上（同一 JVM 里前面的测试已装过一个，文件目录是那次的）
        ReflectionHelpers.setStaticField(CrashHook.class, "installed", false);
        Thread.setDefaultUncaughtExceptionHandler(null);
        Drive.start();
        // The thread dies with an uncaught exception for the hook to record, and join waits until
        // that has happened.
        Thread t = new Thread(() -> { throw new IllegalStateException("测试里的崩溃"); }, "worker");
        t.start();
        t.join();

        Drive.start();                                      // 下次启动，没登录：先留着不问
        assertFalse(Drive.screen().contains("上次异常退出"));
        Drive.login("崩溃同学");
        Drive.start();
        sees("上次异常退出");
        tap("发送");
        String last = AppServer.feedback().get(AppServer.feedback().size() - 1);
        // The report is tagged 【崩溃】 and carries the exception class and message.
        assertTrue(last, last.startsWith("【崩溃】v2.6.1 "));
        assertTrue(last, last.contains("IllegalStateException: 测试里的崩溃"));
        Drive.start();
        assertFalse(Drive.screen().contains("上次异常退出")); // 只问一次
    }

    @Test public void updateOfferedOnResumeAndFromAbout_downloadStartsTheInstaller() throws Exception {
        ReflectionHelpers.setStaticField(Version.class, "lastAutoCheck", 0L); // 新进程
        MainActivity a = Drive.start();
        // Resuming with the auto-check time reset offers the version the server's setting names.
        sees("发现新版本 " + World.setting("site.version"));
        sees("新增：实验数据云同步");
        tap("知道了");

        tap("我的");
        tap("关于与致谢");
        sees("2.7.0");
        tap("检查更新");
        sees("发现新版本 2.7.0");
        tap("下载安装包");
        // The download ends by starting an ACTION_VIEW intent with the APK MIME type through the
        // app's FileProvider authority.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        assertEquals(in + " " + Drive.toast(), "application/vnd.android.package-archive", in.getType());
        assertEquals("dev.norberel.toolbox.app.fileprovider", in.getData().getAuthority());
        // The file saved under update/ in the external files directory must open as a zip archive.
        try (ZipFile apk = new ZipFile(new File(a.getExternalFilesDir(null), "update/哈威工具箱-2.7.0.apk"))) {
            assertNotNull(apk.getEntry("stand-in.txt"));
        }
    }

    @Test public void mineBadgeCountsUnreadAndAdminWork() {
        String admin = World.setting("admin.nickname");
        String at = Drive.token(admin), bt = Drive.token("角标路人");
        // The admin writes a teacher and a review; the second user then likes, replies, reports
        // and sends feedback, giving the admin unread notifications and pending admin work.
        Object tid = api("POST", "/api/teachers", "{\"name\":\"角标老师\"}", at).get("id");
        Object rid = api("POST", "/api/reviews", "{\"teacher_id\":" + tid + ",\"rating\":4,\"body\":\"讲得很清楚的老师\"}", at).get("id");
        api("POST", "/api/reviews/" + rid + "/like", null, bt);
        api("POST", "/api/replies", "{\"review_id\":" + rid + ",\"body\":\"同意\"}", bt);
        api("POST", "/api/reports", "{\"review_id\":" + rid + ",\"reason\":\"测试举报\"}", bt);
        api("POST", "/api/feedback", "{\"body\":\"角标反馈\"}", bt);
        Map<String, Object> pending = api("GET", "/api/badge", null, at);
        long adminWork = Net.Json.lng(pending, "feedback", 0) + Net.Json.lng(pending, "reports", 0);
        int unread = Net.Json.arr(api("GET", "/api/notifications", null, at), "items").size();
        // Lower bounds only, since the badge checks below use whatever counts the server reports.
        assertTrue(unread >= 2 && adminWork >= 2);

        Drive.start();
        assertEquals("", badge());
        Drive.login(admin);
        tap("首页");
        // Logged in, the badge is unread plus admin work; after reading the messages only admin
        // work remains.
        assertEquals(String.valueOf(unread + adminWork), badge());
        tap("我的");
        tap("消息");                                        // 读过消息
        Drive.up();
        assertEquals(String.valueOf(adminWork), badge());
    }

    @Test public void draftsSyncBetweenTwoLoginsOfOneAccount() throws Exception {
        Drive.start();
        Drive.login("同步同学");
        // A second token for the same nickname acts as the account's other device.
        String other = Drive.token("同步同学");           // 同一账号在另一台设备上登录
        tap("首页");
        tap("大物实验平台");
        tap("惠斯通电桥测电阻");

        long now = System.currentTimeMillis();
        // The other device writes revision 1 with W_b 0.07; pause and resume pull it into the open
        // page.
        api("PUT", "/api/data", "{\"items\":[{\"kind\":\"exp\",\"key\":\"exp.wheatstone\",\"value\":\"{\\\"W_b\\\":\\\"0.07\\\"}\","
                + "\"rev\":1,\"updated_at\":" + now + ",\"deleted\":false}]}", other);
        Drive.app.pause().resume();                         // 回到前台：拉取，并进打开的页面
        Drive.settle();
        assertTrue(Drive.views(EditText.class).stream().anyMatch(e -> e.getText().toString().equals("0.07")));

        Drive.type("525.3", "530.1");
        // Advancing 3 seconds passes the 2-second idle delay, so the local edit is pushed and the
        // server value holds both the pulled W_b and the typed W1_R0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // 停手 2 秒后推送
        Drive.settle();
        List<Object> items = Net.Json.arr(api("GET", "/api/data?since=0", null, other), "items");
        String value = Net.Json.str(Net.Json.obj(items.get(0)), "value", "");
        assertTrue(value, value.contains("\"W1_R0\":\"530.1\"") && value.contains("\"W_b\":\"0.07\""));

        api("PUT", "/api/data", "{\"items\":[{\"kind\":\"exp\",\"key\":\"exp.wheatstone\",\"value\":\"{\\\"W_b\\\":\\\"0.08\\\"}\","
                + "\"rev\":2,\"updated_at\":" + System.currentTimeMillis() + ",\"deleted\":false}]}", other);
        // markInput makes the next pull keep the open page as typed; setting lastInputAt to 0 then
        // makes the input count as old, so the following resume applies revision 2's 0.08.
        DataSync.markInput();                               // 正在输入：这一轮先不覆盖
        Drive.app.pause().resume();
        Drive.settle();
        ReflectionHelpers.setStaticField(DataSync.class, "lastInputAt", 0L); // 停手 5 秒后再回到前台
        Drive.app.pause().resume();
        Drive.settle();
        assertTrue(Drive.views(EditText.class).stream().anyMatch(e -> e.getText().toString().equals("0.08")));
    }
}
