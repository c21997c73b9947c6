/*
 * Drives BalanceWidgetProvider through update broadcasts and taps on widget 7. Each test checks
 * the rendered views, the cached balance and the requests the test backend recorded. Every test
 * begins with fresh app singletons and backend from the Backend rule, and with widget 7 placed by
 * the @Before method. The login used picks which account the backend answers for. The cases cover
 * a normal balance, a missing user, session or client id, a wait-payment state, an outage, a
 * silent server and the 401 refresh path.
 */
package com.meltaza.app.widget;

import static com.meltaza.app.TestApp.LOGIN;
import static com.meltaza.app.TestApp.REFRESH_TOKEN;
import static com.meltaza.app.TestApp.shown;
import static com.meltaza.app.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.meltaza.app.MainActivity;
import com.meltaza.app.R;
import com.meltaza.app.TestApp;
import com.meltaza.app.auth.AuthManager;
import com.meltaza.app.auth.UserData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetProviderTest {
    /**
     * Backend paths whose hits the tests count.
     */
    private static final String BALANCE = "/billing/balance";
    private static final String REFRESH = "/auth/refresh-token";
    private final Application context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestApp.Backend backend = new TestApp.Backend();

    @Before
    public void placeWidget() {
        TestApp.placeWidgets(context, 7);
    }

    @Test
    public void showsPhoneBalanceAndThreeVolumes() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        TestApp.update(context, 7);

        // The login is shown formatted as a phone number.
        assertEquals("+7(900) 123-45-67", text(context, 7, R.id.phone));
        assertEquals(context.getString(R.string.balance, 523.75f), text(context, 7, R.id.balance));
        assertEquals("12345", text(context, 7, R.id.slotVolume1));
        assertEquals("мб", text(context, 7, R.id.slotUnit1));
        assertEquals("Интернет", text(context, 7, R.id.slotLabel1));
        assertEquals("2.5", text(context, 7, R.id.slotVolume2));
        assertEquals("₽/мин", text(context, 7, R.id.slotUnit2));
        assertEquals("∞", text(context, 7, R.id.slotVolume3));
        assertTrue(shown(context, 7, R.id.slot3));
        assertFalse(shown(context, 7, R.id.messageContainer));
        // The last balance is cached in the app's default SharedPreferences file, the package name
        // plus _preferences; the scheduled-failure test below depends on that cache.
        assertTrue(context.getSharedPreferences(context.getPackageName() + "_preferences", 0)
                .getString(BalanceWidgetProvider.LAST_BALANCE_KEY, "").contains("523.75"));
    }

    @Test
    public void withoutActiveUserAsksToLogInAndSendsNothing() throws Exception {
        // With no active user, the widget asks for a login and shows the second refresh button,
        // and the backend sees no request at all, not even a refresh.
        TestApp.update(context, 7);

        assertEquals(context.getString(R.string.login_required), text(context, 7, R.id.message));
        assertTrue(shown(context, 7, R.id.updateButton2));
        assertTrue(backend.stub.seen.isEmpty());
    }

    @Test
    public void slotsWithoutVolumeAreHidden() throws Exception {
        // An account whose answer leaves slots 2 and 3 without a volume.
        TestApp.logIn(context, "79005550011", "rt-c48e1f07a9b2d356");
        TestApp.update(context, 7);

        assertTrue(shown(context, 7, R.id.slot1));
        assertFalse(shown(context, 7, R.id.slot2));
        assertFalse(shown(context, 7, R.id.slot3));
    }

    @Test
    public void waitPaymentShowsItsMessage() throws Exception {
        // An account the backend answers with a wait-payment state, which replaces the balance
        // with a message.
        TestApp.logIn(context, "79007654321", "rt-0b5d2e8c91a4f763");
        TestApp.update(context, 7);

        assertEquals(context.getString(R.string.wait_payment), text(context, 7, R.id.message));
    }

    @Test
    public void scheduledFailureShowsCachedBalanceButRefreshTapShowsError() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        TestApp.update(context, 7);
        // With the backend stopped, the next system update falls back to the balance cached by the
        // first one and shows no error.
        backend.stub.stop();

        TestApp.update(context, 7);
        assertFalse(shown(context, 7, R.id.messageContainer));
        assertEquals(context.getString(R.string.balance, 523.75f), text(context, 7, R.id.balance));

        // A refresh tap meets the same failure but shows the network error rather than the cache.
        TestApp.view(context, 7).findViewById(R.id.updateButton).performClick();
        TestApp.awaitAnswer(context, 7);
        assertEquals(context.getString(R.string.network_error_occurred), text(context, 7, R.id.message));
    }

    @Test
    public void noAnswerWithinThreeSecondsIsANetworkError() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        backend.stub.stop();
        // The socket listens on the backend's port but never answers, so connections open while no
        // response ever comes, and only a timeout can end the request.
        try (ServerSocket silent = new ServerSocket(BackendStub.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            TestApp.sendUpdate(context, 7);
            // After one idle pass the widget still shows the loading message while the request
            // hangs.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(context.getString(R.string.loading), text(context, 7, R.id.message));

            // Advancing the main looper's clock by three seconds brings the widget to the network
            // error while the socket is still open.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertEquals(context.getString(R.string.network_error_occurred), text(context, 7, R.id.message));
        }
    }

    @Test
    public void tapOnWidgetOpensTheApp() throws Exception {
        TestApp.update(context, 7);
        // A click on the root layout starts MainActivity, and no login is needed for it.
        TestApp.view(context, 7).findViewById(R.id.widget_layout).performClick();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void requestsCarryClientIdVersionAndAccessToken() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        TestApp.update(context, 7);

        // One update sends exactly one balance request.
        assertEquals(1, backend.stub.count(BALANCE));
        BackendStub.Seen request = backend.stub.seen.get(backend.stub.seen.size() - 1);
        assertEquals(BALANCE, request.path);
        assertEquals("client-42", request.headers.getFirst("Client-Id"));
        assertEquals("1.0.0", request.headers.getFirst("ClientVersion"));
        assertEquals("Bearer " + AuthManager.getInstance(context).getUserData().accessToken,
                request.headers.getFirst("Authorization"));
    }

    @Test
    public void withoutClientIdNoRequestIsSent() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        // The session stays valid, but without clientID no balance request goes out, and the
        // widget shows the network error, not the login request.
        context.getSharedPreferences("AppPrefs", 0).edit().remove("clientID").commit();
        TestApp.update(context, 7);

        assertEquals(0, backend.stub.count(BALANCE));
        assertEquals(context.getString(R.string.network_error_occurred), text(context, 7, R.id.message));
    }

    @Test
    public void withoutStoredSessionNoRequestIsSentAndLoginIsAsked() throws Exception {
        // An active user without stored tokens, unlike what logIn leaves.
        TestApp.setActiveUser(context, LOGIN);
        TestApp.update(context, 7);

        assertEquals(0, backend.stub.count(BALANCE));
        assertEquals(context.getString(R.string.login_required), text(context, 7, R.id.message));
    }

    @Test
    public void revokedAccessTokenIsRefreshedAndTheRequestRetried() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        String oldToken = AuthManager.getInstance(context).getUserData().accessToken;
        // From here the backend refuses the access tokens it has issued, so the balance call meets
        // a 401 and TokenAuthenticator refreshes.
        backend.stub.revokeAccessTokens();
        TestApp.update(context, 7);

        assertEquals(context.getString(R.string.balance, 523.75f), text(context, 7, R.id.balance));
        // Two refreshes: one from logIn, one from TokenAuthenticator after the 401.
        assertEquals(2, backend.stub.count(REFRESH));
        String newToken = AuthManager.getInstance(context).getUserData().accessToken;
        assertNotEquals(oldToken, newToken);
        // The retried request, the last the backend saw, carries the refreshed token.
        assertEquals("Bearer " + newToken, backend.stub.seen.get(backend.stub.seen.size() - 1).headers.getFirst("Authorization"));
    }

    @Test
    public void rejectedRefreshTokenEndsWithTheError() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        UserData session = AuthManager.getInstance(context).getUserData();
        // A refresh token the backend does not know is stored over the good one.
        session.refreshToken = "rt-unknown";
        AuthManager.getInstance(context).setUserData(session);
        backend.stub.revokeAccessTokens();
        TestApp.update(context, 7);

        assertEquals(context.getString(R.string.network_error_occurred), text(context, 7, R.id.message));
        // One balance request and no retry: the refresh fails, TokenAuthenticator returns null and
        // the 401 ends the call; the two refreshes are the login's and the failed one.
        assertEquals(1, backend.stub.count(BALANCE));
        assertEquals(2, backend.stub.count(REFRESH));
    }
}
