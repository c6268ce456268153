/*
 * Checks a remote page for a newer release and offers to download it. check fetches the page text
 * with Net.getText, pulls a version and notes out of it through VerParse, and stores them under
 * "web_ver" and "web_body" in private preferences. It then compares that version with the built-in
 * APP_VER using cmpVer, and either shows an update dialog or a toast. The "seen_ver" preference
 * keeps silent checks from prompting twice for the same version. The static lastAutoCheck
 * throttles autoCheck.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 检查更新：检查「网页版」的版本，和 app 内置版本比。
 */
public class Version {
	public static final String APP_VER = "2.6.1";
	public static final String HOME = "https://toolbox.example/";

	private static final long AUTO_GAP = 10 * 60 * 1000L;
	private static long lastAutoCheck = 0;

	private static final String PREF = "dw_app";
	private static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

	public static String localVer(Context c) { return APP_VER; }
	/** 最近一次从网页读到的版本号（没读到过就返回内置版本，保证总有内容显示） */
	public static String latestVer(Context c) {
		String v = sp(c).getString("web_ver", "");
		// An empty stored value means no successful fetch yet, so the built-in version is shown
		// instead.
		return v.length() == 0 ? APP_VER : v;
	}

	/** 版本号比较（1.8 < 1.10）：>0 表示 a 更新 */
	public static int cmpVer(String a, String b) {
		int[] va = verParts(a), vb = verParts(b);
		// If either side cannot be parsed, the fallback compares the raw strings: equal strings
		// give 0 and anything else gives 1, so an unparsable remote version counts as newer.
		if (va == null || vb == null) {
			if (a == null) return 0;
			return a.equals(b) ? 0 : 1;
		}
		for (int i = 0; i < 3; i++) {
			if (va[i] != vb[i]) return va[i] > vb[i] ? 1 : -1;
		}
		return 0;
	}
	private static int[] verParts(String v) {
		if (v == null) return null;
		String s = v.trim().replaceAll("^[vV]", "");
		// A leading v is stripped and the rest is split on dots, hyphens and underscores. A single
		// segment such as "3" yields null, so at least a major.minor form is required.
		String[] seg = s.split("[.\\-_]");
		if (seg.length < 2) return null;
		int[] out = new int[3];
		try {
			for (int i = 0; i < 3; i++) {
				if (i >= seg.length) { out[i] = 0; continue; }
				// Everything from the first non-digit on is dropped, so "7beta" becomes 7; a
				// segment with no leading digit, or one that overflows int in parseInt, makes the
				// whole version unparsable.
				String t = seg[i].replaceAll("[^0-9].*$", "");
				if (t.length() == 0) return null;
				out[i] = Integer.parseInt(t);
			}
		} catch (Exception e) { return null; }
		return out;
	}

	/** 网页版是否有新版 */
	public static boolean hasNewer(Context c) {
		String latest = sp(c).getString("web_ver", "");
		// This reads only stored state and makes no request, so it stays false until check has
		// stored a version.
		return latest.length() > 0 && cmpVer(latest, APP_VER) > 0;
	}

	/** 最近读到的网页版版本号（同 latestVer） */
	public static String lastSeenVer(Context c) { return latestVer(c); }

	/**
	 * 去网页读版本号。manual=true：有新版就弹窗，没有也提示；
	 * manual=false（进入 app 时）：只有「新版本」且之前没提示过才弹窗，不打扰。
	 */
	public static void check(final Context c, final boolean manual, final Runnable done) {
		// The timestamp query makes every request URL distinct, so a response cached for an
		// earlier URL is not reused.
		final String url = HOME + "?t=" + System.currentTimeMillis();
		Net.getText(url, new Net.CbText() {
			public void ok(String b) {
				String ver = parseVer(b);
				String body = parseBody(b);
				if (ver.length() == 0) {
					if (manual) Ui.toast(c, "没读到网页版版本号，可能站点改版了");
					if (done != null) done.run();
					return;
				}
				SharedPreferences.Editor ed = sp(c).edit();
				ed.putString("web_ver", ver);
				if (body.length() > 0) ed.putString("web_body", body);
				ed.apply();
				String seen = sp(c).getString("seen_ver", "");
				boolean newer = cmpVer(ver, APP_VER) > 0;
				if (newer) {
					if (manual || !ver.equals(seen)) show(c, ver, body);
				} else if (manual) {
					Ui.toast(c, "已是最新版本（" + APP_VER + "）");
				}
				// When the remote version is not newer it is recorded as seen, so a later,
				// different newer version still prompts on a silent check.
				if (!newer) sp(c).edit().putString("seen_ver", ver).apply();
				if (done != null) done.run();
			}
			public void fail(String msg) {
				if (manual) Ui.toast(c, "检查失败：" + msg);
				if (done != null) done.run();
			}
		});
	}

	/** 进入 app 时静默检查（有频率限制，不会一次开关就连着请求） */
	public static void autoCheck(final Context c) {
		long now = System.currentTimeMillis();
		// The timestamp is static, so the ten-minute gap holds per process. It is set before the
		// request, so a failed check still waits out the gap.
		if (now - lastAutoCheck < AUTO_GAP) return;
		lastAutoCheck = now;
		check(c, false, null);
	}

	private static void show(final Context c, final String ver, String body) {
		String text = "网页版已更新到「" + ver + "」。\n当前 App 内置版本为「" + APP_VER + "」。\n"
				+ "点「下载安装包」直接下载，下载完自动进入安装界面。";
		if (body != null && body.length() > 0) text += "\n\n本次更新：\n" + body;
		final android.widget.TextView msg = Ui.tv(c, text, 13.5f, 0xFF4A5568, false);
		// The cast requires c to be an Activity whenever a newer version can be shown.
		final Activity a = (Activity) c;
		Ui.fancyDialog(a, "发现新版本 " + ver, msg,
				new String[] {"知道了", "下载安装包"}, new int[] {0, 1},
				new android.view.View.OnClickListener[] {
					new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
						// Both buttons mark the version as seen. Closing the dialog any other way
						// leaves seen_ver unchanged, so the next silent check prompts again.
						markSeen(c, ver);
					} },
					new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
						markSeen(c, ver);
						final String apkUrl = HOME + "app.apk?t=" + System.currentTimeMillis();
						Net.downloadAndInstall(a, apkUrl, "哈威工具箱-" + ver + ".apk");
					} }
				});
	}

	private static void markSeen(Context c, String ver) {
		sp(c).edit().putString("seen_ver", ver).apply();
	}

	public static void openHome(Context c) {
		try {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(HOME));
			// NEW_TASK lets startActivity work when c is not an Activity; with no app to handle
			// the view intent, the exception becomes a toast.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(in);
		} catch (Exception e) { Ui.toast(c, "没有可用的浏览器"); }
	}

	static String parseVer(String b) { return VerParse.ver(b); }
	static String parseBody(String b) { return VerParse.body(b); }
}
