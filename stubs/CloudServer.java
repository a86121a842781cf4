/*
 * Stand-in for the cloud open platform, which can't be had here: plain JDK, no canned answers.
 * It checks each form POST's sign as ParamsMerge makes it, answers a device's protocol from
 * stubs/devices.properties (device code = product id), derives a module's bind configuration,
 * and stores uploaded log files under a folder, one sub-folder per mqtt-clientid.
 * Start it alone with: java stubs/CloudServer.java [port] [upload folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class CloudServer {

    /** The secret the sign is checked with: ParamsMerge.APP_SECRET's default. */
    public static String appSecret = "YOUR_APP_SECRET";

    private final HttpServer server;
    private final File uploadFolder;
    private final Properties devices = new Properties();

    public CloudServer(int port, File uploadFolder) throws IOException {
        this.uploadFolder = uploadFolder;
        try (InputStream in = new FileInputStream("stubs/devices.properties")) {
            devices.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/open/protocol/get", exchange -> form(exchange, true));
        server.createContext("/v1/open/module/bindConfig", exchange -> form(exchange, false));
        server.createContext("/v1/open/log/upload", this::upload);
        server.start();
    }

    /** The base URL to point AppInfo.host at. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void form(HttpExchange exchange, boolean protocol) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String sign = params.remove("sign");
        StringBuilder signed = new StringBuilder("POSThttps://")
                .append(exchange.getRequestHeaders().getFirst("Host")).append(exchange.getRequestURI().getRawPath());
        params.forEach((k, v) -> signed.append(k).append('=').append(v).append('&'));
        String deviceCode = params.get("deviceCode");
        String productId = devices.getProperty(String.valueOf(deviceCode));
        if (!md5(signed + appSecret).equals(sign)) {
            answer(exchange, 1001, "wrong sign", "null");
        } else if (protocol && productId == null) {
            answer(exchange, 1002, "unknown device code", "null");
        } else if (protocol) {
            answer(exchange, 0, "ok", "{\"list\":[{\"productId\":" + productId + "}]}");
        } else {
            InetSocketAddress self = server.getAddress();
            answer(exchange, 0, "ok", "{\"host\":\"" + self.getHostString() + "\",\"port\":" + self.getPort()
                    + ",\"deviceKey\":\"" + md5(params.get("mac") + ":" + deviceCode) + "\"}");
        }
    }

    /** Stores each file part of a multipart body under uploadFolder/mqtt-clientid/. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        File folder = new File(uploadFolder, String.valueOf(exchange.getRequestHeaders().getFirst("mqtt-clientid")));
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headersEnd >= 0 && name >= 0 && name < headersEnd) {
                String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
                folder.mkdirs();
                // the content ends with the CRLF that comes before the next boundary
                Files.write(new File(folder, fileName).toPath(),
                        part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        answer(exchange, 0, "ok", "null");
    }

    private static void answer(HttpExchange exchange, int code, String msg, String data) throws IOException {
        byte[] json = ("{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer server = new CloudServer(port, new File(args.length > 1 ? args[1] : "target/uploads"));
        System.out.println("stand-in cloud server on " + server.host());
    }
}
