/*
 * Static helpers that put files, serialized elements and strings into a NextCloud WebDAV store,
 * and create folders there. Each helper catches IOException, shows it in an error dialog, prints
 * the stack trace and returns false. Callers therefore only need to check the boolean result.
 */
package at.grid.themis.ontology;

import at.grid.cms.element.CmsElement;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.IOException;

public class ThemisCloud {

    public static boolean uploadFile(NextCloudWebDAV webdav, File f){
        try {
            webdav.putFile(null, f);
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean uploadElement(NextCloudWebDAV webdav, CmsElement e){
        // Delegates with a null folder, so the element is stored wherever putStringAsZip places a
        // null folder.
        return uploadElement(webdav, null, e);
    }

    /**
     * Returns false for a null element without contacting the server. The entry name is built from
     * the element code and id, so code "location" with id 42 gives "location_42_element.xmlz".
     */
    public static boolean uploadElement(NextCloudWebDAV webdav, String folder, CmsElement e){
        if (e == null) return false;
        try {
            webdav.putStringAsZip(folder, e.toXML(), e.getElementcode() + "_" + e.getId() + "_element.xmlz");
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A null string returns false before any upload; the caller chooses the zipped entry name.
     */
    public static boolean uploadString(NextCloudWebDAV webdav, String folder, String s, String filename){
        if (s == null) return false;
        try {
            webdav.putStringAsZip(folder, s, filename);
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean createFolder(NextCloudWebDAV webdav, String folder){
        try {
            webdav.createFolder(folder);
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }
}
