/*
 * Posts the configured secret and the user's token as a form to the verify service, parses the
 * JSON reply and turns it into a Result. Any exception along the way, whether from the network,
 * the JSON parse or an unusable setting, is caught and returned as a failed Result carrying the
 * exception's message.
 */
package com.sylador.web.util;

import com.sylador.config.Configuration;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Checks a reCAPTCHA token with the verify service at recaptcha.verify.url, using the secret
 * recaptcha.secret.key.
 */
public class RecaptchaVerifier {

    /**
     * A single client is shared by every call.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    public static class Result {
        public final boolean success;
        /**
         * Null on success. Otherwise it holds the error codes, the unexpected action, or an
         * exception message, which may itself be null.
         */
        public final String reason;

        public Result(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }
    }

    /**
     * Accepts only a successful answer given for the same action.
     */
    public static Result verify(String token, String action) {
        try {
            // Both values are URL-encoded. A null token is sent as an empty response instead of
            // failing here.
            String form = "secret=" + URLEncoder.encode(Configuration.get("recaptcha.secret.key"), StandardCharsets.UTF_8)
                    + "&response=" + URLEncoder.encode(token == null ? "" : token, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create(Configuration.get("recaptcha.verify.url")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            JSONObject answer = new JSONObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());

            if (!answer.optBoolean("success")) {
                // When the reply has no error-codes array, the reason is the text "null".
                return new Result(false, String.valueOf(answer.optJSONArray("error-codes")));
            }
            // A null action throws here and ends as a failed Result in the catch below.
            if (!action.equals(answer.optString("action"))) {
                return new Result(false, "unexpected action " + answer.optString("action"));
            }
            return new Result(true, null);
        } catch (Exception e) {
            return new Result(false, e.getMessage());
        }
    }
}
