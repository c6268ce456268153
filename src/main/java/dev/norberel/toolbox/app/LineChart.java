/*
 * An Android View that draws one `ExpDef.ChartDef` as a line chart. `setData` stores the chart and
 * calls `invalidate` so that `onDraw` runs again. `onDraw` lays out a plot area from
 * density-scaled margins and finds the data bounds across all series. It then pads those bounds
 * and draws axes, gridlines and labels, then each series as a coloured polyline with optional dot
 * markers. Points with a NaN coordinate are left out of both the bounds and the drawing.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

public class LineChart extends View {
    /**
     * Colours are picked by series index modulo the palette length, so a seventh series reuses the
     * first colour.
     */
    private static final int[] COLORS = new int[]{0xFF2B6CB0, 0xFFC53030, 0xFF38A169, 0xFF805AD5,
            0xFFD53F8C, 0xFF2C7A7B};
    private ExpDef.ChartDef data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density multiplies every size constant, so margins, text and strokes scale with the
     * display.
     */
    private final float density;

    public LineChart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        text.setTextSize(9.5f * density);
        text.setColor(0xFF8A94A6);
        paint.setStrokeWidth(1.6f * density);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(ExpDef.ChartDef data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width < 40 || height < 40) {
            return;
        }
        // The left margin is wider than the right to leave room for the right-aligned y tick
        // labels; the bottom margin holds the x labels and the x title.
        float left = 46 * density;
        float top = 26 * density;
        float right = width - 10 * density;
        float bottom = height - 26 * density;
        float plotW = right - left;
        float plotH = bottom - top;
        if (plotW <= 10 || plotH <= 10) {
            return;
        }

        // The axis frame is drawn before the null-data check, so an empty chart still shows its
        // axes with the placeholder text.
        paint.setColor(0xFFE7ECF3);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        if (data == null) {
            canvas.drawText("暂无数据", left + plotW / 2 - 20 * density, top + plotH / 2, text);
            return;
        }

        // The bounds start inverted so that the first valid point sets all four.
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        int count = 0;
        for (int i = 0; i < data.series.size(); i++) {
            List<double[]> points = data.series.get(i).pts;
            for (int j = 0; j < points.size(); j++) {
                double[] point = points.get(j);
                if (Double.isNaN(point[0]) || Double.isNaN(point[1])) {
                    continue;
                }
                xMin = Math.min(xMin, point[0]);
                xMax = Math.max(xMax, point[0]);
                yMin = Math.min(yMin, point[1]);
                yMax = Math.max(yMax, point[1]);
                count++;
            }
        }
        if (count == 0) {
            canvas.drawText("暂无数据", left + plotW / 2 - 20 * density, top + plotH / 2, text);
            return;
        }
        // A zero-width range would divide by zero in the point mapping, so it is widened by 1 on
        // each side; for example, every x = 5 gives an axis of 4 to 6.
        if (xMax == xMin) {
            xMax++;
            xMin--;
        }
        if (yMax == yMin) {
            yMax++;
            yMin--;
        }
        // Pads y by 8% of the unpadded range and snaps a small positive minimum to 0. Example:
        // data from 2 to 20 gives a range of 18 and bounds of 0.56 to 21.44. Since 0.56 < 9, yMin
        // becomes 0.
        double yRange = yMax - yMin;
        yMax += yRange * 0.08;
        yMin -= yRange * 0.08;
        if (yMin > 0 && yMin < yRange * 0.5) {
            yMin = 0;
        }

        paint.setColor(0xFFE7ECF3);
        // Five gridlines run from yMax at the top to yMin at the bottom, each labelled
        // right-aligned 6 units left of the axis.
        for (int i = 0; i <= 4; i++) {
            float y = top + plotH * i / 4;
            canvas.drawLine(left, y, right, y, paint);
            String label = tick(yMax - (yMax - yMin) * i / 4);
            canvas.drawText(label, left - 6 * density - text.measureText(label), y + 3.5f * density, text);
        }

        String xMinLabel = tick(xMin);
        String xMidLabel = tick((xMin + xMax) / 2);
        String xMaxLabel = tick(xMax);
        // The x labels at min, middle and max are left-aligned, centred and right-aligned so they
        // stay inside the plot width.
        canvas.drawText(xMinLabel, left, bottom + 13 * density, text);
        canvas.drawText(xMidLabel, left + plotW / 2 - text.measureText(xMidLabel) / 2, bottom + 13 * density, text);
        canvas.drawText(xMaxLabel, right - text.measureText(xMaxLabel), bottom + 13 * density, text);
        if (data.xLabel != null && data.xLabel.length() > 0) {
            canvas.drawText(data.xLabel, right - text.measureText(data.xLabel), bottom + 24 * density, text);
        }
        if (data.yLabel != null && data.yLabel.length() > 0) {
            canvas.drawText(data.yLabel, 2 * density, top - 10 * density, text);
        }

        for (int s = 0; s < data.series.size(); s++) {
            ExpDef.SeriesDef series = data.series.get(s);
            int color = COLORS[s % COLORS.length];
            paint.setColor(color);
            // The stroke width is reset each series because the shared paint's style is switched
            // for the markers.
            paint.setStrokeWidth(1.8f * density);
            // NaN points are skipped rather than breaking the path, so the line joins across gaps.
            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < series.pts.size(); i++) {
                double[] point = series.pts.get(i);
                if (Double.isNaN(point[0]) || Double.isNaN(point[1])) {
                    continue;
                }
                float x = (float) (left + plotW * (point[0] - xMin) / (xMax - xMin));
                // Canvas y grows downward, so y is measured from yMax to place larger values
                // higher.
                float y = (float) (top + plotH * (yMax - point[1]) / (yMax - yMin));
                if (!started) {
                    path.moveTo(x, y);
                    started = true;
                } else {
                    path.lineTo(x, y);
                }
            }
            if (started) {
                canvas.drawPath(path, paint);
            }
            // Series whose label contains "拟合" are drawn as a line only; all others, including
            // unlabelled ones, also get filled dots. The style is restored to STROKE afterwards
            // for the next series.
            if (series.label == null || series.label.indexOf("拟合") < 0) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < series.pts.size(); i++) {
                    double[] point = series.pts.get(i);
                    if (Double.isNaN(point[0]) || Double.isNaN(point[1])) {
                        continue;
                    }
                    float x = (float) (left + plotW * (point[0] - xMin) / (xMax - xMin));
                    float y = (float) (top + plotH * (yMax - point[1]) / (yMax - yMin));
                    canvas.drawCircle(x, y, 2.6f * density, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    /**
     * Chooses the second argument by magnitude: 0 at 100 or more, 1 at 10 or more and 2 at 1 or
     * more. For example, 12.345 goes to `Calc.fixed(12.345, 1)`. Exactly zero gives "0", and other
     * magnitudes below 1 go to `Exps.ex`.
     */
    static String tick(double value) {
        double v = Math.abs(value);
        if (v >= 1000) return Calc.fixed(value, 0);
        if (v >= 100) return Calc.fixed(value, 0);
        if (v >= 10) return Calc.fixed(value, 1);
        if (v >= 1) return Calc.fixed(value, 2);
        if (v == 0) return "0";
        return Exps.ex(value, 2);
    }
}
