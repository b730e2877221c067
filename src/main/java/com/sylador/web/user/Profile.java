/*
 * Immutable pair of a profile's numeric id and its display name.
 */
package com.sylador.web.user;

public class Profile {

    public final long id;
    public final String name;

    public Profile(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
