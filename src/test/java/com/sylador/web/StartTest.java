/*
 * Checks that the shared program starts, that the seeded admin can sign in through the form and
 * reach /apis, and that five demo APIs are listed.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void adminSignsInAndListsTheDemoApis() {
        Portal.Browser browser = new Portal.Browser();
        // Reading the login page stores its CSRF token for the post.
        browser.state("/login");
        HttpResponse<String> response = browser.post("/login", Map.of("email", Portal.ADMIN_EMAIL, "password", Portal.ADMIN_PASSWORD));
        assertEquals(302, response.statusCode());
        assertEquals("/apis", response.headers().firstValue("Location").orElse(""));

        assertEquals(5, new JSONArray(browser.get("/apis/all").body()).length());
    }
}
