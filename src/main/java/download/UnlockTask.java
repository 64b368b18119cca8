/*
 * Copies one video into the app's video folder on a background thread, then reports to the
 * listener on the main thread. Bytes stream through a CacheDataSource, so a video already in
 * LocalVideoChecker's cache is copied from disk and anything else is fetched with OkHttp. The
 * stored file name is the URL's last path segment.
 */
package download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import app.wallpaper.ui.VideoFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.HttpClients;

/**
 * Stores a wallpaper video in the app's video folder under its file name, read from the video
 * cache where it is there and from the network otherwise.
 */
public class UnlockTask extends AsyncTask<Void, Void, Boolean> {

    public interface WallpaperDownloadListener {
        void onUnlocked();

        void onUnlockFailed();
    }

    private final Context context;
    private final WallpaperDownloadListener listener;
    private final String url;

    public UnlockTask(Context context, WallpaperDownloadListener listener, String url) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // For example, a URL ending in /videos/ember_02.mp4 gives ember_02.mp4; a URL with no
        // slash gives the whole string, since lastIndexOf returns -1.
        String name = url.substring(url.lastIndexOf('/') + 1);
        // Written beside the folder first, so a broken download never lists as a wallpaper.
        File part = new File(context.getCacheDir(), name + ".part");
        DataSource source = new CacheDataSource(LocalVideoChecker.getCache(context),
                new OkHttpDataSource.Factory(HttpClients.createLongTimeoutClient()).createDataSource());
        try (OutputStream out = new FileOutputStream(part)) {
            source.open(new DataSpec(Uri.parse(url)));
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Each read gives the number of bytes filled, at most 64 KiB, until it returns
            // RESULT_END_OF_INPUT.
            while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed so a later try starts from an empty file.
            part.delete();
            return false;
        } finally {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The task succeeds only if the finished file moves into the video folder.
        return part.renameTo(new File(VideoFileUtils.getVideoDir(context), name));
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        if (stored) {
            listener.onUnlocked();
        } else {
            listener.onUnlockFailed();
        }
    }
}
