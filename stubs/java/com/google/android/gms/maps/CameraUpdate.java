// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** One camera change, made by CameraUpdateFactory and applied by GoogleMap. */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map drawn in {@code view}. */
    CameraPosition applyTo(CameraPosition current, View view) {
        if (position != null) {
            return new CameraPosition(position.target, clamp(position.zoom), position.tilt, position.bearing);
        }
        if (target != null) {
            return new CameraPosition(target, clamp(zoom), current.tilt, current.bearing);
        }
        // Fit the bounds: as on a device, this needs a laid-out map larger than twice the padding.
        int w = view.getWidth(), h = view.getHeight();
        if (w == 0 || h == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occurred for the map view.");
        }
        w -= 2 * padding;
        h -= 2 * padding;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int):"
                    + " View size is too small after padding is applied.");
        }
        double worldPx = 256 * view.getResources().getDisplayMetrics().density;
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double spanY = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double z = MAX_ZOOM;
        if (spanX > 0) z = Math.min(z, log2(w / (worldPx * spanX)));
        if (spanY > 0) z = Math.min(z, log2(h / (worldPx * spanY)));
        return new CameraPosition(bounds.getCenter(), clamp((float) z), 0, 0);
    }

    /** Latitude to the Mercator y of a world one unit wide. */
    static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clamp(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
