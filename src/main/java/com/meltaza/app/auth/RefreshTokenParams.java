/*
 * Request body for a token refresh. Gson turns the two public fields into the JSON keys login and
 * refreshToken.
 */
package com.meltaza.app.auth;

import androidx.annotation.NonNull;

public class RefreshTokenParams {
    public String login;
    public String refreshToken;

    public RefreshTokenParams(@NonNull String login, @NonNull String refreshToken) {
        this.login = login;
        this.refreshToken = refreshToken;
    }
}
