/*
 * Wraps one ScribeJava OAuth 2.0 service for Google sign-in. getAuthorizationUrl starts the flow
 * with the caller's state, getUserInfo trades the returned code for an access token and the OpenID
 * Connect profile, and revokeToken later cancels that token. The token string placed in the map is
 * what a caller keeps in order to revoke it.
 */
package com.sylador.web.user.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.revoke.TokenTypeHint;
import com.sylador.config.Configuration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class GoogleService {

    private static final OAuth20Service googleService = new ServiceBuilder(Configuration.getOauthGoogleApiKey())
            .apiSecret(Configuration.getOauthGoogleApiSecret())
            .defaultScope("email profile")
            .responseType("code")
            .userAgent("localhost")
            .callback(Configuration.getOauthGoogleCallback())
            .build(GoogleApi20.instance());

    /**
     * Sends the token to the revocation endpoint that GoogleApi20 defines, with the hint that it
     * is an access token rather than a refresh token.
     */
    public static void revokeToken(String oauthAccessToken) throws IOException, ExecutionException, InterruptedException {
        // revoke google user token
        googleService.revokeToken(oauthAccessToken, TokenTypeHint.ACCESS_TOKEN);
    }

    public static String getAuthorizationUrl(String state) {
        return googleService.getAuthorizationUrl(state);
    }

    public static Map<String, String> getUserInfo(String code) throws IOException, ExecutionException, InterruptedException {
        OAuth2AccessToken accessToken = googleService.getAccessToken(code);
        OAuthRequest oAuthRequest = new OAuthRequest(Verb.GET, "https://openidconnect.googleapis.com/v1/userinfo");
        googleService.signRequest(accessToken, oAuthRequest);
        String body = googleService.execute(oAuthRequest).getBody();

        System.out.println(body);

        // Keys stay as Google sends them, such as sub, name and email; the only key added is
        // accessToken.
        Map<String, String> userInfo = new ObjectMapper().readValue(body, Map.class);

        userInfo.put("accessToken", accessToken.getAccessToken());

        return userInfo;
    }

}
