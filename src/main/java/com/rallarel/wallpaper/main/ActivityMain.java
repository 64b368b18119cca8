/*
 * Shows the wallpaper list in a ViewPager2. The bundled default item always comes first, followed
 * by any catalog items that were loaded. Each selected page sets the title, loads a blurred
 * background image and takes an accent color from that image. Selecting a page resets the bars and
 * the menu strip to black and stops the previous color animation. Once Glide delivers the bitmap,
 * Palette picks a color and the bars and strip animate toward it. While resumed, a preference
 * listener and a connectivity receiver are registered, and both act only when the list holds just
 * the default item. accentColor is static, so its last value is shared by every instance.
 */
package com.rallarel.wallpaper.main;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager2.widget.ViewPager2;

import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.MenuDialog;
import app.wallpaper3.AppPrefs;

import catalog.CatalogPayloads;
import catalog.WallpaperCatalog;
import catalog.CatalogItem;

import jp.wasabeef.glide.transformations.BlurTransformation;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import androidx.palette.graphics.Palette;

import app.gallery2.HorizontalMarginDecoration;
import app.gallery2.ViewPagerHelper;
import pager.ThumbnailPagerAdapter;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import net.ImageCache;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import rallarel.wallpaper.devil.R;

public class ActivityMain extends AppCompatActivity {
    private ImageView moreButton;
    /**
     * Starts at -1 so the first onPageSelected(0) is never taken as a repeat and still loads the
     * image.
     */
    private int currentPosition = -1;
    private List<CatalogItem> wallpapers;
    private ValueAnimator colorAnimator;
    /**
     * Holds -1 until the first image color is computed. Each later image overwrites it.
     */
    public static int accentColor = -1;
    /**
     * Acts only while no catalog item was loaded, meaning the list has size 1. If a network is
     * available, it starts a CatalogPayloads.AdFetchTask for this activity. It is registered in
     * onResume and removed in onPause.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityMain.this.wallpapers.size() > 1) {
                return;
            }
            if (IntentHelper.isNetworkAvailable(context)) {
                new CatalogPayloads.AdFetchTask(ActivityMain.this).execute();
            }
        }
    };
    /**
     * When "j31" changes while only the default item is shown, recreate() runs onCreate again, so
     * setupPager reloads the catalog.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("j31") && ActivityMain.this.wallpapers.size() <= 1) {
                recreate();
            }
        }
    };

    private void initViews() {
        this.moreButton = (ImageView) findViewById(R.id.activity_main_iv_more);
        this.moreButton.setOnClickListener(v -> onMoreClicked(v));
    }

    private void onMoreClicked(View view) {
        new MenuDialog(this).show();
    }

    /**
     * Index 0 is always the default item, so the list is never empty. A size of 1 means no catalog
     * was loaded, which is the condition both listeners test.
     */
    private void setupPager() {
        this.wallpapers = new ArrayList<>();
        this.wallpapers.add(WallpaperCatalog.defaultCatalogItem(this));

        List<CatalogItem> loadedCatalog = WallpaperCatalog.loadCatalog(this);
        // A null or empty catalog leaves only the default item.
        if (loadedCatalog != null && loadedCatalog.size() > 0) {
            this.wallpapers.addAll(loadedCatalog);
        }
 
        ViewPager2 viewPager = (ViewPager2) findViewById(R.id.activity_main_vp2);
        viewPager.setPageTransformer(ViewPagerHelper.createPageTransformer(this));
        
        viewPager.addItemDecoration(new HorizontalMarginDecoration(this));
        // Keeps one page built on each side of the current one.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new ThumbnailPagerAdapter(this, this.wallpapers));
        
        final View menuColorView = findViewById(R.id.activity_main_menu_color);
        final TextView titleView = (TextView) findViewById(R.id.activity_main_tv_title);
        final ImageView backgroundView = (ImageView) findViewById(R.id.activity_main_background);
        
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // A repeat of the current position is ignored, so the image load and color
                // animation are not restarted.
                if (ActivityMain.this.currentPosition == position) {
                    return;
                }
                currentPosition = position;
                ViewPagerHelper.setAnimatedText(titleView, wallpapers.get(position).title);
                // Colors go back to black before the new image arrives, so a previous page's
                // accent never stays on a page that has a different image.
                menuColorView.setBackgroundColor(Color.TRANSPARENT);
                getWindow().setStatusBarColor(Color.BLACK);
                getWindow().setNavigationBarColor(Color.BLACK);
                // Stops an animation started for an earlier page from writing its colors over this
                // page.
                if (colorAnimator != null) {
                    colorAnimator.cancel();
                }
                String fileName = wallpapers.get(position).fileName;
                // The bundled default wallpaper is loaded from resources; others need a downloaded file
                String uri = "android.resource://rallarel.wallpaper.devil/2131820544";
                if (!fileName.contains("android.resource://rallarel.wallpaper.devil/2131820544")) {
                    String directory = CatalogPayloads.getMediaBaseUrl(ActivityMain.this);
                    CatalogItem wallpaperItem = wallpapers.get(position);
                    // No downloaded file yet: the title updates but the background and colors stay
                    // as reset; the previous page's image and any load still pending for it go.
                    if (!ImageCache.isCached(ActivityMain.this, directory + wallpaperItem.fileName + ".jpg")) {
                        Glide.with(getApplicationContext()).clear(backgroundView);
                        return;
                    }
                    // For a cached file, the load uses the local path that ImageCache returns.
                    uri = ImageCache.getCachedPath(ActivityMain.this, wallpapers.get(position).fileName + ".jpg");
                }
                // The image is decoded from frame 0, kept out of both Glide caches, blurred with
                // BlurTransformation(50, 10) and cross-faded over 500 ms. Both listener callbacks
                // return false, so Glide still handles the result or the error itself.
                Glide.with(getApplicationContext()).load(uri).transition(DrawableTransitionOptions.withCrossFade(500)).apply(new RequestOptions().frame(0L)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new BlurTransformation(50, 10)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only a BitmapDrawable gives a bitmap for Palette; any other drawable
                        // leaves the colors black. Because the transform runs first, the colors
                        // come from the blurred image.
                        if (drawable != null && (drawable instanceof BitmapDrawable)) {
                            // Takes the dominant color, falling back to black, and moves it 20%
                            // toward black. For example, dominant (100, 200, 255) becomes (80,
                            // 160, 204).
                            ActivityMain.accentColor = ColorUtils.blendARGB(Palette.from(((BitmapDrawable) drawable).getBitmap()).maximumColorCount(256).generate().getDominantColor(Color.BLACK), Color.BLACK, 0.2f);
                            // Starts from black because the bars and strip were just reset to
                            // black. The field holds the animator so the next page selection can
                            // cancel it.
                            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.BLACK, accentColor);
                            colorAnimator.setDuration(300);
                            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
                                    getWindow().setNavigationBarColor((Integer) animator.getAnimatedValue());
                                    menuColorView.setBackgroundColor((Integer) animator.getAnimatedValue());
                                }
                            });
                            colorAnimator.start();
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException glideException, Object obj, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(backgroundView);
            }
        });
    }

    /**
     * initViews runs before setupPager, so the more button is wired before the pager exists.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        initViews();
        setupPager();
    }

    /**
     * Each unregister has its own catch, so an IllegalArgumentException, such as from a receiver
     * that is not registered, is only printed and the other unregister still runs.
     */
    protected void onPause() {
        try {
            AppPrefs.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(this.connectivityReceiver);
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Registration here pairs with the removal in onPause. The no-internet toast appears on every
     * resume while WallpaperCatalog has no catalog.
     */
    protected void onResume() {
        super.onResume();
        AppPrefs.getPreferences(this).registerOnSharedPreferenceChangeListener(this.prefsListener);
        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (!WallpaperCatalog.hasCatalog(this)) {
            IntentHelper.showNoInternetToast(this);
        }
        // ValueAnimator.setFrameDelay is static and affects every animator in the process: 100 ms
        // for OLD, 50 for NORMAL and 34 for NEW. The switch is the last statement, so break and
        // return have the same effect.
        switch (DeviceClass.classify(this)) {
            case NORMAL:
                ValueAnimator.setFrameDelay(50);
                break;
            case OLD:
                ValueAnimator.setFrameDelay(100);
                return;
            case NEW:
                ValueAnimator.setFrameDelay(34);
                return;
        }
    }
}
