/*
 * Walks the app screen by screen, breadth-first from the launcher intent. Each intent taken from
 * the queue names a class; when that class's package is exactly the app package, the activity is
 * built and set up. The main looper is then idled and the screen is printed and drawn to a file.
 * Every intent the activity started is queued for later. The walk stops when the queue is empty or
 * after ten screens. Skipped intents do not count toward the ten.
 */
package com.sylero.pathfinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a new user would (README: `mvn test -Dtest=StartApp`): the
 * launcher intent from the manifest, then every screen of the app that the screens start, each
 * printed with its visible texts and saved as target/screens/NN-Name.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the permissions that the first screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs returns false when the directory already exists, which is fine here.
        File dir = new File("target/screens");
        dir.mkdirs();

        Deque<Intent> intents = new ArrayDeque<>();
        intents.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        int n = 0;
        // The cap of ten stops the walk when screens keep starting each other.
        while (!intents.isEmpty() && n < 10) {
            Intent intent = intents.poll();
            Class<?> screen = Class.forName(intent.getComponent().getClassName());
            // An exact match, so a class in a subpackage such as location is skipped too.
            if (!screen.getPackage().getName().equals(app.getPackageName())) {
                continue;
            }
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // Runs work the screen posted while starting, so texts and the drawing reflect it.
            shadowOf(Looper.getMainLooper()).idle();
            n++;
            System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Numbered by visit order with two digits; for example, a third screen
            // SettingsActivity is saved as 03-SettingsActivity.png.
            save(root, new File(dir, String.format("%02d-%s.png", n, screen.getSimpleName())));
            // Drains every intent the screen started, in order, onto the end of the queue.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                intents.add(next);
            }
        }
    }

    /**
     * Depth-first; a hidden view skips its whole subtree, and buttons print too because they are
     * TextViews.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // Sized from the laid-out root; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
