/*
 * Robolectric tests of the check-in flow, both on MainActivity's location tab and on
 * c_miubicacionTask, the per-task screen started with a taskId extra. A test grants location
 * permissions, starts a screen and feeds it a position through the shadow LocationManager with
 * locate(). It then presses the check-in button and fills its dialog with checkIn(). Results are
 * read back as recorded service calls, as dialog intents from nextDialog(), and as the text and
 * background colour of the map view. Settings go through data, so a value one screen stores, such
 * as the map type, is seen by the next screen built.
 */
package com.zalvadex.reportese;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class MapCheckInTest extends AppTestSupport {
    /**
     * Exact toast text expected when location permission has not been granted.
     */
    private static final String NOPERMISSION = "El usuario no ha concedido permisos para geolocalizacion";

    /**
     * Grants both fine and coarse permission on the shadow application. Without it, the screens
     * show the NOPERMISSION toast, as permissionRefusedShowsToastAndTabsKeepWorking checks.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static ActivityController<c_miubicacionTask> startTask(String taskId) {
        // The taskId extra becomes the idtarea value of the task check-in call: "101" here gives
        // idtarea=101 in checkInForTask.
        ActivityController<c_miubicacionTask> task = Robolectric.buildActivity(c_miubicacionTask.class,
                new Intent(RuntimeEnvironment.getApplication(), c_miubicacionTask.class).putExtra("taskId", taskId)).setup();
        idle();
        return task;
    }

    /** The host's location (Robolectric's simulated GPS) arrives at the listening screens. */
    private static void locate(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners registered on the shadow manager, and
        // idle() follows before the caller reads the map.
        shadowOf(lm).simulateLocation(here);
        idle();
    }

    /** Taps Estoy aquí, types the text key by key into the dialog and presses OK. */
    private static void checkIn(Activity screen, String typed) {
        screen.findViewById(R.id.btnestoyaqui).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // Text is appended one character at a time. checkInOnLocationTab types "Visita, cliente #7
        // (norte)!" this way and expects estado "Visita, cliente 7 (norte)", with '#' and '!'
        // dropped.
        for (char c : typed.toCharArray()) {
            input.append(String.valueOf(c));
        }
        // The OK button sends the check-in; idle() follows before any call is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Everything the plain map view shows as text, a line a text view. */
    private static String mapText(Activity screen) {
        StringBuilder sb = new StringBuilder();
        collect(screen.findViewById(R.id.mapa), sb);
        return sb.toString();
    }

    /**
     * Depth-first walk: a TextView adds its text and a newline, a ViewGroup recurses into its
     * children in order, and any other view adds nothing. The first line is therefore the first
     * text view reached.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static int mapColour(Activity screen) {
        // The background is cast to ColorDrawable, which throws for any other drawable. The
        // map-type checks therefore rely on the map view painting one plain colour per type.
        return ((ColorDrawable) screen.findViewById(R.id.mapa).getBackground()).getColor();
    }

    @Test
    public void checkInOnLocationTab() {
        registered("ana@empresa.example", "clave123");
        grantLocation();
        MainActivity main = startMain();
        // Before any location arrives, the no-signal layout shows and the check-in button is
        // hidden.
        assertTrue(main.findViewById(R.id.ll_nosenalgps).isShown());
        assertFalse(main.findViewById(R.id.btnestoyaqui).isShown());

        locate(40.41678, -3.70379);
        // The map's first text line shows the position with five decimals. Here 40.41678 and
        // -3.70379 come out unchanged, while checkInForTask's 40.4156 shows as 40.41560.
        assertTrue(mapText(main).startsWith("40.41678, -3.70379\n"));
        assertFalse(main.findViewById(R.id.ll_nosenalgps).isShown());
        assertTrue(main.findViewById(R.id.btnestoyaqui).isShown());

        checkIn(main, "Visita, cliente #7 (norte)!");
        List<String> calls = calls("CheckIntoken ");
        assertEquals(1, calls.size());
        // The sent coordinates use plain double text, longitude first, with no padding, followed
        // by id_corp company01.
        assertTrue(calls.get(0), calls.get(0).contains(" longitud=-3.70379 latitud=40.41678 id_corp=company01 "));
        // The call ends with the estado as sent, after '#' and '!' were dropped from the typed
        // text, and then the answer "-> ok (check-in 1)".
        assertTrue(calls.get(0), calls.get(0).endsWith(" estado=Visita, cliente 7 (norte) -> ok (check-in 1)"));

        View map = main.findViewById(R.id.mapa);
        TextView msg = map.findViewById(R.id.msg);
        String time = ((TextView) map.findViewById(R.id.time)).getText().toString();
        assertTrue(msg.isShown());
        assertEquals("Visita, cliente 7 (norte)", msg.getText().toString());
        // The time view is checked only against the HH:MM:SS pattern, since its value depends on
        // the clock.
        assertTrue(time.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(mapText(main).contains("Visita, cliente 7 (norte)\n" + time + "\n"));
        // Three seconds of main looper time pass before the marker is read. The marker of the
        // c_miubicacion fragment at android.R.id.content must then sit at the fed position, within
        // 1e-4 degrees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LatLng marker = ((c_miubicacion) main.getFragmentManager().findFragmentById(android.R.id.content)).marker.getPosition();
        assertEquals(40.41678, marker.latitude, 1e-4);
        assertEquals(-3.70379, marker.longitude, 1e-4);
    }

    @Test
    public void checkInForTask() {
        registered("ana@empresa.example", "clave123");
        grantLocation();
        c_miubicacionTask task = startTask("101").get();
        locate(40.4156, -3.7074);
        // Five decimals on the map, so 40.4156 shows as 40.41560 and -3.7074 as -3.70740.
        assertTrue(mapText(task).startsWith("40.41560, -3.70740\n"));
        assertFalse(task.findViewById(R.id.ll_nosenalgps).isShown());

        checkIn(task, "Llegando");
        List<String> calls = calls("CheckIntokentask ");
        assertEquals(1, calls.size());
        // In the call the same values keep their shortest double text: -3.7074 and 40.4156.
        assertTrue(calls.get(0), calls.get(0).contains(" longitud=-3.7074 latitud=40.4156 "));
        // A task check-in sends idtarea after estado. The message and the check-in button must
        // stay shown afterwards.
        assertTrue(calls.get(0), calls.get(0).endsWith(" estado=Llegando idtarea=101 -> ok (check-in 1)"));
        assertEquals("Llegando", ((TextView) task.findViewById(R.id.msg)).getText().toString());
        assertTrue(task.findViewById(R.id.btnestoyaqui).isShown());

        task.findViewById(R.id.imgAtras).performClick();
        // imgAtras must start MainActivity, as read from the next started intent.
        assertEquals(MainActivity.class.getName(), shadowOf(task).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStatusReportBeforeAnyMarkerIsSent() {
        registered("ana@empresa.example", "clave123");
        grantLocation();
        MainActivity main = startMain();
        locate(40.41678, -3.70379);
        // Checking in right after the first position, with no earlier check-in, must still send
        // the call.
        checkIn(main, "Saliendo");
        assertTrue(calls("CheckIntoken ").get(0).endsWith(" estado=Saliendo -> ok (check-in 1)"));
    }

    @Test
    public void refusedTaskCheckInKeepsTheMapAndLetsTheUserRetry() {
        // The stored password is otra123 rather than clave123. The first task check-in must
        // therefore end in the claveincorrecta message.
        data d = registered("ana@empresa.example", "otra123");
        grantLocation();
        ActivityController<c_miubicacionTask> controller = startTask("101");
        c_miubicacionTask task = controller.get();
        locate(40.4156, -3.7074);
        checkIn(task, "Llegando");
        assertEquals(task.getString(R.string.claveincorrecta), nextDialog(task).getStringExtra("mensaje"));
        controller.pause().resume(); // the message dialog covered the screen
        idle();
        // After pause and resume, the map fragment in R.id.mapa must still be attached and the
        // button shown, so a retry is possible.
        assertNotNull(task.getFragmentManager().findFragmentById(R.id.mapa));
        assertTrue(task.findViewById(R.id.btnestoyaqui).isShown());

        // With the expected password stored and five seconds of looper time passed, the retry must
        // be the second task call and must succeed.
        d.setUserPwd("clave123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        checkIn(task, "Llegando");
        assertTrue(calls("CheckIntokentask ").get(1).contains("-> ok"));
    }

    @Test
    public void mapTypeIsChosenStoredAndMarked() {
        registered("ana@empresa.example", "clave123");
        grantLocation();
        MainActivity main = startMain();
        // With no stored type, the plain map button starts selected; its colour is kept to compare
        // with the other types.
        assertTrue(main.findViewById(R.id.btnmapa).isSelected());
        int normal = mapColour(main);

        main.findViewById(R.id.btnsatelite).performClick();
        // Satellite is stored as 2 in settings; hybrid, below, is stored as 4.
        assertEquals(Integer.valueOf(2), new data(main).getTipoMapa());
        assertTrue(main.findViewById(R.id.btnsatelite).isSelected());
        assertFalse(main.findViewById(R.id.btnmapa).isSelected());
        int satellite = mapColour(main);
        assertNotEquals(normal, satellite);

        // A new MainActivity reads the stored type back: the satellite button is selected and the
        // map has the satellite colour.
        MainActivity again = startMain();
        assertTrue(again.findViewById(R.id.btnsatelite).isSelected());
        assertFalse(again.findViewById(R.id.btnmapa).isSelected());
        assertEquals(satellite, mapColour(again));

        // the task's map comes after its screen: a type chosen before is stored and applied when it comes
        ActivityController<c_miubicacionTask> controller = Robolectric.buildActivity(c_miubicacionTask.class).create();
        c_miubicacionTask task = controller.get();
        assertTrue(task.findViewById(R.id.btnsatelite).isSelected());
        task.findViewById(R.id.btnhibrido).performClick();
        assertEquals(Integer.valueOf(4), new data(task).getTipoMapa());
        assertTrue(task.findViewById(R.id.btnhibrido).isSelected());
        assertFalse(task.findViewById(R.id.btnsatelite).isSelected());
        controller.start().resume().visible();
        idle();
        assertNotEquals(satellite, mapColour(task));
        assertNotEquals(normal, mapColour(task));
    }

    @Test
    public void permissionRefusedShowsToastAndTabsKeepWorking() {
        registered("ana@empresa.example", "clave123");
        MainActivity main = startMain();
        // Without granted permissions, the first start shows the NOPERMISSION toast.
        assertEquals(NOPERMISSION, ShadowToast.getTextOfLatestToast());

        // Switching to tab 1 and back must bring the location tab's map layout back and leave it
        // shown.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idle();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        idle();
        assertTrue(main.findViewById(R.id.ll1_map).isShown());

        ShadowToast.reset();
        ActivityController<c_miubicacionTask> task = startTask("101");
        // The task screen goes through a second pause and resume and then stop. The toast must
        // have appeared again after the reset.
        task.pause().resume().pause().stop();
        assertEquals(NOPERMISSION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCheckInsShowTheirMessages() {
        data d = registered("ana@empresa.example", "clave123");
        grantLocation();
        MainActivity main = startMain();
        Context c = main;
        // For each row, the stored e-mail, password and company are set, and the title and message
        // of the dialog shown after that check-in are compared.
        String[][] cases = {
                // e-mail, password, company, expected title, expected message
                {"ana@empresa.example", "otra123", "company01", c.getString(R.string.claveincorrectatitulo), c.getString(R.string.claveincorrecta)},
                {"nadie@empresa.example", "clave123", "company01", c.getString(R.string.usuarionoregistradotitulo),
                        "No hay un usuario registrado con el correo nadie@empresa.example"},
                {"ana@empresa.example", "clave123", "company99", "Empresa no encontrada: company99",
                        c.getString(R.string.nohaygrupovayaconfig)},
                {"luis@empresa.example", "clave456", "company01", c.getString(R.string.activarusuariotitulo), c.getString(R.string.activarusuario)},
                {null, "clave123", "company01", c.getString(R.string.vayaaconfiguracion), c.getString(R.string.iraconfiguracionemail)},
        };
        for (String[] k : cases) {
            d.setUserEmail(k[0]);
            d.setUserPwd(k[1]);
            d.setUserCompany(k[2]);
            // Five seconds of main looper time pass and a new position is fed before each
            // check-in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            locate(40.41678, -3.70379);
            checkIn(main, "Hola");
            Intent dialog = nextDialog(main);
            assertEquals(k[3], dialog.getStringExtra("titulo"));
            assertEquals(k[4], dialog.getStringExtra("mensaje"));
        }
        List<String> calls = calls("CheckIntoken ");
        // Five cases but only four calls: the null e-mail row is expected to make no call. Calls 0
        // to 3 therefore match the first four rows in order: nopass, nomail, nocorp and noactive2.
        assertEquals(4, calls.size());
        assertTrue(calls.get(0).endsWith("-> nopass"));
        assertTrue(calls.get(1).endsWith("-> nomail"));
        assertTrue(calls.get(2).endsWith("-> nocorp"));
        assertTrue(calls.get(3).endsWith("-> noactive2"));
    }
}
