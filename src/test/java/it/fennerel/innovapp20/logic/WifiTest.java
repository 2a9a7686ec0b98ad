package it.fennerel.innovapp20.logic;

import org.json.JSONException;
import org.junit.Test;

import java.net.ServerSocket;

/** The board probe that listDevices rests on. */
public class WifiTest {

    @Test(timeout = 20000, expected = JSONException.class)
    public void aBoardThatNeverAnswersTimesOut() throws Exception {
        // The board's port takes the connection but nothing ever reads or answers it.
        try (ServerSocket board = new ServerSocket(0)) {
            Wifi.getJSONObjectFromURL("http://127.0.0.1:" + board.getLocalPort() + "/api/v/1/status");
        }
    }
}
