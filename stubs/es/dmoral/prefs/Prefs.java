// Replacement of es.dmoral Prefs over SharedPreferences: one preferences file ("prefs") of the
// application context.
package es.dmoral.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each with() call wraps the application's private "prefs" file anew; writes go through apply(),
 * so memory updates at once and disk later.
 */
public final class Prefs {

    private static final String FILE = "prefs";

    private final SharedPreferences preferences;

    private Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Prefs with(Context context) {
        Context app = context.getApplicationContext();
        return new Prefs((app != null ? app : context).getSharedPreferences(FILE, Context.MODE_PRIVATE));
    }

    /** The stored string, or "" when absent. */
    public String read(String key) {
        return read(key, "");
    }

    public String read(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void write(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
