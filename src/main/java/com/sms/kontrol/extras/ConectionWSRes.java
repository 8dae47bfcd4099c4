/*
 * Performs a blocking HTTP GET against the given URL and returns the "Result" string from the JSON
 * body, so it must run off the Android main thread.
 */
package com.sms.kontrol.extras;

import com.sms.kontrol.configData;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ConectionWSRes {

    public static String InvocarWSRes(String URL_WEBSERVICE){
        String strRespuesta = "";

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(URL_WEBSERVICE);
        request.setHeader("content-type", "application/json");

        try{
            HttpResponse resp = httpClient.execute(request);
            String respStr = EntityUtils.toString(resp.getEntity());

            JSONObject respJSON = new JSONObject(respStr);

            strRespuesta = respJSON.getString("Result");

        }catch(Exception ex){
            System.out.println(" ServicioRest error" + ex);
            // Any other failure, such as a non-JSON body or a missing Result key, comes back as
            // the exception's text; only unresolved hosts become ERROR_CONEXION, "-400".
            strRespuesta = ex.toString();
            if(strRespuesta.contains("UnknownHostException")) {
                strRespuesta = configData.ERROR_CONEXION;
            }
        }
        return strRespuesta;
    }

}
