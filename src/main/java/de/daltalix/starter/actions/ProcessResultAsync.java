/*
 * Lets a port lookup run in the background while the caller keeps the port and asks for the
 * blocking process name later.
 */
package de.daltalix.starter.actions;

import java.io.IOException;
import java.util.Optional;

public interface ProcessResultAsync {
    Optional<String> getProcessName() throws IOException;    
    int getPort();
}
