/*
 * Immutable holder for one topic: its id, name, owning cluster (null if that lookup failed) and
 * creation timestamp.
 */
package com.sylador.web.config;

public class Topic {
    public final long id;
    public final String name;
    public final KafkaCluster cluster;
    public final long createdAt;

    public Topic(long id, String name, KafkaCluster cluster, long createdAt) {
        this.id = id;
        this.name = name;
        this.cluster = cluster;
        this.createdAt = createdAt;
    }
}
