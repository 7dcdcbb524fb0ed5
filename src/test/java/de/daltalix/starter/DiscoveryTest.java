/*
 * Tests server discovery over real UDP on loopback, with the window opened without a server
 * installed. Hellos are sent from distinct 127.0.0.x source addresses, so each one counts as its
 * own server. The ping test receives ApjUdpPing's datagram itself. The last test rests on timing:
 * entries must vanish about eight seconds after their last hello.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltalix.starter.network.ApjUdpPing;
import de.daltalix.starter.network.NetworkListenThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Discovery: hellos reach the combo through NetworkListenThread and ServerHandler, as main joins them. */
class DiscoveryTest {
    private static NetworkListenThread listenThread;

    @BeforeAll
    static void openWindowAndListen() throws Exception {
        StarterWindow.open(false);
        listenThread = new NetworkListenThread(NativeStarter.serverHandler);
        listenThread.start();
    }

    @AfterAll
    static void stopListening() {
        listenThread.interrupt();
    }

    private static void hello(String fromAddress, String message) throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(fromAddress, 0))) {
            byte[] data = message.getBytes();
            server.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", NetworkListenThread.APJ_SERVER_PING_PORT)));
        }
    }

    private static List<String> listed() throws Exception {
        return StarterWindow.onFx(StarterWindow::listedServers);
    }

    @Test
    void pingSendsTheDiscoveryMessageToTheConfiguredAddress() throws Exception {
        // The datagram only reaches this socket when the configured ping address leads to
        // 127.0.0.1. The five-second timeout makes the receive fail instead of blocking forever.
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", NetworkListenThread.APJ_CLIENT_PING_PORT))) {
            server.setSoTimeout(5000);
            new ApjUdpPing().run();
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            server.receive(packet);
            assertEquals(NetworkListenThread.CLIENT_HELLO_MSG, new String(packet.getData(), 0, packet.getLength()));
        }
    }

    @Test
    void listsHellosLocalAddressFirstAndDropsMalformedOnes() throws Exception {
        hello("127.0.0.3", "JTFO_V2_Server_Hello:http#acht#Bad port");
        hello("127.0.0.4", "JTFO_V1_Server_Hello:http#8080#Wrong prefix");
        hello("127.0.0.2", "JTFO_V2_Server_Hello:http#8080#Halle 2");
        hello("127.0.0.1", "JTFO_V2_Server_Hello:http#9090#Halle 1");

        StarterWindow.await("both listed", 5, () -> StarterWindow.listedServers().containsAll(List.of("Halle 1 (127.0.0.1)", "Halle 2 (127.0.0.2)")));
        List<String> listed = listed();
        assertTrue(listed.indexOf("Halle 1 (127.0.0.1)") < listed.indexOf("Halle 2 (127.0.0.2)"), listed.toString());
        assertFalse(listed.stream().anyMatch(entry -> entry.startsWith("Bad port") || entry.startsWith("Wrong prefix")), listed.toString());
        // Once a server is listed, the searching label is hidden.
        assertFalse(StarterWindow.node("searchingLabel").isVisible());
    }

    @Test
    void discoveredServersOutliveLocalServerChangesAndExpireEightSecondsAfterTheirLastHello() throws Exception {
        String local = "Server auf diesem Computer (127.0.0.1)";
        hello("127.0.0.1", "JTFO_V2_Server_Hello:http#8080#Testserver");
        hello("127.0.0.5", "JTFO_V2_Server_Hello:http#8080#Halle 5");
        StarterWindow.await("hellos listed", 5, () -> StarterWindow.listedServers().containsAll(List.of("Testserver (127.0.0.1)", "Halle 5 (127.0.0.5)")));

        // The local server replaces its own hello's entry when started, and leaves when it stops.
        NativeStarter.serverHandler.addLocalServer();
        NativeStarter.serverHandler.removeLocalServer();
        // Halle 5 must survive both the addition and the removal of the local server.
        StarterWindow.await("local server gone", 5, () -> !StarterWindow.listedServers().contains(local));
        assertTrue(listed().contains("Halle 5 (127.0.0.5)"), listed().toString());

        NativeStarter.serverHandler.addLocalServer();
        // The hellos were sent before this point. After 6 s Halle 5 is still inside its eight
        // seconds; await then allows 4 s more, so it must vanish between about 8 and 10 s. The
        // local server, which sent no hello, must stay.
        Thread.sleep(6000);
        assertTrue(listed().containsAll(List.of(local, "Halle 5 (127.0.0.5)")), listed().toString());
        StarterWindow.await("expired", 4, () -> !StarterWindow.listedServers().contains("Halle 5 (127.0.0.5)"));
        assertTrue(listed().contains(local), listed().toString());
    }
}
