/*
 * Finds the activity the manifest marks as launcher, brings it up through Robolectric's full setup
 * and idles the main looper. It then either walks the activity's decor view or draws it into a
 * bitmap. Both tests share launch and close the controller when done.
 */
package com.galtevik.song.ringtone.kw.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a regular test (its name matches no Surefire pattern): starts the launcher activity
 * named by the manifest, prints the texts on its first screen and, with native graphics,
 * saves a PNG of it. Run it with ShowScreen (a plain main) or mvn -q test -Dtest=FirstScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {

    static ActivityController<? extends Activity> launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity, which makes the next line throw
        // NullPointerException.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so the decor view is
        // laid out.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void printTexts() throws Exception {
        try (ActivityController<? extends Activity> c = launch()) {
            System.out.println("== " + c.get().getClass().getName());
            print(c.get().getWindow().getDecorView());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savePng() throws Exception {
        try (ActivityController<? extends Activity> c = launch()) {
            View root = c.get().getWindow().getDecorView();
            // Width and height come from that layout; zero for either makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The screen.png system property picks the path; a relative one resolves against the
            // working directory.
            File file = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== wrote " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        }
    }

    private static void print(View v) {
        // isShown is false under any hidden ancestor, so returning here skips the whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            System.out.println("[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
