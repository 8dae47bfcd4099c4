// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on a stand-in GoogleMap; made by GoogleMap.addPolyline. */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) { this.options = options; }

    public List<LatLng> getPoints() { return new ArrayList<>(options.getPoints()); }
    public int getColor() { return options.getColor(); }
    public float getWidth() { return options.getWidth(); }
}
