/*
 * Drives the portal's API, endpoint, key and application routes over HTTP, each test signing up
 * its own user through Portal.newUser and acting through that user's Portal.Browser. Before
 * posting to a page's routes, a test opens the page with state(), and the helpers at the end
 * follow the same order. Portal.refusing wraps a call that must then fail, so each create, update
 * or delete is checked both when it is refused and when it succeeds. A second user shows that
 * other owners can not reach an API or its keys.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ApisTest {

    @Test
    void createAnApiWithinTheLimitAndWithAKnownCategory() {
        // Every test uses its own e-mail address, so no two tests share a user or that user's
        // APIs.
        Portal.Browser user = Portal.newUser("apis-create@example.com", "password1", "role_internal");
        user.state("/apis");
        // A known category is one that is accepted; api() always sends "others".
        assertEquals(201, user.postJson("/api/create", api("Weather")).statusCode());
        // The user owns only this API, so it is at index 0.
        assertEquals("Weather", new JSONArray(user.get("/apis/all").body()).getJSONObject(0).getString("name"));

        // Only the category changes: the name "Odd" and the description "About Odd" do not contain
        // "others", so replace() touches that one value.
        assertTrue(Portal.refused(user.postJson("/api/create", api("Odd").replace("others", "no-such-category"))));
        // The final count of 1 shows that the request refused here stored nothing.
        Portal.refusing("INSERT ON apis", () -> assertTrue(Portal.refused(user.postJson("/api/create", api("Not stored")))));
        // With limit 1 and "Weather" already stored, a second API goes over the limit.
        System.setProperty("limits.apis", "1");
        try {
            assertTrue(Portal.refused(user.postJson("/api/create", api("Second"))));
        } finally {
            // Cleared in finally so that a failed assertion does not leave the limit set for later
            // tests.
            System.clearProperty("limits.apis");
        }
        // One row left means none of "Odd", "Not stored" or "Second" was stored.
        assertEquals(1, new JSONArray(user.get("/apis/all").body()).length());
    }

    @Test
    void addChangeAndDeleteAnEndpoint() {
        Portal.Browser user = Portal.newUser("apis-endpoints@example.com", "password1", "role_internal");
        JSONObject api = newApi(user, "Prices");
        String base = "/endpoints/" + api.getString("apiId");
        user.state("/apis/" + api.getString("apiId") + "/endpoints");

        // The same body is posted again at the next line, so the 201 there also shows that this
        // refused insert left no row behind.
        Portal.refusing("INSERT ON endpoints", () -> assertTrue(Portal.refused(user.postJson(base + "/create", endpoint(api, "/demo/prices")))));
        assertEquals(201, user.postJson(base + "/create", endpoint(api, "/demo/prices")).statusCode());
        // The path must start with a slash.
        assertTrue(Portal.refused(user.postJson(base + "/create", endpoint(api, "no-slash"))));
        JSONObject created = new JSONArray(user.get(base + "/get").body()).getJSONObject(0);
        // The stored path gets a "/sylador" prefix: "/demo/prices" becomes "/sylador/demo/prices".
        assertEquals("/sylador/demo/prices", created.getString("endpointOrg"));
        Map<String, Map<String, String>> asyncapi = new Yaml().load(created.getString("asyncapi"));
        // The name holds ": " and the description holds "#", both special in YAML, so the
        // generated document must quote them to load back as these exact strings.
        assertEquals(Map.of("title", "Prices: live", "version", "1.0.0", "description", "Latest prices #1"), asyncapi.get("info"));

        long id = created.getLong("id");
        // Each update names the field it changes in update_operation and carries both the API's
        // numeric id and the endpoint id.
        user.postJson(base + "/update", new JSONObject().put("update_operation", "type").put("type", "internal").put("api_id", api.getLong("id")).put("id", id).toString());
        user.postJson(base + "/update", new JSONObject().put("update_operation", "asyncapi").put("asyncapi", "asyncapi: 2.6.0").put("api_id", api.getLong("id")).put("id", id).toString());
        // The asyncapi page's state shows both updates together, so neither overwrote the other.
        JSONObject edited = user.state("/apis/" + api.getString("apiId") + "/" + id + "/asyncapi").getJSONObject("endpoint");
        assertEquals("internal", edited.getString("type"));
        assertEquals("asyncapi: 2.6.0", edited.getString("asyncapi"));

        assertEquals(204, user.delete(base + "/delete/" + id).statusCode());
        assertEquals(0, new JSONArray(user.get(base + "/get").body()).length());
    }

    @Test
    void aKeyIsSignedWithTheOrganizationsKeyAndRevokedWhenDeleted() {
        Portal.Browser user = Portal.newUser("apis-keys@example.com", "password1", "role_internal");
        JSONObject api = newApi(user, "Signed");
        String apiId = api.getString("apiId");
        user.state("/apis/" + apiId + "/endpoints");
        // The endpoint must exist before the keys page is read, so that it appears in
        // endpoints_native.
        user.postJson("/endpoints/" + apiId + "/create", endpoint(api, "/demo/signed"));

        JSONObject page = user.state("/apis/" + apiId + "/keys");
        JSONObject secret = page.getJSONArray("secrets").getJSONObject(0);
        // The operation is set on the endpoint object taken from the page, and that object goes
        // into the key request.
        JSONObject endpoint = page.getJSONArray("endpoints_native").getJSONObject(0).put("operation", "pub");
        String key = new JSONObject().put("description", "mine").put("apiid", apiId).put("lifetime", "3600")
                .put("secretuuid", secret.getString("uuid")).put("endpoints", new JSONArray().put(endpoint)).toString();
        Portal.refusing("INSERT ON `keys`", () -> assertTrue(Portal.refused(user.postJson("/keys/" + apiId + "/create", key))));
        assertEquals(201, user.postJson("/keys/" + apiId + "/create", key).statusCode());

        JSONObject stored = new JSONArray(user.get("/keys/" + apiId + "/get").body()).getJSONObject(0);
        // The token must verify with the HMAC key decoded from the secret the key was made with,
        // so the signature ties it to that secret.
        Claims claims = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret.getString("secret")))).build()
                .parseSignedClaims(stored.getString("token")).getPayload();
        // The permissions claim maps each operation to the full stored paths, here "pub" to the
        // prefixed "/sylador/demo/signed".
        assertEquals(Map.of("pub", List.of("/sylador/demo/signed")), claims.get("permissions"));
        assertEquals(secret.getString("uuid"), claims.get("secret_id"));

        // neither another API's owner nor a delete whose token can not be listed as revoked takes it
        Portal.Browser other = Portal.newUser("apis-keys-other@example.com", "password1", "role_internal");
        String otherApiId = newApi(other, "Not the key's").getString("apiId");
        // The other user names an API they do own, and the key is not under it, so the delete
        // finds nothing.
        assertEquals(404, other.delete("/keys/" + otherApiId + "/delete/" + stored.getString("jti")).statusCode());
        // With the revocation insert refused, the owner's delete also answers 404 and the key
        // stays, as the next two lines check.
        Portal.refusing("INSERT ON revoked_tokens", () -> assertEquals(404, user.delete("/keys/" + apiId + "/delete/" + stored.getString("jti")).statusCode()));
        assertEquals(1, new JSONArray(user.get("/keys/" + apiId + "/get").body()).length());
        assertFalse(revokedTokens().contains(stored.getString("jti")));

        // Only when the token can be listed as revoked does the delete succeed, and then its jti
        // appears in the list.
        assertEquals(204, user.delete("/keys/" + apiId + "/delete/" + stored.getString("jti")).statusCode());
        assertTrue(revokedTokens().contains(stored.getString("jti")));
    }

    @Test
    void anApplicationAdoptsAPublicApiTakesAKeyForItAndAbandonsIt() {
        // An external user.
        Portal.Browser user = Portal.newUser("apps@example.com", "password1", "role_external");
        user.state("/apps");
        String body = new JSONObject().put("name", "Dashboard").put("description", "Shows traffic").put("visibility", "private").toString();
        // Refusing inserts on apis also refuses application creation, so applications are stored
        // in that table.
        Portal.refusing("INSERT ON apis", () -> assertTrue(Portal.refused(user.postJson("/apps/create", body))));
        assertEquals(201, user.postJson("/apps/create", body).statusCode());
        JSONObject app = new JSONArray(user.get("/apps/all").body()).getJSONObject(0);
        String appId = app.getString("apiId");

        // Portal.named picks the hub entry called "Live Traffic" from the list.
        String trafficId = Portal.named(user.get("/hub/all").body(), "Live Traffic").getString("apiId");
        JSONObject hubPage = user.state("/apis/" + trafficId + "/page");
        // The public API's page offers the user's own applications to adopt from, and the new one
        // is first.
        assertEquals(app.getLong("id"), hubPage.getJSONArray("user_apps").getJSONObject(0).getLong("id"));
        // A refused adoption redirects back to the API's page.
        Portal.refusing("INSERT ON adopt_apis", () -> assertEquals("/apis/" + trafficId + "/page",
                Portal.location(user.post("/apps/" + trafficId + "/adopt", Map.of("application_id", String.valueOf(app.getLong("id")))))));
        // A successful adoption redirects to the application's endpoints instead.
        assertEquals("/apps/" + appId + "/endpoints", Portal.location(user.post("/apps/" + trafficId + "/adopt", Map.of("application_id", String.valueOf(app.getLong("id"))))));

        JSONObject keysPage = user.state("/apps/" + appId + "/keys");
        // Adopted endpoints are grouped by the adopted API's apiId.
        JSONObject adopted = keysPage.getJSONObject("endpoints_adopted").getJSONArray(trafficId).getJSONObject(0);
        // The key belongs to the application, not to the adopted API, yet it covers the adopted
        // endpoint with operation "sub".
        String key = new JSONObject().put("description", "traffic").put("apiid", appId).put("lifetime", "60")
                .put("secretuuid", keysPage.getJSONArray("secrets").getJSONObject(0).getString("uuid"))
                .put("endpoints", new JSONArray().put(adopted.put("operation", "sub"))).toString();
        assertEquals(201, user.postJson("/keys/" + appId + "/create", key).statusCode());
        assertEquals(1, new JSONArray(user.get("/keys/" + appId + "/get").body()).length());

        assertEquals(204, user.delete("/endpoints/" + appId + "/abandon/" + trafficId).statusCode());
        // After abandoning, get_adopt returns an empty object, with no group left for the traffic
        // API.
        assertEquals(0, new JSONObject(user.get("/endpoints/" + appId + "/get_adopt").body()).length());
    }

    @Test
    void theOwnerUpdatesAndDeletesAnApiThatOthersCanNotReach() {
        Portal.Browser owner = Portal.newUser("apis-owner@example.com", "password1", "role_internal");
        String apiId = newApi(owner, "Owned").getString("apiId");

        Portal.Browser other = Portal.newUser("apis-other@example.com", "password1", "role_internal");
        // Each of these four pages is refused with 403 to a user who does not own the API.
        for (String path : List.of("/apis/" + apiId + "/info", "/apis/" + apiId + "/settings", "/endpoints/" + apiId + "/get", "/keys/" + apiId + "/get")) {
            assertEquals(403, other.get(path).statusCode(), path);
        }

        owner.state("/apis/" + apiId + "/settings");
        Map<String, String> settings = Map.of("name", "Renamed", "description", "Still mine", "category", "data", "visibility", "private", "source", "", "demo", "");
        // A refused update renders the settings page with app_update_error set.
        Portal.refusing("UPDATE ON apis", () -> assertTrue(owner.state(owner.post("/apis/" + apiId + "/settings", settings)).getBoolean("app_update_error")));
        // A refused delete gives an empty location, not the "/apis" that a successful delete
        // redirects to.
        Portal.refusing("DELETE ON apis", () -> assertEquals("", Portal.location(owner.post("/apis/" + apiId + "/settings", Map.of("operation", "delete_app")))));
        JSONObject saved = owner.state(owner.post("/apis/" + apiId + "/settings", Map.of("name", "Renamed", "description", "Still mine",
                "category", "data", "visibility", "private", "source", "", "demo", "")));
        assertTrue(saved.getBoolean("app_update_success"));
        // The API was saved as private, so it is now listed under /apis/private with its new name.
        assertEquals("Renamed", new JSONArray(owner.get("/apis/private").body()).getJSONObject(0).getString("name"));

        assertEquals("/apis", Portal.location(owner.post("/apis/" + apiId + "/settings", Map.of("operation", "delete_app"))));
        assertEquals(0, new JSONArray(owner.get("/apis/all").body()).length());
    }

    /**
     * Reads the revoked list the way the gateway does: a Browser with no session and the portal
     * password as the last path segment.
     */
    private static List<Object> revokedTokens() {
        return new JSONArray(new Portal.Browser().get("/internal/revoked_tokens/" + Portal.PORTAL_PASSWORD).body()).toList();
    }

    /**
     * Returns the first entry of /apis/all, and callers use it only for users that own no other
     * API, so that entry is the one just made.
     */
    private static JSONObject newApi(Portal.Browser user, String name) {
        user.state("/apis");
        user.postJson("/api/create", api(name));
        return new JSONArray(user.get("/apis/all").body()).getJSONObject(0);
    }

    /**
     * A public API in category "others".
     */
    private static String api(String name) {
        return new JSONObject().put("name", name).put("description", "About " + name).put("visibility", "public").put("category", "others").toString();
    }

    /**
     * The fixed name and description are the values the asyncapi check expects. The API's numeric
     * id goes in api_id, while the URLs use its apiId string.
     */
    private static String endpoint(JSONObject api, String path) {
        return new JSONObject().put("name", "Prices: live").put("description", "Latest prices #1").put("operation", "sub")
                .put("endpoint", path).put("type", "external").put("api_id", api.getLong("id")).toString();
    }
}
