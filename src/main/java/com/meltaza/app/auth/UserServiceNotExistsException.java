/*
 * Signals that no active user service with a login part is recorded.
 */
package com.meltaza.app.auth;

public class UserServiceNotExistsException extends AuthException {
    public UserServiceNotExistsException(String message) {
        super(message);
    }
}
