/*
 * Imitates the app's server and avatar host in memory: start registers two handlers with World,
 * and each API request is routed under a lock on the class. route reads the query, JSON body,
 * bearer token and numeric path segments, then picks a case from the method and the path with
 * numbers replaced by "#". Fail becomes an {"error": msg} reply with its code, and other runtime
 * exceptions become 400. Users, tokens, teachers and courses, reviews, reports, feedback and
 * notifications live in static maps that share one id counter, and now() gives strictly increasing
 * times.
 */
package dev.norberel.toolbox.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's server, https://api.example (every endpoint the app calls), and for
 * https://avatars.example, which serves the avatar that /api/me/avatar stored. State in memory. The first
 * admin is the user who registers with the nickname of the setting admin.nickname (world.properties).
 */
public final class AppServer {
    private AppServer() {}

    /** An error reply: non-2xx with {"error": msg}. */
    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static final class User {
        long id, seq, created, avatarVer;
        String nick, pass, mime;
        byte[] avatar;
        double bonus;
        boolean admin, active;
        final Map<String, Item> data = new LinkedHashMap<>(); // /api/data rows by key
    }
    /** A teacher or a course. */
    private static final class Target {
        long id, createdBy, created, mergedInto;
        boolean course;
        String name, subject = "", scoreParts = "", majors = "";
        Long hours;
        final List<Subject> subjects = new ArrayList<>();
    }
    private static final class Subject { long id, createdBy; String name; }
    private static final class Review {
        long id, user, created, updated;
        Target target;
        int rating;
        String body;
        final Set<Long> likes = new LinkedHashSet<>();
        final List<Post> replies = new ArrayList<>();
    }
    /** A reply to a review or to a feedback. */
    private static final class Post { long id, user, created; String body; boolean fromUser; }
    private static final class Report { long id, user, review, created; String reason; boolean scored, handled; }
    private static final class Feedback {
        long id, user, created;
        String body;
        boolean scored, closed;
        final List<Post> replies = new ArrayList<>();
    }
    /** A notification to user `to` about an action of user `actor`. */
    private static final class Note { long to, actor, created, teacher, course, review, feedback; String src, body, reviewBody, place; }
    private static final class Item { String kind, key, value; long rev, updatedAt, storedAt; boolean deleted; }

    private static final long DAY = 86400000L;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final Map<Long, User> users = new LinkedHashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final Map<Long, Target> targets = new LinkedHashMap<>();
    private static final Map<Long, Review> reviews = new LinkedHashMap<>();
    private static final Map<Long, Report> reports = new LinkedHashMap<>();
    private static final Map<Long, Feedback> feedback = new LinkedHashMap<>();
    private static final List<Note> notes = new ArrayList<>();
    private static final Set<String> pings = new HashSet<>(); // "uid day platform"
    private static long lastId, lastSeq, lastTime;

    static void start() {
        World.serve("api.example", AppServer::api);
        World.serve("avatars.example", AppServer::avatar);
    }

    /** The bodies of all feedback received (wishes and crash reports too), oldest first. */
    public static synchronized List<String> feedback() {
        List<String> out = new ArrayList<>();
        for (Feedback f : feedback.values()) out.add(f.body);
        return out;
    }

    // ---- avatars.example: GET /api/avatar/{uid}?v= ----

    private static void avatar(HttpExchange x) throws IOException {
        Matcher m = Pattern.compile("^/api/avatar/(\\d+)$").matcher(x.getRequestURI().getPath());
        byte[] img = null;
        String mime = null;
        synchronized (AppServer.class) {
            User u = m.find() ? users.get(Long.parseLong(m.group(1))) : null;
            if (u != null) { img = u.avatar; mime = u.mime; }
        }
        if (img == null) World.send(x, 404, "text/plain; charset=utf-8", "没有头像".getBytes(StandardCharsets.UTF_8));
        else World.send(x, 200, mime, img);
    }

    // ---- api.example ----

    private static void api(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            synchronized (AppServer.class) { out = route(x); }
        } catch (Fail f) {
            code = f.code;
            out = o("error", f.getMessage());
        } catch (RuntimeException e) { // a body that is not the JSON asked for
            e.printStackTrace();
            code = 400;
            out = o("error", "请求格式不对");
        }
        World.send(x, code, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Object route(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        // the JVM's HttpURLConnection cannot send PATCH, so Net sends it as POST with this header
        if ("POST".equals(method) && "PATCH".equalsIgnoreCase(x.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) method = "PATCH";
        String path = x.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String rq = x.getRequestURI().getRawQuery();
        if (rq != null) for (String kv : rq.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        String text = World.text(x);
        Map<String, Object> b = text.trim().isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(text);
        List<Long> ids = new ArrayList<>();
        Matcher im = Pattern.compile("/(\\d+)").matcher(path);
        while (im.find()) ids.add(Long.parseLong(im.group(1)));
        long id = ids.isEmpty() ? 0 : ids.get(0);
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Long uid = tokens.get(token);
        User me = uid == null ? null : users.get(uid); // public GETs answer an unknown token anonymously
        boolean course = path.startsWith("/api/course");

        switch (method + " " + path.replaceAll("/\\d+", "/#")) {
            // auth
            case "POST /api/auth/register": return register(b);
            case "POST /api/auth/login": {
                for (User u : users.values()) {
                    if (u.nick.equals(str(b, "nickname")) && u.pass.equals(b.get("password"))) return session(u);
                }
                throw new Fail(400, "昵称或密码不对");
            }
            case "POST /api/auth/logout": tokens.remove(token); return ok();
            // me
            case "GET /api/me": {
                User u = need(me);
                return o("user", userJson(u), "reviews", myReviews(u, false), "course_reviews", myReviews(u, true));
            }
            case "POST /api/me/profile": need(me).nick = freeNick(str(b, "nickname"), me); return o("user", userJson(me));
            case "POST /api/me/password": {
                if (!need(me).pass.equals(b.get("old"))) throw new Fail(400, "当前密码不对");
                me.pass = password(b, "new", 6);
                return ok();
            }
            case "POST /api/me/avatar": {
                byte[] img = Base64.getDecoder().decode(str(b, "data"));
                if (img.length > 1 << 20) throw new Fail(413, "头像太大了");
                need(me).avatar = img;
                me.mime = b.get("mime") == null ? "image/jpeg" : str(b, "mime");
                return o("ver", ++me.avatarVer);
            }
            // users (admin)
            case "GET /api/users": {
                admin(me);
                List<Object> out = new ArrayList<>();
                for (User u : users.values()) {
                    out.add(o("id", u.id, "nickname", u.nick, "is_admin", u.admin, "seq", u.seq, "created_at", u.created,
                            "status", "active", "banned", false));
                }
                return o("users", out);
            }
            case "POST /api/users/#/password": admin(me); user(id).pass = password(b, "password", 8); return ok();
            case "DELETE /api/users/#": {
                if (admin(me).id == id) throw new Fail(400, "不能删除自己");
                deleteUser(user(id));
                return ok();
            }
            // teachers and courses
            case "GET /api/teachers":
            case "GET /api/courses": return o(course ? "courses" : "teachers", list(course, q.get("sort"), me));
            case "GET /api/teachers/#":
            case "GET /api/courses/#": return detail(find(id, course), "time".equals(q.get("sort")), me);
            case "POST /api/teachers":
            case "POST /api/courses": {
                Target t = new Target();
                t.course = course;
                t.createdBy = need(me).id;
                edit(t, b, me);
                t.id = id();
                t.created = now();
                targets.put(t.id, t);
                return o("id", t.id, "name", t.name, "message", "已添加");
            }
            case "PATCH /api/teachers/#":
            case "PATCH /api/courses/#": {
                Target t = find(id, course);
                if (!need(me).admin && t.createdBy != me.id) throw new Fail(403, "只有添加者或管理员能修改");
                edit(t, b, me);
                return ok();
            }
            case "DELETE /api/teachers/#":
            case "DELETE /api/courses/#": {
                admin(me);
                Target t = find(id, course);
                for (Review r : reviewsOf(t)) drop(r);
                targets.remove(t.id);
                return ok();
            }
            case "POST /api/teachers/#/subjects": {
                need(me);
                Target t = find(id, false);
                String name = str(b, "name");
                if (name.isEmpty()) throw new Fail(400, "科目名不能为空");
                if (subject(t, name) != null) throw new Fail(409, "已经有这个科目了");
                Subject s = addSubject(t, name, me);
                return o("id", s.id, "name", s.name);
            }
            case "DELETE /api/teachers/#/subjects/#": {
                need(me);
                Target t = find(id, false);
                Subject s = null;
                for (Subject each : t.subjects) if (each.id == ids.get(1)) s = each;
                if (s == null) throw new Fail(404, "这个科目不存在");
                if (!me.admin && t.createdBy != me.id && s.createdBy != me.id) throw new Fail(403, "只有添加者或管理员能删");
                t.subjects.remove(s);
                return ok();
            }
            case "POST /api/teachers/#/merge": return merge(admin(me), find(id, false), lng(b, "absorb_id"));
            case "POST /api/courses/import": return importCourses(admin(me), str(b, "text"));
            // reviews, likes, replies
            case "POST /api/reviews":
            case "POST /api/course-reviews": return review(need(me), find(lng(b, course ? "course_id" : "teacher_id"), course), b);
            case "DELETE /api/reviews/#":
            case "DELETE /api/course-reviews/#": {
                Review r = review(id, course);
                if (!need(me).admin && r.user != me.id) throw new Fail(403, "只能删除自己的评价");
                drop(r);
                return ok();
            }
            case "POST /api/reviews/#/like":
            case "POST /api/course-reviews/#/like": {
                need(me);
                Review r = review(id, course);
                boolean liked = r.likes.add(me.id);
                if (!liked) r.likes.remove(me.id);
                else note(r.user, me, course ? "lc" : "lt", "", r, 0);
                return o("liked", liked ? 1 : 0, "likes", r.likes.size());
            }
            case "POST /api/replies":
            case "POST /api/course-replies": {
                need(me);
                Review r = review(lng(b, "review_id"), course);
                Post p = post(me, str(b, "body"), false);
                r.replies.add(p);
                note(r.user, me, course ? "c" : "t", p.body, r, 0);
                return o("id", p.id);
            }
            // reports
            case "POST /api/reports": {
                need(me);
                Report p = new Report();
                p.review = review(lng(b, "review_id"), false).id;
                p.reason = str(b, "reason");
                if (p.reason.isEmpty()) throw new Fail(400, "请写明举报理由");
                p.id = id();
                p.user = me.id;
                p.created = now();
                reports.put(p.id, p);
                return ok();
            }
            case "GET /api/reports": {
                admin(me);
                List<Object> out = new ArrayList<>();
                for (Report p : reports.values()) {
                    if (p.handled) continue;
                    Review r = reviews.get(p.review);
                    out.add(o("id", p.id, "user_id", p.user, "reporter", nick(p.user), "created_at", p.created,
                            "teacher_name", r == null ? null : r.target.name, "review_body", r == null ? null : r.body,
                            "reason", p.reason, "scored", p.scored ? 1 : 0, "review_id", p.review,
                            "teacher_id", r == null ? 0 : r.target.id));
                }
                return o("reports", out);
            }
            case "DELETE /api/reports/#": admin(me); report(id).handled = true; return ok();
            // feedback
            case "POST /api/feedback": {
                need(me);
                Feedback f = new Feedback();
                f.body = str(b, "body");
                if (f.body.isEmpty()) throw new Fail(400, "内容不能为空");
                f.id = id();
                f.user = me.id;
                f.created = now();
                feedback.put(f.id, f);
                return o("id", f.id);
            }
            case "GET /api/feedback": {
                admin(me);
                List<Object> out = new ArrayList<>();
                for (Feedback f : feedback.values()) {
                    if (f.closed) continue;
                    List<Object> rs = new ArrayList<>();
                    for (Post p : f.replies) {
                        rs.add(o("from_user", p.fromUser, "nickname", nick(p.user), "body", p.body, "created_at", p.created));
                    }
                    out.add(o("id", f.id, "user_id", f.user, "nickname", nick(f.user), "seq", users.containsKey(f.user) ? users.get(f.user).seq : 0,
                            "body", f.body, "created_at", f.created, "scored", f.scored ? 1 : 0, "replies", rs));
                }
                return o("feedback", out);
            }
            case "POST /api/feedback/#/reply": {
                Feedback f = feedback(id);
                if (!need(me).admin && f.user != me.id) throw new Fail(403, "只能回复自己的反馈");
                if (f.closed) throw new Fail(409, "这条反馈已关闭");
                Post p = post(me, str(b, "body"), f.user == me.id);
                f.replies.add(p);
                if (!p.fromUser) note(f.user, me, "fr", p.body, null, f.id);
                return o("id", p.id);
            }
            case "DELETE /api/feedback/#": admin(me); feedback(id).closed = true; return ok();
            // bonus and contribution
            case "POST /api/bonus": return bonus(admin(me), str(b, "kind"), lng(b, "id"), ((Number) b.get("points")).doubleValue());
            case "GET /api/contribution": return o("contribution", contribution(need(me)));
            case "GET /api/contribution/rank": {
                List<User> us = new ArrayList<>(users.values());
                us.sort(Comparator.comparingDouble(u -> -score(u)));
                List<Object> out = new ArrayList<>();
                for (User u : us.subList(0, Math.min(10, us.size()))) {
                    Map<String, Object> c = contribution(u);
                    c.put("id", u.id);
                    c.put("nickname", u.nick);
                    out.add(c);
                }
                return o("list", out, "me", me == null ? 0 : me.id);
            }
            // notifications, badge, counts
            case "GET /api/notifications": {
                need(me);
                List<Object> out = new ArrayList<>();
                for (int i = notes.size() - 1; i >= 0 && out.size() < 100; i--) {
                    Note n = notes.get(i);
                    if (n.to != me.id) continue;
                    Feedback f = feedback.get(n.feedback);
                    out.add(o("src", n.src, "created_at", n.created, "nickname", nick(n.actor),
                            "seq", users.containsKey(n.actor) ? users.get(n.actor).seq : 0, "body", n.body,
                            "review_body", n.reviewBody, "place", n.place, "teacher_id", n.teacher, "course_id", n.course,
                            "review_id", n.review, "feedback_id", n.feedback, "fb_closed", f != null && f.closed ? 1 : 0));
                }
                return o("items", out);
            }
            case "GET /api/badge": {
                admin(me);
                int fb = 0, rp = 0;
                for (Feedback f : feedback.values()) {
                    if (!f.closed && (f.replies.isEmpty() || f.replies.get(f.replies.size() - 1).fromUser)) fb++;
                }
                for (Report p : reports.values()) if (!p.handled) rp++;
                return o("feedback", fb, "reports", rp);
            }
            case "GET /api/counts": return o("teachers", live(false).size(), "courses", live(true).size());
            // stats
            case "POST /api/stats/ping": {
                need(me).active = true;
                pings.add(me.id + " " + LocalDate.now(ZONE) + " " + (b.get("platform") == null ? "app" : str(b, "platform")));
                return ok();
            }
            case "GET /api/stats/overview": return overview(admin(me));
            // experiment data sync
            case "GET /api/data": {
                need(me);
                long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : 0;
                long server = now();
                List<Object> out = new ArrayList<>();
                for (Item it : me.data.values()) if (it.storedAt > since && it.storedAt <= server) out.add(itemJson(it));
                return o("ok", true, "server_time", server, "items", out);
            }
            case "PUT /api/data": {
                need(me);
                List<Object> out = new ArrayList<>();
                for (Object o : (List<Object>) b.get("items")) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    String key = str(m, "key");
                    Item it = me.data.get(key);
                    if (it == null || lng(m, "updated_at") >= it.updatedAt) { // the latest edit wins
                        it = new Item();
                        it.kind = str(m, "kind");
                        it.key = key;
                        it.value = m.get("value") instanceof String ? (String) m.get("value") : Json.write(m.get("value"));
                        it.rev = lng(m, "rev");
                        it.updatedAt = lng(m, "updated_at");
                        it.deleted = Boolean.TRUE.equals(m.get("deleted"));
                        it.storedAt = now();
                        me.data.put(key, it);
                    }
                    out.add(itemJson(it));
                }
                return o("ok", true, "server_time", now(), "items", out);
            }
            default: throw new Fail(404, "没有这个接口");
        }
    }

    // ---- accounts ----

    private static Object register(Map<String, Object> b) {
        User u = new User();
        u.nick = freeNick(str(b, "nickname"), null);
        u.pass = password(b, "password", 6);
        u.id = id();
        u.seq = ++lastSeq;
        u.created = now();
        u.admin = u.nick.equals(World.setting("admin.nickname"));
        users.put(u.id, u);
        return session(u);
    }

    private static Object session(User u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.id);
        u.active = true;
        return o("token", t, "user", userJson(u));
    }

    private static Map<String, Object> userJson(User u) {
        return o("id", u.id, "nickname", u.nick, "is_admin", u.admin, "seq", u.seq, "avatar_ver", u.avatarVer, "created_at", u.created);
    }

    /** A trimmed nickname of 2–16 characters that no other user has. */
    private static String freeNick(String nick, User self) {
        if (nick.length() < 2 || nick.length() > 16) throw new Fail(400, "昵称要 2–16 个字");
        for (User u : users.values()) if (u != self && u.nick.equals(nick)) throw new Fail(409, "昵称已被占用");
        return nick;
    }

    private static String password(Map<String, Object> b, String k, int min) {
        Object p = b.get(k);
        if (!(p instanceof String) || ((String) p).trim().length() < min) throw new Fail(400, "密码至少 " + min + " 位");
        return (String) p;
    }

    private static User need(User me) {
        if (me == null) throw new Fail(401, "请先登录");
        return me;
    }

    private static User admin(User me) {
        if (!need(me).admin) throw new Fail(403, "需要管理员权限");
        return me;
    }

    private static User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "用户不存在");
        return u;
    }

    private static String nick(long uid) {
        User u = users.get(uid);
        return u == null ? null : u.nick;
    }

    /** Removes the user with their tokens, reviews, replies, likes and data; their feedback and reports stay, with user 0. */
    private static void deleteUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(v -> v == u.id);
        for (Review r : new ArrayList<>(reviews.values())) {
            if (r.user == u.id) { drop(r); continue; }
            r.likes.remove(u.id);
            r.replies.removeIf(p -> p.user == u.id);
        }
        for (Feedback f : feedback.values()) if (f.user == u.id) f.user = 0;
        for (Report p : reports.values()) if (p.user == u.id) p.user = 0;
        notes.removeIf(n -> n.to == u.id);
    }

    private static List<Object> myReviews(User u, boolean course) {
        List<Object> out = new ArrayList<>();
        for (Review r : reviews.values()) {
            if (r.user != u.id || r.target.course != course) continue;
            out.add(0, o("id", r.id, course ? "course_id" : "teacher_id", r.target.id, course ? "course_name" : "teacher_name", r.target.name,
                    "body", r.body, "rating", r.rating, "status", "approved", "created_at", r.created, "updated_at", edited(r)));
        }
        return out;
    }

    // ---- teachers and courses ----

    private static List<Target> live(boolean course) {
        List<Target> out = new ArrayList<>();
        for (Target t : targets.values()) if (t.course == course && t.mergedInto == 0) out.add(t);
        return out;
    }

    /** The teacher or course of this id (a merged teacher gives the one it went into). */
    private static Target find(long id, boolean course) {
        Target t = targets.get(id);
        while (t != null && t.mergedInto > 0) t = targets.get(t.mergedInto);
        if (t == null || t.course != course) throw new Fail(404, course ? "这门课不存在" : "这位老师不存在");
        return t;
    }

    private static List<Review> reviewsOf(Target t) {
        List<Review> out = new ArrayList<>();
        for (Review r : reviews.values()) if (r.target == t) out.add(r);
        return out;
    }

    /** The mean rating rounded to 1 decimal, or null with no review. */
    private static Double avg(List<Review> rs) {
        if (rs.isEmpty()) return null;
        double sum = 0;
        for (Review r : rs) sum += r.rating;
        return Math.round(sum / rs.size() * 10) / 10.0;
    }

    private static List<Object> list(boolean course, String sort, User me) {
        List<Target> ts = live(course);
        Map<Target, List<Review>> rs = new HashMap<>();
        for (Target t : ts) rs.put(t, reviewsOf(t));
        // avg (the default): rated first, then by average, then by count
        Comparator<Target> byAvg = Comparator.comparing((Target t) -> rs.get(t).isEmpty())
                .thenComparingDouble(t -> rs.get(t).isEmpty() ? 0 : -avg(rs.get(t)))
                .thenComparingInt(t -> -rs.get(t).size());
        if ("count".equals(sort)) ts.sort(Comparator.comparingInt(t -> -rs.get(t).size()));
        else if ("new".equals(sort)) ts.sort(Comparator.comparingLong(t -> -t.created));
        else if ("mine".equals(sort) && me != null) {
            ts.sort(Comparator.comparing((Target t) -> rs.get(t).stream().anyMatch(r -> r.user == me.id)).thenComparing(byAvg));
        } else ts.sort(byAvg);
        List<Object> out = new ArrayList<>();
        for (Target t : ts) {
            Map<String, Object> m = targetJson(t);
            m.put("avg", avg(rs.get(t)));
            m.put("n", rs.get(t).size());
            out.add(m);
        }
        return out;
    }

    private static Map<String, Object> targetJson(Target t) {
        if (t.course) {
            return o("id", t.id, "name", t.name, "hours", t.hours, "score_parts", t.scoreParts, "majors", t.majors, "created_by", t.createdBy);
        }
        List<Object> subs = new ArrayList<>();
        for (Subject s : t.subjects) subs.add(o("id", s.id, "name", s.name, "created_by", s.createdBy));
        return o("id", t.id, "name", t.name, "subject", t.subject, "subjects", subs, "created_by", t.createdBy);
    }

    private static Object detail(Target t, boolean byTime, User me) {
        List<Review> rs = reviewsOf(t);
        if (byTime) rs.sort(Comparator.comparingLong(r -> -Math.max(r.updated, r.created)));
        else rs.sort(Comparator.comparingInt((Review r) -> -r.likes.size()).thenComparingInt(r -> -r.replies.size())
                .thenComparingLong(r -> -r.created));
        Map<String, Object> dist = new LinkedHashMap<>();
        for (int s = 1; s <= 5; s++) dist.put(String.valueOf(s), 0);
        List<Object> out = new ArrayList<>();
        for (Review r : rs) {
            dist.put(String.valueOf(r.rating), (Integer) dist.get(String.valueOf(r.rating)) + 1);
            User a = users.get(r.user);
            List<Object> reps = new ArrayList<>();
            for (Post p : r.replies) {
                User pa = users.get(p.user);
                reps.add(o("user_id", p.user, "nickname", pa.nick, "avatar_ver", pa.avatarVer, "body", p.body, "created_at", p.created));
            }
            out.add(o("id", r.id, "user_id", r.user, "nickname", a.nick, "seq", a.seq, "avatar_ver", a.avatarVer,
                    "rating", r.rating, "body", r.body, "created_at", r.created, "updated_at", edited(r),
                    "likes", r.likes.size(), "liked", me != null && r.likes.contains(me.id) ? 1 : 0, "replies", reps));
        }
        return o(t.course ? "course" : "teacher", targetJson(t), "average", avg(rs), "rating_count", rs.size(),
                "distribution", dist, "reviews", out);
    }

    /** Sets the fields of the add and edit forms. */
    private static void edit(Target t, Map<String, Object> b, User me) {
        String name = str(b, "name");
        if (name.length() < 2) throw new Fail(400, t.course ? "课程名至少 2 个字" : "姓名至少 2 个字");
        if (!t.course) {
            t.name = name;
            t.subject = str(b, "subject");
            // the main subject is also a subject row, so that the subject chips keep it
            if (!t.subject.isEmpty() && subject(t, t.subject) == null) addSubject(t, t.subject, me);
            return;
        }
        for (Target o : live(true)) if (o != t && o.name.equals(name)) throw new Fail(409, "已经有这门课了");
        Object h = b.get("hours");
        if (h != null && (((Number) h).longValue() < 1 || ((Number) h).longValue() > 300)) throw new Fail(400, "课时填 1-300 的整数");
        t.name = name;
        t.hours = h == null ? null : ((Number) h).longValue();
        t.scoreParts = str(b, "score_parts");
        t.majors = str(b, "majors");
    }

    private static Subject subject(Target t, String name) {
        for (Subject s : t.subjects) if (s.name.equals(name)) return s;
        return null;
    }

    private static Subject addSubject(Target t, String name, User me) {
        Subject s = new Subject();
        s.id = id();
        s.name = name;
        s.createdBy = me.id;
        t.subjects.add(s);
        return s;
    }

    /** Moves the reviews of teacher absorbId onto keep; one user's two reviews become one. */
    private static Object merge(User me, Target keep, long absorbId) {
        if (absorbId == keep.id) throw new Fail(400, "不能和自己合并");
        Target ab = targets.get(absorbId);
        if (ab == null || ab.course || ab.mergedInto > 0) throw new Fail(404, "这位老师不存在");
        int moved = 0, merged = 0;
        for (Review r : reviewsOf(ab)) {
            Review k = null;
            for (Review o : reviewsOf(keep)) if (o.user == r.user) k = o;
            if (k == null) { r.target = keep; moved++; continue; }
            k.body = k.body.isEmpty() ? r.body : r.body.isEmpty() ? k.body : k.body + "\n" + r.body;
            if (Math.max(r.updated, r.created) > Math.max(k.updated, k.created)) k.rating = r.rating;
            k.likes.addAll(r.likes);
            k.replies.addAll(r.replies);
            k.replies.sort(Comparator.comparingLong(p -> p.created));
            k.updated = now();
            for (Report p : reports.values()) if (p.review == r.id) p.review = k.id;
            for (Note n : notes) if (n.review == r.id) n.review = k.id;
            reviews.remove(r.id);
            merged++;
        }
        for (Subject s : ab.subjects) if (subject(keep, s.name) == null) keep.subjects.add(s);
        ab.mergedInto = keep.id;
        return o("moved", moved, "merged", merged);
    }

    private static Object importCourses(User me, String text) {
        List<String> lines = new ArrayList<>();
        for (String l : text.split("\n")) if (!l.trim().isEmpty()) lines.add(l.trim());
        if (lines.size() > 300) throw new Fail(400, "一次最多 300 门");
        int created = 0, skipped = 0, invalid = 0;
        for (String name : lines) {
            if (name.length() < 2 || name.length() > 50) { invalid++; continue; }
            boolean dup = false;
            for (Target o : live(true)) dup |= o.name.equals(name); // also those made by earlier lines
            if (dup) { skipped++; continue; }
            Target t = new Target();
            t.course = true;
            t.name = name;
            t.createdBy = me.id;
            t.id = id();
            t.created = now();
            targets.put(t.id, t);
            created++;
        }
        return o("created", created, "skipped", skipped, "invalid", invalid);
    }

    // ---- reviews ----

    private static Review review(long id, boolean course) {
        Review r = reviews.get(id);
        if (r == null || r.target.course != course) throw new Fail(404, "这条评价不存在");
        return r;
    }

    /** Writes the user's one review of t, or overwrites it. */
    private static Object review(User me, Target t, Map<String, Object> b) {
        int rating = (int) lng(b, "rating");
        String body = str(b, "body");
        if (rating < 1 || rating > 5) throw new Fail(400, "评分要在 1–5 之间");
        if (body.length() > 0 && body.length() < 5) throw new Fail(400, "至少写 5 个字，或者只打分");
        if (body.length() > 2000) throw new Fail(400, "评价最多 2000 字");
        Review r = null;
        for (Review o : reviewsOf(t)) if (o.user == me.id) r = o;
        boolean fresh = r == null;
        if (fresh) {
            r = new Review();
            r.id = id();
            r.user = me.id;
            r.target = t;
            r.created = now();
            reviews.put(r.id, r);
        } else {
            r.updated = now();
        }
        r.rating = rating;
        r.body = body;
        return o("id", r.id, "message", fresh ? "已发表" : "已更新");
    }

    private static Long edited(Review r) {
        return r.updated == 0 ? null : r.updated;
    }

    /** Deletes a review with its replies, likes, reports and notifications. */
    private static void drop(Review r) {
        reviews.remove(r.id);
        reports.values().removeIf(p -> p.review == r.id);
        notes.removeIf(n -> n.review == r.id);
    }

    private static Post post(User me, String body, boolean fromUser) {
        if (body.isEmpty()) throw new Fail(400, "回复不能为空");
        Post p = new Post();
        p.id = id();
        p.user = me.id;
        p.body = body;
        p.created = now();
        p.fromUser = fromUser;
        return p;
    }

    /** Tells user `to` of an action by `actor` on their review r or their feedback fid; none for one's own. */
    private static void note(long to, User actor, String src, String body, Review r, long fid) {
        if (to == actor.id || to == 0) return;
        Note n = new Note();
        n.to = to;
        n.actor = actor.id;
        n.created = now();
        n.src = src;
        n.body = body;
        if (r != null) {
            n.reviewBody = r.body;
            n.place = r.target.name;
            n.review = r.id;
            if (r.target.course) n.course = r.target.id; else n.teacher = r.target.id;
        } else {
            n.reviewBody = feedback.get(fid).body;
            n.place = "意见反馈";
            n.feedback = fid;
        }
        notes.add(n);
    }

    // ---- feedback, reports, bonus, contribution ----

    private static Feedback feedback(long id) {
        Feedback f = feedback.get(id);
        if (f == null) throw new Fail(404, "这条反馈不存在");
        return f;
    }

    private static Report report(long id) {
        Report p = reports.get(id);
        if (p == null) throw new Fail(404, "这条举报不存在");
        return p;
    }

    /** Credits the author of a feedback (or wish) or a report, once per entry. */
    private static Object bonus(User me, String kind, long id, double points) {
        if (points <= 0) throw new Fail(400, "分数要大于 0");
        boolean report = "report".equals(kind);
        Feedback f = report ? null : feedback(id);
        Report p = report ? report(id) : null;
        if (report ? p.scored : f.scored) throw new Fail(409, "这条已经加过分了");
        User author = users.get(report ? p.user : f.user);
        if (author == null) throw new Fail(400, "作者已注销");
        author.bonus += points;
        if (report) p.scored = true; else f.scored = true;
        return ok();
    }

    private static Map<String, Object> contribution(User u) {
        long days = (now() - u.created) / DAY + 1, rs = 0, adds = 0;
        for (Review r : reviews.values()) if (r.user == u.id) rs++;
        for (Target t : targets.values()) if (t.createdBy == u.id) adds++;
        return o("score", days + 1.5 * rs + adds + u.bonus, "days", days, "reviews", rs, "adds", adds, "bonus", u.bonus);
    }

    private static double score(User u) {
        return (Double) contribution(u).get("score");
    }

    private static Object overview(User me) {
        Map<String, Set<String>> byDay = new HashMap<>(); // day -> users
        Set<String> app = new HashSet<>(), web = new HashSet<>();
        String today = LocalDate.now(ZONE).toString();
        for (String p : pings) {
            String[] f = p.split(" ");
            byDay.computeIfAbsent(f[1], d -> new HashSet<>()).add(f[0]);
            if (f[1].equals(today)) ("web".equals(f[2]) ? web : app).add(f[0]);
        }
        Set<String> month = new HashSet<>();
        List<Object> days = new ArrayList<>();
        for (int i = 29; i >= 0; i--) {
            String d = LocalDate.now(ZONE).minusDays(i).toString();
            Set<String> us = byDay.getOrDefault(d, new HashSet<>());
            month.addAll(us);
            days.add(o("day", d, "dau", us.size()));
        }
        int active = 0;
        for (User u : users.values()) if (u.active) active++;
        Set<String> all = new HashSet<>(app);
        all.addAll(web);
        return o("today", o("app", app.size(), "web", web.size(), "all", all.size()),
                "users", o("total", users.size(), "active", active), "active30", month.size(), "days", days);
    }

    private static Map<String, Object> itemJson(Item it) {
        return o("kind", it.kind, "key", it.key, "value", it.value, "rev", it.rev, "updated_at", it.updatedAt, "deleted", it.deleted);
    }

    // ---- small helpers ----

    private static long id() { return ++lastId; }

    /** Epoch ms, strictly increasing, so that times order events and a sync's server_time splits them. */
    private static long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static Map<String, Object> ok() { return o("ok", true); }

    /** A JSON object from key, value pairs. */
    private static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A string field, trimmed; "" when missing. */
    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static long lng(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }
}
