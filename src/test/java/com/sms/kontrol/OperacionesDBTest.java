/*
 * Checks OperacionesDB's queries against the real schema under Robolectric, one fresh opened
 * instance per test, closed afterwards. Each test seeds rows through the insert methods, then
 * checks counts, row order and column positions through the query methods. The helpers flota and
 * ultimoReporte build a small fleet and each mobile's latest report, which the speed and
 * last-report tests need before querying. Every cursor read is closed, directly or through count.
 */
package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, through OperacionesDB on ManagerDB's real schema. */
@RunWith(RobolectricTestRunner.class)
public class OperacionesDBTest {
    /**
     * Set in abrir and closed in cerrar. Robolectric gives each test a new application, so rows
     * seeded by one test do not reach the next.
     */
    private OperacionesDB db;

    @Before
    public void abrir() {
        // open() returns the instance itself, so the constructor and open chain into one
        // assignment.
        db = new OperacionesDB(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void cerrar() {
        db.close();
    }

    /**
     * Subfleet 1 is linked to user 17 and holds mobiles 10 and 11. Only mobile 10 has a driver, id
     * "5", whose row points back to mobile "10". User 18 gets no subfleet, which the tests use as
     * a user outside this fleet.
     */
    private void flota() {
        db.insertarSubflotas(1, "Norte");
        db.insertarUsuarioSubflota(17, 1);
        db.insertarMobile(10, "Camion A", 1, "P-10", "", "5", "Juan", "555", "1", 3);
        db.insertarMobile(11, "Camion B", 1, "P-11", "", "0", "", "", "1", 3);
        db.insertarMotorista("5", "Juan", "555", "10");
    }

    /**
     * Only the mobile and its current speed vary. Position, times and address stay fixed, so tests
     * differ only in who reports and how fast.
     */
    private void ultimoReporte(String mobileid, String speed) {
        db.insertarMobile_lastReport(mobileid, "En movimiento", "2026-12-17 08:00:00", "2026-12-17 08:00:05",
                "-89.2", "13.7", "0", speed, "90", "", "100", "Calle 1", "1", "1", "-6", "");
    }

    @Test
    public void usuarioComoLoGuardaElLogin() {
        // The insert reports success as a boolean, and consultarUsuario is an existence check by
        // id.
        assertTrue(db.insertarUsuario("17", "HASH1", "1", "1", "0"));
        assertTrue(db.consultarUsuario("17"));
        assertFalse(db.consultarUsuario("18"));

        // An update of an existing id returns true. One for an id with no row returns false and
        // inserts nothing.
        assertTrue(db.actualizarUsuario("17", "HASH2", "0", "1", "1"));
        assertFalse("no user row 99", db.actualizarUsuario("99", "X", "0", "0", "0"));
        // obtenerUsuario takes no id. After the update the single row holds the id, the new hash,
        // then the flags in the order they were passed, so column 2 is the first flag "0" and
        // column 4 the last flag "1".
        Cursor c = db.obtenerUsuario();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("17", c.getString(0));
        assertEquals("HASH2", c.getString(1));
        assertEquals("0", c.getString(2));
        assertEquals("1", c.getString(4));
        c.close();

        // Deleting all users leaves id 17 unknown again.
        assertTrue(db.deleteUsuarios());
        assertFalse(db.consultarUsuario("17"));
    }

    @Test
    public void excesosDeVelocidadPorUmbral() {
        flota();
        ultimoReporte("10", "40");
        ultimoReporte("11", "50");
        // The current speeds 40 and 50 are below both thresholds used, so any match has to come
        // from these excess speeds, 100 and 75.
        db.insertarMobileExceso(10, "100", "2026-12-17 07:10:00", "2026-12-17 07:10:02");
        db.insertarMobileExceso(11, "75", "2026-12-17 07:20:00", "2026-12-17 07:20:02");

        // speeds compare as numbers: "100" is over 80, "75" is not
        Cursor c = db.obtenerVelocidadxSpineer("17", 80);
        // Threshold 80 passes only the excess at 100. Column 0 joins the mobile's name and plate
        // with a newline, and column 5 is the driver's name from flota.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Camion A\nP-10", c.getString(0));
        assertEquals("Juan", c.getString(5));
        c.close();

        // Threshold 70 passes both excesses, 100 and 75.
        c = db.obtenerVelocidadxSpineer("17", 70);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("fastest first", "Camion A\nP-10", c.getString(0));
        c.close();

        // User 18 was never linked to subfleet 1, so none of its mobiles are visible to it.
        assertEquals("another user's fleet", 0, count(db.obtenerVelocidadxSpineer("18", 70)));

        // obtenerVelocidad adds a search text. Plate P-11 matches only mobile 11, whose 75 clears
        // 70, and here column 0 is the bare plate.
        c = db.obtenerVelocidad("17", "P-11", 70);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("P-11", c.getString(0));
        c.close();
        // The driver's name finds mobile 10 through its driver row.
        assertEquals("search by driver", 1, count(db.obtenerVelocidad("17", "Juan", 70)));
    }

    @Test
    public void conteoDeNotificacionesYLimiteDeSimples() {
        // The test asserts 51 type-1 notifications once n51 is added, so this loop inserts
        // MAX_NOTIFICACION = 50 of them.
        for (int i = 1; i <= OperacionesDB.MAX_NOTIFICACION; i++)
            notificacion("n" + i, 1);
        notificacion("e1", 2);
        // Fifty type-1 notifications plus one of type 2 is not past the limit. The 51st of type 1
        // tips it.
        assertFalse("at the limit", db.consultarNotificacionSimple("17"));
        notificacion("n51", 1);
        assertTrue("past the limit", db.consultarNotificacionSimple("17"));
        assertFalse("another user", db.consultarNotificacionSimple("18"));

        // Pending counts filter on the type string: 51 of type "1" and 1 of type "2", while the
        // empty type counts all 52.
        assertEquals(51, db.consultarNotificacionesPendientes("1"));
        assertEquals(1, db.consultarNotificacionesPendientes("2"));
        assertEquals(52, db.consultarNotificacionesPendientes(""));
        // Marking e1 drops it from the pending counts, taking type "2" to 0 and the total from 52
        // to 51.
        assertTrue(db.actualizarNotification("e1", true));
        assertEquals(0, db.consultarNotificacionesPendientes("2"));
        assertEquals(51, db.consultarNotificacionesPendientes(""));
    }

    /**
     * Every notification is for mobile 10 and user "17" and starts unread. The type goes in both
     * as an int and as its string, and the id is repeated as the last argument.
     */
    private void notificacion(String id, int tipo) {
        db.insertarMobileNotification(id, "Aviso", tipo, 10, "P-10", "texto", "2026-12-17 08:00:00",
                "2026-12-17 08:00:01", "80", "Calle 1", 13.7f, -89.2f, "1", 5, "Juan", "555", "17", false,
                String.valueOf(tipo), "2026-12-17 08:00:02", id);
    }

    @Test
    public void ultimoReporteSeInsertaYLuegoSeActualiza() {
        flota();
        ultimoReporte("10", "40");
        // The existence check is per mobile: only mobile 10 has a report.
        assertTrue(db.consultarMobile_lastReport("10"));
        assertFalse(db.consultarMobile_lastReport("11"));
        // With a row present the update succeeds. For mobile 11 it returns false and does not
        // insert.
        assertTrue(db.actualizarMobile_lastReport("10", "Detenido", "2026-12-17 09:00:00", "2026-12-17 09:00:05",
                "-89.3", "13.8", "0", "0", "0", "", "120", "Calle 2", "0", "2", "-6", ""));
        assertFalse("no row to update", db.actualizarMobile_lastReport("11", "Detenido", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""));
        // Column 1 is the report date and column 2 the address, both from the update. Column 15 is
        // the mobile's name from flota, so this query reads the mobiles table too.
        Cursor c = db.obtenerMobile_lastReport("10");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("2026-12-17 09:00:00", c.getString(1));
        assertEquals("Calle 2", c.getString(2));
        assertEquals("Detenido", c.getString(3));
        assertEquals("0", c.getString(4));
        assertEquals("Camion A", c.getString(15));
        c.close();

        // The _temp table keeps its own rows: mobile 11 has no regular last report, yet its temp
        // row inserts and updates on its own.
        db.insertarMobile_lastReport_temp("11", "En movimiento", "2026-12-17 08:00:00", "", "-89.2", "13.7", "0", "30",
                "0", "", "", "Calle 3", "1", "1", "-6", "");
        assertTrue(db.actualizarMobile_lastReport_temp("11", "Detenido", "2026-12-17 10:00:00", "", "-89.2", "13.7",
                "0", "0", "0", "", "", "Calle 4", "0", "2", "-6", ""));
        c = db.obtenerMobile_lastReport_temp("11");
        c.moveToFirst();
        assertEquals("Calle 4", c.getString(2));
        c.close();
    }

    // The dialog's search of available loaders by name, with no user picked: those assigned to nobody whose name matches.
    @Test
    public void cargadorasDisponiblesPorNombre() {
        db.insertarCargadora(2001, "Cargadora CAT-01", "", "", "-90.78", "14.30", "", "0", "0", "car.png", "");
        db.insertarCargadora(2002, "Cargadora JD-02", "", "", "-90.79", "14.31", "", "0", "0", "car.png", "");
        db.insertarCargadora(2003, "Cargadora CAT-03", "", "", "-90.80", "14.32", "", "0", "0", "car.png", "");
        // Loader 2001 is assigned to user 15, so the name search with no user leaves CAT-03 as the
        // only match.
        db.insertarUserCargadora("15", "2001");
        Cursor c = db.obtenerCargadorasDisponibles("", "CAT");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Cargadora CAT-03", c.getString(1));
        c.close();
        // With user 15 and an empty name the query returns two of the three loaders.
        assertEquals("a user's", 2, count(db.obtenerCargadorasDisponibles("15", "")));
    }

    /**
     * Closes the cursor after counting, so tests can pass a query straight in.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
