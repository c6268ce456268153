/*
 * Splits the export across threads. export checks the input, copies the list and starts a
 * "chart-pdf" worker that calls build, then posts share or an error toast back to the UI thread.
 * build lays the bitmaps out in one column, renders the pages with PdfDocument, writes the file
 * under the app's external files directory and recycles every listed bitmap, whether it succeeds
 * or fails. The optional done callback runs exactly once on each path, after the final toast or
 * share call.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 把一组离屏渲染好的图表位图拼成 A4 PDF 并分享出去。
 *
 * 每张图的排法：统一宽度、按各自原始长宽比缩放、竖向堆叠，纵向放不下就另起一页。
 */
public final class ChartPdf {
  private ChartPdf() {}

  // A4 页面尺寸（点）与上下边距
  private static final float PW = 595f, PH = 842f, MARGIN = 72f;
  /**
   * Every image is IW points wide at x = ML, so the column spans 89.8 to 312.3 pt.
   */
  private static final float ML = 89.8f;    // 左边距
  private static final float IW = 222.5f;   // 每张图的宽度
  private static final float GAP = 14.2f;

  /** 导出结束后传入的位图会被 recycle。 */
  public static void export(final Activity a, final String name, List<Bitmap> bitmaps) {
    export(a, name, bitmaps, null);
  }

  /**
   * @param done 成功或失败都会在最后调用，可为 null
   */
  public static void export(final Activity a, final String name, List<Bitmap> bitmaps,
                            final Runnable done) {
    // Nothing is recycled on this early return, since the bitmaps never reach build.
    if (bitmaps == null || bitmaps.isEmpty()) {
      Ui.toast(a, "先算出结果，图上有点才能导出");
      if (done != null) done.run();
      return;
    }
    // The worker gets its own list, so later changes to the caller's list don't affect which
    // bitmaps are drawn or recycled.
    final List<Bitmap> imgs = new ArrayList<Bitmap>(bitmaps);
    Ui.toast(a, "正在生成 PDF…");
    try {
      new Thread(new Runnable() { public void run() {
        try {
          File out = build(a, name, imgs);
          // Sharing starts an activity, so it is posted back to the UI thread; done runs in
          // finally even if share throws.
          a.runOnUiThread(new Runnable() { public void run() {
            try { share(a, out); } finally { if (done != null) done.run(); }
          } });
        } catch (final Throwable t) {
          a.runOnUiThread(new Runnable() { public void run() {
            try {
              Ui.toast(a, "生成失败：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            } finally { if (done != null) done.run(); }
          } });
        }
      } }, "chart-pdf").start();
    } catch (Throwable t) {
      Ui.toast(a, "生成失败：" + t.getClass().getSimpleName());
      if (done != null) done.run();
    }
  }

  private static File build(Activity a, String name, List<Bitmap> imgs) throws Exception {
    try {
      // —— 排版：每张图落在 {位图下标, x, y, w, h}，放不下就另起一页 ——
      final List<List<float[]>> pages = new ArrayList<List<float[]>>();
      List<float[]> cur = new ArrayList<float[]>();
      // y is the upper edge of the next image (the page's origin is its top left); each image goes
      // directly below the previous one, GAP apart. A 1600×1030 chart scales to 143.2 pt high, so
      // four fit between 72 and 770 per page.
      float y = MARGIN, top = MARGIN;
      for (int i = 0; i < imgs.size(); i++) {
        Bitmap b = imgs.get(i);
        // Null or zero-width bitmaps are skipped and take no slot.
        if (b == null || b.getWidth() <= 0) continue;
        float h = IW * b.getHeight() / b.getWidth();
        // A new page starts only when the current one already holds an image, so an image taller
        // than the page still gets a page to itself.
        if (!cur.isEmpty() && y + h > PH - MARGIN) { pages.add(cur); cur = new ArrayList<float[]>(); y = top; }
        // The bitmap index is stored as a float in the slot and cast back when drawing.
        cur.add(new float[]{ i, ML, y, IW, h });
        y = y + h + GAP;
      }
      if (!cur.isEmpty()) pages.add(cur);

      PdfDocument doc = new PdfDocument();
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      int pn = 0;
      for (int pi = 0; pi < pages.size(); pi++) {
        PdfDocument.Page pg = doc.startPage(
            new PdfDocument.PageInfo.Builder(Math.round(PW), Math.round(PH), ++pn).create());
        Canvas c = pg.getCanvas();
        c.drawColor(0xFFFFFFFF);   // 白底
        List<float[]> pgs = pages.get(pi);
        for (int k = 0; k < pgs.size(); k++) {
          float[] s = pgs.get(k);
          Bitmap b = imgs.get((int) s[0]);
          // A null source rectangle scales the whole bitmap into the slot, filtered through the
          // Paint flag.
          c.drawBitmap(b, null, new RectF(s[1], s[2], s[1] + s[3], s[2] + s[4]), p);
        }
        doc.finishPage(pg);
      }
      File dir = new File(a.getExternalFilesDir(null), "导出"); if (!dir.exists()) dir.mkdirs();
      // An earlier export with the same cleaned name is overwritten.
      File out = new File(dir, safe(name) + ".pdf");
      FileOutputStream fos = null;
      try { fos = new FileOutputStream(out); doc.writeTo(fos); fos.flush(); } finally { if (fos != null) fos.close(); doc.close(); }
      return out;
    } finally {
      // 无论成败都回收传入的位图
      for (int i = 0; i < imgs.size(); i++) {
        Bitmap b = imgs.get(i);
        // After this, callers must not draw the passed bitmaps again.
        if (b != null && !b.isRecycled()) b.recycle();
      }
    }
  }

  private static void share(final Activity a, File out) {
    try {
      // The authority must match a FileProvider declared for this package; a mismatch falls to the
      // generic catch, whose toast shows the file path.
      Uri u = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", out);
      Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
          .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // 选择器里附带一个直接打开 PDF 的入口
      Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(u, "application/pdf")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent ch = Intent.createChooser(send, "发送到哪里");
      ch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The view intent is offered alongside the send targets; every intent carries the read grant
      // so the chosen app can open the content URI.
      ch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ view });
      a.startActivity(ch);
    } catch (ActivityNotFoundException ex) {
      Ui.toast(a, "手机上还没有能处理 PDF 的应用，文件在：" + out.getAbsolutePath());
    } catch (Throwable t) {
      Ui.toast(a, "分享失败：" + t.getClass().getSimpleName() + "，文件在：" + out.getAbsolutePath());
    }
  }

  /** 把名字清洗成可用的文件名（替换非法字符和空白），最长 60 个字符；空名用默认名。 */
  private static String safe(String s) {
    // Runs of slashes, backslashes, colons, quotes, wildcards, pipes, angle brackets and
    // whitespace collapse to one underscore: "R0 / T: 1" becomes "R0_T_1".
    String t = (s == null || s.length() == 0) ? "曲线" : s.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    // The cut is at 60 UTF-16 chars of the cleaned name, before ".pdf" is added.
    return t.length() > 60 ? t.substring(0, 60) : t;
  }
}
