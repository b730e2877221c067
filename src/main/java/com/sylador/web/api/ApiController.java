/*
 * Javalin handlers for the API pages of the web app: owner dashboards, the public hub, JSON
 * listings and creating and updating APIs. Each handler takes the shared database Connection from
 * the app data and the current user id from the session. It then queries the service classes and
 * either renders a Vue component with a model map or writes JSON. Owner-only handlers call
 * authorizeRequest first, which throws UnauthorizedException before anything is loaded unless the
 * session user owns the API named in the path. The hub handlers need no login, so the user in
 * their models may be null.
 */
package com.sylador.web.api;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.WebApp;
import com.sylador.web.common.Endpoint;
import com.sylador.web.common.EndpointService;
import com.sylador.web.common.KeyService;
import com.sylador.web.config.Category;
import com.sylador.web.config.CategoryService;
import com.sylador.web.config.ClusterSecretService;
import com.sylador.web.config.TopicService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.Defaults;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.UnauthorizedException;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApiController {

  /**
   * Runs without authorizeRequest and lists only the session user's APIs; the view reads them
   * under the key "apps".
   */
  public static void showApis(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "apis");
    model.put("apps", apis);
    model.put("user", user);
    model.put("categories", CategoryService.getAllCategories(dbConnection));

    new VueComponent("apis", model).handle(ctx);
  }

  /**
   * Each owner page uses the same order: authorize, load the user and the API by its path id, then
   * fill a model with the active tab and the user's API list for navigation.
   */
  public static void showApi(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "overview");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("apiid", api.apiId);
    model.put("user", user);

    new VueComponent("api-info", model).handle(ctx);
  }

  /**
   * The keys page also gets every cluster secret and the API's native endpoints, looked up by the
   * numeric id rather than the public string id.
   */
  public static void showKeys(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "access tokens");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("secrets", ClusterSecretService.getAllSecrets(dbConnection));
    model.put("apiid", api.apiId);
    model.put("endpoints_native", EndpointService.getNative(dbConnection, api.id));
    model.put("user", user);

    new VueComponent("api-keys", model).handle(ctx);
  }

  /**
   * Topics are scoped to the user's organization, so user.organization must be loaded for this
   * page to render.
   */
  public static void showEndpoints(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "endpoints");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("apiid", api.apiId);
    model.put("topics", TopicService.getAllTopics(dbConnection, user.organization.id));
    model.put("user", user);

    new VueComponent("endpoints", model).handle(ctx);
  }

  /**
   * These three JSON listings are scoped to the session user by the ApiService call alone; no path
   * id is involved, so authorizeRequest is not needed.
   */
  public static void getApis(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    ctx.json(apis);
  }

  public static void getPublicApis(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> apis = ApiService.getPublicApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    ctx.json(apis);
  }

  public static void getPrivateApis(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> apis = ApiService.getPrivateApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    ctx.json(apis);
  }

  /**
   * The response status tells the outcome: 404 when the session has no user, 200 with an errors
   * map when validation, the limit or the insert fails, and 201 with an empty map on success.
   */
  public static void create(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    if (user == null) {
      ctx.status(404);
      return;
    }
    ApiCreateRequest apiCreateRequest = ctx.bodyAsClass(ApiCreateRequest.class);

    Map<String, Category> categories = CategoryService.getAllCategoriesByMap(dbConnection);
    Map<String, Object> errors = apiCreateRequest.validation(categories);

    // Validation problems are returned as a 200 response, so a client must read the map rather
    // than the status.
    if (errors.size() > 0) {
      ctx.status(200);
      ctx.json(errors);
      return;
    }

    // The new API must still fit within the limit. With a limit of 5, a user with 4 APIs gives 4 +
    // 1 = 5, which is allowed, while a user with 5 gives 6 and is refused.
    if (ApiService.getNumberOfApisForUser(dbConnection, user.id) + 1 > Configuration.getLimitsApis()) {
      errors.put("error", "You have reached the maximum number of APIs allowed.");
      ctx.status(200);
      ctx.json(errors);
      return;
    }

    // This random id becomes the public id used in API paths.
    String appid = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
    if (!ApiService.createApi(dbConnection, user.id, appid, apiCreateRequest)) {
      errors.put("error", "Failed to create API entry.");
      ctx.status(200);
      ctx.json(errors);
      return;
    }
    ctx.status(201);
    ctx.json(errors);
  }

  /**
   * Categories here come from the user's organization, so user.organization must be present.
   */
  public static void showSettings(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "settings");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("categories", CategoryService.getAllCategoriesByOrganization(dbConnection, user.organization.id));
    model.put("user", user);

    new VueComponent("api-settings", model).handle(ctx);
  }

  /**
   * Takes a form post. Operation "delete_app" deletes the API and redirects to /apis. Any other
   * operation validates the fields, updates the API and re-renders the settings page with a
   * success or error flag.
   */
  public static void updateSettings(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    String appid = ctx.pathParam("{apiid}");

    String operation = ctx.formParam("operation");
    // A failed delete falls through and the page reports the update error
    if ("delete_app".equals(operation) && ApiService.deleteApiOrApplication(dbConnection, ApiService.getApiWithStringId(dbConnection, appid))) {
      ctx.redirect("/apis");
      return;
    }

    // All checks feed this one flag, so the page reports a generic error and does not say which
    // field failed.
    boolean errorAppUpdate = false;

    String name = ctx.formParam("name");
    String description = ctx.formParam("description");
    String category = ctx.formParam("category");
    String visibility = ctx.formParam("visibility");
    String urlSource = ctx.formParam("source");
    String urlDemo = ctx.formParam("demo");

    // Name and description are required and must be 1 to 255 characters. A 256-character name sets
    // the flag and skips the update.
    if (name == null || name.length() == 0 || name.length() > 255) {
      errorAppUpdate = true;
    }
    if (description == null || description.length() == 0 || description.length() > 255) {
      errorAppUpdate = true;
    }
    Map<String, Category> categories = CategoryService.getAllCategoriesByMap(dbConnection);
    // The category must be a key of the category map; an unknown name is rejected.
    if (!categories.containsKey(category)) {
      errorAppUpdate = true;
    }
    if (visibility == null || (!visibility.equals("private") && !visibility.equals("public"))) {
      errorAppUpdate = true;
    }
    // Source and demo URLs are optional, so null passes; only strings longer than 255 characters
    // are rejected.
    if (urlSource != null && urlSource.length() > 255) {
      errorAppUpdate = true;
    }
    if (urlDemo != null && urlDemo.length() > 255) {
      errorAppUpdate = true;
    }

    Api api = ApiService.getApiWithStringId(dbConnection, appid);
    if (!errorAppUpdate) {
      errorAppUpdate = !ApiService.updateApiOrApplication(dbConnection, api, name, description, category, visibility, urlSource, urlDemo);
    }

    // Reloaded after the update so the page shows what was stored, not the submitted values.
    api = ApiService.getApiWithStringId(dbConnection, appid);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "settings");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("app_update_success", !errorAppUpdate);
    model.put("app_update_error", errorAppUpdate);
    model.put("categories", CategoryService.getAllCategories(dbConnection));
    model.put("user", user);

    new VueComponent("api-settings", model).handle(ctx);
  }

  /**
   * The public hub needs no login. The user may be null, and the categories are the distinct ones,
   * not the full list.
   */
  public static void getHub(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> publicApis = ApiService.getAllPublicApis(dbConnection);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("apps", publicApis);
    model.put("categories", CategoryService.getDistinctCategories(dbConnection));
    model.put("user", user);

    new VueComponent("hub", model).handle(ctx);
  }

  public static void getApisByCategory(Context ctx) {
    String categoryName = ctx.pathParam("{category}");
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> publicApis = ApiService.getPublicApisByCategoryName(dbConnection, categoryName);
    ctx.json(publicApis);
  }

  public static void getAllPublicApis(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    List<Api> publicApis = ApiService.getAllPublicApis(dbConnection);
    ctx.json(publicApis);
  }

  /**
   * The public detail page answers 404 for a missing or private API, so only public APIs are shown
   * here.
   */
  public static void showApiInfo(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));
    if (api == null || api.visibility.equals("private")) {
      ctx.status(404);
      return;
    }

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("gateway_server", Configuration.getSylaDorServersAddresses());
    model.put("gateway_protocol", Configuration.getSylaDorServersProtocol());

    // Reuse the test token cached in the session while it still verifies; otherwise issue a new one
    String token = ctx.sessionAttribute("token-app-info-" + api.apiId);
    if (token == null) {
      token = KeyService.generateTokenForApiTest(KeyService.createPermissions(EndpointService.getNative(dbConnection, api.id)), api.apiId, 3600L);
      ctx.sessionAttribute("token-app-info-" + api.apiId, token);
    } else {
      try {
        // Any exception from parsing, such as an expired or invalid token, counts as a failure and
        // a new token replaces the cached one.
        Configuration.getJwtVerifyParser().parse(token);
      } catch (Exception e) {
        token = KeyService.generateTokenForApiTest(KeyService.createPermissions(EndpointService.getNative(dbConnection, api.id)), api.apiId, 3600L);
        ctx.sessionAttribute("token-app-info-" + api.apiId, token);
      }
    }
    model.put("token", token);
    model.put("app", api);
    // Anonymous visitors get an empty list. Logged-in users get their applications that have not
    // adopted this API yet.
    List<Api> unAdoptedApplications = Collections.emptyList();
    if (user != null) {
      unAdoptedApplications = ApiService.getUnAdoptedApplicationsForUser(dbConnection, user.id, api.id);
    }
    model.put("user", user);
    model.put("user_apps", unAdoptedApplications);
    model.put("endpoints", EndpointService.getExternalEndpoints(dbConnection, api.id));

    new VueComponent("hub-api-page", model).handle(ctx);
  }

  /**
   * The clients page shows the API's first stored token and an example subject. It uses the first
   * endpoint, then the first adopted endpoint, and finally the text "create endpoint" when neither
   * exists.
   */
  public static void showClients(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "clients");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("gateway_server", Configuration.getSylaDorServersAddresses());
    model.put("gateway_protocol", Configuration.getSylaDorServersProtocol());
    model.put("token", KeyService.getFirstToken(dbConnection, api.id));
    Endpoint endpoint = EndpointService.getFirstEndpoint(dbConnection, api.id);
    if (endpoint == null) {
      endpoint = EndpointService.getFirstEndpointAdopted(dbConnection, api.id);
    }
    model.put("subject", endpoint != null ? endpoint.endpoint : "create endpoint");
    model.put("user", user);

    new VueComponent("clients", model).handle(ctx);
  }

  /**
   * The console server string is the protocol joined directly to the gateway addresses, plus a map
   * of the API's keys.
   */
  public static void showConsole(Context ctx) {
    authorizeRequest(ctx);
    Connection dbConnection = ctx.appData(WebApp.databaseKey);
    User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
    Api api = ApiService.getApiWithStringId(dbConnection, ctx.pathParam("apiid"));

    Map<String, Object> model = ViewUtil.baseModel(ctx);
    model.put("tab", "console");
    model.put("app", api);
    model.put("apps", ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx)));
    model.put("server", Configuration.getSylaDorServersProtocol() + Configuration.getSylaDorServersAddresses());
    model.put("keys", KeyService.getAllMap(dbConnection, api.id));
    model.put("user", user);

    new VueComponent("console", model).handle(ctx);
  }

  /**
   * Gatekeeper for the owner pages. It returns the API when the session user owns it and throws
   * UnauthorizedException otherwise.
   */
  public static Api authorizeRequest(Context ctx) {
    Connection dbConnection = ctx.appData(WebApp.databaseKey);

    String appid = ctx.pathParam("{apiid}");
    long userId = RequestUtil.getSessionCurrentUserId(ctx);

    // A session id of -1 means no user is logged in, and a missing path id cannot name an API;
    // both are refused before any query runs.
    if (userId == -1 || appid == null) {
      throw new UnauthorizedException("This account can not access this resource!");
    }

    // The lookup uses getAllWithStringId, a different ApiService query from the getApiWithStringId
    // the page handlers use.
    Api api = ApiService.getAllWithStringId(dbConnection, appid);

    if (api == null) {
      throw new UnauthorizedException("This account can not access this resource.");
    }

    // Ownership means an exact match between the API's userId and the session user id.
    if (api.userId.longValue() != userId) {
      throw new UnauthorizedException("This account can not access this resource.");
    }

    return api;
  }
}
