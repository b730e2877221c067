/*
 * Stores and reads per-server cluster metric snapshots in the cluster_stats table over a JDBC
 * connection supplied by the caller. Two putStats overloads insert one row each and differ only in
 * whether created_at is bound. getServers lists the server ids present. getStats returns the
 * newest 60 raw rows, while getStatsOneDay and getStatsOneWeek return smoothed, down-sampled
 * series, and cleanStats deletes rows older than a retention period. Every method is static, opens
 * and closes its own statements, and prints any exception instead of throwing it, so on failure
 * callers get an empty or partial list or no effect.
 */
package com.sylador.web.config;

import com.sylador.config.Configuration;
import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * No method here closes or commits the connection, so when writes take effect depends on how the
 * caller has set up that connection.
 */
public class ClusterStatsService {

    /**
     * Inserts one snapshot without created_at in the column list, so that column gets whatever the
     * table assigns on insert. The 18 placeholders are bound by position, so the setter indexes
     * below must follow the column list order exactly; reordering either side stores values in the
     * wrong columns without any error.
     */
    public static void putStats(Connection dbConnection, ClusterStatsCreateRequest stats) {
        String sql = "INSERT INTO cluster_stats (" +
                "connected_sessions, connected_sessions_web, connected_sessions_mobile, connected_sessions_desktop, " +
                "session_connections_second, session_disconnections_second, in_publish_messages_second, " +
                "out_publish_messages_second, in_bytes_second, out_bytes_second, client_in_publish_messages_second, " +
                "connect_rate_recovery_success_second, connect_rate_recovery_fail_second, client_publish_failed_second, " +
                "subjects, history_memory_used_bytes, consumer_records_read, server_id) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            // A null stats throws NullPointerException here; the catch below prints it and no row
            // is inserted.
            ps.setDouble(1, stats.getConnected_sessions());
            ps.setDouble(2, stats.getConnected_sessions_web());
            ps.setDouble(3, stats.getConnected_sessions_mobile());
            ps.setDouble(4, stats.getConnected_sessions_desktop());
            ps.setDouble(5, stats.getSession_connections_log_disk_per_second());
            ps.setDouble(6, stats.getSession_disconnections_log_disk_per_second());
            ps.setDouble(7, stats.getIn_publish_messages_log_disk_per_second());
            ps.setDouble(8, stats.getOut_publish_messages_log_disk_per_second());
            ps.setDouble(9, stats.getIn_bytes_log_disk_per_second());
            ps.setDouble(10, stats.getOut_bytes_log_disk_per_second());
            ps.setDouble(11, stats.getClient_in_publish_messages_log_disk_per_second());
            ps.setDouble(12, stats.getConnect_rate_recovery_success_log_disk_per_second());
            ps.setDouble(13, stats.getConnect_rate_recovery_fail_log_disk_per_second());
            ps.setDouble(14, stats.getClient_publish_failed_second());
            ps.setDouble(15, stats.getSubjects());
            ps.setDouble(16, stats.getHistory_memory_used_bytes());
            ps.setDouble(17, stats.getConsumer_records_read());
            // server_id is the only text column, and it is the value that getServers groups on and
            // the read queries filter on.
            ps.setString(18, stats.getServer_id());

            ps.executeUpdate();

        } catch (Exception e) {
            // Any SQL or binding failure is printed and not rethrown, so the caller cannot tell
            // whether the row was written.
            e.printStackTrace();
        }
    }

    /**
     * Same insert as the two-argument overload, but it also binds created_at at position 19 as an
     * int, so the caller chooses the row's time.
     */
    public static void putStats(Connection dbConnection, ClusterStatsCreateRequest stats, Integer createdAt) {
        String sql = "INSERT INTO cluster_stats (" +
                "connected_sessions, connected_sessions_web, connected_sessions_mobile, connected_sessions_desktop, " +
                "session_connections_second, session_disconnections_second, in_publish_messages_second, " +
                "out_publish_messages_second, in_bytes_second, out_bytes_second, client_in_publish_messages_second, " +
                "connect_rate_recovery_success_second, connect_rate_recovery_fail_second, client_publish_failed_second, " +
                "subjects, history_memory_used_bytes, consumer_records_read, server_id, created_at) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            ps.setDouble(1, stats.getConnected_sessions());
            ps.setDouble(2, stats.getConnected_sessions_web());
            ps.setDouble(3, stats.getConnected_sessions_mobile());
            ps.setDouble(4, stats.getConnected_sessions_desktop());
            ps.setDouble(5, stats.getSession_connections_log_disk_per_second());
            ps.setDouble(6, stats.getSession_disconnections_log_disk_per_second());
            ps.setDouble(7, stats.getIn_publish_messages_log_disk_per_second());
            ps.setDouble(8, stats.getOut_publish_messages_log_disk_per_second());
            ps.setDouble(9, stats.getIn_bytes_log_disk_per_second());
            ps.setDouble(10, stats.getOut_bytes_log_disk_per_second());
            ps.setDouble(11, stats.getClient_in_publish_messages_log_disk_per_second());
            ps.setDouble(12, stats.getConnect_rate_recovery_success_log_disk_per_second());
            ps.setDouble(13, stats.getConnect_rate_recovery_fail_log_disk_per_second());
            ps.setDouble(14, stats.getClient_publish_failed_second());
            ps.setDouble(15, stats.getSubjects());
            ps.setDouble(16, stats.getHistory_memory_used_bytes());
            ps.setDouble(17, stats.getConsumer_records_read());
            ps.setString(18, stats.getServer_id());
            // createdAt is unboxed for setInt; a null value throws NullPointerException inside the
            // try, the catch prints it, and nothing is inserted.
            ps.setInt(19, createdAt);

            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a List<String> typed as Object. GROUP BY gives each distinct server_id once, and
     * with no ORDER BY the order is whatever the database returns. An empty table gives an empty
     * list, and a failure part way through keeps the ids read so far.
     */
    public static Object getServers(Connection dbConnection) {
        List<String> servers = new ArrayList<>();
        String sql = "SELECT server_id FROM cluster_stats GROUP BY server_id";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                servers.add(rs.getString("server_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Returns up to the 60 newest rows for one server as ClusterStats, oldest first. The inner
     * query sorts descending with LIMIT to pick the newest 60, and the outer query re-sorts them
     * ascending so the list runs forward in time. With only 25 rows stored, all 25 come back; an
     * unknown serverId gives an empty list.
     */
    public static Object getStats(Connection dbConnection, String serverId) {
        List<ClusterStats> stats = new ArrayList<>();
        String sql = "SELECT * FROM " +
                "(SELECT * FROM cluster_stats WHERE server_id = ? ORDER BY created_at DESC LIMIT 60) t " +
                "ORDER BY created_at ASC";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            ps.setString(1, serverId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by name, so their order in the result set does not matter,
                    // but each name must exist in the table, and the constructor arguments are
                    // positional and must stay in this order.
                    stats.add(new ClusterStats(
                            rs.getDouble("connected_sessions"),
                            rs.getDouble("connected_sessions_web"),
                            rs.getDouble("connected_sessions_mobile"),
                            rs.getDouble("connected_sessions_desktop"),
                            rs.getDouble("session_connections_second"),
                            rs.getDouble("session_disconnections_second"),
                            rs.getDouble("in_publish_messages_second"),
                            rs.getDouble("out_publish_messages_second"),
                            rs.getDouble("in_bytes_second"),
                            rs.getDouble("out_bytes_second"),
                            rs.getDouble("client_in_publish_messages_second"),
                            rs.getDouble("connect_rate_recovery_success_second"),
                            rs.getDouble("connect_rate_recovery_fail_second"),
                            rs.getDouble("client_publish_failed_second"),
                            rs.getDouble("subjects"),
                            rs.getDouble("history_memory_used_bytes"),
                            rs.getDouble("consumer_records_read"),
                            SqlUtils.getTimestamp(rs, "created_at")
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * Returns a smoothed one-day series for one server. Each metric is averaged over 25 rows
     * centred on the current row (12 before and 12 after in created_at order), ROW_NUMBER counts
     * from the newest row down, and only rows with (row_num - 1) % 25 = 12 are kept: row_num 13,
     * 38, 63 and so on. Because the window width equals the modulus, each kept row is the centre
     * of its own block of 25 and the blocks do not overlap. With 1440 rows, 13 + 25k <= 1440
     * allows k from 0 to 57, which gives 58 points, and fewer than 13 rows gives an empty list.
     */
    public static Object getStatsOneDay(Connection dbConnection, String serverId) {
        List<ClusterStats> stats = new ArrayList<>();
        // Window functions are evaluated before the inner ORDER BY and LIMIT, so the averages and
        // row numbers cover all of this server's rows. LIMIT then keeps the rows numbered 1 to
        // 1440, and a window at the oldest edge can still average in rows beyond them. Window
        // half-width, kept remainder and modulus must stay in step (12, 12 and 2 × 12 + 1);
        // changing one alone moves kept rows off their window centres or leaves blocks overlapping
        // or with gaps.
        String sql = "SELECT created_at, a.* FROM ( " +
                "    SELECT created_at, " +
                "        AVG(connected_sessions) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connected_sessions, " +
                "        AVG(connected_sessions_web) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connected_sessions_web, " +
                "        AVG(connected_sessions_mobile) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connected_sessions_mobile, " +
                "        AVG(connected_sessions_desktop) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connected_sessions_desktop, " +
                "        AVG(session_connections_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as session_connections_second, " +
                "        AVG(session_disconnections_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as session_disconnections_second, " +
                "        AVG(in_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as in_publish_messages_second, " +
                "        AVG(out_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as out_publish_messages_second, " +
                "        AVG(in_bytes_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as in_bytes_second, " +
                "        AVG(out_bytes_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as out_bytes_second, " +
                "        AVG(client_in_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as client_in_publish_messages_second, " +
                "        AVG(client_publish_failed_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as client_publish_failed_second, " +
                "        AVG(connect_rate_recovery_success_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connect_rate_recovery_success_second, " +
                "        AVG(connect_rate_recovery_fail_second) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as connect_rate_recovery_fail_second, " +
                "        AVG(subjects) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as subjects, " +
                "        AVG(history_memory_used_bytes) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as history_memory_used_bytes, " +
                "        AVG(consumer_records_read) OVER (ORDER BY created_at ROWS BETWEEN 12 PRECEDING AND 12 FOLLOWING) as consumer_records_read, " +
                "        ROW_NUMBER() OVER (ORDER BY created_at DESC) as row_num " +
                "    FROM cluster_stats " +
                "    WHERE server_id = ? ORDER BY created_at DESC LIMIT 1440" + //1440 == 1 days * 24 hours * 60 minutes
                ") as a WHERE (row_num - 1) % 25 = 12 ORDER BY created_at ASC";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            ps.setString(1, serverId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Same mapping as getStats: each averaged column is aliased back to its
                    // original column name, so the reads by name are unchanged.
                    stats.add(new ClusterStats(
                            rs.getDouble("connected_sessions"),
                            rs.getDouble("connected_sessions_web"),
                            rs.getDouble("connected_sessions_mobile"),
                            rs.getDouble("connected_sessions_desktop"),
                            rs.getDouble("session_connections_second"),
                            rs.getDouble("session_disconnections_second"),
                            rs.getDouble("in_publish_messages_second"),
                            rs.getDouble("out_publish_messages_second"),
                            rs.getDouble("in_bytes_second"),
                            rs.getDouble("out_bytes_second"),
                            rs.getDouble("client_in_publish_messages_second"),
                            rs.getDouble("connect_rate_recovery_success_second"),
                            rs.getDouble("connect_rate_recovery_fail_second"),
                            rs.getDouble("client_publish_failed_second"),
                            rs.getDouble("subjects"),
                            rs.getDouble("history_memory_used_bytes"),
                            rs.getDouble("consumer_records_read"),
                            SqlUtils.getTimestamp(rs, "created_at")
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * Weekly version of the same scheme, with a 169-row window (84 before, 84 after) and modulus
     * 169, so the kept rows have row_num 85, 254, 423 and so on. Within 10080 rows, 85 + 169k <=
     * 10080 allows k from 0 to 59, which gives 60 points, and a server with fewer than 85 rows
     * yields an empty list.
     */
    public static Object getStatsOneWeek(Connection dbConnection, String serverId) {
        List<ClusterStats> stats = new ArrayList<>();
        // As in the daily query, the half-width and the kept remainder must both be 84 and the
        // modulus 2 × 84 + 1, and the averages are computed before LIMIT removes older rows.
        String sql = "SELECT created_at, a.* FROM ( " +
                "    SELECT created_at, " +
                "        AVG(connected_sessions) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connected_sessions, " +
                "        AVG(connected_sessions_web) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connected_sessions_web, " +
                "        AVG(connected_sessions_mobile) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connected_sessions_mobile, " +
                "        AVG(connected_sessions_desktop) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connected_sessions_desktop, " +
                "        AVG(session_connections_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as session_connections_second, " +
                "        AVG(session_disconnections_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as session_disconnections_second, " +
                "        AVG(in_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as in_publish_messages_second, " +
                "        AVG(out_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as out_publish_messages_second, " +
                "        AVG(in_bytes_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as in_bytes_second, " +
                "        AVG(out_bytes_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as out_bytes_second, " +
                "        AVG(client_in_publish_messages_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as client_in_publish_messages_second, " +
                "        AVG(client_publish_failed_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as client_publish_failed_second, " +
                "        AVG(connect_rate_recovery_success_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connect_rate_recovery_success_second, " +
                "        AVG(connect_rate_recovery_fail_second) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as connect_rate_recovery_fail_second, " +
                "        AVG(subjects) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as subjects, " +
                "        AVG(history_memory_used_bytes) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as history_memory_used_bytes, " +
                "        AVG(consumer_records_read) OVER (ORDER BY created_at ROWS BETWEEN 84 PRECEDING AND 84 FOLLOWING) as consumer_records_read, " +
                "        ROW_NUMBER() OVER (ORDER BY created_at DESC) as row_num " +
                "    FROM cluster_stats " +
                "    WHERE server_id = ? ORDER BY created_at DESC LIMIT 10080" +  //10080 == 1 week * 7 days * 24 hours * 60 minutes
                ") as a WHERE (row_num - 1) % 169 = 84 ORDER BY created_at ASC";

        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            ps.setString(1, serverId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    stats.add(new ClusterStats(
                            rs.getDouble("connected_sessions"),
                            rs.getDouble("connected_sessions_web"),
                            rs.getDouble("connected_sessions_mobile"),
                            rs.getDouble("connected_sessions_desktop"),
                            rs.getDouble("session_connections_second"),
                            rs.getDouble("session_disconnections_second"),
                            rs.getDouble("in_publish_messages_second"),
                            rs.getDouble("out_publish_messages_second"),
                            rs.getDouble("in_bytes_second"),
                            rs.getDouble("out_bytes_second"),
                            rs.getDouble("client_in_publish_messages_second"),
                            rs.getDouble("connect_rate_recovery_success_second"),
                            rs.getDouble("connect_rate_recovery_fail_second"),
                            rs.getDouble("client_publish_failed_second"),
                            rs.getDouble("subjects"),
                            rs.getDouble("history_memory_used_bytes"),
                            rs.getDouble("consumer_records_read"),
                            SqlUtils.getTimestamp(rs, "created_at")
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * Deletes rows whose created_at is more than retainSeconds in the past. The cutoff is in epoch
     * seconds: with the clock at 100000 s and retainSeconds 3600, the cutoff is 96400, and only
     * rows stamped before second 96400 are removed. A retainSeconds of zero removes every row
     * older than the current second, and a negative value puts the cutoff in the future.
     */
    public static void cleanStats(Connection dbConnection, long retainSeconds) {
        long cutoffTimeSeconds = (System.currentTimeMillis() / 1000) - retainSeconds;

        // The default statement turns created_at into epoch seconds with MySQL's UNIX_TIMESTAMP,
        // which SQLite does not provide, so the SQLite branch replaces it.
        String sql = "DELETE FROM `cluster_stats` WHERE UNIX_TIMESTAMP(created_at) < ?";
        if (Configuration.getDbType().equals("sqlite")) {
            // strftime('%s', ...) returns text, and SQLite ranks any text above any number, so the
            // + 0 makes it numeric before the comparison with the bound long; without it the
            // condition would never be true.
            sql = "DELETE FROM `cluster_stats` WHERE strftime('%s', created_at) + 0 < ?";
        }

        try (PreparedStatement pstmt = dbConnection.prepareStatement(sql)) {
            pstmt.setLong(1, cutoffTimeSeconds);
            pstmt.executeUpdate();
        } catch (Exception e) {
            // A failure leaves every row in place and is only printed.
            e.printStackTrace();
        }
    }
}
