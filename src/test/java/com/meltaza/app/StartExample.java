/*
 * Drives a widget through the three ways it gets updated: the system's update broadcast, a tap on
 * its refresh button, and, once a second widget is placed, a notifyBalance call as JavaScript
 * makes it. Each step waits in TestApp.awaitAnswer before printing, so the output shows answers
 * rather than the loading message.
 */
package com.meltaza.app;

import static com.meltaza.app.TestApp.LOGIN;
import static com.meltaza.app.TestApp.REFRESH_TOKEN;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start example. Robolectric plays Android and this class the launcher:
 * it starts the backend stand-in, leaves the session the JavaScript side leaves, places widgets,
 * taps them and prints what they show. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private final Application context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestApp.Backend backend = new TestApp.Backend();

    @Test
    public void run() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        TestApp.placeWidgets(context, 1);
        TestApp.update(context, 1);
        print("system update of widget 1", 1);

        // The tap starts a new request, so the widget is awaited again before its text is read.
        TestApp.view(context, 1).findViewById(R.id.updateButton).performClick();
        TestApp.awaitAnswer(context, 1);
        print("refresh tap on widget 1", 1);

        TestApp.placeWidgets(context, 2);
        // Both widgets are refreshed through the module, found by name just as
        // NotifyWidgetsModuleTest finds it.
        NotifyWidgetsModuleTest.notifyWidgets(context).notifyBalance();
        TestApp.awaitAnswer(context, 1, 2);
        print("NotifyWidgets.notifyBalance() from JavaScript", 1, 2);
    }

    private void print(String step, int... widgetIds) {
        StringBuilder out = new StringBuilder("\n=== ").append(step).append('\n');
        for (int id : widgetIds) {
            out.append("widget ").append(id).append(": ");
            // A visible message container means the widget shows a message (login, error, wait
            // payment) in place of data, so only that text is printed.
            if (TestApp.shown(context, id, R.id.messageContainer)) {
                out.append(TestApp.text(context, id, R.id.message));
            } else {
                out.append(TestApp.text(context, id, R.id.phone)).append(" | ").append(TestApp.text(context, id, R.id.balance));
                // Each row holds a slot's container, then its volume, unit and label views; hidden
                // containers, which stand for slots without a volume, are left out of the line.
                int[][] slots = {{R.id.slot1, R.id.slotVolume1, R.id.slotUnit1, R.id.slotLabel1},
                        {R.id.slot2, R.id.slotVolume2, R.id.slotUnit2, R.id.slotLabel2},
                        {R.id.slot3, R.id.slotVolume3, R.id.slotUnit3, R.id.slotLabel3}};
                for (int[] slot : slots) {
                    if (TestApp.shown(context, id, slot[0])) {
                        out.append(" | ").append(TestApp.text(context, id, slot[1])).append(' ')
                                .append(TestApp.text(context, id, slot[2])).append(' ').append(TestApp.text(context, id, slot[3]));
                    }
                }
            }
            out.append('\n');
        }
        System.out.println(out);
    }
}
