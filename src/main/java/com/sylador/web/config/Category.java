/*
 * An immutable id and name of one category.
 */
package com.sylador.web.config;

public class Category {

    public final long id;
    public final String name;

    public Category(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
