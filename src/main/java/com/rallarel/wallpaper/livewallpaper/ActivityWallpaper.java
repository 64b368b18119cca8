/*
 * Preview screen for one wallpaper named by the "u1" to "u3" extras. It shows a video frame
 * through Glide until a downloaded video plays over it. Each resume refreshes the button,
 * registers a connectivity receiver when the video is not local, and starts the download;
 * onDownloadComplete creates the player. The button becomes Set Wallpaper or Your Wallpaper once a
 * local video path resolves, and otherwise Unlock, which spends a key through UnlockTask.
 * onUnlocked uses a credit, may ask for notification permission and refreshes the button. onPause
 * undoes the resume work.
 */
package com.rallarel.wallpaper.livewallpaper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.rallarel.wallpaper.gallery.ActivityGallery;

import app.wallpaper.VideoWallpaperPlayer;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.CreditManager;
import app.wallpaper3.WallpaperPrefs;
import app.launcher.BannerController;
import app.launcher.KeyController;
import download.DownloadProgressView;
import download.DownloadTask;
import download.LocalVideoChecker;
import download.UnlockTask;
import com.bumptech.glide.Glide;

import rallarel.wallpaper.devil.R;

public class ActivityWallpaper extends AppCompatActivity implements DownloadTask.DownloadListener, UnlockTask.WallpaperDownloadListener
{
    private DownloadProgressView downloadController;
    private KeyController keyController;
    private BannerController bannerController;
    private RelativeLayout setWallpaperButton;
    private ImageView previewImage;
    private TextView primaryLabel;
    private TextView secondaryLabel;
    private TextView tertiaryLabel;

    /**
     * Once a local video resolves, all three are overwritten with its path, so later download and
     * button steps use the local file.
     */
    private String thumbnailUrl, previewUrl, wallpaperId;
    private BroadcastReceiver connectivityReceiver;
    private LinearLayout noInternetLayout;
    /**
     * Request code passed with the notification permission request in onUnlocked.
     */
    private int permissionRequestCode = 2115;
    /**
     * Non-null only between a completed download and the next pause.
     */
    private VideoPlayer videoPlayer;

    private void bindViews()
    {
        noInternetLayout = (LinearLayout) findViewById(R.id.activity_wallpaper_no_internet);
        keyController = new KeyController(this, (RelativeLayout) findViewById(R.id.activity_wallpaper_key));
        previewImage = (ImageView) findViewById(R.id.activity_wallpaper_iv);
        setWallpaperButton = (RelativeLayout) findViewById(R.id.activity_wallpaper_setwallpaper);
        primaryLabel = (TextView) findViewById(R.id.activity_wallpaper_setwallpaper_tv);
        secondaryLabel = (TextView) findViewById(R.id.activity_wallpaper_setwallpaper_tv1);
        tertiaryLabel = (TextView) findViewById(R.id.activity_wallpaper_setwallpaper_tv2);
        thumbnailUrl = getIntent().getStringExtra("u1");
        previewUrl = getIntent().getStringExtra("u2");
        wallpaperId = getIntent().getStringExtra("u3");
    }

    private void setupViews()
    {
        // When the device reports neither a permanent menu key nor a back key, the button's bottom
        // margin grows by half, for example from 40 px to 60 px. The cast requires the button's
        // parent to be a FrameLayout.
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey)
        {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) setWallpaperButton.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, (int) (lp.bottomMargin * 1.5f));
            setWallpaperButton.setLayoutParams(lp);
        }

        downloadController = new DownloadProgressView(this, this, findViewById(R.id.activity_wallpaper_info_download_wallpaper));
        bannerController = new BannerController(this);
        // frame(500L) picks the video frame at 500 microseconds. DATA caches the original fetched
        // data, and the crossfade lasts 1000 ms.
        Glide.with(this).load(previewUrl).apply(new RequestOptions().frame(500L)).diskCacheStrategy(DiskCacheStrategy.DATA).transition(DrawableTransitionOptions
                .withCrossFade(1000)).into(previewImage);
    }

    private void updateButtonState()
    {

        // A non-null path means the video is available locally; the path is resolved again below
        // rather than reused.
        if (VideoFileUtils.resolveVideoPath(this, wallpaperId) != null)
        {
            String resolvedPath = VideoFileUtils.resolveVideoPath(this, wallpaperId);
            wallpaperId = resolvedPath;
            thumbnailUrl = resolvedPath;
            previewUrl = resolvedPath;

            bannerController.initWithSource(resolvedPath);
            String activeWallpaper = WallpaperPrefs.getWallpaperUri(this);
            // "Your Wallpaper" appears only when the live wallpaper is active and its stored URI
            // equals this resolved path.
            if (IntentHelper.isWallpaperActive(this)
                    && activeWallpaper.equals(wallpaperId))
            {
                primaryLabel.setText("Your Wallpaper");
                secondaryLabel.setText("");
                tertiaryLabel.setText("");
            }
            else
            {
                primaryLabel.setText("Set Wallpaper");
                secondaryLabel.setText("");
                tertiaryLabel.setText(" - Ad");
                // An eight-digit colour is read as AARRGGBB, giving a half-transparent grey; text
                // size 12 is in sp.
                tertiaryLabel.setTextColor(Color.parseColor("#80808080"));
                tertiaryLabel.setTextSize(12);
            }
            setWallpaperButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {


                    // Each tap shows the interstitial, refreshes the labels and takes 10 from the
                    // shared counter; for example, 8 becomes -2.
                    if (bannerController != null)
                    {
                        bannerController.showInterstitial();
                    }
                    updateButtonState();
                    ActivityGallery.creditCount -= 10;
                }
            });
        }
        else
        {
            // Built again on every refresh. Taps are ignored while it runs, and with fewer than
            // one key the key prompt opens instead.
            final UnlockTask unlockTask = new UnlockTask(this, this, wallpaperId);
            primaryLabel.setText("Unlock");
            secondaryLabel.setText("\uD83D\uDD13");
            tertiaryLabel.setText("(-1\uD83D\uDD11)");
            setWallpaperButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (unlockTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        if (CreditManager.getKeys(getApplicationContext()) < 1)
                        {

                            keyController.show();
                        }
                        else
                        {
                            unlockTask.execute();
                        }
                    }
                }
            });
        }

    }

    private void registerConnectivity()
    {
        // Returns without a receiver for this one fixed resource URI and for ids whose video
        // already exists, so the banner keeps its layout state.
        if (this.wallpaperId.equals("android.resource://rallarel.wallpaper.devil/2131820544"))
        {
            return;
        }
        else if (VideoFileUtils.videoExists(this, wallpaperId))
        {
            return;
        }
        else
        {
            this.connectivityReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    if (IntentHelper.isNetworkAvailable(context))
                    {
                        ActivityWallpaper.this.setInternetAvailable(true);
                    }
                    else
                    {
                        ActivityWallpaper.this.setInternetAvailable(false);
                    }
                }
            };
            // The field stays non-null while registered; onPause unregisters it and clears it.
            registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Calling destroy through the subclass shows the preview image again before the player is torn
     * down.
     */
    private void stopVideoPlayer()
    {
        if (videoPlayer == null)
        {
            return;
        }
        videoPlayer.destroy();
        videoPlayer = null;
    }

    @Override
    public void onUnlockFailed()
    {
    }

    @Override
    public void onUnlocked()
    {
        Toast.makeText(this, "Wallpaper Unlocked", Toast.LENGTH_LONG).show();
        // Takes one credit after a successful unlock.
        CreditManager.useCredits(this, 1);
        // On API 33 and above, notification permission is requested only when notifications are
        // off and the permission has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !getSystemService(NotificationManager.class).areNotificationsEnabled() && ContextCompat.checkSelfPermission(this,
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, this.permissionRequestCode);
        }
        // Refreshes the button so it switches to Set Wallpaper if the video now resolves locally.
        updateButtonState();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        bindViews();
        setupViews();
    }

    protected void onDestroy()
    {
        LocalVideoChecker.release(this);
        if (this.bannerController != null)
        {
            this.bannerController.release();
        }
        super.onDestroy();
    }

    public void onPause()
    {
        // Matches startDownload in onResume, so each resume starts a fresh download.
        this.downloadController.stopDownload();
        stopVideoPlayer();
        if (this.connectivityReceiver != null)
        {
            try
            {
                unregisterReceiver(this.connectivityReceiver);
                // Cleared only after a successful unregister; if it throws, the next
                // registerConnectivity overwrites the field.
                this.connectivityReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        this.keyController.release();
        if (this.bannerController != null)
        {
            this.bannerController.hideLoading();
        }
        super.onPause();
    }

    public void onResume()
    {
        // Runs before startDownload so that wallpaperId may already hold the resolved local path.
        updateButtonState();
        registerConnectivity();
        // Adds one to the shared counter on every resume.
        ActivityGallery.creditCount++;
        this.keyController.onStart();
        this.downloadController.startDownload(this.wallpaperId);
        super.onResume();
    }

    @Override
    public void onDownloadComplete(String destVideoUri)
    {
        // A new player is created for each completed download; onPause destroys it through
        // stopVideoPlayer.
        this.videoPlayer = new VideoPlayer(this, (PlayerView) findViewById(R.id.activity_wallpaper_sv));
        this.videoPlayer.setWallpaper(destVideoUri);
    }

    public void setInternetAvailable(boolean available)
    {
        if (this.noInternetLayout != null)
        {
            if (available)
            {
                this.noInternetLayout.setVisibility(View.GONE);
            }
            else
            {
                this.noInternetLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ties player events to this screen: playback hides the preview and progress, errors hide the
     * progress, and teardown restores the preview.
     */
    private class VideoPlayer extends VideoWallpaperPlayer
    {
        public VideoPlayer(Context context, PlayerView playerView)
        {
            super(context, playerView);
        }

        @Override
        public void onPlayerError()
        {
            super.onPlayerError();
            ActivityWallpaper.this.downloadController.hideProgress();
        }

        @Override
        public void destroy()
        {
            ActivityWallpaper.this.previewImage.setVisibility(View.VISIBLE);
            super.destroy();
        }

        @Override
        public void onPlay()
        {
            ActivityWallpaper.this.previewImage.setVisibility(View.GONE);
            ActivityWallpaper.this.downloadController.hideProgress();
            // Adds two to the shared counter each time playback starts.
            ActivityGallery.creditCount+=2;
        }
    }
}
