/*
 * Pairs a File with an isroot flag and renders as the file's bare name through toString, not as
 * its full path.
 */
package at.grid.themis.application.ui;

import java.io.File;

public class TreeFile {

    boolean isroot = false;
    File f;

    public TreeFile(File f) {
        this.f = f;
    }

    public TreeFile(File f, boolean isroot) {
        this(f);
        this.isroot = isroot;
    }

    public String toString() {
        return f.getName();
    }

    public File getFile() {
        return f;
    }
}
