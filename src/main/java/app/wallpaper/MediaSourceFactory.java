/*
 * Builds Media3 sources for the wallpaper players. Remote URIs go through a CacheDataSource over
 * the shared video cache from LocalVideoChecker and are fetched with OkHttp on its long-timeout
 * client. Other URIs are read with DefaultDataSource straight from the device.
 */
package app.wallpaper;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import download.LocalVideoChecker;

import net.HttpClients;

/**
 * Media sources for the wallpaper players: remote videos stream through the video cache, local
 * files and the bundled raw video are read directly.
 */
public class MediaSourceFactory {

    /**
     * Reads hit the shared cache first. On a miss, the request goes upstream through
     * DefaultDataSource, which hands network URIs to OkHttp, and the fetched bytes fill the cache.
     */
    private static DataSource.Factory createCachedFactory(Context context) {
        return new CacheDataSource.Factory()
                .setCache(LocalVideoChecker.getCache(context))
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context,
                        new OkHttpDataSource.Factory(HttpClients.createLongTimeoutClient())));
    }

    public static MediaSource.Factory createDataSourceFactory(Context context) {
        return new DefaultMediaSourceFactory(createCachedFactory(context));
    }

    public static MediaSource createSource(Context context, String uri) {
        // Any URI starting with http, https included, goes through the cache. File and
        // android.resource URIs skip it.
        DataSource.Factory factory = uri.startsWith("http") ? createCachedFactory(context) : new DefaultDataSource.Factory(context);
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * The bundled video, "android.resource://rallarel.wallpaper.devil/2131820544".
     */
    public static MediaSource createDefaultSource(Context context, String uri) {
        // Takes the same path as createSource: the bundled resource URI does not start with http,
        // so it is read directly.
        return createSource(context, uri);
    }
}
