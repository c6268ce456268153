/*
 * Turns doubles into display strings and applies the rounding used for measured values. num is the
 * base formatter that trim6, roundValue and very large values in fixed all pass through. roundU
 * and roundValue apply the one-or-two-significant-figure rule. parse and or turn text fields into
 * numbers, with NaN meaning absent. The two ΔR₀ methods compute the same digit-weighted error sum:
 * one also builds a step-by-step text, the other returns only the number, so the weights and rates
 * must change in both together.
 */
package dev.norberel.toolbox.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Pure-math and trivial formatting helpers. No Android dependencies. */
public class Calc {

    /** Plain-format a double. Uses exponent notation only for |v| >= 1e21 or |v| < 1e-6. */
    public static String num(double v) {
        // Non-finite values get fixed words, and zero gets a bare "0" before the exponent test;
        // -0.0 also equals 0, so it prints as "0".
        if (Double.isNaN(v)) return "NaN";
        if (Double.isInfinite(v)) return v > 0 ? "Infinity" : "-Infinity";
        if (v == 0) return "0";
        double a = Math.abs(v);
        // Outside [1e-6, 1e21) the Double.toString text is rebuilt: 1.5e-7 gives "1.5E-7", which
        // splits into mantissa "1.5" and exponent -7 and outputs "1.5e-7"; 1e21 loses its ".0" and
        // gets a forced sign, giving "1e+21".
        if (a >= 1e21 || a < 1e-6) {
            String s = Double.toString(a);
            int e = s.indexOf('E');
            String mantissa, exp;
            if (e < 0) {
                mantissa = s;
                return (v < 0 ? "-" : "") + mantissa;
            }
            mantissa = s.substring(0, e);
            if (mantissa.endsWith(".0")) mantissa = mantissa.substring(0, mantissa.length()-2);
            exp = s.substring(e + 1);
            int n = Integer.parseInt(exp);
            return (v < 0 ? "-" : "") + mantissa + "e" + (n >= 0 ? "+" : "-") + Math.abs(n);
        }
        // BigDecimal.valueOf goes through the shortest Double.toString form, so 0.1 prints as
        // "0.1"; stripping zeros then toPlainString turns 100.0 into "100" with no exponent.
        BigDecimal b = BigDecimal.valueOf(v).stripTrailingZeros();
        return b.toPlainString();
    }

    /** Round to 6 decimal places, then format with {@link #num}. */
    public static String trim6(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "-";
        // new BigDecimal(v) takes the exact binary value and rounds that: 2.0000004 becomes
        // 2.000000, which num prints as "2".
        BigDecimal b = new BigDecimal(v).setScale(6, RoundingMode.HALF_UP);
        return num(b.doubleValue());
    }

    /** Fixed-decimal formatting (HALF_UP); values with |v| >= 1e21 go through {@link #num}. */
    public static String fixed(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "-";
        if (Math.abs(v) >= 1e21) return num(v);
        try {
            // Rounding works on the exact binary value of v, and the result keeps exactly the
            // requested number of places, e.g. fixed(0.5, 3) gives "0.500".
            return new BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            // The fallback keeps Locale.US, so the decimal separator stays '.' whatever the device
            // locale.
            return String.format(Locale.US, "%." + decimals + "f", v);
        }
    }

    /** Uncertainty rounding: two significant figures if the leading digit is 1 or 2, else one.
     *  Returns (rounded, decimalPlaces). */
    public static double[] roundU(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return new double[]{v, 0};
        double e = Math.floor(Math.log10(v));
        // The 1e-9 nudge stops the leading digit from flooring one too low when v / 10^e lands
        // just under an integer through floating error.
        double first = Math.floor(v / Math.pow(10, e) + 1e-9);
        int sig = (first == 1 || first == 2) ? 2 : 1;
        double place = e - (sig - 1);
        double pow = Math.pow(10, place);
        // For v = 0.0234: e = -2, leading digit 2, two figures, place = -3, r = 23 × 0.001 = 0.023
        // with 3 decimals. For v = 56: one figure, place = 1, r = 60 with 0 decimals.
        double r = Math.round(v / pow) * pow;
        int dec = (int) Math.max(0, -place);
        return new double[]{r, Math.min(dec, 10)};
    }

    /** Round a value to the same power-of-ten significant rule. */
    public static String roundValue(double v) {
        if (v == 0) return "0";
        double a = Math.abs(v);
        // Exponent and leading digit come from |v|, so negatives follow the same rule. For 1234: e
        // = 3, leading 1, place = -2, round(12.34) = 12, result "1200".
        int e = (int) Math.floor(Math.log10(a));
        int firstDigit = (int) Math.floor(a / Math.pow(10, e));
        int sig = (firstDigit == 1 || firstDigit == 2) ? 2 : 1;
        int place = -(e - (sig - 1));
        double scale = Math.pow(10, place);
        return num(Math.round(v * scale) / scale);
    }

    /** Remove trailing zeros after a decimal point, and a dangling decimal point (e.g. 1.230 → 1.23, 2.0 → 2). */
    public static String trimZeros(String s) {
        if (s == null) return "";
        // The first pass drops trailing fraction zeros of any number followed by a non-digit or
        // the end, so "1.50 Ω" becomes "1.5 Ω". The second pass removes a point left with no
        // digits, as in "2.0" → "2." → "2".
        return s.replaceAll("(\\d+\\.\\d*?)0+(?=\\D|$)", "$1").replaceAll("(\\d)\\.(?=\\D|$)", "$1");
    }

    /** Parse a text field strictly. Empty / invalid returns NaN. */
    public static double parse(String s) {
        if (s == null) return Double.NaN;
        // Blank, malformed or null text all come back as NaN, which callers can replace with or().
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return Double.NaN; }
    }

    /** Return value if non-NaN, else def. */
    public static double or(double v, double def) { return Double.isNaN(v) ? def : v; }

    /** 带推导文字的 ΔR₀ 文本版。 */
    public static String deltaR0Proc(double R0, double residue) {
        if (Double.isNaN(R0) || R0 <= 0) return "";
        StringBuilder pz = new StringBuilder();
        // Locale.US formatting guarantees the '.' that the split relies on; 123.4 splits into
        // "123" and "4", and digits past the tenths are rounded away.
        String rs = String.format(Locale.US, "%.1f", R0);
        String[] parts = rs.split("\\.");
        String intStr = parts[0];
        String fracStr = parts.length > 1 ? parts[1] : "0";
        double dr0 = 0; int sig = 0;
        int fr = (int) parse(fracStr);
        if (fracStr.length() > 0 && !fracStr.equals("0")) {
            dr0 += fr * 0.005; sig++;
            pz.append("十分位 ").append(fr).append(" × 0.005 = ").append(fixed(fr * 0.005, 4)).append("\n");
        }
        int intLen = intStr.length();
        double[] weights   = {1, 10, 100, 1000, 10000};
        double[] errTable  = {0.005, 0.002, 0.001, 0.001, 0.001};
        String[] posNames  = {"个位","十位","百位","千位","万位"};
        // k walks the integer digits from units upward, adding digit × weight × rate for each. For
        // R₀ = 123.4 that is tenths 4 × 0.005 = 0.020, units 0.015, tens 20 × 0.002 = 0.04,
        // hundreds 0.1, for a total of 0.175 with sig = 4. Digits above ten-thousands are not
        // counted.
        for (int k = 0; k < 5; k++) {
            int idx = intLen - 1 - k;
            if (idx < 0) break;
            char c = intStr.charAt(idx);
            if (c == '0') continue;
            int d = c - '0'; sig++;
            double err = d * weights[k] * errTable[k];
            dr0 += err;
            pz.append(posNames[k]).append(" ").append((int)(d * weights[k]))
              .append(" × ").append(errTable[k]).append(" = ").append(fixed(err, 4)).append("\n");
        }
        // A value whose formatted digits are all zero, such as 0.04 → "0.0", still gets one
        // residue term.
        if (sig == 0) sig = 1;
        // The residue counts once per nonzero digit: with residue 0.002 the example above adds 4 ×
        // 0.002 = 0.008, so ΔR₀ = 0.183.
        double res = residue * sig;
        dr0 += res;
        pz.append("残余误差: ").append(sig).append(" × ").append(num(residue)).append(" = ").append(fixed(res, 4)).append("\n")
          .append("ΔR₀ = 基础误差和 + 残余误差 = ").append(fixed(dr0, 4)).append(" \u03a9");
        return pz.toString();
    }

    /** 纯数值版 ΔR₀（不含推导文字）。 */
    public static double deltaR0Val(double R0, double residue) {
        // Invalid R₀ yields 0 here, where deltaR0Proc returns an empty string.
        if (Double.isNaN(R0) || R0 <= 0) return 0;
        double dr0 = 0; int sig = 0;
        String rs = String.format(Locale.US, "%.1f", R0);
        String[] parts = rs.split("\\.");
        String intStr = parts[0];
        String fracStr = parts.length > 1 ? parts[1] : "0";
        int fr = (int) parse(fracStr);
        if (fracStr.length() > 0 && !fracStr.equals("0")) { dr0 += fr * 0.005; sig++; }
        int intLen = intStr.length();
        double[] weights  = {1, 10, 100, 1000, 10000};
        double[] errTable = {0.005, 0.002, 0.001, 0.001, 0.001};
        for (int k = 0; k < 5; k++) {
            int idx = intLen - 1 - k;
            if (idx < 0) break;
            char c = intStr.charAt(idx);
            if (c == '0') continue;
            int d = c - '0'; sig++;
            dr0 += d * weights[k] * errTable[k];
        }
        if (sig == 0) sig = 1;
        return dr0 + residue * sig;
    }
}
