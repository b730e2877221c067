/*
 * Static JDBC data access for users, profiles, email verification tokens and password resets, plus
 * copying a logged-in user into a Javalin session. Every method works on a caller-supplied
 * Connection and closes only the statements and result sets it opens. User reads all go through
 * createUser, which runs further queries on the same connection for the profile and organization,
 * so each loaded user costs extra round trips. Most methods print SQL errors and return null,
 * false or 0; the insert and token methods throw instead. Passwords are stored as scrypt hashes,
 * with N=32768, r=8, p=1 wherever this class hashes.
 */
package com.sylador.web.user;

import com.lambdaworks.crypto.SCryptUtil;
import com.sylador.web.util.SqlUtils;

import io.javalin.http.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class UserService {

    /**
     * Finds the user by email and checks the password with SCryptUtil.check, which hashes the
     * given password again using the salt and cost settings stored inside the hash. Unknown email,
     * wrong password and SQL error all return null, so a caller cannot tell them apart.
     */
    public static User checkUserLogin(String email, String password, Connection c) {

        String QUERY = "SELECT * FROM `users` WHERE email = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, email);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row with this email is checked; any further rows are ignored.
                if (rs.next()) {
                    String hash = rs.getString("password");
                    if (SCryptUtil.check(password, hash)) {
                        return createUser(rs, c);
                    }
                    else {
                        return null;
                    }
                }
            }

            return null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Errors are printed and swallowed, and the updated row count is not read, so the caller never
     * learns whether a user was marked.
     */
    public static void setEmailChecked(Connection c, long id) {
        String sql = "UPDATE `users` SET email_checked = ? WHERE id = ?";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {

            pstmt.setBoolean(1, true);
            pstmt.setLong(2, id);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String generateEmailVerificationToken(Connection c, long userId) throws SQLException {
        // A failed insert throws, so no token is handed out that matches no stored row.
        String token = UUID.randomUUID().toString();

        // Only the token and user id are written; no method in this class deletes these rows,
        // including checkEmailToken after a successful check.
        String sql = "INSERT INTO `email_verification_tokens`(token, user_id) VALUES(?,?)";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {

            pstmt.setString(1, token);
            pstmt.setLong(2, userId);

            pstmt.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return token;
    }

    /**
     * Joins token to user and marks that user's email as checked. The loop keeps the user from the
     * last matching row. It returns true whenever a user was found, even if setEmailChecked then
     * fails, because that method swallows its own errors.
     */
    public static boolean checkEmailToken(Connection c, String token) {

        User user = null;
        String QUERY = "SELECT * FROM `users` as u JOIN `email_verification_tokens` as t ON t.user_id = u.id WHERE t.token = ? ";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {

            stmt.setString(1, token);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    user = createUser(rs, c);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // On an SQL error user is still null here, so a failed lookup reads as an invalid token
        // and returns false.
        if (user != null) {
            setEmailChecked(c, user.id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null both when no user has this id and when the query fails.
     */
    public static User getUser(Connection c, long userId) {
        String QUERY = "SELECT * FROM `users` WHERE id = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setLong(1, userId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createUser(rs, c);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selects only id, so no User is built and the profile and organization queries in createUser
     * are not run.
     */
    public static boolean notUniqueEmail(Connection c, String email) {
        String QUERY = "SELECT id FROM `users` WHERE email = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, email);
            try (ResultSet rs = stmt.executeQuery()) {
                // True means the email is taken. On an SQL error this returns true too, so an
                // address that could not be checked is not taken as free.
                if (rs.next()) {
                    return true;
                }
            }

            return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Builds a User from the current row, calling getProfile and
     * OrganizationService.getOrganization on the same connection while rs is still open. If no
     * profile row matches, getProfile yields null and the User carries a null profile. The stored
     * password hash is copied into the User as read.
     */
    private static User createUser(ResultSet rs, Connection c) throws SQLException {
        return new User(
                rs.getLong("id"),
                rs.getLong("profile_id"),
                getProfile(c, rs.getLong("profile_id")),
                rs.getString("email"),
                rs.getBoolean("email_checked"),
                rs.getString("password"),
                rs.getString("role"),
                SqlUtils.getTimestamp(rs, "created_at"),
                OrganizationService.getOrganization(c, rs.getLong("organization_id"))
        );
    }

    /**
     * The email is not checked against users. A reset row is stored for any address given; a
     * failed insert throws.
     */
    public static String generatePasswordResetToken(Connection c, String email) throws SQLException {
        String token = UUID.randomUUID().toString();

        // created_at is not supplied by this insert; expired() later measures age from whatever
        // value the stored row holds.
        String sql = "INSERT INTO `password_resets`(token, email) VALUES(?,?)";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {

            pstmt.setString(1, token);
            pstmt.setString(2, email);

            pstmt.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return token;
    }

    /**
     * Returns the stored row or null; it neither checks the age nor deletes the row, so the caller
     * must call expired() itself before trusting the token.
     */
    public static PasswordReset passwordReset(Connection c, String token){
        String QUERY = "SELECT * FROM `password_resets` WHERE token = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, token);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new PasswordReset(
                            rs.getString("token"),
                            rs.getString("email"),
                            rs.getTimestamp("created_at")
                    );
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true whenever the statement runs, because the updated row count is ignored. An email
     * that matches no user still gives true.
     */
    public static boolean updatePassword(Connection c, String email, String password) {
        String sql = "UPDATE `users` SET password = ? WHERE email = ?";

        // Hashing happens before the try block, so an exception thrown while hashing propagates to
        // the caller instead of producing false.
        final String passwordHash = SCryptUtil.scrypt(password, 32768, 8, 1);
        try (PreparedStatement pstmt = c.prepareStatement(sql)) {
            pstmt.setString(1, passwordHash);
            pstmt.setString(2, email);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Immutable copy of one password_resets row, as returned by passwordReset.
     */
    public static class PasswordReset {
        public final String token;
        public final String email;
        public final Timestamp created_at;

        public PasswordReset(String token, String email, Timestamp created_at){
            this.token = token;
            this.email = email;
            this.created_at = created_at;
        }

        public boolean expired(){
            Calendar cal = Calendar.getInstance();

            // Compares milliseconds since created_at with 300000. A row exactly 300000 ms old is
            // still valid; at 300001 ms it counts as expired.
            return cal.getTime().getTime() - created_at.getTime() > 5*60*1000; // 5 min
        }
    }

    /**
     * Returns null when no profile has this id or the query fails; createUser passes that null on
     * into the User.
     */
    public static Profile getProfile(Connection dbConnection, long profile_id) {
        String QUERY = "SELECT * FROM `profiles` WHERE id = ?";

        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {

            stmt.setLong(1, profile_id);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return new Profile(
                                rs.getLong("id"),
                                rs.getString("name")
                            );
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Errors are printed and swallowed, and the caller gets no row count.
     */
    public static void updateProfile(Connection c, long profile_id, String name) {

        String sql = "UPDATE `profiles` SET name = ? WHERE id = ?";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {

            pstmt.setString(1, name);
            pstmt.setLong(2, profile_id);

            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when the delete removed at least one row; false for a missing id or an SQL error.
     */
    public static boolean deleteProfile(Connection connection, long id) {
        String sql = "DELETE FROM `profiles` WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, id);
            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes the user row, then the profile with user.profile_id. The profile is deleted even if
     * no user row was removed, and its result is ignored, so the returned value reflects only the
     * user delete.
     */
    public static boolean deleteUserAndResources(Connection connection, User user) {
        String sql = "DELETE FROM `users` WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {

            stmt.setLong(1, user.id);
            boolean result = stmt.executeUpdate() != 0;

            deleteProfile(connection, user.profile_id);

            return result;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * RETURN_GENERATED_KEYS lets SqlUtils.getId read back the new row's id, which is the profile
     * id that insertUser and insertUserOauth2 take.
     */
    public static long insertProfile(Connection c, String name) throws SQLException {

        String sql = "INSERT INTO `profiles`(name) VALUES(?)";

        try (PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            pstmt.setString(1, name);
            pstmt.executeUpdate();
            return SqlUtils.getId(pstmt);
        }
    }

    /**
     * Hashes the plain password, inserts the user and returns the generated id; any SQL failure is
     * thrown to the caller.
     */
    public static long insertUser(Connection c, String email, String password, long profileId, long organizationId, String role) throws SQLException {
        final String sql = "INSERT INTO `users`(email, password, profile_id, role, organization_id) VALUES(?,?,?,?,?)";

        final String passwordHash = SCryptUtil.scrypt(password, 32768, 8, 1);

        try (PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            pstmt.setString(1, email);
            pstmt.setString(2, passwordHash);
            pstmt.setLong(3, profileId);
            pstmt.setString(4, role);
            pstmt.setLong(5, organizationId);

            pstmt.executeUpdate();
            return SqlUtils.getId(pstmt);
        }
    }

    /**
     * Same as insertUser, but also stores github_id and google_id, the columns that
     * getUserByGithubId and getUserByGoogleId search. A password is hashed and stored here as
     * well.
     */
    public static long insertUserOauth2(Connection c, String email, String password, long profileId, String githubId, String googleId, long organization_id, String role) throws SQLException {
        final String sql = "INSERT INTO `users`(email, password, profile_id, role, github_id, google_id, organization_id) VALUES(?,?,?,?,?,?,?)";

        final String passwordHash = SCryptUtil.scrypt(password, 32768, 8, 1);

        try (PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            pstmt.setString(1, email);
            pstmt.setString(2, passwordHash);
            pstmt.setLong(3, profileId);
            pstmt.setString(4, role);
            pstmt.setString(5, githubId);
            pstmt.setString(6, googleId);
            pstmt.setLong(7, organization_id);

            pstmt.executeUpdate();
            return SqlUtils.getId(pstmt);
        }
    }

    /**
     * Sets at most one role flag, and only for the three role strings listed; other roles get
     * none. Flags already present in the session are not cleared here.
     */
    public static void setSessionInfo(Context ctx, User user) {
        if (user.role.equals("role_admin")) {
            ctx.sessionAttribute("role_admin", true);
        } else if (user.role.equals("role_internal")) {
            ctx.sessionAttribute("role_internal", true);
        } else if (user.role.equals("role_external")) {
            ctx.sessionAttribute("role_external", true);
        }

        ctx.sessionAttribute("userEmail", user.email);
        ctx.sessionAttribute("userEmailChecked", user.emailChecked);
        ctx.sessionAttribute("userId", user.id);
    }

    /**
     * Returns 0 on SQL error, the same value as an organization with no users.
     */
    public static Integer getUserCount(Connection dbConnection, long organizationId) {
        String QUERY = "SELECT COUNT(*) as count FROM `users` WHERE organization_id = ?";

        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("count");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns a List<User> typed as Object, ordered by highest id first. On an SQL error it
     * returns whatever rows were read before the failure, possibly none. Each row runs the profile
     * and organization queries through createUser.
     */
    public static Object getAllUsers(Connection dbConnection, long organizationId) {
        List<User> users = new ArrayList<>();
        String QUERY = "SELECT * FROM `users` WHERE organization_id = ? ORDER BY id DESC";

        try (PreparedStatement stmt = dbConnection.prepareStatement(QUERY)) {
            stmt.setLong(1, organizationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    users.add(createUser(rs, dbConnection));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return users;
    }

    /**
     * Returns the first user with this GitHub id, or null when none matches or the query fails.
     */
    public static User getUserByGithubId(Connection c, String githubId) {
        String QUERY = "SELECT * FROM `users` WHERE github_id = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, githubId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createUser(rs, c);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first user with this Google id, or null when none matches or the query fails.
     */
    public static User getUserByGoogleId(Connection c, String googleId) {
        String QUERY = "SELECT * FROM `users` WHERE google_id = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, googleId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createUser(rs, c);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the same lookup as checkUserLogin but skips the password check; returns null when no
     * user matches or the query fails.
     */
    public static User getUserByEmail(Connection c, String email) {
        String QUERY = "SELECT * FROM `users` WHERE email = ?";

        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setString(1, email);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createUser(rs, c);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
