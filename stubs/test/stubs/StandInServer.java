// Stand-in for the servers that can't be had here: Firestore's REST document API (GET of a stored
// document) and the login service (a sign-in service: a form POST checked against accounts.json).
// Settings: standin.port (default 8089), standin.data, the data folder (default stubs/data), and
// standin.loginDown=true, which leaves the login service out (its path answers 404).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StandInServer {
    public static final int PORT = Integer.getInteger("standin.port", 8089);

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/v1/", StandInServer::document);
        if (!Boolean.getBoolean("standin.loginDown")) {
            server.createContext("/login", StandInServer::login);
        }
        server.start();
        // the app's Firestore address is a setting: point it at this stand-in
        System.setProperty("firestore.url", "http://127.0.0.1:" + PORT);
        return server;
    }

    static Path data() {
        return Paths.get(System.getProperty("standin.data", "stubs/data"));
    }

    /** GET /v1/{document path}: the stored document, kept at data/{document path}.json. */
    static void document(HttpExchange exchange) throws IOException {
        // Unlike Firestore, which serves documents under its own project path scheme and answers
        // with their fields, any path and any method here gets the file's text as it is stored.
        Path file = data().resolve(exchange.getRequestURI().getPath().substring(4) + ".json");
        if (Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readString(file));
        } else {
            // Google API errors also carry a message field; this body holds only code and status.
            answer(exchange, 404, "{\"error\":{\"code\":404,\"status\":\"NOT_FOUND\"}}");
        }
    }

    /** POST /login with the form fields username and pass. */
    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            JSONObject account = new JSONObject(Files.readString(data().resolve("accounts.json"))).optJSONObject(String.valueOf(form.get("username")));
            JSONObject reply = new JSONObject();
            if (account != null && account.getString("password").equals(form.get("pass"))) {
                reply.put("response_code", "1");
                for (String key : new String[] {"server_ip", "server_ip_du", "expire_in_days", "ip_bundle"}) {
                    reply.put(key, account.get(key));
                }
            } else {
                reply.put("response_code", "0").put("message", "Invalid user name or password");
            }
            answer(exchange, 200, reply.toString());
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
