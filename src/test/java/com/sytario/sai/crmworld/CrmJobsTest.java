/*
 * Robolectric tests for CRM setup and the main screen's actions. They cover saving and validating
 * the settings screen, a rejected API key, the password toggle, and geotracking settings starting
 * and stopping ForegroundLocationService. They also cover opening the CRM page with posted
 * credentials, working-hour check-in and check-out, and the login digest. Activities are built
 * directly by Robolectric against the stub server from CrmTest. Each result is read back from
 * SharedPreferences, toasts, dialogs, the next started intent, or the records the stub received.
 */
package com.sytario.sai.crmworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;
import android.widget.TextView;

import com.sytario.sai.crmworld.wscrm.WSClient;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CrmJobsTest extends CrmTest {

    /**
     * Opens settings the way a user does; Robolectric only records the started intent, so the
     * settings screen is then built anew.
     */
    private EditCrmActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = shadowOf(main).getOptionsMenu();
        // The options menu is expected to hold exactly four items.
        assertEquals(4, menu.size());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(EditCrmActivity.class.getName(), nextStarted(main));
        return edit();
    }

    private void fill(EditCrmActivity edit, String url, String user, String pass, String key) {
        ((EditText) edit.findViewById(R.id.input_url)).setText(url);
        ((EditText) edit.findViewById(R.id.input_user)).setText(user);
        ((EditText) edit.findViewById(R.id.input_pass)).setText(pass);
        ((EditText) edit.findViewById(R.id.input_apikeycrm)).setText(key);
    }

    private void save(EditCrmActivity edit) {
        // Saving talks to the stub through AsyncTasks; idle lets their results reach the activity
        // before the asserts.
        edit.findViewById(R.id.btn_add_crm).performClick();
        idle();
    }

    @Test
    public void configureCrmFromSettingsMenu() {
        EditCrmActivity edit = openSettings();
        fill(edit, crm.url(), USER, "secreto", KEY);
        save(edit);
        // the CRM has GeoTracking: the first save shows its settings and stays
        assertEquals(View.VISIBLE, edit.findViewById(R.id.check_active_geotracking).getVisibility());
        assertNull(nextStarted(edit));
        // The second save, with the geotracking section already shown, stores everything and
        // returns to MainActivity.
        save(edit);
        assertEquals(MainActivity.class.getName(), nextStarted(edit));
        assertEquals(edit.getString(R.string.settings_has_been_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(crm.url(), prefs().getString("url_crm", null));
        assertEquals(USER, prefs().getString("user_crm", null));
        assertEquals("secreto", prefs().getString("pass_crm", null));
        assertEquals(KEY, prefs().getString("api_key_crm", null));
        // The version is not typed in; it comes from the stub as "2.1".
        assertEquals("2.1", prefs().getString("version_crm", null));
        assertTrue(prefs().getBoolean("geotracking_crm", false));
        assertTrue(prefs().getBoolean("workinghour_crm", false));
        // the stored settings show when the screen opens again
        edit = openSettings();
        assertEquals(crm.url(), ((EditText) edit.findViewById(R.id.input_url)).getText().toString());
        assertEquals(KEY, ((EditText) edit.findViewById(R.id.input_apikeycrm)).getText().toString());
    }

    @Test
    public void settingsThatCannotBeSaved() {
        // Each row is url, user, password, key and the toast expected: an empty password, a URL
        // without its scheme, and a user the stub does not know.
        String[][] cases = {
                {crm.url(), USER, "", KEY, app.getString(R.string.url_user_password_cant_be_empty)},
                {crm.url().replace("http://", ""), USER, "secreto", KEY, app.getString(R.string.url_must_start_http_or_https)},
                {crm.url(), "desconocido", "secreto", KEY, app.getString(R.string.revise_username_or_url)},
        };
        for (String[] c : cases) {
            EditCrmActivity edit = edit();
            fill(edit, c[0], c[1], c[2], c[3]);
            save(edit);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // A rejected save stays on the screen.
            assertNull(nextStarted(edit));
        }
        // No failed case stores the CRM version.
        assertNull(prefs().getString("version_crm", null));
    }

    private EditCrmActivity edit() {
        return Robolectric.buildActivity(EditCrmActivity.class).setup().get();
    }

    @Test
    public void wrongApiKeyAsksToReturn() {
        EditCrmActivity edit = edit();
        fill(edit, crm.url(), USER, "secreto", "mala-clave");
        save(edit);
        // A wrong key does not fail silently: a confirmation dialog asks the user.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.confirm_wrong_apikey),
                ((TextView) dialog.findViewById(R.id.dialog_option_txt)).getText().toString());
        // Confirming closes the dialog and goes back to MainActivity.
        dialog.findViewById(R.id.dialog_option_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), nextStarted(edit));
    }

    @Test
    public void showPasswordBoxTogglesThePassword() {
        EditCrmActivity edit = edit();
        EditText pass = edit.findViewById(R.id.input_pass);
        CheckBox show = edit.findViewById(R.id.check_pass);
        // Checked shows the password in plain text; unchecked masks it again.
        show.setChecked(true);
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void geotrackingSettingsStartAndStopTheService() {
        // Geotracking is stored as on, Monday only, from 08:00 to 17:30, so the screen opens with
        // those values.
        configure(USER, KEY).putBoolean("geotracking_crm", true).putBoolean("enable_geoposition", true)
                .putString("start_hour", "08:00").putString("end_hour", "17:30").putBoolean("sch_lu", true).commit();
        EditCrmActivity edit = edit();
        CheckBox geo = edit.findViewById(R.id.check_active_geotracking);
        Spinner start = edit.findViewById(R.id.input_start_hour);
        Spinner end = edit.findViewById(R.id.input_end_hour);
        assertTrue(geo.isShown() && geo.isChecked());
        assertEquals("08:00", start.getSelectedItem());
        assertEquals("17:30", end.getSelectedItem());
        // Day boxes follow the sch_ keys: radio_l for sch_lu, radio_m for sch_ma.
        assertTrue(((CheckBox) edit.findViewById(R.id.radio_l)).isChecked());
        assertFalse(((CheckBox) edit.findViewById(R.id.radio_m)).isChecked());

        // Both indexes fit half-hour entries from 00:00: 14 × 30 min = 07:00 and 35 × 30 min =
        // 17:30.
        end.setSelection(14); // 07:00, before the start
        save(edit);
        // An end before the start is refused with a dialog, and the screen stays open.
        assertEquals(edit.getString(R.string.wrong_geotracking_config),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_option_txt)).getText().toString());
        assertNull(nextStarted(edit));

        end.setSelection(35); // 17:30
        ((CheckBox) edit.findViewById(R.id.radio_v)).setChecked(true);
        save(edit);
        // A valid schedule starts the foreground service and then returns to MainActivity.
        assertEquals("com.sytario.sai.crmworld.service.ForegroundLocationService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextStarted(edit));
        assertEquals("17:30", prefs().getString("end_hour", null));
        assertTrue(prefs().getBoolean("sch_vi", false));

        // The service is listed as running before geotracking is switched off.
        serviceRunning();
        geo.setChecked(false);
        save(edit);
        assertEquals("com.sytario.sai.crmworld.service.ForegroundLocationService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Switching geotracking off stops the service and clears enable_geoposition.
        assertFalse(prefs().getBoolean("enable_geoposition", true));
    }

    @Test
    public void openCrmFromStartButton() throws Exception {
        // An old stored version and a cached page show what opening the CRM refreshes.
        configure(USER, KEY).putString("version_crm", "1.0").commit();
        File cached = new File(app.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        DisplayCrmActivity display = openCrm();
        assertEquals("2.1", prefs().getString("version_crm", null));
        // Opening the CRM deletes page.html from the cache.
        assertFalse(cached.exists());
        assertTrue(prefs().getBoolean("geotracking_crm", false));
        assertTrue(prefs().getBoolean("workinghour_crm", false));
        WebView web = display.findViewById(R.id.webView_crm);
        assertEquals(crm.url() + "/modules/crmtogo/index.php?_operation=loginAndFetchModules",
                shadowOf(web).getLastLoadedUrl());
        // The stored user and password are posted form-encoded to the login operation.
        assertEquals("username=agente&password=secreto", ((PostingWebView) Shadow.extract(web)).postData);
    }

    @Test
    public void openCrmWithoutNetwork() {
        configure(USER, KEY).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // an interrupted request brings no CRM details: the CRM opens without them
        ShadowPausedAsyncTask.overrideExecutor(request -> Thread.currentThread().interrupt());
        main.findViewById(R.id.btn_start_crm).performClick();
        assertEquals(DisplayCrmActivity.class.getName(), nextStarted(main));
        // null puts back Robolectric's normal executor for later clicks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        network(false);
        main.findViewById(R.id.btn_start_crm).performClick();
        // With no active network, the button shows a toast and opens nothing.
        assertEquals(app.getString(R.string.advice_network_connection), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
    }

    private int iconOf(MenuItem item) {
        // Returns the resource id the menu icon was loaded from, so icons can be compared by id.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void workingHoursFromTheMenu() {
        configure(USER, KEY).putBoolean("workinghour_crm", true).putBoolean("enable_geoposition", true)
                .putString("start_hour", "08:00").putString("end_hour", "17:30").commit();
        locate(40.4168, -3.7038);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.btn_working_hour);
        assertTrue(item.isVisible());
        // Before any record is made, the check-out icon shows.
        assertEquals(R.mipmap.workinghour_icon_checkout, iconOf(item));

        shadowOf(main).clickMenuItem(R.id.btn_working_hour);
        // A tap registers a check-in, confirmed by a toast and by the icon switching to check-in.
        assertEquals("Entrada registrada", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.workinghour_icon_checkin, iconOf(item));
        assertEquals("checkin", crm.workingHours().get(0).optString("workinghourtype"));
        // Sending the position that follows the check-in runs on the looper; idling finishes it,
        // and the position goes up with tipo "M".
        idle();
        assertEquals(app.getString(R.string.position_sended), ShadowToast.getTextOfLatestToast());
        assertEquals("M", crm.positions().get(0).optString("tipo"));
        assertEquals("40.4168", crm.positions().get(0).optString("latitud"));

        // the next start shows the last record's icon; the next tap checks out
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        item = shadowOf(main).getOptionsMenu().findItem(R.id.btn_working_hour);
        assertEquals(R.mipmap.workinghour_icon_checkin, iconOf(item));
        shadowOf(main).clickMenuItem(R.id.btn_working_hour);
        assertEquals("Salida registrada", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.workinghour_icon_checkout, iconOf(item));
    }

    @Test
    public void workingHoursWithoutNetwork() {
        configure(USER, KEY).putBoolean("workinghour_crm", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network goes off after MainActivity has started, so only the tap itself finds it
        // missing.
        network(false);
        shadowOf(main).clickMenuItem(R.id.btn_working_hour);
        assertEquals(app.getString(R.string.cant_register_working_hour_please_connect_to_network),
                ShadowToast.getTextOfLatestToast());
        // Offline, nothing reaches the stub and a toast asks for a connection.
        assertTrue(crm.workingHours().isEmpty());
    }

    @Test
    public void loginDigestKeepsLeadingZeros() {
        // The expected digest starts with two zero hex digits, so this checks that all 32
        // characters are kept.
        assertEquals("00aa5e56f7c1496dc964282a72c98e30", new WSClient(crm.url()).md5("token1336"));
    }
}
