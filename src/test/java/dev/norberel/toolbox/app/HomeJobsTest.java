/*
 * Drives MainActivity under Robolectric through the Drive helpers against the test server,
 * checking what the home cards do. The counts test posts entries and reads the counts endpoint. It
 * expects the cards to show those numbers, and to show the cached numbers while AppServer's class
 * lock is held. The 哈小工 test opens the page and follows its download link into a package-install
 * intent, then sends a plain download to a view intent. The behaviour score test adds, deletes,
 * undoes and clears entries, checking the total each time.
 */
package dev.norberel.toolbox.app;

import android.content.Intent;
import android.webkit.WebView;

import dev.norberel.toolbox.stubs.AppServer;
import dev.norberel.toolbox.stubs.RhinoWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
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

/** The home cards' jobs from the start: counts, 哈小工 and its APK, the behaviour score notebook. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test public void countsFromTheServerThenFromTheCache() {
        String t = Drive.token("计数同学");
        api("POST", "/api/teachers", "{\"name\":\"计数老师甲\"}", t);
        api("POST", "/api/courses", "{\"name\":\"计数课程甲\"}", t);
        Drive.start();
        Map<String, Object> c = api("GET", "/api/counts", null, null);
        assertEquals(Net.Json.str(c, "teachers", ""), Drive.after("老师评价"));
        assertEquals(Net.Json.str(c, "courses", ""), Drive.after("课程评价"));

        api("POST", "/api/teachers", "{\"name\":\"计数老师乙\"}", t);
        synchronized (AppServer.class) {                   // 服务器这会儿答不上来：先看到上次存下的数
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(Net.Json.str(c, "teachers", ""), Drive.after("老师评价"));
        }
        Drive.settle();
        // After settling, the card shows the server's new count, one above the cached one.
        assertEquals(String.valueOf(Net.Json.lng(c, "teachers", 0) + 1), Drive.after("老师评价"));
    }

    @Test public void haxiaogongPageAndItsApkInstall() throws Exception {
        MainActivity a = Drive.start();
        tap("哈小工");
        sees("哈小工");
        assertFalse(Drive.screen().contains("正在加载"));  // 页面已载入
        WebView wv = Drive.views(WebView.class).get(0);
        assertEquals("https://haxiaogong.online", shadowOf(wv).getLastLoadedUrl());

        ((RhinoWebView) Shadow.extract(wv)).clickLink("下载哈小工 App");
        Drive.settle();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals("没进安装界面：" + Drive.toast(), "application/vnd.android.package-archive", in.getType());
        // The APK is handed over through the app's FileProvider rather than as a raw file path.
        assertEquals("dev.norberel.toolbox.app.fileprovider", in.getData().getAuthority());
        // The APK is saved under update/ in the external files directory.
        try (ZipFile apk = new ZipFile(new File(a.getExternalFilesDir(null), "update/haxiaogong.apk"))) {
            assertNotNull(apk.getEntry("stand-in.txt"));
        }

        shadowOf(wv).getDownloadListener().onDownloadStart("https://site.example/books/schedule.pdf", "", "", "application/pdf", 0);
        Drive.settle();                                     // 普通文件：原名存下，按它的类型打开
        assertEquals("application/pdf", shadowOf(a).getNextStartedActivity().getType());
        assertTrue(new File(a.getExternalFilesDir(null), "update/schedule.pdf").length() > 0);
    }

    @Test public void behaviourScoreNotebook() {
        Drive.start();
        tap("日常行为分");
        sees("还没有记录");
        add("迎新志愿", "2");
        // A blank name is accepted, and its score still counts toward the total.
        add("", "1.5");
        sees("共 2 条记录");
        assertEquals("+3.5", total());

        tap("✕");                                          // 删掉最早的一条（在最下面），再撤销
        assertEquals("+1.5", total());
        assertFalse(Drive.screen().contains("迎新志愿"));
        tap("撤销");
        assertEquals("+3.5", total());
        sees("迎新志愿");

        Drive.up();
        // The card's total matches the notebook's, since the same entries survive leaving the
        // page.
        assertEquals("+3.5", Drive.after("日常行为分"));     // 首页卡片上的总分
        tap("日常行为分");
        tap("清空全部记录");
        tap("清空");
        assertEquals("0", total());

        tap("打开官方查分");
        sees("哈威日常行为分网站");
        assertFalse(Drive.screen().contains("这个页面打不开"));
        assertEquals("http://2ketang.hitwh.edu.cn/", shadowOf(Drive.views(WebView.class).get(0)).getLastLoadedUrl());
    }

    /**
     * Opens the form, fills the name and score boxes found by their hints, and submits.
     */
    private static void add(String name, String score) {
        tap("＋ 记一笔");
        Drive.type("比如：迎新志愿", name);
        Drive.type("2", score);                            // 分数框（提示是 2）
        tap("添加");
    }

    private static String total() { return Drive.after("当前总分"); }
}
