package com.meltaza.app.auth;

import android.content.Context;

import androidx.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Refreshes the tokens on a 401 and retries the request with the new access token.
 */
public class TokenAuthenticator implements Authenticator {
    private Context context;
    private int widgetId;

    public TokenAuthenticator(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @Nullable
    @Override
    public Request authenticate(@Nullable Route route, Response response) {
        // A 401 to a request that was already retried with refreshed tokens ends the call, so no
        // loop starts.
        if (response.priorResponse() != null) {
            return null;
        }

        try {
            AuthManager authManager = AuthManager.getInstance(context);
            String refreshToken = authManager.getUserData().refreshToken;
            UserData userData = AuthService.getInstance(context, widgetId).refreshTokens(authManager.getActiveUserLogin(), refreshToken);
            return response.request().newBuilder()
                    .header("Authorization", "Bearer " + userData.accessToken)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
