/*
 * Builds the course screens: a course list with a bottom bar that switches to a homework panel, a
 * per-course detail page, and a round teacher avatar for each list row. list wraps the panel from
 * courseList in a frame and overlays the bar at the bottom. courseList shows the account header
 * and calls load, which shows placeholders and then fills in rows, an empty state or an error
 * state when the asynchronous fetch returns. Tapping a row pushes detail onto the host, and the
 * detail button pushes the lessons page. avatarBox uses normalizeAvatar, avatarLetter and
 * avatarColor to build its two layers.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 雨课堂：课程列表，点课程进详情页，再从详情"继续学习"进课件页。 */
public class YktCourse {

    /**
     * The returned root is a frame holding the content column, with the bottom bar added last so
     * it draws over the column at the bottom edge.
     */
    public static View list(final Activity activity, final MainActivity host) {
        final FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Tokens.C.BG);

        LinearLayout col = Ui.column(activity);
        col.setBackgroundColor(Tokens.C.BG);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        final FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Tokens.C.BG);
        // The 84dp bottom padding keeps the last rows of either panel from sitting under the
        // overlaid bottom bar.
        content.setPadding(0, 0, 0, Ui.dp(activity, 84));
        col.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        final View coursePanel = courseList(activity, host);
        content.addView(coursePanel, new FrameLayout.LayoutParams(-1, -1));

        // A one-element array lets the anonymous callback set the flag. The homework panel is
        // built only on the first pick of tab 1 and then kept, so switching tabs again neither
        // rebuilds nor duplicates it.
        final boolean[] hwBuilt = new boolean[1];
        View bb = Ui.bottomBar(activity,
            new String[]{"课程", "作业"},
            new int[]{R.drawable.ic_book, R.drawable.ic_list},
            0, new Ui.ChipCb() {
                public void pick(int i) {
                    boolean hw = i == 1;
                    if (hw && !hwBuilt[0]) {
                        hwBuilt[0] = true;
                        View v = YktTodo.build(activity, host);
                        content.addView(v, new FrameLayout.LayoutParams(-1, -1));
                    }
                    // Any child other than coursePanel is the homework panel, so each pick shows
                    // exactly one of the two panels.
                    coursePanel.setVisibility(hw ? View.GONE : View.VISIBLE);
                    for (int k = 0; k < content.getChildCount(); k++) {
                        View c = content.getChildAt(k);
                        if (c != coursePanel) c.setVisibility(hw ? View.VISIBLE : View.GONE);
                    }
                    // A top-right action is set only on the homework tab, and null is passed on
                    // the course tab.
                    host.setTopRight(hw ? new Runnable() {
                        public void run() { YktReminder.showSetup(activity); }
                    } : null);
                }
            });
        FrameLayout.LayoutParams lpb = new FrameLayout.LayoutParams(-1, -2);
        lpb.gravity = Gravity.BOTTOM;
        root.addView(bb, lpb);
        return root;
    }

    private static View courseList(final Activity activity, final MainActivity host) {
        LinearLayout root = Ui.column(activity);

        LinearLayout head = Ui.row(activity);
        head.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 14));
        String name = Ykt.name(activity);
        String school = Ykt.school(activity);
        // An empty name falls back to a placeholder label, and the school is appended only when it
        // is non-empty; for example, name "A" and school "B" give "A · B".
        if (name.length() == 0) name = "已连接";
        StringBuilder who = new StringBuilder(name);
        if (school.length() > 0) who.append(" · ").append(school);
        TextView tv = Ui.tv(activity, who.toString(), 13, Tokens.C.INK2, false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));
        TextView sw = Ui.link(activity, "换账号");
        sw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logs out first, then replaces this page with the login page instead of pushing
                // it.
                Ykt.logout(activity);
                host.replace(new MainActivity.Page(YktLogin.build(activity, host), "登录雨课堂", true));
            }
        });
        head.addView(sw);
        root.addView(head);

        final LinearLayout body = Ui.column(activity);
        root.addView(body);
        load(activity, host, body);
        return Ui.scrollTight(activity, root);
    }

    /**
     * Clears body first, so a reload started from the empty-state button replaces the old content
     * instead of stacking on it. Three 74dp skeletons stand in until the callback arrives.
     */
    private static void load(final Activity activity, final MainActivity host, final LinearLayout body) {
        body.removeAllViews();
        body.addView(Ui.skeleton(activity, 74));
        body.addView(Ui.space(activity, 10));
        body.addView(Ui.skeleton(activity, 74));
        body.addView(Ui.space(activity, 10));
        body.addView(Ui.skeleton(activity, 74));

        Ykt.courses(activity, new Ykt.Cb() {
            public void ok(Object data) {
                // The callback can arrive after the page has gone, so a body that is no longer
                // attached is left alone.
                if (!body.isAttachedToWindow()) return;
                List<Ykt.Course> list = Ykt.parseCourses(data);
                body.removeAllViews();
                if (list.isEmpty()) {
                    body.addView(Ui.empty(activity, R.drawable.ic_book, "没有课程",
                        "这个账号里还没有课程，或者本学期还没开课。", "重新加载",
                        new View.OnClickListener() {
                            public void onClick(View v) { load(activity, host, body); }
                        }));
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    final Ykt.Course c = list.get(i);
                    // Subtitle: teacher "T" with class "C" gives "T · C", an empty teacher gives
                    // "C", and an empty class leaves just the teacher.
                    String sub = c.teacher;
                    if (c.className != null && c.className.length() > 0) {
                        sub = sub.length() > 0 ? sub + " · " + c.className : c.className;
                    }
                    // Each listener captures its own final c, so every row opens the course it
                    // shows.
                    View.OnClickListener src = new View.OnClickListener() {
                        public void onClick(View v) {
                            host.push(new MainActivity.Page(YktCourse.detail(activity, host, c), c.name, true));
                        }
                    };
                    // 有头像或教师名时用圆形头像（首字母兜底），否则退回书本图标。
                    boolean hasAvatar = c.cover.length() > 0 || c.teacher.length() > 0;
                    View row = hasAvatar
                        ? Ui.rowItemCustomIcon(activity, avatarBox(activity, c.cover, c.teacher, c.uid),
                            c.name, sub, null, src)
                        : Ui.rowItem(activity, R.drawable.ic_book, c.name, sub, null, src);
                    body.addView(row);
                }
            }

            // A failed fetch offers a fresh login rather than a retry.
            public void fail(String msg) {
                if (!body.isAttachedToWindow()) return;
                body.removeAllViews();
                body.addView(Ui.empty(activity, R.drawable.ic_cloud_off, "没拿到课程",
                    msg, "重新登录", new View.OnClickListener() {
                        public void onClick(View v) {
                            Ykt.logout(activity);
                            host.replace(new MainActivity.Page(
                                YktLogin.build(activity, host), "登录雨课堂", true));
                        }
                    }));
            }
        });
    }

    /** 课程详情：课程信息 + "查看课件"按钮。 */
    public static View detail(final Activity activity, final MainActivity host, final Ykt.Course c) {
        // Builds three stacked cards: a title card, an info card and an action card. Each card
        // after the first gets a 12dp top margin.
        LinearLayout root = Ui.column(activity);

        // ── 标题区（单卡，纯文字，不放图标） ──
        LinearLayout hero = Ui.card(activity);
        hero.addView(Ui.tag(activity, "雨课堂", Ui.soft(-13862277), -13862277));
        TextView title = Ui.tv(activity, c.name, 19, Tokens.C.INK, true);
        title.setLineSpacing(Ui.dp(activity, 4), 1f);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Ui.dp(activity, 10);
        title.setLayoutParams(tlp);
        hero.addView(title);
        if (c.teacher.length() > 0) {
            TextView sub = Ui.tv(activity, c.teacher, 13.5f, Tokens.C.INK2, false);
            sub.setPadding(0, Ui.dp(activity, 6), 0, 0);
            hero.addView(sub);
        }
        root.addView(hero);

        // ── 信息卡 ──
        LinearLayout info = Ui.card(activity);
        info.addView(Ui.sectionTitle(activity, "课程信息"));
        info.addView(Ui.resultRow(activity, "课程名", c.name));
        // Class, teacher and course number rows appear only when non-empty. The course name row is
        // always shown.
        if (c.className.length() > 0) info.addView(Ui.resultRow(activity, "班级", c.className));
        if (c.teacher.length() > 0) info.addView(Ui.resultRow(activity, "教师", c.teacher));
        if (c.courseId.length() > 0) info.addView(Ui.resultRow(activity, "课程号", c.courseId));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1, -2);
        ilp.topMargin = Ui.dp(activity, 12);
        info.setLayoutParams(ilp);
        root.addView(info);

        // ── 动作卡 ──
        LinearLayout act = Ui.card(activity);
        act.addView(Ui.sectionTitle(activity, "继续学习"));
        TextView hint = Ui.hint(activity,
            "点「查看课件」看这门课上过的课（每节课的 PPT），导出成 PDF。作业和考试在「作业」页里。");
        hint.setLineSpacing(Ui.dp(activity, 3), 1f);
        act.addView(hint);
        TextView go = Ui.button(activity, "查看课件", Tokens.C.BRAND);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
        glp.topMargin = Ui.dp(activity, 14);
        go.setLayoutParams(glp);
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pushed page's title is the course name plus a courseware suffix.
                host.push(new MainActivity.Page(
                    YktCourseware.lessonsPage(activity, host, c),
                    c.name + " · 课件", true));
            }
        });
        act.addView(go);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.topMargin = Ui.dp(activity, 12);
        act.setLayoutParams(alp);
        root.addView(act);

        return Ui.scrollTight(activity, root);
    }

    // ── 圆形教师头像 ──
    // 底层是彩色首字母圆；有可用的头像 URL 时叠一张图片在上面，图片加载成功才显示，
    // 否则露出底下的首字母兜底。头像 URL 统一按 https 加载。
    static View avatarBox(final Activity activity, String coverUrl, String teacher, String uid) {
        // The box is 40dp square. The letter circle is added first so it stays underneath, and any
        // image goes on top of it at the same size.
        int size = Ui.dp(activity, 40);
        final FrameLayout box = new FrameLayout(activity);
        box.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        // 底层首字母圆：永远在下方兜底，图片盖上去就看不见了
        TextView letter = new TextView(activity);
        letter.setTextSize(15);
        letter.setTypeface(null, Typeface.BOLD);
        letter.setTextColor(Color.WHITE);
        letter.setGravity(Gravity.CENTER);
        letter.setText(avatarLetter(teacher));
        GradientDrawable cdrawable = new GradientDrawable();
        cdrawable.setShape(GradientDrawable.OVAL);
        // Seeding by uid when present, and otherwise by teacher name, keeps the same colour for
        // the same person across rows.
        cdrawable.setColor(avatarColor(uid.length() > 0 ? uid : teacher));
        letter.setBackground(cdrawable);
        box.addView(letter, new FrameLayout.LayoutParams(size, size));

        // 上层图片（仅在有可用头像时加），用透明圆形背景配合 clipToOutline 裁成圆形。
        final String url = normalizeAvatar(coverUrl);
        // With no usable URL the box holds only the letter circle.
        if (url == null) return box;
        final ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // The transparent oval background gives the view a round outline, and setClipToOutline
        // crops the image to it.
        bg.setColor(0x00000000);
        img.setBackground(bg);
        img.setClipToOutline(true);
        // The image stays GONE until a bitmap arrives. A failed load does nothing, which leaves
        // the letter showing.
        img.setVisibility(View.GONE);
        box.addView(img, new FrameLayout.LayoutParams(size, size));

        Img.loadYkt(activity, url, "https://changjiang.yuketang.cn/", new Img.BitmapCb() {
            public void ok(Bitmap bmp) {
                // Skips the update if the row was detached before the image finished loading.
                if (!img.isAttachedToWindow()) return;
                img.setImageBitmap(bmp);
                img.setVisibility(View.VISIBLE);
            }
            public void fail(String msg) {}
        });
        return box;
    }

    /** 把后端给的头像转成可直接显示的 https URL；默认灰头像/空值/非 https 返回 null。 */
    static String normalizeAvatar(String u) {
        if (u == null) return null;
        u = u.trim();
        if (u.length() == 0) return null;
        String lc = u.toLowerCase();
        if (lc.contains("new_defaultuser.png") || lc.contains("default_avatar") || lc.contains("defaultuser")) return null;
        if (u.startsWith("//")) u = "https:" + u;
        else if (u.startsWith("http://")) u = "https://" + u.substring(7);
        if (!u.startsWith("https://")) return null;
        return u;
    }

    /** 取显示用的首字（去掉括号里的内容后取第一个字，字母转大写）。 */
    static String avatarLetter(String name) {
        if (name == null) name = "";
        name = name.trim();
        // Removes any bracketed segment, using either full-width or ASCII brackets and allowing
        // them to be mixed. For example, "wang (TA)" becomes "wang", which gives "W". If nothing
        // remains, "?" is returned.
        name = name.replaceAll("[（(][^）)]*[）)]", "").trim();
        if (name.length() == 0) return "?";
        return String.valueOf(Character.toUpperCase(name.charAt(0)));
    }

    /** 头像底色，按 uid 或姓名哈希从固定色板里选色。 */
    static int avatarColor(String seed) {
        int[] palette = new int[]{
            -10777105, -11224695, -2056134, -2593941,
            -7439165, -11556680, -3703985, -8745050
        };
        int h = 0;
        // Uses the 31-multiplier string hash with int overflow wrapping. Masking the sign bit
        // keeps the index non-negative before the modulo 8. For example, "ab" gives 97*31+98 =
        // 3105, and 3105 % 8 = 1 picks the second colour. An empty seed picks the first.
        for (int i = 0; i < seed.length(); i++) h = h * 31 + seed.charAt(i);
        return palette[(h & 0x7fffffff) % palette.length];
    }
}
