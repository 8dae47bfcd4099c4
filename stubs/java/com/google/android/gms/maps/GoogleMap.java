// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory map: it keeps what the app adds and the camera it sets, and draws nothing. Camera
 * changes take effect at once; the camera-idle listener and animation callbacks run as a later
 * main-looper message, as after a real camera move. The methods marked "For tests" are not part of
 * the real API: they let a run read the map and tap its markers.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<CameraPosition> cameraMoves = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, myLocation, idlePending;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) return;
            View v = null;
            if (infoWindowAdapter != null) {
                v = infoWindowAdapter.getInfoWindow(marker);
                if (v == null) v = infoWindowAdapter.getInfoContents(marker);
            }
            // The default window needs a title; a custom view needs none.
            if (v == null && marker.getTitle() == null) return;
            infoWindowMarker = marker;
            infoWindowView = v;
        }

        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) hideInfoWindow();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(owner, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker, polyline and circle, and closes the info window. */
    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        hideInfoWindow();
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera, view));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        setCamera(update.applyTo(camera, view));
        if (callback != null) main.post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean enabled) { traffic = enabled; }
    public boolean isTrafficEnabled() { return traffic; }
    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isMyLocationEnabled() { return myLocation; }

    /** Like the real map, enabling needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION granted. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocation = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    /** For tests: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    /** For tests: the polylines on the map. */
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    /** For tests: the circles on the map. */
    public List<Circle> getCircles() { return new ArrayList<>(circles); }

    /** For tests: every camera position set by moveCamera, animateCamera or a marker tap, oldest first. */
    public List<CameraPosition> getCameraMoves() { return new ArrayList<>(cameraMoves); }

    /** For tests: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() { return infoWindowMarker; }

    /** For tests: the view the InfoWindowAdapter gave for the open info window (null: the default window). */
    public View getInfoWindowView() { return infoWindowView; }

    /**
     * For tests: a user tap on a marker. The marker-click listener runs first; unless it returns
     * true, the info window opens and the camera centres on the marker, as on a device.
     * Returns whether the listener consumed the tap.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("marker is not on this map");
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
        }
        return consumed;
    }

    /** For tests: a user tap on the open info window. Returns false when none is open. */
    public boolean clickInfoWindow() {
        if (infoWindowMarker == null) return false;
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        return true;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        cameraMoves.add(position);
        if (idlePending) return;
        idlePending = true;
        main.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private boolean granted(String permission) {
        return view.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
