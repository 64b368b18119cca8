/*
 * Checks NewWallpaperNotifier.maybeNotify, the loading screen and ActivityOpen. maybeNotify either
 * starts ActivityOpenLoading with a list of names in "l1", posts notification 2139, or does
 * nothing and may move the next allowed time back. setUp stores the stub catalog under "j31" and
 * zeroes the static attemptCount, and opened takes the next started activity and requires it to be
 * the loading screen. The next allowed time is read in minutes, so minute() turns the shadow clock
 * into minutes too. runUntil steps the main looper while network and player threads work.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.wallpaper.NewWallpaperNotifier;
import app.wallpaper3.AppPrefs;
import app.wallpaper3.WallpaperPrefs;
import catalog.CatalogPayloads;
import com.rallarel.wallpaper.open.ActivityOpen;
import com.rallarel.wallpaper.open.ActivityOpenLoading;
import download.LocalVideoChecker;
import download.UnlockTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * New wallpapers offered on a tap: NewWallpaperNotifier, the loading screen and ActivityOpen.
 * The app.wallpaper packages are instrumented so their System.currentTimeMillis follows
 * Robolectric's clock (the 42 h back-off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.wallpaper")
public class NewWallpapersTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static and counted across calls; several tests depend on it starting from zero.
        NewWallpaperNotifier.attemptCount = 0;
        storeCatalog(new String(Files.readAllBytes(new File("stubs/server/catalog.json").toPath())));
    }

    @After
    public void tearDown() {
        StubServer.stop();
        LocalVideoChecker.release(app);
    }

    @Test
    public void aTapOpensTheLoadingScreenThenThePagerWhoseFirstPageDrivesTheButton() throws Exception {
        StubServer.start(app);
        NewWallpaperNotifier.maybeNotify(app);
        Intent loading = opened();
        ArrayList<String> list = loading.getStringArrayListExtra("l1");
        // The loading screen is handed a list of 12 names.
        assertEquals(12, list.size());
        ActivityOpenLoading splash = Robolectric.buildActivity(ActivityOpenLoading.class, loading).setup().get();
        // Nothing is started at 1400 ms of clock; at 1500 ms the loading screen starts
        // ActivityOpen with the same list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityOpen.class.getName(), next.getComponent().getClassName());
        assertEquals(list, next.getStringArrayListExtra("l1"));

        ActivityOpen open = Robolectric.buildActivity(ActivityOpen.class, next).setup().get();
        View button = open.findViewById(R.id.activity_open_setwallpaper);
        TextView label = open.findViewById(R.id.activity_open_setwallpaper_tv);
        // After one idle the first page has reported that it is loading.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the page reported LOADING", button.isEnabled());
        assertEquals("Loading...", label.getText().toString());
        // once its (not yet unlocked) video plays, the page offers to unlock it
        runUntil(() -> "Unlock".contentEquals(label.getText()));
        assertEquals("Unlock", label.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void theButtonFollowsTheCurrentPageOnly() throws Exception {
        StubServer.start(app);
        // ember_02 is unlocked first through the stub server; runUntil waits for onUnlocked so
        // that this page counts as unlocked before the screen opens.
        String url = CatalogPayloads.getVideoDir(app) + "ember_02.mp4";
        boolean[] unlocked = new boolean[1];
        new UnlockTask(app, new UnlockTask.WallpaperDownloadListener() {
            public void onUnlocked() {
                unlocked[0] = true;
            }

            public void onUnlockFailed() {
            }
        }, url).execute();
        assertTrue(runUntil(() -> unlocked[0]));
        Intent intent = new Intent(app, ActivityOpen.class)
                .putStringArrayListExtra("l1", new ArrayList<>(Arrays.asList("ember_02", "ember_03", "ember_04")));
        ActivityOpen open = Robolectric.buildActivity(ActivityOpen.class, intent).setup().get();
        TextView label = open.findViewById(R.id.activity_open_setwallpaper_tv);
        // an unlocked wallpaper is offered to be set, not to be unlocked again
        runUntil(() -> "Set Wallpaper".contentEquals(label.getText()));
        assertEquals("Set Wallpaper", label.getText().toString());
        // Page 1 is not the current page, so its report leaves the label as it is.
        report(open, 1, ActivityOpen.WallpaperState.GOT_WALLPAPER);
        assertEquals("Set Wallpaper", label.getText().toString());
        // A GOT_WALLPAPER report from the current page 0 sets the label to Unlock, replacing Set
        // Wallpaper.
        report(open, 0, ActivityOpen.WallpaperState.GOT_WALLPAPER);
        assertEquals("Unlock", label.getText().toString());
    }

    @Test
    public void withoutAListTheScreenClosesAndIsDestroyedCleanly() {
        // Without "l1" the activity is already finishing after create, and destroy must still run
        // without throwing.
        ActivityController<ActivityOpen> open = Robolectric.buildActivity(ActivityOpen.class, new Intent(app, ActivityOpen.class)).create();
        assertTrue(open.get().isFinishing());
        open.destroy();
    }

    @Test
    public void fiveOpensThenANotificationAndA42HourBackOff() throws Exception {
        // Each of the first five calls opens the loading screen and adds one to attemptCount.
        for (int i = 0; i < 5; i++) {
            NewWallpaperNotifier.maybeNotify(app);
            opened();
        }
        // The sixth call starts nothing and posts notification 2139 instead, with the same loading
        // screen and 12 names as its content intent.
        NewWallpaperNotifier.maybeNotify(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2139);
        assertEquals("NEW LIVE WALLPAPER", n.extras.getString(Notification.EXTRA_TITLE));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityOpenLoading.class.getName(), target.getComponent().getClassName());
        assertEquals(12, target.getStringArrayListExtra("l1").size());
        // The next allowed time is moved 2520 minutes (42 h) ahead.
        assertEquals(minute() + 2520, (long) WallpaperPrefs.getNextNotifyTime(app));
        // At 2519 minutes the call is still quiet; one minute more lets it open the screen again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2519));
        NewWallpaperNotifier.maybeNotify(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        NewWallpaperNotifier.maybeNotify(app);
        opened();
    }

    @Test
    public void eachBlockerAloneKeepsItQuiet() throws Exception {
        PowerManager power = app.getSystemService(PowerManager.class);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With a delay of 1, the next time is one minute ahead: quiet now, and it opens once the
        // clock moves one minute.
        WallpaperPrefs.setNextNotifyDelay(app, 1);
        assertQuiet("too early");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        opensNow();
        // Each blocker is set alone and then cleared, and opensNow shows that clearing it is
        // enough to open the screen.
        shadowOf(power).setIsInteractive(false);
        assertQuiet("screen off");
        shadowOf(power).setIsInteractive(true);
        opensNow();
        shadowOf(keyguard).setKeyguardLocked(true);
        assertQuiet("keyguard locked");
        shadowOf(keyguard).setKeyguardLocked(false);
        opensNow();
        airplaneMode(1);
        assertQuiet("airplane mode");
        airplaneMode(0);
        opensNow();
        // The priority, alarms-only and none filters all block; only INTERRUPTION_FILTER_ALL lets
        // the call open the screen again.
        for (int filter : new int[] {NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                NotificationManager.INTERRUPTION_FILTER_ALARMS, NotificationManager.INTERRUPTION_FILTER_NONE}) {
            nm.setInterruptionFilter(filter);
            assertQuiet("do not disturb " + filter);
        }
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        opensNow();
    }

    @Test
    public void fewerThanTenWallpapersBackOff42Hours() throws Exception {
        // With no stored catalog nothing opens, and the next time moves 2520 minutes ahead.
        AppPrefs.getPreferences(app).edit().remove("j31").commit();
        NewWallpaperNotifier.maybeNotify(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(minute() + 2520, (long) WallpaperPrefs.getNextNotifyTime(app));
        // Nine names still back off 42 h and post no notification; ten names open the screen with
        // all ten in the list.
        storeCatalog(catalogOf(9));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2520));
        NewWallpaperNotifier.maybeNotify(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(minute() + 2520, (long) WallpaperPrefs.getNextNotifyTime(app));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        storeCatalog(catalogOf(10));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2520));
        NewWallpaperNotifier.maybeNotify(app);
        assertEquals(10, opened().getStringArrayListExtra("l1").size());
    }

    private void assertQuiet(String why) {
        // Quiet means nothing started, attemptCount still 0 and the next time unchanged: a blocker
        // neither counts as an attempt nor pushes the back-off.
        long next = WallpaperPrefs.getNextNotifyTime(app);
        NewWallpaperNotifier.maybeNotify(app);
        assertNull(why, shadowOf(app).getNextStartedActivity());
        assertEquals(why, 0, NewWallpaperNotifier.attemptCount);
        assertEquals(why, next, (long) WallpaperPrefs.getNextNotifyTime(app));
    }

    /** With the blocker gone, the same call opens the loading screen. */
    private void opensNow() {
        NewWallpaperNotifier.maybeNotify(app);
        opened();
        // Reset so assertQuiet's zero check holds and the five opens in
        // eachBlockerAloneKeepsItQuiet never reach the notification path.
        NewWallpaperNotifier.attemptCount = 0;
    }

    /** Set where devices keep it (Global) and where Robolectric's Settings.System reads it. */
    private void airplaneMode(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
    }

    private Intent opened() {
        // If nothing was started this is null and getComponent throws, which fails the test.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityOpenLoading.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static long minute() {
        // Whole minutes of the shadow clock, matching the unit of getNextNotifyTime.
        return ShadowSystem.currentTimeMillis() / 60_000;
    }

    private static String catalogOf(int count) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Builds one category whose list holds count names: for example, count 2 gives
            // "w0","w1".
            names.append(i == 0 ? "" : ",").append("\"w").append(i).append('"');
        }
        return "{\"c\":[{\"n\":\"N\",\"q\":\"Q\",\"i\":\"i\",\"l\":[" + names + "]}]}";
    }

    private void storeCatalog(String json) {
        AppPrefs.getPreferences(app).edit().putString("j31", json).commit();
    }

    private static void report(ActivityOpen open, int position, ActivityOpen.WallpaperState state) {
        // Sends the result a page would send, through the fragment result API under
        // RESULT_REQUEST_KEY, then idles so the activity's listener runs before the label is read.
        Bundle result = new Bundle();
        result.putInt(ActivityOpen.RESULT_POSITION_KEY, position);
        result.putSerializable(ActivityOpen.RESULT_STATE_KEY, state);
        open.getSupportFragmentManager().setFragmentResult(ActivityOpen.RESULT_REQUEST_KEY, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets network and player threads work, 20 ms of clock a step (at most 6 s), until done holds. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 steps of 20 ms of clock (6 s) each, with 10 ms of real sleep so the network
        // and player threads can progress.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }
}
