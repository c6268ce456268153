/*
 * Builds a list of readable warnings for one experiment's inputs and results. It first checks
 * every result string and the final result for markers of a failed calculation, then flags
 * oversized inputs, then runs checks chosen by `def.id`, and last parses relative-error
 * percentages out of result strings. `shortText` and `allText` then turn that list into a one-line
 * summary or a bulleted multi-line text for display.
 */
package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LabWarn {
    private LabWarn() {
    }

    static List<String> check(ExpDef def, ExpDef.In in, ExpDef.Res res) {
        List<String> warnings = new ArrayList<>();
        // Null results are skipped. The `break` keeps this to one warning however many values
        // contain NaN, Infinity or the error marker.
        for (Map.Entry<String, String> entry : res.vals.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value.contains("NaN") || value.contains("Infinity") || value.contains("计算出错")) {
                warnings.add("有一项结果没有算出来，通常是某个输入为 0、为空或单位填错。");
                break;
            }
        }
        if (res.fin != null && (res.fin.contains("NaN") || res.fin.contains("Infinity") || res.fin.contains("计算出错"))
                && !warnings.contains("最终结果没有算出来，请检查关键输入是否漏填或为 0。")) {
            warnings.add("最终结果没有算出来，请检查关键输入是否漏填或为 0。");
        }

        for (Map.Entry<String, Double> entry : in.v.entrySet()) {
            // em's standard value (e/m)标 is a reference constant, not a measurement.
            if ("EM_std".equals(entry.getKey())) continue;
            // A null input becomes NaN, so it is skipped by the finite check just below.
            double value = entry.getValue() == null ? Double.NaN : entry.getValue();
            if (!Double.isNaN(value) && !Double.isInfinite(value) && Math.abs(value) > 1e9) {
                warnings.add("输入里有超过 10⁹ 的数，确认一下是不是单位或小数点填错了。");
                break;
            }
        }

        if ("thermal".equals(def.id)) {
            double T1 = in.d("T_T1");
            double T2 = in.d("T_T2");
            // `ok` also demands a positive value, so zero or blank plate voltages never trigger
            // the reversed-order warning.
            if (ok(T1) && ok(T2) && T1 <= T2) {
                warnings.add("上板电压 T₁ 通常应高于下板电压 T₂，现在看起来填反了。");
            }

            double firstCooling = Double.NaN;
            double lastCooling = Double.NaN;
            int coolingCount = 0;
            // Scans `T_ct1` to `T_ct40`, keeping the first and last valid readings and skipping
            // gaps. For example, valid values 80, 76, 71, 66, 62 give a count of 5 and last <
            // first, so no warning is added.
            for (int i = 1; i <= 40; i++) {
                double value = in.d("T_ct" + i);
                if (ok(value)) {
                    if (Double.isNaN(firstCooling)) {
                        firstCooling = value;
                    }
                    lastCooling = value;
                    coolingCount++;
                }
            }
            if (coolingCount >= 5 && lastCooling > firstCooling) {
                warnings.add("冷却过程温度整体在上升，检查一下是不是把升温数据填进来了。");
            }
            // A count of zero adds nothing here, so an unfilled cooling table raises no warning.
            if (coolingCount > 0 && coolingCount < 5) {
                warnings.add("有效冷却数据少于 5 个，拟合结果会不太稳，建议至少填 5 个点。");
            }
        }

        if ("millikan".equals(def.id)) {
            String count = res.vals.get("m_cnt");
            if (count != null && "共 1 个油滴".equals(count.trim())) {
                warnings.add("目前只有 1 个有效油滴，多测几颗再取平均会更稳。");
            }
        }

        if ("labview".equals(def.id)) {
            double zero = in.d("LV_F0");
            double first = in.d("LV_m1");
            // The threshold is the larger of 0.5 and 20% of the zero reading. With zero = 1.0 and
            // first = 1.6, the difference 0.6 exceeds 0.5 and the warning is added. With zero =
            // 10, the threshold becomes 2.
            if (ok(zero) && ok(first) && Math.abs(first - zero) > Math.max(0.5, Math.abs(zero) * 0.2)) {
                warnings.add("零点读数与第 1 个测量值差距较大，确认零点是否在空载时读取。");
            }
        }

        // The keys are checked in order and the loop stops at the first value above 20%, so at
        // most one error warning is added.
        for (String key : new String[]{"t_err", "m_E", "lv_err"}) {
            double percent = percent(res.vals.get(key));
            if (!Double.isNaN(percent) && Math.abs(percent) > 20) {
                warnings.add("相对误差超过 20%，先核对单位、零点和数据顺序，再判断结果是否可用。");
                break;
            }
        }
        return warnings;
    }

    private static boolean ok(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value > 0;
    }

    /**
     * Reads the number just before the first `%`. Example: " -3.41 %" walks back over the space,
     * digits, '.' and '-', and the trimmed slice "-3.41" parses to -3.41. An empty slice, or one
     * like "1 2", fails to parse and yields NaN.
     */
    private static double percent(String value) {
        if (value == null || value.length() == 0) {
            return Double.NaN;
        }
        // The full-width percent sign is mapped to ASCII so that both forms are found.
        value = value.replace('％', '%');
        int percent = value.indexOf('%');
        if (percent < 0) {
            return Double.NaN;
        }
        int start = percent - 1;
        // 允许空格/正负号/小数点 在 % 之前，可匹配 " -3.41 %"、" -3.41%" 等格式
        while (start >= 0 && (Character.isDigit(value.charAt(start)) || value.charAt(start) == '.'
                || value.charAt(start) == '-' || value.charAt(start) == '+' || value.charAt(start) == ' ')) {
            start--;
        }
        String number = value.substring(start + 1, percent).trim();
        try {
            return Double.parseDouble(number);
        } catch (Exception ignored) {
            return Double.NaN;
        }
    }

    static String shortText(List<String> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            return "";
        }
        if (warnings.size() == 1) {
            return warnings.get(0);
        }
        // Example: three warnings give the first warning followed by "（另有 2 条提醒）".
        return warnings.get(0) + "（另有 " + (warnings.size() - 1) + " 条提醒）";
    }

    static String allText(List<String> warnings) {
        StringBuilder sb = new StringBuilder();
        // Lines are joined with '\n' and each is prefixed with a bullet; an empty list gives an
        // empty string.
        for (int i = 0; i < warnings.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append("• ").append(warnings.get(i));
        }
        return sb.toString();
    }
}
