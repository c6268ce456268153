/*
 * Checks Docs.imagesOf against the experiment table. Every id in Exps.ALL must map to at least one
 * board image, the wheatstone entry must include ban1.jpg, and an unknown id must give an empty
 * array.
 */
package dev.norberel.toolbox.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Docs.imagesOf：每个实验都有板书图片（NetDiag 探测的 ban1.jpg 在表里），未知 id 得空数组。 */
@RunWith(RobolectricTestRunner.class)
public class LabDocsTest {
    @Test public void imagesOfKnownAndUnknownIds() {
        for (ExpDef d : Exps.ALL) assertTrue(d.id, Docs.imagesOf(d.id).length > 0);
        assertTrue(Arrays.asList(Docs.imagesOf("wheatstone")).contains("ban1.jpg"));
        assertEquals(0, Docs.imagesOf("nope").length);
    }
}
