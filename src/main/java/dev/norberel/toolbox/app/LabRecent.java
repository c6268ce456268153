package dev.norberel.toolbox.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 最近打开的实验，新的在前，最多 CAP 个。
 * 存在 dw_app 的 lab_recent 键（逗号分隔的 id）：不以 exp. / exp_saved. 开头，
 * ExpStore 不会当成实验草稿，DataSync 也不会推上去。
 */
final class LabRecent {
    private static final String PREF = "dw_app";
    private static final String KEY = "lab_recent";
    static final int CAP = 6;

    private LabRecent() {}

    /** 打开实验时调用：提到最前，去掉旧位置，超出的丢掉。 */
    static void mark(Context c, String expId) {
        List<String> ids = ids(c);
        ids.remove(expId);
        ids.add(0, expId);
        while (ids.size() > CAP) ids.remove(ids.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        prefs(c).edit().putString(KEY, sb.toString()).apply();
    }

    /** 新的在前；没有记录返回空列表。 */
    static List<String> ids(Context c) {
        String raw = prefs(c).getString(KEY, "");
        List<String> ids = new ArrayList<>();
        if (raw.length() > 0) ids.addAll(Arrays.asList(raw.split(",")));
        return ids;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
