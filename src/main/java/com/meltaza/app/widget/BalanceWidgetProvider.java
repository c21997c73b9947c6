/*
 * Renders a home-screen widget showing the active user's formatted login, a balance and up to
 * three volume slots. onReceive first records whether the update broadcast asked for errors to be
 * shown, and then the base class dispatches to onUpdate. onUpdate wires click intents for each
 * widget and calls onUpdateTriggered. That method pushes a loading state, requests the balance
 * asynchronously through updateBalance, and routes the result to showBalance or showMessage.
 * Successful balances are cached as JSON in the default shared preferences and reused on failure
 * when errors were not requested, while a delayed task shows a network error if no reply arrives
 * within the API timeout.
 */
package com.meltaza.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.meltaza.app.Config;
import com.meltaza.app.MainActivity;
import com.meltaza.app.R;
import com.meltaza.app.auth.AuthException;
import com.meltaza.app.auth.AuthManager;
import com.meltaza.app.auth.UserServiceNotExistsException;
import com.meltaza.app.balance.Balance;
import com.meltaza.app.balance.BalanceService;
import com.meltaza.app.balance.Volume;
import com.google.gson.Gson;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementation of App Widget functionality.
 */
public class BalanceWidgetProvider extends AppWidgetProvider {

    /**
     * Preference key for the last successful balance serialized with Gson, written by
     * setLastBalance and read back by getLastBalance.
     */
    public static final String LAST_BALANCE_KEY = "lastBalance";
    /**
     * Put only on the intent attached to the refresh buttons, so a manual refresh reports a
     * failure instead of falling back to the cached balance.
     */
    public static final String SHOW_ERROR_EXTRA = "showError";

    /**
     * Assigned in handleExtras before super.onReceive dispatches to onUpdate, so onUpdate sees the
     * value carried by the same broadcast; an update whose bundle lacks the extra sets it to
     * false.
     */
    private boolean showErrorIfUpdateFailed = false;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Nullable
    private Balance getLastBalance(Context context) {
        Gson gson = new Gson();
        // Returns null when nothing has been cached yet, and callers treat that as having no
        // fallback.
        String balance = PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_BALANCE_KEY, null);

        if (balance == null) return null;

        return gson.fromJson(balance, Balance.class);
    }

    /**
     * Replaces the single cached entry; apply() commits the edit in memory and writes it to disk
     * asynchronously.
     */
    private void setLastBalance(Context context, Balance balance) {
        Gson gson = new Gson();
        String balanceJson = gson.toJson(balance);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_BALANCE_KEY, balanceJson).apply();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews updateWidget = new RemoteViews(context.getPackageName(), R.layout.balance_widget);

            // Each widget gets a refresh broadcast that targets only its own id and requests error
            // display.
            Intent updateTriggered = new Intent(context, BalanceWidgetProvider.class);
            updateTriggered.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateTriggered.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            updateTriggered.putExtra(SHOW_ERROR_EXTRA, true);
            // The widget id is the request code because Intent equality ignores extras; with one
            // shared code, FLAG_UPDATE_CURRENT would make every widget's buttons reuse one
            // PendingIntent carrying the last widget's id.
            PendingIntent pUpdateTriggered = PendingIntent.getBroadcast(context, appWidgetId, updateTriggered, PendingIntent.FLAG_UPDATE_CURRENT);
            updateWidget.setOnClickPendingIntent(R.id.updateButton, pUpdateTriggered);
            updateWidget.setOnClickPendingIntent(R.id.updateButton2, pUpdateTriggered);
            // Taps outside the two refresh buttons open the main activity.
            updateWidget.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));

            // Instruct the widget manager to update the widget
            onUpdateTriggered(context, appWidgetId, updateWidget, appWidgetManager, showErrorIfUpdateFailed);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras must be read before the super call, because super.onReceive is what invokes
        // onUpdate with this flag.
        handleExtras(context, intent);
        super.onReceive(context, intent);
    }

    private void handleExtras(Context context, Intent intent) {
        if (intent == null) return;

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            showErrorIfUpdateFailed = extras.getBoolean(SHOW_ERROR_EXTRA, false);
        }
    }

    /**
     * The same RemoteViews is mutated step by step, and each updateAppWidget call pushes its
     * current accumulated state.
     */
    public void onUpdateTriggered(final Context context, final int appWidgetId, final RemoteViews updateWidget, final AppWidgetManager appWidgetManager, final boolean showError) {
        // The loading message hides the second refresh button, so no new refresh can be started
        // from it while this request is pending.
        showMessage(appWidgetId, updateWidget, appWidgetManager, context.getResources().getText(R.string.loading).toString(), false);
        updateWidget.setTextViewText(R.id.balance, context.getResources().getText(R.string.balance_loading));
        appWidgetManager.updateAppWidget(appWidgetId, updateWidget);

        AuthManager am = AuthManager.getInstance(context);
        try {
            // When no user service exists, the widget asks for a login, offers a refresh button
            // and returns without making any request.
            updateWidget.setTextViewText(R.id.phone, getFormattedLogin(am.getActiveUserLogin()));
        } catch (UserServiceNotExistsException e) {
            showMessage(appWidgetId, updateWidget, appWidgetManager, context.getString(R.string.login_required), true);
            e.printStackTrace();
            return;
        }

        // A one-element array lets the anonymous callbacks change a flag that the timeout task
        // also reads, since captured locals must be effectively final.
        final boolean[] loading = {true};
        // The task is never cancelled, so it only checks the flag: if neither callback has run
        // after API_TIMEOUT_MILLIS it shows a network error, and a reply that arrives later still
        // overwrites that message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading[0]) {
                    showMessage(appWidgetId, updateWidget, appWidgetManager, context.getString(R.string.network_error_occurred), true);
                }
            }
        }, Config.API_TIMEOUT_MILLIS);

        updateBalance(context, appWidgetId, new OnSuccessListener() {

            @Override
            public void onSuccess(Balance balance) {
                loading[0] = false;

                if (balance == null) {
                    showMessage(appWidgetId, updateWidget, appWidgetManager, context.getString(R.string.network_error_occurred), true);
                    return;
                }
                // The balance is cached before the wait-payment check, so a later failure can
                // still fall back to it.
                setLastBalance(context, balance);
                if (balance.ratePlan != null && balance.ratePlan.waitPayment) {
                    showMessage(appWidgetId, updateWidget, appWidgetManager, context.getString(R.string.wait_payment), true);
                } else {
                    showBalance(context, appWidgetId, updateWidget, appWidgetManager, balance);
                }
            }
        }, new OnErrorListener() {
            @Override
            public void onError(Throwable error) {
                loading[0] = false;
                // Fall back to the cached balance unless showing errors was requested or nothing is cached
                Balance lastBalance = getLastBalance(context);
                // Example: with showError false and a cached balance the old figures are shown;
                // with showError true, or with an empty cache, the error text is shown with a
                // refresh button.
                if (!showError && lastBalance != null) {
                    showBalance(context, appWidgetId, updateWidget, appWidgetManager, lastBalance);
                } else {
                    showMessage(appWidgetId, updateWidget, appWidgetManager, error.getMessage(), true);
                }
            }
        });
    }

    /**
     * Swaps the message view for the balance views and fills the slots from the volumes list.
     */
    private void showBalance(Context context, int appWidgetId, RemoteViews updateWidget, AppWidgetManager appWidgetManager, Balance balance) {
        updateWidget.setViewVisibility(R.id.top, View.VISIBLE);
        updateWidget.setViewVisibility(R.id.bubblesContainer, View.VISIBLE);
        updateWidget.setViewVisibility(R.id.messageContainer, View.GONE);
        updateWidget.setTextViewText(R.id.balance, context.getResources().getString(R.string.balance, balance.virtBalance));

        // Slots are filled in list order. For example, two volumes make slots 1 and 2 visible and
        // hide slot 3, and volumes after the third are never shown.
        if (balance.volumes.size() > 0) {
            setSlotContent(updateWidget, R.id.slotVolume1, R.id.slotUnit1, R.id.slotLabel1, balance.volumes.get(0));
            updateWidget.setViewVisibility(R.id.slot1, View.VISIBLE);
        } else {
            updateWidget.setViewVisibility(R.id.slot1, View.GONE);
        }

        if (balance.volumes.size() > 1) {
            setSlotContent(updateWidget, R.id.slotVolume2, R.id.slotUnit2, R.id.slotLabel2, balance.volumes.get(1));
            updateWidget.setViewVisibility(R.id.slot2, View.VISIBLE);
        } else {
            updateWidget.setViewVisibility(R.id.slot2, View.GONE);
        }

        if (balance.volumes.size() > 2) {
            setSlotContent(updateWidget, R.id.slotVolume3, R.id.slotUnit3, R.id.slotLabel3, balance.volumes.get(2));
            updateWidget.setViewVisibility(R.id.slot3, View.VISIBLE);
        } else {
            updateWidget.setViewVisibility(R.id.slot3, View.GONE);
        }
        appWidgetManager.updateAppWidget(appWidgetId, updateWidget);
    }

    private void setSlotContent(RemoteViews updateWidget, int slotVolume, int slotUnit, int slotLabel, Volume volume) {
        updateWidget.setTextViewText(slotVolume, volume.getFormattedRest());
        updateWidget.setTextViewText(slotUnit, volume.getFormattedUnits());
        updateWidget.setTextViewText(slotLabel, volume.name);
    }

    /**
     * A login shorter than 11 characters yields an empty string, and characters after the eleventh
     * are dropped; for example "71234567890" becomes "+7(123) 456-78-90".
     */
    private String getFormattedLogin(String login) {
        if (login.length() < 11) {
            return "";
        }
        return String.format(
                "+%s(%s) %s-%s-%s",
                login.substring(0, 1),
                login.substring(1, 4),
                login.substring(4, 7),
                login.substring(7, 9),
                login.substring(9, 11)
        );
    }

    /**
     * Hides the balance views so the message replaces them; the flag controls only the second
     * refresh button.
     */
    private void showMessage(int appWidgetId, RemoteViews updateWidget, AppWidgetManager appWidgetManager, String message, boolean showRefreshButton) {
        updateWidget.setViewVisibility(R.id.top, View.GONE);
        updateWidget.setViewVisibility(R.id.bubblesContainer, View.GONE);
        updateWidget.setViewVisibility(R.id.messageContainer, View.VISIBLE);
        updateWidget.setTextViewText(R.id.message, message);
        updateWidget.setViewVisibility(R.id.updateButton2, showRefreshButton ? View.VISIBLE : View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, updateWidget);
    }

    /**
     * The widget id is passed to BalanceService.getInstance, and the request runs through
     * Retrofit's enqueue, whose callbacks run on the main thread on Android.
     */
    public void updateBalance(final Context context, int appWidgetId, final OnSuccessListener onSuccessListener, final OnErrorListener onErrorListener) {
        try {
            BalanceService.getInstance(context, appWidgetId).balance().enqueue(new Callback<Balance>() {
                @Override
                public void onResponse(Call<Balance> call, Response<Balance> response) {
                    // A non-2xx status and an empty body both become the same generic network
                    // error, so onSuccess only ever receives a non-null balance.
                    if (!response.isSuccessful()) {
                        onErrorListener.onError(new Exception(context.getString(R.string.network_error_occurred)));
                    } else {
                        Balance balance = response.body();
                        Gson gson = new Gson();
                        Log.d(this.getClass().getName(), "balance received " + gson.toJson(balance));

                        if (balance == null) {
                            onErrorListener.onError(new Exception(context.getString(R.string.network_error_occurred)));
                        } else {
                            onSuccessListener.onSuccess(balance);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Balance> call, Throwable t) {
                    Throwable errorCause = t.getCause();
                    // Only an AuthException cause has its own message shown to the user; every
                    // other failure gets the generic text, and the original throwable is kept as
                    // the cause.
                    if (errorCause instanceof AuthException) {
                        onErrorListener.onError(new Exception(errorCause.getMessage(), t));
                    } else {
                        onErrorListener.onError(new Exception(context.getString(R.string.network_error_occurred), t));
                    }
                    t.printStackTrace();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            onErrorListener.onError(ex);
        }
    }

    /**
     * Single-method callbacks used in place of lambdas; onUpdateTriggered creates them as
     * anonymous subclasses.
     */
    private abstract class OnErrorListener {
        public abstract void onError(Throwable error);
    }

    private abstract class OnSuccessListener {
        public abstract void onSuccess(Balance balance);
    }

}
