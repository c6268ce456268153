package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgPage {

    /** 未读通知数：拉一次 /api/notifications，数出"上次访问后"的条数（已屏蔽的类型不计）。 */
    public static interface UnreadCb { void ok(int n); }
    public static void unreadCount(final Activity a, final UnreadCb cb) {
        if (!Account.loggedIn(a)) { cb.ok(0); return; }
        Net.call("GET", "/api/notifications", null, Account.token(a), new Net.Cb() {
            @Override public void ok(Object r) {
                SharedPreferences sp = a.getSharedPreferences("notif", Context.MODE_PRIVATE);
                long seen = sp.getLong("last_seen", 0);
                List<Object> items = Net.Json.arr(Net.Json.obj(r), "items");
                int n = 0;
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> it = Net.Json.obj(items.get(i));
                    if ((long) Net.Json.num(it, "created_at", 0) > seen
                            && !muted(sp, Net.Json.str(it, "src", "t"))) n++;
                }
                cb.ok(n);
            }
            @Override public void fail(String msg) { cb.ok(0); }   // 静默，不弹错
        });
    }

    /** 提醒按类型屏蔽：src 以 l 开头的是点赞提醒，其余算回复提醒 */
    static boolean muted(SharedPreferences sp, String src) {
        return sp.getBoolean(src != null && src.startsWith("l") ? "mute_like" : "mute_reply", false);
    }

    public static View build(final Activity a, final MainActivity host) {
        LinearLayout col = Ui.column(a);
        final SharedPreferences sp = a.getSharedPreferences("notif", Context.MODE_PRIVATE);

        final LinearLayout list = Ui.column(a);
        final LinearLayout tipCard = Ui.card(a);
        final TextView tip = Ui.hint(a, "正在加载…");
        tipCard.addView(tip);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = Ui.dp(a, 12);
        col.addView(tipCard, tp);
        col.addView(list);
        final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // 渲染列表：开关切换时无需重拉网络，按当前开关重排这张卡
        final Runnable render = new Runnable() { @Override public void run() {
                list.removeAllViews();
                int shown = 0;
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> it = items.get(i);
                    if (muted(sp, Net.Json.str(it, "src", "t"))) continue;
                    list.addView(row(a, host, it));
                    shown++;
                }
                if (shown == 0) {
                    boolean bothOff = sp.getBoolean("mute_reply", false)
                            && sp.getBoolean("mute_like", false);
                    TextView t = Ui.hint(a, items.isEmpty()
                            ? "还没有人回复或点赞过你的评价。\n有了会提醒在这里。"
                            : (bothOff ? "提醒已全部关闭，重新打开后历史消息会回来。"
                               : "有提醒被关闭，打开对应提醒后历史消息会回来。"));
                    t.setPadding(0, Ui.dp(a, 8), 0, 0);
                    list.addView(t);
                }
            }};

        // ── 提醒设置：按类型开关
        LinearLayout toggles = Ui.card(a);
        toggles.addView(Ui.cardHead(a, "提醒设置", ""));
        toggles.addView(toggleRow(a, sp, "mute_reply", "回复提醒", "有人回复你的评价时提醒", render));
        toggles.addView(toggleRow(a, sp, "mute_like", "点赞提醒", "有人觉得你的评价有用时提醒", render));
        col.addView(toggles);

        Net.call("GET", "/api/notifications", null, Account.token(a), new Net.Cb() {
            @Override public void ok(Object r) {
                if (!list.isAttachedToWindow()) return;   // 页面已退出 → 别改死视图
                List<Object> arr = Net.Json.arr(Net.Json.obj(r), "items");
                if (arr.isEmpty()) { tip.setText("还没有人回复或点赞过你的评价。\n有了会提醒在这里。"); return; }
                col.removeView(tipCard);
                long top = 0;   // 水位取全部消息的最新时间，不受逐类型屏蔽影响
                for (int i = 0; i < arr.size(); i++) {
                    Map<String, Object> item = Net.Json.obj(arr.get(i));
                    long ca = (long) Net.Json.num(item, "created_at", 0);
                    if (ca > top) top = ca;
                    items.add(item);
                }
                sp.edit().putLong("last_seen", top).apply();   // 看过即已读
                render.run();
            }
            @Override public void fail(String msg) {
                if (!list.isAttachedToWindow()) return;
                tip.setText("加载失败：" + msg + "\n退出本页再进一次试试。");
            }
        });
        return Ui.scroll(a, col);
    }

    /** 开关行：点一下整行切换，附白话解释。Switch 亮/灭示意当前状态 */
    private static View toggleRow(final Activity a, final SharedPreferences sp,
                                  final String key, String title, String desc, final Runnable render) {
        LinearLayout r = Ui.row(a);
        r.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
        r.setClickable(true);
        LinearLayout txt = Ui.column(a);
        txt.addView(Ui.tv(a, title, 13.5f, 0xFF16202F, true));
        TextView d = Ui.tv(a, desc, 11.5f, 0xFF8A94A6, false);
        d.setPadding(0, Ui.dp(a, 2), 0, 0);
        txt.addView(d);
        r.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Switch sw = new Switch(a);
        sw.setChecked(!sp.getBoolean(key, false));
        // 开关本身不接触摸，把点击交给整行，避免"点开关 + 整行又触发一次"误切换
        sw.setClickable(false);
        sw.setFocusable(false);
        sw.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // 整行自己点，点一次切一次
        r.addView(sw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        r.setContentDescription(title + (sw.isChecked() ? "，已开启" : "，已关闭"));   // 无障碍：听得到状态
        r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                boolean wasMuted = sp.getBoolean(key, false);
                sp.edit().putBoolean(key, !wasMuted).apply();
                sw.setChecked(wasMuted);
                r.setContentDescription(title + (wasMuted ? "，已开启" : "，已关闭"));
                Ui.toast(a, title + (wasMuted ? "已打开" : "已关闭"));   // 提示切换结果
                render.run();
            }});
        return r;
    }

    private static LinearLayout row(final Activity a, final MainActivity host, Map<String, Object> n) {
        String nick = Net.Json.str(n, "nickname", "匿名");
        long seq = (long) Net.Json.num(n, "seq", 0);
        String body = Net.Json.str(n, "body", "");
        String your = Net.Json.str(n, "review_body", "");
        String pl = Net.Json.str(n, "place", "");
        long ca = (long) Net.Json.num(n, "created_at", 0);
        String src = Net.Json.str(n, "src", "t");
        boolean isLike = src.startsWith("l");
        boolean isCourse = src.equals("c") || src.equals("lc");
        boolean isFb = src.equals("fr");      // 管理员回复了反馈

        LinearLayout card = Ui.card(a);
        LinearLayout head = Ui.row(a);
        View dot = avatarDot(a, nick);   // 按昵称取色：同一个人头像颜色永远一样
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(a, 30), Ui.dp(a, 30));
        dp.rightMargin = Ui.dp(a, 10);
        head.addView(dot, dp);
        LinearLayout ht = Ui.column(a);
        String verb = isFb ? "管理员回复了你的反馈"
                : nick + (seq > 0 ? "  #" + seq : "")
                  + (isLike ? " 觉得我的" : " 回复了我的") + (isCourse ? "课程" : "") + "评价" + (isLike ? "有用" : "");
        ht.addView(Ui.tv(a, verb, 13f, 0xFF16202F, true));
        TextView meta = Ui.tv(a, EvalPage.ago(ca) + (pl.length() > 0 ? " · " + pl : ""), 11.5f, 0xFF8A94A6, false);
        meta.setPadding(0, Ui.dp(a, 2), 0, 0);
        ht.addView(meta);
        head.addView(ht, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(head);

        // 对方写的那段（回复 / 反馈）
        if (body.length() > 0) {
            TextView b = Ui.tv(a, body, 13.5f, 0xFF4A5568, false);
            b.setLineSpacing(Ui.dp(a, 3), 1f);
            b.setPadding(0, Ui.dp(a, 8), 0, 0);
            b.setTextIsSelectable(true);   // 看通知要能复制
            card.addView(b);
        }
        // 原评价摘录，不用再去找那条了
        if (your.length() > 0) {
            String snip = your.length() > 60 ? your.substring(0, 60) + "…" : your;
            TextView quote = Ui.tv(a, (isFb ? "你的反馈：" : "我的评价：") + snip, 11.5f, 0xFF8A94A6, false);
            quote.setLineSpacing(Ui.dp(a, 2), 1f);
            GradientDrawable qbg = new GradientDrawable();
            qbg.setColor(0xFFF7FAFC);
            qbg.setCornerRadius(Ui.dp(a, 8));
            quote.setBackground(qbg);
            quote.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
            qp.topMargin = Ui.dp(a, 8);
            quote.setLayoutParams(qp);
            card.addView(quote);
        }
        // 跳到那条评价：设置聚焦的评价并打开详情
        final long tid = (long) Net.Json.num(n, "teacher_id", 0);
        final long cid = (long) Net.Json.num(n, "course_id", 0);
        final long rid = (long) Net.Json.num(n, "review_id", 0);
        // 管理员回复了反馈：同卡内联继续回复
        final long fbId = (long) Net.Json.num(n, "feedback_id", 0);
        final boolean fbOpen = Net.Json.num(n, "fb_closed", 0) == 0;
        if (isFb && fbOpen && fbId > 0) {
            TextView rb = Ui.tv(a, "↩ 继续回复", 12.5f, 0xFF2B6CB0, true);
            rb.setPadding(0, Ui.dp(a, 10), 0, 0);
            rb.setClickable(true);
            rb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vv) {
                    EvalPage.promptText(a, "回复这条反馈", "管理员会在反馈箱里看到你的补充", new EvalPage.StrCb() {
                        @Override public void on(String txt) {
                            if (txt.trim().length() == 0) return;
                            Net.call("POST", "/api/feedback/" + fbId + "/reply",
                                    "{\"body\":\"" + Account.esc(txt) + "\"}", Account.token(a), new Net.Cb() {
                                @Override public void ok(Object r) { Ui.toast(a, "已回复，管理员会看到"); }
                                @Override public void fail(String msg) { Ui.toast(a, msg); }
                            });
                        }});
                }});
            card.addView(rb);
        }
        if (!isFb && rid > 0 && (tid > 0 || cid > 0)) {
            TextView jump = Ui.tv(a, "去看这条评价 ›", 12.5f, 0xFF2B6CB0, true);
            jump.setPadding(0, Ui.dp(a, 10), 0, 0);
            jump.setClickable(true);
            jump.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vv) {
                    EvalPage.focusRev = rid;
                    String t = pl.length() > 0 ? pl : "评价";
                    host.push(new MainActivity.Page(cid > 0 ? EvalPage.course(a, host, cid, t, null)
                            : EvalPage.teacher(a, host, tid, t, null), t, true));
                }});
            card.addView(jump);
        }
        return card;
    }

    // 按昵称取稳定颜色的圆形头像，显示昵称首字
    static View avatarDot(Activity a, String nick) {
        String n = (nick == null || nick.trim().length() == 0) ? "匿" : nick.trim();
        TextView t = new TextView(a);
        t.setText(n.substring(0, 1));
        t.setTextSize(13f);
        t.setTextColor(0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable b = new GradientDrawable();
        b.setShape(GradientDrawable.OVAL);
        b.setColor(EvalPage.avatarColor(n));
        t.setBackground(b);
        return t;
    }
}
