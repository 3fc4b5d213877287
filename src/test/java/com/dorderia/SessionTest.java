package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import dorderia.util.Utils;

public class SessionTest extends ServerTestCase {

    @Test
    public void sessionStartAndStopReachTheServer() throws Exception {
        initialize();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Dorderia.onStart(activity);
        Map<String, String> start = awaitRecord("/api/v1/session/start");
        assertEquals("123-ABC-456", start.get("munchkin_id"));
        assertEquals("app-secret", start.get("secret"));
        Dorderia.onStop(activity);
        assertEquals(start.get("device_id"), awaitRecord("/api/v1/session/stop").get("device_id"));
    }

    @Test
    public void sessionSyncsTheConfigOnceItIsDue() throws Exception {
        Dorderia dorderia = initialize();
        assertFalse(dorderia.shouldSync());
        String firstETag = Utils.getString(context, "initETag");

        server.syncTimeOut = 120;
        server.testDevice = true;
        Utils.putLong(context, "mkto.lastSync", Utils.getCurrentTime() - 7200L * 1000L);
        assertTrue(dorderia.shouldSync());
        Dorderia.onStart(Robolectric.buildActivity(Activity.class).get());
        await(() -> recorded("/delivery/init/get/app-secret/").size() == 2);
        drain();
        assertEquals(120, Utils.getLong(context, "mkto.syncTimeOut", 0));
        assertTrue(context.getSharedPreferences("mkto.prefs", 0).getBoolean("mkto.testDevice", false));
        assertNotEquals(firstETag, Utils.getString(context, "initETag"));
    }
}
