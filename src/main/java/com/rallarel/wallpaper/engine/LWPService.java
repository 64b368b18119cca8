/*
 * Runs the live wallpaper. Each VideoEngine builds a WallpaperEngine when its surface appears,
 * forwards visibility and touch events to it, and tears it down when the surface goes. If
 * LiveWallpaperEngine throws while starting, FallbackWallpaperEngine takes its place. Before the
 * surface exists and after it is destroyed, the null checks drop events.
 */
package com.rallarel.wallpaper.engine;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.wallpaper2.FallbackWallpaperEngine;
import app.wallpaper2.LiveWallpaperEngine;
import app.wallpaper2.WallpaperEngine;

/**
 * The live wallpaper: plays the chosen video on the wallpaper surface.
 */
public class LWPService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class VideoEngine extends Engine {
        private WallpaperEngine engine;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this call the service would get no onTouchEvent calls to forward.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            try {
                engine = new LiveWallpaperEngine(LWPService.this, holder.getSurface());
            } catch (RuntimeException e) {
                // The shared player can't start on this surface: play through a player of its own.
                e.printStackTrace();
                engine = new FallbackWallpaperEngine();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (engine != null) {
                // The surface is read fresh from the holder on each change rather than kept from
                // onSurfaceCreated.
                engine.onVisibilityChanged(LWPService.this, getSurfaceHolder().getSurface(), visible);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (engine != null) {
                engine.onTouchEvent(LWPService.this, event);
            }
            super.onTouchEvent(event);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            if (engine != null) {
                engine.onDestroy(LWPService.this);
                // Cleared so that visibility or touch events arriving after teardown are ignored
                // until a new surface creates a new engine.
                engine = null;
            }
            super.onSurfaceDestroyed(holder);
        }
    }
}
