/*
 * Builds the lesson-record screen for one course, a page-by-page slide viewer for a single lesson,
 * and a batch export that turns selected lessons into PDFs. lessonsPage loads the records and
 * keeps only openable types. A row tap either pushes slidesPage or, in batch mode, adds the
 * lesson's first id to a selection. The export button passes that selection to startBatchExport,
 * which runs runBatch on a worker thread. For each lesson, runBatch gets the image URLs through
 * fetchSync, renders them with doExport, records the lesson in a per-class done-set in
 * SharedPreferences, copies the PDF to Downloads, and finally offers it through shareMany. The
 * worker side reaches widgets through runOnUiThread, and rebuild reads the done-set to tag
 * exported rows.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 课堂记录页
 *
 * 列出课程的课堂记录，点哪一节就拉哪一节的课件图片直接看；顶上右侧有"批量导出"，
 * 勾选后导出为 PDF（生成到 App 目录 + 存到系统下载目录），最后分享。
 */
public class YktCourseware {

  /**
   * Maps a lesson type code to the label used in row subtitles. Any code not listed gets the last,
   * generic label, which includes three of the four codes canOpen accepts.
   */
  private static String typeLabel(int t) {
    if (t == 2) return "课件";
    if (t == 4) return "测验";
    if (t == 13) return "讨论";
    if (t == 6 || t == 8 || t == 9) return "公告";
    return "课堂";
  }

  // ================= 已导出记录（SharedPreferences） =================
  private static SharedPreferences prefs(Activity act) {
    // One private preferences file holds a separate done-set for each class, stored under "done_"
    // plus the class id.
    return act.getSharedPreferences("ykt_courseware", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored ids of exported lessons, or a fresh empty set when this class has none. The
   * returned set is treated as read-only, which is why markDone works on a copy.
   */
  static Set<String> doneSet(Activity act, String classId) {
    return prefs(act).getStringSet("done_" + classId, new HashSet<String>());
  }

  /**
   * Copies the current set, adds the id and writes the copy back with apply, so the disk write is
   * asynchronous. An id that is already present leaves the set unchanged.
   */
  static void markDone(Activity act, String classId, String lessonId) {
    Set<String> s = new HashSet<String>(doneSet(act, classId));
    s.add(lessonId);
    prefs(act).edit().putStringSet("done_" + classId, s).apply();
  }

  // ================= 课程的课堂记录列表（入口） =================
  public static View lessonsPage(final Activity act, final MainActivity host, final Ykt.Course course) {
    // The page is a column holding a weighted scroll area above a bottom bar, and the bar stays
    // hidden until batch mode is entered.
    final LinearLayout page = Ui.column(act);
    page.setBackgroundColor(Tokens.C.BG);
    page.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

    final LinearLayout inner = Ui.column(act);
    LinearLayout card = Ui.card(act);
    card.addView(Ui.sectionTitle(act, "课堂记录"));
    final TextView tip = Ui.tv(act, "加载中…", 12, Tokens.C.MUTED, false);
    LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-1, -2);
    tLp.topMargin = Ui.dp(act, 4);
    tip.setLayoutParams(tLp);
    card.addView(tip);
    final LinearLayout list = Ui.column(act);
    card.addView(list);
    inner.addView(card);
    inner.addView(Ui.space(act, 12));

    // data, sel and batch are shared by every listener on this page. batch is a one-element array
    // so that anonymous classes can flip it.
    final List<Ykt.LessonLog> data = new ArrayList<Ykt.LessonLog>();
    final Set<String> sel = new HashSet<String>(); // 批量勾选集合（lessonId）
    final boolean[] batch = {false};

    // 底部栏：批量模式下显示
    final LinearLayout bar = Ui.row(act);
    bar.setBackgroundColor(Color.WHITE);
    bar.setPadding(Ui.dp(act, 20), Ui.dp(act, 10), Ui.dp(act, 20), Ui.dp(act, 10));
    bar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    final TextView selectAll = Ui.link(act, "全选");
    selectAll.setVisibility(View.GONE);
    bar.addView(selectAll);
    selectAll.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
    final TextView exportBtn = Ui.button(act, "导出", Tokens.C.DANGER);
    exportBtn.setVisibility(View.GONE);
    bar.addView(exportBtn);

    // 渲染列表项：每行 图标 + 标题 + 子标题，点进去现看课件
    final Runnable[] rebuildHolder = new Runnable[1];
    // Redraws every row from data. It runs after each toggle, select-all, mode change and export,
    // so checkboxes and the exported tag always follow sel and the done-set.
    final Runnable rebuild = new Runnable() {
      @Override
      public void run() {
        list.removeAllViews();
        Set<String> done = doneSet(act, course.classId);
        if (data.isEmpty()) return;
        for (int i = 0; i < data.size(); i++) {
          final Ykt.LessonLog lg = data.get(i);
          // A lesson's identity for selection and for the done-set is the first entry of its ids,
          // so every lesson needs at least one id.
          final String lid = lg.ids.get(0);
          String sub = typeLabel(lg.type);
          // The month-day hour:minute prefix appears only for a positive timeMs; otherwise the
          // subtitle is just the type label.
          if (lg.timeMs > 0) sub = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(lg.timeMs)) + " · " + sub;
          boolean exported = done.contains(lid);
          if (exported) sub = sub + " · 已导出";
          // The click handler branches on the mode. Outside batch it opens slidesPage with all of
          // the lesson's ids; inside batch it toggles lid and redraws through the holder, because
          // rebuild cannot name itself inside its own initializer.
          LinearLayout item = Ui.rowItem(act, R.drawable.ic_book, lg.title, sub, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (!batch[0]) {
                // 非批量：直接看课件
                host.push(new MainActivity.Page(slidesPage(act, host, lg.title, lg.ids), lg.title, true));
              } else {
                // 批量：整行 toggle 勾选
                if (sel.contains(lid)) sel.remove(lid); else sel.add(lid);
                // The button label carries the count, so three picked rows give "导出 (3)".
                exportBtn.setText(sel.isEmpty() ? "导出" : ("导出 (" + sel.size() + ")"));
                rebuildHolder[0].run();
              }
            }
          });
          // The checkbox appears only in batch mode and mirrors whether sel holds this lesson.
          if (batch[0]) {
            // 批量态：右侧勾选框
            CheckBox cb = new CheckBox(act);
            cb.setChecked(sel.contains(lid));
            cb.setClickable(false); // 点击由行 onClick 统一处理
            item.addView(cb);
          }
          list.addView(item);
          list.addView(Ui.space(act, 8));
        }
      }
    };
    // The holder is filled after construction, so listeners created inside rebuild can call it
    // later.
    rebuildHolder[0] = rebuild;

    selectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Select-all toggles by comparing sizes. If every row is selected it clears the selection;
        // otherwise it adds every row's first id. With 5 rows and 2 picked, one tap selects all 5
        // and the button reads "导出 (5)".
        if (sel.size() == data.size()) {
          sel.clear();
          exportBtn.setText("导出");
        } else {
          for (int i = 0; i < data.size(); i++) sel.add(data.get(i).ids.get(0));
          exportBtn.setText("导出 (" + sel.size() + ")");
        }
        rebuildHolder[0].run();
      }
    });

    exportBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty selection stops here with a toast, before any thread starts.
        if (sel.isEmpty()) { Ui.toast(act, "先勾选要导出的课次"); return; }
        startBatchExport(act, course, data, sel, rebuildHolder[0], tip, exportBtn, selectAll, bar);
      }
    });

    // Kept in an array because the cancel action installed below puts this same runnable back on
    // the top-right button.
    final Runnable[] enterBatch = new Runnable[1];
    enterBatch[0] = new Runnable() {
      @Override
      public void run() {
        // Entering batch always starts from an empty selection and re-enables export, which an
        // earlier failed run may have left disabled.
        batch[0] = true;
        sel.clear();
        selectAll.setVisibility(View.VISIBLE);
        selectAll.setText("全选");
        exportBtn.setVisibility(View.VISIBLE);
        exportBtn.setEnabled(true);
        exportBtn.setText("导出");
        bar.setVisibility(View.VISIBLE);
        tip.setText("勾选要导出的课次（点整行），导出为 PDF。");
        // While in batch mode the top-right action becomes cancel. Cancel resets the flag, the
        // selection and the bar, then reinstalls the batch entry.
        host.setTopRight("取消", new Runnable() {
          @Override
          public void run() {
            batch[0] = false;
            sel.clear();
            selectAll.setVisibility(View.GONE);
            exportBtn.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            tip.setText("共 " + data.size() + " 节，点开查看课件");
            host.setTopRight("批量导出", enterBatch[0]);
            rebuildHolder[0].run();
          }
        });
        rebuildHolder[0].run();
      }
    };

    // 拉课堂记录列表（只保留能打开的类型）
    Ykt.lessonLogs(act, course.classId, new Ykt.Cb() {
      @Override
      public void ok(Object v) {
        // Drops the response if the page was left before it arrived.
        if (!list.isAttachedToWindow()) return;
        List<Ykt.LessonLog> all = Ykt.parseLessonLogs(v);
        data.clear();
        // Only types accepted by canOpen enter data, so the row count, select-all and the tips all
        // count openable lessons only.
        for (int i = 0; i < all.size(); i++) if (canOpen(all.get(i).type)) data.add(all.get(i));
        list.removeAllViews();
        if (data.isEmpty()) {
          tip.setText("这门课还没有可看的课堂记录（课件跟老师上课绑定，上过课的章节才会出现在这里）。");
          // With nothing to show, the batch action is removed from the top bar.
          host.setTopRight(null);
          return;
        }
        tip.setText("共 " + data.size() + " 节，点开查看课件");
        host.setTopRight("批量导出", enterBatch[0]);
        rebuildHolder[0].run();
      }
      @Override
      public void fail(String error) {
        if (!list.isAttachedToWindow()) return;
        list.removeAllViews();
        tip.setText("课堂记录加载失败：" + error);
        host.setTopRight(null);
      }
    });

    ScrollView sv = Ui.scrollTight(act, inner);
    sv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
    page.addView(sv);
    // The bar is added hidden; enterBatch makes it visible.
    bar.setVisibility(View.GONE);
    page.addView(bar);
    return page;
  }

  /**
   * Only these four type codes are listed; records of any other type never reach the list.
   */
  private static boolean canOpen(int t) {
    return t == 2 || t == 3 || t == 14 || t == 15;
  }

  // ================= 批量导出：串行，顶部实时进度，末尾分享 =================
  private static void startBatchExport(final Activity act, final Ykt.Course course,
      final List<Ykt.LessonLog> data, final Set<String> sel,
      final Runnable rebuild, final TextView tip, final TextView exportBtn,
      final TextView selectAll, final LinearLayout bar) {
    // The queue follows the order of data, not the order of taps, and contains only selected
    // lessons that are still in data.
    final List<Ykt.LessonLog> queue = new ArrayList<Ykt.LessonLog>();
    for (int i = 0; i < data.size(); i++) if (sel.contains(data.get(i).ids.get(0))) queue.add(data.get(i));

    // The controls are locked on the UI thread before the worker starts.
    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // 批量期间隐藏"全选"
        selectAll.setVisibility(View.GONE);
        exportBtn.setEnabled(false);
        exportBtn.setText("导出中…");
        tip.setText("开始导出 " + queue.size() + " 节…");
      }
    });

    // 整块放子线程并兜底 Throwable，中断时给出提示
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // If the whole run throws, the controls are restored but the selection is kept so the
          // user can retry; rebuild is not run on this path.
          runBatch(act, course, data, sel, rebuild, tip, exportBtn, selectAll, bar, queue);
        } catch (final Throwable t) {
          act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              tip.setText("导出中断：" + t.getClass().getSimpleName() + (t.getMessage() == null ? "" : "：" + t.getMessage()));
              selectAll.setVisibility(View.VISIBLE);
              exportBtn.setEnabled(true);
              exportBtn.setText("导出");
            }
          });
        }
      }
    }).start();
  }

  private static void runBatch(final Activity act, final Ykt.Course course,
      final List<Ykt.LessonLog> data, final Set<String> sel,
      final Runnable rebuild, final TextView tip, final TextView exportBtn,
      final TextView selectAll, final LinearLayout bar,
      final List<Ykt.LessonLog> queue) {
    // saved counts only the lessons whose copy to Downloads succeeded.
    final int[] saved = {0};

    // The app's external files directory is preferred, with internal storage as the fallback when
    // external storage is unavailable.
    File base = act.getExternalFilesDir(null);
    if (base == null) base = act.getFilesDir();
    // Uses one folder per course, named through safeName. The result of mkdirs is ignored, so a
    // folder that was not created shows up as a write error in doExport.
    final File dir = new File(base, "课件" + File.separator + safeName(course.name));
    dir.mkdirs();

    final List<File> pdfs = new ArrayList<File>();
    final List<String> fails = new ArrayList<String>();
    for (int i = 0; i < queue.size(); i++) {
      final Ykt.LessonLog lg = queue.get(i);
      // lessonIndex is the 1-based position in the full list, so file names keep course order even
      // when only some lessons are exported.
      final int lessonIndex = data.indexOf(lg) + 1; // 课程内序号
      final int idxFinal = i;
      try {
        final Runnable progress = new Runnable() {
          @Override public void run() {
            exportBtn.setText("导出中 " + (idxFinal + 1) + "/" + queue.size());
            tip.setText("正在取课件：" + lg.title);
          }
        };
        act.runOnUiThread(progress);
        // Blocks this worker thread for up to 150 seconds per lesson.
        YktSlides.Result r = fetchSync(act, lg.ids);
        // null covers both a failed fetch and a timeout.
        if (r == null) { fails.add(lg.title + "（取课件超时/失败）"); continue; }
        if (r.isEmpty()) { fails.add(lg.title + "（没有课件）"); continue; }
        // 两位序号前缀，文件名按课程顺序排序：01_xxx.pdf ..
        String fname = (lessonIndex <= 9 ? "0" + lessonIndex : String.valueOf(lessonIndex)) + "_" + lg.title;
        // Example: lessonIndex 3 and title "Unit 1.pdf" give "03_Unit 1.pdf". The trailing ".pdf"
        // is then stripped and added back once. Lesson 12 gets "12_", and safeName cuts the name
        // to 40 characters before the extension is added.
        fname = safeName(fname).replaceAll("\\.pdf$", "") + ".pdf";
        final List<Integer> keptFails = new ArrayList<Integer>();
        // doExport writes dir/fname itself and returns null or an error text. keptFails receives
        // the 1-based numbers of pages that could not be added.
        String err = doExport(act, dir, fname, r.urls, keptFails, new PageCb() {
          @Override
          public void page(final int donePages, final int totalPages) {
            act.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                exportBtn.setText("导出中 " + (idxFinal + 1) + "/" + queue.size());
                // Shows the page about to be drawn: before the third page of 20 it reads "第 3/20
                // 页".
                tip.setText("正在导出「" + lg.title + "」第 " + (donePages + 1) + "/" + totalPages + " 页");
              }
            });
          }
        });
        // A lesson with pages missing counts as failed too, and is not marked exported.
        if (err != null || !keptFails.isEmpty()) {
          // doExport has already written the PDF if at least one page succeeded, but such a file
          // is not listed, marked done or copied to Downloads.
          fails.add(lg.title + "（" + (err != null ? err : "有页没下载成功") + (keptFails.isEmpty() ? "" : "，失败页 " + keptFails) + "）");
          continue;
        }
        File pdf = new File(dir, fname);
        pdfs.add(pdf);
        // Only lessons exported with every page are marked done.
        markDone(act, course.classId, lg.ids.get(0));
        // 单节另存到手机系统下载目录；失败不影响后续分享
        String disp = saveToDownloads(act, pdf, course.name);
        if (disp != null) saved[0]++;
      } catch (Throwable t) {
        // The catch is per lesson, so one lesson's failure does not stop the rest of the queue.
        fails.add(lg.title + "（" + t.getClass().getSimpleName() + "）");
      }
    }

    // Copied into final locals for the UI runnable.
    final int fok = pdfs.size();
    final int fsaved = saved[0];
    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        sb.append("导出完成：").append(fok).append(" 节成功");
        // The Downloads folder is mentioned only when at least one copy succeeded.
        if (fsaved > 0) sb.append("，已存到手机「下载/哈威工具箱课件/").append(safeName(course.name)).append("」");
        if (!fails.isEmpty()) {
          // Only the first failure's text is shown; " 等" is appended when there are more.
          sb.append("，").append(fails.size()).append(" 节失败：")
            .append(fails.get(0));
          if (fails.size() > 1) sb.append(" 等");
        }
        tip.setText(sb.toString());
        sel.clear();
        selectAll.setVisibility(View.VISIBLE);
        selectAll.setText("全选");
        exportBtn.setEnabled(true);
        exportBtn.setText("导出");
        // The redraw shows the new exported tags. Batch mode stays on, so the checkboxes remain.
        rebuild.run();
        if (!pdfs.isEmpty()) {
          // 弹选择框分享（单个直接分享）
          shareMany(act, pdfs, course.name);
        }
      }
    });
  }

  /**
   * Receives the 0-based index of the page about to be processed and the total page count.
   */
  interface PageCb { void page(int done, int total); }

  /** 同步取某节课件 Result，阻塞到回调或超时 */
  private static YktSlides.Result fetchSync(Activity act, List<String> ids) {
    // out, finished and lock are shared between the callback thread and the waiting worker.
    final Object[] out = new Object[1];
    final boolean[] finished = {false};
    final Object lock = new Object();
    YktSlides.fetch(act, ids, new YktSlides.Cb() {
      // Both callbacks set finished and notify under the lock. fail leaves out null, which the
      // caller reads as failure.
      @Override public void ok(YktSlides.Result r) { synchronized (lock) { out[0] = r; finished[0] = true; lock.notifyAll(); } }
      @Override public void fail(String e) { synchronized (lock) { out[0] = null; finished[0] = true; lock.notifyAll(); } }
    });
    // 最多等 150 秒
    synchronized (lock) {
      // Waits in 5-second slices until a callback arrives or the 150-second deadline passes,
      // rechecking the deadline after each slice. An interrupt abandons the wait at once.
      long deadline = System.currentTimeMillis() + 150L * 1000L;
      while (!finished[0] && out[0] == null && System.currentTimeMillis() < deadline) {
        try { lock.wait(5000); } catch (InterruptedException e) { break; }
      }
    }
    // The instance check turns a timeout, a failure or an interrupt into null.
    return out[0] instanceof YktSlides.Result ? (YktSlides.Result) out[0] : null;
  }

  // =========================================================================
  // 现看现取：点某节后进课件图片列表
  // =========================================================================
  public static View slidesPage(final Activity act, final MainActivity host, String title, final List<String> ids) {
    // Returns the scroll view at once; the page images are filled in when the fetch callback
    // arrives.
    final LinearLayout inner = Ui.column(act);
    final LinearLayout card = Ui.card(act);
    final TextView tip = Ui.tv(act, "正在取课件…", 12, Tokens.C.MUTED, false);
    tip.setPadding(0, Ui.dp(act, 4), 0, Ui.dp(act, 8));
    card.addView(tip);
    final LinearLayout list = Ui.column(act);
    card.addView(list);
    inner.addView(card);
    final ScrollView sv = Ui.scrollTight(act, inner);

    // 滚动懒加载：用 ViewTreeObserver 感知滚动，只给落在视口附近的页发起 Img.loadYkt。
    final Runnable[] checkHolder = new Runnable[1];
    // The callback is held in an array so the retry in fail can fetch again with the same
    // callback.
    final YktSlides.Cb[] cb = new YktSlides.Cb[1];
    cb[0] = new YktSlides.Cb() {
      @Override
      public void ok(final YktSlides.Result r) {
        if (!list.isAttachedToWindow()) return;
        // An empty result shows the fetch logs and the raw response body as text instead of pages.
        if (r.isEmpty()) {
          tip.setText("这节课没有找到课件。");
          // 调试：显示取课件过程的日志和原始返回内容
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < r.logs.size(); i++) { if (i > 0) sb.append('\n'); sb.append(r.logs.get(i)); }
          if (r.rawBody.length() > 0) { sb.append("\n\n"); sb.append(r.rawBody); }
          TextView dbg = Ui.tv(act, sb.toString(), 11, Tokens.C.MUTED, false);
          dbg.setPadding(0, Ui.dp(act, 8), 0, 0);
          list.addView(dbg);
          return;
        }
        tip.setText(r.fromTimeline
            ? ("共 " + r.urls.size() + " 页（原版 PPT 不可用，当前是回放截图，清晰度略低）")
            : ("共 " + r.urls.size() + " 页"));

        final int n = r.urls.size();
        // started[i] records that page i's load was issued, and cbs[i] is that page's callback,
        // which retries reuse.
        final boolean[] started = new boolean[n];
        final Img.BitmapCb[] cbs = new Img.BitmapCb[n];
        for (int i = 0; i < n; i++) {
          final int no = i + 1;
          // 包在 FrameLayout 里：ImageView 显示图片，错误提示叠在上面独立控制可见性
          FrameLayout pv = new FrameLayout(act);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
          lp.topMargin = Ui.dp(act, 8);
          pv.setLayoutParams(lp);

          final ImageView iv = new ImageView(act);
          iv.setAdjustViewBounds(true);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          iv.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
          iv.setBackgroundColor(Tokens.C.BG); // 占位区
          pv.addView(iv);

          final TextView err = Ui.tv(act, "第 " + no + " 页加载失败，点图重试", 12, Tokens.C.MUTED, false);
          err.setGravity(Gravity.CENTER);
          err.setPadding(0, Ui.dp(act, 24), 0, Ui.dp(act, 24));
          err.setBackgroundColor(Tokens.C.BG);
          err.setVisibility(View.GONE);
          pv.addView(err);

          list.addView(pv);

          cbs[i] = new Img.BitmapCb() {
            @Override
            public void ok(final Bitmap bm) {
              // Results for an image view that is no longer attached are ignored.
              if (!iv.isAttachedToWindow()) return;
              iv.setImageBitmap(bm);
              iv.setBackgroundColor(Color.TRANSPARENT); // 去掉占位底色
              iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Img.full(act, bm); }
              });
              // 图加载好后可能把滚动区撑开，重新计算一次可视范围
              if (checkHolder[0] != null) checkHolder[0].run();
            }
            @Override
            public void fail(String error) {
              // On failure the image is hidden and the error overlay shown. Its retry tap calls
              // loadYkt directly with the same callback, because started[i] is already true.
              if (!iv.isAttachedToWindow()) return;
              iv.setVisibility(View.GONE);
              err.setText("第 " + no + " 页加载失败（" + error + "），点此重试");
              err.setVisibility(View.VISIBLE);
              err.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  err.setVisibility(View.GONE);
                  iv.setVisibility(View.VISIBLE);
                  Img.loadYkt(act, r.urls.get(no - 1), "https://changjiang.yuketang.cn/", cbs[no - 1]);
                }
              });
            }
          };
        }

        // 可视化懒加载：计算每页的绝对 top（从 list 到 inner 的累积偏移），
        // 和 sv 当前可视范围比对，落到窗口内就触发一次加载（started[] 保证只触发一次）。
        checkHolder[0] = new Runnable() {
          @Override
          public void run() {
            if (!list.isAttachedToWindow()) return;
            // Adds up the tops of list's ancestors below inner, which is the card's offset. This
            // puts child tops in inner's coordinates, the same ones scrollY uses.
            int listTopInScroll = 0;
            ViewParent p = list.getParent();
            while (p instanceof View && p != inner) {
              listTopInScroll += ((View) p).getTop();
              p = p.getParent();
            }
            int scrollY = sv.getScrollY();
            // The load window runs one viewport above and two below. With height 1000 and scrollY
            // 500 it spans -500 to 2500, so a page at 2400–3200 loads and a page starting at 2600
            // waits.
            int visTop = scrollY - sv.getHeight();  // 视口上下多预留范围，快滚时提前加载
            int visBottom = scrollY + sv.getHeight() * 2;
            for (int i = 0; i < n && i < list.getChildCount(); i++) {
              if (started[i]) continue;
              View pv = list.getChildAt(i);
              int top = listTopInScroll + pv.getTop();
              int bottom = listTopInScroll + pv.getBottom();
              if (bottom < visTop || top > visBottom) continue;
              // started[i] is set before the request, so repeated scroll events never issue a
              // second load for the same page.
              started[i] = true;
              Img.loadYkt(act, r.urls.get(i), "https://changjiang.yuketang.cn/", cbs[i]);
            }
          }
        };
        final ViewTreeObserver.OnScrollChangedListener onScroll = new ViewTreeObserver.OnScrollChangedListener() {
          @Override
          public void onScrollChanged() { checkHolder[0].run(); }
        };
        // Registers on the current observer while the page is attached.
        sv.getViewTreeObserver().addOnScrollChangedListener(onScroll);
        // The window's observer holds the listener only while the page is shown, so a left page is
        // not kept alive by it.
        sv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
          // Attaching again re-registers the listener, and detaching removes it.
          @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnScrollChangedListener(onScroll); }
          @Override public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnScrollChangedListener(onScroll); }
        });
        // 页面弹出后先检查一次视口内的页
        sv.post(checkHolder[0]);
      }
      @Override
      public void fail(String error) {
        if (!list.isAttachedToWindow()) return;
        // On failure the tip itself becomes the retry button.
        tip.setText("课件加载失败：" + error + "（点这里重试）");
        tip.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The listener is cleared first, so repeated taps during a refetch start no extra
            // fetches.
            tip.setOnClickListener(null);
            tip.setText("正在取课件…");
            YktSlides.fetch(act, ids, cb[0]);
          }
        });
      }
    };
    YktSlides.fetch(act, ids, cb[0]);
    return sv;
  }

  /**
   * Replaces \ / : * ? " < > | with underscores, collapses whitespace runs to one space and trims.
   * Null or blank input becomes the default name, and the result keeps at most 40 characters.
   * Example: "A/B  C " becomes "A_B C".
   */
  static String safeName(String s) {
    if (s == null) s = "";
    s = s.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
    if (s.length() == 0) s = "课件";
    if (s.length() > 40) s = s.substring(0, 40);
    return s;
  }

  // ================= 导出单节 PDF：分批下载→降采样解码→画页并释放→落盘 =================
  // 最多 3 张并发下载，逐页解码→画页→回收，内存占用稳定；失败页跳过并记入 failedPages。
  static String doExport(Activity act, File dir, String fileName, List<String> urls,
                         List<Integer> failedPages, PageCb pcb) {
    final int CONC = 3; // 下载并发
    ExecutorService pool = Executors.newFixedThreadPool(CONC);
    // Holds the download futures not yet consumed, keyed by page index.
    LinkedHashMap<Integer, Future<byte[]>> pending = new LinkedHashMap<Integer, Future<byte[]>>();
    PdfDocument doc = new PdfDocument();
    try {
      int next = 0; // 已排队下载的下一页序号
      // Pages are consumed strictly in order with at most three downloads in flight, and at most
      // one decoded bitmap is alive at a time.
      for (int i = 0; i < urls.size(); i++) {
        if (pcb != null) {
          final int dn = i;
          act.runOnUiThread(new Runnable() {
            // pcb is called on the UI thread with the index of the page about to be processed.
            @Override public void run() { pcb.page(dn, urls.size()); }
          });
        }
        // 把接下来的 URL 排进下载池，直到有 CONC 个在飞
        while (next < urls.size() && pending.size() < CONC) {
          final String u = urls.get(next);
          pending.put(next, pool.submit(new Callable<byte[]>() {
            @Override public byte[] call() throws Exception {
              return Img.download(u, "https://changjiang.yuketang.cn/");
            }
          }));
          next++;
        }
        Bitmap bm = null;
        try {
          // get blocks until page i has downloaded. A download error and a decode error both leave
          // bm null.
          byte[] data = pending.remove(i).get();
          try {
            bm = decodeBytes(data);
          } catch (Exception de) { /* 解码失败 */ }
        } catch (Exception de) { /* 下载失败 */ }
        // Records the 1-based page number and adds no placeholder, so the PDF simply has fewer
        // pages.
        if (bm == null) { failedPages.add(i + 1); continue; }

        int w = bm.getWidth(), h = bm.getHeight();
        // Scales the longer side to 842 points. 2048×1536 gives s≈0.411 and a 842×631 page;
        // 1000×1500 gives 561×842.
        double s = 842.0 / Math.max(w, h);
        int tw = w > 0 && h > 0 ? (int) (w * (s > 0 ? s : 1)) : 842;
        int th = w > 0 && h > 0 ? (int) (h * (s > 0 ? s : 1)) : 595;
        // Page sizes are clamped to at least 1. The page number is the source index plus one, so a
        // skipped page leaves a gap in the numbering.
        PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(Math.max(tw, 1), Math.max(th, 1), i + 1).create();
        PdfDocument.Page p = doc.startPage(pi);
        if (w > 0 && h > 0) {
          p.getCanvas().drawBitmap(bm, null, new RectF(0, 0, tw, th), null);
        } else {
          p.getCanvas().drawBitmap(bm, 0, 0, null);
        }
        // 右下角页码（淡灰）
        Paint pg = new Paint();
        pg.setTextSize(8);
        pg.setARGB(255, 150, 150, 150);
        // The page number sits 20 points left of and 6 points above the bottom-right corner.
        p.getCanvas().drawText(String.valueOf(i + 1), tw - 20, th - 6, pg);
        doc.finishPage(p);
        // Recycling right after finishing the page keeps only one decoded bitmap in memory.
        bm.recycle();
      }
      // When no page succeeded, nothing is written and an error text is returned.
      if (doc.getPages().size() == 0) return "一页都没下载成功";
      File out = new File(dir, fileName);
      try (FileOutputStream fos = new FileOutputStream(out)) {
        doc.writeTo(fos);
      }
      return null;
    } catch (Exception e) {
      return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : "：" + e.getMessage());
    } finally {
      // Runs on every path: it interrupts any downloads still running after an early exit and
      // closes the document.
      pool.shutdownNow();
      doc.close();
    }
  }

  /** 解码字节 → Bitmap：宽度超过 2048 时按 2 倍降采样，OOM 时继续加倍，超过 16 抛出 */
  private static Bitmap decodeBytes(byte[] data) throws Exception {
    BitmapFactory.Options o = new BitmapFactory.Options();
    // The bounds pass reads only the dimensions and allocates no pixels.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, o);
    // A non-positive width means the bytes were not recognised as an image.
    if (o.outWidth <= 0) throw new IOException("返回的不是图片");
    int sample = 1;
    while ((o.outWidth / (sample * 2)) >= 2048) sample *= 2;
    for (;;) {
      try {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap r = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        if (r == null) throw new IOException("解码失败");
        return r;
      } catch (OutOfMemoryError oom) {
        // Retries at samples 2, 4, 8 and 16; the doubling to 32 gives up with an error.
        sample *= 2;
        if (sample > 16) throw new IOException("图片太大，内存不够解码");
      }
    }
  }

  /** 写进系统下载目录（下载/哈威工具箱课件/<课程名>/），经 MediaStore。失败不抛，返回 null。*/
  static String saveToDownloads(Activity act, File src, String courseName) {
    // Every failure returns null instead of throwing.
    try {
      ContentResolver cr = act.getContentResolver();
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Downloads.DISPLAY_NAME, src.getName());
      cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
      // The subfolder path is set only on API 29 or newer; older versions insert the entry without
      // it.
      if (Build.VERSION.SDK_INT >= 29) {
        cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/哈威工具箱课件/" + safeName(courseName));
      }
      // A null uri means no entry was created, so there is nothing to clean up.
      Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) return null;
      try (OutputStream os = cr.openOutputStream(uri); FileInputStream fis = new FileInputStream(src)) {
        byte[] buf = new byte[16384];
        int n;
        while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
      } catch (Exception e) {
        // A failed copy leaves no empty entry in Downloads.
        cr.delete(uri, null, null);
        return null;
      }
      // The returned path is only display text; runBatch checks it just for null.
      return "下载/哈威工具箱课件/" + safeName(courseName) + "/" + src.getName();
    } catch (Throwable t) { return null; }
  }

  // ================= 分享 PDF：单个用 PDF，多个打包 zip =================
  /** 单个文件分享 */
  private static void shareOne(final Activity act, final File f, final String subject) {
    // Posts to the UI thread. The MIME type comes from the file extension, so the same method
    // shares both zips and PDFs.
    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // A FileProvider error and a missing share target both land in the catch and show the
          // toast.
          Uri uri = FileProvider.getUriForFile(act, "dev.norberel.toolbox.app.fileprovider", f);
          Intent it = new Intent(Intent.ACTION_SEND);
          String mime = f.getName().endsWith(".zip") ? "application/zip" : "application/pdf";
          it.setType(mime);
          it.putExtra(Intent.EXTRA_STREAM, uri);
          it.putExtra(Intent.EXTRA_SUBJECT, subject);
          // The read grant lets the receiving app open the content uri.
          it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          act.startActivity(Intent.createChooser(it, "分享课件 PDF"));
        } catch (Exception e) {
          Ui.toast(act, "没有应用能接收分享；PDF 原件在手机「下载/哈威工具箱课件」目录里");
        }
      }
    });
  }

  /** 多个文件弹框确认后打包 zip 分享；只有 1 个时直接走单文件。 */
  private static void shareMany(final Activity act, final List<File> files, final String courseName) {
    act.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A single PDF is shared directly, with the course name as the subject.
        if (files.size() == 1) { shareOne(act, files.get(0), courseName); return; }
        new AlertDialog.Builder(act)
            .setTitle("分享 " + files.size() + " 个 PDF")
            .setPositiveButton("打包成 zip 发送", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int w) {
                Ui.toast(act, "打包中…");
                // Zipping runs on a new thread, and sharing hops back to the UI thread.
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      final File zip = zipFiles(act, files, courseName);
                      act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { shareOne(act, zip, zip.getName()); }
                      });
                    } catch (final Throwable t) {
                      act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { Ui.toast(act, "打包失败：" + t.getClass().getSimpleName()); }
                      });
                    }
                  }
                }).start();
              }
            })
            .setNegativeButton("取消", null)
            .show();
      }
    });
  }

  private static File zipFiles(Activity act, List<File> files, String courseName) throws IOException {
    // The zip goes next to the first PDF, replacing any earlier zip with the same name.
    File dir = files.get(0).getParentFile();
    File zip = new File(dir, safeName(courseName) + "_课件.zip");
    if (zip.exists()) zip.delete();
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
    try {
      byte[] buf = new byte[8192];
      for (int i = 0; i < files.size(); i++) {
        FileInputStream fis = new FileInputStream(files.get(i));
        try {
          // Entries are flat and named after each PDF's file name.
          zos.putNextEntry(new ZipEntry(files.get(i).getName()));
          int n;
          while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
          zos.closeEntry();
        } finally {
          // Each input stream is closed in its own finally. If an entry fails, the zip stream
          // still closes and the exception reaches shareMany, which shows a toast.
          fis.close();
        }
      }
    } finally {
      zos.close();
    }
    return zip;
  }
}
