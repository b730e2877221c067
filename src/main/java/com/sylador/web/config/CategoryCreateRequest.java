/*
 * Carries the single name field of a new category.
 */
package com.sylador.web.config;

public class CategoryCreateRequest {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
