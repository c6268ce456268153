/*
 * Loads one assignment and lets the user answer and submit it one question at a time. build
 * creates the header and body containers and starts load, which fetches node info for the exercise
 * id and sku id; loadList then fetches the problems, parse turns each into a Question, and render
 * draws one card per question. Each Question is shared by its card's views, input listeners and
 * submit callback, so picks, typed text and uploaded pictures build up in it, and submit reads
 * them back through validate and applyBody. After a reply, only that card's result, tag and button
 * and the top summary are updated in place.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 作业：逐题作答并提交。
 *
 * 先用 leaf_info 取作业编号和 sku_id，再拉题目列表；每道题在卡片内作答，
 * 按钮行内提交，回执直接显示在卡片里。
 */
public class YktWork {

    /** 一道题的全部状态。渲染组件与提交回调共用同一份实例。 */
    private static class Question {
        // ── 服务端数据 ──
        String id = "";          // problem_id
        /**
         * validate and applyBody compare this against "1" to "5". A question of any other type
         * that has no options and no blanks is rejected by validate.
         */
        String type = "1";       // ProblemType：1单选 2多选 3投票 4填空 5主观
        String typeName = "";    // TypeRenameText，缺省按题型取名
        /**
         * Stays 1 when the problem has neither Score nor score. refreshMeta adds it to the total,
         * and the card header leaves it out when it is not positive.
         */
        double score = 1.0;
        String stem = "";        // HTML，按 YktHtml.stem 画
        // [key, html]
        final java.util.List<String[]> opts = new ArrayList<>();
        /**
         * Number of input rows cardOf draws. It comes from the Blanks field, or from counting
         * blank markers in _Body when that gives zero.
         */
        int blanks = 0;          // 填空空数

        // ── 作答状态 ──
        final java.util.List<String> sel = new ArrayList<>(); // 选择题选了谁
        // 空号 → 已填内容
        final Map<String, String> blankVals = new LinkedHashMap<>();
        String text = "";                                     // 主观题内容
        final java.util.List<String> pics = new ArrayList<>(); // 已上传的图片

        // ── 提交回执，整卡重画时保留 ──
        String resultText = "";
        /**
         * Set by applySaved from a saved answer, or by a successful submit. It picks the tag text
         * and button label and is counted by refreshMeta.
         */
        boolean answered;
        /**
         * Blocks a second submit while a request is in flight. done clears it on every reply path,
         * success or failure.
         */
        boolean submitting;

        /**
         * Null when the card shows the "not recognized" variant, which has no submit button; done
         * checks for null before touching it.
         */
        TextView btn;            // 行内按钮，提交中置灰
        TextView result;         // 提交回执
        TextView tag;            // 右上角提交状态
        /**
         * refreshOpts scans the direct children of this container to find the option rows.
         */
        LinearLayout card;       // 选项高亮重画用的容器
        /**
         * Rows are added in the same order as opts, and refreshOpts relies on that order to map
         * each row back to its option key.
         */
        final java.util.List<View> optRows = new ArrayList<>();
        /**
         * Stays null for non-subjective questions, so renderPics returns at once for them.
         */
        LinearLayout picRow;     // 图片回显行，增删重画用
    }

    /**
     * Passed unchanged to every YktHtml and Img call that draws or loads an image.
     */
    private static final String IMG_REF = "https://changjiang.yuketang.cn/";

    private final Activity activity;
    /**
     * Used only to open the image picker for subjective answers.
     */
    private final MainActivity host;   // 选图入口
    private final String cid, leafId, fallbackTitle;

    private final LinearLayout root;
    private final TextView head, meta;
    private final LinearLayout body;

    /**
     * Filled by parse in server order. A question's position here plus one is the number shown on
     * its card.
     */
    private final java.util.List<Question> qs = new ArrayList<>();
    /**
     * Text form of the whole problem-list response. copyRaw puts it on the clipboard, from the
     * card link or from the error dialog.
     */
    private String rawJson = "";
    /**
     * Both are set in load's callback before loadList reads them.
     */
    private String exerciseId = "", skuId = "";

    private YktWork(Activity activity, MainActivity host, String cid, String leafId,
                    String fallbackTitle) {
        this.activity = activity;
        this.host = host;
        this.cid = cid;
        this.leafId = leafId;
        this.fallbackTitle = fallbackTitle;

        root = Ui.column(activity);

        LinearLayout c = Ui.card(activity);
        head = Ui.tv(activity, fallbackTitle, 15, Tokens.C.INK, true);
        c.addView(head);
        // Shows the loading text, then any error from the load chain, until refreshMeta replaces
        // it with the summary.
        meta = Ui.tv(activity, "加载中…", 12, Tokens.C.MUTED, false);
        meta.setPadding(0, Ui.dp(activity, 6), 0, 0);
        c.addView(meta);
        root.addView(c);
        root.addView(Ui.space(activity, 12));
        body = Ui.column(activity);
        root.addView(body);
        root.addView(Ui.space(activity, 12));
    }

    /**
     * Returns the scroll view at once. Loading runs asynchronously, so the body stays empty until
     * problems arrive, and failures appear only in meta.
     */
    public static View build(Activity activity, MainActivity host, String cid, String leafId,
                             String fallbackTitle) {
        YktWork w = new YktWork(activity, host, cid, leafId, fallbackTitle);
        w.load();
        return Ui.scrollTight(activity, w.root);
    }

    /**
     * Step one of loading: node info supplies the exercise id (via leafBizId) and sku_id from
     * data.data.
     */
    private void load() {
        Ykt.leafInfo(activity, cid, leafId, new Ykt.Cb() {
            @Override public void ok(Object data) {
                exerciseId = Ykt.leafBizId(data);
                skuId = Net.Json.str(Net.Json.obj(Net.Json.obj(data).get("data")), "sku_id", "");
                // The problem list cannot be requested without an exercise id, so the chain stops
                // here and nothing is rendered.
                if (exerciseId.length() == 0) {
                    meta.setText("取不到这份作业的编号。");
                    return;
                }
                loadList();
            }
            @Override public void fail(String msg) {
                meta.setText("节点信息加载失败：" + msg);
            }
        });
    }

    /**
     * Step two: fetches the problems for the exercise id and sku id, then parses and renders them.
     */
    private void loadList() {
        // leaf_info 没给 sku_id 时退回课堂 id
        if (skuId.length() == 0) {
            Log.w("YktWork", "leaf_info 没给 sku_id，拿 cid 试");
            skuId = cid;
        }
        Ykt.exerciseList(activity, exerciseId, skuId, new Ykt.Cb() {
            @Override public void ok(Object data) {
                // Saved before the emptiness check so the raw reply can still be copied later.
                rawJson = String.valueOf(data);
                java.util.List<Object> problems =
                        Net.Json.arr(Net.Json.obj(Net.Json.obj(data).get("data")), "problems");
                // No problems means parse and render never run, and the body stays empty.
                if (problems.isEmpty()) {
                    meta.setText("作业列表是空的，或结构没认出来（可反馈原始数据）。");
                    return;
                }
                parse(problems);
                render();
            }
            @Override public void fail(String msg) {
                meta.setText("题目加载失败：" + msg);
            }
        });
    }

    // ── 题目 ──

    @SuppressWarnings("unchecked")
    private void parse(java.util.List<Object> problems) {
        // Cleared first so that parsing again does not duplicate questions.
        qs.clear();
        for (int i = 0; i < problems.size(); i++) {
            Map<String, Object> wrap = Net.Json.obj(problems.get(i));
            Map<String, Object> c = Net.Json.obj(wrap.get("content"));
            if (c.isEmpty()) c = wrap;   // 没 content 这层的版本，题目字段直接就在 problems[i] 上

            Question q = new Question();
            // problem_id 可能在外层，也可能在 content 里，依次兜底
            q.id = idOf(wrap.get("problem_id"));
            if (q.id.length() == 0) q.id = idOf(wrap.get("id"));
            if (q.id.length() == 0) q.id = idOf(c.get("_id"));
            if (q.id.length() == 0) q.id = idOf(c.get("ProblemID"));
            // Problems without a usable id, or with id "0", are skipped. qs can then be shorter
            // than problems, and card numbers follow qs.
            if (q.id.length() == 0 || "0".equals(q.id)) continue;

            q.type = Net.Json.str(c, "ProblemType", "1");
            // Falls back to the local name for the type code when TypeRenameText is absent.
            q.typeName = Net.Json.str(c, "TypeRenameText", typeName(q.type));
            // Score is preferred, then score, then 1.
            q.score = Net.Json.num(c, "Score", Net.Json.num(c, "score", 1));
            q.stem = Net.Json.str(c, "Body", "");
            if (q.stem.length() == 0) q.stem = Net.Json.str(c, "body", "");
            if (q.stem.length() == 0) q.stem = Net.Json.str(c, "Content", "");
            if (q.stem.length() == 0) q.stem = Net.Json.str(c, "content", "");
            if (q.stem.length() == 0) q.stem = Net.Json.str(c, "Stem", "");
            // 没有题干时题面散在 _Body[]：文本项拼成题干，空位标记的个数即空数
            java.util.List<Object> parts = Net.Json.arr(c, "_Body");
            // Example: _Body ["Water boils at ", "____", " degrees"] appends the two text parts,
            // counts "____" as a blank, and gives stem "Water boils at  degrees" with blanks 1.
            if (q.stem.length() == 0 && !parts.isEmpty()) {
                StringBuilder st = new StringBuilder();
                int blanks = 0;
                for (int k = 0; k < parts.size(); k++) {
                    String p = String.valueOf(parts.get(k));
                    if (p.length() == 0) continue;
                    if (isBlankMark(p)) blanks++;
                    else st.append(p);
                }
                q.stem = st.toString();
                q.blanks = blanks;
            }
            // An explicit Blanks field overrides the count from above. When it is absent, the
            // counted value is kept.
            q.blanks = (int) Net.Json.num(c, "Blanks", q.blanks);
            // Recounts markers when the stem came from another field, so _Body was never scanned,
            // or when Blanks was given as 0.
            if (q.blanks == 0 && !parts.isEmpty()) {
                int blanks = 0;
                for (int k = 0; k < parts.size(); k++)
                    if (isBlankMark(String.valueOf(parts.get(k)))) blanks++;
                q.blanks = blanks;
            }

            // 选项：Options[].key / .value，大写键名也兼容
            java.util.List<Object> opts = Net.Json.arr(c, "Options");
            for (int j = 0; j < opts.size(); j++) {
                Map<String, Object> o = Net.Json.obj(opts.get(j));
                // The lowercase key name is tried first, then Key. The same applies to value
                // below.
                String k = Net.Json.str(o, "key", Net.Json.str(o, "Key", ""));
                String v = Net.Json.str(o, "value", Net.Json.str(o, "Value", ""));
                // Options without a key are dropped. The key is what pick stores in sel and what
                // applyBody sends.
                if (k.length() > 0) q.opts.add(new String[]{k, v});
            }

            // The user's saved answer sits under user on the outer problem object, not inside
            // content.
            applySaved(q, Net.Json.obj(wrap.get("user")));
            qs.add(q);
        }
    }

    /** 把已存答案摊开成好读的数据，决定卡片初始是不是"已提交"。 */
    private void applySaved(Question q, Map<String, Object> user) {
        // No saved data leaves the question unanswered with empty inputs.
        if (user.isEmpty()) return;

        // my_answers：空号 → 已填内容
        Map<String, Object> mine = Net.Json.obj(user.get("my_answers"));
        if (!mine.isEmpty()) {
            // Values are turned into text with String.valueOf, so a saved number 42 prefills its
            // blank as "42".
            Map<String, String> keep = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : mine.entrySet()) keep.put(e.getKey(), String.valueOf(e.getValue()));
            if (!keep.isEmpty()) {
                q.blankVals.putAll(keep);   // 填空题编辑框就地预填
                q.answered = true;
            }
        }

        Object ans = user.get("answer");
        // Choice answers arrive as a list, subjective ones as a map. Any other shape restores
        // nothing here.
        if (ans instanceof java.util.List) {
            // 选择题的已选：只收字母，统一成大写
            for (int i = 0; i < Net.Json.arr(ans).size(); i++) {
                String a = String.valueOf(Net.Json.arr(ans).get(i));
                // Only single letters A to H are kept. For example, ["b","C","AB"] gives sel [B,
                // C], and "AB" is ignored.
                if (a.matches("[A-Ha-h]")) q.sel.add(a.toUpperCase());
            }
            if (!q.sel.isEmpty()) q.answered = true;
        } else if (ans instanceof Map) {
            // 主观题已答：answer 是 {"content":"","pics":[]}
            Map<String, Object> m = Net.Json.obj(ans);
            q.text = Net.Json.str(m, "content", "");
            java.util.List<Object> pics = Net.Json.arr(m, "pics");
            for (int i = 0; i < pics.size(); i++) {
                String url = picUrl(pics.get(i));
                if (url.length() > 0) q.pics.add(url);
            }
            // A saved subjective answer counts as answered if it has text or at least one usable
            // picture.
            if (q.text.length() > 0 || !q.pics.isEmpty()) q.answered = true;
        }
    }

    /** pics 元素既可能是串也可能是 {"pic":…}。 */
    private static String picUrl(Object o) {
        // Map entries use pic, then thumb. Anything else is used as its string form.
        if (o == null) return "";
        if (o instanceof Map) {
            Map<String, Object> m = Net.Json.obj(o);
            return Net.Json.str(m, "pic", Net.Json.str(m, "thumb", ""));
        }
        return String.valueOf(o);
    }

    /**
     * Trimmed first, so "  ____ " matches. "$2$" matches as a numbered marker. A single "_" does
     * not.
     */
    private static boolean isBlankMark(String s) {
        String t = s.trim();
        // 下划线串或 $n$ 视为空位
        return t.matches("_{2,}") || t.matches("\\$\\d+\\$") || "___".equals(t);
    }

    // ── 渲染 ──

    private void render() {
        // Clears earlier cards so render can run again without stacking them.
        body.removeAllViews();
        head.setText(fallbackTitle.length() > 0 ? fallbackTitle : "作业");
        refreshMeta();

        for (int i = 0; i < qs.size(); i++) {
            Question q = qs.get(i);
            body.addView(cardOf(i, q));
            // A spacer goes only between cards, not after the last one.
            if (i < qs.size() - 1) body.addView(Ui.space(activity, 12));
        }
    }

    /** 顶部摘要：总题数/总分/已答。提交后原地刷，不用整页重画。 */
    private void refreshMeta() {
        // Counts answered questions and sums scores. Example: scores 2, 2.5 and 0.5 give total
        // 5.0, which trim shows as "5".
        int done = 0;
        for (int i = 0; i < qs.size(); i++) if (qs.get(i).answered) done++;
        double total = 0;
        for (int i = 0; i < qs.size(); i++) total += qs.get(i).score;
        meta.setText("共 " + qs.size() + " 题 · 总分 " + trim(total) + " · 已提交 " + done + " 题"
                + "（逐题提交，提交后立刻出对错）");
    }

    /**
     * idx is zero-based. It is used only for the displayed question number.
     */
    private View cardOf(int idx, final Question q) {
        LinearLayout c = Ui.card(activity);
        // Stored so refreshOpts can later find this card's option rows.
        q.card = c;

        LinearLayout head = Ui.row(activity);
        head.addView(Ui.tv(activity,
                        "第 " + (idx + 1) + " 题 · " + q.typeName
                                + (q.score > 0 ? " · " + trim(q.score) + " 分" : ""),
                        14, Tokens.C.INK, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Tag colour and text follow answered, so a restored answer starts as submitted.
        q.tag = Ui.tag(activity, q.answered ? "已提交" : "未提交",
                Ui.soft(q.answered ? Tokens.C.OK : Tokens.C.MUTED),
                q.answered ? Tokens.C.OK : Tokens.C.MUTED);
        head.addView(q.tag);
        c.addView(head);

        c.addView(Ui.space(activity, 8));
        // 题干、选项、空位都没认出来：提示并给出复制原始数据的入口
        boolean blank = YktHtml.plain(q.stem).length() == 0 && YktHtml.images(q.stem).isEmpty()
                && q.opts.isEmpty() && q.blanks == 0;
        if (blank) {
            c.addView(Ui.tv(activity,
                    q.stem.length() > 0
                            ? "题干有数据但显示不出来（可能是特殊格式）。"
                            : "题目结构没认出来。",
                    13, Tokens.C.DANGER, false));
            TextView copy = Ui.link(activity, "复制原始数据");
            copy.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { copyRaw(); }
            });
            c.addView(copy);
            // Returns early: this card gets no result view and no submit button.
            q.btn = null;
            return c;
        }

        if (q.stem.length() > 0) {
            c.addView(YktHtml.stem(activity, q.stem, 14, IMG_REF));
        }

        if (q.opts.size() > 0) {
            c.addView(Ui.space(activity, 6));
            for (int i = 0; i < q.opts.size(); i++) {
                final String[] o = q.opts.get(i);
                java.util.List<String> imgs = YktHtml.images(o[1]);
                // 选项配图单独显示，文字部分去掉 img
                String rest = imgs.isEmpty() ? o[1] : o[1].replaceAll("(?i)<img[^>]*>", "");
                final LinearLayout row = Ui.row(activity);
                row.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));

                // The badge's initial state comes from sel, so restored choices appear selected.
                row.addView(letterBadge(o[0], q.sel.contains(o[0])));
                row.addView(Ui.hspace(activity, 10));
                row.addView(YktHtml.text(activity, rest, 14, Tokens.C.INK, IMG_REF),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // 字母和文字整行可点
                row.setClickable(true);
                // Tapping a row goes through pick, which updates sel and only recolours badges
                // instead of rebuilding the card.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { pick(q, o[0]); }
                });
                q.optRows.add(row);
                c.addView(row);
                // 选项配图缩进放在所属选项下方，点图同样选中该项
                for (int k = 0; k < imgs.size(); k++) {
                    LinearLayout mediaRow = new LinearLayout(activity);
                    mediaRow.setOrientation(LinearLayout.VERTICAL);
                    // The 38dp indent equals the 28dp badge plus the 10dp gap, so images line up
                    // under the option text.
                    mediaRow.setPadding(Ui.dp(activity, 38), 0, 0, 0);
                    mediaRow.addView(YktHtml.imgBox(activity, imgs.get(k), IMG_REF));
                    mediaRow.setClickable(true);
                    mediaRow.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { pick(q, o[0]); }
                    });
                    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mp.topMargin = Ui.dp(activity, 4);
                    c.addView(mediaRow, mp);
                }
            }
            // Types 2 and 3 both get the multi-choice hint, matching isMulti.
            if (isMulti(q.type)) {
                c.addView(Ui.hint(activity, "多选：点选/再点取消，全部选完点「提交本题」。"));
            }
        }

        if (q.blanks > 0) {
            for (int i = 0; i < q.blanks; i++) {
                LinearLayout row = Ui.row(activity);
                row.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
                TextView label = Ui.tv(activity, "空 " + (i + 1), 12, Tokens.C.INK2, false);
                label.setWidth(Ui.dp(activity, 44));
                row.addView(label);
                // Keys run "1" to blanks. They match saved my_answers keys and are the keys sent
                // in answers.
                final String key = String.valueOf(i + 1);
                // Prefilled from blankVals so restored answers reappear in their boxes.
                EditText et = Ui.input(activity,
                        q.blankVals.containsKey(key) ? q.blankVals.get(key) : "",
                        InputType.TYPE_CLASS_TEXT);
                et.setHint("第 " + (i + 1) + " 空");
                // Each box writes to its own key, so edits go straight into the shared Question.
                et.addTextChangedListener(new BlankWatcher(q, key));
                row.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                c.addView(row);
            }
        }

        // 主观题（type 5）：多行框 + 图片附件
        if ("5".equals(q.type)) {
            // Prefilled with any restored subjective text.
            EditText et = Ui.input(activity, q.text,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            et.setMinLines(3);
            et.setGravity(Gravity.TOP);
            et.setHint("写下你的答案…");
            et.addTextChangedListener(new TextWatcher() {
                // Stored trimmed on every change, so whitespace-only input counts as empty in
                // validate.
                @Override public void afterTextChanged(Editable s) { q.text = s.toString().trim(); }
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            });
            c.addView(et);

            // Empty column that renderPics refills every time pics changes.
            q.picRow = Ui.column(activity);
            c.addView(q.picRow);
            TextView addPic = Ui.link(activity, "＋ 添加图片（拍照或相册，选完自动上传）");
            addPic.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { addPic(q); }
            });
            c.addView(addPic);
            // Draws pictures already restored by applySaved.
            renderPics(q);
        }

        // Built from resultText so a receipt survives if the card is built again.
        q.result = Ui.tv(activity, q.resultText, 13, Tokens.C.INK, false);
        q.result.setPadding(0, Ui.dp(activity, 8), 0, 0);
        if (q.resultText.length() == 0) q.result.setVisibility(View.GONE);
        c.addView(q.result);

        // The label starts as "resubmit" when a saved answer exists; done switches it after any
        // reply.
        TextView btn = Ui.button(activity, q.answered ? "重新提交" : "提交本题", Tokens.C.BRAND);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(activity, 10);
        btn.setLayoutParams(bp);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(q); }
        });
        q.btn = btn;
        c.addView(btn);
        return c;
    }

    /**
     * Builds a 28dp circle with the option letter. Selected means white text on the brand colour.
     */
    private TextView letterBadge(String letter, boolean on) {
        TextView tv = Ui.tv(activity, letter, 13, on ? Color.WHITE : Tokens.C.INK, true);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(on ? Tokens.C.BRAND : -1183500);
        tv.setBackground(gd);
        int s = Ui.dp(activity, 28);
        tv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return tv;
    }

    /**
     * Multi types toggle; single choice replaces. Example: multi with sel [A], picking C gives [A,
     * C], then picking A again gives [C].
     */
    private void pick(Question q, String key) {
        if (isMulti(q.type)) {
            if (q.sel.contains(key)) q.sel.remove(key);
            else q.sel.add(key);
        } else {
            q.sel.clear();
            q.sel.add(key);
        }
        refreshOpts(q);
    }

    /** 只刷选中态，不重画整题：保住 EditText 已输入的文字和光标位置。 */
    private void refreshOpts(Question q) {
        // Index into opts, advanced only when an option row is met.
        int idx = 0;
        int n = q.card == null ? 0 : q.card.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = q.card.getChildAt(i);
            // Stem, image rows, hints and inputs are skipped. Option rows appear in the card in
            // the same order as opts, so idx stays aligned.
            if (!(child instanceof LinearLayout) || !q.optRows.contains(child)) continue;
            LinearLayout row = (LinearLayout) child;
            String[] o = q.opts.get(idx++);
            boolean on = q.sel.contains(o[0]);
            // Child 0 is always the badge added first by cardOf.
            TextView badge = (TextView) row.getChildAt(0);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(on ? Tokens.C.BRAND : -1183500);
            badge.setBackground(gd);
            badge.setTextColor(on ? Color.WHITE : Tokens.C.INK);
            // The whole row is tinted too, not just the badge.
            row.setBackgroundColor(on ? 0x1A2B6CB0 : Color.TRANSPARENT);
        }
    }

    /** 主观题图片回显：64dp 方格，跟随 pics 重画，最多六张。 */
    private void renderPics(Question q) {
        if (q.picRow == null) return;
        q.picRow.removeAllViews();
        if (q.pics.isEmpty()) return;
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, Ui.dp(activity, 8), 0, 0);
        for (int i = 0; i < q.pics.size() && i < 6; i++) {
            final ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int s = Ui.dp(activity, 64);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            if (i > 0) lp.leftMargin = Ui.dp(activity, 6);
            row.addView(iv, lp);
            Img.loadYkt(activity, q.pics.get(i), IMG_REF, new Img.BitmapCb() {
                // Loading finishes asynchronously, so a view that is no longer attached is left
                // untouched.
                @Override public void ok(Bitmap bmp) { if (iv.isAttachedToWindow()) iv.setImageBitmap(bmp); }
                @Override public void fail(String msg) {
                    if (iv.isAttachedToWindow()) iv.setBackgroundColor(0xFFF2F3F5);
                }
            });
        }
        q.picRow.addView(row);
    }

    // ── 图片上传 ──

    /** 选图交给 MainActivity，选完读出并上传。 */
    private void addPic(final Question q) {
        // The picker result comes back through the callback, which starts reading and uploading.
        host.pickImage(new MainActivity.PickCb() {
            @Override public void pick(Uri uri) { readAndUpload(q, uri); }
        });
    }

    /**
     * Reads the picked file on a background thread, then starts the upload back on the UI thread
     * and handles results there.
     */
    private void readAndUpload(final Question q, final Uri uri) {
        Ui.toast(activity, "正在上传图片…");
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] bytes;
                try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    // Copies in 8 KiB chunks into memory; the whole file is held as one array for
                    // upload.
                    byte[] buf = new byte[8 << 10];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    bytes = bos.toByteArray();
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() { told("图片读取失败", String.valueOf(e)); }
                    });
                    return;
                }
                // Worked out on the background thread before switching back to the UI thread.
                final String ext = extOf(activity, uri);
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Ykt.uploadImage(activity, cid, bytes, ext, new Ykt.Cb() {
                            @Override public void ok(Object url) {
                                // The URL returned by the upload is appended and the row redrawn.
                                // The picture is sent only when the question is submitted.
                                q.pics.add(String.valueOf(url));
                                renderPics(q);
                                Ui.toast(activity, "图片已上传");
                            }
                            @Override public void fail(String msg) { told("图片上传失败", msg); }
                        });
                    }
                });
            }
        }).start();
    }

    /** 扩展名从 mime 取；认不出就 jpg。 */
    private String extOf(Activity a, Uri uri) {
        try {
            String mime = a.getContentResolver().getType(uri);
            if (mime != null) {
                if (mime.contains("png")) return "png";
                if (mime.contains("webp")) return "webp";
                if (mime.contains("gif")) return "gif";
            }
        } catch (Exception e) { /* 取不到类型时按 jpg */ }
        return "jpg";
    }

    // ── 提交 ──

    private void submit(final Question q) {
        // Ignores taps while this question's request is still running.
        if (q.submitting) return;
        // An empty string means valid. Otherwise the message is shown as a toast and nothing is
        // sent.
        String bad = validate(q);
        if (bad.length() > 0) {
            Ui.toast(activity, bad);
            return;
        }
        // Set before the request and cleared in done, on both success and failure.
        q.submitting = true;
        Ui.busy(q.btn, true, "提交中…");

        final String body = applyBody(q);
        Ykt.problemApply(activity, body, new Ykt.Cb() {
            @Override public void ok(Object data) {
                // A reply that arrives but is not accepted is shown as a failure with at most 300
                // characters of the raw reply.
                if (!Ykt.okLms(data)) {
                    done(q);
                    told("提交失败", "雨课堂没接受这次提交。\n" + clip(String.valueOf(data)));
                    return;
                }
                Map<String, Object> d = Net.Json.obj(Net.Json.obj(data).get("data"));
                boolean right = Net.Json.bool(d, "is_right", false);
                // NaN and -1 mark missing my_score and left_times, so those parts of the receipt
                // are left out.
                double got = Net.Json.num(d, "my_score", Double.NaN);
                long left = Net.Json.lng(d, "left_times", -1);
                q.answered = true;
                StringBuilder r = new StringBuilder();
                if (!Double.isNaN(got)) {
                    // Example: is_right true, my_score 2, left_times 1 gives "回答正确，得 2 分，还可重做 1
                    // 次".
                    r.append(right ? "回答正确，得 " : "已提交，得 ").append(trim(got)).append(" 分");
                    // The "wrong" note is added only for single-choice questions.
                    if (!right && "1".equals(q.type)) r.append("（回答有误）");
                } else {
                    r.append(right ? "回答正确" : "已提交");
                }
                if (left >= 0) r.append("，还可重做 ").append(left).append(" 次");
                q.resultText = r.toString(); // 整卡重画靠它保留回执
                done(q);
                // result exists here because only cards with a submit button can reach submit.
                q.result.setText(q.resultText);
                q.result.setTextColor(right ? Tokens.C.OK : Tokens.C.INK);
                q.result.setVisibility(View.VISIBLE);
                q.tag.setText("已提交");
                q.tag.setTextColor(Tokens.C.OK);
                // Refreshes the answered count in the header without redrawing the cards.
                refreshMeta();
            }
            @Override public void fail(String msg) {
                done(q);
                told("提交失败", msg);
            }
        });
    }

    /**
     * Shared by every reply path: unlocks the question and relabels the button for another
     * attempt.
     */
    private void done(Question q) {
        q.submitting = false;
        if (q.btn != null) Ui.busy(q.btn, false, null);
        if (q.btn != null) q.btn.setText("重新提交");
    }

    /**
     * Branches are checked in order: options first, then blanks, then subjective. The first that
     * applies decides.
     */
    private String validate(Question q) {
        // 选择题：至少选一个，单选只能选一个
        if (q.opts.size() > 0) {
            if (q.sel.isEmpty()) return "先选一个选项";
            // Only types 2 and 3 may send more than one choice.
            if (!isMulti(q.type) && q.sel.size() > 1) return "单选只能选一个";
            return "";
        }
        if (q.blanks > 0) {
            // Checks only that at least one blank has text, not that every blank does.
            if (q.blankVals.isEmpty()) return "填空还有没填的";
            return "";
        }
        // 主观题：文字或图片至少一样
        if ("5".equals(q.type)) {
            if (q.text.length() == 0 && q.pics.isEmpty()) return "主观题写点内容或传图";
            return "";
        }
        // Reached for types with no options and no blanks other than subjective.
        return "该题型（" + q.typeName + "）App 内暂不支持，请到网页端作答";
    }

    /**
     * Builds the JSON by hand. Example: cid "123", id "p9", sel [B] gives
     * {"classroom_id":123,"problem_id":"p9","answer":["B"]}.
     */
    private String applyBody(Question q) {
        StringBuilder b = new StringBuilder();
        b.append("{\"classroom_id\":").append(cidNum()).append(",\"problem_id\":\"").append(esc(q.id)).append('"');

        if (q.opts.size() > 0) {
            // 单选/多选一律数组
            b.append(",\"answer\":[");
            // Choices are sent in the order they were picked, not in option order.
            for (int i = 0; i < q.sel.size(); i++) {
                if (i > 0) b.append(',');
                b.append('"').append(esc(q.sel.get(i))).append('"');
            }
            b.append(']');
        } else if (q.blanks > 0) {
            b.append(",\"answers\":{");
            java.util.List<String> keys = new ArrayList<>(q.blankVals.keySet());
            // Keys are sorted as strings before writing answers.
            Collections.sort(keys);
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) b.append(',');
                b.append('"').append(esc(keys.get(i))).append("\":\"")
                        .append(esc(q.blankVals.get(keys.get(i)))).append('"');
            }
            b.append('}');
        } else if ("5".equals(q.type)) {
            // Each uploaded URL is sent as both pic and thumb.
            b.append(",\"answer\":{\"content\":\"").append(esc(q.text)).append("\",\"pics\":[");
            for (int i = 0; i < q.pics.size(); i++) {
                if (i > 0) b.append(',');
                String val = q.pics.get(i);
                b.append("{\"pic\":\"").append(esc(val)).append("\",\"thumb\":\"")
                        .append(esc(val)).append("\"}");
            }
            b.append("],\"audios\":[],\"attachments\":{\"filelist\":[]}}");
        }
        return b.append('}').toString();
    }

    /** 纯数字的课堂 id 按数字写入 JSON，否则按字符串。 */
    private String cidNum() {
        String t = cid.trim();
        return t.matches("\\d+") ? t : "\"" + esc(t) + "\"";
    }

    private boolean isMulti(String type) {
        // Types 2 and 3 toggle selections in pick and may send several letters.
        return "2".equals(type) || "3".equals(type); // 投票按多选处理
    }

    /**
     * Default names for types 1 to 5. Anything else gets a generic name.
     */
    private static String typeName(String type) {
        if ("1".equals(type)) return "单选题";
        if ("2".equals(type)) return "多选题";
        if ("3".equals(type)) return "投票";
        if ("4".equals(type)) return "填空题";
        if ("5".equals(type)) return "主观题";
        return "题目";
    }

    // ── 小工具 ──

    /** HTML 解不出来时的逃生口：原始数据一键进剪贴板，贴出来就是诊断材料。 */
    private void copyRaw() {
        try {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            // The raw reply is cut to its first 12000 characters before copying.
            cm.setPrimaryClip(ClipData.newPlainText("ykt-hw", rawJson.length() > 12000 ? rawJson.substring(0, 12000) : rawJson));
            Ui.toast(activity, "原始数据已复制");
        } catch (Exception e) {
            Ui.toast(activity, "复制失败");
        }
    }

    /**
     * Error dialog. Its copy button copies the raw problem list, not the body text shown.
     */
    private void told(String title, String body) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("知道了", null)
                .setNeutralButton("复制详情", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) { copyRaw(); }
                })
                .show();
    }

    private static String trim(double d) {
        // Values within 0.001 of a whole number print as integers. Example: 3.0 and 2.9996 give
        // "3", while 2.5 stays "2.5".
        return Math.abs(d - Math.rint(d)) < 0.001 ? String.valueOf(Math.round(d)) : String.valueOf(d);
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are escaped first, so backslashes added for quotes and newlines are not
        // doubled. Carriage returns are dropped.
        s = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
        // Tab and the other control characters go as unicode escapes, or the JSON is invalid.
        for (char c = 0; c < 0x20; c++) s = s.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
        return s;
    }

    private static String clip(String s) {
        if (s == null) return "";
        // Keeps the first 300 characters and appends an ellipsis when the text is longer.
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /**
     * Kept as a local shorthand for the shared id conversion used by parse.
     */
    private static String idOf(Object o) { return Ykt.idOf(o); }

    /** 填空输入框内容同步到 blankVals，清空即移除该空。 */
    private class BlankWatcher implements TextWatcher {
        private final Question q;
        private final String key;
        BlankWatcher(Question q, String key) { this.q = q; this.key = key; }
        /**
         * Trimmed text is stored under this blank's key. Emptied boxes are removed, so validate
         * and applyBody see only filled blanks.
         */
        @Override public void afterTextChanged(Editable s) {
            String v = s.toString().trim();
            if (v.length() == 0) q.blankVals.remove(key);
            else q.blankVals.put(key, v);
        }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
    }
}
