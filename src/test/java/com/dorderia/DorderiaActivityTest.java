/*
 * Drives DorderiaActivity under Robolectric against the local test server set up by
 * ServerTestCase. It checks four things: tapping a notification opens its action or the launcher
 * activity and reports the open; a register deeplink asks before adding this device as a test
 * device and refuses a second registration; the answer reaches an activity recreated while the
 * request runs; and bad deeplinks show their own errors. Dialogs are read through
 * ShadowAlertDialog after the main looper is idled, so queued main-thread work has run first.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dorderia.util.Utils;

public class DorderiaActivityTest extends ServerTestCase {

    /**
     * Creates the activity with the given intent and returns the next activity it started, or null
     * if it started none.
     */
    private Intent startedBy(Intent intent) {
        DorderiaActivity activity = Robolectric.buildActivity(DorderiaActivity.class, intent).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog openDeeplink(String query) {
        Robolectric.buildActivity(DorderiaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://register?" + query))).create();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Taps Yes on the Test Device dialog and waits for the answer's dialog. */
    private String register(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the newest dialog is neither the tapped one nor a progress dialog; that
        // dialog is the server's answer.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != dialog && !(latest instanceof ProgressDialog);
        });
        return message(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappedNotificationOpensItsActionOrTheApp() throws Exception {
        initialize();
        Intent tap = new Intent().putExtra("mkto.campaignId", 7L).putExtra("mkto.primary", "www.example.com");
        Intent view = startedBy(tap);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.example.com"), view.getData());
        assertEquals("7", awaitRecord("/api/v1/campaign/opened").get("campaign_id"));

        // Registers a launcher activity for a tap with no action to fall back on; campaign 8
        // carries no mkto.primary.
        ComponentName launcher = new ComponentName(context.getPackageName(), "com.example.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals(launcher, startedBy(new Intent().putExtra("mkto.campaignId", 8L)).getComponent());
    }

    @Test
    public void deeplinkRegistersTestDeviceOnceByName() throws Exception {
        initialize();
        AlertDialog dialog = openDeeplink("secret=app-secret&token=tok-1");
        assertEquals("Test Device: Add this device as Test Device?", message(dialog));
        // The name field starts filled with the maker and model from Utils.
        assertEquals(Utils.getDefaultDeviceName(), ((EditText) shadowOf(dialog).getView()).getText().toString());
        assertEquals("Success: This device has been successfully registered.", register(dialog));
        assertEquals(Utils.getDefaultDeviceName(), awaitRecord("/api/v1/test_device").get("name"));
        assertEquals("tok-1", recorded("/api/v1/test_device").get(0).get("token"));

        // The same token a second time is expected to bring the server's refusal as an error
        // dialog.
        String refused = register(openDeeplink("secret=app-secret&token=tok-1"));
        assertEquals("Error: This device has already been registered, or the device name is already used.",
                refused);
    }

    @Test
    public void registrationAnswersTheActivityRecreatedWhileItRuns() throws Exception {
        Dorderia dorderia = initialize();
        ActivityController<DorderiaActivity> controller = Robolectric.buildActivity(DorderiaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://register?secret=app-secret&token=tok-1"))).setup();
        synchronized (dorderia) { // holds the request until the screen is rotated
            // The click's request can't finish while the test holds the monitor, so recreate runs
            // before the answer arrives.
            controller.get().alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            controller.recreate();
        }
        DorderiaActivity rotated = controller.get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        });
        // The success dialog must belong to the recreated activity, not the destroyed one.
        assertSame(rotated.alertDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deeplinkWithoutTokenOrWithAnotherSecretShowsItsError() throws Exception {
        initialize();
        // A deeplink without a token, and one whose secret differs from the initialized app's,
        // each get their own error.
        assertEquals("Error: The deeplink is invalid. Please try again...",
                message(openDeeplink("secret=app-secret")));
        assertEquals("Error: The URL does not match this application.",
                message(openDeeplink("secret=other&token=tok-1")));
    }
}
