/*
 * Route patterns and view names are kept here as string constants, split into two nested holders.
 * Web holds URL paths, where a segment in braces such as {apiid} or {userid} is a placeholder
 * filled from the request path. Template holds bare view names with no file extension. Nothing
 * here is computed or mutable, so a renamed value changes only the string that code reading these
 * constants sees. Web paths and Template names do not pair one to one.
 */
package com.sylador.web.util;

public class Path {

    /**
     * URL path patterns; placeholder names inside braces must match the names that code reading
     * path parameters asks for.
     */
    public static class Web {

        public static final String INDEX = "/";
        public static final String LOGIN = "/login";
        public static final String REGISTER = "/register";
        public static final String LOGOUT = "/logout";
        public static final String APIS = "/apis";
        public static final String APIS_ALL_GET_REST = "/apis/all";
        public static final String APIS_PUBLIC_GET_REST = "/apis/public";
        public static final String APIS_PRIVATE_GET_REST = "/apis/private";
        /**
         * This route begins with /api, not /apis, so it does not share the /apis prefix of its
         * neighbours.
         */
        public static final String API_CREATE_POST_REST = "/api/create";
        public static final String API_INFO = "/apis/{apiid}/info";
        public static final String API_CLIENTS = "/apis/{apiid}/clients";
        public static final String API_KEYS = "/apis/{apiid}/keys";
        public static final String API_ENDPOINTS = "/apis/{apiid}/endpoints";
        public static final String API_CONSOLE = "/apis/{apiid}/console";
        public static final String API_SETTINGS = "/apis/{apiid}/settings";
        public static final String API_PAGE = "/apis/{apiid}/page";
        /**
         * Two placeholders, apiid and endpoint_id, give one segment each, for example
         * /apis/7/42/asyncapi.
         */
        public static final String ENDPOINT_ASYNCAPI_EDIT = "/apis/{apiid}/{endpoint_id}/asyncapi";

        public static final String APPS = "/apps";
        public static final String APPS_ALL_GET_REST = "/apps/all";
        public static final String APP_CREATE_POST_REST = "/apps/create";
        /**
         * The app routes also name their placeholder apiid, so code reading this parameter uses
         * that same name for apps as for apis.
         */
        public static final String APP_INFO = "/apps/{apiid}/info";
        public static final String APP_CLIENTS = "/apps/{apiid}/clients";
        public static final String APP_KEYS = "/apps/{apiid}/keys";
        public static final String APP_CONSOLE = "/apps/{apiid}/console";
        public static final String APP_ENDPOINTS_APP = "/apps/{apiid}/endpoints";
        public static final String APP_SETTINGS = "/apps/{apiid}/settings";
        public static final String APP_ADOPT = "/apps/{apiid}/adopt";

        public static final String EMAIL_VERIFICATION = "/email_verification";
        public static final String PASSWORD_RESET = "/password_reset";
        public static final String PASSWORD_RESET_ACTION = "/password_reset_action";
        public static final String USER_SETTINGS = "/admin/user_settings";

        public static final String USER_KAFKA_CLUSTERS = "/admin/kafka_clusters";
        public static final String USER_KAFKA_CLUSTERS_GET = "/admin/kafka_clusters_get";
        public static final String USER_KAFKA_CLUSTERS_CREATE = "/admin/kafka_clusters_create";
        /**
         * The delete route takes the cluster as clusterid, while the logs route below takes a
         * placeholder named uuid.
         */
        public static final String USER_KAFKA_CLUSTERS_DELETE = "/admin/kafka_clusters_delete/{clusterid}";
        public static final String USER_KAFKA_CLUSTERS_LOGS = "/admin/kafka_clusters_logs/{uuid}";

        public static final String USER_TOPICS = "/admin/topics";
        public static final String USER_TOPICS_GET = "/admin/topics_get";
        public static final String USER_TOPICS_CREATE = "/admin/topics_create";
        public static final String USER_TOPICS_DELETE = "/admin/topics_delete/{topicid}";

        public static final String USER_ADMIN = "/admin/users";
        public static final String USER_ADMIN_GET = "/admin/user_get";
        public static final String USER_ADMIN_CREATE = "/admin/user_create";
        public static final String USER_ADMIN_DELETE = "/admin/user_delete/{userid}";

        public static final String ADMIN_OVERVIEW = "/admin/overview";

        public static final String USER_CATEGORIES = "/admin/categories";
        /**
         * Category routes use slash-separated sub-paths, unlike the underscore style of the
         * cluster, topic and user admin routes above.
         */
        public static final String USER_CATEGORIES_GET = "/admin/categories/get";
        public static final String USER_CATEGORIES_CREATE = "/admin/categories/create";
        public static final String USER_CATEGORIES_DELETE = "/admin/categories/delete/{categoryid}";

        public static final String HUB_GET_BY_CATEGORY = "/hub/get/{category}";

        public static final String HUB = "/hub";
        public static final String HUB_ALL = "/hub/all";

        /**
         * Every route from here to the end of Web ends in a {password} path segment, which its
         * handler receives as a path parameter.
         */
        public static final String GET_REVOKED_TOKENS = "/internal/revoked_tokens/{password}";
        public static final String GET_KAFKA_CONFIGURATION = "/internal/configuration/{password}";
        public static final String GET_CHECK_KAFKA_CONFIGURATION = "/internal/check_configuration/{password}";
        public static final String SERVER_LOGS_REST_POST = "/internal/server_logs/{password}";
        public static final String SERVER_STATS_REST_POST = "/internal/stats/{password}";
        public static final String GET_CLUSTER_SECRETS = "/internal/secrets/{password}";
    }

    /**
     * View names passed to rendering, written in lower case with hyphens and without a file
     * extension.
     */
    public static class Template {
        public static final String LOGIN = "login";
        public static final String REGISTER = "register";
        public static final String APIS = "apis";
        public static final String APPS = "apps";
        public static final String API_INFO = "api-info";
        public static final String APP_INFO = "app-info";
        /**
         * Clients and console have one view name each, while keys, info and settings have separate
         * api- and app- names.
         */
        public static final String CLIENTS = "clients";
        public static final String API_KEYS = "api-keys";
        public static final String APP_KEYS = "app-keys";
        public static final String ENDPOINTS = "endpoints";
        public static final String ENDPOINTS_APP = "endpoints-app";
        public static final String CONSOLE = "console";
        public static final String APP_SETTINGS = "app-settings";
        public static final String API_SETTINGS = "api-settings";
        public static final String HUB_API_PAGE = "hub-api-page";
        public static final String ENDPOINT_ASYNCAPI_EDITOR = "endpoint-asyncapi-editor";
        public static final String NOT_FOUND = "not-found";
        public static final String EMAIL_VERIFICATION = "email-verification";
        public static final String PASSWORD_RESET = "password-reset";
        public static final String PASSWORD_RESET_ACTION = "password-reset-action";
        public static final String PASSWORD_RESET_SUCCESS = "password-reset-success";
        public static final String PASSWORD_RESET_FAILED = "password-reset-failed";
        public static final String USER_SETTINGS = "user-settings";

        public static final String USER_TOPICS = "admin-topics";

        public static final String USER_ADMIN = "admin-user";

        public static final String USER_KAFKA_CLUSTERS = "admin-kafka-clusters";

        public static final String ADMIN_CLUSTER_STATS = "admin-cluster-stats";

        public static final String ADMIN_CLUSTER_SECRETS = "admin-cluster-secrets";

        public static final String ADMIN_CATEGORIES = "admin-categories";

        /**
         * The constant is named ADMIN_OVERVIEW but the view name it holds is admin-info.
         */
        public static final String ADMIN_OVERVIEW = "admin-info";
        public static final String HUB = "hub";
    }
}
