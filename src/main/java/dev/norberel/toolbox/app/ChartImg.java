/*
 * Draws one chart definition onto a fixed W×H white bitmap in a single pass. It first scans every
 * series for the bounds of its non-NaN points and pads that box. It then maps data into the plot
 * rectangle, with y growing upward. Two shared Paint objects, ln for shapes and tx for text, are
 * reconfigured before each section, so every section sets the style, size and alignment it relies
 * on. Lines and legend swatches both take their colour from the series index, so they match.
 */
package dev.norberel.toolbox.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.List;

/** 把 [ChartDef] 渲染成位图：标题、网格与刻度、轴标题、折线与数据点、图例和底部注释。
 *  轴刻度用 [LineChart.tick] 格式化；标签含“拟合”的系列不画数据点。 */
public final class ChartImg {
  private ChartImg() {}

  public static final int W = 1600;
  public static final int H = 1030;

  private static final int INK   = 0xFF1A202C;
  private static final int INK2  = 0xFF4A5568;
  private static final int MUTED = 0xFF718096;
  private static final int GRID  = 0xFFEDF2F7;
  /**
   * Series i uses COLORS[i % 6], so a seventh series repeats the first colour.
   */
  private static final int[] COLORS = {
      0xFF2B6CB0, 0xFFC53030, 0xFF38A169, 0xFF805AD5, 0xFFD53F8C, 0xFF2C7A7B};

  public static Bitmap draw(ExpDef.ChartDef d) {
    Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(0xFFFFFFFF);
    Paint ln = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);

    if (d.title != null && d.title.length() > 0) {
      tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      tx.setTextSize(56);
      tx.setColor(INK);
      tx.setTextAlign(Paint.Align.CENTER);
      c.drawText(d.title, W / 2f, 104, tx);
    }

    // —— 数据范围：所有系列的有效点 ——
    double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
    double y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
    int npts = 0;
    // Bounds start inverted at ±MAX_VALUE so the first valid point sets them; points with NaN in
    // either coordinate are skipped here and again when drawing.
    for (int si = 0; si < d.series.size(); si++) {
      List<double[]> pts = d.series.get(si).pts;
      for (int k = 0; k < pts.size(); k++) {
        double[] p = pts.get(k);
        if (Double.isNaN(p[0]) || Double.isNaN(p[1])) continue;
        x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]);
        y0 = Math.min(y0, p[1]); y1 = Math.max(y1, p[1]);
        npts++;
      }
    }
    // With no valid point there is no range to map, so only a centred placeholder is drawn.
    if (npts == 0) {
      tx.setTypeface(Typeface.DEFAULT);
      tx.setTextSize(44);
      tx.setColor(MUTED);
      tx.setTextAlign(Paint.Align.CENTER);
      c.drawText("暂无数据", W / 2f, H / 2f, tx);
      return bmp;
    }
    // A single x or y value would make the mapping divide by zero, so that range is widened by 1
    // each way.
    if (x0 == x1) { x0 -= 1; x1 += 1; }
    if (y0 == y1) { y0 -= 1; y1 += 1; }
    double span = y1 - y0;
    double py = span * 0.08;
    y0 -= py; y1 += py;
    // span is taken before padding. y from 10 to 110 pads by 8 to [2, 118], and since 2 < 50 the
    // axis starts at 0. y from 100 to 110 pads to [99.2, 110.8] and keeps that range.
    if (y0 > 0 && y0 < span * 0.5) y0 = 0;   // 0 邻近贴 0 轴

    // Plot area in bitmap pixels: data x maps to PL..PR, and data y maps to PB (bottom) up to PT.
    final float PL = 175, PR = 1520, PT = 170, PB = 790;
    ln.setStrokeWidth(2);
    ln.setStyle(Paint.Style.STROKE);

    // —— 网格 + y 刻度（右对齐）——
    tx.setTypeface(Typeface.DEFAULT);
    tx.setTextSize(40);
    tx.setTextAlign(Paint.Align.RIGHT);
    for (int i = 0; i <= 4; i++) {
      ln.setColor(GRID);
      // Five lines split the plot into quarters, from the top (i = 0, value y1) to the bottom (i =
      // 4, value y0); the +14 roughly centres the 40 px labels on each line.
      float yy = PT + (PB - PT) * i / 4f;
      c.drawLine(PL, yy, PR, yy, ln);
      tx.setColor(INK2);
      c.drawText(LineChart.tick(y1 - (y1 - y0) * i / 4.0), PL - 20, yy + 14, tx);
    }
    ln.setColor(0xFFCBD5E0);
    ln.setStrokeWidth(2.5f);
    c.drawLine(PL, PT, PL, PB, ln);
    c.drawLine(PL, PB, PR, PB, ln);

    // —— x 刻度 + 轴标题 ——
    tx.setTextSize(40);
    tx.setColor(INK2);
    // Only three x labels are drawn, at min, middle and max, aligned left, centre and right so the
    // outer ones stay within the plot edges.
    String xl = LineChart.tick(x0), xm = LineChart.tick((x0 + x1) / 2), xr = LineChart.tick(x1);
    tx.setTextAlign(Paint.Align.LEFT);   c.drawText(xl, PL, PB + 54, tx);
    tx.setTextAlign(Paint.Align.CENTER); c.drawText(xm, (PL + PR) / 2f, PB + 54, tx);
    tx.setTextAlign(Paint.Align.RIGHT);  c.drawText(xr, PR, PB + 54, tx);

    tx.setTypeface(Typeface.DEFAULT);
    tx.setTextSize(44);
    tx.setColor(INK2);
    tx.setTextAlign(Paint.Align.CENTER);
    if (d.xLabel != null && d.xLabel.length() > 0)
      c.drawText(d.xLabel, (PL + PR) / 2f, PB + 112, tx);
    if (d.yLabel != null && d.yLabel.length() > 0) {
      // Rotating about (56, vertical middle) makes the y title read bottom-up; save/restore
      // confine the rotation to this one drawText.
      c.save();
      c.rotate(-90, 56, (PT + PB) / 2f);
      c.drawText(d.yLabel, 56, (PT + PB) / 2f + 15, tx);
      c.restore();
    }

    // —— 折线与数据点 ——
    for (int si = 0; si < d.series.size(); si++) {
      ExpDef.SeriesDef s = d.series.get(si);
      if (s.pts.isEmpty()) continue;
      int col = COLORS[si % COLORS.length];
      ln.setColor(col);
      ln.setStrokeWidth(6);
      ln.setStyle(Paint.Style.STROKE);
      Path path = new Path();
      boolean first = true;
      for (int i = 0; i < s.pts.size(); i++) {
        double[] p = s.pts.get(i);
        if (Double.isNaN(p[0]) || Double.isNaN(p[1])) continue;
        // NaN points are skipped without breaking the path, so the line joins the valid neighbours
        // across them.
        float xx = (float) (PL + (p[0] - x0) * (PR - PL) / (x1 - x0));
        float yy = (float) (PB - (p[1] - y0) * (PB - PT) / (y1 - y0));
        if (first) { path.moveTo(xx, yy); first = false; }
        else path.lineTo(xx, yy);
      }
      if (!first) c.drawPath(path, ln);
      // 拟合曲线不画标记点
      if (s.label == null || s.label.indexOf("拟合") < 0) {
        // FILL is left set after the markers; the next series resets STROKE before drawing its
        // line.
        ln.setStyle(Paint.Style.FILL);
        for (int i = 0; i < s.pts.size(); i++) {
          double[] p = s.pts.get(i);
          if (Double.isNaN(p[0]) || Double.isNaN(p[1])) continue;
          c.drawCircle((float) (PL + (p[0] - x0) * (PR - PL) / (x1 - x0)),
              (float) (PB - (p[1] - y0) * (PB - PT) / (y1 - y0)), 11, ln);
        }
      }
    }

    // —— 图例：整行居中 ——
    tx.setTextSize(40);
    tx.setTextAlign(Paint.Align.LEFT);
    tx.setTypeface(Typeface.DEFAULT);
    float lx = 0, ly = 968;
    int nleg = 0;
    for (int si = 0; si < d.series.size(); si++) {
      if (d.series.get(si).pts.isEmpty()) continue;
      // The first pass sums each entry as a 38 px swatch, 12 px gap, label and 60 px spacing. The
      // last spacing is then dropped and the row centred, so a 200 px row starts at x 700.
      lx += 38 + 12 + tx.measureText(d.series.get(si).label) + 60;
      nleg++;
    }
    if (nleg > 0) {
      lx = (W - (lx - 60)) / 2f;
      for (int si = 0; si < d.series.size(); si++) {
        ExpDef.SeriesDef s = d.series.get(si);
        if (s.pts.isEmpty()) continue;
        ln.setColor(COLORS[si % COLORS.length]);
        ln.setStyle(Paint.Style.FILL);
        c.drawRect(lx, ly - 38, lx + 38, ly, ln);
        tx.setColor(INK2);
        c.drawText(s.label, lx + 50, ly - 4, tx);
        lx += 38 + 12 + tx.measureText(s.label) + 60;
      }
    }

    if (d.note != null && d.note.length() > 0) {
      tx.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
      tx.setColor(MUTED);
      tx.setTextAlign(Paint.Align.LEFT);
      float ts = 34;
      tx.setTextSize(ts);
      // The font steps down by 2 px from 34 until the note fits in 1385 px, ending by x 1560. It
      // stops at 20 px and draws at that size even if the note is still longer.
      while (ts > 20 && tx.measureText(d.note) > 1385) { ts -= 2; tx.setTextSize(ts); }
      c.drawText(d.note, 175, H - 18, tx);
    }
    return bmp;
  }
}
