package com.sylador.common;

import com.sylador.web.common.EndpointCreateRequest;

public class Util {

    /**
     * A subject is an endpoint path in the same syntax as a new endpoint, such as /org/topic/a.
     */
    public static boolean isSubjectValid(String subject) {
        return subject != null && EndpointCreateRequest.endpointSyntax.matcher(subject).matches();
    }

    /**
     * A key's lifetime is a whole positive number of seconds.
     */
    public static boolean isLifetimeValid(String lifetime) {
        try {
            return parseLifetime(lifetime) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static long parseLifetime(String lifetime) {
        return Long.parseLong(lifetime.trim());
    }
}
