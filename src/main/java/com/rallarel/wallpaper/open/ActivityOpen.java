/*
 * Shows the passed wallpaper ids in a pager over a blurred background, with one action button
 * whose label and click follow WallpaperState. Fragments report state for a position by setting a
 * fragment result under RESULT_REQUEST_KEY that carries the position and the state.
 * registerResultListener routes each result to onWallpaperLoading, onWallpaperReady or
 * onWallpaperSet, and these act only for the current page. In GOT_WALLPAPER a click needs at least
 * one key and sends REFRESH_KEY with the position; in SET_WALLPAPER a click shows the banner
 * controller's interstitial. A Unity ad named "OpenAfter" is loaded in onCreate and shown when
 * ready. Back, home and leaving the app finish the screen, and onDestroy also calls
 * finishAffinity.
 */
package com.rallarel.wallpaper.open;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import app.wallpaper.ui.UnityAdHelper;
import app.wallpaper.ui.VideoFileUtils;

import catalog.CatalogPayloads;

import jp.wasabeef.glide.transformations.BlurTransformation;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import app.gallery2.HorizontalMarginDecoration;
import app.gallery2.ViewPagerHelper;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import adapter.OpenPagerAdapter;

import app.wallpaper3.CreditManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.launcher.BannerController;
import app.launcher.KeyController;

import rallarel.wallpaper.devil.R;

public class ActivityOpen extends AppCompatActivity implements UnityAdHelper.AdCallback {
    private ViewPager2 pager;
    /**
     * Starts at 0, so the pager's first onPageSelected(0) returns early. loadBackground draws that
     * first background instead.
     */
    private int currentPosition = 0;
    private List<String> wallpapers;
    private ImageView background;
    private RelativeLayout setWallpaperButton;
    private TextView buttonLabel;
    private TextView buttonIcon;
    private TextView buttonCost;
    private BannerController bannerController;
    private boolean adShowing;
    private KeyController keyController;
    /**
     * Stays null until the first fragment result arrives. Clicks do nothing while it is null or
     * LOADING_WALLPAPER.
     */
    private WallpaperState state;
    /**
     * These are the Bundle keys and the request key shared with the fragments that report state.
     */
    public static String RESULT_STATE_KEY = "ac_ke";
    public static String RESULT_POSITION_KEY = "ac_kp";
    public static String RESULT_REQUEST_KEY = "ac_rk";
    private UnityAdHelper adHelper;

    public enum WallpaperState {
        LOADING_WALLPAPER,
        GOT_WALLPAPER,
        SET_WALLPAPER
    }

    private void initViews() {
        this.background = (ImageView) findViewById(R.id.activity_open_background);
        this.setWallpaperButton = (RelativeLayout) findViewById(R.id.activity_open_setwallpaper);
        this.buttonLabel = (TextView) findViewById(R.id.activity_open_setwallpaper_tv);
        this.buttonIcon = (TextView) findViewById(R.id.activity_open_setwallpaper_tv1);
        this.buttonCost = (TextView) findViewById(R.id.activity_open_setwallpaper_tv2);
        this.setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityOpen.this.state != null && ActivityOpen.this.state != WallpaperState.LOADING_WALLPAPER) {
                    if (ActivityOpen.this.state == WallpaperState.GOT_WALLPAPER) {
                        // Unlocking costs one key; without keys ask for more
                        if (CreditManager.getKeys(ActivityOpen.this.getApplicationContext()) < 1) {
                            ActivityOpen.this.keyController.show();
                            return;
                        }
                        // The button stays disabled until a later state result calls
                        // onWallpaperReady or onWallpaperSet, which enable it again, so repeated
                        // taps send nothing more.
                        ActivityOpen.this.setWallpaperButton.setEnabled(false);
                        Bundle bundle = new Bundle();
                        bundle.putInt(WallpaperItemFragment.POSITION_KEY, ActivityOpen.this.currentPosition);
                        // The fragment result REFRESH_KEY carries the current position to the item
                        // fragments.
                        ActivityOpen.this.getSupportFragmentManager().setFragmentResult(WallpaperItemFragment.REFRESH_KEY, bundle);
                    } else if (ActivityOpen.this.state == WallpaperState.SET_WALLPAPER && ActivityOpen.this.bannerController != null) {
                        ActivityOpen.this.bannerController.showInterstitial();
                    }
                }
            }
        });
        this.keyController = new KeyController(this, (RelativeLayout) findViewById(R.id.activity_open_key), false);
    }

    /**
     * Records the new state, then hides the button and fades it in over 200 ms. It becomes visible
     * only when the animation ends. Callers call this only when the state changes, so the same
     * state reported again does not replay the fade.
     */
    private void fadeInState(WallpaperState state) {
        this.state = state;
        this.setWallpaperButton.setVisibility(View.INVISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setStartTime(10);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ActivityOpen.this.setWallpaperButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.setWallpaperButton.startAnimation(alphaAnimation);
    }

    /**
     * Called once from onCreate for the starting position. The path is the image directory, plus
     * the id, plus ".webp", and the result is blurred without a cross-fade.
     */
    private void loadBackground() {
        Glide.with(this).load(CatalogPayloads.getImageDir(this) + this.wallpapers.get(this.currentPosition) + ".webp").transform(new BlurTransformation(50, 10)).into(this.background);
    }

    private void setupPager() {
        this.pager = (ViewPager2) findViewById(R.id.activity_open_vp2);
        this.pager.setPageTransformer(ViewPagerHelper.createPageTransformer(this));
        this.pager.addItemDecoration(new HorizontalMarginDecoration(this));
        // Keeps two pages built on each side of the current one.
        this.pager.setOffscreenPageLimit(2);
        this.pager.setCurrentItem(this.currentPosition);
        this.pager.setAdapter(new OpenPagerAdapter(this, this.wallpapers));
        this.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                if (ActivityOpen.this.currentPosition == i) {
                    return;
                }
                currentPosition = i;
                // Later selections cross-fade the blurred image over 500 ms.
                // DiskCacheStrategy.DATA keeps the source file on disk so the page can be
                // revisited quickly.
                Glide.with(ActivityOpen.this).load(CatalogPayloads.getImageDir(ActivityOpen.this) + wallpapers.get(ActivityOpen.this.currentPosition) + ".webp").transition(DrawableTransitionOptions.withCrossFade(500)).apply(new RequestOptions().frame(0)).diskCacheStrategy(DiskCacheStrategy.DATA).transform(new BlurTransformation(50, 10)).into(background);
            }
        });
    }

    /**
     * The listener is bound to this activity's lifecycle. A bundle that lacks either the position
     * key or the state key is ignored.
     */
    public void registerResultListener() {
        getSupportFragmentManager().setFragmentResultListener(RESULT_REQUEST_KEY, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String str, Bundle bundle) {
                if (bundle.containsKey(ActivityOpen.RESULT_POSITION_KEY) && bundle.containsKey(ActivityOpen.RESULT_STATE_KEY)) {
                    int i = bundle.getInt(ActivityOpen.RESULT_POSITION_KEY);
                    switch ((WallpaperState) bundle.getSerializable(ActivityOpen.RESULT_STATE_KEY)) {
                        case LOADING_WALLPAPER:
                            ActivityOpen.this.onWallpaperLoading(i);
                            return;
                        case GOT_WALLPAPER:
                            ActivityOpen.this.onWallpaperReady(i);
                            return;
                        case SET_WALLPAPER:
                            ActivityOpen.this.onWallpaperSet(i);
                            return;
                        default:
                            return;
                    }
                }
            }
        });
    }

    /**
     * Clearing adShowing lets a later onUserLeaveHint finish the screen again.
     */
    @Override
    public void onAdCompleted() {
        this.adShowing = false;
    }

    /**
     * A result for any position other than the current page is ignored, so a neighbouring page
     * finishing its load leaves the button alone. The button is enabled and shows Unlock at a cost
     * of one key.
     */
    public void onWallpaperReady(int i) {
        if (this.currentPosition != i) {
            return;
        }
        if (this.state == null || this.state != WallpaperState.GOT_WALLPAPER) {
            fadeInState(WallpaperState.GOT_WALLPAPER);
        }
        this.setWallpaperButton.setEnabled(true);
        this.buttonLabel.setText("Unlock");
        this.buttonIcon.setText("🔓");
        this.buttonCost.setText("(-1🔑)");
    }

    /**
     * While loading, the button stays disabled and shows only "Loading...".
     */
    public void onWallpaperLoading(int i) {
        if (this.currentPosition != i) {
            return;
        }
        if (this.state == null || this.state != WallpaperState.LOADING_WALLPAPER) {
            fadeInState(WallpaperState.LOADING_WALLPAPER);
        }
        this.setWallpaperButton.setEnabled(false);
        this.buttonIcon.setText("");
        this.buttonCost.setText("");
        this.buttonLabel.setText("Loading...");
    }

    /**
     * Each call builds a new BannerController. Its source is the video path that VideoFileUtils
     * resolves for the id plus ".mp4". A later click in this state shows that controller's
     * interstitial.
     */
    public void onWallpaperSet(int i) {
        if (this.currentPosition != i) {
            return;
        }
        if (this.state == null || this.state != WallpaperState.SET_WALLPAPER) {
            fadeInState(WallpaperState.SET_WALLPAPER);
        }
        this.setWallpaperButton.setEnabled(true);
        this.buttonIcon.setText("");
        this.buttonCost.setText("");
        this.buttonLabel.setText("Set Wallpaper");
        this.bannerController = new BannerController(this, true);
        this.bannerController.initWithSource(VideoFileUtils.resolveVideoPath(this, this.wallpapers.get(i) + ".mp4"));
    }

    @Override
    public void onAdReady() {
        // The ad is shown only while the activity is started; adShowing is then set, so leaving for
        // the ad does not finish the screen.
        if (!isFinishing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.adShowing = true;
            this.adHelper.showAd();
        }
    }

    /**
     * Back sends the task to the background and then finishes the screen.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        finish();
    }

    /**
     * A missing "l1" extra, or an empty or null list, finishes the screen before any view or ad is
     * set up. Otherwise the ad load starts before the layout is inflated.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("l1")) {
            finish();
            return;
        }
        this.wallpapers = extras.getStringArrayList("l1");
        if (this.wallpapers == null || this.wallpapers.size() <= 0) {
            finish();
            return;
        }
        this.adHelper = new UnityAdHelper(this, "OpenAfter", this);
        this.adHelper.loadAd();
        setContentView(R.layout.activity_open);
        initViews();
        loadBackground();
        setupPager();
        registerResultListener();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished the screen before its views were set up.
        if (this.keyController != null) {
            this.keyController.release();
        }
        super.onDestroy();
        // Also finishes the activities below this one in the task that share its affinity.
        finishAffinity();
    }

    /**
     * Back behaves like onBackPressed. Home only finishes the screen. Every other key goes to the
     * default handling.
     */
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            finish();
            return true;
        } else if (i != KeyEvent.KEYCODE_HOME) {
            return super.onKeyDown(i, keyEvent);
        } else {
            finish();
            return true;
        }
    }

    /**
     * Releases the key controller and hides the banner's loading view while the screen is not in
     * front. onResume starts the key controller again.
     */
    @Override
    protected void onPause() {
        this.keyController.release();
        if (this.bannerController != null) {
            this.bannerController.hideLoading();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.keyController.onStart();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app closes the screen unless the key controller's ad or this screen's ad is on
        // screen.
        if (!this.keyController.showingAd && !this.adShowing) {
            finish();
        }
        super.onUserLeaveHint();
    }
}
