/*
 * Receives a posted cluster statistics snapshot: putStats in ClusterStatsController builds it from
 * the request body with ctx.bodyAsClass and passes it to ClusterStatsService.putStats. Every field
 * is public and has a matching getter and setter, except
 * client_publish_failed_log_disk_per_second, which is exposed through a pair named with _second
 * instead. The rate fields use a _log_disk_per_second suffix where ClusterStats uses _second, and
 * timestamp is a primitive double here rather than a Long.
 */
package com.sylador.web.config;

public class ClusterStatsCreateRequest {

    /**
     * The only reference field, so it stays null when the body omits it; nothing here checks it
     * before the service receives it.
     */
    public String server_id;

    /**
     * Like every double here, a key absent from the body leaves the field at 0.0, which can't be
     * told apart from a reported zero.
     */
    public double connected_sessions;

    public double connected_sessions_web;

    public double connected_sessions_mobile;

    public double connected_sessions_desktop;

    public double session_connections_log_disk_per_second;

    public double session_disconnections_log_disk_per_second;

    public double in_publish_messages_log_disk_per_second;

    public double out_publish_messages_log_disk_per_second;

    public double in_bytes_log_disk_per_second;

    public double out_bytes_log_disk_per_second;

    public double client_in_publish_messages_log_disk_per_second;

    public double connect_rate_recovery_success_log_disk_per_second;

    public double connect_rate_recovery_fail_log_disk_per_second;

    /**
     * Has no getter or setter of its own name; the pair named client_publish_failed_second reads
     * and writes it, so a mapper that sees both public fields and accessors finds two property
     * names for this one value.
     */
    public double client_publish_failed_log_disk_per_second;

    public double subjects;

    public double history_memory_used_bytes;

    public double consumer_records_read;

    /**
     * Held as a double, which stores whole numbers exactly up to 2^53 (about 9.0e15); a 13-digit
     * millisecond count such as 1.7e12 is far below that and arrives unchanged, while fractional
     * input is kept as sent.
     */
    public double timestamp;

    /**
     * Returns the _log_disk_per_second field although its name ends in _second, matching the
     * ClusterStats field client_publish_failed_second rather than this class's own naming.
     */
    public double getClient_publish_failed_second() {
        return client_publish_failed_log_disk_per_second;
    }

    /**
     * Writes the same field as a direct assignment to client_publish_failed_log_disk_per_second;
     * if a body sets both names, whichever is applied last wins.
     */
    public void setClient_publish_failed_second(double client_publish_failed_log_disk_per_second) {
        this.client_publish_failed_log_disk_per_second = client_publish_failed_log_disk_per_second;
    }

    /**
     * The remaining getters and setters each read or write the field of the same name with no
     * conversion or checking, so they behave exactly like the public fields.
     */
    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public double getConnected_sessions() {
        return connected_sessions;
    }

    public void setConnected_sessions(double connected_sessions) {
        this.connected_sessions = connected_sessions;
    }

    public double getConnected_sessions_web() {
        return connected_sessions_web;
    }

    public void setConnected_sessions_web(double connected_sessions_web) {
        this.connected_sessions_web = connected_sessions_web;
    }

    public double getConnected_sessions_mobile() {
        return connected_sessions_mobile;
    }

    public void setConnected_sessions_mobile(double connected_sessions_mobile) {
        this.connected_sessions_mobile = connected_sessions_mobile;
    }

    public double getConnected_sessions_desktop() {
        return connected_sessions_desktop;
    }

    public void setConnected_sessions_desktop(double connected_sessions_desktop) {
        this.connected_sessions_desktop = connected_sessions_desktop;
    }

    /**
     * Holds the value sent under this key; nothing in this class converts it to the _second form
     * that ClusterStats uses.
     */
    public double getSession_connections_log_disk_per_second() {
        return session_connections_log_disk_per_second;
    }

    public void setSession_connections_log_disk_per_second(double session_connections_log_disk_per_second) {
        this.session_connections_log_disk_per_second = session_connections_log_disk_per_second;
    }

    public double getSession_disconnections_log_disk_per_second() {
        return session_disconnections_log_disk_per_second;
    }

    public void setSession_disconnections_log_disk_per_second(double session_disconnections_log_disk_per_second) {
        this.session_disconnections_log_disk_per_second = session_disconnections_log_disk_per_second;
    }

    public double getIn_publish_messages_log_disk_per_second() {
        return in_publish_messages_log_disk_per_second;
    }

    public void setIn_publish_messages_log_disk_per_second(double in_publish_messages_log_disk_per_second) {
        this.in_publish_messages_log_disk_per_second = in_publish_messages_log_disk_per_second;
    }

    public double getOut_publish_messages_log_disk_per_second() {
        return out_publish_messages_log_disk_per_second;
    }

    public void setOut_publish_messages_log_disk_per_second(double out_publish_messages_log_disk_per_second) {
        this.out_publish_messages_log_disk_per_second = out_publish_messages_log_disk_per_second;
    }

    public double getIn_bytes_log_disk_per_second() {
        return in_bytes_log_disk_per_second;
    }

    public void setIn_bytes_log_disk_per_second(double in_bytes_log_disk_per_second) {
        this.in_bytes_log_disk_per_second = in_bytes_log_disk_per_second;
    }

    public double getOut_bytes_log_disk_per_second() {
        return out_bytes_log_disk_per_second;
    }

    public void setOut_bytes_log_disk_per_second(double out_bytes_log_disk_per_second) {
        this.out_bytes_log_disk_per_second = out_bytes_log_disk_per_second;
    }

    public double getClient_in_publish_messages_log_disk_per_second() {
        return client_in_publish_messages_log_disk_per_second;
    }

    public void setClient_in_publish_messages_log_disk_per_second(double client_in_publish_messages_log_disk_per_second) {
        this.client_in_publish_messages_log_disk_per_second = client_in_publish_messages_log_disk_per_second;
    }

    public double getConnect_rate_recovery_success_log_disk_per_second() {
        return connect_rate_recovery_success_log_disk_per_second;
    }

    public void setConnect_rate_recovery_success_log_disk_per_second(double connect_rate_recovery_success_log_disk_per_second) {
        this.connect_rate_recovery_success_log_disk_per_second = connect_rate_recovery_success_log_disk_per_second;
    }

    public double getConnect_rate_recovery_fail_log_disk_per_second() {
        return connect_rate_recovery_fail_log_disk_per_second;
    }

    public void setConnect_rate_recovery_fail_log_disk_per_second(double connect_rate_recovery_fail_log_disk_per_second) {
        this.connect_rate_recovery_fail_log_disk_per_second = connect_rate_recovery_fail_log_disk_per_second;
    }

    public double getSubjects() {
        return subjects;
    }

    public void setSubjects(double subjects) {
        this.subjects = subjects;
    }

    public double getHistory_memory_used_bytes() {
        return history_memory_used_bytes;
    }

    public void setHistory_memory_used_bytes(double history_memory_used_bytes) {
        this.history_memory_used_bytes = history_memory_used_bytes;
    }

    public double getConsumer_records_read() {
        return consumer_records_read;
    }

    public void setConsumer_records_read(double consumer_records_read) {
        this.consumer_records_read = consumer_records_read;
    }

    /**
     * Returns the double as stored; conversion to the Long that ClusterStats expects is not done
     * here, and any cast to long would drop a fractional part.
     */
    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }
}
