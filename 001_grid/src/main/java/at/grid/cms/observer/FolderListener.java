/*
 * Declares a callback that receives new file names found by a FolderObserver.
 */
package at.grid.cms.observer;

import java.util.ArrayList;

/** Notified by a FolderObserver about files that appeared in the observed folder. */
public interface FolderListener {

    void onNewFiles(FolderObserver observer, ArrayList<String> files);
}
