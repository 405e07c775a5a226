/*
 * Provides static helpers for the desktop application: parsing numeric and color input with
 * fallbacks, date arithmetic, rendering an element's attributes as text or HTML, shrinking and
 * re-encoding images in a project's data folder, reconciling upload records in the datastore with
 * files on disk, copying a location with its observations, uploading to a WebDAV share, and
 * exporting a project folder as a .themis file or ZIP archive. Most methods reach shared state
 * through ThemisApplication.getInstance(), chiefly the current project, its datastore and the
 * dialog service, and several return early when no project is open. Image work runs in two steps:
 * getImageFiles or getIconFiles selects files whose long side exceeds a limit, and updateImage
 * rewrites each of them through createImageFile. Both export methods first close the target
 * project if it is the one currently open, then either reopen it quietly to save it or zip its
 * folder directly.
 */
package at.grid.themis.ontology;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.manager.ThemisAttributeManager;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ImageInfo;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.filechooser.FileSystemView;

import org.openide.util.Exceptions;

public class ThemisUtil {

    /**
     * Shared view of the file system, created once at class load; isOnNetworkDrive uses it to walk
     * up to a drive root and read that drive's type description.
     */
    private static FileSystemView fsv = FileSystemView.getFileSystemView();

    /**
     * Returns defaultValue whenever parsing throws, including for null or blank input, or when
     * onlyPositive is set and the number is below zero; zero itself passes. Example: "-3" with
     * default 5 and onlyPositive gives 5, and "abc" gives 5; an error dialog appears only if
     * showMessage is true.
     */
    public static int validateInteger(String val, int defaultValue, boolean onlyPositive, String label, boolean showMessage) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(val);
            // result already holds the parsed value at this point, so it must be reset explicitly.
            if (onlyPositive && result < 0) {
                result = defaultValue;
                if (showMessage) {
                    ThemisApplication.getInstance().getDialog().showErrorDialog("Keine negativen Werte erlaubt für " + label + ": " + val);
                }
            }
        } catch (Exception e) {
            if (showMessage) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Ungültiger Ganzzahl-Wert für " + label + ": " + val);
            }
        }
        return result;
    }

    /**
     * Same contract as validateInteger, but for doubles; a comma as decimal separator such as
     * "1,5" fails to parse and yields defaultValue. A null val makes parseDouble throw a
     * NullPointerException, which the broad catch also turns into the default.
     */
    public static double validateDouble(String val, double defaultValue, boolean onlyPositive, String label, boolean showMessage) {
        double result = defaultValue;
        try {
            result = Double.parseDouble(val);
            if (onlyPositive && result < 0) {
                result = defaultValue;
                if (showMessage) {
                    ThemisApplication.getInstance().getDialog().showErrorDialog("Keine negativen Werte erlaubt für " + label + ": " + val);
                }
            }
        } catch (Exception e) {
            if (showMessage) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Ungültiger Wert für " + label + ": " + val);
            }
        }
        return result;
    }

    /**
     * Expects exactly the "r,g,b" form written by getStringFromColor, with components from 0 to
     * 255, e.g. "255,128,0" gives new Color(255,128,0). Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, spaces around numbers make parseInt throw, out-of-range
     * values make Color throw, and any parts beyond the third are ignored.
     */
    public static Color getColorFromString(String color) {
        String[] rgb = color.split(",");
        return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
    }

    /**
     * Inverse of getColorFromString; the alpha channel is not stored, so a round trip always
     * yields an opaque color.
     */
    public static String getStringFromColor(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Maps idUnit 1 to days, 2 to weeks, 3 to months and 4 to years; every other id falls back to
     * days. count may be negative to move backwards. Calendar.add clamps the day of month, so
     * adding one month to the 31st when the next month has 30 days lands on the 30th; the calendar
     * uses the default time zone.
     */
    public static Date applyPeriodToDate(Date dt, int idUnit, int count) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        int field;
        switch (idUnit) {
            case 1:
                field = Calendar.DAY_OF_YEAR;
                break;
            case 2:
                field = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                field = Calendar.MONTH;
                break;
            case 4:
                field = Calendar.YEAR;
                break;
            default:
                field = Calendar.DAY_OF_YEAR;
                break;
        }
        cal.add(field, count);
        return cal.getTime();
    }

    /**
     * Builds the attribute list for the element's type minus every attribute whose id is in
     * ignoreAtts, then renders it with toString. Both e and ignoreAtts must be non-null here,
     * because the element code is read and the list is queried before delegating, unlike toString
     * which returns null for a null element.
     */
    public static String toStringWithIgnore(CmsElement e, String lb1, String lb2, boolean showStatus, List<String> ignoreAtts, boolean withHtml) {
        String tab;
        String tab1 = "  ";
        tab = tab1;
        StringBuilder sb = new StringBuilder();
        ThemisAttributeManager tam = ThemisApplication.getInstance().getSettings().getAttributeManager(e.getElementcode());
        ArrayList<ThemisAttribute> atts = new ArrayList<ThemisAttribute>();
        for (ThemisAttribute att : tam.getAttributes()) {
            if (!ignoreAtts.contains(att.getId())) {
                atts.add(att);
            }
        }
        return toString(e, lb1, lb2, showStatus, atts, withHtml);
    }

    /**
     * Renders each attribute that has a CMS code, a value on the element and a non-empty text, in
     * the order of atts; a null atts means all attributes of the element's type. Plain text
     * example with lb1 and lb2 set to "\n": label "Name", value "A" gives "Name: \n  A\n". With
     * withHtml the line breaks are ignored and the same pair becomes "<b>Name: </b>  A<br>".
     */
    public static String toString(CmsElement e, String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> atts, boolean withHtml) {
        String tab;
        String tab1 = "  ";
        tab = tab1;
        StringBuilder sb = new StringBuilder();

        if (e == null) {
            return null;
        }

        if (atts == null) {
            atts = ThemisApplication.getInstance().getSettings().getAttributeManager(e.getElementcode()).getAttributes();
        }

        for (ThemisAttribute att : atts) {
            // Attributes without a CMS code have no stored value to look up, so they are skipped
            // before hasAttributeValue is asked.
            if (att.getCmsCode() == null || "".equals(att.getCmsCode())) {
                continue;
            }
            if (!e.hasAttributeValue(att.getCmsCode())) {
                continue;
            }
            // The status attributes with ids "done" and "duedate" are hidden unless showStatus is
            // set.
            if (!showStatus && (att.getId().equals("done") || att.getId().equals("duedate"))) {
                continue;
            }
            String val = e.getAttributeValue(att.getCmsCode());
            if (!val.isEmpty()) {

                // replace \n by <br> if in HTML
                if (withHtml) {
                    // replaceAll treats "\n" as a regex that matches a line feed; in "\r\n" pairs
                    // the carriage return stays in place.
                    val = val.replaceAll("\n", "<br>");
                }

                sb.append(withHtml ? "<b>" : "").append(att.getLabel()).append(": ").append(withHtml ? "</b>" : "")
                        .append(withHtml ? "" : lb1).append(tab).append(val).append(withHtml ? "<br>" : lb2);
            }
        }

        return sb.toString();
    }

    /**
     * Shows the dialog first, then prints the trace; ex must be non-null since printStackTrace is
     * called on it directly.
     */
    public static void showError(String txt, Exception ex) {
        ThemisApplication.getInstance().getDialog().showErrorDialog(txt, ex);
        ex.printStackTrace();
    }

    // ---------------------------------------
    // image files
    // ---------------------------------------
    public enum ImageType {
        IMAGE, ICON
    }

    /**
     * Returns the direct children of root/fld, subfolders included, without descending. A missing
     * folder or a listing error makes listFiles return null, which yields an empty list; the order
     * is whatever the file system reports.
     */
    private static ArrayList<File> getFiles(File root, String fld) {
        ArrayList<File> files = new ArrayList<File>();
        File folder = new File(root, fld);
        File[] fldFiles = folder.listFiles();

        if (fldFiles != null) {
            for (File f : fldFiles) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Gathers the children of data/history and data/location in the project folder and keeps only
     * those whose long side is strictly greater than longside. Example with longside 1600: a
     * 2000x1500 image is kept, a 1600x1200 image is not. A null folder gives an empty list.
     */
    public static ArrayList<File> getImageFiles(ThemisFolder tf, int longside) {
        ArrayList<File> files = new ArrayList<File>();
        if (tf == null) {
            return files;
        }
        File folderRoot = new File(tf.getProjectFolder(), "data");
        files.addAll(getFiles(folderRoot, "history"));
        files.addAll(getFiles(folderRoot, "location"));

        ArrayList<File> filesProcess = new ArrayList<File>();
        for (File f : files) {
            ImageInfo info = new ImageInfo(f);
            if (info.getLongSide() > longside) {
                filesProcess.add(f);
            }
        }
        return filesProcess;
    }

    /**
     * Same selection as getImageFiles, but over the data/icon folder only.
     */
    public static ArrayList<File> getIconFiles(ThemisFolder tf, int longside) {
        ArrayList<File> files = new ArrayList<File>();
        if (tf == null) {
            return files;
        }
        File folderRoot = new File(tf.getProjectFolder(), "data");
        files.addAll(getFiles(folderRoot, "icon"));

        ArrayList<File> filesProcess = new ArrayList<File>();
        for (File f : files) {
            ImageInfo info = new ImageInfo(f);
            if (info.getLongSide() > longside) {
                filesProcess.add(f);
            }
        }
        return filesProcess;
    }

    /**
     * Returns null on success and also on cancellation, otherwise a message: a fixed text for an
     * empty list, or the message of the first failure, which stops the loop and leaves already
     * replaced files in place. quality is a percentage, so 85 becomes 0.85 for the writer. The
     * size check is repeated per file, so a list built with a larger limit still only rewrites
     * images above this longside.
     */
    public static String updateImage(ArrayList<File> files, int longside, float quality, ProgressHandler ph) {
        if (files.isEmpty()) {
            return "Es sind keine Dateien im Ordner vorhanden";
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        float q = quality / 100f;
        // One progress step per input file; count is reported before it is incremented, so
        // progress runs from 0 to size-1.
        ph.switchToDeterminate(files.size());
        int count = 0;
        for (File f : files) {
            if (ph.isCancelled()) {
                return null;
            }

            // read info for old file
            ImageInfo info = new ImageInfo(f);
            // The MIME type of the original file picks the writer, so each image keeps its format.
            String mime = info.getMimeType();

            // check longside
            if (f.isFile() && info.getLongSide() > longside) {
                // The image is decoded and written to a temporary file before it replaces the old
                // file. A longside of 0 keeps the original size and only re-encodes.
                try {
                    // read old image
                    BufferedImage bi = (longside == 0) ? ImageIO.read(f) : Util.resizeImageOnLongSide(ImageIO.read(f), longside);

                    // write new image to a temporary file, then replace the old image
                    File tmp = File.createTempFile("img", "." + Util.getFileExtension(f), f.getParentFile());
                    // The temporary file sits in the same folder and keeps the original extension,
                    // which createImageFile needs to accept the file; a non-null result is an
                    // error message.
                    String err = createImageFile(bi, tmp, mime, q);
                    if (err != null) {
                        tmp.delete();
                        return err;
                    }
                    // REPLACE_EXISTING is required because the original file is still present;
                    // moving within one folder swaps the content in a single step.
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return ex.getMessage();
                }
            }
            ph.progress(count);
            count++;
        }
        return null;
    }

    /**
     * Returns null on success or a message starting with "Error: " on failure. The writer is the
     * first one registered for mime, not derived from the extension; the extension only has to be
     * non-empty. When no writer exists for mime, iter.next throws NoSuchElementException, which
     * ends in the catch below. The writer is disposed on both the success and the failure path.
     */
    public static String createImageFile(BufferedImage bufimg, File outputFile, String mime, float quality) {
        ImageWriter writer = null;
        try {
            String ext = Util.getFileExtension(outputFile);
            if ("".equals(ext)) {
                return "Unknown image format";
            }
            if ("tif".equalsIgnoreCase(ext)) {
                ext = "tiff";
            }

            // create image writer for the mime type
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByMIMEType(mime);
            writer = iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            try {
                // Formats without compression support throw UnsupportedOperationException here;
                // the empty catch lets them be written with default parameters.
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // setCompressionQuality throws IllegalStateException when no compression type is
                // selected, so quality is applied only when the default parameters already name
                // one.
                if (iwp.getCompressionType() != null) {
                    iwp.setCompressionQuality(quality);
                }
            } catch (Exception e) {
            }
            // try-with-resources closes the output stream even when write fails, so the file
            // handle is released before the catch runs.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
                writer.setOutput(ios);

                // write output file
                writer.write(null, new IIOImage(bufimg, null, null), iwp);
            }
            writer.dispose();
            return null;

        } catch (Exception ex) {
            ex.printStackTrace();
            if (writer != null) {
                writer.dispose();
            }
            return "Error: " + ex.getMessage();
        }
    }

    // ---------------------------------------
    // handling files
    // ---------------------------------------
    public static ArrayList<File> removeUnusedUploads() {
        // Deletes each file returned by Util.getFiles for the data folder whose lower-cased name
        // matches no upload item's file name, and returns the files it tried to delete. Matching
        // is by name only, not by path, so a same-named file in any subfolder counts as used. With
        // no open project it returns an empty list and touches nothing.
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return new ArrayList<>();
        }

        // read upload items from DB
        ArrayList<String> filenames = new ArrayList<>();
        // Names are lower-cased on both sides, so the match ignores case.
        for (UploadItem item : project.getDatastorage().getUploadItems(true, null)) {
            File f = item.getFile();
            String fn = f.getName().toLowerCase();
            filenames.add(fn);
        }

        // read files from data folder
        ArrayList<File> notUsed = new ArrayList<>();
        for (File f : Util.getFiles(new File(project.getProjectFolder(), "data"), null, true)) {

            String fn = f.getName().toLowerCase();
            if (!filenames.contains(fn)) {
                notUsed.add(f);
            }
        }

        // remove files
        for (File f : notUsed) {
            // The result of delete is not checked, so a file in the returned list may still exist
            // if deletion failed.
            f.delete();
        }

        // return removed files
        return notUsed;
    }

    /**
     * Encodes bi as JPEG entirely in memory and returns the bytes. compression is the writer's
     * quality from 0 to 1; values outside that range make setCompressionQuality throw
     * IllegalArgumentException.
     */
    public static byte[] writeJPG(BufferedImage bi, float compression) throws IOException {
        // Create A BuffereImageWriter to Compress Image
        ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
        jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpgWriteParam.setCompressionQuality(compression);

        // Create a ByteArrayOutputStream to Store the Compressed Image Bits
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        jpgWriter.setOutput(new MemoryCacheImageOutputStream(baos));

        // Write the Image to the Output Stream
        IIOImage outputImage = new IIOImage(bi, null, null);
        jpgWriter.write(null, outputImage, jpgWriteParam);

        baos.flush();

        // Read the Image Bytes into a Buffer
        byte[] returnImage = baos.toByteArray();

        // Close Stream
        baos.close();

        // return image bytes to caller
        return returnImage;
    }

    /**
     * Turns folder into a customised Windows folder: writes desktop.ini pointing at themis.ico,
     * copies the bundled icon next to it, hides both files and marks the folder as a system folder
     * so the shell reads desktop.ini. Each exception, including a file system without DOS
     * attributes, is caught and logged as severe instead of being thrown.
     */
    public static void setProjectIcon(File folder) {
        try {
            folder.mkdirs();
            File iniFile = new File(folder, "desktop.ini");
            // An existing desktop.ini is kept as is, so a folder customised earlier keeps its
            // settings.
            if (!iniFile.exists()) {
                PrintWriter out = new PrintWriter(iniFile);
                out.write("[.ShellClassInfo]\n"
                        + "IconResource=themis.ico,0\n");
                out.close();
            }

            File imageFile = new File(folder, "themis.ico");
            if (!imageFile.exists()) {
                // A missing resource yields a null URL; the resulting exception ends in the catch
                // below and the remaining steps are skipped.
                URL url = ThemisUtil.class.getResource("/at/grid/themis/ontology/media/themis.ico");
                InputStream iconIS = url.openStream();
                try (OutputStream iconOS = new FileOutputStream(imageFile)) {
                    Util.copy(iconIS, iconOS);
                }
            }
            Files.setAttribute(Paths.get(iniFile.getAbsolutePath()), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(Paths.get(imageFile.getAbsolutePath()), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            // The attrib process is started but not awaited, so the system flag may be set after
            // this method returns.
            Runtime.getRuntime().exec(new String[]{"attrib", "+s", folder.getAbsolutePath()});
        } catch (Exception e) {
            ThemisLogger.logger.severe(e.getLocalizedMessage());
        }
    }

    /**
     * Clears the system flag set by setProjectIcon; failures to start attrib are ignored and the
     * process is not awaited.
     */
    public static void removeSystemFolder(File folder) {
        try {
            Runtime.getRuntime().exec(new String[]{"attrib", "-s", folder.getAbsolutePath()});
        } catch (Exception e) {
        }
    }

    /**
     * Delegates to the File overload with the project folder; a null folder counts as local.
     */
    public static boolean isOnNetworkDrive(ThemisFolder file) {
        if (file == null) {
            return false;
        }
        return isOnNetworkDrive(file.getProjectFolder());
    }

    /**
     * Returns true for UNC paths, which start with two backslashes such as "\\server\share\proj",
     * and for paths whose lower-cased text contains either of the sync folder names checked below.
     * Otherwise it walks up to the drive root and decides by the drive's type description; null
     * input returns false.
     */
    public static boolean isOnNetworkDrive(File file) {
        if (file == null) {
            return false;
        }

        String path = file.getAbsolutePath();
        if (path.startsWith("\\\\")) {
            return true;
        }
        if (path.toLowerCase().contains("onedrive") || path.toLowerCase().contains("one drive")) {
            return true;
        }

        File f = file;
        int counter = 0;
        // The walk stops at a drive, at the top of the hierarchy where getParentFile is null, or
        // after 100 steps, so f may end up on a folder that is not a drive.
        while (!fsv.isDrive(f) && counter < 100 && f.getParentFile() != null) {
            f = f.getParentFile();
            counter++;
        }

        String desc = fsv.getSystemTypeDescription(f);

        // a description starting with "n" marks a network drive
        return desc != null && desc.toLowerCase().startsWith("n");
    }

    /**
     * Returns a new, unsaved-looking copy of the location with locId, or null when no project is
     * open. The copy drops position, label position, barcode and plan link, so it is not placed on
     * any plan. Its observations are copied only when checkForCurrentEvent reports a current
     * event; each copy is linked to the new location and numbered there. The loaded element must
     * be a CmsLocation, otherwise the cast throws ClassCastException.
     */
    public static CmsLocation copyLocation(long locId) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return null;
        }
        CmsLocation origLocation = (CmsLocation) project.loadElement(locId, project.getUser());
        CmsLocation location = (CmsLocation) origLocation.copy("files,observations");
        location.getAttribute("position").clear();
        location.getAttribute("labelposition").clear();
        location.getAttribute("barcode").clear();
        location.getRelationAttribute("plan").clear();

        // copy observations only if there is a current event
        if (project.checkForCurrentEvent(false)) {
            // Ids come from the original location, because the copy was created with its
            // observations left out.
            List<Long> obsIds = origLocation.getRelationAttribute("observations").getElementIds();
            for (long obsId : obsIds) {
                CmsObservation obsOrig = (CmsObservation) project.loadElement(obsId, project.getUser());
                CmsObservation obs = (CmsObservation) obsOrig.copy("location,files,donedate,histories");

                // assign the copied location to this observation
                obs.setLocation(location);
                // The number is requested after the previous copies were attached, so the
                // numbering follows the order of the original's observation ids.
                obs.setNumber(location.getNextObservationNumber());

                // add observation to location
                location.getRelationAttribute("observations").add(obs);
                // The observation is registered both in the relation attribute and through
                // addObservation; the two calls keep separate views of the location's observations
                // in step.
                location.addObservation(obs);
            }
        }

        return location;
    }

    /**
     * Uploads the stream as a ZIP entry named fname to the share given by url and pwd; returns
     * true on success, or shows an error dialog and returns false on IOException. The stream is
     * not closed here, so the caller keeps ownership of it.
     */
    public static boolean uploadFileToNextcloud(String url, String pwd, InputStream is, String fname) {
        NextCloudWebDAV webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
        try {
            webdav.putFileAsZip(is, null, fname);
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Uploads f unchanged to the share; same success and error handling as the stream variant.
     */
    public static boolean uploadFileToNextcloud(String url, String pwd, File f) {
        NextCloudWebDAV webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
        try {
            webdav.putFile(null, f);
            return true;
        } catch (IOException ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Dry run of updateUploadFiles: it fills the status with moves, missing and unused files but
     * changes nothing on disk or in the log tables.
     */
    public static ThemisProjectStatus checkUploadFileStatus(ProgressHandler ph) {
        return updateUploadFiles(false, ph);
    }

    /**
     * Reconciles every upload item with the data folder, where a file belongs at
     * data/<elementtype>/<filename>. A file found flat in data is recorded as a move, a file found
     * nowhere as missing, and in the second pass any data file whose "<id>_" prefix names no
     * upload item is recorded as unused. With doUpdate the moves are made and logged, missing
     * files get a placeholder image, and unused files go to the not-used folder. Returns null
     * without an open project and a partial status on cancel.
     */
    public static ThemisProjectStatus updateUploadFiles(boolean doUpdate, ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return null;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // initialize project update
        ThemisProjectStatus update = new ThemisProjectStatus();

        // read upload items from DB
        ArrayList<UploadItem> items = project.getDatastorage().getAllUploadItems();
        ph.switchToDeterminate(items.size());
        File dataFolder = new File(project.getProjectFolder(), "data");
        ArrayList<Long> uploadIds = new ArrayList<>();

        // write missing image
        File missingImage = new File(project.getTempfileLocation(), "dummy-image.jpg");
        try {
            // used to write file to data folder if missing
            Util.copy(ThemisUtil.class.getResourceAsStream("/at/grid/themis/ontology/media/missing-file.jpg"), new FileOutputStream(missingImage));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        File notUsedFolder = new File(project.getProjectFolder(), "not-used");

        for (UploadItem item : items) {
            if (ph.isCancelled()) {
                return update;
            }
            // Ids are collected before the element type check, so items without a resolvable type
            // still count as in use in the second pass.
            uploadIds.add(item.getId());

            String elementtype = item.getElementtype();
            if (elementtype == null || "".equals(elementtype)) {
                elementtype = project.getDatastorage().getElementtypeById(item.getIdelement());
            }
            if (elementtype == null) {
                update.addErrorUpload(item.getId(), "no element found for this UpdateItem");
                continue;
            }

            // compare name with filename
            String fn = item.getFilename();
            File targetFolder = new File(dataFolder, elementtype);
            // The type folder is created even in a dry run.
            targetFolder.mkdirs();
            File fileInData = new File(dataFolder, fn);
            File fileInTarget = new File(targetFolder, fn);

            if (!fileInTarget.exists()) {
                if (fileInData.exists()) {
                    update.addMoveUpload(fn);
                    project.getLogger().warning("upload item '" + fn + "' not in right folder, need to move");
                    if (doUpdate) {
                        Util.move(fileInData, fileInTarget);
                        project.createActionLog("file_moved", item.getId(), item.getFilename());
                    }
                } else {
                    update.addMissingUpload(item.getId());
                    project.getLogger().severe("upload item '" + fn + "' not found!");
                    if (doUpdate) {
                        try {
                            // used to write file to data folder if missing
                            Util.copy(missingImage, item.getFile());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                project.getLogger().info("upload item '" + fn + "' found, nothing to do");
            }
        }
        // read files from data folder
        for (File f : Util.getFiles(dataFolder, null, true)) {
            // Names follow "<id>_rest", e.g. "123_photo.jpg" yields 123; "photo.jpg" fails to
            // parse, yields -1 and is ignored, as are ids of zero.
            String[] split = f.getName().split("_");
            long id = Util.parseLong(split[0], -1L);
            if (id > 0) {
                if (!uploadIds.contains(id)) {
                    update.addNotUsedUpload(f);
                    project.getLogger().severe("file '" + f.getName() + "' found, not in use");
                    if (doUpdate) {
                        // not-used lies beside data rather than inside it, so moved files are
                        // never scanned again on a later run.
                        notUsedFolder.mkdirs();
                        Util.move(f, new File(notUsedFolder, f.getName()));
                        project.createActionLog("file_delete", id, f.getName());
                    }
                }
            }
        }

        // return project status
        return update;
    }

    /**
     * Reads every row of tdtafileupload, resolves the element type from the row or, when empty,
     * from its element id, moves the file from data/<path> to data/<elementtype>/<path> when only
     * the flat copy exists, and writes the resolved type back to the row. Rows without idelement
     * or without a resolvable type are skipped. Does nothing without an open project.
     */
    public static void updateFileLocations(ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // read upload items from DB
        File dataFolder = new File(project.getProjectFolder(), "data");
        List<DataRecord> recs = project.getDatastorage().executeQuery("select * from tdtafileupload", true).getResult();
        ph.switchToDeterminate(recs.size());
        for (DataRecord rec : recs) {
            ph.progress(recs.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
            if (rec.isEmpty("idelement")) {
                continue;
            }
            long elementid = rec.getLong("idelement");
            long idFileUpload = rec.getLong("idfileupload");
            String elementtype = rec.getString("elementtype");
            if (elementtype == null || "".equals(elementtype)) {
                elementtype = project.getDatastorage().getElementtypeById(elementid);
            }
            if (elementtype == null) {
                continue;
            }

            // compare name with filename
            String fn = rec.getString("path");
            File targetFolder = new File(dataFolder, elementtype);
            targetFolder.mkdirs();
            File fileInData = new File(dataFolder, fn);
            File fileInTarget = new File(targetFolder, fn);
            if (!fileInTarget.exists() && fileInData.exists()) {
                // The move only happens when the target is absent, so an existing file in the type
                // folder is never overwritten.
                project.getFileAccess().move(fileInData, fileInTarget);
            }
            // set elementtype
            project.getDatastorage().executeUpdate("update tdtafileupload set elementtype="
                    + Util.toSqlString(elementtype) + " where idfileupload = " + idFileUpload, true);
        }
    }

    /**
     * Saves the project folder as a .themis file and returns false when no project folder is
     * given, the user refuses to close or overwrite, or saving fails. A null destFile becomes
     * <folder name>.themis beside the project folder, and any other extension is replaced, e.g.
     * "backup.zip" becomes "backup.themis". The project is opened quietly for saving and closed
     * again on both success and failure.
     */
    public static boolean exportProjectAsThemisFile(ThemisFolder themis, File destFile, boolean overwrite, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisApplication app = ThemisApplication.getInstance();
        if (themis == null || !themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return false;
        }

        // close current project
        if (app.getProject().isOpen()) {
            // Only the project being exported is closed; a different open project stays open.
            if (app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
                if (!app.getDialog().showConfirmDialog("project.project-open-close")) {
                    return false;
                }
                app.getProject().close(new Closing().withoutExport().withoutWaiting(), ph);
            }
        }

        // build destFile name from folder
        File projectfolder = themis.getProjectFolder();
        if (destFile == null) {
            destFile = new File(projectfolder.getParentFile(), themis.getFolderName() + ".themis");
        }
        if (!"themis".equalsIgnoreCase(Util.getFileExtension(destFile))) {
            destFile = new File(destFile.getParentFile(), Util.getFileNameWithoutExtension(destFile) + ".themis");
        }
        // With overwrite false the user must confirm and the old file is deleted first; with
        // overwrite true it is left for saveToFile to replace.
        if (destFile.isFile() && !overwrite) {
            if (!app.getDialog().showConfirmDialog("export.zip-already-exists", "export.zip-already-exists.title", new Object[]{destFile.getName()})) {
                return false;
            }
            destFile.delete();
        }

        app.getProject().openProjectQuietly(themis, false, ph);

        ThemisFile tf = app.getProject().getProjectAsThemisFile();
        try {
            tf.saveToFile(destFile, true);
        } catch (IOException ex) {
            app.getProject().close(new Closing().withoutAsking().withoutExport().withoutTrigger(), ph);
            app.getDialog().showErrorDialog("Die Datei kann nicht gespeichert werden: {0}", ex.getMessage());
            return false;
        }

        app.getProject().close(new Closing().withoutAsking().withoutExport().withoutTrigger(), ph);
        return true;
    }

    /**
     * Writes the project folder into a ZIP archive; returns false for a missing project, a refused
     * close or overwrite, or a failure while creating or closing the archive. Destination naming
     * and the closing and overwrite dialogs follow exportProjectAsThemisFile, but with .zip. When
     * the database file is missing it is first restored from the _orig copy, which is removed
     * again afterwards, or from the last file in the backup list, which stays in place.
     */
    public static boolean exportProjectAsZip(ThemisFolder themis, File destFile, boolean overwrite, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisApplication app = ThemisApplication.getInstance();
        if (themis == null || !themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return false;
        }

        // close current project
        if (app.getProject().isOpen()) {
            if (app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
                if (!app.getDialog().showConfirmDialog("project.project-open-close")) {
                    return false;
                }
                app.getProject().close(new Closing().withoutExport().withoutWaiting(), ph);
            }
        }

        // build destFile name from folder
        File projectfolder = themis.getProjectFolder();
        if (destFile == null) {
            destFile = new File(projectfolder.getParentFile(), themis.getFolderName() + ".zip");
        }
        if (!"zip".equalsIgnoreCase(Util.getFileExtension(destFile))) {
            destFile = new File(destFile.getParentFile(), Util.getFileNameWithoutExtension(destFile) + ".zip");
        }
        if (destFile.isFile() && !overwrite) {
            if (!app.getDialog().showConfirmDialog("export.zip-already-exists", "export.zip-already-exists.title", new Object[]{destFile.getName()})) {
                return false;
            }
            destFile.delete();
        }

        File db = new File(projectfolder, "db/themis.h2.db");
        File dborig = new File(projectfolder, "db/themis.h2.db_orig");
        boolean copiedOrig = false;
        if (!db.isFile()) {
            try {
                if (dborig.isFile()) {
                    Util.copy(dborig, db);
                    copiedOrig = true;
                } else {
                    ArrayList<File> files = themis.getDatabaseBackupFileList();
                    if (files != null && !files.isEmpty()) {
                        // The last entry of the backup list is taken as the one to restore.
                        File dbBak = files.get(files.size() - 1);
                        Util.copy(dbBak, db);
                    }
                }
            } catch (IOException e) {

            }
        }
        ph.progress("Speichere Projekt '" + themis.getFolderName() + "'");
        // The 4 fixed steps are the three top-level files plus the database; each data file adds
        // one more.
        int numberOfFiles = 4 + Util.countFilesInSubdirectories(new File(projectfolder, "data"));
        ph.switchToDeterminate(numberOfFiles);

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        boolean success = true;
        try {
            app.getProject().getLogger().info("creating ZIP file: " + destFile.getAbsolutePath());
            Path folder = Paths.get(projectfolder.getAbsolutePath());
            Path zipFilePath = Paths.get(destFile.getAbsolutePath());
            fos = new FileOutputStream(zipFilePath.toFile());
            zos = new ZipOutputStream(fos);

            // zip project files
            addFileToZip(folder, folder, "desktop.ini", zos, ph);
            addFileToZip(folder, folder, "statistics.properties", zos, ph);
            addFileToZip(folder, folder, "themis.ico", zos, ph);

            // zip database
            if (!db.isFile() && dborig.isFile()) {
                addFileToZip(folder, folder, "db/themis.h2.db_orig", zos, ph);
            } else {
                addFileToZip(folder, folder, "db/themis.h2.db", zos, ph);
            }

            // zip data folder
            if (!ph.isCancelled()) {
                addFileToZip(folder, folder, "data", zos, ph);
            }

        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            // close the ZipOutputStream
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
                    success = false;
                    ex.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Only the copy taken from _orig is removed; a database restored from a backup remains in
        // the project folder.
        if (copiedOrig) {
            Util.delete(db);
        }
        return success;
    }

    /**
     * Adds fn below folder to the archive, recursing depth-first into directories; directories
     * produce no entries of their own, so empty folders do not appear. I/O errors for one file are
     * printed and swallowed, so they never change the export's return value. Cancellation is
     * checked on each call, so a cancel leaves a partial archive.
     */
    private static void addFileToZip(Path root, Path folder, String fn, ZipOutputStream zos, ProgressHandler ph) {
        if (ph.isCancelled()) {
            return;
        }
        File f = new File(folder.toFile(), fn);
        // check if folder
        if (f.isDirectory()) {
            File[] filesInFolder = f.listFiles();
            if (filesInFolder != null) {
                for (File ff : filesInFolder) {
                    addFileToZip(root, Paths.get(f.getAbsolutePath()), ff.getName(), zos, ph);
                }
            }
        } else {
            // add file to ZIP
            try {
                ThemisApplication.getInstance().getProject().getLogger().info("adding file to ZIP: " + folder + "/" + fn);
                Path file = Paths.get(f.getAbsolutePath());
                // Entry names are relative to the project folder's parent, so they start with the
                // project folder name, e.g. "demo/data/a.jpg", written with the platform's
                // separator.
                zos.putNextEntry(new ZipEntry(root.getParent().relativize(file).toString()));
                Files.copy(file, zos);
                zos.closeEntry();
                ph.progress(fn);
                // One progress step per file written, matching the count set up in
                // exportProjectAsZip.
                ph.increaseProgress(1);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Reads the key "dialog.<code>.size", e.g. "dialog.location.size", holding "width,height";
     * "800.0,600.0" gives Dimension(800, 600) since decimals are truncated. Without a stored value
     * the defaults are returned if both are non-negative, otherwise null. dialogcode is used as a
     * regex replacement, so "$" or "\" in it have special meaning.
     */
    public static Dimension getWindowSize(String dialogcode, int defaultWidth, int defaultHeight, ThemisApplication app) {
        String dim = app.getConfiguration("dialog.#.size".replaceAll("#", dialogcode));
        if (dim == null) {
            if (defaultHeight >= 0 && defaultWidth >= 0) {
                return new Dimension(defaultWidth, defaultHeight);
            }
            return null;
        }

        String[] dims = dim.split(",");
        return new Dimension(
                (int) Double.parseDouble(dims[0]),
                (int) Double.parseDouble(dims[1])
        );
    }

    /**
     * Stores whole numbers as "width,height" under the same key that getWindowSize reads.
     */
    public static void setWindowSize(String elementcode, Dimension dim, ThemisApplication app) {
        app.setConfiguration("dialog.#.size".replaceAll("#", elementcode),
                dim.width + "," + dim.height,
                true);
    }

    /**
     * Creates a demo project only when no project is open, in the first free folder among
     * demo-project, demo-project2, demo-project3 and so on. A non-null result from createProject
     * is shown as an error and ends the method; otherwise the action provider is activated and
     * PROJECT_OPENED is fired.
     */
    public static void createDemoProject(File fld, ProgressHandler ph) {
        ThemisProject p = ThemisApplication.getInstance().getProject();
        if (p.isOpen()) {
            return;
        }

        String fn = "demo-project";
        File projectFolder = new File(fld, fn);
        int counter = 2;
        // The suffix starts at 2, so the sequence never contains "demo-project1".
        while (projectFolder.exists()) {
            String fn2 = fn + counter;
            projectFolder = new File(fld, fn2);
            counter++;
        }

        ThemisFolder folder = new ThemisFolder(projectFolder);
        String result = p.createProject(folder, ph);
        if (result != null) {
            ThemisApplication.getInstance().getDialog().showErrorDialog(result);
            return;
        }

        if (result != null) {
            ThemisApplication.getInstance().getDialog().showWarningDialog(result);
        }
        ThemisApplication.getInstance().getActionProvider().setActive(true);
        ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
    }

}
