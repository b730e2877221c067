package com.sylador.web.util;

/**
 * Both OAuth controllers assign ROLE_USER_ADMIN to the accounts they create.
 */
public class Defaults {

    public static final int DEFAULT_APPID_LENGTH = 10;

    // apis

    public static final String VISIBILITY_PUBLIC = "public";
    public static final String VISIBILITY_PRIVATE = "private";

    // user

    // admin: for user signing in with service (non null oauth id fields)
    public static final String ROLE_USER_ADMIN = "role_admin";
    public static final String ROLE_USER_INTERNAL = "role_internal";
    public static final String ROLE_USER_EXTERNAL = "role_external";
    /**
     * This value has no role_ prefix, unlike the other role values.
     */
    public static final String ROLE_UNVERIFIED = "unverified";

    // hierarchies

    // name of the default api segment
    public static final String DEFAULT_API_SEGMENT = "default";

}
