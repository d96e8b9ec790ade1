/*
 * Robolectric tests for DisplayCrmActivity, the WebView screen that shows the CRM. Before each
 * test, openDisplay stores all-day geotracking and opens the CRM through MainActivity. It also
 * resets the scanner library's callback and counts created MediaPlayers as beeps. The tests cover
 * routing of links to other apps, position sending on CRM pages, downloads and the file chooser,
 * and what the back key does on each page. They also cover the "Android" JavaScript bridge and
 * label scanning. A scan broadcasts the device key, then calls the callback the activity gave the
 * library, which scan() reads by reflection.
 */
package com.sytario.sai.crmworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytario.sai.crmworld.interfacewebclient.WebAppInterface;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class DisplayCrmTest extends CrmTest {
    /**
     * The screen under test, built again for every test by openDisplay.
     */
    private DisplayCrmActivity display;
    private WebView web;
    /**
     * Prefix of every CRM operation URL; tests append the operation name and its parameters.
     */
    private String page;
    /**
     * Counts MediaPlayers created, one per beep.
     */
    private int beeps;

    @Before
    public void openDisplay() throws Exception {
        // all day, every day
        configure(USER, KEY).putBoolean("enable_geoposition", true).putString("start_hour", "00:00")
                .putString("end_hour", "00:00").putBoolean("sch_lu", true).putBoolean("sch_ma", true)
                .putBoolean("sch_mi", true).putBoolean("sch_ju", true).putBoolean("sch_vi", true)
                .putBoolean("sch_sa", true).putBoolean("sch_do", true).commit();
        // the host's sound device: every data source plays for 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Each player created counts as one beep, so the tests can check how many scans played a
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps++);
        // The library instance from getInstance() is shared by all tests, so a callback from the
        // previous test is cleared first.
        setCallback(null);
        display = openCrm();
        web = display.findViewById(R.id.webView_crm);
        page = crm.url() + "/modules/crmtogo/index.php?_operation=";
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Field callbackField() throws Exception {
        // scanCallback is private, so setAccessible is needed before reading or writing it.
        Field field = Barcode2DWithSoft.class.getDeclaredField("scanCallback");
        field.setAccessible(true);
        return field;
    }

    private static void setCallback(Barcode2DWithSoft.ScanCallback callback) throws Exception {
        callbackField().set(Barcode2DWithSoft.getInstance(), callback);
    }

    /** The scanner key, then the device reading the code through the callback it was given. */
    private void scan(String url, String code) throws Exception {
        web.loadUrl(url);
        // Keycode 280 stands for the device's scan key; the activity answers it by handing the
        // library a callback.
        app.sendBroadcast(new Intent("com.rscja.android.KEY_DOWN").putExtra("Keycode", 280));
        idle();
        Barcode2DWithSoft.ScanCallback callback = (Barcode2DWithSoft.ScanCallback) callbackField().get(Barcode2DWithSoft.getInstance());
        assertNotNull(callback);
        // onScanComplete gets the code's bytes and length; other tests use length 0 for a timeout
        // and -1 for a cancel.
        callback.onScanComplete(1, code.length(), code.getBytes());
    }

    private boolean back(String url) {
        web.loadUrl(url);
        return display.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksOutsideTheCrmOpenOtherApps() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link itself; a tel: link opens the dialer
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:600123123"));
        Intent intent = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:600123123", intent.getDataString());

        // Each mailto part is split into its own email extra: recipient, subject, body and cc.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:ana@example.org?subject=Pedido&body=Hola&cc=jefe@example.org"));
        intent = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[]{"ana@example.org"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Pedido", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hola", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"jefe@example.org"}, intent.getStringArrayExtra(Intent.EXTRA_CC));

        assertTrue(client.shouldOverrideUrlLoading(web, "http://maps.google.com/?q=Madrid"));
        // Google Maps links are sent to the maps app's package.
        assertEquals("com.google.android.apps.maps", shadowOf(display).getNextStartedActivity().getComponent().getPackageName());

        String other = "https://example.org/doc";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser lets the VIEW intent for an outside page resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)), browser);
        assertTrue(client.shouldOverrideUrlLoading(web, other));
        assertEquals(other, shadowOf(display).getNextStartedActivity().getDataString());
        // None of these links changed the page shown.
        assertEquals(page + "loginAndFetchModules", loaded());
    }

    @Test
    public void crmLinksLoadInsideAndSendThePositionEvery300Seconds() {
        locate(40.4168, -3.7038);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false leaves CRM links to the WebView; idling runs the load and the position send it
        // triggers.
        assertFalse(client.shouldOverrideUrlLoading(web, page + "listModuleRecords&module=Accounts"));
        idle();
        assertEquals(page + "listModuleRecords&module=Accounts", loaded());
        assertEquals(1, crm.positions().size());
        // The first CRM page sends the position with tipo "M".
        assertEquals("M", crm.positions().get(0).optString("tipo"));
        assertFalse(client.shouldOverrideUrlLoading(web, page + "fetchRecord&record=12"));
        idle();
        assertEquals(page + "fetchRecord&record=12", loaded());
        // A second page within 300 seconds sends no new position.
        assertEquals(1, crm.positions().size());
    }

    @Test
    public void downloadsAndFileChooser() {
        // The arguments are url, user agent, content disposition, MIME type and length; the title
        // comes from the disposition's file name.
        shadowOf(web).getDownloadListener().onDownloadStart(crm.url() + "/files/albaran.pdf", "CRMWorld",
                "attachment; filename=albaran.pdf", "application/pdf", 100);
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(Uri.parse(crm.url() + "/files/albaran.pdf"), shadowOf(request).getUri());
        assertEquals("albaran.pdf", shadowOf(request).getTitle().toString());
        assertEquals("Downloading File", toast());

        Uri[][] picked = new Uri[1][];
        // The callback stores whatever URIs the chooser returns.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(display).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // An OK result carrying a photo URI is passed on to the page's callback.
        shadowOf(display).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
        // the scanner is back after the chooser, with its key listened to once
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("com.rscja.android.KEY_DOWN")).count());
    }

    @Test
    @Config(shadows = NoScanner.class, instrumentedPackages = "com.zebra")
    public void deviceWithoutScanner() {
        // The screen is opened again from the same intent, now with a library whose setup throws;
        // setup() still has to succeed.
        ActivityController<DisplayCrmActivity> screen = Robolectric.buildActivity(DisplayCrmActivity.class, display.getIntent()).setup();
        WebView view = screen.get().findViewById(R.id.webView_crm);
        boolean[] answered = {false};
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> answered[0] = true, null);
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Even a cancelled chooser answers the page's callback.
        assertTrue(answered[0]);
        screen.destroy();
    }

    /** A device without the label scanner: its library can't be set up. */
    @Implements(Barcode2DWithSoft.class)
    public static class NoScanner {
        @Implementation
        protected void enableAllCodeTypes() {
            throw new IllegalStateException("no scanner");
        }
    }

    @Test
    public void backFromLoginOrLabelRecord() {
        locate(40.4168, -3.7038);
        // Back on the start page is handled (true) and returns to MainActivity with CLEAR_TOP.
        assertTrue(back(page + "loginAndFetchModules"));
        Intent main = shadowOf(display).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        back(page + "fetchEtiquetaRecord&record=501&reference=ETQ-1001");
        idle();
        // Back from a label record goes to the label list, carrying the current fix as latlng.
        assertEquals(page + "listEtiquetas&module=Etiquetas&latlng=40.4168,-3.7038", loaded());

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        back(page + "fetchEtiquetaRecord&record=501&reference=ETQ-1001");
        // With location off, the same back key goes to the start page instead.
        assertEquals(page + "loginAndFetchModules", loaded());
    }

    @Test
    public void backFromListsGoesToDeliveries() {
        back(page + "listEtiquetas&module=Etiquetas");
        // Back from the label list goes to the delivery list.
        assertEquals(page + "listManageDeliverys&module=Etiquetas", loaded());
        back(page + "loadPackages&listpackagereaded=502_1");
        // Back from a load page with packages read asks first; the page stays until the user
        // confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(page + "loadPackages&listpackagereaded=502_1", loaded());
        confirm.findViewById(R.id.dialog_back_confirm).performClick();
        assertEquals(page + "listManageDeliverys&module=Etiquetas", loaded());
        back(page + "listManageDeliverys&module=Etiquetas");
        // Back from the delivery list goes to the start page.
        assertEquals(page + "loginAndFetchModules", loaded());
        // any other page goes back, or to the page it was left for once it can't, or else to the start page
        shadowOf(web).setCanGoBack(true);
        back(page + "fetchRecord&record=12");
        // With history, back calls goBack once and loads nothing itself.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // Leaving record 12 for 13 through the client marks 12 as the page to return to.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "fetchRecord&record=13");
        back(page + "fetchRecord&record=14");
        // Without history, back goes to the marked page; back on that same page falls to the start
        // page.
        assertEquals(page + "fetchRecord&record=12", loaded());
        back(page + "fetchRecord&record=12");
        assertEquals(page + "loginAndFetchModules", loaded());
    }

    @Test
    public void pageBridge() {
        locate(40.4168, -3.7038);
        // The bridge is the object exposed to page scripts under the name "Android".
        WebAppInterface android = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        android.showToast("Hola");
        assertEquals("Hola", toast());
        android.getCurrentLocation("5");
        idle();
        // The argument becomes &distance=5, next to the current fix as latlng.
        assertEquals(page + "listNearAccounts&module=GeoReporing&latlng=40.4168,-3.7038&distance=5", loaded());
        android.getPositionAndroid("?_operation=fetchRecord&record=9", "1");
        idle();
        assertEquals("Se ha enviado la posicion al CRM", toast());
        assertEquals("M", crm.positions().get(0).optString("tipo"));
        // The given operation loads with the fix appended, after the position is sent with tipo
        // "M".
        assertEquals(page + "fetchRecord&record=9&latlng=40.4168,-3.7038", loaded());
        android.loadUrlFromJS("index.php?_operation=listModuleRecords&module=Contacts");
        idle();
        // The relative path is resolved under /modules/crmtogo/.
        assertEquals(page + "listModuleRecords&module=Contacts", loaded());
    }

    @Test
    public void pageBridgeWithoutPosition() {
        WebAppInterface android = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        LocationManager lm = app.getSystemService(LocationManager.class);
        // GPS is on but has no fix, so getting the position fails with a toast.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.getPositionAndroid("?_operation=fetchRecord&record=9", "1");
        idle();
        assertEquals("No se ha podido obtener la localización intentelo más tarde ", toast());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        android.getCurrentLocation("5");
        // With both providers off, the bridge asks to turn location on, leaves the page as it was
        // and sends nothing.
        assertEquals("Active la ubicación de su dispositivo", toast());
        assertEquals(page + "loginAndFetchModules", loaded());
        assertTrue(crm.positions().isEmpty());
    }

    @Test
    public void scanOnTheLabelList() throws Exception {
        // The code is the reference ETQ-1001 plus a package suffix; a known label opens its
        // record, 501.
        scan(page + "listEtiquetas&module=Etiquetas", "ETQ-1001-1");
        assertEquals(page + "fetchEtiquetaRecord&record=501&reference=ETQ-1001", loaded());
        // Only the successful read has beeped at this point.
        assertEquals(1, beeps);
        // Each row is a code and the toast it should give; the page must stay on the label list.
        // "ETQ1001" has no dashes, and ETQ-9999 has no label.
        String[][] cases = {
                {"ETQ-1003-1", app.getString(R.string.this_package_has_been_delivered)},
                {"ETQ-1005-1", app.getString(R.string.lbl_this_package_pertain_other_way)},
                {"ETQ-1004-1", app.getString(R.string.lbl_this_package_not_in_delivery_list)},
                {"ETQ1001", "El código de etiqueta es incorrecto"},
                {"ETQ-9999-1", "No existe ninguna etiqueta con la referencia ETQ-9999"},
        };
        for (String[] c : cases) {
            scan(page + "listEtiquetas&module=Etiquetas", c[0]);
            assertEquals(c[1], toast());
            assertEquals(page + "listEtiquetas&module=Etiquetas", loaded());
        }
    }

    @Test
    public void scanOnTheLoadPage() throws Exception {
        scan(page + "loadPackages", "ETQ-1002-1");
        // On the load page, reads pile up in listpackagereaded as record_package: 502_1, then
        // ",504_1" is appended, and package 2 of record 502 is merged as 502_1-2.
        assertEquals(page + "loadPackages&listpackagereaded=502_1", loaded());
        scan(loaded(), "ETQ-1004-1");
        assertEquals(page + "loadPackages&listpackagereaded=502_1,504_1", loaded());
        scan(loaded(), "ETQ-1002-2");
        assertEquals(page + "loadPackages&listpackagereaded=502_1-2,504_1", loaded());
        // Three successful reads, three beeps.
        assertEquals(3, beeps);
        String[][] cases = {
                {"ETQ-1002-1", app.getString(R.string.this_package_has_been_already_read)},
                {"ETQ-1003-1", app.getString(R.string.this_package_has_been_delivered)},
                {"ETQ-1001-1", app.getString(R.string.lbl_this_package_is_already_loaded)},
        };
        // Each refused code shows its toast and leaves listpackagereaded unchanged.
        for (String[] c : cases) {
            scan(page + "loadPackages&listpackagereaded=502_1-2,504_1", c[0]);
            assertEquals(c[1], toast());
            assertEquals(page + "loadPackages&listpackagereaded=502_1-2,504_1", loaded());
        }
    }

    @Test
    public void scanOnALabelRecord() throws Exception {
        String record = page + "fetchEtiquetaRecord&record=501&reference=ETQ-1001";
        scan(record, "ETQ-1001-2");
        // On a label record, the codes read are appended as they were scanned, separated by
        // commas.
        assertEquals(record + "&listpackagereaded=ETQ-1001-2", loaded());
        scan(loaded(), "ETQ-1001-3");
        assertEquals(record + "&listpackagereaded=ETQ-1001-2,ETQ-1001-3", loaded());
        scan(loaded(), "ETQ-1001-2");
        assertEquals("Este paquete ya se ha leido", toast());
        // A code for another reference is refused and the record URL stays without additions.
        scan(record, "ETQ-1002-1");
        assertEquals("El código leído no corresponde con el paquete ha entregar", toast());
        assertEquals(record, loaded());
    }

    @Test
    public void scannerKeyElsewhereAndFailedScans() throws Exception {
        web.loadUrl(page + "listModuleRecords&module=Accounts");
        app.sendBroadcast(new Intent("com.rscja.android.KEY_DOWN").putExtra("Keycode", 280));
        idle();
        // The scan key on a page that takes no labels only shows a toast.
        assertEquals(app.getString(R.string.qr_lector_only_enabled_when_user_delivered_a_package), toast());
        scan(page + "listEtiquetas&module=Etiquetas", "");
        // An empty code arrives with length 0 and is reported as a timeout.
        assertEquals("Scan TimeOut", toast());
        // The activity's own callback field is called directly; length -1 is reported as a cancel.
        display.ScanBack.onScanComplete(1, -1, new byte[0]);
        assertEquals("Scan cancel", toast());
    }
}
