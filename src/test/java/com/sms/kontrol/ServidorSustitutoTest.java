package com.sms.kontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sms.kontrol.extras.ApiUrlProvider;
import com.sms.kontrol.extras.ConectionWSRes;
import com.sms.library.Encriptor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The app's own network classes reach the stand-in server through the JVM settings alone. */
@RunWith(RobolectricTestRunner.class)
public class ServidorSustitutoTest {
    private static final String SERVICIO = "http://203.0.113.10/KontrolWSRest/api/Servicio?strDatosConsulta=";

    @Test
    public void laAppLlegaAlServidorSustituto() throws Exception {
        StandIn.verificarAjuste();
        assertTrue(new Funciones().isConnectedToInternet(RuntimeEnvironment.getApplication()));

        String hash = Encriptor.getStringMessageDigest("clave123", Encriptor.SHA1).toUpperCase();
        String usuario = ConectionWSRes.InvocarWSRes(SERVICIO + "KontrolA086¤demo¥" + hash + "¥0¥2.1.42");
        assertTrue(usuario, usuario.startsWith("OK¥15¤"));
        String rechazo = ConectionWSRes.InvocarWSRes(SERVICIO + "KontrolA086¤demo¥" + hash.replace('8', '9') + "¥0¥2.1.42");
        assertEquals("0", rechazo.split("¥")[1].split("¤")[0]);

        CompletableFuture<String> base = new CompletableFuture<>();
        ApiUrlProvider.getApiBaseUrl(base::complete);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(base.get(30, TimeUnit.SECONDS))
                .addConverterFactory(GsonConverterFactory.create()).build();
        String cuerpo = retrofit.create(RetrofitAPI.class)
                .getCourse("KontrolA002K", "15", "", "", "", "", "", "", "").execute().body().string();
        JSONArray subflotas = new JSONArray(cuerpo);
        assertEquals(2, subflotas.length());
        assertTrue(cuerpo, cuerpo.contains("Flota Servicio"));
        assertEquals(0, new JSONArray(retrofit.create(RetrofitAPI.class)
                .getCourse("KontrolA002K", "999", "", "", "", "", "", "", "").execute().body().string()).length());
    }
}
