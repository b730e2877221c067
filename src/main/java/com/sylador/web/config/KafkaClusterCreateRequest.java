/*
 * Carries a cluster configuration's name and info. The id is a boxed Integer so it can be null,
 * which the admin tests post to create a cluster, or an existing id, which they post to edit one.
 */
package com.sylador.web.config;

public class KafkaClusterCreateRequest {

    private Integer id;
    private String name;
    private String info;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
