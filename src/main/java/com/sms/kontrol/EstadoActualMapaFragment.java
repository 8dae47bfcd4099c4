/*
 * Shows the last known position of the selected vehicles on a Google Maps view and draws route
 * reports for one vehicle. At startup onMapReady calls sincronizar, which reads the selected
 * vehicles from the local database and hands them to setearAsincrona. setearAsincrona fires one
 * obtnerVehiculos request per vehicle; each response is stored through OperacionesDB and drawn by
 * mostrar_elemento through a ClusterManager. The shared counters progresoActualizacion and
 * total_vehiculos decide whether a drawing call clears the map, only adds a marker, or moves the
 * camera. Reports start in mostrar_reporte, which stores its parameters in fields;
 * obtnerReporteVehiculos, optionally preceded by obtnerTimezone, replaces the report rows and then
 * redraws markers and a polyline with crearReporteTop and crearRecorrido. Many methods share the
 * single cursor field, the markers list and markersMap, so each query replaces the previous
 * cursor.
 */
package com.sms.kontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.kontrol.extras.TutsPlusBottomSheetDialogFragment;
import com.sms.kontrol.tareas.DownLoadImage;
import com.sms.kontrol.tareas.ResultListener;
import com.sms.library.clsLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements ResultListener so that cargar_logo can register the fragment as the listener of a
 * DownLoadImage task; onResultsSucceeded has an empty body, so a finished download does not change
 * any marker already drawn.
 */
@SuppressLint("SimpleDateFormat")
@SuppressWarnings({
		"ResultOfMethodCallIgnored", "IntegerDivisionInFloatingPointContext", "CanBeFinal", "Convert2Lambda",
		"Convert2MethodRef", "ConstantConditions", "unused", "Anonymous2MethodRef"
})
public class EstadoActualMapaFragment extends Fragment implements ResultListener {

	// region Constantes
	private static final String BARRA = "/";
	private static final String DOS_PUNTOS = ":";
	private static final String CERO = "0";
	// Item positions match the switch in showMapTypeSelectorDialog: index 0 selects the normal map
	// and index 1 the satellite map.
	private static final CharSequence[] MAP_TYPE_ITEMS = {"Normal", "Satélite"};
	// endregion Constantes

	// region Atributos GoogleMap

	private GoogleMap googleMap;
	// Bounds builder shared across the calls of one refresh. mostrar_elemento recreates it when
	// num_regId is 0 and adds each vehicle to it, so the last call can fit the camera to every
	// vehicle drawn since. mostrar_elementos uses its own local builder instead.
	public LatLngBounds.Builder builder;
	MapView mMapView;
	// Recreated by setUpClusterer whenever the map is redrawn from scratch; mostrarMarcador adds
	// its markers here through addItems, so setUpClusterer must run before any vehicle marker is
	// added.
	ClusterManager<MyItem> mClusterManager;
	// Holds the same MyItem objects that addItems hands to the cluster manager; setUpClusterer
	// replaces it with an empty list.
	List myClusterItems;

	// endregion Atributos GoogleMap

	// region Atributos de Objetos de la clase y clases Usuario
	private OperacionesDB db;
	// This field is named Log and is a clsLog, so inside this class Log.appendLog writes the app's
	// log file; the platform logger is reached as android.util.Log in full.
	clsLog Log = new clsLog();
	// Shared by most methods below; each query assigns a new cursor here, and onDestroy closes
	// whichever cursor was assigned last.
	Cursor cursor;
	// Every caught stack trace is printed into this writer and it is never reset, so each
	// appendLog call passes along all traces gathered since the fragment was created.
	StringWriter errors = new StringWriter();
	Funciones funcion;
	SharedPreferences pref;
	// Reference to this fragment handed to each bottom sheet through setFragmentMapa, used where
	// an anonymous class would otherwise shadow this.
	EstadoActualMapaFragment yo;
	// Extras of the host activity's intent, read in onMapReady; the speed-excess paths later read
	// the fields fecha, longitude, latitude, velocidad, location and image from it.
	Bundle bundle;
	BottomSheetDialogFragment bottomSheetDialogFragment;
	ProgressBar progressBar;
	// Filled from the datosUsuario preferences in onCreate; iduser goes into every web service
	// request, and URLRes is the base used by TareaWSInsertar.
	String iduser = "", URL="", URLRes="";

	// Number of vehicles handled in the current refresh. setearAsincrona resets it to 0. The
	// response handlers increment it and compare it with 1 and with total_vehiculos to choose the
	// mostrar_elemento mode. A value other than 0 also lets a marker or report open the bottom
	// sheet.
	int progresoActualizacion = 0;
	ArrayList<Marker> markers = new ArrayList<Marker>();
	// Associates each report marker drawn by mostrarRecorrido with its record id and vehicle id;
	// the info window adapter reads it to configure the bottom sheet, and obtnerReporteVehiculos
	// clears it together with the map.
	private final Map<Marker, ExtraDataObj> markersMap = new HashMap<>();

	Funciones funciones;

	// Number of vehicles expected in the current refresh. setearAsincrona sets it to the list
	// size, and the handlers that redraw every vehicle reset it to the number of selected rows.
	int total_vehiculos;


	// These four fields keep the arguments of the last sincronizar call, so the connection-error
	// banner's retry button can repeat that exact refresh.
	Boolean actualizarInidivualMostrarTodosWifiOff;
	Boolean flagExcVelocidadPWifiOff;
	String idMovilPWifiOff;
	Boolean mostrarNoSincronizarWifiOff;

	// When true, the vehicle data comes from the intent extras and is read from and written to the
	// _temp last-report table instead of the regular one; sincronizar sets it and also passes it
	// to the host activity.
	Boolean flagExcVelocidad;

	LinearLayout notificacion_error_conexion, iv_wifi_off;
	TextView  notificacion_error_conexion_texto_detalle;

	// Current report type, one of the TIPO_REP_ codes. It decides whether the info window parses
	// the snippet and returns a custom view, and it is passed to every bottom sheet.
	int tipoReporte = 0;

	// Set by sincronizar when a single vehicle is requested without centering; the first response
	// handler that sees it draws that vehicle through the counting path and resets it to false.
	Boolean mostrarIndividual = false;


	// menuTipReport, RepFecha, SHoraIn, SHoraFin and RepParadas are written by mostrar_reporte and
	// read later by the asynchronous obtnerReporteVehiculos, so they hold the parameters of the
	// latest report request.
	String menuTipReport;
	String RepFecha;
	// Passed as the stop parameter by getFechaCalendarioparaParadas; a non-empty value in
	// RepParadas together with a date sends obtnerReporteVehiculos to the stops request.
	String repoortePorParadas = "2";
	String SHoraIn;
	String SHoraFin;
	String RepParadas;
	// Created and shown by mostrar_reporte and not cancelable, so every success and failure path
	// of the report callbacks must dismiss it, directly or through Funciones.avisarFallo.
	private ProgressDialog DialogoProgreso;
	final int TAB_CONSULTA = 0;
	final int TAB_INFO = 1;
	final int TAB_MAPA = 2;
	// "1" for stop reports and "0" otherwise; crearReporteTop picks the stop icons for "1", and
	// crearRecorrido draws the polyline only for "0".
	String iconPorParada = "0";

	Dialog customDialog = null, customDialog2 = null;


	String Fecha;
	// Report kind last requested, also stored under the preference key Report; the info window
	// hides the speed row when it equals TIPO_REP_DE_PARADAS. The date-range request stores the
	// literal 3.
	int Report = 0;
	// Read from preferences; onCreate turns it into the baseServidor suffix.
	int plataforma = 1;
	String switchValor = "";

	// These values are taken once, when the fragment instance is built, so the pickers in
	// createCustomDialog open on that moment's date and time rather than on the current one.
	public final Calendar c = Calendar.getInstance();
	final int mes = c.get(Calendar.MONTH);
	final int dia = c.get(Calendar.DAY_OF_MONTH);
	final int anio = c.get(Calendar.YEAR);
	final int hora = c.get(Calendar.HOUR_OF_DAY);
	final int minuto = c.get(Calendar.MINUTE);
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSegundo;
	// endregion Atributos de Objetos de la clase y clases Usuario

	// region  Reporte nuevos atributos
	final int TIPO_REP_20_ULTIMAS = 0;
	final int TIPO_REP_ULTIMO_KM = 1;
	final int TIPO_REP_RUTA_DIA = 2;
	final int TIPO_REP_DE_PARADAS = 4;
	final int TIPO_REP_TOTALIZADORES = 5;
	// endregion Reporte nuevos atributos

	String baseServidor = "";

	// region Datos MKontrol

	String ResultTimezone="";
	String mobileid= "0";
	// Position of the individually refreshed vehicle; obtnerVehiculos fills it and the last
	// drawing call zooms to it when actualizarInidivualMostrarTodos is true.
	String latitudIndividual = "";
	String longitudIndividual = "";

	// Written field by field by obtnerVehiculos for each JSON object; responses for different
	// vehicles overwrite them, so they hold whichever vehicle was processed last.
	String estado= "";
	String fechagps= "";
	String fechaserver= "";
	String longitud= "";
	String altitude= "";
	String velocidad= "";
	String heading= "";
	String iodata= "";
	String odometer= "";
	String location= "";
	String ignition= "";
	String image= "";
	String timezone= "";
	String sensoresTemperatura= "";


	String Resultado;
	String mensaje;

	// endregion Datos MKontrol

	/**Llama al servicio web KontrolA005 para obtener los ultimos datos de un vehiculo según el ID pasado o todos los vehículos (idcliente)*/
	private class TareaWSInsertar extends AsyncTask<String,Integer,Boolean>
	{
		// region Atributos de TareaWSInsertar
		String strResultado;
		Boolean actualizarInidivualMostrarTodos;
		/**
		 * Set only when the request throws; onPostExecute checks it after the null test, so it
		 * matters only when strResultado already held a value.
		 */
		Boolean errorDoInBg = false;
		String idMovil = "";
		/**
		 * Shadows the fragment's field of the same name; only this task's copy decides whether
		 * doInBackground skips the request.
		 */
		Boolean flagExcVelocidad = false;
		/**
		 * Unboxed in doInBackground, so it must be set through its setter before execute,
		 * otherwise the unboxing throws.
		 */
		Boolean mostrarNoSincronizar;

		// endregion Atributos de TareaWSInsertar

		// region Setters and Getters TareaWSInsertar
		public String getIdMovil() {
			return idMovil;
		}

		public void setIdMovil(String idMovil) {
			this.idMovil = idMovil;
		}

		public Boolean getActualizarInidivualMostrarTodos() {
			return actualizarInidivualMostrarTodos;
		}

		public void setActualizarInidivualMostrarTodos(Boolean actualizarInidivualMostrarTodos) {
			this.actualizarInidivualMostrarTodos = actualizarInidivualMostrarTodos;
		}

		public Boolean getFlagExcVelocidad() {
			return flagExcVelocidad;
		}

		public void setFlagExcVelocidad(Boolean flagExcVelocidad) {
			this.flagExcVelocidad = flagExcVelocidad;
		}
		public Boolean getMostrarNoSincronizar() {
			return mostrarNoSincronizar;
		}

		public void setMostrarNoSincronizar(Boolean mostrarNoSincronizar) {
			this.mostrarNoSincronizar = mostrarNoSincronizar;
		}

		public String getStrResultado() {
			return strResultado;
		}

		public void setStrResultado(String strResultado) {
			this.strResultado = strResultado;
		}
		// endregion Setters and Getters TareaWSInsertar

		/**Obtiene desde un servicio Web, los últimos datos del vehículo seleccionado y lo guarda en la base
		 * de datos SQLite*/
		protected Boolean doInBackground(String... params)
		{
			// Every path returns true, so onPostExecute tells the outcomes apart through
			// strResultado and errorDoInBg.
			Boolean resul= true;
			// When no sync is wanted, no request is made; the placeholder result still contains
			// the separator, so onPostExecute takes the data branch and reads the stored position
			// instead.
			if(!mostrarNoSincronizar){
				try{
					// In speed-excess mode the vehicle data comes from the intent extras, so the
					// request is skipped and onPostExecute builds the row from the bundle.
					if(flagExcVelocidad){
						strResultado = "¥";
					}else{
						// The query string concatenates URLRes, the service name, the user id and
						// the vehicle id with the ¤ and ¥ separator characters.
						strResultado = ConectionWSRes.InvocarWSRes(URLRes+"/api/Servicio?strDatosConsulta=KontrolA005¤"+iduser+"¥"+idMovil);
					}
				}catch(Exception e){
					// strResultado is not assigned on failure, so it keeps its previous value; on
					// the first run that is null and onPostExecute shows the connection banner.
					errorDoInBg = true;
					e.printStackTrace(new PrintWriter(errors));
					Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
				}
			}else{
				strResultado = "¥";
			}


			return resul;
		}

		@Override
		@SuppressLint({"Range", "SetTextI18n", "UseCompatLoadingForDrawables"})
		protected void	onPostExecute(Boolean result){

			// Local idMovil, lat and lng shadow the task and fragment fields; lat and lng stay
			// empty unless actualizarInidivualMostrarTodos is true.
			String idMovil = "0";
			String lat = "";
			String lng = "";
			if (result)
			{
				if (strResultado==null)
				{
					notificacion_error_conexion.setVisibility(View.VISIBLE);
				}
				else if (!errorDoInBg)
				{
					// Any text containing the separator is treated as data; anything else is
					// either the -400 code, which shows the connection banner, or a toast saying
					// there are no records.
					if (strResultado.contains("¥"))
					{
						if(!mostrarNoSincronizar){
							if(flagExcVelocidad){
								idMovil = getIdMovil();
								String fechagps = bundle.getString("fecha");
								String longitudeTemp = bundle.getString("longitude");
								String latitudeTemp = bundle.getString("latitude");
								String velocidadTemp = bundle.getString("velocidad");
								// Drops the last four characters of the speed text, so a value of
								// length n keeps its first n-4 characters, and a value shorter
								// than four characters throws.
								velocidadTemp = velocidadTemp.substring(0, velocidadTemp.length()-4);
								String locationTemp = bundle.getString("location");
								String iconTemp = bundle.getString("image");
								// Upsert: consultar reports whether the vehicle already has a row,
								// and the code then updates that row or inserts a new one.
								if(db.consultarMobile_lastReport_temp(idMovil)){
									db.actualizarMobile_lastReport_temp(idMovil, "Exceso de velocidad", fechagps, "",
											longitudeTemp, latitudeTemp, "", velocidadTemp, "",
											"", "", locationTemp, "", iconTemp, "", "");
								}else{
									db.insertarMobile_lastReport_temp(idMovil, "Exceso de velocidad", fechagps, "",
											longitudeTemp, latitudeTemp, "", velocidadTemp, "",
											"", "", locationTemp, "", iconTemp, "", "");
								}

							}else{
								// Records are separated by ¥ and fields by ¤. The loop starts at 1
								// because the text before the first separator is not a record.
								// Each record must have at least 16 fields, or indexing throws.
								String [] campos_totales = strResultado.split("¥");
								//Asigna las 16 columnas de los registros obtenidos
								for (int i = 1; i< campos_totales.length ; i++)
								{
									String []campos = campos_totales[i].split("¤");

									idMovil = campos[0];
									String n_estado = campos[1];
									String fechaGPS= campos[2];
									String fechaServidor= campos[3];
									String longitud= campos[4];
									// When the vehicle is to be centered, lat and lng keep the
									// coordinates of the last record in the response.
									if(actualizarInidivualMostrarTodos){
										lng = longitud;
									}
									String latitude= campos[5];
									if(actualizarInidivualMostrarTodos){
										lat = latitude;
									}
									String altitude= campos[6];
									String speed= campos[7];
									String heading= campos[8];
									String iodata= campos[9];
									String odometer= campos[10];
									String location= campos[11];
									String ignition= campos[12];
									String image= campos[13];
									String ultimoKM= campos[14];
									String sensoresTemperatura = campos[15];
									if(db.consultarMobile_lastReport(idMovil)){
										db.actualizarMobile_lastReport(idMovil, n_estado, fechaGPS, fechaServidor, longitud, latitude, altitude, speed, heading, iodata, odometer, location, ignition, image, ultimoKM, sensoresTemperatura);
									}else{
										db.insertarMobile_lastReport(idMovil, n_estado, fechaGPS, fechaServidor, longitud, latitude, altitude, speed, heading, iodata, odometer, location, ignition, image, ultimoKM, sensoresTemperatura);
									}
								}
							}
						}else{
							// Without a sync, the stored row supplies the position; columns 5 and
							// 6 of obtenerMobile_lastReport are longitude and latitude.
							if(actualizarInidivualMostrarTodos){
								cursor = db.obtenerMobile_lastReport(getIdMovil());
								if(cursor.moveToFirst())
								{
									lng = cursor.getString(5);
									lat = cursor.getString(6);
								}
							}
						}
					}
					else{
						if (strResultado.equals("-400"))
						{
							notificacion_error_conexion.setVisibility(View.VISIBLE);
						}
						else
							{
								Toast.makeText(getContext(),"No hay registros del móvil. Ir al menú princinpal y sincronizar.", Toast.LENGTH_LONG).show();
							}
					}
				}
				else {
					Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error inesperado. Para más detalle verificar el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
				}

				// The response can arrive after the fragment is detached, so drawing is skipped
				// when there is no context.
				if(getContext() != null){
					// Either one vehicle is counted and drawn, or every selected vehicle is
					// redrawn from the database in the loop below.
					if((!actualizarInidivualMostrarTodos && !mostrarNoSincronizar) || mostrarIndividual){
						if(mostrarIndividual){
							idMovil = getIdMovil();
							mostrarIndividual = false;
						}
						// The count picks the drawing mode. With 3 vehicles the calls arrive as
						// progress 1 (mode 0, clear and start bounds), 2 (mode -1, add only) and 3
						// (mode 1, fit camera). With a single vehicle progress 1 always takes mode
						// 0.
						progresoActualizacion++;
						progressBar.setProgress(progresoActualizacion);
						if(progresoActualizacion == 1){
							mostrar_elemento(idMovil, 0, false, "", "");
						}else if(progresoActualizacion == total_vehiculos){
							progressBar.setVisibility(View.GONE);
							mostrar_elemento(idMovil, 1, false, "", "");
						}else{
							mostrar_elemento(idMovil, -1, false, "", "");
						}
					}else{
						// Redraws every selected vehicle. total_vehiculos is reset to the row
						// count, and progress keeps counting from its current value.
						Cursor cursor = db.obtenerEstadoActualMovilSeleccionado("");
						total_vehiculos = cursor.getCount();
						try{
							if (cursor.moveToFirst()){
								do{
									String mobId = cursor.getString(0);
									progresoActualizacion++;
									progressBar.setProgress(progresoActualizacion);
									if(progresoActualizacion == 1){
										mostrar_elemento(mobId, 0, false, "", "");
									}else if(progresoActualizacion == total_vehiculos){
										progressBar.setVisibility(View.GONE);
										// On the last vehicle the camera zooms to the refreshed
										// vehicle when centering was asked; with
										// mostrarNoSincronizar it fits all vehicles; otherwise the
										// last vehicle is not drawn.
										if(actualizarInidivualMostrarTodos)
										{
											mostrar_elemento(mobId, 1, true, lat, lng);
										}
										else if(mostrarNoSincronizar)
										{
											mostrar_elemento(mobId, 1, false, "", "");
										}
									}else{
										mostrar_elemento(mobId, -1, false, "", "");
									}
								}
								while(cursor.moveToNext());
							}
						}finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		}
	}

	// Fragments need a public no-argument constructor so the framework can recreate them.
	public EstadoActualMapaFragment() {
	}


	// region Métodos de incializadoros
	@Override
	public void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		try {
			// The database opened here stays open until onDestroy closes it; every query in the
			// fragment goes through it.
			db = new OperacionesDB(getContext());
			db.open();
			// Each preference falls back to the field's current value when the key is missing, so
			// a missing userid leaves iduser as an empty string.
			pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
			// Pasa el valor de iduser a la variable
			iduser = pref.getString("userid", iduser);
			URL = pref.getString("URL", URL);
			URLRes = pref.getString("URLRes", URLRes);
			plataforma = pref.getInt("plataforma", plataforma);
			funciones = new Funciones();
			yo = this;


			flagExcVelocidad = false;
			funcion = new Funciones();
			// plataforma 1 gives suffix B, 2 gives BT, and any other value, including the default
			// when the key is missing, gives K.
			if(plataforma == 1){
				baseServidor = "B";
			}else if(plataforma == 2){
				baseServidor = "BT";
			}else
				{
					baseServidor = "K";
				}
		} catch (Exception e) {
			// A failure part way through leaves the fields already set; fields assigned later keep
			// their initial values.
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error al iniciar el módulo de Mapa. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
		}
	}
// endregion Métodos de incializadoros

	// region Métodos de ciclos del fragment
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	public void onResume() {
		super.onResume();
		// MapView needs the host's lifecycle events forwarded to it; onCreateView also calls
		// onResume once right after creating the view.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database and the cursor last stored in the shared field; cursors assigned
		// earlier were replaced, not closed, unless their own method closed them.
		mMapView.onDestroy();
		if(db != null){
			db.close();
		}
		if(cursor != null)
		{
			cursor.close();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	// endregion Métodos de ciclos del fragment

	// region Métodos para Crear el fragment
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_estado_actual_mapa, container, false);
		try {
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

			notificacion_error_conexion = (LinearLayout) rootView.findViewById(R.id.notificacion_error_conexion);
			notificacion_error_conexion_texto_detalle = (TextView) rootView.findViewById(R.id.notificacion_error_conexion_texto_detalle);

			iv_wifi_off = (LinearLayout) rootView.findViewById(R.id.iv_wifi_off);
			// Retries the refresh with the arguments that sincronizar saved on its last call.
			iv_wifi_off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sincronizar(idMovilPWifiOff, actualizarInidivualMostrarTodosWifiOff, flagExcVelocidadPWifiOff, mostrarNoSincronizarWifiOff, true);
				}
			});
			mMapView = rootView.findViewById(R.id.mapView);

			// onCreate must get the saved state before anything else uses the view. onResume is
			// called at once so the map renders inside the fragment. MapsInitializer prepares
			// BitmapDescriptorFactory before markers are built.
			mMapView.onCreate(savedInstanceState);
			mMapView.onResume();
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}

		// All map setup runs in this callback; methods that use googleMap check it for null
		// because they can run before the map is ready.
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap mMap)
			{
				try
				{
					googleMap = mMap;

					// Turning on the location layer needs location permission; without it the call
					// throws SecurityException, which the catch below logs, and the rest of the
					// setup is skipped.
					googleMap.setMyLocationEnabled(true);

					googleMap.getUiSettings().setRotateGesturesEnabled(false); // para que no se pueda rotar el mapa de google con los dos dedos

					// getInfoWindow returns null, so the map keeps its default frame and asks
					// getInfoContents for the inner view.
					googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						@Override
						public View getInfoWindow(Marker arg0)
						{
							return null;
						}

						@Override
						public View getInfoContents(Marker marker)
						{
							View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_estadoactual, null);

							// Only the route, last-kilometre and last-20 reports parse the snippet
							// and return this custom view.
							if (tipoReporte == TIPO_REP_RUTA_DIA || tipoReporte == TIPO_REP_ULTIMO_KM || tipoReporte == TIPO_REP_20_ULTIMAS) {
								final String title = marker.getTitle();
								TextView tvTitle = ((TextView) v.findViewById(R.id.place_title));
								tvTitle.setText(title);

								// Snippets are text segments each followed by a tag %1# to %6#;
								// each substring takes the text between two consecutive tags. For
								// example "A%1#B%2#C%3#" yields B between %1# and %2#.
								String str = marker.getSnippet();
								if (str != null)
								{
									str.substring(0, str.indexOf("%1#"));
									String velocidad = str.substring(str.indexOf("%1#") + 3, str.indexOf("%2#"));
									String location = str.substring(str.indexOf("%2#") + 3, str.indexOf("%3#"));
									String fecha = str.substring(str.indexOf("%3#") + 3, str.indexOf("%4#"));
									String fecha_server = str.substring(str.indexOf("%4#") + 3, str.indexOf("%5#"));
									// The segment between %5# and %6# is the vehicle id in
									// snippets built by mostrarRecorrido and mostrar_elemento, and
									// it is passed to obtenerTotalRegReporte.
									String idRecorrido = str.substring(str.indexOf("%5#") + 3, str.indexOf("%6#"));


									cursor = db.obtenerTotalRegReporte(idRecorrido);

									String idVerificar = "";
									// The loop keeps column 0 of the last row, so idVerificar ends
									// empty when there are no rows.
									if(cursor.moveToFirst()){
										do{
											idVerificar = cursor.getString(0);
										}
										while(cursor.moveToNext());
									}

									if(title.equals(idVerificar)){
										tvTitle.setText(title + "\nInicio de recorrido");
									}else if( title.equals("1")){
										tvTitle.setText(title + "\nFin de recorrido");
									}else{
										tvTitle.setText(title);
									}

									TextView tvEvento = ((TextView) v.findViewById(R.id.place_evento));
									tvEvento.setVisibility(View.GONE);

									TextView tvVelocidad = ((TextView) v.findViewById(R.id.place_velocidad));
									LinearLayout llVelocidad = ((LinearLayout) v.findViewById(R.id.LinerLayoutVelocidad));
									// Stop reports hide the whole speed row; for other reports an
									// empty speed hides it too.
									if (Report == TIPO_REP_DE_PARADAS) {
										llVelocidad.setVisibility(View.GONE); // Ocultar la velocidad
									} else {
										if (!velocidad.equals("")) {
											tvVelocidad.setText(tvVelocidad.getText().toString() + " " + velocidad + " " + getString(R.string.medida_dis_km_h));
										} else {
											llVelocidad.setVisibility(View.GONE);
										}
									}

									TextView tvUbicacion = ((TextView) v.findViewById(R.id.place_ubicacion));
									LinearLayout llUbicacion = ((LinearLayout) v.findViewById(R.id.LinerLoyoutUbicacion));
									if (!location.equals("")) {
										// Literal NULL or null text from the server is replaced by
										// the no-address string before display.
										if(tvUbicacion == null || location.equals("NULL") || location.equals("null")){
											location = getText(R.string.str_sin_direccion).toString();
										}
										tvUbicacion.setText(tvUbicacion.getText().toString() + " " + location);
									} else {
										llUbicacion.setVisibility(View.GONE);
									}


									TextView tvFechaGps = ((TextView) v.findViewById(R.id.place_fecha));
									LinearLayout llFechaGps = ((LinearLayout) v.findViewById(R.id.LinerLoutFechagps));
									if (!fecha.equals("")) {
										tvFechaGps.setText(tvFechaGps.getText().toString() + " " + fecha);
									} else {
										llFechaGps.setVisibility(View.GONE);
									}

									TextView tvFechaServer = ((TextView) v.findViewById(R.id.place_fecha_server));
									LinearLayout llFechaServer = ((LinearLayout) v.findViewById(R.id.TableRowFechaSer));
									if (!fecha_server.equals("")) {
										tvFechaServer.setText(tvFechaServer.getText().toString() + " " + fecha_server);
									} else {
										llFechaServer.setVisibility(View.GONE);
									}
								}
							}

							// Only markers added by mostrarRecorrido have an entry here. The
							// bottom sheet is rebuilt and shown every time the map asks for the
							// info contents, using that marker's vehicle and record id.
							ExtraDataObj extraData = markersMap.get(marker);
							// Instantiate the class so we can create our modal bottom sheet
							bottomSheetDialogFragment = new TutsPlusBottomSheetDialogFragment();

							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setMobileid(extraData.getMobileid());
							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFragmentMapa(yo);
							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagReporte(true);
							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setCodigoRecorrido(extraData.getId());
							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setTipoReporte(tipoReporte);
							((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagExcVelocidad(flagExcVelocidad);
							// Show our modal bottom sheet
							bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

							// Returning null for other report types makes the map draw its default
							// contents.
							if (tipoReporte == TIPO_REP_RUTA_DIA || tipoReporte == TIPO_REP_ULTIMO_KM || tipoReporte == TIPO_REP_20_ULTIMAS) {
								return v;
							}else{
								return null;
							}
						}

					});

					googleMap.getUiSettings().setMapToolbarEnabled(false);

					// Without this the options menu with the map type and traffic items would not
					// be built.
					setHasOptionsMenu(true);
					// Extras with idMovil start speed-excess mode for that vehicle. Extras without
					// it refresh every selected vehicle. Without extras a refresh runs only when
					// the last tab stored in preferences was the query tab.
					bundle = getActivity().getIntent().getExtras();
					if (bundle != null)
					{
						String idcliente = bundle.getString("idMovil");
						if(idcliente == null){
							sincronizar("", false, false, false,true);
						}else{
							sincronizar(idcliente, false, true, false,true);
						}
					}
					else {
						if(pref.getInt("lastTab", -1) == TAB_CONSULTA){
							sincronizar("", false, false, false,true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace(new PrintWriter(errors));
					Toast.makeText(getActivity(), getString(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();

					Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
				}
			}
		});

		//  Evitar que se pueda interactuar con el Android por debajo del bootom sheet (Nomralmente sucede al minimizarlo y pasarlo a COllapsed)
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();
				// Returning true consumes every touch on the root view, so no touch reaches the
				// views beneath the fragment.
				return true;
			}
		});


		return rootView;
	}

// endregion Métodos para Crear el fragment

	// region Métodos del cargar los iconos y etiquetas de los markers
	/**
	 * Pinta en el mapa los marcadores de los móviles seleccionados, excepto el indicado por idcliente.
	 *
	 * @param PosicArray Si es verdadero, la cámara se ajusta para mostrar todos los marcadores.
	 * @param idcliente  Móvil que no se pinta.
	 */
	@SuppressLint({"Range", "SetTextI18n", "UseCompatLoadingForDrawables"})
	public void mostrar_elementos(boolean PosicArray, String idcliente )
	{

		if(googleMap != null){
			try
			{
				// Obtener todos los últimos datos de los móviles
				setUpClusterer(googleMap);
				// Column layout of this query: 0 vehicle id, 1 GPS date, 2 location, 3 event, 4
				// speed, 5 longitude, 6 latitude, 7 server date, 8 icon, 11 SERVSAT, 15 label
				// shown on the marker.
				cursor = db.obtenerMobile_lastReport_selected();
				String idMobile= "";
				String TIT="";
				String EVE="";
				String VEL="";
				String UBI="";
				String SERVSAT="";

				String lat = "";
				String lng = "";
				String recurso_marker;
				String fecha = "";
				String dateserver = "";
				List<LatLng> points = new ArrayList<>();
				LatLngBounds.Builder builder = new LatLngBounds.Builder(); // Para cambiar la cámara para ver todos los móviles (Esta linea crea para cada vez que se vaya a utilizar)
				if (cursor.moveToFirst())
				{
					do{
						// TODOS LOS MÓVILES
						idMobile = cursor.getString(0);
						fecha = cursor.getString(1);
						UBI = cursor.getString(2);
						EVE = cursor.getString(3);
						VEL = cursor.getString(4);
						lng = cursor.getString(5);
						lat = cursor.getString(6);
						dateserver = cursor.getString(7);
						recurso_marker = cursor.getString(8);
						SERVSAT = cursor.getString(11);
						TIT = cursor.getString(15);
						if(!idcliente.equals(idMobile)){
							// The snippet is event, speed, location, GPS date, server date and
							// vehicle id, each followed by its tag; the info window and the
							// cluster item click listener cut it apart with the same tags.
							mostrarMarcador(Double.parseDouble(lat), Double.parseDouble(lng), recurso_marker, TIT, false, "Información", EVE+ "%1#"+VEL+ "%2#"+UBI+ "%3#"+fecha+"%4#"+dateserver+"%5#"+idMobile+"%6#", false);

							points.add(new LatLng(Double.parseDouble(lat),Double.parseDouble(lng)));
							builder.include(new LatLng(Double.parseDouble(lat),Double.parseDouble(lng)));

						}
					}
					while(cursor.moveToNext());
					// Items added through addItems only appear on the map after cluster() runs, so
					// it is called once after the loop.
					mClusterManager.cluster();

					LatLngBounds bounds = null;
					// builder.build() throws when no point was included, as happens when the only
					// row is the excluded vehicle, so the build is skipped for one-row results.
					if (cursor.getCount() != 1) {
						bounds = builder.build();
					}

					if(PosicArray){
						// The 200 pixel padding keeps the outermost markers away from the screen
						// edges.
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
						googleMap.moveCamera(cu);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(new PrintWriter(errors));
				Toast.makeText(getActivity(),getString(R.string.error_mostrar_elemento)+ "mkontrol_log.txt",Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
			}
		}

	}

	// num_regId 0 starts a redraw: it clears the map, makes a new cluster manager and starts the
	// bounds. -1 adds a marker without moving the camera. 1 adds the last marker and moves the
	// camera. Callers pass 0 first, because the builder and cluster manager it creates are used by
	// every mode.
	@SuppressLint({"NewApi", "Range", "UseCompatLoadingForDrawables", "DefaultLocale", "BatteryLife"})
	public void mostrar_elemento(String idcliente, int num_regId, boolean PosicArray, String latitudOp, String longitudOp)
	{
		if(googleMap != null)
		{
			try {
				CameraUpdate cu;
				if(num_regId == 0){
					googleMap.clear();
					setUpClusterer(googleMap);
					builder = new LatLngBounds.Builder();
				}

				// Speed-excess mode reads the _temp table written from the intent extras;
				// otherwise the regular last-report row is read.
				if(flagExcVelocidad){
					cursor = db.obtenerMobile_lastReport_temp(idcliente);
				}else{
					// Obtener últimos datos del móvil seleccionado
					cursor = db.obtenerMobile_lastReport(idcliente);
				}
				String recurso_marker;
				String TIT="";
				String EVE="";
				String VEL="";
				String UBI="";
				String fecha = "";
				String fechaServer = "";
				String SERVSAT="";
				String lat = "";
				String lng = "";
				if (cursor.moveToFirst())
				{
					do
					{
						//DATOS
						UBI = cursor.getString(2);
						EVE = cursor.getString(3);
						fechaServer = cursor.getString(7);
						SERVSAT = cursor.getString(11);
						TIT = cursor.getString(15);
						fecha = cursor.getString(1);
						lng = cursor.getString(5);
						lat = cursor.getString(6);
						recurso_marker = cursor.getString(8);
						VEL= cursor.getString(4);
						mostrarMarcador(Double.parseDouble(lat), Double.parseDouble(lng), recurso_marker, TIT, false, "Información", EVE+ "%1#"+VEL+ "%2#"+UBI+ "%3#"+fecha+"%4#"+fechaServer+"%5#"+idcliente+"%6#", false);
						// Accumulates into the field builder, so bounds built on the last call
						// cover every vehicle since the mode-0 call.
						builder.include(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
					}
					while(cursor.moveToNext());
					mClusterManager.cluster();

					LatLngBounds bounds = builder.build();
					// A first vehicle that is also the only one gets zoom 16 and hides the
					// progress bar. The first of several gets zoom 5 on itself. The last call
					// zooms to 16 on the given coordinates when PosicArray is true, or fits all
					// bounds with a 200 pixel padding otherwise.
					if (num_regId == 0 && progresoActualizacion == total_vehiculos) {
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), (float) 16));
						progressBar.setVisibility(View.GONE);
					}else if (num_regId == 0){
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), (float) 5));
					}else if(num_regId == 1){
						if(PosicArray){
							googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(latitudOp), Double.parseDouble(longitudOp)), (float) 16));
						}else{
							cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
							googleMap.moveCamera(cu);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(new PrintWriter(errors));
				Toast.makeText(getActivity(),getString(R.string.error_mostrar_elemento) + "mkontrol_log.txt",Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
			}
		}
	}

	@SuppressLint({"DefaultLocale", "SetTextI18n"})
	public static Bitmap createDrawableFromView( Context context, View view)
	{
		// Renders the view offscreen: it is measured and laid out with the display size, then
		// drawn onto an ARGB_8888 bitmap of its measured size. Any exception is swallowed and null
		// is returned.
		Bitmap bitmap = null;
		try{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.buildDrawingCache();
			bitmap = Bitmap.createBitmap( view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas); } catch(Exception e){
		}
		return bitmap;
	}

	public static LatLng centroid(List<LatLng> points)
	{
		// Plain arithmetic mean of latitudes and longitudes; for (0,0) and (2,4) the result is
		// (1,2). An empty list divides 0 by 0 and yields NaN for both coordinates.
		double[] centUCAr = new double[2];
		centUCAr[0] = 0;
		centUCAr[1] = 0;
		for(int i = 0; i<points.size(); i++)
		{
			centUCAr[0]+=points.get(i).latitude;
			centUCAr[1]+=points.get(i).longitude;
		}
		centUCAr[0] = centUCAr[0]/points.size();
		centUCAr[1] = centUCAr[1]/points.size();

		return new LatLng(centUCAr[0], centUCAr[1]);
	}

	// endregion Métodos del cargar los iconos y etiquetas de los markers

	// region Métodos del cargar los reportes

	// region Crear customDialog para Obtener reporter por horas con fecha actual y su dia
	public AlertDialog createCustomDialog(final String mobileid) {
		// Builds a non-cancelable dialog to pick a date and a start and end hour, and requests the
		// route report for that range when the fire button is pressed.
		AlertDialog.Builder alertDialogBuilderUserInput;
		// initiate alert dialog builder
		alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());

		LayoutInflater li = getLayoutInflater();
		View promptsView = li.inflate(R.layout.reporteporhoras, null);

		Button fireDialog = (Button) promptsView.findViewById(R.id.btn_fire);
		Button cancelDialog = (Button) promptsView.findViewById(R.id.btn_cancel);

		final EditText Date1= (EditText) promptsView.findViewById(R.id.et_mostrar_fecha_picker);
		final EditText Time1 = (EditText)promptsView.findViewById(R.id.et_mostrar_hora_picker_inic);
		final EditText Time2 = (EditText)promptsView.findViewById(R.id.et_mostrar_hora_picker_fin);

		final ImageView Ibn = (ImageView)promptsView.findViewById(R.id.ib_obtener_fecha);
		final ImageView Ib1 = (ImageView)promptsView.findViewById(R.id.ib_obtener_hora_ini);
		final ImageView Ib2 = (ImageView)promptsView.findViewById(R.id.ib_obtener_hora_fin);
		Date1.setFocusableInTouchMode(false);
		Time1.setFocusableInTouchMode(false);
		Time2.setFocusableInTouchMode(false);

		// set layout to alert dialog
		alertDialogBuilderUserInput.setView(promptsView);
		alertDialogBuilderUserInput.setCancelable(false);

		final AlertDialog alertDialog = alertDialogBuilderUserInput.create();

		Ibn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, so 1 is added; single-digit day and
						// month get a leading zero. For example, month index 2 and day 5 become 03
						// and 05 in yyyy/MM/dd.
						int newMonthOfYear = monthOfYear + 1;
						String newDayOfMonth = "";
						String newMonthOfYear2 = "";
						String dayOfMont = String.valueOf(dayOfMonth);
						if(dayOfMont.length() == 2){
							newDayOfMonth = String.valueOf(dayOfMont);
						}else{
							newDayOfMonth = "0"+dayOfMont;
						}

						String NewMonth = String.valueOf(newMonthOfYear);
						if(NewMonth.length() == 2){
							newMonthOfYear2 = String.valueOf(newMonthOfYear);
						}else{
							newMonthOfYear2 = "0"+ NewMonth ;
						}
						Date1.setText(year+"/"+newMonthOfYear2+"/"+newDayOfMonth);
					}
				}, anio, mes, dia);
				datePickerDialog.show();

			}
		});
		Ib1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

						String newSelectedHour = "";
						String newSelectedMinute = "";
						String min = "";
						// Hours stay in 24-hour form with a leading zero and only the suffix
						// changes: hour 14, minute 5 gives "14:05 p.m.", and hour 7, minute 30
						// gives "07:30 a.m.".
						if(selectedHour < 10){
							min = String.valueOf(selectedHour);
							newSelectedHour = "0"+min;
						}else{
							newSelectedHour = String.valueOf(selectedHour);
						}

						if(selectedMinute < 10){
							min = String.valueOf(selectedMinute);
							newSelectedMinute = "0"+min;
						}else{
							newSelectedMinute = String.valueOf(selectedMinute);
						}

						String AM_PM = "";
						if (selectedHour < 12) {
							AM_PM = "a.m.";
						} else {
							AM_PM = "p.m.";
						}

						Time1.setText(newSelectedHour + ":" + newSelectedMinute+ " " +AM_PM);
					}

				}, hora, minuto, false);
				mTimePicker.show();

			}
		});
		Ib2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

						String newSelectedHour = "";
						String newSelectedMinute = "";
						String min = "";
						if(selectedHour < 10){
							min = String.valueOf(selectedHour);
							newSelectedHour = "0"+min;
						}else{
							newSelectedHour = String.valueOf(selectedHour);
						}

						if(selectedMinute < 10){
							min = String.valueOf(selectedMinute);
							newSelectedMinute = "0"+min;
						}else{
							newSelectedMinute = String.valueOf(selectedMinute);
						}

						String AM_PM = "";
						if (selectedHour < 12) {
							AM_PM = "a.m.";
						} else {
							AM_PM = "p.m.";
						}

						Time2.setText(newSelectedHour + ":" + newSelectedMinute+ " " +AM_PM);
					}

				}, hora, minuto, false);
				mTimePicker.show();

			}
		});
		fireDialog.setOnClickListener(new View.OnClickListener() {


			@Override
			@SuppressLint("SimpleDateFormat")
			public void onClick(View arg0) {

				// The text is parsed before the empty check; an empty or unparsable date leaves
				// newDate1 at the current time and FechaIngresada empty.
				Date newDate = new Date();
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
				Date newDate1 = new Date();
				String FechaIngresada;
				try {
					newDate1 = sdf1.parse(Date1.getText().toString());
					FechaIngresada = Date1.getText().toString();
				} catch (ParseException e) {
					e.printStackTrace();
					FechaIngresada = "";
				}

				if(Date1.getText().toString().equals("")){

					Toast.makeText(getActivity(),"No selecciono un fecha", Toast.LENGTH_SHORT).show();

				}else if(newDate.compareTo(newDate1) < 0){
					Toast.makeText(getActivity(),"La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();

				}else{

					// Keeps the text before the first space, so "14:05 p.m." becomes "14:05"; an
					// empty field gives an empty hour.
					String SHI = Time1.getText().toString();
					String delims = "[ ]+";
					String[] tokens = SHI.split(delims);
					String SH1= tokens[0];



					String SHF= Time2.getText().toString();
					String delims2 = "[ ]+";
					String[] tokens2 = SHF.split(delims2);
					String SH2= tokens2[0];


					// The date keeps its slashes here; obtnerReporteVehiculos removes them. When
					// both hours are empty it asks for the whole day.
					mostrar_reporte(TIPO_REP_RUTA_DIA,mobileid,FechaIngresada,"", "", "", "1",SH1,SH2);
					alertDialog.dismiss();
				}
			}


		});
		cancelDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
			}


		});

		return alertDialog;

	}


	// endregion Crear customDialog para Obtener reporter por horas con fecha actual y su dia

	@SuppressLint({"DefaultLocale", "UseCompatLoadingForDrawables"})
	private void crearReporteTop(String idcliente, int opc, String xIconoParada)
	{
		// Draws one marker per report row through mostrarRecorrido, choosing icon and title per
		// row, and always closes the shared cursor in finally.
		try{
			// One-based index of the current row, compared with 1 and with the row count to find
			// the first and last point of a route.
			int CantidadDatos = 0;
			// region Obtenemos el último código de reporte y mostramos su marcador con su info
			if(opc == TIPO_REP_RUTA_DIA){
				cursor = db.obtenerReporteTopRutaDia(idcliente);
			}else{
				cursor = db.obtenerReporteTop(idcliente);
			}

			if (cursor.moveToFirst())
			{
				do{
					CantidadDatos++;

					String LATITUD = cursor.getString(7);
					String LONGITUD = cursor.getString(6);
					String LOCATION = cursor.getString(8);
					String MENSAJE = cursor.getString(5);
					String MENSAJESDIRECCION = cursor.getString(9);
				String DATESERVER = cursor.getString(4);
				String ICONO = cursor.getString(3);
				String CORREL = cursor.getString(0);

				// Drops the last four characters of the icon name to get the drawable name, for
				// example "abc.xyz" becomes "abc".
				String recurso_marker = ICONO.substring(0, ICONO.length() - 4);

				// region Agregar LOS ICONOS PARA LOS REPORTES
				int resID = 0;
				if(recurso_marker == null){
					resID = getResources().getIdentifier("other", "drawable", getActivity().getPackageName());
				}else{
					resID = getResources().getIdentifier(recurso_marker, "drawable", getActivity().getPackageName());

					// getIdentifier returns 0 when no drawable has that name, so the icon falls
					// back to "other".
					if (resID == 0)
					{ // revisar si existe el icono sino me traigo el de other

						resID = getResources().getIdentifier("other", "drawable", getActivity().getPackageName());
					}
				}
				// Non-route reports reformat the server date. Dots are removed, the text is parsed
				// as yyyy-MM-dd HH:mm:ss and written as dd/MM/yyyy hh:mm:ss a. On a parse failure
				// the date is logged, a toast is shown and the date is left blank.
				if(opc != TIPO_REP_RUTA_DIA){
					// region Formatear la fecha según el formato que quiero o la necesito
					String fechaHora = DATESERVER;
					fechaHora = fechaHora.replace(".", "");
					SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					Date date = new Date();
					try
					{
						date = inputFormat.parse(fechaHora);
						SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
						DATESERVER = outputFormat.format(date);// actualizar la fecha con el la nueva fecha en el formato que necesitaba
					}
					catch (Exception e)
					{
						e.printStackTrace(new PrintWriter(errors));
						Log.appendLog("Error en EstadoActualMapaFragment-crearReporteTop() a la hora de parsear la fecha : " + e, "mkontrol_log.txt", getActivity());
						Toast.makeText(getContext(),"Lo sentimos a ocurrido un error al mostrar el reporte del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",Toast.LENGTH_LONG).show();
						DATESERVER = "";
					}
					// endregion Formatear la fecha según el formato que quiero o la necesito
				}else{
					// In stop mode both ends use the stop icon; otherwise the first row uses
					// startpoint and the last uses finish. A single row counts only as the start,
					// because the first check wins.
					if(xIconoParada.equals("1")){
						if(CantidadDatos == 1){
							MENSAJE	= getString(R.string.titulo_inicio_recorrido);
							resID = getResources().getIdentifier("stop", "drawable", getActivity().getPackageName());
						}else if(CantidadDatos == cursor.getCount()){
							MENSAJE = getString(R.string.titulo_fin_recorrido);
							resID = getResources().getIdentifier("stop", "drawable", getActivity().getPackageName());
						}
					}else{
						if(CantidadDatos == 1){
							MENSAJE	= getString(R.string.titulo_inicio_recorrido);
							resID = getResources().getIdentifier("startpoint", "drawable", getActivity().getPackageName());
						}else if(CantidadDatos == cursor.getCount()){
							MENSAJE = getString(R.string.titulo_fin_recorrido);
							resID = getResources().getIdentifier("finish", "drawable", getActivity().getPackageName());
						}
					}
				}
				// endregion Agregar LOS ICONOS PARA LOS REPORTES

				mostrarRecorrido(Double.parseDouble(LATITUD), Double.parseDouble(LONGITUD), resID, CORREL , MENSAJE, LOCATION,  MENSAJESDIRECCION,  DATESERVER, "", idcliente);
				}while(cursor.moveToNext());
			}
			// endregion Obtenemos el último código de reporte y mostramos su marcador con su info
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}


	/**Llama al servicio web KontrolA005 para obtener los ultimos datos de un vehiculo según el ID pasado o todos los vehículos (idcliente)*/
	private void obtnerVehiculos(final String idcliente, final boolean actualizarInidivualMostrarTodos, boolean flagExcVelocidad, boolean mostrarNoSincronizar)
	{

		// The base URL is resolved asynchronously and the request is queued, so responses for the
		// vehicles that setearAsincrona requests can arrive in any order. The progress counter,
		// not the list order, decides which response is treated as first or last.
		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				OkHttpClient client = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofit = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(client)
						.build();
				RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);
				// Sends the service name with the platform suffix, the user id and the vehicle id;
				// the six remaining parameters are empty strings.
				Call<ResponseBody> call = retrofitAPI.getCourse("KontrolA005"+baseServidor,iduser, idcliente, "", "", "", "", "", "");

				call.enqueue(new retrofit2.Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (response.isSuccessful()) {

							// if there is no error then we are getting the data from the api
							ResponseBody responseBody = response.body();
							try {
								JSONArray Jarray = new JSONArray(responseBody.string());
								// Same decision tree as TareaWSInsertar: store every JSON object,
								// store the speed-excess row from the extras, or only read the
								// stored position when no sync is wanted.
								if(Jarray.length() > 0){
									if(!mostrarNoSincronizar){
										if(!flagExcVelocidad){
											for (int i = 0; i < Jarray.length(); i++) {
												JSONObject Jasonobject = Jarray.getJSONObject(i);
												// Each JSON object overwrites the fragment's data
												// fields before the upsert, so after the loop they
												// describe the last object.
												mobileid = Jasonobject.getString("mobileid");
												estado = Jasonobject.getString("name");
												fechagps = Jasonobject.getString("dategps");
												fechaserver = Jasonobject.getString("dateserver");
												longitud = Jasonobject.getString("longitude");
												if(actualizarInidivualMostrarTodos){
													longitudIndividual = longitud;
												}
												String latitude = Jasonobject.getString("latitude");
												if(actualizarInidivualMostrarTodos){
													latitudIndividual = latitude;
												}
												altitude = Jasonobject.getString("altitude");
												velocidad = Jasonobject.getString("speed");
												heading = Jasonobject.getString("heading");
												iodata = Jasonobject.getString("iodata");
												odometer = Jasonobject.getString("odometer");
												location = Jasonobject.getString("location");
												ignition = Jasonobject.getString("Ignition");
												image = Jasonobject.getString("image");
												timezone = Jasonobject.getString("timezone");
												sensoresTemperatura = Jasonobject.getString("temperature");
												if(db.consultarMobile_lastReport(mobileid)){
													db.actualizarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitud, latitude, altitude, velocidad, heading, iodata, odometer, location, ignition, image, timezone, sensoresTemperatura);
												}else{
													db.insertarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitud, latitude, altitude, velocidad, heading, iodata, odometer, location, ignition, image, timezone, sensoresTemperatura);
												}
											}
										}else{
											mobileid = idcliente;
											estado = "Exceso de velocidad";
											fechagps = bundle.getString("fecha");
											fechaserver = "";
											longitud = bundle.getString("longitude");
											String latitude = bundle.getString("latitude");
											String velocidadTemp = bundle.getString("velocidad");
											// Same trimming as in TareaWSInsertar: the last four
											// characters of the speed text are dropped.
											velocidadTemp = velocidadTemp.substring(0, velocidadTemp.length()-4);
											velocidad = velocidadTemp;
											location = bundle.getString("location");
											image = bundle.getString("image");

											if(db.consultarMobile_lastReport_temp(idcliente)){
												db.actualizarMobile_lastReport_temp(idcliente, estado, fechagps, fechaserver, longitud, latitude, "", velocidad, "", "", "", location, "", image, "", "");
											}else{
												db.insertarMobile_lastReport_temp(idcliente, estado, fechagps, fechaserver, longitud, latitude, "", velocidad, "", "", "", location, "", image, "", "");
											}
										}
										((EstadoActualActivity) getActivity()).setUltimaActualizacion();
									}else{
										if(actualizarInidivualMostrarTodos){
											cursor = db.obtenerMobile_lastReport(idcliente);
											if(cursor.moveToFirst())
											{
												longitudIndividual = cursor.getString(5);
												latitudIndividual = cursor.getString(6);
											}
										}
									}
								}
								else {
									Toast.makeText(getContext(),"No hay datos de vehículos.", Toast.LENGTH_LONG).show();
								}

								if(getContext() != null){
									// Same counting logic as TareaWSInsertar.onPostExecute; see
									// there for how progress picks modes 0, -1 and 1.
									if((!actualizarInidivualMostrarTodos && !mostrarNoSincronizar) || mostrarIndividual){
										if(mostrarIndividual){
											mobileid = idcliente;
											mostrarIndividual = false;
										}
										progresoActualizacion++;
										progressBar.setProgress(progresoActualizacion);
										if(progresoActualizacion == 1){
											mostrar_elemento(mobileid, 0, false, "", "");
										}else if(progresoActualizacion == total_vehiculos){
											progressBar.setVisibility(View.GONE);
											mostrar_elemento(mobileid, 1, false, "", "");
										}else{
											mostrar_elemento(mobileid, -1, false, "", "");
										}
									}else{
										// This local cursor shadows the shared field and is closed
										// in finally, so the field's cursor is not affected.
										Cursor cursor = db.obtenerEstadoActualMovilSeleccionado("");
										total_vehiculos = cursor.getCount();
										try{
											if (cursor.moveToFirst()){
												do{
													mobileid = cursor.getString(0);
													progresoActualizacion++;
													progressBar.setProgress(progresoActualizacion);
													if(progresoActualizacion == 1){
														mostrar_elemento(mobileid, 0, false, "", "");
													}else if(progresoActualizacion == total_vehiculos){
														progressBar.setVisibility(View.GONE);
														if(actualizarInidivualMostrarTodos)
														{
															mostrar_elemento(mobileid, 1, true, latitudIndividual, longitudIndividual);
														}
														else if(mostrarNoSincronizar)
														{
															mostrar_elemento(mobileid, 1, false, "", "");
														}
													}else{
														mostrar_elemento(mobileid, -1, false, "", "");
													}
												}
												while(cursor.moveToNext());
											}
										}finally {
											if (cursor != null) {
												cursor.close();
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t)
					{
						// The toast shows the throwable's text, and the same text is logged under
						// the tag Error.
						Toast.makeText(getContext(), "Fail to get the data.." + t, Toast.LENGTH_LONG).show();
						android.util.Log.i("Error", "MSJ" + t);
					}
				});
			}
		});
	}

	// region Reporte

	 class ExtraDataObj
	{
		/**
		 * Attached to each report marker through markersMap: id is the record's first column and
		 * mobileid the vehicle it belongs to; both are handed to the bottom sheet.
		 */
		public String getId() {
			return id;
		}

		String id;
		public void setId(String id) {
			this.id = id;
		}

		public String getMobileid() {
			return mobileid;
		}

		public void setMobileid(String mobileid) {
			this.mobileid = mobileid;
		}

		String mobileid;
	}

	private void crearRecorrido(String idcliente, int opc, String xIconoParada)
	{
		try {
			// Reads the same rows as crearReporteTop in the same order, so each polyline vertex
			// matches a marker. Column 7 is latitude and column 6 longitude.
			if(opc == TIPO_REP_RUTA_DIA){
				cursor = db.obtenerReporteTopRutaDia(idcliente);
			}else{
				cursor = db.obtenerReporteTop(idcliente);
			}
			ArrayList<LatLng> latLngs = new ArrayList<>();
			latLngs.clear();
			if (cursor.moveToFirst()) {
				do {
					// Obtenemos LATITUD y Longitud desde la base de datos
					double Lat = Double.parseDouble(cursor.getString(7));
					double Lng = Double.parseDouble(cursor.getString(6));

					latLngs.add(new LatLng(Lat, Lng));
				} while (cursor.moveToNext());
			}

			// Stop reports, marked with "1", show only markers; every other report connects the
			// points in black.
			if (xIconoParada.equals("0")) {
				crearPolilinea(googleMap, latLngs, Color.BLACK);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

	private void crearPolilinea(GoogleMap mapa, ArrayList<LatLng> MisArreglos, int Colorcito)
	{
		try{
			// Adds one two-point polyline per consecutive pair, so n points give n-1 segments;
			// with 0 or 1 points the loop does not run.
			for (int i = 0; i < MisArreglos.size() - 1; ++i)
			{
				mapa.addPolyline(new PolylineOptions().add(MisArreglos.get(i), MisArreglos.get(i + 1)).color(Colorcito
				).width(5));

			}
		}catch (Exception e)
		{
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
			Toast.makeText(getContext(),"Lo sentimos a ocurrido un error al mostrar el reporte del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",Toast.LENGTH_LONG).show();
		}
	}

	private void mostrarRecorrido(double latitud, double longitud, int resID, String CORREL, String EVE, String UBI, String fecha, String dateserver, String Battery, String idMovil)
	{
		try{
			String mensaje = "";
			final MarkerOptions Marker;
			// Report snippet: event, location, date, server date, battery and vehicle id, each
			// followed by its tag %1# to %6#.
			mensaje = EVE+ "%1#"+UBI+ "%2#"+fecha+ "%3#"+dateserver+"%4#"+Battery+"%5#"+idMovil+"%6#";
			if (tipoReporte == TIPO_REP_RUTA_DIA) {
				Marker = new MarkerOptions().position(new LatLng(latitud, longitud))
						.icon(BitmapDescriptorFactory.fromResource(resID)).snippet(mensaje).title(EVE);
			}else{
				Marker = new MarkerOptions().position(new LatLng(latitud, longitud))
						.icon(BitmapDescriptorFactory.fromResource(resID)).snippet(mensaje).title(EVE);
			}
			final Marker m = googleMap.addMarker(Marker);
			m.setPosition(new LatLng(latitud, longitud));

			LatLng latLng = new LatLng(latitud, longitud);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng)
					.zoom(16)
					.bearing(0)
					.tilt(0)
					.build();
			// The camera animates to every marker as it is added; each call starts a new
			// animation, so the view ends on the last row drawn.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			// Markers are appended in row order, and posicionarMarker relies on that order to turn
			// a row or counter into a list index.
			markers.add(m);

			ExtraDataObj info = new ExtraDataObj();
			info.setId(CORREL);
			info.setMobileid(idMovil);
			markersMap.put(m,info);

		}catch (Exception e)
		{
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error al mostrar el recorrido del móvil en el mapa. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	// Metodo para mostrar el marcador de uno de los items del reporte de la base de datos
	public void posicionarMarker(String isMarkerContador, String lati, String longi, String idMovil, Double distance)
	{
		try
			{
				// A counter of "0" means there is nothing to show.
				if (!isMarkerContador.equals("0"))
				{
					int contMarker = 0;
					// For route-of-day reports the marker is found by comparing the row's latitude
					// and longitude text with the given strings. The last matching row wins. With
					// distance above 0 the next row is chosen, unless the match is the last row.
					// No match gives index 0.
					if (tipoReporte == TIPO_REP_RUTA_DIA)
					{
						if (markers.size()>0)
						{
							cursor = db.obtenerReporteTopRutaDia(idMovil);

							if (cursor.moveToFirst())
							{
								int indice = 0;
								do
									{
										String LATITUD = cursor.getString(7);
										String LONGITUD = cursor.getString(6);

										// Se queda con la última coincidencia; con distancia se abre el siguiente
										if (lati.equals(LATITUD) && longi.equals(LONGITUD))
											{
												if (distance >0 &&  indice < cursor.getCount()-1)
													{
														// Example: five rows with a match at index 2 and
														// distance 3.5 pick index 3; a match at index 4
														// stays at 4.
														contMarker = indice + 1;
													}
												else
													{
														contMarker = indice;
													}
											}
										indice++;
									}
								while (cursor.moveToNext());
							}
							else
								contMarker=0;
						}
					}
					else
						{
							// Other report types pass a one-based counter, so "1" selects
							// markers.get(0).
							contMarker = Integer.parseInt(isMarkerContador)-1;// el contador empieza en 1 y la lista en 0
						}

					// Opening the info window also makes the adapter open the bottom sheet for
					// this marker.
					markers.get(contMarker).showInfoWindow();//abrir infowindows
					LatLng location = new LatLng(markers.get(contMarker).getPosition().latitude, markers.get(contMarker).getPosition().longitude);
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(location)
							.zoom(17)
							.bearing(0)
							.tilt(0)
							.build();

					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				}
			}
		catch(Exception e)
			{
				e.printStackTrace(new PrintWriter(errors));
				Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
				Toast.makeText(getContext(),"Lo sentimos a ocurrido un error al mostrar la posición del evento. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",Toast.LENGTH_LONG).show();
			}
	}


	public void AlertInformacion()
	{
		// Shows custom_toast_layout as a long toast centered on the screen.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_layout,(ViewGroup) getActivity().findViewById(R.id.relativeLayout1));
		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();
	}
	public void AlertInformacionReporte()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Same as AlertInformacion but with custom_toast_layout2; obtnerReporteVehiculos shows it
		// after a report opened from the menu.
		View layout = inflater.inflate(R.layout.custom_toast_layout2, (ViewGroup) getActivity().findViewById(R.id.relativeLayout2));
		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		toast.show();
	}

	public void OpcionesMenu(final String mobileid, final String fechaGPS, final String timezone, final String longitud, final String latitud)
	{
		// Non-cancelable menu of report options for one vehicle; each tile starts its report or
		// picker and then dismisses the menu.
		customDialog = new Dialog(getActivity(), R.style.Theme_Dialog_Translucent);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setCancelable(false);

		//inflate view
		customDialog.setContentView(R.layout.opcionesmenu);

		customDialog.findViewById(R.id.imageViewUltimaTramas).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mostrar_reporte(TIPO_REP_20_ULTIMAS, mobileid,"", "", "", "", "1", "","");
				setTipoReporte(TIPO_REP_20_ULTIMAS);
				customDialog.dismiss();
			}
		});
		customDialog.findViewById(R.id.imageViewUltimosKilometros).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The last-kilometre tile passes the GPS date and timezone in the RepFecha and
				// stop slots; mostrar_reporte uses the timezone text to decide whether it must
				// first fetch it with obtnerTimezone.
				mostrar_reporte(TIPO_REP_ULTIMO_KM, mobileid,fechaGPS, timezone, latitud, longitud, "1","","");
				customDialog.dismiss();
			}
		});


		customDialog.findViewById(R.id.imageViewRutadia).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mostrar_reporte(TIPO_REP_RUTA_DIA, mobileid,"", "", "", "", "1","","");
				setTipoReporte(TIPO_REP_RUTA_DIA);
				customDialog.dismiss();
			}
		});

		customDialog.findViewById(R.id.imageViewRepFech).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens a date picker and asks for the whole-day route of the chosen date.
				getFechaCalendario(mobileid);

				customDialog.dismiss();
			}
		});


		customDialog.findViewById(R.id.imageViewParada).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens a date picker and asks for the stop report of the chosen date.
				getFechaCalendarioparaParadas(mobileid);

				customDialog.dismiss();
			}
		});

		customDialog.findViewById(R.id.imageViewrepportiempo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens the dialog for a route limited to a start and end hour.
				createCustomDialog(mobileid).show();

				customDialog.dismiss();
			}
		});
		customDialog.findViewById(R.id.imageCerrar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				customDialog.dismiss();
			}
		});

		customDialog.show();
	}

	/**Llama al servicio web KontrolA005 para obtener la fecha, posición y zona horaria del vehículo y luego pide el reporte de últimos kilómetros*/
	private void obtnerTimezone(final String idcliente)
	{

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				OkHttpClient client = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofit = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(client)
						.build();
				RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);
				// Uses the same last-data query as obtnerVehiculos, only to learn the vehicle's
				// GPS date, coordinates and timezone.
				Call<ResponseBody> call = retrofitAPI.getCourse("KontrolA005"+baseServidor,iduser, idcliente, "", "", "", "", "", "");

				call.enqueue(new retrofit2.Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (response.isSuccessful()) {

							// if there is no error then we are getting the data from the api
							ResponseBody responseBody = response.body();
							try {
								JSONArray Jarray = new JSONArray(responseBody.string());
								if(Jarray.length() > 0){
									String timezone = "";
									String dateserver = "";
									String longitud = "";
									String latitud = "";
									// With several objects the values of the last one are kept and
									// passed on to the last-kilometre report request.
									for (int i = 0; i < Jarray.length(); i++) {
										JSONObject Jasonobject = Jarray.getJSONObject(i);
										dateserver = Jasonobject.getString("dategps");
										longitud = Jasonobject.getString("longitude");
										latitud = Jasonobject.getString("latitude");
										timezone = Jasonobject.getString("timezone");
									}
									obtnerReporteVehiculos(idcliente, TIPO_REP_ULTIMO_KM,  dateserver, timezone, latitud, longitud);
									Toast.makeText(getContext(),"Datos sincronizados con éxito", Toast.LENGTH_LONG).show();
								}
								else {
									// Nothing follows when the array is empty, so the progress
									// dialog from mostrar_reporte is dismissed here.
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
									Toast.makeText(getContext(),"No hay datos de rutas.", Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Funciones.avisarFallo(getContext(), DialogoProgreso, e);
							} catch (IOException e) {
								e.printStackTrace();
								Funciones.avisarFallo(getContext(), DialogoProgreso, e);
							}
						}else{
							// Non-success HTTP codes are passed to avisarFallo together with the
							// progress dialog.
							Funciones.avisarFallo(getContext(), DialogoProgreso, response.code());
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t)
					{
						Funciones.avisarFallo(getContext(), DialogoProgreso, t);
						android.util.Log.i("Error", "MSJ" + t);
					}
				});
			}
		});
	}


	/**Llama al servicio web KontrolA028, KontrolA032 o KontrolA047 según el tipo de reporte y guarda el recorrido obtenido en la base de datos*/
	private void obtnerReporteVehiculos(final String idcliente, final int opc, final String fechaUltimoKm, final String zonaHoraria, String xLatitude, String xLongitud)
	{
		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				OkHttpClient client = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofit = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(client)
						.build();
				RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);
				Call<ResponseBody> call = null;
				// Each report type selects a service: last 20 uses KontrolA028, last kilometre
				// uses KontrolA032, and every other type uses KontrolA047. Each branch records the
				// report kind in preferences with a synchronous commit before the request is
				// queued.
				if(opc == TIPO_REP_20_ULTIMAS){
					iconPorParada = "0";
					Report = TIPO_REP_20_ULTIMAS;
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("Report", Report );
					editor.commit();
					call = retrofitAPI.getCourse("KontrolA028"+baseServidor,iduser, idcliente, "", "", "", "", "", "");
				}else if(opc == TIPO_REP_ULTIMO_KM){
					iconPorParada = "0";
					Report = TIPO_REP_ULTIMO_KM;
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("Report", Report );
					editor.commit();

					String cadena = "";
					// Dates containing T lose dashes and get a space instead of the T, so
					// yyyy-MM-ddTHH:mm:ss becomes yyyyMMdd HH:mm:ss. Other dates only lose
					// slashes. The date and coordinates are sent wrapped in single quotes.
					if(fechaUltimoKm.contains("T")){
						cadena = fechaUltimoKm.replace("-", "").replace("T", " ");
					}else{
						cadena = fechaUltimoKm.replace("/", "");
					}

					// For KontrolA032 the vehicle id goes in the position where the other services
					// take the user id.
					call = retrofitAPI.getCourse("KontrolA032"+baseServidor, idcliente, "'"+cadena+"'", "'"+xLatitude+"'", "'"+xLongitud+"'", "", "", "", "");

					System.out.println("Fecha" + baseServidor + idcliente + cadena + xLatitude +  xLongitud);
				}else{
					// A date together with a stop value requests the stops report for the whole
					// day: the date loses its slashes and is paired with 00:00:00 and 23:59:59,
					// followed by 300, 100 and the stop value.
					if (!RepFecha.equals("") && !RepParadas.equals("")) {
						iconPorParada = "1";
						Report = TIPO_REP_DE_PARADAS;
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("Report", Report);
						editor.commit();
						call = retrofitAPI.getCourse("KontrolA047"+baseServidor, iduser, idcliente, "''", "'" + RepFecha.replace("/", "") + "  00:00:00'", "'" + RepFecha.replace("/", "") + "  23:59:59'", "300", "100", RepParadas);

					} else if (!RepFecha.equals("")) {
						iconPorParada = "0";
						Report = 3;
						// Empty start and end hours fall back to the whole day. Otherwise each
						// bound is the date without slashes, a space and the chosen hour, for
						// example 'yyyyMMdd 14:05'.
						if ("".equals(SHoraIn) && "".equals(SHoraFin)) {
							SHoraIn = "  00:00:00";
							SHoraFin = "  23:59:59";
						}
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("Report", Report);
						editor.commit();


						call = retrofitAPI.getCourse("KontrolA047"+baseServidor, iduser, idcliente, "''", "'" + RepFecha.replace("/", "") + " " + SHoraIn + "'", "'" + RepFecha.replace("/", "") + " " + SHoraFin + "'", "", "", "");

					} else {
						// Without a date the route request sends empty range parameters.
						iconPorParada = "0";
						Report = TIPO_REP_RUTA_DIA;
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("Report", Report);
						editor.commit();
						call = retrofitAPI.getCourse("KontrolA047"+baseServidor,iduser, idcliente, "", "", "", "", "", "");
					}
				}

				call.enqueue(new retrofit2.Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (response.isSuccessful()) {

							// if there is no error then we are getting the data from the api
							ResponseBody responseBody = response.body();
							try {
								JSONArray Jarray = new JSONArray(responseBody.string());
								if(Jarray.length() > 0){
									// Old report rows are removed only when the response has data,
									// so an empty response leaves the previous report in the
									// table.
									db.deleteReporte();
									for (int i = 0; i < Jarray.length(); i++) {
										JSONObject Jasonobject = Jarray.getJSONObject(i);
										// Each local is named after the JSON key it holds. Values
										// reach insertarReporte by position, so keep the
										// key-to-argument order when editing.
										String correlativo = Jasonobject.getString("CORRELATIVO");
										String statusid = Jasonobject.getString("statusid");
										String icono = Jasonobject.getString("icons");
										String dategps = Jasonobject.getString("dategps");
										if(dategps.contains("T")){
											dategps = dategps.replace("T", " ");
										}
										String evento = "";
										// The event key is "event" for last-kilometre and last-20
										// responses and "evento" for the rest; a missing key
										// throws JSONException and aborts the whole report.
										if(opc == TIPO_REP_ULTIMO_KM || opc == TIPO_REP_20_ULTIMAS){
											evento = Jasonobject.getString("event");
										}else{
											evento = Jasonobject.getString("evento");
										}
										String longitude = Jasonobject.getString("longitude");
										String latitude = Jasonobject.getString("latitude");
										String speed = Jasonobject.getString("speed");
										String location = Jasonobject.getString("location");
										// Only the route-of-day response carries maximum speed,
										// summed distance and total time; other types store empty
										// strings in those columns.
										if(opc == TIPO_REP_RUTA_DIA){
											String MAXSPEED = Jasonobject.getString("maxspeed");
											String SUMDISTA = Jasonobject.getString("sumDistance");
											String TIEMPOTOTAL = Jasonobject.getString("tiempototal");
											db.insertarReporte(correlativo, idcliente, statusid, icono, dategps, evento, longitude, latitude, speed, location, MAXSPEED, SUMDISTA, TIEMPOTOTAL);

										}else{
											db.insertarReporte(correlativo, idcliente, statusid, icono, dategps, evento, longitude, latitude, speed, location, "", "", "");
										}
									}
								// The map and the marker bookkeeping are cleared together, so
								// markers list indices restart at 0 for the new rows.
								googleMap.clear();
								markers.clear();
								markersMap.clear();
								crearReporteTop(idcliente, opc, iconPorParada);
								crearRecorrido(idcliente, opc, iconPorParada);

								// Stores the report type under reporteTop in the same preferences
								// file read in onCreate.
								SharedPreferences preferenciy = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferenciy.edit();
								editor.putInt("reporteTop", opc);
								editor.commit();

								// "1" marks a request from the options menu, which opens the
								// bottom sheet, shows the info toast and switches to the map tab;
								// "0" marks a request from an open bottom sheet, which is
								// collapsed instead.
								if(menuTipReport.equals("1")){

									cargarbootomSheet(idcliente);

									AlertInformacionReporte();
									// Pasa directo a la pestaña del mapa para mostrar el reporte
									((EstadoActualActivity)getActivity()).switchTab(TAB_MAPA,null, true);
								}else if(menuTipReport.equals("0")){
									((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).colapsar();// Contrae el bottom sheet al terminar de sincronizar con el servidor

								}
								// Redraws the other selected vehicles over the report without
								// moving the camera; the reported vehicle itself is skipped.
								mostrar_elementos(false, idcliente);

								if (DialogoProgreso != null) {
									DialogoProgreso.dismiss();
								}

								}else {
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
									Toast.makeText(getContext(),"No hay datos de vehículos.", Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Funciones.avisarFallo(getContext(), DialogoProgreso, e);
							} catch (IOException e) {
								e.printStackTrace();
								Funciones.avisarFallo(getContext(), DialogoProgreso, e);
							}
						}else{
							Funciones.avisarFallo(getContext(), DialogoProgreso, response.code());
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t)
					{
						Funciones.avisarFallo(getContext(), DialogoProgreso, t);
						android.util.Log.i("Error", "MSJ" + t);
					}
				});
			}
		});
	}

	// endregion Reporte
// endregion Métodos del cargar los reportes

	@Override
	public void onResultsSucceeded(Bitmap result) {

	}

	// region Métodos de MenuOptions Mapa
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cargadoras_mapa, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The map type item reports the event as handled; the traffic item falls through to the
		// superclass.
		if (item.getItemId() == R.id.tipo_mapa)
		{
			showMapTypeSelectorDialog();
			return true;
		}else if(item.getItemId() == R.id.trafico){
			showMapTraficoDialog();
		}
		return super.onOptionsItemSelected(item);
	}


	public void showMapTraficoDialog() {
		AlertDialog.Builder alertadd1 = new AlertDialog.Builder(getContext());

		alertadd1.setCancelable(false);
		LayoutInflater factory1 = getLayoutInflater();

		final View view1 = factory1.inflate(R.layout.dialogo_trafico, null);

		alertadd1.setView(view1);

		final Switch activarTrafico = view1.findViewById(R.id.switchTrafico);
		final TextView tvActivadesactivar = view1.findViewById(R.id.tvActivadesactivar);
		// The switch starts in the map's current traffic state; the positive button applies the
		// switch's state and the negative button leaves the map unchanged.
		if(googleMap.isTrafficEnabled()){
			activarTrafico.setChecked(true);
			googleMap.setTrafficEnabled(true);
			tvActivadesactivar.setText("Desactivar tráfico");
		}else{
			activarTrafico.setChecked(false);
			googleMap.setTrafficEnabled(false);
			tvActivadesactivar.setText("Activar tráfico");
		}

		alertadd1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if(activarTrafico.isChecked()){
					activarTrafico.setChecked(true);
					googleMap.setTrafficEnabled(true);
					tvActivadesactivar.setText("Desactivar tráfico");
				}else{
					activarTrafico.setChecked(false);
					googleMap.setTrafficEnabled(false);
					tvActivadesactivar.setText("Activar tráfico");
				}

			}
		});
		alertadd1.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.cancel();
			}
		});
		alertadd1.show();
	}


	private void showMapTypeSelectorDialog()
		{
			String titulo = getString(R.string.seleccionar_tipo_mapa);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(titulo);
			int mapTypeBasico = googleMap.getMapType()-1; // Los tipos de mapa empiezan en 1 y las opciones del diálogo en 0
			builder.setSingleChoiceItems(MAP_TYPE_ITEMS, mapTypeBasico, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
						{
							switch(item)
								{
									case 0:
										googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
										break;

									case 1:
										googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
										break;
								}
							dialog.dismiss();
						}
				});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}


	// endregion Métodos de MenuOptions Mapa

	// region Métodos usados en la concurrencia y pintado
	public void mostrarMarcador(double latitud, double longitud, String icon, String icon_title, Boolean animacion, String title_marker, String snippet_marker, Boolean cleanMap)
	{
		try{
			if(googleMap != null){
				// When cleanMap is true the whole map is cleared first, including report markers
				// and polylines.
				if(cleanMap){
					googleMap.clear();
				}

				LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 				View v = layoutInflater.inflate(R.layout.marker_view, null);

				((TextView) v.findViewById(R.id.marker_text)).setText(String.valueOf(icon_title));
				// The icon name without its last four characters is looked up among the app
				// drawables; when none matches, cargar_logo loads it from storage or starts a
				// download.
				String recurso_marker = icon.substring(0, icon.length() - 4);

				if(recurso_marker != null && !recurso_marker.equals("")){
					int resID = getActivity().getResources().getIdentifier(recurso_marker, "drawable", getActivity().getPackageName());

					if (resID == 0)
					{ // si no existe el icono en los recursos se busca en la carpeta o se descarga
						cargar_logo(icon, (ImageView) v.findViewById(R.id.imageView1));
					}else{
						Drawable drw = getResources().getDrawable(resID);
						((ImageView)v.findViewById(R.id.imageView1)).setImageDrawable(drw);

					}
				}else{
					// icono
					int resID = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
				}
				// createDrawableFromView takes the snapshot at once, so only an image set
				// synchronously above appears in the marker icon.
				MarkerOptions marker = new MarkerOptions()
						.position(new LatLng(latitud, longitud)).title(title_marker).snippet(snippet_marker)
						.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), v)));

				// The marker goes to the cluster manager, not straight to the map, and shows up
				// only after mClusterManager.cluster() runs.
				addItems(marker);
				if(animacion){
					// With animacion the camera moves to the marker at zoom 14.5.
					LatLng location = new LatLng(latitud, longitud);
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(location)
							.zoom(Float.parseFloat("14.5"))
							.bearing(0)
							.tilt(0)
							.build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		}catch(Exception e){
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error al mostrar la posición del móvil en el mapa. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}


	// Elemento agrupable por el ClusterManager; guarda la posición y las opciones del marcador
	public class MyItem implements ClusterItem
	{
		private final LatLng mPosition;
		private final MarkerOptions mo;
		public MyItem(LatLng position, MarkerOptions mo)
		{
			mPosition = position;
			this.mo = mo;
		}

		@Override
		public LatLng getPosition()
		{
			return mPosition;
		}

		public MarkerOptions getMo()
		{
			return mo;
		}

	}


	private void setUpClusterer(final GoogleMap mMap)
	{
		// Each call replaces the cluster manager and its item list and routes the map's camera
		// idle, marker click and info window click events to the new manager, so earlier items
		// stop being managed.
		mClusterManager = new ClusterManager<MyItem>(getContext(), mMap);
		myClusterItems = new ArrayList();
		mMap.setOnCameraIdleListener(mClusterManager);
		mMap.setOnMarkerClickListener(mClusterManager);

		mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<MyItem>()
		{
			@Override
			public boolean onClusterClick(Cluster<MyItem> cluster)
				{
					// Zooms two levels in, rounded down, over 300 ms: from zoom 11.6 the target is
					// floor(13.6) = 13.
					int zoom = (int) Math.floor(mMap.getCameraPosition().zoom + 2.0f);

					mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), zoom),300, null);

					return true;
				}
		});

		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MyItem>()
		{
			@Override
			public boolean onClusterItemClick(MyItem item)
				{
					// Cuts the snippet apart with the same tags as the info window; the segment
					// between %5# and %6# is the vehicle id used for the bottom sheet.
					MarkerOptions markerOptions = item.getMo();
					String snippet = markerOptions.getSnippet();
					snippet.substring(0, snippet.indexOf("%1#"));
					String velocidad = snippet.substring(snippet.indexOf("%1#") + 3, snippet.indexOf("%2#"));
					String location = snippet.substring(snippet.indexOf("%2#") + 3, snippet.indexOf("%3#"));
					String fecha = snippet.substring(snippet.indexOf("%3#") + 3, snippet.indexOf("%4#"));
					String fecha_server = snippet.substring(snippet.indexOf("%4#") + 3, snippet.indexOf("%5#"));
					String idMov = snippet.substring(snippet.indexOf("%5#") + 3, snippet.indexOf("%6#"));

					// The sheet opens only after a refresh has counted at least one vehicle.
					// Returning true consumes the click, so the map does not open its default info
					// window.
					if(progresoActualizacion != 0){
						// Instantiate the class so we can create our modal bottom sheet
						bottomSheetDialogFragment = new TutsPlusBottomSheetDialogFragment();

						((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setMobileid(idMov);
						((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFragmentMapa(yo);
						((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagReporte(false);
						((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setCodigoRecorrido("");
						((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagExcVelocidad(flagExcVelocidad);
						// Show our modal bottom sheet
						bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
					}
					return true;
				}
		});

		mMap.setOnInfoWindowClickListener(mClusterManager);
		mClusterManager.setRenderer(new MyClusterRenderer(getContext(), mMap, mClusterManager));
}

	public class MyClusterRenderer extends DefaultClusterRenderer<MyItem>
	{
		private final IconGenerator mClusterIconGenerator = new IconGenerator(EstadoActualMapaFragment.this.getContext());

		public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager)
		{
			super(context, map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions)
		{
			// Copies title, snippet and icon from the stored options, so each individual marker
			// looks like the one built in mostrarMarcador.
			markerOptions.title(item.getMo().getTitle());

			markerOptions.snippet(item.getMo().getSnippet());

			markerOptions.icon(item.getMo().getIcon());
		}

		@Override
		protected void onClusterItemRendered(MyItem clusterItem, Marker marker)
		{
			super.onClusterItemRendered(clusterItem, marker);
		}
	}


	private void addItems(MarkerOptions mo)
	{
		// The item keeps the full options so the renderer and the click listener can read them
		// back.
		MyItem offsetItem = new MyItem(mo.getPosition(), mo);
		mClusterManager.addItem(offsetItem);
		myClusterItems.add(offsetItem);
	}


	// metodo para buscar imagen icono si no encuentra en la carpeta lo descarga
	public void cargar_logo(String icono, ImageView logo)
	{
		try
		{
			// Accepts a name that is not null, not "null", "NULL" or "0" and contains a dot; any
			// other name gets the car drawable.
			if (icono != null && !icono.equals("null")&& !icono.equals("NULL") && !icono.equals("0") && icono != "" && icono != " " && icono.indexOf(".") != -1)
			{
				// Icons are cached under SMS/Recursos/Imagenes on external storage, and the name
				// is appended to that folder path.
				String RutaImagenes = (Environment.getExternalStorageDirectory().getPath() +"/SMS/Recursos/Imagenes/");

				File archivoICON = new File(RutaImagenes + icono);
				if (archivoICON.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(archivoICON.getAbsolutePath());
					Bitmap bitmap2 = null;

					DisplayMetrics metrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Icon size follows screen density: low and medium get 32 px, high gets 48 px,
					// xhigh and xxhigh get 64 px, and any other density gets 32 px.
					switch (metrics.densityDpi)
					{
						case DisplayMetrics.DENSITY_LOW:

							bitmap2 = getResizedBitmap(bitmap, 32, 32);
							break;
						case DisplayMetrics.DENSITY_MEDIUM:

							bitmap2 = getResizedBitmap(bitmap, 32, 32);
							break;
						case DisplayMetrics.DENSITY_HIGH:

							bitmap2 = getResizedBitmap(bitmap, 48, 48);
							break;
						case DisplayMetrics.DENSITY_XHIGH:

							bitmap2 = getResizedBitmap(bitmap, 64, 64);
							break;
						case DisplayMetrics.DENSITY_XXHIGH:

							bitmap2 = getResizedBitmap(bitmap, 64, 64);
							break;
						default:
							bitmap2 = getResizedBitmap(bitmap, 32, 32);
							break;
					}
					logo.setImageBitmap(bitmap2);
				}
				else
				{
					// A missing file is downloaded when online, with this fragment as the task's
					// listener; offline, the car drawable is used instead.
					if(funciones.isConnectedToInternet(getContext())){
						DownLoadImage imageTask = new DownLoadImage(getContext());
						imageTask.setOnResultsListener(this);
						imageTask.execute(new String[]{"https://203.0.113.3/Fleets/imagenes/mapIcons/" + icono, icono});
					}else{
						int resID = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
						logo.setImageDrawable(getResources().getDrawable(resID));
					}
				}
			}
			else {
				int resID = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
				logo.setImageDrawable(getResources().getDrawable(resID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	// Metodo para Redimencionar el tamaño del icono en caso haya sido descargado
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth)
	{
		// Scales each axis independently to the target size: 128x64 to 32x32 uses factors 0.25 and
		// 0.5. The height comes before the width in the parameters. On failure a toast is shown
		// and null is returned.
		Bitmap resizedBitmap = null;
		try
		{
			int width = bm.getWidth();
			int height = bm.getHeight();

			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);
			// RECREATE THE NEW BITMAP
			resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

			return resizedBitmap;
		}
		catch(Exception e){
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error al obtener el icono del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
		return resizedBitmap;
	}

	// endregion Métodos usados en la concurrencia y pintado

	// Asignar el tabulador seleccionad en la opcion de menu desde Listado de Vehiculos de Cargadoras o Aplicaciones
	public void setTipoReporte(int reporte) {
		// Called by other screens to set the report type used by the info window and the bottom
		// sheets.
		tipoReporte = reporte;
	}

	public void mostrar_reporte(int repoTip, String idcliente, String RepFecha, String repoortePorParadas , String xLatitude, String xLongitud, String menuTipReport, String SHoraIn, String SHoraFin)
	{
		try
		{
			// Nothing is requested without a connection. The parameters are stored in fields
			// because the asynchronous report request reads them later, and the progress dialog
			// shown here is dismissed by that request's callbacks.
			if (funcion.isConnectedToInternet(getContext()))
			{// primero se verifica la conexión a internet
					tipoReporte = repoTip;
					this.RepFecha=RepFecha;
					this.RepParadas=repoortePorParadas;
					this.menuTipReport = menuTipReport;
					this.SHoraIn = SHoraIn;
					this.SHoraFin = SHoraFin;
					DialogoProgreso = new ProgressDialog(getActivity());
					DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					DialogoProgreso.setMessage(getString(R.string.warning_tiempo_2));
					DialogoProgreso.setIndeterminate(true);
					DialogoProgreso.setCancelable(false);
					DialogoProgreso.show();
					if(repoTip == TIPO_REP_20_ULTIMAS){
						obtnerReporteVehiculos(idcliente, TIPO_REP_20_ULTIMAS, "", "", "", "");
					}else if(repoTip == TIPO_REP_ULTIMO_KM){
						// A usable timezone, anything but null, "NULL", "null" or empty, lets the
						// last-kilometre report be requested directly; otherwise obtnerTimezone
						// fetches it first and then requests the report.
						if(repoortePorParadas != null && !repoortePorParadas.equals("NULL") && !repoortePorParadas.equals("null") && !repoortePorParadas.equals("")){
							obtnerReporteVehiculos(idcliente, TIPO_REP_ULTIMO_KM, RepFecha, repoortePorParadas, xLatitude, xLongitud);
						}else{
							obtnerTimezone(idcliente);
						}
					}else if(repoTip == TIPO_REP_RUTA_DIA){
						obtnerReporteVehiculos(idcliente, TIPO_REP_RUTA_DIA, "", "", "", "");
					}else{
						// Any type not listed above is sent as the totalizer type, which
						// obtnerReporteVehiculos serves through its KontrolA047 branch.
						obtnerReporteVehiculos(idcliente, TIPO_REP_TOTALIZADORES, "", "", "", "");
					}
			}
			else
				{
					Toast.makeText(getContext(),"No se puede establecer comunicacion con el servicio Web. Favor verifique la conexión a Internet",Toast.LENGTH_LONG).show();
				}
		}
		catch(Exception e)
			{
				e.printStackTrace(new PrintWriter(errors));
				Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error al actualizar los datos del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
			}
	}


	public void sincronizar(String idcliente, Boolean actualizarInidivualMostrarTodos , Boolean flagExcVelocidad, Boolean mostrarNoSincronizar, boolean isWifiOff){
		// Para el botón de recarga en caso se cambie de conexión por Wifi Off (no hay cmabio por internet)
		idMovilPWifiOff = idcliente;
		actualizarInidivualMostrarTodosWifiOff = actualizarInidivualMostrarTodos;
		flagExcVelocidadPWifiOff = flagExcVelocidad ;
		mostrarNoSincronizarWifiOff = mostrarNoSincronizar;

		try{
			notificacion_error_conexion.setVisibility(View.GONE);

			List<Movil> list = new ArrayList<>();

			this.flagExcVelocidad = flagExcVelocidad;
			((EstadoActualActivity) getActivity()).setFlagExcVelocidad(flagExcVelocidad);
			// In speed-excess mode the selection table is emptied and refilled with the rows
			// obtenerMobile returns for this vehicle, so the selection becomes that vehicle alone.
			if(this.flagExcVelocidad){
				db.deleteEstadoActualMovilSeleccionado();
				cursor = db.obtenerMobile(idcliente);
				if(cursor.moveToFirst()){
					do {
						int moviId = cursor.getInt(0);//SELECCIONADO
						String moviName = cursor.getString(1);//MOBILEID

						db.insertarEstadoActualMovilSeleccionado(moviId, moviName);
					}
					while(cursor.moveToNext());
				}
			}else{
				cursor = db.obtenerEstadoActualMovilSeleccionado(idcliente);
				// A specific vehicle asked without centering is drawn through the single-vehicle
				// counting path, marked by mostrarIndividual.
				if(!idcliente.equals("") && !actualizarInidivualMostrarTodos){
					mostrarIndividual = true;
				}
			}

			// Column 0 is the id and column 1 the name; each row becomes one Movil for
			// setearAsincrona.
			if (cursor.moveToFirst())
			{
				do {
					int moviId = cursor.getInt(0);//SELECCIONADO
					String moviName = cursor.getString(1);//MOBILEID

					list.add(new Movil(String.valueOf(moviId), moviName));
				}
				while(cursor.moveToNext());
			}
			// Se consultan al servidor los últimos datos de cada móvil seleccionado
			if(!this.flagExcVelocidad){
				// Only normal mode checks connectivity first; speed-excess mode proceeds without
				// the check.
				if(funciones.isConnectedToInternet(getContext())){
					setearAsincrona(list, actualizarInidivualMostrarTodos, this.flagExcVelocidad, mostrarNoSincronizar);
				}else{
					notificacion_error_conexion_texto_detalle.setText(getString(R.string.error_conexion_sofisticado3));
					notificacion_error_conexion.setVisibility(View.VISIBLE);
				}
			}else{
				setearAsincrona(list, actualizarInidivualMostrarTodos, this.flagExcVelocidad, mostrarNoSincronizar);

			}
		}catch(Exception e){
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getContext(),"Lo sentimos ha ocurrido un error inesperado. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	public void setearAsincrona(final List<Movil> list, final Boolean actualizarInidivualMostrarTodos, final Boolean flagExcVelocidad, final Boolean mostrarNoSincronizar){
		// Resets the progress bar and counter and sets total_vehiculos to the list size before any
		// request is queued, because the response handlers compare against them. An empty list
		// issues no request.
		progressBar.setProgress(0);
		progressBar.setMax(list.size());
		progresoActualizacion = 0;
		progressBar.setVisibility(View.VISIBLE);
		Set<String> movilesSeleccionados = new HashSet<>();
		total_vehiculos = list.size();
		for (int i = 0; i < list.size(); i++) {
			obtnerVehiculos(list.get(i).getId(), actualizarInidivualMostrarTodos, flagExcVelocidad, mostrarNoSincronizar);
			// Without a sync one request is enough, since its handler redraws every selected
			// vehicle from the database; the loop stops after it.
			if(mostrarNoSincronizar){
				break;
			}
			// The id set grows on each pass and is committed every iteration, so the saved
			// selection lists every vehicle requested so far.
			movilesSeleccionados.add(list.get(i).getId());
			SharedPreferences.Editor editor = pref.edit();
			editor.putStringSet("movilesSeleccionados", movilesSeleccionados);
			editor.commit();
		}
	}


	public void getFechaCalendario(final String mobileid) {
		final Calendar c = Calendar.getInstance();
		// The picker opens on today's date, and newDate1 is the moment the picker is created.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		Date newDate1 = new Date();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this.getActivity(),new DatePickerDialog.OnDateSetListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String dayOfMont = String.valueOf(dayOfMonth);
				String NewMonth = String.valueOf(monthOfYear+1);
				if(dayOfMont.length()!= 2){
					dayOfMont = "0" + dayOfMont;
				}
				if(NewMonth.length()!= 2){
					NewMonth = "0" + NewMonth;
				}

				// Fecha is yyyyMMdd with zero padding, so month index 0 and day 7 give 01 and 07;
				// it has no slashes, so the later slash removal changes nothing.
				Fecha = year+NewMonth+dayOfMont +""; //para obtener la fecha en calendario
				String AuxFecha= year+"-"+NewMonth+"-"+dayOfMont;
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date cc1 = new Date();
				try {
					cc1=  sdf1.parse(AuxFecha);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The chosen day is parsed as local midnight, so today passes the check and any
				// later day is rejected.
				if(newDate1.compareTo(cc1) < 0){
					Toast.makeText(getActivity(),"La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();

				}else{
					// With a date and no stop value, obtnerReporteVehiculos sends the date-range
					// request, and the empty hours default to the whole day.
					mostrar_reporte(TIPO_REP_RUTA_DIA,mobileid,Fecha,"", "", "", "1","","");
				}
			}
		}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}


	// Builds, configures and shows the bottom sheet in bottomSheetDialogFragment, only once a
	// refresh has counted a vehicle.
	public void cargarbootomSheet(String  mobileid)
	{
		if(progresoActualizacion != 0){

			// Instantiate the class so we can create our modal bottom sheet
			bottomSheetDialogFragment = new TutsPlusBottomSheetDialogFragment();

			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setMobileid(mobileid);
			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFragmentMapa(yo);
			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagReporte(true);
			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setCodigoRecorrido("");
			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setTipoReporte(tipoReporte);

			((TutsPlusBottomSheetDialogFragment)bottomSheetDialogFragment).setFlagExcVelocidad(flagExcVelocidad);
			bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
		}
	}


	public void getFechaCalendarioparaParadas(final String mobileid) {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		Date newDate1 = new Date();
		DatePickerDialog datePickerDialog = new DatePickerDialog(this.getActivity(),new DatePickerDialog.OnDateSetListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				String dayOfMont = String.valueOf(dayOfMonth);
				String NewMonth = String.valueOf(monthOfYear+1);
				if(dayOfMont.length()!= 2){
					dayOfMont = "0" + dayOfMont;
				}
				if(NewMonth.length()!= 2){
					NewMonth = "0" + NewMonth;
				}

				// Same formatting and future-date check as getFechaCalendario.
				Fecha = year+NewMonth+dayOfMont +""; //para obtener la fecha en calendario
				String AuxFecha= year+"-"+NewMonth+"-"+dayOfMont;
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date cc1 = new Date();
				try {
					cc1=  sdf1.parse(AuxFecha);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if(newDate1.compareTo(cc1) < 0){
					Toast.makeText(getActivity(),"La fecha que ingreso no es correcta", Toast.LENGTH_SHORT).show();
				}else{
					// Passing the repoortePorParadas field, "2" unless changed, with the date
					// sends obtnerReporteVehiculos to the stops request even though the type given
					// is route of day.
					mostrar_reporte(TIPO_REP_RUTA_DIA,mobileid,Fecha,repoortePorParadas, "", "", "1","","");
				}

			}
		}, mYear, mMonth, mDay);
		datePickerDialog.show();
	}

}
