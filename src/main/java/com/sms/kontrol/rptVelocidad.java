/*
 * Shows a list of vehicles whose recorded speed went over a threshold chosen in a spinner, and
 * lets the user call the driver, open the place of the event or dial a number picked from the
 * contacts. onCreateView opens the local database, reads the user id, platform and loader flag
 * from the datosUsuario preferences, and then inicializarActivoDos fills the spinner. Each spinner
 * selection sets velocidadMax, shows a progress dialog and calls obtenerExcesosVelocidad, which
 * fetches a JSON array through Retrofit, writes each row into four local tables through
 * OperacionesDB and then calls displayListView(1, ...) to rebuild the ListView from the database.
 * The search box rebuilds the list with displayListView(0, ...) from the typed text. A row tap
 * stores that row's phone and plate in fields that the action mode and context menu handlers read
 * afterwards.
 */
package com.sms.kontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.kontrol.extras.Utilerias;
import com.sms.library.clsLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The fragment is its own search listener and its own expand and collapse listener for the search
 * item, so the query text, the threshold and the selected row live in fields that the menu, list
 * and network callbacks all share.
 */
public class rptVelocidad extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Labels currently loaded into the spinner; a position in this array decides velocidadMax in
     * the selection listener.
     */
    String[] values;
    /**
     * Read from preferences; the value 1 shows the loader checkbox row and enables the single "Más
     * de 3" threshold mode.
     */
    int CargadoraAsignar;
    String strTipoAviso;
    String strAviso;
    String strError;
    String passKontrol;
    Funciones funcion;
    /**
     * Created again on every spinner selection while online, and dismissed by the response and
     * failure handlers of obtenerExcesosVelocidad.
     */
    private ProgressDialog DialogoProgreso;
    TextView lblResults;
    View rootView;
    /**
     * Opened in onCreateView and closed in onDestroy; the network callbacks check isAdded before
     * they use it.
     */
    private OperacionesDB db;
    // Cursor para almacenar el resultado de la consulta
    private Cursor cursor;
    LinearLayout LinearLayoutExcesoCargadora;
    String Resultado;
    ListView listView;
    private CheckBox checkBoxCargadorasExceso;
    String respuesta;
    private ActionMode mActionMode;
    private static final int DIALOGO_ERROR_CONEXION = 3;
    /**
     * Tags the contacts picker launch so onActivityResult can tell its result apart from any
     * other.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    private Uri uriContact;
    private String contactID;
    private String login, password;
    private String remember;
    /**
     * Set from Build.VERSION.SDK_INT in onCreateView and compared with HONEYCOMB to decide whether
     * a row tap starts an action mode and when a row is highlighted.
     */
    int sdk;

    Spinner spiExcesoVel;
    /**
     * Index of the spinner entry last chosen; 0 to 3 with the four standard labels, and only 0 in
     * loader mode.
     */
    int PosExcesoVel;
    Utilerias util = new Utilerias();
    FragmentManager fragmentManager = getFragmentManager();
    String strResultado = "";
    Velocidad velocidad = null;
    MyCustomAdapter dataAdapter = null;
    int requestCode = 0;
    int contadormensajes = 0;
    String getMobileExceso = "";
    /**
     * Phone of the row last tapped; "0", "NULL" and the empty string are all treated as no number
     * before dialing.
     */
    String telefono = "0";
    String plate = "";
    /**
     * Last line of the tapped row's plate text, used by obtenerUbicacion as the lookup key.
     */
    String onlyPlate = "";
    /**
     * User id read from preferences; it is sent to the server and passed to both local speed
     * queries.
     */
    static String iduser = "";
    String motorista = "";
    String image = "";
    /**
     * This field is named Log, so the Android logger has to be written out in full as
     * android.util.Log further down.
     */
    clsLog Log = new clsLog();
    /**
     * Shared by every catch block: each stack trace is appended to this writer and its whole text
     * is passed to appendLog.
     */
    StringWriter errors = new StringWriter();
    int results = 0;
    boolean getMensajes;
    String mensaje;
    String getMobileLastReport;
    static boolean errored;
    static String valores;
    static String valoresURL;
    static String msgError;
    static String idUsuario;
    SearchView searchView;
    MenuItem searchItem;
    String query;
    View viewSelected;


    /**
     * Contextual action bar started on a row tap when sdk is above HONEYCOMB; it offers the same
     * three actions as the older context menu handled in onContextItemSelected.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {


        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // Fills the action bar with the call, location and contacts entries matched in
            // onActionItemClicked.
            inflater.inflate(R.menu.menu_contextual, menu);
            // Returning true is what lets the action mode start; false would cancel it.
            return true;
        }

        // Called each time the action mode is shown
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed after creation, so false reports that nothing needs
            // redrawing.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each case works on the row stored by the last list click, not on a row passed in.
            switch (item.getItemId()) {
                case R.id.call:


                    try {
                        // Dial only a real number; the null and the three placeholder values get a
                        // toast instead.
                        if (telefono != null && !telefono.equals("0") && !telefono.equals("NULL") && !telefono.equals("")) {
                            dialPhoneNumber(telefono);

                        } else {
                            Toast.makeText(getActivity(), "No hay número telefónico asociado a este vehículo.", Toast.LENGTH_LONG).show();
                        }
                        // Closing the mode runs onDestroyActionMode, which clears the row
                        // highlight.
                        mode.finish(); // Action picked, so close the CAB
                    } catch (Exception e) {
                        // The trace goes into the shared writer first so appendLog can write it to
                        // the log file.
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar llamar al motorista. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                    }

                    return true;
                case R.id.ubicacion:
                    try {
                        obtenerUbicacion();
                        mode.finish(); // Action picked, so close the CAB
                    } catch (Exception e) {
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar mostrar la ubicación del móvil. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                    }
                    return true;
                case R.id.contactos:
                    try {
                        // Opens the system contacts picker; the chosen contact comes back in
                        // onActivityResult under REQUEST_CODE_PICK_CONTACTS.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
                        mode.finish(); // Action picked, so close the CAB
                    } catch (Exception e) {
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar abrir la libreta de contactos. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());

                    }
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the next row tap starts a fresh action mode, and the adapter drops every
            // highlighted row.
            mActionMode = null;
            dataAdapter.clearSelection();
        }
    };

    /**
     * Position of the last clicked row, written by the list click listener.
     */
    int mSelectedItem = -1;
    /**
     * Search text passed to db.obtenerVelocidad when displayListView is called with flag 0; empty
     * until the user types.
     */
    String searchMobile = "";
    /**
     * Threshold in km/h kept as text; displayListView parses it with Integer.parseInt, so it has
     * to be set by a spinner selection first, and an empty value makes parseInt throw.
     */
    String velocidadMax = "";
    /**
     * With displayListView flag other than 0, the spinner query only runs while this is 1.
     */
    int buscaxSpinner = 1;
    /**
     * "1" while the loader checkbox is checked and "0" after it is cleared; position 0 maps to
     * threshold 3 only when this is "1".
     */
    String seChequeo = "";

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called because onCreateView calls setHasOptionsMenu(true); it wires the search action view
     * to this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_rptvelocidad, menu);
        super.onCreateOptionsMenu(menu, inflater);

        searchItem = menu.findItem(R.id.buscar);
        // The search item's action view is taken through MenuItemCompat and cast to the framework
        // SearchView imported above.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);


        // Typing reaches onQueryTextChange and the keyboard's search key reaches
        // onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Digite la placa, el alias o el nombre del motorista");


    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {

        return true;
    }

    /**
     * Each keystroke rebuilds the list from the local database, so the search works without a
     * network call.
     */
    @Override
    public boolean onQueryTextChange(String newText) {


        searchMobile = newText;

        query = newText;

        // Flag 0 picks db.obtenerVelocidad with the user id, searchMobile and the current
        // threshold; it needs velocidadMax set, as parseInt is applied to it.
        displayListView(0,"");

        // The result label is shown only when the list is empty.
        if (listView.getCount() != 0)
            lblResults.setVisibility(View.GONE);
        else
            lblResults.setVisibility(View.VISIBLE);

        // Wording follows the count: 1 gives the singular sentence, more than 1 the plural one,
        // and 0 the no-results sentence.
        if (results == 1) {
            lblResults.setText("Se ha encontrado " + results + " resultado de " + searchMobile);
        } else if (results > 1) {
            lblResults.setText("Se han encontrado " + results + " resultados de " + searchMobile);
        } else {
            lblResults.setText("No se han encontrado resultados para " + searchMobile);
        }

        // False leaves the SearchView to handle the text change its own way as well.
        return false;
    }

    /**
     * Does not query again; it relies on the list built by the last onQueryTextChange, then
     * collapses the search item and hides the keyboard.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {

        searchMobile = newText;

        query = newText;

        // searchItem stays null until onCreateOptionsMenu has run, hence the check.
        if (searchItem != null)
            searchItem.collapseActionView();

        if (listView.getCount() != 0)
            lblResults.setVisibility(View.GONE);
        else
            lblResults.setVisibility(View.VISIBLE);

        if (results == 1) {
            lblResults.setText("Se ha encontrado " + results + " resultado de " + searchMobile);
        } else if (results > 1) {
            lblResults.setText("Se han encontrado " + results + " resultados de " + searchMobile);
        } else {
            lblResults.setText("No se han encontrado resultados para " + searchMobile);
        }
        // Hides the soft keyboard that the SearchView had opened.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return false;
    }

    /**
     * Closing the search hides the result label and the keyboard; true lets the item collapse.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        lblResults.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    /**
     * Toolbar actions have no row to work on, so call and location only show a hint, while
     * contacts opens the picker directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.call:
                Toast.makeText(getActivity(), "Seleccione un vehículo para ver realizar llamada a motorista", Toast.LENGTH_LONG).show();
                return true;
            case R.id.ubicacion:
                Toast.makeText(getActivity(), "Seleccione un vehículo para ver ubicación donde ocurrio el exceso de velocidad ", Toast.LENGTH_LONG).show();
                return true;
            case R.id.contactos:
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar abrir la libreta de contactos. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Only a contact picked with RESULT_OK is handled; data.getData() is the picked contact's URI,
     * which obtenerNumeroContacto reads.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_CONTACTS
                && resultCode == Activity.RESULT_OK) {
            uriContact = data.getData();
            obtenerNumeroContacto();


        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; when no
     * app can handle the intent, nothing happens.
     */
    public void dialPhoneNumber(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The number becomes a tel: URI, so a value such as "12345" gives "tel:12345".
            intent.setData(Uri.parse("tel:" + phoneNumber));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar llamar al motorista. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }

    /**
     * Two lookups: first the contact id behind the picked URI, then the first mobile-type phone
     * number stored for that id, which is handed to the dialer.
     */
    private void obtenerNumeroContacto() {
        try {
            String phoneNo = null;
            Cursor cursor = getActivity().getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (cursor.moveToFirst()) {

                // Keeps the id of the first row of the picked contact URI.
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }

            cursor.close();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
            // The mobile type constant is joined into the SQL text as a number, while the contact
            // id is bound through selectionArgs.
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            String[] selectionArgs = new String[]{contactID};
            cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
            // Only the first mobile number found is used; when there is none, phoneNo keeps its
            // starting value.
            if (cursor.moveToFirst()) {
                phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            cursor.close();

            dialPhoneNumber(phoneNo);
        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al obtener el número de la libreta de contactos. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

    }

    /**
     * Releases the database opened in onCreateView and any cursor left in the field.
     */
    public void onDestroy() {
        super.onDestroy();

        if (db != null)
            db.close();

        // Cerrar el cursor
        if (cursor != null)
            cursor.close();
    }

    /**
     * Menu used for the tapped row on older systems; its items are handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_contextual_android_menor_3, menu);
    }

    /**
     * Rebuilds the list from the local database: flag 0 runs the text search, any other flag runs
     * the spinner query while buscaxSpinner is 1. Each call creates a new adapter and a new click
     * listener.
     */
    private void displayListView(int FlGlobalMobile, String FlElseMobil) {


        // Crear un objeto ArrayList and llenarlo con la información que devolvera
        // Cursor
        ArrayList<Velocidad> mobileList = new ArrayList<Velocidad>();

        try {
            if (FlGlobalMobile == 0) {
                // Three filters go to the database: the user id, the search text and the threshold
                // as an int, e.g. "80" becomes 80.
                cursor = db.obtenerVelocidad(iduser, searchMobile, Integer.parseInt(velocidadMax));
            } else if (buscaxSpinner == 1) {
                cursor = db.obtenerVelocidadxSpineer(iduser, Integer.parseInt(velocidadMax));
            }


            // Ir hacia el primer registro del cursor
            // moveToFirst() devuelve false si el cursor esta vacio.
            if (cursor.moveToFirst()) {
                do {
                    // Seven columns in query order fill one Velocidad, so the column order of both
                    // queries has to match the constructor's parameter order.
                    velocidad = new Velocidad(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
                    mobileList.add(velocidad);
                } while (cursor.moveToNext());
            }


            // Crear el adaptador de la lista
            dataAdapter = new MyCustomAdapter(getActivity(), R.layout.listavelocidad,
                    mobileList);
            // The ListView is looked up again on each call and kept in the field that the search
            // handlers read for the row count.
            listView = (ListView) rootView.findViewById(R.id.listView1);
            // Asignar el adaptador al objeto ListView
            listView.setAdapter(dataAdapter);
            // A tap stores the row's phone and plate in fields, then opens the actions for that
            // row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Recording the position and redrawing happen before the row's data is read.
                    mSelectedItem = position;
                    dataAdapter.notifyDataSetChanged();
                    // Obtener el objeto Velocidad de la fila seleccionada
                    telefono = "";
                    Velocidad velocidad =
                            (Velocidad) parent.getItemAtPosition(position);
                    telefono = velocidad.getTelefono();
                    plate = velocidad.getPlate();
                    // The last line is the plate: "A\nB" (spinner list) and "B" (search list) both
                    // give onlyPlate "B", which obtenerUbicacion uses as its lookup key.
                    String[] values = plate.split("\n");
                    onlyPlate = values[values.length - 1];
                    // Above HONEYCOMB the contextual action bar is started as well.
                    if (sdk > android.os.Build.VERSION_CODES.HONEYCOMB) {
                        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    }
                    // The checked state is flipped from the adapter's own record of this position.
                    listView.setItemChecked(position, !dataAdapter.isPositionChecked(position));
                    // The position is added to the adapter's highlight map and stays there until
                    // clearSelection runs when the action mode closes.
                    dataAdapter.setNewSelection(position, true);


                    // Opens the older-style context menu for the tapped row view on every system
                    // version.
                    getActivity().openContextMenu(view);

                }
            });

        } finally {
            // Closing here is fine because every row was already copied into mobileList before the
            // adapter was built.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up the tapped plate in the local database and opens EstadoActualActivity on its map
     * tab with the stored position, speed, address, image and date; nothing opens when latitude or
     * longitude is empty.
     */
    private void obtenerUbicacion() {
        String speed = "";
        String longitude = "";
        String latitude = "";
        String location = "";
        String fecha = "";
        String getIdMobile = "";
        String getIdMobileServer = "";
        String nombre = "";

        Cursor cursor = null;
        try {
            image = "";
            // Clears image before the lookup so an earlier vehicle's image is not carried over
            // when this one has no row.
            cursor = db.obtenerUbicacion(onlyPlate);

            // Every matching row is read in turn, so when the plate matches several rows the
            // values of the last one are sent.
            if (cursor.moveToFirst()) {
                do {
                    getIdMobile = cursor.getString(0);
                    // Speed is shown with its unit added, e.g. "85" becomes "85 Km/h".
                    speed = cursor.getString(1) + " Km/h";
                    nombre = cursor.getString(2);
                    getIdMobileServer = cursor.getString(3);
                    longitude = cursor.getString(5);
                    latitude = cursor.getString(6);
                    location = cursor.getString(8);
                    image = cursor.getString(9);
                    fecha = cursor.getString(10);


                } while (cursor.moveToNext());
            }
            // Both coordinates must be non-empty, since the map screen needs a position.
            if (!latitude.equals("") && !longitude.equals("")) {
                Intent intent = new Intent(getActivity(), EstadoActualActivity.class);
                // Every value is passed as a String extra, including the tab number "2" and a
                // fixed state text.
                intent.putExtra("currentTab", "2");
                intent.putExtra("longitude", longitude);
                intent.putExtra("latitude", latitude);
                intent.putExtra("nombre", nombre);
                intent.putExtra("fecha", fecha);
                intent.putExtra("fechaserver", "");
                intent.putExtra("estado", "Exceso de velocidad");
                intent.putExtra("location", location);
                intent.putExtra("velocidad", speed);
                intent.putExtra("idMovil", getIdMobile);
                intent.putExtra("image", image);

                startActivity(intent);
            }

        } // Fin de try
        catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al obtener los datos de ubicación. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same three actions as onActionItemClicked for the older menu, using the row stored by the
     * last list click; there is no action mode to close here.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        switch (item.getItemId()) {
            case R.id.call_android_menor_3:


                try {
                    if (telefono != null && !telefono.equals("0") && !telefono.equals("NULL") && !telefono.equals("")) {
                        dialPhoneNumber(telefono);

                    } else {
                        Toast.makeText(getActivity(), "No hay número telefónico asociado a este vehículo.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar llamar al motorista. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                }

                return true;
            case R.id.ubicacion_android_menor_3:
                try {
                    obtenerUbicacion();
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar mostrar la ubicación del móvil. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                }
                return true;
            case R.id.contactos_android_menor_3:
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al intentar abrir la libreta de contactos. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());

                }
                return true;
            default:
                return false;
        }
    }

    /**
     * List adapter that draws one speed row per Velocidad and remembers which positions were
     * tapped so they can be drawn gray.
     */
    private class MyCustomAdapter extends ArrayAdapter<Velocidad> {

        private final ArrayList<Velocidad> velocidadList;
        /**
         * Position to flag for tapped rows; only the presence of a key matters to getView, while
         * isPositionChecked reads the stored value.
         */
        private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<Velocidad> mobileList) {
            super(context, textViewResourceId, mobileList);
            // getView reads rows from this copy, not from the list handed to the superclass.
            this.velocidadList = new ArrayList<Velocidad>();
            this.velocidadList.addAll(mobileList);
        }

        /**
         * A position with no entry counts as not checked.
         */
        public boolean isPositionChecked(int position) {
            Boolean result = mSelection.get(position);
            return result == null ? false : result;
        }

        /**
         * A new empty map drops every highlight, and notifyDataSetChanged redraws the rows without
         * gray.
         */
        public void clearSelection() {
            mSelection = new HashMap<Integer, Boolean>();
            notifyDataSetChanged();
        }

        /**
         * Records the position and redraws so the new highlight shows at once.
         */
        public void setNewSelection(int position, boolean value) {
            mSelection.put(position, value);
            notifyDataSetChanged();
        }

        /**
         * Holds the six text views of one row so a recycled row view skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView plate;
            TextView code;
            TextView code1;
            TextView code2;
            TextView code3;
            TextView code4;
        }

        /**
         * Inflates a row only when there is no view to reuse; a reused view gets its holder back
         * from the tag.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {

                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.listavelocidad, null);

                holder = new ViewHolder();
                holder.plate = (TextView) convertView.findViewById(R.id.plate);
                holder.code = (TextView) convertView.findViewById(R.id.code);
                holder.code1 = (TextView) convertView.findViewById(R.id.code1);
                holder.code2 = (TextView) convertView.findViewById(R.id.code2);
                holder.code3 = (TextView) convertView.findViewById(R.id.code3);
                holder.code4 = (TextView) convertView.findViewById(R.id.code4);
                convertView.setTag(holder);

                // Keeps the row view most recently inflated.
                viewSelected = convertView;

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            // Fills the six fields: plate, top speed and its time, last speed and its time, and
            // the driver.
            Velocidad velocidad = velocidadList.get(position);
            holder.plate.setText(velocidad.getPlate());
            holder.code.setText(velocidad.getVelocidadMax());
            holder.code1.setText(velocidad.getHoraMax());
            holder.code2.setText(velocidad.getVelocidadUlt());
            holder.code3.setText(velocidad.getHoraUlt());
            holder.code4.setText(velocidad.getMotorista());

            // Recycled views may still be gray from another position, so every row is reset to the
            // light background first.
            convertView.setBackgroundColor(getResources().getColor(android.R.color.background_light));

            // Together these two checks gray any position with a map entry, whether true or false,
            // on every system version except HONEYCOMB itself.
            if (sdk > android.os.Build.VERSION_CODES.HONEYCOMB && mSelection.get(position) != null) {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            }
            if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB && mSelection.get(position) != null) {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            }


            return convertView;

        }
    }

    /**
     * Replaces the spinner's adapter with centered labels; a new adapter moves the selection back
     * to the first entry, which the listener set in inicializarActivoDos reports, so each reload
     * starts a new sync.
     */
    public void cargarSpinner(String[] values) {

        //creas un adaptador con los valores
        ArrayAdapter<String> miadaptador = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                ((TextView) v).setTextSize(16);

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // Dropdown entries get 30 pixels of padding above and below.
                v.setPadding(0, 30, 0, 30);

                return v;
            }
        };

        spiExcesoVel.setAdapter(miadaptador);
    }

    /**
     * Set to true when a response with an empty array sees strResultado equal to "-400"; while
     * true, a non-empty response does not rebuild the list.
     */
    Boolean errorDoInBg = false;
    /**
     * Platform code from preferences: 1 and 2 have their own server suffix and any other value
     * gets the default.
     */
    int plataforma = 0;

    /**
     * Order matters: the layout and views come first, the database and preferences next, sdk is
     * set outside the try so it is known even after a failure, and only then does
     * inicializarActivoDos wire the spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.rptvelocidad, container, false);
        try {
            // Opened here and used by every list rebuild and every sync until onDestroy closes it.
            db = new OperacionesDB(getActivity());
            db.open();
            funcion = new Funciones();
            // Without this call onCreateOptionsMenu is not invoked and there is no search box.
            setHasOptionsMenu(true);
            lblResults = (TextView) rootView.findViewById(R.id.lblResultSpeed);
            spiExcesoVel = (Spinner) rootView.findViewById(R.id.spiExcesoVelocidad);
            checkBoxCargadorasExceso = (CheckBox) rootView.findViewById(R.id.checkBoxCargadorasExceso);
            LinearLayoutExcesoCargadora = (LinearLayout) rootView.findViewById(R.id.LinearLayoutExcesoCargadora);
            SharedPreferences sharedpreferences = getActivity().getSharedPreferences
                    ("datosUsuario", Context.MODE_PRIVATE);
            // The stored text is run through Integer and back to a string, so a non-numeric value
            // throws and jumps to the catch below, skipping the rest of this setup.
            remember = (new Integer(sharedpreferences.getString("remember", remember))).toString();
            password = sharedpreferences.getString("password", password);
            login = sharedpreferences.getString("login", login);
            // The id read here is the one sent to the server and used by the local queries.
            iduser = sharedpreferences.getString("userid", iduser);
            CargadoraAsignar = sharedpreferences.getInt("CargadoraAsignar", CargadoraAsignar);
            URL = sharedpreferences.getString("URL", URL);
            plataforma = sharedpreferences.getInt("plataforma", plataforma);
            // The suffix is added to the procedure name sent to the server: plataforma 2 gives
            // "KontrolA013BT", and 0 or any other value gives "KontrolA013K".
            if (plataforma == 1) {
                baseServidor = "B";
            } else if (plataforma == 2) {
                baseServidor = "BT";
            } else {
                baseServidor = "K";
            }


            // The loader checkbox row is shown only for value 1; the checkbox listener is also
            // registered only then.
            if (CargadoraAsignar == 1) {
                LinearLayoutExcesoCargadora.setVisibility(View.VISIBLE);
            } else {
                LinearLayoutExcesoCargadora.setVisibility(View.GONE);

            }


        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al iniciar modulo de reporte de excesos de velocidad. " + "Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
        // Read after the try so the version checks in the list code work even when setup failed.
        sdk = android.os.Build.VERSION.SDK_INT;

        // Sets the spinner listener and labels; loading the labels leads to the first sync.
        inicializarActivoDos();

        return rootView;
    }

    //Configura el spinner de excesos de velocidad y el checkbox de cargadoras
    public void inicializarActivoDos() {

        // Each call replaces the listener; the checkbox handler calls this method again before
        // loading new labels.
        spiExcesoVel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position becomes a threshold: with loader mode on, position 0 means 3; otherwise
                // 0, 1, 2 and 3 mean 70, 80, 90 and 100.
                PosExcesoVel = position;

                // In loader mode the spinner holds only "Más de 3", so position 0 with seChequeo
                // "1" gives velocidadMax "3".
                if (PosExcesoVel == 0 && CargadoraAsignar == 1 && seChequeo.equals("1")) {
                    velocidadMax = "3";

                } else if (PosExcesoVel == 0) {
                    velocidadMax = "70";
                } else if (PosExcesoVel == 1) {
                    velocidadMax = "80";
                } else if (PosExcesoVel == 2) {
                    velocidadMax = "90";
                } else if (PosExcesoVel == 3) {
                    velocidadMax = "100";
                }

                // The dialog cannot be cancelled by the user; the response and failure handlers
                // dismiss it.
                if (funcion.isConnectedToInternet(getActivity())) {

                    // A new dialog is made for each selection and stored in the field the network
                    // handlers dismiss.
                    DialogoProgreso = new ProgressDialog(getActivity());
                    DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    DialogoProgreso.setMessage("Sincronizando por favor espere...");
                    DialogoProgreso.setIndeterminate(true);
                    DialogoProgreso.setCancelable(false);
                    DialogoProgreso.show();

                    // The request runs in the background; the list is refreshed from its callback.
                    obtenerExcesosVelocidad();

                } else {
                    // Without a connection nothing is fetched and the list keeps what it showed
                    // before.
                    Toast.makeText(getActivity(), "Favor verifique la conexión a Internet", Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }


        });

        // The four standard thresholds in the order the selection listener expects.
        values = new String[]{"Más de 70", "Más de 80", "Más de 90", "Más de 100"};
        cargarSpinner(values);
        // The checkbox switches between loader mode and the standard thresholds only for users
        // with this flag set to 1.
        if (CargadoraAsignar == 1) {
            checkBoxCargadorasExceso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {
                    if (ischecked) {
                        // Re-registers the spinner listener before the labels change, so the
                        // selection that follows starts a sync.
                        inicializarActivoDos();
                        values = new String[]{"Más de 3"};
                        // Set before cargarSpinner so the selection that the new adapter produces
                        // already sees loader mode and picks threshold 3.
                        seChequeo = "1";
                        cargarSpinner(values);
                    } else {
                        inicializarActivoDos();
                        values = new String[]{"Más de 70", "Más de 80", "Más de 90", "Más de 100"};
                        // Back to "0" so position 0 maps to 70 again.
                        seChequeo = "0";
                        cargarSpinner(values);
                    }
                }

            });
        } else {
            // Users without the loader flag get the standard labels loaded again here.
            values = new String[]{"Más de 70", "Más de 80", "Más de 90", "Más de 100"};
            cargarSpinner(values);
        }
    }

    /**
     * Resolves the server base URL first, then sends one request for the user's speed events above
     * velocidadMax and stores the answer locally before rebuilding the list.
     */
    public void obtenerExcesosVelocidad() {
        ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
            @Override
            public void onResult(String baseUrl) {
                // A new client with 60 second connect and read limits is built for each request.
                OkHttpClient client = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build();

                // Retrofit is bound to the base URL returned by ApiUrlProvider, so the request
                // cannot be built before that callback runs.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();

                RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);
                // Arguments are the procedure name with the platform suffix, the user id, the
                // threshold and six empty strings.
                Call<ResponseBody> call = retrofitAPI.getCourse("KontrolA013" + baseServidor, iduser, velocidadMax, "", "", "", "", "", "");
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A screen left meanwhile has closed db in onDestroy and has no activity.
                        if (!isAdded())
                            return;
                        // Only 2xx answers are parsed; anything else goes to avisarFallo with the
                        // status code.
                        if (response.isSuccessful()) {

                            ResponseBody responseBodyJSON = response.body();

                            try {
                                //Convertir la respuesta en un arreglo JSON
                                JSONArray jsonArray = new JSONArray(responseBodyJSON.string());

                                // An empty array writes no rows, dismisses the progress dialog,
                                // relists the stored rows over the new threshold and says so.
                                if (jsonArray.length() > 0) {

                                    // Each object is copied into the scratch fields below and then
                                    // written to four local tables, with an update when the row
                                    // already exists and an insert otherwise.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonobject = jsonArray.getJSONObject(i);

                                        mobileid = jsonobject.getString("tmp_mobileid");
                                        speed = jsonobject.getString("speed");
                                        // A date with a T between date and time gets a space there
                                        // instead; other forms are stored as they are.
                                        if (jsonobject.getString("dategps").contains("T")) {
                                            dategps = jsonobject.getString("dategps").replace("T", " ");
                                        } else {
                                            dategps = jsonobject.getString("dategps");
                                        }
                                        if (jsonobject.getString("dateserver").contains("T")) {
                                            dateserver = jsonobject.getString("dateserver").replace("T", " ");
                                        } else {
                                            dateserver = jsonobject.getString("dateserver");
                                        }

                                        motoristaid = jsonobject.getString("motoristaid");
                                        nombre = jsonobject.getString("nombre");
                                        telefono2 = jsonobject.getString("telefono");
                                        longitude = jsonobject.getString("tmp_longitude");
                                        latitude = jsonobject.getString("tmp_latitude");
                                        altitude = jsonobject.getString("tmp_altitude");
                                        location = jsonobject.getString("tmp_location");
                                        estado = jsonobject.getString("tmp_estado");

                                        if (jsonobject.getString("dategpslastreport").contains("T")) {
                                            fechagps = jsonobject.getString("dategpslastreport").replace("T", " ");
                                        } else {
                                            fechagps = jsonobject.getString("dategpslastreport");
                                        }
                                        if (jsonobject.getString("dateserverlastreport").contains("T")) {
                                            fechaserver = jsonobject.getString("dateserverlastreport").replace("T", " ");
                                        } else {
                                            fechaserver = jsonobject.getString("dateserverlastreport");
                                        }

                                        longitudeLastReport = jsonobject.getString("tmp_longitudlastreport");
                                        latitudeLastReport = jsonobject.getString("tmp_latitudlastreport");
                                        altitudeLastReport = jsonobject.getString("tmp_altitudelastreport");
                                        velocidadLastReport = jsonobject.getString("speedlastreport");
                                        headingLastReport = jsonobject.getString("tmp_headinglastreport");
                                        iodataLastReport = jsonobject.getString("tmp_iodatalastreport");
                                        odometerLastReport = jsonobject.getString("tmp_odometerlastreport");
                                        locationLastReport = jsonobject.getString("tmp_locationlastreport");
                                        ignitionLastReport = jsonobject.getString("tmp_ignitionlastreport");
                                        imageLastReport = jsonobject.getString("tmp_imagelastreport");

                                        // Read from the object along with the other fields.
                                        String tipoMobile = jsonobject.getString("mobiletype");

                                        //Almacenar los excesos de velocidad en la SQLIte de android
                                        Boolean consultar = db.consultarMobileExceso(Integer.parseInt(mobileid));
                                        //Si el exceso de velocidad no existe lo insertamos
                                        if (consultar == false) {
                                            db.insertarMobileExceso(Integer.parseInt(mobileid), speed, dategps, dateserver);
                                        } else {//De lo contrario actualizamos
                                            db.actualizarMobileExceso(Integer.parseInt(mobileid), speed, dategps, dateserver);
                                        }

                                        //Insertar o actualizar datos del MOTORISTA
                                        if (!motoristaid.equals("0")) {
                                            consultar = db.consultarMotorista(motoristaid);
                                            if (consultar)
                                                db.actualizarMotorista(motoristaid, nombre, telefono2, mobileid);
                                            else
                                                db.insertarMotorista(motoristaid, nombre, telefono2, mobileid);
                                        }

                                        //Insertar o actualizar datos del MOBILE_LOCATION
                                        consultar = db.consultarMobile_Location(mobileid);
                                        if (consultar)
                                            db.actualizarMobileLocation(mobileid, dategps, dateserver, longitude, latitude, altitude, speed, location);
                                        else
                                            db.insertarMobileLocation(mobileid, dategps, dateserver, longitude, latitude, altitude, speed, location);

                                        //Obtener el ultimo reporte de cada móvil
                                        consultar = db.consultarMobile_lastReport(mobileid);
                                        //Si ya existe reporte se actualiza con el nuevo reporte
                                        if (consultar)
                                            db.actualizarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitudeLastReport, latitudeLastReport, altitudeLastReport, velocidadLastReport, headingLastReport, iodataLastReport, odometerLastReport, locationLastReport, ignitionLastReport, imageLastReport, "NULL", "NULL");
                                        else //De lo contrario se almacena por primera vez
                                            db.insertarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitudeLastReport, latitudeLastReport, altitudeLastReport, velocidadLastReport, headingLastReport, iodataLastReport, odometerLastReport, locationLastReport, ignitionLastReport, imageLastReport, "NULL", "NULL");
                                    }
                                    // Set after the loop ends, so the success path below sees the
                                    // success text.
                                    strMensaje = "Datos sincronizados con éxito";
                                    if (strResultado == null) {
                                        if (DialogoProgreso != null)
                                            DialogoProgreso.dismiss();
                                        Toast.makeText(getActivity(), "Verifique su conexión a internet o envie el error al proveedor" + strResultado + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                                    } else if (!errorDoInBg) {
                                        if (strMensaje.equals("Datos sincronizados con éxito")) {
                                            // The list is rebuilt from the database with flag 1,
                                            // the spinner query, before the dialog closes.
                                            displayListView(1,"");
                                            if (DialogoProgreso != null)
                                                DialogoProgreso.dismiss();
                                        } else {
                                            if (DialogoProgreso != null)
                                                DialogoProgreso.dismiss();
                                            Toast.makeText(getActivity(), strMensaje, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {

                                    // An empty answer dismisses the dialog before anything else
                                    // happens.
                                    if (DialogoProgreso != null)
                                        DialogoProgreso.dismiss();

                                    // The "-400" value only sets errorDoInBg and shows no message.
                                    if (strResultado.equals("-400")) {

                                        errorDoInBg = true;

                                    } else {

                                        // Otherwise the rows already stored for the new threshold
                                        // are listed and the user is told that none came back.
                                        strMensaje = "No hay registros de excesos de velocidad";
                                        displayListView(1,"");
                                        Toast.makeText(getActivity(), strMensaje, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Bad JSON and a failed body read both close the dialog and report
                                // through avisarFallo.
                                Funciones.avisarFallo(getActivity(), DialogoProgreso, e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getActivity(), DialogoProgreso, e);
                            }
                        } else {
                            // Non-2xx answers report the HTTP status code through the same helper.
                            Funciones.avisarFallo(getActivity(), DialogoProgreso, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A fragment no longer attached has no activity to show anything in, and
                        // its database may already be closed.
                        if (!isAdded())
                            return;

                        // A failure closes the dialog, shows a toast with the throwable's text and
                        // writes it to the Android log.
                        Funciones.avisarFallo(getContext(), DialogoProgreso, t);
                        // Written out in full because the field named Log is the file logger, not
                        // the Android logger.
                        android.util.Log.i("Error", "MSJ" + t);

                    }
                });
            }
        });
    }

    /**
     * Result text of the last sync, compared on the success path to decide between rebuilding the
     * list and showing a toast.
     */
    private String strMensaje = "";

    /**
     * Scratch fields for the JSON object being processed; each one is overwritten for every row in
     * the response.
     */
    String speed = "";
    /**
     * Server address read from preferences in onCreateView.
     */
    private String URL = "";
    /**
     * Suffix "B", "BT" or "K" chosen from plataforma and added to the procedure name.
     */
    String baseServidor = "";
    String dategps = "";
    String dateserver = "";
    String motoristaid = "";
    String nombre = "";
    /**
     * Driver phone from the response, kept apart from telefono, which holds the phone of the row
     * tapped in the list.
     */
    String telefono2 = "";
    String longitude = "";
    String latitude = "";
    String altitude = "";
    String location = "";
    String estado = "";
    String fechagps = "";
    String fechaserver = "";
    /**
     * Fields holding the latest report of the vehicle rather than the speed event.
     */
    String longitudeLastReport = "";
    String latitudeLastReport = "";
    String altitudeLastReport = "";
    String velocidadLastReport = "";
    String headingLastReport = "";
    String iodataLastReport = "";
    String odometerLastReport = "";
    String locationLastReport = "";
    String ignitionLastReport = "";
    String imageLastReport = "";
    /**
     * Vehicle id as text from the response; it is parsed to int for the exceso table and passed as
     * text to the other tables.
     */
    String mobileid = "";
    private final String URLRes = "";
}
