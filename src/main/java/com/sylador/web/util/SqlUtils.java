/*
 * Opens JDBC connections from Configuration and reads rows with driver-tolerant helpers. For
 * sqlite it switches each new connection to WAL journaling and enables foreign keys. The three
 * account-creation methods run several inserts on the caller's connection inside one transaction,
 * with autocommit turned off first. They commit on success, roll back and rethrow on SQLException,
 * and always restore autocommit. Their insert order follows the ids each step needs from the one
 * before.
 */
package com.sylador.web.util;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.config.CategoryService;
import com.sylador.web.config.ClusterSecretService;
import com.sylador.web.user.OrganizationService;
import com.sylador.web.user.UserService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SqlUtils {

    /**
     * On SQLException the stack trace is printed and null is returned, so callers get null instead
     * of an exception.
     */
    public static Connection getDbConnection() {

        Connection conn = null;

        try {

            conn = DriverManager.getConnection(Configuration.getDbUrl(), Configuration.getDbUser(), Configuration.getDbPassword());
            System.out.println("Connection to " + Configuration.getDbType() + " has been established.");
            System.out.println("DB Driver: " + Configuration.getDbDriver());

            if (Configuration.getDbType().equals("sqlite")) {
                runPragmaWal(conn);
                runPragmaForeignKey(conn);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return conn;
    }

    public static void runPragmaForeignKey(Connection connection) {
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery("PRAGMA foreign_keys = ON;");
            if (rs != null) rs.close();
        } catch (SQLException ignored) {

        }
    }

    public static void runPragmaWal(Connection connection) {
        try (Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery("PRAGMA journal_mode=WAL;");
            if (rs != null) rs.close();
        } catch (SQLException ignored) {

        }
    }

    /**
     * Reads the column as a UTC timestamp first; if that gives null without a SQL NULL, it falls
     * back to a long, so an integer column holding 1000 returns 1000L. A SQL NULL returns null,
     * and a failing getLong also returns null. An exception from getTimestamp itself is not
     * caught.
     */
    public static Long getTimestamp(ResultSet resultSet, String columnName) throws SQLException {
        // try timestamp first.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp timestamp = resultSet.getTimestamp(columnName, cal);
        if (timestamp != null) {
            return timestamp.getTime();
        }
        // this should not happen if there was a timestamp column but just in case.
        if (resultSet.wasNull()) {
            return null;
        }

        // no timestamp column attempt to get long value
        try {
            long longValue = resultSet.getLong(columnName);
            if (resultSet.wasNull()) {
                return null;
            }
            return longValue;
        } catch (SQLException sqle) {
            return null;
        }
    }

    /**
     * The statement must have been prepared to return generated keys; the first column of the
     * first key row is read, and no row throws.
     */
    public static long getId(PreparedStatement pstmt) throws SQLException {
        long id = -1;

        try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
            if (generatedKeys.next()) {
                id = generatedKeys.getLong(1);
            } else {
                throw new SQLException("Creating entry failed, no ID obtained.");
            }
        }

        return id;
    }

    /**
     * The organization is inserted first so its id can go on the user, and the profile comes
     * before the user for the same reason. The new user then gets an "others" category and a
     * default hmac cluster secret.
     */
    public static long createSignUpUser(Connection conn, String name, String email, String password, String role) throws SQLException {
        conn.setAutoCommit(false);
        long idUser;
        try {

            String organizationName = CommonUtils.generateRandomUuid(10);
            long organization_id = OrganizationService.insert(conn, organizationName);
            long idProfile = UserService.insertProfile(conn, name);
            idUser = UserService.insertUser(conn, email, password, idProfile, organization_id, role);
            // The organization id is read back through the saved user rather than taken from the
            // local variable.
            CategoryService.create(conn, "others", UserService.getUser(conn, idUser).organization.id);
            ClusterSecretService.create(conn, "Default secret", "hmac", CommonUtils.generateRandomSecretKey(), organization_id);

            conn.commit();
        } catch (SQLException e) {
            // nothing of a failed account stays, and the shared connection commits again
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }

        return idUser;
    }

    /**
     * Same order as sign-up but stores the user with the GitHub and Google ids, and creates no
     * cluster secret.
     */
    public static long createSignInUser(Connection conn, String name, String email, String password, String githubId, String googleId, String role) throws SQLException {
        conn.setAutoCommit(false);
        long idUser;
        try {

            String organizationName = CommonUtils.generateRandomUuid(10);
            long organization_id = OrganizationService.insert(conn, organizationName);
            long idProfile = UserService.insertProfile(conn, name);
            idUser = UserService.insertUserOauth2(conn, email, password, idProfile, githubId, googleId, organization_id, role);
            CategoryService.create(conn, "others", UserService.getUser(conn, idUser).organization.id);

            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }

        return idUser;
    }

    /**
     * Adds a profile and user to an organization that already exists, creating no organization,
     * category or secret.
     */
    public static long createOrganizationUser(Connection conn, String name, String email, String password, String role, long organizationId) throws SQLException {
        conn.setAutoCommit(false);
        long idUser;
        try {

            long idProfile = UserService.insertProfile(conn, name);
            idUser = UserService.insertUser(conn, email, password, idProfile, organizationId, role);

            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }

        return idUser;
    }

    /**
     * Wall-clock time now, built from the JVM's current milliseconds.
     */
    public static Timestamp getCurrentTimeStamp() {
        return new Timestamp(new Date().getTime());
    }
}
