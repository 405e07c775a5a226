/*
 * Outputter that splits its output. String entries go into a local zip in the application temp
 * folder, while files are uploaded directly to data/<elementtype> in the project's WebDAV folder.
 * The constructor lists files already on the server so that uploads with the same name are
 * skipped. close finishes the zip and uploads it to the project folder; cancel closes the streams
 * and deletes the local zip instead.
 */
package at.grid.themis.ontology;

import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class writes a themis file and uploads it to the server
 */
public class ThemisFileServerOutputter extends ThemisFileOutputter {
    private final java.io.FileOutputStream fOut;
    private final ZipOutputStream out;
    private final NextCloudWebDAV webdav;
    /** project folder on the server: projects/<uuid> */
    private final String webdavProjectFolder;
    private final File themisFile;
    /**
     * Names from all listed data subfolders are merged into one list, so a match is by file name
     * only, whatever the folder.
     */
    ArrayList<String> filesOnServer = new ArrayList<>();

    public ThemisFileServerOutputter(NextCloudWebDAV webdav, String filename) throws FileNotFoundException {

        this.webdav = webdav;
        // The folder is derived from the project UUID.
        webdavProjectFolder = "projects/" + project.getProjectElement().getUUIDasString();

        themisFile = new File(app.getApplicationDataTempFolder(), filename);
        // A leftover file with the same name is deleted first, and mkdirs creates the parent
        // folder, so the stream always starts an empty zip.
        if (themisFile.exists()) {
            themisFile.delete();
        }
        themisFile.getAbsoluteFile().getParentFile().mkdirs();
        fOut = new FileOutputStream(themisFile);
        out = new ZipOutputStream(fOut);

        // A folder that cannot be listed adds no names, so its files are uploaded again.
        for (String elementtype: new String[]{"observation", "history", "location", "planfile", "info", "icon", "report"}) {
            try {
                filesOnServer.addAll(webdav.getFilenames(webdavProjectFolder + "/data/" + elementtype));
            } catch (IOException e) {

            }
        }
    }


    public void cancel(){
        Util.closeStream(out);
        Util.closeStream(fOut);
        if (themisFile.exists()) themisFile.delete();
    }

    /**
     * Closes the zip file and writes the file to server
     */
    public void close()  {
        // Closing the ZipOutputStream writes the zip's central directory, so it must happen before
        // the upload.
        Util.closeStream(out);
        Util.closeStream(fOut);
        if (webdav != null) {
            try {
                webdav.putFile(webdavProjectFolder, themisFile);

            } catch (IOException ex) {
                project.getLogger().severe("Cannot write to WEBDAV: " + ex.getMessage());
            }
        }
    }

    /**
     * writes a string to the zip
     */
    public void write(String title, String content) {
        try {

            // Only the first write of a title is kept; later writes with the same title are
            // ignored.
            if (entries.contains(title)) return;
            ZipEntry e = new ZipEntry(title);
            entries.add(title);
            out.putNextEntry(e);
            // Content is stored as UTF-8 bytes.
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            out.write(data, 0, data.length);
            out.closeEntry();
        } catch (IOException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * uploads a file to the file server unless it is already there.
     */
    public void write(String title, File f, String elementtype) {
        try {
            // The title is not used; the file is skipped if a file with the same name exists in
            // any listed data folder.
            if (filesOnServer.contains(f.getName())) return;
            webdav.putFile(webdavProjectFolder + "/data/" + elementtype, f);

        } catch (IOException ex) {
            project.getLogger().severe("Cannot write to WEBDAV: "+ex.getMessage());
        }
    }

}
