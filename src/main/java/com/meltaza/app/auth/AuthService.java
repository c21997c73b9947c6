/*
 * Refreshes the user's tokens against the backend and saves the new set through AuthManager. A
 * singleton builds one Retrofit client over OkHttp with header logging and ClientInterceptor, so
 * each request carries the client headers. refreshTokens blocks the calling thread and throws on a
 * non-success status. Otherwise it stores the returned body as the active user's data.
 */
package com.meltaza.app.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meltaza.app.Config;
import com.meltaza.app.api.ClientInterceptor;
import com.oblador.keychain.exceptions.CryptoFailedException;
import com.oblador.keychain.exceptions.EmptyParameterException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AuthService {
    private Service service;
    private static AuthService INSTANCE;

    private Context context;

    @NonNull
    public UserData refreshTokens(@NonNull String login, @NonNull String refreshToken) throws IOException, EmptyParameterException, UserServiceNotExistsException, CryptoFailedException, RefreshTokensFailedException {
        RefreshTokenParams params = new RefreshTokenParams(login, refreshToken);
        Call<UserData> call = this.service.refreshTokens(params);
        // Synchronous call that blocks until the response arrives, so keep it off Android's main
        // thread.
        Response<UserData> response = call.execute();
        if (!response.isSuccessful()) {
            throw new RefreshTokensFailedException("Ошибка обновления токена");
        }
        UserData result = response.body();

        AuthManager authManager = AuthManager.getInstance(this.context);
        // The body is stored before it is returned, so a later getUserData reads the refreshed
        // tokens. This throws UserServiceNotExistsException when no active user service is set.
        authManager.setUserData(result);
        return result;
    }

    private AuthService(Context context, int widgetId) {
        this.context = context;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Logging is added first, so it logs the request before ClientInterceptor adds its
        // headers.
        httpClientBuilder.addInterceptor(logging);
        httpClientBuilder.addInterceptor(new ClientInterceptor(context, widgetId));
        OkHttpClient httpClient = httpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(Config.BACKEND_URL).client(httpClient).addConverterFactory(GsonConverterFactory.create()).build();
        this.service = retrofit.create(Service.class);
    }

    /**
     * widgetId matters only on the first call; later calls return the existing client.
     */
    public static AuthService getInstance(Context context, int widgetId) {
        if (INSTANCE == null) {
            INSTANCE = new AuthService(context, widgetId);
        }
        return INSTANCE;
    }

    public interface Service {
        @POST("auth/refresh-token")
        Call<UserData> refreshTokens(@Body RefreshTokenParams refreshTokensParams);
    }
}
