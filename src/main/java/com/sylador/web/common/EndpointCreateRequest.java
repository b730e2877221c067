/*
 * Request body for creating or updating an endpoint, bound by Javalin from JSON through its
 * setters. In EndpointController only create calls validation(); update reads id, type, asyncapi
 * and update_operation directly.
 */
package com.sylador.web.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EndpointCreateRequest {

    public static final Pattern endpointSyntax = Pattern.compile("^\\/([^\\/]+\\/)*([^\\/]+|\\*)$");

    private String name;
    private String description;
    private String operation;
    private String endpoint;
    private String endpoint_example;

    /**
     * api_id and id are primitives, so a body that omits them leaves 0.
     */
    private long api_id;
    private String type;

    private long id;
    private String asyncapi;
    /**
     * "type" makes EndpointController.update change only the type; any other value makes it write
     * asyncapi.
     */
    private String update_operation;

    private String groupby;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAsyncapi() {
        return asyncapi;
    }

    public void setAsyncapi(String asyncapi) {
        this.asyncapi = asyncapi;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public long getApi_id() {
        return api_id;
    }

    public void setApi_id(long api_id) {
        this.api_id = api_id;
    }

    public String getEndpoint_example() {
        return endpoint_example;
    }

    public void setEndpoint_example(String endpoint_example) {
        this.endpoint_example = endpoint_example;
    }

    public String getUpdate_operation() {
        return update_operation;
    }

    public void setUpdate_operation(String update_operation) {
        this.update_operation = update_operation;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }

    public String getGroupby() {
        return groupby;
    }

    /**
     * Stops at the first failed check and returns a map with one "error" message; an empty map
     * means the request passed. Order: name (1 to 255 characters), operation (all, sub or pub),
     * description (non-empty, no upper bound), endpoint syntax, type (one of the two
     * EndpointService constants), then the optional example.
     */
    public Map<String, Object> validation() {
        Map<String, Object> errors = new HashMap<>();

        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Invalid name.");
            return errors;
        }

        if (!("all".equals(operation) || "sub".equals(operation) || "pub".equals(operation))) {
            errors.put("error", "Invalid operation.");
            return errors;
        }

        if (description == null || description.length() == 0) {
            errors.put("error", "Invalid description.");
            return errors;
        }

        if (endpoint == null || !endpointSyntax.matcher(endpoint).matches()) {
            errors.put("error", "Invalid ENDPOINT. (valid endpoints ex: abc, a/b/c)");
            return errors;
        }

        if (!(EndpointService.ENDPOINT_TYPE_INTERNAL.equals(type) || EndpointService.ENDPOINT_TYPE_EXTERNAL.equals(type))) {
            errors.put("error", "Invalid type for endpoint.");
            return errors;
        }

        // An absent or empty example is accepted; only a non-empty one must match the same syntax
        // as endpoint.
        if (endpoint_example != null && endpoint_example.length() > 0) {
            if (!endpointSyntax.matcher(endpoint_example).matches()) {
                errors.put("error", "Invalid ENDPOINT EXAMPLE. (valid endpoints example are: abc, a/b/c)");
                return errors;
            }
        }

        return errors;
    }

    @Override
    public String toString() {
        return "EndpointCreateRequest{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", operation='" + operation + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", api_id=" + api_id +
                ", type='" + type + '\'' +
                ", id=" + id +
                ", asyncapi='" + asyncapi + '\'' +
                ", endpoint_example='" + endpoint_example + '\'' +
                '}';
    }
}
