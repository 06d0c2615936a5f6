/*
 * Prints what the app showed instead of asserting anything, so one real URI can be tried against a
 * printer set through system properties.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as a user does. Printer settings and the URI come as
 * system properties (app.ip, app.port, app.printer, app.uri); it starts MainActivity, lets its task
 * finish and prints the status field, any alert and any callback intent. Run it with
 * mvn -q test -Dtest=StartApp ... (see README); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        // The Wi-Fi printer is saved only when app.ip is given, with port 9100 and model B-EP4DL-T
        // as the defaults.
        if (System.getProperty("app.ip") != null) {
            AppTestSupport.saveWifi(System.getProperty("app.ip"), Integer.parseInt(System.getProperty("app.port", "9100")),
                    System.getProperty("app.printer", "B-EP4DL-T"));
        }
        String uri = System.getProperty("app.uri");
        MainActivity activity = AppTestSupport.launch(uri);
        if (uri != null) {
            // With a URI, waits until either an alert appears or the status button is enabled
            // again; without one no task starts, so nothing is awaited.
            AppTestSupport.waitFor(() -> AppTestSupport.alert() != null
                    || activity.findViewById(R.id.btn_status_upd).isEnabled());
        }
        System.out.println("screen: " + activity.getTitle());
        System.out.println("status: " + AppTestSupport.text(activity));
        System.out.println("alert: " + AppTestSupport.alert());
        // A callback parameter makes the app start a view intent, as WifiPrintTest shows; null is
        // printed when none was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("callback: " + (started == null ? null : started.getDataString()));
    }
}
