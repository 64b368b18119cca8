package app.wallpaper3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's SharedPreferences; every screen and the wallpaper service read and write this one
 * file, so change listeners see each other's writes.
 */
public class AppPrefs {

    /**
     * AppInitializer raises the value under this key by one on each launch.
     */
    public static final String LAUNCH_COUNT_KEY = "lc";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getLaunchCount(Context context) {
        // 0 until the first launch has been counted.
        return getPreferences(context).getInt(LAUNCH_COUNT_KEY, 0);
    }
}
