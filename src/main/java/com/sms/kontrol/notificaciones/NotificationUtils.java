package com.sms.kontrol.notificaciones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.sms.kontrol.R;

/**
 * Context wrapper that registers the app's notification channels and hands out one
 * Notification.Builder per channel. The builder methods need API 26 (O), where NotificationChannel
 * and Notification.Builder(Context, String) first exist. On older devices only the constructor
 * runs, because it skips channel creation there.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Each *_CHANNEL_ID identifies its channel to the system once the channel is created. Android
     * keeps a channel's importance, lights, vibration and lock-screen visibility as first
     * registered, plus any user edits. Changing those settings in createChannels therefore reaches
     * installed devices only if the ID changes too. The *_CHANNEL_NAME strings are the labels
     * users see in system settings.
     */
    public static final String EXCESOVELID_CHANNEL_ID = "com.sms.kontrol.EXCESOVELOCIDAD";
    public static final String EXCESOVELID_CHANNEL_NAME = "EXCESO VELOCIDAD";

    public static final String RALENTIID_CHANNEL_ID = "com.sms.kontrol.RALENTI";
    public static final String RALENTIID_CHANNEL_NAME = "RALENTI";

    public static final String BOTONPANICO_CHANNEL_ID = "com.sms.kontrol.BOTONPANICO";
    public static final String BOTONPANICO_CHANNEL_NAME = "BOTON PANICO";

    public static final String LICENCIAVENCIDA_CHANNEL_ID = "com.sms.kontrol.LICENCIAVENCIDA";
    public static final String LICENCIAVENCIDA_CHANNEL_NAME = "LICENCIA VENCIDA";

    public static final String TARJETAVENCIDA_CHANNEL_ID = "com.sms.kontrol.TARJETAVENCIDA";
    public static final String TARJETAVENCIDA_CHANNEL_NAME = "TARJETA VENCIDA";

    public static final String TEMPERATURA_CHANNEL_ID = "com.sms.kontrol.TEMPERATURA";
    public static final String TEMPERATURA_CHANNEL_NAME = "TEMPERATURA";

    public static final String MANTENIMIENTO_CHANNEL_ID = "com.sms.kontrol.MANTENIMIENTO";
    public static final String MANTENIMIENTO_CHANNEL_NAME = "MANTENIMIENTO";

    public static final String NOTRANSMISION_CHANNEL_ID = "com.sms.kontrol.NOTRANSMISION";
    public static final String NOTRANSMISION_CHANNEL_NAME = "NO TRANSMISION";

    public static final String ACELERADOBRUSCO_CHANNEL_ID = "com.sms.kontrol.ACELERADOBRUSCO";
    public static final String ACELERADOBRUSCO_CHANNEL_NAME = "ACELERADO BRUSCO";

    public static final String FRENADOBRUSCO_CHANNEL_ID = "com.sms.kontrol.FRENADOBRUSCO";
    public static final String FRENADOBRUSCO_CHANNEL_NAME = "FRENADO BRUSCO";

    public static final String CUMPLIOPROGRAMACION_CHANNEL_ID = "com.sms.kontrol.CUMPLIOPROGRAMACION";
    public static final String CUMPLIOPROGRAMACION_CHANNEL_NAME = "CUMPLIO PROGRAMACIONA";

    public static final String NOCUMPLIOPROGRAMACION_CHANNEL_ID = "com.sms.kontrol.NOCUMPLIOPROGRAMACION";
    public static final String NOCUMPLIOPROGRAMACION_CHANNEL_NAME = "NO CUMPLIO PROGRAMACIONA";

    private NotificationManager mManager;

    /**
     * Shared by every builder method. Each call overwrites it and its builder reads it straight
     * away, so after a call it always belongs to that call.
     */
    PendingIntent pendingIntent;

    /**
     * Channels are registered before any builder can be requested. NotificationChannel does not
     * exist below API 26, hence the guard.
     */
    public NotificationUtils(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 (S) every PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE, or
            // creation throws. Each builder method replaces this default.
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            Intent notificationIntent = new Intent(getApplicationContext(), GCMIntentService.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 is used here and in every builder method. PendingIntents are matched
            // on the Intent's action, data, type, component and categories plus the request code,
            // not on extras. Intents that differ only in extras therefore share one system record.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }

    }

    /**
     * Runs on every construction. Creating a channel whose ID already exists does not fail: its
     * lights, vibration and visibility stay as they were, and mainly its name is updated. All
     * channels use IMPORTANCE_HIGH, so their notifications make sound and can appear as heads-up
     * banners.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {

        // create android channel
        // For ralenti
        NotificationChannel channel_ralenti = new NotificationChannel(RALENTIID_CHANNEL_ID,
                RALENTIID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_ralenti.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_ralenti.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_ralenti.setLightColor(Color.GREEN);
        // This is the only channel with VISIBILITY_PRIVATE, so on a secure lock screen its
        // notifications appear without their content. It is also the only one with a green light;
        // every other channel is gray and VISIBILITY_PUBLIC.
        channel_ralenti.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getManager().createNotificationChannel(channel_ralenti);

        // For exceso velocidad
        NotificationChannel channel_excesoVel = new NotificationChannel(EXCESOVELID_CHANNEL_ID,
                EXCESOVELID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_excesoVel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_excesoVel.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_excesoVel.setLightColor(Color.GRAY);
        // VISIBILITY_PUBLIC shows the full title and text on the lock screen. The channels below
        // use the same setting.
        channel_excesoVel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_excesoVel);

        // For boton panico
        NotificationChannel channel_botonPanico = new NotificationChannel(BOTONPANICO_CHANNEL_ID,
                BOTONPANICO_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_botonPanico.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_botonPanico.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_botonPanico.setLightColor(Color.GRAY);
        channel_botonPanico.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_botonPanico);

        // Licencia vencida
        NotificationChannel channel_licenciaVencida = new NotificationChannel(LICENCIAVENCIDA_CHANNEL_ID,
                LICENCIAVENCIDA_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_licenciaVencida.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_licenciaVencida.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_licenciaVencida.setLightColor(Color.GRAY);
        channel_licenciaVencida.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_licenciaVencida);

        // Tarjeta vencida
        NotificationChannel channel_tarjetaVencida = new NotificationChannel(TARJETAVENCIDA_CHANNEL_ID,
                TARJETAVENCIDA_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_tarjetaVencida.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_tarjetaVencida.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_tarjetaVencida.setLightColor(Color.GRAY);
        channel_tarjetaVencida.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_tarjetaVencida);

        // Temperatura
        NotificationChannel channel_temperatura = new NotificationChannel(TEMPERATURA_CHANNEL_ID,
                TEMPERATURA_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_temperatura.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_temperatura.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_temperatura.setLightColor(Color.GRAY);
        channel_temperatura.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_temperatura);

        // Mantenimiento
        NotificationChannel channel_mantenimiento = new NotificationChannel(MANTENIMIENTO_CHANNEL_ID,
                MANTENIMIENTO_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_mantenimiento.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_mantenimiento.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_mantenimiento.setLightColor(Color.GRAY);
        channel_mantenimiento.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_mantenimiento);

        // No transmisión
        NotificationChannel channel_noTransmision = new NotificationChannel(NOTRANSMISION_CHANNEL_ID,
                NOTRANSMISION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_noTransmision.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_noTransmision.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_noTransmision.setLightColor(Color.GRAY);
        channel_noTransmision.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_noTransmision);

        // Frenado brusco
        NotificationChannel channel_frenadoBrusco = new NotificationChannel(FRENADOBRUSCO_CHANNEL_ID,
                FRENADOBRUSCO_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_frenadoBrusco.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_frenadoBrusco.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_frenadoBrusco.setLightColor(Color.GRAY);
        channel_frenadoBrusco.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_frenadoBrusco);

        // Acelerado brusco
        NotificationChannel channel_aceleradoBrusco = new NotificationChannel(ACELERADOBRUSCO_CHANNEL_ID,
                ACELERADOBRUSCO_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_aceleradoBrusco.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_aceleradoBrusco.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_aceleradoBrusco.setLightColor(Color.GRAY);
        channel_aceleradoBrusco.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_aceleradoBrusco);

        // CumplioProgramacion
        NotificationChannel channel_cumplioProgramacion = new NotificationChannel(CUMPLIOPROGRAMACION_CHANNEL_ID,
                CUMPLIOPROGRAMACION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_cumplioProgramacion.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_cumplioProgramacion.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_cumplioProgramacion.setLightColor(Color.GRAY);
        channel_cumplioProgramacion.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_cumplioProgramacion);

        // NoCumplioProgramacion
        NotificationChannel channel_noCumplioProgramacion = new NotificationChannel(NOCUMPLIOPROGRAMACION_CHANNEL_ID,
                NOCUMPLIOPROGRAMACION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        channel_noCumplioProgramacion.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        channel_noCumplioProgramacion.enableVibration(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel_noCumplioProgramacion.setLightColor(Color.GRAY);
        channel_noCumplioProgramacion.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(channel_noCumplioProgramacion);

    }

    /**
     * Fetched lazily and cached for the life of this instance. The first call can come from
     * createChannels inside the constructor, which works because super(base) has already set the
     * base context that getSystemService needs.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Returns a builder bound to EXCESOVELID_CHANNEL_ID that carries the title and body. Its tap
     * action opens intent, and auto-cancel removes the notification once tapped. The caller still
     * has to build and post it. The other builder methods follow this same pattern and differ only
     * in the channel ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getExcesoVelChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ a copy of the caller's Intent is wrapped with FLAG_IMMUTABLE as the only
            // flag. If a matching PendingIntent already exists, the system returns that one
            // unchanged, including the extras it was first created with.
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Below API 31, FLAG_CANCEL_CURRENT first cancels any matching PendingIntent, so the
            // new extras take effect. An earlier notification holding the cancelled one can then
            // no longer fire its tap action.
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The channel ID must be one registered in createChannels. On API 26+ a notification
        // posted to an unknown channel is not shown.
        return new Notification.Builder(getApplicationContext(), EXCESOVELID_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getBotonPanicoChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), BOTONPANICO_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getTarjetaVencidaChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), TARJETAVENCIDA_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getLicenciaVencidaChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), LICENCIAVENCIDA_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getTemperaturaChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), TEMPERATURA_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getMantenimientoChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), MANTENIMIENTO_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNoTransmisionChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), NOTRANSMISION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getRalentiChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), RALENTIID_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    /**
     * Same pattern as getExcesoVelChannelNotification, posting to FRENADOBRUSCO_CHANNEL_ID; this
     * method has no get prefix.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder FrenadoBruscoChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), FRENADOBRUSCO_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    /**
     * Same pattern as getExcesoVelChannelNotification, posting to ACELERADOBRUSCO_CHANNEL_ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder AceleradoBruscoChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), ACELERADOBRUSCO_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    /**
     * Same pattern as getExcesoVelChannelNotification, posting to CUMPLIOPROGRAMACION_CHANNEL_ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder CumplioProgramacionChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), CUMPLIOPROGRAMACION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }

    /**
     * Same pattern as getExcesoVelChannelNotification, posting to
     * NOCUMPLIOPROGRAMACION_CHANNEL_ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder NoCumplioProgramacionChannelNotification(String title, String body, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0, new Intent(intent), PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getBaseContext(),
                    0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return new Notification.Builder(getApplicationContext(), NOCUMPLIOPROGRAMACION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.mcontroll)
                .setAutoCancel(true);
    }
}
