package app.wallpaper2;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import app.wallpaper.MediaSourceFactory;
import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper3.WallpaperPrefs2;

import h0.r0_2;
import h0.u0_2;

import q0.q_2;

import y0.p_2;

public class FallbackWallpaperEngine implements WallpaperEngine {

    private Handler handler;
    private q_2 player;
    private boolean visible = false;
    private boolean restartNeeded = false;

    private void showRestartToast(Context context) {
        Toast.makeText(context, "Restart your Live Wallpaper", Toast.LENGTH_LONG).show();
        restartNeeded = true;
    }

    private boolean isOnPlayerThread() {
        // No player counts as on-thread so callers carry on as if nothing is left to release.
        if (player == null) return true;

        if (Thread.currentThread() == player.U().getThread()) {
            return true;
        }

        // Release on the player's own thread instead
        Handler handler = new Handler(player.U());
        handler.post(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
            }
        });

        return false;
    }

    private void startPlayback(Context context, Surface maskedSurface) {
        if (context == null) {
            return;
        }
        if (maskedSurface == null || !maskedSurface.isValid()) {
            return;
        }

        String wallpaperUri = WallpaperPrefs2.getWallpaperUri(context);

        // On old devices the player is created after a short delay
        if (DeviceClass.getTier(context) == DeviceClass.DeviceTier.OLD) {
            if (IntentHelper.isWallpaperActive(context)) {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            buildPlayer(context, maskedSurface, wallpaperUri);
                        }
                    }
                },500);
            } else {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            buildPlayer(context, maskedSurface, wallpaperUri);
                        }
                    }
                },250);
            }
        } else {
            buildPlayer(context, maskedSurface, wallpaperUri);
        }
    }

    private void buildPlayer(Context context,Surface surface,String wallpaperUri){
        cancelPendingStart();
        // Any previous player is released and pending starts cancelled first, so only one player
        // ever owns the surface.
        onDestroy(context);
        player = new q_2.b_2(context)
                .l(MediaSourceFactory.createDataSourceFactory(context))
                .f();
        player.h(surface);
        player.N(1);
        player.b(2);
        player.O(new u0_2.d_2() {
            @Override
            public void Q(r0_2 error) {
                u0_2.d_2.super.Q(error);
                // Any playback error leaves this engine asking for a restart on every later
                // visibility change.
                showRestartToast(context);
            }
        });

        p_2 source;
        if ("android.resource://app.example/2131820544".equals(wallpaperUri)) {
            source = MediaSourceFactory.createDefaultSource(context, wallpaperUri);
        } else {
            source = MediaSourceFactory.createSource(context, wallpaperUri);
        }
        player.J(source);
        player.e();
        player.B(true);
    }

    private void cancelPendingStart() {
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void releasePlayer() {
        if (player == null) return;
        if (!isOnPlayerThread()) return;
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.a();
        player = null;
    }

    @Override
    public void onDestroy(Context context) {
        cancelPendingStart();
        releasePlayer();
    }

    @Override
    public void onVisibilityChanged(Context context,Surface maskedSurface, boolean visibility) {
        // Once a restart is needed, further visibility changes only repeat the toast and visible
        // is never updated.
        if (this.visible && restartNeeded) {
            showRestartToast(context);
            return;
        }

        this.visible = visibility;

        if (visibility) {
            startPlayback(context, maskedSurface);
        } else {
            cancelPendingStart();
            onDestroy(context);
        }
    }

    @Override
    public void onTouchEvent(Context context, MotionEvent event) {
        // No touch handling in fallback mode
    }
}
