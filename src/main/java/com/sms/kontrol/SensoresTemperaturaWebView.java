/*
 * Shows a temperature-sensor web page for one mobile unit inside a WebView. onCreate builds the
 * query from the user and company ids and the platform code in the "datosUsuario" preferences,
 * plus the "idMovil" intent extra. A splash image covers the screen until the page finishes
 * loading, and back steps through the WebView history before leaving.
 */
package com.sms.kontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class SensoresTemperaturaWebView extends Activity {
    WebView webviewSensoreTemperatura;
    String Companyid = "";
    String userid = "";
    int plataforma= 0;
    String baseServidor= "";
    String idMovil = "";
    private ImageView mSplashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensores_temperatura_web_view);

        SharedPreferences prefs = getSharedPreferences("datosUsuario", Context.MODE_PRIVATE);
        Companyid = prefs.getString("Companyid", Companyid);
        userid = prefs.getString("userid", userid);
        plataforma = prefs.getInt("plataforma", plataforma);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Without extras, or without that key, idMovil stays "" and is sent empty in the URL.
            idMovil = bundle.getString("idMovil", idMovil);
        }

        // The platform code becomes the BD query value: 1 gives "1", 2 gives "2", and anything
        // else, including the default 0, gives "0".
        if(plataforma == 1){
            baseServidor = "1";
        }else  if(plataforma == 2){
            baseServidor = "2";
        }else{
            baseServidor = "0";
        }

        webviewSensoreTemperatura = (WebView) findViewById(R.id.webviewSensoreTemperatura);
        webviewSensoreTemperatura.getSettings().setJavaScriptEnabled(true);
        mSplashView = findViewById(R.id.splash_view);

        //Optimizar rendimiento
        webviewSensoreTemperatura.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Desactiva la caché del WebView
        webviewSensoreTemperatura.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Muestra el WebView al terminar de cargar la página
        webviewSensoreTemperatura.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // loadUrl in onCreate returns before the page loads, so the hide/show calls placed
                // after it take effect first, and this callback reverses them. It runs for every
                // finished page, including back navigation, where these calls change nothing.
                mSplashView.setVisibility(View.GONE);
                webviewSensoreTemperatura.setVisibility(View.VISIBLE);
            }
        });

        // Cargamos la página
        webviewSensoreTemperatura.loadUrl("https://sensores.example/msensortemp?BD="+ baseServidor +"&userid=" + userid + "&companyid=" + Companyid + "&mobileid=" + idMovil);

        // Oculta el WebView hasta que se cargue completamente la página
        webviewSensoreTemperatura.setVisibility(View.GONE);
        // Muestra el ImageView hasta que se cargue el WebView
        mSplashView.setVisibility(View.VISIBLE);
    }
    @Override
    public void onBackPressed() {
        // Back goes to the previous page while the WebView has history and only then finishes the
        // activity.
        if (webviewSensoreTemperatura.canGoBack()) {
            webviewSensoreTemperatura.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
