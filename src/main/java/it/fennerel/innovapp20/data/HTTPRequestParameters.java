/*
 * Holds what one HTTP call needs (id, URL, method, content type, accept type, timeout, headers and
 * a string body) and builds it either from a JSON description or from maps. Both factories copy
 * the caller's headers first and then add Content-Type and Accept from the fields, so at build
 * time those two keys match the fields. Bodies become a key=value string joined with &, except for
 * a few endpoints whose body factoryFromString passes through unchanged.
 */
package it.fennerel.innovapp20.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HTTPRequestParameters {

    public static String METHOD_GET = "GET";
    public static String METHOD_POST = "POST";

    private String uuid = "";
    private String url = "";
    private String method = METHOD_GET;
    private String contentType = "";
    private String accept = "application/json; charset=UTF-8";
    private int timeout = 30 * 1000; //30 segundos
    /**
     * Returned directly by getHeaders, so changes made through that map alter this object.
     */
    private HashMap<String, Object> headers = new HashMap<>();
    /**
     * Stays empty unless a POST is built by factoryFromString or the map factory receives a
     * non-empty payload.
     */
    private String payload = "";

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HashMap<String, Object> getHeaders() {
        return headers;
    }

    public void addHeader(String key, Object value) {
        headers.put(key,value);
    }

    public String getMethod(){
        return method;
    }

    public void setMethod(String method){
        this.method = method;
    }

    public int getTimeout(){
        return timeout;
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * Expects the keys uuid, url, method, content_type, accept, timeout and headers, plus body for
     * POST; a missing key makes get return null and the next call throw a NullPointerException,
     * which this method does not catch.
     */
    public static HTTPRequestParameters factoryFromString(String jsonString){
        HTTPRequestParameters request = new HTTPRequestParameters();
        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
        JsonElement uuid = jsonObject.get("uuid");
        request.setUuid(uuid.getAsString());
        JsonElement url = jsonObject.get("url");
        request.setUrl(url.getAsString());
        JsonElement method = jsonObject.get("method");
        request.setMethod(method.getAsString());
        JsonElement contentType = jsonObject.get("content_type");
        request.setContentType(contentType.getAsString());
        JsonElement accept = jsonObject.get("accept");
        request.setAccept(accept.getAsString());
        JsonElement timeout = jsonObject.get("timeout");
        request.setTimeout(timeout.getAsInt());
        JsonElement headers = jsonObject.get("headers");
        // Headers arrive as a JSON object serialized into a string
        JsonObject headersObject = gson.fromJson(headers.getAsString(), JsonObject.class);
        Iterator<Map.Entry<String, JsonElement>> iterator = headersObject.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, JsonElement> entry = iterator.next();
            String key = entry.getKey();
            // Double quotes are stripped from every header value, so a"b becomes ab.
            String value = entry.getValue().getAsString().replace("\"","");
            request.addHeader(key,value);
        }
        // Added after the caller's headers, so a Content-Type or Accept key with the same exact
        // spelling from the JSON is replaced.
        request.addHeader("Content-Type",request.getContentType());
        request.addHeader("Accept",request.getAccept());
        String payload = "";
        // The comparison is case-sensitive, so "post" is handled like GET and gets no body.
        if (request.getMethod().equals(METHOD_POST)){
            JsonElement body = jsonObject.get("body");

            // These endpoints take the body as it is; the others take key=value pairs
            if (request.getUrl().contains("diagnostic") ||
                    request.getUrl().contains("rs485/read")       ||
                    request.getUrl().contains("rs485/write")){
                // The body text is parsed once more by Gson as a String and used whole.
                payload = gson.fromJson(body.getAsString(), String.class);
            }
            else{
                StringBuilder payloadBuilder = new StringBuilder();
                // Example: a body of {"a":"1","b":2} yields a=1&b=2, in Gson's entry order.
                JsonObject bodyObject = gson.fromJson(body.getAsString(), JsonObject.class);
                Iterator<Map.Entry<String, JsonElement>> bodyIterator = bodyObject.entrySet().iterator();
                while(bodyIterator.hasNext()){
                    Map.Entry<String, JsonElement> entry = bodyIterator.next();
                    String key = entry.getKey();
                    payloadBuilder.append(key);
                    payloadBuilder.append("=");
                    payloadBuilder.append(entry.getValue().getAsString().replace("\"",""));
                    payloadBuilder.append("&");
                }
                payload = payloadBuilder.toString();
                // Removes the trailing & left by the loop; an empty object gives an empty payload.
                if (payload.length()>0)
                    payload = payload.substring(0,payload.length() - 1);
            }
            request.setPayload(payload);
        }

        return request;
    }

    public static HTTPRequestParameters factory(String uuid,
                                                String url,
                                                String method,
                                                String contentType,
                                                String accept,
                                                int    timeout,
                                                HashMap<String,Object> headers,
                                                HashMap<String,Object> payload){
        // Defaults to stripping double quotes from payload values.
        return factory(uuid,url,method,contentType,accept,timeout,headers,payload,false);
    }

    // With payloadInJSON the values are kept as they are; otherwise double quotes are stripped
    public static HTTPRequestParameters factory(String uuid,
                                                String url,
                                                String method,
                                                String contentType,
                                                String accept,
                                                int    timeout,
                                                HashMap<String,Object> headers,
                                                HashMap<String,Object> payload,
                                                boolean payloadInJSON){
        HTTPRequestParameters parameters = new HTTPRequestParameters();
        parameters.setUuid(uuid);
        parameters.setUrl(url);
        parameters.setMethod(method);
        parameters.setContentType(contentType);
        parameters.setAccept(accept);
        parameters.setTimeout(timeout);

        // Both maps must be non-null; caller headers are copied before Content-Type and Accept are
        // set, so those two keys win on a clash.
        for (Map.Entry<String,Object> currentHeader : headers.entrySet()){
            parameters.addHeader(currentHeader.getKey(), currentHeader.getValue());
        }

        parameters.addHeader("Content-Type",parameters.getContentType());
        parameters.addHeader("Accept",parameters.getAccept());

        StringBuilder payloadString = new StringBuilder();

        // Example: a value of "x" with quotes gives a=x by default and a="x" with payloadInJSON;
        // HashMap iteration decides the order of the pairs.
        for (Map.Entry<String,Object> pair : payload.entrySet()) {
            if (payloadInJSON){
                payloadString.append(pair.getKey());
                payloadString.append("=");
                payloadString.append(pair.getValue().toString());
                payloadString.append("&");
            }
            else{
                payloadString.append(pair.getKey());
                payloadString.append("=");
                payloadString.append(pair.getValue().toString().replace("\"" , ""));
                payloadString.append("&");
            }
        }

        // Drops the final &; with an empty map the payload keeps its empty default.
        if (payloadString.length() > 0)
            parameters.setPayload(payloadString.substring(0, payloadString.length() - 1));

        return parameters;
    }

    @Override
    public String toString(){
        return "uuid=" + getUuid() +
                ", url=" + getUrl() +
                ", method=" + getMethod() +
                ", accept=" + getAccept() +
                ", contentType=" + getContentType() +
                ", timeout=" + getTimeout();
    }
}
