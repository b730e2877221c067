/*
 * Handles the category admin routes. Each handler resolves the session user and scopes work to
 * that user's organization. show renders the page, get returns the categories as JSON, create
 * validates and inserts a name, and delete removes one by path id. create reports failures as
 * status 200 with an "error" field, and success as 201 with an empty object.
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

public class CategoryController {

    public static void show(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        // Lists the APIs visible to the session user, passed to the page as "apps" alongside the
        // user.
        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "api categories");
        model.put("apps", apis);
        model.put("user", user);

        new VueComponent("admin-categories", model).handle(ctx);
    }

    public static void get(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Object categories = CategoryService.getAllCategoriesByOrganization(dbConnection, user.organization.id);
        ctx.json(categories);
    }

    public static void create(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        CategoryCreateRequest category = ctx.bodyAsClass(CategoryCreateRequest.class);
        String name = category.getName();

        final Map<String, Object> errors = new HashMap<>();
        // A name must be 1 to 255 characters. It is checked here, before any database work.
        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Failed to create category entry, Invalid name.");
            // Validation failures keep status 200, so clients must look for the "error" key rather
            // than rely on the status code.
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        // The duplicate check is per organization, so the same name may exist in other
        // organizations.
        if (CategoryService.exists(dbConnection, name, user.organization.id)){
            errors.put("error", "Failed to create category entry, Category already exists.");
            ctx.status(200);
            ctx.json(errors);
            return;
        }

        boolean created = CategoryService.create(dbConnection, name, user.organization.id);
        if (created) {
            ctx.status(201);
            // The errors map is still empty here, so the success body is {}.
            ctx.json(errors);
        } else {
            errors.put("error", "Failed to create category entry.");
            ctx.status(200);
            ctx.json(errors);
        }
    }

    public static void delete(Context ctx) {
        Connection connection = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        final String id = ctx.pathParam("categoryid");
        // Deletion also requires the organization to match, so an id from another organization
        // yields 404, as does an SQL error.
        final boolean result = CategoryService.delete(id, connection, user.organization.id);
        if (result) {
            ctx.status(204);
        } else {
            ctx.status(404);
        }
    }
}
