/*
 * Stand-in for Google's reCAPTCHA v3, for running the portal where Google can't be reached.
 * It plays the siteverify service that the portal's RecaptchaVerifier posts to (the setting
 * recaptcha.verify.url), and hands out the tokens that Google's script would give a browser.
 * Written here from the portal's caller and Google's documented answer; not Google's code.
 *
 *   java stubs/recaptcha/RecaptchaStandIn.java [port] [secret]      (8090, recaptcha-secret-key)
 *
 *   GET  /token?action=register[&score=0.9]   a new token for that action, as plain text
 *   POST /recaptcha/api/siteverify            form secret=…&response=<token>
 *        {"success": true, "action": "register", "score": 0.9, "challenge_ts": …, "hostname": …}
 *        {"success": false, "error-codes": ["invalid-input-secret", …]}
 * A token answers once; the same token again gets "timeout-or-duplicate".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class RecaptchaStandIn {

    private record Issued(String action, String score) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String secret = args.length > 1 ? args[1] : "recaptcha-secret-key";
        Map<String, Issued> issued = new ConcurrentHashMap<>();
        Set<String> used = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = UUID.randomUUID().toString();
            issued.put(token, new Issued(query.getOrDefault("action", "homepage"), query.getOrDefault("score", "0.9")));
            send(exchange, "text/plain", token);
        });
        server.createContext("/recaptcha/api/siteverify", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String givenSecret = form.getOrDefault("secret", "");
            String token = form.getOrDefault("response", "");
            List<String> errors = new ArrayList<>();
            if (givenSecret.isEmpty()) {
                errors.add("missing-input-secret");
            } else if (!givenSecret.equals(secret)) {
                errors.add("invalid-input-secret");
            }
            if (token.isEmpty()) {
                errors.add("missing-input-response");
            } else if (used.contains(token)) {
                errors.add("timeout-or-duplicate");
            } else if (!issued.containsKey(token)) {
                errors.add("invalid-input-response");
            }
            if (!errors.isEmpty()) {
                send(exchange, "application/json", "{\"success\": false, \"error-codes\": [\"" + String.join("\", \"", errors) + "\"]}");
                return;
            }
            Issued answer = issued.remove(token);
            used.add(token);
            send(exchange, "application/json", "{\"success\": true, \"challenge_ts\": \"" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
                    + "\", \"hostname\": \"localhost\", \"score\": " + answer.score() + ", \"action\": \"" + answer.action() + "\"}");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("reCAPTCHA stand-in on http://localhost:" + port);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
