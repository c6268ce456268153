/*
 * Builds one scrollable Android screen for answering a paged quiz and submitting it. The load
 * callbacks run in a fixed order: leaf info gives the quiz id, then quiz info, then the page
 * layout is parsed into Page objects, then earlier answers are restored. Each page is drawn by
 * scaling document coordinates onto a FrameLayout canvas, with images, text blocks, clickable
 * option boxes and letter badges. Choice answers and blank answers live in two maps keyed by
 * problem id; renderPage redraws everything from them after each tap. Submitting tries two
 * endpoints in turn and falls back to a per-question cache request, building each JSON body by
 * hand.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 雨课堂试卷作答页。
 *
 * <p>每页题目按接口给的文档坐标（Width/Height）等比例画出来：图片、文字块，以及根据 Problem.Bullets
 * 生成的可点击选项框和叠在上面的字母；填空题在画布下方给出输入框。
 *
 * <p>提交时先走 entire_quiz_submit，不成功再走 retry_quiz_submit，两者都不成功就用 cache_each
 * 把答案暂存到雨课堂的缓存里。
 */
public class YktQuiz {

    /**
     * Passed as the referer argument to every image download in putImage.
     */
    private static final String IMG_REFERER = "https://changjiang.yuketang.cn/";

    /** 题目图的解码结果缓存，按字节数计配额（24 MB），key 是原始 URL。 */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // Measuring each entry by its pixel byte count makes the 24 MB limit a memory budget;
        // LruCache otherwise counts each entry as 1.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * One Page per slide, in slide order; pid links it to the choiceAns and blankAns entries and
     * to saved and submitted results.
     */
    private static class Page {
        String pid = "";
        String type = "";
        double score = 1.0;
        /**
         * Kept in ascending z-order, so items added later to the canvas are drawn above earlier
         * ones.
         */
        final List<Item> items = new ArrayList<Item>();
        /**
         * One entry per bullet with a non-empty label, in bullet order; renderPage adds the boxes
         * first and then a second pass of letter badges.
         */
        final List<Opt> opts = new ArrayList<Opt>();
        /**
         * Highest blank number; 0 means the page gets no input rows under the canvas.
         */
        int blanks = 0;
    }

    /** 题干里的一块图或文字——按原坐标按比例画出来。 */
    private static class Item {
        /**
         * Document units, multiplied by the current scale at render time.
         */
        double left, top, width, height;
        /**
         * A non-empty url makes this an image and renderPage ignores text; parsePages drops items
         * where both are empty.
         */
        String url = "", text = "";
    }

    /** 画布上的一个选项：可点击框 + 叠在上面展示的字母。 */
    private static class Opt {
        /**
         * A page counts as picked when its answer string contains this label (indexOf), so the
         * label is also the unit toggle adds and removes.
         */
        String label = "";
        double left, top, width, height;      // 可点击框（文档坐标）
        double boxX, boxY, boxWidth, boxHeight; // 原 bullet（字母按它的中心和大小画）
    }

    private final Activity activity;
    /**
     * Used only to pop back after a successful or earlier submission, and null-checked there.
     */
    private final MainActivity host;
    private final String cid;
    private final String leafId;
    private final String fallbackTitle;

    private final LinearLayout root;
    private final TextView head, meta, pager, status;
    private final FrameLayout canvas;
    private final LinearLayout blankBox;
    private final TextView submit;

    /**
     * Filled by load from the leaf info; if it comes back empty, loading stops before any quiz
     * request.
     */
    private String quizId = "";
    /**
     * Raw slide objects from the shape response; parsePages turns them into pages.
     */
    private List<Object> slides = new ArrayList<Object>();
    private final List<Page> pages = new ArrayList<Page>();
    /**
     * Document size the scale is derived from; these defaults also replace missing or non-positive
     * values from the server.
     */
    private double pageWidth = 450, pageHeight = 720;
    /**
     * Index into pages; goToPage only accepts values in range, so renderPage can index without
     * checking.
     */
    private int cur = 0;
    /**
     * Compared against System.currentTimeMillis, so it is treated as milliseconds; 0 or less skips
     * the deadline check in confirmSubmit.
     */
    private long deadline = 0;
    /**
     * Blocks a second submission while the request chain runs; resetButton, settled and
     * settledAlready clear it.
     */
    private boolean submitting = false;
    /**
     * Title and message of the last dialog from told, which the copy button puts on the clipboard.
     */
    private String lastError = "";

    /** 作答：pid→"A" 或 "BD"（已排序、去重）；pid→{"1"→"..."}。 */
    private final Map<String, String> choiceAns = new HashMap<String, String>();
    /**
     * Inner keys are blank numbers as decimal strings starting at "1"; resultOf parses them with
     * Integer.parseInt to sort them.
     */
    private final Map<String, Map<String, String>> blankAns = new HashMap<String, Map<String, String>>();

    /**
     * Only builds the view tree: a header card, a question card with pager row, canvas, blank
     * rows, status and navigation, then the submit button. Nothing is requested until load runs.
     */
    private YktQuiz(Activity activity, MainActivity host, String cid, String leafId, String fallbackTitle) {
        this.activity = activity;
        this.host = host;
        this.cid = cid;
        this.leafId = leafId;
        this.fallbackTitle = fallbackTitle;

        root = Ui.column(activity);

        LinearLayout header = Ui.card(activity);
        head = Ui.tv(activity, fallbackTitle, 15, Tokens.C.INK, true);
        header.addView(head);
        meta = Ui.tv(activity, "加载中…", 12, Tokens.C.MUTED, false);
        meta.setPadding(0, Ui.dp(activity, 6), 0, 0);
        header.addView(meta);
        root.addView(header);
        root.addView(Ui.space(activity, 12));

        LinearLayout card = Ui.card(activity);
        LinearLayout pagerRow = Ui.row(activity);
        pager = Ui.tv(activity, "", 12, Tokens.C.INK2, true);
        // Weight 1 on a zero width lets the pager text fill the row and keeps the answer-sheet
        // link at the right edge.
        pagerRow.addView(pager, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView sheet = Ui.link(activity, "答题卡");
        sheet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showSheet(); } });
        pagerRow.addView(sheet);
        card.addView(pagerRow);

        canvas = new FrameLayout(activity);
        // The 280dp height is only a placeholder until renderPage sets the height from pageHeight
        // times the scale.
        LinearLayout.LayoutParams canvasLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 280));
        canvasLp.topMargin = Ui.dp(activity, 10);
        card.addView(canvas, canvasLp);

        // Holds the fill-in rows for the current page; renderPage empties and rebuilds it on every
        // redraw.
        blankBox = Ui.column(activity);
        card.addView(blankBox);

        status = Ui.tv(activity, "", 12, Tokens.C.MUTED, false);
        status.setPadding(0, Ui.dp(activity, 10), 0, 0);
        card.addView(status);

        LinearLayout nav = Ui.row(activity);
        nav.setPadding(0, Ui.dp(activity, 12), 0, 0);
        TextView prev = Ui.buttonSoft(activity, "上一题");
        // goToPage ignores out-of-range indexes, so the previous and next buttons do nothing on
        // the first and last page.
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goToPage(cur - 1); } });
        nav.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        nav.addView(Ui.hspace(activity, 10));
        TextView next = Ui.buttonSoft(activity, "下一题");
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goToPage(cur + 1); } });
        nav.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(nav);
        root.addView(card);

        root.addView(Ui.space(activity, 12));
        submit = Ui.button(activity, "提交试卷", Tokens.C.BRAND);
        submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmSubmit(); } });
        root.addView(submit);
    }

    /** 创建这一页 View。 */
    public static View build(Activity activity, MainActivity host,
                             String cid, String leafId, String fallbackTitle) {
        // load only starts asynchronous requests, so the view is returned at once and filled in
        // later by the callbacks.
        YktQuiz page = new YktQuiz(activity, host, cid, leafId, fallbackTitle);
        page.load();
        return Ui.scrollTight(activity, page.root);
    }

    // 节点 → quiz_id → 试卷信息 → 题目坐标 → 旧答案 → 开考
    private void load() {
        Ykt.leafInfo(activity, cid, leafId, new Ykt.Cb() {
            public void ok(Object data) {
                // An empty id is reported in meta and ends the chain, because every later request
                // needs quizId.
                quizId = Ykt.leafBizId(data);
                if (quizId.length() == 0) {
                    meta.setText("取不到这份试卷的编号。");
                    return;
                }
                Ykt.quizInfo(activity, cid, quizId, new Ykt.Cb() {
                    public void ok(Object data) {
                        // 已交过的试卷不算加载失败，按已交卷收尾
                        if (!Ykt.okQuiz(data) && Ykt.alreadySubmitted(data)) { settledAlready(); return; }
                        readInfo(data);
                        // readInfo runs first so meta already holds the summary; loadShapes
                        // appends its own errors below that text.
                        loadShapes();
                    }
                    public void fail(String error) {
                        if (Ykt.alreadySubmitted(error)) { settledAlready(); return; }
                        meta.setText("试卷信息加载失败：" + error);
                    }
                });
            }
            public void fail(String error) {
                meta.setText("节点信息加载失败：" + error);
            }
        });
    }

    /**
     * Example: problem_count 10, total_score 100.0 and a deadline give "10 题 · 总分 100 · …",
     * because trim prints whole numbers without a decimal part.
     */
    private void readInfo(Object body) {
        Map<String, Object> data = Net.Json.obj(Net.Json.obj(body).get("data"));
        String title = Net.Json.str(data, "title", fallbackTitle);
        int count = (int) Net.Json.num(data, "problem_count", 0);
        double total = Net.Json.num(data, "total_score", 0);
        deadline = Ykt.ms(data.get("deadline"));
        // A title that is present but empty still falls back to the title passed in from the
        // caller.
        head.setText(title.length() > 0 ? title : fallbackTitle);
        meta.setText(count + " 题 · 总分 " + trim(total) + " · "
                + YktTodo.left(deadline) + "（截止 " + YktTodo.when(deadline) + "）");
    }

    private void loadShapes() {
        Ykt.quizShapes(activity, cid, quizId, new Ykt.Cb() {
            public void ok(Object body) {
                Map<String, Object> data = Net.Json.obj(Net.Json.obj(body).get("data"));
                Map<String, Object> content = Net.Json.obj(data.get("content"));
                pageWidth = Net.Json.num(content, "Width", 450);
                pageHeight = Net.Json.num(content, "Height", 720);
                // A zero or negative size would give a zero, negative or infinite scale in
                // renderPage, so the defaults are used instead.
                if (pageWidth <= 0) pageWidth = 450;
                if (pageHeight <= 0) pageHeight = 720;
                slides = Net.Json.arr(content, "Slides");
                // Appends rather than replaces, so the summary from readInfo stays visible.
                if (slides.isEmpty()) { meta.setText(meta.getText() + "\n没有取到题目。"); return; }
                parsePages();
                // parsePages must come before loadSaved, because saved answers are matched to the
                // parsed pids; the first page is drawn at once and redrawn only if answers are
                // restored.
                cur = 0;
                renderPage();
                loadSaved();
                // 通知开考；失败只记日志，不影响继续答题
                Ykt.quizStart(activity, cid, quizId, new Ykt.Cb() {
                    public void ok(Object d) {}
                    public void fail(String e) { Log.w("YktQuiz", "start_quiz " + e); }
                });
            }
            public void fail(String error) {
                if (Ykt.alreadySubmitted(error)) { settledAlready(); return; }
                meta.setText(meta.getText() + "\n题目加载失败：" + error);
            }
        });
    }

    /**
     * Rebuilds pages from slides in slide order; each page reads its Problem object for id, type,
     * score, bullets and blanks, and its Shapes for drawable items.
     */
    private void parsePages() {
        pages.clear();
        for (int i = 0; i < slides.size(); i++) {
            Map<String, Object> slide = Net.Json.obj(slides.get(i));
            Map<String, Object> problem = Net.Json.obj(slide.get("Problem"));
            Page page = new Page();
            page.pid = Ykt.idOf(problem.get("ProblemID"));
            page.type = Net.Json.str(problem, "Type", "");
            // A missing Score counts as 1 point in the pager text.
            page.score = Net.Json.num(problem, "Score", 1);

            List<Object> raw = Net.Json.arr(slide, "Shapes");
            List<Map<String, Object>> shapes = new ArrayList<Map<String, Object>>();
            for (int j = 0; j < raw.size(); j++) shapes.add(Net.Json.obj(raw.get(j)));
            // Ascending ZOrderPosition, with a missing value counted as 0; Collections.sort is
            // stable, so shapes with equal z keep their order in the response.
            Collections.sort(shapes, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    double za = Net.Json.num(a, "ZOrderPosition", 0);
                    double zb = Net.Json.num(b, "ZOrderPosition", 0);
                    return za < zb ? -1 : (za > zb ? 1 : 0);
                }
            });
            for (int j = 0; j < shapes.size(); j++) {
                Map<String, Object> shape = shapes.get(j);
                Item item = new Item();
                item.left = Net.Json.num(shape, "Left", 0);
                item.top = Net.Json.num(shape, "Top", 0);
                item.width = Net.Json.num(shape, "Width", 0);
                item.height = Net.Json.num(shape, "Height", 0);
                item.url = Net.Json.str(shape, "URL", "");
                item.text = textOf(shape);
                // Shapes with neither an image nor readable text are dropped here, so they are
                // neither drawn nor used for option alignment.
                if (item.url.length() > 0 || item.text.length() > 0) page.items.add(item);
            }

            // Needs page.items already filled, because option boxes snap to the image shapes.
            buildOpts(page, Net.Json.arr(problem, "Bullets"));

            // 填空题框数：Blanks 里 Num 最大值
            page.blanks = blankCount(problem);
            // Added even when the page has no items or options, so page numbers always match slide
            // positions.
            pages.add(page);
        }
    }

    // 选项可点击框：优先对齐到 bullet 中线穿过、且在 bullet 右侧（或同左缘）的最近一张图，
    // 宽度补到页面右缘；找不到这样的图就按 bullet 自身尺寸放大，并避开下面一个 bullet。
    private void buildOpts(Page page, List<Object> bullets) {
        // Bullets without a Label are skipped and get no box. Alignment example: a bullet at Top
        // 100 with Height 40 has its midline at 120; an image at Top 90 with Height 60 is centered
        // at 120, giving gap 0, so the box takes the image's top and height.
        for (int b = 0; b < bullets.size(); b++) {
            Map<String, Object> bullet = Net.Json.obj(bullets.get(b));
            String label = Net.Json.str(bullet, "Label", "");
            if (label.length() == 0) continue;
            Opt opt = new Opt();
            opt.label = label;
            double bx = Net.Json.num(bullet, "Left", 0);
            double by = Net.Json.num(bullet, "Top", 0);
            // 43.2 is the assumed bullet size when the response leaves Width or Height out.
            double bw = Net.Json.num(bullet, "Width", 43.2);
            double bh = Net.Json.num(bullet, "Height", 43.2);
            opt.boxX = bx; opt.boxY = by; opt.boxWidth = bw; opt.boxHeight = bh;

            // 在 bullet 中线穿过的图里，取垂直中心离得最近的那张
            Item line = null;
            double bestGap = 0;
            double mid = by + bh / 2.0;
            for (int i = 0; i < page.items.size(); i++) {
                Item m = page.items.get(i);
                if (m.url.length() == 0) continue;
                // Both bounds are inclusive, so a midline exactly on an image edge still counts as
                // overlapping.
                boolean yOverlap = mid >= m.top && mid <= m.top + m.height;
                // Only images whose left edge is at or right of the bullet's left edge qualify.
                boolean sameCol = m.left >= bx;
                if (!yOverlap || !sameCol) continue;
                double gap = Math.abs((m.top + m.height / 2.0) - mid);
                // A strict less-than keeps the first image in z-order when two images are equally
                // close.
                if (line == null || gap < bestGap) { line = m; bestGap = gap; }
            }
            if (line != null) {
                // Left 取 bullet 和图的较小者，Top/Height 对齐图，Width 补到页面右缘
                opt.left = Math.min(bx, line.left);
                opt.top = line.top;
                opt.height = line.height;
                // The box runs to the page's right edge, so the whole answer line, not only the
                // picture, takes the tap.
                opt.width = pageWidth - opt.left;
            } else {
                // 兜底：扩大原 bullet
                double r = bx + (bw > 60 ? bw : 360) + 18;
                double t = by + (bh > 24 ? bh : 30) + 8;
                for (int b2 = 0; b2 < bullets.size(); b2++) {
                    double top = Net.Json.num(Net.Json.obj(bullets.get(b2)), "Top", 0);
                    // The +1 margin leaves out this bullet and any bullet on the same row, so only
                    // bullets lower down can shorten the box.
                    if (top > by + 1 && top < t) t = top - 1;
                }
                opt.left = bx;
                opt.top = by;
                opt.width = Math.max(60, Math.min(r, pageWidth) - bx);
                opt.height = Math.max(24, t - by);
            }
            page.opts.add(opt);
        }
    }

    /**
     * Takes the largest Num among the Blanks entries. Example: Nums 1, 2, 3 give 3; three entries
     * without Num give 3 through the list size; an empty or missing list gives 0.
     */
    private static int blankCount(Map<String, Object> problem) {
        List<Object> blanks = Net.Json.arr(problem, "Blanks");
        int max = 0;
        for (int i = 0; i < blanks.size(); i++) {
            int n = (int) Net.Json.num(Net.Json.obj(blanks.get(i)), "Num", 0);
            if (n > max) max = n;
        }
        return max == 0 && !blanks.isEmpty() ? blanks.size() : max;
    }

    /**
     * Flattens every paragraph's lines into one string, taking Html before Text, stripping markup
     * and skipping lines that are blank after trimming; the kept lines are joined with newlines.
     */
    private static String textOf(Map<String, Object> shape) {
        List<Object> paragraphs = Net.Json.arr(shape, "Paragraphs");
        if (paragraphs.isEmpty()) return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            List<Object> lines = Net.Json.arr(Net.Json.obj(paragraphs.get(i)), "Lines");
            for (int j = 0; j < lines.size(); j++) {
                Map<String, Object> line = Net.Json.obj(lines.get(j));
                String raw = Net.Json.str(line, "Html", "");
                if (raw.length() == 0) raw = Net.Json.str(line, "Text", "");
                String plain = stripHtml(raw).trim();
                if (plain.length() == 0) continue;
                if (text.length() > 0) text.append('\n');
                text.append(plain);
            }
        }
        return text.toString();
    }

    /**
     * Tags are removed first, then five entities are decoded; &amp; is replaced last, so
     * "&amp;lt;" ends up as "&lt;" and not as "<".
     */
    private static String stripHtml(String html) {
        return html.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replace("&quot;", "\"");
    }

    /**
     * 回填上次作答。缓存可能在 data 下再包一层 data；选择题是字母串，
     * 填空题是 {序号: 内容} 对象。
     */
    private void loadSaved() {
        Ykt.quizCache(activity, cid, quizId, new Ykt.Cb() {
            public void ok(Object body) {
                Map<String, Object> data = Net.Json.obj(Net.Json.obj(body).get("data"));
                Map<String, Object> nested = Net.Json.obj(data.get("data"));
                // Uses the inner object only when it is non-empty; otherwise the outer data map
                // keeps serving as the pid lookup.
                if (!nested.isEmpty()) data = nested;
                int count = 0;
                for (int i = 0; i < pages.size(); i++) {
                    Page page = pages.get(i);
                    Object saved = data.get(page.pid);
                    if (saved == null) saved = data.get(String.valueOf(page.pid));
                    // count is the number of pages that got an answer back and is shown in the
                    // toast.
                    if (saved != null && applySaved(page, saved)) count++;
                }
                // Redraws only when something was restored, because the current page may now show
                // picked options or filled blanks; a failure is only logged.
                if (count > 0) {
                    renderPage();
                    Ui.toast(activity, "已回填上次作答的 " + count + " 题");
                }
            }
            public void fail(String error) {
                Log.w("YktQuiz", "get_result_cache " + error);
            }
        });
    }

    /**
     * Returns true only when something was stored. A map is read as blanks: only all-digit keys
     * are kept, and values that are empty or print as "null" are dropped, so {"1":"x","2":null}
     * becomes {"1":"x"}. Without usable keys, a non-empty content field becomes blank 1.
     */
    private boolean applySaved(Page page, Object saved) {
        if (saved == null) return false;
        if (saved instanceof Map) {
            Map<String, Object> blanks = Net.Json.obj(saved);
            if (blanks.isEmpty()) return false;
            Map<String, String> filled = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : blanks.entrySet()) {
                if (!entry.getKey().matches("[0-9]+")) continue;
                String value = String.valueOf(entry.getValue());
                if (value.length() > 0 && !"null".equals(value)) filled.put(entry.getKey(), value);
            }
            if (!filled.isEmpty()) { blankAns.put(page.pid, filled); return true; }
            // content 字段兜底，放进第 1 空
            String content = Net.Json.str(blanks, "content", "");
            if (content.length() > 0) {
                Map<String, String> one = new HashMap<String, String>();
                one.put("1", content);
                blankAns.put(page.pid, one);
                return true;
            }
            return false;
        }
        // Anything else is read as a choice: brackets, quotes, commas and spaces are removed and
        // the text is upper-cased, so ["d","b"] becomes "DB".
        String raw = String.valueOf(saved).replace("[", "").replace("]", "")
                .replace("\"", "").replace(",", "").replace(" ", "").toUpperCase();
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= 'A' && c <= 'Z') letters.append(c);
        }
        // Only A–Z letters are kept and then sorted, so "DB" is stored as "BD", the same order
        // toggle produces.
        if (letters.length() == 0) return false;
        char[] arr = letters.toString().toCharArray();
        Arrays.sort(arr);
        choiceAns.put(page.pid, new String(arr));
        return true;
    }

    // -------- 作答界面 --------

    private void goToPage(int page) {
        // Out-of-range requests and an empty quiz are ignored, leaving cur unchanged.
        if (pages.isEmpty() || page < 0 || page >= pages.size()) return;
        cur = page;
        renderPage();
    }

    /**
     * Redraws the whole current page from pages, choiceAns and blankAns; every option tap and page
     * change calls it, so no view keeps state of its own.
     */
    private void renderPage() {
        if (pages.isEmpty()) return;
        Page page = pages.get(cur);
        pager.setText("第 " + (cur + 1) + " / " + pages.size() + " 题　" + typeName(page.type) + " · " + trim(page.score) + " 分");
        status.setText("已作答 " + answered() + " / " + pages.size() + "　点选项作答，多选可再点取消");

        canvas.removeAllViews();
        blankBox.removeAllViews();

        // Before the first layout pass getWidth is 0, so an estimate from the screen width is
        // used. Example: 900 px wide with pageWidth 450 gives scale 2 and a canvas height of 720 ×
        // 2 = 1440 px.
        double scale = (canvas.getWidth() > 0 ? canvas.getWidth() : widthGuess()) / pageWidth;
        int height = (int) Math.round(pageHeight * scale);
        // The cast holds because the constructor added canvas to a LinearLayout with
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) canvas.getLayoutParams();
        lp.height = height;
        canvas.setLayoutParams(lp);

        for (int i = 0; i < page.items.size(); i++) {
            Item item = page.items.get(i);
            if (item.url.length() > 0) addImage(item, scale);
            else addText(item, scale);
        }
        String picked = choiceAns.get(page.pid);
        for (int i = 0; i < page.opts.size(); i++) {
            // Option boxes are added after all items, so they sit above the images and receive the
            // taps.
            addOpt(page, page.opts.get(i), scale, picked != null && picked.indexOf(page.opts.get(i).label) >= 0);
        }
        // 字母画在所有选项框之上
        for (int i = 0; i < page.opts.size(); i++) {
            addLabel(page.opts.get(i), scale, picked != null && picked.indexOf(page.opts.get(i).label) >= 0);
        }
        // The blank rows go in blankBox below the canvas, not on the drawing itself.
        if (page.blanks > 0) buildBlanks(page);
    }

    private void addImage(Item item, double scale) {
        // FIT_XY：图拉伸到文档坐标定的框里
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Sizes are kept between 1 and 4000 px, so a zero-size shape still gets a view and a huge
        // one is bounded.
        int w = clamp((int) Math.round(item.width * scale), 1, 4000);
        int h = clamp((int) Math.round(item.height * scale), 1, 4000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        // Negative positions are pinned to 0, so shapes that start left of or above the page are
        // drawn at the edge.
        lp.leftMargin = Math.max(0, (int) Math.round(item.left * scale));
        lp.topMargin = Math.max(0, (int) Math.round(item.top * scale));
        canvas.addView(image, lp);
        putImage(image, item.url);
    }

    private void addText(Item item, double scale) {
        // The text size is 32% of the scaled box height, at least 10. Example: height 40 at scale
        // 2 gives 25.6.
        double fontSize = Math.max(10, item.height * scale * 0.32);
        TextView text = Ui.tv(activity, item.text, (float) fontSize, Tokens.C.INK, false);
        text.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.max(1, (int) Math.round(item.width * scale)), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.max(0, (int) Math.round(item.left * scale));
        lp.topMargin = Math.max(0, (int) Math.round(item.top * scale));
        canvas.addView(text, lp);
    }

    // 选项的可点击框；选中时铺浅主色背景、描边，并在右侧画个 ✓。
    private void addOpt(final Page page, final Opt opt, double scale, boolean picked) {
        FrameLayout box = new FrameLayout(activity);
        int w = clamp((int) Math.round(opt.width * scale), 1, 4000);
        int h = clamp((int) Math.round(opt.height * scale), 1, 4000);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = Math.max(0, (int) Math.round(opt.left * scale));
        lp.topMargin = Math.max(0, (int) Math.round(opt.top * scale));
        // The picked look is set only at creation; a tap changes the answer and redraws the page,
        // so the new box shows the new state.
        if (picked) {
            GradientDrawable dr = new GradientDrawable();
            dr.setCornerRadius(Ui.dp(activity, 6));
            dr.setColor(0x1A2B6CB0);
            dr.setStroke(Ui.dp(activity, 2), Tokens.C.BRAND);
            box.setBackground(dr);
            TextView mark = Ui.tv(activity, "✓", 13, 0xFFFFFFFF, true);
            mark.setGravity(Gravity.CENTER);
            GradientDrawable mdr = new GradientDrawable();
            mdr.setShape(GradientDrawable.OVAL);
            mdr.setColor(Tokens.C.BRAND);
            mark.setBackground(mdr);
            int markSize = Ui.dp(activity, 20);
            FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(markSize, markSize);
            mlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            mlp.rightMargin = Ui.dp(activity, 4);
            box.addView(mark, mlp);
        }
        box.setClickable(true);
        // page and opt are captured by this listener, so the tap updates the answer for the page
        // this box was drawn for.
        box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            toggle(page, opt.label); renderPage();
        } });
        canvas.addView(box, lp);
    }

    // 圆底粗体字母，按原 bullet 的中心画，选中时用主色。
    private void addLabel(Opt opt, double scale, boolean picked) {
        TextView label = new TextView(activity);
        label.setText(opt.label);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(picked ? 0xFFFFFFFF : Tokens.C.INK);
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.OVAL);
        dr.setColor(picked ? Tokens.C.BRAND : 0xFFEDF0F4);
        label.setBackground(dr);
        label.setClickable(false);  // 标签只展示，点击交给下面的选项框

        // 圆的大小限制在 22dp～44dp 之间，
        // 水平居中在 boxX+boxWidth/2，垂直居中在 boxY+boxHeight/2。
        int size = clamp((int) Math.round(Math.max(opt.boxWidth, 26) * scale),
                Ui.dp(activity, 22), Ui.dp(activity, 44));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Example: boxX 20 and boxWidth 43.2 at scale 2 put the center at round(41.6 × 2) = 83 px.
        int cxpx = (int) Math.round((opt.boxX + opt.boxWidth / 2) * scale);
        int cypx = (int) Math.round((opt.boxY + opt.boxHeight / 2) * scale);
        // Margins are pinned at 0, so a badge near the left or top edge moves inward instead of
        // being cut off.
        lp.leftMargin = Math.max(0, cxpx - size / 2);
        lp.topMargin = Math.max(0, cypx - size / 2);
        canvas.addView(label, lp);
    }

    /**
     * One row per blank, numbered from 1 to page.blanks, with stored values filled in; each
     * EditText gets a watcher that writes edits back to blankAns.
     */
    private void buildBlanks(Page page) {
        blankBox.addView(Ui.space(activity, 10));
        final Map<String, String> saved = blankAns.get(page.pid);
        for (int n = 1; n <= page.blanks; n++) {
            LinearLayout row = Ui.row(activity);
            row.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
            TextView index = Ui.tv(activity, "空 " + n, 12, Tokens.C.INK2, false);
            index.setWidth(Ui.dp(activity, 44));
            row.addView(index);
            final String key = String.valueOf(n);
            String existing = saved == null ? "" : saved.get(key);
            EditText input = Ui.input(activity, existing == null ? "" : existing,
                    android.text.InputType.TYPE_CLASS_TEXT);
            input.setHint("第 " + n + " 空");
            // The listener is added after Ui.input sets the stored text, so filling in a stored
            // value does not fire a write-back.
            input.addTextChangedListener(new SimpleWatcher(page.pid, key));
            row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            blankBox.addView(row);
        }
    }

    /**
     * Screen width minus 72dp for the surrounding padding, but never below 200 px.
     */
    private int widthGuess() {
        return Math.max(200, activity.getResources().getDisplayMetrics().widthPixels - Ui.dp(activity, 72));
    }

    /**
     * Keeps blankAns in step with one input: trimmed text is stored under the blank number, and
     * empty text removes that key. The inner map is created on first edit and can stay empty,
     * which countOf treats as unanswered.
     */
    private class SimpleWatcher implements TextWatcher {
        private final String pid;
        private final String key;
        SimpleWatcher(String pid, String key) { this.pid = pid; this.key = key; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) {
            Map<String, String> saved = blankAns.get(pid);
            if (saved == null) { saved = new HashMap<String, String>(); blankAns.put(pid, saved); }
            String value = s.toString().trim();
            if (value.length() == 0) saved.remove(key);
            else saved.put(key, value);
        }
    }

    /**
     * Adds the label if it is absent and removes it if present, then sorts. Example: "AC" plus B
     * gives "ABC", and tapping A on "A" removes the entry, so the page counts as unanswered again.
     */
    private void toggle(Page page, String label) {
        String current = choiceAns.get(page.pid);
        List<String> letters = new ArrayList<String>();
        if (current != null) for (int i = 0; i < current.length(); i++) letters.add(String.valueOf(current.charAt(i)));
        if (letters.contains(label)) letters.remove(label);
        else letters.add(label);
        Collections.sort(letters);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < letters.size(); i++) joined.append(letters.get(i));
        if (joined.length() == 0) choiceAns.remove(page.pid);
        else choiceAns.put(page.pid, joined.toString());
    }

    /**
     * Returns 0 or 1; a page counts as answered when it has a choice entry or a non-empty blank
     * map.
     */
    private int countOf(Page page) {
        if (choiceAns.containsKey(page.pid)) return 1;
        Map<String, String> blanks = blankAns.get(page.pid);
        return blanks == null || blanks.isEmpty() ? 0 : 1;
    }

    /**
     * Sum of countOf over all pages; shown in the status line, used by the confirm check and to
     * color the answer sheet.
     */
    private int answered() {
        int count = 0;
        for (int i = 0; i < pages.size(); i++) if (countOf(pages.get(i)) > 0) count++;
        return count;
    }

    /**
     * Shows every page number in rows of 8, filled with the brand color when answered. The dialog
     * is created before the cells so each cell can dismiss it before jumping to its page.
     */
    private void showSheet() {
        if (pages.isEmpty()) return;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout grid = Ui.column(activity);
        grid.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 4));
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("答题卡")
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        LinearLayout row = null;
        for (int i = 0; i < pages.size(); i++) {
            // A new row starts at every eighth index; the last row may hold fewer cells, and they
            // share its width by weight.
            if (i % 8 == 0) {
                row = Ui.row(activity);
                row.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
                grid.addView(row);
            }
            boolean answeredThis = countOf(pages.get(i)) > 0;
            TextView cell = Ui.tv(activity, String.valueOf(i + 1), 13,
                    answeredThis ? 0xFFFFFFFF : Tokens.C.INK2, true);
            cell.setGravity(Gravity.CENTER);
            GradientDrawable dr = new GradientDrawable();
            dr.setCornerRadius(Ui.dp(activity, 8));
            dr.setColor(answeredThis ? Tokens.C.BRAND : 0xFFF0F2F5);
            cell.setBackground(dr);
            final int index = i;
            cell.setClickable(true);
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); goToPage(index); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 38), 1f);
            lp.rightMargin = Ui.dp(activity, 6);
            row.addView(cell, lp);
        }
        scroll.addView(grid);
        dlg.show();
    }

    // -------- 提交 --------

    private void confirmSubmit() {
        // Blocks submission during a running chain or before any page is loaded.
        if (pages.isEmpty() || submitting) return;
        // Past the deadline the request is never sent; the user only gets an explanation dialog.
        if (deadline > 0 && deadline < System.currentTimeMillis()) {
            told("已经过了截止时间", "截止 " + YktTodo.when(deadline) + "，交卷会被拒。");
            return;
        }
        int answered = answered();
        // With nothing answered there is no confirm dialog; a short toast is all the user sees.
        if (answered == 0) { Ui.toast(activity, "还没有作答"); return; }
        String message = "已作答 " + answered + " / " + pages.size() + " 题";
        if (answered < pages.size()) message += "，还有 " + (pages.size() - answered) + " 题没答";
        message += "。\n\n提交后答案会送到雨课堂，App 里不能撤回。";
        new AlertDialog.Builder(activity)
                .setTitle("确认交卷")
                .setMessage(message)
                .setPositiveButton("交卷", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { doSubmit(); }
                })
                .setNegativeButton("再检查一下", null)
                .show();
    }

    // 先整卷提交；不成功再走 retry_quiz_submit，最后退到 cache_each 暂存。
    private void doSubmit() {
        // The button is disabled for the whole chain; settled, settledAlready or resetButton
        // restores its state.
        submitting = true;
        submit.setEnabled(false);
        submit.setText("正在交卷…");
        // Seconds, computed once, so the retry and cache requests carry the same time as the first
        // attempt.
        final long now = System.currentTimeMillis() / 1000;
        Ykt.quizSubmit(activity, "/v2/api/web/quiz/entire_quiz_submit",
                submitBody(now, false), new Ykt.Cb() {
            public void ok(Object body) {
                // A response counts as success only when okSubmit passes; an "already submitted"
                // response ends the flow another way, and anything else moves on to the retry
                // endpoint.
                if (okSubmit(body)) { settled(); return; }
                if (Ykt.alreadySubmitted(body)) { settledAlready(); return; }
                retry(now, String.valueOf(body));
            }
            public void fail(String error) {
                retry(now, error);
            }
        });
    }

    /**
     * first carries the first endpoint's error text, so the final dialog can show every failure in
     * the chain.
     */
    private void retry(final long now, final String first) {
        Log.w("YktQuiz", "entire_quiz_submit 未成功：" + first);
        submit.setText("换接口重试…");
        Ykt.quizSubmit(activity, "/v2/api/web/quiz/retry_quiz_submit",
                submitBody(now, false), new Ykt.Cb() {
            public void ok(Object body) {
                if (okSubmit(body)) { settled(); return; }
                if (Ykt.alreadySubmitted(body)) { settledAlready(); return; }
                // Both texts are joined with " / " and passed to cacheEach for the final message.
                cacheEach(now, first + " / " + body);
            }
            public void fail(String error) {
                cacheEach(now, first + " / " + error);
            }
        });
    }

    /**
     * Last step of the chain: sends each answered page on its own under the field names problemID
     * and time, not problem_id and submit_time. Even when this works the user is told the quiz was
     * not submitted.
     */
    private void cacheEach(long now, final String submitError) {
        submit.setText("保存答案…");
        StringBuilder results = new StringBuilder();
        results.append("{\"classroom_id\":\"").append(esc(cid)).append("\"");
        results.append(",\"quiz_id\":\"").append(esc(quizId)).append("\"");
        results.append(",\"results\":[");
        boolean empty = true;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            String result = resultOf(page);
            if (result == null) continue;
            if (!empty) results.append(',');
            results.append("{\"problemID\":\"").append(esc(page.pid)).append("\"");
            results.append(",\"result\":").append(result);
            results.append(",\"time\":").append(now).append('}');
            empty = false;
        }
        results.append("]}");
        // With no answered page, nothing is sent: the button is reset and a failure is shown.
        if (empty) {
            resetButton();
            told("交卷失败", "没有任何作答可提交。");
            return;
        }
        Ykt.quizCacheEach(activity, results.toString(), new Ykt.Cb() {
            public void ok(Object body) {
                // 前面的提交返回的是已交卷，就按已交收尾
                if (Ykt.alreadySubmitted(submitError)) { settledAlready(); return; }
                resetButton();
                // Decides only the dialog wording; in both cases the button is reset and the
                // combined error is shown.
                boolean real = Ykt.okQuiz(body);
                told(real ? "没交成，答案已暂存" : "交卷失败",
                        (real
                                ? "整卷提交被拒，答案已经存到雨课堂的缓存里。\n"
                                : "三层接口都没走通。\n")
                                + "建议到网页端确认后再交一次。\n\n返回："
                                + clip(submitError));
            }
            public void fail(String error) {
                resetButton();
                told("交卷失败", "三层接口都没走通，答案只存在这台手机上。\n\n"
                        + clip(submitError) + "\n" + clip(error));
            }
        });
    }

    /**
     * Puts the button back to its first state so the user can try again after a failed chain.
     */
    private void resetButton() {
        submitting = false;
        submit.setEnabled(true);
        submit.setText("提交试卷");
    }

    /**
     * The JSON is built by hand. esc escapes backslash, double quote, newline and the other control characters.
     */
    private String submitBody(long now, boolean withEmpty) {
        // Example result:
        // {"quiz_id":"Q","classroom_id":"C","data":[{"problem_id":"P","result":"AB","submit_time":T}]}.
        // Both callers pass withEmpty false, so unanswered pages are left out.
        StringBuilder sb = new StringBuilder();
        // result 直接拼成 JSON 值：选择题是带引号的字母串，填空题是对象
        sb.append("{\"quiz_id\":\"").append(esc(quizId)).append("\"");
        sb.append(",\"classroom_id\":\"").append(esc(cid)).append("\"");
        sb.append(",\"data\":[");
        boolean empty = true;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            String result = resultOf(page);
            if (result == null) {
                if (!withEmpty) continue;
                result = "null";  // 带上未作答的题：这题空着
            }
            if (!empty) sb.append(',');
            sb.append("{\"problem_id\":\"").append(esc(page.pid)).append("\"");
            sb.append(",\"result\":").append(result);
            sb.append(",\"submit_time\":").append(now).append('}');
            empty = false;
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Returns a ready JSON value, or null for an unanswered page. A choice comes out as a quoted
     * string and takes precedence over blanks; blanks become an object with keys sorted
     * numerically, so {"2":"y","1":"x"} gives {"1":"x","2":"y"}.
     */
    private String resultOf(Page page) {
        String choice = choiceAns.get(page.pid);
        if (choice != null && choice.length() > 0) return "\"" + choice + "\"";
        Map<String, String> blanks = blankAns.get(page.pid);
        if (blanks == null || blanks.isEmpty()) return null;
        List<String> keys = new ArrayList<String>(blanks.keySet());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                // Numeric order puts "10" after "2"; this depends on every key being digits, which
                // applySaved and SimpleWatcher both ensure.
                return Integer.parseInt(a) - Integer.parseInt(b);
            }
        });
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(keys.get(i)).append("\":\"").append(esc(blanks.get(keys.get(i)))).append('"');
        }
        return sb.append('}').toString();
    }

    /**
     * The response must pass Ykt.okQuiz and its errmsg, or msg if errmsg is empty, must not
     * contain any of the three phrases below.
     */
    private boolean okSubmit(Object body) {
        if (!Ykt.okQuiz(body)) return false;
        Map<String, Object> root = Net.Json.obj(body);
        String msg = Net.Json.str(root, "errmsg", "");
        if (msg.length() == 0) msg = Net.Json.str(root, "msg", "");
        // 「已交」「重复」「不能」之类的提示不算成功
        return !(msg.contains("已交") || msg.contains("重复") || msg.contains("不能"));
    }

    /**
     * Marks the quiz as done: the button reads done and takes no more clicks. The dialog cannot be
     * cancelled, so the only way out is back through host.pop.
     */
    private void settled() {
        submitting = false;
        submit.setEnabled(true);
        submit.setText("已提交");
        submit.setClickable(false);
        new AlertDialog.Builder(activity)
                .setTitle("交卷成功")
                .setMessage("答案已经交上去了。")
                .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { if (host != null) host.pop(); }
                })
                .setCancelable(false)
                .show();
    }

    // 试卷之前已经交过：按钮置灰，提示后返回上一页。
    private void settledAlready() {
        submitting = false;
        submit.setEnabled(false);
        submit.setText("已提交");
        new AlertDialog.Builder(activity)
                .setTitle("已交卷")
                .setMessage("这份试卷之前已经交过卷，不需要再作答。")
                .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { if (host != null) host.pop(); }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Saves the message before showing it, so "copy details" copies the exact text of this dialog.
     */
    private void told(String title, String message) {
        lastError = title + "\n" + message;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .setNeutralButton("复制详情", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { copy(); }
                })
                .show();
    }

    /**
     * Any exception while reaching the clipboard service is caught and reported with a toast
     * instead of crashing.
     */
    private void copy() {
        try {
            ClipboardManager clip = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("ykt-quiz", lastError));
            Ui.toast(activity, "已复制");
        } catch (Exception e) {
            Ui.toast(activity, "复制失败");
        }
    }

    // -------- 工具 --------

    private static String typeName(String type) {
        if ("SingleChoice".equals(type)) return "单选";
        if ("MultipleChoice".equals(type)) return "多选";
        if ("FillBlank".equals(type)) return "填空";
        if ("ShortAnswer".equals(type) || "Subject".equals(type)) return "主观";
        if ("Judgement".equals(type)) return "判断";
        return type.length() == 0 ? "题目" : type;
    }

    /**
     * Values within 0.001 of a whole number print without decimals. Example: 2.0005 gives "2" and
     * 2.5 gives "2.5".
     */
    private static String trim(double value) {
        return Math.abs(value - Math.rint(value)) < 0.001 ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }

    /**
     * A null becomes an empty string. Backslashes are doubled first, so the backslashes added for
     * quotes and newlines are not doubled again.
     */
    private static String esc(String text) {
        if (text == null) return "";
        String out = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        // Tab, carriage return and the other control characters go as unicode escapes, or the JSON
        // is invalid.
        for (char c = 0; c < 0x20; c++) out = out.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
        return out;
    }

    /**
     * Keeps the first 300 characters and adds an ellipsis, so long server responses do not swamp
     * the dialog.
     */
    private static String clip(String line) {
        if (line == null) return "";
        return line.length() > 300 ? line.substring(0, 300) + "…" : line;
    }

    /**
     * A cache hit sets the bitmap at once; otherwise the image is downloaded with the referer,
     * stored in CACHE and set on the view that asked for it.
     */
    private void putImage(final ImageView view, final String url) {
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        Img.loadYkt(activity, url, IMG_REFERER, new Img.BitmapCb() {
            public void ok(Bitmap bitmap) {
                CACHE.put(url, bitmap);
                view.setImageBitmap(bitmap);
            }
            // On failure the view gets a light bordered background, so the image area still shows
            // where the picture belongs.
            public void fail(String error) {
                // 加载失败时画个占位框
                Log.w("YktQuiz", "图挂了 " + url + " " + error);
                GradientDrawable dr = new GradientDrawable();
                dr.setColor(0xFFF2F3F5);
                dr.setStroke(Ui.dp(activity, 1), 0xFFE0E3E8);
                view.setBackground(dr);
            }
        });
    }

    /**
     * Pins value into [min, max]; callers always pass min ≤ max.
     */
    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
