/*
 * Declares the file-system operations the application relies on: copying, moving, renaming,
 * deleting, listing and zipping files, checking and granting write access, finding the data folder
 * and letting the user pick a directory.
 */
package at.grid.cms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;

public interface OntologyFileAccess {
    File getApplicationDataFolder();
    boolean isUsingUserHome();
    public boolean copy(File fromFile, File toFile);
    public boolean copyIgnoreExisting(File fromFile, File toFile);
    public boolean rename(File fromFile, File toFile);
    public boolean move(File fromFile, File toFile);
    public boolean delete(File f);
    public boolean mkdirs(File f);
    public ArrayList<File> getFileList(File folder);
    public OutputStream outputStream(File f) throws FileNotFoundException;
    /**
     * Returns a String, not a boolean; OntologyFileAccessImpl returns null on success and an error
     * message on failure.
     */
    public String zipFile(File fin, File fzip);
    public void setHidden(File file, boolean hidden);
    public boolean checkWriteAccess(File f);
    public void setWritePermission(File f);
    public File getDirectorySelection(String title, File root);
}
