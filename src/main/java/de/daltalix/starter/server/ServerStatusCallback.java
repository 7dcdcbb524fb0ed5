/*
 * Notified of every ServerController state change, often from background threads.
 */
package de.daltalix.starter.server;

public interface ServerStatusCallback {
    public void statusChanged(ServerState status);
}
