/*
 * Builds an embedded browser view for a single URL. The returned column holds a loading tip, a
 * hidden error panel with retry and copy-link buttons, and a WebView that fills the remaining
 * space. The WebViewClient switches between these as pages start, finish or fail. Downloads and
 * .apk links go through Net.downloadToFile into app storage and are then opened through a
 * FileProvider URI. Cookies readable by script are saved per host in preferences after each page
 * finishes and restored before the first load. The static active field tracks the attached WebView
 * so back() can navigate it.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 轻量内置「浏览器页」：把任意网站嵌进来。加载出错时显示提示和重试/复制链接按钮，
 * 可按指定宽度适配小屏，并按站点保存/恢复 cookie。
 */
public class WebPage {

	/** 构建浏览器页；label 显示在加载提示里 */
	public static View build(final Activity a, final String url, final String label) {
		// A fitWidth of 0 means fitScript never runs, because onPageFinished only injects it when
		// fitWidth is positive.
		return build(a, url, label, 0);
	}

	public static View build(final Activity a, final String url, final String label, final int fitWidth) {
		final LinearLayout inner = Ui.column(a);

		final TextView tip = Ui.tv(a, "正在加载 " + label + "…", 13, 0xFF8A94A6, false);
		tip.setGravity(Gravity.CENTER);
		tip.setPadding(0, Ui.dp(a, 24), 0, 0);
		inner.addView(tip);

		final LinearLayout errBox = Ui.column(a);
		errBox.setVisibility(View.GONE);
		errBox.setPadding(Ui.dp(a, 20), Ui.dp(a, 24), Ui.dp(a, 20), 0);
		TextView et = Ui.tv(a, "这个页面打不开", 18, 0xFF16202F, true);
		errBox.addView(et);
		final TextView ed = Ui.tv(a, "", 13, 0xFF8A94A6, false);
		ed.setLineSpacing(Ui.dp(a, 3), 1.0f);
		ed.setPadding(0, Ui.dp(a, 8), 0, 0);
		errBox.addView(ed);
		LinearLayout btnRow = Ui.row(a);
		btnRow.setPadding(0, Ui.dp(a, 16), 0, 0);
		TextView rb = Ui.buttonSoft(a, "重试"); btnRow.addView(rb);
		TextView cb = Ui.buttonSoft(a, "复制链接");
		// -2 is WRAP_CONTENT for both width and height.
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
		clp.leftMargin = Ui.dp(a, 10);
		btnRow.addView(cb, clp);
		errBox.addView(btnRow);
		inner.addView(errBox);

		final WebView wv = new WebView(a);
		WebSettings s = wv.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		s.setDisplayZoomControls(false);
		s.setTextZoom(100);
		wv.setBackgroundColor(0xFFFFFFFF);

		// 接受（含第三方）Cookie，并放回该站点上次保存的 cookie
		final CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		cm.setAcceptThirdPartyCookies(wv, true);
		// Restoring happens before the loadUrl call further down, so the first request already
		// carries the saved cookies.
		restoreCookies(a, url);

		final DownloadListener dl = new DownloadListener() {
			public void onDownloadStart(final String durl, String ua, String cd, final String mime, long len) {
				String name = durl.substring(durl.lastIndexOf('/') + 1);
				int qi = name.indexOf('?'); if (qi > 0) name = name.substring(0, qi);
				// 只有安装包才按 apk 命名并交给安装器，其他文件保留原名、按原类型打开
				final boolean pkg = name.toLowerCase().endsWith(".apk") || "application/vnd.android.package-archive".equals(mime);
				// A download recognised only by its package MIME type gets a fixed .apk name, so
				// the installer sees the right extension.
				if (pkg && !name.toLowerCase().endsWith(".apk")) name = "haxiaogong.apk";
				// 下载时把加载提示摘掉
				if (tip.getParent() instanceof ViewGroup) ((ViewGroup) tip.getParent()).removeView(tip);
				final Ui.Dlg prog = Ui.progress(a, "正在下载", name);
				File dir = a.getExternalFilesDir(null);
				// getExternalFilesDir can return null when external storage is unavailable, so the
				// cache dir is used instead.
				if (dir == null) dir = a.getCacheDir();
				final File dest = new File(new File(dir, "update"), name);
				Net.downloadToFile(durl, dest, new Net.CbProgress() {
					public void on(long done, long total) { prog.set(done, total); }
				}, new Net.CbText() {
					public void ok(String msg) {
						prog.dismiss();
						try {
							// getUriForFile throws when the authority or the file's location is
							// not configured for the provider; the catch turns that, or a missing
							// handler, into a toast.
							Uri uri = FileProvider.getUriForFile(a, "dev.norberel.toolbox.app.fileprovider", dest);
							Intent in = new Intent(Intent.ACTION_VIEW);
							// A package forces the installer MIME type; any other file keeps the
							// type the server reported.
							in.setDataAndType(uri, pkg ? "application/vnd.android.package-archive" : mime);
							// The read grant lets the receiving app open the content URI.
							in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							a.startActivity(in);
						} catch (Exception e) {
							Toast.makeText(a, "安装界面打不开，请到浏览器下载", Toast.LENGTH_LONG).show();
						}
					}
					public void fail(String reason) {
						prog.dismiss();
						Toast.makeText(a, "下载失败（" + reason + "），改用浏览器打开", Toast.LENGTH_LONG).show();
						// On failure the original URL is handed to whatever app handles it,
						// usually a browser.
						try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(durl))); } catch (Exception ignore) {}
					}
				});
			}
		};

		wv.setWebViewClient(new WebViewClient() {
			/** 页面加载完：移除加载提示，按需适配小屏，保存 cookie */
			public void onPageFinished(WebView w, String u) {
				if (tip.getParent() instanceof ViewGroup) ((ViewGroup) tip.getParent()).removeView(tip);
				if (fitWidth > 0) {
					w.evaluateJavascript(fitScript(fitWidth), null);
				}
				// Cookies are saved after every finished page, including each step of a redirect
				// chain.
				saveCookies(a, w);
			}
			public void onPageStarted(WebView w, String u, Bitmap ico) {
				errBox.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
				tip.setText("正在加载…");
				// The tip was detached on finish or error, so it is put back at index 0 above the
				// error panel and WebView.
				if (tip.getParent() == null) inner.addView(tip, 0);
			}
			public void onReceivedError(WebView w, int code, String desc, String failUrl) {
				// The legacy callback reports subresource failures too; only a failure of the
				// page's current URL shows the panel.
				if (failUrl == null || !failUrl.equals(w.getUrl())) return;
				showErr(w, desc);
			}
			public void onReceivedError(WebView w, WebResourceRequest req, WebResourceError err) {
				// On the newer callback, only main-frame failures show the panel.
				if (req == null || !req.isForMainFrame()) return;
				showErr(w, err == null ? "" : String.valueOf(err.getDescription()));
			}
			private void showErr(WebView w, String desc) {
				if (tip.getParent() instanceof ViewGroup) ((ViewGroup) tip.getParent()).removeView(tip);
				String host = url.replaceFirst("^https?://", "").replaceAll("/.*$", "");
				String d = desc == null ? "" : desc.trim();
				// Errors whose description contains DNS, connection or timeout names get the
				// network-access hint; any other error shows the raw description.
				if (d.indexOf("NAME_NOT_RESOLVED") >= 0 || d.indexOf("CONNECTION") >= 0 || d.indexOf("TIMED_OUT") >= 0) {
					ed.setText(host + " 连不上。校内站点（比如 2ketang）只在校内网能访问，先连上校园网或校园 VPN，再点「重试」。");
				} else {
					ed.setText(host + " 没打开，可能是网络断了。" + (d.length() > 0 ? "\n" + d : ""));
				}
				errBox.setVisibility(View.VISIBLE);
				wv.setVisibility(View.GONE);
			}
			public boolean shouldOverrideUrlLoading(WebView w, String u) {
				// .apk 链接不在页内打开，交给下载器
				if (u != null) {
					// The query is cut off and the path is lower-cased, so "…/A.APK?x=1" still
					// counts as a package; returning true cancels the page navigation.
					String path = u.split("\\?")[0].toLowerCase();
					if (path.endsWith(".apk")) { dl.onDownloadStart(u, "", "", "application/vnd.android.package-archive", 0); return true; }
				}
				return false;
			}
			public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest req) {
				return shouldOverrideUrlLoading(w, req.getUrl().toString());
			}
		});
		wv.setDownloadListener(dl);

		rb.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
			errBox.setVisibility(View.GONE);
			wv.setVisibility(View.VISIBLE);
			tip.setText("正在加载…");
			// Retry reloads the original url, not the page that failed.
			wv.loadUrl(url);
		} });
		cb.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
			try {
				ClipboardManager cm2 = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
				cm2.setPrimaryClip(ClipData.newPlainText("链接", url));
				Ui.toast(a, "链接已复制");
			} catch (Exception ignore) {}
		} });

		// MATCH_PARENT width, zero height and weight 1 let the WebView take all the height left
		// below the tip and error panel.
		inner.addView(wv, new LinearLayout.LayoutParams(-1, 0, 1));
		wv.loadUrl(url);
		wv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			// Attach and detach keep active pointing at the WebView currently on screen, so
			// several built pages do not fight over back().
			public void onViewAttachedToWindow(View v) { active = wv; }
			public void onViewDetachedFromWindow(View v) { if (active == wv) active = null; }
		});
		return inner;
	}

	// 把 viewport 宽度设为 fitW；内容比视口宽时按屏宽整体缩小，正常页不变。
	private static String fitScript(int fitW) {
		// The script forces the viewport width to W and then measures the real content width. With
		// W=980, content 1200 and window 400, w=1200 and zoom=400/1200≈0.33; content within 4px of
		// the window width is left unscaled. The returned string is ignored because the callback
		// is null.
		return "(function(){try{"
			+ "var W=" + fitW + ";"
			+ "var h=document.head||document.documentElement;"
			+ "var m=document.querySelector('meta[name=viewport]');"
			+ "if(!m){m=document.createElement('meta');m.setAttribute('name','viewport');h.appendChild(m);}"
			+ "m.setAttribute('content','width='+W+', user-scalable=yes');"
			// 按实际内容宽度整体缩放：不撑宽时保持原样，过宽内容缩进屏内
			+ "var de=document.documentElement;"
			+ "var need=Math.max(de.scrollWidth, document.body?document.body.scrollWidth:0);"
			+ "var w=(need>W?need:W);"
			+ "if(window.innerWidth>0 && w>window.innerWidth+4){de.style.zoom=(window.innerWidth/w);}"
			+ "return 'fit '+w;"
			+ "}catch(e){return 'err '+e;}})()";
	}

	/** 抓当前页非 HttpOnly 的 cookie（document.cookie）并按站点存起来，下次打开先放回。 */
	private static void saveCookies(final Activity a, WebView wv) {
		String u = wv.getUrl();
		// Cookies are keyed by the host of the page now shown, which after a redirect can differ
		// from the host restoreCookies looks up.
		final String host = hostOf(u == null ? "" : u);
		if (host.length() == 0) return;
		wv.evaluateJavascript("(function(){try{return document.cookie||'';}catch(e){return '';}})()", new ValueCallback<String>() {
			public void onReceiveValue(String v) {
				if (v == null) return;
				String val = v;
				// evaluateJavascript 返回的是 JSON 字面量（带引号/转义），剥掉
				if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) val = val.substring(1, val.length() - 1);
				// evaluateJavascript returns a JSON string literal; stripping the quotes and
				// undoing \" and \\ recovers the cookie text, and an empty result deletes the
				// stored entry.
				val = val.replace("\\\"", "\"").replace("\\\\", "\\");
				SharedPreferences.Editor ed = a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
				if (val.length() == 0) ed.remove(CK + host).apply();
				else ed.putString(CK + host, val).apply();
				CookieManager.getInstance().flush();
			}
		});
	}

	/** 打开前把该站点上次的 cookie 放回（分号分隔的 name=val），就不用每次重登。 */
	private static void restoreCookies(Activity a, String url) {
		String host = hostOf(url);
		if (host.length() == 0) return;
		String val = a.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(CK + host, "");
		if (val == null || val.length() == 0) return;
		CookieManager cm = CookieManager.getInstance();
		for (String part : val.split(";")) {
			part = part.trim();
			// Parts without an '=' after at least one character are skipped, and each kept pair is
			// set site-wide, e.g. "a=1; b=2" becomes "a=1; path=/" and "b=2; path=/".
			if (part.indexOf('=') <= 0) continue;
			cm.setCookie(url, part + "; path=/");
		}
		cm.flush();
	}

	private static String hostOf(String u) {
		if (u == null) u = "";
		int i = u.indexOf("://"); if (i >= 0) u = u.substring(i + 3);
		int j = u.indexOf('/'); if (j >= 0) u = u.substring(0, j);
		return u;
	}

	/** 把 cookie 立刻落盘。 */
	public static void flushCookies() {
		try { CookieManager.getInstance().flush(); } catch (Exception ignore) {}
	}

	/** 当前显示在窗口上的网页；back() 让它后退一页 */
	private static WebView active = null;
	/**
	 * True only when the active page actually went back; otherwise the caller handles the back
	 * press itself.
	 */
	public static boolean back() {
		WebView w = active;
		if (w != null && w.isAttachedToWindow() && w.canGoBack()) {
			w.goBack(); return true;
		}
		return false;
	}

	/**
	 * This file's own preferences file holds the "ck_"+host cookie entries, separate from the one
	 * the update checker uses.
	 */
	private static final String PREF = "dw_web";
	private static final String CK = "ck_";
}
