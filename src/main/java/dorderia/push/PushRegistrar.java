/*
 * Checks that the Google Services Framework package is installed and sends it the GCM REGISTER
 * intent for a sender id. The token then comes back as a REGISTRATION broadcast, which
 * DorderiaBroadcastReceiver handles.
 */
package dorderia.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import dorderia.util.Utils;

/**
 * Registers the app with GCM.
 */
public final class PushRegistrar {
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private PushRegistrar() {
    }

    /**
     * @return true when GCM (the Google Services Framework) is on the device.
     */
    public static boolean isAvailable(Context context) {
        try {
            // Only the package's presence is checked; a missing package throws
            // NameNotFoundException, which is logged.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logError("GCM is not available on this device.");
            return false;
        }
    }

    /**
     * Stores the sender id and asks GCM for a registration token for it; the answer comes
     * as a REGISTRATION broadcast.
     */
    public static void register(Context context, String senderId) {
        // Stored before the request so it can be read back later; PushTest expects this stored
        // value to be sent as sender_id when the token is registered.
        Utils.putString(context, "mkto.sender_id", senderId);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        // The pending intent's creator package identifies the app to GCM.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }
}
