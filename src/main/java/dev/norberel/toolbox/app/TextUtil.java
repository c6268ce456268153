/*
 * Turns text containing LaTeX into readable plain text: each $…$, \(…\) and \[…\] span is replaced
 * by its body with commands, braces, backslashes and script marks removed, and stray $ signs are
 * then deleted. Cleanup follows in a fixed order: empty brackets left by vanished formulas,
 * whitespace between punctuation marks, runs of whitespace, and leading punctuation.
 */
package dev.norberel.toolbox.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 把含 LaTeX 公式的文本转成纯文本。 */
public final class TextUtil {
    private TextUtil() { }

    private static final Pattern DOLLAR = Pattern.compile("\\$([^$]*)\\$");
    private static final Pattern PAREN = Pattern.compile("\\\\\\((.*?)\\\\\\)", Pattern.DOTALL);
    private static final Pattern BRACKET = Pattern.compile("\\\\\\[(.*?)\\\\\\]", Pattern.DOTALL);
    private static final Pattern COMMAND = Pattern.compile("\\\\[a-zA-Z]+\\s*");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern EMPTY_BRACKET = Pattern.compile("[（(]\\s*[）)]");
    /**
     * Removes only the whitespace between two consecutive marks; both marks remain, e.g. "，  。"
     * becomes "，。".
     */
    private static final Pattern DANGLING = Pattern.compile("([，。、；：])\\s*(?=[，。、；：])");
    private static final Pattern LEAD_PUNCT = Pattern.compile("^[，。、；：\\s]+");

    /** 把一段 LaTeX 体浓缩成可读纯文本（移除命令/花括号/反斜杠/标记）。 */
    private static String stripMath(String body) {
        String b = COMMAND.matcher(body).replaceAll("");
        // e.g. "\frac{a}{b}^2" becomes "{a}{b}^2" after the command pass and "ab2" here.
        b = b.replace("{", "").replace("}", "").replace("\\", "").replace("_", "").replace("^", "");
        return b.trim();
    }

    private static String replaceAllGroups(String s, Pattern p) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String content = stripMath(m.group(1));
            // Quoted so a $ or backslash left in the content is not read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(content));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** 公式转可读纯文本（去 $…$、\(…\)、\[…\]，剥 \命令，去空括号、悬空标点，压缩空白）。 */
    public static String plain(String s) {
        if (s == null || s.length() == 0) return "";
        String out = s;
        out = replaceAllGroups(out, DOLLAR);
        out = replaceAllGroups(out, PAREN);
        out = replaceAllGroups(out, BRACKET);
        out = out.replace("$", "");
        // Catches brackets a formula emptied, e.g. "（$\alpha$）" becomes "（）" and is then removed.
        out = EMPTY_BRACKET.matcher(out).replaceAll("");
        out = DANGLING.matcher(out).replaceAll("$1");
        out = SPACES.matcher(out).replaceAll(" ");
        out = LEAD_PUNCT.matcher(out).replaceAll("");
        return out.trim();
    }
}
