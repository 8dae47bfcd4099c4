/*
 * Screen that opens navigation to the user's assigned charger in Google Maps or Waze. onCreate
 * reads the session values saved in the datosUsuario preferences, applies the blue theme for
 * plataforma 1 or 2, stores the user in the local database through OperacionesDB, and takes a last
 * known device location. Without location permission it returns before the two image buttons get
 * listeners. Each button records its choice in buscaren and calls obtnerMotorista. That method
 * sends a Volley GET to the server chosen by plataforma, parses coordinates from the "Result"
 * string into lat and lon, and starts the chosen app.
 */
package com.sms.kontrol.vercargadora;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class VerCargadora extends AppCompatActivity {

    private OperacionesDB db;
    private LocationManager locManager;
    private Location loc;

    String iduser = "";

    private String URL;
    private String remember;
    private String password;
    private String login;
    private ProgressDialog DialogoProgreso;
    String URLRes;
    /**
     * Set to 1 by the Maps button and 2 by the Waze button, and read later in the response
     * callback; if both are tapped before a reply arrives, the last tap decides.
     */
    int buscaren;

    int plataforma = 0;

    String strError = "";

    clsLog Log = new clsLog();

    StringWriter errors = new StringWriter();

    String mostrarCargadora = "";

    ImageView imageViewMaps;
    ImageView imageViewWaze;

    String ResultMotorista = "";
    double lat = 0;
    double lon = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ver_cargadora);

        db = new OperacionesDB(this);
        db.open();

        SharedPreferences datosUsuario = getSharedPreferences("datosUsuario", MODE_PRIVATE);
        // The stored value must be a decimal integer string; a missing key returns the null
        // default, and new Integer then throws NumberFormatException.
        remember = new Integer(datosUsuario.getString("remember", remember)).toString();
        password = datosUsuario.getString("password", password);
        login = datosUsuario.getString("login", login);
        iduser = datosUsuario.getString("userid", iduser);
        URL = datosUsuario.getString("URL", URL);
        remember = new Integer(datosUsuario.getString("remember", remember)).toString();

        plataforma = datosUsuario.getInt("plataforma", plataforma);

        mostrarCargadora = datosUsuario.getString("mostrarCargadora", mostrarCargadora);

        imageViewMaps = findViewById(R.id.imageViewMaps);
        imageViewWaze = findViewById(R.id.imageViewWaze);

        // Only plataforma values 1 and 2 get the blue theme and action bar; any other value keeps
        // the layout's default theme.
        if (plataforma == 1 || plataforma == 2) {
            setTheme(R.style.MyRandomTheme_Theme);
            getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.azul_1)));
            getSupportActionBar().setTitle("Ver la cargadora en:");
        }
        getSupportActionBar().setTitle("Ver la cargadora en:");
        if (db != null) {
            // If iduser is not already stored, existing users are deleted before this one is
            // inserted; otherwise the row is updated with the current preference values.
            boolean userinserted = db.consultarUsuario(iduser);
            if (!userinserted) {
                db.deleteUsuarios();
                db.insertarUsuario(iduser, password, remember, login, mostrarCargadora);
            } else {
                db.actualizarUsuario(iduser, password, remember, login, mostrarCargadora);
            }
        }

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Returns only when both fine and coarse permission are denied, so either one is enough to
        // set up the buttons.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Sin permiso de ubicación no se configuran los botones.
            return;
        }
        // Providers are tried in the order network, GPS, passive; loc can stay null, and the Maps
        // branch then uses a geo URI instead of a route.
        loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (loc == null)
            loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (loc == null)
            loc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        imageViewMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscaren = 1;
                // The dialog is configured here and dismissed when a reply containing ¥ arrives.
                DialogoProgreso = new ProgressDialog(VerCargadora.this);
                DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                DialogoProgreso.setMessage(getString(R.string.dialogo_sincronizar));

                DialogoProgreso.setIndeterminate(true);
                DialogoProgreso.setCancelable(false);
                obtnerMotorista();
            }
        });

        imageViewWaze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscaren = 2;
                DialogoProgreso = new ProgressDialog(VerCargadora.this);
                DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                DialogoProgreso.setMessage(getString(R.string.dialogo_sincronizar));

                DialogoProgreso.setIndeterminate(true);
                DialogoProgreso.setCancelable(false);
                obtnerMotorista();
            }
        });


    }


    public void obtnerMotorista(){
        // Platform 1 and the default both use the same host but different service paths; platform
        // 2 uses its own server.
        if(plataforma == 1){
            URLRes = "https://203.0.113.7/KONTROLWSJSON";
        }else if(plataforma == 2){
            URLRes = "https://www.rastreo.example/RastreoWSREST";
        }else{
            URLRes = "https://203.0.113.7/KontrolWSRest";
        }
        // The request code and iduser are joined with the ¤ separator inside strDatosConsulta
        // without URL encoding.
        String IP = URLRes+"/api/Servicio?strDatosConsulta=KontrolA077¤"+iduser;

        // A new request queue is created on each button tap.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                IP,
                null,
                response -> {


                    try {
                        JSONObject json = new JSONObject(String.valueOf(response));
                        String respuestaServidor = json.getString("Result");


                        // Result is expected as segments split on ¥, with the first segment
                        // skipped and each later segment holding lat¤lon; for "X¥14.6¤-90.5", lat
                        // is 14.6 and lon is -90.5. With several segments the last one wins.
                        // Without ¥, the dialog is not dismissed and no message is shown.
                        if(respuestaServidor.contains("¥")){
                            String[]datos = respuestaServidor.split("¥");
                            for(int i =1; i <datos.length; i++){
                                ResultMotorista = datos[i];
                                String[]registros = ResultMotorista.split("¤");
                                lat = Double.parseDouble(registros[0]);
                                lon = Double.parseDouble(registros[1]);

                            }

                            if(DialogoProgreso != null){
                                DialogoProgreso.dismiss();
                                // A zero in either coordinate is treated as meaning no charger is
                                // assigned.
                                if(lat == 0 || lon == 0) {
                                    Toast.makeText(getApplicationContext(), "No tiene cargadora asiganada.", Toast.LENGTH_SHORT).show();
                                }else{
                                    if(buscaren == 2){
                                        try {
                                            // navigate=yes asks Waze to start a route to the point
                                            // instead of only showing it.
                                            String url = "waze://?ll=" + lat+ "," + lon + "&navigate=yes";
                                            Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(waze);
                                        } catch (ActivityNotFoundException exception) {
                                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                            startActivity(market);
                                        }
                                    }else{
                                        Uri gmmIntentUri;
                                        // With a known device location the URL asks for a route
                                        // from there to the charger; otherwise the geo URI drops a
                                        // labelled pin at zoom 16.
                                        if(loc != null) {
                                             gmmIntentUri = Uri.parse("https://maps.google.com/maps?saddr="+loc.getLatitude()+","+loc.getLongitude()+"&daddr="+lat+","+lon);
                                        }else {
                                             gmmIntentUri = Uri.parse("geo:" + lat + "," + lon + "?z=16&q=" + lat + "," + lon + "(Esta+Es+La+Etiqueta)");
                                        }
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        startActivity(mapIntent);
                                    }
                                }
                            }

                        }

                    } catch (JSONException e) {
                        // Only JSON parsing errors reach this handler; the trace is appended to
                        // the shared errors writer and logged.
                        e.printStackTrace(new PrintWriter(errors));
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                    }


                },
                error -> Toast.makeText(
                        getApplicationContext(),
                        getResources().getText(R.string.error_inesperado) +"mkontrol_log.txt", Toast.LENGTH_LONG
                ).show()
        );

        requestQueue.add(jsObjRequest);
    }
}
