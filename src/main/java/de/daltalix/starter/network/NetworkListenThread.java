/*
 * Listens on UDP port 10803 for server announcements and passes each well-formed one, with the
 * sender's address, to a callback. run loops until interrupt is called; interrupt sets the
 * finished flag and closes the socket, which makes a blocked receive fail so the loop sees the
 * flag and ends. If receiving fails while still running, the socket is reopened, with a retry
 * every two seconds until it binds or the thread is stopped.
 */
package de.daltalix.starter.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class NetworkListenThread extends Thread {
    public static final int APJ_CLIENT_PING_PORT = 10802;
    public static final int APJ_SERVER_PING_PORT = 10803;

    public static final String CLIENT_HELLO_MSG = "JTFO_V2_Server_Discovery";

    private DatagramSocket socket;
    /**
     * volatile, so the value set by interrupt from another thread is seen by the run loop.
     */
    private volatile boolean finished = false;

    /**
     * The buffer is reused for every packet; receive cuts longer datagrams to 256 bytes.
     */
    private byte[] buf = new byte[256];

    private ServerHelloCallback callback;

    public interface ServerHelloCallback {
        void serverHello(String protocol, String host, int port, String friendlyName);
    }

    public NetworkListenThread(ServerHelloCallback callback) throws SocketException {
        // Binds the port at once, so construction throws SocketException if another socket already
        // holds it.
        socket = new DatagramSocket(APJ_SERVER_PING_PORT);
        this.callback = callback;
    }

    @Override
    public void run() {

        while (!finished) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                InetAddress address = packet.getAddress();
                // Uses only the received length of the reused buffer and decodes it with the
                // platform default charset.
                String received = new String(packet.getData(), 0, packet.getLength());

                String[] split = received.split(":");
                if (split.length == 2 && "JTFO_V2_Server_Hello".equals(split[0])) {
                    // JTFO_V2_Server_Hello:PROTOKOLL#PORT#ANZEIGENAME
                    String[] infos = split[1].split("#");
                    if (infos.length > 2) {
                        String protocol = infos[0];
                        String port = infos[1];
                        String friendlyName = infos[2];
                        try {
                            callback.serverHello(protocol, address.getHostAddress(),
                                    Integer.parseInt(port), friendlyName);
                        } catch (NumberFormatException e) {
                            System.err.println("Invalid port received from Server: " + port);
                        }
                    }
                }
            } catch (IOException e) {
                if (!finished) {
                    e.printStackTrace();
                }
                // Closes the broken socket and binds again, sleeping two seconds between failed
                // attempts; the loop ends as soon as a bind succeeds or finished is set.
                while (!finished) {
                    // Try reconnecting socket if not disabled
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        socket = new DatagramSocket(APJ_SERVER_PING_PORT);
                        break;
                    } catch (SocketException e1) {
                        e1.printStackTrace();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e2) {
                            // Ignore interrupt while waiting for next retry.
                        }
                    }
                }
            }
        }

    }

    @Override
    public void interrupt() {
        // The flag is set before the socket is closed, so the IOException from the blocked receive
        // is neither printed nor followed by a reconnect.
        finished = true;
        super.interrupt();
        if (socket != null) {
            socket.close();
        }
    }
}
