/*
 * Builds the contribution screen: one card with the signed-in user's score breakdown and one with
 * the ranking list, both inside a ScrollView. Each card starts as a title plus skeleton
 * placeholders. loadMine and loadRank then draw any cached response at once and request fresh data
 * from the server. A successful reply is cached under its key and drawn again. The render methods
 * parse on the calling thread and post a rebuild that replaces everything in the card.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** 主页「贡献」。两段：① 我的贡献值明细 ② 贡献值排行榜（每天更新一次）。 */
public class ContributionPage {

    public static View build(final Activity a, final MainActivity m) {
        LinearLayout page = Ui.column(a);
        TextView hint = Ui.hint(a, "贡献值 = 加入天数 ×1 + 发评价 ×1.5 + 添加老师/课程 ×1。排行榜每天更新一次。");
        hint.setPadding(0,0,0, Ui.dp(a,10));
        page.addView(hint);

        // 我的贡献值 ----
        LinearLayout mineCard = Ui.card(a);
        mineCard.addView(Ui.sectionTitle(a, "我的贡献值"));
        // Skeletons stay only until the first render, which clears the card before drawing.
        mineCard.addView(Ui.skeleton(a, 60));
        page.addView(mineCard);

        // 排行榜 ----
        LinearLayout rankCard = Ui.card(a);
        rankCard.addView(Ui.sectionTitle(a, "贡献值排行榜"));
        rankCard.addView(Ui.skeleton(a, 56));
        rankCard.addView(Ui.skeleton(a, 56));
        rankCard.addView(Ui.skeleton(a, 56));
        page.addView(rankCard);

        // Both loads start before the ScrollView is returned, and their results arrive later
        // through card.post.
        loadMine(a, mineCard);
        loadRank(a, rankCard);

        ScrollView sv = new ScrollView(a);
        sv.addView(page);
        return sv;
    }

    // ---- mine ----
    private static void loadMine(final Activity a, final LinearLayout card) {
        // Cache-first: the last stored response is drawn immediately, and the network result
        // overwrites it.
        final Object cached = Account.cacheGet(a, "contrib_mine");
        if (cached != null) renderMine(a, card, cached);
        Net.call("GET", "/api/contribution", null, Account.token(a), new Net.Cb() {
            public void ok(Object o) {
                // Replies without a contribution object are neither cached nor drawn, so such a
                // reply never replaces a stored copy.
                if (Net.Json.obj(Net.Json.obj(o).get("contribution")) == null) return;
                Account.cachePut(a, "contrib_mine", o);
                renderMine(a, card, o);
            }
            public void fail(final String msg) {
                // Only a card that the cache did not fill gets the error text; a cached copy stays.
                if (cached == null) {
                    card.post(new Runnable() { public void run() {
                        card.removeAllViews();
                        card.addView(Ui.sectionTitle(a, "我的贡献值"));
                        card.addView(Ui.hint(a, "加载失败：" + msg));
                    }});
                }
            }
        });
    }

    private static void renderMine(final Activity a, final LinearLayout card, final Object o) {
        Map<String,Object> c = Net.Json.obj(Net.Json.obj(o).get("contribution"));
        if (c == null) return;
        // Missing fields default to 0, and counts are truncated to long for display.
        final double score = Net.Json.num(c, "score", 0);
        final long days = (long) Net.Json.num(c, "days", 0);
        final long reviews = (long) Net.Json.num(c, "reviews", 0);
        final long adds = (long) Net.Json.num(c, "adds", 0);
        final double bonus = Net.Json.num(c, "bonus", 0);
        // Only the view work is posted to the card's UI thread; the fields above were read on the
        // thread that delivered the response.
        card.post(new Runnable() { public void run() {
            card.removeAllViews();
            card.addView(Ui.sectionTitle(a, "我的贡献值"));
            TextView big = Ui.tv(a, fmt(score), 30, 0xFF2B6CB0, true);
            big.setTypeface(Typeface.DEFAULT_BOLD);
            big.setPadding(0, Ui.dp(a,4), 0, Ui.dp(a,2));
            card.addView(big);
            // Each row's points are computed here from the count by the stated formula; only score
            // and bonus come from the response. For example, 3 reviews gives +4.5 and 4 reviews
            // gives +6.
            card.addView(row(a, "加入 " + days + " 天", "+" + days));
            card.addView(row(a, "发评价 " + reviews + " 条", "+" + fmt(reviews*1.5)));
            card.addView(row(a, "添加老师/课程 " + adds + " 个", "+" + adds));
            // A bonus of zero or below is shown as +0.
            card.addView(row(a, "反馈/举报奖励", bonus > 0 ? "+" + fmt(bonus) : "+0"));
            TextView note = Ui.hint(a, "加入每天 +1，发评价每条 +1.5，添加老师/课程每个 +1；反馈建议 +2 分、举报 +1.5 分（管理员在反馈箱里发放）。");
            note.setPadding(0, Ui.dp(a,8), 0, 0);
            card.addView(note);
        }});
    }

    // ---- rank ----
    private static void loadRank(final Activity a, final LinearLayout card) {
        final Object cached = Account.cacheGet(a, "contrib_rank");
        if (cached != null) renderRank(a, card, cached);
        Net.call("GET", "/api/contribution/rank", null, Account.token(a), new Net.Cb() {
            // Unlike the mine card, any successful reply is cached and drawn without a shape
            // check.
            public void ok(Object o) { Account.cachePut(a, "contrib_rank", o); renderRank(a, card, o); }
            public void fail(final String msg) {
                if (cached == null) {
                    card.post(new Runnable() { public void run() {
                        card.removeAllViews();
                        card.addView(Ui.sectionTitle(a, "贡献值排行榜"));
                        card.addView(Ui.hint(a, "加载失败：" + msg));
                    }});
                }
            }
        });
    }

    private static void renderRank(final Activity a, final LinearLayout card, final Object o) {
        final Map<String,Object> b = Net.Json.obj(o);
        final List<Object> list = Net.Json.arr(b, "list");
        // me is compared against each row's id to pick out the current user's row.
        final long meId = (long) Net.Json.num(b, "me", 0);
        card.post(new Runnable() { public void run() {
            card.removeAllViews();
            card.addView(Ui.sectionTitle(a, "贡献值排行榜"));
            // An empty or missing list clears the skeletons and shows a no-data hint instead of
            // rows.
            if (list == null || list.isEmpty()) {
                card.addView(Ui.hint(a, "还没有数据。")); return;
            }
            for (int i=0;i<list.size();i++) {
                Map<String,Object> r = Net.Json.obj(list.get(i));
                // Rank comes from list position (index 0 is rank 1), so the server's order decides
                // placement.
                card.addView(rankRow(a, i+1, r, meId));
            }
            TextView note = Ui.hint(a, "榜单每天更新一次，只展示前十。");
            note.setPadding(0, Ui.dp(a,8), 0, 0);
            card.addView(note);
        }});
    }

    private static View rankRow(final Activity a, int rank, Map<String,Object> r, long meId) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(a,10), 0, Ui.dp(a,10));
        boolean isMe = (long)Net.Json.num(r, "id", 0) == meId;
        String nick = Net.Json.str(r, "nickname", "同学");
        // Ranks 1, 2 and 3 each get their own badge color, and every later rank shares one.
        int medal = rank==1?0xFFD69E2E : rank==2?0xFFA0AEC0 : rank==3?0xFFC05621 : 0xFF8A94A6;
        TextView no = Ui.tv(a, String.valueOf(rank), 13, 0xFFFFFFFF, true);
        no.setGravity(Gravity.CENTER);
        GradientDrawable gb = new GradientDrawable(); gb.setShape(GradientDrawable.OVAL); gb.setColor(medal);
        no.setBackground(gb);
        row.addView(no, new LinearLayout.LayoutParams(Ui.dp(a,26), Ui.dp(a,26)));
        // avatar
        View av;
        // Only the current user's row can use the locally saved avatar file. Other rows, and that
        // row when the file is absent, get a letter avatar built from the nickname.
        if (isMe && Account.avatarFile(a).exists()) av = Account.avatarBox(a, 28);
        else av = EvalPage.letterAvatar(a, nick);
        LinearLayout.LayoutParams avlp = new LinearLayout.LayoutParams(Ui.dp(a,28), Ui.dp(a,28));
        avlp.leftMargin = Ui.dp(a,9);
        row.addView(av, avlp);
        LinearLayout info = Ui.column(a);
        info.addView(Ui.tv(a, nick, 14, isMe?0xFF2B6CB0:0xFF16202F, true));
        double s = Net.Json.num(r, "score", 0);
        info.addView(Ui.tv(a, ((long)Net.Json.num(r,"days",0))+" 天 · "+((long)Net.Json.num(r,"reviews",0))+" 条评价 · "+((long)Net.Json.num(r,"adds",0))+" 个添加", 11, 0xFF8A94A6, false));
        // Width 0 with weight 1 lets the info column take all the leftover space, which pushes the
        // score to the right edge.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.leftMargin = Ui.dp(a,12);
        row.addView(info, ilp);
        row.addView(Ui.tv(a, fmt(s), 16, isMe?0xFF2B6CB0:0xFF16202F, true));
        if (isMe){
            // The highlighted row also gets horizontal padding so its rounded background does not
            // touch the badge or the score.
            GradientDrawable gbg = new GradientDrawable(); gbg.setCornerRadius(Ui.dp(a,12)); gbg.setColor(0x141A4E86);
            row.setBackground(gbg); row.setPadding(Ui.dp(a,8), Ui.dp(a,10), Ui.dp(a,8), Ui.dp(a,10));
        }
        return row;
    }

    private static View row(Activity a, String key, String val) {
        LinearLayout r = Ui.row(a);
        r.setPadding(0, Ui.dp(a,6), 0, Ui.dp(a,6));
        // Same weight trick: the label fills the row and the value sits at the right end.
        r.addView(Ui.tv(a, key, 13.5f, 0xFF4A5568, false), new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(Ui.tv(a, val, 13.5f, 0xFF16202F, true));
        return r;
    }

    private static String fmt(double v) {
        // Whole values print without decimals and others are rounded to one decimal. For example,
        // 4.0 gives "4", and 4.25 gives Math.round(42.5)=43, so "4.3".
        if (v == Math.floor(v)) return String.valueOf((long)v);
        return String.valueOf(Math.round(v*10)/10.0);
    }
}
