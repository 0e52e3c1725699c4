/*
 * Plays Android's side for the tests: activities, services, MediaStore, media metadata and the
 * ffmpeg binary. launch clears the shared static state, puts AsyncTasks on a real thread pool,
 * installs MediaProvider, scans storage and fires the launch intent. settle is the loop every test
 * leans on. It rescans files, idles the main looper, builds the started activities, runs the
 * started services, destroys services that stopped themselves, and links the host ffmpeg until a
 * round finds nothing to do. Media facts come from ffprobe, are cached per path, size and
 * modification time, and are pushed into Robolectric's retriever and player shadows.
 */
package com.renvito.videoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import app.storage.StorageUtils;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The device's part under Robolectric, for the start and the tests: grants or refuses the storage
 * permissions, launches the activities and runs the services that the app asks Android for,
 * answers MediaStore queries and media facts for the files in external storage (read with
 * ffprobe), and links Debian's ffmpeg where FFmpegAndroid runs its binary.
 */
public final class Device {
    /**
     * Lower-case extensions counted as video when walking storage and answering video queries.
     */
    private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "flv", "webm"));
    /**
     * Lower-case extensions counted as audio.
     */
    private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "m4a", "wav", "aac", "ogg", "flac"));
    /**
     * Keyed by "path:length:lastModified", so a file that grows or is rewritten is probed again.
     */
    private static final Map<String, long[]> facts = new HashMap<>();
    /**
     * Kept in launch order. find and front search from the newest end.
     */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, so later starts reach the service that was already
     * created.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keys in the same form as the facts cache, for files already pushed to the shadows.
     */
    private static final Set<String> registered = new HashSet<>();
    /** Intents for activities outside the app (store page, settings). */
    public static final List<Intent> outside = new ArrayList<>();
    /**
     * Replaced on every launch, and watched by settle to tell when background work has finished.
     */
    private static ThreadPoolExecutor pool;
    /**
     * Reset per launch, so the link is made once for each app start.
     */
    private static boolean ffmpegLinked;
    /**
     * Never reset, so start ids keep rising across launches.
     */
    private static int startId;

    private Device() {
    }

    /** Launches the app from the launcher with storage granted and returns MainActivity. */
    public static Activity start() {
        return launch(true);
    }

    /** Launches the app's launcher activity; without grant the permission request waits in DexterActivity. */
    public static Activity launch(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // The static state outlives one test, so every launch starts from empty lists and a fresh
        // link.
        activities.clear();
        services.clear();
        outside.clear();
        registered.clear();
        ffmpegLinked = false;
        // This machine's processor, as the device reports it.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
                System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86_64");
        // Static fields of these classes are nulled, so the new application gets fresh instances.
        clearSingletons(FFmpeg.class, "app.video.editor.database.ConvertHistoryDb", "app.util.AppPreferences");
        // Four real threads run the AsyncTasks. The core timeout lets idle threads end between
        // tests.
        pool = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        ShadowPausedAsyncTask.overrideExecutor(pool);
        if (grant) {
            // Without the grant, the app's permission request stays open in DexterActivity until
            // deny answers it.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Registers MediaProvider under the "media" authority, which MediaStore's URIs use.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Registers the videos that already exist before any screen queries them.
        scan();
        // The launch intent is only queued here. settle's open builds the activity.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        // After settling, the newest activity that is not finishing is the screen the app shows.
        return front();
    }

    /** Answers the storage permission request that DexterActivity made with a refusal. */
    public static void deny() {
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            // Only a DexterActivity that has actually requested permissions is answered.
            if (a.getClass().getName().equals("com.karumi.dexter.DexterActivity") && shadowOf(a).getLastRequestedPermission() != null) {
                String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[asked.length];
                // -1 is PackageManager.PERMISSION_DENIED, given to every permission that was
                // asked.
                Arrays.fill(results, -1);
                a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, results);
            }
        }
        settle();
    }

    /** The newest activity of that class that was launched. */
    public static <T extends Activity> T find(Class<T> type) {
        // Searches from the newest launch down and returns null when no activity matches.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) return type.cast(activities.get(i).get());
        }
        return null;
    }

    /** The newest activity that is not finishing. */
    public static Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) return activities.get(i).get();
        }
        // If every activity is finishing, the newest one is returned anyway. The result is null
        // only when nothing was launched.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Runs the main looper, the activities and services that were started, background tasks and
     * ffmpeg until nothing is left to do.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives up after three minutes of wall time, which covers slow ffmpeg jobs.
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            // Files are registered before the looper runs, so a conversion's result has its facts.
            scan();
            // Runs everything that is due on the main thread, including results that the pool's
            // tasks posted.
            shadowOf(Looper.getMainLooper()).idle();
            boolean did = false;
            Intent intent;
            // Each started activity is built and set up, or recorded in outside when it is not one
            // of the app's classes.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                did = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                runService(intent);
                did = true;
            }
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop. The next start of a removed service creates it anew.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    e.getValue().destroy();
                    services.remove(e.getKey());
                    did = true;
                }
            }
            // Making the link counts as progress, so another round runs after it.
            did |= linkFfmpeg();
            // Busy while a pool thread is running or a task is still queued.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // Returns only after a round with no new work, an empty pool and an idle looper.
            if (!did && !busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("device did not settle");
            try {
                // Waits longer while background work runs, and otherwise loops again almost at
                // once.
                Thread.sleep(busy ? 50 : 1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void open(Intent intent) {
        try {
            // Intents without a component, or whose class cannot be loaded, are kept in outside
            // instead of being launched.
            if (intent.getComponent() != null) {
                Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(c, intent).setup());
                return;
            }
        } catch (ClassNotFoundException ignored) {
        }
        outside.add(intent);
    }

    private static void runService(Intent intent) {
        try {
            // The intent's component names the service class. An unknown class fails the test.
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> sc = services.get(c);
            if (sc == null) {
                // Created once, with the first intent that started it.
                sc = Robolectric.buildService(c, intent).create();
                services.put(c, sc);
            }
            // Every start gets a new id, as a device would give.
            sc.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Once FFmpegAndroid has tried to load its own binary, Debian's ffmpeg stands at its path. */
    private static boolean linkFfmpeg() {
        if (ffmpegLinked) return false;
        try {
            // Reads FFmpeg's static instance by reflection. Nothing is done until the app has
            // created one.
            Field f = FFmpeg.class.getDeclaredField("instance");
            f.setAccessible(true);
            Object ffmpeg = f.get(null);
            if (ffmpeg == null) return false;
            Field task = FFmpeg.class.getDeclaredField("ffmpegLoadLibraryAsyncTask");
            task.setAccessible(true);
            android.os.AsyncTask<?, ?, ?> load = (android.os.AsyncTask<?, ?, ?>) task.get(ffmpeg);
            // Waits while the library's load task has not finished.
            if (load != null && load.getStatus() != android.os.AsyncTask.Status.FINISHED) return false;
            File binary = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
            // Removes whatever the load left at that path, because createSymbolicLink fails if the
            // file already exists.
            binary.delete();
            // Points the path at the host's /usr/bin/ffmpeg, so the app's commands run with the
            // installed ffmpeg.
            Files.createSymbolicLink(binary.toPath(), new File("/usr/bin/ffmpeg").toPath());
            ffmpegLinked = true;
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes a test video with ffmpeg in the Movies folder; its container follows the name. */
    public static File video(String name, int seconds, int width, int height, boolean audio) {
        // The file goes under the Movies folder of the current external storage.
        File f = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/" + name);
        // The lavfi testsrc pattern at 15 frames per second, at the given size. -y overwrites an
        // existing file.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=15"));
        // A 440 Hz sine wave as a second input gives the clip an audio track.
        if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440"));
        // -t limits both inputs to the given seconds, and yuv420p keeps the video widely
        // decodable.
        cmd.addAll(Arrays.asList("-t", String.valueOf(seconds), "-pix_fmt", "yuv420p", f.getPath()));
        return make(f, cmd);
    }

    /** Makes a test tone with ffmpeg in the Music folder; its format follows the name. */
    public static File audio(String name, int seconds, int frequency) {
        File f = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/" + name);
        // A single sine input, cut to the given seconds.
        return make(f, Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=" + frequency,
                "-t", String.valueOf(seconds), f.getPath()));
    }

    private static File make(File f, List<String> cmd) {
        // Creates the folders first. register then makes the file known to the shadows before any
        // screen reads it.
        f.getParentFile().mkdirs();
        run(cmd.toArray(new String[0]));
        register(f);
        return f;
    }

    /** One ffprobe entry of a file, e.g. probe(f, "format=duration") or probe(f, "stream=codec_name"). */
    public static String probe(File f, String entries) {
        // nw=1:nk=1 prints bare values one per line, one line per stream for stream entries. trim
        // drops the final newline.
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", f.getPath()).trim();
    }

    private static String run(String... cmd) {
        try {
            // stderr is merged with stdout, so an error's message ends up in the thrown exception.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The output is read to the end before waiting, so the process cannot stall on a full
            // pipe.
            String out = new String(p.getInputStream().readAllBytes());
            // A non-zero exit throws with the command and its output.
            if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Duration ms, width, height, has audio (1/0) of a media file, cached per version of the file. */
    private static long[] facts(File f) {
        String key = f.getPath() + ":" + f.length() + ":" + f.lastModified();
        long[] known = facts.get(key);
        if (known != null) return known;
        String out;
        try {
            // Prints key=value lines: one duration line, and codec_type, width and height for each
            // stream.
            out = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width,height",
                    "-of", "default=nw=1", f.getPath());
        } catch (RuntimeException stillBeingWritten) {
            return null;
        }
        // Holds duration in ms, width, height, and audio as 1 or 0. Missing entries stay 0.
        long[] v = new long[4];
        for (String line : out.split("\n")) {
            // The split is limited to two parts, so only the first '=' separates key from value.
            String[] kv = line.trim().split("=", 2);
            // Lines without a value, and N/A values, leave their slot at 0.
            if (kv.length < 2 || kv[1].equals("N/A")) continue;
            switch (kv[0]) {
                // Seconds become rounded milliseconds, so "4.000000" gives 4000.
                case "duration": v[0] = Math.round(Double.parseDouble(kv[1]) * 1000); break;
                // Audio streams print no width. With several video streams, the last one wins.
                case "width": v[1] = Long.parseLong(kv[1]); break;
                case "height": v[2] = Long.parseLong(kv[1]); break;
                case "codec_type": if (kv[1].equals("audio")) v[3] = 1; break;
            }
        }
        facts.put(key, v);
        return v;
    }

    /** Tells MediaMetadataRetriever and MediaPlayer the facts of a file, as a device's decoders would. */
    private static void register(File f) {
        String key = f.getPath() + ":" + f.length() + ":" + f.lastModified();
        long[] v = facts(f);
        // Unreadable files are left for a later scan. A file version that was already registered
        // is skipped.
        if (v == null || !registered.add(key)) return;
        String path = f.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(v[0]));
        // Only files with a video width get the video keys. A pure audio file reports just
        // duration and possibly audio.
        if (v[1] > 0) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(v[1]));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(v[2]));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        }
        if (v[3] == 1) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        // The player gets the duration in ms, with a preparation delay of 0.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) v[0], 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        // The facts are registered under both the plain path and the file Uri, so either way of
        // opening the file finds them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f)), info);
    }

    private static List<File> media(Set<String> kinds) {
        List<File> found = new ArrayList<>();
        // Collects matching non-empty files anywhere under external storage.
        walk(Environment.getExternalStorageDirectory(), kinds, found);
        // The app's music folder is fixed when its class loads, in the first test's storage.
        if (!StorageUtils.MUSIC_FOLDER.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
            walk(StorageUtils.MUSIC_FOLDER, kinds, found);
        }
        return found;
    }

    private static void walk(File dir, Set<String> kinds, List<File> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which simply adds nothing.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) walk(f, kinds, found);
            else if (kinds.contains(extension(f)) && f.length() > 0) found.add(f);
        }
    }

    private static String extension(File f) {
        String n = f.getName();
        // The text after the last dot, lower-cased, so "Clip.MP4" gives "mp4". A name without a
        // dot yields the whole name.
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase();
    }

    /** Registers media files that appeared since the last look (conversion outputs among them). */
    private static void scan() {
        Set<String> all = new HashSet<>(VIDEO);
        all.addAll(AUDIO);
        // Already registered file versions are skipped inside register, so repeated scans are
        // cheap.
        for (File f : media(all)) register(f);
    }

    /** Empties the app's own singletons, which would otherwise outlive a test's application. */
    private static void clearSingletons(Object... classes) {
        for (Object c : classes) {
            try {
                // Takes either a Class or a class name. Classes that cannot be loaded or set are
                // skipped silently.
                Class<?> cls = c instanceof Class ? (Class<?>) c : Class.forName((String) c);
                for (Field f : cls.getDeclaredFields()) {
                    // Only static, non-final reference fields are nulled. Constants and primitives
                    // are left as they are.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    /** MediaStore's provider: the video and audio files in external storage, with their facts. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Chooses video or audio files by whether the URI path contains "/video/".
            boolean video = uri.getPath().contains("/video/");
            // Without a projection, a default set of common columns is returned.
            String[] columns = projection != null ? projection
                    : new String[]{"_id", "_data", "title", "_display_name", "duration", "width", "height", "_size"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Ids run from 1 in walk order and are recomputed on every query.
            int id = 0;
            for (File f : media(video ? VIDEO : AUDIO)) {
                long[] v = facts(f);
                // Files that ffprobe cannot read yet are left out of the result.
                if (v == null) continue;
                Object[] row = new Object[columns.length];
                id++;
                for (int i = 0; i < columns.length; i++) {
                    String name = f.getName();
                    // Columns not listed here stay null in the row.
                    switch (columns[i]) {
                        case "_id": row[i] = id; break;
                        case "_data": row[i] = f.getPath(); break;
                        // The name without its extension, so "clip.mp4" gives "clip".
                        case "title": row[i] = name.substring(0, name.lastIndexOf('.')); break;
                        case "_display_name": row[i] = name; break;
                        case "duration": row[i] = v[0]; break;
                        case "width": row[i] = v[1]; break;
                        case "height": row[i] = v[2]; break;
                        case "resolution": row[i] = v[1] + "x" + v[2]; break;
                        case "_size": row[i] = f.length(); break;
                        // File times are given in seconds.
                        case "date_added": case "date_modified": row[i] = f.lastModified() / 1000; break;
                        case "artist": case "album": row[i] = "<unknown>"; break;
                        // For example video/mp4 or audio/mp3, taken from the extension.
                        case "mime_type": row[i] = (video ? "video/" : "audio/") + extension(f); break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not kept. Every query reads the disk again.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
