package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltalix.starter.actions.MacNativeActions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectTest {
    /**
     * Written by whichever thread starts the browser and read by the test thread, which is why it
     * is a copy-on-write list.
     */
    private static final List<URL> opened = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @BeforeAll
    static void openWindowAndServer() throws Exception {
        // Only the entry-point path has a context; other paths get 404 from HttpServer. A backlog
        // of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/DaltaLixJunior/static/index.html", exchange -> {
            // A length of -1 means no response body follows the 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        StarterWindow.open(false);
        // Set after the window has opened, so it replaces whatever start assigned.
        // MacNativeActions is subclassed only to capture startDefaultBrowser.
        NativeStarter.NATIVE_ACTIONS = new MacNativeActions() {
            @Override
            public void startDefaultBrowser(URL url) {
                opened.add(url);
            }
        };
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void clearOpened() {
        opened.clear();
    }

    /**
     * Fires the checkbox only when its state differs. Its handlers run as on a user click, and
     * calling again with the same value changes nothing.
     */
    private static void automaticSearch(boolean enabled) throws Exception {
        CheckBox checkBox = StarterWindow.node("automaticSearchCheckBox");
        StarterWindow.runFx(() -> {
            if (checkBox.isSelected() != enabled) {
                checkBox.fire();
            }
        });
    }

    /**
     * Text and click go into one JavaFX task, so the button's action sees the typed text.
     */
    private static void connect(String typed) throws Exception {
        TextField field = StarterWindow.node("serverTextField");
        Button connectButton = StarterWindow.node("connectButton");
        StarterWindow.runFx(() -> {
            field.setText(typed);
            connectButton.fire();
        });
    }

    @Test
    @Order(1)
    void barcodesOpenTheCoupledServersBarcodePageAndNothingWhileUncoupled() throws Exception {
        // Nothing is coupled yet, so a barcode must open no page.
        NativeStarter.fxController.onBarcode("4711");
        assertTrue(opened.isEmpty());

        automaticSearch(false);
        connect("127.0.0.1:8080");
        // The connect itself opens the first page at index 0, so the barcode page is expected at
        // index 1.
        StarterWindow.await("coupled", 5, () -> opened.size() == 1);
        NativeStarter.fxController.onBarcode("4711");
        assertEquals("http://127.0.0.1:8080/DaltaLixJunior/static/index.html?barcode=4711", opened.get(1).toString());
    }

    @Test
    void connectsToAFoundServer() throws Exception {
        automaticSearch(true);
        // Feeds a hello straight to the server handler without UDP, as if the server had been
        // discovered.
        NativeStarter.serverHandler.serverHello("http", "127.0.0.1", 8080, "Halle 1");
        // The button turning enabled is how the test learns that the found server reached the
        // combo.
        StarterWindow.await("server listed", 5, () -> !StarterWindow.<Button>node("connectButton").isDisabled());
        StarterWindow.fire("connectButton");
        StarterWindow.await("browser opened", 5, () -> opened.size() == 1);
        assertEquals("http://127.0.0.1:8080/DaltaLixJunior/static/index.html?clientversion=" + VersionHelper.getVersion(),
                opened.get(0).toString());
        StarterWindow.await("coupled", 5,
                () -> "Gekoppelt mit 127.0.0.1".equals(StarterWindow.<Label>node("barcodeCoupledServer").getText()));
    }

    @Test
    void connectsByHandWithPort8080WhenNoneOrAnUnparsableOneIsTyped() throws Exception {
        automaticSearch(false);
        Button connectButton = StarterWindow.node("connectButton");
        // Blank text must leave the connect button disabled.
        StarterWindow.runFx(() -> StarterWindow.<TextField>node("serverTextField").setText("  "));
        assertTrue(connectButton.isDisabled());

        // "acht" is no number, so the port falls back to 8080 and the field is reduced to the
        // host.
        connect("127.0.0.1:acht");
        StarterWindow.await("browser opened", 5, () -> opened.size() == 1);
        assertEquals(8080, opened.get(0).getPort());
        assertEquals("127.0.0.1", StarterWindow.<TextField>node("serverTextField").getText());

        // Nothing listens on port 1 on loopback, so the unreachable status shows and no second
        // browser start is recorded.
        connect("127.0.0.1:1");
        StarterWindow.await("unreachable shown", 5,
                () -> "Server nicht erreichbar".equals(StarterWindow.<Label>node("connectStatusLabel").getText()));
        assertEquals(1, opened.size());
    }
}
