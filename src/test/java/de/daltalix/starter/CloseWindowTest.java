/*
 * Checks how the starter window answers a close request at three points of a local server start.
 * While the server is starting, a waiting dialog shows and the stage stays open. Once the server
 * is started, a confirmation shows: Cancel keeps both the window and the server, and OK closes the
 * window, after which the server goes down. The window is opened with the server scripts
 * installed.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltalix.starter.server.ServerController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class CloseWindowTest {

    /**
     * Runs even when the test fails midway, so a server started here is ended by its stop script.
     */
    @AfterAll
    static void endServer() throws Exception {
        StarterWindow.stopServer();
    }

    @Test
    void closingIsRefusedWhileTheServerStartsAndAsksOnceItIsStarted() throws Exception {
        Stage stage = StarterWindow.open(true);
        ServerController serverController = ServerController.getInstance(null);
        // The initial state check must settle on stopped first, so that the following status waits
        // see the transitions of this start and not earlier ones.
        StarterWindow.awaitStatus("Server heruntergefahren", 10);
        serverController.startServer();
        StarterWindow.awaitStatus("Starte Server...", 5);

        requestClose(stage);
        // Only waits for the waiting dialog to appear and leaves it open; the stage must still be
        // showing.
        StarterWindow.dialog("Bitte warten");
        assertTrue(stage.isShowing());

        StarterWindow.awaitStatus("Server gestartet", 30);
        requestClose(stage);
        press(StarterWindow.dialog("Server beenden?"), ButtonType.CANCEL);
        assertTrue(stage.isShowing());
        assertTrue(serverController.isServerStarted());

        requestClose(stage);
        press(StarterWindow.dialog("Server beenden?"), ButtonType.OK);
        StarterWindow.await("window closed", 5, () -> !stage.isShowing());
        StarterWindow.awaitStatus("Server heruntergefahren", 15);
    }

    private static void requestClose(Stage stage) {
        // runLater, not onFx: the confirmation waits in a nested event loop until it is answered.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    /**
     * Waits for the dialog's own window to close, because findDialog matches any showing dialog
     * with that header and would otherwise return this old one on the next request.
     */
    private static void press(DialogPane dialog, ButtonType button) throws Exception {
        Window window = dialog.getScene().getWindow();
        StarterWindow.runFx(() -> ((Button) dialog.lookupButton(button)).fire());
        StarterWindow.await("dialog closed", 5, () -> !window.isShowing());
    }
}
