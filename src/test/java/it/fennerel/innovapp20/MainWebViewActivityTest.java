/*
 * Opens MainWebViewActivity under Robolectric for each test and calls a bridge method as the page
 * would. Each test then checks the GLOBALS.throwEvent script that the page is asked to evaluate,
 * read through Launch's looper helpers. The phone's Wi-Fi, location and permission state is set
 * with Launch.joinWifi and Launch.scanFinds, or directly on the shadows. The tests cover opening
 * the page, the device and GPS queries, the Wi-Fi checks and scans, labels, back and exit.
 */
package it.fennerel.innovapp20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The jobs of the phone itself, started as the page starts them, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainWebViewActivityTest {

    private MainWebViewActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
    }

    /**
     * The closing quote is included, so the event name must match exactly, within 10 seconds.
     */
    private String event(String name) throws InterruptedException {
        return Launch.event(activity, 10, "GLOBALS.throwEvent(\"" + name + "\"");
    }

    /**
     * Runs the looper for 0.2 seconds and returns the last new script, or an empty string when
     * none came. It never fails, so a loop can check each case's result itself.
     */
    private String lastEvent() throws InterruptedException {
        List<String> scripts = Launch.scripts(activity, 0.2, null);
        return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
    }

    @Test
    public void opensThePageWithTheBridge() throws Exception {
        assertFalse(activity.getSupportActionBar().isShowing());
        // The scan receiver is looked up on the application, not on the activity.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The activity itself is the bridge object, registered under the name Android.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/html/index.html", shadowOf(webView).getLastLoadedUrl());
        // The page asset must define throwEvent with the three parameters that every event script
        // passes.
        try (InputStream page = activity.getAssets().open("html/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("throwEvent: function (name, body, backPress)"));
        }
    }

    @Test
    public void aRecreatedScreenLeavesOneScanReceiver() {
        Robolectric.buildActivity(MainWebViewActivity.class).setup().recreate().destroy();
        // The count of 1 is the receiver of the activity opened in open. Any receiver left behind
        // by the built, recreated and destroyed screen would raise it.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
    }

    @Test
    public void getDeviceKeepsItsUuid() throws Exception {
        activity.getDevice();
        String first = event("getDevice");
        // The uuid is 36 lowercase hex digits and dashes. The second call must produce the
        // identical script, so the uuid stays the same between calls.
        assertTrue(first, first.matches(".*\\{\"uuid\":\"[0-9a-f-]{36}\",\"model\":\".+\",\"name\":\".+\",\"version\":\"15\",\"platform\":\"Android\",\"manufacturer\":\".+\"}.*"));
        activity.getDevice();
        assertEquals(first, event("getDevice"));
    }

    @Test
    public void checkGPSReadsPermissionAndLocation() throws Exception {
        activity.checkGPS();
        // Without the permission, success and permission are false. After joinWifi grants the
        // permission and turns location on, all three fields are true.
        assertTrue(event("checkGPSResult").contains("{\"success\": false, \"permission\": false,"));
        Launch.joinWifi(activity, "Home", "127.0.0.1");
        activity.checkGPS();
        assertTrue(event("checkGPSResult").contains("{\"success\": true, \"permission\": true, \"location\": true}"));
    }

    @Test
    public void permitGpsAsksAndADenialOpensTheAppSettings() {
        activity.permitGps();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is delivered directly, using the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opened is this app's details page, addressed by its package.
        assertEquals("package:it.fennerel.innovapp20", settings.getDataString());
    }

    @Test
    public void enableGpsOpensLocationSettings() {
        activity.enableGps();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void getWifiGivesTheNetworkName() throws Exception {
        activity.getWifi();
        // With no Wi-Fi the ssid is empty. Quotes inside a name are removed, so Home "5G" is
        // reported as Home 5G.
        assertTrue(event("getWifiSuccess").contains("{\"ssid\":\"\"}"));
        Launch.joinWifi(activity, "Home \"5G\"", "127.0.0.1");
        activity.getWifi();
        assertTrue(event("getWifiSuccess").contains("{\"ssid\":\"Home 5G\"}"));
        // Removing the Wi-Fi network info turns the same call into getWifiError.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.getWifi();
        assertTrue(event("getWifiError").contains("{\"error\":"));
    }

    @Test
    public void checkWifiAcceptsOnlyAHomeNetwork() throws Exception {
        activity.checkWifi();
        assertTrue(event("checkWifiError").contains("checkWifiError"));
        String[][] cases = {{"Home", "0.0.0.0", "checkWifiError"}, {"Innova2.0-AB12", "127.0.0.1", "checkWifiError"},
                {"Clima-7", "127.0.0.1", "checkWifiError"}, {"Home", "127.0.0.1", "checkWifiSuccess"}};
        for (String[] network : cases) {
            Launch.joinWifi(activity, network[0], network[1]);
            activity.checkWifi();
            assertTrue(network[0] + " at " + network[1], lastEvent().contains("\"" + network[2] + "\""));
        }
        // Denying location afterwards turns the same accepted network into an error.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.checkWifi();
        assertTrue(lastEvent().contains("\"checkWifiError\""));
    }

    @Test
    public void getIPAddressReadsTheWifiConnection() throws Exception {
        activity.getIPAddress();
        // With no connection the address is reported as 0.0.0.0.
        assertTrue(event("getIPAddress").contains("{\"ip_address\":\"0.0.0.0\"}"));
        Launch.joinWifi(activity, "Home", "127.0.0.5");
        activity.getIPAddress();
        assertTrue(event("getIPAddress").contains("{\"ip_address\":\"127.0.0.5\"}"));
    }

    @Test
    public void listWifiGivesTheScannedNetworks() throws Exception {
        activity.listWifi();
        // scanFinds numbers each BSSID by its position, so Home gets the address ending 00 and the
        // second network the one ending 01.
        Launch.scanFinds(activity, "Home", "Innova2.0-AB12");
        assertTrue(event("listWifiSuccess").contains("{\"networks\": [{\"ssid\":\"Home\",\"bssid\":\"02:00:00:00:00:00\","
                + "\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"frequency\":2412},{\"ssid\":\"Innova2.0-AB12\","));
        activity.listWifi();
        // A scan broadcast with EXTRA_RESULTS_UPDATED false is reported as SCAN_WIFI_THROTTLING.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertTrue(event("listWifiError").contains("{\"error\":\"SCAN_WIFI_THROTTLING\"}"));
    }

    @Test
    public void labelsGivesThePageTexts() throws Exception {
        activity.labels("{\"language\":\"en\"}");
        assertTrue(event("labelsSuccess").contains("{\"title\": \"Innova 2.0\"}"));
        // An unknown language gives labelsError with an empty body, yet it is still stored under
        // language in MyPreferences.
        activity.labels("{\"language\":\"xx\"}");
        assertTrue(event("labelsError").contains("{}"));
        assertEquals("xx", activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("language", null));
    }

    @Test
    public void backIsHandedToThePage() throws Exception {
        activity.onBackPressed();
        // The last argument, true, is the backPress flag of throwEvent.
        assertEquals("GLOBALS.throwEvent(\"back\", {},true);", event("back"));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        // A SecurityManager whose checkExit throws turns System.exit into an exception carrying
        // the status, so the test JVM keeps running. checkPermission is left empty so that every
        // other check passes.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.exit();
            // This line is reached only when exit returns without calling System.exit.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so later tests run under the previous manager whatever
            // happened.
            System.setSecurityManager(previous);
        }
        // Besides exiting, the activity must also be finishing.
        assertTrue(activity.isFinishing());
    }
}
