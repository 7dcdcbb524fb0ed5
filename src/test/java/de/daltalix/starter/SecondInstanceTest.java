/*
 * Checks that a second starter process exits when the server ping port is already bound. The test
 * holds that UDP port itself, acting as the first instance, then launches NativeStarter in a new
 * JVM. It expects exit code 0 and the message "Application already running" within 30 s.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daltalix.starter.network.NetworkListenThread;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Control;

class SecondInstanceTest {

    @Test
    void secondStartFindsTheListenPortTakenAndExits() throws Exception {
        try (DatagramSocket firstInstance = new DatagramSocket(NetworkListenThread.APJ_SERVER_PING_PORT)) {
            // JavaFX as modules, as in the app image; the launcher refuses an Application without them.
            String javafx = Stream.of(ObservableValue.class, Application.class, Control.class, FXMLLoader.class)
                    .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath())
                    .collect(Collectors.joining(File.pathSeparator));
            // Uses this JVM's java and class path. starter.pingAddress keeps any ping on loopback,
            // and redirectErrorStream merges stderr into the stream read below, so the message is
            // found on either stream.
            Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--module-path", javafx, "--add-modules", "javafx.controls,javafx.fxml",
                    "-cp", System.getProperty("java.class.path"), "-Dstarter.pingAddress=127.0.0.1",
                    NativeStarter.class.getName()).redirectErrorStream(true).start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            String output = new String(second.getInputStream().readAllBytes());
            // The process output is the failure message, so a failure shows what the second
            // process printed.
            assertEquals(0, second.exitValue(), output);
            assertTrue(output.contains("Application already running"), output);
        }
    }
}
