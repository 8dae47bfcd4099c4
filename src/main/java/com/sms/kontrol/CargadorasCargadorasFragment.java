/*
 * Shows a searchable list of records from the local database in a RecyclerView, and tapping a row
 * hands its id, its name and the radius label chosen on a NumberPicker to the host activity. An
 * options-menu action, visible only when the stored CargadoraAsignar flag is 1, opens a dialog
 * with a user spinner and two tabs that list the records available to that user and the records
 * already assigned to that user. Rows ticked in the dialog collect in preMovilesSeleccionados. The
 * dialog button turns them into a delimited string and sends it to a web service with a Volley
 * GET, and on success the same inserts or deletes are applied to the local database and the tab is
 * reloaded. Every list shares the field cursor: each loader replaces it and then calls
 * specify_adapter or specify_adapter_asignar, which wrap whatever the cursor holds at that moment
 * in a fresh adapter.
 */
package com.sms.kontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CargadorasCargadorasFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Keys under which newInstance stores its two strings in the arguments Bundle; onCreate reads
     * them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    // Interfaz
    private OnFragmentInteractionListener mListener;

    // Variables generales
    private OperacionesDB db;
    /**
     * One cursor shared by the main list, the subfleet spinner and the assignment dialog. Each
     * loading method overwrites it before building an adapter, so the adapter shows whatever query
     * ran last.
     */
    private Cursor cursor;
    String nomSubflota;
    String plate;
    /**
     * Set to whether the last mostrarMovil query returned rows; the next field is set the same way
     * by mostrarCargadora.
     */
    Boolean resultadoBusquedaMovil;
    Boolean resultadoBusquedaMovilAsignar;
    /**
     * A single StringWriter shared by every catch block: each stack trace is printed into it, and
     * its whole accumulated content is then passed to Log.appendLog.
     */
    StringWriter errors = new StringWriter();
    String idSubf="";
    clsLog Log =new clsLog();
    View rootView;
    String nameLog;
    int Positions= 0;
    String searchMobile="";
    /**
     * Records ticked in the assignment dialog. MyAdapterASignacion clicks add and remove entries,
     * specify_adapter_asignar empties the list, and the dialog button and the web-service response
     * both read it.
     */
    List<Movil> preMovilesSeleccionados;
    /**
     * Two-column (_id, nombre) copy of the selection, rebuilt from preMovilesSeleccionados on each
     * getIdMovilesSeleccionados call.
     */
    private MatrixCursor movilesSeleccionados;
    int maximaSeleccion=10;
    /**
     * Set to true after a search submit or a search collapse, so that the next spinner selection
     * event is swallowed without reloading. accion_spinner and accion_spinner_asignar reset it to
     * false.
     */
    boolean invocacion_busqueda=false;
    /**
     * Static, so it is shared by all instances. It is loaded from the "userid" preference and
     * placed in every web-service request string.
     */
    static String iduser="";
    /**
     * Read from the "CargadoraAsignar" preference; onPrepareOptionsMenu shows the assign action
     * only when it equals 1.
     */
    int CargadoraAsignar;
    private String URL; //variable para captura la diriccion del web service
    String idMovil;
    Spinner subflota,spiUsuario;

    private ProgressDialog DialogoProgreso;

    String cbTodosText= "seleccionado(s)";
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView.Adapter mAdapterAsignar;
    private RecyclerView mRecyclerViewAsignar;
    private RecyclerView.LayoutManager mLayoutManagerAsignar;

    TextView lblResults;
    TextView lblResultsAsignar;

    EditText movilSearch;

    boolean isSelectedAll;

    int selectedTab;

    /**
     * Radius picker. Its value is an index into nums, not a number, and the label at that index is
     * sent along with each tapped row.
     */
    NumberPicker npRadio;
    String[] nums;
    Button btn_asignacion;

    /**
     * Column positions in the record cursors: 0 holds the id and 1 the name. These are the same
     * positions the adapters read with getInt(0) and getString(1).
     */
    interface Cursor_Cargadora{
        int ID_VEHICULO=0;
        int NOMBRE = 1;
    }

    SharedPreferences pref=null;

    float npRadioMin  = 0.5f;
    float npRadioMax = 5f;

    SearchView searchView;
    /**
     * Chooses the web-service base in obtnerCargadoras: 1 and 2 each pick their own base, and any
     * other value, including the default 0, picks the third.
     */
    int plataforma=0;
    Context ctx;
    /**
     * One flag per row of the most recent MyAdapterASignacion, replaced each time that adapter is
     * built. True means the row's checkbox is ticked and its record is in preMovilesSeleccionados.
     */
    private boolean[] itemToggled;

    /*Valores del WS*/
    String ResultobtnerCargadoras="";
    String URLRes;
    /**
     * Created lazily by the first obtnerCargadoras call and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    public CargadorasCargadorasFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments Bundle so that they survive when the system re-creates
     * the fragment through its empty constructor.
     */
    public static CargadorasCargadorasFragment newInstance(String param1, String param2) {
        CargadorasCargadorasFragment fragment = new CargadorasCargadorasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // File name reported in toasts and passed to Log.appendLog by several catch paths.
        nameLog = "mkontrol_log.txt";
        try{
            // Keeps this instance, along with its open database and cursor, across configuration
            // changes instead of building a new one.
            setRetainInstance(true);
            ctx=getContext();
            resultadoBusquedaMovil=false;
            movilesSeleccionados=new MatrixCursor(new String[] { "_id", "nombre" });
            db =new OperacionesDB(getActivity());
            // The database must be open before the first query below; onDestroy closes it.
            db.open();

            // Runs the same query as search_mobile with an empty search string. onCreateView's
            // specify_adapter shows this cursor, so it must be loaded before the view is built.
            cursor=db.obtenerCargadora("");
            preMovilesSeleccionados = new ArrayList<>();

            pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);

            //traer del shared preference los valores necesarios

            iduser=pref.getString("userid", iduser);
            // Each preference falls back to the field's current value when the key is missing; for
            // example, URL stays null and plataforma stays 0.
            URL = pref.getString("URL", URL);
            CargadoraAsignar =pref.getInt("CargadoraAsignar", CargadoraAsignar);

            plataforma=pref.getInt("plataforma", plataforma);

            isSelectedAll=false;
            // Builds 499 labels with nums[i] = (i+2)*10, so nums[0] is "20", nums[1] is "30" and
            // nums[498] is "5000".
            nums = new String [499];
            for (int i = 0; i < nums.length; i++)
                nums[i] = String.valueOf((i+2) * 10);

        }catch (Exception e){
            // Any failure above leaves later fields unset; the trace is logged and the user is
            // told which file holds it.
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), getString(R.string.error_inesperado) +nameLog, Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), nameLog,getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_cargadoras_consulta, container, false);

            // Obtener referencias a los elementos del formulario
            subflota = (Spinner) rootView.findViewById(R.id.search_subflota);
            lblResults=(TextView)rootView.findViewById(R.id.lblResults4);
            movilSearch=(EditText)rootView.findViewById(R.id.search_vehiculo);
            // Without this call onCreateOptionsMenu is never invoked, and the search and assign
            // actions would not appear.
            setHasOptionsMenu(true);
            // Populamos el listView
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.lv_car);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));

            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            npRadio=(NumberPicker)rootView.findViewById(R.id.npRadio);
            npRadio.setMinValue(0);
            // The picker ranges over the indexes 0 to 498 of nums, and setDisplayedValues makes it
            // show nums[index] instead of the index.
            npRadio.setMaxValue(nums.length-1);
            npRadio.setWrapSelectorWheel(false);
            npRadio.setDisplayedValues(nums);
            // A fresh start selects index 1, shown as "30". Otherwise the index saved under
            // "radio" by onSaveInstanceState is restored.
            if (savedInstanceState==null)
                npRadio.setValue(1);
            else{
                int valor=savedInstanceState.getInt("radio");
                npRadio.setValue(valor);
            }

            // Binds the cursor loaded in onCreate. lblResults and mRecyclerView must already be
            // found above, because specify_adapter uses both.
            specify_adapter();
        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al iniciar el módulo de cargadoras. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt",getActivity());
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cargadoras_cargadoras, menu);
        super.onCreateOptionsMenu(menu, inflater);
        android.view.MenuItem searchMenuItem = menu.findItem(R.id.buscar);
        // The search view is the action view of the buscar item. This fragment receives both its
        // text events and its expand/collapse events through the two listeners set below.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.hint_busqueda_individual_cargadora));
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Takes the menu item by position, which is the second item of menu_cargadoras_cargadoras.
        // It is hidden unless CargadoraAsignar is 1.
        android.view.MenuItem asignarCargadora = menu.getItem(1);
        asignarCargadora.setVisible(CargadoraAsignar==1?true:false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        switch (item.getItemId()) {
            case R.id.asignar:
                asignar_cargadora();
                break;
        }

        // Returns the superclass result even after handling the assign action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the main list filtered by the query and raises invocacion_busqueda. Returning false
     * leaves the search view's default submit handling in place.
     */
    public boolean onQueryTextSubmit(String searchQuery) {
        search_mobile(searchQuery);
        invocacion_busqueda=true;
        return false;
    }

    /*--Parte estética--*/
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
        // Collapsing restores the unfiltered list with an empty search and hides the soft
        // keyboard.
        search_mobile("");
        invocacion_busqueda=true;
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(android.view.MenuItem item) {
        return true;
    }
    /*--------------------*/

    public void onButtonPressed(String radio,String id, String nombre) {
        // Forwards only while attached, because mListener is null before onAttach and after
        // onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(radio, id, nombre);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host implements the listener, so a
        // row tap always has a receiver while attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives the radius label, the id and the name of a row tapped in MyAdapter.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String radio,String id, String nombre);
    }

    /**
     * Carga y muestra todas las subflotas en la lista.
     */
    private void mostrarSubflotas() {
        cursor = db.obtenerSubflotas(iduser);

        // Puts a synthetic row with _id 0 and the hint text ahead of the query results.
        // accion_spinner maps _id "0" to an empty subfleet filter, so this row stands for no
        // filter.
        MatrixCursor todas = new MatrixCursor(new String[] { "_id", "nombre" });
        todas.addRow(new Object[] {0, getString(R.string.hint_busqueda_subflotas) });
        cursor = new MergeCursor(new Cursor[] {todas, cursor });

        // Hands the merged cursor's lifecycle to the activity.
        getActivity().startManagingCursor(cursor);

        SimpleCursorAdapter sca = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item, cursor,
                new String[] { "nombre" }, new int[] { android.R.id.text1 });
        sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        subflota.setAdapter(sca);

        subflota.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View container,
                                       int position, long id) {
                // Reloads for the chosen subfleet, then clears and collapses the search view.
                accion_spinner();
                closeSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With nothing selected, both the subfleet name and the subfleet filter are
                // cleared.
                nomSubflota="";
                idSubf="";
            }
        });
    }

    /**
     * Carga y muestra todos los vehiculos en la lista.
     */
    private void mostrarMovil(String idSubflota,String buscar) {
        idMovil="";
        // Excludes or filters by the ids from getIdMovilesSeleccionados, which is null when
        // nothing is selected.
        cursor = db.obtenerMobile(idSubflota,buscar,getIdMovilesSeleccionados());
        resultadoBusquedaMovil=((cursor.getCount()<=0)?false:true);
        specify_adapter();
    }

    private void mostrarCargadora(String idUsuario, String busqueda, final TabHost tabhost) {
        int tabActual = tabhost.getCurrentTab();

        // Tab 0 queries the records available to the user and tab 1 the records assigned to the
        // user. For any other tab the cursor keeps its previous contents.
        if (tabActual == 0) {
            cursor = db.obtenerCargadorasDisponibles(idUsuario,busqueda);
        }
        else if (tabActual == 1) {
            cursor = db.obtenerCargadorasAsignadas(idUsuario, busqueda);
        }

        resultadoBusquedaMovilAsignar=((cursor.getCount()<=0)?false:true);
        specify_adapter_asignar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the database, the cursor currently held, and the Volley queue, so that no further
        // queued request is dispatched after the fragment is gone.
        if (db != null) {
            db.close();
        }
        if(cursor != null) {
            cursor.close();
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Retorna la lista de IDs de vehículos seleccionados.
     *
     * @return arreglo de IDs o <code>null</code> si no hay vehículos
     * seleccionados.
     */
    public ArrayList<String> getIdMovilesSeleccionados() {
        // Returns null rather than an empty list when nothing is selected.
        ArrayList<String> salida = null;
        MatrixCursor renglonId=new MatrixCursor(new String[] { "_id", "nombre" });
        // Rebuilds movilesSeleccionados from preMovilesSeleccionados on every call. For example,
        // selections with ids "5" and "9" give ["5", "9"]; an empty selection gives an empty
        // cursor, so moveToFirst fails and null is returned.
        if(preMovilesSeleccionados!=null){
            for(int i=0; i<preMovilesSeleccionados.size(); i++){
                renglonId.addRow(new Object[] {preMovilesSeleccionados.get(i).getId(), preMovilesSeleccionados.get(i).getNombre()});
            }
            movilesSeleccionados=renglonId;
        }
        if (movilesSeleccionados != null && movilesSeleccionados.moveToFirst()) {
            salida = new ArrayList<String>();
            do {
                // Column 0 is _id.
                salida.add(movilesSeleccionados.getString(0));
            } while (movilesSeleccionados.moveToNext());
        }
        return salida;
    }

    public void removeMovilSeleccionado(String id) {
        // Removes the selection entries whose id equals the given id, compared as strings. It is
        // called when a ticked dialog row is unticked.
        if(preMovilesSeleccionados!=null) {
            for (int i = 0; i < preMovilesSeleccionados.size(); i++) {
                String idA = preMovilesSeleccionados.get(i).getId();
                String noA = preMovilesSeleccionados.get(i).getNombre();
                if (idA.equals(id)) {
                    preMovilesSeleccionados.remove(i);
                }
            }
        }
    }

    public void search_mobile(String busqueda) {
        // Remembered so that specify_adapter can name the search text in its no-results message.
        searchMobile=busqueda;
        cursor = db.obtenerCargadora(busqueda);
        specify_adapter();
    }

    //Asigna y actualiza el adaptador de vehiculos
    public void specify_adapter(){
        // With no rows, lblResults is shown. For example, after searching "abc" it reads "No se
        // han encontrado resultados para abc", and with an empty search it shows the generic text.
        if (cursor.getCount()==0){
            lblResults.setVisibility(View.VISIBLE);
            if(searchMobile.equals("")){
                lblResults.setText("No se han encontrado resultados.");
            }else {
                lblResults.setText("No se han encontrado resultados para " + searchMobile );
            }
        }else{
            lblResults.setVisibility(View.GONE);
        }
        // Each call builds a new adapter around the cursor as it is now; later reassignments of
        // the cursor field do not change this adapter.
        mAdapter = new MyAdapter(cursor);
        mRecyclerView.setAdapter(mAdapter);

    }

    //Asigna y actualiza el adaptador de vehiculos
    public void specify_adapter_asignar(){
        // The selection is cleared because the new adapter starts with every itemToggled flag
        // false. Old entries would otherwise stay selected while no row shows them as ticked.
        preMovilesSeleccionados.clear();
        if (cursor.getCount()==0){
            // lblResultsAsignar and mRecyclerViewAsignar exist only after asignar_cargadora has
            // found them in the dialog, so this method must run after that setup.
            lblResultsAsignar.setVisibility(View.VISIBLE);
            lblResultsAsignar.setText("No se han encontrado resultados.");
        }else{
            lblResultsAsignar.setVisibility(View.GONE);
        }

        mAdapterAsignar = new MyAdapterASignacion(cursor);

        mRecyclerViewAsignar.setAdapter(mAdapterAsignar);
    }

    /**
     * Empties the query without submitting it and collapses the view. It always returns false.
     */
    protected boolean closeSearch() {
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setQuery("", false);
            searchView.setFocusable(false);
            searchView.onActionViewCollapsed();
            searchView.setInputType(InputType.TYPE_CLASS_TEXT);
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        return false;
    }

    public void accion_spinner(){
        // A pending search flag swallows exactly one spinner event and is reset. Otherwise the
        // selected row's _id drives the reload.
        if(invocacion_busqueda){
            invocacion_busqueda=false;
        }else {
            Cursor celda = (Cursor) subflota.getSelectedItem();
            nomSubflota = celda.getString(celda.getColumnIndex("nombre"));
            String idTemporal= celda.getString(celda.getColumnIndex("_id"));
            // The synthetic row added by mostrarSubflotas has _id 0, and it becomes an empty
            // subfleet filter.
            if(idTemporal.equals("0")){
                idSubf="";
            }else{
                idSubf=idTemporal;
            }
            mostrarMovil(idSubf,"");
        }
    }

    public void accion_spinner_asignar(TabHost tabhost){
        // Uses the same one-shot flag as accion_spinner. The selected user's _id and the dialog's
        // current tab decide which query mostrarCargadora runs.
        if(invocacion_busqueda){
            invocacion_busqueda=false;
        }else {
            Cursor celda = (Cursor) spiUsuario.getSelectedItem();
            String idTemp = celda.getString(celda.getColumnIndex("_id"));

            mostrarCargadora(idTemp, "", tabhost);
        }
    }

    /**
     * Returns the live list itself, so callers see the current selection and can change it.
     */
    public List<Movil> obtener_vehiculos_seleccionados() {
        //Si existen vehiculos seleccionados, se retornara una lista con los mismos
        return preMovilesSeleccionados;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the picker index under "radio" for onCreateView to restore.
        if(npRadio!=null){
            outState.putInt("radio",npRadio.getValue());
            super.onSaveInstanceState(outState);
        }
    }

    /*Clase para aplicar retencion de funcion personalizada en la creacion*/
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        public CustomListener(Dialog dialog) {
            this.dialog = dialog;
        }
        /**
         * This onClick has no body, so a button given this listener neither acts nor closes its
         * dialog.
         */
        @Override
        public void onClick(View v) {
        }
    }

    /*Clases para generar los fragmens correspondientes al diagolo de asignacion
    * Tab 1: Maquinas disponibles
    * Tab 2: Maquinas asignadas*/
    public static class Tab1 extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Uses the dialogo_asignar_tab1 layout as this fragment's whole view.
            return inflater.inflate(R.layout.dialogo_asignar_tab1, container, false);
        }
    }

    public static class Tab2 extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialogo_asignar_tab1, container, false);
        }
    }

    //Muestra el dialogo de asignacion de cargadoras a usuarios
    public void asignar_cargadora() {
        // Starts the dialog on tab 0, which is the value obtnerCargadoras and the row clicks read
        // until the user switches tabs.
        resultadoBusquedaMovilAsignar=false;
        selectedTab=0;

        try {
            /*Se llama el LayoutInflater utilizando el getContext propio del Fragment*/
            LayoutInflater layoutInflated = LayoutInflater.from(getContext());
            /* Se infla el layout "dialogo_asignar_cargadora" en la vista "v" que usara el AlertDialog*/
            final View v = layoutInflated.inflate(R.layout.dialogo_asignar_cargadora, null);

            final TabHost tabhost= (TabHost) v.findViewById(R.id.tabHost);
            // setup() must be called on a TabHost found by id before any addTab call below.
            tabhost.setup();

            AlertDialog.Builder alertDialog=new AlertDialog.Builder(getContext());
            alertDialog.setView(v);

            // lblResultsAsignar must be set before the first specify_adapter_asignar call at the
            // end of this method.
            lblResultsAsignar=(TextView)v.findViewById(R.id.lblResults5);

            //Ubicamos los spiner en la interfaz
            spiUsuario = (Spinner) v.findViewById(R.id.spiUsuario);
            // The two tab pages. The single recycler view is moved between them whenever the tab
            // changes.
            final LinearLayout llTab0=(LinearLayout)v.findViewById(R.id.tab1);
            final LinearLayout llTab1=(LinearLayout)v.findViewById(R.id.tab2);

            btn_asignacion=(Button)v.findViewById(R.id.btn_asignacion);
            btn_asignacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // An empty selection only shows a toast and sends nothing.
                        if (preMovilesSeleccionados.size() == 0) {
                            Toast.makeText(getContext(), "Primero debe selecionar una cargadora", Toast.LENGTH_LONG).show();
                        } else {
                            String datos = "";
                            Cursor celda = (Cursor) spiUsuario.getSelectedItem();
                            String idUsuario = celda.getString(celda.getColumnIndex("_id"));

                            // Builds one "user¦id§" pair per selected record. For example, user
                            // "7" with records "3" and "8" gives "7¦3§7¦8§".
                            for (int i = 0; i < preMovilesSeleccionados.size(); i++) {
                                String idE = preMovilesSeleccionados.get(i).getId();
                                String noE = preMovilesSeleccionados.get(i).getNombre();
                                datos += idUsuario + "¦";datos += idE + "§";
                            }

                            //llamamos el webservicwe
                            obtnerCargadoras(datos, idUsuario);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                    }
                }
            });
            // Users for the spinner. The adapter shows each row's "name" column, and the row's _id
            // is read as the user id.
            cursor=db.obtenerUserForCargadora();
            //Columna "name" de la BBDD con el nombre del usuario

            SimpleCursorAdapter sca = new SimpleCursorAdapter(getActivity(),
                    android.R.layout.simple_spinner_item, cursor,
                    new String[] { "name" }, new int[] { android.R.id.text1 });
            sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spiUsuario.setAdapter(sca);

            spiUsuario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                    // Reloads the list for the new user in the current tab. The button is hidden
                    // because that reload clears the selection.
                    accion_spinner_asignar(tabhost);
                    btn_asignacion.setVisibility(View.GONE);
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {}
            });

            Cursor celda = (Cursor) spiUsuario.getSelectedItem();
            // Takes the spinner's current row, the first one after setAdapter, as the user for the
            // initial load at the end of this method.
            final String idUsuario = celda.getString(celda.getColumnIndex("_id"));
            //titulo y texto
            alertDialog
                    .setCancelable(false)
                    .setTitle(R.string.strTitleAsignarCargadora)
                    /*Se aplica un texto al boton negativo para cuando se muestre cancele */
                    .setNegativeButton(getResources().getText(R.string.dialogo_boton_cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            // The dialog is shown before the tabs and the list are set up; the code below fills
            // its already-inflated view.
            final AlertDialog alert = alertDialog.create();
            alert.show();

            /*Se coloca el boton #1 el cual es el positivo(ID -1) y el cual en este caso
            se definira a convenencia el accionar de el, para poder evitar su cierre*/
            Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new CustomListener(alert));

            // Tab index 0 shows the tab1 page as available records and index 1 the tab2 page as
            // assigned records. selectedTab and mostrarCargadora rely on these indexes.
            TabHost.TabSpec tab1=tabhost.newTabSpec("spec1");
            tab1.setContent(R.id.tab1);
            tab1.setIndicator(getString(R.string.tab_disponibles));
            tabhost.addTab(tab1);

            TabHost.TabSpec tab2=tabhost.newTabSpec("spec2");
            tab2.setContent(R.id.tab2);
            tab2.setIndicator(getString(R.string.tab_asignadas));
            tabhost.addTab(tab2);

            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // selectedTab is read later by the row clicks for the button label, and by
                    // obtnerCargadoras to choose between adding and removing.
                    selectedTab = tabhost.getCurrentTab();
                    btn_asignacion.setVisibility(View.GONE);
                    if (selectedTab == 0) {
                        // Only one recycler view exists, so it is detached from the other tab's
                        // page before being added to the visible one.
                        llTab1.removeView(mRecyclerViewAsignar);
                        llTab0.addView(mRecyclerViewAsignar);
                        Cursor celda = (Cursor) spiUsuario.getSelectedItem();
                        String idUsuario = celda.getString(celda.getColumnIndex("_id"));
                        cursor=db.obtenerCargadorasDisponibles(idUsuario,"");
                        specify_adapter_asignar();
                    } else if (selectedTab == 1) {
                        llTab0.removeView(mRecyclerViewAsignar);
                        llTab1.addView(mRecyclerViewAsignar);
                        Cursor celda = (Cursor) spiUsuario.getSelectedItem();
                        String idUsuario = celda.getString(celda.getColumnIndex("_id"));
                        cursor=db.obtenerCargadorasAsignadas(idUsuario,"");
                        specify_adapter_asignar();
                    }
                }
            });

            // The dialog's list is found and configured here, after the tab listener was set, and
            // it must exist before the initial load below.
            mRecyclerViewAsignar = (RecyclerView) v.findViewById(R.id.rv_disponibles);
            mRecyclerViewAsignar.addItemDecoration(new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
            mLayoutManagerAsignar = new LinearLayoutManager(getActivity());
            mRecyclerViewAsignar.setLayoutManager(mLayoutManagerAsignar);
            lblResultsAsignar=(TextView)v.findViewById(R.id.lblResults5);

            // Initial load: records available to the starting user, shown in tab 0.
            cursor=db.obtenerCargadorasDisponibles(idUsuario,"");
            specify_adapter_asignar();

        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getContext(), getResources().getText(R.string.error_asignar_cargadora) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }

    //Adaptador para vista principal
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * Cursor given at construction; adapter positions map one-to-one to cursor positions.
         */
        private final Cursor items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public TextView tvCar;

            public ViewHolder(View v) {
                super(v);

                tvCar = (TextView) v.findViewById(R.id.tv_car);
                v.setOnClickListener(this);
            }
            @Override
            public void onClick(View v){
                int posicion = getAdapterPosition();
                // Reads the id and name at the clicked row. The helpers return -1 and "" when the
                // cursor is null or cannot move to that position.
                String idA = String.valueOf(obtenerIdMovil(getAdapterPosition()));
                String noA = obtenerNombreMovil(getAdapterPosition());
                // Such a row is logged and reported instead of being sent to the host.
                if (idA.equals("-1") || noA.equals("")) {
                    Log.appendLog("El vehiculo seleccionado devuelve id=-1 o no tiene un nombre.", "mkontrol_log.txt", getActivity());
                    Toast.makeText(ctx, getString(R.string.error_seleccion_cargadora)+"mkontrol_log.txt", Toast.LENGTH_LONG).show();
                } else {
                    // Sends the displayed radius label with the row's id and name; for example,
                    // picker index 1 sends "30".
                    onButtonPressed(nums[npRadio.getValue()],idA,noA);
                }
            }
        }

        private int obtenerIdMovil(int position) {
            if (items != null && items.moveToPosition(position)) {
                return items.getInt(0);
            }
            return -1;
        }

        private String obtenerNombreMovil(int position) {
            if (items != null && items.moveToPosition(position)) {
                return items.getString(1);
            }
            return "";
        }

        public MyAdapter(Cursor items) {
            this.items = items;
        }
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_consulta_cargadora, parent, false);
            MyAdapter.ViewHolder vh = new MyAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, int position){
            final Cursor celda = getCursor();
            // Moves the cursor to the row position before reading column 1, the name.
            celda.moveToPosition(position);
            String nombre =celda.getString(1);

            holder.tvCar.setText(nombre);
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as zero rows.
            if (items!=null)
                return items.getCount();
            else
                return 0;
        }

        public Cursor getCursor() {
            return items;
        }

    }

    //Adaptador para boton de asignacion
    public class MyAdapterASignacion extends RecyclerView.Adapter<MyAdapterASignacion.ViewHolder> {

        private final Cursor items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public CheckBox cbCar;
            public TextView tvCar;

            public ViewHolder(View v) {
                super(v);

                tvCar = (TextView) v.findViewById(R.id.tv_car);
                v.setOnClickListener(this);

                cbCar = (CheckBox) v.findViewById(R.id.cb_asignacion);
                cbCar.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // v is either the row or the checkbox itself. findViewById on the checkbox returns
                // the checkbox, so in both cases chk is this row's checkbox.
                CheckBox chk=(CheckBox)v.findViewById(R.id.cb_asignacion);
                int posicion = getAdapterPosition();
                String idA = String.valueOf(obtenerIdMovil(getAdapterPosition()));
                String noA = obtenerNombreMovil(getAdapterPosition());
                boolean isToggled = itemToggled[getAdapterPosition()];
                // An unticked row is ticked and its record is added to the selection, unless its
                // id is -1 or its name is empty, in which case it is only logged. A ticked row is
                // unticked and removed by id.
                if (!isToggled) {
                    chk.setChecked(true);
                    if (idA.equals("-1") || noA.equals("")) {
                        Log.appendLog("El vehiculo seleccionado devuelve id=-1 o no tiene un nombre.", "mkontrol_log.txt", getActivity());
                        Toast.makeText(ctx, getString(R.string.error_seleccion_movil) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    } else {
                        Movil movilSeleccionado = new Movil(idA, noA);
                        preMovilesSeleccionados.add(movilSeleccionado);
                    }
                } else {
                    chk.setChecked(false);
                    removeMovilSeleccionado(idA);
                }
                // The flag flips in both branches, including when the record was not added.
                itemToggled[getAdapterPosition()] = !itemToggled[getAdapterPosition()];

                // Scans all flags. The button stays visible while any row is ticked, labelled
                // AGREGAR on tab 0 and QUITAR on the other tab.
                boolean isItemSelected = false;
                for (int x = 0; x < itemToggled.length; x++) {
                    if (itemToggled[x]) {
                        isItemSelected = true;
                        break;
                    }
                }

                if (isItemSelected) {
                    if (selectedTab == 0) {
                        btn_asignacion.setText("AGREGAR");
                    } else  {
                        btn_asignacion.setText("QUITAR");
                    }
                    btn_asignacion.setVisibility(View.VISIBLE);
                } else {
                    btn_asignacion.setVisibility(View.GONE);
                }
            }
        }

        private int obtenerIdMovil(int position) {
            if (items != null && items.moveToPosition(position)) {
                return items.getInt(0);
            }
            return -1;
        }

        private String obtenerNombreMovil(int position) {
            if (items != null && items.moveToPosition(position)) {
                return items.getString(1);
            }
            return "";
        }

        public MyAdapterASignacion(Cursor items) {
            this.items = items;
            // Replaces the fragment-wide flag array with one false entry per cursor row. This
            // needs a non-null cursor.
            itemToggled = new boolean[items.getCount()];
            Arrays.fill(itemToggled, false);
        }

        @Override
        public MyAdapterASignacion.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_consulta_cargadora_asignacion, parent, false);
            MyAdapterASignacion.ViewHolder vh = new MyAdapterASignacion.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final MyAdapterASignacion.ViewHolder holder, int position){
            final Cursor celda = getCursor();
            celda.moveToPosition(position);
            String nombre =celda.getString(1);

            holder.tvCar.setText(nombre);

            // Restores the tick state from the flags, because a recycled holder still shows the
            // previous row's checkbox state.
            holder.cbCar.setChecked(itemToggled[celda.getPosition()]);
        }

        @Override
        public int getItemCount() {
            if (items!=null)
                return items.getCount();
            else
                return 0;
        }


        public Cursor getCursor() {
            return items;
        }
    }

    public String deleteLastChar(String texto) {
        // Removes a single trailing 'x': "12x" becomes "12", "12xx" becomes "12x", and "12", ""
        // and null are returned unchanged.
        if (texto != null && texto.length() > 0 && texto.charAt(texto.length() - 1) == 'x') {
            texto = texto.substring(0, texto.length()-1);
        }
        return texto;
    }

    //Metodo para realizar la consulta al web services
    public void obtnerCargadoras(String msg, String idusuario) {
        //URL base del WS segun la plataforma configurada
        if(plataforma  ==  1){
            // plataforma 1 selects this base, 2 selects the next one, and any other value selects
            // the last.
            URLRes = "https://203.0.113.7/KONTROLWSJSON";
        }else if(plataforma == 2){
            URLRes="https://ws.rastreo.example/RastreoWSREST";
        }else{
            URLRes="https://203.0.113.7/KontrolWSRest";
        }

        /*Configuramos los datos segun el WS o modulo */
        String WS_URL ="";
        // Tab 0 sends request code KontrolA042 and tab 1 sends KontrolA097. The query value is the
        // code, "¤", the logged-in iduser, "¥", and then the pair string built by the dialog
        // button.
        if(selectedTab==0){
            //llamado al ws para agregarUser cargadora
            WS_URL=URLRes+"/api/Servicio?strDatosConsulta=KontrolA042¤"+iduser + "¥" +msg;
        }
        else {
            if (selectedTab == 1) {
                //llamamos al webservice para eliminar UserCargadora
                WS_URL=URLRes+"/api/Servicio?strDatosConsulta=KontrolA097¤"+ iduser + "¥" +msg;
            }
        }

        // Volley delivers both callbacks on the main thread, so the toasts and adapter changes
        // below run on the UI thread.
        JsonObjectRequest objectRequest= new JsonObjectRequest(Request.Method.GET, WS_URL, null, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject jsonObject = new JSONObject(String.valueOf(response));
                String resultado = jsonObject.getString("Result");
                // A Result with no "¥" is treated as a failure, and the Result text is logged.
                if (resultado.contains("¥")) {
                    // Segment 0 is skipped. Each later segment is split on "¤", and a first field
                    // of "1" means success. For example, "A¥1¤B" gives part[1] "1¤B", whose
                    // parts[0] is "1".
                    String[] part = resultado.split("¥");

                    for (int e = 1; e < part.length; e++) {
                        ResultobtnerCargadoras = part[e];

                        String[] parts = ResultobtnerCargadoras.split("¤");
                        if (parts[0].equals("1")) {
                            boolean errorGuardado = false;
                            // Applies the change locally for each selected record, using the user
                            // chosen in the dialog (idusuario) rather than the logged-in iduser.
                            // The first failed insert or delete stops the loop with a toast.
                            for (int i = 0; i < preMovilesSeleccionados.size(); i++) {
                                String idE = preMovilesSeleccionados.get(i).getId();
                                String noE = preMovilesSeleccionados.get(i).getNombre();
                                //Guardado en le BBDD local
                                if (selectedTab == 0) {
                                    //Agregar la cargadora  a la base de datos local.
                                    if (!db.insertarUserCargadora(idusuario, idE)) {
                                        Toast.makeText(getContext(), "Error al guardar datos en la base local. Intentarde nuevo por favor.", Toast.LENGTH_LONG).show();
                                        errorGuardado = true;
                                        break;
                                    }
                                } else {
                                    if (selectedTab == 1) {
                                        //Eliminar la cargadora de la base de datos local.
                                        if (!db.deleteUserCargadora(idusuario, idE)) {
                                            Toast.makeText(getContext(), "Error al guardar datos en la base local. Intentarde nuevo por favor.", Toast.LENGTH_LONG).show();
                                            errorGuardado = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (errorGuardado == false) {
                                Toast.makeText(getContext(), "Acción realizada con éxito", Toast.LENGTH_LONG).show();
                                // Reloads the current tab. specify_adapter_asignar also clears the
                                // selection, and the new adapter starts with fresh flags.
                                if (selectedTab == 0) {
                                    cursor = db.obtenerCargadorasDisponibles(idusuario, "");
                                } else {
                                    if (selectedTab == 1) {
                                        cursor = db.obtenerCargadorasAsignadas(idusuario, "");
                                    }
                                }
                                specify_adapter_asignar();
                            }
                        } else {
                            // Shown for a segment whose first field is not "1".
                            Toast.makeText(getContext(), "No hay registros de cargadoras para este usuario.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.error_inesperado, Toast.LENGTH_LONG).show();
                    Log.appendLog(getResources().getText(R.string.error_asyncallWS) + resultado, nameLog, getActivity());
                }
            } catch (JSONException e) {

                // A malformed response is only logged, with no toast.
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
            }
        }
    },new Response.ErrorListener(){

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and server errors only show a toast; the selection and the lists stay as
            // they were.
            Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
        }
    });
        //Creating the request queue on the first request
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getContext());

        //Adding the request to the queue
        requestQueue.add(objectRequest);
    }
}
