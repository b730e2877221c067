package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in with GitHub and Google against the stand-in in stubs/oauth, which the build's JVM
 * settings reach under GitHub's and Google's host names.
 */
class OAuthSignInTest {

    private static Process standIn;

    @BeforeAll
    static void startTheStandIn() throws Exception {
        String base = Portal.start();
        // Set after Portal.start returns, because the callback addresses must use the port chosen
        // there.
        System.setProperty("oauth.github.callback", base + "/login/github/callback");
        System.setProperty("oauth.google.callback", base + "/login/google/callback");
        // A server already on 443 is used as it is and left running, since standIn then stays null
        // and stopTheStandIn skips it.
        if (!listening()) {
            standIn = new ProcessBuilder("bash", "stubs/oauth/stand-in.sh").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Polls up to 100 times at 200 ms, about 20 seconds; if the server never answers,
            // setup still returns and the failure shows later, in the tests.
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopTheStandIn() {
        if (standIn != null) {
            standIn.destroy();
        }
    }

    @Test
    void githubSignInCreatesTheAccountThenFindsIt() {
        signInCreatesTheAccountFindsItAndRefuses("github");
    }

    @Test
    void googleSignInCreatesTheAccountThenFindsIt() {
        signInCreatesTheAccountFindsItAndRefuses("google");
    }

    private static void signInCreatesTheAccountFindsItAndRefuses(String provider) {
        String email = provider + "-person@example.com";
        Portal.Browser first = new Portal.Browser();
        // A first sign-in with id 1001 goes straight to /apis, so the account was made and signed
        // in.
        assertEquals("/apis", Portal.location(first.get(callback(first, provider, "1001", email))));
        JSONObject user = new JSONArray(first.get("/admin/user_get").body()).getJSONObject(0);
        assertEquals(email, user.getString("email"));
        assertEquals("role_admin", user.getString("role"));
        assertTrue(user.getBoolean("emailChecked"));
        assertEquals("others", new JSONArray(first.get("/admin/categories/get").body()).getJSONObject(0).getString("name"));

        Portal.Browser again = new Portal.Browser();
        // Same id 1001 with a different email finds the same account, so the provider id and not
        // the email is what matches.
        assertEquals("/apis", Portal.location(again.get(callback(again, provider, "1001", "changed-" + email))));
        assertEquals(user.getLong("id"), new JSONArray(again.get("/admin/user_get").body()).getJSONObject(0).getLong("id"));

        Portal.Browser taken = new Portal.Browser();
        // A new id 1002 whose email is the admin's existing address is sent back to /login.
        assertEquals("/login", Portal.location(taken.get(callback(taken, provider, "1002", Portal.ADMIN_EMAIL))));

        Portal.Browser forged = new Portal.Browser();
        // Swaps the state value in the callback for a wrong one; the portal must redirect to
        // /login, and the /apis check below proves no session was opened.
        HttpResponse<String> refused = forged.get(callback(forged, provider, "1003", "forged@example.com").replaceFirst("state=[^&]+", "state=forged"));
        assertEquals(302, refused.statusCode());
        assertEquals("/login", Portal.location(refused));
        assertEquals("/login", Portal.location(forged.get("/apis")));
    }

    /**
     * The callback address that the stand-in's sign-in page sends the browser back to.
     */
    private static String callback(Portal.Browser browser, String provider, String id, String email) {
        String authorize = Portal.location(browser.get("/login/" + provider));
        // Given user_id, the authorize page skips its form and redirects at once with a code and
        // the state; these start with & because the authorize address already carries a query.
        String user = "&user_id=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&user_name=Signed+In&user_email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
        return Portal.location(browser.get(authorize + user));
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
