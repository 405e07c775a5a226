/*
 * Provides one shared folder observer, created on the first getInstance call.
 */
package at.grid.themis.application;

import at.grid.cms.observer.FolderObserver;
import at.grid.themis.ontology.ThemisApplication;

import java.io.File;
import java.util.logging.Logger;

public class ThemisFolderObserver extends FolderObserver {

    private static ThemisFolderObserver observer = null;

    public ThemisFolderObserver(Logger logger, File folder) {
        super(logger, folder);
    }

    public static ThemisFolderObserver getInstance() {
        if (observer == null) {
            // Built with a null logger and the folder taken from the application settings; later
            // calls return this same instance.
            observer = new ThemisFolderObserver(null, ThemisApplication.getInstance().getSettings().getFolderImageObserver().getValue(true));
        }
        return observer;
    }
}
