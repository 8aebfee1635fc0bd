/*
 * Robolectric tests of detalle_tarea, the task detail screen, and of the c_info and c_ubicacion
 * screens it opens. openTask() registers a user, opens MainActivity on the tasks tab and clicks
 * the Ver button of the row whose client text matches. It then builds detalle_tarea from the
 * intent that click recorded. The other screens are built the same way, from the intent that
 * started() finds. The tests check the shown fields, the upd_unread and changetipotarea calls and
 * the confirmation dialogs. They also check the intents for going back, dialling, texting,
 * e-mailing and choosing a file.
 */
package com.zalvadex.reportese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TaskDetailTest extends AppTestSupport {
    private static final String FERRETERIA = "Ferretería Hermanos López"; // task 101: unread, not started
    private static final String PANADERIA = "Panadería La Espiga"; // task 102: read, started

    // The task's Ver button on the tasks tab opens detalle_tarea; the screen is started with that intent
    private static detalle_tarea openTask(String cliente) {
        registered("ana@empresa.example", "clave123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("esTareas", true)).setup().get();
        idle();
        ExpandableListView list = main.findViewById(R.id.elv1P);
        // Only rows laid out in the list are searched, so the task must be visible; every matching
        // row has its Ver button clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView txtcliente = list.getChildAt(i).findViewById(R.id.txtcliente);
            if (txtcliente != null && txtcliente.getText().toString().equals(cliente)) {
                list.getChildAt(i).findViewById(R.id.btnver).performClick();
            }
        }
        // Under Robolectric the click only records the intent, so the detail screen is built from
        // that intent to receive the same extras.
        detalle_tarea detalle = Robolectric.buildActivity(detalle_tarea.class, started(main, detalle_tarea.class)).setup().get();
        idle();
        return detalle;
    }

    // The next screen started of that class (earlier ones, such as the tab's own, are passed over)
    private static Intent started(Activity screen, Class<?> cls) {
        Intent intent;
        // Intents are taken from the started queue until one names cls. If none does,
        // getNextStartedActivity returns null and getComponent throws, failing the test.
        do {
            intent = shadowOf(screen).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertBackToTasks(Activity screen) {
        Intent main = started(screen, MainActivity.class);
        // Going back to the list must reopen MainActivity with esTareas set to true.
        assertTrue(main.getBooleanExtra("esTareas", false));
    }

    private static String capital(String s) {
        // Upper-cases only the first letter; an empty string would throw.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private static c_info openInfo(detalle_tarea detalle) {
        detalle.findViewById(R.id.btnInfo).performClick();
        c_info info = Robolectric.buildActivity(c_info.class, started(detalle, c_info.class)).setup().get();
        idle();
        return info;
    }

    @Test
    public void readTask() {
        detalle_tarea detalle = openTask(FERRETERIA);

        LocalDate today = LocalDate.now();
        Locale es = Locale.forLanguageTag("es");
        // The date line is a space, then the capitalised Spanish day name, the two-digit day of
        // the month and the capitalised month name. Day 5, for example, shows as "05".
        assertEquals(" " + capital(today.getDayOfWeek().getDisplayName(TextStyle.FULL, es)) + " "
                + String.format("%02d", today.getDayOfMonth()) + " " + capital(today.getMonth().getDisplayName(TextStyle.FULL, es)),
                text(detalle, R.id.dt_fecha));
        assertEquals(FERRETERIA, text(detalle, R.id.dt_cliente));
        assertEquals("Revisar la instalación eléctrica del almacén y cambiar el cuadro de protección", text(detalle, R.id.dt_detalle));
        assertEquals("Calle Mayor 14, 28013 Madrid", text(detalle, R.id.dt_direccion));
        assertEquals("915 234 567 / 600 112 233", text(detalle, R.id.dt_telefonos));
        assertEquals("Manuel López", text(detalle, R.id.dt_contacto));
        // Opening the unread task must send exactly one upd_unread call for id 101, answered ok.
        List<String> unread = calls("upd_unread idtarea=101 ");
        assertEquals(1, unread.size());
        assertTrue(unread.get(0).endsWith("-> ok"));
    }

    @Test
    public void completeTask() {
        detalle_tarea detalle = openTask(PANADERIA);
        // The day extra is kept so the test can check that completing the task stores it back as
        // the viewed day.
        int dia = detalle.getIntent().getIntExtra("dt_dia", -1);

        detalle.findViewById(R.id.btncompleta).performClick();
        Intent dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.estaseguro), dialog.getStringExtra("titulo"));
        assertEquals(detalle.getString(R.string.confirmecompleta), dialog.getStringExtra("mensaje"));
        // Answer 1 confirms, and the call must carry idtipo=1 with an empty comment.
        answer(detalle, dialog, 1);

        List<String> change = calls("changetipotarea idtarea=102 idtipo=1 ");
        assertEquals(1, change.size());
        assertTrue(change.get(0).endsWith("-> ok estado=1 comentario="));
        assertTrue(calls("upd_unread").isEmpty()); // the task was read already
        assertBackToTasks(detalle);
        assertEquals(dia, new data(detalle).getv_dia());
    }

    @Test
    public void aStateChangeThatFailsStaysOnTheTask() {
        detalle_tarea detalle = openTask(PANADERIA);
        // With the services stopped, the confirmed change fails. A retry-later dialog must show,
        // no screen may be started, and the progress layout must end up hidden.
        services.stop();
        detalle.findViewById(R.id.btncompleta).performClick();
        answer(detalle, nextDialog(detalle), 1);

        Intent dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.vuelvaaintentarlomastardetitulo), dialog.getStringExtra("titulo"));
        assertNull(shadowOf(detalle).getNextStartedActivity());
        assertEquals(View.GONE, detalle.findViewById(R.id.ll_processTarea).getVisibility());
    }

    @Test
    public void cancelTaskWithComment() {
        detalle_tarea detalle = openTask(FERRETERIA);
        ((EditText) detalle.findViewById(R.id.dt_comentario)).setText("Cliente ausente, volver mañana (tarde)");

        // Cancelling sends idtipo=2. The comment goes out in ;NN; codes, and the answer echoes the
        // plain text.
        detalle.findViewById(R.id.btncancelada).performClick();
        Intent dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.confirmecancelar), dialog.getStringExtra("mensaje"));
        answer(detalle, dialog, 1);

        List<String> change = calls("changetipotarea idtarea=101 idtipo=2 comentario=Cliente;00;ausente;15;;00;volver;00;ma;01;ana;00;;13;tarde;14; ");
        assertEquals(1, change.size());
        assertTrue(change.get(0).endsWith("-> ok estado=2 comentario=Cliente ausente, volver mañana (tarde)"));
        assertBackToTasks(detalle);
    }

    @Test
    public void infoPage() {
        detalle_tarea detalle = openTask(FERRETERIA);
        // The data extra is kept so the test can check that the way back carries it unchanged.
        String task = detalle.getIntent().getStringExtra("data");
        c_info info = openInfo(detalle);
        WebView web = info.findViewById(R.id.webInfo);
        // The info page must load the info URL for task id 101.
        assertEquals("https://ws.example/taskweb/info.aspx?id=101", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity screen = shadowOf(info);
        // tel:, sms: and mailto: links must return true and start, in turn, a dial intent, a
        // sendto intent and a chooser around a send intent. The http link returns false, which
        // leaves loading to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:915234567"));
        Intent dial = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:915234567", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:600112233"));
        Intent sms = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:600112233", sms.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:manuel@ferreteria.example"));
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"manuel@ferreteria.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://ws.example/taskweb/info.aspx?id=101&p=2"));

        // a page whose certificate fails is not loaded, even when the user presses continue
        final List<String> answered = new ArrayList<>();
        // The handler records which of its methods the client calls; null is passed as the
        // SslError.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void proceed() { answered.add("proceed"); }
            @Override public void cancel() { answered.add("cancel"); }
        }, null);
        // Even after the dialog's positive button is pressed, cancel must be the only call made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("cancel"), answered);

        info.findViewById(R.id.imgAtras).performClick();
        // Back from the info page must start detalle_tarea with the same data string.
        assertEquals(task, started(info, detalle_tarea.class).getStringExtra("data"));
    }

    @Test
    public void attachFile() {
        c_info info = openInfo(openTask(FERRETERIA));
        WebView web = info.findViewById(R.id.webInfo);
        final List<Uri[]> given = new ArrayList<>();

        // onShowFileChooser must return true and start, for a result, a chooser around
        // ACTION_GET_CONTENT; given::add records what the page receives.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, given::add, null));
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // RESULT_OK with data must give the page an array holding just that uri.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, given.get(0));

        // a cancelled choice gives the page nothing
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, given::add, null);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The cancelled choice still calls back once, with null, so the list grows to two entries.
        assertEquals(2, given.size());
        assertNull(given.get(1));
    }

    @Test
    public void clientLocation() {
        detalle_tarea detalle = openTask(FERRETERIA);
        String task = detalle.getIntent().getStringExtra("data");
        detalle.findViewById(R.id.btnUbica).performClick();
        c_ubicacion ubicacion = Robolectric.buildActivity(c_ubicacion.class, started(detalle, c_ubicacion.class)).setup().get();
        idle();

        // the stand-in map shows its camera's target, then each marker's title
        ViewGroup map = (ViewGroup) ubicacion.getFragmentManager().findFragmentById(R.id.mapa).getView();
        assertEquals("40.41560, -3.70740", ((TextView) map.getChildAt(0)).getText().toString());
        assertEquals(FERRETERIA, ((TextView) map.getChildAt(1)).getText().toString());

        ubicacion.findViewById(R.id.imgAtras).performClick();
        assertEquals(task, started(ubicacion, detalle_tarea.class).getStringExtra("data"));
    }

    @Test
    public void backToTasks() {
        detalle_tarea detalle = openTask(PANADERIA);
        // The back control sits in the action bar's custom view, not in the screen's content.
        View atras = detalle.getActionBar().getCustomView().findViewById(R.id.mnu_atras);
        atras.performClick();
        assertBackToTasks(detalle);
    }

    // Cancel and postpone need a comment; the question can be declined; the comment goes in the app's ;NN; codes
    @Test
    public void commentRule() {
        // An empty comment makes both cancel and postpone show the no-comment dialog instead of
        // asking for confirmation; answer 0 is given to each.
        detalle_tarea detalle = openTask(PANADERIA);

        detalle.findViewById(R.id.btncancelada).performClick();
        Intent dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.nohaingresadocomentario), dialog.getStringExtra("titulo"));
        assertEquals(detalle.getString(R.string.nocomentariocancelar), dialog.getStringExtra("mensaje"));
        // The dialog intent must also carry a positive width.
        assertTrue(dialog.getIntExtra("width", 0) > 0);
        answer(detalle, dialog, 0);
        detalle.findViewById(R.id.btnpendiente).performClick();
        dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.nohaingresadocomentario), dialog.getStringExtra("titulo"));
        assertEquals(detalle.getString(R.string.nocomentariopendiente), dialog.getStringExtra("mensaje"));
        answer(detalle, dialog, 0);

        String comentario = "Mañana Ñandú: cámara, té, sí, camión (Ávila-Éibar Ícaro Óscar Úbeda)";
        ((EditText) detalle.findViewById(R.id.dt_comentario)).setText(comentario);
        detalle.findViewById(R.id.btnpendiente).performClick();
        dialog = nextDialog(detalle);
        assertEquals(detalle.getString(R.string.confirmependiente), dialog.getStringExtra("mensaje"));
        // Answer 2 to the postpone question must send no changetipotarea call.
        answer(detalle, dialog, 2);
        assertTrue(calls("changetipotarea").isEmpty());

        detalle.findViewById(R.id.btnpendiente).performClick();
        answer(detalle, nextDialog(detalle), 1);
        // Answer 1 sends idtipo=3, with accented and punctuation characters sent as ;NN; codes.
        // The answer echoes the comment as typed.
        List<String> change = calls("changetipotarea idtarea=102 idtipo=3 comentario=Ma;01;ana;00;;02;and;07;:;00;c;03;mara;15;;00;t;04;;15;;00;s;05;;15;"
                + ";00;cami;06;n;00;;13;;08;vila;16;;09;ibar;00;;10;caro;00;;11;scar;00;;12;beda;14; ");
        assertEquals(1, change.size());
        assertTrue(change.get(0).endsWith("-> ok estado=3 comentario=" + comentario));
    }
}
