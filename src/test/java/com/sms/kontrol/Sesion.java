package com.sms.kontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import java.util.function.BooleanSupplier;

/** Test helpers that run the app as a user does: the login through LoginActivity, and waiting for its network answers. */
public final class Sesion {
    public static final String USUARIO = "demo";
    public static final String CLAVE = "clave123";

    private Sesion() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The permissions a user grants at the first start. */
    public static void concederPermisos() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Idles the main looper until the condition holds (answers arrive on other threads), or fails after 30 s. */
    public static void esperar(String que, BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean())
                return;
            if (System.currentTimeMillis() > fin)
                throw new AssertionError("timed out waiting for " + que);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ActivityController<LoginActivity> ingresar(String usuario, String clave) {
        return ingresar(usuario, clave, false);
    }

    /** Types the user and password on the login screen, ticks "remember" or not, and taps the button. */
    public static ActivityController<LoginActivity> ingresar(String usuario, String clave, boolean recordar) {
        concederPermisos();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = login.get();
        ((EditText) a.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) a.findViewById(R.id.etContrasenna)).setText(clave);
        ((CheckBox) a.findViewById(R.id.rememberPassword)).setChecked(recordar);
        a.findViewById(R.id.button1).performClick();
        return login;
    }

    /** The screen that {@code desde} started next, once it has been started (the login's permission request passed over). */
    public static Intent siguiente(Activity desde) {
        Intent[] i = new Intent[1];
        esperar("the next screen", () -> {
            Intent n = shadowOf(desde).getNextStartedActivity();
            if (n != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(n.getAction()))
                i[0] = n;
            return i[0] != null;
        });
        return i[0];
    }

    public static ActivityController<MenuPrincipalActivity> menu() {
        return menu(USUARIO, CLAVE, false);
    }

    /**
     * Logs in (ticking "remember" or not) and opens the main menu as the login does, waiting for its first-run sync to
     * end (the chain's last request, A050, answered and its progress dialog closed).
     */
    public static ActivityController<MenuPrincipalActivity> menu(String usuario, String clave, boolean recordar) {
        long desde = StandIn.marca();
        Intent i = siguiente(ingresar(usuario, clave, recordar).get());
        ActivityController<MenuPrincipalActivity> menu = Robolectric.buildActivity(MenuPrincipalActivity.class, i).setup();
        finSincronizacion(desde);
        return menu;
    }

    /** Waits until the sync chain's last step (A050) has been answered and its progress dialog closed. */
    public static void finSincronizacion(long desde) {
        esperar("the sync", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return StandIn.registro(desde).contains("KontrolA050") && (d == null || !d.isShowing());
        });
    }

    /** Waits until the stand-in server has logged each of {@code textos} since {@code desde}. */
    public static void esperarServidor(long desde, String... textos) {
        esperar(Arrays.toString(textos), () -> {
            String log = StandIn.registro(desde);
            for (String t : textos)
                if (!log.contains(t))
                    return false;
            return true;
        });
    }

    public static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }
}
