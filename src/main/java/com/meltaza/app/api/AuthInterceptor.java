package com.meltaza.app.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meltaza.app.auth.AuthManager;
import com.meltaza.app.auth.UserData;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the active user's access token as "Authorization: Bearer" to each billing request.
 */
public class AuthInterceptor implements Interceptor {
    private Context context;

    public AuthInterceptor(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        UserData userData;
        // Without a valid session the request is never sent; the AuthException stays the cause, so
        // the widget can show its message.
        try {
            userData = AuthManager.getInstance(context).getUserData();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }

        Request request = chain.request().newBuilder()
                .header("Authorization", "Bearer " + userData.accessToken)
                .build();
        return chain.proceed(request);
    }
}
