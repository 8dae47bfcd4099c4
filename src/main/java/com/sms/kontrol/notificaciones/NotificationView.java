/*
 * Shows one notification whose details arrive as extras in the launching intent. On creation it
 * cancels the matching system notification, shows its subject, text and received time, and marks
 * the stored record as read through OperacionesDB. The up arrow and the back key both lead to
 * regresar. It saves the notification type and selected id to the "datosUsuario" preferences and
 * brings frmNotificacion to the front. The database opened in onCreate is closed in onDestroy.
 */
package com.sms.kontrol.notificaciones;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class NotificationView extends AppCompatActivity {

    /**
     * regresar stores this as the string "1" under "tipoNotificacion".
     */
    public static final int NOTIFICACION_SIMPLE = 1;

    clsLog Log = new clsLog();
    StringWriter errors = new StringWriter();

    /**
     * Keeps "0" if onCreate fails before reading the "id" extra, so regresar then saves "0" as the
     * selected notification.
     */
    String idNotiInsertada = "0";
    SharedPreferences pref;

    private OperacionesDB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_view_act);
        try {

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Cancelar la notificación
            if(getIntent().getExtras() != null)
                notificationManager.cancel(getIntent().getExtras().getInt("notificationID"));

            //gets the instance of the SharedPreferences
            pref = getApplicationContext().getSharedPreferences("datosUsuario",
                    Context.MODE_PRIVATE);

            // Mostrar boton de regreso en la barra
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("Notificación");
            actionBar.setDisplayHomeAsUpEnabled(true);


            TextView tvAsunto = (TextView)findViewById(R.id.tvAsunto);

            // If the intent carries no extras, this call throws and control jumps to the catch
            // below. An "asunto" of "MTTO" is replaced by a fixed heading, and any other subject
            // is shown as it is.
            if(getIntent().getExtras().getString("asunto").equals("MTTO"))
                tvAsunto.setText("Notificación por mantenimiento");
            else
                tvAsunto.setText(getIntent().getExtras().getString("asunto"));


            TextView tvDetalle = (TextView)findViewById(R.id.tvDetalle);
            tvDetalle.setText(getIntent().getExtras().getString("text"));

            TextView tvFecha = (TextView)findViewById(R.id.tvFecha);
            String fecha = getIntent().getExtras().getString("fecha");

            // "fecha" must use a 12-hour clock with an AM/PM marker. The shown text is reordered
            // day first and drops the seconds. A parse failure skips every later step, including
            // marking the notification read.
            SimpleDateFormat spl = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            SimpleDateFormat spf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

            String fechaFormateada = spf.format(spl.parse(fecha));
            tvFecha.setText("Recibido: " + fechaFormateada);

            // Inicializar Base de datos
            db = new OperacionesDB(this);
            // Must run before actualizarNotification. onDestroy closes the database only if this
            // point was reached.
            db.open();

            //Id de notificación
            idNotiInsertada = getIntent().getExtras().getString("id");

            // Actualizar notificacion como leida
            db.actualizarNotification(idNotiInsertada, true);

        } catch (Exception e) {

            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplication());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow takes the same path as the back key.
            case android.R.id.home :
                regresar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cerrar Base de datos
        if(db != null)
            db.close();
    }

    @Override
    public void onBackPressed() {
        regresar();
    }

    /**
     * Relies on pref having been set in onCreate.
     */
    public void regresar() {
        Intent myIntent = new Intent(NotificationView.this, frmNotificacion.class);

        //Set the values for notification type and the id of notification selected
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("tipoNotificacion", String.valueOf(NOTIFICACION_SIMPLE));
        editor.putString("notiSeleccionada", idNotiInsertada);
        // commit writes synchronously, so the values are stored before the activity below is
        // started.
        editor.commit();

        //Regresar a la actividad anterior
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
        finish();
    }
}
