/*
 * Probes one host of the local subnet per `add` call and records it in a shared `scanResult` when
 * its status endpoint answers as an accepted device. The host address is the given IP's first
 * three octets plus the given last octet. The host must answer a 1 s reachability check, and then
 * up to three fetches of its status JSON are tried. Every exception is swallowed, so `add` never
 * throws back into the thread pool that runs it.
 */
package it.fennerel.innovapp20.logic;

import it.fennerel.innovapp20.data.Device;
import it.fennerel.innovapp20.data.scanResult;
import it.fennerel.innovapp20.override.LogUtils;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

class WifiDevice {
    private static String TAG = "WifiDevice";

    private scanResult res;

    WifiDevice( scanResult res ) {
        this.res = res;
    }

    /**
     * `isReachable` waits up to 1000 ms; unknown hosts, timeouts and any exception all give false.
     */
    private boolean checkIfReachable( String ip ) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName( ip );
            if ( inetAddress.isReachable( 1000 ) ) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    void add( String ipAddress, int octet ) {
        try {
            String[] parts = ipAddress.split("\\.");
            ipAddress = parts[0] + "." + parts[1] + "." + parts[2] + "." + octet;

            if (checkIfReachable( ipAddress ) ) {
                boolean success = false;
                // There are at most three attempts, with a 1 s pause after each failure, including
                // the last one. A false return for an unaccepted type is retried as well.
                for (int i = 0; i < 3 && !success; i++) {
                    try {
                        success = addESP8266(ipAddress);
                    } catch (Exception e) {
                    }
                    if (!success) {
                        Thread.sleep(1000);
                    }
                }
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Expects `success` true plus `setup.name`, `setup.serial` and `UID`; returns true only once a
     * device has been added to `res`.
     */
    private boolean addESP8266( String ipAddress ) throws Exception {
        JSONObject json = Wifi.getJSONObjectFromURL("http://" + ipAddress + "/api/v/1/status");
        LogUtils.d(TAG + "::addESP8266", "IP="+ipAddress+", JSON="+json);
        if ( json.getBoolean( "success" ) ) {
            try {
                String hostName = json.getJSONObject("setup").getString("name");
                String serial = json.getJSONObject("setup").getString("serial");
                String uid = json.getString("UID");

                // A missing `deviceType` leaves "" and is treated as an accepted type.
                String deviceType = "";
                try {
                    deviceType = json.getString("deviceType");
                } catch ( JSONException e ) {
                    LogUtils.d(TAG + "::addESP8266", e.getMessage() );
                }

                // Only an empty type or `DEVICE_TYPE_001` is accepted; any other type returns
                // false without adding.
                if (deviceType.equals("") || deviceType.equals(Device.DEVICE_TYPE_001)) {
                    Device device = new Device();
                    device.setIPAddress(ipAddress);
                    device.setUid(uid);
                    device.setName(hostName);
                    device.setSerialNumber(serial);
                    device.setType(deviceType);
                    // The device counts as cloud-connected exactly when its serial is non-empty.
                    device.setCloudConnected(!serial.equals(""));
                    this.res.add(device);
                    return true;
                } else {
                    return false;
                }

            } catch ( JSONException e ) {
                return false;
            }
        } else {
            return false;
        }
    }

}
