/*
 * Lets the user load JPG, PNG and GIF files, link each to an observation or location element, and
 * upload them to those elements. Files come in through the folder dialog or by drag-and-drop and
 * become ImageListEntry objects. Each entry carries an EXIF capture time and orientation. The
 * master list `images` feeds the filtered `imageListModel`. Links are made by hand from the
 * element list, or automatically by matching image times plus `deltaTime` against the log records
 * of the current event. Saving runs `run` in a blocking progress dialog, which scales, rotates,
 * uploads and saves each linked image, then fills `count`/`countNo` for `updateObservations`.
 */
package at.grid.themis.importer.photo;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Accordion;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.Timer;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.netbeans.api.progress.ProgressUtils;
import org.openide.windows.TopComponent;

/**
 * The component is itself the ProgressRunnable handed to ProgressUtils, so the upload loop reads
 * and writes this instance's fields. It also receives ThemisAction events through the registration
 * made in the constructor.
 */
@TopComponent.Description(
preferredID = "ImportPhotoTopComponent",
persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ImportPhotoTopComponent extends TopComponent implements ProgressRunnable<String>, ThemisActionListener {

    /**
     * Bundle for localised texts. Only the folder dialog title is read through this field; the
     * other methods call ResourceBundle.getBundle with the same path again.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle"); // NOI18N
    /**
     * The application, settings and project are captured once, when the component is built. Every
     * later null/isOpen check and every search uses these references.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisSettings settings = app.getSettings();
    ThemisProject project = app.getProject();
    Accordion accordion;
    /**
     * Model shown by imageList. updateImageList rebuilds it as a filtered view of `images`.
     * Loading and dropping append to both `images` and this model in step.
     */
    DefaultListModel imageListModel = new DefaultListModel();
    /**
     * Index 0 always holds the localised "not assigned" string and every later index holds a
     * CmsElementSummary. jButton1ActionPerformed relies on this layout to tell "remove link" from
     * "link to element".
     */
    DefaultListModel elementListModel = new DefaultListModel();
    /**
     * Master list of loaded entries, kept whatever the display filter shows. The upload loop in
     * run walks this list, not the model.
     */
    ArrayList<ImageListEntry> images = new ArrayList<ImageListEntry>();
    /**
     * Offset in milliseconds that is added to an image's capture and modification times before
     * they are compared with a log window. It is set by the calculate button (typed time minus
     * capture time) or the apply button (field seconds × 1000, so "30" gives 30000).
     */
    long deltaTime;
    /**
     * Target size for getRotatedImage during upload. A value of 0 keeps the image at full size;
     * any other value goes through Util.resizeImage.
     */
    int imagesize;
    /**
     * Result counters written by run on the progress thread and read by updateObservations after
     * the blocking dialog returns. count is the number of uploaded images, countNo the number of
     * unlinked or unloadable ones.
     */
    int count = 0;
    int countNo = 0;
    /**
     * Swing timer for the clock labels. startClock creates it on first use, and later opens reuse
     * the same instance.
     */
    Timer timer;

    public ImportPhotoTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");

        // Must come first, because the steps below use imageList, elementList and
        // fldTimeDifference, which stay null until the generated form code creates them.
        initComponents();
        setName(Bundle.CTL_ImportPhotoTopComponent());
        setToolTipText(Bundle.HINT_ImportPhotoTopComponent());
        // These client properties keep the window docked and open: it cannot be closed, dragged,
        // maximised, slid or undocked.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_SLIDING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);


        THEMIS.getLicense();

        // Dragen und ablegen von Bildern ermöglichen
        ImportPhotoDnDListener myDragDropListener = new ImportPhotoDnDListener();
        // The DropTarget constructor installs itself on imageList, so the drop listener stays
        // active without keeping this local variable.
        DropTarget dt1 = new DropTarget(imageList, myDragDropListener);

        // Only restores the saved offset text, in seconds, under the key image.sync.delta (empty
        // if unset). deltaTime itself stays 0 until one of the time buttons parses a value.
        fldTimeDifference.setText(ThemisApplication.getInstance().getConfiguration("image.sync.delta", ""));

        // Registration makes onAction receive project and settings events for as long as the
        // component exists.
        ThemisActionProvider.getInstance().register(this);

        DragScrollHandler dh = new DragScrollHandler(elementList, false, true);
        dh = new DragScrollHandler(imageList, false, true);

        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Observiert auf Änderungen im Projektstatus (um GUI-Elemente zu aktualisieren)
     * 
     * @param action
     */
    @Override
    public void onAction(ThemisAction action) {
        // On project open and on settings change, the label above the element list switches to the
        // locations text when images are linked to locations. No branch here sets it back to the
        // observation text.
        if (action.is(ThemisAction.PROJECT_OPENED)) {
            if (settings.getImageForLocation()) {
                lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text")); // NOI18N
            }
        } else if (action.dealsWith("observation")) {   // NOI18N
            if (project != null && project.isOpen()) {
                // hat sich das aktuelle Ereignis geändert?
                if (project.checkForCurrentEvent(false)) {
                }
            }
        } else if (action.is(ThemisAction.PROJECT_CLOSED)) {
        } else if (action.is(ThemisAction.SETTINGS_CHANGED)) {
            if (settings.getImageForLocation()) {
                lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text")); // NOI18N
            }
        }
    }

    /**
     * Zeigt die Akkordeon-Navigation im Panel an
     */
    private void initialiseTopComponent() {
        // Does nothing without an open project. removeAll clears any accordion from an earlier
        // open, so repeated opens do not stack bars.
        if (project != null && project.isOpen()) {
            mainPanel.removeAll();

            accordion = new Accordion();

            // clockPanel and fotoPanel are built in initComponents but become visible only as
            // accordion bars: the clock bar first, then the photo import bar.
            accordion.addBar(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.timePanel.text"), new ImageIcon(this.getClass().getResource("/at/grid/themis/importer/media/time32.gif")), clockPanel);
            accordion.addBar(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.fotoImport.text"), new ImageIcon(this.getClass().getResource("/at/grid/themis/importer/media/action_importPictures24.gif")), fotoPanel);

            mainPanel.add(accordion);
        }
    }

    private void setComponentsEnabled(boolean enabled) {
    }

    /**
     * Fills the element list depending on the observation/location selection
     */
    public void getElements() {

        // Needs a non-null project, because the search is built from project.getUser() without a
        // check. componentOpened calls this only after confirming the project is open and has a
        // current event.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        // Observation mode lists the observations whose histories relation points to the current
        // event through a 'historyevent' relation. It joins each observation's location to get its
        // number and sorts by location number, then observation number. Location mode lists all
        // locations, sorted by meta_id.
        if (settings.getImageForObservation()) {
            CmsElement obs = project.getDefaultElement("observation");
            s.setElementtypes("observation");
            s.addSelectAttribute(obs.getAttribute("location"));
            s.addInnerJoin("tdtaelelocation AS loc ON (locationele.idelement=loc.idelement)");
            s.addSelect("loc.number", "locnumber");
            s.addSelectAttribute(obs.getAttribute("number"));
            s.setSort("loc.number,ele.number");
            s.addSelectMeta();
            s.addWhereRelationId(obs.getAttribute("histories"), " IN ", "(SELECT elementFrom FROM tdtaRelation WHERE elementTo=" + project.getCurrentEventId() + " AND relationcode='historyevent')");
        } else {
            CmsElement loc = project.getDefaultElement("location");
            s.setElementtypes("location");
            s.setSort(loc.getAttribute("meta_id"));
            s.addSelect("loc.number", "locnumber");
            s.addSelectMeta();
        }

        // Clear first and re-add the placeholder, so index 0 is always "not assigned" whatever the
        // search returns, even when it returns nothing.
        elementListModel.clear();
        elementListModel.addElement(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.notAssigned.text")); // NOI18N
        List<DataRecord> recs = s.search().getResult();
        for (DataRecord rec : recs) {
            CmsElementSummary ele = new CmsElementSummary(project, rec, project.getUser());
            // The display title is the location number, then ".number" when the record has one,
            // then the meta title. For example, locnumber "12", number "3" and meta_title "Wall"
            // give "12.3 Wall"; a record with an empty number gives "12 Wall".
            String nr = rec.getString("locnumber");
            if (!rec.isEmpty("number")) {
                nr += "." + rec.getString("number");
            }
            ele.setTitle(nr + " " + rec.getString("meta_title"));
            elementListModel.addElement(ele);
        }

        elementList.setModel(elementListModel);
    }

    /**
     * updates the image list
     * Either all or only not assigned images will be listed
     */
    private void updateImageList() {
        // Below the professional licence level the model is left exactly as it was, so the filter
        // checkbox and the link buttons do not refresh the list.
        if (ThemisLicense.isLessThanProfessional(app)) {
            return;
        }

        // With "only open" checked, linked entries are hidden. Entries whose selected flag is
        // false are left out in both modes.
        boolean onlyOpen = chkOnlyOpen.isSelected();
        imageListModel.clear();

        for (ImageListEntry img : images) {
            if (onlyOpen && img.element != null) {
                continue;
            }
            if (img.selected) {
                imageListModel.addElement(img);
            }
        }

        imageList.setModel(imageListModel);
    }

    /**
     * Loads a directory with images into the list
     * @param folder
     */
    private void loadImageFolder(File folder) {
        // Records the parent of the chosen folder as the current folder. It then empties both
        // lists, so loading a folder replaces what was loaded before.
        app.setCurrentFolder(folder.getParentFile());
        images.clear();
        imageListModel.clear();

        // only accepting image files
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or on an I/O error. In that case the lists
        // stay empty after the clear above.
        if (files != null) {
            loadImageFolder(Arrays.asList(files));
        }
    }

    /**
     * Loads the given image files into the list
     * @param files
     */
    private void loadImageFolder(List<File> files) {
        // Unlike the File overload, this one appends to the existing lists, so repeated dialog
        // selections add up. An empty or null list returns before any folder setting is touched.
        if (files == null || files.size() == 0) {
            return;
        }

        app.setPictureImportFolder(files.get(0).getParentFile());

        // only accepting image files
        for(File f: files) {
            // The extension test is case-insensitive, so "IMG_01.JPG" is accepted and "scan.jpeg"
            // or "raw.tif" are skipped. Skipped files do not stop the loop.
            if (f.getName().toLowerCase().endsWith(".jpg") ||       // NOI18N
                f.getName().toLowerCase().endsWith(".png") ||       // NOI18N
                f.getName().toLowerCase().endsWith(".gif")) {       // NOI18N
                // Each constructor call reads the file's EXIF metadata on the calling thread, so
                // large selections are read one file at a time before the list updates.
                ImageListEntry img = new ImageListEntry(f);
                images.add(img);
                imageListModel.addElement(img);
            }
        }

        // The folder field and the import folder both come from the parent of the first file only,
        // even when the selection spans several directories.
        fldFolder.setText(files.get(0).getParentFile().getAbsolutePath());
        setComponentsEnabled(false);
        app.setPictureImportFolder(files.get(0).getParentFile());

        imageList.setModel(imageListModel);
    }

    /**
     * Thread worker in which the upload is done
     * called by ProgressUtils.showProgressDialogAndRun in updateObservations()
     * @param ph
     */
    @Override
    public String run(ProgressHandle ph) {

        try {
            // The bar has one unit per entry in `images`. The value passed to ph.progress is count
            // + countNo, which already includes the current linked image, so the first linked
            // image shows 1 of N.
            ph.switchToDeterminate(images.size());
            count = 0;
            countNo = 0;
            int imagecounter = 0;
            File tempFolder = app.getProject().getTempfileLocation();

            // Only linked entries are uploaded. Each unlinked entry just adds one to countNo.
            // Entries are handled in list order, and the counters reflect only the entries reached
            // so far.
            for (ImageListEntry img : images) {
                if (img.element != null) {
                    // The image is counted as uploaded before its element is loaded. If the
                    // element cannot be loaded any more, the count is moved to countNo and the
                    // link is dropped, so the entry is later removed from the list.
                    count++;
                    CmsElement ele = project.loadElement(img.element.getId(), project.getUser());
                    if (ele == null) {
                        count--;
                        countNo++;
                        img.removeElement();
                        continue;
                    }

                    File imagefile = img.image;
                    if (imagefile.getName().toLowerCase().endsWith(".jpg") ||       // NOI18N
                        imagefile.getName().toLowerCase().endsWith(".gif") ||       // NOI18N
                        imagefile.getName().toLowerCase().endsWith(".png")) {       // NOI18N
                        try {
                            ph.progress(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.image.text"), imagefile.getName()), count + countNo); // NOI18N
                            // The rotation recorded on the entry (EXIF orientation plus manual
                            // turns) and imagesize are applied here, to a fresh decode of the
                            // original file.
                            BufferedImage resizeImage = getRotatedImage(img, imagesize);
                            // temporäre Datei im Temp-Ordner speichern
                            File outputfile = new File(tempFolder, "reduced_" + imagefile.getName());
                            THEMIS.createImageFile(resizeImage, outputfile, app.getSettings().getImageUploadQuality());
                            if (app.getSettings().getImageKeepOriginal()) {
                                // With keep-original enabled, the unchanged source file is also
                                // copied into the project's image location before the upload.
                                Util.copy(imagefile, project.getImagefileLocation());
                            }
                            // From here on imagefile points to the temp copy. If an exception
                            // occurs before this line, it still points to the original, which is
                            // then uploaded unchanged and not deleted.
                            imagefile = outputfile;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The file is attached to the element's "files" upload attribute, and save
                    // persists it. The link is then cleared, which marks the entry as done for
                    // btnSaveRelations, which drops entries without an element.
                    ele.getUploadAttribute("files").addUpload(imagefile);
                    ele.save();
                    img.removeElement();
                    // only the temporary copy is deleted, never the original image
                    if (imagefile != img.image) {
                        imagefile.delete();
                    }
                } else {
                    countNo++;
                }
                imagecounter++;
            }
            // The completion action is reached only when the whole loop ran; an exception from
            // loading or saving an element goes to the outer handler, which shows the error and
            // the result dialog.
            ph.finish();
            // inform other modules about changes
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_COMPLETE);
            // The dialog shows the totals reached. On the error path below, entries already
            // uploaded have lost their link and the entries not yet reached keep theirs.
            showResultDialog(count, countNo);
        } catch (Exception ex) {
            ex.printStackTrace();
            Dialogs.getInstance().showErrorDialog(ex.toString(), ex);
            ph.finish();
            showResultDialog(count, countNo);
        }

        // The returned string is not used by updateObservations; the results travel through count
        // and countNo.
        return "";
    }

    /**
     * Uploads the assigned images and stores the time difference
     * @return the numbers of assigned and not assigned images
     */
    public int[] updateObservations() {

        // showProgressDialogAndRun runs `run` on a background thread behind a modal progress
        // dialog and returns only when it is done, so the counters read below are final.
        ProgressUtils.showProgressDialogAndRun(this, ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.importFotos.text"), true); // NOI18N

        // The offset field text is stored as it stands, whether or not it was applied or is
        // numeric. The constructor reads it back at next start.
        app.setConfiguration("image.sync.delta", fldTimeDifference.getText(), true);

        // Returns a fresh array of {uploaded, not uploaded}.
        return new int[]{count, countNo};
    }

    /**
     * Displays how many images have been assigned and how many have not
     * @param assigned
     * @param notAssigned
     */
    private void showResultDialog(int assigned, int notAssigned) {
        // A count of exactly one uses the singular message key; 0 and values above 1 use the
        // plural key. Both formats get the assigned number as {0} and the unassigned number as
        // {1}.
        if (assigned == 1) {
            Dialogs.getInstance().showInfoDialog(
                    MessageFormat.format(
                    ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.imageAssigned.text"),
                    assigned, notAssigned)); // NOI18N
        } else {
            Dialogs.getInstance().showInfoDialog(
                    MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.imagesAssigned.text"),
                    assigned, notAssigned)); // NOI18N
        }
    }

    /**
     * Weist die Fotos automatisch passenden Elementen zu
     */
    private void automaticImageAssignment() {
        // Reads every log record of the current event. Each record supplies an edit window
        // (startedit to endedit, in the project time zone) and the observation to link to.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);

        CmsElement log = project.getDefaultElement("log");
        s.setElementtypes("log");
        s.addSelectAllAttributes("log");
        s.addWhereAttribute(log.getAttribute("eventid"), "=", Long.toString(project.getCurrentEventId()));

        List<DataRecord> recs = s.search().getResult();

        // These flags control whether the location prefix and suffix attributes are part of the
        // observation's full number, which starts the link title.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();

        // für jedes Log-Dokument...
        for (DataRecord rec : recs) {
            long t0 = rec.getDate("startedit", project.getTimeZone()).getTime();
            long t1 = rec.getDate("endedit", project.getTimeZone()).getTime();

            long obsid = rec.getLong("observationid");
            String t = project.getDatastorage().getObservationFullNumber(obsid, usePrefix, useSuffix);

            // für jedes Bild...
            for (ImageListEntry img : images) {
                // Only selected, still unlinked images are tested. Manual links are kept, and once
                // an image matches one log, later logs cannot relink it: the first matching record
                // wins.
                if (img.element == null && img.selected) {
                    long i = t0 - img.capturetime;
                    // ... innerhalb der im Log-Dokument definierten Zeitspanne
                    if ((t0 <= img.capturetime + deltaTime && t1 >= img.capturetime + deltaTime) || // capture time
                            (t0 <= img.lastModified + deltaTime && t1 >= img.lastModified + deltaTime)) // file modification time
                    {
                        // The element is loaded again for each matching image. The title is the
                        // observation's full number, a space, then the element title.
                        CmsElement e = project.loadElement(obsid, project.getUser());
                        String title = t + " " + e.getTitle();
                        img.setElement(e, title);
                    }
                }
            }
        }
        // Refreshes the list once, after all logs have been processed.
        updateImageList();
    }

    private void showImage(ImageListEntry img) {
        try {
            // Any exception here is logged with the image path and reported in an error dialog.
            setComponentsEnabled(true);
        } catch (Exception ex) {
            ThemisLogger.logger.info("Error while opening image file '" + img.image.getAbsolutePath() + "': " + ex.getMessage()); // NOI18N
            Dialogs.getInstance().showErrorDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.imageCannotBeOpened.text"), img.image.getAbsolutePath()), ex); // NOI18N
            setComponentsEnabled(false);
        }
    }

    /**
     * rotiert ein Bild
     */
    private void rotateImage(double angle) {
        // Needs a selected entry. Otherwise a warning is shown and nothing changes.
        ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
        if (img == null) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text")); // NOI18N
            return;
        }

        // Only the stored angle changes here. The pixels are turned later, when getRotatedImage
        // runs during upload.
        img.addRotation(angle);
        showImage(img);
    }

    private BufferedImage getRotatedImage(ImageListEntry img, int newSize) throws IOException {
        BufferedImage imageOrig;
        // A size of 0 decodes the file unchanged. Any other size decodes first and then scales
        // through Util.resizeImage.
        if (newSize == 0) {
            imageOrig = ImageIO.read(img.image);
        } else {
            imageOrig = Util.resizeImage(ImageIO.read(img.image), newSize);
        }
        int width = imageOrig.getWidth();
        int height = imageOrig.getHeight();

        // With no rotation, the decoded (and possibly scaled) image is returned as it is.
        if (img.rotation != 0) {
            BufferedImage image;

            AffineTransform at = new AffineTransform();
            // For quarter turns, width and height swap. The transform moves the original's center
            // onto the new canvas's center and rotates around it. Example: 4000×3000 at 90 degrees
            // gives a 3000×4000 canvas, translate(1500, 2000), rotate, then translate(-2000,
            // -1500).
            if (img.rotation == 90 || img.rotation == 270) {
                image = new BufferedImage(height, width, imageOrig.getType());
                at.translate(height / 2, width / 2);
                at.rotate(Math.toRadians(img.rotation));
                at.translate(-width / 2, -height / 2);
            } else {
                // Other angles keep the original canvas size, which fits a 180-degree turn
                // exactly.
                image = new BufferedImage(width, height, imageOrig.getType());
                at.translate(width / 2, height / 2);
                at.rotate(Math.toRadians(img.rotation));
                at.translate(-width / 2, -height / 2);
            }
            Graphics2D g2 = image.createGraphics();
            // The component is passed as the ImageObserver. dispose then releases the graphics
            // context of the new image.
            g2.drawImage(imageOrig, at, this);
            g2.dispose();

            return image;
        } else {
            return imageOrig;
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        clockPanel = new javax.swing.JPanel();
        lblDate = new javax.swing.JLabel();
        lblTime = new javax.swing.JLabel();
        fotoPanel = new javax.swing.JPanel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        btnSelectFolder = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        fldFolder = new javax.swing.JTextField();
        jPanel1 = new javax.swing.JPanel();
        fldHour = new javax.swing.JTextField();
        jLabel12 = new javax.swing.JLabel();
        fldMinute = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        btnCalcTimeDifference = new javax.swing.JButton();
        fldDate = new javax.swing.JTextField();
        jLabel9 = new javax.swing.JLabel();
        fldSecond = new javax.swing.JTextField();
        fldTimeDifference = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        lblObsLoc = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        elementList = new javax.swing.JList<>();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        imageList = new javax.swing.JList<>();
        btnRemovePhotos = new javax.swing.JButton();
        chkOnlyOpen = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        btnApplyTimeDifference = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnSaveRelations = new javax.swing.JButton();
        mainPanel = new javax.swing.JPanel();

        // The clock panel holds two large labels, date above time. ClockListener rewrites both
        // every 100 ms while the component is open.
        clockPanel.setLayout(new java.awt.GridBagLayout());

        lblDate.setFont(new java.awt.Font("Tahoma", 0, 50)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblDate, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblDate.text")); // NOI18N
        lblDate.setMinimumSize(new java.awt.Dimension(10, 73));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        clockPanel.add(lblDate, gridBagConstraints);

        lblTime.setFont(new java.awt.Font("Tahoma", 0, 50)); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTime, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblTime.text")); // NOI18N
        lblTime.setMinimumSize(new java.awt.Dimension(10, 73));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        clockPanel.add(lblTime, gridBagConstraints);

        // The photo panel is limited to 400 px wide. It wraps the scrolling form (jPanel2) and
        // becomes the second accordion bar.
        fotoPanel.setMaximumSize(new java.awt.Dimension(400, 900));
        fotoPanel.setMinimumSize(new java.awt.Dimension(10, 23));
        fotoPanel.setPreferredSize(new java.awt.Dimension(400, 620));
        fotoPanel.setRequestFocusEnabled(false);
        fotoPanel.setLayout(new java.awt.BorderLayout());

        jScrollPane3.setMaximumSize(new java.awt.Dimension(400, 32767));
        jScrollPane3.setMinimumSize(new java.awt.Dimension(10, 23));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(360, 620));

        jPanel2.setMaximumSize(new java.awt.Dimension(400, 32767));
        jPanel2.setPreferredSize(new java.awt.Dimension(372, 610));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabelBold);
        jLabel2.setForeground(new java.awt.Color(255, 0, 0));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel2.text")); // NOI18N
        jLabel2.setMinimumSize(new java.awt.Dimension(10, 16));

        btnSelectFolder.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFolder, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.setMinimumSize(new java.awt.Dimension(5, 22));
        // Opens the file dialog and appends the chosen images (btnSelectFolderActionPerformed).
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel1.text")); // NOI18N

        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setMinimumSize(new java.awt.Dimension(5, 24));
        fldFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldFolderActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 3, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fldFolder, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSelectFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 69, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(5, 5, 5))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSelectFolder, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jPanel5, gridBagConstraints);

        fldHour.setFont(THEMIS.fontTextfield);
        fldHour.setMinimumSize(new java.awt.Dimension(5, 24));

        jLabel12.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel12, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel12.text")); // NOI18N

        fldMinute.setFont(THEMIS.fontTextfield);
        fldMinute.setMinimumSize(new java.awt.Dimension(5, 24));

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel11.text")); // NOI18N

        btnCalcTimeDifference.setFont(THEMIS.fontButton);
        btnCalcTimeDifference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/calcDelta24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCalcTimeDifference, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnCalcTimeDifference.text")); // NOI18N
        btnCalcTimeDifference.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCalcTimeDifference.setMinimumSize(new java.awt.Dimension(5, 30));
        // Computes deltaTime from the typed date and time and the selected image, then runs the
        // automatic linking.
        btnCalcTimeDifference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCalcTimeDifferenceActionPerformed(evt);
            }
        });

        fldDate.setFont(THEMIS.fontTextfield);
        fldDate.setMinimumSize(new java.awt.Dimension(5, 24));
        fldDate.setPreferredSize(new java.awt.Dimension(156, 20));

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel9.text")); // NOI18N

        fldSecond.setFont(THEMIS.fontTextfield);
        fldSecond.setMinimumSize(new java.awt.Dimension(5, 24));

        fldTimeDifference.setFont(THEMIS.fontTextfield);
        fldTimeDifference.setMinimumSize(new java.awt.Dimension(5, 24));
        fldTimeDifference.setPreferredSize(new java.awt.Dimension(156, 20));

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel10.text")); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(fldTimeDifference, javax.swing.GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE)
                            .addComponent(fldDate, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(21, 21, 21)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(fldHour, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel9)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(fldMinute, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel10)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(fldSecond, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel11, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(btnCalcTimeDifference, javax.swing.GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel12)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(5, 5, 5))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jLabel12)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fldHour, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel9, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldMinute, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel10, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldSecond, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel11, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldDate, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fldTimeDifference, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnCalcTimeDifference, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(5, 5, 5))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jPanel1, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        lblObsLoc.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblObsLoc, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblObsLoc.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel3.add(lblObsLoc, gridBagConstraints);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(10, 20));

        elementList.setFont(THEMIS.fontList);
        // Binds the element list to the shared model; getElements sets the same model again after
        // refilling it.
        elementList.setModel(elementListModel);
        jScrollPane2.setViewportView(elementList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(jScrollPane2, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel3.add(jLabel3, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(10, 20));

        imageList.setFont(THEMIS.fontList);
        imageList.setModel(imageListModel);
        // Every selection change broadcasts the selected file so that other modules can show it.
        imageList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                imageListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(imageList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(jScrollPane1, gridBagConstraints);

        btnRemovePhotos.setFont(THEMIS.fontButton);
        btnRemovePhotos.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemovePhotos, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnRemovePhotos.text")); // NOI18N
        btnRemovePhotos.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemovePhotos.setMinimumSize(new java.awt.Dimension(170, 35));
        btnRemovePhotos.setPreferredSize(new java.awt.Dimension(170, 35));
        btnRemovePhotos.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemovePhotosActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel3.add(btnRemovePhotos, gridBagConstraints);

        chkOnlyOpen.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkOnlyOpen, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.chkOnlyOpen.text")); // NOI18N
        chkOnlyOpen.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        chkOnlyOpen.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        chkOnlyOpen.setMinimumSize(new java.awt.Dimension(170, 35));
        // Toggling the checkbox refilters the list through updateImageList.
        chkOnlyOpen.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkOnlyOpenItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel3.add(chkOnlyOpen, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel2.add(jPanel3, gridBagConstraints);

        jPanel4.setLayout(new java.awt.GridBagLayout());

        jButton1.setFont(THEMIS.fontButton);
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/connect32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jButton1.text")); // NOI18N
        jButton1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton1.setMaximumSize(null);
        jButton1.setMinimumSize(new java.awt.Dimension(150, 35));
        jButton1.setPreferredSize(new java.awt.Dimension(170, 35));
        // jButton1 links the selected images to the selected element, or removes the links when
        // the placeholder row is selected.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(jButton1, gridBagConstraints);

        btnApplyTimeDifference.setFont(THEMIS.fontButton);
        btnApplyTimeDifference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/connect32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnApplyTimeDifference, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnApplyTimeDifference.text")); // NOI18N
        btnApplyTimeDifference.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnApplyTimeDifference.setMaximumSize(null);
        btnApplyTimeDifference.setMinimumSize(new java.awt.Dimension(150, 35));
        btnApplyTimeDifference.setPreferredSize(new java.awt.Dimension(170, 35));
        // Parses the offset field as seconds and reruns the automatic linking.
        btnApplyTimeDifference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyTimeDifferenceActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnApplyTimeDifference, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(new java.awt.Dimension(150, 35));
        btnRemove.setPreferredSize(new java.awt.Dimension(170, 35));
        // Clears the links of the selected images but keeps them in the list.
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnRemove, gridBagConstraints);

        btnSaveRelations.setFont(THEMIS.fontButton);
        btnSaveRelations.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/importer/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveRelations, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSaveRelations.text")); // NOI18N
        btnSaveRelations.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSaveRelations.setMaximumSize(null);
        btnSaveRelations.setMinimumSize(new java.awt.Dimension(150, 35));
        btnSaveRelations.setPreferredSize(new java.awt.Dimension(170, 35));
        // Uploads all linked images and then prunes the list.
        btnSaveRelations.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveRelationsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnSaveRelations, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jPanel4, gridBagConstraints);

        jScrollPane3.setViewportView(jPanel2);

        fotoPanel.add(jScrollPane3, java.awt.BorderLayout.CENTER);

        setMaximumSize(new java.awt.Dimension(450, 32767));

        // mainPanel stays empty here. initialiseTopComponent fills it with the accordion once a
        // project with a current event is open.
        mainPanel.setMaximumSize(new java.awt.Dimension(400, Integer.MAX_VALUE));
        mainPanel.setPreferredSize(new java.awt.Dimension(380, 600));
        mainPanel.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        // Every action handler except btnRemovePhotos runs only when neither licence check denies
        // it, for both the viewer and the BSbuch licence.
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            try {
                // The dialog starts in the last import folder and filters with
                // THEMIS.getImageFilter(). Its selected files still go through the extension check
                // in loadImageFolder.
                List<File> files = new ThemisFileDialog(
                        bundle.getString("ImportPhotoTopComponent.chooseDirectory.text"), // NOI18N
                        ThemisFileDialog.DIALOGTYPE.OPEN,
                        app.getPictureImportFolder(),
                        null,
                        THEMIS.getImageFilter(),
                        null,
                        true).getSelectedFiles();
                // Only a non-null selection is loaded. Exceptions from the dialog or from loading
                // are caught and end the handler without a message.
                if (files != null) {
                    loadImageFolder(files);
                }
            } catch (Exception e) {
            }
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed

    private void fldFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldFolderActionPerformed
    }//GEN-LAST:event_fldFolderActionPerformed

    private void imageListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_imageListValueChanged
        // getSelectedValue gives the lowest selected index when several rows are selected. With no
        // selection, a null reference is broadcast.
        ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
        if (img != null) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(img.image));
        } else {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(null));
        }
    }//GEN-LAST:event_imageListValueChanged

    private void btnCalcTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCalcTimeDifferenceActionPerformed
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            String dt = ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.noDate.text"); // NOI18N
            try {
                ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
                if (img == null) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text")); // NOI18N
                    return;
                }

                // get the date and time from the text fields and calculate difference to image's capture time
                dt = fldDate.getText() + " " + fldHour.getText() + ":" + fldMinute.getText() + ":" + fldSecond.getText();
                Date inputDate = Util.parseDate(dt, Util.DATETIME_READ, project.getTimeZone());
                // deltaTime is the typed time minus the selected image's capture time. Example:
                // capture 09:58:00, typed 10:00:00 gives 120000 ms, and the field shows "120".
                deltaTime = inputDate.getTime() - img.capturetime;
                // Integer division truncates toward zero, so -1500 ms shows as "-1". A later Apply
                // then uses -1000 ms.
                fldTimeDifference.setText(Long.toString(deltaTime / 1000));
                // Bilder automatisch den Einzelobjekten zuweisen
                automaticImageAssignment();
            } catch (ParseException ex) {
                Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.dateNotValid1.text"), dt)); // NOI18N
            }
        }
    }//GEN-LAST:event_btnCalcTimeDifferenceActionPerformed

    private void chkOnlyOpenItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkOnlyOpenItemStateChanged
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            // Only refilters the display; links and `images` are unchanged.
            updateImageList();
        }
    }//GEN-LAST:event_chkOnlyOpenItemStateChanged

    private void btnApplyTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyTimeDifferenceActionPerformed
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            try {
                // set the field
                deltaTime = 1000 * Long.parseLong(fldTimeDifference.getText());
                // Bilder automatisch den Einzelobjekten zuweisen
                automaticImageAssignment();
            } catch (Exception e) {
                Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.errorWhileReadingValue.text"), fldTimeDifference.getText()));
            }
        }
    }//GEN-LAST:event_btnApplyTimeDifferenceActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            // Works on every selected row. An empty selection stops with a warning before the
            // element list is read.
            List<ImageListEntry> imgs = imageList.getSelectedValuesList();
            if (imgs.isEmpty()) {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.atLeastOneImage.text"));
                return;
            }

            // "NICHT ZUGEWIESEN" ausgewählt?? - Element-Zuweisung entfernen
            if (elementList.getSelectedIndex() == 0) {
                for (ImageListEntry img : imgs) {
                    img.removeElement();
                }
            } else {
                // ansonsten: Objekt auf Element verweisen
                CmsElementSummary ele = (CmsElementSummary) elementList.getSelectedValue();
                if (ele == null) {
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.selectObsFirst.text"));
                    return;
                }
                for (ImageListEntry img : imgs) {
                    img.setElement(ele.getElement(), ele.getTitle());
                }
            }

            updateImageList();
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            // Only the links are cleared. The entries stay in `images`, and refiltering may show
            // or hide them.
            List<ImageListEntry> imgs = imageList.getSelectedValuesList();
            if (imgs.isEmpty()) {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));
                return;
            }
            for (ImageListEntry img : imgs) {
                img.removeElement();
            }
            updateImageList();
        }
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnSaveRelationsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveRelationsActionPerformed
        if (!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)) {
            // do anything only if at least one image can be assigned
            try {
                boolean imagesAssigned = false;
                // The scan stops at the first linked entry. Without any linked entry nothing is
                // uploaded and the list is left as it is.
                for (ImageListEntry img : images) {
                    imagesAssigned = img.hasElement();
                    if (imagesAssigned) {
                        break;
                    }// if
                }// for

                // After the upload every entry without an element is dropped, unassigned ones
                // included, so those have to be loaded again to be assigned later. Entries not
                // uploaded because the run stopped keep their assignment.
                if (imagesAssigned) {
                    // upload the images to the assigned elements - images will be rotated here
                    updateObservations();

                    // hochgeladene und nicht zugewiesene Bilder aus der Liste entfernen
                    images.removeIf(img -> !img.hasElement());
                    // The model is rebuilt from all remaining entries without the only-open filter
                    // that updateImageList applies.
                    imageListModel.clear();
                    for (ImageListEntry img : images) {
                        imageListModel.addElement(img);
                    }
                }// if
            } catch (Exception e) {
            }
        }
    }//GEN-LAST:event_btnSaveRelationsActionPerformed

    private void btnRemovePhotosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemovePhotosActionPerformed
        // Entries are removed by identity from both the model and the master list, so they are
        // neither displayed nor uploaded. The files themselves are untouched.
        List sels = imageList.getSelectedValuesList();
        for (Object o : sels) {
            imageListModel.removeElement(o);
            images.remove(o);
        }
    }//GEN-LAST:event_btnRemovePhotosActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnApplyTimeDifference;
    private javax.swing.JButton btnCalcTimeDifference;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnRemovePhotos;
    private javax.swing.JButton btnSaveRelations;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JCheckBox chkOnlyOpen;
    private javax.swing.JPanel clockPanel;
    private javax.swing.JList elementList;
    private javax.swing.JTextField fldDate;
    private javax.swing.JTextField fldFolder;
    private javax.swing.JTextField fldHour;
    private javax.swing.JTextField fldMinute;
    private javax.swing.JTextField fldSecond;
    private javax.swing.JTextField fldTimeDifference;
    private javax.swing.JPanel fotoPanel;
    private javax.swing.JList imageList;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel lblDate;
    private javax.swing.JLabel lblObsLoc;
    private javax.swing.JLabel lblTime;
    private javax.swing.JPanel mainPanel;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
        // The clock starts on every open. The accordion and the element list are built only when a
        // project is open and has a current event, and they are rebuilt on each such open.
        startClock();

        // open the accordion pane
        if (project != null && project.isOpen()) {
            if (project.checkForCurrentEvent(false)) {
                initialiseTopComponent();
                getElements();
            }
        }
    }

    @Override
    public void componentClosed() {
        // Only stops the timer. The instance is kept, so startClock reuses it on the next open.
        stopClock();
    }

    void writeProperties(java.util.Properties p) {
        // Writes only a version marker; no state of the form is persisted.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    private void startClock() {
        if (timer == null) {
            // The 100 ms interval keeps the seconds display current. Swing timers fire on the
            // event dispatch thread, where the labels are updated.
            timer = new Timer(100, new ClockListener());
        }
        timer.start();
    }

    private void stopClock() {
        if (timer != null) {
            timer.stop();
        }
    }

    class ClockListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each field gets a leading zero below 10, so 9:05:07 is shown as "09:05:07". The date
            // label is formatted with Util.DATE_READ in the project time zone.
            Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY);
            int m = now.get(Calendar.MINUTE);
            int s = now.get(Calendar.SECOND);
            ImportPhotoTopComponent.this.lblTime.setText((h < 10 ? "0" : "") + h + ":"
                    + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s);
            ImportPhotoTopComponent.this.lblDate.setText(
                    Util.formatDate(now.getTime(), Util.DATE_READ, project.getTimeZone()));
        }
    }

    /**
     * One loaded file, with its optional linked element, display title, the two times used for
     * automatic linking, and the rotation to apply at upload.
     */
    class ImageListEntry {

        File image;
        /**
         * Defaults to true. Unselected entries are skipped by the filter and by automatic linking,
         * and are shown in brackets.
         */
        boolean selected = true;
        CmsElement element;
        String elementTitle = "";
        /** file modification time */
        long lastModified = 0;
        /**
         * Starts as the file's modification time and is replaced by the EXIF IFD0 DateTime when
         * that directory is present.
         */
        long capturetime = 0;
        /** image rotation in degrees */
        double rotation;

        public ImageListEntry(File image) {
            this.image = image;
            capturetime = image.lastModified();
            lastModified = image.lastModified();
            // Metadaten auslesen
            rotation = 0;
            int orientation = 1;
            try {

                // Unreadable or unsupported files throw. The catch below leaves both times at the
                // file time and the rotation at 0.
                Metadata metadata = ImageMetadataReader.readMetadata(image);
                Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
                if (directory != null) {
                    // getDate returns null when the tag is absent. The resulting exception goes to
                    // the catch, so capturetime stays the file time and the orientation is not
                    // read.
                    Date captureDate = directory.getDate(ExifIFD0Directory.TAG_DATETIME);
                    capturetime = captureDate.getTime();
                    // Ausrichtung des Bildes auslesen
                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                }
                // Ausrichtung des Bildes korrigieren
                switch (orientation) {
                    case 1:
                        // horizontal
                        break;
                    case 3:
                        rotation = 180;
                        break;
                    case 6:
                        rotation = 90;
                        break;
                    case 8:
                        rotation = 270;
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * removes the assigned element
         */
        public void removeElement() {
            // The title is left as it was. toString prints it only while an element is set, so the
            // old title is never shown.
            this.element = null;
        }

        public void setElement(long id) {
            // Loads the element by id with the project user and takes the element's own title, not
            // a composed number.
            this.element = project.loadElement(id, project.getUser());
            this.elementTitle = element.getTitle();
        }

        public void setElement(CmsElement e, String t) {
            this.element = e;
            // The caller supplies the display title, for example the number-plus-title text built
            // in getElements or automaticImageAssignment.
            this.elementTitle = t;
        }

        public boolean hasElement() {
            return element != null;
        }

        @Override
        public String toString() {
            // Examples: a linked entry shows "a.jpg -> 12.3 Wall", an unselected unlinked one
            // shows "[a.jpg]", and any other entry shows just "a.jpg".
            StringBuilder sb = new StringBuilder(image.getName());
            if (element != null) {
                sb.append(" -> ").append(elementTitle);
            } else if (!selected) {
                sb.insert(0, "[").append("]");
            }
            return sb.toString();
        }

        public void setSelected(boolean sel) {
            this.selected = sel;
            // Deselecting also drops the link, so an unselected entry is never uploaded.
            if (!sel) {
                element = null;
            }
        }

        public void addRotation(double rot) {
            // Keeps the angle in [0, 360). For example, 270 + 180 = 450 becomes 90, and 0 - 90
            // becomes 270. getRotatedImage treats only 90 and 270 as side-swapping.
            this.rotation += rot;
            while (rotation < 0) {
                rotation += 360;
            }
            while (rotation >= 360) {
                rotation -= 360;
            }
        }
    }

    class ImportPhotoDnDListener implements DropTargetListener {

        @Override
        public void drop(DropTargetDropEvent event) {
            // The drop is accepted as a copy before the flavors are checked, so it is acknowledged
            // even when nothing usable is dropped.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();

            for (DataFlavor flavor : flavors) {
                try {
                    // Only the Java file-list flavor is used. Unlike loadImageFolder(List), the
                    // drop appends without touching the folder field or the stored import folder.
                    if (flavor.isFlavorJavaFileListType()) {
                        // Lokale Datei
                        List files = (List) transferable.getTransferData(flavor);
                        for (Object file : files) {
                            File f = (File) file;
                            // Same case-insensitive JPG/PNG/GIF filter as the dialog path. Other
                            // files in the drop are skipped silently.
                            if (f.getName().toLowerCase().endsWith(".jpg") ||       // NOI18N
                                    f.getName().toLowerCase().endsWith(".png") ||       // NOI18N
                                    f.getName().toLowerCase().endsWith(".gif")) {       // NOI18N
                                ImageListEntry img = new ImageListEntry(f);
                                images.add(img);
                                imageListModel.addElement(img);
                            }
                        }
                        imageList.setModel(imageListModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Completion is always reported as successful, including when an exception was printed
            // for a flavor.
            event.dropComplete(true);
        }

        /**
         * The drag callbacks leave the events untouched; filtering by flavor and extension happens
         * only in drop.
         */
        @Override
        public void dragEnter(DropTargetDragEvent event) {
        }

        @Override
        public void dragExit(DropTargetEvent event) {
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent event) {
        }
    }
}
