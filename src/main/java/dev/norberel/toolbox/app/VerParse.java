/*
 * Pulls a version string and body text out of a DW_UPDATE script block embedded in an HTML page.
 * block cuts out the block text, ver reads the first ver: '…' field from it, and body joins every
 * single-quoted string after the word body before converting that HTML into bulleted plain lines.
 */
package dev.norberel.toolbox.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 从页面内嵌的 DW_UPDATE 块里解析 ver 与 body。 */
public class VerParse {
    /** 取 DW_UPDATE 块文本（找不到 '};' 时按 8000 字符上限兜底）。 */
    static String block(String html) {
        if (html == null) return "";
        // "var DW_UPDATE" is preferred; bare "DW_UPDATE" is the fallback.
        int s = html.indexOf("var DW_UPDATE");
        if (s < 0) s = html.indexOf("DW_UPDATE");
        if (s < 0) return "";
        // The end is the first "\n};", else the first "};", else at most 8000 characters from the
        // start.
        int e = html.indexOf("\n};", s);
        if (e < 0) e = html.indexOf("};", s);
        if (e < 0) e = Math.min(html.length(), s + 8000);
        return html.substring(s, e);
    }

    public static String ver(String html) {
        // Returns "" when the block or the field is missing.
        Matcher m = Pattern.compile("ver\\s*:\\s*'([^']*)'").matcher(block(html));
        return m.find() ? m.group(1) : "";
    }

    /** 以 body 为起点，拼接其后所有单引号串（处理反斜杠转义，\n、\t 转为真字符），再转成纯文本。 */
    public static String body(String html) {
        String blk = block(html);
        // The first occurrence of the text body in the block marks the start.
        int bi = blk.indexOf("body");
        if (bi < 0) return "";
        String seg = blk.substring(bi);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < seg.length()) {
            char c = seg.charAt(i);
            // Every single-quoted string from there to the end of the block is joined, including
            // strings belonging to later keys.
            if (c != '\'') { i++; continue; }
            // 串内容
            i++;
            StringBuilder part = new StringBuilder();
            while (i < seg.length()) {
                char ch = seg.charAt(i);
                if (ch == '\\' && i + 1 < seg.length()) {
                    char n = seg.charAt(i + 1);
                    // Any other escaped character is kept literally, e.g. \' adds a quote without
                    // closing the string.
                    if (n == 'n') part.append('\n'); else if (n == 't') part.append('\t'); else part.append(n);
                    i += 2; continue;
                }
                if (ch == '\'') { i++; break; } // 单引号闭合
                part.append(ch); i++;
            }
            sb.append(part);
        }
        return htmlToText(sb.toString());
    }

    static String htmlToText(String h) {
        if (h == null) return "";
        h = h.replace("\r", "");
        // Line-ending tags become newlines before all remaining tags are stripped.
        h = h.replaceAll("(?i)<br\\s*/?>", "\n");
        h = h.replaceAll("(?i)</(div|p|li|h[1-6])>", "\n");
        h = h.replaceAll("<[^>]+>", "");
        // &amp; is decoded last so "&amp;lt;" becomes "&lt;" rather than "<".
        h = h.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        for (String ln : h.split("\n")) {
            ln = ln.trim();
            if (ln.length() == 0) continue;
            if (out.length() > 0) out.append('\n');
            // Each non-empty trimmed line is prefixed "· ", and blank lines are dropped.
            out.append("· ").append(ln);
        }
        return out.toString();
    }
}
