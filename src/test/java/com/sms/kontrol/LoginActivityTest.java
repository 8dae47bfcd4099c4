/*
 * Drives LoginActivity under Robolectric through the Sesion helpers. A valid login leads to
 * MenuPrincipalActivity, or to VerCargadora for a loader user, and stores the user id and the
 * platform's servers in the datosUsuario preferences. Empty fields, a wrong password, the back key
 * and an interrupted permission request each get their own outcome. Outgoing requests are checked
 * by taking a mark with StandIn.marca() and searching the text of StandIn.registro(mark) for
 * request codes sent after it.
 */
package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sms.kontrol.vercargadora.VerCargadora;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void ingresaConUsuarioYClave() {
        // The userid saved here, 15, is the same id the messaging registration in
        // MenuPrincipalActivityTest carries for this user.
        LoginActivity login = Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get();
        Intent menu = Sesion.siguiente(login);
        assertEquals(MenuPrincipalActivity.class.getName(), menu.getComponent().getClassName());
        SharedPreferences pref = Sesion.app().getSharedPreferences("datosUsuario", 0);
        assertEquals("15", pref.getString("userid", ""));
    }

    @Test
    public void rechazaCampoVacioYClaveErrada() throws Exception {
        long desde = StandIn.marca();
        // An empty user name is refused by the form itself: the error is set on the field, and no
        // KontrolA086 request goes out, as checked below.
        LoginActivity a = Sesion.ingresar("", Sesion.CLAVE).get();
        EditText usuario = a.findViewById(R.id.etUsuario), clave = a.findViewById(R.id.etContrasenna);
        assertEquals(a.getString(R.string.error_field_required), usuario.getError().toString());
        usuario.setText(Sesion.USUARIO);
        clave.setText("");
        a.findViewById(R.id.button1).performClick();
        assertEquals(a.getString(R.string.error_field_required), clave.getError().toString());
        assertFalse(StandIn.registro(desde).contains("KontrolA086"));

        // Only with both fields filled does KontrolA086 go out. Its refusal arrives
        // asynchronously, so the test waits for the error toast, then requires the activity to
        // stay open with no userid saved.
        clave.setText("otra-clave");
        a.findViewById(R.id.button1).performClick();
        Sesion.esperar("the refusal", () -> a.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.registro(desde).contains("KontrolA086¤demo¥"));
        assertFalse(a.isFinishing());
        assertNull(Sesion.app().getSharedPreferences("datosUsuario", 0).getString("userid", null));
    }

    @Test
    public void usuarioDeCargadoraVaAVerCargadora() {
        // The next screen depends on the user's account, not on the form: this user goes to
        // VerCargadora instead of the menu.
        LoginActivity login = Sesion.ingresar("operador", "clave456").get();
        assertEquals(VerCargadora.class.getName(), Sesion.siguiente(login).getComponent().getClassName());
    }

    @Test
    public void usuarioRecordadoEntraSinFormulario() throws Exception {
        // A prior login with the third argument true leaves the user stored, so a fresh
        // LoginActivity forwards to the menu and finishes without sending its own KontrolA086.
        Sesion.menu(Sesion.USUARIO, Sesion.CLAVE, true);
        long desde = StandIn.marca();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MenuPrincipalActivity.class.getName(), Sesion.siguiente(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertFalse(StandIn.registro(desde).contains("KontrolA086"));
    }

    @Test
    public void atrasPreguntaYSale() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The back key only asks, so the activity is still open after it. The positive click
        // reaches its listener through a main-looper message, hence the idle before checking that
        // the activity is finishing.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.dialogo_mensaje_salir), shadowOf(d).getMessage().toString());
        assertFalse(login.isFinishing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void guardaLosServidoresDeLaPlataformaDelUsuario() {
        // the device was used before by a user of platform 1, and holds a messaging token
        Sesion.app().getSharedPreferences("datosUsuario", 0).edit().putInt("plataforma", 1).putString("fcmToken", "tok-1").commit();
        // The platform 1 left by an earlier user must be replaced by this user's platform 0, with
        // both service URLs rewritten to match.
        Sesion.siguiente(Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get());
        SharedPreferences pref = Sesion.app().getSharedPreferences("datosUsuario", 0);
        assertEquals(0, pref.getInt("plataforma", -1));
        assertEquals("https://203.0.113.10/KontrolWS/Service.asmx", pref.getString("URL", ""));
        assertEquals("https://203.0.113.10/KontrolWSRest", pref.getString("URLRes", ""));
    }

    @Test
    public void permisosInterrumpidosSeDanPorRechazados() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A permission request that was cut short arrives with empty arrays and must be treated as
        // a refusal.
        login.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(login.getString(R.string.permission_rejected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaRedQueNoRespondeNoBloqueaLaComprobacion() throws Exception {
        // The https proxy port points at this socket, so isConnectedToInternet must return false
        // within 20 seconds instead of hanging; the finally block puts the previous port back.
        try (ServerSocket muda = new ServerSocket(0)) { // takes the connection and never answers
            String puerto = System.getProperty("https.proxyPort");
            System.setProperty("https.proxyPort", String.valueOf(muda.getLocalPort()));
            try {
                Future<Boolean> conectado = Executors.newSingleThreadExecutor().submit(() -> new Funciones().isConnectedToInternet(Sesion.app()));
                assertFalse(conectado.get(20, TimeUnit.SECONDS));
            } finally {
                System.setProperty("https.proxyPort", puerto);
            }
        }
    }
}
