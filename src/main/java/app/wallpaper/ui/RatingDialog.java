/*
 * Shows a star-rating prompt and keeps two values in default shared preferences: whether the
 * prompt may appear again, and the launch count at which it was last postponed. tryShow shows the
 * prompt only when this app's live wallpaper is active, the prompt is still enabled, and AppPrefs'
 * launch count has passed the stored count. A rating of four or more stars opens the store and
 * turns the prompt off, and "No thanks" also turns it off. A lower rating, Later or cancelling
 * postpones it by storing the current count. The rating bar updates selectedRating through
 * onRatingChanged, and the rate button reads that value.
 */
package app.wallpaper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.wallpaper3.AppPrefs;
import rallarel.wallpaper.devil.R;

public class RatingDialog implements RatingBar.OnRatingBarChangeListener {

    /**
     * A rating at or above this many stars sends the user to the store and disables the prompt;
     * fewer stars only postpone it.
     */
    private final int minStarsToRate = 4;
    private final int minLaunches = 1;

    /**
     * This holds whole stars from the bar, truncated, so 4.5 becomes 4 and 3.9 becomes 3. It stays
     * 0 until the user moves the bar.
     */
    private int selectedRating;

    private Context context;

    private TextView rateButton;
    private TextView laterButton;
    private TextView noThanksButton;
    private RatingBar ratingBar;
    private ScrollView dialogView;

    private Dialog dialog;

    /**
     * These preference keys are shared by the static readers and writers below, so changing them
     * drops the state already stored on existing installs.
     */
    private static String promptEnabledKey = "rs";
    private static String launchCountKey = "rlds";


    public RatingDialog(Context context) {
        this.context = context;
        this.selectedRating = 0;

        findViews();
        bindClicks();
    }


    private void bindClicks() {

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rating with enough stars turns the prompt off for good.
                if (minStarsToRate <= selectedRating) {
                    RatingDialog.writePromptEnabled(context,false);
                    IntentHelper.openPlayStore(context, "rallarel.wallpaper.devil");
                } else {
                    // Below the threshold the prompt is postponed, not disabled. Storing the
                    // current count makes tryShow wait for at least one more launch.
                    writeLaunchCount(context, AppPrefs.getLaunchCount(context));
                }
                dialog.dismiss();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeLaunchCount(context, AppPrefs.getLaunchCount(context));
                dialog.dismiss();
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePromptEnabled(context, false);
                dialog.dismiss();
            }
        });
    }

    private static int getLaunchCount(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of -100 applies when nothing is stored yet. It keeps the tryShow check
        // passing for any launch count of -99 or more, so the first eligible check shows the
        // prompt.
        return sharedPref.getInt(launchCountKey, -100);
    }

    private void findViews() {
        dialogView = (ScrollView) View.inflate(context, R.layout.dialog_rating, null);

        ratingBar = dialogView.findViewById(R.id.dialog_rating_rb);
        // The listener is attached before any dialog exists, so selectedRating follows the bar
        // from construction onward.
        ratingBar.setOnRatingBarChangeListener(this);

        rateButton = dialogView.findViewById(R.id.dialog_rating_rate);
        laterButton = dialogView.findViewById(R.id.dialog_rating_later);
        noThanksButton = dialogView.findViewById(R.id.dialog_rating_no_thanks);
    }

    private static boolean shouldPrompt(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(promptEnabledKey, true);
    }


    private static void writeLaunchCount(Context context, int count) {
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(launchCountKey, count);
        // apply writes to disk asynchronously, but the next read in this process already sees the
        // new value.
        edit.apply();
    }

    private static void writePromptEnabled(Context context, boolean enabled) {
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean(promptEnabledKey, enabled);
        edit.apply();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                // Clearing the field turns later dismiss calls into no-ops. If dismiss throws
                // IllegalArgumentException, the exception is logged and the field is kept.
                dialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean show() {
        // Only an Activity that is not finishing is accepted; any other Context makes this return
        // false without showing anything.
        if (context != null && (context instanceof Activity) && !((Activity) context).isFinishing()) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The immersive flags hide the navigation bar while the dialog is up and lay the
            // content out as if the bar were gone.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);

            // Back or an outside touch cancels the dialog, which postpones it just like Later.
            // Dismissals from the buttons do not reach this listener.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    writeLaunchCount(context, AppPrefs.getLaunchCount(context));
                }
            });

            return true;
        }

        return false;
    }

    public boolean tryShow() {
        if (!IntentHelper.isWallpaperActive(context)) {
            return false;
        }

        if (!shouldPrompt(context)) {
            return false;
        }

        // For example, with a stored count of 5 and a launch count of 5, the check is 5 < 6, so
        // there is no prompt. At a launch count of 6 the prompt shows.
        if (AppPrefs.getLaunchCount(context) < getLaunchCount(context) + 1) {
            return false;
        }

        // This returns whether the dialog actually appeared, as decided by show().
        return show();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        this.selectedRating = (int) rating;
    }
}
