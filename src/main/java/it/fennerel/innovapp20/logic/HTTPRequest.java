/*
 * Describes an HTTP request as plain data: method, URL, form parameters, raw payload, content
 * type, timeout and headers. It can be built with the constructor and setters, or with one of the
 * `factory` overloads. It round-trips through JSON with Gson, so it can be passed along as a
 * string and rebuilt. `setBasicAuth` writes straight into the headers map and needs that map to be
 * non-null.
 */
package it.fennerel.innovapp20.logic;

import android.os.Build;

import com.google.gson.Gson;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HTTPRequest {

    /**
     * Convenience values for `method`; `setMethod` and the factories accept any string.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";

    private String method;
    private String url;

    private Map<String, Object> params;
    private String rawPayload;

    private String contentType;

    private int timeout;

    private Map<String, Object> headers;

    /**
     * Strings start empty and both maps start as empty mutable `HashMap`s, so getters return null
     * only after a setter or factory stores a null.
     */
    public HTTPRequest() {
        this.timeout = 0;
        this.rawPayload = "";
        this.method = "";
        this.url = "";
        this.contentType = "application/x-www-form-urlencoded";
        this.params = new HashMap<String, Object>();
        this.headers = new HashMap<String, Object>();
    }

    /**
     * Builds "Basic " plus the Base64 of "username:password"; for example "a" and "b" give "Basic
     * YTpi". Any earlier Authorization header is overwritten.
     */
    public void setBasicAuth(String username, String password ) {
        String auth = username + ":" + password;
        byte[] message = null;
        // `java.util.Base64` exists only from API 26; `NO_WRAP` keeps the older encoder from
        // inserting line breaks, matching the newer one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            message = Base64.getEncoder().encode( auth.getBytes() );
        else
            message = android.util.Base64.encode(auth.getBytes(), android.util.Base64.NO_WRAP );
        // `getBytes()` and `new String` both use the platform default charset.
        String authHeader = "Basic " + new String( message );
        this.headers.put( "Authorization", authHeader );
    }

    public String getMethod() {
        return method;
    }

    public void setMethod( String method ) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The caller's map is stored by reference, so later changes to it show up in this request.
     */
    public void setParams( Map<String, Object> params ) {
        this.params = params;
    }

    public void setRawPayload( String rawPayload ) {
        this.rawPayload = rawPayload;
    }

    public String getRawPayload() {
        return rawPayload;
    }

    public void setTimeout( int timeout ) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setContentType( String contentType ) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }

    public Map<String, Object> getHeaders() {
        return this.headers;
    }

    public void setHeaders( Map<String, Object> headers ) {
        this.headers = headers;
    }

    /* Factory methods */

    public static HTTPRequest factory( String method, String url, Map<String, Object> params, Map<String, Object> headers ) {
        // Replaces the default headers with the caller's map; a null map makes a later
        // `setBasicAuth` throw.
        HTTPRequest r = new HTTPRequest();
        r.method = method;
        r.url = url;
        r.params = params;
        r.headers = headers;
        return r;
    }

    public static HTTPRequest factory( String method, String url, Map<String, Object> params ) {
        // The two-argument and three-argument overloads keep the constructor's empty headers,
        // content type and timeout.
        HTTPRequest r = new HTTPRequest();
        r.method = method;
        r.url = url;
        r.params = params;
        return r;
    }

    public static HTTPRequest factory( String method, String url ) {
        HTTPRequest r = new HTTPRequest();
        r.method = method;
        r.url = url;
        return r;
    }

    /**
     * Gson writes every non-static field, so `GET` and `POST` are left out.
     */
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson( this );
    }

    /**
     * Gson runs the no-argument constructor, so fields missing from the JSON keep their defaults;
     * numbers inside `params` or `headers` come back as `Double`.
     */
    public static HTTPRequest factoryFromJSON( String json ) {
        Gson gson = new Gson();
        return gson.fromJson( json, HTTPRequest.class );
    }

}
