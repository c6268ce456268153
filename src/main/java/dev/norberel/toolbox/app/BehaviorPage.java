/*
 * Builds the behavior-score screen from four cards: an intro with a button that opens a web page
 * through the host, a total card, an item list with add and delete, and a clear-all card. build
 * wraps a column in a scroll view and creates a redraw Runnable that refers to itself. Every
 * change (add, delete, undo, clear) writes through Behavior and then calls redraw, which reads
 * storage again and rebuilds the whole column from scratch. Each render ends by asking the host to
 * refresh its own total, so the page and the host both reflect the stored data.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/** 「日常行为加分」页：打开学校的日常行为分网站，或自己记一笔，合计总分。 */
public class BehaviorPage {

    public static View build(final Activity a, final MainActivity host) {
        final LinearLayout root = Ui.column(a);
        final ScrollView scroll = Ui.scroll(a, root);
        // A one-element array lets the anonymous Runnable reach itself, because an anonymous class
        // cannot capture a local that is still being initialized; redraw[0] is passed down so the
        // buttons can trigger a rebuild.
        final Runnable[] redraw = new Runnable[1];
        redraw[0] = new Runnable() { public void run() { render(a, host, root, redraw[0]); } };
        redraw[0].run();
        return scroll;
    }

    private static void render(final Activity a, final MainActivity host,
                               final LinearLayout root, final Runnable redraw) {
        // The list is read once per render, so the total, the count and the rows all come from the
        // same snapshot.
        final List<Behavior.Item> items = Behavior.list(a);
        double total = Behavior.total(items);

        // Clearing first is what lets redraw run repeatedly; without it each change would append
        // another full copy of the cards.
        root.removeAllViews();

        LinearLayout intro = Ui.card(a);
        intro.addView(Ui.sectionTitle(a, "哈威日常行为分网站"));
        TextView tip = Ui.tv(a,
                "由于学校大部分社团集中在寒暑假及开学前后才统计加分，所以不具有实效性，仅供参考。",
                12, Tokens.C.MUTED, false);
        tip.setLineSpacing(Ui.dp(a, 3), 1.0f);
        tip.setPadding(0, Ui.dp(a, 6), 0, 0);
        intro.addView(tip);
        TextView warn = Ui.tv(a, "注意：请使用校园网打开", 12, 0xFFB7791F, true);
        warn.setLineSpacing(Ui.dp(a, 3), 1.0f);
        warn.setPadding(0, Ui.dp(a, 6), 0, 0);
        intro.addView(warn);
        TextView openBtn = Ui.tv(a, "打开官方查分  ›", 12.5f, Tokens.C.BRAND, true);
        openBtn.setGravity(Gravity.CENTER);
        openBtn.setBackground(Ui.shape(Tokens.C.BRAND_SOFT, 14, a));
        openBtn.setPadding(Ui.dp(a, 12), Ui.dp(a, 11), Ui.dp(a, 12), Ui.dp(a, 11));
        openBtn.setClickable(true);
        openBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The site opens as a new in-app page through host.push rather than in a separate
                // app.
                host.push(new MainActivity.Page(WebPage.build(a,
                        "http://2ketang.hitwh.edu.cn/", "日常行为分", 1080),
                        "哈威日常行为分网站", true));
            }
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the button spans the width of the card.
        LinearLayout.LayoutParams obp = new LinearLayout.LayoutParams(-1, -2);
        obp.topMargin = Ui.dp(a, 10);
        intro.addView(openBtn, obp);
        root.addView(intro);

        // 总分
        LinearLayout totalCard = Ui.card(a);
        totalCard.addView(Ui.tv(a, "当前总分", 11.5f, Tokens.C.MUTED, true));
        LinearLayout totalRow = Ui.row(a);
        totalRow.setGravity(Gravity.BOTTOM);
        // The OK color is for a positive total, DANGER for a negative one and INK for exactly
        // zero.
        int tcolor = total > 0 ? Tokens.C.OK : (total < 0 ? Tokens.C.DANGER : Tokens.C.INK);
        TextView totalTv = Ui.tv(a, Behavior.fmt(total), 34, tcolor, true);
        totalTv.setLetterSpacing(-0.02f);
        totalRow.addView(totalTv);
        TextView unit = Ui.tv(a, " 分", 13, Tokens.C.MUTED, false);
        unit.setPadding(0, 0, 0, Ui.dp(a, 7));
        totalRow.addView(unit);
        totalCard.addView(totalRow);
        TextView count = Ui.tv(a,
                items.isEmpty() ? "还没有记录，点下面「记一笔」开始" : "共 " + items.size() + " 条记录",
                11.5f, Tokens.C.MUTED, false);
        count.setPadding(0, Ui.dp(a, 2), 0, 0);
        totalCard.addView(count);
        root.addView(totalCard);

        // 明细
        LinearLayout listCard = Ui.card(a);
        LinearLayout head = Ui.row(a);
        // Width 0 with weight 1 lets the title take the leftover space, which pushes the add pill
        // to the right edge.
        head.addView(Ui.sectionTitle(a, "明细"),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView addBtn = pill(a, "＋ 记一笔");
        addBtn.setOnClickListener(new View.OnClickListener() {
            // The dialog opens with every field empty; retries after bad input call the same
            // method with the text prefilled.
            public void onClick(View v) { openAdd(a, redraw, "", "", ""); }
        });
        head.addView(addBtn);
        listCard.addView(head);

        if (items.isEmpty()) {
            TextView e = Ui.tv(a, "比如「迎新志愿 +2」，名称、备注不写也行。",
                    12, Tokens.C.MUTED, false);
            e.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 10));
            listCard.addView(e);
        } else {
            for (int i = 0; i < items.size(); i++) {
                // Dividers go only between rows, never above the first one.
                if (i > 0) listCard.addView(Ui.divider(a));
                listCard.addView(itemRow(a, i, items.get(i), redraw));
            }
        }
        root.addView(listCard);

        LinearLayout danger = Ui.card(a);
        MaterialButton clear = Ui.buttonSoft(a, "清空全部记录");
        clear.setTextColor(Tokens.C.DANGER);
        clear.setGravity(Gravity.CENTER);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.fancyDialog(a, "清空全部记录？", Ui.tv(a,
                        "这些加分记录都会删掉，删了找不回来。",
                        12.5f, Tokens.C.MUTED, false),
                        new String[]{"取消", "清空"}, new int[]{0, 2},
                        new View.OnClickListener[]{
                                null,
                                new View.OnClickListener() { public void onClick(View x) {
                                    // Storage is cleared before redraw so the rebuilt page shows
                                    // the empty state; unlike delete, clearing offers no undo.
                                    Behavior.clear(a); redraw.run(); Ui.toast(a, "已清空"); } }
                        }).show();
            }
        });
        danger.addView(clear);
        TextView note = Ui.tv(a, "只存在这台手机上，不同步、不上传；清空只清这里。",
                11, Tokens.C.MUTED, false);
        note.setPadding(0, Ui.dp(a, 10), 0, 0);
        danger.addView(note);
        root.addView(danger);

        // This runs on every render, including the first one from build, so the host's total
        // matches storage after any change.
        if (host != null) host.refreshBehaviorTotal();
    }

    /**
     * idx is the row's position in the newest-first list at render time, which matches the index
     * Behavior.remove expects because both read the same stored order.
     */
    private static View itemRow(final Activity a, final int idx, final Behavior.Item it,
                                final Runnable redraw) {
        LinearLayout r = Ui.row(a);
        r.setPadding(0, Ui.dp(a, 11), 0, Ui.dp(a, 11));

        // A blank name shows a muted "未命名" placeholder instead of empty space; the time and memo
        // lines are added only when non-empty, so row heights vary.
        boolean noName = it.name == null || it.name.trim().length() == 0;
        TextView nm = Ui.tv(a, noName ? "未命名" : it.name.trim(), 13.5f,
                noName ? Tokens.C.MUTED : Tokens.C.INK, false);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout info = Ui.column(a);
        info.addView(nm);
        String ts = Behavior.fmtTime(it.at);
        if (ts.length() > 0) {
            TextView t = Ui.tv(a, ts, 11, Tokens.C.MUTED, false);
            t.setSingleLine(true);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.topMargin = Ui.dp(a, 3);
            info.addView(t, tp);
        }
        if (it.memo != null && it.memo.trim().length() > 0) {
            TextView mm = Ui.tv(a, it.memo.trim(), 11.5f, Tokens.C.MUTED, false);
            mm.setMaxLines(3);
            mm.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
            mp.topMargin = Ui.dp(a, 4);
            info.addView(mm, mp);
        }
        r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        TextView sc = Ui.tv(a, Behavior.fmt(it.score), 14.5f,
                it.score >= 0 ? Tokens.C.OK : Tokens.C.DANGER, true);
        r.addView(sc);

        TextView del = Ui.tv(a, "✕", 13, Tokens.C.MUTED, false);
        del.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40));
        dp2.leftMargin = Ui.dp(a, 6);
        del.setClickable(true);
        del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The removed item is kept so undo can restore it after the stored list has been
                // rewritten.
                final Behavior.Item back = it;
                Behavior.remove(a, idx);
                redraw.run();
                Ui.toastAction(a, "已删除", "撤销", new Runnable() { public void run() {
                    List<Behavior.Item> l = Behavior.list(a);
                    // The list is read again because other changes may come before undo. The item
                    // goes back at its old index, clamped to the current size: if idx was 5 and
                    // two items remain, it lands at position 2, the end.
                    l.add(Math.min(idx, l.size()), new Behavior.Item(
                            back.name, back.score, back.memo, back.at));
                    Behavior.save(a, l);
                    redraw.run();
                } });
            }
        });
        r.addView(del, dp2);
        return r;
    }

    private static TextView pill(Activity a, String s) {
        TextView t = Ui.tv(a, s, 12, Tokens.C.BRAND, true);
        t.setBackground(Ui.shape(Tokens.C.BRAND_SOFT, 16, a));
        t.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        t.setClickable(true);
        return t;
    }

    /**
     * Shows the add dialog prefilled with iName, iScore and iMemo. On invalid input the click
     * handler reopens this same dialog with the text kept, so the user does not have to retype it.
     */
    private static void openAdd(final Activity a, final Runnable redraw,
                                final String iName, final String iScore, final String iMemo) {
        LinearLayout body = Ui.column(a);
        body.addView(label(a, "名称（选填）"));
        final EditText name = Ui.input(a, iName, InputType.TYPE_CLASS_TEXT);
        name.setHint("比如：迎新志愿");
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = Ui.dp(a, 6);
        body.addView(name, np);
        body.addView(label(a, "分数（必填）"));
        final EditText score = Ui.input(a, iScore,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        score.setHint("2");
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(-1, -2);
        sp2.topMargin = Ui.dp(a, 6);
        body.addView(score, sp2);
        body.addView(label(a, "备注（选填）"));
        final EditText memo = Ui.input(a, iMemo, InputType.TYPE_CLASS_TEXT);
        memo.setHint("比如：院楼 302 搬桌椅两小时，辅导员签字");
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.topMargin = Ui.dp(a, 6);
        body.addView(memo, mp);

        Ui.fancyDialog(a, "记一笔", body, new String[]{"取消", "添加"}, new int[]{0, 1},
                new View.OnClickListener[]{
                        null,
                        new View.OnClickListener() { public void onClick(View v) {
                            String nm = name.getText().toString().trim();
                            String sc = score.getText().toString().trim();
                            String me = memo.getText().toString().trim();
                            // A NaN result is treated the same as an empty field.
                            double n = Calc.parse(sc);
                            if (sc.length() == 0 || Double.isNaN(n)) {
                                Ui.toast(a, "分数必须填");
                                openAdd(a, redraw, nm, sc, me);
                                return;
                            }
                            // Zero and negative values are rejected: for example, "0" reopens the
                            // dialog with name and memo kept but the score box cleared.
                            if (n <= 0) {
                                // 输入侧只收加分
                                Ui.toast(a, "这里只记加分，填个正数");
                                openAdd(a, redraw, nm, "", me);
                                return;
                            }
                            // Behavior.add trims the text again and stamps the current time;
                            // redraw then shows the new row at the top of the list.
                            Behavior.add(a, nm, n, me);
                            redraw.run();
                            Ui.toast(a, "已记录 " + Behavior.fmt(n) + " 分");
                        } }
                }).show();
    }

    private static TextView label(Activity a, String s) {
        TextView t = Ui.tv(a, s, 11.5f, Tokens.C.MUTED, true);
        t.setPadding(0, Ui.dp(a, 12), 0, 0);
        return t;
    }

}
