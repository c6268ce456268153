/*
 * Renders one exam natively and carries it through a chain of asynchronous callbacks, where each
 * step's success handler starts the next: load, loadCover, loadToken, login, fetchPaper,
 * loadCache, render. Any step can instead end the chain in blocked, alreadyDone or notStartedCard,
 * each of which replaces the body with a status card. Parsed questions live in qs, and each
 * Question holds both its answer state and its own views, so tap handlers and text watchers change
 * it in place and then call markDirty. markDirty debounces an autosave to answer_problem. Handing
 * in posts the same payload and only then calls submit_paper, with the boolean flags deciding
 * which actions may run.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 雨课堂考试：原生渲染题目。
 *
 * 流程：
 *   1. leaf_info            → 真实考试 id（exam_id）
 *   2. exam/cover           → 标题、时间、是否允许作答
 *   3. exam/gen_token       → user_id + 登录票 + 考试域名
 *   4. /login?...           → 通过 YktExamWeb 登录考试系统
 *   5. exam_room/show_paper → 拿题目
 *   6. exam_room/cache_results → 拿之前填过的答案
 *   7. 原生画题、原生选答案
 *   8. 交卷 = answer_problem → submit_paper
 */
public class YktExam {

    /**
     * Fixed referer passed to the HTML and image loaders for every stem, option and picture.
     * Unlike referer(), it does not depend on examHost or examId.
     */
    private static final String IMG_REFERER = "https://changjiang.yuketang.cn/";

    private final Activity activity;
    private final MainActivity host;
    private final String cid;
    /**
     * Fallback exam id, used as examId whenever leaf_info fails or returns an empty business id.
     */
    private final String idFromList;      // 列表给的 id
    private final String fallbackTitle;

    private final LinearLayout root;
    private final LinearLayout header;
    private final TextView head;
    private final TextView meta;
    /**
     * Third header line: it starts as a hint, and autoSaveNow overwrites it with the result of
     * each save.
     */
    private TextView savedTip; // 自动保存状态（"已自动保存 xx:xx"）
    private final LinearLayout body;
    private final TextView submit;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * page. Both the one-second tick and the debounced saveRun are posted here, and
     * removeCallbacks on one of them leaves the other queued.
     */
    private final Handler clock = new Handler();
    /**
     * Questions in display order. Index i becomes card number i+1 and is also the order in which
     * resultsPayload sends answers.
     */
    private final List<Question> qs = new ArrayList<>();
    /**
     * Each response is clipped to 600 characters before it is stored. Retry clears the list, and
     * copyRaw joins the entries and caps the clipboard text at 12000 characters.
     */
    private final List<String> rawJsons = new ArrayList<>();   // 原始接口返回，给"复制"按钮用

    /**
     * Empty until load's callback resolves it. The login URL, referer() and every exam_room
     * request embed it, so no later step may run before that callback.
     */
    private String examId = "";
    /**
     * Set only after gen_token succeeds, with any trailing slash removed. absImg reads it, so
     * parsePaper gives correct image paths only because it runs after loadToken.
     */
    private String examHost = "";
    /**
     * Epoch milliseconds taken from the cover. A value of 0 means the field was absent, which
     * switches off the countdown and the deadline checks.
     */
    private long deadlineMs = 0, startMs = 0;
    /**
     * submitting blocks autosave and a second hand-in; loaded is true only while questions are on
     * screen; startingExam ignores repeated taps on the start button.
     */
    private boolean submitting = false, loaded = false, startingExam = false;
    /**
     * dirty marks edits not yet sent. saving is true while an autosave request is in flight, so a
     * second request is not started on top of it.
     */
    private boolean dirty = false, saving = false; // 自动保存：有改动待存 / 正在存

    /**
     * Starts the async load chain before returning, so the returned scroll view is filled in later
     * by callbacks rather than being complete on return.
     */
    public static View build(Activity a, MainActivity host, String cid, String idFromList, String fallbackTitle) {
        YktExam e = new YktExam(a, host, cid, idFromList, fallbackTitle);
        e.load();
        return Ui.scrollTight(a, e.root);
    }

    /**
     * Builds only the fixed frame: a header card with title, status and save hint, an empty body
     * that later steps replace, and a submit button that stays disabled and half transparent until
     * render.
     */
    private YktExam(Activity a, MainActivity host, String cid, String id, String title) {
        this.activity = a; this.host = host; this.cid = cid; this.idFromList = id; this.fallbackTitle = title;

        root = Ui.column(a);

        header = Ui.card(a);
        head = Ui.tv(a, title, 15, Tokens.C.INK, true);
        header.addView(head);
        meta = Ui.tv(a, "加载中…", 12, Tokens.C.MUTED, false);
        meta.setPadding(0, Ui.dp(a, 6), 0, 0);
        header.addView(meta);
        savedTip = Ui.tv(a, "做题时会自动保存进度，中途退出再进来不丢", 11, Tokens.C.MUTED, false);
        savedTip.setPadding(0, Ui.dp(a, 3), 0, 0);
        header.addView(savedTip);
        root.addView(header);

        root.addView(Ui.space(a, 12));
        body = Ui.column(a);
        root.addView(body);

        root.addView(Ui.space(a, 12));
        submit = Ui.button(a, "保存并交卷", Tokens.C.BRAND);
        submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmSubmit(); } });
        submit.setEnabled(false);
        submit.setAlpha(0.5f);
        root.addView(submit);
    }

    // ---------------- 装载流程 ----------------

    private void load() {
        setMeta("解析考试编号…");
        // Both outcomes continue to loadCover. A failing leaf_info only loses the resolved id and
        // never stops the chain.
        Ykt.leafInfo(activity, cid, idFromList, new Ykt.Cb() {
            @Override public void ok(Object data) {
                String id = Ykt.leafBizId(data);
                // 真实考试 id，取不到就用列表给的 id
                examId = id.length() > 0 ? id : idFromList;
                loadCover();
            }
            @Override public void fail(String msg) {
                // leaf_info 失败时先用列表给的 id 继续
                examId = idFromList;
                loadCover();
            }
        });
    }

    private void setMeta(String s) { meta.setText(s); }

    private void loadCover() {
        setMeta("读取考试信息…");
        // Checks run in this order: data missing, already handed in, not yet started, already
        // over, proctoring required. Only when all of them pass does the chain go on to loadToken.
        Ykt.examCover(activity, cid, examId, new Ykt.Cb() {
            @Override public void ok(Object data) {
                Map<String, Object> m = Net.Json.obj(Net.Json.obj(data).get("data"));
                rawJsons.add(clip(String.valueOf(data)));
                if (m.isEmpty()) { blocked("考试信息没取到", "cover 没返回数据。\n" + clip(String.valueOf(data))); return; }

                // When the result object or its status is missing, the status defaults to 1, so
                // only a status of 3 or more is treated as handed in.
                double result = Net.Json.num(Net.Json.obj(m.get("result")), "status", 1); // 3=已交卷
                if (result >= 3) { alreadyDone("这场考试之前已经交过卷"); return; }

                startMs = Ykt.ms(m.get("start_time"));
                deadlineMs = Ykt.ms(m.get("deadline"));
                long now = System.currentTimeMillis();
                // One minute of slack. An exam starting 30 seconds from now still proceeds; one
                // starting 2 minutes from now is blocked and its start time is shown.
                if (startMs > now + 60_000) {
                    blocked("还没到开考时间", YktTodo.when(startMs) + " 开考，现在进去也取不到卷子。"); return;
                }
                // A deadline of 0 means none was given, so the ended check is skipped.
                if (deadlineMs > 0 && deadlineMs < now) {
                    blocked("这场考试已经结束", "截止 " + YktTodo.when(deadlineMs) + "。"); return;
                }
                // Proctoring flags can sit inside face_auth_status or at the top level. Any one of
                // them equal to 1 stops the native flow.
                Map<String, Object> auth = Net.Json.obj(m.get("face_auth_status"));
                if (Net.Json.num(auth, "online_proctor", 0) == 1 || Net.Json.num(m, "online_proctor", 0) == 1
                        || Net.Json.num(auth, "web_random_take_face_photo", 0) == 1
                        || Net.Json.num(auth, "screen_capture", 0) == 1
                        || Net.Json.num(m, "web_random_take_face_photo", 0) == 1) {
                    blocked("开了在线监考/人脸核验", "这场考试要求身份核验或防作弊监控，App 里交不上去，只能在考试系统的网页里完成。"); return;
                }
                loadToken();
            }
            @Override public void fail(String msg) { blocked("考试信息加载失败", msg); }
        });
    }

    private void loadToken() {
        setMeta("换取考试凭证…");
        // Exchanges the cover step for a token, a user id and the exam host. A missing host falls
        // back to the default shown below.
        Ykt.examToken(activity, cid, examId, new Ykt.Cb() {
            @Override public void ok(Object data) {
                Map<String, Object> m = Net.Json.obj(Net.Json.obj(data).get("data"));
                String token = Net.Json.str(m, "token", "");
                String userId = Net.Json.str(m, "user_id", "");
                String host = Net.Json.str(m, "exam_host", "https://examination.xuetangx.com");
                if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
                if (token.length() == 0) { blocked("换票失败", "gen_token 没返回 token。\n" + clip(String.valueOf(data))); return; }
                // Assigned only after the token check, so a failed exchange leaves examHost as it
                // was.
                examHost = host;
                login(token, userId);
            }
            @Override public void fail(String msg) { blocked("换票失败", msg); }
        });
    }

    private void login(String token, String userId) {
        setMeta("登录考试系统…");
        // Same address as referer(). After login succeeds, the paper is fetched with attempt 0.
        String nextUrl = examHost + "/exam/" + examId + "?isFrom=2";
        String url;
        try {
            // 参数都做 URL 编码
            url = examHost + "/login"
                    + "?exam_id=" + URLEncoder.encode(examId, "UTF-8")
                    + "&user_id=" + URLEncoder.encode(userId, "UTF-8")
                    + "&crypt=" + URLEncoder.encode(token, "UTF-8")
                    + "&next=" + URLEncoder.encode(nextUrl, "UTF-8")
                    + "&language=zh";
        } catch (Exception e) {
            // URLEncoder.encode with a charset name declares UnsupportedEncodingException. If it
            // is thrown, the same URL is built with the values left unencoded.
            url = examHost + "/login?exam_id=" + examId + "&user_id=" + userId
                    + "&crypt=" + token + "&next=" + nextUrl + "&language=zh";
        }
        YktExamWeb.login(activity, examHost, url, new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                fetchPaper(0);
            }
            @Override public void fail(String msg) {
                blocked("登录考试系统失败", msg + "\n\n也可以直接在网页里作答。");
            }
        });
    }

    /** attempt=0 首次取，没题目就先 start_paper 再取；attempt=1 是重试 */
    private void fetchPaper(final int attempt) {
        setMeta(attempt == 0 ? "取卷中…" : "开卷重试…");
        // A network failure on attempt 0 retries once directly. An error body that still arrives
        // through ok is sorted in this order: already submitted, not started, then generic
        // failure.
        YktExamWeb.call(activity, "GET", "/exam_room/show_paper?exam_id=" + examId,
                null, referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                Object parsed = Net.Json.parse(body);
                rawJsons.add(clip(body));
                if (!okExam(parsed)) {
                    if (Ykt.alreadySubmitted(parsed))  { alreadyDone("这场考试之前已经交过卷"); return; }
                    if (looksNotStarted(body))            { notStartedCard(); return; }
                    blocked("取卷失败", clip(body)); return;
                }
                Map<String, Object> data = Net.Json.obj(Net.Json.obj(parsed).get("data"));
                List<Object> probs = Net.Json.arr(data, "problems");
                // An empty paper on the first try calls start_paper and then fetches exactly once
                // more with attempt 1. On attempt 1 an empty paper is final, so start_paper runs
                // at most once per load.
                if (probs.isEmpty() && attempt == 0) {
                    // 没有题目：先调 start_paper 开卷，然后再取
                    YktExamWeb.call(activity, "POST", "/exam_room/start_paper",
                            "{\"exam_id\":\"" + esc(examId) + "\"}", referer(), new YktExamWeb.Cb() {
                        @Override public void ok(String b) {
                            Object sp = Net.Json.parse(b);
                            if (okExam(sp)) { fetchPaper(1); return; }
                            if (Ykt.alreadySubmitted(sp)) { alreadyDone("这场考试之前已经交过卷"); return; }
                            if (looksNotStarted(b)) { notStartedCard(); return; }
                            blocked("开卷失败", clip(b));
                        }
                        @Override public void fail(String msg) {
                            if (Ykt.alreadySubmitted(msg)) { alreadyDone("这场考试之前已经交过卷"); return; }
                            if (looksNotStarted(msg)) { notStartedCard(); return; }
                            blocked("开卷失败", msg);
                        }
                    });
                    return;
                }
                if (probs.isEmpty()) { blocked("卷子是空的", "两次取卷都没有题目。\n" + clip(body)); return; }
                // Order matters here: applySaved in loadCache matches cached results against qs by
                // problem id, so qs must be filled first.
                parsePaper(data);
                loadCache();
            }
            @Override public void fail(String msg) {
                if (attempt == 0) { fetchPaper(1); return; }
                if (Ykt.alreadySubmitted(msg)) { alreadyDone("这场考试之前已经交过卷"); return; }
                if (looksNotStarted(msg))         { notStartedCard(); return; }
                blocked("取卷失败", msg);
            }
        });
    }

    // ---------------- 解析题目 ----------------

    private void parsePaper(Map<String, Object> data) {
        // Two layouts are accepted. With has_problem_dict, problems is a list of sections, each
        // with a title and its own problems list; otherwise the flat list is wrapped into a single
        // untitled group so one loop handles both.
        qs.clear();
        String title = Net.Json.str(data, "title", "");
        head.setText(title.length() > 0 ? title : fallbackTitle);

        boolean hasDict = Net.Json.bool(data, "has_problem_dict", false);
        List<Object> probs = Net.Json.arr(data, "problems");

        // 统一成 (分栏标题, 题目列表)
        List<Object> groups = new ArrayList<>();
        if (hasDict) {
            groups.addAll(probs); // 每项 {title, problems:[...]}
        } else {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("problems", probs);
            groups.add(g);
        }

        for (int gi = 0; gi < groups.size(); gi++) {
            Map<String, Object> g = Net.Json.obj(groups.get(gi));
            String gtitle = hasDict ? Net.Json.str(g, "title", "") : "";
            List<Object> items = hasDict ? Net.Json.arr(g, "problems") : probs;
            boolean first = true;
            for (int i = 0; i < items.size(); i++) {
                Question q = parseQ(Net.Json.obj(items.get(i)));
                if (q == null) continue;
                // Only the first kept question of a titled section gets the title, so cardOf
                // prints each section header once. If parseQ drops the first item, the title moves
                // to the next question that is kept.
                if (first && gtitle.length() > 0) { q.section = gtitle; first = false; }
                qs.add(q);
            }
        }
    }

    private Question parseQ(Map<String, Object> m) {
        // The id is tried under three keys in turn. Items with no id, or with id "0", return null
        // and never reach qs.
        String pid = idOf(m.get("ProblemID"));
        if (pid.length() == 0) pid = idOf(m.get("problem_id"));
        if (pid.length() == 0) pid = idOf(m.get("id"));
        if (pid.length() == 0 || "0".equals(pid)) return null;

        Question q = new Question();
        q.id = pid;
        q.type = examType(m.get("ProblemType"));
        // A TypeRenameText from the server wins over the built-in label. Score falls back from
        // "Score" to "score" and then to 1.
        q.typeName = Net.Json.str(m, "TypeRenameText", typeName(q.type));
        q.score = Net.Json.num(m, "Score", Net.Json.num(m, "score", 1));
        // absImg needs examHost to be set, which the call order guarantees.
        q.stem = absImg(Net.Json.str(m, "Body", ""));

        List<Object> opts = Net.Json.arr(m, "Options");
        for (int i = 0; i < opts.size(); i++) {
            Map<String, Object> o = Net.Json.obj(opts.get(i));
            // Keys and values may come in either letter case. An option with an empty key is
            // dropped.
            String key = Net.Json.str(o, "key", Net.Json.str(o, "Key", ""));
            String val = Net.Json.str(o, "value", Net.Json.str(o, "Value", ""));
            if (key.length() > 0) q.opts.add(new String[]{key, absImg(val)});
        }
        // 判断题没有选项时补上 A/B
        if ("6".equals(q.type) && q.opts.isEmpty()) {
            q.opts.add(new String[]{"A", "正确"});
            q.opts.add(new String[]{"B", "错误"});
        }

        // Blanks may be a list, counted by its length (["x","y"] gives 2 input rows), or a number.
        // Any other value keeps the current count of 0.
        Object blanks = m.get("Blanks");
        if (blanks instanceof List) q.blanks = Net.Json.arr(blanks).size();
        else q.blanks = (int) Net.Json.num(m, "Blanks", q.blanks);
        return q;
    }

    /** 从 ProblemType 推 type 码（数字直接用，否则按字符串猜）。1 单选 2 多选 4 填空 5 主观 6 判断 */
    private static String examType(Object v) {
        // Numbers are truncated and range-checked, so 2.0 gives "2" and 7 gives "?". Strings are
        // matched by substring in a fixed order, so a value holding both Single and Multiple gives
        // "1". Null counts as single choice, and a bare digit from 1 to 6 is accepted last.
        if (v instanceof Number) {
            int t = (int) ((Number) v).doubleValue();
            return (t >= 1 && t <= 6) ? String.valueOf(t) : "?";
        }
        String s = v == null ? "1" : String.valueOf(v);
        if (s.contains("Single")) return "1";
        if (s.contains("Multiple") || s.contains("Polling")) return "2";
        if (s.contains("Fill") || s.contains("Blank")) return "4";
        if (s.contains("Short") || s.contains("Subject")) return "5";
        if (s.contains("Judge") || s.contains("True")) return "6";
        if (s.matches("[1-6]")) return s;
        return "?";
    }

    /** 补全富文本里相对路径的图，拼上考试域名 */
    private String absImg(String html) {
        // Rewrites an img src that begins with one slash, so src="/a.png" becomes
        // src="HOST/a.png". The negative lookahead leaves protocol-relative "//" sources alone.
        if (html == null || html.length() == 0) return html;
        if (examHost.length() > 0) {
            html = html.replaceAll("(?i)(<img[^>]+src\\s*=\\s*[\"']?)/(?!/)", "$1" + examHost + "/");
        }
        // 把 http 图升成 https
        html = html.replace("http://", "https://");
        return html;
    }

    // ---------------- 回填上次答案（防丢进度） ----------------

    private void loadCache() {
        setMeta("回填已答题目…");
        // Results are read under "results", or under "result" if that is empty. The number of
        // questions restored is passed to render only to show in the status line.
        YktExamWeb.call(activity, "GET", "/exam_room/cache_results?exam_id=" + examId,
                null, referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                Map<String, Object> d = Net.Json.obj(Net.Json.obj(Net.Json.parse(body)).get("data"));
                List<Object> res = Net.Json.arr(d, "results");
                if (res.isEmpty()) res = Net.Json.arr(d, "result");
                int n = 0;
                for (int i = 0; i < res.size(); i++) {
                    Map<String, Object> r = Net.Json.obj(res.get(i));
                    String pid = idOf(r.get("problem_id"));
                    if (pid.length() == 0) pid = idOf(r.get("ProblemID"));
                    if (applySaved(pid, r.get("result"))) n++;
                }
                render(n);
            }
            @Override public void fail(String msg) {
                Log.w("YktExam", "cache_results " + msg);
                render(0); // 回填失败不影响作答，照常画
            }
        });
    }

    /** 把缓存里的答案写回题目。按题型 result 结构不一样，这里都处理 */
    private boolean applySaved(String pid, Object result) {
        // Finds the question with a matching id and reads result by its JSON shape. A list gives
        // choice letters; a map with content gives subjective text and pictures; any other map
        // gives blank values; anything else is read as a letter string. It returns true only if
        // something was restored, and stops after the first matching question.
        if (pid.length() == 0 || result == null) return false;
        for (int qi = 0; qi < qs.size(); qi++) {
            Question q = qs.get(qi);
            if (!q.id.equals(pid)) continue;
            if (result instanceof List) { // 选择题：["A","C"]
                for (int i = 0; i < Net.Json.arr(result).size(); i++) {
                    String k = String.valueOf(Net.Json.arr(result).get(i)).trim();
                    // Only single letters A to H are kept, uppercased, so ["a"," C ","Z"] gives A
                    // and C.
                    if (k.matches("[A-Ha-h]")) q.sel.add(k.toUpperCase());
                }
                if (!q.sel.isEmpty()) { q.answered = true; return true; }
            } else if (result instanceof Map) {
                Map<String, Object> m = Net.Json.obj(result);
                if (m.containsKey("content")) {               // 主观题：{content, pics}
                    q.text = Net.Json.str(m, "content", "");
                    List<Object> pics = Net.Json.arr(m, "pics");
                    for (int i = 0; i < pics.size(); i++) {
                        String u = picUrl(pics.get(i));
                        if (u.length() > 0) q.pics.add(u);
                    }
                    if (q.text.length() > 0 || !q.pics.isEmpty()) { q.answered = true; return true; }
                } else {                                      // 填空：{"1":"..","2":".."}
                    int got = 0;
                    for (Map.Entry<String, Object> e : m.entrySet()) {
                        // Only numeric keys count as blanks. String.valueOf turns a JSON null into
                        // "null", which the next line's check then skips.
                        if (!e.getKey().matches("[0-9]+")) continue;
                        String v = String.valueOf(e.getValue());
                        if (v.length() > 0 && !"null".equals(v)) { q.blankVals.put(e.getKey(), v); got++; }
                    }
                    if (got > 0) { q.answered = true; return true; }
                }
            } else { // 字符串形式的选择答案："A" / "AC"
                String s = String.valueOf(result).trim();
                // A string of letters, commas and whitespace is read one character at a time, so
                // "a, c" gives A and C.
                if (s.matches("[A-Ha-hA-Ha-h,\\s]+") && s.length() > 0) {
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        if (c >= 'A' && c <= 'H') q.sel.add(String.valueOf(c));
                        else if (c >= 'a' && c <= 'h') q.sel.add(String.valueOf((char) (c - 32)));
                    }
                    if (!q.sel.isEmpty()) { q.answered = true; return true; }
                }
            }
            return false;
        }
        return false;
    }

    private static String picUrl(Object o) {
        // For a map entry, "pic" is preferred over "thumb"; other values are converted to strings.
        // An empty result is skipped by the caller.
        if (o == null) return "";
        if (o instanceof Map) return Net.Json.str(Net.Json.obj(o), "pic", Net.Json.str(Net.Json.obj(o), "thumb", ""));
        return String.valueOf(o);
    }

    // ---------------- 画题 ----------------

    private void render(int recovered) {
        // loaded is set last, so markDirty ignores any edit callbacks raised while the cards are
        // being built.
        body.removeAllViews();
        for (int i = 0; i < qs.size(); i++) {
            body.addView(cardOf(i, qs.get(i)));
            if (i < qs.size() - 1) body.addView(Ui.space(activity, 12));
        }
        submit.setEnabled(true);
        submit.setAlpha(1f);
        setMeta(qs.size() + " 题 · 已答 " + answered() + " 题"
                + (recovered > 0 ? "（已回填 " + recovered + " 题）" : ""));
        startClock();
        loaded = true;
    }

    private int answered() {
        int n = 0;
        for (int i = 0; i < qs.size(); i++) if (qs.get(i).answered) n++;
        return n;
    }

    private void startClock() {
        // Removing the pending tick first keeps a single loop running even if render runs again.
        clock.removeCallbacks(tick);
        clock.postDelayed(tick, 1000);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Once the page is left (popped after hand-in, or navigated away), the clock stops.
            if (!loaded || !meta.isAttachedToWindow()) return;
            StringBuilder sb = new StringBuilder();
            sb.append(qs.size()).append(" 题 · 已答 ").append(answered()).append(" 题");
            if (deadlineMs > 0) {
                long left = deadlineMs - System.currentTimeMillis();
                sb.append(" · 剩余 ");
                if (left <= 0) sb.append("已结束");
                else {
                    // Example: 3,725,000 ms left gives h=1, mn=2, s=5, shown as "1:02:05". Under
                    // one hour the hour part is omitted, giving "02:05".
                    long h = left / 3600000, mn = left % 3600000 / 60000, s = left % 60000 / 1000;
                    if (h > 0) sb.append(h).append(':');
                    sb.append(String.format(Locale.US, "%02d:%02d", mn, s));
                }
            }
            meta.setText(sb.toString());
            // The tick reschedules itself only after the guard passes, so leaving the page or
            // setting loaded to false ends the loop.
            clock.postDelayed(this, 1000);
        }
    };

    private View cardOf(int index, final Question q) {
        // Storing the card, tag, option rows and picture row on the Question lets later handlers
        // update this card in place without rebuilding it.
        LinearLayout card = Ui.card(activity);
        q.card = card;

        if (q.section.length() > 0) {
            TextView st = Ui.tv(activity, q.section, 13.5f, Tokens.C.BRAND, true);
            st.setPadding(0, 0, 0, Ui.dp(activity, 4));
            card.addView(st);
        }

        LinearLayout head = Ui.row(activity);
        TextView num = Ui.tv(activity, "第 " + (index + 1) + " 题 · " + q.typeName
                + (q.score > 0 ? " · " + trim(q.score) + " 分" : ""), 14, Tokens.C.INK, true);
        // Zero width with weight 1 makes the title take the remaining space, which pushes the tag
        // to the right end of the row.
        head.addView(num, new LinearLayout.LayoutParams(0, -2, 1));
        q.tag = Ui.tag(activity, q.answered ? "已答" : "未答",
                Ui.soft(q.answered ? Tokens.C.OK : Tokens.C.MUTED),
                q.answered ? Tokens.C.OK : Tokens.C.MUTED);
        head.addView(q.tag);
        card.addView(head);
        card.addView(Ui.space(activity, 8));

        if (q.stem.length() > 0) card.addView(YktHtml.stem(activity, q.stem, 14, IMG_REFERER));

        // 选项
        for (int i = 0; i < q.opts.size(); i++) {
            final String[] opt = q.opts.get(i);
            LinearLayout row = Ui.row(activity);
            row.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
            TextView letter = letterBadge(opt[0], q.sel.contains(opt[0]));
            row.addView(letter);
            row.addView(Ui.hspace(activity, 10));
            TextView txt = YktHtml.text(activity, opt[1], 14, Tokens.C.INK, IMG_REFERER);
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Single choice and true/false replace the selection; every other type toggles.
                // For multiple choice, sel therefore keeps tap order, and resultOf sends the
                // letters in that order.
                if ("1".equals(q.type) || "6".equals(q.type)) { q.sel.clear(); q.sel.add(opt[0]); }
                else {
                    if (q.sel.contains(opt[0])) q.sel.remove(opt[0]); else q.sel.add(opt[0]);
                }
                refreshOpts(q); markDirty();
            }});
            q.optRows.add(row);
            card.addView(row);
        }

        // 填空
        for (int b = 1; b <= q.blanks; b++) {
            LinearLayout row = Ui.row(activity);
            row.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
            TextView bl = Ui.tv(activity, "空 " + b, 12, Tokens.C.INK2, false);
            bl.setWidth(Ui.dp(activity, 44));
            row.addView(bl);
            final String k = String.valueOf(b);
            String cur = q.blankVals.get(k);
            EditText et = Ui.input(activity, cur == null ? "" : cur, InputType.TYPE_CLASS_TEXT);
            et.setHint("第 " + b + " 空");
            et.addTextChangedListener(new BlankWatcher(q, k));
            row.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(row);
        }

        // 主观题：文字 + 图片
        if ("5".equals(q.type)) {
            EditText et = Ui.input(activity, q.text, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setMinLines(3);
            et.setGravity(Gravity.TOP);
            et.setHint("写下你的答案…");
            et.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                // The text is trimmed on every change, so whitespace alone does not count as an
                // answer.
                public void afterTextChanged(Editable s) { q.text = s.toString().trim(); q.answered = isAnswered(q); refreshTag(q); markDirty(); }
            });
            card.addView(et);

            q.picRow = Ui.column(activity);
            card.addView(q.picRow);
            TextView link = Ui.link(activity, "＋ 添加图片（选完自动上传）");
            link.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addPic(q); } });
            card.addView(link);
            // Draws any pictures restored by loadCache.
            renderPics(q);
        }
        return card;
    }

    private TextView letterBadge(String k, boolean on) {
        // A selected badge is filled with the brand color and shows a white letter. refreshOpts
        // repeats this same styling on each change.
        TextView t = Ui.tv(activity, k, 13, on ? 0xFFFFFFFF : Tokens.C.INK, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(on ? Tokens.C.BRAND : -1183500);
        t.setBackground(d);
        int s = Ui.dp(activity, 28);
        t.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return t;
    }

    private void refreshOpts(Question q) {
        // 只更新各选项行的徽章和底色，不重建卡片
        int[] idx = {0};
        // Walks the card's children and skips anything that is not an option row. idx counts the
        // rows seen, so the n-th row maps to opts[n]; this holds because cardOf appended the rows
        // in opts order.
        for (int i = 0; i < q.card.getChildCount(); i++) {
            View v = q.card.getChildAt(i);
            if (!(v instanceof LinearLayout) || !q.optRows.contains(v)) continue;
            LinearLayout row = (LinearLayout) v;
            // 对应选项取值：按 opts 顺序
            String key = q.opts.get(idx[0]++)[0];
            boolean on = q.sel.contains(key);
            TextView letter = (TextView) row.getChildAt(0);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(on ? Tokens.C.BRAND : -1183500);
            letter.setBackground(d);
            letter.setTextColor(on ? 0xFFFFFFFF : Tokens.C.INK);
            row.setBackgroundColor(on ? 439053488 : 0x00000000);
        }
        q.answered = isAnswered(q);
        refreshTag(q);
    }

    private boolean isAnswered(Question q) {
        // Checks in order of precedence: options first, then blanks, then subjective text or
        // pictures. A question that has both options and blanks is judged only by its selection.
        if (q.opts.size() > 0) return !q.sel.isEmpty();
        if (q.blanks > 0) return !q.blankVals.isEmpty();
        if ("5".equals(q.type)) return q.text.length() > 0 || !q.pics.isEmpty();
        return false;
    }

    private void refreshTag(Question q) {
        // The tag is still null before cardOf has run for this question.
        if (q.tag == null) return;
        q.tag.setText(q.answered ? "已答" : "未答");
        q.tag.setTextColor(q.answered ? Tokens.C.OK : Tokens.C.MUTED);
    }

    private void renderPics(final Question q) {
        // Shows at most six thumbnails. Each image loads asynchronously, and its callback checks
        // that the view is still attached, so results for a rebuilt row are dropped.
        if (q.picRow == null) return;
        q.picRow.removeAllViews();
        if (q.pics.isEmpty()) return;
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, Ui.dp(activity, 8), 0, 0);
        for (int i = 0; i < q.pics.size() && i < 6; i++) {
            final ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(activity, 64), Ui.dp(activity, 64));
            if (i > 0) lp.leftMargin = Ui.dp(activity, 6);
            row.addView(iv, lp);
            Img.loadYkt(activity, q.pics.get(i), IMG_REFERER, new Img.BitmapCb() {
                public void ok(Bitmap b) { if (iv.isAttachedToWindow()) iv.setImageBitmap(b); }
                public void fail(String msg) { if (iv.isAttachedToWindow()) iv.setBackgroundColor(-855051); }
            });
        }
        q.picRow.addView(row);
    }

    private void addPic(final Question q) {
        // The host activity owns the picker; the chosen URI comes back through the callback.
        host.pickImage(new MainActivity.PickCb() {
            public void pick(Uri uri) { readAndUpload(q, uri); }
        });
    }

    private void readAndUpload(final Question q, final Uri uri) {
        Ui.toast(activity, "正在上传图片…");
        // Reads the whole stream into memory on a worker thread, then returns to the UI thread
        // before uploading, because the upload callbacks touch views. The upload is always
        // labelled "jpg", whatever the picked file is.
        new Thread(new Runnable() { public void run() {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                final byte[] bytes = bos.toByteArray();
                activity.runOnUiThread(new Runnable() { public void run() {
                    Ykt.uploadImage(activity, cid, bytes, "jpg", new Ykt.Cb() {
                        public void ok(Object url) {
                            // The uploaded URL is appended, the question is marked answered, and
                            // the picture strip is redrawn before the change is queued for
                            // autosave.
                            q.pics.add(String.valueOf(url));
                            q.answered = true; refreshTag(q);
                            renderPics(q);
                            Ui.toast(activity, "图片已上传");
                            markDirty();
                        }
                        public void fail(String msg) { told("图片上传失败", msg); }
                    });
                }});
            } catch (final Exception e) {
                activity.runOnUiThread(new Runnable() { public void run() { told("图片读取失败", String.valueOf(e)); } });
            }
        }}).start();
    }

    // ---------------- 自动保存 ----------------
    // 每次做题操作只 markDirty，1.5 秒后静默调 answer_problem 存进考试系统。
    // 不打断做题；再进来时由 cache_results 回填进度。

    private void markDirty() {
        // Each call restarts the 1.5-second timer, so a burst of keystrokes produces one save 1.5
        // seconds after the last one.
        if (!loaded || submitting) return;
        dirty = true;
        clock.removeCallbacks(saveRun);
        clock.postDelayed(saveRun, 1500);
    }

    private final Runnable saveRun = new Runnable() { public void run() { autoSaveNow(); } };

    private void autoSaveNow() {
        // dirty is cleared before the request is sent, so edits made during the request set it
        // again and start a follow-up save once the request succeeds.
        if (!dirty || submitting || saving || !loaded) return;
        String payload = resultsPayload();
        // A null payload means nothing is answered, so there is nothing to save.
        if (payload == null) { dirty = false; return; }
        dirty = false;
        saving = true;
        YktExamWeb.call(activity, "POST", "/exam_room/answer_problem", payload, referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                saving = false;
                Object o = Net.Json.parse(body);
                if (!okExam(o)) {
                    if (Ykt.alreadySubmitted(o)) { alreadyDone("这场考试之前已经交过卷"); return; }
                    // After a rejection the pending change is dropped, and autosave waits for the
                    // next edit.
                    dirty = false;
                    savedTip.setText("自动保存被拒，请检查后手动交卷");
                    return;
                }
                savedTip.setText("进度已自动保存 "
                        + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
                if (dirty) clock.postDelayed(saveRun, 1500); // 保存期间又做了改动，接着再存
            }
            @Override public void fail(String msg) {
                saving = false;
                dirty = true;
                // Retries after 20 seconds. A new edit in the meantime cancels this and
                // reschedules at 1.5 seconds.
                clock.postDelayed(saveRun, 20000); // 20 秒后静默重试
                savedTip.setText("自动保存失败，稍后自动重试");
            }
        });
    }

    // ---------------- 交卷 ----------------

    private void confirmSubmit() {
        // Refuses when nothing is answered or the deadline has passed. Otherwise it asks for
        // confirmation before doSubmit runs.
        if (!loaded || submitting) return;
        int ans = answered();
        if (ans == 0) { Ui.toast(activity, "还没有作答"); return; }
        if (deadlineMs > 0 && deadlineMs < System.currentTimeMillis()) {
            told("已过截止时间", "截止 " + YktTodo.when(deadlineMs) + "，交卷会被拒。"); return;
        }
        String msg = "已答 " + ans + " / " + qs.size() + " 题。\n\n"
                + "流程是：先把答案存到考试系统，再交卷。交卷后不能撤回。";
        new AlertDialog.Builder(activity)
                .setTitle("确认交卷")
                .setMessage(msg)
                .setPositiveButton("交卷", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { doSubmit(); } })
                .setNegativeButton("再检查一下", null)
                .show();
    }

    /** 拼 answer_problem 的 results，未答的题不发 */
    private String resultsPayload() {
        // Builds the JSON by hand, giving every result the same timestamp, for example
        // {"exam_id":"E","record":[],"results":[{"problem_id":12,"result":["A"],"time":T}]}.
        long nowMs = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("{\"exam_id\":\"").append(esc(examId)).append("\",\"record\":[],\"results\":[");
        boolean first = true;
        for (int i = 0; i < qs.size(); i++) {
            Question q = qs.get(i);
            String r = resultOf(q);
            if (r == null) continue;
            if (!first) sb.append(',');
            // 纯数字的 problem_id 不加引号
            sb.append("{\"problem_id\":").append(pidJson(q.id))
              .append(",\"result\":").append(r)
              .append(",\"time\":").append(nowMs).append('}');
            first = false;
        }
        // first is still true only if every question returned null.
        if (first) return null; // 没有答案
        sb.append("]}");
        return sb.toString();
    }

    /** 交卷流程：先 answer_problem 存答案，成功后再 submit_paper */
    private void doSubmit() {
        // submitting is set first so markDirty and autoSaveNow do nothing while the hand-in runs.
        // submit_paper is sent only after answer_problem accepts the answers.
        submitting = true;
        Ui.busy(submit, true, "保存答案…");
        String payload = resultsPayload();
        // resetBtn clears submitting again, because the hand-in never started.
        if (payload == null) { resetBtn(); Ui.toast(activity, "没有可保存的答案"); return; }
        YktExamWeb.call(activity, "POST", "/exam_room/answer_problem", payload, referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                Object o = Net.Json.parse(body);
                if (!okExam(o)) {
                    if (Ykt.alreadySubmitted(o)) { alreadyDone("这场考试之前已经交过卷"); return; }
                    resetBtn();
                    told("答案保存失败", "先存答案这一步被拒，交卷停止。\n" + clip(body));
                    return;
                }
                handIn();
            }
            @Override public void fail(String msg) {
                resetBtn();
                told("答案保存失败", msg);
            }
        });
    }

    private void handIn() {
        // Runs only after the answers were accepted. Each outcome clears submitting, and a body
        // that cannot be parsed is reported as uncertain rather than as failed.
        submit.setText("正在交卷…");
        YktExamWeb.call(activity, "POST", "/exam_room/submit_paper",
                "{\"exam_id\":\"" + esc(examId) + "\"}", referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                Object resp = Net.Json.parse(body);
                submitting = false;
                if (resp != null && resp instanceof Map) {
                    if (Ykt.alreadySubmitted(resp)) { alreadyDone("之前已经交过卷"); return; }
                    if (okExam(resp)) { saved(); }
                    else told("答案已保存，但交卷被拒", "答案已经存到考试系统，请稍后在网页端点一次交卷。\n" + clip(body));
                } else {
                    Log.w("YktExam", "交卷回执不可解析：" + body);
                    // 不可解析= 不确定，请用户去网页确认一下，别重复交
                    told("交卷没拿到回执",
                            "考试系统的返回没法解析，无法确认是否交卷成功。\n"
                            + "请到网页端确认一下，别重复作答。\n"
                            + clip(body));
                }
            }
            @Override public void fail(String msg) {
                submitting = false;
                told("答案已保存，但交卷没送出去", "答案已经存到考试系统，交卷请求没有收到回执。\n请到网页端确认是否已交卷。\n" + msg);
            }
        });
    }

    /**
     * Undoes the busy state from doSubmit and restores the button label.
     */
    private void resetBtn() { submitting = false; Ui.busy(submit, false, null); submit.setText("保存并交卷"); }

    private void alreadyDone(String why) {
        // The dialog cannot be dismissed without a choice. Its only button pops this page through
        // the host.
        submitting = false;
        submit.setEnabled(false);
        submit.setText("已交卷");
        new AlertDialog.Builder(activity)
                .setTitle("已交卷")
                .setMessage(why + "，不需要再作答。")
                .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { if (host != null) host.pop(); }
                }).setCancelable(false).show();
    }

    private void saved() {
        // Success path: the button is disabled for good, and the dialog returns to the previous
        // page.
        submit.setEnabled(false);
        submit.setText("已交卷");
        new AlertDialog.Builder(activity)
                .setTitle("交卷成功")
                .setMessage("答案和交卷都已送到考试系统。")
                .setPositiveButton("返回", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { if (host != null) host.pop(); } })
                .setCancelable(false).show();
    }

    /** 把一题的作答序列化成 result 的 JSON 片段；未答返回 null */
    private String resultOf(Question q) {
        // Uses the same precedence as isAnswered. Choices become ["A","C"], blanks become
        // {"1":"x","2":"y"} with sorted keys, and subjective answers become content plus pictures,
        // each URL used as both pic and thumb, with empty audios and attachments.
        if (q.opts.size() > 0) { // 选择
            if (q.sel.isEmpty()) return null;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < q.sel.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(esc(q.sel.get(i))).append('"');
            }
            sb.append(']');
            return sb.toString();
        }
        if (q.blanks > 0) { // 填空：按 key 排好
            if (q.blankVals.isEmpty()) return null;
            List<String> ks = new ArrayList<>(q.blankVals.keySet());
            Collections.sort(ks);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < ks.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(esc(ks.get(i))).append("\":\"")
                  .append(esc(q.blankVals.get(ks.get(i)))).append('"');
            }
            sb.append('}');
            return sb.toString();
        }
        if ("5".equals(q.type)) { // 主观
            if (q.text.length() == 0 && q.pics.isEmpty()) return null;
            StringBuilder sb = new StringBuilder("{\"content\":\"").append(esc(q.text)).append("\",\"pics\":[");
            for (int i = 0; i < q.pics.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append("{\"pic\":\"").append(esc(q.pics.get(i))).append("\",\"thumb\":\"").append(esc(q.pics.get(i))).append("\"}");
            }
            sb.append("],\"audios\":[],\"attachments\":{\"filelist\":[]}}");
            return sb.toString();
        }
        return null;
    }

    private static String pidJson(String id) {
        // An all-digit id is sent as a JSON number and anything else as a quoted string: "123"
        // gives 123, while a1 gives "a1" in quotes.
        return id.matches("\\d+") ? id : ("\"" + esc(id) + "\"");
    }

    // ---------------- 兜底 ----------------

    private String referer() { return examHost + "/exam/" + examId + "?isFrom=2"; }

    /**
     * Accepts errcode 0 or success true. A missing errcode defaults to -1, so a body with neither
     * field counts as a failure.
     */
    private static boolean okExam(Object o) {
        Map<String, Object> m = Net.Json.obj(o);
        return Net.Json.num(m, "errcode", -1) == 0 || Net.Json.bool(m, "success", false);
    }

    /** 考试尚未开始/试卷未生成时的返回；识别后别显示成“取卷失败” */
    private static boolean looksNotStarted(String body) {
        // The text is lowercased so the English phrases match in any case; the Chinese phrases are
        // unaffected by this. A null body never matches.
        if (body == null) return false;
        String s = body.toLowerCase();
        return s.contains("未开始") || s.contains("尚未开始") || s.contains("没有开始")
                || s.contains("未开考") || s.contains("还没开始") || s.contains("未到开考")
                || s.contains("not_start") || s.contains("not start")
                || s.contains("尚未生成") || s.contains("not generated");
    }

    private void notStartedCard() {
        // Like blocked, this sets loaded to false and cancels the tick, so the countdown,
        // markDirty and confirmSubmit all stand down until a paper is rendered.
        body.removeAllViews();
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.tv(activity, "考试尚未开始", 15, Tokens.C.INK, true));
        StringBuilder msg = new StringBuilder();
        if (startMs > 0 && startMs > System.currentTimeMillis()) {
            msg.append("计划开考时间：").append(YktTodo.when(startMs)).append("，现在还没到。\n\n");
        }
        msg.append("这场考试还没有开始（或试卷尚未生成）。\n\n点击下面的「开始考试」，App 会帮你开始这场考试并加载试卷，开始后即可正常作答。");
        TextView t = Ui.tv(activity, msg.toString(), 13, Tokens.C.MUTED, false);
        t.setPadding(0, Ui.dp(activity, 8), 0, 0);
        t.setLineSpacing(Ui.dp(activity, 3), 1);
        card.addView(t);
        TextView start = Ui.button(activity, "开始考试", Tokens.C.BRAND);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(activity, 14);
        start.setLayoutParams(sp);
        start.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startExamNow(); } });
        card.addView(start);
        TextView raw = Ui.link(activity, "复制原始数据");
        raw.setPadding(0, Ui.dp(activity, 12), 0, 0);
        raw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { copyRaw(); } });
        card.addView(raw);
        body.addView(card);
        setMeta("考试尚未开始");
        submit.setEnabled(false);
        submit.setAlpha(0.5f);
        loaded = false;
        clock.removeCallbacks(tick);
    }

    private void startExamNow() {
        // The guard ignores repeated taps while a start request is pending. On success it fetches
        // with attempt 1, so start_paper is not called a second time.
        if (startingExam) return;
        startingExam = true;
        setMeta("正在开始考试…");
        body.removeAllViews();
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.tv(activity, "正在开始考试并加载试卷…", 14, Tokens.C.INK, false));
        body.addView(card);
        YktExamWeb.call(activity, "POST", "/exam_room/start_paper",
                "{\"exam_id\":\"" + esc(examId) + "\"}", referer(), new YktExamWeb.Cb() {
            @Override public void ok(String body) {
                startingExam = false;
                Object r = Net.Json.parse(body);
                if (okExam(r)) { fetchPaper(1); return; }
                if (looksNotStarted(body)) { notStartedCard(); return; }
                blocked("开卷失败", clip(body));
            }
            @Override public void fail(String msg) {
                startingExam = false;
                if (looksNotStarted(msg)) { notStartedCard(); return; }
                blocked("开卷失败", msg);
            }
        });
    }

    /** 解不开的情况：给原因 + "用网页打开" + 重试 + 复制原始数据 */
    private void blocked(String title, String detail) {
        // Replaces the body with a reason card that offers the web page, a retry and a copy of the
        // raw responses, and disables submitting.
        body.removeAllViews();
        LinearLayout card = Ui.card(activity);
        card.addView(Ui.tv(activity, title, 15, Tokens.C.INK, true));
        TextView t = Ui.tv(activity, detail, 13, Tokens.C.MUTED, false);
        t.setPadding(0, Ui.dp(activity, 8), 0, 0);
        t.setLineSpacing(Ui.dp(activity, 3), 1);
        card.addView(t);
        TextView web = Ui.button(activity, "用网页打开", Tokens.C.BRAND);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
        wlp.topMargin = Ui.dp(activity, 14);
        web.setLayoutParams(wlp);
        web.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            YktTodo.open(activity,
                    "https://changjiang.yuketang.cn/exam/" + cid + "/" + examId);
        }});
        card.addView(web);
        TextView r = Ui.buttonSoft(activity, "重试");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = Ui.dp(activity, 8);
        r.setLayoutParams(rlp);
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Retry clears examId and the raw log, then restarts the whole chain from load.
            examId = "";
            rawJsons.clear();
            load();
        }});
        card.addView(r);
        body.addView(card);
        TextView raw = Ui.link(activity, "复制原始数据");
        raw.setPadding(0, Ui.dp(activity, 12), 0, 0);
        raw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { copyRaw(); } });
        card.addView(raw);
        setMeta(title);
        submit.setEnabled(false);
        submit.setAlpha(0.5f);
        loaded = false;
        clock.removeCallbacks(tick);
    }

    private void copyRaw() {
        // Any exception, such as a missing clipboard service, ends in a failure toast.
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rawJsons.size(); i++) sb.append(rawJsons.get(i)).append("\n\n");
            ClipboardManager cm = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            String s = sb.toString();
            cm.setPrimaryClip(ClipData.newPlainText("ykt-exam",
                    s.length() > 12000 ? s.substring(0, 12000) : s));
            Ui.toast(activity, "原始数据已复制");
        } catch (Exception e) { Ui.toast(activity, "复制失败"); }
    }

    private void told(String title, String msg) {
        // The neutral button copies the raw log, not the message shown in the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton("知道了", null)
                .setNeutralButton("复制详情", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { copyRaw(); } })
                .show();
    }

    // ---------------- 小工具 ----------------

    private static String trim(double d) { return Math.abs(d - Math.rint(d)) < 0.001 ? String.valueOf(Math.round(d)) : String.valueOf(d); }

    /**
     * There is no label for code "3", so it falls back to the generic label.
     */
    private static String typeName(String t) {
        if ("1".equals(t)) return "单选题";
        if ("2".equals(t)) return "多选题";
        if ("4".equals(t)) return "填空题";
        if ("5".equals(t)) return "主观题";
        if ("6".equals(t)) return "判断题";
        return "题目";
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are escaped first, so backslashes added by the later replacements are not
        // doubled. Carriage returns are dropped and newlines become \n before the
        // control-character loop runs.
        s = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
        // Tab and the other control characters go as unicode escapes, or the JSON is invalid.
        for (char c = 0; c < 0x20; c++) s = s.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
        return s;
    }

    private static String clip(String s) {
        // Keeps at most 600 characters and adds an ellipsis when it cuts.
        if (s == null) return "";
        return s.length() > 600 ? s.substring(0, 600) + "…" : s;
    }

    private static String idOf(Object v) { return Ykt.idOf(v); }

    /**
     * A text that is empty after trimming removes its key, so clearing the last filled blank marks
     * the question unanswered again.
     */
    private class BlankWatcher implements TextWatcher {
        private final Question q; private final String k;
        BlankWatcher(Question q, String k) { this.q = q; this.k = k; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) {
            String v = s.toString().trim();
            if (v.length() == 0) q.blankVals.remove(k); else q.blankVals.put(k, v);
            q.answered = isAnswered(q); refreshTag(q);
            markDirty();
        }
    }

    /**
     * Holds both answer state and view references. Its views are set only by cardOf and
     * renderPics.
     */
    private static class Question {
        String id = "", type = "", typeName = "";
        /**
         * A default of 1 is kept when the server gives no score.
         */
        double score = 1;
        String stem = "", section = "";
        /**
         * Pairs of [key, html], in server order; refreshOpts relies on this order.
         */
        final List<String[]> opts = new ArrayList<>();
        int blanks = 0;
        /**
         * Uppercase letters in tap order, or in restored order.
         */
        final List<String> sel = new ArrayList<>();
        /**
         * Keyed by the 1-based blank number as a string. Insertion order is kept, but resultOf
         * sorts the keys.
         */
        final Map<String, String> blankVals = new LinkedHashMap<>();
        String text = "";
        final List<String> pics = new ArrayList<>();
        /**
         * Used only to tell option rows apart from the card's other children in refreshOpts.
         */
        final List<View> optRows = new ArrayList<>();
        boolean answered = false;
        LinearLayout card, picRow;
        TextView tag;
    }
}
