package app.wallpaper.ui;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Sorts the device into a performance tier by its total memory.
 */
public class DeviceClass {

    public enum DeviceTier {
        OLD, NORMAL, NEW
    }

    /**
     * Binary gigabyte, so 2 * GB is 2,147,483,648 bytes.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    /**
     * Under 2 GB is OLD, under 4 GB NORMAL, anything more NEW.
     */
    public static DeviceTier classify(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Both thresholds are strict: exactly 2 GB counts as NORMAL and exactly 4 GB as NEW.
        if (memoryInfo.totalMem < 2 * GB) {
            return DeviceTier.OLD;
        }
        if (memoryInfo.totalMem < 4 * GB) {
            return DeviceTier.NORMAL;
        }
        return DeviceTier.NEW;
    }

    /**
     * Memory is read again on every call; no tier is kept.
     */
    public static DeviceTier getTier(Context context) {
        return classify(context);
    }
}
