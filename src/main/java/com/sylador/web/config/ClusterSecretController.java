/*
 * Handles the signing-key admin routes. Within the session user's organization, show renders the
 * page, get lists that organization's secrets as JSON, and create generates a key server-side.
 * delete removes a secret by path id. getJwtSecretKeys works differently: it needs no session and
 * is gated only by a password path parameter, and it returns the secrets of all organizations.
 * create answers validation failures with 200 and an "error" field, and success with 201 and {}.
 */
package com.sylador.web.config;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.WebApp;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ClusterSecretController {

    public static void show(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "signing keys");
        model.put("user", user);


        new VueComponent("admin-cluster-secrets", model).handle(ctx);
    }

    public static void get(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Object secrets = ClusterSecretService.getAllSecretsByOrganization(dbConnection, user.organization.id);
        ctx.json(secrets);
    }

    public static void create(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        ClusterSecretCreateRequest secret = ctx.bodyAsClass(ClusterSecretCreateRequest.class);
        String name = secret.getName();
        String type = secret.getType();


        // The secret value is always generated here; the request supplies only a name and a type.
        final String secretKey = CommonUtils.generateRandomSecretKey();

        final Map<String, Object> errors = new HashMap<>();

        // The limit check runs before name validation. With a limit of 5, an organization holding
        // 5 secrets is refused (5 + 1 > 5), while one holding 4 may create another.
        if (ClusterSecretService.getNumberOfSecrets(dbConnection, user.organization.id) + 1 > Configuration.getLimitsSecrets()) {
            errors.put("error", "You have reached the maximum number of signing keys allowed.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }


        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Failed to create Signing key entry, Invalid name.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // The type is passed on exactly as received, with no validation in this handler.
        boolean created = ClusterSecretService.create(dbConnection, name, type, secretKey, user.organization.id);
        if (created) {
            ctx.status(201);
            ctx.json(errors);
        } else {
            errors.put("error", "Failed to create Signing key entry.");
            ctx.status(200);
            ctx.json(errors);
        }
    }

    public static void delete(Context ctx) {
        Connection connection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        final String secretId = ctx.pathParam("secretid");
        // Long.parseLong throws NumberFormatException for a non-numeric path value, and nothing
        // here catches it. A matching id in another organization gives 404.
        final boolean result = ClusterSecretService.delete(connection, Long.parseLong(secretId), user.organization.id);
        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }

    /**
     * The path password is compared with the portal password held in app data. On a mismatch, or
     * when either is null, the response is 403 with no body. Otherwise secrets across every
     * organization are returned.
     */
    public static void getJwtSecretKeys(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        final String receivedPassword = ctx.pathParam("password");
        final String password = ctx.appData(WebApp.portalPasswordKey);
        if (ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }
        Object secrets = ClusterSecretService.getAllSecrets(dbConnection);
        ctx.json(secrets);
    }
}
