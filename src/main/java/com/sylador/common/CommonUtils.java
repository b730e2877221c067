package com.sylador.common;

import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Random letters and digits of the given length.
     */
    public static String generateRandomUuid(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Base64 of 32 random bytes, an HMAC-SHA256 signing key.
     */
    public static String generateRandomSecretKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * Permissions granting every operation on one endpoint: {"all": [endpoint]}.
     */
    public static JSONObject createAllPermissions(String endpoint) {
        return new JSONObject().put("all", new JSONArray().put(endpoint));
    }
}
