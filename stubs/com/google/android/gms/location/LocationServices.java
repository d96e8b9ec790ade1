// Stand-in for Google Play services' location API (the real client needs the Google Play services
// app): only the members the app calls, answering from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
