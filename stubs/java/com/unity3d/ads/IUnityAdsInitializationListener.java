// Stand-in for the Unity Ads SDK (an ad service that is not rebuilt here); see README.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
