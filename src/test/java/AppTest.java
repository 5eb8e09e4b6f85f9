/*
 * Tests drive the App Swing window through its private text fields and buttons, fetched by
 * reflection, against a loopback ServerSocket that plays the device. Each test gets a new App and
 * a new server; close disposes both. Helpers type into fields, click buttons on the event thread,
 * and poll the output area until a condition holds or ten seconds pass. Connecting to the device
 * means clicking connect, accepting on the server, then waiting for the send button to enable.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppTest {
    private App app;
    private ServerSocket device;
    private JTextField ip;
    private JTextField port;
    private JTextField command;
    private JTextArea output;
    private JButton connectButton;
    private JButton sendButton;
    private JButton clearButton;

    @BeforeEach
    void open() throws Exception {
        app = new App();
        ip = field("ipTextField");
        port = field("portTextField");
        command = field("commandTextField");
        output = field("outputTextArea");
        connectButton = field("btnConnect");
        sendButton = field("btnSend");
        clearButton = field("btnClear");
        // Port 0 lets the system pick a free port, and the loopback address keeps the server
        // local; the timeout makes accept throw after ten seconds instead of hanging a test.
        device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        device.setSoTimeout(10000);
    }

    @AfterEach
    void close() throws Exception {
        device.close();
        SwingUtilities.invokeAndWait(app::dispose);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = App.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(app);
    }

    private void click(JButton button) throws Exception {
        // invokeAndWait returns only after doClick and the button's listeners have run on the
        // event thread.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private void connect(String ipText, String portText) throws Exception {
        ip.setText(ipText);
        port.setText(portText);
        click(connectButton);
    }

    private void send(String commandText) throws Exception {
        command.setText(commandText);
        click(sendButton);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms; on timeout the failure message carries the whole output log.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out; log was:\n" + output.getText());
            Thread.sleep(20);
        }
    }

    private Socket accept() throws Exception {
        Socket accepted = device.accept();
        accepted.setSoTimeout(10000);
        // Accept alone only proves the TCP handshake; waiting for the send button means App has
        // finished handling the connection before the test sends anything.
        waitFor(sendButton::isEnabled);
        return accepted;
    }

    private Socket connectToDevice() throws Exception {
        connect("127.0.0.1", String.valueOf(device.getLocalPort()));
        return accept();
    }

    @Test
    void connectsAndSendsEachCommandFramedWithCrLf() throws Exception {
        assertTrue(app.isVisible());
        assertFalse(sendButton.isEnabled());
        try (Socket accepted = connectToDevice()) {
            assertTrue(output.getText().contains("Attempting to connect to 127.0.0.1:" + device.getLocalPort() + "\nConnected!\n"));
            send("FORWARD 10");
            // An empty command is still framed, so the device receives a bare CR LF.
            send("");
            InputStream in = accepted.getInputStream();
            // "FORWARD 10" is 10 bytes, plus CR and LF makes 12.
            assertArrayEquals("FORWARD 10\r\n".getBytes(), in.readNBytes(12));
            assertArrayEquals(new byte[] {13, 10}, in.readNBytes(2));
            assertTrue(output.getText().endsWith("Data sent: FORWARD 10\nData sent: \n"));
        }
    }

    @Test
    void rejectsBadAddressOrPortBeforeConnecting() throws Exception {
        // Each row is IP text, port text, and the last log line expected, which must match App's
        // wording character for character.
        String[][] cases = {
            {"", "80", "IP must be 4 numbers seperated by periods"},
            {"1.2.3", "80", "IP must be 4 numbers seperated by periods"},
            {"1.2.3.256", "80", "IP componenents must be between 0 and 255"},
            {"127.0.0.1", "eighty", "Port must be a number. Valid port range is 1-65535."},
            {"127.0.0.1", "0", "Valid port range is 1-65535."},
            {"127.0.0.1", "65536", "Valid port range is 1-65535."},
        };
        for (String[] c : cases) {
            connect(c[0], c[1]);
            assertTrue(output.getText().endsWith(c[2] + "\n"), c[0] + ":" + c[1] + " gave " + output.getText());
        }
        // No case may get as far as a connection attempt.
        assertFalse(output.getText().contains("Attempting to connect"));
    }

    @Test
    void logsRefusedConnectionAndLeavesSendDisabled() throws Exception {
        int closedPort = device.getLocalPort();
        // Closing the server frees its port, so connecting to it is refused.
        device.close();
        connect("127.0.0.1", String.valueOf(closedPort));
        waitFor(() -> output.getText().contains("Connection refused") && connectButton.isEnabled());
        assertFalse(sendButton.isEnabled());
    }

    @Test
    void connectWhileConnectedReplacesTheConnection() throws Exception {
        try (Socket first = connectToDevice()) {
            click(connectButton);
            // Clicking connect again reuses the same fields; -1 shows App closed the first socket.
            assertEquals(-1, first.getInputStream().read());
            try (Socket second = accept()) {
                send("LEFT 90");
                assertArrayEquals("LEFT 90\r\n".getBytes(), second.getInputStream().readNBytes(9));
            }
        }
    }

    @Test
    void failedWriteDisconnects() throws Exception {
        // Early writes to the closed peer can still succeed into the send buffer, so the loop
        // keeps sending, at most 100 times, until App logs the disconnect.
        connectToDevice().close();
        for (int i = 0; i < 100 && !output.getText().contains("Disconnected\n"); i++) {
            send("PING");
            Thread.sleep(20);
        }
        assertTrue(output.getText().contains("Error sending data: "));
        assertTrue(output.getText().endsWith("Disconnected\n"));
        assertFalse(sendButton.isEnabled());
        assertTrue(connectButton.isEnabled());
    }

    @Test
    void clearEmptiesTheOutput() throws Exception {
        // Empty fields fail validation, which still writes a message to the output.
        connect("", "");
        assertFalse(output.getText().isEmpty());
        click(clearButton);
        assertEquals("", output.getText());
    }
}
