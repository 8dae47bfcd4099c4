/*
 * Activity that shows a per-vehicle trip summary for a chosen date range, loaded from a remote
 * service, and opens a dialog with one vehicle's trip details when a row is tapped. onCreate reads
 * the user id and platform code from the "datosUsuario" preferences, sets both dates to today and
 * starts a load at once. cargarViajes checks the range typed into the two date text views, shows a
 * non-cancelable spinner and calls obtnerCargarViajes. That method gets the base URL from
 * ApiUrlProvider, sends an asynchronous Retrofit call and fills the list from the JSON array it
 * gets back. The year/month/day fields are shared by the pickers, the text views and both
 * requests. setCurrentDateOnView and setCurrentDateOnViewFin must run before cargarViajes, because
 * they assign the text views it reads.
 */
package com.sms.kontrol;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import java.text.DateFormat;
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

public class ReporteViajes extends AppCompatActivity {
    /**
     * Request ids passed to showDialog; onCreateDialog switches on them to choose the start or the
     * end picker, so the two values must differ.
     */
    static final int DATE_DIALOG_ID_INICIO = 999;
    static final int DATE_DIALOG_ID_FIN = 1000;
    ListViewAdapter AdapterViajes;
    ListViewAdapterDetalleViaje AdapterViajesDetalleViaje;
    ListView ListViewViajes;
    Button buttonconsultaViajes;
    private TextView TextViewFechaInicio;
    private TextView textViewFechaFin;
    private DatePicker dtFechaInicio;
    private DatePicker dpResultFin;
    private int yearInicio;
    private int monthInicio;
    private int dayInicio;
    private int yearFin;
    private int monthFin;
    private int dayFin;
    Date fechActual;
    ImageView imageViewCalendary;
    ImageView imageViewCalendaryFin;
    /**
     * This field is named Log, so inside this class the plain name means clsLog; that is why the
     * failure handlers spell out android.util.Log.
     */
    clsLog Log = new clsLog();
    String nameLog;
    Funciones funcion;
    private ProgressDialog DialogoProgreso;
    String getViajes;
    String URLRes;
    private String URL = "";
    private String UserId = "";
    String mensaje = "";
    StringWriter errors = new StringWriter();
    /**
     * Platform code from preferences, turned into baseServidor in onCreate; the default 0 applies
     * when the key is absent.
     */
    int plataforma= 0;
    String baseServidor= "";
    TextView textViewNoDato;
    ImageView imageViewNoDato;
    String strError;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reporte_viajes_activity);

        //Activar el ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Reporte viajes");
        //Mostrar botón Back en el ActionBar
        actionBar.setDisplayHomeAsUpEnabled(true);
        SharedPreferences prefs = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        UserId = prefs.getString("userid", UserId);
        URL = prefs.getString("URL", URL);
        plataforma = prefs.getInt("plataforma", plataforma);
        nameLog = "mkontrol_log.txt";
        ListViewViajes = findViewById(R.id.lvInventario);
        buttonconsultaViajes =(Button) findViewById(R.id.buttonconsultaViajes);
        textViewNoDato = findViewById(R.id.textViewNoDato);
        imageViewNoDato = (ImageView)findViewById(R.id.imageViewNoDato);
        funcion = new Funciones();
        // The suffix is appended to both procedure names: 1 gives "B", 2 gives "BT", and any other
        // value, including the default 0, gives "K". For example, plataforma 2 makes the summary
        // call use "KontrolA055BT".
        if(plataforma == 1){
            baseServidor = "B";
        }else  if(plataforma == 2){
            baseServidor = "BT";
        }else{
            baseServidor = "K";
        }

        // Order matters: the first two calls attach the calendar-icon listeners, and the next two
        // assign the text views and DatePickers and seed all six date fields with today.
        // cargarViajes reads those text views, so it must come after them.
        selecFechaInicio();
        selecFechaFin();
        setCurrentDateOnView();
        setCurrentDateOnViewFin();
        cargarViajes();

        // Runs before the asynchronous response arrives. By then cargarViajes has either cleared
        // the adapter or set none, so the count is 0 and the no-data views show until a non-empty
        // result is listed.
        validaExisteDato();

        buttonconsultaViajes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only exceptions thrown synchronously inside cargarViajes reach this catch. Their
                // trace goes to a toast and to the log file through clsLog. Network and parse
                // failures come later on the Retrofit callback and are handled there.
                try {
                    cargarViajes();
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al sincronizar los datos. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }
            }
        });
    }

    public void selecFechaInicio() {
        imageViewCalendary = (ImageView) findViewById(R.id.imageViewCalendary);
        imageViewCalendary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With the deprecated managed-dialog API, the Activity calls onCreateDialog only
                // the first time an id is shown and reuses that dialog afterwards. The picker
                // therefore opens on the date it had when it was first created, or on its last
                // selection.
                showDialog(DATE_DIALOG_ID_INICIO);
            }
        });

    }

    public void selecFechaFin() {
        imageViewCalendaryFin = (ImageView) findViewById(R.id.imageViewCalendaryFin);
        imageViewCalendaryFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(DATE_DIALOG_ID_FIN);
            }
        });

    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Any other id returns null, so showDialog with an unknown id shows nothing.
        switch (id) {
            case DATE_DIALOG_ID_INICIO:
                return new DatePickerDialog(this, datePickerListenerInicio, yearInicio, monthInicio, dayInicio);
            case DATE_DIALOG_ID_FIN:
                return new DatePickerDialog(this, datePickerListenerFin, yearFin, monthFin, dayFin);
        }
        return null;
    }

    /**
     * Start-date listener. It stores the chosen date (month is zero-based) and mirrors it into the
     * text view and the DatePicker, but does not reload. A new start date is only used on the next
     * end-date choice or button press.
     */
    private final DatePickerDialog.OnDateSetListener datePickerListenerInicio = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            yearInicio = selectedYear;
            monthInicio = selectedMonth;
            dayInicio = selectedDay;


            // The text written here is what cargarViajes parses. For example, day 5 with month
            // index 2 gives "5-3-" followed by the four-digit year and a trailing space.
            TextViewFechaInicio.setText(new StringBuilder().append(dayInicio)
                    .append("-").append(monthInicio + 1).append("-").append(yearInicio)
                    .append(" "));

            // set selected date into datepicker also
            dtFechaInicio.init(yearInicio, monthInicio, dayInicio, null);
        }
    };
    private final DatePickerDialog.OnDateSetListener datePickerListenerFin = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {

            yearFin = selectedYear;
            monthFin = selectedMonth;
            dayFin = selectedDay;


            textViewFechaFin.setText(new StringBuilder().append(dayFin)
                    .append("-").append(monthFin + 1).append("-").append(yearFin)
                    .append(" "));

            // set selected date into datepicker also
            dpResultFin.init(yearFin, monthFin, dayFin, null);

            // Unlike the start listener, choosing an end date reloads the summary straight away
            // with the current range.
            cargarViajes();

        }
    };
    /**
     * Binds the start-date text view and DatePicker and seeds yearInicio, monthInicio and
     * dayInicio with today. The same text format is used as in the picker listener, so both go
     * through the same parsing in cargarViajes.
     */
    public void setCurrentDateOnView() {
        TextViewFechaInicio = (TextView) findViewById(R.id.textViewFecha);

        dtFechaInicio = (DatePicker) findViewById(R.id.dpResult);

        // Obtener la fecha actual
        final Calendar c = Calendar.getInstance();
        yearInicio = c.get(Calendar.YEAR);
        monthInicio = c.get(Calendar.MONTH);
        dayInicio = c.get(Calendar.DAY_OF_MONTH);

        // set current date into view
        TextViewFechaInicio.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(dayInicio).append("-").append(monthInicio + 1).append("-")
                .append(yearInicio).append(" "));

        // set current date into datepicker
        dtFechaInicio.init(yearInicio, monthInicio, dayInicio, null);

    }
    /**
     * Same as setCurrentDateOnView for the end date; it also assigns textViewFechaFin, which
     * cargarViajes needs.
     */
    public void setCurrentDateOnViewFin() {
        textViewFechaFin = (TextView) findViewById(R.id.textViewFechaFin);

        dpResultFin = (DatePicker) findViewById(R.id.dpResultFin);

        // Obtener la fecha actual
        final Calendar c = Calendar.getInstance();
        yearFin = c.get(Calendar.YEAR);
        monthFin = c.get(Calendar.MONTH);
        dayFin = c.get(Calendar.DAY_OF_MONTH);

        // set current date into view
        textViewFechaFin.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(dayFin).append("-").append(monthFin + 1).append("-")
                .append(yearFin).append(" "));

        // set current date into datepicker
        dpResultFin.init(yearFin, monthFin, dayFin, null);

    }

    /**
     * Checks connectivity and the range, then starts the summary request. If there is no
     * connection, only a toast is shown and the current list is left as it is.
     */
    public void cargarViajes(){
        if (funcion.isConnectedToInternet(getApplicationContext())) {
            fechActual = new Date();
            // Parsing accepts the one-digit day and month written by the views. A year of four
            // digits is read literally despite "yy", and the trailing space is ignored because
            // parse reads only the leading part it needs.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yy");
            String StrFI = TextViewFechaInicio.getText().toString();
            String StrFF = textViewFechaFin.getText().toString();
            Date  FechaInicio;
            Date  FechaFinal;
            FechaInicio = null;
            FechaFinal = null;
            try {
                FechaInicio = dateFormat.parse(StrFI);
                FechaFinal = dateFormat.parse(StrFF);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Three checks run in order: start after end, start in the future, end in the future.
            // fechActual includes the time of day while the parsed dates are at midnight, so a
            // range ending today passes. For example, at noon today compareTo(today 00:00) is
            // positive.
            if (FechaInicio.after(FechaFinal)) {
                Toast.makeText(getApplicationContext(), "La fecha inicial debe ser menor a la fecha final", Toast.LENGTH_LONG).show();

            } else {
                if (fechActual.compareTo(FechaInicio) < 0) {
                    Toast.makeText(getApplicationContext(), "La fecha que esta ingresando no es correcta", Toast.LENGTH_SHORT).show();
                } else {
                    if (fechActual.compareTo(FechaFinal) < 0) {
                        Toast.makeText(getApplicationContext(), "La fecha final que esta ingresando no es correcta", Toast.LENGTH_SHORT).show();
                    }else{
                        if (funcion.isConnectedToInternet(getApplicationContext())) {
                            // Not cancelable. It is dismissed from the response and failure
                            // handlers.
                            DialogoProgreso = new ProgressDialog(this);
                            DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            DialogoProgreso.setMessage("Cargando datos por favor espere...");
                            DialogoProgreso.setIndeterminate(true);
                            DialogoProgreso.setCancelable(false);
                            DialogoProgreso.show();
                            // Removes the previous results while loading, so the list is empty if
                            // the request fails.
                            ListViewViajes.setAdapter(null);
                            obtnerCargarViajes();
                        }
                    }
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    ArrayList<ObjEncViajes> ViajesList;
    ObjEncViajes objEncViajes;
    String ResultobtnerCargarViajes = "";
    String idmobile = "";
    String Alias = "";
    String CantidadViajes = "";
    String SumaTotalKil = "";

    /**
     * Zero-pads month+1 and the day into the shared str fields, then builds each bound as a quoted
     * yyyyMMdd string. For example, monthInicio 2 and dayInicio 5 give "03" and "05", so the start
     * argument is a quote, the year, "0305" and a quote.
     */
    public void obtnerCargarViajes() {
        if((monthInicio + 1)<10){
            strMonthInicio = "0"+(monthInicio + 1);
        }else{
            strMonthInicio = ""+(monthInicio + 1)+"";
        }
        if(dayInicio<10){
            strDayInicio = "0"+dayInicio;
        }else{
            strDayInicio = ""+dayInicio+"";
        }
        if((monthFin + 1)<10){
            strMonthFin = "0"+(monthFin + 1);
        }else{
            strMonthFin = ""+(monthFin + 1)+"";
        }
        if(dayFin<10){
            strDayFin = "0"+dayFin;
        }else{
            strDayFin = ""+dayFin+"";
        }
        // A new list for each load; the adapter set by an earlier load keeps the old list until
        // llenarLisview replaces it.
        ViajesList = new ArrayList<ObjEncViajes>();
        // The base URL is delivered through a callback, and the OkHttp client and Retrofit
        // instance are rebuilt on each call, with 60-second connect and read timeouts.
        ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
            @Override
            public void onResult(String baseUrl) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create()) //Here we are using the GsonConverterFactory to directly convert json data to object
                        .client(okHttpClient)
                        .build();

                RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);

                Call<ResponseBody> call;
                // Arguments are the platform-suffixed procedure name, the user id, the quoted
                // start and end bounds, and five empty strings.
                call = retrofitAPI.getCourse("KontrolA055" + baseServidor, UserId, "'"+yearInicio+strMonthInicio+strDayInicio+"'", "'"+yearFin+strMonthFin+strDayFin+"'", "", "", "", "", "");

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit on Android delivers this callback on the main thread, so the
                        // list, toasts and dialog can be touched directly here.
                        if(response.isSuccessful()){
                            ResponseBody result = response.body();
                            try {
                                // The body is read once as text and must be a JSON array; any
                                // other shape throws JSONException and goes to the failure
                                // handler.
                                JSONArray jsonArr = new JSONArray(result.string());

                                // An empty array leaves the list without an adapter, so
                                // validaExisteDato shows the no-data views before the spinner is
                                // closed.
                                if(jsonArr.length() > 0){

                                    for (int i = 0; i < jsonArr.length(); i++)
                                    {
                                        // Each object needs mobileid, Vehiculo, CantidadViajes and
                                        // SumKilometros. getString throws JSONException for a
                                        // missing key, which ends the loop before the list is
                                        // shown and closes the dialog with a message.
                                        JSONObject niceObject = jsonArr.getJSONObject(i);
                                        String idmobile = niceObject.getString("mobileid");
                                        String Alias = niceObject.getString("Vehiculo");
                                        String CantidadViajes = niceObject.getString("CantidadViajes");
                                        String SumaTotalKil = niceObject.getString("SumKilometros");

                                        objEncViajes = new  ObjEncViajes(idmobile,Alias,CantidadViajes,SumaTotalKil);
                                        ViajesList.add(objEncViajes);

                                    }

                                    // The list is filled before validaExisteDato so that the count
                                    // it checks is the new one.
                                    llenarLisview(ViajesList);
                                    validaExisteDato();
                                    if(DialogoProgreso != null){
                                        DialogoProgreso.dismiss();
                                    }

                                }else{
                                    validaExisteDato();
                                    if(DialogoProgreso != null){
                                        DialogoProgreso.dismiss();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            }
                        }else{
                            // For a non-2xx HTTP status, the status code is passed on instead of
                            // an exception.
                            Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, response.code());
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
                        // Besides the failure handler, the throwable is also written to logcat
                        // with the platform logger.
                        android.util.Log.i("Error","MSJ"+ t);
                    }
                });
            }
        });
    }

    ArrayList<DetViajes> ViajesDetList;
    DetViajes objDetViajes;
    String strMonthInicio = "";
    String strDayInicio = "";
    String strMonthFin = "";
    String strDayFin = "";

    /**
     * Same date padding and call pattern as obtnerCargarViajes, but with procedure "KontrolA056"
     * plus the suffix and the tapped vehicle's id instead of the user id. It uses the date fields
     * as they are now, which can differ from the range of the list shown if the start date was
     * changed without reloading.
     */
    public void obtnerCargarViajesDetalle(String mobileidDet) {
        if((monthInicio + 1)<10){
            strMonthInicio = "0"+(monthInicio + 1);
        }else{
            strMonthInicio = ""+(monthInicio + 1)+"";
        }
        if(dayInicio<10){
            strDayInicio = "0"+dayInicio;
        }else{
            strDayInicio = ""+dayInicio+"";
        }
        if((monthFin + 1)<10){
            strMonthFin = "0"+(monthFin + 1);
        }else{
            strMonthFin = ""+(monthFin + 1)+"";
        }
        if(dayFin<10){
            strDayFin = "0"+dayFin;
        }else{
            strDayFin = ""+dayFin+"";
        }
        // A new detail list for each tap, passed to DialogoDetalleViajes once it is filled.
        ViajesDetList = new ArrayList<DetViajes>();
        ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
            @Override
            public void onResult(String baseUrl) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create()) //Here we are using the GsonConverterFactory to directly convert json data to object
                        .client(okHttpClient)
                        .build();

                RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);

                Call<ResponseBody> call;
                call = retrofitAPI.getCourse("KontrolA056" + baseServidor, mobileidDet, "'"+yearInicio+strMonthInicio+strDayInicio+"'", "'"+yearFin+strMonthFin+strDayFin+"'", "", "", "", "", "");

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.isSuccessful()){
                            ResponseBody result = response.body();
                            try {
                                JSONArray jsonArr = new JSONArray(result.string());

                                if(jsonArr.length() > 0){

                                    for (int i = 0; i < jsonArr.length(); i++)
                                    {
                                        JSONObject niceObject = jsonArr.getJSONObject(i);
                                        String Ingenio = niceObject.getString("Ingenio");
                                        String hacienda = niceObject.getString("hacienda");
                                        String Kilometros = niceObject.getString("Kilometros");
                                        String HoraSalidaIngenio;
                                        String HoraLlegadaHacienda;
                                        String HoraSalidaHacienda;
                                        String HoraLlegadaIngenio;

                                        // Each timestamp is read twice with getString. If it
                                        // contains "T", that is replaced by a space, so an
                                        // ISO-style "dateTtime" value is shown as "date time". If
                                        // any of the four keys is missing, JSONException ends the
                                        // whole parse.
                                        if(niceObject.getString("HoraSalidaIngenio").contains("T")){
                                            HoraSalidaIngenio = niceObject.getString("HoraSalidaIngenio").replace("T", " ");
                                        }else{
                                            HoraSalidaIngenio = niceObject.getString("HoraSalidaIngenio");
                                        }
                                        if(niceObject.getString("HoraLlegadaHacienda").contains("T")){
                                            HoraLlegadaHacienda = niceObject.getString("HoraLlegadaHacienda").replace("T", " ");
                                        }else{
                                            HoraLlegadaHacienda = niceObject.getString("HoraLlegadaHacienda");
                                        }
                                        if(niceObject.getString("HoraSalidaHacienda").contains("T")){
                                            HoraSalidaHacienda = niceObject.getString("HoraSalidaHacienda").replace("T", " ");
                                        }else{
                                            HoraSalidaHacienda = niceObject.getString("HoraSalidaHacienda");
                                        }
                                        if(niceObject.getString("HoraLlegadaIngenio").contains("T")){
                                            HoraLlegadaIngenio = niceObject.getString("HoraLlegadaIngenio").replace("T", " ");
                                        }else{
                                            HoraLlegadaIngenio = niceObject.getString("HoraLlegadaIngenio");
                                        }


                                        objDetViajes = new  DetViajes(Ingenio,hacienda,Kilometros,HoraSalidaIngenio,HoraLlegadaHacienda,HoraSalidaHacienda,HoraLlegadaIngenio);
                                        ViajesDetList.add(objDetViajes);

                                    }

                                    // The detail dialog opens first, then the spinner created by
                                    // the row tap is dismissed.
                                    DialogoDetalleViajes(ViajesDetList);
                                    if(DialogoProgreso != null){
                                        DialogoProgreso.dismiss();
                                    }

                                }else{
                                    // An empty detail array shows only a toast; no dialog opens.
                                    Toast.makeText(getApplicationContext(),"No hay datos para mostrar.", Toast.LENGTH_SHORT).show();
                                    if(DialogoProgreso != null){
                                        DialogoProgreso.dismiss();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, e);
                            }
                        }else{
                            Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, response.code());
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
                        android.util.Log.i("Error","MSJ"+ t);
                    }
                });
            }
        });
    }
    /**
     * Id of the last tapped row, sent to obtnerCargarViajesDetalle.
     */
    String mobileid;


    /**
     * Sets a new adapter and re-registers the item listener on each load; the new listener
     * replaces the previous one.
     */
    public void llenarLisview(List<ObjEncViajes> list){
        AdapterViajes = new ListViewAdapter(list,this);
        ListViewViajes.setAdapter(AdapterViajes);

        ListViewViajes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //Recuperar valor pulsado
                ObjEncViajes itemValue = (ObjEncViajes) adapterView.getItemAtPosition(position);
                mobileid = itemValue.GetCodigo();
                // Each tap creates a fresh spinner and replaces the field reference. The detail
                // response or failure dismisses it.
                DialogoProgreso = new ProgressDialog(ReporteViajes.this);
                DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                DialogoProgreso.setMessage("Cargando datos por favor espere...");
                DialogoProgreso.setIndeterminate(true);
                DialogoProgreso.setCancelable(false);
                DialogoProgreso.show();
                obtnerCargarViajesDetalle(mobileid);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ActionBar up arrow, enabled in onCreate, closes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * GONE removes the no-data views from the layout when the list has items; VISIBLE shows them
     * when the count is 0.
     */
    public void validaExisteDato(){
        if (ListViewViajes.getCount() == 0){
            textViewNoDato.setVisibility(View.VISIBLE);
            imageViewNoDato.setVisibility(View.VISIBLE);
        }else{
            textViewNoDato.setVisibility(View.GONE);
            imageViewNoDato.setVisibility(View.GONE);
        }
    }

    public void DialogoDetalleViajes(List<DetViajes> list){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ReporteViajes.this);
        // Non-cancelable, so the dialog can only be closed with the "Aceptar" button. That
        // button's handler is empty because AlertDialog buttons dismiss the dialog by themselves.
        builder1.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.layout_detalle_viaje,null);
        builder1.setView(dialoglayout);
        ListView lvViajesDetalle = dialoglayout.findViewById(R.id.ListViewDetalleViaje);
        AdapterViajesDetalleViaje = new ListViewAdapterDetalleViaje(list, this);
        lvViajesDetalle.setAdapter(AdapterViajesDetalleViaje);
        builder1.setPositiveButton(
                "Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder1.show();
    }
}
