package example;

import android.app.Activity;
import android.os.Bundle;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorderia.util.ServerRequest;

/**
 * A short example: an app's Activity that uses the SDK, run under Robolectric against the
 * running server stand-in (see the README), printing what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Dorderia.getInstance(getApplicationContext()).initializeSDK("123-ABC-456", "example-secret");
        }

        @Override
        protected void onStart() {
            super.onStart();
            Dorderia.onStart(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            Dorderia.onStop(this);
        }

        void onPurchase() {
            DorderiaActionMetaData metaData = new DorderiaActionMetaData();
            metaData.setActionType("purchase");
            metaData.setActionDetails("red shoes");
            Dorderia.reportAction("checkout", metaData);
        }
    }

    @Test
    public void run() throws Throwable {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().onPurchase();
        app.pause().stop();
        JSONObject records = null;
        for (int i = 0; i < 100 && (records == null || !records.toString().contains("session\\/stop")); i++) {
            Thread.sleep(100);
            records = ServerRequest.fetch("/records", app.get());
        }
        System.out.println("isSDKInitalized: " + Dorderia.isSDKInitalized());
        System.out.println("server recorded:");
        for (int i = 0; i < records.getJSONArray("records").length(); i++) {
            System.out.println("  " + records.getJSONArray("records").get(i));
        }
    }
}
