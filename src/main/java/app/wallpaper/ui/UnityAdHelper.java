/*
 * Wraps Unity Ads for one placement. The constructor starts SDK initialization, loadAd requests an
 * ad once the SDK is initialized, and showAd displays it. Readiness and completion are reported to
 * an AdCallback. Three flags carry state between these calls and the SDK callbacks, so a load
 * requested before initialization finishes is replayed from onInitializationComplete.
 */
package app.wallpaper.ui;

import android.app.Activity;

import com.rallarel.wallpaper.MyAplication;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import rallarel.wallpaper.devil.R;

public class UnityAdHelper implements IUnityAdsLoadListener, IUnityAdsShowListener, IUnityAdsInitializationListener {
    private boolean adLoaded;
    private boolean showRequested;
    private boolean initialized;

    private Activity activity;
    private String placementId;
    private AdCallback callback;

    public UnityAdHelper(Activity activity, String placementId, AdCallback callback) {
        this.activity = activity;
        this.placementId = placementId;
        this.callback = callback;
        UnityAds.initialize(activity, activity.getResources().getString(R.string.unity_ads), MyAplication.testMode, this);
    }

    public void loadAd() {
        // This is recorded even when the SDK is not ready, so onInitializationComplete can start
        // the load later.
        showRequested = true;

        if (!initialized) {
            return;
        }

        // An ad that is already loaded is not requested again. The flag is cleared after a
        // completed show or any failure.
        if (adLoaded) {
            return;
        }

        adLoaded = false;
        UnityAds.load(placementId, this);
    }

    public void showAd() {
        if (activity != null && !activity.isFinishing()) {
            if (!adLoaded) {
                loadAd();
            }

            // This runs whether or not the load above has finished, and the outcome arrives
            // through the show callbacks.
            UnityAds.show(activity, placementId, this);
        }
    }

    @Override
    public void onInitializationComplete() {
        initialized = true;
        if (showRequested) {
            // This replays a load that was requested before initialization completed.
            loadAd();
        }
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        initialized = false;
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        adLoaded = true;
        callback.onAdReady();
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        adLoaded = false;
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        adLoaded = false;
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {

    }

    @Override
    public void onUnityAdsShowClick(String placementId) {

    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // Clearing the flag makes the next showAd load a fresh ad.
        adLoaded = false;
        callback.onAdCompleted();
    }

    public interface AdCallback {
        void onAdCompleted();

        void onAdReady();
    }
}
