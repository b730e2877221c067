-- created_at is UTC text with milliseconds, the form SqlUtils.getTimestamp reads back and
-- strftime('%s', created_at) compares in the clean-up.

CREATE TABLE organizations (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE profiles (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT
);

CREATE TABLE users (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    email TEXT NOT NULL,
    password TEXT NOT NULL,
    profile_id INTEGER NOT NULL,
    role TEXT NOT NULL,
    email_checked BOOLEAN NOT NULL DEFAULT 0,
    github_id TEXT,
    google_id TEXT,
    organization_id INTEGER NOT NULL REFERENCES organizations (id),
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE email_verification_tokens (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    token TEXT NOT NULL,
    user_id INTEGER NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE password_resets (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    token TEXT NOT NULL,
    email TEXT NOT NULL,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE categories (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    organization_id INTEGER NOT NULL REFERENCES organizations (id)
);

CREATE TABLE cluster_secrets (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    type TEXT NOT NULL,
    secret TEXT NOT NULL,
    uuid TEXT NOT NULL,
    organization_id INTEGER NOT NULL REFERENCES organizations (id),
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

-- type 0 is an API, type 1 an application
CREATE TABLE apis (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    user_id INTEGER NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    apiid TEXT NOT NULL,
    name TEXT NOT NULL,
    description TEXT,
    category TEXT,
    visibility TEXT NOT NULL,
    type INTEGER NOT NULL DEFAULT 0,
    url_source TEXT,
    url_demo TEXT,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE endpoints (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    api_id INTEGER NOT NULL REFERENCES apis (id) ON DELETE CASCADE,
    description TEXT,
    endpoint TEXT NOT NULL,
    operation TEXT NOT NULL,
    type TEXT NOT NULL,
    asyncapi TEXT,
    endpoint_org TEXT,
    endpoint_example TEXT,
    groupby TEXT,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE `keys` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    jti TEXT NOT NULL,
    token TEXT NOT NULL,
    description TEXT,
    api_id INTEGER NOT NULL REFERENCES apis (id) ON DELETE CASCADE,
    permissions TEXT,
    lifetime INTEGER,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE revoked_tokens (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    jti TEXT NOT NULL,
    token TEXT,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

-- main_api_id is the application that adopts the API adopt_api_id
CREATE TABLE adopt_apis (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    main_api_id INTEGER NOT NULL REFERENCES apis (id) ON DELETE CASCADE,
    adopt_api_id INTEGER NOT NULL REFERENCES apis (id) ON DELETE CASCADE
);

CREATE TABLE kafka_clusters (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid TEXT NOT NULL,
    name TEXT NOT NULL,
    info TEXT NOT NULL,
    organization_id INTEGER NOT NULL REFERENCES organizations (id),
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE kafka_topics (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    kafka_cluster_id INTEGER NOT NULL REFERENCES kafka_clusters (id) ON DELETE CASCADE,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

-- A new row each time the Kafka configuration changes; the gateway polls the newest id.
CREATE TABLE kafka_config_logs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    updated_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TRIGGER kafka_clusters_insert AFTER INSERT ON kafka_clusters
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;
CREATE TRIGGER kafka_clusters_update AFTER UPDATE ON kafka_clusters
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;
CREATE TRIGGER kafka_clusters_delete AFTER DELETE ON kafka_clusters
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;
CREATE TRIGGER kafka_topics_insert AFTER INSERT ON kafka_topics
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;
CREATE TRIGGER kafka_topics_update AFTER UPDATE ON kafka_topics
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;
CREATE TRIGGER kafka_topics_delete AFTER DELETE ON kafka_topics
BEGIN
    INSERT INTO kafka_config_logs (updated_at) VALUES (strftime('%Y-%m-%d %H:%M:%f', 'now'));
END;

CREATE TABLE push_logs (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    kafka_cluster_uuid TEXT NOT NULL,
    log TEXT,
    server_id TEXT,
    log_type INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);

CREATE TABLE cluster_stats (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id TEXT NOT NULL,
    connected_sessions REAL,
    connected_sessions_web REAL,
    connected_sessions_mobile REAL,
    connected_sessions_desktop REAL,
    session_connections_second REAL,
    session_disconnections_second REAL,
    in_publish_messages_second REAL,
    out_publish_messages_second REAL,
    in_bytes_second REAL,
    out_bytes_second REAL,
    client_in_publish_messages_second REAL,
    connect_rate_recovery_success_second REAL,
    connect_rate_recovery_fail_second REAL,
    client_publish_failed_second REAL,
    subjects REAL,
    history_memory_used_bytes REAL,
    consumer_records_read REAL,
    created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);
