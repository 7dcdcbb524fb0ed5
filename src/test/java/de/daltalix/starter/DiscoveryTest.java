package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.daltalix.starter.network.ApjUdpPing;
import de.daltalix.starter.network.NetworkListenThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class DiscoveryTest {

    @Test
    void pingSendsTheDiscoveryMessageToTheConfiguredAddress() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", NetworkListenThread.APJ_CLIENT_PING_PORT))) {
            server.setSoTimeout(5000);
            new ApjUdpPing().run();
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            server.receive(packet);
            assertEquals(NetworkListenThread.CLIENT_HELLO_MSG, new String(packet.getData(), 0, packet.getLength()));
        }
    }
}
