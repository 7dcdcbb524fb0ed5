/*
 * Implements the starter actions for macOS. Server scripts run from a server folder found relative
 * to the app launcher path, and the owner of a port is found by piping netstat through awk in a
 * shell. The constructor switches process launching to FORK and sets the taskbar icon. A port
 * query starts its shell command at once and wraps it in a parser. Calling getProcessName later
 * waits for that command, reads the PID it printed, runs ps to turn the PID into a process name,
 * and builds a German message from it.
 */
package de.daltalix.starter.actions;

import de.daltalix.starter.NativeStarter;

import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;

public class MacNativeActions extends NativeBaseActions implements NativeActions {
    
    public MacNativeActions() {
        // Use FORK as process launch mechanism
        System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
        // Set apple application icon
        try {
            // Taskbar.getTaskbar throws when no taskbar is available, and the outer catch swallows
            // that silently; the inner catch logs a failure of only the icon call, so construction
            // succeeds either way.
            Taskbar taskbar = Taskbar.getTaskbar();
            try {
                taskbar.setIconImage(Toolkit.getDefaultToolkit().getImage(NativeStarter.ICON_IMAGE_URL));
            } catch (final Exception e) {
                System.out.println("The os does not support: 'taskbar.setIconImage'");
                e.printStackTrace();
            }
        } catch (Exception e) {
            // ignore no taskbar exception
        }

    }
    
    @Override
    protected Path getServerRootPath() {
        // Goes two levels up from the launcher and then into the server folder, so
        // /Applications/App.app/Contents/MacOS/App becomes /Applications/App.app/Contents/server;
        // Path.of fails if the jpackage.app-path property is not set.
        return Path.of(System.getProperty("jpackage.app-path")).getParent().getParent().resolve(SERVER_DIR);
    }

    @Override
    protected Process executeNativeCommand(String cmd) throws IOException {
        Runtime rt = Runtime.getRuntime();
        // Runs the script by relative path with an empty environment and the server root as
        // working directory, so the script must sit in that folder and be executable.
        return rt.exec(new String[] {"./" + cmd}, new String[] {}, getServerRootPath().toFile());
    }

    private Process executeBasicCommand(String cmd) throws IOException {
        Runtime rt = Runtime.getRuntime();
        // Hands the whole string to sh -c so that pipes and awk quoting work, with an empty
        // environment and the JVM's working directory.
        return rt.exec(new String[] {
            "sh", "-c", cmd
        }, new String[] {});
    }

    @Override
    protected String getServerStartScriptName() {
        return "start.sh";
    }

    @Override
    protected String getServerStopScriptName() {
        return "stop.sh";
    }

    @Override
    public void startDefaultBrowser(URL url) throws IOException {
        Runtime rt = Runtime.getRuntime();
        rt.exec(new String[] {"open", url.toString()});
    }

    @Override
    public void bringExistingWindowToFront() {
        // Not relevant in MacOS-world
    }

    @Override
    public ProcessResultAsync getProcessOfTCPPort(int port) throws IOException {
        MacProcessResultParser parser = new MacProcessResultParser(port);
        // awk keeps the lines whose fourth column ends in a dot and the port, and prints column
        // 11, which the parser reads as the PID; for port 8080 a local address such as
        // 127.0.0.1.8080 matches.
        parser.setProcess(executeBasicCommand("/usr/sbin/netstat -anvp tcp | awk '$4 ~ /\\." + port + "$/  {print $11}'"));
        return parser;
    }

    @Override
    public ProcessResultAsync getProcessOfUDPPort(int port) throws IOException {
        MacProcessResultParser parser = new MacProcessResultParser(port);
        parser.setProcess(executeBasicCommand("/usr/sbin/netstat -anvp udp | awk '$4 ~ /\\." + port + "$/  {print $11}'"));
        return parser;
    }

    private class MacProcessResultParser extends AbstractProcessResultParser {
        /**
         * Fallback message, used when a PID was found but its name could not be resolved.
         */
        private final Optional<String> UNKNOWN_PROCESS = Optional.of("Auf dem lokalen Computer wird auf Port " + getPort() + " bereits ein unbekannter Prozess ausgeführt. Dieser muss zunächst beendet werden bevor der Server gestartet werden kann.");
    
        public MacProcessResultParser(int port) {
            super(port);
        }
        
        @Override
        public Optional<String> getProcessName() throws IOException {
            Process process = getProcess();
            if (!checkProcessTimeout(process)) {
                return Optional.empty();
            }
            try (BufferedReader output =  new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String result = output.readLine();

                // Only the first output line counts; no line or an empty line means nothing holds
                // the port, and the result is empty.
                if (result == null || "".equals(result)) {
                    return Optional.empty();
                }
                try {
                    System.out.println("PID of blocking process: " + result);
                    // Look up the process name for the PID
                    Process resolveProcess = executeBasicCommand("ps -p " + result + " | awk 'NR==2  {print $4}'");
                    // From here on a PID is known, so a timeout or an empty name gives the
                    // unknown-process message instead of an empty result.
                    if (!checkProcessTimeout(resolveProcess)) {
                        return UNKNOWN_PROCESS;
                    }
                    try (BufferedReader resolveOutput =  new BufferedReader(new InputStreamReader(resolveProcess.getInputStream()))) {
                        String res = resolveOutput.readLine();
                        if (res == null || "".equals(res)) {
                            return UNKNOWN_PROCESS;
                        }
                        return Optional.of("Auf dem lokalen Computer wird auf Port " + getPort() + " bereits der Prozess '" + res + "' ausgeführt. Dieser muss zunächst beendet werden bevor der Server gestartet werden kann.");
                    }
                } catch (NumberFormatException e) {
                    // Unknown error => ignore message
                    return Optional.empty();
                }
            }
        }
    }
}
