/*
 * Drives the lab platform end to end under Robolectric, the way a user would, through the shared
 * Drive helper: start MainActivity, tap visible text, type into hinted fields, let the UI settle
 * and read what is on screen. Each test begins at the home screen and reaches an experiment page
 * through openExp or the calculation tools through openTools. It then asserts on on-screen text,
 * toasts, the clipboard, started intents, MediaStore inserts and files written under the external
 * files dir. The private helpers at the bottom find views by their visible text rather than by id.
 * Native graphics mode is set so the exported PDF image, the long screenshot and the chart can be
 * decoded and compared pixel by pixel.
 */
package dev.norberel.toolbox.app;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.core.content.FileProvider;

import dev.norberel.toolbox.stubs.AppServer;
import dev.norberel.toolbox.stubs.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** 大物实验平台的用户任务，从首页开始，像用户一样点、填、看。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabJobsTest {

    // ---- 实验列表：浏览、搜索（名字、别名、拼音缩写）、分类、最近使用 ----
    @Test public void listSearchCategoriesRecent() {
        // The returned activity is kept so Drive.back can press back on it later in the test.
        MainActivity a = Drive.start();
        Drive.tap("大物实验平台");
        Drive.sees("15 个实验 · 填数字即时出结果");
        Drive.sees("惠斯通电桥测电阻");
        Drive.sees("Labview虚拟仪器入门");
        // Search matches pinyin initials, so ysml finds the 拉伸法测杨氏模量 row and drops the bridge
        // experiment.
        Drive.type("搜索实验", "ysml");
        Drive.sees("拉伸法测杨氏模量");
        hidden("惠斯通电桥测电阻");
        // Upper-case HST still finds 惠斯通电桥测电阻, so the abbreviation match ignores case.
        Drive.type("搜索实验", "HST");
        Drive.sees("惠斯通电桥测电阻");
        hidden("拉伸法测杨氏模量");
        // A plain substring of the name, 油滴, is enough to find 密立根油滴.
        Drive.type("搜索实验", "油滴");
        Drive.sees("密立根油滴");
        Drive.type("搜索实验", "量子");
        // When nothing matches, the empty message quotes the query back inside 「」.
        Drive.sees("没搜到「量子」");
        // The query is cleared first so that the category chips below are checked on their own,
        // not combined with a search.
        Drive.type("搜索实验", "");
        // tapExact targets the clickable chip whose whole text is 热学, not some longer text that
        // merely contains the word.
        tapExact("热学");
        Drive.sees("导热系数的测定");
        hidden("惠斯通电桥测电阻");
        // The 计算工具 row sits under its own 工具 category, so it disappears under 热学 and comes back
        // under 工具.
        hidden("计算工具");
        tapExact("工具");
        Drive.sees("计算工具");
        hidden("导热系数的测定");
        tapExact("全部");
        // Nothing has been opened yet in this test, so the list shows no recent section.
        hidden("最近使用");

        // Opening an experiment records it as recent. The two backs leave the page and the list,
        // so the platform entry is tapped again to rebuild the list.
        Drive.tap("声速的测定");
        Drive.back(a);
        Drive.back(a);
        Drive.tap("大物实验平台");
        // With a single recent entry, only a 继续 · shortcut to it is shown.
        Drive.sees("继续 · 声速的测定");
        Drive.tap("拉伸法测杨氏模量");
        Drive.back(a);
        Drive.back(a);
        Drive.tap("大物实验平台");
        // After a second experiment is opened, a 最近使用 section appears, and the 继续 · shortcut moves
        // to the newest entry instead of the earlier 声速的测定.
        Drive.sees("最近使用");
        hidden("继续 · 声速的测定");
        Drive.tap("继续 · 拉伸法测杨氏模量");
        Drive.sees("杨氏模量");
        // Finding a labelled input proves the shortcut landed on the experiment page itself and
        // not just a title.
        assertNotNull(field("L 钢丝原长 (m)"));
    }

    // ---- 草稿自动保存与恢复、复制结果、恢复默认；实验页端到端：改输入，结果跟着变 ----
    @Test public void draftRestoreCopyReset() {
        World.start();
        // The activity is built through its own ActivityController rather than Drive.start, so the
        // test can later pause, stop and destroy this same instance.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = app.get();
        Drive.settle();
        openExp("声速的测定");
        // 35.530 is the page's default frequency. v0 is the speed computed from the defaults.
        assertEquals("35.530", field("超声频率 f (kHz)").getText().toString());
        double v0 = number(value("驻波法声速 v"));
        field("超声频率 f (kHz)").setText("71.06");
        Drive.settle();
        // Doubling f from 35.530 to 71.06 must double the shown speed, so v scales linearly with
        // f. The 0.2 % tolerance absorbs the rounding of the displayed value.
        assertEquals(2 * v0, number(value("驻波法声速 v")), v0 * 0.002);
        // The autosave notice appears after an edit alone, with no save button pressed.
        Drive.sees("已保存到本机");

        Drive.tap("复制结果");
        String clip = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.startsWith("声速的测定\n"));
        // Each copied line is the label, a full-width colon and exactly the value shown on the
        // page.
        assertTrue(clip, clip.contains("驻波法声速 v：" + value("驻波法声速 v")));

        Drive.back(a);
        Drive.tap("声速的测定");
        // Reopening the page in the same activity brings back the edited frequency and says so.
        assertEquals("71.06", field("超声频率 f (kHz)").getText().toString());
        Drive.sees("已恢复上次填写");

        // The draft must survive the activity being destroyed and rebuilt, not just the page being
        // reopened.
        app.pause().stop().destroy();       // 关掉 App 再打开
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Drive.settle();
        openExp("声速的测定");
        assertEquals("71.06", field("超声频率 f (kHz)").getText().toString());
        // Resetting takes two taps: the banner link, then the 恢复默认 button it leads to.
        Drive.tap("点此用默认值");
        Drive.tap("恢复默认");
        assertEquals("已恢复默认数据", Drive.toast());
        assertEquals("35.530", field("超声频率 f (kHz)").getText().toString());
        // The defaults reproduce v0 to within 1e-9, so the reset restores every input and not only
        // the frequency.
        assertEquals(v0, number(value("驻波法声速 v")), 1e-9);

        Drive.back(a);
        Drive.tap("声速的测定");
        assertEquals("35.530", field("超声频率 f (kHz)").getText().toString());
        // Reopening after the reset shows the defaults with no restore banner, so the reset also
        // clears the saved draft.
        hidden("已恢复上次填写");
    }

    // ---- 所有曲线导出 A4 PDF，经 FileProvider 分享 ----
    @Test public void chartsToA4PdfShared() throws Exception {
        MainActivity a = Drive.start();
        openExp("声速的测定");
        Drive.tap("导出 A4");
        // started() skips any non-chooser intents. The real ACTION_SEND intent is wrapped inside
        // the chooser's EXTRA_INTENT.
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // read asserts that the stream URI is the FileProvider URI of 导出/声速的测定.pdf, then returns
        // the file's bytes.
        String pdf = read(a, send.getParcelableExtra(Intent.EXTRA_STREAM), "导出/声速的测定.pdf");
        assertTrue(pdf.startsWith("%PDF"));
        // A MediaBox of 595 × 842 points is the A4 page size in PDF units.
        assertTrue(pdf.contains("/Count 1 ") && pdf.contains("/MediaBox [0 0 595 842]"));   // 一张曲线，一页 A4
        // 曲线从页顶往下排：这唯一的一张落在上半页
        int at = pdf.indexOf("stream\n", pdf.indexOf("/DCTDecode")) + 7;
        // The page's image is the JPEG stream that follows the first /DCTDecode dictionary. The +7
        // skips the keyword "stream\n", and the slice stops before "\nendstream". ISO-8859-1 maps
        // each char back to exactly one byte, so the JPEG bytes come out unchanged.
        byte[] jpg = pdf.substring(at, pdf.indexOf("\nendstream", at)).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap page = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        int top = 0, bottom = 0;
        // A pixel whose low byte (the blue channel of the ARGB int) is under 128 counts as drawn.
        // The chart must leave marks in the top half of the page and none in the bottom half.
        for (int y = 0; y < page.getHeight(); y++)
            for (int x = 0; x < page.getWidth(); x++)
                if ((page.getPixel(x, y) & 0xFF) < 128) { if (y < page.getHeight() / 2) top++; else bottom++; }
        assertTrue(top > 0 && bottom == 0);
        // The export button is usable again after the export has finished.
        assertTrue(Drive.find("导出 A4").isEnabled());
    }

    // ---- 长截图：存到相册，或发给好友 ----
    @Test public void longScreenshotSavedAndShared() throws Exception {
        MainActivity a = Drive.start();
        openExp("声速的测定");
        // 相册（MediaStore）：插入得到 .../images/media/1、2，写进去的字节收在这里
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // Insert ids start at 1, so the save insert gets .../media/1, which is captured in saved,
        // and the later send insert gets .../media/2.
        cr.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        cr.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), new ByteArrayOutputStream());

        // Action 1 is the share icon. It opens a sheet that offers both 保存到相册 and 发送给好友.
        topAction(1);
        Drive.sees("将生成实验数据长图");
        Drive.tap("保存到相册");
        // The save completes after the tap returns, so the test polls the toast until it starts
        // with 长图已保存.
        Drive.until(() -> String.valueOf(Drive.toast()).startsWith("长图已保存"));
        assertEquals("长图已保存到相册（Pictures/哈威工具箱）", Drive.toast());
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("声速的测定.png", cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/哈威工具箱", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Bitmap shot = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // A "long" image here means taller than three times the window's decor view.
        assertTrue("a long image", shot.getHeight() > 3 * a.getWindow().getDecorView().getHeight());

        topAction(1);
        Drive.tap("发送给好友");
        // Sending also goes through MediaStore: the second insert, id 2, becomes EXTRA_STREAM, so
        // the image is shared by its gallery URI and not by a FileProvider URI.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- 课本 PDF 与实验课表：从网站下载，交给能打开 PDF 的应用 ----
    @Test public void textbookAndSchedulePdfs() throws Exception {
        MainActivity a = Drive.start();
        openExp("声速的测定");
        Drive.tap("课本 PDF");
        Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The downloaded book is stored under books/ in the external files dir and is served to
        // the viewer through the FileProvider URI that read checks.
        assertTrue(read(a, view.getData(), "books/声速的测定.pdf").contains("Textbook: sound"));
        Drive.sees("课本 PDF");

        Drive.back(a);
        Drive.tap("课表下载");
        view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The course schedule PDF goes to the same books/ directory as the textbooks.
        assertTrue(read(a, view.getData(), "books/2026秋季-实验课表.pdf").contains("Lab schedule"));
        Drive.sees("课表下载");
    }

    // ---- 板书图片：展开面板从网站加载，点图全屏 ----
    @Test public void boardImagesFullScreen() {
        Drive.start();
        openExp("声速的测定");
        Drive.tap("点击查看板书公式与原始数据");
        Drive.sees("板书公式");
        Drive.sees("原始数据记录表");
        Drive.sees("点图片可以全屏看细节");
        // Only ImageViews holding a 400 × 300 bitmap count, so this waits until both board images
        // have actually loaded from the site.
        Drive.until(() -> boards().size() == 2);
        ImageView first = boards().get(0);
        // The full-screen view opens as an extra window root. Counting the roots before the click
        // shows it opening, and then closing again when the large image is tapped.
        int windows = Drive.roots().size();
        first.performClick();
        Drive.settle();
        assertEquals(windows + 1, Drive.roots().size());
        List<ImageView> full = new ArrayList<>();
        images(Drive.roots().get(windows), full);
        // The full-screen image shows the same bitmap as the tapped thumbnail.
        assertEquals(bitmap(first), bitmap(full.get(0)));
        full.get(0).performClick();
        Drive.settle();
        assertEquals(windows, Drive.roots().size());
    }

    // ---- FAQ；从实验页提交反馈（要登录，在 App 里注册） ----
    @Test public void faqAndFeedbackFromPage() {
        MainActivity a = Drive.start();
        openExp("声速的测定");
        Drive.tap("怎么填 · FAQ");
        Drive.sees("怎么填 · 声速的测定");
        Drive.sees("1. 数字怎么填？");
        Drive.sees("5. 驻波法和相位法要都填吗？");
        Drive.back(a);

        Drive.tap("问题反馈");
        // The feedback box opens pre-filled with the experiment line. The box is found by that
        // text, and append adds the description after it.
        EditText body = (EditText) Drive.find("实验：声速的测定");
        body.append("相位法结果是空的");
        Drive.tap("提交反馈");
        // Submitting while logged out is refused with a toast that points to the 我的 tab.
        assertEquals("请先到「我的」登录", Drive.toast());

        // Three backs leave the feedback form, the experiment page and the list, returning to the
        // bottom tabs.
        Drive.back(a);
        Drive.back(a);
        Drive.back(a);
        Drive.tap("我的");
        tapExact("注册");
        Drive.type("昵称", "实验页反馈者");
        Drive.type("密码", "lab-secret");
        Drive.tap("注册并登录");
        assertTrue(Drive.toast(), Drive.toast().startsWith("注册成功"));

        Drive.tap("首页");
        openExp("声速的测定");
        Drive.tap("问题反馈");
        ((EditText) Drive.find("实验：声速的测定")).append("相位法结果是空的");
        Drive.tap("提交反馈");
        Drive.until(() -> "已收到，谢谢反馈".equals(Drive.toast()));
        // The newest entry on the server is this submission. It carries a header line, the
        // experiment line and the version line, then ends with the typed description.
        String got = AppServer.feedback().get(AppServer.feedback().size() - 1);
        assertTrue(got, got.startsWith("【实验反馈】\n实验：声速的测定\n版本：2.6.1\n"));
        assertTrue(got, got.endsWith("问题描述：相位法结果是空的"));
    }

    // ---- 平均值与不确定度 ----
    @Test public void toolMeanAndUncertainty() {
        openTools();
        Drive.tap("平均值与不确定度");
        Drive.type("在这里粘贴", "1.00 1.02 0.98 1.01 0.99");
        field("单位").setText("mm");
        field("Δ仪 仪器误差限").setText("0.02");
        Drive.settle();
        // x̄ = 1，S = √(0.001/4)，U_A = S/√5，U_B = 0.02/√3，U_C = √(U_A²+U_B²) = 0.01354 → 0.014
        assertEquals("5", value("N 数据个数"));
        assertEquals("= 0.015811", value("标准差 S"));
        assertEquals("= 0.007071", value("U_A"));
        assertEquals("= 0.011547", value("U_B"));
        // E = U_C / x̄ = 0.01354 / 1.000, which gives 1.35 %.
        assertEquals("= 1.35 %", value("相对误差 E"));
        // The mean is shown to the same three decimals as the rounded U_C of 0.014.
        Drive.sees("x = (1.000 ± 0.014) mm");
    }

    // ---- 线性拟合与拟合图 ----
    @Test public void toolLinearFitWithChart() {
        openTools();
        // The first LineChart on screen is the fit chart. It is drawn while still empty so the
        // later drawing can be compared with it.
        LineChart chart = (LineChart) first(LineChart.class);
        Bitmap empty = draw(chart);
        // The fit box is found by its example hint "1 2.1". Each line holds one x y pair.
        Drive.type("1 2.1", "1 2.1\n2 3.9\n3 6.2\n4 7.8");
        field("k 的单位").setText("N/m");
        Drive.settle();
        // k = (4·59.7 − 10·20)/20 = 1.94，b = (20 − 1.94·10)/4 = 0.15，s = √(0.082/2)，u_k = s/√5，u_b = s·√1.5
        Drive.sees("k = 1.94 ± 0.091 N/m\nb = 0.15 ± 0.25");
        Drive.sees("数据点数 n = 4");
        // sameAs compares pixels, so any drawn point or line makes the two bitmaps differ.
        assertFalse("the chart shows the points and the line", draw(chart).sameAs(empty));
    }

    // ---- 单位换算 ----
    @Test public void toolUnitConversion() {
        openTools();
        field("数值").setText("2.5");
        Drive.settle();
        // The default category converts m to cm: 2.5 m gives 250 cm.
        Drive.sees("2.5 m = 250 cm");
        Spinner cat = (Spinner) first(Spinner.class);
        cat.setSelection(6);               // 压强：Pa kPa MPa atm mmHg
        Drive.settle();
        List<Spinner> units = new ArrayList<>();
        // The spinners are collected in tree order: index 0 is the category and index 1 is the
        // unit converted from.
        collect(Drive.roots().get(0), Spinner.class, units);
        units.get(1).setSelection(3);      // 从 atm
        Drive.settle();
        // 2.5 atm × 101.325 kPa/atm = 253.3125 kPa.
        Drive.sees("2.5 atm = 253.3125 kPa");
    }

    // ---- 教室走法 ----
    @Test public void classroomRouteGuide() {
        Drive.start();
        Drive.tap("大物实验平台");
        // The lowercase room code h134 matches H134 and leaves only the route tool row.
        Drive.type("搜索实验", "h134");
        hidden("声速的测定\n");          // 只剩工具行，没有实验行
        Drive.tap("教室走法");
        Drive.sees("H134 · 声速的测定");
        Drive.sees("在 H134 教室做");
    }

    // ================= 小工具 =================

    private static void openExp(String name) {
        Drive.tap("大物实验平台");
        Drive.tap(name);
        // Waiting for the 计算结果 header shows that the experiment page has rendered before any field
        // is read.
        Drive.sees("计算结果");
    }

    private static void openTools() {
        Drive.start();
        Drive.tap("大物实验平台");
        // 计算工具 is a row in the lab list, so the list has to be opened first.
        Drive.tap("计算工具");
    }

    private static void hidden(String text) {
        // The whole screen dump goes into the failure message, so a failure shows what was
        // visible.
        assertFalse("\"" + text + "\" still shown in:\n" + Drive.screen(), Drive.screen().contains(text));
    }

    /** 点文字恰好是 text 的那个可点的字（分类 chip、底栏 tab 等）。 */
    private static void tapExact(String text) {
        for (TextView t : Drive.texts()) {
            // Only a clickable view whose entire text equals text is tapped, and the first such
            // view in Drive.texts() order wins.
            if (t.isClickable() && text.equals(t.getText().toString())) { t.performClick(); Drive.settle(); return; }
        }
        fail("no clickable \"" + text + "\" in:\n" + Drive.screen());
    }

    /** 标签旁边（或下面）的输入框。 */
    private static EditText field(String label) {
        // The search climbs ancestors from the label and asks ExpPage.inputIn for an input inside
        // each one. The nearest ancestor holding an input wins, so a label finds the input in its
        // own row before any input further away.
        View v = label(label);
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            EditText in = ExpPage.inputIn(v);
            if (in != null) return in;
        }
        throw new AssertionError("no field by " + label);
    }

    /** 结果行里标签右边的值。 */
    private static String value(String label) {
        ViewGroup row = (ViewGroup) label(label).getParent();
        // A result row is assumed to be the label's parent, with the value as its last child.
        return ((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString();
    }

    private static TextView label(String text) {
        // EditTexts are skipped because an input can contain the same text as a label.
        for (TextView t : Drive.texts()) if (!(t instanceof EditText) && text.equals(t.getText().toString())) return t;
        throw new AssertionError("no label \"" + text + "\" in:\n" + Drive.screen());
    }

    private static double number(String s) {
        // Takes the first signed decimal in a shown value, e.g. "= 0.015811" gives 0.015811. The
        // test fails if the value has no digits.
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(s);
        assertTrue(s, m.find());
        return Double.parseDouble(m.group());
    }

    /** 顶栏右侧第 id 个动作（1 分享图标，2 重置）。 */
    private static void topAction(int id) {
        List<ActionMenuItemView> items = new ArrayList<>();
        // Toolbar action items can sit in any window, so every root is searched before matching on
        // the menu item id.
        for (View r : Drive.roots()) collect(r, ActionMenuItemView.class, items);
        for (ActionMenuItemView item : items) {
            if (item.getItemData().getItemId() == id) { item.performClick(); Drive.settle(); return; }
        }
        fail("no top action " + id);
    }

    /** App 交给系统的下一个选择器（开头的通知权限请求不算）。 */
    private static Intent started() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent[] got = new Intent[1];
        // Each poll removes one started intent. Non-chooser intents are dropped this way, and the
        // array lets the lambda hand back the chooser it found.
        Drive.until(() -> (got[0] = app.getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(got[0].getAction()));
        return got[0];
    }

    /** content:// 地址是 FileProvider 给外部文件目录下 path 的地址；读出那个文件。 */
    private static String read(MainActivity a, Uri u, String path) throws Exception {
        File f = new File(a.getExternalFilesDir(null), path);
        // The URI must equal the one FileProvider builds for this file under the app's authority.
        // The bytes are decoded as ISO-8859-1 so that binary content maps one byte to one char.
        assertEquals(FileProvider.getUriForFile(a, "dev.norberel.toolbox.app.fileprovider", f), u);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static View first(Class<?> type) {
        List<View> out = new ArrayList<>();
        // collect walks each root depth-first, parents before children, so "first" means first in
        // tree order of the earliest root.
        for (View r : Drive.roots()) collect(r, type, out);
        assertFalse("no " + type.getSimpleName(), out.isEmpty());
        return out.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(View v, Class<?> type, List<T> out) {
        // The unchecked cast matches the type that isInstance has just checked.
        if (type.isInstance(v)) out.add((T) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** 已加载好的板书图（网站的占位图是 400×300）。 */
    private static List<ImageView> boards() {
        List<ImageView> out = new ArrayList<>();
        for (View r : Drive.roots()) images(r, out);
        return out;
    }

    private static void images(View root, List<ImageView> out) {
        List<ImageView> all = new ArrayList<>();
        collect(root, ImageView.class, all);
        for (ImageView iv : all) {
            Bitmap b = bitmap(iv);
            // The size filter keeps only loaded board images and skips icons and any other
            // ImageViews.
            if (b != null && b.getWidth() == 400 && b.getHeight() == 300) out.add(iv);
        }
    }

    private static Bitmap bitmap(ImageView iv) {
        Drawable d = iv.getDrawable();
        // Drawables that are not bitmaps give null, so they never pass the size filter.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static Bitmap draw(View v) {
        // The view must already be laid out: createBitmap throws on a width or height of zero.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
