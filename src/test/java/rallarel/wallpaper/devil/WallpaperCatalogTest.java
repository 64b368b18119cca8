/*
 * Tests WallpaperCatalog.loadCatalog, which parses catalog JSON kept in AppPrefs under "j31", and
 * CatalogPayloads.AdFetchTask, which fetches catalog.json from StubServer and stores it under that
 * key. Parsing gives null for absent, "0", malformed or incomplete input. When the first requests
 * fail, the fetch makes three requests, and it stores the body and calls back once only if one of
 * them succeeds.
 */
package rallarel.wallpaper.devil;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.AsyncTask;

import app.wallpaper3.AppPrefs;
import catalog.CatalogItem;
import catalog.CatalogPayloads;
import catalog.WallpaperCatalog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperCatalogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the same file StubServer serves, so the stored and served JSON can be compared as
     * strings.
     */
    static String catalogJson() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")), "UTF-8");
    }

    private List<CatalogItem> load(String stored) {
        // commit writes synchronously, so loadCatalog sees the value on the next line.
        AppPrefs.getPreferences(app).edit().putString("j31", stored).commit();
        return WallpaperCatalog.loadCatalog(app);
    }

    @After
    public void tearDown() {
        // Frees the server_url port for the next test's server.
        StubServer.stop();
    }

    @Test
    public void parsesStoredCatalog() throws Exception {
        List<CatalogItem> items = load(catalogJson());
        assertEquals(3, items.size());
        CatalogItem first = items.get(0);
        assertEquals("Inferno", first.title);
        assertEquals("Abandon all hope, ye who enter here.", first.quote);
        assertEquals("inferno", first.fileName);
        assertEquals(new HashSet<>(Arrays.asList("inferno_01", "inferno_02", "inferno_03", "inferno_04")),
                new HashSet<>(first.wallpapers));
        assertEquals("Shadows", items.get(2).title);
    }

    @Test
    public void missingOrBrokenCatalogGivesNull() throws Exception {
        assertNull("nothing stored", WallpaperCatalog.loadCatalog(app));
        assertNull("\"0\"", load("0"));
        assertNull("malformed JSON", load("{\"c\": [ {\"n\": "));
        // Removing the "q" field from one entry makes the whole catalog null, not a shorter list.
        assertNull("entry without \"q\"", load(catalogJson().replace("\"q\": \"From a little spark may burst a flame.\",", "")));
        assertNull("not JSON", load("<html>Server error</html>"));
    }

    @Test
    public void fetchTriesThreeTimes() throws Exception {
        for (int failing : new int[]{2, 3}) {
            // start zeroes the request counter and the failing count, so the failing count must be
            // set after it.
            StubServer.start(app);
            StubServer.failingCatalogRequests = failing;
            // Clears any "j31" left by the previous round, so the null check in the all-failing
            // round tests this round alone.
            AppPrefs.getPreferences(app).edit().clear().commit();
            AtomicInteger heard = new AtomicInteger();
            CatalogPayloads.AdFetchTask task = new CatalogPayloads.AdFetchTask(app, 3, heard::incrementAndGet);
            task.execute();
            for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
                LauncherTest.run(10);
            }
            assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
            // Both rounds make exactly 3 requests: with 2 failures the third succeeds and no
            // fourth is sent, and with 3 failures the task stops after the third.
            assertEquals(3, StubServer.catalogRequests.get());
            String stored = AppPrefs.getPreferences(app).getString("j31", null);
            if (failing == 2) {
                assertEquals(catalogJson(), stored);
                assertEquals(1, heard.get());
            } else {
                assertNull(stored);
                assertEquals(0, heard.get());
            }
        }
    }
}
