/*
 * Launches MainActivity under Robolectric with native graphics and saves a PNG of it. It then
 * clicks each child of the first view under the content root, reads the activity started by that
 * click, and builds that screen by class name from the same intent. After settling, it saves a PNG
 * of that screen, named after its class, under target/.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, the host here. It opens the launcher and, from it, each
 * audio screen, and writes a picture of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        Host host = new Host();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        snapshot(launcher, "target/launcher.png");
        // The launcher's buttons are taken to be the children of the first view inside the content
        // frame.
        ViewGroup buttons = (ViewGroup) launcher.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screenClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
            host.settle();
            snapshot(screen, "target/" + screen.getClass().getSimpleName() + ".png");
        }
    }

    /**
     * Measures the window's decor view at exactly 720 by 1280, lays it out at that size and draws
     * it into a bitmap of the same size. It then writes a PNG to the path, which is relative to
     * the working directory, so target/ must exist.
     */
    private static void snapshot(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
