package com.sylador.web.util;

/**
 * An unchecked exception, so it can be thrown without throws clauses.
 */
public class UnauthorizedException extends RuntimeException{

    /**
     * Constructs a new throwable with the specified detail message.
     *
     * <p> The {@code cause} is not initialized, and may subsequently be
     * initialized by a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public UnauthorizedException(String message) {
        super(message);
    }
}
