/*
 * Stand-in for the label printer (a device that can't be had here): a TCP server on 127.0.0.1
 * that keeps and prints what it receives, answers the status request {WS|} (or ESC WS LF NUL)
 * with a status frame, and after an issue command {XS;I,...|} whose automatic status flag (the
 * last digit before |}) is 1 sends the automatic status: 40 (issue end) while its status is 00,
 * else its status. The status it reports can be set, so error paths can be tried.
 *
 * By hand: java stubs/printer/PrinterStandIn.java [port] [status]   (defaults 9100, 00)
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PrinterStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile String status = "00";
    private volatile boolean echo = false;

    public PrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The two-digit status the printer reports from now on (00 normal, 06 command error, ...). */
    public void setStatus(String status) {
        this.status = status;
    }

    /** Everything received on all connections so far. */
    public synchronized String received() {
        return new String(received.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Status frame: SOH STX, status, type (1 answer, 2 automatic), remaining count, ETX EOT CR LF. */
    public static byte[] frame(String status, char type) {
        return ("\u0001\u0002" + status + type + "0000\u0003\u0004\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "printer-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int size;
            while ((size = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, size);
                }
                String text = new String(buffer, 0, size, StandardCharsets.ISO_8859_1);
                if (echo) {
                    System.out.println("received: " + text.replace("\u001b", "<ESC>").replace("\u0000", "<NUL>"));
                }
                pending.append(text);
                answer(pending, out);
            }
        } catch (IOException e) {
            // connection closed by the app
        }
    }

    /** Answers every complete command in pending and keeps an incomplete one for the next read. */
    private void answer(StringBuilder pending, OutputStream out) throws IOException {
        int end;
        while ((end = nextCommandEnd(pending)) >= 0) {
            String command = pending.substring(0, end);
            pending.delete(0, end);
            if (command.endsWith("WS|}") || command.endsWith("\u001bWS\n\u0000")) {
                out.write(frame(status, '1'));
            } else if (command.contains("XS;I,") && command.endsWith("1|}")) {
                out.write(frame("00".equals(status) ? "40" : status, '2'));
            }
            out.flush();
        }
    }

    private static int nextCommandEnd(StringBuilder pending) {
        int brace = pending.indexOf("|}");
        int esc = pending.indexOf("\n\u0000");
        if (brace < 0 && esc < 0) {
            return -1;
        }
        return brace >= 0 && (esc < 0 || brace < esc) ? brace + 2 : esc + 2;
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        if (args.length > 1) {
            printer.setStatus(args[1]);
        }
        printer.echo = true;
        System.out.println("printer stand-in listening on 127.0.0.1:" + printer.getPort());
        Thread.currentThread().join();
    }
}
