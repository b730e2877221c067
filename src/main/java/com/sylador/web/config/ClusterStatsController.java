/*
 * Javalin handlers for the cluster statistics admin feature; each one takes the database
 * Connection from app data under WebApp.databaseKey and hands it to a service. show renders the
 * admin-cluster-stats Vue component with the base model plus the current user. getServers and
 * getStats return service results as JSON, and putStats stores a posted snapshot only after a
 * password check.
 */
package com.sylador.web.config;

import com.sylador.web.WebApp;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.Map;

public class ClusterStatsController {

    public static void show(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "stats");
        model.put("user", user);
        new VueComponent("admin-cluster-stats", model).handle(ctx);
    }

    public static void getServers(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        Object servers = ClusterStatsService.getServers(dbConnection);
        ctx.json(servers);
    }

    public static void getStats(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        String intervalStr = ctx.pathParam("interval");

        Object stats = null;
        // Interval "2" picks the one-day query and "3" the one-week query; any other value uses
        // getStats.
        if ("2".equals(intervalStr)) {
            stats = ClusterStatsService.getStatsOneDay(dbConnection, ctx.pathParam("server-id"));
        } else if ("3".equals(intervalStr)) {
            stats = ClusterStatsService.getStatsOneWeek(dbConnection, ctx.pathParam("server-id"));
        }

        // Also catches a null returned by the one-day or one-week query, so those cases fall back
        // to the default query.
        if (stats == null) {
            stats = ClusterStatsService.getStats(dbConnection, ctx.pathParam("server-id"));
        }
        ctx.json(stats);
    }

    public static void putStats(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        // The body is parsed before the password check, so a body that can't be mapped fails the
        // request before authorization is tested.
        ClusterStatsCreateRequest stats = ctx.bodyAsClass(ClusterStatsCreateRequest.class);

        String receivedPassword = ctx.pathParam("password");
        String password = ctx.appData(WebApp.portalPasswordKey);
        // A refused password ends with 403 and nothing is stored.
        if (ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }

        ClusterStatsService.putStats(dbConnection, stats);
        ctx.status(200);
    }
}
