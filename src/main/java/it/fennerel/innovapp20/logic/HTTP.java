/*
 * Builds an HttpURLConnection from the request's URL, method, timeout, content type and headers.
 * It writes a body only for a POST, then reads the whole reply into a Response as a UTF-8 string.
 * payload chooses that body: the raw payload first, then the params as JSON when the content type
 * mentions json, otherwise the params as a form string.
 */
package it.fennerel.innovapp20.logic;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an HTTPRequest with HttpURLConnection. A failed call, an error status included, throws.
 */
public class HTTP {

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static Response send(HTTPRequest request) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        con.setRequestMethod(request.getMethod());
        // The one timeout, in milliseconds, bounds both connecting and each read; with
        // HttpURLConnection a value of 0 means waiting without limit.
        con.setConnectTimeout(request.getTimeout());
        con.setReadTimeout(request.getTimeout());
        // This is set before the custom headers, so a Content-Type entry in getHeaders replaces
        // it.
        con.setRequestProperty("Content-Type", request.getContentType());
        for (Map.Entry<String, Object> header : request.getHeaders().entrySet())
            con.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
        // Only a method equal to HTTPRequest.POST writes a body; any other method goes out without
        // one.
        if (HTTPRequest.POST.equals(request.getMethod())) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload(request).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            // The bytes are decoded as UTF-8 whatever charset the reply declares.
            return new Response(body.toString("UTF-8"));
        } finally {
            // This runs whether the read succeeds or throws, so the connection is released in both
            // cases.
            con.disconnect();
        }
    }

    // The raw payload when one is set, else the params as JSON or form-encoded, as the content type asks.
    private static String payload(HTTPRequest request) throws IOException {
        // A non-empty raw payload wins over the params, whatever the content type.
        if (!request.getRawPayload().isEmpty())
            return request.getRawPayload();
        if (request.getContentType().contains("json"))
            return new Gson().toJson(request.getParams());
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : request.getParams().entrySet()) {
            // The ampersand goes between pairs, not before the first. For example, params
            // name=Sala and n=1 give name=Sala&n=1 in the map's iteration order, and URLEncoder
            // turns a space into +.
            if (form.length() > 0) form.append("&");
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
