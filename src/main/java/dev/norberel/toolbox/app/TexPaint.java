/*
 * Lays out nothing itself: it draws an already measured tree of Tex boxes onto an Android Canvas,
 * with draw dispatching on box type and recursing into children at offsets stored in each box,
 * always treating y as the baseline. Paints are shared static state. font() caches one TextPaint
 * per rounded size and style, while fill() and stroke() reuse one Paint each. Every call recolors
 * the paint with COLOR, so COLOR must hold the wanted color before drawing starts. Measure answers
 * width and metric queries through the same cached fonts, so measured sizes match what is drawn.
 */
package dev.norberel.toolbox.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

/** 把 Tex 盒树用 Canvas 画出来。字体按字号与样式（serif/sans + 粗/斜）缓存。 */
public class TexPaint {
    /**
     * Read on every font, fill or stroke call; because the paints are shared, the value held at
     * draw time colors every glyph and rule drawn from then on.
     */
    public static int COLOR = 0xFF2D3748;

    /**
     * Never evicted, so each distinct rounded size and style combination adds one permanent entry.
     */
    private static final Map<String, TextPaint> FONTS = new HashMap<String, TextPaint>();
    /**
     * Created lazily and reused; a paint returned earlier changes when the next call resets its
     * color, and for STROKE its width.
     */
    private static Paint FILL, STROKE;

    public static void init() {
        // Installs a Measure only when the field is still null, so repeated calls keep whatever
        // measurer is already set.
        if (Tex.M == null) Tex.M = new Measure();
    }

    /**
     * CJK text never gets an italic style, so bold plus italic plus cjk yields BOLD and italic
     * plus cjk yields NORMAL.
     */
    static TextPaint font(float size, boolean italic, boolean cjk, boolean bold) {
        int style = Typeface.NORMAL;
        if (bold && italic && !cjk) style = Typeface.BOLD_ITALIC;
        else if (bold) style = Typeface.BOLD;
        else if (italic && !cjk) style = Typeface.ITALIC; // 中文不做伪斜
        // Size is rounded to 1/64, e.g. size 14.5 italic non-bold gives "928i" and size 12 cjk
        // bold gives "768cb"; cjk overrides the italic letter, matching the style choice above.
        String key = Math.round(size * 64) + (cjk ? "c" : (italic ? "i" : "n")) + (bold ? "b" : "");
        TextPaint p = FONTS.get(key);
        if (p == null) {
            p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(size);
            p.setTypeface(Typeface.create(cjk ? Typeface.DEFAULT : Typeface.SERIF, style));
            p.setSubpixelText(true);
            FONTS.put(key, p);
        }
        // The color is reapplied even on a cache hit because COLOR may have changed since the
        // paint was stored.
        p.setColor(COLOR);
        return p;
    }

    static Paint fill() {
        if (FILL == null) { FILL = new Paint(Paint.ANTI_ALIAS_FLAG); FILL.setStyle(Paint.Style.FILL); }
        FILL.setColor(COLOR); return FILL;
    }

    static Paint stroke(float width) {
        if (STROKE == null) {
            STROKE = new Paint(Paint.ANTI_ALIAS_FLAG);
            STROKE.setStyle(Paint.Style.STROKE);
            STROKE.setStrokeCap(Paint.Cap.ROUND);
            STROKE.setStrokeJoin(Paint.Join.ROUND);
        }
        // Width and color are set on each call because the single STROKE paint is shared by
        // radicals and brackets of different thickness.
        STROKE.setStrokeWidth(width); STROKE.setColor(COLOR); return STROKE;
    }

    /** 把盒子画在 (x,y) —— y 为基线。 */
    public static void draw(Canvas canvas, Tex.Box b, float x, float y) {
        // A null child draws nothing, so optional parts can be passed straight through.
        if (b == null) return;
        if (b instanceof Tex.Glyph) {
            Tex.Glyph g = (Tex.Glyph) b;
            canvas.drawText(g.s, x, y, font(g.size, g.italic, g.cjk, g.bold));
        } else if (b instanceof Tex.HBox) {
            float cx = x;
            // Children share the baseline and advance by their own widths.
            for (Tex.Box kid : ((Tex.HBox) b).kids) { draw(canvas, kid, cx, y); cx += kid.w; }
        } else if (b instanceof Tex.Space) {
            // 空白只占宽度，不画
        } else if (b instanceof Tex.Frac) {
            Tex.Frac f = (Tex.Frac) b;
            // Numerator and denominator sit pad (0.10 em) plus their own offsets from x; the rule
            // is centered on y minus axis and inset 0.03 em on each side, e.g. em 20 gives pad 2
            // and inset 0.6.
            float pad = f.em * 0.10f;
            draw(canvas, f.num, x + pad + f.numX, y + f.numBase);
            draw(canvas, f.den, x + pad + f.denX, y + f.denBase);
            float ay = y - f.axis;
            canvas.drawRect(x + f.em * 0.03f, ay - f.th / 2f, x + f.w - f.em * 0.03f, ay + f.th / 2f, fill());
        } else if (b instanceof Tex.Sqrt) {
            Tex.Sqrt s = (Tex.Sqrt) b;
            float top = y - s.asc, bot = y + s.desc;
            Path p = new Path();
            // The radical stroke uses fractions of asc and symW, e.g. asc 20, symW 12, em 16 runs
            // from (x+0.8, y-10) to (x+4.08, y-8.4), down to (x+7.44, bottom), then up to (x+12,
            // top+th).
            p.moveTo(x + s.em * 0.05f, y - s.asc * 0.50f);
            p.lineTo(x + s.symW * 0.34f, y - s.asc * 0.42f);
            p.lineTo(x + s.symW * 0.62f, bot);
            p.lineTo(x + s.symW, top + s.th);
            canvas.drawPath(p, stroke(s.th));
            // The overbar starts at 0.90 symW so it overlaps the end of the stroke and runs to the
            // box's right edge.
            canvas.drawRect(x + s.symW * 0.90f, top, x + s.w, top + s.th, fill());
            draw(canvas, s.body, x + s.symW + s.em * 0.04f, y);
        } else if (b instanceof Tex.Script) {
            Tex.Script s = (Tex.Script) b;
            draw(canvas, s.base, x, y);
            // Superscript and subscript share the horizontal offset scX; each is placed
            // independently on its own baseline.
            if (s.sup != null) draw(canvas, s.sup, x + s.scX, y + s.supBase);
            if (s.sub != null) draw(canvas, s.sub, x + s.scX, y + s.subBase);
        } else if (b instanceof Tex.Paren) {
            Tex.Paren p = (Tex.Paren) b;
            // A "." delimiter draws nothing on that side; the closing one is placed after the
            // opening width plus the body width.
            if (p.tall) {
                if (!".".equals(p.open)) bracket(canvas, x, y, p.ow, p.asc, p.desc, p.th, p.open, true);
                if (!".".equals(p.close)) bracket(canvas, x + p.ow + p.body.w, y, p.cw, p.asc, p.desc, p.th, p.close, false);
            } else {
                // Short delimiters are drawn as serif text at em size, nudged right by 0.015 em.
                TextPaint fp = font(p.em, false, false, false);
                if (!".".equals(p.open)) canvas.drawText(p.open, x + p.em * 0.015f, y, fp);
                if (!".".equals(p.close)) canvas.drawText(p.close, x + p.ow + p.body.w + p.em * 0.015f, y, fp);
            }
            draw(canvas, p.body, x + p.ow, y);
        } else if (b instanceof Tex.Bar) {
            Tex.Bar bar = (Tex.Bar) b;
            draw(canvas, bar.body, x, y);
            // The bar lies along the top of the box's ascent, inset 0.02 em at both ends.
            float ty = y - bar.asc;
            canvas.drawRect(x + bar.em * 0.02f, ty, x + bar.w - bar.em * 0.02f, ty + bar.th, fill());
        }
    }

    /** 伸缩定界符：竖线用矩形，方括号用折线，其余用弧线轮廓。 */
    private static void bracket(Canvas c, float x, float baseY, float cw, float asc, float desc, float th, String sym, boolean open) {
        // baseY is the baseline; y0 and y1 are the top and bottom of the delimiter.
        float y0 = baseY - asc, y1 = baseY + desc, span = asc + desc;
        if ("|".equals(sym)) {
            // A vertical bar is a filled rectangle centered in the slot width cw, running from top
            // to bottom.
            float cxv = x + cw / 2f;
            c.drawRect(cxv - th / 2f, y0, cxv + th / 2f, y1, fill());
            return;
        }
        // outer is the edge facing the body; bulge is the far edge, inset by half the stroke so
        // the stroke stays inside the slot.
        float outer = open ? x + cw : x;
        float bulge = open ? (x + th / 2f) : (x + cw - th / 2f);
        Path p = new Path();
        // Square brackets are stroked as three straight segments, inset half a thickness from top
        // and bottom.
        boolean rect = "[".equals(sym) || "]".equals(sym);
        if (rect) {
            float t2 = th / 2f;
            p.moveTo(outer, y0 + t2); p.lineTo(bulge, y0 + t2);
            p.lineTo(bulge, y1 - t2); p.lineTo(outer, y1 - t2);
            c.drawPath(p, stroke(th));
        } else {
            // Curve depth is the smaller of 26% of the height and 1.5×cw, e.g. span 40, cw 8 gives
            // min(10.4, 12) = 10.4. Each end curves over that depth, with a straight run between.
            float depth = Math.min(span * 0.26f, cw * 1.5f);
            p.moveTo(outer, y0);
            p.quadTo(bulge, y0 + depth * 0.15f, bulge, y0 + depth);
            p.lineTo(bulge, y1 - depth);
            p.quadTo(bulge, y1 - depth * 0.15f, outer, y1);
            c.drawPath(p, stroke(th));
        }
    }

    /**
     * Font ascent is negated because FontMetrics reports it as negative above the baseline; ascent
     * and descent ignore italic.
     */
    public static class Measure implements Tex.Measurer {
        @Override public float width(String s, float size, boolean italic, boolean cjk, boolean bold) {
            return TexPaint.font(size, italic, cjk, bold).measureText(s);
        }
        @Override public float ascent(float size, boolean cjk, boolean bold) {
            return -TexPaint.font(size, false, cjk, bold).getFontMetrics().ascent;
        }
        @Override public float descent(float size, boolean cjk, boolean bold) {
            return TexPaint.font(size, false, cjk, bold).getFontMetrics().descent;
        }
    }
}
