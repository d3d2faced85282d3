/*
 * Launches the app as the launcher would and prints what its first screen shows, without asserting
 * anything. start resolves the launch intent to its activity class and builds it through
 * Robolectric. It lets about three seconds of work run, prints any activity that was started,
 * walks the view tree with print and renders the decor view into a PNG.
 */
package com.fenbelix.ediagnostico;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the launcher intent from the PackageManager, inside AppController,
 * with the stand-ins of stubs/. Prints the activity on top and its texts, saves target/screen.png.
 * Run by `mvn -q test -Dtest=AppStart` (surefire's default pattern leaves it out of `mvn test`).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Harness {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName on the intent's component picks whichever launcher activity the manifest
        // names. setup() takes it through create, start and resume before get() returns it.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Each turn calls waitFor with a condition that is already true, then sleeps 100 ms, about
        // 30 turns in all. This gives timed or asynchronous work a chance to run before the screen
        // is read.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            Thread.sleep(100);
        }
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Activity: " + activity.getClass().getSimpleName()
                + (next != null ? " (started " + next.getComponent().getShortClassName() + ")" : ""));
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap throws on a zero width or height, so this needs the decor view to be laid
        // out already.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * A hidden view is skipped along with its whole subtree. A Spinner with no selection falls
     * through to the ViewGroup branch and is walked like any container, while a TextView subclass
     * such as a button is printed as a leaf.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
            System.out.println("  [spinner] " + ((Spinner) v).getSelectedItem() + " of " + ((Spinner) v).getCount());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : "(hint) " + t.getHint();
            System.out.println("  " + s);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
