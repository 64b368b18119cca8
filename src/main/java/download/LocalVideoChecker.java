package download;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import app.wallpaper.ui.IntentHelper;

import java.io.File;

/**
 * The video cache that streamed wallpaper videos fill, in the app's cache folder. One instance
 * holds the folder until release.
 */
public class LocalVideoChecker {

    /**
     * 256 MiB, which is 268,435,456 bytes; above this the least recently used data is evicted.
     */
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    private static SimpleCache cache;

    public static synchronized Cache getCache(Context context) {
        // SimpleCache allows one instance per folder, so all players and downloads share this one.
        // It must be released before another is opened.
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir(), "video"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    new StandaloneDatabaseProvider(context.getApplicationContext()));
        }
        return cache;
    }

    /**
     * True when the whole video at url is in the cache.
     */
    public static boolean isDownloaded(Context context, String url) {
        Cache videoCache = getCache(context);
        // An unknown length is negative, so a video whose length was never recorded counts as not
        // downloaded.
        long length = ContentMetadata.getContentLength(videoCache.getContentMetadata(url));
        return length > 0 && videoCache.isCached(url, 0, length);
    }

    /**
     * True when the video can play: cached whole, or the network is up.
     */
    public static boolean isAvailable(Context context, String url) {
        return isDownloaded(context, url) || IntentHelper.isNetworkAvailable(context);
    }

    public static synchronized void release(Context context) {
        // After release, the next getCache opens a fresh instance on the same folder.
        if (cache != null) {
            cache.release();
            cache = null;
        }
    }
}
