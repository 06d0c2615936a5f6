/*
 * Drives BCPControl against a loopback ServerSocket that plays the printer. Each test opens a real
 * TCP connection to it in openPort, and closePort closes both ends afterwards. The test either
 * writes raw status frames to the control or reads the bytes the control sends. readStatus polls
 * ReadStatus because frames arrive asynchronously. The message test reads its text from
 * src/main/assets rather than from the socket.
 */
package jp.co.talvito.bcp.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static printer.PrinterStandIn.frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The rules the print jobs rest on: status frames, the unread status queue, messages, port settings. */
@RunWith(RobolectricTestRunner.class)
public class BCPControlTest {
    /**
     * The callback does nothing, so results are checked only through return values and the LongRef
     * arguments.
     */
    private final BCPControl control = new BCPControl((val, code) -> { });
    private ServerSocket server;
    private Socket printer;

    @Before
    public void openPort() throws Exception {
        // Port 0 lets the system pick a free port, which is then written into the TCP setting
        // string.
        server = new ServerSocket(0);
        control.setPortSetting("TCP://127.0.0.1:" + server.getLocalPort());
        // OpenPort must run before accept, because accept blocks until the control connects; the
        // connection waits in the server's backlog until then.
        assertTrue(control.OpenPort(2, new LongRef(0)));
        printer = server.accept();
    }

    @After
    public void closePort() throws Exception {
        control.ClosePort(new LongRef(0));
        printer.close();
        server.close();
    }

    private String readStatus(LongRef result) throws Exception {
        StringRef status = new StringRef("");
        // Polls up to 100 times with 20 ms sleeps, about 2 s in all. If no frame ever arrives, it
        // returns the initial empty string, which fails the caller's assertion.
        for (int i = 0; i < 100 && !control.ReadStatus(status, result); i++) {
            Thread.sleep(20);
        }
        return status.getStringValue();
    }

    @Test
    public void readStatusReturnsFramesOldestFirstThenNothingReceived() throws Exception {
        OutputStream out = printer.getOutputStream();
        byte[] first = frame("41", '2');
        // Junk bytes plus only the first 5 bytes of a frame, so ReadStatus has no complete frame
        // to report yet.
        out.write("junk".getBytes(StandardCharsets.US_ASCII));
        out.write(first, 0, 5);
        out.flush();
        // Gives the partial bytes time to reach the control, so the false result below comes from
        // an incomplete frame and not from data still in transit.
        Thread.sleep(100);
        LongRef result = new LongRef(0);
        assertFalse(control.ReadStatus(new StringRef(""), result));
        assertEquals(0x800A0450L, result.getLongValue());
        out.write(first, 5, first.length - 5);
        out.write(frame("40", '2'));
        out.flush();
        // The completed 41 frame comes out first, as the 7 characters between STX and ETX, with
        // the leading junk dropped. While the 40 frame is still queued, the result is 0x800A044E.
        assertEquals("4120000", readStatus(result));
        assertEquals(0x800A044EL, result.getLongValue());
        assertEquals("4020000", readStatus(result));
        assertFalse(control.ReadStatus(new StringRef(""), result));
        assertEquals(0x800A0450L, result.getLongValue());
    }

    @Test
    public void getStatusTakesTheAnswerAndLeavesAutomaticStatusUnread() throws Exception {
        // GetStatus blocks waiting for the answer, so the printer side runs on its own thread. It
        // checks that the request is exactly {WS|}, then sends an automatic frame before the
        // answer frame.
        Thread answer = new Thread(() -> {
            try {
                byte[] request = new byte[5];
                new java.io.DataInputStream(printer.getInputStream()).readFully(request);
                assertEquals("{WS|}", new String(request, StandardCharsets.US_ASCII));
                printer.getOutputStream().write(frame("40", '2'));
                printer.getOutputStream().write(frame("00", '1'));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        answer.start();
        StringRef status = new StringRef("");
        LongRef result = new LongRef(-1);
        assertTrue(control.GetStatus(status, result));
        answer.join();
        // GetStatus takes the type-1 answer even though the automatic frame arrived first, and the
        // automatic 40 frame stays queued for ReadStatus.
        assertEquals("0010000", status.getStringValue());
        assertEquals(0, result.getLongValue());
        assertEquals("4020000", readStatus(result));

        // With nobody answering and a receive timeout of 1, GetStatus fails with 0x800A03ED.
        control.setRecvTimeout(1);
        assertFalse(control.GetStatus(status, result));
        assertEquals(0x800A03EDL, result.getLongValue());
    }

    @Test
    public void writePortEncodesWithTheCodePageAndPrintModeSelects() throws Exception {
        LongRef result = new LongRef(0);
        // With code page 932, U+3042 is written as the two bytes 82 A0 expected below.
        control.setCodePage(932);
        assertTrue(control.WritePort("\u3042", result));
        assertTrue(control.SetPrintMode(0x31, result));
        // Mode 0x31 is accepted and sends {M;1|}, while 0x32 is rejected with 0x800A03EE.
        assertFalse(control.SetPrintMode(0x32, result));
        assertEquals(0x800A03EEL, result.getLongValue());
        IntRef count = new IntRef(-1);
        assertTrue(control.GetSendBuffCount(count, result));
        assertEquals(0, count.getIntValue());
        InputStream in = printer.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reads one byte at a time until all 8 have arrived, since TCP may split them across
        // reads.
        while (got.size() < 8) {
            got.write(in.read());
        }
        assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0xa0, '{', 'M', ';', '1', '|', '}'}, got.toByteArray());
    }

    @Test
    public void badPortSettingsAndClosedPortsReportTheirCodes() {
        LongRef result = new LongRef(0);
        control.ClosePort(result);
        assertFalse(control.WritePort("X", result));
        assertEquals(0x800A03EAL, result.getLongValue());
        assertFalse(control.ReadStatus(new StringRef(""), result));
        assertEquals(0x800A03EAL, result.getLongValue());
        // A missing port, a non-numeric port and a non-TCP setting all fail OpenPort with the same
        // code.
        for (String setting : new String[] {"TCP://127.0.0.1", "TCP://127.0.0.1:abc", "COM1:"}) {
            control.setPortSetting(setting);
            assertFalse(setting, control.OpenPort(2, result));
            assertEquals(setting, 0x800A03EBL, result.getLongValue());
        }
    }

    @Test
    public void messagesFollowTheLanguage() {
        StringRef message = new StringRef("");
        // Message text is loaded from files under this path; language 1 gives the English texts
        // and 0 the Japanese ones.
        control.setSystemPath("src/main/assets");
        control.setLanguage(1);
        assertTrue(control.GetMessage(0x800A03E9L, message));
        assertEquals("Could not open the port. Check that the printer is on and reachable.", message.getStringValue());
        // A negative code is looked up as well, and an unknown code returns false.
        assertTrue(control.GetMessage(-2146824288L, message));
        assertEquals("This device does not support NFC.", message.getStringValue());
        assertFalse(control.GetMessage(0x800A0001L, message));
        // A status message is found from the full 7-character status or from its two-digit status
        // alone; an empty string or an unknown status fails.
        assertTrue(control.GetMessage("0010000", message));
        assertEquals("Normal", message.getStringValue());
        assertFalse(control.GetMessage("", message));
        assertFalse(control.GetMessage("9910000", message));
        control.setLanguage(0);
        assertTrue(control.GetMessage(0x800A03E9L, message));
        assertEquals("ポートをオープンできません。プリンタの電源と接続を確認してください。", message.getStringValue());
        assertTrue(control.GetMessage("00", message));
        assertEquals("正常", message.getStringValue());
    }
}
