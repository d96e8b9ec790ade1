/*
 * Lets the user enter a CRM server URL, user, password and API key, checks them against the
 * server, stores them in the CRMWorldPrefs shared preferences and starts or stops
 * ForegroundLocationService. onCreate fills the form from saved preferences, then the save button
 * runs a chain: getConfigInfoCRM checks the input and asks the server which modules are enabled,
 * writing geotracking_crm and setting enableGeotracking; the geotracking schedule is saved or
 * cleared; WSClient.DoLogin checks the API key; and finally the service is started or stopped. The
 * geotracking_crm flag read before getConfigInfoCRM runs is compared with the fresh server answer
 * to detect that the module was just granted.
 */
package com.sytario.sai.crmworld;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytario.sai.crmworld.service.ForegroundLocationService;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCrmActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "CRMWorldPrefs";
    /**
     * Set by getConfigInfoCRM from the server's reply on each save and stays false until a reply
     * is accepted; the save handler compares it with the previously stored geotracking_crm flag to
     * tell whether the geotracking module was just turned on.
     */
    Boolean enableGeotracking = false;
    private EditText input_url,input_user,input_pass, input_apikey;
    private TextView txt_setting_geotracking, txt_start_hour, txt_end_hour;
    private Spinner sp_start_hour,sp_end_hour;
    private Button btn_save;
    private CheckBox checkpw, check_geotracking;
    private CheckBox sch_lu,sch_ma,sch_mi,sch_ju, sch_vi,sch_sa,sch_do;
    private LinearLayout radio_days;
    private WSClient myCRMWebClient;
    private int id_crm = -1;
    private String query_selectuser = "SELECT id, Username, Password, Url_crm, Description FROM crm_user";
    private SQLiteDatabase crm_db;
    private boolean edit_mode = false;
    /**
     * hour_array holds the hour_list resource strings; initializeGeotrackingComponents searches it
     * to turn a stored hour back into a spinner position, which assumes both hour spinners list
     * the same entries in the same order.
     */
    String [] hour_array, time_array;
    public static final int MY_PERMISSIONS_GEOPOSITION = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_crm);
        sharedpreferences = this.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        input_url = findViewById(R.id.input_url);
        input_user = findViewById(R.id.input_user);
        input_pass = findViewById(R.id.input_pass);
        checkpw = findViewById(R.id.check_pass);
        btn_save = findViewById(R.id.btn_add_crm);
        // hour options
        hour_array = getResources().getStringArray(R.array.hour_list);
        // time options
        time_array = getResources().getStringArray(R.array.time_list);
        // components geotracking
        txt_setting_geotracking = findViewById(R.id.txt_settings_geotracking);
        check_geotracking = findViewById(R.id.check_active_geotracking);
        txt_start_hour = findViewById(R.id.txt_start_hour);
        sp_start_hour = findViewById(R.id.input_start_hour);
        txt_end_hour = findViewById(R.id.txt_end_hour);
        sp_end_hour = findViewById(R.id.input_end_hour);
        // apikey components
        input_apikey = findViewById(R.id.input_apikeycrm);
        // day checkboxes
        radio_days = findViewById(R.id.group_days);
        sch_lu = findViewById(R.id.radio_l);
        sch_ma = findViewById(R.id.radio_m);
        sch_mi = findViewById(R.id.radio_x);
        sch_ju = findViewById(R.id.radio_j);
        sch_vi = findViewById(R.id.radio_v);
        sch_sa = findViewById(R.id.radio_s);
        sch_do = findViewById(R.id.radio_d);
        // Both initializers write into the views found above, so they must run after every
        // findViewById; the geotracking one only reveals and fills the geotracking fields when the
        // last accepted server reply enabled that module.
        initializeComponents();
        initializeGeotrackingComponents();
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another save while this one runs;
                // every path that stays on this screen re-enables it, while the paths that go to
                // MainActivity leave it disabled.
                btn_save.setClickable(false);
                String url = input_url.getText().toString();
                String user = input_user.getText().toString();
                String pass = input_pass.getText().toString();
                String apikey = input_apikey.getText().toString();
                // Read before getConfigInfoCRM overwrites geotracking_crm, so it holds the module
                // state from the previous save, not the server's current answer.
                Boolean geotrackingInitCRM = sharedpreferences.getBoolean("geotracking_crm", false);
                if(getConfigInfoCRM(url,user,pass,apikey)) {
                    // if geotracking is active let's save values
                    if(geotrackingInitCRM) {
                        // Decided by the earlier flag: the on-screen schedule is saved only when
                        // the geotracking fields were already shown, otherwise it is wiped because
                        // the user could not have set it.
                        saveGeoTrackingSettings();
                    }else{
                        // if geotracking is not active let's clear values
                        clearGeoTrackingSettings();
                    }
                    APP_Utils app_utils = new APP_Utils();
                    app_utils.clearApplicationData(getApplicationContext());
                    myCRMWebClient = new WSClient(url);
                    // The login check uses the API key, not the password; on failure the dialog
                    // lets the user stay and correct it or go to MainActivity anyway, with the
                    // settings already stored.
                    if(!myCRMWebClient.DoLogin(user,apikey)) {
                        btn_save.setClickable(true);
                        showdialogApiKey();
                    }else{
                        // APIKEY correct
                        if(enableGeotracking) {
                            // geoposition is on
                            if(enableGeotracking != geotrackingInitCRM){
                                // geoposition has changed
                                btn_save.setClickable(true);
                                // The server has just granted the module, so the geotracking
                                // fields are revealed and the user stays here to fill them in;
                                // saving again, now with the flag stored, reaches the branch
                                // below.
                                enablefields_geotracking();
                            }else{
                                // geoposition config displayed has not changed
                                // check if it is active on client side
                                if (check_geotracking.isChecked()) {
                                    // valida la configuracion de geotracking (horas)
                                    if(validateGeoTrackingConfig()){
                                        // configuration is valid
                                        if (!isMyServiceRunning(ForegroundLocationService.class)) {
                                            // Only started when not already running, so saving
                                            // with geotracking already active does not start the
                                            // service a second time.
                                            startService();
                                        }
                                        // goes back to main activity
                                        returnToMainActivity();
                                    }else{
                                        btn_save.setClickable(true);
                                        // Example: start 10:00 and end 09:00 fails validation, so
                                        // nothing is started and the user can change the hours and
                                        // save again; those hours were already written by
                                        // saveGeoTrackingSettings above.
                                        showdialogWrongGeotrackingConfig();
                                    }
                                }else{
                                    // geotracking disabled on client side
                                    if (isMyServiceRunning(ForegroundLocationService.class)) {
                                        stopService();
                                    }
                                    // goes back to main activity
                                    returnToMainActivity();
                                }
                            }
                        }else{
                            // geotracking is disabled
                            // check if service is running
                            if (isMyServiceRunning(ForegroundLocationService.class)) {
                                // Reached when the server no longer lists the geotracking module,
                                // so a service left running from an earlier configuration is
                                // stopped.
                                stopService();
                            }
                            // goes back to main activity
                            returnToMainActivity();
                        }

                    }
                }else{
                    // configuration could not be obtained, allow retrying
                    btn_save.setClickable(true);
                }
            }
        });
        // Toggles the password field between masked and plain text; only the input type changes,
        // the typed text is kept.
        checkpw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    input_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    input_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

            }
        });

    }

    /**
     * show dialog with wrong geotracking config
     */
    private void showdialogWrongGeotrackingConfig() {
        // Reuses the two-button dialog_option layout with only the cancel button visible, so the
        // dialog can just be dismissed.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_option);
        final TextView dialog_message = dialog.findViewById(R.id.dialog_option_txt);
        dialog.setTitle(R.string.lbl_error);
        dialog_message.setText(R.string.wrong_geotracking_config);
        final Button btn_confirm = dialog.findViewById(R.id.dialog_option_confirm);
        // Hide confirm button
        btn_confirm.setVisibility(View.GONE);
        final Button btn_cancel = dialog.findViewById(R.id.dialog_option_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * check geotracking hours
     */
    private boolean validateGeoTrackingConfig() {
        // Equal start and end hours are accepted without parsing; otherwise both values are parsed
        // as HH:mm on the same day and the end must be strictly later. Example: 08:00 to 17:00
        // passes, 17:00 to 08:00 fails, so a window crossing midnight is rejected.
        String start_h = sp_start_hour.getSelectedItem().toString();
        String end_h = sp_end_hour.getSelectedItem().toString();
        Boolean hour_ok = false;
        if(start_h.equals(end_h)){
            hour_ok = true;
        }else{
            // check start and end hours
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            try {
                Date dstart = sdf.parse(start_h);
                Date dend = sdf.parse(end_h);
                if(dend.after(dstart)){
                    hour_ok = true;
                }
            }catch(Exception e){
                // A parse failure shows the exception message and leaves hour_ok false, so the
                // configuration is treated as invalid.
                Toast.makeText(getApplicationContext(),"Error inesperado " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return hour_ok;
    }

    /**
     * clear activation geoposition if not exists
     */
    private void clearGeoTrackingSettings() {
        // Resets the schedule to disabled with empty hours and no days; commit writes
        // synchronously, so the values are stored before the login and service steps that follow.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("enable_geoposition",false);
        editor.putString("start_hour", "");
        editor.putString("end_hour", "");
        editor.putBoolean("sch_lu",false);
        editor.putBoolean("sch_ma",false);
        editor.putBoolean("sch_mi",false);
        editor.putBoolean("sch_ju",false);
        editor.putBoolean("sch_vi",false);
        editor.putBoolean("sch_sa",false);
        editor.putBoolean("sch_do",false);
        editor.commit();
    }

    /**
     * saves geotracking configuration
     */
    private void saveGeoTrackingSettings() {
        // Copies the on-screen schedule into the same keys initializeGeotrackingComponents reads
        // back; startService later passes this same preferences object to
        // APP_Utils.check_hourservice, and commit stores it synchronously before that.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("enable_geoposition",check_geotracking.isChecked());
        editor.putString("start_hour",sp_start_hour.getSelectedItem().toString());
        editor.putString("end_hour",sp_end_hour.getSelectedItem().toString());
        editor.putBoolean("sch_lu",sch_lu.isChecked());
        editor.putBoolean("sch_ma",sch_ma.isChecked());
        editor.putBoolean("sch_mi",sch_mi.isChecked());
        editor.putBoolean("sch_ju",sch_ju.isChecked());
        editor.putBoolean("sch_vi",sch_vi.isChecked());
        editor.putBoolean("sch_sa",sch_sa.isChecked());
        editor.putBoolean("sch_do",sch_do.isChecked());
        editor.commit();
    }


    private void initializeComponents() {
        // Missing keys come back as null and leave the field as the layout defines it, so a first
        // launch shows an empty form; the values are the ones getConfigInfoCRM stored on the last
        // save that passed its input checks.
        String url_crm = sharedpreferences.getString("url_crm",null);
        if(url_crm!=null){
            input_url.setText(url_crm);
        }
        String user_crm = sharedpreferences.getString("user_crm",null);
        if(user_crm!=null){
            input_user.setText(user_crm);
        }
        String pass_crm = sharedpreferences.getString("pass_crm",null);
        if(pass_crm!=null){
            input_pass.setText(pass_crm);
        }
        String api_key = sharedpreferences.getString("api_key_crm", null);
        if(api_key!=null){
            input_apikey.setText(api_key);
        }
    }

    private void initializeGeotrackingComponents() {
        // geotracking auth active on CRM
        Boolean geoActive = sharedpreferences.getBoolean("geotracking_crm",false);
        // Everything below runs only when the last accepted server reply enabled geotracking;
        // otherwise the geotracking views stay as the layout defines them and none of the saved
        // schedule is loaded.
        if(geoActive){
            enablefields_geotracking();
            // geoTracking api active
            Boolean enable_geoposition = sharedpreferences.getBoolean("enable_geoposition",false);
            // Checkboxes are only ever set to true here; a false preference leaves the box as the
            // layout defines it.
            if(enable_geoposition){
                check_geotracking.setChecked(true);
            }
            // Lunes
            Boolean enable_geo_lu = sharedpreferences.getBoolean("sch_lu",false);
            if(enable_geo_lu)
                sch_lu.setChecked(true);
            // Martes
            Boolean enable_geo_ma = sharedpreferences.getBoolean("sch_ma",false);
            if(enable_geo_ma)
                sch_ma.setChecked(true);
            // Miercoles
            Boolean enable_geo_mi = sharedpreferences.getBoolean("sch_mi",false);
            if(enable_geo_mi)
                sch_mi.setChecked(true);
            // Jueves
            Boolean enable_geo_ju = sharedpreferences.getBoolean("sch_ju",false);
            if(enable_geo_ju)
                sch_ju.setChecked(true);
            // Viernes
            Boolean enable_geo_vi = sharedpreferences.getBoolean("sch_vi",false);
            if(enable_geo_vi)
                sch_vi.setChecked(true);
            // Sabado
            Boolean enable_geo_sa = sharedpreferences.getBoolean("sch_sa",false);
            if(enable_geo_sa)
                sch_sa.setChecked(true);
            // Domingo
            Boolean enable_geo_do = sharedpreferences.getBoolean("sch_do",false);
            if(enable_geo_do)
                sch_do.setChecked(true);
            // start hour
            String start_hour = sharedpreferences.getString("start_hour",null);
            if(start_hour!=null){
                // Linear search for the stored hour; if it is absent, including the empty string
                // written by clearGeoTrackingSettings, pos stays 0 and the first spinner entry is
                // selected, and if a value appeared twice the last match would win.
                int pos=0;
                for(int i = 0; i< hour_array.length; i++){
                    if(hour_array[i].equals(start_hour))
                        pos = i;
                }
                sp_start_hour.setSelection(pos);
            }
            String end_hour = sharedpreferences.getString("end_hour",null);
            if(end_hour!=null){
                // Same lookup as for the start hour against the same hour_array, so both spinners
                // must be backed by that list.
                int pos=0;
                for(int i = 0; i< hour_array.length; i++){
                    if(hour_array[i].equals(end_hour))
                        pos = i;
                }
                sp_end_hour.setSelection(pos);
            }
        }
    }

    /**
     * Only makes the views visible and nothing in this class hides them again, so once revealed
     * they stay shown for the life of the activity.
     */
    private void enablefields_geotracking() {
        // has geoposition module auth on crm
        txt_setting_geotracking.setVisibility(View.VISIBLE);
        check_geotracking.setVisibility(View.VISIBLE);
        txt_start_hour.setVisibility(View.VISIBLE);
        sp_start_hour.setVisibility(View.VISIBLE);
        txt_end_hour.setVisibility(View.VISIBLE);
        sp_end_hour.setVisibility(View.VISIBLE);
        radio_days.setVisibility(View.VISIBLE);
    }

    /**
     * Shown after DoLogin rejects the user and API key. Cancel just closes the dialog and leaves
     * the form for another try; confirm goes to MainActivity even though the key was rejected,
     * with URL, user, password and key already stored by getConfigInfoCRM.
     */
    private void showdialogApiKey() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_option);
        final TextView dialog_message = dialog.findViewById(R.id.dialog_option_txt);
        dialog.setTitle(R.string.wrong_api_key_title);
        dialog_message.setText(R.string.confirm_wrong_apikey);
        final Button btn_confirm = dialog.findViewById(R.id.dialog_option_confirm);
        final Button btn_cancel = dialog.findViewById(R.id.dialog_option_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Disabled before leaving so a double tap cannot launch MainActivity twice.
                btn_confirm.setClickable(false);
                // cerrar dialog y volver a la pantalla principal
                dialog.dismiss();
                returnToMainActivity();
            }
        });
        dialog.show();
    }

    /**
     * Shows the saved message and starts MainActivity with a plain intent; this method does not
     * call finish, so this activity stays below it on the back stack.
     */
    private void returnToMainActivity() {
        Toast.makeText(getApplicationContext(),R.string.settings_has_been_saved, Toast.LENGTH_SHORT).show();
        Intent i = new Intent(getApplicationContext(),MainActivity.class);

        startActivity(i);
    }

    private boolean getConfigInfoCRM(String url, String user, String pass, String apikey) {
        Boolean getConfigOK = false;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (url.length() > 0 && user.length() > 0 && pass.length()>0) {
            if (url.startsWith("http://") || url.startsWith("https://") ) {
                editor.putString("user_crm",user);
                editor.putString("pass_crm",pass);
                editor.putString("url_crm", url);
                editor.putString("api_key_crm", apikey);
                // obtains information about CRMTOGO module
                myCRMWebClient = new WSClient(url);
                // Called directly from the click handler and its result used at once; a null
                // result means no usable reply and is reported as a failure to obtain the CRM
                // version.
                JSONArray resultado = myCRMWebClient.getCRMTOGOdetails(user);
                if (resultado!=null){
                    try {

                        // Only the first element is read; an empty array, or a missing version or
                        // user field, throws JSONException and ends in the catch below with the
                        // method returning false.
                        JSONObject jsonObject = resultado.getJSONObject(0);
                        String version = jsonObject.getString("version");
                        Integer userWS = jsonObject.getInt("user");
                        if (version != null && userWS > 0) {
                            if(jsonObject.has("listenablemodule")) {
                                // The module list is a comma-separated string matched by exact,
                                // case-sensitive names, so spaces after commas would stop a match.
                                // Example: "GeoTracking,WorkingHours" sets geotracking_crm and
                                // workinghour_crm to true, while "Geotracking" sets both to false.
                                String arrayEnableModule[] = jsonObject.getString("listenablemodule").split(",");
                                List<String> listEnableModule = Arrays.asList(arrayEnableModule);
                                if(listEnableModule.contains("GeoTracking")) {
                                    editor.putBoolean("geotracking_crm", true);
                                    enableGeotracking = true;
                                }else{
                                    editor.putBoolean("geotracking_crm", false);
                                    enableGeotracking = false;
                                }
                                if(listEnableModule.contains("WorkingHours")) {
                                    editor.putBoolean("workinghour_crm", true);
                                }else{
                                    editor.putBoolean("workinghour_crm", false);
                                }
                            }else{
                                // fallback when the module list is not provided
                                Boolean getGeoTrack = jsonObject.getBoolean("geotracking");
                                // Replies without listenablemodule are read through a boolean
                                // geotracking field, which throws JSONException if absent; on this
                                // path workinghour_crm is not written and keeps its previous
                                // value.
                                if(getGeoTrack) {
                                    editor.putBoolean("geotracking_crm", true);
                                    enableGeotracking = true;
                                }else{
                                    editor.putBoolean("geotracking_crm", false);
                                    enableGeotracking = false;
                                }
                            }
                            // guarda la versión del crm
                            editor.putString("version_crm", version);
                            getConfigOK = true;
                        }else{
                            // no se ha seteado el CRMTOGO
                            if(version == null)
                                Toast.makeText(getApplicationContext(), R.string.crm_not_registered, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(),  R.string.revise_username_or_url, Toast.LENGTH_LONG).show();
                        }
                    }catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.crm_not_registered) + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.error_obtain_crm_version , Toast.LENGTH_LONG).show();
                }
                // Committed on every path past the URL check, so the typed credentials and API key
                // are kept even when the server reply is rejected.
                editor.commit();
            }else {
                Toast.makeText(getApplicationContext(),  R.string.url_must_start_http_or_https, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.url_user_password_cant_be_empty, Toast.LENGTH_LONG).show();
        }
        return getConfigOK;
    }

    /**
     * The inputExtra text depends on APP_Utils.check_hourservice with the stored preferences, and
     * this is only called after the schedule has been committed. Android O and later restrict
     * starting background services, hence startForegroundService there.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, ForegroundLocationService.class);
        APP_Utils app_utils = new APP_Utils();
        if(app_utils.check_hourservice(sharedpreferences)){
            serviceIntent.putExtra("inputExtra",  getString(R.string.register_position_crmworld_active));
        }else{
            serviceIntent.putExtra("inputExtra",  getString(R.string.register_position_crmworld_disactive));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(serviceIntent);
        } else {
            getApplicationContext().startService(serviceIntent);
        }
    }

    public void stopService() {
        Intent serviceIntent = new Intent(this, ForegroundLocationService.class);
        // Calls the Activity's stopService(Intent) overload, not this method again, because the
        // argument type differs.
        stopService(serviceIntent);
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service the system reports and matches by fully qualified class
        // name; on Android O and later the list only covers the caller's own services, which is
        // enough for this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
