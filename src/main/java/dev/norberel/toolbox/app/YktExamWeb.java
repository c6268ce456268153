/*
 * Sends HTTP requests through a hidden WebView so that cookies set while loading a login page go
 * out with in-page fetch calls. login readies the view and loads the login URL in phase 1. When
 * that page finishes, or after 20 seconds, phase 2 reports the cookie and loads a blank page at
 * the host origin. When the blank page finishes, phase 3 drains queued calls after 500ms. call
 * queues work until phase 3. fire injects a script whose result returns through Bridge, or a
 * 25-second timer fails it. All state is static, so there is a single channel, and teardown resets
 * it.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 在一个隐藏的 WebView 里登录考试系统，再用页面内的 fetch 带同域 Cookie 发请求。
 */
public class YktExamWeb {
    /**
     * Takes an id, method, path, and URL-encoded body and referrer. It decodes the body and
     * referrer, sends a same-origin fetch with JSON and client headers, and reports status, final
     * URL and text to the bridge's done. Any rejection goes to error as a string.
     */
    private static final String JS_CALL = "(function(id,method,path,enc,ref){var opt={method:method,credentials:'same-origin',headers:{'content-type':'application/json','xtbz':'cloud','x-client':'web'}};if(ref&&ref.length){opt.referrer=decodeURIComponent(ref);}if(enc&&enc.length){opt.body=decodeURIComponent(enc);}fetch(path,opt).then(function(r){return r.text().then(function(t){window.YktExamBridge.done(id,r.status,r.url,t);});}).catch(function(e){window.YktExamBridge.error(id,''+e);});})";
    private static WebView web;
    private static FrameLayout holder;
    private static String curHost = "";
    /**
     * Phase: 0 is fresh, 1 is the login page loading, 2 is the blank host page loading, and 3 is
     * ready for requests.
     */
    private static int phase;
    private static Runnable loginDone;
    private static Activity host;
    /**
     * The counter makes ids "e0", "e1" and so on, which key pending.
     */
    private static int seq;

    public interface Cb {
        void ok(String body);
        void fail(String msg);
    }

    /**
     * A callback leaves pending through the bridge, the timeout or teardown, whichever comes
     * first. The later ones find nothing and do nothing.
     */
    private static final Map<String, Cb> pending = new HashMap<String, Cb>();
    private static final LinkedList<Task> queue = new LinkedList<Task>();

    private static class Task {
        final String method, path, body, ref;
        final Cb cb;
        Task(String m, String p, String b, String r, Cb c) {
            method = m; path = p; body = b; ref = r; cb = c;
        }
    }

    private static void ensure(Activity a, String examHost) {
        // The WebView is reused only for the same host and activity while it is still attached.
        // Otherwise it is rebuilt, and callbacks still pending get a fail.
        if (web != null && examHost.equals(curHost) && web.getParent() != null && host == a) return;
        // teardown with true fails every pending callback before the old view is destroyed.
        teardown();
        curHost = examHost;
        phase = 0;
        host = a;

        web = new WebView(a);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The bridge name must match the window.YktExamBridge calls inside JS_CALL.
        web.addJavascriptInterface(new Bridge(), "YktExamBridge");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                super.onPageFinished(v, url);
                if (phase == 1) {
                    Log.i("YktExamWeb", "login finished " + url + " cookieLen=" + cookie().length());
                    phase = 2;
                    // loginDone is taken and nulled before it runs, so the 20-second timer's check
                    // fails and the callback runs only once.
                    Runnable d = loginDone;
                    loginDone = null;
                    // 把空页面加载到 host origin，让 JS 的 fetch 能带上同域 cookie
                    v.loadDataWithBaseURL(curHost + "/",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>",
                        "text/html", "UTF-8", null);
                    if (d != null) d.run();
                } else if (phase == 2) {
                    phase = 3;
                    Log.i("YktExamWeb", "host ready");
                    // The web == v check makes a delayed drain from a replaced WebView do nothing.
                    v.postDelayed(new Runnable() { public void run() { if (web == v) drain(); } }, 500);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels every navigation the page itself starts, so the view
                // stays on the page that was loaded.
                return true;  // 禁止跳转
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return true;  // 禁止跳转
            }
            @Override
            public void onReceivedError(WebView v, int c, String d, String u) {
                Log.w("YktExamWeb", "pageError " + c + " " + d + " " + u);
            }
        });

        // 以 1x1、几乎透明的方式挂到 DecorView 上
        holder = new FrameLayout(a);
        // At 1x1 pixel and alpha 0.01, attached to the decor view, the WebView sits in the window
        // without being visibly shown.
        holder.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        holder.setX(0); holder.setY(0); holder.setAlpha(0.01f);
        holder.addView(web, new FrameLayout.LayoutParams(1, 1));
        ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
        root.addView(holder);
    }

    private static void teardown() {
        teardown(true);
    }

    /** 释放通道。只允许当前 host 释放。 */
    public static void release(Activity a) {
        // A call from any other activity is ignored. Callbacks still pending are dropped without a
        // fail.
        if (host == a) teardown(false);
    }

    private static void teardown(boolean failPending) {
        if (web != null) {
            if (failPending) {
                for (Cb cb : pending.values()) {
                    try { cb.fail("考试通道重建，请求作废"); } catch (Exception e) {}
                }
            }
            pending.clear();
            queue.clear();
            if (holder != null) {
                ViewGroup p = (ViewGroup) holder.getParent();
                if (p != null) p.removeView(holder);
            }
            // The holder is removed from the view tree before the WebView is destroyed.
            web.destroy();
            web = null;
            holder = null;
        }
        host = null;
        loginDone = null;
        phase = 0;
    }

    // ───── 登录 ─────
    public static void login(final Activity a, final String examHost, final String loginUrl,
                             final Cb cb) {
        // WebView must be used on the UI thread, so the whole login runs there.
        a.runOnUiThread(new Runnable() { public void run() {
            ensure(a, examHost);
            phase = 1;
            final Runnable done = loginDone = new Runnable() { public void run() {
                String c = cookie();
                // Counts '=' in the cookie string, and any name=value pair counts as success. For
                // example, "a=1; b=2" gives 2, and the whole string goes to ok.
                int eq = 0;
                for (int i = 0; i < c.length(); i++) if (c.charAt(i) == '=') eq++;
                if (eq > 0) cb.ok(c);
                else cb.fail("登录考试系统没拿到 Cookie，登录票可能过期");
            }};
            // 20 秒内 onPageFinished 没来就按登录结束处理
            web.postDelayed(new Runnable() { public void run() {
                // Acts only if onPageFinished has not already taken this login's loginDone; a later
                // login's is left to its own page and timer.
                if (phase == 1 && loginDone == done) {
                    Runnable d = loginDone;
                    loginDone = null;
                    phase = 2;
                    web.loadDataWithBaseURL(curHost + "/",
                        "<!DOCTYPE html><html><body></body></html>",
                        "text/html", "UTF-8", null);
                    d.run();
                }
            }}, 20000);
            // The page is loaded only after the timeout is posted, so a slow page is still
            // bounded.
            web.loadUrl(loginUrl);
        }});
    }

    // ───── 请求 ─────
    public static void call(final Activity a, final String method, final String path,
                            final String body, final String ref, final Cb cb) {
        a.runOnUiThread(new Runnable() { public void run() {
            // Fails when there is no channel or when the caller is not the activity that owns it.
            if (web == null || host != a) { cb.fail("考试通道没就绪，先调 login()"); return; }
            // Calls made before phase 3 wait in order in queue until drain fires them.
            if (phase < 3) {
                queue.add(new Task(method, path, body, ref, cb));
                return;
            }
            fire(method, path, body, ref, cb);
        }});
    }

    private static void drain() {
        while (!queue.isEmpty()) {
            Task t = queue.poll();
            fire(t.method, t.path, t.body, t.ref, t.cb);
        }
    }

    private static void fire(final String method, final String path, String body, String ref,
                             final Cb cb) {
        final String id = "e" + (seq++);
        if (cb != null) pending.put(id, cb);

        String enc = "";
        if (body != null) {
            // Replacing + with %20 lets decodeURIComponent in the script restore spaces: "a b"
            // becomes "a+b", then "a%20b". If encoding fails, the body is empty and the script
            // sends none.
            try { enc = URLEncoder.encode(body, "UTF-8").replace("+", "%20"); }
            catch (Exception e) { enc = ""; }
        }
        String refEnc = "";
        if (ref != null) {
            try { refEnc = URLEncoder.encode(ref, "UTF-8").replace("+", "%20"); }
            catch (Exception e) {}
        }

        // id, method and path go between single quotes as they are. Only the body and referrer are
        // encoded.
        String js = JS_CALL + "('" + id + "','" + method + "','" + path + "','" + enc + "','" + refEnc + "');";

        Log.i("YktExamWeb", "fire " + method + " " + path);
        web.evaluateJavascript(js, null);
        // After 25 seconds, a callback still in pending is failed with a timeout. If the bridge
        // already answered, removal finds nothing.
        web.postDelayed(new Runnable() {
            public void run() {
                Cb c = pending.remove(id);
                if (c != null) { Log.w("YktExamWeb", "timeout " + id); c.fail("请求超时"); }
            }
        }, 25000);
    }

    public static String cookie() {
        if (curHost.length() == 0) return "";
        // Empty until a host is set, and also empty when the cookie manager has nothing for that
        // host.
        String c = CookieManager.getInstance().getCookie(curHost);
        return c != null ? c : "";
    }

    // ───── JS Bridge ─────
    private static class Bridge {
        @JavascriptInterface
        public void done(final String id, final int status, final String url, final String text) {
            // JavascriptInterface methods run on a WebView background thread, so the result hops
            // to the owner's UI thread. host is read once because teardown can null it.
            final Activity h = host;
            if (h == null) return;
            h.runOnUiThread(new Runnable() { public void run() {
                Cb c = pending.remove(id);
                Log.i("YktExamWeb", "done " + id + " status=" + status + " body=" + (text == null ? "" : text.substring(0, Math.min(text.length(), 300))));
                if (c == null) return;
                // A status of 400 or above fails with, for example, "HTTP 404". Redirects are
                // followed by fetch, so lower statuses reach ok with the body text.
                if (status >= 400) { c.fail("HTTP " + status); return; }
                c.ok(text);
            }});
        }

        @JavascriptInterface
        public void error(final String id, final String msg) {
            final Activity h = host;
            if (h == null) return;
            h.runOnUiThread(new Runnable() { public void run() {
                Cb c = pending.remove(id);
                if (c != null) c.fail(msg);
            }});
        }
    }
}
