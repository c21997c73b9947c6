package com.meltaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meltaza.app.auth.AuthManager;
import com.meltaza.app.auth.AuthService;
import com.meltaza.app.balance.BalanceService;
import com.meltaza.app.widget.BalanceWidgetProvider;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

import stubs.AndroidKeyStoreProvider;
import stubs.BackendStub;

/**
 * What the device and the JavaScript side do around the widget: the AndroidKeyStore, the session
 * the app leaves, placed widgets and the system's update broadcast.
 */
public final class TestApp {
    public static final String LOGIN = "79001234567";
    public static final String REFRESH_TOKEN = "rt-7f3c9a1e52d64b08";

    private TestApp() {
    }

    /** A new process as far as the app's singletons go, and a fresh backend stand-in. */
    public static BackendStub start() throws Exception {
        for (Class<?> singleton : new Class<?>[]{AuthManager.class, AuthService.class, BalanceService.class}) {
            Field instance = singleton.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AndroidKeyStoreProvider.install();
        return BackendStub.start();
    }

    /** For each test: new app singletons and a fresh backend stand-in, stopped after the test. */
    public static final class Backend extends ExternalResource {
        public BackendStub stub;

        @Override
        protected void before() throws Exception {
            stub = start();
        }

        @Override
        protected void after() {
            stub.stop();
        }
    }

    /** The active user and client id, as the JavaScript side stores them. */
    public static void setActiveUser(Context context, String login) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString("activeUserKeychainService", "user:" + login)
                .putString("clientID", "client-42")
                .commit();
    }

    /** The session as the app leaves it after a login: tokens got from the backend and stored. */
    public static void logIn(Context context, String login, String refreshToken) throws Exception {
        setActiveUser(context, login);
        AuthService.getInstance(context, 0).refreshTokens(login, refreshToken);
    }

    public static void placeWidgets(Context context, int... ids) {
        for (int id : ids) {
            shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, BalanceWidgetProvider.class));
        }
    }

    /** The system's APPWIDGET_UPDATE to the provider; returns once the widgets have an answer. */
    public static void update(Context context, int... ids) throws InterruptedException {
        sendUpdate(context, ids);
        awaitAnswer(context, ids);
    }

    /** The system's APPWIDGET_UPDATE to the provider, without waiting for an answer. */
    public static void sendUpdate(Context context, int... ids) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, BalanceWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /** Runs the main looper until each widget has left its loading state and no request is in flight. */
    public static void awaitAnswer(Context context, int... ids) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (loading(context, ids) || requestInFlight()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the widgets got no answer");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loading(Context context, int[] ids) {
        for (int id : ids) {
            if (view(context, id) == null || shown(context, id, R.id.messageContainer)
                    && text(context, id, R.id.message).equals(context.getString(R.string.loading))) {
                return true;
            }
        }
        return false;
    }

    /** OkHttp names a call's thread after its URL until the call and its callback are done. */
    private static boolean requestInFlight() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp https://"));
    }

    public static View view(Context context, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
    }

    public static String text(Context context, int widgetId, int viewId) {
        return ((TextView) view(context, widgetId).findViewById(viewId)).getText().toString();
    }

    public static boolean shown(Context context, int widgetId, int viewId) {
        return view(context, widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
