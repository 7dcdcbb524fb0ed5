/*
 * Runs the launcher window. The user either picks a discovered server from a combo box or types
 * host[:port] by hand; the connect action checks that server on a background thread and opens it
 * in the default browser. When a local server is installed, the window also shows its state and
 * starts or stops it. ServerHandler pushes the sorted server list in through updateServers on the
 * JavaFX thread, and the status callback turns ServerController states into button and label
 * states while adding or removing the local server entry. A successful connect couples that
 * server, and barcodes from the native scanner library then open against it. initialize must run
 * after FXML injection, and shutdown stops the connect executor.
 */
package de.daltalix.starter;

import de.daltalix.starter.actions.BarcodeHandlerJNI;
import de.daltalix.starter.server.ServerController;
import de.daltalix.starter.server.ServerState;
import de.daltalix.starter.server.ServerStatusCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.stage.WindowEvent;

public class FXMLController implements BarcodeHandlerJNI.BarcodeCallbackHandler {

	@FXML
	private Label label;

	@FXML
	private Label searchingLabel;

	@FXML
	private Label clientOnlyText;

	@FXML
	private Label serverAndClientText;

	@FXML
	private CheckBox automaticSearchCheckBox;

	@FXML
	private GridPane automaticSearchSection;

	@FXML
	private GridPane manualConnectSection;

	@FXML
	private GridPane serverComboGrid;

	@FXML
	private ComboBox<ServerHandler.ServerInfo> serverCombo;

	@FXML
	private TextField serverTextField;

	@FXML
	private Button connectButton;

	@FXML
	private Label connectStatusLabel;

	@FXML
	private ProgressIndicator connectProgressIndicator;

	@FXML
	private ProgressIndicator autoSearchProgressIndicator;

	@FXML
	Button serverStartButton;

	@FXML
	Button serverStopButton;

	@FXML
	private TitledPane serverPane;

	@FXML
	ProgressIndicator serverProgressIndicator;

	@FXML
	Label serverStatusLabel;

	@FXML
	private Label barcodeCoupledServer;

	@FXML
	private Label versionLabel;

	/**
	 * Chooses which input handleConnectButtonAction reads and which input decides the connect
	 * button's state; automaticSearchChanged keeps it in step with the checkbox.
	 */
	private boolean automaticSearchEnabled = true;

	/**
	 * Connect attempts run here one at a time, off the JavaFX thread, so the network check and the
	 * browser start never block the UI.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Written on the executor thread by setCoupledServer and read on the scanner's thread by
	 * onBarcode; null means no barcode target.
	 */
	private ServerHandler.ServerInfo coupledServer = null;

	/**
	 * Set once in initialize; without an installed server the close handler lets the window close
	 * with no checks.
	 */
	private boolean serverInstalled;

	/**
	 * The callback may fire on any thread, so every UI change is posted to the JavaFX thread.
	 * Every state except STARTED and CHECKING_PORTS calls removeLocalServer, which takes the local
	 * server's entry out of the list; only STARTED adds it back. Discovered servers stay.
	 */
	private ServerStatusCallback serverStatusChangeCallback = new ServerStatusCallback() {
		public void statusChanged(final ServerState newServerState) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					switch (newServerState) {
					case UNKNOWN:
						NativeStarter.serverHandler.removeLocalServer();
						serverProgressIndicator.setVisible(true);
						serverStartButton.setDisable(true);
						serverStopButton.setDisable(true);
						serverStatusLabel.setText("Server-Status wird abgerufen...");
						break;
					case STARTING:
						NativeStarter.serverHandler.removeLocalServer();
						serverProgressIndicator.setVisible(true);
						serverStartButton.setDisable(true);
						serverStopButton.setDisable(true);
						serverStatusLabel.setText("Starte Server...");
						break;
					case STARTED:
						serverProgressIndicator.setVisible(false);
						serverStartButton.setDisable(true);
						serverStopButton.setDisable(false);
						NativeStarter.serverHandler.addLocalServer();
						serverStatusLabel.setText("Server gestartet");
						break;
					case STOPPING:
						NativeStarter.serverHandler.removeLocalServer();
						serverProgressIndicator.setVisible(true);
						serverStartButton.setDisable(true);
						serverStopButton.setDisable(true);
						serverStatusLabel.setText("Server herunterfahren...");
						break;
					case STOPPED:
						NativeStarter.serverHandler.removeLocalServer();
						serverProgressIndicator.setVisible(false);
						serverStartButton.setDisable(false);
						serverStopButton.setDisable(true);
						serverStatusLabel.setText("Server heruntergefahren");
						break;
					case ERROR:
						NativeStarter.serverHandler.removeLocalServer();
						serverProgressIndicator.setVisible(false);
						serverStartButton.setDisable(false);
						serverStopButton.setDisable(false);
						serverStatusLabel.setText("Fehler bei Verbindung mit Server");
						break;
					case CHECKING_PORTS:
						serverStatusLabel.setText("Prüfe Ressourcen");
						serverProgressIndicator.setVisible(true);
						serverStartButton.setDisable(true);
						serverStopButton.setDisable(true);
						break;
					}
				}
			});
		}
	};

	/**
	 * The controller reports its state changes through the callback above, which keeps the server
	 * pane in step with it.
	 */
	private ServerController serverController = ServerController.getInstance(serverStatusChangeCallback);

	/**
	 * Registered in NativeStarter.start as a close-request filter, so it runs before the window
	 * closes; consuming the event keeps the window open.
	 */
	public void exitApplication(WindowEvent event) {
		if(serverInstalled) {
			// While the server is starting, the close is cancelled and a non-blocking info dialog
			// explains why.
			if(serverController.isServerStarting()) {
				event.consume();
				Alert a = new Alert(AlertType.INFORMATION);
				NativeStarter.setDialogStyle(a);
				a.setTitle("Programm beenden");
				a.setHeaderText("Bitte warten");
				a.setContentText("Server startet gerade, bitte Startvorgang abwarten bevor die Applikation beendet wird");
				a.show();
			}
			// Check if server is running
			if (serverController.isServerStarted()) {
				Alert a = new Alert(AlertType.CONFIRMATION);
				NativeStarter.setDialogStyle(a);
				a.setTitle("Programm beenden");
				a.setHeaderText("Server beenden?");
				a.setContentText(
						"Der Server ist aktuell gestartet. Wenn Sie die Applikation schließen kann aus dem Netzwerk nicht mehr auf die lokale Veranstaltung zugegriffen werden.");
				// showAndWait holds the close request until the user answers: OK stops the server
				// and lets the window close, while any other button consumes the event.
				a.showAndWait().ifPresent(new Consumer<ButtonType>() {
					@Override
					public void accept(ButtonType rs) {
						if (rs == ButtonType.OK) {
							serverController.stopServer();
						} else {
							event.consume();
						}
					}
				});
			}
		}
	}

	@FXML
	private void handleConnectButtonAction(ActionEvent event) {
		ServerHandler.ServerInfo serverInfo;
		// In automatic mode with nothing selected, the button state is only refreshed, and no
		// connect is tried.
		if (automaticSearchEnabled) {
			serverInfo = serverCombo.getValue();
			if (serverInfo == null) {
				handleComboAction(null);
				return;
			}
		} else {
			String[] serverPort = serverTextField.getText().split(":");
			int port = 8080;
			if (serverPort.length < 1) {
				return;
			}
			if (serverPort.length > 1) {
				try {
					port = Integer.parseInt(serverPort[1]);
				} catch (Exception e) {
					// A port part that is not a number, such as "host:abc", resets the field to
					// "host" and connects on 8080; this text change also runs the field's
					// listener.
					serverTextField.setText(serverPort[0]);
				}
			}
			try {
				// ServerInfo is an inner class, so it is built through the shared ServerHandler
				// instance; the friendly name is left empty.
				serverInfo = NativeStarter.serverHandler.new ServerInfo("http", serverPort[0], port, "");
			} catch (MalformedURLException | URISyntaxException e) {
				e.printStackTrace();
				return;
			}
		}

		// The UI shows the attempt and disables the button before the task is queued; the task's
		// finally block undoes this.
		connectStatusLabel.setText("Verbinde mit Server...");
		connectStatusLabel.setVisible(true);
		connectProgressIndicator.setVisible(true);
		connectButton.setDisable(true);

		// The lambda returns a value, so it is submitted as a Callable, which lets Thread.sleep
		// throw InterruptedException into the future without a catch.
		executor.submit(() -> {
			try {
				if (!ServerController.checkServerConnection(serverInfo)) {
					// Not reachable
					System.out.println("Server not reachable...");
					Thread.sleep(500);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							connectStatusLabel.setText("Server nicht erreichbar");
						}
					});
					return null;
				}
				try {
					// Coupling happens before the browser starts, so a browser failure still
					// leaves this server as the barcode target.
					setCoupledServer(serverInfo);
					// Start browser
					NativeStarter.NATIVE_ACTIONS.startDefaultBrowser(serverInfo.getBrowserEntryPoint());
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							connectStatusLabel.setVisible(false);
						}
					});
				} catch (MalformedURLException e1) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							connectStatusLabel.setText("Interner Fehler");
						}
					});
					e1.printStackTrace();
				} catch (IOException e1) {
					System.out.println("Error starting Browser");
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							connectStatusLabel.setText("Fehler beim Starten des Browsers");
						}
					});
					e1.printStackTrace();
				}
			} finally {
				// This runs for every outcome, including the early return for an unreachable
				// server, so the button always comes back.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						connectProgressIndicator.setVisible(false);
						connectButton.setDisable(false);
						autoSearchProgressIndicator.setVisible(false);
					}
				});
			}
			return null;
		});
	}

	/**
	 * The field changes at once on the calling thread, but the label is updated later on the
	 * JavaFX thread.
	 */
	private void setCoupledServer(ServerHandler.ServerInfo serverInfo) {
		coupledServer = serverInfo;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (serverInfo == null) {
					barcodeCoupledServer.setText("Nicht gekoppelt mit Server");
				} else {
					barcodeCoupledServer.setText("Gekoppelt mit " + serverInfo.getIp());
				}
			}
		});
	}

	/**
	 * Called by the scanner's native library on its own thread: opens the coupled server's barcode
	 * entry point for the barcode.
	 */
	@Override
	public void onBarcode(String barcode) {
		// Read once into a local, so a concurrent setCoupledServer cannot change the target
		// between the null check and its use.
		ServerHandler.ServerInfo serverInfo = coupledServer;
		if (serverInfo == null) {
			System.out.println("Barcode " + barcode + " ignored: not coupled with a server");
			return;
		}
		try {
			// The raw barcode is appended to the prefix, for example
			// "...index.html?barcode=12345"; a barcode that URI rejects throws URISyntaxException,
			// which is only printed.
			NativeStarter.NATIVE_ACTIONS.startDefaultBrowser(new URI(serverInfo.getBarcodeEntryPointPrefix() + barcode).toURL());
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void handleBarcodeButtonAction(ActionEvent event) {
		if (coupledServer != null) {
			System.out.println(coupledServer.getBrowserEntryPoint().toString());
		}
	}

	@FXML
	private void handleStartServer() {
		// Start goes through a port check first; the CHECKING_PORTS case of the callback shows
		// that step.
		serverController.checkPortsServer();
	}

	@FXML
	private void handleStopServer() {
		serverController.stopServer();
	}

	@FXML
	private void handleComboAction(ActionEvent event) {
		// In manual mode the combo box has no effect on the button.
		if (automaticSearchEnabled) {
			connectButton.setDisable(serverCombo.getValue() == null);
		}
	}

	private void serverTextFieldUpdated(String newValue) {
		if (!automaticSearchEnabled) {
			// isBlank also disables the button for input that is only whitespace.
			connectButton.setDisable(newValue.isBlank());
		}
	}

	@FXML
	private void automaticSearchChanged(ActionEvent event) {
		// The local shadows the field; the field is updated only after the sections have been
		// switched.
		boolean automaticSearchEnabled = automaticSearchCheckBox.isSelected();
		manualConnectSection.setVisible(!automaticSearchEnabled);
		automaticSearchSection.setVisible(automaticSearchEnabled);
		this.automaticSearchEnabled = automaticSearchEnabled;
		// The button state is recomputed from whichever input has just become active.
		if (automaticSearchEnabled) {
			handleComboAction(null);
			autoSearchProgressIndicator.setVisible(true);
		} else {
			serverTextFieldUpdated(serverTextField.getText());
		}
	}

	/**
	 * Called on the JavaFX thread from ServerHandler.publishServerList with its own copy, so
	 * sorting and replacing the items is safe here.
	 */
	public void updateServers(List<ServerHandler.ServerInfo> servers) {
		Collections.sort(servers);
		// The old selection is kept if an equal entry (same protocol, ip and port) is still
		// listed; otherwise the first entry is chosen, which is the local server when present, or
		// null when the list is empty.
		ServerHandler.ServerInfo oldServer = serverCombo.getValue();
		ObservableList<ServerHandler.ServerInfo> items = serverCombo.getItems();
		items.clear();
		items.addAll(servers);
		if (items.contains(oldServer)) {
			serverCombo.setValue(oldServer);
		} else if (items.size() > 0) {
			serverCombo.setValue(items.get(0));
		} else {
			serverCombo.setValue(null);
		}
		handleComboAction(null);
		// An empty list shows the searching label and hides the combo grid; a non-empty list does
		// the opposite.
		searchingLabel.setVisible(items.isEmpty());
		if (items.isEmpty()) {
			autoSearchProgressIndicator.setVisible(true);
		}
		serverComboGrid.setVisible(!searchingLabel.isVisible());
	}

	/**
	 * Defaults are set first, then automaticSearchChanged applies the checkbox state. The UNKNOWN
	 * state is posted directly so the pane shows "fetching" until updateStateAsync reports the
	 * real state.
	 */
	public void initialize() {
		serverInstalled = NativeStarter.NATIVE_ACTIONS.isServerInstalled();
		serverPane.setVisible(serverInstalled);
		clientOnlyText.setVisible(!serverInstalled);
		serverAndClientText.setVisible(serverInstalled);
		searchingLabel.setVisible(true);
		serverComboGrid.setVisible(false);
		connectStatusLabel.setVisible(false);
		connectProgressIndicator.setVisible(false);
		manualConnectSection.setVisible(false);
		automaticSearchChanged(null);
		serverTextField.textProperty()
				.addListener((observable, oldValue, newValue) -> serverTextFieldUpdated(newValue));
		serverStatusChangeCallback.statusChanged(ServerState.UNKNOWN);
		setCoupledServer(null);
		serverController.updateStateAsync();
		versionLabel.setText(VersionHelper.getVersion());
		try {
			// The native library name is the class's simple name, BarcodeHandlerJNI; if it is
			// missing, the window still works without barcodes.
			System.loadLibrary(BarcodeHandlerJNI.class.getSimpleName());
			new BarcodeHandlerJNI().registerBarcodeCallback(this);
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Barcode scanner library not loaded, barcodes are off: " + e.getMessage());
		}
	}

	public void shutdown() {
		// shutdown lets a connect already running finish and accepts no new ones.
		executor.shutdown();
	}

}
