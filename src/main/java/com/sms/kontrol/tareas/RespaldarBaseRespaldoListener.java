/*
 * Copies the app's FleetManager database file into Downloads/RESPALDOS_DB/ under a timestamped
 * name on a background thread. onPreExecute shows a progress dialog, doInBackground runs the copy
 * and stores the outcome in exito, and onPostExecute dismisses the dialog and shows a success or
 * failure toast. Failures are logged with android.util.Log and reported as false rather than
 * thrown.
 */
package com.sms.kontrol.tareas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RespaldarBaseRespaldoListener extends AsyncTask<String, Void, String> {

    Context contexto;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the main thread sees the final value.
     */
    boolean exito;

    private ProgressDialog progressDialog;


    public RespaldarBaseRespaldoListener(Context contexto) {
        this.contexto = contexto;
    }

    @Override
    protected String doInBackground(String... params) {

      exito = RespaldarBaseDatos(contexto);


        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        progressDialog.dismiss();
        alerta(exito);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created on the main thread before the copy starts, and dismissed in onPostExecute.
        progressDialog = ProgressDialog.show(contexto, "", "Respaldando la base de datos..", true);
    }


    public boolean RespaldarBaseDatos(Context contexto) {
        // In this pattern h is the 12-hour clock with no leading zero and dots separate the time
        // fields, so 3:07:09 in the afternoon becomes 3.07.09 PM in the file name.
        String fechaHora = new SimpleDateFormat("dd-MM-yyyy h.mm.ss a", Locale.ENGLISH).format(new Date());
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/RESPALDOS_DB/");

        if (!direct.exists()) {
            // mkdir creates only the last folder level, and either outcome is only logged; the
            // copy is attempted anyway.
            if (direct.mkdir()) {
               Log.e("Respaldo de base", "Si se creo el directorio");
            } else {
                Log.e("Respaldo de base", "El directorio no fue creado");
            }
        }

        File sd = Environment.getDataDirectory();
        // Resolved against the data directory; File collapses the doubled slashes into single
        // separators.
        String nombreBase = "//data//com.sms.kontrol//databases//FleetManager";
        File bhd = new File(sd, nombreBase);


        File destino = new File(direct, fechaHora + "_FleetManager" + ".db");



        try {
            // When the database file is missing, no destination file is created and false is
            // returned.
            if (bhd.exists()) {
                FileChannel src = new FileInputStream(bhd).getChannel();
                FileChannel dst = new FileOutputStream(destino).getChannel();
                // Copies src.size() bytes starting at position 0 of the destination.
                dst.transferFrom(src, 0, src.size());

                src.close();
                dst.close();

                return true;

            } else {
                Log.e("Error en respaldo", "La base de datos no existe" );
                return false;
            }
        } catch (Exception e) {
            Log.e("Error en respaldo", "Ocurrio un exepcion: " + e.getMessage());
            return false;
        }


    }

    public void alerta(boolean exito){
        if (exito) {
            Toast.makeText(contexto, "El respaldo se ha generado con exito", Toast.LENGTH_SHORT).show();;
        }else {
            Toast.makeText(contexto, "Error al interntar hacer el respaldo", Toast.LENGTH_SHORT).show();;
        }


    }

}
