/*
 * Checked exception raised when no client id is saved in the preferences.
 */
package com.meltaza.app.auth;

public class ClientIdNotSetException extends Exception {
    public ClientIdNotSetException(String message) {
        super(message);
    }
}
