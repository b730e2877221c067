/*
 * Carries one snapshot of cluster metrics: seventeen double values and a boxed Long timestamp, all
 * public and all filled by one positional constructor. Nothing here checks, derives or converts a
 * value, and the fields stay mutable after construction.
 */
package com.sylador.web.config;

public class ClusterStats {

    /**
     * Stored as a double like every count here; nothing in this class keeps it equal to the sum of
     * the web, mobile and desktop fields below.
     */
    public double connected_sessions;

    public double connected_sessions_web;

    public double connected_sessions_mobile;

    public double connected_sessions_desktop;

    /**
     * The fields from here down to client_publish_failed_second carry the _second suffix; this
     * class only stores what the caller passes and does no rate arithmetic itself.
     */
    public double session_connections_second;

    public double session_disconnections_second;

    public double in_publish_messages_second;

    public double out_publish_messages_second;

    public double in_bytes_second;

    public double out_bytes_second;

    public double client_in_publish_messages_second;

    public double connect_rate_recovery_success_second;

    public double connect_rate_recovery_fail_second;

    public double client_publish_failed_second;

    public double subjects;

    public double history_memory_used_bytes;

    public double consumer_records_read;

    /**
     * The only boxed field, so unlike the doubles it can hold null, and the constructor passes a
     * null through unchanged.
     */
    public Long timestamp;

    /**
     * Seventeen double parameters in a row mean that swapping two arguments still compiles, so
     * each call must follow this exact order, which matches the field order above.
     */
    public ClusterStats(double connected_sessions,
                        double connected_sessions_web,
                        double connected_sessions_mobile,
                        double connected_sessions_desktop,
                        double session_connections_second,
                        double session_disconnections_second,
                        double in_publish_messages_second,
                        double out_publish_messages_second,
                        double in_bytes_second,
                        double out_bytes_second,
                        double client_in_publish_messages_second,
                        double connect_rate_recovery_success_second,
                        double connect_rate_recovery_fail_second,
                        double client_publish_failed_second,
                        double subjects,
                        double history_memory_used_bytes,
                        double consumer_records_read,
                        Long timestamp) {
        this.connected_sessions = connected_sessions;
        this.connected_sessions_web = connected_sessions_web;
        this.connected_sessions_mobile = connected_sessions_mobile;
        this.connected_sessions_desktop = connected_sessions_desktop;
        this.session_connections_second = session_connections_second;
        this.session_disconnections_second = session_disconnections_second;
        this.in_publish_messages_second = in_publish_messages_second;
        this.out_publish_messages_second = out_publish_messages_second;
        this.in_bytes_second = in_bytes_second;
        this.out_bytes_second = out_bytes_second;
        this.client_in_publish_messages_second = client_in_publish_messages_second;
        this.connect_rate_recovery_success_second = connect_rate_recovery_success_second;
        this.connect_rate_recovery_fail_second = connect_rate_recovery_fail_second;
        this.client_publish_failed_second = client_publish_failed_second;
        this.subjects = subjects;
        this.history_memory_used_bytes = history_memory_used_bytes;
        this.consumer_records_read = consumer_records_read;
        this.timestamp = timestamp;
    }
}
