/*
 * Picks an API base URL once and hands it to callers through a callback. The first request probes
 * the primary URL on a background thread and otherwise falls back to the secondary, which is also
 * chosen when both probes fail. The choice is cached in a static field for later calls.
 */
package com.sms.kontrol.extras;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiUrlProvider {
    private static final String PRIMARY_URL = "https://api-primary.example/wapiidc/query/demoadmin/YOUR_API_KEY/";
    private static final String SECONDARY_URL = "https://api-secondary.example/wapiidc/query/demoadmin/YOUR_API_KEY/";
    private static final String TERCEARIA_URL = "https://203.0.113.10/wapiidc/query/demoadmin/YOUR_API_KEY/";
    /**
     * Null until the first probe task finishes; after that, calls answer from it without network
     * access.
     */
    private static String selectedUrl = null;
    /**
     * A single worker thread means queued probe tasks run one after another, never in parallel.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public interface Callback {
        void onResult(String url);
    }

    public static void getApiBaseUrl(Callback callback) {
        // On this cached path the callback runs synchronously on the caller's thread; otherwise it
        // runs later on the executor thread, so UI work inside it must be posted to the main
        // thread.
        if (selectedUrl != null) {
            callback.onResult(selectedUrl);
            return;
        }

        executorService.execute(() -> {
            if (validateUrl(PRIMARY_URL)) {
                selectedUrl = PRIMARY_URL;
            } else if (validateUrl(SECONDARY_URL)) {
                selectedUrl = SECONDARY_URL;
            } else {
                selectedUrl = SECONDARY_URL; // Por defecto, usar la secundaria si ambas fallan
            }
            callback.onResult(selectedUrl);
        });
    }

    /**
     * A URL counts as reachable only when the GET returns a 2xx status; any IOException, including
     * the 10-second connect timeout, yields false.
     */
    private static boolean validateUrl(String url) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
