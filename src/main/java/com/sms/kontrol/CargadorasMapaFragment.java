/*
 * Shows one selected loader (cargadora) from the local database on a Google map, with a circle of
 * a set radius around it and the trucks stored locally, and refreshes those local tables from a
 * web service. Settings come from the "datosUsuario" preferences: user id, selected loader id,
 * radius and last tab. sincronizar sends two Volley requests, and each response handler rewrites
 * its table through OperacionesDB and then calls mostrar_elementos, which clears the map and
 * redraws every marker from the database. Each marker carries its info-window fields in its
 * snippet, split by the markers %1# to %6#, and the info window adapter cuts them apart again.
 * Nothing is drawn until the map is ready, because mostrar_elementos does nothing while googleMap
 * is null.
 */
package com.sms.kontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CargadorasMapaFragment extends Fragment {

	clsLog Log = new clsLog(); // Clase para el manejo de Log de errores
	/**
	 * Every catch block writes its stack trace into this one writer, and it is never cleared, so
	 * each appendLog call passes all the traces gathered so far, not just the latest one.
	 */
	StringWriter errors = new StringWriter();

	/**
	 * Positions line up with googleMap.getMapType() - 1 in showMapTypeSelectorDialog:
	 * MAP_TYPE_NORMAL (1) maps to index 0 and MAP_TYPE_SATELLITE (2) to index 1.
	 */
	private static final CharSequence[] MAP_TYPE_ITEMS = { "Normal", "Satélite" };
	MapView mMapView;
	/**
	 * Stays null until onMapReady runs, and every drawing method depends on it.
	 */
	private GoogleMap googleMap;
	private OperacionesDB db = null;
	/**
	 * Holds the cursor most recently opened by mostrar_elementos, and onDestroy closes it.
	 */
	Cursor cursor;
	String iduser = "", URL = "";
	SharedPreferences pref;
	Funciones funciones;
	/**
	 * Chooses the base address used by both web requests: 1 and 2 pick specific hosts, and any
	 * other value, including the default 0, picks the third one.
	 */
	int plataforma = 0;
	private ProgressDialog DialogoProgreso;
	/**
	 * The two Result fields hold the text of the last record each response handler processed.
	 */
	String URLRes, ResultCamiones = "", ResultCargadoras = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Opened once here and used by every later read and write, so it has to stay open
			// until onDestroy closes it.
			db = new OperacionesDB(getContext());
			db.open();

			pref = getActivity().getSharedPreferences("datosUsuario",
					Context.MODE_PRIVATE);
			// The current empty values act as the defaults when the preference keys are missing.
			iduser = pref.getString("userid", iduser);
			URL = pref.getString("URL", URL);
			funciones = new Funciones();
		} catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getContext(),
					"Lo sentimos ha ocurrido un error al iniciar el módulo de Mapa. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",
					Toast.LENGTH_LONG).show();
			// The user is only told about the failure; db, pref or funciones may then still be
			// null, and later calls that use them will fail.
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cargadoras_mapa,
				container, false);

		mMapView = (MapView) rootView.findViewById(R.id.mapView);
		// A MapView needs the host's lifecycle calls passed on to it, starting with onCreate and
		// the saved state here.
		mMapView.onCreate(savedInstanceState);

		// Resumed straight away so the map starts rendering without waiting for the fragment's own
		// onResume.
		mMapView.onResume();

		try {
			// Initializing Maps lets BitmapDescriptorFactory and CameraUpdateFactory be used, and
			// mostrarMarcador relies on both. A failure is only printed.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap mMap) {
				// Everything below needs the live map, so the adapter, the menu and the first draw
				// are all set up only inside this callback.
				googleMap = mMap;

				// For showing a move to my loction button
				if (ActivityCompat.checkSelfPermission(getActivity(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat
								.checkSelfPermission(
										getActivity(),
										Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// If neither fine nor coarse location permission is granted, the callback
					// stops here, and the info window adapter, the options menu and the first draw
					// are all skipped.
					return;
				}

				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setRotateGesturesEnabled(false);
				// Builds each marker's info window from its title and from the six segments packed
				// into its snippet.
				googleMap
						.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
							@Override
							public View getInfoContents(Marker marker) {
								View v = getActivity().getLayoutInflater()
										.inflate(R.layout.info_window_cargadora,
												null);
								String mTitulo = marker.getTitle();
								String mDescripcion = marker.getSnippet();
								// Each segment is the text between two markers. For example, the
								// snippet "A%1#B%2#%3#C%4#D%5#E%6#" gives "A", "B", "", "C", "D",
								// "E". The snippet must hold all six markers in order, or
								// substring throws.
								String mPlacaF = mDescripcion.substring(0,
										mDescripcion.indexOf("%1#"));
								String mFecha = mDescripcion
										.substring(
												mDescripcion.indexOf("%1#") + 3,
												mDescripcion.indexOf("%2#"));
								String mUbicacion = mDescripcion
										.substring(
												mDescripcion.indexOf("%2#") + 3,
												mDescripcion.indexOf("%3#"));
								String mDistancia = mDescripcion
										.substring(
												mDescripcion.indexOf("%3#") + 3,
												mDescripcion.indexOf("%4#"));
								String mCapacidad = mDescripcion
										.substring(
												mDescripcion.indexOf("%4#") + 3,
												mDescripcion.indexOf("%5#"));
								String mTiempoEspera = mDescripcion
										.substring(
												mDescripcion.indexOf("%5#") + 3,
												mDescripcion.indexOf("%6#"));

								TextView tvNombre = ((TextView) v
										.findViewById(R.id.place_title));
								tvNombre.setText(mTitulo);

								TextView tvPlacaF = ((TextView) v
										.findViewById(R.id.place_placa));
								// Each row adds the value after the label text already in the
								// layout, and a row whose segment is empty is hidden with GONE.
								if (!mPlacaF.equals("")) {
									tvPlacaF.setText(tvPlacaF.getText()
											.toString() + " " + mPlacaF);
								} else {
									tvPlacaF.setVisibility(View.GONE);
								}

								TextView tvFecha = ((TextView) v
										.findViewById(R.id.place_fecha));
								if (!mFecha.equals("")) {
									tvFecha.setText(tvFecha.getText()
											.toString() + " " + mFecha);
								} else {
									tvFecha.setVisibility(View.GONE);
								}

								TextView tvUbicacion = ((TextView) v
										.findViewById(R.id.place_ubicacion));
								if (!mUbicacion.equals("")) {
									tvUbicacion.setText(tvUbicacion.getText()
											.toString() + " " + mUbicacion);
								} else {
									tvUbicacion.setVisibility(View.GONE);
								}

								TextView tvDistancia = ((TextView) v
										.findViewById(R.id.place_distancia));
								if (!mDistancia.equals("")) {
									// Metres are appended to the distance, and tons to the
									// capacity below.
									tvDistancia.setText(tvDistancia.getText()
											.toString()
											+ " "
											+ mDistancia
											+ " m");
								} else {
									tvDistancia.setVisibility(View.GONE);
								}

								TextView tvCapacidad = ((TextView) v
										.findViewById(R.id.place_capacidad));
								if (!mCapacidad.equals("")) {
									tvCapacidad.setText(tvCapacidad.getText()
											.toString()
											+ " "
											+ mCapacidad
											+ " ton");
								} else {
									tvCapacidad.setVisibility(View.GONE);
								}

								TextView tvTiempoEspera = ((TextView) v
										.findViewById(R.id.place_tiempo_espera));
								if (!mTiempoEspera.equals("")) {
									tvTiempoEspera.setText(tvTiempoEspera
											.getText().toString()
											+ " "
											+ mTiempoEspera);
								} else {
									tvTiempoEspera.setVisibility(View.GONE);
								}

								return v;
							}

							@Override
							public View getInfoWindow(Marker marker) {
								// Returning null lets the map keep its default window frame and
								// place getInfoContents inside it.
								return null;
							}
						});

				// The options menu appears only once the map is ready. The initial draw then runs
				// only if the stored "lastTab" is 0, and it defaults to -1 when missing.
				setHasOptionsMenu(true);

				// Mostrar los elementos si la última pestaña seleccionada es
				// la 0
				if (pref.getInt("lastTab", -1) == 0)
					mostrar_elementos();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle callback is passed on to the MapView so the map pauses, resumes and frees
		// its resources with the fragment.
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
		// The map is destroyed first, then the database and the last open cursor are closed.
		mMapView.onDestroy();
		if (db != null) {
			db.close();
		}
		if (cursor != null)
			cursor.close();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	/**
	 * Mostrar la cargadora seleccionada y los camiones en el mapa
	 */
	public void mostrar_elementos() {
		// Calls made before the map is ready are ignored, so they draw nothing.
		if (googleMap != null) {
			// Clearing first removes old markers and circles, so calling this again after each
			// sync does not pile them up.
			googleMap.clear();
			try {
				// "0" means no loader is selected, and then nothing is drawn at all. A value that
				// is not a number throws NumberFormatException, which the catch below handles.
				String mCargSelec = pref.getString("cargadoraSeleccionada", "0");
				if(Integer.parseInt(mCargSelec)!=0) {
				cursor = db.obtenerCargadora(Integer.parseInt(mCargSelec));
				// This radius is in metres and later sizes the circle. A missing value gives "0",
				// which means a circle of radius 0.
				Double mRadio = Double.parseDouble(pref.getString(
						"radioCargadora", "0")); // Radio en metros
				// Only the values of the last row read are kept. If the loader query returns no
				// rows, neither the trucks nor the loader are drawn.
				if (cursor.moveToFirst()) {
					String mCodCarg, mNombCarg, mLong, mLat, mTeleFono, mImagenCarg;
					// Iterar sobre la tabla.
					do {
						mCodCarg = cursor.getString(1);
						mNombCarg = cursor.getString(2);
						mLong = cursor.getString(4);
						mLat = cursor.getString(5);
						mTeleFono = cursor.getString(6);
						mImagenCarg = cursor.getString(9);
						// Obtengo los datos de la cargadora; se conservan los
						// del último registro

					} while (cursor.moveToNext());

					// Obtener los camiones de la cargadora seleccionada
					cursor = db.obtenerCamion("");

					String mTitulo, mSnippet;

					// Each truck row gives one marker, placed at its latitude and longitude and
					// labelled with its plate.
					if (cursor.moveToFirst()) {
						// Iterar sobre la tabla.
						do {
							String mIdVehiculo = cursor.getString(1);
							String mPlacaF = cursor.getString(2);
							String mTipoCarga = cursor.getString(3);
							String mModelo = cursor.getString(4);
							String mLongitud = cursor.getString(5);
							String mLatitud = cursor.getString(6);
							String mDireccion = cursor.getString(8);
							String mFecha = cursor.getString(10);
							String mEstadoAux = cursor.getString(11);
							String mImagenVehi = cursor.getString(12);
							// The title is the vehicle id. The snippet packs load type, model, an
							// empty segment, date, auxiliary state and address into the six
							// marker-separated slots that the info window reads.
							mTitulo = mIdVehiculo;
							// Info a mostrar en la ventana de información
							mSnippet = mTipoCarga + "%1#" + mModelo + "%2#"
									+ "%3#" + mFecha + "%4#" + mEstadoAux
									+ "%5#" + mDireccion + "%6#";
							// A latitude or longitude that cannot be parsed throws, and the catch
							// below stops the whole redraw.
							mostrarMarcador(Double.parseDouble(mLatitud),
									Double.parseDouble(mLongitud), mImagenVehi,
									mPlacaF, true, mTitulo, mSnippet);

						} while (cursor.moveToNext());

					}

					// The loader is drawn after the trucks, so its camera animation is the last
					// one asked for and the view ends centred on it. Its snippet fills only the
					// second and third slots (name and phone), so the info window hides the other
					// rows.
					mTitulo = mCodCarg;
					// Info a mostrar en la ventana de información
					mSnippet = "%1#" + mNombCarg + "%2#" + mTeleFono + "%3#"
							+ "%4#" + "%5#" + "%6#";
					// After this marker, a circle of mRadio metres is drawn around the same point,
					// using the primary colour for its edge and a 25% alpha version of it for its
					// fill.
					mostrarMarcador(Double.parseDouble(mLat),
							Double.parseDouble(mLong), mImagenCarg, mCodCarg,
							true, mTitulo, mSnippet);

					// Pintar el radio de búsqueda
					googleMap
							.addCircle(new CircleOptions()
									.center(new LatLng(Double
											.parseDouble(mLat), Double
											.parseDouble(mLong))).radius(
											mRadio)
									.strokeColor(
											getResources().getColor(
													R.color.colorPrimary))
									.strokeWidth(3)
									.fillColor(
											getResources()
													.getColor(
															R.color.colorPrimaryAlpha25)));
				}
				}
			} catch (Exception e) {
				// A failure anywhere in the redraw stops it partway, so the map may show only some
				// markers.
				e.printStackTrace(new PrintWriter(errors));
				Toast.makeText(
						getActivity(),
						getString(R.string.error_mostrar_elemento)
								+ "mkontrol_log.txt", Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt",
						getActivity());
			}
		}
	}

	/**
	 * Sincroniza los camiones a mostrar en el mapa a través de una srvicio web
	 */
	public void sincronizar() {
		try {
			// An empty default here, unlike the "0" default in mostrar_elementos, stands for no
			// loader being selected.
			String mCargadoraSelec = pref.getString("cargadoraSeleccionada", "");
			String mRadio = pref.getString("radioCargadora", "0");
			// The radius is sent as a double's text. For example, "500" becomes 500.0, which is
			// sent as "500.0".
			Double mRadioD = Double.parseDouble(mRadio);
			// Requests are sent when a loader id is stored or when the radius differs from "0".
			if (!mCargadoraSelec.equals("") || !mRadio.equals("0")) {
				if (funciones.isConnectedToInternet(getContext())) {
				
					// The progress dialog is set up here, and the success branches of both
					// handlers dismiss it.
					DialogoProgreso = new ProgressDialog(getContext());
					DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					DialogoProgreso.setMessage(getString(R.string.dialogo_cargar_mapa));
					DialogoProgreso.setIndeterminate(true);
					DialogoProgreso.setCancelable(false);
					
					// The two requests run on separate queues, so their responses can arrive in
					// either order. Each one redraws the map from whatever the database holds at
					// that moment.
					obtnerComiones(mCargadoraSelec, String.valueOf(mRadioD));
					obtnerCargadoras(mCargadoraSelec);
				} else {
					Toast.makeText(
							getContext(),
							"No se puede establecer comunicacion con el servicio Web. Favor verifique la conexión a Internet",
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getContext(),
					"Lo sentimos ha ocurrido un error inesperado. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt",
					Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	/**
	 * Método que consume el servicio web de lista de camiones alrededor de una
	 * cargadora seleccionada
	 * 
	 * @param mIdCargSelec
	 *            Id de la cargadora
	 * @param mRadio
	 *            El radio
	 */
	public void obtnerComiones(String mIdCargSelec, String mRadio) {
		if (plataforma == 1) {
			URLRes = "https://203.0.113.3/KONTROLWSJSON";
		} else
		if(plataforma==2){
			URLRes = "https://www.tracking.example/TrackWSREST";

		}
		else {
			URLRes = "https://203.0.113.3/KontrolWSRest";
		}
		// The query joins the operation code, the user, the loader and the radius. With user "7",
		// loader "3" and radius "500.0", the query ends in "KontrolA038¤7¥3¥500.0".
		String strDatosConsulta = URLRes
				+ "/api/Servicio?strDatosConsulta=KontrolA038¤"
				+ iduser + "¥" + mIdCargSelec + "¥" + mRadio;
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, strDatosConsulta, null, new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject object) {
		            	String aviso = "";
						try {
							// The response is parsed again from its text, and getString throws
							// JSONException when there is no "Result" key.
							JSONObject jsonObject = new JSONObject(String.valueOf(object));
							aviso = jsonObject.getString("Result");
							// A "¥" in the result marks a list of records. Anything else is
							// checked against the two known status texts, and any other text is
							// ignored.
							if (aviso.contains("¥")) {
								String rtnJSON[] = aviso.split("¥");
	
								// The truck table is emptied first, so trucks missing from this
								// response disappear from the map.
								db.deleteCamion();
	
								// Index 0 is the text before the first "¥" and is skipped. For
								// example, "H¥1¤…¥2¤…" gives two records.
								for (int i = 1; i < rtnJSON.length; i++) {
									ResultCamiones = rtnJSON[i];
									// Each record is split on "¤" and must have at least 13
									// fields, indexes 0 to 12, or reading the array fails.
									String vehiArray[] = ResultCamiones
											.split("¤");
	
									String mIdVehiculo = vehiArray[0];
									String mPlacaF = vehiArray[1];
									String mTipoCarga = vehiArray[2];
									String mModelo = vehiArray[3];
									String mLongitud = vehiArray[4];
									String mLatitud = vehiArray[5];
									String mKm = vehiArray[6];
									String mDireccion = vehiArray[7];
									String mFecha = vehiArray[8];
									String mEstadoAux = vehiArray[9];
									String mImagenVehi = vehiArray[10];
									String mIdEstadoCarg = vehiArray[11];
									 String mVelocidad = vehiArray[12];
	
									// Si el registro ya existe se actualiza de lo
									// contrario se inserta
									if (db.consultarCamion(mIdVehiculo)) {
										db.actualizarCamion(mIdVehiculo,
												mPlacaF, mTipoCarga, mModelo,
												mLongitud, mLatitud, mKm,
												mDireccion, mFecha,
												mEstadoAux, mImagenVehi,
												mIdEstadoCarg, mVelocidad);
									} else {
										db.insertarCamion(mIdVehiculo, mPlacaF,
												mTipoCarga, mModelo, mLongitud,
												mLatitud, mKm, mDireccion,
												mFecha, mEstadoAux,
												mImagenVehi, mIdEstadoCarg, mVelocidad);
									}
	
								}
								// The map is redrawn only after every record is stored, then the
								// progress dialog is closed.
								mostrar_elementos();
								
								// Cierre del Dialog
								if (DialogoProgreso != null)
									DialogoProgreso.dismiss();
									
							} else if (aviso.equals("-400")) {
								Toast.makeText(
										getContext(),
										"Error de conexión. Intente de nuevo en otro momento.",
										Toast.LENGTH_LONG).show();
							} else if (aviso
									.equals("ERRORSQL: No hay registros")) {
								// With no trucks, the table is cleared and the map redrawn, so old
								// trucks disappear and only the loader and its circle stay.
								db.deleteCamion();
								Toast.makeText(getContext(),
										"No hay camiones cercanos a esta cargadora.",
										Toast.LENGTH_LONG).show();
								mostrar_elementos();
							}
	
						} catch (JSONException e) {
							e.printStackTrace(new PrintWriter(errors));
							Log.appendLog(errors.toString(), "mkontrol_log.txt",getActivity());
						}
	
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
						// A network failure only shows a toast. It changes no data and does not
						// dismiss the progress dialog.
						Toast.makeText(	getActivity(),	getResources().getText(R.string.error_inesperado)+ "mkontrol_log.txt", Toast.LENGTH_LONG).show();
		            }
		        });
		    // Each call builds its own request queue.
		    RequestQueue requestQueue = Volley.newRequestQueue(getContext());
		    requestQueue.add(jsonRequest);



	}

	/**
	 * Método que consume el servicio web de lista de cargadoras
	 * 
	 * @param mIdCargSelec
	 *            Id de la cargadora
	 */
	public void obtnerCargadoras(String mIdCargSelec) {
		if (plataforma == 1) {
			URLRes = "https://203.0.113.3/KONTROLWSJSON";
		} else
		if(plataforma==2){
			URLRes = "https://www.tracking.example/TrackWSREST";

		}
		else {
			URLRes = "https://203.0.113.3/KontrolWSRest";
		}
		// This is the same query shape as the truck request without the radius, for example
		// "KontrolA039¤7¥3".
		String strDatosConsulta = URLRes
				+ "/api/Servicio?strDatosConsulta=KontrolA039¤"
				+ iduser + "¥" + mIdCargSelec;
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, strDatosConsulta, null, new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject object) {
		            	String aviso = "";
		            	
						try {
							JSONObject jsonObject = new JSONObject(String.valueOf(object));
							aviso = jsonObject.getString("Result");
							
							if (aviso.contains("¥")) {
								String rtnJSON[] = aviso.split("¥");
	
								// Only the selected loader's row is deleted before the records are
								// stored, so other loaders' rows stay in the table.
								db.deleteCargadora(mIdCargSelec);
	
								for (int i = 1; i < rtnJSON.length; i++) {
									ResultCargadoras = rtnJSON[i];
									// Each record needs at least 11 fields, and the id in field 0
									// must parse as an int or NumberFormatException is thrown.
									String vehiArray[] = ResultCargadoras.split("¤");
		
									String mIdCarg = vehiArray[0];
									String mNombre = vehiArray[1];
									String mMinProd = vehiArray[2];
									String mMinTM = vehiArray[3];
									String mMinTPH = vehiArray[4];
									String mLongitud = vehiArray[5];
									String mLatitud = vehiArray[6];
									String mObserv = vehiArray[7];
									String mCapMax = vehiArray[8];
									String mTele = vehiArray[9];
									
									String mDetalle = vehiArray[10];
									// Si el registro ya existe se actualiza de lo
									// contrario se inserta
	
									if (!db.consultarCargadora(Integer
											.parseInt(mIdCarg))) {
										db.insertarCargadora(
												Integer.parseInt(mIdCarg),
												mNombre, mMinProd, mMinTM, mMinTPH,
												mLongitud, mLatitud, mObserv,
												mCapMax, mTele, mDetalle);
									} else {
										db.actualizarCargadora(
												Integer.parseInt(mIdCarg),
												mNombre, mMinProd, mMinTM, mMinTPH,
												mLongitud, mLatitud, mObserv,
												mCapMax, mTele, mDetalle);
									}
		
								}
								// Storing the loader then redrawing makes its new position, name
								// and phone show at once.
								mostrar_elementos();
								// Cierre del Dialog
								if (DialogoProgreso != null)
									DialogoProgreso.dismiss();
								
							} else if (aviso.equals("-400")) {
								Toast.makeText(
										getContext(),
										"Error de conexión. Intente de nuevo en otro momento.",
										Toast.LENGTH_LONG).show();
							} else if (aviso.equals("ERRORSQL: No hay registros")) {
								db.deleteCargadora(mIdCargSelec);
								Toast.makeText(getContext(),
										"No hay registros de cargadora para este usuario.",
										Toast.LENGTH_LONG).show();
								mostrar_elementos();
							}
						} catch (JSONException e) {
							e.printStackTrace(new PrintWriter(errors));
							Log.appendLog(errors.toString(), "mkontrol_log.txt",
									getActivity());
						}
	
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Toast.makeText(	getActivity(),	getResources().getText(R.string.error_inesperado)+ "mkontrol_log.txt", Toast.LENGTH_LONG).show();
		            }
		        });
		    RequestQueue requestQueue = Volley.newRequestQueue(getContext());
		    requestQueue.add(jsonRequest);


	}

	/**
	 * Método para mostrar un marcador en el mapa con su latitud y longitud
	 * 
	 * @param latitud
	 *            La latitud de la posición
	 * @param longitud
	 *            La longitud de la posición
	 * @param icono
	 *            Nombre de la imagen del icono
	 * @param texto
	 *            Texto a mostrar en el marcador
	 * @param animate
	 *            Si se centra la cámara en el marcador
	 * @param mTitulo
	 *            Título del marcador
	 * @param mDescripcion
	 *            Descripción para la ventana de información
	 */
	private void mostrarMarcador(double latitud, double longitud, String icono,
			String texto, Boolean animate, String mTitulo, String mDescripcion) {
		try {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View marker = inflater.inflate(R.layout.marker_view, null);
			TextView markerLabel = (TextView) marker
					.findViewById(R.id.marker_text);
			markerLabel.setText(String.valueOf(texto));

			int resid;
			// The last four characters are removed as the file extension: "truck.png" becomes
			// "truck". A null name, or one shorter than four characters, becomes "".
			icono = icono == null || icono.length() < 4 ? "" : icono.substring(0, icono.length() - 4);
			if (icono == null || icono.equals("")) {
				// With no name, or with a name that matches no drawable (getIdentifier returns 0),
				// the "car" drawable is used.
				resid = getActivity().getResources().getIdentifier("car",
						"drawable", getActivity().getPackageName());
			} else {
				resid = getActivity().getResources().getIdentifier(icono,
						"drawable", getActivity().getPackageName());
				if (resid == 0) {
					resid = getActivity().getResources().getIdentifier("car",
							"drawable", getActivity().getPackageName());
				}
			}

			Drawable drawable = getResources().getDrawable(resid);
			ImageView markerIcon = (ImageView) marker
					.findViewById(R.id.imageView1);
			markerIcon.setImageDrawable(drawable);

			// The inflated view, with its label and icon, is drawn into a bitmap that becomes the
			// marker's icon.
			MarkerOptions marca = new MarkerOptions()
					.position(new LatLng(latitud, longitud))
					.title(mTitulo)
					.snippet(mDescripcion)
					.icon(BitmapDescriptorFactory
							.fromBitmap(createDrawableFromView(getActivity(),
									marker)));

			Marker mark = googleMap.addMarker(marca);
			mark.setPosition(new LatLng(latitud, longitud));

			if (animate) {

				LatLng ubicacion = new LatLng(latitud, longitud);

				// The camera centres on the marker at zoom 14.5, facing north with no tilt.
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newCameraPosition(new CameraPosition.Builder()
								.target(ubicacion)
								.zoom(Float.parseFloat("14.5")).bearing(0)
								.tilt(0).build());

				googleMap.animateCamera(cameraUpdate);
			}
		} catch (Exception e) {
			// A failure here loses only this marker, and the caller goes on with the next one.
			e.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getContext(),
					"Lo sentimos ha ocurrido un error al mostrar la posición del móvil en el mapa. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",
					Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}
	}

	/**
	 * Crea un mapa de bit en base a una vista o layout
	 * 
	 * @param view
	 *            La vista a la cual se va a convertir en mapa de bit
	 * @return Regresa el mapa de bit calculado
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		// Any failure is swallowed, and null is returned.
		Bitmap bitmap = null;
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			// The view is measured against the screen size, and the bitmap below takes the view's
			// measured width and height.
			view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.layout(0, 0, displayMetrics.widthPixels,
					displayMetrics.heightPixels);
			view.buildDrawingCache();
			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
					view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The view is drawn onto the canvas, which writes its pixels into the bitmap.
			view.draw(canvas);
		} catch (Exception e) {

		}
		return bitmap;
	}

	/**
	 * Muestra un dialogo donde se puede seleccionar el tipo de mapa
	 */
	private void showMapTypeSelectorDialog() {
		// Preparar el nombre del dialogo y el id actual de tipo de mapa
		String mTitulo = getString(R.string.seleccionar_tipo_mapa);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(mTitulo);
		// getMapType() is 1 for normal and 2 for satellite, so subtracting 1 gives the index of
		// the item that is checked.
		int mCurrentMapTypeIndex = googleMap.getMapType() - 1;
		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, mCurrentMapTypeIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The chosen position sets the map type directly, and any unmatched
						// position falls back to normal.
						switch (item) {
						case 0:
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
						case 1:
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case 2:
							googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							break;
						default:
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
						}
						dialog.dismiss();
					}
				});

		AlertDialog mapTypeDialog = builder.create();
		// A touch outside the dialog closes it and leaves the map type as it was.
		mapTypeDialog.setCanceledOnTouchOutside(true);
		mapTypeDialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cargadoras_mapa, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tipo_mapa:
			// The parent's handler is still called after the dialog opens, and its result is
			// returned.
			showMapTypeSelectorDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
