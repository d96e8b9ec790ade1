/*
 * Foreground service that reports device positions to the CRM in the background. onCreate starts a
 * Handler task that reschedules itself every three minutes. Each time it asks
 * APP_Utils.check_hourservice whether tracking should run, and it starts or stops fused location
 * updates only when that answer changes. A non-null mFusedLocationClient marks updates as active.
 * onStartCommand builds the ongoing notification with id 1, and the task later changes its title.
 * Each location result is sent through WSClient when a network is available and otherwise stored
 * through DBManagement. The class also owns the notification channel that LocationService posts
 * into.
 */
package com.sytario.sai.crmworld.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.sytario.sai.crmworld.MainActivity;
import com.sytario.sai.crmworld.R;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.DBManagement;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ForegroundLocationService extends Service {
    public static final String CHANNEL_ID = "LocationServiceChannel";
    public static final String MyPREFERENCES = "CRMWorldPrefs";
    private static final String TAG = "LocationService";
    /**
     * 300000 ms is 5 minutes between requested updates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 300000;
    /**
     * Half the requested interval, 150000 ms or 2.5 minutes. Updates are not delivered faster than
     * this, even when other apps request locations more often.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    public LocationManager mLocationClient;
    private Location mLocation;
    /**
     * 1000*60*3 = 180000 ms, or three minutes, so a change in the check result is acted on up to
     * about three minutes late.
     */
    private static final int INTERVAL = 1000 * 60 * 3;
    SharedPreferences sharedpreferences=null;
    /**
     * Stays null until onStartCommand runs; until then the scheduling task skips changing the
     * notification title.
     */
    private NotificationCompat.Builder notificationBuilder =null;
    /**
     * Assigned on every scheduling tick. uploadLocationToCRM depends on it being set, and it
     * always is, because the location callback is created only inside a tick.
     */
    APP_Utils app_utils=null;
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the three-minute loop first, so a pending tick cannot register updates again after
        // teardown.
        mHandler.removeCallbacks(mHandlerTask);
        if (mFusedLocationClient!=null) {
            // Passes the same callback object that was registered, because removeLocationUpdates
            // matches on it.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient =null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // The first tick runs synchronously here, before onStartCommand, so notificationBuilder is
        // still null and no title is set on this pass. The tick also schedules the next one.
        mHandlerTask.run();

        super.onCreate();
    }
    /**
     * Created while the service is constructed on the main thread, so the task, and the location
     * callbacks it registers, run on the main looper.
     */
    Handler mHandler = new Handler();

    // Periodically starts or stops location updates depending on the configured service hours
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {

            app_utils= new APP_Utils();
            Context mContext = getApplicationContext();
            SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
                    Context.MODE_PRIVATE);
            Boolean check = app_utils.check_hourservice(sharedpreferences);
            if (check) {
                // Acts only on the change from off to on. While updates are already active, a tick
                // only reschedules.
                if (mFusedLocationClient == null) {
                    if (notificationBuilder!=null) {
                        notificationBuilder.setContentTitle(getString(R.string.register_position_crmworld_active));
                        // Reuses id 1, so the existing ongoing notification is replaced with the
                        // new title instead of a second one being posted.
                        startForeground(1, notificationBuilder.build());
                    }
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                    mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            super.onLocationResult(locationResult);
                            APP_Utils app_utils = new APP_Utils();
                            // getLastLocation on the result gives the most recent fix in the
                            // delivered batch.
                            app_utils.writeToFile("Mlocation callback " + locationResult.getLastLocation(), getApplicationContext());
                            uploadLocationToCRM(locationResult.getLastLocation());
                        }
                    };
                    // The order matters: requestLocationUpdates reads mLocationRequest, so the
                    // request must be built first.
                    createLocationRequest();
                    requestLocationUpdates();
                }
            }else{
                // Handles the change from on to off. Clearing the client afterwards lets a later
                // tick start updates again.
                if (mFusedLocationClient!=null) {
                    if (notificationBuilder!=null) {
                        notificationBuilder.setContentTitle(getString(R.string.register_position_crmworld_disactive));
                        startForeground(1,notificationBuilder.build());
                    }
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    mFusedLocationClient =null;
                }
            }

            // Reschedules whichever branch ran, so the loop continues until onDestroy removes it.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The inputExtra extra becomes the notification body; if the extra is missing,
        // getStringExtra returns null and the body is empty.
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare mutability, so FLAG_IMMUTABLE is passed there;
        // older versions accept 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        Notification notification = notificationBuilder
                .setContentTitle(getString(R.string.location_service))
                .setContentText(input)
                .setSmallIcon(R.mipmap.mycrmweb)
                .setContentIntent(pendingIntent)
                .build();
        // Uses id 1, the same id the scheduling task uses later to change the title.
        startForeground(1, notification);
        // If the process is killed, the system does not recreate the service; it runs again only
        // when something starts it.
        return START_NOT_STICKY;
    }
    /** Also used by LocationService, whose notice goes in the same channel. */
    static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id and nothing needs to be created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.register_position_crmworld_active),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so this can be
            // called on every start by either service.
            manager.createNotificationChannel(serviceChannel);
        }
    }
    /**
     * Requests location updates from the fused location client.
     */
    public void requestLocationUpdates() {
        // Starting this already-running service again delivers another onStartCommand, which
        // rebuilds the notification and resets its title to location_service.
        Intent intent = new Intent(getApplicationContext(), ForegroundLocationService.class);
        startService(intent);


        try {
            // This is called from the Handler task, so Looper.myLooper() is the main looper and
            // results arrive on the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            // A SecurityException here means location permission was not granted, so no updates
            // are registered on this pass.
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }
    private void uploadLocationToCRM(Location location){
        Context mContext=getApplicationContext();
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
                        Context.MODE_PRIVATE);
        // The timestamp is taken at upload time, in yyyy/MM/dd HH:mm:ss and the default time zone,
        // not from the fix itself.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date currentTime = Calendar.getInstance().getTime();
        String c_time = df.format(currentTime);
        String latitud=String.valueOf(location.getLatitude());
        String longitud=String.valueOf(location.getLongitude());
        String acc=String.valueOf(location.getAccuracy());
        // The hours check runs again here because a fix can arrive after check_hourservice turns
        // false but before the next tick stops updates. Such fixes are neither sent nor stored.
        if (app_utils.check_hourservice(sharedpreferences)){
            if (app_utils.isNetworkConnected(getApplicationContext())) {
                String url_crm = sharedpreferences.getString("url_crm", null);
                String user_crm = sharedpreferences.getString("user_crm", null);
                String api_k = sharedpreferences.getString("api_key_crm", null);
                WSClient myCRMWebClient = new WSClient(url_crm);
                // If DoLogin returns false, the point is neither sent nor stored.
                if (myCRMWebClient.DoLogin(user_crm, api_k)) {
                    myCRMWebClient.addGeoPosition(latitud, longitud, "A", acc, c_time);
                    String error = myCRMWebClient.getLastErrorMessage();
                    // An empty last error message counts as success, and only a non-empty one is
                    // written out.
                    if (error.length() > 0) {
                        app_utils.writeToFile("Puntos no guardados " + error, getApplicationContext());
                    }
                }
            }else{
                // Without a network connection, the same four values go to the local database;
                // only a failed insert is written out.
                DBManagement db_management = new DBManagement(getApplicationContext());
                if (!db_management.insert_geopoint(latitud, longitud, c_time, acc)){
                    app_utils.writeToFile("Puntos no guardados db " + latitud+" "+longitud, getApplicationContext());

                }
            }

        }
    }
    /**
     * Sets the location request parameters.
     */
    private void createLocationRequest() {
        // Called once each time tracking switches from off to on, so every activation gets a fresh
        // request object.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


}
