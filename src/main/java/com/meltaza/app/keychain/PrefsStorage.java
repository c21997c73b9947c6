package com.meltaza.app.keychain;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * react-native-keychain's own storage, so the widget reads the entries that the JavaScript side
 * writes through that library.
 */
public class PrefsStorage extends com.oblador.keychain.PrefsStorage {
  public PrefsStorage(Context context) {
    super(new ReactApplicationContext(context));
  }
}
