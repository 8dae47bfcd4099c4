/*
 * Drives the app's main menu. On creation it restores the logged-in user's settings from the
 * "datosUsuario" preferences, picks server endpoints and a request-id suffix from the stored
 * platform value, and shapes the tiles by the user's access flags. It also checks the session with
 * the server and registers the push token. When the stored user is missing from the local
 * database, every cached table is wiped and a full sync starts. The sync is a chain of
 * asynchronous Retrofit calls, each replacing one local table and then starting the next; the
 * steps share iduser, baseServidor, EstadoProceso and the DialogoProgreso spinner.
 */
package com.sms.kontrol;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.kontrol.notificaciones.frmNotificacion;
import com.sms.library.Encriptor;
import com.sms.library.clsLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Most state lives in package-private fields that nested callbacks read and write later. A value
 * such as iduser can therefore change between the moment a request is built and the moment its
 * reply is handled.
 */
public class MenuPrincipalActivity extends AppCompatActivity {

	/**
	 * Holds the cursor from the latest change-password click so that onDestroy can close it.
	 */
	private Cursor cursor;
    /**
     * Starts from the "userid" preference. obtnerAutenticacionUsuario overwrites it with the first
     * field of the server's reply. Every user-scoped sync request and the push registration send
     * whatever value it holds at that moment.
     */
    String iduser = "";
    private String login;
    String nomMovil;
    String nomSubflota;
    private String password;
    String passwd = "";
    String getMotorista;
    String getStatusLog;
    String plate;
    String getMobileLastReport;
    String idMovil;
    String idSubf = "";
    String strError = "";
    int CargadoraAccess;
    int CargadoraAsignar;
    int esTransportista;
    String strResultado = "";
    private final String strMensaje = "";
    private String URL;
    String URLRes;
    public String registration;

	boolean getReporteMoviles;
    boolean loginStatus;


    /**
     * Shared by every catch block and never reset. Each errors.toString() written to the log file
     * therefore also repeats all earlier traces from this activity instance.
     */
    StringWriter errors = new StringWriter();
    /**
     * Inside this class this field hides android.util.Log by name. Code that wants the platform
     * logger writes the full class name, as the onFailure callbacks do.
     */
    clsLog Log = new clsLog();

    /**
     * Ids passed to showDialog and mapped to their builders in onCreateDialog.
     */
    private static final int DIALOGO_SALIR = 2;
    private static final int DIALOGO_ERROR_CONEXION = 3;
    static String msgError = "";
    public String registrationStatus;
    
    Button b;

    LinearLayout btnSyncronize;
    LinearLayout btnViajes;
    LinearLayout btnSpeed;
    LinearLayout btnState;
    LinearLayout btnNotificantion;
    LinearLayout btnCargadora;
    LinearLayout btnOperaciones;
    TableRow tablaCargadoras;

    EditText userNameET;

    TextView statusTV ;
	TextView tv_estado_actual;

	boolean resultado=false;

	SharedPreferences pref;
    /**
     * A single spinner shared by the whole sync chain. Whichever step ends the chain dismisses it,
     * whether by success, empty data, lost connection or error. Each new sync replaces the
     * reference with a fresh dialog.
     */
    private ProgressDialog DialogoProgreso;

    private String remember;

    Boolean errorDoInBg = false;
    private OperacionesDB db;

    String URLW;
    Funciones funcion;


    LinearLayout btnChangePassword;
    EditText txtPassword;
	EditText txtNewPassword;
	EditText txtConfirmPassword;
	EditText passWordET;
	String editTextUsername;
	String  editTextPassword;
	/**
	 * Sent as a field of the push-registration request. It is "0" during normal use and becomes
	 * "1" on the logout paths before the token is requested, so that registration carries the
	 * session-close marker.
	 */
	String cerrarASession="0";
	int requestCode;
	ProgressBar webservicePG;
	
	public static final int NOTIFICACION_SIMPLE=1;
	
	/**
	 * Values 1 and 2 select alternative servers and a theme. Any other value, including the
	 * default 0, falls through to the third server set.
	 */
	int plataforma=0;
	String ActivaDesactivaNotifiaciones="",regid="",strIMEI="";
	ImageView ivCargadoras;
	TextView tvCargadoras;
	/**
	 * EstadoProceso "1" makes the final sync step open EstadoActualActivity, while "" ends with
	 * only a success toast. baseServidor is appended to every sync request id.
	 */
	String mostrarCargadora="",Companyid="", baseServidor="", EstadoProceso="";
	String tonkendid="",ResultRegistroGCM="",ResulobtnerAutenticacionUsuario="";

	
	/**
	 * Android calls this only for configuration changes the activity declares it handles itself.
	 * For any other change the activity is recreated, so onCreate runs again and repeats the
	 * session check and token registration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	 
	    super.onConfigurationChanged(newConfig);
	      
	}

    /**
     * Wires the change-password tile. Each click loads the stored user, prefills the current
     * password and opens a non-cancelable dialog. CustomListener validates the accept button
     * before ActualizarPass sends anything.
     */
    private void checkButtonClickModify() {
    	btnChangePassword = (LinearLayout) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {

        			cursor = db.obtenerUsuario();
	                // The loop walks every user row and keeps the last one's password and remember
	                // flag. insertarUsuario writes a single row for the current user, so that row
	                // is the one read.
	                if (cursor.moveToFirst()) {
	                    do {

	                    	password = cursor.getString(1);
	                    	remember = cursor.getString(2);
	                       
	                    }	 while(cursor.moveToNext());                   

	                }

                	// inflate the change-password view
                	LayoutInflater li = LayoutInflater.from(MenuPrincipalActivity.this);
                	View promptsView = li.inflate(R.layout.activity_cambiar_password, null);
                	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                			MenuPrincipalActivity.this);
                	// set the view to the alert dialog builder
                	alertDialogBuilder.setView(promptsView);
                
                	txtPassword = (EditText) promptsView.findViewById(R.id.password);
    				txtNewPassword = (EditText) promptsView.findViewById(R.id.newPassword);
    				txtConfirmPassword = (EditText) promptsView.findViewById(R.id.confirmPassword);
                	// The current password is prefilled from the local row, so the user normally
                	// only types the new password twice. Focus moves to the new-password field.
                	txtPassword.setText(password);
                	txtNewPassword.requestFocus();
                
                	// set dialog message
                	alertDialogBuilder
                		.setCancelable(false)
                		.setTitle(R.string.strTitleChangePassword)
    					.setIcon(android.R.drawable.ic_menu_edit)
                		.setPositiveButton(getResources().getText(R.string.dialogo_boton_aceptar),
                		  new DialogInterface.OnClickListener() {
                		    public void onClick(DialogInterface dialog,int id) {
                		    	// replaced by CustomListener once the dialog is shown
                		    }
                		  })
                		.setNegativeButton(getResources().getText(R.string.dialogo_boton_cancelar),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                    }
                            });
                
                	// create alert dialog
                	AlertDialog alertDialog = alertDialogBuilder.create();
                
                	// show it
                	alertDialog.show();
                	
                	// getButton returns the button only after show(), so this must come after it.
                	// A listener set through the builder always closes the dialog. This
                	// replacement closes it only when validation passes, which keeps the dialog
                	// open so bad input can be corrected.
                	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener(alertDialog));

                } catch (Exception e) {
                	// The trace is appended to the shared writer, a toast names the log file, and
                	// the accumulated text is written to that file.
                	e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(),getResources().getText(R.string.error_change_password) +"mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }
               

            }

        });
    }
    
    @Override
    public void onStart() {
        super.onStart();

     
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below. Without it each lookup
		// returns null and the first setOnClickListener call throws.
		setContentView(R.layout.activity_menu_principal);

        btnSyncronize = (LinearLayout) findViewById(R.id.btnSyncronize);
        btnViajes = (LinearLayout) findViewById(R.id.btnViajes);
        btnSpeed = (LinearLayout) findViewById(R.id.btnSpeed);
        btnState = (LinearLayout) findViewById(R.id.btnState);
        btnNotificantion = (LinearLayout) findViewById(R.id.btnNotificantion);
        tablaCargadoras = (TableRow) findViewById(R.id.tablaCargadoras);
		btnOperaciones = (LinearLayout) findViewById(R.id.btnOperaciones);
	
		// The database stays open for the activity's lifetime and is closed in onDestroy. Every
		// sync callback writes through this one instance.
		db = new OperacionesDB(this);
	      
	    db.open();
		
		   
	    SharedPreferences pref = getSharedPreferences("datosUsuario", MODE_PRIVATE);
    	
        
        // Passing the value through Integer normalizes the stored text, so "01" becomes "1". The
        // same read is repeated a few lines later with the same result.
        remember = Integer.valueOf(pref.getString("remember", remember)).toString();
        password = pref.getString("password", password);
        login = pref.getString("login",login);
        iduser=pref.getString("userid", iduser);
        // The stored URL is loaded here, but the platform switch below overwrites it before any
        // request is built.
        URL =pref.getString("URL", URL);
        CargadoraAccess=pref.getInt("CargadoraAccess", CargadoraAccess);
		CargadoraAsignar=pref.getInt("CargadoraAsignar", CargadoraAsignar);
        remember = Integer.valueOf(pref.getString("remember", remember)).toString();
        plataforma = pref.getInt("plataforma", plataforma);
        esTransportista=pref.getInt("esTransportista", esTransportista);
        mostrarCargadora=pref.getString("mostrarCargadora", mostrarCargadora);
        ActivaDesactivaNotifiaciones=pref.getString("ActivaDesactivaNotifiaciones", ActivaDesactivaNotifiaciones);
        Companyid=pref.getString("Companyid", Companyid);

        // Platforms 1 and 2 get the same theme and the same blue status and action bars. Any other
        // value keeps the layout's default look.
        if(plataforma==1){
			setTheme(R.style.MyRandomTheme_Theme);
			getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.azul_1)));


		}
        if(plataforma==2){
			setTheme(R.style.MyRandomTheme_Theme);
			getWindow().setStatusBarColor(getResources().getColor(R.color.azul_2));
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.azul_1)));

		}

        // There are three endpoint sets keyed on plataforma. ActualizarPass and obtnerRegistroGCM
        // recompute the REST base URLRes the same way before each use.
        if(plataforma==1){
            URLW ="https://203.0.113.10/bluefenyxws/Service.asmx";
            URLRes="https://203.0.113.10/KONTROLWSJSON";
            URL ="https://203.0.113.10/bluefenyxws/Service.asmx";
        }else if(plataforma==2){
            URLW ="https://www.fleet-tracking.example/BitrackWS/service.asmx";
            URLRes="https://www.fleet-tracking.example/BitrackWSREST";
            URL =	"https://www.fleet-tracking.example/BitrackWS/service.asmx";
        }else{
            URLW ="https://203.0.113.10/KontrolWS/Service.asmx";
            URLRes="https://203.0.113.10/KontrolWSRest";
            URL =	"https://203.0.113.10/KontrolWS/Service.asmx";
        }

        // The suffix is appended to every sync request id. For example, plataforma 2 turns
        // "KontrolA002" into "KontrolA002BT", and plataforma 0 turns it into "KontrolA002K".
        if(plataforma==1){
            baseServidor="B";
        }else if(plataforma==2){
            baseServidor="BT";
        }else{
            baseServidor="K";
        }

        btnCargadora = (LinearLayout) findViewById(R.id.btnCargadoras);
        tvCargadoras = (TextView) findViewById(R.id.tvCargadoras);
        // Without loader access this tile doubles as logout. Its text and icon switch to the exit
        // ones, and its click handler opens the logout dialog instead of the loader list.
        if (CargadoraAccess!=1){
            tvCargadoras.setText(getText(R.string.menu_principal_salir));
        }else{
            tvCargadoras.setText(getText(R.string.menu_principal_cargadoras));
        }

        tv_estado_actual = (TextView) findViewById(R.id.tv_estado_actual);
        ivCargadoras = (ImageView) findViewById(R.id.ivCargadoras);
        if (CargadoraAccess != 1) {
            ivCargadoras.setImageResource(R.drawable.svg_logout);
        } else if (Companyid.equals("210") || Companyid.equals("6")) {
            ivCargadoras.setImageResource(R.drawable.ic_polaris);
        } else {
            ivCargadoras.setImageResource(R.drawable.ic_cargadora_white_48dp);
        }

        // The loader row is shown only when CargadoraAccess is exactly 1. Any other stored value,
        // including the default 0, hides it.
        if (CargadoraAccess == 1) {
            tablaCargadoras.setVisibility(View.VISIBLE);
        } else {
            tablaCargadoras.setVisibility(View.GONE);
        }


        TextView tvViajes = (TextView) findViewById(R.id.tvViajes);
        ImageView ivViajes = (ImageView) findViewById(R.id.ivViajes);
        // The trips tile has three modes, checked in this order: carrier users see their trips,
        // the two listed companies see Polaris, and everyone else gets a logout tile. The click
        // handler repeats the same checks in the same order, so the label always matches the
        // action.
        if (esTransportista == 1) {
            tvViajes.setText("MIS VIAJES");
            ivViajes.setImageResource(R.drawable.caminhao);
        } else if (Companyid.equals("210") || Companyid.equals("6")) {
            tvViajes.setText("POLARIS");
            ivViajes.setImageResource(R.drawable.ic_polaris);
        } else {
            tvViajes.setText("CERRAR SESION");
            ivViajes.setImageResource(R.drawable.svg_logout);
        }
        funcion = new Funciones();

        // The session check is an asynchronous Volley request. Its reply is delivered on the main
        // thread only after onCreate returns, so the user lookup below still uses the iduser read
        // from preferences.
        obtnerAutenticacionUsuario();

        if (db != null) {
            // A stored user with no local row means a first login on this device or a different
            // account. Every cached table is cleared before the new user row is written and a full
            // sync starts.
            if (!db.consultarUsuario(iduser)) {
                db.deleteUsuarios();
                db.deleteExcesos();
                db.deleteLocation();
                db.deleteMotoristas();
                db.deleteMobile_LastReport();
                db.deleteMobile();
                db.deleteSubflotas();
                db.deleteUser_Subfleet();
				db.deleteCargadora();
				db.deleteUserCargadora();
				db.deleteUserForCargadora();
				db.deleteRazonesParo();
				db.deleteEstadoActualMovilSeleccionado();
				db.deleteMobile_LastReport_temp();
                db.deleteNotifications();
				db.deleteComandoNet();
				db.deleteComandoScriptNet();
				db.deletePerfilComandoDetalle();
				// Fires a background request without waiting for it. The insertion and sync below
				// go ahead whatever that request returns.
				new Thread(new MyThread()).start();
				db.insertarUsuario(iduser, password, remember, login,mostrarCargadora);
                // The dialog is created before obtenerSubflotas so that any step of the chain can
                // dismiss it. When offline, the freshly cleared tables stay empty until the user
                // syncs by hand.
                if (funcion.isConnectedToInternet(getApplicationContext())) {
                    try {
                        DialogoProgreso = new ProgressDialog(MenuPrincipalActivity.this);
                        DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        String Mensaje = getString(R.string.dialogo_sincronizar);
                        DialogoProgreso.setMessage(Mensaje);
                        DialogoProgreso.setIndeterminate(true);
                        DialogoProgreso.setCancelable(false);
                        DialogoProgreso.show();
                        obtenerSubflotas();
                    } catch (Exception e) {
                        e.printStackTrace(new PrintWriter(errors));
                        Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al sincronizar los datos. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                        Log.appendLog(errors.toString(), "mkontrol_log.txt", MenuPrincipalActivity.this);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Favor verifique la conexión a Internet e intente nuevamente.", Toast.LENGTH_LONG).show();
                }
            } else {
                // A known user only gets the local row refreshed with the preference values. No
                // automatic sync runs.
                db.actualizarUsuario(iduser, password, remember, login, mostrarCargadora);
            }
        }

        // On success the token goes to obtnerRegistroGCM while cerrarASession is still "0", so it
        // registers an active session. A failed token fetch is dropped without any message.
        if (funcion.isConnectedToInternet(getApplicationContext())) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            // Fetching the device token failed

                            return;
                        }
                        // Get device token
                        String token = task.getResult();
                        obtnerRegistroGCM(token);
                    });
        }




        btnSyncronize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (funcion.isConnectedToInternet(getApplicationContext())) {
                    DialogoProgreso = new ProgressDialog(MenuPrincipalActivity.this);
                    DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    String Mensaje = ("Sincronizando por favor espere...");
                    DialogoProgreso.setMessage(Mensaje);
                    DialogoProgreso.setIndeterminate(true);
                    DialogoProgreso.setCancelable(false);
                    DialogoProgreso.show();
					// Clearing EstadoProceso makes the chain end with only a success toast, even
					// if the state tile set it to "1" on an earlier run.
					EstadoProceso="";
					obtenerSubflotas();

                } else {
                    Toast.makeText(getApplicationContext(), "Verifique la conexión a internet e intente nuevamente.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // estado actual btnState
		btnState.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    if (funcion.isConnectedToInternet(getApplicationContext())) {
						DialogoProgreso = new ProgressDialog(MenuPrincipalActivity.this);
						DialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						String Mensaje = ("Actualizando vehículos...");
						DialogoProgreso.setMessage(Mensaje);
						DialogoProgreso.setIndeterminate(true);
						DialogoProgreso.setCancelable(false);
						DialogoProgreso.show();
						// Runs the same full sync as the sync tile but marks EstadoProceso "1".
						// The last step then opens EstadoActualActivity when at least one subfleet
						// is stored for the user.
						EstadoProceso="1";
						obtenerSubflotas();
					}else{
                        Toast.makeText(getApplicationContext(), "Favor verifique la conexión a Internet e intente nuevamente.", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al iniciar Estado actual. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }
			}
		});

		btnNotificantion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putString("tipoNotificacion",String.valueOf(1));
					pref_editor.commit();
					Intent intent = new Intent(MenuPrincipalActivity.this, frmNotificacion.class);
					startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());
				} catch (Exception e) {
					e.printStackTrace(new PrintWriter(errors));
					Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
				}

			}
		});

		btnOperaciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{

					// The operations tile opens OperacionesMenu with no connectivity check or
					// sync. Any exception is only toasted and logged.
					Intent intent = new Intent(MenuPrincipalActivity.this, OperacionesMenu.class);
					startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());
				} catch (Exception e) {
					e.printStackTrace(new PrintWriter(errors));
					Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
				}

			}
		});
        btnViajes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try{
                    if (esTransportista == 1) {
                        Intent intent = new Intent(MenuPrincipalActivity.this, ReporteViajes.class);
                        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());
                    }else if (Companyid.equals("210") || Companyid.equals("6")){
						// Polaris is started without the scene-transition options the other tiles
						// pass.
						Intent intent = new Intent(MenuPrincipalActivity.this, Polaris.class);
						startActivity(intent);
					} else {
                        // The third mode of the trips tile asks for logout confirmation through
                        // the managed dialog.
                        showDialog(DIALOGO_SALIR);
                    }
                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }

            }
        });

        btnSpeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				try {

					Intent intent = new Intent(MenuPrincipalActivity.this, VelocidadActivity.class);
					startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());
				} catch (Exception e) {
					e.printStackTrace(new PrintWriter(errors));
					Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al obtener los datos de excesos de velocidad. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
					Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
				}
            }
        });

        btnCargadora.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (CargadoraAccess == 1) {
                        // The loader screen opens only when the local loader table, filled by
                        // obtnerCargadoras, has rows. Otherwise a toast tells the user that no
                        // loaders are available.
                        boolean bCargadoras = db.consultarAllCargadoras();
                        if (bCargadoras) {
                            Intent intent = new Intent(MenuPrincipalActivity.this, CargadorasActivity.class);
                            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_cargadoras), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        showDialog(DIALOGO_SALIR);
                    }

                } catch (Exception e) {
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al iniciar Estado actual. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
                    Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
                }
            }

        });



        checkButtonClickModify();

        // ANDROID_ID is stored here for later use. obtnerRegistroGCM reads it again on each call.
        strIMEI = Settings.Secure.getString(getApplication().getContentResolver(),Settings.Secure.ANDROID_ID);

	}

	/**
	 * First step of the sync chain. It resolves the API base URL asynchronously, then requests
	 * subfleets for iduser. A non-empty reply replaces the subfleet and user–subfleet tables and
	 * continues to obtnerMoviles. An empty reply goes to obtnerCargadoras when loader access is
	 * on, and otherwise stops with a toast. Every path that stops the chain dismisses
	 * DialogoProgreso.
	 */
	public void obtenerSubflotas() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				// A fresh OkHttp client and Retrofit instance are built on each call, with
				// 60-second connect and read timeouts. A slow query therefore has a full minute
				// before onFailure fires.
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();


				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				// The request id is the step code plus the platform suffix. With plataforma 1 this
				// sends "KontrolA002B".
				String id = "KontrolA002" + baseServidor;
				// Only the id and the user are filled in. The remaining seven getCourse parameters
				// are sent empty.
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "", "");

				// On Android, Retrofit delivers enqueue callbacks on the main thread, so the
				// database writes and toasts inside them run on the UI thread.
				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								// body.string() reads the whole body once. The reply must be a
								// JSON array; an object or malformed text goes to the
								// JSONException catch, which only dismisses the dialog.
								JSONArray jsonArray = new JSONArray(body.string());
								String subfleetid;
								String name;
								boolean bSubflota;
								// Tables are cleared only when the reply has rows, so an empty
								// reply leaves the previous subfleets in place.
								if(jsonArray.length()>0){
									db.deleteSubflotas();
									db.deleteUser_Subfleet();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										subfleetid = c.getString("subfleetid");
										name = c.getString("name");

										// we will check if the subflota exist in db table
										bSubflota = db.consultarSubflotas(subfleetid, iduser);
										// The existence check chooses between insert and update
										// for both the subfleet row and its link to the user.
										// subfleetid and iduser are parsed as integers.
										if(!bSubflota){
											// do not exist the subflota we need insert in db table
											db.insertarSubflotas(Integer.parseInt(subfleetid), name);
											db.insertarUsuarioSubflota(Integer.parseInt(iduser), Integer.parseInt(subfleetid));
										}else{
											// update data from subflota
											db.actualizarSubflotas(Integer.parseInt(subfleetid), name);
											db.actualizarUsuarioSubflota(Integer.parseInt(iduser), Integer.parseInt(subfleetid));
										}


									}
									// Each step rechecks connectivity before starting the next
									// request. When offline the chain stops here: the dialog is
									// dismissed and the tables already rewritten are kept.
									if (funcion.isConnectedToInternet(getApplicationContext())) {
										obtnerMoviles();
									} else {
										Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}
								}else{//no hay subflotas
									// With no subfleets, vehicles are skipped. Users with loader
									// access still sync loaders; everyone else stops with a "no
									// records" toast.
									if(CargadoraAccess==1) {
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerCargadoras();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}
									}else{
											Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"subflotas"), Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}


								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							// A non-success HTTP status ends the chain with no message and only
							// closes the dialog.
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						// Transport failures such as timeouts are reported through
						// Funciones.avisarFallo, which also receives the dialog so that it can
						// close it.
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});



			}
		});


	}
  
    /**
     * Second step of the sync. It fetches vehicles for iduser and rewrites the vehicle table. With
     * loader access the chain continues to obtnerCargadoras; without it, the chain jumps straight
     * to obtnerComandoScriptNet. An empty vehicle list stops the chain with a toast, and no
     * commands are synced.
     */
    public void obtnerMoviles() {


		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {

				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();


				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA003" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "", "");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String mobileid;
								String name;
								String subflotaid;
								String placa;
								String telefono;
								String motoristaID;
								String motorista;
								String telMotorista;
								String icono;
								boolean bMoviles;
								String devicetypeid;
								if(jsonArray.length()>0){
									// The vehicle table is cleared only after the reply proves
									// non-empty, so an empty list keeps the old vehicles.
									db.deleteMobile();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										// org.json's getString throws JSONException when a key is
										// missing. One incomplete vehicle therefore ends the loop
										// and the chain, and the rows already written stay.
										mobileid = c.getString("mobileid");
										name = c.getString("name");
										subflotaid = c.getString("subfleetid");
										placa = c.getString("plate");
										telefono = c.getString("telefono");
										motoristaID = c.getString("motoristaID");
										motorista = c.getString("Motorista");
										telMotorista = c.getString("telMotorista");
										icono = c.getString("icono");
										devicetypeid =c.getString("devicetypeid");

										// we will check if the mobile exist in db table
										bMoviles = db.consultarMobile(Integer.parseInt(mobileid));
										if(!bMoviles){
											// do not exist the mobile we need insert in db table
											db.insertarMobile(Integer.parseInt(mobileid), name, Integer.parseInt(subflotaid), placa, telefono, motoristaID, motorista, telMotorista, icono, Integer.parseInt(devicetypeid));
										}else{
											// update data from mobile
											db.actualizarMobile(Integer.parseInt(mobileid), name, Integer.parseInt(subflotaid), placa, telefono, motoristaID, motorista, telMotorista, icono,Integer.parseInt(devicetypeid));
										}



									}
									// The step after vehicles depends on loader access. The loader
									// branch reaches the command steps only after stop reasons,
									// and possibly the user–loader links.
									if(CargadoraAccess==1) {
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerCargadoras();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión, intente nuevamente.", Toast.LENGTH_LONG).show();
											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}
									}else {
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerComandoScriptNet();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión, intente nuevamente.", Toast.LENGTH_LONG).show();

											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}
									}
								}else{//no tiene moviles
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"móviles"), Toast.LENGTH_LONG).show();

									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});



			}
		});




	}

    /**
     * Loader step, reached with loader access either after vehicles or directly when there are no
     * subfleets. It rewrites the loader table keyed by mobileid, then always continues to
     * obtnerRazonesParo. An empty loader list stops the chain, so stop reasons and commands are
     * not refreshed in that case.
     */
    public void obtnerCargadoras() {
		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA037" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "", "");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String mobileid;
								String cargadora;
								String dategps;
								String Estado;
								String longitude;
								String latitude;
								String location;
								String speed;
								String iodata;
								String image;
								boolean bCargadora;
								if(jsonArray.length()>0){
									db.deleteCargadora();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										mobileid = c.getString("mobileid");
										cargadora = c.getString("cargadora");
										dategps = c.getString("dategps");
										Estado = c.getString("Estado");
										longitude = c.getString("longitude");
										latitude = c.getString("latitude");
										location = c.getString("location");
										speed = c.getString("speed");
										iodata = c.getString("iodata");
										image = c.getString("image");

										// we will check if the Cargadora exist in db table
										bCargadora = db.consultarCargadora(Integer.parseInt(mobileid));
										if (!bCargadora) {
											// do not exist the Cargadora we need insert in db table
											db.insertarCargadora(Integer.parseInt(mobileid), cargadora, dategps, Estado, longitude, latitude, location, speed,iodata,image,
													"");
										} else {
											// update data from Cargadora
											db.actualizarCargadora(Integer.parseInt(mobileid), cargadora, dategps, Estado, longitude, latitude, location, speed,iodata,image,
													"");
										}
									}
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerRazonesParo();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}

								}else{//no hay Cargadoras
									// Ending here skips every remaining step, including the
									// command tables, for users with loader access but no loaders.
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"cargadoras"), Toast.LENGTH_LONG).show();
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});




	}

	/**
	 * Stop-reason step. It rewrites the stop-reason table keyed by its integer code.
	 * CargadoraAsignar then decides the next step: 1 fetches the user–loader links, and anything
	 * else goes straight to the command scripts. An empty list stops the chain.
	 */
	public void obtnerRazonesParo() {
		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA045" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String codigo_razon;
								String descripcion_razon;

								boolean bCargadoraRazonesParo;
								if(jsonArray.length()>0){
									db.deleteRazonesParo();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										codigo_razon = c.getString("codigo_razon");
										descripcion_razon = c.getString("descripcion_razon");

										// we will check if the stop reason exist in db table
										bCargadoraRazonesParo = db.consultarRazonesParo(Integer.parseInt(codigo_razon));
										if (!bCargadoraRazonesParo) {
											// do not exist the stop reason we need insert in db table
											db.insertarRazonParo(Integer.parseInt(codigo_razon), descripcion_razon);
										} else {
											// update data from stop reason
											db.actualizarRazonesParo(Integer.parseInt(codigo_razon), descripcion_razon);
										}
									}

									// Only users allowed to assign loaders sync the two
									// loader-user tables. Everyone else continues directly to the
									// command scripts.
									if(CargadoraAsignar==1) {
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerUserCargadora();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}
									}else{
										if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerComandoScriptNet();
										} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
											if (DialogoProgreso != null) {
												DialogoProgreso.dismiss();
											}
										}
									}

								}else{
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"razones de paro"), Toast.LENGTH_LONG).show();
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});




	}

	/**
	 * Fetches user–loader pairs for iduser. Empty and non-empty replies both continue to
	 * obtnerUserForCargadora. Only a non-empty reply clears and rewrites the table, so an empty
	 * reply keeps the earlier links.
	 */
	public void obtnerUserCargadora() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA040" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String userid;
								String mobileid;


								if(jsonArray.length()>0){
									db.deleteUserCargadora();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										userid = c.getString("userid");
										mobileid = c.getString("mobileid");

										// There is no existence check here. The table was just
										// cleared, so each pair is inserted as given, and the ids
										// stay as text.
										db.insertarUserCargadora(userid, mobileid);
									}
									if (funcion.isConnectedToInternet(getApplicationContext())) {
										obtnerUserForCargadora();
									} else {
										Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}


								}else{//no hay relacion
									if (funcion.isConnectedToInternet(getApplicationContext())) {
										obtnerUserForCargadora();
									} else {
										Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});




	}

	/**
	 * Fetches the users listed for loaders and rewrites that table with integer ids. The next step
	 * is obtnerComandoScriptNet whether or not the reply had rows.
	 */
	public void obtnerUserForCargadora() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA041" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String userid;
								String name;


								if(jsonArray.length()>0){
									db.deleteUserForCargadora();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										userid = c.getString("userid");
										name = c.getString("name");

										db.insertarUserForCargadora(Integer.parseInt(userid), name);
									}
									if (funcion.isConnectedToInternet(getApplicationContext())) {
										obtnerComandoScriptNet();
									} else {
										// The offline branch reuses the "no records" message for
										// this relation instead of a connection message.
										Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"relación usuario-por-cargadora"), Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}
								}else{//no hay User Por Cargadora
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"relación usuario-por-cargadora"), Toast.LENGTH_LONG).show();
									// An empty list still continues to the command scripts,
									// without the connectivity check the other steps make.
									obtnerComandoScriptNet();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});




	}

	/**
	 * Fetches device command scripts and sends an empty user field, unlike the user-scoped steps.
	 * A non-empty reply replaces the script table and continues to obtnerComandosNet. An empty one
	 * stops the chain with a toast, so commands and profile details are not refreshed.
	 */
	public void obtnerComandoScriptNet() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA048" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, "", "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String comando_net_id;
								String tipo_equipo;
								String script;

								if(jsonArray.length()>0){
									db.deleteComandoScriptNet();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										comando_net_id = c.getString("comando_net_id");
										tipo_equipo = c.getString("tipo_equipo");
										script = c.getString("script");


										// The command id and device type are parsed as integers,
										// and the script is stored as text.
										db.insertarComandoScript(Integer.parseInt(comando_net_id), Integer.parseInt(tipo_equipo), script);
									}
									if (funcion.isConnectedToInternet(getApplicationContext())) {
										obtnerComandosNet();
									} else {
										Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}
							}else{//no hay comandos script
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"comandos_script"), Toast.LENGTH_LONG).show();
								if (DialogoProgreso != null) {
									DialogoProgreso.dismiss();
								}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});




	}

	/**
	 * Fetches the command catalogue, again without a user id, and rewrites it. A non-empty reply
	 * continues to the last step. An empty reply stops the chain with the same message the script
	 * step uses.
	 */
	public void obtnerComandosNet() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA049" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, "", "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String id;
								String descripcion;


								if(jsonArray.length()>0){
									db.deleteComandoNet();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										id = c.getString("id");
										descripcion = c.getString("descripcion");

										db.insertarComandos(Integer.parseInt(id), descripcion);

									}

									if (funcion.isConnectedToInternet(getApplicationContext())) {
											obtnerPerfilComandoDetalle();
									} else {
											Toast.makeText(getApplicationContext(), "Fallo la conexión a internet, intente nuevamente.", Toast.LENGTH_LONG).show();
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}


								}else{//no hay comandos para llanar la tabla
									Toast.makeText(getApplicationContext(),getString(R.string.error_sin_registro,"comandos_script"), Toast.LENGTH_LONG).show();
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});

	}

	/**
	 * Last step of the sync. It fetches, for iduser, which commands belong to which command
	 * profile and rewrites that table. It then dismisses the dialog and either opens the
	 * vehicle-state screen (EstadoProceso "1") or shows a success toast. An empty reply also
	 * records EnvioComandoAccess 0 in preferences.
	 */
	public void obtnerPerfilComandoDetalle() {

		ApiUrlProvider.getApiBaseUrl(new ApiUrlProvider.Callback() {
			@Override
			public void onResult(String baseUrl) {
				// Create Retrofit Builder
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.readTimeout(60, TimeUnit.SECONDS)
						.connectTimeout(60, TimeUnit.SECONDS)
						.build();
				Retrofit retrofitBuilder = new Retrofit.Builder()
						.baseUrl(baseUrl)
						.addConverterFactory(GsonConverterFactory.create())
						.client(okHttpClient)
						.build();

				// Create an instance of the API interface.
				RetrofitAPI api = retrofitBuilder.create(RetrofitAPI.class);
				String id = "KontrolA050" + baseServidor;
				Call<ResponseBody> call = api.getCourse(id, iduser, "", "", "", "", "", "","");

				call.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
						if (response.isSuccessful()) {
							ResponseBody body = response.body();
							try {
								JSONArray jsonArray = new JSONArray(body.string());
								String comando_net_id;
								String perfil_comando_id;


								if(jsonArray.length()>0){
									db.deletePerfilComandoDetalle();
									for(int i=0;i<jsonArray.length();i++) {
										final JSONObject c = jsonArray.getJSONObject(i);
										comando_net_id = c.getString("comando_net_id");
										perfil_comando_id = c.getString("perfil_comando_id");

										db.insertarPerfilComandoDetalle(Integer.parseInt(comando_net_id), Integer.parseInt(perfil_comando_id));

									}
									// The dialog is closed before any navigation, so it does not
									// stay over the next screen.
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
									if (EstadoProceso.equals("1")) {
										Toast.makeText(getApplicationContext(),"Datos actualizados con éxito.", Toast.LENGTH_LONG).show();
										// The vehicle-state screen needs stored subfleets. Without
										// them the user gets an error toast instead, even though
										// the sync finished.
										boolean bSubflotas = db.consultarAllSubflotas(iduser);
										if (bSubflotas) {
											Intent intent = new Intent(MenuPrincipalActivity.this, EstadoActualActivity.class);
											startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());

										} else {
											Toast.makeText(getApplicationContext(), getString(R.string.error_subflota), Toast.LENGTH_LONG).show();
										}
									}else{
										Toast.makeText(getApplicationContext(), getString(R.string.aviso_resultado_exito), Toast.LENGTH_LONG).show();

									}

								}else{//no hay perfil comando para llenar la tabla
									if (EstadoProceso.equals("1")) {
										Toast.makeText(getApplicationContext(), "Datos actualizados con éxito.", Toast.LENGTH_LONG).show();
										boolean bSubflotas = db.consultarAllSubflotas(iduser);
										if (bSubflotas) {
											Intent intent = new Intent(MenuPrincipalActivity.this, EstadoActualActivity.class);
											startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(MenuPrincipalActivity.this).toBundle());

										} else {
											Toast.makeText(getApplicationContext(), getString(R.string.error_subflota), Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(getApplicationContext(), getString(R.string.aviso_resultado_exito), Toast.LENGTH_LONG).show();

									}

									// Only an empty profile reply writes EnvioComandoAccess 0. A
									// non-empty reply leaves the stored flag as it was.
									SharedPreferences pref=getSharedPreferences("datosUsuario", MODE_PRIVATE);
									SharedPreferences.Editor Ed = pref.edit();
									Ed.putInt("EnvioComandoAccess", 0);
									Ed.commit();
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							} catch (IOException e) {
								e.printStackTrace();
								if (DialogoProgreso != null) DialogoProgreso.dismiss();
							}
						} else {
							if (DialogoProgreso != null) DialogoProgreso.dismiss();
						}

					}
					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Funciones.avisarFallo(getApplicationContext(), DialogoProgreso, t);
						android.util.Log.i("Error","MSJ"+t);
					}
				});

			}
		});

	}

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.principal, menu);


		// The preferences item is visible only when the stored flag is exactly "1". Any other
		// value, including the empty default, hides it.
		if(ActivaDesactivaNotifiaciones.equals("1")){
			menu.findItem(R.id.preferencias).setVisible(true);
		}else{
			menu.findItem(R.id.preferencias).setVisible(false);
		}

		return(super.onCreateOptionsMenu(menu));
    }

    @Override
   	public void onBackPressed() {
    	 // Back sends the whole task to the background instead of finishing. The menu and its open
    	 // database survive, and returning resumes without a new session check.
    	 moveTaskToBack(true);
   	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// This is the managed-dialog hook behind showDialog. Android calls it once per id and
    	// reuses the dialog it returns. An unknown id gets null.
    	Dialog dialogo = null;
    	
    	
    	switch(id) {
            case DIALOGO_SALIR:
                dialogo = crearDialogoSalir();
                break;

            case DIALOGO_ERROR_CONEXION:
            	dialogo = crearDialogoErrorConexion();
                break;
            
    	}
    	return dialogo;
    }
    
    
	/**
	 * Builds the logout confirmation. "Si" deletes the local user rows, starts LoginActivity and
	 * finishes this screen. finish only schedules destruction, so the rest of the handler still
	 * runs. That rest requests the token for a close registration, stores logout=1, blanks the
	 * stored push token and clears the launcher badge.
	 */
	private Dialog crearDialogoSalir() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cerrar sesión");
		builder.setMessage("Quieres cerrar la sesión?" );	
		builder.setIcon(R.drawable.ic_warning);			
	    builder.setPositiveButton("Si", (dialog, which) -> {
			db.deleteUsuarios();

			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			this.finish();
			// The token listener runs only after this handler returns. Setting the flag first
			// ensures the registration it triggers sends "1".
			cerrarASession = "1";
			if (funcion.isConnectedToInternet(getApplicationContext())) {
				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(task -> {
							if (!task.isSuccessful()) {
								// Fetching the device token failed

								return;
							}
							// Get device token
							String token = task.getResult();
							obtnerRegistroGCM(token);
						});
			}
			SharedPreferences pref=getSharedPreferences("datosUsuario", MODE_PRIVATE);
			SharedPreferences.Editor Ed = pref.edit();

			Ed.putInt("logout",1);
			Ed.commit();
			DeleteRegistroGCM();


			ShortcutBadger.applyCount(getApplicationContext(), 0);

		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() { 
	         public void onClick(DialogInterface dialog, int id) {
	        	 dialog.cancel();
	        }
	    });
		return builder.create();
	}
	
	/**
	 * Builds a one-button dialog with an empty title and a fixed connection-error message. "Ok"
	 * only closes it.
	 */
	private Dialog crearDialogoErrorConexion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(""); 
		builder.setMessage("Error de conexión. Intente de nuevo en otro momento.");		
		builder.setIcon(R.drawable.ic_warning);			
	    builder.setNeutralButton("Ok",	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	        }
	    });
		return builder.create();
	}

    /**
     * Validates the change-password dialog before anything is sent. The checks run in order: the
     * two new entries must match, then the new, confirmation and current fields must each be
     * non-empty. For example, leaving both new fields empty passes the match check and stops at
     * the "new password" prompt.
     */
    class CustomListener implements View.OnClickListener {
		private final Dialog dialog;
	
		public CustomListener(Dialog dialog) {
			this.dialog = dialog;
		}
	
		@Override
		public void onClick(View v) {
			try { 
				
				if(!txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString())){
					Toast.makeText(MenuPrincipalActivity.this, "Contraseñas no coinciden", Toast.LENGTH_SHORT).show();
				}else if(txtNewPassword.getText().toString().equals("")){
					Toast.makeText(MenuPrincipalActivity.this, "Favor digite la nueva contraseña", Toast.LENGTH_SHORT).show();
				}else if(txtConfirmPassword.getText().toString().equals("")){
					Toast.makeText(MenuPrincipalActivity.this, "Favor confirme su contraseña", Toast.LENGTH_SHORT).show();
				}else if(txtPassword.getText().toString().equals("")){
					Toast.makeText(MenuPrincipalActivity.this, "Favor digite la contraseña actual", Toast.LENGTH_SHORT).show();
				}else{
					// The dialog is dismissed right after the request starts. ActualizarPass's
					// listener still reads the new-password field when the reply arrives later.
					ActualizarPass();
					dialog.dismiss();
				}
			}catch (Exception e) {
				e.printStackTrace(new PrintWriter(errors));
				Toast.makeText(getApplicationContext(), "Lo sentimos ha ocurrido un error al cambiar la contraseña. Para más detalle sobre el error verifique el fichero sdcard/mkontrol_log.txt", Toast.LENGTH_LONG).show();
				Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplication());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate and the last cursor kept by the change-password
		// tile.
		if (db != null) {
			db.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}


	/**
	 * Only compares the two new entries and shows a toast when they differ. It sends nothing and
	 * stores nothing.
	 */
	public void modificarPassword(String currentPass, String newPass, String newPassAgain){

		if(!newPass.equals(newPassAgain))
			Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
		
		
	}

	/**
	 * Sends the password change as a GET request: the current password as an upper-case SHA-1
	 * digest and the new one URL-encoded. A Result containing "¥" counts as success; the new
	 * password then goes into the local user row and the "password" preference.
	 */
	public void ActualizarPass(){

		if(plataforma==1){
			URLRes="https://203.0.113.10/KONTROLWSJSON";
		}else if(plataforma==2){
			URLRes="https://www.fleet-tracking.example/BitrackWSREST";
		}else{
			URLRes="https://203.0.113.10/KontrolWSRest";
		}

		String curPas = txtPassword.getText().toString();
		String NewPass = txtNewPassword.getText().toString();

		// Worked example: iduser "57" with new password "n 1" gives
		// "...strDatosConsulta=KontrolA012¤57¥<upper-case SHA-1 of the current password>¥n%201".
		// Uri.encode turns the space into %20.
		String url = URLRes+"/api/Servicio?strDatosConsulta=KontrolA012¤"+iduser+
				"¥"+Encriptor.getStringMessageDigest(curPas,Encriptor.SHA1).toUpperCase()+"¥"+Uri.encode(NewPass);
		Volley.newRequestQueue(getApplicationContext()).add(new JsonObjectRequest(Request.Method.GET, url, null,
			new com.android.volley.Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// show response on screen
					try{
						// The response is serialized and parsed again. A missing Result field
						// throws JSONException, which is only logged, so the user sees no message.
						String r = String.valueOf(response);
						JSONObject jo = new JSONObject(r);
						String res = jo.getString("Result");

						// Any Result containing the "¥" separator is treated as success. Anything
						// else leaves the local password unchanged and shows a failure toast.
						if(res.contains("¥")){
							db.actualizarUsuario(iduser, txtNewPassword.getText().toString(), remember, login,mostrarCargadora);
							SharedPreferences.Editor Ed = getSharedPreferences("datosUsuario", MODE_PRIVATE).edit();
							Ed.putString("password", txtNewPassword.getText().toString());
							Ed.commit();
							Toast.makeText(getApplicationContext(), "Contraseña actualizada con éxito", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), "No ha sido posible actualizar la contraseña. ", Toast.LENGTH_LONG).show();
						}

					}catch (JSONException e)  {
						e.printStackTrace(new PrintWriter(errors));
						Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
					}

				}
			}, new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Volley errors such as no network, a timeout or an HTTP error status show a
					// generic message that names the log file. Nothing is written to that file
					// here.
					Toast.makeText(getApplicationContext(),getResources().getText(R.string.error_inesperado) +"mkontrol_log.txt", Toast.LENGTH_LONG).show();
					if (DialogoProgreso != null) {
						DialogoProgreso.dismiss();
					}
				}
			}
		));




	}

	/**
	 * Runs on its own thread because ConectionWSRes.InvocarWSRes performs a blocking request. The
	 * reply is ignored except for the null check.
	 */
	private class MyThread implements Runnable {

		public void run() {
			try {

				final List<String> idkontrol = new ArrayList<>();

				idkontrol.add("12");
				idkontrol.add("20");
				idkontrol.add("133");
				idkontrol.add("132");
				idkontrol.add("137");
				idkontrol.add("139");
				idkontrol.add("143");
				idkontrol.add("4");

				// comma-separated list of the ids above
				String strtextarray="";
				// Joins the ids with commas: each id is appended with a trailing comma, and on the
				// last one that comma is cut. The list above yields "12,20,133,132,137,139,143,4".
				for (int i = 0; i < idkontrol.size(); i++) {
					strtextarray += idkontrol.get(i)+",";
					if (i == idkontrol.size() -1) {
						strtextarray = strtextarray.substring(0, strtextarray.length() - 1);
					}
				}
				String _strDatosConsulta = "KontrolA035"+ "\u00A4" + iduser+"\u00A5"+strtextarray;
				// This local URL hides the field of the same name. It always targets the third
				// server set, whatever the plataforma value.
				String URL =  "https://203.0.113.10/KontrolWSRest/api/Servicio?strDatosConsulta=" + _strDatosConsulta;

				String response = ConectionWSRes.InvocarWSRes(URL);
				if(response==null) {
					Toast.makeText(getApplicationContext(), "Error de conexión. Intente de nuevo en otro momento.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.preferencias){
			Intent i = new Intent(this, PrefsActivity.class);
			// Starts the preferences screen with request code 0.
			startActivityForResult(i, 0);
		}
		return(super.onOptionsItemSelected(item));
	}

	   @Override
	    public void onResume() {
	        super.onResume();

	    }

		/**
		 * Only blanks the stored "fcmToken" preference with a synchronous commit. It makes no
		 * server call.
		 */
		public void DeleteRegistroGCM(){
			SharedPreferences pref=getSharedPreferences("datosUsuario", MODE_PRIVATE);
			SharedPreferences.Editor Ed = pref.edit();
			Ed.putString("fcmToken","");
			Ed.commit();
		}

   /**
    * Registers or deregisters the push token through a GET request. After "Tracking001¤" it sends,
    * separated by "¥": the user id, token, "Android", ANDROID_ID, the cerrarASession flag and the
    * app version name. The flag's value when the request is built decides whether this is a
    * registration or a close.
    */
   public void obtnerRegistroGCM(String regid){
					if(plataforma==1){
						URLRes="https://203.0.113.10/KONTROLWSJSON";
					}else if(plataforma==2){
						URLRes="https://www.fleet-tracking.example/BitrackWSREST";
					}else{
						URLRes="https://203.0.113.10/KontrolWSRest";
					}
					PackageInfo pInfo = null;
					// ANDROID_ID is read again on every call instead of relying on the field set
					// at the end of onCreate.
					strIMEI = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
				PackageManager manager=getApplicationContext().getPackageManager();
				String packagename=getApplicationContext().getPackageName();

					try {
						pInfo = manager.getPackageInfo(packagename, 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}


					String	url=URLRes+"/api/Servicio?strDatosConsulta=Tracking001¤" + iduser+"¥"+regid+"¥"+"Android"+"¥"+strIMEI+"¥"+cerrarASession+"¥"+pInfo.versionName;
					Volley.newRequestQueue(getApplicationContext()).add(new JsonObjectRequest(Request.Method.GET, url, null,new com.android.volley.Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try{

									String r = String.valueOf(response);
									JSONObject jo = new JSONObject(r);
									String result = jo.getString("Result");

									// Worked example: Result "x¥1¤y" splits on "¥" into ["x",
									// "1¤y"]. The loop keeps the text before "¤" of the last part,
									// "1", so the registration counts as saved. A Result without
									// "¥" produces no message at all.
									if(result.contains("¥")){
										String[] parts= result.split("¥");
										// The loop overwrites on every pass, so with several "¥"
										// fields only the last one decides the outcome.
										for(int i=1; i<parts.length; i++){
											ResultRegistroGCM = parts[i];
											registration = ResultRegistroGCM.split("¤")[0];
										}
										if(registration.equals("1")){
											System.out.println("Se guardo");
										}else{
											Toast.makeText(getApplicationContext(), "Lo sentimos no se pudo registrar el ID en el servidor", Toast.LENGTH_LONG).show();
										}
									}

								}catch (JSONException e)  {
									e.printStackTrace(new PrintWriter(errors));
									Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
								}

							}
						}, new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
							}
						}
					));




	}

	/**
	 * Revalidates the stored session. It sends the login, the upper-cased SHA-1 of the stored
	 * password, ANDROID_ID and the app version. A reply whose last "¥" field starts with "0"
	 * forces a full logout. Any other id replaces iduser for later requests.
	 */
	public void obtnerAutenticacionUsuario(){
					PackageInfo pInfo = null;
				PackageManager manager=getApplicationContext().getPackageManager();
				String packagename=getApplicationContext().getPackageName();

					try {
						pInfo = manager.getPackageInfo(packagename, 0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					// The digest is kept in passwd and is upper-cased only when placed in the URL.
					passwd =  Encriptor.getStringMessageDigest(password, Encriptor.SHA1);
					String	url="https://203.0.113.10/KontrolWSRest/api/Servicio?strDatosConsulta=KontrolA086¤" + login+"¥"+passwd.toUpperCase()+"¥"+strIMEI+"¥"+pInfo.versionName;
					Volley.newRequestQueue(getApplicationContext()).add(new JsonObjectRequest(Request.Method.GET, url, null,new com.android.volley.Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try{
									String r = String.valueOf(response);
									JSONObject jo = new JSONObject(r);
									String result = jo.getString("Result");

									if(result.contains("¥")){
										String[] parts= result.split("¥");
										// Worked example: Result "ok¥57¤x" sets iduser to "57".
										// Every sync request and push registration made after this
										// reply sends that id, not the one read from preferences.
										for(int i=1; i<parts.length; i++){
											ResulobtnerAutenticacionUsuario = parts[i];
											iduser = ResulobtnerAutenticacionUsuario.split("¤")[0];
										}

										// The server-forced logout repeats the steps of the logout
										// dialog. Here cerrarASession is set inside the token
										// listener, just before the close registration is sent,
										// and a toast says the session has ended.
										if(iduser.equals("0")){//logout
											db.deleteUsuarios();
											Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
											startActivity(intent);
											finish();
											if (funcion.isConnectedToInternet(getApplicationContext())) {

												FirebaseMessaging.getInstance().getToken()
														.addOnCompleteListener(task -> {
															if (!task.isSuccessful()) {
																// Fetching the device token failed

																return;
															}
															// Get device token
															String token = task.getResult();
															cerrarASession = "1";
															obtnerRegistroGCM(token);
														});
											}
											SharedPreferences pref=getSharedPreferences("datosUsuario", MODE_PRIVATE);
											SharedPreferences.Editor Ed = pref.edit();
											Ed.putInt("logout",1);
											Ed.commit();
											DeleteRegistroGCM();
											ShortcutBadger.applyCount(getApplicationContext(), 0);
											Toast.makeText(getApplicationContext(), "Tu sesión ha finalizado.", Toast.LENGTH_LONG).show();
										}
									}else{
										// A Result without "¥" leaves the session and iduser
										// untouched. It only closes the spinner if one exists.
										if (DialogoProgreso != null) {
											DialogoProgreso.dismiss();
										}
									}

								}catch (JSONException e)  {
									if (DialogoProgreso != null) {
										DialogoProgreso.dismiss();
									}
									e.printStackTrace(new PrintWriter(errors));
									Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
								}

							}
						}, new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();
							}
						}
					));


	}

}
