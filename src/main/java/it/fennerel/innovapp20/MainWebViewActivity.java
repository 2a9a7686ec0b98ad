/*
 * Hosts a WebView that loads a bundled HTML page and exposes this activity to its scripts as the
 * "Android" object. Scripts call the annotated methods, and results come back asynchronously as
 * calls to GLOBALS.throwEvent in the page, each with an event name and a JSON body. Wi-Fi scans
 * are started through Wifi and completed by a broadcast receiver, which is registered in onCreate,
 * unregistered in onDestroy, and reads the static lastScan list. Device scans, cloud connection,
 * HTTP requests and push registration run on new threads, and throwEvent posts every result back
 * to the WebView's thread. A private preferences file holds the device UUID, the push flag, the
 * language and the FCM token, and several methods share it.
 */
package it.fennerel.innovapp20;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.fennerel.innovapp20.data.ESP8266;
import it.fennerel.innovapp20.data.ESP8266Interface;
import it.fennerel.innovapp20.data.HTTPRequestParameters;
import it.fennerel.innovapp20.data.WifiNetwork;
import it.fennerel.innovapp20.data.scanResult;
import it.fennerel.innovapp20.logic.HTTP;
import it.fennerel.innovapp20.logic.HTTPRequest;
import it.fennerel.innovapp20.logic.Wifi;
import it.fennerel.innovapp20.override.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class MainWebViewActivity extends AppCompatActivity {
    /**
     * Keys of the private preferences file. Persisted values are stored under these exact strings,
     * so renaming one makes earlier stored values unreachable.
     */
    private final static String PREFERENCES_FILE_NAME = "MyPreferences";
    private final static String PREFERENCE_UUID = "uuid";
    private final static String PREFERENCE_PUSH_NOTIFICATION = "pushNotification";
    private final static String PREFERENCE_LANGUAGE = "language";
    private final static String PREFERENCE_FCM_TOKEN = "fcmToken";
    /**
     * Assigned at the end of onCreate and null before that.
     */
    public static WifiManager wifiManager;
    /**
     * Read by wifi_receiver when scan results arrive, so it must already hold the latest scan
     * before that loop runs.
     */
    public static List<ScanResult> lastScan;
    /**
     * Reset to false by listDevices before each device scan starts.
     */
    public static boolean scanCompleted = false;
    public static ExecutorService executor;
    private static String TAG = "MainWebViewActivity";
    /**
     * One request code serves both the location permission request and the location settings
     * screen, and onRequestPermissionsResult acts only on this code.
     */
    private static final int SCAN_WIFI_GPS_ENABLE = 0x1001;
    private WebView mWebView;
    BroadcastReceiver wifi_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // From API 23 the EXTRA_RESULTS_UPDATED flag says whether fresh results arrived. Older
            // versions lack that flag, so any delivery of the scan action counts as success there.
            boolean success;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            else
                success = intent.getAction() != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            if (success) {
                Wifi.scanSuccess();

                // Copies each ScanResult into a WifiNetwork so Gson serializes only SSID, BSSID,
                // capabilities and frequency. Two networks give a body of the form {"networks": [
                // {...}, {...} ]}.
                List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
                for (ScanResult scan : MainWebViewActivity.lastScan) {
                    WifiNetwork network = new WifiNetwork(
                            scan.SSID,
                            scan.BSSID,
                            scan.capabilities,
                            scan.frequency);
                    networks.add(network);
                }

                String networksJson=new Gson().toJson(networks);
                LogUtils.d(TAG,"networksJson="+ networksJson);
                throwEvent("listWifiSuccess","{\"networks\": " + networksJson + "}");
            } else {
                // Any broadcast without updated results is reported to the page as
                // SCAN_WIFI_THROTTLING, whatever the actual cause.
                Wifi.scanFailure();
                throwEvent("listWifiError","{\"error\":\"SCAN_WIFI_THROTTLING\"}");
            }
        }

    };

    /**
     * Nothing is sent to the page from here, so the page must call checkGPS again to learn the
     * outcome. An empty grantResults array, as on a cancelled request, is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SCAN_WIFI_GPS_ENABLE: {
                if (!(grantResults.length > 0) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // When the system will no longer show the permission dialog, as after "don't
                    // ask again", the app details screen is opened so the user can grant the
                    // permission by hand. This happens only on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
                return;
            }
        }
    }

    /**
     * Both flags are reported so the page can tell which step is missing. For example, permission
     * granted with location off gives {"success": false, "permission": true, "location": false}.
     */
    @JavascriptInterface
    public void checkGPS() {
        boolean permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean location = Wifi.isLocnEnabled(this);
        boolean success = permission && location;
        throwEvent("checkGPSResult","{\"success\": " + success + ", \"permission\": " + permission + ", \"location\": " + location + "}");
    }

    @JavascriptInterface
    public void permitGps() {
        requestGPSPermission();
    }

    /**
     * Opens the system location settings. This method sends no event, so the page cannot see the
     * new state until it asks again.
     */
    @JavascriptInterface
    public void enableGps() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SCAN_WIFI_GPS_ENABLE);
    }

    /**
     * Any exception becomes getWifiError. Its message is JSON-escaped by Gson, and a null message
     * becomes the JSON literal null.
     */
    @JavascriptInterface
    public void getWifi() {
        LogUtils.d(TAG, "getWifi() called");
        try {
            String ssid = Wifi.getWifi(getApplicationContext());
            LogUtils.d(TAG,"ssid=" + ssid);
            // the SSID is escaped as a JSON string before it is evaluated as script
            throwEvent("getWifiSuccess","{\"ssid\":" + new Gson().toJson(ssid) + "}");
        } catch (Exception e) {
            LogUtils.e(TAG,e.getMessage());
            throwEvent("getWifiError","{\"error\":" + new Gson().toJson(e.getMessage()) + "}");
        }
    }

    /**
     * Reports an error in four cases: location permission denied, location services off, an IP
     * equal to Wifi.FALLBACK_IP_ADDRESS, or an SSID with one of the access-point prefixes. Only
     * the remaining case reports success, and neither event carries data.
     */
    @JavascriptInterface
    public void checkWifi() {
        LogUtils.d(TAG, "checkWifi() called");
        String ipAddress = Wifi.getDeviceIpAddress(this);
        LogUtils.d(TAG, "ipAddress=" + ipAddress);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED && Wifi.isLocnEnabled(this)) {
            if (ipAddress.equals(Wifi.FALLBACK_IP_ADDRESS)) {
                throwEvent("checkWifiError","{}");
            } else {
                String ssid = Wifi.getWifi(getApplicationContext());
                LogUtils.d(TAG, "ssid=" + ssid);
                // connected to a device access point instead of a home network
                if (ssid.startsWith("Innova2.0") || ssid.startsWith("Clima"))
                    throwEvent("checkWifiError","{}");
                else
                    throwEvent("checkWifiSuccess","{}");
            }
        } else {
            throwEvent("checkWifiError","{}");
        }
    }

    /**
     * Only starts the scan. The outcome reaches the page later, through wifi_receiver, as
     * listWifiSuccess or listWifiError.
     */
    @JavascriptInterface
    public void listWifi() {
        Wifi.scan();
    }

    /**
     * Wifi.scanNetwork blocks until it fills result, so it runs on its own thread rather than the
     * JavaScript bridge thread. The collected devices are then serialized into the devices array.
     */
    @JavascriptInterface
    public void listDevices() {
        MainWebViewActivity.scanCompleted = false;
        LogUtils.d(TAG,"listDevices() called");
        scanResult result = new scanResult();
        final Runnable r = () -> {
            Wifi.scanNetwork(MainWebViewActivity.this, result);
            String scanResult = new Gson().toJson(result.get());
            LogUtils.d(TAG,"scan end=" + System.currentTimeMillis());
            LogUtils.d(TAG,"lastDevices=" + scanResult);
            throwEvent("listDevicesSuccess","{\"devices\": " + scanResult + "}");
        };
        new Thread(r).start();
    }

    /**
     * Expects a JSON body with string "essid" and "pwd" and an integer "dhcp". A missing key or a
     * wrong type throws inside the try, so it ends as cloudConnectionError, the same event sent
     * when no ESP8266 interface is available or the connection check fails.
     */
    @JavascriptInterface
    public void cloudConnection(String body) {
        LogUtils.d(TAG,"cloudConnection() called");
        final Runnable r = () -> {
            try {
                ESP8266Interface esp = ESP8266.factory();
                if (esp != null) {
                    JsonObject jsonObject = new Gson().fromJson(body, JsonObject.class);
                    esp.connect(
                            jsonObject.get("essid").getAsString(),
                            jsonObject.get("pwd").getAsString(),
                            jsonObject.get("dhcp").getAsInt());
                    if (esp.checkConnection(0)) {
                        throwEvent("cloudConnectionSuccess","{\"uid\": " + new Gson().toJson(esp.getUid()) + ", \"serial\": " + new Gson().toJson(esp.getSerial()) + "}");
                    } else {
                        throwEvent("cloudConnectionError","{}");
                    }
                } else {
                    throwEvent("cloudConnectionError","{}");
                }
            } catch (Exception e) {
                LogUtils.e(TAG,e.getMessage());
                throwEvent("cloudConnectionError","{}");
            }
        };
        new Thread(r).start();
    }

    /**
     * getDeviceUUID is called twice here. The first call stores a UUID if none exists, so the log
     * and the event show the same value.
     */
    @JavascriptInterface
    public void getDevice() {
        LogUtils.d(TAG,"getDevice() called, uuid=" + getDeviceUUID() + ", model=" + Build.DEVICE + ", name=" + Build.MODEL + ", version=" + Build.VERSION.RELEASE + ", platform=Android, manufacturer=" + Build.MANUFACTURER);
        throwEvent("getDevice","{\"uuid\":\"" + getDeviceUUID() + "\",\"model\":\"" + Build.DEVICE + "\",\"name\":\"" + Build.MODEL + "\",\"version\":\"" + Build.VERSION.RELEASE + "\",\"platform\":\"Android\",\"manufacturer\":\"" + Build.MANUFACTURER + "\"}");
    }

    @JavascriptInterface
    public void getIPAddress() {
        String ipAddress=Wifi.getDeviceIpAddress(this);
        LogUtils.d(TAG,"getIPAddress() called, ip_address=" + ipAddress);
        throwEvent("getIPAddress","{\"ip_address\":\"" + ipAddress + "\"}");
    }

    /**
     * Only parsing happens on the calling bridge thread. doRequest performs the HTTP call on its
     * own thread and answers through events named after the request's UUID.
     */
    @JavascriptInterface
    public void request(String body) {
        LogUtils.d(TAG,"request() called, body=" + body);
        doRequest(HTTPRequestParameters.factoryFromString(body));
    }

    /**
     * finishAffinity closes this task's activities, and System.exit then ends the whole process.
     */
    @JavascriptInterface
    public void exit() {
        finishAffinity();
        System.exit(0);
    }

    /**
     * The body needs a boolean "active", a string "url" and a string "devices" that itself
     * contains a JSON object. The flag is saved before setPushNotification runs because that
     * method reads it back. Failures are only logged, and the page receives no event.
     */
    @JavascriptInterface
    public void pushNotification(String body) {
        LogUtils.d(TAG,"pushNotification() called, body=" + body);
        final Runnable r = () -> {
            try {
                JsonObject jsonObject = new Gson().fromJson(body, JsonObject.class);
                boolean pushNotification = jsonObject.get("active").getAsBoolean();
                String devices = jsonObject.get("devices").getAsString();
                String url = jsonObject.get("url").getAsString();
                SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
                sharedPreferences.edit().putBoolean(PREFERENCE_PUSH_NOTIFICATION, pushNotification).apply();
                JsonObject jsonObjectDevices = new Gson().fromJson(devices, JsonObject.class);
                HashMap<String, String> hashDevices = new HashMap<>();
                // Only the keys are kept, and each maps to itself. For example, devices
                // "{\"a\":1,\"b\":2}" becomes {a=a, b=b}.
                for (HashMap.Entry<String, JsonElement> jsonDevice : jsonObjectDevices.entrySet())
                    hashDevices.put(jsonDevice.getKey(), jsonDevice.getKey());
                setPushNotification(url, hashDevices);
            } catch (Exception e) {
                LogUtils.e(TAG,e.getMessage());
            }
        };
        new Thread(r).start();
    }

    @JavascriptInterface
    public void labels(String body) {
        // Parsing happens before the try, so a malformed body or a missing "language" key throws
        // out of this method without sending labelsError.
        JsonObject jsonObject = new Gson().fromJson(body, JsonObject.class);
        String language = jsonObject.get("language").getAsString();
        try {
            // The language is stored even if the matching asset is missing. For example, "en"
            // reads html/js/localization/en.js.
            getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE).edit().putString(PREFERENCE_LANGUAGE, language).apply();
            InputStream inputStream = getApplicationContext().getAssets().open("html/js/localization/" + language + ".js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder responseStrBuilder = new StringBuilder();
            String responseStr;
            try {
                // Lines are joined without newlines, and the result is inserted verbatim as the
                // event argument, so the file must form one expression that is valid in that
                // position.
                while ((responseStr = reader.readLine()) != null)
                    responseStrBuilder.append(responseStr);
            } finally {
                reader.close();
            }
            throwEvent("labelsSuccess",responseStrBuilder.toString());
        } catch (Exception e) {
            LogUtils.e(TAG,e.getMessage());
            throwEvent("labelsError","{}");
        }
    }


    /**
     * Builds the HTTP request, sending a payload only for POST, and runs it on a new thread. The
     * response is parsed by Gson and re-serialized so the event body is valid JSON. A body that
     * Gson rejects ends in the error event, while an empty body parses to null and is sent as
     * success with null. Event names are prefixed with the request UUID, so "abc" yields
     * "abcsuccess" or "abcerror".
     */
    private void doRequest(HTTPRequestParameters params) {
        LogUtils.d(TAG, "doRequest: " + params.toString());
        final Runnable r = () -> {
            String response;
            try {
                HTTPRequest request = HTTPRequest.factory(params.getMethod(), params.getUrl(), new HashMap<>());
                request.setHeaders(params.getHeaders());
                request.setTimeout(params.getTimeout());
                if (params.getMethod().equals(HTTPRequestParameters.METHOD_POST))
                    request.setRawPayload(params.getPayload());
                response = HTTP.send(request).getBody();
                LogUtils.d(TAG,"response=" + response);
                throwEvent(params.getUuid() + "success",new Gson().toJson(new Gson().fromJson(response, JsonElement.class)));
            } catch (Exception e) {
                LogUtils.e(TAG,e.getMessage());
                throwEvent(params.getUuid() + "error","{\"error\": " + new Gson().toJson(e.getMessage()) + "}");
            }
        };
        new Thread(r).start();
    }

    /**
     * A fresh random UUID is made on every call but stored only when the key is absent. apply
     * updates the in-memory preferences at once, so getString returns the stored value on the
     * first call too, and the same value on later calls.
     */
    private String getDeviceUUID() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        String uuidTmp = UUID.randomUUID().toString();
        if (!sharedPreferences.contains(PREFERENCE_UUID))
            sharedPreferences.edit().putString(PREFERENCE_UUID, uuidTmp).apply();
        String uuid = sharedPreferences.getString(PREFERENCE_UUID, uuidTmp);
        LogUtils.d(TAG, "uuid=" + uuid);
        return uuid;
    }

    /**
     * Callers include background threads, and evaluateJavascript must run on the WebView's thread,
     * so the call is posted there. The name is escaped by Gson, but body is spliced in raw, so it
     * must already be a valid JavaScript expression. backPress is always false here.
     */
    private void throwEvent(final String name, final String body) {
        mWebView.post(() -> {
            try {
                mWebView.evaluateJavascript("GLOBALS.throwEvent(" + new Gson().toJson(name) + ", " + body + ",false);", null);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        });
    }

    /**
     * Used by onBackPressed to pass true, so the page can tell a back key press from other events.
     */
    private void throwEvent(final String name, final String body, boolean backPress) {
        mWebView.post(() -> {
            try {
                mWebView.evaluateJavascript("GLOBALS.throwEvent(" + new Gson().toJson(name) + ", " + body + "," + backPress + ");", null);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            // local pages stay in the WebView, everything else opens externally
            private boolean handleUri(Uri uri) {
                LogUtils.d(TAG, "Uri =" + uri);
                if (uri.toString().contains("file://")) return false;
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // The @JavascriptInterface methods of this activity become callable from the page as
        // Android.methodName. Those calls arrive on a WebView background thread, not the UI
        // thread, which is why throwEvent posts back to the WebView.
        mWebView.addJavascriptInterface(this, "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        //leave this value to false
        WebView.setWebContentsDebuggingEnabled(false);
        //different user-agent string
        String userAgent = mWebView.getSettings().getUserAgentString();
        // Removes every "wv" substring and appends " app". For example, "...; wv) AppleWebKit/..."
        // becomes "...; ) AppleWebKit/... app".
        userAgent = userAgent.replace("wv", "") + " app";
        mWebView.getSettings().setUserAgentString(userAgent);
        LogUtils.d("WebView USER AGENT", userAgent);
        mWebView.setWebChromeClient(new GeoWebChromeClient());
        // Loaded last, so the settings, the clients and the Android interface are already in place
        // when the page's scripts first run.
        mWebView.loadUrl("file:///android_asset/html/index.html");

    }

    /**
     * Hides the action bar so the WebView fills the screen, registers the scan receiver, builds
     * the WebView and finally looks up the WifiManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the application context, so onDestroy must unregister it from that same
        // context.
        getApplicationContext().registerReceiver(wifi_receiver, intentFilter);
        setContentView(R.layout.activity_main_webview);
        mWebView = findViewById(R.id.webview);
        setWebView();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * super is not called, so the back key never closes the activity by itself. The page receives
     * a "back" event and decides what to do, for example by calling exit.
     */
    @Override
    public void onBackPressed() {
        throwEvent("back","{}",true);
    }

    /**
     * Sends the push registration as a form-encoded POST through doRequest. "enabled" is 1 or 0
     * from the stored flag. notification_id is the stored FCM token, or "" when none has been
     * saved. Language defaults to "en", and the answer arrives under a fresh random UUID.
     */
    private void savePushNotification(String url, HashMap<String, String> hashDevices) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        String devicesString = new Gson().toJson(hashDevices);
        int active = sharedPreferences.getBoolean(PREFERENCE_PUSH_NOTIFICATION, false) ? 1 : 0;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("notification_id", sharedPreferences.getString(PREFERENCE_FCM_TOKEN, ""));
        payload.put("devices", devicesString);
        payload.put("device_type", "Android");
        payload.put("phone_id", getDeviceUUID());
        payload.put("version", BuildConfig.VERSION_NAME);
        payload.put("language", sharedPreferences.getString(PREFERENCE_LANGUAGE, "en"));
        payload.put("enabled", active);
        LogUtils.d(TAG,"payload=" + payload.toString());
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("X-UID", "push_devices");
        headers.put("X-serial", "push_devices");
        doRequest(HTTPRequestParameters.factory(
                UUID.randomUUID().toString(),
                url,
                HTTPRequestParameters.METHOD_POST,
                "application/x-www-form-urlencoded",
                "application/json; charset=UTF-8",
                30000,
                headers,
                payload,
                true));
    }

    /**
     * When push is enabled, the FCM token is fetched asynchronously, stored, and only then is the
     * registration sent. Otherwise the instance ID is deleted and the registration is sent at once
     * with enabled 0 and any previously stored token.
     */
    private void setPushNotification(final String url, final HashMap<String, String> hashDevices) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
            if (sharedPreferences.contains(PREFERENCE_PUSH_NOTIFICATION) && sharedPreferences.getBoolean(PREFERENCE_PUSH_NOTIFICATION, false))
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                String fcmToken = task.getResult().getToken();
                                LogUtils.d(TAG, "FCM token: " + fcmToken);
                                sharedPreferences.edit().putString(PREFERENCE_FCM_TOKEN, fcmToken).apply();
                                savePushNotification(url, hashDevices);
                            } else {
                                LogUtils.e(TAG, "unable to register push notification");
                            }
                        });
            else {
                // deleteInstanceId is a blocking Firebase call. It runs here on the thread started
                // by pushNotification, not on the main thread.
                FirebaseInstanceId.getInstance().deleteInstanceId();
                savePushNotification(url, hashDevices);
            }
        } catch (Exception e) {
            LogUtils.e(TAG,e.getMessage());
        }
    }

    /**
     * The answer is delivered to onRequestPermissionsResult under SCAN_WIFI_GPS_ENABLE.
     */
    private void requestGPSPermission() {
        ActivityCompat.requestPermissions(MainWebViewActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SCAN_WIFI_GPS_ENABLE);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getApplicationContext().unregisterReceiver(wifi_receiver);
        super.onDestroy();
    }

    /**
     * Because setWebView enables multiple windows, new-window requests from the page arrive here
     * instead of loading in place.
     */
    public class GeoWebChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The hit-test extra is the link under the user's last touch. When present, it is
            // opened in an external app, and returning false tells the WebView no new window was
            // created. Without a link, the default handler also declines the window.
            String sUrl = view.getHitTestResult().getExtra();
            Context context = view.getContext();
            if (sUrl != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                context.startActivity(browserIntent);
                return false;
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }
}
