/*
 * Checks where and how AuthManager keeps the session. After a login, react-native-keychain's own
 * PrefsStorage and AES-CBC cipher must be able to read the entry back, which is what lets the
 * JavaScript side share it. Each missing piece (no active user, no stored entry, an expired access
 * token) throws its own exception.
 */
package com.meltaza.app.auth;

import static com.meltaza.app.TestApp.LOGIN;
import static com.meltaza.app.TestApp.REFRESH_TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.meltaza.app.TestApp;
import com.oblador.keychain.PrefsStorage;
import com.oblador.keychain.cipherStorage.CipherStorage;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAESCBC;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    @Rule
    public final TestApp.Backend backend = new TestApp.Backend();

    @Test
    public void sessionIsStoredEncryptedWhereReactNativeKeychainReadsIt() throws Exception {
        TestApp.logIn(context, LOGIN, REFRESH_TOKEN);
        UserData session = AuthManager.getInstance(context).getUserData();

        // react-native-keychain's own classes, as the JavaScript side reads the entry
        PrefsStorage.ResultSet entry = new PrefsStorage(new ReactApplicationContext(context)).getEncryptedEntry("user:" + LOGIN);
        // The entry sits under "user:" plus the login, the service that setActiveUser stores, and
        // must name the keystore AES-CBC cipher.
        assertEquals(CipherStorageKeystoreAESCBC.CIPHER_STORAGE_NAME, entry.cipherStorageName);
        // Decryption needs the key that AndroidKeyStoreProvider keeps under the same alias, so
        // this passes only if both sides use that alias.
        CipherStorage.DecryptionResult read = new CipherStorageKeystoreAESCBC().decrypt("user:" + LOGIN, entry.usernameBytes, entry.passwordBytes);
        assertEquals(LOGIN, read.username);
        // The password field holds both tokens in some serialized form, so only containment is
        // checked.
        assertTrue(read.password.contains(session.accessToken));
        assertTrue(read.password.contains(session.refreshToken));
    }

    @Test
    public void missingOrExpiredSessionThrows() throws Exception {
        AuthManager authManager = AuthManager.getInstance(context);
        // Nothing in AppPrefs yet, so there is no active user at all.
        assertThrows(UserServiceNotExistsException.class, authManager::getActiveUserLogin);

        TestApp.setActiveUser(context, LOGIN);
        // An active user is set, but no keychain entry exists under its service.
        assertThrows(UserDataNotFoundException.class, authManager::getUserData);

        UserData expired = new UserData();
        // Only the middle part matters here: its payload is {"exp":1000}, an expiry long past in
        // epoch seconds.
        expired.accessToken = "eyJhbGciOiJIUzI1NiJ9."
                + Base64.encodeToString("{\"exp\":1000}".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + ".c2ln";
        expired.refreshToken = "rt";
        // The refresh token's expiry is as late as an int allows, yet UserNotLoggedInException is
        // still expected, so the expired access token alone ends the session.
        expired.refreshTokenExpireTimestamp = Integer.MAX_VALUE;
        authManager.setUserData(expired);
        assertThrows(UserNotLoggedInException.class, authManager::getUserData);
    }
}
