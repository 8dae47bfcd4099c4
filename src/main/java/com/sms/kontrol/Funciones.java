/*
 * Gathers helpers used across the app: rounding to a number of decimals, closing a progress dialog
 * with a failure toast, a blocking internet reachability probe, two-digit zero padding and opening
 * the dialer. The helpers share no state, and the instance methods need a Funciones object only so
 * they can be called.
 */
package com.sms.kontrol;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Clase para las funciones generales
 */
public class Funciones {
    /**
     * Redondea un decimal y devuelve el valor
     */
    public static double Redondear(double value, int decimal) {
        // The decimal count is turned in place into a power-of-ten multiplier, so 2 becomes 100.
        decimal = (int) Math.pow(10, decimal);
        // Scales, rounds to the nearest integer with ties going to the even one, then scales back:
        // 3.14159 with 2 gives rint(314.159)=314, so 3.14, and 0.125 gives rint(12.5)=12, so 0.12.
        return Math.rint(value * decimal) / decimal;
    }

    /**
     * Cierra el diálogo de progreso, si lo hay, y avisa que no se obtuvieron los datos
     */
    public static void avisarFallo(Context context, ProgressDialog dialogo, Object causa) {
        if (dialogo != null) {
            // A null dialog is allowed; otherwise the spinner is closed before the toast shows.
            dialogo.dismiss();
        }
        // The cause is joined by string concatenation, so a null cause shows as "null".
        Toast.makeText(context, "Fail to get the data.." + causa, Toast.LENGTH_LONG).show();
    }

    /**
     * chequea el internet en una tarea en segundo plano y devuelve valor booleano
     */
    public boolean isConnectedToInternet(final Context activity) {
        ConnectivityManager connectivity = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read on the calling thread and captured by the task; with no active network this is
        // null, the task throws, and the catch below leads to false.
        final NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        FutureTask<Boolean> futureRun = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean Enviar = false;

                // The HTTP request runs only when the network is both available and connected;
                // otherwise the task returns false without one.
                if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(
                            "https://www.google.com/").openConnection());
                    urlc.setRequestProperty("User-Agent", "Test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1500);
                    urlc.setReadTimeout(1500);
                    urlc.connect();
                    Log.i("Valida", "Res" + urlc.getResponseCode());
                    int responseCode = urlc.getResponseCode();
                    urlc.disconnect();
                    // Any status from 200 to 600 counts as reachable, so even a 500 gives true; a
                    // timeout or failed connection throws instead.
                    if (responseCode >= 200 && responseCode <= 600) {
                        Enviar = true;
                    }
                }
                return Enviar;
            }
        });
        // The task runs on its own thread, but get() below blocks the caller until it ends, so the
        // method is synchronous.
        new Thread(futureRun).start();
        try {
            Log.i("Valida", "Res" + futureRun.get());
            // FutureTask keeps its result, so this second get() returns the same value without
            // probing again.
            return futureRun.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("Erorr",  "Error", e);
        }
        return false;
    }

    /**
     * Devuelve el número con al menos dos dígitos
     */
    public String checkDigit_DP(int time) {
        String timeString;
        if (time <= 9) {
            // Only values up to 9 get a leading zero: 5 becomes "05" and 12 stays "12".
            timeString = "0" + time;
        } else {
            timeString = String.valueOf(time);
        }
        return timeString;
    }

    /**
     * abre el marcador con un numero de telefono desde la aplicacion.
     */
    public void dialPhoneNumber(String phoneNumber, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));

        // The dialer starts only if some activity can take the intent; otherwise nothing happens.
        // ACTION_DIAL only fills in the number and places no call.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
