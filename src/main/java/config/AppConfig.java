/*
 * Keeps one AppConfig for the whole process. Its setter writes a boolean under the key "enabled"
 * in the default SharedPreferences of whatever context it is given.
 */
package config;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's configuration; MainActivity enables it when it is created.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Keeps the flag in the app's default SharedPreferences.
     */
    public void setEnabled(Context context, boolean enabled) {
        // apply() writes to disk in the background, but later reads of the same preferences see
        // the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("enabled", enabled)
                .apply();
    }
}
