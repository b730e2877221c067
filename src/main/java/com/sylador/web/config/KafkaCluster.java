/*
 * Holds one Kafka cluster entry. id, uuid, name, info, createdAt and organization are fixed by the
 * constructor, while the topic list, the status map and the hasStatus flag stay public and
 * mutable. topics and status start empty, not null, and each setter replaces the whole reference
 * instead of merging into it.
 */
package com.sylador.web.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaCluster {

    public final long id;
    public final String uuid;
    public final String name;
    public final String info;
    public final long createdAt;
    public final String organization;
    public boolean hasStatus;
    public List<Topic> topics = new ArrayList<>();
    public Map<String, Integer> status = new HashMap<>();

    public KafkaCluster(long id, String uuid, String name, String info, long createdAt, String organization) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.info = info;
        this.createdAt = createdAt;
        this.organization = organization;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public void setStatus(Map<String, Integer> status) {
        this.status = status;
    }

    public void setHasStatus(boolean hasStatus) {
        this.hasStatus = hasStatus;
    }
}
