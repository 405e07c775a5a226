/*
 * Static helpers used across the application: parsing user-entered numbers and colours, date
 * arithmetic, rendering an element's attributes as text or HTML, resizing and rewriting image
 * files, merging duplicate contacts and icons, and finding, moving or removing upload files in the
 * project's data folder. It also exports a project as a .themis file or zip archive, writes draft
 * email files, and opens documents, folders and web pages through the desktop. Many methods take
 * the current project from the ThemisApplication singleton and return early when no project is
 * open. Long operations accept a ProgressHandler and fall back to a DefaultProgressHandler when
 * given null. The only shared state is the static FileSystemView used by the network-drive check.
 */
package at.grid.themis.ontology;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.util.ThemisTaskWithDialog;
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
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openide.util.Exceptions;

/**
 * Some util-methods.
 */
public class ThemisUtil {

    /**
     * Shared FileSystemView, used only by isOnNetworkDrive to find a path's drive root and read
     * that drive's system type description.
     */
    private static FileSystemView fsv = FileSystemView.getFileSystemView();

    /**
     * Returns defaultValue when parsing fails or, with onlyPositive, when the value is negative;
     * zero is accepted. A null val also ends in the catch, because Integer.parseInt throws
     * NumberFormatException for null. With showMessage set, an error dialog names label and the
     * raw text. Example: "-3", default 5, onlyPositive true gives 5; "abc" gives 5; "0" gives 0.
     */
    public static int validateInteger(String val, int defaultValue, boolean onlyPositive, String label, boolean showMessage) {
        int result = defaultValue;
        try {
            result = Integer.parseInt(val);
            if (onlyPositive && result < 0) {
                result = defaultValue;
                if (showMessage) {
                    ThemisApplication.getInstance().getDialog().showErrorDialog("Keine negativen Werte erlaubt für " + label + ": " + val);
                }
            }
        } catch (Exception e) {
            // Any failure reaches this point before result was reassigned, so the default is
            // returned.
            if (showMessage) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Ungültiger Ganzzahl-Wert für " + label + ": " + val);
            }
        }
        return result;
    }

    /**
     * Same contract as validateInteger but for doubles. Double.parseDouble needs a dot as the
     * decimal separator, so "1,5" falls back to the default. It also accepts forms such as "1e3"
     * (1000.0). "NaN" passes the negative check, because NaN < 0 is false. A null val throws
     * NullPointerException, which the catch-all turns into the default.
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
     * Parses the "r,g,b" form that getStringFromColor writes, for example "255,0,128". Parts are
     * not trimmed, so "255, 0,128" throws NumberFormatException. Fewer than three parts throw
     * ArrayIndexOutOfBoundsException, and extra parts are ignored. Values outside 0..255 make the
     * Color constructor throw IllegalArgumentException. The colour comes back fully opaque.
     */
    public static Color getColorFromString(String color) {
        String[] rgb = color.split(",");
        return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
    }

    /**
     * Inverse of getColorFromString; the alpha channel is dropped, so a round trip loses
     * transparency. Example: new Color(10, 20, 30) gives "10,20,30".
     */
    public static String getStringFromColor(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Shifts dt by count units: idUnit 1 is days, 2 weeks, 3 months and 4 years, and any other id
     * falls back to days. A negative count moves backwards. Calendar.add carries into larger
     * fields and clamps month ends, so 31 January plus one month gives the last day of February.
     * The calendar uses the default time zone. Only the millisecond value of dt is read, so the
     * passed Date stays unchanged.
     */
    public static Date applyPeriodToDate(Date dt, int idUnit, int count) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        int field;
        switch (idUnit) {
            case (1):
                field = Calendar.DAY_OF_YEAR;
                break;
            case (2):
                field = Calendar.WEEK_OF_YEAR;
                break;
            case (3):
                field = Calendar.MONTH;
                break;
            case (4):
                field = Calendar.YEAR;
                break;
            default:
                field = Calendar.DAY_OF_YEAR;
        }
        cal.add(field, count);
        return cal.getTime();
    }

    /**
     * Takes the element type's attribute list, drops every attribute whose id is in ignoreAtts,
     * and passes the rest to toString, so order follows the attribute manager. Both e and
     * ignoreAtts must be non-null here: e.getElementcode() runs before toString's own null check.
     */
    public static String toStringWithIgnore(CmsElement e, String lb1, String lb2, boolean showStatus, List<String> ignoreAtts, boolean withHtml) {
        String tab = "  ";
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
     * Appends one "label: value" entry per attribute that has a non-empty CMS code and a non-empty
     * value on the element. Plain mode writes label, ": ", lb1, two spaces, the value, then lb2.
     * HTML mode bolds the label, ignores lb1 and lb2, and ends each entry with <br>. Example,
     * plain, lb1 "" and lb2 "\n": label Name with value "A" gives "Name:   A\n". A null element
     * gives null, a null atts list means all attributes of the element type, and no matches give
     * "".
     */
    public static String toString(CmsElement e, String lb1, String lb2, boolean showStatus, ArrayList<ThemisAttribute> atts, boolean withHtml) {
        String tab = "  ";
        StringBuilder sb = new StringBuilder();
        if (e == null) {
            return null;
        }
        if (atts == null) {
            atts = ThemisApplication.getInstance().getSettings().getAttributeManager(e.getElementcode()).getAttributes();
        }
        for (ThemisAttribute att : atts) {
            if (att.getCmsCode() != null && !"".equals(att.getCmsCode()) && e.hasAttributeValue(att.getCmsCode())) {
                // The status attributes "done" and "duedate" appear only when showStatus is true;
                // every other attribute passes this test.
                if (showStatus || (!att.getId().equals("done") && !att.getId().equals("duedate"))) {
                    String val = e.getAttributeValue(att.getCmsCode());
                    if (!val.isEmpty()) {
                        if (withHtml) {
                            // Only "\n" is replaced; in "\r\n" line ends the "\r" remains in the
                            // HTML.
                            val = val.replaceAll("\n", "<br>");
                        }
                        sb.append((withHtml ? "<b>" : "")).append(att.getLabel()).append(": ").append((withHtml ? "</b>" : "")).append(withHtml ? "" : lb1).append(tab).append(val).append(withHtml ? "<br>" : lb2);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Shows the dialog first, then prints the stack trace. ex must not be null, since
     * printStackTrace is called on it directly.
     */
    public static void showError(String txt, Exception ex) {
        ThemisApplication.getInstance().getDialog().showErrorDialog(txt, ex);
        ex.printStackTrace();
    }

    public static enum ImageType {
        IMAGE, ICON
    };

    /**
     * Lists only the direct children of root/fld, including subfolders. A missing folder or a
     * listing error gives an empty list, because listFiles then returns null.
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
     * Get image files that are larger than given size
     *
     * @param tf
     * @param longside
     * @return
     */
    public static ArrayList<File> getImageFiles(ThemisFolder tf, int longside) {
        // Scans the direct entries of data/history and data/location in the project folder. It
        // keeps only images whose long side is strictly greater than longside. Example with
        // longside 1600: a 1600-pixel image is skipped and a 1601-pixel image is kept. A null
        // folder gives an empty list.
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
     * Get icon files that are larger than given size
     *
     * @param tf
     * @param longside
     * @return
     */
    public static ArrayList<File> getIconFiles(ThemisFolder tf, int longside) {
        // Local icons take precedence: a project icon with the same file name as a local one is
        // ignored, and the comparison is case-sensitive. Oversized local icons are returned as
        // they are. An oversized project-only icon is first copied into the local icon folder, and
        // the local path is returned so the project copy is left untouched. If that copy throws,
        // the project file itself is returned instead. A null folder gives an empty list.
        ArrayList<File> filesLocal = new ArrayList<File>();
        ArrayList<File> filesProject = new ArrayList<File>();
        ArrayList<String> filenames = new ArrayList<String>();
        if (tf == null) {
            return new ArrayList<File>();
        }
        File folderLocal = new File(tf.getLocalDataFolder(), "icon");
        // A missing local icon folder is treated as empty; its names are recorded so the project
        // pass below can skip them.
        for (File f : folderLocal.isDirectory() ? folderLocal.listFiles() : new File[0]) {
            filesLocal.add(f);
            filenames.add(f.getName());
        }
        File folderRemote = new File(tf.getProjectDataFolder(), "icon");
        if (folderRemote.isDirectory()) {
            for (File f : folderRemote.listFiles()) {
                if (!filenames.contains(f.getName())) {
                    filesProject.add(f);
                }
            }
        }
        ArrayList<File> filesProcess = new ArrayList<File>();
        for (File f : filesLocal) {
            ImageInfo info = new ImageInfo(f);
            if (info.getLongSide() > longside) {
                filesProcess.add(f);
            }
        }
        for (File f : filesProject) {
            ImageInfo info = new ImageInfo(f);
            if (info.getLongSide() > longside) {
                try {
                    Util.copy(f, folderLocal);
                    // The returned path is built from the local folder and the original name,
                    // matching where the copy was requested.
                    filesProcess.add(new File(folderLocal, f.getName()));
                } catch (IOException ex) {
                    filesProcess.add(f);
                }
            }
        }
        return filesProcess;
    }

    /**
     * Update size of image files to longside
     *
     * @param files
     * @param longside
     * @param quality
     * @param ph
     */
    public static String updateImage(ArrayList<File> files, int longside, float quality, ProgressHandler ph) {
        // Re-encodes each file at the given quality and first shrinks it when it is too large.
        // Returns null on success or cancel, a German message for an empty list, or the message of
        // the first IOException, which stops the batch. Files processed before that point stay
        // rewritten. Each rewritten file is reported to the project as changed.
        if (files.isEmpty()) {
            return "Es sind keine Dateien im Ordner vorhanden";
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Quality arrives as a percentage and the image writer expects 0.0 to 1.0, so 80 becomes
        // 0.8.
        float q = quality / 100f;
        ph.switchToDeterminate(files.size());
        int count = 0;
        for (File f : files) {
            if (ph.isCancelled()) {
                // A cancel returns null, the same value as full success, and leaves files before
                // this one already rewritten.
                return null;
            }
            ImageInfo info = new ImageInfo(f);
            String mime = info.getMimeType();
            // A longside of zero or less disables resizing, so the file is only re-encoded.
            boolean doResize = longside > 0 && info.getLongSide() > longside;
            try {
                BufferedImage bi;
                if (doResize) {
                    bi = Util.resizeImageOnLongSide(ImageIO.read(f), longside);
                } else {
                    // ImageIO.read returns null for formats without a reader. createImageFile then
                    // fails on the null image, and the restore branch below brings the original
                    // back.
                    bi = ImageIO.read(f);
                }
                // The original is kept as a "~"-prefixed copy next to it until the rewritten file
                // exists. If createImageFile fails, any partial file is removed and the copy is
                // renamed back, so the image is never lost.
                File fBak = new File(f.getParentFile(), "~" + f.getName());
                // If this copy throws, the original has not been deleted yet, so the catch below
                // leaves the file untouched.
                Util.copy(f, fBak);
                f.delete();
                // The MIME type was taken from ImageInfo before the delete, so the rewritten file
                // keeps its original format.
                String error = createImageFile(bi, f, mime, q);
                // Success needs no returned message and the file existing, because createImageFile
                // reports failure as a returned message rather than an exception.
                if (error == null && f.isFile()) {
                    fBak.delete();
                    ThemisApplication.getInstance().getProject().setChangedFile(f);
                    if (doResize) {
                        // drawings
                        double scale = 1.0 * longside / info.getLongSide();
                        // The upload item is found by file name; files with no upload item have no
                        // drawings to scale.
                        UploadItem item = ThemisApplication.getInstance().getProject().getDatastorage().getUploadItem(f.getName());
                        if (item != null) {
                            ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
                            for (SimpleGeometry drawing : drawings) {
                                drawing.scale(scale);
                                // Each scaled geometry is written back as WKT, keyed by the upload
                                // id and geometry id, one update per drawing.
                                ThemisApplication.getInstance().getProject().getDatastorage().executeUpdate("UPDATE tdtaDrawing SET geometry=" + Util.toSqlString(drawing.toWKT()) + " WHERE idFileUpload = " + item.getId() + " AND idgeometry=" + drawing.getId(), true);
                            }
                        }
                    }
                } else {
                    f.delete();
                    fBak.renameTo(f);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return ex.getMessage();
            }
            // Progress is reported before count is incremented, so the first file reports 0.
            ph.progress(f.getName(), count);
            count++;
        }
        return null;
    }

    /**
     * Write image to file with given mime type and quality
     *
     * @param bufimg
     * @param outputFile
     * @param mime
     * @param quality
     */
    public static String createImageFile(BufferedImage bufimg, File outputFile, String mime, float quality) {
        // Writes bufimg to outputFile with the first ImageIO writer registered for mime, so the
        // writer is chosen by MIME type, not by extension. Returns null on success and a message
        // on failure, and all exceptions are caught here. A file without an extension is rejected
        // before anything is written.
        ImageWriter writer = null;
        try {
            String ext = Util.getFileExtension(outputFile);
            if ("".equals(ext)) {
                return "Unknown image format";
            }
            // tiff fix
            if ("tif".equalsIgnoreCase(ext)) {
                ext = "tiff";
            }
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByMIMEType(mime);
            // If no writer exists for the MIME type, next() throws NoSuchElementException. A null
            // MIME type throws IllegalArgumentException. Both end in the catch below and become an
            // "Error: ..." message.
            writer = iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // check compressiontypes
            try {
                // Writers without compression support throw UnsupportedOperationException here,
                // which is ignored, so the image is written with default settings. Quality is set
                // only when a compression type is already selected. Writers that offer several
                // types and have none chosen would otherwise throw IllegalStateException from
                // setCompressionQuality.
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                if (iwp.getCompressionType() != null) {
                    iwp.setCompressionQuality(quality);
                }
            } catch (Exception e) {
                // ignore
            }
            // The try-with-resources closes the output stream, which completes the file before the
            // writer is disposed. The stream creates or overwrites outputFile.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
                writer.setOutput(ios);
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

    /**
     * Collects the lowercase names of all upload items' files and deletes every file listed by
     * Util.getFiles for the data folder whose lowercase name matches none of them. Matching is by
     * name only, so a file with the same name in another subfolder also counts as used. Returns
     * the files chosen for deletion, or an empty list when no project is open.
     */
    public static ArrayList<File> removeUnusedUploads() {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return new ArrayList<File>();
        }
        ArrayList<String> filenames = new ArrayList<String>();
        for (UploadItem item : project.getDatastorage().getAllUploadItems()) {
            File f = item.getFile();
            String fn = f.getName().toLowerCase();
            filenames.add(fn);
        }
        ArrayList<File> notUsed = new ArrayList<File>();
        for (File f : Util.getFiles(new File(project.getProjectFolder(), "data"), null, true)) {
            String fn = f.getName().toLowerCase();
            if (!filenames.contains(fn)) {
                notUsed.add(f);
            }
        }
        for (File f : notUsed) {
            f.delete();
        }
        return notUsed;
    }
    
    /**
     * Fingerprints each contact with getMD5withoutMeta, passing "tasks,event", and keeps the first
     * contact seen for each fingerprint. A later contact with the same fingerprint has its
     * relations repointed to the kept id in both directions and is then removed. Which contact
     * survives depends on the order of getContacts. Example: contacts 7 and 12 share a fingerprint
     * and 7 comes first, so relations from or to 12 are rewritten to 7 and 12 is removed.
     */
    public static void removeDuplicateContacts(ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ArrayList<CmsBasicElement> contacts = project.getContacts();
        ph.switchToDeterminate(contacts.size());
        // The range is one step per contact, and each contact advances it at the start of its
        // iteration.
        ph.progress(0);
        HashMap<String, Long> map = new HashMap<String, Long>();
        for (CmsBasicElement contact : contacts) {
            ph.increaseProgress(1);
            CmsElement el = project.loadElement(contact.getId(), project.getUser());
            String md5 = el.getMD5withoutMeta("tasks,event");
            Long id = map.get(md5);
            if (id == null) {
                // add id
                map.put(md5, contact.getId());
            } else {
                // found duplicate
                ThemisApplication.getLogger().fine("found duplicate contact for: " + id + " and " + contact.getId());
                // Relations are repointed before the removal, so the duplicate's links move to the
                // kept contact.
                project.getDatastorage().executeUpdate("UPDATE tdtaRelation SET elementFrom = " + id + " WHERE elementFrom = " + contact.getId(), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaRelation SET elementTo = " + id + " WHERE elementTo = " + contact.getId(), true);
                CmsElement.remove(project, contact.getId(), project.getUser());
            }
        }
    }

    /**
     * The first pass removes icons that have no "file" upload item, or whose first upload file is
     * missing on disk. It groups the remaining icons by exact title. The second pass keeps the
     * first id of each group, repoints the others' relations to it, then removes them. Duplicates
     * are judged by title alone, not by file content. Icons with a null title form one group,
     * since HashMap accepts a null key.
     */
    public static void removeDuplicateIcons(ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ArrayList<CmsBasicElement> icons = project.getIcons();
        ph.switchToDeterminate(icons.size());
        ph.progress(0);
        HashMap<String, ArrayList<Long>> map = new HashMap<String, ArrayList<Long>>();
        for (CmsBasicElement icon : icons) {
            ph.increaseProgress(1);
            ArrayList<UploadItem> uploadItems = project.getDatastorage().getUploadItems(icon.getId(), "file");
            if (uploadItems.size() == 0) {
                // delete icon because no uploaditem
                CmsElement.remove(project, icon.getId(), project.getUser());
            } else if (!uploadItems.get(0).getFile().isFile()) {
                // delete icon because file does not exist
                CmsElement.remove(project, icon.getId(), project.getUser());
            } else {
                // Each surviving icon's id is added to its title's list in getIcons order, which
                // decides which icon is kept.
                String fn = icon.getTitle();
                ArrayList<Long> ids = map.get(fn);
                if (ids == null) {
                    ids = new ArrayList<Long>();
                    ids.add(icon.getId());
                } else {
                    ids.add(icon.getId());
                }
                map.put(fn, ids);
            }
        }
        // The per-icon counting ends here, and the merge phase only updates the progress message.
        ph.progress("Duplikate werden bereinigt");
        for (String fn : map.keySet()) {
            ArrayList<Long> ids = map.get(fn);
            // The first id recorded for a title is kept; a group of one has nothing to merge.
            long id = ids.get(0);
            // update all icon-relations to the first id and delete the others
            for (int ii = 1; ii < ids.size(); ii++) {
                project.getDatastorage().executeUpdate("UPDATE tdtaRelation SET elementFrom = " + id + " WHERE elementFrom = " + ids.get(ii), true);
                project.getDatastorage().executeUpdate("UPDATE tdtaRelation SET elementTo = " + id + " WHERE elementTo = " + ids.get(ii), true);
                CmsElement.remove(project, ids.get(ii), project.getUser());
            }
        }
    }

    /**
     * Encodes bi as JPEG bytes in memory with explicit compression. compression must lie between
     * 0.0 and 1.0, or setCompressionQuality throws IllegalArgumentException. Without a "jpg"
     * writer, next() throws NoSuchElementException. Write failures propagate as IOException to the
     * caller.
     */
    public static byte[] writeJPG(BufferedImage bi, float compression) throws IOException {
        ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
        jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpgWriteParam.setCompressionQuality(compression);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        jpgWriter.setOutput(new MemoryCacheImageOutputStream(baos));

        IIOImage outputImage = new IIOImage(bi, null, null);

        jpgWriter.write(null, outputImage, jpgWriteParam);
        baos.flush();
        byte[] returnImage = baos.toByteArray();
        baos.close();

        return returnImage;

    }

    /**
     * Set custom icon for windows directories. Adds the required icon to the
     * given path.
     *
     * @param folder
     */
    public static void setProjectIcon(File folder) {
        // Only existing directories are handled, so the mkdirs below runs on a folder that already
        // exists. Existing desktop.ini and icon files are kept as they are. Any failure is logged,
        // and the icon step is simply skipped. This includes file systems without the DOS
        // attribute view, where Files.setAttribute throws UnsupportedOperationException.
        if (!folder.isDirectory()) {
            return;
        }
        try {
            folder.mkdirs();
            File iniFile = new File(folder, "desktop.ini");
            if (!iniFile.exists()) {
                final PrintWriter out;
                out = new PrintWriter(iniFile);
                // This section tells Windows Explorer to use the first icon in themis.ico, which
                // sits in the same folder, as the folder icon.
                out.write("[.ShellClassInfo]\nIconResource=themis.ico,0\n");
                out.close();
            }
            File imageFile = new File(folder, "themis.ico");
            if (!imageFile.exists()) {
                URL url = ThemisUtil.class.getResource("/at/grid/themis/ontology/media/themis.ico");
                InputStream iconIS = url.openStream();
                OutputStream iconOS = new FileOutputStream(imageFile);
                try (iconOS) {
                    Util.copy(iconIS, iconOS);
                }
            }
            // Both helper files are hidden so they do not appear in the project folder listing.
            Files.setAttribute(Paths.get(iniFile.getAbsolutePath()), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(Paths.get(imageFile.getAbsolutePath()), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            // Explorer honours desktop.ini only in folders carrying the system or read-only
            // attribute. This call sets the system attribute and does not wait for attrib to
            // finish.
            Runtime.getRuntime().exec(new String[]{"attrib", "+s", folder.getAbsolutePath()});
        } catch (Exception e) {
            ThemisLogger.logger.severe(e.getLocalizedMessage());
        }
    }

    public static void removeSystemFolder(File folder) {
        try {
            // Clears the system attribute that setProjectIcon sets, so Explorer stops applying
            // desktop.ini. The helper files stay in place, failures are ignored and the command is
            // not awaited.
            Runtime.getRuntime().exec(new String[]{"attrib", "-s", folder.getAbsolutePath()});
        } catch (Exception e) {
            
        }
    }

    public static boolean isOnNetworkDrive(ThemisFolder file) {
        // A null folder counts as local; otherwise the project folder is checked.
        if (file == null) {
            return false;
        }
        return isOnNetworkDrive(file.getProjectFolder());
    }

    /**
     * Check if file is on a UNC path, in a OneDrive folder or on a network drive
     *
     * @param file
     * @return
     */
    public static boolean isOnNetworkDrive(File file) {
        if (file == null) {
            return false;
        }
        // A path starting with two backslashes is a UNC share. Paths containing "onedrive" or "one
        // drive" in any case also count as network locations.
        String path = file.getAbsolutePath();
        if (path.startsWith("\\\\")) {
            return true;
        }
        if (path.toLowerCase().contains("onedrive") || path.toLowerCase().contains("one drive")) {
            return true;
        }
        // walk up to the drive root
        File f = file;
        // Climbs through parent folders until FileSystemView reports a drive, at most 100 steps or
        // until no parent remains. Example: C:\work\projects\a stops at C:\.
        int counter = 0;
        while (!fsv.isDrive(f) && counter < 100 && f.getParentFile() != null) {
            f = f.getParentFile();
            counter++;
        }
        // The drive counts as a network drive when its system-supplied type description starts
        // with "n" or "N". Only that first letter is tested, and a null description counts as
        // local.
        String desc = fsv.getSystemTypeDescription(f);
        return desc != null && desc.toLowerCase().startsWith("n");
    }

    public static CmsLocation copyLocation(long locId) {
        // Returns null when no project is open. locId must belong to a location, or the cast
        // throws ClassCastException.
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return null;
        }
        CmsLocation origLocation = (CmsLocation) project.loadElement(locId, project.getUser());
        // The copy is made with "files,observations" passed to copy. Position, label position,
        // barcode and plan relation are then cleared on the copy.
        CmsLocation location = (CmsLocation) origLocation.copy("files,observations");
        location.getAttribute("position").clear();
        location.getAttribute("labelposition").clear();
        location.getAttribute("barcode").clear();
        location.getRelationAttribute("plan").clear();
        // Observations are copied only when checkForCurrentEvent(false) returns true. Each one is
        // loaded from the original, copied with "location,files,donedate,histories", pointed at
        // the new location and numbered from it.
        if (project.checkForCurrentEvent(false)) {
            // copy observations into the new location
            List<Long> obsIds = origLocation.getRelationAttribute("observations").getElementIds();
            for (Long obsId : obsIds) {
                CmsObservation obsOrig = (CmsObservation) project.loadElement(obsId, project.getUser());
                CmsObservation obs = (CmsObservation) obsOrig.copy("location,files,donedate,histories");
                obs.setLocation(location);
                obs.setNumber(location.getNextObservationNumber());
                location.getRelationAttribute("observations").add(obs);
                location.addObservation(obs);
            }
        }
        return location;
    }

    public static boolean uploadFileToNextcloud(String url, String pwd, InputStream is, String fname) {
        // Builds a WebDAV client from the share link and password, then uploads the stream zipped
        // under fname. Returns true on success. An IOException shows an error dialog with the
        // message filling the {0} placeholder and returns false; other exceptions propagate. The
        // stream is not closed here, so the caller still owns it.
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

    public static boolean uploadFileToNextcloud(String url, String pwd, File f) {
        // Uploads the file as it is, without zipping, with the same success and error handling as
        // the stream variant.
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

    public static ThemisProjectStatus checkUploadFileStatus(ProgressHandler ph) {
        // Dry run of updateUploadFiles: it reports misplaced, missing and unused files without
        // moving or replacing them. It still creates missing element-type folders and extracts the
        // placeholder image to the temp location.
        return updateUploadFiles(false, ph);
    }

    /**
     * Check upload files of the project; with doUpdate misplaced files are
     * moved, missing files replaced by a placeholder image and unused files
     * moved to the not-used folder
     *
     * @param doUpdate
     * @param ph
     * @return
     */
    public static ThemisProjectStatus updateUploadFiles(boolean doUpdate, ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return null;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // Collects the findings: unresolved items, files to move, missing files and unused files.
        // Returns null when no project is open.
        ThemisProjectStatus update = new ThemisProjectStatus();
        ArrayList<UploadItem> items = project.getDatastorage().getAllUploadItems();
        ph.switchToDeterminate(items.size());
        File dataFolder = new File(project.getProjectFolder(), "data");
        File localDataFolder = project.getThemisFolder().getLocalDataFolder();
        ArrayList<Long> uploadIds = new ArrayList<Long>();
        // The placeholder image is extracted from the resources on every call. If that fails, the
        // error is only printed, and later placeholder copies fail and are printed in turn.
        File missingImage = new File(project.getTempfileLocation(), "dummy-image.jpg");
        try {
            Util.copy(ThemisUtil.class.getResourceAsStream("/at/grid/themis/ontology/media/missing-file.jpg"), new FileOutputStream(missingImage));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        File notUsedFolder = new File(project.getProjectFolder(), "not-used");
        for (UploadItem item : items) {
            if (ph.isCancelled()) {
                // A cancel returns the findings gathered so far and skips the unused-file scan.
                return update;
            }
            // The id is recorded before any check. Every item, even one whose element type cannot
            // be resolved, therefore protects its files from the unused-file scan below.
            uploadIds.add(item.getId());
            String elementtype = item.getElementtype();
            // An item without a stored element type takes it from its element. If that lookup
            // gives null, the item is reported as an error and skipped.
            if (elementtype == null || "".equals(elementtype)) {
                elementtype = project.getDatastorage().getElementtypeById(item.getIdelement());
            }
            if (elementtype == null) {
                update.addErrorUpload(item.getId(), "no element found for this UpdateItem");
                continue;
            }
            String fn = item.getFilename();
            File targetFolder = new File(dataFolder, elementtype);
            File localFolder = new File(localDataFolder, elementtype);
            // The element-type folder is created even in a dry run.
            targetFolder.mkdirs();
            File fileInData = new File(dataFolder, fn);
            File fileInLocal = new File(localFolder, fn);
            File fileInTarget = new File(targetFolder, fn);
            // A file counts as present when it exists in data/<type> or in the local data folder's
            // <type> folder. Example: item "15_photo.jpg" of type "location" is fine at
            // data/location/15_photo.jpg. A copy found only at data/15_photo.jpg is reported as
            // misplaced and moved when doUpdate is set.
            if (!fileInTarget.exists() && !fileInLocal.exists()) {
                if (fileInData.exists()) {
                    update.addMoveUpload(fn);
                    project.getLogger().warning("upload item '" + fn + "' not in right folder, need to move");
                    if (doUpdate) {
                        Util.move(fileInData, fileInTarget);
                        project.createActionLog("file_moved", item.getId(), item.getFilename());
                    }
                    continue;
                }
                update.addMissingUpload(item.getId());
                project.getLogger().severe("upload item '" + fn + "' not found!");
                if (doUpdate) {
                    try {
                        // A file missing everywhere is replaced by the placeholder at the item's
                        // own file path, so the project can still show something in its place.
                        Util.copy(missingImage, item.getFile());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                continue;
            }
            project.getLogger().info("upload item '" + fn + "' found, nothing to do");
        }
        // file names start with the id of the upload item
        for (File f : Util.getFiles(dataFolder, null, true)) {
            // The id is the part before the first underscore. "42_plan.pdf" gives 42; a name like
            // "readme.txt" parses to -1 and is ignored.
            String[] split = f.getName().split("_");
            long id = Util.parseLong(split[0], -1L);
            if (id > 0L) {
                // A file whose id matches no upload item is reported as unused. With doUpdate it
                // is moved into not-used, which sits beside data, not inside it, so later scans do
                // not find it again.
                if (!uploadIds.contains(id)) {
                    update.addNotUsedUpload(f);
                    project.getLogger().severe("file '" + f.getName() + "' found, not in use");
                    if (doUpdate) {
                        notUsedFolder.mkdirs();
                        Util.move(f, new File(notUsedFolder, f.getName()));
                        project.createActionLog("file_delete", id, f.getName());
                    }
                    continue;
                }
                int i = 1;
            }
        }
        return update;
    }

    /**
     * Update file locations of all upload items
     *
     * @param ph
     */
    public static void updateFileLocations(ProgressHandler ph) {
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (!project.isOpen()) {
            return;
        }
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        // For every upload row with an element, resolves the element type from the row or by
        // element id, moves a file found only in the data root into data/<type>, and writes the
        // resolved type back to the row. The type is written back even when no file moved, so
        // later runs need no lookup. Rows without an element, or whose type cannot be resolved,
        // are skipped.
        File dataFolder = new File(project.getProjectFolder(), "data");

        List<DataRecord> recs = project.getDatastorage().executeQuery("select * from tdtafileupload", true).getResult();
        ph.switchToDeterminate(recs.size());
        for (DataRecord rec : recs) {
            ph.progress(recs.size() + " Dateien werden aktualisiert - dies kann ggf. etwas dauern ...");
            if (rec.isEmpty("idelement")) {
                continue;
            } else {
                long elementid = rec.getLong("idelement");
                long idFileUpload = rec.getLong("idfileupload");

                String elementtype = rec.getString("elementtype");
                if (elementtype == null || "".equals(elementtype)) {
                    elementtype = project.getDatastorage().getElementtypeById(elementid);
                }
                if (elementtype == null) {
                    continue;
                }

                String fn = rec.getString("path");

                // check if file is in elementtype-folder
                File targetFolder = new File(dataFolder, elementtype);
                targetFolder.mkdirs();

                File fileInData = new File(dataFolder, fn);
                File fileInTarget = new File(targetFolder, fn);

                // The move happens only when the target copy is missing and the root copy exists,
                // so an existing target file is never overwritten.
                if (!fileInTarget.exists() && fileInData.exists()) {
                    // move file to right folder
                    project.getFileAccess().move(fileInData, fileInTarget);
                }
                
                project.getDatastorage().executeUpdate("update tdtafileupload set elementtype=" + Util.toSqlString(elementtype) + " where idfileupload = " + idFileUpload, true);
                
            }

        }
    }

    /**
     * Export project as .themis file
     *
     * @param themis
     * @param destFile
     * @param ph
     * @return
     */
    public static boolean exportProjectAsThemisFile(ThemisFolder themis, File destFile, boolean overwrite, ProgressHandler ph) {
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }
        ThemisApplication app = ThemisApplication.getInstance();
        // Shows an info dialog and returns false when no project folder is given.
        if (themis == null || !themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return false;
        }
        // If this project is the open one, it is closed after the user confirms; declining ends
        // the export with false.
        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            if (app.getDialog().showConfirmDialog("project.project-open-close")) {
                app.getProject().closeProject(new Closing().withoutExport().withoutWaiting(), ph);
            } else {
                return false;
            }
        }

        File projectfolder = themis.getProjectFolder();
        if (destFile == null) {
            // Without a destination, the file goes next to the project folder as <folder>.themis.
            // Any other extension is replaced, so "backup.zip" becomes "backup.themis".
            destFile = new File(projectfolder.getParentFile(), themis.getFolderName() + ".themis");
        }
        if (!"themis".equalsIgnoreCase(Util.getFileExtension(destFile))) {
            destFile = new File(destFile.getParentFile(), Util.getFileNameWithoutExtension(destFile) + ".themis");
        }
        // An existing destination is deleted only after the user confirms, unless overwrite is
        // set.
        if (destFile.isFile() && !overwrite) {
            if (app.getDialog().showConfirmDialog("export.zip-already-exists", "export.zip-already-exists.title", destFile.getName())) {
                destFile.delete();
            } else {
                return false;
            }
        }
        // The project is opened quietly to build the export, and it is closed without asking
        // afterwards on both success and failure. It is therefore left closed even if it was open
        // before the call.
        app.getProject().openProjectQuietly(themis, false, ph);

        ThemisFile tf = app.getProject().getProjectAsThemisFile(ph);
        try {
            tf.saveToFile(destFile, true);
        } catch (IOException ex) {
            app.getProject().closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), ph);
            app.getDialog().showErrorDialog("Die Datei kann nicht gespeichert werden: {0}", ex.getMessage());
            return false;
        }

        app.getProject().closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), ph);
        return true;
    }

    /**
     * Same folder, open-project and destination checks as exportProjectAsThemisFile, but the
     * extension is forced to .zip. The project is not opened for this export; its files are read
     * straight from the folder.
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
        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            if (app.getDialog().showConfirmDialog("project.project-open-close")) {
                app.getProject().closeProject(new Closing().withoutExport().withoutWaiting(), null);
            } else {
                return false;
            }
        }

        File projectfolder = themis.getProjectFolder();
        if (destFile == null) {
            destFile = new File(projectfolder.getParentFile(), themis.getFolderName() + ".zip");
        }
        if (!"zip".equalsIgnoreCase(Util.getFileExtension(destFile))) {
            destFile = new File(destFile.getParentFile(), Util.getFileNameWithoutExtension(destFile) + ".zip");
        }
        if (destFile.isFile() && !overwrite) {
            if (app.getDialog().showConfirmDialog("export.zip-already-exists", "export.zip-already-exists.title", destFile.getName())) {
                destFile.delete();
            } else {
                return false;
            }
        }

        ph.progress("ZIP Datei wird erstellt ...");

        File db = new File(projectfolder, "db/themis.h2.db");
        File dborig = new File(projectfolder, "db/themis.h2.db_orig");
        boolean copiedOrig = false;

        // check if db exist
        if (!db.isFile()) {
            // db file does not exist, copy orig db
            try {
                if (dborig.isFile()) {
                    Util.copy(dborig, db);
                    copiedOrig = true;
                } else {
                    // try to restore from backup -> get last backup
                    ArrayList<File> files = themis.getDatabaseBackupFileList();
                    if (files != null && !files.isEmpty()) {
                        File dbBak = files.get(files.size() - 1);
                        Util.copy(dbBak, db);
                    }
                }
            } catch (IOException e) {
                // nothing to do
            }
        }

        ph.progress("Speichere Projekt '" + themis.getFolderName() + "'");
        // The progress range is the four fixed top-level files plus every file under data.
        // Example: 120 data files give a range of 124.
        int numberOfFiles = 4 + Util.countFilesInSubdirectories(new File(projectfolder, "data"));
        ph.switchToDeterminate(numberOfFiles);
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        // The archive is built in the application temp folder and only then copied to the
        // destination. The millisecond timestamp prefix keeps repeated exports from using the same
        // temp name.
        File tempFile = new File(ThemisApplication.getInstance().getApplicationDataTempFolder(), new Date().getTime() + "_" + destFile.getName());

        try {
            app.getProject().getLogger().info("creating ZIP file: " + destFile.getAbsolutePath());
            Path folder = Paths.get(projectfolder.getAbsolutePath());
            Path zipFilePath = Paths.get(tempFile.getAbsolutePath());
            fos = new FileOutputStream(zipFilePath.toFile());
            zos = new ZipOutputStream(fos);
            addFileToZip(folder, folder, "desktop.ini", zos, ph);
            addFileToZip(folder, folder, "statistics.properties", zos, ph);
            addFileToZip(folder, folder, "statistics.xml", zos, ph);
            addFileToZip(folder, folder, "themis.ico", zos, ph);
            // If the database is still missing but the "_orig" file exists, that file goes into
            // the archive under its own name.
            if (!db.isFile() && dborig.isFile()) {
                addFileToZip(folder, folder, "db/themis.h2.db_orig", zos, ph);
            } else {
                addFileToZip(folder, folder, "db/themis.h2.db", zos, ph);
            }
            // The data folder is skipped once the user has cancelled.
            if (!ph.isCancelled()) {
                addFileToZip(folder, folder, "data", zos, ph);
            }
        } catch (IOException e) {
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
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
        // copy from temp location to destination
        try {
            Util.copy(tempFile, destFile);
        } catch (IOException ex) {
            app.getDialog().showErrorDialog("Die ZIP Datei wurde erstellt, kann aber nicht in das Zielverzeichnis geschrieben werden.");
        }
        // delete db copied from the original db
        if (copiedOrig) {
            Util.delete(db);
        }
        return true;
    }

    /**
     * Walks folders recursively while keeping root fixed. Each entry name is the file's path
     * relative to root's parent, so entries start with the project folder name, for example
     * "myproj/data/location/15_a.jpg". Empty folders produce no entry. A failing file is logged
     * and skipped, and a cancel stops the walk at the next call.
     */
    private static void addFileToZip(Path root, Path folder, String fn, ZipOutputStream zos, ProgressHandler ph) {
        if (ph.isCancelled()) {
            return;
        }
        File f = new File(folder.toFile(), fn);

        if (f.isDirectory()) {
            File[] filesInFolder = f.listFiles();
            if (filesInFolder != null) {
                for (File ff : filesInFolder) {
                    addFileToZip(root, Paths.get(f.getAbsolutePath()), ff.getName(), zos, ph);
                }
            }
        } else {
            try {
                ThemisApplication.getInstance().getProject().getLogger().info("adding file to ZIP: " + folder + "/" + fn);
                Path file = Paths.get(f.getAbsolutePath());
                zos.putNextEntry(new ZipEntry(root.getParent().relativize(file).toString()));
                Files.copy(file, zos);
                zos.closeEntry();
                ph.progress(fn);
                // One step per file written matches the per-file progress range set by
                // exportProjectAsZip.
                ph.increaseProgress(1);
            } catch (IOException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    public static Dimension getWindowSize(String dialogcode, int defaultWidth, int defaultHeight, ThemisApplication app) {
        // The key is "dialog.<code>.size", so code "location" reads "dialog.location.size".
        // replaceAll treats '$' and '\' in the code specially, as it does in any replacement
        // string.
        String dim = app.getConfiguration("dialog.#.size".replaceAll("#", dialogcode));
        if (dim == null) {
            // With no stored size, the defaults are returned, unless either default is negative;
            // then null is returned.
            if (defaultHeight < 0 || defaultWidth < 0) {
                return null;
            } else {
                return new Dimension(defaultWidth, defaultHeight);
            }
        } else {
            String[] dims = dim.split(",");
            // Stored values are "width,height" and are parsed as doubles, then truncated, so
            // "800.7,600" gives 800 by 600. A malformed value throws.
            return new Dimension((int)Double.parseDouble(dims[0]), (int)Double.parseDouble(dims[1]));
        }
    }

    public static void setWindowSize(String elementcode, Dimension dim, ThemisApplication app) {
        // Writes "width,height" under the same key form that getWindowSize reads.
        app.setConfiguration("dialog.#.size".replaceAll("#", elementcode), dim.width + "," + dim.height, true);
    }
    
    public static void createDemoProject(File fld, ProgressHandler ph) {
        ThemisProject p = ThemisApplication.getInstance().getProject();
        // Creates a demo project only while no project is open.
        if (p.isOpen()) {
            return;
        }
        String fn = "demo-project";
        File projectFolder = new File(fld, fn);
        // Picks the first free folder name: demo-project, then demo-project2, demo-project3 and so
        // on. If demo-project and demo-project2 exist, demo-project3 is used.
        int counter = 2;
        while (projectFolder.exists()) {
            String fn2 = fn + counter;
            projectFolder = new File(fld, fn2);
            counter++;
        }
        ThemisFolder folder = new ThemisFolder(projectFolder);
        String result = p.createProject(folder, ph);
        // A non-null result from createProject is an error message; it is shown and the project is
        // not opened.
        if (result != null) {
            ThemisApplication.getInstance().getDialog().showErrorDialog(result);
            return;
        }
        p.openProject(folder, true, ph);
        if (result != null) {
            ThemisApplication.getInstance().getDialog().showWarningDialog(result);
        }
        // After opening, the action provider is activated and PROJECT_OPENED is fired, the same
        // steps that follow opening a project elsewhere.
        ThemisApplication.getInstance().getActionProvider().setActive(true);
        ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.PROJECT_OPENED);
    }

    /**
     * Builds a MIME message with an optional single recipient, a subject, a plain or HTML body and
     * one attachment part per file, then writes it as a .eml file. The file goes into the
     * project's email folder when storeInProject is set and a project is open, otherwise into the
     * application temp folder. The file is then opened with the desktop's default handler.
     * IOExceptions end silently; MessagingExceptions, including a malformed recipient address, are
     * logged.
     */
    public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments, boolean storeInProject) {
        try {
            ThemisProject project = ThemisApplication.getInstance().getProject();
            File folder = ThemisApplication.getInstance().getApplicationDataTempFolder();
            if (project.isOpen() && storeInProject) {
                folder = project.getEmailsfileLocation();
            }
            File emailFile = new File(folder, "message_" + Util.formatDate(new Date(), Util.DATETIME_FILE, ThemisApplication.getInstance().getProject().getTimeZone()) + ".eml");
            // The file name carries a timestamp; an existing file with the same name is replaced.
            if (emailFile.isFile()) {
                emailFile.delete();
            }
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");
            // Session.getDefaultInstance returns one shared session per JVM, so these properties
            // only take effect on the first call.
            Session mailSession = Session.getDefaultInstance(props, null);
            MimeMessage message = new MimeMessage(mailSession);
            if (recipient != null) {
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(subject);
            // mark email as unsent
            message.setHeader("X-Unsent", "1");
            Multipart multipart = new MimeMultipart();
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(text, "text/" + (asHTML ? "html" : "plain"));
            multipart.addBodyPart(messageBodyPart);
            if (attachments != null) {
                for (File attach : attachments) {
                    messageBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(attach);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(attach.getName());
                    multipart.addBodyPart(messageBodyPart);
                }
            }
            message.setContent(multipart);
            FileOutputStream fos = new FileOutputStream(emailFile);
            message.writeTo(fos);
            fos.close();
            Desktop dt = Desktop.getDesktop();
            dt.open(emailFile);
        } catch (IOException e) {
        } catch (MessagingException ex) {
            ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
        }
    }

    public static void openHandbookFull() {
        openPDF("THEMIS_Handbuch.pdf");
    }

    public static void openHandbookWhatsNew() {
        openPDF("THEMIS_Update.pdf");
    }

    private static void openPDF(String filename) {
        try {
            // Re-extracts the bundled PDF on every call, deleting any earlier copy first, so the
            // document shown always comes from the current install. If the old copy cannot be
            // deleted, an error dialog appears and nothing is opened.
            File f = new File(ThemisApplication.getInstance().getApplicationDataDocumentsFolder(), filename);
            if (f.isFile()) {
                f.delete();
            }
            if (f.isFile()) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("error.fileCannotBeDeleted");
                return;
            } else {
                f.getParentFile().mkdirs();

                InputStream is = THEMIS.class.getResourceAsStream("/at/grid/themis/application/docs/" + filename);
                OutputStream os = new FileOutputStream(f);
                Util.copy(is, os);
                // The method returns early only when the extracted file exists and was handed to
                // the viewer. Every other path, including an IOException, ends in the
                // no-write-access dialog below.
                if (f.isFile()) {
                    Desktop.getDesktop().open(f);
                    return;
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        ThemisApplication.getInstance().getDialog().showErrorDialog("error.noWriteAccessInInstall");
    }

    public static void openThemisVideos() {
        String urlToVideos = "https://www.vendor.example/video-tutorials/";
        boolean success = false;
        try {
            // The tutorial page opens only when the desktop and its BROWSE action are supported.
            // Otherwise, or if browse throws, the error dialog shows the address so the user can
            // open it by hand.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(urlToVideos));
                    success = true;
                }
            }
        } catch (Exception e) {
            // use dialog
        }
        if (!success) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("Es kann kein Browser geöffnet werden, um die URL '" + urlToVideos + "' anzuzeigen.");
        }

    }

    public static void showFile(File f) {
        // A null file is ignored. An existing file opens with its associated application, and both
        // a failed open and a missing file are reported with the full path.
        if (f == null) {
            return;
        }
        if (f.exists()) {
            Desktop dt = Desktop.getDesktop();
            try {
                dt.open(f);
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog("error.cannot-read-file", f.getAbsolutePath());
            }
        } else {
            Dialogs.getInstance().showErrorDialog("error.file-not-found", f.getAbsolutePath());
        }
    }
    
    /**
     * Restore given projects to their source location when opened locally
     *
     * @param projects
     */
    public static void restoreCheckedOutProjects(ArrayList<ThemisFolder> projects) {
        // Nothing happens for an empty list, not even a dialog.
        if (projects.isEmpty()) {
            return;
        }
        ArrayList<String> errors = new ArrayList<>();
        // Writes each local project back to its source inside a task with counter and cancel. A
        // cancel is checked only after a project finishes, so the current write-back always
        // completes.
        ThemisTaskWithDialog.createTaskWithCounterAndCancel("task.project-write-back.title", ph -> {
            ph.switchToDeterminate(projects.size());
            for (ThemisFolder themis : projects) {
                ph.increaseProgress(1);
                ph.progress("Speichere zurück: " + themis.getFolderName());
                // The lock is deleted only after a successful write-back, so a project that failed
                // to save keeps its lock. A folder with no local copy is reported as an error.
                if (themis.isLocal()) {
                    boolean success = ThemisApplication.getInstance().getProject().restoreFromLocalToProject(themis, ph);
                    if (success) {
                        themis.deleteLock();
                    } else {
                        errors.add(ThemisApplication.getInstance().getProject().getResourceText("error.network.cannot-save-back", themis.getFolderName()));
                    }
                } else {
                    errors.add(ThemisApplication.getInstance().getProject().getResourceText("error.project-has-no-local-copy", themis.getFolderName()));
                }
                if (ph.isCancelled()) {
                    return;
                }
            }
        });
        // show info & errors
        if (!errors.isEmpty()) {
            // A single error is shown alone, and several are joined as HTML bullet lines, so
            // errors A and B give "- A<br>- B". Without errors, a singular or plural info message
            // is chosen by the number of projects.
            if (errors.size() == 1) {
                Dialogs.getInstance().showErrorDialog(errors.get(0));
            } else {
                Dialogs.getInstance().showErrorDialog("- " + String.join("<br>- ", errors));
            }
        } else {
            if (projects.size() == 1) {
                ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.project-saved-back");
            } else {
                ThemisApplication.getInstance().getDialog().showInfoDialog("info.network.projects-saved-back");
            }
        }
    }
}
