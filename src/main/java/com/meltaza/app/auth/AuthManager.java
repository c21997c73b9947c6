/*
 * Reads and writes the signed-in user's token set, kept as JSON in an encrypted keychain entry.
 * The preference activeUserKeychainService names that entry and holds the login after a colon, and
 * both getActiveUserLogin and setUserData rely on that format. getUserData decrypts the entry,
 * parses it with Gson and rejects it when either token has expired. setUserData overwrites the
 * same entry under the same login.
 */
package com.meltaza.app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltaza.app.R;
import com.meltaza.app.keychain.Keychain;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.oblador.keychain.cipherStorage.CipherStorage;
import com.oblador.keychain.exceptions.CryptoFailedException;
import com.oblador.keychain.exceptions.EmptyParameterException;
import com.oblador.keychain.exceptions.KeyStoreAccessException;

public class AuthManager {
    private static final String PREFS_NAME = "AppPrefs";
    private static final String CLIENT_ID_PREFS_KEY = "clientID";
    private static final String ACTIVE_USER_KEYCHAIN_SERVICE_KEY = "activeUserKeychainService";
    private static AuthManager INSTANCE;
    private final Keychain keychain;
    private SharedPreferences prefs;
    private Context context;

    private AuthManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.keychain = new Keychain(context);
    }

    /**
     * Lazy singleton: the first call's context is kept, and later calls return that instance and
     * ignore their argument.
     */
    public static AuthManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AuthManager(context);
        }

        return INSTANCE;
    }

    private String getActiveUserService() {
        // A missing preference yields an empty string rather than null.
        return this.prefs.getString(ACTIVE_USER_KEYCHAIN_SERVICE_KEY, "");
    }

    public String getActiveUserLogin() throws UserServiceNotExistsException {
        // For a value like prefix:alice the split gives two parts and alice is returned. An empty
        // or colon-free value gives one part and throws.
        String[] activeKeychainServiceKeyParts = getActiveUserService().split(":");
        if (activeKeychainServiceKeyParts.length < 2) {
            throw new UserServiceNotExistsException(this.context.getString(R.string.login_required));
        }

        return activeKeychainServiceKeyParts[1];
    }

    public UserData getUserData() throws CryptoFailedException, KeyStoreAccessException, UserDataNotFoundException, UserNotLoggedInException, UserDataExpiredException {

        String activeUserService = this.getActiveUserService();
        CipherStorage.DecryptionResult decryptResult = this.keychain.getGenericPasswordForOptions(activeUserService);
        if (decryptResult == null) {
            throw new UserDataNotFoundException(this.context.getString(R.string.login_required));
        }

        if (decryptResult.password == null) {
            throw new UserNotLoggedInException(this.context.getString(R.string.login_required));
        }

        UserData result;
        Gson convertGson = new Gson();
        try {
            result = convertGson.fromJson(decryptResult.password, UserData.class);
            if (result == null) {
                throw new UserNotLoggedInException(this.context.getString(R.string.login_required));
            }
            // Times are compared in whole seconds. With now at 1000, a refreshTokenExpireTimestamp
            // of 900 counts as expired, and so does an access-token exp of 999000 ms (999 s). A
            // token with no exp is rejected too.
            long timestampSeconds = System.currentTimeMillis() / 1000;
            JWT accessTokenJWT = new JWT(result.accessToken);
            if (timestampSeconds > result.refreshTokenExpireTimestamp ||
                    accessTokenJWT.getExpiresAt() == null ||
                    timestampSeconds > accessTokenJWT.getExpiresAt().getTime() / 1000) {
                throw new UserDataExpiredException(this.context.getString(R.string.login_required));
            }

        } catch (Exception e) {
            // Every failure inside the block reaches callers as UserNotLoggedInException,
            // including parse errors and the expiry exception above.
            throw new UserNotLoggedInException(this.context.getString(R.string.login_required));
        }
        return result;
    }

    public boolean setUserData(UserData userData) throws UserServiceNotExistsException, CryptoFailedException, EmptyParameterException {
        String service = this.getActiveUserService();
        String login = this.getActiveUserLogin();
        Gson convertGson = new Gson();
        String data = convertGson.toJson(userData);
        // The login is taken from the service value itself, so a missing or malformed service
        // throws before anything is written.
        return this.keychain.setGenericPasswordForOptions(service, login, data);
    }
}
