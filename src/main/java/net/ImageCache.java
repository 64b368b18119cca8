package net;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoded images kept as files in the app's storage, by the file name at the end of their URL, so
 * they survive restarts.
 */
public class ImageCache {

    private static File getFile(Context context, String url) {
        File dir = new File(context.getFilesDir(), "images");
        // The folder is created on every lookup, so callers never meet a missing directory.
        dir.mkdirs();
        // Named by the URL's tail only, so two URLs ending in the same file name share one file.
        return new File(dir, url.substring(url.lastIndexOf('/') + 1));
    }

    public static boolean isCached(Context context, String url) {
        return getFile(context, url).exists();
    }

    public static String getCachedPath(Context context, String url) {
        return getFile(context, url).getPath();
    }

    public static void saveBitmap(Context context, String url, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(getFile(context, url))) {
            // Always JPEG at quality 90, whatever the URL's extension; any transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the image into the image loader's own caches ahead of its first display.
     */
    public static void preload(Context context, String url) {
        Glide.with(context).load(url).preload();
    }
}
