/*
 * Plays the chosen wallpaper video, muted, through one ExoPlayer that every engine instance
 * shares, run on a dedicated worker thread. Each engine attaches through
 * PlayerController.getInstance and bumps a static count; the last one destroyed posts releaseAll
 * to the worker. Visibility changes become onSurfaceChanged, which starts a player or moves the
 * existing one to the new surface and resumes it, or onHiddenAll, which pauses and rewinds. Player
 * callbacks and a small PlaybackState machine choose between playing, pausing at position 0 and
 * releasing, and a 10 s retryTime stamp throttles start and resume attempts.
 */
package app.wallpaper2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.Surface;

import app.wallpaper.MediaSourceFactory;
import app.wallpaper.NewWallpaperNotifier;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.AppPrefs;
import app.wallpaper3.WallpaperPrefs;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

public class LiveWallpaperEngine implements WallpaperEngine {

    /**
     * One controller is shared by every engine instance; volatile so the unsynchronized fast path
     * in getInstance sees a fully published instance.
     */
    private static volatile PlayerController controller;
    /** Engines playing through the controller; the last one destroyed releases it. */
    private static volatile int engines;

    /**
     * Each engine attaches to the shared controller, creating it with this context and surface if
     * none exists. It is then counted so onDestroy knows when the last one leaves. If getInstance
     * throws on a null context or an invalid surface, the engine is never counted.
     */
    public LiveWallpaperEngine(Context context, Surface maskedSurface) {
        IntentHelper.disableWebView();
        try {
            Thread.currentThread().setName("lwp");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        PlayerController.getInstance(context, maskedSurface);
        engines++;
    }

    @Override
    public void onTouchEvent(Context context, MotionEvent event) {
        PlayerController.onTouch(context, event);
    }

    @Override
    public void onDestroy(Context context) {
        // Only the destroy that brings the count to zero releases anything. releaseAll checks the
        // count again on the worker thread.
        if (--engines == 0) {
            PlayerController.releaseAsync(context);
        }
    }

    @Override
    public void onVisibilityChanged(Context context,Surface maskedSurface, boolean visible) {
        if (visible) {
            PlayerController.onSurfaceChanged(context, maskedSurface);
        } else {
            PlayerController.onHiddenAll();
        }
    }


    /**
     * EXOPLAYER_READY means a player exists with no media. PREPARING is set after loadSource and
     * READY once ExoPlayer reports ready. PLAYING means playing while visible. SEEKTO means
     * rewinding to 0 while hidden, and SEEEKTO_READY means that rewind finished and the player is
     * paused. A null state means no usable player, after release or an error.
     */
    private enum PlaybackState {
        EXOPLAYER_READY, PREPARING, READY, PLAYING, SEEKTO, SEEEKTO_READY
    }

    /**
     * Owns the single ExoPlayer and the HandlerThread it runs on. Static entry points read the
     * shared controller reference. Player work is posted to handler so it runs on the worker
     * looper; the preference listener and touch handling run on the caller's thread.
     */
    private static final class PlayerController {

        private Looper looper;
        private HandlerThread workerThread;
        private Handler handler;
        private Context context;
        private ExoPlayer player;
        /** The surface the player was last given. */
        private Surface surface;
        private PlaybackState state;
        /**
         * URI last passed to loadSource. It is compared with wallpaperUri to choose between
         * resuming and reloading.
         */
        private String loadedSource;
        /**
         * Time in ms before which onSurfaceAvailable and scheduleResume ignore new requests. It is
         * set 10 s ahead when a request is posted, and reset to 0 by player callbacks, release or
         * an aborted start.
         */
        private long retryTime;
        private String wallpaperUri;
        /**
         * True while the wallpaper is shown. Set by onSurfaceAvailable and scheduleResume, cleared
         * by onHidden, and read by the player callbacks to choose between playing and rewinding.
         */
        private boolean visible;

        /**
         * Static, so the 5 s tap throttle in togglePlaybackTouch holds across controller
         * instances.
         */
        private static long lastTouchTime = 0;

        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
                this::onPreferenceChanged;

        private PlayerController(Context context, Surface maskedSurface) {
            // Guards against bypassing getInstance, which is the only path that creates the
            // controller under the class lock.
            if (controller != null) {
                throw new RuntimeException("Not allowed. Please use getInstance() method");
            }

            // The worker thread gets video priority on API 28 and later, and urgent-display
            // priority before that.
            int priority;
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.P) {
                priority = Process.THREAD_PRIORITY_VIDEO;
            } else {
                priority = Process.THREAD_PRIORITY_URGENT_DISPLAY;
            }
            // Checked before the worker thread starts, so a failure here leaves no thread running.
            if (context == null) throw new RuntimeException("Context null in instance");
            if (maskedSurface == null || !maskedSurface.isValid())
                throw new RuntimeException("Surface error in instance");

            workerThread = new HandlerThread("MyLWP", priority);
            workerThread.start();
            looper = workerThread.getLooper();
            handler = new Handler(looper);

            this.context = context;
            wallpaperUri = WallpaperPrefs.getWallpaperUri(context);

            SharedPreferences pref = AppPrefs.getPreferences(context);
            pref.registerOnSharedPreferenceChangeListener(preferenceListener);

            // On API 30 and later a player is built up front without media, so the first resume
            // loads the source through the EXOPLAYER_READY branch. On older versions the first
            // player is built by startPlayer when a surface arrives.
            if(sdk >= Build.VERSION_CODES.R){
                handler.post(()-> createPlayerAsync(context,maskedSurface));
            }
        }

        private void createPlayerAsync(Context context, Surface surface) {
            createPlayer(context,surface);
        }

        private void resumeOrReload(Context context) {
            // Reached from SEEEKTO_READY. If the same URI is still loaded, the paused player just
            // plays again; otherwise it is stopped and the new URI is prepared.
            if (loadedSource != null && wallpaperUri.equals(loadedSource)) {
                //maybe we can simply resume instead of reloading video
                play();
            } else {
                player.stop();
                //load new source i.e wallpaper has changed
                loadSource(context, wallpaperUri);
            }
        }

        /**
         * Double-checked locking: the unsynchronized read returns an existing controller cheaply,
         * and the check is repeated under the class lock so two engines starting together create
         * only one. Once a controller exists, the arguments are ignored.
         */
        private static PlayerController getInstance(Context context, Surface maskedSurface) {
            final PlayerController ref;
            if (controller == null) {
                synchronized (PlayerController.class) {
                    if (controller == null) {
                        controller = new PlayerController(context, maskedSurface);
                    }
                    ref = controller;
                }
            } else {
                ref = controller;
            }
            return ref;
        }

        private void startPlayerAsync(Context context, Surface maskedSurface) {
            startPlayer(context, maskedSurface);
        }

        /**
         * Only key w1 matters. The new URI is stored at once. On API 30 and later, when a player
         * exists and the URI differs from the loaded one, the stop and reload are posted to the
         * worker; otherwise the new URI is picked up at the next load.
         */
        private void onPreferenceChanged(SharedPreferences pref, String key) {
            if (handler != null && workerThread != null && looper != null) {
                //we are on main thread !
                if (key != null && key.equals("w1")) {
                    wallpaperUri = pref.getString(key, "android.resource://rallarel.wallpaper.devil/2131820544");
                    if (player != null && context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if(!wallpaperUri.equals(loadedSource)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    player.stop();
                                    loadSource(context, wallpaperUri);
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Reached from a tap. Only while visible and playing does it let NewWallpaperNotifier
         * decide whether to notify.
         */
        private void onTapRefresh(Context context) {
            if (visible &&  state == PlaybackState.PLAYING) {
                NewWallpaperNotifier.maybeNotify(context);
            }
        }


        private static void releaseAll(Context context) {
            // An engine created while this release was queued keeps the controller.
            if(controller != null && engines == 0) {
                // Order matters: the listener goes first so no new reload can be posted, the
                // player is released while the handler still exists, and the static reference is
                // cleared last so a later getInstance builds a fresh controller.
                controller.unregisterPreferenceListener(context);
                controller.releasePlayer();
                controller.releaseHandler();
                controller.releaseLooper();
                controller.releaseThread();
                controller.clearInstance();
            }
        }

        private void resumeAsync(Context context){
            resumeFromState(context);
        }

        /**
         * Marks visible even when the checks below fail, so later callbacks treat the wallpaper as
         * shown. For example, a call at t=1000 ms stamps 11000 ms, and calls before then return
         * early unless a callback or an aborted start resets retryTime to 0.
         */
        private void onSurfaceAvailable(Context context, Surface maskedSurface) {
            visible = true;

            if (context == null) {
                return;
            }
            if (maskedSurface == null || !maskedSurface.isValid()) {
                return;
            }
            if (retryTime > System.currentTimeMillis()) {
                return;
            }
            retryTime = System.currentTimeMillis() + 10_000;
            handler.post(() -> startPlayerAsync(context, maskedSurface));
        }

        private void startPlayer(Context context, Surface maskedSurface) {

            // Visibility can change between posting and running. Exiting resets retryTime so the
            // next surface event can try again at once.
            if (!visible) {
                retryTime = 0;
                return;
            }

            if (player != null) {
                retryTime = 0;
                return;
            }

            createPlayer(context,maskedSurface);
            loadSource(context, wallpaperUri);
        }

        /**
         * Builds a muted, looping player on the given surface and records that surface for the
         * comparison in onSurfaceChanged. It is built from work posted to the worker, so its
         * listener callbacks arrive on the worker looper.
         */
        private void createPlayer(Context context, Surface maskedSurface) {
            player = new ExoPlayer.Builder(context)
                    .setMediaSourceFactory(MediaSourceFactory.createDataSourceFactory(context))
                    .build();
            player.setVideoSurface(maskedSurface);
            surface = maskedSurface;
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            player.setVolume(0f);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    // Any error clears state, so onHidden schedules a release and scheduleResume
                    // stops resuming; the throttle is also reset.
                    retryTime = 0;
                    state = null;
                    // 2005: source file not found
                    if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                        // When the loaded file is gone, the URI reverts to the default resource,
                        // so the next load after the player is rebuilt uses that instead of the
                        // missing file.
                        if (loadedSource != null && !VideoFileUtils.videoExists(context, loadedSource)) {
                            wallpaperUri = "android.resource://rallarel.wallpaper.devil/2131820544";
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    // 3: player is ready
                    if (playbackState == Player.STATE_READY) {
                        retryTime = 0;
                        // A hidden player that has finished rewinding is handled by API level. On
                        // API 30 and later it is paused and kept as SEEEKTO_READY; on older
                        // versions it is released.
                        if (!visible && state == PlaybackState.SEEKTO) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                state = PlaybackState.SEEEKTO_READY;
                                player.pause();
                            } else {
                                releasePlayer();
                            }
                            return;
                        }
                        // Any other ready player plays if visible. If hidden, it goes through
                        // togglePlayback, which rewinds a player that is not playing.
                        state = PlaybackState.READY;
                        if (visible) {
                            play();
                        } else {
                            togglePlayback();
                        }
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    Player.Listener.super.onIsPlayingChanged(isPlaying);
                    retryTime = 0;
                    // While visible, every playing change marks PLAYING, drops queued worker work
                    // and restarts the player if it stopped.
                    if (visible) {
                        state = PlaybackState.PLAYING;
                        handler.removeCallbacksAndMessages(null);
                        if(!isPlaying){
                            player.play();
                        }
                    } else if (state == PlaybackState.SEEEKTO_READY) {
                        return;
                    } else if (state == PlaybackState.SEEKTO) {
                        player.play();
                    } else {
                        state = PlaybackState.READY;
                        seekToStart();
                    }
                }
            });

            // Foreground mode on API 30 and later keeps the player's resources held while it is
            // paused or idle.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                player.setForegroundMode(true);
            }
            state = PlaybackState.EXOPLAYER_READY;
        }

        /**
         * Limits tap handling to once per 5 s. The stamp is moved forward before posting, so taps
         * inside the window are dropped.
         */
        private void togglePlaybackTouch(Context context) {
            if(lastTouchTime > System.currentTimeMillis())return;
            lastTouchTime = System.currentTimeMillis() + 5_000;
            if (handler != null && workerThread != null && looper != null) {
                handler.post(() -> onTapRefresh(context));
            }
        }

        /**
         * Reads the controller once into ref so all checks use the same instance. It reacts only
         * to finger-up while visible and playing.
         */
        public static void onTouch(Context context, MotionEvent event) {
            if (context == null) {
                return;
            }
            if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                final PlayerController ref = controller;
                if (ref != null) {
                    if (ref.visible) {
                        if (ref.state == PlaybackState.PLAYING) {
                            ref.togglePlaybackTouch(context);
                        }
                    }
                }
            }
        }

        private static void onHiddenAll() {
            if(controller != null){
                controller.onHidden();
            }
        }

        /**
         * Hiding acts on state. A null state means no usable player, so it is released. A
         * preparing player is left to its ready callback, which rewinds it because visible is now
         * false. A playing one is paused through togglePlayback on the worker.
         */
        private void onHidden() {
            visible = false;

            if (handler == null || looper == null || workerThread == null) {
                //released
                return;
            }

            if (state == null) {
                scheduleRelease();
                return;
            }
            if (state == PlaybackState.PREPARING) {
                return;
            }
            if (player == null) {
                return;
            }
            if (state == PlaybackState.PLAYING) {
                handler.post(this::togglePlayback);
            }
        }

        /**
         * Acts only on a hidden player with a usable state. A playing one pauses, and
         * onIsPlayingChanged then starts a rewind; a stopped one rewinds directly.
         */
        private void togglePlayback() {
            if (handler == null || workerThread == null || looper == null) {
                return;
            }
            if (state == null || state == PlaybackState.PREPARING) return;
            if (visible) return;
            if (player == null) return;
            if (player.isPlaying()) {
                player.pause();
            } else {
                seekToStart();
            }
        }

        private void play() {
            player.play();
        }

        /**
         * Records the URI before preparing, so resumeOrReload and the error listener compare
         * against what is actually loaded. State stays PREPARING until the ready callback.
         */
        private void loadSource(Context context, String wallpaperUri) {
            loadedSource = wallpaperUri;
            MediaSource source;
            if (wallpaperUri.equals("android.resource://rallarel.wallpaper.devil/2131820544")) {
                source = MediaSourceFactory.createDefaultSource(context, wallpaperUri);
            } else {
                source = MediaSourceFactory.createSource(context, loadedSource);
            }
            player.setMediaSource(source);
            player.prepare();
            state = PlaybackState.PREPARING;
        }

        private void releaseHandler() {
            if (handler == null) return;
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        private void releaseThread() {
            if (workerThread == null) return;
            workerThread.quit();
            workerThread = null;
        }

        /**
         * Posted rather than run directly, so the release runs on the worker thread after any work
         * already queued there.
         */
        private static void releaseAsync(Context context) {
            if (controller != null && controller.handler != null && controller.workerThread != null && controller.looper != null) {
                controller.handler.post(()-> releaseAll(context));
            }
        }

        private void releaseLooper() {
            if (looper == null) return;
            // HandlerThread.quit quits this same looper, so releaseThread afterwards mainly drops
            // the thread reference.
            looper.quit();
            looper = null;
        }

        private void scheduleRelease() {
            if (handler == null || workerThread == null || looper == null) {
                //released
                return;
            }
            if (player == null) {
                return;
            }
            handler.post(this::releasePlayer);
        }

        private void releasePlayer() {
            // Queued worker work is cleared first, so no pending play or load touches the player
            // after release. A null state makes onHidden and scheduleResume treat the player as
            // gone.
            handler.removeCallbacksAndMessages(null);
            state = null;
            retryTime = 0;
            if (player == null) {
                return;
            }
            player.release();
            player = null;
        }

        private void clearInstance() {
            retryTime = 0;
            state = null;
            controller = null;
        }

        private void unregisterPreferenceListener(Context context) {
            try {
                SharedPreferences pref = AppPrefs.getPreferences(context);
                pref.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        private void seekToStart() {
            // SEEKTO lets the ready callback recognise the end of a hidden rewind.
            state = PlaybackState.SEEKTO;
            player.seekTo(0L);
        }

        private static void onSurfaceChanged(Context context, Surface maskedSurface) {
            PlayerController ref = controller;
            if(ref != null) {
                // An existing player is moved to this surface if it is a new one, and resumed;
                // without one a fresh player is started, subject to the 10 s throttle.
                if(ref.player != null){
                    if (ref.surface != maskedSurface && ref.looper != null) {
                        ref.surface = maskedSurface;
                        // Posted through a handler of its own, so a play that starts meanwhile and
                        // drops the work queued on handler does not drop the move.
                        new Handler(ref.looper).post(() -> {
                            if (ref.player != null) ref.player.setVideoSurface(maskedSurface);
                        });
                    }
                    // The surface move was posted first on the same looper, so it runs before this
                    // resume.
                    ref.scheduleResume(context);
                }else{
                    ref.onSurfaceAvailable(context,maskedSurface);
                }
            }
        }

        /**
         * Only a player with a known state that is neither preparing nor playing is resumed, at
         * most once per 10 s window. For example, with state EXOPLAYER_READY the posted resume
         * loads the source.
         */
        private void scheduleResume(Context context) {
            visible = true;
            if (handler != null)
                if(looper != null)
                    if(workerThread != null)
                        if (state != null) {
                            if (state == PlaybackState.PREPARING) return;
                            if (player == null) return;
                            if (state == PlaybackState.PLAYING) return;
                            if (retryTime > System.currentTimeMillis()) return;
                            retryTime = System.currentTimeMillis() + 10_000;
                            handler.post(()-> resumeAsync(context));
                        }
        }

        /**
         * EXOPLAYER_READY has no media yet, so the source is loaded. SEEEKTO_READY resumes or
         * reloads depending on the URI. Any other state just plays.
         */
        private void resumeFromState(Context context) {
            if (!visible) {
                retryTime = 0;
                return;
            }
            if (player == null) {
                retryTime = 0;
                return;
            }
            if (state == PlaybackState.EXOPLAYER_READY) {
                loadSource(context, wallpaperUri);
            } else if (state == PlaybackState.SEEEKTO_READY) {
                resumeOrReload(context);
            } else {
                play();
            }
        }

    }
}
