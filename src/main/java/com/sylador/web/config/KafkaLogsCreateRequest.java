/*
 * Carries one log entry: a uuid, the log text, a server_id, and a numeric log_type that stays 0
 * when unset. The accessor names keep the fields' underscores, as in getServer_id.
 */
package com.sylador.web.config;

public class KafkaLogsCreateRequest {

    private String uuid;
    private String log;
    private String server_id;
    private int log_type;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public int getLog_type() {
        return log_type;
    }

    public void setLog_type(int log_type) {
        this.log_type = log_type;
    }
}
