package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
    @After
    public void despues() throws Exception {
        MenuPrincipalActivityTest.olvidarFirebase();
    }

    /** Opens the preferences from the menu's item `preferencias`, as the user does. */
    private static PrefsActivity preferencias(MenuPrincipalActivity m) {
        // Asserting the item is visible first shows that the menu really offers it; clickMenuItem
        // alone would not show that.
        assertTrue(shadowOf(m).getOptionsMenu().findItem(R.id.preferencias).isVisible());
        shadowOf(m).clickMenuItem(R.id.preferencias);
        // siguiente waits for the intent the click started, passing over any permission request.
        Intent i = Sesion.siguiente(m);
        PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class, i).setup().get();
        // Running the posted work fills the preference list before tocar searches it.
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** Taps the preference row with that key. */
    private static void tocar(PrefsActivity p, String clave) {
        ListView l = p.getListView();
        // Scans every adapter row and clicks each Preference whose key matches. An unknown key
        // clicks nothing and does not fail.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) instanceof Preference && clave.equals(((Preference) l.getAdapter().getItem(i)).getKey()))
                l.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laCoberturaSeEnviaAlSalir() throws Exception {
        PrefsActivity p = preferencias(Sesion.menu().get());
        tocar(p, "notification_exceso_velocidad");
        // The log mark is taken before leaving, so only requests sent from then on count.
        long desde = StandIn.marca();
        p.onBackPressed();
        Sesion.esperarServidor(desde, "KontrolA035¤15¥20,133,132,137,143,139,4,62,61,86,87");
    }

    @Test
    public void suEntradaCerrarSesion() throws Exception {
        // The token is recorded before the menu opens, so the logout request can carry it.
        MenuPrincipalActivityTest.tokenRecibido("tok-prefs");
        PrefsActivity p = preferencias(Sesion.menu(MenuPrincipalActivityTest.CONSULTA, MenuPrincipalActivityTest.CLAVE_CONSULTA, true).get());
        long desde = StandIn.marca();
        tocar(p, "general_cerrar_sesion");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent i = Sesion.siguiente(p);
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // The pattern spans line breaks with (?s) and requires the recorded token in the logged
        // request.
        assertTrue(StandIn.registro(desde).matches("(?s).*Tracking001¤18¥tok-prefs¥Android¥[^¥]*¥1¥.*"));
        // Logging out empties the "user" table.
        assertEquals(0, MenuPrincipalActivityTest.filas("user"));
        assertTrue(p.isFinishing());
    }
}
