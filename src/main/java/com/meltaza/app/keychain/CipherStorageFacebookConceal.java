package com.meltaza.app.keychain;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * react-native-keychain's Conceal storage, for entries that the JavaScript side wrote with it.
 */
public class CipherStorageFacebookConceal extends com.oblador.keychain.cipherStorage.CipherStorageFacebookConceal {
  public CipherStorageFacebookConceal(Context context) {
    super(new ReactApplicationContext(context));
  }
}
