/*
 * Javalin handlers for an API's keys. Every handler except getRevokedTokens first authorizes the
 * request through ApiController, then takes the shared connection from app data and delegates to
 * KeyService. Creating a key runs checks in order: field validation in KeyCreateRequest, a match
 * between the authorized API and the requested apiid, then per-endpoint ownership or adoption
 * checks in EndpointService. Only after those does KeyService store the key, with permissions
 * built from the endpoints. getRevokedTokens is guarded by a cluster password instead.
 */
package com.sylador.web.common;

import com.sylador.web.WebApp;
import com.sylador.web.api.Api;
import com.sylador.web.api.ApiController;
import com.sylador.web.api.ApiService;
import com.sylador.web.config.ClusterPasswordService;
import com.sylador.web.config.ClusterSecret;
import com.sylador.web.config.ClusterSecretService;

import io.javalin.http.Context;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class KeyController {
    public static void delete(Context ctx) {
        Api application = ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);

        String id = ctx.pathParam("keyid");

        // The authorized application's id is passed along with the key id, and a false result
        // becomes 404.
        boolean result = KeyService.deleteById(id, connection, application.id);

        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }

    public static void create(Context ctx) {
        Api application = ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);

        KeyCreateRequest keyCreateRequest = ctx.bodyAsClass(KeyCreateRequest.class);

        Map<String, Object> errors = keyCreateRequest.validation();

        // Validation errors are sent with status 200 and one "error" entry, so clients must check
        // the body rather than the status.
        if (errors.size() > 0) {
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // The secret is looked up from the request's secretuuid before any ownership check, and is
        // passed on to KeyService.create as is.
        ClusterSecret secret = ClusterSecretService.getClusterSecretByUuid(connection, keyCreateRequest.getSecretuuid());

        // Keys can only be made for the API this request was authorized for; a different apiid
        // falls through to 404.
        if (application.apiId.equals(keyCreateRequest.getApiid())) {
            List<Endpoint> endpoints = keyCreateRequest.getEndpoints();
            for (Endpoint e : endpoints) {
                // Endpoints whose apiId equals the application's numeric id are checked as native,
                // all others as adopted. For example, with application.id 5, an endpoint with
                // apiId 5 must belong to API 5, while one with apiId 9 must be an external
                // endpoint of an API adopted by 5.
                if (e.apiId == application.id) {
                    if (!EndpointService.checkEndpointWithApplication(connection, e, application)) {
                        errors.put("error", "Invalid native ENDPOINT '" + e.endpoint + "'");
                        ctx.status(200);
                        ctx.json(errors);
                        return;
                    }
                } else {
                    if (!EndpointService.checkAdoptedEndpointWithApplication(connection, e, application)) {
                        errors.put("error", "Invalid adopted ENDPOINT '" + e.endpoint + "'");
                        ctx.status(200);
                        ctx.json(errors);
                        return;
                    }
                }
            }

            if (KeyService.create(keyCreateRequest.getDescription(), keyCreateRequest.getPermissions(application), connection, application.id, application.apiId, keyCreateRequest.getLifetime(), secret) == null) {
                errors.put("error", "Failed to create key entry.");
                ctx.status(200);
                ctx.json(errors);
                return;
            }

            // On success the body is the errors map, which is empty at this point.
            ctx.status(201);
            ctx.json(errors);

            return;
        }

        ctx.status(404);
        ctx.json(errors);
    }

    public static void getAllForApp(Context ctx) {
        ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);

        String appId = ctx.pathParam("apiid");

        // The string apiid from the path is turned into the API row, whose numeric id is used for
        // the key lookup.
        Api application = ApiService.getAllWithStringId(connection, appId);

        ctx.json(KeyService.getAll(connection, application.id));
    }

    public static void getRevokedTokens(Context ctx) {
        String receivedPassword = ctx.pathParam("password");

        String password = ctx.appData(WebApp.portalPasswordKey);
        // The path password and the configured portal password are both handed, with the
        // connection, to ClusterPasswordService; a rejected caller gets 403 with no body.
        if (ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }

        ctx.json(KeyService.getAllRevokedTokenIds(ctx.appData(WebApp.databaseKey)));
    }
}
