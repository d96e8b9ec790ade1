/*
 * Bridge that lets the JavaScript of a WebView page call into the app to show toasts, ask for the
 * device position, and move the same WebView to pages under the stored CRM base URL. Both location
 * methods first ask GPSTracker whether location is on. They then request the fused provider's last
 * known fix and do all their work inside the success callback, which runs later on the activity's
 * main thread. The base URL always comes from the url_crm entry of the CRMWorldPrefs preferences,
 * so that entry must be set before any page calls in. The latlng field is state shared by both
 * location methods and holds whatever the last successful callback wrote.
 */
package com.sytario.sai.crmworld.interfacewebclient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.GPSTracker;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WebAppInterface {
    private Context mContext;
    private Activity activity;
    private WebView myWebView;
    /**
     * The two services in this app use the same preference file name, so the URL and credentials
     * they read are the ones this class reads.
     */
    public static final String MyPREFERENCES = "CRMWorldPrefs";
    public static final int MY_PERMISSIONS_GEOPOSITION = 102;
    /**
     * Holds the last position as "lat,lng". It starts at "0,0" and each successful fix overwrites
     * it rather than adding to it.
     */
    String latlng = "0,0";


    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c, Activity a, WebView w) {
        // Every call navigates this WebView, and the activity scopes the location success
        // listeners.
        mContext = c;
        activity = a;
        myWebView=w;

    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }


    /**
     * Called from page JavaScript. The distance value is never parsed: it is echoed in a toast and
     * then copied unchanged into the distance query parameter.
     */
    @JavascriptInterface
    public void getCurrentLocation(String distance_form) {
        Toast.makeText(mContext,"Distancia "+distance_form, Toast.LENGTH_SHORT).show();
        try {
            // When GPSTracker reports location off, no fix is requested and only a prompt toast
            // appears.
            GPSTracker gps_util = new GPSTracker(mContext);
            if (gps_util.isGPSEnabled()) {

                // getLastLocation returns the cached fix rather than a fresh one. A listener
                // registered with an activity is dropped if that activity stops before the result
                // arrives.
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
                                        Context.MODE_PRIVATE);
                                String url_crm = sharedpreferences.getString("url_crm", null);
                                // Strips exactly one trailing slash so the path below, which
                                // starts with "/", is not doubled; for example "host/crm/" becomes
                                // "host/crm".
                                if (url_crm.substring(url_crm.length() - 1).equals("/")) {
                                    url_crm = url_crm.substring(0, url_crm.length() - 1);
                                }

                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    String lat=String.valueOf(location.getLatitude());
                                    String lng=String.valueOf(location.getLongitude());
                                    // Double.toString formats the coordinates, so latitude 1.5 and
                                    // longitude -2.25 give "1.5,-2.25".
                                    latlng=lat+","+lng;
                                    Toast.makeText(mContext,latlng, Toast.LENGTH_LONG).show();
                                    String operation = "listNearAccounts";
                                    // With base "host/crm" and distance "5" this loads
                                    // "host/crm/modules/crmtogo/index.php?_operation=listNearAccounts&module=GeoReporing&latlng=1.5,-2.25&distance=5".
                                    myWebView.loadUrl(url_crm+"/modules/crmtogo/index.php?_operation="+operation+"&module=GeoReporing"+"&latlng="+latlng+"&distance="+distance_form);
                                }
                                else{
                                    // With no cached fix, the WebView stays on its current page
                                    // and only a toast is shown.
                                    Toast.makeText(mContext, "No se ha podido obtener la localización intentelo más tarde ", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            } else {
                Toast.makeText(mContext, "Active la ubicación de su dispositivo", Toast.LENGTH_LONG).show();
            }
        }catch (SecurityException e){
            // getLastLocation throws SecurityException when location permission has not been
            // granted, so the page gets no navigation and the user sees this toast.
            Toast.makeText(mContext, "No tiene habilitado permisos de ubicación en su dispositivo", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Works like getCurrentLocation, but it may also upload the fix and then returns the page to
     * return_url. The upload happens only when uploadPosition is exactly "1"; any other value,
     * including null, only navigates.
     */
    @JavascriptInterface
    public void getPositionAndroid(final String return_url, final String uploadPosition) {
        try {
            GPSTracker gps_util = new GPSTracker(mContext);
            if (gps_util.isGPSEnabled()) {

                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                 mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {

                                SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
                                        Context.MODE_PRIVATE);
                                String url_crm = sharedpreferences.getString("url_crm", null);
                                if (url_crm.substring(url_crm.length() - 1).equals("/")) {
                                    url_crm = url_crm.substring(0, url_crm.length() - 1);
                                }

                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    String lat=String.valueOf(location.getLatitude());
                                    String lng=String.valueOf(location.getLongitude());
                                    // Location.getAccuracy reports accuracy in metres; it is sent
                                    // as text.
                                    String acc=String.valueOf(location.getAccuracy());

                                    latlng=lat+","+lng;



                                    Toast.makeText(mContext,latlng, Toast.LENGTH_LONG).show();

                                    if ("1".equals(uploadPosition)){
                                        // The upload also needs enable_geoposition to be true. It
                                        // defaults to false, so on a device where it was never set
                                        // this method never uploads.
                                        Boolean enable_geo=sharedpreferences.getBoolean("enable_geoposition",false);
                                        String user_crm = sharedpreferences.getString("user_crm", null);
                                        String api_k = sharedpreferences.getString("api_key_crm", null);
                                        if (enable_geo) {

                                            WSClient myCRMWebClient = new WSClient(url_crm);
                                            // The upload runs only if DoLogin with the stored user
                                            // and API key returns true. If the login fails,
                                            // nothing is sent and no message is shown, but the
                                            // navigation below still runs.
                                            if (myCRMWebClient.DoLogin(user_crm, api_k)) {
                                                // The timestamp comes from the device clock at
                                                // upload time, in the default time zone. It is not
                                                // the time of the cached fix.
                                                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                                Date currentTime = Calendar.getInstance().getTime();
                                                String c_time = df.format(currentTime);
                                                // This method passes "M", while both background
                                                // services pass "A".
                                                myCRMWebClient.addGeoPosition(lat, lng, "M", acc, c_time);
                                                String error = myCRMWebClient.getLastErrorMessage();
                                                APP_Utils app_utils = new APP_Utils();
                                                // An empty last error message counts as success. A
                                                // non-empty one is shown and also passed to
                                                // APP_Utils.writeToFile.
                                                if (error.length() > 0) {
                                                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                                                    app_utils.writeToFile(error,mContext);
                                                } else {
                                                    Toast.makeText(mContext, "Se ha enviado la posicion al CRM", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                    // return_url is appended straight after index.php, so it must
                                    // bring its own leading "?". For example, "?module=Accounts"
                                    // gives ".../index.php?module=Accounts&latlng=1.5,-2.25". This
                                    // runs whether or not an upload happened.
                                    myWebView.loadUrl(url_crm+"/modules/crmtogo/index.php"+return_url+"&latlng="+latlng);
                                }
                                else{
                                    Toast.makeText(mContext, "No se ha podido obtener la localización intentelo más tarde ", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            } else {
                Toast.makeText(mContext, "Active la ubicación de su dispositivo", Toast.LENGTH_LONG).show();
            }
        }catch (SecurityException e){
            Toast.makeText(mContext, "No tiene habilitado permisos de ubicación en su dispositivo", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Loads a path relative to the crmtogo module folder, such as "index.php?x=1". Unlike the
     * location methods, it uses the base URL exactly as stored, without trimming a trailing slash.
     */
    @JavascriptInterface
    public void loadUrlFromJS(final String loadUrl) {
        Log.e("JAVAINTERFACE","Intentamos cargar la "+loadUrl);

        SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        String url_crm = sharedpreferences.getString("url_crm", null);
        Log.e("JAVAINTERFACE","La url que cargamos "+url_crm+"/modules/crmtogo/"+loadUrl);
        // JavaScript-interface methods are called on a WebView background thread, but loadUrl must
        // run on the WebView's own thread, so the load is posted there.
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                myWebView.loadUrl(url_crm+"/modules/crmtogo/"+loadUrl);
            }
        });
    }



}
