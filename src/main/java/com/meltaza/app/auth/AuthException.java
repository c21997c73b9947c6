/*
 * Base checked exception for authentication failures that carries only a user-facing message.
 */
package com.meltaza.app.auth;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
