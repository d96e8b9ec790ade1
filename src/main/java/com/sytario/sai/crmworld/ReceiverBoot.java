/*
 * Starts the location service when a broadcast arrives, provided position recording is enabled in
 * the same preference file the main activity uses; check_hourservice picks the notification text.
 */
package com.sytario.sai.crmworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.sytario.sai.crmworld.service.ForegroundLocationService;
import com.sytario.sai.crmworld.utils.APP_Utils;

public class ReceiverBoot extends BroadcastReceiver {

    // name to store preferences
    public static final String MyPREFERENCES = "CRMWorldPrefs" ;

    // shared preferences
    SharedPreferences sharedpreferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE );
        Boolean enable_geoposition = sharedpreferences.getBoolean("enable_geoposition",false);

        APP_Utils app_utils = new APP_Utils();

        // If the enable gepotracking after reboot start the service
        if (enable_geoposition){
            Intent serviceIntent = new Intent(context, ForegroundLocationService.class);
            if (app_utils.check_hourservice(sharedpreferences)) {
                serviceIntent.putExtra("inputExtra", context.getString(R.string.register_position_crmworld_active));
            }
            else{
                serviceIntent.putExtra("inputExtra", context.getString(R.string.register_position_crmworld_disactive));
            }

            // On Android 8.0 and later the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(serviceIntent);
            }
            else

                context.getApplicationContext().startService(serviceIntent);
        }

    }
}
