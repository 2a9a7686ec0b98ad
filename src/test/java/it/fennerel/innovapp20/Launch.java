package it.fennerel.innovapp20;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The start. Robolectric is the host: this starts MainWebViewActivity, puts the phone on the Wi-Fi network
 * -Dwifi.ssid at -Dwifi.ip when given, calls the page's bridge method -Dcall (with the text -Darg when given)
 * (with -Dwifi.networks=A,B the system's Wi-Fi scan then finds those networks) and prints each script the page is asked to evaluate during -Dwait seconds (5 by default), one a line.
 * For example: mvn test -Dtest=Launch -Dcall=getDevice
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        MainWebViewActivity activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
        if (System.getProperty("wifi.ssid") != null)
            joinWifi(activity, System.getProperty("wifi.ssid"), System.getProperty("wifi.ip"));
        String call = System.getProperty("call"), arg = System.getProperty("arg");
        if (arg == null)
            MainWebViewActivity.class.getMethod(call).invoke(activity);
        else
            MainWebViewActivity.class.getMethod(call, String.class).invoke(activity, arg);
        if (System.getProperty("wifi.networks") != null)
            scanFinds(activity, System.getProperty("wifi.networks").split(","));
        for (String script : scripts(activity, Double.parseDouble(System.getProperty("wait", "5")), null))
            System.out.println(script);
    }

    /** Puts the phone on a Wi-Fi network, with the location permission granted and location on. */
    static void joinWifi(Context context, String ssid, String ip) throws Exception {
        Application application = (Application) context.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The system's Wi-Fi scan: it finds these networks and broadcasts them as updated results. */
    static void scanFinds(Context context, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "02:00:00:00:00:0" + results.size();
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            result.frequency = 2412;
            results.add(result);
        }
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
    }

    /**
     * Runs the main looper's tasks one at a time for at most the given seconds, or until a script
     * holding the text until is evaluated, and returns the scripts that the page was asked to evaluate.
     */
    static List<String> scripts(Activity activity, double seconds, String until) throws InterruptedException {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> scripts = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script != last) {
                scripts.add(last = script);
                if (until != null && script.contains(until))
                    break;
            }
        }
        return scripts;
    }

    /** The script that holds the text until, evaluated within the given seconds; fails when none is. */
    static String event(Activity activity, double seconds, String until) throws InterruptedException {
        List<String> scripts = scripts(activity, seconds, until);
        assertTrue("no event " + until, !scripts.isEmpty() && scripts.get(scripts.size() - 1).contains(until));
        return scripts.get(scripts.size() - 1);
    }
}
