package com.zalvadex.reportese;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;
import java.util.List;

import standin.ServicesStandIn;

// Shared base of the app's tests: the services stand-in runs per test on a free port and the JVM
// reaches the app's service hosts through it over HTTPS, trusting its certificate; AsyncTasks run
// at once on the calling thread.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ServicesStandIn services;

    @Before
    public void startServices() throws Exception {
        services = ServicesStandIn.start(0, Paths.get("stubs/standin/seed.txt"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(services.port()));
        System.setProperty("javax.net.ssl.trustStore", "stubs/standin/standin.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServices() {
        services.stop();
    }

    /** The calls that the stand-in logged whose line starts so (method and parameters). */
    protected List<String> calls(String prefix) {
        return services.calls().stream().filter(call -> call.startsWith(prefix)).toList();
    }

    /** Stores the settings that a registration leaves: e-mail, password, company and device id. */
    protected static data registered(String email, String clave) {
        data d = new data(RuntimeEnvironment.getApplication());
        d.setUserEmail(email);
        d.setUserPwd(clave);
        d.setUserCompany("company01");
        d.setgcmId("device-test");
        return d;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message dialog that the screen opened last (its extras titulo and mensaje tell what it says). */
    protected static Intent nextDialog(Activity screen) {
        Intent dialog = shadowOf(screen).getNextStartedActivity();
        assertEquals(alertdialog.class.getName(), dialog.getComponent().getClassName());
        return dialog;
    }

    /** Opens the dialog, presses its button (0 OK, 1 Sí, 2 No) and hands its answer back to the screen. */
    protected static void answer(Activity screen, Intent dialog, int resultado) {
        alertdialog shown = Robolectric.buildActivity(alertdialog.class, dialog).setup().get();
        LinearLayout botones = shown.findViewById(R.id.llbotones);
        botones.getChildAt(resultado == 2 ? 1 : 0).performClick();
        shadowOf(screen).receiveResult(dialog, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        idle();
    }
}
