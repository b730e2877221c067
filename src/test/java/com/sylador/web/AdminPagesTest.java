/*
 * Exercises the organization admin pages through an admin Portal.Browser. Each create, edit and
 * delete call is checked by the status it returns, then by reading the matching JSON list back.
 * Before posting, a test loads the page that owns the call. Limits are tested by setting the
 * matching system property to the current count, which Configuration reads again, and clearing it
 * in finally. The last tests check that another organization's admin and a non-admin change
 * nothing here.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.web.util.SqlUtils;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdminPagesTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own signed-in admin
     * session.
     */
    private final Portal.Browser admin = Portal.admin();

    @Test
    void theOverviewCountsWhatTheOrganizationHolds() {
        // Each count in the overview must equal the length of the list that its own page serves.
        JSONObject resources = admin.state("/admin/overview").getJSONObject("resources");
        assertEquals(count("/admin/kafka_clusters_get"), resources.getInt("kafka_clusters"));
        assertEquals(count("/admin/topics_get"), resources.getInt("topics"));
        assertEquals(count("/admin/categories/get"), resources.getInt("categories"));
        assertEquals(count("/admin/user_get"), resources.getInt("users"));
        assertEquals(count("/admin/cluster/secrets/all"), resources.getInt("secrets"));
    }

    @Test
    void usersOfEachRoleAreCreatedSignInAndAreDeleted() throws Exception {
        // Loads the users page so the create posts below come from it.
        admin.state("/admin/users");
        createUser("admin-made@example.com", "password1", "role_admin");
        createUser("internal-made@example.com", "password1", "role_internal");
        createUser("external-made@example.com", "password1", "role_external");
        assertEquals("role_admin", user("admin-made@example.com").getString("role"));
        // A taken email is reported under error_email_message rather than creating a second user.
        assertEquals("The email is already registered.", createUser(Portal.ADMIN_EMAIL, "password1", "role_admin").getString("error_email_message"));
        // Five characters fall one short of the 6-character minimum.
        assertEquals("Password must be at least 6 characters.", createUser("short@example.com", "12345", "role_admin").getString("error_password_message"));

        Portal.Browser internal = new Portal.Browser();
        internal.signIn("internal-made@example.com", "password1");
        // An internal user may open /apis.
        assertEquals(200, internal.get("/apis").statusCode());
        Portal.Browser external = new Portal.Browser();
        external.signIn("external-made@example.com", "password1");
        // An external user is sent from /apis to /apps.
        assertEquals("/apps", Portal.location(external.get("/apis")));

        JSONObject made = user("external-made@example.com");
        // A successful delete answers 204, and the user then drops out of the list.
        assertEquals(204, admin.delete("/admin/user_delete/" + made.getLong("id")).statusCode());
        assertEquals(null, user("external-made@example.com"));

        // The status of deleting one's own account is not checked, but the admin must still be
        // listed afterwards.
        admin.delete("/admin/user_delete/" + user(Portal.ADMIN_EMAIL).getLong("id"));
        assertEquals(Portal.ADMIN_EMAIL, user(Portal.ADMIN_EMAIL).getString("email"));
        try (Connection connection = SqlUtils.getDbConnection()) {
            long stranger = SqlUtils.createSignUpUser(connection, "Stranger", "stranger@example.com", "password1", "role_admin");
            // A user created straight in the database through SqlUtils.createSignUpUser cannot be
            // deleted by this admin, and the call answers 404.
            assertEquals(404, admin.delete("/admin/user_delete/" + stranger).statusCode());
        }
    }

    @Test
    void kafkaClusterConfigurationsAreCreatedEditedAndDeletedWithTheirTopics() {
        admin.state("/admin/kafka_clusters");
        // A new cluster, sent with a null id, is created with 201.
        assertEquals(201, admin.postJson("/admin/kafka_clusters_create", cluster(null, "Orders cluster", "bootstrap.servers=orders:9092")).statusCode());
        // An empty info string is refused.
        assertTrue(Portal.refused(admin.postJson("/admin/kafka_clusters_create", cluster(null, "No info", ""))));
        // Setting the limit to the current count makes the next create exceed it. Configuration
        // reads the property again on each call, and finally clears it so later tests see the
        // file's value.
        System.setProperty("limits.clusters", String.valueOf(count("/admin/kafka_clusters_get")));
        try {
            assertTrue(Portal.refused(admin.postJson("/admin/kafka_clusters_create", cluster(null, "One too many", "bootstrap.servers=x:9092"))));
        } finally {
            System.clearProperty("limits.clusters");
        }

        JSONObject created = cluster("Orders cluster");
        // Posting an existing id to the create route edits that cluster in place of adding one.
        admin.postJson("/admin/kafka_clusters_create", cluster(created.getLong("id"), "Orders cluster 2", "bootstrap.servers=orders2:9092"));
        JSONObject edited = cluster("Orders cluster 2");
        assertEquals("bootstrap.servers=orders2:9092", edited.getString("info"));

        // The servers field names the cluster that the topic belongs to.
        admin.postJson("/admin/topics_create", new JSONObject().put("name", "orders").put("servers", edited.getLong("id")).toString());
        assertEquals(1, cluster("Orders cluster 2").getJSONArray("topics").length());
        // Deleting the cluster also removes its topics, which is checked by the quoted name below.
        assertEquals(204, admin.delete("/admin/kafka_clusters_delete/" + edited.getLong("id")).statusCode());
        assertFalse(admin.get("/admin/topics_get").body().contains("\"orders\""));
    }

    @Test
    void topicsAreCreatedOnAClusterAndDeleted() {
        admin.state("/admin/topics");
        // Uses the first cluster in the list, so at least one must already exist; getJSONObject(0)
        // throws otherwise.
        long clusterId = new JSONArray(admin.get("/admin/kafka_clusters_get").body()).getJSONObject(0).getLong("id");
        assertEquals(201, admin.postJson("/admin/topics_create", new JSONObject().put("name", "payments").put("servers", clusterId).toString()).statusCode());
        // The same topic name on the same cluster is refused the second time.
        assertTrue(Portal.refused(admin.postJson("/admin/topics_create", new JSONObject().put("name", "payments").put("servers", clusterId).toString())));
        // A topic with no servers field is refused.
        assertTrue(Portal.refused(admin.postJson("/admin/topics_create", new JSONObject().put("name", "refunds").toString())));

        for (Object topic : new JSONArray(admin.get("/admin/topics_get").body())) {
            if ("payments".equals(((JSONObject) topic).getString("name"))) {
                // Deletes every topic named payments, in case more than one exists.
                assertEquals(204, admin.delete("/admin/topics_delete/" + ((JSONObject) topic).getLong("id")).statusCode());
            }
        }
        assertFalse(admin.get("/admin/topics_get").body().contains("payments"));
    }

    @Test
    void categoriesAreCreatedOnceAndDeleted() {
        admin.state("/admin/categories");
        // the page's own calls leave its token good for the post
        for (int i = 0; i < 10; i++) {
            admin.get("/admin/categories/get");
        }
        // The create post comes after the ten reads, to show they do not spoil the page's token.
        assertEquals(201, admin.postJson("/admin/categories/create", "{\"name\": \"weather\"}").statusCode());
        // A second category with the same name is refused.
        assertTrue(Portal.refused(admin.postJson("/admin/categories/create", "{\"name\": \"weather\"}")));
        JSONObject weather = find("/admin/categories/get", "weather");
        assertEquals(204, admin.delete("/admin/categories/delete/" + weather.getLong("id")).statusCode());
        assertEquals(null, find("/admin/categories/get", "weather"));
    }

    @Test
    void signingKeysAreCreatedWithinTheLimitAndDeleted() {
        admin.state("/admin/cluster/secrets");
        assertEquals(201, admin.postJson("/admin/cluster/secrets", "{\"name\": \"Rotated\", \"type\": \"hmac\"}").statusCode());
        // As with clusters, a limit equal to the current count refuses the next key.
        System.setProperty("limits.secrets", String.valueOf(count("/admin/cluster/secrets/all")));
        try {
            assertTrue(Portal.refused(admin.postJson("/admin/cluster/secrets", "{\"name\": \"Extra\", \"type\": \"hmac\"}")));
        } finally {
            System.clearProperty("limits.secrets");
        }
        // The key made above is found by name and deleted with 204.
        assertEquals(204, admin.delete("/admin/cluster/secrets/" + find("/admin/cluster/secrets/all", "Rotated").getLong("id")).statusCode());
        assertEquals(null, find("/admin/cluster/secrets/all", "Rotated"));
    }

    @Test
    void anotherOrganizationsAdminChangesNothingOfThisOne() {
        admin.state("/admin/kafka_clusters");
        admin.postJson("/admin/kafka_clusters_create", cluster(null, "Kept cluster", "bootstrap.servers=kept:9092"));
        long clusterId = cluster("Kept cluster").getLong("id");
        admin.postJson("/admin/topics_create", new JSONObject().put("name", "kept-topic").put("servers", clusterId).toString());
        admin.postJson("/admin/categories/create", "{\"name\": \"kept\"}");
        admin.postJson("/admin/cluster/secrets", "{\"name\": \"Kept key\", \"type\": \"hmac\"}");

        // Portal.otherOrganization gives an admin browser for a separate organization.
        Portal.Browser other = Portal.otherOrganization("other-admin@example.com");
        other.state("/admin/kafka_clusters");
        // A topic on this organization's cluster is refused for the other admin.
        assertTrue(Portal.refused(other.postJson("/admin/topics_create", new JSONObject().put("name", "foreign-topic").put("servers", clusterId).toString())));
        // Posting this cluster's id from the other organization is refused instead of editing it.
        assertTrue(Portal.refused(other.postJson("/admin/kafka_clusters_create", cluster(clusterId, "Taken over", "bootstrap.servers=other:9092"))));
        for (String path : List.of("/admin/topics_delete/" + find("/admin/topics_get", "kept-topic").getLong("id"),
                "/admin/categories/delete/" + find("/admin/categories/get", "kept").getLong("id"),
                "/admin/cluster/secrets/" + find("/admin/cluster/secrets/all", "Kept key").getLong("id"),
                "/admin/kafka_clusters_delete/" + clusterId)) {
            // Every delete answers 404 for the other admin. The path is passed as the failure
            // message to show which call failed.
            assertEquals(404, other.delete(path).statusCode(), path);
        }

        // The cluster keeps its info and exactly its one topic.
        JSONObject kept = cluster("Kept cluster");
        assertEquals("bootstrap.servers=kept:9092", kept.getString("info"));
        assertEquals(List.of("kept-topic"), kept.getJSONArray("topics").toList().stream().map(topic -> ((Map<?, ?>) topic).get("name")).toList());
        assertNotNull(find("/admin/categories/get", "kept"));
        assertNotNull(find("/admin/cluster/secrets/all", "Kept key"));
    }

    @Test
    void aNonAdminIsSentAwayFromEveryAdminPage() {
        Portal.Browser internal = Portal.newUser("not-admin@example.com", "password1", "role_internal");
        for (String page : List.of("/admin/overview", "/admin/users", "/admin/kafka_clusters", "/admin/topics", "/admin/categories", "/admin/cluster/secrets", "/admin/cluster/stats")) {
            // Every admin page sends a non-admin to /apis; the page is passed as the failure
            // message.
            assertEquals("/apis", Portal.location(internal.get(page)), page);
        }
    }

    @Test
    void aNonAdminsAdminCallIsRedirectedAndChangesNothing() {
        Portal.Browser internal = Portal.newUser("no-admin-calls@example.com", "password1", "role_internal");
        internal.state("/apis");
        HttpResponse<String> response = internal.postJson("/admin/categories/create", "{\"name\": \"not by an admin\"}");
        // An admin call from a non-admin is redirected to /apis, and the category is not created.
        assertEquals("/apis", Portal.location(response));
        assertEquals(null, find("/admin/categories/get", "not by an admin"));
        // The user list from a non-admin session does not contain the admin's email.
        assertFalse(internal.get("/admin/user_get").body().contains(Portal.ADMIN_EMAIL));
    }

    /**
     * Sends the fields of a UserCreateRequest, with the confirmation equal to the password, and
     * returns the reply body as JSON.
     */
    private JSONObject createUser(String email, String password, String role) {
        String body = new JSONObject().put("name", "Made by admin").put("email", email).put("password", password)
                .put("passwordConfirmation", password).put("role", role).toString();
        return new JSONObject(admin.postJson("/admin/user_create", body).body());
    }

    /**
     * Returns the listed user with that exact email, or null when there is none.
     */
    private JSONObject user(String email) {
        for (Object user : new JSONArray(admin.get("/admin/user_get").body())) {
            if (email.equals(((JSONObject) user).getString("email"))) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    private JSONObject cluster(String name) {
        return find("/admin/kafka_clusters_get", name);
    }

    /**
     * Looks up an entry by name in the list that the path serves, through Portal.named.
     */
    private JSONObject find(String path, String name) {
        return Portal.named(admin.get(path).body(), name);
    }

    /**
     * Counts the entries of the list that the path serves.
     */
    private int count(String path) {
        return new JSONArray(admin.get(path).body()).length();
    }

    private static String cluster(Long id, String name, String info) {
        // org.json drops a key put with Java null, so JSONObject.NULL is used to keep an explicit
        // "id": null in the body.
        return new JSONObject().put("id", id == null ? JSONObject.NULL : id).put("name", name).put("info", info).toString();
    }
}
