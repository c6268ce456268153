/*
 * Keeps the locally stored course documents in `ExpStore` in step with a server store reached
 * through `Net`, using a dirty map of id → server-aligned change time that is kept in
 * SharedPreferences. A pull fetches the items changed since the saved `lastSync` and merges each
 * `exp.` item, unless the local change is newer or the visible page was typed into within
 * `BUSY_MS`. It then clears the merged ids from the dirty map and tells the registered `Watch`.
 * Local edits call `dirty()`, which stamps the id and restarts a 2 s debounced push. `pushNow`
 * sends every dirty id, merges back server items newer than what it sent, and retries after 30 s
 * when it fails. All state is static, and `reset` bumps `epoch` so that late responses are
 * ignored.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多端同步 —— 冲突策略：「相信最新」。每条数据带毫秒时间戳（按服务器时钟校正），
 * 拉到的比本地改动新就采纳，否则保留本地改动等待推送。
 *
 * 恢复到前台时 pull，进入后台 / 本地改动停 2 秒后 push。
 * 所有回调都核对世代号，reset 之后旧请求的回包一律丢弃。
 */
public final class DataSync {

    private DataSync() {
    }

    /* ========================= 可见页 ========================= */

    /**
     * 当前可见详情页：拉取或推送回包改动到它时回调。
     */
    public interface Watch {
        void onData(JSONObject doc);
    }

    /**
     * Set together with `watcher` by `watch` and cleared by `unwatch`/`reset`. Pull and push call
     * the watcher only for a merged id equal to this one.
     */
    private static String visibleExpId;
    private static Watch watcher;

    public static void watch(String id, Watch w) {
        visibleExpId = id;
        watcher = w;
    }

    public static void unwatch() {
        visibleExpId = null;
        watcher = null;
    }

    /* ========================= 生命周期 ========================= */

    /**
     * 恢复到前台：拉取。
     */
    public static void onResume(Context c) {
        pull(c);
    }

    /**
     * 进入后台：停掉防抖立刻推本地改动。
     */
    public static void onPause(Context c) {
        flushPush(c);
    }

    /**
     * 清零全部状态，使在途请求的世代号失配。
     */
    static void reset(Context c) {
        // Every callback captured `ep` before this point, so it now sees `ep != epoch` and returns
        // without touching state.
        epoch++;
        if (pushTask != null) {
            H.removeCallbacks(pushTask);
            pushTask = null;
        }
        if (retryTask != null) {
            H.removeCallbacks(retryTask);
            retryTask = null;
        }
        // Cleared here because the old pull's callback will bail on the epoch check and never
        // clear it. Without this, the next pull would be blocked.
        pulling = false;
        unwatch();
        clockOff = 0;
        lastInputAt = 0;
        // Wipes both the dirty map and `lastSync`, so the next pull sends `since=0` and runs the
        // first-sync marking of local courses.
        sp(c).edit().clear().apply();
    }

    /* ========================= 内部实现 ========================= */

    private static final String PREF = "dw_sync";

    /**
     * Quiet time after the last `dirty()` call before the push runs, in ms.
     */
    private static final long PUSH_DEBOUNCE = 2000;
    /**
     * Window after `markInput` during which a pull will not overwrite the visible page, in ms.
     */
    private static final long BUSY_MS = 5000;
    private static final long RETRY_DELAY = 30000;

    /**
     * Bound to the main looper, so the debounce and retry runnables run on the UI thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    /**
     * 云端对齐后的偏移量（服务器毫秒 − 本机毫秒）
     */
    private static long clockOff;
    /**
     * 最近一次用户输入时刻，可见页忙时不自动覆盖
     */
    private static long lastInputAt;

    /**
     * The pending debounce runnable, or null. `flushPush` uses null to mean there is nothing
     * waiting.
     */
    private static Runnable pushTask;
    private static Runnable retryTask;
    /**
     * Allows at most one pull in flight. A resume while a pull is pending is dropped, not queued.
     */
    private static boolean pulling;
    /**
     * Generation counter compared by every network callback against the value it captured.
     */
    private static long epoch;

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Server-aligned time, for example local 1000 with `clockOff` 250 gives 1250. Dirty stamps use
     * it so they compare directly with the server's `updated_at`.
     */
    private static long now() {
        return System.currentTimeMillis() + clockOff;
    }

    /* ---- dirty 表（exp_id → 改动时间，持久化到 SP，重开 App 不丢） ---- */

    private static JSONObject dirtyObj(Context c) {
        // A missing key defaults to an empty map, and an unparsable stored value also yields an
        // empty map.
        try {
            return new JSONObject(sp(c).getString("dirty", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 标记某课程有本地改动 + 安排推送
     */
    static void dirty(Context c, String id) {
        try {
            JSONObject d = dirtyObj(c);
            // A repeat edit overwrites the earlier stamp, so each id keeps only its latest change
            // time.
            d.put(id, now());
            sp(c).edit().putString("dirty", d.toString()).apply();
        } catch (Exception e) {
        }
        // Scheduled even if the write above threw. `pushNow` re-reads the map from preferences, so
        // it sends only what was stored.
        schedulePush(c);
    }

    static void markInput() {
        // Uses the local clock, not `now()`, because the busy check in pull also compares against
        // `System.currentTimeMillis()`.
        lastInputAt = System.currentTimeMillis();
    }

    private static void pull(Context c) {
        String token = Account.token(c);
        // An empty token means there is no session to authenticate with, so nothing is fetched.
        if (token.length() == 0 || pulling) {
            return;
        }
        pulling = true;
        // Captured so the callbacks can tell whether a `reset` happened while the request was out.
        final long ep = epoch;
        // 0 means the device has never synced, or it has synced only before a `reset`.
        final long since = sp(c).getLong("lastSync", 0);
        Net.call("GET", "/api/data?since=" + since, null, token, new Net.Cb() {
            @Override
            public void ok(Object data) {
                if (ep != epoch) {
                    return; // 世代号已变，旧回包一律丢
                }
                // Cleared before parsing, so a parse exception or an `ok=false` reply does not
                // leave pulling stuck.
                pulling = false;
                try {
                    Map<String, Object> m = Net.Json.obj(data);
                    if (!Net.Json.bool(m, "ok", false)) {
                        return;
                    }
                    clockOff = Net.Json.lng(m, "server_time", 0) - System.currentTimeMillis();
                    List<Object> items = Net.Json.arr(m, "items");

                    JSONObject d = dirtyObj(c);
                    List<String> touched = new ArrayList<>();
                    boolean held = false;
                    // 首次同步（since=0）：云端没有对应 exp.* 行的本地课程标脏，好推上去
                    if (since == 0) {
                        // Holds full keys such as `exp.42`. A local id 42 that is missing here and
                        // not already dirty gets stamped `now()`, so the next push uploads it.
                        Set<String> known = new HashSet<>();
                        for (Object o : items) {
                            Map<String, Object> it = Net.Json.obj(o);
                            if ("exp".equals(Net.Json.str(it, "kind", ""))) {
                                known.add(Net.Json.str(it, "key", ""));
                            }
                        }
                        for (String id : ExpStore.ids(c)) {
                            if (!known.contains("exp." + id) && !d.has(id)) {
                                d.put(id, now());
                            }
                        }
                    }
                    for (Object o : items) {
                        Map<String, Object> it = Net.Json.obj(o);
                        if (!"exp".equals(Net.Json.str(it, "kind", ""))) {
                            continue; // 只同步课程
                        }
                        String key = Net.Json.str(it, "key", "");
                        if (!key.startsWith("exp.")) {
                            continue;
                        }
                        String id = key.substring(4);
                        // Example: a local stamp of 5000 against `updatedAt` 4000 skips the item
                        // and keeps it dirty. Equal stamps fall through and the server copy wins.
                        long updatedAt = Net.Json.lng(it, "updated_at", 0);
                        // 相信最新：本地改动更新就不覆盖
                        if (d.has(id) && d.getLong(id) > updatedAt) {
                            continue;
                        }
                        // 可见页忙时不自动覆盖（下轮再说）
                        if (id.equals(visibleExpId) && System.currentTimeMillis() - lastInputAt < BUSY_MS) {
                            // Makes the saved `lastSync` stay at the old `since`, so the item
                            // comes back on the next pull.
                            held = true;
                            continue;
                        }
                        if (Net.Json.bool(it, "deleted", false)) {
                            // Counted as touched when the store reports a removal, or when the
                            // page is visible, so the watcher still gets the emptied document.
                            if (ExpStore.remove(c, id) || id.equals(visibleExpId)) {
                                touched.add(id);
                            }
                            d.remove(id);
                            continue;
                        }
                        // The server sends the document as a JSON string, not as a nested object.
                        JSONObject doc = new JSONObject(Net.Json.str(it, "value", "{}"));
                        // 空文档当删除处理
                        boolean emptyTomb = doc.length() == 0;
                        // Serialized forms are compared, so an unchanged document is neither
                        // rewritten nor reported, yet its dirty mark is still cleared below.
                        if (!doc.toString().equals(ExpStore.doc(c, id).toString())) {
                            if (emptyTomb) {
                                ExpStore.remove(c, id);
                            } else {
                                ExpStore.putRaw(c, id, doc);
                            }
                            touched.add(id);
                        }
                        d.remove(id); // 云端已是最新，清掉脏标
                    }
                    // Saved before notifying the watcher. If server_time is absent, the aligned
                    // local time is used as the next since; an item held for a busy page keeps
                    // the old since, so the next pull fetches it again.
                    sp(c).edit()
                            .putLong("lastSync", held ? since : Net.Json.lng(m, "server_time", now()))
                            .putString("dirty", d.toString())
                            .apply();

                    // Runs after the preferences are saved. Only the id shown on the visible page
                    // triggers the callback.
                    for (String id : touched) {
                        if (id.equals(visibleExpId) && watcher != null) {
                            watcher.onData(ExpStore.doc(c, id));
                        }
                    }

                    // 拉取日志：列出每条的 key、更新时间和是否墓碑
                    StringBuilder log = new StringBuilder();
                    for (Object o : items) {
                        Map<String, Object> it = Net.Json.obj(o);
                        log.append(Net.Json.str(it, "key", "?")).append("(u")
                                .append(Net.Json.lng(it, "updated_at", 0))
                                .append(Net.Json.bool(it, "deleted", false) ? ",墓碑" : "").append(") ");
                    }
                    Log.d("DataSync", "拉取完成：" + items.size() + " 条，合并 "
                            + touched.size() + " 页：" + log);

                    // 还有未推的本地改动就安排推送
                    if (d.length() > 0) {
                        // Ids still dirty, either from newer local edits or from first-sync marks,
                        // get a debounced push.
                        schedulePush(c);
                    }
                } catch (Exception e) {
                    // An exception before the save leaves `lastSync` and the dirty map unchanged,
                    // so the next pull asks for the same range again.
                    Log.d("DataSync", "pull 解析失败 " + e);
                }
            }

            @Override
            public void fail(String msg) {
                if (ep != epoch) {
                    return;
                }
                // Only a matching-epoch failure clears the flag. Nothing is retried, and the next
                // `onResume` pulls again.
                pulling = false;
                Log.d("DataSync", "拉取失败：" + msg);
            }
        });
    }

    /* ---- push ---- */

    private static void schedulePush(Context c) {
        // Each call cancels the pending run and restarts the delay. For example, edits at 0 s and
        // 1.5 s produce a single push at 3.5 s.
        if (pushTask != null) {
            H.removeCallbacks(pushTask);
        }
        pushTask = new Runnable() {
            @Override
            public void run() {
                // Nulled before pushing, so a `flushPush` during the request finds nothing
                // pending.
                pushTask = null;
                pushNow(c);
            }
        };
        H.postDelayed(pushTask, PUSH_DEBOUNCE);
    }

    private static void flushPush(Context c) {
        // Pushes only if a debounce is waiting. With nothing pending, for instance while only a
        // retry is queued, it does nothing.
        if (pushTask != null) {
            H.removeCallbacks(pushTask);
            pushTask = null;
            pushNow(c);
        }
    }

    private static void retry(Context c) {
        // Replaces any queued retry, so repeated failures keep one retry 30 s after the latest
        // failure.
        if (retryTask != null) {
            H.removeCallbacks(retryTask);
        }
        retryTask = new Runnable() {
            @Override
            public void run() {
                retryTask = null;
                pushNow(c);
            }
        };
        H.postDelayed(retryTask, RETRY_DELAY);
    }

    private static void pushNow(Context c) {
        String token = Account.token(c);
        // A snapshot of the dirty map. Its stamps become `pushedAt` when the response is handled.
        JSONObject d = dirtyObj(c);
        if (token.length() == 0 || d.length() == 0) {
            return;
        }
        final long ep = epoch;
        try {
            JSONArray items = new JSONArray();
            Iterator<String> it = d.keys();
            while (it.hasNext()) {
                String id = it.next();
                JSONObject doc = ExpStore.doc(c, id);
                // Decides the `deleted` flag. A course missing locally is sent as `{}` and marked
                // deleted.
                boolean exists = ExpStore.exists(c, id);
                JSONObject item = new JSONObject();
                item.put("kind", "exp");
                item.put("key", "exp." + id);
                item.put("value", exists ? doc.toString() : "{}");
                item.put("rev", 1);
                // The dirty stamp, already in server-aligned time.
                item.put("updated_at", d.getLong(id));
                // 本地已不存在的课程以删除推送
                item.put("deleted", !exists);
                items.put(item);
            }
            JSONObject body = new JSONObject().put("items", items);

            Net.call("PUT", "/api/data", body.toString(), token, new Net.Cb() {
                @Override
                public void ok(Object data) {
                    if (ep != epoch) {
                        return;
                    }
                    try {
                        Map<String, Object> m = Net.Json.obj(data);
                        if (!Net.Json.bool(m, "ok", false)) {
                            retry(c);
                            return;
                        }
                        clockOff = Net.Json.lng(m, "server_time", 0) - System.currentTimeMillis();
                        // 回包里云端较新者并入本地
                        JSONObject cur = dirtyObj(c);
                        List<String> touched = new ArrayList<>();
                        for (Object o : Net.Json.arr(m, "items")) {
                            Map<String, Object> it = Net.Json.obj(o);
                            String key = Net.Json.str(it, "key", "");
                            if (!key.startsWith("exp.")) {
                                continue;
                            }
                            String id = key.substring(4);
                            // Example: an id sent with stamp 1000 and edited again mid-request has
                            // 1500 in `cur`. Since 1500 > 1000, its dirty mark is kept for the
                            // next push.
                            long pushedAt = d.optLong(id, 0);
                            if (cur.has(id) && cur.getLong(id) > pushedAt) {
                                continue; // 推送途中本地又改了，保留脏标
                            }
                            long updatedAt = Net.Json.lng(it, "updated_at", 0);
                            // A server time newer than the pushed stamp means the server held a
                            // later version, which is adopted. An equal or older time means ours
                            // was accepted.
                            if (updatedAt > pushedAt) {
                                if (Net.Json.bool(it, "deleted", false)) {
                                    ExpStore.remove(c, id);
                                } else {
                                    JSONObject doc = new JSONObject(Net.Json.str(it, "value", "{}"));
                                    if (doc.length() == 0) {
                                        // 空文档当删除处理
                                        ExpStore.remove(c, id);
                                    } else {
                                        ExpStore.putRaw(c, id, doc);
                                    }
                                }
                                touched.add(id);
                            }
                            // Cleared whether merged or not. Ids sent but absent from the response
                            // stay dirty.
                            cur.remove(id);
                        }
                        sp(c).edit().putString("dirty", cur.toString()).apply();
                        for (String id : touched) {
                            if (id.equals(visibleExpId) && watcher != null) {
                                watcher.onData(ExpStore.doc(c, id));
                            }
                        }
                        Log.d("DataSync", "推送完成，dirty 剩 " + cur.length() + " 条");
                    } catch (Exception e) {
                        Log.d("DataSync", "push 处理失败 " + e);
                    }
                }

                @Override
                public void fail(String msg) {
                    if (ep != epoch) {
                        return;
                    }
                    Log.d("DataSync", "推送失败，30 秒后补传：" + msg);
                    // A failed push schedules `retry`, which calls `pushNow` again and re-reads
                    // the dirty map at that time.
                    retry(c);
                }
            });
        } catch (Exception e) {
            Log.d("DataSync", "push 构造失败 " + e);
        }
    }
}
