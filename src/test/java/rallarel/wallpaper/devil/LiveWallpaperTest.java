/*
 * Drives the live wallpaper engine under Robolectric and checks what its shared player controller
 * does. Most tests call start, which stores a video path, creates the service's engine and its
 * surface, waits for EXOPLAYER_READY, then shows the engine. The controller's private fields are
 * read by reflection through controller and field. Player getters run only on the controller's
 * looper through onPlayerThread. idleUntil moves things forward by stepping the main looper's
 * clock and draining the player looper until a check holds, and tearDown waits for the controller
 * to be released.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.wallpaper.NewWallpaperNotifier;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper2.FallbackWallpaperEngine;
import app.wallpaper2.LiveWallpaperEngine;
import app.wallpaper3.AppPrefs;
import app.wallpaper3.WallpaperPrefs;
import com.rallarel.wallpaper.engine.LWPService;
import com.rallarel.wallpaper.open.ActivityOpenLoading;
import download.LocalVideoChecker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The live wallpaper service. Its engine plays through LiveWallpaperEngine's private static
 * PlayerController on the "MyLWP" thread, read here by reflection. app.wallpaper2 is instrumented
 * so that its System.currentTimeMillis follows Robolectric's clock (the 10 s and 5 s windows).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.wallpaper2")
public class LiveWallpaperTest {
    private static final String BUNDLED = "android.resource://rallarel.wallpaper.devil/2131820544";
    private Application app;
    /**
     * Set only by start, so tearDown skips the engine steps in tests that build no engine, such as
     * the fallback test.
     */
    private WallpaperService.Engine engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These static fields can keep values from an earlier test in the same sandbox, so the
        // attempt count, last tap time and engine count are zeroed before each test.
        NewWallpaperNotifier.attemptCount = 0;
        declared(Class.forName(LiveWallpaperEngine.class.getName() + "$PlayerController"), "lastTouchTime").setLong(null, 0);
        declared(LiveWallpaperEngine.class, "engines").setInt(null, 0);
    }

    @After
    public void tearDown() throws Exception {
        if (engine != null) {
            // hidden first, as the system does: a visible player drops work posted before it plays
            engine.onVisibilityChanged(false);
            engine.onSurfaceDestroyed(engine.getSurfaceHolder());
            // Steps 10 ms of clock at a time until the static controller is cleared; the field is
            // forced to null before the assertion, so a failed release does not carry the
            // controller into the next test.
            boolean released = idleUntil(10, () -> controller() == null);
            declared(LiveWallpaperEngine.class, "controller").set(null, null);
            assertTrue("destroy releases the shared controller", released);
        }
        LocalVideoChecker.release(app);
    }

    @Test
    public void playsTheChosenVideoMutedInALoop() throws Exception {
        // storeVideo copies a real file into the video directory, and loadedSource must then equal
        // that exact path.
        String video = storeVideo("inferno_01");
        start(video);
        waitFor("PLAYING");
        assertEquals(video, field("loadedSource"));
        ExoPlayer player = (ExoPlayer) field("player");
        assertTrue(onPlayerThread(player::isPlaying));
        // Volume 0 and REPEAT_MODE_ONE are how muted and looping show up on the player; each
        // getter goes through onPlayerThread.
        assertEquals(0f, onPlayerThread(player::getVolume), 0f);
        assertEquals(Player.REPEAT_MODE_ONE, (int) onPlayerThread(player::getRepeatMode));
    }

    @Test
    public void hidingRewindsAndPausesAndShowingResumesWithoutReloading() throws Exception {
        String video = storeVideo("inferno_01");
        start(video);
        waitFor("PLAYING");
        ExoPlayer player = (ExoPlayer) field("player");
        engine.onVisibilityChanged(false);
        // with the clock held, so it is the hiding that pauses, not the end of a loop
        assertTrue(idleUntil(0, () -> "SEEEKTO_READY".equals(state())));
        // Position 0 proves that hiding rewinds as well as pauses.
        assertFalse(onPlayerThread(player::isPlaying));
        assertEquals(0L, (long) onPlayerThread(player::getCurrentPosition));
        engine.onVisibilityChanged(true);
        waitFor("PLAYING");
        // The same instance and source show that showing again reuses the prepared player rather
        // than building or loading a new one.
        assertSame(player, field("player"));
        assertEquals(video, field("loadedSource"));
    }

    @Test
    public void aResumeIsPostedAtMostOncePer10Seconds() throws Exception {
        startHidden();
        Looper looper = (Looper) field("looper");
        // Pausing the player looper keeps posted work queued, so posts counts sends made by the
        // engine, not work that has run.
        AtomicInteger posts = countPosts(looper);
        shadowOf(looper).pause();
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        // One send is counted across the show, hide and show 9900 ms later; 100 ms on, a hide and
        // show bring it to two, so a resume is posted again once 10000 ms have passed since the
        // first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9900));
        engine.onVisibilityChanged(true);
        assertEquals(1, posts.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertEquals(2, posts.get());
        // Unpausing runs the queued work, and the player must reach PLAYING again.
        shadowOf(looper).unPause();
        waitFor("PLAYING");
    }

    @Test
    public void aTapWhilePlayingOffersNewWallpapersAtMostOncePer5Seconds() throws Exception {
        String catalog = new String(Files.readAllBytes(new File("stubs/server/catalog.json").toPath()));
        // The catalog is stored under "j31" before the engine starts, so a tap has wallpapers to
        // offer.
        AppPrefs.getPreferences(app).edit().putString("j31", catalog).commit();
        startHidden();
        // A tap while hidden starts no activity.
        assertNull("hidden", tap());
        engine.onVisibilityChanged(true);
        waitFor("PLAYING");
        // This first tap while playing opens the loading screen and sets the start of the 5 s
        // window that the next taps are measured from.
        assertEquals(ActivityOpenLoading.class.getName(), tap().getComponent().getClassName());
        // with the player thread held, so its state stays PLAYING: only taps past the window post
        Looper looper = (Looper) field("looper");
        AtomicInteger posts = countPosts(looper);
        shadowOf(looper).pause();
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        // At 4999 ms the tap posts nothing; one more millisecond reaches 5000 ms, and that tap
        // posts once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4999));
        engine.onTouchEvent(up);
        assertEquals("second tap within 5 s", 0, posts.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        engine.onTouchEvent(up);
        assertEquals(1, posts.get());
        ((Handler) field("handler")).removeCallbacksAndMessages(null);
        shadowOf(looper).unPause();
    }

    /** Swaps the controller's handler for one that counts what is posted to the player thread. */
    private AtomicInteger countPosts(Looper looper) throws Exception {
        // post, postDelayed and sendMessage on a Handler all reach sendMessageAtTime, so this
        // override counts them; the replacement is bound to the same looper, so messages still run
        // there. It needs a live controller.
        AtomicInteger posts = new AtomicInteger();
        declared(controller().getClass(), "handler").set(controller(), new Handler(looper) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                posts.incrementAndGet();
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        return posts;
    }

    @Test
    public void changingW1LoadsTheNewVideo() throws Exception {
        start(storeVideo("inferno_01"));
        waitFor("PLAYING");
        String other = storeVideo("ember_01");
        // The preference changes while the engine is playing, with no new engine.
        WallpaperPrefs.setWallpaperUri(app, other);
        // Loops until both the source has switched and the new video plays.
        assertTrue(idleUntil(10, () -> other.equals(field("loadedSource")) && "PLAYING".equals(state())));
    }

    @Test
    public void aMissingVideoFallsBackToTheBundledOneOnTheNextShow() throws Exception {
        // This file is never created, so loading it fails.
        String gone = new File(VideoFileUtils.getVideoDir(app), "gone.mp4").getPath();
        start(gone);
        // media3 retries the missing file for about 3 s of clock before reporting error 2005
        assertTrue(idleUntil(10, () -> gone.equals(field("loadedSource")) && state() == null));
        engine.onVisibilityChanged(false);
        // Hiding after the failure releases the player.
        assertTrue(idleUntil(10, () -> field("player") == null));
        engine.onVisibilityChanged(true);
        // The next show loads BUNDLED in place of the missing path.
        assertTrue(idleUntil(10, () -> BUNDLED.equals(field("loadedSource")) && "PLAYING".equals(state())));
    }

    @Test
    public void aSecondEngineGetsThePlayerOnItsSurfaceAndTheFirstKeepsItAfterTheSecondGoes() throws Exception {
        start(storeVideo("inferno_01"));
        waitFor("PLAYING");
        ExoPlayer player = (ExoPlayer) field("player");
        // A second engine from a new service shares the static controller, so the same player is
        // moved to the preview's surface.
        WallpaperService.Engine preview = Robolectric.setupService(LWPService.class).onCreateEngine();
        preview.onCreate(preview.getSurfaceHolder());
        preview.onSurfaceCreated(preview.getSurfaceHolder());
        preview.onVisibilityChanged(true);
        // Surfaces are compared by identity with ==.
        assertTrue(idleUntil(10, () -> output(player) == preview.getSurfaceHolder().getSurface()));
        preview.onVisibilityChanged(false);
        preview.onSurfaceDestroyed(preview.getSurfaceHolder());
        // After the preview is hidden and destroyed, showing the first engine again keeps the same
        // player and moves its output back to the first surface.
        engine.onVisibilityChanged(true);
        waitFor("PLAYING");
        assertSame(player, field("player"));
        assertTrue(idleUntil(10, () -> output(player) == engine.getSurfaceHolder().getSurface()));
    }

    /** The surface the player renders to, as media3 1.4.1's ExoPlayerImpl holds it. */
    private Object output(ExoPlayer player) throws Exception {
        return onPlayerThread(() -> declared(player.getClass(), "videoOutput").get(player));
    }

    @Test
    public void theFallbackReleasesFromAnotherThreadThePlayerItHadThen() throws Exception {
        // The path is written to "w1" directly, without start, so no LiveWallpaperEngine or
        // controller is created here.
        AppPrefs.getPreferences(app).edit().putString("w1", storeVideo("inferno_01")).commit();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30; // a NEW device builds its player at once
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Only a Surface is needed; it is taken from an engine's holder without creating that
        // engine.
        Surface surface = Robolectric.setupService(LWPService.class).onCreateEngine().getSurfaceHolder().getSurface();
        FallbackWallpaperEngine fallback = new FallbackWallpaperEngine();
        Field player = declared(FallbackWallpaperEngine.class, "player");
        fallback.onVisibilityChanged(app, surface, true);
        ExoPlayer first = (ExoPlayer) player.get(fallback);
        // onDestroy runs on a plain thread, and join makes it finish before the second show.
        Thread other = new Thread(() -> fallback.onDestroy(app));
        other.start();
        other.join();
        fallback.onVisibilityChanged(app, surface, true);
        // Idling the main looper runs anything queued there before the two players are checked.
        shadowOf(Looper.getMainLooper()).idle();
        ExoPlayer second = (ExoPlayer) player.get(fallback);
        // The player held at destroy time ends in STATE_IDLE, while the one built by the later
        // show does not, so the release acted on the earlier instance only.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertNotEquals(Player.STATE_IDLE, second.getPlaybackState());
        fallback.onDestroy(app);
    }

    private String storeVideo(String name) throws Exception {
        // Files.copy without a replace option fails if the file exists, so each name can be stored
        // only once per test.
        File file = new File(VideoFileUtils.getVideoDir(app), name + ".mp4");
        Files.copy(new File("stubs/server/videos/" + name + ".mp4").toPath(), file.toPath());
        return file.getPath();
    }

    /** Creates the service's engine on its own surface holder with "w1" = uri and shows it. */
    private void start(String uri) throws Exception {
        AppPrefs.getPreferences(app).edit().putString("w1", uri).commit();
        engine = Robolectric.setupService(LWPService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // The engine is shown only after the controller reports EXOPLAYER_READY, so every test
        // starts with a built player.
        waitFor("EXOPLAYER_READY");
        engine.onVisibilityChanged(true);
    }

    /**
     * Leaves a prepared player paused at the start, in state SEEEKTO_READY.
     */
    private void startHidden() throws Exception {
        start(storeVideo("inferno_01"));
        waitFor("PLAYING");
        engine.onVisibilityChanged(false);
        waitFor("SEEEKTO_READY");
    }

    /** Taps the wallpaper, runs the player thread, returns the activity it started, if any. */
    private Intent tap() throws Exception {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling the player looper runs whatever the tap posted; getNextStartedActivity returns
        // null if nothing was started.
        shadowOf((Looper) field("looper")).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Field declared(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible lets get and set reach private fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object controller() throws Exception {
        // Static and null before the first engine builds a controller and after the controller is
        // released.
        return declared(LiveWallpaperEngine.class, "controller").get(null);
    }

    private Object field(String name) throws Exception {
        Object c = controller();
        // Returns null when there is no controller, so checks made after a release read null
        // instead of throwing.
        return c == null ? null : declared(c.getClass(), name).get(c);
    }

    private String state() throws Exception {
        Object s = field("state");
        // The state is compared by its string form against names such as PLAYING.
        return s == null ? null : s.toString();
    }

    /** The player may only be read on its own thread. */
    @SuppressWarnings("unchecked")
    private <T> T onPlayerThread(Callable<T> call) throws Exception {
        // The lambda runs on another looper, so its result or its exception comes back through a
        // one-slot array; idle runs it before the slot is read, and an exception is then rethrown
        // here.
        Object[] out = new Object[1];
        Looper looper = (Looper) field("looper");
        new Handler(looper).post(() -> {
            try {
                out[0] = call.call();
            } catch (Exception e) {
                out[0] = e;
            }
        });
        shadowOf(looper).idle();
        if (out[0] instanceof Exception) {
            throw (Exception) out[0];
        }
        return (T) out[0];
    }

    private void waitFor(String state) throws Exception {
        // The failure message shows the state last seen; 10 ms steps, at most 1000 of them, give
        // up to 10 s of clock.
        assertTrue("waiting for " + state + ", state " + state(), idleUntil(10, () -> state.equals(state())));
    }

    /** Runs the main and player threads, step ms of clock a step (1000 steps at most), until check holds. */
    private boolean idleUntil(long step, Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 1000 && !check.call(); i++) {
            // The real sleep gives threads that are not stepped here a moment to run between
            // steps.
            Thread.sleep(1);
            // A step of 0 drains queued work without moving the clock, which the hide test needs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // The looper is read again on every pass because the controller can be released or
            // replaced in between.
            Looper looper = (Looper) field("looper");
            if (looper != null) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException released) {
                    // the controller quit its looper meanwhile
                }
            }
        }
        // The check runs once more after the loop, so the result reflects the last step.
        return check.call();
    }
}
