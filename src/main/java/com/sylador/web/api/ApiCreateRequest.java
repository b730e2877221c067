/*
 * Carries the fields of a new API and checks them with validation, whose result holds at most one
 * message.
 */
package com.sylador.web.api;

import com.sylador.web.config.Category;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON body of POST /api/create. The type is 0 (an API) unless the request sets it.
 */
public class ApiCreateRequest {

    private String name;
    private String description;
    private String visibility;
    private String category;
    /**
     * This initializer runs before any setter, so a body that gives no type keeps 0.
     */
    private int type = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The rules of ApiController.updateSettings: name and description from 1 to 255 characters,
     * a known category, and a public or private visibility.
     */
    public Map<String, Object> validation(Map<String, Category> categories) {
        // The checks run in the order below and stop at the first failure. An empty map means the
        // request is valid. Otherwise the map holds one "error" entry, so a request with both a
        // missing name and a bad category reports only "Invalid name.".
        Map<String, Object> errors = new HashMap<>();

        // length() counts UTF-16 units: 255 letters pass and 256 fail.
        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Invalid name.");
        } else if (description == null || description.length() == 0 || description.length() > 255) {
            errors.put("error", "Invalid description.");
        } else if (!categories.containsKey(category)) {
            errors.put("error", "Invalid category.");
        } else if (visibility == null || (!visibility.equals("private") && !visibility.equals("public"))) {
            errors.put("error", "Invalid visibility.");
        }

        return errors;
    }
}
