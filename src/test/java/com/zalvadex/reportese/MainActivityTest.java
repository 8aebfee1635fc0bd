/*
 * Robolectric tests of MainActivity's tab bar, options menu, orientation and header logo. Each
 * test builds the screen through start(), which runs the full setup and then idle() before
 * returning. The tests expect three tabs, with index 0 selected by default and index 1 when the
 * esTareas extra is true. They also expect the cerrar menu item only on tab 2, and check the text
 * of the about screen that the logo opens.
 */
package com.zalvadex.reportese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestSupport {

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    @Test
    public void opensOnLocationTabAndSwitchesTabs() {
        MainActivity main = start(new Intent());
        ActionBar bar = main.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(main.findViewById(R.id.ll1_map) != null);
        // A new data instance over the activity must already hold a gcm id once startup has
        // finished.
        assertTrue(new data(main).getgcmId() != null);

        ((View) bar.getTabAt(2).getCustomView().getParent()).performClick();
        idle();
        assertTrue(main.findViewById(R.id.btnregistrar).isShown());
        assertEquals(null, main.findViewById(R.id.ll1_map));
    }

    @Test
    public void esTareasOpensOnTasksTab() {
        MainActivity main = start(new Intent().putExtra("esTareas", true));
        assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
        assertTrue(main.findViewById(R.id.elv1P).isShown());
    }

    @Test
    public void cerrarShowsOnlyOnConfigurationTabAndClosesApp() {
        MainActivity main = start(new Intent());
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.cerrar));
        main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.cerrar).isVisible());
        shadowOf(main).clickMenuItem(R.id.cerrar);
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheScreenUpright() {
        // Built without start() and idle(), since only the configuration change and the requested
        // orientation are checked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
    }

    @Test
    public void headerLogoOpensAbout() {
        MainActivity main = start(new Intent());
        main.findViewById(R.id.imageView1).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        // The recorded about intent is then built as its own activity, and its first content child
        // must show the app name and version on two lines.
        assertEquals(about.class.getName(), about.getComponent().getClassName());
        ViewGroup shown = Robolectric.buildActivity(about.class, about).setup().get().findViewById(android.R.id.content);
        assertEquals("Repórtese\nVersión 1.0", ((TextView) shown.getChildAt(0)).getText().toString());
    }
}
