/*
 * Builds each report as a query path with the device id and the report's own parameters. It then
 * either posts the report or, while Dorderia says the SDK is not initialized, keeps it in a list
 * that onInitialized drains in order. Posting adds the munchkin id and secret, read lazily from
 * Utils' stored settings, and enqueues the request on TaskRunner's single thread, so requests go
 * out in the order they were posted. The device id is made once and stored. send, reset and
 * onInitialized share one monitor, which also guards the held list and the cached credentials.
 */
package com.dorderia.core;

import android.content.Context;
import android.net.Uri;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;
import com.dorderia.DorderiaLead;
import com.dorderia.errors.MktoException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dorderia.util.ServerRequest;
import dorderia.util.Utils;

/**
 * Sends the SDK's reports to the Dorderia server, off the caller's thread, identified by the
 * stored munchkin id and secret key. Reports made before the SDK is initialized are held and
 * sent once it is.
 */
public final class DorderiaClient {
    private static DorderiaClient instance;
    private final Context context;
    /**
     * Queries built before init, still without credentials; they get them only when they are
     * posted.
     */
    private final List<String> held = new ArrayList<String>();
    private String munchkinId;
    private String secretKey;

    private DorderiaClient(Context context) {
        this.context = context;
    }

    public static synchronized DorderiaClient getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so an activity passed in is not held by the
            // singleton.
            instance = new DorderiaClient(context.getApplicationContext());
        }
        return instance;
    }

    public void startSession() {
        send("session/start");
    }

    public void stopSession() {
        send("session/stop");
    }

    /**
     * Reports an action, with its metadata unless that is null.
     */
    public void reportAction(String name, DorderiaActionMetaData metaData) {
        if (metaData == null) {
            send("action", "name", name);
        } else {
            send("action", "name", name, "type", metaData.getActionType(),
                    "details", metaData.getActionDetails(),
                    "metric", toString(metaData.getActionMetric()),
                    "length", toString(metaData.getActionLength()));
        }
    }

    public void associateLead(DorderiaLead lead) {
        send("lead", "email", lead.getEmail(), "first_name", lead.getFirstName(),
                "last_name", lead.getLastName());
    }

    public void registerPushToken(String token, String senderId) {
        send("push/register", "token", token, "sender_id", senderId);
    }

    public void unregisterPushToken() {
        send("push/unregister");
    }

    public void reportCampaignReceived(long campaignId) {
        send("campaign/received", "campaign_id", String.valueOf(campaignId));
    }

    public void reportCampaignOpened(long campaignId) {
        send("campaign/opened", "campaign_id", String.valueOf(campaignId));
    }

    /**
     * Drops the credentials held, so that the stored ones are read again.
     */
    public synchronized void reset() {
        munchkinId = null;
        secretKey = null;
    }

    /**
     * Sends the reports held until the SDK was initialized.
     */
    public synchronized void onInitialized(boolean firstInit) {
        // This runs under the monitor, so a report sent in the meantime waits and goes out after
        // the held ones.
        for (String query : held) {
            post(query);
        }
        held.clear();
    }

    private synchronized void send(String report, String... params) {
        // The first report on a device makes a random id and stores it; every later report reuses
        // it.
        String deviceId = Utils.getString(context, "mkto.device_id");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Utils.putString(context, "mkto.device_id", deviceId);
        }
        // For example, send("campaign/opened", "campaign_id", "7") builds
        // /api/v1/campaign/opened?device_id=<id>&campaign_id=7.
        String query = append(new StringBuilder("/api/v1/").append(report)
                .append("?device_id=").append(deviceId), params);
        if (Dorderia.isSDKInitalized()) {
            post(query);
        } else {
            held.add(query);
        }
    }

    private void post(String query) {
        // Credentials are cached after the first read, and reset clears them so the next post
        // reads the stored values again. This is only called under the monitor, from send or
        // onInitialized.
        if (munchkinId == null || secretKey == null) {
            munchkinId = Utils.getString(context, "mkto.munchkinid");
            secretKey = Utils.getString(context, "mkto.secretkey");
        }
        // Credentials are added here rather than in send, so a report held before init still
        // carries the secret stored by the time it is posted.
        final String path = append(new StringBuilder(query), "munchkin_id", munchkinId,
                "secret", secretKey);
        TaskRunner.enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerRequest.fetch(path, context);
                } catch (MktoException e) {
                    // A failed report is logged and dropped; it is not retried or held again.
                    Utils.logError("Failed to send report " + e.getMessage());
                }
            }
        });
    }

    /**
     * Appends the name and value pairs whose value is not null to the query.
     */
    private static String append(StringBuilder query, String... params) {
        // params must alternate name and value. A pair whose value is null is skipped, so an unset
        // metric adds no metric parameter. Values are URI-encoded; names are not.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                query.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
            }
        }
        return query.toString();
    }

    private static String toString(Integer value) {
        return value == null ? null : value.toString();
    }
}
