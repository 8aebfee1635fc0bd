/*
 * Tests the configuration tab as it runs inside MainActivity. Most tests open the app, switch to
 * the third tab, fill the e-mail, password and series fields and press a button. They then check
 * the dialog Intent the screen started, the settings stored in data, the service calls logged for
 * the run, or the cached logo file. One test builds the message dialog directly for each of its
 * three answers.
 */
package com.zalvadex.reportese;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

// The configuration tab (c_miconfiguracion) as MainActivity joins it, and the message dialog it opens.
public class ConfigurationTabTest extends AppTestSupport {
    private MainActivity screen;

    /** Starts the app as the launcher does and opens its configuration tab. */
    private void openConfiguration() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Index 2 is the configuration tab, the third one MainActivity adds.
        screen.getActionBar().selectTab(screen.getActionBar().getTabAt(2));
        idle();
        // Drops the activities started while opening, so nextDialog sees only what the button
        // started.
        shadowOf(screen).clearNextStartedActivities();
    }

    /** Types the e-mail, password and series, presses the button and returns the dialog it opened. */
    private Intent press(int button, String email, String clave, String serie) {
        ((EditText) screen.findViewById(R.id.editemail)).setText(email);
        ((EditText) screen.findViewById(R.id.editpwd)).setText(clave);
        ((EditText) screen.findViewById(R.id.editserie)).setText(serie);
        // AsyncTasks run on the calling thread and idle runs the work posted to the main looper,
        // so the service call and its dialog are done before the dialog is read.
        screen.findViewById(button).performClick();
        idle();
        return nextDialog(screen);
    }

    private void assertSays(Intent dialog, int titulo, String mensaje) {
        assertEquals(screen.getString(titulo), dialog.getStringExtra("titulo"));
        assertEquals(mensaje, dialog.getStringExtra("mensaje"));
    }

    /** The last call of the given service method that the stand-in logged. */
    private String lastCall(String method) {
        List<String> calls = services.calls();
        // Searches from the newest entry, so with several calls of one method the latest wins; the
        // space keeps a method from matching a longer name that starts the same.
        for (int n = calls.size() - 1; n >= 0; n--)
            if (calls.get(n).startsWith(method + " "))
                return calls.get(n);
        // A marker string rather than null, so a failed check prints a readable message.
        return "no " + method;
    }

    /**
     * Joins the button labels with single spaces, giving "Sí No" for a yes/no dialog and "OK"
     * otherwise.
     */
    private static String buttonWords(LinearLayout botones) {
        StringBuilder words = new StringBuilder();
        for (int n = 0; n < botones.getChildCount(); n++)
            words.append(n > 0 ? " " : "").append(((Button) botones.getChildAt(n)).getText());
        return words.toString();
    }

    @Test
    public void registerStoresTheUserAndShowsTheCompanyAndItsLogo() throws Exception {
        openConfiguration();
        Intent dialog = press(R.id.btnregistrar, "ana@empresa.example", "clave123", "company01");

        data d = new data(screen);
        assertEquals("ana@empresa.example", d.getUserEmail());
        assertEquals("clave123", d.getUserPwd());
        assertEquals("company01", d.getUserCompany());
        // The registration call must carry the company, e-mail and password typed in, and the
        // device id stored in data; the surrounding spaces make the id match a whole parameter.
        String call = lastCall("empresaexistetoken");
        assertTrue(call, call.contains("id_corp=company01")
                && call.contains("myname=ana@empresa.example") && call.contains("clave=clave123")
                && call.contains(" id=" + d.getgcmId() + " "));
        assertSays(dialog, R.string.usuarioactivotitulo, "Usuario activo en la empresa Empresa Uno");

        // The company's logo is cached as logo.png and must equal the served file byte for byte.
        File logo = new File(screen.getCacheDir(), "logo.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/logo.png")), Files.readAllBytes(logo.toPath()));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imglogo)).getDrawable()).getBitmap();
        // The shadow bitmap's description names the file it was decoded from, which ties the shown
        // image to the cached file.
        assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains(logo.getPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does, where no stream gives no bitmap
    public void registerWithACompanyWithoutLogoAsksForItsOwnLogo() {
        openConfiguration();
        Intent dialog = press(R.id.btnregistrar, "eva@empresados.example", "clave789", "company02");
        assertSays(dialog, R.string.usuarioactivotitulo, "Usuario activo en la empresa Empresa Dos");
        // The last GET must be for company02's own logo path and must have received a 404.
        assertTrue(lastCall("GET"), lastCall("GET").endsWith("/logos/company02/logo.png -> 404"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBrokenCachedLogoShowsThePlaceholder() throws Exception {
        // An empty logo file is cached before the screen opens, so it cannot decode to a bitmap.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png").toPath(), new byte[0]);
        openConfiguration();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imglogo)).getDrawable()).getBitmap();
        Bitmap placeholder = BitmapFactory.decodeResource(screen.getResources(), R.drawable.logoplaceholderimage);
        // Matching widths show the placeholder resource is displayed rather than a decoded logo.
        assertEquals(placeholder.getWidth(), shown.getWidth());
    }

    @Test
    public void forgottenPasswordIsSentToTheEmail() {
        openConfiguration();
        Intent dialog = press(R.id.btnolvidoclave, "ana@empresa.example", "", "company01");

        String call = lastCall("olvidoclave");
        assertTrue(call, call.contains("email=ana@empresa.example")
                && call.contains("id_corp=company01"));
        assertSays(dialog, R.string.envioclavetitulo, "Se envió la clave al correo ana@empresa.example");
    }

    @Test
    public void messageDialogShowsItsTextAndHandsBackTheAnswer() {
        // resultado 0 builds an OK dialog, and 1 and 2 a yes/no dialog; with 2 the second button
        // (No) is pressed.
        for (int resultado = 0; resultado <= 2; resultado++) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), alertdialog.class);
            i.putExtra("mensaje", "Mensaje");
            i.putExtra("tipo", 3);
            i.putExtra("yesno", resultado > 0);
            i.putExtra("titulo", "Título");
            i.putExtra("width", 300);
            alertdialog shown = Robolectric.buildActivity(alertdialog.class, i).setup().get();
            assertEquals("Título", ((TextView) shown.findViewById(R.id.msgtitle)).getText().toString());
            assertEquals("Mensaje", ((EditText) shown.findViewById(R.id.admensaje)).getText().toString());
            LinearLayout botones = shown.findViewById(R.id.llbotones);
            assertEquals(resultado > 0 ? "Sí No" : "OK", buttonWords(botones));

            botones.getChildAt(resultado == 2 ? 1 : 0).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
            // The result reports which button was pressed and echoes the tipo the dialog was
            // opened with.
            assertEquals(resultado, shadowOf(shown).getResultIntent().getIntExtra("resultado", -1));
            assertEquals(3, shadowOf(shown).getResultIntent().getIntExtra("tipo", -1));
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void registerRefusesWrongPasswordUnknownCompanyInactiveUserAndMalformedEmail() {
        openConfiguration();
        assertSays(press(R.id.btnregistrar, "ana@empresa.example", "otraclave", "company01"),
                R.string.claveincorrectatitulo, screen.getString(R.string.claveincorrecta));
        assertSays(press(R.id.btnregistrar, "ana@empresa.example", "clave123", "company99"),
                R.string.nohaygrupotitulo, "No existe una empresa con la serie company99");
        assertSays(press(R.id.btnregistrar, "luis@empresa.example", "clave456", "company01"),
                R.string.verificacionactivartitulo, "Su usuario aún no ha sido activado. Revise el correo de activación enviado a luis@empresa.example");

        // Counted before the malformed address, so the check after it proves no service call was
        // sent.
        int calls = services.calls().size();
        assertSays(press(R.id.btnregistrar, "ana.empresa.example", "clave123", "company01"),
                R.string.agregaremailtitulo, screen.getString(R.string.iraconfiguracionemail));
        assertEquals(calls, services.calls().size());
    }

    @Test
    public void withoutDeviceIdOrWithAnUnknownEmailNothingIsGranted() {
        // An empty id is not null, so MainActivity skips registration and the screen still sees no
        // usable device id.
        new data(RuntimeEnvironment.getApplication()).setgcmId(""); // the registration gave no id
        openConfiguration();
        int calls = services.calls().size();
        assertSays(press(R.id.btnregistrar, "ana@empresa.example", "clave123", "company01"),
                R.string.activarnotificacionestitulo, screen.getString(R.string.activarnotificaciones));
        // Without a device id, registration stops before any service call.
        assertEquals(calls, services.calls().size());

        // A forgotten-password request for an e-mail with no user gets the not-registered dialog.
        assertSays(press(R.id.btnolvidoclave, "nadie@empresa.example", "", "company01"),
                R.string.usuarionoregistradotitulo, "No hay un usuario registrado con el correo nadie@empresa.example");
    }
}
