/*
 * Hosts every screen of the app inside one Activity, with its own page stack instead of one
 * Activity per screen. push, replace and pop all route through apply(), which swaps the page view
 * into the content frame and syncs the toolbar title, back icon, right-hand actions and bottom
 * pill to that Page's flags. switchTab and refreshTab clear the stack and rebuild a tab's root
 * page. DataSync.unwatch() is called before every page change. The Activity also runs the image
 * pickers, decodes and saves the avatar, keeps the "mine" badge current, and builds the home page
 * cards.
 */
package dev.norberel.toolbox.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Map;

/*
 * 主 Activity: 自己维护页面栈, 顶部用 MaterialToolbar, 底部是浮动胶囊导航.
 *
 * 根布局结构:
 *   FrameLayout (root)
 *     LinearLayout (vertical)
 *       LinearLayout (topBarBox) 包着 MaterialToolbar: 标题 + 返回按钮 + 右上动作
 *       FrameLayout (content): 页面容器
 *     View (bottomBox, gravity=bottom): Ui.bottomBar() 浮动胶囊
 */
public class MainActivity extends Activity {
    /** 页面栈: 存放当前页之下的页面 */
    private final ArrayDeque<Page> stack = new ArrayDeque<>();
    /**
     * Holds only the current page's view; apply() empties it before adding the next one.
     */
    private FrameLayout content;
    /** 顶部 LinearLayout 包装, 容纳 toolbar; page.chrome 时显示 */
    private LinearLayout topBarBox;
    /** 底部胶囊容器, gravity=bottom, 内含 Ui.bottomBar 的 BottomPill */
    private View bottomBox;
    /** 顶部栏 */
    private MaterialToolbar bar;
    /** 当前显示的页面 */
    private Page current;
    /** 当前 tab */
    private int tab = 0;
    /**
     * The BottomPill taken as the first child of bottomBox in onCreate; it is null before that, so
     * switchTab and refreshMineBadge check it first.
     */
    private Ui.BottomPill nav;
    /**
     * Shared tinted back icon, built in buildTopBar. If the resource lookup returns null, pages
     * with back set show no navigation icon.
     */
    private Drawable backDrawable;
    /** 连续按两次返回键退出 App 的计时 */
    private long lastBackAt = 0;
    /** 快速连点 TAB 时只处理第一次, 避免两个 tab 的页面同时往同一根栈里 push */
    private boolean switchingTab;

    /** 底栏 tab 序号 */
    public static final int TAB_HOME = 0, TAB_MINE = 1;

    /** 选图请求码: 头像 / 雨课堂图片 */
    public static final int REQ_AVATAR = 9101;
    /**
     * onActivityResult dispatches only on these two codes; any other request code is ignored
     * there.
     */
    public static final int REQ_YKT_IMG = 9102;

    // 每个进程只弹一次系统通知权限 (33+ 才生效): 用户点"拒绝"也不再打扰
    private boolean askedNotif;

    /**
     * The order matters: the network layer and the expiry callback come first, then the views, and
     * switchTab comes last because apply() needs content, topBarBox and bar to exist.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Must come first, because the expiry callback below and refreshMineBadge (reached through
        // switchTab at the end of onCreate) both go through Net.
        Net.init(this);                              // 最早初始化网络层
        // 登录过期回调: 刷新首页/我的页或角标, 提示一次
        Net.setAuthExpired(new Net.AuthExpired() { @Override public void onExpired() {
            // The callback can fire after the Activity has started finishing, so it returns early
            // to avoid touching its views.
            if (isFinishing()) return;                  // 页面已经销毁了, 不弹了
            Ui.toast(MainActivity.this, "登录已过期，请重新登录");
            // An empty stack means a tab root is showing, so rebuilding it is harmless. On a leaf
            // page a rebuild would throw away the page the user is on.
            if (stack.isEmpty()) refreshTab();          // 在 tab 首页: 整页重绘
            else refreshMineBadge();                    // 叶子页: 当前页留着, 只刷角标
        } });
        CrashHook.install(this);                         // 尽早装崩溃兜底
        CrashHook.checkReport(this);                    // 检查上次的崩溃报告
        // Root and content share one background colour, so any area not covered by content looks
        // the same.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFEDF1F8);

        LinearLayout col = Ui.column(this);
        topBarBox = buildTopBar();                         // topBarBox: 包装顶部栏, 由 apply() 控制显隐
        col.addView(topBarBox, new LinearLayout.LayoutParams(-1, -2));
        content = new FrameLayout(this);
        content.setBackgroundColor(0xFFEDF1F8);
        // Zero height with weight 1 gives content all the vertical space left under the top bar.
        col.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // The pill is added to root, not to the column, so it floats over content. This is why
        // apply() adds bottom padding to ScrollView pages.
        bottomBox = Ui.bottomBar(this, tab, new Ui.ChipCb() {
            @Override public void pick(int id) { switchTab(id); }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.BOTTOM;
        root.addView(bottomBox, lp);
        // Assumes Ui.bottomBar returns a ViewGroup whose first child is the BottomPill; any other
        // shape fails here with a ClassCastException.
        nav = (Ui.BottomPill) ((ViewGroup) bottomBox).getChildAt(0);

        setContentView(root);
        switchTab(TAB_HOME);
    }

    /**
     * Runs on every return to the foreground, including the first start right after onCreate, so
     * each call in this list must tolerate repeats.
     */
    @Override protected void onResume() {
        super.onResume();
        Version.autoCheck(this);       // 版本检查
        DataSync.onResume(this);       // 数据同步
        Stats.ping(this);               // 使用统计
        askNotificationPermission();    // 本机通知需要通知权限 (Android 13+)
        YktReminder.restore(this);      // 恢复雨课堂提醒
        refreshMineBadge();            // 回前台就刷新一次角标
    }

    /**
     * 底栏"我的"角标 = 未读消息数 + (管理员) 待处理的反馈数与举报数.
     * 前者走 MsgPage.unreadCount(), 后者走 /api/badge; 失败都不弹 toast.
     */
    public void refreshMineBadge() {
        // Copies the field into a final local so both async callbacks update the same pill.
        final Ui.BottomPill p = nav;
        if (p == null) return;
        if (!Account.loggedIn(this)) { p.setBadge(TAB_MINE, 0); return; }
        // One-element arrays act as mutable slots the anonymous callbacks can write to. Each reply
        // fills its own slot and re-applies the sum, so whichever reply arrives last shows the
        // full total. Example: 3 unread messages, then an admin reply of feedback 2 and reports 1,
        // gives a badge of 6.
        final int[] msgN = {0}, admN = {0};
        final Runnable[] apply = {new Runnable() { @Override public void run() {
            // Only checks that the pill is still attached; the slots are read at run time, so it
            // always shows the latest sum.
            if (!p.isAttachedToWindow()) return;                // 请求回来时底栏可能已不在界面上
            p.setBadge(TAB_MINE, msgN[0] + admN[0]);
        } }};
        MsgPage.unreadCount(this, new MsgPage.UnreadCb() { @Override public void ok(int n) {
            msgN[0] = n;
            runOnUiThread(apply[0]);
        } });
        // Non-admins stop here, so their badge is the unread message count alone.
        if (!Account.isAdmin(this)) return;
        // 管理员额外拉取待处理数; 失败了也不影响消息那份角标
        Net.call("GET", "/api/badge", null, Account.token(this), new Net.Cb() {
            @Override public void ok(Object o) {
                Map<String, Object> m = Net.Json.obj(o);
                // A missing key counts as 0, so a partial reply still adds up correctly.
                admN[0] = (int) Net.Json.num(m, "feedback", 0) + (int) Net.Json.num(m, "reports", 0);
                runOnUiThread(apply[0]);
            } @Override public void fail(String msg) { /* 忽略 */ }
        });
    }

    /**
     * Android 13+ 运行时申请通知权限. 每个进程只弹一次; 已授权或低版本就什么都不做.
     * requestPermissions() 需要 Activity, 所以放在 onResume() 里触发.
     */
    private void askNotificationPermission() {
        // askedNotif is set on both paths below, so after one check or request in this process,
        // later resumes do nothing, even if the user denied.
        if (askedNotif || Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) { askedNotif = true; return; }
        askedNotif = true;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9201);
    }

    @Override protected void onPause() {             // 移出前台
        super.onPause();
        DataSync.onPause(this);
        // Runs in onPause so cookies are written out before the process can be killed in the
        // background.
        WebPage.flushCookies();                       // 网页 cookie 落盘
    }

    /**
     * Stops data watching and releases both web instances before the Activity is torn down.
     */
    @Override protected void onDestroy() {
        DataSync.unwatch();
        YktWeb.release(this);                          // 释放雨课堂网页实例
        YktExamWeb.release(this);                      // 在线答题的网页实例也一起释放
        super.onDestroy();
    }

    /**
     * 顶部栏: 白底 LinearLayout 包着 MaterialToolbar, 带返回图标和微投影.
     */
    private LinearLayout buildTopBar() {
        // Stores the toolbar in the bar field that apply() and setupTopRight use, so this must run
        // before the first apply().
        bar = new MaterialToolbar(this);
        // 背景加细描边: 白色 toolbar 浮在页面上要有边界
        bar.setBackground(AppCompatResources.getDrawable(this, R.drawable.stroke_card_top));
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 56)));
        bar.setTitleTextAppearance(this, R.style.ToolbarTitle);
        bar.setTitleTextColor(0xFF16202F);
        // 左 8dp / 右 12dp 内边距
        bar.setContentInsetsAbsolute(Ui.dp(this, 8), Ui.dp(this, 12));
        // 返回图标: mutate 后着色, 所有页面共用这一份
        backDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_back);
        if (backDrawable != null) {
            // mutate() gives this drawable its own state, so the tint does not change other users
            // of the same icon resource.
            backDrawable = backDrawable.mutate();
            DrawableCompat.setTint(backDrawable, 0xFF2B6CB0);
        }
        // The return value of pop() is ignored here; the button is only visible on pages with back
        // set, which normally have something to pop.
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pop(); }
        });
        final LinearLayout wrap = Ui.column(this);
        wrap.setBackgroundColor(0xFFFFFFFF);
        // The elevation is set on the white wrapper, not on the toolbar, so the shadow falls below
        // the whole top bar.
        wrap.setElevation(Ui.dp(this, 4));   // 顶栏微投影
        wrap.addView(bar);
        return wrap;
    }

    /** 切换到另一个首页 tab: 清空栈 / 更新选中态 / 显示对应首页. */
    public void switchTab(int t) {
        // 防重入
        if (switchingTab) return;
        // The flag drops a nested or repeated call while a switch is running; the finally block
        // clears it even if building the page throws.
        switchingTab = true;
        try {
            // Clearing the stack discards every page under the current one. Setting current to
            // null stops the old page from being saved by a later push.
            stack.clear(); current = null;
            DataSync.unwatch();
            tab = t;
            if (nav != null) nav.setSelected(t);
            // Any id other than TAB_HOME shows the mine page.
            apply(t == TAB_HOME ? homePage() : minePage());
            refreshMineBadge();
        } finally { switchingTab = false; }
    }

    /**
     * 选图回调: onActivityResult 拿到图片 Uri 后交给它.
     */
    public interface PickCb {
        void pick(Uri uri);
    }
    /**
     * Static so it outlives this Activity instance. It is cleared when the result is read or when
     * the picker fails to launch, so each callback fires at most once.
     */
    private static PickCb yktPickCb;
    /** 拉起系统选图器 (GET_CONTENT): 选完走 onActivityResult 分发给 cb. */
    public void pickImage(PickCb cb) {
        yktPickCb = cb;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If no app can handle the chooser, the exception is caught and the stored callback is
            // dropped.
            startActivityForResult(Intent.createChooser(i, "选一张图片"), REQ_YKT_IMG);
        } catch (Exception e) {
            yktPickCb = null;
            Ui.toast(this, "打不开图片选择器");
        }
    }
    /** 头像选择: Intent.GET_CONTENT 拉起系统图片选择器; 结果由 onActivityResult 接住. */
    public void pickAvatar() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(i, "选一张图片"), REQ_AVATAR);
        } catch (Exception e) {
            // Resets the flag on every failure path, so a later successful pick does not reopen
            // the profile page unexpectedly.
            Account.reopenProfile = false;
            Ui.toast(this, "打不开图片选择器");
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_YKT_IMG) {                               // 雨课堂选图
            // Reads and clears the callback before any check, so a cancelled pick does not leave a
            // stale callback for the next one.
            PickCb cb = yktPickCb; yktPickCb = null;
            if (cb == null || res != RESULT_OK || data == null || data.getData() == null) return;
            cb.pick(data.getData());
            return;
        }
        if (req != REQ_AVATAR) return;
        // A cancel or empty result also clears reopenProfile, matching the launch-failure path.
        if (res != RESULT_OK || data == null || data.getData() == null) { Account.reopenProfile = false; return; }
        // 先读尺寸再按 2 的幂采样解码: 原图巨大也不撑爆内存, 结果存为本地头像文件
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            File out = Account.avatarFile(this);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels. That consumes the
            // stream, which is why it is reopened below.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);
            in.close();
            // Example: a 3000×2000 image gives 3000 > 512, then s=2 gives 1500, s=4 gives 750, s=8
            // gives 375, so the loop stops at s=8 and decodes to about 375×250. If the size could
            // not be read (outWidth -1), the loop never runs and s stays 1.
            int s = 1; // 采样率: 长边缩到 512 px 以内
            while (Math.max(opt.outWidth, opt.outHeight) / s > 512) s *= 2;
            in = getContentResolver().openInputStream(data.getData());
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // A null decode becomes an exception, so it reaches the catch block and its toast.
            if (bmp == null) throw new IllegalStateException("decode");
            FileOutputStream fos = new FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            // Rebuilds the tab root so it reads the new avatar file. This also clears the stack,
            // so the profile page is pushed again below if requested.
            refreshTab();
            Account.uploadAvatar(this, null);   // 换头像后上传到服务器
            if (Account.reopenProfile) { Account.reopenProfile = false; push(new Page(Account.profile(this, this), "编辑资料", true)); }
            Ui.toast(this, "头像已更新");
        } catch (Throwable t) { Account.reopenProfile = false; Ui.toast(this, "设置失败：" + t.getClass().getSimpleName()); }
    }

    /** 重新构造当前 tab 首页并显示 (登录/登出后头像/昵称就地更新). */
    public void refreshTab() { DataSync.unwatch(); stack.clear(); current = null; apply(tab == TAB_HOME ? homePage() : minePage()); }

    /** 登录/注册成功后调用: 栈为空就整页重绘, 叶子页 (编辑资料等) 留着不动, 只刷角标. */
    public void refreshAfterLogin() { if (stack.isEmpty()) refreshTab(); else refreshMineBadge(); }

    /** 压入新页: 把当前页存栈, 应用新页. */
    public void push(Page page) {
        // Stops the leaving page's watch before the new page's onShow can start its own.
        DataSync.unwatch();            // 离开当前页前先停止监听
        // A null current (right after switchTab or refreshTab) saves nothing, so the new page sits
        // directly on the tab root.
        if (current != null) stack.push(current);
        apply(page);
    }

    /**
     * 替换当前页: 不入栈.
     * 跟 push 一样要先停止监听.
     */
    public void replace(Page page) { DataSync.unwatch(); apply(page); }

    /**
     * 弹栈: 有上一页就回退并返回 true; 栈空返回 false.
     */
    public boolean pop() {
        // Returns false with no side effects when the stack is empty; onKeyDown relies on this to
        // fall through to its tab and exit handling.
        if (stack.isEmpty()) return false;
        DataSync.unwatch();
        apply(stack.pop());
        // The popped-to page may be the tab root, whose badge can be stale after visiting leaf
        // pages.
        refreshMineBadge();  // 从资料/反馈等页弹回时，刷新"我的"角标
        return true;
    }

    /** 把目标 page 应用到 content/topBar/bottomBox/bar. */
    private void apply(Page page) {
        // Removing first, then detaching the view from any other parent, is needed because a View
        // can have only one parent; addView would otherwise throw IllegalStateException.
        content.removeAllViews();
        ViewGroup parent = (ViewGroup) page.view.getParent();
        if (parent != null) parent.removeView(page.view);
        content.addView(page.view, new FrameLayout.LayoutParams(-1, -1));

        // ScrollView content 底部 padding: 让末尾内容有额外滚动空间, 不被底部胶囊遮住
        if (page.view instanceof ScrollView) {
            // The 92dp bottom padding replaces any earlier bottom padding, so applying the same
            // page again does not grow it. With clipToPadding false, content scrolls into the
            // padded area under the pill.
            ScrollView sv = (ScrollView) page.view;
            sv.setClipToPadding(false);
            sv.setPadding(sv.getPaddingLeft(),
                sv.getPaddingTop(),
                sv.getPaddingRight(),
                Ui.dp(this, 92));
        }

        // 顶部栏: chrome 时 VISIBLE, 否则 GONE; 底栏: 可返回的页面隐藏
        topBarBox.setVisibility(page.chrome ? View.VISIBLE : View.GONE);
        // Pages with back set hide the pill; tab roots show it.
        if (bottomBox != null) bottomBox.setVisibility(page.back ? View.GONE : View.VISIBLE);

        // 同步 toolbar: title / navigationIcon
        bar.setTitle(page.title == null ? "" : page.title);
        // This local nav holds only the icon and shadows the BottomPill field of the same name.
        Drawable nav = (page.back) ? backDrawable : null;
        bar.setNavigationIcon(nav);
        setupTopRight(page);

        // current is set before onShow runs, so onShow can call setTopRight, which edits current.
        current = page;
        if (page.onShow != null) page.onShow.run();
    }

    /**
     * Stores the action on the Page itself, so it comes back when that page is popped back to.
     */
    public void setTopRight(Runnable right) {
        if (current != null) { current.right = right; setupTopRight(current); }
    }

    public void setTopRight(String label, Runnable right) {
        if (current != null) {
            // A null label becomes an empty string, matching addTopAction's handling.
            current.rightLabel = label == null ? "" : label;
            current.right = right;
            setupTopRight(current);
        }
    }

    private void setupTopRight(final Page page) {
        // Clears both listener and menu first, so no action or listener from the previous page
        // survives.
        bar.setOnMenuItemClickListener(null);
        bar.getMenu().clear();
        if (page.right == null && page.right2 == null) return;
        if (page.right != null) addTopAction(1, page.rightLabel, page.rightIcon);
        if (page.right2 != null) addTopAction(2, page.right2Label, page.right2Icon);
        // The listener looks up current at click time, not the captured page, so the actions of
        // whatever page is showing run.
        bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                if (current == null) return false;
                if (item.getItemId() == 1 && current.right != null) {
                    current.right.run(); return true;
                }
                if (item.getItemId() == 2 && current.right2 != null) {
                    current.right2.run(); return true;
                }
                return false;
            }
        });
    }

    private void addTopAction(int id, String label, int icon) {
        // The id doubles as the sort order, so action 1 always sits before action 2.
        MenuItem item = bar.getMenu().add(0, id, id, label == null ? "" : label);
        // An icon of 0 means a text-only action.
        if (icon != 0) {
            item.setIcon(icon);
            Drawable d = item.getIcon();
            if (d != null) {
                d = d.mutate();
                DrawableCompat.setTint(d, 0xFF2B6CB0);
                item.setIcon(d);
            }
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void home() { switchTab(TAB_HOME); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled in order: web history first, then the page stack, then returning
        // to home, and finally a two-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 网页能后退时先后退网页
            if (WebPage.back()) return true;
            if (pop()) return true;                   // 有页面栈: 先退到上一页
            if (tab != TAB_HOME) { home(); return true; } // 栈空但不在首页: 回首页
            long now = System.currentTimeMillis();
            // Example: a press at t=0 shows the toast; a second press at t=1500 ms exits; a press
            // at t=2500 ms instead restarts the window.
            if (now - lastBackAt < 2000) finish();
            else { lastBackAt = now; Ui.toast(this, "再按一次退出"); }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ============ 首页 (渐变标题 + 搜索 + 大卡 + mini 卡) ============

    private Page homePage() {
        // Builds the home tab root from its cards in top-to-bottom order; only the count cards and
        // the behaviour card keep references for later updates.
        LinearLayout wrap = Ui.column(this);

        // 1. 顶部标题
        final TextView title = Ui.tv(this, "今天想做点什么？",
            31, 0xFF2B6CB0, true);
        // 紧缩字间距
        title.setLetterSpacing(-0.02f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, Ui.dp(this, 14), 0, 0);
        // LinearGradient shader => TextView 文字 3 色渐变; 布局完成后拿真实宽度再设 shader
        title.post(new Runnable() { @Override public void run() {
            // Before layout the width is 0, so the shader is skipped and the title keeps its plain
            // colour.
            if (title.getWidth() <= 0) return;
            // The gradient runs from the top-left corner to the right edge at 60% of the height,
            // and CLAMP extends the end colours past that.
            LinearGradient sh = new LinearGradient(
                0, 0, title.getWidth(), title.getHeight() * 0.6f,
                new int[]{0xFF1A4E86, 0xFF2B6CB0, 0xFF6B46C1},
                null, Shader.TileMode.CLAMP);
            title.getPaint().setShader(sh);
            title.invalidate();
        } });
        wrap.addView(title);

        // 2. 搜索栏
        LinearLayout searchBox = Ui.row(this);
        searchBox.setBackground(Ui.stroke(0xFFFFFFFF, 20, 0xFFE7ECF3, 1, this));
        searchBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 11),
            Ui.dp(this, 16), Ui.dp(this, 11));
        searchBox.setClickable(true);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The search box itself is not an input field; tapping it opens the search page.
                push(new Page(SearchPage.build(MainActivity.this, MainActivity.this),
                    "搜索", true));
            }
        });
        searchBox.addView(Ui.iconBox(this, R.drawable.ic_search, 36, 0xFFEAF2FB, 18));
        TextView searchText = Ui.tv(this, "搜实验 / 老师 / 课程", 13.5f, 0xFF8A94A6, false);
        searchText.setPadding(Ui.dp(this, 10), 0, 0, 0);
        searchBox.addView(searchText, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(this, 14);
        wrap.addView(searchBox, slp);

        // 3. 大卡: 大物实验平台
        LinearLayout.LayoutParams bigLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 116));
        bigLp.topMargin = Ui.dp(this, 20);
        wrap.addView(Ui.hero(this, R.drawable.ic_science, "大物实验平台",
            "15 个实验",
            new String[]{"计算数据", "展示步骤", "自动作图"}, "进入 →",
            new View.OnClickListener() { @Override public void onClick(View v) {
                // Each card pushes its page with back set, so the top bar shows a back icon and
                // the pill is hidden.
                push(new Page(ExpList.build(MainActivity.this, MainActivity.this), "实验", true));
            } }), bigLp);

        // 4. 大卡: 长江雨课堂
        FrameLayout ykt = Ui.hero(this, R.drawable.ic_school,
            "长江雨课堂",
            Ykt.logged(this) ? "课程 · 课件 · 作业提醒" : "连接你的雨课堂账号",
            new String[]{"导出课件", "作业提醒", "在线答题"}, "进入 →",
            new int[]{0xFF3E9E93, 0xFF2C7A7B, 0xFF1D5B5C},
            new View.OnClickListener() { @Override public void onClick(View v) {
                // 已登录进课程列表, 否则进登录页
                if (Ykt.logged(MainActivity.this))
                    push(new Page(YktCourse.list(MainActivity.this, MainActivity.this), "我的课程", true));
                else push(new Page(YktLogin.build(MainActivity.this, MainActivity.this), "登录雨课堂", true));
            } });
        LinearLayout.LayoutParams yktLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 116));
        yktLp.topMargin = Ui.dp(this, 12);
        wrap.addView(ykt, yktLp);

        // 5. 两个 mini 卡: 老师评价 / 课程评价
        LinearLayout rowCards = Ui.row(this);
        LinearLayout.LayoutParams rcLp = new LinearLayout.LayoutParams(-1, -2);
        rcLp.topMargin = Ui.dp(this, 12);
        rowCards.setLayoutParams(rcLp);

        // Slot arrays passed to miniCard; slots 0 and 1 of swp and swc are later passed to
        // loadStats.
        final TextView[] swp = new TextView[2]; // 0=数字 1=单位
        final TextView[] swc = new TextView[2];
        LinearLayout swCard = Ui.miniCard(this, R.drawable.ic_star, "老师评价", "—",
            "位老师", 0xFF6B46C1,
            new View.OnClickListener() { @Override public void onClick(View v) {
                push(new Page(EvalPage.teachers(MainActivity.this, MainActivity.this),
                    "老师评价", true));
            } }, swp, "来评价一下你的老师吧");
        LinearLayout kcCard = Ui.miniCard(this, R.drawable.ic_book, "课程评价", "—",
            "门课", 0xFF2C7A7B,
            new View.OnClickListener() { @Override public void onClick(View v) {
                push(new Page(EvalPage.courses(MainActivity.this, MainActivity.this),
                    "课程评价", true));
            } }, swc, "来评价一下你的课程吧");
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0,
            Ui.dp(this, 118), 1);
        leftLp.rightMargin = Ui.dp(this, 6);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0,
            Ui.dp(this, 118), 1);
        rightLp.leftMargin = Ui.dp(this, 6);
        rowCards.addView(swCard, leftLp);
        rowCards.addView(kcCard, rightLp);
        wrap.addView(rowCards);

        // 6. 许愿盒 + 哈小工: 左提交新功能想法, 右进哈小工网页
        LinearLayout nrRow = Ui.row(this);
        LinearLayout.LayoutParams nrLp = new LinearLayout.LayoutParams(-1, -2);
        nrLp.topMargin = Ui.dp(this, 12);
        nrRow.setLayoutParams(nrLp);
        // 许愿盒 (左): 需先登录; 写下的想法提交到反馈接口给管理员看
        LinearLayout wishCard = Ui.miniCard(this, R.drawable.ic_edit, "许愿盒",
            "", "", 0xFF2B6CB0,
            new View.OnClickListener() { @Override public void onClick(View v) {
                if (!Account.loggedIn(MainActivity.this)) { Ui.toast(MainActivity.this, "先到「我的」登录"); return; }
                EvalPage.promptText(MainActivity.this, "许愿盒：想加什么功能？", "写下你的想法，会像反馈一样送到管理员手里",
                    new EvalPage.StrCb() { @Override public void on(String s) {
                        // Empty text sends nothing.
                        if (s.length() == 0) return;
                        // The user text goes through Account.esc before it is placed inside the
                        // hand-built JSON string. The wish tag prefix keeps it apart from ordinary
                        // feedback.
                        Net.call("POST", "/api/feedback", "{\"body\":\"【许愿】" + Account.esc(s) + "\"}",
                            Account.token(MainActivity.this), new Net.Cb() {
                                @Override public void ok(Object o) { Ui.toast(MainActivity.this, "已收到，谢谢你的想法！"); }
                                @Override public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
                            });
                    } });
            } }, null, "说说你希望加入什么功能，万一实现了呢");
        // 哈小工 (右): 点进去 push 进 app 内 WebView
        LinearLayout xgCard = Ui.miniCard(this, R.drawable.haxiaogong, "哈小工", "",
            "", 0xFFC05621,
            new View.OnClickListener() { @Override public void onClick(View v) {
                // Opens the site in the in-app WebPage, whose history the back key walks first.
                push(new Page(WebPage.build(MainActivity.this, "https://haxiaogong.online", "哈小工"),
                    "哈小工", true));
            } }, null, "校园事务的好帮手", true);
        LinearLayout.LayoutParams wishLp = new LinearLayout.LayoutParams(0,
            Ui.dp(this, 118), 1);
        wishLp.rightMargin = Ui.dp(this, 6);
        LinearLayout.LayoutParams xgLp = new LinearLayout.LayoutParams(0,
            Ui.dp(this, 118), 1);
        xgLp.leftMargin = Ui.dp(this, 6);
        nrRow.addView(wishCard, wishLp);
        nrRow.addView(xgCard, xgLp);
        wrap.addView(nrRow); // 挂在上面双评价卡 (rowCards) 下面

        // 7. 日常行为分卡: 左是总分卡, 右边空白占位. 数字读本地
        LinearLayout behRow = Ui.row(this);
        LinearLayout.LayoutParams behLp = new LinearLayout.LayoutParams(-1, -2);
        behLp.topMargin = Ui.dp(this, 12);
        behRow.setLayoutParams(behLp);
        final TextView[] swb = new TextView[2]; // 0=数字
        LinearLayout behCard = Ui.miniCard(this, R.drawable.ic_star, "日常行为分",
            Behavior.fmt(Behavior.total(this)), "分", 0xFF38A169,
            new View.OnClickListener() { @Override public void onClick(View v) {
                push(new Page(BehaviorPage.build(MainActivity.this, MainActivity.this),
                    "日常行为分", true));
            } }, swb, "综测加分随手记");
        // Kept in a field so refreshBehaviorTotal can update the card later; each homePage rebuild
        // replaces it.
        behBalanceNum = swb[0];                         // 首页分卡引用, 行为页增删改后据此刷新
        LinearLayout.LayoutParams behLeftLp = new LinearLayout.LayoutParams(0,
            Ui.dp(this, 132), 1);
        behLeftLp.rightMargin = Ui.dp(this, 6);
        behRow.addView(behCard, behLeftLp);
        // 右: 空白占位
        View behSpacer = new View(this);
        // A 1px-high weighted spacer keeps the behaviour card at half the row width, matching the
        // cards above.
        LinearLayout.LayoutParams behRp = new LinearLayout.LayoutParams(0, 1, 1);
        behRp.leftMargin = Ui.dp(this, 6);
        behRow.addView(behSpacer, behRp);
        wrap.addView(behRow);
        refreshBehaviorTotal();

        // 老师/课程总数: 先秀缓存, 再异步拉取 /api/counts (不带 token), 失败时保留占位
        loadStats(swp[0], swp[1], swc[0], swc[1]);

        // 给末尾滚动空间
        wrap.setPadding(wrap.getPaddingLeft(), wrap.getPaddingTop(),
            wrap.getPaddingRight(), Ui.dp(this, 104));

        // No back and no chrome: the home root has no top bar and shows the bottom pill.
        return new Page(Ui.scrollTight(this, wrap), "", false, false);
    }

    /**
     * 行为页增删改后可调, 刷新首页行为分卡上的总分.
     */
    private TextView behBalanceNum;
    /**
     * Does nothing before the home page has been built.
     */
    public void refreshBehaviorTotal() {
        if (behBalanceNum == null) return;
        behBalanceNum.setText(Behavior.fmt(Behavior.total(this)));
    }

    /** 搜索胶囊: 点击进实验列表. */
    private View searchPill(String text) {
        LinearLayout pill = Ui.row(this);
        pill.setBackground(Ui.stroke(0xFFFFFFFF, 22, 0xFFE7ECF3, 1, this));
        pill.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        pill.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 44)));
        pill.setClickable(true);
        pill.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            push(new Page(ExpList.build(MainActivity.this, MainActivity.this), "\u5b9e\u9a8c", true));
        } });
        pill.addView(Ui.icon(this, R.drawable.ic_search, 16, 0xFF8A94A6));
        TextView tv = Ui.tv(this, text, 13.5f, 0xFF8A94A6, false);
        tv.setPadding(Ui.dp(this, 8), 0, 0, 0);
        pill.addView(tv);
        return pill;
    }

    // MATCH_PARENT 宽 / 44dp 高 / 14dp 上外边距
    private LinearLayout.LayoutParams searchLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 44));
        lp.topMargin = Ui.dp(this, 14);
        return lp;
    }

    /** 把 teachers/courses 总数刷到首页 mini 卡. */
    private void loadStats(final TextView tNum, final TextView tUnit,
                           final TextView cNum, final TextView cUnit) {
        // 缓存命中: 离线 / 慢网时卡片直接显示上次存着的数
        Object ch = Account.cacheGet(this, "sitecounts");
        // Cached counts are shown first, so the cards have numbers even offline; the request below
        // then overwrites them.
        if (ch != null) {
            Map<String, Object> cm = Net.Json.obj(ch);
            // The -1 default means a missing key leaves the placeholder in place.
            long t0 = (long) Net.Json.num(cm, "teachers", -1);
            long c0 = (long) Net.Json.num(cm, "courses", -1);
            if (t0 >= 0) { tNum.setText(String.valueOf(t0)); tUnit.setText(" 位老师"); }
            if (c0 >= 0) { cNum.setText(String.valueOf(c0)); cUnit.setText(" 门课"); }
        }
        Net.call("GET", "/api/counts", null, null, new Net.Cb() {
            @Override public void ok(Object o) {
                Map<String, Object> m = Net.Json.obj(o);
                if (m == null) return;
                // The raw reply is cached only after it parsed as an object.
                Account.cachePut(MainActivity.this, "sitecounts", o);   // 存回去, 下次离线也能读
                long t = (long) Net.Json.num(m, "teachers", -1);
                long c = (long) Net.Json.num(m, "courses", -1);
                // post() moves the text updates onto the UI thread through the card's view.
                tNum.post(new Runnable() { @Override public void run() {
                    if (t >= 0) { tNum.setText(String.valueOf(t)); tUnit.setText(" 位老师"); }
                    if (c >= 0) { cNum.setText(String.valueOf(c)); cUnit.setText(" 门课"); }
                } });
            }
            @Override public void fail(String msg) { /* 离线: 保留现有显示 */ }
        });
    }


    // ============ 我的 ============

    private Page minePage() {
        // The mine tab root, with no back icon and no top bar, like the home root.
        View v = Account.mine(this, this);
        return new Page(v, "我的", false, false);
    }

    // ============ 类型 / 内部 ============

    /**
     * Page: 每个页面一份:
     * - view: 页面主体;
     * - title / right / right2 / back / chrome / onShow: 顶部栏与显示时的行为.
     */
    public static class Page {
        /**
         * The view is owned by one page at a time; apply() detaches it from any old parent before
         * showing it.
         */
        public final View view;
        public final String title;
        public final boolean back;
        /**
         * Hides topBarBox in apply(); the three-argument constructor defaults it to true.
         */
        public final boolean chrome;          // false = 不显示顶栏
        /**
         * Mutable so setTopRight can change actions while the page is showing; null hides that
         * action.
         */
        public Runnable right;
        /**
         * Used only when right is set; setTopRight can replace it.
         */
        public String rightLabel = "设置截止提醒"; // 右上第一个动作的文字
        public int rightIcon = 0;
        public Runnable right2;
        public String right2Label = "重置"; // 右上第二个动作的文字
        public int right2Icon = 0;
        /**
         * Runs each time apply() shows this page, including when a pop returns to it.
         */
        public Runnable onShow;

        public Page(View view, String title, boolean back) {
            this(view, title, back, true);
        }

        public Page(View view, String title, boolean back, boolean chrome) {
            this.view = view;
            this.title = title;
            this.back = back;
            this.chrome = chrome;
        }
    }
}
