/*
 * Exercises push under Robolectric. Enabling push sends GCM's REGISTER intent, REGISTRATION
 * broadcasts register and unregister the token with the server, and RECEIVE broadcasts show a
 * notification and report the campaign. Each broadcast goes through DorderiaBroadcastReceiver; the
 * test builds and runs the service it starts by hand and then checks that the wake lock was let
 * go.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import dorderia.util.Utils;

public class PushTest extends ServerTestCase {

    /** Sends GCM's broadcast and runs the service that the receiver hands it to. */
    private void deliver(Intent broadcast) {
        context.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver copies the broadcast into an intent for DorderiaIntentService; the test
        // takes that intent here and runs it synchronously.
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(DorderiaIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DorderiaIntentService.class, service).create().handleIntent();
        // Expects the lock the receiver took to be released once the service has handled the
        // intent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private Notification receive(String vs) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("vs", vs));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, or null when none was posted.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void enablingPushSendsGcmRegisterForTheSender() {
        Dorderia dorderia = Dorderia.getInstance(context);
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(context.getPackageManager()).installPackage(gsf);
        // An empty sender id must start no service.
        dorderia.initializeDorderiaPush("");
        assertNull(shadowOf((Application) context).peekNextStartedService());

        dorderia.initializeDorderiaPush("123");
        Intent register = shadowOf((Application) context).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("123", register.getStringExtra("sender"));
        assertEquals("123", Utils.getString(context, "mkto.sender_id"));
    }

    @Test
    public void tokenIsRegisteredAndUnregisteredAtBothEnds() throws Exception {
        initialize();
        // This stored sender id is what the register report is expected to send as sender_id.
        Utils.putString(context, "mkto.sender_id", "123");
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-1"));
        Map<String, String> record = awaitRecord("/api/v1/push/register");
        assertEquals("tok-1", record.get("token"));
        assertEquals("123", record.get("sender_id"));
        assertTrue(Dorderia.isPushRegistered());

        // A REGISTRATION carrying an unregistered extra instead of a registration id is expected
        // to drop the token.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
        awaitRecord("/api/v1/push/unregister");
        assertFalse(Dorderia.isPushRegistered());
    }

    @Test
    public void pushShowsNotificationAndReportsItReceived() throws Exception {
        initialize();
        // A push without a cid is expected to show nothing.
        assertNull(receive("{\"title\":\"Hi\",\"message\":\"Sale\"}"));

        Notification notification = receive(
                "{\"cid\":7,\"title\":\"Hi\",\"message\":\"Sale\",\"action\":\"www.example.com\"}");
        assertEquals("Hi", shadowOf(notification).getContentTitle());
        assertEquals("Sale", shadowOf(notification).getContentText());
        // The tap intent opens DorderiaActivity with the campaign id and action as extras, the
        // same extras DorderiaActivityTest feeds in.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DorderiaActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(7, tap.getLongExtra("mkto.campaignId", 0));
        assertEquals("www.example.com", tap.getStringExtra("mkto.primary"));
        assertEquals("7", awaitRecord("/api/v1/campaign/received").get("campaign_id"));
    }

    @Test
    public void configuredIconWithBitmapOnlyKeepsTheAppIcon() throws Exception {
        Dorderia dorderia = initialize();
        NotificationConfig.Icon icon = new NotificationConfig.Icon();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.setBitmap(bitmap);
        dorderia.setNotificationConfig(icon);
        // Setting null must not replace the icon set just before.
        dorderia.setNotificationConfig(null);
        assertSame(icon, dorderia.getNotificationConfig());

        Notification notification = receive("{\"cid\":8,\"title\":\"Hi\",\"message\":\"Sale\"}");
        // With only a bitmap set, the small icon keeps a resource id and the bitmap becomes the
        // large icon.
        assertEquals(17301651, notification.getSmallIcon().getResId());
        assertTrue(notification.getLargeIcon() != null);
    }
}
