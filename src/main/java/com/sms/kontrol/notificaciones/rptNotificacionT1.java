/*
 * Lists the current user's stored notifications of type 1 from the local OperacionesDB in a
 * ListView, filters them by the search box, and opens one in NotificationView when it is tapped.
 * onCreateView must run first, since it opens the database and reads the user id from the
 * "datosUsuario" preferences. onResume and every search change or submit then start AsyncCallWS,
 * which runs db.deleteNotifications in the background and, back on the UI thread, queries the
 * rows, fills notificationList and rebuilds the adapter. A tap marks the row seen, records its id
 * and position, and starts the detail screen; the next reload centres that row. The db connection
 * and the cursor field are shared by these paths and closed in onDestroy.
 */
package com.sms.kontrol.notificaciones;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.view.ActionMode;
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
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.kontrol.extras.Utilerias;
import com.sms.library.Dialogo;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Esta clase se encarga de mostrar las notificaciones guardadas en la base de datos local.
 *
 */
public class rptNotificacionT1 extends Fragment implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, Dialogo.DialogoListener {

    private ProgressDialog DialogoProgreso;

    Utilerias util = new Utilerias();
    FragmentManager fragmentManager = getFragmentManager();
    String strResultado = "";
    /**
     * Holds the last row built in onPostExecute; changeBackground only recolours rows once this is
     * non-null, and nothing in this class sets it back to null.
     */
    NotificacionClass notificacion = null;
    MyCustomAdapter dataAdapter = null;

    int icon; //codigo de imagen para el cuadro de dialogo
    int strTipoAviso; //Tipo de cuadro de dialogo
    /**
     * Request code passed to startActivityForResult for NotificationView; with 0 it never matches
     * REQUEST_CODE_PICK_CONTACTS, so onActivityResult ignores that result.
     */
    int requestCode = 0;
    int contadormensajes = 0;
    String getMobileExceso = "";
    String telefono = "0";
    String plate = "";
    String motorista = "";

    String image = "";
    clsLog Log = new clsLog();
    /*Errores en la pantalla*/
    StringWriter errors = new StringWriter();
    View rootView;/*es necesario colocar esta variable para que lblResultados pueda cargar correctamente*/
    TextView lblResults;
    /**
     * Row count of the last query, used to choose between the singular, plural and empty wording
     * of lblResults.
     */
    int results = 0;//#SEARCH
    /**
     * Search text passed to db.obtenerNotificacion as the filter and appended to the lblResults
     * message; an empty string is what the query handlers treat as no search.
     */
    String searchMobile = "";
    /**
     * Id of the highlighted notification; changeBackground compares each row's id with it to pick
     * the selected drawable.
     */
    String seleccionada = "";
    /**
     * Index of the last tapped row, which onPostExecute scrolls to after every reload so the list
     * returns to the same notification.
     */
    int seleccionadaPosicion = 0;
    /**
     * Height of the last tapped row view, used to centre the selected row; it stays 0 until a row
     * is clicked, so the first centring uses only half the list height.
     */
    int itemHeight = 0;

    /*Variables para la integracion de basedatos*/
    private OperacionesDB db;
    /**
     * Shared by obtenerNotificacion and onPostExecute, each of which replaces it with a new query;
     * onDestroy closes whichever cursor it holds last.
     */
    private Cursor cursor;

    ListView listView;/*Esta lista es para mostrar las notificaciones*/
    ArrayList<NotificacionClass> notificationList; //Lista de las notificaciones
    ProgressBar webservicePG;//Barra de progreso mientras se consulta la base de datos
    /**Constante para definir el tipo de notificacion que se desea mostrar*/
    public static final int NOTIFICACION_SIMPLE = 1;

    /*Variables para leer los datos de usuario*/
    private String login;
    private String password;
    private String remember;

    static String idUsuario;/*id del usuario*/
    /**
     * Static user id read from preferences in onCreateView and used as the owner filter for both
     * the delete and the query in AsyncCallWS.
     */
    static String iduser="";
    static String msgError;
    static String valores;
    static String valoresURL;
    static boolean errored;

    /*Menu buscar*/
    String query;
    MenuItem searchItem;
    SearchView searchView;
    private ActionMode mActionMode;

    private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    private Uri uriContact;
    private String contactID;

    String mensaje;
    String strError;
    String strAviso;
    String strTitulo;
    /**
     * Id that obtenerNotificacion looks up; it is set only by a row click, so the context-menu
     * action opens the notification last tapped.
     */
    String notificacionSeleccionada;


    String passKontrol;

    boolean getMensajes;
    String getMobileLastReport;
    int sdk;



    public rptNotificacionT1() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates the layout, opens the database and loads the stored credentials; displayListView is
     * not called here but in onResume, which runs after this view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.rptnotificacion_t1, container, false);

        // All steps share one catch, so any exception skips the steps after it. This includes a
        // stored "remember" value that is not an integer string, which makes new Integer throw
        // NumberFormatException.
        try{
            /*Inicializamos la base de datos*/
            db = new OperacionesDB(getActivity());
            db.open();
            // Needed for onCreateOptionsMenu to be called, which builds the search box.
            setHasOptionsMenu(true);

            lblResults = (TextView)rootView.findViewById(R.id.lblResultSpeed);

            /*Inicializacion de SharedPreferences*/
            SharedPreferences pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            //Rescatamos los datos guardados del usuario
            remember = new Integer(pref.getString("remember", remember)).toString();
            password = pref.getString("password", password).toString();
            login = pref.getString("login", login).toString();
            // The default is the current static iduser value, so a missing key keeps whatever id
            // was already held.
            iduser = pref.getString("userid",iduser).toString();

            /*Barra de progreso para indicador de tiempo*/
            webservicePG = (ProgressBar)rootView.findViewById(R.id.webservicePG);

        }catch(Exception ex){
            // errors is never cleared, so each logged text contains every stack trace caught so
            // far in this fragment.
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error al iniciar m\u00F3dulo de reporte de excesos de velocidad. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

        sdk = android.os.Build.VERSION.SDK_INT;

        return rootView;
    }

    /**
     * Inflates menu_rpt_noti_t1 and hooks its "buscar" item's action view as a SearchView that
     * reports text changes and submits back to this fragment.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_rpt_noti_t1, menu);
        super.onCreateOptionsMenu(menu, inflater);

        searchItem = menu.findItem(R.id.buscar);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Buscar por asunto o mensaje");
    }

    /**
     * Each keystroke starts a new AsyncCallWS, so quick typing can run several reloads in a row;
     * each one rebuilds the list with the value searchMobile holds when it finishes.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchMobile = newText;
        query = newText;
        // The list reloads asynchronously; onPostExecute sets the label once it has counted the rows.
        displayListView();

        if(searchMobile != null && !searchMobile.equals("")){
            lblResults.setVisibility(TextView.VISIBLE);
        }else{
            lblResults.setVisibility(TextView.GONE);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    /**
     * Same reload as onQueryTextChange, and it also closes the search field and the keyboard after
     * the query is submitted.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        searchMobile = newText;
        query = newText;
        displayListView();

        //Colapsa la vista del elemento.
        if (searchItem != null) {
            // Null check covers a submit arriving before onCreateOptionsMenu has assigned
            // searchItem.
            searchItem.collapseActionView();
        }
        if(searchMobile != null && !searchMobile.equals("")){
            lblResults.setVisibility(TextView.VISIBLE);
        }else{
            lblResults.setVisibility(TextView.GONE);
        }

        // Hides the soft keyboard using the SearchView's window token, so searchView must already
        // be set by onCreateOptionsMenu.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Hides the result count and the keyboard when the search item closes; returning true lets the
     * collapse go ahead.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        lblResults.setVisibility(TextView.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    /**
     * Muestra los registros dentro del adaptador de la lista
     */
    private void displayListView() {
        // Starts a fresh AsyncCallWS each call, because an AsyncTask instance can be executed only
        // once.
        try{
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        }catch(Exception ex){
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error inesperado. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }

    /**
     * Only REQUEST_CODE_PICK_CONTACTS is handled, storing the picked contact's URI when the result
     * is RESULT_OK; other request codes pass through with no effect.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            case (REQUEST_CODE_PICK_CONTACTS):
                if (resCode == Activity.RESULT_OK) {
                    uriContact = data.getData();
                }
                break;
        }
    }



    /**
     * Opens the dialer pre-filled with the number rather than placing the call.
     */
    public void dialPhoneNumber(String phoneNumber) {
        try{
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            // resolveActivity returning null means no installed app handles ACTION_DIAL, and in
            // that case nothing is started.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }catch(Exception ex){
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error al intentar llamar al motorista. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }

    /**
     * Reads subject, text and date for notificacionSeleccionada and passes them to
     * NotificationView as the extras "asunto", "text" and "fecha".
     */
    public void obtenerNotificacion(){
        String subject="";
        String texto="";
        String fecha="";

        try{
            // A null notificacionSeleccionada becomes the string "null" through String.valueOf.
            cursor = db.obtenerNoficacion(String.valueOf(notificacionSeleccionada), String.valueOf(NOTIFICACION_SIMPLE));

            if (cursor.moveToFirst()) {
                // If several rows match, the loop keeps the last row's values. If none match, the
                // three extras stay empty strings and the detail screen still opens.
                do {
                    subject = cursor.getString(0);
                    texto = cursor.getString(1);
                    fecha = cursor.getString(2);
                } while(cursor.moveToNext());
            }
            Intent intent =  new Intent(getActivity(), NotificationView.class);
            intent.putExtra("asunto", subject);
            intent.putExtra("text", texto);
            intent.putExtra("fecha", fecha);
            startActivityForResult(intent, requestCode);

        }catch(Exception ex){
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }

    }

    /*Verificar si esta conectado a internet*/
    public boolean isConnectedToInternet()
    {
        // Returns true as soon as any network reported by getAllNetworkInfo is in state CONNECTED,
        // and false when the manager or the array is null or none are connected.
        ConnectivityManager cn=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cn!=null)
        {
            NetworkInfo[] resultado=cn.getAllNetworkInfo();
            if (resultado!=null)
            {
                for (int i=0;i<resultado.length;i++)
                {
                    if (resultado[i].getState()== NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clearing "notiSeleccionada" means a later onResume in a new instance starts with no restored
     * selection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        SharedPreferences pref = getContext().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("notiSeleccionada", "");
        editor.commit();
    }

    /**
     * Inflates the context menu whose single handled item opens a notification.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_contextual_android_menor_3_notit1, menu);
    }

    /**
     * The AdapterContextMenuInfo is read but not used; the notification opened is the one held in
     * notificacionSeleccionada.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.notisimple_android_menor_3:
                try{
                    obtenerNotificacion();
                }catch(Exception ex){
                    ex.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Reloads the list each time the fragment comes back, including on return from
     * NotificationView, so read flags and filters show current database state.
     */
    @Override
    public void onResume(){
        super.onResume();
        displayListView();

        SharedPreferences pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        String notiGuardada = pref.getString("notiSeleccionada", "");
        // The saved preference only fills an empty selection and never overrides one made in this
        // instance.
        if (seleccionada.equals("")) {
            seleccionada = notiGuardada;
        }
    }

    /**
     * Selected rows get listview_selector_gray and all others listview_selector_checked_gray; the
     * visto argument does not affect the choice.
     */
    private void changeBackground(Context context, View view, boolean visto, String id) {
        if(notificacion != null){
            Drawable drawable = context.getResources().getDrawable(R.drawable.listview_selector_checked_gray);;
            if (seleccionada.equals(id)) {
                drawable = context.getResources().getDrawable(R.drawable.listview_selector_gray);
            }
            view.setBackground(drawable);
        }
    }

    /**
     * Arreglo de objetos dentro de la lista
     */
    private class MyCustomAdapter<T> extends ArrayAdapter<T> {

        /**
         * res is the row layout and textViewResourceId the TextView that ArrayAdapter fills with
         * each item's toString before getView overwrites it.
         */
        public MyCustomAdapter(Context context, int res, int textViewResourceId, List<T> objects) {
            super(context, res, textViewResourceId, objects);
        }

        /**
         * Builds one row from notificationList, the same list the adapter was created with, so
         * position indexes both. The row shows the subject, message and reformatted GPS time, and
         * marks unread rows with an icon and bold text.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                // Lets ArrayAdapter inflate or recycle the row, so every field below must be reset
                // each time, since a recycled view keeps the previous row's icon and typeface.
                view = super.getView(position, convertView, parent);

                NotificacionClass notification = notificationList.get(position);

                TextView code = (TextView)view.findViewById(R.id.code);

               /*Notificaciones por defecto*/
                if(notification.getSubject().equals("MTTO")){
                    // "MTTO" is replaced by a fixed maintenance label; any other subject is shown
                    // as stored.
                    code.setText("Notificaci\u00f3n por mantenimiento");
                }else{
                    code.setText(notification.getSubject());
                }

                TextView subject = (TextView)view.findViewById(R.id.code1);
                subject.setText(notification.getMessage());

                TextView date = (TextView)view.findViewById(R.id.code2);
                String fechaGPS = notification.getHoraGps();
                SimpleDateFormat formato1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                // Output drops the seconds and reorders to day/month/year while keeping the
                // 12-hour clock and AM/PM marker.
                SimpleDateFormat formato2 = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                // The stored GPS time must match this 12-hour pattern with an AM/PM marker in the
                // default locale. A mismatch throws ParseException, and the row is returned without
                // its date.
                Date nuevaFecha = formato1.parse(fechaGPS);
                date.setText(formato2.format(nuevaFecha));

                ImageView check = (ImageView)view.findViewById(R.id.img);
                // Read rows clear the icon with resource 0 and use the normal typeface; unread
                // rows show ic_notification_unread in bold.
                if (notification.isVisto()) {
                    check.setImageResource(0);
                    code.setTypeface(Typeface.DEFAULT);
                } else {
                    check.setImageResource(R.drawable.ic_notification_unread);
                    code.setTypeface(Typeface.DEFAULT_BOLD);
                }

                changeBackground(getContext(), view, notification.isVisto(), notificationList.get(position).getId());
                return view;
            }catch(Exception ex){
                ex.printStackTrace(new PrintWriter(errors));
                // A toast appears for each row that fails, so a bad date in several rows shows
                // several toasts.
                Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error. Para m\u00E1s detalle sobre el error verif\u00EDque el fichero sdcard/" + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
            }
            // Reached only after an exception; the row comes back as far as it was filled in.
            return view;
        }
    }

     /*Funciones para utilizar el cuadro de dialogo de Msm o cancelar*/
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Borra las notificaciones del usuario y carga la lista desde la base de datos.
     */
    private class AsyncCallWS extends AsyncTask<String, Void, Void>{
        /**
         * Set only on the background thread and read in onPostExecute to choose between the error
         * dialog and the list rebuild.
         */
        Boolean errorDoInBg = false;

        /**
         * Runs off the UI thread and only calls db.deleteNotifications with type 1, the same value
         * as NOTIFICACION_SIMPLE, and the current iduser.
         */
        @Override
        protected Void doInBackground(String... params) {
            try{
                int tipoNotificacion = 1;
                db.deleteNotifications(String.valueOf(tipoNotificacion), iduser);
            }catch(Exception ex){
                ex.printStackTrace(new PrintWriter(errors));
                Log.appendLog("Error en AsyncCallWS: " + errors.toString(), "mkontrol_log.txt", getActivity());
                errorDoInBg = true;
                // Views may only be changed on the main thread, so the hide is posted to the
                // progress bar instead of done directly here.
                webservicePG.post(() -> webservicePG.setVisibility(View.GONE)); //esto [DESHABILITA] el icono del progress bar
            }
            return null;
        }
        /**
         * Runs on the UI thread after the delete. It hides the progress bar and then either shows
         * the error dialog or queries, counts and lists the rows and recentres the last selection.
         */
        @Override
        protected void onPostExecute(Void result) {
            try{
                webservicePG.setVisibility(View.GONE); //esto [DESHABILITA] el icono del progress bar

                if (errorDoInBg) {
                    strTitulo = "Error";
                    strAviso = "Lo sentimos ha ocurrido un error inesperado. Para m\u00E1s detalle verificar el fichero sdcard/" + "mkontrol_log.txt";
                    icon = 1;
                    strTipoAviso = 1;

                    showDialog();
                }else{

                    // A new list each time, so the adapter set below never shares rows with an
                    // earlier reload.
                    notificationList = new ArrayList<NotificacionClass>();
                    int tipoNotificacion = 1;
                    // Filters by user, search text and type 1; the column order read below (0 to
                    // 11, with 9 as the seen flag) depends on this query.
                    cursor = db.obtenerNotificacion(iduser,searchMobile, String.valueOf(tipoNotificacion));
                    results = cursor.getCount();
                    // For 3 rows and the search "gps" the label reads "Se han encontrado 3
                    // resultados de gps"; 0 rows gives the "No se han encontrado" wording.
                    if(results==1){
                        lblResults.setText("Se ha encontrado "+results+" resultado de "+searchMobile);
                    }else if (results > 1){
                        lblResults.setText("Se han encontrado "+results+" resultados de "+searchMobile);
                    }else{
                        lblResults.setText("No se han encontrado resultados para "+searchMobile);
                    }

                    if (cursor.moveToFirst()) {
                        do {
                            // Only the exact string "1" counts as seen; a null in column 9 throws
                            // and ends in the catch below.
                            boolean visto = cursor.getString(9).equals("1");
                            notificacion = new NotificacionClass(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                    cursor.getString(3), cursor.getString(4),cursor.getString(5),cursor.getString(6),
                                    cursor.getString(7), cursor.getString(8),  visto, cursor.getString(10), cursor.getString(11));
                            notificationList.add(notificacion);
                        } while(cursor.moveToNext());
                    }

                    listView = (ListView)rootView.findViewById(R.id.listView1);
                    // A new adapter and a new click listener are attached on every reload,
                    // replacing the previous ones.
                    listView.setAdapter(new MyCustomAdapter(getActivity(), R.layout.lista_notificacion_t1, R.id.code, notificationList));

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            NotificacionClass item = (NotificacionClass) parent.getItemAtPosition(position);
                            notificacionSeleccionada = item.getId();

                            // The row is marked seen in the database first, and the screen is
                            // updated and the detail opened only when that update reports success.
                            boolean actualizado = db.actualizarNotification(notificacionSeleccionada, true);

                            if (actualizado) {
                                ImageView check = (ImageView)view.findViewById(R.id.img);
                                TextView code = (TextView)view.findViewById(R.id.code);

                                check.setImageResource(0);
                                code.setTypeface(Typeface.DEFAULT);
                                notificationList.get(position).setVisto(true);
                                // Recording the id and position here is what lets the next reload,
                                // after returning from NotificationView, highlight and centre this
                                // row.
                                seleccionada = notificationList.get(position).getId();
                                seleccionadaPosicion = position;
                                changeBackground(getActivity(), view, true, notificationList.get(position).getId());
                                obtenerNotificacion();
                            }
                            // Saved even when the update fails, for the centring offset on the
                            // next reload.
                            itemHeight = view.getHeight();
                        }
                    });

                    // Centra en la lista la notificacion seleccionada
                    int listAltura = listView.getHeight();
                    int filaAltura = itemHeight;
                    int posicion = seleccionadaPosicion;
                    // With a list 1000 px high and a row of 120 px, the row is placed 500 - 60 =
                    // 440 px from the top, which puts its middle at the list's middle.
                    listView.setSelectionFromTop(posicion, listAltura / 2 - filaAltura / 2);
                }
            }catch(Exception ex){
                // Any failure in the rebuild is logged and shown through the same error dialog as
                // a failed background delete.
                ex.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                strTitulo = "Error";
                strAviso = "Lo sentimos ha ocurrido un error inesperado. Para mas detalle verificar el fichero sdcard/"+"mkontrol_log.txt";
                icon = 1;
                strTipoAviso = 1;
                showDialog();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress bar is visible for the
         * whole delete.
         */
        @Override
        protected void onPreExecute() {
            try{
                webservicePG.setVisibility(View.VISIBLE); //esto [HABILITA] el icono del progress bar
            }catch(Exception ex){
                ex.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error. Para mas detalle verificar el fichero sdcard/" + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onProgressUpdate(Void... values) {}

        /*Funciones para utilizar el cuadro de dialogo de Msm o cancelar*/
        public void onDialogPositiveClick(DialogFragment dialog) {
        }

        /*Funciones para utilizar el cuadro de dialogo de Msm o cancelar*/
        public void onDialogNegativeClick(DialogFragment dialog) {
        }

        /**
         * Shows a dialog built by Utilerias.newInstance from strTitulo, strAviso, strTipoAviso and
         * icon, which onPostExecute sets right before calling this.
         */
        void showDialog() {
            try{
                DialogFragment newFragment = Utilerias.newInstance(strTitulo,strAviso,strTipoAviso ,icon);
                newFragment.show(getFragmentManager(), "dialog");
            }catch(Exception ex){
                // A failure to show the dialog is only written to errors; it is neither logged to
                // the file nor shown on screen.
                ex.printStackTrace(new PrintWriter(errors));
            }
        }
    }
}
