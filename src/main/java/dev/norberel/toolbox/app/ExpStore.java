/*
 * Keeps per-document experiment drafts in one private SharedPreferences file, with each document
 * stored as a JSON object of string fields. Most entry points first run migrateLegacyOwner. doc()
 * then resolves the user-scoped key, parses it and, when logged out, folds old per-field keys into
 * it. get, put, hasDraft and migrateDefault all build on doc(). put and putRaw also stamp a save
 * time, and every key passes through key(), so the logged-in uid decides which set of documents is
 * visible.
 */
package dev.norberel.toolbox.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 实验数据本地存储（SharedPreferences）。
 * 新（key = "exp." + doc）：每文档一条 JSON。
 * 老（key = "exp_" + doc + "_" + field）：只一次性迁移读取；新版只写新格式，不再写老格式。
 * 保存时间戳：exp_saved.<doc>
 * 已登录时所有键都加 "u<uid>." 前缀。
 */
final class ExpStore {
  /**
   * All data lives in this one preferences file; the prefixes below separate documents, save
   * times, legacy fields and flags.
   */
  private static final String PREF = "dw_app";
  private static final String DOC = "exp.";
  private static final String SAVED = "exp_saved.";
  private static final String LEGACY = "exp_";
  /**
   * Stored without the user prefix, so the copy in migrateLegacyOwner runs once for the whole
   * file, for whichever user is logged in first.
   */
  private static final String OWNER_MIGRATED_KEY = "exp_owner_migrated_v1";
  // 版本化默认值：版本号不同时，把仍是旧默认值的字段迁移为新默认值。
  private static final String DEFAULTS_KEY = "exp_defaults_ver";
  /**
   * The stored value is compared by equality, so changing this string makes migrateDefaults run
   * once more.
   */
  private static final String DEFAULTS_VER = "2.5.5";

  private ExpStore() {}

  /** 逐字段比对「旧默认值」，仍是旧默认才替换，用户手改过的值不动。 */
  static void migrateDefaults(Context cx) {
    SharedPreferences p = prefs(cx);
    // An empty or different stored version goes on; the current version is saved at the end, so
    // later calls return here.
    if (DEFAULTS_VER.equals(p.getString(DEFAULTS_KEY, ""))) return;
    SharedPreferences.Editor e = p.edit();
    migrateDefault(cx, e, "labview", "LV_zero", "0", "1");
    migrateDefault(cx, e, "labview", "LV_inc0", "0", "1");
    migrateDefault(cx, e, "magnetic", "MG_f8", "2.94", "2.44");
    e.putString(DEFAULTS_KEY, DEFAULTS_VER).apply();
  }

  /**
   * Example: if labview's LV_zero is still "0", it becomes "1". A missing field (optString gives
   * null) or a user value like "0.5" is left alone.
   */
  private static void migrateDefault(Context cx, SharedPreferences.Editor e, String doc, String field,
                                     String oldDef, String newDef) {
    JSONObject o = doc(cx, doc);
    if (oldDef.equals(o.optString(field, null))) {
      try {
        o.put(field, newDef);
        // 立即生效，同一文档的下一次迁移才能读到这次的改动
        e.putString(key(cx, DOC + doc), o.toString()).apply();
      } catch (Exception ignore) {}
    }
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  /**
   * With uid 42 this yields "u42.", so key(c, "exp.labview") becomes "u42.exp.labview"; a uid of 0
   * or less gives no prefix, the shared namespace.
   */
  private static String namespace(Context c) {
    long uid = Account.uid(c);
    return uid > 0 ? "u" + uid + "." : "";
  }

  private static String key(Context c, String raw) {
    return namespace(c) + raw;
  }

  // 全局命名空间里的草稿键，首次在已登录状态下复制到当前用户命名空间。只复制不删除。
  private static void migrateLegacyOwner(Context c) {
    if (namespace(c).length() == 0) return;
    SharedPreferences p = prefs(c);
    if (p.getBoolean(OWNER_MIGRATED_KEY, false)) return;
    SharedPreferences.Editor e = p.edit();
    // Only "exp." documents and "exp_saved." timestamps are copied; other keys such as the flags
    // are skipped. Each value goes through its own typed putter because Editor has no generic put.
    for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
      String raw = entry.getKey();
      if (raw == null || (!raw.startsWith(DOC) && !raw.startsWith(SAVED))) continue;
      Object v = entry.getValue();
      String scoped = namespace(c) + raw;
      if (v instanceof String) e.putString(scoped, (String) v);
      else if (v instanceof Long) e.putLong(scoped, (Long) v);
      else if (v instanceof Integer) e.putInt(scoped, (Integer) v);
      else if (v instanceof Float) e.putFloat(scoped, (Float) v);
      else if (v instanceof Boolean) e.putBoolean(scoped, (Boolean) v);
      else if (v instanceof Set) e.putStringSet(scoped, (Set<String>) v);
    }
    e.putBoolean(OWNER_MIGRATED_KEY, true).apply();
  }
  /** 读整文档。新格式优先；未登录时若有老 exp_<doc>_<field> 键则一次性迁移为新格式并清理老键。 */
  static JSONObject doc(Context c, String doc) {
    SharedPreferences pr = prefs(c);
    // Runs before the key is read, so a user who has just logged in sees copies of the drafts from
    // the shared namespace.
    migrateLegacyOwner(c);
    String docKey = key(c, DOC + doc);
    String raw = pr.getString(docKey, null);
    JSONObject o = new JSONObject();
    if (raw != null) {
      // Unparseable JSON is logged and treated as empty; the bad string stays stored until the
      // next write replaces it.
      try { return new JSONObject(raw); } catch (Exception e) { Log.d("ExpStore", "文档解析失败，按空处理: " + docKey); }
    }
    // Legacy keys are merged only in the shared namespace. Example: doc "labview" gives prefix
    // "exp_labview_", so "exp_labview_LV_zero" becomes field "LV_zero". Each value is stored as
    // its String.valueOf text, and the old key is removed in the same apply that writes the new
    // document.
    if (namespace(c).length() <= 0) {
      String prefix = LEGACY + doc + "_";
      Map<String, ?> all = pr.getAll();
      SharedPreferences.Editor e = pr.edit();
      boolean moved = false;
      for (Map.Entry<String, ?> en : all.entrySet()) {
        String k = en.getKey();
        if (k == null || !k.startsWith(prefix)) continue;
        Object v = en.getValue();
        if (v == null) continue;
        try { o.put(k.substring(prefix.length()), String.valueOf(v)); moved = true; e.remove(k); } catch (Exception ignore) {}
      }
      if (moved) { e.putString(docKey, o.toString()); e.apply(); Log.d("ExpStore", "已迁移 " + o.length() + " 个字段到 " + docKey); }
    }
    return o;
  }
  /** 取单字段；空返回 null。 */
  static String get(Context c, String doc, String field) {
    JSONObject o = doc(c, doc);
    // Missing fields and empty strings both come back as null, so a field that put() stored from a
    // null value also reads as null.
    String s = o.optString(field, null);
    return (s == null || s.length() == 0) ? null : s;
  }
  /** 批量写入 field/value。字段值一律以字符串存，值为 null 存空串。 */
  static void put(Context c, String doc, String[] fields, String[] values) {
    JSONObject o = doc(c, doc);
    // Fields and values pair by index; if values is shorter, the out-of-range read throws inside
    // the try and that field is skipped.
    for (int i = 0; i < fields.length; i++) {
      try {
        String v = values[i];
        o.put(fields[i], v == null ? "" : v);
      } catch (Exception ignore) {}
    }
    // The document and its save time go in one apply, so lastSaved moves with every write.
    prefs(c).edit().putString(key(c, DOC + doc), o.toString()).putLong(key(c, SAVED + doc), System.currentTimeMillis()).apply();
  }
  /** 上次保存毫秒时间戳（0 表示从未）。 */
  static long lastSaved(Context c, String doc) {
    migrateLegacyOwner(c);
    return prefs(c).getLong(key(c, SAVED + doc), 0);
  }
  /** 文档有无填过非空字段（忽略 __dyn_ 开头的键）。 */
  static boolean hasDraft(Context c, String doc) {
    JSONObject o = doc(c, doc);
    Iterator<String> it = o.keys();
    while (it.hasNext()) {
      String k = it.next();
      // Keys starting with __dyn_ never count, and values that are only whitespace count as empty.
      if (k.startsWith("__dyn_")) continue;
      String v = o.optString(k, "");
      if (v != null && v.trim().length() > 0) return true;
    }
    return false;
  }
  /** 直接写整份文档 JSON（只写新格式），并记录保存时间。 */
  static void putRaw(Context c, String doc, JSONObject o) {
    prefs(c).edit().putString(key(c, DOC + doc), o.toString()).putLong(key(c, SAVED + doc), System.currentTimeMillis()).apply();
  }
  static boolean exists(Context c, String doc) {
    migrateLegacyOwner(c);
    return prefs(c).contains(key(c, DOC + doc));
  }
  /** 移除草稿及其保存时间。有则删并返回 true。 */
  static boolean remove(Context c, String doc) {
    SharedPreferences pr = prefs(c);
    // Only a stored string counts as present; the timestamp is removed together with the document.
    if (pr.getString(key(c, DOC + doc), null) == null) return false;
    pr.edit().remove(key(c, DOC + doc)).remove(key(c, SAVED + doc)).apply();
    return true;
  }
  /** 所有含实验草稿数据的 doc id。 */
  static List<String> ids(Context c) {
    migrateLegacyOwner(c);
    List<String> r = new ArrayList<>();
    // Uses the current namespace prefix, so when logged out, scoped keys like "u42.exp.x" don't
    // match "exp." and only shared documents are listed.
    String pfx = key(c, DOC);
    for (String k : prefs(c).getAll().keySet()) {
      if (k != null && k.startsWith(pfx)) r.add(k.substring(pfx.length()));
    }
    return r;
  }
}
