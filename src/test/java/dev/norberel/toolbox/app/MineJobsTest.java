/*
 * Walks the 我的 tab the way a user would, from a fresh Drive.start before each test, against the
 * server run by the stubs package (World, AppServer). Accounts are made through the UI with the
 * shared Drive.PASSWORD, and every nickname starts with mj so that entries from other tests that
 * share the server's state stay apart. The step helpers at the bottom (register, login, logout,
 * admin, addTeacher, tapIn) each begin from a fixed tab or visible text, so tests can chain them.
 * Assertions read toasts, on-screen text, the clipboard, started intents, local files and
 * AppServer.feedback.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.test.platform.app.InstrumentationRegistry;

import dev.norberel.toolbox.stubs.AppServer;
import dev.norberel.toolbox.stubs.World;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static dev.norberel.toolbox.app.Drive.find;
import static dev.norberel.toolbox.app.Drive.screen;
import static dev.norberel.toolbox.app.Drive.sees;
import static dev.norberel.toolbox.app.Drive.settle;
import static dev.norberel.toolbox.app.Drive.tap;
import static dev.norberel.toolbox.app.Drive.toast;
import static dev.norberel.toolbox.app.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** 「我的」tab 的各项，从启动开始照用户的点法走，对着服务端替身。 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    private static final String PASS = Drive.PASSWORD;
    private MainActivity a;

    /**
     * Runs before every test, so a is always a freshly started activity.
     */
    @Before public void start() { a = Drive.start(); }

    @Test public void registerLogInLogOut() {
        register("mj注册者");
        sees("#0");
        logout();
        // After logging out, the tab shows the logged-out prompt in place of the account.
        sees("登录后可以写评价、加课程");
        tap("登录");
        type("昵称", "mj注册者");
        tap("登录");
        sees("昵称和密码都要填");                      // the page's own check, nothing sent
        type("密码", PASS);
        tap("登录");
        assertEquals("欢迎回来，mj注册者", toast());
        sees("退出登录");
    }

    @Test public void editProfile() throws Exception {
        register("mj改资料");
        tap("编辑资料 ›");
        type("昵称", "mj新昵称");
        tap("保存昵称");
        assertEquals("昵称已改为 mj新昵称", toast());
        type("当前密码", PASS);
        type("新密码", "mine-pass-2");
        tap("确认修改密码");
        assertEquals("密码已修改", toast());
        // the picker answers with a photo from the gallery
        tap("更换头像");
        // The picker launch is recorded with its request code, and that code routes the result
        // back to the avatar handler.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_AVATAR, pick.requestCode);
        // A 900 × 600 PNG whose halves are two colours stands in as the photo. Its bytes are
        // served for the content URI through the shadow ContentResolver.
        final byte[] photo = png(900, 600);
        Uri uri = Uri.parse("content://gallery/photo.png");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        // Delivers RESULT_OK with the gallery URI as data, the way a picker returns a photo.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        assertEquals("头像已更新", toast());
        assertTrue(Account.avatarFile(a).exists());
        sees("更换头像");                               // the profile page again
        // avatarVer turns positive once the upload has reached the server, so the test polls for
        // it.
        Drive.until(() -> Account.avatarVer(a) > 0);          // uploaded
        Drive.back(a);
        logout();                                       // the local photo goes too
        login("mj新昵称", "mine-pass-2");
        assertEquals("欢迎回来，mj新昵称", toast());
        addTeacher("mj头像老师");
        tap("＋ 写评价");
        tap("发表");
        Drive.until(() -> !roundImages().isEmpty());          // the review card shows the server's avatar (Avatars)
    }

    @Test public void contributionAndRanking() {
        register("mj贡献者");
        // Stopping the server around the tap makes both cards fail to load. The finally block
        // restarts it even if the tap throws, so later steps and tests still have a server.
        World.stop();
        try {
            tap("贡献值");
        } finally {
            World.start();
        }
        // Exactly two texts start with 加载失败：, one for each card.
        assertEquals(screen(), 2, startingWith("加载失败："));   // no cache, no server: both cards say so
        Drive.back(a);
        addTeacher("mj贡献老师");
        tap("＋ 写评价");
        tap("发表");                                    // a rating only
        Drive.back(a);
        Drive.back(a);
        addTeacher("mj贡献老师乙");                     // (enough to rank among the other tests' users)
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        tap("贡献值");
        sees("发评价 1 条");
        sees("添加老师/课程 2 个");
        sees("4.5");                                    // 1 day + 1.5 + 2
        // The row is two levels above the nickname text. The row holding the user's own nickname
        // gets this translucent background colour.
        View row = (View) find("mj贡献者").getParent().getParent();
        assertEquals(0x141A4E86, ((GradientDrawable) row.getBackground()).getColor().getDefaultColor());
    }

    @Test public void messages() {
        register("mj被回复");
        addTeacher("mj消息老师");
        tap("＋ 写评价");
        type("说说真实感受", "讲课清楚，作业适中");
        tap("发表");
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        logout();
        register("mj回复者");
        tap("首页");
        tap("老师评价");
        tap("mj消息老师");
        ViewGroup card = (ViewGroup) find("讲课清楚，作业适中").getParent();
        ((ViewGroup) card.getChildAt(0)).getChildAt(2).performClick();      // 有用
        settle();
        assertEquals("已点有用，作者会在消息里看到", toast());
        tapIn("讲课清楚，作业适中", "回复");
        type("说点什么", "同意，确实清楚");
        tap("发送");
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        logout();
        login("mj被回复", PASS);
        // The reply and the 有用 mark together make two new items for the review's author.
        tap("消息 · 2 条新回复");
        sees("回复了我的评价");
        sees("同意，确实清楚");
        sees("觉得我的评价有用");
        tap("点赞提醒");
        assertFalse(screen().contains("觉得我的评价有用"));
        tap("去看这条评价 ›");
        sees("mj消息老师");
        sees("同意，确实清楚");
    }

    @Test public void feedbackWithDiagnostics() {
        tap("大物实验平台");
        // Opening the experiment logs "open wheatstone", which the copied diagnostics must
        // contain.
        tap("惠斯通电桥测电阻");
        Drive.back(a);
        Drive.back(a);
        register("mj反馈者");
        tap("意见反馈");
        tap("复制本机诊断信息");
        String clip = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.contains("版本 2.6.1") && clip.contains("open wheatstone"));
        type("写点什么", "mj：导出图表时想选尺寸");
        tap("提交反馈");
        assertEquals("已收到，谢谢反馈", toast());
        // Feedback from the mine tab reaches the server as the typed text exactly, with no header
        // added.
        assertTrue(AppServer.feedback().contains("mj：导出图表时想选尺寸"));
    }

    @Test public void myReviews() {
        register("mj评价者");
        addTeacher("mj我的老师");
        tap("＋ 写评价");
        type("说说真实感受", "上课有趣，给分公道");
        tap("发表");
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        tap("我的评价");
        sees("老师评价 1");
        sees("已发布");
        tap("上课有趣，给分公道");
        sees("✎ 修改评价");
    }

    @Test public void myAddedCourses() {
        register("mj加课者");
        tap("首页");
        tap("课程评价");
        tap("添加课程");
        type("课程名", "mj添加的课程");
        type("课时", "48");
        tap("添加");
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        tap("我添加的课程");
        sees("48 课时");
        tap("mj添加的课程");
        sees("＋ 写评价");
    }

    @Test public void downloads() throws Exception {
        File dir = new File(a.getExternalFilesDir(null), "课件/大学物理");
        // mkdirs must return true, so the folder did not exist before. Both files are written as
        // 2048 zero bytes.
        assertTrue(dir.mkdirs());
        File pdf = new File(dir, "第1讲.pdf"), zip = new File(dir, "课件合集.zip");
        for (File f : new File[]{pdf, zip}) try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[2048]); }
        register("mj下载者");
        tap("下载管理");
        sees("课件合集.zip");
        tap("第1讲.pdf");
        // The file opens through a chooser whose inner VIEW intent carries a FileProvider URI.
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("dev.norberel.toolbox.app.fileprovider", view.getData().getAuthority());
        tapIn("课件合集.zip", "删除");
        // The second tap on 删除 confirms the delete.
        tap("删除");
        assertEquals("已删除", toast());
        assertFalse(zip.exists());
        assertFalse(screen().contains("课件合集.zip"));
        sees("第1讲.pdf");
    }

    @Test public void networkSelfCheck() {
        tap("我的");
        tap("关于与致谢");
        tap("网络自检");
        // The wait ends once the page reports all three checks as passing, and each of the three
        // then shows HTTP 200.
        Drive.until(() -> screen().contains("三项都通"));
        assertEquals(3, startingWith("通过 · HTTP 200"));
    }

    @Test public void helpAndFaq() {
        tap("我的");
        tap("使用说明与常见问题");
        sees("使用说明");
        sees("Q：怎么更新 App？");
    }

    @Test public void aboutThanksChangelog() {
        tap("我的");
        tap("关于与致谢");
        sees("感谢以下同学的支持");
        tap("检查更新");
        sees("发现新版本 2.7.0");
        tap("知道了");
        tap("更新日志");
        sees("新增：实验数据云同步");
        sees("2.6.1");
    }

    @Test public void appreciation() {
        register("mj赞赏者");
        tap("支持一下作者吧~");
        sees("赞赏完全自愿");
        boolean qr = false;
        // The Robolectric drawable shadow reports which resource a drawable was created from,
        // which identifies the QR image.
        for (ImageView v : Drive.views(ImageView.class)) qr |= v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.appreciate_qr;
        assertTrue(qr);
    }

    @Test public void adminDashboard() {
        admin();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);    // away and back: Stats.ping
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        settle();
        tap("数据看板");
        sees("注册总数");
        // The number above the App label, the first child of its parent, must be non-zero after
        // the resume.
        assertNotEquals("0", ((TextView) ((ViewGroup) find("App").getParent()).getChildAt(0)).getText().toString());
        // a day without users: its bar is 0.04 of the track, not the whole track
        String day = LocalDate.now(ZoneId.of("Asia/Shanghai")).minusDays(29).toString().substring(5);
        View root = a.getWindow().getDecorView();
        // The views have no widths until they are measured and laid out, so the decor view is
        // sized to 720 × 1280 before any width is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ViewGroup track = (ViewGroup) ((ViewGroup) find(day).getParent()).getChildAt(1);
        // A one-pixel tolerance covers the rounding of the bar's width.
        assertEquals(0.04 * track.getWidth(), track.getChildAt(0).getWidth(), 1.0);
    }

    @Test public void adminMembers() {
        register("mj成员甲");
        logout();
        register("mj成员乙");
        logout();
        admin();
        tap("成员管理");
        type("搜索昵称或编号", "mj成员甲");
        tap("重置密码");
        type("新密码", "reset-pass-8");
        tap("确定");
        assertEquals("密码已重置", toast());
        type("搜索昵称或编号", "mj成员乙");
        // tapIn presses the row's 删除, and the next tap confirms it.
        tapIn("mj成员乙", "删除");
        tap("删除");
        assertEquals("已删除", toast());
        assertFalse(screen().contains("mj成员乙"));
        Drive.back(a);
        logout();
        // The reset password must now work for the first member.
        login("mj成员甲", "reset-pass-8");
        assertEquals("欢迎回来，mj成员甲", toast());
    }

    @Test public void adminFeedbackBox() {
        register("mj提意见");
        addTeacher("mj举报老师");
        tap("＋ 写评价");
        type("说说真实感受", "这条评价会被举报");
        tap("发表");
        tapIn("这条评价会被举报", "举报");
        type("说明一下理由", "mj测试举报");
        tap("发送");
        Drive.back(a);
        Drive.back(a);
        tap("我的");
        tap("意见反馈");
        type("写点什么", "mj希望加夜间模式");
        tap("提交反馈");
        Drive.back(a);
        logout();
        admin();
        tap("反馈箱");
        // Each award or action is pressed on the row first, then confirmed by a second tap with
        // the same label.
        tapIn("mj希望加夜间模式", "加 2 分");
        tap("加 2 分");
        assertEquals("已加 2 分", toast());
        tapIn("mj希望加夜间模式", "回复");
        type("用户会在消息里收到你的回复", "收到，已排期");
        tap("发送");
        tapIn("理由：mj测试举报", "加 1.5 分");
        tap("加 1.5 分");
        tapIn("理由：mj测试举报", "已处理");
        assertEquals("已标记处理", toast());
        // Marking the report as handled removes it from the box.
        assertFalse(screen().contains("mj测试举报"));
        Drive.back(a);
        logout();
        // the author reads the answer, replies again and sees the points
        login("mj提意见", PASS);
        tap("消息 · 1 条新回复");
        sees("管理员回复了你的反馈");
        sees("收到，已排期");
        tap("↩ 继续回复");
        type("管理员会在反馈箱里看到你的补充", "谢谢！");
        tap("发送");
        assertEquals("已回复，管理员会看到", toast());
        Drive.back(a);
        tap("贡献值");
        // The feedback's 2 points plus the report's 1.5 make the +3.5 shown.
        sees("+3.5");
        Drive.back(a);
        logout();
        admin();
        tap("反馈箱");
        // The user's follow-up reply shows up in the box as 用户追问.
        sees("用户追问");
        tapIn("mj希望加夜间模式", "已处理，删除");
        assertEquals("已删除", toast());
        assertFalse(screen().contains("mj希望加夜间模式"));
    }

    // ---- steps ----

    /** Registers nick from the mine tab's root; the tab then shows nick. */
    private static void register(String nick) {
        // Starts from the 我的 tab and ends only once the new nickname is visible.
        tap("我的");
        tap("注册");
        type("昵称", nick);
        type("密码", PASS);
        tap("注册并登录");
        sees(nick);
    }

    private static void login(String nick, String pass) {
        tap("我的");
        tap("登录");
        type("昵称", nick);
        type("密码", pass);
        tap("登录");
    }

    private static void logout() {
        tap("退出登录");
        tap("退出");
    }

    /** Logs in as the stand-in's admin, who registers first if there is none yet. */
    private static void admin() {
        // The admin nickname comes from the server settings. A register attempt answered with
        // 昵称已被占用 means an earlier test has already registered it, so the helper logs in with the
        // same password instead.
        String nick = World.setting("admin.nickname");
        tap("我的");
        tap("注册");
        type("昵称", nick);
        type("密码", PASS);
        tap("注册并登录");
        if (screen().contains("昵称已被占用")) {
            tap("已有账号？去登录");
            type("昵称", nick);
            type("密码", PASS);
            tap("登录");
        }
        // Seeing 数据看板 confirms that the logged-in account has admin rights.
        sees("数据看板");
    }

    /** From the home tab: 老师评价 → 添加老师; its page opens. */
    private static void addTeacher(String name) {
        tap("首页");
        tap("老师评价");
        tap("添加老师");
        type("姓名", name);
        tap("添加");
        sees("＋ 写评价");
    }

    /** Taps label in the nearest block around the view showing anchor (e.g. a card's own button). */
    private static void tapIn(String anchor, String label) {
        // Climbs from the anchor one ancestor at a time and searches each subtree for label, so
        // the nearest enclosing block wins. A matching text is then climbed to its first clickable
        // ancestor, such as the button that wraps it.
        for (View v = find(anchor); v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            View hit = find(v, label);
            if (hit == null) continue;
            while (!hit.isClickable()) hit = (View) hit.getParent();
            hit.performClick();
            settle();
            return;
        }
        fail("no \"" + label + "\" near \"" + anchor + "\" in:\n" + screen());
    }

    private static int startingWith(String prefix) {
        int n = 0;
        // Counts every on-screen text that begins with prefix, not just the first one.
        for (TextView t : Drive.texts()) if (t.getText().toString().startsWith(prefix)) n++;
        return n;
    }

    private static List<ImageView> roundImages() {
        List<ImageView> out = new ArrayList<>();
        // Rounded bitmap drawables are how avatar images are shown, so finding one means an avatar
        // has loaded.
        for (ImageView v : Drive.views(ImageView.class)) if (v.getDrawable() instanceof RoundedBitmapDrawable) out.add(v);
        return out;
    }

    private static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The left half is one colour and the right half another, so the picture is not a single
        // flat colour.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, x < w / 2 ? 0x3E8BD8 : 0xF6AD1F);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
