package at.grid.themis.fx.util;

import java.io.File;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface DirectoryChangeListener {
    /**
     * Wird aufgerufen, wenn sich ein Verzeichnis verändert.
     * @param directory das betroffene Verzeichnis
     */
    void onDirectoryChanged(File directory);
}
