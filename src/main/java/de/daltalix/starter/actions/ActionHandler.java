package de.daltalix.starter.actions;

/**
 * Hands out the native actions of the running system: Windows, or the macOS implementation on
 * every other system.
 */
public class ActionHandler {
    public static NativeActions getNativeActions() {
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            return new WindowsNativeActions();
        }
        return new MacNativeActions();
    }
}
