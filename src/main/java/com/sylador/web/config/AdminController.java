/*
 * Renders the admin overview page. It loads the session user, builds the base view model with the
 * tab and user, and adds counts of Kafka clusters, topics, categories, users and signing secrets.
 * Every count is filtered by the user's organization id before the model goes to the admin-info
 * Vue component.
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
import java.util.HashMap;
import java.util.Map;

public class AdminController {

    public static void show(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "overview");
        model.put("user", user);


        // The counts go to the view as one nested map under "resources". CategoryService reports 0
        // when its count query fails.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("kafka_clusters", KafkaClusterService.getKafkaClusterCount(dbConnection, user.organization.id));
        resources.put("topics", TopicService.getTopicCount(dbConnection, user.organization.id));
        resources.put("categories", CategoryService.getCategoryCount(dbConnection, user.organization.id));
        resources.put("users", UserService.getUserCount(dbConnection, user.organization.id));
        resources.put("secrets", ClusterSecretService.getSecretCount(dbConnection, user.organization.id));
        model.put("resources", resources);

        new VueComponent("admin-info", model).handle(ctx);
    }

}
