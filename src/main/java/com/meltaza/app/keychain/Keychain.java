/*
 * Stores and reads one username/password pair per service name in encrypted form. PrefsStorage
 * persists the ciphertext together with the name of the cipher storage that produced it. Two
 * cipher storages are registered by name, and each read or write uses the one with the highest
 * minimum API level the device supports. When a stored entry was written by a different storage, a
 * read decrypts it with that storage, re-encrypts it with the current one, saves it and removes
 * the old key, so the entry migrates on first access.
 */
package com.meltaza.app.keychain;

import android.content.Context;
import android.os.Build;

import com.oblador.keychain.SecurityLevel;
import com.oblador.keychain.cipherStorage.CipherStorage;
import com.oblador.keychain.cipherStorage.CipherStorageKeystoreAESCBC;
import com.oblador.keychain.exceptions.CryptoFailedException;
import com.oblador.keychain.exceptions.EmptyParameterException;
import com.oblador.keychain.exceptions.KeyStoreAccessException;

import java.util.HashMap;
import java.util.Map;

public class Keychain {
  public static final String EMPTY_STRING = "";
  private final PrefsStorage prefsStorage;
  /**
   * The map is keyed by getCipherStorageName(), so a second storage with the same name would
   * replace the first.
   */
  private final Map<String, CipherStorage> cipherStorageMap = new HashMap<String, CipherStorage>();

  public Keychain(Context context) {
    this.prefsStorage = new PrefsStorage(context);

    this.addCipherStorageToMap(new CipherStorageFacebookConceal(context));

    this.addCipherStorageToMap(new CipherStorageKeystoreAESCBC());
  }

  private void addCipherStorageToMap(
          final CipherStorage cipherStorage) {
    this.cipherStorageMap.put(cipherStorage.getCipherStorageName(),
            cipherStorage);
  }

  // Picks the supported storage with the highest minimum API level
  private CipherStorage getCipherStorageForCurrentAPILevel() throws CryptoFailedException {
    final int deviceAPILevel = Build.VERSION.SDK_INT;
    CipherStorage result = null;
    int resultMinAPILevel = -1;

    for (CipherStorage cipherStorage : this.cipherStorageMap.values()) {
      final int storageMinAPI = cipherStorage.getMinSupportedApiLevel();
      final boolean isStorageSupported = storageMinAPI <= deviceAPILevel;
      // The strict comparison keeps whichever storage the map yields first on a tie. For example,
      // with storages needing 16 and 23, a device on 23 picks the 23 one, while a device on 21 can
      // use only the 16 one.
      final boolean isStorageMinAPILevelIsBetter = result == null || storageMinAPI > resultMinAPILevel;

      if (isStorageSupported && isStorageMinAPILevelIsBetter) {
        result = cipherStorage;
        resultMinAPILevel = storageMinAPI;
      }
    }

    // This is reached only when every registered storage needs a newer API than the device has.
    if (result == null) {
      throw new CryptoFailedException("Unsupported Android SDK " + Build.VERSION.SDK_INT);
    }

    return result;
  }

  public CipherStorage.DecryptionResult getGenericPasswordForOptions(final String serviceParam)
          throws CryptoFailedException, KeyStoreAccessException {
    final String service = getDefaultServiceIfNull(serviceParam);
    final CipherStorage cipherStorage = this.getCipherStorageForCurrentAPILevel();
    final PrefsStorage.ResultSet resultSet = this.prefsStorage.getEncryptedEntry(service);

    // When no entry is stored for this service, the method returns null rather than throwing.
    if (resultSet == null) {
      return null;
    }

    if (resultSet.cipherStorageName.equals(cipherStorage.getCipherStorageName())) {
      // Everything is ready to decrypt
      return cipherStorage.decrypt(service, resultSet.usernameBytes, resultSet.passwordBytes);
    } else {
      // Look up the storage the entry was saved with
      final CipherStorage fromStorage = getCipherStorageByName(resultSet.cipherStorageName);

      // Decrypt data
      final CipherStorage.DecryptionResult decryptionResult =
              fromStorage.decrypt(service, resultSet.usernameBytes, resultSet.passwordBytes);

      // Saving under the current storage means later reads of this service take the direct branch
      // above.
      final CipherStorage.EncryptionResult encryptionResult = cipherStorage.encrypt(
              service, decryptionResult.username, decryptionResult.password, SecurityLevel.ANY
      );

      // Store encrypted data with current cipher storage
      this.prefsStorage.storeEncryptedEntry(service, encryptionResult);
      // Clean up
      fromStorage.removeKey(service);

      return decryptionResult;
    }
  }

  public boolean setGenericPasswordForOptions(final String serviceParam,
                                         final String username,
                                         final String password)
          throws CryptoFailedException, EmptyParameterException {
    // Null or empty credentials are rejected before any storage is chosen, so nothing is written.
    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
      throw new EmptyParameterException("you passed empty or null username/password");
    }

    final String service = getDefaultServiceIfNull(serviceParam);
    final CipherStorage cipherStorage = this.getCipherStorageForCurrentAPILevel();
    final CipherStorage.EncryptionResult result =
            cipherStorage.encrypt(service, username, password, SecurityLevel.ANY);

    this.prefsStorage.storeEncryptedEntry(service, result);
    // The method returns only true, and failures surface as exceptions from encrypt instead.
    return true;
  }

  private CipherStorage getCipherStorageByName(final String cipherStorageName) {
    return this.cipherStorageMap.get(cipherStorageName);
  }

  private String getDefaultServiceIfNull(final String service) {
    // Null is replaced by EMPTY_STRING, so a null service and EMPTY_STRING address the same stored
    // entry.
    if (service == null) {
      return EMPTY_STRING;
    }

    return service;
  }
}
