package dev.norberel.toolbox.app;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import dev.norberel.toolbox.stubs.World;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its start the way a user does: tap a text, type into a field, read the screen. */
final class Drive {
    private Drive() {}

    /** The last start's activity: pause() and resume() it as the user leaves the app and comes back. */
    static ActivityController<MainActivity> app;

    static MainActivity start() {
        World.start();
        // FileProvider keeps the folders it first saw in a static table; each test has its own data folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return app.get();
    }

    /** The password of every test account. */
    static final String PASS = "pass-1234";

    /** Setup, not the app: a request straight to the app server's stand-in; its reply parsed. */
    static Map<String, Object> api(String method, String path, String body, String token) {
        World.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return Net.Json.obj(Net.Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** A token of the account nick (password PASS): registered the first time, logged in after. */
    static String account(String nick) {
        String body = "{\"nickname\":\"" + nick + "\",\"password\":\"" + PASS + "\"}";
        Map<String, Object> r = api("POST", "/api/auth/register", body, null);
        if (r.get("token") == null) r = api("POST", "/api/auth/login", body, null);
        return (String) r.get("token");
    }

    /** Logs in through the app (我的 → 登录), creating the account first if needed. */
    static void login(String nick) {
        account(nick);
        tap("我的");
        tap("登录");
        type("昵称", nick);
        type("密码", PASS);
        tap("登录");
        sees(nick);
    }

    /** Runs the main looper while background work (network, files) comes back, until it is quiet. */
    static void settle() {
        long end = System.currentTimeMillis() + 8000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = ran ? 0 : quiet + 1;
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
        }
    }

    /** Every window's root, dialogs last (newest on top). */
    static List<View> roots() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String n : g.getViewRootNames()) out.add(g.getRootView(n));
        return out;
    }

    static List<TextView> texts() { return views(TextView.class); }

    /** The shown views of type t in every window, in drawing order (the newest window last). */
    static <T extends View> List<T> views(Class<T> t) {
        List<T> out = new ArrayList<>();
        for (View r : roots()) collect(r, t, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> t, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (t.isInstance(v)) out.add(t.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), t, out);
    }

    /** All texts shown, one a line. */
    static String screen() {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts()) if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static TextView find(String text) {
        TextView hit = null;
        for (TextView t : texts()) if (t.getText().toString().contains(text)) hit = t;   // the newest window wins
        if (hit == null) fail("no view shows \"" + text + "\" in:\n" + screen());
        return hit;
    }

    /** Taps the view showing text (or its nearest clickable parent). */
    static void tap(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Types into the field whose hint (or current text) contains label. */
    static void type(String label, String value) {
        for (TextView t : texts()) {
            if (t instanceof EditText && (String.valueOf(t.getHint()).contains(label) || t.getText().toString().contains(label))) {
                t.setText(value);
                settle();
                return;
            }
        }
        fail("no field \"" + label + "\" in:\n" + screen());
    }

    /** Taps the back arrow of the newest top bar. */
    static void up() {
        List<Toolbar> bars = views(Toolbar.class);
        Toolbar bar = bars.get(bars.size() - 1);
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        settle();
    }

    /** The text shown on the line after the line label (e.g. a card's number under its title); the newest window wins. */
    static String after(String label) {
        String[] lines = screen().split("\n");
        for (int i = lines.length - 2; i >= 0; i--) if (lines[i].equals(label)) return lines[i + 1];
        fail("no line \"" + label + "\" in:\n" + screen());
        return null;
    }

    static void sees(String text) { assertTrue("\"" + text + "\" not shown in:\n" + screen(), screen().contains(text)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
