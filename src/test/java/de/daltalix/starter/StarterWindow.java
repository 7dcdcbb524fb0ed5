/*
 * Shared helpers for the window tests. open builds an app image folder and starts NativeStarter on
 * a new Stage; the other helpers reach that window from the test thread. UI access goes through
 * onFx, which runs on the JavaFX thread and waits up to 10 s. await polls a condition that way
 * every 100 ms until its deadline, and awaitStatus and dialog build on it. appImage and stage are
 * set by open and read by the other helpers, so open must come first.
 */
package de.daltalix.starter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Opens the starter window through NativeStarter.start in an app image laid out in a temporary
 * folder, as the launcher does; one window a test JVM.
 */
final class StarterWindow {
    static Path appImage;
    static Stage stage;

    static Stage open(boolean serverInstalled) throws Exception {
        appImage = Files.createTempDirectory("starter-image");
        Files.createDirectories(appImage.resolve("server"));
        if (serverInstalled) {
            for (String script : new String[] {"start.sh", "stop.sh", "Server.java"}) {
                Files.copy(Path.of("stubs/server", script), appImage.resolve("server").resolve(script));
            }
        }
        // Set as the jpackage launcher sets it, pointing at bin/starter inside the image, beside
        // which the server folder lies.
        System.setProperty("jpackage.app-path", appImage.resolve("bin/starter").toString());
        CountDownLatch started = new CountDownLatch(1);
        // The callback runs once the toolkit is up, and the latch blocks until then.
        Platform.startup(started::countDown);
        started.await();
        // Keeps the toolkit running when the last window closes, since the close test closes the
        // stage and later helpers still need the JavaFX thread.
        Platform.setImplicitExit(false);
        stage = onFx(() -> {
            Stage newStage = new Stage();
            new NativeStarter().start(newStage);
            return newStage;
        });
        return stage;
    }

    /** Ends the stand-in server behind the starter's back, as a crash or a test's cleanup does. */
    static void stopServer() throws Exception {
        // Runs stop.sh in the server folder and waits for it to finish; its exit value is not
        // checked.
        new ProcessBuilder("./stop.sh").directory(appImage.resolve("server").toFile()).start().waitFor();
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        // The FutureTask carries the result or the exception back to the caller. get fails with a
        // TimeoutException after 10 s, so calling this on the JavaFX thread would wait on itself
        // until then.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void runFx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    static void fire(String buttonId) throws Exception {
        runFx(() -> StarterWindow.<ButtonBase>node(buttonId).fire());
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        // Looks the node up by CSS id and gives null when there is none. The cast is unchecked, so
        // a wrong type fails where the result is used.
        return (T) stage.getScene().lookup("#" + id);
    }

    /** The server combo's entries as shown; call on the JavaFX thread. */
    static List<String> listedServers() {
        // Each item's toString, so entries are compared by their shown text.
        return StarterWindow.<ComboBox<?>>node("serverCombo").getItems().stream()
                .map(Object::toString).collect(Collectors.toList());
    }

    static void awaitStatus(String text, int seconds) throws Exception {
        await(text, seconds, () -> text.equals(StarterWindow.<Label>node("serverStatusLabel").getText()));
    }

    /** Waits for the dialog with this header to show. */
    static DialogPane dialog(String header) throws Exception {
        // Waits first, then looks the dialog up again on the JavaFX thread to return it.
        await("dialog " + header, 5, () -> findDialog(header) != null);
        return onFx(() -> findDialog(header));
    }

    private static DialogPane findDialog(String header) {
        // Searches the showing windows for a root DialogPane with exactly this header; the first
        // match wins.
        return Window.getWindows().stream().map(window -> window.getScene().getRoot())
                .filter(root -> root instanceof DialogPane && header.equals(((DialogPane) root).getHeaderText()))
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds; fails after the timeout. */
    static void await(String what, int seconds, BooleanSupplier condition) throws Exception {
        // seconds * 1000L keeps the product in long. The condition is checked before each deadline
        // test, so a condition that holds at the deadline still passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }
}
