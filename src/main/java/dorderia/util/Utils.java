/*
 * Wraps one private SharedPreferences file for the SDK's stored strings, longs and flags. It logs
 * everything under one tag and reads app and device facts from the package manager and Build.
 * Every write uses commit, so it finishes before the call returns. The server config is stored as
 * a JSON string: while it is absent a sync is pending, and isVersionBlocked parses it anew on each
 * call.
 */
package dorderia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's settings, kept in the app's SharedPreferences, and its log.
 */
public final class Utils {
    private static final String TAG = "Dorderia";
    private static final String PREFS = "mkto.prefs";
    private static final String CONFIG = "mkto.config";

    private Utils() {
    }

    /**
     * Looked up on each call; every helper reads and writes this same file by name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously; its boolean result is ignored here and in the other
        // setters.
        prefs(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the class, method and line it is called from.
     */
    public static void logDebug() {
        // Index 0 is this method itself, so index 1 is the line that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return the app's version code, or null when the package can't be read.
     */
    public static String getVersionCode(Context context) {
        try {
            // The version code becomes a decimal string, e.g. 12 becomes "12", which
            // isVersionBlocked then compares as text.
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return true when the app's manifest holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Asks the package manager about this app's own package; InitTest turns it off by emptying
        // the requested permissions.
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stores the config json received from the server.
     */
    public static void saveConfig(Context context, JSONObject json) {
        // Overwrites any earlier config, and from then on isSyncPending returns false.
        putString(context, CONFIG, json.toString());
    }

    /**
     * @return true while no server config has been stored.
     */
    public static boolean isSyncPending(Context context) {
        return getString(context, CONFIG) == null;
    }

    /**
     * @return true when the stored config lists the version code as blocked.
     */
    public static boolean isVersionBlocked(Context context, String versionCode) {
        try {
            // Expects {"config":{"blocked_versions":[...]}}. No stored config or a missing key
            // ends in the catch, and the method returns false.
            JSONArray blocked = new JSONObject(getString(context, CONFIG))
                    .getJSONObject("config").getJSONArray("blocked_versions");
            for (int i = 0; i < blocked.length(); i++) {
                // Exact string match, so "12" does not match "12.0".
                if (blocked.getString(i).equals(versionCode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no config stored, or it blocks no version
        }
        return false;
    }

    /**
     * @return the device's maker and model.
     */
    public static String getDefaultDeviceName() {
        // The maker and model joined by one space; DorderiaActivityTest expects this as the
        // default test-device name.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
