/*
 * Stand-in for the laws server: serves the sample laws of laws.json (beside this file) on the port
 * that the start gives it (the system property "laws.server.port", 8080 by default). The endpoints are those the app calls, from
 * remote_config_defaults (server_base "http://localhost:8080/", url_download "laws", url_ping "ping"):
 *   GET  /laws/{name}   the law's rows, each ayat encrypted (as VolleyInstallLaw decrypts); 404 if unknown
 *   GET  /laws/catalog  {"data": [[code, name, timestamp], ...]} (VolleyDownloadCatalog)
 *   GET  /ping          "0", the server can be reached (CheckConnection)
 *   POST /laws          form fields kitab and key: the law's rows, ayat in plain text (SyncLaw, SyncLaws)
 */
package lawsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LawsServer {
    private static HttpServer sServer;

    /** Starts serving on localhost at the port; does nothing if it already runs. */
    public static synchronized void start(int port) throws IOException {
        if (sServer != null) return;
        final Map<String, JsonObject> laws = load();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange, laws);
                } catch (GeneralSecurityException e) {
                    send(exchange, 500, "text/plain", e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void serve(HttpExchange exchange, Map<String, JsonObject> laws)
            throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.equals("/ping")) {
            send(exchange, 200, "text/plain", "0");
        } else if (method.equals("GET") && path.equals("/laws/catalog")) {
            JsonArray data = new JsonArray();
            for (JsonObject law : laws.values()) {
                JsonArray row = new JsonArray();
                row.add(law.get("code").getAsString());
                row.add(law.get("name").getAsString());
                row.add(law.get("timestamp").getAsString());
                data.add(row);
            }
            JsonObject catalog = new JsonObject();
            catalog.add("data", data);
            send(exchange, 200, "application/json", catalog.toString());
        } else if (method.equals("GET") && path.startsWith("/laws/")) {
            sendLaw(exchange, laws.get(path.substring("/laws/".length())), true);
        } else if (method.equals("POST") && path.equals("/laws")) {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
                }
            }
            if (form.get("kitab") == null || form.get("key") == null) {
                send(exchange, 400, "text/plain", "1");
            } else {
                sendLaw(exchange, laws.get(form.get("kitab")), false);
            }
        } else {
            send(exchange, 404, "text/plain", "not found: " + method + " " + path);
        }
    }

    /**
     * {"meta": {..., "iv"}, "data": [[id, kitab, buku, bab, bagian, paragraf, pasal, ayat,
     * penjelasan], ...]}. Encrypted, each ayat is base64 of 16 bytes followed by the AES/CBC/NoPadding
     * encryption of its UTF-8 text padded with spaces to a multiple of 16, with the SHA-256 of the
     * law's name as key and the meta iv.
     */
    private static void sendLaw(HttpExchange exchange, JsonObject law, boolean encrypted)
            throws IOException, GeneralSecurityException {
        if (law == null) {
            send(exchange, 404, "text/plain", "unknown law");
            return;
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(law.get("name").getAsString().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        JsonArray data = new JsonArray();
        for (JsonElement element : law.getAsJsonArray("rows")) {
            JsonArray row = element.getAsJsonArray().deepCopy();
            String ayat = row.get(7).getAsString();
            if (encrypted && !ayat.isEmpty()) {
                byte[] text = ayat.getBytes(StandardCharsets.UTF_8);
                byte[] padded = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
                Arrays.fill(padded, text.length, padded.length, (byte) ' ');
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] sealed = Arrays.copyOf(iv, 16 + padded.length);
                System.arraycopy(cipher.doFinal(padded), 0, sealed, 16, padded.length);
                row.set(7, new JsonPrimitive(Base64.getEncoder().encodeToString(sealed)));
            }
            data.add(row);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("message", "OK");
        meta.addProperty("total", data.size());
        meta.addProperty("status", 200);
        meta.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        JsonObject response = new JsonObject();
        response.add("meta", meta);
        response.add("data", data);
        send(exchange, 200, "application/json", response.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The laws of the data file, by name, in the file's order. */
    private static Map<String, JsonObject> load() throws IOException {
        InputStream in = LawsServer.class.getResourceAsStream("laws.json");
        if (in == null) throw new IOException("laws.json not found beside " + LawsServer.class.getName());
        Map<String, JsonObject> laws = new LinkedHashMap<>();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (JsonElement law : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("laws")) {
                laws.put(law.getAsJsonObject().get("name").getAsString(), law.getAsJsonObject());
            }
        }
        return laws;
    }
}
