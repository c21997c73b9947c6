/*
 * Signals that the keychain holds no entry for the active user's service.
 */
package com.meltaza.app.auth;

public class UserDataNotFoundException extends AuthException {
    public UserDataNotFoundException(String message) {
        super(message);
    }
}
