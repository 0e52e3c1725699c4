/*
 * Hands a written file to the media scanner so that MediaStore queries can list it; videos and
 * GIFs take the same path.
 */
package app.video.editor.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/** Adds a newly written file to the MediaStore. */
public class MediaScanner {
    public static void scanVideo(Context context, String path, String name) {
        // null MIME types and a null callback: no type hint and no completion notice.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void scanGif(Context context, String path, String name) {
        scanVideo(context, path, name);
    }
}
