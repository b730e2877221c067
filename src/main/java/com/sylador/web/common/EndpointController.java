/*
 * Javalin handlers for an API's endpoints: JSON create, update and delete, JSON lists of native
 * and adopted endpoints, removal of an adoption, and the AsyncAPI editor page. Each starts with
 * ApiController.authorizeRequest; create, update and delete use the Api it returns to check that
 * the body or path refers to that API before touching rows. Bodies bind to EndpointCreateRequest.
 */
package com.sylador.web.common;

import com.sylador.web.WebApp;
import com.sylador.web.api.Api;
import com.sylador.web.api.ApiController;
import com.sylador.web.api.ApiService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class EndpointController {

    /**
     * Looks the endpoint up by path id within the authorized API first, so an id from another API
     * gets 404 and nothing is deleted; success answers 204.
     */
    public static void delete(Context ctx) {
        Api api = ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);

        long id = Long.parseLong(ctx.pathParam("endpointid"));

        Endpoint endpoint = EndpointService.checkEndpointIdWithApplicationId(connection, id, api.id);

        if (endpoint == null) {
            ctx.status(404);
            return;
        }

        boolean result = EndpointService.deleteById(id, connection);

        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }

    public static void create(Context ctx) {

        Api api = ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));

        EndpointCreateRequest endpointCreateRequest = ctx.bodyAsClass(EndpointCreateRequest.class);

        // Built before validation, so the user must have an organization even for a rejected body;
        // organization org1 and endpoint /orders/new give /org1/orders/new.
        String endpointOrg = "/"+user.organization.name+endpointCreateRequest.getEndpoint();

        Map<String, Object> errors = endpointCreateRequest.validation();
        if (errors.size() > 0) {
            ctx.status(200);
            ctx.json(errors);
            return;
        }
        // The body's api_id must equal the authorized API's id; otherwise the answer is 404 with
        // an empty map.
        if (api.id == endpointCreateRequest.getApi_id()) {
            // The endpoint keeps the path as sent; only endpointOrg and the example get the
            // organization prefix, and a missing example stays null.
            String fullEndpoint = endpointCreateRequest.getEndpoint();
            String fullEndpointExample = endpointCreateRequest.getEndpoint_example() != null ? "/"+user.organization.name+endpointCreateRequest.getEndpoint_example() : null;

            // New endpoints start with no AsyncAPI text (null).
            if (!EndpointService.create(connection,
                                   endpointCreateRequest.getName(),
                                   endpointCreateRequest.getApi_id(),
                                   endpointCreateRequest.getDescription(),
                                   fullEndpoint, endpointCreateRequest.getOperation(), endpointCreateRequest.getType(), null, endpointOrg, fullEndpointExample, endpointCreateRequest.getGroupby())) {
                errors.put("error", "Failed to create endpoint entry.");
                ctx.status(200);
                ctx.json(errors);
                return;
            }

            ctx.status(201);
            ctx.json(errors);
        } else {
            ctx.status(404);
            ctx.json(errors);
        }
    }

    /**
     * Resolves apiid with getApiWithStringId, while getAdopt resolves its id with
     * getApplicationWithStringId.
     */
    public static void getNative(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        String appId = ctx.pathParam("apiid");

        Api api = ApiService.getApiWithStringId(connection, appId);

        ctx.json(EndpointService.getNative(connection, api.id));
    }

    public static void getAdopt(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);
        String appId = ctx.pathParam("apiid");
        Api api = ApiService.getApplicationWithStringId(connection, appId);

        ctx.json(EndpointService.getAdopted(connection, api.id));
    }

    /**
     * Removes the link between the application in apiid and the adopted API in apiid_adopted; 204
     * when ApiService.abandon reports success, 404 otherwise.
     */
    public static void abandon(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        String mainAppId = ctx.pathParam("apiid");
        String adoptedApiId = ctx.pathParam("apiid_adopted");

        Api mainApplication = ApiService.getApplicationWithStringId(connection, mainAppId);
        Api adoptedApi = ApiService.getApiWithStringId(connection, adoptedApiId);

        boolean result = ApiService.abandon(connection, mainApplication.id, adoptedApi.id);

        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }

    /**
     * Renders the AsyncAPI editor for one endpoint of the authorized API, with the user's APIs,
     * the applications getUnAdoptedApplicationsForUser returns for this API, and the API's
     * external endpoints.
     */
    public static void asyncApiEdit(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        Api api = ApiController.authorizeRequest(ctx);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        // Integer.parseInt throws NumberFormatException for a non-numeric endpoint_id.
        int endpointId = Integer.parseInt(ctx.pathParam("endpoint_id"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("app", api);
        model.put("user", user);
        model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("user_apps", ApiService.getUnAdoptedApplicationsForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx), api.id));
        model.put("endpoints", EndpointService.getExternalEndpoints(dbConnection, api.id));
        model.put("endpoint", EndpointService.getEndpointForId(dbConnection, endpointId, api.id));

        new VueComponent("endpoint-asyncapi-editor", model).handle(ctx);
    }

    public static void update(Context ctx) {
        Api api = ApiController.authorizeRequest(ctx);

        Connection connection = ctx.appData(WebApp.databaseKey);

        EndpointCreateRequest endpointCreateRequest = ctx.bodyAsClass(EndpointCreateRequest.class);

        Map<String, Object> errors = new HashMap<>();
        if (api.id == endpointCreateRequest.getApi_id()) {
            // "type" changes only the type; any other value, null included, replaces the AsyncAPI
            // text. The body is not run through validation(), and the status is 201 whenever the
            // ids match, whatever the update calls return.
            if ("type".equals(endpointCreateRequest.getUpdate_operation())) {
                EndpointService.updateType(connection, endpointCreateRequest.getType(), endpointCreateRequest.getApi_id(), endpointCreateRequest.getId());
            } else {
                EndpointService.updateAsyncApi(connection, endpointCreateRequest.getAsyncapi(), endpointCreateRequest.getApi_id(), endpointCreateRequest.getId());
            }
            ctx.status(201);
            ctx.json(errors);
        } else {
            ctx.status(404);
            ctx.json(errors);
        }
    }

}
