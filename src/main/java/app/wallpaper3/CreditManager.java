package app.wallpaper3;

import android.content.Context;

/**
 * The user's key count, stored under "k2"; KeyController listens to that key.
 */
public class CreditManager {

    private static final String KEYS_KEY = "k2";

    public static int getKeys(Context context) {
        return AppPrefs.getPreferences(context).getInt(KEYS_KEY, 0);
    }

    public static void addKeys(Context context, int keys) {
        // A negative keys lowers the count. Five keys plus 3 stores 8.
        AppPrefs.getPreferences(context).edit().putInt(KEYS_KEY, getKeys(context) + keys).apply();
    }

    public static void useCredits(Context context, int keys) {
        // useCredits with 3 on five keys leaves 2.
        addKeys(context, -keys);
    }
}
