/*
 * Handles GCM intents on the IntentService worker thread. A REGISTRATION intent stores or removes
 * the push token and tells the client. A RECEIVE intent parses the JSON in the vs extra; when its
 * cid is positive and the SDK is initialized, it shows a notification and reports receipt. Every
 * intent, whatever its action, ends with DorderiaBroadcastReceiver.completeWakefulIntent.
 */
package com.dorderia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderia.core.DorderiaClient;
import com.dorderia.errors.MktoException;

import dorderia.util.Utils;
import dorderia.push.PushNotification;

import org.json.JSONObject;

/**
 * Dorderia notification receiver. Handles messages received from the GCM servers.
 */
public class DorderiaIntentService extends IntentService {

    public DorderiaIntentService(){
        // Name given to the IntentService worker thread.
        super("MktoIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Registration message from GCM
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // get the token related informations
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String registrationRemoved = intent.getStringExtra("unregistered");
            Context context = getApplicationContext();

            // The sender id stored earlier is passed along with any new token.
            String senderId = Utils.getString(context, "mkto.sender_id");
            // there was an error during registration, ex: SERVICE_NOT_AVAILABLE
            if (error != null) {
                Utils.logError("Failed to register gcm: " + error);
            }
            // successfully got the registration id from GCM
            else if (!TextUtils.isEmpty(registrationId)) {
                DorderiaClient client = DorderiaClient.getInstance(context);
                client.registerPushToken(registrationId, senderId);
                Utils.logInfo("Received a push token from GCM, registering device with Dorderia");
                // Remember the token
                Utils.putString(context, "mkto.push_token", registrationId);
            }
            // Unregistered message received from GCM.
            else if (!TextUtils.isEmpty(registrationRemoved)) {
                Utils.logInfo("Unregistered device from GCM");
                // The token is removed before the client is told, so isPushRegistered turns false
                // immediately.
                Utils.remove(context, "mkto.push_token");
                DorderiaClient client = DorderiaClient.getInstance(context);
                client.unregisterPushToken();
            }
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            synchronized (this) {
                // Process Push Notification Message
                Bundle data = intent.getExtras();
                if (data != null) {
                    Utils.logDebug();
                    String notifData = data.getString("vs");
                    if (!TextUtils.isEmpty(notifData)) {
                        Utils.logInfo("Received a push notification.");
                        try {
                            JSONObject json = new JSONObject(notifData);
                            // get the campaign id
                            long campaignID = json.optLong("cid");
                            if(campaignID <= 0){
                                Utils.logError("Failed to get campaign id from Dorderia push message");
                            }else {
                                Utils.logInfo("Received a new campaign with id :" + campaignID);
                                Context context = getApplicationContext();
                                // Messages arriving before the SDK is initialized are dropped
                                // without a notification and without a report.
                                if(Dorderia.isSDKInitalized()){
                                    new PushNotification(json).show(context, campaignID);
                                    // report campaign status
                                    DorderiaClient client = DorderiaClient.getInstance(context);
                                    client.reportCampaignReceived(campaignID);
                                }
                            }
                        } catch (Exception e) {
                            Utils.logError("Failed to unpack Dorderia push message.");
                        } catch (MktoException e) {
                            Utils.logError(e.getMessage());
                        }

                    }
                }
            }
        }

        // Reached on every path, including unknown actions and failed parsing.
        DorderiaBroadcastReceiver.completeWakefulIntent(intent);
    }
}
