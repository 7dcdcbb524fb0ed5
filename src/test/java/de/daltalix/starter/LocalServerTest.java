/*
 * Drives the local server from the window with the scripts of stubs/server installed. It covers
 * starting, refusal when port 8080 is taken, stopping, stopping while still starting, and a server
 * started outside the window being picked up and later lost. A listener records every text of
 * serverStatusLabel into statusTexts, so tests can check states that pass too quickly to await.
 * The list is cleared before each test, and the server is stopped after each one.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltalix.starter.server.ServerController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

/**
 * The local server started, stopped and watched from the window, with the stand-in server of
 * stubs/server installed beside the starter.
 */
class LocalServerTest {
    private static final String LOCAL_SERVER = "Server auf diesem Computer (127.0.0.1)";
    /**
     * Filled by the listener on the JavaFX thread and read on the test thread.
     */
    private static final List<String> statusTexts = new CopyOnWriteArrayList<>();
    private static ServerController serverController;

    @BeforeAll
    static void openWindow() throws Exception {
        StarterWindow.open(true);
        serverController = ServerController.getInstance(null);
        // Added before the initial status settles, so no later change is missed.
        StarterWindow.runFx(() -> StarterWindow.<Label>node("serverStatusLabel").textProperty()
                .addListener((observable, oldText, newText) -> statusTexts.add(newText)));
        StarterWindow.awaitStatus("Server heruntergefahren", 10);
    }

    @AfterAll
    static void endServer() throws Exception {
        StarterWindow.stopServer();
    }

    @BeforeEach
    void clearStatus() {
        statusTexts.clear();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Stops only when the controller reports the server started, then waits for the stopped
        // status so the next test begins from the same state.
        if (serverController.isServerStarted()) {
            serverController.stopServer();
            StarterWindow.awaitStatus("Server heruntergefahren", 15);
        }
    }

    private static boolean localServerListed() {
        return StarterWindow.listedServers().contains(LOCAL_SERVER);
    }

    /**
     * Starts the server through the native actions rather than the window's buttons, then polls
     * LOCAL_SERVER every 200 ms and fails after 20 s.
     */
    private static void startServerBehindTheStarter() throws Exception {
        NativeStarter.NATIVE_ACTIONS.triggerServerStart();
        long end = System.currentTimeMillis() + 20000;
        while (!ServerController.checkServerConnection(NativeStarter.serverHandler.LOCAL_SERVER)) {
            assertTrue(System.currentTimeMillis() < end, "stand-in server did not come up");
            Thread.sleep(200);
        }
    }

    @Test
    void startsTheServerAfterCheckingItsPortsAndListsIt() throws Exception {
        StarterWindow.fire("serverStartButton");
        StarterWindow.awaitStatus("Server gestartet", 30);
        // Checked through the recorded texts because they may pass before an await could catch
        // them; their order is not checked.
        assertTrue(statusTexts.containsAll(List.of("Prüfe Ressourcen", "Starte Server...")), statusTexts.toString());
        StarterWindow.await("local server listed", 5, LocalServerTest::localServerListed);
    }

    @Test
    void refusesToStartWhenAPortIsTaken() throws Exception {
        try (ServerSocket portOwner = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            StarterWindow.fire("serverStartButton");
            StarterWindow.awaitStatus("Fehler bei Verbindung mit Server", 20);
            TextArea conflict = (TextArea) StarterWindow.dialog("Port-Konflikt").getContent();
            // The conflict text must name the process that owns the port, which here is the test
            // JVM's java.
            assertTrue(conflict.getText().contains("'java'"), conflict.getText());
        }
        // No start was attempted: the starting status never appeared, and start.sh never wrote
        // server.pid.
        assertFalse(statusTexts.contains("Starte Server..."));
        assertFalse(Files.exists(StarterWindow.appImage.resolve("server/server.pid")));
    }

    @Test
    void stopsTheServerAndUnlistsIt() throws Exception {
        startServerBehindTheStarter();
        // Asks the controller to recheck the state, so it notices a server that it did not start
        // itself.
        serverController.updateStateAsync();
        StarterWindow.await("local server listed", 10, LocalServerTest::localServerListed);

        StarterWindow.fire("serverStopButton");
        StarterWindow.awaitStatus("Server heruntergefahren", 15);
        assertTrue(statusTexts.contains("Server herunterfahren..."));
        assertFalse(StarterWindow.onFx(LocalServerTest::localServerListed));
    }

    @Test
    void staysStoppedPastTheStartTimeoutWhenStoppedWhileStarting() throws Exception {
        long started = System.currentTimeMillis();
        StarterWindow.fire("serverStartButton");
        StarterWindow.awaitStatus("Starte Server...", 10);
        StarterWindow.await("server started by start.sh", 10,
                () -> Files.exists(StarterWindow.appImage.resolve("server/server.pid")));
        serverController.stopServer();
        StarterWindow.awaitStatus("Server heruntergefahren", 15);
        // Sleeps until 63 s after the click, which is past the start timeout; for example, with 5
        // s spent so far it sleeps 58 s. If more than 63 s have already passed, the negative
        // argument makes Thread.sleep throw.
        Thread.sleep(started + 63000 - System.currentTimeMillis());
        assertFalse(statusTexts.contains("Fehler bei Verbindung mit Server"), statusTexts.toString());
    }

    @Test
    void showsAServerAlreadyUpAsStartedAndItsLossAsError() throws Exception {
        startServerBehindTheStarter();
        serverController.updateStateAsync();
        StarterWindow.awaitStatus("Server gestartet", 10);

        // Ending the server outside the controller must show as a lost connection, not as a
        // shutdown.
        StarterWindow.stopServer();
        StarterWindow.awaitStatus("Fehler bei Verbindung mit Server", 15);
    }
}
