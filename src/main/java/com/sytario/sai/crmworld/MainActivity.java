/*
 * Start screen of the app. It loads the stored CRM settings into fields and asks for any missing
 * runtime permissions in one request. When position recording is on, it starts the location
 * service and uploads stored positions before the user can go on. The start button checks the
 * CRM's version and enabled modules, saves what changed to the shared preferences, and opens the
 * CRM view with the stored credentials. The action bar's working-hour item is shown after a login,
 * its icon follows the CRM's last record, and tapping it records a new one and may send the
 * current position. existPreferences must run before anything reads sharedpreferences or the
 * credential fields.
 */
package com.sytario.sai.crmworld;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sytario.sai.crmworld.entitys.GeoPoint;
import com.sytario.sai.crmworld.service.ForegroundLocationService;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.DBManagement;
import com.sytario.sai.crmworld.utils.GPSTracker;
import com.sytario.sai.crmworld.wscrm.WSClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // preference parameters
    private String url_crm = null;
    /**
     * These fields are set only by existPreferences, and only when a CRM URL is stored; otherwise
     * they keep these initial values.
     */
    private String pass_crm = null;
    private String user_crm = null;
    private String version_crm = null;
    /**
     * Stays empty until existPreferences reads api_key_crm, which sets it to null when that key is
     * missing.
     */
    private String api_k = "" ;
    private boolean geotracking_crm = false;
    private boolean enable_geotracking = false;
    private boolean workinghour_crm = false;

    // intent code
    public static final int   MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Both the combined start-up request and the single request in registerWorkingHour use this
     * code, the only one onRequestPermissionsResult handles.
     */
    public static final int    MY_PERMISSIONS_GEOPOSITION = 102;
    public static final int   MY_PERMISSIONS_CAMERA = 103;
    public static final int   MY_PERMISSION_FOREGROUNDSERVICES = 104;

    // boton de comienzo de la aplicación que abre el crm
    private Button btn_start;


    // context of the activity, used to launch other activities
    private Context mCtx;

    // menu de la activity
    private Menu menu;

    // permissions that the start asks for together
    private List<String> missing_permissions = new ArrayList<String>();

    //  name to store preferences
    public static final String MyPREFERENCES = "CRMWorldPrefs" ;

    // shared preferences
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // store the activity context for use in other methods
        mCtx = this;

        ProgressBar pb = findViewById(R.id.indeterminateBar);

        btn_start = findViewById(R.id.btn_start_crm);

        // Runtime permission requests exist only from API 23, so older devices skip all three
        // prompts. Only one request may be pending, so the missing permissions go in one request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // None of these calls prompts by itself; each only adds its denied permissions to
            // missing_permissions.
            request_application_permision();
            request_camera_permision();
            request_geoposition_permision();
            // Skipping the call on an empty list avoids a prompt with nothing to ask.
            if (!missing_permissions.isEmpty())
                ActivityCompat.requestPermissions(this, missing_permissions.toArray(new String[0]), MY_PERMISSIONS_GEOPOSITION);
        }


        // Check if exist preferences , case of not found preference show layout with no preference
        // case of found preference , show layout with buttton to start
        if (!existPreferences()){
            // The condition above calls existPreferences, which also sets sharedpreferences and
            // the credential fields read later in onCreate and by the click handler; without a
            // stored URL the button stays disabled, so its handler never runs.
            btn_start.setText(R.string.crm_not_configurated);
            btn_start.setEnabled(false);
        }
        else {
            btn_start.setText(url_crm.replace("https://",""));
            btn_start.setEnabled(true);
        }

        // add here new activity code that must be done every application init
        // HERE e code that must be done always when init the application.
        Boolean enableGeo = sharedpreferences.getBoolean("enable_geoposition",false);
        if (enableGeo){
            APP_Utils app_utils = new APP_Utils();

            // isMyServiceRunning matches by class name, so a service already started, for example
            // by ReceiverBoot, is not started again.
            if (!isMyServiceRunning(ForegroundLocationService.class))
                startService();

            // if the device is connected to the network and if there are positions stored at the DB , then  upload all to CRM
            if (app_utils.isNetworkConnected(getApplicationContext())) {
                ArrayList<GeoPoint> list_geo = new ArrayList<GeoPoint>();
                DBManagement db_management  = new DBManagement(getApplicationContext());

                // The empty list assigned above is replaced by this result.
                list_geo = db_management.get_all_geopoints();

                // Stored points are uploaded only when the login succeeds. On a failed login, or a
                // failed upload, they stay in the table for the next start.
                if (list_geo.size()>0) {
                    Toast.makeText(getApplicationContext(), "Subiendo posiciones al CRM. Hay que subir " + list_geo.size() + " posiciones.", Toast.LENGTH_LONG).show();
                    // The button stays disabled during the upload and is re-enabled on both the
                    // success and the failure path below.
                    pb.setVisibility(View.VISIBLE);
                    btn_start.setEnabled(false);

                    WSClient myCRMWebClient = new WSClient(url_crm);
                    // Login uses the stored API key, not the password; the password only goes to
                    // DisplayCrmActivity.
                    boolean connected = myCRMWebClient.DoLogin(user_crm, api_k);

                    if (connected) {
                        ArrayList<GeoPoint> unsent = new ArrayList<GeoPoint>();
                        for(int i = 0; i < list_geo.size(); i++){
                            GeoPoint point = list_geo.get(i);
                            // Each point goes out with type "A" and its stored time; a false
                            // return keeps it for re-insertion after the table is cleared.
                            if (!myCRMWebClient.addGeoPosition(point.getLatitud(),point.getLongitud(),"A",point.getAccuracy(),point.getTime()))
                                unsent.add(point);
                        }
                        // delete the positions from database, keeping those that could not be sent
                        db_management.clean_geopoint_table();
                        // Reinserted points keep their original time, so the next upload sends
                        // them with that time.
                        for (GeoPoint point : unsent)
                            db_management.insert_geopoint(point.getLatitud(), point.getLongitud(), point.getTime(), point.getAccuracy());
                        pb.setVisibility(View.GONE);
                        btn_start.setEnabled(true);
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "Ha habido un problema al conectarse a su crm. Por favor revise la configuración " , Toast.LENGTH_LONG).show();
                        pb.setVisibility(View.GONE);
                        btn_start.setEnabled(true);
                    }
                }
            }

            // check if it is necessary delete the file execution
            app_utils.auto_removefile(getApplicationContext());
        }


        btn_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validate turns false only when the CRM's reply cannot be parsed; with a null
                // reply, version, geotracking and workinghour keep these defaults.
                boolean validate = true;
                String version = "";
                boolean geotracking = false;
                boolean workinghour = false;

                APP_Utils app_utils = new APP_Utils();
                if (app_utils.isNetworkConnected(getApplicationContext())) {
                    WSClient myCRMWebClient = new WSClient(url_crm);

                    // no es necesario hacer el login con la conexion , ya que la consulta de la version es accesible anivel
                    // de servidor. Solo es necesario el autenticar para registrar la posicion ya que es necesario el identificador del usuario

                    // check for user access
                    // check if the version  of the CRM and apk is the same
                    JSONArray resultado = myCRMWebClient.getCRMTOGOdetails(user_crm);


                    // A null reply skips parsing, so validate stays true and version stays empty,
                    // which then differs from any stored non-empty version below.
                    if(resultado!=null) {
                        try {
                            // Only the first element is read; an empty array or a missing
                            // "version" throws into the catch.
                            JSONObject jsonObject = resultado.getJSONObject(0);
                            version = jsonObject.getString("version");
                            if (jsonObject.has("listenablemodule")) {
                                // Names are split on commas without trimming and matched exactly:
                                // "GeoTracking,WorkingHours" sets both flags, while "X,
                                // GeoTracking" yields " GeoTracking" and leaves geotracking false.
                                String[] arrayEnableModule = jsonObject.getString("listenablemodule").split(",");
                                List<String> listEnableModule = Arrays.asList(arrayEnableModule);
                                if (listEnableModule.contains("GeoTracking"))
                                    geotracking = true;

                                if (listEnableModule.contains("WorkingHours"))
                                    workinghour = true;
                            }
                            else {
                                // Replies without a module list carry a boolean geotracking key
                                // instead; workinghour stays false here, and a missing key throws
                                // into the catch.
                                Boolean getGeoTrack = jsonObject.getBoolean("geotracking");
                                if (getGeoTrack)
                                    geotracking = true;
                                else
                                    geotracking = false;
                            }

                        } catch (JSONException e) {
                            // This stops the version check and the CRM view, and the else branch
                            // below then shows the not-registered message again.
                            validate = false;
                            Toast.makeText(getApplicationContext(), getString(R.string.crm_not_registered) + e.getMessage(), Toast.LENGTH_LONG).show();
                            app_utils.writeToFile("Fallo al acceder " + e.getMessage(), getApplicationContext());
                        }
                    }

                    if (validate) {

                        // The stored value defaults to "1.0" when none was saved; any other reply
                        // stores the new version and calls clearApplicationData before the CRM
                        // view opens.
                        if (!version_crm.equals(version)){
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("version_crm", version);
                            editor.commit();
                            version_crm = version;
                            app_utils.clearApplicationData(getApplicationContext());
                        }

                        // Save the geotracking value
                        if (geotracking != geotracking_crm){
                            // Preferences are written only when the CRM's flag differs from the
                            // value loaded by existPreferences; commit writes synchronously before
                            // the next activity starts.
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean("geotracking_crm", geotracking);
                            editor.commit();
                        }

                        // save Working Hour Value
                        if (workinghour != workinghour_crm) {
                            // onCreateOptionsMenu reads this key, so the working-hour item follows
                            // this value the next time the menu is built.
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putBoolean("workinghour_crm", workinghour);
                            editor.commit();
                        }

                        // Display the activity
                        Intent intent = new Intent(mCtx, DisplayCrmActivity.class);
                        // DisplayCrmActivity gets the user, password and URL as extras; the API
                        // key and module flags reach other code only through the preferences.
                        intent.putExtra("user", user_crm);
                        intent.putExtra("password",pass_crm);
                        intent.putExtra("url",url_crm);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(getApplicationContext(), R.string.crm_not_registered, Toast.LENGTH_LONG).show();



                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.advice_network_connection), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actionbar_main, menu);

        // Shadows the field and reads the preference directly, so a value committed by the start
        // button's handler counts the next time the menu is built.
        Boolean workinghour_crm = sharedpreferences.getBoolean("workinghour_crm",false);
        if (workinghour_crm){

            // User and API key are read fresh here, while the URL comes from the field set by
            // existPreferences.
            String userCrm =  sharedpreferences.getString("user_crm", null);
            String apiKey = sharedpreferences.getString("api_key_crm", null);

            APP_Utils app_utils = new APP_Utils();
            if (app_utils.isNetworkConnected(getApplicationContext())) {

                WSClient myCRMWebClient = new WSClient(url_crm);
                boolean connected = myCRMWebClient.DoLogin(userCrm, apiKey);

                if(connected) {
                    MenuItem itemWH = menu.findItem(R.id.btn_working_hour);

                    // The item is made visible only after a successful login; on the other paths
                    // it keeps the visibility the inflated menu gives it.
                    itemWH.setVisible(true);

                    JSONObject elementJson = new JSONObject();
                    String elementValue;
                    try {
                        elementJson.put("username",userCrm);
                        // The element parameter is a JSON object string holding only the user
                        // name.
                        elementValue = elementJson.toString();
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Problema al leer el nombre de usuario " + e.getMessage() , Toast.LENGTH_LONG).show();
                        // Returning false keeps the menu from being shown and skips storing it in
                        // the menu field below.
                        return false;
                    }

                    Map<String, String> parameters = new HashMap<String, String>();
                    // parameter for the checkin management
                    parameters.put("type", "getLastWorkingHourRecord");
                    parameters.put("element", elementValue);

                    JSONObject result = myCRMWebClient.DoInvoke("getcrmcustominformation", parameters, "POST");
                    try {
                        // A reply missing success, result, data or msg throws into the catch, so
                        // data and msg must be present even when success is false.
                        Boolean successResult = result.getBoolean("success");
                        JSONObject responseResult = result.getJSONObject("result");
                        JSONObject dataResult = responseResult.getJSONObject("data");
                        String msgResult = responseResult.getString("msg");

                        if (successResult){
                            String workingHourType = dataResult.getString("workinghourtype");
                            // A type containing "Undefined" or "checkout" gets the check-out icon
                            // and anything else the check-in icon; for example "checkin" shows
                            // check-in.
                            if (!workingHourType.contains("Undefined")) {
                                if (workingHourType.contains("checkout"))
                                    itemWH.setIcon(R.mipmap.workinghour_icon_checkout);
                                else
                                    itemWH.setIcon(R.mipmap.workinghour_icon_checkin);
                            }
                            else
                                itemWH.setIcon(R.mipmap.workinghour_icon_checkout);


                        }
                        else{
                            Toast.makeText(getApplicationContext(), msgResult , Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Problema de lectura del sistema " + e.getMessage() , Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.cant_connect_to_ws_crm , Toast.LENGTH_LONG).show();
                }


            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.cant_connecto_to_crm_revise_internet_connection , Toast.LENGTH_LONG).show();
            }

        }

        // registerWorkingHour finds the working-hour item through this field.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case R.id.action_settings:
                showConfigurateCRM();
                return true;
            case R.id.show_log:
                showLogs();
                return true;
            case R.id.btn_working_hour:
                registerWorkingHour();
                return true;
            case R.id.btn_menu_help:
                showDialogInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void  showLogs(){
        Intent i = new Intent(getBaseContext(), LogActivity.class);
        startActivity(i);
    }

    private void  showConfigurateCRM(){

        Intent i = new Intent(getBaseContext(), EditCrmActivity.class);
        startActivity(i);
    }


    /**
     * Logs in, asks the CRM to add a working-hour record and sets the item's icon from the
     * returned type. Then, if position recording was enabled when the preferences were loaded, it
     * sends the last known location with the same client, whether or not the login succeeded.
     */
    private void  registerWorkingHour(){

        APP_Utils app_utils = new APP_Utils();
        if (app_utils.isNetworkConnected(getApplicationContext())) {
            WSClient myCRMWebClient = new WSClient(url_crm);
            boolean connected = myCRMWebClient.DoLogin(user_crm, api_k);

            if(connected) {

                // No parameters are sent; failures are detected through getLastErrorMessage rather
                // than the returned object.
                JSONObject responseJSON = myCRMWebClient.DoInvoke("addRecordWorkingHour",null,"GET");

                String error = myCRMWebClient.getLastErrorMessage();
                if ( error.length() > 0 ) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                } else {
                    try {

                        JSONObject json_result = responseJSON.getJSONObject("result");
                        String crmMessage = json_result.getString("msg");
                        // Unlike the menu set-up, this matches "checkin" exactly, so any other
                        // value, including one with "Undefined", shows the check-out icon.
                        String workingHourType = json_result.getString("workinghourtype");
                        Toast.makeText(getApplicationContext(), crmMessage, Toast.LENGTH_LONG).show();

                        // Relies on the menu stored at the end of onCreateOptionsMenu.
                        MenuItem itemWH = menu.findItem(R.id.btn_working_hour);

                        if (workingHourType.equals("checkin"))
                            itemWH.setIcon(R.mipmap.workinghour_icon_checkin);
                        else
                            itemWH.setIcon(R.mipmap.workinghour_icon_checkout);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Problema de lectura del sistema " + e.getMessage() , Toast.LENGTH_LONG).show();
                    }
                }

            }
            else
            {
                Toast.makeText(getApplicationContext(), R.string.cant_connect_to_ws_crm , Toast.LENGTH_LONG).show();
            }

            // Holds enable_geoposition as loaded by existPreferences.
            if (enable_geotracking) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Same request code as at start-up, so a denial turns geotracking_crm off in
                    // onRequestPermissionsResult; no position is sent on this tap.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_GEOPOSITION);

                }
                else {

                    // then check if GPS is enabled
                    GPSTracker gps_util = new GPSTracker(this);
                    // When GPS is off, nothing is sent and no message is shown.
                    if (gps_util.isGPSEnabled()){

                        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                        // Trigger the location update
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Got last known location. In some situations this can be null.
                                        if (location != null) {
                                            // Logic to handle location object

                                            String lat = String.valueOf(location.getLatitude());
                                            String lng = String.valueOf(location.getLongitude());
                                            String acc = String.valueOf(location.getAccuracy());
                                            // The time sent is the device clock when the callback
                                            // runs, as year/month/day and 24-hour time, not the
                                            // fix's own time; this position goes with type "M".
                                            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                            Date currentTime = Calendar.getInstance().getTime();
                                            String c_time = df.format(currentTime);

                                            // Reuses the client captured from the enclosing
                                            // method, and its last error is read right after this
                                            // call.
                                            myCRMWebClient.addGeoPosition(lat,lng,"M",acc,c_time);

                                            // notify if was a error
                                            String error = myCRMWebClient.getLastErrorMessage();
                                            APP_Utils app_utils = new APP_Utils();
                                            // A failure is shown and also written to the log file
                                            // through writeToFile; success only shows a toast.
                                            if ( error.length() > 0 ) {
                                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                                app_utils.writeToFile(error,getApplicationContext());
                                            } else {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.position_sended), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }
                                });
                    }
                }




            }
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.cant_register_working_hour_please_connect_to_network , Toast.LENGTH_LONG).show();
        }

    }


    private void showDialogInfo(){

        final Dialog dialog_info = new Dialog(this);
        dialog_info.setContentView(R.layout.dialog_info);
        dialog_info.setTitle(R.string.information);
        dialog_info.show();

    }


    /**
     * Always opens sharedpreferences, but fills the other fields only when url_crm is stored; a
     * missing version reads as "1.0" and a missing API key as null.
     */
    private boolean existPreferences(){
        boolean exist = false;
        // get the data if CRM exist in shared preferences

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        url_crm = sharedpreferences.getString("url_crm", null);
        if (url_crm != null){
            exist = true;
            pass_crm = sharedpreferences.getString("pass_crm", null);
            user_crm = sharedpreferences.getString("user_crm", null);
            version_crm = sharedpreferences.getString("version_crm", "1.0");
            geotracking_crm = sharedpreferences.getBoolean("geotracking_crm", false);
            api_k = sharedpreferences.getString("api_key_crm",null);
            enable_geotracking = sharedpreferences.getBoolean("enable_geoposition",false);
            workinghour_crm = sharedpreferences.getBoolean("workinghour_crm",false);
        }

        return exist;

    }

    /**
     * Each method adds its missing permissions to the start's single request, which goes with
     * MY_PERMISSIONS_GEOPOSITION; onRequestPermissionsResult reads only the location result.
     */
    private void request_application_permision(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            missing_permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {

            missing_permissions.add(Manifest.permission.FOREGROUND_SERVICE);

        }
    }

    private void request_geoposition_permision(){
        // check if exist permision for ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION )!= PackageManager.PERMISSION_GRANTED) {

            missing_permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        }
    }

    private void request_camera_permision(){
        // check if exist permision for CAMERA
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA )!= PackageManager.PERMISSION_GRANTED) {

            missing_permissions.add(Manifest.permission.CAMERA);

        }
    }

    /**
     * Only the start-up and check-in code is handled; other codes fall through and do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_GEOPOSITION: {
                // If request is cancelled, the result arrays are empty. A request without the
                // location permission (already granted) leaves the flag as it is.
                int location = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                // A cancelled request has empty arrays, so location is -1 without a break and
                // counts as a denial; a non-empty result without the location permission returns
                // untouched.
                if (location < 0 && grantResults.length > 0) break;
                // Example: a request for CAMERA and ACCESS_FINE_LOCATION gives location index 1,
                // and grantResults[1] decides whether the flag is turned off.
                if (!(location >= 0
                        && grantResults[location] == PackageManager.PERMISSION_GRANTED)) {
                    // Reloads the fields and writes only when a CRM URL is stored; geotracking_crm
                    // goes false while enable_geoposition is left as it is.
                    if (existPreferences()) {
                        // Disable the shared preferences
                        Toast.makeText(getApplicationContext(), R.string.location_not_works_permission_denied, Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("geotracking_crm", false);
                        editor.commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back finishes the activity; returning false for every key leaves all keys unhandled
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE );
        // On newer platform versions getRunningServices still lists the caller's own services,
        // which is all this check needs.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startService() {
        Intent serviceIntent = new Intent(this, ForegroundLocationService.class);

        APP_Utils app_utils = new APP_Utils();
        // check_hourservice only picks the notification text passed as inputExtra; the service is
        // started either way.
        if (app_utils.check_hourservice(sharedpreferences)) {
            serviceIntent.putExtra("inputExtra", getString(R.string.register_position_crmworld_active));
        }
        else{
            serviceIntent.putExtra("inputExtra", getString(R.string.register_position_crmworld_disactive));
        }

        // From Android 8.0, startForegroundService is needed to start a service from the
        // background, and the service must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(serviceIntent);
        }
        else

            getApplicationContext().startService(serviceIntent);
    }

}
