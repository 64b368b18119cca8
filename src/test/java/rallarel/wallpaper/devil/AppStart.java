package rallarel.wallpaper.devil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rallarel.wallpaper.launcher.ActivityLauncher;
import com.rallarel.wallpaper.main.ActivityMain;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of `mvn test`): boots the app from its launcher activity
 * against the stand-in server on this machine, lets the splash hand over to the home screen, and
 * writes a screenshot of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
        // Lets the first layout and frame run before the screenshot.
        run(300);
        screenshot(launcher, "1-launcher");
        System.out.println("screen: ActivityLauncher");

        Intent next = null;
        // Waits up to 200 steps of 100 ms of looper time for the splash to start the next
        // activity.
        for (int i = 0; i < 200 && next == null; i++) {
            run(100);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // Also fails when the splash starts any screen other than the home screen.
        if (next == null || !ActivityMain.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash did not hand over to the home screen: " + next);
        }
        // Robolectric does not run the started intent; the home screen is built from it here.
        Activity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // Three seconds of main-thread time, so catalog images can arrive before the screenshot.
        for (int i = 0; i < 30; i++) {
            run(100);
        }
        screenshot(main, "2-home");
        System.out.println("screen: ActivityMain");
    }

    /** Lets background work (network, image loads) land, then runs the main thread for ms. */
    private static void run(long ms) throws InterruptedException {
        // The real-time sleep lets background threads post their results before the paused main
        // looper runs.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A root that is not yet laid out has size 0, and createBitmap rejects zero sizes, hence
        // at least 1 × 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
