/*
 * Extends DownloadTask to drive a download panel: progress bar, percent text, downloading label
 * and size line inside rootView. startDownload hands the path to DownloadTask; if the video is
 * already stored it shows "Configuring wallpaper..." and runs a timed progress, otherwise it
 * resets to 0%, fetches the remote size in a background task, and either runs the timer when
 * LocalVideoChecker reports the file downloaded or, after 500 ms, has DownloadTask notify its
 * listener on the UI thread. The timer calls finish at 100%. stopDownload clears downloadStarted,
 * cancels the timer, resets the panel and cancels the task, and the timer and delayed refresh
 * check that flag before touching the UI.
 */
package download;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.wallpaper.ui.VideoFileUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.HttpClients;

import rallarel.wallpaper.devil.R;

public class DownloadProgressView extends DownloadTask {

    private ProgressBar progressBar;
    private TextView percentText;
    private TextView downloadingText;
    private TextView sizeText;
    /**
     * True from startDownload until stopDownload; work scheduled before a stop sees false and does
     * nothing.
     */
    private boolean downloadStarted;
    private Context context;
    private View rootView;
    private Timer timer;

    public DownloadProgressView(Context context, DownloadListener listener, View rootView) {
        super(context, listener);

        this.context = context;
        this.rootView = rootView;

        bindViews();
    }

    private void refreshOnUiThread() {
        // runOnUiThread needs a live Activity, so any other or finishing context skips the
        // refresh.
        if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        if (downloadStarted) {
            ((Activity) context).runOnUiThread(this::onUiRefresh);
        }
    }

    private void resetProgress() {
        percentText.setText("0%");
        progressBar.setProgress(0);
        rootView.setVisibility(View.VISIBLE);
    }

    // Advances the progress by 5% every 50 ms and finishes once it reaches 100%.
    private void startTimer() {
        // The task keeps its own reference because stopDownload may null the field while the task
        // still runs.
        Timer timer1 = new Timer();
        this.timer = timer1;
        timer1.schedule(new TimerTask() {
            // Starts at 0 for each new timer, so a restart begins from 0%.
            int p = 0;

            private void showProgress() {
                setProgress(p);
            }

            private void complete() {
                finish();
            }

            @Override
            public void run() {
                // Example: the first tick comes after 500 ms with p=5, then one every 50 ms, so
                // the 20th tick reaches 100 at about 1450 ms; the clamp stops any overshoot.
                p += 5;
                if (p > 100) {
                    p = 100;
                }
                if (downloadStarted && context != null) {
                    ((Activity) context).runOnUiThread(this::showProgress);
                }
                if (p >= 100) {
                    // Cancels its own Timer, as stopDownload may have nulled the field already.
                    timer1.cancel();
                    if (downloadStarted && context != null) {
                        ((Activity) context).runOnUiThread(this::complete);
                    }
                }
            }
        }, 500, 50);
    }

    private void bindViews() {
        progressBar = rootView.findViewById(R.id.view_download_wallpaper_progressbar);
        percentText = rootView.findViewById(R.id.view_download_wallpaper_percents);
        sizeText = rootView.findViewById(R.id.view_download_wallpaper_mb);
        downloadingText = rootView.findViewById(R.id.view_download_wallpaper_downloading);
    }

    private void onUiRefresh() {
        notifyListener();
    }

    public void hideProgress() {
        percentText.setText("0%");
        progressBar.setProgress(0);
        rootView.setVisibility(View.GONE);
    }

    public void stopDownload() {
        downloadStarted = false;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        // After a stop the panel is left visible at 0%, ready for the next startDownload.
        resetProgress();
        super.cancelTask();
    }

    @Override
    public void setProgress(int percents) {
        percentText.setText(percents + "%");
        progressBar.setProgress(percents);
    }

    @Override
    public void startDownload(String path) {
        super.startDownload(path);
        downloadStarted = true;
        // A stored video needs no size line and no real download, only the timed progress.
        if (VideoFileUtils.videoExists(context, path)) {
            sizeText.setVisibility(View.GONE);
            downloadingText.setText("Configuring wallpaper...");
            startTimer();
        } else {
            percentText.setText("0%");
            progressBar.setProgress(0);
            // The size lookup runs in parallel and fills the size line only when a positive length
            // comes back.
            new DownloadSizeTask().execute(path);
            if (LocalVideoChecker.isDownloaded(context, path)) {
                startTimer();
            } else {
                // Handler() binds to the calling thread's looper, so this assumes startDownload
                // runs on a thread with one, as from onResume.
                new Handler().postDelayed(this::refreshOnUiThread, 500);
            }
        }
    }

    @Override
    public void setSize(String size) {
        sizeText.setText("Size: " + size);
    }

    private class DownloadSizeTask extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            try {
                String url = strings[0];
                HttpURLConnection c;

                URL u = new URL(url);
                c = (HttpURLConnection) u.openConnection();
                // The header value is the app User-Agent prefixed with "URL: ".
                c.setRequestProperty("User-Agent", "URL: " + HttpClients.getUserAgent());
                c.setRequestProperty("Accept-Encoding", "identity");

                // getContentLength opens the connection and returns -1 when the server gives no
                // length, which onPostExecute ignores.
                int length = c.getContentLength();
                c.disconnect();
                return length;
            } catch (IOException e) {
                e.printStackTrace();
                // Zero on failure leaves the size line unchanged.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result > 0) {
                sizeText.setText("Size: " + VideoFileUtils.formatBytes(result));
            }
        }
    }
}
