package app.wallpaper.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read from the display metrics at the last updateMetrics call.
 */
public class ScreenUtil {

    private static DisplayMetrics metrics;

    public void updateMetrics() {
        metrics = Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        // The first call of either getter fills the metrics. Later calls return those values until
        // updateMetrics runs again.
        if (metrics == null) {
            new ScreenUtil().updateMetrics();
        }
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        if (metrics == null) {
            new ScreenUtil().updateMetrics();
        }
        return metrics.heightPixels;
    }
}
