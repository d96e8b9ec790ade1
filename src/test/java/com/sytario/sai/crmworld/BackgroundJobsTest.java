/*
 * Robolectric tests for the jobs that run away from the CRM screen. They cover the boot receiver
 * starting the foreground location service, and positions being sent to the stub or kept in the
 * local database when offline. They also cover the upload of kept positions when MainActivity
 * starts, the weekday and hour rules, the permission-denied path, the log screen, trimming of a
 * long log, and the help dialog. Every test sets state through CrmTest helpers: configure for the
 * preferences, locate and simulate for the GPS fix, network for connectivity and idle for the
 * paused main looper. Results are then read from crm.positions(), DBManagement, notifications,
 * toasts and started intents.
 */
package com.sytario.sai.crmworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.sytario.sai.crmworld.entitys.GeoPoint;
import com.sytario.sai.crmworld.service.ForegroundLocationService;
import com.sytario.sai.crmworld.service.LocationService;
import com.sytario.sai.crmworld.utils.APP_Utils;
import com.sytario.sai.crmworld.utils.DBManagement;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BackgroundJobsTest extends CrmTest {
    /**
     * Ordered from Sunday, so index Calendar.DAY_OF_WEEK - 1 gives today's key, as inSchedule uses
     * it.
     */
    private static final String[] DAYS = {"sch_do", "sch_lu", "sch_ma", "sch_mi", "sch_ju", "sch_vi", "sch_sa"};

    /** Geotracking on, all day every day (inside) or on no day (outside). */
    private SharedPreferences.Editor geotracking(boolean inside) {
        // Equal start and end hours mean the whole day, as scheduleRules checks, so only the day
        // flags decide whether the time is inside or outside.
        SharedPreferences.Editor editor = configure(USER, KEY).putBoolean("enable_geoposition", true)
                .putString("start_hour", "00:00").putString("end_hour", "00:00");
        for (String day : DAYS) editor.putBoolean(day, inside);
        return editor;
    }

    /** Three minutes on (the service's check interval), a new position. */
    private void move(double lat, double lng) {
        // idleFor moves the paused main looper's clock ahead, so tasks delayed by up to three
        // minutes run before the new fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        simulate(lat, lng);
        idle();
    }

    private Intent bootStartedService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot broadcast was idled first, so a started service is queued by now; null means
        // the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheForegroundServiceOnlyWithGeotracking() {
        // With no geotracking settings, the boot receiver starts no service.
        assertNull(bootStartedService());
        geotracking(true).commit();
        Intent started = bootStartedService();
        assertEquals(ForegroundLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.register_position_crmworld_active), started.getStringExtra("inputExtra"));
    }

    @Test
    public void foregroundServiceSendsPositionsInsideTheSchedule() {
        geotracking(true).commit();
        // locate grants the permission and enables GPS before the service starts, so its first
        // check finds location usable.
        locate(40.4168, -3.7038);
        ServiceController<ForegroundLocationService> service =
                Robolectric.buildService(ForegroundLocationService.class, bootStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.register_position_crmworld_active),
                shown.extras.getString(Notification.EXTRA_TEXT));
        move(40.42, -3.70);
        // Positions sent by the service carry tipo "A"; the ones sent from the CRM screen in other
        // tests carry "M".
        assertEquals("A", crm.positions().get(0).optString("tipo"));
        assertEquals("40.42", crm.positions().get(0).optString("latitud"));

        // Once the network is off, the next fix goes to the local database and the stub's count
        // stays at 1.
        network(false);
        move(40.43, -3.71);
        assertEquals(1, crm.positions().size());
        assertEquals("40.43", new DBManagement(app).get_all_geopoints().get(0).getLatitud());

        // outside the schedule the next check, 3 minutes on, stops the updates
        geotracking(false).commit();
        // No new row appears, so after leaving the schedule the position is neither sent nor
        // stored.
        move(40.44, -3.72);
        assertEquals(app.getString(R.string.register_position_crmworld_disactive),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, new DBManagement(app).get_all_geopoints().size());
        service.destroy();
    }

    @Test
    public void storedPositionsUploadAtStart() {
        geotracking(true).commit();
        DBManagement db = new DBManagement(app);
        // Two positions are left over from an earlier offline run.
        db.insert_geopoint("40.1", "-3.1", "2026/12/01 09:00:00", "5.0");
        db.insert_geopoint("40.2", "-3.2", "2026/12/01 09:05:00", "5.0");
        // With a key the stub rejects, the upload at start fails and both rows stay in the
        // database.
        configure(USER, "mala-clave").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, db.get_all_geopoints().size());
        assertTrue(crm.positions().isEmpty());

        // With the right key, both rows go up in insertion order and the table is emptied, so
        // index 1 is the 09:05 row.
        configure(USER, KEY).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(db.get_all_geopoints().isEmpty());
        assertEquals(2, crm.positions().size());
        assertEquals("2026/12/01 09:05:00", crm.positions().get(1).optString("time"));
        assertEquals("A", crm.positions().get(1).optString("tipo"));

        // the network drops after the first of two uploads (challenge, login, position, position): the unsent one stays
        db.insert_geopoint("40.3", "-3.3", "2026/12/01 09:10:00", "5.0");
        db.insert_geopoint("40.4", "-3.4", "2026/12/01 09:15:00", "5.0");
        // A one-element array lets the lambda count requests across calls.
        int[] requests = {0};
        ShadowPausedAsyncTask.overrideExecutor(request -> {
            // The fourth request is the second position upload; stopping the stub before it runs
            // makes only that one fail.
            if (++requests[0] == 4) crm.stop();
            request.run();
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        // 2 from the earlier start plus the 09:10 row sent now gives 3.
        assertEquals(3, crm.positions().size());
        List<GeoPoint> kept = db.get_all_geopoints();
        assertEquals(1, kept.size());
        assertEquals("2026/12/01 09:15:00", kept.get(0).getTime());
    }

    @Test
    public void locationServiceSendsOrStoresTheLastPosition() {
        geotracking(true).commit();
        locate(40.4168, -3.7038);
        // One start command sends the current fix once.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertEquals("40.4168", crm.positions().get(0).optString("latitud"));
        assertEquals("A", crm.positions().get(0).optString("tipo"));
        network(false);
        // The same start offline stores the fix instead, as the service test does.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertEquals(1, crm.positions().size());
        assertEquals("40.4168", new DBManagement(app).get_all_geopoints().get(0).getLatitud());
    }

    @Test
    public void locationServiceWarnsOnceADayWhenLocationIsOff() {
        geotracking(true).commit();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Both providers off is what the service treats as location being switched off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.gps_not_enabled_loc_service),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification must name a channel that has also been created, or Android 8 and later
        // would not show it.
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        assertNotNull(channel);
        assertNotNull(notifications.getNotificationChannel(channel));
        // After the first warning is cleared, a second start on the same day posts nothing.
        notifications.cancelAll();
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** Runs check_hourservice with the hours given for the current time, retried if the minute turns meanwhile. */
    private boolean inSchedule(String start, String end, int dayOffset, int startMinute, int endMinute) {
        while (true) {
            Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY), m = now.get(Calendar.MINUTE);
            SharedPreferences.Editor editor = prefs().edit();
            for (String day : DAYS) editor.putBoolean(day, false);
            // Only one weekday is left on: today, or with dayOffset 1 tomorrow, wrapping from
            // Saturday (6) to Sunday (0) through % 7.
            editor.putBoolean(DAYS[(now.get(Calendar.DAY_OF_WEEK) - 1 + dayOffset) % 7], true);
            editor.putString("start_hour", start.replace("H", "" + h).replace("M", "" + (m + startMinute)))
                    .putString("end_hour", end.replace("H", "" + h).replace("M", "" + (m + endMinute))).commit();
            boolean result = new APP_Utils().check_hourservice(prefs());
            // If the minute changed while the window was built and checked, the result may belong
            // to the wrong minute, so the whole step runs again.
            if (Calendar.getInstance().get(Calendar.MINUTE) == m) return result;
        }
    }

    @Test
    public void scheduleRules() {
        assertTrue("same start and end: all day", inSchedule("H:M", "H:M", 0, 0, 0));
        assertFalse("no hours set", inSchedule("", "", 0, 0, 0));
        assertFalse("another week day", inSchedule("H:M", "H:M", 1, 0, 0));
        // Both edges are exclusive to the minute: the time is inside only when start < now < end.
        // Out-of-range hours such as -1:00, 24:00, 25:00 and 26:00 give an edge that always lies
        // before or after now.
        assertTrue("after the start minute", inSchedule("H:M", "24:00", 0, -1, 0));
        assertFalse("on the start minute", inSchedule("H:M", "24:00", 0, 0, 0));
        assertTrue("before the end minute", inSchedule("-1:00", "H:M", 0, 0, 1));
        assertFalse("on the end minute", inSchedule("-1:00", "H:M", 0, 0, 0));
        assertFalse("before the window", inSchedule("25:00", "26:00", 0, 0, 0));
        // clearGeotrackingSettings drops the hours, and the check is then false as with empty
        // hours.
        new APP_Utils().clearGeotrackingSettings(prefs());
        assertFalse("hours removed", new APP_Utils().check_hourservice(prefs()));
    }

    @Test
    public void deniedLocationPermissionTurnsGeotrackingOff() {
        // Geotracking is on in the settings, but the location permission has not been granted yet.
        configure(USER, KEY).putBoolean("geotracking_crm", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first start asks for all missing permissions at once, so no request is cancelled
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION)));
        assertTrue(prefs().getBoolean("geotracking_crm", false));
        // The request's result is sent straight to the activity, standing for the user denying
        // location.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_GEOPOSITION,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial clears geotracking_crm and explains why with a toast.
        assertFalse(prefs().getBoolean("geotracking_crm", true));
        assertEquals(app.getString(R.string.location_not_works_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logScreenShowsAndDeletesTheLog() throws Exception {
        String[] entries = {"Primera entrada", "Segunda entrada"};
        // writeToFile prefixes each entry with a "dd/MM/yyyy HH:mm:ss: " stamp, as the regular
        // expression below checks.
        for (String entry : entries) new APP_Utils().writeToFile(entry, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.show_log);
        assertEquals(LogActivity.class.getName(), nextStarted(main));
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        String shown = ((TextView) log.findViewById(R.id.text_log)).getText().toString();
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "log.txt").toPath());
        for (String entry : entries) {
            assertTrue(entry, lines.stream().anyMatch(l -> l.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d: " + entry)));
        }
        // The screen shows the file's lines joined by newlines, in file order.
        assertEquals(lines, Arrays.asList(shown.split("\n")));
        log.findViewById(R.id.btn_delete_log).performClick();
        // Delete removes log.txt and sends the user back to MainActivity.
        assertFalse(new File(app.getFilesDir(), "log.txt").exists());
        assertEquals(MainActivity.class.getName(), nextStarted(log));
        log.findViewById(R.id.btn_delete_log).performClick();
        // A second delete finds no file and shows the missing-file toast instead.
        assertTrue(ShadowToast.showedToast("El fichero no existe "));
    }

    @Test
    public void longLogIsRemovedAtStart() throws Exception {
        geotracking(true).commit();
        File file = new File(app.getFilesDir(), "log.txt");
        // 5000 lines stay, while one more line makes MainActivity delete the log when it starts.
        for (int lines : new int[]{5000, 5001}) {
            try (FileWriter out = new FileWriter(file)) {
                for (int i = 0; i < lines; i++) out.write("linea " + i + "\n");
            }
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(lines == 5000, file.exists());
        }
    }

    @Test
    public void helpMenuOpensTheInformationDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.btn_menu_help);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The help menu item opens a dialog titled with the information string.
        assertEquals(app.getString(R.string.information), shadowOf(dialog).getTitle());
    }
}
