package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.sms.kontrol.extras.ApiUrlProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** J11, J12, J24-J26: the trips, machine-time and cane-in-yard reports, opened from the main menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ReportesTest {
    /**
     * Computed once when the class loads. Both the dates picked in the dialogs and the expected
     * query strings use these two days.
     */
    static final LocalDate HOY = LocalDate.now(), AYER = HOY.minusDays(1);

    /** Taps the button of {@code desde} and builds the activity it started. */
    static <T extends Activity> T abrir(Activity desde, int boton, Class<T> clase) {
        // Clicks, waits through siguiente for the started intent, checks its class, then builds
        // the activity through setup.
        desde.findViewById(boton).performClick();
        Intent i = Sesion.siguiente(desde);
        assertEquals(clase.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clase, i).setup().get();
    }

    /** The texts of the TextViews under {@code v}, each in brackets. */
    static String textos(View v) {
        // Walks the view tree depth first, so the brackets follow layout order. A row of three
        // TextViews reads as "[Camion 01][3][85.5]".
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** What row {@code i} of the list shows. */
    static String fila(ListView lv, int i) {
        // A null convertView makes the adapter build a fresh row view for that position.
        return textos(lv.getAdapter().getView(i, null, lv));
    }

    static void tocar(ListView lv, int i) {
        // Passes the row's own view and id, so the list's click listener gets what a real tap
        // would give it.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
    }

    /** Taps the calendar icon and picks {@code d} in the date picker dialog. */
    static void fecha(Activity a, int icono, LocalDate d) {
        a.findViewById(icono).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog counts months from 0, so LocalDate's month is lowered by one.
        dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work lets the date-set handling finish before the caller checks
        // toasts or requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Filters the list's adapter by {@code texto} and waits until it lists {@code filas} rows. */
    static void filtrar(ListView lv, String texto, int filas) {
        ((Filterable) lv.getAdapter()).getFilter().filter(texto);
        // Filtering runs off the main thread, so the helper waits on the row count instead of
        // reading it at once.
        Sesion.esperar(filas + " rows for '" + texto + "'", () -> lv.getAdapter().getCount() == filas);
    }

    /**
     * Runs {@code accion} with the app's web service base set to {@code url}, then waits until the progress dialog it
     * opened is closed and returns the latest toast.
     */
    static String conServicio(String url, Runnable accion) throws Exception {
        // selectedUrl is a private static field, reached by reflection. Its old value is saved so
        // it can be put back.
        Field f = ApiUrlProvider.class.getDeclaredField("selectedUrl");
        f.setAccessible(true);
        Object antes = f.get(null);
        f.set(null, url);
        try {
            // Clearing toasts first means the toast returned can only come from this action.
            ShadowToast.reset();
            accion.run();
            shadowOf(Looper.getMainLooper()).idle();
            // The action is expected to open a progress dialog, and a failure has to close it for
            // this wait to end.
            Sesion.esperar("the progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
            return ShadowToast.getTextOfLatestToast();
        } finally {
            // Restored in finally, so a timeout still returns the normal base to later tests.
            f.set(null, antes);
        }
    }

    /** Answers that are no report: an error status (an unknown path), a body that is no JSON array, no server. */
    static final String[] FALLOS = {"https://api-primary.example/nada/", "https://api-primary.example/wapiidc/query/x/", "http://127.0.0.1:1/"};

    /**
     * Formats the date as eight digits, year then month then day, between %27 pairs, the URL
     * encoding of a single quote.
     */
    static String q(LocalDate d) {
        return "%27" + d.format(DateTimeFormatter.BASIC_ISO_DATE) + "%27";
    }

    @Test
    public void j11OperacionesAbreLosDosReportes() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        OperacionesMenu op = abrir(menu, R.id.btnOperaciones, OperacionesMenu.class);
        ReporteTiempoMaquina tm = abrir(op, R.id.btnTiempoMaquina, ReporteTiempoMaquina.class);
        ReporteCanaPatioRueda cp = abrir(op, R.id.btnCanaPatioRueda, ReporteCanaPatioRueda.class);
        ListView tiempos = tm.findViewById(R.id.ListViewTiempoMaquina), zonas = cp.findViewById(R.id.ListViewCanaPatioRueda);
        Sesion.esperar("both reports' rows", () -> tiempos.getCount() > 0 && zonas.getCount() > 0);
    }

    @Test
    public void j12ViajesSegunLaEmpresa() {
        // company 210, not a carrier: Polaris, the trips report of its own vehicles
        Polaris p = abrir(Sesion.menu("polaris", "clave123", false).get(), R.id.btnViajes, Polaris.class);
        ListView lv = p.findViewById(R.id.lvInventario);
        Sesion.esperar("Polaris' trips", () -> lv.getCount() > 0);
        // Only one trip row comes back for this company.
        assertEquals(1, lv.getCount());
        assertEquals("[Camion 05][1][9.3]", fila(lv, 0));

        // company 45, not a carrier: no trips screen, the log-out dialog
        MenuPrincipalActivity menu = Sesion.menu("operador", "clave456", false).get();
        // Earlier started intents are cleared, so a null afterwards means this click started none.
        shadowOf(menu).clearNextStartedActivities();
        menu.findViewById(R.id.btnViajes).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Cerrar sesión", shadowOf(d).getTitle());
    }

    @Test
    public void j24ViajesEntreDosFechasYDetalle() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteViajes rv = abrir(menu, R.id.btnViajes, ReporteViajes.class);
        ListView lv = rv.findViewById(R.id.lvInventario);
        // Opening the screen loads today's trips, two rows.
        Sesion.esperar("today's trips", () -> lv.getCount() == 2);
        long desde = StandIn.marca();
        // Picking the start and then the end date sends the A055 request with both dates, quoted
        // as q builds them.
        fecha(rv, R.id.imageViewCalendary, AYER);
        fecha(rv, R.id.imageViewCalendaryFin, HOY);
        Sesion.esperarServidor(desde, "KontrolA055K?p1=15&p2=" + q(AYER) + "&p3=" + q(HOY));
        // Two days give three rows, one more than today alone.
        Sesion.esperar("the two days' trips", () -> lv.getCount() == 3);
        assertEquals("[Camion 01][3][85.5]", fila(lv, 0));
        assertEquals("[Camion 02][2][54.3]", fila(lv, 1));
        assertEquals("[Rastra 04][1][12.6]", fila(lv, 2));
        assertFalse(Sesion.visible(rv.findViewById(R.id.textViewNoDato)));

        // Tapping the first trip requests its detail with that trip's id, 1001, over the same
        // range.
        tocar(lv, 0);
        Sesion.esperarServidor(desde, "KontrolA056K?p1=1001&p2=" + q(AYER) + "&p3=" + q(HOY));
        // The detail dialog replaces the progress dialog as the latest one, which ends the wait.
        Sesion.esperar("the trip detail", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ListView det = ShadowDialog.getLatestDialog().findViewById(R.id.ListViewDetalleViaje);
        assertEquals(3, det.getCount());
        // The three detail rows are joined so the checks do not depend on their order.
        String todo = fila(det, 0) + fila(det, 1) + fila(det, 2);
        assertTrue(todo, todo.contains("[Finca Santa Rosa]") && todo.contains("[29.8]") && todo.contains("[" + AYER + " 13:05:00]"));
    }

    @Test
    public void j25TiempoDeMaquinaEntreDosFechas() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteTiempoMaquina tm = abrir(abrir(menu, R.id.btnOperaciones, OperacionesMenu.class), R.id.btnTiempoMaquina, ReporteTiempoMaquina.class);
        ListView lv = tm.findViewById(R.id.ListViewTiempoMaquina);
        // Today gives four machine-time rows and the two-day range gives eight.
        Sesion.esperar("today's rows", () -> lv.getCount() == 4);
        long desde = StandIn.marca();
        fecha(tm, R.id.imageViewCalendaryT, AYER);
        fecha(tm, R.id.imageViewCalendaryFinT, HOY);
        Sesion.esperarServidor(desde, "KontrolA057K?p1=15&p2=" + q(AYER) + "&p3=" + q(HOY));
        Sesion.esperar("the two days' rows", () -> lv.getCount() == 8);
        assertEquals("[C-101AAA][" + AYER + "][00:30:00][02:30:00][00:00:00][62][62][62.0]", fila(lv, 0));
    }

    @Test
    public void j26CanaEnPatioPorZonaYSusVehiculos() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteCanaPatioRueda cp = abrir(abrir(menu, R.id.btnOperaciones, OperacionesMenu.class), R.id.btnCanaPatioRueda, ReporteCanaPatioRueda.class);
        ListView zonas = cp.findViewById(R.id.ListViewCanaPatioRueda), det = cp.findViewById(R.id.ListViewCanaPatioRuedaDetalle);
        Sesion.esperar("the zones", () -> zonas.getCount() == 2);
        assertEquals("[Zona Norte][3][84.0]", fila(zonas, 0));
        assertEquals("[Zona Sur][2][82.0]", fila(zonas, 1));
        // The detail header stays hidden until a zone is tapped.
        assertFalse(Sesion.visible(cp.findViewById(R.id.LinearLayouEnc)));

        long desde = StandIn.marca();
        // The second zone, Zona Sur, sends p2=2 and lists its two vehicles.
        tocar(zonas, 1);
        Sesion.esperar("Zona Sur's vehicles", () -> det.getAdapter() != null && det.getCount() == 2);
        assertTrue(StandIn.registro(desde).contains("KontrolA059K?p1=15&p2=2&"));
        assertEquals("[Fletes Rivera][T-311XYZ][42.0][Rastra][H-0520]", fila(det, 0));
        assertEquals("[Transportes Garcia][T-104DDD][40.0][Rastra][H-0520]", fila(det, 1));
        assertTrue(Sesion.visible(cp.findViewById(R.id.LinearLayouEnc)));

        // another zone's vehicles replace them
        tocar(zonas, 0);
        // Tapping the first zone sends p2=1, and its three vehicles replace the two shown before.
        Sesion.esperar("Zona Norte's vehicles", () -> det.getCount() == 3);
        assertTrue(StandIn.registro(desde).contains("KontrolA059K?p1=15&p2=1&"));
        assertEquals("[Transportes El Sol][C-101AAA][28.5][Camion][H-0412]", fila(det, 0));
    }

    /** The range rules: a start after the end, or a day still to come, is refused before any request. */
    @Test
    public void rangoDeFechasInvalidoNoConsulta() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteViajes rv = abrir(menu, R.id.btnViajes, ReporteViajes.class);
        ListView lv = rv.findViewById(R.id.lvInventario);
        Sesion.esperar("today's trips", () -> lv.getCount() == 2);
        long desde = StandIn.marca();
        // A start of today with an end of yesterday is refused with a toast.
        fecha(rv, R.id.imageViewCalendary, HOY);
        fecha(rv, R.id.imageViewCalendaryFin, AYER);
        assertEquals("La fecha inicial debe ser menor a la fecha final", ShadowToast.getTextOfLatestToast());
        // An end date still to come is refused as well.
        fecha(rv, R.id.imageViewCalendaryFin, HOY.plusDays(1));
        assertEquals("La fecha final que esta ingresando no es correcta", ShadowToast.getTextOfLatestToast());
        // A start date still to come is let through by the picker, and the query button then
        // refuses it.
        fecha(rv, R.id.imageViewCalendary, HOY.plusDays(1));
        rv.findViewById(R.id.buttonconsultaViajes).performClick();
        assertEquals("La fecha que esta ingresando no es correcta", ShadowToast.getTextOfLatestToast());
        // None of the refusals sent an A055 request after the mark.
        assertFalse(StandIn.registro(desde).contains("KontrolA055"));
    }

    /** A shorter filter text brings back the rows a longer one dropped; a text matching nothing lists none. */
    @Test
    public void filtroSeAmpliaYSinCoincidenciasVacia() {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteViajes rv = abrir(menu, R.id.btnViajes, ReporteViajes.class);
        ListView viajes = rv.findViewById(R.id.lvInventario);
        Sesion.esperar("today's trips", () -> viajes.getCount() == 2);
        // "1001" keeps one of today's two trips. The shorter "100" matches both again, "9" matches
        // none, and the empty text restores both.
        filtrar(viajes, "1001", 1);
        filtrar(viajes, "100", 2);
        filtrar(viajes, "9", 0);
        filtrar(viajes, "", 2);

        ReporteCanaPatioRueda cp = abrir(abrir(menu, R.id.btnOperaciones, OperacionesMenu.class), R.id.btnCanaPatioRueda, ReporteCanaPatioRueda.class);
        ListView zonas = cp.findViewById(R.id.ListViewCanaPatioRueda);
        Sesion.esperar("the zones", () -> zonas.getCount() == 2);
        // Zone names filter the same way: "Zona N" keeps one, "Zona" both, "Zona Este" none.
        filtrar(zonas, "Zona N", 1);
        filtrar(zonas, "Zona", 2);
        filtrar(zonas, "Zona Este", 0);
    }

    /** Each failed request closes its progress dialog and says so: trips, their detail, machine time, cane zones and their vehicles. */
    @Test
    public void fallosCierranElDialogoDeProgreso() throws Exception {
        MenuPrincipalActivity menu = Sesion.menu().get();
        ReporteViajes rv = abrir(menu, R.id.btnViajes, ReporteViajes.class);
        ListView lv = rv.findViewById(R.id.lvInventario);
        Sesion.esperar("today's trips", () -> lv.getCount() == 2);
        // For each failing base, both the detail tap and the query button must show the failure
        // toast.
        for (String url : FALLOS)
            assertTrue(url, conServicio(url, () -> tocar(lv, 0)).startsWith("Fail to get the data"));
        for (String url : FALLOS)
            assertTrue(url, conServicio(url, () -> rv.findViewById(R.id.buttonconsultaViajes).performClick()).startsWith("Fail to get the data"));

        OperacionesMenu op = abrir(menu, R.id.btnOperaciones, OperacionesMenu.class);
        ReporteTiempoMaquina tm = abrir(op, R.id.btnTiempoMaquina, ReporteTiempoMaquina.class);
        Sesion.esperar("today's rows", () -> ((ListView) tm.findViewById(R.id.ListViewTiempoMaquina)).getCount() == 4);
        ReporteCanaPatioRueda cp = abrir(op, R.id.btnCanaPatioRueda, ReporteCanaPatioRueda.class);
        ListView zonas = cp.findViewById(R.id.ListViewCanaPatioRueda);
        Sesion.esperar("the zones", () -> zonas.getCount() == 2);
        // For the machine-time query, a zone tap and reopening the cane screen, whose opening load
        // then also fails, each base must show the same toast.
        for (String url : FALLOS) {
            assertTrue(url, conServicio(url, () -> tm.findViewById(R.id.buttonconsultaViajes).performClick()).startsWith("Fail to get the data"));
            assertTrue(url, conServicio(url, () -> tocar(zonas, 0)).startsWith("Fail to get the data"));
            assertTrue(url, conServicio(url, () -> abrir(op, R.id.btnCanaPatioRueda, ReporteCanaPatioRueda.class)).startsWith("Fail to get the data"));
        }
    }
}
