/*
 * JSON body of a topic create request, filled by ctx.bodyAsClass; servers holds the chosen cluster
 * id.
 */
package com.sylador.web.config;

public class TopicCreateRequest {

    private String name;
    private Long servers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getServers() {
        return servers;
    }

    public void setServers(Long servers) {
        this.servers = servers;
    }
}
