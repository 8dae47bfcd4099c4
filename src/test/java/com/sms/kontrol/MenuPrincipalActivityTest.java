/*
 * Exercises MenuPrincipalActivity after a login made through Sesion. It covers which sync requests
 * go out and in what order, the rows they leave in the local FleetManager database, the
 * password-change dialog, logout, the session re-check at start, and messaging-token registration.
 * The helpers are used in a set order: filas reads the database directly, tokenRecibido seeds
 * Firebase's store before the menu starts, and olvidarFirebase runs after every test.
 * cambiarClaveEnServidor changes a password straight on the REST service. Tests that change user
 * 18's password restore it in finally, because the other tests still log in with CLAVE_CONSULTA.
 */
package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.library.Encriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ProxySelector;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalActivityTest {
    /** User 18 of the stand-in's data: no loaders, not a carrier, company 77. */
    static final String CONSULTA = "consulta", CLAVE_CONSULTA = "clave789";

    /**
     * Opens the database file itself with flags 0 (read-write) rather than through the app's
     * OperacionesDB, so the count is read independently of the app's own code; the connection is
     * closed in finally even if the query throws.
     */
    static long filas(String tabla) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Sesion.app().getDatabasePath("FleetManager").getPath(), null, 0);
        try {
            return DatabaseUtils.queryNumEntries(db, tabla);
        } finally {
            db.close();
        }
    }

    /**
     * A device that has received a messaging token: Firebase's own store holds it (Google can't be reached here, so
     * getToken() fails otherwise). Firebase is then started afresh on this test's application, as in a new process.
     */
    static void tokenRecibido(String token) throws Exception {
        // The token entry must be written before Firebase starts again, so that the new instance
        // built on this test's application finds it in its preferences; the timestamp is the
        // current time.
        Sesion.app().getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|100000000000|*",
                "{\"token\":\"" + token + "\",\"appVersion\":\"72\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        olvidarFirebase();
        FirebaseApp.initializeApp(Sesion.app());
    }

    /** Robolectric keeps Firebase's static state from test to test; the next test's application starts it again. */
    @After
    public void despues() throws Exception {
        // Without this, a FirebaseApp or messaging store tied to an earlier test's application
        // would be reused by the next test.
        olvidarFirebase();
    }

    /**
     * clearInstancesForTest empties FirebaseApp's registry, and the static store field of
     * FirebaseMessaging is nulled through reflection, since nothing public resets it.
     */
    static void olvidarFirebase() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field store = FirebaseMessaging.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** Changes a password on the server as another device would (A012). */
    static void cambiarClaveEnServidor(String userid, String actual, String nueva) {
        // The current password goes as its SHA1 digest in upper case and the new one as typed, the
        // same form checked for the app's own request at 314. The reply is used as the failure
        // message if it does not start with OK¥1.
        String r = ConectionWSRes.InvocarWSRes("https://203.0.113.10/KontrolWSRest/api/Servicio?strDatosConsulta=KontrolA012¤" + userid
                + "¥" + Encriptor.getStringMessageDigest(actual, Encriptor.SHA1).toUpperCase() + "¥" + nueva);
        assertTrue(r, r.startsWith("OK¥1"));
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void primeraSincronizacionBorraYLlenaLasTablas() throws Exception {
        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        db.insertarMotorista("9", "Otro usuario", "555", "99");
        db.close();
        long desde = StandIn.marca();
        MenuPrincipalActivity m = Sesion.menu().get();
        // (?s) lets . cross line ends, so the pattern requires all nine codes in exactly this
        // order anywhere in the log.
        assertTrue(StandIn.registro(desde).matches("(?s).*A002K.*A003K.*A037K.*A045K.*A040K.*A041K.*A048K.*A049K.*A050K.*"));
        // The motorista row inserted above is gone, so the first sync clears tables before filling
        // them rather than appending.
        assertEquals(0, filas("motorista"));
        assertEquals(2, filas("subfleet"));
        assertEquals(4, filas("mobile"));
        assertEquals(4, filas("razones_paro"));
        assertEquals(2, filas("user_for_cargadora"));
        assertTrue(filas("cargadora") > 0 && filas("user_cargadora") > 0 && filas("comando_script_net") > 0
                && filas("comandos_net") > 0 && filas("perfil_comando_detalle") > 0);

        long otra = StandIn.marca();
        // A manual sync repeats the whole sequence. The subfleet count stays at 2, so the second
        // fill replaces rows instead of duplicating them.
        m.findViewById(R.id.btnSyncronize).performClick();
        Sesion.finSincronizacion(otra);
        assertTrue(StandIn.registro(otra).matches("(?s).*A002K.*A003K.*A037K.*A045K.*A040K.*A041K.*A048K.*A049K.*A050K.*"));
        assertEquals(2, filas("subfleet"));
        assertEquals(m.getString(R.string.aviso_resultado_exito), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void estadoActualSincronizaYAbreLaPantalla() throws Exception {
        MenuPrincipalActivity m = Sesion.menu().get();
        long desde = StandIn.marca();
        m.findViewById(R.id.btnState).performClick();
        Intent i = Sesion.siguiente(m);
        // The state button first syncs with A050K and only then opens EstadoActualActivity; the
        // log is given as the message so a failure shows what was actually sent.
        assertTrue(StandIn.registro(desde), StandIn.registro(desde).contains("KontrolA050K"));
        assertEquals(EstadoActualActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(EstadoActualActivity.class, i).setup().get().isFinishing());
    }

    @Test
    public void sincronizacionSegunLosPermisosDelUsuario() throws Exception {
        long desde = StandIn.marca();
        MenuPrincipalActivity m = Sesion.menu(CONSULTA, CLAVE_CONSULTA, false).get();
        String r = StandIn.registro(desde);
        // User consulta gets a shorter sequence without the loader, fleet and vehicle codes. The
        // cargadora table stays empty, its view is hidden, and the trips button is relabeled for
        // closing the session.
        assertTrue(r.matches("(?s).*A002K.*A003K.*A048K.*A049K.*A050K.*"));
        assertFalse(r.contains("A037K") || r.contains("A045K") || r.contains("A040K"));
        assertEquals(1, filas("subfleet"));
        assertEquals(0, filas("cargadora"));
        assertFalse(Sesion.visible(m.findViewById(R.id.tablaCargadoras)));
        assertEquals("CERRAR SESION", ((TextView) m.findViewById(R.id.tvViajes)).getText().toString());

        desde = StandIn.marca();
        Sesion.menu("polaris", "clave123", false);
        r = StandIn.registro(desde);
        // User polaris gets A037K and A045K but neither A040K nor A041K, so each code depends
        // separately on that user's permissions.
        assertTrue(r.matches("(?s).*A002K.*A003K.*A037K.*A045K.*A048K.*A049K.*A050K.*"));
        assertFalse(r.contains("A040K") || r.contains("A041K"));
    }

    @Test
    public void cambiarClaveActualizaServidorYUsuarioLocal() throws Exception {
        MenuPrincipalActivity m = Sesion.menu(CONSULTA, CLAVE_CONSULTA, true).get();
        long desde = StandIn.marca();
        try {
            m.findViewById(R.id.btnChangePassword).performClick();
            AlertDialog d = dialogo();
            // The current-password field is prefilled with the logged-in password, so only the new
            // password and its confirmation are typed.
            assertEquals(CLAVE_CONSULTA, ((EditText) d.findViewById(R.id.password)).getText().toString());
            ((EditText) d.findViewById(R.id.newPassword)).setText("nueva#55");
            ((EditText) d.findViewById(R.id.confirmPassword)).setText("nueva#55");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Sesion.esperar("the change", () -> "Contraseña actualizada con éxito".equals(ShadowToast.getTextOfLatestToast()));
            // The trailing newline makes the new password the request's last field. The local user
            // row's column 1 must then hold the new password as well.
            assertTrue(StandIn.registro(desde).contains("KontrolA012¤18¥" + Encriptor.getStringMessageDigest(CLAVE_CONSULTA, Encriptor.SHA1).toUpperCase() + "¥nueva#55\n"));
            OperacionesDB db = new OperacionesDB(Sesion.app()).open();
            Cursor c = db.obtenerUsuario();
            assertTrue(c.moveToFirst());
            assertEquals("nueva#55", c.getString(1));
            c.close();
            db.close();

            // the next start re-checks with the new password and stays logged in
            long otra = StandIn.marca();
            Robolectric.buildActivity(MenuPrincipalActivity.class).setup();
            // The next start re-checks the login with the new password; the user row survives
            // because the reply begins with OK for user 18.
            Sesion.esperar("the re-check", () -> StandIn.registro(otra).contains("-> Result=OK¥18¤"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, filas("user"));
        } finally {
            // Restores the server password even if an assertion failed, since every other test
            // logs in with CLAVE_CONSULTA.
            cambiarClaveEnServidor("18", "nueva#55", CLAVE_CONSULTA);
        }
    }

    @Test
    public void sincronizacionFallidaCierraElDialogo() throws Exception {
        Intent i = Sesion.siguiente(Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get());
        // With no route to the query API, the startup sync fails. The test waits for the failure
        // toast and then requires the progress dialog to be closed, not left open.
        ProxySelector antes = StandIn.sinRutaA("api-.*"); // the query API's hosts
        try {
            Robolectric.buildActivity(MenuPrincipalActivity.class, i).setup();
            Sesion.esperar("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fail to get the data"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ProxySelector.setDefault(antes);
        }
    }

    @Test
    public void clavesVaciasODistintasNoSeEnvian() throws Exception {
        // Each bad input gets its own toast: a mismatched confirmation, an empty new password and
        // an empty current one. The dialog stays open, and even after the looper idles no
        // KontrolA012 is sent.
        MenuPrincipalActivity m = Sesion.menu().get();
        long desde = StandIn.marca();
        m.findViewById(R.id.btnChangePassword).performClick();
        AlertDialog d = dialogo();
        EditText actual = d.findViewById(R.id.password), nueva = d.findViewById(R.id.newPassword), conf = d.findViewById(R.id.confirmPassword);
        nueva.setText("abc");
        conf.setText("abd");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Contraseñas no coinciden", ShadowToast.getTextOfLatestToast());
        conf.setText("");
        nueva.setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Favor digite la nueva contraseña", ShadowToast.getTextOfLatestToast());
        nueva.setText("abc");
        conf.setText("abc");
        actual.setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Favor digite la contraseña actual", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StandIn.registro(desde).contains("KontrolA012"));
    }

    @Test
    public void cerrarSesionAvisaAlServidorYVuelveAlLogin() throws Exception {
        tokenRecibido("tok-logout");
        MenuPrincipalActivity m = Sesion.menu(CONSULTA, CLAVE_CONSULTA, true).get();
        long desde = StandIn.marca();
        m.findViewById(R.id.btnViajes).performClick();
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout returns to LoginActivity and sends the same Tracking001 request as registration
        // at 413, but with 1 where registration sends 0. It also empties the user table and sets
        // the logout flag, so the login form opens with an empty password field instead of
        // forwarding.
        Intent i = Sesion.siguiente(m);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        Sesion.esperarServidor(desde, "Tracking001¤18¥tok-logout¥Android¥");
        assertTrue(StandIn.registro(desde).contains("¥1¥2.1.42"));
        assertEquals(0, filas("user"));
        assertEquals(1, Sesion.app().getSharedPreferences("datosUsuario", 0).getInt("logout", 0));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.etContrasenna)).getText().toString());
    }

    @Test
    public void alIniciarSeVuelveAValidarYCierraSiLaClaveCambio() throws Exception {
        // The password changes on the server while the session is remembered. The fresh
        // LoginActivity still forwards to the menu, and the menu's KontrolA086 re-check then
        // fails, which ends the session, empties the user table and goes back to login.
        Sesion.menu(CONSULTA, CLAVE_CONSULTA, true);
        cambiarClaveEnServidor("18", CLAVE_CONSULTA, "otra77");
        try {
            long desde = StandIn.marca();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            MenuPrincipalActivity m = Robolectric.buildActivity(MenuPrincipalActivity.class, Sesion.siguiente(login)).setup().get();
            Intent i = Sesion.siguiente(m);
            assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
            assertTrue(StandIn.registro(desde).contains("KontrolA086¤consulta¥"));
            assertEquals("Tu sesión ha finalizado.", ShadowToast.getTextOfLatestToast());
            assertEquals(0, filas("user"));
        } finally {
            cambiarClaveEnServidor("18", "otra77", CLAVE_CONSULTA);
        }
    }

    @Test
    public void registraElTokenDeMensajeria() throws Exception {
        tokenRecibido("tok-123");
        long desde = StandIn.marca();
        Sesion.menu();
        Sesion.esperarServidor(desde, "Tracking001¤15¥tok-123¥Android¥");
        // The [^¥]* lets one field of any value sit between the platform name and the 0.
        assertTrue(StandIn.registro(desde).matches("(?s).*Tracking001¤15¥tok-123¥Android¥[^¥]*¥0¥2\\.1\\.42.*"));
    }
}
