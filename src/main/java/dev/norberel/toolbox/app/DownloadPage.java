/*
 * Builds the downloaded-courseware page: a hint plus a list box that `refresh` fills from two
 * sources. On API 29 and later the first source is MediaStore Downloads rows under a fixed
 * relative path. The second is the non-empty files in a `课件` folder under the app's external files
 * directory. Tapping a row opens its file through a chooser, using a MediaStore content URI or a
 * FileProvider URI. Tapping `删除` or long-pressing asks for confirmation, deletes the file, then
 * calls `refresh` again on the same box to rebuild the list.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 「已下载」页：列出导出过的课件。
 *
 * 数据源两处：
 *  · Android 10+ → MediaStore Downloads/哈威工具箱课件/（公开目录）
 *  · getExternalFilesDir(null)/课件/（本机私有目录）
 *
 * 动作：点一下 → ACTION_VIEW 选应用打开；长按 / 「删除」→ 确认后移除。
 */
public class DownloadPage {

    /* ---- MediaStore 公开目录：Downloads/哈威工具箱课件/ 下的所有文件 ---- */
    private static final String PUB_PATH = Environment.DIRECTORY_DOWNLOADS + "/哈威工具箱课件/%";

    public static View build(final Activity a, final MainActivity main) {
        LinearLayout col = Ui.column(a);

        TextView hint = Ui.hint(a, "这里列出所有导出过的课件。点一个选择用哪个应用打开，点「删除」移除文件。");
        hint.setPadding(0, 0, 0, Ui.dp(a, 10));
        col.addView(hint);

        // 加载占位，refresh 填好列表后替换
        final LinearLayout box = Ui.column(a);
        box.setTag("dl_list");
        box.addView(loading(a, "加载中..."));
        col.addView(box);

        // `refresh` runs synchronously on the calling thread, so the placeholder is already
        // replaced by the time the view is returned.
        refresh(a, box);
        return Ui.scrollTight(a, col);
    }

    /* ================= 列表刷新（删除后复用） ================= */

    private static void refresh(final Activity a, final LinearLayout box) {
        // Public entries come first, newest first by `DATE_MODIFIED`, followed by private files in
        // `listFiles` order. The combined list is not re-sorted.
        List<Item> items = new ArrayList<>();

        // 公开目录（Android 10+）
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // The trailing `%` in the LIKE pattern matches the folder and any subfolder under
                // it.
                Cursor c = a.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                                MediaStore.Downloads.SIZE, MediaStore.Downloads.DATE_MODIFIED},
                        MediaStore.Downloads.RELATIVE_PATH + " LIKE ?", new String[]{PUB_PATH},
                        MediaStore.Downloads.DATE_MODIFIED + " DESC");
                if (c != null) {
                    while (c.moveToNext()) {
                        Item it = new Item();
                        it.name = c.getString(1);
                        it.size = c.getLong(2);
                        // `DATE_MODIFIED` is in seconds. It is scaled to ms to match
                        // `File.lastModified` for the private entries.
                        it.at = c.getLong(3) * 1000L;
                        long id = c.getLong(0);
                        it.uri = ContentUris
                                .withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        it.pub = true;
                        items.add(it);
                    }
                    c.close();
                }
            } catch (Throwable ignore) {
                // MediaStore 查询失败不影响私有目录的扫描
            }
        }

        // 私有目录
        try {
            File dir = a.getExternalFilesDir(null);
            // `getExternalFilesDir` can return null when storage is unavailable; `collect` treats
            // null as nothing to scan.
            collect(dir != null ? new File(dir, "课件") : null, items);
        } catch (Throwable ignore) {
        }

        box.removeAllViews();
        if (items.isEmpty()) {
            box.addView(notice(a, "还没有下载过课件。\n进「长江雨课堂 → 我的课程 → 课程详情 → 批量导出」导出后就会出现在这里。"));
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            // The last row gets no bottom margin, so the list ends without a trailing gap.
            box.addView(row(a, items.get(i), i < items.size() - 1, box));
        }
    }

    /** 递归收集目录树中的非空文件 */
    private static void collect(File dir, List<Item> out) {
        // Returns quietly for a null path or a non-directory. `listFiles` returns null on an I/O
        // error.
        if (dir == null || !dir.isDirectory()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.length() > 0) {
                Item it = new Item();
                it.name = f.getName();
                it.size = f.length();
                it.at = f.lastModified();
                it.file = f;
                it.pub = false;
                out.add(it);
            }
        }
    }

    /* ================= 一行 ================= */

    /**
     * 白底 14dp 圆角 + 1dp 浅灰描边的一行。
     */
    private static View row(final Activity a, final Item it, boolean margin, final LinearLayout box) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.stroke(0xFFFFFFFF, 14, 0xFFE7ECF3, 1, a));
        int p = Ui.dp(a, 13);
        row.setPadding(p, p, p, p);
        row.setClickable(true);
        Tokens.ripple(row);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // `margin` is false only for the last row.
        lp.bottomMargin = margin ? Ui.dp(a, 8) : 0;
        row.setLayoutParams(lp);

        row.addView(Ui.icon(a, iconFor(it.name), 20, 0xFF2B6CB0));

        LinearLayout mid = Ui.column(a);
        TextView name = Ui.tv(a, it.name, 13.5f, 0xFF16202F, true);
        name.setPadding(0, 0, 0, 0);
        mid.addView(name);
        // Age, then size, plus a `本机私有` suffix for private-directory files.
        TextView meta = Ui.tv(a,
                EvalPage.ago(it.at) + " · " + sizeText(it.size)
                        + (it.pub ? "" : " · 本机私有"),
                11f, 0xFF8A94A6, false);
        meta.setPadding(0, Ui.dp(a, 3), 0, 0);
        mid.addView(meta);
        // Weight 1 with zero width lets the name column take the space left between the icon and
        // the two labels.
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, -2, 1);
        mlp.leftMargin = Ui.dp(a, 12);
        row.addView(mid, mlp);

        // This label has no listener of its own; the row's click listener opens the file.
        TextView open = Ui.tv(a, "打开", 12.5f, 0xFF2B6CB0, true);
        open.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), 0, Ui.dp(a, 8));
        row.addView(open);

        TextView del = Ui.tv(a, "删除", 12.5f, 0xFFC53030, true);
        del.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), 0, Ui.dp(a, 8));
        row.addView(del);
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDelete(a, it, box);
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(a, it);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                confirmDelete(a, it, box);
                // Returning true consumes the long press, so the row's click listener does not
                // also open the file.
                return true;
            }
        });
        return row;
    }

    /* ================= 打开文件 ================= */

    private static void open(Activity a, Item it) {
        Uri u;
        if (it.pub) {
            u = it.uri;
        } else {
            try {
                // The authority string must match the provider declared for the app. The call
                // throws if the file is not under one of its configured paths.
                u = FileProvider
                        .getUriForFile(a, "dev.norberel.toolbox.app.fileprovider", it.file);
            } catch (Throwable t) {
                Ui.toast(a, "这个文件打不开");
                return;
            }
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(u, mime(it.name));
        // Lets the chosen app read the content URI without holding storage permission itself.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(i, "选择打开方式"));
        } catch (Throwable t) {
            // 没有能打开这类文件的应用
            Ui.toast(a, "手机上没有能打开 " + mimeLabel(it.name) + " 的应用");
        }
    }

    /* ================= 删除 ================= */

    private static void confirmDelete(final Activity a, final Item it, final LinearLayout box) {
        // Button 0 dismisses with no action. Button 1 performs the delete.
        Ui.fancyDialog(a, "删除文件",
                Ui.tv(a, "删除「" + it.name + "」？删除后无法恢复。", 13.5f, 0xFF4A5568, false),
                new String[]{"取消", "删除"}, new int[]{0, 2},
                new View.OnClickListener[]{null, new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            if (it.pub) {
                                // MediaStore entries are removed through the resolver, and private
                                // files are removed directly. The result of `File.delete` is not
                                // checked.
                                a.getContentResolver().delete(it.uri, null, null);
                            } else if (it.file != null) {
                                //noinspection ResultOfMethodCallIgnored
                                it.file.delete();
                            }
                            Ui.toast(a, "已删除");
                            // Rebuilds the list from storage, so the deleted entry drops out.
                            refresh(a, box);
                        } catch (Throwable t) {
                            Ui.toast(a, "删除失败：" + t.getClass().getSimpleName());
                        }
                    }
                }});
    }

    /* ================= 工具 ================= */

    private static int iconFor(String name) {
        // Case-insensitive extension match. A null name falls through to the generic download
        // icon.
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".pdf")) return R.drawable.ic_book;
        if (n.endsWith(".zip")) return R.drawable.ic_list;
        return R.drawable.ic_download;
    }

    private static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        // Unknown extensions use the wildcard type, leaving the chooser to offer any app.
        return "*/*";
    }

    private static String mimeLabel(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".pdf")) return "PDF";
        if (n.endsWith(".zip")) return "压缩包";
        return "这类文件";
    }

    /**
     * Example: 1536 B gives "2 KB" because `%.0f` rounds 1.5 up, and 1572864 B gives "1.5 MB".
     */
    private static String sizeText(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.0f KB", b / 1024.0);
        return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
    }

    /**
     * The placeholder shown in the list box until `refresh` replaces it.
     */
    private static View loading(Activity a, String s) {
        TextView tv = Ui.tv(a, s, 13f, 0xFF8A94A6, false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, Ui.dp(a, 30), 0, Ui.dp(a, 30));
        return tv;
    }

    /**
     * Centered message used when neither source yields any item.
     */
    private static View notice(Activity a, String s) {
        TextView tv = Ui.tv(a, s, 13f, 0xFF8A94A6, false);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(Ui.dp(a, 3), 1f);
        tv.setPadding(Ui.dp(a, 20), Ui.dp(a, 40), Ui.dp(a, 20), Ui.dp(a, 40));
        return tv;
    }

    /**
     * Only one source field is set: `file` when `pub` is false and `uri` when it is true. `at` is
     * in ms for both sources.
     */
    private static class Item {
        String name;
        long size;
        long at;
        boolean pub;      // true = MediaStore 公开目录，false = 本机私有
        File file;        // 私有目录条目
        Uri uri;          // 公开目录条目
    }
}
