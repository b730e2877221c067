/*
 * Javalin handlers for managing Kafka cluster entries and serving cluster data; each takes the
 * database connection from app data and leaves SQL to KafkaClusterService. The delete, create,
 * list and page handlers look up the current user from the session and use that user's
 * organization id. The three handlers that take a password path parameter check it through
 * ClusterPasswordService against the portal password from app data and answer 403 before reading
 * any data.
 */
package com.sylador.web.config;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.WebApp;
import com.sylador.web.api.Api;
import com.sylador.web.api.ApiService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaClusterController {

    /**
     * Passes the user's organization id along with the path id. Sends 204 when the service reports
     * success and 404 otherwise, with no body in either case.
     */
    public static void deleteKafkaClusters(Context ctx) {
        Connection connection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        String id = ctx.pathParam("clusterid");

        boolean result = KafkaClusterService.deleteKafkaClusterById(id, connection, user.organization.id);
        if(result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }

    /**
     * Creates a cluster when the body has no id and updates that cluster otherwise. Every written
     * response is a JSON map: failures use status 200 with an error key, so clients must check the
     * body, while success sends 201 with kafka_uuid.
     */
    public static void createKafkaClusters(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        KafkaClusterCreateRequest cluster = ctx.bodyAsClass(KafkaClusterCreateRequest.class);
        Integer id = cluster.getId();
        String name = cluster.getName();
        String info = cluster.getInfo();
        long organizationId = user.organization.id;

        Map<String,Object> errors = new HashMap<>();

        // Only a name of 1 to 255 characters and a non-empty info are accepted; a null name stops
        // the check before its length is read.
        if(name == null || name.length() == 0 || name.length() > 255 || info == null || info.length() == 0) {
            errors.put("error", "Failed to create topic entry, Invalid name or info.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // A new uuid is made for both branches, so an update also replaces the cluster's uuid, and
        // the response map carries it even when an error is added later.
        String kafkaUuid = CommonUtils.generateRandomUuid(10);
        errors.put("kafka_uuid", kafkaUuid);

        if(id == null) {
            long totalNr = KafkaClusterService.getNumberOfKafkaClusters(dbConnection, organizationId);
            // The count covers only this organization: with a limit of 5, four existing entries
            // pass (5 > 5 is false) and five are rejected. Updates add no entry and skip this
            // check.
            if(totalNr + 1 > Configuration.getLimitsClusters()) {
                errors.put("error", "You have reached the maximum number of Kafka configurations allowed.");
                ctx.status(200);
                ctx.json(errors);
                return;
            }

            long created = KafkaClusterService.createKafkaCluster(dbConnection, kafkaUuid, name, info, organizationId);
            if (created > 0) {
                ctx.status(201);
                ctx.json(errors);
                return;
            }

        } else {

            // Loaded before the update so the old uuid is still at hand; read afterwards, it could
            // already hold the new uuid, and the logs stored under the old one would stay.
            KafkaCluster kafkaCluster = KafkaClusterService.getKafkaCluster(dbConnection, id);
            boolean updated = KafkaClusterService.updateKafkaCluster(dbConnection, id, name, info, kafkaUuid, organizationId);
            if (updated) {
                // Logs are removed only after a successful update; a failed update keeps them and
                // falls through to the generic error.
                KafkaClusterService.deleteServerLogs(dbConnection, kafkaCluster.uuid);

                ctx.status(201);
                ctx.json(errors);
                return;
            }
        }

        errors.put("error", "Failed to create kafka cluster entry.");
        ctx.status(200);
        ctx.json(errors);
    }

    public static void getKafkaClusters(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Object clusters = KafkaClusterService.getAllKafkaClusters(dbConnection, user.organization.id);
        ctx.json(clusters);
    }

    public static void showKafkaClusters(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        // One-shot flag: when present it is read and then removed from the session, so the notice
        // appears on one page load only; when absent it is false.
        Boolean show_info_kafka_cluster_create = ctx.sessionAttribute("show_info_kafka_cluster_create");
        if(show_info_kafka_cluster_create != null) {
            ctx.sessionAttribute("show_info_kafka_cluster_create", null);
        } else {
            show_info_kafka_cluster_create = false;
        }

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "kafka clusters");
        model.put("apps", apis);
        model.put("user", user);
        model.put("show_info_kafka_cluster_create", show_info_kafka_cluster_create);

        new VueComponent("admin-kafka-clusters", model).handle(ctx);
    }

    public static void getConfigsAndTopics(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String receivedPassword = ctx.pathParam("password");
        String password = ctx.appData(WebApp.portalPasswordKey);
        // The password comes from the URL path and is checked before any query runs; on failure
        // only the status is set and no body is written.
        if(ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }

        Object configAndTopics = KafkaClusterService.getConfigsAndTopics(dbConnection);
        ctx.json(configAndTopics);
    }

    public static void getCheckConfigsAndTopics(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String receivedPassword = ctx.pathParam("password");
        String password = ctx.appData(WebApp.portalPasswordKey);
        if(ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }

        Object checkConfigAndTopics = KafkaClusterService.getCheckConfigsAndTopics(dbConnection);
        ctx.json(checkConfigAndTopics);
    }

    public static void putServerLogs(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String receivedPassword = ctx.pathParam("password");
        String password = ctx.appData(WebApp.portalPasswordKey);
        if(ClusterPasswordService.isUnauthorized(ctx.appData(WebApp.databaseKey), receivedPassword, password)) {
            ctx.status(403);
            return;
        }

        KafkaLogsCreateRequest logs = ctx.bodyAsClass(KafkaLogsCreateRequest.class);

        String uuid = logs.getUuid();
        String log = logs.getLog();
        String serverId = logs.getServer_id();
        int logType = logs.getLog_type();

        KafkaClusterService.putServerLogs(dbConnection, uuid, log, serverId, logType);

        // 200 is set once the service call returns without throwing, whatever it stored.
        ctx.status(200);
    }

    public static void getServiceLogs(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String uuid = ctx.pathParam("uuid");

        // Returns as JSON whatever the service finds for the uuid taken from the path.
        Object logs = KafkaClusterService.getServiceLogs(dbConnection, uuid);
        ctx.json(logs);
    }

}
