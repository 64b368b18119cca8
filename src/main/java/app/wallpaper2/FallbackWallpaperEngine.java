/*
 * Plays the chosen wallpaper video on a given surface with a single ExoPlayer, starting it when
 * the wallpaper becomes visible and releasing it when hidden or destroyed. onVisibilityChanged
 * drives everything. Becoming visible goes to startPlayback, which builds the player at once or,
 * on OLD-tier devices, after a 500 ms or 250 ms delay posted on handler. Hiding cancels that
 * pending start and releases the player. A playback error shows a toast and sets restartNeeded,
 * after which visibility changes no longer start playback.
 */
package app.wallpaper2;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import app.wallpaper.MediaSourceFactory;
import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper3.WallpaperPrefs;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

public class FallbackWallpaperEngine implements WallpaperEngine {

    /**
     * Holds the handler of a delayed start posted by startPlayback. cancelPendingStart drops its
     * queued work and nulls it.
     */
    private Handler handler;
    private ExoPlayer player;
    private boolean visible = false;
    /**
     * Set by showRestartToast after a player error. Nothing in this class resets it.
     */
    private boolean restartNeeded = false;

    private void showRestartToast(Context context) {
        Toast.makeText(context, "Restart your Live Wallpaper", Toast.LENGTH_LONG).show();
        restartNeeded = true;
    }

    /**
     * Returns true when there is no player or the caller is on the player's application looper
     * thread. Otherwise it hands the player to that thread for stop and release, clears the field
     * and returns false, so releasePlayer skips its own release.
     */
    private boolean isOnPlayerThread() {
        if (player == null) return true;

        if (Thread.currentThread() == player.getApplicationLooper().getThread()) {
            return true;
        }

        // Release on the player's own thread instead. The player is taken from the field now, so
        // a player built meanwhile is not the one released.
        final ExoPlayer stalePlayer = player;
        player = null;
        // A handler on the player's own looper runs the release on the thread that owns the
        // player.
        Handler handler = new Handler(stalePlayer.getApplicationLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                stalePlayer.stop();
                stalePlayer.release();
            }
        });

        return false;
    }

    /**
     * Decides when to build the player. Non-OLD tiers build immediately. Otherwise the build is
     * delayed: 500 ms when IntentHelper reports the wallpaper as active, 250 ms when not.
     */
    private void startPlayback(Context context, Surface maskedSurface) {
        if (context == null) {
            return;
        }
        if (maskedSurface == null || !maskedSurface.isValid()) {
            return;
        }

        String wallpaperUri = WallpaperPrefs.getWallpaperUri(context);

        // On old devices the player is created after a short delay
        if (DeviceClass.getTier(context) == DeviceClass.DeviceTier.OLD) {
            if (IntentHelper.isWallpaperActive(context)) {
                // new Handler() binds to the calling thread's looper, so the delayed build runs on
                // that thread. Keeping it in the field lets cancelPendingStart drop the build if
                // the wallpaper is hidden first.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked at run time because visibility may have turned false during
                        // the delay.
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

    /**
     * Starts from a clean state: any pending delayed start is dropped and the previous player is
     * released before the new one replaces the field. The new player loops its single item, fills
     * the surface by cropping, and plays as soon as it is prepared.
     */
    private void buildPlayer(Context context,Surface surface,String wallpaperUri){
        cancelPendingStart();
        onDestroy(context);
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(MediaSourceFactory.createDataSourceFactory(context))
                .build();
        player.setVideoSurface(surface);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // After this, the next visibility change while visible repeats the toast and tears
                // the player down instead of restarting.
                showRestartToast(context);
            }
        });

        MediaSource source;
        // The fixed resource URI, which the live engine also uses as its preference default, goes
        // through createDefaultSource. Any other URI goes through createSource.
        if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(wallpaperUri)) {
            source = MediaSourceFactory.createDefaultSource(context, wallpaperUri);
        } else {
            source = MediaSourceFactory.createSource(context, wallpaperUri);
        }
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void cancelPendingStart() {
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Releases here only when isOnPlayerThread confirms the current thread owns the player.
     * Otherwise the release has already been posted to the player thread and the field is already
     * null.
     */
    private void releasePlayer() {
        if (player == null) return;
        if (!isOnPlayerThread()) return;
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.release();
        player = null;
    }

    @Override
    public void onDestroy(Context context) {
        cancelPendingStart();
        releasePlayer();
    }

    @Override
    public void onVisibilityChanged(Context context,Surface maskedSurface, boolean visibility) {
        // Once a restart is needed, further visibility changes only repeat the toast and release
        // the failed player; visible is never updated.
        if (this.visible && restartNeeded) {
            showRestartToast(context);
            onDestroy(context);
            return;
        }

        this.visible = visibility;

        if (visibility) {
            startPlayback(context, maskedSurface);
        } else {
            // Hiding drops a delayed start that has not run yet, then releases any player.
            cancelPendingStart();
            onDestroy(context);
        }
    }

    @Override
    public void onTouchEvent(Context context, MotionEvent event) {
        // No touch handling in fallback mode
    }
}
