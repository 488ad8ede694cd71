/*
 * Holds the app-wide Application subclass, which adds no behaviour of its own.
 */
package com.selvara.datumwebview;

import android.app.Application;

public class DatumCompanionWebViewApplication extends Application {
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
