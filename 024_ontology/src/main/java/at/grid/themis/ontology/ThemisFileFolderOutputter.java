/*
 * Writes output entries as plain files into one target folder: text content is saved and existing
 * files are copied under the given title. Failures are logged per entry and do not stop later
 * writes.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.IOException;

public class ThemisFileFolderOutputter extends ThemisFileOutputter {

    File folder;

    /**
     * Creates a new Outputter instance.
     *
     * @param f target folder to write the files to.
     */
    public ThemisFileFolderOutputter(File f) {
        this.folder = f;
        // The folder is created on construction so that later writes can resolve titles inside it.
        this.folder.mkdirs();
    }

    @Override
    public void close() {
        //do nothing
    }

    @Override
    public void write(String title, String content) {
        try {
            // The title is resolved relative to the folder, so a title containing separators lands
            // in a subfolder.
            Util.stringToFile(content, new File(folder, title));
        } catch (IOException ex) {
            project.getLogger().severe("Error while writing '" + title + "' to file: " + ex.getMessage());
        }
    }

    //adds files
    @Override
    public void write(String title, File f) {
        try {
            Util.copy(f, new File(folder, title));
        } catch (IOException ex) {
            project.getLogger().severe("Error copying '" + f.getName() + "': " + ex.getMessage());
        }
    }
}
