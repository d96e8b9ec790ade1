/*
 * Groups helpers for a location-tracking client. It clears cached data and stored schedule
 * settings, decides whether the current day and time fall inside a stored schedule, checks network
 * and GPS state, and sends the last known position to the CRM server. The schedule and upload code
 * read the same SharedPreferences, and clearGeotrackingSettings removes exactly the keys
 * check_hourservice reads. writeToFile, readLogFile and auto_removefile share the private file
 * log.txt: writeToFile rewrites it through readLogFile, and auto_removefile deletes it once it
 * passes 5000 lines.
 */
package com.sytario.sai.crmworld.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class APP_Utils {

    /**
     * Removes session cookies, then looks in the app's data directory, which is the parent of the
     * cache directory. Only the entry named cache is deleted, recursively, and deleteDir's result
     * is ignored, so a partial delete goes unreported.
     */
    public void clearApplicationData(Context cntxt)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        File cache = cntxt.getCacheDir();
        File appDir = new File(cache.getParent());
        if(appDir.exists()){
            String[] children = appDir.list();
            for(String s : children){
                if(s.equals("cache")){
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

    /**
     * Deletes depth first, because a directory must be empty before it can be removed. It returns
     * false at the first child that fails and leaves the rest; a plain file goes straight to
     * delete().
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /** Delete geoposition app settings **/
    public void clearGeotrackingSettings(SharedPreferences sharedPreferences)
    {
        // The keys are removed rather than set to false, so later reads fall back to their
        // defaults. check_hourservice then sees no enabled day and no hours, and returns false.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("enable_geoposition");
        editor.remove("start_hour");
        editor.remove("end_hour");
        editor.remove("weekend");
        editor.remove("sch_lu");
        editor.remove("sch_ma");
        editor.remove("sch_mi");
        editor.remove("sch_ju");
        editor.remove("sch_vi");
        editor.remove("sch_sa");
        editor.remove("sch_do");
        editor.commit();
    }

    /** CHECK IF THE CURRENT DAY AND HOUR ARE INSIDE THE SCHEDULE **/
    public boolean check_hourservice(SharedPreferences sharedpreferences)
    {
        // Returns true only when both the time window and today's day flag allow it. Each stored
        // hour must be digits, a colon, then digits; otherwise parseInt or the array index throws.
        Boolean hour_ok=false;
        /** CHECK IF THERE IS A GEOPSITION SERVICE APP SCHEDULED **/
        Boolean sch_lu=sharedpreferences.getBoolean("sch_lu",false);
        Boolean sch_ma=sharedpreferences.getBoolean("sch_ma",false);
        Boolean sch_mi=sharedpreferences.getBoolean("sch_mi",false);
        Boolean sch_ju=sharedpreferences.getBoolean("sch_ju",false);
        Boolean sch_vi=sharedpreferences.getBoolean("sch_vi",false);
        Boolean sch_sa=sharedpreferences.getBoolean("sch_sa",false);
        Boolean sch_do=sharedpreferences.getBoolean("sch_do",false);
        // Hours that were never saved, or were removed, count as no hours set.
        String start_h =sharedpreferences.getString("start_hour", "");
        String end_h =sharedpreferences.getString("end_hour", "");


        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Equal, non-empty start and end hours allow the whole day, so 09:00 to 09:00 matches at
        // any time.
        if(start_h.equals(end_h) && start_h.length()>0)
        {
            hour_ok=true;
        }else{
            // If either hour is missing, hour_ok stays false. Otherwise the time must be strictly
            // after the start minute and strictly before the end minute. Example for 08:30 to
            // 17:15: at 08:45 the hour 8 lies in 8..17, is not the end hour, equals the start
            // hour, and 30<45, so it passes. At 08:30 and at 17:15 it fails.
            if(start_h.length()>0 && end_h.length()>0){
                String[] array_start=start_h.split(":");
                String[] array_end=end_h.split(":");
                // Only windows inside one day can match: for 22:00 to 06:00, no hour is both at
                // most 6 and at least 22.
                if(Integer.parseInt(array_end[0])>=hour && hour>=Integer.parseInt(array_start[0])){
                    if(Integer.parseInt(array_end[0])==hour){
                        // In a window that starts in the same hour, the start minute counts too.
                        if(Integer.parseInt(array_end[1])>minute && (Integer.parseInt(array_start[0])<hour || Integer.parseInt(array_start[1])<minute)){
                            hour_ok=true;
                        }
                    }else{
                        if(Integer.parseInt(array_start[0])==hour){
                            if(Integer.parseInt(array_start[1])<minute){
                                hour_ok=true;
                            }
                        }else{
                            hour_ok=true;
                        }
                    }
                }
            }
        }
        // Calendar numbers the days from 1 (Sunday) to 7 (Saturday), so 1 reads sch_do, 2 reads
        // sch_lu, and so on up to 7, which reads sch_sa.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Boolean day_ok=false;
        switch(day){
            case 1:
                if(sch_do){ day_ok=true ; }
                break;
            case 2:
                if(sch_lu){ day_ok=true ; }
                break;
            case 3:
                if(sch_ma){ day_ok=true ; }
                break;
            case 4:
                if(sch_mi){ day_ok=true ; }
                break;
            case 5:
                if(sch_ju){ day_ok=true ; }
                break;
            case 6:
                if(sch_vi){ day_ok=true ; }
                break;
            case 7:
                if(sch_sa){ day_ok=true ; }
                break;
        }

        return day_ok && hour_ok;

    }


    /**** Checking for all possible internet providers ****/

    public boolean isNetworkAvailable(Context ctx)
    {
        // isAvailable() only says a connection is possible, so this can be true while
        // isNetworkConnected, which needs an established connection, is false. With no active
        // network, both return false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**** Checking for all possible internet providers ****/
    public boolean isNetworkConnected(Context ctx) {

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();
    }


    /** CHECK IF GPS IS ENABLED OR DISABLED **/
    public boolean isGPSEnabled(Context ctx){
        // Accepts only the GPS provider, unlike GPSTracker.isGPSEnabled, which also accepts the
        // network provider. A disabled GPS is also recorded in log.txt.
        boolean gps_ok=false;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gps_ok = true;
        }else{
            writeToFile("GPS disabled",ctx);
        }

        return gps_ok;
    }


    /** WRITE DATA FILE **/
    public void writeToFile(String data,Context context)
    {
        // Each entry is the time as dd/MM/yyyy HH:mm:ss in 24-hour form, then ": " and the data.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date currentTime= Calendar.getInstance().getTime();
        String c_time=df.format(currentTime);

        // MODE_PRIVATE overwrites the file, so the existing content is read back and rewritten
        // with the new entry appended. The first entry starts the file.
        String s=(context.getFileStreamPath("log.txt").exists() ? readLogFile(context)+"\n" : "")+c_time+": "+data;

        try {
            // Every call rewrites the whole file, so the cost grows with the log. If the open or
            // the write fails, the entry is lost and the failure only goes to logcat.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("log.txt", Context.MODE_PRIVATE));
            outputStreamWriter.append(s);
            outputStreamWriter.close();
            Log.e("WRITE LOG", String.valueOf(context.getFileStreamPath("log.txt")));
        }
        catch (IOException e) {
            Log.e("Exception WRITE FILE", "File write failed: " + e.toString());
        }
    }

    /** READ DATA FILE **/
    public String readLogFile(Context cntxt)
    {
        String log_txt;

        try
        {
            // Returns the whole log as one string. If log.txt cannot be opened, it returns the
            // exception's message instead; writeToFile calls it only when the file exists.
            BufferedReader fin =
                    new BufferedReader(
                            new InputStreamReader(
                                    cntxt.openFileInput("log.txt")));

            String texto = "";
            // A read error partway through is swallowed, and the lines read so far are returned.
            try {

                String linea;
                String salto = "";
                while((linea = fin.readLine()) != null) {
                    // Lines are joined with line breaks, so each entry keeps its own line.
                    texto = texto + salto + linea;
                    salto = "\n";
                }
            } catch (Exception ex) { }

            log_txt = texto;

            fin.close();
        }
        catch (FileNotFoundException e)
        { log_txt = e.getMessage(); }
        catch (IOException e)
        { log_txt = e.getMessage(); }
        return log_txt;
    }

    /**** READ LOG FILE AND REMOVE IT **/
    public Boolean auto_removefile(Context cntxt)
    {
        // Returns true only if the log was deleted. A missing or unreadable file counts as zero
        // lines.
        Boolean remove_ok=false;
        Integer num_lines=0;
        try
        {
            BufferedReader fin =
                    new BufferedReader(
                            new InputStreamReader(
                                    cntxt.openFileInput("log.txt")));

            try {

                while(fin.readLine() != null) {
                    num_lines++;
                }
            } catch (Exception ex) { }

            fin.close();
        }
        catch (FileNotFoundException e)
        {  }
        catch (IOException e)
        { }

        // The limit is exclusive: a log of exactly 5000 lines is kept and one of 5001 is deleted.
        // Lines are counted, not entries, so data containing line breaks counts more than once.
        if(num_lines>5000){
            File dir = cntxt.getFilesDir();
            File file = new File(dir, "log.txt");
            if(file.exists()){
                remove_ok=file.delete();
            }

        }
        return  remove_ok;
    }


    /**
     * Sends the device's last cached location, not a fresh fix. The result arrives asynchronously,
     * and a listener tied to currentActivity is dropped if that activity stops first.
     */
    public void getCurrentPosition(final Context cntxt,final SharedPreferences sharedPreferences,final Activity currentActivity) {

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(cntxt);

        // Without any location permission nothing can be sent
        if (ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(currentActivity, new OnSuccessListener<Location>() {

            @Override
            public void onSuccess(Location location) {
                // A null location means no position is cached yet, so nothing is sent.
                if(location != null){

                    /** CONNECT CRMWORLD **/
                    String url_crm=sharedPreferences.getString("url_crm",null);
                    String user_crm=sharedPreferences.getString("user_crm",null);
                    String api_k=sharedPreferences.getString("api_key_crm",null);
                    // Address, user and key default to null when not stored. The position is sent
                    // only after DoLogin succeeds, so a failed login drops it without notice.
                    WSClient myCRMWebClient=new WSClient(url_crm);
                    if(myCRMWebClient.DoLogin(user_crm,api_k)) {

                        /** CHECK TIME **/
                        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        // The server gets year/month/day order, unlike the day/month/year order
                        // used in log.txt.
                        Date currentTime = Calendar.getInstance().getTime();
                        String c_time = df.format(currentTime);
                        /** UPDATE POSITION **/
                        myCRMWebClient.addGeoPosition(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), "M", String.valueOf(location.getAccuracy()), c_time);
                    }

                }
            }
        });

    }

}
