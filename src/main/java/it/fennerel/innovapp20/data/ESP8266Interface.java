/*
 * Contract returned by ESP8266.factory; the method bodies come from ESP8266, only its subclasses
 * declare the interface, and isRawPayload is not part of it.
 */
package it.fennerel.innovapp20.data;

public interface ESP8266Interface{
    String getAPIResource (String resource);
    void connect(String essid, String pwd, int dhcp);
    boolean checkConnection(int retryCount);
    String getNamespace();
    void setUid(String uid);
    void setSerial (String serial);
    String getUid();
    String getSerial();
    String getAPIUrl();
    String convertToAscii(String str);
}
