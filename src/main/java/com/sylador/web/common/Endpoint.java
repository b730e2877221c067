/*
 * Plain mutable record of one endpoint: every field is public and each also has a getter and
 * setter, which bean-based JSON mapping reads for property names.
 */
package com.sylador.web.common;

public class Endpoint {

    public long id;
    public String name;
    /**
     * Numeric id of the owning API, filled from the constructor's applicationId argument; a
     * separate field from the String apiid below, which differs only in case.
     */
    public long apiId;
    public String description;
    public String endpoint;
    /**
     * Create requests limit this to all, sub or pub, as EndpointCreateRequest.validation checks.
     */
    public String operation;
    public String apiid;
    public String appName;
    /**
     * Create requests must give EndpointService.ENDPOINT_TYPE_INTERNAL or ENDPOINT_TYPE_EXTERNAL
     * here.
     */
    public String type;
    public String asyncapi;

    public String endpointOrg;
    public String endpointExample;

    public String groupby;

    /**
     * No-argument constructor lets bean-style mappers create the object and fill it through the
     * setters.
     */
    public Endpoint() {
    }

    /**
     * Takes every field in declaration order; the third argument, applicationId, is stored in
     * apiId.
     */
    public Endpoint(long id, String name, long applicationId, String description, String endpoint, String operation, String apiid, String appName, String type, String asyncapi, String endpointOrg, String endpointExample, String groupby) {
        this.id = id;
        this.name = name;
        this.apiId = applicationId;
        this.description = description;
        this.endpoint = endpoint;
        this.operation = operation;
        this.apiid = apiid;
        this.appName = appName;
        this.type = type;
        this.asyncapi = asyncapi;
        this.endpointOrg = endpointOrg;
        this.endpointExample = endpointExample;
        this.groupby = groupby;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApiId(long apiId) {
        this.apiId = apiId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setApiid(String apiid) {
        this.apiid = apiid;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getApiId() {
        return apiId;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getOperation() {
        return operation;
    }

    public String getApiid() {
        return apiid;
    }

    public String getAppName() {
        return appName;
    }

    public String getAsyncapi() {
        return asyncapi;
    }

    public void setAsyncapi(String asyncapi) {
        this.asyncapi = asyncapi;
    }

    public String getEndpointOrg() {
        return endpointOrg;
    }

    public void setEndpointOrg(String endpointOrg) {
        this.endpointOrg = endpointOrg;
    }

    public String getEndpointExample() {
        return endpointExample;
    }

    public void setEndpointExample(String endpointExample) {
        this.endpointExample = endpointExample;
    }

    public String getGroupby() {
        return groupby;
    }

    public void setGroupby(String groupby) {
        this.groupby = groupby;
    }
}
