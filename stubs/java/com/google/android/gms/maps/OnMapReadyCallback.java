// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
