/*
 * Holds the process-wide SDK state in a lazily created singleton: the context, the client, the
 * secret key and the munchkinId, with static helpers acting on it. initializeSDK queues a task
 * that validates the arguments and compares the stored version code and credentials with the new
 * ones. It then calls applyInit either to fetch the full config or only to reset the client. The
 * session start and stop hooks run on TaskRunner and enqueue a ConfigSyncTask when no sync is
 * running. shouldSync, touchLastSync and applyConfig keep the last-sync time, the timeout and the
 * etag in stored preferences. getInstance must run first, because the static hooks return early
 * while instance is null.
 */
package com.dorderia;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorderia.core.DorderiaClient;
import com.dorderia.core.TaskRunner;
import com.dorderia.errors.MktoException;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import dorderia.device.DeviceInfo;
import dorderia.util.ServerRequest;
import dorderia.util.Utils;
import dorderia.push.PushRegistrar;

import org.json.JSONObject;

/**
 *  Dorderia is the entry point used in building applications for Dorderia Mobile.
 */
public final class Dorderia {

    public static final  String SDK_VERSION_CODE = "0.4.5";
    public static final  int SDK_VERSION_INT = 3;
    /**
     * Composed from SDK_VERSION_CODE, giving "DorderiaSDK 0.4.5", and used in the init log lines.
     */
    public static final String SDK_VERSION =  "DorderiaSDK " + SDK_VERSION_CODE;
    /**
     * Guards only the creation of instance in getInstance. The other methods synchronize on the
     * instance itself.
     */
    private final static Object LOCK = new Object();
    /**
     * Assigned only in getInstance. Every static entry point checks it for null and does nothing,
     * or returns null or false, until it is set.
     */
    private static Dorderia instance;
    /**
     * Fallback sync interval in seconds. shouldSync uses it when no mkto.syncTimeOut is stored,
     * and applyConfig stores it when the server config lacks syncTimeOut.
     */
    private static long syncTimeoutSeconds = 3600; // 1 hour
    /**
     * Shared by all callers. setNetworkTimeout stores any value without a range check.
     */
    private static int networkTimeoutMillis = 10000;
    /** Indicates that configuration is being synced. */
    volatile boolean syncing = false;
    /** Indicates that device is being registered as a test device. */
    volatile boolean testDeviceInProgress = false;
    /**
     * Context from the first non-null getInstance call. Later calls with another context do not
     * replace it.
     */
    Context context;

    /**
     * Set by applyInit, and reset to an empty string when a full init fails. isSDKInitalized
     * treats empty as uninitialized, and ConfigSyncTask builds its URL from it.
     */
    String secretKey;
    private DorderiaClient client = null;
    /**
     * Compared case-insensitively in checkInitArgs to detect a repeated initialization with the
     * same credentials.
     */
    private String munchkinId;
    private NotificationConfig.Icon notificationConfig = null;

    /**
     * Creates a singleton instance of Dorderia.
     * @param context the context from activity or service.
     */
    private Dorderia(Context context) {
        this.context = context;
        this.client = DorderiaClient.getInstance(context);
    }

    /**
     * Gets the instance of DorderiaSDK for the current user
     * @param context context object, preferably the app context.
     * @return Dorderia object
     */
    public static Dorderia getInstance(Context context) {
        // A null context returns whatever instance already exists, possibly null, and never
        // creates one.
        if(context == null){
            Utils.logError("Invalid or Null application context");
            return instance;
        }
        synchronized (LOCK) {
            // Only the first call with a non-null context constructs the instance. The return
            // below reads the field outside the lock.
            if (instance == null) {
                instance = new Dorderia(context);
            }
        }
        return instance;
    }

    /**
     * Used for internal checks
     * @return true is already initialized, else false
     */
    public static boolean isSDKInitalized() {
        // This becomes true only once applyInit has run on the queued task, so it stays false for
        // a while after initializeSDK returns.
        if (instance != null && !TextUtils.isEmpty(instance.secretKey)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the current network timeout.
     * @return the current timeout
     */
    public static int getNetworkTimeout() {
        return networkTimeoutMillis;
    }

    /**
     * Set the timeout for server request in millisecond.
     * @param timeoutMilliseconds the timeout in milliseconds
     */
    public static void setNetworkTimeout(final int timeoutMilliseconds) {
        // No validation is done, so zero or negative values are stored as given.
        networkTimeoutMillis = timeoutMilliseconds;
    }

    /**
     * Register this device as a test device.
     */
    static String registerTestDevice(String deviceName, String token) {
        // Returns null when the SDK is not initialized, when a registration is already running, or
        // when an exception is thrown. Otherwise it returns the server JSON text or an error
        // message from addTestDevice.
        String response = null;
        if (!isSDKInitalized()) {
            return response;
        }
        try {
            response = instance.addTestDevice(deviceName, token);
        } catch (Exception e) {
            Utils.logError("Error whiles starting app session");
        }
        return response;
    }

    /**
     * Used to confirm if push is registered.
     *
     * @return true of if push is active, else false.
     */
    public static boolean isPushRegistered() {
        // Push counts as registered only when a non-empty token is stored under mkto.push_token,
        // which DorderiaIntentService writes after a GCM registration.
        if (instance != null && instance.context != null && !TextUtils.isEmpty(
                Utils.getString(instance.context, "mkto.push_token"))) {
            Utils.logInfo("Dorderia push is active on this device.");
            return true;
        }
        return false;
    }

    /**
     * Stops the Dorderia session for the application. All operations are done in
     * background thread.
     *
     * @param activity your application's main activity
     */
    public static void onStop(Activity activity) {
        if (activity == null || instance == null || instance.context == null) {
            Utils.logError("Dorderia SDK not yet initialized");
            return;
        }
        // The runnable captures this local copy, so the work queued here always targets the
        // instance read at call time.
        final Dorderia instance = Dorderia.instance;
        try {
            synchronized (instance) {
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The session stop runs first on the TaskRunner thread. The sync is then
                        // queued with enqueue rather than execute.
                        instance.getClient(instance.context).stopSession();
                        // The unlocked read skips most duplicate tasks. A second task that still
                        // gets queued calls shouldSync, which the first task's touchLastSync makes
                        // false unless a sync is pending.
                        if (!instance.syncing) {
                            synchronized (instance) {
                                TaskRunner.enqueue(new ConfigSyncTask(instance));
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utils.logError("Error whiles stopping app session");
        }
    }

    /**
     * Start the session in background. All operations are done in background thread.
     *
     * @param activity your application's main activity
     */
    public static void onStart(Activity activity) {
        if (activity == null || instance == null || instance.context == null) {
            Utils.logError("Invalid activity or Dorderia is not initialized yet");
            return;
        }
        final Dorderia instance = Dorderia.instance;
        try {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    // Same order as onStop: the session starts first, then a config sync is queued
                    // if none is running.
                    instance.getClient(instance.context).startSession();
                    if (!instance.syncing) {
                        synchronized (instance) {
                            TaskRunner.enqueue(new ConfigSyncTask(instance));
                        }
                    }
                }
            });
        } catch (Exception e) {
            Utils.logError("Error whiles starting app session");
        }
    }

    /**
     * Reports an Dorderia's Action as name with metadata. Used for tracking custom user flows.
     *
     * @param reportAction name of the checkpoint
     * @param metaData its additional meta data
     */
    public static void reportAction(String reportAction, DorderiaActionMetaData metaData) {
        if (TextUtils.isEmpty(reportAction) || instance == null || instance.context == null) {
            Utils.logError("DorderiaSDK is not initialized or invalid checkpoint name");
            return;
        }
        // Unlike the session hooks, this calls the client on the caller's thread.
        instance.getClient(instance.context).reportAction(reportAction, metaData);
    }

    /**
     * Returns the Dorderia client.
     */
    final DorderiaClient getClient(Context context) {
        // The constructor always sets client, so the getInstance fallback runs only if
        // DorderiaClient returned null there.
        if (client != null) {
            return client;
        }
        return DorderiaClient.getInstance(context);
    }

    /**
     * Initializes the {@link Dorderia} SDK. This is the first call made while
     * using the SDK.
     *
     * @param munchkinId Dorderia Munchkin identifier of the user
     * @param appSecretKey the secret key required for authentication.
     */
    public final void initializeSDK(final String munchkinId, final String appSecretKey) {
        // The lock covers only the context check and the enqueue. Validation, preference reads and
        // any network call happen later on the queued task.
        synchronized (this) {
            if (context == null) {
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Utils.logInfo("Initializing DorderiaSDK " + SDK_VERSION_CODE);
                    // Rejects empty arguments, credentials equal to the current ones, a blocked
                    // version, a missing INTERNET permission, or an empty version code.
                    if (!checkInitArgs(Dorderia.this, Dorderia.this.context, appSecretKey, munchkinId)) {
                        return;
                    }
                    // get the previous information about installation
                    String secret = munchkinId + appSecretKey;
                    // The version code stored below is written only after a successful full init,
                    // so an empty prevVersion means no full init has ever succeeded.
                    String currentVersion = Utils.getVersionCode(Dorderia.this.context);
                    String prevVersion = Utils.getString(Dorderia.this.context, "version_code");
                    // Example: stored id "A" and stored key "B" give "AB", which is compared
                    // case-insensitively with the new munchkinId plus appSecretKey.
                    String credentials = Utils.getString(Dorderia.this.context, "mkto.munchkinid")
                            + Utils.getString(Dorderia.this.context, "mkto.secretkey");
                    // save munchkin id
                    Dorderia.this.munchkinId = munchkinId;
                    // The munchkin id is saved before the path is chosen, even if the fetch in
                    // applyInit later fails.
                    Utils.putString(Dorderia.this.context, "mkto.munchkinid", Dorderia.this.munchkinId);
                    // New install or credentials changed.
                    if (TextUtils.isEmpty(prevVersion) || !credentials.equalsIgnoreCase(secret)) {
                        // The old key is removed so that a failed fetch leaves no stale key
                        // stored. applyInit writes it back only after the fetch succeeds.
                        Utils.remove(Dorderia.this.context, "mkto.secretkey");
                        // remember the install date
                        Utils.putLong(Dorderia.this.context, "mkto_install_date", Utils.getCurrentTime());
                        // mark as fresh install
                        Utils.putBoolean(Dorderia.this.context, "mkto.newuser", true);
                        applyInit(Dorderia.this, true, currentVersion, appSecretKey);
                    } else if (!prevVersion.equalsIgnoreCase(currentVersion)) {
                        Utils.putBoolean(Dorderia.this.context, "mkto.newuser", false);
                        // grab the entire config
                        applyInit(Dorderia.this, true, currentVersion, appSecretKey);
                    } else {
                        // Same credentials and same version: applyInit with false sets the key in
                        // memory and resets the client, without fetching.
                        Utils.putBoolean(Dorderia.this.context, "mkto.newuser", false);
                        // fetch the small set of required startup config
                        applyInit(Dorderia.this, false, currentVersion, appSecretKey);
                    }
                }
            };
            TaskRunner.enqueue(runnable);
        }
    }

    /**
     * Sets the notification icon configuration.
     *
     * @param config the notification configuration.
     */
    public final void setNotificationConfig(NotificationConfig.Icon config) {
        // A null config is ignored, and the previous configuration stays in place.
        if (config == null) {
            Utils.logError("Invalid configuration");
            return;
        }
        notificationConfig = config;
    }

    /**
     * Get notification icon configuration.
     * @return the notification configuration, or null if none was set
     */
    public final NotificationConfig.Icon getNotificationConfig() {
        return notificationConfig;
    }

    /**
     * Build first init url.
     *
     * @param secret your app key
     */
    static String buildInitUrl(String secret) {
        // Returns null for a null or empty secret. Otherwise it builds a path rather than a full
        // URL; for example, "k1" gives "/delivery/init/get/k1/".
        if (TextUtils.isEmpty(secret)) {
            return null;
        }
        return String.format("/delivery/init/get/%s/", secret);
    }

    /**
     * Used for checking if an app launch or API call requires config sync with server.
     */
    final boolean shouldSync() {
        synchronized (this) {
            // A pending sync reported by Utils wins over any timing check.
            if (Utils.isSyncPending(context)) {
                return true;
            }
            long lastSync = Utils.getLong(context, "mkto.lastSync", 0);
            // Zero means no sync time was ever stored, so the first check always syncs.
            if (lastSync == 0) {
                return true;
            }
            // Example: 7,200,000 ms since the last sync converts to 7200 s, which exceeds the
            // default 3600, so a sync is due. A gap exactly equal to the timeout does not trigger
            // one.
            long ms = Utils.getCurrentTime() - lastSync;
            long elapsed = TimeUnit.SECONDS.convert(ms, TimeUnit.MILLISECONDS);
            // The timeout is read from the value applyConfig stored from the server, defaulting to
            // syncTimeoutSeconds.
            long syncTimout = Utils.getLong(context, "mkto.syncTimeOut",
                    syncTimeoutSeconds);
            return elapsed > syncTimout;
        }
    }

    /**
     * Registers this device as a test device with the given name.
     */
    private String addTestDevice(String devicename, String token) {
        // Checked before taking the lock, so a concurrent caller gets null right away instead of
        // waiting. The flag is cleared in the finally block.
        if (testDeviceInProgress) {
            return null;
        }
        synchronized (this) {
            try {
                testDeviceInProgress = true;
                String pushToken = null;
                if(instance != null && instance.context != null){
                    pushToken = Utils.getString(instance.context, "mkto.push_token");
                }
                String url = buildTestDeviceUrl(devicename, pushToken, token);
                Utils.logDebug();
                // The response is applied through applyConfig, just like an init response.
                JSONObject json = ServerRequest.fetch(url, context);
                applyConfig(context, json);
                // remember preference
                Utils.putString(context, "mkto.devicename", devicename);
                // Written after applyConfig, so it overrides any test_device value that
                // applyConfig stored from this response.
                Utils.putBoolean(context, "mkto.testDevice", true);
                return json.toString();
            } catch (MktoException e) {
                Utils.logError("Failed to update configuration " + e.getMessage());
                // Returns the message text rather than null. DorderiaActivity cannot parse it as
                // JSON and shows its error alert.
                return e.getMessage();
            } finally {
                Utils.logDebug();
                testDeviceInProgress = false;
            }
        }
    }

    /**
     * Build a new test device url
     */
    private static String buildTestDeviceUrl(String deviceName, String pushToken, String token)
            throws MktoException {
        // Reads instance directly, so it depends on the caller having checked that instance is
        // initialized.
        String deviceType = DeviceInfo.getDeviceType(instance.context.getResources().getConfiguration());
        try {
            // The push_token parameter is added only when push is registered and a token was read.
            // Each value is form-encoded; for example, "My Phone" becomes "My+Phone".
            if (isPushRegistered() && pushToken != null) {
                return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s&push_token=%s",
                        URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(token, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"),
                        URLEncoder.encode(pushToken, "UTF-8"));

            } else {
                return String.format("/api/v1/test_device?name=%s&token=%s&device_type=%s",
                        URLEncoder.encode(deviceName, "UTF-8"),
                        URLEncoder.encode(token, "UTF-8"),
                        URLEncoder.encode(deviceType, "UTF-8"));
            }
        } catch (Exception e) {
            // Any failure while encoding, including a null argument, is turned into an
            // MktoException for addTestDevice to report.
            Utils.logError("Unable to encode url");
            throw new MktoException("Error while encoding the test devices url");
        }
    }

    /**
     * Apply a settings json payload received from server.
     */
    synchronized JSONObject applyConfig(Context context, JSONObject json) {
        // Synchronized on the instance, like the other config writers. It returns the response
        // sub-object, which the callers shown here ignore.
        if (json == null) {
            return null;
        }
        try {
            // The whole payload is stored before its individual fields are read.
            Utils.saveConfig(context, json);
            // use them
            JSONObject config = json.optJSONObject("config");
            if (config != null) {
                // use user specified sync timeout
                Utils.putLong(context, "mkto.syncTimeOut",
                        config.optLong("syncTimeOut",
                                syncTimeoutSeconds));
                // test device mode
                Utils.putBoolean(context, "mkto.testDevice",
                        config.optBoolean("test_device"));
            }
            // save etag
            if (json.has("etag")) {
                // Stored only when the key is present; otherwise the previous etag is kept.
                Utils.putString(this.context, "initETag",
                        json.optString("etag"));
            }
            return json.optJSONObject("response");
        } catch (Exception e) {
            // ignore
        }
        // Any exception while saving ends up here and returns null, the same as a null input.
        return null;
    }

    /**
     * Enables GCM Dorderia Push for your app.
     *
     * @param projectId the GCM project id.
     */
    public final void initializeDorderiaPush(String projectId) {
        if (context == null) {
            Utils.logError("Failed to initialize Dorderia push.");
            return;
        }
        if (TextUtils.isEmpty(projectId)) {
            Utils.logError("Invalid projectId");
            return;
        }
        // Nothing is registered when PushRegistrar reports that push is unavailable on this
        // device.
        if (!PushRegistrar.isAvailable(context)) {
            return;
        }
        // if push is already registered, return
        if (isPushRegistered()) {
            return;
        }
        // The token arrives later as a REGISTRATION intent handled by DorderiaIntentService, which
        // stores it under mkto.push_token.
        PushRegistrar.register(context, projectId);
    }

    /**
     * Associates a lead with this device. You can check the {@link DorderiaLead} fields
     * which could be identified.
     *
     * @param lead the user details which needs to be associated.
     */
    public final void associateLead(final DorderiaLead lead) {
        if (lead == null || context == null) {
            return;
        }
        // Runs on the TaskRunner so that associating the lead stays off the caller's thread.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                getClient(context).associateLead(lead);
            }
        });
    }

    /**
     * Validate initialization arguments.
     */
    private static boolean checkInitArgs(Dorderia instance, Context context, String appSecretKey,
                                         String munchkinId) {
        if (TextUtils.isEmpty(appSecretKey) || TextUtils.isEmpty(munchkinId)) {
            Utils.logError("Invalid appSecretKey or munchkinId, failed to initialize.");
            return false;
        }
        // Only identical credentials, ignoring case, are rejected, so initializing again with a
        // different key or id proceeds.
        if (appSecretKey.equalsIgnoreCase(instance.secretKey)
                && munchkinId.equalsIgnoreCase(instance.munchkinId)) {
            Utils.logWarning("Already initialized.");
            return false;
        }
        String versionCode = Utils.getVersionCode(context);
        // The version code is read first because both the blocked check and the empty check below
        // use it.
        if (Utils.isVersionBlocked(context, versionCode)) {
            Utils.logError("Current version is blocked. Please contact support.");
            return false;
        }
        if (!Utils.hasPermission(context, "android.permission.INTERNET")) {
            Utils.logError("Please add android.permission.INTERNET"
                    + " in manifest file, failed to initialize DorderiaSDK.");
            return false;
        }
        if (TextUtils.isEmpty(versionCode)) {
            Utils.logError("Invalid versionCode, failed to initialize DorderiaSDK.");
            return false;
        }
        return true;
    }

    /**
     * Performs init call based on parameters
     *
     * @param firstInit true to fetch the configuration from the server, false otherwise.
     */
    private static void applyInit(Dorderia instance, boolean firstInit, String versionCode, String secret) {
        if (instance.context == null) {
            return;
        }
        // Holds the instance lock, which touchLastSync, shouldSync, applyConfig and addTestDevice
        // also use, so a config sync cannot interleave with init.
        synchronized (instance) {
            if (firstInit) {
                try {
                    // The fetch comes first: if it throws, no key is saved, version_code stays
                    // unwritten and the next launch takes the full path again.
                    JSONObject json = ServerRequest.fetch(buildInitUrl(secret), instance.context);
                    // save the key
                    instance.secretKey = secret;
                    Utils.putString(instance.context, "mkto.secretkey", instance.secretKey);
                    // The client is reset before the new config is applied and before
                    // onInitialized is called.
                    instance.getClient(instance.context).reset();
                    // apply config
                    instance.applyConfig(instance.context, json);
                    // mark sync time
                    Utils.putLong(instance.context, "mkto.lastSync", Utils.getCurrentTime());
                    Utils.putString(instance.context, "version_code", versionCode);
                    Utils.logInfo("Initialized " + Dorderia.SDK_VERSION + " successfully");
                    instance.getClient(instance.context).onInitialized(true);
                } catch (MktoException e) {
                    // An empty key makes isSDKInitalized false, and it makes buildInitUrl return
                    // null for later syncs.
                    instance.secretKey = "";
                    Utils.logError("failed to initialize " + Dorderia.SDK_VERSION + " "
                            + e.getMessage());
                } catch (Exception e) {
                    instance.secretKey = "";
                    Utils.logError("failed to initialize " + Dorderia.SDK_VERSION + " "
                            + e.getMessage());
                }
            } else {
                // No-fetch path: the key is trusted because the stored credentials and version
                // match, so only the client is reset.
                instance.secretKey = secret;
                Utils.logInfo("initialized " + Dorderia.SDK_VERSION + " successfully");
                instance.getClient(instance.context).reset();
                instance.getClient(instance.context).onInitialized(false);
            }
        }
    }

    /**
     * Used to update the last sync time.
     */
    static void touchLastSync(Dorderia instance) {
        // Uses the same lock as shouldSync and applyInit, so the write does not interleave with
        // their reads.
        synchronized (instance) {
            if (instance.context != null) {
                Utils.putLong(instance.context, "mkto.lastSync", Utils.getCurrentTime());
            }
        }
    }
}
