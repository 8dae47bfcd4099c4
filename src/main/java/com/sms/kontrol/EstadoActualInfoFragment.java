package com.sms.kontrol;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.kontrol.tareas.DownLoadImage;
import com.sms.kontrol.tareas.ResultListener;
import com.sms.library.Dialogo;
import com.sms.library.WebServiceApp;
import com.sms.library.clsLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
 * Implements the SearchView text and expand listeners to filter the list by keyword, and
 * ResultListener so that it can be registered on the DownLoadImage tasks started by cargar_logo.
 */
public class EstadoActualInfoFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener, ResultListener{

    /**
     * A swipe starts a full sincronizar. The swipe is disabled for
     * EstadoActualActivity.INTERVALO_ACTUALIZACION after a full sync starts, and the refresh
     * spinner is stopped by each reply or failure.
     */
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * The vehicle list inside the send-command dialog. The same view is moved between the two tab
     * containers instead of being inflated once per tab.
     */
    private RecyclerView mRecyclerViewEnviarComando;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mAdapterEnviarComando;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mLayoutManagerEnviarComando;
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Positive button of the enviar_comando dialog. It is captured after dialog.show(), and the
     * command spinner, the vehicle checkboxes and tab switches all change whether it is enabled.
     */
    Button buttonPositive;
    /**
     * Built once in onCreateView. alertAvisoVehiculoNoSeleccionado reuses it and replaces its
     * message and button on every call.
     */
    AlertDialog.Builder builder;
    /**
     * Ids of the commands placed on the quick buttons, in button order. They are passed back to
     * obtenerComandosPorEquipo to fill the spinner, and setImagenComando drops the last entry when
     * an id has no matching icon.
     */
    ArrayList<String> comandosPrioritarios;
    boolean resultadoconsulta;
    String Resultado;
    /**
     * Set to true each time enviar_comando opens. MyAdapterEnvioComandos uses it to preselect
     * every vehicle once and then resets it, so later rebuilds keep the user's ticks.
     */
    Boolean primeraCarga;
    EditText movilSearch;
    /**
     * A two-column cursor with "_id" and "nombre", created in onCreateView.
     */
    private MatrixCursor movilesSeleccionados;
    /**
     * Rebuilt by every full sincronizar from the selected-vehicle rows. Its size becomes the
     * progress bar maximum and total_vehiculos.
     */
    List<com.sms.kontrol.Movil> movilesSeleccionadoss;
    /**
     * Checked state of each row in MyAdapterEnvioComandos, indexed by cursor position. It is
     * created all true on the first load of each dialog.
     */
    private boolean[] itemToggled;
    TextView lblResults;
    TextView tv_total_consulta;
    TextView lblResultsEnviarComando;
    LinearLayout notificacion_error_conexion;
    public TextView notificacion_error_conexion_texto_detalle;
    LinearLayout iv_wifi_off;
    EditText edConfirmarContrasenna;
    LinearLayout llCampoClave;
    private String mParam1;
    private String mParam2;
    private ProgressDialog DialogoProgreso;
    /**
     * One writer that collects stack traces for every catch in this class. Because it is never
     * reset, each Log.appendLog call receives all traces gathered so far, not only the latest one.
     */
    StringWriter errors = new StringWriter();
    EstadoActualMapaFragment fragmentMapa;
    String login = "";
    /**
     * Base address of the REST service. It is chosen from plataforma right before each request
     * that uses it.
     */
    private String URLRes = "";
    View rootView;
    String idSubf = "";
    Context ctx;
    clsLog Log = new clsLog();
    /**
     * A cursor shared by most methods and reassigned on nearly every query. specify_adapter and
     * specify_adapter_asignar read whatever it holds last, so callers must set it just before
     * calling them. onDestroy closes only the cursor held at that moment.
     */
    private Cursor cursor;
    private OperacionesDB db;
    /**
     * Device type of the vehicle whose action popup was opened last. enviar_comando lists commands
     * for it first.
     */
    private String DeviceType = "";
    private String URL;
    private OnInfoFragmentInteractionListener mListener;
    String DeviceTypeId = "";
    TextView tv_comando1;
    TextView tv_comando2;
    TextView tv_comando3;
    TextView tv_comando4;
    TextView tv_comando5;
    TextView tv_comando6;
    /**
     * Command id that requires the user's password before sending. It is the string form of
     * COMANDO.APAGAR_MOTOR_DIRECTO, which is 5.
     */
    static String COMANDO_APAGADO = "5";
    /**
     * Card holding the quick command buttons. cx, cy and radius give the origin and size of its
     * circular reveal; they are computed in the popup's send-command branch before the card is
     * toggled.
     */
    CardView mRevealView;
    int cy;
    int radius;
    LinearLayout fl_reveal;
    LinearLayout ll_mas_comandos;
    Spinner spi_mas_comandos;
    /**
     * Id of the vehicle whose popup was opened last. Quick-button and spinner sends from the card
     * target this vehicle.
     */
    String movilComandoIndividual;
    private static final int DURATION = 250;
    /**
     * Password read from preferences. Text typed in both shutdown confirmation paths is compared
     * against it.
     */
    String password;
    ProgressBar progressBar;
    int cx;
    ImageView iv_comando1;
    ImageView iv_comando2;
    ImageView iv_comando3;
    ImageView iv_comando4;
    ImageView iv_comando5;
    ImageView iv_comando6;
    ImageView iv_comando1_fondo;
    ImageView iv_comando2_fondo;
    ImageView iv_comando3_fondo;
    ImageView iv_comando4_fondo;
    ImageView iv_comando5_fondo;
    ImageView iv_comando6_fondo;
    Button but_enviar_comando_individual;
    RelativeLayout ll_comando1;
    RelativeLayout ll_comando2;
    RelativeLayout ll_comando3;
    RelativeLayout ll_comando4;
    RelativeLayout ll_comando5;
    RelativeLayout ll_comando6;
    static int ajusteVista;
    static String iduser = "";
    Spinner subflota;
    int maximaSeleccion = 10;
    boolean invocacion_busqueda = false;
    String timezone = "";
    String Devicetypeid;
    SharedPreferences pref = null;
    /**
     * Read from preferences in onCreateView together with the other user settings.
     */
    int EnvioComandoAccess = 0;
    MenuItem searchItem;
    SearchView searchView;
    /**
     * Vehicles ticked in the send-command dialog. They are filled on first load, changed by
     * checkbox clicks and removeMovilSeleccionado, and joined into a comma list when sending.
     */
    List<Movil> preMovilesSeleccionados;
    List<String> listaDispositivosComandos;
    Boolean resultadoBusquedaMovil;
    /**
     * Enabled state of the positive button, saved when the dialog leaves tab 0 and restored when
     * it returns, because tab 1 always enables the button.
     */
    Boolean saveStateButtonP;
    String searchMobile = "";
    String nomSubflota;
    String plate;
    /**
     * Counter of rows shown against total_vehiculos in the "n of m" label. sincronizar resets it
     * and specify_adapter increases it on each reply.
     */
    int Positions = 0;
    int total_vehiculos_actualizados = 0;
    /**
     * Tab positions of the host pager. TAB_MAPA builds the "android:switcher:<pager
     * id>:<position>" tag used to find the map fragment.
     */
    final int TAB_CONSULTA = 0;
    final int TAB_INFO = 1;
    final int TAB_MAPA = 2;
    /**
     * Tab currently shown in the send-command dialog. It decides whether the positive button sends
     * or refreshes, and which adapter specify_adapter_asignar builds.
     */
    int selectedTab = 0;
    Dialog customDialog = null;
    /**
     * Id of the command to send. "-1" marks the spinner's non-selectable entry, and a view tag of
     * "0" means the spinner selection should be read instead.
     */
    String comandoSelected = "";
    int total_vehiculos;

    int modo;
    Boolean hidden = true;
    /**
     * Working fields overwritten for each element of a vehicle reply in obtnerVehiculos before the
     * element is written through actualizar/insertarMobile_lastReport.
     */
    String mobileid = "", estado = "", fechagps = "", fechaserver = "", longitud = "", latitud = "", altitude = "", velocidad = "", heading = "", iodata = "", odometer = "", location = "", ignition = "", image = "", sensoresTemperatura = "";
    String ResultResumenDia = "";
    String ResultMotorista = "";
    /**
     * Platform from preferences: 1 and 2 select their own service addresses and suffixes, and any
     * other value selects the default one.
     */
    int plataforma = 0;
    String NameSapace = "";
    String SoapAction = "";
    String property = "";
    /**
     * Suffix appended to the process code in obtnerVehiculos: "B" for platform 1, "BT" for
     * platform 2, "K" otherwise.
     */
    String baseServidor = "";
    /**
     * Number of vehicle replies received in the current sync. The progress bar is hidden once it
     * equals total_vehiculos.
     */
    int progresoActualización = 0;
    /**
     * A message stored while replies arrive and shown once when the last expected reply has been
     * handled, then cleared.
     */
    String msgErrorAsincrona = "";
    /**
     * Arguments of the most recent sincronizar, kept so that tapping the offline banner repeats
     * the same request.
     */
    String idMovilPWifiOff;
    Boolean flagSincTodosWifiOff;
    String ResultEstadoNotificacionRecibida = "";

    /**
     * Numeric command ids that setImagenComando maps to an icon, label and background colour. Ids
     * not listed here hide their quick button.
     */
    interface COMANDO{
        public static final int ACTIVAR_SIRENA = 1;
        public static final int ACTUALIZAR_POSICION = 2;
        public static final int APAGAR_MOTOR_DETENIDO = 4;
        public static final int APAGAR_MOTOR_DIRECTO = 5;
        public static final int ENCENDER_MOTOR_DETENIDO = 9;
        public static final int ENCENDER_MOTOR_DIRECTO = 10;
        public static final int DESACTIVAR_SIRENA = 7;
        public static final int CONSULTAR_SIRENA = 6;
        public static final int ESTADO_APAGADO_DEL_VEHICULO = 11;
        public static final int PREGUNTAR_ID = 12;
        public static final int RESETEO_DE_EQUIPO = 13;
    }
    /**
     * Column positions read by MyAdapterEnvioComandos from obtenerMobile_lastReport rows. NOMBRE
     * matches Cursor_Moviles.NOMBRE.
     */
    interface Cursor_Movil{
        public static final int ID_VEHICULO = 0;
        public static final int NOMBRE = 15;
    }
    /**
     * Stores both strings in the arguments bundle so they survive fragment recreation. onCreate
     * reads them back.
     */
    public static EstadoActualInfoFragment newInstance(String param1, String param2) {
        EstadoActualInfoFragment fragment = new EstadoActualInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    public EstadoActualInfoFragment() {
        // Required empty public constructor
    }

    Funciones funciones;
    Boolean flagExcVelocidad;
    /**
     * Reads the two arguments when present and creates the Funciones helper used for connectivity
     * checks. flagExcVelocidad stays false until sincronizar reads it from the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        funciones = new Funciones();
        flagExcVelocidad = false;

    }

    /**
     * Any exception while wiring views is logged and reported with a toast, and rootView is still
     * returned, so a failure partway leaves later views unwired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_estado_actual_info, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            subflota = (Spinner) rootView.findViewById(R.id.search_subflota);
            lblResults=(TextView)rootView.findViewById(R.id.lblResults);
            movilSearch=(EditText)rootView.findViewById(R.id.search_vehiculo);
            tv_total_consulta = (TextView)rootView.findViewById(R.id.tv_total_consulta);
            notificacion_error_conexion = (LinearLayout)rootView.findViewById(R.id.notificacion_error_conexion);
            notificacion_error_conexion_texto_detalle = (TextView)rootView.findViewById(R.id.notificacion_error_conexion_detalle);
            iv_wifi_off = (LinearLayout)rootView.findViewById(R.id.iv_wifi_off);
            builder = new AlertDialog.Builder(getActivity());
            // The offline banner repeats the last sincronizar with the id and flag that
            // sincronizar saved.
            iv_wifi_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sincronizar(idMovilPWifiOff, flagSincTodosWifiOff);
                }
            });
            mRevealView = (CardView) rootView.findViewById(R.id.reveal_items);
            mRevealView.setVisibility(View.INVISIBLE);
            fl_reveal = (LinearLayout) rootView.findViewById(R.id.fl_reveal);
            // Tapping the dimmed backdrop calls toggleEnviarComandosCard; while the card is shown,
            // that collapses it.
            fl_reveal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.setTag("0");
                    toggleEnviarComandosCard();
                }
            });
            fl_reveal.setVisibility(View.GONE);
            ll_mas_comandos = (LinearLayout)rootView.findViewById(R.id.ll_mas_comandos);
            spi_mas_comandos = (Spinner)rootView.findViewById(R.id.spi_mas_comandos);
            // Tracks the command chosen in the card's extra-commands spinner. The "-1" entry
            // disables and greys out the send button, and any other id enables it.
            spi_mas_comandos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
                {
                    // The spinner is backed by a SimpleCursorAdapter, so the selected item is the
                    // cursor positioned on that row and its "_id" column holds the command id.
                    Cursor cursor = (Cursor)spi_mas_comandos.getSelectedItem();
                    comandoSelected = cursor.getString(cursor.getColumnIndex("_id"));
                    if ( comandoSelected.equals("-1")){
                        but_enviar_comando_individual.setEnabled(false);
                        but_enviar_comando_individual.setTextColor(getResources().getColor(R.color.grisClaro));
                    }else{
                        but_enviar_comando_individual.setEnabled(true);
                        but_enviar_comando_individual.setTextColor(getResources().getColor(R.color.menuPrincipalVerde));

                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Each quick button has its command id set as its tag by the popup handler, and
            // enviar_comando_individual reads that tag.
            ll_comando1 = (RelativeLayout) rootView.findViewById(R.id.ll_comando1);
            ll_comando1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            ll_comando2 = (RelativeLayout) rootView.findViewById(R.id.ll_comando2);
            ll_comando2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            ll_comando3 = (RelativeLayout) rootView.findViewById(R.id.ll_comando3);
            ll_comando3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            ll_comando4 = (RelativeLayout) rootView.findViewById(R.id.ll_comando4);
            ll_comando4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            ll_comando5 = (RelativeLayout) rootView.findViewById(R.id.ll_comando5);
            ll_comando5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            ll_comando6 = (RelativeLayout) rootView.findViewById(R.id.ll_comando6);
            ll_comando6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enviar_comando_individual(view);
                }
            });
            iv_comando1 = (ImageView) rootView.findViewById(R.id.iv_comando1);
            iv_comando2 = (ImageView) rootView.findViewById(R.id.iv_comando2);
            iv_comando3 = (ImageView) rootView.findViewById(R.id.iv_comando3);
            iv_comando4 = (ImageView) rootView.findViewById(R.id.iv_comando4);
            iv_comando5 = (ImageView) rootView.findViewById(R.id.iv_comando5);
            iv_comando6 = (ImageView) rootView.findViewById(R.id.iv_comando6);
            iv_comando1_fondo = (ImageView) rootView.findViewById(R.id.iv_comando1_fondo);
            iv_comando2_fondo = (ImageView) rootView.findViewById(R.id.iv_comando2_fondo);
            iv_comando3_fondo = (ImageView) rootView.findViewById(R.id.iv_comando3_fondo);
            iv_comando4_fondo = (ImageView) rootView.findViewById(R.id.iv_comando4_fondo);
            iv_comando5_fondo = (ImageView) rootView.findViewById(R.id.iv_comando5_fondo);
            iv_comando6_fondo = (ImageView) rootView.findViewById(R.id.iv_comando6_fondo);
            tv_comando1 = (TextView)rootView.findViewById(R.id.tv_comando1);
            tv_comando2 = (TextView)rootView.findViewById(R.id.tv_comando2);
            tv_comando3 = (TextView)rootView.findViewById(R.id.tv_comando3);
            tv_comando4 = (TextView)rootView.findViewById(R.id.tv_comando4);
            tv_comando5 = (TextView)rootView.findViewById(R.id.tv_comando5);
            tv_comando6 = (TextView)rootView.findViewById(R.id.tv_comando6);


            // Stays disabled until the spinner listener sees a real command id.
            but_enviar_comando_individual = (Button)rootView.findViewById(R.id.but_enviar_comando_individual);
            but_enviar_comando_individual.setEnabled(false);
            but_enviar_comando_individual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tag "0" tells enviar_comando_individual to take the command from
                    // spi_mas_comandos instead of a quick button.
                    view.setTag("0");
                    enviar_comando_individual(view);

                }
            });

            // A swipe requests a full refresh of every selected vehicle; null means no single
            // vehicle.
            refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    sincronizar( null, false);
                }
            });


            // Needed so that onCreateOptionsMenu is called and the search and send-command items
            // appear.
            setHasOptionsMenu(true);
            ctx = this.getContext();
            resultadoBusquedaMovil = false;
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_vehiculos);
            movilesSeleccionados = new MatrixCursor(new String[]{"_id", "nombre"});
            // open() is called once here and close() in onDestroy; every list and reply method
            // below calls through this field in between.
            db = new OperacionesDB(getActivity());
            db.open();
            listaDispositivosComandos = new ArrayList<>();
            preMovilesSeleccionados = new ArrayList<>();

            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Each setting falls back to the field's current value, so a missing key keeps the
            // default declared above.
            pref = getActivity().getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
            iduser = pref.getString("userid",iduser);
            login = pref.getString("login",login);
            password = pref.getString("password", password);
            URL = pref.getString("URL", URL);
            EnvioComandoAccess = pref.getInt("EnvioComandoAccess",EnvioComandoAccess);
            plataforma = pref.getInt("plataforma", plataforma);
            // For example, plataforma 2 gives baseServidor "BT", which obtnerVehiculos appends to
            // its process code.
            if (plataforma ==1){
                baseServidor="B";
            }else if (plataforma == 2){
                baseServidor="BT";
            }else{
                baseServidor="K";
            }
            // Fills the list from rows already written, before any network refresh.
            mostrar_moviles(null);
        }catch(Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getActivity(), "Lo sentimos ha ocurrido un error al iniciar Estado actual. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
        return rootView;
    }

    /**
     * Sets hidden to false and then toggles, which runs the collapse branch of
     * toggleEnviarComandosCard, so the command card ends up closed and hidden ends up true
     * whenever the menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_estado_actual_consulta, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The search item's action view is the SearchView that feeds onQueryTextSubmit. The expand
        // listener lets collapsing clear the filter.
        searchItem = menu.findItem(R.id.buscar);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.hint_busqueda_individual));
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        hidden = false;
        toggleEnviarComandosCard();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
    /**
     * Only the send-command item is handled here; every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.envio_comando:
                enviar_comando();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters the list by the submitted text. Returning false lets the SearchView run its default
     * submit handling too.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        search_mobile(query, false);
        invocacion_busqueda = true;
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Closing the search resets the filter to the empty keyword and hides the keyboard. Returning
     * true lets the item collapse.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        search_mobile("", false);
        invocacion_busqueda = true;
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Builds the selected-vehicle list from obtenerEstadoActualMovilSeleccionado(""), reading
     * column 0 as an integer id and column 1 as the name. It overwrites the shared cursor and
     * returns an empty list, never null, when nothing is selected.
     */
    public List<com.sms.kontrol.Movil> getSelectedMobiles() {
        List<com.sms.kontrol.Movil> listaMovilesSeleccionados = new ArrayList<com.sms.kontrol.Movil>();
        cursor = db.obtenerEstadoActualMovilSeleccionado("");
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String nombre = cursor.getString(1);
                com.sms.kontrol.Movil movil = new com.sms.kontrol.Movil(String.valueOf(id), nombre);
                listaMovilesSeleccionados.add(movil);
            } while (cursor.moveToNext());
        }
        return listaMovilesSeleccionados;
    }

    /**
     * Drops the host listener captured in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Closes the handle opened in onCreateView, then whichever cursor the shared field holds last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }

        if (cursor !=null){
            cursor.close();
        }
    }

    /**
     * Removes entries whose id equals the given one. A checkbox is unticked in
     * MyAdapterEnvioComandos by calling this.
     */
    public void removeMovilSeleccionado(String idMovilSeleccionado){
        if (preMovilesSeleccionados!=null){
            for (int i=0; i<preMovilesSeleccionados.size(); i++){
                String idMovil = preMovilesSeleccionados.get(i).getId();
                String nombre = preMovilesSeleccionados.get(i).getNombre();
                if (idMovil.equals(idMovilSeleccionado)){
                    preMovilesSeleccionados.remove(i);
                }
            }
        }
    }


    /**
     * Filters the list to the selected vehicles whose stored rows match keyword.
     * sinVehiculoSeleccionado only changes the empty-result message.
     */
    public void search_mobile(String keyword, boolean sinVehiculoSeleccionado) {
        try{
            searchMobile = keyword;
            ArrayList<String> idsMoviles = new ArrayList<String>();
            // getSelectedMobiles runs its query again on every call, including each pass of the
            // loop below.
            int nSelected = getSelectedMobiles().size();
            for (int i=0; i < nSelected; i++){
                idsMoviles.add(getSelectedMobiles().get(i).getId());
            }
            // Also used as the "m" in the "n of m" label that specify_adapter writes.
            total_vehiculos = idsMoviles.size(); // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
            if (getSelectedMobiles() !=null){
                // Restricts the stored last reports to the selected ids and the search text, and
                // leaves them in the shared cursor for specify_adapter.
                cursor = db.obtenerMobile_lastReport(idsMoviles, searchMobile);
            }else{
                cursor = db.obtenerMobile_lastReport("");
            }
            specify_adapter(null, sinVehiculoSeleccionado);
        }catch(Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

    }

    /**
     * Updates the counter label and the adapter. With movil null it rebuilds everything from the
     * shared cursor; with a Movil it counts one more reply and appends that row. For example, with
     * 3 selected vehicles after a full sync has cleared mAdapter, the first reply builds a one-row
     * adapter and the label reads 1 of 3, and the next two replies append rows and show 2 of 3 and
     * 3 of 3.
     */
    public void specify_adapter(Movil movil, boolean sinVehiculoSeleccionado) {
        try{
            // Replies can arrive after the fragment has been detached; without a context,
            // getString and the views cannot be used, so nothing is updated.
            if (getContext() !=null){
                if ( movil == null ){
                    // On a full rebuild the label shows how many stored rows matched out of
                    // total_vehiculos.
                    if (cursor !=null && cursor.getCount() !=0){
                        total_vehiculos_actualizados = cursor.getCount();
                        lblResults.setVisibility(View.GONE);
                        tv_total_consulta.setVisibility(View.VISIBLE);
                        tv_total_consulta.setText(getString(R.string.str_total_consulta, total_vehiculos_actualizados ,total_vehiculos));
                    }else{
                        lblResults.setVisibility(View.VISIBLE);
                        tv_total_consulta.setVisibility(View.GONE);
                        // The empty message depends on why the list is empty: nothing selected, no
                        // match for a keyword, or no rows at all.
                        if (sinVehiculoSeleccionado){
                            lblResults.setText("No ha seleccionado ningún vehículo.");
                        }else{
                            if (searchMobile.equals("")){
                                lblResults.setText("No se han encontrado resultados.");
                            }else{
                                lblResults.setText("No se han encontrado resultados para " + searchMobile );
                            }
                        }
                    }

                }else{
                    // One more vehicle has answered, so the counter grows by one and the label is
                    // refreshed.
                    total_vehiculos_actualizados = total_vehiculos_actualizados + 1;
                    lblResults.setVisibility(View.GONE);
                    tv_total_consulta.setVisibility(View.VISIBLE);
                    tv_total_consulta.setText(getString(R.string.str_total_consulta, total_vehiculos_actualizados ,total_vehiculos));
                }

                // A null movil always replaces the adapter. A reply appends to the current
                // adapter, or creates one from the shared cursor when the list was cleared.
                if (movil == null){
                    mAdapter = new MyAdapter(cursor);
                    mRecyclerView.setAdapter(mAdapter);
                }else{
                    if (mAdapter == null){
                        mAdapter = new MyAdapter(cursor);
                        mRecyclerView.setAdapter(mAdapter);
                    }else{
                        ((MyAdapter) mAdapter).addItem(movil);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

    }

    /**
     * Number of vehicles currently ticked in the send-command dialog.
     */
    public int obtener_vehiculos_seleccionados(){
        return preMovilesSeleccionados.size();
    }

    /**
     * Shows a row's detail section and switches the arrow to the collapse icon;
     * toggleDetailsCollapse does the reverse.
     */
    public void toggleDetailsExpand(View v, ViewGroup linearLayoutDetails, ImageView imageViewExpand) {
        linearLayoutDetails.setVisibility(View.VISIBLE);
        imageViewExpand.setImageResource(R.mipmap.less);
    }

    public void toggleDetailsCollapse(View v, ViewGroup linearLayoutDetails, ImageView imageViewExpand){
        linearLayoutDetails.setVisibility(View.GONE);
        imageViewExpand.setImageResource(R.mipmap.more);
    }


    /**
     * Rotates the image around its own centre from 0 to the given angle. setFillAfter keeps the
     * final angle after the animation ends.
     */
    private void rotate(float degree, ImageView imageExpand) {
        final RotateAnimation rotateAnim = new RotateAnimation(0.0f, degree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setFillAfter(true);
        imageExpand.startAnimation(rotateAnim);
    }


    /**
     * Fills the list from stored last reports and sets total_vehiculos to the number of selected
     * vehicles. Only the first selected id is put in the list passed to obtenerMobile_lastReport.
     */
    public void mostrar_moviles(Movil movil){
        try{
            ArrayList<String> idsMoviles = new ArrayList<String>();
            if (getSelectedMobiles() !=null){
                total_vehiculos = getSelectedMobiles().size(); // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
                if (getSelectedMobiles().size() !=0){ // Si hay al menos un movil seleccionado.
                    // For example, with vehicles 12 and 40 selected, only "12" is placed in
                    // idsMoviles.
                    idsMoviles.add(getSelectedMobiles().get(0).getId());
                }

                cursor = db.obtenerMobile_lastReport(idsMoviles, "");


            }else{
                cursor = db.obtenerMobile_lastReport("");
                total_vehiculos = 0; // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
            }
            // The movil argument is passed through, so null rebuilds the adapter and a Movil is
            // appended.
            specify_adapter(movil, false);
        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(ctx, getString(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }


    /**
     * With a null id it refreshes every selected vehicle: the list is cleared, the progress bar
     * counts replies, and each reply appends a row. With an id it refreshes that vehicle only,
     * edits its row in place and reloads its day summary. The flag is only saved so that the
     * offline banner can repeat the call.
     */
    public void sincronizar(String idMovilPWifiOff,Boolean flagSincTodosWifiOff){
        try{
            // Limpio el contador de los vehiculos actualizados
            this.idMovilPWifiOff = idMovilPWifiOff;
            this.flagSincTodosWifiOff = flagSincTodosWifiOff;
            // Counting restarts so that the "n of m" label reflects only this sync.
            total_vehiculos_actualizados = 0;
            notificacion_error_conexion.setVisibility(View.GONE);
            if (getActivity() !=null){
                // The activity's speed-excess flag decides below whether a full sync keeps the
                // stored day summaries.
                flagExcVelocidad = ((EstadoActualActivity)getActivity()).getFlagExcVelocidad();
            }
            movilesSeleccionadoss  =new ArrayList<com.sms.kontrol.Movil>();
            // Only a full sync needs the list of selected vehicles. A single-vehicle sync skips it
            // and proceeds even when nothing is selected.
            if ( idMovilPWifiOff == null ){
                cursor = db.obtenerEstadoActualMovilSeleccionado("");
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(0);
                        String nombre = cursor.getString(1);
                        com.sms.kontrol.Movil movil = new com.sms.kontrol.Movil(String.valueOf(id), nombre);
                        movilesSeleccionadoss.add(movil);
                    } while (cursor.moveToNext());
                }else{
                    // The "2" argument makes the alert's button re-sync the map fragment instead
                    // of this list.
                    alertAvisoVehiculoNoSeleccionado("2");
                }
            }
            // Continues when there is something to query: either selected vehicles or an explicit
            // vehicle id.
            if (movilesSeleccionadoss.size()!=0 || idMovilPWifiOff!=null){
                if (funciones.isConnectedToInternet(ctx)){
                    if ( idMovilPWifiOff == null ){
                        // When the activity reports a speed-excess flag, the existing summaries
                        // are kept instead of being cleared.
                        if (!flagExcVelocidad){
                            db.deleteResumenDia();
                        }
                    }else{
                        // A single-vehicle refresh clears only that vehicle's summary, so its row
                        // shows the loading frame until obtnerResumenDia writes a new one.
                        db.deleteResumenDia(idMovilPWifiOff);
                    }
                    if ( idMovilPWifiOff == null ){
                        // Clearing the adapter makes the first reply build a new one, so rows from
                        // the previous sync are not kept.
                        mAdapter = null;
                        progressBar.setProgress(0);
                        // The bar's maximum is the number of requests sent; obtnerVehiculos
                        // advances it by one per successful reply.
                        progressBar.setMax(movilesSeleccionadoss.size());
                        progresoActualización = 0;
                        progressBar.setVisibility(View.VISIBLE);
                        total_vehiculos = movilesSeleccionadoss.size(); // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
                        for (int movil= 0; movil < movilesSeleccionadoss.size(); movil++){ // Consulto los datos de cada vehiculo directamente en el WS.
                            // Mode 1 makes each reply append its row through specify_adapter.
                            obtnerVehiculos(movilesSeleccionadoss.get(movil).getId(), 1);
                        }
                        // Swiping is blocked for the activity's update interval so that a second
                        // full sync cannot overlap this one; a delayed post re-enables it.
                        refreshLayout.setEnabled(false);
                        final Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setEnabled(true);
                            }
                        }, EstadoActualActivity.INTERVALO_ACTUALIZACION);

                    }else{
                        // Mode 0 makes the reply overwrite the row at MyAdapter.editedPosition
                        // instead of appending.
                        obtnerVehiculos(idMovilPWifiOff, 0);
                        obtnerResumenDia(idMovilPWifiOff );
                    }
                }else{
                    // Without a connection nothing is requested; the banner is shown and the swipe
                    // spinner stopped.
                    notificacion_error_conexion.setVisibility(View.VISIBLE);
                    notificacion_error_conexion_texto_detalle.setText(getString(R.string.error_conexion_sofisticado3));
                    refreshLayout.setRefreshing(false);
                }
            }else{
                // Reached with an empty selection and no explicit id, so there is nothing to
                // query.
                refreshLayout.setRefreshing(false);
                alertAvisoVehiculoNoSeleccionado("2");
            }
        }catch(Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(ctx, "Lo sentimos ha ocurrido un error inesperado. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }
    /**
     * The host activity must implement OnInfoFragmentInteractionListener; any other host makes
     * attachment fail with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnInfoFragmentInteractionListener) {
            mListener = (OnInfoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInfoFragmentInteractionListener");
        }
    }


    /**
     * Callback the host implements; it returns a list of vehicles to the fragment.
     */
    public interface OnInfoFragmentInteractionListener {
        List<com.sms.kontrol.Movil> onInfoFragmentInteraction();
    }

    /**
     * Looks up the API base address asynchronously, then requests the latest report for one
     * vehicle with Retrofit. Each element of the JSON array reply is written, and the row for
     * idMovil is read back as a Movil. Mode 0 edits the row at editedPosition; any other mode goes
     * through specify_adapter, which appends.
     */
    private void obtnerVehiculos(String idMovil, int modo) {
        ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
            @Override
            public void onResult(String API_BASE_URL) {
                // Both read and connect timeouts are 60 seconds, so a slow server delays onFailure
                // by up to a minute.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build();
                Retrofit.Builder builder = new Retrofit.Builder()
                        .baseUrl(API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient);
                Retrofit retrofit = builder.build();
                RetrofitAPI retrofitApi = retrofit.create(RetrofitAPI.class);
                // Only the process key, user id and vehicle id carry data; the other parameters of
                // getCourse are sent empty.
                String usuario = "", contraseña = "", placa = "", comando = "", lat = "", log = "";
                // The fixed process code gets the platform suffix, so platform 1 sends it with "B"
                // appended.
                String key = "KontrolA005" + baseServidor;
                Call<ResponseBody> call = retrofitApi.getCourse(key, iduser, idMovil, usuario, contraseña, placa, comando, lat, log);
                call.enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // A response that is not successful falls through with no UI change, so
                        // the progress bar does not advance for it.
                        if (response.isSuccessful()) {
                            if (getContext() != null){
                                refreshLayout.setRefreshing(false);
                                // For example, with 4 vehicles requested, replies 1 to 3 set the
                                // bar to 1, 2 and 3, and the fourth equals total_vehiculos and
                                // hides the bar.
                                progresoActualización = progresoActualización + 1;
                                if (progresoActualización == total_vehiculos){
                                    progressBar.setVisibility(View.GONE);
                                }else{
                                    progressBar.setProgress(progresoActualización);
                                }
                            }
                            ResponseBody body = response.body();

                            try {
                                // The body is read as a JSON array with one object per vehicle. A
                                // parse or read error is only printed below.
                                JSONArray contenido = new JSONArray(body.string());

                                if (contenido.length() >0) {
                                    for (int i = 0; i < contenido.length(); i++) {

                                        JSONObject objetoVehiculo = contenido.getJSONObject(i);
                                        // Each object's fields are copied into the shared working
                                        // fields before being written. The key "Ignition" starts
                                        // with a capital letter, unlike the others.
                                        mobileid = objetoVehiculo.getString("mobileid");
                                        estado = objetoVehiculo.getString("name");
                                        String ultimaFechaGPS = "";
                                        String ultimaFechaServidor = "";
                                        // Both halves of this test check dategps. A T between date
                                        // and time is replaced with a space in both dates, but
                                        // only when dategps contains one.
                                        if (objetoVehiculo.getString("dategps").contains("T") ==true ||objetoVehiculo.getString("dategps").contains("T") ==true){
                                            ultimaFechaGPS = objetoVehiculo.getString("dategps").replace("T", " ");
                                            ultimaFechaServidor = objetoVehiculo.getString("dateserver").replace("T", " ");
                                        }else{
                                            ultimaFechaGPS = objetoVehiculo.getString("dategps");
                                            ultimaFechaServidor = objetoVehiculo.getString("dateserver");
                                        }
                                        fechagps = ultimaFechaGPS ;
                                        fechaserver = ultimaFechaServidor;
                                        longitud = objetoVehiculo.getString("longitude");
                                        latitud = objetoVehiculo.getString("latitude");
                                        altitude = objetoVehiculo.getString("altitude");
                                        velocidad = objetoVehiculo.getString("speed");
                                        heading = objetoVehiculo.getString("heading");
                                        iodata = objetoVehiculo.getString("iodata");
                                        odometer = objetoVehiculo.getString("odometer");
                                        location = objetoVehiculo.getString("location");
                                        ignition = objetoVehiculo.getString("Ignition");
                                        image = objetoVehiculo.getString("image");
                                        timezone = objetoVehiculo.getString("timezone");
                                        sensoresTemperatura = objetoVehiculo.getString("temperature");

                                        // Se guardan los datos recibidos del vehiculo en la base de datos local.
                                        if (getContext() !=null){
                                            // An existing row for mobileid is updated; otherwise a
                                            // new row is inserted.
                                            if ( db.consultarMobile_lastReport(mobileid)){
                                                db.actualizarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitud, latitud, altitude, velocidad, heading, iodata, odometer, location, ignition, image, timezone, sensoresTemperatura);
                                            }else{
                                                db.insertarMobile_lastReport(mobileid, estado, fechagps, fechaserver, longitud, latitud, altitude, velocidad, heading, iodata, odometer, location, ignition, image, timezone, sensoresTemperatura);
                                            }
                                        }
                                        if (getContext() !=null){
                                            // The row is read back by the requested idMovil, not
                                            // by the mobileid in the reply, so a reply for a
                                            // different id still refreshes the requested row.
                                            cursor = db.obtenerMobile_lastReport(idMovil);
                                            Movil movil = new Movil();
                                            // Column positions follow Cursor_Moviles; column 18 is
                                            // not read. Devicetypeid keeps the device type of the
                                            // last vehicle read, and enviar_comando later lists
                                            // commands for it.
                                            if (cursor.moveToFirst()) {
                                                movil.setId(cursor.getString(0));
                                                movil.setDategps(cursor.getString(1));
                                                movil.setLocation(cursor.getString(2));
                                                movil.setEstado(cursor.getString(3));
                                                movil.setSpeed(cursor.getString(4));
                                                movil.setLongitude(cursor.getString(5));
                                                movil.setLatitude(cursor.getString(6));
                                                movil.setDateserver(cursor.getString(7));
                                                movil.setImagen(cursor.getString(8));
                                                movil.setTelCabina(cursor.getString(9));
                                                movil.setMotoristaid(cursor.getString(10));
                                                movil.setNomMotorista(cursor.getString(11));
                                                movil.setTelMotorista(cursor.getString(12));
                                                movil.setSubfleetid(cursor.getString(13));
                                                movil.setSensores_temperatura(cursor.getString(14));
                                                movil.setNombre(cursor.getString(15));
                                                movil.setAvatar(cursor.getString(16));
                                                movil.setPlaca(cursor.getString(17));
                                                movil.setSubfleetName(cursor.getString(19)); // Subfleet_nommobile
                                                movil.setItemToggledDetail(false);
                                                movil.setDevicetypeid(cursor.getString(20));
                                                Devicetypeid = cursor.getString(20);
                                            }
                                            while(cursor.moveToNext());
                                            // Mode 0 comes from a single-vehicle sync and edits
                                            // the row chosen by the refresh button; other modes
                                            // append.
                                            if (modo ==0){
                                                MyAdapter myAdapter = (MyAdapter) mAdapter;
                                                if (myAdapter != null){
                                                    myAdapter.editItem(movil);
                                                }
                                            }else{
                                                specify_adapter(movil, false);
                                            }
                                        }

                                    } // for de los items del objeto JSON
                                    // The activity updates its last-refresh label after every
                                    // reply that had data.
                                    if ( getActivity() !=null){
                                        ((EstadoActualActivity)getActivity()).setUltimaActualizacion(); // Asignar valor al textview de la actividad para indicar la ultima fecha de actualizaci´n de datos.
                                    }
                                    if (progresoActualización == total_vehiculos){ // Esto significa que es el ultimo vehiculo seleccionado para consultar que recibiria respuesta del WS y es donde aprovecho para actualizar los datos de los vehiculos en la lista.
                                        // Calculo los vehiculos seleccionado para consultar cuantos vehiculos quedaron.
                                        if (getContext() !=null){
                                            // The selected vehicles are counted again because the
                                            // selection may have changed while the replies were
                                            // arriving.
                                            List<com.sms.kontrol.Movil> listaMovilesSeleccionados = new ArrayList<com.sms.kontrol.Movil>();

                                            cursor = db.obtenerEstadoActualMovilSeleccionado("");
                                            if (cursor.moveToFirst()) {
                                                do {
                                                    int id = cursor.getInt(0);
                                                    String nombre = cursor.getString(1);
                                                    com.sms.kontrol.Movil movil = new com.sms.kontrol.Movil(String.valueOf(id), nombre);
                                                    listaMovilesSeleccionados.add(movil);
                                                } while (cursor.moveToNext());
                                            }
                                            total_vehiculos = listaMovilesSeleccionados.size(); // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
                                        }

                                        // A message stored while handling earlier replies is shown
                                        // once here and then cleared.
                                        if (!msgErrorAsincrona.equals("")){
                                            if (getContext() !=null){
                                                Toast.makeText(ctx, msgErrorAsincrona, Toast.LENGTH_LONG).show();
                                            }
                                            msgErrorAsincrona = "";
                                        }


                                    }
                                }else{
                                    // An empty array still hides the bar, so the remaining replies
                                    // of this sync no longer show progress.
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), "No hay datos de vehículos.", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                // A malformed body or a read failure is only printed; the row and
                                // labels stay as they were.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A network failure stops the spinner, hides the bar and shows the error. The
                    // reply counter is not advanced, so later replies cannot reach
                    // total_vehiculos.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (getContext() != null){
                            refreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(getContext(), "Fail to get the data.." + t, Toast.LENGTH_LONG).show();
                        }
                        // The failure is also written to the Android log under the tag "Error".
                        android.util.Log.i("Error", "MSJ" + t);
                    }
                });

            }
        });
    }

    /**
     * Fetches one vehicle's report in the background through ConectionWSRes and parses a
     * separator-delimited text reply on the UI thread. setIdMovil and setModo must be called
     * before execute, because doInBackground and onPostExecute read those fields.
     */
    private class AsyncCallActualizar extends AsyncTask<Void, Integer, Boolean> {

        /**
         * 0 edits the row at editedPosition; any other value goes through mostrar_moviles with the
         * parsed vehicle.
         */
        int modo;
        String strResultado;
        /**
         * Set when the background call throws, so onPostExecute reports a generic error instead of
         * parsing.
         */
        Boolean errorDoInBg = false;
        String idMovil = "";
        @Override
        protected Boolean doInBackground(Void... arg0) {
            try{
                // The service address depends on the platform: 1, 2, or any other value.
                if (plataforma == 1){
                    URLRes = "https://203.0.113.10/KONTROLWSJSON";
                }else if (plataforma == 2){
                    URLRes = "https://www.platform-two.example/TrackWSREST";
                }else{
                    URLRes = "https://203.0.113.10/KontrolWSRest";
                }
                // The query is the process code, the "¤" separator, the user id, the "¥" separator
                // and the vehicle id.
                strResultado = ConectionWSRes.InvocarWSRes(URLRes +
                        "/api/Servicio?strDatosConsulta=" +
                        "KontrolA005" + "¤" +
                        iduser + "¥" +
                        idMovil);

            }catch(Exception e){
                errorDoInBg = true;
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());

            }
            // The return value is always true; success or failure is carried by strResultado and
            // errorDoInBg.
            return true;
        }
        /**
         * Shows the swipe spinner while the background call runs; onPostExecute stops it.
         */
        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
        }
        /**
         * Advances the reply counter first, then handles a null reply or "-400" by showing the
         * connection banner, and otherwise parses rows.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            try{
                if (getContext() !=null){
                    refreshLayout.setRefreshing(false);
                    // Counts this reply even when it fails, so the bar still reaches
                    // total_vehiculos.
                    progresoActualización = progresoActualización + 1;
                    if (progresoActualización == total_vehiculos){
                        progressBar.setVisibility(View.GONE);
                    }else{
                        progressBar.setProgress(progresoActualización);
                    }
                }
                // A null reply means the call returned nothing and is treated as a connection
                // problem.
                if (strResultado == null){
                    if (getContext() !=null){
                        notificacion_error_conexion.setVisibility(View.VISIBLE);
                    }
                }else if (strResultado.equals("-400")) {
                    // "-400" is the reply the code treats as a connection error.
                    notificacion_error_conexion.setVisibility(View.VISIBLE);
                }
                else if (errorDoInBg == false) {
                    if (strResultado.contains("¥")){ // Si el resultado es lo que espero, entonces descomponemos el resultado en los datos de cada vehiculo.
                        // Element 0 comes before the first "¥" and is skipped. Each later element
                        // is one vehicle whose 16 fields are separated by "¤". For "H¥A¤B…¥C¤D…"
                        // the loop reads "A¤B…" and then "C¤D…".
                        String[] arrayResultadoCadaVehiculo = strResultado.split("¥");
                        for (int i = 1; i < arrayResultadoCadaVehiculo.length; i++) {
                            String[] arrayDatosCadaVehiculo = arrayResultadoCadaVehiculo[i].split("¤");
                            String idM = arrayDatosCadaVehiculo[0];
                            String estado = arrayDatosCadaVehiculo[1];
                            String lastGPSDate = arrayDatosCadaVehiculo[2];
                            String ServerDate = arrayDatosCadaVehiculo[3];
                            String longitud = arrayDatosCadaVehiculo[4];
                            String latitud = arrayDatosCadaVehiculo[5];
                            String altitud = arrayDatosCadaVehiculo[6];
                            String velocidad = arrayDatosCadaVehiculo[7];
                            String rumbo = arrayDatosCadaVehiculo[8];
                            String datosIO = arrayDatosCadaVehiculo[9];
                            String odometro = arrayDatosCadaVehiculo[10];
                            String location = arrayDatosCadaVehiculo[11];
                            String encendido = arrayDatosCadaVehiculo[12];
                            String imagen = arrayDatosCadaVehiculo[13];
                            // The timezone field is overwritten by each vehicle, and the report
                            // button in MyAdapter later passes whichever value came last.
                            timezone = arrayDatosCadaVehiculo[14];
                            String sensoresTEMP = arrayDatosCadaVehiculo[15];
                            // Se guardan los datos recibidos del vehiculo en la base de datos local.
                            if (getContext() !=null){
                                if ( db.consultarMobile_lastReport(idM)){
                                    db.actualizarMobile_lastReport(idM, estado, lastGPSDate, ServerDate, longitud, latitud, altitud, velocidad, rumbo, datosIO, odometro, location, encendido, imagen, timezone, sensoresTEMP);
                                }else{
                                    db.insertarMobile_lastReport(idM, estado, lastGPSDate, ServerDate, longitud, latitud, altitud, velocidad, rumbo, datosIO, odometro, location, encendido, imagen, timezone, sensoresTEMP);
                                }
                            }
                            if (getContext() !=null){
                                // Read back by idM from the reply, unlike obtnerVehiculos which
                                // reads back the requested id.
                                cursor = db.obtenerMobile_lastReport(idM);
                                Movil movil = new Movil();
                                if (cursor.moveToFirst()) {
                                    do {
                                        movil.setId(cursor.getString(0));
                                        movil.setDategps(cursor.getString(1));
                                        movil.setLocation(cursor.getString(2));
                                        movil.setEstado(cursor.getString(3));
                                        movil.setSpeed(cursor.getString(4));
                                        movil.setLongitude(cursor.getString(5));
                                        movil.setLatitude(cursor.getString(6));
                                        movil.setDateserver(cursor.getString(7));
                                        movil.setImagen(cursor.getString(8));
                                        movil.setTelCabina(cursor.getString(9));
                                        movil.setMotoristaid(cursor.getString(10));
                                        movil.setNomMotorista(cursor.getString(11));
                                        movil.setTelMotorista(cursor.getString(12));
                                        movil.setSubfleetid(cursor.getString(13));
                                        movil.setSensores_temperatura(cursor.getString(14));
                                        movil.setNombre(cursor.getString(15));
                                        movil.setAvatar(cursor.getString(16));
                                        movil.setPlaca(cursor.getString(17));
                                        movil.setSubfleetName(cursor.getString(19)); // Subfleet_nommobile
                                        movil.setItemToggledDetail(false);
                                        movil.setDevicetypeid(cursor.getString(20));
                                        Devicetypeid = cursor.getString(20);
                                    } while (cursor.moveToNext());
                                }
                                if (modo ==0){
                                    MyAdapter myAdapter = (MyAdapter) mAdapter;
                                    if (myAdapter != null){
                                        myAdapter.editItem(movil);
                                    }
                                }else{
                                    // mostrar_moviles both rebuilds the shared cursor and appends
                                    // this vehicle through specify_adapter.
                                    mostrar_moviles(movil);
                                }
                            }
                        }
                        // The activity's last-refresh label is updated after a reply that had
                        // vehicle rows.
                        if ( getActivity() !=null){
                            ((EstadoActualActivity)getActivity()).setUltimaActualizacion(); // Asignar valor al textview de la actividad para indicar la ultima fecha de actualizaci´n de datos.
                        }
                    }else if (strResultado.equals("-400")){
                        if (getContext() !=null){
                            notificacion_error_conexion.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        // A reply without separators is shown as this message once the last
                        // expected reply is handled.
                        msgErrorAsincrona = "No hay registros del móvil. Ir al menú principal y sincronizar.";
                    }
                }else{
                    // errorDoInBg is true, so the generic error text is stored for the final
                    // toast.
                    msgErrorAsincrona = "Lo sentimos ha ocurrido un error inesperado. Para más detalle verificar el fichero sdcard/mkontrol_log.txt";
                }
                if (progresoActualización == total_vehiculos){ // Esto significa que es el ultimo vehiculo seleccionado para consultar que recibiria respuesta del WS y es donde aprovecho para actualizar los datos de los vehiculos en la lista.
                    // Calculo los vehiculos seleccionado para consultar cuantos vehiculos quedaron.
                    if (getContext() !=null){
                        List<com.sms.kontrol.Movil> listaMovilesSeleccionados = new ArrayList<com.sms.kontrol.Movil>();

                        cursor = db.obtenerEstadoActualMovilSeleccionado("");
                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(0);
                                String nombre = cursor.getString(1);
                                com.sms.kontrol.Movil movil = new com.sms.kontrol.Movil(String.valueOf(id), nombre);
                                listaMovilesSeleccionados.add(movil);
                            } while (cursor.moveToNext());
                        }
                        total_vehiculos = listaMovilesSeleccionados.size(); // Asigno el total de vehiculos a consultar. Esto me facilitara cuando actualice los datos del vehiculo.
                    }

                    if (!msgErrorAsincrona.equals("")){
                        if (getContext() !=null){
                            Toast.makeText(ctx, msgErrorAsincrona, Toast.LENGTH_LONG).show();
                        }
                        msgErrorAsincrona = "";
                    }


                }
            }catch(Exception e){
                e.printStackTrace(new PrintWriter(errors));
                Toast.makeText(ctx, "Lo sentimos ha ocurrido un error al consultar los datos del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
            }
        }
        /**
         * Only tells the user; no counter or view is reset.
         */
        @Override
        protected void onCancelled(){
            Toast.makeText(ctx, "Se ha cancelado la sincronizacion", Toast.LENGTH_SHORT).show();
        }

        /**
         * The vehicle id the background call uses; it is read in doInBackground.
         */
        public String getIdMovil() {
            return idMovil;
        }

        public void setIdMovil(String idMovil) {
            this.idMovil = idMovil;
        }

        public int getModo() {
            return modo;
        }

        public void setModo(int modo) {
            this.modo = modo;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Row model for MyAdapter, filled from the Cursor_Moviles columns. Inside this fragment an
     * unqualified Movil means this nested class, while com.sms.kontrol.Movil written in full is a
     * separate top-level class used by the selected-vehicle lists.
     */
    class Movil {
        private String id;
        private String nombre;
        private String dategps;
        private String location;
        private String estado;
        private String speed;
        private String longitude;
        private String latitude;
        private String dateserver;
        private String imagen;
        private String telCabina;
        private String nomMotorista;
        private String telMotorista;
        private String motoristaid;
        private String subfleetid;
        private String sensores_temperatura;
        private String subfleetName;
        private String avatar;
        private String placa;
        /**
         * Whether the row's detail section is expanded. The no-argument constructor leaves it
         * null, and onBindViewHolder unboxes it, so rows shown in MyAdapter need it set.
         */
        private Boolean itemToggledDetail;
        private String devicetypeid;
        /**
         * Used for selection lists where only the id and name are needed.
         */
        Movil(String id, String nombre) {
            this.id = id;
            this.nombre = nombre;
        }
        Movil(){
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getNombre() {
            return nombre;
        }
        public void setNombre(String nombre) {
            this.nombre = nombre;
        }
        public String getDategps() {
            return dategps;
        }
        public void setDategps(String dategps) {
            this.dategps = dategps;
        }
        public String getLocation() {
            return location;
        }
        public void setLocation(String location) {
            this.location = location;
        }
        public String getEstado() {
            return estado;
        }
        public void setEstado(String estado) {
            this.estado = estado;
        }
        public String getSpeed() {
            return speed;
        }
        public void setSpeed(String speed) {
            this.speed = speed;
        }
        public String getLongitude() {
            return longitude;
        }
        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }
        public String getLatitude() {
            return latitude;
        }
        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }
        public String getDateserver() {
            return dateserver;
        }
        public void setDateserver(String dateserver) {
            this.dateserver = dateserver;
        }
        public String getImagen() {
            return imagen;
        }
        public void setImagen(String imagen) {
            this.imagen = imagen;
        }
        public String getMotoristaid() {
            return motoristaid;
        }
        public void setMotoristaid(String motoristaid) {
            this.motoristaid = motoristaid;
        }
        public String getNomMotorista() {
            return nomMotorista;
        }
        public void setNomMotorista(String nomMotorista) {
            this.nomMotorista = nomMotorista;
        }
        public String getTelMotorista() {
            return telMotorista;
        }
        public void setTelMotorista(String telMotorista) {
            this.telMotorista = telMotorista;
        }
        public String getSubfleetid() {
            return subfleetid;
        }
        public void setSubfleetid(String subfleetid) {
            this.subfleetid = subfleetid;
        }
        public String getSensores_temperatura() {
            return sensores_temperatura;
        }
        public void setSensores_temperatura(String sensores_temperatura) {
            this.sensores_temperatura = sensores_temperatura;
        }
        /**
         * Returns the boxed value as stored; it is null until setItemToggledDetail is called.
         */
        public Boolean getItemToggledDetail() {
            return itemToggledDetail;
        }
        public String getAvatar() {
            return avatar;
        }
        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setItemToggledDetail(Boolean itemToggledDetail) {
            this.itemToggledDetail = itemToggledDetail;
        }

        public String getPlaca() {
            return placa;
        }

        public void setPlaca(String placa) {
            this.placa = placa;
        }

        public String getTelCabina() {
            return telCabina;
        }

        public void setTelCabina(String telCabina) {
            this.telCabina = telCabina;
        }

        public String getSubfleetName() {
            return subfleetName;
        }

        public void setSubfleetName(String subfleetName) {
            this.subfleetName = subfleetName;
        }

        public String getDevicetypeid() {
            return devicetypeid;
        }

        public void setDevicetypeid(String devicetypeid) {
            this.devicetypeid = devicetypeid;
        }
    }

    /**
     * Shows the driver dialog for one vehicle, prefilled with the stored driver. Names are
     * suggested after three typed characters, and a button opens the contact picker. Validation
     * and sending are handled by CustomListener on the positive button.
     */
    private void admonMotorista(String nomMotorista, String telMotorista, String idMovil, String idMotorista, String nombreMobile){
        try{
            LayoutInflater li = LayoutInflater.from(getContext());
            View promptsView = li.inflate(R.layout.frmmotorista, null);
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(promptsView);

            final AutoCompleteTextView txtNomMotorista = (AutoCompleteTextView) promptsView.findViewById(R.id.nomMotorista);

            final EditText txtTelMotorista = (EditText) promptsView.findViewById(R.id.telMotorista);
            final Button btnSearch = (Button) promptsView.findViewById(R.id.btnSearch);

            // When several rows come back, the loop keeps the values of the last row.
            cursor = db.obtenerMotoristasporid(idMovil);

            if (cursor.moveToFirst()) {
                do {
                    nomMotorista = cursor.getString(1);
                    telMotorista = cursor.getString(2);
                } while (cursor.moveToNext());

                txtNomMotorista.setText(nomMotorista);
                txtTelMotorista.setText(telMotorista);
            }

            txtNomMotorista.requestFocus();
            // Every stored driver name feeds the autocomplete list.
            String[] listaMotoristas = db.obtenerMotoristas();
            ArrayAdapter adapter   = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, listaMotoristas);
            txtNomMotorista.setAdapter(adapter);
            // Suggestions appear only after three characters have been typed.
            txtNomMotorista.setThreshold(3);

            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the system contact picker with request code 1.
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, 1);
                    }catch(Exception e){
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al abrir la libreta de contactos. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                    }
                }
            });

            // The empty positive handler is needed so the button is created; its listener is
            // replaced after show().
            alertDialogBuilder
                    .setCancelable(false)
                    .setTitle(R.string.strAdmonMotorista)
                    .setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    })
                    .setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            // El boton positivo se maneja aparte para que el dialogo no se cierre si la validacion falla.
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // CustomListener receives the dialog so it can dismiss it only after a successful
            // request.
            b.setOnClickListener(new CustomListener(alertDialog, txtNomMotorista, txtTelMotorista, idMovil, idMotorista, nombreMobile));
        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al iniciar módulo de administración de motorista. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }

    }

    /**
     * Column positions of the rows returned by obtenerMobile_lastReport, as read by MyAdapter and
     * the reply handlers. Index 18 is not read anywhere in this class.
     */
    interface Cursor_Moviles {
        public static final int ID_MOVIL = 0;
        public static final int DATE_GPS = 1;
        public static final int LOCATION = 2;
        public static final int EVENTO = 3;
        public static final int VELOCIDAD = 4;
        public static final int LONGITUD = 5;
        public static final int LATITUD = 6;
        public static final int DATE_SERVER = 7;
        public static final int IMAGEN = 8;
        public static final int TELEFONO_CABINA = 9;
        public static final int MOTORISTA_ID= 10;
        public static final int NOMBRE_MOTORISTA = 11;
        public static final int TELEFONO_MOTORISTA = 12;
        public static final int SUBFLEET_ID = 13;
        public static final int TEMPERATURA = 14;
        public static final int NOMBRE = 15;
        public static final int ICONO = 16;
        public static final int PLACA = 17;
        public static final int SUBFLEET_NOMBRE = 19;
        public static final int DEVICE_TYPE_ID = 20;
    }

    /**
     * Column positions of the rows from obtenerMsgOutIP, matching the argument order of
     * insertarMsgOutIP in ObtenerComandosEnviados.
     */
    interface Cursor_Comandos_Enviados {
        public static final int MOBILE = 0;
        public static final int ESTADO = 1;
        public static final int ULTIMA_FECHA_GPS = 2;
        public static final int RESPUESTA = 3;
        public static final int COMANDO = 4;
        public static final int PROTOCOLO = 5;
    }

    /**
     * Sends the driver's name and phone for one vehicle and, on success, writes the new driver id
     * locally. The query is the process code, "¤", and then user, name, phone, vehicle id and
     * driver id separated by "¥". The dialog is dismissed on every parsed reply but stays open
     * when parsing fails or Volley reports an error.
     */
    public void obtnerMotorista(final String nombre, final String telefono, final String idMovil, final String motoristaid, final Dialog dialog) {
        // The address depends on the platform: 1, 2, or any other value.
        if (plataforma == 1){
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        }else if (plataforma == 2){
            URLRes = "https://www.platform-two.example/TrackWSREST";
        }else{
            URLRes = "https://203.0.113.10/KontrolWSRest";
        }
        // Formular la URL para la invocación del metodo
        String urlGetMotoristas = URLRes +
                "/api/Servicio?strDatosConsulta=" +
                "KontrolA022" + "¤" + // Proceso a invocar
                iduser + "¥" + // Usuario
                nombre + "¥" + // Nombre del motorista
                telefono + "¥" + // Telefono del motorista
                idMovil + "¥" + // ID del vehículo
                motoristaid; // ID del motorista
        // Instanciar un objeto JsonObjectRequest para responder con JSON.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlGetMotoristas,
                null, new com.android.volley.Response.Listener<JSONObject>() {

            // Replies with separators carry rows after the first "¥", and the first "¤" field of
            // the last row is the driver id assigned by the server.
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    String Resultado = jsonObject.getString("Result");
                    String idMotoristaNuevo = "";
                    // For "H¥77¤…" the loop reads "77¤…" and idMotoristaNuevo becomes "77".
                    if (Resultado.contains("¥")) {
                        String[] arrayResultadoMotorista = Resultado.split("¥");
                        for (int rowResult = 1; rowResult < arrayResultadoMotorista.length; rowResult++) {
                            ResultMotorista = arrayResultadoMotorista[rowResult];
                            idMotoristaNuevo =ResultMotorista.split("¤")[0];
                        }
                        // "-1" means the server refused because the vehicle had been changed
                        // elsewhere, so nothing is written.
                        if (idMotoristaNuevo !=null && !idMotoristaNuevo.equals("-1")){
                            // The vehicle id is parsed as an integer, so it must be numeric. The
                            // new driver id, name and phone are written first, then the vehicle's
                            // driver link.
                            db.actualizarMobileDatoMotorista(Integer.parseInt(idMovil), idMotoristaNuevo, nombre, telefono);
                            db.actualizarMobile(Integer.parseInt(idMovil), motoristaid, "0", "0");
                            Toast.makeText(getContext(), "Acción completada con éxito. ", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getContext(), "El vehículo ha sido modificado desde otra plataforma ", Toast.LENGTH_LONG).show();
                        }
                        dialog.dismiss();
                    }else if (Resultado.equals("-400")){
                        // "-400" is treated as a connection error.
                        Toast.makeText(getContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                    else {
                        Toast.makeText(getContext(), "No se pudo completar la acción. ", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network errors only show a toast; the dialog stays open so the user can retry.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
        });
        // Each call creates a new request queue for this single request.
        Volley.newRequestQueue(getContext()).add(jsonRequest);
    }

    /**
     * Shows a Dialogo fragment; num is passed through unchanged.
     */
    public void showDialogo(String titulo, String msj, int num){
        Dialogo dialogo = new Dialogo(titulo, msj, num);
        dialogo.show(getActivity().getSupportFragmentManager(), "Dialogo");
    }

    /**
     * Holds one Movil per row. The list is filled from a cursor when the adapter is built and then
     * changed in place by addItem and editItem.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Movil> items;

        /**
         * Row chosen by the refresh button. editItem overwrites this position when the
         * single-vehicle reply arrives.
         */
        private int editedPosition;
        /**
         * Binds one row's views and handles its buttons. The row is looked up from
         * getAdapterPosition on each click, so the handler always acts on the row currently shown.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tv_alias;
            public TextView tv_location;
            public ImageView iv_icon_movil;
            public TextView tv_dategps;
            //ACCIONES
            public LinearLayout LLImageViewExpand;
            public LinearLayout action_button_row;
            public LinearLayout ll_masAcciones;
            public Button action_ver_mapa;
            public Button action_actualizar;
            public Button action_reportes;
            public ImageView imageViewExpand;
            public ViewGroup linearLayoutDetails;
            // TEXTVIEWS
            public LinearLayout llLoadingFrame;
            public LinearLayout notificacion_error_conexion;
            public TextView tvMaximaVelocidadResult;
            public TextView tvDistanciaTotalResult;
            public TextView tvTiempoRecorridoProduccionResult;
            public TextView tvTiempoDetenidoProduccionResult;
            public TextView tvTiempoProduccionResult;
            public TextView tvRalentiResult;
            public ProgressBar progressbar_rd;
            public TextView notificacion_error_conexion_texto;
            public TextView tv_titulo_tabla;
            public TextView fechaservervalue;
            public TextView fechagps;
            public TextView eventovalue;
            public TextView placavalue;
            public TextView velocidadvalue;
            public TextView subflota_value;
            public TextView motoristavalue;
            public TableRow tableRowTituloSensoresTemp;

            public ViewHolder(View view) {
                super(view);
                tv_alias = (TextView) view.findViewById(R.id.tv_alias);
                tv_location = (TextView) view.findViewById(R.id.tv_location);
                iv_icon_movil = (ImageView) view.findViewById(R.id.iv_icon_movil);
                tv_dategps = (TextView) view.findViewById(R.id.tv_dategps);
                action_button_row = (LinearLayout) view.findViewById(R.id.action_button_row);
                // All clickable parts share one onClick, which tells them apart by view id.
                action_button_row.setOnClickListener(this);
                linearLayoutDetails = (ViewGroup) view.findViewById(R.id.linearLayoutDetails);
                imageViewExpand = (ImageView) view.findViewById(R.id.imageViewExpand);
                LLImageViewExpand = (LinearLayout) view.findViewById(R.id.LLImageViewExpand);
                LLImageViewExpand.setOnClickListener(this);
                action_ver_mapa = (Button) view.findViewById(R.id.action_ver_mapa);
                action_ver_mapa.setOnClickListener(this);
                action_actualizar = (Button) view.findViewById(R.id.action_actualizar);
                action_actualizar.setOnClickListener(this);
                action_reportes = (Button) view.findViewById(R.id.action_ver_reporte);
                action_reportes.setOnClickListener(this);
                ll_masAcciones = (LinearLayout)view.findViewById(R.id.ll_masAcciones);
                ll_masAcciones.setOnClickListener(this);
                llLoadingFrame = (LinearLayout)view.findViewById(R.id.llLoadingFrame);
                notificacion_error_conexion = (LinearLayout)view.findViewById(R.id.notificacion_error_conexion);
                tvMaximaVelocidadResult = (TextView)view.findViewById(R.id.tvMaximaVelocidadResult);
                tvDistanciaTotalResult = (TextView)view.findViewById(R.id.tvDistanciaTotalResult);
                tvTiempoRecorridoProduccionResult = (TextView)view.findViewById(R.id.tvTiempoRecorridoProduccionResult);
                tvTiempoDetenidoProduccionResult = (TextView)view.findViewById(R.id.tvTiempoDetenidoProduccionResult);
                tvTiempoProduccionResult = (TextView)view.findViewById(R.id.tvTiempoProduccionResult);
                tvRalentiResult = (TextView)view.findViewById(R.id.tvRalentiResult);
                progressbar_rd = (ProgressBar)view.findViewById(R.id.progressbar_rd);
                notificacion_error_conexion_texto = (TextView)view.findViewById(R.id.notificacion_error_conexion_texto);
                tv_titulo_tabla = (TextView)view.findViewById(R.id.tv_titulo_tabla);
                fechaservervalue = (TextView)view.findViewById(R.id.fechaservervalue);
                fechagps = (TextView)view.findViewById(R.id.fechagpsvalue);
                eventovalue = (TextView)view.findViewById(R.id.eventovalue);
                placavalue = (TextView)view.findViewById(R.id.placavalue);
                velocidadvalue = (TextView)view.findViewById(R.id.velocidadvalue);
                subflota_value = (TextView)view.findViewById(R.id.subflota_value);
                motoristavalue = (TextView)view.findViewById(R.id.motoristavalue);
                tableRowTituloSensoresTemp = (TableRow)view.findViewById(R.id.tableRowTituloSensoresTemp);
            }
            /**
             * Dispatches on the clicked view: expand or collapse details, open the map, refresh
             * this vehicle, open the report menu, or show the actions popup.
             */
            @Override
            public void onClick(View v){
                if (v.getId() == LLImageViewExpand.getId()){

                    // Flips the row's stored expansion flag so onBindViewHolder draws the same
                    // state after recycling.
                    items.get(getAdapterPosition()).setItemToggledDetail(
                            !items.get(getAdapterPosition()).getItemToggledDetail());
                    if (items.get(getAdapterPosition()).getItemToggledDetail()){
                        toggleDetailsExpand(null, linearLayoutDetails, imageViewExpand);
                        // Starts a fresh summary request and then shows whatever summary is
                        // already written. The request's callback later calls
                        // notifyDataSetChanged, which rebinds the row with new data.
                        obtnerResumenDia(items.get(getAdapterPosition()).getId());
                        // Column 6 holds the status: "1" means columns 0 to 5 hold the values to
                        // display; anything else is an error text.
                        Cursor cursor = db.obtenerResumenDia(items.get(getAdapterPosition()).getId());
                    try {
                        if (cursor.moveToFirst()) {
                            if (cursor.getString(6).equals("1") ) {
                                llLoadingFrame.setVisibility(View.GONE);
                                tvMaximaVelocidadResult.setText(cursor.getString(0));
                                tvDistanciaTotalResult.setText(cursor.getString(1));
                                tvTiempoRecorridoProduccionResult.setText(cursor.getString(2));
                                tvTiempoDetenidoProduccionResult.setText(cursor.getString(3));
                                tvTiempoProduccionResult.setText(cursor.getString(4));
                                tvRalentiResult.setText(cursor.getString(5));
                            }else{
                                // "-400" is shown as the connection message; any other status is
                                // shown after "ERROR: ".
                                String respuesta = cursor.getString(6);
                                if (respuesta.equals("-400")){
                                    notificacion_error_conexion_texto.setText(getString(R.string.error_conexion_sofisticado2));
                                }else {
                                    notificacion_error_conexion_texto.setText("ERROR: " + respuesta);
                                }
                                progressbar_rd.setVisibility(View.GONE);
                                notificacion_error_conexion.setVisibility(View.VISIBLE);
                                llLoadingFrame.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // No summary row yet, so the loading frame stays visible until the
                            // request answers.
                            llLoadingFrame.setVisibility(View.VISIBLE);
                        }

                        } finally {
                            // Closed here because this cursor is local and is never assigned to
                            // the shared field.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }else{
                        // Collapsing does not cancel or clear the summary.
                        toggleDetailsCollapse(null, linearLayoutDetails, imageViewExpand);
                    }
                }else if ( v.getId() == action_ver_mapa.getId()){
                    // The map tab is found by the pager's fragment tag. If it has not been created
                    // yet, nothing happens.
                    EstadoActualMapaFragment fragmentMapa = (EstadoActualMapaFragment)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + TAB_MAPA);
                    if (fragmentMapa !=null && getActivity() !=null){
                        fragmentMapa.AlertInformacion();
                        // The fourth argument is the inverse of the activity's update-time check.
                        // The map is synced for this vehicle before the pager switches to it.
                        fragmentMapa.sincronizar(items.get(getAdapterPosition()).getId(), true, false, !((EstadoActualActivity)getActivity()).esTiempoActualizar(), true);
                        ((EstadoActualActivity)getActivity()).switchTab(TAB_MAPA, null, true);
                    }
                }else if ( v.getId() == action_actualizar.getId()){
                    // Refreshes only this vehicle. editedPosition is set after the call, and that
                    // is early enough because Retrofit delivers its callbacks on the main thread
                    // after this click handler returns.
                    String movil = items.get(getAdapterPosition()).getId();
                    sincronizar(items.get(getAdapterPosition()).getId(), false );
                    editedPosition = getAdapterPosition();
                }else if ( v.getId() == action_reportes.getId()){
                    // The report menu is opened on the map fragment with this row's id, GPS date
                    // and coordinates, plus the timezone of the last vehicle reply.
                    EstadoActualMapaFragment fragmentMapa = (EstadoActualMapaFragment)getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + TAB_MAPA);
                    if (fragmentMapa !=null && getActivity() !=null){
                        // The two branches differ only in the fourth flag passed to the map's
                        // sincronizar: false when the activity reports it is time to update, true
                        // otherwise.
                        if (((EstadoActualActivity) getActivity()).esTiempoActualizar()){
                            fragmentMapa.sincronizar(items.get(getAdapterPosition()).getId(), true, false, false, false);
                            String id = items.get(getAdapterPosition()).getId();
                            String fechaGPS = items.get(getAdapterPosition()).getDategps();
                            String longitud = items.get(getAdapterPosition()).getLongitude();
                            String latitud = items.get(getAdapterPosition()).getLatitude();
                            fragmentMapa.OpcionesMenu(id, fechaGPS, timezone, longitud, latitud);
                        }else{
                            fragmentMapa.sincronizar(items.get(getAdapterPosition()).getId(), true, false, true, false);
                            String id = items.get(getAdapterPosition()).getId();
                            String longitud = items.get(getAdapterPosition()).getLongitude();
                            String latitud = items.get(getAdapterPosition()).getLatitude();
                            fragmentMapa.OpcionesMenu(id, items.get(getAdapterPosition()).getDategps(), timezone, longitud, latitud);
                        }
                    }
                }else if ( v.getId() == ll_masAcciones.getId()){
                    // The popup needs the whole Movil for its driver, phone, device type and id.
                    showFilterPopup(v, items.get(getAdapterPosition()));
                }
            }
        }
        /**
         * An empty list, for callers that add rows one at a time.
         */
        public MyAdapter(){
            items = new ArrayList<>();
        }
        /**
         * Copies every cursor row into a Movil using the Cursor_Moviles positions, with details
         * collapsed. For an empty cursor items stays null, so getItemCount returns 0 and addItem
         * and editItem do nothing.
         */
        public MyAdapter(Cursor cursor){
            if (cursor.getCount() != 0){
                cursor.moveToFirst();
                items = new ArrayList<>();
                do{
                    Movil movil = new Movil();
                    System.out.println("Cursor Object" + cursor.getString(0));

                    movil.setId(cursor.getString(0));
                    movil.setDategps(cursor.getString(1));
                    movil.setLocation(cursor.getString(2));
                    movil.setEstado(cursor.getString(3));
                    movil.setSpeed(cursor.getString(4));
                    movil.setLongitude(cursor.getString(5));
                    movil.setLatitude(cursor.getString(6));
                    movil.setDateserver(cursor.getString(7));
                    movil.setImagen(cursor.getString(8));
                    movil.setTelCabina(cursor.getString(9));
                    movil.setMotoristaid(cursor.getString(10));
                    movil.setNomMotorista(cursor.getString(11));
                    movil.setTelMotorista(cursor.getString(12));
                    movil.setSubfleetid(cursor.getString(13));
                    movil.setSensores_temperatura(cursor.getString(14));
                    movil.setNombre(cursor.getString(15));
                    movil.setAvatar(cursor.getString(16));
                    movil.setPlaca(cursor.getString(17));
                    movil.setSubfleetName(cursor.getString(19)); // Subfleet_nommobile
                    // Each row starts collapsed, which also avoids unboxing a null flag in
                    // onBindViewHolder.
                    movil.setItemToggledDetail(false);
                    movil.setDevicetypeid(cursor.getString(20));
                    items.add(movil);



                }while (cursor.moveToNext());
            }
        }
        /**
         * Each row uses the list_item_info_movil layout.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_info_movil, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        /**
         * Binds the row's expansion state, day summary, name, address, icon and detail fields. Any
         * exception is logged with a toast naming the vehicle, and the rest of that row stays
         * unbound.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try{
                // The expansion flag is applied on every bind because the holder may have been
                // showing another row before.
                if (items.get(position).getItemToggledDetail()){
                    holder.linearLayoutDetails.setVisibility(View.VISIBLE);
                    holder.imageViewExpand.setImageResource(R.mipmap.less);
                }else{
                    holder.linearLayoutDetails.setVisibility(View.GONE);
                    holder.imageViewExpand.setImageResource(R.mipmap.more);
                }

                    String idMovilResumen = items.get(position).getId();
                    Cursor cursor = null;
                    try {
                        // The summary is read again on every bind, so a summary written by
                        // makeRequest appears at the next notifyDataSetChanged.
                        cursor = db.obtenerResumenDia(items.get(position).getId());
                        if (cursor.moveToFirst()) {
                            // Same status rule as the click handler: "1" shows columns 0 to 5, any
                            // other value shows an error.
                            if (cursor.getString(6).equals("1") ) {
                                holder.llLoadingFrame.setVisibility(View.GONE);
                                holder.tvMaximaVelocidadResult.setText(cursor.getString(0));
                                holder.tvDistanciaTotalResult.setText(cursor.getString(1));
                                holder.tvTiempoRecorridoProduccionResult.setText(cursor.getString(2));
                                holder.tvTiempoDetenidoProduccionResult.setText(cursor.getString(3));
                                holder.tvTiempoProduccionResult.setText(cursor.getString(4));
                                holder.tvRalentiResult.setText(cursor.getString(5));
                            }else{
                                String respuesta = cursor.getString(6);
                                if (respuesta.equals("-400")){
                                    holder.notificacion_error_conexion_texto.setText(getString(R.string.error_conexion_sofisticado2));
                                }else {
                                    holder.notificacion_error_conexion_texto.setText("ERROR: " + respuesta);
                                }
                                holder.progressbar_rd.setVisibility(View.GONE);
                                holder.notificacion_error_conexion.setVisibility(View.VISIBLE);
                                holder.llLoadingFrame.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // No summary row yet, so the loading frame is shown.
                            holder.llLoadingFrame.setVisibility(View.VISIBLE);
                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                String nombre = items.get(position).getNombre();
                holder.tv_alias.setText(nombre);
                String location = items.get(position).getLocation();
                // Both a real null and the text "null" show the no-address placeholder.
                if (location == null || location.equals("null") || location.equals("null")){
                    location = getText(R.string.str_sin_direccion).toString();
                }
                holder.tv_location.setText(location);
                String fechaGPS = items.get(position).getDategps();
                holder.tv_dategps.setText(fechaGPS);
                String avatar_sf = items.get(position).getAvatar();
                // The last four characters are dropped to turn a file name into a resource name:
                // "truck.png" becomes "truck". Values shorter than four characters are treated as
                // absent.
                avatar_sf = (avatar_sf == null || avatar_sf.length() < 4) ? null : avatar_sf.substring(0, avatar_sf.length()-4);
                // Absent avatars use the "car" drawable.
                if (avatar_sf == null){
                    int resId = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
                    Drawable imagebmp = getResources().getDrawable(resId);
                    holder.iv_icon_movil.setImageDrawable(imagebmp);
                }else{
                    // getIdentifier returns 0 when no drawable has that name, and then the icon is
                    // left unchanged.
                    int resId = getActivity().getResources().getIdentifier(avatar_sf, "drawable", getActivity().getPackageName());
                    if (resId !=0){
                        Drawable imagebmp = getResources().getDrawable(resId);
                        holder.iv_icon_movil.setImageDrawable(imagebmp);
                    }
                }

                holder.fechagps.setText(fechaGPS);
                holder.fechaservervalue.setText(items.get(position).getDateserver());
                holder.placavalue.setText(items.get(position).getPlaca());
                holder.eventovalue.setText(items.get(position).getEstado());
                // The speed is shown with the km/h unit string appended.
                holder.velocidadvalue.setText(items.get(position).getSpeed()+ " " + getString(R.string.medida_dis_km_h));
                holder.subflota_value.setText(items.get(position).getSubfleetName());
                // "0" is the value the code treats as no driver assigned.
                if (!items.get(position).getNomMotorista().equals("0")){
                    holder.motoristavalue.setText(items.get(position).getNomMotorista());
                }else{
                    holder.motoristavalue.setText(getString(R.string.motoriast_no_asignado));
                }
                final String sensoresTEMP = items.get(position).getSensores_temperatura();

                // "NULL", "0" and "null" mean no temperature sensors, so the sensors row is
                // hidden.
                if ( sensoresTEMP.equals("NULL") || sensoresTEMP.equals("0") || sensoresTEMP.equals("null")){
                    holder.tableRowTituloSensoresTemp.setVisibility(View.GONE);
                }
                // The listener opens the sensors web view for the vehicle at the position bound
                // here.
                holder.tableRowTituloSensoresTemp.setOnClickListener(v -> {
                    Intent page = new Intent(getActivity(), SensoresTemperaturaWebView.class);
                    page.putExtra("idMovil", items.get(position).getId());
                    startActivity(page);
                });
            }catch(Exception e){
                e.printStackTrace(new PrintWriter(errors));
                Toast.makeText(ctx, "No se ha podido cargar la información del móvil:" + items.get(position).getNombre() + " .Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
            }

        }
        @Override
        public int getItemCount() {
            if (items != null)
                return items.size();
            return 0;
        }
        /**
         * The whole list is redrawn after each append.
         */
        public void addItem(Movil movil) {
            if (items != null) {
                items.add(movil);
                notifyDataSetChanged();
            }
        }
        /**
         * Copies the reply into the row at editedPosition instead of looking the row up by id. The
         * expansion flag, subfleet name and device type of that row are left as they were.
         */
        public void editItem(Movil movil) {
            if (items != null) {
                items.get(editedPosition).setId(movil.getId());
                items.get(editedPosition).setDategps(movil.getDategps());
                items.get(editedPosition).setLocation(movil.getLocation());
                items.get(editedPosition).setEstado(movil.getEstado());
                items.get(editedPosition).setSpeed(movil.getSpeed());
                items.get(editedPosition).setLongitude(movil.getLongitude());
                items.get(editedPosition).setLatitude(movil.getLatitude());
                items.get(editedPosition).setDateserver(movil.getDateserver());
                items.get(editedPosition).setImagen(movil.getImagen());
                items.get(editedPosition).setTelCabina(movil.getTelCabina());
                items.get(editedPosition).setMotoristaid(movil.getMotoristaid());
                items.get(editedPosition).setNomMotorista(movil.getNomMotorista());
                items.get(editedPosition).setTelMotorista(movil.getTelMotorista());
                items.get(editedPosition).setSubfleetid(movil.getSubfleetid());
                items.get(editedPosition).setSensores_temperatura(movil.getSensores_temperatura());
                items.get(editedPosition).setNombre(movil.getNombre());
                items.get(editedPosition).setAvatar(movil.getAvatar());
                items.get(editedPosition).setPlaca(movil.getPlaca());
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Two endpoints are tried in order; makeRequest moves to the second only when the first
     * reports a Volley error.
     */
    public void obtnerResumenDia(String idMovil) {
        String urlContestadas = "https://primary.example/wsapimobilecore/mobilerequest?mobileid=";
        String urlContestadas2 = "https://secondary.example/wsapimobilecore/mobilerequest?mobileid=";
        String[] urls = {urlContestadas, urlContestadas2};
        makeRequest(idMovil, urls, 0);
    }

    /**
     * Requests one vehicle's day summary from urls[index] and writes the outcome through
     * insertarResumenDia for MyAdapter to show. On a Volley error it retries with the next URL,
     * and once index passes the end it shows an error toast and stops. For example, with two URLs
     * an error on index 0 tries index 1, and an error there calls this with index 2, which ends
     * the chain.
     */
    private void makeRequest(String id, String[] urls, int index) {
        // End of the fallback chain: every URL failed.
        if (index >= urls.length) {
            Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt" , Toast.LENGTH_LONG).show();
            if (DialogoProgreso !=null){
                DialogoProgreso.dismiss();
            }
            return;
        }
        // The vehicle id and the platform number are appended as query values.
        String urlEnviarMOT = urls[index] + id + "&plataforma=" + plataforma;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlEnviarMOT,
                null, response -> {
            try {
                JSONObject obj = new JSONObject(String.valueOf(response));
                String Resultado = obj.getString("Result");
                // A reply with separators holds one summary per row after the first "¥". Fields
                // are separated by "¤", and field 1 is not used.
                if (Resultado.contains("¥")) {
                    String[] arrayResultadoContestadas = Resultado.split("¥");
                    for (int rowResult = 1; rowResult < arrayResultadoContestadas.length; rowResult++) {
                        ResultResumenDia = arrayResultadoContestadas[rowResult];
                        String[] listaResultadosResumenDia = ResultResumenDia.split("¤");
                        // For "H¥80¤x¤12.5¤a¤b¤c¤d" the maximum is "80", the distance "12.5", and
                        // the four times are a, b, c and d.
                        String maximaVelocidad = listaResultadosResumenDia[0];
                        String distanciaTotal = listaResultadosResumenDia[2];
                        String tiempoTotalProduccion = listaResultadosResumenDia[3];
                        String tiempoTotalDetenido = listaResultadosResumenDia[4];
                        String tiempoTotalMotorApagado = listaResultadosResumenDia[5];
                        String tiempoTotalRalenti = listaResultadosResumenDia[6];
                        // Status "1" marks a good summary; onBindViewHolder checks that value.
                        db.insertarResumenDia(id, String.valueOf(1), maximaVelocidad, distanciaTotal, tiempoTotalProduccion, tiempoTotalDetenido, tiempoTotalMotorApagado, tiempoTotalRalenti);
                        if ( getContext() !=null){
                            // Redrawing the list makes onBindViewHolder read the row just written.
                            if (mAdapter !=null){
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // "-400" is written as the status with zero values so the row shows the
                    // connection message.
                    if (Resultado.equals("-400")) {
                        if (getContext() !=null) {
                            db.insertarResumenDia(id, String.valueOf(-400), "0", "0", "0", "0", "0", "0");
                        }
                    }else if (getContext() !=null) {
                        // Any other reply text is written as the status, and the row shows it
                        // after "ERROR: ".
                        db.insertarResumenDia(id, Resultado, "0", "0", "0", "0", "0", "0");
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is printed and logged, and no summary is written, so the row
                // keeps its loading frame.
                e.printStackTrace();
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
            }
        }, error -> {
            // Si hubo un error, intentar con la siguiente URL
            makeRequest(id, urls, index + 1);
        });
        // Each attempt creates its own request queue.
        Volley.newRequestQueue(getContext()).add(jsonRequest);
    }

    /**
     * Fetches a day summary over SOAP through WebServiceApp and writes it with the same status
     * rules as makeRequest. setIdMovil must be called before execute.
     */
    private class AsyncCallWSApp extends AsyncTask<String, Void, Void> {
        String strResultado = "";
        Boolean errorDoInBg = false;
        String idMovil = "";
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(String... params) {
            // Copied into a local variable for the background call.
            String idMovil = this.idMovil;
            try{

            // The SOAP method, action and result property names depend on the platform: 1, 2, or
            // any other value.
            if (plataforma == 1){
                NameSapace = "getResumenDia_BlueFenyx";
                SoapAction = "http://tempuri.org/getResumenDia_BlueFenyx";
                property = "getResumenDia_BlueFenyxResult";
            }else if (plataforma == 2){
                NameSapace = "getResumenDia_PuntoCiudadano";
                SoapAction = "http://tempuri.org/getResumenDia_PuntoCiudadano";
                property = "getResumenDia_PuntoCiudadanoResult";
            }else{
                NameSapace = "getResumenDia";
                SoapAction = "http://tempuri.org/getResumenDia";
                property = "getResumenDiaResult";
            }
            strResultado = WebServiceApp.obtenerResumenDia(idMovil, "" , "https://203.0.113.10/Service.asmx", NameSapace, SoapAction, property);

            } catch (Exception e) {
                errorDoInBg = true;
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try{
                // The result is parsed only when the background call did not throw.
                if (errorDoInBg == false){
                    if (strResultado.contains("¥")){
                        if ( getContext() !=null){
                            String[] ResultadopassApp= strResultado.split("¥");
                            // Rows follow the first "¥" and fields are separated by "¤"; field 1
                            // is skipped, as in makeRequest.
                            for (int rowResultadopassApp = 1; rowResultadopassApp < ResultadopassApp.length; rowResultadopassApp++){

                                String row = ResultadopassApp[rowResultadopassApp];
                                String[] listaResultadosResumenDia = row.split("¤");
                                String maximaVelocidad = listaResultadosResumenDia[0];
                                String distanciaTotal = listaResultadosResumenDia[2];
                                String tiempoTotalProduccion = listaResultadosResumenDia[3];
                                String tiempoTotalDetenido = listaResultadosResumenDia[4];
                                String tiempoTotalMotorApagado = listaResultadosResumenDia[5];
                                String tiempoTotalRalenti = listaResultadosResumenDia[6];
                                db.insertarResumenDia(idMovil, String.valueOf(1), maximaVelocidad, distanciaTotal, tiempoTotalProduccion, tiempoTotalDetenido, tiempoTotalMotorApagado, tiempoTotalRalenti);
                                if ( getContext() !=null){
                                    if (mAdapter !=null){
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                    }else if (strResultado.equals("-400")){
                        // "-400" is written as the status so the row shows the connection message.
                        if ( getContext() !=null){
                            db.insertarResumenDia(idMovil, String.valueOf(-400), "0", "0", "0", "0", "0", "0");
                        }

                    }
                    else{
                        // Any other text is written as the status and shown after "ERROR: ".
                        if ( getContext() !=null){
                            db.insertarResumenDia(idMovil, strResultado, "0", "0", "0", "0", "0", "0");
                        }

                    }
                }else{
                    // A background failure is written as a status message so that the row shows
                    // it.
                    if ( getContext() !=null){
                        db.insertarResumenDia(idMovil, "No se puede establecer comunicacion con el servicio Web." ,"0", "0", "0", "0", "0", "0");
                    }

                }
            }catch(Exception e){
                // Errors while parsing are also written as a status message, and only while the
                // fragment still has a context.
                if ( getContext() !=null){
                    e.printStackTrace(new PrintWriter(errors));
                    db.insertarResumenDia(idMovil, "Lo sentimos ha ocurrido un error al consultar los datos del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt","0", "0", "0", "0", "0", "0");
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                }
            }
        }
        public String getIdMovil() {
            return idMovil;
        }
        public void setIdMovil(String idMovil) {
            this.idMovil = idMovil;
        }
    }

    /**
     * Puts a vehicle icon on an image view: the default "car" drawable for missing names or names
     * outside the images folder, the cached file when it exists, otherwise a download started
     * through DownLoadImage when online.
     */
    public void cargar_logo(String logo, ImageView iv_Imagen){
        try{
            // A usable name is not null, is not "null", "NULL" or "0", and contains a dot.
            if ( logo !=null && !logo.equals("null") && !logo.equals("NULL") && !logo.equals("0")  && logo != "" && logo != " " && logo.indexOf(".") !=-1){

                // Icons are cached in the SMS/Recursos/Imagenes folder under external storage.
                File carpetaImagenes = new File(Environment.getExternalStorageDirectory().getPath()+"/SMS/Recursos/Imagenes");
                File file_imagen = new File(carpetaImagenes, logo);
                if (!estaEnCarpeta(carpetaImagenes, file_imagen)){ // Si el nombre no corresponde a un archivo de la carpeta de imagenes, se visualiza el icono por defecto.
                    int resId = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
                    iv_Imagen.setImageDrawable(getResources().getDrawable(resId));
                }else if(file_imagen.exists() ==true){ // Si existe previamente la imagen, entonces se asigna al ImageView.
                    // A cached file is decoded and shown directly.
                    Bitmap bitmap = BitmapFactory.decodeFile(file_imagen.getAbsolutePath());
                    iv_Imagen.setImageBitmap(bitmap);
                }else{
                    if (  funciones.isConnectedToInternet(getContext())){
                        // The fragment registers itself as the task's result listener, and the
                        // server file has the same name as the local one.
                        DownLoadImage downLoadImage = new DownLoadImage(getContext());
                        downLoadImage.setOnResultsListener(this);
                        downLoadImage.execute("https://203.0.113.10/Fleets/imagenes/mapIcons/" + logo, logo);
                    }else { // Si no hay internet, entonces se visualiza el icono por defecto.
                            int resId = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
                        iv_Imagen.setImageDrawable(getResources().getDrawable(resId));
                    }
                }
            }else{ // Si el string "imagen" del vehiculo es vacio o nulo.
                    int resId = getActivity().getResources().getIdentifier("car", "drawable", getActivity().getPackageName());
                iv_Imagen.setImageDrawable(getResources().getDrawable(resId));
            }
        }catch (Exception e){
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }
    /**
     * Compares canonical paths so that names containing ".." or absolute paths are resolved before
     * the check. The separator added to the base stops a sibling folder such as "Imagenes2" from
     * matching "Imagenes".
     */
    private static boolean estaEnCarpeta(File carpeta, File archivo) throws IOException {
        String base = carpeta.getCanonicalPath() + File.separator;
        return archivo.getCanonicalPath().startsWith(base);
    }

    /**
     * Result callback from DownLoadImage; it does nothing with the bitmap.
     */
    @Override
    public void onResultsSucceeded(Bitmap result) {
    }

    /**
     * Shows the per-vehicle actions popup and remembers the vehicle and device type for command
     * sending. The command branch fills up to six quick buttons and the extra-commands spinner,
     * then reveals the card.
     */
    private void showFilterPopup(View v, final Movil movilSeleccionado) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_acciones, popup.getMenu());
        Menu popupMenu = popup.getMenu();
        // The driver values are captured once, so the actions use the values from when the popup
        // opened.
        final String nomMotorista = movilSeleccionado.getNomMotorista();
        final String telMotorista = movilSeleccionado.getTelMotorista();
        String devicetypeid = movilSeleccionado.getDevicetypeid();
        // Kept in a field because enviar_comando and the card's send button run after the popup
        // closes.
        DeviceTypeId = movilSeleccionado.getDevicetypeid();
        movilComandoIndividual = movilSeleccionado.getId();
        // "0" in either the name or the phone means no driver, so calling is disabled.
        if ( nomMotorista.equals("0")){
            popupMenu.findItem(R.id.accion_llamar_motorista).setEnabled(false);
        }
        if ( telMotorista.equals("0")){
            popupMenu.findItem(R.id.accion_llamar_motorista).setEnabled(false);
        }
        final String deviceTypeId = devicetypeid;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Opens the dialer with the driver's number, or shows a toast when it is
                    // empty.
                    case R.id.accion_llamar_motorista:
                        try{
                            String telefono = telMotorista;
                            if ( telefono !=null && !telefono.equals("") ){
                                dialPhoneNumber(telMotorista);
                            }else{
                                Toast.makeText(getContext(), "Motorista no tiene número telefónico", Toast.LENGTH_LONG).show();
                            }
                        }catch(Exception e){
                            e.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar llamar al motorista. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                        }
                        return true;
                    // The driver dialog opens with empty fields when the stored value is "0".
                    case R.id.accion_asignar_motorista:
                        String nomMotoristaActual = movilSeleccionado.getNomMotorista();
                        String telMotoristaActual = movilSeleccionado.getTelMotorista();
                        nomMotoristaActual = nomMotoristaActual.equals("0") ? "" : nomMotoristaActual; // Sino tiene un motorista asignado, se deja vacio.
                        telMotoristaActual = telMotoristaActual.equals("0") ? "" : telMotoristaActual; // Sino tiene un motorista asignado, se deja vacio.
                        admonMotorista(nomMotoristaActual, telMotoristaActual, movilSeleccionado.getId(), movilSeleccionado.getMotoristaid(), movilSeleccionado.getNombre());
                        return true;
                    case R.id.accion_enviar_comando:
                        try{
                            // The extra-commands row starts hidden and is shown only when six or
                            // more commands exist.
                            ll_mas_comandos.setVisibility(View.GONE);
                            // Rebuilt each time so the spinner query excludes only this vehicle's
                            // quick commands.
                            comandosPrioritarios = new ArrayList<>();
                            // Reveal origin: x is the sum of the card's left and right edges, y is
                            // its top edge, and the radius is the larger of width and height.
                            cx = mRevealView.getLeft() + mRevealView.getRight();
                            cy = mRevealView.getTop();
                            radius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());
                            DeviceType = deviceTypeId;
                            // A null second argument asks for all commands of this device type.
                            cursor = db.obtenerComandosPorEquipo(deviceTypeId, null);
                            final int nComandos = cursor.getCount();
                            // Hides the quick buttons past the command count. For example, 3
                            // commands hide buttons 4 to 6, and 6 or more show every button plus
                            // the extra-commands row.
                            if (nComandos < 6){
                                if (nComandos < 5){
                                    if (nComandos < 4){
                                        if (nComandos < 3){
                                            if (nComandos < 2){
                                                if (nComandos < 1){
                                                    ll_comando1.setVisibility(View.GONE);
                                                    ll_comando2.setVisibility(View.GONE);
                                                    ll_comando3.setVisibility(View.GONE);
                                                    ll_comando4.setVisibility(View.GONE);
                                                    ll_comando5.setVisibility(View.GONE);
                                                    ll_comando6.setVisibility(View.GONE);
                                                    Toast.makeText(getContext(), getString(R.string.aviso_sin_comandos), Toast.LENGTH_LONG).show();
                                                    // With no commands every button is hidden and the
                                                    // card is not opened.
                                                    return true;
                                                }else{
                                                    ll_comando2.setVisibility(View.GONE);
                                                    ll_comando3.setVisibility(View.GONE);
                                                    ll_comando4.setVisibility(View.GONE);
                                                    ll_comando5.setVisibility(View.GONE);
                                                    ll_comando6.setVisibility(View.GONE);
                                                }
                                            }else{
                                                ll_comando3.setVisibility(View.GONE);
                                                ll_comando4.setVisibility(View.GONE);
                                                ll_comando5.setVisibility(View.GONE);
                                                ll_comando6.setVisibility(View.GONE);
                                            }
                                        }else{
                                            ll_comando4.setVisibility(View.GONE);
                                            ll_comando5.setVisibility(View.GONE);
                                            ll_comando6.setVisibility(View.GONE);
                                        }
                                    }else{
                                        ll_comando5.setVisibility(View.GONE);
                                        ll_comando6.setVisibility(View.GONE);
                                    }
                                }else{
                                    ll_comando6.setVisibility(View.GONE);
                                }
                            }else{
                                ll_mas_comandos.setVisibility(View.VISIBLE);
                            }
                            // The first six rows fill buttons 1 to 6 in order; later rows match no
                            // case and are left to the spinner.
                            if (cursor.moveToFirst()) {
                                int contador = 1;
                                do {
                                    String nombreComando = cursor.getString(1);
                                    String idComando = cursor.getString(0);
                                    // Each case records the id before calling setImagenComando,
                                    // because an unknown id makes that method remove the last
                                    // recorded entry.
                                    switch (contador){
                                        case 1:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando1, tv_comando1, iv_comando1_fondo, ll_comando1);
                                            // The tag carries the command id to
                                            // enviar_comando_individual.
                                            ll_comando1.setTag(idComando);
                                            break;
                                        case 2:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando2, tv_comando2, iv_comando2_fondo, ll_comando2);
                                            ll_comando2.setTag(idComando);
                                            break;
                                        case 3:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando3, tv_comando3, iv_comando3_fondo, ll_comando3);
                                            ll_comando3.setTag(idComando);
                                            break;
                                        case 4:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando4, tv_comando4, iv_comando4_fondo, ll_comando4);
                                            ll_comando4.setTag(idComando);
                                            break;
                                        case 5:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando5, tv_comando5, iv_comando5_fondo, ll_comando5);
                                            ll_comando5.setTag(idComando);
                                            break;
                                        case 6:
                                            comandosPrioritarios.add(idComando);
                                            setImagenComando(idComando, iv_comando6, tv_comando6, iv_comando6_fondo, ll_comando6);
                                            ll_comando6.setTag(idComando);
                                            break;
                                    }
                                    contador++;
                                }while (cursor.moveToNext());
                            }
                            // The ids already on buttons are passed to this query to fill the
                            // extra-commands spinner.
                            cursor = db.obtenerComandosPorEquipo(deviceTypeId, comandosPrioritarios);
                            SimpleCursorAdapter cursorAdapter  = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, cursor, new String[]{"name"}, new int[]{android.R.id.text1});
                            cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spi_mas_comandos.setAdapter(cursorAdapter);
                            // The popup was just closed, so hidden is true and this call reveals
                            // the card.
                            toggleEnviarComandosCard();
                        }catch (Exception e){
                            e.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar acceder al módulo de envío de comandos.. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                        }
                        return true;
                    case R.id.accion_llamar_cabina:
                        try{
                            String telefono = movilSeleccionado.getTelCabina();
                            // "0", an empty value or null means the vehicle has no cabin line.
                            if ( telefono !=null && !telefono.equals("0") && !telefono.equals("") ){
                                dialPhoneNumber(telefono);
                            }else{
                                Toast.makeText(getContext(), "Vehículo no posee accesorio de escucha en cabina. Solicítelo al PBX (555) 0100-2000", Toast.LENGTH_LONG).show();
                            }
                        }catch(Exception e){
                            e.printStackTrace(new PrintWriter(errors));
                            Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al intentar llamar al motorista. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
                        }
                        return true;
                    // Unknown items are not consumed.
                    default:
                        return false;
                }
            }
        });

        // Forzar que el popup muestre los iconos de las opciones.
        try {
            // PopupMenu has no public way to show icons, so its private "mPopup" helper is found
            // by reflection and setForceShowIcon(true) is invoked on it.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // If the field or method is missing, the popup is shown without icons.
            e.printStackTrace();
        }
        popup.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. The
     * intent is started only when some activity can handle it.
     */
    public void dialPhoneNumber(String telefono) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + telefono));
        // Without a dialer app, resolveActivity returns null and nothing happens.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    /**
     * Opens the send-command dialog. Tab 0 lists the selected vehicles, all ticked at first, above
     * a command spinner; tab 1 shows the stored replies for sent commands. The positive button
     * sends the command to the ticked vehicles on tab 0 and refreshes the replies on tab 1.
     */
    public void enviar_comando(){
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View promptView = layoutInflater.inflate(R.layout.dialogo_enviar_comando, null);
            TabHost.TabSpec PrimerTab, SegundoTab;
            // The dialog always opens on the vehicles tab.
            selectedTab = 0;
            // Replies from a previous dialog are cleared, so tab 1 starts empty.
            db.deleteMsgOutIP();
            // Makes the next MyAdapterEnvioComandos tick every vehicle.
            primeraCarga = true;
            final TabHost tabHost = (TabHost)promptView.findViewById(R.id.tabHost);
            tabHost.setup();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(promptView);
            lblResultsEnviarComando = (TextView) promptView.findViewById(R.id.lblResults5);
            final Spinner spinner_device = (Spinner)promptView.findViewById(R.id.spiComando);
            final LinearLayout tab0 = (LinearLayout) promptView.findViewById(R.id.tab1);
            final LinearLayout tab1 = (LinearLayout) promptView.findViewById(R.id.tab2);
            edConfirmarContrasenna =(EditText)promptView.findViewById(R.id.edConfirmarContrasenna);
            llCampoClave =(LinearLayout) promptView.findViewById(R.id.llCampoClave);
            // The password field appears only after the shutdown command is chosen.
            llCampoClave.setVisibility(View.GONE);
            cursor = db.obtenerComandosPorEquipo(this.DeviceType,null);
            SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, cursor, new String[] { "name" },new int[] { android.R.id.text1 });
            cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_device.setAdapter(cursorAdapter);
            // Enables sending only when a real command is chosen and at least one vehicle is
            // ticked. It also shows the password field for the shutdown command.
            spinner_device.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
                {
                    Cursor cursor = (Cursor)spinner_device.getSelectedItem();
                    int numeroComandos = cursor.getCount();
                    // The spinner's cursor is positioned on the selected row, so "_id" is the
                    // command id.
                    comandoSelected = cursor.getString(cursor.getColumnIndex("_id"));

                    // Si el comando es de apagado, se muestra el campo para confirmar la contraseña.
                    if ( !comandoSelected.equals("-1")){
                        // With no ticked vehicles the button keeps its current state.
                        if (!preMovilesSeleccionados.isEmpty()) {
                            buttonPositive.setEnabled(true);
                        }
                        if (comandoSelected.equals(COMANDO_APAGADO)) {
                            llCampoClave.setVisibility(View.VISIBLE);
                        } else {
                            llCampoClave.setVisibility(View.GONE);
                        }
                    }else{
                        // The "-1" entry can never be sent.
                        buttonPositive.setEnabled(false);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // This second adapter replaces the first, so the spinner lists the commands for
            // Devicetypeid, the device type of the last vehicle read back by obtnerVehiculos or
            // AsyncCallActualizar.
            cursor = db.obtenerComandosPorEquipos(Devicetypeid,null);
            SimpleCursorAdapter cursorAdapter2 = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, cursor, new String[] { "name" },new int[] { android.R.id.text1 });
            cursorAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_device.setAdapter(cursorAdapter2);
            // Initialises comandoSelected from the spinner's first selection.
            Cursor selectedItem = (Cursor)spinner_device.getSelectedItem();
            comandoSelected = selectedItem.getString(selectedItem.getColumnIndex("_id"));
            // A null positive listener lets onShow attach its own handler, so a wrong password or
            // missing connection does not close the dialog.
            builder.setCancelable(false)
                    .setTitle(R.string.strTitleEnvioComando)
                    .setPositiveButton(getResources().getText(R.string.dialogo_boton_enviar),  null)
                    .setNegativeButton(getResources().getText(R.string.dialogo_boton_cancelar),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    // The button handler checks the password for the shutdown command, then the
                    // connection, then sends on tab 0 or refreshes replies on tab 1.
                    Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Si el comando es de apagado, se valida la contraseña antes de enviarlo.
                                if (comandoSelected.equals(COMANDO_APAGADO) && !edConfirmarContrasenna.getText().toString().equals(password)) {
                                    Toast.makeText(getContext(), getString(R.string.aviso_clave_incorrrecta), Toast.LENGTH_LONG).show();
                                } else {
                                    // Offline, nothing is sent and a toast is shown.
                                    if ( funciones.isConnectedToInternet(getContext())){
                                        // Tab 0 sends the selected command; tab 1 downloads the
                                        // replies.
                                        if ( selectedTab == 0){
                                            String data = "";
                                            for (int i = 0; i < preMovilesSeleccionados.size(); i++) { // For para obtener todos los IDs de los moviles seleccionados.
                                                String idMovil = preMovilesSeleccionados.get(i).getId();
                                                String nombreMovil = preMovilesSeleccionados.get(i).getNombre();
                                                data = data + idMovil + ",";
                                            }
                                            // Drops the trailing comma: ticked vehicles 12 and 40
                                            // give "12,40".
                                            String result = data.substring(0, data.length() - 1);
                                            String vMovil = result;
                                            String comando = comandoSelected;
                                            String parametro = "";
                                            // The parameter is always empty for commands sent from
                                            // this dialog.
                                            obtnerEnviarComando(vMovil,comando,parametro);
                                        }else{
                                            // The same comma list is built for the replies query,
                                            // and the trailing comma is dropped only when the list
                                            // is not empty.
                                            String idsMoviles = "";
                                            for (int i = 0; i < preMovilesSeleccionados.size(); i++) { // For para obtener todos los IDs de los moviles seleccionados.
                                                String idMovil = preMovilesSeleccionados.get(i).getId();
                                                String nombreMovil = preMovilesSeleccionados.get(i).getNombre();
                                                idsMoviles = idsMoviles + idMovil + ",";
                                            }
                                            String idsMovilesWS = idsMoviles;
                                            if (idsMovilesWS.length() != 0) {
                                                String idsMovilesWSAux = idsMovilesWS.substring(0, idsMovilesWS.length() - 1);
                                                idsMovilesWS = idsMovilesWSAux;
                                            }
                                            // On success this also rebuilds tab 1's list.
                                            ObtenerComandosEnviados(idsMovilesWS);
                                        }

                                    }else{
                                        Toast.makeText(getContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
                                    }
                                }
                        }
                    });
                }
            });

            // getButton returns the button only after the dialog has been shown, so buttonPositive
            // is read after this call.
            dialog.show();
            // Sending starts disabled until the spinner listener sees a command and vehicles are
            // ticked.
            buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setEnabled(false);
            PrimerTab = tabHost.newTabSpec("spec1");
            PrimerTab.setContent(R.id.tab1);
            PrimerTab.setIndicator(getString(R.string.tab_vehiculos));
            tabHost.addTab(PrimerTab);
            SegundoTab = tabHost.newTabSpec("spec2");
            SegundoTab.setContent(R.id.tab2);
            SegundoTab.setIndicator(getString(R.string.tab_respuesta));
            tabHost.addTab(SegundoTab);
            // A single RecyclerView is moved into the visible tab's container on each switch. Tab
            // 0 re-queries the vehicles and restores the saved button state; tab 1 shows the
            // stored replies and always enables the button for refreshing.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Saved so the positive button's handler and specify_adapter_asignar know
                    // which tab is shown.
                    selectedTab = tabHost.getCurrentTab();
                    if (selectedTab == 0) {
                        // Elimina el RecyclerView del layout anterior, si existe
                        tab1.removeView(mRecyclerViewEnviarComando);

                        // Agrega el RecyclerView al layout del tab actual
                        tab0.addView(mRecyclerViewEnviarComando);
                        // lista_moviles_comando must run before specify_adapter_asignar because it
                        // sets the cursor that method reads.
                        lista_moviles_comando();
                        specify_adapter_asignar();
                        // Cambia el texto del botón
                        buttonPositive.setText(getString(R.string.dialogo_boton_enviar));
                        // Restores the enabled state saved when leaving tab 0.
                        buttonPositive.setEnabled(saveStateButtonP);
                    }
                    // The replies tab reads from obtenerMsgOutIP, which ObtenerComandosEnviados
                    // fills.
                    if (selectedTab == 1) {
                        // Elimina el RecyclerView del layout anterior, si existe
                        tab0.removeView(mRecyclerViewEnviarComando);
                        // Agrega el RecyclerView al layout del tab actual
                        tab1.addView(mRecyclerViewEnviarComando);
                        // Aplica las modificaciones al RecyclerView, como establecer el adaptador
                        cursor = db.obtenerMsgOutIP();
                        // With selectedTab 1, this builds a MyAdapterObtenerComandosEnviados over
                        // the replies cursor.
                        specify_adapter_asignar();
                        // Cambia el texto del botón
                        saveStateButtonP = buttonPositive.isEnabled();
                        buttonPositive.setText(getString(R.string.dialogo_boton_actualizar));
                        // Refreshing the replies is always allowed, so the button is enabled and
                        // labelled for updating.
                        buttonPositive.setEnabled(true);
                    }
                }
            });

            // The list is set up after the listeners above; they run only on later tab switches.
            mRecyclerViewEnviarComando = (RecyclerView) promptView.findViewById(R.id.rv_disponibles);
            mRecyclerViewEnviarComando.addItemDecoration(
                    new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
            mLayoutManagerEnviarComando = new LinearLayoutManager(getActivity());
            mRecyclerViewEnviarComando.setLayoutManager(mLayoutManagerEnviarComando);
            lblResultsEnviarComando = (TextView) promptView.findViewById(R.id.lblResults5);

            // Uso el objeto cursor.
            lista_moviles_comando();
            // The initial fill uses the same order as a switch back to tab 0: query first, then
            // adapter.
            specify_adapter_asignar();

        }catch(Exception e){
            // Any failure while building the dialog is reported as the vehicle having no commands.
            e.printStackTrace(new PrintWriter(errors));
            Toast.makeText(getContext(), "El vehículo no tiene ningún comando asociado", Toast.LENGTH_LONG).show();
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
        }
    }

    /**
     * Shows one sent command's reply per row straight from the cursor it wraps.
     */
    public class MyAdapterObtenerComandosEnviados extends RecyclerView.Adapter<MyAdapterObtenerComandosEnviados.ViewHolder> {
        /**
         * The adapter does not close the cursor; specify_adapter_asignar replaces the adapter with
         * a new cursor on each refresh.
         */
        private final Cursor items;
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView tv_mobile;
            public TextView tv_estado;
            public TextView tv_ultima_fecha_gps;
            public TextView tv_respuesta;
            public TextView tv_comando;
            public TextView tv_protocolo;
            public ViewHolder(View itemView) {
                super(itemView);
                tv_mobile = (TextView) itemView.findViewById(R.id.tv_mobile);
                tv_comando= (TextView) itemView.findViewById(R.id.tv_comando);
                tv_estado = (TextView) itemView.findViewById(R.id.tv_estado);
                tv_protocolo = (TextView) itemView.findViewById(R.id.tv_protocolo);
                tv_ultima_fecha_gps = (TextView) itemView.findViewById(R.id.tv_ultima_fecha_gps);
                tv_respuesta = (TextView) itemView.findViewById(R.id.tv_respuesta);
            }
            /**
             * The row click only reads the position.
             */
            @Override
            public void onClick(View v) {
                int selectedPosition = getAdapterPosition();
            }
        }
        public MyAdapterObtenerComandosEnviados(Cursor items) {
            this.items = items;
        }
        /**
         * Returns -1 when the cursor is null or cannot move to the position.
         */
        private int obtenerIdMovil(int selectedPosition) {
            int idMovil=-1;
            if (items != null && items.moveToPosition(selectedPosition))
                idMovil=items.getInt(Cursor_Comandos_Enviados.MOBILE);
            return idMovil;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_comandos_enviados, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }
        /**
         * Binds the vehicle, command, status, protocol, reformatted GPS date and reply from the
         * row at position.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            getCursor().moveToPosition(position); // Mueve el cursor a cada item del listview
            String idMovil = getCursor().getString(Cursor_Comandos_Enviados.MOBILE);
            holder.tv_mobile.setText(idMovil);
            String comando = getCursor().getString(Cursor_Comandos_Enviados.COMANDO);
            holder.tv_comando.setText(comando);
            String estado = getCursor().getString(Cursor_Comandos_Enviados.ESTADO);
            holder.tv_estado.setText(estado);
            String protocolo = getCursor().getString(Cursor_Comandos_Enviados.PROTOCOLO);
            holder.tv_protocolo.setText(protocolo);
            String fecha = getCursor().getString(Cursor_Comandos_Enviados.ULTIMA_FECHA_GPS);
            // Every "." is removed before parsing.
            fecha=fecha.replace(".","");
            String timeDateString = "";
            // Input pattern year-month-day with 24-hour time; the output is day/month/year with
            // 12-hour time and an AM/PM marker.
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat destinationFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
            try {
                // A date that does not match the pattern leaves the field blank, and the error is
                // logged and shown.
                Date date = sourceFormat.parse(fecha);
                timeDateString = destinationFormat.format(date);
            } catch (Exception e) {
                // The stored trace and the log message both name a different class and method than
                // this one.
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog("Error en EstadoActualMapaFragment-crearReporteTop() a la hora de parsear la fecha : " + e, "mkontrol_log.txt", getActivity());
                Toast.makeText(getContext(), "Lo sentimos a ocurrido un error al mostrar el reporte del móvil. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
            holder.tv_ultima_fecha_gps.setText(timeDateString);
            String respuesta = getCursor().getString(Cursor_Comandos_Enviados.RESPUESTA);
            holder.tv_respuesta.setText(respuesta);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.getCount();
            }
            return 0;
        }
        public Cursor getCursor(){
            return items;
        }

    }

    /**
     * Lists the selected vehicles with a checkbox each and keeps preMovilesSeleccionados and
     * itemToggled in step with the ticks. Building it with primeraCarga true ticks every row.
     */
    public class MyAdapterEnvioComandos extends RecyclerView.Adapter<MyAdapterEnvioComandos.ViewHolder> {
        private final Cursor items;
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView tvCar;
            public CheckBox cbCar;
            public ViewHolder(View itemView) {
                super(itemView);
                tvCar = (TextView) itemView.findViewById(R.id.tv_car);
                // Both the row and its checkbox call the same onClick, so tapping either one
                // toggles the vehicle.
                itemView.setOnClickListener(this);
                cbCar = (CheckBox)itemView.findViewById(R.id.cb_asignacion);
                cbCar.setOnClickListener(this);
            }
            /**
             * Flips the tick at this position, adds or removes the vehicle in
             * preMovilesSeleccionados, and enables sending only when vehicles are ticked and a
             * real command is chosen.
             */
            @Override
            public void onClick(View v) {
                // When v is the checkbox itself, findViewById returns v, so cb is the checkbox for
                // both kinds of click.
                CheckBox cb = (CheckBox) v.findViewById(R.id.cb_asignacion);
                int selectedPosition = getAdapterPosition();
                // Both values are read from the cursor at the clicked position through
                // obtenerIdMovil and obtenerNombreMovil.
                String idMovil = String.valueOf(obtenerIdMovil(getAdapterPosition()));
                String nombreMovil = obtenerNombreMovil(getAdapterPosition());
                // An unticked row becomes ticked and is added, as long as its id is not -1 and its
                // name is not empty.
                if(!itemToggled[getAdapterPosition()]){
                    cb.setChecked(true);
                    if (!idMovil.equals("-1") && !nombreMovil.equals("")){
                        Movil movil = new Movil(idMovil, nombreMovil);
                        preMovilesSeleccionados.add(movil);
                    }else{
                        // A row without a usable id or name is logged and reported instead of
                        // being added.
                        Log.appendLog("El vehiculo seleccionado devuelve id=-1 o no tiene un nombre.", "mkontrol_log.txt", getActivity());
                        Toast.makeText(ctx, getString(R.string.error_seleccion_movil) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    }

                }else{
                    // A ticked row becomes unticked and every entry with its id is removed.
                    cb.setChecked(false);
                    removeMovilSeleccionado(idMovil);
                }
                // The array is flipped after the list changes, so it matches the checkbox.
                itemToggled[getAdapterPosition()] = !itemToggled[getAdapterPosition()];
                int i =0;
                while (i<itemToggled.length){
                    if (itemToggled[i]){
                        break;
                    }
                    i++;
                }

                // No ticked vehicles always disables sending.
                if ( preMovilesSeleccionados.isEmpty()){
                    buttonPositive.setEnabled(false);
                }
                else if ( !comandoSelected.equals("-1")){
                    // "-1" is the spinner's non-command entry, so sending stays disabled for it.
                    buttonPositive.setEnabled(true);
                }
            }
        }
        /**
         * On the first load every row is added to preMovilesSeleccionados, which
         * specify_adapter_asignar has just cleared. After that, new adapters keep the earlier
         * ticks.
         */
        public MyAdapterEnvioComandos(Cursor items) {
            this.items = items;
            Movil movil;
            if (items.moveToFirst() ) {
                do {
                    movil =new Movil(this.items.getString(Cursor_Movil.ID_VEHICULO), this.items.getString(Cursor_Movil.NOMBRE));
                    if (primeraCarga == true){
                        preMovilesSeleccionados.add(movil); // Necesario que todos los moviles esten seleccionados en la primera carga.
                    }
                } while(this.items.moveToNext());
            }
            if (primeraCarga == true){ // Evitar que cuando cambiamos la orientacion me marque todos los vehiculos.
                // The array is sized to this cursor's row count and is not resized by later
                // adapters.
                itemToggled = new boolean[items.getCount()];
                Arrays.fill(itemToggled, true);
                primeraCarga = false;
            }
        }
        /**
         * Returns -1 when the cursor is null or cannot move to the position.
         */
        private int obtenerIdMovil(int selectedPosition) {
            int idMovil=-1;
            if (items != null && items.moveToPosition(selectedPosition))
                idMovil=items.getInt(Cursor_Movil.ID_VEHICULO);
            return idMovil;
        }
        /**
         * Returns an empty string when the cursor is null or cannot move to the position.
         */
        private String obtenerNombreMovil(int selectedPosition) {
            String nombre="";
            if (items != null && items.moveToPosition(selectedPosition))
                nombre=items.getString(Cursor_Movil.NOMBRE);
            return nombre;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_consulta_cargadora_asignacion, parent, false);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }
        /**
         * The checkbox is set from itemToggled on every bind because holders are reused between
         * rows.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            getCursor().moveToPosition(position); // Mueve el cursor a cada item del listview
            String from =getCursor().getString(Cursor_Movil.NOMBRE);
            holder.tvCar.setText(from);
            // The position comes from the cursor after moveToPosition, which equals the bound
            // position.
            if (itemToggled[getCursor().getPosition()]) {
                holder.cbCar.setChecked(true);
            }
            else {
                holder.cbCar.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.getCount();
            }
            return 0;
        }
        public Cursor getCursor(){
            return items;
        }

    }

    /**
     * Points the shared cursor at the stored last reports of all selected vehicles, with no
     * keyword, for specify_adapter_asignar to read.
     */
    public void lista_moviles_comando(){
        ArrayList<String> idsMoviles = new ArrayList<String>();
        // getSelectedMobiles runs its query again on each call, including each pass of the loop.
        int nSelected = getSelectedMobiles().size();
        for (int i=0; i < nSelected; i++){
            idsMoviles.add(getSelectedMobiles().get(i).getId());
        }
        // getSelectedMobiles never returns null, so the first branch is the one taken.
        if (getSelectedMobiles() !=null){
            cursor = db.obtenerMobile_lastReport(idsMoviles, "");
        }else{
            cursor = db.obtenerMobile_lastReport("");
        }


    }

    /**
     * Builds the send-dialog list from the shared cursor, which the caller must set just before.
     * On tab 0 the list shows vehicles with checkboxes; on other tabs it shows command replies.
     */
    public void specify_adapter_asignar() {
        // Clearing before the first adapter is built keeps the preselection to one entry per row.
        if (primeraCarga == true){
            preMovilesSeleccionados.clear();
        }
        // An empty cursor shows the no-results label, but the adapter is still replaced.
        if (cursor.getCount()==0){
            lblResultsEnviarComando.setVisibility(View.VISIBLE);
            lblResultsEnviarComando.setText("No se han encontrado resultados.");
        }else{
            lblResultsEnviarComando.setVisibility(View.GONE);
        }
        if (selectedTab == 0) {
            mAdapterEnviarComando = new MyAdapterEnvioComandos(cursor);
        } else {
            mAdapterEnviarComando = new MyAdapterObtenerComandosEnviados(cursor);
        }
        mRecyclerViewEnviarComando.setAdapter(mAdapterEnviarComando);
    }



    /**
     * Shows the command card with a circular reveal from cx and cy out to radius, or shrinks it
     * back to zero. On hiding, the card stays visible until the animation ends, and only then are
     * both views hidden and hidden set to true.
     */
    public void toggleEnviarComandosCard() {
        if (hidden) {
            // The views are made visible before the animation starts so the reveal can be seen.
            Animator anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, radius);
            mRevealView.setVisibility(View.VISIBLE);
            fl_reveal.setVisibility(View.VISIBLE);
            anim.start();
            hidden = false;
        } else {
            // The reverse reveal runs from radius down to 0.
            Animator anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, radius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mRevealView.setVisibility(View.INVISIBLE);
                    fl_reveal.setVisibility(View.GONE);

                    // hidden is set only when the animation finishes, so a tap during the
                    // animation starts another collapse.
                    hidden = true;
                }

            });
            anim.start();
        }
    }


    /**
     * Sends one command to movilComandoIndividual. The command comes from the clicked view's tag,
     * or from the spinner when the tag is "0". The shutdown command first asks for the password.
     */
    public void enviar_comando_individual(View view){
        // Offline, nothing is sent and a toast is shown.
        if ( funciones.isConnectedToInternet(getContext())){
            // Quick buttons carry their command id as the tag, and the card's send button carries
            // "0".
            comandoSelected = view.getTag().toString();
            if (comandoSelected.equals("0")){
                Cursor cursor = (Cursor)spi_mas_comandos.getSelectedItem();
                comandoSelected = cursor.getString(cursor.getColumnIndex("_id"));
            }
            // Only the shutdown command, id "5", needs the password.
            if (comandoSelected.equals(COMANDO_APAGADO)){

                LayoutInflater li = LayoutInflater.from(getContext());
                View promptsView = li.inflate(R.layout.dialgo_confirmar_clave, null);
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
                // Not cancelable, so only Cancel or a correct password closes the dialog.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setView(promptsView);

                final EditText txtPassword = (EditText) promptsView.findViewById(R.id.password);
                //set title
                alertDialogBuilder.setTitle("Enviar apagado");

                //set dialog message
                alertDialogBuilder
                        .setMessage(R.string.hint_lblConfirmarClave)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton("Enviar",null)
                        .setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alertDialog = alertDialogBuilder.create();
                // The button handler is attached on show so a wrong password leaves the dialog
                // open.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The typed text must equal the password saved in preferences.
                                if (!txtPassword.getText().toString().equals(password)) {
                                    Toast.makeText(getContext(), getString(R.string.aviso_clave_incorrrecta), Toast.LENGTH_LONG).show();
                                } else {
                                    String vMovil = movilComandoIndividual;
                                    String comando = comandoSelected;
                                    String parametro = "";
                                    obtnerEnviarComando(vMovil,comando,parametro);
                                    // The dialog is closed right after the request is queued,
                                    // before the server answers.
                                    alertDialog.cancel();
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
            }else{
                String vMovil = movilComandoIndividual;
                String comando = comandoSelected;
                String parametro = "";
                obtnerEnviarComando(vMovil,comando,parametro);
            }
        }else{
            Toast.makeText(getContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills a quick button with the icon, label and coloured background for its command id, and
     * makes it visible. For an id not listed in COMANDO, it hides the button and removes the last
     * entry from comandosPrioritarios.
     */
    public void setImagenComando(String idComando, ImageView iv_comando, TextView tv_comando, ImageView iv_fondo, RelativeLayout ll_comando){

        // The id must be numeric; otherwise parseInt throws and the caller's catch shows its
        // error.
        int id_comando_prioritario = Integer.parseInt(idComando);
        // Made visible first, so a known id always shows its button, even if the count check hid
        // it.
        ll_comando.setVisibility(View.VISIBLE);
        // Directly and after-stop variants of shutdown and start share a label and differ in icon
        // and background.
        switch (id_comando_prioritario){
            case COMANDO.ACTIVAR_SIRENA:
                iv_comando.setImageResource(R.drawable.ic_comando_activar_sirena);
                tv_comando.setText(R.string.alias_activar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
                break;
            case COMANDO.ACTUALIZAR_POSICION:
                iv_comando.setImageResource(R.drawable.ic_comando_actualizar_posicion);
                tv_comando.setText(R.string.alias_actualizar_posicion);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                break;
            case COMANDO.APAGAR_MOTOR_DETENIDO:
                iv_comando.setImageResource(R.drawable.ic_comando_apagar_motor);
                tv_comando.setText(R.string.alias_apagar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_blue));
                break;
            case COMANDO.APAGAR_MOTOR_DIRECTO:
                iv_comando.setImageResource(R.drawable.ic_comando_apagar_motor_directo);
                tv_comando.setText(R.string.alias_apagar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                break;
            case COMANDO.CONSULTAR_SIRENA:
                iv_comando.setImageResource(R.drawable.ic_comando_consultar_alarma);
                tv_comando.setText(R.string.alias_consultar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_blue));
                break;
            case COMANDO.DESACTIVAR_SIRENA:
                iv_comando.setImageResource(R.drawable.ic_comando_desactivar_sirena);
                tv_comando.setText(R.string.alias_desactivar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
                break;
            case COMANDO.ENCENDER_MOTOR_DETENIDO:
                iv_comando.setImageResource(R.drawable.ic_comando_encender_motor);
                tv_comando.setText(R.string.alias_encender);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_blue));
                break;
            case COMANDO.ENCENDER_MOTOR_DIRECTO:
                iv_comando.setImageResource(R.drawable.ic_comando_encender_motor_directo);
                tv_comando.setText(R.string.alias_encender);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                break;
            case COMANDO.ESTADO_APAGADO_DEL_VEHICULO:
                iv_comando.setImageResource(R.drawable.ic_comando_estado_apagado_vehiculo);
                tv_comando.setText(R.string.alias_consultar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
                break;
            case COMANDO.PREGUNTAR_ID:
                iv_comando.setImageResource(R.drawable.ic_comando_preguntar_id);
                tv_comando.setText(R.string.alias_consultar);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_blue));
                break;
            case COMANDO.RESETEO_DE_EQUIPO:
                iv_comando.setImageResource(R.drawable.ic_comando_reseteo_equipo);
                tv_comando.setText(R.string.alias_reseteo_equipo);
                iv_fondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
                break;
            default:
                ll_comando.setVisibility(View.GONE);
                // This assumes the caller added idComando to the list just before calling, so the
                // removed entry is this id.
                comandosPrioritarios.remove(comandosPrioritarios.size()-1);
                break;

        }

    }

    /**
     * Asks the server to send a command to one or more vehicles. The query is the process code,
     * "¤", and then the comma-joined vehicle ids, the command id, the parameter and the login
     * separated by "¥".
     */
    public void obtnerEnviarComando(String  movil, String comando, String parametro) {
        if (plataforma == 1){
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        }else if (plataforma == 2){
            URLRes = "https://www.platform-two.example/TrackWSREST";
        }else{
            URLRes = "https://203.0.113.10/KontrolWSRest";
        }

        // Formular la URL para la invocación del metodo
        String urlEnviarComando = URLRes +
                "/api/Servicio?strDatosConsulta=" +
                "KontrolA051" + "¤" + // Proceso a invocar
                movil + "¥" + // Parametro idsMoviles
                comando + "¥" + // Parametro id comando
                parametro + "¥" + // Parametro del comando
                login; // Usuario
        // Instanciar un objeto JsonObjectRequest para responder con JSON.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlEnviarComando, null, new com.android.volley.Response.Listener<JSONObject>() {
            // A Result containing "¥" means the command was accepted; anything else is reported as
            // a connection error.
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jObject = new JSONObject(String.valueOf(response));
                    String Resultado = jObject.getString("Result");
                    if (Resultado.contains("¥")) {
                        if (DialogoProgreso !=null){
                            DialogoProgreso.dismiss();
                        }
                        Toast.makeText(getContext(),  getString(R.string.aviso_comando_enviado), Toast.LENGTH_LONG).show();
                    }else{
                        // The dialog that started the send stays as it is; only a toast reports
                        // the failure.
                        Toast.makeText(getContext(), getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
                    }

                    // The progress dialog is dismissed on every parsed reply, whatever the
                    // outcome.
                    if (DialogoProgreso !=null){
                        DialogoProgreso.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network errors only show a toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
        });
        // Each send creates its own request queue.
        Volley.newRequestQueue(getContext()).add(jsonRequest);

    }

    /**
     * Downloads the replies to commands sent by this login for the given comma-joined vehicle ids.
     * It replaces the stored replies and rebuilds tab 1's list. A Result without "¥" leaves the
     * stored replies and the list as they are.
     */
    public void ObtenerComandosEnviados(String idsMoviles) {
        if (plataforma == 1){
            URLRes = "https://203.0.113.10/KONTROLWSJSON";
        }else if (plataforma == 2){
            URLRes = "https://www.platform-two.example/TrackWSREST";
        }else{
            URLRes = "https://203.0.113.10/KontrolWSRest";
        }
        // Formular la URL para la invocación del metodo
        String urlDescargarComandosEnviados = URLRes +
                "/api/Servicio?strDatosConsulta=" +
                "KontrolA052" + "¤" + // Proceso a invocar
                login + "¥" + // Usuario
                idsMoviles; // Moviles
        // The query is the process code, "¤", the login, "¥" and the vehicle ids.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlDescargarComandosEnviados, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jObject = new JSONObject(String.valueOf(response));
                    String Resultado = jObject.getString("Result");
                    if (Resultado.contains("¥")) {
                        // Old replies are deleted only once the new reply has rows, so a failed
                        // refresh keeps them.
                        db.deleteMsgOutIP();
                        String[] arrayResultadoRespuestaObtenerComandosEnviados = Resultado.split("¥");
                        // Each row after the first "¥" is one reply, with fields separated by "¤".
                        for (int rowResult = 1; rowResult < arrayResultadoRespuestaObtenerComandosEnviados.length; rowResult++) {
                            ResultEstadoNotificacionRecibida= arrayResultadoRespuestaObtenerComandosEnviados[rowResult];
                            String[] listaResultadosEnviadoComando = ResultEstadoNotificacionRecibida.split("¤");
                            // Field positions used: 1 vehicle, 4 GPS date, 5 status, 6 message, 8
                            // protocol, 9 command. The others are not read.
                            String movil = listaResultadosEnviadoComando[1];
                            String estado = listaResultadosEnviadoComando[5];
                            String fechag = listaResultadosEnviadoComando[4];
                            String msj = listaResultadosEnviadoComando[6];
                            String protocolo = listaResultadosEnviadoComando[8];
                            String comando = listaResultadosEnviadoComando[9];
                            // The argument order matches the Cursor_Comandos_Enviados column
                            // positions.
                            db.insertarMsgOutIP(movil, estado, fechag, msj, comando, protocolo);
                            // The toast is inside the loop, so it is shown once per reply row.
                            Toast.makeText(getContext(), getString(R.string.aviso_comando_consultado), Toast.LENGTH_LONG).show();
                            if (DialogoProgreso !=null){
                                DialogoProgreso.dismiss();
                            }
                        }
                        // The shared cursor is reset before specify_adapter_asignar reads it; with
                        // selectedTab 1 the list is built as the replies view.
                        cursor = db.obtenerMsgOutIP();
                        specify_adapter_asignar();

                    }

                } catch (JSONException e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Log.appendLog(errors.toString(),"mkontrol_log.txt",getActivity());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            }
        });
        Volley.newRequestQueue(getActivity()).add(jsonRequest);
    }

    /**
     * Warns that no vehicle is selected. With tab "1" the button re-runs a full sincronizar of
     * this list; with any other value it re-syncs the map fragment with an empty id.
     */
    public void alertAvisoVehiculoNoSeleccionado( String tab){
        // The shared builder's message and button are replaced on each call before a new dialog is
        // created.
        builder.setMessage(getString(R.string.msjNoseleccionVehiculo))
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Stops the spinner and starts a full sync, which queries the selection
                        // again.
                        if (tab.equals("1")) {
                            refreshLayout.setRefreshing(false);
                            // Limpio los moviles seleccionados, ya que cuando invoco el metodo sincronizar(), voy a volver a consultar dichos moviles.
                            movilesSeleccionadoss.clear();
                            // Invoco el metodo sincronizar() que consultara los datos de todos los moviles.
                            sincronizar(null,false);
                        } else {
                            // The map fragment is found by its pager tag.
                            EstadoActualMapaFragment fragmentMapa = (EstadoActualMapaFragment) getActivity().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + TAB_MAPA);
                            fragmentMapa.sincronizar( "", false, false, false, true);
                        }
                        dialog.cancel();
                    }
                });
        // Each call creates and shows a new dialog from the reused builder.
        AlertDialog alert = builder.create();
        alert.setTitle("Aviso importante");
        alert.show();
    }

    /**
     * Positive-button handler of the driver dialog. It validates both fields, resolves the driver
     * id by name and sends the change with obtnerMotorista, which dismisses the dialog.
     */
    class CustomListener implements View.OnClickListener {
        Dialog dialogo;
        AutoCompleteTextView txtNomMotorista;
        EditText txtTelMotorista;
        String idMovil;
        String motoristaid;
        String nombreMobile;

        /**
         * The dialog, both fields and the vehicle's ids are captured when admonMotorista builds
         * the dialog.
         */
        public CustomListener(Dialog dialogo, AutoCompleteTextView txtNomMotorista, EditText txtTelMotorista, String idMovil, String motoristaid, String nombreMobile) {
            this.dialogo = dialogo;
            this.txtNomMotorista = txtNomMotorista;
            this.txtTelMotorista = txtTelMotorista;
            this.idMovil = idMovil;
            this.motoristaid = motoristaid;
            this.nombreMobile = nombreMobile;
        }

        /**
         * An empty name or phone keeps the dialog open and focuses the empty field.
         */
        @Override
        public void onClick(View v) {
            try{
                if (txtNomMotorista.getText().toString().equals("")){
                    txtNomMotorista.requestFocus();
                    Toast.makeText(getContext(), "Favor digite el nombre del motorista", Toast.LENGTH_SHORT).show();
                }else if (txtTelMotorista.getText().toString().equals("")){
                    txtTelMotorista.requestFocus();
                    Toast.makeText(getContext(), "Favor digite el número telefónico", Toast.LENGTH_SHORT).show();
                }else{
                    // Looks up drivers by the typed name, and the first result is taken as the
                    // driver's id. With no match the id becomes "0", meaning a new driver.
                    String[] listaMotoristas = db.obtenerMotoristas(txtNomMotorista.getText().toString());
                    if (listaMotoristas.length <= 0){
                        motoristaid = "0";
                    }else{
                        motoristaid = listaMotoristas[0];
                    }
                    // A known driver is sent only when consultarMotoristaMobile returns true for
                    // this vehicle and driver.
                    if (motoristaid != null && !motoristaid.equals("0")){
                        if (db.consultarMotoristaMobile(idMovil, motoristaid)){
                            obtnerMotorista(txtNomMotorista.getText().toString(), txtTelMotorista.getText().toString(), idMovil, motoristaid, dialogo);
                        }else{
                            // The driver is linked to another vehicle, so a warning dialog is
                            // shown and the driver dialog stays open without a request.
                            showDialogo("Aviso", "El motorista seleccionado esta asociado a otro vehículo, debe agregar un identificador más para diferenciarlo de éste motorista o ¿Desea cambiar este motorista al vehículo " + nombreMobile + "?", 2);
                        }
                    }else{
                        // A new driver is sent with id "0", and the server assigns the real id
                        // that obtnerMotorista then writes.
                        obtnerMotorista(txtNomMotorista.getText().toString(), txtTelMotorista.getText().toString(), idMovil, motoristaid, dialogo);
                    }
                }
            }catch(Exception e){
                e.printStackTrace(new PrintWriter(errors));
                Toast.makeText(getContext(), "Lo sentimos ha ocurrido un error al iniciar módulo de Administración de motoristas. Para más detalle sobre el error verifíque el fichero sdcard/mkontrol_log.txt ", Toast.LENGTH_LONG).show();
                Log.appendLog(errors.toString(), "mkontrol_log.txt", getActivity());
            }
        }
    }

}
