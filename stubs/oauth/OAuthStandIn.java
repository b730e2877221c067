/*
 * Stand-in for GitHub's and Google's OAuth sign-in, for running the portal where they can't be
 * reached. Not their code: it answers, over HTTPS on 127.0.0.1, the calls that scribejava's
 * GitHubApi and GoogleApi20 and the portal's GithubService and GoogleService make, for the host
 * names that stubs/oauth/hosts maps to 127.0.0.1:
 *
 *   github.com/login/oauth/authorize, accounts.google.com/o/oauth2/v2/auth
 *       the sign-in page: it asks who signs in (user_id, user_name, user_email; or take them as
 *       query parameters) and sends the browser back to redirect_uri with a new code and the state
 *   github.com/login/oauth/access_token, oauth2.googleapis.com/token
 *       a code it issued, once, for the same client and redirect_uri, for an access token
 *   api.github.com/user and /user/emails, openidconnect.googleapis.com/v1/userinfo
 *       the user that the bearer token belongs to
 *
 * Start it with stubs/oauth/stand-in.sh, which makes its certificate.
 *   java stubs/oauth/OAuthStandIn.java <keystore.p12> <password> [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OAuthStandIn {

    private record User(String id, String name, String email) {
    }

    private record Grant(String clientId, String redirectUri, User user) {
    }

    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", OAuthStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Sign-in stand-in on https://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String route = host + exchange.getRequestURI().getPath();
        switch (route) {
            case "github.com/login/oauth/authorize", "accounts.google.com/o/oauth2/v2/auth" -> authorize(exchange);
            case "github.com/login/oauth/access_token" -> token(exchange, false);
            case "oauth2.googleapis.com/token" -> token(exchange, true);
            case "api.github.com/user" -> user(exchange, user -> "{\"id\": " + (user.id().matches("\\d+") ? user.id() : json(user.id())) + ", \"login\": " + json(user.name())
                    + ", \"name\": " + json(user.name()) + ", \"email\": null}");
            // Always one primary, verified address, whereas GitHub lists every address of the
            // account with its real verified flag.
            case "api.github.com/user/emails" -> user(exchange, user -> "[{\"email\": " + json(user.email()) + ", \"primary\": true, \"verified\": true}]");
            // email_verified is fixed at true here, while Google reports the account's real state.
            case "openidconnect.googleapis.com/v1/userinfo" -> user(exchange, user -> "{\"sub\": " + json(user.id()) + ", \"name\": " + json(user.name())
                    + ", \"email\": " + json(user.email()) + ", \"email_verified\": true}");
            default -> send(exchange, 404, "text/plain", "not found: " + route);
        }
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        // Unlike GitHub and Google, no one authenticates here: any id, name and email in the query
        // are accepted and a code is issued for them.
        if (query.get("user_id") == null || query.get("user_id").isEmpty()) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign-in stand-in</h1><form method=\"get\">");
            query.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"").append(html(name)).append("\" value=\"").append(html(value)).append("\">"));
            page.append("<p><label>Id <input name=\"user_id\" required></label></p>")
                    .append("<p><label>Name <input name=\"user_name\" required></label></p>")
                    .append("<p><label>Email <input name=\"user_email\" type=\"email\" required></label></p>")
                    .append("<button type=\"submit\">Sign in</button></form></body></html>");
            send(exchange, 200, "text/html", page.toString());
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(query.get("client_id"), query.get("redirect_uri"),
                new User(query.get("user_id"), query.get("user_name"), query.get("user_email"))));
        String redirect = query.get("redirect_uri") + (query.get("redirect_uri").contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", redirect);
        send(exchange, 302, "text/plain", "");
    }

    private static void token(HttpExchange exchange, boolean json) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String clientId = body.get("client_id");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            clientId = URLDecoder.decode(credentials.split(":", 2)[0], StandardCharsets.UTF_8);
        }
        Grant grant = codes.remove(body.getOrDefault("code", ""));
        // Only the client id and redirect_uri are compared; the client secret is never checked,
        // whereas the real token endpoints reject a wrong one.
        if (grant == null || !grant.clientId().equals(clientId) || !grant.redirectUri().equals(body.get("redirect_uri"))) {
            send(exchange, 400, json ? "application/json" : "application/x-www-form-urlencoded",
                    json ? "{\"error\": \"invalid_grant\"}" : "error=bad_verification_code");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, grant.user());
        if (json) {
            // expires_in is a fixed 3599, but tokens here never expire and are kept until the
            // process stops.
            send(exchange, 200, "application/json", "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\", \"expires_in\": 3599, \"scope\": \"email profile\"}");
        } else {
            send(exchange, 200, "application/x-www-form-urlencoded", "access_token=" + token + "&scope=user%3Aemail&token_type=bearer");
        }
    }

    private static void user(HttpExchange exchange, java.util.function.Function<User, String> answer) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        User user = authorization == null ? null : tokens.get(authorization.replaceFirst("(?i)^Bearer ", ""));
        if (user == null) {
            send(exchange, 401, "application/json", "{\"message\": \"Bad credentials\"}");
        } else {
            send(exchange, 200, "application/json", answer.apply(user));
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
