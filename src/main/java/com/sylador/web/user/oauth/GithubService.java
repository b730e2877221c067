/*
 * Signs users in with GitHub through one shared ScribeJava OAuth 2.0 service. getAuthorizationUrl
 * builds the redirect that carries the caller's state. After GitHub sends the user back,
 * getUserInfo turns the returned code into an access token and profile data, so the two calls run
 * in that order across the redirect. The returned map keeps GitHub's profile fields and adds name,
 * email and accessToken.
 */
package com.sylador.web.user.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.apis.GitHubApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.sylador.config.Configuration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class GithubService {

    /**
     * Built once, when the class loads, from the configured key, secret and callback. The
     * user:email scope is what lets the emails endpoint below answer when the profile has no
     * address.
     */
    private static final OAuth20Service githubService = new ServiceBuilder(Configuration.getOauthGithubApiKey())
            .apiSecret(Configuration.getOauthGithubApiSecret())
            .defaultScope("user:email")
            .responseType("code")
            .userAgent("localhost")
            .callback(Configuration.getOauthGithubCallback())
            .build(GitHubApi.instance());

    public static String getAuthorizationUrl(String state) {
        return githubService.getAuthorizationUrl(state);
    }

    public static Map<String, String> getUserInfo(String code) throws IOException, ExecutionException, InterruptedException {
        OAuth2AccessToken accessToken = githubService.getAccessToken(code);
        OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, "https://api.github.com/user");
        githubService.signRequest(accessToken, oAuthRequest);
        // Parsed as a raw Map, so values keep their JSON types; a numeric id stays a number, and
        // callers turn it into text with String.valueOf.
        Map<String, String> userInfo = new ObjectMapper().readValue(githubService.execute(oAuthRequest).getBody(), Map.class);

        // name, if null, replaced by login
        String name = userInfo.get("name") != null ? userInfo.get("name") : userInfo.get("login");

        // email in oauth github
        String email = userInfo.get("email");

        // if email not given, we make request to github users endpoint to get a list of all email
        if (email == null) {
            OAuthRequest emailOauthRequest = new OAuthRequest(Verb.GET, "https://api.github.com/user/emails");
            githubService.signRequest(accessToken, emailOauthRequest);
            String body = githubService.execute(emailOauthRequest).getBody();

            System.out.println(body);

            // Takes the first entry flagged primary; if no entry is flagged, email stays null and
            // is stored as null.
            Map<String, Object>[] emailsMap = new ObjectMapper().readValue(body, Map[].class);
            for (Map<String, Object> m : emailsMap) {
                Boolean primary = (Boolean) m.get("primary");
                if (primary) {
                    email = (String) m.get("email");
                    break;
                }
            }
        }

        // These puts overwrite GitHub's own name and email keys, so callers read the fallback
        // values, not the raw ones.
        userInfo.put("name", name);
        userInfo.put("email", email);
        userInfo.put("accessToken", accessToken.getAccessToken());

        return userInfo;
    }

}
