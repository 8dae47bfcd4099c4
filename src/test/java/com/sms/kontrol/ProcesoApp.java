package com.sms.kontrol;

import android.app.Application;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The tests' application (robolectric.properties): it does what Android does when the app's process starts and
 * Robolectric doesn't, creating the content provider that the manifest declares (Firebase's init provider).
 */
public class ProcesoApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.sms.kontrol.firebaseinitprovider");
    }
}
