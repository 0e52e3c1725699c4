/*
 * Keeps a SQLite table of written files through one shared helper: ConvertService inserts a row
 * per finished file and the studio lists read rows back by type. The constructor is private, so
 * getInstance is the only way in. As a SQLiteOpenHelper it opens the database on the first insert
 * or query, which runs onCreate once.
 */
package app.video.editor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvito.videoeditor.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

/** Files the app has written, by type (the My studio page: 0 video, 1 audio, 2 GIF). */
public class ConvertHistoryDb extends SQLiteOpenHelper {
    private static final String TABLE = "history";
    /**
     * The single helper shared by all callers; getInstance is synchronized so two threads cannot
     * each create one.
     */
    private static ConvertHistoryDb instance;

    private ConvertHistoryDb(Context context) {
        super(context, "convert_history.db", null, 1);
    }

    public static synchronized ConvertHistoryDb getInstance(Context context) {
        if (instance == null) {
            // Built on the application context so the shared helper does not keep the first
            // caller's activity alive.
            instance = new ConvertHistoryDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement id grows with each insert, and getByType orders by it for newest-first
        // lists.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
                + " duration INTEGER, size TEXT, type INTEGER, scope TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** scope is the video's "WxH" resolution (empty for GIF and audio); size is in bytes. */
    public long insert(String name, String path, long durationMs, String size, int type, String scope, String extra) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("duration", durationMs);
        values.put("size", size);
        values.put("type", type);
        values.put("scope", scope);
        values.put("extra", extra);
        // Returns the new row id, or -1 when SQLite rejects the row.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Rows of one type, newest first, as VideoModel (name, path, duration ms, scope as resolution, size). */
    public List<VideoModel> getByType(int type) {
        List<VideoModel> items = new ArrayList<>();
        // The column order matches the VideoModel constructor's arguments, so indices 0 to 4 map
        // straight across; duration is read as a number and handed on as a decimal string, 3000
        // becoming "3000".
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"path", "name", "duration", "scope", "size"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                items.add(new VideoModel(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2)),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        return items;
    }
}
