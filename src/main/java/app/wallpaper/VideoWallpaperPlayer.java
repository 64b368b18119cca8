/*
 * Plays a muted, looping video inside a PlayerView and records the name of the file being played.
 * setWallpaper or setVideo route through applySource to one of two loaders. On older device tiers
 * this first waits in 250 ms steps. Each loader builds a fresh ExoPlayer in initPlayer, which
 * releases the previous one, then sets a media source and prepares it. When the player reports
 * ready, its listener calls resume, which goes through setPlayWhenReady to start playback, fire
 * the onPlay hook and store the last-played name. destroy sets the released flag, which turns
 * every later entry point and pending delayed attempt into a no-op.
 */
package app.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.media3.ui.PlayerView;

import download.LocalVideoChecker;

import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.WallpaperPrefs;

import java.io.File;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

public class VideoWallpaperPlayer {
    private PlayerView playerView;
    private ExoPlayer player;
    private Context context;
    /**
     * Once set by destroy it never goes back to false. applySource, the delayed runnable and
     * setPlayWhenReady all check it first.
     */
    private boolean released;
    /**
     * Counts the delayed runs of the current setVideo call; it is reset to 0 each time setVideo
     * takes the old-device path.
     */
    private int retryCount;

    /**
     * Path whose file name setPlayWhenReady stores. Only the video-directory and local-check
     * branches of loadVideo assign it, so other loads keep the previous value, or null.
     */
    private String currentPath;

    public VideoWallpaperPlayer(Context context, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        released = false;
    }

    /**
     * Empty hook, called by the listener only when decoder initialization fails.
     */
    public void onPlayerError() {

    }

    /**
     * Empty hook, called each time setPlayWhenReady(true) runs on a live player.
     */
    public void onPlay(){

    }


    private void initPlayer() {
        // A player from an earlier video is released before its replacement is built.
        releasePlayer();
        player = new ExoPlayer.Builder(context).build();
        // Volume 0 mutes the wallpaper, REPEAT_MODE_ONE loops the single item, and the scaling
        // mode fills the surface by cropping instead of letterboxing.
        player.setVolume(0f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // Error code 4001: let subclasses react to the failure.
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                    VideoWallpaperPlayer.this.onPlayerError();
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);

                // State 3: ready, start playing.
                if (playbackState == Player.STATE_READY) {
                    resume();
                }
            }

            // This override and those below only forward to the interface defaults and change no
            // state.
            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Player.Listener.super.onRepeatModeChanged(repeatMode);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                Player.Listener.super.onPlayerErrorChanged(error);
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
                Player.Listener.super.onTrackSelectionParametersChanged(parameters);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Player.Listener.super.onLoadingChanged(isLoading);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
            }

            @Override
            public void onVolumeChanged(float volume) {
                Player.Listener.super.onVolumeChanged(volume);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
                Player.Listener.super.onDeviceVolumeChanged(volume, muted);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
                Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
                Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                Player.Listener.super.onMetadata(metadata);
            }

            @Override
            public void onCues(CueGroup cues) {
                Player.Listener.super.onCues(cues);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                Player.Listener.super.onAvailableCommandsChanged(availableCommands);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
            }

            @Override
            public void onEvents(Player currentPlayer, Player.Events events) {
                Player.Listener.super.onEvents(currentPlayer, events);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Player.Listener.super.onPositionDiscontinuity(reason);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
            }

            @Override
            public void onCues(List cueList) {
                Player.Listener.super.onCues(cueList);
            }
        });
        // The view is made visible and resumed, and the new player is attached only after its
        // listener is in place.
        playerView.setVisibility(View.VISIBLE);
        playerView.onResume();
        playerView.setPlayer(player);
    }

    /**
     * Picks a source by matching the URI in order: the exact resource URI, then a file inside the
     * app's video directory, then a URI that LocalVideoChecker accepts. An unmatched or null URI
     * returns before initPlayer, so any current player keeps running.
     */
    private void loadVideo(Context context, String uri) {
        if (uri == null) return;

        MediaSource source;

        // local video
        if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(uri)) {
            source = MediaSourceFactory.createDefaultSource(context, uri);
        } else if (VideoFileUtils.isInVideoDir(context, uri)) {
            // Keeps only the part after the last '/', then resolves it inside the video directory;
            // for example, "x/y/clip.mp4" becomes VideoDir/clip.mp4. With no '/', lastIndexOf
            // gives -1 and the whole string is kept.
            String internalUri = uri.substring(uri.lastIndexOf('/') + 1);
            File internalFile = new File(VideoFileUtils.getVideoDir(context), internalUri);
            final String internalPath = internalFile.getPath();
            source = MediaSourceFactory.createSource(context, internalPath);
            currentPath = internalPath;
        } else if (LocalVideoChecker.isAvailable(context, uri)) {
            source = MediaSourceFactory.createSource(context, uri);
            currentPath = uri;
        } else {
            return;
        }

        // A null source also returns before initPlayer, leaving the old player in place.
        if (source == null) return;

        // initPlayer is called only after a source exists, so a failed lookup never tears down the
        // current playback.
        initPlayer();

        if (player != null) {
            player.setMediaSource(source);
            player.prepare();
        }
    }

    private void loadVideoDirect(Context context, String uri) {
        // Unlike loadVideo, this releases and rebuilds the player before checking the URI, and it
        // runs no availability checks. A null URI therefore leaves a fresh, unprepared player, and
        // currentPath is not updated.
        initPlayer();

        if (player == null || uri == null) return;

        MediaSource source;

        if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(uri)) {
            // default wallpaper
            source = MediaSourceFactory.createDefaultSource(context, uri);
        } else {
            // any other local wallpaper
            source = MediaSourceFactory.createSource(context, uri);
        }

        player.setMediaSource(source);
        player.prepare();
    }

    private void resume() {
        // Called from the STATE_READY callback; this is what actually starts playback after
        // prepare.
        setPlayWhenReady(true);
    }

    private void releasePlayer() {
        if (player == null) return;

        // Pause, stop and release run in that order before the field is cleared. The cleared field
        // makes setPlayWhenReady a no-op afterwards.
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.release();
        player = null;
    }

    private void applySource(String path, boolean preload) {
        // After destroy, nothing is loaded. Sources are created with the application context
        // rather than the stored one.
        if (released) return;

        if (preload) {
            loadVideoDirect(context.getApplicationContext(), path);
        } else {
            loadVideo(context.getApplicationContext(), path);
        }
    }

    public void setWallpaper(String videoPath) {
        setVideo(videoPath, false);
    }

    public void setVideo(final String path, final boolean preload) {
        // On old devices the first attempt runs after 250 ms and runs again while
        // shouldDelayPlayback holds. Runs at 250, 500 and 750 ms can defer; the fourth, at about
        // 1000 ms, loads regardless.
        if (DeviceClass.getTier(context) == DeviceClass.DeviceTier.OLD) {
            // On old devices wait in 250 ms steps, retrying at most three times
            retryCount = 0;
            // The no-argument Handler binds to the calling thread's Looper, so setVideo must be
            // called on a thread that has one.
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

        // Other device tiers load at once on the calling thread.
        applySource(path, preload);
    }

    public void destroy() {
        // The flag is set before teardown, so queued delayed runs and later setPlayWhenReady calls
        // return early.
        released = true;

        releasePlayer();

        // The view is paused and detached, and its field nulled. After this, any call that reaches
        // initPlayer would fail, which the released checks prevent.
        playerView.onPause();
        playerView.setPlayer(null);
        playerView = null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // A no-op between releasePlayer and the next initPlayer, and always after destroy.
        if (player == null || released) return;

        player.setPlayWhenReady(playWhenReady);
        if (playWhenReady) {
            onPlay();
            if (currentPath != null) {
                // Stores the file name without its last four characters; for example,
                // "/data/videos/sea.mp4" becomes "sea".
                String name = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.length() - 4);
                WallpaperPrefs.setLastPlayed(context, name);
            }
        }
    }
}
