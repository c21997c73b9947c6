/*
 * Checks that notifyBalance, the call JavaScript makes, reaches every home-screen widget. The
 * module is fetched the way React Native would get it from the application's packages. Each test
 * then reads the last broadcast Robolectric recorded and the text each placed widget ends up
 * showing. The Backend rule gives each test fresh app singletons and a fresh backend.
 */
package com.meltaza.app;

import static com.meltaza.app.TestApp.LOGIN;
import static com.meltaza.app.TestApp.REFRESH_TOKEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyWidgetsModuleTest {
    private final Application context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestApp.Backend backend = new TestApp.Backend();

    /**
     * The module as React Native looks it up by name among the packages the application hands
     * over: a TurboReactPackage by getModule, any other package by the names of the modules it creates.
     */
    @SuppressWarnings("unchecked")
    static NotifyWidgetsModule notifyWidgets(Application application) throws Exception {
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        // getPackages is protected on ReactNativeHost, so it is reached by reflection; invoking
        // the base-class Method still runs the anonymous override in MainApplication.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        // One bare context built on the application is handed to every package; nothing else of
        // React Native is started.
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // getModule can give null for a name the package does not serve, which is why the loop
            // below skips null modules.
            List<NativeModule> modules = reactPackage instanceof TurboReactPackage
                    ? Collections.singletonList(((TurboReactPackage) reactPackage).getModule("NotifyWidgets", reactContext))
                    : reactPackage.createNativeModules(reactContext);
            for (NativeModule module : modules) {
                if (module != null && module.getName().equals("NotifyWidgets")) {
                    return (NotifyWidgetsModule) module;
                }
            }
        }
        throw new AssertionError("no package hands over NotifyWidgets");
    }

    /**
     * Only the newest recorded broadcast is checked, so this must be called right after the action
     * under test; with no broadcast at all, get(-1) throws.
     */
    private int[] lastBroadcastIds() {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, last.getAction());
        return last.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }

    @Test
    public void notifyBalanceUpdatesEveryPlacedWidget() throws Exception {
        // A stored session comes first; without an active user a widget shows the login request
        // instead of a balance.
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        TestApp.placeWidgets(context, 3, 4);
        notifyWidgets(context).notifyBalance();

        // A single update broadcast carries both placed ids.
        assertArrayEquals(new int[]{3, 4}, lastBroadcastIds());
        TestApp.awaitAnswer(context, 3, 4);
        // 523.75 is the balance the test backend gives for LOGIN, formatted through
        // R.string.balance as the widget tests also expect.
        assertEquals(context.getString(R.string.balance, 523.75f), TestApp.text(context, 3, R.id.balance));
        assertEquals(context.getString(R.string.balance, 523.75f), TestApp.text(context, 4, R.id.balance));
    }

    @Test
    public void withNoWidgetPlacedTheBroadcastCarriesNoIds() throws Exception {
        // Neither a login nor a widget: the broadcast is still sent, and its id extra is an empty
        // array rather than missing.
        notifyWidgets(context).notifyBalance();
        assertArrayEquals(new int[0], lastBroadcastIds());
    }
}
