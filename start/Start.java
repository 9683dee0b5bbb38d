/*
 * Launches the app's launcher activity under Robolectric against a local LinkedServer, then prints
 * the visible texts and writes a rendered PNG of the screen. The server starts first so its URL is
 * in the linked.api_url system property before any activity is built. After setup, virtual time
 * runs on so delayed startup work happens, and only then is the decor view laid out, walked and
 * drawn.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import server.LinkedServer;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app: the server stand-in on loopback, the app pointed at it, the manifest's launcher activity under
 * Robolectric past the splash delay; prints the texts shown and writes the screen to target/start.png.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        LinkedServer server = LinkedServer.start();
        System.setProperty("linked.api_url", server.url());
        // The device's media player: the welcome clip plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The activity class comes from the launch intent, so whichever activity the manifest
        // marks as launcher is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advances the main looper's clock four seconds, running every task posted with a delay up
        // to then.
        idleMainLooper(4, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        // Exact specs force a 1080x1920 layout whatever the shadow display is; without measure and
        // layout before draw the views have zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Started " + launcher.getSimpleName() + " against " + server.url() + "; texts shown:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory, so the target folder must already exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE is skipped with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
