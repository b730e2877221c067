/*
 * Builds the maps handed to views. baseModel gives every page the session email and the request's
 * CSRF token. The two checkRegistrationParameters overloads check the same fields, reading them
 * either from form params or from a UserCreateRequest. Each returns a map of error flags and
 * messages, where an empty map means the input passed. They differ only in name length: the form
 * needs 6 characters and the request 3, so "Bob" passes the request check and fails the form one.
 */
package com.sylador.web.util;

import com.sylador.web.user.UserCreateRequest;
import com.sylador.web.user.UserService;

import io.javalin.http.Context;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;

public class ViewUtil {

    // Model entries shared by every rendered view
    public static Map<String, Object> baseModel(Context ctx) {

        Map<String, Object> model = new HashMap<>();

        model.put("userEmail", RequestUtil.getSessionCurrentUserEmail(ctx));
        // Whatever request attribute csrfToken holds is copied as is; if it is unset, null is
        // stored, which HashMap allows.
        model.put("_csrf", ctx.req().getAttribute("csrfToken"));

        return model;
    }

    /**
     * Each field adds at most one error pair, since the second check for a field runs only when
     * the first passed.
     */
    public static Map<String, Object> checkRegistrationParameters(Connection c, Context ctx) {

        Map<String, Object> errors = new HashMap<>();
        String name = ctx.formParam("name");
        if (name == null || name.length() < 6) {
            errors.put("error_name", true);
            errors.put("error_name_message", "Name must be at least 6 characters.");
        }
        String email = ctx.formParam("email");
        // EmailValidator rejects null, so a missing email field is reported as invalid, and the
        // database uniqueness query runs only for well-formed addresses.
        if (!EmailValidator.getInstance().isValid(email)) {
            errors.put("error_email", true);
            errors.put("error_email_message", "Invalid email address.");
        } else if (UserService.notUniqueEmail(c, email)) {
            errors.put("error_email", true);
            errors.put("error_email_message", "The email is already registered.");
        }
        String password = ctx.formParam("password");
        String passwordConfirmation = ctx.formParam("password_confirmation");
        if (password == null || password.length() < 6) {
            errors.put("error_password", true);
            errors.put("error_password_message", "Password must be at least 6 characters.");
        } else if (!password.equals(passwordConfirmation)) {
            errors.put("error_password", true);
            errors.put("error_password_message", "Confirmation password is not the same with password");
        }

        return errors;
    }

    public static Map<String, Object> checkRegistrationParameters(Connection c, UserCreateRequest request) {

        Map<String, Object> errors = new HashMap<>();
        String name = request.getName();
        // Three characters suffice here, against six in the form overload; a two-character name
        // such as "Al" fails both.
        if (name == null || name.length() < 3) {
            errors.put("error_name", true);
            errors.put("error_name_message", "Name must be at least 3 characters.");
        }
        String email = request.getEmail();
        if (!EmailValidator.getInstance().isValid(email)) {
            errors.put("error_email", true);
            errors.put("error_email_message", "Invalid email address.");
        } else if (UserService.notUniqueEmail(c, email)) {
            errors.put("error_email", true);
            errors.put("error_email_message", "The email is already registered.");
        }
        String password = request.getPassword();
        String passwordConfirmation = request.getPasswordConfirmation();
        if (password == null || password.length() < 6) {
            errors.put("error_password", true);
            errors.put("error_password_message", "Password must be at least 6 characters.");
        } else if (!password.equals(passwordConfirmation)) {
            errors.put("error_password", true);
            errors.put("error_password_message", "Confirmation password is not the same with password");
        }

        return errors;
    }

}
