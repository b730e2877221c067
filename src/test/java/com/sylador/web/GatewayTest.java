/*
 * Calls the portal's /internal routes as a sessionless client and reads the results back through
 * an admin browser. Each test puts data in (logs, statistics, a new topic) and checks it comes out
 * on the admin routes or in the gateway's configuration. Every gateway URL is built by internal(),
 * which appends Portal.PORTAL_PASSWORD, while a wrong password must be refused and store nothing.
 * One test also ages rows in the database directly before running the two clean-ups.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.web.config.ClusterStatsService;
import com.sylador.web.config.KafkaClusterService;
import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The gateway's calls to /internal/*, made as the gateway makes them: no session, the portal
 * password as the last segment.
 */
class GatewayTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own pair of browsers.
     */
    private final Portal.Browser gateway = new Portal.Browser();
    private final Portal.Browser admin = Portal.admin();

    @Test
    void configurationSecretsAndRevokedTokensForTheGateway() {
        JSONArray clusters = new JSONArray(gateway.get(internal("configuration")).body());
        // The demo cluster is the last one in the configuration list.
        JSONObject demo = clusters.getJSONObject(clusters.length() - 1);
        assertEquals("Demo Kafka Cluster", demo.getString("name"));
        assertEquals("demo", demo.getJSONArray("topics").getJSONObject(0).getString("name"));

        // The check_configuration id lets the gateway notice a change: creating a topic must give
        // a different id.
        int before = marker();
        admin.state("/admin/topics");
        // The topic is attached to the demo cluster through its numeric id in "servers".
        admin.postJson("/admin/topics_create", new JSONObject().put("name", "gateway-topic").put("servers", demo.getLong("id")).toString());
        int created = marker();
        assertNotEquals(before, created);
        assertTrue(gateway.get(internal("configuration")).body().contains("gateway-topic"));

        JSONObject secret = new JSONArray(gateway.get(internal("secrets")).body()).getJSONObject(0);
        assertEquals("Demo signing key", secret.getString("name"));
        assertEquals("nfCnGUAm/0DTj/ASBfqPkZdfmt1gJ2WEjWI5gafUIC7=", secret.getString("secret"));
        // Building a JSONArray throws unless the body is an array, so this line is the check.
        new JSONArray(gateway.get(internal("revoked_tokens")).body());
    }

    @Test
    void serverLogsInAndTheirStatusOut() {
        String uuid = demoCluster().getString("uuid");
        // A server_logs post carries the cluster uuid, the gateway's server id, the log line and
        // log_type 0.
        assertEquals(200, gateway.postJson(internal("server_logs"), log(uuid, "gw-logs", "[KAFKA] SUCCESS connected")).statusCode());

        JSONObject logs = new JSONObject(admin.get("/admin/kafka_clusters_logs/" + uuid).body()).getJSONObject("gw-logs");
        assertEquals(1, logs.getInt("status"));
        // "[KAFKA] SUCCESS connected" is stored as a line ending in "[gw-logs]  connected", and
        // the SUCCESS in it gives status 1.
        assertTrue(logs.getJSONArray("logs").getString(0).endsWith("[gw-logs]  connected"));
        // The cluster's status map is keyed by server id.
        assertEquals(1, demoCluster().getJSONObject("status").getInt("gw-logs"));
    }

    @Test
    void statisticsInAndTheThreeIntervalsOut() {
        // 85 samples are more than the 60 that interval 1 returns, so that length is a cap and not
        // the number posted.
        for (int i = 0; i < 85; i++) {
            assertEquals(200, gateway.postJson(internal("stats"), stats("gw-stats", i)).statusCode());
        }
        assertTrue(new JSONArray(admin.get("/admin/cluster/stats/servers").body()).toList().contains("gw-stats"));

        assertEquals(60, new JSONArray(admin.get("/admin/cluster/stats/servers/gw-stats/1").body()).length());
        assertEquals(3, new JSONArray(admin.get("/admin/cluster/stats/servers/gw-stats/2").body()).length());
        assertEquals(1, new JSONArray(admin.get("/admin/cluster/stats/servers/gw-stats/3").body()).length());
    }

    @Test
    void aWrongPasswordIsRefusedOnEveryRouteAndStoresNothing() {
        for (String route : List.of("configuration", "check_configuration", "secrets", "revoked_tokens")) {
            // The GET routes are checked here; the two POST routes follow.
            assertEquals(403, gateway.get("/internal/" + route + "/wrong").statusCode(), route);
        }
        String uuid = demoCluster().getString("uuid");
        assertEquals(403, gateway.postJson("/internal/server_logs/wrong", log(uuid, "gw-wrong", "[KAFKA] SUCCESS connected")).statusCode());
        assertEquals(403, gateway.postJson("/internal/stats/wrong", stats("gw-wrong", 1)).statusCode());

        // Neither refused post left a log or statistics entry under "gw-wrong".
        assertFalse(new JSONObject(admin.get("/admin/kafka_clusters_logs/" + uuid).body()).has("gw-wrong"));
        assertFalse(new JSONArray(admin.get("/admin/cluster/stats/servers").body()).toList().contains("gw-wrong"));
    }

    @Test
    void theCleanUpRemovesOldStatisticsAndLogsAndKeepsNewOnes() throws Exception {
        String uuid = demoCluster().getString("uuid");
        gateway.postJson(internal("server_logs"), log(uuid, "gw-old", "[KAFKA] FAILED old"));
        gateway.postJson(internal("stats"), stats("gw-old", 1));
        gateway.postJson(internal("server_logs"), log(uuid, "gw-new", "[KAFKA] FAILED new"));
        gateway.postJson(internal("stats"), stats("gw-new", 1));

        try (Connection connection = SqlUtils.getDbConnection()) {
            // Only gw-old's rows are moved back, far past the 3600 seconds passed to both
            // clean-ups, while gw-new's rows keep their fresh created_at.
            for (String table : List.of("push_logs", "cluster_stats")) {
                // The table name comes from the fixed list above; only the values are bound.
                try (PreparedStatement age = connection.prepareStatement("UPDATE " + table + " SET created_at = ? WHERE server_id = ?")) {
                    age.setString(1, "2020-01-01 00:00:00.000");
                    age.setString(2, "gw-old");
                    age.executeUpdate();
                }
            }
            ClusterStatsService.cleanStats(connection, 3600);
            KafkaClusterService.cleanLogs(connection, 3600);
        }

        JSONObject logs = new JSONObject(admin.get("/admin/kafka_clusters_logs/" + uuid).body());
        assertFalse(logs.has("gw-old"));
        assertTrue(logs.has("gw-new"));
        List<Object> servers = new JSONArray(admin.get("/admin/cluster/stats/servers").body()).toList();
        assertFalse(servers.contains("gw-old"));
        assertTrue(servers.contains("gw-new"));
    }

    private JSONObject demoCluster() {
        return Portal.named(admin.get("/admin/kafka_clusters_get").body(), "Demo Kafka Cluster");
    }

    /**
     * The id that check_configuration reports, read as the gateway would read it.
     */
    private int marker() {
        return new JSONObject(gateway.get(internal("check_configuration")).body()).getInt("id");
    }

    private static String internal(String route) {
        return "/internal/" + route + "/" + Portal.PORTAL_PASSWORD;
    }

    private static String log(String uuid, String server, String line) {
        return new JSONObject().put("uuid", uuid).put("server_id", server).put("log", line).put("log_type", 0).toString();
    }

    /**
     * The session count varies per sample, while the byte rate stays fixed.
     */
    private static String stats(String server, int sessions) {
        return new JSONObject().put("server_id", server).put("connected_sessions", sessions).put("in_bytes_log_disk_per_second", 10.5).toString();
    }
}
