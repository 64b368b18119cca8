package com.rallarel.wallpaper;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class MyAplication extends Application {

    /**
     * Test-mode flag handed to the ad SDK by every screen that initialises it.
     */
    public static boolean testMode = true;
}
