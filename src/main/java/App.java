/*
 * A Swing window that acts as a TCP client: the user enters an IPv4 address and port, the input is
 * checked, a socket is opened on a background thread, and typed commands are sent with CR LF
 * appended, with status written to a read-only log. initGUI builds the components and initEvents
 * attaches listeners to them, so the constructor must call them in that order. The socket and
 * stream fields are written by the Connector thread and read by the Send handler. The enabled
 * state of the Connect and Send buttons controls which actions can run, and Send stays disabled
 * until a connection succeeds.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

public class App extends JFrame {
    /**
     * Connection state that each successful Connector run replaces; outputStream is the only one
     * the Send handler uses.
     */
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    private JTextField ipTextField;
    private JTextField portTextField;
    private JTextField commandTextField;
    private JTextArea outputTextArea;
    private JButton btnClear;
    private JButton btnConnect;
    private JButton btnSend;
    private JPanel panel_1;
    private JPanel panel_2;
    /**
     * Builds three regions: the scrolling log in the centre, a grid of inputs and buttons in the
     * north, and the Clear button in the south.
     */
    private void initGUI() {
        setSize(720, 480);
        setTitle("ECE306 TCP Client");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(0, 0));
        
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 15, 0, 15));
        getContentPane().add(panel);
        panel.setLayout(new BorderLayout(0, 0));
        
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollPane);
        
        outputTextArea = new JTextArea();
        scrollPane.setViewportView(outputTextArea);
        outputTextArea.setEditable(false);
        
        // The caret is fetched here, but its update policy is set at the end of this method;
        // ALWAYS_UPDATE makes the caret follow appended text, so the log keeps scrolling even when
        // Connector appends from its own thread.
        DefaultCaret caret = (DefaultCaret)outputTextArea.getCaret();
        
        panel_1 = new JPanel();
        panel_1.setBorder(new EmptyBorder(15, 15, 0, 15));
        getContentPane().add(panel_1, BorderLayout.NORTH);
        GridBagLayout gbl_panel_1 = new GridBagLayout();
        // Eight 88-pixel columns plus a trailing zero entry; only column 1 has weight, so extra
        // width goes to the fields that start there.
        gbl_panel_1.columnWidths = new int[]{88, 88, 88, 88, 88, 88, 88, 88, 0};
        gbl_panel_1.rowHeights = new int[]{15, 0, 0};
        gbl_panel_1.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        gbl_panel_1.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        panel_1.setLayout(gbl_panel_1);
        
        JLabel lblIpAddress = new JLabel("IP Address");
        lblIpAddress.setHorizontalAlignment(SwingConstants.RIGHT);
        GridBagConstraints gbc_lblIpAddress = new GridBagConstraints();
        gbc_lblIpAddress.insets = new Insets(0, 0, 5, 5);
        gbc_lblIpAddress.fill = GridBagConstraints.BOTH;
        gbc_lblIpAddress.gridx = 0;
        gbc_lblIpAddress.gridy = 0;
        panel_1.add(lblIpAddress, gbc_lblIpAddress);
        
        ipTextField = new JTextField();
        GridBagConstraints gbc_ipTextField = new GridBagConstraints();
        // The IP field spans columns 1 to 4, leaving column 5 for the Port label, 6 for its field
        // and 7 for Connect.
        gbc_ipTextField.gridwidth = 4;
        gbc_ipTextField.fill = GridBagConstraints.BOTH;
        gbc_ipTextField.insets = new Insets(0, 0, 5, 5);
        gbc_ipTextField.gridx = 1;
        gbc_ipTextField.gridy = 0;
        panel_1.add(ipTextField, gbc_ipTextField);
        ipTextField.setColumns(10);
        
        JLabel lblPort = new JLabel("Port");
        lblPort.setHorizontalAlignment(SwingConstants.RIGHT);
        GridBagConstraints gbc_lblPort = new GridBagConstraints();
        gbc_lblPort.insets = new Insets(0, 0, 5, 5);
        gbc_lblPort.fill = GridBagConstraints.BOTH;
        gbc_lblPort.gridx = 5;
        gbc_lblPort.gridy = 0;
        panel_1.add(lblPort, gbc_lblPort);
        
        portTextField = new JTextField();
        GridBagConstraints gbc_portTextField = new GridBagConstraints();
        gbc_portTextField.fill = GridBagConstraints.BOTH;
        gbc_portTextField.insets = new Insets(0, 0, 5, 5);
        gbc_portTextField.gridx = 6;
        gbc_portTextField.gridy = 0;
        panel_1.add(portTextField, gbc_portTextField);
        portTextField.setColumns(10);
        
        btnConnect = new JButton("Connect");
        GridBagConstraints gbc_btnConnect = new GridBagConstraints();
        gbc_btnConnect.insets = new Insets(0, 0, 5, 0);
        gbc_btnConnect.fill = GridBagConstraints.BOTH;
        gbc_btnConnect.gridx = 7;
        gbc_btnConnect.gridy = 0;
        panel_1.add(btnConnect, gbc_btnConnect);
        
        JLabel lblCommand = new JLabel("Command");
        lblCommand.setHorizontalAlignment(SwingConstants.RIGHT);
        GridBagConstraints gbc_lblCommand = new GridBagConstraints();
        gbc_lblCommand.insets = new Insets(0, 0, 0, 5);
        gbc_lblCommand.fill = GridBagConstraints.BOTH;
        gbc_lblCommand.gridx = 0;
        gbc_lblCommand.gridy = 1;
        panel_1.add(lblCommand, gbc_lblCommand);
        
        commandTextField = new JTextField();
        GridBagConstraints gbc_commandTextField = new GridBagConstraints();
        // The command field spans columns 1 to 6, so Send sits under Connect in column 7.
        gbc_commandTextField.gridwidth = 6;
        gbc_commandTextField.fill = GridBagConstraints.BOTH;
        gbc_commandTextField.insets = new Insets(0, 0, 0, 5);
        gbc_commandTextField.gridx = 1;
        gbc_commandTextField.gridy = 1;
        panel_1.add(commandTextField, gbc_commandTextField);
        commandTextField.setColumns(10);
        
        btnSend = new JButton("Send");
        GridBagConstraints gbc_btnSend = new GridBagConstraints();
        gbc_btnSend.fill = GridBagConstraints.BOTH;
        gbc_btnSend.gridx = 7;
        gbc_btnSend.gridy = 1;
        panel_1.add(btnSend, gbc_btnSend);
        // Send starts disabled because outputStream is still null until Connector succeeds.
        btnSend.setEnabled(false);
        
        panel_2 = new JPanel();
        panel_2.setBorder(new EmptyBorder(0, 15, 15, 15));
        getContentPane().add(panel_2, BorderLayout.SOUTH);
        panel_2.setLayout(new BorderLayout(0, 0));
        
        btnClear = new JButton("Clear");
        panel_2.add(btnClear);
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }

    private void initEvents(){
        btnClear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                outputTextArea.setText("");
            }
        });

        btnSend.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The command is encoded with the platform default charset and copied into an
                // array two bytes longer; for example "LED ON" becomes 8 bytes ending 13, 10, and
                // an empty command sends only CR LF.
                String command = commandTextField.getText();
                byte[] byte_data = command.getBytes();
                byte[] framed_data = new byte[byte_data.length + 2];
                for (int i = 0; i < byte_data.length; i++) {
                    framed_data[i] = byte_data[i];
                }

                // Terminate the command with CR LF
                framed_data[framed_data.length - 2] = 13;
                framed_data[framed_data.length - 1] = 10;

                try {
                    outputStream.write(framed_data);
                    outputTextArea.append("Data sent: " + command + "\n");
                } catch (IOException ioe) {
                    // Matches one exact message text only to choose the log wording; both branches
                    // treat the connection as gone, re-enabling Connect and disabling Send.
                    if (ioe.getMessage().compareTo("Connection reset by peer: socket write error") == 0) {
                        outputTextArea.append("Connection lost\nDisconnected\n");
                        btnConnect.setEnabled(true);
                        btnSend.setEnabled(false);
                    } else {
                        outputTextArea.append("Error sending data: " + ioe.getMessage() + "\n");
                        outputTextArea.append("Disconnected\n");
                        btnConnect.setEnabled(true);
                        btnSend.setEnabled(false);
                    }
                } catch (Exception e) {
                    outputTextArea.append("Unexepect Exception in btnSend: " + e.getMessage() + "\n");
                }
            }
        });

        btnConnect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    // Both inputs are trimmed and checked here, on the event thread, so bad input
                    // is reported before any thread is started.
                    String ip_string = ipTextField.getText().trim();
                    validateIP(ip_string);
                    int port = validatePort(portTextField.getText().trim());
                    outputTextArea.append("Attempting to connect to " + ip_string + ":" + port + "\n");
                    // A new Connector thread per click; the button is disabled here, before the
                    // thread starts, so a fast double click cannot start two threads.
                    btnConnect.setEnabled(false);
                    new Thread(new Connector(ip_string, port)).start();
                } catch (IOException ioe) {
                    outputTextArea.append(ioe.getMessage() + "\n");
                } catch (Exception e) {
                    outputTextArea.append("Unexepected Exception in btnConnect: " + e.getMessage() + "\n");
                }
            }
        });
    }


    /**
     * Runs once per Connect click on its own thread and disables both buttons while the blocking
     * connect is in progress.
     */
    private class Connector implements Runnable {
        private String ip_string;
        private int port;

        public Connector(String ip_string, int port) {
            this.ip_string = ip_string;
            this.port = port;
        }

        @Override
        public void run() {
            btnConnect.setEnabled(false);
            btnSend.setEnabled(false);
            try {
                // isConnected stays true after a socket is closed, so any earlier socket is closed
                // again here and followed by a one-second pause before the new connection.
                if (socket != null && socket.isConnected()) {
                    socket.close();
                    Thread.sleep(1000);
                }
                // The socket constructor blocks until connected or failed; the streams below are
                // only assigned after it succeeds, so on failure outputStream still refers to any
                // earlier stream.
                socket = new Socket(ip_string, port);
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream = new DataInputStream(socket.getInputStream());

                outputTextArea.append("Connected!\n");
                btnConnect.setEnabled(true);
                // Send is enabled only here, after outputStream exists, because the Send handler
                // writes to outputStream without checking it for null.
                btnSend.setEnabled(true);
            } catch (UnknownHostException e) {
                outputTextArea.append(e.getMessage() + '\n');
                btnConnect.setEnabled(true);
            } catch (IOException e) {
                outputTextArea.append(e.getMessage() + '\n');
                btnConnect.setEnabled(true);
            } catch (InterruptedException e) {
                outputTextArea.append("Sleep interrupted\n");
                btnConnect.setEnabled(true);
            }
        }
        
    }

    /**
     * Parses the text and then checks the range; for example "8080" returns 8080, "0" fails the
     * range check, and "" or "abc" fail parsing, each reported as an IOException.
     */
    private int validatePort(String port) throws IOException {
        if (port == null) throw new IOException("Port must not be null");

        int port_int;
        try {
            port_int = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            throw new IOException("Port must be a number. Valid port range is 1-65535.");
        }

        if (port_int < 1 || port_int > 65535) throw new IOException("Valid port range is 1-65535.");

        return port_int;
    }

    /**
     * Accepts only dotted four-part numeric addresses, so host names are always rejected; it
     * returns nothing and signals failure by throwing.
     */
    private void validateIP(String ip) throws IOException {
        if (ip == null) throw new IOException("IP must not be null");
        
        // Periods are counted first because split drops trailing empty strings; "1.2.3.4." has
        // four periods and fails here.
        int n_periods = 0;
        for (int i = 0; i < ip.length(); i++) {
            if (ip.charAt(i) == '.') {
                n_periods++;
            }
        }

        if (n_periods != 3) throw new IOException("IP must be 4 numbers seperated by periods");

        String[] ip_parts = ip.split("\\.");

        // This catches a trailing period the count cannot: "1.2.3." has three periods but splits
        // into only three parts.
        if (ip_parts.length != 4) throw new IOException("IP must be 4 numbers seperated by periods");

        //Verify that the components of the IP are within 0-255
        for (int i = 0; i < ip_parts.length; i++) {
            int ip_int;
            try {
                // An empty part, as in "1..2.3", fails parsing; parseInt also accepts signs, so
                // "+1" passes, and "-1" reaches the range check below.
                ip_int = Integer.parseInt(ip_parts[i]);
            } catch (NumberFormatException nfe) {
                throw new IOException("IP must be 4 numbers seperated by periods");
            }

            if (ip_int > 255 || ip_int < 0) throw new IOException("IP componenents must be between 0 and 255");
            
        }
    }

    /**
     * Listeners are attached only after initGUI has created the buttons, and the window is shown
     * last.
     */
    public App() {
        initGUI();
        initEvents();
        setVisible(true);
    }

	/**
	 * Only constructs the window; EXIT_ON_CLOSE ends the process when it is closed.
	 */
	public static void main(String[] args) {
        new App();
    }
}
