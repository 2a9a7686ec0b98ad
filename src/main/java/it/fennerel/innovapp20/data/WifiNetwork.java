package it.fennerel.innovapp20.data;

/**
 * One network of a Wi-Fi scan, as the page gets it in listWifiSuccess.
 */
public class WifiNetwork {

    private String ssid;
    private String bssid;
    private String capabilities;
    private int frequency;

    public WifiNetwork(String ssid, String bssid, String capabilities, int frequency) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.frequency = frequency;
    }
}
