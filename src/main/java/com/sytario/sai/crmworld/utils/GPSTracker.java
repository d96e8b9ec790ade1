/*
 * A Service that also acts as a LocationListener. It is built directly with a Context and uses
 * that Context's LocationManager. Its provider check accepts either GPS or network location, and
 * its location callback only writes to logcat.
 */
package com.sytario.sai.crmworld.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GPSTracker extends Service implements LocationListener {
    private final Context mContext;

    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for GPS tracking status
    boolean isGPSTrackingEnabled = false;

    Location location; // location
    private double latitude = 0; // latitude
    private double longitude = 0; // longitude

    private String provider_info = null;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    private static String TAG= GPSTracker.class.getName();

    public GPSTracker(Context context) {
        this.mContext = context;
        locationManager=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Returns true if the GPS provider is enabled, or failing that the network provider. The
     * result is also kept in the isGPSEnabled field.
     */
    public boolean isGPSEnabled() {

        //getting GPS status
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!isGPSEnabled) {

            //getting NETWORK status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        }

        return isGPSEnabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    /**
     * Only logs the change; the location, latitude and longitude fields are not updated here.
     */
    @Override
    public void onLocationChanged(Location loc)
    {

        Log.e("GPSTRacker", "Localización modificada");

        Log.e("GPSTracker", "Localizacion cambiada lat = " + loc.getAltitude());
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

}
