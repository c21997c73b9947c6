/*
 * Signals that the stored refresh or access token has passed its expiry time.
 */
package com.meltaza.app.auth;

public class UserDataExpiredException extends AuthException {
    public UserDataExpiredException(String message) {
        super(message);
    }
}
