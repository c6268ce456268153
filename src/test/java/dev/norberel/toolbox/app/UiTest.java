/*
 * Robolectric tests for Ui's widgets, built on a plain Activity that carries the app theme. They
 * check that a fancy dialog's button closes the dialog before its listener runs, and that confirm
 * runs its action only on the confirm button. They also check that busy gives a button its old
 * label back, and that the bottom bar's pill keeps its highlight and badges in step. setUp builds
 * a fresh activity before each test. tap finds a view by its label in a dialog's decor view and
 * clicks it.
 */
package dev.norberel.toolbox.app;

import static dev.norberel.toolbox.app.Drive.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Ui 的规则：弹窗按钮先关再跑、confirm 只在确认时跑、busy 还原文字、底栏选中与角标。 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private Activity a;

    @Before public void setUp() {
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup() creates the activity, so the views Ui builds resolve the
        // app's theme attributes.
        ac.get().setTheme(R.style.AppTheme);
        a = ac.setup().get();
    }

    private static void tap(Dialog d, String label) {
        find(d.getWindow().getDecorView(), label).performClick();
    }

    @Test public void dialogButtonsDismissThenRun() {
        // A one-element array lets the anonymous listener refer to the dialog, which fancyDialog
        // returns only after the listener already exists.
        final Dialog[] d = new Dialog[1];
        final List<String> ran = new ArrayList<>();
        d[0] = Ui.fancyDialog(a, "分享", Ui.tv(a, "正文", 13, 0, false), new String[]{"取消", "保存", "发送"},
                new int[]{0, 1, 1}, new View.OnClickListener[]{null, null, new View.OnClickListener() {
                    // Recording isShowing at click time shows whether the dialog was already
                    // dismissed when the listener ran; the expected entry reads showing=false.
                    public void onClick(View v) { ran.add("发送 showing=" + d[0].isShowing()); }
                }});
        assertTrue(d[0].isShowing());
        tap(d[0], "发送");
        assertEquals("[发送 showing=false]", ran.toString());

        Runnable ok = new Runnable() { public void run() { ran.add("ok"); } };
        Ui.confirm(a, "删除这条", "确定吗？", "删除", ok);
        // confirm's dialog is taken from ShadowDialog as the most recently shown one.
        Dialog c = ShadowDialog.getLatestDialog();
        tap(c, "取消");
        assertFalse(c.isShowing());
        Ui.confirm(a, "删除这条", "确定吗？", "删除", ok);
        tap(ShadowDialog.getLatestDialog(), "删除");
        // The cancelled confirm added nothing, so only the second, confirmed call appended ok
        // after the earlier send entry.
        assertEquals("[发送 showing=false, ok]", ran.toString());
    }

    @Test public void busyGivesTheLabelBack() {
        TextView b = Ui.button(a, "登录", Tokens.C.BRAND);
        Ui.busy(b, true, "请稍候…");
        assertFalse(b.isEnabled());
        assertEquals("请稍候…", b.getText().toString());
        // The second busy(true) while already busy must keep the first saved label, so the later
        // setText is also replaced by 登录 once busy ends.
        Ui.busy(b, true, "正在验证…");   // 已在忙：不再记下当前文字
        b.setText("发送中…");
        Ui.busy(b, false, null);
        assertTrue(b.isEnabled());
        assertEquals("登录", b.getText().toString());
    }

    @Test public void bottomPillSelectionAndBadge() {
        final List<Integer> picks = new ArrayList<>();
        View bar = Ui.bottomBar(a, 0, new Ui.ChipCb() { public void pick(int i) { picks.add(i); } });
        // The pill is the bar's first child; setSelected and setBadge are called on it directly.
        Ui.BottomPill pill = (Ui.BottomPill) ((ViewGroup) bar).getChildAt(0);
        TextView home = find(bar, "首页"), mine = find(bar, "我的");
        assertEquals(Tokens.C.BRAND, home.getCurrentTextColor());
        ((View) mine.getParent()).performClick();
        // Clicking the tab's parent reports index 1 once and moves the brand colour from the first
        // tab to the second.
        assertEquals("[1]", picks.toString());
        assertEquals(Tokens.C.BRAND, mine.getCurrentTextColor());
        assertEquals(Tokens.C.MUTED, home.getCurrentTextColor());
        pill.setSelected(0);   // 不回调
        assertEquals("[1]", picks.toString());
        assertEquals(Tokens.C.BRAND, home.getCurrentTextColor());

        // A count of 150 is shown as 99+, and a count of 0 hides the same badge view rather than
        // removing it.
        pill.setBadge(1, 150);
        TextView badge = find(bar, "99+");
        assertEquals(View.VISIBLE, badge.getVisibility());
        pill.setBadge(1, 0);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
