package at.grid.themis.ontology;

import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each title as one zip entry. A title already written is skipped, so the first content
 * wins.
 */
public class ThemisFileZipOutputter extends ThemisFileOutputter {

    //zip file target
    FileOutputStream fOut;
    //zip stream
    ZipOutputStream out;
    //target file, removed on cancel
    File zipFile;

    /**
     * Creates a new Outputter instance.
     *
     * @param f target file to write the ZIP Stream to.
     * @throws FileNotFoundException
     */
    public ThemisFileZipOutputter(File f) throws FileNotFoundException {
        //delete existing before zipping
        if (f.exists()) {
            f.delete();
        }
        // getAbsoluteFile ensures a parent exists even when f is a bare relative name.
        f.getAbsoluteFile().getParentFile().mkdirs();

        zipFile = f;
        fOut = new FileOutputStream(f);
        out = new ZipOutputStream(fOut);
    }

    /**
     * Close streams.
     */
    @Override
    public void close() {
        // The zip stream is closed first so its central directory is flushed into the file stream
        // before that is closed.
        Util.closeStream(out);
        Util.closeStream(fOut);
    }

    /**
     * Closes the streams and deletes the unfinished ZIP file.
     */
    @Override
    public void cancel() {
        close();
        if (zipFile.exists()) zipFile.delete();
    }

    @Override
    public void write(String title, String content) {
        try {
            // ZipOutputStream rejects duplicate entry names, so repeated titles are ignored
            // silently.
            if (entries.contains(title)) {
                return;
            }
            ZipEntry e = new ZipEntry(title);
            // The title is recorded before putNextEntry. If writing fails, it stays marked and a
            // later retry is skipped.
            entries.add(title);

            out.putNextEntry(e);
            // Entries are always stored as UTF-8 bytes.
            byte[] data = content.getBytes(StandardCharsets.UTF_8);

            out.write(data, 0, data.length);
            out.closeEntry();
        } catch (IOException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    //adds files; the entry is named by title alone, whatever the element type
    @Override
    public void write(String title, File f, String elementtype) {
        if (entries.contains(title)) {
            return;
        }
        // A missing file is logged and not recorded in entries, so a later write under the same
        // title can still succeed.
        if (!f.isFile()) {
            project.getLogger().severe("Cannot create ZIP entry for file '" + f.getAbsolutePath() + "', file not found");
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            entries.add(title);
            ZipEntry zipEntry = new ZipEntry(title);
            out.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the copy.
            while ((length = fis.read(bytes)) >= 0) {
                out.write(bytes, 0, length);
            }
            out.closeEntry();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } catch (IOException ex) {
            Logger.getLogger(ThemisProject.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } finally {
            Util.closeStream(fis);
        }

    }
}
