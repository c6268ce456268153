/*
 * Builds circular avatar views: a colored disc showing the first letter of the name is always
 * drawn, and when uid and version are both positive an ImageView is stacked on top and filled
 * through a two-level cache. fill looks in the in-memory LruCache by "uid:version", then in the
 * file av_<uid>_<version>.img in the app cache directory, and only then downloads on a background
 * thread, posting the bitmap back to the UI thread. Because the version is part of both keys, a
 * new version misses the cache and is fetched fresh. Older files stay until clearCache empties
 * memory and deletes every av_ file.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 头像绘制：字母 + 按 (uid,version) 缓存的云端图，含加载、清理，以及渲染期的本地 drawable 圆角。 */
public class Avatars {
    /** 内存缓存上限 8MiB，按图片实际字节数计 */
    private static final LruCache<String,Bitmap> MEM = new LruCache<String,Bitmap>(8 * 1024 * 1024) {
        // Entries are sized by bitmap byte count, so the 8 MiB cap is a byte budget, not an entry
        // count. A 256×256 ARGB_8888 bitmap takes 262144 bytes, so about 32 of them fit before the
        // least recently used ones are evicted.
        @Override protected int sizeOf(String key, Bitmap value) {
            return value == null ? 0 : value.getByteCount();
        }
    };

    /**
     * 绘制头像占位控件：先画一个圆形字母作占位，若带有效的 uid 与 version，
     * 再叠一个新建的 ImageView 加载云端图（加载到能画时显示）。
     */
    static View view(final Activity a, int dpSize, long uid, long version, String name) {
        int px = Ui.dp(a, dpSize);
        FrameLayout fl = new FrameLayout(a);
        // A null or blank name falls back to "匿", so substring(0,1) below always has a character
        // and avatarColor gets the same non-empty text.
        String nm = (name == null || name.trim().isEmpty()) ? "匿" : name.trim();

        // 底：字母色块（先画，图到了盖上去；云头像覆盖不了时初始就看得见）
        TextView letter = new TextView(a);
        letter.setText(nm.substring(0, 1));
        // Text size steps with the avatar size: 48dp or more gets 20sp, 34–47dp gets 15sp, and
        // anything smaller gets 11sp; for example, 40dp gives 15.
        letter.setTextSize(dpSize >= 48 ? 20 : (dpSize >= 34 ? 15 : 11));
        letter.setTextColor(Color.WHITE);
        letter.setGravity(Gravity.CENTER);
        letter.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(EvalPage.avatarColor(nm));
        letter.setBackground(oval);
        fl.addView(letter, new FrameLayout.LayoutParams(px, px));

        // 顶：云端头像，加载成功后才显示
        if (uid > 0 && version > 0) {
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image starts GONE so the letter stays visible until put() succeeds; a failed or
            // non-200 download leaves it hidden.
            iv.setVisibility(View.GONE);
            fl.addView(iv, new FrameLayout.LayoutParams(px, px));
            fill(a, iv, uid, version);
        }
        return fl;
    }

    /**
     * 为 ImageView 填充云端头像：按 (uid,version) 先查内存缓存，再查本地文件缓存，
     * 都没命中则异步从云端拉取，拉到后写入本地并存进内存，主线程回填到 ImageView。
     * 失败则不改 ImageView。
     */
    static void fill(final Activity a, final ImageView iv, final long uid, final long version) {
        if (uid <= 0 || version <= 0 || a == null || iv == null) return;
        // For example, uid 42 and version 3 give the key "42:3" and the file av_42_3.img.
        final String key = uid + ":" + version;
        Bitmap hit = MEM.get(key);
        if (hit != null) { put(iv, hit); return; }
        final File f = new File(a.getCacheDir(), "av_" + uid + "_" + version + ".img");
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            // A file that exists but fails to decode falls through to the network fetch instead of
            // returning.
            if (b != null) { MEM.put(key, b); put(iv, b); return; }
        }
        new Thread(new Runnable() { public void run() {
            Bitmap bmp = null; byte[] bytes = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://avatars.example/api/avatar/" + uid + "?v=" + version).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // Any status other than 200 leaves bmp null, so the thread returns below without
                // touching the view.
                if (c.getResponseCode() == 200) {
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192]; int r;
                    while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
                    in.close(); bytes = bo.toByteArray();
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        // The file is written only after the bytes decode, so an undecodable
                        // response is never cached to disk. A failed write deletes the partial
                        // file, and the bitmap still goes into memory.
                        try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(bytes); } catch (Exception e) { f.delete(); }
                    }
                }
            } catch (Exception e) { /* 没网就用占位字母 */ }
            finally { if (c != null) c.disconnect(); }
            if (bmp == null) return;
            MEM.put(key, bmp);
            final Bitmap show = bmp;
            // Views may only be changed on the UI thread, so the decoded bitmap is handed over
            // through runOnUiThread.
            a.runOnUiThread(new Runnable() { public void run() { put(iv, show); } });
        } }).start();
    }

    // 把位图做成圆形头像并显示
    private static void put(ImageView iv, Bitmap b) {
        try {
            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(iv.getResources(), b);
            // The circular drawable sits in a square px×px view with CENTER_CROP, so it covers the
            // letter disc exactly; making it visible is the last step.
            d.setCircular(true);
            iv.setImageDrawable(d);
            iv.setVisibility(View.VISIBLE);
        } catch (Throwable t) {}
    }

    /** 清理头像：清空内存缓存，并删除缓存目录下以 av_ 开头的文件。 */
    static void clearCache(Context ctx) {
        MEM.evictAll();
        try {
            File[] fs = ctx.getCacheDir().listFiles();
            // Only files whose names start with av_ are deleted, so other cache entries survive; a
            // failed delete is ignored.
            if (fs != null) for (File f : fs) if (f != null && f.getName().startsWith("av_")) { f.delete(); }
        } catch (Throwable t) {}
    }

    // 渲染期的本地头像：直接拿已解码的 bitmap 做圆角 drawable 设给 ImageView。
    static void putLocal(ImageView iv, Bitmap b, int r) {
        if (b == null) return;
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(iv.getResources(), b);
        // Unlike put(), this uses the caller's corner radius r instead of a full circle and does
        // not change the view's visibility.
        d.setCornerRadius(r);
        iv.setImageDrawable(d);
    }
}
