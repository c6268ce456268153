/*
 * Exercises two local stores with the Robolectric application context. LabRecent keeps recently
 * opened experiment ids, and LabLog keeps events and errors that dump returns as "time<TAB>text"
 * lines, oldest first. Each test writes through the store's static methods and reads the result
 * back through ids or dump.
 */
package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LabRecent 的顺序、去重、上限；LabLog 的上限、错误去重、dump 顺序。 */
@RunWith(RobolectricTestRunner.class)
public class LabLocalTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void recentIsNewestFirstWithoutDuplicatesAndCapped() {
        LabRecent.mark(c, "sound");
        LabRecent.mark(c, "rlc");
        LabRecent.mark(c, "em");
        // Marking sound again moves it to the front instead of adding a second copy.
        LabRecent.mark(c, "sound");
        assertEquals(Arrays.asList("sound", "em", "rlc"), LabRecent.ids(c));
        // CAP new ids push out all three earlier ones. The newest, x(CAP−1), is first and x0 is
        // last.
        for (int i = 0; i < LabRecent.CAP; i++) LabRecent.mark(c, "x" + i);
        assertEquals(LabRecent.CAP, LabRecent.ids(c).size());
        assertEquals("x" + (LabRecent.CAP - 1), LabRecent.ids(c).get(0));
        assertEquals("x0", LabRecent.ids(c).get(LabRecent.CAP - 1));
    }

    @Test public void logSkipsRepeatedErrorAndDumpsOldestFirst() {
        // An empty log dumps as an empty string.
        assertEquals("", LabLog.dump(c, 20));
        LabLog.event(c, "open sound");
        // The same recalculation failing again and again is kept once.
        LabLog.error(c, "sound", new ArithmeticException("/ by zero"));
        // An error identical to the one just logged is kept once. A different error is kept, with
        // the newline in its message turned into a space.
        LabLog.error(c, "sound", new ArithmeticException("/ by zero"));
        LabLog.error(c, "sound", new IllegalStateException("bad\nrow"));
        LabLog.event(c, "copy sound");
        // Repeated events are not merged; only repeated errors are.
        LabLog.event(c, "copy sound");
        String[] all = texts(LabLog.dump(c, 20));
        assertEquals(Arrays.asList("open sound",
                "error sound java.lang.ArithmeticException: / by zero",
                "error sound java.lang.IllegalStateException: bad row",
                "copy sound", "copy sound"), Arrays.asList(all));
        // dump(c, 2) returns the last two entries, still in oldest-first order.
        assertEquals(Arrays.asList("copy sound", "copy sound"), Arrays.asList(texts(LabLog.dump(c, 2))));
    }

    @Test public void logKeepsOnlyTheLastCapEntries() {
        for (int i = 0; i < LabLog.CAP + 5; i++) LabLog.event(c, "e" + i);
        String[] all = texts(LabLog.dump(c, LabLog.CAP + 100));
        assertEquals(LabLog.CAP, all.length);
        // Logging CAP + 5 events keeps e5 through e(CAP+4).
        assertEquals("e5", all[0]);
        assertEquals("e" + (LabLog.CAP + 4), all[all.length - 1]);
    }

    // 每行是「时间<TAB>内容」，只比内容。
    private static String[] texts(String dump) {
        String[] lines = dump.split("\n");
        // Keeps the text after the first tab. A line with no tab gives indexOf −1, so substring(0)
        // keeps the whole line.
        for (int i = 0; i < lines.length; i++) lines[i] = lines[i].substring(lines[i].indexOf('\t') + 1);
        return lines;
    }
}
