/*
 * Configures a device's Wi-Fi through its local HTTP API and then polls a cloud API until the
 * device is reported online. The static factory reads the device status and returns a DuePuntoZero
 * or DuePuntoZeroOld through ESP8266Interface; those subclasses change resource paths, text
 * encoding and the body format by overriding getAPIResource, convertToAscii and isRawPayload.
 * Callers use factory, then connect, then checkConnection(0). Network and parsing errors are
 * caught and logged rather than thrown.
 */
package it.fennerel.innovapp20.data;

import com.google.gson.Gson;

import it.fennerel.innovapp20.logic.HTTP;
import it.fennerel.innovapp20.logic.HTTPRequest;
import it.fennerel.innovapp20.override.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ESP8266 {

    private static String TAG = "ESP8266";

    /**
     * Read once at class load from the device.url property; static so that factory can use it
     * before any object exists.
     */
    private static String localUrl = System.getProperty("device.url", "http://192.168.4.1/");
    /**
     * Status always uses version 1, because the subclass that would map resources is chosen only
     * after this reply.
     */
    private static String statusApi = "api/v/1/status";
    private int cloudMaxRetries = 5;

    public String getAPIResource(String resource) {
        return "api/v/1/" + resource;
    }

    private String getLocalUrl() {
        return localUrl;
    }

    /**
     * Instance field, so the cloud.url property is read each time an object is created.
     */
    private String apiUrl = System.getProperty("cloud.url", "https://api.example/");

    public String getAPIUrl() {
        return apiUrl;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    private String uid = "";
    private String serial = "";
    protected String namespace = "it.fennerel.innovapp20";

    public String getNamespace(){
        return namespace;
    }

    /**
     * Sends the credentials to the device itself after passing them through convertToAscii; dhcp
     * goes as given. Failures are only logged, so success shows up only later through
     * checkConnection.
     */
    public void connect(String essid, String pwd, int dhcp){
        try{
            HashMap<String, Object> params = new HashMap<>();

            params.put("essid", convertToAscii(essid));
            params.put("pwd", convertToAscii(pwd));
            params.put("dhcp", dhcp);

            // The password is left out of the log
            LogUtils.d(TAG,"params={essid=" + params.get("essid") + ", dhcp=" + dhcp + "}");

            String url = getLocalUrl() + getAPIResource("network/set");
            LogUtils.d(TAG, "url=" + url);

            HTTPRequest request = HTTPRequest.factory("POST",url, params);
            // Decided from the final URL, so JSON is used only when getAPIResource mapped
            // network/set to version 2, as DuePuntoZero does.
            if (url.contains("/v/2"))
                request.setContentType("application/json");
            String responseBody = HTTP.send(request).getBody();
            LogUtils.d(TAG,"networkSet=" + responseBody);
        }
        catch(Exception e){
            LogUtils.e(TAG,e.getMessage());
        }
    }

    /**
     * Second stage, reached only from checkConnection after the connection endpoint reports
     * success. A success reply from waitfordevice ends the loop with true; any other reply or
     * error sleeps ten seconds and returns to checkConnection with the count raised by one.
     */
    private boolean waitConnection(int retryCount){
        try{
            HashMap<String, Object> params = new HashMap<>();

            params.put("namespace", getNamespace());

            LogUtils.d(TAG, "params=" + params);

            String url = getAPIUrl() + getAPIResource("waitfordevice");

            LogUtils.d(TAG, "url=" + url);

            HashMap<String, Object> headers = new HashMap<>();

            headers.put("X-serial",getSerial());
            headers.put("X-UID",getUid());

            LogUtils.d(TAG, "headers=" + headers);

            HTTPRequest request = HTTPRequest.factory("POST",url,params,headers);
            request.setTimeout(10000);

            // Both subclasses return false here, so only a plain ESP8266 sends the parameters as a
            // Gson-built JSON body.
            if (isRawPayload()){
                Gson gson = new Gson();
                String json = gson.toJson(params);
                request.setRawPayload(json);
                request.setContentType("application/json");
                LogUtils.d(TAG, "rawPayload=" + request.getRawPayload() + ", content-type=" + request.getContentType());
            }

            String responseBody = HTTP.send(request).getBody();
            LogUtils.d(TAG, "response="+responseBody);
            // A reply without a boolean success field throws and is handled as a failure.
            JSONObject responseJson = new JSONObject(responseBody);

            if (responseJson.getBoolean("success"))
                return true;
            else{
                Thread.sleep(10000);
                return checkConnection(retryCount+1);
            }
        }
        catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
            // An interrupted sleep ends the retries with false.
            try{
                Thread.sleep(10000);
                return checkConnection(retryCount+1);
            } catch(Exception e2){
                LogUtils.e(TAG, e.getMessage());
                return false;
            }
        }
    }

    /**
     * Both stages share one counter. Example: started at 0 with a device that never succeeds,
     * counts 0 through 5 are each tried and followed by a ten-second sleep, and the call with
     * count 6 returns false without sending any request.
     */
    public boolean checkConnection(int retryCount){
        LogUtils.d(TAG, "checkConnection()");
        if (retryCount > cloudMaxRetries)
            return false;
        try{
            String url = getAPIUrl() + getAPIResource("connection");
            LogUtils.d(TAG, "url="+url);

            HashMap<String, Object> headers = new HashMap<>();

            headers.put("X-serial",getSerial());
            headers.put("X-UID",getUid());

            LogUtils.d(TAG, "headers=" + headers);

            HTTPRequest request = HTTPRequest.factory("GET",url,new HashMap<>(),headers);
            request.setTimeout(10000);

            String responseBody= HTTP.send(request).getBody();

            JSONObject responseJson = new JSONObject(responseBody);

            if (responseJson.getBoolean("success")){
                return waitConnection(retryCount);
            }
            else{
                Thread.sleep(10000);
                return checkConnection(retryCount+1);
            }
        }
        catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
            try{
                Thread.sleep(10000);
                return checkConnection(retryCount+1);
            } catch(Exception e2){
                LogUtils.e(TAG, e.getMessage());
                return false;
            }
        }
    }

    // True if the version is 1.0.38 or later
    private static boolean versionGreater(String version)
    {
        String reference = "1.0.38";
        if (version.equals(reference))
            return true;
        // Compares part by part as integers, padding the shorter list with zeros. Examples:
        // "1.0.40" wins at the third part, 40 over 38; "1.1" wins at the second, 1 over 0; "1.0.9"
        // loses, 9 under 38. A part that is not a number throws NumberFormatException, which
        // factory catches and turns into a null result.
        String[] versionParts = version.split("\\.");
        String[] referenceParts = reference.split("\\.");
        int maxSize = Math.max(versionParts.length, referenceParts.length);
        for (int i = 0; i < maxSize; i++) {
            int versionNumber = 0, referenceNumber = 0;
            if (i < versionParts.length)
                versionNumber = Integer.parseInt(versionParts[i]);
            if (i < referenceParts.length)
                referenceNumber = Integer.parseInt(referenceParts[i]);
            if (versionNumber < referenceNumber) {
                return false;
            }
            if (versionNumber > referenceNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when success is false, when deviceType is present but not "001", or when a
     * request or parse step throws, such as for a missing sw, UID or setup field.
     */
    public static ESP8266Interface factory(){

        ESP8266Interface esp = null;

        String uid ="";
        String serial = "";

        String statusUrl = localUrl + statusApi;

        try{
            HTTPRequest request = HTTPRequest.factory("GET", statusUrl);
            String responseBody = HTTP.send(request).getBody();
            LogUtils.d(TAG,"status=" + responseBody);
            JSONObject responseJson = new JSONObject(responseBody);

            if (responseJson.getBoolean("success")){
                JSONObject swVersion = responseJson.getJSONObject("sw");
                String version = swVersion.getString("V");
                String deviceType = "";
                // A missing deviceType counts as "001", so the reply still reaches the version
                // check.
                if (responseJson.has("deviceType"))
                    deviceType = responseJson.getString("deviceType");
                else
                {
                    deviceType=Device.DEVICE_TYPE_001;
                    LogUtils.d(TAG,"device has not deviceType, using default value version=" + version
                            + ", deviceType=" + deviceType);
                }
                uid = responseJson.getString("UID");
                serial = responseJson.getJSONObject("setup").getString("serial");
                LogUtils.d(TAG, "version=" + version + ", deviceType="+deviceType);
                if (Device.DEVICE_TYPE_001.equals(deviceType)){
                    if (versionGreater(version))
                        esp = new DuePuntoZero(uid, serial);
                    else
                        esp = new DuePuntoZeroOld(uid, serial);
                }
                else
                    return null;
            }
        }
        catch (Exception e){
            LogUtils.e(TAG, e.getMessage());
        }
        return esp;
    }

    public boolean isRawPayload(){
        return true;
    }

    public String convertToAscii(String text){
        return text;
    }
}
