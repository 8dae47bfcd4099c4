/*
 * Shows a two-level report on one screen. On create it reads the user id and platform from the
 * "datosUsuario" preferences, fetches summary rows from a remote service and binds them to the
 * upper list. Tapping a summary row stores its zone id and fetches matching detail rows, which
 * fill the lower list and reveal its header layout. Both fetches share one progress dialog field
 * and build their own OkHttp and Retrofit clients inside the base-URL callback. Each sends a
 * procedure name made of "Kontrol", a code and the platform suffix.
 */
package com.sms.kontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.library.clsLog;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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

public class ReporteCanaPatioRueda extends AppCompatActivity {
    ListView ListViewCanaPatioRueda;
    /**
     * Replaced by a new list at the start of each summary fetch, so rows from an earlier load
     * never mix with new ones.
     */
    ArrayList<ObjCanaPatioRueda> ListCanaPatioRueda;
    ListViewAdapterCanaPatioRueda AdapterCanaPatioRueda;

    ListView ListViewCanaPatioRuedaDetalle;
    /**
     * Replaced by a new list at the start of each detail fetch, so each tapped zone shows only its
     * own rows.
     */
    ArrayList<ObjCanaPatioRuedaDetalle> ListCanaPatioRuedaDetalle;
    ListViewAdapterCanaPatioRuedaDetalle AdapterCanaPatioRuedaDetalle;

    /**
     * Shared by both fetches. Each new load overwrites it, and the success, empty and onFailure
     * paths dismiss whichever dialog it holds at that moment.
     */
    private ProgressDialog DialogoProgreso;
    String getCanaPatioRueda = "", getDetalleCanaPatioRueda = "", URLRes, strError;
    LinearLayout LinearLayouEnc;
    String mensaje = "";
    clsLog Log = new clsLog();
    String nameLog;
    StringWriter errors = new StringWriter();
    Funciones funcion;
    private String URL = "", UserId = "";

    /**
     * Zone id of the last tapped summary row. The click listener sets it before the detail request
     * reads it, so it stays empty until the first tap.
     */
    String Zonaid = "";

    /**
     * Read from preferences with 0 as the default. Any value other than 1 or 2 selects the "K"
     * suffix.
     */
    int plataforma = 0;
    String baseServidor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cana_pation);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Caña en patio y rueda");
        //Enable the up button
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The defaults passed here are the fields' current values, so a missing key leaves an
        // empty string or 0.
        SharedPreferences prefs = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        UserId = prefs.getString("userid", UserId);
        URL = prefs.getString("URL", URL);
        plataforma = prefs.getInt("plataforma",plataforma);

        // For example, plataforma 2 gives "BT", so the summary call's procedure name becomes
        // "KontrolA058BT".
        if(plataforma==1){
            baseServidor = "B";
        }else if(plataforma==2){
            baseServidor = "BT";
        }else{
            baseServidor = "K";
        }

        ListViewCanaPatioRueda = (ListView) findViewById(R.id.ListViewCanaPatioRueda);
        ListViewCanaPatioRuedaDetalle = (ListView) findViewById(R.id.ListViewCanaPatioRuedaDetalle);

        // Hidden until detail rows arrive, so the header never shows above an empty lower list.
        LinearLayouEnc = (LinearLayout) findViewById(R.id.LinearLayouEnc);
        LinearLayouEnc.setVisibility(View.GONE);

        funcion = new Funciones();

        // Starts the summary load at once, so the screen fills without user action.
        canaEnPatioRueda();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity instead of navigating to a declared parent.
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
        // Returning true consumes the back key after finishing, so the default handling does not
        // run a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void canaEnPatioRueda() {
        // Offline, only a toast appears; no dialog is shown and the summary list stays empty.
        if (funcion.isConnectedToInternet(getApplicationContext()) == true) {
            DialogoProgreso = new ProgressDialog(ReporteCanaPatioRueda.this);
            DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            DialogoProgreso.setMessage("Cargando datos por favor espere...");
            DialogoProgreso.setIndeterminate(true);
            // Not cancelable, so the spinner stays until a response path dismisses it or hands it
            // to Funciones.avisarFallo.
            DialogoProgreso.setCancelable(false);
            DialogoProgreso.show();

            obtnerCanaPatioRueda();
        } else {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The request runs asynchronously, so this method returns before any data is in the list.
     */
    public void obtnerCanaPatioRueda() {
        ListCanaPatioRueda = new ArrayList<>();
        // The base URL arrives through a callback, which is why the client and Retrofit instance
        // are built inside it on every call.
        ApiUrlProvider.getApiBaseUrl(baseUrl -> {

            // Allows up to 60 seconds each for connecting and reading before onFailure is called.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);

            Call<ResponseBody> call;
            // Only the procedure name and the user id carry values; the seven remaining arguments
            // are empty strings.
            call = retrofitAPI.getCourse("Kontrol" + "A058"+baseServidor, UserId, "", "", "", "", "", "", "");

            // Retrofit on Android delivers these callbacks on the main thread, which lets them
            // touch views, toasts and the dialog directly.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        ResponseBody objetoJson = response.body();
                        try {
                            // The body must be a JSON array of objects; a missing key makes
                            // getString throw, which stops the whole loop, leaves the list view
                            // unchanged and closes the dialog with a message.
                            JSONArray json_mensaje = new JSONArray(objetoJson.string());


                            // An empty array shows a toast and leaves the previous adapter and
                            // rows on screen.
                            if (json_mensaje.length() > 0) {

                                for (int i = 0; i < json_mensaje.length(); i++) {
                                    JSONObject json = json_mensaje.getJSONObject(i);
                                    String cant  = json.getString("TotalVehiculos");
                                    String tons = json.getString("Toneladas");
                                    String nombre = json.getString("zona");
                                    // This local variable hides the Zonaid field, so parsing
                                    // summary rows does not change the zone used by the detail
                                    // request.
                                    String Zonaid = json.getString("ZonaKID");

                                    // The loop index becomes the item's position id, so the first
                                    // row gets 0.
                                    ObjCanaPatioRueda item = new ObjCanaPatioRueda(i, cant,tons,nombre,Zonaid);
                                    ListCanaPatioRueda.add(item);
                                }

                                // The adapter is bound only after the whole array is parsed, so a
                                // failing row leaves the list as it was.
                                llenarLisview(ListCanaPatioRueda);
                                if (DialogoProgreso != null) {
                                    DialogoProgreso.dismiss();
                                }

                            } else {
                                Toast.makeText(getApplicationContext(), "No hay datos para mostrar.", Toast.LENGTH_SHORT).show();
                                if (DialogoProgreso != null) {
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
                    } else {
                        // A non-2xx status skips parsing and passes only the status code on.
                        Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, response.code());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

                    if (DialogoProgreso != null) {
                        DialogoProgreso.dismiss();
                    }
                    // Network errors and timeouts land here, and the throwable's text is shown to
                    // the user.
                    Toast.makeText(getApplicationContext(), "Fail to get the data.." + t, Toast.LENGTH_LONG).show();
                    android.util.Log.i("Error", "MSJ" + t);

                }
            });
        });
    }


    // invocación de objetos listview de caña en patio y rueda
    public void llenarLisview(List<ObjCanaPatioRueda> arrayList) {
        // A new adapter is built on every fill rather than updating the old one.
        AdapterCanaPatioRueda = new ListViewAdapterCanaPatioRueda(arrayList, ReporteCanaPatioRueda.this);
        ListViewCanaPatioRueda.setAdapter(AdapterCanaPatioRueda);

        // The listener is set again with each new adapter, replacing the earlier one.
        ListViewCanaPatioRueda.setOnItemClickListener((parent, view, posicion, id) -> {

            // The cast holds because the adapter was built from ObjCanaPatioRueda items.
            Zonaid = ((ObjCanaPatioRueda) parent.getItemAtPosition(posicion)).GetZonaid();

            if (funcion.isConnectedToInternet(getApplicationContext()) == true) {
                // Overwrites the shared field, so the summary fetch's dialog must already be
                // dismissed for it not to stay open.
                DialogoProgreso = new ProgressDialog(this);
                DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                DialogoProgreso.setMessage("Cargando datos por favor espere...");
                DialogoProgreso.setIndeterminate(true);
                DialogoProgreso.setCancelable(false);
                DialogoProgreso.show();

                obtnerCargarDetalleCanapatio();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void obtnerCargarDetalleCanapatio() {
        // The new list is empty until the response is parsed, and the adapter is not yet pointed
        // at it.
        ListCanaPatioRuedaDetalle = new ArrayList<>();

        ApiUrlProvider.getApiBaseUrl(baseUrl -> {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .connectTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            RetrofitAPI retrofitAPI = retrofit.create(RetrofitAPI.class);

            Call<ResponseBody> call;
            // The zone id goes in the third argument. For example, a tapped row with ZonaKID "7"
            // on platform 1 sends "KontrolA059B", the user id and "7".
            call = retrofitAPI.getCourse("Kontrol" + "A059"+baseServidor, UserId, Zonaid, "", "", "", "", "", "");

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        ResponseBody objetoJson = response.body();
                        try {
                            // Each object must carry all six keys read below; one missing key
                            // aborts the whole parse through the JSONException branch.
                            JSONArray json_mensaje = new JSONArray(objetoJson.string());


                            if (json_mensaje.length() > 0) {

                                for (int i = 0; i < json_mensaje.length(); i++) {
                                    JSONObject json = json_mensaje.getJSONObject(i);
                                    // The value of mobileid is stored as the row's ordering field.
                                    String Ordenamiento  = json.getString("mobileid");
                                    String transportista = json.getString("transportista");
                                    String placa = json.getString("placa");
                                    String cania = json.getString("cania");
                                    String tipoVehiculo = json.getString("tipoVehiculo");
                                    String cod_HaciendaReal = json.getString("cod_HaciendaReal");

                                    ObjCanaPatioRuedaDetalle item = new ObjCanaPatioRuedaDetalle(i, Ordenamiento,transportista,placa,cania,tipoVehiculo,cod_HaciendaReal);
                                    ListCanaPatioRuedaDetalle.add(item);
                                }

                                // Shown just before the detail rows are bound. Later empty results
                                // do not hide it again.
                                LinearLayouEnc.setVisibility(View.VISIBLE);
                                llenarLisviewDetalle(ListCanaPatioRuedaDetalle);
                                if (DialogoProgreso != null) {
                                    DialogoProgreso.dismiss();
                                }

                            } else {
                                // An empty detail result keeps the previous zone's rows and header
                                // visible.
                                Toast.makeText(getApplicationContext(), "No hay datos para mostrar.", Toast.LENGTH_SHORT).show();
                                if (DialogoProgreso != null) {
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
                    } else {
                        // As with the summary call, a non-2xx status reports only its code.
                        Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, response.code());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

                    if (DialogoProgreso != null) {
                        DialogoProgreso.dismiss();
                    }
                    // Same handling as the summary fetch: dismiss, then show the throwable's text.
                    Toast.makeText(getApplicationContext(), "Fail to get the data.." + t, Toast.LENGTH_LONG).show();
                    android.util.Log.i("Error", "MSJ" + t);

                }
            });
        });
    }


    /**
     * Replaces any earlier detail adapter, so only the latest tapped zone's rows are shown.
     */
    public void llenarLisviewDetalle(List<ObjCanaPatioRuedaDetalle> arrayList) {
        AdapterCanaPatioRuedaDetalle = new ListViewAdapterCanaPatioRuedaDetalle(arrayList, ReporteCanaPatioRueda.this);
        ListViewCanaPatioRuedaDetalle.setAdapter(AdapterCanaPatioRuedaDetalle);
    }
}
