/*
 * Checks SDK initialization against the test server. Init is expected to fetch the config for the
 * secret and store the secret, config and sync time-out. An empty key, a missing permission or a
 * blocked version must leave the SDK uninitialized, and requests must give up within the network
 * timeout.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import dorderia.util.Utils;

public class InitTest extends ServerTestCase {

    @Test
    public void initializeStoresSecretAndServerConfig() throws Exception {
        // The server's answer will carry this sync time-out, which is expected back in the stored
        // settings.
        server.syncTimeOut = 60;
        initialize();
        assertTrue(Dorderia.isSDKInitalized());
        assertEquals("/delivery/init/get/app-secret/", server.records.get(0).get("path"));
        assertEquals("app-secret", Utils.getString(context, "mkto.secretkey"));
        assertEquals(60, Utils.getLong(context, "mkto.syncTimeOut", 0));
        assertFalse(Utils.isSyncPending(context));

        // the same secret under another munchkin id: the config is fetched anew
        restartApp();
        Dorderia.getInstance(context).initializeSDK("999-XYZ-000", "app-secret");
        drain();
        assertEquals(2, recorded("/delivery/init/get/app-secret/").size());
    }

    @Test
    public void initializeRefusesEmptyKeyMissingPermissionAndBlockedVersion() throws Exception {
        Dorderia dorderia = Dorderia.getInstance(context);
        dorderia.initializeSDK("123-ABC-456", "");
        drain();
        assertFalse(Dorderia.isSDKInitalized());
        // An empty key fails before any request is made.
        assertTrue(server.records.isEmpty());

        PackageInfo app = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        String[] permissions = app.requestedPermissions;
        // With no permissions requested, init must fail; the list is put back for the rest of the
        // test.
        app.requestedPermissions = new String[0];
        dorderia.initializeSDK("123-ABC-456", "app-secret");
        drain();
        assertFalse(Dorderia.isSDKInitalized());
        app.requestedPermissions = permissions;

        // the server blocks this version: the next start of the app refuses to initialize
        server.blockedVersions.add(Utils.getVersionCode(context));
        initialize();
        // The block is only learnt during this init, so this init still succeeds.
        assertTrue(Dorderia.isSDKInitalized());
        restartApp();
        initialize();
        assertFalse(Dorderia.isSDKInitalized());
        assertTrue(ShadowLog.getLogsForTag("Dorderia").stream()
                .anyMatch(log -> log.msg.contains("version is blocked")));
    }

    @Test
    public void requestsUseTheNetworkTimeout() throws Exception {
        // A socket that never accepts or answers, so the request can only end by its read timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("dorderia.server", "http://127.0.0.1:" + silent.getLocalPort());
            Dorderia.setNetworkTimeout(300);
            long start = System.currentTimeMillis();
            initialize();
            assertFalse(Dorderia.isSDKInitalized());
            // With 300 ms timeouts, init ends well under 5 seconds even across several requests.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}
