/*
 * Fetches and lists per-vehicle records (plate, travel, idle and stopped times, min, max and
 * average speed, date) for a date range picked with two date pickers. onCreate reads the user id
 * and platform from the "datosUsuario" preferences, sets both dates to today and loads at once;
 * the button and each newly picked end date reload. cargarTiempoMaquina checks connectivity and
 * the range, shows a blocking spinner and calls obtnerCargarTiempoMaquina, which resolves a base
 * URL, builds a Retrofit call and fills ListTiempoMaquina from the JSON array before binding it to
 * the list. Each chosen date is kept twice: as day, month and year ints used for the request, and
 * as text in a TextView used for the range checks.
 */
package com.sms.kontrol;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.library.clsLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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

public class ReporteTiempoMaquina extends AppCompatActivity {

    /**
     * Rows of the latest response; a new list is created at the start of each request, so results
     * never mix across loads.
     */
    ArrayList<ObjTiempoMaquina> ListTiempoMaquina;

    ListView ListViewTiempoMaquina;
    ListViewAdapterTiempoMaquina AdapterTiempoMaquina;
    private ProgressDialog DialogoProgreso;
    String strError;
    /**
     * Named Log, this field hides android.util.Log inside the class, which is why the failure
     * callback spells out android.util.Log in full.
     */
    clsLog Log = new clsLog();
    StringWriter errors = new StringWriter();
    String nameLog ;
    Button buttonconsultaViajes;
    /**
     * Request codes passed to showDialog and matched in onCreateDialog to choose the start or end
     * picker.
     */
    static final int DATE_DIALOG_ID_INICIO = 999;
    static final int DATE_DIALOG_ID_FIN =1000;
    /**
     * Month fields hold Calendar's zero-based month, so the displayed text and the request both
     * add one.
     */
    private int monthInicio;
    private int dayInicio;
    private int yearInicio;
    private TextView textViewFechaFin;
    private DatePicker dpResultFin;
    private int monthFin;
    private int dayFin;
    private int yearFin;
    private TextView TextViewFechaInicio;
    private DatePicker dtFechaInicio;

    String mensaje="";
    Funciones funcion;
    private String URL="";
    private String UserId="";
    ImageView imageViewCalendary;
    Date fechActual;
    ImageView imageViewCalendaryFin;
    String getTiemposMaquinaria="";
    String URLRes;
    int plataforma = 0;
    String baseServidor ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_tiempo_maquina);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Tiempo de maquina");
        actionBar.setDisplayHomeAsUpEnabled(true);

        ListViewTiempoMaquina = (ListView) findViewById(R.id.ListViewTiempoMaquina);
        buttonconsultaViajes=(Button) findViewById(R.id.buttonconsultaViajes);
        // UserId and URL keep their empty defaults when the preferences hold no value, and
        // plataforma defaults to 0, which falls to the "K" branch below.
        SharedPreferences sharedPreferences = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        UserId=sharedPreferences.getString("userid", UserId);
        URL=sharedPreferences.getString("URL", URL);
        plataforma = sharedPreferences.getInt("plataforma", plataforma);
        nameLog="mkontrol_log.txt";
        funcion = new Funciones();

        // The suffix chosen here is appended to the operation name sent in every request: 1 gives
        // "B", 2 gives "BT", any other value "K".
        if(plataforma == 1){
            // servidor B.
            baseServidor ="B";
        }
        else if(plataforma == 2){
            // servidor BT.
            baseServidor ="BT";
        }
        else {
            // SERVIDOR KONTROL
            baseServidor ="K";
        }

        // Order matters: the two setCurrentDate methods assign the date TextViews and date fields
        // that cargarTiempoMaquina reads, so they must run before the first load.
        selecFechaInicio();
        selecFechaFin();
        setCurrentDateOnView();
        setCurrentDateOnViewFin();
        cargarTiempoMaquina();
        // Exceptions thrown synchronously by the reload are caught here, their stack trace
        // appended to the log file and a toast shown; errors inside the asynchronous request are
        // reported by its callbacks instead.
        buttonconsultaViajes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    cargarTiempoMaquina();
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al cargar los datos. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }
            }
        });
    }

    public void selecFechaInicio() {
        imageViewCalendary = (ImageView) findViewById(R.id.imageViewCalendaryT);
        imageViewCalendary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog creates the dialog through onCreateDialog only the first time for
                // this id and reuses it afterwards, so the picker keeps its own last selection.
                showDialog(DATE_DIALOG_ID_INICIO);

            }
        });
    }


    public void selecFechaFin(){
        imageViewCalendaryFin =(ImageView)findViewById(R.id.imageViewCalendaryFinT);
        imageViewCalendaryFin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID_FIN);
            }
        });
    }


    /**
     * Validates the range shown in the two TextViews against the current moment and, if it passes,
     * starts a request; otherwise it only shows a toast and leaves the list as it is.
     */
    public void cargarTiempoMaquina() {
        if (funcion.isConnectedToInternet(getApplicationContext())) {
            fechActual = new Date();
            // The text is written as d-M-yyyy plus a trailing space, e.g. "5-3-2024 "; with the yy
            // pattern a four-digit year is taken literally and parse stops before the space, so
            // this yields 5 March 2024 at midnight.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
            String fInicio = TextViewFechaInicio.getText().toString();
            String fechaFin = textViewFechaFin.getText().toString();
            Date fInicial = null, fFinal = null;
            try {
                fInicial = dateFormat.parse(fInicio);
                fFinal = dateFormat.parse(fechaFin);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Parsed dates fall at midnight while fechActual carries the current time, so a range
            // ending today passes: with both dates today, neither is after the other and now is
            // not before either, so the request branch runs.
            if (fInicial.after(fFinal)) {
                Toast.makeText(getApplicationContext(), "La fecha inicial debe ser menor a la fecha final", Toast.LENGTH_LONG).show();
            } else if (fechActual.compareTo(fInicial) < 0) {
                Toast.makeText(getApplicationContext(), "La fecha que esta ingresando no es correcta", Toast.LENGTH_SHORT).show();
            } else if (fechActual.compareTo(fFinal) < 0) {
                Toast.makeText(getApplicationContext(), "La fecha final que esta ingresando no es correcta", Toast.LENGTH_SHORT).show();
            } else if (!fechActual.before(fFinal) && !fechActual.before(fInicial)) {
                DialogoProgreso = new ProgressDialog(this);
                DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                DialogoProgreso.setMessage("Cargando datos por favor espere...");
                DialogoProgreso.setIndeterminate(true);
                // Not cancelable, so the spinner blocks the screen until one of the request
                // callbacks dismisses it.
                DialogoProgreso.setCancelable(false);
                DialogoProgreso.show();
                // Clearing the adapter empties the list before the new rows arrive, so old results
                // aren't shown if the request fails or returns nothing.
                ListViewTiempoMaquina.setAdapter(null);
                obtnerCargarTiempoMaquina();
            } else {
                Toast.makeText(getApplicationContext(), "No hay", Toast.LENGTH_SHORT).show();
            }
            //accedo a la web service
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }

    }

    @SuppressWarnings("deprecation")
    public void setCurrentDateOnView() {
        TextViewFechaInicio = (TextView) findViewById(R.id.textViewFechaT);
        dtFechaInicio = (DatePicker) findViewById(R.id.dpResultT);

        // Defaults the start date to today in both the int fields and the text; the end date is
        // set the same way below.
        final Calendar c = Calendar.getInstance();
        yearInicio = c.get(Calendar.YEAR);
        monthInicio = c.get(Calendar.MONTH);
        dayInicio = c.get(Calendar.DAY_OF_MONTH);
        TextViewFechaInicio.setText(new StringBuilder().append(dayInicio).append("-").append(monthInicio + 1).append("-").append(yearInicio).append(" "));
        dtFechaInicio.init(yearInicio,monthInicio, dayInicio, null);
    }


    @SuppressWarnings("deprecation")
    public void setCurrentDateOnViewFin() {
        textViewFechaFin = (TextView) findViewById(R.id.textViewFechaFinT);
        dpResultFin = (DatePicker) findViewById(R.id.dpResultFinT);

        final Calendar c = Calendar.getInstance();
        yearFin = c.get(Calendar.YEAR);
        monthFin = c.get(Calendar.MONTH);
        dayFin = c.get(Calendar.DAY_OF_MONTH);

        textViewFechaFin.setText(new StringBuilder().append(dayFin).append("-").append(monthFin + 1).append("-").append(yearFin).append(" "));
        dpResultFin.init(yearFin, monthFin, dayFin, null);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID_INICIO:
                // set date picker to the selected start date
                return new DatePickerDialog(this, datePickerListenerInicio, yearInicio, monthInicio,dayInicio);
            case DATE_DIALOG_ID_FIN:
                // set date picker to the selected end date
                return new DatePickerDialog(this, datePickerListenerFin, yearFin, monthFin,dayFin);

        }
        // Any other id gets no dialog.
        return null;
    }

    /**
     * Updates the start fields and text only; unlike the end listener it doesn't reload, so a new
     * start date takes effect on the next button press or end-date pick.
     */
    private DatePickerDialog.OnDateSetListener datePickerListenerInicio= new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            yearInicio = selectedYear;
            monthInicio = selectedMonth;
            dayInicio = selectedDay;

            // set selected date into textview

            TextViewFechaInicio.setText( new StringBuilder()
                    .append(dayInicio).append("-").append(monthInicio + 1)
                    .append("-").append(yearInicio).append(" "));

            // set selected date into datepicker also
            dtFechaInicio.init(yearInicio, monthInicio,dayInicio, null);

        }

    };

    private DatePickerDialog.OnDateSetListener datePickerListenerFin= new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            yearFin = selectedYear;
            monthFin = selectedMonth;
            dayFin = selectedDay;

            // set selected date into textview
            textViewFechaFin.setText( new StringBuilder()
                    .append(dayFin).append("-").append(monthFin + 1)
                    .append("-").append(yearFin).append(" "));


            // set selected date into datepicker also
            dpResultFin.init(yearFin, monthFin,dayFin, null);
            // Picking an end date reloads right away, using whatever start date is currently set.
            cargarTiempoMaquina();
        }

    };

    /**
     * The up arrow in the action bar closes the activity, as the back key does below.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Zero-padded month and day strings, rebuilt on every request from the int date fields.
     */
    String strMonthInicio="";
    String strDayInicio="";
    String strMonthFin="";
    String strDayFin="";

    public void obtnerCargarTiempoMaquina(){
        ListTiempoMaquina = new ArrayList<ObjTiempoMaquina>();

        // monthInicio is zero-based: March is 2, so 2+1=3 becomes "03"; a day of 5 becomes "05",
        // and with year 2024 the request date reads "20240305".
        if (monthInicio + 1 < 10) {
            strMonthInicio = "0" + (monthInicio + 1);
        } else {
            strMonthInicio = "" + (monthInicio + 1);
        }

        if (dayInicio < 10) {
            strDayInicio = "0" + dayInicio;
        } else {
            strDayInicio = "" + dayInicio;
        }

        if (monthFin + 1 < 10) {
            strMonthFin = "0" + (monthFin + 1);
        } else {
            strMonthFin = "" + (monthFin + 1);
        }

        if (dayFin < 10) {
            strDayFin = "0" + dayFin;
        } else {
            strDayFin = ""+ dayFin;
        }

        // The base URL is resolved asynchronously, and the HTTP client, Retrofit instance and call
        // are built anew inside the callback for each request, with 60-second read and connect
        // timeouts.
        ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
            @Override
            public void onResult(String BaseUrl) {

                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(60,TimeUnit.SECONDS)
                        .connectTimeout(60,TimeUnit.SECONDS).build();
                // retrofit builder with the base url, gson converter and the http client
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(BaseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient)
                        .build();

                // below line is to create an instance for our retrofit api class.
                RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);
                // Dates go out as yyyyMMdd wrapped in single quotes, e.g. "'20240305'", after the
                // operation name with the platform suffix and the user id; the last five arguments
                // are empty strings.
                Call<ResponseBody> call = retrofitAPI.getCourse("KontrolA057"+baseServidor,UserId,"'"+yearInicio+strMonthInicio+strDayInicio+"'","'"+yearFin+strMonthFin+strDayFin+"'","","","","","");

                // enqueue runs the request off the main thread, and Retrofit on Android delivers
                // these callbacks on the main thread, so the toasts and list updates below can
                // touch views directly.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Every answer dismisses the dialog here, an error status or an
                        // unreadable body with a message. It is also dismissed in onFailure.
                        if (response.isSuccessful()) {
                            ResponseBody responseBodyys = response.body();
                            String result;
                            try {
                                result = responseBodyys.string();

                                // The body must be a JSON array; an object or other text throws
                                // JSONException and is handled by the catch below.
                                JSONArray jsonArray = new JSONArray(result);
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // getString throws if a key is missing. One incomplete
                                        // record therefore ends the loop through the JSONException
                                        // catch, which shows a message instead of the rows.
                                        String mobileid = jsonObject.getString("mobileid");
                                        String placa = jsonObject.getString("placa");
                                        String tiempoRecorrido =jsonObject.getString("tiempoRecorrido");
                                        String ralenti = jsonObject.getString("ralenti");
                                        String tiempoDetenido = jsonObject.getString("tiempoDetenido");
                                        String maxspeed = jsonObject.getString("maxspeed");
                                        String velMin = jsonObject.getString("velMin");
                                        String velProm = jsonObject.getString("velProm");
                                        String fecha = jsonObject.getString("fecha");

                                        // The loop index becomes each row's first constructor
                                        // argument, so rows are numbered 0, 1, 2 in response
                                        // order.
                                        ObjTiempoMaquina item = new ObjTiempoMaquina(i,mobileid, placa, tiempoRecorrido, ralenti, tiempoDetenido, maxspeed,velMin,velProm,fecha);
                                        ListTiempoMaquina.add(item);
                                    }

                                    // The list is bound only after every record has parsed.
                                    llenarLisview(ListTiempoMaquina);
                                    if (DialogoProgreso != null)
                                        DialogoProgreso.dismiss();
                                }else {
                                    // An empty array leaves the list cleared by
                                    // cargarTiempoMaquina and only shows this message.
                                    Toast.makeText(getApplicationContext(),"No hay datos para mostrar.", Toast.LENGTH_SHORT).show();
                                    if (DialogoProgreso != null)
                                        DialogoProgreso.dismiss();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            }


                        } else {
                            Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // this is the method which is called
                        // when the call to get our data is failed.
                        // in this case we are displaying a toast message and logging the error.
                        Toast.makeText(getApplicationContext(), "Fail to get the data.." + t, Toast.LENGTH_LONG).show();
                        android.util.Log.i("Error","MSJ"+t);
                        if (DialogoProgreso != null)
                            DialogoProgreso.dismiss();
                    }
                });

            }
        });

    }

    /**
     * Builds a new adapter over the given list on each load; the next request assigns a fresh
     * ArrayList to ListTiempoMaquina, so this adapter's data is left untouched.
     */
    public void llenarLisview(List<ObjTiempoMaquina> items){
        AdapterTiempoMaquina = new ListViewAdapterTiempoMaquina(items,this);
        ListViewTiempoMaquina.setAdapter(AdapterTiempoMaquina);
    }
}
