package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.sms.kontrol.vercargadora.VerCargadora;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Loaders (J19-J23): CargadorasActivity's three tabs as the menu opens them, and VerCargadora as the login opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class CargadorasActivityTest {
    private long desde;

    /** The menu's loaders button, as user demo (loaders 2001 CAT-01 and 2002 JD-02 of his company in the local DB). */
    private CargadorasActivity abrir() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        menu.findViewById(R.id.btnCargadoras).performClick();
        return Robolectric.buildActivity(CargadorasActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Sets the radius picker to {@code metros} and taps the loader row named {@code nombre}; waits for its trucks (A038, A039).
     * The pick and the tab switch each sync, so it then waits until the stand-in has been quiet for half a second: a late
     * answer redraws the list.
     */
    private void elegir(CargadorasActivity a, String nombre, int metros) {
        ((NumberPicker) a.findViewById(R.id.npRadio)).setValue(metros / 10 - 2);
        desde = StandIn.marca();
        fila(a.findViewById(R.id.lv_car), nombre).performClick();
        servidor("KontrolA039");
        long[] ultimo = {-1, 0};
        Sesion.esperar("the last answer", () -> {
            if (StandIn.marca() != ultimo[0]) {
                ultimo[0] = StandIn.marca();
                ultimo[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - ultimo[1] > 500;
        });
    }

    private void servidor(String que) {
        Sesion.esperarServidor(desde, que);
    }

    private String registro() {
        return StandIn.registro(desde);
    }

    private static List<String> textos(View v) {
        List<String> l = new ArrayList<>();
        if (Sesion.visible(v) && v instanceof TextView) l.add(((TextView) v).getText().toString());
        if (Sesion.visible(v) && v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(textos(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    private static View fila(ViewGroup lista, String texto) {
        Sesion.esperar("the row " + texto, () -> {
            for (int i = 0; i < lista.getChildCount(); i++) if (textos(lista.getChildAt(i)).contains(texto)) return true;
            return false;
        });
        for (int i = 0; ; i++) if (textos(lista.getChildAt(i)).contains(texto)) return lista.getChildAt(i);
    }

    private static String texto(CargadorasActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SearchView buscar(CargadorasActivity a, String texto) {
        Sesion.esperar("the menu", () -> true);
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.buscar);
        item.expandActionView();
        SearchView sv = (SearchView) item.getActionView();
        sv.setQuery(texto, true);
        Sesion.esperar("the search", () -> true);
        return sv;
    }

    private static SharedPreferences pref() {
        return Sesion.app().getSharedPreferences("datosUsuario", 0);
    }

    private static GoogleMap mapa(CargadorasActivity a) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        Sesion.esperar("the map", () -> true);
        return ((MapView) a.findViewById(R.id.mapView)).peekMap();
    }

    // J19: the local loaders, the radius picker and the search; a pick selects the loader for the other tabs.
    @Test
    public void listaBuscaYEligeCargadora() {
        CargadorasActivity a = abrir();
        ViewGroup lista = a.findViewById(R.id.lv_car);
        Sesion.esperar("the loaders", () -> textos(lista).contains("Cargadora JD-02"));
        assertTrue(textos(lista).contains("Cargadora CAT-01"));

        buscar(a, "CAT");
        Sesion.esperar("the found loader", () -> textos(lista).equals(List.of("Cargadora CAT-01")));
        elegir(a, "Cargadora CAT-01", 50);

        assertEquals("2001", pref().getString("cargadoraSeleccionada", ""));
        assertEquals("Cargadora CAT-01", pref().getString("cargadoraSeleccionadaNombre", ""));
        assertEquals("50", pref().getString("radioCargadora", ""));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.container)).getCurrentItem());
        assertTrue(registro(), registro().contains("KontrolA038\u00A415\u00A52001\u00A550"));
    }

    // J20: the trucks within the radius (A038) with the loader's stop (A039), their summary, the search, a pull to refresh
    // and the stop reason (A046).
    @Test
    public void camionesCercaDeLaCargadora() {
        CargadorasActivity a = abrir();
        elegir(a, "Cargadora CAT-01", 30);
        Sesion.esperar("the summary", () -> texto(a, R.id.tv_total_consulta).equals("Mostrando 2 de 2 vehículos"));
        List<String> pantalla = textos(a.findViewById(R.id.rv_vehiculos));
        assertTrue(pantalla.toString(), pantalla.containsAll(List.of("C-101AAA", "C-102BBB", "Camion 01", "25 min", "40 min", "30 ton", "24 m")));
        assertEquals("Radio: 30 m", texto(a, R.id.tv_radio));
        assertEquals("Capacidad total: 60.0 ton", texto(a, R.id.tv_capacidad_total));
        assertTrue(texto(a, R.id.tv_tiempo_detenido).startsWith("Parada 35 min"));

        buscar(a, "102");
        assertEquals(List.of("Transportes El Sol", "Camion 02", "C-102BBB"), textos(a.findViewById(R.id.rv_vehiculos)).subList(0, 3));
        assertEquals(7, textos(a.findViewById(R.id.rv_vehiculos)).size());
        assertEquals("Capacidad filtrada: 30.0 ton", texto(a, R.id.tv_capacidad_filtro));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.buscar).collapseActionView();

        // a pull is ignored for a minute after a sync, then syncs again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        desde = StandIn.marca();
        tirar(a.findViewById(R.id.swipeRefresh));
        servidor("KontrolA039");

        a.findViewById(R.id.btn_razon_detenido).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spi_razon_paro)).setSelection(4); // sorted by name: 4 = Mantenimiento (2)
        ((TextView) d.findViewById(R.id.ed_razon_paro_comentario)).setText("cambio de aceite");
        desde = StandIn.marca();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        servidor("KontrolA046");
        Sesion.esperar("the dialog to close", () -> !d.isShowing());
        assertTrue(registro(), registro().contains("KontrolA046\u00A415\u00A52001\u00A52\u00A5"));
        assertTrue(registro(), registro().contains("\u00A5cambio de aceite"));
        assertEquals("Razón de paro registrada: Mantenimiento", ShadowToast.getTextOfLatestToast());
    }

    // J21: the map tab shows the loader, its radius circle and the trucks; its menu switches the map type.
    @Test
    public void mapaDeLaCargadora() {
        CargadorasActivity a = abrir();
        elegir(a, "Cargadora CAT-01", 30);
        GoogleMap g = mapa(a);
        List<String> marcas = new ArrayList<>();
        for (Marker m : g.getMarkers()) marcas.add(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        assertEquals(List.of("Transportes El Sol 14.3056,-90.781", "Transportes El Sol 14.3054,-90.7814", "Cargadora CAT-01 14.3055,-90.7812"), marcas);
        assertEquals(1, g.getCircles().size());
        assertEquals(30.0, g.getCircles().get(0).getRadius(), 0);
        assertEquals(g.getMarkers().get(2).getPosition(), g.getCircles().get(0).getCenter());

        g.clickMarker(g.getMarkers().get(0));
        List<String> ventana = textos(g.getInfoWindowView());
        assertEquals(6, ventana.size());
        assertTrue(ventana.toString(), ventana.containsAll(List.of("Transportes El Sol", "Placa: C-101AAA", "Distancia: 24 m", "Capacidad: 30 ton", "Tiempo de espera: 25 min")));

        shadowOf(a).clickMenuItem(R.id.tipo_mapa);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d.getListView()).performItemClick(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
    }

    // The map's refresh button syncs the trucks (A038) and the loader (A039) and draws what they give: here the loader's
    // row in the local DB is older than the server's (it moved since the login's sync).
    @Test
    public void elBotonDelMapaRedibujaLoSincronizado() {
        CargadorasActivity a = abrir();
        OperacionesDB db = new OperacionesDB(Sesion.app());
        db.open();
        db.actualizarCargadora(2001, "Cargadora CAT-01", "", "Detenido", "-90.7", "14.2", "", "0", "0", "car.png", "");
        db.close();
        elegir(a, "Cargadora CAT-01", 30);
        GoogleMap g = mapa(a);
        assertEquals(14.2, g.getCircles().get(0).getCenter().latitude, 0);
        assertTrue(Sesion.visible(a.findViewById(R.id.fab)));

        desde = StandIn.marca();
        a.findViewById(R.id.fab).performClick();
        servidor("KontrolA039");
        servidor("KontrolA038");
        Sesion.esperar("the map redrawn", () -> g.getCircles().size() == 1 && g.getCircles().get(0).getCenter().latitude == 14.3055);
        assertEquals(3, g.getMarkers().size());
        assertEquals(-90.7812, g.getMarkers().get(2).getPosition().longitude, 0);
    }

    /** The assignment dialog of the menu item "asignar", with its tab {@code tab} shown. */
    private static AlertDialog asignacion(CargadorasActivity a, int tab) {
        Sesion.esperar("the menu", () -> true);
        shadowOf(a).clickMenuItem(R.id.asignar);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Sesion.esperar("the dialog", () -> true);
        if (tab > 0) ((TabHost) d.findViewById(R.id.tabHost)).setCurrentTab(tab); // Robolectric's TabHost has no tab views to tap
        return d;
    }

    // J22: the menu item "asignar" adds a loader to a user (A042) and removes it (A097), in the server and the local DB.
    @Test
    public void asignaYQuitaCargadoras() {
        CargadorasActivity a = abrir();
        AlertDialog d = asignacion(a, 0);
        assertEquals("Demo Supervisor", textos(d.findViewById(R.id.spiUsuario)).get(0));
        ViewGroup lista = d.findViewById(R.id.rv_disponibles);
        fila(lista, "Cargadora JD-02").performClick();
        TextView boton = d.findViewById(R.id.btn_asignacion);
        assertEquals("AGREGAR", boton.getText().toString());
        desde = StandIn.marca();
        boton.performClick();
        servidor("KontrolA042");
        Sesion.esperar("the list reloaded", () -> !textos(lista).contains("Cargadora JD-02"));
        assertTrue(registro().contains("KontrolA042\u00A415\u00A515\u00A62002\u00A7"));
        assertEquals("Acción realizada con éxito", ShadowToast.getTextOfLatestToast());

        ((TabHost) d.findViewById(R.id.tabHost)).setCurrentTab(1);
        fila(lista, "Cargadora JD-02").performClick();
        assertEquals("QUITAR", boton.getText().toString());
        desde = StandIn.marca();
        boton.performClick();
        servidor("KontrolA097");
        Sesion.esperar("the list reloaded", () -> !textos(lista).contains("Cargadora JD-02"));
        assertTrue(textos(lista).contains("Cargadora CAT-01"));
        assertTrue(registro().contains("KontrolA097\u00A415\u00A515\u00A62002\u00A7"));
    }

    // The dialog opens on its tab "Disponibles", and so adds, even after it was closed on "Asignadas".
    @Test
    public void elDialogoReabiertoAgrega() {
        CargadorasActivity a = abrir();
        asignacion(a, 1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog d = asignacion(a, 0);
        fila(d.findViewById(R.id.rv_disponibles), "Cargadora JD-02").performClick();
        assertEquals("AGREGAR", ((TextView) d.findViewById(R.id.btn_asignacion)).getText().toString());
    }

    // J23: login as a loader's operator opens VerCargadora; Waze and Maps get the position of his loader (A077).
    @Test
    public void verCargadoraAbreLaNavegacion() {
        VerCargadora v = Robolectric.buildActivity(VerCargadora.class, Sesion.siguiente(Sesion.ingresar("operador", "clave456").get())).setup().get();
        while (shadowOf(v).getNextStartedActivity() != null) ;
        v.findViewById(R.id.imageViewWaze).performClick();
        assertEquals("waze://?ll=14.2883,-90.8021&navigate=yes", Sesion.siguiente(v).getDataString());
        v.findViewById(R.id.imageViewMaps).performClick();
        Intent maps = Sesion.siguiente(v);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:14.2883,-90.8021?"));
    }

    // The radius picked bounds the trucks: none within 20 m of CAT-01 (the summary hides), three within 700 m (the 1.5 t pickup too).
    @Test
    public void elRadioFiltraLosCamiones() {
        CargadorasActivity a = abrir();
        ((NumberPicker) a.findViewById(R.id.npRadio)).setValue(0);
        desde = StandIn.marca();
        fila(a.findViewById(R.id.lv_car), "Cargadora CAT-01").performClick();
        servidor("ERRORSQL");
        Sesion.esperar("no trucks", () -> texto(a, R.id.lblResults).equals("No se han encontrado resultados."));
        assertFalse(Sesion.visible(a.findViewById(R.id.tl_resumen_info)));
        assertTrue(registro(), registro().contains("KontrolA038\u00A415\u00A52001\u00A520"));

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        elegir(a, "Cargadora CAT-01", 700);
        Sesion.esperar("the summary", () -> texto(a, R.id.tv_total_consulta).equals("Mostrando 3 de 3 vehículos"));
        assertEquals("Capacidad total: 61.5 ton", texto(a, R.id.tv_capacidad_total));
        assertTrue(Sesion.visible(a.findViewById(R.id.tl_resumen_info)));
    }

    // The screen opens when no service address was ever stored.
    @Test
    public void abreSinDireccionGuardada() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        pref().edit().remove("URL").commit();
        menu.findViewById(R.id.btnCargadoras).performClick();
        CargadorasActivity a = Robolectric.buildActivity(CargadorasActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        Sesion.esperar("the loaders", () -> textos(a.findViewById(R.id.lv_car)).contains("Cargadora CAT-01"));
    }

    // A truck whose stored image name is empty is listed and drawn on the map with the default icon.
    @Test
    public void camionSinImagen() {
        CargadorasActivity a = abrir();
        elegir(a, "Cargadora CAT-01", 30);
        OperacionesDB db = new OperacionesDB(Sesion.app());
        db.open();
        db.insertarCamion("1009", "Transportes El Sol", "Camion 09", "C-109ZZZ", "", "-90.7811", "14.3057", "", "5 min", "", "10", "30", "");
        db.close();
        buscar(a, "109");
        assertTrue(textos(a.findViewById(R.id.rv_vehiculos)).contains("C-109ZZZ"));
        assertEquals(4, mapa(a).getMarkers().size());
    }

    // A pull whose request fails (here the route to the server is refused) stops the spinner and shows the error.
    @Test
    public void tirarSinRedDetieneElIndicador() throws Exception {
        CargadorasActivity a = abrir();
        elegir(a, "Cargadora CAT-01", 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ProxySelector antes = StandIn.sinRutaA("203\\.0\\.113\\.10");
        try {
            tirar(a.findViewById(R.id.swipeRefresh));
            Sesion.esperar("the error", () -> (a.getString(R.string.error_inesperado) + "mkontrol_log.txt").equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(antes);
        }
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    /** A user's pull on the list: a drag down well past the spinner's distance, then the finger lifts. */
    private static void tirar(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1500; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
        assertTrue(((SwipeRefreshLayout) v).isRefreshing());
        // on a device the spinner's animation ends the pull by calling the listener; Robolectric draws no frames
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
