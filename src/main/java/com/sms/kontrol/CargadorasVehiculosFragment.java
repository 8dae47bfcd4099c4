/*
 * Lists the trucks stored in the local database for the loader ("cargadora") saved in preferences,
 * and shows summary totals above the list. A pull-to-refresh calls sincronizar, which checks
 * preferences and connectivity. obtnerActualizar then fetches a ¥-separated vehicle list with
 * Volley, rewrites the local table and sums capacities. It then chains to
 * obtnerActualizarCargadora, which stores the loader's stop times and redraws through
 * mostrar_moviles and specify_adapter. The search view filters the same table through
 * search_mobile. The stop-reason dialog fills a spinner from the database, and CustomListener
 * validates the choice before obtnerRazonesParada sends it. The single cursor field is reused by
 * the listing, the search, the reason spinner and the submit step, so the order of these calls
 * decides which rows it holds.
 */
package com.sms.kontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnInfoFragmentInteractionListener; onAttach throws otherwise,
 * so attaching to any other activity fails at once.
 */
public class CargadorasVehiculosFragment extends Fragment implements SearchView.OnQueryTextListener,
        MenuItemCompat.OnActionExpandListener {
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle, read back in
     * onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Row count of the unfiltered obtenerCamion("") query taken in mostrar_moviles, shown as the
     * total in the "shown of total" summary line.
     */
    int total_vehiculos;
    /**
     * Created empty in onCreateView, after the first mostrar_moviles call; removeMovilSeleccionado
     * tolerates it still being null.
     */
    List<Movil> preMovilesSeleccionados;

    View rootView;
    Spinner subflota;
    MenuItem searchItem;
    SearchView searchView;
    EditText movilSearch;
    String plate, nomSubflota,idMovil;
    Context ctx;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView reloads it from
     * preferences, using the current value as the default.
     */
    static String iduser = "";
    Boolean resultadoBusquedaMovil;
    TextView lblResults,tv_total_consulta,tv_cargadora_seleccionada,tv_radio,tv_tiempo_detenido,tv_capacidad_total,tv_capacidad_filtro;
    TableLayout tl_resumen_info;
    Button btn_razon_detenido;
    /**
     * Every catch block in this class prints its stack trace into this same writer, and the
     * writer's whole text is passed to appendLog each time.
     */
    StringWriter errors = new StringWriter();
    String idSubf = "";
    private OperacionesDB db;
    Funciones funcion;
    clsLog Log = new clsLog();
    int Positions = 0;
    /**
     * Shared by the listing, the search, the reason spinner and the reason submit; each of these
     * replaces it, and onDestroy closes only the cursor it holds at that moment.
     */
    private Cursor cursor;
    /**
     * Last query passed to search_mobile; an empty string means no filter and selects the plain
     * "no results" message in specify_adapter.
     */
    String searchMobile="";
    private RecyclerView mRecyclerView;

    int maximaSeleccion =10;
    boolean invocacion_busqueda = false;

    private String mParam1;
    private String mParam2;
    private OnInfoFragmentInteractionListener mListener;

    String timezone = "";
    /**
     * Built by CustomListener and dismissed by the response handler of obtnerRazonesParada when it
     * is not null.
     */
    private ProgressDialog DialogoProgreso;
    Funciones funciones;
    private String URL;
    SharedPreferences pref = null;
    /**
     * Kept as the raw preference text for display; sincronizar parses it to an int only for the
     * request.
     */
    String radioSeleccionado = "0";
    /**
     * Sum of the capacity field over every record of the last successful sync.
     */
    float capacidad_total_vehiculos=0;
    /**
     * Sum of capacity over the rows matching the current search; after a sync it equals the total
     * because no filter has run yet.
     */
    float capacidad_filtro_vehiculos=0;
    /**
     * Stop-time text of the loader from the last loader response; shown in tv_tiempo_detenido and
     * sent back with a stop reason, together with the start and finish values below.
     */
    String tiempo_detenido_cargadora = "";
    String tiempo_start_cargadora = "";
    String tiempo_finish_cargadora = "";
    /**
     * If the stop-time text contains this text, specify_adapter shows the stop-reason button.
     */
    String estadoCargadora = "Parada";
    /**
     * Selects the web-service base in each request method: 1 and 2 pick their own base, and any
     * other value picks the third.
     */
    int plataforma = 0;
    String URLRes = "";

    EditText ed_razon_paro_comentario;
    Spinner spi_razon_paro;

    /**
     * Each holds the raw text of the last record parsed by its response handler.
     */
    String ResultActualizar = "";
    String ResultActualizarCargadora = "";
    String ResultRazonesParada = "";

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Duration in milliseconds passed to ExpandAndCollapseViewUtil by both toggle methods.
     */
    private static final int DURATION = 250;
    static int ajusteVista;
    /**
     * Two-column cursor (_id, nombre) created empty in onCreateView.
     */
    private MatrixCursor movilesSeleccionados;
    public CargadorasVehiculosFragment() {}

    /**
     * Standard fragment factory: the values go into the arguments bundle so they survive the
     * fragment being recreated.
     */
    public static CargadorasVehiculosFragment newInstance(String param1, String param2) {
        CargadorasVehiculosFragment fragment = new CargadorasVehiculosFragment();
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
        // Used by sincronizar for its connectivity check; the separate funcion instance created in
        // onCreateView is the one used by CustomListener.
        funciones= new Funciones();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try
        {

            rootView = inflater.inflate(R.layout.fragment_cargadoras_info, container, false);
            subflota = (Spinner) rootView.findViewById(R.id.search_subflota);

            lblResults = (TextView)rootView.findViewById(R.id.lblResults);
            movilSearch = (EditText) rootView.findViewById(R.id.search_vehiculo);
            tv_total_consulta = (TextView)rootView.findViewById(R.id.tv_total_consulta);
            tv_cargadora_seleccionada = (TextView)rootView.findViewById(R.id.tv_cargadora_seleccionada);
            tv_radio = (TextView)rootView.findViewById(R.id.tv_radio);
            // Labels start with an empty argument and get real values in specify_adapter after
            // data exists.
            tv_radio.setText(getString(R.string.info_radio,""));
            tv_tiempo_detenido = (TextView)rootView.findViewById(R.id.tv_tiempo_detenido);
            tv_tiempo_detenido.setText("");
            tv_capacidad_total = (TextView)rootView.findViewById(R.id.tv_capacidad_total);
            tv_capacidad_total.setText(getString(R.string.info_capacidad_total,""));
            tv_capacidad_filtro   = (TextView)rootView.findViewById(R.id.tv_capacidad_filtro);
            tv_capacidad_filtro.setText(getString(R.string.info_capacidad_filtro,""));
            tl_resumen_info = (TableLayout)rootView.findViewById(R.id.tl_resumen_info);
            btn_razon_detenido =(Button) rootView.findViewById(R.id.btn_razon_detenido);
            // Each click inflates a fresh dialog view, so spi_razon_paro and
            // ed_razon_paro_comentario always point at the dialog currently on screen.
            btn_razon_detenido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try{
                        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialogo_razon_detenido, null);
                        spi_razon_paro = (Spinner)dialogView.findViewById(R.id.spi_razon_paro);
                        ed_razon_paro_comentario = (EditText)dialogView.findViewById(R.id.ed_razon_paro_comentario);
                        // Must run after spi_razon_paro is found in the new dialog view, because
                        // it sets its adapter on that field.
                        mostrarRazonesParo();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setView(dialogView);
                        dialog.setCancelable(false).setTitle(R.string.dialogo_titulo_razondetenido)
                                .setPositiveButton(getResources().getText(R.string.dialogo_boton_aceptar)
                                        , new DialogInterface.OnClickListener() {
                                            // A listener must be given here so the builder creates
                                            // the positive button that getButton returns after
                                            // show.
                                            public void onClick(DialogInterface dialogo1, int id) {
                                            }
                                        })
                                .setNegativeButton(getResources().getText(R.string.dialogo_boton_cancelar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = dialog.create();
                        alert.show();

                        // the listener is set after show() so the dialog stays open until the input is validated
                        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new CustomListener(alert));
                    }catch (Exception e)
                    {
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getContext(),getResources().getText(R.string.error_razonesparo)+
                                "mkontrol_log.txt",Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                    }

                }
            });

            refreshLayout = rootView.findViewById(R.id.swipeRefresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    // Each branch that ends the refresh chain, successful or not, sets the
                    // refreshing indicator off.
                    sincronizar();
                }
            });
            // Without this, onCreateOptionsMenu is never called and the search item is not added.
            setHasOptionsMenu(true);
            ctx = getContext();
            resultadoBusquedaMovil = false;
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_vehiculos);
            movilesSeleccionados = new MatrixCursor(new String[] { "_id", "nombre" });


            db = new OperacionesDB(getActivity());
            // Opened here and closed in onDestroy; every later query in this class uses this
            // instance.
            db.open();

            funcion = new Funciones();
            pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            iduser = pref.getString("userid", iduser);
            URL = pref.getString("URL", URL);
            tv_cargadora_seleccionada.setText(pref.getString("cargadoraSeleccionadaNombre",""));
            // Needs pref and db assigned above. The adapter set here is laid out once the layout
            // manager below is attached.
            mostrar_moviles();
            preMovilesSeleccionados = new ArrayList<Movil>();
            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

        }
        catch (Exception e)
        {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),"Lo sentimos ha ocurrido un error al iniciar el módulo de cargadoras. Para más detalle " +
                            "sobre el error verifíque el fichero sdcard/mkontrol_log.txt",
                    Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
        return rootView;
    }

    /**
     * Puts a hint row with _id 0 in front of the database reasons through a MergeCursor, so the
     * spinner starts on the hint. For example, reasons A and B give hint, A, B at positions 0 to
     * 2. CustomListener rejects _id 0, so a reason must be picked.
     */
    public void mostrarRazonesParo() {
        cursor = db.obtenerRazonesParo();
        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "nombre" });
        extras.addRow(new Object[] { 0, getString(R.string.hint_spin_razonesparo) });
        cursor = new MergeCursor(new Cursor[] { extras, cursor });
        // Hands the merged cursor to the activity, which then manages its lifecycle and closes it
        // when the activity is destroyed.
        getActivity().startManagingCursor(cursor);

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item, cursor, new String[] { "nombre" }, new int[] { android.R.id.text1 });

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spi_razon_paro.setAdapter(adapter);
        spi_razon_paro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_estado_actual_consulta, menu);

        super.onCreateOptionsMenu(menu, inflater);

        searchItem = menu.findItem(R.id.buscar);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.hint_busqueda_individual));

        MenuItemCompat.setOnActionExpandListener(searchItem, this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering runs only on submit; returning false lets SearchView also perform its default
        // action.
        search_mobile(query);
        invocacion_busqueda = true;
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Typing alone does not filter the list; only submit and collapse reach search_mobile.
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // An empty query brings back every row; the keyboard is hidden using the search view's
        // window token. Returning true lets the item collapse.
        search_mobile("");
        invocacion_busqueda = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return true;
    }

    /**
     * Asks the host activity for its selection; returns null while detached, because onDetach
     * clears mListener.
     */
    public List<com.sms.kontrol.Movil> getSelectedMobiles() {
        if (mListener != null)
            return mListener.onInfoFragmentInteraction();
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoFragmentInteractionListener) {
            mListener = (OnInfoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnInfoFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing calls into the activity once the fragment is detached.
        mListener = null;
    }

    /**
     * Implemented by the host activity, which supplies the selected vehicles on request.
     */
    public interface OnInfoFragmentInteractionListener {

        List<com.sms.kontrol.Movil> onInfoFragmentInteraction();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Plain id and name holder; being a non-static inner class, each instance keeps a reference to
     * the fragment.
     */
    class Movil {
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String id;

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        public String nombre;

        Movil(String id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }
    }

    /**
     * Removes entries whose id equals idBuscado, compared with equals, so each entry needs a
     * non-null id.
     */
    public void removeMovilSeleccionado(String idBuscado) {

        if(preMovilesSeleccionados!=null) {
            for (int pos = 0; pos < preMovilesSeleccionados.size(); pos++) {
                String id = preMovilesSeleccionados.get(pos).getId();
                String nombre = preMovilesSeleccionados.get(pos).getNombre();
                if (id.equals(idBuscado)) {
                    preMovilesSeleccionados.remove(pos);
                }
            }
        }
    }

    /**
     * Queries the local table with plate and sums the capacity column of the matching rows. For
     * example, rows with 10.5 and 20 give 30.5; no rows give 0. A null or non-numeric capacity
     * throws inside the loop, so the catch shows a toast and specify_adapter is not called,
     * leaving the old list on screen.
     */
    public void search_mobile(String plate) {
        try
        {
            // Stored before the query so the "no results" message can name the searched text.
            searchMobile = plate;
            cursor = db.obtenerCamion(plate);

            if (cursor.moveToFirst()) {
                capacidad_filtro_vehiculos = 0;
                do {
                    float value_capacidad = (float) Double.parseDouble(cursor.getString(Cursor_Moviles.CAPACIDAD));
                    capacidad_filtro_vehiculos=capacidad_filtro_vehiculos+value_capacidad;

                }while (cursor.moveToNext());
            }else{
                capacidad_filtro_vehiculos=0;
            }
            specify_adapter();
        }
        catch (Exception e)
        {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),  getString(R.string.error_inesperado)+
                            "mkontrol_log.txt",
                    Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }

    }
    /**
     * Summary labels are updated only while a context exists, but the adapter is replaced in every
     * case. For example, a search returning 3 rows out of total_vehiculos 12 formats
     * str_total_consulta with 3 and 12.
     */
    public void specify_adapter() {

        // en el caso de existir datos extraidos lo dibuja independientemente del caso
        // tambien muestra el mensaje de aviso en el caso de que no se encuentren resultados
        if (cursor!=null &&cursor.getCount()!=0) {
            if(getContext()!=null)
            {
                lblResults.setVisibility(View.GONE);
                tv_total_consulta.setVisibility(View.VISIBLE);
                tv_total_consulta.setText(getString(R.string.str_total_consulta,
                        cursor.getCount(),total_vehiculos));
                tv_cargadora_seleccionada.setText(pref.getString("cargadoraSeleccionadaNombre",""));
                tv_radio.setText(getString(R.string.info_radio, radioSeleccionado));
                tv_capacidad_total.setText(getString(R.string.info_capacidad_total, String.valueOf(capacidad_total_vehiculos)));
                tv_capacidad_filtro.setText(getString(R.string.info_capacidad_filtro, String.valueOf(capacidad_filtro_vehiculos)));
                tv_tiempo_detenido.setText(tiempo_detenido_cargadora);
                // Shows the reason button only when the stop-time text contains estadoCargadora's
                // text; any other text hides it.
                if(tiempo_detenido_cargadora.contains(estadoCargadora))
                {
                    btn_razon_detenido.setVisibility(View.VISIBLE);
                }else{
                    btn_razon_detenido.setVisibility(View.GONE);
                }

            }
        } else {
            lblResults.setVisibility(View.VISIBLE);
            tv_total_consulta.setVisibility(View.GONE);
            // An empty query selects the generic message; otherwise the message names the query.
            if (searchMobile.equals(""))
                lblResults.setText("No se han encontrado resultados.");
            else
                lblResults.setText("No se han encontrado resultados para " + searchMobile);
        }
        // A null cursor is allowed: the adapter then reports 0 items.
        mAdapter = new MyAdapter(cursor);
        mRecyclerView.setAdapter(mAdapter);

    }
    /**
     * Column positions in the rows returned by obtenerCamion, as read by search_mobile and
     * onBindViewHolder; positions 5 to 7 have no name here.
     */
    interface Cursor_Moviles {
        int ID_MOVIL = 0;
        int TRANSPORTISTA = 1;
        int VEHICULO = 2;
        int PLACA = 3;
        int DATE_GPS = 4;
        int TIEMPO_ESPERA = 8;
        int ICONO = 9;
        int DISTANCIA = 10;
        int CAPACIDAD = 11;
        int AVATAR = 12;
    }

    /**
     * Number of entries in the pre-selection list, which exists only after onCreateView has run.
     */
    public int obtener_vehiculos_seleccionados(){
        return preMovilesSeleccionados.size();
    }

    /*
        Animacion para el TextView de mas informacion puede editarse si se desea.
     */
    public void toggleDetailsExpand(View view,ViewGroup groupdetails, ImageView infoToogle) {
        ExpandAndCollapseViewUtil.expand(groupdetails, DURATION);

        infoToogle.setImageResource(R.mipmap.less);
    }

    public void toggleDetailsCollapse(View view,ViewGroup groupdetails,ImageView infoToogle) {
        ExpandAndCollapseViewUtil.collapse(groupdetails, DURATION);
        infoToogle.setImageResource(R.mipmap.more);
    }

    /**
     * Rotates the icon from 0 to degree around its own centre (0.5 on each axis); setFillAfter
     * keeps the final angle after the animation ends.
     */
    private void rotate(float degree,ImageView infoToogle) {
        Animation animation = new RotateAnimation(0.0f, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        infoToogle.startAnimation(animation);
    }

    /**
     * Queries only when a loader is stored in preferences. Otherwise it redraws with whatever the
     * cursor field already holds; on first start that is null, which shows the "no results"
     * message.
     */
    public void mostrar_moviles()
    {
        try
        {
            String cargadora = "";
            cargadora = pref.getString("cargadoraSeleccionada", "");
            if(!cargadora.equals(""))
            {
                cursor = db.obtenerCamion("");
                // Taken from the unfiltered query, so it is the denominator used in the summary
                // line.
                total_vehiculos = cursor.getCount();
            }

            specify_adapter();

        }
        catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(),  getString(R.string.error_inesperado) +
                            "mkontrol_log.txt",
                    Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }


    /**
     * Reads the loader and radius from preferences. The radius is parsed as a double and
     * truncated, for example "2.7" to 2. Only when there is no loader and the radius is 0 does it
     * skip the request, so an empty loader with radius 5 still sends one. Without connectivity it
     * shows a message and stops the refresh indicator.
     */
    public void sincronizar()
    {
        try{
            String cargadora = pref.getString("cargadoraSeleccionada","");
            radioSeleccionado = pref.getString("radioCargadora", "0");
            int radio = (int) Double.parseDouble(radioSeleccionado);

            if(cargadora.equals("") && radio ==0)
            {
                refreshLayout.setRefreshing(false);
            }
            else
            {
                if (funciones.isConnectedToInternet(ctx))
                {
                    obtnerActualizar(cargadora, String.valueOf(radio));
                }
                else
                {
                    Toast.makeText(ctx, "No se puede establecer comunicacion con el servicio Web. Favor verifique la conexión a Internet", Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(ctx,"Lo sentimos ha ocurrido un error inesperado. Para más detalle sobre el error"
                    + " verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
        }
    }

    /**
     * Sends the user, loader and radius joined by ¥ after the query prefix. Result text containing
     * ¥ is split on it, index 0 is skipped, and each later record is split on ¤ into fields 0 to
     * 12. For example, "h¥r1¥r2" yields records r1 and r2, and each needs at least 13 fields. The
     * loop saves them to the local table and sums their capacities.
     */
    public void obtnerActualizar(String cargadora, String radio)
    {
        if (plataforma==1)
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        else if (plataforma==2)
            URLRes = "https://www.tracking-platform.example/TrackingWSREST";
        else
            URLRes = "https://203.0.113.10/KontrolWSRest";

        String metodo = URLRes+"/api/Servicio?strDatosConsulta=KontrolA038¤";
        String datosconsulta= metodo+iduser+"¥"+cargadora+"¥"+radio;

        // A new request queue is created for each call.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest peticion = new JsonObjectRequest(Request.Method.GET,datosconsulta,null,
                response ->
                {
                    try {
                        // The response body is a JSON object whose "Result" string carries the
                        // data; a missing key throws JSONException, handled below.
                        String strResultado = new JSONObject(String.valueOf(response)).getString("Result");
                        if(strResultado.contains("¥"))
                        {
                            // After a successful list, pull-to-refresh is disabled for 60000 ms
                            // (one minute) and re-enabled by the posted runnable.
                            refreshLayout.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setEnabled(true);
                                }
                            }, 60000);

                            String[] resultadoConsulta= strResultado.split("¥");
                            int i =0;
                            // The table is cleared first, so vehicles missing from this response
                            // disappear from the list.
                            db.deleteCamion();
                            // Both totals restart at 0 so that a repeated sync does not add to the
                            // previous sums.
                            capacidad_total_vehiculos = 0;
                            capacidad_filtro_vehiculos = 0;
                            for (i=1;i<resultadoConsulta.length;i++)
                            {
                                ResultActualizar = resultadoConsulta[i];
                                String[] resultado = ResultActualizar.split("¤");
                                String id_movil = resultado[0];
                                String nombre_cliente = resultado[1];
                                String nombre_vehiculo = resultado[2];
                                String placa = resultado[3];
                                String date_gps = resultado[4];
                                String icono = resultado[5];
                                String avatar = resultado[6];
                                String rumbo = resultado[7];
                                String minutos = resultado[8];
                                String tipoEstado = resultado[9];
                                String tiempoEspera= resultado[10];
                                String capacidad = resultado[11];
                                String distanciaMetros = resultado[12];
                                // Updates the row when consultarCamion reports the id, otherwise
                                // inserts it.
                                if(db.consultarCamion(id_movil))
                                {
                                    db.actualizarCamion(id_movil, nombre_cliente, nombre_vehiculo,placa,date_gps,icono,avatar,rumbo,minutos,tipoEstado,tiempoEspera,capacidad,distanciaMetros);
                                }else{
                                    db.insertarCamion(id_movil, nombre_cliente, nombre_vehiculo,placa,date_gps,icono,avatar,rumbo,minutos,tipoEstado,tiempoEspera, capacidad, distanciaMetros);
                                }
                                // Running sum; the filter total is kept equal because no search
                                // has been applied to the fresh data. For example, capacities 12
                                // and 8.5 give 20.5 for both.
                                capacidad_total_vehiculos = capacidad_total_vehiculos + (float)Double.parseDouble(capacidad);
                                capacidad_filtro_vehiculos = capacidad_total_vehiculos;
                            }
                            // Chains the loader request; the refresh indicator stays on until that
                            // request answers.
                            obtnerActualizarCargadora(pref.getString("cargadoraSeleccionada",""));
                        }
                        else if (strResultado.equals("-400"))
                        {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(ctx, "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                        }
                        else if (strResultado.equals("ERRORSQL: No hay registros"))
                        {

                            db.deleteCamion();
                            tl_resumen_info.setVisibility(View.GONE);
                            mostrar_moviles();
                            refreshLayout.setRefreshing(false);
                        }

                    } catch (JSONException e) {
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace(new PrintWriter(errors));
                        Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado)+
                                "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    // Network or HTTP failures stop the indicator and show the generic error
                    // message.
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado)+
                                "mkontrol_log.txt",
                        Toast.LENGTH_LONG).show();
                });
        queue.add(peticion);
    }

    /**
     * Sends the user and the loader joined by ¥. Each record's fields 10 to 12 overwrite the
     * stored stop text, start and finish, so with several records the last one wins. The list is
     * then redrawn so specify_adapter can use the new stop text.
     */
    public void obtnerActualizarCargadora(String cargadora)
    {
        if (plataforma==1)
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        else if (plataforma==2)
            URLRes = "https://www.tracking-platform.example/TrackingWSREST";
        else
            URLRes = "https://203.0.113.10/KontrolWSRest";

        String metodo = URLRes+"/api/Servicio?strDatosConsulta=KontrolA039¤";
        String datosconsulta= metodo+iduser+"¥"+cargadora;

        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest peticion = new JsonObjectRequest(Request.Method.GET,datosconsulta,null,
                response ->
                {
                    try {
                        String strResultado = new JSONObject(String.valueOf(response)).getString("Result");
                        if(strResultado.contains("¥"))
                        {
                            // This is where a successful refresh chain turns the indicator off.
                            refreshLayout.setRefreshing(false);
                            String[] resultadoConsulta= strResultado.split("¥");
                            int i =0;
                            for (i=1;i<resultadoConsulta.length;i++)
                            {
                                ResultActualizarCargadora = resultadoConsulta[i];
                                String[] resultado = ResultActualizarCargadora.split("¤");
                                String id_cargadora = resultado[0];
                                String nombre_usuario = resultado[1];
                                String nombre_cargadora = resultado[2];
                                String placa = resultado[3];
                                String rumbo = resultado[4];
                                String date_gps = resultado[5];
                                String lat_gps = resultado[6];
                                String lng_gps = resultado[7];
                                String velocidad = resultado[8];
                                String direccion = resultado[9];
                                String tiempo_detenido= resultado[10];
                                String tiempo_detenido_start = resultado[11];
                                String tiempo_detenido_finish = resultado[12];
                                tiempo_detenido_cargadora = tiempo_detenido;
                                tiempo_start_cargadora = tiempo_detenido_start;
                                tiempo_finish_cargadora = tiempo_detenido_finish;
                            }
                            // Redrawing after the stop times are stored lets specify_adapter set
                            // both the stop label and the reason button visibility.
                            mostrar_moviles();
                            tl_resumen_info.setVisibility(View.VISIBLE);
                        }
                        else if (strResultado.equals("-400"))
                        {
                            // The fragment may no longer have a context when the response arrives;
                            // the indicator and toast are then skipped.
                            if(getContext()!=null)
                            {
                                refreshLayout.setRefreshing(false);
                                Toast.makeText(getContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                            }
                        }else
                        {
                            // Any other Result is treated as "no loader data": a message is shown,
                            // the list is redrawn and the summary is hidden.
                            if (getContext()!=null)
                            {
                                refreshLayout.setRefreshing(false);
                                Toast.makeText(getContext(), "No hay registros de cargadora para este usuario.", Toast.LENGTH_LONG).show();
                                mostrar_moviles();
                                tl_resumen_info.setVisibility(View.GONE);
                            }

                        }

                    } catch (JSONException e) {
                        // JSON errors are logged and stop the indicator, without a toast.
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace(new PrintWriter(errors));
                        Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                    }
                },
                error -> {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado)+
                                "mkontrol_log.txt",
                        Toast.LENGTH_LONG).show();
                });
        queue.add(peticion);
    }

    /**
     * Binds one row per cursor position; it only reads the cursor and never closes it.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private final Cursor items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView info_transportista;
            public TextView info_vehiculo;
            public TextView info_placa;
            public TextView info_fechagps;
            public TextView info_distancia;
            public TextView info_capacidad;
            public TextView info_tiempoespera;
            public ImageView iv_icon_movil;

            @Override
            public void onClick(View v) {

            }

            /**
             * Looks up the row's views once, when the row is inflated, so binding only sets
             * values.
             */
            public ViewHolder(View v) {
                super(v);
                info_transportista = (TextView) v.findViewById(R.id.info_transportista);
                info_vehiculo = (TextView) v.findViewById(R.id.info_vehiculo);
                info_placa = (TextView) v.findViewById(R.id.info_placa);
                info_fechagps = (TextView) v.findViewById(R.id.info_fechagps);
                info_distancia = (TextView)v.findViewById(R.id.info_distancia);
                info_capacidad = (TextView) v.findViewById(R.id.info_capacidad);
                info_tiempoespera = (TextView)v.findViewById(R.id.info_tiempoespera);
                iv_icon_movil = (ImageView) v.findViewById(R.id.iv_icon_movil);

            }
        }

        public MyAdapter(Cursor items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType)
        {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_info_vehiculo_cargadora, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The same cursor backs every row, so each bind first moves it to the row's position.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            // Extract the information from the cursor
            String avatar = cursor.getString(Cursor_Moviles.AVATAR);
            // ACÁ PUEDE AFECTAR ELIMINANDO LA EXTENSIÓN PARA VERIFICAR SI TENGO EL ARCHIVO
            avatar = avatar == null || avatar.length() < 4 ? null : avatar.substring(0, (avatar.length() - 4));
            // The last four characters are removed from the avatar to form a drawable name, for
            // example "truck.png" gives "truck". A null avatar or one shorter than four characters
            // falls back to "other", and a name with no matching drawable (identifier 0) falls
            // back to "car".
            int id_imagen = 0;
            if (avatar == null)
            {
                id_imagen = getActivity().getResources().
                        getIdentifier("other", "drawable",
                                getActivity().getPackageName());
            } else {
                id_imagen = getActivity().getResources().
                        getIdentifier(avatar, "drawable",
                                getActivity().getPackageName());

                if (id_imagen == 0) {
                    id_imagen = getActivity().getResources().
                            getIdentifier("car", "drawable",
                                    getActivity().getPackageName());
                }
            }

            Drawable imgDrawable = getResources().getDrawable(id_imagen);
            holder.iv_icon_movil.setImageDrawable(imgDrawable);
            String strtransportista = cursor.getString(Cursor_Moviles.TRANSPORTISTA);
            holder.info_transportista.setText(strtransportista);
            String strvehiculo = cursor.getString(Cursor_Moviles.VEHICULO);
            holder.info_vehiculo.setText(strvehiculo);
            String strplaca = cursor.getString(Cursor_Moviles.PLACA);
            holder.info_placa.setText(strplaca);
            String strdatefech = cursor.getString(Cursor_Moviles.DATE_GPS);
            holder.info_fechagps.setText(strdatefech);
            String strdistancia = cursor.getString(Cursor_Moviles.DISTANCIA);
            // Units are added only for display: " m" for distance and " ton" for capacity.
            holder.info_distancia.setText(strdistancia+" m");
            String strcapacidad = cursor.getString(Cursor_Moviles.CAPACIDAD);
            holder.info_capacidad.setText(strcapacidad+" ton");
            String strtiempo = cursor.getString(Cursor_Moviles.TIEMPO_ESPERA);
            holder.info_tiempoespera.setText(strtiempo);
        }

        @Override
        public int getItemCount() {
            if (items != null ) {
                return items.getCount();
            } else {
                return 0;
            }
        }
        public Cursor getCursor() {
            return items;
        }

    }

    /**
     * Sends the loader, the chosen reason id, the stored start, finish and stop texts and the
     * comment, all joined by ¥. In a ¥ response, state "1" shows the message and closes the
     * dialog; any other state shows the message and leaves the dialog open. A response without ¥
     * shows the connection message for "-400" and a generic one, which is also logged, for
     * anything else.
     */
    public void obtnerRazonesParada(String comentario, Dialog dialog)
    {
        if (plataforma==1)
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        else if (plataforma==2)
            URLRes = "https://www.tracking-platform.example/TrackingWSREST";
        else
            URLRes = "https://203.0.113.10/KontrolWSRest";

        String cargadora = pref.getString("cargadoraSeleccionada","");
        // Relies on CustomListener having just pointed the shared cursor at the selected spinner
        // row.
        String razon = cursor.getString(cursor.getColumnIndex("_id"));

        String metodo = URLRes+"/api/Servicio?strDatosConsulta=KontrolA046¤";
        String datosconsulta= metodo+iduser+"¥"+cargadora+"¥"+razon+"¥"+tiempo_start_cargadora+"¥"+tiempo_finish_cargadora+"¥"+
                tiempo_detenido_cargadora+"¥"+
                comentario;

        RequestQueue queue = Volley.newRequestQueue(getContext());
        JsonObjectRequest peticion = new JsonObjectRequest(Request.Method.GET,datosconsulta,null,
                response ->
                {
                    try {
                        String strResultado = new JSONObject(String.valueOf(response)).getString("Result");
                        if(strResultado.contains("¥"))
                        {
                            String[] resultadoConsulta= strResultado.split("¥");
                            int i =0;
                            String resultado_estado="";
                            String resultado_mensaje="";
                            // Only the last record's state and message are kept. For example,
                            // "h¥1¤msg" gives state "1" and message "msg"; a response with nothing
                            // after ¥ leaves both empty, which falls to the branch that keeps the
                            // dialog open.
                            for (i=1;i<resultadoConsulta.length;i++)
                            {
                                ResultRazonesParada = resultadoConsulta[i];
                                String[] resultado = ResultRazonesParada.split("¤");
                                resultado_estado = resultado[0];
                                resultado_mensaje = resultado[1];


                            }
                            if (DialogoProgreso != null)
                                DialogoProgreso.dismiss();
                            if(resultado_estado.equals("1"))
                            {
                                Toast.makeText(getContext(),resultado_mensaje,Toast.LENGTH_LONG).show();
                                dialog.cancel();
                            }else
                            {
                                Toast.makeText(getContext(),resultado_mensaje,Toast.LENGTH_LONG).show();
                            }

                        }else{
                            if (!strResultado.equals("-400")) {

                                Toast.makeText(getContext(), getString(R.string.error_inesperado), Toast.LENGTH_LONG).show();
                                Log.appendLog("AsyncCallWSRazonesParada-strResultado: " + strResultado, "mkontrol_log.txt", getActivity());
                            } else {
                                Toast.makeText(getContext(), getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
                            }
                            if (DialogoProgreso != null)
                                DialogoProgreso.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace(new PrintWriter(errors));
                        Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                    }
                },
                error -> Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado)+
                                "mkontrol_log.txt",
                        Toast.LENGTH_LONG).show());
        queue.add(peticion);
    }
    /**
     * Replaces the default positive handler, so the dialog closes only when the server answers
     * with state "1" and stays open after a validation or send failure.
     */
    class CustomListener implements View.OnClickListener{
        private final Dialog dialog;
        public CustomListener(Dialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void onClick(View v) {
            try{
                // For a cursor-backed spinner, the selected item is the cursor positioned on that
                // row; it is stored in the shared field for obtnerRazonesParada.
                cursor = (Cursor) spi_razon_paro.getSelectedItem();
                String idRazon = cursor.getString(cursor.getColumnIndex("_id"));
                // _id 0 is the hint row added by mostrarRazonesParo, so the user has not picked a
                // reason yet.
                if(idRazon.equals("0"))
                {
                    Toast.makeText(getContext(),
                            getString(R.string.validacion_razonesparo), Toast.LENGTH_LONG).show();
                }else{
                    if (funcion.isConnectedToInternet(getContext()))
                    {
                        try {
                            // Prepared as a non-cancelable spinner; the response handler of
                            // obtnerRazonesParada dismisses it.
                            DialogoProgreso = new ProgressDialog(getContext());
                            DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            DialogoProgreso.setMessage(getString(R.string.aviso_espera));
                            DialogoProgreso.setIndeterminate(true);
                            DialogoProgreso.setCancelable(false);

                            // The dialog is passed along so a successful answer can close it.
                            obtnerRazonesParada(ed_razon_paro_comentario.getText().toString(), dialog);

                        } catch (Exception e) {
                            e.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(),
                                    "Lo sentimos ha ocurrido un error al enviar los datos. Para más detalle " +
                                            "sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                        }
                    } else {
                        Toast.makeText(getContext(), "No se puede establecer comunicacion con el servicio Web. Favor verifique la conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace(new PrintWriter(errors));
                Toast.makeText(getContext(),
                        "Lo sentimos ha ocurrido un error. Para más detalle " +
                                "sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
            }
        }
    }
}
