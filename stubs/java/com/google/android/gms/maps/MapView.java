// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout holding one in-memory {@link GoogleMap}. As with the real view, the map exists
 * once onCreate has been forwarded, and getMapAsync answers on the main looper (a later message),
 * so a test idles the looper before reading the map.
 */
public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean created, destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        deliver();
    }

    public void onResume() {}

    public void onPause() {}

    public void onLowMemory() {}

    public void onDestroy() {
        destroyed = true;
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    /** For tests: the map once onCreate has run, otherwise null. */
    public GoogleMap peekMap() {
        return map;
    }

    private void deliver() {
        if (!created || destroyed) return;
        if (map == null) map = new GoogleMap(this);
        for (final OnMapReadyCallback callback : waiting) {
            main.post(() -> { if (!destroyed) callback.onMapReady(map); });
        }
        waiting.clear();
    }
}
