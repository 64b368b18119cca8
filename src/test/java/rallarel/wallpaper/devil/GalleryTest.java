/*
 * Robolectric tests of the gallery screen. Each test opens ActivityGallery with the extras the
 * home screen sends and a generated name list, then drives its grid. They cover the first batch of
 * ten cells, the batches added on scrolling to the bottom, the counter that puts an ad before a
 * wallpaper opens, and the no-internet banner following connectivity broadcasts. The counter is
 * static, so it is reset before every test.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.livewallpaper.ActivityWallpaper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        ActivityGallery.creditCount = 0;
    }

    /** Opens the gallery with the extras the home screen sends, with n catalog-style names. */
    private ActivityGallery open(int n) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Names cycle through three stems, changing every four entries, with suffixes _01 to
            // _04. Index 5 gives 5/4=1, ember, and 5%4+1=2, so ember_02. Index 16 gives 4%3=1,
            // ember, and suffix _01.
            names.add(new String[]{"inferno", "ember", "shadow"}[i / 4 % 3] + "_0" + (i % 4 + 1));
        }
        Intent i = new Intent(ctx, ActivityGallery.class).putExtra("f1", "Inferno").putExtra("f2", "Abandon all hope")
                .putExtra("f3", ctx.getString(R.string.server_url) + "media/inferno.jpg").putExtra("f4", names);
        ActivityGallery a = Robolectric.buildActivity(ActivityGallery.class, i).setup().get();
        // Runs queued main-thread work, such as the ad load, before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static RecyclerView grid(ActivityGallery a) {
        return a.findViewById(R.id.activity_gallery_rv);
    }

    private static void tap(ActivityGallery a, int position) {
        // Throws if the cell at that position is not laid out, so off-screen cells must be
        // scrolled into view first.
        grid(a).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.activity_gallery_item_background).performClick();
    }

    private void assertOpensWallpaper(Intent next, String name) {
        String base = ctx.getString(R.string.server_url);
        assertEquals(ActivityWallpaper.class.getName(), next.getComponent().getClassName());
        // Each URL is the server base plus a directory and the name with its extension.
        assertEquals(base + "images/" + name + ".webp", next.getStringExtra("u1"));
        assertEquals(base + "previews/" + name + ".webp", next.getStringExtra("u2"));
        assertEquals(base + "videos/" + name + ".mp4", next.getStringExtra("u3"));
    }

    @Test
    public void showsFirstBatchAndOpensTappedWallpaper() {
        ActivityGallery a = open(12);
        assertEquals("Inferno", ((android.widget.TextView) a.findViewById(R.id.activity_gallery_title)).getText().toString());
        assertEquals("12 wallpapers", ((android.widget.TextView) a.findViewById(R.id.activity_gallery_tv_count)).getText().toString());
        // Only the first ten of the twelve names are bound at first, while the count text shows
        // all twelve.
        assertEquals(10, grid(a).getAdapter().getItemCount());
        tap(a, 5);
        assertOpensWallpaper(shadowOf(a).getNextStartedActivity(), "ember_02");
    }

    /** Scrolls the grid to its bottom and lets the delayed batch load run. */
    private static int scrollToBottom(ActivityGallery a) {
        // A distance far past the content puts the grid at its end whatever its height.
        grid(a).scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return grid(a).getAdapter().getItemCount();
    }

    @Test
    public void scrollToBottomAddsAtMostSixAndStopsAtEnd() {
        ActivityGallery a = open(17);
        assertEquals(10, grid(a).getAdapter().getItemCount());
        // each batch is reported where it was added: after the entries shown before it
        List<Integer> inserted = new ArrayList<>();
        grid(a).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        assertEquals(16, scrollToBottom(a));
        assertEquals(17, scrollToBottom(a));
        assertEquals(17, scrollToBottom(a));
        // Batches hold at most six, so 17 names go 10, then 16, then 17. The third scroll still
        // reports an insert at 17 while the count stays the same.
        assertEquals(Arrays.asList(10, 16, 17), inserted);
        // the added cells are bound to their own entries
        grid(a).scrollToPosition(16);
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, 16);
        // Position 16 is the seventeenth name, ember_01.
        assertOpensWallpaper(shadowOf(a).getNextStartedActivity(), "ember_01");
    }

    @Test
    public void adGateOpensDirectlyBelowTwentyAndAfterTheAdAtTwenty() {
        ActivityGallery a = open(12); // the ad has loaded while idling
        // 19 is just under the threshold, so the tap opens the wallpaper at once with no ad.
        ActivityGallery.creditCount = 19;
        tap(a, 0);
        assertOpensWallpaper(shadowOf(a).getNextStartedActivity(), "inferno_01");

        ActivityGallery.creditCount = 20;
        tap(a, 1);
        // At 20 the tap itself starts nothing. The wallpaper opens only once the ad finishes on
        // the next idle, and the counter goes back to 0.
        assertNull("the ad comes first", shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensWallpaper(shadowOf(a).getNextStartedActivity(), "inferno_02");
        assertEquals(0, ActivityGallery.creditCount);
    }

    @Test
    public void noInternetBannerFollowsConnectivity() {
        ActivityGallery a = open(4);
        View banner = a.findViewById(R.id.activity_gallery_no_internet);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Dropping the active network and broadcasting the connectivity action makes the screen
        // show its banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Restoring the saved network info and broadcasting again hides the banner.
        shadowOf(cm).setActiveNetworkInfo(online);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
