/*
 * Starts MainActivity under Robolectric with native graphics. It prints the shown views as an
 * indented tree, saves the drawn window to target/screen.png, then leaves with Back and checks
 * that the activity is finishing.
 */
package com.zalvadex.reportese;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The app's start on this machine, where Robolectric hosts it (README): with the services stand-in
// running, MainActivity starts; what its first screen shows is printed and saved to target/screen.png.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestSupport {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        View screen = main.getWindow().getDecorView();
        show(screen, "");
        // The bitmap takes the decor view's laid-out size. Real pixels are drawn because the class
        // runs in GraphicsMode NATIVE.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");

        main.onBackPressed(); // leaving with Back closes the app without an error
        controller.pause().stop().destroy();
        assertTrue(main.isFinishing());
    }

    private static void show(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only ids above 0x00FFFFFF, which carry a resource package byte, are looked up by name.
        // Generated ids and NO_ID would make getResourceEntryName throw.
        String id = view.getId() > 0x00FFFFFF ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
