/*
 * Saves the stack trace of any uncaught exception to a private file, and on a later checkReport
 * offers a signed-in user the chance to send a one-line summary as feedback. install wraps the
 * existing default handler: it writes the record, then hands the exception on, so normal crash
 * handling still follows. checkReport asks through a dialog that cannot be dismissed and removes
 * the file on either answer. Without a login it keeps the file for a later check.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 客户端崩溃自动上报。
 *
 * 流程：
 *   1) 装一个 Thread.UncaughtExceptionHandler——任何未捕获异常都把堆栈落到磁盘（含时间、线程、完整堆栈）。
 *   2) 检查时看磁盘上有没有"待上报"的崩溃记录；
 *      有的话——
 *        · 已登录：弹窗，确认后作为反馈发给开发者（带 【崩溃】前缀 + 结构化信息）；
 *        · 未登录：仍然保留在磁盘，等登录后再说。
 *   3) 用户点发送或不发后都删除本地文件（避免循环打扰）。
 */
public class CrashHook {

    private static final String FILE = "crash_pending.txt";
    /**
     * Guards against installing twice; a second wrapper would take the first as prev, and each
     * crash would be written twice.
     */
    private static boolean installed = false;

    /** 安装全局异常处理器。 */
    public static void install(final Context context) {
        if (installed) return;
        installed = true;
        // Captured before replacing it, so the crash still reaches the previous handler.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    // Epoch milliseconds. The record's first two lines are the time and the thread
                    // name, followed by the full trace.
                    long ts = System.currentTimeMillis();
                    String body = "time=" + ts + "\n"
                            + "thread=" + t.getName() + "\n"
                            + sw.toString();
                    FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE); // 覆盖写：只留最新一条
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** 检查是否有待上报的崩溃记录，有则询问是否发送。 */
    public static void checkReport(final Activity a) {
        File f = new File(a.getFilesDir(), FILE);
        if (!f.exists()) return;
        if (!Account.loggedIn(a)) return;   // 没登录就先保留
        String raw = read(f);
        // An empty read means an empty file or a read error, and either way the record is dropped
        // without asking.
        if (raw.length() == 0) { f.delete(); return; }
        new AlertDialog.Builder(a)
                .setTitle("上次异常退出")
                .setMessage("检测到上次有一次异常退出记录。把错误信息发给开发者，能帮我们更快修复。（不会包含你的任何隐私数据）")
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The file is deleted as soon as send starts, without waiting for the
                        // reply, so a failed upload is not retried.
                        send(a, raw); f.delete();
                    }
                })
                .setNegativeButton("不发", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { f.delete(); }
                })
                .setCancelable(false)
                .show();
    }

    /** 极简化成一行标题 */
    private static String compact(String raw) {
        StringBuilder title = new StringBuilder("【崩溃】");
        title.append("v").append(Version.APP_VER).append(" ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
             .append(" Android ").append(Build.VERSION.RELEASE).append(" | ");
        // 抓堆栈中第一行含 Exception/Error/OutOfMemory 的行
        String[] lines = raw.split("\n");
        String topic = "";
        for (int i=0;i<lines.length;i++) {
            // For a record "time=…", "thread=main", "java.lang.IllegalStateException: x", this
            // picks the third line as the topic. When no line matches, the topic falls back to the
            // first line, which is the time line.
            if (lines[i].contains("Exception") || lines[i].contains("Error") || lines[i].contains("OutOfMemory")) {
                topic = lines[i].trim(); break;
            }
        }
        if (topic.length() == 0 && lines.length > 0) topic = lines[0].trim();
        title.append(topic).append(" | ");
        // 再抓前几行 norberel 包名的 at 栈（最多 5 行）
        int cnt = 0;
        for (int i=0;i<lines.length && cnt<5; i++) {
            String ln = lines[i].trim();
            // Lines are matched after trim, so the leading tab on each frame does not matter; the
            // package prefix is cut to keep the title short.
            if (ln.startsWith("at dev.norberel")) {
                title.append(ln.replace("at dev.norberel.toolbox.app.", "")).append(" ");
                cnt++;
            }
        }
        String s = title.toString();
        // A title over 500 chars becomes its first 498 chars plus an ellipsis, 499 in all.
        if (s.length() > 500) s = s.substring(0, 498) + "…";
        return s;
    }

    private static void send(final Activity a, String raw) {
        // The summary goes through Account.esc before being placed inside a JSON string literal
        // built by hand.
        String body = "{\"body\":\"" + Account.esc(compact(raw)) + "\"}";
        Net.call("POST", "/api/feedback", body, Account.token(a), new Net.Cb() {
            public void ok(Object o) { Ui.toast(a, "已发送，谢谢！会尽快修"); }
            public void fail(String m) { Ui.toast(a, "发送失败，这次先不上报了"); }
        });
    }

    private static String read(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            return new String(b.toByteArray(), "UTF-8");
        } catch (Exception e) { return ""; }
    }
}
