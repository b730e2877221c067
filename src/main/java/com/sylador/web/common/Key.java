/*
 * Immutable value holding one key's description, token, jti, lifetime, creation time and
 * permissions string, each set once by the constructor and exposed as a public final field.
 */
package com.sylador.web.common;

public class Key {
    public final String description;
    public final String token;
    public final String jti;
    public final long lifetime;
    public final long createdAt;
    public final String permissions;

    public Key(String description, String token, String jti, long lifetime, long createdAt, String permissions) {
        this.description = description;
        this.token = token;
        this.jti = jti;
        this.lifetime = lifetime;
        this.createdAt = createdAt;
        this.permissions = permissions;
    }
}
