/*
 * Reads and writes Kafka cluster rows, their pushed log lines and the per-server health derived
 * from them, using plain JDBC statements on a connection the caller supplies. The listing methods
 * build each cluster with its organization name and attach its topics through TopicService. The
 * organization listing also attaches a status map computed from the newest server-type log rows.
 * putServerLogs appends rows to push_logs, getServiceLogs and the two status methods read them
 * back, and cleanLogs and deleteServerLogs prune them. Each database method catches SQLException,
 * prints the stack trace and falls back to null, an empty or partial collection, -1, false, 0,
 * FAILED or nothing instead of throwing.
 */
package com.sylador.web.config;

import com.sylador.config.Configuration;
import com.sylador.web.user.OrganizationService;
import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaClusterService {

    /**
     * Status codes returned by the status methods: 1 when a SUCCESS server log under one minute
     * old decides the result, 0 otherwise.
     */
    public static final int KAFKA_CLUSTER_STATUS_SUCCESS = 1;
    public static final int KAFKA_CLUSTER_STATUS_FAILED = 0;
    /**
     * Values stored in push_logs.log_type. Only LOG_TYPE_SERVER rows feed the status methods,
     * while getServiceLogs shows rows of both types.
     */
    public static final int LOG_TYPE_SERVER = 0;
    public static final int LOG_TYPE_KAFKA_CLIENTS = 1;

    // shared by concurrent requests, so an immutable formatter
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());


    /**
     * Loads one cluster by primary key and resolves its organization name with a further lookup.
     * Returns null when no row matches or the query fails.
     */
    public static KafkaCluster getKafkaCluster(Connection connection, long id) {
        final String QUERY = "SELECT * FROM `kafka_clusters` WHERE id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new KafkaCluster(
                            rs.getLong("id"),
                            rs.getString("uuid"),
                            rs.getString("name"),
                            rs.getString("info"),
                            SqlUtils.getTimestamp(rs, "created_at"),
                            OrganizationService.getOrganization(connection, rs.getLong("organization_id")).name);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists an organization's clusters, highest id first, each with its topics and a per-server
     * status map. Each row costs further lookups: the organization, the topics (which reload the
     * cluster) and the status. So the work grows with the number of clusters. On an SQL error the
     * clusters built so far are returned.
     */
    public static Object getAllKafkaClusters(Connection dbConnection, long organizationId) {
        List<KafkaCluster> kafkaClusters = new ArrayList<>();
        final String QUERY = "SELECT * FROM `kafka_clusters` WHERE organization_id = ? ORDER BY id DESC";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    KafkaCluster kafkaCluster = new KafkaCluster(
                            rs.getLong("id"),
                            rs.getString("uuid"),
                            rs.getString("name"),
                            rs.getString("info"),
                            SqlUtils.getTimestamp(rs, "created_at"),
                            OrganizationService.getOrganization(dbConnection, rs.getLong("organization_id")).name);

                    kafkaCluster.setTopics(TopicService.getTopicsByClusterId(dbConnection, kafkaCluster.id));

                    // Status is looked up by uuid rather than id because push_logs refers to
                    // clusters through kafka_cluster_uuid.
                    Map<String, Integer> statuses = getKafkaClusterStatus(dbConnection, kafkaCluster.uuid);
                    kafkaCluster.setStatus(statuses);
                    // A cluster whose uuid has no server-type log rows gets an empty map, and
                    // hasStatus is false.
                    kafkaCluster.setHasStatus(statuses.size() > 0);

                    kafkaClusters.add(kafkaCluster);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return kafkaClusters;
    }

    /**
     * Inserts a cluster and returns its generated id via SqlUtils.getId. Any exception, from the
     * insert or from reading the key, yields -1.
     */
    public static long createKafkaCluster(Connection dbConnection, String uuid, String name, String info, long organizationId) {
        String sql = "INSERT INTO `kafka_clusters`(uuid, name, info, organization_id) VALUES(?,?,?,?)";
        try (PreparedStatement pstmt = dbConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, uuid);
            pstmt.setString(2, name);
            pstmt.setString(3, info);
            pstmt.setLong(4, organizationId);

            pstmt.executeUpdate();
            return SqlUtils.getId(pstmt);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes only when both id and organizationId match, so a caller cannot remove another
     * organization's cluster. Returns true when at least one row was removed.
     */
    public static boolean deleteKafkaClusterById(String id, Connection connection, long organizationId) {
        final String sql = "DELETE FROM `kafka_clusters` WHERE id = ? AND organization_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, id);
            stmt.setLong(2, organizationId);
            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike getAllKafkaClusters, this has no organization filter: it returns the clusters of
     * every organization, with topics but without status.
     */
    public static Object getConfigsAndTopics(Connection connection) {
        List<KafkaCluster> kafkaClusters = new ArrayList<>();
        final String QUERY = "SELECT * FROM `kafka_clusters` ORDER BY id DESC";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                KafkaCluster kafkaCluster = new KafkaCluster(
                        rs.getLong("id"),
                        rs.getString("uuid"),
                        rs.getString("name"),
                        rs.getString("info"),
                        SqlUtils.getTimestamp(rs, "created_at"),
                        OrganizationService.getOrganization(connection, rs.getLong("organization_id")).name);

                kafkaCluster.setTopics(TopicService.getTopicsByClusterId(connection, kafkaCluster.id));
                kafkaClusters.add(kafkaCluster);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return kafkaClusters;
    }

    /**
     * Reads only the newest kafka_config_logs row by updated_at. The map holds the key id when
     * such a row exists, and is empty when the table is empty or the query fails.
     */
    public static Object getCheckConfigsAndTopics(Connection dbConnection) {
        Map<String, Integer> result = new HashMap<>();
        final String QUERY = "SELECT * FROM `kafka_config_logs` ORDER BY updated_at DESC LIMIT 1";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                result.put("id", rs.getInt("id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Changes name, info and uuid only on a row owned by organizationId. A null id fails while
     * unboxing in setInt and, like any other exception, returns false.
     */
    public static boolean updateKafkaCluster(Connection dbConnection, Integer id, String name, String info, String uuid, long organizationId) {
        String sql = "UPDATE `kafka_clusters` SET name = ?, info = ?, uuid = ? WHERE id = ? AND organization_id = ?";
        try (PreparedStatement pstmt = dbConnection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setString(2, info);
            pstmt.setString(3, uuid);
            pstmt.setInt(4, id);
            pstmt.setLong(5, organizationId);

            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends one log row tagged with the cluster uuid, the server and logType. Failures are
     * printed and dropped, so the caller cannot tell whether the row was stored.
     */
    public static void putServerLogs(Connection dbConnection, String uuid, String log, String serverId, int logType) {
        String sql = "INSERT INTO `push_logs`(kafka_cluster_uuid, log, server_id, log_type) VALUES(?,?,?,?)";
        try (PreparedStatement pstmt = dbConnection.prepareStatement(sql)) {
            pstmt.setString(1, uuid);
            pstmt.setString(2, log);
            pstmt.setString(3, serverId);
            pstmt.setInt(4, logType);

            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every push_logs row of the cluster uuid, whatever its type or age.
     */
    public static void deleteServerLogs(Connection dbConnection, String uuid) {
        final String sql = "DELETE FROM `push_logs` WHERE kafka_cluster_uuid = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the 100 newest log rows of a cluster by server id, into maps holding a logs list and
     * a status. The inner query takes the newest 100 and the outer one re-sorts them ascending, so
     * each list reads oldest to newest. With 150 rows, the oldest 50 are never shown.
     */
    public static Object getServiceLogs(Connection dbConnection, String uuid) {
        Map<String, HashMap<String, Object>> logs = new HashMap<>();
        final String QUERY = "SELECT * FROM (SELECT * FROM `push_logs` WHERE kafka_cluster_uuid = ? ORDER BY created_at DESC LIMIT 100) t ORDER BY created_at ASC";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setString(1, uuid);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Each line becomes "[time] [serverId] message", with the time formatted in
                    // the system zone and the [KAFKA] result tags stripped by trimLog.
                    String time = formatter.format(Instant.ofEpochMilli(SqlUtils.getTimestamp(rs, "created_at")));
                    String log = rs.getString("log");
                    String serverId = rs.getString("server_id");

                    StringBuilder sb = new StringBuilder();
                    sb.append("[").append(time).append("] ");
                    sb.append("[").append(serverId).append("] ");
                    sb.append(trimLog(log));

                    HashMap<String, Object> info = logs.get(serverId);

                    if (info == null) {
                        info = new HashMap<>();
                        logs.put(serverId, info);
                    }

                    // Setup logs for server
                    List<String> logList = (List<String>) info.get("logs");
                    if (logList == null) {
                        logList = new ArrayList<>();
                        info.put("logs", logList);
                    }

                    logList.add(sb.toString());

                    // Get server status
                    if (info.get("status") == null) {
                        // The status is looked up only on a server's first row, so each server
                        // costs one extra query however many lines it has.
                        info.put("status", getKafkaClusterStatusByServerId(dbConnection, uuid, serverId));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Removes the three [KAFKA] result markers wherever they appear in the text. Surrounding
     * spaces and any other text stay as they are.
     */
    private static String trimLog(String log) {
        String newLog = log.replace("[KAFKA] FAILED", "");
        newLog = newLog.replace("[KAFKA] SUCCESS", "");
        newLog = newLog.replace("[KAFKA] NEUTRAL", "");

        return newLog;
    }

    /**
     * Counts an organization's clusters, returning 0 when the query fails.
     */
    public static int getNumberOfKafkaClusters(Connection dbConnection, long organizationId) {
        final String QUERY = "SELECT COUNT(*) FROM `kafka_clusters` WHERE organization_id = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs the same count as getNumberOfKafkaClusters but returns it as a boxed Integer, with 0 on
     * failure.
     */
    public static Integer getKafkaClusterCount(Connection dbConnection, long organizationId) {
        final String QUERY = "SELECT COUNT(*) FROM `kafka_clusters` WHERE organization_id = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans the 10 newest server-type rows of one server, and the first row whose text contains
     * SUCCESS decides: 1 if it is under 60000 ms old, 0 otherwise. For example, a SUCCESS 45 s ago
     * gives 1 and one 90 s ago gives 0. Ten rows without SUCCESS also give 0.
     */
    public static int getKafkaClusterStatusByServerId(Connection dbConnection, String uuid, String serverId) {
        final String QUERY = "SELECT * FROM `push_logs` WHERE kafka_cluster_uuid = ? AND server_id = ? AND log_type = ? ORDER BY created_at DESC LIMIT 10";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setString(1, uuid);
            stmt.setString(2, serverId);
            stmt.setInt(3, LOG_TYPE_SERVER);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String log = rs.getString("log");
                    if (log.contains("SUCCESS")) {
                        long recordTime = SqlUtils.getTimestamp(rs, "created_at");
                        long currentTime = Instant.now().toEpochMilli();
                        long diff = currentTime - recordTime;
                        if (diff < 60000) {
                            return KAFKA_CLUSTER_STATUS_SUCCESS;
                        }
                        // Older rows are not consulted once a SUCCESS row is found, since rows
                        // come newest first.
                        return KAFKA_CLUSTER_STATUS_FAILED;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return KAFKA_CLUSTER_STATUS_FAILED;
    }

    /**
     * Maps each server id to a status, using the 100 newest server-type rows of the cluster read
     * newest first. Each row overwrites its server's entry until success is stored, so a recent
     * SUCCESS behind newer failures still wins. Example: for server A, FAILED 10 s ago then
     * SUCCESS 30 s ago store 0 and then 1, and A ends at 1. Servers with no row among the 100 are
     * absent from the map.
     */
    public static Map<String, Integer> getKafkaClusterStatus(Connection dbConnection, String uuid) {
        Map<String, Integer> status = new HashMap<>();
        final String QUERY = "SELECT * FROM `push_logs` WHERE kafka_cluster_uuid = ? AND log_type = ? ORDER BY created_at DESC LIMIT 100";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setString(1, uuid);
            stmt.setInt(2, LOG_TYPE_SERVER);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String serverId = rs.getString("server_id");
                    String log = rs.getString("log");
                    Integer st = status.get(serverId);

                    // Once success is stored for a server, its remaining, older rows cannot change
                    // it.
                    if (st != null && st == KAFKA_CLUSTER_STATUS_SUCCESS) {
                        continue;
                    }

                    if (log.contains("SUCCESS")) {
                        long recordTime = SqlUtils.getTimestamp(rs, "created_at");
                        long currentTime = Instant.now().toEpochMilli();
                        long diff = currentTime - recordTime;
                        if (diff < 60000) { // under one minute
                            status.put(serverId, KAFKA_CLUSTER_STATUS_SUCCESS);
                        } else {
                            status.put(serverId, KAFKA_CLUSTER_STATUS_FAILED);
                        }
                        continue;
                    }
                    status.put(serverId, KAFKA_CLUSTER_STATUS_FAILED);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Deletes log rows older than retainSeconds. Example: at 1,000,000 s since the epoch with
     * retainSeconds 86400, the cutoff is 913,600, and rows created earlier are removed.
     */
    public static void cleanLogs(Connection dbConnection, long retainSeconds) {
        long cutoffTimeSeconds = (System.currentTimeMillis() / 1000) - retainSeconds;

        String sql = "DELETE FROM `push_logs` WHERE UNIX_TIMESTAMP(created_at) < ?";

        // SQLite has no UNIX_TIMESTAMP. strftime('%s') yields text, and adding 0 turns it into a
        // number so the comparison with the bound long is numeric.
        if (Configuration.getDbType().equals("sqlite")) {
            sql = "DELETE FROM `push_logs` WHERE strftime('%s', created_at) + 0 < ?";
        }

        try (PreparedStatement pstmt = dbConnection.prepareStatement(sql)) {
            pstmt.setLong(1, cutoffTimeSeconds);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
