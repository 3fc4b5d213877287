package com.dorderia;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorderia.core.DorderiaClient;
import com.dorderia.core.TaskRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DorderiaServer;

/**
 * Runs each test against a fresh server stand-in, with the SDK's singletons dropped as when
 * an app starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected DorderiaServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new DorderiaServer(0);
        System.setProperty("dorderia.server", "http://127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        restartApp();
    }

    @After
    public void stopServer() {
        server.stop();
        Dorderia.setNetworkTimeout(10000);
    }

    /** Drops the SDK's singletons, as a new start of the app does; the stored settings stay. */
    protected static void restartApp() throws Exception {
        for (Class<?> type : new Class<?>[] {Dorderia.class, DorderiaClient.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Initializes the SDK against the stand-in and waits until that is done. */
    protected Dorderia initialize() throws InterruptedException {
        Dorderia dorderia = Dorderia.getInstance(context);
        dorderia.initializeSDK("123-ABC-456", "app-secret");
        drain();
        return dorderia;
    }

    /** Waits until the tasks enqueued so far have run. */
    protected static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskRunner.enqueue(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The requests the stand-in recorded for the path. */
    protected List<Map<String, String>> recorded(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (server.records) {
            for (Map<String, String> record : server.records) {
                if (record.get("path").equals(path)) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    /** Waits for the stand-in to record the path once, and returns that record. */
    protected Map<String, String> awaitRecord(String path) throws InterruptedException {
        await(() -> !recorded(path).isEmpty());
        return recorded(path).get(0);
    }
}
