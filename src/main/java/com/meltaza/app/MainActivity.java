package com.meltaza.app;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen; the widget opens it on a tap.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
