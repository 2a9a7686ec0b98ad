/*
 * Device variant that keeps every resource on version 1, sends strings unchanged and turns off the
 * Gson-built JSON body.
 */
package it.fennerel.innovapp20.data;

public class DuePuntoZeroOld extends ESP8266 implements ESP8266Interface{

    public DuePuntoZeroOld(){
    }

    public DuePuntoZeroOld(String UID, String serial){
        setUid(UID);
        setSerial(serial);
    }

    @Override
    public boolean isRawPayload() {
        return false;
    }
}
