/*
 * Static helpers that read the device's video and audio lists from the MediaStore, read one file's
 * duration and sound track, and turn ffmpeg progress lines, millisecond times and resolution text
 * into values the screens show or compute with. The list readers keep only rows whose file exists
 * on disk and build VideoModel and MusicModel values, and filterByName then narrows a music list
 * by title. No method keeps state between calls beyond the three constant patterns and the
 * character set, so the helpers may be called in any order.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;

import com.renvito.videoeditor.model.MusicModel;
import com.renvito.videoeditor.model.VideoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Media queries, file names and small helpers shared by the screens and the conversion service. */
public class FileUtils {
    /**
     * Captures hours, minutes and seconds after "time="; the pattern stops at the seconds' digits,
     * so a fraction such as ".50" never takes part.
     */
    private static final Pattern PROGRESS_TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");
    /**
     * Digits, an x, digits: for "size 1280x720" the match is "1280x720".
     */
    private static final Pattern RESOLUTION = Pattern.compile("\\d+x\\d+");
    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    /**
     * Videos of the device's MediaStore whose file exists, newest file first. The callers all pass
     * sort 0, folder null and includeAll true, which is every video; no other values are handled.
     */
    public static List<VideoModel> getVideos(Context context, int sort, String folder, boolean includeAll) {
        List<VideoModel> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE};
        // A null cursor ends the loop at once and gives an empty list; try-with-resources skips
        // closing a null resource.
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                // Rows with a null path or a file no longer on disk are dropped, so every model
                // points at a file present at query time.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                // Duration (ms) and size (bytes) go in as decimal strings, and width and height as
                // "WxH": 1280 and 720 become "1280x720", the forms VideoModel keeps.
                videos.add(new VideoModel(path,
                        cursor.getString(cursor.getColumnIndexOrThrow(projection[1])),
                        String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(projection[2]))),
                        cursor.getInt(cursor.getColumnIndexOrThrow(projection[3])) + "x"
                                + cursor.getInt(cursor.getColumnIndexOrThrow(projection[4])),
                        String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(projection[5])))));
            }
        }
        // Comparing b before a orders by last-modified time descending, so the newest file comes
        // first; List.sort is stable, so equal times keep their cursor order.
        videos.sort((a, b) -> Long.compare(new File(b.getPath()).lastModified(), new File(a.getPath()).lastModified()));
        return videos;
    }

    /** Audio files of the device's MediaStore whose file exists. */
    public static List<MusicModel> getAllMusic(Context context) {
        List<MusicModel> music = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                // Same filter as getVideos; the remaining rows stay in the order the MediaStore
                // returns them.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                music.add(new MusicModel(path, cursor.getString(cursor.getColumnIndexOrThrow(projection[1])),
                        cursor.getLong(cursor.getColumnIndexOrThrow(projection[2]))));
            }
        }
        return music;
    }

    /** A new list of the items whose title contains text, ignoring case; all items for empty text. */
    public static List<MusicModel> filterByName(List<MusicModel> list, String text) {
        List<MusicModel> result = new ArrayList<>();
        // A null text counts as empty, and every title contains "", so null and empty both keep
        // the whole list. Lowercasing under Locale.ROOT makes matching the same whatever the
        // device language.
        String query = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (MusicModel model : list) {
            // A null title becomes "", which only an empty query matches.
            String title = model.getTitle() == null ? "" : model.getTitle();
            if (title.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(model);
            }
        }
        return result;
    }

    /** The extension with its dot, e.g. ".mp4"; "" when the path has no dot. */
    public static String getExtension(String path) {
        // The last dot anywhere in the path counts: "/sdcard/my.clips/a.MP4" gives ".MP4" with its
        // case kept. path must not be null.
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot);
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long ms) {
        // Milliseconds are cut, not rounded, to whole seconds: 999 gives "00:00".
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            // 3661000 ms is 3661 s: 3661 / 3600 = 1 hour, 3661 / 60 % 60 = 1 minute, 3661 % 60 = 1
            // second, giving "1:01:01".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes need no wrap: 65000 ms gives "01:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Duration of a media file in ms, 0 when it cannot be read. */
    public static long getDuration(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            // The metadata is a string of milliseconds; a missing key makes the parse throw, and
            // the catch returns 0 just as for an unreadable path.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether the media file has a sound track. */
    public static boolean hasAudio(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            // "yes".equals makes a missing value read as false instead of throwing.
            return "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whole seconds already written, read from an ffmpeg progress line ("... time=00:01:02.50 ...");
     * 0 for a line without a time. total is not used: callers pass it in seconds or in ms and divide
     * by the total themselves.
     */
    public static long getProgressTime(String line, long total) {
        Matcher matcher = PROGRESS_TIME.matcher(line);
        // A line without a time, such as ffmpeg's input header, gives 0, which ConvertService's
        // percent check then skips.
        if (!matcher.find()) {
            return 0;
        }
        // For "time=01:02:03.99" this is 1*3600 + 2*60 + 3 = 3723 seconds.
        return Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                + Long.parseLong(matcher.group(3));
    }

    public static void logOutput(String output) {
        AppLog.log(output);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token names the activity's window whichever view has focus; flags 0
        // hide the keyboard even when it was shown on request.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /** True if the name holds a character that file names cannot: \ / : * ? " < > | */
    public static boolean hasInvalidChars(String name) {
        // Returns at the first rejected character found; name must not be null.
        for (char c : INVALID_CHARS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the class name of each running service; Integer.MAX_VALUE asks for the whole
        // list.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The first "WxH" (digits x digits) in the text, or null. */
    public static String format(String text) {
        Matcher matcher = RESOLUTION.matcher(text);
        // Only the first match is returned: "320x240 1280x720" gives "320x240".
        return matcher.find() ? matcher.group() : null;
    }
}
