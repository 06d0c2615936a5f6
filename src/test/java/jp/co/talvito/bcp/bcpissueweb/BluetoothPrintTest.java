/*
 * Exercises printing over Bluetooth under Robolectric. The shadow adapter is turned on with one
 * bonded device, and that device's label is saved as the app's Bluetooth printer. Each print job,
 * started from a URI or a button, is then checked byte for byte on the RFCOMM socket the app
 * opens. Reflection walks from the activity through the printer-control objects down to the
 * BluetoothSocket, so that its shadow's in-memory streams can be read with written and answered
 * with feedIssueEnd. The settings test covers picking a paired device from the list and validating
 * the close-wait time.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.context;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.launch;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitFor;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import jp.co.talvito.bcp.bcpissueweb.common.Util;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    /**
     * Address of the bonded device; pairPrinter saves it in the "Name (address)" label form that
     * the settings screens also show.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;

    /**
     * Runs before every test, so each one starts with Bluetooth on, exactly one bonded device
     * named Printer, and that device saved as the printer; tests that need something else change
     * the shadow afterwards.
     */
    @Before
    public void pairPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        AppTestSupport.saveBluetooth("Printer (" + ADDRESS + ")");
    }

    /** The RFCOMM socket the library opened (Robolectric's shadow holds its in-memory streams). */
    static ShadowBluetoothSocket socket(MainActivity activity) throws Exception {
        // Each field name must match a private field of the object's runtime class; a renamed
        // field makes getDeclaredField throw, and a link that is still null makes the next lookup
        // throw, which nextSocket counts as "not open yet".
        Object control = field(activity, "m_bcpControl");
        Object bluetooth = field(control, "m_Bluetooth");
        Object wrap = field(bluetooth, "m_Sock");
        return shadowOf((BluetoothSocket) field(wrap, "m_Socket"));
    }

    /** Waits for the library to open an RFCOMM socket other than the previous one. */
    static ShadowBluetoothSocket nextSocket(MainActivity activity, ShadowBluetoothSocket previous) throws Exception {
        // Polls until the reflected socket differs by identity from previous, so passing null
        // waits for the first socket and passing the last socket waits for a new connection.
        waitFor(() -> {
            try {
                return socket(activity) != previous;
            } catch (Exception e) {
                return false;
            }
        });
        // Walks the chain again instead of keeping the value seen in the lambda, so it assumes the
        // socket has not changed since the wait ended.
        return socket(activity);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Only getDeclaredField is used, so an inherited field would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Reads what the app wrote to the socket until it ends with the given text. */
    static String written(ShadowBluetoothSocket socket, String end) throws Exception {
        InputStream sink = socket.getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Decodes all bytes read so far after each byte; sink.read blocks until the app writes
        // more, so the loop stops as soon as the text ends with end and reads nothing after it.
        while (!got.toString("UTF-8").endsWith(end)) {
            got.write(sink.read());
        }
        return got.toString("UTF-8");
    }

    static void feedIssueEnd(ShadowBluetoothSocket socket) throws Exception {
        // Puts a reply frame built by PrinterStandIn into the socket's input; the tests expect the
        // app to report it as "Normal issue end".
        socket.getInputStreamFeeder().write(PrinterStandIn.frame("40", '2'));
        // Flushes so the bytes reach the app's reader rather than staying buffered in the feeder.
        socket.getInputStreamFeeder().flush();
    }

    @Test
    public void tpclJobAndTestPrintGoToTheDevicesSocket() throws Exception {
        // The data parameter is URL-encoded, so %7BRC000%3BBT%7C%7D arrives as {RC000;BT|};
        // autostatus=1 makes the job wait for the issue-end reply.
        MainActivity activity = launch("bcpprint://print/tpcl?data=%7BRC000%3BBT%7C%7D;autostatus=1");
        ShadowBluetoothSocket socket = nextSocket(activity, null);
        // The app adds mode select {M;A|} before the data and an issue command after it; with
        // autostatus the command ends in C1001, while WifiPrintTest's jobs without it end in C1000
        // followed by {WS|}.
        assertEquals("{M;A|}{RC000;BT|}{XS;I,0001,0000C1001|}", written(socket, "1001|}"));
        feedIssueEnd(socket);
        // waitForTask returns only once the fed frame has been turned into the status text.
        assertEquals("Normal issue end", waitForTask(activity));

        activity.findViewById(R.id.btn_testprint).performClick();
        // The test print opens a new connection, so this waits for a socket other than the first
        // one rather than reading the closed one.
        ShadowBluetoothSocket second = nextSocket(activity, socket);
        // The asset text ends with "3001|}" and CRLF, which is used as the marker for when to stop
        // reading.
        assertEquals("{M;A|}" + Util.readAssetFile(activity, "B-EP2DL_TESTPRINT.txt"), written(second, "3001|}\r\n"));
        feedIssueEnd(second);
        // The test-print button becomes enabled again when that task ends, which is the only
        // signal this path gives before the status text is read.
        waitFor(() -> activity.findViewById(R.id.btn_testprint).isEnabled());
        assertEquals("Normal issue end", AppTestSupport.text(activity));
    }

    @Test
    public void bluetoothOffOrABadAddressFailsToOpen() {
        // With the adapter off, opening the port fails with the generic open error.
        shadowOf(adapter).setEnabled(false);
        String openError = "Could not open the port. Check that the printer is on and reachable.";
        assertEquals(openError, waitForTask(launch("bcpprint://print/status")));
        shadowOf(adapter).setEnabled(true);
        // A saved label whose address is incomplete fails with the same message, even though
        // Bluetooth is on.
        Util.setSharedPreferences(context(), "BT_PRINTER", "Printer (00:11:22)");
        assertEquals(openError, waitForTask(launch("bcpprint://print/status")));
    }

    @Test
    public void settingsPickAPairedDeviceAndCheckTheCloseWaitTime() {
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Other");
        // LinkedHashSet keeps the insertion order, so Other is row 0 and the saved printer is row
        // 1, which the checked-position assertion relies on.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, adapter.getRemoteDevice(ADDRESS))));
        PrinterSettingActivity settings = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        EditText address = settings.findViewById(R.id.edt_ipaddress);
        // In Bluetooth mode the port field holds the close-wait time, which starts at 100.
        EditText waitTime = settings.findViewById(R.id.edt_port);
        assertEquals("100", waitTime.getText().toString());
        // Touching the address field opens BluetoothListActivity instead of editing the text.
        ScreensTest.touch(address);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(BluetoothListActivity.class.getName(), intent.getComponent().getClassName());

        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class, intent).setup().get();
        ListView view = list.findViewById(R.id.bluetoothlistview);
        assertEquals("Other (66:77:88:99:AA:BB)", view.getItemAtPosition(0));
        // The row matching the saved printer starts checked.
        assertEquals(1, view.getCheckedItemPosition());
        // moving through the list with keys returns nothing until a row is clicked
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(list.isFinishing());
        // Clicking row 0 sets the result; Robolectric does not deliver it by itself, so
        // receiveResult passes it back to the settings screen.
        view.performItemClick(view, 0, 0);
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("Other (66:77:88:99:AA:BB)", address.getText().toString());

        // 60001 is rejected with invalidValueDError and nothing is saved; 500 is then accepted and
        // stored together with the chosen device.
        waitTime.setText("60001");
        settings.findViewById(R.id.btn_update).performClick();
        assertEquals(AppTestSupport.text(R.string.invalidValueDError), AppTestSupport.alert());
        waitTime.setText("500");
        settings.findViewById(R.id.btn_update).performClick();
        assertEquals("Other (66:77:88:99:AA:BB)", Util.getSharedPreferences(context(), "BT_PRINTER"));
        assertEquals("500", Util.getSharedPreferences(context(), "BT_WAIT_TIME"));

        // With no bonded devices, opening the list shows the noPairedDev toast.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        Robolectric.buildActivity(BluetoothListActivity.class, intent).setup();
        assertEquals(AppTestSupport.text(R.string.noPairedDev), ShadowToast.getTextOfLatestToast());
    }
}
