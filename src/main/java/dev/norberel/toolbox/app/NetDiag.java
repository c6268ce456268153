/*
 * Builds a network self-check panel that requests three fixed URLs one after another on a
 * background thread and shows each outcome under its row. panel builds the views and stores each
 * row's status TextView in its Item. It starts a round once through root.post, and the button
 * starts further rounds. start calls probe for each item in order and posts every status update,
 * then a summary footer, to the main looper. The footer also acts as the in-progress flag: a round
 * clears it when it begins and fills it only at the end.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** 网络自检：逐项探测 App 用到的地址，并显示每一项的结果。 */
public class NetDiag {

    public static View panel(final Activity a) {
        LinearLayout root = Ui.column(a);
        root.addView(Ui.tv(a, "网络自检", 20, Tokens.C.INK, true));
        TextView d = Ui.hint(a,
                "逐项测一遍 App 用到的地址。哪一项是红的，问题就在那一段。");
        d.setLineSpacing(Ui.dp(a, 3), 1.0f);
        d.setPadding(0, Ui.dp(a, 6), 0, 0);
        root.addView(d);

        // Only the status field of each Item changes later. It is filled by the loop below, before
        // any round can run, because the first round is posted.
        final List<Item> items = new ArrayList<>();
        items.add(new Item("网页首页", "https://site.example/"));
        items.add(new Item("板书图片", "https://site.example/images/ban1.jpg"));
        items.add(new Item("评价接口", "https://api.example/api/teachers?sort=avg"));

        LinearLayout card = Ui.card(a);
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            LinearLayout row = Ui.column(a);
            // Only rows after the first get a top gap, so the card has no empty space above its
            // first row.
            if (i > 0) row.setPadding(0, Ui.dp(a, 12), 0, 0);
            row.addView(Ui.tv(a, it.name, 13.5f, Tokens.C.INK, true));
            TextView url = Ui.tv(a, it.url, 10.5f, Tokens.C.MUTED, false);
            url.setPadding(0, Ui.dp(a, 2), 0, 0);
            row.addView(url);
            // The status view is kept on the Item so that run and start can update this row
            // without looking the view up again.
            it.status = Ui.tv(a, "等待", 12, Tokens.C.MUTED, false);
            it.status.setPadding(0, Ui.dp(a, 5), 0, 0);
            row.addView(it.status);
            card.addView(row);
        }
        root.addView(card);

        // 重新测试按钮：点一次重跑全部检测。
        final TextView btn = Ui.button(a, "重新测试", Tokens.C.BRAND);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.topMargin = Ui.dp(a, 12);
        btn.setLayoutParams(bl);
        root.addView(btn);

        // 结果放最下面，每次刷新时清空并重填。
        final TextView foot = Ui.hint(a, "");
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 16));
        root.addView(foot);

        // Each round resets every row to "testing" and clears the footer before starting, and the
        // cleared footer is what makes the button ignore taps until the round ends.
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                for (Item it : items) {
                    it.status.setText("测试中…");
                    it.status.setTextColor(Tokens.C.MUTED);
                }
                foot.setText("");
                NetDiag.start(a, items, foot);
            }
        };
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer also starts empty, so taps before the first round finishes are
                // ignored as well.
                if (foot.getText().length() == 0) return;   // 上一轮还没测完（页脚在最后才填）
                run.run();
            }
        });

        // Posting defers the first round to the main thread after panel has returned and the
        // caller has had a chance to attach the view.
        root.post(run);
        return Ui.scroll(a, root);
    }

    /**
     * Items are probed one at a time, so a slow or timing-out address delays every later row. Each
     * probe can take up to 15 s to connect plus 20 s per read.
     */
    static void start(final Activity a, final List<Item> items, final TextView foot) {
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int bad = 0;
                for (final Item it : items) {
                    // The elapsed time covers connecting, the response headers and the short body
                    // read in probe. For example, a 200 response after 340 ms becomes "通过 · HTTP
                    // 200 · 340 ms".
                    long t0 = System.currentTimeMillis();
                    String msg;
                    boolean ok;
                    try {
                        int code = NetDiag.probe(it.url);
                        long dt = System.currentTimeMillis() - t0;
                        // Any 2xx or 3xx code passes, so 200 and 302 pass while 404 and 500 fail
                        // and are counted in bad.
                        ok = code >= 200 && code < 400;
                        msg = (ok ? "通过 · HTTP " : "失败 · HTTP ") + code + " · " + dt + " ms";
                        if (!ok) bad++;
                    } catch (Throwable t) {
                        ok = false;
                        bad++;
                        msg = "失败 · " + Img.describe(t);
                    }
                    // ok and msg are assigned on several paths, so they are not effectively final.
                    // The inner Runnable captures these copies instead.
                    final String fm = msg;
                    final boolean fok = ok;
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            it.status.setText(fm);
                            it.status.setTextColor(fok ? Tokens.C.OK : 0xFFE53E3E);
                        }
                    });
                }
                final int nb = bad;
                // This is posted on the same handler after every row update, so the summary always
                // appears after the last row has changed. Filling the footer re-enables the
                // button.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        foot.setText(nb == 0
                                ? "三项都通。图片要是还加载不出来，" +
                                    "点图片上的「重试」再试一次。"
                                : "有 " + nb + " 项不通。" +
                                    "全红通常是网络/域名问题；只有图片红，多半是被" +
                                    " CDN 挡了 UA。");
                    }
                });
            }
        }).start();
    }

    /** 发一个请求，读一小段响应后返回 HTTP 状态码。 */
    static int probe(String url) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            // A browser-like User-Agent is sent so that servers which filter on it treat the probe
            // like the app's other requests. The failure footer hints at this kind of blocking.
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. It may be null when there is no body.
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            // A single read fetches at most 2048 bytes, enough to confirm that body data arrives
            // without downloading the whole resource.
            if (is != null) { is.read(new byte[2048]); is.close(); }
            return code;
        } finally {
            // disconnect runs even when getResponseCode or the read throws.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Holds one checked address. name and url are fixed labels, and panel sets status to the row's
     * result view.
     */
    static class Item {
        final String name;
        final String url;
        TextView status;
        Item(String name, String url) { this.name = name; this.url = url; }
    }
}
