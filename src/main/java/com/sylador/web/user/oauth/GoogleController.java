package com.sylador.web.user.oauth;

import com.sylador.web.WebApp;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.Defaults;
import com.sylador.web.util.SqlUtils;

import io.javalin.http.Context;
import io.javalin.vue.VueComponent;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Google sign-in: login starts the flow, and callback finds or creates the local user by the sub
 * claim.
 */
public class GoogleController {

    /**
     * A repeated login overwrites auth_state, so only the latest authorization URL passes the
     * callback check.
     */
    public static void login(Context ctx) {
        // Create a random state parameter
        String state = UUID.randomUUID().toString();
        // Store it in the session for later use
        ctx.sessionAttribute("auth_state", state);
        // redirect to the OAuth provider's authentication page
        ctx.redirect(GoogleService.getAuthorizationUrl(state));
    }

    public static void callback(Context ctx) throws IOException, ExecutionException, InterruptedException {

        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String state = ctx.queryParam("state");
        String code = ctx.queryParam("code");
        String sessionState = ctx.sessionAttribute("auth_state");

        // Sends back to the login page a callback that has no stored state or a different one, or
        // no code (the user declined), before a code goes to Google.
        if (sessionState == null || !sessionState.equals(state) || code == null) {
            ctx.redirect("/login");
            return;
        }

        // get user info from Google
        Map<String, String> userInfo = GoogleService.getUserInfo(code);
        String name = userInfo.get("name");
        String email = userInfo.get("email");
        String accessToken = userInfo.get("accessToken");
        // Google user id ("sub" claim)
        String googleId = String.valueOf(userInfo.get("sub"));

        // check if user exists in database
        User user = UserService.getUserByGoogleId(dbConnection, googleId);

        // store access token in session for later use, e.g. revoking access
        ctx.sessionAttribute("oauthAccessToken", accessToken);
        // Written before the account checks, so the token and service name stay in the session on
        // every later path, including /login and register.
        ctx.sessionAttribute("oauthService", "google");

        boolean logged = false;

        if (user != null ) { // user is known and has logged with google

            logged = true;

        } else {  // only tried to sign in, can be 3 cases: user is known and logged with local user, if user is unknown but we tried to sign in, or google acc email was changed

            // An existing account with this email is not linked to the Google id. The user is sent
            // back to sign in with that account.
            user = UserService.getUserByEmail(dbConnection, email);
            if (user != null) {
                // email already registered, redirect back to login page and ask user to sign in with local user
                ctx.redirect("/login");
                return;
            }

            // at this point, we are sure the user is unknown and we need to create him
            try {
                // New OAuth accounts get the admin role and a null GitHub id beside the Google id.
                long id = SqlUtils.createSignInUser(dbConnection, name, email, accessToken, null, googleId, Defaults.ROLE_USER_ADMIN);
                // mark email as checked right away
                UserService.setEmailChecked(dbConnection, id);
                user = UserService.getUser(dbConnection, id);

                logged = true;

            } catch (SQLException e) {
                // error during insertion
                e.printStackTrace();
                // reload register page
                new VueComponent("register").handle(ctx);
                return;
            }
        }

        if (logged) {
            // creating user session
            UserService.setSessionInfo(ctx, user);

            ctx.redirect("/apis");
        }
    }

}
