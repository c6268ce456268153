package dev.norberel.toolbox.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 大物实验本机操作记录：一行一条（时间 + 内容），存在 filesDir，只留最近 CAP 条，不上传。
 * 反馈页「复制本机诊断信息」带上 dump(a, 20)，由用户自己决定贴不贴。
 * 任何读写失败都吞掉，记录不能影响计算。
 */
final class LabLog {
    private static final String FILE = "lab_log.txt";
    static final int CAP = 200;

    private LabLog() {}

    /** 用户操作：open / copy / reset / paste …… */
    static void event(Context c, String what) {
        add(c, what, false);
    }

    /**
     * 实验计算抛出的异常。重算是防抖后每次输入都跑，卡住的错误会一直重复，
     * 和上一条完全相同就不再记。
     */
    static void error(Context c, String expId, Throwable t) {
        add(c, "error " + expId + " " + t, true);
    }

    /** 最近 lastN 条，旧的在前；没有记录返回 ""。 */
    static String dump(Context c, int lastN) {
        try {
            List<String> lines = read(c);
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.size() - lastN); i < lines.size(); i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(lines.get(i));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static void add(Context c, String text, boolean dedupe) {
        try {
            // One entry per line, so line breaks inside a message are flattened.
            text = text.replace('\n', ' ').replace('\r', ' ');
            List<String> lines = read(c);
            if (dedupe && !lines.isEmpty()) {
                String last = lines.get(lines.size() - 1);
                if (last.substring(last.indexOf('\t') + 1).equals(text)) return;
            }
            lines.add(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + "\t" + text);
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.size() - CAP); i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
            FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), FILE));
            out.write(sb.toString().getBytes("UTF-8"));
            out.close();
        } catch (Throwable ignored) {}
    }

    private static List<String> read(Context c) throws Exception {
        List<String> lines = new ArrayList<>();
        File f = new File(c.getFilesDir(), FILE);
        if (!f.exists()) return lines;
        byte[] buf = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r < 0) break;
            n += r;
        }
        in.close();
        for (String ln : new String(buf, 0, n, "UTF-8").split("\n")) {
            if (ln.length() > 0) lines.add(ln);
        }
        return lines;
    }
}
