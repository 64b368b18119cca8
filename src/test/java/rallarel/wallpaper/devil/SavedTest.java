/*
 * Checks how saved videos are listed and pruned. VideoFileUtils lists the files in the app's video
 * directory before the bundled video. deleteUnusedVideos, called directly or through
 * ActivitySaved's remove button and its confirm dialog, keeps the file named in WallpaperPrefs
 * when LWPService is the active live wallpaper, and deletes it when it is not. Each test builds
 * its own files and wallpaper state before asserting.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rallarel.wallpaper.engine.LWPService;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.saved.ActivitySaved;

import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.WallpaperPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    /**
     * URI of the bundled video, which listVideos returns after any stored files, even when the
     * directory is empty.
     */
    private static final String BUNDLED = "android.resource://rallarel.wallpaper.devil/2131820544";
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // creditCount is static, so it is zeroed before each test to start from a known value.
        ActivityGallery.creditCount = 0;
    }

    /**
     * Writes 16 zero bytes under name in the video directory; the tests only check that the file
     * exists or is listed.
     */
    private File store(String name) throws Exception {
        File f = new File(VideoFileUtils.getVideoDir(ctx), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        return f;
    }

    /** Sets this app's live wallpaper on the video at path, as the picker and the app's pref do. */
    private void setAsWallpaper(File video) throws Exception {
        WallpaperPrefs.setWallpaperUri(ctx, video.getPath());
        // setWallpaperComponent needs this permission, and granting it on the shadow application
        // lets the next call make LWPService the active wallpaper.
        shadowOf(ctx).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(ctx).setWallpaperComponent(new ComponentName(ctx, LWPService.class));
    }

    private static void removeUnused(ActivitySaved a) {
        a.findViewById(R.id.activity_saved_iv_remove).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove all unused Live Wallpapers?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click queued on the main looper, so the deletion, list refresh and
        // toast are done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(ActivitySaved a) {
        return ((RecyclerView) a.findViewById(R.id.activity_saved_rv)).getAdapter().getItemCount();
    }

    @Test
    public void removeKeepsTheSetWallpaperAndCountsTheRest() throws Exception {
        File set = store("inferno_01.mp4");
        File other = store("ember_02.mp4");
        setAsWallpaper(set);
        ActivitySaved a = Robolectric.buildActivity(ActivitySaved.class, new Intent(ctx, ActivitySaved.class)).setup().get();
        assertEquals(3, shown(a));

        removeUnused(a);
        assertTrue(set.exists());
        assertFalse(other.exists());
        // The list started at 3 rows (two stored files plus the bundled entry); only other goes,
        // leaving 2, and the toast reports 1.
        assertEquals(2, shown(a));
        assertEquals("You remove: 1 Live Wallpapers", ShadowToast.getTextOfLatestToast());

        // A second pass has nothing to remove, because the set video is kept and the bundled entry
        // is not in the video directory.
        removeUnused(a);
        assertTrue(set.exists());
        assertEquals("You cant remove any Live Wallpapers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteUnusedVideosRemovesAllWhenWallpaperNotActive() throws Exception {
        assertEquals(0, VideoFileUtils.deleteUnusedVideos(ctx));
        File a = store("inferno_01.mp4");
        store("ember_02.mp4");
        // The pref points at a, but LWPService was never set as wallpaper, so a is deleted along
        // with the other file: 2 removed, directory empty.
        WallpaperPrefs.setWallpaperUri(ctx, a.getPath()); // stale: the live wallpaper is not this app's
        assertEquals(2, VideoFileUtils.deleteUnusedVideos(ctx));
        assertEquals(0, VideoFileUtils.getVideoDir(ctx).list().length);
    }

    @Test
    public void listVideosPutsBundledLast() throws Exception {
        assertEquals(List.of(BUNDLED), VideoFileUtils.listVideos(ctx));
        File a = store("inferno_01.mp4");
        File b = store("ember_02.mp4");
        List<String> list = VideoFileUtils.listVideos(ctx);
        assertEquals(3, list.size());
        // Stored files may come back in either order, so only membership of the first two is
        // checked.
        assertTrue(list.subList(0, 2).containsAll(List.of(a.getPath(), b.getPath())));
        assertEquals(BUNDLED, list.get(2));
    }
}
