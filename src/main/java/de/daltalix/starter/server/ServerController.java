/*
 * Drives a local server's lifecycle as a state machine. checkPorts makes sure three ports are
 * free, then startServer triggers a native start and polls an HTTP HEAD check until it succeeds or
 * 60 seconds pass; stopServer triggers a native stop and polls until the server port refuses
 * connections. Every state change goes through setNewState, which updates the shared state under a
 * lock and notifies the callback. One polling job at a time is kept in activePollingJob, and
 * starting or stopping cancels it first. After a successful start, a keep-alive poll sets ERROR
 * when the check fails.
 */
package de.daltalix.starter.server;

import de.daltalix.starter.NativeStarter;
import de.daltalix.starter.ServerHandler;
import de.daltalix.starter.actions.ProcessResultAsync;
import de.daltalix.starter.network.NetworkListenThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

public class ServerController {
    /**
     * Guards only the state write and callback; the polling field is guarded by the instance
     * monitor through the synchronized methods.
     */
    private Object stateSync = new Object();
    private ServerState serverState = ServerState.UNKNOWN;
    private ServerStatusCallback statusChangeCallback;
    /**
     * One thread, so the checks from updateStateAsync run one at a time and off the caller's
     * thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(5);
    /**
     * The running start, stop or keep-alive poll, replaced and cancelled through
     * cancelActivePolling.
     */
    private ScheduledFuture<?> activePollingJob = null;
    private static ServerController INSTANCE = null;


    /**
     * Pairs a repeating check with a one-shot timeout timer; the job is set only after scheduling
     * through setJob, so subclasses null-check getJob.
     */
    private abstract class AbstractJobRunnable implements Runnable {
        private ScheduledFuture<?> job;
        private ScheduledFuture<?> timeoutJob;

        /**
         * The timer sets ERROR after timeOut seconds unless a successful check cancels it first, or
         * the poll itself was cancelled by a later start or stop.
         */
        public AbstractJobRunnable(int timeOut) {
            timeoutJob = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!job.isCancelled()) {
                        setNewState(ServerState.ERROR);
                    }
                }
            }, timeOut, TimeUnit.SECONDS);
        }

        public ScheduledFuture<?> getJob() {
            return job;
        }

        public ScheduledFuture<?> getTimeoutJob() {
            return timeoutJob;
        }

        public void setJob(ScheduledFuture<?> job) {
            this.job = job;
        }
    }

    /**
     * The callback is used only on the first call; later arguments are ignored once the instance
     * exists.
     */
    public static ServerController getInstance(ServerStatusCallback statusChangeCallback){
        if (INSTANCE == null){
            INSTANCE = new ServerController(statusChangeCallback);
        }
        return INSTANCE;
    }

    private ServerController(ServerStatusCallback statusChangeCallback) {
        this.statusChangeCallback = statusChangeCallback;
    }

    public boolean isServerStarting(){
        return ServerState.STARTING.equals(serverState);
    }

    public boolean isServerStarted(){
        return ServerState.STARTED.equals(serverState);
    }

    /**
     * Writing and notifying under one lock makes callbacks arrive in write order; the callback
     * runs on whichever thread calls this, often a scheduler or executor thread.
     */
    private void setNewState(ServerState newState) {
        synchronized (stateSync) {
            serverState = newState;
            statusChangeCallback.statusChanged(serverState);
        }
    }

    public void checkPortsServer() {
        // A new thread keeps the caller free while the port queries and the following startServer
        // run.
        new Thread(()->checkPorts()).start();
    }
    public void startServer() {
        try {
            // Cancelling first stops an older keep-alive or stop poll from overwriting STARTING
            // with ERROR or STOPPED.
            cancelActivePolling();
            System.out.println("Starting Server...");
            setNewState(ServerState.STARTING);
            NativeStarter.NATIVE_ACTIONS.triggerServerStart();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Error starting Server");
            // The start poll below still runs; with no server it ends in ERROR when the 60-second
            // timer fires.
            setNewState(ServerState.STOPPED);
        }
        pollForStartStatus();
    }

    /**
     * The first port reported as occupied sets ERROR, shows the process name and returns without
     * starting; if a query throws, the exception is printed and the start goes ahead anyway.
     */
    private void checkPorts() {
        System.out.println("Checking Ports...");
        setNewState(ServerState.CHECKING_PORTS);
        try {
            List<ProcessResultAsync> results = new ArrayList<>();
            results.add(NativeStarter.NATIVE_ACTIONS.getProcessOfTCPPort(ServerHandler.LOCAL_SERVER_PORT));
            results.add(NativeStarter.NATIVE_ACTIONS.getProcessOfTCPPort(ServerHandler.SHUT_DOWN_PORT));
            results.add(NativeStarter.NATIVE_ACTIONS.getProcessOfUDPPort(NetworkListenThread.APJ_CLIENT_PING_PORT));

            for (ProcessResultAsync result : results) {
                Optional<String> processName = result.getProcessName();
                if (processName.isPresent()) {
                    System.out.println("Port " + result.getPort() + " is occupied by process.");
                    setNewState(ServerState.ERROR);
                    // The Alert must be built and shown on the JavaFX application thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Alert a = new Alert(Alert.AlertType.ERROR);
                            NativeStarter.setDialogStyle(a);
                            a.setTitle("Problem beim Starten");
                            a.setHeaderText("Port-Konflikt");
                            TextArea textArea = new TextArea(processName.get());
                            textArea.setEditable(false);
                            textArea.setWrapText(true);
                            a.getDialogPane().setContent(textArea);
                            a.show();
                        }
                    });
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startServer();
    }

    public void stopServer() {
        try {
            cancelActivePolling();
            System.out.println("Stopping Server...");
            setNewState(ServerState.STOPPING);
            NativeStarter.NATIVE_ACTIONS.triggerServerStop();
        } catch (IOException e) {
            System.err.println("Error stopping Server");
            // The stop poll still runs and can report STOPPED if the port is already closed.
            setNewState(ServerState.UNKNOWN);
        }
        pollForStopStatus();
    }

    /**
     * cancel(true) interrupts a check in progress; the keep-alive job also calls this on itself,
     * cancelling its own future.
     */
    private synchronized void cancelActivePolling(){
        ScheduledFuture<?> job = activePollingJob;
        activePollingJob = null;
        if (job != null){
            job.cancel(true);
        }
    }
    private class StartJobRunnable extends AbstractJobRunnable {

        public StartJobRunnable(int timeOut) {
            super(timeOut);
        }

        @Override
        public void run() {
            if (checkLocalServerConnection()) {
                // Cancelling the timer and the poll keeps the timer from replacing STARTED with
                // ERROR.
                getTimeoutJob().cancel(false);
                ScheduledFuture<?> job = getJob();
                if (job != null) {
                    job.cancel(false);
                }
                setNewState(ServerState.STARTED);
                pollActiveStatus();
            }
        }
    }

    /**
     * Here success is a failed TCP connect, meaning nothing listens on the server port; a connect
     * that works just waits for the next round.
     */
    private class StopJobRunnable extends AbstractJobRunnable {

        public StopJobRunnable(int timeOut) {
            super(timeOut);
        }

        @Override
        public void run() {
            try {
                Socket socket = new Socket(ServerHandler.LOCAL_SERVER_IP, ServerHandler.LOCAL_SERVER_PORT);
                socket.close();
            } catch (Exception e) {
                getTimeoutJob().cancel(false);
                ScheduledFuture<?> job = getJob();
                if (job != null) {
                    job.cancel(false);
                }
                setNewState(ServerState.STOPPED);
            }
        }
    }

    private synchronized void pollForStartStatus() {
        // Checks run at 10, 13, ... 58 seconds, 17 in all, before the timer fires at 60 and sets
        // ERROR.
        StartJobRunnable startRunnable = new StartJobRunnable(60);
        ScheduledFuture<?> job = scheduler.scheduleAtFixedRate(startRunnable, 10, 3, TimeUnit.SECONDS);
        startRunnable.setJob(job);
        activePollingJob = job;
    }

    private synchronized void pollActiveStatus() {
        cancelActivePolling();
        // First check after 5 seconds, then every 5; a single HEAD that does not return 200 ends
        // keep-alive and sets ERROR.
        activePollingJob = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!checkLocalServerConnection()){
                    cancelActivePolling();
                    setNewState(ServerState.ERROR);
                }
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    private synchronized void pollForStopStatus() {
        StopJobRunnable stopRunnable = new StopJobRunnable(10);
        // Checks at 2, 5 and 8 seconds; if the port still accepts connections, the timer sets
        // ERROR at 10.
        ScheduledFuture<?> job = scheduler.scheduleAtFixedRate(stopRunnable, 2, 3, TimeUnit.SECONDS);
        stopRunnable.setJob(job);
        activePollingJob = job;
    }

    /**
     * A refused connect means STOPPED; an open port answering the HEAD with 200 means STARTED plus
     * keep-alive; an open port without 200 also counts as STOPPED.
     */
    public void updateStateAsync() {
        executor.submit(() -> {
            try {
                Socket socket = new Socket(ServerHandler.LOCAL_SERVER_IP, ServerHandler.LOCAL_SERVER_PORT);
                socket.close();
            } catch (Exception e) {
                setNewState(ServerState.STOPPED);
                return null;
            }
            if (checkLocalServerConnection()) {
                setNewState(ServerState.STARTED);
                pollActiveStatus();
            } else {
                setNewState(ServerState.STOPPED);
            }
            return null;
        });
    }

    private boolean checkLocalServerConnection() {
        return checkServerConnection(NativeStarter.serverHandler.LOCAL_SERVER);
    }

    /**
     * Only HTTP 200 gives true; other codes are logged and give false, and any exception gives
     * false without logging.
     */
    public static boolean checkServerConnection(ServerHandler.ServerInfo serverInfo) {
        try {
            HttpURLConnection httpConnection =
                    (HttpURLConnection) serverInfo.getBrowserEntryPoint().openConnection();
            httpConnection.setRequestMethod("HEAD");

            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                System.err.println("Server status code: " + responseCode);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Neither call waits for running tasks to finish.
     */
    public void shutdown(){
        scheduler.shutdown();
        executor.shutdown();
    }
}
