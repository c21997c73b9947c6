/*
 * OkHttp interceptor that adds two headers to each outgoing request: a Client-Id read from the
 * app's private preferences, and a ClientVersion. If no client id has been saved, the request
 * fails with an IOException before it reaches the network.
 */
package com.meltaza.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.meltaza.app.Config;
import com.meltaza.app.auth.ClientIdNotSetException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ClientInterceptor implements Interceptor {
    private Context context;
    private int widgetId;

    public ClientInterceptor(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder;

        try {
            requestBuilder = request.newBuilder()
                    .header("Client-Id", getClientId())
                    .header("ClientVersion", Config.CLIENT_VERSION);
        } catch (Exception e) {
            e.printStackTrace();
            // An interceptor may only throw IOException, so the failure is rethrown as one that
            // carries the original message, such as the login-required text.
            throw new IOException(e.getMessage(), e.getCause());
        }

        request = requestBuilder.build();

        return chain.proceed(request);
    }

    protected String getClientId() throws ClientIdNotSetException {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String result = prefs.getString(clientIdPrefsKey(), null);
        if (result == null) {
            throw new ClientIdNotSetException("Необходимо сначала зайти в приложение");
        }
        return result;
    }

    /**
     * Preference key for the client id. It is protected, like getClientId, so a subclass can read
     * a different key.
     */
    protected String clientIdPrefsKey() {
        return "clientID";
    }
}
