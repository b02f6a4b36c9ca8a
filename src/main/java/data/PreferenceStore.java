package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one store of string settings, kept in the SharedPreferences of the name given to open.
 */
public class PreferenceStore {

    private static final PreferenceStore instance = new PreferenceStore();

    private SharedPreferences preferences;

    public static PreferenceStore getInstance() {
        return instance;
    }

    public PreferenceStore open(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return this;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    // Empty when the key is unset.
    public String get(String key) {
        return preferences.getString(key, "");
    }
}
