/*
 * An immutable value holding one API's stored attributes. Every field is final and set once by the
 * constructor. ApiController builds its page models and JSON responses from these objects, checks
 * ownership through userId and hides an API from the public page when its visibility is private.
 */
package com.sylador.web.api;

import com.sylador.web.config.Category;

public class Api {
  public final long id;
  /**
   * Compared with the session user's id in ApiController.authorizeRequest; a mismatch denies
   * access to the API's owner pages.
   */
  public final Long userId;
  public final String apiId;
  public final String name;
  public final String description;
  /**
   * updateSettings only accepts "private" or "public", and showApiInfo answers 404 for "private".
   */
  public final String visibility;
  public final Category category;
  public final String source;
  public final String demo;
  public final int type;
  public final int endpoints;
  public final int keys_count;
  public final int endpoints_count;

  public Api(long id, Long userId, String apiId, String name, String description, String visibility, Category category, String source, String demo, int type, int endpoints, int keys_count, int endpoints_count) {
    this.id = id;
    this.userId = userId;
    this.apiId = apiId;
    this.name = name;
    this.description = description;
    this.visibility = visibility;
    this.category = category;
    this.source = source;
    this.demo = demo;
    this.type = type;
    this.endpoints = endpoints;
    this.keys_count = keys_count;
    this.endpoints_count = endpoints_count;
  }
}
