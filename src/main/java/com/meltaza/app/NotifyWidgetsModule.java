/*
 * Exposes a React Native module named NotifyWidgets whose one callable method tells every placed
 * balance widget to redraw. It sends the standard widget-update broadcast to BalanceWidgetProvider
 * with the ids of all its instances.
 */
package com.meltaza.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.meltaza.app.widget.BalanceWidgetProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NotifyWidgetsModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;


    NotifyWidgetsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void notifyBalance() {
        Intent updateBalanceIntent = new Intent(this.getReactApplicationContext(), BalanceWidgetProvider.class);
        updateBalanceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Ids of every balance widget currently placed. An empty array is still broadcast, and the
        // provider then has nothing to update.
        int[] ids = AppWidgetManager.getInstance(this.getReactApplicationContext()).getAppWidgetIds(new ComponentName(this.getReactApplicationContext(), BalanceWidgetProvider.class));
        updateBalanceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.getReactApplicationContext().sendBroadcast(updateBalanceIntent);
    }

    @NonNull
    @Override
    public String getName() {
        return "NotifyWidgets";
    }
}
