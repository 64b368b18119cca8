/*
 * Splash screen that tries to show an "OpenApp" ad before opening ActivityMain. Each resume starts
 * the ad load unless onAdCompleted has already run, starts a catalog ad fetch while nothing is
 * loaded and the network is up, and schedules the launch. onAdLoaded sets adLoaded and
 * onAdCompleted sets adFailed; whichever arrives second launches ActivityMain. Otherwise the timer
 * launches it after 5000 ms, plus up to three 1000 ms waits while online and unloaded, so 8000 ms
 * at most. onPause cancels the timer.
 */
package com.rallarel.wallpaper.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.rallarel.wallpaper.main.ActivityMain;

import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.UnityAdHelper;
import catalog.CatalogPayloads;
import net.AppInitializer;

import rallarel.wallpaper.devil.R;

public class ActivityLauncher extends AppCompatActivity implements CatalogPayloads.AdLoadListener, UnityAdHelper.AdCallback
{
    public final int splashDelay = 5000;
    private UnityAdHelper openAppAd;
    private Handler retryHandler;
    private boolean adLoaded;
    /**
     * Reset only in onCreate, so the three extra waits are shared across every resume of this
     * instance.
     */
    private int retryCount;
    private boolean adFailed;

    // ------------------------------------------------------------------------- helpers
    private void scheduleLaunch()
    {
        // A new Handler for each schedule; cancelRetry drops it and anything pending on pause.
        retryHandler = new Handler();
        retryHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: not loaded and online, with retryCount at 0, 1 and 2, gives three
                // reposts; the fourth check launches. Going offline or getting loaded launches at
                // once.
                if (!adLoaded && IntentHelper.isNetworkAvailable(ActivityLauncher.this) && retryCount < 3)
                {
                    retryCount++;
                    // Reposts this same runnable instead of creating a new timer.
                    retryHandler.postDelayed(this, 1000);
                }
                else
                {
                    launchMainAndFinish();
                }
            }
        }, splashDelay);
    }

    private void cancelRetry()
    {
        if (retryHandler != null)
        {
            // A null token removes every pending callback and message on this handler.
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
    }

    private void launchMainAndFinish()
    {
        cancelRetry();
        // If the activity is no longer started, nothing launches; the next onResume schedules
        // again.
        if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
        {
            return;
        }
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    // ------------------------------------------------------------------------- callbacks
    @Override
    public void onAdReady()
    {
        // The ad is shown only while the activity is at least started and not finishing.
        if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
        {
            return;
        }
        openAppAd.showAd();
    }

    @Override
    public void onAdLoaded()
    {
        adLoaded = true;
        // Launches only if onAdCompleted already ran; otherwise onAdCompleted will launch once it
        // sees adLoaded.
        if (adFailed)
        {
            launchMainAndFinish();
        }
    }

    @Override
    public void onAdCompleted()
    {
        adFailed = true;
        if (adLoaded)
        {
            launchMainAndFinish();
        }
    }

    // ------------------------------------------------------------------------- Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate.
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        retryCount = 0;
        adLoaded = false;
        adFailed = false;
        openAppAd = new UnityAdHelper(this, "OpenApp", this);
    }

    @Override
    public void onBackPressed()
    {
        // App should not be closed when back button is pressed at this screen
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key except back is consumed here
        if (keyCode != KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes every key except back, and onBackPressed does nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        cancelRetry();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Once onAdCompleted has set adFailed, later resumes do not load the ad again.
        if (!adFailed)
        {
            openAppAd.loadAd();
        }

        if (!adLoaded && IntentHelper.isNetworkAvailable(this))
        {
            new CatalogPayloads.AdFetchTask(this, 3, this).execute();
        }
        scheduleLaunch();
    }
}
