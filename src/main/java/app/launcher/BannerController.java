/*
 * Shows a UnityAds interstitial before applying or announcing a live wallpaper, with a loading
 * dialog and a timeout fallback. initWithSource stores the source name and initializes the SDK,
 * whose completion callback loads the ad. showInterstitial writes the source to WallpaperPrefs,
 * marks a show as requested and puts up the dialog. The ad is shown at once if it has loaded,
 * otherwise from the load callback while the request is still pending. When the ad finishes, fails
 * to show, or the 3-second timeout fires, openWallpaper cancels the timeout and dialog and runs
 * the wallpaper step. The flags adLoaded, adLoadFailed and showRequested are shared between these
 * callbacks.
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.rallarel.wallpaper.MyAplication;
import com.rallarel.wallpaper.engine.LWPService;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import app.wallpaper.ui.IntentHelper;

import app.wallpaper3.WallpaperPrefs;

import rallarel.wallpaper.devil.R;

/**
 * With finishOnCompletion true the wallpaper step sends the task back and finishes the activity
 * instead of setting the wallpaper.
 */
public class BannerController {
    private final String adPlacement = "OpenLWP";
    private boolean adLoaded;
    private String sourceName;
    /**
     * Lets the load callback show an ad that was requested before it loaded; the timeout clears
     * it, so a late load does not show.
     */
    private boolean showRequested;
    private Activity activity;
    private boolean adLoadFailed;
    private boolean finishOnCompletion;
    private ProgressDialog loadingDialog;
    private Handler timeoutHandler;

    public BannerController(Activity activity) {
        this(activity, false);
    }

    public BannerController(Activity activity, boolean finishOnCompletion) {
        this.activity = activity;
        this.finishOnCompletion = finishOnCompletion;
    }

    /**
     * IllegalArgumentException from dismiss is printed and swallowed, so closing the dialog never
     * aborts the caller.
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Flags are reset before each initialization, and the ad load starts only after initialization
     * succeeds. On failure nothing loads, so only the timeout path opens the wallpaper.
     */
    private void initAds() {
        adLoadFailed = false;
        adLoaded = false;
        showRequested = false;

        {
            UnityAds.initialize(activity, activity.getResources().getString(R.string.unity_ads), MyAplication.testMode, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    requestAd();
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                }
            });
        }
    }

    /**
     * Sets the next-notify delay in WallpaperPrefs to 2520, then either finishes the activity,
     * shows a toast if this app's wallpaper is already active, or launches the live-wallpaper
     * setup for LWPService.
     */
    private void openWallpaper() {
        // Clearing the timeout first keeps it from calling this method a second time after the ad
        // has ended.
        cancelPending();

        WallpaperPrefs.setNextNotifyDelay(activity, 2520);

        if (finishOnCompletion) {
            if (activity != null && !activity.isFinishing()) {
                activity.moveTaskToBack(true);
                activity.finish();
            }
        } else if (IntentHelper.isWallpaperActive(activity)) {
            Toast.makeText(activity, "New Live Wallpaper!", Toast.LENGTH_LONG).show();
        } else {
            IntentHelper.setLiveWallpaper(activity, new ComponentName(activity, LWPService.class));
        }
    }


    /**
     * Either outcome only updates flags; a failed load is retried by the next showAd call.
     */
    private void requestAd() {
        {
            UnityAds.load(adPlacement, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    adLoaded = true;
                    if (showRequested) {
                        showAd();
                    }
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    adLoadFailed = true;
                }
            });
        }
    }

    private void cancelPending() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = null;
        dismissDialog();
    }

    /**
     * showRequested is set before the adLoaded check, so an ad that loads later is shown from the
     * load callback.
     */
    private void showAd() {
        if (adLoadFailed) {
            adLoadFailed = false;
            requestAd();
        }

        showRequested = true;

        if (!adLoaded) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        IUnityAdsShowListener listener = new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                // Failing to show still leads to the wallpaper step.
                openWallpaper();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                openWallpaper();
            }
        };


        {
            UnityAds.show(activity, adPlacement, listener);
        }
    }

    public void release() {
        cancelPending();
    }

    public void hideLoading() {
        dismissDialog();
    }

    /**
     * Must run before showInterstitial, which writes the stored source name to WallpaperPrefs.
     */
    public void initWithSource(String sourceName) {
        this.sourceName = sourceName;
        initAds();
    }

    public void showInterstitial() {
        WallpaperPrefs.setWallpaperUri(activity, sourceName);
        showAd();
        // A repeated call while the dialog is up neither makes a second dialog nor starts a second
        // timeout.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = ProgressDialog.show(activity, "", "Loading... Please wait...", true, false);

        // Open the wallpaper anyway if the ad has not taken over after the timeout
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                showRequested = false;
                // The wallpaper step runs from the timeout only if the activity's root view
                // reports itself shown.
                if (activity.getWindow().getDecorView().getRootView().isShown()) {
                    openWallpaper();
                }
            }
        }, 3000L);
    }
}
