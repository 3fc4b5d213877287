/*
 * Forwards GCM broadcasts to DorderiaIntentService and holds a partial wake lock so the CPU stays
 * up until the service calls completeWakefulIntent. Each forwarded intent carries an id, and its
 * lock is kept in a shared static map under that id. Both methods read and change that map and the
 * id counter only while holding the map's monitor.
 */
package com.dorderia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM's REGISTRATION and RECEIVE broadcasts and hands each to
 * {@link DorderiaIntentService}, holding a partial wake lock until the service is done.
 */
public class DorderiaBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "mkto.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> WAKE_LOCKS = new SparseArray<PowerManager.WakeLock>();
    /**
     * Starts at 1, so an intent without the extra reads as 0 and matches no lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setClass(context, DorderiaIntentService.class);
        synchronized (WAKE_LOCKS) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            // If the service can't be started, no lock is taken, so there is nothing left to
            // release.
            if (context.startService(service) == null) {
                return;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorderia:push");
            // The lock is not reference counted, so one release frees it. The 60 second timeout
            // frees it anyway if the service never completes.
            lock.setReferenceCounted(false);
            lock.acquire(60 * 1000);
            WAKE_LOCKS.put(id, lock);
        }
    }

    /**
     * Releases the wake lock taken for an intent that {@link #onReceive} handed on.
     */
    public static void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (WAKE_LOCKS) {
            PowerManager.WakeLock lock = WAKE_LOCKS.get(id);
            if (lock != null) {
                lock.release();
                WAKE_LOCKS.remove(id);
            }
        }
    }
}
