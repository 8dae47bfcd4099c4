/*
 * Shows the app's notification settings: a master switch and twelve per-event checkboxes kept in
 * the default shared preferences, plus a logout entry. When the screen is left (toolbar arrow,
 * back or destroy), a background Runnable reads the checkboxes, builds a comma-separated id list
 * and sends it with the stored user id to the REST endpoint picked by the stored platform number.
 * Logout deletes local users, sets a logout flag in "datosUsuario", clears the saved push token
 * and, once Firebase returns a token, reports it to the server with a session-closed flag. Only a
 * server reply of "1" opens the login screen. onCreate must run first because it loads the user
 * id, platform and ctx that every later path reads.
 */
package com.sms.kontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsActivity extends PreferenceActivity
{
	SharedPreferences pref;
	Preference cerrar_sesion;

	/**
	 * User id loaded from "datosUsuario" in onCreate and sent as the first field of both server
	 * queries.
	 */
	String iduser;

	/**
	 * Exception stack traces are printed into this writer, and its text is then appended to the
	 * log file.
	 */
	StringWriter errors = new StringWriter();   
	clsLog Log = new clsLog();

	/**
	 * Endpoints are set in onCreate from plataforma; URLRes is also recomputed before each REST
	 * call in obtnerRegistroGCM and MyThread.
	 */
	String URL="";
	String URLW="";
	String URLRes="";
	/**
	 * A value of 1 or 2 selects a specific server set and the alternate theme; any other value,
	 * including the default 0, selects the third server set.
	 */
	int plataforma=0;

	private OperacionesDB db;
	Funciones funcion;
	/**
	 * Filled asynchronously by the Firebase token callbacks, so it is empty until a callback has
	 * completed.
	 */
	String regid="";
	/**
	 * Holds the Settings.Secure ANDROID_ID, read in obtnerRegistroGCM and sent as a field of the
	 * token report.
	 */
	String strIMEI="";
	/**
	 * Session-closed flag sent in the token report; the logout dialog sets it to "1" before
	 * requesting the token, so the report carries "1".
	 */
	String cerrarASession="0";

	/**
	 * First "¤"-separated field of the last "¥" piece of the token-report reply; "1" means the
	 * server accepted it.
	 */
	public String registration;
	public String registrationStatus;	
	
	/**
	 * Last "¥" piece of the server's Result string, as seen by the parsing loop.
	 */
	String ResultRegistroGCM="";
	
	

	private Toolbar mToolBar;
	/**
	 * Takes the list view that PreferenceActivity already placed as child 0 of
	 * android.R.id.content and re-adds it inside the inflated activity_prefs layout, so the
	 * toolbar sits above the preferences. It must run after super.onCreate so that child exists.
	 */
	private void prepareLayout()
	{
		ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
		View parentContentView = contentFrameLayout.getChildAt(0);
		LinearLayout customView = (LinearLayout) View.inflate(this,R.layout.activity_prefs, null);

		// A view can have only one parent, so the frame is emptied before parentContentView is
		// added to customView; otherwise addView would throw IllegalStateException.
		contentFrameLayout.removeAllViews();

		customView.addView(parentContentView);
		contentFrameLayout.addView(customView);

		mToolBar = (Toolbar) customView.findViewById(R.id.toolbar);
		mToolBar.setTitle(getString(R.string.strPreferenciaMenu));
		mToolBar.setNavigationIcon(R.drawable.ic_back);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Starts the settings upload and then finishes; finishing also reaches onDestroy,
				// which starts one more upload thread.
				Thread thread = new Thread(new MyThread());
				thread.start();
				finish();
			}
		});
		mToolBar.setBackgroundColor(23);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prepareLayout();

		db = new OperacionesDB(this);
		db.open();  

		// The user data store "datosUsuario" is separate from the default preferences that hold
		// the switch and checkboxes.
		SharedPreferences prefs = getSharedPreferences("datosUsuario", MODE_PRIVATE);
		iduser = prefs.getString("userid", iduser);
		URL = prefs.getString("URL", URL); 
		plataforma = prefs.getInt("plataforma", plataforma);

		funcion= new Funciones();

		if (plataforma == 1){
			URLW="https://203.0.113.10/serviciows/Service.asmx";
			URLRes="https://203.0.113.10/KONTROLWSJSON";
			URL="https://203.0.113.10/serviciows/Service.asmx";
		}

		else{
			if (plataforma == 2){
				URLW="https://www.platform-two.example/PlatformWS/service.asmx";
				URLRes="https://www.platform-two.example/PlatformWSREST";
				URL="https://www.platform-two.example/PlatformWS/service.asmx";
			}
			else {
				URLW="https://203.0.113.10/KontrolWS/Service.asmx";
				URLRes="https://203.0.113.10/KontrolWSRest";
				URL="https://203.0.113.10/KontrolWS/Service.asmx";
			}
		}
		
		if(plataforma == 1 || plataforma == 2){
			setTheme(R.style.MyRandomTheme_Theme);
			getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
		}
		
		// The preference XML must be loaded before any findPreference call, because those calls
		// return null until it is loaded.
		addPreferencesFromResource(R.xml.preferences);
		// Application context kept for MyThread, which keeps running on its own thread after the
		// activity is gone.
		ctx = getApplicationContext();

		notificacion = (SwitchPreference)findPreference("notification");
		if (notificacion != null){
			// onPreferenceChange fires before the new value is stored, so isChecked returns the
			// old state. Turning the switch on gives activo=false, and all checkboxes are enabled
			// and checked. Turning it off gives activo=true, and all are disabled and unchecked.
			// Returning true lets the new value be saved.
			notificacion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					SwitchPreference s= (SwitchPreference) preference;
					boolean activo = s.isChecked();
					
					cambio_switch_activar(activo, true);					
					return true;
				}
			});
		}
		// Matches the checkboxes' enabled state to the saved switch without changing their saved
		// check marks.
		cambio_switch_activar_onCreate();

		
		cerrar_sesion = findPreference("general_cerrar_sesion");
		cerrar_sesion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		
				
				crearDialogoSalir();
				return false;
			}
		});	
	}

	/**
	 * With activar true, every checkbox that is found is disabled and unchecked. With activar
	 * false, each one is enabled and, only when marcar is true, checked; with marcar false the
	 * saved states stay as they are. A key missing from the XML yields null and is skipped. For
	 * persistent preferences, setChecked writes the value that MyThread later reads.
	 */
	public void cambio_switch_activar (boolean activar, boolean marcar){
		CheckBoxPreference item_exceso_velocidad = (CheckBoxPreference)findPreference("notification_exceso_velocidad");
		CheckBoxPreference item_boton_panico = (CheckBoxPreference)findPreference("notification_boton_panico");
		CheckBoxPreference item_licencia_vencida = (CheckBoxPreference)findPreference("notification_vencimiento_licencia");
		CheckBoxPreference item_tarjeta_vencida = (CheckBoxPreference)findPreference("notification_vencimiento_tarjeta");
		CheckBoxPreference item_temperatura = (CheckBoxPreference)findPreference("notification_temperatura");
		CheckBoxPreference item_mantenimiento = (CheckBoxPreference)findPreference("notification_mantenimiento");
		CheckBoxPreference item_no_transmision = (CheckBoxPreference)findPreference("notification_no_transmision");
		CheckBoxPreference item_ralenti = (CheckBoxPreference)findPreference("notification_ralenti");
		CheckBoxPreference item_frenado_brusco = (CheckBoxPreference)findPreference("notification_frenado_brusco");
		CheckBoxPreference item_acelerado_brusco = (CheckBoxPreference)findPreference("notification_acelerado_brusco");
		CheckBoxPreference item_entrada_geozona = (CheckBoxPreference)findPreference("notification_entrada_geozona");
		CheckBoxPreference item_salida_geozona = (CheckBoxPreference)findPreference("notification_salida_geozona");
		if (activar){
			if (item_exceso_velocidad != null){
				item_exceso_velocidad.setEnabled(false);
				item_exceso_velocidad.setChecked(false);
			}
			if (item_boton_panico != null){
				item_boton_panico.setEnabled(false);
				item_boton_panico.setChecked(false);
			}
			if (item_licencia_vencida != null){
				item_licencia_vencida.setEnabled(false);
				item_licencia_vencida.setChecked(false);
			}
			if (item_tarjeta_vencida != null){
				item_tarjeta_vencida.setEnabled(false);
				item_tarjeta_vencida.setChecked(false);
			}
			if (item_temperatura != null){
				item_temperatura.setEnabled(false);
				item_temperatura.setChecked(false);
			}
			if (item_mantenimiento != null){
				item_mantenimiento.setEnabled(false);
				item_mantenimiento.setChecked(false);
			}
			if (item_no_transmision != null){
				item_no_transmision.setEnabled(false);
				item_no_transmision.setChecked(false);
			}
			if (item_ralenti != null){
				item_ralenti.setEnabled(false);
				item_ralenti.setChecked(false);
			}
			if (item_frenado_brusco != null){
				item_frenado_brusco.setEnabled(false);
				item_frenado_brusco.setChecked(false);
			}
			if (item_acelerado_brusco != null){
				item_acelerado_brusco.setEnabled(false);
				item_acelerado_brusco.setChecked(false);
			}
			if (item_entrada_geozona != null){
				item_entrada_geozona.setEnabled(false);
				item_entrada_geozona.setChecked(false);
			}
			if (item_salida_geozona != null){
				item_salida_geozona.setEnabled(false);
				item_salida_geozona.setChecked(false);
			}
		}else{
			if (item_exceso_velocidad != null){
				item_exceso_velocidad.setEnabled(true);
				if (marcar){
					item_exceso_velocidad.setChecked(true);
				}
			}
			if (item_boton_panico != null){
				item_boton_panico.setEnabled(true);
				if (marcar){
					item_boton_panico.setChecked(true);
				}
			}
			if (item_licencia_vencida != null){
				item_licencia_vencida.setEnabled(true);
				if (marcar){
					item_licencia_vencida.setChecked(true);
				}
			}
			if (item_tarjeta_vencida != null){
				item_tarjeta_vencida.setEnabled(true);
				if (marcar){
					item_tarjeta_vencida.setChecked(true);
				}
			}
			if (item_temperatura != null){
				item_temperatura.setEnabled(true);
				if (marcar){
					item_temperatura.setChecked(true);
				}
			}
			if (item_mantenimiento != null){
				item_mantenimiento.setEnabled(true);
				if (marcar){
					item_mantenimiento.setChecked(true);
				}
			}
			if (item_no_transmision != null){
				item_no_transmision.setEnabled(true);
				if (marcar){
					item_no_transmision.setChecked(true);
				}
			}
			if (item_ralenti != null){
				item_ralenti.setEnabled(true);
				if (marcar){
					item_ralenti.setChecked(true);
				}
			}
			if (item_frenado_brusco != null){
				item_frenado_brusco.setEnabled(true);
				if (marcar){
					item_frenado_brusco.setChecked(true);
				}
			}
			if (item_acelerado_brusco != null){
				item_acelerado_brusco.setEnabled(true);
				if (marcar){
					item_acelerado_brusco.setChecked(true);
				}
			}
			if (item_entrada_geozona != null){
				item_entrada_geozona.setEnabled(true);
				if (marcar){
					item_entrada_geozona.setChecked(true);
				}
			}
			if (item_salida_geozona != null){
				item_salida_geozona.setEnabled(true);
				if (marcar){
					item_salida_geozona.setChecked(true);
				}
			}
		}
	}

	/**
	 * Trace: when "notification" has never been saved, desactivar stays false and the call is
	 * (true, false), so every checkbox is disabled and unchecked. A saved true gives (false,
	 * false), which enables them with their saved check states. Any exception is written to the
	 * log file.
	 */
	public void cambio_switch_activar_onCreate (){
		try {
			SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			Boolean desactivar = false;

			if(mySharedPreferences.contains("notification")) {
				desactivar = mySharedPreferences.getBoolean("notification", NOTIFICATION_DEFAULT);
			}

			cambio_switch_activar(!desactivar, false);
		} catch (Exception c) {
			c.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplication());
		}	
	}


	@Override
	public void onDestroy() {
		// The upload runs on a new thread started before super.onDestroy; it reads ctx, not the
		// activity, so it can finish after the activity is gone.
		Thread thread = new Thread(new MyThread());
		thread.start(); 

		super.onDestroy();
	}

	public void crearDialogoSalir() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cerrar sesión");
		builder.setMessage("Quieres cerrar la sesión?");

		builder.setIcon(R.drawable.ic_warning);
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				
				// Local users are deleted at once, whether or not the server later accepts the
				// token report.
				db.deleteUsuarios();

				
				// Set before the asynchronous token request so that obtnerRegistroGCM, which runs
				// later in the callback, sends "1".
				cerrarASession="1";
				// Without a connection, no token report is sent and the login screen is not opened
				// here; the local flags below are still written.
				if (funcion.isConnectedToInternet(getApplicationContext())) {
					FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
						if (task.isSuccessful()) obtnerRegistroGCM(task.getResult());
					});

				}


				SharedPreferences mySharedPreferences = getSharedPreferences("datosUsuario", MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				// The logout flag is committed immediately, before the server replies;
				// obtnerRegistroGCM writes it again on success.
				editor.putInt("logout", 1);
				editor.commit();

				DeleteRegistroGCM();
				//Borrar el badge
				ShortcutBadger.applyCount(getApplicationContext(), 0);

			}

		});


		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	
	
	
	
	/**
	 * Clears the saved fcmToken by writing an empty string; the token request only updates regid,
	 * and its callback may complete after the commit.
	 */
	public void DeleteRegistroGCM() {
			//Obtener el token para enviar las notificaciones push y conservarlo en una variable global
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult()!=null) regid = task.getResult();
			});

		//Limpiar el token de notificaciones guardado
		SharedPreferences mySharedPreferences = getSharedPreferences("datosUsuario", MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("fcmToken", "");
		editor.commit();
	}

/**
 * ID is the token delivered by the Firebase callback in the logout dialog. URLRes is recomputed
 * with the same platform mapping as in onCreate.
 */
public void obtnerRegistroGCM (String ID){
	if (plataforma == 1) URLRes="https://203.0.113.10/KONTROLWSJSON";
	else {
		if (plataforma == 2) URLRes="https://www.platform-two.example/PlatformWSREST";
		else URLRes="https://203.0.113.10/KontrolWSRest";
	}

		//Obtener el token para enviar las notificaciones push y conservarlo en una variable global
	FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
		if (task.isSuccessful() && task.getResult()!=null) regid = task.getResult();
	});



	// Read when the report is built, because strIMEI is not set anywhere else in this class.
	strIMEI = Settings.Secure.getString(getApplication().getContentResolver(),Settings.Secure.ANDROID_ID);

	//SI LA SESION ES CERRADA --> se envia 1, sino 0
	
    PackageInfo pInfo = null;
    
	PackageManager pm = getApplicationContext().getPackageManager();
	String pkName = getApplicationContext().getPackageName();
	
	try {
		// Package info supplies versionName, the last field of the report.
		pInfo = pm.getPackageInfo(pkName, 0);
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
	
	
	
	 // The query is "Tracking001¤" followed by six "¥"-joined fields: user id, token, "Android",
	 // ANDROID_ID, session flag and versionName. Example: user "7" and token "T" with flag "1"
	 // give "Tracking001¤7¥T¥Android¥<id>¥1¥<version>".
	 String urlGCM = URLRes + "/api/Servicio?strDatosConsulta=Tracking001" + "¤" 
             + iduser + "¥" + ID + "¥Android¥"+ strIMEI + "¥" + cerrarASession + "¥" + pInfo.versionName;
	 
	 
	 
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            
            Response.Listener<JSONObject> jsObjRequestListener = new Response.Listener<JSONObject>() {

            		            @Override
            		            public void onResponse(JSONObject response) {

            		           			// GUARDAR ID EN EL SERVIDOR
	            	   			JSONObject jsonObject;
						try {
							// The response is rebuilt from its text before Result is read; a
							// missing Result throws a JSONException, which is logged to the file.
							jsonObject = new JSONObject(String.valueOf(response));
	
							String Res= jsonObject.getString("Result");
	
							// A Result without "¥" is ignored, so nothing happens and no message
							// is shown.
							if(Res.contains("¥")){
								String[] ListConf = Res.split("¥");
	
								// Piece 0 is skipped and each later piece overwrites registration,
								// so the last piece decides. Example: "x¥1¤ok" splits into
								// ["x","1¤ok"], which gives registration "1".
								for (int i = 1, s1 = ListConf.length ; i < s1; i++) {
									ResultRegistroGCM = ListConf[i];
									String[] ListUserID= ResultRegistroGCM.split("¤");
									
									registration= ListUserID[0];													
								}
	
								// On acceptance, the logout flag is committed, the login screen
								// opens and this screen finishes.
								if (registration.equals("1")) {
									System.out.println("Se guardo");
	
									SharedPreferences mySharedPreferences = getSharedPreferences("datosUsuario", MODE_PRIVATE);
									SharedPreferences.Editor editor = mySharedPreferences.edit();
									editor.putInt("logout", 1);
									editor.commit();  
	
									Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
									startActivity(intent);
									finish();

									//Borrar el badge
									ShortcutBadger.applyCount(getApplicationContext(), 0);
								}else
								{
									Toast.makeText(getApplicationContext(), "Lo sentimos no se pudo registrar el ID en el servidor",Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace(new PrintWriter(errors));						   
							Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
						}    
					}
				};
            		
				Response.ErrorListener defaultListener = new Response.ErrorListener() {
            			public void onErrorResponse(VolleyError error) {
            				// The error text is followed by the log file name.
            				Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
            			}
				};
        		
        		
            		// GET request with no body; Volley delivers the response or the error to the
            		// listeners on the main thread.
            		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlGCM, null, jsObjRequestListener, defaultListener);
      		
      		    	queue.add(jsObjRequest);     		
}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity; the upload thread is started after that, and
		// onDestroy starts another.
		super.onBackPressed();
		Thread thread = new Thread(new MyThread());
		thread.start();
	}



	/**
	 * Does the same work as DeleteRegistroGCM, but on AsyncTask's background thread: it clears
	 * fcmToken and requests a token into regid.
	 */
	private class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (task.isSuccessful() && task.getResult()!=null) regid = task.getResult();
			});

			SharedPreferences mySharedPreferences = getSharedPreferences("datosUsuario", MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("fcmToken", "");
			editor.commit();
			return null;
		}
	}
	
	
	/**
	 * Runs on a plain Thread, so the blocking REST call stays off the UI thread. It reads the
	 * twelve checkbox keys in a fixed order, and the ids reach the server in that order.
	 */
	private class MyThread implements Runnable
	{
		@Override
		public void run() 
		{
			//Obtener los valores seleccionados por el usuario y grabarlo en el servidor
			//Una clave ausente conserva el valor de la anterior
			Boolean activo = false;
			List<String> idCobertura = new ArrayList<String>();
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx); 
				// Example of the carry-over: if exceso_velocidad is true and boton_panico has
				// never been saved, "20" is added as well, because activo still holds true.
				if(settings.contains("notification_exceso_velocidad")) {
					activo = settings.getBoolean("notification_exceso_velocidad", NOTI_EXCESO_VELOCIDAD_DEFAULT);
				}
				if(activo){
					idCobertura.add("12");
				}
				
				if(settings.contains("notification_boton_panico")) {
					activo = settings.getBoolean("notification_boton_panico", NOTI_BOTON_PANICO_DEFAULT);
				}
				if(activo){
					idCobertura.add("20");
				}
				
				if(settings.contains("notification_vencimiento_licencia")) {
					activo = settings.getBoolean("notification_vencimiento_licencia", NOTI_LICENCIA_VENCIDA_DEFAULT);
				}
				if(activo){
					idCobertura.add("133");
				}
				
				if(settings.contains("notification_vencimiento_tarjeta")) {
					activo = settings.getBoolean("notification_vencimiento_tarjeta", NOTI_TARJETA_VENCIDA_DEFAULT);
				}
				if(activo){
					idCobertura.add("132");
				}
				
				if(settings.contains("notification_temperatura")) {
					activo = settings.getBoolean("notification_temperatura", NOTI_TEMPERATURA_DEFAULT);
				}
				if(activo){
					idCobertura.add("137");
				}
				
				if(settings.contains("notification_mantenimiento")) {
					activo = settings.getBoolean("notification_mantenimiento", NOTI_MANTENIMIENTO_DEFAULT);
				}
				if(activo){
					idCobertura.add("143");
				}
				
				if(settings.contains("notification_no_transmision")) {
					activo = settings.getBoolean("notification_no_transmision", NOTI_NOTRANSMISION_DEFAULT);
				}
				if(activo){
					idCobertura.add("139");
				}

				if(settings.contains("notification_ralenti")) {
					activo = settings.getBoolean("notification_ralenti", NOTI_RALENTI_DEFAULT);
				}
				if(activo){
					idCobertura.add("4");
				}

				if(settings.contains("notification_frenado_brusco")) {
					activo = settings.getBoolean("notification_frenado_brusco", NOTI_FRENADOBRUSCO_DEFAULT);
				}
				if(activo){
					idCobertura.add("62");
				}

				if(settings.contains("notification_acelerado_brusco")) {
					activo = settings.getBoolean("notification_acelerado_brusco", NOTI_ACELERADOBRUSCO_DEFAULT);
				}
				if(activo){
					idCobertura.add("61");
				}

				if(settings.contains("notification_entrada_geozona")) {
					activo = settings.getBoolean("notification_entrada_geozona", NOTI_CUMPLIOPROGRAMACION_DEFAULT);
				}
				if(activo){
					idCobertura.add("86");
				}

				if(settings.contains("notification_salida_geozona")) {
					activo = settings.getBoolean("notification_salida_geozona", NOTI_NOCUMPLIOPROGRAMACION_DEFAULT);
				}
				if(activo){
					idCobertura.add("87");
				}

				// Each id gets a trailing comma, and the last one is trimmed on the final pass.
				// Example: ["12","20"] gives "12," then "12,20," then "12,20". An empty list
				// leaves "".
				String id = "";
				for(int i = 0; i < idCobertura.size(); i++) {
					id += idCobertura.get(i) + ",";
					if (i == idCobertura.size() - 1){
						id = id.substring(0, id.length() - 1);
					}
				}

				if (plataforma == 1) URLRes="https://203.0.113.10/KONTROLWSJSON";
				else {
					if (plataforma == 2) URLRes="https://www.platform-two.example/PlatformWSREST";
					else URLRes="https://203.0.113.10/KontrolWSRest";
				}
				// The query is "KontrolA035¤" followed by the user id, "¥" and the list, for
				// example "KontrolA035¤7¥12,20". With no boxes checked it ends with "¥".
				String ResLogin = ConectionWSRes.InvocarWSRes(URLRes + "/api/Servicio?strDatosConsulta=KontrolA035" 
						+ "¤" + iduser + "¥" + id);

				// A null result means the call failed; the Toast is posted to the UI thread
				// because this code runs on a background thread.
				if (ResLogin == null) {
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show());
				}
			} catch (Exception e) {
				// Any other exception is only printed and is not written to the log file.
				e.printStackTrace();
			} 
		}
	}

	/**
	 * These key names are repeated as string literals in findPreference and MyThread, so a renamed
	 * key must be changed in all three places.
	 */
	public static final String NOTIFICATION_KEY = "notification";
	public static final boolean NOTIFICATION_DEFAULT = true;

	/**
	 * Master switch, assigned in onCreate; it is null if the preference XML lacks the
	 * "notification" key.
	 */
	SwitchPreference notificacion;
	CheckBoxPreference notificacionCB;
	/**
	 * Application context assigned in onCreate and read by MyThread to open the default
	 * preferences.
	 */
	Context ctx;

	public static final String NOTI_EXCESO_VELOCIDAD_KEY = "notification_exceso_velocidad";
	public static final boolean NOTI_EXCESO_VELOCIDAD_DEFAULT = true;

	public static final String NOTI_BOTON_PANICO_KEY = "notification_boton_panico";
	public static final boolean NOTI_BOTON_PANICO_DEFAULT = true;

	public static final String NOTI_LICENCIA_VENCIDA_KEY = "notification_vencimiento_licencia";
	public static final boolean NOTI_LICENCIA_VENCIDA_DEFAULT = true;

	public static final String NOTI_TARJETA_VENCIDA_KEY = "notification_vencimiento_tarjeta";
	public static final boolean NOTI_TARJETA_VENCIDA_DEFAULT = true;

	public static final String NOTI_TEMPERATURA_KEY = "notification_temperatura";
	public static final boolean NOTI_TEMPERATURA_DEFAULT = true;

	public static final String NOTI_MANTENIMIENTO_KEY = "notification_mantenimiento";
	public static final boolean NOTI_MANTENIMIENTO_DEFAULT = true;

	public static final String NOTI_NOTRANSMISION_KEY = "notification_no_transmision";
	public static final boolean NOTI_NOTRANSMISION_DEFAULT = true;

	public static final String NOTI_RALENTI_KEY = "notification_ralenti";
	public static final boolean NOTI_RALENTI_DEFAULT = true;

	public static final String NOTI_FRENADOBRUSCO_KEY = "notification_frenado_brusco";
	public static final boolean NOTI_FRENADOBRUSCO_DEFAULT = true;

	public static final String NOTI_ACELERADOBRUSCO_KEY = "notification_acelerado_brusco";
	public static final boolean NOTI_ACELERADOBRUSCO_DEFAULT = true;

	/**
	 * Paired with the "notification_entrada_geozona" key and used as the default when MyThread
	 * reads that key; the next pair serves the "salida" key.
	 */
	public static final String NOTI_CUMPLIOPROGRAMACION_KEY = "notification_entrada_geozona";
	public static final boolean NOTI_CUMPLIOPROGRAMACION_DEFAULT = true;

	public static final String NOTI_NOCUMPLIOPROGRAMACION_KEY = "notification_salida_geozona";
	public static final boolean NOTI_NOCUMPLIOPROGRAMACION_DEFAULT = true;













}
