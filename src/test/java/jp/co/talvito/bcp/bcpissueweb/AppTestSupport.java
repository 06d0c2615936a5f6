/*
 * Test helpers that write the shared preferences the app reads, start MainActivity under
 * Robolectric and poll until background work finishes. A test usually calls saveWifi or
 * saveBluetooth, then launch, then waitForTask or waitFor, and then checks text or alert. Work
 * runs on other threads while the Robolectric main looper only runs when idled, so waitFor keeps
 * idling it to deliver posted results.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import jp.co.talvito.bcp.bcpissueweb.common.Util;

/** Starts the app the way its users do and waits for its tasks under Robolectric. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The printer settings that the settings screen saves for Wi-Fi. */
    static void saveWifi(String ip, int port, String printerType) {
        // Keys and value formats must match what the app reads; the port is stored as text.
        Util.setBooLeanSharedPreferences(context(), "WIFI_CONNECT", true);
        Util.setBooLeanSharedPreferences(context(), "BLUETOOTH_CONNECT", false);
        Util.setSharedPreferences(context(), "IP_ADDRESS", ip);
        Util.setSharedPreferences(context(), "PORT", Integer.toString(port));
        Util.setSharedPreferences(context(), "PRINTER_TYPE", printerType);
        Util.setSharedPreferences(context(), "BT_WAIT_TIME", "0");
    }

    /** The printer settings that the settings screen saves for Bluetooth ("name (address)"). */
    static void saveBluetooth(String btPrinter) {
        Util.setBooLeanSharedPreferences(context(), "WIFI_CONNECT", false);
        Util.setBooLeanSharedPreferences(context(), "BLUETOOTH_CONNECT", true);
        Util.setSharedPreferences(context(), "BT_PRINTER", btPrinter);
        Util.setSharedPreferences(context(), "BT_WAIT_TIME", "100");
        // Unlike saveWifi, the printer type is fixed here rather than passed in.
        Util.setSharedPreferences(context(), "PRINTER_TYPE", "B-LP2D");
    }

    /** MainActivity started from the launcher (uri null) or by a VIEW intent with the URI. */
    static MainActivity launch(String uri) {
        Intent intent = new Intent(context(), MainActivity.class);
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        // setup drives create, start and resume. The idle that follows runs anything those steps
        // posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (the task's background part runs on its own thread). */
    static void waitFor(BooleanSupplier condition) {
        // Fails the test after 30 seconds. The condition is checked first, so one that is already
        // true returns after a single idle.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the background thread time to post between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle delivers anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the print task has ended (its onPostExecute enables the status button again). */
    static String waitForTask(MainActivity activity) {
        // Returns as soon as the status button is enabled, so it returns at once if the button was
        // never disabled.
        waitFor(() -> activity.findViewById(R.id.btn_status_upd).isEnabled());
        return text(activity);
    }

    /** The message of the alert shown last, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static String text(int id) {
        return context().getString(id);
    }

    /** The text of the main screen's status field. */
    static String text(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.edt_status)).getText().toString();
    }
}
