/*
 * Reads and writes rows of the cluster_secrets table through a connection that the caller opens
 * and closes. Each method prepares one statement, binds its values as parameters, and closes the
 * statement and result set before returning. Failures are printed and turned into a neutral result
 * (false, null, 0, or the list read so far), so a caller cannot tell an error from an empty
 * answer. Deletion and the per-organization reads filter on organization_id, while the lookup by
 * uuid and getAllSecrets span all organizations.
 */
package com.sylador.web.config;

import com.sylador.common.CommonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The signing keys of each organization. A key's uuid is the secret_id claim of the tokens it
 * signs.
 */
public class ClusterSecretService {

    public static boolean create(Connection connection, String name, String type, String secret, long organizationId) {
        final String sql = "INSERT INTO `cluster_secrets`(name, type, secret, uuid, organization_id) VALUES(?,?,?,?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setString(2, type);
            pstmt.setString(3, secret);
            // The uuid is made here: 10 characters drawn from 62, about 8.4 × 10^17 possible
            // values. Callers supply only the name, type and secret.
            pstmt.setString(4, CommonUtils.generateRandomUuid(10));
            pstmt.setLong(5, organizationId);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean delete(Connection connection, long id, long organizationId) {
        final String sql = "DELETE FROM `cluster_secrets` WHERE id = ? AND organization_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, id);
            stmt.setLong(2, organizationId);
            // Both id and organization must match. An id belonging to another organization removes
            // no row and returns false, which the admin page tests expect to end as a 404.
            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Object getAllSecrets(Connection connection) {
        // No organization is passed, so select binds nothing and the keys of every organization
        // are returned.
        return select(connection, "SELECT * FROM `cluster_secrets`", null);
    }

    public static Object getAllSecretsByOrganization(Connection connection, long organizationId) {
        return select(connection, "SELECT * FROM `cluster_secrets` WHERE organization_id = ?", organizationId);
    }

    public static ClusterSecret getClusterSecretByUuid(Connection connection, String uuid) {
        final String QUERY = "SELECT * FROM `cluster_secrets` WHERE uuid = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setString(1, uuid);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is used. No row, or an SQL error, gives null.
                if (rs.next()) {
                    return createClusterSecret(rs);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getNumberOfSecrets(Connection connection, long organizationId) {
        final String QUERY = "SELECT COUNT(*) FROM `cluster_secrets` WHERE organization_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Also reached on an SQL error, so a failed count reads as zero keys.
        return 0;
    }

    public static Integer getSecretCount(Connection connection, long organizationId) {
        // The same count, boxed as an Integer.
        return getNumberOfSecrets(connection, organizationId);
    }

    private static List<ClusterSecret> select(Connection connection, String query, Long organizationId) {
        final List<ClusterSecret> secrets = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            // Parameter 1 is bound only when an organization is given. A query passed with an id
            // must therefore have exactly one placeholder, and a query passed with null must have
            // none.
            if (organizationId != null) {
                stmt.setLong(1, organizationId);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    secrets.add(createClusterSecret(rs));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // After an SQL error the list holds the rows read before it, possibly none.
        return secrets;
    }

    private static ClusterSecret createClusterSecret(ResultSet rs) throws SQLException {
        // organization_id is not read, so the ClusterSecret carries only id, name, type, secret
        // and uuid.
        return new ClusterSecret(rs.getLong("id"), rs.getString("name"), rs.getString("type"), rs.getString("secret"), rs.getString("uuid"));
    }
}
