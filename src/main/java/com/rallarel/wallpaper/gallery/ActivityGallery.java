/*
 * Shows one wallpaper collection whose title, quote, header image URL and list of wallpaper URLs
 * arrive as intent extras. onCreate reads the extras and then builds the header, the background
 * and the grid, in that order. The header step must come first: it binds the no-internet banner
 * and reads the list size. The collapsing toolbar is animated once, after its first layout. A
 * connectivity receiver toggles the banner between onResume and onPause, and a rating dialog is
 * shown on resume only while the wallpaper is active.
 */
package com.rallarel.wallpaper.gallery;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.rallarel.wallpaper.main.ActivityMain;

import app.gallery.SavedWallpapersAdapter;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.MenuDialog;
import app.wallpaper.ui.RatingDialog;
import app.wallpaper.ui.ScreenUtil;
import app.gallery2.ImageLoader;

import java.util.List;

import rallarel.wallpaper.devil.R;

public class ActivityGallery extends AppCompatActivity
{
    /**
     * Created only in onResume and set back to null after dismissal in onPause, so a later pause
     * does not touch an old dialog.
     */
    private RatingDialog ratingDialog;
    private List<String> wallpaperUrls;
    private String title, quote, imageUrl;
    private SavedWallpapersAdapter adapter;
    private LinearLayout noInternetLayout;
    /**
     * Guards the global layout listener, which fires on every layout pass, including the passes
     * caused by the animation's own requestLayout calls; without it each frame would restart the
     * animation.
     */
    private boolean toolbarAnimated = false;
    /**
     * Shared counter that ActivityWallpaper changes directly: +1 per resume, +2 per video play and
     * -10 per set-wallpaper tap, starting from 8.
     */
    public static int creditCount = 8;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            updateConnectivity(context);
        }
    };

    /**
     * Maps the current network check straight onto the banner visibility.
     */
    private void updateConnectivity(Context context)
    {
        if (IntentHelper.isNetworkAvailable(context))
        {
            setInternetAvailable(true);
        }
        else
        {
            setInternetAvailable(false);
        }
    }

    private void setupBackground()
    {

        ImageView ivBg = (ImageView) findViewById(R.id.activity_gallery_iv_background);
        // The accent colour sits behind the loaded header image as its backdrop.
        ivBg.setBackgroundColor(ActivityMain.accentColor);

        final CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) findViewById(R.id.activity_gallery_ctl);
        // The listener is never removed; once toolbarAnimated is true, later callbacks do nothing.
        ctl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (!toolbarAnimated)
                {
                    animateToolbarHeight(ctl);
                }
            }
        });


        // imageUrl comes from the "f3" extra and is null when the bundle lacks it.
        ImageLoader.loadImageCached(this, imageUrl, ivBg);
    }

    private void setupRecyclerView()
    {
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.activity_gallery_rv);

        adapter = new SavedWallpapersAdapter(this, mRecyclerView, wallpaperUrls);
        adapter.setUpGrid();
        adapter.attachAds(this);
    }

    private void setupHeader()
    {
        noInternetLayout = (LinearLayout) findViewById(R.id.activity_gallery_no_internet);

        TextView tvTitle = (TextView) findViewById(R.id.activity_gallery_title);
        TextView tvAuthor = (TextView) findViewById(R.id.activity_gallery_tv_quote);
        TextView tvCount = (TextView) findViewById(R.id.activity_gallery_tv_count);
        tvTitle.setText(title);
        tvAuthor.setText(quote);
        // Needs wallpaperUrls to be non-null; for example, a list of 12 URLs shows "12
        // wallpapers".
        tvCount.setText(wallpaperUrls.size() + " " + "wallpapers");


        ImageView ivBack = (ImageView) findViewById(R.id.activity_gallery_iv_back);
        ivBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back arrow behaves the same as the system back action.
                onBackPressed();
            }
        });

        ImageView ivMore = (ImageView) findViewById(R.id.activity_gallery_iv_more);
        ivMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new MenuDialog(ActivityGallery.this).show();
            }
        });

    }

    /**
     * The value is boxed as Integer because the animator was built with ofInt. The height is
     * written straight into the existing params, and requestLayout is needed so the new height is
     * measured.
     */
    private static void applyAnimatedHeight(CollapsingToolbarLayout ctl, ValueAnimator valueAnimator)
    {
        Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
        ctl.getLayoutParams().height = animatedValue;
        ctl.requestLayout();
    }

    /**
     * Does nothing until setupHeader has found the banner.
     */
    private void setInternetAvailable(boolean available)
    {
        if (noInternetLayout == null)
        { return; }
        if (available)
        {
            noInternetLayout.setVisibility(View.GONE);
        }
        else
        {
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Snaps the toolbar to two thirds of the screen height, then animates back to its laid-out
     * height. For example, on a 1920 px screen with a 600 px toolbar it jumps to 1280 and eases
     * down to 600 over 500 ms.
     */
    private void animateToolbarHeight(CollapsingToolbarLayout layout)
    {
        // Set before any layout change so the layout passes triggered below cannot start a second
        // animation.
        toolbarAnimated = true;
        int currentHeight = layout.getHeight();
        int targetHeight = (int) (ScreenUtil.getScreenHeight() / 1.5);
        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, targetHeight);
        layout.setLayoutParams(layoutParams);

        // Create a value animator for smooth transition
        ValueAnimator valueAnimator = ValueAnimator.ofInt(targetHeight, currentHeight);
        valueAnimator.setDuration(500); // Set animation duration in milliseconds

        // Update layout height during animation
        valueAnimator.addUpdateListener(valueAnimator1 -> applyAnimatedHeight(layout, valueAnimator1));

        // Start the animation
        AnimatorSet set = new AnimatorSet();
        // The set passes this interpolator on to its child animator, giving slow start and end.
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(valueAnimator);
        // During the 100 ms delay the toolbar stays at the enlarged height set above.
        set.setStartDelay(100);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        // Extras: "f1" title, "f2" quote, "f3" header image URL, "f4" wallpaper URL list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            title = bundle.getString("f1");
            imageUrl = bundle.getString("f3");
            quote = bundle.getString("f2");

            wallpaperUrls = bundle.getStringArrayList("f4");
        }

        // Order matters: setupHeader binds noInternetLayout and uses the list size before the
        // other steps run.
        setupHeader();
        setupBackground();
        setupRecyclerView();

    }

    @Override
    protected void onPause()
    {
        if (ratingDialog != null)
        {
            ratingDialog.dismiss();
            ratingDialog = null;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught and logged so the pause completes.
        try
        {
            unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (IntentHelper.isWallpaperActive(this))
        {
            ratingDialog = new RatingDialog(ActivityGallery.this);
            ratingDialog.tryShow();
        }

        // Registered on every resume and paired with the unregister in onPause.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }
}
