/*
 * Entry point. main first creates the network listener; a BindException there is taken to mean
 * another instance is running, so it brings that window to the front and exits. Otherwise it
 * starts listening and sends a UDP ping every 4 seconds. launch then blocks until the JavaFX
 * application ends, after which main stops the listener, the ping scheduler, the server handler,
 * the server controller and the window controller. start loads scene.fxml and stores its
 * controller in a static field, which ServerHandler uses to publish server lists.
 */
package de.daltalix.starter;

import de.daltalix.starter.actions.ActionHandler;
import de.daltalix.starter.actions.NativeActions;
import de.daltalix.starter.network.ApjUdpPing;
import de.daltalix.starter.network.NetworkListenThread;
import de.daltalix.starter.server.ServerController;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class NativeStarter extends Application {

	private static final String ICON_PATH = "/img/favicon.png";
	/**
	 * These resources load during class initialization, so if a resource is missing, loading
	 * NativeStarter fails.
	 */
	private static final String STYLE_SHEET = NativeStarter.class.getResource("/style/styles.css").toExternalForm();
    public static final URL ICON_IMAGE_URL = NativeStarter.class.getResource(ICON_PATH);
    private static final Image ICON_IMAGE = new Image(NativeStarter.class.getResourceAsStream(ICON_PATH));

    public static final String WINDOW_TITLE = "Jugend trainiert - Wettkampfprogramm";
    public static NativeActions NATIVE_ACTIONS = ActionHandler.getNativeActions();
    /**
     * Stays null until start has run; ServerHandler checks for null because discovery starts
     * before launch.
     */
    public static FXMLController fxController = null;
    public static ServerHandler serverHandler = new ServerHandler();

    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/style/scene.fxml"));
        Parent root = loader.load();
        fxController = loader.getController();

        Scene scene = new Scene(root);
        scene.getStylesheets().add(STYLE_SHEET);

        stage.setTitle(WINDOW_TITLE);
        stage.setScene(scene);
        stage.getIcons().add(ICON_IMAGE);
        stage.setResizable(false);
        
        // A filter rather than a handler, so exitApplication can consume the close request before
        // the window closes.
        scene.getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, fxController::exitApplication);

        stage.show();
    }

    public static void main(String[] args) throws SocketException, InterruptedException {
    	NetworkListenThread networkListenThread;
    	try {
			// The constructor binds the listening socket, and that bind is the single-instance
			// check.
			networkListenThread = new NetworkListenThread(serverHandler);
		} catch (BindException e) {
			System.out.println("Application already running, trying to bring to foreground...");
			NATIVE_ACTIONS.bringExistingWindowToFront();
			System.out.println("Closing Application");
			System.exit(0);
			return;
		}
    	networkListenThread.start();
    	
    	ScheduledExecutorService pingScheduler = Executors.newScheduledThreadPool(1);
    	// The first ping is sent after 1 second, then one every 4 seconds until shutdown after
    	// launch returns.
    	pingScheduler.scheduleAtFixedRate(new ApjUdpPing(), 1, 4, TimeUnit.SECONDS);
    	
    	// Start frontend:
        launch();
        // Reached only after launch returns, when the JavaFX application has exited.
        System.out.println("Closing Application...");
        networkListenThread.interrupt();
        pingScheduler.shutdown();
        serverHandler.shutdown();
        ServerController.getInstance(null).shutdown();
        fxController.shutdown();
    }
    
	/**
	 * The dialog pane's window is a Stage once the dialog exists, so each dialog gets the app icon
	 * and stylesheet.
	 */
	public static void setDialogStyle(Dialog<?> d) {
		DialogPane dialogPane = d.getDialogPane();
		Stage stage = (Stage) dialogPane.getScene().getWindow();
		stage.getIcons().add(ICON_IMAGE);
		dialogPane.getStylesheets().add(STYLE_SHEET);
	}

}
