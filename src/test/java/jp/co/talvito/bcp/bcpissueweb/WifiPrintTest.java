/*
 * Runs print jobs over Wi-Fi against a PrinterStandIn that listens on a free local port and
 * records what it receives. Before each test the app is configured for that port with model
 * B-EP4DL-T, and the listener is closed afterwards. Each test starts MainActivity with a bcpprint
 * URI or a button click, waits for the task's status text, and compares the bytes received and any
 * callback intent. The parameters covered include data, autostatus, autoclose, callback,
 * printnumber and datafile, along with the error alerts.
 */
package jp.co.talvito.bcp.bcpissueweb;

import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.alert;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.launch;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.saveWifi;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.text;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitFor;
import static jp.co.talvito.bcp.bcpissueweb.AppTestSupport.waitForTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.talvito.bcp.bcpissueweb.common.Util;
import printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiPrintTest {
    private PrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        // Port 0 lets the system pick a free port, which is then saved as the printer's port.
        printer = new PrinterStandIn(0);
        saveWifi("127.0.0.1", printer.getPort(), "B-EP4DL-T");
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    @Test
    public void tpclJobWaitsForIssueEndAndCallsBack() {
        MainActivity activity = launch("bcpprint://print/tpcl?data=%7BRC000%3BHELLO%7C%7D;autostatus=1;callback=myapp://done");
        // With autostatus=1 the task ends only when the printer's issue-end reply arrives.
        assertEquals("Normal issue end", waitForTask(activity));
        assertEquals("{M;A|}{RC000;HELLO|}{XS;I,0001,0000C1001|}", printer.received());
        Intent callback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, callback.getAction());
        // The callback appends resultcode, resultmessage, statuscode and statusmessage, separated
        // by ';' with spaces encoded as %20.
        assertEquals("myapp://done?resultcode=2148140110;resultmessage=The%20printer%20status%20was%20received.;"
                + "statuscode=4020000;statusmessage=Normal%20issue%20end", callback.getDataString());
    }

    @Test
    public void autoCloseRelaunchesToFinish() {
        MainActivity activity = launch("bcpprint://print/tpcl?data=X;autoclose=1");
        waitForTask(activity);
        // Without autostatus the issue command ends in C1000 and is followed by {WS|}.
        assertTrue(printer.received().contains("X{XS;I,0001,0000C1000|}{WS|}"));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // autoclose makes the app start itself again with KEY_FINISH set, and creating an activity
        // from that intent finishes it at once.
        assertTrue(relaunch.getBooleanExtra(MainActivity.KEY_FINISH, false));
        assertTrue(Robolectric.buildActivity(MainActivity.class, relaunch).create().get().isFinishing());
    }

    @Test
    public void emptyParameterKeepsTheParametersAfterIt() {
        // An empty callback= does not stop parsing, so data and printnumber after it still apply
        // and no callback is started.
        MainActivity activity = launch("bcpprint://print/tpcl?callback=;data=%7BC%7C%7D%7BRC000%3BCrate%2088-B%7C%7D;printnumber=0004");
        waitForTask(activity);
        // printnumber=0004 appears as the count in {XS;I,0004,...}.
        assertEquals("{M;A|}{C|}{RC000;Crate 88-B|}{XS;I,0004,0000C1000|}{WS|}", printer.received());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void receiptSelectsReceiptModeFirst() {
        waitForTask(launch("bcpprint://print/receipt?data=Hello"));
        // The receipt path sends mode select {M;1|} and the data with no issue command.
        assertEquals("{M;1|}Hello", printer.received());
    }

    @Test
    public void sendDataSendsRawDataWithoutModeSelect() {
        waitForTask(launch("bcpprint://print/senddata?data=%1BRAW%0A;closedelay=50;codepage=932"));
        // senddata sends the decoded bytes as they are, so %1B becomes ESC and %0A a newline;
        // closedelay and codepage do not change the bytes.
        assertEquals("\u001bRAW\n", printer.received());
    }

    @Test
    public void sendFileSendsTheFetchedFile() throws Exception {
        // An HTTP server on a free local port serves the file that the URL-encoded datafile
        // parameter points to.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/label.txt", exchange -> {
            byte[] body = "{RC000;FILE|}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            waitForTask(launch("bcpprint://print/sendfile?datafile=http%3A%2F%2F127.0.0.1%3A"
                    + server.getAddress().getPort() + "%2Flabel.txt"));
            assertEquals("{RC000;FILE|}", printer.received());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusUriAndStatusButtonShowThePrinterStatus() {
        MainActivity activity = launch("bcpprint://print/status");
        assertEquals("Normal", waitForTask(activity));
        // Status "01" set on the printer is expected to show as "Cover open" after the status
        // button is pressed.
        printer.setStatus("01");
        activity.findViewById(R.id.btn_status_upd).performClick();
        waitFor(() -> "Cover open".equals(AppTestSupport.text(activity)));
        // One status request from the URI and one from the button.
        assertEquals("{WS|}{WS|}", printer.received());
    }

    @Test
    public void testPrintSendsTheModelsAssetAndWaitsForIssueEnd() {
        // A first job with a callback leaves a callback behind, so the test print can be shown not
        // to fire it again.
        MainActivity activity = launch("bcpprint://print/senddata?data=A;callback=myapp://done");
        waitForTask(activity);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("myapp://done?"));
        activity.findViewById(R.id.btn_testprint).performClick();
        assertEquals("Normal issue end", waitForTask(activity));
        // The received text builds up across both jobs, so "A" from the first job comes before the
        // test print.
        assertEquals("A{M;A|}" + Util.readAssetFile(activity, "B-EV4D_TESTPRINT.txt"), printer.received());
        // The disconnect button is disabled again once the test print has finished.
        assertFalse(activity.findViewById(R.id.btn_break_connect).isEnabled());
        // the test print fires no callback left from the URI job
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void disconnectEndsATestPrintThatWaitsForIssueEnd() throws Exception {
        // This server reads everything and never answers, so the test print stays waiting for
        // issue end.
        try (ServerSocket silent = new ServerSocket(0)) {
            saveWifi("127.0.0.1", silent.getLocalPort(), "B-EP4DL-T");
            Thread acceptor = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    while (s.getInputStream().read() >= 0) {
                        // a printer that never answers
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            MainActivity activity = launch(null);
            activity.findViewById(R.id.btn_testprint).performClick();
            waitFor(() -> activity.findViewById(R.id.btn_break_connect).isEnabled());
            // Gives the job time to be waiting before disconnecting.
            Thread.sleep(300);
            activity.findViewById(R.id.btn_break_connect).performClick();
            waitFor(() -> activity.findViewById(R.id.btn_testprint).isEnabled());
            acceptor.join(5000);
            // The acceptor ends only when its read returns end of stream, so this shows that
            // disconnecting closed the app's side of the socket.
            assertFalse(acceptor.isAlive());
        }
    }

    @Test
    public void errorPathsShowTheirAlertsAndMessages() throws Exception {
        // With Wi-Fi off and no Bluetooth saved, the URI only shows notPrinterConnSetting and
        // starts no task.
        Util.setBooLeanSharedPreferences(AppTestSupport.context(), "WIFI_CONNECT", false);
        launch("bcpprint://print/tpcl?data=X");
        assertEquals(text(R.string.notPrinterConnSetting), alert());

        saveWifi("127.0.0.1", printer.getPort(), "B-EP4DL-T");
        launch("bcpprint://print/receipt");
        // A receipt without data gives writeTargetData and sends nothing.
        assertEquals(text(R.string.writeTargetData), alert());
        assertEquals("", printer.received());

        int closed;
        // Binds and then closes a socket to get a port that nothing listens on, so opening it
        // fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        saveWifi("127.0.0.1", closed, "B-EP4DL-T");
        assertEquals("Could not open the port. Check that the printer is on and reachable.",
                waitForTask(launch("bcpprint://print/tpcl?data=X")));

        saveWifi("127.0.0.1", printer.getPort(), "B-EP4DL-T");
        // Status "06" is expected to show as "Command error" once the autostatus job completes.
        printer.setStatus("06");
        assertEquals("Command error", waitForTask(launch("bcpprint://print/tpcl?data=X;autostatus=1")));
    }
}
