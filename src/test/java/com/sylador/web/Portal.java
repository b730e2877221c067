/*
 * Boots one shared instance of the web application for the whole test JVM and gives tests browsers
 * to drive it. start configures it through system properties and stores the base address; later
 * calls return that address. The properties name a temporary SQLite file for both data and
 * sessions, free HTTP and HTTPS ports, and a freshly made keystore, and start then migrates and
 * constructs WebApp. admin and newUser sign in through the login form. otherOrganization writes
 * its account with the program's own SQL helpers, and refusing makes the database reject one kind
 * of write while a callback runs. Each Browser keeps its own cookies and the CSRF token of the
 * last page it read, and sends that token with every later request.
 */
package com.sylador.web;

import com.sylador.web.user.UserService;
import com.sylador.web.util.SqlUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the real program once for all tests, on a temporary SQLite file and a free port, and
 * drives it over HTTP as a browser would.
 */
public class Portal {

    public static final String ADMIN_EMAIL = "admin@example.com";
    public static final String ADMIN_PASSWORD = "admin-password";
    public static final String PORTAL_PASSWORD = "gateway-password";
    public static final String KEYSTORE_PASSWORD = "keystore-password";

    /**
     * Null until start has run; the address of the running program, which Browser.request puts
     * before every relative path.
     */
    private static String base;

    /**
     * Synchronized so that concurrent callers still start a single program; once base is set,
     * every call returns it at once.
     */
    public static synchronized String start() {
        if (base == null) {
            // The sockets only find two free port numbers and are closed when the try ends, before
            // the program binds those ports.
            try (ServerSocket socket = new ServerSocket(0); ServerSocket sslSocket = new ServerSocket(0)) {
                Path db = Files.createTempFile("portal", ".db");
                String url = "jdbc:sqlite:" + db;
                System.setProperty("db.url", url);
                // Sessions are stored in the same file as the data.
                System.setProperty("db.session.url", url);
                System.setProperty("web.port", String.valueOf(socket.getLocalPort()));
                Path keystore = Files.createTempDirectory("portal").resolve("keystore.p12");
                makeKeystore(keystore, "CN=localhost, O=First");
                System.setProperty("web.ssl.keystorepath", keystore.toString());
                System.setProperty("web.ssl.keystorepassword", KEYSTORE_PASSWORD);
                System.setProperty("web.ssl.port", String.valueOf(sslSocket.getLocalPort()));
                base = "http://localhost:" + socket.getLocalPort();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Runs after the try, so every property above is already set.
            WebApp.migrate();
            new WebApp();
        }
        return base;
    }

    public static Browser admin() {
        Browser admin = new Browser();
        admin.signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
        return admin;
    }

    /**
     * An account of the admin's organization, made through the admin's form, and a browser signed
     * in with it.
     */
    public static Browser newUser(String email, String password, String role) {
        Browser admin = admin();
        // Loading /hub stores a fresh CSRF token, which postJson then sends in the X-CSRF-TOKEN
        // header.
        admin.state("/hub");
        String body = new JSONObject().put("name", "Test user").put("email", email).put("password", password)
                .put("passwordConfirmation", password).put("role", role).toString();
        // Only 201 counts as success; any other status ends the calling test.
        if (admin.postJson("/admin/user_create", body).statusCode() != 201) {
            throw new AssertionError("could not create " + email);
        }
        Browser user = new Browser();
        user.signIn(email, password);
        return user;
    }

    /**
     * The admin of an organization of its own, made as sign-up makes one, and a browser signed in
     * with it.
     */
    public static Browser otherOrganization(String email) {
        start();
        // Calls the program's sign-up helper directly, so no reCAPTCHA token is needed, and marks
        // the new account's email as checked.
        try (Connection connection = SqlUtils.getDbConnection()) {
            UserService.setEmailChecked(connection, SqlUtils.createSignUpUser(connection, "Other organization", email, "password1", "role_admin"));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Browser other = new Browser();
        other.signIn(email, "password1");
        return other;
    }

    /**
     * Runs the body while the database refuses one kind of write (such as "INSERT ON apis"), as it
     * does on a broken constraint or a lost connection.
     */
    public static void refusing(String write, Runnable body) {
        start();
        // The write text is pasted into the SQL, so refusing("INSERT ON users", ...) creates
        // "BEFORE INSERT ON users". There is one trigger named refuse, so these calls can't nest.
        // The finally drops it even when the body's assertion fails, so later tests write
        // normally.
        sql("CREATE TRIGGER refuse BEFORE " + write + " BEGIN SELECT RAISE(ABORT, 'refused'); END");
        try {
            body.run();
        } finally {
            sql("DROP TRIGGER refuse");
        }
    }

    private static void sql(String statement) {
        // A new connection for each statement, closed right after it.
        try (Connection connection = SqlUtils.getDbConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A keystore with a new self-signed certificate for localhost, made by keytool.
     */
    public static void makeKeystore(Path file, String subject) throws IOException, InterruptedException {
        // Uses the keytool of the JVM that runs the tests, so no PATH lookup is involved.
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        // Valid for 30 days, with localhost as a subject alternative name so TLS host checks on
        // localhost pass.
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", subject, "-ext", "SAN=dns:localhost", "-keystore", file.toString(), "-storetype", "PKCS12",
                "-storepass", KEYSTORE_PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Output is discarded, so a failure shows only as a nonzero exit.
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    /**
     * The first item of a JSON list with that name, or null.
     */
    public static JSONObject named(String list, String name) {
        for (Object item : new JSONArray(list)) {
            // Each item must be a JSON object with a string name, otherwise the cast or getString
            // throws.
            if (name.equals(((JSONObject) item).getString("name"))) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    /**
     * A JSON call's refusal: 200 with an error.
     */
    public static boolean refused(HttpResponse<String> response) {
        // The program reports these refusals as 200 with an error key, not as a 4xx status; a 200
        // body that is not a JSON object throws here.
        return response.statusCode() == 200 && new JSONObject(response.body()).has("error");
    }

    public static String location(HttpResponse<String> response) {
        // Gives an empty string when there is no Location header, so assertions compare strings
        // and never meet null.
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * A browser: one cookie jar, no redirects followed.
     */
    public static class Browser {

        /**
         * No redirect policy is set, and HttpClient's default never follows redirects, so each 302
         * reaches the caller; the CookieManager keeps this browser's session apart from every
         * other browser's.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Null until a page with _csrf is read; each later state call replaces it.
         */
        private String csrf;

        public Browser() {
            start();
        }

        /**
         * The state that a rendered page hands its view; its _csrf is kept for the next calls.
         */
        public JSONObject state(String path) {
            return state(get(path));
        }

        public JSONObject state(HttpResponse<String> page) {
            // The page hands its view a URL-encoded JSON string inside decodeURIComponent('...');
            // only the first such call is read.
            Matcher m = Pattern.compile("decodeURIComponent\\('([^']*)'\\)").matcher(page.body());
            if (!m.find()) {
                throw new AssertionError("no view state at " + page.uri());
            }
            // decodeURIComponent keeps a plus sign, but URLDecoder turns it into a space, so each
            // + becomes %2B first; "a+b" then decodes to "a+b", not "a b".
            JSONObject state = new JSONObject(URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8)).getJSONObject("state");
            // A page without _csrf clears the token, so later requests go without one.
            csrf = state.optString("_csrf", null);
            return state;
        }

        public HttpResponse<String> get(String path) {
            return send(request(path).GET());
        }

        public HttpResponse<String> delete(String path) {
            return send(request(path).DELETE());
        }

        /**
         * A form post carrying the _csrf of the last page read.
         */
        public HttpResponse<String> post(String path, Map<String, String> form) {
            // Only the values are URL-encoded; keys are sent as given.
            String body = form.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            if (csrf != null) {
                // The token goes in the form body here and also in the header that request adds.
                body += (body.isEmpty() ? "" : "&") + "_csrf=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8);
            }
            return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        public HttpResponse<String> postJson(String path, String json) {
            return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
        }

        public void signIn(String email, String password) {
            state("/login");
            HttpResponse<String> response = post("/login", Map.of("email", email, "password", password));
            // A good sign-in answers 302; any other status, such as 200 with the form shown again,
            // counts as failure.
            if (response.statusCode() != 302) {
                throw new AssertionError("sign-in failed for " + email);
            }
        }

        private HttpRequest.Builder request(String path) {
            // Full addresses, such as the provider's authorize page, are used as they are;
            // anything else is taken as relative to base.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path));
            return csrf == null ? builder : builder.header("X-CSRF-TOKEN", csrf);
        }

        private HttpResponse<String> send(HttpRequest.Builder request) {
            try {
                return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                // An interrupt becomes unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
