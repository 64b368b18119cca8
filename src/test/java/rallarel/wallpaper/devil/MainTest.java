/*
 * Checks the home screen, ActivityMain, and two related pieces. Its pager shows a local page at
 * position 0 and then one page per category in the stored catalog. The tests cover what a page tap
 * starts, the menu dialog, the toast shown without a network, and how DeviceClass sorts devices
 * into tiers by total memory. startMain can first store the catalog under "j31", then builds the
 * activity and runs LauncherTest.run. page finds a page's fragment by the "f" + position tag that
 * ViewPager2's fragment adapter gives it.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.wallpaper.ui.DeviceClass;
import app.wallpaper.ui.MenuDialog;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.AppPrefs;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.livewallpaper.ActivityWallpaper;
import com.rallarel.wallpaper.main.ActivityMain;
import com.rallarel.wallpaper.saved.ActivitySaved;
import download.LocalVideoChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The URI the local page passes on when only the bundled video is present.
     */
    private static final String VIDEO = "android.resource://rallarel.wallpaper.devil/2131820544";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static, so it is set before each test instead of keeping a value from an earlier one.
        ActivityGallery.creditCount = 8;
    }

    @After
    public void tearDown() {
        StubServer.stop();
        LocalVideoChecker.release(app);
    }

    private ActivityMain startMain(boolean withCatalog) throws Exception {
        if (withCatalog) {
            AppPrefs.getPreferences(app).edit().putString("j31", WallpaperCatalogTest.catalogJson()).commit();
        }
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().get();
        LauncherTest.run(100);
        return main;
    }

    /** Shows the page at position and returns its view. */
    private static View page(ActivityMain main, int position) throws Exception {
        ((ViewPager2) main.findViewById(R.id.activity_main_vp2)).setCurrentItem(position, false);
        LauncherTest.run(100);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("f" + position);
        assertNotNull("no page " + position, fragment);
        return fragment.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Intent tap(ActivityMain main, View page) {
        page.findViewById(R.id.activity_main_item_background).performClick();
        // Null when the click started nothing, which the no-network test relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void pagerShowsCategoriesAndCategoryTapOpensGallery() throws Exception {
        StubServer.start(app);
        ActivityMain main = startMain(true);
        // One local page plus three category pages from the stored catalog.
        assertEquals(1 + 3, ((ViewPager2) main.findViewById(R.id.activity_main_vp2)).getAdapter().getItemCount());
        // Position 0 is current at start, so the title belongs to the local page.
        assertEquals("Your Wallpapers", text(main.getWindow().getDecorView(), R.id.activity_main_tv_title));

        View inferno = page(main, 1);
        assertEquals("Inferno", text(main.getWindow().getDecorView(), R.id.activity_main_tv_title));
        assertEquals("Abandon all hope, ye who enter here.", text(inferno, R.id.activity_main_item_tv_quote));
        assertEquals("4 wallpapers", text(inferno, R.id.activity_main_item_tv_count));
        Intent gallery = tap(main, inferno);
        assertEquals(ActivityGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Inferno", gallery.getStringExtra("f1"));
        assertEquals("Abandon all hope, ye who enter here.", gallery.getStringExtra("f2"));
        // f3 joins the server_url string with the category's image path.
        assertEquals(app.getString(R.string.server_url) + "media/inferno.jpg", gallery.getStringExtra("f3"));
        // A sorted copy, because the order of f4 is not checked.
        List<String> wallpapers = new ArrayList<>(gallery.getStringArrayListExtra("f4"));
        Collections.sort(wallpapers);
        assertEquals(Arrays.asList("inferno_01", "inferno_02", "inferno_03", "inferno_04"), wallpapers);

        main.findViewById(R.id.activity_main_iv_more).performClick();
        assertTrue("menu not shown", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void oneMenuShowsAgainAfterItIsDismissed() throws Exception {
        MenuDialog menu = new MenuDialog(startMain(false));
        menu.show();
        ShadowDialog.getLatestDialog().dismiss();
        menu.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void localPageOpensWallpaperForOneVideoAndSavedForMore() throws Exception {
        ActivityMain main = startMain(false);
        // With no downloaded file, page 0 counts only the bundled video, and the tap opens
        // ActivityWallpaper with that URI in each of u1, u2 and u3.
        View local = page(main, 0);
        assertEquals("1 wallpaper", text(local, R.id.activity_main_item_tv_count));
        Intent wallpaper = tap(main, local);
        assertEquals(ActivityWallpaper.class.getName(), wallpaper.getComponent().getClassName());
        for (String key : new String[]{"u1", "u2", "u3"}) {
            assertEquals(VIDEO, wallpaper.getStringExtra(key));
        }

        // One downloaded video beside the bundled one: two videos.
        assertTrue(new File(VideoFileUtils.getVideoDir(app), "inferno_01.mp4").createNewFile());
        // A new activity is started so the page counts the directory again.
        main = startMain(false);
        local = page(main, 0);
        assertEquals("2 wallpapers", text(local, R.id.activity_main_item_tv_count));
        // With two videos the tap opens ActivitySaved instead.
        assertEquals(ActivitySaved.class.getName(), tap(main, local).getComponent().getClassName());
    }

    @Test
    public void categoryTapWithoutNetworkShowsToastInstead() throws Exception {
        // A null active network makes the device appear to have no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityMain main = startMain(true);
        assertEquals("stored catalog: no toast on start", 0, ShadowToast.shownToastCount());
        // Page 2 is a catalog category, so its tap starts nothing and shows the toast.
        assertNull(tap(main, page(main, 2)));
        assertEquals("Need internet connection for full functionality!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceClassByTotalMemory() {
        long gb = 1024L * 1024 * 1024;
        ActivityManager am = app.getSystemService(ActivityManager.class);
        // One byte either side of 2 GiB and 4 GiB: 2 GiB − 1 is OLD, 2 GiB and 4 GiB − 1 are
        // NORMAL, and 4 GiB is NEW.
        long[] totals = {2 * gb - 1, 2 * gb, 4 * gb - 1, 4 * gb};
        DeviceClass.DeviceTier[] tiers = {DeviceClass.DeviceTier.OLD, DeviceClass.DeviceTier.NORMAL,
                DeviceClass.DeviceTier.NORMAL, DeviceClass.DeviceTier.NEW};
        for (int i = 0; i < totals.length; i++) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            info.totalMem = totals[i];
            shadowOf(am).setMemoryInfo(info);
            assertEquals("totalMem " + totals[i], tiers[i], DeviceClass.classify(app));
        }
    }
}
