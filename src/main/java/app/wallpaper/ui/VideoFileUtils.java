/*
 * Manages the app's stored wallpaper videos and reports storage figures. Videos live in a "video"
 * folder under the app's internal files directory. Listing, path resolution and cleanup all match
 * files by their last path segment. A fixed android.resource URI is always included in listings
 * and is excluded before deletion. formatBytes and the free-space getters provide values for size
 * display.
 */
package app.wallpaper.ui;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import app.wallpaper3.WallpaperPrefs;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoFileUtils {

    /**
     * This picks the unit whose range holds size and divides by the matching power of 1024. For
     * example, 1536 gives "1.5 Kb", 1500 gives "1.46 Kb" and 1048576 gives "1 Mb". Negative sizes
     * fall into the first branch.
     */
    public static String formatBytes(long size) {
        if (size < 1024) {
            return formatSize(size) + " byte";
        }
        if (size >= 1024 && size < 1024 * 1024) {
            return formatSize((double) size / 1024) + " Kb";
        }
        if (size >= (1024 * 1024) && size < (1024 * 1024 * 1024)) {
            return formatSize((double) size / (1024 * 1024)) + " Mb";
        }
        // Long arithmetic keeps the 1024^4 bound from overflowing int; 1024^3 still fits.
        if (size >= (1024 * 1024 * 1024) && size < (1024L * 1024 * 1024 * 1024)) {
            return formatSize((double) size / (1024 * 1024 * 1024)) + " Gb";
        }
        if (size >= (1024L * 1024 * 1024 * 1024) && size < (1024L * 1024 * 1024 * 1024 * 1024)) {
            return formatSize((double) size / (1024L * 1024 * 1024 * 1024)) + " Tb";
        }
        if (size >= 1024L * 1024 * 1024 * 1024 * 1024 && size < 1024L * 1024 * 1024 * 1024 * 1024 * 1024) {
            return formatSize((double) size / (1024L * 1024 * 1024 * 1024 * 1024)) + " Pb";
        }
        if (size >= 1024L * 1024 * 1024 * 1024 * 1024 * 1024) {
            return formatSize((double) size / (1024L * 1024 * 1024 * 1024 * 1024 * 1024)) + " Eb";
        }
        return "???";
    }

    private static void deleteFile(String path) {
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static String formatSize(double size) {
        // The "#.##" pattern prints at most two decimals and drops trailing zeros, so 2.0 prints
        // as "2".
        return new DecimalFormat("#.##").format(size);
    }

    public static long getExternalAvailableBytes(Context context) {
        try {
            if (isExternalStorageMounted()) {
                File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
                // Only the second external directory is measured. With fewer than two directories,
                // or a null entry among the first two, the result is 0.
                if (dirs.length > 1 && dirs[0] != null && dirs[1] != null) {
                    StatFs stats = new StatFs(dirs[1].getPath());
                    return stats.getAvailableBytes();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long getDataAvailableBytes() {
        // getFreeSpace counts every free byte on the data partition, including bytes this app may
        // not be able to use.
        return Environment.getDataDirectory().getFreeSpace();
    }

    public static String resolveVideoPath(Context context, String uri) {
        if (context == null || uri == null) {
            return null;
        }

        // The built-in resource URI is returned unchanged because it is not a file path.
        if (uri.equals("android.resource://rallarel.wallpaper.devil/2131820544")) {
            return "android.resource://rallarel.wallpaper.devil/2131820544";
        }

        File f = new File(uri);
        // An absolute path that still exists is returned as given.
        if (f.exists()) {
            return uri;
        }

        // Otherwise only the file name is kept and looked up in the video folder. For example,
        // "/old/dir/clip.mp4" resolves to files/video/clip.mp4 if that file exists, and to null if
        // it does not.
        String fileName = uri.substring(uri.lastIndexOf('/') + 1);
        f = new File(VideoFileUtils.getVideoDir(context), fileName);
        if (f.exists()) {
            return f.getPath();
        }
        return null;
    }

    public static File getVideoDir(Context context) {
        File dir = new File(context.getFilesDir(), "video");
        if (!dir.exists()) {
            // This creates the folder on first use, and the result of mkdir is not checked.
            dir.mkdir();
        }
        return dir;
    }


    public static List<String> listVideos(Context context) {
        File videoDir = VideoFileUtils.getVideoDir(context);

        File[] files = videoDir.listFiles();
        List<String> filePaths = new ArrayList<>();
        // The built-in entry is added first so that, after the reverse below, it ends up last,
        // following the stored files in reversed listFiles order.
        filePaths.add("android.resource://rallarel.wallpaper.devil/2131820544");
        for (File file : files) {
            filePaths.add(file.getPath());
        }

        Collections.reverse(filePaths);

        return filePaths;
    }

    /**
     * True when a file of the uri's name is stored in the app's video folder.
     */
    public static boolean isInVideoDir(Context context, String uri) {
        return new File(getVideoDir(context), uri.substring(uri.lastIndexOf('/') + 1)).exists();
    }

    public static boolean videoExists(Context context, String uri) {
        return VideoFileUtils.resolveVideoPath(context, uri) != null;
    }

    public static int deleteUnusedVideos(Context context) {
        List<String> files = listVideos(context);
        // The built-in entry is dropped here so it is never passed to deleteFile.
        files.remove("android.resource://rallarel.wallpaper.devil/2131820544");

        // keep the video of the wallpaper that is currently set
        if (IntentHelper.isWallpaperActive(context)) {
            String uri = WallpaperPrefs.getWallpaperUri(context);
            String currentFile = uri.substring(uri.lastIndexOf('/') + 1);
            // Removal is by absolute path, which matches the listed paths because the files
            // directory is absolute.
            files.remove(new File(getVideoDir(context), currentFile).getAbsolutePath());
        }

        for (String file : files) {
            deleteFile(file);
        }

        // This counts every path handed to deleteFile, whether or not the delete succeeded.
        return files.size();
    }
}
