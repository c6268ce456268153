package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 雨课堂 HTML 轻处理：题目正文 + 图片。
 *    plain(html)   → 纯文本（去标签、反转义常见实体）
 *    images(html)  → 可用图片 URL 列表（rain:// 整个丢弃，data:image 原样保留）
 *    imgBox(...)   → 可点击重试的图片盒子（下载走 Img.loadYkt，带 referer；失败有「点击重试」）
 *    text(...)     → 简单渲染：系统 Html 解析，图片走 ImageGetter（带 referer），rain:// 跳过
 *    stem(...)     → 题干：竖排的「文本 + 图片块」，图片用 imgBox 独立下载 */
public class YktHtml {

    /** 抽出 <img src="..."> 的 URL；rain:// 直接丢，data:image 原样保留，相对地址补域名。 */
    public static List<String> images(String html) {
        List<String> out = new ArrayList<String>();
        if (html == null) return out;
        // The capture stops at a quote, whitespace or '>', so quoted and unquoted src values both
        // work; e.g. <img class=x src='/p/a.png'> yields /p/a.png.
        Matcher m = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']?([^\"'\\s>]+)",
                Pattern.CASE_INSENSITIVE).matcher(html);
        while (m.find()) {
            String u = m.group(1);
            // data:image skips fixUrl because fixUrl returns null for every data: value; data:
            // values of other types are dropped there.
            if (u.startsWith("data:image")) {
                // The contains check keeps only the first occurrence of each URL and keeps the
                // order in which they were seen.
                if (!out.contains(u)) out.add(u);
                continue;
            }
            u = fixUrl(u);
            if (u != null && !out.contains(u)) out.add(u);
        }
        return out;
    }

    /** 相对路径补域名；空串、rain:// 私有协议和 data: 返回 null（丢弃）。 */
    public static String fixUrl(String u) {
        if (u == null) return null;
        u = u.trim();
        if (u.length() == 0 || u.startsWith("rain://") || u.startsWith("data:")) return null;
        if (u.startsWith("//")) return "https:" + u;
        if (u.startsWith("/")) return "https://changjiang.yuketang.cn" + u;
        // "http" also matches "https". Anything else is treated as relative to the course site
        // root, so img/a.png gains a slash between site and path.
        return u.startsWith("http") ? u : "https://changjiang.yuketang.cn/" + u;
    }

    /** 去标签（替换成空格）、反转义常见实体 → 纯文本。 */
    public static String plain(String html) {
        if (html == null) return "";
        // Tags become a space so words on either side don't merge. &amp; is decoded after &lt; and
        // &gt;, so "&amp;lt;" ends as "&lt;", not "<". The whitespace collapse leaves \n alone, so
        // line breaks survive.
        return html.replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ")
                .trim();
    }

    /**
     * Same rendering with no referer for image downloads.
     */
    public static TextView text(final Activity act, String html, float sp, int color) {
        return text(act, html, sp, color, null);
    }

    /** 简单渲染：纯文本直接 setText；带 < 的走 Html.fromHtml（图片异步替换，rain:// 丢弃不报错）。 */
    public static TextView text(final Activity act, String html, float sp, int color, final String imgReferer) {
        final TextView tv = Ui.tv(act, "", sp, color, false);
        if (html == null || html.trim().length() == 0) {
            tv.setText("");
            return tv;
        }
        // Newlines become <br> because Html.fromHtml treats them as plain whitespace. As a result
        // any input with a newline now contains '<' and takes the HTML path; only single-line text
        // with no '<' is shown verbatim, entities included.
        String h = html.replace("\r", "").replace("\n", "<br>");
        if (!h.contains("<")) {
            tv.setText(h);  // 无标签：按原样显示（纯文本语义）
            return tv;
        }
        try {
            // A new getter is made for each render, bound to this TextView, so late images resize
            // and refresh only this view.
            tv.setText(Html.fromHtml(h, getter(act, tv, imgReferer), null));
        } catch (Throwable t) {
            tv.setText(plain(h));  // 解析炸了兜底去标签
        }
        return tv;
    }

    /** 先给 1x1 占位图，图片经 Img.loadYkt（带 referer）下载完后按 TextView 宽度缩放并刷新文本。 */
    private static android.text.Html.ImageGetter getter(final Activity act,
                                                        final TextView tv,
                                                        final String imgReferer) {
        // fromHtml needs a Drawable synchronously, so a 1x1 placeholder is returned and filled in
        // later. The span keeps this same holder object, which is why the callback changes it
        // instead of supplying a new one.
        return new android.text.Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                String url = fixUrl(source);
                final BitmapDrawable holder = new BitmapDrawable(act.getResources(),
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                holder.setBounds(0, 0, 1, 1);
                if (url == null) return holder;
                Img.loadYkt(act, url, imgReferer, new Img.BitmapCb() {
                    public void ok(Bitmap bmp) {
                        holder.setBitmap(bmp);
                        // Width cap is the view width, or 600 before layout, and at least 60. E.g.
                        // width 0 with a 1200x800 bitmap gives max 600, iw 600, ih 800*600/1200 =
                        // 400; a 40x30 bitmap stays 40x30. Smaller images are never scaled up.
                        int max = Math.max(60, tv.getWidth() > 0 ? tv.getWidth() : 600);
                        int iw = Math.min(bmp.getWidth(), max);
                        int ih = bmp.getHeight() * iw / Math.max(1, bmp.getWidth());
                        holder.setBounds(0, 0, iw, ih);
                        // Setting the text again as a fresh SpannableString makes the TextView lay
                        // out anew, so the image span picks up the holder's new bounds.
                        tv.setText(new SpannableString(tv.getText()));
                    }

                    public void fail(String reason) {
                        // 失败时保留 1x1 占位，不影响其它内容。
                    }
                });
                return holder;
            }
        };
    }

    /** 题干：LinearLayout 装「文本 + 图片块」，文本里去掉 <img>，图片单独用 imgBox 下载。 */
    public static LinearLayout stem(final Activity act, String html, float sp) {
        return stem(act, html, sp, null);
    }

    public static LinearLayout stem(final Activity act, String html, float sp, final String imgReferer) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        // Images are cut only from the text copy; images(html) below still reads the original.
        // Each picture therefore appears once, as a block after all the text, not at its inline
        // position.
        String body = (html == null) ? "" : html.replaceAll("(?i)<img[^>]*>", "")
                .replace("\r", "").replace("\n", "<br>");
        // plain turns <br> and any leftover tags into spaces and trims them, so a body made only
        // of images or line breaks adds no empty TextView.
        if (plain(body).length() > 0) {
            col.addView(text(act, body, sp, Tokens.C.INK, imgReferer));
        }
        List<String> imgs = images(html);
        for (int i = 0; i < imgs.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(act, 6);
            col.addView(imgBox(act, imgs.get(i), imgReferer), lp);
        }
        if (col.getChildCount() == 0 && html != null && html.trim().length() > 0) {
            col.addView(Ui.tv(act, "（题干含 App 暂不支持的内容格式，显示为空）", 12,
                    Tokens.C.MUTED, false));
        }
        return col;
    }

    /** 图片块：「加载中…」 → 渲染（保持比例居中）/ 失败变色块「点击重试」。 */
    public static View imgBox(final Activity act, final String url, final String imgReferer) {
        final FrameLayout box = new FrameLayout(act);
        final ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(true);
        box.addView(iv, new FrameLayout.LayoutParams(-1, -2));
        final TextView hint = Ui.tv(act, "图片加载失败，点击重试", 12, Tokens.C.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        int pv = Ui.dp(act, 8);
        hint.setPadding(pv, Ui.dp(act, 24), pv, Ui.dp(act, 24));
        hint.setVisibility(View.GONE);
        // The hint sits over the image in the same FrameLayout. It starts GONE, but loadInto shows
        // it right away with the loading text.
        box.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        loadInto(act, box, iv, hint, url, imgReferer);
        return box;
    }

    /**
     * Runs one download attempt and is called again by the retry tap. Each call first resets the
     * box to the loading state.
     */
    private static void loadInto(final Activity act, final FrameLayout box, final ImageView iv, final TextView hint,
                                 final String url, final String imgReferer) {
        hint.setText("加载中…");
        hint.setVisibility(View.VISIBLE);
        box.setMinimumHeight(Ui.dp(act, 60));
        // Removing the listener while loading stops a second tap from starting a parallel download
        // of the same image.
        box.setOnClickListener(null);
        box.setClickable(false);
        Img.loadYkt(act, url, imgReferer, new Img.BitmapCb() {
            public void ok(Bitmap bmp) {
                // Results for a box that is no longer attached to a window are ignored, so a page
                // that was left is not touched.
                if (!box.isAttachedToWindow()) return;
                iv.setImageBitmap(bmp);
                // Clearing the minimum height lets the box wrap the image, which keeps its aspect
                // ratio through adjustViewBounds and FIT_CENTER.
                box.setMinimumHeight(0);
                box.setBackground(null);
                hint.setVisibility(View.GONE);
            }

            public void fail(String reason) {
                if (!box.isAttachedToWindow()) return;
                box.setBackgroundColor(0xFFF2F3F5);
                // The 60dp minimum keeps the grey retry area tall enough to see and tap.
                box.setMinimumHeight(Ui.dp(act, 60));
                hint.setText("图片加载失败，点击重试");
                hint.setVisibility(View.VISIBLE);
                box.setClickable(true);
                box.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        Ui.toast(act, "正在重新加载图片…");
                        loadInto(act, box, iv, hint, url, imgReferer);
                    }
                });
            }
        });
    }
}
