package com.sylador.web.application;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON body of POST /apps/create. An application is type 1 in category "others", as
 * ApplicationController.updateSettings keeps it.
 */
public class ApplicationCreateRequest {

    private String name;
    private String description;
    private String visibility;
    private String category = "others";
    private int type = 1;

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

    public int getType() {
        return type;
    }

    /**
     * The rules of ApplicationController.updateSettings: name and description from 1 to 255
     * characters and a public or private visibility.
     */
    public Map<String, Object> validation() {
        Map<String, Object> errors = new HashMap<>();

        if (name == null || name.length() == 0 || name.length() > 255) {
            errors.put("error", "Invalid name.");
        } else if (description == null || description.length() == 0 || description.length() > 255) {
            errors.put("error", "Invalid description.");
        } else if (visibility == null || (!visibility.equals("private") && !visibility.equals("public"))) {
            errors.put("error", "Invalid visibility.");
        }

        return errors;
    }
}
