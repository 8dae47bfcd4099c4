/*
 * Signs a user in against a REST service and then opens one of two home screens. On creation it
 * starts a Play flexible in-app update check and requests runtime permissions. It reads a device
 * identifier and, when the local database holds a remembered user who did not log out, opens the
 * home screen without showing the form. The login button validates both fields, hashes the
 * password and calls obtnerAutenticacionUsuario. The Volley response of that call fills the
 * account fields from a delimited result string and passes it to
 * getResultobtnerAutenticacionUsuario, which saves them in the "datosUsuario" preferences and
 * starts the next activity. The click handler, the request callbacks and the result method share
 * state through instance fields, including the progress dialog that the handlers dismiss.
 */
package com.sms.kontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sms.kontrol.vercargadora.VerCargadora;
import com.sms.library.Encriptor;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are not local to one method: they carry values from onCreate and the click
 * handler into the asynchronous request callbacks and the result method.
 */
public class LoginActivity extends Activity {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST  = 9000;
	public static final String EXTRA_MESSAGE = "message";
    /**
     * 1000 * 3600 * 24 * 30 = 2,592,000,000 ms, which is thirty days; the long literal 1000L keeps
     * the product out of int range, where it would overflow past 2,147,483,647.
     */
    public static final long EXPIRATION_TIME_MS = 1000L * 3600 * 24 * 30;
	private static final int RC_APP_UPDATE = 100;
    /**
     * Keys of the preferences file named after this class's simple name, which setRegistrationId
     * writes; they are separate from the "datosUsuario" file.
     */
    private static final String PROPERTY_USER = "user";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
    EditText userNameET;
    EditText passWordET;
    CheckBox rememberPassword;
    Button loginButton;
    /**
     * Filled from field 4 of a login result record and saved as "esTransportista".
     */
    int esTransportista = 0;
    /**
     * login, remember, password and userid are first read from the local user row in onCreate;
     * userid is then overwritten by each login result record.
     */
    String login;
    String remember;
    String password;
    String userid;
    ImageView iv_logo;
    Bundle bundle;	
	private static final int DIALOGO_SALIR = 2;
	private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 1;
	/**
	 * Created anew on each connected login attempt, so it stays null until the first one; every
	 * dismiss call checks for null for that reason.
	 */
	private ProgressDialog DialogoProgreso;
	private static int sTheme;
	private Cursor cursor;
    private OperacionesDB db;
    /**
     * CargadoraAccess and CargadoraAsignar come from fields 1 and 2 of a login result record.
     */
    int CargadoraAccess;
    int CargadoraAsignar;
    String strError = "";
    String passwd = "";
    String mostrarCargadora ="";
    String ActivaDesactivaNotifiaciones ="";
    String Companyid = "";
    int plataforma =0; //0, 1 or 2: selects logo and servers
    clsLog Log = new clsLog();
	StringWriter errors = new StringWriter();
	/**
	 * FCM token: the click handler reads it from the "fcmToken" preference and, when none is
	 * stored, asks Firebase for one asynchronously.
	 */
	private String regid = "";
	TimeOut TimeOutClase = new TimeOut();
	String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * This single array is passed to requestPermissions, and validatePermissions indexes it by the
	 * position of each grant result, so its order must match the order of the request.
	 */
	private final String[] permissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.INTERNET,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.RECEIVE_BOOT_COMPLETED,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.VIBRATE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.POST_NOTIFICATIONS
	};
	/**
	 * The "datosUsuario" file opened in onCreate; the click handler and the result method use it,
	 * so they depend on onCreate having run first.
	 */
	SharedPreferences pref = null;
	/**
	 * Starts from the stored value and is replaced with ANDROID_ID on Android 10 and later, or
	 * getImei on 8 and 9, once READ_PHONE_STATE is granted; below 8 the stored value is kept.
	 */
	String strIMEI = "";
	/**
	 * URLW and URLRes are the SOAP and REST base addresses chosen by plataforma; they are saved as
	 * "URL" and "URLRes" after a successful login.
	 */
	String URLW;
	String URLRes;
	String nameLog;
	Funciones funcion;
    public String registration;
    public String registrationStatus;
	/**
	 * A value of 1 stops onCreate from signing in automatically and blanks the password field; a
	 * successful login writes it back as 0.
	 */
	int logout;
	AppUpdateManager mAppUpdateManager;
	/**
	 * Registered in onCreate and removed in onStop; once a flexible update finishes downloading,
	 * it offers the install snackbar.
	 */
	private final InstallStateUpdatedListener installStateUpdatedListener = state -> {
		if (state.installStatus() == InstallStatus.DOWNLOADED) {
			showCompletedUpdate();
		}
	};

	@Override
	protected void onActivityResult(int req, int result, Intent data) {
		// Only results from the update flow are handled here; any result other than RESULT_OK,
		// whether the user cancelled or the flow failed, shows the toast.
		if (req == RC_APP_UPDATE && result != RESULT_OK) {
			Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show();
		}

		super.onActivityResult(req, result, data);
	}

	private void showCompletedUpdate() {
		// LENGTH_INDEFINITE keeps the bar on screen until the user acts; completeUpdate installs
		// the downloaded update and restarts the app.
		Snackbar snackbar = Snackbar.make(
				findViewById(android.R.id.content),
				"New app is ready!", Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction("Install", view -> mAppUpdateManager.completeUpdate());
		snackbar.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MultiDex.install(getApplicationContext());
		setContentView(R.layout.activity_login);
		funcion = new Funciones();
		mAppUpdateManager = AppUpdateManagerFactory.create(this);
		// The lookup is asynchronous, so the update flow starts later from the success listener,
		// and only for flexible updates; RC_APP_UPDATE routes its outcome to onActivityResult.
		Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
				// Request the update.
				if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					try {
						mAppUpdateManager.startUpdateFlowForResult(
								// The info returned by 'getAppUpdateInfo()'.
								appUpdateInfo,
								// Flexible update, installed once downloaded.
								AppUpdateType.FLEXIBLE,
								// The current activity making the update request.
								this,
								// Include a request code to later monitor this update request.
								RC_APP_UPDATE);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mAppUpdateManager.registerListener(installStateUpdatedListener);

		// POST_NOTIFICATIONS exists only from Android 13, so only that branch checks it. Both
		// branches request the full array, which is why validatePermissions accepts a denial of
		// that one permission on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(this, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);
			}
		}else{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(this, permissions, MULTIPLE_PERMISSIONS_REQUEST_CODE);
			}
		}

		// The same file that a successful login writes, so plataforma, logout and the device id
		// from the last session seed this start.
		pref = getSharedPreferences("datosUsuario", MODE_PRIVATE);
		logout = pref.getInt("logout", 0);
		plataforma = pref.getInt("plataforma", plataforma);
		strIMEI = pref.getString("strIMEI", strIMEI);

		// Default addresses, which are those of platform 0.
		URLW = "https://203.0.113.10/KontrolWS/Service.asmx";
		URLRes = "https://203.0.113.10/KontrolWSRest";

		nameLog = "mkontrol_log.txt";

		userNameET = (EditText) findViewById(R.id.etUsuario);
		passWordET = (EditText) findViewById(R.id.etContrasenna);
		rememberPassword = (CheckBox) findViewById(R.id.rememberPassword);
		iv_logo = (ImageView) findViewById(R.id.iv_logo);

        loginButton = (Button) findViewById(R.id.button1);
        // Opened here and closed in onDestroy.
        this.db = new OperacionesDB(this);
        this.db.open();

        if (this.db != null)
        {
            try
            {
                // Columns are read by position: 0 userid, 1 password, 2 remember, 3 login, 4
                // mostrarCargadora. The loop overwrites the fields on each row, so with several
                // rows the last one wins.
                this.cursor = this.db.obtenerUsuario();
                if (this.cursor.moveToFirst())
                {
                    do
                    {
                        userid = this.cursor.getString(0);
                        password = this.cursor.getString(1);
                        remember = this.cursor.getString(2);
                        login = this.cursor.getString(3);
						mostrarCargadora = this.cursor.getString(4);
                    }
                    while (this.cursor.moveToNext());

                    if (remember.equals("1")) {
                        userNameET.setText(login);
						// After an explicit logout only the user name is filled in. Otherwise the
						// activity picks the logo, starts the home screen and finishes, with no
						// call to the server.
						if(logout == 1){
							passWordET.setText("");
						}else{
							passWordET.setText(password);

							// Any value other than 0 or 1 falls through to the third logo.
							if(plataforma == 0)
								iv_logo.setImageResource(R.drawable.mkontrol_gota);
							else if(plataforma == 1)
								iv_logo.setImageResource(R.drawable.logo2);
							else
								iv_logo.setImageResource(R.drawable.logobitrack);

							// "1" leads to VerCargadora and anything else to
							// MenuPrincipalActivity; the result method applies the same rule after
							// a server login.
							if (mostrarCargadora.equals("1")) {
								Intent menuPrincipal = new Intent(getApplicationContext(), VerCargadora.class);
								startActivity(menuPrincipal);
								finish();
							} else {
								Intent menuPrincipal = new Intent(getApplicationContext(), MenuPrincipalActivity.class);
								startActivity(menuPrincipal);
								finish();
							}
						}
						// The box is checked unless the user logged out; this only matters when
						// the activity stays open.
						rememberPassword.setChecked(logout != 1);
                    } else {
                        userNameET.setText("");
                        passWordET.setText("");
                        rememberPassword.setChecked(false);
                    }
                }
            }
            finally
            {
                // The finally block closes the cursor even if reading a row throws; onDestroy
                // closes it again.
                if (this.cursor != null)
                    this.cursor.close();
            }
        }

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean cancel = false;
				View focusView = null;

				// Reset errors.
				userNameET.setError(null);
				passWordET.setError(null);

				// Stored FCM token
				regid = pref.getString("fcmToken", regid);
				// With a stored token, the servers are switched to those of the stored platform;
				// platform 0 keeps the current addresses. Without one, the Firebase callback sets
				// regid only after this handler has returned, so this click still uses the
				// previous value.
				if(!regid.equals("")){
					if(plataforma == 1)
					{
						URLW = "https://203.0.113.10/bluefenyxws/Service.asmx";
						URLRes = "https://203.0.113.10/KONTROLWSJSON";
					}
					else if(plataforma == 2)
					{
						URLW = "https://www.platform-b.example/BitrackWS/service.asmx";
						URLRes = "https://www.platform-b.example/BitrackWSREST";
					}
                }else{
					FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							regid = task.getResult();
						}
					});
				}
				System.out.println("Tokend" + regid);
				// Check if the EditText has text.
				if (userNameET.getText().length() == 0 || userNameET.getText().toString() == ""){
					userNameET.setError(getString(R.string.error_field_required));
					focusView = userNameET;
					cancel = true;
				}
				else if (passWordET.getText().length() == 0 || passWordET.getText().toString() == ""){
					passWordET.setError(getString(R.string.error_field_required));
					focusView = passWordET;
					cancel = true;
				}

				if (cancel) {
					focusView.requestFocus();
				} else{
					// Both values are trimmed and stored in fields declared at the end of the
					// class, because the request and the result method read them later.
					editTextUsername = userNameET.getText().toString().trim();
					editTextPassword = passWordET.getText().toString().trim();
					// get hash
					passwd = Encriptor.getStringMessageDigest(editTextPassword, Encriptor.SHA1);
					// With no connection only a toast is shown and no dialog is opened, so nothing
					// needs to be dismissed.
					if (funcion.isConnectedToInternet(getApplicationContext())) {
						DialogoProgreso = new ProgressDialog(LoginActivity.this);
						DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						DialogoProgreso.setMessage(getString(R.string.dialogo_iniciar));
						DialogoProgreso.setIndeterminate(true);
						// Not cancelable, so it stays open until one of the response or error
						// handlers dismisses it.
						DialogoProgreso.setCancelable(false);
						DialogoProgreso.show();
						//Autenticar usuario por API
						obtnerAutenticacionUsuario();
					} else {
						Toast toast1 =Toast.makeText(getApplicationContext(),"Verifique la conexión a internet e intente nuevamente.", Toast.LENGTH_LONG);
						toast1.show();
					}
				}
			}

		});

		// Only afterTextChanged does work: it clears the "required" error as soon as the user
		// edits the name.
		userNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		userNameET.setError(null);
	    	}
		});

		// If READ_PHONE_STATE is not granted yet, onCreate stops here, and
		// onRequestPermissionsResult reads the identifier again once the grant arrives.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			strIMEI = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			strIMEI = telephonyManager.getImei();
		}
	}

	@Override
	protected void onStop() {
		if (mAppUpdateManager != null) {
			mAppUpdateManager.unregisterListener(installStateUpdatedListener);
		}
		super.onStop();
	}

	/**
	 * Builds a GET query whose value is a fixed prefix and "¤" followed by the user name, hash,
	 * device id and version name joined by "¥". Only the user name is URI-encoded: "ana perez"
	 * becomes "ana%20perez". A new Volley queue is created on each call.
	 */
	public void obtnerAutenticacionUsuario()
	{
		PackageManager manager = getApplicationContext().getPackageManager();
		String name = getApplicationContext().getPackageName();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = info.versionName;

		String strInfoVehiculo = "KontrolA086¤"+Uri.encode(editTextUsername)+"¥"+passwd.toUpperCase()+"¥"+strIMEI+"¥"+versionName;
		String URL = "https://203.0.113.10/KontrolWSRest/api/Servicio?strDatosConsulta=";
		URL += strInfoVehiculo;
		RequestQueue MyRequestQueue = Volley.newRequestQueue(getApplicationContext());
		JsonObjectRequest MyStringRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
				new Response.Listener<JSONObject>(){
					@Override
					public void onResponse(JSONObject response) {

						try {
							// Re-parses the response into a new object and reads its "Result"
							// string, which holds the login answer.
							JSONObject jsonObj = new JSONObject(String.valueOf(response));
							// Getting JSON data by key
							String StrLogin = jsonObj.getString("Result");
							// A Result with "¥" is split into records, and element 0 is skipped.
							// Each record splits on "¤" into eight fields, and the last record
							// overwrites the earlier ones. For example "X¥15¤1¤0¤2¤0¤1¤1¤7" gives
							// userid "15", CargadoraAccess 1, CargadoraAsignar 0, plataforma 2,
							// esTransportista 0, mostrarCargadora "1", notifications "1" and
							// Companyid "7".
							if (StrLogin.contains("¥")) {
								String[] ListCargadoras = StrLogin.split("¥");
								// Runs once per answer, before any record is parsed.
								db.deleteComandoNet();
								for (int a = 1; a < ListCargadoras.length; a++) {
									ResulobtnerAutenticacionUsuario = ListCargadoras[a];
									String[] Cargadoras = ResulobtnerAutenticacionUsuario.split("¤");
									userid = Cargadoras[0];
									CargadoraAccess = Integer.parseInt(Cargadoras[1]);
									CargadoraAsignar = Integer.parseInt(Cargadoras[2]);
									plataforma = Integer.parseInt(Cargadoras[3]);
									esTransportista = Integer.parseInt(Cargadoras[4]);
									mostrarCargadora = Cargadoras[5];
									ActivaDesactivaNotifiaciones = Cargadoras[6];
									Companyid = Cargadoras[7];
								}
								getResultobtnerAutenticacionUsuario(StrLogin);
							} else {
								// A Result without "¥" is only logged with the error_asyncallWS
								// prefix; the dialog closes and the user sees no message.
								if (DialogoProgreso != null) {
									DialogoProgreso.dismiss();
								}
								Log.appendLog(getResources().getText(R.string.error_asyncallWS) + StrLogin, nameLog, getApplication());
							}
						} catch (JSONException e) {
							// Reached when the response has no "Result" key; the stack trace is
							// added to the log file.
							if (DialogoProgreso != null) {
								DialogoProgreso.dismiss();
							}
							// errors is shared and never reset, so each log entry holds every
							// trace gathered so far in this activity.
							e.printStackTrace(new PrintWriter(errors));
							Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failure: the dialog closes and the toast names the log
						// file.
						if (DialogoProgreso != null) {
							DialogoProgreso.dismiss();
						}
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
					}
				});
		MyRequestQueue.add(MyStringRequest);
	}

	//Respuesta del API de autenticación del usuario.
	private void getResultobtnerAutenticacionUsuario (String result)
	{
		// A null result is reported as a connection error.
		if (result == null) {
			if (DialogoProgreso != null)
				DialogoProgreso.dismiss();
			Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
		}
		else if (errorDoInBg == false) {
			// An empty userid or "0" means the server rejected the credentials, so the login form
			// stays on screen.
			if (userid == null || userid.equals("") || userid.equals("0")) {
				if (DialogoProgreso != null)
					DialogoProgreso.dismiss();
				CharSequence Errorsession = getResources().getText(R.string.error_login);
				Toast.makeText(getApplicationContext(), Errorsession, Toast.LENGTH_LONG).show();
			} else {
				//CerrarDialog
				if (DialogoProgreso != null)
					DialogoProgreso.dismiss();
				// "1" when the box is checked; it is saved as "remember".
				String stringRemember = "0";
				if (rememberPassword.isChecked())
					stringRemember = "1";
				// the servers of the platform that the login answered (the click chose them by the stored one)
				if (plataforma == 1) {
					URLW = "https://203.0.113.10/bluefenyxws/Service.asmx";
					URLRes = "https://203.0.113.10/KONTROLWSJSON";
				} else if (plataforma == 2) {
					URLW = "https://www.platform-b.example/BitrackWS/service.asmx";
					URLRes = "https://www.platform-b.example/BitrackWSREST";
				} else {
					URLW = "https://203.0.113.10/KontrolWS/Service.asmx";
					URLRes = "https://203.0.113.10/KontrolWSRest";
				}
				// Saves the account data, the chosen addresses and the device id for later
				// activities. Writing logout as 0 clears the flag that stops onCreate's automatic
				// sign-in.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("userid", userid);
				editor.putString("password", editTextPassword);
				editor.putString("remember", stringRemember);
				editor.putString("login", editTextUsername);
				editor.putString("URL", URLW);
				editor.putString("URLRes", URLRes);
				editor.putString("nameLog", nameLog);
				editor.putInt("CargadoraAccess", CargadoraAccess);
				editor.putInt("CargadoraAsignar", CargadoraAsignar);
				editor.putInt("plataforma", plataforma);
				editor.putInt("esTransportista", esTransportista);
				editor.putString("strIMEI", strIMEI);
				editor.putString("mostrarCargadora", mostrarCargadora);
				editor.putString("ActivaDesactivaNotifiaciones", ActivaDesactivaNotifiaciones);
				editor.putString("Companyid", Companyid);
				editor.putInt("logout", 0);
				// commit writes synchronously, so the values are stored before the next activity
				// starts and reads them.
				editor.commit();
				if (mostrarCargadora.equals("1")) {
					Intent menuPrincipal = new Intent(getApplicationContext(), VerCargadora.class);
					startActivity(menuPrincipal);
					finish();
				} else {
					Intent menuPrincipal = new Intent(getApplicationContext(), MenuPrincipalActivity.class);
					startActivity(menuPrincipal);
					finish();
				}
			}
		} else {
			// The error path is taken when errorDoInBg is true: "-400" is shown as a connection
			// error and anything else as an unexpected error that names the log file.
			if (result.equals("-400")) {
				//CerrarDialog
				if (DialogoProgreso != null)
					DialogoProgreso.dismiss();
				Toast.makeText(getApplicationContext(), R.string.error_conexion, Toast.LENGTH_LONG).show();
			}
			else
			{
				//CerrarDialog
				if (DialogoProgreso != null)
					DialogoProgreso.dismiss();
				String stringError = getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt";
				Toast toast1 = Toast.makeText(getApplicationContext(), stringError, Toast.LENGTH_LONG);
				toast1.show();
			}
		}
	}

	@Override
    protected Dialog onCreateDialog (int id)
    {
        // Only the exit dialog is built here; any other id returns null.
        if (id == DIALOGO_SALIR)
            return crearDialogoSalir ();
        return null;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Back is consumed and shows an exit confirmation instead of closing the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            showDialog (DIALOGO_SALIR);

            return true;
        }

        return super.onKeyDown (keyCode, event);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When the request is accepted, the device identifier is read the same way as at the end
		// of onCreate. It stays in memory and is saved only after a successful login.
		if(requestCode == MULTIPLE_PERMISSIONS_REQUEST_CODE){
			if (validatePermissions(grantResults)) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					strIMEI = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				else {
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					strIMEI = telephonyManager.getImei();
				}
			} else {
				permissionRejected();
			}
		}

	}
	
	/**
	 * Yes finishes the activity and No only closes the dialog.
	 */
	private Dialog crearDialogoSalir ()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (getResources ().getText (R.string.dialogo_titulo_salir));
        builder.setMessage (getResources ().getText (R.string.dialogo_mensaje_salir));
        builder.setIcon (R.drawable.ic_warning);
        builder.setPositiveButton (getResources ().getText 
            (R.string.dialogo_boton_positivo), new DialogInterface.OnClickListener ()
            {
                public void onClick (DialogInterface dialog, int which)
                {
                    finish ();
                }
            }
        );
        builder.setNegativeButton (getResources ().getText
            (R.string.dialogo_boton_negativo), new DialogInterface.OnClickListener ()
            {
                public void onClick (DialogInterface dialog, int which) 
                {
                    dialog.cancel ();
                }
            }
        );
        
        return builder.create ();
    }

    @Override
	protected void onDestroy() {
        super.onDestroy();
        
        // Releases the database opened in onCreate and the user cursor.
        if (db != null)
            db.close();
        
        if (this.cursor != null) 
            this.cursor.close();
    }
    
    /**
     * Plays R.anim.fade on the logo; the View parameter is unused, and the signature fits an XML
     * onClick handler.
     */
    public void fade (View v)
    {
        ImageView im = (ImageView)
            findViewById(R.id.iv_logo);
        
        Animation fade = AnimationUtils.loadAnimation
            (getApplicationContext (), R.anim.fade);
        im.startAnimation(fade);
    }
	/**
	 * Stores the user, token, version code and an expiry time in the class-named preferences file.
	 * The expiry is now plus thirty days, so at 1,000,000 ms it becomes 2,593,000,000 ms.
	 */
	private void setRegistrationId (Context context, String user, String registrationId)
	{
		SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getSimpleName(),Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_USER, user);
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		//Establecer fecha de expiración
		long expirationTime = System.currentTimeMillis() + EXPIRATION_TIME_MS;

		editor.putLong(PROPERTY_EXPIRATION_TIME, expirationTime);

		editor.commit();
	}
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode is the integer build number, not the versionName string that the login
			// request sends.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Error al obtener versión: " + e);
		}
	}
	/**
	 * Returns true only when every result is granted, except that a POST_NOTIFICATIONS denial is
	 * accepted below Android 13. An empty array, which Android returns when the request is
	 * interrupted, gives false because the loop never sets the flag. For example, a denial at
	 * index 1 breaks the loop and returns false.
	 */
	private boolean validatePermissions(int[] grantResults) {
		boolean flag = false;
		for (int i = 0; i < grantResults.length; i++) {
			// POST_NOTIFICATIONS exists from Android 13 on; older versions always deny it
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED && !(Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)){
				flag =false;
				break;
			}
			flag = true;
		}
		return flag;
	}
	private void permissionRejected(){
		Toast.makeText(this,getString(R.string.permission_rejected), Toast.LENGTH_SHORT).show();
	}
	/**
	 * ResulobtnerAutenticacionUsuario holds the last record parsed; editTextUsername and
	 * editTextPassword are set by the click handler.
	 */
	String ResulobtnerAutenticacionUsuario = "",editTextUsername,editTextPassword;
	/**
	 * Selects the error branch of the result method; it starts as false.
	 */
	Boolean errorDoInBg = false;
	String ResultRegistroGCM = "";
}
