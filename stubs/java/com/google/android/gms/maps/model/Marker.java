// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps.model;

/** A marker on a stand-in GoogleMap. Equality is identity, so a marker can key a map. */
public final class Marker {
    /** How a marker reaches the map that holds it. */
    public interface Owner {
        void showInfoWindow(Marker marker);
        void remove(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(Owner owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in the MarkerOptions - a position is required.");
        }
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }

    /** For tests (not in the real API): the icon the marker was added with, null for the default pin. */
    public BitmapDescriptor getIcon() { return icon; }

    /** Builds the info window through the map's InfoWindowAdapter, as the real map does. */
    public void showInfoWindow() { owner.showInfoWindow(this); }

    public void remove() { owner.remove(this); }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + "}";
    }
}
