/*
 * Started service that takes one position snapshot per start command instead of tracking
 * continuously. When APP_Utils.check_hourservice allows it, onStartCommand holds a partial wake
 * lock for the run. If both the network and GPS providers are off, it only handles a date-tracked
 * notice to the user. Otherwise it briefly registers provider listeners, reads the last known
 * location with the network provider preferred, and sends the point to the CRM, or stores it
 * through DBManagement when offline. onCreate prepares the location manager, preferences and
 * APP_Utils that onStartCommand relies on, and the notice goes into the channel owned by
 * ForegroundLocationService.
 */
package com.sytario.sai.crmworld.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sytario.sai.crmworld.R;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.DBManagement;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private LocationManager mLocationManager = null;
    /**
     * Minimum time between updates passed to LocationManager: 500 ms.
     */
    private static final int LOCATION_INTERVAL = 500;
    /**
     * Minimum movement between updates passed to LocationManager: 10 metres.
     */
    private static final float LOCATION_DISTANCE = 10f;
    public static final String MyPREFERENCES = "CRMWorldPrefs" ;
    public static final int NOTIFICATION_ID = 1;
    /**
     * Set in onCreate; onStartCommand passes it to check_hourservice.
     */
    SharedPreferences sharedpreferences=null;
    APP_Utils app_utils=null;
    /**
     * Copies each delivered fix into mLastLocation and logs changes in provider state.
     */
    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;
        public LocationListener(String provider)
        {
            // Starts from an empty Location for its provider, so set() always has an object to
            // copy into.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Copies the fields into the existing object instead of keeping a reference to the
            // caller's Location.
            mLastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }
    /**
     * One listener for each provider; both are registered and removed within a single
     * onStartCommand.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    @Override
    public IBinder onBind (Intent arg0)
    {
        return null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Depends on onCreate having set app_utils and sharedpreferences; Android always calls
        // onCreate before the first onStartCommand.
        Boolean check=app_utils.check_hourservice(sharedpreferences);
        if (check) {


            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off while the work below
            // runs. It has no timeout and is released at the end of this branch.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Crmworld:MyWakelockTag");
            wakeLock.acquire();

            app_utils.writeToFile("Servicio", getApplicationContext());
            // With both providers off no position can be taken, so this branch handles only the
            // user notice.
            if ((!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))&&(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {

                SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES,
                        Context.MODE_PRIVATE);
                // Holds the date of the last notice as yyyy-MM-dd, or null if no notice was ever
                // sent.
                String notification_date = sharedpreferences.getString("notification_date", null);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date currentTime = Calendar.getInstance().getTime();
                String c_time = df.format(currentTime);
                Boolean update_notif_date=false;
                // Notify at most once per day that location is disabled
                if (notification_date == null) {
                    processStartNotification();
                    update_notif_date=true;

                } else {
                    // Both strings use the yyyy-MM-dd format, so contains matches only the same
                    // day. On a different day the notice is sent again and today's date is stored.
                    if (!c_time.contains(notification_date)) {
                        processStartNotification();
                        update_notif_date=true;
                    }else{
                        app_utils.writeToFile("Alarma ya enviada", getApplicationContext());
                    }
                }
                if (update_notif_date){
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("notification_date", c_time);
                    // commit writes synchronously, so the new date is saved before the method goes
                    // on.
                    editor.commit();
                }

            } else {

                try {
                    // Registering the listeners asks the providers for fresh fixes, but the value
                    // actually used is read just below with getLastKnownLocation.
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                            mLocationListeners[0]);
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                            mLocationListeners[1]);
                } catch (SecurityException ex) {
                    app_utils.writeToFile("Fallo de seguridad - servicio geo pos", getApplicationContext());
                } catch (IllegalArgumentException ex) {
                    app_utils.writeToFile("Argumento erróneo - servicio geo pos", getApplicationContext());
                }
                app_utils.writeToFile("Dispositivo localizado", getApplicationContext());
                Location loc = null;
                try {
                    Location locNetwork = mLocationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER
                    );
                    Location locGPS = mLocationManager.getLastKnownLocation(
                            LocationManager.GPS_PROVIDER
                    );

                    // A network fix is used whenever one exists, even if the GPS fix is newer or
                    // more accurate; the GPS fix is used only when the network provider has none.
                    if (locNetwork != null) {
                        loc = locNetwork;
                    } else {
                        if (locGPS != null) {
                            loc = locGPS;
                        }
                    }
                } catch (SecurityException ex) {
                    app_utils.writeToFile("Fallo de seguridad - servicio geo pos getlastknowloc", getApplicationContext());
                }
                // The timestamp is the device time of this run, not the time stored in the fix.
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date currentTime = Calendar.getInstance().getTime();
                String c_time = df.format(currentTime);
                if (loc != null) {
                    String latitud = String.valueOf(loc.getLatitude());
                    String longitud = String.valueOf(loc.getLongitude());
                    String acc = String.valueOf(loc.getAccuracy());
                    if (app_utils.isNetworkConnected(getApplicationContext())) {
                        SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES,
                                Context.MODE_PRIVATE);
                        String url_crm = sharedpreferences.getString("url_crm", null);
                        String user_crm = sharedpreferences.getString("user_crm", null);
                        String api_k = sharedpreferences.getString("api_key_crm", null);
                        WSClient myCRMWebClient = new WSClient(url_crm);
                        if (myCRMWebClient.DoLogin(user_crm, api_k)) {
                            // Sends "A", the same value the foreground service sends.
                            myCRMWebClient.addGeoPosition(latitud, longitud, "A", acc, c_time);
                            String error = myCRMWebClient.getLastErrorMessage();
                            if (error.length() > 0) {
                                app_utils.writeToFile("Puntos no guardados " + error, getApplicationContext());
                            }

                        }
                    } else {
                        // When offline, the point is stored locally with the same values; only a
                        // failed insert is written out.
                        DBManagement db_management = new DBManagement(getApplicationContext());
                        if (!db_management.insert_geopoint(latitud, longitud, c_time, acc)) {
                            app_utils.writeToFile("Puntos no guardados db " + latitud + " " + longitud, getApplicationContext());
                        }
                    }
                } else {
                    // Neither provider has a cached fix, so nothing is sent or stored and only the
                    // time is written out.
                    app_utils.writeToFile("Posición no encontrada " + c_time, getApplicationContext());
                }
                // Listeners are removed on every run so none stay registered between starts. Each
                // removal has its own try, so one failure does not skip the other.
                if (mLocationManager != null) {
                    for (int i = 0; i < mLocationListeners.length; i++) {
                        try {
                            mLocationManager.removeUpdates(mLocationListeners[i]);
                        } catch (Exception ex) {
                            Log.i(TAG, "fail to remove location listeners, ignore", ex);
                        }
                    }
                }
            }
            // The wake lock is acquired only inside the check branch, so it is held for at most
            // one run.
            wakeLock.release();
        }
        // The return value of super.onStartCommand is ignored.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, but this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {

        // Sets up everything onStartCommand reads before any start command arrives.
        initializeLocationManager();
        initializePreferences();
        app_utils=new APP_Utils();
    }
    private void initializePreferences(){
        sharedpreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void initializeLocationManager() {
        // The location manager is fetched once and reused on every start.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void processStartNotification() {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, ForegroundLocationService.CHANNEL_ID);
        // setAutoCancel makes the notice disappear when the user taps it.
        builder.setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.mycrmweb)
                .setContentText(getString(R.string.gps_not_enabled_loc_service));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification without a channel is dropped: it goes in the location channel.
        ForegroundLocationService.createNotificationChannel(this);
        // Posts with id 1, replacing any notification this app already shows under that id.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
