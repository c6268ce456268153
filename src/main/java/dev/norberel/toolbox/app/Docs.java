package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 固定内容页：教室走法、更新日志；以及各实验的板书图片表。
 * 图片在网站 images/ 下（https://site.example/images/<文件名>），ExpPage 用 Img.auto 加载。
 */
final class Docs {
    // 实验 id → 图片文件名：ban = 板书公式，data = 原始数据记录表。
    private static final String[][] IMAGES = {
        {"wheatstone", "ban1.jpg", "data1.jpg"},
        {"youngs", "ban2.jpg", "data2.jpg"},
        {"thermal", "ban3.jpg", "data3.jpg"},
        {"millikan", "ban4.jpg", "data4.jpg"},
        {"galvanometer", "ban5.jpg", "data5.jpg"},
        {"photoresistor", "ban6.jpg", "data6.jpg"},
        {"rlc", "ban7.jpg", "data7.jpg"},
        {"em", "ban8.jpg", "data8.jpg"},
        {"dynamics", "ban9.jpg", "data9.jpg"},
        {"string", "ban10.jpg", "data10.jpg"},
        {"inertia", "ban11.jpg", "data11.jpg"},
        {"sound", "ban12.jpg", "data12.jpg"},
        {"grating", "ban13.jpg", "data13.jpg"},
        {"magnetic", "ban14.jpg", "data14.jpg"},
        {"labview", "ban15.jpg", "data15.jpg"},
    };

    private Docs() {}

    /** 实验的板书图片文件名；没有就是空数组，不返回 null。 */
    static String[] imagesOf(String expId) {
        for (String[] row : IMAGES) {
            if (row[0].equals(expId)) {
                String[] files = new String[row.length - 1];
                System.arraycopy(row, 1, files, 0, files.length);
                return files;
            }
        }
        return new String[0];
    }

    /** 图片说明文字。 */
    static String imgLabel(String file) {
        if (file.startsWith("ban")) return "板书公式";
        if (file.startsWith("data")) return "原始数据记录表";
        return file;
    }

    /** 教室走法：声速的测定在 H134。 */
    static View guide(Activity a) {
        LinearLayout col = Ui.column(a);
        LinearLayout c = Ui.card(a);
        c.addView(Ui.cardHead(a, "H134 · 声速的测定", ""));
        c.addView(para(a, "声速的测定（驻波法、相位比较法、时差法）在 H134 教室做。"));
        c.addView(para(a, "哪一周、哪一节去，看「实验」页顶部的「课表下载」。"));
        col.addView(c);
        return Ui.scroll(a, col);
    }

    /** 更新日志：检查更新时从网页读到的更新说明（Version 存在 web_body），和 App 内置版本。 */
    static View logs(Activity a) {
        SharedPreferences p = a.getSharedPreferences("dw_app", Context.MODE_PRIVATE);
        String ver = p.getString("web_ver", "");
        String body = p.getString("web_body", "");
        LinearLayout col = Ui.column(a);
        LinearLayout c = Ui.card(a);
        c.addView(Ui.cardHead(a, "更新说明", ver.length() > 0 ? "网页版 " + ver : ""));
        c.addView(body.length() > 0 ? para(a, body)
                : Ui.hint(a, "还没读到更新说明。到「关于与致谢 → 检查更新」查一次，读到后显示在这里。"));
        c.addView(Ui.resultRow(a, "App 内置版本", Version.APP_VER));
        col.addView(c);
        return Ui.scroll(a, col);
    }

    private static TextView para(Activity a, String s) {
        TextView t = Ui.tv(a, s, 12.5f, 0xFF4A5568, false);
        t.setLineSpacing(Ui.dp(a, 3), 1f);
        return t;
    }
}
