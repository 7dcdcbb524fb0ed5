/*
 * Puts the server script handling shared by the platform classes in one place: the subclasses
 * supply the script names and the way commands run, and this class runs those scripts relative to
 * the server root path.
 */
package de.daltalix.starter.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public abstract class NativeBaseActions implements NativeActions {
    protected static final String SERVER_DIR = "server";

    abstract protected String getServerStartScriptName();
    abstract protected String getServerStopScriptName();

    abstract protected Process executeNativeCommand(String cmd) throws IOException;

    protected Path getServerRootPath() {
        // Default root is ../server, resolved against the JVM's working directory; the macOS class
        // overrides it.
        return Path.of("..", SERVER_DIR);
    }

    public boolean isServerInstalled() {
        // Installed means the start script exists in the absolute server root; the stop script is
        // not checked.
        String serverPath = getServerRootPath().toAbsolutePath().toString();
        File f = new File(serverPath, getServerStartScriptName());
        return f.exists();
    }

    public void triggerServerStart() throws IOException {
        // The returned Process is ignored, so the start call neither waits for the script nor
        // checks its exit code.
        executeNativeCommand(getServerStartScriptName());
    }

    public void triggerServerStop() throws IOException {
        executeNativeCommand(getServerStopScriptName());
    }
}
