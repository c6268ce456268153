/*
 * Exercises the teacher and course review screens end to end against the app server. Each test
 * seeds teachers, courses and reviews over HTTP through add and review, then starts MainActivity
 * and drives it by visible text: tapping labels, typing into fields found by their hint, and
 * checking screen text, toasts and server state read back with api. Two ordinary nicknames and the
 * admin account take the roles; the admin covers duplicate merging, deleting others' reviews and
 * course import. The helpers at the end find controls by card structure: a body's parent is the
 * card, its first child the top row, and that row's last child the like button.
 */
package dev.norberel.toolbox.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import dev.norberel.toolbox.stubs.AppServer;
import dev.norberel.toolbox.stubs.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static dev.norberel.toolbox.app.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reviews from the start: two users and the admin against the app server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {
    /**
     * Nicknames of the two ordinary users; reviews under each let counts and ordering differ by
     * author.
     */
    private static final String A = "评审甲", B = "评审乙";

    @Test public void searchFindsExperimentTeacherAndCourse() {
        String a = token(A);
        add(a, "/api/teachers", "{\"name\":\"声速王\",\"subject\":\"声学\"}");
        add(a, "/api/courses", "{\"name\":\"声速与振动\",\"score_parts\":\"\",\"majors\":\"\",\"hours\":null}");
        // Only the teacher and course are seeded here; the experiment match is not, and each
        // section's count line shows its single match.
        start();
        tap("搜实验 / 老师 / 课程");
        type("实验名 / 老师姓名 / 课程名", "声速");
        sees("声速的测定");
        sees("老师 · 1 个");
        sees("课程 · 1 个");
        tap("声速与振动");
        sees("还没有人评价，来做第一个");
    }

    @Test public void teacherListSortsFiltersSearchesAndKeepsItsCacheOffline() {
        String a = token(A), b = token(B);
        long t1 = add(a, "/api/teachers", "{\"name\":\"列表甲\",\"subject\":\"列表物理\"}");
        long t2 = add(a, "/api/teachers", "{\"name\":\"列表乙\",\"subject\":\"列表化学\"}");
        // t1 gets one 5-star review and t2 two 3-star reviews, so sorting by rating puts 列表甲 first
        // (5 against 3) and sorting by count puts 列表乙 first (2 against 1).
        review(a, t1, 5, "");
        review(a, t2, 3, "");
        review(b, t2, 3, "");
        MainActivity act = start();
        tap("老师评价");
        before("列表甲", "列表乙");                      // 按评分
        tap("按评价数");
        before("列表乙", "列表甲");
        // Choosing t2's subject in the drop-down leaves only 列表乙.
        pick("列表化学");
        sees("列表乙");
        assertFalse(screen().contains("列表甲"));
        pick("全部科目");
        type("搜索老师姓名", "列表甲");
        sees("1 位老师");
        assertFalse(screen().contains("列表乙"));
        back(act);
        // The list shown offline is the one cached by the visit above; the finally block restarts
        // the server even when an offline assertion fails.
        World.stop();                                   // offline: the list comes from its cache
        try {
            tap("老师评价");
            sees("列表乙");
            sees("列表甲");
        } finally {
            World.start();
        }
    }

    @Test public void teacherDetailShowsAverageDistributionSubjectsAndBothOrders() {
        String a = token(A), b = token(B);
        long t = add(a, "/api/teachers", "{\"name\":\"详情老师\",\"subject\":\"详情数学\"}");
        api("POST", "/api/teachers/" + t + "/subjects", "{\"name\":\"详情物理\"}", a);
        // Ratings 5 and 3 average to 4.0, and the distribution reads counts from 5 stars down to 1
        // star: 1, 0, 1, 0, 0.
        long liked = review(a, t, 5, "讲得很清楚很好");
        review(b, t, 3, "作业有点多呀");
        // B's like puts A's review first under popularity, while B's later review comes first by
        // time.
        api("POST", "/api/reviews/" + liked + "/like", null, b);
        start();
        tap("老师评价");
        tap("详情老师");
        sees("4.0");
        sees("2 条评价");
        sees("5 星\n1\n4 星\n0\n3 星\n1\n2 星\n0\n1 星\n0");
        sees("详情数学");
        sees("详情物理");
        before("讲得很清楚很好", "作业有点多呀");          // 热度优先: the liked one first
        tap("时间优先");
        before("作业有点多呀", "讲得很清楚很好");
    }

    @Test public void writeThenEditATeacherReview() {
        // token(B) is called only for its effect, so B can later sign in through the login form.
        add(token(A), "/api/teachers", "{\"name\":\"评价老师\",\"subject\":\"\"}");
        token(B);
        start();
        tap("老师评价");
        tap("评价老师");
        tap("写评价");                                  // logged out: the login page comes first
        assertEquals("先到「我的」登录", toast());
        type("昵称", B);
        type("密码", PASSWORD);
        tap("登录");
        tap("写评价");
        type("说说真实感受", "太短了");
        tap("发表");
        // "太短了" has 3 characters, under the 5-character minimum, so posting is refused with this
        // hint.
        sees("再多写几个字吧（至少 5 个字），或者一个字都不写只打分");
        // Takes the row just above the "5 星 · 强烈推荐" label in the same parent and clicks its fourth
        // child; the posted review then shows 4 星.
        ViewGroup card = (ViewGroup) find("5 星 · 强烈推荐").getParent();
        ((ViewGroup) card.getChildAt(card.indexOfChild(find("5 星 · 强烈推荐")) - 1)).getChildAt(3).performClick();
        type("说说真实感受", "老师讲课很有条理");
        tap("发表");
        assertEquals("已发表", toast());
        sees("老师讲课很有条理");
        sees("· 4 星");
        tap("修改评价");
        type("老师讲课很有条理", "改过：讲课有条理，作业适中");
        tap("保存修改");
        assertEquals("已更新", toast());
        sees("改过：讲课有条理，作业适中");
        // Editing replaces the review rather than adding one, so the count stays at 1.
        sees("1 条评价");
    }

    @Test public void likeReplyReportAndDeleteOwnReview() {
        String a = token(A), b = token(B);
        long t = add(a, "/api/teachers", "{\"name\":\"互动老师\",\"subject\":\"\"}");
        review(a, t, 4, "这位老师很负责任");
        review(b, t, 2, "我觉得一般般吧");
        start();
        login(B);
        tap("老师评价");
        tap("互动老师");
        like("这位老师很负责任");
        assertEquals("已点有用，作者会在消息里看到", toast());
        op("这位老师很负责任", "回复");
        type("说点什么", "同意，答疑很及时");
        tap("发送");
        assertEquals("已回复", toast());
        sees("同意，答疑很及时");
        // One like from B makes the count on A's review 1.
        assertEquals("1", likes("这位老师很负责任"));
        op("这位老师很负责任", "举报");
        type("说明一下理由", "有广告");
        tap("发送");
        assertEquals("已提交，管理员会处理", toast());
        // The report is checked in the admin's report list by serialising the reply and searching
        // for the reason.
        assertTrue(Net.Json.write(api("GET", "/api/reports", null, token(ADMIN))).contains("\"reason\":\"有广告\""));
        assertNull(find(card("这位老师很负责任"), "删除"));   // only one's own review can be deleted
        op("我觉得一般般吧", "删除");
        // The second tap confirms the dialog that the delete link opens.
        tap("删除");
        assertEquals("已删除", toast());
        assertFalse(screen().contains("我觉得一般般吧"));
    }

    @Test public void addEditATeacherAndItsSubjects() {
        MainActivity act = start();
        login(A);
        tap("老师评价");
        tap("添加老师");
        type("至少 2 个字", "新来的老师");
        type("如 大物实验", "线性代数");
        tap("添加");
        sees("新来的老师");
        // The ✕ on a subject chip lets the creator remove that subject.
        sees("线性代数 ✕");
        tap("编辑这位老师");
        type("如 大物实验", "高等数学");
        tap("保存");
        assertEquals("已保存", toast());
        sees("高等数学 ✕");
        tap("＋ 科目");
        type("如 大物实验 / 大学物理", "概率论");
        tap("添加");
        assertEquals("已添加「概率论」", toast());
        tap("概率论 ✕");
        tap("删除");
        assertEquals("已删除", toast());
        assertFalse(screen().contains("概率论"));
        // Two backs leave the detail and list pages before logging out.
        back(act);
        back(act);
        logout();
        login(B);                                       // not the creator: no edit, no ✕
        tap("老师评价");
        tap("新来的老师");
        sees("高等数学");
        assertFalse(screen().contains("编辑这位老师"));
        assertFalse(screen().contains("✕"));
    }

    @Test public void adminFindsDuplicatesMergesAndDeletes() {
        String a = token(A), b = token(B);
        long keep = add(a, "/api/teachers", "{\"name\":\"合并张老师\",\"subject\":\"\"}");
        long dup = add(a, "/api/teachers", "{\"name\":\"合并张\",\"subject\":\"\"}");
        // keep has one review from A; dup has one from A and one from B. The merge moves B's
        // review and combines A's two, so the toast reports 1 moved and 1 combined, keep shows 2
        // reviews, and A's bodies appear joined by a newline.
        review(a, keep, 5, "合并前写的第一条");
        review(a, dup, 3, "合并前写的第二条");
        review(b, dup, 4, "");
        start();
        login(ADMIN);
        tap("老师评价");
        tap("疑似重复");
        sees("合并张（2 条同老师条目）");
        tap("合并张老师");
        tap("合并重复老师");
        type("搜索要合并的老师", "合并");
        tap("合并张");
        tap("合并");
        assertEquals("已合并：搬 1 条，并 1 条", toast());
        sees("2 条评价");
        sees("合并前写的第一条\n合并前写的第二条");
        tap("删除这位老师");
        tap("删除");
        assertEquals("已删除", toast());
        // Neither name remains after deleting the kept teacher, so the merge already removed dup.
        assertFalse(Net.Json.write(api("GET", "/api/teachers", null, null)).contains("合并张"));
    }

    @Test public void courseListDetailReviewLikeReplyDelete() {
        String a = token(A);
        long c = add(a, "/api/courses", "{\"name\":\"课评电路\",\"score_parts\":\"30+70\",\"majors\":\"课评自动化\",\"hours\":64}");
        add(a, "/api/course-reviews", "{\"course_id\":" + c + ",\"body\":\"课程内容很扎实\",\"rating\":4}");
        start();
        login(ADMIN);
        tap("课程评价");
        // The list line combines hours, score split, majors and review count.
        sees("64 课时 · 成绩 30+70 · 课评自动化 · 1 条评价");
        tap("课评电路");
        sees("成绩 30+70");
        tap("写评价");
        type("说说真实感受", "实验部分很有意思");
        tap("发表");
        assertEquals("已发表", toast());
        tap("修改评价");
        type("实验部分很有意思", "实验部分很有意思，推荐");
        tap("保存修改");
        assertEquals("已更新", toast());
        sees("实验部分很有意思，推荐");
        like("课程内容很扎实");
        assertEquals("1", likes("课程内容很扎实"));
        op("课程内容很扎实", "回复");
        type("说点什么", "确实扎实");
        tap("发送");
        assertEquals("已回复", toast());
        sees("确实扎实");
        // Course review cards carry no report link, yet the admin gets a delete link on another
        // user's review.
        assertNull(find(card("课程内容很扎实"), "举报"));  // no reports on course reviews
        op("课程内容很扎实", "删除");                    // the admin deletes another's review
        tap("删除");
        assertEquals("已删除", toast());
        assertFalse(screen().contains("课程内容很扎实"));
        // The admin's own review remains, so the count drops back to 1.
        sees("1 条评价");
    }

    @Test public void addEditImportAndDeleteCourses() {
        MainActivity act = start();
        login(ADMIN);
        tap("课程评价");
        tap("添加课程");
        type("如 电路与电子技术(2)", "数值分析课");
        type("如 64（选填）", "48");
        type("如 30+70", "40+60");
        tap("添加");
        sees("48 课时");
        sees("成绩 40+60");
        tap("编辑这门课");
        type("如 计算机（选填）", "数学系");
        tap("保存");
        assertEquals("已保存", toast());
        sees("数学系");
        back(act);
        tap("导入");
        // Two new names are created, the repeated one is skipped, and the one-character X is
        // counted invalid.
        type("电路与电子技术(2)", "导入课甲\n导入课乙\n导入课甲\nX");
        tap("开始导入");
        assertEquals("新建 2 门，跳过 1 门，无效 1 条", toast());
        back(act);
        tap("导入课甲");
        tap("删除这门课");
        tap("删除");
        assertEquals("已删除", toast());
        String left = Net.Json.write(api("GET", "/api/courses", null, null));
        assertFalse(left.contains("导入课甲"));
        // Only the deleted course is gone; the imported sibling and the hand-added course remain.
        assertTrue(left.contains("导入课乙") && left.contains("数值分析课"));
    }

    @Test public void honourRollFromTheExperimentList() {
        MainActivity act = start();
        tap("大物实验平台");
        tap("老师红榜");
        sees("赵明 老师");
        sees("何思远 老师");
        tap("下载实验课表（PDF）");                       // the schedule opens in a PDF viewer
        Intent chooser = null;
        // Settles up to 40 rounds until an activity start appears; the chooser wraps the viewer
        // intent, whose type is read from EXTRA_INTENT.
        for (int i = 0; i < 40 && chooser == null; i++) { settle(); chooser = shadowOf(act).getNextStartedActivity(); }
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        tap("给老师写评价");
        sees("按评分");
    }

    @Test public void wishBoxNeedsLoginThenReachesTheAdmin() {
        start();
        tap("许愿盒");
        assertEquals("先到「我的」登录", toast());
        login(A);
        tap("许愿盒");
        type("写下你的想法", "希望加个课表导入");
        tap("发送");
        assertEquals("已收到，谢谢你的想法！", toast());
        // The wish reaches the server's feedback list with a 【许愿】 tag in front.
        assertTrue(AppServer.feedback().contains("【许愿】希望加个课表导入"));
    }

    // ---- helpers ----

    /** Setup over HTTP: POST as the user of token, the new id. */
    private static long add(String token, String path, String json) {
        // Json.num gives a double, cast here to long; a reply without id gives 0.
        return (long) Net.Json.num(api("POST", path, json, token), "id", 0);
    }

    private static long review(String token, long teacher, int rating, String body) {
        // body goes into the JSON text as is, so callers pass text without quotes or backslashes.
        return add(token, "/api/reviews", "{\"teacher_id\":" + teacher + ",\"body\":\"" + body + "\",\"rating\":" + rating + "}");
    }

    private static void before(String first, String then) {
        String s = screen();
        // Compares first occurrences only, and shows the whole screen text when the check fails.
        assertTrue(s, s.contains(then) && s.indexOf(first) >= 0 && s.indexOf(first) < s.indexOf(then));
    }

    /** Picks item in the page's drop-down, as the user's choice from its list. */
    private static void pick(String item) {
        // Uses the first Spinner found depth-first; if several items match, the last one selected
        // wins, then settle lets the page react.
        Spinner s = spinner(roots());
        for (int i = 0; i < s.getCount(); i++) if (item.equals(s.getItemAtPosition(i))) s.setSelection(i);
        settle();
    }

    /**
     * Depth-first over the views in order, so an earlier root or earlier child wins.
     */
    private static Spinner spinner(List<View> vs) {
        for (View v : vs) {
            if (v instanceof Spinner) return (Spinner) v;
            if (v instanceof ViewGroup) {
                List<View> kids = new java.util.ArrayList<>();
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) kids.add(((ViewGroup) v).getChildAt(i));
                Spinner s = spinner(kids);
                if (s != null) return s;
            }
        }
        return null;
    }

    /** The review card whose body shows body. */
    private static ViewGroup card(String body) { return (ViewGroup) find(body).getParent(); }

    /** Taps a link (回复, 举报, 删除) under the review. */
    private static void op(String body, String link) {
        // The link is searched only inside this card, so links under other reviews are never hit;
        // a card without it throws.
        find(card(body), link).performClick();
        settle();
    }

    /** The 有用 button: the last view of the card's top row (heart and count). */
    private static ViewGroup likeButton(String body) {
        // The top row is the card's first child and the like button its last child.
        ViewGroup top = (ViewGroup) card(body).getChildAt(0);
        return (ViewGroup) top.getChildAt(top.getChildCount() - 1);
    }

    private static void like(String body) {
        likeButton(body).performClick();
        settle();
    }

    /**
     * The count is the button's second child, after the heart.
     */
    private static String likes(String body) { return ((TextView) likeButton(body).getChildAt(1)).getText().toString(); }
}
