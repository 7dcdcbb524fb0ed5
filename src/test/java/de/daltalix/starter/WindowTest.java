/*
 * Opens the window without an installed server and checks its setup: title, a single icon, the
 * stylesheet, the client-only text in place of the server text, a hidden server pane, a visible
 * searching label and the version.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;
import javafx.stage.Stage;

class WindowTest {

    @Test
    void opensWithClientOnlyTextWhenNoServerIsInstalled() throws Exception {
        // A fresh temporary app image with an empty server folder.
        Stage stage = StarterWindow.open(false);

        assertEquals(NativeStarter.WINDOW_TITLE, stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("/style/styles.css"));
        assertTrue(StarterWindow.<Label>node("clientOnlyText").isVisible());
        assertFalse(StarterWindow.<Label>node("serverAndClientText").isVisible());
        assertFalse(StarterWindow.node("serverPane").isVisible());
        assertTrue(StarterWindow.<Label>node("searchingLabel").isVisible());
        assertEquals(VersionHelper.getVersion(), StarterWindow.<Label>node("versionLabel").getText());
    }
}
