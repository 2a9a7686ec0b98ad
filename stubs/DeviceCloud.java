/*
 * Stand-in for the maker's ESP8266 boards and its cloud API, which can't be had here.
 * Run: java stubs/DeviceCloud.java wifi=SSID:PASSWORD cloud=HOST:PORT board=HOST:PORT,UID,SERIAL,NAME,TYPE,FIRMWARE ...
 * (TYPE "-" leaves deviceType out of the status.) Each board serves api/v/1/status, its setup resource and
 * network/set: v1 with a form body and plain credentials before firmware 1.0.38, v2 with a JSON body and
 * credentials as comma-separated char codes from 1.0.38. A board given the credentials of the Wi-Fi network
 * above joins it and is online for the cloud, which answers api/v/1/connection and api/v/1/waitfordevice
 * for the board named by the X-UID and X-serial headers, and keeps push registrations POSTed to api/v/1/push.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceCloud {

    static final List<Board> boards = new CopyOnWriteArrayList<>();
    static final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    static String ssid = "", password = "";

    static class Board {
        String uid, type, firmware;
        Map<String, String> setup = new LinkedHashMap<>();
        volatile boolean online;

        boolean newFirmware() {
            String[] parts = firmware.split("\\.");
            int[] reference = {1, 0, 38};
            for (int i = 0; i < 3; i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                if (part != reference[i]) return part > reference[i];
            }
            return true;
        }

        void handle(HttpExchange exchange, String path, String body) throws IOException {
            String version = newFirmware() ? "2" : "1";
            if (path.equals("/api/v/1/status")) {
                answer(exchange, 200, "{\"success\":true,\"UID\":" + json(uid) + ",\"sw\":{\"V\":" + json(firmware) + "},"
                        + (type.equals("-") ? "" : "\"deviceType\":" + json(type) + ",") + "\"setup\":" + json(setup) + "}");
            } else if (path.equals("/api/v/" + version + "/network/set")) {
                Map<String, String> credentials = version.equals("2") ? fromCharCodes(body) : form(body);
                online = ssid.equals(credentials.get("essid")) && password.equals(credentials.get("pwd"));
                answer(exchange, 200, "{\"success\":" + online + "}");
            } else if (path.matches("/api/v/[12]/setup")) {
                setup.putAll(form(body));
                answer(exchange, 200, "{\"success\":true,\"setup\":" + json(setup) + "}");
            } else {
                answer(exchange, 404, "{\"success\":false}");
            }
        }
    }

    // A flat JSON object of string values, each comma-separated char codes, decoded to text
    static Map<String, String> fromCharCodes(String body) {
        Map<String, String> decoded = new LinkedHashMap<>();
        Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([0-9,\\s-]*)\"").matcher(body);
        while (field.find()) {
            StringBuilder text = new StringBuilder();
            for (String code : field.group(2).split(","))
                if (!code.isBlank()) text.append((char) Integer.parseInt(code.trim()));
            decoded.put(field.group(1), text.toString());
        }
        return decoded;
    }

    static String json(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return quoted.append('"').toString();
    }

    static String json(Map<String, String> fields) {
        StringBuilder object = new StringBuilder();
        fields.forEach((key, value) -> object.append(object.length() == 0 ? "{" : ",").append(json(key)).append(":").append(json(value)));
        return object.length() == 0 ? "{}" : object.append("}").toString();
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void cloud(HttpExchange exchange, String path, String body) throws IOException {
        String uid = exchange.getRequestHeaders().getFirst("X-UID");
        String serial = exchange.getRequestHeaders().getFirst("X-serial");
        if (path.equals("/api/v/1/connection") || path.equals("/api/v/1/waitfordevice")) {
            boolean online = boards.stream().anyMatch(b -> b.online && b.uid.equals(uid) && b.setup.get("serial").equals(serial));
            answer(exchange, 200, "{\"success\":" + online + "}");
        } else if (path.equals("/api/v/1/push") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> registration = form(body);
            synchronized (registrations) {
                registrations.put(registration.get("phone_id"), registration);
            }
            answer(exchange, 200, "{\"success\":true,\"registration\":" + json(registration) + "}");
        } else {
            answer(exchange, 404, "{\"success\":false}");
        }
    }

    interface Handler {
        void handle(HttpExchange exchange, String path, String body) throws IOException;
    }

    static void serve(String address, Handler handler) throws IOException {
        String[] hostPort = address.split(":");
        HttpServer server = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(address + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            try {
                handler.handle(exchange, exchange.getRequestURI().getPath(), body);
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"success\":false,\"error\":" + json(String.valueOf(e)) + "}");
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("wifi=")) {
                ssid = value.substring(0, value.indexOf(':'));
                password = value.substring(value.indexOf(':') + 1);
            } else if (arg.startsWith("cloud=")) {
                serve(value, DeviceCloud::cloud);
            } else if (arg.startsWith("board=")) {
                String[] fields = value.split(",", -1);
                Board board = new Board();
                board.uid = fields[1];
                board.setup.put("serial", fields[2]);
                board.setup.put("name", fields[3]);
                board.type = fields[4];
                board.firmware = fields[5];
                boards.add(board);
                serve(fields[0], board::handle);
            }
        }
        System.out.println("ready");
    }
}
