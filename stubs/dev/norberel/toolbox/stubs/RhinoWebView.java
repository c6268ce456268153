/*
 * Each load resets the Rhino scope, so globals last for one page only. The scope is built when the
 * first script runs and holds window and self as the global object itself, the bridge objects
 * present at that moment, and the prelude's document. Unlike a real DOM, that document's
 * getElementById and createElement give a fresh inert element each time, and its querySelector
 * always gives null.
 */
package dev.norberel.toolbox.stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the system WebView (Chromium) under Robolectric, whose own shadow runs no script:
 * loadUrl / loadDataWithBaseURL fetch the page (through the host map, Hosts.local) and run its
 * &lt;script&gt;s, inline or src, in Rhino; evaluateJavascript runs there too and answers JSON. The page
 * has window, the addJavascriptInterface objects (their @JavascriptInterface methods, called as on a
 * device: later, not inside the script), document.cookie from CookieManager, and a fetch that sends
 * the cookies and stores Set-Cookie in CookieManager. The WebViewClient gets onPageStarted,
 * onReceivedError (host unreachable) and onPageFinished. Only what YktWeb, YktExamWeb, YktLogin's
 * captcha and WebPage use. Everything runs on the main looper, as posted tasks.
 * Registered in src/test/resources/robolectric.properties (shadows=).
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {
    private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern SRC = Pattern.compile("src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    // fetch, document (cookie and the few element calls the pages make) on top of Java's __fetch and __cookie
    private static final String PRELUDE = ""
            + "function __el(){return {style:{},textContent:'',scrollWidth:0,"
            + "setAttribute:function(k,v){this[k]=v;},appendChild:function(c){return c;}};}"
            + "var document={get cookie(){return __cookie();},set cookie(v){__cookie(String(v));},"
            + "getElementById:function(){return __el();},querySelector:function(){return null;},"
            + "createElement:function(){return __el();},head:__el(),body:__el(),documentElement:__el()};"
            + "function fetch(url,opt){opt=opt||{};return new Promise(function(resolve,reject){"
            + "var r=JSON.parse(__fetch(String(url),opt.method||'GET',JSON.stringify(opt.headers||{}),"
            + "opt.body==null?null:String(opt.body),opt.referrer||null));"
            + "if(r.error){reject(new TypeError(r.error));return;}"
            + "resolve({status:r.status,ok:r.status>=200&&r.status<300,url:r.url,"
            + "text:function(){return Promise.resolve(r.body);},json:function(){return Promise.resolve(JSON.parse(r.body));}});});}";

    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private ScriptableObject scope;
    private String base = "about:blank", html = "";

    @Implementation
    protected void addJavascriptInterface(Object obj, String name) {
        super.addJavascriptInterface(obj, name);
        bridges.put(name, obj);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        main.post(() -> load(url, null));
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Only baseUrl and data shape the page here: mimeType and encoding do not change how data
        // is read, which a device takes into account.
        main.post(() -> load(baseUrl == null ? "about:blank" : baseUrl, data));
    }

    /** The callback gets the result as JSON text, as on a device ("null" for undefined or an error). */
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        main.post(() -> {
            if (wasDestroyCalled()) return;
            String v = run(script, "evaluateJavascript");
            if (callback != null) callback.onReceiveValue(v);
        });
    }

    /** Taps the link of the current page whose text is {@code text}: the client may take it over, else it loads. */
    public void clickLink(String text) throws MalformedURLException {
        Matcher m = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>\\s*" + Pattern.quote(text) + "\\s*</a>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!m.find()) throw new IllegalArgumentException("no link \"" + text + "\" on " + base);
        String url = new URL(new URL(base), m.group(1)).toString();
        WebViewClient c = getWebViewClient();
        if (c == null || !c.shouldOverrideUrlLoading(view, url)) view.loadUrl(url);
    }

    private void load(String url, String data) {
        if (wasDestroyCalled()) return;
        WebViewClient c = getWebViewClient();
        if (c != null) c.onPageStarted(view, url, null);
        base = url;
        html = data == null ? "" : data;
        scope = null;
        if (data == null) {
            JSONObject r = http(url, "GET", "{}", null, null);
            // An unreachable host leaves html empty, so no script runs, yet onPageFinished still
            // follows; a device would show its own error page instead.
            if (r.has("error")) {
                if (c != null) c.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
            } else {
                html = r.optString("body");
            }
        }
        Matcher m = SCRIPT.matcher(html);
        while (m.find()) {
            Matcher src = SRC.matcher(m.group(1));
            // Every script tag runs in document order, whatever its type attribute, unlike a
            // browser, which skips non-script types; a src that cannot be fetched gives an empty
            // body and so runs as an empty script.
            run(src.find() ? http(src.group(1), "GET", "{}", null, null).optString("body") : m.group(2), url);
        }
        if (c != null) c.onPageFinished(view, url);
    }

    /** Runs a script in the page's scope and its promise jobs after it; the value as JSON text. */
    private String run(String code, String name) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            if (scope == null) scope = newScope(cx);
            Object v = cx.evaluateString(scope, code, name, 1, null);
            cx.processMicrotasks();
            Object json = NativeJSON.stringify(cx, scope, v, null, null);
            return json instanceof CharSequence ? json.toString() : "null";
        } catch (RhinoException e) {
            Log.w("RhinoWebView", name + ": " + e.details());   // the page's console
            return "null";
        } finally {
            Context.exit();
        }
    }

    private ScriptableObject newScope(Context cx) {
        ScriptableObject s = cx.initStandardObjects();
        s.put("window", s, s);
        s.put("self", s, s);
        s.put("__fetch", s, new Fn(a -> http(str(a[0]), str(a[1]), str(a[2]), str(a[3]), str(a[4])).toString()));
        s.put("__cookie", s, new Fn(a -> {
            if (a.length > 0) CookieManager.getInstance().setCookie(base, str(a[0]));
            String c = CookieManager.getInstance().getCookie(base);
            return c == null ? "" : c;
        }));
        for (Map.Entry<String, Object> b : bridges.entrySet()) s.put(b.getKey(), s, bridge(cx, s, b.getValue()));
        cx.evaluateString(s, PRELUDE, "prelude", 1, null);
        return s;
    }

    /** The object's @JavascriptInterface methods; each call is posted, as a device calls them off the script. */
    private static Scriptable bridge(Context cx, Scriptable scope, Object obj) {
        Scriptable o = cx.newObject(scope);
        for (Method m : obj.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            m.setAccessible(true);
            o.put(m.getName(), o, new Fn(a -> {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) args[i] = i < a.length ? Context.jsToJava(a[i], types[i]) : null;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        m.invoke(obj, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                });
                // The script always receives undefined, while on a device the JavaScript call
                // waits for the method and its return value reaches the script.
                return Undefined.instance;
            }));
        }
        return o;
    }

    private static String str(Object o) { return o == null || o instanceof Undefined ? null : Context.toString(o); }

    /** A request from the page, relative to it, with its cookies: {status, url, body} or {error}. */
    private JSONObject http(String url, String method, String headers, String body, String referrer) {
        JSONObject r = new JSONObject();
        try {
            try {
                String abs = new URL(new URL(base), url).toString();
                HttpURLConnection c = (HttpURLConnection) new URL(Hosts.local(abs)).openConnection();
                c.setRequestMethod(method);
                JSONObject h = new JSONObject(headers);
                for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                    String k = it.next();
                    c.setRequestProperty(k, h.getString(k));
                }
                String cookie = CookieManager.getInstance().getCookie(abs);
                if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
                if (referrer != null) c.setRequestProperty("Referer", new URL(new URL(base), referrer).toString());
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(e.getKey())) continue;
                    for (String v : e.getValue()) CookieManager.getInstance().setCookie(abs, v);
                }
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream i = in) {
                        i.transferTo(text);
                    }
                }
                r.put("status", status).put("url", abs).put("body", text.toString("UTF-8"));
            } catch (Exception e) {
                r.put("error", "Failed to fetch");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private interface Call { Object on(Object[] args); }

    private static final class Fn extends BaseFunction {
        private final transient Call call;

        Fn(Call call) { this.call = call; }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) { return call.on(args); }
    }
}
