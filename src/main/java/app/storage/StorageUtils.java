/*
 * Locations on shared storage and small file helpers; MUSIC_FOLDER is resolved once, when the
 * class loads.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

/** Folders of the app on the shared storage. */
public class StorageUtils {
    /** Where trimmed music clips are written before they are mixed into a video. */
    public static final File MUSIC_FOLDER = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor/music");

    /**
     * Returns the result of File.delete: false if the file was not removed, including when it did
     * not exist.
     */
    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
