// A stand-in for the device the TCP client connects to, not the device itself. It listens on the
// given port, takes one connection at a time and prints each CR LF ended command it receives.
// Run it without a build: java stubs/Device.java PORT
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Device {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Listening on port " + server.getLocalPort());
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("Connection opened from " + client.getRemoteSocketAddress());
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String command;
                    while ((command = in.readLine()) != null) {
                        System.out.println("Command: " + command);
                    }
                } catch (IOException e) {
                    System.out.println("Connection error: " + e.getMessage());
                }
                System.out.println("Connection ended");
            }
        }
    }
}
