package app.wallpaper3;

import android.content.Context;

public class RemoteConfig {

    /**
     * The catalog text last fetched from the server (pref "j31"), or "0" when none is stored.
     */
    public static String fetch(Context context) {
        // The "0" default is not a catalog object, so it never passes unwrap.
        return AppPrefs.getPreferences(context).getString("j31", "0");
    }
}
