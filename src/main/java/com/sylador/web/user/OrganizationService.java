/*
 * Stores and loads organizations in the organizations table over a JDBC connection passed in by
 * the caller, which neither method closes.
 */
package com.sylador.web.user;

import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OrganizationService {

    public static long insert(Connection c, String name) throws SQLException {

        final String sql = "INSERT INTO `organizations`(name) VALUES(?)";

        // Generated keys are requested so SqlUtils.getId can read the new row's id from this same
        // statement.
        try (PreparedStatement pstmt = c.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {

            pstmt.setString(1, name);

            pstmt.executeUpdate();

            return SqlUtils.getId(pstmt);

        }
    }

    public static Organization getOrganization(Connection c, long organization_id) {

        final String QUERY = "SELECT * FROM `organizations` WHERE id = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {

            stmt.setLong(1, organization_id);

            try (ResultSet rs = stmt.executeQuery()) {

                // Returns null both when no row matches and when an SQLException occurs, which is
                // only printed.
                if (rs.next()) {
                    return new Organization(rs.getLong("id"),
                            rs.getString("name"));
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
