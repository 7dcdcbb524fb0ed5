/*
 * Defines the platform operations the starter needs: checking for and starting or stopping the
 * server, opening a browser, raising an existing window, and asynchronously finding who holds a
 * TCP or UDP port.
 */
package de.daltalix.starter.actions;

import java.io.IOException;
import java.net.URL;

public interface NativeActions {
    boolean isServerInstalled();

    void triggerServerStart() throws IOException;
    void triggerServerStop() throws IOException;

    void startDefaultBrowser(URL url) throws IOException;
    void bringExistingWindowToFront();

    ProcessResultAsync getProcessOfTCPPort(int port) throws IOException;
    ProcessResultAsync getProcessOfUDPPort(int port) throws IOException;
}
