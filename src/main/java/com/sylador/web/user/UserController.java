/*
 * Handles the account pages and user-administration endpoints of a Javalin web app: login, logout,
 * sign-up, email verification, password reset, personal settings and managing users inside the
 * caller's organization. Each handler takes the JDBC connection from the app data under
 * WebApp.databaseKey, calls UserService, SqlUtils and ViewUtil, and answers by rendering a
 * VueComponent, sending JSON or redirecting. State between requests lives in the HTTP session:
 * getUserRole turns the attributes userEmail, userEmailChecked, role_admin, role_internal and
 * role_external into a Role, and the Role arrays at the end group those roles into sets.
 */
package com.sylador.web.user;

import com.sylador.config.Configuration;
import com.sylador.web.WebApp;
import com.sylador.web.api.Api;
import com.sylador.web.api.ApiService;
import com.sylador.web.util.RecaptchaVerifier;
import com.sylador.web.util.RequestUtil;
import com.sylador.web.util.SendEmail;
import com.sylador.web.util.SqlUtils;
import com.sylador.web.util.ViewUtil;

import io.javalin.http.Context;
import io.javalin.http.util.NaiveRateLimit;
import io.javalin.security.RouteRole;
import io.javalin.vue.VueComponent;

import jakarta.servlet.http.HttpSession;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.validator.routines.EmailValidator;

public class UserController {

    /**
     * Thin wrapper over UserService.checkUserLogin; handleLoginPost treats a null result as failed
     * credentials.
     */
    public static User authenticate(String email, String password, Connection c) {
        return UserService.checkUserLogin(email, password, c);
    }

    /**
     * Refreshes the flag from the database on every call and caches it in the session; if no user
     * is found for the session id, the value already in the session is used, and a missing value
     * counts as unverified.
     */
    public static boolean userEmailChecked(Context ctx) {
        Connection c = ctx.appData(WebApp.databaseKey);
        User user = UserService.getUser(c, RequestUtil.getSessionCurrentUserId(ctx));
        if (user != null) {
            ctx.sessionAttribute("userEmailChecked", user.emailChecked);
        }
        if (ctx.sessionAttribute("userEmailChecked") == null) {
            return false;
        }

        return (Boolean) ctx.sessionAttribute("userEmailChecked");
    }

    public static void handleLoginPost(Context ctx) {
        Connection c = ctx.appData(WebApp.databaseKey);

        Map<String, Object> model = ViewUtil.baseModel(ctx);

        User user = authenticate(ctx.formParam("email"), ctx.formParam("password"), c);

        // A failed login re-renders the login view with authenticationFailed set instead of
        // redirecting, so the user stays on the form.
        if (user == null) {
            model.put("authenticationFailed", true);
            new VueComponent("login", model).handle(ctx);
        } else {
            // Session attributes are written before the redirect so the following /apis request
            // already sees the logged-in user.
            UserService.setSessionInfo(ctx, user);
            ctx.redirect("/apis");
        }
    }

    /**
     * Clears the login attributes, then invalidates the session if one exists; getSession(false)
     * avoids creating a fresh session only to destroy it. updateSettings also calls this after an
     * account is deleted.
     */
    public static void handleLogoutPost(Context ctx) {
        ctx.sessionAttribute("userEmail", null);
        ctx.sessionAttribute("userEmailChecked", null);
        ctx.sessionAttribute("userId", null);
        ctx.sessionAttribute("userAccessAdmin", null);
        HttpSession session = ctx.req().getSession(false);
        if (session != null) {
            session.invalidate();
        }
        ctx.redirect("/login");
    }

    /**
     * Sign-up runs in a fixed order: reCAPTCHA check, rate limit, field validation, account
     * creation, optional verification mail and then automatic login.
     */
    public static void handleRegisterPost(Context ctx) {
        String recaptchaToken = ctx.formParam("recaptchaToken");
        RecaptchaVerifier.Result result = RecaptchaVerifier.verify(recaptchaToken, "register");

        // A failed reCAPTCHA sets status 403 and returns before any database access or rate
        // counting, rendering the register view with the reason.
        if (!result.success) {
            ctx.status(HttpURLConnection.HTTP_FORBIDDEN).json(Map.of("error", "recaptcha", "message", "reCAPTCHA error: " + result.reason));
            Map<String, Object> recaptchaErrors = new HashMap<>();
            recaptchaErrors.putAll(ViewUtil.baseModel(ctx));
            recaptchaErrors.put("error_recaptcha", true);
            recaptchaErrors.put("error_recaptcha_message", "reCAPTCHA error: " + result.reason);
            recaptchaErrors.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
            new VueComponent("register", recaptchaErrors).handle(ctx);
            return;
        }

        Connection c = ctx.appData(WebApp.databaseKey);

        // Javalin's NaiveRateLimit allows 60 calls per hour for this endpoint and client; a call
        // beyond that throws and ends the request before validation.
        NaiveRateLimit.requestPerTimeUnit(ctx, 60, TimeUnit.HOURS);

        // A non-empty map means at least one field failed; its entries are the error flags and
        // messages the register view shows.
        Map<String, Object> errors = ViewUtil.checkRegistrationParameters(c, ctx);

        if (errors.size() > 0) {
            errors.putAll(ViewUtil.baseModel(ctx));
            errors.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
            // Only name and email are sent back to refill the form; the password field comes back
            // empty.
            errors.put("name", ctx.formParam("name"));
            errors.put("email", ctx.formParam("email"));
            new VueComponent("register", errors).handle(ctx);
        } else {
            errors.putAll(ViewUtil.baseModel(ctx));
            errors.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
            try {
                // Every self-registered account is created with the role role_admin.
                long id = SqlUtils.createSignUpUser(c,
                        ctx.formParam("name"),
                        ctx.formParam("email"),
                        ctx.formParam("password"),
                        "role_admin");

                // With verification on, a failure to create or send the token is only printed: the
                // account remains and the user is still logged in below.
                if (Configuration.isEmailVerification()) {
                    try {
                        String token = UserService.generateEmailVerificationToken(c, id);

                        SendEmail.sendVerificationEmail(ctx.formParam("email"), token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without verification the account is marked checked at once, so getUserRole
                    // does not stop at EMAIL_CHECK.
                    UserService.setEmailChecked(c, id);
                }

                User user = UserService.getUser(c, id);
                UserService.setSessionInfo(ctx, user);

                ctx.redirect("/apis");

            } catch (SQLException e) {
                e.printStackTrace();
                errors.put("error_email", true);
                errors.put("error_email_message", "The account could not be created.");
                new VueComponent("register", errors).handle(ctx);
            }
        }
    }

    /**
     * The order of the tests sets the priority: no userEmail gives UNAUTHENTICATED, an unverified
     * email gives EMAIL_CHECK, then admin beats internal beats external. For example, a verified
     * session with both role_admin and role_internal true yields USER_ADMIN, and a verified
     * session with no role flag true falls back to UNAUTHENTICATED.
     */
    public static Role getUserRole(Context ctx) {
        if (ctx.sessionAttribute("userEmail") == null) {
            return Role.UNAUTHENTICATED;
        }

        // userEmailChecked queries the database, so every role check for a logged-in session costs
        // one user lookup.
        if (!userEmailChecked(ctx)) {
            return Role.EMAIL_CHECK;
        }

        if (ctx.sessionAttribute("role_admin") != null && (Boolean) ctx.sessionAttribute("role_admin")) {
            return Role.USER_ADMIN;
        }

        if (ctx.sessionAttribute("role_internal") != null && (Boolean) ctx.sessionAttribute("role_internal")) {
            return Role.USER_INTERNAL;
        }

        if (ctx.sessionAttribute("role_external") != null && (Boolean) ctx.sessionAttribute("role_external")) {
            return Role.USER_EXTERNAL;
        }

        return Role.UNAUTHENTICATED;
    }


    /**
     * A token in the query string is checked first; a valid one marks the session verified and
     * redirects to /apis.
     */
    public static void showEmailVerification(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);
        String token = ctx.queryParam("token");
        if (token != null) {
            if (UserService.checkEmailToken(dbConnection, token)) {
                ctx.sessionAttribute("userEmailChecked", true);
                ctx.redirect("/apis");
            }
        }
        // Only sessions still in EMAIL_CHECK see the verification page; every other role,
        // including UNAUTHENTICATED, is sent to /apis.
        if (getUserRole(ctx) == Role.EMAIL_CHECK) {
            new VueComponent("email-verification", ViewUtil.baseModel(ctx)).handle(ctx);
        } else {
            ctx.redirect("/apis");
        }
    }

    /**
     * Resends the verification link to the logged-in user, and only when verification is enabled
     * and the email is not yet checked.
     */
    public static void handleEmailVerification(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        if (Configuration.isEmailVerification() && !userEmailChecked(ctx)) {

            // Unboxing the userId attribute to long throws NullPointerException when the session
            // has no userId, so this handler needs a logged-in session.
            long userId = ctx.sessionAttribute("userId");

            try {
                String token = UserService.generateEmailVerificationToken(dbConnection, userId);

                SendEmail.sendVerificationEmail(UserService.getUser(dbConnection, userId).email, token);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> model = ViewUtil.baseModel(ctx);
                model.put("error_email_message", "The link could not be sent.");
                new VueComponent("email-verification", model).handle(ctx);
                return;
            }
            // On success the browser is redirected to the verification page rather than having it
            // rendered directly.
            ctx.redirect("/email_verification");
        } else {
            ctx.redirect("/apis");
        }
    }

    /**
     * Renders the empty reset form together with the reCAPTCHA site key.
     */
    public static void showPasswordReset(Context ctx) {
        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
        new VueComponent("password-reset", model).handle(ctx);
    }

    /**
     * Follows the register flow: a reCAPTCHA check with the action password_reset, then the email
     * checks, then token creation and mail.
     */
    public static void handlePasswordReset(Context ctx) {
        String recaptchaToken = ctx.formParam("recaptchaToken");
        RecaptchaVerifier.Result result = RecaptchaVerifier.verify(recaptchaToken, "password_reset");

        if (!result.success) {
            ctx.status(HttpURLConnection.HTTP_FORBIDDEN).json(Map.of("error", "recaptcha", "message", "reCAPTCHA error: " + result.reason));
            Map<String, Object> recaptchaErrors = new HashMap<>();
            recaptchaErrors.putAll(ViewUtil.baseModel(ctx));
            recaptchaErrors.put("error_recaptcha", true);
            recaptchaErrors.put("error_recaptcha_message", "reCAPTCHA error: " + result.reason);
            recaptchaErrors.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
            new VueComponent("password-reset", recaptchaErrors).handle(ctx);
            return;
        }

        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        Map<String, Object> model = ViewUtil.baseModel(ctx);

        String email = ctx.formParam("email");
        if (!EmailValidator.getInstance().isValid(email)) {
            model.put("error_email", true);
            model.put("error_email_message", "Invalid email address.");
        } else if (!UserService.notUniqueEmail(dbConnection, email)) {
            model.put("error_email", true);
            model.put("error_email_message", "Email address not registered.");
        }

        // The size test counts on ViewUtil.baseModel adding at most two entries: each error branch
        // adds two more, so a size above two signals an error. handlePasswordResetAction uses the
        // same test.
        if (model.size() > 2) {
            model.put("email", ctx.formParam("email"));
            model.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
        } else {
            // Token creation and mail share one try, so a failure in either shows the send error
            // and refills the email.
            try {
                String token = UserService.generatePasswordResetToken(dbConnection, email);
                SendEmail.sendPasswordChangeEmail(email, token);
                model.put("passwordResetSent", true);
            } catch (Exception e) {
                e.printStackTrace();
                model.put("error_email", true);
                model.put("error_email_message", "The reset email could not be sent.");
                model.put("email", email);
                model.put("recaptchaSiteKey", Configuration.getRecaptchaGoogleSiteKey());
            }
        }
        // Every branch renders the same view; passwordResetSent or the error flags decide what it
        // shows.
        new VueComponent("password-reset", model).handle(ctx);
    }

    /**
     * Entry point from the emailed link: a null or expired reset leads to the failure page;
     * otherwise the form is rendered carrying the token and email for the following POST.
     */
    public static void showPasswordResetAction(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String token = ctx.queryParam("token");

        UserService.PasswordReset passwordReset = UserService.passwordReset(dbConnection, token);

        if (passwordReset == null || passwordReset.expired()) {
            new VueComponent("password-reset-failed").handle(ctx);
        } else {
            Map<String, Object> model = ViewUtil.baseModel(ctx);
            model.put("token", passwordReset.token);
            model.put("email", passwordReset.email);
            new VueComponent("password-reset-action", model).handle(ctx);
        }
    }

    public static void handlePasswordResetAction(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        Map<String, Object> model = ViewUtil.baseModel(ctx);

        String token = ctx.formParam("token");
        // The token is looked up again on submit, since it may have expired or been changed after
        // the form was shown.
        UserService.PasswordReset passwordReset = UserService.passwordReset(dbConnection, token);

        if (passwordReset == null || passwordReset.expired()) {
            new VueComponent("password-reset-failed").handle(ctx);
        } else {
            String password = ctx.formParam("password");
            String passwordConfirmation = ctx.formParam("password_confirmation");
            // The rules apply in order, first at least 6 characters and then equality with the
            // confirmation; for example, abc12 fails on length before the confirmation is
            // compared.
            if (password == null || password.length() < 6) {
                model.put("error_password", true);
                model.put("error_password_message", "Password must be at least 6 characters.");
            } else if (!password.equals(passwordConfirmation)) {
                model.put("error_password", true);
                model.put("error_password_message", "Confirmation password is not the same with password");
            }
            // The password is written only when no rule failed; a failed update adds its own
            // error, so the next test sees a size above two.
            if (model.size() <= 2 && !UserService.updatePassword(dbConnection, passwordReset.email, password)) {
                model.put("error_password", true);
                model.put("error_password_message", "The password could not be changed.");
            }
            // On error the form is shown again with the token and email, so the user can retry
            // without requesting a new link.
            if (model.size() > 2) {
                model.put("token", passwordReset.token);
                model.put("email", passwordReset.email);
                new VueComponent("password-reset-action", model).handle(ctx);
            } else {
                new VueComponent("password-reset-success").handle(ctx);
            }
        }
    }

    /**
     * Loads the session user, their APIs and their profile; a null result from getUser would fail
     * on user.profile_id, so a session user is required.
     */
    public static void showSettings(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Profile profile = UserService.getProfile(dbConnection, user.profile_id);

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "settings");
        model.put("apps", apis);
        model.put("user", user);
        model.put("profile", profile);
        // Both password flags start false, so the view gets no update result on a plain visit.
        model.put("password_update_success", false);
        model.put("password_update_error", false);

        new VueComponent("user-settings", model).handle(ctx);
    }

    /**
     * A single POST endpoint for settings, switched on the update form field: delete_user,
     * password or profile; any other value just re-renders the page.
     */
    public static void updateSettings(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String update = ctx.formParam("update");

        // A successful deletion logs the user out and ends here; a failed one falls through and
        // re-renders settings with no error flag.
        if ("delete_user".equals(update)) {
            User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
            if (UserService.deleteUserAndResources(dbConnection, user)) {
                handleLogoutPost(ctx);
                return;
            }
        }

        // Data is loaded after the delete branch so the page reflects the current user, and every
        // result flag starts false.
        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Profile profile = UserService.getProfile(dbConnection, user.profile_id);

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("apps", apis);
        model.put("user", user);
        model.put("profile", profile);
        model.put("password_update_success", false);
        model.put("password_update_error", false);
        model.put("profile_update_success", false);
        model.put("profile_update_error", false);

        if ("password".equals(update)) {
            boolean errorPasswordUpdate = false;

            String oldPassword = ctx.formParam("oldPassword");
            String password = ctx.formParam("newPassword");
            String passwordConfirmation = ctx.formParam("newPasswordConfirmation");
            // Checks run in order: length at least 6, match with the confirmation, the old
            // password through checkUserLogin, and only then the update; any failure sets the
            // error flag.
            if (password == null || password.length() < 6) {
                errorPasswordUpdate = true;
            } else if (!password.equals(passwordConfirmation)) {
                errorPasswordUpdate = true;
            } else if (UserService.checkUserLogin(user.email, oldPassword, dbConnection) == null) {
                errorPasswordUpdate = true;
            } else {
                errorPasswordUpdate = !UserService.updatePassword(dbConnection, user.email, password);
            }

            model.put("password_update_success", !errorPasswordUpdate);
            model.put("password_update_error", errorPasswordUpdate);
        } else if ("profile".equals(update)) {
            boolean errorProfileUpdate = false;

            String name = ctx.formParam("name");
            // A name must have 1 to 255 characters; for example, an empty field or 256 characters
            // sets the error and skips the update.
            if (name == null || name.length() == 0 || name.length() > 255) {
                errorProfileUpdate = true;
            } else {
                UserService.updateProfile(dbConnection, user.profile_id, name);

                // The profile is reloaded after the update so the page shows the stored name.
                model.put("profile", UserService.getProfile(dbConnection, user.profile_id));
            }


            model.put("profile_update_success", !errorProfileUpdate);
            model.put("profile_update_error", errorProfileUpdate);
        }

        new VueComponent("user-settings", model).handle(ctx);
    }

    /**
     * Renders the admin-user view with the session user and their APIs.
     */
    public static void showUsers(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        List<Api> apis = ApiService.getApisForUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        Map<String, Object> model = ViewUtil.baseModel(ctx);
        model.put("tab", "users");
        model.put("apps", apis);
        model.put("user", user);
        model.put("password_update_success", false);
        model.put("password_update_error", false);

        new VueComponent("admin-user", model).handle(ctx);
    }

    /**
     * Returns the users of the caller's organization as JSON; user.organization must be non-null,
     * or this throws.
     */
    public static void getUsers(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));
        Object users = UserService.getAllUsers(dbConnection, user.organization.id);

        ctx.json(users);
    }

    /**
     * JSON endpoint that adds a user to the caller's organization with the role taken from the
     * request body.
     */
    public static void createUser(Context ctx) {
        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        User user = UserService.getUser(dbConnection, RequestUtil.getSessionCurrentUserId(ctx));

        UserCreateRequest userCreateRequest = ctx.bodyAsClass(UserCreateRequest.class);

        Map<String, Object> errors = ViewUtil.checkRegistrationParameters(dbConnection, userCreateRequest);

        // Validation errors come back with status 200 and the error map as the JSON body, so a
        // client must inspect the map, not the status.
        if (errors.size() > 0) {
            ctx.status(HttpURLConnection.HTTP_OK);
            ctx.json(errors);
        } else {
            // On success each error flag is written false with an empty message, so the client
            // gets explicitly cleared flags for name, email and password.
            errors.put("error_name", false);
            errors.put("error_name_message", "");
            errors.put("error_email", false);
            errors.put("error_email_message", "");
            errors.put("error_password", false);
            errors.put("error_password_message", "");
            try {
                long id = SqlUtils.createOrganizationUser(dbConnection,
                        userCreateRequest.getName(),
                        userCreateRequest.getEmail(),
                        userCreateRequest.getPassword(),
                        userCreateRequest.getRole(),
                        user.organization.id);

                // A failed verification mail does not undo the account: the response is still 201,
                // with an extra error entry.
                if (Configuration.isEmailVerification()) {
                    try {
                        String token = UserService.generateEmailVerificationToken(dbConnection, id);

                        SendEmail.sendVerificationEmail(userCreateRequest.getEmail(), token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errors.put("error", "Failed to send verification email.");
                    }
                } else {
                    UserService.setEmailChecked(dbConnection, id);
                }

                ctx.status(HttpURLConnection.HTTP_CREATED);
                ctx.json(errors);
            } catch (SQLException e) {
                e.printStackTrace();
                errors.put("error", "Failed to create user entry.");
                ctx.status(HttpURLConnection.HTTP_OK);
                ctx.json(errors);
            }
        }
    }

    /**
     * Deletes another user of the caller's organization by the userid path parameter;
     * Long.parseLong throws NumberFormatException on a non-numeric id.
     */
    public static void deleteUser(Context ctx) {
        Connection connection = ctx.appData(WebApp.databaseKey);

        String id = ctx.pathParam("userid");

        User user = UserService.getUser(connection, RequestUtil.getSessionCurrentUserId(ctx));
        User deleteUser = UserService.getUser(connection, Long.parseLong(id));

        // A missing user, a user without an organization and a user of another organization all
        // get 404, so the response does not tell these cases apart.
        if (deleteUser == null || deleteUser.organization == null || user.organization == null
                || deleteUser.organization.id != user.organization.id) {
            ctx.status(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        // Self-deletion is skipped but still answers 204; an account is deleted by its own owner
        // through updateSettings instead.
        if (user.id == deleteUser.id) {
            ctx.status(HttpURLConnection.HTTP_NO_CONTENT);
            return;
        }

        boolean result = UserService.deleteUserAndResources(connection, deleteUser);

        if (result) {
            ctx.status(HttpURLConnection.HTTP_NO_CONTENT);
        } else {
            ctx.status(HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

    /**
     * getUserRole decides which of these roles a request has.
     */
    public enum Role implements RouteRole {
        UNAUTHENTICATED,
        EMAIL_CHECK,
        USER_INTERNAL,
        USER_EXTERNAL,
        USER_ADMIN
    }

    /**
     * USERS holds every signed-in, verified role; INTERN_USERS leaves out USER_EXTERNAL; ALL adds
     * UNAUTHENTICATED and EMAIL_CHECK.
     */
    public static Role[] USERS = {Role.USER_EXTERNAL, Role.USER_INTERNAL, Role.USER_ADMIN};
    public static Role[] INTERN_USERS = {Role.USER_INTERNAL, Role.USER_ADMIN};
    public static Role[] ALL = {Role.USER_EXTERNAL, Role.USER_INTERNAL, Role.USER_ADMIN, Role.UNAUTHENTICATED, Role.EMAIL_CHECK};


}
