/*
 * One page of the open-wallpaper screen: shows a still image, then a video preview, and reports
 * each state change to the parent as a fragment result under ActivityOpen.RESULT_REQUEST_KEY,
 * tagged with this page's position. Arguments "fo0" (position) and "fo1" (name) fix the image and
 * video paths. onResume starts DownloadProgressView for the video path and reports
 * LOADING_WALLPAPER; when onDownloadComplete fires, a VideoPreviewPlayer plays the file and its
 * onPlay reports SET_WALLPAPER or GOT_WALLPAPER. A REFRESH_KEY result naming this position starts
 * an UnlockTask whose success reports SET_WALLPAPER and spends a credit; onPause stops the
 * progress view and releases the player.
 */
package com.rallarel.wallpaper.open;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.media3.ui.PlayerView;

import app.wallpaper.VideoWallpaperPlayer;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.CreditManager;
import catalog.CatalogPayloads;
import download.DownloadProgressView;
import download.DownloadTask;
import download.LocalVideoChecker;
import download.UnlockTask;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.Glide;
import rallarel.wallpaper.devil.R;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class WallpaperItemFragment extends Fragment implements FragmentResultListener, DownloadTask.DownloadListener, UnlockTask.WallpaperDownloadListener {

    private String wallpaperPath;
    private String videoPath;
    /**
     * Read from "fo0" in onCreate and left at 0 without arguments; it both filters unlock requests
     * and tags every result sent to the parent.
     */
    private int position;
    private DownloadProgressView progressView;
    /**
     * Set in onFragmentResult and cleared by either unlock callback, so a non-null running task
     * blocks a second start.
     */
    private UnlockTask downloadTask;
    /**
     * Null whenever no preview exists; replaced on each completed download and cleared in
     * releaseVideo.
     */
    private VideoPreviewPlayer videoPlayer;
    private PlayerView videoView;
    private ImageView backgroundView;

    /**
     * The parent sends a result under this key with POSITION_KEY set to ask one page to unlock its
     * wallpaper.
     */
    public static String REFRESH_KEY = "aof_rk";
    public static String POSITION_KEY = "aof_kp";

    private class VideoPreviewPlayer extends VideoWallpaperPlayer {

        public VideoPreviewPlayer(Context context, PlayerView videoView) {
            super(context, videoView);
        }

        @Override
        public void destroy() {
            super.destroy();
            // Showing the still image again keeps the page from going blank once the player is
            // torn down, including before a replacement player in onDownloadComplete.
            backgroundView.setVisibility(View.VISIBLE);
        }

        /**
         * Called once playback starts: hides the still image and progress and reports the state
         * for this position, SET_WALLPAPER when the video file is stored, else GOT_WALLPAPER (the
         * video plays, so it can be unlocked).
         */
        @Override
        public void onPlay() {
            backgroundView.setVisibility(View.GONE);
            progressView.hideProgress();

            Bundle result = new Bundle();
            result.putInt(ActivityOpen.RESULT_POSITION_KEY, position);
            if (VideoFileUtils.videoExists(WallpaperItemFragment.this.getContext(), videoPath)) {
                result.putSerializable(ActivityOpen.RESULT_STATE_KEY, ActivityOpen.WallpaperState.SET_WALLPAPER);
            } else {
                result.putSerializable(ActivityOpen.RESULT_STATE_KEY, ActivityOpen.WallpaperState.GOT_WALLPAPER);
            }
            WallpaperItemFragment.this.getParentFragmentManager().setFragmentResult(ActivityOpen.RESULT_REQUEST_KEY, result);
        }
    }

    private void loadBackground() {
        loadImage(getContext(), wallpaperPath, backgroundView);
    }

    private void bindViews(View v) {
        // Both paths come from the same "fo1" name, e.g. name "abc" gives the image dir plus
        // "abc.webp" and the video dir plus "abc.mp4", so image and video stay paired.
        wallpaperPath = CatalogPayloads.getImageDir(getContext()) + getArguments().getString("fo1") + ".webp";
        videoPath = CatalogPayloads.getVideoDir(getContext()) + getArguments().getString("fo1") + ".mp4";

        videoView = v.findViewById(R.id.activity_open_item_video);
        backgroundView = v.findViewById(R.id.activity_open_item_background);
        progressView = new DownloadProgressView(getContext(), this, v.findViewById(R.id.activity_open_item_background_download_wallpaper));
    }

    public static void loadImage(Context context, String url, ImageView view) {
        Glide.with(context)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(view);
    }

    public static WallpaperItemFragment newInstance(int position, String name) {
        WallpaperItemFragment fragment = new WallpaperItemFragment();
        Bundle args = new Bundle();
        args.putInt("fo0", position);
        args.putString("fo1", name);
        fragment.setArguments(args);
        return fragment;
    }

    private void releaseVideo() {
        if (videoPlayer == null) {
            return;
        }
        // Returns at once when there is no player, so repeated pauses are harmless; otherwise
        // nulls the field so onDownloadComplete starts fresh.
        LocalVideoChecker.release(getContext());
        videoPlayer.destroy();
        videoPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the progress timer and download before dropping the preview, so a hidden page
        // keeps neither running.
        progressView.stopDownload();
        releaseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the download or configuring progress for the same video path, since
        // onPause stopped it.
        progressView.startDownload(videoPath);

        // Registered with this fragment as lifecycle owner, so results are delivered only while it
        // is at least started.
        getParentFragmentManager().setFragmentResultListener(REFRESH_KEY, this, this::onFragmentResult);

        Bundle result = new Bundle();
        result.putInt(ActivityOpen.RESULT_POSITION_KEY, position);
        // Tells the parent this page is loading again, before onPlay later reports a ready state.
        result.putSerializable(ActivityOpen.RESULT_STATE_KEY, ActivityOpen.WallpaperState.LOADING_WALLPAPER);
        getParentFragmentManager().setFragmentResult(ActivityOpen.RESULT_REQUEST_KEY, result);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        loadBackground();
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle bundle) {
        // Results lacking a position or naming another page are ignored, as the request key is
        // shared by all pages.
        if (!bundle.containsKey(POSITION_KEY)) {
            return;
        }

        if (bundle.getInt(POSITION_KEY) != position) {
            return;
        }

        // A new task starts only when none is running, so a repeated request cannot start a second.
        if (downloadTask == null || downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
            downloadTask = new UnlockTask(getContext(), this, videoPath);
            downloadTask.execute();
        }
    }

    @Override
    public void onUnlocked() {
        // Cancelling and nulling the task lets a later refresh request start a new unlock.
        downloadTask.cancel(true);
        downloadTask = null;

        Bundle result = new Bundle();
        result.putInt(ActivityOpen.RESULT_POSITION_KEY, position);
        result.putSerializable(ActivityOpen.RESULT_STATE_KEY, ActivityOpen.WallpaperState.SET_WALLPAPER);
        getParentFragmentManager().setFragmentResult(ActivityOpen.RESULT_REQUEST_KEY, result);
        // One key is spent for each unlocked wallpaper.
        CreditManager.useCredits(getContext(), 1);
    }

    @Override
    public void onUnlockFailed() {
        downloadTask.cancel(true);
        downloadTask = null;
    }

    @Override
    public void onDownloadComplete(String path) {
        if (videoPlayer != null) {
            // The old player is destroyed first so only one player drives the video view; its
            // destroy shows the still image until the new one plays.
            videoPlayer.destroy();
        }
        videoPlayer = new VideoPreviewPlayer(getContext(), videoView);
        videoPlayer.setWallpaper(videoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the position stays 0.
            position = getArguments().getInt("fo0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here, because the fragment manager adds it to the container.
        return inflater.inflate(R.layout.activity_open_item, container, false);
    }
}
