package dev.norberel.toolbox.app;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its start the way a user does: tap a text, type into a field, read the screen. */
final class Drive {
    private Drive() {}

    /** The nickname that the server stand-in makes admin (stubs/world.properties); every user here has one password. */
    static final String ADMIN = World.setting("admin.nickname"), PASSWORD = "drive-pass";

    /** The last start's activity: pause() and resume() it as the user leaves the app and comes back. */
    static ActivityController<MainActivity> app;

    static MainActivity start() {
        World.start();
        // Each test has new app directories, but FileProvider keeps the roots it first read in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return app.get();
    }

    /**
     * Runs the main looper while background work (network, files) comes back, until it is quiet.
     * The looper's clock moves 100 ms a round, so short delays (debounced recalculation) run too.
     */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 8000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            long next = main.getNextScheduledTaskTime().toMillis();
            boolean ran = !main.isIdle() || (next > 0 && next <= SystemClock.uptimeMillis() + 100);
            main.idleFor(Duration.ofMillis(100));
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

    /** The view showing text: the newest window wins, and one showing exactly text beats one that only contains it. */
    static TextView find(String text) {
        TextView hit = null, exact = null;
        for (TextView t : texts()) {
            if (t.getText().toString().contains(text)) hit = t;
            if (t.getText().toString().equals(text)) exact = t;
        }
        if (hit == null) fail("no view shows \"" + text + "\" in:\n" + screen());
        return exact != null ? exact : hit;
    }

    /** The TextView under v showing exactly text, or null; hidden views count too. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the view showing text (or its nearest clickable parent). */
    static void tap(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Types into the field whose hint (or current text) contains label, or that a label showing exactly label stands beside. */
    static void type(String label, String value) {
        for (TextView t : texts()) {
            if (t instanceof EditText && (String.valueOf(t.getHint()).contains(label) || t.getText().toString().contains(label)
                    || labelled(t, label))) {
                t.setText(value);
                settle();
                return;
            }
        }
        fail("no field \"" + label + "\" in:\n" + screen());
    }

    private static boolean labelled(TextView field, String label) {
        ViewGroup row = (ViewGroup) field.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(label)) return true;
        }
        return false;
    }

    static void sees(String text) { assertTrue("\"" + text + "\" not shown in:\n" + screen(), screen().contains(text)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Logs in from the mine tab's root through 登录 (the user is registered first if new), then back to 首页. */
    static void login(String nick) {
        token(nick);
        tap("我的");
        tap("登录");
        type("昵称", nick);
        type("密码", PASSWORD);
        tap("登录");
        assertTrue(toast(), toast().contains(nick));
        tap("首页");
    }

    /** Logs out from the mine tab's root (退出登录 → 退出), then back to 首页. */
    static void logout() {
        tap("我的");
        tap("退出登录");
        tap("退出");
        tap("首页");
    }

    /** Setup over HTTP: the token of user nick on the server stand-in, registered on first use. */
    static String token(String nick) {
        String b = "{\"nickname\":\"" + nick + "\",\"password\":\"" + PASSWORD + "\"}";
        Object t = api("POST", "/api/auth/register", b, null).get("token");
        return t != null ? (String) t : (String) api("POST", "/api/auth/login", b, null).get("token");
    }

    /** Setup or a look over HTTP: the server stand-in's reply to a request, parsed (an error reply too). */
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
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return Net.Json.obj(Net.Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(method + " " + path, e);
        }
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

    /** The back key, pressed once. */
    static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Settles until done holds (background work, a little clock), 15 s at most. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; toast: " + toast() + "; screen:\n" + screen(), System.currentTimeMillis() < end);
            settle();
        }
    }
}
