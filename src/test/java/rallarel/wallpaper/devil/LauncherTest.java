/*
 * Robolectric tests of the splash screen's hand-over to the home screen. With StubServer running,
 * the catalog is fetched and stored and the launch is counted. With no network, onAdLoaded and
 * onAdCompleted are called by hand to show that the launch waits for both. Also without network,
 * the timed check alone launches home, which then shows a toast.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.viewpager2.widget.ViewPager2;

import app.wallpaper3.AppPrefs;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.launcher.ActivityLauncher;
import com.rallarel.wallpaper.main.ActivityMain;
import download.LocalVideoChecker;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() {
        // The gallery's static counter outlives activities, so each test starts from the same
        // value.
        ActivityGallery.creditCount = 8;
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Releases the process-wide video cache so the next test can open its folder again.
        LocalVideoChecker.release(app);
    }

    static void run(long ms) throws InterruptedException {
        // A short real sleep lets background threads, such as the catalog fetch, finish before
        // simulated main-thread time advances.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertStartedMain(ActivityLauncher launcher) {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("ActivityMain not started", next);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself when it hands over.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherFetchesCatalogShowsAdAndHandsOverToHome() throws Exception {
        StubServer.start(app);
        long start = SystemClock.uptimeMillis();
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            run(50);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull("the splash did not hand over", next);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // Arriving before splashDelay shows the launch came from the catalog and ad finishing, not
        // from the timer.
        assertTrue("handed over only by the timed check", SystemClock.uptimeMillis() - start < launcher.splashDelay);
        assertEquals(1, AppPrefs.getLaunchCount(app));
        // The stored catalog text must equal exactly what the server sent.
        assertEquals(WallpaperCatalogTest.catalogJson(), AppPrefs.getPreferences(app).getString("j31", null));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        run(100);
        ViewPager2 pager = main.findViewById(R.id.activity_main_vp2);
        // One page for the local wallpapers plus one per category of the served catalog.
        assertEquals(1 + 3, pager.getAdapter().getItemCount());
    }

    @Test
    public void launchesAtOnceOnlyWhenBothCatalogAndAdAreDone() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // setup lets the stand-in ad load, show and complete; the catalog is not done.
        ActivityLauncher adFirst = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        assertNull(shadowOf(adFirst).getNextStartedActivity());
        // onAdLoaded is the call that marks the catalog done; the ad is already complete, so it
        // launches at once.
        adFirst.onAdLoaded();
        assertStartedMain(adFirst);

        // Started, not yet resumed: the ad has not been requested.
        ActivityLauncher catalogFirst = Robolectric.buildActivity(ActivityLauncher.class, launch).create().start().get();
        catalogFirst.onAdLoaded();
        // The catalog is done but the ad is not, so nothing starts until onAdCompleted.
        assertNull(shadowOf(catalogFirst).getNextStartedActivity());
        catalogFirst.onAdCompleted();
        assertStartedMain(catalogFirst);
    }

    @Test
    public void withoutNetworkHandsOverOnTimedCheckAndHomeShowsToast() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        // 100 ms short of the delay nothing has started; the next 200 ms cross it.
        run(launcher.splashDelay - 100);
        assertNull("launched before the timed check", shadowOf(launcher).getNextStartedActivity());
        run(200);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("no hand-over without network", next);
        // With no network, no catalog was stored.
        assertNull(AppPrefs.getPreferences(app).getString("j31", null));

        Robolectric.buildActivity(ActivityMain.class, next).setup();
        // The home screen warns when it has no connection.
        assertEquals("Need internet connection for full functionality!", ShadowToast.getTextOfLatestToast());
    }
}
