/*
 * Runs the app the way a device start would and reports where it lands. The backend is started
 * before the test. The launcher is launched and every activity it queues is started in turn, so
 * the last one started is the screen kept. That screen's visible text is printed depth first, and
 * its decor view is drawn into a bitmap saved as PNG. The backend is stopped at the end of the
 * test method.
 */
package com.renronor.browser.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not one of the tests): starts the backend stand-in on loopback,
 * launches the manifest's launcher as Android does, follows the activities it starts, prints what
 * the screen it reaches shows and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AppHarness.startBackend();
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppHarness.launch();
        // Starting an activity can queue another one, so the loop drains the queue until
        // getNextStartedActivity returns null and activity ends as the last screen reached.
        for (Intent next = shadowOf(AppHarness.app()).getNextStartedActivity(); next != null;
             next = shadowOf(AppHarness.app()).getNextStartedActivity()) {
            activity = AppHarness.start(next);
        }
        AppHarness.idleUntil("the screen", () -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        print(screen);
        // Sized from the laid-out decor view. NATIVE graphics mode makes draw put real pixels into
        // the bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // A relative path, resolved against the working directory. FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
        backend.stop();
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree. A TextView with empty
     * text prints nothing, but the walk still goes on into any children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
