package org.dorrenia.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MediaEditPlanTest {
    @Test public void dimensionsRotateThenScaleTheShorterSideToEvenSizes() {
        assertArrayEquals(new int[] {1280, 720}, MediaEditPlan.dimensions(1920, 1080, 1, 1, 0, 720));
        assertArrayEquals(new int[] {720, 1280}, MediaEditPlan.dimensions(1920, 1080, 1, 1, 90, 720));
        assertArrayEquals(new int[] {480, 270}, MediaEditPlan.dimensions(1920, 1080, .25, .25, 180, 1080));
        assertArrayEquals(new int[] {1000, 998}, MediaEditPlan.dimensions(1001, 999, 1, 1, 0, 0));
        assertArrayEquals(new int[] {2, 2}, MediaEditPlan.dimensions(20, 20, .05, .05, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> MediaEditPlan.dimensions(0, 1080, 1, 1, 0, 720));
        assertThrows(IllegalArgumentException.class, () -> MediaEditPlan.dimensions(1920, 1080, .04, 1, 0, 720));
        assertThrows(IllegalArgumentException.class, () -> MediaEditPlan.dimensions(1920, 1080, 1, 1.01, 0, 720));
    }

    @Test public void safeNameCleansSeparatorsAndControlsAndLimitsLength() {
        assertEquals("a_b_c_.mp4", MediaEditPlan.safeName(" a/b\\c\u0001.mp4 "));
        assertEquals("attachment", MediaEditPlan.safeName(null));
        assertEquals("attachment", MediaEditPlan.safeName(" .. "));
        assertEquals(160, MediaEditPlan.safeName("x".repeat(200)).length());
    }

    @Test public void bitrateStepsAt360And480And720() {
        assertEquals(700000, MediaEditPlan.bitrate(360));
        assertEquals(1200000, MediaEditPlan.bitrate(361));
        assertEquals(1200000, MediaEditPlan.bitrate(480));
        assertEquals(2500000, MediaEditPlan.bitrate(720));
        assertEquals(4500000, MediaEditPlan.bitrate(721));
    }
}
