/*
 * Drives the speed-excess report through Robolectric. Each test opens VelocidadActivity from the
 * logged-in main menu and keeps it and its rptVelocidad fragment in va and f, which every helper
 * reads. Server traffic is checked by taking a StandIn mark before an action and then reading the
 * log lines written after it. Row actions go through accion, which taps a row to open the
 * contextual bar and then fires one of its menu items. Contactos serves a fake address book for
 * the pick-a-contact flow.
 */
package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.tabs.TabLayout;
import com.sms.kontrol.extras.ApiUrlProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;


/** J27: the speed excesses (VelocidadActivity / rptVelocidad) opened from the main menu's speed button. */
@RunWith(RobolectricTestRunner.class)
public class VelocidadTest {
    /**
     * Set by abrir, or directly by the tests that open the screen themselves; filas and accion
     * must not run before they are set.
     */
    private VelocidadActivity va;
    private rptVelocidad f;

    /** Opens the speed screen from the menu and waits for the first threshold's rows. */
    private void abrir() {
        // ReportesTest.abrir clicks the menu button and starts the activity it asked for; the
        // report is taken as the first fragment the activity attached.
        va = ReportesTest.abrir(Sesion.menu().get(), R.id.btnSpeed, VelocidadActivity.class);
        f = (rptVelocidad) va.getSupportFragmentManager().getFragments().get(0);
        // The rows arrive asynchronously from the server answer, so this polls; listView stays
        // null until the fragment has built its view.
        Sesion.esperar("the excesses", () -> f.listView != null && f.listView.getCount() > 0);
    }

    /**
     * One line per row, built from ReportesTest.fila, so a single string can be checked for its
     * start or for any run of rows.
     */
    private String filas() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.listView.getCount(); i++)
            sb.append(ReportesTest.fila(f.listView, i)).append('\n');
        return sb.toString();
    }

    /** Taps row {@code i} (opening the contextual bar) and picks the bar's action {@code id}. */
    private void accion(int i, int id) {
        ListView lv = f.listView;
        // performItemClick needs the row's child view, whose index counts from the first visible
        // row rather than from the adapter; for row 0 with the list at the top that is child 0.
        lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getItemIdAtPosition(i));
        // Runs the click's callbacks, so the contextual bar exists before its menu is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((ActionMenuView) va.findViewById(R.id.call).getParent()).getMenu().performIdentifierAction(id, 0);
        // Runs whatever the action posted, such as starting an activity, before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's contacts: contact 7 has the mobile number 50255599999. */
    public static class Contactos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A contact URI yields one row holding its own last segment as the picked id. A phone
         * query yields 50255599999 only when its first argument is "7" and the selection filters
         * on the mobile type. Any other query gives an empty cursor with the asked-for columns.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String orden) {
            MatrixCursor c = new MatrixCursor(cols);
            if (uri.getPath().startsWith("/contacts/"))
                c.addRow(new Object[] {uri.getLastPathSegment()});
            else if (args != null && args[0].equals("7") && sel.contains("= " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                c.addRow(new Object[] {"50255599999"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void j27ExcesosBusquedaYAccionesDeUnaFila() {
        // The mark comes before abrir, so the request sent on opening the screen is inside the log
        // read below.
        long desde = StandIn.marca();
        abrir();
        // The opening request asks for p2=70, the threshold the other tests call "the excesses
        // over 70".
        assertTrue(StandIn.registro(desde).contains("KontrolA013K?p1=15&p2=70&"));
        assertEquals(3, f.listView.getCount());
        String filas = filas();
        assertTrue(filas, filas.startsWith("[Rastra 04\nT-104DDD][Velocidad máx.: 102 km/h]"));
        assertTrue(filas, filas.contains("[Camion 02\nC-102BBB][Velocidad máx.: 84 km/h][Hora: 06:15:00][Velocidad últ.:0 km/h][Hora últ.: 06:45:00][Luis Gomez]"));

        // The search matches the plate: "102" keeps only C-102BBB, and the filtered row shows the
        // plate without the vehicle name.
        f.searchView.setQuery("102", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, f.listView.getCount());
        assertTrue(filas(), filas().startsWith("[C-102BBB][Velocidad máx.: 84 km/h]"));

        // a phone app, so the driver's number can be dialled
        ComponentName marcador = new ComponentName("com.example.dialer", "Marcador");
        // A dialer activity for ACTION_DIAL on tel: URIs, so the app's dial intent resolves in
        // Robolectric's package manager.
        IntentFilter tel = new IntentFilter(Intent.ACTION_DIAL);
        tel.addCategory(Intent.CATEGORY_DEFAULT);
        tel.addDataScheme("tel");
        shadowOf(va.getPackageManager()).addActivityIfNotPresent(marcador);
        shadowOf(va.getPackageManager()).addIntentFilterForActivity(marcador, tel);
        // Row 0 is now the filtered C-102BBB row; its call action dials the driver's number
        // 50255520502.
        accion(0, R.id.call);
        Intent i = shadowOf(va).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("tel:50255520502", i.getDataString());

        // The location action passes the row's vehicle, position, speed and address as string
        // extras, along with currentTab 2 and the state text.
        accion(0, R.id.ubicacion);
        i = shadowOf(va).getNextStartedActivity();
        assertEquals(EstadoActualActivity.class.getName(), i.getComponent().getClassName());
        Bundle e = i.getExtras();
        assertEquals("1002|Camion 02|14.292|-90.812|84 Km/h|Carretera CA-2 km 61|2|Exceso de velocidad",
                String.join("|", e.getString("idMovil"), e.getString("nombre"), e.getString("latitude"), e.getString("longitude"),
                        e.getString("velocidad"), e.getString("location"), e.getString("currentTab"), e.getString("estado")));

        // Starting the map screen with that very intent checks that currentTab "2" selects the
        // third tab.
        EstadoActualActivity ea = Robolectric.buildActivity(EstadoActualActivity.class, i).setup().get();
        assertEquals(2, ((TabLayout) ea.findViewById(R.id.tabs)).getSelectedTabPosition()); // on its map

        // Registered under the contacts authority, so the picked contact below is resolved through
        // Contactos.
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
        accion(0, R.id.contactos);
        ShadowActivity.IntentForResult pick = shadowOf(va).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Contact 7 comes back as the pick; the app looks up that contact's mobile and dials
        // 50255599999 instead of the row's own number.
        shadowOf(va).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("tel:50255599999", shadowOf(va).getNextStartedActivity().getDataString());
    }

    /** The threshold rule: each spinner choice asks the server for its threshold and lists only the stored excesses above it. */
    @Test
    public void umbralDelSpinnerYCargadoras() {
        abrir();
        // The mark is taken after abrir, so only the requests caused by the spinner change are
        // matched.
        long desde = StandIn.marca();
        // Spinner position 3 asks for threshold 100 (p2=100); of the three rows, only the 102 km/h
        // one exceeds it.
        f.spiExcesoVel.setSelection(3);
        Sesion.esperarServidor(desde, "KontrolA013K?p1=15&p2=100&");
        Sesion.esperar("the excesses over 100", () -> f.listView.getCount() == 1);
        assertTrue(filas(), filas().startsWith("[Rastra 04\nT-104DDD][Velocidad máx.: 102 km/h]"));

        // demo has loaders assigned: the loaders' box offers the one threshold of 3 km/h
        desde = StandIn.marca();
        ((CheckBox) f.rootView.findViewById(R.id.checkBoxCargadorasExceso)).setChecked(true);
        // The loaders box changes the request to p2=3 and moves the spinner to "Más de 3"; four
        // rows then come back.
        Sesion.esperarServidor(desde, "KontrolA013K?p1=15&p2=3&");
        Sesion.esperar("the excesses over 3", () -> f.listView.getCount() == 4);
        assertEquals("Más de 3", f.spiExcesoVel.getSelectedItem());
    }

    /** A threshold with no excess on the server lists none, not the rows of the threshold chosen before. */
    @Test
    public void umbralSinExcesosVaciaLaLista() {
        // Another user, whose requests carry p1=16; that user has one excess over 70 and none over
        // 100.
        va = ReportesTest.abrir(Sesion.menu("polaris", "clave123", false).get(), R.id.btnSpeed, VelocidadActivity.class);
        f = (rptVelocidad) va.getSupportFragmentManager().getFragments().get(0);
        Sesion.esperar("the excesses over 70", () -> f.listView != null && f.listView.getCount() == 1);
        assertTrue(filas(), filas().startsWith("[Camion 05\nC-105EEE][Velocidad máx.: 91 km/h]"));
        long desde = StandIn.marca();
        f.spiExcesoVel.setSelection(3);
        Sesion.esperarServidor(desde, "KontrolA013K?p1=16&p2=100&");
        // The list must actually empty instead of keeping the row of the threshold chosen before,
        // and the toast must appear as well.
        Sesion.esperar("the empty list", () -> f.listView.getCount() == 0);
        Sesion.esperar("the message", () -> "No hay registros de excesos de velocidad".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A failed request for a threshold (error status, no JSON array, no server) closes the progress dialog and says so. */
    @Test
    public void falloCierraElDialogoDeProgreso() throws Exception {
        abrir();
        // Each FALLOS entry is one kind of failure. Each gets its own spinner position i+1, so
        // every pass changes the selection and sends a new request.
        for (int i = 0; i < ReportesTest.FALLOS.length; i++) {
            // Copied into an effectively final local so the lambda can use it.
            int umbral = i + 1;
            String url = ReportesTest.FALLOS[i];
            // conServicio points the app at the URL while the action runs and returns the message
            // shown, which must report the failure.
            assertTrue(url, ReportesTest.conServicio(url, () -> f.spiExcesoVel.setSelection(umbral)).startsWith("Fail to get the data"));
        }
    }

    /** Leaving the screen while a threshold's request is out: its late answer finds no screen and is dropped. */
    @Test
    public void respuestaTrasSalirSeDescarta() throws Exception {
        MenuPrincipalActivity menu = Sesion.menu().get();
        menu.findViewById(R.id.btnSpeed).performClick();
        // Built through an ActivityController instead of abrir, so the test can pause, stop and
        // destroy the screen itself.
        ActivityController<VelocidadActivity> c = Robolectric.buildActivity(VelocidadActivity.class, Sesion.siguiente(menu)).setup();
        f = (rptVelocidad) c.get().getSupportFragmentManager().getFragments().get(0);
        Sesion.esperar("the excesses", () -> f.listView != null && f.listView.getCount() > 0);
        // The base URL is swapped by reflection to a local socket that answers only when the test
        // writes to it; finally puts the old value back so later tests reach the server again.
        Field base = ApiUrlProvider.class.getDeclaredField("selectedUrl");
        base.setAccessible(true);
        Object antes = base.get(null);
        // Loopback only, with a port picked by the system and a backlog of 1; the 10 s timeout
        // makes accept fail if no request arrives.
        try (ServerSocket lento = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            lento.setSoTimeout(10000);
            base.set(null, "http://127.0.0.1:" + lento.getLocalPort() + "/");
            f.spiExcesoVel.setSelection(3);
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket s = lento.accept()) { // the request is out; the user leaves before its answer
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // Reads headers up to the blank line, so the whole request has arrived before the
                // screen is destroyed.
                while (!in.readLine().isEmpty()) { }
                // The screen is destroyed while the request is still pending, and only then is the
                // answer written: an empty JSON array.
                c.pause().stop().destroy();
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n[]".getBytes(StandardCharsets.ISO_8859_1));
            }
        } finally {
            base.set(null, antes);
        }
        // Gives the background request time to read the answer and post its result. The idle then
        // runs that result, and the test passes if nothing throws with no screen left.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
