/*
 * Shows the first wallpaper of the "l1" list blurred and full screen, initializes Unity Ads and
 * resets the new-wallpaper notifier. After 1500 ms in the started state, it opens ActivityOpen
 * with the same list and finishes itself. The delayed launch is posted in onResume and removed in
 * onPause, so each return to the screen waits the full delay again. startOpenActivity passes the
 * background view as a shared element for the transition.
 */
package com.rallarel.wallpaper.open;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;

import app.wallpaper.NewWallpaperNotifier;

import app.wallpaper3.WallpaperPrefs;

import catalog.CatalogPayloads;

import com.rallarel.wallpaper.MyAplication;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.BlurTransformation;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import rallarel.wallpaper.devil.R;

public class ActivityOpenLoading extends AppCompatActivity {
    private ImageView background;
    private List<String> wallpapers;
    private Handler handler;
    /**
     * Delay in milliseconds before ActivityOpen is launched.
     */
    private final int launchDelay = 1500;

    /**
     * Lays the content out behind the bars and hides both the status bar and the navigation bar in
     * sticky immersive mode.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Clears the pending callback first, so a launch that is still posted cannot open ActivityOpen
     * a second time. The list is copied into a new ArrayList for the "l1" extra.
     */
    private void startOpenActivity() {
        cancelPendingLaunch();
        Intent intent = new Intent(this, ActivityOpen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("l1", new ArrayList<>(this.wallpapers));
        String transitionName = ViewCompat.getTransitionName(this.background);
        // The scene transition is keyed by the background's transition name. finish() then removes
        // this screen.
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, this.background, transitionName).toBundle());
        finish();
    }

    private void scheduleLaunch() {
        this.handler = new Handler();
        // The Handler is created on the thread that calls onResume. The callback checks the
        // lifecycle itself rather than launching directly.
        this.handler.postDelayed(() -> {
            launchIfStarted();
        }, launchDelay);
    }

    private void cancelPendingLaunch() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * The posted callback can fire after the screen has started finishing or has stopped. In
     * either case it does nothing.
     */
    private void launchIfStarted() {
        if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startOpenActivity();
        }
    }

    /**
     * Empty, so Back cannot close the loading screen.
     */
    public void onBackPressed() {
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        this.wallpapers = extras.getStringArrayList("l1");
        // A missing, null or empty list finishes the screen before any layout or ad setup.
        if (this.wallpapers == null || this.wallpapers.size() < 1) {
            finish();
            return;
        }
        UnityAds.initialize(getApplicationContext(), getString(R.string.unity_ads), MyAplication.testMode);
        setContentView(R.layout.activity_open_loading);
        this.background = (ImageView) findViewById(R.id.activity_open_loading_background);
        Glide.with(this).load(CatalogPayloads.getImageDir(this) + this.wallpapers.get(0) + ".webp").transition(DrawableTransitionOptions.withCrossFade(500)).transform(new BlurTransformation(50, 10)).into(this.background);
        hideSystemUi();
        // Resets the notification state: WallpaperPrefs gets a new next-notify delay, the posted
        // notification is cancelled and the notifier's attempt count goes back to zero.
        WallpaperPrefs.setNextNotifyDelay(this, 2520);
        NewWallpaperNotifier.cancelNotification(this);
        NewWallpaperNotifier.attemptCount = 0;
    }

    protected void onDestroy() {
        super.onDestroy();
        finishAffinity();
    }

    /**
     * Keys other than Back return false, so they are left unhandled here. Back reaches super,
     * which ends in the empty onBackPressed.
     */
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(i, keyEvent);
    }

    protected void onPause() {
        cancelPendingLaunch();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        scheduleLaunch();
    }
}
