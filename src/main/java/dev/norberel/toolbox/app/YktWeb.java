/*
 * Runs HTTP requests from a hidden WebView whose blank page has the site's origin, so the requests
 * carry that origin's cookies and CSRF token. call moves to the UI thread and builds the WebView
 * for the given activity when needed. Until the page has loaded it queues requests, and drain
 * later replays them through fire. fire injects a fetch script and stores the callback in pending
 * under a fresh id; a Bridge method or a 25-second timeout removes that entry and reports. All
 * state is static, so one activity owns the WebView at a time.
 */
package dev.norberel.toolbox.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class YktWeb {
    private static WebView web;
    private static FrameLayout holder;
    private static Activity host;
    /**
     * False from init until onPageFinished or the 8-second fallback sets it; while false, call
     * puts requests in queue.
     */
    private static boolean ready;
    /**
     * Never reset by destroy, so ids stay unique across WebView rebuilds.
     */
    private static int seq;
    /**
     * Maps request id to callback; whichever of done, error or the timeout removes the entry first
     * is the one that reports.
     */
    private static final Map<String, Cb> pending = new HashMap<>();
    private static final LinkedList<Task> queue = new LinkedList<>();

    public interface Cb { void ok(String body); void fail(String err); }

    private static class Task {
        final String method, path, body, ref; final Cb cb;
        Task(String m, String p, String b, String r, Cb c) { method = m; path = p; body = b; ref = r; cb = c; }
    }

    /**
     * Same as the six-argument form with no referrer.
     */
    public static void call(final Activity act, final String method, final String path, final String jsonBody, final Cb cb) {
        call(act, method, path, jsonBody, null, cb);
    }

    public static void call(final Activity act, final String method, final String path, final String jsonBody, final String referrer, final Cb cb) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                // A different activity rebuilds the WebView, which destroys the old one and drops
                // its queued and pending requests without calling them back.
                if (web == null || host != act) init(act);
                if (!ready) queue.add(new Task(method, path, jsonBody, referrer, cb));
                else fire(method, path, jsonBody, referrer, cb);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private static void init(Activity act) {
        destroy();
        host = act; ready = false;
        web = new WebView(act);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.addJavascriptInterface(new Bridge(), "YktBridge");
        web.setWebViewClient(new WebViewClient() {
            // Both overloads return true, so the WebView never navigates away from the blank page
            // whose origin the fetches rely on.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Keeps a repeated onPageFinished from scheduling a second drain.
                if (ready) return;
                Log.i("YktWeb", "pageFinished " + url);
                ready = true;
                // A drain left from a WebView since replaced by another activity's does nothing.
                view.postDelayed(new Runnable() { @Override public void run() { if (web == view) drain(); } }, 600);
            }
            @Override public void onReceivedError(WebView view, int code, String desc, String url) {
                Log.w("YktWeb", "pageError " + code + " " + desc + " " + url);
            }
        });
        // Nearly invisible 1x1 container so the WebView is attached to the window
        holder = new FrameLayout(act);
        holder.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        holder.setX(0);
        holder.setY(0);
        holder.setAlpha(0.01f);
        holder.addView(web, new FrameLayout.LayoutParams(1, 1));
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        decor.addView(holder);
        // The blank page gets the site as base URL so document.cookie and same-origin fetch apply
        // to that host.
        web.loadDataWithBaseURL("https://changjiang.yuketang.cn/",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body></body></html>",
                "text/html", "UTF-8", null);
        // Fallback in case onPageFinished never arrives
        final WebView w = web;
        web.postDelayed(new Runnable() { @Override public void run() { if (web == w && !ready) { ready = true; drain(); } } }, 8000);
    }

    /**
     * Runs tasks in arrival order; fire adds nothing to queue, so the loop ends.
     */
    private static void drain() {
        while (!queue.isEmpty()) { Task t = queue.poll(); fire(t.method, t.path, t.body, t.ref, t.cb); }
    }

    /**
     * Only the activity that owns the WebView can tear it down; a release from any other activity
     * is ignored.
     */
    public static void release(Activity act) {
        if (host == act) destroy();
    }

    private static void destroy() {
        if (web != null) {
            try {
                web.stopLoading();
                web.removeJavascriptInterface("YktBridge");
            } catch (Exception ignored) {}
            if (holder != null) {
                ViewGroup p = (ViewGroup) holder.getParent();
                if (p != null) p.removeView(holder);
                holder.removeAllViews();
            }
            try { web.destroy(); } catch (Exception ignored) {}
        }
        web = null; holder = null; host = null; ready = false;
        // Pending callbacks are dropped without fail being called, and their timeouts later find
        // nothing to report.
        queue.clear(); pending.clear();
    }

    // Performs a fetch inside the page origin and reports the result through the YktBridge interface
    private static final String JS_CALL =
        "(function(id,method,path,enc,ref){" +
        "var opt={method:method,credentials:'same-origin'," +
        "headers:{'content-type':'application/json','xtbz':'ykt','x-client':'app'}};" +
        "if(ref&&ref.length){opt.referrer=decodeURIComponent(ref);}" +
        "var m=document.cookie.match(/csrftoken=([^;]+)/);" +
        "if(m){opt.headers['x-csrftoken']=m[1];}" +
        "if(enc&&enc.length){opt.body=decodeURIComponent(enc);}" +
        "fetch(path,opt)" +
        ".then(function(r){return r.text().then(function(t){window.YktBridge.done(id,r.status,r.url,t);});})" +
        ".catch(function(e){window.YktBridge.error(id,''+e);});" +
        "})";

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsQuote(String v) {
        // Backslashes are escaped first so those added for quotes and line breaks are not doubled;
        // for example a'b becomes a\'b.
        return String.valueOf(v).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void fire(final String method, final String path, final String body, final String refPath, final Cb cb) {
        // The first request gets id r0, the next r1.
        final String id = "r" + (seq++);
        // With a null callback nothing is stored, so the response and the timeout are both
        // ignored.
        if (cb != null) pending.put(id, cb);
        String enc = "";
        // Percent-encoding leaves only letters, digits, a few marks and %XX, so the value needs no
        // quoting in the script. A + becomes %20 because decodeURIComponent keeps + as is: a b
        // encodes to a+b, then a%20b, and decodes back to a b. If encoding throws, the body stays
        // empty.
        if (body != null) { try { enc = URLEncoder.encode(body, "UTF-8").replace("+", "%20"); } catch (Exception ignored) {} }
        String ref = "";
        if (refPath != null) { try { ref = URLEncoder.encode(refPath, "UTF-8").replace("+", "%20"); } catch (Exception ignored) {} }
        String script = JS_CALL + "('" + id + "','" + jsQuote(method) + "','" + jsQuote(path) + "','" + enc + "','" + ref + "');";
        Log.i("YktWeb", "fire " + method + " " + path + " enc=" + enc);
        web.evaluateJavascript(script, new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) { Log.i("YktWeb", "eval-> " + v); }
        });
        // If the bridge answered first, remove returns null and this does nothing.
        web.postDelayed(new Runnable() {
            @Override public void run() {
                Cb c = pending.remove(id);
                if (c != null) { Log.w("YktWeb", "timeout " + id); c.fail("请求超时"); }
            }
        }, 25000);
    }

    private static class Bridge {
        @JavascriptInterface public void done(final String id, final int status, final String url, final String text) {
            // Bridge methods are called off the UI thread, so they move to the owning activity's
            // UI thread, and do nothing once destroy has cleared host.
            final Activity h = host;
            if (h == null) return;
            h.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Cb c = pending.remove(id);
                    Log.i("YktWeb", "done " + id + " status=" + status + " url=" + url + " body=" + text);
                    if (c == null) return;
                    // fetch resolves on any HTTP reply, so status 400 and above becomes a failure
                    // here and its body is not passed on; the final URL is only logged.
                    if (status >= 400) c.fail("HTTP " + status); else c.ok(text);
                }
            });
        }
        @JavascriptInterface public void error(final String id, final String msg) {
            final Activity h = host;
            if (h == null) return;
            h.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Cb c = pending.remove(id);
                    if (c != null) c.fail(msg);
                }
            });
        }
    }

    /**
     * Returns the site's cookies as one header-style string, or an empty string when there are
     * none.
     */
    public static String cookie() {
        String c = CookieManager.getInstance().getCookie("https://changjiang.yuketang.cn");
        return c == null ? "" : c;
    }

    /**
     * Splits a string such as a=1; b=2 at semicolons and stores each name=value pair for the site;
     * pieces with nothing before = or shorter than three characters are skipped.
     */
    public static void setCookie(String cookie) {
        if (cookie == null || cookie.length() == 0) return;
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        String[] parts = cookie.split(";");
        for (String part : parts) {
            String p = part.trim();
            if (p.length() > 2 && p.indexOf('=') > 0) {
                cm.setCookie("https://changjiang.yuketang.cn/", p);
            }
        }
        // Writes the cookies held in memory to persistent storage.
        cm.flush();
    }

    /**
     * Removes the cookies of every site, not only this one, then persists that.
     */
    public static void clearCookie() {
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();
    }
}
