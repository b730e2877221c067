/*
 * Stores and revokes API keys for one application in the `keys` table. Each key is a signed JWT
 * carrying a jti, a permissions map and an app claim. Deletion first copies the key's jti and
 * token into `revoked_tokens` and only then removes the row. The lookups return Key objects as a
 * newest-first list, as a map keyed by jti, or as a single row. createPermissions builds the JSON
 * text kept in the permissions column and getPermissions parses it back. SQL errors are printed
 * and turned into a null, false or empty result rather than thrown.
 */
package com.sylador.web.common;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.config.ClusterSecret;
import com.sylador.web.util.SqlUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyService {

    /**
     * Returns true only when a row was deleted. It returns false when the revocation insert fails,
     * when no row matches jti and applicationId, or on an SQL error. The lookup is scoped to
     * applicationId, so a jti that belongs to another application is neither revoked nor deleted.
     */
    public static boolean deleteById(String jti, Connection connection, long applicationId) {
        final String sql = "DELETE FROM `keys` WHERE jti = ? AND api_id = ?";
        final Key key = getKey(connection, jti, applicationId);
        // a key whose token could not be listed as revoked stays, so that it can be deleted again
        if (key != null && !insertRevokedTokens(key, connection)) {
            return false;
        }
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, jti);
            stmt.setLong(2, applicationId);
            // executeUpdate returns the number of affected rows, so 0 means no key with this jti
            // exists for the application.
            return stmt.executeUpdate() != 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a throwaway token signed with the global Configuration key instead of a cluster
     * secret. It is never written to `keys` and carries no secret_id claim. Lifetime is in
     * seconds, so 3600 gives an expiration 3,600,000 ms after now.
     */
    public static String generateTokenForApiTest(JSONObject permissions, String apiID, long lifetimeSeconds) {

        final String jti = CommonUtils.generateRandomUuid(6);
        return Jwts.builder()
                .setId(jti)
                .claim("permissions", permissions.toMap())
                .claim("app", apiID)
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + lifetimeSeconds * 1000))
                .signWith(Configuration.getKey())
                .compact();
    }

    /**
     * Signs the token with the cluster secret and stores it, returning the compact JWT, or null if
     * the insert fails. The secret_id claim carries the secret's uuid, which tells a verifier
     * which secret signed the token. The secret is Base64-decoded into an HMAC key.
     * Keys.hmacShaKeyFor rejects keys shorter than 256 bits by throwing, and that call sits
     * outside the try block.
     */
    public static String create(final String description,
                                final JSONObject permissions,
                                final Connection connection,
                                final long applicationId,
                                final String appid,
                                final long lifetime,
                                final ClusterSecret clusterSecret) {

        final String sql = "INSERT INTO `keys` (jti,token,description,api_id,permissions,lifetime) VALUES(?,?,?,?,?,?)";
        final String jti = CommonUtils.generateRandomUuid(6);
        final String jws = Jwts.builder()
                .setId(jti)
                .claim("permissions", permissions.toMap())
                .claim("app", appid)
                .claim("secret_id", clusterSecret.uuid)
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + lifetime * 1000))
                .signWith(Keys.hmacShaKeyFor(Decoders.BASE64.decode(clusterSecret.secret)))
                .compact();

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, jti);
            pstmt.setString(2, jws);
            pstmt.setString(3, description);
            pstmt.setLong(4, applicationId);
            // The permissions object is stored as JSON text in the shape getPermissions parses,
            // with optional "sub", "pub" and "all" arrays.
            pstmt.setString(5, permissions.toString());
            pstmt.setLong(6, lifetime);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            return null;
        }
        return jws;
    }

    /**
     * Returns a List<Key> typed as Object, newest created_at first. It is empty when the
     * application has no keys. On an SQL error it holds whatever rows were read before the
     * failure.
     */
    public static Object getAll(Connection connection, long applicationId) {
        final List<Key> keys = new ArrayList<>();
        final String QUERY = "SELECT * FROM `keys` WHERE api_id = ? ORDER BY created_at DESC";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, applicationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    final Key key = new Key(rs.getString("description"), rs.getString("token"), rs.getString("jti"), rs.getLong("lifetime"), SqlUtils.getTimestamp(rs, "created_at"), rs.getString("permissions"));
                    keys.add(key);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Same rows as getAll, keyed by jti. Because the map is a HashMap, the ORDER BY ordering is
     * not kept in iteration.
     */
    public static Object getAllMap(Connection connection, long applicationId) {
        final Map<String, Key> keys = new HashMap<>();
        final String QUERY = "SELECT * FROM `keys` WHERE api_id = ? ORDER BY created_at DESC";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, applicationId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    final Key key = new Key(rs.getString("description"), rs.getString("token"), rs.getString("jti"), rs.getLong("lifetime"), SqlUtils.getTimestamp(rs, "created_at"), rs.getString("permissions"));
                    keys.put(rs.getString("jti"), key);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Reads every revoked jti across all applications, with no filter, into a set meant for
     * membership checks.
     */
    public static Set<String> getAllRevokedTokenIds(Connection connection) {
        final Set<String> revokedTokens = new HashSet<>();
        final String QUERY = "SELECT * FROM `revoked_tokens`";
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(QUERY)) {
                while (rs.next()) {
                    revokedTokens.add(rs.getString("jti"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return revokedTokens;
    }

    /**
     * Matches on both jti and api_id so keys of other applications stay invisible. Returns null
     * when nothing matches or when the query fails.
     */
    private static Key getKey(Connection connection, String jti, long applicationId) {
        final String QUERY = "SELECT * FROM `keys` WHERE jti = ? AND api_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setString(1, jti);
            stmt.setLong(2, applicationId);
            final ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return new Key(rs.getString("description"), rs.getString("token"), rs.getString("jti"), rs.getLong("lifetime"), SqlUtils.getTimestamp(rs, "created_at"), rs.getString("permissions"));
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * LIMIT 1 has no ORDER BY, so which of the application's keys comes back is left to the
     * database. Returns null when the application has none.
     */
    public static Key getFirstKey(Connection connection, long applicationId) {
        final String QUERY = "SELECT * FROM `keys` WHERE api_id = ? LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, applicationId);
            final ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return new Key(rs.getString("description"), rs.getString("token"), rs.getString("jti"), rs.getLong("lifetime"), SqlUtils.getTimestamp(rs, "created_at"), rs.getString("permissions"));
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the key's jti and token into `revoked_tokens`. Returning false makes deleteById stop
     * before the delete, so the key row stays.
     */
    private static boolean insertRevokedTokens(Key key, Connection connection) {
        final String sql = "INSERT INTO `revoked_tokens`(jti,token) VALUES(?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key.jti);
            pstmt.setString(2, key.token);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Same row choice as getFirstKey, but only the token column is read.
     */
    public static String getFirstToken(Connection connection, long applicationId) {
        final String QUERY = "SELECT * FROM `keys` WHERE api_id = ? LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(QUERY)) {
            stmt.setLong(1, applicationId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("token");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Groups endpoints by operation: exactly "all" or "pub" go to those arrays, and any other
     * value, null included, goes to "sub". Empty arrays are left out, so an empty list gives {}.
     * For example, operations pub, sub and read give {"pub":[e1],"sub":[e2,e3]}.
     */
    public static JSONObject createPermissions(final List<Endpoint> endpoints) {
        final JSONObject jsonObject = new JSONObject();
        final JSONArray subEndpointsList = new JSONArray();
        final JSONArray allEndpointsList = new JSONArray();
        final JSONArray pubEndpointsList = new JSONArray();
        for (Endpoint endpoint : endpoints) {
            if("all".equals(endpoint.operation)) {
                allEndpointsList.put(endpoint.endpointOrg);
            } else if("pub".equals(endpoint.operation)) {
                pubEndpointsList.put(endpoint.endpointOrg);
            } else {
                subEndpointsList.put(endpoint.endpointOrg);
            }
        }
        if (!subEndpointsList.isEmpty()) {
            jsonObject.put("sub", subEndpointsList);
        }
        if (!pubEndpointsList.isEmpty()) {
            jsonObject.put("pub", pubEndpointsList);
        }

        if (!allEndpointsList.isEmpty()) {
            jsonObject.put("all", allEndpointsList);
        }

        return jsonObject;
    }

    /**
     * Inverse of createPermissions: it parses the stored JSON text, which throws on malformed
     * input, and copies each present array as a list. A missing key stays absent from the map
     * rather than becoming an empty list.
     */
    public static Map<String, List<String>> getPermissions(final String data) {
        final JSONObject jsonObject = new JSONObject(data);

        final JSONArray subEndpointsList = jsonObject.optJSONArray("sub");
        final JSONArray allEndpointsList = jsonObject.optJSONArray("all");
        final JSONArray pubEndpointsList = jsonObject.optJSONArray("pub");

        final Map permissions = new HashMap<>();
        if (subEndpointsList != null) {
            permissions.put("sub", subEndpointsList.toList());
        }

        if (allEndpointsList != null) {
            permissions.put("all", allEndpointsList.toList());
        }

        if (pubEndpointsList != null) {
            permissions.put("pub", pubEndpointsList.toList());
        }

        return permissions;
    }
}
