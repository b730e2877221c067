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
 * GitHub sign-in: login starts the flow, and callback finds or creates the local user, then opens
 * the session.
 */
public class GithubController {

    /**
     * The random state ties the callback to this session. A second login replaces the stored
     * value, so only the latest authorization URL passes the check.
     */
    public static void login(Context ctx) {
        // Create a random state parameter
        String state = UUID.randomUUID().toString();
        // Store it in the session for later use
        ctx.sessionAttribute("auth_state", state);
        // redirect to the OAuth provider's authentication page
        ctx.redirect(GithubService.getAuthorizationUrl(state));
    }

    public static void callback(Context ctx) throws IOException, ExecutionException, InterruptedException {

        Connection dbConnection = ctx.appData(WebApp.databaseKey);

        String state = ctx.queryParam("state");
        String code = ctx.queryParam("code");
        String sessionState = ctx.sessionAttribute("auth_state");

        // If the session holds no state, or a different one, or no code came back (the user
        // declined), the request goes back to the login page before a code is sent to GitHub.
        if (sessionState == null || !sessionState.equals(state) || code == null) {
            ctx.redirect("/login");
            return;
        }

        // get user info from GitHub
        Map<String, String> userInfo = GithubService.getUserInfo(code);
        String name = userInfo.get("name");
        String email = userInfo.get("email");
        String accessToken = userInfo.get("accessToken");
        // valueOf keeps the lookup key as text. A missing id becomes the string "null".
        String githubId = String.valueOf(userInfo.get("id"));

        // check if user exists in database
        User user = UserService.getUserByGithubId(dbConnection, githubId);

        // store access token in session for later use, e.g. revoking access
        ctx.sessionAttribute("oauthAccessToken", accessToken);
        // These are set before the account checks, so they remain in the session even on the
        // /login and register page paths below.
        ctx.sessionAttribute("oauthService", "github");

        boolean logged = false;

        if (user != null ) { // user is known and has logged with github

            logged = true;

        } else {  // only tried to sign in, can be 3 cases: user is known and logged with local user, if user is unknown but we tried to sign in, or github acc email was changed

            // This email is not linked to the GitHub id. The user must sign in with the existing
            // account instead.
            user = UserService.getUserByEmail(dbConnection, email);
            if (user != null) {
                // email already registered, redirect back to login page and ask user to sign in with local user
                ctx.redirect("/login");
                return;
            }

            // at this point, we are sure the user is unknown and we need to create him
            try {
                // Accounts created through OAuth get the admin role and store the GitHub id with a
                // null Google id.
                long id = SqlUtils.createSignInUser(dbConnection, name, email, accessToken, githubId, null, Defaults.ROLE_USER_ADMIN);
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
