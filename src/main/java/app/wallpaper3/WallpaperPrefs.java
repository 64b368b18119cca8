/*
 * Reads and writes wallpaper settings in the shared app preferences: the next-notification time in
 * minutes, the last played name and the chosen wallpaper URI. It also builds a flat list of
 * wallpaper names from the stored catalog.
 */
package app.wallpaper3;

import android.content.Context;
import android.content.SharedPreferences;

import catalog.CatalogItem;
import catalog.WallpaperCatalog;

import java.util.ArrayList;
import java.util.List;

public class WallpaperPrefs {

    /**
     * Minutes since the epoch before which NewWallpaperNotifier stays quiet; 0 when never set.
     */
    public static Long getNextNotifyTime(Context context) {
        return AppPrefs.getPreferences(context).getLong("nn", 0L);
    }

    public static void setNextNotifyDelay(Context context, int minutes) {
        // Counts whole minutes since the epoch, as getNextNotifyTime reads them; for example, a
        // delay of 60 set at minute 1000 stores 1060.
        long nowMinute = System.currentTimeMillis() / 1000 / 60;
        AppPrefs.getPreferences(context).edit().putLong("nn", nowMinute + minutes).apply();
    }

    /**
     * Every wallpaper name of the stored catalog, category after category; null without one.
     */
    public static List<String> getWallpaperList(Context context) {
        List<CatalogItem> catalog = WallpaperCatalog.loadCatalog(context);
        if (catalog == null) {
            // When loadCatalog gives null, null is passed on rather than an empty list, so callers
            // must check for it.
            return null;
        }
        List<String> names = new ArrayList<>();
        for (CatalogItem item : catalog) {
            names.addAll(item.wallpapers);
        }
        return names;
    }

    public static void setLastPlayed(Context context, String name) {
        AppPrefs.getPreferences(context).edit().putString("lp", name).apply();
    }

    public static String getWallpaperUri(Context context) {
        SharedPreferences prefs = AppPrefs.getPreferences(context);
        // Without a stored choice, the bundled video's resource URI is the default, so a fresh
        // install still has a video to play.
        return prefs.getString("w1", "android.resource://rallarel.wallpaper.devil/2131820544");
    }

    public static void setWallpaperUri(Context context, String uri) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
        editor.putString("w1", uri);
        editor.apply();
    }
}
