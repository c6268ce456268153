package dev.norberel.toolbox.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ykt 的纯逻辑：按平台替身的回包形状解析，信封判断，消息，已交卷识别，编号和时间换算。 */
@RunWith(RobolectricTestRunner.class)
public class YktRulesTest {

    /** 平台替身的成功信封 */
    private static Object ok(String data) {
        // The envelope sets code, errcode and success together, so it passes every success check;
        // data is spliced in as raw JSON.
        return Net.Json.parse("{\"code\":0,\"errcode\":0,\"success\":true,\"msg\":\"\",\"data\":" + data + "}");
    }

    private static final Object ERR = Net.Json.parse(
            "{\"code\":1,\"errcode\":1,\"success\":false,\"msg\":\"没有权限\",\"data\":null}");

    @Test public void parsesCoursesLogsAndProfile() {
        // A classroom id of 1234567890123 is beyond int range and must come back as the full
        // decimal string.
        List<Ykt.Course> cs = Ykt.parseCourses(ok("[{\"classroom_id\":1234567890123,\"course_id\":88,"
                + "\"course_name\":\"大学物理\",\"class_name\":\"2301班\","
                + "\"teacher\":{\"name\":\"王老师\",\"avatar\":\"https://x/a.png\",\"user_id\":77}},"
                + "{\"classroom_id\":5,\"course_name\":\"线性代数\",\"teacher\":null}]"));
        assertEquals(2, cs.size());
        Ykt.Course c = cs.get(0);
        assertArrayEquals(new String[]{"大学物理", "2301班", "88", "1234567890123", "王老师", "https://x/a.png", "77"},
                new String[]{c.name, c.className, c.courseId, c.classId, c.teacher, c.cover, c.uid});
        // 缺的字段是空串，不是 null
        Ykt.Course d = cs.get(1);
        assertArrayEquals(new String[]{"", "", "", "", ""}, new String[]{d.className, d.courseId, d.teacher, d.cover, d.uid});

        // Three entries give two results: the entry without lesson_id is dropped, a string
        // lesson_id is kept as it is, and a missing time_ms becomes 0.
        List<Ykt.LessonLog> ls = Ykt.parseLessonLogs(ok("[{\"lesson_id\":9000000000001,\"type\":3,\"title\":\"第一讲\","
                + "\"time_ms\":1714523400000},{\"type\":2,\"title\":\"没有编号\"},"
                + "{\"lesson_id\":\"42\",\"type\":14,\"title\":\"第二讲\"}]"));
        assertEquals(2, ls.size());
        assertEquals("第一讲", ls.get(0).title);
        assertEquals(3, ls.get(0).type);
        assertEquals(1714523400000L, ls.get(0).timeMs);
        assertEquals("9000000000001", ls.get(0).ids.get(0));
        assertEquals("42", ls.get(1).ids.get(0));
        assertEquals(0, ls.get(1).timeMs);

        assertArrayEquals(new String[]{"张三", "哈工大威海"},
                Ykt.parseProfile(ok("{\"name\":\"张三\",\"school\":\"哈工大威海\",\"user_id\":7}")));
        // A profile without a name parses to null even when the school is present.
        assertNull(Ykt.parseProfile(ok("{\"school\":\"哈工大威海\"}")));
        assertNull(Ykt.parseProfile(ERR));
        // 出错的回包解析成空表
        assertTrue(Ykt.parseCourses(ERR).isEmpty());
        assertTrue(Ykt.parseLessonLogs(null).isEmpty());
    }

    @Test public void parsesTodosLeavesAndBizId() {
        List<Ykt.Todo> ts = Ykt.parseUpcoming(ok("[{\"exam_id\":3001,\"classroom_id\":5,\"title\":\"期中考试\","
                + "\"course_name\":\"线性代数\",\"deadline_ms\":1714523400000}]"));
        assertEquals(1, ts.size());
        Ykt.Todo t = ts.get(0);
        assertArrayEquals(new String[]{"exam", "期中考试", "线性代数", "5", "3001"},
                new String[]{t.kind, t.title, t.courseName, t.cid, t.id});
        assertEquals(1714523400000L, t.endMs);
        assertFalse(t.submitted);

        // Leaves from both chapters are flattened into one list of three; a deadline of 1714523400
        // in seconds comes back as 1714523400000 ms.
        List<Ykt.Leaf> ls = Ykt.parseLeaves(ok("[{\"name\":\"第一章\",\"leaves\":[{\"leaf_id\":11,\"name\":\"作业一\","
                + "\"leaf_type\":6,\"deadline_ms\":1714523400},{\"leaf_id\":12,\"name\":\"小测\",\"leaf_type\":15}]},"
                + "{\"name\":\"第二章\",\"leaves\":[{\"leaf_id\":13,\"name\":\"期末\",\"leaf_type\":5,\"assessed\":true}]}]"));
        assertEquals(3, ls.size());
        assertEquals("11", ls.get(0).id);
        assertEquals("作业一", ls.get(0).name);
        assertEquals(6, ls.get(0).leafType);
        assertEquals(1714523400000L, ls.get(0).deadlineMs);
        assertEquals(15, ls.get(1).leafType);
        // A missing deadline is 0, and assessed is false unless it is set.
        assertEquals(0, ls.get(1).deadlineMs);
        assertFalse(ls.get(1).assessed);
        assertEquals("13", ls.get(2).id);
        assertTrue(ls.get(2).assessed);

        // A numeric biz_id becomes a string, and an error response gives an empty string.
        assertEquals("7001", Ykt.leafBizId(ok("{\"biz_id\":7001,\"sku_id\":\"88\"}")));
        assertEquals("", Ykt.leafBizId(ERR));
    }

    @Test public void envelopesMessagesAndAlreadySubmitted() {
        // Any one of code 0, errcode 0 or success true is enough for all three checks.
        Object[] good = {Net.Json.parse("{\"code\":0}"), Net.Json.parse("{\"errcode\":0}"),
                Net.Json.parse("{\"success\":true}"), ok("{}")};
        for (Object r : good) assertTrue(Ykt.okCode(r) && Ykt.okLms(r) && Ykt.okQuiz(r));
        // A failure envelope, data alone, code 2, null or a plain string fails all three checks.
        Object[] bad = {ERR, Net.Json.parse("{\"data\":{}}"), Net.Json.parse("{\"code\":2,\"success\":false}"), null, "ok"};
        for (Object r : bad) assertFalse(Ykt.okCode(r) || Ykt.okLms(r) || Ykt.okQuiz(r));

        assertEquals("没有权限", Ykt.msg(ERR, "发送失败"));
        // A blank msg is skipped in favour of errmsg; with no message field at all, or a null
        // response, the fallback text is returned.
        assertEquals("验证码错误", Ykt.msg(Net.Json.parse("{\"msg\":\" \",\"errmsg\":\"验证码错误\",\"detail\":\"x\"}"), "登录失败"));
        assertEquals("登录失败", Ykt.msg(Net.Json.parse("{\"code\":1}"), "登录失败"));
        assertEquals("登录失败", Ykt.msg(null, "登录失败"));

        assertTrue(Ykt.alreadySubmitted(Net.Json.parse("{\"errcode\":1,\"success\":false,\"msg\":\"你已交卷\"}")));
        assertTrue(Ykt.alreadySubmitted(Net.Json.parse("{\"code\":3,\"errmsg\":\"重复提交\"}")));
        // A plain string is searched as well, so an HTTP error text that names the submitted state
        // counts.
        assertTrue(Ykt.alreadySubmitted("HTTP 500 / {code=1, msg=试卷已提交}"));
        // 成功的回包就算写着「已提交」也不是「之前交过」
        assertFalse(Ykt.alreadySubmitted(Net.Json.parse("{\"errcode\":0,\"success\":true,\"msg\":\"已提交\"}")));
        // A failure whose message says nothing about submitting does not count.
        assertFalse(Ykt.alreadySubmitted(ERR));
        assertFalse(Ykt.alreadySubmitted("HTTP 500"));
        assertFalse(Ykt.alreadySubmitted(null));
    }

    @Test public void idsAndTimes() {
        assertEquals("", Ykt.idOf(null));
        assertEquals("12", Ykt.idOf(" 12 "));
        assertEquals("1234567890123", Ykt.idOf(1234567890123L));
        // A double with an integral value gives the same digits as the long, not scientific
        // notation.
        assertEquals("1234567890123", Ykt.idOf(1.234567890123E12));
        assertEquals("0", Ykt.idOf(0L));

        long t = 1714523400000L; // 2024-05-01 00:30 UTC
        assertEquals(t, Ykt.ms(t));
        // The same instant in seconds, given as a number, a string or a double, is scaled to
        // milliseconds, while a millisecond value passes through unchanged.
        assertEquals(t, Ykt.ms(1714523400L));          // 秒
        assertEquals(t, Ykt.ms("1714523400"));
        assertEquals(t, Ykt.ms(1.7145234E9));
        assertEquals(t, Ykt.ms("2024-05-01T00:30:00Z"));
        // The +08:00 form with .250 seconds still equals t, so fractions of a second are dropped
        // and the offset is applied.
        assertEquals(t, Ykt.ms("2024-05-01T08:30:00.250+08:00"));
        // Text without a zone is read in the default time zone, as GregorianCalendar uses; months
        // count from zero there.
        assertEquals(new GregorianCalendar(2024, 4, 1, 8, 30).getTimeInMillis(), Ykt.ms("2024-05-01 08:30"));
        assertEquals(new GregorianCalendar(2024, 4, 1, 8, 30, 15).getTimeInMillis(), Ykt.ms("2024-05-01 08:30:15"));
        // Null, empty or unparseable text, zero and negative values all give 0.
        for (Object none : new Object[]{null, "", "明天", 0L, -5L}) assertEquals(0, Ykt.ms(none));
    }
}
