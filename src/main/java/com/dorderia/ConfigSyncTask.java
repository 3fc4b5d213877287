/*
 * Runnable that refreshes the SDK configuration from the init endpoint when the shared Dorderia
 * instance reports that a sync is due. The session start and stop hooks enqueue it, and it holds
 * the instance's syncing flag for the whole run.
 */
package com.dorderia;

import com.dorderia.errors.MktoException;

import dorderia.util.ServerRequest;
import dorderia.util.Utils;

import org.json.JSONObject;

/**
 * This task is responsible for checking whether  dorderia SDK needs to sync config and,
 * if it needs to, making the call.
 */
final class ConfigSyncTask implements Runnable {
    final Dorderia dorderia;

    ConfigSyncTask(Dorderia dorderia){
        this.dorderia = dorderia;
    }

    @Override
    public void run() {
        // Set before the check so that the session hooks, which test syncing, skip enqueuing
        // another task while this one is deciding.
        dorderia.syncing = true;
        if (!dorderia.shouldSync()) {
            dorderia.syncing = false;
            return;
        }
        // The sync time is stamped before the fetch, so a failed fetch still waits out the timeout
        // unless Utils reports a pending sync.
        Dorderia.touchLastSync(dorderia);
        try {
            Utils.logDebug();
            String url = Dorderia.buildInitUrl(dorderia.secretKey);
            JSONObject json = ServerRequest.fetch(url, dorderia.context);
            dorderia.applyConfig(dorderia.context, json);
        } catch (MktoException e) {
            Utils.logError("Failed to update configuration " + e.getMessage());
        } finally {
            Utils.logDebug();
            dorderia.syncing = false;
        }
    }
}
