/*
 * Receives Firebase data messages for the tracking app, turns their payload into a stored
 * notification and a system notification, then reports receipt to a web service. handleIntent
 * repackages each intent that has extras as a RemoteMessage and passes it to onMessageReceived.
 * onMessageReceived reads the JSON in the "data" key, sets idNotificacion and messageId, and calls
 * mostrarNotification. mostrarNotification parses the frame in the "message" key, inserts a row
 * through OperacionesDB when none exists for idNotificacion, and posts a notification on a channel
 * chosen by event code. obtnerEstadoNotificacionRecibida then sends idNotificacion and
 * estadoRecibido, which must be set first, and the launcher badge is set from the pending count.
 */
package com.sms.kontrol.notificaciones;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sms.kontrol.OperacionesDB;
import com.sms.kontrol.R;
import com.sms.library.clsLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService   {

	PendingIntent pendingIntent;
	private static final int NOTIF_ALERTA_ID = 0;

	SharedPreferences pref;
	/**
	 * Shared by the catch blocks: each stack trace is printed into it, and its whole contents are
	 * then appended to mkontrol_log.txt.
	 */
	StringWriter errors = new StringWriter();
	clsLog Log = new clsLog();
	public static boolean isInFront;
	String userid;
	String Imei="";
	private Cursor cursor;
	/**
	 * Loaded from preferences in onCreate; selects the base URL in
	 * obtnerEstadoNotificacionRecibida (1, 2, or any other value).
	 */
	int plataforma=0;
	float percent;
	String URLRes;
	String sBody;
	String sTitle;
	String sData;
	/**
	 * Both this and idNotificacion are set in onMessageReceived before
	 * obtnerEstadoNotificacionRecibida reads them.
	 */
	String estadoRecibido ="";
	String idNotificacion="";
	public String resultNotiEstado="";
	NotificationManager notifManager=null;
	private NotificationUtils mNotificationUtils;
	private OperacionesDB db;
	int cantidaNotificacion=0;
	public static final int NOTIFICACION_SIMPLE = 1;
	public static final int NOTIFICACION_DETALLADA = 2;
	String messageId;
	String ResultEstadoNotificacionRecibida = "";

	/**
	 * Runs before any message is handled, so db is open and plataforma is loaded by the time
	 * onMessageReceived runs.
	 */
	@Override
	public void onCreate() {
		pref = getSharedPreferences("datosUsuario", MODE_PRIVATE);
		plataforma = pref.getInt("plataforma", plataforma);
		db = new OperacionesDB(this);
		db.open();

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// From Android 10 (Q) the ANDROID_ID setting is used; below it the IMEI is read only when
		// READ_PHONE_STATE is granted, otherwise Imei stays empty.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			Imei= Settings.Secure.getString(this.getApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}else {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				Imei = telephonyManager.getImei();
			}
		}

		if (notifManager == null) {
			notifManager = (NotificationManager) this.getApplication().getSystemService(
					NOTIFICATION_SERVICE);
		}
		mNotificationUtils = new NotificationUtils(this);
	}

	/**
	 * Expects a "data" entry holding JSON with title, imeessageid and body; a missing key or bad
	 * JSON throws JSONException, which is caught and logged, so nothing is shown or reported.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Map<String, String> data;

		try{
				if (remoteMessage.getData().size() > 0) {

					 data = remoteMessage.getData();

					String sMessage = data.get("message");
					 String sDataJson = data.get("data");
					JSONObject json;
					json = new JSONObject(sDataJson);
					String vTitulo=json.getString("title");
					String sID=json.getString("imeessageid");

					// Must be set before mostrarNotification, which looks it up and stores it, and
					// before the receipt report, which sends it.
					idNotificacion= sID;
					messageId = remoteMessage.getMessageId();

					 sBody = json.getString("body");
					 sData= sMessage;

					mostrarNotification(sBody,messageId,vTitulo, sData);

					System.out.println("Resulta"+sData);
					estadoRecibido = "1";
					obtnerEstadoNotificacionRecibida();

					// Counted after mostrarNotification has inserted the row, so the badge
					// includes the new message.
					int cantidadBadges=db.consultarNotificacionesPendientes("");
					ShortcutBadger.applyCount(this, cantidadBadges);

				}
            RemoteMessage.Notification notification = remoteMessage.getNotification();

		} catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplication());
		}
	}

	/**
	 * Parses mensaje, stores it once per idNotificacion and posts the notification; any exception,
	 * a failed insert included, is logged and ends the method before anything is posted.
	 */
	private void mostrarNotification(String texto, String messageID,String titulo, String mensaje){
		try {
			int tipMensaje=0; String text="",fecha=""; String plate="",velocidad="",horag="",motorista="",direccion="",referencia="";
			String strTipoNotificacion="";
			int evento=0; String idref=""; float lat=0; float lng=0; int terminal=0; String ordenservicio="";
			pref = getSharedPreferences("datosUsuario", MODE_PRIVATE);
			userid = pref.getString("userid", userid);

			// Without a char 165 separator nothing is parsed or stored: tipMensaje stays 0 and
			// strTipoNotificacion stays empty, which routes to frmNotificacion and, on Android O
			// and later, to the maintenance channel.
			if(mensaje.contains(String.valueOf((char)165))){
				String tramaGPS[]=mensaje.split(String.valueOf((char)165));
				// Starts at index 1, so text before the first separator is skipped; with several
				// records only the last one's values remain. Example: "x" + (char)165 + "1" +
				// (char)164 + "Hola" yields the record ["1","Hola"], so tipMensaje is 1, text is
				// "Hola" and fecha is the current time.
				for (int i=1; tramaGPS.length>i;i++){
					String datosGPS[]=tramaGPS[i].split(String.valueOf((char)164));
					tipMensaje=Integer.parseInt(datosGPS[0]);
					if(tipMensaje==1){
						text=datosGPS[1]; //Mensaje
						Calendar c = Calendar.getInstance();
						fecha = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(c.getTime());
					}else{
						// Event records need at least 14 fields, and a 15th unless the title holds
						// "Ingreso" or "Salida"; fewer fields throw
						// ArrayIndexOutOfBoundsException, which the catch below handles.
						evento=Integer.parseInt(datosGPS[1]);//evento
						plate= datosGPS[2]; //plate
						text= datosGPS[3];//LUGAR
						fecha=datosGPS[4];//FECHAH
						velocidad=datosGPS[5];//VELOCIDAD
						horag=datosGPS[6];//HORAG
						motorista=datosGPS[7];//motorista
						lat=Float.parseFloat(datosGPS[8]);//lat
						lng=Float.parseFloat(datosGPS[9]);//lng
						direccion=datosGPS[10];//direccion
						terminal=Integer.parseInt(datosGPS[11]);//terminal
						ordenservicio=datosGPS[12];//ordenServicio
						referencia=datosGPS[13];//referencia

						// The title overrides the code field: "Ingreso" gives 86 and "Salida"
						// gives 87, matching two of the cases in the switch below.
						if(titulo.contains("Ingreso")){
							strTipoNotificacion="86";
						}else{
							if(titulo.contains("Salida")){
								strTipoNotificacion="87";
							}else {
								strTipoNotificacion=datosGPS[14];//tipoNotificacion
							}
						}

					}
				}//Ciclo

				// The count ends up holding the value from the last row returned; only a count of
				// 0 leads to an insert, so a repeated idNotificacion is not stored twice.
				cursor = db.obtenerCantidadNotificacion(idNotificacion);
				if (cursor.moveToFirst()) {
					do {
						cantidaNotificacion =  Integer.parseInt(cursor.getString(0));

					} while (cursor.moveToNext());
				}
				if (cantidaNotificacion == 0) {
					if (!db.insertarMobileNotification(messageID, titulo, tipMensaje, evento, plate,
							text, fecha, velocidad, horag, direccion,
							lat, lng, motorista, terminal, ordenservicio, referencia, userid, false, strTipoNotificacion,
							getDateTime(), idNotificacion)) {
						// Thrown to reach the catch below, which skips posting the notification.
						throw new RuntimeException("Error a la hora de insertar una notificación.");
					}
				}


			}

			// Saves the id used when posting (101 on Android O and later, NOTIF_ALERTA_ID
			// otherwise), the message type and messageID; commit writes synchronously.
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("notificationID", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 101 : NOTIF_ALERTA_ID);
			editor.putString("tipoNotificacion", String.valueOf(tipMensaje));
			editor.putString("notiSeleccionada", messageID);
			editor.commit();

			Intent notificationIntent;
			// Simple messages (type 1) open NotificationView with their text; all other types open
			// frmNotificacion.
			if (tipMensaje == 1) {
				notificationIntent = new Intent(this, NotificationView.class);
				notificationIntent.putExtra("notificationID", 0);
				notificationIntent.putExtra("id", messageID);
				notificationIntent.putExtra("asunto", titulo);
				notificationIntent.putExtra("text", text);
				notificationIntent.putExtra("fecha", fecha);
			} else {
				notificationIntent = new Intent(this, frmNotificacion.class);
				notificationIntent.putExtra("notificationID", 0);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			NotificationManager nm = (NotificationManager) this.getApplication().getSystemService(NOTIFICATION_SERVICE);

			NotificationCompat.Builder builder;

			// On Android O and later each event code has its own NotificationUtils channel, and
			// all are posted under id 101, so a new one replaces the previous one; codes not
			// listed post nothing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// A simple message, or one without a frame, carries no event code: maintenance channel.
				switch (strTipoNotificacion.isEmpty() ? 143 : Integer.parseInt(strTipoNotificacion)){
					case 4:
						Notification.Builder notificationRalenti = mNotificationUtils.getRalentiChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, notificationRalenti.build());
						break;
					case 12: //Exceso de Velociadad
						Notification.Builder notificationExcesoVel = mNotificationUtils.getExcesoVelChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, notificationExcesoVel.build());
						break;
					case 132: // licencia vencida
						Notification.Builder licenciaVencida= mNotificationUtils.getLicenciaVencidaChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, licenciaVencida.build());
						break;
					case 133: // Tarjeta Circulacio'n vencida
						Notification.Builder tarjetaVencida= mNotificationUtils.getTarjetaVencidaChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, tarjetaVencida.build());
						break;
					case 143: // mantenimiento
						Notification.Builder mantenimiento= mNotificationUtils.getMantenimientoChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, mantenimiento.build());
						break;
					case 20: //Boton de Panico
						Notification.Builder botonPanico= mNotificationUtils.getBotonPanicoChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, botonPanico.build());
						break;
					// Unlike the other cases, this passes the parsed text rather than the raw
					// frame as content.
					case 137:
						Notification.Builder tempeturita= mNotificationUtils.getTemperaturaChannelNotification(
								titulo, text, notificationIntent);
						mNotificationUtils.getManager().notify(101, tempeturita.build());
						break;
					case 139:
						Notification.Builder notTrasmision= mNotificationUtils.getNoTransmisionChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, notTrasmision.build());
						break;
					case 61:
						Notification.Builder aceleradoBrusco= mNotificationUtils.AceleradoBruscoChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, aceleradoBrusco.build());
						break;
					case 62:
						Notification.Builder notFrenandoBrusco= mNotificationUtils.FrenadoBruscoChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, notFrenandoBrusco.build());
						break;
					case 86:
						Notification.Builder CumplioProgramacion= mNotificationUtils.CumplioProgramacionChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, CumplioProgramacion.build());
						break;
					case 87:
						Notification.Builder NoCumplioProgramacion= mNotificationUtils.NoCumplioProgramacionChannelNotification(
								titulo, mensaje, notificationIntent);
						mNotificationUtils.getManager().notify(101, NoCumplioProgramacion.build());
						break;

				}
				// Set to null so the shared notify step below is skipped on this path.
				builder = null;
			}else {
				int iconId = R.drawable.mcontroll;
				// Before Android O, NotificationCompat ignores the channel argument, so passing
				// messageID there has no effect.
				builder = new NotificationCompat.Builder(getApplicationContext(), messageID);
				Intent intent = new Intent(getApplicationContext(), GCMIntentService.class);
				int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
				intent.setFlags(flags);

				Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL);
				// Request code 0 with FLAG_ONE_SHOT lets the intent be sent only once;
				// FLAG_IMMUTABLE keeps its contents fixed.
				pendingIntent =PendingIntent.getActivity(getApplicationContext(),0,
						new Intent(getApplicationContext(), this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE );
				builder.setContentIntent(pendingIntent)
						.setSound(sonido)
						.setSmallIcon(iconId)
						.setContentTitle(titulo)
						.setContentText(mensaje);
			}
			if (builder != null) {
				nm.notify(NOTIF_ALERTA_ID, builder.build());
			}
		}catch (Exception e) {
			e.printStackTrace(new PrintWriter(errors));
			Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplication());
		}

	}

	/**
	 * Formats the current time in the default locale; the result is stored with each inserted
	 * notification.
	 */
	public static String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(" yyyy-MM-dd hh:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Sends a receipt for idNotificacion to the server chosen by plataforma and reads the answer
	 * asynchronously through Volley. Example: idNotificacion "55" and estadoRecibido "1" give the
	 * query value "KontrolA097¤55¥1".
	 */
	public void obtnerEstadoNotificacionRecibida() {
		if (plataforma == 1) {
			URLRes = "https://203.0.113.7/KONTROLWSJSON";
		} else if (plataforma == 2) {
			URLRes = "https://www.tracking-portal.example/TrackWSREST";
		} else {
			URLRes = "https://203.0.113.7/KontrolWSRest";
		}
		String Parametro = "";
		Parametro = "KontrolA097" + "¤" + idNotificacion + "¥" + estadoRecibido;
		RequestQueue requestQueue= Volley.newRequestQueue(getApplicationContext());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URLRes + "/api/Servicio?strDatosConsulta=" + Parametro, null,
				response -> {
					try {
						JSONObject json = new JSONObject(String.valueOf(response));
						try {
							String result =json.getString("Result");
							// A result without this separator is ignored. Only the last record is
							// kept; if its first char 164 field is "1", the receipt was recorded,
							// and any other value shows a toast.
							if(result.contains("\u00A5")){
								String[] tramaGPS = result.split("\u00A5");
								for (int x = 1; x < tramaGPS.length; x++) {
									String[] Token = tramaGPS[x].split("¤");
									resultNotiEstado=Token[0];
									ResultEstadoNotificacionRecibida=tramaGPS[x];
								}

								if(resultNotiEstado.equals("1")){
									System.out.println("Se guardo");
								}else{
									Toast.makeText(getApplicationContext(), "Lo sentimos no se pudo registrar el ID en el servidor", Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace(new PrintWriter(errors));
							Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());

						}
					}catch (JSONException e){
						e.printStackTrace(new PrintWriter(errors));
						Log.appendLog(errors.toString(), "mkontrol_log.txt", getApplicationContext());
					}
				}, error ->
		{
			// Network or HTTP errors only show a toast; nothing is written to the log.
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_inesperado) + "mkontrol_log.txt", Toast.LENGTH_LONG).show();

		}
		);
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * Each intent that has extras becomes a RemoteMessage built from all its extras, each
	 * converted with toString, and goes straight to onMessageReceived; an intent without extras,
	 * or any exception while copying, falls back to the library's own handling.
	 */
	@Override
	public void handleIntent(Intent intent) {
		try {
			if (intent.getExtras() != null) {
				RemoteMessage.Builder builder = new RemoteMessage.Builder("MessagingService");
				for (String key : intent.getExtras().keySet()) {
					builder.addData(key, intent.getExtras().get(key).toString());
				}
				RemoteMessage remoteMessage = builder.build();
				onMessageReceived(remoteMessage);
			}else {
				super.handleIntent(intent);
			}
		} catch (Exception e) {
			super.handleIntent(intent);
		}
	}
}
