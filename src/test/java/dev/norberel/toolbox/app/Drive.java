package dev.norberel.toolbox.app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dev.norberel.toolbox.stubs.World;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its start the way a user does: tap a text, type into a field, read the screen. */
final class Drive {
    private Drive() {}

    static MainActivity start() {
        World.start();
        // Each test has new app directories, but FileProvider keeps the roots it first read in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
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

    static List<TextView> texts() {
        List<TextView> out = new ArrayList<>();
        for (View r : roots()) collect(r, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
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

    static void sees(String text) { assertTrue("\"" + text + "\" not shown in:\n" + screen(), screen().contains(text)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
