/*
 * Launcher activity that keeps all of DocumentImage's behaviour and only adds crash-report
 * collection before the inherited startup runs.
 */
package com.evberel.client;

import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evberel.ui.DocumentImage;

public class SIGNificant4AndroidActivity extends DocumentImage {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable Crashlytics collection right away
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Collection is switched on before super.onCreate so that crashes during the inherited
        // setup are reported too.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
