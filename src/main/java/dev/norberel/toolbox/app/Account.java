/*
 * Keeps the signed-in account in one private SharedPreferences file and builds the account screens
 * of the app from plain views. Login or registration posts a nickname and password, save stores
 * the returned token and user fields, and every later request reads the token back through
 * token(). The "Mine" tab, profile editor, course list and member admin pages each build their
 * view tree at once and fill it from Net.call callbacks; some values are first drawn from a JSON
 * cache kept in the same file. At logout, clear removes the account keys, the cache_ entries, the
 * avatar file and related preference data, so the next account starts empty.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 本地账号：用网页版账号登录换 token，存在本地。
 */
public class Account {

    /**
     * Name of the preference file behind every accessor here. Token, profile fields, avatar
     * version, join time and cache_ entries all live in it side by side. clear removes keys
     * selectively, so any key stored here that clear does not list survives a logout.
     */
    private static final String PREF = "dw_app";

    /** 更换头像时置位，选完图后据此重开编辑资料页；退出登录时清掉。 */
    static boolean reopenProfile = false;

    public static SharedPreferences sp(Context c) {
        // MODE_PRIVATE makes the file readable only by this app; every read and write in this
        // class goes through this accessor.
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ==== 全局缓存（JSON 文本存在 SharedPreferences 里）====
    // 接口先吐缓存秒开，真数据到了再刷。跟 token 一样活到退出登录(clear 里清)。
    public static void cachePut(Context c, String key, Object data) {
        // Values are serialized to JSON text under the prefix cache_. A serialization failure is
        // swallowed and leaves any earlier entry as it was.
        try { sp(c).edit().putString("cache_" + key, Net.Json.write(data)).apply(); }
        catch (Exception ignore) { }
    }
    public static Object cacheGet(Context c, String key) {
        // A missing entry comes back as the default "", so the length test catches it.
        String s = sp(c).getString("cache_" + key, "");
        if (s.length() == 0) return null;
        // Both a missing entry and text that no longer parses give null, so callers need one null
        // check. For example, cacheGet(c, "contrib") is null until loadContribution has succeeded
        // once since the last clear.
        try { return Net.Json.parse(s); } catch (Exception e) { return null; }
    }

    /**
     * An empty string means signed out, and loggedIn tests exactly that; save writes "" here for a
     * null token.
     */
    public static String token(Context c) { return sp(c).getString("token", ""); }
    public static String nick(Context c)  { return sp(c).getString("nick", ""); }

    /** 是否管理员（由服务端 user.is_admin 决定，登录时写入）。 */
    public static boolean isAdmin(Context c) { return sp(c).getBoolean("admin", false); }

    /** 用户 id（服务端 user.id）。 */
    public static long uid(Context c) { return sp(c).getLong("uid", 0L); }

    /** 用户顺序号 seq，展示成 00001 这种。 */
    public static int seq(Context c)  { return sp(c).getInt("seq", 0); }

    /** 头像文件：本地显示用 + 上传同步 */
    public static File avatarFile(Context c) {
        // Fixed name in app-private internal storage. avatarBox reads the file, uploadAvatar
        // compresses it, loadMe checks that it exists, and clear deletes it.
        return new File(c.getFilesDir(), "avatar.png");
    }
    /**
     * Server-side avatar version, 0 when unknown or none. It is written by loadMe and by a
     * successful uploadAvatar. A positive value together with a positive uid lets avatarBox show
     * the server copy.
     */
    static long avatarVer(Context c) { return sp(c).getLong("avatar_ver", 0L); }

    /** 本机记录的加入时间(毫秒)，首次 save 时写入；为 0 时界面显示「刚加入」。 */
    public static long joinAt(Context c) { return sp(c).getLong("join_at", 0L); }

    /**
     * Decided only by whether a token is stored; the token is not checked with the server here.
     */
    public static boolean loggedIn(Context c) { return token(c).length() > 0; }

    public static void save(Context c, String token, Map<String, Object> user) {
        // All fields go through one editor and one apply, so the token and the user fields are
        // replaced together.
        SharedPreferences.Editor e = sp(c).edit();
        // null is stored as "", which keeps token() and loggedIn consistent with each other.
        e.putString("token", token == null ? "" : token);
        // With a null user map only the token changes, and nick, admin, uid and seq keep what was
        // stored before. This happens, for example, when the profile call returns no user object.
        if (user != null) {
            e.putString("nick", Net.Json.str(user, "nickname", ""));
            e.putBoolean("admin", Net.Json.bool(user, "is_admin", false));
            // Numbers from the JSON layer come back as doubles and are narrowed here. A missing id
            // is stored as 0, which avatarBox treats as having no server avatar.
            e.putLong("uid", (long) Net.Json.num(user, "id", 0));
            e.putInt("seq", (int) Net.Json.num(user, "seq", 0));
        }
        // 加入时间只在还没有时记为现在，已有就不再改
        if (sp(c).getLong("join_at", 0L) == 0L) e.putLong("join_at", System.currentTimeMillis());
        e.apply();
    }

    public static void clear(Context c) {
        // One editor collects every removal and commits them all in a single apply.
        SharedPreferences p = sp(c);
        // 清登录凭据和按账号存的数据
        SharedPreferences.Editor e = p.edit();
        // Only these account keys are removed by name; the cache_ keys are found by prefix below.
        e.remove("token"); e.remove("nick"); e.remove("admin");
        e.remove("uid"); e.remove("seq");
        e.remove("join_at");
        e.remove("avatar_ver");
        // Removals go to the editor, not to the map being iterated, so the loop never changes the
        // collection it walks. Every key with the cache_ prefix written by cachePut is dropped.
        for (String k : p.getAll().keySet())
            if (k != null && k.startsWith("cache_")) e.remove(k); // 清全局缓存，下个账号不看到上个账号的数据
        e.apply();
        File av = avatarFile(c);
        // The avatar file is deleted only if it exists, so a second clear is harmless.
        if (av.exists()) av.delete();    // 头像缓存同理，下个账号不该看到上个账号的头像
        // notif 偏好一并清掉
        try { c.getSharedPreferences("notif", Context.MODE_PRIVATE).edit().clear().apply(); } catch (Exception ignore) { }
        // Drops the Avatars cache, so server avatars of the previous account are not reused.
        Avatars.clearCache(c);
        // Ykt 登录态跟 token 一起退出
        try { Ykt.logout(c); } catch (Throwable ignore) { }
        // 取消 YktReminder 的提醒并清掉它的偏好
        try {
            // Reminders are cancelled before their preferences are cleared. Both calls share one
            // try, so a failure in cancelAll skips clearing those preferences but nothing after
            // the block.
            YktReminder.cancelAll(c);
            YktReminder.prefs(c).edit().clear().apply();
        } catch (Throwable ignore) { }
        // Resets the reopen flag set by the avatar picker, so a pick started before logout does
        // not carry it over.
        reopenProfile = false;
        // Runs last, after all local account data has been removed.
        DataSync.reset(c);
    }

    // ===== 登录/注册 =====
    // isRegister 定死当前模式；切换就是 host.pop() 后整页重建。
    public static View login(Activity ctx, MainActivity host, boolean isRegister) {
        // Builds one form for the mode fixed by isRegister. The same nickname and password fields
        // serve both modes; only labels, button text and endpoint differ.
        LinearLayout col = Ui.column(ctx);
        col.addView(Ui.title(ctx, isRegister ? "注册" : "登录"));

        LinearLayout card = Ui.card(ctx);
        card.addView(Ui.sectionTitle(ctx, isRegister ? "创建账号" : "用昵称和密码登录"));
        TextView tip = Ui.hint(ctx, "账号与网页版「老师评价 / 课程评价」通用。");
        tip.setPadding(0, 0, 0, Ui.dp(ctx, 6));
        card.addView(tip);

        final EditText nickIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT);
        nickIn.setHint("昵称");
        card.addView(Ui.fieldRow(ctx, "昵称", null, nickIn));
        final EditText pwIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwIn.setHint("密码");
        card.addView(Ui.fieldRow(ctx, "密码", null, pwIn));

        // A single error line receives both local validation messages and server failure messages.
        final TextView err = Ui.tv(ctx, "", 12.5f, 0xFFC53030, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(ctx, 8);
        err.setLayoutParams(lp); card.addView(err);

        final TextView go = Ui.button(ctx, isRegister ? "注册并登录" : "登录", 0xFF2B6CB0);
        lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(ctx, 14);
        go.setLayoutParams(lp); card.addView(go);

        TextView swap = Ui.tv(ctx, isRegister ? "已有账号？去登录" : "还没有账号？去注册",
                13, 0xFF2B6CB0, false);
        swap.setGravity(Gravity.CENTER); swap.setPadding(0, Ui.dp(ctx, 16), 0, 0);
        swap.setClickable(true);
        swap.setOnClickListener(new View.OnClickListener() { // 整页重建：pop 后换成反向页
            public void onClick(View v) {
                // Switching mode pops this page and pushes a freshly built one with the opposite
                // flag, so typed values are not carried over. Popping first keeps only one login
                // page on the stack.
                host.pop();
                host.push(new MainActivity.Page(login(ctx, host, !isRegister),
                        isRegister ? "登录" : "注册", true));
            }
        });
        card.addView(swap);
        col.addView(card);

        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The nickname is trimmed, but the password is sent exactly as typed, so leading
                // or trailing spaces count as part of it.
                String nick = nickIn.getText().toString().trim();
                String pw = pwIn.getText().toString();
                if (nick.length() == 0 || pw.length() == 0) { err.setText("昵称和密码都要填"); return; }
                // The button goes busy before the request. Every callback exit except success
                // resets it; on success the whole page is popped instead.
                Ui.busy(go, true, "请稍候…");
                // The JSON body is built by hand with esc handling quotes, backslashes and line
                // breaks. A nickname a"b is sent as a\"b inside the quotes.
                String body = "{\"nickname\":\"" + esc(nick) + "\",\"password\":\"" + esc(pw) + "\"}";
                Net.call("POST", isRegister ? "/api/auth/register" : "/api/auth/login", body, null,
                        new Net.Cb() {
                            public void ok(Object data) {
                                Map<String, Object> d = Net.Json.obj(data);
                                // A response without a token is treated as a failure even though
                                // the call itself succeeded.
                                String token = Net.Json.str(d, "token", "");
                                Map<String, Object> user = Net.Json.obj(d.get("user"));
                                if (token.length() == 0) { Ui.busy(go, false, null); err.setText("服务端未返回登录凭据"); return; }
                                // save must run before nick(ctx) is read for the toast, because
                                // the greeting takes the nickname from stored preferences. That is
                                // the server's spelling, not the typed text.
                                save(ctx, token, user);
                                Ui.toast(ctx, (isRegister ? "注册成功，" : "欢迎回来，") + nick(ctx));
                                // The login page is popped first, and only then is the host told
                                // that the login happened.
                                host.pop();        // 关掉登录页
                                host.refreshAfterLogin();
                            }
                            public void fail(String m) { Ui.busy(go, false, null); err.setText(m); }
                        });
            }
        });
        return Ui.scroll(ctx, col);
    }

    /** JSON 字符串转义。 */
    static String esc(String s) {
        // Walks the string one char at a time. Quote and backslash get a leading backslash;
        // newline, carriage return and tab become their two-char escapes; every other char is
        // copied unchanged. For example, a tab between x and y becomes x, backslash, t, y.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '\t') b.append("\\t");
            else b.append(c);
        }
        return b.toString();
    }

    // ---------- 「我的」 Tab ----------
    public static View mine(Activity ctx, MainActivity host) {
        // Builds the Mine tab: a header that depends on login state, then a menu card whose rows
        // depend on login and admin state, then a version footer.
        LinearLayout col = Ui.column(ctx);
        // 主标题
        col.addView(Ui.title(ctx, "我的"));

        // Read once; every later branch on this page uses this snapshot, so the page has to be
        // rebuilt to reflect a login change.
        boolean loggedIn = loggedIn(ctx);

        // 1) 头卡：已登录→头像+昵称+用户号+「编辑资料」；未登录→登录/注册引导大卡。
        if (loggedIn) {
            LinearLayout top = Ui.row(ctx);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 18));

            // Avatar size in dp. The same value feeds avatarBox, where 60 dp selects the 22 sp
            // initial letter, and the box's layout params.
            int s = 60;
            top.addView(avatarBox(ctx, s), new LinearLayout.LayoutParams(Ui.dp(ctx, s), Ui.dp(ctx, s)));

            LinearLayout info = Ui.column(ctx);
            info.addView(Ui.tv(ctx, nick(ctx), 19, 0xFF16202F, true));
            // Seq 42 with a stored join time shows "#00042 · yyyy-MM-dd 加入". Without a join time
            // it shows "#00042 · 刚加入".
            TextView idTxt = Ui.tv(ctx, "#" + seqText(ctx) + " · " + joinText(ctx),
                    12, 0xFF8A94A6, false);
            idTxt.setTypeface(Typeface.MONOSPACE);
            idTxt.setPadding(0, Ui.dp(ctx, 4), 0, 0);
            info.addView(idTxt);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
            ilp.leftMargin = Ui.dp(ctx, 14);
            top.addView(info, ilp);

            // 「编辑资料」按钮
            TextView edit = Ui.buttonSoft(ctx, "编辑资料 ›");
            edit.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 9), Ui.dp(ctx, 14), Ui.dp(ctx, 9));
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(profile(ctx, host), "编辑资料", true)); }
            });
            top.addView(edit);
            col.addView(top);

            // 2) 两格统计。第一格「贡献值」可点进详情。
            LinearLayout stats = Ui.row(ctx);
            // statCell returns the number TextView, so these two references are what the cache and
            // network code rewrite later. Both start with a dash placeholder.
            TextView contrib = statCell(ctx, stats, "—", "贡献值", 0xFF6B46C1);
            TextView daysVal = statCell(ctx, stats, "—", "加入天数", 0xFF2C7A7B);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
            slp.bottomMargin = Ui.dp(ctx, 22);
            stats.setLayoutParams(slp);
            col.addView(stats);
            ((ViewGroup) contrib.getParent()).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    host.push(new MainActivity.Page(ContributionPage.build(ctx, host), "我的贡献值", true));
                }
            });
            // Both requests start before the local and cached values below are filled in. loadMe
            // refreshes the admin flag and avatar version in preferences but does not touch views
            // that are already built.
            loadContribution(ctx, contrib, daysVal);
            loadMe(ctx);
            // 先按本机加入时间算天数(至少 1 天)，拉到贡献数据后用服务端 days 覆盖
            long ja = joinAt(ctx);
            // Local estimate in whole days since joinAt, floored and never below 1. Joined 36
            // hours ago gives 129600000 / 86400000 = 1; ten minutes ago gives 0, raised to 1. When
            // joinAt is 0 the dash stays.
            if (ja > 0) daysVal.setText(String.valueOf(Math.max((System.currentTimeMillis() - ja) / 86400000L, 1)));
            // 有缓存先用缓存填上，真数据到了再刷
            Object cached = cacheGet(ctx, "contrib"); if (cached != null) fillContribution(contrib, daysVal, Net.Json.obj(cached));
        } else {
            // Guest card: a prompt with one login button and one register button, each pushing the
            // login page in its own mode.
            LinearLayout c = Ui.card(ctx, 16, 18);
            c.addView(Ui.tv(ctx, "登录后可以写评价、加课程", 16, 0xFF16202F, true));
            TextView sub = Ui.tv(ctx, "账号和网页版通用，不用另外注册。", 12.5f, 0xFF8A94A6, false);
            sub.setPadding(0, Ui.dp(ctx, 6), 0, 0); c.addView(sub);
            LinearLayout bar = Ui.row(ctx);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.topMargin = Ui.dp(ctx, 14);
            bar.setLayoutParams(blp);
            TextView login = Ui.button(ctx, "登录", 0xFF2B6CB0);
            login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(login(ctx, host, false), "登录", true)); }
            });
            TextView reg = Ui.buttonSoft(ctx, "注册");
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -2, 1); rlp.leftMargin = Ui.dp(ctx, 10);
            reg.setLayoutParams(rlp);
            reg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(login(ctx, host, true), "注册", true)); }
            });
            // Login and register both have weight 1 and width 0, plus a 10 dp gap, so they share
            // the row equally.
            bar.addView(login, new LinearLayout.LayoutParams(0, -2, 1));
            bar.addView(reg);
            c.addView(bar);
            col.addView(c);
        }

        LinearLayout arr = Ui.column(ctx);
        arr.setBackground(Ui.stroke(0xFFFFFFFF, 18, 0xFFE7ECF3, 1, ctx));
        // 菜单项总数决定哪些行下面画分隔线(最后一行不画)
        int total = loggedIn ? (isAdmin(ctx) ? 12 : 9) : 3;
        if (loggedIn) {
            // i counts rows already added and is incremented after each one, so every divider test
            // uses the row's zero-based position.
            int i = 0;
            // 消息：有未读时标题右侧挂小红点并显示条数
            TextView msgTitle = menuItemT(ctx, arr, R.drawable.ic_chat, "消息", i + 1 < total,
                    new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(MsgPage.build(ctx, host), "消息", true)); }
            }); i++;
            // The unread count arrives asynchronously. labelDot runs for every result, so a count
            // of 0 also clears the dot. The title text and colour change only when n > 0 and the
            // row is still attached to a window.
            MsgPage.unreadCount(ctx, new MsgPage.UnreadCb() {
                public void ok(final int n) {
                    labelDot(ctx, msgTitle, n > 0);
                    if (n > 0 && msgTitle.isAttachedToWindow()) {
                        msgTitle.setText("消息 · " + n + " 条新回复");
                        msgTitle.setTextColor(0xFFC53030);
                    }
                }
            });
            menuItem(ctx, arr, R.drawable.ic_edit, "我的评价", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(EvalPage.myReviews(ctx, host), "我的评价", true)); }
            }); i++;
            menuItem(ctx, arr, R.drawable.ic_book, "我添加的课程", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(myCourses(ctx, host), "我添加的课程", true)); }
            }); i++;
            menuItem(ctx, arr, R.drawable.ic_download, "下载管理", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(DownloadPage.build(ctx, host), "下载管理", true)); }
            }); i++;
            // Admin rows depend on the stored admin flag as it was when this page was built; a
            // later loadMe update shows on the next rebuild.
            if (isAdmin(ctx)) {
                menuItem(ctx, arr, R.drawable.ic_chart, "数据看板", i + 1 < total, new View.OnClickListener() {
                    public void onClick(View v) { host.push(new MainActivity.Page(Stats.build(ctx, host), "数据看板", true)); }
                }); i++;
                menuItem(ctx, arr, R.drawable.ic_group, "成员管理", i + 1 < total, new View.OnClickListener() {
                    public void onClick(View v) { host.push(new MainActivity.Page(members(ctx, host), "成员管理", true)); }
                }); i++;
                // 反馈箱：有新反馈或举报时挂小红点
                final TextView fbTitle = menuItemT(ctx, arr, R.drawable.ic_mail, "反馈箱", i + 1 < total,
                        new View.OnClickListener() {
                    public void onClick(View v) { host.push(new MainActivity.Page(EvalPage.feedbackBox(ctx), "反馈箱", true)); }
                }); i++;
                // Only admins send this request, and it only drives the feedback-box dot. The dot
                // lights when either the feedback count or the reports count is above zero; a
                // failure leaves the row without a dot.
                Net.call("GET", "/api/badge", null, token(ctx), new Net.Cb() {
                    public void ok(Object data) {
                        Map<String, Object> bm = Net.Json.obj(data);
                        boolean fb = Net.Json.num(bm, "feedback", 0.0) > 0 || Net.Json.num(bm, "reports", 0.0) > 0;
                        labelDot(ctx, fbTitle, fb);
                    }
                    public void fail(String m) { }
                });
            }
            menuItem(ctx, arr, R.drawable.ic_chat, "意见反馈", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(EvalPage.feedback(ctx), "意见反馈", true)); }
            }); i++;
            menuItem(ctx, arr, R.drawable.ic_help, "使用说明与常见问题", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(HelpPage.build(ctx, host), "使用说明与常见问题", true)); }
            }); i++;
            menuItem(ctx, arr, R.drawable.ic_info, "关于与致谢", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(about(ctx, host), "关于与致谢", true)); }
            }); i++;
            menuItem(ctx, arr, R.drawable.ic_heart_line, "支持一下作者吧~", i + 1 < total, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(appreciate(ctx, host), "支持一下作者吧~", true)); }
            });
            // Logout is always the last row and passes false for its divider directly, outside the
            // i counting.
            menuItem(ctx, arr, R.drawable.ic_logout, "退出登录", false, new View.OnClickListener() {
                public void onClick(View v) { logout(ctx, host); }
            });
        } else {
            // Guest rows fix their dividers by hand: the first two draw one, the last does not.
            menuItem(ctx, arr, R.drawable.ic_chat, "意见反馈", true, new View.OnClickListener() {
                public void onClick(View v) { Ui.toast(ctx, "登录后才能反馈"); }
            });
            menuItem(ctx, arr, R.drawable.ic_help, "使用说明与常见问题", true, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(HelpPage.build(ctx, host), "使用说明与常见问题", true)); }
            });
            menuItem(ctx, arr, R.drawable.ic_info, "关于与致谢", false, new View.OnClickListener() {
                public void onClick(View v) { host.push(new MainActivity.Page(about(ctx, host), "关于与致谢", true)); }
            });
        }
        col.addView(arr);
        // The footer shows the installed version reported by Version.localVer.
        TextView ver = Ui.tv(ctx, "哈威工具箱 · v" + Version.localVer(ctx), 11, 0xFF8A94A6, false);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, Ui.dp(ctx, 24), 0, Ui.dp(ctx, 10));
        col.addView(ver);
        return Ui.scrollTight(ctx, col);
    }

    static TextView statCell(Activity ctx, LinearLayout row, String v, String k) {
        return statCell(ctx, row, v, k, 0xFF2B6CB0);
    }
    // 白底细描边卡片 + 大号彩色数字 + 灰色标题，无阴影
    static TextView statCell(Activity ctx, LinearLayout row, String v, String k, int accent) {
        // Each cell is a centred column on a white, thinly outlined background: a large coloured
        // value above a small grey label.
        LinearLayout c = Ui.column(ctx);
        c.setGravity(Gravity.CENTER);
        c.setBackground(Ui.stroke(0xFFFFFFFF, 16, 0xFFE7ECF3, 1, ctx));
        c.setPadding(0, Ui.dp(ctx, 13), 0, Ui.dp(ctx, 13));
        TextView val = Ui.tv(ctx, v, 19, accent, true);
        val.setGravity(Gravity.CENTER); c.addView(val);
        TextView key = Ui.tv(ctx, k, 11, 0xFF8A94A6, false);
        key.setGravity(Gravity.CENTER); key.setPadding(0, Ui.dp(ctx, 4), 0, 0); c.addView(key);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        // Only cells after the first get a 10 dp left gap. With width 0 and weight 1, two cells
        // split the row evenly apart from that gap.
        if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(ctx, 10);
        row.addView(c, lp);
        // Returns the value TextView, not the cell. Callers update the number through it and reach
        // the cell through getParent.
        return val;
    }

    static void menuItem(Activity ctx, LinearLayout col, int iconRes, String title, boolean hasDivider,
                         View.OnClickListener click) {
        // Same row as menuItemT, with the returned title view dropped.
        menuItemT(ctx, col, iconRes, title, hasDivider, click);
    }

    /** 菜单行，返回标题 TextView(用来挂小红点)。 */
    static TextView menuItemT(Activity ctx, LinearLayout col, int iconRes, String title, boolean hasDivider,
                              View.OnClickListener click) {
        // Row layout: 16 dp padding, a 30 dp icon box, the title with weight 1 filling the middle,
        // and a chevron at the end. The whole row receives the click.
        LinearLayout row = Ui.row(ctx);
        row.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 15), Ui.dp(ctx, 16), Ui.dp(ctx, 15));
        row.setClickable(true);
        row.setOnClickListener(click);
        row.addView(Ui.iconBox(ctx, iconRes, 30, 0xFFF3F6FA, 9));
        TextView t = Ui.tv(ctx, title, 14, 0xFF16202F, false);
        t.setPadding(Ui.dp(ctx, 12), 0, 0, 0);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.icon(ctx, R.drawable.ic_chevron, 16, 0xFFC3CCDA));
        col.addView(row);
        // The divider is indented 58 dp: 16 dp row padding plus the 30 dp icon plus the 12 dp
        // title padding. It therefore starts under the title text rather than under the icon.
        if (hasDivider) {
            View line = new View(ctx); line.setBackgroundColor(0xFFE7ECF3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 1));
            lp.leftMargin = Ui.dp(ctx, 58); line.setLayoutParams(lp);
            col.addView(line);
        }
        // Returning the title lets callers attach a red dot or rewrite the text later.
        return t;
    }

    /** 标题文字右侧挂/摘一个小红点。 */
    static void labelDot(Activity ctx, TextView tv, boolean on) {
        // With on false the drawable stays null and the end compound drawable is cleared, so a
        // later call with false removes an earlier dot.
        GradientDrawable d = null;
        // An 8 dp red oval. setSize gives it the intrinsic bounds that
        // setCompoundDrawablesWithIntrinsicBounds uses.
        if (on) { d = new GradientDrawable(); d.setColor(0xFFE53E3E); d.setShape(GradientDrawable.OVAL); d.setSize(Ui.dp(ctx, 8), Ui.dp(ctx, 8)); }
        tv.setCompoundDrawablePadding(Ui.dp(ctx, 6));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }

    /** 昵称首字，昵称为空时是「?」。 */
    static String initial(String nick) {
        // null and empty both give "?"; otherwise the result is the nickname's first char.
        if (nick == null || nick.length() == 0) return "?";
        return nick.substring(0, 1);
    }

    /** 头像渲染：本地有图就用图片(圆角)；否则有服务器头像版本就用 Avatars；再不然首字母渐变圆角。 */
    static FrameLayout avatarBox(Activity ctx, int sizeDp) {
        int s = Ui.dp(ctx, sizeDp);
        FrameLayout box = new FrameLayout(ctx);
        File f = avatarFile(ctx);
        // decodeFile returns null for a missing or undecodable file, so a bad file falls through
        // to the next tier instead of throwing.
        Bitmap raw = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
        // Tier 1: the fully decoded local file, drawn at the requested size with 20 dp rounded
        // corners.
        if (raw != null) { // 本地图优先
            ImageView iv = new ImageView(ctx);
            RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(ctx.getResources(), raw);
            rd.setCornerRadius(Ui.dp(ctx, 20));
            iv.setImageDrawable(rd);
            box.addView(iv, new FrameLayout.LayoutParams(s, s));
            return box;
        }
        // 本地没图但服务器有头像版本(avatarVer 由 /api/me 刷新)：用 Avatars 显示服务器头像
        if (avatarVer(ctx) > 0 && uid(ctx) > 0) {
            View v = Avatars.view(ctx, sizeDp, uid(ctx), avatarVer(ctx), nick(ctx));
            box.addView(v, new FrameLayout.LayoutParams(s, s)); return box;
        }
        // Tier 3: the nickname's first char on a diagonal blue gradient. Boxes of 56 dp or more
        // use 22 sp text (the 60 dp header); smaller boxes use 20 sp (the 48 dp profile card).
        TextView tx = Ui.tv(ctx, initial(nick(ctx)), sizeDp >= 56 ? 22 : 20, 0xFFFFFFFF, true);
        tx.setGravity(Gravity.CENTER);
        GradientDrawable ad = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3E8BD8, 0xFF1A4E86});
        ad.setCornerRadius(Ui.dp(ctx, 20));
        tx.setBackground(ad);
        box.addView(tx, new FrameLayout.LayoutParams(s, s));
        return box;
    }

    /** 把本地头像缩到最长边 256 以内、压成 JPEG，Base64 后上传到服务器，别人才能看到。 */
    static void uploadAvatar(final Activity ctx, final TextView tip) {
        final File f = avatarFile(ctx);
        // Returns silently when signed out or when no local avatar file exists.
        if (!loggedIn(ctx) || !f.exists()) return;
        // Decoding, scaling and compression run on a new thread; any UI feedback is posted back
        // through tip.
        new Thread(new Runnable() { public void run() {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // First pass with inJustDecodeBounds reads only the image size without allocating
                // pixels.
                o.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.getPath(), o);
                // sz doubles until the longest side divided by it is at most 256. For 3000 x 2000
                // the loop sees 3000, 1500, 750, 375, then stops at 187 with sz = 16, so the
                // second decode subsamples by 16.
                int sz = 1; int mx = Math.max(o.outWidth, o.outHeight);
                while (mx / sz > 256) sz *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sz;
                Bitmap bmp = BitmapFactory.decodeFile(f.getPath(), o2);
                // A null bitmap becomes an exception so the catch block shows the failure hint.
                if (bmp == null) throw new IllegalStateException("decode");
                int w = bmp.getWidth(), h = bmp.getHeight(); int big = Math.max(w, h);
                // Exact downscale when the subsampled image is still over 256. For 300 x 200, k =
                // 256 / 300 ≈ 0.8533, giving 256 x 171; Math.max keeps each side at least 1.
                if (big > 256) { float k = 256f / big; bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w*k)), Math.max(1, Math.round(h*k)), true); }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 82, bo);
                // Base64 NO_WRAP output has no line breaks and only letters, digits, +, / and =,
                // so it goes straight into the JSON string with no further escaping.
                String body = "{\"data\":\"" + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP) + "\",\"mime\":\"image/jpeg\"}";
                Net.call("POST", "/api/me/avatar", body, token(ctx), new Net.Cb() {
                    public void ok(Object data) {
                        // Only a positive version from the server is stored; a zero or missing ver
                        // leaves avatar_ver unchanged.
                        long ver = (long) Net.Json.num(Net.Json.obj(data), "ver", 0); // 服务器返回的新头像版本号
                        if (ver > 0) sp(ctx).edit().putLong("avatar_ver", ver).apply();
                    }
                    public void fail(String m) {}
                });
            } catch (Throwable e) { if (tip != null) tip.post(new Runnable() { public void run() { tip.setText("头像只存在本机，没能同步给其他同学（可稍后再试）"); } }); }
        } }).start();
    }

    /** 用户号 = seq，补零展示成 00001。 */
    static String seqText(Context ctx) {
        // Zero-padded to at least five digits: seq 42 shows 00042, seq 0 shows 00000, and 123456
        // keeps all six digits.
        int s = seq(ctx);
        return String.format(Locale.US, "%05d", s);
    }
    /** 格式化加入日期：0 显示「刚加入」，否则 yyyy-MM-dd。 */
    static String joinText(Context ctx) {
        // Zero or negative shows 刚加入. Locale.US keeps the formatted digits ASCII whatever the
        // device locale.
        long ms = joinAt(ctx);
        if (ms <= 0) return "刚加入";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms)) + " 加入";
    }

    /** 异步从 /api/contribution 拉贡献数据，回写「贡献值」和「加入天数」两格。 */
    static void loadContribution(final Activity ctx, final TextView contrib, final TextView daysView) {
        // Sends the stored token; the figures are read from the contribution object inside the
        // response data.
        Net.call("GET", "/api/contribution", null, token(ctx), new Net.Cb() {
            public void ok(Object data) {
                Map<String, Object> c = Net.Json.obj(Net.Json.obj(data).get("contribution"));
                // A missing contribution object leaves both cells and the cache as they were.
                if (c == null) return;
                // Caching happens before display, so the next visit to the tab can paint these
                // values before its own request returns.
                cachePut(ctx, "contrib", c);       // 缓存，下次进「我的」页先用它
                fillContribution(contrib, daysView, c);
            }
            public void fail(String m) { }
        });
    }
    /** 把贡献数据写到贡献值 / 加入天数两格(缓存和网络共用)。 */
    static void fillContribution(final TextView contrib, final TextView daysView, Map<String, Object> c) {
        final double score = Net.Json.num(c, "score", 0);
        final long days = (long) Net.Json.num(c, "days", 0);
        // Updates are posted to each view's queue, so this method works from any thread and the
        // text is always set on the UI thread.
        contrib.post(new Runnable() { public void run() {
            // 整数去掉 .0
            contrib.setText(score == Math.floor(score) ? String.valueOf((long) score) : String.valueOf(score));
        } });
        // 「加入天数」用服务器返回的 days 覆盖初值
        if (daysView != null) daysView.post(new Runnable() { public void run() { daysView.setText(String.valueOf(days)); } });
    }

    /** 异步从 /api/me 拉当前用户最新的管理员标记和头像版本，更新本地缓存。 */
    static void loadMe(final Activity ctx) {
        Net.call("GET", "/api/me", null, token(ctx), new Net.Cb() {
            public void ok(Object data) {
                Map<String, Object> u = Net.Json.obj(Net.Json.obj(data).get("user"));
                if (u == null) return;
                // The admin flag and the avatar version are written by two separate applies. The
                // version is stored even when 0, so a server without an avatar clears any older
                // version kept locally.
                sp(ctx).edit().putBoolean("admin", Net.Json.bool(u, "is_admin", false)).apply();
                long av = (long) Net.Json.num(u, "avatar_ver", 0);
                sp(ctx).edit().putLong("avatar_ver", av).apply();
                // When the server reports no avatar but a local file exists, it is uploaded once
                // in the background with no hint view. A later successful upload stores the new
                // version.
                if (av == 0 && avatarFile(ctx).exists()) uploadAvatar(ctx, null); // 本地有图但服务器没有→补传一次
            }
            public void fail(String m) { }
        });
    }

    // ---------- 我添加的课程(只读，筛自全部课程里 created_by==uid) ----------
    public static View myCourses(final Activity ctx, final MainActivity host) {
        LinearLayout col = Ui.column(ctx);
        final LinearLayout box = Ui.column(ctx);
        col.addView(box);
        // Two 64 dp skeleton placeholders stay until the response replaces them.
        box.addView(Ui.skeleton(ctx, 64));
        box.addView(Ui.skeleton(ctx, 64));
        // The uid is read once when the page is built and compared against every course's
        // created_by.
        final long me = uid(ctx);
        // Fetches the course list sorted new-first without a token, then filters it on the device.
        Net.call("GET", "/api/courses?sort=new", null, null, new Net.Cb() {
            public void ok(Object data) {
                List<Object> all = Net.Json.arr(Net.Json.obj(data), "courses");
                box.removeAllViews();
                int n = 0;
                if (all != null) for (int i = 0; i < all.size(); i++) {
                    final Map<String, Object> c = Net.Json.obj(all.get(i));
                    // created_by is compared as a long; courses by other users are skipped, and n
                    // counts the matches.
                    if ((long) Net.Json.num(c, "created_by", 0) != me) continue;
                    n++;
                    String hours = Net.Json.str(c, "hours", "");
                    // Subtitle: a non-empty hours value other than "0" shows as "<hours> 课时";
                    // otherwise the plain label 课程 is used.
                    box.addView(Ui.rowItem(ctx, R.drawable.ic_book, Net.Json.str(c, "name", ""),
                            hours.length() > 0 && !hours.equals("0") ? hours + " 课时" : "课程",
                            null, new View.OnClickListener() {
                        public void onClick(View v) {
                            // Tapping opens the course's review page with its id and name; the
                            // name also becomes the page title.
                            host.push(new MainActivity.Page(EvalPage.course(ctx, host,
                                    (long) Net.Json.num(c, "id", 0), Net.Json.str(c, "name", ""), null), Net.Json.str(c, "name", ""), true));
                        }
                    }));
                }
                // n == 0 covers both an empty or missing list and a list with no course created by
                // this user.
                if (n == 0) box.addView(Ui.empty(ctx, R.drawable.ic_book, "还没有添加过课程", "在课程评价页右下角可以添加", null, null));
            }
            public void fail(String m) {
                box.removeAllViews();
                // On failure the skeletons are replaced by an empty state that carries the failure
                // message.
                box.addView(Ui.empty(ctx, R.drawable.ic_cloud_off, "网络不太好", m, "重试", null));
            }
        });
        return Ui.scroll(ctx, col);
    }

    // ---------- 关于与致谢 ----------
    public static View about(final Activity ctx, final MainActivity host) {
        LinearLayout col = Ui.column(ctx);

        // 1) 版本卡（客户端版本 + 网页版版本 + 检查更新）
        LinearLayout v = Ui.card(ctx);
        v.addView(Ui.cardHead(ctx, "版本", ""));
        // Installed version and last-seen web version, each shown as Version reports it.
        v.addView(kv(ctx, "当前版本", Version.localVer(ctx)));
        v.addView(kv(ctx, "网页版版本", Version.lastSeenVer(ctx)));
        final TextView chk = Ui.buttonSoft(ctx, "检查更新");
        LinearLayout.LayoutParams chkLp = new LinearLayout.LayoutParams(-1, -2);
        chkLp.topMargin = Ui.dp(ctx, 12);
        chk.setLayoutParams(chkLp);
        chk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button stays busy until Version.check runs the Runnable passed to it, which
                // restores the button.
                Ui.busy(chk, true, "正在检查…");
                Version.check(ctx, true, new Runnable() {
                    public void run() { Ui.busy(chk, false, null); }
                });
            }
        });
        v.addView(chk);
        col.addView(v);

        // 2) 更新日志 + 网络自检
        LinearLayout links = Ui.column(ctx);
        links.setBackground(Ui.stroke(0xFFFFFFFF, 18, 0xFFE7ECF3, 1, ctx));
        // Two link rows; only the first draws a divider.
        menuItem(ctx, links, R.drawable.ic_list, "更新日志", true, new View.OnClickListener() {
            public void onClick(View v) { host.push(new MainActivity.Page(Docs.logs(ctx), "更新日志", true)); }
        });
        menuItem(ctx, links, R.drawable.ic_globe, "网络自检", false, new View.OnClickListener() {
            public void onClick(View v) { host.push(new MainActivity.Page(NetDiag.panel(ctx), "网络自检", true)); }
        });
        col.addView(links);

        // 3) 致谢卡（三人一行）
        LinearLayout ack = Ui.card(ctx);
        ack.addView(Ui.cardHead(ctx, "感谢以下同学的支持", ""));
        String[] names = {"小明", "小红", "阿杰", "晴天", "星河", "青木", "远山", "小鹿"};
        // Three rows of three equal-width cells. idx = r * 3 + colIdx runs from 0 to 8, and the
        // idx < 8 check leaves the ninth cell empty, so the eight-entry array is never read past
        // its end while the grid stays aligned.
        for (int r = 0; r < 3; r++) {
            LinearLayout rowL = Ui.row(ctx);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            // The first row sits 8 dp below the card head; later rows are 12 dp apart.
            rlp.topMargin = Ui.dp(ctx, r == 0 ? 8 : 12);
            rowL.setLayoutParams(rlp);
            for (int colIdx = 0; colIdx < 3; colIdx++) {
                int idx = r * 3 + colIdx;
                LinearLayout cell = Ui.row(ctx);
                LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, -2, 1);
                // Only the first two columns get a right margin, so the three cells share the
                // width with two 10 dp gaps.
                if (colIdx < 2) wlp.rightMargin = Ui.dp(ctx, 10);
                cell.setLayoutParams(wlp);
                if (idx < 8) cell.addView(Ui.tv(ctx, names[idx], 14.5f, 0xFF16202F, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                rowL.addView(cell);
            }
            ack.addView(rowL);
        }
        col.addView(ack);
        return Ui.scroll(ctx, col);
    }

    static View kv(Activity ctx, String k, String v) {
        // Full-width row: the key on the left takes the spare width, and the value sits
        // right-aligned at the end.
        LinearLayout row = Ui.row(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(ctx, 8);
        row.setLayoutParams(lp);
        row.addView(Ui.tv(ctx, k, 13, 0xFF4A5568, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView vv = Ui.tv(ctx, v, 13, 0xFF16202F, false);
        vv.setGravity(Gravity.END);
        row.addView(vv);
        return row;
    }

    static View rowLink(Activity ctx, String text, View.OnClickListener go) {
        // Plain clickable text line with extra top padding, used as a tappable link.
        TextView t = Ui.tv(ctx, text, 14, 0xFF16202F, false);
        t.setPadding(0, Ui.dp(ctx, 14), 0, Ui.dp(ctx, 2));
        t.setClickable(true);
        t.setOnClickListener(go);
        return t;
    }

    // ---------- 修改密码（整页） ----------
    public static View password(Activity ctx) {
        // Standalone password page sending the same request as the profile page's password card.
        LinearLayout col = Ui.column(ctx);
        LinearLayout card = Ui.card(ctx);
        card.addView(Ui.sectionTitle(ctx, "修改密码"));
        final EditText oldIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText newIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(Ui.fieldRow(ctx, "当前密码", null, oldIn));
        card.addView(Ui.fieldRow(ctx, "新密码", null, newIn));
        final TextView err = Ui.tv(ctx, "", 12.5f, 0xFFC53030, false);
        err.setPadding(0, Ui.dp(ctx, 8), 0, 0); card.addView(err);
        final TextView go = Ui.button(ctx, "确认修改", 0xFF2B6CB0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(ctx, 14);
        go.setLayoutParams(lp); card.addView(go);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String oldP = oldIn.getText().toString(), newP = newIn.getText().toString();
                // Neither password is trimmed. Both only need to be non-empty here; any further
                // rule is left to the server.
                if (oldP.length() == 0 || newP.length() == 0) { err.setText("两个密码都要填"); return; }
                Ui.busy(go, true, "提交中…");
                Net.call("POST", "/api/me/password",
                        "{\"old\":\"" + esc(oldP) + "\",\"new\":\"" + esc(newP) + "\"}", token(ctx),
                        new Net.Cb() {
                            // On success the fields keep their contents; the profile card's
                            // version of this flow clears them.
                            public void ok(Object d) { Ui.busy(go, false, null); Ui.toast(ctx, "密码已修改"); }
                            public void fail(String m) { Ui.busy(go, false, null); err.setText(m); }
                        });
            }
        });
        col.addView(card);
        return Ui.scroll(ctx, col);
    }

    // ---------- 编辑资料（头像、昵称、修改密码，各自独立提交） ----------
    public static View profile(final Activity ctx, final MainActivity host) {
        // Three independent cards, each with its own button, error line and request, so saving the
        // nickname never submits the password and the other way round.
        LinearLayout col = Ui.column(ctx);

        // 头像卡：显示当前头像 + 选择上传
        LinearLayout acard = Ui.card(ctx);
        acard.addView(Ui.sectionTitle(ctx, "头像"));
        LinearLayout arow = new LinearLayout(ctx); arow.setOrientation(LinearLayout.HORIZONTAL); arow.setGravity(Gravity.CENTER_VERTICAL);
        // The same three-tier avatarBox as the tab header, drawn at 48 dp.
        arow.addView(avatarBox(ctx, 48));
        TextView ahint = Ui.hint(ctx, loggedIn(ctx)
                ? "换完会同步到服务器，评价列表里的同学都能看到。"
                : "登录后会同步到服务器，其他同学也能看到。");
        LinearLayout.LayoutParams ahp = new LinearLayout.LayoutParams(0, -2, 1); ahp.leftMargin = Ui.dp(ctx, 12);
        ahint.setLayoutParams(ahp); arow.addView(ahint);
        acard.addView(arow, new LinearLayout.LayoutParams(-1, -2));
        TextView pick = Ui.button(ctx, "更换头像", 0xFF2B6CB0);
        LinearLayout.LayoutParams ppl = new LinearLayout.LayoutParams(-1, -2); ppl.topMargin = Ui.dp(ctx, 12);
        pick.setLayoutParams(ppl); acard.addView(pick);
        pick.setOnClickListener(new View.OnClickListener() {
            // The flag is set before the picker starts. According to its field comment, it makes
            // the editor reopen after the pick; clear resets it.
            public void onClick(View v) { reopenProfile = true; host.pickAvatar(); }
        });
        col.addView(acard);

        // 昵称卡
        LinearLayout ncard = Ui.card(ctx);
        ncard.addView(Ui.sectionTitle(ctx, "昵称"));
        // Prefilled with the stored nickname.
        final EditText nickIn = Ui.input(ctx, nick(ctx), InputType.TYPE_CLASS_TEXT);
        nickIn.setHint("昵称");
        ncard.addView(Ui.fieldRow(ctx, "昵称", null, nickIn));
        TextView hint = Ui.hint(ctx, "2–16 个字，不能和别人重复。改名后要用新昵称登录，密码不变。");
        hint.setPadding(0, Ui.dp(ctx, 6), 0, 0); ncard.addView(hint);
        final TextView nerr = Ui.tv(ctx, "", 12.5f, 0xFFC53030, false);
        nerr.setPadding(0, Ui.dp(ctx, 8), 0, 0); ncard.addView(nerr);
        final TextView nbtn = Ui.button(ctx, "保存昵称", 0xFF2B6CB0);
        LinearLayout.LayoutParams npl = new LinearLayout.LayoutParams(-1, -2); npl.topMargin = Ui.dp(ctx, 12);
        nbtn.setLayoutParams(npl); ncard.addView(nbtn);
        col.addView(ncard);
        nbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String nn = nickIn.getText().toString().trim();
                // Length is checked after trimming and counted in Java chars. "ab" passes; "a" or
                // a 17-char name fails without sending a request.
                if (nn.length() < 2 || nn.length() > 16) { nerr.setText("昵称要 2–16 个字"); return; }
                Ui.busy(nbtn, true, "保存中…");
                Net.call("POST", "/api/me/profile", "{\"nickname\":\"" + esc(nn) + "\"}", token(ctx),
                        new Net.Cb() {
                            public void ok(Object d) {
                                Ui.busy(nbtn, false, null);
                                Map<String, Object> dm = Net.Json.obj(d);
                                // The response's user object replaces the stored profile fields,
                                // and the current token is written back unchanged. Without a user
                                // object only the token is rewritten and the old nickname stays.
                                save(ctx, token(ctx), Net.Json.obj(dm.get("user")));
                                // The toast reads the nickname back from preferences after save,
                                // and the error line is cleared.
                                Ui.toast(ctx, "昵称已改为 " + nick(ctx)); nerr.setText("");
                            }
                            public void fail(String m) { Ui.busy(nbtn, false, null); nerr.setText(m); }
                        });
            }
        });

        // 密码卡
        LinearLayout pcard = Ui.card(ctx);
        pcard.addView(Ui.sectionTitle(ctx, "修改密码"));
        final EditText oldIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText newIn = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pcard.addView(Ui.fieldRow(ctx, "当前密码", null, oldIn));
        pcard.addView(Ui.fieldRow(ctx, "新密码", null, newIn));
        final TextView perr = Ui.tv(ctx, "", 12.5f, 0xFFC53030, false);
        perr.setPadding(0, Ui.dp(ctx, 8), 0, 0); pcard.addView(perr);
        final TextView pbtn = Ui.button(ctx, "确认修改密码", 0xFF2B6CB0);
        LinearLayout.LayoutParams pbl = new LinearLayout.LayoutParams(-1, -2); pbl.topMargin = Ui.dp(ctx, 12);
        pbtn.setLayoutParams(pbl); pcard.addView(pbtn);
        col.addView(pcard);
        pbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String op = oldIn.getText().toString(), np = newIn.getText().toString();
                if (op.length() == 0 || np.length() == 0) { perr.setText("两个密码都要填"); return; }
                Ui.busy(pbtn, true, "提交中…");
                Net.call("POST", "/api/me/password",
                        "{\"old\":\"" + esc(op) + "\",\"new\":\"" + esc(np) + "\"}", token(ctx),
                        new Net.Cb() {
                            // On success the error line and both password fields are cleared.
                            public void ok(Object d) { Ui.busy(pbtn, false, null); perr.setText(""); oldIn.setText(""); newIn.setText(""); Ui.toast(ctx, "密码已修改"); }
                            public void fail(String m) { Ui.busy(pbtn, false, null); perr.setText(m); }
                        });
            }
        });
        return Ui.scroll(ctx, col);
    }

    // ---------- 退出登录（确认 → 调接口 → 清本地 token，回游客态） ----------
    static void logout(final Activity ctx, final MainActivity host) {
        // The logout request is sent only after the dialog is confirmed.
        Ui.confirm(ctx, "退出登录", "退出后要重新输入昵称和密码才能写评价。", "退出", new Runnable() {
            public void run() {
                Net.call("POST", "/api/auth/logout", "{}", token(ctx), new Net.Cb() {
                    public void ok(Object data) {
                        // Local data is cleared on success and on failure alike, so the device
                        // ends up signed out either way; the host's refreshTab runs next.
                        Account.clear(ctx); Ui.toast(ctx, "已退出登录"); host.refreshTab();
                    }
                    public void fail(String m) {
                        // The failure toast only adds that the local credentials were removed.
                        Account.clear(ctx); Ui.toast(ctx, "已退出登录（本地凭据已清除）"); host.refreshTab();
                    }
                });
            }
        });
    }

    // ---------- 支持一下作者吧~（赞赏码图片 + 感谢文案） ----------
    public static View appreciate(Activity ctx, MainActivity host) {
        // Static page: an image resource in a centred card, a thanks line and a footer hint;
        // nothing is loaded over the network.
        LinearLayout col = Ui.column(ctx);
        LinearLayout card = Ui.card(ctx);
        card.setGravity(Gravity.CENTER);
        ImageView qr = new ImageView(ctx);
        qr.setImageResource(R.drawable.appreciate_qr); // 赞赏码
        // With wrap-content height, adjustViewBounds keeps the image's aspect ratio at the card
        // width minus the two 24 dp margins.
        qr.setAdjustViewBounds(true);                  // 等比，不拉伸
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.leftMargin = Ui.dp(ctx, 24); lp.rightMargin = Ui.dp(ctx, 24);
        lp.topMargin = Ui.dp(ctx, 8);
        qr.setLayoutParams(lp);
        card.addView(qr);
        TextView thanks = Ui.tv(ctx, "赞赏完全自愿，不影响所有功能正常使用，感谢您的支持❤️", 13, 0xFF4A5568, false);
        thanks.setGravity(Gravity.CENTER); thanks.setLineSpacing(Ui.dp(ctx, 4), 1.0f);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(ctx, 16);
        thanks.setLayoutParams(tlp);
        card.addView(thanks);
        col.addView(card);
        TextView foot = Ui.hint(ctx, "请截图前往微信识别二维码 · 小橙同学");
        foot.setGravity(Gravity.CENTER); foot.setPadding(0, Ui.dp(ctx, 14), 0, 0);
        col.addView(foot);
        return Ui.scroll(ctx, col);
    }

    // ---------- 管理端：重置密码（弹窗输新密码，调接口重置） ----------
    static void resetPw(final Activity ctx, final MainActivity host, final long uid, String nick) {
        // A plain text input, not a password field, so the new password is visible while it is
        // typed.
        final EditText pw = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT);
        pw.setHint("新密码（至少 8 位）");
        LinearLayout body = Ui.column(ctx); body.addView(pw);
        Ui.fancyDialog(ctx, "重置 " + nick + " 的密码", body,
                new String[]{"取消", "确定"}, new int[]{0, 1},
                new View.OnClickListener[]{null, new View.OnClickListener() {
            public void onClick(View v) {
                String np = pw.getText().toString().trim();
                // The trimmed password must have at least 8 chars; shorter input only shows a
                // toast and no request is made.
                if (np.length() < 8) { Ui.toast(ctx, "密码至少要 8 位"); return; }
                // Backslashes are doubled before quotes are escaped. In the other order, the
                // backslash added for a quote would be doubled as well. Example: a"b becomes a\"b.
                String body = "{\"password\":\"" + np.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                // The target uid goes into the path, and the outcome is reported only as a toast.
                Net.call("POST", "/api/users/" + uid + "/password", body, token(ctx), new Net.Cb() {
                    public void ok(Object d) { Ui.toast(ctx, "密码已重置"); }
                    public void fail(String m) { Ui.toast(ctx, m); }
                });
            }
        }});
    }

    // ---------- 管理端：删除成员（二次确认 → 调接口 → 刷新列表） ----------
    static void delMember(final Activity ctx, final MainActivity host, final long uid, String nick) {
        // The nickname appears in the confirmation text; nothing is sent until the dialog is
        // confirmed.
        Ui.confirm(ctx, "删除成员", "确定删除「" + nick + "」？该账号的评价也会一并删除，无法恢复。", "删除",
                new Runnable() { public void run() {
                    Net.call("DELETE", "/api/users/" + uid, null, token(ctx), new Net.Cb() {
                        public void ok(Object d) {
                            Ui.toast(ctx, "已删除");
                            // After a deletion the current page is replaced by a freshly built
                            // members page, which fetches the list again.
                            host.replace(new MainActivity.Page(members(ctx, host), "成员管理", true));
                        }
                        public void fail(String m) { Ui.toast(ctx, m); }
                    });
                } });
    }

    // ---------- 管理端：成员管理（/api/users；重置密码/删除）----------
    public static View members(final Activity ctx, final MainActivity host) {
        LinearLayout col = Ui.column(ctx);

        // 搜索框（昵称/编号；客户端本地按关键词过滤）
        final EditText search = Ui.input(ctx, "", InputType.TYPE_CLASS_TEXT);
        // Filtering is done locally; typing never calls the server.
        search.setHint("搜索昵称或编号"); search.setHintTextColor(0xFF8A94A6);
        search.setSingleLine(true); search.setTextSize(13.5f);
        search.setBackground(Ui.stroke(0xFFFFFFFF, 20, 0xFFE7ECF3, 1, ctx));
        search.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10), Ui.dp(ctx, 16), Ui.dp(ctx, 10));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(ctx, 40));
        search.setLayoutParams(slp); col.addView(search);

        // 人数统计（按当前筛选动态刷新）
        final TextView count = Ui.tv(ctx, "", 12, 0xFF8A94A6, false);
        count.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 2)); col.addView(count);

        // 成员列表
        final LinearLayout list = Ui.column(ctx);
        TextView loading = Ui.tv(ctx, "加载中...", 13, 0xFF8A94A6, false);
        loading.setGravity(Gravity.CENTER); loading.setPadding(0, Ui.dp(ctx, 30), 0, Ui.dp(ctx, 30));
        list.addView(loading);
        col.addView(list);

        // Holds the last fetched list, shared by render and the fetch callback. It is empty until
        // the request succeeds.
        final List<Object> users = new ArrayList<Object>();
        // render：按搜索框关键词本地过滤并渲染列表。放进数组，监听和回调里都能调到它
        final Runnable[] render = new Runnable[1];
        // Every run rebuilds the whole list from users and the current query.
        render[0] = new Runnable() { public void run() {
            list.removeAllViews();
            // The query is trimmed and lowercased with Locale.US; nicknames are lowercased the
            // same way before contains is checked.
            String q = search.getText().toString().trim().toLowerCase(Locale.US);
            int shown = 0;
            for (int i = 0; i < users.size(); i++) {
                Map<String, Object> u = Net.Json.obj(users.get(i));
                String n = Net.Json.str(u, "nickname", "（无昵称）");
                long sq = (long) Net.Json.num(u, "seq", 0);
                if (q.length() > 0) {
                    // A hit is a substring of the nickname, or of the plain seq digits when seq is
                    // positive. Query 42 matches seq 42 and seq 142, but 00042 matches neither,
                    // because seq is compared unpadded even though cards show it padded.
                    boolean hit = n.toLowerCase(Locale.US).contains(q)
                            || (sq > 0 && String.valueOf(sq).contains(q));
                    if (!hit) continue;
                }
                shown++;
                list.addView(memberCard(ctx, host, u));
            }
            // An empty users list and a query with no matches get different messages. Since the
            // empty check comes first, an empty list always shows 暂无成员.
            if (users.isEmpty()) { // 加载到了但本来就没人
                TextView e = Ui.tv(ctx, "暂无成员", 13, 0xFF8A94A6, false);
                e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(ctx,30), 0, Ui.dp(ctx,30)); list.addView(e);
            } else if (shown == 0) { // 有人但搜不到
                TextView e = Ui.tv(ctx, "没有匹配的成员", 13, 0xFF8A94A6, false);
                e.setGravity(Gravity.CENTER); e.setPadding(0, Ui.dp(ctx,30), 0, Ui.dp(ctx,30)); list.addView(e);
            }
            // Shows "共 N 名成员" with no query and "匹配 shown / 共 N 名成员" with one.
            count.setText(q.length() == 0 ? "共 " + users.size() + " 名成员" : "匹配 " + shown + " / 共 " + users.size() + " 名成员");
        } };
        // 搜索框边打边筛（本地过滤，不打接口）
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Each edit re-runs render, and render reads the box text itself.
            public void afterTextChanged(Editable s) { render[0].run(); }
        });
        // 拉成员列表，到了按搜索框渲染
        Net.call("GET", "/api/users", null, token(ctx), new Net.Cb() {
            public void ok(Object data) {
                // The shared list is cleared before refilling, so a repeat callback does not
                // duplicate entries.
                users.clear();
                users.addAll(Net.Json.arr(Net.Json.obj(data), "users"));
                render[0].run();
            }
            public void fail(String m) {
                // On failure the loading text is replaced by the error message; the count line
                // stays as it was.
                list.removeAllViews();
                TextView tx = Ui.tv(ctx, "加载失败：" + m, 13, 0xFFC53030, false);
                tx.setGravity(Gravity.CENTER); tx.setPadding(0, Ui.dp(ctx,30), 0, Ui.dp(ctx,30)); list.addView(tx);
            }
        });
        return Ui.scroll(ctx, col);
    }

    /** 成员管理上的一张成员卡：头像 + 昵称/角色/编号 + 重置密码 / 删除两个按钮。 */
    private static View memberCard(final Activity ctx, final MainActivity host, Map<String, Object> u) {
        // Missing fields fall back to 0, a placeholder nickname and false flags.
        final long uid = (long) Net.Json.num(u, "id", 0);
        final long sq = (long) Net.Json.num(u, "seq", 0);
        final String nick = Net.Json.str(u, "nickname", "（无昵称）");
        final boolean adm = Net.Json.bool(u, "is_admin", false);
        final boolean bn = Net.Json.bool(u, "banned", false);
        LinearLayout card = Ui.card(ctx);
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);

        // 头像
        View av = MsgPage.avatarDot(ctx, nick);
        // The avatar is drawn from the nickname only, 38 dp, pinned to the top of the row.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38));
        alp.rightMargin = Ui.dp(ctx, 10); alp.topMargin = Ui.dp(ctx, 2); alp.gravity = Gravity.TOP;
        row.addView(av, alp);

        // 中间：昵称 + 角色 · 编号
        LinearLayout info = Ui.column(ctx);
        // Banned users get a suffix after the nickname.
        info.addView(Ui.tv(ctx, nick + (bn ? "（已封禁）" : ""), 15, 0xFF16202F, true));
        // Role, then the seq padded to five digits like seqText: seq 7 shows #00007.
        TextView sub = Ui.tv(ctx, (adm ? "管理员" : "成员") + " · #"
                + String.format(Locale.US, "%05d", sq), 12, 0xFF8A94A6, false);
        sub.setPadding(0, Ui.dp(ctx, 3), 0, 0); info.addView(sub);
        // 两个操作按钮
        LinearLayout acts = Ui.row(ctx);
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-2, -2); albp.topMargin = Ui.dp(ctx, 10);
        acts.setLayoutParams(albp);
        TextView pw = Ui.buttonSoft(ctx, "重置密码");
        pw.setOnClickListener(new View.OnClickListener() {
            // The handlers read the nickname again with a different fallback, so for a user
            // without a nickname the dialog says 该成员 rather than the card's placeholder.
            public void onClick(View x) { resetPw(ctx, host, uid, Net.Json.str(u, "nickname", "该成员")); }
        });
        acts.addView(pw);
        TextView del = Ui.buttonSoft(ctx, "删除");
        del.setTextColor(0xFFC53030);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2); dlp.leftMargin = Ui.dp(ctx, 10);
        del.setLayoutParams(dlp);
        del.setOnClickListener(new View.OnClickListener() {
            // Deletion goes through delMember's confirmation dialog; this card is not changed
            // here.
            public void onClick(View x) { delMember(ctx, host, uid, Net.Json.str(u, "nickname", "该成员")); }
        });
        acts.addView(del);
        info.addView(acts);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        card.addView(row);
        return card;
    }
}
