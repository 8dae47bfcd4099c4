/*
 * Shows the signed-in user's detailed notifications (type 2) from the local database in a
 * searchable list and lets the user act on one of them. onCreateView opens the database and reads
 * user and platform settings from the "datosUsuario" preferences. onResume and every search change
 * rebuild the list through displayListView, which fills velocidadList and a fresh MyCustomAdapter.
 * Tapping a row stores the selection, marks it read locally, reports it as received to a web
 * service, and opens an action mode and context menu. Their items dial the vehicle's phone, pick a
 * contact to dial, or open a location screen, using fields such as telefono,
 * notificacionSeleccionada and idNotificacion that a row tap must set first.
 */
package com.sms.kontrol.notificaciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sms.kontrol.EstadoActualActivity;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.kontrol.extras.Utilerias;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class rptNotificacionT2 extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{

	ListView listView;
	View rootView;
	/**
	 * Shared by displayListView and obtenerUbicacion, each of which replaces and closes it;
	 * onDestroy closes whatever is still referenced.
	 */
	private Cursor cursor;

	Utilerias util = new Utilerias();
	static String valores ;
	static String valoresURL  ;

	static boolean errored = false;
	static String msgError;

	static String idUsuario;

	FragmentManager fragmentManager = getFragmentManager();

	String strResultado = "";
	/**
	 * Last row object built by displayListView; changeBackground paints rows only once this is
	 * non-null, that is after at least one row has been loaded.
	 */
	NotificacionClass notificacion = null;

	static String iduser = "";
	/**
	 * Rows of the current list, indexed by the same positions as the ListView; getView and the
	 * click handler read from it directly.
	 */
	ArrayList<NotificacionClass> velocidadList;
	MyCustomAdapter dataAdapter = null;

	String query,strTipoAviso,strAviso,mensaje,getMobileLastReport,passKontrol,strError;
	String URLRes;

	private static final int REQUEST_CODE_PICK_CONTACTS = 1;
	private Uri uriContact;
	private String contactID;     // contacts unique ID
	private String login,remember,password;
	/**
	 * Notification type handled by this screen; passed as the string "2" to every database call
	 * and saved under "tipoNotificacion".
	 */
	public static final int NOTIFICACION_DETALLADA = 2;
	int requestCode = 0;
	int contadormensajes = 0;
	boolean getMensajes;
	String getMobileExceso="";


	/**
	 * Details of the tapped row; telefono starts as "0", which the call actions treat as having no
	 * number.
	 */
	String telefono="0",plate = "",motorista = "",image = "";
	clsLog Log = new clsLog();
	/**
	 * One writer reused by every catch block, so each appended log entry holds all stack traces
	 * captured since the fragment was created.
	 */
	StringWriter errors = new StringWriter();
	private OperacionesDB db;
	/**
	 * Row count of the last displayListView query, read by the search handlers to word the results
	 * label.
	 */
	int results = 0;


	/**
	 * Filter text passed to obtenerNotificacion; it starts empty and is replaced by each search
	 * change or submit.
	 */
	String searchMobile = "";

	MenuItem searchItem;
	SearchView searchView;

	int mSelectedItem = -1;
	private ActionMode mActionMode;
	String notificacionSeleccionada = "";
	/**
	 * Height of the last tapped row, used to centre the remembered position when the list is
	 * rebuilt; 0 until a row is tapped.
	 */
	int itemHeight = 0;
	SharedPreferences pref;
	int seleccionadaPosicion = 0;
	int	sdk ;
	TextView lblResults;
	int plataforma = 0;
	public String NotificacionStatus = "";
	public String resultNotiEstado = "";
	/**
	 * State sent to the server along with idNotificacion; the click handler sets it to "1" before
	 * reporting.
	 */
	String estadoRecibido = "";
	String idNotificacion="";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.rptnotificacion, container,
				false);

		try{
			db = new OperacionesDB(getActivity());
			// The database stays open for the fragment's life and is closed in onDestroy;
			// displayListView and obtenerUbicacion need it open.
			db.open();
			// Without this flag onCreateOptionsMenu is never called for the fragment, and the
			// search view would not exist.
			setHasOptionsMenu(true);

			lblResults = (TextView) rootView.findViewById(R.id.lblResultSpeed);
			pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
			// Parses the stored text as an integer and back; if the key is missing or not numeric,
			// new Integer throws NumberFormatException, which skips the remaining reads and the
			// commit and lands in the catch below.
			remember = new Integer(pref.getString("remember", remember)).toString();
			password = pref.getString("password", this.password);
			login = pref.getString("login", this.login);
			iduser = pref.getString("userid", iduser);
			plataforma = pref.getInt("plataforma", plataforma);

			SharedPreferences.Editor editor = pref.edit();

			// Records that the detailed type is the one on screen, as the string "2".
			editor.putString("tipoNotificacion", String.valueOf(NOTIFICACION_DETALLADA));

			editor.commit();
		}catch (Exception exc)
		{
			exc.printStackTrace(new PrintWriter(errors));
			Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al iniciar módulo de reporte de excesos de velocidad. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_rptvelocidad, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// searchItem and searchView are set here and later used by onQueryTextSubmit and
		// onMenuItemActionCollapse to collapse the view and hide the keyboard.
		searchItem = menu.findItem(R.id.buscar);
		searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);

		searchView
				.setQueryHint("Digite la placa, el alias o el nombre del motorista");
	}

	/**
	 * Array adapter over velocidadList that also keeps a per-position selection map, which the
	 * click handler fills and the action mode clears.
	 */
	private class MyCustomAdapter extends ArrayAdapter<NotificacionClass> {
		private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

		public MyCustomAdapter(Context context, int textViewResourceId,
							   ArrayList<NotificacionClass> trackerList) {
			super(context, textViewResourceId, trackerList);

			ArrayList<NotificacionClass> trackerList2 = new ArrayList<NotificacionClass>();
			trackerList2.addAll(trackerList2);
		}

		public boolean isPositionChecked(int position) {
			// A position never put in the map counts as not checked.
			Boolean result = mSelection.get(position);
			return result == null ? false : result;
		}

		public void clearSelection() {
			// Replacing the map drops every selection at once; notifyDataSetChanged redraws the
			// rows.
			mSelection = new HashMap<Integer, Boolean>();
			notifyDataSetChanged();
		}

		public void setNewSelection(int position, boolean value) {
			mSelection.put(position, value);
			notifyDataSetChanged();
		}


		/**
		 * Caches the row's text views in the row's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView plate, code,code1,code2,code3,code4,code5,code6;

		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				ViewHolder holder = null;

				// Only a brand-new row is inflated and given a holder; a recycled row reuses the
				// holder stored in its tag.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					convertView = vi
							.inflate(R.layout.listanotificacion, null);

					holder = new ViewHolder();
					holder.plate = (TextView) convertView.findViewById(R.id.plate);
					holder.code = (TextView) convertView.findViewById(R.id.code);
					holder.code1 = (TextView) convertView.findViewById(R.id.code1);
					holder.code4 = (TextView) convertView.findViewById(R.id.code4);
					holder.code5 = (TextView) convertView.findViewById(R.id.code5);
					holder.code6 = (TextView) convertView.findViewById(R.id.code6);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				NotificacionClass notificacion = velocidadList.get(position);

				// Type "137" rows show the message instead of the speed and hide the driver and
				// address fields.
				if (notificacion.getTipoNitificacion().equals("137")) {
					holder.plate.setText(notificacion.getPlate());
					holder.code.setText(notificacion.getMessage());

					// The first 11 characters are kept as they are; the rest is parsed with the
					// yyyy-MM-dd hh:mm:ss pattern and re-emitted as day-month-year on a 12-hour
					// clock with an AM/PM marker. If the rest does not match, parse throws and the
					// catch below shows the error toast.
					String fecha = notificacion.getHoraGps();
					String horaCompleta =fecha.substring(11);
					String fechaSinResto = fecha.substring(0,11);
					String nuevaFecha = "";
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
					Date date = format.parse(horaCompleta);

					nuevaFecha = fechaSinResto+format2.format(date).toString();

					holder.code1.setText(nuevaFecha);
					holder.code4.setVisibility(View.GONE);
					holder.code5.setVisibility(View.GONE);

					// Within this branch the code is always 137, so the switch sets the label
					// "Temperatura".
					int notificación = Integer.parseInt(notificacion.getTipoNitificacion());

					switch (notificación)
					{

						case 20:
							holder.code6.setText("Botón de pánico");
							break;
						case 4:
							holder.code6.setText("Ralentí");
							break;
						case 12:
							holder.code6.setText("Exceso de velocidad");
							break;
						case 61:
							holder.code6.setText("Aceleración brusca");
							break;
						case 62:
							holder.code6.setText("Frenado brusco");
							break;
						case 87:
							holder.code6.setText("Salida de Zona ");
							break;
						case 86:
							holder.code6.setText("Ingreso de Zona");
							break;
						case 132:
							holder.code6.setText("Tarjeta vencida");
							break;
						case 133:
							holder.code6.setText("Licencia vencida");
							break;
						case 137:
							holder.code6.setText("Temperatura");
							break;
						case 139:
							holder.code6.setText("No transmisión");
							break;
						case 143:
							holder.code6.setText("Mantenimiento");
							break;
					}


				}else {
					// Every other type shows the speed, the driver and the address.
					holder.plate.setText(notificacion.getPlate());
					holder.code.setText(notificacion.getVelocidad());
					String fecha = notificacion.getHoraGps();
					String horaCompleta =fecha.substring(11);
					String fechaSinResto = fecha.substring(0,11);
					String nuevaFecha = "";
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
					Date date = format.parse(horaCompleta);

					nuevaFecha = fechaSinResto+format2.format(date).toString();

					holder.code1.setText(nuevaFecha);
					holder.code4.setText(notificacion.getMotorista());
					holder.code5.setText(notificacion.getDireccion());

					// Maps the numeric type code to a Spanish label; a code not listed leaves
					// code6 with its previous text, and a non-numeric type throws
					// NumberFormatException into the catch below.
					int notificación = Integer.parseInt(notificacion.getTipoNitificacion());

					switch (notificación)
					{

						case 20:
							holder.code6.setText("Botón de pánico");
							break;
						case 4:
							holder.code6.setText("Ralentí");
							break;
						case 12:
							holder.code6.setText("Exceso de velocidad");
							break;
						case 61:
							holder.code6.setText("Aceleración brusca");
							break;
						case 62:
							holder.code6.setText("Frenado brusco");
							break;
						case 87:
							holder.code6.setText("Salida de Zona ");
							break;
						case 86:
							holder.code6.setText("Ingreso de Zona");
							break;
						case 132:
							holder.code6.setText("Tarjeta vencida");
							break;
						case 133:
							holder.code6.setText("Licencia vencida");
							break;
						case 137:
							holder.code6.setText("Temperatura");
							break;
						case 139:
							holder.code6.setText("No transmisión");
							break;
						case 143:
							holder.code6.setText("Mantenimiento");
							break;
					}
				}

				// The image view is looked up on every call, because the holder does not cache it.
				ImageView img = (ImageView) convertView.findViewById(R.id.img);

				// Seen rows get no icon and a normal plate; unseen rows get the unread icon and a
				// bold plate, and both cases are set so recycled rows do not keep the other state.
				if (notificacion.isVisto()) {
					img.setImageResource(0);
					holder.plate.setTypeface(Typeface.DEFAULT);
				} else {
					img.setImageResource(R.drawable.ic_notification_unread);
					holder.plate.setTypeface(Typeface.DEFAULT_BOLD);
				}

				changeBackground(getContext(), convertView,
						notificacion.isVisto(), notificacion.getId());

				return convertView;
			} catch (Exception exc) {
				exc.printStackTrace(new PrintWriter(errors));
				Toast.makeText(getActivity(),
						"Lo sentimos ha ocurrido un error al intentar crear la vista. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",
						Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt",
						getActivity());
				return convertView;
			}
		}
	}

	/**
	 * Re-queries the database on every keystroke, so results always matches the current text.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		searchMobile = newText;
		query = newText;

		displayListView();

		if (searchMobile != null && !searchMobile.equals(""))
			lblResults.setVisibility(View.VISIBLE);
		else
			lblResults.setVisibility(View.GONE);

		// Worked example: results 1 gives the singular sentence, 3 gives the plural one, and 0
		// gives the "no results" sentence.
		if (results == 1)
			lblResults.setText("Se ha encontrado " + results
					+ " resultado de " + searchMobile);
		else if (results > 1)
			lblResults.setText("Se han encontrado " + results
					+ " resultados de " + searchMobile);
		else
			lblResults.setText("No se han encontrado resultados para "
					+ searchMobile);
		// Returning false leaves the SearchView to apply its default handling as well.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		searchMobile = query;
		this.query = query;

		displayListView();

		// Collapsing the search action after a submit keeps the entered query in the list, because
		// displayListView has already run with it.
		if(searchItem != null)
			searchItem.collapseActionView();

		if (searchMobile != null && !searchMobile.equals(""))
			lblResults.setVisibility(View.VISIBLE);
		else
			lblResults.setVisibility(View.GONE);

		if (results == 1)
			lblResults.setText("Se ha encontrado " + results
					+ " resultado de " + searchMobile);
		else if (results > 1)
			lblResults.setText("Se han encontrado " + results
					+ " resultados de " + searchMobile);
		else
			lblResults.setText("No se han encontrado resultados para "
					+ searchMobile);

		// Hides the soft keyboard that the search field opened.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		return false;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets the action view expand.
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Hides the results label when the search closes; the list itself keeps the last filter
		// until the next query.
		lblResults.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		return true;
	}

	/**
	 * Paints the row whose id equals notificacionSeleccionada with listview_selector_gray and
	 * every other row with listview_selector_checked_gray.
	 */
	private void changeBackground(Context context, View view,
								  boolean visto, String id) {
		if (notificacion != null) {
			Drawable gris = context.getResources().getDrawable(
					R.drawable.listview_selector_checked_gray);
			Drawable fondo = (!notificacionSeleccionada
					.equals(id)) ? gris : context
					.getResources().getDrawable(
							R.drawable.listview_selector_gray);
			view.setBackground(fondo);
		}

	}

	/**
	 * Call and location only ask the user to pick a vehicle first, because their data comes from a
	 * tapped row; contacts can open the picker directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case R.id.call:

				Toast.makeText(getActivity(),
						"Seleccione un vehículo para poder realizar llamada a motorista",
						Toast.LENGTH_LONG).show();

				return true;

			case R.id.contactos:

				try {
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
				} catch (Exception exc) {
					exc.printStackTrace(new PrintWriter(errors));
					Toast.makeText(
							getActivity(),
							"Lo sentimos ha ocurrido un error al intentar a"
									+ "brir la libreta de contactos. Para más detalle sobre el "
									+ "error verifíque el fichero sdcard/mkontrol_log.txt ",
							Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt",
							getActivity());
				}

				return true;

			case R.id.ubicacion:

				Toast.makeText(getActivity(),
						"Seleccione un vehículo para ver ubicación donde ocurrió el evento ",
						Toast.LENGTH_LONG).show();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the list from the database each time: it queries for the user, type and filter,
	 * copies every row into velocidadList, attaches a new adapter and a click listener, then
	 * scrolls back to the remembered position.
	 */
	private void displayListView() {

		velocidadList = new ArrayList<NotificacionClass>();

		try {

			// Runs db.deleteNotifications for this user and type before each query, so the list
			// reflects the table after that call.
			db.deleteNotifications(String.valueOf(NOTIFICACION_DETALLADA), iduser);
			cursor = db.obtenerNotificacion(iduser, searchMobile, String.valueOf(NOTIFICACION_DETALLADA));
			results = cursor.getCount();

			if (cursor.moveToFirst()) {
				do {

					boolean visto = false;
					// Column 7 holds the seen flag; only "1" counts as seen, and a null value
					// throws and ends in the catch below.
					String vl = cursor.getString(7);
					visto = vl.equals("1");

					// Column order matters here: columns 0 to 6 fill the first seven arguments, an
					// empty string the eighth, column 10 the ninth, then the seen flag and columns
					// 8 and 9.
					notificacion = new NotificacionClass(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3), cursor.getString(4),
							cursor.getString(5), cursor.getString(6), "",
							cursor.getString(10), visto,
							cursor.getString(8), cursor.getString(9));
					velocidadList.add(notificacion);
				} while (cursor.moveToNext());

			}

			// A new adapter means a new, empty selection map on every rebuild.
			dataAdapter = new MyCustomAdapter(getActivity(),
					R.layout.listavelocidad, velocidadList);
			listView = (ListView) rootView.findViewById(R.id.listView1);

			sdk = android.os.Build.VERSION.SDK_INT;
			listView.setAdapter(dataAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					mSelectedItem = position;
					dataAdapter.notifyDataSetChanged();

					ActionMode mode = mActionMode;

					telefono = "";

					// The row object is taken from the adapter, so it is the same object held in
					// velocidadList.
					NotificacionClass notificacion = (NotificacionClass) parent
							.getItemAtPosition(position);
					telefono = notificacion.getTelefono();
					plate = notificacion.getPlate();
					notificacionSeleccionada = notificacion.getId();
					idNotificacion = notificacion.getIdnotificacion();
					seleccionadaPosicion = position;

					// Persisted so onResume can restore the selection after the fragment is
					// recreated.
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("notiSeleccionada",
							notificacionSeleccionada);
					editor.commit();

					view.setSelected(true);
					// The action mode is started only above API level 11, and it needs the host
					// activity to be an AppCompatActivity.
					if (sdk > Build.VERSION_CODES.HONEYCOMB) {
						mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
					}

					// Sets the checked state from the adapter's map, then records the position as
					// selected so the row redraws.
					listView.setItemChecked(position,
							!dataAdapter.isPositionChecked(position));
					dataAdapter.setNewSelection(position, true);

					/* ACTUALIZANDO NOTIFICACION LEÍDA */
					boolean resultado = false;

					// Marks the notification read in the database; the in-memory row is updated
					// only when that succeeds, so both stay in step.
					resultado = db.actualizarNotification(
							notificacionSeleccionada, true);

					if (resultado) {
						velocidadList.get(position)
								.setVisto(true);
					}

					// Reports the tapped notification to the server as received.
					estadoRecibido = "1";
					obtnerEstadoNotificacionRecibida();

					((frmNotificacion) getActivity()).actualizarBadgeView();
					// Opens the menu built in onCreateContextMenu for the tapped row.
					getActivity().openContextMenu(view);

					itemHeight = view.getHeight();
				}
			});
			// Centres the remembered row; for example a list 800 pixels high and a row 100 high
			// give an offset of 400 - 50 = 350.
			listView.setSelectionFromTop(seleccionadaPosicion,
					(listView.getHeight() / 2) - (itemHeight / 2));

		} catch (Exception exc) {

			exc.printStackTrace(new PrintWriter(errors));

			Toast.makeText(
					getActivity(),
					"Lo sentimos ha ocurrido un error inesperado. Para más de"
							+ "talle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ",
					Toast.LENGTH_LONG).show();
			Log.appendLog(
					errors.toString(),
					"mkontrol_log.txt", getActivity());
		} finally {
			// The cursor can be closed here because every row has already been copied into
			// NotificacionClass objects.
			if (cursor != null)
				cursor.close();
		}

	}

	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_contextual, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.call:

					try {
						// A null, "0", "NULL", empty or "-" value is treated as no number, and the
						// user is told so instead of dialling.
						if (telefono == null || telefono.equals("0") || telefono.equals("NULL") || telefono.equals("") || telefono.equals("-")) {
							Toast.makeText(getActivity(),"No hay número telefónico asociado a este vehículo.",Toast.LENGTH_LONG).show();
						}
						else {
							dialPhoneNumber(telefono);
						}

						// Finishing the mode runs onDestroyActionMode, which clears the adapter's
						// selection.
						mode.finish();
					} catch (Exception exc) {
						exc.printStackTrace(new PrintWriter(errors));
						Toast.makeText(getActivity(),
								"Lo sentimos ha ocurrido un error al intentar llamar al motorista. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
						Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
					}
					return true;
				case R.id.contactos:

					try {
						Intent intent = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
						mode.finish();
					} catch (Exception exc) {
						exc.printStackTrace(new PrintWriter(errors));
						Toast.makeText(
								getActivity(),
								"Lo sentimos ha ocurrido un error al intentar a"
										+ "brir la libreta de contactos. Para más detalle sobre el "
										+ "error verifíque el fichero sdcard/mkontrol_log.txt ",
								Toast.LENGTH_LONG).show();
						Log.appendLog(errors.toString(), "mkontrol_log.txt",
								getActivity());
					}

					return true;

				case R.id.ubicacion:
					try {
						obtenerUbicacion();
						mode.finish();
						// Clearing the selected id after opening the location screen leaves no row
						// highlighted in later redraws.
						notificacionSeleccionada = "";
					} catch (Exception exc) {
						exc.printStackTrace(new PrintWriter(errors));

						Toast.makeText(
								getActivity(),
								"Lo sentimos ha ocurrido un error al intentar mo"
										+ "strar la ubicación del móvil. Para más d"
										+ "etalle sobre el error verifíque el ficher"
										+ "o sdcard/mkontrol_log.txt ",
								Toast.LENGTH_LONG).show();
						Log.appendLog(
								errors.toString(),
								"mkontrol_log.txt", getActivity());
					}

					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Dropping the reference and the adapter's selection map together leaves no row marked
			// once the bar closes.
			mActionMode = null;
			dataAdapter.clearSelection();
		}
	};

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Only the contact-picker request is handled, and only with RESULT_OK; a cancelled pick
		// does nothing.
		switch (reqCode) {
			case (REQUEST_CODE_PICK_CONTACTS):
				if (resultCode == Activity.RESULT_OK) {
					uriContact = data.getData();
					obtenerNumeroContacto();
				}
				break;
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call;
	 * resolveActivity prevents starting it when no app can handle the intent.
	 */
	public void dialPhoneNumber(String phoneNumber) {

		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phoneNumber));

			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(intent);
			}

		} catch (Exception exc) {
			exc.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getActivity(),
					"Lo sentimos ha ocurrido un error al intentar llamar al mo"
							+ "torista. Para más detalle sobre el error verifíque el f"
							+ "ichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
			Log.appendLog(
					errors.toString(), "mkontrol_log.txt",
					getActivity());
		}
	}

	/**
	 * Reads the selected notification's stored position and details, then opens
	 * EstadoActualActivity on tab "2" with them as extras.
	 */
	private void obtenerUbicacion() {
		String idMovil = "", velocidad = "", fecha = "";
		String estado = "", longitud = "", latitud = "", nombre = "", ubicacion = "";


		try {

			this.image = "";

			// Looks the notification up by the id saved from the last row tap; the shared cursor
			// field is reused and closed in finally.
			cursor = db.obtenerNoficacion(String.valueOf(notificacionSeleccionada), String.valueOf(NOTIFICACION_DETALLADA));

			if (cursor.moveToFirst()) {
				do {
					idMovil = cursor.getString(0);
					// The speed is sent with " Km/h" appended, for example "60 Km/h".
					velocidad = cursor.getString(1) + " " + "Km/h";
					nombre = cursor.getString(2);

					cursor.getString(3);
					longitud = cursor.getString(5);
					latitud = cursor.getString(6);
					ubicacion = cursor.getString(8);
					this.image = cursor.getString(9);

					fecha = cursor.getString(10);

					estado = cursor.getString(11);

				} while (cursor.moveToNext());
			} else

			{

				idMovil = "";
				velocidad = "";
				nombre = "";
				longitud = "";
				latitud = "";
				ubicacion = "";
				this.image = "";
				fecha = "";
				estado = "";

			}

			// The screen opens only when both coordinates are non-empty; with no matching row
			// nothing is shown.
			if (!latitud.equals("") && !longitud.equals("")) {

				Intent intent = new Intent(getActivity(),
						EstadoActualActivity.class);
				intent.putExtra("currentTab", "2");
				intent.putExtra("longitude", longitud);
				intent.putExtra("latitude", latitud);
				intent.putExtra("nombre", nombre);
				intent.putExtra("fecha", fecha);
				intent.putExtra("fechaserver", "");
				intent.putExtra("estado", estado);
				intent.putExtra("location", ubicacion);
				intent.putExtra("velocidad", velocidad);
				intent.putExtra("idMovil", idMovil);
				intent.putExtra("image", this.image);

				startActivity(intent);
			}

		} catch (Exception exc) {
			exc.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getActivity(),
					"Lo sentimos ha ocurrido un error al obtener los datos de "
							+ "ubicación. Para más detalle sobre el error verifíque el "
							+ "fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Resolves the picked contact to a mobile number in two queries: the contact id from the
	 * picked URI, then a phone row of mobile type with that id; the first match is passed to
	 * dialPhoneNumber.
	 */
	private void obtenerNumeroContacto() {

		try
		{

			Cursor cursor = getActivity().getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
			if (cursor.moveToFirst()) {
				contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			}
			cursor.close();

			// Mobile number of the picked contact
			cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, new String[]{contactID}, null);
			// Stays null when the contact has no mobile-type number.
			String numeroContacto = null;
			if (cursor.moveToFirst()) {
				numeroContacto = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			cursor.close();

			dialPhoneNumber(numeroContacto);
		}
		catch (Exception exc) {
			exc.printStackTrace(new PrintWriter(errors));
			Toast.makeText(
					getActivity(),
					"Lo sentimos ha ocurrido un error al obtener el número de "
							+ "la libreta de contactos. Para más detalle sobre el error"
							+ " verifíque el fichero sdcard/mkontrol_log.txt ",
					Toast.LENGTH_LONG).show();
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
		}

	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or its
	 * network list is null.
	 */
	public boolean isConnectedToInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {

			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {

				for (int i = 0; i < info.length; i++) {

					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						return true;

					}

				}

			}

		}

		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the database opened in onCreateView and any cursor still referenced.
		if(db != null)
			db.close();

		if(cursor != null)
			cursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		// Inflates the context menu opened by the row click; its items are handled in
		// onContextItemSelected.
		inflater.inflate(R.menu.menu_contextual_android_menor_3, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int idItem = item.getItemId();

		switch (idItem) {

			case R.id.call_android_menor_3:

				try {
					// This check accepts "-" as a number, unlike the action-mode check.
					if (telefono == null || telefono.equals("0")
							|| telefono.equals("NULL") || telefono.equals("")) {
						Toast.makeText(
								getActivity(),
								"No hay número telefónico asociado a este vehículo.",
								Toast.LENGTH_LONG).show();
					} else {
						dialPhoneNumber(telefono);
					}
				} catch (Exception exc) {
					exc.printStackTrace(new PrintWriter(errors));
					Toast.makeText(
							getActivity(),
							"Lo sentimos ha ocurrido un error al intentar llamar al mo"
									+ "torista. Para más detalle sobre el error verifíque el f"
									+ "ichero sdcard/mkontrol_log.txt ",
							Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt",
							getActivity());
				}
				return true;

			case R.id.contactos_android_menor_3:

				try {
					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent,
							REQUEST_CODE_PICK_CONTACTS);
				} catch (Exception exc) {
					exc.printStackTrace(new PrintWriter(errors));
					Toast.makeText(
							getActivity(),
							"Lo sentimos ha ocurrido un error al intentar a"
									+ "brir la libreta de contactos. Para más detalle sobre el "
									+ "error verifíque el fichero sdcard/mkontrol_log.txt ",
							Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt",
							getActivity());
				}

				return true;

			case R.id.ubicacion_android_menor_3:

				try {
					// Unlike the action-mode version, the selected id is kept after opening the
					// location screen.
					obtenerUbicacion();
				} catch (Exception exc) {
					exc.printStackTrace(new PrintWriter(errors));

					Toast.makeText(
							getActivity(),
							"Lo sentimos ha ocurrido un error al intentar mo"
									+ "strar la ubicación del móvil. Para más d"
									+ "etalle sobre el error verifíque el ficher"
									+ "o sdcard/mkontrol_log.txt ",
							Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt",
							getActivity());
				}

				return true;

			default:
				return false;
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The list is rebuilt first, then the selected id is restored from preferences only when
		// none is held in memory, for example after the fragment was recreated.
		displayListView();
		String lastNotificacion = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE).getString("notiSeleccionada", "");

		if (notificacionSeleccionada.equals("")) {
			notificacionSeleccionada = lastNotificacion;
		}
	}

	/**
	 * Background version of the received-state report: it sends idNotificacion and estadoRecibido
	 * through ConectionWSRes and returns an empty string on success or an error message otherwise.
	 */
	private class EstadoNotificacionRecibida extends AsyncTask<String, Integer, String>{

		protected String doInBackground(String... urls) {

			try {

				String linkWS = URLRes+
						"/api/Servicio?strDatosConsulta=KontrolA097" + "¤" +
						idNotificacion + "¥" + estadoRecibido;

				NotificacionStatus = ConectionWSRes.InvocarWSRes(linkWS);

				// Each piece after the first "¥" is cut at its first "¤", and the last piece wins;
				// for "a¥1¤b¥0¤c" the result is "0".
				if (NotificacionStatus.contains("¥")) {
					String[] split = NotificacionStatus.split("¥");

					int size = split.length;
					for (int i = 1; i < size; i++) {
						String liststring = split[i];
						String[] split1 = liststring.split("¤");
						resultNotiEstado = split1[0];
					}

				}

				if (resultNotiEstado.equals("1")) {
					System.out.println("Se guardo");
				} else {
					// Any result other than "1" counts as failure, including no "¥" in the answer
					// when resultNotiEstado has not been set.
					return "Lo sentimos no se pudo registrar el ID en el servidor";
				}

			} catch (Exception e) {
				Log.appendLog("Error al actualizar el estado recibido en la base en rptNotificacionT2 " + e.getMessage() +
						"" + NotificacionStatus + "" + idNotificacion, "mkontrol_log.txt", getActivity());
				return e.getMessage();
			}

			return "";

		}
	}

	/**
	 * Holds the last "¥" piece of the latest server answer, written by the response listener
	 * below.
	 */
	String ResultEstadoNotificacionRecibida = "";

	/**
	 * Sends the received state of the tapped notification to the server with Volley and shows a
	 * toast when the answer is not "1" or the request fails.
	 */
	public void obtnerEstadoNotificacionRecibida () {

		// The base URL depends on the saved platform: 1, 2, or any other value, including the
		// default 0.
		if (plataforma == 1) {
			URLRes = "https://203.0.113.7/KONTROLWSJSON";
		} else if (plataforma == 2) {
			URLRes = "https://www.plataforma-rastreo.example/RastreoWSREST";
		} else {
			URLRes = "https://203.0.113.7/KontrolWSRest";
		}

		// Same query text as EstadoNotificacionRecibida: the fixed prefix, "¤", the notification
		// id, "¥" and the state.
		String WS = URLRes+
				"/api/Servicio?strDatosConsulta=KontrolA097" + "¤" + idNotificacion + "¥" + estadoRecibido;

		// A new queue is created on each call.
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		// The answer may arrive after the fragment is detached; the application context outlives it.
		final Context contexto = getActivity().getApplicationContext();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, WS , null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				try {
					// The response is turned back into text and parsed again before its "Result"
					// field is read.
					JSONObject json = new JSONObject(String.valueOf(response));
					String getDatosResult = json.getString("Result");

					// When "Result" has no "¥", nothing is reported; otherwise the last piece
					// decides, for example "x¥1¤y" gives "1" and no toast.
					if (getDatosResult.contains("¥")) {
						String[] split = getDatosResult.split("¥");
						int size = split.length;
						for (int i = 1; i < size; i++) {
							String liststring = split[i];
							ResultEstadoNotificacionRecibida = split[i];
							String[] split1 = liststring.split("¤");
							resultNotiEstado = split1[0];
						}

						if (resultNotiEstado.equals("1")) {
							System.out.println("Se guardo");
						} else {
							Toast.makeText(contexto, "Lo sentimos no se pudo registrar el ID en el servidor", Toast.LENGTH_LONG).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace(new PrintWriter(errors));
					Log.appendLog(errors.toString(), "mkontrol_log.txt", contexto);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Network or HTTP failures only show the generic error text followed by the log
				// file name.
				Toast.makeText(contexto,contexto.getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt",Toast.LENGTH_LONG).show();

			}
		});

		// Adding the request starts it; Volley delivers both listeners on the main thread, so the
		// toasts can be shown from them.
		queue.add(request);
	}

}
