/*
 * Shows a small menu dialog with four entries: rate the app, share it, open the privacy page and
 * list more apps, each handled through IntentHelper. The constructor inflates the layout and binds
 * the clicks once. show() then wraps that same view in a fresh Dialog on every call, so one
 * instance can be shown again and again.
 */
package app.wallpaper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import rallarel.wallpaper.devil.R;

public class MenuDialog {

    /**
     * This may be an Activity or any other Context. show() checks for a finishing Activity only
     * when it is one.
     */
    private Context context;

    private LinearLayout dialogView;
    private TextView rateButton;
    private TextView shareButton;
    private TextView privacyButton;
    private LinearLayout moreAppsButton;

    /**
     * A new dialog replaces this field on each show, and the earlier one is not dismissed here.
     */
    private Dialog dialog;

    public MenuDialog(Context context) {
        this.context = context;

        createViews();
        bindClicks();
    }

    private void bindClicks() {
        // No listener closes the dialog; each one only starts an intent, so the menu stays open
        // behind whatever it launched.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openPlayStore(context, context.getPackageName());
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.shareApp(context);
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openWebsite(context, "https://wallpaper-app.example/privacy-policy/");
            }
        });

        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.openMoreApps(context);
            }
        });
    }

    private void createViews() {
        // The view is inflated without a parent so it can become a dialog's content.
        dialogView = (LinearLayout) View.inflate(context, R.layout.dialog_menu, null);
        rateButton = dialogView.findViewById(R.id.dialog_menu_rate);
        shareButton = dialogView.findViewById(R.id.dialog_menu_share);
        privacyButton = dialogView.findViewById(R.id.dialog_menu_privacy_policy);
        moreAppsButton = dialogView.findViewById(R.id.dialog_menu_more_apps);
    }

    public void show() {
        if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The view is shared across shows, so it leaves the previous dialog first.
            if (dialogView.getParent() != null) {
                ((ViewGroup) dialogView.getParent()).removeView(dialogView);
            }
            dialog.setContentView(dialogView);
            dialog.show();
            // The background is cleared after show(), once the window exists, so only the layout's
            // own drawing is visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
