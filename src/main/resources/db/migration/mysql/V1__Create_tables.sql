-- The SQLite schema in MariaDB's dialect. created_at is a TIMESTAMP with milliseconds, read back
-- by SqlUtils.getTimestamp and compared with UNIX_TIMESTAMP in the clean-up.

CREATE TABLE organizations (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE profiles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL,
    profile_id BIGINT NOT NULL,
    role VARCHAR(32) NOT NULL,
    email_checked BOOLEAN NOT NULL DEFAULT FALSE,
    github_id VARCHAR(255),
    google_id VARCHAR(255),
    organization_id BIGINT NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (organization_id) REFERENCES organizations (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE email_verification_tokens (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    token VARCHAR(64) NOT NULL,
    user_id BIGINT NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE password_resets (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    token VARCHAR(64) NOT NULL,
    email VARCHAR(255) NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    organization_id BIGINT NOT NULL,
    FOREIGN KEY (organization_id) REFERENCES organizations (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE cluster_secrets (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    type VARCHAR(32) NOT NULL,
    secret VARCHAR(255) NOT NULL,
    uuid VARCHAR(64) NOT NULL,
    organization_id BIGINT NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (organization_id) REFERENCES organizations (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- type 0 is an API, type 1 an application
CREATE TABLE apis (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    apiid VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    description TEXT,
    category VARCHAR(255),
    visibility VARCHAR(16) NOT NULL,
    type INT NOT NULL DEFAULT 0,
    url_source VARCHAR(255),
    url_demo VARCHAR(255),
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE endpoints (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    api_id BIGINT NOT NULL,
    description TEXT,
    endpoint VARCHAR(1024) NOT NULL,
    operation VARCHAR(8) NOT NULL,
    type VARCHAR(16) NOT NULL,
    asyncapi TEXT,
    endpoint_org VARCHAR(1024),
    endpoint_example VARCHAR(1024),
    groupby VARCHAR(255),
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (api_id) REFERENCES apis (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE `keys` (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    jti VARCHAR(64) NOT NULL,
    token TEXT NOT NULL,
    description VARCHAR(255),
    api_id BIGINT NOT NULL,
    permissions TEXT,
    lifetime BIGINT,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (api_id) REFERENCES apis (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE revoked_tokens (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    jti VARCHAR(64) NOT NULL,
    token TEXT,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- main_api_id is the application that adopts the API adopt_api_id
CREATE TABLE adopt_apis (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    main_api_id BIGINT NOT NULL,
    adopt_api_id BIGINT NOT NULL,
    FOREIGN KEY (main_api_id) REFERENCES apis (id) ON DELETE CASCADE,
    FOREIGN KEY (adopt_api_id) REFERENCES apis (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE kafka_clusters (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    info TEXT NOT NULL,
    organization_id BIGINT NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (organization_id) REFERENCES organizations (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE kafka_topics (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    kafka_cluster_id BIGINT NOT NULL,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    FOREIGN KEY (kafka_cluster_id) REFERENCES kafka_clusters (id) ON DELETE CASCADE
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- A new row each time the Kafka configuration changes; the gateway polls the newest id.
CREATE TABLE kafka_config_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    updated_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TRIGGER kafka_clusters_insert AFTER INSERT ON kafka_clusters FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));
CREATE TRIGGER kafka_clusters_update AFTER UPDATE ON kafka_clusters FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));
CREATE TRIGGER kafka_clusters_delete AFTER DELETE ON kafka_clusters FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));
CREATE TRIGGER kafka_topics_insert AFTER INSERT ON kafka_topics FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));
CREATE TRIGGER kafka_topics_update AFTER UPDATE ON kafka_topics FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));
CREATE TRIGGER kafka_topics_delete AFTER DELETE ON kafka_topics FOR EACH ROW INSERT INTO kafka_config_logs (updated_at) VALUES (CURRENT_TIMESTAMP(3));

CREATE TABLE push_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    kafka_cluster_uuid VARCHAR(64) NOT NULL,
    log TEXT,
    server_id VARCHAR(255),
    log_type INT NOT NULL DEFAULT 0,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE cluster_stats (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_id VARCHAR(255) NOT NULL,
    connected_sessions DOUBLE,
    connected_sessions_web DOUBLE,
    connected_sessions_mobile DOUBLE,
    connected_sessions_desktop DOUBLE,
    session_connections_second DOUBLE,
    session_disconnections_second DOUBLE,
    in_publish_messages_second DOUBLE,
    out_publish_messages_second DOUBLE,
    in_bytes_second DOUBLE,
    out_bytes_second DOUBLE,
    client_in_publish_messages_second DOUBLE,
    connect_rate_recovery_success_second DOUBLE,
    connect_rate_recovery_fail_second DOUBLE,
    client_publish_failed_second DOUBLE,
    subjects DOUBLE,
    history_memory_used_bytes DOUBLE,
    consumer_records_read DOUBLE,
    created_at TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
