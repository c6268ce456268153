/*
 * Looks up the slide image URLs of a lesson by chaining remote calls through Ykt, where each step
 * falls back to the next one when it yields nothing. fetch enters step, which makes one review
 * call per candidate lesson id until one gives a timeline or a presentation id. nextPpt then
 * requests that presentation's slices, and nextReplay falls back to the review timeline or to a
 * replay call. One logs list is passed through every step and copied into the Result handed to the
 * callback. The extraction helpers search loosely shaped JSON trees, scoring lists by key names
 * and by per-item fields.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** 课件抓取级联：课堂回顾→课件分片/课堂详情→时间轴/课堂回放。 */
public class YktSlides {

    // 字段名候选（键名不固定，逐个尝试）
    private static final String[] COVER_KEYS = {"cover", "coveralt", "cover_alt", "thumbnail",
            "img", "image", "imageurl", "image_url", "coverurl", "cover_url", "url", "src", "path"};
    /**
     * In both arrays the order is the priority: the first key with a usable value wins, so earlier
     * names shadow later ones on the same object.
     */
    private static final String[] INDEX_KEYS = {"index", "si", "page", "pageno", "page_no", "order", "seq"};

    /**
     * This class only ever calls ok on this callback. Every failure and every empty outcome
     * arrives as a Result with no urls, and the logs record which steps failed.
     */
    public interface Cb { void fail(String msg); void ok(Result r); }

    /**
     * fromTimeline is true whenever the urls come from the review or replay timeline, even when a
     * failed replay leaves them empty. rawBody keeps up to 400 characters of a response body for
     * diagnosis, and it is empty when the slices produced the urls.
     */
    public static class Result {
        public List<String> urls = new ArrayList<>();
        public boolean fromTimeline;
        public List<String> logs = new ArrayList<>();
        public String rawBody = "";
        public boolean isEmpty() { return urls.isEmpty(); }
    }

    public static void fetch(Activity a, List<String> cands, Cb cb) {
        // The cascade starts at the first candidate with no lesson id, no presentation id and no
        // timeline.
        step(a, cands, 0, null, null, new ArrayList<>(), new ArrayList<>(), "", cb);
    }

    // 级联：①课堂回顾(遍历候选LessonId) → ②课件分片/课堂详情 → ③时间轴 → ④课堂回放 → ⑤空
    private static void step(final Activity a, final List<String> cands, final int idx, final String lessonIn,
                             final String pidIn, final List<String> tlIn, final List<String> logsIn,
                             final String rawIn, final Cb cb) {
        // Each candidate gets one review call, and its callback either recurses with idx + 1 or
        // leaves for nextPpt, so candidates are tried strictly one after another.
        if (idx < cands.size()) {
            final String cand = cands.get(idx);
            Ykt.review(a, cand, new Ykt.Cb() {
                public void ok(Object data) {
                    Map<String, Object> d = dataOf(data);
                    List<String> tl = extractTimeline(d);
                    String pid = findPresentationId(d, cands);
                    logsIn.add("课堂回顾 #" + (idx + 1) + " · " + tl.size() + " 页 · " + (pid == null ? "无课件ID" : "课件ID已取到"));
                    // A candidate counts as a hit if it gives either a timeline or a presentation
                    // id. With neither, the next candidate is tried, carrying this response's
                    // snippet forward.
                    if (tl.isEmpty() && pid == null) { step(a, cands, idx + 1, lessonIn, pidIn, tlIn, logsIn, snippet(data, rawIn), cb); return; }
                    // The review timeline tl travels along as a fallback and is only used if the
                    // slices return nothing.
                    nextPpt(a, cands, cand, pid, tl, logsIn, rawIn, cb);
                }
                public void fail(String m) { logsIn.add("课堂回顾 #" + (idx + 1) + " 失败：" + m); step(a, cands, idx + 1, lessonIn, pidIn, tlIn, logsIn, rawIn, cb); }
            });
            return;
        }
        if (lessonIn != null) {
            Ykt.lessonAfter(a, cands.get(0), new Ykt.Cb() {
                public void ok(Object data) {
                    List<String> u = extractSlides(dataOf(data));
                    logsIn.add("课堂详情 · " + u.size() + " 页");
                    if (!u.isEmpty()) { done(u, false, logsIn, "", cb); return; }
                    nextReplay(a, cands, lessonIn, tlIn, logsIn, rawIn, cb);
                }
                public void fail(String m) { logsIn.add("课堂详情失败：" + m); nextReplay(a, cands, lessonIn, tlIn, logsIn, rawIn, cb); }
            });
            return;
        }
        // When the candidates run out and lessonIn is null, the callback gets a Result with no urls,
        // only the logs and the last raw snippet.
        Result r = new Result(); r.logs.addAll(logsIn); r.rawBody = rawIn; cb.ok(r);
    }

    private static void nextPpt(final Activity a, final List<String> cands, final String lessonId,
                                String pid, final List<String> tl, final List<String> logsIn,
                                final String rawIn, final Cb cb) {
        // Without a presentation id no slice request can be made, so the timeline and replay stage
        // follows directly.
        if (pid == null) { nextReplay(a, cands, lessonId, tl, logsIn, rawIn, cb); return; }
        Ykt.ppt(a, lessonId, pid, new Ykt.Cb() {
            public void ok(Object data) {
                List<String> u = extractSlides(dataOf(data));
                logsIn.add("课件分片 · " + u.size() + " 页");
                // Slice urls take priority over the review timeline even when both exist.
                if (!u.isEmpty()) { done(u, false, logsIn, "", cb); return; }
                nextReplay(a, cands, lessonId, tl, logsIn, snippet(data, rawIn), cb);
            }
            public void fail(String m) { logsIn.add("课件分片失败：" + m); nextReplay(a, cands, lessonId, tl, logsIn, rawIn, cb); }
        });
    }

    private static void nextReplay(final Activity a, final List<String> cands, final String lessonId,
                                   final List<String> tl, final List<String> logsIn,
                                   final String rawIn, final Cb cb) {
        // A non-empty review timeline ends the cascade without making a replay call.
        if (!tl.isEmpty()) { done(tl, true, logsIn, rawIn, cb); return; }
        Ykt.replay(a, lessonId, new Ykt.Cb() {
            public void ok(Object data) {
                List<String> t = extractTimeline(dataOf(data));
                logsIn.add("课堂回放 · " + t.size() + " 页");
                // The replay result is final whether or not it has pages: zero pages still gives a
                // Result with fromTimeline set.
                done(t, true, logsIn, snippet(data, rawIn), cb);
            }
            public void fail(String m) { logsIn.add("课堂回放失败：" + m); done(new ArrayList<>(), true, logsIn, rawIn, cb); }
        });
    }

    /**
     * addAll copies the elements into the Result's own lists, so later changes to the cascade's
     * lists do not reach it.
     */
    private static void done(List<String> urls, boolean tl, List<String> logs, String raw, Cb cb) {
        Result r = new Result(); r.urls.addAll(urls); r.fromTimeline = tl; r.logs.addAll(logs); r.rawBody = raw; cb.ok(r);
    }

    /**
     * Unwraps the "data" member of a response object and converts it with Net.Json.obj.
     */
    private static Map<String, Object> dataOf(Object res) { return Net.Json.obj(Net.Json.obj(res).get("data")); }

    /**
     * For example, a 1000-character body keeps only its first 400 characters, and null data gives
     * an empty string.
     */
    private static String snippet(Object data, String raw) {
        String s = data == null ? "" : String.valueOf(data);
        return s.length() > 400 ? s.substring(0, 400) : s;
    }

    // —— 课件候选列表提取 —— //

    private static class Candidate { List<Object> items; int score; boolean loose; }

    static String normalizeUrl(String s) {
        s = s == null ? "" : s.trim();
        if (s.startsWith("//")) return "https:" + s;
        if (s.startsWith("/")) return "https://changjiang.yuketang.cn" + s;
        if (s.startsWith("http://")) return s.replaceFirst("http://", "https://");
        return s;
    }

    /**
     * Only a String containing "/" counts. For {"cover":"abc","url":"/p/1.png"} the cover value is
     * skipped and "/p/1.png" is returned.
     */
    private static String coverOf(Map<String, Object> o) {
        for (String k : COVER_KEYS) {
            Object v = o.get(k); // 试多个候选字段，取含 "/" 的 URL
            if (v instanceof String && ((String) v).contains("/")) return (String) v;
        }
        return null;
    }

    /**
     * Only Long values count, so an index held as a String, an Integer or a Double is ignored and
     * the next key is tried.
     */
    private static Long indexOf(Map<String, Object> o) {
        for (String k : INDEX_KEYS) {
            Object v = o.get(k);
            if (v instanceof Long) return (Long) v;
        }
        return null;
    }

    /**
     * Records every list of at least two maps that looks like a slide list, together with a score.
     * from is the sum of the key-name boosts on the path to the list, and depth stops at 8 levels.
     */
    private static void collect(Object node, int depth, int from, List<Candidate> out) {
        if (depth > 8) return;
        if (node instanceof List) {
            List<Object> list = (List<Object>) node;
            int objCount = 0; for (Object e : list) if (e instanceof Map) objCount++;
            // Lists with fewer than two maps never become candidates, but their elements are still
            // searched below.
            if (objCount >= 2) {
                int covered = 0, indexed = 0, looseUrls = 0;
                for (Object e : list) {
                    if (!(e instanceof Map)) continue;
                    Map<String, Object> o = Net.Json.obj(e);
                    if (coverOf(o) != null) covered++;
                    if (indexOf(o) != null) indexed++;
                    Object u = o.get("url"), s = o.get("src");
                    if ((u instanceof String && indexOf(o) != null) || (s instanceof String && indexOf(o) != null)) looseUrls++;
                }
                // Example: five items with covers under a "slides" key score 5*10 + 1000 = 1050. A
                // loose list of three url+index items under no boosted key scores only 3. The
                // third branch is reached only with exactly one cover, scoring 10 + from.
                if (covered >= 2) { Candidate c = new Candidate(); c.items = list; c.score = covered * 10 + from; out.add(c); }
                else if (looseUrls >= 2) { Candidate c = new Candidate(); c.items = list; c.score = looseUrls + from; c.loose = true; out.add(c); }
                else if (indexed >= 2 && covered >= 1) { Candidate c = new Candidate(); c.items = list; c.score = covered * 10 + from; out.add(c); }
            }
            // The search continues inside a list even after recording it, so nested lists can also
            // become candidates.
            for (Object e : list) collect(e, depth + 1, from, out);
        } else if (node instanceof Map) {
            for (Map.Entry<String, Object> en : ((Map<String, Object>) node).entrySet()) {
                String k = en.getKey().toLowerCase(); int boost = 0;
                // Boosts add up along the path: a "slides" list inside a "pages" map gets 1800.
                if (k.equals("slides") || k.equals("slide") || k.equals("slidelist") || k.equals("coverlist")) boost = 1000;
                else if (k.equals("pages") || k.equals("presentationlist")) boost = 800;
                collect(en.getValue(), depth + 1, from + boost, out);
            }
        }
    }

    public static List<String> extractSlides(Object data) {
        List<Candidate> cands = new ArrayList<>();
        collect(data, 0, 0, cands);
        // Sorts by descending score. Collections.sort is stable, so ties keep the order in which
        // collect found them.
        Collections.sort(cands, new Comparator<Candidate>() { public int compare(Candidate x, Candidate y) { return y.score - x.score; } });
        for (Candidate c : cands) {
            TreeMap<Long, String> byIndex = new TreeMap<>();
            List<String> flat = new ArrayList<>();
            int indexed = 0;
            for (Object it : c.items) {
                Map<String, Object> o = Net.Json.obj(it);
                String url = c.loose ? looseUrl(o) : coverOf(o);
                if (url == null) continue;
                url = normalizeUrl(url);
                Long idx = indexOf(o);
                if (idx != null) indexed++;
                if (idx != null) byIndex.put(idx, url);
                if (!flat.contains(url)) flat.add(url);
            }
            // If the number of indexed items equals the number of distinct urls, index order
            // replaces first-seen order. For example, items with indices 3, 1, 2 come out as 1, 2,
            // 3. For a repeated index the later url wins, because put overwrites.
            if (indexed == flat.size() && flat.size() > 0) flat = new ArrayList<>(byIndex.values());
            // The best-scoring candidate that yields at least one url wins. The lower ones are
            // only tried when it yields none.
            if (!flat.isEmpty()) return flat;
        }
        return new ArrayList<>();
    }

    private static String looseUrl(Map<String, Object> o) {
        Object u = o.get("url"); if (u instanceof String) return (String) u;
        Object s = o.get("src"); if (s instanceof String) return (String) s;
        return null;
    }

    // 时间轴模式：取 type 为空或 "slide" 的节点，按 si/index 排序其 cover
    public static List<String> extractTimeline(Object data) {
        TreeMap<Long, String> byIndex = new TreeMap<>();
        walk(data, 0, byIndex);
        return new ArrayList<>(byIndex.values());
    }

    /**
     * Collects cover URLs keyed by si or index across the whole tree, up to depth 10. The TreeMap
     * keeps them in ascending index order.
     */
    private static void walk(Object node, int depth, TreeMap<Long, String> byIndex) {
        if (depth > 10) return;
        if (node instanceof Map) {
            Map<String, Object> o = (Map<String, Object>) node;
            Object ty = o.get("type");
            Object cover = o.get("cover"); if (cover == null) cover = o.get("Cover");
            Object sid = o.get("si"); if (sid == null) sid = o.get("index");
            // Nodes typed other than "slide" are skipped, and so are nodes whose index is not a
            // Long.
            if (cover instanceof String && sid instanceof Long && (ty == null || "slide".equals(ty))) {
                String u = (String) cover;
                // The first cover seen for an index wins, which differs from extractSlides, where
                // a later one overwrites.
                if (u.contains("/") && !byIndex.containsKey(sid)) byIndex.put((Long) sid, normalizeUrl(u));
            }
            for (Object v : o.values()) walk(v, depth + 1, byIndex);
        } else if (node instanceof List) for (Object e : (List<?>) node) walk(e, depth + 1, byIndex);
    }

    // —— findPresentationId（按 presentation 相关字段查找课件ID）—— //
    public static String findPresentationId(Object data, List<String> candidateIds) {
        return findPid(data, candidateIds, 0);
    }

    /**
     * Checks the keys of the current map before going into its children, so a shallower id wins
     * over a deeper one. Within a map, the entry iteration order decides.
     */
    private static String findPid(Object node, List<String> cands, int depth) {
        if (depth > 8) return null;
        if (node instanceof Map) {
            Map<String, Object> o = (Map<String, Object>) node;
            for (Map.Entry<String, Object> en : o.entrySet()) {
                String lk = en.getKey().toLowerCase().replace("_", "");
                Object v = en.getValue();
                if (lk.equals("presentationid") || lk.equals("presid")) { String id = asId(v, cands); if (id != null) return id; }
                if (lk.equals("presentation") && v instanceof String) { String id = asId(v, cands); if (id != null) return id; }
                // For a nested presentation object, "id" is preferred, then "presentation_id",
                // then "presentationId".
                if (lk.equals("presentation") && v instanceof Map) { Map<String, Object> p = (Map<String, Object>) v; String id = asId(p.get("id") != null ? p.get("id") : (p.get("presentation_id") != null ? p.get("presentation_id") : p.get("presentationId")), cands); if (id != null) return id; }
            }
            for (Object v : o.values()) { String id = findPid(v, cands, depth + 1); if (id != null) return id; }
        } else if (node instanceof List) {
            for (Object e : (List<?>) node) { String id = findPid(e, cands, depth + 1); if (id != null) return id; }
        }
        return null;
    }

    /**
     * Accepts only strings of at least 10 ASCII digits that are not one of the candidate lesson
     * ids. A Long such as 1234567890123 passes via String.valueOf, while "12345" or "abc1234567"
     * gives null.
     */
    private static String asId(Object v, List<String> cands) {
        String s = v == null ? "" : String.valueOf(v);
        if (s.length() < 10) return null;
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i); if (ch < '0' || ch > '9') return null; }
        return cands.contains(s) ? null : s;
    }
}
