/*
 * Turns a TeX-like math string into a tree of layout boxes whose width, ascent and descent all
 * come from the injected Measurer. Tex.box refuses to run until M is set, then a Parser walks the
 * string with one shared cursor by recursive descent: list gathers atoms until '}', \right or the
 * end, atomScript folds trailing ^ and _ into Script boxes, and command/named dispatch backslash
 * commands. The parser's current size and its roman, bold and text flags are changed around nested
 * arguments and restored afterwards. Every box computes its metrics in its constructor; only
 * Script recomputes later, through reflow.
 */
package dev.norberel.toolbox.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 极简 TeX 数学排版引擎：把表达式解析成一棵「盒子」树（原子序列 + 上下标 + 分式 + 根号）。
 *
 * <h3>支持的语法（教材常用子集）</h3>
 * <ul>
 *   <li>结构：{@code \frac{}{}}、{@code \dfrac}、{@code \sqrt[n]{}}、{@code ^ _}（上下标，任意嵌套）</li>
 *   <li>定界：{@code \left( ... \right)}（界符也可为 {@code \lvert \rvert \vert \langle \rangle}）</li>
 *   <li>修饰：{@code \bar{}}、{@code \overline{}}、{@code \mathrm{}}、{@code \mathbf{}}、{@code \text{}}</li>
 *   <li>大算子：{@code \sum \prod \int \iint}（上下限走 limits 布局）</li>
 *   <li>符号：希腊字母全集、{@code \pm \cdot \times \leq \geq \neq \to \Rightarrow \infty \partial \nabla}、
 *       {@code \sin \cos \tan \ln \log \lim \det} 等</li>
 *   <li>间距：{@code \, \; \: \! \quad \qquad}</li>
 * </ul>
 *
 * <h3>接入方式</h3>
 * 使用前先给 {@link #M} 设置度量实现，再调用 {@link #box}。
 * 解析只负责产出与具体绘图无关的盒子树，每个盒子的宽与 ascent / descent 都经度量回调得出。
 */
public class Tex {

    // ===================== 度量接口（由使用方注入） =====================

    /**
     * 数学文本的度量回调。引擎通过它得到每个字符串在给定字号下的水平宽度，
     * 以及该字号下的 ascent / descent（基线上方为正的上行高度、基线下方为正的下行深度）。
     */
    public interface Measurer {
        /** 字符串的水平宽度（像素）。{@code italic} 为拉丁字母斜体；{@code cjk} 为中日韩字符。 */
        float width(String s, float px, boolean italic, boolean cjk, boolean bold);

        /** 该字号相对基线的 ascent（正值）。 */
        float ascent(float px, boolean cjk, boolean bold);

        /** 该字号相对基线的 descent（下沉为正）。 */
        float descent(float px, boolean cjk, boolean bold);
    }

    /** 注入的度量实现；为 {@code null} 时 {@link #box} 直接抛错。由调用方在首次使用前设好。 */
    public static Measurer M;

    // ===================== 盒子树（解析产物） =====================

    /**
     * 盒子：已排版好的原子节点。w 为宽，asc/desc 为相对基线的上行/下沉高度。
     */
    public static abstract class Box {
        /**
         * Vertical metrics use a y-down convention: asc is the extent above the baseline and desc
         * the extent below, both positive, so total height is asc + desc.
         */
        public float w, asc, desc;
    }

    /** 文本：一串字符，整体当一个原子绘制。 */
    public static class Glyph extends Box {
        public final String s;
        public final float size;
        public final boolean italic;
        public final boolean cjk;
        /** 整个原子以粗体度量与绘制。 */
        public final boolean bold;
        /**
         * Not final because named sets it after construction; Script reads it only in its
         * constructor, so it must be set before the glyph is wrapped.
         */
        public boolean big;          // 是否为大算子（会随 Script 调整上下限位置）
        Glyph(String s, float size, boolean italic, boolean cjk, boolean bold) {
            this.s = s; this.size = size; this.italic = italic; this.cjk = cjk; this.bold = bold;
            // Metrics are queried at construction, so M must already be non-null; box() enforces
            // this before any parsing starts.
            w = M.width(s, size, italic, cjk, bold);
            asc = M.ascent(size, cjk, bold);
            desc = M.descent(size, cjk, bold);
        }
    }

    /**
     * 上下标容器。把 base 的 ascent/descent 拉伸到能容纳上标/下标，
     * supBase 为上标基线相对基线的抬升、subBase 为下标基线的下沉（像素）。
     */
    public static class Script extends Box {
        public Box base, sup, sub;
        public final float em;
        /**
         * supBase is negative (above the baseline) and subBase positive (below), matching the
         * y-down convention; sup and sub share the same x offset scX.
         */
        public float supBase, subBase, scX;   // 上标基线 / 下标基线（相对基线）、上下标右移量（reflow 重算）
        public final boolean limits;          // 大算子（∑ ∏ ∫）
        Script(Box base, Box sup, Box sub, float em) {
            this.base = base; this.sup = sup; this.sub = sub; this.em = em;
            // limits is fixed at construction; later reflow calls keep using it even if sup or sub
            // are filled in afterwards.
            this.limits = base instanceof Glyph && ((Glyph) base).big;
            reflow();
        }
        /** 底盒或上下标变化后重算布局度量（解析期与后合并时均可调）。 */
        void reflow() {
            // Sup and sub stack at the same x, so only the wider one adds to the width.
            float scw = Math.max(sup == null ? 0 : sup.w, sub == null ? 0 : sub.w);
            // em here is the size in force when the Script was created, not the smaller script
            // size.
            scX = base.w + .05f * em;
            if (limits) {                       // 大算子：固定的上下限位置
                supBase = -.6f * em;
                subBase = .4f * em;
            } else {
                // The superscript is raised to base.asc - .30em but never less than .42em; with em
                // = 20 and base.asc = 15 this gives max(9, 8.4) = 9, so supBase = -9.
                supBase = -Math.max(base.asc - .30f * em, .42f * em);
                subBase = Math.max(base.desc + .10f * em, .22f * em);
            }
            w = scX + scw;
            // The box grows upward only if the raised superscript reaches above the base: asc =
            // max(base.asc, 9 + sup.asc) in the example above.
            asc = Math.max(base.asc, sup == null ? 0 : (-supBase + sup.asc));
            desc = Math.max(base.desc, sub == null ? 0 : (subBase + sub.desc));
        }
    }

    /**
     * 分式。num 抬到分数线以上、den 放到分数线以下，宽度由较宽者决定。
     * axis 为分数线相对基线的高度。
     */
    public static class Frac extends Box {
        public final Box num, den;
        public final float em, th, axis, numX, denX, numBase, denBase;
        Frac(Box num, Box den, float em) {
            this.num = num; this.den = den; this.em = em;
            // The fraction rule sits .26em above the baseline, for example 5.2 px at em = 20.
            this.axis = .26f * em;
            // The rule is at least one pixel thick so it stays visible at small sizes.
            this.th = Math.max(1f, .055f * em);
            float pad = .14f * em;
            // Both parts are centred over the wider one; the total width then adds .20em beyond
            // that.
            float bw = Math.max(num.w, den.w);
            numX = (bw - num.w) / 2f;
            denX = (bw - den.w) / 2f;
            w = bw + .20f * em;
            // The numerator's bottom (its descent) sits pad above the rule's top edge; with em =
            // 20, th = 1.1 and pad = 2.8, numBase = -8.55 - num.desc.
            numBase = -axis - th / 2f - pad - num.desc;
            // Mirror of the numerator: the denominator's top (its ascent) sits pad below the
            // rule's bottom edge.
            denBase = -axis + th / 2f + pad + den.asc;
            asc = -numBase + num.asc;
            desc = denBase + den.desc;
        }
    }

    /** 上方横线（{@code \bar}、{@code \overline} 共用）。 */
    public static class Bar extends Box {
        public final Box body;
        public final float th, gap, em;
        Bar(Box body, float em) {
            this.body = body; this.em = em;
            // The overline stays at least one pixel thick; it adds gap + th above the body and
            // leaves width and descent unchanged.
            this.th = Math.max(1f, .065f * em);
            this.gap = .13f * em;
            w = body.w;
            asc = body.asc + gap + th;
            desc = body.desc;
        }
    }

    /** 根号。symW 为根号符号宽度、th 为顶部横线粗细。 */
    public static class Sqrt extends Box {
        public final Box body;
        public final float em, th, symW;
        Sqrt(Box body, float em) {
            this.body = body; this.em = em;
            this.th = Math.max(1f, .06f * em);
            // The radical sign takes .64em on the left and .05em is added after the body, so w =
            // body.w + .69em.
            this.symW = .64f * em;
            w = symW + body.w + .05f * em;
            // The vinculum sits .13em above the body's ascent, plus its own thickness.
            asc = body.asc + .13f * em + th;
            desc = body.desc + .03f * em;
        }
    }

    /**
     * 定界符封装。{@code \left( ... \right)} 产出。
     * open/close 为界符文本（{@code "."} 表示空界符 {@code \right.}）。
     * 内容高于约 1.3em 时标记为 tall，界符宽度按内容高度估算而不取字体度量。
     */
    public static class Paren extends Box {
        public final String open, close;
        public final Box body;
        public final float em, th, ow, cw, mid;
        public final boolean tall;
        Paren(String open, Box body, String close, float em) {
            this.open = open; this.close = close; this.body = body; this.em = em;
            float h = body.asc + body.desc;
            // Height threshold: at em = 20 a body taller than 26 px switches to estimated,
            // height-based delimiter widths.
            this.tall = h > 1.3f * em;
            this.th = Math.max(1.2f, .055f * em);
            // For tall bodies each side is .1em + .26h, capped at .7em; with em = 20 and h = 40
            // that is min(14, 12.4) = 12.4.
            float cap = Math.min(.7f * em, .1f * em + h * .26f);   // 竖式界符每侧横向宽度上限
            // "." marks an empty delimiter, as produced by \right. or a missing \right; it still
            // reserves .06em.
            boolean oDot = ".".equals(open), cDot = ".".equals(close);
            ow = oDot ? .06f * em : (tall ? cap : M.width(open, em, false, false, false) + .03f * em);
            cw = cDot ? .06f * em : (tall ? cap : M.width(close, em, false, false, false) + .03f * em);
            w = ow + body.w + cw;
            // Minimum .78em ascent and .24em descent so short contents still get full-height
            // delimiters.
            asc = Math.max(body.asc, .78f * em);
            desc = Math.max(body.desc, .24f * em);
            // Equals (desc - asc) / 2; with asc = 16 and desc = 6 the midpoint is -5, i.e. 5 px
            // above the baseline.
            mid = -asc + (asc + desc) / 2f;   // 中点（相对基线）
        }
    }

    /** 水平间距。 */
    public static class Space extends Box {
        /**
         * The width may be negative, as with \!, which pulls neighbours closer in the enclosing
         * HBox.
         */
        public Space(float w) { this.w = w; }
    }

    /** 水平盒子（多个原子并排），即一个 brace 组或整段表达式。 */
    public static class HBox extends Box {
        public final List<Box> kids = new ArrayList<>();
        /** 追加一个子盒，并就地累计宽与 ascent/desc。 */
        public HBox add(Box b) {
            // Null children are skipped; an empty HBox keeps zero width, ascent and descent, and
            // negative-width spaces reduce w.
            if (b != null) { kids.add(b); w += b.w; if (b.asc > asc) asc = b.asc; if (b.desc > desc) desc = b.desc; }
            return this;
        }
    }

    // ===================== 入口 =====================

    /** 解析表达式为一棵盒子树；{@code baseSize} 为「基字号」像素（上下标自动缩小到 70%）。 */
    public static Box box(String s, float baseSize) {
        if (M == null) throw new IllegalStateException("Tex.M 未设置");
        // A null input is parsed as an empty string; baseSize becomes the parser's starting em.
        return new Parser(s == null ? "" : s, baseSize).parse();
    }

    // ===================== 原子分类（决定原子间距） =====================
    static final int ORD = 0, BIN = 1, REL = 2, PUNCT = 3, OPEN = 4, CLOSE = 5, OP = 6;

    /**
     * Only single characters are classified; anything not listed, including letters and digits, is
     * ORD, and '|' always counts as OPEN.
     */
    static int catOf(char c) {
        if (c == '+' || c == '-' || c == '×' || c == '·' || c == '±' || c == '∓'
                || c == '÷' || c == '∗') return BIN;
        if (c == '=' || c == '<' || c == '>' || c == '≈' || c == '≤' || c == '≥'
                || c == '≠' || c == '≡' || c == '→') return REL;
        if (c == ',' || c == ';') return PUNCT;
        if (c == '(' || c == '[' || c == '|') return OPEN;
        if (c == ')' || c == ']') return CLOSE;
        return ORD;
    }

    /** 算式中的函数名（影响斜体：函数名保持直立）。 */
    static String fnName(String w) {
        // One-letter words are rejected before the switch, which only lists multi-letter names
        // anyway.
        if (w.length() < 2) return null;
        switch (w) {
            case "sin": case "cos": case "tan": case "cot": case "sec": case "csc":
            case "arcsin": case "arccos": case "arctan":
            case "sinh": case "cosh": case "tanh":
            case "lg": case "ln": case "log": case "exp":
            case "max": case "min": case "lim": case "det":
                return w;
            default: return null;
        }
    }

    /** 希腊字母 → Unicode（常用全集）。 */
    static String greek(String w) {
        switch (w) {
            case "alpha": return "α"; case "beta": return "β"; case "gamma": return "γ";
            case "Gamma": return "Γ"; case "delta": return "δ"; case "Delta": return "Δ";
            // epsilon and varepsilon map to the same character, as do phi and varphi.
            case "epsilon": return "ε"; case "varepsilon": return "ε"; case "zeta": return "ζ";
            case "eta": return "η"; case "theta": return "θ"; case "Theta": return "Θ";
            case "iota": return "ι"; case "kappa": return "κ"; case "lambda": return "λ";
            case "Lambda": return "Λ"; case "mu": return "μ"; case "nu": return "ν";
            case "xi": return "ξ"; case "pi": return "π"; case "Pi": return "Π";
            case "rho": return "ρ"; case "sigma": return "σ"; case "Sigma": return "Σ";
            case "tau": return "τ"; case "phi": return "φ"; case "varphi": return "φ";
            case "Phi": return "Φ"; case "chi": return "χ"; case "psi": return "ψ";
            case "Psi": return "Ψ"; case "omega": return "ω"; case "Omega": return "Ω";
            default: return null;
        }
    }

    /** 常用符号 → Unicode（命令名 → 显示字符串）。 */
    static String symbol(String w) {
        switch (w) {
            case "times": return "×"; case "cdot": return "·"; case "pm": return "±";
            case "mp": return "∓"; case "div": return "÷"; case "ast": return "∗";
            case "approx": return "≈"; case "neq": return "≠";
            case "le": case "leq": return "≤"; case "ge": case "geq": return "≥";
            case "ll": return "≪"; case "gg": return "≫";
            case "to": case "rightarrow": return "→"; case "leftarrow": return "←";
            case "Rightarrow": return "⇒"; case "infty": return "∞";
            case "partial": return "∂"; case "nabla": return "∇";
            case "angle": return "∠"; case "perp": return "⊥"; case "parallel": return "∥";
            case "ldots": case "dots": return "…"; case "cdots": return "⋯";
            case "in": return "∈"; case "propto": return "∝";
            default: return null;
        }
    }

    /** 中日韩判定（中文、日文假名/汉字、全角符号）。 */
    static boolean cjk(char c) {
        // Covers the CJK radicals through unified ideographs block, compatibility ideographs,
        // full-width forms and CJK punctuation; all are drawn upright.
        return (c >= 0x2e80 && c <= 0x9fff)
            || (c >= 0xf900 && c <= 0xfaff)
            || (c >= 0xff00 && c <= 0xffef)
            || (c >= 0x3000 && c <= 0x303f);
    }

    // ===================== 语法分析 =====================

    static class Parser {
        final String s;
        /**
         * Single cursor shared by every parsing method; each method leaves it just past what it
         * consumed.
         */
        int i;
        /**
         * Current font size; scriptArg and the fraction branch shrink it temporarily and restore
         * it.
         */
        float em;
        boolean roman, bold;   // \mathrm / \text / \mathbf / \bm 内的非数学斜体
        boolean text;          // \text / \textrm / \textbf 内：空格照样占位
        Parser(String s, float em) { this.s = s; this.em = em; }

        Box parse() {
            HBox root = new HBox();
            list(root);
            return root;
        }

        /** 解析一串原子直到 '}'、{@code \right} 或末尾，期间插入自适应间距。 */
        void list(HBox into) {
            List<Atom> a = new ArrayList<>();
            while (i < s.length()) {
                char c = s.charAt(i);
                // '}' and \right are left unconsumed for the caller; at the top level this means
                // parsing stops there and the rest of the string is ignored.
                if (c == '}') break;
                if (isRight()) break;
                // Inside \text a space becomes a measured glyph atom instead of being skipped.
                if (c == ' ' && text) { i++; a.add(charAtom(c)); continue; }
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') { i++; continue; }
                Atom atom = atomScript();
                if (atom != null) a.add(atom);
            }
            // Spacing is decided only after all atoms are collected, because gap needs the
            // category of the following atom too.
            for (int j = 0; j < a.size(); j++) {
                if (j > 0) {
                    float gap = gap(a, j);
                    if (gap > 0) into.add(new Space(gap));
                }
                into.add(a.get(j).box);
            }
        }

        /** 原子间距：按前后原子类别决定；处在开头、关系符/闭括号/标点之前或连续出现的二元运算符按普通原子算。 */
        float gap(List<Atom> a, int j) {
            int prev = a.get(j - 1).cat, cur = a.get(j).cat;
            int nxt = j + 1 < a.size() ? a.get(j + 1).cat : ORD;
            // A BIN after BIN, REL, OPEN or PUNCT is a sign and gets no operator spacing, e.g.
            // "=-1".
            if (cur == BIN && (prev == BIN || prev == REL || prev == OPEN || prev == PUNCT)) cur = ORD;
            // A BIN right before REL, CLOSE or PUNCT is also treated as ORD, as in "(a+)".
            if (cur == BIN && (nxt == REL || nxt == CLOSE || nxt == PUNCT)) cur = ORD;
            // A BIN at the start or after BIN, REL, OPEN or PUNCT was already treated as ORD above
            // (a sign). This keeps the gap after it consistent with that.
            int pp = j - 2 >= 0 ? a.get(j - 2).cat : OPEN;
            // Trace for "-b": at j = 1, prev is BIN and pp defaults to OPEN, so prev becomes ORD
            // and the gap is 0; for "a-b", pp is ORD, so both sides of '-' get .21em.
            if (prev == BIN && (pp == BIN || pp == REL || pp == OPEN || pp == PUNCT)) prev = ORD;
            // Checks run in priority order: binary .21em, relation .25em, after punctuation .16em,
            // after an operator or function name .14em, otherwise no space.
            if (cur == BIN || prev == BIN) return .21f * em;
            if (cur == REL || prev == REL) return .25f * em;
            if (prev == PUNCT) return .16f * em;
            if (prev == OP) return .14f * em;
            return 0;
        }

        /** 一个原子加上其后的所有 ^ / _，折叠成 Script。 */
        Atom atomScript() {
            Atom a = atom();
            if (a == null) return null;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c != '^' && c != '_') break;
                i++;
                Box arg = scriptArg();
                Box sup = c == '^' ? arg : null, sub = c == '_' ? arg : null;
                // The wrapped atom is always ORD, so a big operator or function name with a script
                // loses its OP spacing.
                a = new Atom(scriptOf(a.box, sup, sub), ORD);
            }
            return a;
        }

        /** 同一 base 上再来 ^/_ 且对应位置还空着时复用同一 Script（如 x_i^2），否则新建。 */
        Box scriptOf(Box base, Box sup, Box sub) {
            // For x_i^2 the first _ builds Script(x, null, i) and the ^ fills the empty sup slot
            // in place; a second ^ on the same base, as in x^2^3, nests a new Script instead.
            if (base instanceof Script) {
                Script sc = (Script) base;
                if (sup != null && sc.sup == null) { sc.sup = sup; sc.reflow(); return sc; }
                if (sub != null && sc.sub == null) { sc.sub = sub; sc.reflow(); return sc; }
            }
            return new Script(base, sup, sub, em);
        }

        /** 上下标实参：递归 atom，字号缩小到 70%。 */
        Box scriptArg() {
            float old = em;
            // Each script level scales by .7, so a script of a script is .49 of the base size.
            em = .7f * old;
            // Only one atom is taken, so "x^10" raises just '1' and '0' follows as a normal atom.
            Atom a = atom();
            em = old;
            // A missing argument, such as at the end of the string, yields an empty box.
            return a == null ? new HBox() : a.box;
        }

        /** 解析一个「原子」：{@code {...}}、{@code \cmd{...}}、单个字符或符号命令。 */
        Atom atom() {
            if (i >= s.length()) return null;
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                HBox db = new HBox();
                boolean r = roman; list(db); roman = r;
                // A missing closing brace is tolerated; the group then runs to the end or to
                // \right.
                if (i < s.length() && s.charAt(i) == '}') i++;
                return new Atom(db, ORD);
            }
            if (c == '\\') return command();
            // Stray script signs, braces reached here and '$' delimiters are consumed and produce
            // nothing.
            if (c == '^' || c == '_' || c == '}' || c == '$') { i++; return null; }
            i++;
            return charAtom(c);
        }

        Atom charAtom(char c) { return charAtom(String.valueOf(c)); }

        /** 单字符：数字/运算符（直立）、字母（斜体，除非 roman）、CJK。 */
        Atom charAtom(String s) {
            // Category, italic and CJK status are decided by the first character only, which
            // matters for multi-character strings from greek and symbol.
            char c0 = s.charAt(0);
            boolean ck = cjk(c0);
            // Letters are italic in math mode, including Greek letters, while digits, operators
            // and CJK stay upright.
            boolean it = !roman && !ck && Character.isLetter(c0);
            Box g = new Glyph(s, em, it, ck, bold);
            return new Atom(g, catOf(c0));
        }

        Atom command() {
            i++;
            if (i >= s.length()) return null;
            char c = s.charAt(i);
            // A non-letter after a backslash is a one-character control symbol, consumed here
            // together with the backslash.
            if (!Character.isLetter(c)) {
                i++;
                if (c == ' ') return new Atom(new Space(.3f * em), ORD);
                if (c == ',') return new Atom(new Space(.17f * em), ORD);
                if (c == ';') return new Atom(new Space(.27f * em), ORD);
                if (c == ':') return new Atom(new Space(.20f * em), ORD);
                if (c == '!') return new Atom(new Space(-.17f * em), ORD);
                if (c == '%') return charAtom('%');
                if (c == '&') return charAtom('&');
                if (c == '#') return charAtom('#');
                if (c == '_') return charAtom('_');
                if (c == '{') return new Atom(new Glyph("{", em, false, false, false), OPEN);
                if (c == '}') return new Atom(new Glyph("}", em, false, false, false), CLOSE);
                if (c == '|') return new Atom(new Glyph("|", em, false, false, false), OPEN);
                // A double backslash gives a small .10em space, not a line break.
                if (c == '\\') return new Atom(new Space(.10f * em), ORD);
                return charAtom(c);
            }
            int st = i;
            while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
            String name = s.substring(st, i);
            return named(name);
        }

        Atom named(String name) {
            // 结构
            if (name.equals("frac") || name.equals("dfrac") || name.equals("tfrac")) {
                // Numerator and denominator are parsed at .82 of the current size, e.g. 16.4 px
                // when em = 20; the Frac itself is built with the restored em.
                float old = em; em = .82f * em;
                // Uses arg, so "\frac12" reads '1' as the numerator and '2' as the denominator.
                Box n = arg(), d = arg();
                em = old;
                return new Atom(new Frac(n, d, em), ORD);
            }
            if (name.equals("sqrt")) {
                if (i < s.length() && s.charAt(i) == '[') {       // 跳过次数 [n]（当普通根号）
                    // If no ']' exists, indexOf returns -1, the index is not skipped and '[' is
                    // parsed as part of the argument.
                    int e = s.indexOf(']', i);
                    if (e > 0) i = e + 1;
                }
                return new Atom(new Sqrt(arg(), em), ORD);
            }
            if (name.equals("left")) {
                String o = delim();
                HBox body = new HBox();
                // The body is parsed up to the matching \right, which list leaves unconsumed.
                list(body);
                String cl = ".";
                // Skips the six characters of "\right" and then reads its delimiter; without
                // \right the close side stays empty.
                if (isRight()) { i += 6; cl = delim(); }
                return new Atom(new Paren(o, body, cl, em), ORD);
            }
            if (name.equals("right")) return new Atom(new HBox(), ORD);
            // 修饰
            if (name.equals("bar") || name.equals("overline"))
                return new Atom(new Bar(arg(), em), ORD);
            if (name.equals("mathrm") || name.equals("text") || name.equals("textrm")
                    || name.equals("operatorname")) {
                // Only \text and \textrm keep spaces; \mathrm and \operatorname make letters
                // upright but still drop spaces.
                boolean r = roman, t = text; roman = true; text = name.startsWith("text");
                Box b = arg();
                roman = r; text = t;
                return new Atom(b, ORD);
            }
            if (name.equals("mathbf") || name.equals("textbf") || name.equals("bm")) {
                // Bold also forces upright letters, including for \bm.
                boolean r = roman, b0 = bold, t = text; roman = true; bold = true; text = name.startsWith("text");
                Box b = arg();
                roman = r; bold = b0; text = t;
                return new Atom(b, ORD);
            }
            if (name.equals("mathit")) {
                boolean r = roman; roman = false;
                Box b = arg();
                roman = r;
                return new Atom(b, ORD);
            }
            // 大算子（带上下限）
            if (name.equals("sum") || name.equals("prod") || name.equals("int")
                    || name.equals("iint")) {
                String t = name.equals("sum") ? "∑" : name.equals("prod") ? "∏"
                         : (name.equals("iint") ? "∬" : "∫");
                // Big operators are drawn at 1.32 times the current size and marked so a following
                // Script uses limits placement.
                Glyph op = new Glyph(t, em * 1.32f, false, false, false);
                op.big = true;            // 标记为大算子，上下限走 limits 布局
                return new Atom(op, OP);
            }
            // 函数名（自带直立正体 + 小间距）
            String fn = fnName(name);
            // Function names are one upright glyph in the OP category, giving .14em before the
            // next atom.
            if (fn != null) return new Atom(new Glyph(fn, em, false, false, false), OP);
            // 希腊字母 / 常用符号
            String g = greek(name);
            if (g != null) return charAtom(g);
            String sy = symbol(name);
            if (sy != null) return charAtom(sy);
            // 间距与杂项符号；其它未识别命令退化为直立文本
            if (name.equals("quad")) return new Atom(new Space(em), ORD);
            if (name.equals("qquad")) return new Atom(new Space(2f * em), ORD);
            if (name.equals("prime")) return charAtom('′');
            if (name.equals("circ") || name.equals("degree")) return charAtom('°');
            // Unrecognised commands render their own name upright at .9em, so "\foo" shows "foo".
            return new Atom(new Glyph(name, .9f * em, false, false, false), ORD);
        }

        /** 取命令参数：{@code {...}} 或单个原子（%、\% 等）。 */
        Box arg() {
            while (i < s.length()) {
                char c = s.charAt(i);
                // Unlike atom, leading whitespace is skipped first, so "\sqrt {x}" still finds the
                // brace.
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') i++;
                else break;
            }
            if (i >= s.length()) return new HBox();
            if (s.charAt(i) == '{') {
                i++;
                HBox db = new HBox();
                boolean r = roman; list(db); roman = r;
                if (i < s.length() && s.charAt(i) == '}') i++;
                return db;
            }
            Atom a = atom();
            return a == null ? new HBox() : a.box;
        }

        // ---------- 定界符 ----------
        /** 是否停在 {@code \right} 上（且其后非字母，避免误判）。 */
        boolean isRight() {
            // The letter check keeps "\rightarrow" from being taken for "\right".
            if (!s.startsWith("\\right", i)) return false;
            int after = i + 6;
            return after >= s.length() || !Character.isLetter(s.charAt(after));
        }

        /** 取一个定界符：{@code ( [ | .}、{@code \{ \}}、{@code \lvert \rvert \vert \langle \rangle} 等，无则 "."。 */
        String delim() {
            while (i < s.length() && s.charAt(i) == ' ') i++;
            if (i >= s.length()) return ".";
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
                if (i >= s.length()) return ".";
                if (Character.isLetter(s.charAt(i))) {
                    int st = i;
                    while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
                    String d = s.substring(st, i);
                    if (d.equals("langle")) return "⟨";
                    if (d.equals("rangle")) return "⟩";
                    if (d.equals("lvert") || d.equals("rvert") || d.equals("vert")) return "|";
                    // Named delimiters other than angle brackets and bars, such as \lbrace, become
                    // the empty delimiter.
                    return ".";
                }
                char e = s.charAt(i++);
                if (e == '{') return "{"; if (e == '}') return "}";
                return String.valueOf(e);
            }
            i++;
            // Any other character is the delimiter itself and is consumed, e.g. '(' or '['.
            return String.valueOf(c);
        }
    }

    /** 带原子类别的盒子，供间距判定。 */
    static class Atom {
        Box box;
        /**
         * Category used only by gap; Script wrapping resets it to ORD.
         */
        int cat;
        Atom(Box b, int c) { box = b; cat = c; }
    }
}
