/*
 * Downloads a PDF once per slug into a books folder under the app's external files directory, then
 * offers it to other apps through a chooser. open refuses to start while a static busy flag is
 * set. Otherwise it resolves the target file on a background thread and calls download only when
 * that file is missing or smaller than 1024 bytes. It posts the outcome to the main thread, which
 * clears busy, runs onFinish and then either shows the error or calls choose. download deletes the
 * file whenever it fails, so the size check treats it as missing next time.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 把指定 URL 的 PDF 下载到 App 外部文件目录的 books 下，然后交给手机上能打开 PDF 的应用。
 *
 * <p>文件通过 FileProvider 以 content:// URI 交出去。
 */
public final class Pdf {
    private Pdf() {}

    /**
     * Process-wide flag allowing one download at a time. open sets it, and only the posted result
     * block clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);

    /** 同一个 slug 对应同一个文件，已下载过的不再重下。 */
    public static void open(final Activity a, final String url, final String slug) {
        open(a, url, slug, null);
    }

    public static void open(final Activity a, final String url, final String slug,
                            final Runnable onFinish) {
        // A call made while busy only shows a toast. onFinish is not run in that case.
        if (busy.get()) { Ui.toast(a, "上一个文件还在下载"); return; }
        busy.set(true);
        final Handler h = new Handler(Looper.getMainLooper());
        Ui.toast(a, "正在下载…");
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                File out = null;
                try {
                    File dir = new File(a.getExternalFilesDir(null), "books");
                    if (!dir.exists()) dir.mkdirs();
                    // The slug is sanitised into the file name. For example, "高一 物理/上" becomes
                    // "高一_物理_上.pdf".
                    File f = new File(dir, safe(slug) + ".pdf");
                    // 已有且不小于 1 KB 的文件直接用，不再下载。
                    if (!f.exists() || f.length() < 1024) {
                        download(url, f);
                    }
                    // out is assigned only when nothing above threw, so a null out tells the
                    // posted block that the attempt failed.
                    out = f;
                } catch (Throwable t) {
                    // The message falls back to the exception's class name. A message such as
                    // "HTTP 404" from download is shown as it is.
                    err = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                }
                final File fOut = out;
                final String fErr = err;
                h.post(new Runnable() {
                    public void run() {
                        // busy is cleared before onFinish runs and before the success or failure
                        // branch, so a failed download also frees the next call.
                        busy.set(false);
                        if (onFinish != null) onFinish.run();
                        if (fOut == null) {
                            Ui.toast(a, "下载失败：" + fErr);
                            return;
                        }
                        choose(a, fOut);
                    }
                });
            }
        }).start();
    }

    /**
     * Only status 200 is accepted. Any other code, for example 206 or 404, throws "HTTP <code>"
     * before the file is opened for writing.
     */
    private static void download(String u, File out) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                fos.flush();
            }
            // Bodies under 1024 bytes are rejected, using the same threshold as open's cache
            // check, so a tiny error page never stays on disk as a cached PDF.
            if (out.length() < 1024) throw new Exception("文件异常");
        } catch (Exception e) {
            // 不留下半截文件，免得下次被当成已下载的缓存
            out.delete();
            // The same exception is rethrown after deletion, so open reports its original message.
            throw e;
        } finally {
            c.disconnect();
        }
    }

    private static void choose(final Activity a, File f) {
        try {
            // getUriForFile needs a FileProvider with the authority "<package>.fileprovider" that
            // covers this directory. Without one it throws, and the generic toast below is shown.
            Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/pdf");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, u);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(i, "用其他应用打开");
            // The read grant is added to the chooser as well as to the view intent, so the app
            // picked from the chooser can read the content URI.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(chooser);
        } catch (android.content.ActivityNotFoundException nf) {
            Ui.toast(a, "手机上还没有能打开 PDF 的应用");
        } catch (Throwable t) {
            Ui.toast(a, "打开失败：" + t.getClass().getSimpleName());
        }
    }

    /** 把文件名里的斜线、冒号、空白等字符换成下划线；为空时用默认名。 */
    private static String safe(String s) {
        // A null or empty slug always maps to the same default name, so all such calls share one
        // cached file.
        if (s == null || s.length() == 0) return "课本";
        return s.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }
}
