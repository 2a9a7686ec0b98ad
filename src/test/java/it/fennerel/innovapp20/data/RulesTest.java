/*
 * Plain JUnit checks, run without the Android runner, of how
 * HTTPRequestParameters.factoryFromString reads a call from the page. It also checks which API
 * version each board class uses for a resource, and the char-code conversion.
 */
package it.fennerel.innovapp20.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the request and cloudConnection jobs rest on. */
public class RulesTest {

    /**
     * Builds a call as the page sends it. The headers are a JSON string whose X-UID value itself
     * contains quotes, and it holds an Accept of x that competes with accept text/plain.
     */
    private static String call(String method, String url, String body) {
        return "{\"uuid\":\"u\",\"url\":\"" + url + "\",\"method\":\"" + method + "\",\"content_type\":\"application/json\","
                + "\"accept\":\"text/plain\",\"timeout\":1500,\"headers\":\"{\\\"X-UID\\\":\\\"\\\\\\\"U1\\\\\\\"\\\",\\\"Accept\\\":\\\"x\\\"}\""
                + (body == null ? "" : ",\"body\":" + body) + "}";
    }

    @Test
    public void factoryFromStringReadsHeadersAndAFormBody() {
        HTTPRequestParameters params = HTTPRequestParameters.factoryFromString(
                call("POST", "http://h/api/v/2/setup", "\"{\\\"name\\\":\\\"Sala\\\",\\\"n\\\":1}\""));
        // The quotes around the X-UID value are dropped, and the accept field wins over the Accept
        // header. content_type is sent as Content-Type.
        assertEquals("U1", params.getHeaders().get("X-UID"));
        assertEquals("text/plain", params.getHeaders().get("Accept"));
        assertEquals("application/json", params.getHeaders().get("Content-Type"));
        assertEquals(1500, params.getTimeout());
        // A JSON body goes out as a form string: name Sala and n 1 give name=Sala&n=1.
        assertEquals("name=Sala&n=1", params.getPayload());
    }

    @Test
    public void factoryFromStringKeepsTheRawBodyOfDiagnosticAndRs485() {
        // On these three paths the body, itself a JSON string, is passed on unchanged.
        for (String url : new String[]{"http://h/api/v/1/diagnostic", "http://h/api/v/1/rs485/read", "http://h/api/v/1/rs485/write"})
            assertEquals(url, "{\"a\":1}", HTTPRequestParameters.factoryFromString(call("POST", url, "\"\\\"{\\\\\\\"a\\\\\\\":1}\\\"\"")).getPayload());
    }

    @Test
    public void factoryFromStringGivesGetNoPayload() {
        // A GET drops the body entirely.
        assertEquals("", HTTPRequestParameters.factoryFromString(call("GET", "http://h/api/v/1/status", "\"{\\\"a\\\":1}\"")).getPayload());
    }

    @Test
    public void duePuntoZeroUsesV2ForSetupAndNetworkAndSendsCharCodes() {
        DuePuntoZero board = new DuePuntoZero();
        // Only setup and network/set move to v2, and only in DuePuntoZero; DuePuntoZeroOld keeps
        // v1 for network/set.
        assertEquals("api/v/2/setup", board.getAPIResource("setup"));
        assertEquals("api/v/2/network/set", board.getAPIResource("network/set"));
        assertEquals("api/v/1/status", board.getAPIResource("status"));
        assertEquals("api/v/1/network/set", new DuePuntoZeroOld().getAPIResource("network/set"));
        // Each character becomes its decimal code, joined by commas: H is 72, o 111, space 32 and
        // ! 33. Empty text gives an empty string.
        assertEquals("72,111,32,33", board.convertToAscii("Ho !"));
        assertEquals("", board.convertToAscii(""));
    }
}
