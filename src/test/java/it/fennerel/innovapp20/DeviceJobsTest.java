/*
 * Drives the bridge jobs that reach the network (listDevices, cloudConnection and request) against
 * a process started from stubs/DeviceCloud.java. Each test then waits on the main looper for the
 * GLOBALS.throwEvent script that its job ends with. stub launches that process and blocks until it
 * prints ready. Every test starts its own process and stopStub ends it, so the fixed ports are
 * free again for the next test. Launch.event reads the page's reply and fails the test when no
 * matching script appears in time.
 */
package it.fennerel.innovapp20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs that reach the boards and the cloud, against the stand-in stubs/DeviceCloud.java: the board's access
 * point at 127.0.0.1:18041 and the cloud at 127.0.0.1:18042, as the build's device.url and cloud.url give them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    static final String CLOUD = "cloud=127.0.0.1:18042";
    /**
     * A board that receives exactly this SSID and password is marked online. The space in the
     * password has to come through each credential encoding unchanged for that match to hold.
     */
    static final String WIFI = "wifi=Home:s3cret pw";
    private MainWebViewActivity activity;
    private Process stub;

    /** Starts the stand-in with the given arguments and waits until it serves. */
    static Process stub(String... args) throws Exception {
        // The java launcher runs the source file directly, so no build step is needed. The
        // relative path only resolves when the working directory is the project root.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/DeviceCloud.java"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged, so the ready loop and the drain thread see every line the process
        // writes.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // A null line means the process ended before printing ready, for example when one of its
        // ports is already in use.
        for (String line = output.readLine(); !"ready".equals(line); line = output.readLine())
            if (line == null) throw new IllegalStateException("the stand-in did not start");
        // The process logs every request it serves, so its output is drained from here on;
        // otherwise a full pipe could block the process.
        new Thread(() -> {
            try {
                process.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (Exception ignored) {
            }
        }).start();
        return process;
    }

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
    }

    @After
    public void stopStub() throws Exception {
        // stub stays null when a test fails before starting one. waitFor makes sure the ports are
        // released before the next test binds them.
        if (stub != null) stub.destroy();
        if (stub != null) stub.waitFor();
    }

    /**
     * The prefix has no closing quote, so a name also matches longer event names: cloudConnection
     * matches cloudConnectionSuccess and cloudConnectionError.
     */
    private String event(double seconds, String name) throws InterruptedException {
        return Launch.event(activity, seconds, "GLOBALS.throwEvent(\"" + name);
    }

    @Test
    public void listDevicesFindsTheBoardsOfTheHomeNetwork() throws Exception {
        // Three boards: UID2 with a type and a serial, UID3 with an empty serial and type -, and
        // UID4 of type 002.
        stub = stub(CLOUD, WIFI, "board=127.0.0.2:80,UID2,SN2,Kitchen,001,1.0.40", "board=127.0.0.3:80,UID3,,Attic,-,1.0.9",
                "board=127.0.0.4:80,UID4,SN4,Boiler,002,1.0.40");
        Launch.joinWifi(activity, "Home", "127.0.0.1");
        activity.listDevices();
        // This job gets 45 seconds, far more than the other jobs here.
        String devices = event(45, "listDevicesSuccess");
        // UID2 is expected as cloud-connected and UID3 as not. UID3's empty serial and missing
        // deviceType come back as empty strings, and UID4 must be left out of the list.
        assertTrue(devices, devices.contains("{\"uid\":\"UID2\",\"name\":\"Kitchen\",\"serial\":\"SN2\",\"ipAddress\":\"127.0.0.2\",\"type\":\"20\",\"cloudConnected\":true}"));
        assertTrue(devices, devices.contains("{\"uid\":\"UID3\",\"name\":\"Attic\",\"serial\":\"\",\"ipAddress\":\"127.0.0.3\",\"type\":\"\",\"cloudConnected\":false}"));
        assertTrue(devices, !devices.contains("UID4"));
    }

    @Test
    public void cloudConnectionSendsCharCodesToNewFirmware() throws Exception {
        // Firmware 1.0.38 is the first version that the process treats as new. At that version
        // network/set only answers under api/v/2 and expects char-code credentials, so success
        // shows the phone used that form.
        stub = stub(CLOUD, WIFI, "board=127.0.0.1:18041,UID1,SN1,Kitchen,001,1.0.38");
        activity.cloudConnection("{\"essid\":\"Home\",\"pwd\":\"s3cret pw\",\"dhcp\":1}");
        // The reply carries the board's UID and serial; the trailing false is the backPress
        // argument of throwEvent.
        assertEquals("GLOBALS.throwEvent(\"cloudConnectionSuccess\", {\"uid\": \"UID1\", \"serial\": \"SN1\"},false);",
                event(20, "cloudConnection"));
    }

    @Test
    public void cloudConnectionSendsPlainCredentialsToOldFirmwareWithoutDeviceType() throws Exception {
        // 1.0.37 is just below that threshold, so only the v1 path with form credentials answers,
        // and type - leaves deviceType out of the status.
        stub = stub(CLOUD, WIFI, "board=127.0.0.1:18041,UID1,SN1,Kitchen,-,1.0.37");
        activity.cloudConnection("{\"essid\":\"Home\",\"pwd\":\"s3cret pw\",\"dhcp\":0}");
        assertTrue(event(20, "cloudConnection").contains("\"cloudConnectionSuccess\", {\"uid\": \"UID1\""));
    }

    @Test
    public void cloudConnectionRefusesAnotherDeviceType() throws Exception {
        // A board of type 002 makes the job end in an error with an empty body within 5 seconds.
        stub = stub(CLOUD, WIFI, "board=127.0.0.1:18041,UID1,SN1,Boiler,002,1.0.40");
        activity.cloudConnection("{\"essid\":\"Home\",\"pwd\":\"s3cret pw\",\"dhcp\":1}");
        assertEquals("GLOBALS.throwEvent(\"cloudConnectionError\", {},false);", event(5, "cloudConnection"));
    }

    @Test
    public void requestAnswersWithTheJsonOfTheCall() throws Exception {
        stub = stub(CLOUD, WIFI, "board=127.0.0.1:18041,UID1,SN1,Kitchen,001,1.0.38");
        // The content type is form while the body is JSON. The process only merges name=Sala into
        // setup if the body went out form-encoded.
        activity.request("{\"uuid\":\"r1\",\"url\":\"http://127.0.0.1:18041/api/v/2/setup\",\"method\":\"POST\","
                + "\"content_type\":\"application/x-www-form-urlencoded\",\"accept\":\"application/json\",\"timeout\":5000,"
                + "\"headers\":\"{}\",\"body\":\"{\\\"name\\\":\\\"Sala\\\"}\"}");
        assertTrue(event(10, "r1").contains("\"r1success\", {\"success\":true,\"setup\":{\"serial\":\"SN1\",\"name\":\"Sala\"}}"));
        // The headers travel as a JSON string inside the call. The name Sala seen here was stored
        // by the first call, because the board process keeps its setup between requests.
        activity.request("{\"uuid\":\"r2\",\"url\":\"http://127.0.0.1:18041/api/v/1/status\",\"method\":\"GET\","
                + "\"content_type\":\"\",\"accept\":\"application/json\",\"timeout\":5000,\"headers\":\"{\\\"X-UID\\\":\\\"UID1\\\"}\"}");
        assertTrue(event(10, "r2").contains("\"r2success\", {\"success\":true,\"UID\":\"UID1\",\"sw\":{\"V\":\"1.0.38\"},"
                + "\"deviceType\":\"001\",\"setup\":{\"serial\":\"SN1\",\"name\":\"Sala\"}}"));
        // Nothing listens on port 18049, so the call fails and the page gets r3error with the
        // error text.
        activity.request("{\"uuid\":\"r3\",\"url\":\"http://127.0.0.1:18049/api/v/1/status\",\"method\":\"GET\","
                + "\"content_type\":\"\",\"accept\":\"application/json\",\"timeout\":5000,\"headers\":\"{}\"}");
        assertTrue(event(10, "r3").contains("\"r3error\", {\"error\": "));
    }
}
