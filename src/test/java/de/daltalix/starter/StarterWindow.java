package de.daltalix.starter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;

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
        System.setProperty("jpackage.app-path", appImage.resolve("bin/starter").toString());
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        Platform.setImplicitExit(false);
        stage = onFx(() -> {
            Stage newStage = new Stage();
            new NativeStarter().start(newStage);
            return newStage;
        });
        return stage;
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) stage.getScene().lookup("#" + id);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds; fails after the timeout. */
    static void await(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }
}
