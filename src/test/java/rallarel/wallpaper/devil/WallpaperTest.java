/*
 * Drives the wallpaper screen against StubServer, which serves images, previews and videos under
 * server_url from stubs/server. Unlocking spends a key to download the video into the video
 * directory. After that, the same button stores the path under "w1" and opens the live wallpaper
 * picker for LWPService. Other tests cover earning keys in the key dialog, a failed interstitial
 * load that still leads to one started activity for one tap, VideoWallpaperPlayer replacing its
 * player, and formatBytes rounding.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.rallarel.wallpaper.engine.LWPService;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.livewallpaper.ActivityWallpaper;
import com.unity3d.ads.UnityAds;

import app.launcher.BannerController;
import app.wallpaper.VideoWallpaperPlayer;
import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.AppPrefs;
import app.wallpaper3.CreditManager;
import download.LocalVideoChecker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ActivityGallery.creditCount = 0;
        StubServer.start(ctx);
    }

    @After
    public void tearDown() {
        StubServer.stop();
        LocalVideoChecker.release(ctx);
    }

    /** Opens the wallpaper screen with the extras the gallery sends for a catalog name. */
    private ActivityWallpaper open(String name) {
        String base = ctx.getString(R.string.server_url);
        // The same three extras the gallery passes, built from the catalog name; the download
        // stores the file as name plus ".mp4".
        Intent i = new Intent(ctx, ActivityWallpaper.class).putExtra("u1", base + "images/" + name + ".webp")
                .putExtra("u2", base + "previews/" + name + ".webp").putExtra("u3", base + "videos/" + name + ".mp4");
        ActivityWallpaper a = Robolectric.buildActivity(ActivityWallpaper.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String label(ActivityWallpaper a) {
        return ((TextView) a.findViewById(R.id.activity_wallpaper_setwallpaper_tv)).getText().toString();
    }

    private static void tapButton(ActivityWallpaper a) {
        a.findViewById(R.id.activity_wallpaper_setwallpaper).performClick();
    }

    @Test
    public void unlockStoresVideoThenSetWallpaperOpensPicker() throws Exception {
        CreditManager.addKeys(ctx, 1);
        ActivityWallpaper a = open("inferno_01");
        assertEquals("Unlock", label(a));
        tapButton(a);
        // The download finishes off the main looper, so the loop sleeps in real time and idles to
        // deliver the result, giving up after about 5 s (250 × 20 ms).
        for (int i = 0; i < 250 && !label(a).equals("Set Wallpaper"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File stored = new File(VideoFileUtils.getVideoDir(ctx), "inferno_01.mp4");
        assertEquals("Set Wallpaper", label(a));
        // The stored size equals the served file's size, so the whole body was written, and the
        // single key was spent.
        assertEquals(new File("stubs/server/videos/inferno_01.mp4").length(), stored.length());
        assertEquals(0, CreditManager.getKeys(ctx));

        tapButton(a);
        Intent picker = null;
        // Advances the looper in 100 ms steps, up to 4 s, until an activity start appears.
        for (int i = 0; i < 40 && picker == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            picker = shadowOf(a).getNextStartedActivity();
        }
        // The second tap stores the downloaded file's path under "w1" as well as starting the
        // picker.
        assertEquals(stored.getPath(), AppPrefs.getPreferences(ctx).getString("w1", null));
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
        assertEquals(new ComponentName(ctx, LWPService.class),
                picker.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    private static Dialog openKeyDialog(ActivityWallpaper a) {
        a.findViewById(R.id.activity_wallpaper_key).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String keyCounter(ActivityWallpaper a) {
        return ((TextView) a.findViewById(R.id.view_key_tv)).getText().toString();
    }

    @Test
    public void withoutKeysUnlockOpensKeyDialogWhereAnAdEarnsAKey() {
        ActivityWallpaper a = open("inferno_02");
        // With zero keys the tap opens the key dialog instead of downloading, so the label stays
        // "Unlock" and nothing is stored.
        tapButton(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's ads load
        assertEquals("Unlock", label(a));
        assertEquals(0, VideoFileUtils.getVideoDir(ctx).list().length);

        d.findViewById(R.id.view_key_dialog_ll_reward).performClick();
        // UnityAds answers through the main looper, so the reward click grants its key only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CreditManager.getKeys(ctx));
        assertTrue(keyCounter(a).endsWith("x1"));
    }

    @Test
    public void shareAndRateGrantOneKeyOnlyOnce() {
        ActivityWallpaper a = open("inferno_03");
        assertTrue(keyCounter(a).endsWith("x0"));

        openKeyDialog(a).findViewById(R.id.view_key_dialog_ll_share).performClick();
        // Share opens a chooser and grants a key at once; its row is then hidden, so it can pay
        // only once.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(1, CreditManager.getKeys(ctx));
        assertTrue(keyCounter(a).endsWith("x1"));

        Dialog d = openKeyDialog(a);
        assertEquals(View.GONE, d.findViewById(R.id.view_key_dialog_ll_share).getVisibility());
        d.findViewById(R.id.view_key_dialog_ll_rate).performClick();
        // Rate likewise grants one key and is then hidden, while the ad reward row stays visible
        // for repeat use.
        assertEquals(2, CreditManager.getKeys(ctx));
        assertTrue(keyCounter(a).endsWith("x2"));

        d = openKeyDialog(a);
        assertEquals(View.GONE, d.findViewById(R.id.view_key_dialog_ll_share).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.view_key_dialog_ll_rate).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.view_key_dialog_ll_reward).getVisibility());
    }

    @Test
    public void afterAFailedAdLoadOneTapShowsTheAdOnceAndOpensThePickerOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        BannerController banner = new BannerController(host);
        banner.initWithSource("inferno_01");
        main.runOneTask(); // initialised: the ad is asked for
        // the stand-in fails a load only while it is not initialised
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The flag is false only while the next task runs, so the pending load fails; it is set
        // back before showInterstitial so later loads can succeed.
        initialized.set(null, false);
        main.runOneTask();
        initialized.set(null, true);
        banner.showInterstitial();
        // Drains the main looper one task at a time, capped at 50, so every ad answer and any
        // activity start it causes has happened before counting.
        for (int i = 0; i < 50 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        int pickers = 0;
        // Counts every activity started on host; exactly one means the tap did not open the picker
        // twice.
        for (Intent i; (i = shadowOf(host).getNextStartedActivity()) != null; ) {
            pickers++;
        }
        assertEquals(1, pickers);
    }

    @Test
    public void aSecondVideoReleasesThePlayerOfTheFirst() throws Exception {
        File stored = new File(VideoFileUtils.getVideoDir(ctx), "inferno_01.mp4");
        Files.copy(new File("stubs/server/videos/inferno_01.mp4").toPath(), stored.toPath());
        PlayerView view = new PlayerView(ctx);
        VideoWallpaperPlayer video = new VideoWallpaperPlayer(ctx, view);
        video.setWallpaper("android.resource://rallarel.wallpaper.devil/2131820544");
        // One second of looper time lets the player be created and attached to the view before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Player first = view.getPlayer();
        video.setWallpaper(stored.getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(first, view.getPlayer());
        // The first player is back in STATE_IDLE, the state a stopped or released Media3 player
        // reports.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        video.destroy();
    }

    @Test
    public void formatBytesBoundaries() {
        // Values under 1024 print as whole bytes with "byte", and 1024 moves to "Kb".
        assertEquals("0 byte", VideoFileUtils.formatBytes(0));
        assertEquals("1023 byte", VideoFileUtils.formatBytes(1023));
        assertEquals("1 Kb", VideoFileUtils.formatBytes(1024));
        // 1536 / 1024 = 1.5 and 2359296 / 1048576 = 2.25, while exact multiples print without a
        // fraction, as in "1 Kb".
        assertEquals("1.5 Kb", VideoFileUtils.formatBytes(1536));
        assertEquals("1 Mb", VideoFileUtils.formatBytes(1024 * 1024));
        assertEquals("2.25 Mb", VideoFileUtils.formatBytes(1024 * 1024 * 9 / 4));
        assertEquals("1 Gb", VideoFileUtils.formatBytes(1024L * 1024 * 1024));
    }
}
