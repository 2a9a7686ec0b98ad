/*
 * Device variant that routes the setup and network/set resources to version 2 of the API, turns
 * off the Gson-built JSON body in the cloud wait step, and sends strings as comma-separated
 * character codes.
 */
package it.fennerel.innovapp20.data;

import java.util.Arrays;
import java.util.List;

public class DuePuntoZero extends ESP8266 implements ESP8266Interface{

    public DuePuntoZero(){
    }

    public DuePuntoZero(String UID, String serial){
        setUid(UID);
        setSerial(serial);
    }

    @Override
    public String getAPIResource(String apiResource){
        String version = "api/v/1";
        List<String> v2Endpoints = Arrays.asList("setup","network/set");
        if (v2Endpoints.contains(apiResource))
            version = "api/v/2";
        return version + "/" + apiResource;
    }

    @Override
    public boolean isRawPayload() {
        return false;
    }

    @Override
    public String convertToAscii(String text){
        char [] chars = text.toCharArray();
        int counter = 0;
        StringBuilder asciiValues = new StringBuilder();
        for (char aChar : chars) {
            asciiValues.append((byte) aChar);
            if (counter != chars.length - 1) asciiValues.append(",");
            counter++;
        }
        return asciiValues.toString();
    }
}
