package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * 图片：雨课堂的课件页、题图、头像（loadYkt / download，带 Referer），网站上的板书图片（auto），
 * 全屏看图（full），以及网络失败原因的中文说法（describe，Net 也用）。
 */
public final class Img {
    private Img() {}

    public interface BitmapCb { void ok(Bitmap bmp); void fail(String reason); }

    /** 板书图片所在的网站（NetDiag 探的也是它） */
    private static final String SITE = "https://site.example/";
    /** 浏览器的 UA：有的 CDN 挡非浏览器的 UA（NetDiag 页脚说的就是这个） */
    private static final String UA = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);

    /** 后台下载并解码，回调总在主线程。referer 可为 null；data:image/...;base64, 直接解码。 */
    static void loadYkt(final Activity act, final String url, final String referer, final BitmapCb cb) {
        IO.execute(new Runnable() { public void run() {
            Bitmap b = null;
            String err = null;
            try {
                b = decode(download(url, referer));
            } catch (Exception e) {
                err = describe(e);
            }
            final Bitmap fb = b;
            final String fe = err;
            act.runOnUiThread(new Runnable() { public void run() {
                if (fe == null) cb.ok(fb); else cb.fail(fe);
            } });
        } });
    }

    /** 同步下载（在工作线程里调）；HTTP 400 以上抛 IOException("HTTP n")。 */
    static byte[] download(String url, String referer) throws IOException {
        if (url.startsWith("data:")) return Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", UA);
            if (referer != null) c.setRequestProperty("Referer", referer);
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    /** 解码；长边超过 2048 的按 2 的倍数缩小再解，省内存。 */
    private static Bitmap decode(byte[] d) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(d, 0, d.length, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2048) o.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length, o);
        if (b == null) throw new IOException("返回的不是图片");
        return b;
    }

    /** 读完整个流并关上（Net 也用）。 */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** 全屏看图，点一下或按返回关掉。 */
    static void full(Activity a, Bitmap bmp) {
        final Dialog d = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView iv = new ImageView(a);
        iv.setImageBitmap(bmp);
        iv.setBackgroundColor(Color.BLACK);
        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
        d.setContentView(iv);
        d.show();
    }

    /**
     * 网站上的图（relPath 如 "images/ban1.jpg"），高 dp。加载中和失败时是灰块，失败后点灰块重试；
     * 加载好了点图全屏看。
     */
    static View auto(final Activity a, final String relPath, int dp) {
        final ImageView iv = new ImageView(a);
        int h = Tokens.dp(a, dp);
        iv.setMinimumHeight(h);       // 没图时的占位高度
        iv.setMaxHeight(h);
        iv.setAdjustViewBounds(true);
        iv.setBackgroundColor(0xFFEDF0F4);
        final BitmapCb[] cb = new BitmapCb[1];
        cb[0] = new BitmapCb() {
            public void ok(final Bitmap bmp) {
                iv.setImageBitmap(bmp);
                iv.setBackgroundColor(Color.TRANSPARENT);
                iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { full(a, bmp); } });
            }
            public void fail(String reason) {
                iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    iv.setOnClickListener(null);   // 重试期间再点不重复发
                    loadYkt(a, SITE + relPath, null, cb[0]);
                } });
            }
        };
        loadYkt(a, SITE + relPath, null, cb[0]);
        return iv;
    }

    /** 网络失败的简短中文原因（NetDiag 显示成「失败 · …」）。 */
    static String describe(Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException) return "网络不通，请检查网络";
        if (t instanceof SocketTimeoutException) return "网络超时，请稍后再试";
        if (t instanceof SSLException) return "安全连接失败";
        // 本项目自己抛的 IOException 带着看得懂的原因，如「HTTP 404」
        if (t.getClass() == IOException.class && t.getMessage() != null) return t.getMessage();
        return "网络错误：" + t.getClass().getSimpleName();
    }
}
