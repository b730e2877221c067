/*
 * Prepares the database schema with Flyway, then builds and starts a Javalin web server whose
 * routes are guarded by role checks and a per-session CSRF token cache. The constructor opens one
 * database connection and shares it two ways: through app data for the request handlers, and with
 * a background job that hourly purges old statistics and gateway logs. Each request that matches a
 * route passes a role gate, which redirects or rejects callers whose role is not listed for that
 * route. Two before handlers then issue a fresh CSRF token and, for POST, PUT and DELETE, reject a
 * submitted token the session has not issued. main calls migrate before the constructor runs.
 */
package com.sylador.web;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sylador.config.Configuration;
import com.sylador.web.api.ApiController;
import com.sylador.web.application.ApplicationController;
import com.sylador.web.common.EndpointController;
import com.sylador.web.common.KeyController;
import com.sylador.web.config.AdminController;
import com.sylador.web.config.CategoryController;
import com.sylador.web.config.ClusterSecretController;
import com.sylador.web.config.ClusterStatsController;
import com.sylador.web.config.ClusterStatsService;
import com.sylador.web.config.KafkaClusterController;
import com.sylador.web.config.KafkaClusterService;
import com.sylador.web.config.TopicController;
import com.sylador.web.user.UserController;
import com.sylador.web.user.UserController.Role;
import com.sylador.web.user.oauth.GithubController;
import com.sylador.web.user.oauth.GoogleController;
import com.sylador.web.util.FileWatcher;
import com.sylador.web.util.Sessions;
import com.sylador.web.util.SqlUtils;
import com.sylador.web.util.UnauthorizedException;
import com.sylador.web.util.ViewUtil;

import io.javalin.Javalin;
import io.javalin.config.Key;
import io.javalin.http.BadRequestResponse;
import io.javalin.http.Context;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.http.staticfiles.Location;
import io.javalin.vue.VueComponent;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.sylador.web.user.UserController.ALL;
import static com.sylador.web.user.UserController.INTERN_USERS;
import static com.sylador.web.user.UserController.USERS;

/**
 * Everything is wired in the constructor, so creating an instance starts the server and the
 * cleanup schedule.
 */
public class WebApp {

    private static final Logger log = LoggerFactory.getLogger(WebApp.class);

    /**
     * App-data key for the single shared Connection, so any handler can fetch it from its Context.
     */
    public static Key<Connection> databaseKey = new Key<>("database");
    /**
     * App-data key for the configured portal access password, read once at startup.
     */
    public static Key<String> portalPasswordKey = new Key<>("portal.password");
    /**
     * Single-threaded, so two cleanup runs never overlap on the shared connection.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) {
        migrate();
        new WebApp();
    }

    public WebApp() {
        // Opened once and held for the whole process: every request handler and the cleanup task
        // use this same connection.
        final Connection dbConnection = SqlUtils.getDbConnection();

        // The first run comes 30 seconds after startup and then one every 3600 seconds. Exceptions
        // are caught inside the task because a task that throws makes the scheduled executor
        // suppress all later runs.
        executor.scheduleAtFixedRate(() -> {
            // Periodically purge old statistics and gateway logs
            try {
                // Retention is given in seconds; rows older than the limit are removed by the
                // service methods.
                ClusterStatsService.cleanStats(dbConnection, Configuration.getLimitsStatisticsRetainSeconds());
                KafkaClusterService.cleanLogs(dbConnection, Configuration.getLimitsGatewayLogsRetainSeconds());
            } catch (Exception e) {
                log.error("Error while checking database connection: ", e);
            }
        }, 30, 3600, TimeUnit.SECONDS);

        Javalin app = Javalin.create(config -> {
                    // In testing mode the Vue components are read from the source tree on disk,
                    // not from the classpath.
                    if (Configuration.isTesting()) {
                        config.vue.rootDirectory("./src/main/resources/vue", Location.EXTERNAL);
                    } else {
                        config.vue.rootDirectory("/vue");
                    }
                    config.jetty.defaultHost = Configuration.getWebHost();
                    config.jetty.defaultPort = Configuration.getWebPort();
                    // Sessions, and with them the csrfCache attribute, are held by a handler built
                    // from the database driver and the session URL.
                    config.jetty.modifyServletContextHandler(handler -> handler.setSessionHandler(Sessions.sqlSessionHandler(Configuration.getDbDriver(), Configuration.getDbSessionUrl())));

                    if (Configuration.isDevLogging()) {
                        config.bundledPlugins.enableDevLogging();
                    }

                    if (Configuration.isTesting()) {
                        config.staticFiles.add("./src/main/resources/public", Location.EXTERNAL);
                    } else {
                        config.staticFiles.add("/public", Location.CLASSPATH);
                    }
                    config.staticFiles.enableWebjars();
                    // With an empty keystore path, neither connector is added and Javalin's
                    // default connector serves plain HTTP on the web port.
                    if (!Configuration.getWebSslKeystorepath().isEmpty()) {
                        // HTTPS beside plain HTTP: a connector of one's own replaces Javalin's default one
                        config.jetty.addConnector((server, http) -> onWebHost(new ServerConnector(server, new HttpConnectionFactory(http)), Configuration.getWebPort()));
                        // Both connectors bind to the same web host and differ only in port and in
                        // the SSL factory on the second one.
                        config.jetty.addConnector((server, http) -> onWebHost(new ServerConnector(server, getSslContextFactory(), new HttpConnectionFactory(http)), Configuration.getWebSslPort()));
                    }

                    config.appData(databaseKey, dbConnection);
                    config.appData(portalPasswordKey, Configuration.getPortalPasswordAccess());
                    // Every Vue component rendered by the app receives the base model built from
                    // the current request as its state.
                    config.vue.stateFunction = ctx -> ViewUtil.baseModel(ctx);
                }
        ).start();

        // Runs only for requests that matched a route, so the route's role set is known. A route
        // registered with no roles is open to everyone. When the role is missing, the caller is
        // redirected by role: for example, a logged-in USER_ADMIN requesting "/", which allows
        // only UNAUTHENTICATED, is sent to /apis.
        app.beforeMatched(ctx -> {
            if (ctx.routeRoles().isEmpty()) {
                return;
            }
            UserController.Role userRole = UserController.getUserRole(ctx);
            if (ctx.routeRoles().contains(userRole)) {
                return;
            }

            // handle REST api calls not authorized
            if (isRestApiRequest(ctx) && userRole == UserController.Role.UNAUTHENTICATED) {
                // Handle error for API calls
                throw new BadRequestResponse("Unauthorized rest");
            }

            if (userRole == UserController.Role.USER_EXTERNAL) {
                ctx.redirect("/apps");
            } else if (userRole == UserController.Role.USER_ADMIN || userRole == UserController.Role.USER_INTERNAL) {
                ctx.redirect("/apis");
            } else if (userRole == UserController.Role.EMAIL_CHECK) {
                ctx.redirect("/email_verification");
            } else
                throw new UnauthorizedResponse("Unauthorized");
            // A redirect alone does not stop the chain, so without this the matched endpoint
            // handler would still run after the redirect was set.
            ctx.skipRemainingHandlers();
        });


        // Any other BadRequestResponse, including ones thrown by route handlers, sends the browser
        // to /login.
        app.exception(BadRequestResponse.class, (e, ctx) -> {
            if ("Unauthorized rest".equals(e.getMessage())) {
                ctx.status(401);
            } else {
                ctx.redirect("/login");
            }
        });

        // Handle UnauthorizedResponse for non-API calls
        app.exception(UnauthorizedResponse.class, (e, ctx) -> {
            ctx.redirect("/login");
        });

        // Runs on every non-exempt request, GET included, so every rendered page gets its own new
        // token through the csrfToken request attribute.
        app.before(ctx -> {
            String path = ctx.path();
            if (isStaticResource(path) || isPublicApiEndpoint(path)) {
                return;
            }
            // Created lazily, once per session, the first time a non-exempt request arrives.
            Cache<String, Boolean> csrfCache = ctx.sessionAttribute("csrfCache");
            if (csrfCache == null) {
                // every request adds a token: room for far more than a page's own calls make while its token lives
                csrfCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(5, TimeUnit.MINUTES).build();
                ctx.sessionAttribute("csrfCache", csrfCache);
            }
            String token = UUID.randomUUID().toString();
            csrfCache.put(token, true);
            ctx.req().setAttribute("csrfToken", token);
        });
        // Registered after the issuing handler, so it runs second; the token it checks is the one
        // the client sent, not the one just issued. Paths under /internal/ count as static
        // resources, so the internal POST endpoints skip this check.
        app.before(ctx -> {
            if (!isStaticResource(ctx.path()) && !isPublicApiEndpoint(ctx.path()) && (ctx.method().name().equals("POST") || ctx.method().name().equals("PUT") || ctx.method().name().equals("DELETE"))) {
                // The form field wins; the X-CSRF-TOKEN header is only consulted when no _csrf
                // field is present, which suits JSON or fetch calls.
                String token = ctx.formParam("_csrf");
                if (token == null) {
                    token = ctx.header("X-CSRF-TOKEN");
                }
                Cache<String, Boolean> csrfCache = ctx.sessionAttribute("csrfCache");
                // A checked token is not removed, so it stays valid until five minutes after issue
                // or until 1000 newer entries evict it. For example, a form loaded at minute 0 and
                // posted at minute 6 is rejected.
                if (csrfCache == null || token == null || csrfCache.getIfPresent(token) == null) {
                    throw new ServletException("Invalid or missing csrf token.");
                }
            }
        });

        // Allowed only for UNAUTHENTICATED, so a logged-in caller is redirected by the role gate
        // (an external user to /apps) instead of reaching /hub here.
        app.get("/", ctx -> ctx.redirect("/hub"), Role.UNAUTHENTICATED);

        // Authentication
        app.get("/login", new VueComponent("login"), Role.UNAUTHENTICATED);
        app.post("/login", UserController::handleLoginPost, Role.UNAUTHENTICATED);
        // Extends the base model with the reCAPTCHA site key, so the registration page can render
        // the widget.
        app.get("/register", ctx -> { Map<String, Object> model = ViewUtil.baseModel(ctx); model.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey()); new VueComponent("register", model).handle(ctx); }, Role.UNAUTHENTICATED);
        app.post("/register", UserController::handleRegisterPost, Role.UNAUTHENTICATED);
        app.get("/apis/{apiid}/{endpoint_id}/asyncapi", EndpointController::asyncApiEdit, USERS);
        app.post("/logout", UserController::handleLogoutPost, ALL);

        // Tab: Hub
        app.get("/hub", ApiController::getHub, ALL);
        app.get("/hub/all", ApiController::getAllPublicApis, ALL);
        app.get("/hub/get/{category}", ApiController::getApisByCategory, ALL);
        app.get("/apis/{apiid}/page", ApiController::showApiInfo, ALL);

        // Tab: APIs
        app.get("/apis", ApiController::showApis, INTERN_USERS);
        app.get("/apis/all", ApiController::getApis, INTERN_USERS);
        app.get("/apis/public", ApiController::getPublicApis, INTERN_USERS);
        app.get("/apis/private", ApiController::getPrivateApis, INTERN_USERS);
        app.post("/api/create", ApiController::create, INTERN_USERS);

        // Tab: Applications
        app.get("/apps", ApplicationController::showApps, USERS);
        app.get("/apps/all", ApplicationController::getApps, USERS);
        app.post("/apps/create", ApplicationController::create, USERS);
        app.get("/apps/{apiid}/info", ApplicationController::showApp, USERS);
        app.get("/apps/{apiid}/clients", ApplicationController::showClients, USERS);
        app.get("/apps/{apiid}/keys", ApplicationController::showKeys, USERS);
        app.get("/apps/{apiid}/console", ApplicationController::showConsole, USERS);
        app.get("/apps/{apiid}/endpoints", ApplicationController::showEndpointsApp, USERS);
        app.get("/apps/{apiid}/settings", ApplicationController::showSettings, USERS);
        app.post("/apps/{apiid}/settings", ApplicationController::updateSettings, USERS);

        // Tab: APIs
        app.get("/apis/{apiid}/info", ApiController::showApi, USERS);
        app.get("/apis/{apiid}/clients", ApiController::showClients, USERS);
        app.get("/apis/{apiid}/keys", ApiController::showKeys, USERS);
        app.get("/apis/{apiid}/endpoints", ApiController::showEndpoints, INTERN_USERS);
        app.get("/apis/{apiid}/console", ApiController::showConsole, USERS);
        app.get("/apis/{apiid}/settings", ApiController::showSettings, USERS);
        app.post("/apis/{apiid}/settings", ApiController::updateSettings, USERS);
        app.post("/apps/{apiid}/adopt", ApplicationController::appAdopt, USERS);

        // Tab: User settings
        app.get("/admin/user_settings", UserController::showSettings, USERS);
        app.post("/admin/user_settings", UserController::updateSettings, USERS);

        // Admin: Kafka clusters
        app.get("/admin/kafka_clusters", KafkaClusterController::showKafkaClusters, Role.USER_ADMIN);

        // Admin: Topics
        app.get("/admin/topics", TopicController::showTopics, Role.USER_ADMIN);

        // Admin: Users
        app.get("/admin/users", UserController::showUsers, Role.USER_ADMIN);

        // Admin: Categories
        app.get("/admin/categories", CategoryController::show, Role.USER_ADMIN);

        // Admin: Overview
        app.get("/admin/overview", AdminController::show, Role.USER_ADMIN);


        // Viewing the page is open to all roles, but only an EMAIL_CHECK session may submit it.
        app.get("/email_verification", UserController::showEmailVerification, ALL);
        app.post("/email_verification", UserController::handleEmailVerification, Role.EMAIL_CHECK);

        // Password reset is limited to UNAUTHENTICATED, so a signed-in user is redirected away by
        // the role gate.
        app.get("/password_reset", UserController::showPasswordReset, Role.UNAUTHENTICATED);
        app.post("/password_reset", UserController::handlePasswordReset, Role.UNAUTHENTICATED);
        app.get("/password_reset_action", UserController::showPasswordResetAction, Role.UNAUTHENTICATED);
        app.post("/password_reset_action", UserController::handlePasswordResetAction, Role.UNAUTHENTICATED);

        // Data endpoints
        app.get("/keys/{apiid}/get", KeyController::getAllForApp, USERS);
        app.post("/keys/{apiid}/create", KeyController::create, USERS);
        app.delete("/keys/{apiid}/delete/{keyid}", KeyController::delete, USERS);
        app.post("/admin/kafka_clusters_create", KafkaClusterController::createKafkaClusters, Role.USER_ADMIN);
        app.get("/admin/kafka_clusters_get", KafkaClusterController::getKafkaClusters, Role.USER_ADMIN);
        app.delete("/admin/kafka_clusters_delete/{clusterid}", KafkaClusterController::deleteKafkaClusters, Role.USER_ADMIN);
        app.get("/admin/kafka_clusters_logs/{uuid}", KafkaClusterController::getServiceLogs, Role.USER_ADMIN);
        app.post("/admin/topics_create", TopicController::createTopic, Role.USER_ADMIN);
        app.get("/admin/topics_get", TopicController::getTopics, Role.USER_ADMIN);
        app.delete("/admin/topics_delete/{topicid}", TopicController::deleteTopics, Role.USER_ADMIN);
        app.post("/admin/user_create", UserController::createUser, Role.USER_ADMIN);
        app.get("/admin/user_get", UserController::getUsers, Role.USER_ADMIN);
        app.delete("/admin/user_delete/{userid}", UserController::deleteUser, Role.USER_ADMIN);
        app.post("/admin/categories/create", CategoryController::create, Role.USER_ADMIN);
        app.get("/admin/categories/get", CategoryController::get, Role.USER_ADMIN);
        app.delete("/admin/categories/delete/{categoryid}", CategoryController::delete, Role.USER_ADMIN);
        app.get("/endpoints/{apiid}/get", EndpointController::getNative, USERS);
        app.get("/endpoints/{apiid}/get_adopt", EndpointController::getAdopt, USERS);
        app.post("/endpoints/{apiid}/create", EndpointController::create, USERS);
        app.post("/endpoints/{apiid}/update", EndpointController::update, USERS);
        app.delete("/endpoints/{apiid}/delete/{endpointid}", EndpointController::delete, USERS);
        app.delete("/endpoints/{apiid}/abandon/{apiid_adopted}", EndpointController::abandon, USERS);
        app.get("/admin/cluster/secrets", ClusterSecretController::show, Role.USER_ADMIN);
        app.get("/admin/cluster/secrets/all", ClusterSecretController::get, Role.USER_ADMIN);
        app.post("/admin/cluster/secrets", ClusterSecretController::create, Role.USER_ADMIN);
        app.delete("/admin/cluster/secrets/{secretid}", ClusterSecretController::delete, Role.USER_ADMIN);
        app.get("/admin/cluster/stats", ClusterStatsController::show, Role.USER_ADMIN);
        // These two stats data routes take USERS, while the stats page itself requires USER_ADMIN.
        app.get("/admin/cluster/stats/servers", ClusterStatsController::getServers, USERS);
        app.get("/admin/cluster/stats/servers/{server-id}/{interval}", ClusterStatsController::getStats, USERS);
        // Liveness probe that returns an empty 200; it also skips both CSRF handlers.
        app.get("/admin/healthz", ctx -> ctx.status(200), ALL);

        // Internal endpoints
        app.get("/internal/revoked_tokens/{password}", KeyController::getRevokedTokens, Role.UNAUTHENTICATED);
        app.get("/internal/configuration/{password}", KafkaClusterController::getConfigsAndTopics, Role.UNAUTHENTICATED);
        app.get("/internal/check_configuration/{password}", KafkaClusterController::getCheckConfigsAndTopics, Role.UNAUTHENTICATED);
        app.post("/internal/server_logs/{password}", KafkaClusterController::putServerLogs, Role.UNAUTHENTICATED);
        app.get("/internal/secrets/{password}", ClusterSecretController::getJwtSecretKeys, Role.UNAUTHENTICATED);
        app.post("/internal/stats/{password}", ClusterStatsController::putStats, Role.UNAUTHENTICATED);

        // OAuth endpoints
        app.get("/login/github", GithubController::login, Role.UNAUTHENTICATED);
        app.get("/login/github/callback", GithubController::callback, Role.UNAUTHENTICATED);
        app.get("/login/google", GoogleController::login, Role.UNAUTHENTICATED);
        app.get("/login/google/callback", GoogleController::callback, Role.UNAUTHENTICATED);


        // exceptions
        app.exception(UnauthorizedException.class, (e, ctx) -> ctx.status(403).result(e.getMessage()));

        // These pages apply only when the client accepts HTML; other clients get the bare status.
        app.error(401, "html", new VueComponent("unauthorized-page"));
        app.error(404, "html", new VueComponent("not-found"));
    }

    /**
     * Gives a connector the configured web host and the given port, so the plain and TLS
     * connectors share a host and differ only in port.
     */
    private static ServerConnector onWebHost(ServerConnector connector, int port) {
        connector.setHost(Configuration.getWebHost());
        connector.setPort(port);
        return connector;
    }

    /**
     * Keystore path and password come from configuration. A watcher on the keystore file reloads
     * the context when the file changes, so a replaced certificate takes effect without a restart.
     */
    private static SslContextFactory.Server getSslContextFactory() throws RuntimeException {
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(Configuration.getWebSslKeystorepath());
        sslContextFactory.setKeyStorePassword(Configuration.getWebSslKeystorepassword());
        // The stored keystore path is parsed as a URI to get a filesystem Path for the watcher.
        Path keystorePath = Paths.get(URI.create(sslContextFactory.getKeyStorePath()));
        try {
            // A failed reload is only logged, so the watcher keeps running.
            FileWatcher.onFileChange(keystorePath, () -> { try { sslContextFactory.reload(scf -> log.info("Reloaded SSL cert")); } catch (Exception e) { log.error("Reloading SSL cert failed", e); } });
        } catch (IOException e) {
            // Called from inside the Javalin config, so a failure to set up the watcher aborts
            // server creation.
            throw new RuntimeException(e);
        }

        return sslContextFactory;
    }


    /**
     * Runs the SQL migrations for the configured database type together with the shared Java
     * migrations, using the main database credentials.
     */
    public static void migrate() {
        Flyway flyway = Flyway.configure()
                .locations("classpath:db/migration/" + Configuration.getDbType(), "classpath:db/migration/java")
                .dataSource(Configuration.getDbUrl(), Configuration.getDbUser(), Configuration.getDbPassword())
                .load();
        flyway.migrate();
    }

    /**
     * Prefix matches, so a path such as /css/app.css or anything under /internal/ counts. A
     * matching path skips both token issue and token check.
     */
    private static boolean isStaticResource(String path) {
        return path.startsWith("/libs/") ||
                path.startsWith("/js/") ||
                path.startsWith("/html/") ||
                path.startsWith("/fonts/") ||
                path.startsWith("/css/") ||
                path.startsWith("/internal/") ||
                path.startsWith("/favicon.ico") ||
                path.startsWith("/kafkorama-logo.svg");
    }

    /**
     * A matching path skips CSRF token handling. /admin/healthz is matched by prefix.
     */
    private static boolean isPublicApiEndpoint(String path) {
        return path.startsWith("/admin/healthz") ||
                path.equals("/internal/revoked_tokens/{password}") ||
                path.equals("/internal/configuration/{password}") ||
                path.equals("/internal/check_configuration/{password}") ||
                path.startsWith("/internal/server_logs/{password}") ||
                path.equals("/internal/secrets/{password}") ||
                path.startsWith("/internal/stats/{password}");
    }

    /**
     * Only this one path counts as REST. For it, an unauthenticated caller gets a bare 401 instead
     * of a redirect.
     */
    private static boolean isRestApiRequest(Context ctx) {
        String path = ctx.path();
        return path.equals("/admin/kafka_clusters_get");
    }

}
