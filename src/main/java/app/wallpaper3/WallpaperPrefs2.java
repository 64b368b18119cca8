package app.wallpaper3;

import android.content.Context;
import android.content.SharedPreferences;

public class WallpaperPrefs2 {

    public static String getWallpaperUri(Context context) {
        SharedPreferences prefs = AppPrefs.getPreferences(context);
        // Returns the stored "w1" value, or the bundled resource URI when none has been saved yet.
        return prefs.getString("w1", "android.resource://rallarel.wallpaper.devil/2131820544");
    }

    public static void setWallpaperUri(Context context, String uri) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
        editor.putString("w1", uri);
        // apply() writes to disk asynchronously; reads in this process see the new value
        // immediately.
        editor.apply();
    }
}
