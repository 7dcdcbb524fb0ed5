/*
 * States ServerController reports through ServerStatusCallback.
 */
package de.daltalix.starter.server;

public enum ServerState {
    UNKNOWN,
    STOPPED,
    STARTING,
    STARTED,
    STOPPING,
    ERROR,
    CHECKING_PORTS
}
