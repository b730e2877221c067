/*
 * Reads and writes rows of the `apis` table, where each row is either an API (type 0) or an
 * application (type 1), and removes links from `adopt_apis`. Rows are added through insert,
 * changed or removed by their string apiid, and read through one query shape that adds three
 * counts from `endpoints` and `keys`. Every read turns its rows into Api objects through
 * newApplications, with a category map loaded fresh from CategoryService on each call. Callers own
 * the Connection. Most failures are caught and printed, then come back as false, null, an empty
 * list or 0 rather than an exception.
 */
package com.sylador.web.api;

import com.sylador.web.application.ApplicationCreateRequest;
import com.sylador.web.common.EndpointService;
import com.sylador.web.config.Category;
import com.sylador.web.config.CategoryService;
import com.sylador.web.util.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no state: every method is static and works only through the Connection passed in, which it
 * never opens or closes.
 */
public class ApiService {

    /**
     * The type comes from the request rather than being fixed to 0. The id returned by insert is
     * dropped; false when the insert failed (the SQLException is printed).
     */
    public static boolean createApi(Connection c, long userId, String appId, ApiCreateRequest app) {
        try {
            // insert takes visibility before category in its parameter list but binds each to its
            // own column by name, so these positional arguments line up. A null request throws
            // NullPointerException here, which the SQLException catch does not stop.
            insert(c, userId, appId, app.getName(), app.getDescription(), app.getVisibility(), app.getCategory(), app.getType());
            return true;
        } catch (SQLException e) {
            System.out.println(e);
        }
        return false;
    }

    /**
     * Uses the same insert as createApi; only the request class differs. False when it failed.
     */
    public static boolean createApplication(Connection c, long userId, String appId, ApplicationCreateRequest app) {
        try {
            insert(c, userId, appId, app.getName(), app.getDescription(), app.getVisibility(), app.getCategory(), app.getType());
            return true;
        } catch (SQLException e) {
            System.out.println(e);
        }
        return false;
    }

    /**
     * The only method here that lets SQLException reach the caller. It returns whatever
     * SqlUtils.getId reads from the statement, which is prepared with RETURN_GENERATED_KEYS so
     * that the generated keys can be read after the insert.
     */
    public static long insert(Connection c, long user_id, String apiid, String name, String description, String visibility, String category, int type) throws SQLException {
        String sql = "INSERT INTO `apis`(user_id, apiid, name, description, category, visibility, type) VALUES(?,?,?,?,?,?,?)";
        // try-with-resources closes the statement even when executeUpdate throws; the connection
        // stays open for the caller.
        try (PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setLong(1, user_id);
            pstmt.setString(2, apiid);
            pstmt.setString(3, name);
            pstmt.setString(4, description);
            // The placeholders follow the column list in the SQL, so category binds fifth and
            // visibility sixth, which is not the order of the method's parameters.
            pstmt.setString(5, category);
            pstmt.setString(6, visibility);
            pstmt.setInt(7, type);
            pstmt.executeUpdate();
            return SqlUtils.getId(pstmt);
        }
    }

    /**
     * Matches on apiid alone, so it changes a row of either type. All six columns are overwritten,
     * so a caller changing one field must pass the current values of the others. It returns true
     * even when no row matched, because the update count is ignored. Catching Exception also turns
     * a null application into false.
     */
    public static boolean updateApiOrApplication(Connection c, Api application, String name, String description, String category, String visibility, String urlSource, String urlDemo) {

        String sql = "UPDATE `apis` SET name = ?, description = ?, category = ?, visibility = ?, url_source = ?, url_demo = ? WHERE apiid = ?";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setString(2, description);
            pstmt.setString(3, category);
            pstmt.setString(4, visibility);
            pstmt.setString(5, urlSource);
            pstmt.setString(6, urlDemo);
            pstmt.setString(7, application.apiId);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Like the update, true means the statement ran, not that a row was deleted: an unknown apiid
     * still gives true.
     */
    public static boolean deleteApiOrApplication(Connection c, Api application) {

        String sql = "DELETE FROM `apis`  WHERE apiid = ?";

        try (PreparedStatement pstmt = c.prepareStatement(sql)) {
            pstmt.setString(1, application.apiId);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    // type 0 = API, type 1 = application
    public static List<Api> getApisForUser(Connection c, long userId) {
        // Returns both public and private APIs; the two methods below narrow this list by
        // visibility.
        return select(c, userId, 0);
    }

    public static List<Api> getPublicApisForUser(Connection c, long userId) {
        // The visibility is compared as an exact string against the stored column.
        return selectApisByUser(c, userId, "public");
    }

    public static List<Api> getPrivateApisForUser(Connection c, long userId) {
        return selectApisByUser(c, userId, "private");
    }

    public static List<Api> getApplicationsForUser(Connection c, long userId) {
        return select(c, userId, 1);
    }

    /**
     * The shared query adds three counts to each row. endpoints counts only endpoints whose type
     * equals EndpointService.ENDPOINT_TYPE_EXTERNAL, endpoints_count counts every endpoint, and
     * keys_count counts keys. For example, an API with 3 external endpoints, 2 other endpoints and
     * 1 key yields 3, 5 and 1.
     */
    public static List<Api> select(Connection c, long userId, int type) {
        List<Api> applications = new ArrayList<>();

        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.user_id = ? AND A.type = ?";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            // JDBC numbers placeholders by their position in the SQL text. The first ? sits inside
            // the first subquery, so the endpoint type binds before the user id and the row type.
            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setLong(2, userId);
            statement.setInt(3, type);

            // Closing the statement also closes the ResultSet it produced. If an exception is
            // thrown, the empty list created above is returned.
            applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return applications;
    }

    public static List<Api> selectApisByUser(Connection c, long userId, String visibility) {
        List<Api> applications = new ArrayList<>();

        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.user_id = ? AND A.visibility = ? AND A.type = 0";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setLong(2, userId);
            statement.setString(3, visibility);

            applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return applications;
    }

    /**
     * Returns this user's applications (type 1) whose id never appears as main_api_id in an
     * `adopt_apis` row whose adopt_api_id is applicationId. For example, with applications 4, 5
     * and 6 and a single link (main 5, adopt 9), passing 9 returns 4 and 6. Under standard SQL, a
     * NULL main_api_id among those rows makes NOT IN match nothing.
     */
    public static List<Api> getUnAdoptedApplicationsForUser(Connection c, long userId, long applicationId) {
        List<Api> applications = new ArrayList<>();

        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.user_id = ? AND A.type = 1 AND A.id NOT IN " +
                "(SELECT AE.main_api_id FROM `adopt_apis` as AE WHERE AE.adopt_api_id = ? )";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setLong(2, userId);
            statement.setLong(3, applicationId);

            applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
        } catch (SQLException e) {
            // This method prints both the stack trace and the message, then falls back to the
            // empty list.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        return applications;
    }

    /**
     * Only type 0 rows match. The method returns null both when no row matches and when the query
     * fails. Without ORDER BY, if several rows share the apiid, the row returned is whichever one
     * the database lists first.
     */
    public static Api getApiWithStringId(Connection c, String appid) {
        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.apiid = ? AND A.type = 0";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setString(2, appid);

            List<Api> applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
            if (applications.isEmpty()) {
                return null;
            } else {
                return applications.get(0);
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * Same lookup as getApiWithStringId but limited to type 1, so an API's apiid yields null here.
     */
    public static Api getApplicationWithStringId(Connection c, String appid) {
        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.apiid = ? AND A.type = 1";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setString(2, appid);
            List<Api> applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
            if (applications.isEmpty()) {
                return null;
            } else {
                return applications.get(0);
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * No type filter: an apiid finds a row of either kind, and the caller can tell which from the
     * type field.
     */
    public static Api getAllWithStringId(Connection c, String appid) {
        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.apiid = ?";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setString(2, appid);

            List<Api> applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
            if (applications.isEmpty()) {
                return null;
            } else {
                return applications.get(0);
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * Not limited to any user: returns every public API (type 0) in the table.
     */
    public static List<Api> getAllPublicApis(Connection c) {
        List<Api> applications = new ArrayList<>();

        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.visibility = ? AND A.type = 0";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setString(2, "public");

            applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return applications;
    }

    /**
     * category is compared with the stored string exactly; the Category object is only looked up
     * afterwards from the map.
     */
    public static List<Api> getPublicApisByCategoryName(Connection c, String category) {
        List<Api> applications = new ArrayList<>();

        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.visibility = ? AND A.category = ? AND A.type = 0";

        try (PreparedStatement statement = c.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setString(2, "public");
            statement.setString(3, category);

            applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(c));
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return applications;
    }

    /**
     * Looks up by the numeric primary key, and only among applications. A null applicationId fails
     * when setLong unboxes it, and that NullPointerException passes the SQLException catch.
     */
    public static Api getApplicationForIntId(Connection dbConnection, Long applicationId) {
        String sql = "SELECT A.*, " +
                "(SELECT COUNT(*) FROM `endpoints` as E WHERE E.type = ? AND A.id = E.api_id) as endpoints, " +
                "(SELECT COUNT(*) FROM `endpoints` as E_ALL WHERE A.id = E_ALL.api_id) as endpoints_count, " +
                "(SELECT COUNT(*) FROM `keys` as K WHERE A.id = K.api_id) as keys_count " +
                " FROM `apis` A WHERE A.id = ? AND A.type = 1";

        try (PreparedStatement statement = dbConnection.prepareStatement(sql)) {

            statement.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            statement.setLong(2, applicationId);

            List<Api> applications = newApplications(statement.executeQuery(), CategoryService.getAllCategoriesByMap(dbConnection));
            if (applications.isEmpty()) {
                return null;
            } else {
                return applications.get(0);
            }

        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }

    /**
     * Argument order matters: the first id is matched against main_api_id and the second against
     * adopt_api_id. Returns true only if at least one link row was deleted, so a missing link and
     * a failed statement both give false.
     */
    public static boolean abandon(Connection connection, long mainApplicationId, long adoptApplicationId) {
        String sql = "DELETE FROM `adopt_apis` WHERE main_api_id = ? AND adopt_api_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, mainApplicationId);
            stmt.setLong(2, adoptApplicationId);

            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads rows until the cursor is exhausted, so no rows gives an empty list, never null. The
     * ResultSet is not closed here; closing the caller's statement closes it. A stored category
     * string that is missing from the map gives a null Category because Map.get returns null.
     */
    private static List<Api> newApplications(ResultSet rs, Map<String, Category> categories) throws SQLException {
        List<Api> applications = new ArrayList<>();
        while (rs.next()) {
            // The Api constructor takes the counts as external endpoints, keys, then all
            // endpoints, which differs from the alias order in the SQL.
            applications.add(new Api(
                    rs.getLong("id"),
                    rs.getLong("user_id"),
                    rs.getString("apiid"),
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("visibility"),
                    categories.get(rs.getString("category")),
                    rs.getString("url_source"),
                    rs.getString("url_demo"),
                    rs.getInt("type"),
                    rs.getInt("endpoints"),
                    rs.getInt("keys_count"),
                    rs.getInt("endpoints_count")
            ));
        }
        return applications;
    }

    /**
     * Counts rows of both types, applications included. COUNT(*) always returns one row, so 0
     * means either no rows or a failed query; the two cannot be told apart.
     */
    public static int getNumberOfApisForUser(Connection dbConnection, long userId) {
        String sql = "SELECT COUNT(*) as count FROM `apis` WHERE user_id = ?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sql)) {
            stmt.setLong(1, userId);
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


}
