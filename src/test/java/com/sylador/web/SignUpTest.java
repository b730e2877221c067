/*
 * Tests self-service sign-up, email verification and password reset against the shared program. A
 * GreenMail SMTP server catches the outgoing mail, and a separate JVM answers the reCAPTCHA
 * checks. Setup points the program at both through system properties and waits until that JVM
 * hands out tokens; every form post then fetches a fresh token for its action. Each test checks
 * refusals first: a bad token, a taken address, a short name, mismatched passwords and a database
 * that rejects the write. It then checks the success path, reading tokens out of the mail
 * received. Settings changed inside a test are put back in finally blocks, and teardown clears the
 * rest.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sylador.web.util.SqlUtils;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-up and password reset against the reCAPTCHA stand-in in stubs/ and a GreenMail server.
 */
class SignUpTest {

    private static GreenMail mail;
    private static Process recaptcha;
    private static String recaptchaUrl;

    @BeforeAll
    static void startMailAndRecaptcha() throws Exception {
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("smtp.host", "127.0.0.1");
        System.setProperty("smtp.port", String.valueOf(mail.getSmtp().getPort()));

        int port = freePort();
        // Runs the reCAPTCHA source file with the same java binary as this JVM, falling back to
        // java on the PATH, with the port and secret key as arguments.
        String java = ProcessHandle.current().info().command().orElse("java");
        recaptcha = new ProcessBuilder(java, "stubs/recaptcha/RecaptchaStandIn.java", String.valueOf(port), "recaptcha-secret-key").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        recaptchaUrl = "http://localhost:" + port;
        System.setProperty("recaptcha.verify.url", recaptchaUrl + "/recaptcha/api/siteverify");
        // Up to 100 tries at 200 ms; recaptchaToken gives null until the process answers.
        for (int i = 0; i < 100 && recaptchaToken("register") == null; i++) {
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() {
        // Only the SMTP and reCAPTCHA settings are cleared; the shared program and its database
        // stay for other test classes.
        mail.stop();
        recaptcha.destroy();
        System.clearProperty("smtp.host");
        System.clearProperty("smtp.port");
        System.clearProperty("recaptcha.verify.url");
    }

    @Test
    void signUpCreatesAnAccountInItsOwnOrganization() {
        Portal.Browser browser = new Portal.Browser();
        // Kept to check that refused pages carry the same site key again.
        String siteKey = browser.state("/register").getString("recaptchaSiteKey");
        // A token the reCAPTCHA process did not issue is rejected with 403.
        assertEquals(403, browser.post("/register", signUp("Sign Up Person", "signup@example.com", "secret1", "secret1", "not-a-token")).statusCode());
        // Each refusal returns the form state with a message for the field at fault; every post
        // fetches a new token.
        assertEquals("The email is already registered.", refused(browser, signUp("Sign Up Person", Portal.ADMIN_EMAIL, "secret1", "secret1", recaptchaToken("register"))).getString("error_email_message"));
        // A five-letter name is refused.
        assertTrue(refused(browser, signUp("Short", "signup@example.com", "secret1", "secret1", recaptchaToken("register"))).has("error_name_message"));
        JSONObject mismatch = refused(browser, signUp("Sign Up Person", "signup@example.com", "secret1", "secret2", recaptchaToken("register")));
        assertTrue(mismatch.has("error_password_message"));
        assertEquals(siteKey, mismatch.getString("recaptchaSiteKey"));
        // While inserts into users abort, a valid form gets a general message in the email field
        // instead of an error status.
        Portal.refusing("INSERT ON users", () -> assertEquals("The account could not be created.",
                refused(browser, signUp("Sign Up Person", "signup@example.com", "secret1", "secret1", recaptchaToken("register"))).getString("error_email_message")));

        assertEquals("/apis", Portal.location(browser.post("/register", signUp("Sign Up Person", "signup@example.com", "secret1", "secret1", recaptchaToken("register")))));
        JSONArray users = new JSONArray(browser.get("/admin/user_get").body());
        // The new admin sees exactly one user, itself, so it is not in the admin's organization.
        assertEquals(1, users.length());
        assertEquals("role_admin", users.getJSONObject(0).getString("role"));
        assertEquals("others", new JSONArray(browser.get("/admin/categories/get").body()).getJSONObject(0).getString("name"));
        // Sign-up also seeds a default category and a default cluster secret.
        assertEquals("Default secret", new JSONArray(browser.get("/admin/cluster/secrets/all").body()).getJSONObject(0).getString("name"));
    }

    @Test
    void theMailedLinkVerifiesTheEmailAddress() throws Exception {
        // Cleared in finally, so later tests run with the setting absent.
        System.setProperty("email.verification", "true");
        try {
            Portal.Browser browser = new Portal.Browser();
            browser.state("/register");
            browser.post("/register", signUp("Verify Person", "verify@example.com", "secret1", "secret1", recaptchaToken("register")));
            // Until the address is checked, the new account is sent from /apis to
            // /email_verification.
            assertEquals("/email_verification", Portal.location(browser.get("/apis")));

            browser.state("/email_verification");
            // Posting with an empty form keeps the browser on the same page; mailedToken then
            // waits for two received messages and uses the last token for this address.
            assertEquals("/email_verification", Portal.location(browser.post("/email_verification", Map.of())));
            String token = mailedToken("verify@example.com", 2);

            assertEquals("/apis", Portal.location(browser.get("/email_verification?token=" + token)));
            assertEquals(200, browser.get("/apis").statusCode());
        } finally {
            System.clearProperty("email.verification");
        }
    }

    @Test
    void theMailedLinkResetsThePasswordWhileItIsFresh() throws Exception {
        // The account to reset is made through the admin's form.
        Portal.newUser("reset@example.com", "old-password", "role_internal");
        Portal.Browser browser = new Portal.Browser();
        String siteKey = browser.state("/password_reset").getString("recaptchaSiteKey");
        // The state is read from the post's own response, which must carry the site key again.
        JSONObject unknown = browser.state(browser.post("/password_reset", Map.of("email", "nobody@example.com", "recaptchaToken", recaptchaToken("password_reset"))));
        assertEquals("Email address not registered.", unknown.getString("error_email_message"));
        assertEquals(siteKey, unknown.getString("recaptchaSiteKey"));
        // Points SMTP at a port that was just free, so sending fails; finally restores the
        // GreenMail port before the next post.
        System.setProperty("smtp.port", String.valueOf(freePort()));
        try {
            JSONObject notSent = browser.state(browser.post("/password_reset", Map.of("email", "reset@example.com", "recaptchaToken", recaptchaToken("password_reset"))));
            // A failed send shows an error and leaves out passwordResetSent.
            assertFalse(notSent.has("passwordResetSent"));
            assertEquals("The reset email could not be sent.", notSent.getString("error_email_message"));
        } finally {
            System.setProperty("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        }
        assertTrue(browser.state(browser.post("/password_reset", Map.of("email", "reset@example.com", "recaptchaToken", recaptchaToken("password_reset")))).getBoolean("passwordResetSent"));
        // Only the third post reached GreenMail, so its message holds the token.
        String token = mailedToken("reset@example.com", 1);

        JSONObject form = browser.state("/password_reset_action?token=" + token);
        assertEquals("reset@example.com", form.getString("email"));
        // A five-character password is refused.
        JSONObject shortOne = browser.state(browser.post("/password_reset_action", Map.of("token", token, "password", "12345", "password_confirmation", "12345")));
        assertTrue(shortOne.has("error_password_message"));
        // While password updates abort, the form shows a message; the same token still works in
        // the next post.
        Portal.refusing("UPDATE OF password ON users", () -> assertEquals("The password could not be changed.", browser.state(browser.post("/password_reset_action",
                Map.of("token", token, "password", "new-password", "password_confirmation", "new-password"))).getString("error_password_message")));
        // Success renders a page with a password-reset-success element rather than redirecting.
        assertTrue(browser.post("/password_reset_action", Map.of("token", token, "password", "new-password", "password_confirmation", "new-password")).body().contains("<password-reset-success>"));
        new Portal.Browser().signIn("reset@example.com", "new-password");

        try (Connection connection = SqlUtils.getDbConnection();
             PreparedStatement age = connection.prepareStatement("UPDATE password_resets SET created_at = ? WHERE token = ?")) {
            // Sets created_at to 301 seconds ago, one second past five minutes, as UTC text with
            // milliseconds; the same token must then get the failed page.
            age.setString(1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC).format(Instant.now().minusSeconds(301)));
            age.setString(2, token);
            age.executeUpdate();
        }
        assertTrue(browser.get("/password_reset_action?token=" + token).body().contains("<password-reset-failed>"));
    }

    private static Map<String, String> signUp(String name, String email, String password, String confirmation, String token) {
        // The token is added separately into a HashMap because it may be null, which Map.of
        // refuses.
        Map<String, String> form = new HashMap<>(Map.of("name", name, "email", email, "password", password, "password_confirmation", confirmation));
        form.put("recaptchaToken", token);
        return form;
    }

    private static JSONObject refused(Portal.Browser browser, Map<String, String> form) {
        HttpResponse<String> response = browser.post("/register", form);
        // A refused sign-up renders the form again with 200, and its state holds the messages.
        assertEquals(200, response.statusCode());
        return browser.state(response);
    }

    private static String mailedToken(String email, int messages) throws Exception {
        assertTrue(mail.waitForIncomingEmail(5000, messages));
        String token = null;
        for (MimeMessage message : mail.getReceivedMessagesForDomain(email)) {
            // Reads the first token-shaped value in each message received for the address, and
            // fails if one lacks it; the last message's token is returned.
            Matcher m = Pattern.compile("token=([a-f0-9-]+)").matcher(GreenMailUtil.getBody(message));
            assertTrue(m.find());
            token = m.group(1);
        }
        return token;
    }

    /**
     * Asks the reCAPTCHA process for a token bound to an action; any failure, such as the process
     * not yet listening, gives null.
     */
    private static String recaptchaToken(String action) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(recaptchaUrl + "/token?action=" + action)).build();
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            return null;
        }
    }

    private static int freePort() throws Exception {
        // The port is released on return, so it is only free as of this call.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
