package jp.co.talvito.bcp.bcpissueweb;

import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.alert;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.context;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.text;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitFor;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;

import jp.co.talvito.bcp.bcpissueweb.common.Util;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class NfcSetupTest {
    /**
     * SSID that the shadow Wi-Fi reports as joined and that the Wi-Fi tags name.
     */
    private static final String SSID = "@PRINTER00001";
    /**
     * Written with colons; tags carry the same 12 hex digits without them, and the tests expect
     * the app to show the colon form.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // Set before the activity is built, so MainActivity finds NFC present when it is created.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void reset() {
        // The shadow's hardware flag is static, so it is cleared to keep it from leaking into
        // other test classes.
        ShadowNfcAdapter.setNfcHardwareExists(false);
    }

    /** The phone reads a tag whose MIME record holds the text. */
    private void readTag(String tagText) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/vnd.bcp",
                tagText.getBytes(StandardCharsets.UTF_8)));
        // newIntent hands the intent to the already running activity as a new intent; EXTRA_TAG
        // carries a mock tag, and the message array holds the one record.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void bondFinished() {
        // Broadcasts a BONDING to BONDED change; the bluetooth test shows the app saves nothing
        // when no tag started the pairing.
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Clicks a button on the most recently shown dialog, so it assumes a dialog is open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the shadow Wi-Fi report the printer's SSID, the given BSSID and a DHCP server;
     * tagWithBothAsksForTheInterface passes a BSSID different from the tag's MAC and gets
     * deviceNotAvailable.
     */
    private static void joinPrinterAccessPoint(String bssid) {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The tests expect the DHCP server address to be saved as IP_ADDRESS.
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void wifiTagSetsThePrintersAddress() throws Exception {
        joinPrinterAccessPoint(MAC);
        // The SSID and MAC parts follow each other with no separator.
        readTag("SSID://" + SSID + "MAC://001122334455");
        assertEquals(text(R.string.msg_ConnectToSSID) + " " + SSID, alert());
        press(DialogInterface.BUTTON_POSITIVE);
        // The success alert appears after background work, hence the wait instead of a direct
        // check.
        waitFor(() -> text(R.string.msg_Success).equals(alert()));
        assertEquals("127.0.0.1", Util.getSharedPreferences(context(), "IP_ADDRESS"));
        // The tag carries no port, yet 9100 is saved; the PrinterStandIn below listens on 9100 to
        // show that a status request works with these settings.
        assertEquals("9100", Util.getSharedPreferences(context(), "PORT"));
        assertTrue(Util.getBooleanSharedPreferences(context(), "WIFI_CONNECT"));

        try (PrinterStandIn printer = new PrinterStandIn(9100)) {
            assertEquals("Normal", waitForTask(AppTestSupport.launch("bcpprint://print/status")));
        }
    }

    @Test
    public void bluetoothTagSavesABondedOrNewlyBondedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Printer");
        // The device is already bonded, so confirming the tag should save it at once.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // a pairing that no tag started
        bondFinished();
        // No alert and no saved printer, because no tag asked for this bond.
        assertEquals(null, alert());
        assertEquals("", Util.getSharedPreferences(context(), "BT_PRINTER"));
        readTag("BD://001122334455");
        assertEquals(text(R.string.msg_connBtDevice) + " " + MAC, alert());
        press(DialogInterface.BUTTON_POSITIVE);
        // Success is shown right after confirming, because the device was already bonded.
        assertEquals(text(R.string.msg_Success), alert());
        assertEquals("Printer (" + MAC + ")", Util.getSharedPreferences(context(), "BT_PRINTER"));
        assertTrue(Util.getBooleanSharedPreferences(context(), "BLUETOOTH_CONNECT"));
        // Choosing Bluetooth turns Wi-Fi off in the preferences.
        assertFalse(Util.getBooleanSharedPreferences(context(), "WIFI_CONNECT"));

        Util.setSharedPreferences(context(), "BT_PRINTER", "");
        // Second case: the device is not bonded and creating a bond is reported as started, so
        // saving has to wait for the bond broadcast.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        readTag("BD://001122334455");
        press(DialogInterface.BUTTON_POSITIVE);
        // Nothing is saved between the confirmation and the end of bonding.
        assertEquals("", Util.getSharedPreferences(context(), "BT_PRINTER"));
        bondFinished();
        // Only the BONDED broadcast after a tag-started bond writes the label.
        assertEquals("Printer (" + MAC + ")", Util.getSharedPreferences(context(), "BT_PRINTER"));
    }

    @Test
    public void failedBluetoothSetupKeepsTheSavedPrinter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A printer saved earlier, which a failed tag setup must leave in place.
        String saved = "Dock7-Labeler (" + MAC + ")";
        AppTestSupport.saveBluetooth(saved);
        // the tag's device refuses to bond
        readTag("BD://7AE2C4086B19");
        // Bonding this device fails, so the app shows msg_FailedIninterfaceConn and keeps the old
        // BT_PRINTER.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.msg_FailedIninterfaceConn), alert());
        assertEquals(saved, Util.getSharedPreferences(context(), "BT_PRINTER"));

        MainActivity activity = controller.get();
        // The test print still goes over Bluetooth to the kept printer; waiting from null catches
        // the first socket.
        activity.findViewById(R.id.btn_testprint).performClick();
        ShadowBluetoothSocket socket = BluetoothPrintTest.nextSocket(activity, null);
        // Reads the output only to drain it up to the end of the test print; its content is not
        // checked here.
        BluetoothPrintTest.written(socket, "3001|}\r\n");
        BluetoothPrintTest.feedIssueEnd(socket);
        waitFor(() -> activity.findViewById(R.id.btn_testprint).isEnabled());
        assertEquals("Normal issue end", AppTestSupport.text(activity));
    }

    @Test
    public void tagWithBothAsksForTheInterface() {
        joinPrinterAccessPoint("66:77:88:99:AA:BB");
        // A tag naming both Wi-Fi and Bluetooth makes the app ask which interface to use.
        readTag("SSID://" + SSID + "MAC://001122334455BD://001122334455");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.msg_InterfaceChoice), shadowOf(chooser).getTitle().toString());
        // The negative button cancels the choice and shows msg_Cancel.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text(R.string.msg_Cancel), alert());

        readTag("SSID://" + SSID + "MAC://001122334455BD://001122334455");
        // Item 1 leads to the Wi-Fi path, as the SSID confirmation that follows shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.msg_ConnectToSSID) + " " + SSID, alert());
        press(DialogInterface.BUTTON_POSITIVE);
        // the access point is not the tag's printer
        waitFor(() -> text(R.string.deviceNotAvailable).equals(alert()));
    }

    @Test
    public void badTagsAndNoNfcShowTheirAlerts() {
        // An intent without NDEF messages counts as an invalid tag.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.invalidSsidOrMacOrBDError), alert());
        // Text with no recognised prefix gives msg_TagReadTimeOut rather than the invalid-tag
        // alert.
        readTag("HELLO");
        assertEquals(text(R.string.msg_TagReadTimeOut), alert());
        // A malformed SSID part and a BD address with a non-hex digit both give
        // invalidSsidOrMacOrBDError.
        readTag("SSID://PRINTERMAC://001122334455");
        assertEquals(text(R.string.invalidSsidOrMacOrBDError), alert());
        readTag("BD://00112233445Z");
        assertEquals(text(R.string.invalidSsidOrMacOrBDError), alert());
        // NFC is turned off after the activity was created and is still detected on the next tag.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        readTag("BD://001122334455");
        assertEquals(text(R.string.nfcNotSupported), alert());
    }
}
