package download;

import android.content.Context;

/**
 * A wallpaper video being made ready to play; the listener hears once it is.
 */
public abstract class DownloadTask {

    public interface DownloadListener {
        void onDownloadComplete(String path);
    }

    private final DownloadListener listener;
    private String path;

    public DownloadTask(Context context, DownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(String path) {
        this.path = path;
    }

    /**
     * A cancelled task tells its listener nothing.
     */
    public void cancelTask() {
        path = null;
    }

    protected void notifyListener() {
        // A null path means the task was never started, was cancelled or has already finished;
        // then nothing is sent.
        if (path != null) {
            listener.onDownloadComplete(path);
        }
    }

    /**
     * Tells the listener, once, that the video is ready.
     */
    protected void finish() {
        notifyListener();
        // Cleared after notifying, so a second finish stays silent.
        path = null;
    }

    public abstract void setProgress(int percents);

    public abstract void setSize(String size);
}
