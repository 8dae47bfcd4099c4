/*
 * Feeds push messages straight into GCMIntentService.handleIntent and checks what follows: the
 * stored rows in OperacionesDB, the notification posted under id 101, the A097 receipts in the
 * StandIn log, the launcher badge, and the two tabs of frmNotificacion and NotificationView. push
 * builds the intent, while simple and evento build its frame, type 1 for a plain message and type
 * 2 for a vehicle event. visto reads the seen flag from the database, a097 filters the server log,
 * and textos flattens the visible texts of a view tree. pantalla needs a menu obtained after
 * logging in, since it clicks the menu's button and starts the intent that click produced.
 */
package com.sms.kontrol.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sms.kontrol.EstadoActualActivity;
import com.sms.kontrol.MenuPrincipalActivity;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.kontrol.Sesion;
import com.sms.kontrol.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** J28-J31: a push received by GCMIntentService, the two tabs of frmNotificacion, NotificationView. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {
    /**
     * Y separates "OK" from the frame in the message extra, and S separates the frame's fields;
     * both also appear inside the A097 receipts.
     */
    private static final String Y = "\u00A5", S = "\u00A4";

    /** Hands GCMIntentService a push as Firebase does: an intent with the message's keys as extras. */
    static void push(String messageId, String idNotificacion, String titulo, String trama) {
        // The message id becomes the row's notification id, which visto looks up. The data JSON's
        // imeessageid is the server's id, which the receipts and the duplicate rule use.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.putExtra("google.message_id", messageId);
        i.putExtra("from", "1234567890");
        i.putExtra("message", "OK" + Y + trama);
        i.putExtra("data", "{\"title\":\"" + titulo + "\",\"imeessageid\":\"" + idNotificacion + "\",\"body\":\"" + titulo + "\"}");
        // handleIntent is called directly on a freshly created service, so the tests check the row
        // and the notification right after push returns.
        Robolectric.buildService(GCMIntentService.class).create().get().handleIntent(i);
    }

    static void simple(String messageId, String idNotificacion, String asunto, String texto) {
        // A type 1 frame is just "1", S and the text.
        push(messageId, idNotificacion, asunto, "1" + S + texto);
    }

    /** A vehicle event: the frame's fields in the order of the table's columns, as the insert takes them. */
    static void evento(String messageId, String idNotificacion, String titulo, String mobileid, String placa, String fechaGps,
            String velocidad, String direccion, String motorista, String telefono, String codigo) {
        // A type 2 frame: the description is the title, " en " and the address, the GPS time fills
        // two fields, and the icon and coordinates are fixed.
        push(messageId, idNotificacion, titulo, String.join(S, "2", mobileid, placa, titulo + " en " + direccion, fechaGps, fechaGps,
                velocidad, "car.png", "14.2950", "-90.8050", direccion, "501", motorista, telefono, codigo));
    }

    static String hace(long ms, String patron) {
        // The time ms milliseconds before now, formatted in the default locale; for example 4 *
        // 86400000L gives the same hour four days back.
        return new SimpleDateFormat(patron, Locale.getDefault()).format(new Date(System.currentTimeMillis() - ms));
    }

    static NotificationManager nm() {
        return (NotificationManager) Sesion.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The texts of the visible TextViews under v, one a line. */
    static String textos(View v) {
        // Only TextViews that are shown count, so hidden fields of a row are left out; the tree is
        // walked depth first in child order, so the texts come in layout order.
        if (v instanceof TextView)
            return v.isShown() ? ((TextView) v).getText() + "\n" : "";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
                b.append(textos(((ViewGroup) v).getChildAt(k)));
        return b.toString();
    }

    /** The A097 requests (code and fields) that the stand-in server got since the mark, in order. */
    static String a097(long desde) {
        StringBuilder b = new StringBuilder();
        // A line counts when it is a GET whose query holds =KontrolA097. What is kept runs from
        // KontrolA097 to the end of the line, and the matches are joined by single spaces.
        for (String l : StandIn.registro(desde).split("\n"))
            if (l.contains(" GET ") && l.contains("=KontrolA097"))
                b.append(b.length() > 0 ? " " : "").append(l.substring(l.indexOf("=KontrolA097") + 1));
        return b.toString();
    }

    /** The row's column "visto" ("0"/"1") of the notification with that message id. */
    static String visto(String notificationid) {
        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        // The two lists for types "1" and "2": a type 1 row has the message id at column 6 and the
        // seen flag at column 9, a type 2 row the id at 6 and the flag at 7. null means no row
        // matched, as after a purge.
        try (Cursor c = db.obtenerNotificacion("15", "", "1"); Cursor d = db.obtenerNotificacion("15", "", "2")) {
            while (c.moveToNext())
                if (c.getString(6).equals(notificationid))
                    return c.getString(9);
            while (d.moveToNext())
                if (d.getString(6).equals(notificationid))
                    return d.getString(7);
            return null;
        } finally {
            db.close();
        }
    }

    /** The notifications screen as the main menu's button opens it. */
    static ActivityController<frmNotificacion> pantalla(MenuPrincipalActivity menu) {
        // The click makes the menu start frmNotificacion. Sesion.siguiente takes the intent it
        // started, so the screen is built with it, and the wait lasts until the list has its
        // adapter.
        menu.findViewById(R.id.btnNotificantion).performClick();
        ActivityController<frmNotificacion> c = Robolectric.buildActivity(frmNotificacion.class, Sesion.siguiente(menu)).setup();
        Sesion.esperar("the list", () -> lista(c.get()).getAdapter() != null);
        return c;
    }

    static ListView lista(Activity f) {
        // Looked up under the tab content each time, so after a tab switch the tests call it again
        // instead of keeping an old reference.
        return f.findViewById(android.R.id.tabcontent).findViewById(R.id.listView1);
    }

    /**
     * Submits the query as if typed into the action bar's search view.
     */
    static void buscar(Activity f, String texto) {
        ((SearchView) shadowOf(f).getOptionsMenu().findItem(R.id.buscar).getActionView()).setQuery(texto, true);
    }

    @Test
    public void j28_unPushSimpleYUnoDetalladoSeGuardanSeNotificanYSeAcusan() throws Exception {
        // A launcher receiver for the badge broadcast, so the count the app broadcasts can be read
        // at the end.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher3";
        launcher.activityInfo.name = "com.android.launcher3.BadgeReceiver";
        shadowOf(Sesion.app().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        Sesion.siguiente(Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get());
        long desde = StandIn.marca();

        // Both pushes post under id 101, so the event replaces the maintenance message, and the
        // channel follows the kind of push.
        simple("0:101", "9001", "MTTO", "Cambio de aceite del camion 01");
        Notification n = shadowOf(nm()).getNotification(101);
        assertNotNull("the simple message is notified", n);
        assertEquals(NotificationUtils.MANTENIMIENTO_CHANNEL_ID, n.getChannelId());
        assertEquals("MTTO", n.extras.getString(Notification.EXTRA_TITLE));

        evento("0:102", "9002", "Exceso de velocidad", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm:ss"), "78",
                "Carretera CA-2 km 62", "Juan Perez", "50255520501", "12");
        n = shadowOf(nm()).getNotification(101);
        assertEquals(NotificationUtils.EXCESOVELID_CHANNEL_ID, n.getChannelId());
        assertEquals("Exceso de velocidad", n.extras.getString(Notification.EXTRA_TITLE));

        // Both rows are stored unseen.
        assertEquals("0", visto("0:101"));
        assertEquals("0", visto("0:102"));
        // The receipts go out in the background. Once two have arrived, each must be A097 with its
        // server id and the value 1.
        Sesion.esperar("the receipts", () -> a097(desde).split(" ").length == 2);
        assertEquals("KontrolA097\u00A49001\u00A51 KontrolA097\u00A49002\u00A51", a097(desde));
        // The newest broadcast carries the badge count, which is 2 after the two pushes.
        Intent badge = shadowOf(Sesion.app()).getBroadcastIntents().get(shadowOf(Sesion.app()).getBroadcastIntents().size() - 1);
        assertEquals(2, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void j28_unMensajeSinTramaTambienSeNotifica() {
        // A message with no Y-separated frame and no "from" extra is still notified, and the whole
        // message becomes the notification text.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.putExtra("google.message_id", "0:150");
        i.putExtra("message", "Mantenimiento del sistema el sabado");
        i.putExtra("data", "{\"title\":\"Aviso\",\"imeessageid\":\"9150\",\"body\":\"Aviso\"}");
        Robolectric.buildService(GCMIntentService.class).create().get().handleIntent(i);
        Notification n = shadowOf(nm()).getNotification(101);
        assertNotNull("the message is notified", n);
        assertEquals("Mantenimiento del sistema el sabado", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void j29_pestanaUnoListaBuscaPurgaLosViejosYAbreElMensaje() throws Exception {
        MenuPrincipalActivity menu = Sesion.menu().get();
        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        // A type 1 row dated four days back in the 12-hour format with AM/PM; opening the screen
        // must purge it.
        db.insertarMobileNotification("0:200", "Aviso", 1, 0, "", "Mensaje de hace cuatro dias", hace(4 * 86400000L, "yyyy-MM-dd hh:mm:ss a"),
                "", "", "", 0, 0, "", 0, "", "", "15", true, "", "", "9200");
        db.close();
        simple("0:201", "9201", "MTTO", "Cambiar llantas delanteras");
        simple("0:202", "9202", "Aviso", "Reunion de motoristas el lunes");
        evento("0:203", "9203", "Exceso de velocidad", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm:ss"), "78",
                "Carretera CA-2 km 62", "Juan Perez", "50255520501", "12");
        assertNotNull(shadowOf(nm()).getNotification(101));

        ActivityController<frmNotificacion> pantalla = pantalla(menu);
        frmNotificacion f = pantalla.get();
        // Opening the screen cancels notification 101.
        assertNull("opening the screen clears the posted notification", shadowOf(nm()).getNotification(101));
        // Tab 0 counts the two unseen plain messages and tab 1 the unseen event; the purged row is
        // not counted.
        assertEquals("2", f.badgeTab0.getText().toString());
        assertEquals("1", f.badgeTab1.getText().toString());
        assertTrue(Sesion.visible(f.badgeTab0) && Sesion.visible(f.badgeTab1));
        String t = textos(lista(f));
        // An MTTO subject is shown under the maintenance title; other subjects are shown as sent,
        // with the date as dd/MM/yyyy.
        assertTrue(t, t.contains("Notificaci\u00f3n por mantenimiento\nCambiar llantas delanteras\n"));
        assertTrue(t, t.contains("Aviso\nReunion de motoristas el lunes\n" + hace(0, "dd/MM/yyyy")));
        assertFalse("the old one is purged", t.contains("cuatro dias"));
        assertNull(visto("0:200"));

        buscar(f, "llantas");
        Sesion.esperar("the search", () -> lista(f).getChildCount() == 1);
        assertTrue(textos(lista(f)).contains("Cambiar llantas delanteras"));
        assertEquals("Se ha encontrado 1 resultado de llantas", ((TextView) f.findViewById(R.id.lblResultSpeed)).getText().toString());

        // Opening a message marks it seen, so after pause and resume the badge of tab 0 drops from
        // 2 to 1.
        lista(f).performItemClick(lista(f).getChildAt(0), 0, 0);
        Intent vista = Sesion.siguiente(f);
        assertEquals(NotificationView.class.getName(), vista.getComponent().getClassName());
        assertEquals("MTTO", vista.getStringExtra("asunto"));
        assertEquals("Cambiar llantas delanteras", vista.getStringExtra("text"));
        assertEquals("1", visto("0:201"));
        pantalla.pause().resume();
        assertEquals("back from the message", "1", f.badgeTab0.getText().toString());

        buscar(f, "frenos");
        // A search with no match empties the list, and the label names the query.
        Sesion.esperar("the search", () -> lista(f).getChildCount() == 0);
        assertEquals("No se han encontrado resultados para frenos", ((TextView) f.findViewById(R.id.lblResultSpeed)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void j30_pestanaDosListaBuscaMarcaLeidaLlamaContactoYUbicacion() throws Exception {
        MenuPrincipalActivity menu = Sesion.menu().get();
        // Two events, one now and one an hour back; the newer C-101AAA row heads the list.
        evento("0:301", "9301", "Exceso de velocidad", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm:ss"), "78",
                "Carretera CA-2 km 62", "Juan Perez", "50255520501", "12");
        evento("0:302", "9302", "Boton de panico", "1002", "C-102BBB", hace(3600000L, "yyyy-MM-dd HH:mm:ss"), "0",
                "Finca San Jose, lote 4", "Luis Gomez", "50255520502", "20");
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        // The dialer is registered for exact tel: URIs, so only the two numbers this test dials
        // resolve.
        for (String tel : new String[] {"tel:50255520501", "tel:50255599999"})
            shadowOf(Sesion.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse(tel)), dialer);
        Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);

        frmNotificacion f = pantalla(menu).get();
        ((TabHost) f.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Tab 1 holds the events; the wait lasts until both rows are laid out.
        Sesion.esperar("tab 2", () -> lista(f) != null && lista(f).getChildCount() == 2);
        String t = textos(lista(f));
        assertTrue(t, t.startsWith("C-101AAA\nExceso de velocidad\nVelocidad: 78 km/h\nFecha gps: " + hace(0, "dd-MM-yyyy")));
        assertTrue(t, t.contains("Motorista: Juan Perez\nDirecci\u00f3n: Carretera CA-2 km 62\n"));
        assertTrue(t, t.contains("C-102BBB\nBot\u00f3n de p\u00e1nico\n"));
        assertEquals("2", f.badgeTab1.getText().toString());

        long desde = StandIn.marca();
        // The tap marks only that event seen, lowers the badge of tab 1 to 1 and sends that
        // event's receipt.
        lista(f).performItemClick(lista(f).getChildAt(0), 0, 0);
        assertEquals("1", visto("0:301"));
        assertEquals("0", visto("0:302"));
        assertEquals("1", f.badgeTab1.getText().toString());
        Sesion.esperar("the receipt", () -> a097(desde).equals("KontrolA097\u00A49301\u00A51"));

        // Call dials the driver's phone taken from the frame.
        f.findViewById(R.id.call).performClick();
        Intent llamada = Sesion.siguiente(f);
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:50255520501", llamada.getDataString());

        lista(f).performItemClick(lista(f).getChildAt(0), 0, 0);
        f.findViewById(R.id.contactos).performClick();
        Intent pick = Sesion.siguiente(f);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact 7 is returned as the pick; Contactos gives its mobile, which is then dialled.
        shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("tel:50255599999", Sesion.siguiente(f).getDataString());

        lista(f).performItemClick(lista(f).getChildAt(0), 0, 0);
        f.findViewById(R.id.ubicacion).performClick();
        Intent mapa = Sesion.siguiente(f);
        assertEquals(EstadoActualActivity.class.getName(), mapa.getComponent().getClassName());
        // The extras come from the frame, with some changes: 14.2950 and -90.8050 come out as
        // 14.295 and -90.805, and the speed gets " Km/h". The name Camion 01 is not among the
        // frame's fields.
        assertEquals("1001", mapa.getStringExtra("idMovil"));
        assertEquals("Camion 01", mapa.getStringExtra("nombre"));
        assertEquals("78 Km/h", mapa.getStringExtra("velocidad"));
        assertEquals("14.295", mapa.getStringExtra("latitude"));
        assertEquals("-90.805", mapa.getStringExtra("longitude"));
        assertEquals("Carretera CA-2 km 62", mapa.getStringExtra("location"));
        assertEquals("2", mapa.getStringExtra("currentTab"));

        buscar(f, "C-102");
        // The search on events matches the plate.
        Sesion.esperar("the search", () -> lista(f).getChildCount() == 1);
        assertTrue(textos(lista(f)).startsWith("C-102BBB\n"));
        assertEquals("Se ha encontrado 1 resultado de C-102", ((TextView) f.findViewById(R.id.lblResultSpeed)).getText().toString());
    }

    /** A row stored under another locale or with a GPS time without seconds is listed; a receipt failing after leaving is told. */
    @Test
    public void j29_j30_filasConOtraFechaYAcuseQueFallaTrasSalir() throws Exception {
        MenuPrincipalActivity menu = Sesion.menu().get();
        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        // A type 1 row whose date is formatted under the Spanish locale, unlike the default-locale
        // rows elsewhere; it must still be listed.
        db.insertarMobileNotification("0:700", "Aviso", 1, 0, "", "Recibido con el telefono en espanol",
                new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", new Locale("es")).format(new Date()),
                "", "", "", 0, 0, "", 0, "", "", "15", false, "", "", "9700");
        db.close();
        // An event whose GPS time has no seconds.
        evento("0:701", "9701", "Exceso de velocidad", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm"), "78",
                "Carretera CA-2 km 62", "Juan Perez", "50255520501", "12");

        ActivityController<frmNotificacion> pantalla = pantalla(menu);
        frmNotificacion f = pantalla.get();
        assertTrue(textos(lista(f)).contains("Aviso\nRecibido con el telefono en espanol\n"));
        ((TabHost) f.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Sesion.esperar("tab 2", () -> lista(f) != null && lista(f).getChildCount() == 1);
        assertTrue(textos(lista(f)).startsWith("C-101AAA\n"));

        // With that host refused, the receipt the tap sends fails after the screen is destroyed,
        // and the unexpected-error toast must still appear.
        java.net.ProxySelector antes = StandIn.sinRutaA("203\\.0\\.113\\.7");
        try {
            lista(f).performItemClick(lista(f).getChildAt(0), 0, 0);
            pantalla.pause().stop().destroy();
            Sesion.esperar("the error", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    .startsWith("Ha ocurrido un error inesperado"));
        } finally {
            // Puts back the selector sinRutaA replaced, so later tests reach the server again.
            java.net.ProxySelector.setDefault(antes);
        }
    }

    /** The address book as the contacts app serves it: contact 7, whose mobile is 50255599999. */
    public static class Contactos extends android.content.ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String orden) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
            // A query on the phone data URI returns 50255599999 only for contact "7"; any other
            // query returns one row holding "7", which is the picked contact's id.
            boolean telefono = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            if (!telefono || "7".equals(args[0]))
                c.addRow(new Object[] {telefono ? "50255599999" : "7"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void j31_notificationViewDesdeLaNotificacionMuestraElMensajeYLoMarcaLeido() {
        Sesion.siguiente(Sesion.ingresar(Sesion.USUARIO, Sesion.CLAVE).get());
        simple("0:400", "9400", "Aviso", "Un mensaje anterior");
        simple("0:401", "9401", "MTTO", "Revisar frenos del camion 02");
        // Notification 101 now holds the second push; its saved content intent is what a tap on it
        // would start.
        Intent toque = shadowOf(shadowOf(nm()).getNotification(101).contentIntent).getSavedIntent();
        NotificationView v = Robolectric.buildActivity(NotificationView.class, toque).setup().get();

        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        Cursor c = db.obtenerNoficacion("0:401", "1");
        c.moveToFirst();
        // Column 2 holds the stored received time. It is reformatted from yyyy-MM-dd hh:mm:ss a to
        // dd/MM/yyyy hh:mm a to predict the "Recibido:" line.
        String recibido = c.getString(2);
        c.close();
        db.close();
        String fecha = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").parse(recibido, new java.text.ParsePosition(0)));
        assertTrue(textos(v.getWindow().getDecorView()).startsWith(
                "Notificaci\u00f3n por mantenimiento\nRevisar frenos del camion 02\nRecibido: " + fecha + "\n"));
        // Opening the view marks only its own message seen.
        assertEquals("1", visto("0:401"));
        assertEquals("0", visto("0:400"));

        // Going back starts frmNotificacion and stores tipoNotificacion "1", the type of the plain
        // message shown.
        v.onBackPressed();
        assertEquals(frmNotificacion.class.getName(), Sesion.siguiente(v).getComponent().getClassName());
        assertEquals("1", Sesion.app().getSharedPreferences("datosUsuario", 0).getString("tipoNotificacion", ""));
    }

    static int cantidad(OperacionesDB db, String idNotificacion) {
        // The count sits in the first column of the first row.
        try (Cursor c = db.obtenerCantidadNotificacion(idNotificacion)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void reglas_duplicadosZonasYPurgaDeLosViejos() {
        simple("0:501", "9501", "Aviso", "Primero");
        // The same server id 9501 in two pushes leaves a single row.
        simple("0:502", "9501", "Aviso", "El mismo aviso otra vez");
        // Zone entry and zone exit titles post on different channels.
        evento("0:503", "9503", "Ingreso a zona Finca San Jose", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm:ss"), "20",
                "Finca San Jose", "Juan Perez", "50255520501", "12");
        assertEquals(NotificationUtils.CUMPLIOPROGRAMACION_CHANNEL_ID, shadowOf(nm()).getNotification(101).getChannelId());
        evento("0:504", "9504", "Salida de zona Finca San Jose", "1001", "C-101AAA", hace(0, "yyyy-MM-dd HH:mm:ss"), "20",
                "Finca San Jose", "Juan Perez", "50255520501", "12");
        assertEquals(NotificationUtils.NOCUMPLIOPROGRAMACION_CHANNEL_ID, shadowOf(nm()).getNotification(101).getChannelId());

        OperacionesDB db = new OperacionesDB(Sesion.app()).open();
        assertEquals("one row a server notification", 1, cantidad(db, "9501"));
        // Pending counts: type "2" gives the two events, and an empty type gives three, the single
        // 9501 row plus the two events.
        assertEquals(2, db.consultarNotificacionesPendientes("2"));
        assertEquals(3, db.consultarNotificacionesPendientes(""));

        // Each entry gives user, type, age and expected result. For user 15, type 1 rows four days
        // old and type 2 rows fifteen hours old are purged, while two days and thirteen hours are
        // kept; the user 16 row is left alone.
        String[][] filas = {{"15", "1", "4", "gone"}, {"15", "1", "2", "kept"}, {"16", "1", "4", "kept"},
                {"15", "2", "15", "gone"}, {"15", "2", "13", "kept"}};
        for (int k = 0; k < filas.length; k++) {
            boolean simple = filas[k][1].equals("1");
            // Type 1 ages count in days and type 2 ages in hours; for example {"15","2","15"} is
            // 15 × 3600000 = 54000000 ms back.
            long atras = Long.parseLong(filas[k][2]) * (simple ? 86400000L : 3600000L);
            // Each row has its own message id "0:6k" and server id "96k", so cantidad can find
            // each one afterwards.
            db.insertarMobileNotification("0:6" + k, "Aviso", simple ? 1 : 2, 1001, "C-101AAA", "texto",
                    hace(atras, simple ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss"), "", "0", "", 0, 0, "", 0, "", "",
                    filas[k][0], false, "12", "", "96" + k);
        }
        // Purges type 1 and then type 2 for user 15 only.
        assertTrue(db.deleteNotifications("1", "15"));
        assertTrue(db.deleteNotifications("2", "15"));
        for (int k = 0; k < filas.length; k++)
            assertEquals(filas[k][0] + " " + filas[k][1] + " " + filas[k][2], filas[k][3].equals("kept") ? 1 : 0, cantidad(db, "96" + k));
        db.close();
    }
}
