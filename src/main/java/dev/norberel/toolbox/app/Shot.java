/*
 * Renders a view into a bitmap sized to a pixel budget, then either shows it in a preview dialog
 * whose button writes the full-size bitmap to the shared image collection, or writes it at once
 * and opens a share chooser with the resulting content URI. run and share act directly, while
 * prompt offers a choice and hands it to captureThen, which captures 380 ms after the before
 * callback. run, share and captureThen first reject a view with zero width and run the optional
 * after callback on every exit, early failures included. Writing goes through save. run and
 * captureThen first gate it on canWrite.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 长图分享：把指定 View（可传 ScrollView 或普通 View）完整绘制成一张位图，
 * 可保存到相册 Pictures/哈威工具箱，或通过系统分享面板发送。
 *
 * <p>用法：在按钮点击里 {@code Shot.run(activity, scrollView, "铬铁-实验结果", null);}
 * 传入的 view 应该是要截的整个内容（一般是最外层 ScrollView），不用复制内容。</p>
 *
 * <p>权限策略：
 *   · Android 10+：用 MediaStore 写到 Pictures，无需存储权限；
 *   · Android 6-9：需要 WRITE_EXTERNAL_STORAGE，没有就先申请，允许后再点一次。</p>
 */
@SuppressWarnings("deprecation")
public class Shot {

    /**
     * At 4 bytes per ARGB_8888 pixel this starting budget is about 32,000,000 bytes of bitmap
     * memory.
     */
    private static final long MAX_PX = 8_000_000L;   // 截图像素预算，超了就缩放
    /**
     * No permission result is consumed in this class; after granting, the user simply taps again.
     */
    private static final int REQ_STORAGE = 1001;

    /**
     * 截图并弹出预览长图，预览里可以保存到相册。
     */
    public static void run(final Activity a, final View target, final String fileBase, final Runnable after) {
        // A view that is not yet laid out reports zero size, which would put a zero divisor into
        // the canvas scale in capture.
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
            Ui.toast(a, "页面还没铺好，稍等一下再试");
            if (after != null) after.run();
            return;
        }
        // On API 23-28 without the grant, canWrite has already fired the request, so the call ends
        // here and the user repeats it.
        if (!canWrite(a)) {
            // 权限申请是异步的：这里不阻断调用方的收尾，用户允许后可以再点一次。
            if (after != null) after.run();
            return;
        }
        // Throwable rather than Exception is caught so that the OutOfMemoryError from capture,
        // after its retries, becomes a message instead of a crash.
        final Bitmap bmp; try {
            bmp = capture(target);
        } catch (Throwable t) {
            Ui.toast(a, "生成失败：" + t.getClass().getSimpleName());
            if (after != null) after.run(); return;
        }
        // preview can return the very same bitmap when it is 540 px wide or less; bmp stays the
        // full-size copy that the save button writes.
        Bitmap preview = preview(bmp);
        // The display name is the sanitised base plus a minute-resolution timestamp, so two
        // captures within the same minute get the same name.
        String name = safe(fileBase) + "-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(new Date());
        showPreview(a, preview, bmp, name);
        // after runs as soon as the dialog is shown, not when it closes or when a save finishes.
        if (after != null) after.run();
    }

    /** 与 {@link #run} 相反：只保存到相册并弹出系统分享面板，不弹预览。 */
    public static void share(final Activity a, final View target, final String fileBase, final Runnable after) {
        if (target == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
            Ui.toast(a, "页面还没铺好，稍等一下再试");
            if (after != null) after.run(); return;
        }
        Bitmap bmp; try { bmp = capture(target); }
        catch (Throwable t) { Ui.toast(a, "生成失败：" + t.getClass().getSimpleName()); if (after != null) after.run(); return; }
        try {
            // The content URI from save is what the chooser gets; FLAG_GRANT_READ_URI_PERMISSION
            // lets the receiving app read it.
            Uri uri = save(a, bmp, fileBase);
            Intent it = new Intent(Intent.ACTION_SEND); it.setType("image/png");
            it.putExtra(Intent.EXTRA_STREAM, uri);
            // Both the display name passed to save and this text use fileBase as given, without
            // safe() or a timestamp.
            it.putExtra(Intent.EXTRA_TEXT, fileBase);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(it, "分享实验结果"));
        } catch (Throwable t) {
            Ui.toast(a, "分享失败：" + t.getClass().getSimpleName());
        }
        if (after != null) after.run();
    }

    /**
     * 分享提示对话框：说明要生成什么，再让用户选“保存到相册”或“发送给好友”，
     * 选中后交给 captureThen 截图。
     */
    public static void prompt(final Activity a, final View content, final String fname,
                              final Runnable before, final Runnable after) {
        TextView msg = Ui.tv(a,
                "将生成实验数据长图，包含全部输入、计算过程与曲线。", 13, Tokens.C.INK2, false);
        msg.setLineSpacing(Ui.dp(a, 3), 1f);
        // The three arrays are parallel: index 0 has no listener, so neither before nor after
        // runs; indexes 1 and 2 call captureThen with doShare false and true.
        Ui.fancyDialog(a, "分享", msg, new String[]{"取消", "保存到相册", "发送给好友"},
                new int[]{0, 1, 1}, new View.OnClickListener[]{
                null,
                new View.OnClickListener() { @Override public void onClick(View v) { captureThen(a, content, fname, before, after, false); } },
                new View.OnClickListener() { @Override public void onClick(View v) { captureThen(a, content, fname, before, after, true); } }
        });
    }

    /**
     * Shared worker for prompt: checks layout and permission, runs before, then after a delay
     * captures and either saves on a background thread or saves and shares on the UI thread.
     */
    private static void captureThen(final Activity a, final View content, final String fname,
                                    final Runnable before, final Runnable after, final boolean doShare) {
        // Only width is checked here, whereas run and share also reject zero height.
        if (content == null || content.getWidth() <= 0) { Ui.toast(a, "页面还没铺好，稍等一下再试"); if (after != null) after.run(); return; }
        // 保存和发送都写相册：Android 6-9 没权限就先申请，允许后再点一次（同 run）。
        if (!canWrite(a)) { if (after != null) after.run(); return; }
        // before runs ahead of the postDelayed, so view changes it makes are in place when the
        // capture runs 380 ms later.
        if (before != null) before.run();
        // The posted body runs on the view's UI thread, so capture and drawing stay on the main
        // thread; only the save-only branch moves work off it.
        content.postDelayed(new Runnable() { @Override public void run() {
            Bitmap bmp;
            try { bmp = capture(content); }
            catch (Throwable t) { Ui.toast(a, "生成失败：" + t.getClass().getSimpleName()); if (after != null) after.run(); return; }
            if (!doShare) {
                // 保存：把磁盘 IO（MediaStore.insert + openOutputStream + compress PNG）放到后台线程，
                // 主线程不卡。跟 showPreview 里的"保存到相册"按钮走同一套模式。
                final Bitmap fbmp = bmp;
                // Bound to the main looper so the result message and after run on the UI thread,
                // not on the worker.
                final Handler h = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() { @Override public void run() {
                    String err = null;
                    try { save(a, fbmp, fname); } catch (Throwable t) { err = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage(); }
                    final String ferr = err;
                    h.post(new Runnable() { @Override public void run() {
                        if (ferr == null) Ui.toast(a, "长图已保存到相册（Pictures/哈威工具箱）");
                        else Ui.toast(a, "保存失败：" + ferr);
                        // In this branch after waits for the background write, whereas the share
                        // branch below runs it synchronously.
                        if (after != null) after.run();
                    } });
                } }).start();
                // Returning here keeps the share branch from also running.
                return;
            }
            try {
                // 分享是同步的：startActivity(Chooser) 在主线程调用。
                Uri uri = save(a, bmp, fname);
                Intent it = new Intent(Intent.ACTION_SEND); it.setType("image/png");
                it.putExtra(Intent.EXTRA_STREAM, uri);
                // The share text is fname with a fixed suffix; the stream extra is the URI of the
                // image just inserted.
                it.putExtra(Intent.EXTRA_TEXT, fname + " · 实验数据长图");
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(Intent.createChooser(it, "发送给好友"));
            } catch (Throwable t) { Ui.toast(a, "分享失败：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); }
            if (after != null) after.run();
        } }, 380);
    }

    // ---------------- capture + save ----------------

    /** 按像素预算截图；内存不够时预算减半重试，最多 3 次。 */
    static Bitmap capture(View v) {
        // The budget halves after each OutOfMemoryError: 8,000,000, then 4,000,000, then 2,000,000
        // pixels across the three tries.
        long px = MAX_PX;
        for (int i = 0; i < 3; i++) {
            try { return capture(v, px); }
            catch (OutOfMemoryError e) { px /= 2; if (px < 400_000L) throw e; }
        }
        // Reached when the third try also fails: px is then 1,000,000, still above 400,000, so the
        // loop ends and this new error is thrown.
        throw new OutOfMemoryError("图太大");
    }

    /**
     * Scales both sides by one factor s = sqrt(budget / area), keeping the aspect ratio while
     * bringing the area near the budget. Example: a 1080x12000 view (12,960,000 px) with budget
     * 8,000,000 gives s ≈ 0.7857 and a bitmap of 849x9428.
     */
    private static Bitmap capture(View v, long px) {
        int w = v.getWidth(), h = v.getHeight();
        float s = 1f;
        long bp = (long) w * h;
        if (bp > px) s = (float) Math.sqrt(px / (double) bp);
        // Math.max keeps each side at least 1 px; rounding can push the area slightly over budget,
        // for example 849x9428 = 8,004,372.
        int cw = Math.max(1, Math.round(w * s)), ch = Math.max(1, Math.round(h * s));
        Bitmap b = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Filling first means transparent parts of the view come out over Tokens.C.BG instead of
        // staying transparent in the PNG.
        c.drawColor(Tokens.C.BG);
        // Separate x and y factors from the rounded sizes, rather than s itself, make the drawing
        // fill the bitmap exactly.
        c.scale((float) cw / w, (float) ch / h);
        v.draw(c);
        return b;
    }

    /**
     * Downscales to 540 px wide, keeping the aspect ratio; an 849x9428 capture becomes 540 x
     * round(9428 × 540 / 849) = 540x5997.
     */
    static Bitmap preview(Bitmap src) {
        int maxW = 540;
        if (src.getWidth() <= maxW) return src;
        int h = Math.max(1, Math.round(src.getHeight() * (maxW / (float) src.getWidth())));
        return Bitmap.createScaledBitmap(src, maxW, h, true);
    }

    /**
     * Inserts an image row, streams a PNG into it and returns its content URI. On API 29+ the row
     * starts with IS_PENDING=1 under Pictures, and the flag is cleared only after the stream is
     * closed. A null URI, a null stream or a failed compress each throw; a failed compress also
     * deletes the row.
     */
    static Uri save(Activity a, Bitmap bmp, String fname) throws Exception {
        ContentResolver cr = a.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, fname + ".png");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= 29) {
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/哈威工具箱");
            cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("相册不可写");
        OutputStream os = cr.openOutputStream(uri);
        if (os == null) throw new Exception("打开文件失败");
        // PNG is lossless, so the quality value 100 has no effect.
        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) {
            os.close(); cr.delete(uri, null, null); throw new Exception("图片编码失败");
        }
        os.flush(); os.close();
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues pass = new ContentValues(); pass.put(MediaStore.Images.Media.IS_PENDING, 0);
            cr.update(uri, pass, null, null);
        }
        return uri;
    }

    /**
     * Order matters: a granted permission returns true on any API, and API 29+ returns true even
     * without it. Only API 23-28 without the grant reaches the request, which is asynchronous, so
     * false is returned at once.
     */
    static boolean canWrite(Activity a) {
        if (Build.VERSION.SDK_INT < 23) return true;                           // 23 以下安装时即已授予
        if (a.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
        if (Build.VERSION.SDK_INT >= 29) return true;                          // 用 MediaStore，无需权限
        a.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
        Ui.toast(a, "需要存储权限才能存图，允许后再点一次");
        return false;
    }

    /**
     * Shows bitmap b in a scrolling dialog capped at 36% of screen height, whose positive button
     * passes uri to share(Activity, Uri).
     */
    static void show(final Activity a, Bitmap b, final Uri uri) {
        ScrollView sv = new ScrollView(a);
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_START);
        iv.setBackgroundColor(Tokens.C.BG);
        iv.setImageBitmap(b);
        sv.addView(iv, new ViewGroup.LayoutParams(-1, -2));
        // On a screen 2400 px tall the cap is 864 px.
        int maxH = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.36f);
        sv.setLayoutParams(new ViewGroup.LayoutParams(-1, maxH));
        new AlertDialog.Builder(a)
                .setTitle("长图已存到相册")
                .setMessage("在「相册 / Pictures/哈威工具箱」里能找到，也可以直接分享。")
                .setView(sv)
                .setPositiveButton("分享", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { share(a, uri); } })
                .setNegativeButton("知道了", null)
                .show();
    }

    /**
     * 预览+保存浮层。
     * <p>外观：圆角白色卡片 + 浅灰边框 + 底部 关闭/保存到相册 两颗按钮。
     * 窗口背景设为透明 ColorDrawable(0)，避免默认背景和卡片边角冲突。</p>
     */
    static void showPreview(final Activity a, Bitmap preview, final Bitmap full, final String fname) {
        int screenH = a.getResources().getDisplayMetrics().heightPixels;
        int screenW = a.getResources().getDisplayMetrics().widthPixels;
        // One dp in pixels, used as the card's stroke width.
        int dp = Ui.dp(a, 1);

        // 内容区：ImageView 在 ScrollView 里
        ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_START);
        iv.setImageBitmap(preview);
        iv.setBackgroundColor(Tokens.C.BG);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Tokens.C.BG);
        sv.addView(iv, new ViewGroup.LayoutParams(-1, -2));

        // 在 sv 外面包一层 FrameLayout
        FrameLayout contentFrame = new FrameLayout(a);
        contentFrame.setBackgroundColor(Tokens.C.BG);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -1);
        contentFrame.addView(sv, clp);

        // 卡片容器：白底 + 22dp 圆角 + 浅灰边框
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(Ui.dp(a, 22));
        gd.setStroke(dp, Tokens.C.LINE);           // 浅灰边框
        card.setBackground(gd);
        // Clips children to the rounded background so the image's square corners do not cover the
        // 22 dp corners.
        card.setClipToOutline(true);

        // 内容区：占满卡片，留底部给按钮条
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, 0, 1);
        // Height 0 with weight 1 gives the image area all height left after the button bar, so the
        // buttons stay visible however long the image is.
        card.addView(contentFrame, cp);

        // 底部按钮条：关闭（次按钮）+ 保存到相册（主按钮，靠右）
        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        btns.setBackgroundColor(Color.WHITE);
        btns.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 16), Ui.dp(a, 12));
        TextView close = Ui.tv(a, "关闭", 14, Tokens.C.INK2, false);
        close.setGravity(Gravity.CENTER);
        close.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) { d.dismiss(); } });
        btns.addView(close);
        MaterialButton b = Ui.button(a, "保存到相册", Tokens.C.BRAND);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, Ui.dp(a, 44));
        bp.leftMargin = Ui.dp(a, 8);
        b.setLayoutParams(bp);
        btns.addView(b);
        card.addView(btns);

        d.setContentView(card);
        d.show();
        // 居中 + 限定大小（屏宽 94%、屏高 86%）
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.CENTER);
            // Sized after show(); on a 1080x2400 screen the window becomes 1015x2064 px.
            w.setLayout((int)(screenW * 0.94f),
                        (int)(screenH * 0.86f));
        }
        // 保存到相册：后台线程写入，完成后回主线程提示
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Writes the full bitmap, not the preview. The dialog closes only on success, so a
            // failed save leaves it open for another try; each tap starts a new thread and inserts
            // another row.
            final Handler h = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() { @Override public void run() {
                String err = null;
                try { save(a, full, fname); } catch (Throwable t) { err = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage(); }
                final String ferr = err;
                h.post(new Runnable() { @Override public void run() {
                    if (ferr == null) { Ui.toast(a, "已保存到相册"); d.dismiss(); }
                    else Ui.toast(a, "保存失败：" + ferr);
                } });
            } }).start();
        } });
    }

    /**
     * An Exception from startActivity, such as when no app can take the intent, becomes a message
     * instead of propagating.
     */
    static void share(Activity a, Uri uri) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND); it.setType("image/png");
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(it, "分享长图"));
        } catch (Exception e) { Ui.toast(a, "没有可用的分享方式"); }
    }

    /** 把文件名里的非法字符和空白替换成 "-"；空名用 "长图"。 */
    static String safe(String s) { return (s == null || s.length() == 0) ? "长图" : s.replaceAll("[\\\\/:*?\"<>|\\s]+", "-"); }
}
