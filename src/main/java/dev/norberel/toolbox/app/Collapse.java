/*
 * Builds a vertical panel with a tappable header TextView over a body LinearLayout, and the header
 * toggles whether the body shows; the header text has an arrow glyph that flips with the open
 * state. Callers fill the body through add, which gives each child full width and wrapped height.
 * autoHide hides the whole panel when the body is empty. A Runnable registered with onOpen runs
 * once, on the first setOpen(true), and both header taps and direct calls reach that.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 一个极简折叠面板：可折叠组件，标题 + 内部容器 */
public class Collapse extends LinearLayout {
    /**
     * Kept so setOpen can rebuild the header text with the other arrow glyph.
     */
    private final String title;
    private boolean open;
    private final TextView head;
    private final LinearLayout body;

    public Collapse(Activity a, String title, boolean initOpen) {
        this(a, title, initOpen, 0xFFEAF2FB, 0xFF2B6CB0);
    }

    public Collapse(Activity a, String title, boolean initOpen, int bg, int fg) {
        super(a);
        setOrientation(LinearLayout.VERTICAL);
        this.title = title;
        head = new TextView(a);
        head.setText((initOpen ? "▾  " : "▸  ") + title);
        head.setTextSize(12.5f);
        head.setTextColor(fg);
        head.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        GradientDrawable gbg = new GradientDrawable();
        gbg.setColor(bg);
        gbg.setCornerRadius(Ui.dp(a, 8));
        head.setBackground(gbg);
        head.setClickable(true);
        // Taps go through setOpen, so a tap can also fire the one-time first-open callback.
        head.setOnClickListener(new OnClickListener() { public void onClick(View v) { setOpen(!open); } });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the
        // content.
        addView(head, new LayoutParams(-1, -2));

        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(a, 8);
        body.setLayoutParams(lp);
        body.setVisibility(initOpen ? View.VISIBLE : View.GONE);
        addView(body);
        // Constructing with initOpen true shows the body but does not mark it opened, so an onOpen
        // callback waits for a later setOpen(true).
        this.open = initOpen;
    }

    /** 把 view 加到折叠体 */
    public Collapse add(View v) {
        LayoutParams lp = new LayoutParams(-1, -2);
        body.addView(v, lp);
        return this;
    }

    public Collapse add(View v, int topDp) {
        LayoutParams lp = new LayoutParams(-1, -2);
        // topDp is turned into pixels against this view's context.
        lp.topMargin = Ui.dp(getContext(), topDp);
        body.addView(v, lp);
        return this;
    }

    /** 清空 */
    public void clear() { body.removeAllViews(); }

    public void autoHide() {
        // Hides the header as well as the body while nothing has been added, or after clear.
        if (body.getChildCount() == 0) setVisibility(View.GONE);
        else setVisibility(View.VISIBLE);
    }

    public boolean isOpen() { return open; }

    public void setOpen(boolean o) {
        open = o;
        body.setVisibility(o ? View.VISIBLE : View.GONE);
        head.setText((o ? "▾  " : "▸  ") + title);
        // This runs on every open, but onFirstOpen lets the callback fire only once.
        if (o) onFirstOpen();
    }

    /** 首次展开时执行一次（懒加载） */
    private Runnable firstOpen;
    private boolean opened;
    /**
     * Replaces any earlier callback; one registered after the first open has already happened
     * never runs.
     */
    public void onOpen(Runnable r) { this.firstOpen = r; }
    private void onFirstOpen() {
        // The flag is set before run, so a setOpen(true) made from inside the callback cannot
        // start it again.
        if (!opened) { opened = true; if (firstOpen != null) firstOpen.run(); }
    }

    /** 用一个已存在的 View 直接套进折叠体。 */
    public static Collapse of(Activity a, String title, View content, boolean initOpen) {
        Collapse c = new Collapse(a, title, initOpen);
        if (content != null) {
            // A View may have only one parent, and adding one that is still attached elsewhere
            // throws, so it is detached first.
            if (content.getParent() instanceof ViewGroup)
                ((ViewGroup) content.getParent()).removeView(content);
            c.add(content);
        }
        return c;
    }

    public Collapse compact() {
        // Shrinks the header padding from 10/8 dp to 9/6 dp and returns this for chaining.
        head.setPadding(Ui.dp(getContext(), 9), Ui.dp(getContext(), 6), Ui.dp(getContext(), 9), Ui.dp(getContext(), 6));
        head.setGravity(Gravity.CENTER_VERTICAL);
        return this;
    }
}
