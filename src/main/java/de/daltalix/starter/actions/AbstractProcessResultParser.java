/*
 * Keeps a started lookup process and the port it concerns, so subclasses can wait for that process
 * and parse its output only when getProcessName is called; setProcess must be called before that.
 */
package de.daltalix.starter.actions;

import java.util.concurrent.TimeUnit;

public abstract class AbstractProcessResultParser implements ProcessResultAsync {
    private Process process;
    private int port;

    public AbstractProcessResultParser(int port) {
        this.port = port;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    protected Process getProcess() {
        return process;
    }

    public int getPort() {
        return port;
    }

    /**
     * Waits at most ten seconds for the process to exit; a timeout or an interrupt is logged and
     * returns false, and callers turn that into an empty or unknown result.
     */
    protected boolean checkProcessTimeout(Process process) {
        try {
            if (process.waitFor(10, TimeUnit.SECONDS)) {
                return true;
            } else {
                System.err.println("Timeout checking port" + getPort());
                return false;
            }
        } catch (InterruptedException e) {
            System.err.println("Interrupted checking port " + getPort());
            return false;
        }
    }
}
