/*
 * JVM unit tests, with no device, for FileUtils' string helpers: progress-time parsing, extension,
 * invalid names, time format and title filter.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvito.videoeditor.model.MusicModel;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class FileUtilsTest {
    @Test
    public void progressTimeIsWholeSecondsOfFfmpegLine() {
        assertEquals(2, FileUtils.getProgressTime("frame=   50 fps=0.0 q=-1.0 size=     256kB"
                + " time=00:00:02.04 bitrate=1027.5kbits/s speed=4.08x", 8));
        // The total argument differs between calls (8 and 60000) and the result does not change;
        // the fraction .99 is dropped.
        assertEquals(3723, FileUtils.getProgressTime("size=N/A time=01:02:03.99 bitrate=N/A speed=9x", 60000));
        // An input header line has no "time=", so the result is 0.
        assertEquals(0, FileUtils.getProgressTime("Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'a.mp4':", 8));
    }

    @Test
    public void extensionKeepsDotAndCase() {
        assertEquals(".MP4", FileUtils.getExtension("/sdcard/my.clips/a.MP4"));
    }

    @Test
    public void namesWithPathCharsAreInvalid() {
        for (char c : "\\/:*?\"<>|".toCharArray()) {
            assertTrue(FileUtils.hasInvalidChars("a" + c));
        }
        // Spaces, digits, underscores and brackets are all allowed in a name.
        assertFalse(FileUtils.hasInvalidChars("VC_20240101_120000 (1)"));
    }

    @Test
    public void formatTime() {
        // 999 ms truncates to 0 seconds.
        assertEquals("00:00", FileUtils.formatTime(999));
        assertEquals("01:05", FileUtils.formatTime(65000));
        assertEquals("1:01:01", FileUtils.formatTime(3661000));
    }

    @Test
    public void filterByNameIgnoresCaseAndEmptyKeepsAll() {
        List<MusicModel> music = Arrays.asList(new MusicModel("/a.mp3", "Rock Song", 1), new MusicModel("/b.mp3", "pop", 1));
        // An upper-case query matches a mixed-case title because both sides are lowercased.
        assertEquals("/a.mp3", FileUtils.filterByName(music, "rOCK").get(0).getPath());
        assertEquals(1, FileUtils.filterByName(music, "rOCK").size());
        assertEquals(2, FileUtils.filterByName(music, "").size());
    }
}
