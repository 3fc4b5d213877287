/*
 * Screen with two entry paths. An intent carrying mkto.campaignId comes from a tapped push: it
 * reports the open, opens mkto.primary or the app's launcher, and finishes. Otherwise the intent's
 * data URI must carry secret and token, and the secret must equal the stored key. A dialog then
 * asks for a device name before RegisterTestDeviceTask calls Dorderia.registerTestDevice off the
 * main thread. The running task survives recreation through the retained non-configuration
 * instance, and the typed name survives through the saved state.
 */
package com.dorderia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorderia.core.DorderiaClient;

import dorderia.util.Utils;

import org.json.JSONObject;

/**
 * Handles taps on push notifications and the device registration deeplink that
 * assigns this device as a test device.
 */
public class DorderiaActivity extends Activity {
    /**
     * Holds whichever dialog was created last, either the confirm dialog or a showAlert result.
     * onSaveInstanceState dismisses it.
     */
    AlertDialog alertDialog;
    EditText deviceNameInput;
    private ProgressDialog progressDialog;
    private RegisterTestDeviceTask testTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Dialog);
        // get starting intent
        final Intent intent = getIntent();
        if (intent.hasExtra("mkto.campaignId")) {
            // Defaults to 0 when the extra is not a long, and the open is still reported with that
            // id.
            long campaignId = intent.getLongExtra("mkto.campaignId", 0);
            Utils.logInfo("User tapped on campaign with id :" + campaignId);
            // report campaign status
            DorderiaClient client = DorderiaClient.getInstance(getApplicationContext());
            client.reportCampaignOpened(campaignId);
            // if mkto.primary target is specified, Execute those action
            if (!TextUtils.isEmpty(intent.getStringExtra("mkto.primary"))) {
                String uri = intent.getStringExtra("mkto.primary");
                try {
                    if (uri.startsWith("www")) {
                        uri = "http://" + uri;
                    }
                    Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    action.setData(Uri.parse(uri));
                    startActivity(action);
                } catch (Exception e) {
                    Utils.logError("Failed to perform Action recived from push notification.");
                }finally {
                    // The activity finishes whether or not the view intent started.
                    finish();
                }
                Utils.logInfo("Push tapped, mkto.primary action selected");
                return;
            }
            // If no push action, launch the application launcher activity
            try {
                // Any failure to obtain or start the launch intent is logged, and the activity
                // still finishes.
                Intent launchIntent = getApplication().getPackageManager()
                        .getLaunchIntentForPackage(getApplication().getPackageName());
                startActivity(launchIntent);
            } catch (Exception e) {
                Utils.logError("Failed to get launch action");
            }finally {
                finish();
            }
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            // With no campaign extra and no data URI there is nothing to handle, so the activity
            // closes.
            Utils.logError("Invalid or Null application context");
            finish();
            return;
        }
        Utils.logDebug();
        String secret = uri.getQueryParameter("secret");
        String token = uri.getQueryParameter("token");
        // quick sanity check
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(token)) {
            showAlert("Error","The deeplink is invalid. Please try again...");
            return;
        }
        // match the current secret
        if (!secret.equals(Utils.getString(this, "mkto.secretkey"))) {
            showAlert("Error","The URL does not match this application.");
            return;
        }

        String deviceName = null;
        // Name priority: the value saved across recreation, then the stored mkto.devicename, then
        // the default from Utils.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_name")) {
            deviceName = savedInstanceState.getString("device_name");
        } else if (TextUtils.isEmpty(deviceName = Utils.getString(this,
                "mkto.devicename"))) {
            deviceName = Utils.getDefaultDeviceName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Test Device");
        builder.setMessage("Add this device as Test Device?");
        builder.setCancelable(false);
        deviceNameInput = new EditText(this);
        deviceNameInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        deviceNameInput.setText(deviceName);
        builder.setView(deviceNameInput);
        // The real click handler is attached to the button in onShow, after the dialog exists, and
        // it dismisses the dialog itself.
        builder.setPositiveButton("Yes", null);
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = deviceNameInput.getText().toString();
                        alertDialog.dismiss();
                        // A new task is created on each click and kept in testTask so it can be
                        // handed to a recreated activity. The token comes from the deeplink.
                        testTask = new RegisterTestDeviceTask(DorderiaActivity.this);
                        testTask.execute(name, token);
                    }
                });
            }
        });
        // a registration still running when the screen was recreated answers to this one
        testTask = (RegisterTestDeviceTask) getLastNonConfigurationInstance();
        if (testTask != null && testTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Rebinds the task to this activity so that its callbacks reach the new screen, not
            // the destroyed one.
            testTask.activity = this;
            // Rebuilds the progress dialog that onSaveInstanceState dismissed. The confirm dialog
            // is not shown again.
            testTask.onPreExecute();
            return;
        }
        alertDialog.show();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running task to the next instance, which reads it through
        // getLastNonConfigurationInstance in onCreate.
        return testTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs only once a dialog exists. The dialogs are dismissed here, and onCreate restores
        // the typed name from device_name.
        if (alertDialog != null) {
            alertDialog.dismiss();
            String name = "";
            if(deviceNameInput != null){
                name = deviceNameInput.getText().toString();
            }
            outState.putString("device_name", name);
            if (progressDialog != null) {
                outState.putBoolean("is_request_in_queue", progressDialog.isShowing());
                progressDialog.dismiss();
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * Every alert finishes the activity when Ok is pressed, so each result or error ends the flow.
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Also clears any progress dialog left from a running registration.
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        dialog.cancel();
                        finish();
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Registers a test device.
     */
    public final class RegisterTestDeviceTask extends AsyncTask<String, String, String> {
        /**
         * Reassigned when the activity is recreated, so the callbacks always use the current
         * screen.
         */
        DorderiaActivity activity;

        public RegisterTestDeviceTask(DorderiaActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.setMessage("Adding device as a test device. Please " +
                    "wait...");
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            activity.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Runs on the background thread with args[0] as the device name and args[1] as the
            // token.
            return Dorderia.registerTestDevice(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Null covers an uninitialized SDK, a registration already in progress, or an
            // exception, yet all of them show the already-registered message.
            if(result == null){
                activity.showAlert("Error", "This device has already been registered, or the device name " +
                        "is already used.");
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // Success requires JSON with success set to true. Error strings returned by
                // addTestDevice fail to parse and fall through to the error alert.
                if(json.optBoolean("success")){
                    activity.showAlert("Success", "This device has been successfully registered.");
                    return;
                }
            } catch (Exception e) {
               //ignored
            }

            activity.showAlert("Error", "This device has already been registered, or the device name is" +
                    " already used.");
        }
    }
}
