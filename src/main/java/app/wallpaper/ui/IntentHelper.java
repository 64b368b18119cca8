/*
 * Static helpers that check device state and start system screens. The checks for network,
 * wallpaper ownership, screen lock and URL syntax return booleans, and the launchers build
 * implicit intents for the store, a website, sharing and the live wallpaper picker. The store and
 * wallpaper launchers try one intent, fall back to a second when it cannot start, and end with a
 * toast. openWebsite goes straight to a toast, and shareApp catches nothing. The class holds no
 * state, and MenuDialog, RatingDialog and VideoFileUtils call into it.
 */
package app.wallpaper.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URL;

import rallarel.wallpaper.devil.R;

public class IntentHelper {

    public static void disableWebView() {
        // WebView.disableWebView exists only from API 28, so on older devices the call is skipped
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // This throws IllegalStateException when WebView has already been loaded in this
                // process. That case is only logged, so a late call has no effect rather than
                // crashing.
                WebView.disableWebView();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // turns that into false. A network that is still connecting also counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isWallpaperActive(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        // With no live wallpaper set, this app's wallpaper cannot be the active one.
        if (info == null) {
            return false;
        }
        // This matches when either the wallpaper info's package or its service component's package
        // equals this app's package.
        return info.getPackageName().equals(context.getPackageName()) ||
                info.getComponent().getPackageName().equals(context.getPackageName());
    }

    /**
     * True while the screen is on and unlocked, so the user sees what opens.
     */
    public static boolean canNotify(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return powerManager.isInteractive() && !keyguardManager.isKeyguardLocked();
    }

    /**
     * This app's live wallpaper may still hold the video decoder while it is active.
     */
    public static boolean shouldDelayPlayback(Context context) {
        return isWallpaperActive(context);
    }

    public static boolean isValidUrl(String url) {
        try {
            URL obj = new URL(url);
            obj.toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, "Need internet connection for full functionality!", Toast.LENGTH_LONG).show();
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // The market: scheme is tried first so a store app opens directly. If nothing handles
            // it, the catch block retries with the web address.
            String str = "market://details?id=" + packageName;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            // NEW_TASK lets a non-Activity context start the intent, and NEW_DOCUMENT gives it its
            // own entry in recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                String str = "http://play.google.com/store/apps/details?id=" + packageName;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e2) {
                // Both attempts failed, so the user only sees a toast and the caller is not told.
                Toast.makeText(context, "Google Play Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openMoreApps(Context context) {
        try {
            // This follows the same two-step pattern as openPlayStore, but opens a publisher
            // search with a referrer parameter instead of one app's page.
            String str = "market://search?q=pub:" + "Sample+Studio" + "&referrer=utm_source%3Dmore_apps";
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                String str = "http://play.google.com/store/search?q=pub:" + "Sample+Studio" + "&referrer=utm_source%3Dmore_apps";
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e2) {
                Toast.makeText(context, "Google Play Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void setLiveWallpaper(Activity activity, ComponentName name) {
        try {
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            // The component extra selects which wallpaper service the system preview shows.
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", name);
            intent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Request code 69 comes back to this activity's onActivityResult when the preview
            // closes.
            activity.startActivityForResult(intent, 69);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                // This fallback runs when the direct preview is missing. It opens the generic
                // chooser, so the toast tells the user which entry to pick.
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                activity.startActivity(intent);
                Toast.makeText(activity, "Choose " + activity.getString(R.string.app_name),
                        Toast.LENGTH_LONG).show();

            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
                // Neither wallpaper screen exists on this device.
                Toast.makeText(activity, "Your Device doesnt support Live Wallpaper", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openWebsite(Context context, String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, "Website Error", Toast.LENGTH_LONG).show();
        }
    }

    public static void shareApp(Context context) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction("android.intent.action.SEND");
        sharingIntent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        sharingIntent.setType("text/plain");
        // Unlike the other launchers, this is sent without a chooser and without a try/catch, so a
        // missing handler throws to the caller.
        context.startActivity(sharingIntent);
    }
}
