/*
 * Creates the local SQLite schema the first time the "FleetManager" file is opened, and does
 * nothing more. SQLiteOpenHelper runs onCreate only when the file does not exist yet, and onCreate
 * issues one CREATE TABLE per table. No table has a primary key, unique constraint or index except
 * perfil_comando_detalle's id, so inserting the same id twice keeps both rows, and readers see
 * duplicates unless the writer deletes first. Edits to onCreate reach only installs that create
 * the file anew, because an existing file is left as it is while DB_VERSION stays 1.
 */
package com.sms.kontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database "FleetManager" behind OperacionesDB. Id columns are INTEGER so that ids put as
 * text or as int compare equal in joins and in "=?" lookups. camion keeps the column order of
 * OperacionesDB.insertarCamion, which "select * from camion" readers index by position.
 */
public class ManagerDB extends SQLiteOpenHelper {

	/**
	 * Name of the file in the app's databases directory; a different name opens a separate, empty
	 * database.
	 */
	private static final String DB_NAME = "FleetManager";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value makes it
	 * call onUpgrade instead of onCreate.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Nothing is opened here: the file is created, and onCreate is run, on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public ManagerDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Apart from the ids, every column in this schema is TEXT unless declared otherwise, so
		// flags such as rememberpass and mostrarCargadora are stored and compared as text.
		db.execSQL("CREATE TABLE user (userid INTEGER, password TEXT, rememberpass TEXT, login TEXT, mostrarCargadora TEXT)");
		db.execSQL("CREATE TABLE subfleet (subfleetid INTEGER, nombre TEXT)");
		db.execSQL("CREATE TABLE user_subfleet (userid INTEGER, subfleetid INTEGER)");
		db.execSQL("CREATE TABLE mobile (mobileid INTEGER, nombre TEXT, plate TEXT, subfleetid INTEGER, telefono TEXT, motoristaid TEXT, nomMotorista TEXT, telMotorista TEXT, icono TEXT, devicetypeid INTEGER)");
		db.execSQL("CREATE TABLE mobile_lastreport (mobileid INTEGER, estado TEXT, dategps TEXT, dateserver TEXT, longitude TEXT, latitude TEXT, altitude TEXT, speed TEXT, heading TEXT, iodata TEXT, odometer TEXT, location TEXT, ignition TEXT, imagen TEXT, timezone TEXT, sensores_temperatura TEXT)");
		// Has the same columns, in the same order, as mobile_lastreport, so rows can be copied
		// between the two tables by position.
		db.execSQL("CREATE TABLE mobile_lastreport_temp (mobileid INTEGER, estado TEXT, dategps TEXT, dateserver TEXT, longitude TEXT, latitude TEXT, altitude TEXT, speed TEXT, heading TEXT, iodata TEXT, odometer TEXT, location TEXT, ignition TEXT, imagen TEXT, timezone TEXT, sensores_temperatura TEXT)");
		// distancia is NUMERIC so that "order by distancia" sorts numbers by value.
		db.execSQL("CREATE TABLE camion (mobileid INTEGER, transportista TEXT, vehiculo TEXT, placa TEXT, fechaGPS TEXT, longitude TEXT, latitude TEXT, location TEXT, time TEXT, imagen TEXT, distancia NUMERIC, toneladas TEXT, icon TEXT)");
		// Holds the vehicles picked on the Consulta tab; EstadoActualActivity.guardarSeleccion
		// empties it and inserts one row per pick.
		db.execSQL("CREATE TABLE estado_actual_movil_seleccionado (id INTEGER, nombre TEXT)");
		db.execSQL("CREATE TABLE razones_paro (codigo_razon INTEGER, descripcion_razon TEXT)");
		db.execSQL("CREATE TABLE cargadora (mobileid INTEGER, cargadora TEXT, dategps TEXT, estado TEXT, longitude TEXT, latitude TEXT, location TEXT, speed TEXT, iodata TEXT, image TEXT, time TEXT)");
		db.execSQL("CREATE TABLE user_cargadora (userid INTEGER, mobileid INTEGER)");
		db.execSQL("CREATE TABLE user_for_cargadora (userid INTEGER, name TEXT)");
		db.execSQL("CREATE TABLE comando_script_net (comando_net_id INTEGER, tipo_equipo INTEGER, script TEXT)");
		// id is never inserted; it keeps the insertion order read by "order by pcd.id".
		db.execSQL("CREATE TABLE perfil_comando_detalle (id INTEGER PRIMARY KEY AUTOINCREMENT, comando_net_id INTEGER, perfil_comando_id INTEGER)");
		db.execSQL("CREATE TABLE comandos_net (id INTEGER, descripcion TEXT)");
		db.execSQL("CREATE TABLE MsgOutIP (mobile TEXT, estado TEXT, ultima_fecha_gps TEXT, respuesta TEXT, comando TEXT, protocolo TEXT)");
		db.execSQL("CREATE TABLE status_log (mobileid INTEGER, speed TEXT, dategps TEXT, dateserver TEXT, longitude TEXT, latitude TEXT, altitude TEXT, location TEXT)");
		db.execSQL("CREATE TABLE resumen_dia (mobileid INTEGER, estado TEXT, MaxSpeed TEXT, SumDistTot TEXT, TimeDetProd TEXT, TimeDetVehON TEXT, TimeProd TEXT, TimeRecoProd TEXT)");
		// speed is NUMERIC: it is compared with "> 70" and "> ?" and sorted as a number.
		db.execSQL("CREATE TABLE status_logVelocidad (mobileid INTEGER, speed NUMERIC, dategps TEXT, dateserver TEXT)");
		// latitud and longitud are REAL, unlike the TEXT coordinates of the other tables, so they
		// compare and sort by value; visto is INTEGER.
		db.execSQL("CREATE TABLE status_logNotification (notificationid TEXT, subject TEXT, TypeNotificationID INTEGER, mobileid INTEGER, plate TEXT, message TEXT, date_gps TEXT, date_server TEXT, speed TEXT, location TEXT, latitud REAL, longitud REAL, icon TEXT, motoristaid INTEGER, name_motorista TEXT, phone_motorista TEXT, userid TEXT, visto INTEGER, tipoNotificacion TEXT, fechaIngreso TEXT, idnotificacion TEXT)");
		db.execSQL("CREATE TABLE motorista (motoristaid TEXT, nombre TEXT, telefono TEXT, mobileid INTEGER)");
		db.execSQL("CREATE TABLE reporte (id INTEGER, mobileid INTEGER, statusid INTEGER, icono TEXT, dategps TEXT, estado TEXT, longitude TEXT, latitude TEXT, speed TEXT, location TEXT, max_speed TEXT, distance TEXT, time TEXT)");
	}

	/**
	 * Left empty, a version increase runs no statement, and the tables and rows created at version
	 * 1 stay as they were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
