/*
 * Request body for creating a key, filled through its setters by JSON binding. validation checks
 * each endpoint's endpointOrg and operation, then the description and lifetime, and an empty
 * result means the request is usable. After that, getPermissions groups the endpoints' endpointOrg
 * values by operation into the JSON stored with the key, and getLifetime parses the lifetime
 * string.
 */
package com.sylador.web.common;

import com.sylador.common.Util;
import com.sylador.web.api.Api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyCreateRequest {
    private List<Endpoint> endpoints;
    private String description;
    private String apiid;
    private String lifetime;
    private String secretuuid;

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApiid() {
        return apiid;
    }

    public void setApiid(String apiid) {
        this.apiid = apiid;
    }

    /**
     * Endpoints (sub a.b), (pub c) give {"sub":["a.b"],"pub":["c"]}. Groups with no entries are
     * left out, so an empty endpoint list gives {}.
     */
    public JSONObject getPermissions(Api app) {
        JSONObject permissions = new JSONObject();

        JSONArray all = new JSONArray();
        JSONArray sub = new JSONArray();
        JSONArray pub = new JSONArray();

        for (Endpoint endpoint : endpoints) {
            if (endpoint.operation.equals("all")) {
                all.put(endpoint.endpointOrg);
            } else if (endpoint.operation.equals("sub")) {
                sub.put(endpoint.endpointOrg);
            } else if (endpoint.operation.equals("pub")) {
                pub.put(endpoint.endpointOrg);
            }
        }

        if (!all.isEmpty())
            permissions.put("all", all);

        if (!sub.isEmpty())
            permissions.put("sub", sub);

        if (!pub.isEmpty())
            permissions.put("pub", pub);

        return permissions;
    }

    /**
     * Stops at the first bad endpoint. The description and lifetime checks then write to the same
     * "error" key, so when both fail only the lifetime message remains. An empty map means valid.
     */
    public Map<String, Object> validation() {
        Map<String, Object> errors = new HashMap<>();

        for (Endpoint endpoint : endpoints) {
            if (!Util.isSubjectValid(endpoint.getEndpointOrg())) {
                errors.put("error", "Invalid ENDPOINT '" + endpoint.getEndpointOrg() + "'");
                return errors;
            }

            if (!"all".equals(endpoint.operation) && !"sub".equals(endpoint.operation) && !"pub".equals(endpoint.operation)) {
                errors.put("error", "Invalid operation for endpoint '" + endpoint.getEndpointOrg() + "'");
                return errors;
            }
        }

        if (this.description == null || this.description.length() == 0) {
            errors.put("error", "Invalid key label.");
        }

        if (this.lifetime == null || this.lifetime.length() == 0) {
            errors.put("error", "Invalid key lifetime.");
        } else if (!Util.isLifetimeValid(this.lifetime)) {
            errors.put("error", "Invalid key lifetime.");
        }

        return errors;
    }

    /**
     * Converts the string with Util.parseLifetime, so call it only after validation has accepted
     * the lifetime.
     */
    public long getLifetime() {
        return Util.parseLifetime(lifetime);
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public String getSecretuuid() {
        return secretuuid;
    }

    public void setSecretuuid(String secretuuid) {
        this.secretuuid = secretuuid;
    }
}
