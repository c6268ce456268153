package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络层：评价接口（api.example）的 JSON 请求、网页文本、下载安装包，外加 Json 小工具。
 *
 * <p>读写都在后台线程池里做；每个回调只来一次，而且总在主线程上。
 */
public final class Net {
    private Net() {}

    /** 接口地址（NetDiag 探的也是它） */
    private static final String BASE = "https://api.example";

    public interface Cb { void ok(Object data); void fail(String msg); }
    public interface CbText { void ok(String text); void fail(String msg); }
    public interface CbProgress { void on(long done, long total); }
    public interface AuthExpired { void onExpired(); }

    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static volatile Context app;
    private static volatile AuthExpired authExpired;

    /** MainActivity 最先调用；之前发出的请求照样能走，只是不处理登录过期。 */
    public static void init(Context c) { app = c.getApplicationContext(); }

    /** 登录过期的监听，只有一个，后设的顶掉先设的。 */
    public static void setAuthExpired(AuthExpired cb) { authExpired = cb; }

    /** 回主线程（一律 post，哪怕本来就在主线程） */
    private static void main(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        return c;
    }

    /**
     * 调评价接口。path 是 "/api/..."（可带查询串）；body 为 null 时不带 JSON；
     * token 非空时带 Authorization: Bearer。2xx → ok(整个回复解析后的根，空回复给空 Map)，
     * 其它 → fail(服务器的 error 文本)。
     */
    public static void call(final String method, final String path, final String body, final String token, final Cb cb) {
        IO.execute(new Runnable() { public void run() {
            Object data = null;
            String err;
            try {
                HttpURLConnection c = open(path.startsWith("http") ? path : BASE + path);
                try {
                    c.setRequestMethod(method);
                } catch (ProtocolException e) {
                    // 桌面 JVM 的 HttpURLConnection 不认 PATCH（Android 的认）：改发 POST，服务器按这个头当 PATCH
                    c.setRequestMethod("POST");
                    c.setRequestProperty("X-HTTP-Method-Override", method);
                }
                c.setRequestProperty("Accept", "application/json");
                boolean withToken = token != null && token.length() > 0;
                if (withToken) c.setRequestProperty("Authorization", "Bearer " + token);
                if (!"GET".equals(method) && !"DELETE".equals(method)) {
                    // POST 不带 body 时（点赞）发 Content-Length: 0
                    byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
                    if (body != null) c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(b.length);
                    OutputStream os = c.getOutputStream();
                    os.write(b);
                    os.close();
                }
                int code = c.getResponseCode();
                boolean ok = code >= 200 && code < 300;
                InputStream in = ok ? c.getInputStream() : c.getErrorStream();
                String text = in == null ? "" : new String(Img.read(in), "UTF-8");
                c.disconnect();
                if (ok) {
                    data = text.trim().length() == 0 ? new LinkedHashMap<String, Object>() : Json.parse(text);
                    err = data == null ? "服务器返回的数据格式不对" : null;
                } else {
                    err = Json.str(Json.obj(Json.parse(text)), "error", "");
                    if (err.length() == 0) err = "服务器出错（HTTP " + code + "）";
                    if (code == 401 && withToken) expired(token);
                }
            } catch (Exception e) {
                err = Img.describe(e);
            }
            final Object d = data;
            final String e = err;
            main(new Runnable() { public void run() {
                if (e == null) cb.ok(d); else cb.fail(e);
            } });
        } });
    }

    /**
     * 带着 token 被回 401：只有这个 token 还是当前登录的才算过期。先清 token（昵称、uid 留着），
     * 再在主线程通知一次；一串并发的 401 里只有第一个会碰上相等的 token。
     */
    private static void expired(String token) {
        Context c = app;
        if (c == null) return;
        synchronized (Net.class) {
            if (!token.equals(Account.token(c))) return;
            Account.save(c, null, null);
        }
        final AuthExpired l = authExpired;
        if (l != null) main(new Runnable() { public void run() { l.onExpired(); } });
    }

    /** GET 一个完整地址，按 UTF-8 读成文本；非 2xx → fail("HTTP n")。 */
    public static void getText(final String url, final CbText cb) {
        IO.execute(new Runnable() { public void run() {
            String text = null, err = null;
            try {
                HttpURLConnection c = open(url);
                int code = c.getResponseCode();
                if (code >= 200 && code < 300) text = new String(Img.read(c.getInputStream()), "UTF-8");
                else err = "HTTP " + code;
                c.disconnect();
            } catch (Exception e) {
                err = Img.describe(e);
            }
            post(cb, text, err);
        } });
    }

    private static void post(final CbText cb, final String text, final String err) {
        main(new Runnable() { public void run() {
            if (err == null) cb.ok(text); else cb.fail(err);
        } });
    }

    /**
     * 下载到 dest（目录不存在就建）：先写 dest.part，完整了再改名，失败不留半截文件。
     * progress（可为 null）在主线程上报，最多约每 100 ms 一次；total 不知道时是 -1。
     * 成功 ok(dest 的绝对路径)，失败 fail(简短原因)。
     */
    public static void downloadToFile(final String url, final File dest, final CbProgress progress, final CbText cb) {
        IO.execute(new Runnable() { public void run() {
            File part = new File(dest.getPath() + ".part");
            String err = null;
            try {
                HttpURLConnection c = open(url);
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                final long total = c.getContentLengthLong();
                dest.getParentFile().mkdirs();
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buf = new byte[16 * 1024];
                long done = 0, last = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (progress != null && now - last >= 100) {
                        last = now;
                        final long d = done;
                        main(new Runnable() { public void run() { progress.on(d, total); } });
                    }
                }
                out.close();
                in.close();
                c.disconnect();
                dest.delete();
                if (!part.renameTo(dest)) throw new IOException("文件保存失败");
            } catch (Exception e) {
                part.delete();
                err = Img.describe(e);
            }
            post(cb, dest.getAbsolutePath(), err);
        } });
    }

    /** 「发现新版本 → 下载安装包」：进度框 + 下载，下完进系统安装界面；不成就改用浏览器打开。 */
    public static void downloadAndInstall(final Activity a, final String url, String fileName) {
        final Ui.Dlg prog = Ui.progress(a, "正在下载", fileName);
        File dir = a.getExternalFilesDir(null);
        if (dir == null) dir = a.getCacheDir();
        final File dest = new File(new File(dir, "update"), fileName);
        downloadToFile(url, dest, new CbProgress() {
            public void on(long done, long total) { prog.set(done, total); }
        }, new CbText() {
            public void ok(String path) {
                prog.dismiss();
                try {
                    Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", dest);
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setDataAndType(uri, "application/vnd.android.package-archive");
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    a.startActivity(in);
                } catch (Exception e) {
                    browse(a, url, "安装界面打不开，请到浏览器下载");
                }
            }
            public void fail(String reason) {
                prog.dismiss();
                browse(a, url, "下载失败（" + reason + "），改用浏览器打开");
            }
        });
    }

    private static void browse(Activity a, String url, String msg) {
        Ui.toast(a, msg);
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
    }

    /**
     * JSON 小工具。parse：对象 → 可改的 LinkedHashMap，数组 → ArrayList，整数 → Long
     * （超出 long 的 → BigInteger），带小数或指数 → Double，null → Java null；
     * 不是合法 JSON（含 null、空串）返回 null，从不抛异常。
     */
    public static final class Json {
        private Json() {}

        private static final Pattern NUM = Pattern.compile("-?(?:0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

        public static Object parse(String s) {
            if (s == null) return null;
            try {
                Parser p = new Parser(s);
                Object v = p.value();
                return p.peek() < 0 ? v : null;        // 后面还有东西也算不合法
            } catch (RuntimeException | StackOverflowError e) {
                return null;
            }
        }

        /** 写成 JSON 文本（Map、List、String、Number、Boolean、null）；NaN、无穷写成 null。 */
        public static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (b.charAt(b.length() - 1) != '{') b.append(',');   // 紧跟括号的第一项前不加逗号
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                for (Object v : (List<?>) o) {
                    if (b.charAt(b.length() - 1) != '[') b.append(',');
                    write(b, v);
                }
                b.append(']');
            } else if (o instanceof Number) {
                double d = ((Number) o).doubleValue();
                b.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : o.toString());
            } else if (o == null || o instanceof Boolean) {
                b.append(o);
            } else {
                quote(b, o.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }

        /** 是 Map 就返回它，否则 null。 */
        @SuppressWarnings("unchecked")
        public static Map<String, Object> obj(Object o) {
            return o instanceof Map ? (Map<String, Object>) o : null;
        }

        /** 是 List 就返回它，否则新的空表（从不为 null）。 */
        @SuppressWarnings("unchecked")
        public static List<Object> arr(Object o) {
            return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
        }

        public static List<Object> arr(Map<String, Object> m, String k) {
            return arr(m == null ? null : m.get(k));
        }

        public static double num(Map<String, Object> m, String k, double def) {
            Object v = m == null ? null : m.get(k);
            return v instanceof Number ? ((Number) v).doubleValue() : def;
        }

        public static long lng(Map<String, Object> m, String k, long def) {
            Object v = m == null ? null : m.get(k);
            return v instanceof Number ? ((Number) v).longValue() : def;
        }

        /** 字符串原样；数字、布尔转成文本（Long 不带 .0）；没有或 null → def。 */
        public static String str(Map<String, Object> m, String k, String def) {
            Object v = m == null ? null : m.get(k);
            return v == null ? def : String.valueOf(v);
        }

        public static boolean bool(Map<String, Object> m, String k, boolean def) {
            Object v = m == null ? null : m.get(k);
            return v instanceof Boolean ? (Boolean) v : def;
        }

        /** 递归下降解析；出错抛 RuntimeException，由 parse 接住。 */
        private static final class Parser {
            private final String s;
            private int i;

            Parser(String s) { this.s = s; }

            /** 跳过空白，返回下一个字符（不取走），到头返回 -1 */
            int peek() {
                while (i < s.length() && s.charAt(i) <= ' ') i++;
                return i < s.length() ? s.charAt(i) : -1;
            }

            char next() {
                peek();
                return s.charAt(i++);
            }

            Object value() {
                char c = next();
                switch (c) {
                    case '{': {
                        Map<String, Object> m = new LinkedHashMap<>();
                        if (peek() == '}') { i++; return m; }
                        do {
                            if (next() != '"') throw bad();
                            String k = string();
                            if (next() != ':') throw bad();
                            m.put(k, value());
                        } while ((c = next()) == ',');
                        if (c != '}') throw bad();
                        return m;
                    }
                    case '[': {
                        List<Object> a = new ArrayList<>();
                        if (peek() == ']') { i++; return a; }
                        do a.add(value()); while ((c = next()) == ',');
                        if (c != ']') throw bad();
                        return a;
                    }
                    case '"': return string();
                    case 't': return word("true", Boolean.TRUE);
                    case 'f': return word("false", Boolean.FALSE);
                    case 'n': return word("null", null);
                    default: i--; return number();
                }
            }

            Object word(String w, Object v) {
                if (!s.startsWith(w, i - 1)) throw bad();
                i += w.length() - 1;
                return v;
            }

            Object number() {
                int st = i;
                while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
                String t = s.substring(st, i);
                Matcher m = NUM.matcher(t);
                if (!m.matches()) throw bad();
                if (m.group(1) != null || m.group(2) != null) return Double.valueOf(t);
                try { return Long.valueOf(t); } catch (NumberFormatException e) { return new BigInteger(t); }
            }

            String string() {
                StringBuilder b = new StringBuilder();
                for (char c; (c = s.charAt(i++)) != '"'; ) {
                    if (c < 0x20) throw bad();
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case '"': case '\\': case '/': break;
                            case 'b': c = '\b'; break;
                            case 'f': c = '\f'; break;
                            case 'n': c = '\n'; break;
                            case 'r': c = '\r'; break;
                            case 't': c = '\t'; break;
                            case 'u':
                                // 代理对（\\uD83D\\uDE00）两半各自追加，拼起来就是原字符
                                c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                                i += 4;
                                break;
                            default: throw bad();
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }

            private static RuntimeException bad() { return new IllegalArgumentException("bad json"); }
        }
    }
}
