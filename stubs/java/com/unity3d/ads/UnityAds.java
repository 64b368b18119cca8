// Stand-in for the Unity Ads SDK (an ad service that is not rebuilt here); see README.
// It answers as a test-mode ad network: every placement fills once initialised, and a shown ad
// starts and completes at once. Every answer comes through the listeners on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { INITIALIZE_FAILED }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static final Set<String> loaded = new HashSet<>();
    private static boolean initialized;

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        initialize(context, gameId, testMode, null);
    }

    /**
     * gameId and testMode are ignored and initialisation always completes, whereas Unity Ads can
     * report onInitializationFailed.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
                return;
            }
            loaded.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            if (!loaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
