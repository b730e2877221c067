/*
 * Loads portal.properties once when the class initializes and hands out its values through static
 * getters, each of which goes through get. The typed getters parse the string they receive on
 * every call. getKey and getJwtVerifyParser build new objects from the current jwt.hmac.secret, so
 * no derived value is kept between calls.
 */
package com.sylador.config;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * Settings from portal.properties on the classpath. A JVM system property with the same key
 * overrides a value, and every getter reads its key again at each call.
 */
public class Configuration {

    /**
     * Filled only by the static block below and only read after that.
     */
    private static final Properties properties = new Properties();

    static {
        // The leading slash resolves the name from the classpath root rather than this class's
        // package. If the resource is absent the stream is null and load throws, so the class
        // fails to initialize.
        try (InputStream in = Configuration.class.getResourceAsStream("/portal.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Wrapping the checked IOException lets the static initializer throw it. A failure
            // here leaves Configuration uninitialized, and every later use of the class fails too.
            throw new UncheckedIOException(e);
        }
    }

    public static String get(String key) {
        // The order is a system property, then the file, then "" for a key set in neither place,
        // so a string getter never returns null.
        return System.getProperty(key, properties.getProperty(key, ""));
    }

    private static int getInt(String key) {
        // A missing key yields "" and parseInt throws NumberFormatException. trim lets a value
        // such as " 8080 " parse.
        return Integer.parseInt(get(key).trim());
    }

    private static long getLong(String key) {
        return Long.parseLong(get(key).trim());
    }

    private static boolean getBoolean(String key) {
        // parseBoolean is true only for "true" in any letter case, so a missing key or a value
        // such as "yes" reads as false.
        return Boolean.parseBoolean(get(key).trim());
    }

    public static String getWebHost() {
        return get("web.host");
    }

    public static int getWebPort() {
        return getInt("web.port");
    }

    public static String getWebSslKeystorepath() {
        return get("web.ssl.keystorepath");
    }

    public static String getWebSslKeystorepassword() {
        return get("web.ssl.keystorepassword");
    }

    public static int getWebSslPort() {
        return getInt("web.ssl.port");
    }

    public static boolean isTesting() {
        return getBoolean("testing");
    }

    public static boolean isDevLogging() {
        return getBoolean("dev.logging");
    }

    public static String getDbType() {
        return get("db.type");
    }

    public static String getDbDriver() {
        return get("db.driver");
    }

    public static String getDbUrl() {
        return get("db.url");
    }

    public static String getDbUser() {
        return get("db.user");
    }

    public static String getDbPassword() {
        return get("db.password");
    }

    public static String getDbSessionUrl() {
        return get("db.session.url");
    }

    public static String getAdminEmail() {
        return get("admin.email");
    }

    public static String getAdminPassword() {
        return get("admin.password");
    }

    public static String getAdminOrganization() {
        return get("admin.organization");
    }

    public static boolean createDemoApis() {
        return getBoolean("demo.apis");
    }

    public static String getDemoTopic() {
        return get("demo.topic");
    }

    public static String getDemoBootstrapServers() {
        return get("demo.bootstrap.servers");
    }

    public static String getHMACSecretKey() {
        return get("jwt.hmac.secret");
    }

    public static SecretKey getKey() {
        // The setting is Base64 text. jjwt's Keys.hmacShaKeyFor rejects fewer than 256 bits, so
        // the setting must decode to at least 32 bytes, which is the size
        // CommonUtils.generateRandomSecretKey produces.
        return Keys.hmacShaKeyFor(Decoders.BASE64.decode(getHMACSecretKey()));
    }

    public static JwtParser getJwtVerifyParser() {
        // Each call gives a new parser that checks signatures against the key as the secret stands
        // now.
        return Jwts.parser().verifyWith(getKey()).build();
    }

    public static String getPortalPasswordAccess() {
        return get("portal.password");
    }

    public static int getLimitsApis() {
        // Because this is read again on each call, the admin page tests lower it with
        // System.setProperty and restore it with System.clearProperty.
        return getInt("limits.apis");
    }

    public static int getLimitsClusters() {
        return getInt("limits.clusters");
    }

    public static int getLimitsSecrets() {
        return getInt("limits.secrets");
    }

    public static long getLimitsStatisticsRetainSeconds() {
        // Parsed as a long. A missing setting throws NumberFormatException, as in getInt.
        return getLong("limits.statistics.retain.seconds");
    }

    public static long getLimitsGatewayLogsRetainSeconds() {
        return getLong("limits.gateway.logs.retain.seconds");
    }

    public static String getOauthGithubApiKey() {
        return get("oauth.github.key");
    }

    public static String getOauthGithubApiSecret() {
        return get("oauth.github.secret");
    }

    public static String getOauthGithubCallback() {
        return get("oauth.github.callback");
    }

    public static String getOauthGoogleApiKey() {
        return get("oauth.google.key");
    }

    public static String getOauthGoogleApiSecret() {
        return get("oauth.google.secret");
    }

    public static String getOauthGoogleCallback() {
        return get("oauth.google.callback");
    }

    public static String getRecaptchaGoogleSiteKey() {
        return get("recaptcha.site.key");
    }

    public static boolean isEmailVerification() {
        return getBoolean("email.verification");
    }

    public static String getSylaDorServersAddresses() {
        return get("gateway.servers.addresses");
    }

    public static String getSylaDorServersProtocol() {
        return get("gateway.servers.protocol");
    }
}
