/*
 * Builds a shared Retrofit client for the billing balance endpoint and hands out Call objects for
 * it. The constructor wires an OkHttp client whose interceptors run in the order added: header
 * logging, then ClientInterceptor, then AuthInterceptor, under a total call timeout from Config.
 * Callers get the instance through getInstance, call balance(), and then execute or enqueue the
 * returned Call themselves.
 */
package com.meltaza.app.balance;

import android.content.Context;

import com.meltaza.app.Config;
import com.meltaza.app.api.AuthInterceptor;
import com.meltaza.app.api.ClientInterceptor;
import com.meltaza.app.auth.TokenAuthenticator;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class BalanceService {
    private static BalanceService INSTANCE;

    private Context context;
    private Service service;
    private BalanceService(Context context, int widgetId) throws Exception {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        httpClient.callTimeout(Config.API_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS); // HTTP call timeout
        httpClient.addInterceptor(new ClientInterceptor(context, widgetId));
        httpClient.addInterceptor(new AuthInterceptor(context));
        // OkHttp consults the authenticator only when a response demands authentication, which
        // lets TokenAuthenticator supply credentials for a retry.
        httpClient.authenticator(new TokenAuthenticator(context, widgetId));

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl("https://gateway.example:10443")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        this.service = retrofit.create(Service.class);
    }

    public interface Service {
        @GET("billing/balance")
        Call<Balance> balance();
    }

    // get balance
    public Call<Balance> balance() {
        // Each call returns a fresh, unexecuted Call, and nothing is sent until the caller
        // executes or enqueues it.
        return this.service.balance();
    }

    /**
     * Only the first call's context and widgetId are used. Later calls get that same instance
     * back.
     */
    public static BalanceService getInstance(Context context, int widgetId) throws Exception {
        if (BalanceService.INSTANCE == null) {
            BalanceService.INSTANCE = new BalanceService(context, widgetId);
        }
        return BalanceService.INSTANCE;
    }
}
