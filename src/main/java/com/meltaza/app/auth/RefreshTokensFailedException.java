/*
 * Thrown when the refresh-token request returns a non-success HTTP status.
 */
package com.meltaza.app.auth;

public class RefreshTokensFailedException extends Exception {
    RefreshTokensFailedException(String message) {
        super(message);
    }
}
