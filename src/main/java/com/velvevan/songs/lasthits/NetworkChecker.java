package com.velvevan.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether through Wi-Fi. Its callers hold no context, so
 * it asks the process's application for the connectivity service.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    private static NetworkInfo getActiveNetwork() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

            return manager.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return (info != null && info.isConnected());
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
