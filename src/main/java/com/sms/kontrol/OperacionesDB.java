/*
 * Keeps a local SQLite store of users, vehicles, their subfleets, last position reports, loaders,
 * trucks, notifications, commands and route reports, and gives the rest of the app one method per
 * read or write. A caller builds the object with a Context and calls open() first, because every
 * method works through the database handle that open() sets; close() releases it through the
 * helper. Existence checks run a query, turn the row count into a boolean and store it in the
 * shared estado field before returning it. Writers build ContentValues and report success from the
 * row id or the affected-row count, and readers return live Cursors that the caller must close.
 * marcadores and unirParametros together turn a list of ids into an IN clause and its bound
 * arguments, so each id is passed as a parameter and never pasted into the SQL.
 */
package com.sms.kontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OperacionesDB {
	
	/**
	 * Cut-off for consultarNotificacionSimple: that check turns true only once a user holds more
	 * than this many simple notifications, so 50 rows still read as false and 51 read as true.
	 */
	public static final int MAX_NOTIFICACION=50;
    
    /**
     * Value bound as TypeNotificationId by consultarNotificacionSimple; deleteNotifications and
     * obtenerNotificacion compare against the same literal "1" to pick the simple-notification
     * branch.
     */
    public static final String NOTIFICACION_SIMPLE="1";
    public static final String NOTIFICACION_DETALLADA="2";
	
	/**
	 * Needed only by open(), which hands it to ManagerDB to locate and create the database.
	 */
	private final Context context;
	/**
	 * Null until open() runs. Methods that test database != null return false or 0 when it is
	 * missing, while the methods that call it directly need open() to have run first or they throw
	 * NullPointerException.
	 */
	private SQLiteDatabase database;
	private ManagerDB dbHelper;
	private OperacionesDB db;

	/**
	 * Shared result slot for the consultar* existence checks; each one writes its answer here and
	 * then returns this field.
	 */
	private boolean estado = false;
	
	// Tabla subfleetes
	private static final String tablaSubfleet = "subfleet";
	
	// Tabla mobiles
	private static final String tablaMobile = "mobile";
	
	// Tabla status_log
	private static final String tablastatus_log = "status_log";
	
	// Tabla resumen_dia
	private static final String tablaResumenDia = "resumen_dia";
	
	// Tabla status_logVelocidad
	private static final String tablastatus_logVelocidad = "status_logVelocidad";
	
	// Tabla status_logNotification
	private static final String tablastatus_logNotification = "status_logNotification";
	
	// Tabla Usuario
	private static final String tablaUsuario = "user";

	// Tabla estado_actual_movil_seleccionado
	private static final String tablaEstadoActualMovilSeleccionado = "estado_actual_movil_seleccionado";

	// Tabla razones_paro
	private static final String tablaRazonesParo = "razones_paro";

	// Tabla cargadora
	private static final String tablaCargadora = "cargadora";

	// Tabla user_cargadora
	private static final String tablaUserCargadora = "user_cargadora";

	// Tabla user_for_cargadora
	private static final String tablaUserForCargadora = "user_for_cargadora";

	// Tabla mobile_lastreport
	private static final String tablaMobile_lastreport = "mobile_lastreport";


	// Tabla mobile_lastreport_temp
	private static final String tablaMobile_lastreport_temp = "mobile_lastreport_temp";

    // Tabla camion
    private static final String tablaCamion = "camion";
	
	// Tabla comando_script_net
	private static final String tablaComandoScriptNet = "comando_script_net";
	
	// Tabla perfil_comando_detalle
	private static final String tablaPerfilComandoDetalle = "perfil_comando_detalle";
	
	// Tabla comandos_net
	private static final String tablaComandosNet = "comandos_net";

	// Tabla MsgOutIP
	private static final String tablaMsgOutIP = "MsgOutIP";
	
	// Tabla user_subfleet
	private static final String tablaUserSubfleet = "user_subfleet";
	
	// Tabla motorista
	private static final String tablaMotorista = "motorista";
	
	// Tabla reporte
	private static final String tablaReporte = "reporte";
	
	/**
	 * Only stores the context; no database is touched until open() is called.
	 */
	public OperacionesDB(Context _context) {
		context = _context; 
	}
 
	/**
	 * Each call makes a new ManagerDB and takes a writable database from it, then returns this so
	 * construction and opening can be chained in one expression.
	 */
	public OperacionesDB open() throws SQLException {
		dbHelper = new ManagerDB(context); 
		database = dbHelper.getWritableDatabase();  
		return this;
	}

	/**
	 * Depends on open() having set dbHelper; calling it first throws NullPointerException.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Builds a parenthesised list with one placeholder per id, to be paired with unirParametros.
	 * For ids ["4","9","12"] the loop appends "?", ",?", ",?" and the result is "(?,?,?)"; a null
	 * or empty list gives "()".
	 */
	private static String marcadores(ArrayList<String> ids) {
		StringBuilder sb = new StringBuilder("(");
		// A null list is treated like an empty one, so the caller still gets a syntactically
		// closed "()".
		if (ids != null)
			for (int i = 0; i < ids.size(); i++)
				sb.append(i == 0 ? "?" : ",?");
		return sb.append(")").toString();
	}

	/**
	 * Joins three argument groups in the order their placeholders appear in the SQL: the fixed
	 * arguments that come before the IN list, then each id, then the fixed ones after it. For
	 * antes ["A"], ids ["4","9"] and despues [] the result is ["A","4","9"]. antes and despues
	 * must not be null, since System.arraycopy throws on a null array.
	 */
	private static String[] unirParametros(String[] antes, ArrayList<String> ids, String[] despues) {
		// Null ids count as zero entries, matching the "()" that marcadores returns for null.
		int n = ids != null ? ids.size() : 0;
		// Sized exactly so the three copies below fill every slot, with no trailing nulls that
		// rawQuery would reject as bind arguments.
		String[] resultado = new String[antes.length + n + despues.length];
		System.arraycopy(antes, 0, resultado, 0, antes.length);
		for (int i = 0; i < n; i++)
			resultado[antes.length + i] = String.valueOf(ids.get(i));
		// The trailing group starts after the fixed arguments and the n ids, so its first element
		// lines up with the first placeholder after the IN list.
		System.arraycopy(despues, 0, resultado, antes.length + n, despues.length);
		return resultado;
	}
	
 	/**
 	 * True when the user table has a row whose userid equals the argument; the check reads only
 	 * the row count of the cursor, not its contents.
 	 */
 	public boolean consultarUsuario(String userid){ 
 		if (database != null)  
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=userid;
 	   			Cursor mCursor=null; 
  	 			 
 	   				try { 
 	    				mCursor = database.rawQuery( "SELECT userid AS _id from "+tablaUsuario+" where userid=?", parametros);
 						// getCount forces the query to run, so a zero count means no matching user
 						// and any positive count means at least one.
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else 
						estado=true;
 	    					
 	    				} finally { 
 	    				// Closing in finally releases the cursor even when rawQuery or getCount
 	    				// throws, which keeps the connection from leaking cursors across repeated
 	    				// checks.
 	    				if (mCursor != null) 
 	    					mCursor.close(); 
 	    				} 
 			} 
 		return estado;
 	}

 	
 	/**
 	 * Asks SQLite for last_insert_rowid(), which is the rowid of the most recent successful insert
 	 * on this connection, whatever table it went to. Returns 0 when the database is missing or
 	 * closed, or when the query gives no row.
 	 */
 	public int ultimaNotiInsertada(){ 
 		int idnotificacion=0;
 		if (database != null)  
 			if (database.isOpen()) 
 			{ 
 		 	   			Cursor mCursor=null; 
  	 			 
 	   				try { 
 	    				// The query yields a single row with one column, so the loop below reads
 	    				// that value once and keeps it.
 	    				mCursor = database.rawQuery( "select last_insert_rowid();", null);
 						if (mCursor.getCount()==0) {  
 						}
 						else 
 							 if (mCursor.moveToFirst()) {
 								 do {   
 									idnotificacion =mCursor.getInt(0) ; 
 				 		        } while (mCursor.moveToNext());
 				 		    }
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close(); 
 	    				} 
 			} 
 		return idnotificacion;
 	}
 	
 	
 	/**
 	 * Counts notification rows of type NOTIFICACION_SIMPLE for one user and returns true when that
 	 * count is above MAX_NOTIFICACION.
 	 */
 	public boolean consultarNotificacionSimple(String userid){ 
 		if (database != null)  
 			if (database.isOpen()) 
 			{ 
 				// Starts at false so a count at or below the cut-off returns false through the
 				// empty branch below.
 				estado=false;
 				String [] parametros = new String[2];
 				parametros[0]=NOTIFICACION_SIMPLE;
 				parametros[1]=userid; 
 	   			Cursor mCursor=null; 
  	 			 
 	   				try { 
 	    				mCursor = database.rawQuery( "SELECT notificationid FROM "+tablastatus_logNotification+" WHERE TypeNotificationId=? AND userid=?", parametros);
 					// The whole result set is counted on the Java side, so the query fetches every
 					// matching notificationid rather than a single aggregated number.
 					int notificacionCantidad=mCursor.getCount(); 
 						// Counts 0 through 50 fall into this empty branch and keep estado false;
 						// only 51 and above reach the else branch.
 						if (notificacionCantidad<=MAX_NOTIFICACION) {   
 						}
 						else      
						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close(); 
 	    				} 
 			} 
 		return estado;
 	}
 	
    /**
     * insert returns the new row id, or -1 when SQLite rejects the row, so the > 0 test turns a
     * rejected insert into false.
     */
    public boolean insertarUsuario(String userid, String password, String rememberPassword, String loginFinal, String mostrarCargadora){
		ContentValues initialValues = new ContentValues();
		initialValues.put("userid", userid);
		initialValues.put("password", password);
		initialValues.put("rememberpass", rememberPassword);
		initialValues.put("login", loginFinal);
		initialValues.put("mostrarCargadora", mostrarCargadora);
	    // Runs without the null and isOpen checks used elsewhere, so open() must have been called
	    // before this method.
	    return database.insert(tablaUsuario, null, initialValues)>0;
	}

    /**
     * Fills the table that obtenerMobile_lastReport_selected joins on, so a vehicle appears in
     * that selection only after its id is stored here.
     */
    protected boolean insertarEstadoActualMovilSeleccionado(int id, String nombre){
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", id);
        initialValues.put("nombre", nombre);
        return database.insert(tablaEstadoActualMovilSeleccionado, null, initialValues)>0;
    }

	/**
	 * True only when the subfleet exists, is linked to the user through user_subfleet, and that
	 * user also has a row in the user table; the two inner joins drop rows that fail any of these.
	 */
	public boolean consultarSubflotas(String subfleetid, String userid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				// Reset first so that an empty join result below reads as false.
 				estado=false;
 				String [] parametros = new String[2];
 				parametros[0]=subfleetid;
 				parametros[1]=userid;
 				Cursor mCursor=null;
 				
 				StringBuilder sql = new StringBuilder();
 				sql.append("select s.subfleetid ");
 				sql.append(" from subfleet as s");
 				sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid");
 				sql.append(" inner join user as u on us.userid=u.userid");
 				sql.append(" where s.subfleetid=? and u.userid=?");
 				
 	   				try {
 	    				mCursor = database.rawQuery(sql.toString(), parametros);
 						if (mCursor.getCount()==0) {
 							estado=false; 
 						}
 						else
 						estado=true;
 					    } finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	} 

	/**
	 * True when the user is linked to at least one subfleet that exists; it runs the same joins as
	 * consultarSubflotas without the subfleet filter.
	 */
	public boolean consultarAllSubflotas(String userid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=userid;
 				Cursor mCursor=null;

      				try {
      					StringBuilder sql = new StringBuilder();
      					sql.append("select s.subfleetid ");
      					sql.append(" from subfleet as s");
      					sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid");
      					sql.append(" inner join user as u on us.userid=u.userid"); 
      					sql.append(" where u.userid=?");
      					
      					mCursor = database.rawQuery(sql.toString(), parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 					    } finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	} 
 
	/**
	 * True when the cargadora table holds at least one row.
	 */
	public boolean consultarAllCargadoras(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{   
 				estado=false; 
 				Cursor mCursor=null;
      				try {
      					StringBuilder sql = new StringBuilder();
      					sql.append("select c.mobileid");
      					sql.append(" from cargadora as c");
      					 
      					mCursor = database.rawQuery(sql.toString(), null);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 					    } finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			}  
 		return estado;
 	}	
	
	/**
	 * Counts unseen notifications (visto = 0). A non-empty type limits the count to that
	 * TypeNotificationID; an empty string counts unseen rows of all types. A null type throws on
	 * equals.
	 */
	public int consultarNotificacionesPendientes(String typeNotificationID){
 		int resultadoNotificaciones=0;
 		
 		if (database != null) 
 			if (database.isOpen()) 
 			{   
 				
 				
 				// The bound type is used only in the first branch; the all-types query below is
 				// run with no arguments because it has no placeholder.
 				String [] parametros = new String[1];
 				parametros[0]=typeNotificationID;
 				Cursor mCursor=null;
      				try {
      					
      					 
      					
      					// Empty text selects the all-types query instead of binding it, since
      					// TypeNotificationID='' would match no rows.
      					if(!typeNotificationID.equals("")){
      						StringBuilder sql = new StringBuilder();
							sql.append("SELECT ");
							sql.append(" *  ");
							sql.append("FROM "+tablastatus_logNotification+" ");
							sql.append("WHERE TypeNotificationID=? AND visto=0;");
      						mCursor = database.rawQuery(sql.toString(), parametros);
      						// The count comes from the cursor's row count, not from COUNT(*), so
      						// every matching row is fetched.
      						resultadoNotificaciones = mCursor.getCount();
      					}else
      					{
      						StringBuilder sql = new StringBuilder();
							sql.append("SELECT ");
							sql.append(" *  ");
							sql.append("FROM "+tablastatus_logNotification+" ");
							sql.append("WHERE visto=0;");
      						
      						mCursor = database.rawQuery(sql.toString(), null);
      						resultadoNotificaciones = mCursor.getCount();
      					}
							
 					    } finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return resultadoNotificaciones;
 	}

	
	/**
	 * Adds a subfleet row; obtenerSubflotas and obtenerMobile_lastReport reach the name stored
	 * here through their joins on subfleetid.
	 */
	protected boolean insertarSubflotas(int subfleetid, String nombre){
		ContentValues initialValues = new ContentValues();
		initialValues.put("subfleetid", subfleetid);
		initialValues.put("nombre", nombre);
	    return database.insert(tablaSubfleet, null, initialValues)>0;
	}
	
	/**
	 * The key is an int, so it is written into the WHERE text without quoting; the result is true
	 * when at least one row with that subfleetid was changed.
	 */
	protected boolean actualizarSubflotas(int subfleetid, String nombre){
		ContentValues values = new ContentValues();
		values.put("subfleetid", subfleetid);
		values.put("nombre", nombre);  
		return database.update(tablaSubfleet, values, "subfleetid=" + subfleetid, null)>0;
	}
	
	/**
	 * Marks one notification seen or unseen. The boolean goes in as 1 or 0, which is what the
	 * visto = 0 filter in consultarNotificacionesPendientes and the visto ordering in
	 * obtenerNotificacion compare against.
	 */
	public boolean actualizarNotification( String notificationID, boolean visto){
		 
		ContentValues values = new ContentValues();
		values.put("visto", visto); 
		
		// notificationID is already a String, so String.valueOf returns the same text for binding.
		return database.update(tablastatus_logNotification, values, "notificationid=?", new String[] {String.valueOf(notificationID)})>0;
	}
	
	/**
	 * True when the mobile table has a row for this vehicle id; the int is turned into text for
	 * the bound argument.
	 */
	public boolean consultarMobile(int mobileid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=Integer.toString(mobileid);
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaMobile+" where mobileid=?", parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	}

    //Consultar cargadora
    public boolean consultarCargadora(int mobileid){
        if (database != null)
            if (database.isOpen())
            {
                estado=true;
                String [] parametros = new String[1];
                parametros[0]=Integer.toString(mobileid);
                Cursor mCursor=null;

                try {
                    mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaCargadora+" where mobileid=?", parametros);
                    if (mCursor.getCount()==0) {
                        estado=false;
                    }
                    else
                        estado=true;

                } finally {
                    if (mCursor != null)
                        mCursor.close();
                }
            }
        return estado;
    }

	//Consultar tabla razones_paro
	public boolean consultarRazonesParo(int codigo_razon){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=Integer.toString(codigo_razon);
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT codigo_razon AS _id from "+tablaRazonesParo+" where codigo_razon=?", parametros);
 						if (mCursor.getCount()==0) 
 							estado=false;
 						else
 							estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	}
	
	
	//	consultar si existe un motorista
	public boolean consultarMotoristaMobile(String mobileid, String motoristaid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[2];
 				parametros[0]=mobileid;
 				parametros[1]=motoristaid;
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaMobile+" where mobileid=? and motoristaid=?", parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	}
    
	
	/**
	 * Writes one vehicle. The devicetypeid stored here is the last column read by
	 * obtenerMobile_lastReport, and subfleetid must match a subfleet row for the vehicle to appear
	 * in those joined queries.
	 */
	protected boolean insertarMobile(int mobileid, String nombre, int subfleetid, String plate, String telefono, String motoristaid, String nomMotorista, String telMotorista, String icono, int deviceTypeId){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobileid", mobileid);
		initialValues.put("nombre", nombre);
		initialValues.put("plate", plate);
		initialValues.put("subfleetid", subfleetid);
		initialValues.put("telefono", telefono);
		initialValues.put("motoristaid", motoristaid);
		initialValues.put("nomMotorista", nomMotorista);
		initialValues.put("telMotorista", telMotorista);
		initialValues.put("icono", icono);
		initialValues.put("devicetypeid", deviceTypeId);

	    return database.insert(tablaMobile, null, initialValues)>0;
	}

    //insertar cargadora
    protected boolean insertarCargadora(int mobileid, String cargadora, String dategps, String estado, String longitud, String latitud, String location, String speed, String iodata, String image, String tiempoDuracionMinutos){
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobileid", mobileid);
        initialValues.put("cargadora", cargadora);
        initialValues.put("dategps", dategps);
        initialValues.put("estado", estado);
        initialValues.put("longitude", longitud);
        initialValues.put("latitude", latitud);
        initialValues.put("location", location);
        initialValues.put("speed", speed);
        initialValues.put("iodata", iodata);
        initialValues.put("image", image);
        initialValues.put("time", tiempoDuracionMinutos);

        return database.insert(tablaCargadora, null, initialValues)>0;
    }

	//Insert de tabla razones_paro
	protected boolean insertarRazonParo(int codigo_razon, String descripcion_razon){
		ContentValues initialValues = new ContentValues();
		initialValues.put("codigo_razon", codigo_razon);
		initialValues.put("descripcion_razon", descripcion_razon);

		return database.insert(tablaRazonesParo, null, initialValues)>0;
	}

    //insert de tabla user_cargadora
    protected boolean insertarUserCargadora(String userid, String mobileid){
        ContentValues initialValues = new ContentValues();
        initialValues.put("userid", userid);
        initialValues.put("mobileid", mobileid);

        return database.insert(tablaUserCargadora, null, initialValues)>0;
    }

    //insert de tabla user_for_cargadora
    protected boolean insertarUserForCargadora(int userid, String name){
        ContentValues initialValues = new ContentValues();
        initialValues.put("userid", userid);
        initialValues.put("name", name);

        return database.insert(tablaUserForCargadora, null, initialValues)>0;
    }

	// insert de tabla comando_script_net
	protected boolean insertarComandoScript(int id,int tipo_equipo,String script){

		ContentValues initialValues = new ContentValues();
		initialValues.put("comando_net_id", id);
		initialValues.put("tipo_equipo", tipo_equipo);
		initialValues.put("script", script);

	    return database.insert(tablaComandoScriptNet, null, initialValues)>0;
	}
    
	// insert tabla comandos_net
	protected boolean insertarComandos(int id, String descripcion){
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", id);
		initialValues.put("descripcion", descripcion);

	    return database.insert(tablaComandosNet, null, initialValues)>0;
	}

	// insert tabla perfil_comando_detalle
	protected boolean insertarPerfilComandoDetalle(int comando_net_id, int perfil_comando_id){
		ContentValues initialValues = new ContentValues();
		initialValues.put("comando_net_id", comando_net_id);
		initialValues.put("perfil_comando_id", perfil_comando_id);

	    return database.insert(tablaPerfilComandoDetalle, null, initialValues)>0;
	}

	// insert tabla MsgOutIP
	protected boolean insertarMsgOutIP(String mobile, String estado, String ultima_fecha_gps, String respuesta, String comando, String protocolo){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobile", mobile);
		initialValues.put("estado", estado);
		initialValues.put("ultima_fecha_gps", ultima_fecha_gps);
		initialValues.put("respuesta", respuesta);
		initialValues.put("comando", comando);
		initialValues.put("protocolo", protocolo);
		
	    return database.insert(tablaMsgOutIP, null, initialValues)>0;
	}
	
	//ACTUALIZACION DE DATOS	
	protected boolean actualizarUsuarioSubflota(int userid, int subfleetid){ 
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("subfleetid", subfleetid);  
		return database.update(tablaUserSubfleet, values, "subfleetid=" + subfleetid + " and userid=" +userid, null)>0;
	}
	
	//INSERT de tabla Mobile_LastReport
		public boolean insertarMobile_lastReport(String mobileid, String estado, String dategps, String dateserver, String longitud, String latitud, String altitud, String speed, String heading, String ioData, String odometer, String location, String ignition, String imagen, String timeZone, String tempSensoresJson){
			ContentValues initialValues = new ContentValues();
			initialValues.put("mobileid", mobileid);
			initialValues.put("estado", estado);
			initialValues.put("dategps", dategps);
			initialValues.put("dateserver", dateserver);
			initialValues.put("longitude", longitud);
			initialValues.put("latitude", latitud);
			initialValues.put("altitude", altitud);
			initialValues.put("speed", speed);
			initialValues.put("heading", heading);
			initialValues.put("iodata", ioData);
			initialValues.put("odometer", odometer);
			initialValues.put("location", location);
			initialValues.put("ignition", ignition);
			initialValues.put("imagen", imagen);
			initialValues.put("timezone", timeZone);
			initialValues.put("sensores_temperatura", tempSensoresJson);
			// The boxed Boolean is unboxed on return; it can't be null because it starts as false.
			Boolean estadoRetorno=false;
			if (database != null) 
				if (database.isOpen())
					 if(database.insert(tablaMobile_lastreport, null, initialValues)>0){
							estadoRetorno = true;
						}
			return estadoRetorno;
		}

	/**
	 * Same columns and same closed-database handling as insertarMobile_lastReport, written to the
	 * temporary table instead.
	 */
	public boolean insertarMobile_lastReport_temp(String mobileid, String estado, String dategps, String dateserver, String longitud, String latitud, String altitud, String speed, String heading, String ioData, String odometer, String location, String ignition, String imagen, String timeZone, String tempSensoresJson){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobileid", mobileid);
		initialValues.put("estado", estado);
		initialValues.put("dategps", dategps);
		initialValues.put("dateserver", dateserver);
		initialValues.put("longitude", longitud);
		initialValues.put("latitude", latitud);
		initialValues.put("altitude", altitud);
		initialValues.put("speed", speed);
		initialValues.put("heading", heading);
		initialValues.put("iodata", ioData);
		initialValues.put("odometer", odometer);
		initialValues.put("location", location);
		initialValues.put("ignition", ignition);
		initialValues.put("imagen", imagen);
		initialValues.put("timezone", timeZone);
		initialValues.put("sensores_temperatura", tempSensoresJson);
		Boolean estadoRetorno=false;
		if (database != null)
			if (database.isOpen())
				if(database.insert(tablaMobile_lastreport_temp, null, initialValues)>0){
					estadoRetorno = true;
				}
		return estadoRetorno;
	}

    //INSERT de tabla Camion
    public boolean insertarCamion(String mobileid, String transportista, String vehiculo, String plate, String fechaGps, String longitud, String latitud, String location, String time, String imagen, String distancia, String toneladas, String icon){
        ContentValues initialValues = new ContentValues();
        initialValues.put("mobileid", mobileid);
        initialValues.put("transportista", transportista);
        initialValues.put("vehiculo", vehiculo);
        initialValues.put("placa", plate);
        initialValues.put("fechaGPS", fechaGps);
        initialValues.put("longitude", longitud);
        initialValues.put("latitude", latitud);
        initialValues.put("location", location);
        initialValues.put("time", time);
        initialValues.put("imagen", imagen);
        initialValues.put("distancia", distancia);
        initialValues.put("toneladas", toneladas);
        initialValues.put("icon", icon);

        Boolean estadoRetorno=false;
        if (database != null)
            if (database.isOpen())
                if(database.insert(tablaCamion, null, initialValues)>0){
                    estadoRetorno = true;
                }
        return estadoRetorno;

    }

    //UPDATE de tabla Camion, por mobileid
    public boolean actualizarCamion(String mobileid, String transportista, String vehiculo, String plate, String fechaGps, String longitud, String latitud, String location, String time, String imagen, String distancia, String toneladas, String icon){
        ContentValues values = new ContentValues();
        values.put("mobileid", mobileid);
        values.put("transportista", transportista);
        values.put("vehiculo", vehiculo);
        values.put("placa", plate);
        values.put("fechaGPS", fechaGps);
        values.put("longitude", longitud);
        values.put("latitude", latitud);
        values.put("location", location);
        values.put("time", time);
        values.put("imagen", imagen);
        values.put("distancia", distancia);
        values.put("toneladas", toneladas);
        values.put("icon", icon);
        return database.update(tablaCamion, values, "mobileid=?", new String[] {mobileid})>0;
    }

	//UPDATE de tabla Mobile_LastReport, por mobileid
	public boolean actualizarMobile_lastReport(String mobileid, String estado, String dategps, String dateserver, String longitud, String latitud, String altitud, String speed, String heading, String ioData, String odometer, String location, String ignition, String imagen, String timeZone, String tempSensoresJson){
		return database.update(tablaMobile_lastreport, valoresMobile_lastReport(mobileid, estado, dategps, dateserver, longitud, latitud, altitud, speed, heading, ioData, odometer, location, ignition, imagen, timeZone, tempSensoresJson), "mobileid=?", new String[] {mobileid})>0;
	}

	//UPDATE de tabla Mobile_LastReport_temp, por mobileid
	public boolean actualizarMobile_lastReport_temp(String mobileid, String estado, String dategps, String dateserver, String longitud, String latitud, String altitud, String speed, String heading, String ioData, String odometer, String location, String ignition, String imagen, String timeZone, String tempSensoresJson){
		return database.update(tablaMobile_lastreport_temp, valoresMobile_lastReport(mobileid, estado, dategps, dateserver, longitud, latitud, altitud, speed, heading, ioData, odometer, location, ignition, imagen, timeZone, tempSensoresJson), "mobileid=?", new String[] {mobileid})>0;
	}

	//Columnas de Mobile_LastReport y Mobile_LastReport_temp, que son las mismas
	private static ContentValues valoresMobile_lastReport(String mobileid, String estado, String dategps, String dateserver, String longitud, String latitud, String altitud, String speed, String heading, String ioData, String odometer, String location, String ignition, String imagen, String timeZone, String tempSensoresJson){
		ContentValues values = new ContentValues();
		values.put("mobileid", mobileid);
		values.put("estado", estado);
		values.put("dategps", dategps);
		values.put("dateserver", dateserver);
		values.put("longitude", longitud);
		values.put("latitude", latitud);
		values.put("altitude", altitud);
		values.put("speed", speed);
		values.put("heading", heading);
		values.put("iodata", ioData);
		values.put("odometer", odometer);
		values.put("location", location);
		values.put("ignition", ignition);
		values.put("imagen", imagen);
		values.put("timezone", timeZone);
		values.put("sensores_temperatura", tempSensoresJson);
		return values;
	}
    
	/**
	 * Full rewrite of one vehicle row keyed by the int mobileid, which is inlined in the WHERE
	 * text without quotes.
	 */
	protected boolean actualizarMobile(int mobileid, String nombre, int subfleetid, String plate, String telefono, String motoristaid, String nomMotorista, String telMotorista, String icono, int deviceTypeId){ 
		ContentValues values = new ContentValues();
		values.put("mobileid", mobileid); 
		values.put("nombre", nombre); 
		values.put("plate", plate); 
		values.put("subfleetid", subfleetid);
		values.put("telefono", telefono);
		values.put("motoristaid", motoristaid);
		values.put("nomMotorista", nomMotorista);
		values.put("telMotorista", telMotorista);
		values.put("icono", icono);
		values.put("devicetypeid", deviceTypeId);
		return database.update(tablaMobile, values, "mobileid=" + mobileid, null)>0;
	}
	
 	/**
 	 * Changes only the driver fields of one vehicle and leaves name, plate, subfleet, icon and
 	 * device type as they are.
 	 */
 	protected boolean actualizarMobileDatoMotorista(int mobileid, String motoristaid, String nombre, String telefono){  
		ContentValues values = new ContentValues();
		values.put("mobileid", mobileid); 
		values.put("motoristaid", motoristaid);
		values.put("nomMotorista", nombre);
		values.put("telMotorista", telefono); 
		return database.update(tablaMobile, values, "mobileid=" + mobileid, null)>0;
	}
 	
 	//actualizar datos cargadora (dategps no se actualiza)
 	protected boolean actualizarCargadora(int mobileid, String cargadora, String dategps, String estado, String longitud, String latitud, String location, String speed, String iodata, String image, String time){
        ContentValues values = new ContentValues();
        values.put("mobileid", mobileid);
        values.put("cargadora", cargadora);
        values.put("estado", estado);
        values.put("longitude", longitud);
        values.put("latitude", latitud);
        values.put("location", location);
        values.put("speed", speed);
        values.put("iodata", iodata);
        values.put("image", image);
        values.put("time", time);
        return database.update(tablaCargadora, values, "mobileid=" + mobileid, null)>0;
 	}

	//actualizar tabla razones_paro
	protected boolean actualizarRazonesParo(int codigo_razon, String descripcion_razon)
	{
		ContentValues values = new ContentValues();
		values.put("codigo_razon", codigo_razon);
		values.put("descripcion_razon", descripcion_razon);
		return database.update(tablaRazonesParo, values, "codigo_razon=" + codigo_razon, null)>0;
	}


 	/**
 	 * Acts on every vehicle other than mobileid that currently carries this motoristaid: each one
 	 * gets motoristaid "0" and the given name and phone. This detaches the driver from other
 	 * vehicles; the four-argument list is what sets it apart from the ten-argument
 	 * actualizarMobile.
 	 */
 	protected boolean actualizarMobile(int mobileid,String motoristaid,String nombre, String telefono){
		ContentValues values = new ContentValues();
		values.put("motoristaid","0"); 
		values.put("nomMotorista", nombre);
		values.put("telMotorista", telefono); 
		// The excluded id is quoted as text in the WHERE clause, while the driver id is bound;
		// SQLite compares the quoted text against the stored column using that column's type.
		return database.update(tablaMobile, values, "mobileid<>'" + mobileid +"'"+" and motoristaid=?", new String[] {String.valueOf(motoristaid)})>0;
		
		
	}
	
 	
	//Consultar si existe un datos de un ultimo reporte
 	public boolean consultarMobile_lastReport(String mobileid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{      
 	   			Cursor mCursor=null;
 	   			String [] parametros = new String[1];
				parametros[0]=mobileid;
 	   				try { 
 	    				mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaMobile_lastreport+" where mobileid=?", parametros);
 						if (mCursor.getCount()==0) {  
 							estado=false;
 						}
 						else 
 							estado=true;
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado;
 	}

	/**
	 * Same check against the temporary last-report table.
	 */
	public boolean consultarMobile_lastReport_temp(String mobileid){
		if (database != null)
			if (database.isOpen())
			{
				Cursor mCursor=null;
				String [] parametros = new String[1];
				parametros[0]=mobileid;
				try {
					mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaMobile_lastreport_temp+" where mobileid=?", parametros);
					if (mCursor.getCount()==0) {
						estado=false;
					}
					else
						estado=true;
				} finally {
					if (mCursor != null)
						mCursor.close();
				}
			}
		return estado;
	}

    //Consultar si existe un datos de un camion
    public boolean consultarCamion(String mobileid){
        if (database != null)
            if (database.isOpen())
            {
                Cursor mCursor=null;
                String [] parametros = new String[1];
                parametros[0]=mobileid;
                try {
                    mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablaCamion+" where mobileid=?", parametros);
                    if (mCursor.getCount()==0) {
                        estado=false;
                    }
                    else
                        estado=true;
                } finally {
                    if (mCursor != null)
                        mCursor.close();
                }
            }
        return estado;
    }
 	
	//INSERT de tabla user_subfleet
	protected boolean insertarUsuarioSubflota(int userid, int subfleetid){
		ContentValues initialValues = new ContentValues();
		initialValues.put("userid", userid);
		initialValues.put("subfleetid", subfleetid);

	    return database.insert(tablaUserSubfleet, null, initialValues)>0;
	}
	
	/********************************* Todos los procesos con la base de datos ***********************************/
	
	public Cursor obtenerSubflotas(String userid){
		String [] parametros = new String[1];
		parametros[0]=userid;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT s.subfleetid AS _id, s.nombre as nombre");
		sql.append(" FROM subfleet as s");
		sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid");
		sql.append(" inner join user as u on us.userid=u.userid");
		sql.append(" where us.userid=?");
		sql.append(" order by nombre;");
		return database.rawQuery(sql.toString(),parametros);
	}

	/**
	 * An empty argument returns every selected-vehicle row sorted by name; any other value returns
	 * the row with that id. Both statements are built up front and only one is run.
	 */
	public Cursor obtenerEstadoActualMovilSeleccionado(String parametro){

		String [] parametros = new String[1];
		parametros[0]=parametro;

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT");
		sql.append(" id,nombre");
		sql.append(" FROM "+tablaEstadoActualMovilSeleccionado+"");
		sql.append(" WHERE id=?;");

		StringBuilder sqlTodo = new StringBuilder();
		sqlTodo.append("SELECT");
		sqlTodo.append(" id,nombre");
		sqlTodo.append(" FROM "+tablaEstadoActualMovilSeleccionado+"");
		sqlTodo.append(" order by nombre;");

		// A null argument throws here, so callers pass "" to ask for all rows.
		if(parametro.equals("")){
			return database.rawQuery(sqlTodo.toString(),null);
		}
		else{
			return database.rawQuery(sql.toString(),parametros);
		}
	}
	
	// obtener razones paro
	public Cursor obtenerRazonesParo(){
		return database.rawQuery("SELECT codigo_razon AS _id, descripcion_razon as nombre FROM "+tablaRazonesParo+"  order by nombre;", null);
	}
	
	/**
	 * ultima_fecha_gps is sorted as stored text, so newest first holds only while dates are kept
	 * in a year-first layout that sorts the same way as time.
	 */
	public Cursor obtenerMsgOutIP(){
		
		return database.rawQuery("SELECT mobile, estado, ultima_fecha_gps, respuesta, comando, protocolo  FROM "+tablaMsgOutIP+"  order by ultima_fecha_gps DESC;", null);
	}
	
	/**
	 * Joins each last report with its vehicle and subfleet; the inner joins leave out reports
	 * whose vehicle or subfleet row is missing. An empty id returns all vehicles, otherwise just
	 * the one. Two result columns are both named nombre (vehicle and subfleet), so readers must
	 * fetch those by position.
	 */
	public Cursor obtenerMobile_lastReport(String mobileid){
		
		if (mobileid.equals("")) {
			return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre, m.devicetypeid from "+tablaMobile_lastreport+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid", null);
		}else{
			String [] parametros = new String[1];
			parametros[0]=mobileid;
			return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre, m.devicetypeid from "+tablaMobile_lastreport+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid where ml.mobileid=?", parametros);
		}
	}

	/**
	 * Same columns as obtenerMobile_lastReport without the trailing devicetypeid, limited to
	 * vehicles whose id is stored in estado_actual_movil_seleccionado.
	 */
	public Cursor obtenerMobile_lastReport_selected(){
		return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre from "+tablaMobile_lastreport+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid inner join "+tablaEstadoActualMovilSeleccionado+" as eams on m.mobileid=eams.id", null);
	}

    /**
     * Same join and same empty-means-all rule as obtenerMobile_lastReport, read from the temporary
     * table and without the devicetypeid column.
     */
    public Cursor obtenerMobile_lastReport_temp(String mobileid){
        if (mobileid.equals("")) {
            return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre from "+tablaMobile_lastreport_temp+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid", null);
        }else{
            String [] parametros = new String[1];
            parametros[0]=mobileid;
            return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre from "+tablaMobile_lastreport_temp+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid where ml.mobileid=?", parametros);
        }
    }

    //Obtener datos de tabla camion
    public Cursor obtenerCamion(String sqlFiltroBuscar){
        String nombre = "%"+sqlFiltroBuscar+"%";

        String [] parametros = new String[2];
        parametros[0]=nombre;
        parametros[1]=nombre;

        if (sqlFiltroBuscar.equals("")) {
            // This branch names the columns explicitly, while the search branch below uses select
            // *, so readers should fetch columns by name rather than by position.
            return database.rawQuery( "select mobileid, transportista,vehiculo,placa,fechaGPS,longitude,latitude,location,time,imagen,distancia,toneladas,icon from camion order by distancia asc", null);

        }else{

            return database.rawQuery( "select * from camion where placa like ? or vehiculo like ? order by distancia asc", parametros);
        }
    }

	/**
	 * Returns last reports for the listed vehicle ids, newest GPS time first, optionally narrowed
	 * by name or plate. For ids ["4","9"] and search "abc" the SQL gets IN (?,?) AND (m.nombre
	 * like ? OR m.plate like ?) with arguments ["4","9","%abc%","%abc%"].
	 */
	public Cursor obtenerMobile_lastReport(ArrayList<String> ids, String sqlFiltroBuscar){
	    String nombre = "%"+sqlFiltroBuscar+"%";

        String [] parametros = new String[2];
        String str = "()";

        parametros[0]=nombre;
        parametros[1]=nombre;
        
        // The placeholder count must equal ids.size(), which unirParametros mirrors when it places
        // the ids into the argument array.
        str = marcadores(ids);

        // With no search text the LIKE clause is left out, so only the id list is bound.
        if (sqlFiltroBuscar.equals("")) {
            return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre, m.devicetypeid "+
                    " from "+tablaMobile_lastreport+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid "+
                    " where ml.mobileid IN "+str+
					"order by datetime(ml.dategps) desc", unirParametros(new String[0], ids, new String[0]) );
        }else{
            return database.rawQuery( "select ml.mobileid as _id, ml.dategps, ml.location, ml.estado, ml.speed, ml.longitude, ml.latitude, ml.dateserver, ml.imagen, m.telefono, m.motoristaid, m.nomMotorista, m.telMotorista, m.subfleetid, ml.sensores_temperatura, m.nombre, m.icono, m.plate, timezone, sub.nombre, m.devicetypeid "+
                    " from "+tablaMobile_lastreport+" as ml inner join "+tablaMobile+" as m on ml.mobileid=m.mobileid inner join "+tablaSubfleet+" as sub on m.subfleetid=sub.subfleetid "+
                    " where ml.mobileid IN "+str +
                    " AND (  m.nombre like ? OR m.plate like ?) " +
                    " order by datetime(ml.dategps) desc", unirParametros(new String[0], ids, parametros) );
        }

	}
	
	/**
	 * Returns one vehicle by id; the name is given twice, as nombre and as name, so it can be read
	 * under either label.
	 */
	public Cursor obtenerMobile(String mobileid){
		
		String [] parametros = new String[1];
		parametros[0]=mobileid;
		
		return database.rawQuery("SELECT mobileid AS _id, nombre as nombre, subfleetid, plate, telefono, motoristaid, nomMotorista, telMotorista, nombre as name from "+tablaMobile+" where mobileid=?", parametros);
	}
	
 	/**
 	 * With an empty subfleetid the rows match on subfleetid = '' OR name OR plate, so the search
 	 * alone decides; with a subfleet both the subfleet and the search must match. An empty search
 	 * becomes "%%", which matches any non-null name or plate.
 	 */
 	public Cursor obtenerMobile(String subfleetid, String sqlFiltroBuscar){ 
 		
 		String nombre = "%"+sqlFiltroBuscar+"%";
 		
 		String [] parametros = new String[3];
 		parametros[0]=subfleetid;
 		parametros[1]=nombre;
 		parametros[2]=nombre;

 		if (subfleetid.equals("")) {
			// The displayed nombre is built as name [plate]; SQLite's || gives NULL when either
			// part is NULL, while the plain name stays available as name.
			return database.rawQuery( "SELECT mobileid AS _id, nombre || ' [' || plate ||']' as nombre, subfleetid, plate, telefono, motoristaid, nomMotorista, telMotorista, nombre as name from "+tablaMobile+ 
					" where subfleetid=? or nombre like ? or plate like ? order by nombre", parametros);
		}else{
			return database.rawQuery( "SELECT mobileid AS _id,nombre || ' [' || plate ||']'  as nombre, subfleetid, plate, telefono, motoristaid, nomMotorista, telMotorista, nombre as name from "+tablaMobile+ 
					" where subfleetid=? and (nombre like ? or plate like ? ) order by nombre", parametros);
		}
 	}

    //Obtener datos de cargadora
    public Cursor obtenerCargadora(String cargadora){
        String inputText = "%"+cargadora+"%";

        String [] parametros = new String[1];
        parametros[0]=inputText;

        if (cargadora.equals("")) {
            return database.rawQuery( "select c.mobileid, c.cargadora from "+tablaCargadora+" as c order by c.cargadora", null );

        }else{

            return database.rawQuery( "select c.mobileid, c.cargadora from "+tablaCargadora+" as c where c.cargadora like ? order by c.cargadora", parametros );

        }
    }


    //Obtener datos de cargadora
    public Cursor obtenerCargadora(int mobileid){
        String cargadoraid = String.valueOf(mobileid);

        String [] parametros = new String[1];
        parametros[0]=cargadoraid;

           return database.rawQuery( "select mobileid,cargadora,dategps,estado,longitude,latitude,location,speed,iodata,image from "+tablaCargadora+" where mobileid=?", parametros );


    }

 	
	//consultar datos con condicional idsubflota, con filtro de busqueda y con filtro de ids
	public Cursor obtenerMobile(String subfleetid, String sqlFiltroBuscar, ArrayList<String> ids) { 
		
		String nombre = "%"+sqlFiltroBuscar+"%";
		// An empty or null list gives NOT IN (), which excludes nothing.
		String str = marcadores(ids);
		
		if(subfleetid.equals("")) {
			String [] parametros = new String[2];
 			parametros[0]=nombre;
 			parametros[1]=nombre;
			return database.rawQuery( "SELECT mobileid AS _id, nombre || ' [' || plate ||']' as nombre, subfleetid, plate, telefono, motoristaid, nomMotorista, telMotorista, nombre as name from "+tablaMobile+ 
					" where ( nombre like ? or plate like ? ) and mobileid NOT IN "+str+" order by nombre", unirParametros(parametros, ids, new String[0]) );
		}else{
			String [] parametros = new String[3];
 			parametros[0]=subfleetid;
 			parametros[1]=nombre;
			parametros[2]=nombre;
			return database.rawQuery( "SELECT mobileid AS _id, nombre || ' [' || plate ||']' as nombre, subfleetid, plate, telefono, motoristaid, nomMotorista, telMotorista, nombre as name from "+tablaMobile+ 
					" where ( subfleetid=? and (nombre like ? or plate like ? ))" +
					" and mobileid NOT IN "+str+" order by nombre",unirParametros(parametros, ids, new String[0]) );
		}
	}

	// Consultar datos con condicionalde usuario, datos de texto, cantidad de min.
	public Cursor obtenerVelocidad(final String userid, String sqlFiltroBuscar, int numSpeed) {
		String nombre = "%"+sqlFiltroBuscar+"%";

		String [] parametros = new String[4];
		parametros[0]=userid;
		parametros[1]=nombre;
		parametros[2]=nombre;
		parametros[3]=nombre;

		StringBuilder sql = new StringBuilder();
		// substr(dategps, 12, 12) starts at the twelfth character; for a value laid out as a
		// ten-character date, a space and a time, that is where the time part begins, so the
		// column shows only the time.
		sql.append("select m.plate, 'Velocidad máx.: ' || slv.speed || ' km/h', 'Hora: ' || substr(slv.dategps, 12,12), 'Velocidad últ.:'|| ml.speed || ' km/h', 'Hora últ.: ' || substr(ml.dategps, 12,12), mt.nombre, mt.telefono from status_logVelocidad as slv");
		// A left join keeps vehicles that have no driver row; their driver columns come back NULL
		// and only the plate or vehicle name can match the search.
		sql.append(" left outer join motorista as mt on slv.mobileid=mt.mobileid");
		sql.append(" inner join mobile_lastreport as ml on slv.mobileid=ml.mobileid");
		sql.append(" inner join mobile as m  on ml.mobileid=m.mobileid");
		sql.append(" inner join subfleet as s on m.subfleetid=s.subfleetid"); 
		sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid"); 
		// numSpeed is an int, so it is written into the SQL as a plain number rather than bound.
		sql.append(" where us.userid=? and (m.plate like ? or m.nombre like ? or mt.nombre like ?) and (slv.speed > "+numSpeed+")"); 
		sql.append(" order by slv.speed desc");     
		
		return database.rawQuery(sql.toString(), parametros);	
	} 
	
	// Consultar datos con condicionalde usuario, datos de texto, cantidad de min.
	public Cursor obtenerVelocidadxSpineer(final String userid, int excesoVelocidad) {

		String [] parametros = new String[2];
		parametros[0]=userid;
		// The limit is bound as text; SQLite converts it according to the type of the speed column
		// before comparing.
		parametros[1]=String.valueOf(excesoVelocidad);

		StringBuilder sql = new StringBuilder();
		
		if(excesoVelocidad>70){

			sql.append("select m.nombre||'\n'||m.plate, 'Velocidad máx.: ' || slv.speed || ' km/h', 'Hora: ' || substr(slv.dategps, 12,12), 'Velocidad últ.:'|| ml.speed || ' km/h', 'Hora últ.: ' || substr(ml.dategps, 12,12), mt.nombre, mt.telefono from status_logVelocidad as slv");
			sql.append(" left outer join motorista as mt on slv.mobileid=mt.mobileid");
			sql.append(" inner join mobile_lastreport as ml on slv.mobileid=ml.mobileid");
			sql.append(" inner join mobile as m  on ml.mobileid=m.mobileid");
			sql.append(" inner join subfleet as s on m.subfleetid=s.subfleetid");
			sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid");
			sql.append(" where us.userid=? and (slv.speed > ?)");
			sql.append(" order by slv.speed desc");

			return database.rawQuery(sql.toString(), parametros);
			
		}else {
			
			sql.append("select m.nombre||'\n'||m.plate, 'Velocidad máx.: ' || slv.speed || ' km/h', 'Hora: ' || substr(slv.dategps, 12,12), 'Velocidad últ.:'|| ml.speed || ' km/h', 'Hora últ.: ' || substr(ml.dategps, 12,12), mt.nombre, mt.telefono from status_logVelocidad as slv");
			sql.append(" left outer join motorista as mt on slv.mobileid=mt.mobileid");
			sql.append(" inner join mobile_lastreport as ml on slv.mobileid=ml.mobileid");
			sql.append(" inner join mobile as m  on ml.mobileid=m.mobileid");
			sql.append(" inner join subfleet as s on m.subfleetid=s.subfleetid");
			sql.append(" inner join user_subfleet as us on s.subfleetid=us.subfleetid");
			sql.append(" where us.userid=? and (slv.speed > ?)");
			sql.append(" order by slv.speed desc");

			return database.rawQuery(sql.toString(), parametros);	
		}
	}

	// Consulta a la notificacion
	public Cursor obtenerNotificacion(final String userid, String sqlFiltroBuscar, String numSpeed) {
		String nombre = "%"+sqlFiltroBuscar+"%";

		String [] parametros = new String[5];
		parametros[0]=userid;
		parametros[1]=nombre;
		parametros[2]=nombre;
		parametros[3]=nombre;
		parametros[4]=numSpeed;
		
		// Type "1" returns raw columns searched over plate, message and subject; any other type
		// returns labelled text columns searched over plate, location and driver name, in a
		// different column order, so readers must know which branch ran.
		if(numSpeed.equals("1")){

		StringBuilder sql = new StringBuilder();
		sql.append("select sln.plate, sln.speed, sln.date_gps, sln.name_motorista, sln.phone_motorista, sln.location,"
				+ " sln.notificationid, sln.subject, sln.message, sln.visto,tipoNotificacion,idnotificacion  from "+tablastatus_logNotification+ " as sln ");
		sql.append("where sln.userid=? and (sln.plate like ? or sln.message like ? or sln.subject like ?)");
		sql.append(" and TypeNotificationID=? ");
		sql.append("order by visto,date_gps desc ");

		return database.rawQuery(sql.toString(), parametros);
		
		}else{
			StringBuilder sql = new StringBuilder();
			sql.append("select sln.plate, 'Velocidad: ' || sln.speed || ' km/h', 'Fecha gps: ' || sln.date_gps,");
			sql.append("  'Motorista: '|| sln.name_motorista, sln.phone_motorista, 'Dirección: ' || sln.location,");
			sql.append(" sln.notificationid, sln.visto,sln.tipoNotificacion, sln.idnotificacion, sln.message from "+tablastatus_logNotification+ " as sln ");
			sql.append("where sln.userid=? and (sln.plate like ? or sln.location like ? or sln.name_motorista like ?)");
			sql.append(" and TypeNotificationID=? ");
			sql.append("order by sln.visto,sln.date_gps  desc");

			return database.rawQuery(sql.toString(), parametros);
		}
		
	}
	
	//consultar si existe un datos de un mobile con exceso de velocidad
 	public boolean consultarMobileExceso(int mobileid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=Integer.toString(mobileid);
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablastatus_logVelocidad+" where mobileid=?", parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	}
 	
	//INSERT de tabla status_logVelocidad
	protected boolean insertarMobileExceso(int mobileid, String speed, String dategps, String dateserver){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobileid", mobileid);
		initialValues.put("speed", speed);
		initialValues.put("dategps", dategps);
		initialValues.put("dateserver", dateserver);

	    return database.insert(tablastatus_logVelocidad, null, initialValues)>0;
	}
	
	//INSERT de tabla status_logNotification
	public boolean insertarMobileNotification(String notificationid, String subject, int typeNotificationId,  int mobileid, String plate,  String message, 
			String dategps, String dateserver, String speed, String location, float latitud , float longitud, String icon, int motoristaid , String name_motorista, 
			String phone_motorista,  String userid, boolean visto,String tipoNotificacion,String fechaIngreso,String idNotificacion){
		
		ContentValues insertarNotification = new ContentValues();
		insertarNotification.put("notificationid", notificationid);
		insertarNotification.put("subject", subject);
		insertarNotification.put("TypeNotificationID", typeNotificationId);
		insertarNotification.put("mobileid", mobileid);
		insertarNotification.put("plate", plate);
		insertarNotification.put("message", message);
		insertarNotification.put("date_gps", dategps);
		insertarNotification.put("date_server", dateserver);
		insertarNotification.put("speed", speed);
		insertarNotification.put("location", location);
		insertarNotification.put("latitud", latitud);
		insertarNotification.put("longitud", longitud);
		insertarNotification.put("icon", icon);
		insertarNotification.put("motoristaid", motoristaid);
		insertarNotification.put("name_motorista", name_motorista);
		insertarNotification.put("phone_motorista", phone_motorista);
		insertarNotification.put("userid", userid);
		insertarNotification.put("visto", visto);
		insertarNotification.put("tipoNotificacion", tipoNotificacion);
		insertarNotification.put("fechaIngreso", fechaIngreso);
		insertarNotification.put("idnotificacion", idNotificacion);
 		
	    return database.insert(tablastatus_logNotification, null, insertarNotification)>0; 
	}
	
	/**
	 * Returns a single-row cursor with one column, cantidad, holding how many notifications carry
	 * this idnotificacion; zero matches still give one row with 0.
	 */
	public Cursor obtenerCantidadNotificacion(String idnotificacion){
		
		String [] parametros = new String[1];
		parametros[0]=idnotificacion;
		
		StringBuilder sql = new StringBuilder();
		sql.append("select  ");
		sql.append("  count(*)  as cantidad ");
		sql.append(" from "+tablastatus_logNotification+"");
		sql.append(" where idnotificacion=?");

		return database.rawQuery(sql.toString(), parametros);
	}
	
	//ACTUALIZACION DE DATOS	
	protected boolean actualizarMobileExceso(int mobileid, String speed, String dategps, String dateserver){
		ContentValues valuesMobileExceso = new ContentValues();
		valuesMobileExceso.put("mobileid", mobileid);
		valuesMobileExceso.put("speed", speed);
		valuesMobileExceso.put("dategps", dategps);
		valuesMobileExceso.put("dateserver", dateserver);
		return database.update(tablastatus_logVelocidad, valuesMobileExceso, "mobileid=" + mobileid, null)>0;
	}
	// actualizamos lo necesario del table 
	public boolean actualizarUsuario(String userid, String password, String rememberPassword, String loginFinal, String mostrarCargadora){
		
		ContentValues actualizarUsuarios = new ContentValues();
		actualizarUsuarios.put("userid", userid);
		actualizarUsuarios.put("password", password);
		actualizarUsuarios.put("rememberpass", rememberPassword);
		actualizarUsuarios.put("login", loginFinal);
		actualizarUsuarios.put("mostrarCargadora", mostrarCargadora);
		 
		
		return database.update(tablaUsuario, actualizarUsuarios, "userid=?", new String[] {String.valueOf(userid)})>0;
	}
	
	/**
	 * Returns every stored user with its login flags; no filter is applied.
	 */
	public Cursor obtenerUsuario(){ 
		return database.rawQuery("SELECT userid AS _id, password, rememberpass, login, mostrarCargadora FROM user as u;", null);
	}

	/* Obtener datos de la tabla user_for_cargadora */
	public Cursor obtenerUserForCargadora(){
		return database.rawQuery("SELECT userid AS _id, name as name FROM user_for_cargadora order by name;", null);
	}

	/**
	 * Builds a command list headed by a placeholder row with id -1, followed by every command that
	 * has at least one profile link. UNION removes duplicate rows, so a command linked to several
	 * profiles appears once; the leading space in the label makes it sort ahead of names that
	 * start with a letter or digit.
	 */
	public Cursor obtenerComandos(){
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT -1 AS _id, ' [seleccione un comando]' AS name "); // titulo
		sql.append(" UNION ");		
		sql.append("SELECT cn.id AS _id, cn.descripcion AS name ");
		sql.append("FROM " + tablaComandosNet +" cn ");
		sql.append("INNER JOIN " + tablaPerfilComandoDetalle +" pcd ");
		sql.append("ON cn.id = pcd.comando_net_id ");
		sql.append(" ORDER BY cn.descripcion;"); 
		
		return database.rawQuery(sql.toString(),null);
	}
	
	/**
	 * Lists the commands available for one device type. With an ids list it adds a -1 "[Más
	 * comandos]" row and leaves out the listed command ids, sorted by description; with null ids
	 * it returns distinct commands sorted by profile-link id.
	 */
	public Cursor obtenerComandosPorEquipos(String tipoEquipo, ArrayList<String> ids){

		String [] parametros = new String[1]; //parametro tipo_equipo
 		parametros[0]=tipoEquipo;
		
		StringBuilder sql = new StringBuilder();
		if(ids!=null){
			String str = marcadores(ids);
			// The device type stays first, followed by the ids, matching tipo_equipo=? before the
			// NOT IN list.
			parametros = unirParametros(parametros, ids, new String[0]);
			sql.append("SELECT -1 AS _id, ' [Más comandos]' AS name  UNION ");
			sql.append("select distinct csn.comando_net_id as _id, cn.descripcion as name from comando_script_net csn ");
			sql.append("inner join perfil_comando_detalle pcd on csn.comando_net_id=pcd.comando_net_id ");
			sql.append("inner join comandos_net cn on csn.comando_net_id=cn.id ");
			sql.append("where tipo_equipo=? and csn.comando_net_id not in "+str);
			sql.append("order by cn.descripcion"); 
		}else{
			sql.append("select distinct csn.comando_net_id as _id, cn.descripcion as name from comando_script_net csn ");
			sql.append("inner join perfil_comando_detalle pcd on csn.comando_net_id=pcd.comando_net_id ");
			sql.append("inner join comandos_net cn on csn.comando_net_id=cn.id ");
			sql.append("where tipo_equipo=? order by pcd.id");
		}
		
		return database.rawQuery(sql.toString(), parametros);
	}
    
    /**
     * Same two modes as obtenerComandosPorEquipos but without DISTINCT. In the ids branch UNION
     * still removes duplicates; in the null branch a command appears once for each
     * perfil_comando_detalle row that links it.
     */
    public Cursor obtenerComandosPorEquipo(String tipoEquipo, ArrayList<String> ids){
        
        String [] parametros = new String[1];
        parametros[0]=tipoEquipo;
        
        StringBuilder sql = new StringBuilder();
        if(ids!=null){
            String str = marcadores(ids);
            parametros = unirParametros(parametros, ids, new String[0]);
            sql.append("SELECT -1 AS _id, ' [Más comandos]' AS name  UNION ");
            sql.append("select csn.comando_net_id as _id, cn.descripcion as name from comando_script_net csn ");
            sql.append("inner join perfil_comando_detalle pcd on csn.comando_net_id=pcd.comando_net_id ");
            sql.append("inner join comandos_net cn on csn.comando_net_id=cn.id ");
            sql.append("where tipo_equipo=? and csn.comando_net_id not in "+str);
            sql.append("order by cn.descripcion");
        }else{
            sql.append("select csn.comando_net_id as _id, cn.descripcion as name from comando_script_net csn ");
            sql.append("inner join perfil_comando_detalle pcd on csn.comando_net_id=pcd.comando_net_id ");
            sql.append("inner join comandos_net cn on csn.comando_net_id=cn.id ");
            sql.append("where tipo_equipo=? order by pcd.id");
        }
        
        return database.rawQuery(sql.toString(), parametros);
    }

    /* Obtener las cargadoras disponibles segun el usuario asignado */
    public Cursor obtenerCargadorasDisponibles(final String userid, String sqlFiltroBuscar){

        String inputText = "%"+sqlFiltroBuscar+"%";

        String [] parametros = new String[1];
        parametros[0]=userid;

        String [] parametros2 = new String[1];
        parametros2[0]=inputText;

        if (!userid.equals("")) {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT c.mobileid, cargadora, dategps, estado, longitude, latitude,location, speed, iodata, image");
            sql.append(" FROM cargadora AS c");
            sql.append(" WHERE c.mobileid");
            sql.append(" NOT IN (SELECT mobileid from user_cargadora where userid=?)");
            sql.append(" ORDER BY cargadora");

            return database.rawQuery(sql.toString(), parametros);
        }else{


            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT c.mobileid, cargadora, dategps, estado, longitude, latitude,location, speed, iodata, image");
            sql.append(" FROM cargadora AS c");
            sql.append(" WHERE cargadora like ? AND c.mobileid");
            sql.append(" NOT IN (SELECT mobileid from user_cargadora)");
            sql.append(" ORDER BY cargadora");

            return database.rawQuery(sql.toString(), parametros2);
        }
    }

    /**
     * With a non-empty userid it returns the loaders assigned to that user, and the search text is
     * not used; with an empty userid it returns every assigned loader whose name matches the
     * search.
     */
    public Cursor obtenerCargadorasAsignadas(final String userid, String sqlFiltroBuscar){

        String inputText = "%"+sqlFiltroBuscar+"%";

        String [] parametros = new String[1];
        parametros[0]=userid;

        String [] parametros2 = new String[1];
        parametros2[0]=inputText;

        if (!userid.equals("")) {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT c.mobileid, cargadora, dategps, estado, longitude, latitude,location, speed, iodata, image");
            sql.append(" FROM cargadora AS c");
            sql.append(" INNER JOIN user_cargadora AS uc");
            sql.append(" ON c.mobileid=uc.mobileid");
            sql.append(" WHERE uc.userid=?");
            sql.append(" ORDER BY cargadora");

            return database.rawQuery(sql.toString(), parametros);
        }else{


            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT c.mobileid, cargadora, dategps, estado, longitude, latitude,location, speed, iodata, image");
            sql.append(" FROM cargadora AS c");
            sql.append(" INNER JOIN user_cargadora AS uc");
            sql.append(" ON c.mobileid=uc.mobileid");
            sql.append(" WHERE cargadora like ?");
            sql.append(" ORDER BY cargadora");

            return database.rawQuery(sql.toString(), parametros2);
        }
    }

    
    //BORRAR DATOS DEL TABLE   
	public boolean deleteUsuarios(){
		if (database != null) 
			if (database.isOpen()) 
	            return database.delete(tablaUsuario, null, null)>0;
		
			
		return false;
	}
	
	/**
	 * Deletes the day summary rows of one vehicle; false when none existed or the database is not
	 * open.
	 */
	protected boolean deleteResumenDia(String id){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaResumenDia, "mobileid=?", new String[] {String.valueOf(id)})>0;
 			}
			return false;
 		}
	
	/**
	 * Clears the whole day-summary table; same return rule as deleteUsuarios.
	 */
	protected boolean deleteResumenDia(){  
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaResumenDia, null, null)>0;
 			}
			return false;
 		}

	/**
	 * Empties the vehicle selection, which leaves obtenerMobile_lastReport_selected with no rows
	 * until new ids are inserted.
	 */
	protected boolean deleteEstadoActualMovilSeleccionado(){
		if (database != null)
			if (database.isOpen())
			{
				return database.delete(tablaEstadoActualMovilSeleccionado, null, null)>0;
			}
		return false;
	}
	
	// Borrado de mensaje 
	public boolean deleteNotifications(String typeNotificationId, String userid){
		 
		if (database != null)
			if (database.isOpen())
			{
				String [] parametros = new String[2];
				// userid comes first and type second, matching the order of userid=? and
				// TypeNotificationID=? in both WHERE clauses.
				parametros[0]=userid; 
				parametros[1]=typeNotificationId; 
				
				if(typeNotificationId.equals("1")){
					
					// date() returns just the day, so the stored date_gps is compared as text
					// against a bare date; a timestamp on the cutoff day sorts after it and is
					// kept, and the comparison holds only for dates stored year-first.
					return database.delete(tablastatus_logNotification, "date_gps < date('now', '-3 day','localtime') AND userid=? AND TypeNotificationID=?",parametros)>0;
				}else{
					return database.delete(tablastatus_logNotification, "date_gps < datetime('now','-14 hour','localtime') AND userid=? AND TypeNotificationID=?",parametros)>0;
				}	
			}
		
		return false;
	} 
	
	
		/**
		 * Empties the speeding table, after which consultarMobileExceso returns false for every
		 * vehicle.
		 */
		protected boolean deleteExcesos(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablastatus_logVelocidad, null, null)>0;
 			}
			return false;
 		}

 	/**
 	 * Clears all subfleets; the joined last-report queries then return no rows until subfleets are
 	 * reinserted.
 	 */
 	protected boolean deleteSubflotas(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaSubfleet, null, null)>0;
 			}
			return false;
 		}
 	
 	/**
 	 * Clears all vehicles; every query that inner-joins mobile returns nothing until they are
 	 * reinserted.
 	 */
 	protected boolean deleteMobile(){
	 		if (database != null) 
	 			if (database.isOpen()) 
	 			{  
	 				return database.delete(tablaMobile, null, null)>0;
	 			}
			return false;
 		}
 	
 	/**
 	 * Deletes the last report of one vehicle; a null id is turned into the text "null" by
 	 * String.valueOf and matches nothing.
 	 */
 	protected boolean deleteMobile_LastReport(String id){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaMobile_lastreport, "mobileid=?", new String[] {String.valueOf(id)})>0;
 			}
			return false;
 		}
 	
 	/**
 	 * Clears all last reports; same return rule as the other full-table deletes.
 	 */
 	protected boolean deleteMobile_LastReport(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaMobile_lastreport, null, null)>0;
 			}
			return false;
 		}

    /**
     * Clears the temporary last-report table.
     */
    protected boolean deleteMobile_LastReport_temp(){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaMobile_lastreport_temp, null, null)>0;
            }
        return false;
    }
 
 	
 	/**
 	 * Removes all notifications of every user and type, unlike the age- and user-filtered overload
 	 * above.
 	 */
 	protected boolean deleteNotifications(){
 		if (database != null)
 			if (database.isOpen())
 			{ 
					return database.delete(tablastatus_logNotification, null, null)>0;
 			}
		
		return false;
 	}
 	
 	// borra los datos de comando_script_net que se actualizaran
 	protected boolean deleteComandoScriptNet(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaComandoScriptNet, null, null)>0;
 			}
 		return false;
 		}
 	
 	/**
 	 * Clears all profile links; obtenerComandos is then left with only its -1 placeholder row.
 	 */
 	protected boolean deletePerfilComandoDetalle(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaPerfilComandoDetalle, null, null)>0;
 			}
 		return false;
 		}
 	
 	// borrar todos los datos de comandos
 	protected boolean deleteComandoNet(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaComandosNet, null, null)>0;
 			}
 		return false;
 		}
  	
 	/**
 	 * Removes all user-to-subfleet links, so the subfleet checks turn false and the per-user lists
 	 * come back empty.
 	 */
 	protected boolean deleteUser_Subfleet(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaUserSubfleet, null, null)>0;
 			}
 		return false;
 		}

    /* Borrar la tabla cargadora */
    protected boolean deleteCargadora(){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaCargadora, null, null)>0;
            }
        return false;
    }

    /* Borrar la tabla cargadora por mobileid */
    protected boolean deleteCargadora(String mobileid){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaCargadora, "mobileid=?", new String[] {String.valueOf(mobileid)})>0;

            }
        return false;
    }

    /* Borrar la tabla camion */
    protected boolean deleteCamion(){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaCamion, null, null)>0;
            }
        return false;
    }

    /* Borrar la tabla user_cargadora */
    protected boolean deleteUserCargadora(){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaUserCargadora, null, null)>0;
            }
        return false;
    }

    /* Borrar la tabla user_cargadora por userid, mobileid */
    protected boolean deleteUserCargadora(String userid, String mobileid){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaUserCargadora, "userid = ? and mobileid = ?", new String[] {String.valueOf(userid), String.valueOf(mobileid)})>0;
            }
        return false;
    }
    
    /* Borrar la tabla user_for_cargadora */
    protected boolean deleteUserForCargadora(){
        if (database != null)
            if (database.isOpen())
            {
                return database.delete(tablaUserForCargadora, null, null)>0;
            }
        return false;
    }

	/* Borrar la tabla razones_paro */
	protected boolean deleteRazonesParo(){
		if (database != null)
			if (database.isOpen())
			{
				return database.delete(tablaRazonesParo, null, null)>0;
			}
		return false;
	}

 	// borrar tabla MsgOutIP
 	protected boolean deleteMsgOutIP(){
 		if (database != null) 
 			if (database.isOpen()) 
 			{  
 				return database.delete(tablaMsgOutIP, null, null)>0;
 			}
 		return false;
 		}
 	
 	/**
 	 * True when status_log already holds a location row for this vehicle.
 	 */
 	protected boolean consultarMobile_Location(String mobileid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=mobileid;
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT mobileid AS _id from "+tablastatus_log+" where mobileid=?", parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	}
 	
 	/**
 	 * Adds one location row; obtenerUbicacion later joins it with the vehicle and its last report.
 	 */
 	protected boolean insertarMobileLocation(String mobileid, String dateGps, String dateServer, String longitud, String latitud, String altitud, String speed, String location){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobileid", mobileid);
		initialValues.put("speed", speed);
		initialValues.put("dategps", dateGps);
		initialValues.put("dateserver", dateServer);
		initialValues.put("longitude", longitud);
		initialValues.put("latitude", latitud);
		initialValues.put("altitude", altitud);
		initialValues.put("location", location);

	    return database.insert(tablastatus_log, null, initialValues)>0;
	}
 	
 	/**
 	 * The TimeDeatviveON argument is stored in the column TimeDetVehON, which is the name
 	 * obtenerResumenDia reads.
 	 */
 	protected boolean insertarResumenDia(String mobileid, String estado, String MaxSpeed, String SumDistTot, String TimeDetProd, String TimeDeatviveON, String TimeProd, String TimeRecoProd){
		ContentValues initialValues = new ContentValues();
		initialValues.put("mobileid", mobileid);
		initialValues.put("estado", estado);
		initialValues.put("MaxSpeed", MaxSpeed);
		initialValues.put("SumDistTot", SumDistTot);
		initialValues.put("TimeDetProd", TimeDetProd);
		initialValues.put("TimeDetVehON", TimeDeatviveON);
		initialValues.put("TimeProd", TimeProd);
		initialValues.put("TimeRecoProd", TimeRecoProd);

	    return database.insert(tablaResumenDia, null, initialValues)>0;
	}
 	
 	/**
 	 * Replaces the stored location of one vehicle; false when no location row exists for it.
 	 */
 	protected boolean actualizarMobileLocation(String mobileid, String dateGps, String dateServer, String longitud, String latitud, String altitud, String speed, String location){ 
 		ContentValues values = new ContentValues();
 		values.put("mobileid", mobileid);
 		values.put("speed", speed);
 		values.put("dategps", dateGps);
 		values.put("dateserver", dateServer);
 		values.put("longitude", longitud);
 		values.put("latitude", latitud);
 		values.put("altitude", altitud);
 		values.put("location", location);
		return database.update(tablastatus_log, values, "mobileid=?", new String[] {String.valueOf(mobileid)})>0;
	}
 	
 	
 //motorista
 	protected boolean consultarMotorista(String motoristaid){
 		if (database != null) 
 			if (database.isOpen()) 
 			{ 
 				estado=true;
 				String [] parametros = new String[1];
 				parametros[0]=motoristaid;
 	   			Cursor mCursor=null;
 				 
 	   				try {
 	    				mCursor = database.rawQuery( "SELECT motoristaid AS _id from "+tablaMotorista+" where motoristaid=?", parametros);
 						if (mCursor.getCount()==0) {
 							estado=false;
 						}
 						else
 						estado=true;
 	    					
 	    				} finally { 
 	    				if (mCursor != null) 
 	    					mCursor.close();
 	    				} 
 			} 
 		return estado; 
 	} 	
 	
 /**
  * Adds a driver tied to a vehicle; obtenerVelocidad left-joins this table on mobileid to show
  * driver name and phone.
  */
 protected boolean insertarMotorista(String motoristaid, String nombre, String telefono, String mobileid){
		ContentValues initialValues = new ContentValues();
		initialValues.put("motoristaid", motoristaid);
		initialValues.put("nombre", nombre);
		initialValues.put("telefono", telefono);
		initialValues.put("mobileid", mobileid);

	    return database.insert(tablaMotorista, null, initialValues)>0;
	}
 
 /**
  * Rewrites the driver's row, including its vehicle link, keyed by motoristaid.
  */
 protected boolean actualizarMotorista(String motoristaid, String nombre, String telefono, String mobileid){
		ContentValues values = new ContentValues();
		values.put("motoristaid", motoristaid);
		values.put("nombre", nombre);
		values.put("telefono", telefono);
		values.put("mobileid", mobileid);

	    return database.update(tablaMotorista, values, "motoristaid=?", new String[] {String.valueOf(motoristaid)})>0;
	}
 
 /**
  * Clears all driver rows; speed lists still show vehicles but with NULL driver fields.
  */
 protected boolean deleteMotoristas(){
		if (database != null) 
			if (database.isOpen()) 
			{  
				return database.delete(tablaMotorista, null, null)>0;
			}
		return false;
	}
 
 /**
  * Clears all stored locations.
  */
 protected boolean deleteLocation(){
		if (database != null) 
			if (database.isOpen()) 
			{  
				return database.delete(tablastatus_log, null, null)>0;
			}
		return false;
	}
 
 /**
  * Looks up a vehicle by plate and returns its stored location joined with its last-report image;
  * the two substr columns give just the time of the GPS and server stamps, and the full GPS date
  * is repeated last.
  */
 public Cursor obtenerUbicacion(String plate){ 
	 	String [] parametros = new String[1];
		parametros[0]=plate;
		StringBuilder sql = new StringBuilder();
      		sql.append("select sl.mobileid as _id, sl.speed, m.nombre, substr(sl.dategps, 12,12), substr(sl.dateserver, 12,12), sl.longitude, ");
      		sql.append("sl.latitude, m.plate, sl.location, ml.imagen, sl.dategps From status_log as sl inner join mobile as m on sl.mobileid=m.mobileid");
      		sql.append(" inner join mobile_lastreport as ml on m.mobileid=ml.mobileid");
      		sql.append(" where m.plate=?");
			return database.rawQuery(sql.toString(), parametros);
	}
 
 /**
  * Returns the day-summary figures stored for one vehicle, in the fixed column order listed.
  */
 public Cursor obtenerResumenDia(String mobileid){ 
	 	String [] parametros = new String[1];
		parametros[0]=mobileid;
		StringBuilder sql = new StringBuilder();
		sql.append("select MaxSpeed, SumDistTot, TimeRecoProd, TimeDetProd, TimeProd, TimeDetVehON, estado "); 
      		sql.append(" from "+tablaResumenDia+" where mobileid=?");
				
			return database.rawQuery(sql.toString(), parametros);
	} 
 

 /**
  * The argument is matched against notificationid. Type "1" returns subject, message and GPS date;
  * any other type joins with mobile for position, speed, icon and time parts. Both are ordered by
  * fechaIngreso, newest first.
  */
 public Cursor obtenerNoficacion(String mobileid, String typeNotificationID){ 
	 	String [] parametros = new String[1];
		parametros[0]=mobileid;
		if(typeNotificationID.equals("1")){
			StringBuilder sql = new StringBuilder();
			sql.append("select subject, message, date_gps ");
	      		sql.append("from "+tablastatus_logNotification+ " where notificationid=?");
	      		sql.append(" order by  fechaIngreso desc");
					
			return database.rawQuery(sql.toString(), parametros);
	      		
		}else{

			StringBuilder sql = new StringBuilder();

	      		sql.append("select sl.mobileid as _id, sl.speed, m.nombre, substr(sl.date_gps, 12,12), substr(sl.date_server, 12,12), sl.longitud, sl.latitud, sl.plate, sl.location,");
	      			sql.append(" sl.icon, sl.date_gps, sl.message");
	      		sql.append(" from "+tablastatus_logNotification+ " as sl");
	      		sql.append(" inner join mobile as m on sl.mobileid=m.mobileid where sl.notificationid=?");
	      		sql.append(" order by  sl.fechaIngreso desc");
				
				return database.rawQuery(sql.toString(), parametros);
		}
	}
 
 /**
  * Returns driver names taken from the vehicle table, leaving out '0'. DISTINCT covers id, name
  * and phone together, so a name can repeat when those differ. The cursor is closed before
  * returning, and an empty result gives a zero-length array instead of null.
  */
 public String[] obtenerMotoristas(){ 
			
 	Cursor mCursor=null;
	
			try {

				mCursor = database.rawQuery("select distinct motoristaid as _id, nomMotorista, telMotorista from "+tablaMobile+" where nomMotorista<>'0'", null);
				String [] resultado=null;
				if (mCursor.getCount()>0) {
					// The array is sized from the row count, so the loop below fills exactly one
					// slot per row.
					resultado = new String[mCursor.getCount()];

					int i=0;
					while (mCursor.moveToNext()) 
					{
						String _id=mCursor.getString(mCursor.getColumnIndex("nomMotorista"));
						resultado[i]=_id;
						i++;
						  	        
					} 
				}
				else
					resultado = new String[0]; 
				return resultado;
				 
			} finally { 
			if (mCursor != null) 
				mCursor.close();
			} 
		 
	} 
 
 /**
  * Returns the distinct driver ids stored under this exact driver name, or a zero-length array
  * when there are none; the cursor is closed in finally.
  */
 public String[] obtenerMotoristas(String nomMotorista){
 
 	  	String [] parametros = new String[1];
 		parametros[0]=nomMotorista;
	 
 	Cursor mCursor=null;


	try { 
		mCursor = database.rawQuery("select distinct motoristaid as _id, nomMotorista, telMotorista from "+tablaMobile+" where nomMotorista=?", parametros);
		String [] resultado=null;
		if (mCursor.getCount()>0) {
			resultado = new String[mCursor.getCount()];

			int i=0;
			while (mCursor.moveToNext())
			{
				String _id=mCursor.getString(mCursor.getColumnIndex("_id"));
				resultado[i]=_id;
				i++;
			}
		}
		else
			resultado = new String[0];
		return resultado;

	} finally { 
	if (mCursor != null) 
		mCursor.close();
	} 
 
 }

 /**
  * The argument is matched against the mobileid column, so it returns the driver fields stored on
  * that vehicle.
  */
 public Cursor obtenerMotoristasporid(String motoristaid){
	 	String [] parametros = new String[1];
		parametros[0]=motoristaid;
	 	return database.rawQuery("select  motoristaid as _id, nomMotorista, telMotorista from "+tablaMobile+" where mobileid=?", parametros);
 	}

 // Reporte	
 public boolean insertarReporte(String id, String mobileid, String statusid, String icon, String dategps, String estado, String longitud, String latitud, String speed, String location, String maxSpeed, String distance, String time){
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", id); 
		initialValues.put("mobileid", mobileid);
		initialValues.put("statusid", statusid);
		initialValues.put("icono", icon);
		initialValues.put("dategps", dategps);
		initialValues.put("estado", estado);
		initialValues.put("longitude", longitud);
		initialValues.put("latitude", latitud);
		initialValues.put("speed", speed);
		initialValues.put("location", location);
		initialValues.put("max_speed", maxSpeed);
		initialValues.put("distance", distance);
		initialValues.put("time", time);

	    return database.insert(tablaReporte, null, initialValues)>0;
	}
 
 /**
  * Clears every stored report; same return rule as the other full-table deletes.
  */
 public boolean deleteReporte(){
		
		if (database != null) 
			if (database.isOpen()) 
			{  
				return database.delete(tablaReporte, null, null)>0;
			}
		return false;
	}
 
 /**
  * Returns every report row of one vehicle in id order; the join with mobile leaves out rows whose
  * vehicle is not stored.
  */
 public Cursor obtenerReporteTop(String mobileid){
	 	String [] parametros = new String[1];
		parametros[0]=mobileid;
		
		StringBuilder sql = new StringBuilder();
		sql.append("select r.id as _id, r.mobileid, r.statusid, r.icono, r.dategps, "
				+ "r.estado, r.longitude, r.latitude, r.speed, r.location, "
				+ "r.max_speed, r.distance, r.time from "+tablaReporte+" as r");
		sql.append(" inner join mobile as m on r.mobileid=m.mobileid");
      	sql.append(" where r.mobileid=? order by r.id asc");
			return database.rawQuery(sql.toString(), parametros);
	}

	/**
	 * Same vehicle filter limited to statusid 2, with columns renamed (icono as icon, estado as
	 * status) so they can be read by those names.
	 */
	public Cursor obtenerReporteTopRutaDia(String mobileid){
	String [] parametros = new String[1];
		parametros[0]=mobileid;

	StringBuilder sql = new StringBuilder();
	sql.append("select r.id as id, r.mobileid as mobileid, r.statusid as statusid, r.icono as icon, r.dategps as dategps, "
                + "r.estado as status, r.longitude as longitude, r.latitude as latitude, r.speed as speed, r.location as location "
                + "from "+tablaReporte+" as r");
	sql.append(" inner join mobile as m on r.mobileid=m.mobileid");
	sql.append(" where r.mobileid=? AND r.statusid=2 order by r.id asc");
	return database.rawQuery(sql.toString(), parametros);
	}

	/**
	 * Same as obtenerReporteTopRutaDia but for statusid 1.
	 */
	public Cursor obtenerReporteTopRutaDiaResume(String mobileid){
		String [] parametros = new String[1];
		parametros[0]=mobileid;

		StringBuilder sql = new StringBuilder();
		sql.append("select r.id as id, r.mobileid as mobileid, r.statusid as statusid, r.icono as icon, r.dategps as dategps, "
				+ "r.estado as status, r.longitude as longitude, r.latitude as latitude, r.speed as speed, r.location as location "
				+ "from "+tablaReporte+" as r");
		sql.append(" inner join mobile as m on r.mobileid=m.mobileid");
		sql.append(" where r.mobileid=? AND r.statusid=1 order by r.id asc");
		return database.rawQuery(sql.toString(), parametros);
	}

	/**
	 * Returns only the coordinates of one report, and only when that report has statusid 1.
	 */
	public Cursor getReportByID(String id){
		String [] parametros = new String[1];
		parametros[0]=id;

		StringBuilder sql = new StringBuilder();
		sql.append("select r.longitude as longitude, r.latitude as latitude "
				+ "from "+tablaReporte+" as r");
		sql.append(" where r.id=? AND r.statusid=1");
		return database.rawQuery(sql.toString(), parametros);
	}

 /**
  * Returns one report of one vehicle; unlike the one-argument overload it adds the vehicle name
  * after location, which shifts max_speed, distance and time one position later.
  */
 public Cursor obtenerReporteTop(String mobileid, String id){
	 	String [] parametros = new String[2];
		parametros[0]=mobileid;
		parametros[1]=id;
		
		StringBuilder sql = new StringBuilder();
		sql.append("select r.id as _id,  r.mobileid, r.statusid, r.icono, r.dategps, "
				+ "r.estado, r.longitude, r.latitude, r.speed, r.location, m.nombre, "
				+ "r.max_speed, r.distance, r.time from "+tablaReporte+" as r");
		sql.append(" inner join mobile as m on r.mobileid=m.mobileid");
      	sql.append(" where r.mobileid=? and r.id=? order by r.id asc");
			return database.rawQuery(sql.toString(), parametros);
	}
 
 /**
  * Returns a single row whose only column, aliased _id, holds how many reports the vehicle has; it
  * is 0 when there are none.
  */
 public Cursor obtenerTotalRegReporte(String mobileid){
	 	String [] parametros = new String[1];
		parametros[0]=mobileid;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) as _id FROM ");
	    sql.append(tablaReporte+" ");  
	    sql.append("WHERE mobileid=?;");
			return database.rawQuery(sql.toString(), parametros);
	}
}
