/*
 * Implements the starter actions for Windows. Server scripts run through cmd /c in the server
 * folder, the browser opens through rundll32, and an existing window is found by its title and
 * raised with JNA's User32 bindings. A port query starts a PowerShell pipeline that maps the local
 * port to the name of its owning process. The returned parser later waits for that pipeline and
 * turns the first output line into a German message for the user.
 */
package de.daltalix.starter.actions;

import de.daltalix.starter.NativeStarter;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Optional;

public class WindowsNativeActions extends NativeBaseActions implements NativeActions {
    @Override
    protected Process executeNativeCommand(String cmd) throws IOException {
        // Server scripts inherit this JVM's standard streams, so their output goes to the
        // starter's console.
        return nativeCommand(cmd, true);
    }

    private Process nativeCommand(String cmd, boolean redirectIO) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", cmd);
        // Every command, the PowerShell lookups included, runs in the server root, which here is
        // the base default ../server relative to the JVM's working directory.
        pb.directory(getServerRootPath().toFile());
        // Port lookups pass false so that stdout stays a pipe the parser can read; with inheritIO,
        // getInputStream would return an empty stream and the lookup would always come back empty.
        if (redirectIO) {
            pb.inheritIO();
        }
        return pb.start();
    }

    @Override
    protected String getServerStartScriptName() {
        return "start.bat";
    }

    @Override
    protected String getServerStopScriptName() {
        return "stop.bat";
    }

    @Override
    public void startDefaultBrowser(URL url) throws IOException {
        Runtime rt = Runtime.getRuntime();
        rt.exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", "\"" + url.toString() + "\""});
    }
    
    public void bringExistingWindowToFront() {
        WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, NativeStarter.WINDOW_TITLE);
        // FindWindow returns null when no top-level window has exactly this title, and then
        // nothing happens; SW_RESTORE undoes minimizing before the window takes the focus.
        if (hwnd != null) {
            User32.INSTANCE.ShowWindow(hwnd, User32.SW_RESTORE);
            User32.INSTANCE.SetForegroundWindow(hwnd);
        }
    }

    @Override
    public ProcessResultAsync getProcessOfTCPPort(int port) throws IOException {
        WindowsProcessResultParser parser = new WindowsProcessResultParser(port);
        // The port number is put into the PowerShell expression, which prints only the process
        // name, and the parser reads just its first line.
        parser.setProcess(nativeCommand("powershell.exe (Get-Process -Id (Get-NetTCPConnection -LocalPort " + port + ").OwningProcess).ProcessName", false));
        return parser;
    }

    @Override
    public ProcessResultAsync getProcessOfUDPPort(int port) throws IOException {
        WindowsProcessResultParser parser = new WindowsProcessResultParser(port);
        parser.setProcess(nativeCommand("powershell.exe (Get-Process -Id (Get-NetUDPEndpoint -LocalPort " + port + ").OwningProcess).ProcessName", false));
        return parser;        
    }
    
    private static class WindowsProcessResultParser extends AbstractProcessResultParser {
        public WindowsProcessResultParser(int port) {
            super(port);
        }

        @Override
        public Optional<String> getProcessName() throws IOException {
            var process = getProcess();
            if (!checkProcessTimeout(process)) {
                return Optional.empty();
            }
            try (BufferedReader output =  new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String result = output.readLine();
                // A missing or empty first line, or an owner named Idle, is treated as no blocking
                // process.
                if (result == null || "".equals(result) || "Idle".equals(result)) {
                    return Optional.empty();
                }
                return Optional.of("Auf dem lokalen Computer wird auf Port " + getPort() + " bereits der Prozess '" + result + "' ausgeführt. Dieser muss zunächst beendet werden bevor der Server gestartet werden kann.");
            }        
        }
    }
}
