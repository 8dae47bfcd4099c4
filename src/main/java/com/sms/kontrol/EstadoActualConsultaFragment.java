/*
 * Lets the user pick vehicles from a list filtered either by a subfleet spinner or by a search
 * query in the options menu, and keeps the picks in preMovilesSeleccionados. Each reload calls
 * getIdMovilesSeleccionados, which rebuilds the movilesSeleccionados cursor from that list, then
 * queries OperacionesDB and builds a fresh MyAdapter that shows the selected vehicles pinned above
 * the query results. The fragment and the adapter share itemToggled for per-row check state, and
 * the cb_todos checkbox selects or clears up to maximaSeleccion rows at once. The
 * invocacion_busqueda flag stops the spinner reset that follows a search from reloading the list a
 * second time.
 */
package com.sms.kontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EstadoActualConsultaFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EstadoActualConsultaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EstadoActualConsultaFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    View rootView;
    private OnFragmentInteractionListener mListener;

    String nomSubflota;
    Spinner subflota;
    EditText movilSearch;

    /**
     * Static, so the user id read from preferences is shared by every instance of this class.
     */
    static String iduser = "";
    private String URL;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private OperacionesDB db;
    /**
     * Reassigned by mostrarSubflotas, mostrarMovil and search_mobile, and specify_adapter builds
     * the list from whatever it holds last. The spinner adapter keeps its own reference, so
     * reassigning this field does not change the spinner.
     */
    private Cursor cursor;
    /**
     * Snapshot of the selection as an _id/nombre cursor. getIdMovilesSeleccionados rebuilds it,
     * and each new MyAdapter places its rows above the query rows.
     */
    private MatrixCursor movilesSeleccionados;

    boolean isSelectedAll;
    /**
     * The selection itself, as Movil id/name pairs. It is counted in the cb_todos label, pinned on
     * each reload and returned by obtener_vehiculos_seleccionados.
     */
    List<Movil> preMovilesSeleccionados;
    StringWriter errors = new StringWriter();
    String idMovil;
    AlertDialog.Builder builder;
    /**
     * Check state for each row of the current adapter's merged cursor, indexed by adapter
     * position. Each MyAdapter constructor replaces it with a new array sized to its own rows.
     */
    private boolean[] itemToggled;

    Context ctx;
    String idSubf = "";
    clsLog Log = new clsLog();
    String nameLog;
    String plate;
    int Positions = 0;
    /**
     * Offset added to the adapter position before ViewHolder.onClick reads the merged cursor. Each
     * MyAdapter constructor sets it to 0.
     */
    static int ajusteVista;

    /**
     * Last search text, which specify_adapter puts into the empty-result message.
     */
    String searchMobile = "";
    TextView lblResults;
    SearchView searchView;
    MenuItem searchItem;
    /**
     * Cap on selected vehicles, enforced in ViewHolder.onClick and selectAll and inserted into the
     * warning strings.
     */
    int maximaSeleccion = 500;
    /**
     * Set by onQueryTextSubmit so that the next accion_spinner call only clears it, instead of
     * replacing the search results with the subfleet list.
     */
    boolean invocacion_busqueda = false;
    CheckBox cb_todos = null;
    String cbTodosText = "seleccionado(s)";

    SharedPreferences pref = null;
    /**
     * Read from preferences; the values 1 and 2 turn the cb_todos text black.
     */
    int plataforma = 0;
    /**
     * True when the last mostrarMovil query returned at least one row.
     */
    Boolean resultadoBusquedaMovil;

    public EstadoActualConsultaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EstadoActualConsultaFragment.
     */
    public static EstadoActualConsultaFragment newInstance(String param1, String param2) {
        // The arguments travel in a Bundle, so they are restored together with the fragment and
        // read back in onCreate.
        EstadoActualConsultaFragment fragment = new EstadoActualConsultaFragment();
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

        nameLog = "mkontrol_log.txt";

        try {
            // A retained fragment skips onCreate on configuration changes. The open database, the
            // selection list and the preference values therefore survive, while onCreateView
            // rebuilds the views.
            this.setRetainInstance(true);
            this.ctx = this.getContext();
            this.resultadoBusquedaMovil = false;
            // Starts with no selected rows. The columns match what MyAdapter reads: _id at index 0
            // and nombre at index 1.
            this.movilesSeleccionados = new MatrixCursor(new String[]{"_id","nombre"});
            db = new OperacionesDB(getActivity());
            db.open();
            cursor = db.obtenerMobile("","");
            preMovilesSeleccionados = new ArrayList<>();
            pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            // A missing key keeps the current field value as its default.
            iduser = pref.getString("userid", iduser);
            URL = pref.getString("URL", URL);
            plataforma = pref.getInt("plataforma", plataforma);
            isSelectedAll = false;
            builder = new AlertDialog.Builder(getActivity());
        } catch (Exception ex) {
            // Any setup failure is appended to the log file named by nameLog and announced in a
            // toast. Fields assigned before the failure keep their values.
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),
                    this.getString(R.string.error_inesperado)+ nameLog , Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), nameLog, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The instance is retained, so the context and the dialog builder are taken again
            // from the activity that now hosts the view.
            this.ctx = this.getContext();
            builder = new AlertDialog.Builder(getActivity());
            rootView = inflater.inflate(R.layout.fragment_estado_actual_consulta, container, false);
            subflota = (Spinner) rootView.findViewById(R.id.search_subflota);
            lblResults = (TextView) rootView.findViewById(R.id.lblResults4);
            movilSearch = (EditText) rootView.findViewById(R.id.search_vehiculo);
            setHasOptionsMenu(true);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.lv_car);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            cb_todos = (CheckBox) this.rootView.findViewById(R.id.cb_todos);
            cb_todos.setText(preMovilesSeleccionados.size() + " " + cbTodosText);
            if(plataforma==1 || plataforma==2){
                cb_todos.setTextColor(Color.parseColor("#000000"));
            }
            // isPressed is true only for a user touch. Because of this, the setChecked calls
            // inside selectAll do not re-enter this listener and reverse the selection.
            cb_todos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if(buttonView.isPressed()){
                        db.deleteEstadoActualMovilSeleccionado();
                        ((EstadoActualConsultaFragment.MyAdapter)mAdapter).selectAll();
                    }
                }
            });

            // mostrarSubflotas binds the spinner whose selections drive accion_spinner. It also
            // leaves the subfleet cursor in the cursor field, and specify_adapter builds the list
            // from that field at this point.
            mostrarSubflotas();
            specify_adapter();
        } catch (Exception ex) {
            // Setup errors are logged to mkontrol_log.txt and shown in a toast, and the partly
            // built rootView is still returned.
            ex.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al iniciar Estado actual." +
                    " Para m"+"\u00E1"+"s detalle sobre el error verif"+"\u00ED"+"que el fichero sdcard/mkontrol_log.txt " , Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

        return rootView;
    }

    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails with a RuntimeException
        // during attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }

    /**
     * Column positions of the _id/nombre cursors; the adapter reads these same positions as the
     * literals 0 and 1.
     */
    interface Cursor_Vehiculos {
        static final int ID_VEHICULO = 0;
        static final int NOMBRE = 1;
    }

    private void mostrarSubflotas() {

        cursor = db.obtenerSubflotas(iduser);

        // A placeholder row with _id 0 and the hint text goes in front of the subfleets, so
        // spinner position 0 means no subfleet filter. accion_spinner maps that id to an empty
        // filter.
        MatrixCursor secondaryCrsr = new MatrixCursor(new String[]{"_id","nombre"});
        secondaryCrsr.addRow(new Object[] {0,this.getString(R.string.hint_busqueda_subflotas)});
        cursor = new MergeCursor(new Cursor[]{secondaryCrsr,cursor});

        // Ties the lifecycle of the merged cursor to the activity.
        getActivity().startManagingCursor(cursor);
        String[] from = new String[]{"nombre"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter spinner_adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item, cursor,
                from, to);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        subflota.setAdapter(spinner_adapter);

        // Every selection, including the reset to position 0 that onQueryTextSubmit triggers, goes
        // through accion_spinner and then collapses the search view.
        subflota.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                accion_spinner();
                closeSearch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clears the filter state without reloading the list.
                nomSubflota = "";
                idSubf = "";
            }
        });
    }

    //Funcion que genera el adaptador segun los vehiculos que se tengan en la busqueda.
    private void mostrarMovil(String idSubflota, String busqueda) {

        // Loads the vehicles of one subfleet (an empty id means all subfleets) that match the
        // search text. getIdMovilesSeleccionados runs as an argument, so the pinned selection
        // cursor is refreshed before specify_adapter builds the new adapter.
        idMovil = "";

        this.cursor = db.obtenerMobile(idSubflota,busqueda,getIdMovilesSeleccionados());

        // Only the query rows count here; the pinned selected rows are not included.
        if(this.cursor.getCount()>0){
            resultadoBusquedaMovil = true;
        }else{
            resultadoBusquedaMovil = false;
        }
        specify_adapter();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the database and the cursor currently held in the field.
        if (db != null)
            db.close();

        if (cursor != null)
            cursor.close();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment listens to the search view both for queries and for expand and collapse
        // events.
        inflater.inflate(R.menu.menu_estado_actual_vehiculos, menu);

        super.onCreateOptionsMenu(menu, inflater);
        searchItem = menu.findItem(R.id.buscar);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.hint_busqueda_individual));
        MenuItemCompat.setOnActionExpandListener(searchItem, this);


    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search passes an empty subfleet id, so it ignores the spinner filter.
        search_mobile(query);
        invocacion_busqueda = true;
        // The flag is set after the list has loaded so that moving the spinner back to position 0
        // does not replace the results. If the spinner is already at 0, no selection callback
        // comes, so accion_spinner is called here to clear the flag. Otherwise setSelection fires
        // the listener, which clears the flag and collapses the search view.
        if (subflota.getSelectedItemPosition()==0 ) {
            accion_spinner();
        }else{
            subflota.setSelection(0, true);
        }
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing changes nothing; the list reloads only on submit or collapse.
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing shows every vehicle again. No spinner event follows, so the flag is cleared
        // and the next subfleet pick reloads the list.
        search_mobile("");
        invocacion_busqueda = false;
        // Hides the soft keyboard that the search field had opened.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    /**
     * Shows one merged cursor: the selected vehicles first, then the query results. It reads and
     * writes the fragment's itemToggled and preMovilesSeleccionados directly.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * Fixed for the adapter's whole life, so every reload creates a new adapter.
         */
        private final Cursor items;
        /**
         * Number of pinned selected rows; the separator is drawn at the first row after them.
         */
        int cantidadSeleccionados;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tvCar;
            public CheckBox cbCar;
            public LinearLayout separador;

            public ViewHolder(View view) {
                super(view);

                tvCar = view.findViewById(R.id.tv_car);
                cbCar = view.findViewById(R.id.cb_car);
                // The row and its checkbox share this handler. findViewById on the clicked view
                // finds the checkbox whether v is the row or the checkbox itself, because a view
                // matches its own id.
                view.setOnClickListener(this);
                cbCar.setOnClickListener(this);
                separador = view.findViewById(R.id.separador);
            }

            @Override
            public void onClick(View v) {
                CheckBox checkBox=(CheckBox)v.findViewById(R.id.cb_car);
                int pos = getAdapterPosition();
                // Reads the id and name at the adapter position plus ajusteVista. A position out
                // of range yields -1 and an empty name.
                int idMovil = obtenerIdMovil(getAdapterPosition()+ajusteVista);
                String nombreMovil = obtenerNombreMovil(getAdapterPosition()+ajusteVista);

                // A click on an untoggled row selects it; a click on a toggled row deselects it.
                if (!itemToggled[getAdapterPosition()]){

                    // Adds a vehicle only while fewer than maximaSeleccion are held. With 500
                    // entries already held, the next click unchecks the box and shows the limit
                    // toast.
                    if(preMovilesSeleccionados.size()<maximaSeleccion) {
                        checkBox.setChecked(true);
                        // deleteEstadoActualMovilSeleccionado runs in every branch of this
                        // handler, before the in-memory list changes.
                        db.deleteEstadoActualMovilSeleccionado();

                        // A row with id -1 or an empty name is logged and not added.
                        if(!String.valueOf(idMovil).equals("-1") && !nombreMovil.equals("")){
                            Movil mAux = new Movil(String.valueOf(idMovil), nombreMovil);
                            preMovilesSeleccionados.add(mAux);
                            cb_todos.setText(preMovilesSeleccionados.size() + " " + cbTodosText);
                        }else{
                            Log.appendLog("El vehiculo seleccionado devuelve id=-1 o " +
                                    "no tiene un nombre.","mkontrol_log.txt",getActivity());
                            Toast.makeText(ctx, getString(R.string.error_seleccion_movil)+"mkontrol_log.txt", Toast.LENGTH_LONG).show();
                        }


                    }else {
                        checkBox.setChecked(false);
                        db.deleteEstadoActualMovilSeleccionado();
                        if(preMovilesSeleccionados.size()>=maximaSeleccion){
                            Toast.makeText(ctx, getString(R.string.selecciondemayorcantidavehiculos,maximaSeleccion), Toast.LENGTH_LONG).show();
                        }else
                            Toast.makeText(ctx, getString(R.string.error_seleccion_movil_max_1,maximaSeleccion), Toast.LENGTH_LONG).show();
                        // Nothing was added, so the row stays unchecked and unselected.
                        return;
                    }

                }else {
                    checkBox.setChecked(false);
                    db.deleteEstadoActualMovilSeleccionado();
                    // Removes the vehicle from the list by id. The row stays where it is in this
                    // adapter until the next reload rebuilds the pinned section.
                    removeMovilSeleccionado(String.valueOf(idMovil));
                    cb_todos.setText(preMovilesSeleccionados.size() + " " + cbTodosText);
                }
                // The toggle state flips after every click that reaches here, whichever branch ran.
                itemToggled[getAdapterPosition()] = !itemToggled[getAdapterPosition()];
            }
        }

        public MyAdapter(Cursor cursor) {
            // Example: 3 selected vehicles and 10 query rows give 13 items, toggles 0 to 2 set to
            // true and 3 to 12 false, and the separator at position 3. movilesSeleccionados must
            // already have been refreshed by getIdMovilesSeleccionados.
            items = new MergeCursor(new Cursor[] {movilesSeleccionados, cursor});
            cantidadSeleccionados = movilesSeleccionados.getCount();

            // Replaces the fragment-wide array, so toggles from the previous adapter are dropped.
            // Positions the second loop does not reach keep Java's default of false.
            itemToggled = new boolean[items.getCount()];
            if(movilesSeleccionados!=null){
                for(int i = 0; i < movilesSeleccionados.getCount(); i++){
                    itemToggled[i] = true;
                }
                for(int i = movilesSeleccionados.getCount(); i < cursor.getCount(); i++){
                    itemToggled[i] = false;
                }
            }else{
                Arrays.fill(itemToggled, false);
            }
            ajusteVista = 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_consulta_movil, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // This shared cursor is also moved by obtenerIdMovil and obtenerNombreMovil, so each
            // read positions it first.
            getCursor().moveToPosition(position);
            //El elemento que se debe poner en esa posicion
            String nom_movil =getCursor().getString(1);

            holder.tvCar.setText(nom_movil);

            // The check mark comes from itemToggled because a recycled holder would otherwise keep
            // the checkbox state of its previous row.
            holder.cbCar.setChecked(itemToggled[getCursor().getPosition()]);
            // The separator appears only when there is a pinned section, on the first query row
            // after it.
            if((position == cantidadSeleccionados) && (cantidadSeleccionados != 0)) {
                holder.separador.setVisibility(View.VISIBLE);
            }else{
                holder.separador.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return (items!=null) ? items.getCount() : 0;
        }

        /**
         * Returns -1 when the cursor is absent or the position is out of range; callers test for
         * that value.
         */
        private int obtenerIdMovil(int pos){
            int id = -1;
            if(items!=null) {
                if (items.moveToPosition(pos)) {
                    id = items.getInt(0);
                }
            }

            return id;
        }

        /**
         * Returns an empty name under the same conditions.
         */
        private String obtenerNombreMovil(int pos){
            String nombre = "";
            if(items!=null){
                if(items.moveToPosition(pos)){
                    nombre = items.getString(1);
                }
            }

            return nombre;
        }

        public Cursor getCursor() {
            return items;
        }

        /**
         * Switches between selecting the first rows of the merged cursor, up to maximaSeleccion,
         * and clearing everything. Example with 620 rows: the list is refilled with rows 0 to 499,
         * toggles 0 to 499 become true and 500 to 619 false, the label reads "500 seleccionado(s)"
         * and the warning dialog opens. With 40 rows, all 40 are added and every toggle is set.
         */
        public void selectAll() {
            if (!isSelectedAll) {
                if(getItemCount()>=maximaSeleccion){
                    int cant = maximaSeleccion;
                    // Clearing first means the pinned rows, which the loop reads again from the
                    // merged cursor, are not added twice.
                    preMovilesSeleccionados.clear();
                    // If any row is invalid, the flag and toggles stay as they were, while the
                    // valid rows remain in the list.
                    if(selectAllRecorrer(cant)) {
                        isSelectedAll = true;
                        for (int i = 0; i < getItemCount(); i++) {
                            if(i<cant){
                                itemToggled[i]=true;
                            }else{
                                itemToggled[i]=false;
                            }
                        }
                        cb_todos.setText(preMovilesSeleccionados.size() + " " + cbTodosText);
                    }
                    if(getItemCount()>=maximaSeleccion){
                        alertAviso();
                    }else{
                        Toast.makeText(ctx, getString(R.string.error_seleccion_movil_max_1, maximaSeleccion),Toast.LENGTH_LONG).show();
                    }
                    // Checked from code; the isPressed guard keeps this from calling selectAll
                    // again.
                    cb_todos.setChecked(true);
                }else {
                    int cant = getItemCount();
                    preMovilesSeleccionados.clear();
                    if(selectAllRecorrer(cant)){
                        isSelectedAll = true;
                        Arrays.fill(itemToggled, true);
                        cb_todos.setText(preMovilesSeleccionados.size() + " " + cbTodosText);
                    }
                }
            } else {
                // The deselect path clears all state and reloads the current subfleet without
                // search text, which builds a new adapter with an empty pinned section.
                isSelectedAll = false;
                cb_todos.setChecked(false);
                Arrays.fill(itemToggled, false);
                cb_todos.setText("0" + " " + cbTodosText);
                preMovilesSeleccionados.clear();
                mostrarMovil(idSubf,"");

            }
            // Redraws the rows with the new toggle values.
            notifyDataSetChanged();
        }

        /**
         * Adds rows 0 to cant-1 of the merged cursor to the selection. Rows with id -1 or an empty
         * name are logged and skipped, and the method then returns false.
         */
        public boolean selectAllRecorrer(int cant){
            boolean resultado = true;
            for (int i=0;i<cant;i++){
                String idMovil = String.valueOf(obtenerIdMovil(i));
                String nombreMovil = obtenerNombreMovil(i);
                if(!idMovil.equals("-1") && !nombreMovil.equals("")){
                    Movil mAux = new Movil(String.valueOf(idMovil), nombreMovil);
                    preMovilesSeleccionados.add(mAux);
                }else{
                    Log.appendLog("El vehiculo seleccionado devuelve id=-1 o " +
                            "no tiene un nombre.","mkontrol_log.txt",getActivity());
                    Toast.makeText(ctx, getString(R.string.error_seleccion_movil)+"mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    resultado = false;
                }
            }
            return resultado;
        }
    }

    /**
     * As a side effect, rebuilds movilesSeleccionados from preMovilesSeleccionados. It then
     * returns the selected ids as strings in list order, or null rather than an empty list when
     * nothing is selected. Every reload calls this before creating a MyAdapter, which keeps the
     * pinned section current.
     */
    public ArrayList<String> getIdMovilesSeleccionados() {
        //Creando el objeto que contendra los IDs
        ArrayList<String> idMovilSeleccionado = new ArrayList<String>();

        MatrixCursor IdCursorMovilesSeleccionados = new MatrixCursor(new String[]{"_id","nombre"});
        if (preMovilesSeleccionados != null) {

            for (int i=0;i<preMovilesSeleccionados.size();i++) {

                IdCursorMovilesSeleccionados.addRow(new Object[]{preMovilesSeleccionados.get(i).getId(),preMovilesSeleccionados.get(i).getNombre()});
            }
            movilesSeleccionados = IdCursorMovilesSeleccionados;

        }


        //El que ahora tendra todo es el cursor
        if(movilesSeleccionados!=null){

            if (movilesSeleccionados.moveToFirst()) {
                do {
                    idMovilSeleccionado.add(movilesSeleccionados.getString(0));
                } while (movilesSeleccionados.moveToNext());
            }else {
                idMovilSeleccionado = null;
            }
        }
        else {
            idMovilSeleccionado = null;
        }

        return idMovilSeleccionado;
    }

    /**
     * Removes the entry with a matching id. The ids compare as strings, in the form String.valueOf
     * gives the cursor's int id.
     */
    public void removeMovilSeleccionado(String idMovil) {
        if (preMovilesSeleccionados != null) {
            for (int i=0;i<preMovilesSeleccionados.size();i++){
                String id = preMovilesSeleccionados.get(i).getId();
                String nom = preMovilesSeleccionados.get(i).getNombre();
                if (id.equals(idMovil)){
                    preMovilesSeleccionados.remove(i);
                }
            }
        }
    }

    /**
     * The empty subfleet id makes results span all subfleets, and the text is kept for the
     * empty-result message.
     */
    public void search_mobile(String search) {

        searchMobile = search;
        cursor = db.obtenerMobile("",search,getIdMovilesSeleccionados());
        specify_adapter();

    }

    /**
     * Shows the no-result label when the query cursor is empty, even if selected rows are pinned
     * above it. It then replaces the adapter, and every reload path ends here.
     */
    public void specify_adapter(){
        if(cursor.getCount() == 0){
            lblResults.setVisibility(View.VISIBLE);
            if(searchMobile.equals("")){
                lblResults.setText("No se han encontrado resultados.");
            }else{
                lblResults.setText("No se han encontrado resultados para "+searchMobile);
            }
        }else{
            lblResults.setVisibility(View.GONE);
        }

        mAdapter = new MyAdapter(cursor);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Empties the query without submitting it, clears focus and collapses the view; it always
     * returns false.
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

    /**
     * A pending search flag is cleared and nothing reloads. Otherwise the selected spinner row
     * supplies the subfleet, with the placeholder id 0 mapped to an empty filter, and the list
     * reloads without search text.
     */
    public void accion_spinner() {

        if (invocacion_busqueda) {
            invocacion_busqueda = false;
        } else {
            Cursor cursor_subflota = (Cursor) subflota.getSelectedItem();

            nomSubflota=cursor_subflota.getString(cursor_subflota.getColumnIndex("nombre"));
            String idSubflota = cursor_subflota.getString(cursor_subflota.getColumnIndex("_id"));
            if (idSubflota.equals("0")) {
                this.idSubf = "";
            } else {
                this.idSubf = idSubflota;
            }
            mostrarMovil(idSubf, "");
        }
    }

    /**
     * Sorts the live selection list in place by Movil's natural order and returns that same list.
     */
    public List<Movil> obtener_vehiculos_seleccionados() {
        Collections.sort(preMovilesSeleccionados);
        return preMovilesSeleccionados;
    }

    /**
     * Reuses the builder made in onCreateView. The dialog ignores back presses and outside
     * touches, so only its single button closes it.
     */
    public void alertAviso(){

        builder.setMessage(getString(R.string.selecciondemayorcantidavehiculos,maximaSeleccion))
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Aviso importante");
        alert.show();

    }

}
