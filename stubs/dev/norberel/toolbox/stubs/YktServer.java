/*
 * Answers three loopback hosts (the platform, the exam host and the captcha script) from ykt.json,
 * which load() reads once and indexes in IDX by kind-prefixed id. Each request runs under the
 * class lock, so handlers share the maps and the underscore fields (_answer, _used, _cache,
 * _started, _submitted) they write onto the loaded objects. Times in the data are minutes counted
 * from load, which at() turns into epoch milliseconds. Sign-in needs a captcha ticket for sms_send
 * and another for sms_login, since each call consumes one; after that, API calls need the
 * sessionid cookie and, for POST, a matching x-csrftoken header. An exam needs gen_token, then the
 * exam host's /login with that one-use token, then start_paper before answer_problem and
 * submit_paper. Stored answers and hand-in scores are also written to system properties for tests
 * to read.
 */
package dev.norberel.toolbox.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for 长江雨课堂 (changjiang.yuketang.cn), the exam host that its gen_token hands out
 * (examination.xuetangx.com) and Tencent's captcha script (turing.captcha.qcloud.com): three
 * loopback servers (ports from hosts.properties) with one user's classrooms, lessons and slides,
 * homework, a paper and exams, read from stubs/ykt.json. Sign-in: the captcha script hands out a
 * ticket, sms_send makes a code and prints it, sms_login checks both and sets sessionid and
 * csrftoken. Answers are stored, scored and handed in; uploads are kept and served; slide, cover,
 * avatar and question images are plain placeholders made on the fly (a lesson's "missing" slide is
 * 404). State lives in memory.
 * Paths: those of Ykt; the quiz submit paths and the exam host's routes are the app's own
 * (YktQuiz, YktExam).
 */
public final class YktServer {
    static final String ORIGIN = "https://changjiang.yuketang.cn";
    static final String EXAM_HOST = "https://examination.xuetangx.com";
    private static final String API = "/v2/api/web";
    private static final String HTML = "text/html; charset=utf-8";
    private static final SecureRandom RND = new SecureRandom();
    private static final int[] PALETTE = {0x4E86C6, 0x5BA878, 0xD98C4A, 0x9B6BC2, 0xC8585E, 0x4AA9B0, 0xB5A642, 0x7A8699};

    private static List<HttpServer> servers;
    private static JSONObject data;
    private static long t0;
    /** "room:", "lesson:", "leaf:", "ex:", "hw:" (homework problem), "quiz:", "exam:" + id. */
    private static final Map<String, JSONObject> IDX = new HashMap<>();
    private static final Map<String, String> TICKETS = new HashMap<>();   // captcha ticket -> randstr
    private static final Map<String, String> SESSIONS = new HashMap<>();  // sessionid -> csrftoken
    private static final Map<String, String> TOKENS = new HashMap<>();    // exam token -> exam id
    private static final Set<String> EXAM_SESSIONS = new HashSet<>();
    private static final Map<String, byte[]> UPLOADS = new HashMap<>();   // path -> bytes

    private YktServer() {}

    private interface Handler { void handle(Req r) throws Exception; }

    /** Starts the three servers once; a second call, or one from another class loader of this JVM, does nothing. */
    public static synchronized void start() {
        if (servers != null) return;
        servers = new ArrayList<>();
        try {
            load();
            servers.add(serve("changjiang.yuketang.cn", YktServer::platform));
            servers.add(serve("examination.xuetangx.com", YktServer::examHost));
            servers.add(serve("turing.captcha.qcloud.com", YktServer::captcha));
        } catch (BindException e) {
            // another Robolectric sandbox of this JVM serves these ports; what tests read is JVM-wide
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── what tests read: kept in system properties, so every class loader of the JVM sees it ──

    /** The last SMS code sent to this phone and not yet used, or null. */
    public static String lastCode(String phone) { return System.getProperty("ykt.stand-in.sms." + phone); }

    /** The last answer stored for a problem (homework, paper or exam), as JSON text, or null. */
    public static String answer(String problemId) { return System.getProperty("ykt.stand-in.answer." + problemId); }

    /** The score of a handed-in paper or exam (by quiz or exam id), or null while not handed in. */
    public static String handedIn(String id) { return System.getProperty("ykt.stand-in.handedIn." + id); }

    private static void seen(String key, Object value) {
        if (value == null) System.clearProperty("ykt.stand-in." + key);
        else System.setProperty("ykt.stand-in." + key, String.valueOf(value));
    }

    private static void load() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ykt.json")), StandardCharsets.UTF_8));
        t0 = System.currentTimeMillis();
        for (JSONObject c : list(data, "classrooms")) {
            String cid = c.getString("classroom_id");
            IDX.put("room:" + cid, c);
            for (JSONObject l : list(c, "lessons")) IDX.put("lesson:" + l.getString("lesson_id"), l);
            for (JSONObject ch : list(c, "chapters")) {
                for (JSONObject lf : list(ch, "leaves")) IDX.put("leaf:" + lf.getString("leaf_id"), lf.put("_room", cid));
            }
        }
        for (JSONObject e : list(data, "exercises")) {
            String id = e.getString("exercise_id");
            IDX.put("ex:" + id, e);
            for (JSONObject p : list(e, "problems")) IDX.put("hw:" + p.getString("problem_id"), p.put("_ex", id));
        }
        for (JSONObject q : list(data, "quizzes")) IDX.put("quiz:" + q.getString("quiz_id"), q);
        for (JSONObject e : list(data, "exams")) IDX.put("exam:" + e.getString("exam_id"), e);
    }

    private static HttpServer serve(String host, Handler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Hosts.port(host)), 0);
        s.createContext("/", x -> {
            synchronized (YktServer.class) {
                try {
                    h.handle(new Req(x));
                } catch (Exception e) {
                    e.printStackTrace();
                    x.sendResponseHeaders(500, -1);
                } finally {
                    x.close();
                }
            }
        });
        s.start();
        return s;
    }

    // ── the platform ──

    private static void platform(Req r) throws Exception {
        String p = r.path;
        Matcher gone = match(p, "/img/slide/(\\d+)/(\\d+)\\.png");
        JSONObject lesson = gone == null ? null : IDX.get("lesson:" + gone.group(1));
        if (lesson != null && lesson.optInt("missing") == Integer.parseInt(gone.group(2))) {    // gone from the platform
            r.send(404, HTML, page("长江雨课堂", "图片不存在"));
            return;
        }
        // Any other /img/ path gets a one-colour PNG chosen by the path's hash, whether or not
        // such a picture exists, where the real platform serves the actual image.
        if (p.startsWith("/img/")) { r.send(200, "image/png", placeholder(p)); return; }
        if (p.startsWith("/upload/")) {
            byte[] b = UPLOADS.get(p);
            if (b == null) r.send(404, HTML, page("长江雨课堂", "图片不存在"));
            else r.send(200, "image/" + p.substring(p.lastIndexOf('.') + 1), b);
            return;
        }
        if (!p.startsWith(API)) { r.send(404, HTML, page("长江雨课堂", "页面不存在")); return; }
        String route = p.substring(API.length());
        if (route.equals("/auth/sms_send")) { r.json(200, smsSend(r.body)); return; }
        if (route.equals("/auth/sms_login")) { r.json(200, smsLogin(r)); return; }
        String csrf = SESSIONS.get(r.cookie("sessionid"));
        if (csrf == null) { r.json(401, err(401, "登录已过期，请重新登录")); return; }
        if (r.x.getRequestMethod().equals("POST") && !csrf.equals(r.x.getRequestHeaders().getFirst("x-csrftoken"))) {
            r.json(403, err(403, "CSRF 校验失败"));
            return;
        }
        r.json(200, api(route, r));
    }

    private static JSONObject api(String route, Req r) throws Exception {
        Matcher m;
        if (route.equals("/user/me")) return ok(pick(data.getJSONObject("user"), "user_id", "name", "school"));
        if (route.equals("/courses")) return courses();
        if (route.equals("/exams/upcoming")) return upcoming();
        if (route.equals("/problems/apply")) return apply(r.body);
        if (route.equals("/upload/image")) return upload(r);
        if ((m = match(route, "/classrooms/(\\d+)/logs")) != null) return logs(m.group(1));
        if ((m = match(route, "/classrooms/(\\d+)/chapters")) != null) return chapters(m.group(1));
        if ((m = match(route, "/classrooms/(\\d+)/leaf_info/(\\d+)")) != null) return leafInfo(m.group(1), m.group(2));
        if ((m = match(route, "/classrooms/(\\d+)/exam/(\\d+)/(cover|gen_token)")) != null) {
            JSONObject ex = IDX.get("exam:" + m.group(2));
            if (ex == null || !ex.getString("classroom_id").equals(m.group(1))) return err(404, "考试不存在");
            return m.group(3).equals("cover") ? cover(ex) : token(ex);
        }
        if ((m = match(route, "/lessons/(\\d+)/(review|replay|detail|presentations/(\\d+))")) != null) {
            JSONObject l = IDX.get("lesson:" + m.group(1));
            if (l == null) return err(404, "课堂不存在");
            return lesson(l, m.group(2), m.group(3));
        }
        if ((m = match(route, "/exercises/(\\d+)")) != null) return exercise(m.group(1));
        if ((m = match(route, "/quiz/(\\w+)")) != null) return quiz(m.group(1), r);
        return err(404, "接口不存在");
    }

    private static JSONObject smsSend(JSONObject b) throws JSONException {
        if (!captchaOk(b)) return err(40001, "安全验证没有通过，请重试");
        String phone = b.optString("phone");
        if (!phone.equals(data.getJSONObject("user").getString("phone"))) return err(40002, "该手机号还没有注册雨课堂");
        // The code is printed and kept in a system property for lastCode, instead of being sent as
        // a text message to the phone as the real platform does.
        String code = String.format("%06d", RND.nextInt(1000000));
        seen("sms." + phone, code);
        System.out.println("[雨课堂替身] 短信验证码 " + phone + "：" + code);
        return ok(new JSONObject());
    }

    private static JSONObject smsLogin(Req r) throws JSONException {
        JSONObject b = r.body;
        if (!captchaOk(b)) return err(40001, "安全验证没有通过，请重试");
        String phone = b.optString("phone"), code = lastCode(phone);
        if (code == null) return err(40003, "请先获取短信验证码");
        if (!code.equals(b.optString("code"))) return err(40004, "短信验证码错误，请重新输入");
        seen("sms." + phone, null);
        String sid = random(), csrf = random();
        SESSIONS.put(sid, csrf);
        r.x.getResponseHeaders().add("Set-Cookie", "sessionid=" + sid + "; Path=/; HttpOnly");
        r.x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + csrf + "; Path=/");
        return ok(pick(data.getJSONObject("user"), "user_id", "name"));
    }

    /** A ticket counts once, with the randstr it was handed out with. */
    private static boolean captchaOk(JSONObject b) {
        String rand = TICKETS.remove(b.optString("ticket"));
        return rand != null && rand.equals(b.optString("randstr"));
    }

    private static JSONObject courses() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : list(data, "classrooms")) {
            JSONObject t = c.getJSONObject("teacher");
            a.put(pick(c, "classroom_id", "course_id", "course_name", "class_name")
                    .put("cover", ORIGIN + "/img/cover/" + c.getString("classroom_id") + ".png")
                    .put("teacher", pick(t, "name", "user_id").put("avatar", ORIGIN + "/img/avatar/" + t.getString("user_id") + ".png")));
        }
        return ok(a);
    }

    private static JSONObject logs(String cid) throws JSONException {
        JSONObject c = IDX.get("room:" + cid);
        if (c == null) return err(404, "课堂不存在");
        JSONArray a = new JSONArray();
        for (JSONObject l : list(c, "lessons")) a.put(pick(l, "lesson_id", "type", "title").put("time_ms", at(l.getLong("time_min"))));
        return ok(a);
    }

    /** review / replay: the slides shown in class as a timeline; presentations/{pid} and detail: the whole deck. */
    private static JSONObject lesson(JSONObject l, String what, String pid) throws JSONException {
        String id = l.getString("lesson_id");
        JSONObject d = pick(l, "lesson_id", "title");
        if (what.equals("review") || what.equals("replay")) {
            if (what.equals("review") && l.has("presentation_id")) d.put("presentation_id", l.getString("presentation_id"));
            JSONArray tl = new JSONArray();
            for (int i = 1; i <= l.optInt("shown"); i++) tl.put(new JSONObject().put("type", "slide").put("si", i).put("cover", slide(id, i)));
            return ok(d.put("timeline", tl));
        }
        if (pid != null && !pid.equals(l.optString("presentation_id"))) return err(404, "课件不存在");
        JSONArray s = new JSONArray();
        for (int i = 1; i <= l.optInt("slides"); i++) s.put(new JSONObject().put("index", i).put("cover", slide(id, i)));
        return ok(d.put("slides", s));
    }

    private static String slide(String lessonId, int i) { return ORIGIN + "/img/slide/" + lessonId + "/" + i + ".png"; }

    private static JSONObject upcoming() throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject e : list(data, "exams")) {
            if (at(e.getLong("deadline_min")) < System.currentTimeMillis()) continue;
            a.put(pick(e, "exam_id", "classroom_id", "title")
                    .put("course_name", IDX.get("room:" + e.getString("classroom_id")).getString("course_name"))
                    .put("deadline_ms", at(e.getLong("deadline_min"))));
        }
        return ok(a);
    }

    private static JSONObject chapters(String cid) throws JSONException {
        JSONObject c = IDX.get("room:" + cid);
        if (c == null) return err(404, "课堂不存在");
        JSONArray a = new JSONArray();
        for (JSONObject ch : list(c, "chapters")) {
            JSONArray leaves = new JSONArray();
            for (JSONObject lf : list(ch, "leaves")) {
                JSONObject b = biz(lf);
                leaves.put(pick(lf, "leaf_id", "name", "leaf_type")
                        .put("deadline_ms", b == null ? 0 : at(b.getLong("deadline_min")))
                        .put("assessed", b != null && b.optBoolean("_submitted")));
            }
            a.put(pick(ch, "name").put("leaves", leaves));
        }
        return ok(a);
    }

    /** The homework, paper or exam a leaf stands for. */
    private static JSONObject biz(JSONObject leaf) {
        for (String kind : new String[]{"ex:", "quiz:", "exam:"}) {
            JSONObject b = IDX.get(kind + leaf.optString("biz_id"));
            if (b != null) return b;
        }
        return null;
    }

    private static JSONObject leafInfo(String cid, String leafId) throws JSONException {
        JSONObject lf = IDX.get("leaf:" + leafId);
        if (lf == null || !lf.getString("_room").equals(cid)) return err(404, "节点不存在");
        JSONObject b = biz(lf);
        String sku = b != null && b.has("sku_id") ? b.getString("sku_id") : IDX.get("room:" + cid).getString("course_id");
        return ok(pick(lf, "leaf_id", "name", "leaf_type", "biz_id").put("sku_id", sku));
    }

    private static JSONObject cover(JSONObject ex) throws JSONException {
        int proctor = ex.optInt("proctor");
        return ok(pick(ex, "exam_id", "title")
                .put("start_time", at(ex.getLong("start_min")))
                .put("deadline", at(ex.getLong("deadline_min")))
                .put("result", new JSONObject().put("status", ex.optBoolean("_submitted") ? 3 : 1))
                .put("face_auth_status", new JSONObject().put("online_proctor", proctor)
                        .put("web_random_take_face_photo", 0).put("screen_capture", 0))
                .put("online_proctor", proctor));
    }

    private static JSONObject token(JSONObject ex) throws JSONException {
        String t = random();
        TOKENS.put(t, ex.getString("exam_id"));
        return ok(new JSONObject().put("token", t).put("user_id", data.getJSONObject("user").getString("user_id"))
                .put("exam_host", EXAM_HOST));
    }

    // ── homework ──

    private static JSONObject exercise(String exId) throws JSONException {
        JSONObject ex = IDX.get("ex:" + exId);
        if (ex == null) return err(404, "作业不存在");
        JSONArray a = new JSONArray();
        for (JSONObject p : list(ex, "problems")) {
            Object given = p.opt("_answer");
            JSONObject user = new JSONObject();
            if (given != null) {
                // my_answers is always there once answered: the blanks, else empty beside the answer
                boolean blanks = given instanceof JSONObject && !((JSONObject) given).has("content");
                user.put("my_answers", blanks ? given : new JSONObject());
                if (!blanks) user.put("answer", given);
            }
            a.put(pick(p, "problem_id", "content").put("user", user));
        }
        return ok(pick(ex, "exercise_id").put("problems", a));
    }

    private static JSONObject apply(JSONObject b) throws JSONException {
        String pid = b.optString("problem_id");
        JSONObject p = IDX.get("hw:" + pid);
        if (p == null) return err(404, "题目不存在");
        if (at(IDX.get("ex:" + p.getString("_ex")).getLong("deadline_min")) < System.currentTimeMillis()) {
            return err(40010, "作业已截止，不能再提交");
        }
        int used = p.optInt("_used"), tries = p.optInt("tries", 1);
        if (used >= tries) return err(40011, "这道题的作答次数已用完");
        Object given = b.has("answers") ? b.get("answers") : b.opt("answer");
        p.put("_answer", given).put("_used", used + 1);
        seen("answer." + pid, given);
        JSONObject c = p.getJSONObject("content");
        double full = c.optDouble("Score", 1);
        Double got = score(p.opt("right"), given, full, c.has("Options"));
        JSONObject d = new JSONObject().put("is_right", got != null && got == full).put("left_times", tries - used - 1);
        return ok(got == null ? d : d.put("my_score", got));
    }

    /** One answer's score; null when a teacher marks it (no key and no options). A vote scores in full. */
    private static Double score(Object right, Object given, double full, boolean options) throws JSONException {
        if (right == null) return options ? full : null;
        if (right instanceof JSONObject) {
            JSONObject key = (JSONObject) right;
            JSONObject g = given instanceof JSONObject ? (JSONObject) given : new JSONObject();
            int hit = 0;
            for (Iterator<String> it = key.keys(); it.hasNext(); ) {
                String k = it.next();
                if (plain(g.optString(k)).equals(plain(key.getString(k)))) hit++;
            }
            return full * hit / key.length();
        }
        return letters(right).equals(letters(given)) ? full : 0;
    }

    private static String plain(String s) { return s.replace(" ", "").toLowerCase(); }

    /** ["C","A"], "CA" or "A,C" -> "AC". */
    private static String letters(Object o) {
        char[] c = String.valueOf(o).toUpperCase().replaceAll("[^A-H]", "").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    private static JSONObject upload(Req r) throws JSONException {
        // JSON {classroom_id, ext, base64}
        byte[] bytes = Base64.getDecoder().decode(r.body.optString("base64"));
        String ext = r.body.optString("ext", "jpg");
        if (bytes.length == 0) return err(400, "没有收到图片");
        String path = "/upload/" + (UPLOADS.size() + 1) + "." + ext;
        UPLOADS.put(path, bytes);
        return ok(new JSONObject().put("url", ORIGIN + path));
    }

    // ── the paper (quiz) ──

    private static JSONObject quiz(String op, Req r) throws JSONException {
        JSONObject qz = IDX.get("quiz:" + r.param("quiz_id"));
        if (qz == null) return err(404, "试卷不存在");
        JSONObject cache = state(qz, "_cache");
        boolean late = at(qz.getLong("deadline_min")) < System.currentTimeMillis();
        if (op.equals("quiz_shapes")) return ok(new JSONObject().put("content", shapes(qz)));
        if (op.equals("get_result_cache")) return ok(new JSONObject().put("data", cache));   // wrapped once more
        if (qz.optBoolean("_submitted")) return err(50010, "这份试卷已交卷，不能重复提交");
        switch (op) {
            case "quiz_info":
                double total = 0;
                for (JSONObject p : list(qz, "problems")) total += p.getDouble("Score");
                return ok(pick(qz, "quiz_id", "title").put("problem_count", qz.getJSONArray("problems").length())
                        .put("total_score", total).put("deadline", at(qz.getLong("deadline_min"))));
            case "start_quiz":
                qz.put("_started", true);
                return ok(new JSONObject());
            case "cache_each":
                if (late) return err(50011, "已过截止时间，不能再作答");
                keep(cache, r.body.optJSONArray("results"), "problemID");
                return ok(new JSONObject());
            case "entire_quiz_submit":
            case "retry_quiz_submit":
                if (late) return err(50011, "已过截止时间，不能交卷");
                keep(cache, r.body.optJSONArray("data"), "problem_id");
                double got = 0;
                for (JSONObject p : list(qz, "problems")) {
                    Double s = score(p.opt("right"), cache.opt(p.getString("ProblemID")), p.getDouble("Score"), p.has("options"));
                    if (s != null) got += s;
                }
                qz.put("_submitted", true);
                seen("handedIn." + qz.getString("quiz_id"), got);
                return ok(new JSONObject().put("score", got));
            default:
                return err(404, "接口不存在");
        }
    }

    /** Each problem as a slide: a picture, the stem, a bullet and a line per option, and its blanks. */
    private static JSONObject shapes(JSONObject qz) throws JSONException {
        JSONArray slides = new JSONArray();
        for (JSONObject p : list(qz, "problems")) {
            JSONArray shapes = new JSONArray(), bullets = new JSONArray(), blanks = new JSONArray();
            shapes.put(shape(40, 20, 160, 90, 1).put("URL", ORIGIN + "/img/quiz/" + p.getString("ProblemID") + ".png"));
            shapes.put(shape(220, 20, 700, 90, 2).put("Paragraphs", lines(p.getString("text"))));
            JSONArray opts = p.optJSONArray("options");
            for (int i = 0; opts != null && i < opts.length(); i++) {
                int top = 140 + 80 * i;
                bullets.put(new JSONObject().put("Label", String.valueOf((char) ('A' + i)))
                        .put("Left", 60).put("Top", top).put("Width", 43.2).put("Height", 43.2));
                shapes.put(shape(120, top, 760, 44, 3).put("Paragraphs", lines(opts.getString(i))));
            }
            for (int n = 1; n <= p.optInt("blanks"); n++) blanks.put(new JSONObject().put("Num", n));
            slides.put(new JSONObject().put("Shapes", shapes)
                    .put("Problem", pick(p, "ProblemID", "Type", "Score").put("Bullets", bullets).put("Blanks", blanks)));
        }
        return new JSONObject().put("Width", 960).put("Height", 540).put("Slides", slides);
    }

    private static JSONObject shape(int left, int top, int w, int h, int z) throws JSONException {
        return new JSONObject().put("Left", left).put("Top", top).put("Width", w).put("Height", h).put("ZOrderPosition", z);
    }

    private static JSONArray lines(String text) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Lines", new JSONArray().put(new JSONObject().put("Text", text))));
    }

    // ── the exam host ──

    private static void examHost(Req r) throws Exception {
        if (r.path.equals("/login")) {
            String exam = TOKENS.remove(r.param("crypt"));
            if (exam == null || !exam.equals(r.param("exam_id"))
                    || !r.param("user_id").equals(data.getJSONObject("user").getString("user_id"))) {
                r.send(403, HTML, page("考试系统", "登录票无效或已过期"));
                return;
            }
            String sid = random();
            EXAM_SESSIONS.add(sid);
            r.x.getResponseHeaders().add("Set-Cookie", "exam_sid=" + sid + "; Path=/; HttpOnly");
            r.send(200, HTML, page("考试系统", "登录成功"));
            return;
        }
        if (!EXAM_SESSIONS.contains(r.cookie("exam_sid"))) { r.json(401, err(401, "请先登录考试系统")); return; }
        Matcher m = match(r.path, "/exam_room/(\\w+)");
        JSONObject ex = m == null ? null : IDX.get("exam:" + r.param("exam_id"));
        if (ex == null) { r.json(404, err(404, "考试不存在")); return; }
        r.json(200, examRoom(m.group(1), ex, r));
    }

    private static JSONObject examRoom(String op, JSONObject ex, Req r) throws JSONException {
        JSONObject cache = state(ex, "_cache");
        long now = System.currentTimeMillis();
        boolean started = ex.optBoolean("_started");
        if (op.equals("cache_results")) {
            JSONArray a = new JSONArray();
            for (Iterator<String> it = cache.keys(); it.hasNext(); ) {
                String pid = it.next();
                a.put(new JSONObject().put("problem_id", pid).put("result", cache.get(pid)));
            }
            return ok(new JSONObject().put("results", a));
        }
        if (ex.optBoolean("_submitted")) return err(50020, "已交卷，不能再作答");
        if (!op.equals("show_paper") && at(ex.getLong("deadline_min")) < now) return err(50022, "考试已结束");
        switch (op) {
            case "show_paper":
                JSONArray groups = new JSONArray();
                for (JSONObject sec : started ? list(ex, "sections") : new ArrayList<JSONObject>()) {
                    JSONArray ps = new JSONArray();
                    for (JSONObject p : list(sec, "problems")) {
                        JSONObject c = new JSONObject(p.toString());
                        c.remove("right");
                        ps.put(c);
                    }
                    groups.put(pick(sec, "title").put("problems", ps));
                }
                return ok(pick(ex, "title").put("has_problem_dict", true).put("problems", groups));
            case "start_paper":
                if (at(ex.getLong("start_min")) > now) return err(50021, "考试未开始");
                ex.put("_started", true);
                return ok(new JSONObject());
            case "answer_problem":
                if (!started) return err(50023, "试卷尚未生成");
                keep(cache, r.body.optJSONArray("results"), "problem_id");
                return ok(new JSONObject());
            case "submit_paper":
                if (!started) return err(50023, "试卷尚未生成");
                double got = 0;
                for (JSONObject sec : list(ex, "sections")) {
                    for (JSONObject p : list(sec, "problems")) {
                        Double s = score(p.opt("right"), cache.opt(p.getString("ProblemID")), p.getDouble("Score"), p.has("Options"));
                        if (s != null) got += s;
                    }
                }
                ex.put("_submitted", true);
                seen("handedIn." + ex.getString("exam_id"), got);
                return ok(new JSONObject().put("score", got));
            default:
                return err(404, "接口不存在");
        }
    }

    // ── the captcha script ──

    private static void captcha(Req r) throws IOException {
        if (!r.path.equals("/TCaptcha.js")) { r.send(404, HTML, page("TCaptcha", "404")); return; }
        // Every fetch of the script registers a fresh ticket, and the script's show() hands it to
        // the callback at once with ret 0, showing no puzzle. The real captcha makes the user
        // solve one first.
        String ticket = "tr03" + random(), rand = "@" + random().substring(0, 6);
        TICKETS.put(ticket, rand);
        r.send(200, "application/javascript; charset=utf-8", ("window.TencentCaptcha=function(appId,cb){this.show=function(){"
                + "cb({ret:0,ticket:'" + ticket + "',randstr:'" + rand + "',appid:appId});};};").getBytes(StandardCharsets.UTF_8));
    }

    // ── small helpers ──

    private static JSONObject ok(Object d) throws JSONException {
        return new JSONObject().put("code", 0).put("errcode", 0).put("success", true).put("msg", "").put("data", d);
    }

    private static JSONObject err(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("errcode", code).put("success", false).put("msg", msg);
    }

    private static long at(long minutes) { return t0 + minutes * 60_000L; }

    private static String random() { return new java.math.BigInteger(128, RND).toString(16); }

    private static Matcher match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : keys) if (o.has(k)) c.put(k, o.get(k));
        return c;
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static JSONObject state(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) o.put(key, new JSONObject());
        return o.getJSONObject(key);
    }

    /** Stores each {idKey, result} of a list of answers into the cache. */
    private static void keep(JSONObject cache, JSONArray items, String idKey) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String pid = it.getString(idKey);
            cache.put(pid, it.get("result"));
            seen("answer." + pid, it.get("result"));
        }
    }

    private static byte[] page(String title, String text) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>"
                + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A plain PNG in one colour taken from the path: 640x360 for a slide, 160x160 otherwise. */
    private static byte[] placeholder(String path) throws IOException {
        boolean slide = path.startsWith("/img/slide/");
        int w = slide ? 640 : 160, h = slide ? 360 : 160, rgb = PALETTE[(path.hashCode() & 0x7fffffff) % PALETTE.length];
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            for (int y = 0; y < h; y++) d.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** One request: its path, query, cookies and body (JSON when it is JSON). */
    private static final class Req {
        final HttpExchange x;
        final String path;
        final byte[] raw;
        final JSONObject body;
        final Map<String, String> query = new HashMap<>();

        Req(HttpExchange x) throws IOException {
            this.x = x;
            URI u = x.getRequestURI();
            path = u.getPath();
            if (u.getRawQuery() != null) {
                for (String kv : u.getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            raw = x.getRequestBody().readAllBytes();
            JSONObject b;
            try {
                b = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                b = new JSONObject();
            }
            body = b;
        }

        /** From the query, else from the JSON body. */
        String param(String k) { return query.containsKey(k) ? query.get(k) : body.optString(k); }

        String cookie(String name) {
            String c = x.getRequestHeaders().getFirst("Cookie");
            for (String part : c == null ? new String[0] : c.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
            }
            return "";
        }

        void json(int status, JSONObject o) throws IOException {
            send(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] b) throws IOException {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        }
    }
}
