// Stand-in for Google Play services' location API: the request the app builds for updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long fastestInterval = 600000;

    /**
     * This stub drops the interval and the priority, which Play services keeps and uses; only
     * setFastestInterval's value reaches the location manager.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
