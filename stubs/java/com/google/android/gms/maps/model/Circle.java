// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps.model;

/** A circle on a stand-in GoogleMap; made by GoogleMap.addCircle. Radius in metres. */
public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        if (options.getCenter() == null) throw new NullPointerException("center must not be null.");
        this.options = options;
    }

    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public float getStrokeWidth() { return options.getStrokeWidth(); }
    public int getFillColor() { return options.getFillColor(); }
}
