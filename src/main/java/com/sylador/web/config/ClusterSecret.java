/*
 * Holds one signing-secret row. The secret field is Base64 text that KeyService decodes into an
 * HMAC signing key, and the uuid goes into issued tokens as the secret_id claim. All fields are
 * final and set only in the constructor.
 */
package com.sylador.web.config;

public class ClusterSecret {

    public final long id;

    public final String name;

    public final String type;

    public final String secret;

    public final String uuid;

    public ClusterSecret(long id, String name, String type, String secret, String uuid) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.secret = secret;
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "ClusterSecret{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", secret='" + secret + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ClusterSecret that = (ClusterSecret) obj;
        // Equality depends on id alone, so two instances with the same id are equal even when
        // their other fields differ.
        return id == that.id;
    }
}
