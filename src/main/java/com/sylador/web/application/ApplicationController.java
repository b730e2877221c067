/*
 * Javalin handlers for a user's applications: most build a model map and render a Vue page,
 * getApps and create answer with JSON, and updateSettings and appAdopt handle form posts. Each
 * handler takes its JDBC connection from ctx.appData(WebApp.databaseKey) and the current user from
 * the session id via RequestUtil. showApp through updateSettings first call
 * ApiController.authorizeRequest, then resolve the Api named by the apiid path parameter. Page
 * models start from ViewUtil.baseModel and share tab, app, apps and user, differing only in the
 * entries each handler adds.
 */
package com.sylador.web.application;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.WebApp;
import com.sylador.web.api.Api;
import com.sylador.web.api.ApiController;
import com.sylador.web.api.ApiService;
import com.sylador.web.common.Endpoint;
import com.sylador.web.common.EndpointService;
import com.sylador.web.common.Key;
import com.sylador.web.common.KeyService;
import com.sylador.web.config.ClusterSecretService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.Defaults;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class ApplicationController {

    /**
     * Lists the session user's applications; it takes no apiid, so it has no authorizeRequest call
     * and no app entry in its model.
     */
    public static void showApps(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "apps");
        model.put("apps", ApiService.getApplicationsForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("user", user);

        new VueComponent("apps", model).handle(ctx);
    }

    /**
     * The apiid model entry is the Api's string id (api.apiId), while the KeyService and
     * EndpointService calls in this class take the numeric api.id.
     */
    public static void showApp(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "overview");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("apiid", api.apiId);
        model.put("user", user);

        new VueComponent("app-info", model).handle(ctx);
    }

    /**
     * Adds the gateway address and protocol from Configuration, the application's first token and
     * an endpoint to show as the example subject.
     */
    public static void showClients(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "clients");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("gateway_server", Configuration.getSylaDorServersAddresses());
        model.put("gateway_protocol", Configuration.getSylaDorServersProtocol());

        model.put("token", KeyService.getFirstToken(connection, api.id));
        // Prefers the application's first own endpoint and falls back to the first adopted one;
        // with neither, subject is the literal prompt "create endpoint".
        Endpoint endpoint = EndpointService.getFirstEndpoint(connection, api.id);
        if (endpoint == null) {
            endpoint = EndpointService.getFirstEndpointAdopted(connection, api.id);
        }
        model.put("subject", endpoint != null ? endpoint.endpoint: "create endpoint");
        model.put("user", user);

        new VueComponent("clients", model).handle(ctx);
    }

    /**
     * Besides the shared keys it lists every cluster secret, not only this application's, plus the
     * application's native and adopted endpoints.
     */
    public static void showKeys(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "access tokens");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("apiid", api.apiId);
        model.put("secrets", ClusterSecretService.getAllSecrets(connection));
        model.put("endpoints_native", EndpointService.getNative(connection, api.id));
        model.put("endpoints_adopted", EndpointService.getAdopted(connection, api.id));
        model.put("user", user);

        new VueComponent("app-keys", model).handle(ctx);
    }

    /**
     * Supplies the server URL, all keys of the application as a map, and a token and subject taken
     * from the first key.
     */
    public static void showConsole(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "console");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        // Protocol and address are joined with no separator, so any "://" has to be part of the
        // protocol value.
        model.put("server", Configuration.getSylaDorServersProtocol() + Configuration.getSylaDorServersAddresses());
        model.put("keys", KeyService.getAllMap(connection, api.id));
        String subject = null;
        Key firstKey = KeyService.getFirstKey(connection, api.id);
        if (firstKey != null) {
            // The ifs run in order and each overwrites subject, so pub beats sub, which beats all:
            // a key with both all and pub permissions yields the first pub entry. Each list
            // present must hold at least one entry, since get(0) is taken unchecked.
            Map<String, List<String>> permissions = KeyService.getPermissions(firstKey.permissions);
            if (permissions.containsKey("all"))  subject = permissions.get("all").get(0);
            if (permissions.containsKey("sub"))  subject = permissions.get("sub").get(0);
            if (permissions.containsKey("pub"))  subject = permissions.get("pub").get(0);
        }

        // With no key, token and subject both become the literal "create key"; a key whose
        // permissions hold none of the three names also gets that subject.
        model.put("token", firstKey != null ? firstKey.token: "create key");
        model.put("subject", subject != null ? subject: "create key");
        model.put("user", user);

        new VueComponent("console", model).handle(ctx);
    }

    public static void showEndpointsApp(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "adopted apis");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("apiid", api.apiId);
        model.put("user", user);

        new VueComponent("endpoints-app", model).handle(ctx);
    }

    /**
     * updateSettings renders the same app-settings component with these keys plus two result
     * flags.
     */
    public static void showSettings(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection connection = ctx.appData(WebApp.databaseKey);
        Api api = ApiService.getApplicationWithStringId(connection, ctx.pathParam("apiid"));
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "settings");
        model.put("app", api);
        model.put("apps", ApiService.getApplicationsForUser(connection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("user", user);

        new VueComponent("app-settings", model).handle(ctx);
    }

    /**
     * Either deletes the application and redirects to /apis, or validates the form, updates the
     * row and re-renders the settings page with a result flag.
     */
    public static void updateSettings(Context ctx) {
        ApiController.authorizeRequest(ctx);
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String appid = ctx.pathParam("{apiid}");
        // Only the value "delete_app" takes the delete path; any other value, a missing one
        // included, is treated as an update.
        String operation = ctx.formParam("operation");

        // A failed delete falls through and the page reports the update error
        if ("delete_app".equals(operation) && ApiService.deleteApiOrApplication(dbConnection, ApiService.getApplicationWithStringId(dbConnection, appid))) {
            ctx.redirect("/apis");
            return;
        }

        // Each check below only sets the flag, so one failure blocks the update: name and
        // description need 1 to 255 characters, visibility must be private or public, and source
        // and demo may be absent but at most 255 characters. A 256-character name gives the error
        // flag and no write.
        boolean errorAppUpdate = false;
        String name = ctx.formParam("name");
        String description = ctx.formParam("description");
        // Category is not read from the form; every update stores "others".
        String category = "others";
        String visibility = ctx.formParam("visibility");

        String urlSource = ctx.formParam("source");
        String urlDemo = ctx.formParam("demo");


        if (name == null || name.length() == 0 || name.length() > 255) {
            errorAppUpdate = true;
        }

        if (description == null || description.length() == 0 || description.length() > 255) {
            errorAppUpdate = true;
        }

        if (visibility == null || (!visibility.equals("private") && !visibility.equals("public"))) {
            errorAppUpdate = true;
        }

        if (urlSource != null && urlSource.length() > 255) {
            errorAppUpdate = true;
        }

        if (urlDemo != null && urlDemo.length() > 255) {
            errorAppUpdate = true;
        }

        Api application = ApiService.getApplicationWithStringId(dbConnection, appid);

        if (!errorAppUpdate) {
            // The write happens only when every check passed; a false return from the service also
            // sets the error flag.
            errorAppUpdate = !ApiService.updateApiOrApplication(dbConnection, application, name, description, category, visibility, urlSource, urlDemo);
        }

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        // Reloaded after the update so the page shows the stored values rather than the submitted
        // ones.
        application = ApiService.getApplicationWithStringId(dbConnection, appid);

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "settings");
        model.put("app", application);
        model.put("apps", ApiService.getApplicationsForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
        model.put("app_update_success", !errorAppUpdate);
        model.put("app_update_error", errorAppUpdate);
        model.put("user", user);

        new VueComponent("app-settings", model).handle(ctx);
    }

    /**
     * Links the application chosen by numeric application_id to the API named by the apiid path
     * parameter.
     */
    public static void appAdopt(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        Api myApplication = ApiService.getApplicationForIntId(dbConnection, Long.valueOf(ctx.formParam("application_id")));
        Api adoptApi = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

        if (!EndpointService.adopt(dbConnection, myApplication.id, adoptApi.id)) {
            // not adopted: back to the API's page, which still offers the application
            ctx.redirect("/apis/" + adoptApi.apiId + "/page");
            return;
        }

        // On success the user lands on the application's endpoints page, addressed by its string
        // id.
        ctx.redirect("/apps/" + myApplication.apiId + "/endpoints");
    }

    public static void getApps(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        List<Api> applications = ApiService.getApplicationsForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        ctx.json(applications);
    }

    /**
     * 404 when the session has no user, 200 with an error map when validation or the insert fails,
     * 201 with an empty map on success, so callers must check the body for an error key, not just
     * for a 2xx status.
     */
    public static void create(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        if (user == null) {
            ctx.status(404);
            return;
        }


        ApplicationCreateRequest applicationCreateRequest = ctx.bodyAsClass(ApplicationCreateRequest.class);


        Map<String, Object> errors = applicationCreateRequest.validation();
        if (errors.size() > 0) {
            ctx.status(200);
            ctx.json(errors);
            return;
        }


        // A random id of Defaults.DEFAULT_APPID_LENGTH is generated here and passed to
        // createApplication with the owner's user id.
        String appid = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
        if (!ApiService.createApplication(dbConnection, user.id, appid, applicationCreateRequest)) {
            errors.put("error", "Failed to create application entry.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // errors is still empty here, so success answers 201 with an empty JSON object.
        ctx.status(201);
        ctx.json(errors);
    }

}
