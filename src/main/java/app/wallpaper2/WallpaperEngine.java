package app.wallpaper2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * What the live wallpaper service hands its surface's events to.
 */
public interface WallpaperEngine {

    void onVisibilityChanged(Context context, Surface maskedSurface, boolean visible);

    void onTouchEvent(Context context, MotionEvent event);

    /**
     * Called from onSurfaceDestroyed; the service builds a new engine for the next surface.
     */
    void onDestroy(Context context);
}
