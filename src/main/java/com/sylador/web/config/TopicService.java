/*
 * Runs topic queries on kafka_topics and limits them to an organization by joining or
 * sub-selecting kafka_clusters through kafka_cluster_id. Read methods attach a KafkaCluster loaded
 * through KafkaClusterService, while KafkaClusterService in turn calls getTopicsByClusterId when
 * it lists clusters. SQL errors are printed and become an empty or partial list, false, 0 or, for
 * isNameTaken, true.
 */
package com.sylador.web.config;

import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicService {

    /**
     * Lists the topics on the organization's clusters, newest first. The cluster is loaded for
     * each row with its own query plus an organization lookup, so the work grows with the number
     * of topics.
     */
    public static Object getAllTopics(Connection connection, long organizationId) {
        List<Topic> topics = new ArrayList<>();

        final String QUERY = "SELECT * FROM `kafka_topics` JOIN `kafka_clusters` ON kafka_topics.kafka_cluster_id = kafka_clusters.id WHERE kafka_clusters.organization_id = ? ORDER BY kafka_topics.created_at DESC";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    topics.add(new Topic(
                            rs.getLong("id"),
                            rs.getString("name"),
                            KafkaClusterService.getKafkaCluster(connection, rs.getLong("kafka_cluster_id")),
                            SqlUtils.getTimestamp(rs, "created_at")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topics;
    }

    /**
     * Returns true only when the INSERT ... SELECT wrote a row. An unknown cluster id, or one
     * outside the organization, writes nothing and returns false.
     */
    public static boolean createTopic(Connection connection, String name, long kafkaClusterId, long organizationId) {
        // Only on a cluster of the organization: no row is inserted for another one's cluster
        String sql = "INSERT INTO `kafka_topics`(name, kafka_cluster_id) SELECT ?, id FROM `kafka_clusters` WHERE id = ? AND organization_id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setLong(2, kafkaClusterId);
            pstmt.setLong(3, organizationId);

            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The subquery limits deletion to topics on the organization's clusters. Returns true when at
     * least one row was removed.
     */
    public static boolean deleteTopicById(String id, Connection connection, long organizationId) {
        final String sql = "DELETE FROM `kafka_topics` WHERE id = ? AND kafka_cluster_id IN (SELECT id FROM `kafka_clusters` WHERE organization_id = ?)";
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
     * Loads the cluster once before the topic query and shares that one object among all returned
     * topics. It is null if the cluster lookup failed. No organization filter is applied here.
     */
    public static List<Topic> getTopicsByClusterId(Connection connection, long clusterId) {
        List<Topic> topics = new ArrayList<>();

        final String QUERY = "SELECT * FROM `kafka_topics` WHERE kafka_cluster_id = ? ORDER BY created_at DESC";
        KafkaCluster kafkaCluster = KafkaClusterService.getKafkaCluster(connection, clusterId);
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, clusterId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    topics.add(new Topic(
                            rs.getLong("id"),
                            rs.getString("name"),
                            kafkaCluster,
                            SqlUtils.getTimestamp(rs, "created_at")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topics;
    }

    /**
     * Compares names across all clusters of the organization. A query failure returns true, so the
     * controller refuses the create.
     */
    public static boolean isNameTaken(String name, Connection dbConnection, long organizationId) {
        final String QUERY = "SELECT * FROM `kafka_topics` JOIN `kafka_clusters` ON kafka_topics.kafka_cluster_id = kafka_clusters.id WHERE kafka_clusters.organization_id = ? AND kafka_topics.name = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts topics on the organization's clusters, returning 0 when the query fails.
     */
    public static Integer getTopicCount(Connection dbConnection, long organizationId) {
        final String QUERY = "SELECT COUNT(*) FROM `kafka_topics` JOIN `kafka_clusters` ON kafka_topics.kafka_cluster_id = kafka_clusters.id WHERE kafka_clusters.organization_id = ?";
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
}
