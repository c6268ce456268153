/*
 * Drives Net.call against the app server that World starts before each test, after which Net is
 * initialised with the test application. The call helper turns the asynchronous callback into a
 * plain return value by polling the main looper. The tests cover a success, the server's error
 * text arriving as the failure string, a PATCH whose change a later GET reads back, and a 401 that
 * clears the saved token and fires the expiry listener once.
 */
package dev.norberel.toolbox.app;

import android.app.Application;
import android.os.Looper;

import dev.norberel.toolbox.stubs.World;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Net.call against the app server's stand-in: ok, the server's error text, PATCH, and 401 expiry. */
@RunWith(RobolectricTestRunner.class)
public class NetCallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        World.start();
        Net.init(app);
    }

    /** Runs one call to its end and gives back the reply (a Map) or the failure text (a String). */
    private static Object call(String method, String path, String body, String token) {
        // One-element arrays let the anonymous callback store its result where this method can
        // read it, since locals captured by an inner class must be effectively final.
        final Object[] out = {null};
        final boolean[] done = {false};
        Net.call(method, path, body, token, new Net.Cb() {
            @Override public void ok(Object data) { out[0] = data; done[0] = true; }
            @Override public void fail(String msg) { out[0] = msg; done[0] = true; }
        });
        // Waits at most 200 rounds of 25 ms, about 5 seconds, idling the main looper each round so
        // callbacks posted there run; an interrupt stops waiting early and the assert below then
        // fails.
        for (int i = 0; i < 200 && !done[0]; i++) {
            try { Thread.sleep(25); } catch (InterruptedException e) { break; }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer to " + path, done[0]);
        return out[0];
    }

    private static String token(String nick) {
        // Registers a fresh account and returns the token field of its reply, or "" when the reply
        // has none.
        return Net.Json.str(Net.Json.obj(call("POST", "/api/auth/register", "{\"nickname\":\"" + nick + "\",\"password\":\"secret123\"}", null)), "token", "");
    }

    @Test public void okFailAndPatch() {
        String t = token("网测甲");
        assertTrue(t.length() > 0);
        // A refused login comes back as the server's own message text, not as a status code.
        assertEquals("昵称或密码不对", call("POST", "/api/auth/login", "{\"nickname\":\"网测甲\",\"password\":\"wrong\"}", null));
        long id = Net.Json.lng(Net.Json.obj(call("POST", "/api/teachers", "{\"name\":\"网测老师\",\"subject\":\"物理\"}", t)), "id", 0);
        // The PATCH only has to yield an object here; the GET below proves the new name was
        // stored.
        assertTrue(Net.Json.obj(call("PATCH", "/api/teachers/" + id, "{\"name\":\"改过的老师\",\"subject\":\"物理\"}", t)) != null);
        Map<String, Object> teacher = Net.Json.obj(Net.Json.obj(call("GET", "/api/teachers/" + id, null, null)).get("teacher"));
        assertEquals("改过的老师", Net.Json.str(teacher, "name", ""));
    }

    @Test public void unauthorizedWithTheCurrentTokenExpiresItOnce() {
        final int[] expired = {0};
        Net.setAuthExpired(new Net.AuthExpired() { @Override public void onExpired() { expired[0]++; } });
        // The saved token equals the one the calls send, so the 401 counts as expiry of the
        // current session; after two identical calls the listener has run once and the saved token
        // is "".
        Account.save(app, "stale-token", null);
        assertEquals("请先登录", call("GET", "/api/me", null, "stale-token"));
        assertEquals("请先登录", call("GET", "/api/me", null, "stale-token"));
        assertEquals(1, expired[0]);
        assertEquals("", Account.token(app));
        // without a token a 401 is a plain failure
        assertEquals("请先登录", call("GET", "/api/me", null, null));
        // A call with no token fails with the same text but leaves the count at 1.
        assertEquals(1, expired[0]);
    }
}
