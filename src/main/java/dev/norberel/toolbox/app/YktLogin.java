/*
 * Builds the phone-number login screen and runs its two network steps, each behind a Tencent
 * captcha shown in a WebView dialog. Sending a code needs an 11-character number, then a captcha,
 * then Ykt.sendCode; on success the button counts down before a resend is allowed. Logging in
 * needs the number plus a code of at least 4 characters, a fresh captcha, Ykt.loginByCode, and
 * then Ykt.me to read the profile, which is saved before the host switches to the course list. The
 * captcha page reports back through the YktCap JavaScript bridge, and a shared done flag lets each
 * dialog report at most once.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 手机号登录页：腾讯验证码 → 发短信验证码 → 验证码登录 → 读个人资料。
 *  验证码在 App 内置 WebView 弹出，ticket/randstr 经 JS 桥传回。 */
public class YktLogin {

    // 腾讯云验证码 AppID
    private static final String TCAPTCHA_APPID = "YOUR_TCAPTCHA_APP_ID";

    /** 验证码回调：成功给 ticket/randstr，否则取消。 */
    public interface CapCb { void ok(String ticket, String randstr); void cancel(); }

    /**
     * Inline page that loads the TCaptcha script and opens the captcha at once. ret 0 calls
     * YktCap.ok with ticket and randstr; any other result calls YktCap.cancel. If the script never
     * defines TencentCaptcha, the page only shows an error text and reports nothing, so the back
     * key is the only way out. The name YktCap must match the addJavascriptInterface name.
     */
    private static final String CAP_HTML =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
            + "<style>html,body{margin:0;padding:0;height:100%;background:transparent;"
            + "font-family:-apple-system,'PingFang SC',sans-serif;color:#5A6474}"
            + "#tip{padding:60px 28px;text-align:center;font-size:14px;line-height:1.8}</style>"
            + "<script src=\"https://turing.captcha.qcloud.com/TCaptcha.js\"></script></head>"
            + "<body><div id=\"tip\">正在加载安全验证…</div>"
            + "<script>(function(){if(!window.TencentCaptcha){document.getElementById('tip').textContent="
            + "'安全验证组件没加载出来，检查网络后重试';return;}"
            + "document.getElementById('tip').style.display='none';"
            + "var cap=new TencentCaptcha('" + TCAPTCHA_APPID + "',function(res){"
            + "if(res&&res.ret===0){window.YktCap.ok(res.ticket,res.randstr);}else{window.YktCap.cancel();}"
            + "});cap.show();})();</script></body></html>";

    /**
     * Exposed to page JavaScript as YktCap. Bridge calls arrive on a WebView background thread, so
     * each one moves to the UI thread before it touches the dialog or the callback.
     */
    private static class Bridge {
        private final Activity act; private final Dialog dialog; private final CapCb cb; private final boolean[] done;
        Bridge(Activity act, Dialog dialog, CapCb cb, boolean[] done) { this.act = act; this.dialog = dialog; this.cb = cb; this.done = done; }
        @JavascriptInterface public void ok(final String ticket, final String randstr) {
            // done is shared with the dialog's cancel listener: whichever runs first wins and
            // later reports are dropped. dismiss() does not fire the OnCancelListener, so cb is
            // called only once here.
            act.runOnUiThread(new Runnable() { public void run() { if (done[0]) return; done[0] = true; dialog.dismiss(); cb.ok(ticket, randstr); } });
        }
        @JavascriptInterface public void cancel() {
            act.runOnUiThread(new Runnable() { public void run() { if (done[0]) return; done[0] = true; dialog.dismiss(); cb.cancel(); } });
        }
    }

    /** 弹 WebView 做验证码；按返回关闭 = 取消。cb 都在主线程回调。 */
    public static void captcha(final Activity act, final CapCb cb) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A one-element array lets the anonymous listener and Bridge share the flag and change it.
        final boolean[] done = new boolean[]{false};

        WebView web = new WebView(act);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.addJavascriptInterface(new Bridge(act, dialog, cb, done), "YktCap");
        // Loading with this base URL gives the inline page the course site as its origin instead
        // of an opaque data origin.
        web.loadDataWithBaseURL("https://changjiang.yuketang.cn/", CAP_HTML, "text/html", "UTF-8", null);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(web, new LinearLayout.LayoutParams(-1, -1));
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // Back press cancels the dialog. If the page has already reported, done is set and nothing
        // more is sent.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                if (done[0]) return;
                done[0] = true;
                cb.cancel();
            }
        });
        // Window settings are applied after show(), once the window is set up. setLayout(-1, -1)
        // is MATCH_PARENT in both directions, so the captcha gets the full screen.
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setLayout(-1, -1); }
    }

    public static View build(final Activity act, final MainActivity host) {
        LinearLayout col = Ui.column(act);
        LinearLayout card = Ui.card(act);
        card.addView(Ui.sectionTitle(act, "用手机号登录"));
        TextView note = Ui.hint(act, "只用来读取你的课程和作业。App 不保存密码，登录状态由雨课堂服务器签发。");
        note.setLineSpacing(Ui.dp(act, 3), 1f);
        note.setPadding(0, 0, 0, Ui.dp(act, 8));
        card.addView(note);

        final EditText phone = Ui.input(act, "", InputType.TYPE_CLASS_PHONE);
        phone.setHint("手机号");
        card.addView(Ui.fieldRow(act, "手机号", null, phone));
        final EditText code = Ui.input(act, "", InputType.TYPE_CLASS_NUMBER);
        code.setHint("短信验证码");
        card.addView(Ui.fieldRow(act, "验证码", null, code));
        final TextView err = Ui.tv(act, "", 12.5f, Tokens.C.DANGER, false);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2);
        elp.topMargin = Ui.dp(act, 8);
        err.setLayoutParams(elp);
        card.addView(err);
        final TextView send = Ui.buttonSoft(act, "发送验证码");
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Ui.dp(act, 12);
        send.setLayoutParams(slp);
        card.addView(send);
        final TextView login = Ui.button(act, "登录", Tokens.C.BRAND);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
        llp.topMargin = Ui.dp(act, 10);
        login.setLayoutParams(llp);
        card.addView(login);
        col.addView(card);

        send.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            final String p = phone.getText().toString().trim();
            err.setText("");
            // Only the length is checked: any 11 characters pass, and the server decides whether
            // the number is valid.
            if (p.length() != 11) { err.setText("手机号要 11 位"); return; }
            Ui.busy(send, true, "正在验证…");
            // This captcha's ticket is used only for sending the SMS code.
            captcha(act, new CapCb() {
                public void ok(String ticket, String randstr) {
                    send.setText("发送中…");
                    Ykt.sendCode(act, p, ticket, randstr, new Ykt.Cb() {
                        public void ok(Object json) {
                            // okCode separates a refusal from the server, shown through Ykt.msg
                            // with a default text, from a transport failure, which fail below
                            // handles.
                            if (Ykt.okCode(json)) {
                                Ui.toast(act, "验证码已发送");
                                countdown(send, 60);
                            } else {
                                err.setText(Ykt.msg(json, "发送失败"));
                                reset(send, "发送验证码");
                            }
                        }
                        public void fail(String reason) {
                            err.setText("发送失败：" + reason);
                            reset(send, "发送验证码");
                        }
                    });
                }
                // The user backed out of the captcha; only the button is restored and no error is
                // shown.
                public void cancel() { reset(send, "发送验证码"); }
            });
        }});

        login.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            final String p = phone.getText().toString().trim();
            final String cd = code.getText().toString().trim();
            err.setText("");
            if (p.length() != 11) { err.setText("手机号要 11 位"); return; }
            // Any code of 4 or more characters goes on; an empty or shorter code is stopped here.
            if (cd.length() < 4) { err.setText("先填短信验证码"); return; }
            Ui.busy(login, true, "正在验证…");
            // Login asks for its own captcha; the ticket from the send step is not reused.
            captcha(act, new CapCb() {
                public void ok(String ticket, String randstr) {
                    login.setText("登录中…");
                    Ykt.loginByCode(act, p, cd, ticket, randstr, new Ykt.LoginCb() {
                        public void ok(Object data) {
                            if (!Ykt.okCode(data)) {
                                err.setText(Ykt.msg(data, "登录失败"));
                                reset(login, "登录");
                                return;
                            }
                            // A successful login alone does not leave the page: the profile read
                            // must also succeed, otherwise the user stays here with an error.
                            Ykt.me(act, new Ykt.Cb() {
                                public void ok(Object msgData) {
                                    String[] nick = Ykt.parseProfile(msgData);
                                    // parseProfile gives null when no profile can be read; then
                                    // nothing is saved and a generic toast is shown. Index 0 is
                                    // the name used in the greeting.
                                    if (nick != null) Ykt.saveProfile(act, nick[0], nick[1]);
                                    reset(login, "登录");
                                    Ui.toast(act, nick == null ? "已登录" : "欢迎回来，" + nick[0]);
                                    // The login page is swapped for the course list titled 我的课程.
                                    host.replace(new MainActivity.Page(YktCourse.list(act, host), "我的课程", true));
                                }
                                public void fail(String reason) {
                                    reset(login, "登录");
                                    err.setText("登录过了，但读身份失败：" + reason + "。退出重登一次试试。");
                                }
                            });
                        }
                        public void fail(String reason) {
                            err.setText("登录失败：" + reason);
                            reset(login, "登录");
                        }
                    });
                }
                public void cancel() { reset(login, "登录"); }
            });
        }});

        return Ui.scrollTight(act, col);
    }

    private static void reset(TextView b, String label) { Ui.busy(b, false, null); }

    /**
     * Disables the button and counts down once a second on a Handler. The first tick runs at once
     * and already decrements, so secs 60 first shows 59. After 59 more seconds left reaches 0 and
     * the button is enabled again as 重新发送.
     */
    private static void countdown(final TextView b, int secs) {
        final Handler h = new Handler();
        Ui.busy(b, false, null);
        b.setEnabled(false);
        final int[] left = new int[]{secs};
        h.post(new Runnable() { public void run() {
            if (--left[0] <= 0) { b.setEnabled(true); b.setText("重新发送"); return; }
            b.setText(left[0] + " 秒后重发");
            h.postDelayed(this, 1000);
        }});
    }
}
