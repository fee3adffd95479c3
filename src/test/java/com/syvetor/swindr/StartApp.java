/*
 * Drives the whole app from its launcher under native graphics. It resolves the launcher activity
 * through the package manager and starts it. It then prints and screenshots the current activity,
 * idles three seconds, and follows the next activity it started, until a screen starts none. The
 * screenshots are numbered in the order the screens are reached, so the files sort along the app's
 * path.
 */
package com.syvetor.swindr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part. Launches the manifest's launcher activity against the stub server,
 * lets the splash timer run, and prints and saves (target/screens/) each screen reached.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = SwindrApplication.getGlobalContext().getPackageManager()
                .getLaunchIntentForPackage(SwindrApplication.getGlobalContext().getPackageName());
        // The launch intent only names the class, so the class is loaded by name to hand start a
        // typed Activity class.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = start(launcher, launch);
        int n = 1;
        while (true) {
            waitFor(() -> true);
            System.out.println("Reached " + activity.getClass().getSimpleName());
            save(activity, n++);
            // Three seconds of idle time lets a timed hand-off, such as a splash delay, fire
            // before the check for a next started activity.
            idleFor(3000);
            waitFor(() -> true);
            if (shadowOf(activity).peekNextStartedActivity() == null) {
                break;
            }
            activity = follow(activity);
        }
    }

    private static void save(Activity activity, int n) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a view that has no size yet still
        // gives a 1×1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
