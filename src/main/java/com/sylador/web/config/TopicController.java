/*
 * Javalin handlers for the topic page and its JSON endpoints. Each handler takes the database
 * connection from app data and the current user id from the session. The JSON handlers pass the
 * user's organization id to TopicService, so reads, creates and deletes stay within that
 * organization. showTopics only builds the page model and renders it.
 */
package com.sylador.web.config;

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

public class TopicController {
    /**
     * Renders the admin-topics Vue component with the user's APIs, the user record and the active
     * tab added to the base model.
     */
    public static void showTopics(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        // Get API List for user
        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "kafka topics");
        model.put("apps", apis);
        model.put("user", user);

        new VueComponent("admin-topics", model).handle(ctx);
    }

    /**
     * Returns the organization's topics as JSON, newest first.
     */
    public static void getTopics(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        // Get all topics for user
        Object topics = TopicService.getAllTopics(dbConnection, user.organization.id);

        ctx.json(topics);
    }

    /**
     * Validation failures answer 200 with an error field in the JSON, and success answers 201 with
     * an empty JSON object, so clients must check the status or the error key. The checks run in
     * order: name length 1 to 255, then a non-null, non-negative cluster id (0 passes), then name
     * uniqueness in the organization.
     */
    public static void createTopic(Context ctx) {
        // Get db connection
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        // Read request body
        TopicCreateRequest topic = ctx.bodyAsClass(TopicCreateRequest.class);
        String name = topic.getName();
        // The request's servers field carries the cluster id.
        Long clusterId = topic.getServers();

        Map<String, Object> errors = new HashMap<>();

        // Validate
        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Failed to create topic entry, Invalid name.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // Validate
        if (clusterId == null || clusterId < 0) {
            errors.put("error", "Failed to create topic entry, Missing cluster configuration.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        if (TopicService.isNameTaken(name, dbConnection, user.organization.id)) {
            errors.put("error", "Failed to create topic entry, Unique topic name required.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // Also false when the cluster is unknown or belongs to another organization, and that case
        // surfaces as the generic failure message.
        boolean created = TopicService.createTopic(dbConnection, name, clusterId, user.organization.id);

        if (created) {
            ctx.status(201);
            ctx.json(errors);
        } else {
            errors.put("error", "Failed to create topic entry.");
            ctx.status(200);
            ctx.json(errors);
        }
    }

    /**
     * Answers 204 when a topic was removed. Answers 404 when nothing matched, the topic belongs to
     * another organization or the delete failed.
     */
    public static void deleteTopics(Context ctx) {
        Connection connection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        String id = ctx.pathParam("topicid");

        boolean result = TopicService.deleteTopicById(id, connection, user.organization.id);

        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }
}
