// Stand-in for Google Play services' location API: receives the updates that were asked for.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
