// Stand-in for the Google Maps client (play-services-maps) for runs without Google Play services; only the members this app uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap or a drawable resource id. The getters are for tests. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** For tests: the bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() { return bitmap; }

    /** For tests: the id given to fromResource, or 0. */
    public int getResourceId() { return resourceId; }
}
