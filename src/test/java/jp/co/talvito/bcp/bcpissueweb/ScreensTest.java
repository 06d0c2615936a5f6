/*
 * Checks the settings and main screens without any printer listening. openSettings starts
 * MainActivity, clicks its settings button and builds PrinterSettingActivity from the intent that
 * was started. touch, type and image drive or read that screen's views. The tests cover Wi-Fi
 * address and port validation and saving, leaving without saving, the round trip through the
 * printer-type list and how a type forces Wi-Fi or Bluetooth, and the main screen's exit dialog,
 * menu and the guards shown when no connection is set.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.alert;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.context;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.launch;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvito.bcp.bcpissueweb.common.CommonDefines;
import jp.co.talvito.bcp.bcpissueweb.common.Util;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static void touch(View view) {
        // Sends only ACTION_DOWN with no ACTION_UP; the tests rely on the screens reacting to the
        // down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    static String pref(String key) {
        return Util.getSharedPreferences(context(), key);
    }

    static int image(Activity activity, int id) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static ActivityController<PrinterSettingActivity> openSettings() {
        MainActivity main = launch(null);
        main.findViewById(R.id.btn_printer_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrinterSettingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, the same as a normal launch.
        return Robolectric.buildActivity(PrinterSettingActivity.class, intent).setup();
    }

    /**
     * The same two fields hold the Bluetooth address and close-wait time when Bluetooth is
     * selected.
     */
    static void type(Activity activity, String ip, String port) {
        ((EditText) activity.findViewById(R.id.edt_ipaddress)).setText(ip);
        ((EditText) activity.findViewById(R.id.edt_port)).setText(port);
    }

    @Test
    public void wifiSettingsAreCheckedAndSaved() {
        ActivityController<PrinterSettingActivity> screen = openSettings();
        PrinterSettingActivity settings = screen.get();
        assertEquals(R.drawable.wifi_off, image(settings, R.id.img_wifi));
        // Clicking the Wi-Fi label selects Wi-Fi, which flips both icons and colours the label.
        settings.findViewById(R.id.txt_wifi).performClick();
        assertEquals(R.drawable.wifi_on, image(settings, R.id.img_wifi));
        assertEquals(R.drawable.bluetooth_off, image(settings, R.id.img_bluetooth));
        assertEquals(settings.getColor(R.color.onColor), ((TextView) settings.findViewById(R.id.txt_wifi)).getCurrentTextColor());

        // An octet above 255, port 0 and a non-numeric port each give invalidIpOrPortNo and leave
        // WIFI_CONNECT false.
        for (String[] bad : new String[][] {{"999.1.1.1", "9100"}, {"192.168.0.10", "0"}, {"192.168.0.10", "abc"}}) {
            type(settings, bad[0], bad[1]);
            settings.findViewById(R.id.btn_update).performClick();
            assertEquals(text(R.string.invalidIpOrPortNo), alert());
            assertFalse(Util.getBooleanSharedPreferences(context(), "WIFI_CONNECT"));
        }
        type(settings, "192.168.0.10", "9100");
        settings.findViewById(R.id.btn_update).performClick();
        // A valid save finishes the screen and stores the address, the port and the Wi-Fi flag.
        assertTrue(settings.isFinishing());
        assertTrue(Util.getBooleanSharedPreferences(context(), "WIFI_CONNECT"));
        assertEquals("192.168.0.10", pref("IP_ADDRESS"));
        assertEquals("9100", pref("PORT"));

        PrinterSettingActivity again = openSettings().get();
        assertEquals("192.168.0.10", ((EditText) again.findViewById(R.id.edt_ipaddress)).getText().toString());
        type(again, "10.0.0.1", "1");
        // The return button finishes without saving, so the earlier address is kept.
        again.findViewById(R.id.btn_return).performClick();
        assertTrue(again.isFinishing());
        assertEquals("192.168.0.10", pref("IP_ADDRESS"));
    }

    @Test
    public void printerTypeListReturnsTheTypeAndTypesForceTheirInterface() {
        Util.setSharedPreferences(context(), "PRINTER_TYPE", "B-FP3D");
        ActivityController<PrinterSettingActivity> screen = openSettings();
        PrinterSettingActivity settings = screen.get();
        touch(settings.findViewById(R.id.ll_printer_header));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The saved type is passed to the list, which uses it to check the matching row.
        assertEquals("B-FP3D", intent.getStringExtra("PRINTER_TYPE"));

        PrinterTypeListActivity list = Robolectric.buildActivity(PrinterTypeListActivity.class, intent).setup().get();
        ListView view = list.findViewById(R.id.printertypelistview);
        assertEquals(CommonDefines.PRINTER_LIST.length, view.getAdapter().getCount());
        // B-FP3D is at index 9 of PRINTER_LIST, and clicking index 4 returns B-EV4-T.
        assertEquals(9, view.getCheckedItemPosition());
        view.performItemClick(view, 4, 4);
        assertTrue(list.isFinishing());
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals("B-EV4-T", chosen.getStringExtra(PrinterSettingActivity.EXTRA_PRINTER_TYPE));

        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, chosen);
        // After B-EV4-T is chosen, touching the Bluetooth icon leaves Wi-Fi selected.
        touch(settings.findViewById(R.id.img_bluetooth));
        assertEquals(R.drawable.wifi_on, image(settings, R.id.img_wifi));
        assertEquals("B-EV4-T", ((TextView) settings.findViewById(R.id.txt_printertype)).getText().toString());

        PrinterTypeListActivity closed = Robolectric.buildActivity(PrinterTypeListActivity.class, intent).setup().get();
        // Leaving the list with its return button gives a result that does not change the shown
        // type.
        closed.findViewById(R.id.btn_return).performClick();
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, shadowOf(closed).getResultIntent());
        assertEquals("B-EV4-T", ((TextView) settings.findViewById(R.id.txt_printertype)).getText().toString());

        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putExtra(PrinterSettingActivity.EXTRA_PRINTER_TYPE, "B-LP2D"));
        // B-LP2D selects Bluetooth, which appears after pause and resume together with the
        // close-wait label on the port field.
        screen.pause().resume();
        assertEquals(R.drawable.bluetooth_on, image(settings, R.id.img_bluetooth));
        assertEquals(text(R.string.bluetoothCloseWaitTime), ((TextView) settings.findViewById(R.id.txt_port)).getText().toString());
    }

    @Test
    public void mainScreenBackMenuAndButtonsWithoutSettings() {
        MainActivity main = launch(null);
        // Back asks before exiting, and the negative button keeps the activity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.alert_AppExit), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(text(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());

        // Both the status and test-print buttons show notPrinterConnSetting when no connection has
        // been saved.
        main.findViewById(R.id.btn_status_upd).performClick();
        assertEquals(text(R.string.notPrinterConnSetting), alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.btn_testprint).performClick();
        assertEquals(text(R.string.notPrinterConnSetting), alert());
    }
}
