// Stand-in for the Google Maps SDK's BitmapDescriptor: the served SDK needs Google Play services
// on a device. It keeps what the icon was made from (a bitmap, a resource id or a default marker's
// hue) so the marker's look can be checked.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;
    private final int mResourceId;
    private final Float mHue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, Float hue) {
        mBitmap = bitmap;
        mResourceId = resourceId;
        mHue = hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{bitmap=" + mBitmap + ", resourceId=" + mResourceId + ", hue=" + mHue + "}";
    }
}
