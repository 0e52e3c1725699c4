/*
 * Checks under Robolectric that history rows come back filtered by type and newest first, with
 * each column landing in the right VideoModel field.
 */
package app.video.editor.database;

import static org.junit.Assert.assertEquals;

import com.renvito.videoeditor.model.VideoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertHistoryDbTest {
    @Test
    public void readsBackRowsOfOneTypeNewestFirst() {
        ConvertHistoryDb db = ConvertHistoryDb.getInstance(RuntimeEnvironment.getApplication());
        db.insert("a", "/out/a.mp4", 5000L, "100", 0, "1280x720", "");
        db.insert("g", "/out/g.gif", 0L, "50", 2, "", "");
        // b is inserted after a, so its larger id puts it first.
        db.insert("b", "/out/b.mp4", 3000L, "200", 0, "640x360", "");

        List<VideoModel> videos = db.getByType(0);
        assertEquals(2, videos.size());
        VideoModel b = videos.get(0);
        // Joining all five getters checks the whole column-to-field mapping in one assertion.
        assertEquals("/out/b.mp4 b 3000 640x360 200",
                b.getPath() + " " + b.getName() + " " + b.getDuration() + " " + b.getResolution() + " " + b.getSize());
        assertEquals("/out/a.mp4", videos.get(1).getPath());
        // The GIF row appears only under type 2.
        assertEquals("/out/g.gif", db.getByType(2).get(0).getPath());
    }
}
