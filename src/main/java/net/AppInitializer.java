package net;

import android.app.Activity;
import android.content.SharedPreferences;

import app.wallpaper3.AppPrefs;

/**
 * App-wide start-up, run by the launcher screen once per launch.
 */
public class AppInitializer {

    public static void initialize(Activity activity) {
        // Counts launches; the rating prompt compares against this count.
        SharedPreferences prefs = AppPrefs.getPreferences(activity);
        // Read, add one, write back; since it runs once per launch, each launch adds exactly one.
        prefs.edit().putInt(AppPrefs.LAUNCH_COUNT_KEY, AppPrefs.getLaunchCount(activity) + 1).apply();
    }
}
