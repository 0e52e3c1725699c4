/*
 * Static access point to the default SharedPreferences. init stores a new instance over the
 * application context, and every later getInstance call returns it; before init, getInstance
 * returns null. get and put choose the typed SharedPreferences call from the class of the value,
 * and writes go through apply, which saves asynchronously.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings in the default SharedPreferences. init(Context) must run first (BaseFragment.onAttach). */
public class AppPreferences {
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        // Each call replaces the instance; every instance reads the same default preferences.
        instance = new AppPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /** type is String, Integer, Boolean or Long. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type, T defaultValue) {
        if (type == Integer.class) {
            return (T) Integer.valueOf(preferences.getInt(key, (Integer) defaultValue));
        } else if (type == Boolean.class) {
            return (T) Boolean.valueOf(preferences.getBoolean(key, (Boolean) defaultValue));
        } else if (type == Long.class) {
            return (T) Long.valueOf(preferences.getLong(key, (Long) defaultValue));
        }
        return (T) preferences.getString(key, (String) defaultValue);
    }

    /**
     * Any value that is not an Integer, Boolean or Long is cast to String, so other types throw
     * ClassCastException; null is passed to putString.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }
}
