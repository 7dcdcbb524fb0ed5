package de.daltalix.starter.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the discovery message in one datagram to APJ_CLIENT_PING_PORT; servers answer with a hello
 * to APJ_SERVER_PING_PORT. The address is the broadcast address unless the system property
 * PING_ADDRESS_PROPERTY names another.
 */
public class ApjUdpPing implements Runnable {
    public static final String PING_ADDRESS_PROPERTY = "starter.pingAddress";

    @Override
    public void run() {
        byte[] message = NetworkListenThread.CLIENT_HELLO_MSG.getBytes();
        // A periodic task that throws is never run again, so errors are printed only.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName(System.getProperty(PING_ADDRESS_PROPERTY, "255.255.255.255"));
            socket.send(new DatagramPacket(message, message.length, address, NetworkListenThread.APJ_CLIENT_PING_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
