/*
 * Reads per-user values from the Javalin session, each with its own fallback when the attribute is
 * absent: an empty email, user id -1, or a null application token.
 */
package com.sylador.web.util;

import io.javalin.http.Context;

public class RequestUtil {

    public static String getSessionCurrentUserEmail(Context ctx) {
        Object userEmail = ctx.sessionAttribute("userEmail");

        return userEmail != null ? (String) userEmail : "";
    }

    public static long getSessionCurrentUserId(Context ctx) {
        Object currentUserId = ctx.sessionAttribute("userId");
        return currentUserId != null ? (long) currentUserId : -1L;
    }

    public static String getSessionApplicationToken(Context ctx, String appId) {
        Object token = ctx.sessionAttribute("token-" + appId);
        return token != null ? (String) token : null;
    }
}
