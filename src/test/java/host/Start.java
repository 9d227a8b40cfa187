package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of the README's start command (not a test; surefire leaves it out of the test run).
 * Robolectric creates the manifest's Application; the host's device is online, has storage, and its
 * user grants what the app asks; this starts the manifest's launcher activity, runs the
 * main looper for -Dstart.seconds (default 12) seconds, following each activity the app
 * starts, then prints the visible screen's text and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A signage device starts behind its lock screen, online, with its storage mounted; its user has
        // granted what the app asks for (Robolectric's keyguard shadow also needs it locked to take the
        // null dismiss callback that BaseActivity passes).
        StartedApp.host(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = StartedApp.launch(intent);
        long seconds = Long.getLong("start.seconds", 12);
        for (long s = 0; s < seconds; s++) {
            // App timers run on RxJava's threads in real time, the main looper on Robolectric's clock.
            Thread.sleep(1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) continue;
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("Started outside the app: " + next);
            } else {
                activity = StartedApp.launch(next);
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
