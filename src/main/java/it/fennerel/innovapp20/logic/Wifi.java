/*
 * Static Wi-Fi and network helpers that work on state shared through static fields of
 * `MainWebViewActivity`: `wifiManager`, `lastScan`, `scanCompleted` and `executor`. It checks
 * location providers, starts access-point scans and stores their results, and reads the connected
 * SSID and the device's IPv4 address. `scanNetwork` sweeps the device's /24 subnet on a thread
 * pool and hands each address to a shared `WifiDevice`, which queries hosts through
 * `getJSONObjectFromURL`. `wifiManager` must be set before the scan and SSID methods are used.
 */
package it.fennerel.innovapp20.logic;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import it.fennerel.innovapp20.MainWebViewActivity;
import it.fennerel.innovapp20.data.scanResult;
import it.fennerel.innovapp20.override.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Wifi {
    private static String TAG = "Wifi";

    /**
     * Returned by `getDeviceIpAddress` when the Wi-Fi network is not connected.
     */
    public static final String FALLBACK_IP_ADDRESS = "0.0.0.0";

    /**
     * `getProviders(true)` lists only enabled providers, so any enabled one counts as location on;
     * an exception gives false.
     */
    public static boolean isLocnEnabled( Context context ) {
        LocationManager lm = ( LocationManager ) context.getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
        try {
            return 0 != lm.getProviders( true ).size();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the manager's latest scan results into `lastScan` and raises `scanCompleted` for code
     * that polls it.
     */
    public static void scanSuccess() {
        MainWebViewActivity.lastScan = MainWebViewActivity.wifiManager.getScanResults();
        MainWebViewActivity.scanCompleted = true;
        LogUtils.d(TAG, "results=" + MainWebViewActivity.lastScan.toString() );
    }

    public static void scanFailure() {
        // handle failure: new scan did NOT succeed
        LogUtils.e(TAG, "scan failure" );
    }

    /**
     * `startScan` only reports whether the request was accepted; the results themselves are read
     * by `scanSuccess`. A null `wifiManager` throws inside the try and is only logged.
     */
    public static void scan() {
        boolean success = false;
        try {
            enableWifi();
            success = MainWebViewActivity.wifiManager.startScan();
            LogUtils.d(TAG, "success=" + success);
            if (!success) {
                // scan failure handling
                scanFailure();
            }
        } catch ( Exception e ){
            LogUtils.e(TAG, e.getMessage() );
        }
    }

    /**
     * Does nothing when `wifiManager` is null or Wi-Fi is already on.
     */
    private static void enableWifi() {
        if ( null != MainWebViewActivity.wifiManager ) {
            if (!MainWebViewActivity.wifiManager.isWifiEnabled()) {
                MainWebViewActivity.wifiManager.setWifiEnabled( true );
            }
        }
    }

    /**
     * Returns the SSID with its quotes removed, so "\"Home\"" becomes Home, or "" when the Wi-Fi
     * network is not connected.
     */
    public static String getWifi( Context context ) {
        LogUtils.e(TAG, "getWifi()" );
        String wifiName = "";
        enableWifi();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo= connManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        if (networkInfo.isConnected()) {
            final WifiInfo connectionInfo = MainWebViewActivity.wifiManager.getConnectionInfo();
            wifiName = connectionInfo.getSSID().replace("\"", "" );
        }
        return wifiName;
    }

    /**
     * There are three outcomes: a dotted IP (or null from `getWifiIp`) when connected,
     * `FALLBACK_IP_ADDRESS` when not connected, and null without a connectivity service.
     */
    public static String getDeviceIpAddress( Context context ) {
        ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
        if ( null != connectivityManager ) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo.isConnected()) {
                return getWifiIp();
            }
            return FALLBACK_IP_ADDRESS;
        }
        return null;
    }

    private static String getWifiIp() {
        if ( null != MainWebViewActivity.wifiManager ) {
            if (MainWebViewActivity.wifiManager.isWifiEnabled()) {
                final WifiInfo connectionInfo = MainWebViewActivity.wifiManager.getConnectionInfo();
                // The int stores the address lowest byte first; for example 0x0101A8C0 is read as
                // C0, A8, 01, 01, giving 192.168.1.1.
                int ipAddr = connectionInfo.getIpAddress();
                String ipString = (ipAddr & 0xff)
                        + "." + (ipAddr >> 8 & 0xff)
                        + "." + (ipAddr >> 16 & 0xff)
                        + "." + ( ipAddr >> 24 & 0xff );
                return ipString;
            }
            return null;
        }
        return null;
    }

    /**
     * Performs a GET with 10 s connect and read timeouts and parses the whole body as one JSON
     * object. Network errors and HTTP error statuses are wrapped into a `JSONException` carrying
     * the URL, and a non-JSON body fails in the constructor.
     */
    static JSONObject getJSONObjectFromURL( String urlString ) throws JSONException {
        String json = "";
        try {
            // This flag is static and applies to every `HttpURLConnection` created in the process
            // afterwards.
            HttpURLConnection.setFollowRedirects( false );
            URL url = new URL( urlString );
            HttpURLConnection con = ( HttpURLConnection ) url.openConnection();
            con.setRequestMethod( "GET" );
            con.setUseCaches( false );
            con.setReadTimeout( 10 * 1000 );
            con.setConnectTimeout( 10 * 1000 );
            BufferedReader reader = new BufferedReader( new InputStreamReader( con.getInputStream() ) );
            StringBuilder content = new StringBuilder();
            String line;
            try {
                while ( ( line = reader.readLine() ) != null ) {
                    // Lines are rejoined with "\n" whatever terminators the server sent.
                    content.append( line ).append( "\n" );
                }
            } finally {
                reader.close();
            }
            json = content.toString();
        } catch (Exception ex ) {
            throw new JSONException( urlString + ": " + ex );
        }
        return new JSONObject( json );
    }


    /*
     * Create a thread pool whose threads probe the addresses .1 to .255
     * of the device's subnet and add the devices found to the result.
     */
    public static void scanNetwork( Context context, scanResult res ) {
        LogUtils.d(TAG + "::scanNetwork", "doScanNetwork" );
        String ipAddress;
        try {
            ipAddress = Wifi.getDeviceIpAddress(context.getApplicationContext() );
            LogUtils.d(TAG + "::scanNetwork", "ip=" + ipAddress );
        } catch ( Exception e ) {
            LogUtils.w(TAG + "::scanNetwork", "exception=" + e.getMessage() );
            return;
        }
        LogUtils.d(TAG , "scan start="+System.currentTimeMillis());
        try {
            // There are 25 threads for 255 tasks. Each task can take about 1 s for the
            // reachability check plus up to three fetches with 10 s timeouts and 1 s pauses. The
            // pool is kept in a static field so other code can reach it.
            MainWebViewActivity.executor = Executors.newFixedThreadPool(25);
            // A single `WifiDevice`, and so a single `res`, is shared by every task.
            WifiDevice device = new WifiDevice(res);
            for(int i=1; i<=255; i++) {
                // Copies the loop counter into a final local so the lambda can capture it.
                final int octet = i;
                MainWebViewActivity.executor.execute(() -> {
                    device.add(ipAddress, octet);
                });
            }
            // `shutdown` stops new submissions while queued probes keep running; the caller blocks
            // here for up to 30 s.
            MainWebViewActivity.executor.shutdown();
            try {
                // After the timeout `shutdownNow` interrupts running probes; an interrupted retry
                // sleep throws inside `add` and is swallowed there.
                if (!MainWebViewActivity.executor.awaitTermination(30, TimeUnit.SECONDS))
                    MainWebViewActivity.executor.shutdownNow();
            } catch (InterruptedException e) {
                LogUtils.w(TAG + "::scanNetwork", e.getMessage() );
            }
            // Set even when the sweep timed out or was interrupted, so it only marks that this
            // call has finished.
            MainWebViewActivity.scanCompleted = true;
        } catch ( Exception e ) {
            LogUtils.w(TAG + "::scanNetwork", "exception=" + e.getMessage() );
            return;
        }

    }



}
