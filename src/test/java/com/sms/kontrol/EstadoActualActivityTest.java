/*
 * Tests EstadoActualActivity under Robolectric: each test opens the screen from the main menu with
 * abrir(), ticks vehicles on the consulta tab, then moves to the Info or Mapa tab and checks rows,
 * markers, sheets, dialogs and the requests that StandIn logged after a StandIn.marca(). The
 * fields pantalla and a hold the controller and the activity that every helper reads, so abrir()
 * must run before any helper, and a is reassigned after a recreate() or when a test builds the
 * screen from its own intent. RecyclerViews are measured by hand so that their view holders exist.
 * Popup, refresh and picker listeners are called directly through shadows or reflection, because
 * Robolectric draws no frames.
 */
package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs J13-J18: "estado actual" opened from the main menu's button (or as the speed report opens it), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class EstadoActualActivityTest {
    /**
     * Today in BASIC_ISO_DATE form (eight digits, no separators), read from the JVM clock once per
     * class load; it builds the expected date text of the stops and date reports.
     */
    private static final String HOY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    /**
     * Kept so that a test can call recreate() on the same controller to simulate a rotation.
     */
    private ActivityController<EstadoActualActivity> pantalla;
    /**
     * The activity under test; reassigned after a recreate() or a fresh buildActivity(), after
     * which mapa(), tab() and the rest act on the new screen.
     */
    private EstadoActualActivity a;

    // ------------------------------------------------------------------ J13
    @Test
    public void consultaEligeVehiculosYLaEleccionLlegaAInfo() {
        // Sets pantalla and a; every test starts here or in camion01EnElMapa().
        abrir();
        // The subfleet spinner's items are Cursor rows, so each position is read through its
        // "nombre" column.
        Spinner subflotas = a.findViewById(R.id.search_subflota);
        for (int i = 0; i < subflotas.getCount(); i++) {
            Cursor c = (Cursor) subflotas.getItemAtPosition(i);
            // Selects the row named "Flota Servicio"; if no row matches, nothing is selected and
            // the wait below never sees two rows.
            if (c.getString(c.getColumnIndexOrThrow("nombre")).equals("Flota Servicio")) subflotas.setSelection(i);
        }
        // The list refills asynchronously after a selection, so the test waits for the count
        // before it reads the labels.
        Sesion.esperar("the subfleet's vehicles", () -> textos(a.findViewById(R.id.lv_car), R.id.tv_car).size() == 2);
        assertEquals(Arrays.asList("Pickup 03 [P-103CCC]", "Rastra 04 [T-104DDD]"), textos(a.findViewById(R.id.lv_car), R.id.tv_car));
        // Pickup 03 is ticked before the search, so the next assertion shows that a ticked vehicle
        // stays listed, and first, next to the search hit C-102.
        marcar("Pickup 03");
        buscar("C-102");
        assertEquals(Arrays.asList("Pickup 03 [P-103CCC]", "Camion 02 [C-102BBB]"), textos(a.findViewById(R.id.lv_car), R.id.tv_car));
        marcar("Camion 02");
        // The label of the select-all box counts both picks, although they were made under
        // different filters.
        assertEquals("2 seleccionado(s)", ((TextView) a.findViewById(R.id.cb_todos)).getText().toString());

        // The mark is taken just before the tab switch, so the log read below holds only the
        // requests that opening Info caused.
        long desde = StandIn.marca();
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(2);
        // Sorted, because the order of the Info rows is not what this test checks.
        assertEquals(Arrays.asList("Camion 02", "Pickup 03"), ordenados(textos(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias)));
        String log = StandIn.registro(desde);
        // One last-report request for each ticked vehicle id, 1002 and 1003.
        assertTrue(log, log.contains("KontrolA005K?p1=15&p2=1002") && log.contains("KontrolA005K?p1=15&p2=1003"));
    }

    // ------------------------------------------------------------------ J14
    @Test
    public void infoMuestraElUltimoReporteYSusAccionesDeFila() {
        abrir();
        marcar("Camion 01", "Pickup 03");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(2);
        // fila() matches by prefix of tv_alias, so "Camion 01" finds the row even if more text
        // follows.
        View camion = fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01");
        assertEquals("Finca San Jose, lote 4", texto(camion, R.id.tv_location));
        // Only the time is checked; the date part changes with the day the test runs.
        assertTrue(texto(camion, R.id.tv_dategps).endsWith(" 07:30:00"));
        assertEquals("Apagado", texto(camion, R.id.eventovalue));
        assertEquals("0 km/h", texto(camion, R.id.velocidadvalue));

        // day summary
        camion.findViewById(R.id.LLImageViewExpand).performClick();
        // The row is looked up again on every poll, because expanding it can rebind the
        // RecyclerView and a held view could keep old text.
        Sesion.esperar("the day summary", () -> "78".equals(texto(fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01"), R.id.tvMaximaVelocidadResult)));
        assertEquals("6.97", texto(fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01"), R.id.tvDistanciaTotalResult));

        // one row
        long desde = StandIn.marca();
        // The row's own refresh button should ask only for that vehicle.
        fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Pickup 03").findViewById(R.id.action_actualizar).performClick();
        // Waits for both the last-report request and the mobile request of vehicle 1003.
        Sesion.esperarServidor(desde, "KontrolA005K?p1=15&p2=1003", "mobilerequest?mobileid=1003");
        // No request for 1001 proves that the other row was left alone.
        assertFalse(StandIn.registro(desde).contains("p2=1001"));

        // swipe refresh: locked for 120 s after a sync, then it asks for every vehicle again
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // Moves the main looper's clock past the 120-second lock, so the pull is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(swipe.isEnabled());
        desde = StandIn.marca();
        // deslizar() calls the layout's listener directly, as a finished pull would.
        deslizar(swipe);
        // A full refresh asks again for both ticked vehicles.
        Sesion.esperarServidor(desde, "p2=1001", "p2=1003");
        esperarFilas(2);

        // call the driver
        ComponentName marcador = new ComponentName("com.android.dialer", "com.android.dialer.Marcar");
        // Registers a dialer activity with an ACTION_DIAL / tel: filter, so the package manager
        // can resolve the call intent that the menu item starts.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(marcador);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_DIAL);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("tel");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(marcador, filtro);
        // Fires the popup's item listener for "call driver" on Camion 01's row.
        elegir(masAcciones("Camion 01"), R.id.accion_llamar_motorista);
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // The intent's data is the driver's phone number as a tel: URI.
        assertEquals("tel:50255520501", llamada.getDataString());

        // assign a new driver (the stand-in keeps him for its later runs)
        elegir(masAcciones("Pickup 03"), R.id.accion_asignar_motorista);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The current time makes the name unique for each run, so the database check below reads
        // this run's value and not one kept from an earlier run.
        String nuevo = "Carlos " + System.currentTimeMillis();
        ((TextView) d.findViewById(R.id.nomMotorista)).setText(nuevo);
        ((TextView) d.findViewById(R.id.telMotorista)).setText("50255529999");
        desde = StandIn.marca();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request must carry the new name, the phone number and vehicle 1003.
        Sesion.esperarServidor(desde, "KontrolA022¤15¥" + nuevo + "¥50255529999¥1003¥0");
        // The dialog closes only after the reply, so its closing marks the point at which the
        // local store has been written.
        Sesion.esperar("the driver stored", () -> !d.isShowing());
        // Reads the local database back: column 1 is the name and column 2 is the phone, as
        // asserted.
        OperacionesDB db = new OperacionesDB(a).open();
        Cursor c = db.obtenerMotoristasporid("1003");
        assertTrue(c.moveToFirst());
        assertEquals(nuevo, c.getString(1));
        assertEquals("50255529999", c.getString(2));
        db.close();
    }

    // ------------------------------------------------------------------ J15
    @Test
    public void comandosAUnVehiculoYAVariosYSusRespuestas() {
        // Same setup as J14: two ticked vehicles shown on Info.
        abrir();
        marcar("Camion 01", "Pickup 03");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(2);

        // one: the row's command card; command 5 asks the password first
        elegir(masAcciones("Camion 01"), R.id.accion_enviar_comando);
        // Finds the command card whose tag is "5" among the six card slots, since the slot that
        // holds command 5 is not fixed; if none has that tag, apagado stays null and the click
        // below throws.
        View apagado = null;
        for (int id : new int[] {R.id.ll_comando1, R.id.ll_comando2, R.id.ll_comando3, R.id.ll_comando4, R.id.ll_comando5, R.id.ll_comando6})
            if ("5".equals(a.findViewById(id).getTag())) apagado = a.findViewById(id);
        // Marked before the click, so the wait below matches only this command's request.
        long desde = StandIn.marca();
        apagado.performClick();
        // An always-true wait, used as a settle point throughout this class before the newest
        // dialog or state is read.
        Sesion.esperar("x", () -> true);
        AlertDialog clave = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) clave.findViewById(R.id.password)).setText("otra");
        clave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows the warning toast and leaves the password dialog open.
        assertEquals(a.getString(R.string.aviso_clave_incorrrecta), ShadowToast.getTextOfLatestToast());
        assertTrue(clave.isShowing());
        ((TextView) clave.findViewById(R.id.password)).setText(Sesion.CLAVE);
        // With the session's password the command is sent for vehicle 1001 with command 5.
        clave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sesion.esperarServidor(desde, "KontrolA051¤1001¥5¥¥demo");

        // several: the menu's dialog, every picked vehicle ticked
        desde = StandIn.marca();
        // The menu's bulk command dialog.
        shadowOf(a).clickMenuItem(R.id.envio_comando);
        // Waits until the newest dialog is the one holding the tab host, so the cast and the reads
        // below hit the right dialog.
        Sesion.esperar("the command dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tabHost) != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both picked vehicles are listed as the targets.
        assertEquals(Arrays.asList("Camion 01", "Pickup 03"), ordenados(textos(d.findViewById(R.id.rv_disponibles), R.id.tv_car)));
        // The command spinner's first shown entry.
        assertEquals("Activar sirena", texto(d.getWindow().getDecorView(), android.R.id.text1));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sesion.esperarServidor(desde, "KontrolA051¤");
        String log = StandIn.registro(desde);
        // Either order of the two ids is accepted, because the dialog can join them in either
        // order.
        assertTrue(log, log.contains("KontrolA051¤1001,1003¥1¥¥demo") || log.contains("KontrolA051¤1003,1001¥1¥¥demo"));

        // replies: tab 2 of the dialog, "Actualizar"
        ((TabHost) d.findViewById(R.id.tabHost)).setCurrentTab(1);
        desde = StandIn.marca();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sesion.esperarServidor(desde, "KontrolA052¤demo¥");
        // The replies load after the request returns, so the test waits for a known reply text
        // before it reads the row.
        Sesion.esperar("the replies", () -> textos(d.findViewById(R.id.rv_disponibles), R.id.tv_respuesta).contains("Respuesta simulada: Apagar motor directo OK"));
        View respuesta = fila(d.findViewById(R.id.rv_disponibles), R.id.tv_respuesta, "Respuesta simulada: Apagar motor directo OK");
        assertEquals("1001", texto(respuesta, R.id.tv_mobile));
        assertEquals("Apagar motor directo", texto(respuesta, R.id.tv_comando));
        assertEquals("TCP", texto(respuesta, R.id.tv_protocolo));
        // The last GPS time shown starts with today in dd/MM/yyyy form.
        assertTrue(texto(respuesta, R.id.tv_ultima_fecha_gps), texto(respuesta, R.id.tv_ultima_fecha_gps).startsWith(
                LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
    }

    // ------------------------------------------------------------------ J16
    @Test
    public void elEnlaceDeSensoresAbreLaPaginaDelVehiculo() {
        // Camion 01 and Rastra 04 are picked so that one row has temperature sensors and the other
        // has none.
        abrir();
        marcar("Camion 01", "Rastra 04");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(2);
        // The sensor title row is hidden for a vehicle without sensors.
        assertFalse(Sesion.visible(fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01").findViewById(R.id.tableRowTituloSensoresTemp)));
        // Tapping the title row of Rastra 04 starts the sensor web view.
        fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Rastra 04").findViewById(R.id.tableRowTituloSensoresTemp).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SensoresTemperaturaWebView.class.getName(), i.getComponent().getClassName());
        // Builds the started activity from the captured intent and checks the URL its WebView
        // loaded, which carries the user, company and vehicle ids.
        SensoresTemperaturaWebView w = Robolectric.buildActivity(SensoresTemperaturaWebView.class, i).setup().get();
        assertEquals("https://sensores.example/msensortemp?BD=0&userid=15&companyid=45&mobileid=1004",
                shadowOf((WebView) w.findViewById(R.id.webviewSensoreTemperatura)).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ J17
    @Test
    public void mapaConLosVehiculosSuHojaYSusMenus() {
        abrir();
        marcar("Camion 01", "Pickup 03");
        // Marked before the tab switch, so the wait below matches the requests that the map tab
        // sends.
        long desde = StandIn.marca();
        tab(EstadoActualActivity.TAB_MAPA);
        Sesion.esperarServidor(desde, "p2=1001", "p2=1003");
        Sesion.esperar("the markers", () -> mapa().getMarkers().size() == 2);
        // marcador() throws, listing every marker, if no marker sits exactly at these coordinates.
        Marker camion = marcador(14.3056, -90.781);
        assertNotNull(marcador(14.3075, -90.776));
        // clickMarker returns true when the marker is handled, which opens the bottom sheet.
        assertTrue(mapa().clickMarker(camion));
        Sesion.esperar("x", () -> true);
        // hoja() is the newest bottom-sheet fragment; its dialog holds the sheet's views.
        Dialog hoja = hoja().getDialog();
        assertEquals("Camion 01", texto(hoja.getWindow().getDecorView(), R.id.tv_bs_alias));
        assertEquals("Evento: Apagado", texto(hoja.getWindow().getDecorView(), R.id.place_evento));
        // Dismissed, so the dialogs opened next are the newest ones that ShadowDialog returns.
        hoja.dismiss();

        shadowOf(a).clickMenuItem(R.id.tipo_mapa);
        // List item 1 of the map-type dialog selects satellite.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa().getMapType());
        shadowOf(a).clickMenuItem(R.id.trafico);
        AlertDialog trafico = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) trafico.findViewById(R.id.switchTrafico)).setChecked(true);
        trafico.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sesion.esperar("x", () -> true);
        assertTrue(mapa().isTrafficEnabled());

        // as the speed report and the vehicle-event notification open it
        Intent i = new Intent(a, EstadoActualActivity.class);
        // The same extras that the speed report passes; currentTab "2" opens the map tab with this
        // vehicle's position and texts.
        for (String[] e : new String[][] {{"currentTab", "2"}, {"longitude", "-90.8050"}, {"latitude", "14.2950"}, {"nombre", "Camion 01"},
                {"fecha", "2026-12-17 06:35:00"}, {"fechaserver", ""}, {"estado", "Exceso de velocidad"}, {"location", "Carretera CA-2 km 62"},
                {"velocidad", "78 Km/h"}, {"idMovil", "1001"}, {"image", "car.png"}})
            i.putExtra(e[0], e[1]);
        desde = StandIn.marca();
        // Replaces a with the new screen, so mapa() now reads its MapView.
        a = Robolectric.buildActivity(EstadoActualActivity.class, i).setup().get();
        Sesion.esperarServidor(desde, "KontrolA005K?p1=15&p2=1001");
        Sesion.esperar("the vehicle's marker", () -> mapa().getMarkers().size() == 1);
        assertEquals(EstadoActualActivity.TAB_MAPA, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(new LatLng(14.2950, -90.8050), mapa().getMarkers().get(0).getPosition());
        // The camera is centred on the reported position.
        assertEquals(new LatLng(14.2950, -90.8050), mapa().getCameraPosition().target);
        String info = mapa().getMarkers().get(0).getSnippet();
        // The marker's snippet packs the event, the speed and the location between numbered %
        // markers.
        assertTrue(info, info.startsWith("Exceso de velocidad%1#78") && info.contains("%2#Carretera CA-2 km 62%3#"));
    }

    // ------------------------------------------------------------------ J18
    @Test
    public void reporteDeRutaDibujadoYListadoEnLaHoja() {
        abrir();
        marcar("Camion 01");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(1);
        // Opens the row's report dialog.
        fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01").findViewById(R.id.action_ver_reporte).performClick();
        long desde = StandIn.marca();
        // The route-of-the-day icon in that dialog asks for the day's reports of 1001.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewRutadia).performClick();
        Sesion.esperarServidor(desde, "KontrolA047K?p1=15&p2=1001");
        // hoja() is null until the sheet fragment is added, so the wait checks for null before the
        // dialog.
        Sesion.esperar("the route's sheet", () -> hoja() != null && hoja().getDialog().isShowing());
        // The list fills only when the sheet is expanded.
        subir();
        assertEquals(EstadoActualActivity.TAB_MAPA, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        // Seven points are joined by n minus 1 lines: 7 reports give 6 polylines.
        assertEquals(6, mapa().getPolylines().size()); // today's 7 reports of Camion 01
        assertEquals(7, mapa().getMarkers().size());
        View hoja = hoja().getDialog().getWindow().getDecorView();
        assertEquals("Ruta del día", texto(hoja, R.id.tv_titulo_reporte));
        assertEquals("78 km/h", texto(hoja, R.id.tv_rd_speed));
        RecyclerView lista = hoja().getDialog().findViewById(R.id.rv_reporte_top);
        assertEquals(7, textos(lista, R.id.tv_evento).size());
        // Tapping the row at position "4" centres the camera on that report at zoom 17.
        fila(lista, R.id.tv_posicion_recorrido, "4").performClick();
        Sesion.esperar("x", () -> true);
        CameraPosition c = mapa().getCameraPosition();
        assertEquals(new LatLng(14.2950, -90.8050), c.target);
        assertEquals(17f, c.zoom, 0f);

        // from the point's sheet (the row opened it): the last 20 reports, listed once the user pulls the sheet up
        desde = StandIn.marca();
        // The point's sheet offers the report menu; "last 20" asks for vehicle 1001's recent
        // reports.
        elegir(reportesDeLaHoja(), R.id.reporte_ultimas_20);
        Sesion.esperarServidor(desde, "KontrolA028K?p1=15&p2=1001");
        // The map is redrawn with 10 polylines, which matches the 11 rows listed below.
        Sesion.esperar("the 20 last reports", () -> mapa().getPolylines().size() == 10);
        subir();
        assertEquals("Últimas 20 tramas", texto(hoja().getDialog().getWindow().getDecorView(), R.id.tv_titulo_reporte));
        assertEquals(11, textos(hoja().getDialog().findViewById(R.id.rv_reporte_top), R.id.tv_evento).size());
    }

    // ------------------------------------------------------------------ rules
    @Test
    public void consultaMarcaTodosYNoDejaSalirSinEleccion() {
        abrir();
        CheckBox todos = a.findViewById(R.id.cb_todos);
        // The box is set pressed before each click, as a finger leaves it; the click then ticks
        // all four vehicles, and the second click clears them.
        todos.setPressed(true);
        todos.performClick();
        assertEquals("4 seleccionado(s)", todos.getText().toString());
        todos.setPressed(true);
        todos.performClick();
        assertEquals("0 seleccionado(s)", todos.getText().toString());

        long desde = StandIn.marca();
        tab(EstadoActualActivity.TAB_INFO);
        // With nothing ticked, Info is refused: the pager stays on consulta, a toast explains, and
        // no last-report request is sent.
        assertEquals(EstadoActualActivity.TAB_CONSULTA, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(a.getString(R.string.msjNoseleccionVehiculo), ShadowToast.getTextOfLatestToast());
        assertFalse(StandIn.registro(desde).contains("KontrolA005"));

        buscar("ZZZ");
        // A search with no match shows the no-results text with the query in it.
        assertEquals("No se han encontrado resultados para ZZZ", texto(a.getWindow().getDecorView(), R.id.lblResults4));
    }

    @Test
    public void consultaTrasBuscarTrasGirarYEnElTope() {
        abrir();
        // a subfleet picked after the search box was opened and closed
        buscar("C-102");
        // Closes the search box through the consulta fragment's search item before the subfleet is
        // picked.
        consulta().searchItem.collapseActionView();
        Sesion.esperar("x", () -> true);
        Spinner subflotas = a.findViewById(R.id.search_subflota);
        // Turned on only for this selection and cleared right after, so other tests keep
        // Robolectric's default spinner behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // one selection event, as on a device
        for (int i = 0; i < subflotas.getCount(); i++) {
            Cursor c = (Cursor) subflotas.getItemAtPosition(i);
            if (c.getString(c.getColumnIndexOrThrow("nombre")).equals("Flota Servicio")) subflotas.setSelection(i);
        }
        Sesion.esperar("x", () -> true);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The subfleet filter applies even after a search was opened and closed.
        assertEquals(Arrays.asList("Pickup 03 [P-103CCC]", "Rastra 04 [T-104DDD]"), textos(a.findViewById(R.id.lv_car), R.id.tv_car));

        // 504 vehicles, a rotation, then all: the notice belongs to the new screen
        StringBuilder filas = new StringBuilder();
        // Builds 500 rows with ids 5001 to 5500, names "Zeta 1001" to "Zeta 1500", plates Z-1 to
        // Z-500, subfleet 102; with the four demo vehicles that makes 504.
        for (int i = 1; i <= 500; i++) filas.append(i > 1 ? "," : "").append("(").append(5000 + i).append(", 'Zeta ").append(1000 + i).append("', 'Z-").append(i).append("', 102, 'car.png', 1)");
        sql("INSERT INTO mobile (mobileid, nombre, plate, subfleetid, icono, devicetypeid) VALUES " + filas);
        // The rotation happens after the insert, so the new screen loads all 504 vehicles.
        a = pantalla.recreate().get();
        Sesion.esperar("x", () -> true);
        CheckBox todos = a.findViewById(R.id.cb_todos);
        todos.setPressed(true);
        todos.performClick();
        Sesion.esperar("x", () -> true);
        // Selecting all of 504 stops at 500.
        assertEquals("500 seleccionado(s)", todos.getText().toString());
        // Unwraps the notice dialog's context down to its Activity and checks that it is the
        // recreated screen and not the destroyed one.
        Context dueno = ShadowDialog.getLatestDialog().getContext();
        while (!(dueno instanceof Activity)) dueno = ((ContextWrapper) dueno).getBaseContext();
        assertEquals(a, dueno);
        // Dismissed, so it does not hide the taps below.
        ShadowDialog.getLatestDialog().dismiss();

        // a tap on one more vehicle at the cap leaves it unticked
        RecyclerView lista = medir(a.findViewById(R.id.lv_car));
        int ultima = lista.getAdapter().getItemCount() - 1;
        // Scrolls to the last row and lays out again, so that position gets a bound holder.
        lista.scrollToPosition(ultima);
        medir(lista);
        View fila = lista.findViewHolderForAdapterPosition(ultima).itemView;
        fila.performClick();
        // At the cap a further tap leaves the box unticked and the count stays at 500.
        assertFalse(((CheckBox) fila.findViewById(R.id.cb_car)).isChecked());
        assertEquals("500 seleccionado(s)", todos.getText().toString());
    }

    @Test
    public void infoSinIconoYSinRed() {
        abrir();
        marcar("Camion 01");
        // A vehicle with a null icon must still be listed with its event.
        sql("UPDATE mobile SET icono = NULL WHERE mobileid = 1001");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(1);
        assertEquals("Apagado", texto(fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, "Camion 01"), R.id.eventovalue));

        // a pull while the server cannot be reached: the spinner and the bar stop
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // The pull runs while the fleet hosts are unreachable.
        sinRed(() -> {
            deslizar(swipe);
            Sesion.esperar("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fail to get the data"));
        });
        // After the failure toast both the swipe spinner and the progress bar are stopped.
        assertFalse(swipe.isRefreshing());
        assertFalse(Sesion.visible(a.findViewById(R.id.progressBar)));
    }

    @Test
    public void mapaHojaSinDireccionYReportesSinRed() {
        camion01EnElMapa();
        // Null location and time zone in the last report: the sheet falls back to the no-address
        // text, and the last-km report must ask for the zone first.
        sql("UPDATE mobile_lastreport SET location = NULL, timezone = NULL WHERE mobileid = 1001");
        mapa().clickMarker(mapa().getMarkers().get(0));
        Sesion.esperar("x", () -> true);
        View hoja = hoja().getDialog().getWindow().getDecorView();
        assertEquals("Camion 01", texto(hoja, R.id.tv_bs_alias));
        assertTrue(texto(hoja, R.id.place_ubicacion).endsWith(a.getString(R.string.str_sin_direccion)));

        // the last 20 reports, and the last km (which first asks for the time zone), while the server cannot be reached
        for (int reporte : new int[] {R.id.reporte_ultimas_20, R.id.reporte_ultimo_km})
            sinRed(() -> {
                // Reset for each report, so a toast from the previous pass cannot satisfy this
                // pass's wait.
                ShadowToast.reset();
                elegir(reportesDeLaHoja(), reporte);
                // The progress dialog is caught right after the pick, so the test can check that
                // the failure closes it.
                Dialog progreso = ShadowDialog.getLatestDialog();
                Sesion.esperar("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fail to get the data"));
                assertFalse(progreso.isShowing());
            });
    }

    @Test
    public void infoListaTodaLaEleccionDesdeElMapaYAlRehacerse() {
        abrir();
        marcar("Camion 01", "Pickup 03", "Rastra 04");
        long desde = StandIn.marca();
        tab(EstadoActualActivity.TAB_MAPA);
        // Opening the map requests all three picked vehicles.
        Sesion.esperarServidor(desde, "p2=1001", "p2=1003", "p2=1004");
        tab(EstadoActualActivity.TAB_INFO);
        esperarFilas(3);
        // a rotation rebuilds the screen from the stored pick and last reports
        a = pantalla.recreate().get();
        Sesion.esperar("x", () -> true);
        esperarFilas(3);
        // The summary counts all three vehicles after the rebuild.
        assertEquals("Mostrando 3 de 3 vehículos", texto(a.getWindow().getDecorView(), R.id.tv_total_consulta));
    }

    @Test
    public void reportesPorKilometroParadasFechaYHoras() {
        camion01EnElMapa();
        mapa().clickMarker(mapa().getMarkers().get(0));
        Sesion.esperar("x", () -> true);

        // last km before the last report (07:30): back to 06:50, 1.1 km away
        long desde = StandIn.marca();
        // The last-km request carries today's date at 07:30 and the last report's coordinates.
        elegir(reportesDeLaHoja(), R.id.reporte_ultimo_km);
        Sesion.esperarServidor(desde, "code=KontrolA032K p1..p8=1001 | '" + LocalDate.now() + " 07:30:00' | '14.3056' | '-90.781' |");
        // The points from 06:50 to 07:30 give 2 lines.
        Sesion.esperar("the last km", () -> mapa().getPolylines().size() == 2);

        // stops of a day: markers only
        desde = StandIn.marca();
        elegir(reportesDeLaHoja(), R.id.reporte_por_paradas);
        // Accepts the date dialog as it opens, so today is kept.
        aceptar(ShadowDialog.getLatestDialog());
        // The spacing inside the dates is part of the logged text and must match exactly.
        Sesion.esperarServidor(desde, "p1..p8=15 | 1001 | '' | '" + HOY + "  00:00:00' | '" + HOY + "  23:59:59' | 300 | 100 | 2");
        // The stops report draws 4 markers and no lines.
        Sesion.esperar("the stops", () -> mapa().getPolylines().isEmpty() && mapa().getMarkers().size() == 4);

        // a day
        desde = StandIn.marca();
        elegir(reportesDeLaHoja(), R.id.reporte_por_fecha);
        aceptar(ShadowDialog.getLatestDialog());
        Sesion.esperarServidor(desde, "p1..p8=15 | 1001 | '' | '" + HOY + "   00:00:00' | '" + HOY + "   23:59:59' |");
        // All 7 reports of today give 6 lines.
        Sesion.esperar("the day", () -> mapa().getPolylines().size() == 6);

        // a day between two hours
        elegir(reportesDeLaHoja(), R.id.reporte_por_fechoras);
        Dialog horas = ShadowDialog.getLatestDialog();
        // Today's date is accepted, then the start and end times are set to 06:00 and 07:00 in
        // their pickers.
        horas.findViewById(R.id.ib_obtener_fecha).performClick();
        aceptar(ShadowDialog.getLatestDialog());
        horas.findViewById(R.id.ib_obtener_hora_ini).performClick();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(6, 0);
        aceptar(ShadowDialog.getLatestDialog());
        horas.findViewById(R.id.ib_obtener_hora_fin).performClick();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 0);
        aceptar(ShadowDialog.getLatestDialog());
        desde = StandIn.marca();
        // Sends the hour range.
        horas.findViewById(R.id.btn_fire).performClick();
        Sesion.esperarServidor(desde, "p1..p8=15 | 1001 | '' | '" + HOY + " 06:00' | '" + HOY + " 07:00' |");
        // Only the reports between 06:00 and 06:50 are joined, so 5 points give 4 lines.
        Sesion.esperar("the hours", () -> mapa().getPolylines().size() == 4); // 06:00 to 06:50
    }

    // ------------------------------------------------------------------ helpers
    private void abrir() {
        MenuPrincipalActivity m = Sesion.menu().get();
        m.findViewById(R.id.btnState).performClick();
        // Pops every started intent that is not EstadoActualActivity (the permission request)
        // until the screen's intent is next; peek leaves it in the queue for the build below.
        Sesion.esperar("estado actual", () -> {
            Intent n = shadowOf(m).peekNextStartedActivity();
            if (n != null && (n.getComponent() == null || !n.getComponent().getClassName().equals(EstadoActualActivity.class.getName()))) {
                shadowOf(m).getNextStartedActivity(); // the permission request
                return false;
            }
            return n != null;
        });
        // setup() runs create, start and resume with the menu's intent, and pantalla is kept for
        // recreate().
        pantalla = Robolectric.buildActivity(EstadoActualActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        a = pantalla.get();
        Sesion.esperar("x", () -> true);
    }

    private EstadoActualConsultaFragment consulta() {
        // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>";
        // position 0 is the consulta page.
        return (EstadoActualConsultaFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
    }

    private static void sql(String sentencia) {
        // Opens the app's FleetManager database read-write (flags 0), runs one statement and
        // closes it; the screen sees the change on its next query.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Sesion.app().getDatabasePath("FleetManager").getPath(), null, 0);
        db.execSQL(sentencia);
        db.close();
    }

    /** Runs r while the fleet server's hosts can't be reached (through a dead port); the rest of the network works. */
    private static void sinRed(Runnable r) {
        // Routes only the hosts ending in .example to a dead port, and returns the former
        // selector.
        ProxySelector antes = StandIn.sinRutaA(".*\\.example");
        try {
            r.run();
        } finally {
            // Restored in finally, so a failed check inside r still leaves the network working for
            // later tests.
            ProxySelector.setDefault(antes);
        }
    }

    /** Opens the screen, picks Camion 01 and shows it on the map, once its last report has come. */
    private void camion01EnElMapa() {
        abrir();
        marcar("Camion 01");
        long desde = StandIn.marca();
        tab(EstadoActualActivity.TAB_MAPA);
        Sesion.esperarServidor(desde, "p2=1001");
        // Waits for the single marker, because it is drawn only after the request returns.
        Sesion.esperar("the marker", () -> mapa().getMarkers().size() == 1);
    }

    private void tab(int tab) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        // Settles after the tab change, so the new page's views exist.
        Sesion.esperar("x", () -> true);
    }

    private void marcar(String... nombres) {
        // Each tap toggles one row found by tv_car prefix; tapping a ticked name again would
        // untick it.
        for (String n : nombres) fila(a.findViewById(R.id.lv_car), R.id.tv_car, n).performClick();
    }

    private void buscar(String q) {
        // Taps every TextView reading "Buscar" to open the search field, then a second pass finds
        // the SearchView that the tap revealed and submits q.
        for (View v : vistas(a.getWindow().getDecorView()))
            if (v instanceof TextView && "Buscar".contentEquals(((TextView) v).getText())) v.performClick();
        for (View v : vistas(a.getWindow().getDecorView()))
            if (v instanceof SearchView) ((SearchView) v).setQuery(q, true);
        Sesion.esperar("x", () -> true);
    }

    private void esperarFilas(int n) {
        // Polls until Info shows exactly n rows.
        Sesion.esperar(n + " rows on Info", () -> textos(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias).size() == n);
    }

    private PopupMenu masAcciones(String nombre) {
        // Opens the row's overflow and returns the popup that it showed.
        fila(a.findViewById(R.id.rv_vehiculos), R.id.tv_alias, nombre).findViewById(R.id.ll_masAcciones).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private PopupMenu reportesDeLaHoja() {
        // The sheet's report button opens the report popup.
        hoja().getDialog().findViewById(R.id.accion_reporte).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The user pulls the sheet up: its list loads on that state change. */
    private void subir() {
        ((BottomSheetDialog) hoja().getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Settles after the expansion, so the list is filled before it is read.
        Sesion.esperar("x", () -> true);
    }

    private static void aceptar(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles after the button, so a follow-up dialog or request has started.
        Sesion.esperar("x", () -> true);
    }

    private static void elegir(PopupMenu menu, int item) {
        // Calls the popup's listener with the item found by id, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Sesion.esperar("x", () -> true);
    }

    /** A user's pull on the list, as SwipeRefreshLayout reports it. */
    private static void deslizar(SwipeRefreshLayout s) {
        try {
            // On a device the pull's end calls the private mListener; here it is read by
            // reflection, refreshing is set first as the layout would set it, and a missing field
            // fails the test as an AssertionError.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            s.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private GoogleMap mapa() {
        // The map that the MapView has already created.
        return ((MapView) a.findViewById(R.id.mapView)).peekMap();
    }

    private Marker marcador(double lat, double lng) {
        // Coordinates must match exactly, since LatLng.equals compares the doubles.
        for (Marker m : mapa().getMarkers()) if (m.getPosition().equals(new LatLng(lat, lng))) return m;
        throw new AssertionError("no marker at " + lat + "," + lng + ": " + mapa().getMarkers());
    }

    private BottomSheetDialogFragment hoja() {
        // Keeps the last BottomSheetDialogFragment in the manager's list, or null when no sheet is
        // shown.
        BottomSheetDialogFragment h = null;
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof BottomSheetDialogFragment) h = (BottomSheetDialogFragment) f;
        return h;
    }

    private static RecyclerView medir(RecyclerView rv) {
        // A fixed 960 by 20000 px layout, so that every row inside that height gets a bound view
        // holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 960, 20000);
        return rv;
    }

    /** The rows' texts of one view, in list order. */
    private static List<String> textos(RecyclerView rv, int id) {
        List<String> t = new ArrayList<>();
        // An unbound list gives an empty list, so row-count waits simply keep polling.
        if (rv.getAdapter() == null) return t;
        medir(rv);
        // Lays the list out first, then reads the text of view id for each adapter position, in
        // order.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) t.add(texto(rv.findViewHolderForAdapterPosition(i).itemView, id));
        return t;
    }

    private static View fila(RecyclerView rv, int id, String inicio) {
        medir(rv);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (texto(v, id).startsWith(inicio)) return v;
        }
        // The message lists every row's text for that view id.
        throw new AssertionError("no row " + inicio + " in " + textos(rv, id));
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> ordenados(List<String> l) {
        // Sorts the given list in place and returns it.
        Collections.sort(l);
        return l;
    }

    private static List<View> vistas(View v) {
        // Pre-order walk: the view first, then each child's subtree in child order.
        List<View> l = new ArrayList<>(Collections.singletonList(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(vistas(((ViewGroup) v).getChildAt(i)));
        return l;
    }
}
