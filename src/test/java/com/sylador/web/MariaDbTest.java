/*
 * Runs the Flyway migrations and the MariaDB-specific service SQL against a fresh portal_test
 * database. Before anything else, migrate() drops and recreates that database and points the
 * portal's db.* system properties at it. All tests then share one connection, and restore() puts
 * the previous properties back. If no server answers, every test is aborted instead of failed.
 */
package com.sylador.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylador.web.api.ApiService;
import com.sylador.web.config.ClusterStatsCreateRequest;
import com.sylador.web.config.ClusterStatsService;
import com.sylador.web.config.KafkaClusterService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The migrations and the MariaDB-only SQL on a MariaDB server: database portal_test, user portal
 * with password portal (.ci/run makes them).
 */
class MariaDbTest {

    /**
     * The URL's sessionVariables sets each session's time zone to UTC.
     */
    private static final Map<String, String> settings = Map.of(
            "db.type", "mysql",
            "db.driver", "org.mariadb.jdbc.Driver",
            "db.url", "jdbc:mariadb://localhost:3306/portal_test?sessionVariables=time_zone='+00:00'",
            "db.user", "portal",
            "db.password", "portal",
            "db.session.url", "jdbc:mariadb://localhost:3306/portal_test?user=portal&password=portal",
            "web.port", "0",
            "web.ssl.keystorepath", "");
    /**
     * A HashMap is used because a property that was unset is saved as null, which restore() reads
     * as "clear it".
     */
    private static final Map<String, String> saved = new HashMap<>();
    /**
     * Opened once in migrate() and shared by every test, so each test uses its own server and
     * cluster names.
     */
    private static Connection connection;

    @BeforeAll
    static void migrate() throws SQLException {
        try (Connection server = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "portal", "portal");
             Statement statement = server.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS portal_test");
            statement.execute("CREATE DATABASE portal_test");
        } catch (SQLException e) {
            // Aborting marks the tests skipped; connection stays null, which restore() allows for.
            Assumptions.abort("no MariaDB server for user portal on localhost:3306 (.ci/run starts one): " + e.getMessage());
        }
        // The properties are set first so that the migration and the connection opened next run
        // with them.
        settings.forEach((key, value) -> {
            saved.put(key, System.getProperty(key));
            System.setProperty(key, value);
        });
        WebApp.migrate();
        connection = SqlUtils.getDbConnection();
    }

    @AfterAll
    static void restore() throws SQLException {
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
        if (connection != null) {
            connection.close();
        }
    }

    @Test
    void theMigrationsCreateTheAdminAndTheDemoApis() throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM flyway_schema_history WHERE success = 1")) {
            rs.next();
            // Three migrations succeeded.
            assertEquals(3, rs.getInt(1));
        }
        User admin = UserService.getUserByEmail(connection, Portal.ADMIN_EMAIL);
        // After migrating, the admin user can see five APIs.
        assertEquals(5, ApiService.getApisForUser(connection, admin.id).size());
    }

    @Test
    void theSessionTableIsMadeInItsOwnDatabaseWhenAnotherHasOne() throws Exception {
        try (Statement statement = connection.createStatement()) {
            // A JettySessions table in another database must not stop the portal from making its
            // own in portal_test.
            statement.execute("CREATE DATABASE IF NOT EXISTS portal_test_other");
            statement.execute("CREATE TABLE IF NOT EXISTS portal_test_other.JettySessions (sessionId VARCHAR(120))");
        }
        // The constructor's side effect, the session table, is what the next query checks.
        new WebApp();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'portal_test' AND table_name = 'JettySessions'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void statisticsInAndTheLatestOut() {
        for (int i = 1; i <= 3; i++) {
            ClusterStatsCreateRequest sample = new ClusterStatsCreateRequest();
            sample.server_id = "maria-gw";
            sample.connected_sessions = i;
            ClusterStatsService.putStats(connection, sample);
        }
        assertTrue(((List<?>) ClusterStatsService.getServers(connection)).contains("maria-gw"));
        // All three samples for this server come back.
        assertEquals(3, ((List<?>) ClusterStatsService.getStats(connection, "maria-gw")).size());
    }

    @Test
    void gatewayLogsInAndOut() {
        KafkaClusterService.putServerLogs(connection, "maria-cluster", "[KAFKA] SUCCESS connected", "maria-gw", KafkaClusterService.LOG_TYPE_SERVER);
        Map<?, ?> logs = (Map<?, ?>) ((Map<?, ?>) KafkaClusterService.getServiceLogs(connection, "maria-cluster")).get("maria-gw");
        // The "[KAFKA] SUCCESS" line gives the success status.
        assertEquals(KafkaClusterService.KAFKA_CLUSTER_STATUS_SUCCESS, logs.get("status"));
        assertEquals(1, ((List<?>) logs.get("logs")).size());
    }

    @Test
    void theCleanUpDeletesOldRowsAndKeepsNewOnes() throws SQLException {
        KafkaClusterService.putServerLogs(connection, "clean-cluster", "[KAFKA] FAILED old", "old-gw", KafkaClusterService.LOG_TYPE_SERVER);
        KafkaClusterService.putServerLogs(connection, "clean-cluster", "[KAFKA] FAILED new", "new-gw", KafkaClusterService.LOG_TYPE_SERVER);
        for (String server : List.of("old-gw", "new-gw")) {
            ClusterStatsCreateRequest sample = new ClusterStatsCreateRequest();
            sample.server_id = server;
            ClusterStatsService.putStats(connection, sample);
        }
        // Moves only old-gw's rows back, far past the 3600 seconds given to both clean-ups.
        for (String table : List.of("push_logs", "cluster_stats")) {
            try (PreparedStatement age = connection.prepareStatement("UPDATE " + table + " SET created_at = ? WHERE server_id = ?")) {
                age.setString(1, "2020-01-01 00:00:00.000");
                age.setString(2, "old-gw");
                age.executeUpdate();
            }
        }

        ClusterStatsService.cleanStats(connection, 3600);
        KafkaClusterService.cleanLogs(connection, 3600);

        // Logs are keyed by server id within the cluster, so one server's logs can go while
        // another's stay.
        Map<?, ?> logs = (Map<?, ?>) KafkaClusterService.getServiceLogs(connection, "clean-cluster");
        assertFalse(logs.containsKey("old-gw"));
        assertTrue(logs.containsKey("new-gw"));
        List<?> servers = (List<?>) ClusterStatsService.getServers(connection);
        assertFalse(servers.contains("old-gw"));
        assertTrue(servers.contains("new-gw"));
    }
}
