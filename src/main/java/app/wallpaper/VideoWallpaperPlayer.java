package app.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.media3.ui.PlayerView;

import download.LocalVideoChecker;

import h0.c0_2;
import h0.h1_2;
import h0.i0_2;
import h0.k0_2;
import h0.p1_2;
import h0.r0_2;
import h0.r_2;
import h0.s1_2;
import h0.t0_2;
import h0.u0_2;
import h0.u1_2;

import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.WallpaperPrefs;

import java.io.File;
import java.util.List;

import q0.q_2;

import y0.p_2;

/**
 * Wraps a player bound to a PlayerView for one wallpaper. Once destroy() runs, the instance can no
 * longer load or play.
 */
public class VideoWallpaperPlayer {
    private PlayerView playerView;
    private q_2 player;
    private Context context;
    /**
     * Set only by destroy(). It blocks pending delayed loads and later play requests.
     */
    private boolean released;
    private int retryCount;

    private String currentPath;

    public VideoWallpaperPlayer(Context context, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        released = false;
    }

    public void onPlayerError() {

    }

    public void onPlay(){

    }


    private void initPlayer() {
        player = new q_2.b_2(context).f();
        player.f(0f);
        player.N(1);
        player.b(2);

        player.O(new u0_2.d_2() {
            @Override
            public void Q(r0_2 error) {
                u0_2.d_2.super.Q(error);
                // Error code 4001: let subclasses react to the failure.
                if (error.e == 4001) {
                    onPlayerError();
                }
            }

            @Override
            public void S(int playbackState) {
                u0_2.d_2.super.S(playbackState);

                // State 3: ready, start playing.
                if (playbackState == 3) {
                    resume();
                }
            }

            @Override
            public void A(int state) {
                u0_2.d_2.super.A(state);
            }

            @Override
            public void B(boolean flag) {
                u0_2.d_2.super.B(flag);
            }

            @Override
            public void D(int repeatMode) {
                u0_2.d_2.super.D(repeatMode);
            }

            @Override
            public void F(r0_2 error) {
                u0_2.d_2.super.F(error);
            }

            @Override
            public void H(p1_2 size) {
                u0_2.d_2.super.H(size);
            }

            @Override
            public void I(boolean flag) {
                u0_2.d_2.super.I(flag);
            }

            @Override
            public void J(h1_2 timeline, int reason) {
                u0_2.d_2.super.J(timeline, reason);
            }

            @Override
            public void K() {
                u0_2.d_2.super.K();
            }

            @Override
            public void O(c0_2 mediaItem, int reason) {
                u0_2.d_2.super.O(mediaItem, reason);
            }

            @Override
            public void P(float volume) {
                u0_2.d_2.super.P(volume);
            }

            @Override
            public void V(boolean flag) {
                u0_2.d_2.super.V(flag);
            }

            @Override
            public void W(int index, boolean flag) {
                u0_2.d_2.super.W(index, flag);
            }

            @Override
            public void Y(boolean flag, int state) {
                u0_2.d_2.super.Y(flag, state);
            }

            @Override
            public void a0(u0_2.e_2 oldPosition, u0_2.e_2 newPosition, int reason) {
                u0_2.d_2.super.a0(oldPosition, newPosition, reason);
            }

            @Override
            public void b(boolean flag) {
                u0_2.d_2.super.b(flag);
            }

            @Override
            public void b0() {
                u0_2.d_2.super.b0();
            }

            @Override
            public void c0(r_2 error) {
                u0_2.d_2.super.c0(error);
            }

            @Override
            public void d0(boolean flag, int state) {
                u0_2.d_2.super.d0(flag, state);
            }

            @Override
            public void f(t0_2 metadata) {
                u0_2.d_2.super.f(metadata);
            }

            @Override
            public void g(k0_2 parameters) {
                u0_2.d_2.super.g(parameters);
            }

            @Override
            public void h(j0.d_2 cues) {
                u0_2.d_2.super.h(cues);
            }

            @Override
            public void h0(u0_2.b_2 events) {
                u0_2.d_2.super.h0(events);
            }

            @Override
            public void i0(int width, int height) {
                u0_2.d_2.super.i0(width, height);
            }

            @Override
            public void k0(i0_2 parameters) {
                u0_2.d_2.super.k0(parameters);
            }

            @Override
            public void m0(s1_2 videoSize) {
                u0_2.d_2.super.m0(videoSize);
            }

            @Override
            public void o0(u0_2 currentPlayer, u0_2.c_2 events) {
                u0_2.d_2.super.o0(currentPlayer, events);
            }

            @Override
            public void p(int state) {
                u0_2.d_2.super.p(state);
            }

            @Override
            public void p0(boolean flag) {
                u0_2.d_2.super.p0(flag);
            }

            @Override
            public void q(u1_2 tracks) {
                u0_2.d_2.super.q(tracks);
            }

            @Override
            public void r(List cueList) {
                u0_2.d_2.super.r(cueList);
            }
        });
        playerView.setVisibility(View.VISIBLE);
        playerView.C();
        playerView.setPlayer(player);
    }

    private void loadVideo(Context context, String uri) {
        // A null uri returns before any player is created.
        if (uri == null) return;

        p_2 source;

        // local video
        if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(uri)) {
            source = MediaSourceFactory.fromResource(context, uri);
        } else if (VideoFileUtils.isInVideoDir(context, uri)) {
            // Only the file name is kept. The file is then looked up under the video directory, so
            // "a/b/clip.mp4" becomes videoDir/clip.mp4.
            String internalUri = uri.substring(uri.lastIndexOf('/') + 1);
            File internalFile = new File(VideoFileUtils.getVideoDir(context), internalUri);
            final String internalUrii = internalFile.getPath();
            source = MediaSourceFactory.fromFile(context, internalUrii);
            currentPath = internalUrii;
        } else if (LocalVideoChecker.isAvailable(context, uri)) {
            source = MediaSourceFactory.fromUri(context, uri);
            currentPath = uri;
        } else {
            // A uri that matches no branch leaves both currentPath and the player unchanged.
            return;
        }

        if (source == null) return;

        initPlayer();

        if (player != null) {
            player.J(source);
            player.e();
        }
    }

    private void loadVideoDirect(Context context, String uri) {
        initPlayer();

        if (player == null || uri == null) return;

        p_2 source;

        if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(uri)) {
            // default wallpaper
            source = MediaSourceFactory.fromResource(context, uri);
        } else {
            // any other local wallpaper
            source = MediaSourceFactory.fromUri(context, uri);
        }

        player.J(source);
        player.e();
    }

    private void resume() {
        setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player == null) return;

        // Pause, stop and a() run in that order before the field is cleared. The cleared field
        // makes setPlayWhenReady a no-op afterwards.
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.a();
        player = null;
    }

    private void applySource(String path, boolean preload) {
        if (released) return;

        if (preload) {
            // Both paths receive the application context, not the context stored in the field.
            loadVideoDirect(context.getApplicationContext(), path);
        } else {
            loadVideo(context.getApplicationContext(), path);
        }
    }

    public void setWallpaper(String videoPath) {
        setVideo(videoPath, false);
    }

    public void setVideo(final String path, final boolean preload) {
        // On OLD tier devices the first try runs after 250 ms. While shouldDelayPlayback stays
        // true, tries 1 to 3 repost themselves. Try 4 loads regardless, so the load starts between
        // 250 and 1000 ms after this call.
        if (DeviceClass.getTier(context) == DeviceClass.DeviceTier.OLD) {
            // On old devices wait in 250 ms steps, retrying at most three times
            retryCount = 0;
            // This Handler uses the calling thread's Looper, so setVideo must be called on a
            // thread that has one.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (released) return;
                    ++retryCount;
                    if (IntentHelper.shouldDelayPlayback(context) && retryCount <= 3) {
                        // Try again later
                        handler.postDelayed(this, 250);
                        return;
                    }
                    applySource(path, preload);
                }
            };
            handler.postDelayed(runnable, 250);
            return;
        }

        applySource(path, preload);
    }

    public void destroy() {
        // The flag is set before anything is released, so runnables that are still queued return
        // without loading.
        released = true;

        releasePlayer();

        playerView.B();
        playerView.setPlayer(null);
        playerView = null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player == null || released) return;

        player.B(playWhenReady);
        if (playWhenReady) {
            onPlay();
            if (currentPath != null) {
                // The name keeps only the text after the last '/' and drops the final 4
                // characters, which assumes a four-character extension. For example, "/v/sea.mp4"
                // is stored as "sea".
                String name = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.length() - 4);
                WallpaperPrefs.setLastPlayed(context, name);
            }
        }
    }
}
