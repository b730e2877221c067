/*
 * Drives the portal's sign-in, hub and user-settings pages over HTTP through Portal.Browser, where
 * each instance keeps its own session. A post is made only after state or get has loaded a page in
 * that session, because a post without such a page is treated as forged. The settings test walks
 * one account through a profile change, a refused and an accepted password change, and deletion,
 * and checks each effect by signing in again.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AccountPagesTest {

    @Test
    void signInSignOutAndTheGuards() {
        Portal.Browser browser = new Portal.Browser();
        // A browser that has not signed in is sent to /login from a protected page.
        assertEquals("/login", Portal.location(browser.get("/admin/user_settings")));

        // Loads the login page first so the following post comes from a page of this session.
        browser.state("/login");
        HttpResponse<String> failed = browser.post("/login", Map.of("email", Portal.ADMIN_EMAIL, "password", "wrong-password"));
        // A wrong password keeps the visitor on the login page and sets authenticationFailed in
        // its state.
        assertTrue(browser.state(failed).getBoolean("authenticationFailed"));

        browser.signIn(Portal.ADMIN_EMAIL, Portal.ADMIN_PASSWORD);
        assertEquals(200, browser.get("/admin/user_settings").statusCode());
        // Loads a page before the logout post for the same reason as the login page above.
        browser.state("/hub");
        assertEquals("/login", Portal.location(browser.post("/logout", Map.of())));
        // After logout the same session is again sent to /login.
        assertEquals("/login", Portal.location(browser.get("/admin/user_settings")));

        // no _csrf from a page of this session
        Portal.Browser forger = new Portal.Browser();
        assertEquals(500, forger.post("/login", Map.of("email", Portal.ADMIN_EMAIL, "password", Portal.ADMIN_PASSWORD)).statusCode());
        // The refused login leaves the forging session signed out.
        assertEquals("/login", Portal.location(forger.get("/admin/user_settings")));
    }

    @Test
    void theHubListsPublicApisByCategory() {
        Portal.Browser browser = new Portal.Browser();
        // These five names are demo APIs that the hub must already list as public.
        List<String> all = names(browser.state("/hub").getJSONArray("apps"));
        assertTrue(all.containsAll(List.of("Stock Ticker", "Latest Earthquakes", "Live Traffic", "Car Parking Spaces", "Cryptocurrency Prices")));

        // The category route answers with a bare JSON array, not a page state.
        JSONArray finance = new JSONArray(browser.get("/hub/get/finance").body());
        assertTrue(names(finance).containsAll(List.of("Stock Ticker", "Cryptocurrency Prices")));
        for (Object api : finance) {
            // Every entry carries a category object, and its name must be finance.
            assertEquals("finance", ((JSONObject) api).getJSONObject("category").getString("name"));
        }
    }

    @Test
    void userSettingsChangeTheProfileAndPasswordAndDeleteTheAccount() {
        // Portal.newUser gives a browser already signed in as a fresh internal user.
        Portal.Browser user = Portal.newUser("settings@example.com", "first-password", "role_internal");

        user.state("/admin/user_settings");
        // The save is confirmed twice: by its success flag and by reading the name back from a
        // fresh load of the page.
        JSONObject saved = user.state(user.post("/admin/user_settings", Map.of("update", "profile", "name", "New Name")));
        assertEquals("New Name", user.state("/admin/user_settings").getJSONObject("profile").getString("name"));
        assertTrue(saved.getBoolean("profile_update_success"));

        JSONObject refused = user.state(user.post("/admin/user_settings", Map.of("update", "password",
                "oldPassword", "not-it", "newPassword", "second-password", "newPasswordConfirmation", "second-password")));
        // A wrong old password is refused even when the two new passwords agree.
        assertTrue(refused.getBoolean("password_update_error"));
        Map<String, String> change = Map.of("update", "password", "oldPassword", "first-password", "newPassword", "second-password", "newPasswordConfirmation", "second-password");
        // The same valid change, sent while Portal.refusing is set on the password update of
        // users, must still report password_update_error, so a failed write is never shown as
        // success.
        Portal.refusing("UPDATE OF password ON users", () -> assertTrue(user.state(user.post("/admin/user_settings", change)).getBoolean("password_update_error")));
        // Sent again outside refusing, the same change succeeds.
        JSONObject changed = user.state(user.post("/admin/user_settings", change));
        assertTrue(changed.getBoolean("password_update_success"));
        // Signing in from a new session with the new password shows that it was stored.
        new Portal.Browser().signIn("settings@example.com", "second-password");

        // Deleting the account redirects to /login, and the session no longer reaches the settings
        // page.
        assertEquals("/login", Portal.location(user.post("/admin/user_settings", Map.of("update", "delete_user"))));
        assertEquals("/login", Portal.location(user.get("/admin/user_settings")));
        Portal.Browser gone = new Portal.Browser();
        gone.state("/login");
        // The reply is 200, the login page again rather than a redirect, so the deleted account
        // can no longer sign in.
        assertEquals(200, gone.post("/login", Map.of("email", "settings@example.com", "password", "second-password")).statusCode());
    }

    /**
     * Maps each API object in the array to its name, in order.
     */
    private static List<String> names(JSONArray apis) {
        return apis.toList().stream().map(api -> (String) ((Map<?, ?>) api).get("name")).toList();
    }
}
