/*
 * Read-only view that shows text mixed with $…$ formulas, measuring its own height and wrapping
 * its own lines. setSource splits the string once into tokens: formula boxes, single CJK
 * characters, spaces, whole words and line breaks, each with width, ascent and descent. onMeasure
 * rebuilds the rows through layout only when the available width changes by more than half a
 * pixel, and onDraw walks those rows on a shared baseline per row. Color reaches formulas through
 * the static TexPaint.COLOR, which is set at each draw.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 富文本视图：只读；正文 + $公式$。自量高/自折行。 */
public class TexRich extends View {
    private final int color;
    private final float size;
    /**
     * Added after every row, including the last, in both height measurement and drawing.
     */
    private final float lineGap;
    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String src = "";
    private final List<Tok> toks = new ArrayList<Tok>();
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * -1 forces the next onMeasure to run layout whatever width it gets.
     */
    private float laidWidth = -1;

    /**
     * A token holds a formula box, plain text, or a line break; tex is kept so layout can rebuild
     * an oversized formula at a smaller size.
     */
    static class Tok { String text; String tex; Tex.Box math; float w, asc, desc; boolean br; }
    static class Row { float w, asc, desc; final List<Tok> toks = new ArrayList<Tok>(); }

    public TexRich(Context ctx, float textSp, int color) {
        super(ctx);
        // Runs before setSource can build any formula.
        TexPaint.init();
        this.color = color;
        tp.setColor(color); tp.setSubpixelText(true); tp.setTypeface(Typeface.DEFAULT);
        // Text size is in pixels converted from sp, and the line gap is 0.68 of it.
        this.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSp, ctx.getResources().getDisplayMetrics());
        tp.setTextSize(size);
        this.lineGap = size * 0.68f;
    }

    public void setSource(String s) {
        if (s == null) s = "";
        // Setting the same source again does no work.
        if (s.equals(src)) return;
        src = s;
        tokenize();
        rows.clear();   // the old text's rows must not give the width for the new text
        laidWidth = -1;
        requestLayout();
        invalidate();
    }

    public String source() { return src; }
    public boolean hasContent() { return src.length() > 0; }
    public float fontSize() { return size; }

    /** 一次扫描：$公式$ 边界解析；中文逐字可断，英文按整词，换行/空格保留。 */
    private void tokenize() {
        toks.clear();
        StringBuilder run = new StringBuilder();
        int n = src.length(), i = 0;
        while (i < n) {
            char c = src.charAt(i);
            if (c == '$') {
                // An unmatched $ turns the rest of the string into plain text; "$$" gives an empty
                // formula.
                int j = src.indexOf('$', i + 1);
                if (j < 0) { run.append(src.substring(i)); break; }
                flush(run);
                String tex = src.substring(i + 1, j);
                Tok t = new Tok(); t.tex = tex; t.math = safe(tex, size);
                // If the formula cannot be built, its source without the dollar signs is shown as
                // ordinary text, e.g. "$x^2$" becomes the text "x^2".
                if (t.math != null) { t.w = t.math.w; t.asc = t.math.asc; t.desc = t.math.desc; }
                else { t.text = tex; measureText(t); }
                toks.add(t);
                i = j + 1;
                continue;
            }
            run.append(c);
            i++;
        }
        flush(run);
    }

    private void flush(StringBuilder run) {
        if (run.length() == 0) return;
        String s = run.toString();
        run.setLength(0);
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\n') { Tok t = new Tok(); t.br = true; t.asc = size * 0.72f; toks.add(t); i++; continue; }
            // A space or CJK character is a token of its own; anything else runs until the next
            // CJK character, space or newline, e.g. "ab 中c" gives "ab", " ", "中", "c".
            int seg = (c == ' ' || Tex.cjk(c)) ? i + 1 : i;
            if (seg == i) { int j = i; while (j < n && !Tex.cjk(s.charAt(j)) && s.charAt(j) != ' ' && s.charAt(j) != '\n') j++; seg = j == i ? i + 1 : j; }
            Tok t = new Tok(); t.text = s.substring(i, seg); measureText(t); toks.add(t);
            i = seg;
        }
    }

    private void measureText(Tok t) {
        t.w = tp.measureText(t.text);
        Paint.FontMetrics fm = tp.getFontMetrics();
        // Ascent is negated because FontMetrics reports it as negative above the baseline.
        t.asc = -fm.ascent; t.desc = fm.descent;
    }

    private Tex.Box safe(String tex, float sz) {
        // Any Throwable from formula building becomes null, so callers fall back to text instead
        // of failing.
        try { return Tex.box(tex, sz); } catch (Throwable ig) { return null; }
    }

    @Override protected void onMeasure(int ws, int hs) {
        int wmode = MeasureSpec.getMode(ws);
        int wsize = MeasureSpec.getSize(ws);
        // With no width limit the content's own width is used; otherwise the given width minus
        // horizontal padding, never below 1.
        float avail = (wmode == MeasureSpec.UNSPECIFIED) ? Math.max(1, widest())
                : Math.max(1, wsize - getPaddingLeft() - getPaddingRight());
        // Layout runs only when the width differs by more than 0.5 px from the last one laid out.
        if (Math.abs(avail - laidWidth) > 0.5f) { laidWidth = avail; layout(avail); }
        float total = getPaddingTop() + getPaddingBottom();
        for (int r = 0; r < rows.size(); r++) total += rows.get(r).asc + rows.get(r).desc + lineGap;
        int w = wmode == MeasureSpec.UNSPECIFIED
                ? (int) Math.ceil(widest()) + getPaddingLeft() + getPaddingRight() : wsize;
        setMeasuredDimension(w, Math.max(1, (int) Math.ceil(total)));
    }

    private float widest() {
        float m = 0, sum = 0;
        for (int r = 0; r < rows.size(); r++) m = Math.max(m, rows.get(r).w);
        if (m > 0) return m;
        for (int i = 0; i < toks.size(); i++) { m = Math.max(m, toks.get(i).w); sum += toks.get(i).w; }
        return Math.max(m, sum);
    }

    private void layout(float maxW) {
        rows.clear();
        Row cur = new Row();
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            // A newline closes the current row even when it is empty, so a blank line becomes a
            // row of zero ascent and descent plus lineGap.
            if (t.br) { rows.add(cur); cur = new Row(); continue; }
            Tok use = t;
            // 单个公式比一整行还宽：按"单行能放下"自适应缩小（不逐字裂开）
            if (t.math != null && t.w > maxW) {
                // An oversized formula is rebuilt at size × maxW / w × 0.96, e.g. size 28, w 400,
                // maxW 300 gives 20.16; if rebuilding fails the original token is kept.
                float fit = size * (maxW / t.w * 0.96f);
                Tex.Box b = safe(t.tex, fit);
                if (b != null) { use = new Tok(); use.tex = t.tex; use.math = b; use.w = b.w; use.asc = b.asc; use.desc = b.desc; }
            }
            // A token wraps only when the row already holds something, so a lone token wider than
            // the row still gets its own row; a space that would begin a new row is dropped.
            if (!cur.toks.isEmpty() && cur.w + use.w > maxW) {
                rows.add(cur); cur = new Row();
                if (" ".equals(use.text)) continue;
            }
            cur.toks.add(use); cur.w += use.w;
            if (use.asc > cur.asc) cur.asc = use.asc;
            if (use.desc > cur.desc) cur.desc = use.desc;
        }
        if (!cur.toks.isEmpty()) rows.add(cur);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Set on every draw because TexPaint.COLOR is static and shared by everything that draws
        // formulas.
        TexPaint.COLOR = color;
        tp.setColor(color);
        float y = getPaddingTop();
        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            // The row's largest ascent puts text and formulas of different heights on one
            // baseline.
            float base = y + row.asc;
            float x = getPaddingLeft();
            for (int i = 0; i < row.toks.size(); i++) {
                Tok t = row.toks.get(i);
                if (t.math != null) TexPaint.draw(canvas, t.math, x, base);
                else if (t.text != null) canvas.drawText(t.text, x, base, tp);
                x += t.w;
            }
            y += row.asc + row.desc + lineGap;
        }
    }
}
