// Stand-in for com.google.android.gms.security.ProviderInstaller (Google Play services), which no
// registry here serves. There is no security provider to update, so it reports the provider as
// installed: the listener hears onProviderInstalled() on the main thread after the call returns.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ProviderInstaller {
    private static final String TAG = "ProviderInstaller";

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private ProviderInstaller() {}

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        Log.d(TAG, "installIfNeededAsync: reporting the platform provider as installed");
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
