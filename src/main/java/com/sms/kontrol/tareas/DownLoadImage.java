/*
 * Downloads an image on a background thread from the URL in params[0] and saves it under the file
 * name in params[1]. The URL is requested twice: the body read through HttpURLConnection is copied
 * to the external storage folder /SMS/Recursos/Imagenes/, and the body of the Apache HttpClient
 * response is decoded into the returned Bitmap. The result is null on a non-200 status, on
 * cancellation or on an exception. onPostExecute passes it on the main thread to the
 * ResultListener, which must be set with setOnResultsListener before execute runs. Exceptions are
 * written with their stack traces to the log file through clsLog.
 */
package com.sms.kontrol.tareas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.sms.library.clsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownLoadImage extends AsyncTask<String, Void, Bitmap> {

    private Context context;
    ResultListener listener;
    /**
     * This writer is never cleared, so each log entry also repeats every stack trace printed into
     * it earlier by this task.
     */
    StringWriter errors = new StringWriter();
    clsLog Log = new clsLog();
    String nameFile, nameFolderSMS;

    public DownLoadImage(Context context) {
        this.context = context;
    }

    public void setOnResultsListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(params[0]);

        HttpURLConnection connection = null;
        InputStream isImage = null;
        OutputStream output = null;
        nameFile = "mkontrol_log.txt";
        nameFolderSMS = "/SMS/Recursos/Imagenes/";
        try {

            // This first request's response is the one decoded into the Bitmap further down.
            HttpResponse response = client.execute(get);
            URL url;

            url = new URL(params[0]);
            String nombreImagen = params[1];
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Only a 200 status goes on to write the file; any other status returns null, and the
            // finally block still disconnects.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                isImage = connection.getInputStream();
            } else {
                return null;
            }

            File file = new File(Environment.getExternalStorageDirectory().getPath() + nameFolderSMS);
            // Creates the folder and any missing parent folders; an existing folder is left as is.
            file.mkdirs();


            output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + nameFolderSMS + nombreImagen);

            byte data[] = new byte[4096];
            int count;

            // read can return fewer than 4096 bytes, so only count bytes are written each pass,
            // for example 1500 on a final short chunk.
            while ((count = isImage.read(data)) != -1) {

                // Cancellation is checked once per chunk; returning here leaves a partial file,
                // which the finally block closes.
                if (isCancelled()) {
                    isImage.close();
                    return null;
                }

                output.write(data, 0, count);
            }

            InputStream iStream = null;

            HttpEntity entity = response.getEntity();

            if (entity != null) {

                try {
                    iStream = entity.getContent();

                    // decodeStream gives null when the bytes are not a decodable image, and that
                    // null becomes the task result.
                    return BitmapFactory.decodeStream(iStream);

                } finally {
                    if (iStream != null) {
                        iStream.close();
                    }
                    // Runs after the return value has been computed, so the entity stream is
                    // closed and consumed whether or not decoding succeeded.
                    entity.consumeContent();
                }

            }

        } catch (Exception e) {
            e.printStackTrace(new PrintWriter(errors));
            Log.appendLog(errors.toString(), nameFile, context);
        } finally {
            try {
                if (output != null)
                    output.close();

                if (isImage != null)
                    isImage.close();

            } catch (IOException e) {
                e.printStackTrace(new PrintWriter(errors));
                Log.appendLog(errors.toString(), nameFile, context);
            }

            if (connection != null)
                connection.disconnect();
        }

        return null;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap arrives through the same success callback, so the listener must check for
        // it.
        listener.onResultsSucceeded(bitmap);
    }
}
