/*
 * Runs a dialog where the user earns keys, counted by CreditManager. A key comes from watching an
 * ad or, once each, from sharing or rating the app. The constructor starts Unity Ads and makes a
 * click on the root layout open the dialog. show rebuilds the dialog each time, requests both ad
 * placements, hides finished one-time rows and wires the clicks. Ad readiness lives in flags set
 * by load and show listeners, and a 5 second wait falls back from the rewarded placement to the
 * interstitial one. onStart and release register and unregister a preference listener that keeps
 * the root label's count current.
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallarel.wallpaper.MyAplication;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import app.wallpaper.ui.RatingDialog;

import app.wallpaper3.AppPrefs;
import app.wallpaper3.CreditManager;

import rallarel.wallpaper.devil.R;

public class KeyController implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * True from showAd until that ad's completion or failure callback.
     */
    public boolean showingAd = false;

    /**
     * Preference keys for the one-time share and rate rewards.
     */
    private static String shareDoneKey = "gks", rateDoneKey = "gkr";
    private RatingDialog ratingDialog;
    private final String rewardedPlacement = "RewardRewarded";
    private final String interstitialPlacement = "RewardInterstitial";
    private Activity activity;

    private TextView keysCountView;
    private ScrollView contentView;
    private Dialog dialog;
    private LinearLayout viewRow, rewardRow, shareRow, rateRow;
    private Handler timeoutHandler;
    private ProgressDialog loadingDialog;
    /**
     * unityReady follows SDK initialization; the other two mark a loaded but unshown ad for each
     * placement.
     */
    private boolean unityReady, interstitialReady, rewardedReady;
    /**
     * While loadingAd is set, the user waits on the progress dialog, so a rewarded ad that loads
     * is shown at once. rewardedRetry records a failed rewarded load so tryRewarded asks again.
     */
    private boolean loadingAd, rewardedRetry;
    private boolean showDialogs;
    private TextView keyCountLabel;

    public KeyController(Activity activity, RelativeLayout root) {
        this(activity, root, true);
    }

    public KeyController(Activity activity, RelativeLayout root, boolean showDialogs) {
        this.activity = activity;
        this.showDialogs = showDialogs;
        root.setOnClickListener(this::onLayoutClick);
        keyCountLabel = root.findViewById(R.id.view_key_tv);
        initAds();
    }

    /**
     * Shared but not rated hides only the share row; the view row goes only when both are done.
     */
    private void updateRowVisibility() {
        if (!showDialogs) {
            shareRow.setVisibility(View.GONE);
            rateRow.setVisibility(View.GONE);
            viewRow.setVisibility(View.GONE);
            return;
        }

        boolean shareDone = isShareDone(activity);
        boolean rateDone = isRateDone(activity);

        if (shareDone) {
            shareRow.setVisibility(View.GONE);
        }

        if (rateDone) {
            rateRow.setVisibility(View.GONE);
        }

        if (shareDone && rateDone) {
            viewRow.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the rows from inflateDialog. The reward row is disabled on tap so it cannot queue a
     * second request; the show callbacks and the timeout's no-ad path enable it again.
     */
    private void bindClicks() {
        rewardRow.setOnClickListener(view -> {
            requestReward();
            rewardRow.setEnabled(false);
        });
        shareRow.setOnClickListener(view -> {
            // The key is granted before the share sheet opens, whether or not anything is shared.
            markShareDone(activity);
            addKeys(1);
            dismissDialog();
            dismissProgress();

            String uri = "http://play.google.com/store/apps/details?id=" + activity.getPackageName() +
                    "&referrer=utm_source%3Dshare";
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, uri);
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        });
        rateRow.setOnClickListener(view -> {
            ratingDialog = new RatingDialog(activity);
            ratingDialog.show();

            // As with sharing, the key is granted as soon as the rating dialog opens.
            markRateDone(activity);
            addKeys(1);
            dismissDialog();
            dismissProgress();
        });
    }

    /**
     * If a rewarded ad is ready it is shown at once. Otherwise the user waits up to 5 seconds
     * behind a non-cancelable progress dialog, and a rewarded load in that time cancels the wait
     * and shows. When time runs out, rewarded is tried, then interstitial, then a toast.
     */
    private void requestReward() {
        if (tryRewarded()) return;

        loadingAd = true;
        loadingDialog = ProgressDialog.show(activity, "", "Loading Ad... Please wait...", true, false);
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(() -> {
            if (activity == null || activity.isFinishing()) return;
            // The wait is over, so a rewarded ad that loads later is not shown unrequested.
            loadingAd = false;
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try { loadingDialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
            }
            if (!tryRewarded() && !tryInterstitial()) {
                showTryAgainToast();
                rewardRow.setEnabled(true);
            }
            cancelTimeout();
        }, 5000);
    }

    /**
     * The dismiss helpers skip a finishing activity and null their field only after a dismiss that
     * did not throw.
     */
    private void dismissDialog() {
        if (activity == null || activity.isFinishing()) return;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissProgress() {
        if (activity == null || activity.isFinishing()) return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every pending message on this handler, here only the 5 second timeout, so later calls
     * do nothing.
     */
    private void cancelTimeout() {
        if (timeoutHandler == null) return;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler = null;
    }

    private void initAds() {
        IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
            @Override public void onInitializationComplete() {
                unityReady = true;
            }

            @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                unityReady = false;
            }
        };

        // Initialization reports back later; until then unityReady is false and resetAdState
        // requests no ads.
        UnityAds.initialize(activity,
                activity.getResources().getString(R.string.unity_ads),
                MyAplication.testMode,
                initListener);
    }

    private void inflateDialog() {
        contentView = (ScrollView) View.inflate(activity, R.layout.view_key_dialog, null);
        keysCountView = contentView.findViewById(R.id.view_key_dialog_keys_tv_keys);
        rewardRow = contentView.findViewById(R.id.view_key_dialog_ll_reward);
        keysCountView.setText("x" + CreditManager.getKeys(activity));

        viewRow = contentView.findViewById(R.id.view_key_dialog_ll_view);
        shareRow = contentView.findViewById(R.id.view_key_dialog_ll_share);
        rateRow = contentView.findViewById(R.id.view_key_dialog_ll_rate);
    }

    /**
     * Clears both ready flags so each opened dialog waits on fresh loads; nothing is requested
     * before the SDK is initialized.
     */
    private void resetAdState() {
        rewardedReady = false;
        interstitialReady = false;
        if (unityReady) {
            loadAd(rewardedPlacement);
            loadAd(interstitialPlacement);
        }
    }

    /**
     * One listener serves both placements by comparing placement IDs. Each call clears loadingAd,
     * so only loads already pending when requestReward set it can trigger an immediate show.
     */
    private void loadAd(String adUnit) {
        IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
            @Override public void onUnityAdsAdLoaded(String placementId) {
                if (placementId.equals(interstitialPlacement)) {
                    interstitialReady = true;
                } else if (placementId.equals(rewardedPlacement)) {
                    rewardedReady = true;
                    // The timeout is cancelled before showing so it cannot start a second ad.
                    if (loadingAd) {
                        cancelTimeout();
                        dismissProgress();
                        showAd(rewardedPlacement);
                    }
                }
            }

            @Override public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError fail, String cause) {
                if (placementId.equals(rewardedPlacement)) {
                    rewardedRetry = true;
                }
            }
        };

        if (adUnit.equals(rewardedPlacement)) {
            rewardedRetry = false;
        }

        loadingAd = false;
        UnityAds.load(adUnit, loadListener);
    }

    private static boolean isShareDone(Context context) {
        return AppPrefs.getPreferences(context).getBoolean(shareDoneKey, false);
    }

    private static boolean isRateDone(Context context) {
        return AppPrefs.getPreferences(context).getBoolean(rateDoneKey, false);
    }

    private static void markShareDone(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
        editor.putBoolean(shareDoneKey, true);
        editor.apply();
    }

    private static void markRateDone(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences(context).edit();
        editor.putBoolean(rateDoneKey, true);
        editor.apply();
    }

    /**
     * The dialog's count is updated only if a dialog has been inflated.
     */
    private void addKeys(int k) {
        CreditManager.addKeys(activity, k);
        if (keysCountView != null) {
            keysCountView.setText("x" + CreditManager.getKeys(activity));
        }
    }

    private void onLayoutClick(View v) {
        show();
    }

    /**
     * Only a COMPLETED show grants a key and resets ActivityGallery.creditCount, the count the
     * gallery's ad gate reads. Either outcome clears that placement's ready flag, enables the
     * reward row again and reloads the same placement. A failure also shows the toast.
     */
    private void showAd(String adUnit) {
        if (activity == null || activity.isFinishing()) return;
        showingAd = true;
        IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
            @Override public void onUnityAdsShowStart(String placementId) {}
            @Override public void onUnityAdsShowClick(String placementId) {}

            @Override public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState completionState) {
                if (completionState.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                    addKeys(1);
                    ActivityGallery.creditCount = 0;
                }
                if (placementId.equals(interstitialPlacement)) {
                    interstitialReady = false;
                } else if (placementId.equals(rewardedPlacement)) {
                    rewardedReady = false;
                }
                rewardRow.setEnabled(true);
                showingAd = false;
                loadAd(adUnit);
            }

            @Override public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                if (placementId.equals(interstitialPlacement)) {
                    interstitialReady = false;
                } else if (placementId.equals(rewardedPlacement)) {
                    rewardedReady = false;
                }
                rewardRow.setEnabled(true);
                showingAd = false;
                showTryAgainToast();
                loadAd(adUnit);
            }
        };

        UnityAds.show(activity, adUnit, showListener);
    }

    /**
     * Returns true only if a rewarded ad was shown.
     */
    private boolean tryRewarded() {
        if (rewardedReady) {
            showAd(rewardedPlacement);
            return true;
        }
        if (rewardedRetry) {
            loadAd(rewardedPlacement);
        }
        return false;
    }

    private boolean tryInterstitial() {
        if (interstitialReady) {
            showAd(interstitialPlacement);
            return true;
        }
        return false;
    }

    private void showTryAgainToast() {
        if (activity == null || activity.isFinishing()) return;
        Toast.makeText(activity, "Try again later", Toast.LENGTH_LONG).show();
    }

    public void dismissAll() {
        dismissDialog();
        dismissProgress();
    }

    /**
     * Dismisses an open rating dialog and undoes onStart's registration; an
     * IllegalArgumentException there is caught and logged.
     */
    public void release() {
        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        try {
            AppPrefs.getPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The label is refreshed here since changes made while unregistered were not heard.
     */
    public void onStart() {
        AppPrefs.getPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        refreshLabel();
    }

    /**
     * Each call builds a new dialog in a set order, because the visibility and click steps use
     * views made by inflateDialog. The transparent window background is applied after show.
     */
    public void show() {
        if (activity == null || !(activity instanceof Activity) || activity.isFinishing()) return;
        inflateDialog();
        resetAdState();
        updateRowVisibility();
        bindClicks();

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals("k2")) {
            refreshLabel();
        }
    }

    /**
     * Reads the stored total each time rather than tracking it, so the label matches however the
     * total changed.
     */
    private void refreshLabel() {
        keyCountLabel.setText("\ud83d\udd11 x" + CreditManager.getKeys(activity));
    }
}
