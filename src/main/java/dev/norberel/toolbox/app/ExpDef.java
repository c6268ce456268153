/*
 * Describes one experiment as plain data: grouped input fields, labelled outputs, a calculation
 * callback and charts built from point series. Builder calls chain off the definition and its
 * groups. At run time a `CalcFn` reads values by field id from an `In` map and writes labelled
 * results into a `Res`. `In` reads a missing id as NaN or as a caller's default, so calculations
 * need no null checks.
 */
package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 实验统一 schema：输入字段 + 计算逻辑 + 图线，均为纯 Java。 */
public class ExpDef {

    /** 输入字段。 */
    public static class Field {
        /**
         * `def` holds the default as text; the numeric overload of `f` formats it through
         * `Calc.num` first.
         */
        public final String id, label, def;
        public boolean toggle;          // 0/1 开关样式
        public Field(String id, String label, String def) {
            this.id = id; this.label = label; this.def = def;
        }
    }

    public static class Group {
        public final String title;
        public final int cols;          // 输入列数，默认 1
        public final List<Field> fields = new ArrayList<>();
        public boolean dynamic;         // 行增删
        /**
         * Only `dynMin` starts non-zero (2); `dynDefault` and `dynMax` stay 0 until a caller sets
         * them.
         */
        public int dynDefault, dynMin = 2, dynMax;
        public Group(String t, int c) { title = t; cols = c; }
        public Group f(String id, String label, String def) {
            fields.add(new Field(id, label, def)); return this;
        }
        public Group f(String id, String label, double def) {
            return f(id, label, Calc.num(def));
        }
        /** 开关字段 def: true→"1" / false→"0" */
        public Group t(String id, String label, boolean def) {
            // A toggle's default is stored as "1" or "0", so it is read back as a number like any
            // other field.
            Field field = new Field(id, label, def ? "1" : "0"); field.toggle = true; fields.add(field); return this;
        }
    }

    public static class Out {
        public final String id, label;
        public Out(String id, String label) { this.id = id; this.label = label; }
    }

    public static class SeriesDef {
        public String label;
        public final List<double[]> pts = new ArrayList<>();
        public SeriesDef(String label) { this.label = label; }
        public void p(double x, double y) {
            // Points with a NaN coordinate are dropped, so a series holds only plottable pairs;
            // for example `p(1, NaN)` adds nothing.
            if (!Double.isNaN(x) && !Double.isNaN(y)) pts.add(new double[]{x, y});
        }
    }

    public static class ChartDef {
        public String title, xLabel, yLabel, note = "";
        public final List<SeriesDef> series = new ArrayList<>();
        public ChartDef(String t, String x, String y) { title = t; xLabel = x; yLabel = y; }
        public SeriesDef add(String label) {
            SeriesDef s = new SeriesDef(label); series.add(s); return s;
        }
        /**
         * Only the points are emptied; series objects and their labels stay, so the same chart can
         * be refilled.
         */
        public void clear() { for (SeriesDef s : series) s.pts.clear(); }
    }

    public static class In {
        public final Map<String, Double> v = new HashMap<>();
        public double d(String id) {
            // A missing id yields NaN, so arithmetic on absent inputs spreads NaN instead of
            // throwing.
            Double x = v.get(id); return x == null ? Double.NaN : x;
        }
        public double d(String id, double def) {
            // The default replaces both a missing entry and a stored NaN.
            Double x = v.get(id); return x == null || x.isNaN() ? def : x;
        }
        /**
         * Returns false for a missing, NaN, zero or negative value.
         */
        public boolean pos(String id) { double v = d(id); return !Double.isNaN(v) && v > 0; }
        public boolean has(String id) { Double x = v.get(id); return x != null && !x.isNaN(); }
        /** 收集 prefix+序号（from..to）各字段中合法的正值 */
        public List<Double> posList(String prefix, int from, int to) {
            List<Double> out = new ArrayList<>();
            // Both ends are inclusive and order is kept; for example prefix "L" from 1 to 3 with
            // values 2, NaN and -1 gives [2.0].
            for (int i = from; i <= to; i++) {
                double v = d(prefix + i); if (!Double.isNaN(v) && v > 0) out.add(v);
            }
            return out;
        }
    }

    public static class Res {
        /**
         * Insertion-ordered maps keep results in the order the calculation wrote them; writing an
         * existing id again replaces its text but keeps its position.
         */
        public final LinkedHashMap<String, String> vals = new LinkedHashMap<>();
        public final LinkedHashMap<String, String> procs = new LinkedHashMap<>();
        public String fin = "";
        public void v(String id, String label) { vals.put(id, label); }
        public void p(String id, String equation) { procs.put(id, equation); }
    }

    /**
     * `CalcFn` gets both the inputs and the result holder, while `ChartFn` receives only the
     * inputs.
     */
    public interface CalcFn { void run(In in, Res out); }
    public interface ChartFn { void run(In in); }

    public String id, name, category, note = "";
    public final List<Group> groups = new ArrayList<>();
    public final List<Out> outs = new ArrayList<>();
    public String finalLabel = "最终结果";
    public CalcFn calc;
    public ChartFn chartFn;
    public final List<ChartDef> charts = new ArrayList<>();

    public ExpDef(String id, String name, String category) {
        this.id = id; this.name = name; this.category = category;
    }

    public Group group(String title, int cols) {
        Group g = new Group(title, cols); groups.add(g); return g;
    }
    /**
     * Defaults to a single input column.
     */
    public Group group(String title) { return group(title, 1); }
    /**
     * `out` and `fin` return the definition for chaining, whereas `group` and `chart` return the
     * new child so its own calls can chain.
     */
    public ExpDef out(String id, String label) { outs.add(new Out(id, label)); return this; }
    public ExpDef fin(String label) { finalLabel = label; return this; }
    public ChartDef chart(String t, String x, String y) {
        ChartDef c = new ChartDef(t, x, y); charts.add(c); return c;
    }
}
