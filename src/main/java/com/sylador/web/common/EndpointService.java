/*
 * Static helpers that read and write endpoint rows, and the adopt_apis link table, over a JDBC
 * connection the caller supplies. Through adopt_apis one API can use another API's external
 * endpoints. Every read joins endpoints to apis, so each row also carries the owning API's name
 * and string apiid. Each row is turned into an Endpoint by createEndpoint. The adoption queries
 * only match endpoints typed external whose api_id is listed as adopted by the given main API. SQL
 * errors are caught and printed, so callers see false, null, an empty collection or nothing, never
 * an exception.
 */
package com.sylador.web.common;

import com.sylador.web.api.Api;
import com.sylador.web.util.EndpointAsyncApiTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndpointService {

    /**
     * Values stored in the type column. The external value is what the external listing and every
     * adoption query filter on, so only endpoints with this type can be seen by adopting APIs.
     */
    public static String ENDPOINT_TYPE_INTERNAL = "internal";
    public static String ENDPOINT_TYPE_EXTERNAL = "external";

    /**
     * Shorthand that passes null for the AsyncAPI YAML, example and groupby, so the full overload
     * generates the YAML from name, description, endpoint and operation.
     */
    public static boolean create(Connection connection, String name, long apiid, String description, String endpoint, String operation, String type, String endpointOrg) {
        return create(connection, name, apiid, description, endpoint, operation, type, null, endpointOrg, null, null);
    }

    public static boolean create(Connection connection, String name, long apiid, String description, String endpoint, String operation, String type, String asyncapiYaml, String endpointOrg, String endpointExample, String groupby) {
        // Only null triggers generation; any non-null string the caller passes is stored as is.
        if (asyncapiYaml == null)
            asyncapiYaml = EndpointAsyncApiTemplate.generateAsyncApiYaml(name, description, endpoint, operation);

        String sql = "INSERT INTO `endpoints` (name,api_id,description,endpoint,operation,type,asyncapi,endpoint_org,endpoint_example,groupby) VALUES(?,?,?,?,?,?,?,?,?,?)";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            pstmt.setLong(2, apiid);
            pstmt.setString(3, description);
            pstmt.setString(4, endpoint);
            pstmt.setString(5, operation);
            pstmt.setString(6, type);
            pstmt.setString(7, asyncapiYaml);
            pstmt.setString(8, endpointOrg);
            pstmt.setString(9, endpointExample);
            pstmt.setString(10, groupby);

            // The generated row id is not read back, and success means only that executeUpdate did
            // not throw.
            pstmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            // A failed insert, for example one rejected by a table constraint, only prints the
            // message and makes the method return false.
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Returns every endpoint of the API with this numeric id, whatever its type. An unknown id or
     * a SQL error gives an empty list.
     */
    public static List<Endpoint> getNative(Connection connection, long appId) {
        List<Endpoint> endpoints = new ArrayList<>();

        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid  FROM endpoints JOIN apis ON endpoints.api_id = apis.id  WHERE api_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, appId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    endpoints.add(createEndpoint(rs));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return endpoints;
    }

    /**
     * Same as getNative, but only rows typed external. It is declared as Object, but the returned
     * value is always a List<Endpoint>.
     */
    public static Object getExternalEndpoints(Connection connection, long appId) {
        List<Endpoint> endpoints = new ArrayList<>();

        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid  FROM endpoints JOIN apis ON endpoints.api_id = apis.id  WHERE api_id = ? AND endpoints.type = ?";

        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, appId);
            stmt.setString(2, ENDPOINT_TYPE_EXTERNAL);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    endpoints.add(createEndpoint(rs));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return endpoints;
    }

    /**
     * Groups the external endpoints of all APIs adopted by appId, keyed by each adopted API's
     * string apiid. For example, two endpoints of adopted API "a" and one of "b" give {a:[e1,e2],
     * b:[e3]}. The map is a HashMap, so the key order is not kept.
     */
    public static Object getAdopted(Connection connection, long appId) {
        Map<String, List<Endpoint>> endpoints = new HashMap<>();
        String QUERY = "SELECT endpoints.*, apis.name as app_name, apis.apiid FROM endpoints JOIN apis ON endpoints.api_id = apis.id WHERE endpoints.type = ? AND endpoints.api_id IN (SELECT adopt_api_id FROM adopt_apis WHERE adopt_apis.main_api_id = ?)";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            stmt.setLong(2, appId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The key comes from the joined apis.apiid column, not from the numeric
                    // endpoints.api_id.
                    String appid = rs.getString("apiid");
                    List<Endpoint> endpointList = endpoints.get(appid);
                    if (endpointList == null) {
                        endpointList = new ArrayList<>();
                        endpoints.put(appid, endpointList);
                    }
                    endpointList.add(createEndpoint(rs));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return endpoints;
    }


    /**
     * Matches on endpoint id alone, with no owning-API condition. Returns true only when at least
     * one row was removed, so a missing id or a SQL error gives false.
     */
    public static boolean deleteById(long id, Connection connection) {
        String sql = "DELETE FROM `endpoints` WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, id);
            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records that mainApiId may use adoptApiId's external endpoints. Success means only that the
     * insert did not throw; any SQLException is printed and gives false.
     */
    public static boolean adopt(Connection connection, long mainApiId, long adoptApiId) {
        String sql = "INSERT INTO `adopt_apis` (main_api_id,adopt_api_id) VALUES(?,?)";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, mainApiId);
            pstmt.setLong(2, adoptApiId);

            pstmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Returns the endpoint only when that id belongs to appId, otherwise null. It runs the same
     * query as getEndpointForId.
     */
    public static Endpoint checkEndpointIdWithApplicationId(Connection connection, long id, long appId) {

        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid  FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id  WHERE api_id = ? AND endpoints.id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, appId);
            stmt.setLong(2, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createEndpoint(rs);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads columns that exist only in the join queries above, app_name and apiid, so a result set
     * without them throws inside, prints the stack trace and yields null.
     */
    public static Endpoint createEndpoint(ResultSet rs) {
        try {
            return new Endpoint(rs.getLong("id"), rs.getString("name"), rs.getLong("api_id"), rs.getString("description"), rs.getString("endpoint"), rs.getString("operation"), rs.getString("apiid"), rs.getString("app_name"), rs.getString("type"), rs.getString("asyncapi"), rs.getString("endpoint_org"), rs.getString("endpoint_example"), rs.getString("groupby"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the endpoint id is a row of this application and the caller's
     * endpointOrg equals the stored one. A known id paired with a different subject therefore
     * fails. No matching row gives false.
     */
    public static boolean checkEndpointWithApplication(Connection connection, Endpoint endpoint, Api application) {
        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id  WHERE api_id = ? AND endpoints.id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, application.id);
            stmt.setLong(2, endpoint.id);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Endpoint selectedEndpoint = createEndpoint(rs);
                    // equals is called on the caller's endpointOrg, so that value must be non-null
                    // here.
                    if (endpoint.getEndpointOrg().equals(selectedEndpoint.endpointOrg))
                        return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The same check as checkEndpointWithApplication, but the row must be typed external and owned
     * by an API that this application adopted, not by the application itself.
     */
    public static boolean checkAdoptedEndpointWithApplication(Connection connection, Endpoint endpoint, Api application) {
        String QUERY = "SELECT endpoints.*, apis.name as app_name, apis.apiid FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id WHERE endpoints.type = ? AND endpoints.id = ? AND endpoints.api_id IN (SELECT adopt_api_id FROM `adopt_apis` WHERE adopt_apis.main_api_id = ?)";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            stmt.setLong(2, endpoint.id);
            stmt.setLong(3, application.id);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Endpoint selectedEndpoint = createEndpoint(rs);
                    if (endpoint.getEndpointOrg().equals(selectedEndpoint.endpointOrg))
                        return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the endpoint only when it belongs to applicationId, otherwise null.
     */
    public static Endpoint getEndpointForId(Connection connection, long id, long applicationId) {
        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid  FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id  WHERE api_id = ? AND endpoints.id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, applicationId);
            stmt.setLong(2, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createEndpoint(rs);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rewrites the YAML only when both the endpoint id and applicationId match, so endpoints of
     * other APIs are left as they are. Matching no rows and any exception are both silent.
     */
    public static void updateAsyncApi(Connection connection, String asyncApiYaml, long applicationId, long id) {
        String sql = "UPDATE `endpoints` SET asyncapi = ? WHERE id = ? AND api_id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, asyncApiYaml);
            pstmt.setLong(2, id);
            pstmt.setLong(3, applicationId);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one endpoint of any type for the API with numeric id, or null. With no ORDER BY, the
     * database picks which row comes first.
     */
    public static Endpoint getFirstEndpoint(Connection c, long id) {
        String QUERY = "SELECT endpoints.*, apis.name as app_name,  apis.apiid  FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id  WHERE api_id = ? LIMIT 1";
        try (PreparedStatement stmt = c.prepareStatement(QUERY)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createEndpoint(rs);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns one external endpoint from the APIs adopted by mainApiId. Gives null when nothing is
     * adopted or no adopted endpoint is external.
     */
    public static Endpoint getFirstEndpointAdopted(Connection connection, long mainApiId) {
        String QUERY = "SELECT endpoints.*, apis.name as app_name, apis.apiid FROM `endpoints` JOIN `apis` ON endpoints.api_id = apis.id WHERE endpoints.type = ? AND endpoints.api_id IN (SELECT adopt_api_id FROM `adopt_apis` WHERE adopt_apis.main_api_id = ?) LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setString(1, EndpointService.ENDPOINT_TYPE_EXTERNAL);
            stmt.setLong(2, mainApiId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createEndpoint(rs);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same id-and-api guard as updateAsyncApi. The new type is not compared with the two
     * constants, so any string is stored.
     */
    public static void updateType(Connection connection, String type, long applicationId, long id) {
        String sql = "UPDATE `endpoints` SET type = ? WHERE id = ? AND api_id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, type);
            pstmt.setLong(2, id);
            pstmt.setLong(3, applicationId);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
