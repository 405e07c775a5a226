package at.grid.themis.application.system;

import java.io.IOException;

import org.openide.util.Exceptions;

/**
 * This class provides brief functions to call the Windows on-screen keyboard.
 */
public class Keyboard {
    
    public static void showOnScreen() {
        try {
            // Fixed Windows path; a failed launch is only logged, never reported to the caller.
            Runtime.getRuntime().exec("cmd /c \"C:\\Program Files\\Common Files\\microsoft shared\\ink\\TabTip.exe\"");
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

}
