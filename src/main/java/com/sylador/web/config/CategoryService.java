/*
 * Provides JDBC access to the `categories` table. create, delete, getAllCategoriesByOrganization,
 * exists and getCategoryCount are filtered by organization. getAllCategories,
 * getDistinctCategories, getByID and getAllCategoriesByMap read across all organizations. Errors
 * are printed and become an empty collection, null, false or 0.
 */
package com.sylador.web.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryService {

    /**
     * Returns every category of every organization as a List<Category> typed as Object.
     */
    public static Object getAllCategories(Connection connection) {
        final List<Category> categories = new ArrayList<>();
        final String QUERY = "SELECT * FROM `categories`";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                categories.add(new Category(rs.getLong("id"), rs.getString("name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * DISTINCT collapses a name shared by several organizations into one entry. The id -1 is used
     * because no single row stands behind it.
     */
    public static Object getDistinctCategories(Connection connection) {
        final List<Category> categories = new ArrayList<>();
        final String QUERY = "SELECT DISTINCT name FROM `categories`";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                categories.add(new Category(-1, rs.getString("name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Returns true once the insert runs and catches any Exception, not only SQLException. There is
     * no duplicate check here; CategoryController calls exists first.
     */
    public static boolean create(Connection connection, String name, long organizationId) {
        final String sql = "INSERT INTO `categories`(name, organization_id) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setLong(2, organizationId);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The id is bound as a string for the database to compare with the id column. Both conditions
     * must hold, so another organization's row is never deleted and the result is false.
     */
    public static boolean delete(String id, Connection connection, long organizationId) {
        final String sql = "DELETE FROM `categories` WHERE id = ? AND organization_id = ?";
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
     * Looks up by id in any organization and returns null when absent or on error.
     */
    public static Category getByID(Connection c, int id) {
        final String sql = "SELECT * FROM `categories` WHERE id = ?";
        try (PreparedStatement stmt = c.prepareStatement(sql)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new Category(rs.getLong("id"), rs.getString("name"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keyed by name across all organizations. When two rows share a name, the one read last
     * replaces the earlier one.
     */
    public static Map<String, Category> getAllCategoriesByMap(Connection connection) {
        final Map<String, Category> categories = new HashMap<>();
        final String QUERY = "SELECT * FROM `categories`";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                categories.put(rs.getString("name"), new Category(rs.getLong("id"), rs.getString("name")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    public static Object getAllCategoriesByOrganization(Connection dbConnection, long organizationId) {
        final List<Category> categories = new ArrayList<>();
        final String QUERY = "SELECT * FROM `categories` WHERE organization_id = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    categories.add(new Category(rs.getLong("id"), rs.getString("name")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * True when at least one row matches. A failed query also returns false, so it reads as "does
     * not exist".
     */
    public static boolean exists(Connection dbConnection, String name, long organizationId) {
        final String QUERY = "SELECT * FROM `categories` WHERE name = ? AND organization_id = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setString(1, name);
            stmt.setLong(2, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 both when the query fails and when no row comes back.
     */
    public static Integer getCategoryCount(Connection dbConnection, long organizationId) {
        final String QUERY = "SELECT COUNT(*) FROM `categories` WHERE organization_id = ?";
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
