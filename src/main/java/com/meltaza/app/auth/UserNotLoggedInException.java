/*
 * Signals stored login data that is missing, unparsable or otherwise unusable.
 */
package com.meltaza.app.auth;

public class UserNotLoggedInException extends AuthException {
    public UserNotLoggedInException(String message) {
        super(message);
    }
}
