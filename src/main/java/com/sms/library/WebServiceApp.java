/*
 * Sends one SOAP request per call and reads one value back. It builds an envelope around mobileid
 * and fecha, posts it with HttpURLConnection, then scans the response with a namespace-aware pull
 * parser until the first element named propiedad. The call blocks on the network, so on Android it
 * must run off the main thread. Errors come back as strings rather than exceptions, so callers
 * tell them apart by value.
 */
package com.sms.library;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebServiceApp {

    /**
     * SOAP 1.1 call of metodo at url. The namespace is the soapAction without the method name
     * (e.g. "http://tempuri.org/" for "http://tempuri.org/getResumenDia"). Returns the text of the
     * response element named propiedad, "" when it is absent, "-400" when the host is unknown,
     * and the exception text on any other error.
     */
    public static String obtenerResumenDia(String mobileid, String fecha, String url, String metodo, String soapAction, String propiedad) {
        String strRespuesta = "";
        // The namespace is soapAction minus as many trailing characters as metodo has, e.g. 30 and
        // 13 characters leave the first 17. A soapAction shorter than metodo throws before the
        // try, so that exception reaches the caller.
        String namespace = soapAction.substring(0, soapAction.length() - metodo.length());
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + metodo + " xmlns=\"" + namespace + "\">"
                + "<mobileid>" + TextUtils.htmlEncode(mobileid) + "</mobileid>"
                + "<fecha>" + TextUtils.htmlEncode(fecha) + "</fecha>"
                + "</" + metodo + "></soap:Body></soap:Envelope>";

        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conexion.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(envelope.getBytes(StandardCharsets.UTF_8));
            }

            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns the local name, so propiedad matches whatever
            // prefix the server writes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(conexion.getInputStream(), null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // The first match wins; if that element has child elements, nextText throws, and
                // the result becomes the exception text.
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(propiedad)) {
                    strRespuesta = parser.nextText();
                    break;
                }
            }
            conexion.disconnect();
        } catch (Exception ex) {
            // An HTTP error status makes getInputStream throw, so a server fault also returns
            // exception text. toString starts with the class name, which is what the
            // UnknownHostException check matches.
            strRespuesta = ex.toString();
            if (strRespuesta.contains("UnknownHostException"))
                strRespuesta = "-400";
        }
        return strRespuesta;
    }
}
