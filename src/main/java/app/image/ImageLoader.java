/*
 * Lazily created single instance shared by the whole process; getInstance ignores its context
 * argument.
 */
package app.image;

import android.content.Context;

/** The app's shared image loader. */
public class ImageLoader {
    private static ImageLoader instance;

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
}
