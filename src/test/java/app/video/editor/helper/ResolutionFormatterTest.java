/*
 * Checks both branches of getResolutionList against sizes traced by hand.
 */
package app.video.editor.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResolutionFormatterTest {
    @Test
    public void sourceFirstThenSmallerEvenSizes() {
        assertEquals("1280x720 854x480 640x360 426x240", ResolutionFormatter.getResolutionList(720, 1280, false));
    }

    @Test
    public void threeGpGetsThreeGpSizes() {
        // A 288-high source skips 352x288 because it is not below the source, so only 176x144
        // follows the source size.
        assertEquals("352x288 176x144", ResolutionFormatter.getResolutionList(288, 352, true));
    }
}
