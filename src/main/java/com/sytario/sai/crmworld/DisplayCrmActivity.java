/*
 * Runs the CRM mobile web client inside a WebView and adds device features the page alone lacks.
 * onCreate logs in by POSTing the credentials from the launching intent. It then keeps links to
 * the configured server's crmtogo module inside the WebView, sends phone, mail, map and other
 * links to outside apps, hands downloads to DownloadManager and answers file inputs with an image
 * chooser. A hardware key broadcast starts a Barcode2DWithSoft scan. ScanBack picks a handler from
 * the current page URL, and each handler checks the label with the server through WSClient and
 * reloads the page with an updated listpackagereaded query. The activity's preferences (url_crm,
 * user_crm, api_key_crm, lastuploadposition), the scanner object and its receiver are shared by
 * all of this. The scanner is released before the chooser opens and rebuilt in onActivityResult.
 */
package com.sytario.sai.crmworld;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.sytario.sai.crmworld.interfacewebclient.WebAppInterface;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.GPSTracker;
import com.sytario.sai.crmworld.wscrm.WSClient;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayCrmActivity extends AppCompatActivity {
	private WebView myWebView;
    /**
     * Name of the private preference file. onKeyDown's location callback opens it again by this
     * name instead of using the sharedPreferences field.
     */
    private String MyPREFERENCES = "CRMWorldPrefs" ;
	/**
	 * Page that was showing when an in-module link was last followed. It is kept across recreation
	 * through the instance bundle and is used by the back key when the WebView has no history
	 * left.
	 */
	private String last_url = "";
	private SharedPreferences sharedPreferences;
	/**
	 * File URI the camera is asked to write to. handleUploadMessages returns it when the chooser
	 * comes back with RESULT_OK but no intent.
	 */
	private Uri mCapturedImageURI = null;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * File-input callback from onShowFileChooser. It must get exactly one onReceiveValue call and
	 * is then set to null, so the page's next file input can open a chooser again.
	 */
	private ValueCallback<Uri[]> mUploadMessages;
	/**
	 * Request code for the image chooser. onActivityResult acts only on results that carry it.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	private Activity currentActivity;
	public static final int MY_PERMISSIONS_GEOPOSITION = 102;
	/**
	 * Stays null if scanner setup threw before registration, which is why onDestroy and
	 * onActivityResult test it before unregistering.
	 */
	HomeKeyEventBroadCastReceiver receiver;
	/**
	 * Null when the device has no scanner and while the image chooser is open. Every use checks
	 * for null first.
	 */
	Barcode2DWithSoft barcode2DWithSoft=null;
	String TAG="DisplayCRMActivity";
	String barCode="";
	/**
	 * Charset for turning scanned bytes into text. If the name is not supported, ScanBack shows a
	 * toast and barCode stays empty.
	 */
	String barcodeCharset = "ASCII";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		//1.Define the container, in this case we will inflate it from XML as follows: 
		setContentView(R.layout.webviewcrm);
		
		//3.Get the parametes to connect URL, user and password needed to connect my application used in prev activity 
		//se obtienen los parametros que se utilizaron en la actividad anterior
		Intent intent = getIntent();
		// The base server address and the credentials come from the launching activity and are
		// used only for the first login POST.
		final String url = intent.getStringExtra("url");
		final String user = intent.getStringExtra("user");
		final String pass = intent.getStringExtra("password");
		// Read once per creation, so a change to enable_geoposition affects link handling only
		// after the activity is created again.
		final Boolean enableGeo = this.sharedPreferences.getBoolean("enable_geoposition", false);

		// Kept so that the anonymous WebViewClient below can reach the activity's context.
		this.currentActivity = this;
		final APP_Utils app_utils = new APP_Utils();
		
		//4. Instatiate the URL connection to the server 
		//Se instancia le URL de conexion al servidor
		myWebView = findViewById(R.id.webView_crm);
		// Login endpoint. The base address from the intent is joined directly to the module path.
		String url_connect = url + "/modules/crmtogo/index.php?_operation=loginAndFetchModules";
		// Form-encoded body. Uri.encode escapes '&' and '=', so a password that contains them
		// stays one field.
		String login_body = "username=" + Uri.encode(user) + "&password=" + Uri.encode(pass);
		// Placeholder client. setUpWebViewChromeClient at the end of onCreate replaces it with the
		// one that handles file choosers and geolocation.
		this.myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		CookieManager cookieManager = CookieManager.getInstance();

		// Cookies must be kept so that the session set by the login POST is sent on later page
		// loads. The download listener also copies it into its request headers.
		cookieManager.setAcceptCookie(true);

		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		myWebView.getSettings().setGeolocationEnabled(true);
        myWebView.setVerticalScrollBarEnabled(true);
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        myWebView.setScrollbarFadingEnabled(false);
			
		//5.Load url in webview 
		//se carga la url en el webview
		if (savedInstanceState == null) {
			// Login only on a fresh start. On recreation the WebView is filled later by
			// onRestoreInstanceState, and only last_url is read back here.
			myWebView.postUrl(url_connect, login_body.getBytes(StandardCharsets.UTF_8));
		}else {
            last_url = savedInstanceState.getString("last_url");
        }
		
		//7. Control the pages loaded and android devices behavior calling from webview 
		//Controlar el contenido cargado y el comportamiento de la aplicacion desde webview
		myWebView.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Stays false unless a branch below sets it, so schemes not listed here, and
				// module links, load in the WebView.
				Boolean retorno=false;
		        if (url.startsWith("tel:")) {
		            Intent intent = new Intent(Intent.ACTION_DIAL,
		                    Uri.parse(url));
		            startActivity(intent);
		            retorno=true;
		        } else if(url.startsWith("mailto:")){
					// The mailto parts become an ACTION_SEND intent through newEmailIntent. The
					// page is reloaded so it stays where it was after the link was consumed.
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(getApplicationContext(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					startActivity(i);
					view.reload();
					return true;
		        }else if(url.startsWith("http://maps.google.com")){
		        	Intent intent = new Intent(Intent.ACTION_VIEW, 
		        			Uri.parse(url));
		            intent.setClassName("com.google.android.apps.maps",
		                  "com.google.android.maps.MapsActivity");
		            startActivity(intent);
		            return true;
		        }
		        else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Base server address saved in preferences. Only links that contain it
                    // followed by the crmtogo module path count as in-app pages.
                    String url_crm = sharedPreferences.getString("url_crm", null);
                    if(url.contains(url_crm+"/modules/crmtogo")){
		        		if(enableGeo){
		        			// A position is uploaded only when all of these hold: geolocation is
		        			// enabled, APP_Utils reports service hours for the saved preferences,
		        			// GPS is on, enough time has passed, and both location permissions are
		        			// granted.
		        			if(app_utils.check_hourservice(sharedPreferences))
		        			{
		        				if(app_utils.isGPSEnabled(currentActivity.getApplicationContext()))
		        				{
                                    // upload the position at most once every 300 seconds
                                    Long lastTimePosition = sharedPreferences.getLong("lastuploadposition", 0);
                                    // Seconds since the epoch, the same unit stored under
                                    // lastuploadposition.
                                    Long currentTime = System.currentTimeMillis() / 1000;

                                    // With a stored value of 1000, a time of 1250 gives 250 and is
                                    // skipped, while 1301 gives 301 and uploads. The default of 0
                                    // makes the first check always pass.
                                    if((currentTime - lastTimePosition) > 300){
                                        // The timestamp is written before the permission check, so
                                        // a missing permission still uses up the 300-second
                                        // window. commit writes synchronously, before the upload
                                        // starts.
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putLong("lastuploadposition", currentTime);
                                        editor.commit();

                                        if ((ActivityCompat.checkSelfPermission(currentActivity.getApplicationContext(),
                                                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                                                (ActivityCompat.checkSelfPermission(currentActivity.getApplicationContext(),
                                                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){

                                            // The fetch and upload are left to
                                            // APP_Utils.getCurrentPosition, which receives the
                                            // preferences and the activity.
                                            app_utils.getCurrentPosition(currentActivity.getApplicationContext(), sharedPreferences, currentActivity);

                                        }
	                    			}
                                }

                            }
	        			}
		        		// Records the page being left so the back key can return to it when
		        		// history runs out.
		        		last_url = view.getUrl();
		            	view.loadUrl(url);
		        	}
                	else{
                    	// Any other web address goes to an outside app when one can handle it.
                    	// retorno is true either way, so the WebView never opens it.
                    	Uri webpage = Uri.parse(url);
                    	Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    	if (intent.resolveActivity(getPackageManager()) != null) 
                    		startActivity(intent);
                    	retorno = true;
                	}
		        }
		        return retorno;
		    }
		     
		}
		);
		// Downloads started by the page go to the system DownloadManager, are saved in the public
		// Downloads folder and show a notification when done.
		myWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
			 
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(url));
				request.setMimeType(mimeType);
				// The WebView's cookies for the URL are copied into the request, so files behind
				// the CRM login download with the same session.
				String cookies = CookieManager.getInstance().getCookie(url);
				request.addRequestHeader("cookie", cookies);

				request.addRequestHeader("User-Agent", userAgent);
				request.setDescription("Downloading file...");
				// The same guessed file name is used as the notification title and as the file
				// name in Downloads.
				request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
				Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
						Toast.LENGTH_LONG).show();
			}});
		 
		
		// Exposes a WebAppInterface instance to the page's JavaScript as the object named Android.
		myWebView.addJavascriptInterface(new WebAppInterface(this.getApplicationContext(), this, myWebView), "Android");
		setUpWebViewChromeClient();

        // Scanner setup. Any exception, such as on a device without the scanner, is only logged,
        // and the activity works without scanning.
        try{
            barcode2DWithSoft = Barcode2DWithSoft.getInstance();
            barcode2DWithSoft.enableAllCodeTypes();
                receiver=new HomeKeyEventBroadCastReceiver();
                // The receiver is registered only after the scanner instance exists. A hardware
                // key press then leads to ScanBarcode.
                registerReceiver(receiver, new IntentFilter("com.rscja.android.KEY_DOWN"));
                // Opening the scanner happens in InitTask off the main thread. Its parameters are
                // applied in onPostExecute.
                new InitTask().execute();
            }catch (Exception ex){
            Log.i("INFO","No tiene un lector de qrs");
        }

	}

    private void vibrateDevice() {
        // A 100 ms vibration signals that the scanned bytes were decoded.
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    private void beep(){
        // A new player is created for each beep and released in its completion listener, so
        // repeated scans do not leave players open.
        MediaPlayer mpClient = MediaPlayer.create(getApplicationContext(), R.raw.beep);
        mpClient.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mpClient.start();
    }

    /**
     * Scanner callback. A length of -1 means the scan was cancelled, 0 means it timed out, and any
     * positive length gives that many bytes to decode. The decoded code is passed to a handler
     * chosen by the current page URL: the label record page, the load page or the label list. On
     * any other page it is ignored.
     */
    public Barcode2DWithSoft.ScanCallback ScanBack = new Barcode2DWithSoft.ScanCallback(){
        @Override
        public void onScanComplete(int i, int length, byte[] bytes) {
            if (length < 1) {
                if (length == -1) {
                    Toast.makeText(getApplicationContext(),"Scan cancel",Toast.LENGTH_LONG).show();
                } else if(length==0) {
                    Toast.makeText(getApplicationContext(),"Scan TimeOut",Toast.LENGTH_LONG).show();
                }
            } else {
                barCode="";
                try {
                    // If decoding fails, barCode stays empty but dispatch still happens.
                    // "".split("-") gives one part, so each handler then rejects the code as
                    // malformed.
                    barCode=new String(bytes, 0, length,barcodeCharset);
                    vibrateDevice();
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(getApplicationContext(),"NO SE HA PODIDO LEER EL CÓDIGO QR",Toast.LENGTH_LONG).show();
                }
                String currentStringUrl = myWebView.getUrl();

                // Order matters: the record page is tested first, and any URL that matches none of
                // the three markers gets no handling.
                if (currentStringUrl.contains("_operation=fetchEtiquetaRecord&record")){
                   readPackageToDelivery(barCode, currentStringUrl);
                }

                else if (currentStringUrl.contains("_operation=loadPackages")){
                    readPackageToLoad(barCode, currentStringUrl);
                }

                else if (currentStringUrl.contains("_operation=listEtiquetas")){
                    findPackageToDelivery(barCode, currentStringUrl);
                }
            }
        }
    };

    /**
     * Handles a scan on the label list. Labels must have exactly three dash-separated parts, and
     * the first two form the package reference: "A-12-3" gives "A-12". The method logs in with the
     * saved user and API key, asks the server for the label by reference, and opens the label's
     * record page only when the delivery is the user's own and its phase is "En ruta" or
     * "Recoger". WSClient is called inline, so the method returns only after the server answers.
     */
    private void findPackageToDelivery(String barCode, String currentStringUrl) {
        String [] parts = barCode.split("-");
        if(parts.length == 3){
            String referencePackage = parts[0] + "-" + parts[1];
            APP_Utils app_utils = new APP_Utils();
            if(app_utils.isNetworkConnected(this.getApplicationContext())) {
                String url_crm = this.sharedPreferences.getString("url_crm", null);
                String user_crm = this.sharedPreferences.getString("user_crm", null);
                String api_k = this.sharedPreferences.getString("api_key_crm", null);

                // url_crm, user_crm and api_key_crm are read from preferences here. The
                // credentials from the launching intent are not used for these calls.
                WSClient myCRMWebClient = new WSClient(url_crm);
                if(myCRMWebClient.DoLogin(user_crm, api_k)){

                    JSONObject elementJson = new JSONObject();
                    String elementValue = "";
                    try {
                        elementJson.put("reference", referencePackage);
                        elementValue = elementJson.toString();
                    } catch (JSONException e) {
                        Toast.makeText(this.getApplicationContext(), "Problema al leer la referencia " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("type", "getEtiquetaInformationByReference");
                    parameters.put("element", elementValue);

                    JSONObject result = myCRMWebClient.DoInvoke("getcrmcustominformation", parameters, "POST");

                    try {
                        // success, result.data and result.msg are all read before success is
                        // tested. A response without data or msg ends in the JSONException toast
                        // instead of the server message.
                        Boolean successResult = result.getBoolean("success");
                        JSONObject responseResult = result.getJSONObject("result");
                        JSONObject dataResult = responseResult.getJSONObject("data");
                        String msgResult = responseResult.getString("msg");

                        if(!successResult){
                            Toast.makeText(this.getApplicationContext(), msgResult, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Boolean isMyDelivery = dataResult.getBoolean("ismydelivery");
                        String deliveryPhase = dataResult.getString("deliveryphase");
                        String etiquetaId = dataResult.getString("etiquetasid");
                        String referenceToDelivery = dataResult.getString("referencetodelivery");

                        // ismydelivery false means the label belongs to another route. Only the
                        // user's own packages can be opened.
                        if(isMyDelivery){
                            if(deliveryPhase.equals("En ruta") || deliveryPhase.equals("Recoger")){
                                beep();
                                // The reference query parameter written here is the one
                                // readPackageToDelivery later matches scanned labels against.
                                this.myWebView.loadUrl(url_crm + "/modules/crmtogo/index.php?_operation=fetchEtiquetaRecord&record=" + etiquetaId + "&reference=" + referenceToDelivery);
                            }else{
                                // A delivered package gets its own message. Any other phase is
                                // reported as not in the delivery list.
                                if(deliveryPhase.equals("Entregado")){
                                    Toast.makeText(this.getApplicationContext(), R.string.this_package_has_been_delivered,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Toast.makeText(this.getApplicationContext(), R.string.lbl_this_package_not_in_delivery_list,
                                        Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(this.getApplicationContext(), R.string.lbl_this_package_pertain_other_way,
                                    Toast.LENGTH_LONG).show();
                        }


                    } catch (JSONException e) {
                        Toast.makeText(this.getApplicationContext(), "Problema de lectura del sistema " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this.getApplicationContext(), "No podemos conectarnos al CRM. Por favor revise su configuración de acceso", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this.getApplicationContext(), "No tiene internet. Por favor revise su red", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this.getApplicationContext(), "El código de etiqueta es incorrecto", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a scan on the load page. It builds listpackagereaded as comma-separated entries
     * "labelId_n1-n2", one per label, where n are the third parts of the scanned codes. Starting
     * empty, a scan of "A-12-3" for label 55 gives "55_3". Then "A-12-4" gives "55_3-4", and
     * "B-1-1" for label 60 gives "55_3-4,60_1". The list exists only in the page URL, and each
     * accepted scan reloads the page with the new list.
     */
    private void readPackageToLoad(String barCode, String currentStringUrl) {
        String listPackageReadedString = "";
        String finalPackageReaded = "";
        String noPackage;
        Uri uri = Uri.parse(currentStringUrl);

        // An existing list is taken from the current URL only when the parameter is present.
        // Otherwise the list starts empty.
        if(currentStringUrl.contains("listpackagereaded")){
            try {
                listPackageReadedString = URLDecoder.decode(uri.getQueryParameter("listpackagereaded"), "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                return;
            }
        }

        // Same three-part label rule as findPackageToDelivery. The third part is the package
        // number within the label.
        String [] parts = barCode.split("-");

        if(parts.length == 3){
            String referencePackage = parts[0] + "-" + parts[1];
            APP_Utils app_utils = new APP_Utils();
            if(app_utils.isNetworkConnected(this.getApplicationContext())) {
                String url_crm = this.sharedPreferences.getString("url_crm", null);
                String user_crm = this.sharedPreferences.getString("user_crm", null);
                String api_k = this.sharedPreferences.getString("api_key_crm", null);

                WSClient myCRMWebClient = new WSClient(url_crm);
                if(myCRMWebClient.DoLogin(user_crm, api_k)){

                    JSONObject elementJson = new JSONObject();
                    String elementValue = "";
                    try {
                        elementJson.put("reference", referencePackage);
                        elementValue = elementJson.toString();
                    } catch (JSONException e) {
                        Toast.makeText(this.getApplicationContext(), "Problema al leer la referencia " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("type", "getEtiquetaInformationByReference");
                    parameters.put("element", elementValue);

                    JSONObject result = myCRMWebClient.DoInvoke("getcrmcustominformation", parameters, "POST");

                    try {
                        Boolean successResult = result.getBoolean("success");
                        JSONObject responseResult = result.getJSONObject("result");
                        JSONObject dataResult = responseResult.getJSONObject("data");
                        String msgResult = responseResult.getString("msg");

                        if(!successResult){
                            Toast.makeText(this.getApplicationContext(), msgResult, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The value is discarded. Reading it still makes a response without
                        // assigneduserid end in the JSONException toast.
                        dataResult.getString("assigneduserid");
                        Boolean isMyDelivery = dataResult.getBoolean("ismydelivery");
                        String deliveryPhase = dataResult.getString("deliveryphase");
                        String etiquetaId = dataResult.getString("etiquetasid");
                        noPackage = parts[2];

                        if(isMyDelivery){
                            // Delivered and already-loaded ("En ruta") packages are refused before
                            // the list is touched.
                            if(deliveryPhase.equals("Entregado")){
                                Toast.makeText(this.getApplicationContext(), R.string.this_package_has_been_delivered,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            if(deliveryPhase.equals("En ruta")){
                                Toast.makeText(this.getApplicationContext(), R.string.lbl_this_package_is_already_loaded,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // First accepted scan: the list becomes the single entry
                            // "labelId_number".
                            if(listPackageReadedString.isEmpty()){
                                Toast.makeText(this.getApplicationContext(), R.string.lbl_correct_reading, Toast.LENGTH_LONG).show();
                                beep();
                                this.myWebView.loadUrl(url_crm + "/modules/crmtogo/index.php?_operation=loadPackages&listpackagereaded=" +
                                                            etiquetaId + "_" + noPackage);
                            }else if(!listPackageReadedString.startsWith(etiquetaId + "_") &&
                            listPackageReadedString.contains(","+etiquetaId + "_") == false ){
                                Toast.makeText(this.getApplicationContext(), R.string.lbl_correct_reading, Toast.LENGTH_LONG).show();
                                beep();
                                this.myWebView.loadUrl(url_crm + "/modules/crmtogo/index.php?_operation=loadPackages&listpackagereaded=" +
                                                            listPackageReadedString+","+etiquetaId + "_" + noPackage);
                            }else{
                                // The label already has an entry. Each entry is copied with a
                                // trailing comma, and the number is added only to the matching
                                // one.
                                Boolean packageHasBeenReaded = false;
                                String [] listPackageReadedArray = listPackageReadedString.split(",");

                                for (String rowPackage  : listPackageReadedArray ){
                                    if(rowPackage.startsWith(etiquetaId + "_") ){

                                        String[] singlePackageInfoArray = rowPackage.split("_");
                                        // The numbers after '_' are split on '-'. An exact match
                                        // on one of them marks the package as already read.
                                        String[] noPackageInfoArray = singlePackageInfoArray[1].split("-");

                                        for(String noPackageReaded: noPackageInfoArray){
                                            if(noPackageReaded.equals(noPackage)){
                                                packageHasBeenReaded = true;
                                            }

                                        }

                                        // A repeated number leaves the list unchanged, shows a
                                        // toast and skips the reload below.
                                        if(packageHasBeenReaded == false){
                                            finalPackageReaded += rowPackage + "-" + noPackage + ",";
                                        }else{
                                            Toast.makeText(this.getApplicationContext(), R.string.this_package_has_been_already_read,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    }else{
                                        finalPackageReaded += rowPackage +",";
                                    }

                                }

                                if(packageHasBeenReaded == false){
                                    // Removes the trailing comma added after the last copied
                                    // entry: "55_3-4," becomes "55_3-4".
                                    if(finalPackageReaded.endsWith(",")){
                                        finalPackageReaded = finalPackageReaded.substring(0, finalPackageReaded.length() - 1);
                                    }
                                    Toast.makeText(this.getApplicationContext(), R.string.lbl_correct_reading, Toast.LENGTH_LONG).show();
                                    beep();
                                    this.myWebView.loadUrl(url_crm + "/modules/crmtogo/index.php?_operation=loadPackages&listpackagereaded=" + finalPackageReaded);
                                }
                            }

                        }else{
                            Toast.makeText(this.getApplicationContext(), R.string.lbl_this_package_pertain_other_way,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } catch (JSONException e) {
                        Toast.makeText(this.getApplicationContext(), "Problema de lectura del sistema " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this.getApplicationContext(), "No podemos conectarnos al CRM. Por favor revise su configuración de acceso", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this.getApplicationContext(), "No tiene internet. Por favor revise su red", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this.getApplicationContext(), "El código de etiqueta es incorrecto", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a scan on a label record page. The page's reference parameter may hold several
     * comma-separated references, and a three-part code is accepted when its first two parts match
     * any of them. Accepted codes are appended in full to listpackagereaded in the current URL,
     * and the page is reloaded. With reference "A-12", a scan of "A-12-3" adds
     * "&listpackagereaded=A-12-3", and a later "A-12-4" adds ",A-12-4".
     */
    private void readPackageToDelivery(String barCode, String currentStringUrl) {

        Uri uri = Uri.parse(currentStringUrl);
        try {
            String reference = URLDecoder.decode(uri.getQueryParameter("reference"), "UTF-8");
            String[] arrayQrReaded = barCode.split("-");
            String[] arrayReferenceList = reference.split(",");
            Boolean referenceOk = false;

            // referenceOk turns true on any match and is never reset by a later reference that
            // does not match. The else only runs for codes that are not three parts, which always
            // stay rejected.
            for(String referenceValue: arrayReferenceList) {
                String[] arrayReferenceCurrentUrl = referenceValue.split("-");
                if (arrayQrReaded.length == 3) {
                    if (arrayReferenceCurrentUrl[0].equals(arrayQrReaded[0]) && arrayReferenceCurrentUrl[1].equals(arrayQrReaded[1])) {
                        referenceOk = true;
                    }
                } else {
                    referenceOk = false;
                }
            }

            if (referenceOk == true) {

                if (currentStringUrl.contains("listpackagereaded")) {
                    String stringPackageReaded = URLDecoder.decode(uri.getQueryParameter("listpackagereaded"), "UTF-8");
                    String[] listPackageReaded = stringPackageReaded.split(",");
                    Boolean existValueInArray = false;
                    for (String element : listPackageReaded) {
                        // Compares whole codes, so the same package number cannot be counted twice
                        // on one page.
                        if (element.equals(barCode)) {
                            existValueInArray = true;
                        }
                    }

                    if (existValueInArray == false) {
                        Toast.makeText(this.getApplicationContext(), R.string.lbl_correct_reading, Toast.LENGTH_LONG).show();
                        beep();
                        // Appending to the end of the URL extends listpackagereaded, because that
                        // parameter was itself first added at the end of the URL.
                        String newURL = currentStringUrl + "," + barCode;
                        this.myWebView.loadUrl(newURL);
                    } else {
                        Toast.makeText(this.getApplicationContext(), "Este paquete ya se ha leido", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this.getApplicationContext(), R.string.lbl_correct_reading, Toast.LENGTH_LONG).show();
                    beep();
                    String newURL = currentStringUrl + "&listpackagereaded=" + barCode;
                    this.myWebView.loadUrl(newURL);

                }
            } else {
                Toast.makeText(this.getApplicationContext(), "El código leído no corresponde con el paquete ha entregar", Toast.LENGTH_LONG).show();
            }

        } catch (UnsupportedEncodingException exception) {
            // A decoding failure only prints a stack trace, and the user gets no message.
            exception.printStackTrace();
        }
    }

    /**
     * Starts a scan on a present scanner. The result arrives in ScanBack. When the scanner is
     * absent or released for the chooser, nothing happens.
     */
    private void ScanBarcode() {
        if (barcode2DWithSoft !=null) {
            barcode2DWithSoft.scan();
            barcode2DWithSoft.setScanCallback(ScanBack);
        }
    }
	
	/**
	 * Back key routing. On list pages it reloads the module login page. On the login page it
	 * returns to MainActivity, clearing activities above it. On a label record page it reloads the
	 * label list with the last known position. On the label list and load page it goes to the
	 * delivery manager, asking first if packages were read. Otherwise it uses WebView history,
	 * then last_url, then the login page. The back key is always consumed. Other keys go to the
	 * superclass.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!myWebView.getUrl().contains("listModuleRecords") && !myWebView.getUrl().contains("listManageDeliverys")) {
                if(myWebView.getUrl().contains("loginAndFetchModules")){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }else{
                    if (myWebView.getUrl().contains("index.php?_operation=fetchEtiquetaRecord&record")){

                        try {
                            GPSTracker gps_util = new GPSTracker(getApplicationContext());

                            if(gps_util.isGPSEnabled()){
                                // getLastLocation may give null, for example when no fix is
                                // cached. The callback then shows a toast and stays on the record
                                // page.
                                FusedLocationProviderClient mFusedLocationClient  = LocationServices.getFusedLocationProviderClient(this);
                                mFusedLocationClient.getLastLocation()
                                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                            @Override
                                            public void onSuccess(Location location) {

                                                // A trailing slash is removed so the joined path has
                                                // no double slash: a base ending in "/" loses that
                                                // one character. Only this branch trims it.
                                                String url_crm = getApplication().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getString("url_crm", null);
                                                if(url_crm.substring(url_crm.length() - 1).equals("/"))
                                                    url_crm = url_crm.substring(0, url_crm.length() - 1);

                                                if (location != null) {
                                                    String lat = String.valueOf(location.getLatitude());
                                                    String lng = String.valueOf(location.getLongitude());
                                                    // Sent as "lat,lng", for example "40.4,-3.7", in the
                                                    // latlng parameter of the label list.
                                                    String latlng = lat +"," +lng;

                                                    myWebView.loadUrl(url_crm + "/modules/crmtogo/index.php?_operation=listEtiquetas&module=Etiquetas&latlng=" + latlng);
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "No se ha podido obtener la localización intentelo más tarde ", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                            }else{
                                Toast.makeText(getApplicationContext(), "Active la ubicación de su dispositivo para cargar el listado de paquetes ha entregar", Toast.LENGTH_LONG).show();
                                String url = sharedPreferences.getString("url_crm", "");
                                String url_connect = url + "/modules/crmtogo/index.php?_operation=loginAndFetchModules";
                                myWebView.loadUrl(url_connect);
                            }
                        }catch (SecurityException exception){
                            Toast.makeText(getApplicationContext(), "No tiene habilitado permisos de ubicación en su dispositivo", Toast.LENGTH_LONG).show();
                            String url = sharedPreferences.getString("url_crm", "");
                            String url_connect = url + "/modules/crmtogo/index.php?_operation=loginAndFetchModules";
                            myWebView.loadUrl(url_connect);
                        }
                    } else {
                        if (myWebView.getUrl().contains("index.php?_operation=listEtiquetas") || myWebView.getUrl().contains("index.php?_operation=loadPackages")){
                            // The read list lives only in the current URL, so leaving the page
                            // drops it. The dialog asks before that happens, and the page is left
                            // only on confirm.
                            if(myWebView.getUrl().contains("listpackagereaded")){
                                final Dialog dialogConfirm = new Dialog(this);
                                dialogConfirm.setContentView(R.layout.dialog_confirm_back_webview);
                                Button btn_cancel = dialogConfirm.findViewById(R.id.dialog_back_cancel);
                                btn_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogConfirm.cancel();
                                    }
                                });
                                Button btn_confirm = dialogConfirm.findViewById(R.id.dialog_back_confirm);
                                btn_confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogConfirm.dismiss();
                                        String url = sharedPreferences.getString("url_crm", "");
                                        String url_connect = url + "/modules/crmtogo/index.php?_operation=listManageDeliverys&module=Etiquetas";
                                        myWebView.loadUrl(url_connect);
                                    }
                                });
                                dialogConfirm.show();

                            }else{
                                String url = sharedPreferences.getString("url_crm", "");
                                String url_connect = url + "/modules/crmtogo/index.php?_operation=listManageDeliverys&module=Etiquetas";
                                myWebView.loadUrl(url_connect);
                            }
                        }else {
                            if (myWebView.canGoBack()) myWebView.goBack();
                            else{
                                // If there is no saved page, or it is the one already showing, the
                                // login page is loaded instead, so back does not reload the same
                                // page forever.
                                if(last_url.equals(myWebView.getUrl()) || last_url.length() < 1){
                                    String url = sharedPreferences.getString("url_crm", "");
                                    String url_connect = url + "/modules/crmtogo/index.php?_operation=loginAndFetchModules";
                                    myWebView.loadUrl(url_connect);
                                }
                                else myWebView.loadUrl(last_url);
                            }
                        }

                    }
                }

            } else {
                String url = sharedPreferences.getString("url_crm", "");
                String url_connect = url + "/modules/crmtogo/index.php?_operation=loginAndFetchModules";
                myWebView.loadUrl(url_connect);
            }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.actionbar_main, menu);
		// The settings, log and help entries in the shared action bar menu are hidden on this
		// screen.
		MenuItem itemSettings = menu.findItem(R.id.action_settings);
		itemSettings.setVisible(false);
        MenuItem itemLog = menu.findItem(R.id.show_log);
        itemLog.setVisible(false);
        MenuItem itemHelp = menu.findItem(R.id.btn_menu_help);
        itemHelp.setVisible(false);

        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the WebView's history and last_url. onCreate reads last_url back, and
     * onRestoreInstanceState restores the WebView after onCreate skipped the login POST.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
        outState.putString("last_url", last_url);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);

    }

	/**
	 * Stops and closes the scanner, then unregisters the key receiver before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {

        if (barcode2DWithSoft != null){
            barcode2DWithSoft.stopScan();
            barcode2DWithSoft.close();
        }
		// no receiver when the scanner could not be set up
		if (receiver != null) unregisterReceiver(receiver);
		super.onDestroy();
		
	}

	/**
	 * Builds a send intent typed message/rfc822 so that email apps handle it. The address and cc
	 * are each wrapped in a one-element array, because EXTRA_EMAIL and EXTRA_CC take arrays.
	 */
	private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
	    intent.setType("message/rfc822");
	    return intent;
	}
	
	/**
	 * Installs the chrome client used from then on. It answers page file inputs with an image
	 * chooser and grants location to pages.
	 */
	private void setUpWebViewChromeClient() {
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// Stored so onActivityResult can deliver the chosen files. Returning true tells
				// the WebView the callback will be answered.
				mUploadMessages = filePathCallback;
				openImageChooser();
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Allows geolocation for every origin without retaining the choice, so the page is
				// granted location on each request.
				callback.invoke(origin, true, false);
			}

            private void openImageChooser() {

                // The scanner is released before the chooser or camera takes over.
                // onActivityResult creates and opens it again.
                if (barcode2DWithSoft !=null) {
                    barcode2DWithSoft.stopScan();
                    barcode2DWithSoft.close();
                    barcode2DWithSoft = null;
                }
                try {
					// The capture target is a timestamped JPEG under the public Pictures folder,
					// and the folder is created on first use.
					File imageStorageDir = new File(
							Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES)
							, "FolderName");
                    if (!imageStorageDir.exists()) {
						imageStorageDir.mkdirs();
					}
					File file = new File(
							imageStorageDir + File.separator + "IMG_"
									+ String.valueOf(System.currentTimeMillis())
									+ ".jpg");
					mCapturedImageURI = Uri.fromFile(file);
                    Intent captureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							mCapturedImageURI);
                    // The chooser lists image pickers and adds the camera capture as an extra
                    // initial choice.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(i,
							"Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Parcelable[] { captureIntent });
                    startActivityForResult(chooserIntent,
							FILECHOOSER_RESULTCODE);
				} catch (Exception e) {
					e.printStackTrace();
					// no chooser: the page's file input gets no file instead of waiting
					mUploadMessages.onReceiveValue(null);
					mUploadMessages = null;
				}
			}
		});
	}
	
	@Override
	@SuppressWarnings("static-access")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only chooser results matter here. The scanner is rebuilt first, so that returning from
		// the chooser restores scanning even when no callback is waiting.
		if (requestCode == FILECHOOSER_RESULTCODE) {
            // the scanner was released before opening the chooser
            if (barcode2DWithSoft == null) {
                try{
                    barcode2DWithSoft = Barcode2DWithSoft.getInstance();
                    barcode2DWithSoft.enableAllCodeTypes();
                    // the receiver from before the chooser is replaced, not doubled
                    if (receiver != null) unregisterReceiver(receiver);
                    receiver = new HomeKeyEventBroadCastReceiver();
                    registerReceiver(receiver, new IntentFilter("com.rscja.android.KEY_DOWN"));
                    new InitTask().execute();
                }catch (Exception ex){
                    Log.i("INFO","No tiene un lector de qrs");
                }
            }

			// Neither callback is waiting, so there is nothing to deliver.
			if (null == mUploadMessage && null == mUploadMessages) {
				return;
			}
			if (mUploadMessage != null) {
				handleUploadMessage(requestCode, resultCode, intent);
			} else if (mUploadMessages != null) {
				handleUploadMessages(requestCode, resultCode, intent);
			}
		}
	}
	
	/**
	 * Delivers a single URI. RESULT_OK with no intent means the camera wrote to mCapturedImageURI,
	 * and RESULT_OK with an intent uses its data. Any other result sends null. The callback is
	 * cleared so the next file input can start fresh.
	 */
	private void handleUploadMessage(int requestCode, int resultCode,
			Intent intent) {
		Uri result = null;

		if (resultCode == Activity.RESULT_OK) {
			try {
				result = null == intent ? mCapturedImageURI : intent.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		mUploadMessage.onReceiveValue(result);
		mUploadMessage = null;
	}
	
	/**
	 * Delivers a URI array. No intent means the camera result in mCapturedImageURI. Otherwise the
	 * clip items are used, but a non-null data string replaces them with its single URI. A
	 * cancelled or failed pick sends null.
	 */
	private void handleUploadMessages(final int requestCode, final int resultCode,
			final Intent intent) {
		Uri[] results = null;

		if (resultCode == Activity.RESULT_OK) {
			try {
				
				if (null == intent) {
                    results = new Uri[] { mCapturedImageURI };

				} else {

					final String dataString = intent.getDataString();
					final ClipData clipData = intent.getClipData();
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							final ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}

					if (dataString != null){ 
						results = new Uri[] { Uri.parse(dataString) };
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mUploadMessages.onReceiveValue(results);
		mUploadMessages = null;
	}
	/**
	 * Opens the scanner in the background and applies its settings on the main thread once that
	 * succeeds. If opening fails, the scanner object stays non-null but unopened, and only an
	 * error is logged.
	 */
	public class InitTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            if(barcode2DWithSoft !=null) {
                result = barcode2DWithSoft.open(DisplayCrmActivity.this);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // These four fixed setParameter values are applied only after open has returned
                // true.
                barcode2DWithSoft.setParameter(6, 1);
                barcode2DWithSoft.setParameter(22,0);
                barcode2DWithSoft.setParameter(23,55);
                barcode2DWithSoft.setParameter(402,1);
            } else {
                Log.e(TAG,"Scan desactivado");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

	/**
	 * Listens for the scanner's KEY_DOWN broadcast and starts a scan only on the three pages that
	 * ScanBack can handle. On other pages it shows a toast.
	 */
	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rscja.android.KEY_DOWN")) {
                // A missing Keycode extra defaults to KEYCODE_UNKNOWN, which the check below
                // accepts, so a broadcast without the extra still starts a scan.
                int keyCode = intent.getIntExtra("Keycode", KeyEvent.KEYCODE_UNKNOWN);
                intent.getBooleanExtra("Pressed",false);
                if(keyCode==280||keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_UNKNOWN) {
                    // The same URL markers that ScanBack uses to dispatch, so a scan is only
                    // started where a handler exists for it.
                    if (myWebView.getUrl().contains("_operation=fetchEtiquetaRecord&record") || myWebView.getUrl().contains("_operation=loadPackages") || myWebView.getUrl().contains("_operation=listEtiquetas")) {
                        ScanBarcode();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.qr_lector_only_enabled_when_user_delivered_a_package, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

}
