/*
 * Immutable pair of an organization's numeric id and its name.
 */
package com.sylador.web.user;

public class Organization {

    public final long id;
    public final String name;

    public Organization(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
