/*
 * Base class for the app's Robolectric tests. Before each test it starts a CrmServer from the
 * crmstub data, and it stops the server afterwards. Subclasses build settings with
 * configure(...).commit() before creating activities. They drive connectivity, GPS fixes and
 * running services through the helpers here, and they read started activities past the permission
 * requests. Every test also runs with PostingWebView, so WebView posts can be checked.
 */
package com.sytario.sai.crmworld;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.sytario.sai.crmworld.service.ForegroundLocationService;

import crmstub.CrmServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Runs each test against a fresh CRM stand-in on 127.0.0.1, as the README starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrmTest.PostingWebView.class)
public abstract class CrmTest {
    /**
     * The tests expect the stub to accept this user and key; other values such as "desconocido" or
     * "mala-clave" are refused.
     */
    static final String USER = "agente";
    static final String KEY = "Kx7pQ2mZ9wLr4TnB";
    CrmServer crm;
    Application app;

    @Before
    public void startCrm() throws Exception {
        // Port 0 is passed and every test reads the address from crm.url(), so no URL is fixed in
        // the tests.
        crm = new CrmServer(0, "stubs/crmstub/crm-data.json");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCrm() {
        crm.stop();
    }

    SharedPreferences prefs() {
        // The app's own preferences file, so values written here are the ones the app reads.
        return app.getSharedPreferences("CRMWorldPrefs", Context.MODE_PRIVATE);
    }

    /** The settings that a saved configuration leaves, for the user and key given. */
    SharedPreferences.Editor configure(String user, String key) {
        // Returns the editor uncommitted, so callers can add more keys before commit().
        return prefs().edit().putString("url_crm", crm.url()).putString("user_crm", user)
                .putString("pass_crm", "secreto").putString("api_key_crm", key).putString("version_crm", "2.1");
    }

    void network(boolean connected) {
        // Only the off case acts: with no active network info the app sees no connection; true
        // keeps Robolectric's default connected state.
        if (!connected) shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Location allowed and on, at the position given. */
    void locate(double lat, double lng) {
        // Grants the permissions, enables GPS and then reports the fix, so the app finds location
        // usable and a position ready.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        simulate(lat, lng);
    }

    /** The GPS provider reports a new position now. */
    void simulate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed time are set to now, so the fix carries the
        // current time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Lists ForegroundLocationService among the running services, as Android would once started. */
    void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ForegroundLocationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    static void idle() {
        // Runs every task now due on the paused main looper, including AsyncTask results posted
        // back to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started, past the permission requests. */
    Intent nextStartedIntent(android.app.Activity from) {
        Intent next;
        do {
            // Intents without a component, such as permission requests, are skipped; null means
            // none is left.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    String nextStarted(android.app.Activity from) {
        Intent next = nextStartedIntent(from);
        // null when no activity was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens the CRM from MainActivity's start button, as a user would. */
    DisplayCrmActivity openCrm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_start_crm).performClick();
        // Robolectric only records the start, so DisplayCrmActivity is built from the intent
        // MainActivity sent.
        return Robolectric.buildActivity(DisplayCrmActivity.class, nextStartedIntent(main)).setup().get();
    }

    /** Robolectric's WebView loads nothing; this one also remembers what postUrl sent. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Stays null until postUrl is called.
         */
        String postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postData = new String(data);
            // Loading the URL as well makes getLastLoadedUrl report the posted address.
            loadUrl(url);
        }
    }
}
