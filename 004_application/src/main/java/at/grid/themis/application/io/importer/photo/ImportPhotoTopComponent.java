/*
 * Lets the user pair JPG, PNG and GIF photos with observations or locations of the open project
 * and upload them into those elements. Files come in through a file dialog or a drop on the image
 * list; each becomes an ImageListEntry, which reads EXIF orientation and capture time, and is kept
 * in `images` and shown through imageListModel. getElements fills the element list. The user
 * assigns entries by hand (btnConnect) or by matching capture times against log time windows
 * shifted by deltaTime (automaticImageAssignment). btnSaveRelations calls updateObservations,
 * whose progress dialog runs run(). run() resizes and rotates each assigned image, attaches it to
 * its element, saves it, and leaves its counts in count, countNo and importFailed for the save
 * handler. A Swing timer keeps the date and time labels current while the component is open.
 */
package at.grid.themis.application.io.importer.photo;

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
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.Graphics2D;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.netbeans.api.progress.ProgressUtils;
import org.openide.windows.TopComponent;

/**
 * Top component which displays the import of photograpies for observations.
 */
@TopComponent.Description(preferredID = "ImportPhotoTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ImportPhotoTopComponent extends TopComponent implements ProgressRunnable<String>, ThemisActionListener {

    // Beans
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle");
    /**
     * The application, its settings and its project are read once, when the component is built;
     * every later use goes through these captured references rather than asking the application
     * again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisSettings settings = app.getSettings();
    ThemisProject project = app.getProject();
    Accordion accordion;
    /**
     * Holds the entries currently shown in imageList, which can be a filtered subset of `images`
     * (see updateImageList); entries are shared objects, so assigning through the list changes the
     * entry in `images` as well.
     */
    DefaultListModel imageListModel = new DefaultListModel();
    /**
     * Index 0 always holds the localized "not assigned" text and the CmsElementSummary entries
     * follow it; btnConnectActionPerformed relies on that position to treat a selection at index 0
     * as "remove assignment".
     */
    DefaultListModel elementListModel = new DefaultListModel();
    /**
     * The full set of loaded entries regardless of the list filter; run() and
     * automaticImageAssignment iterate this list, not the model, so hidden entries are still
     * imported and matched.
     */
    ArrayList<ImageListEntry> images = new ArrayList<ImageListEntry>();

    // Other values
    long deltaTime;
    /**
     * Passed to getRotatedImage as the target size during import; nothing in this class assigns
     * it, so it keeps its default 0, which getRotatedImage treats as "keep the original size".
     */
    int imagesize;
    /**
     * Number of images attached to an element during the last run(); returned by
     * updateObservations and shown in the result dialog.
     */
    int count = 0;
    /**
     * Number of entries in the last run() that were not attached, either because they had no
     * element or because their element could no longer be loaded.
     */
    int countNo = 0;
    /**
     * Set by run() when an exception ends the loop early; btnSaveRelationsActionPerformed reads it
     * to choose between clearing the whole list and keeping the unprocessed entries.
     */
    boolean importFailed = false;
    /**
     * Drives ClockListener every 100 ms; created on the first open and reused on every later open.
     */
    Timer timer;

    /**
     * Constructor
     */
    public ImportPhotoTopComponent() {
        // Each construction is logged at start and end so the initialisation can be traced in the
        // project log.
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + getClass().getName() + " ...");
        initComponents();
        // Window name and tooltip come from the NetBeans Bundle messages, while the other texts in
        // this class are read through the ResourceBundle with the same base name.
        setName(Bundle.CTL_ImportPhotoTopComponent());
        setToolTipText(Bundle.HINT_ImportPhotoTopComponent());

        // These five client properties pin the window in place: the window system will not offer
        // closing, dragging, maximising, sliding or undocking for it.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_SLIDING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);

        THEMIS.getLicense();

        // Registering the drop target on imageList sends files dropped onto the list to
        // ImportPhotoDnDListener.drop, which adds them next to any entries already loaded.
        ImportPhotoDnDListener myDragDropListener = new ImportPhotoDnDListener();
        new DropTarget(imageList, myDragDropListener);

        // Pre-fills the time difference in seconds from the configuration key image.sync.delta, or
        // leaves it empty; updateObservations writes the field back under the same key, so the
        // value carries over to the next session.
        fldTimeDifference.setText(app.getConfiguration("image.sync.delta", ""));

        // Registration makes onAction receive the application-wide actions that
        // ThemisActionProvider distributes.
        ThemisActionProvider.getInstance().register(this);

        // Both lists get a DragScrollHandler with the same flag values; the handler is created for
        // its side effects and not kept.
        new DragScrollHandler(elementList, false, true);
        new DragScrollHandler(imageList, false, true);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Codes 1100 and 1102 both lead to the same relabelling of the element list heading to the
     * locations text, and only when settings say images go to locations; every other code is
     * ignored.
     */
    @Override
    public void onAction(ThemisAction action) {
        // Actions whose source is this component are skipped, so it never reacts to its own
        // notifications.
        if (action.getSource() == this) {
            return;
        }
        switch (action.getAction()) {
            case 1100:
                if (settings.getImageForLocation()) {
                    // The bundle is looked up again here instead of through the `bundle` field;
                    // both read the same base name.
                    lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text"));
                }
                break;
            case 1102:
                if (settings.getImageForLocation()) {
                    lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text"));
                }
                break;
        }
    }

    /**
     * Initialises the top component after loading, if an event is opened.
     */
    private void initialiseTopComponent() {
    }

    /**
     * Enables/disables the components.
     *
     * @param enabled true = enable components, false = disable components
     */
    private void setComponentsEnabled(boolean enabled) {
    }

    /**
     * Loads all subjects of a project, which are assignable for the batch
     * import
     *
     */
    public void getElements() {
        // create search
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);

        // Observation mode: selects observations together with their location and location number,
        // sorted by location number and then observation number, so the list reads 1.1, 1.2, 2.1
        // and so on.
        if (settings.getImageForObservation()) {
            CmsElement obs = project.getDefaultElement("observation");
            s.setElementtypes("observation");
            s.addSelectAttribute(obs.getAttribute("location"));
            // The joined location row provides loc.number, which is selected as locnumber and used
            // later as the first part of each list title.
            s.addInnerJoin("tdtaelelocation AS loc ON (locationele.idelement=loc.idelement)");
            s.addSelect("loc.number", "locnumber");
            s.addSelectAttribute(obs.getAttribute("number"));
            s.setSort("loc.number,ele.number");
            s.addSelectMeta();
            // Restricts the observations to those whose histories relation points to the current
            // event id through a historyevent relation; the id is concatenated into the subquery
            // text as a number.
            s.addWhereRelationId(obs.getAttribute("histories"), " IN ", "(SELECT elementFrom FROM tdtaRelation WHERE elementTo=" + project.getCurrentEventId() + " AND relationcode='historyevent')");
        } else {
            // Location mode: all locations sorted by meta_id, with no event restriction; locnumber
            // is selected so titles can be built the same way as in observation mode.
            CmsElement loc = project.getDefaultElement("location");
            s.setElementtypes("location");
            s.setSort(loc.getAttribute("meta_id"));
            s.addSelect("loc.number", "locnumber");
            s.addSelectMeta();
        }

        // Clearing and re-adding the placeholder on every call keeps exactly one "not assigned"
        // entry at index 0, however often getElements runs.
        elementListModel.clear();
        elementListModel.addElement(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.notAssigned.text"));

        // search project and load observations
        List<DataRecord> recs = s.search().getResult();
        // Each record becomes a summary whose title is the location number, optionally ".number",
        // and the meta title; e.g. locnumber "12", number "3", meta_title "Oak" gives "12.3 Oak",
        // and an empty number gives "12 Oak".
        for (DataRecord rec : recs) {
            CmsElementSummary ele = new CmsElementSummary(project, rec, project.getUser());
            String nr = rec.getString("locnumber");
            if (!rec.isEmpty("number")) {
                nr += "." + rec.getString("number");
            }
            ele.setTitle(nr + " " + rec.getString("meta_title"));
            elementListModel.addElement(ele);
        }
        // The same model object is set again, so the list picks up the rebuilt contents.
        elementList.setModel(elementListModel);
    }

    /**
     * Updates the image list
     */
    private void updateImageList() {
        // Below the FULL licence level the method returns early, so the shown list is left as it
        // is and neither the "only open" filter nor new assignments are reflected.
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return;
        }
        boolean onlyOpen = chkOnlyOpen.isSelected();
        imageListModel.clear();
        for (ImageListEntry img : images) {
            // An entry is shown only when it is selected and, with "only open" ticked, still
            // unassigned; e.g. with the box ticked an entry assigned to "12.3 Oak" is hidden, an
            // unassigned one stays, and an unselected one is hidden either way.
            if (!(onlyOpen && img.element != null) && img.selected) {
                imageListModel.addElement(img);
            }
        }
        imageList.setModel(imageListModel);
    }

    /**
     * Loads a folder with image files.
     *
     * @param folder folder to load images from.
     */
    private void loadImageFolder(File folder) {
        // The parent of the chosen folder is remembered as the application's current folder.
        app.setCurrentFolder(folder.getParentFile());
        // Loading a folder replaces whatever was loaded before, unlike the file-list overload and
        // the drop handler, which append.
        images.clear();
        imageListModel.clear();
        // listFiles returns null when the path is not a readable directory; then nothing is loaded
        // and the list stays empty.
        File[] files = folder.listFiles();
        if (files != null) {
            List<File> fls = Arrays.asList(files);
            loadImageFolder(fls);
        }
    }

    /**
     * Loads the given files as images.
     *
     * @param files list of files to load images from
     */
    private void loadImageFolder(List<File> files) {
        // A null or empty selection returns before touching the folder setting or the lists.
        if (files == null || files.size() == 0) {
            return;
        }

        // The folder of the first file becomes the start folder of the next file dialog.
        app.setPictureImportFolder(files.get(0).getParentFile());
        for (File f : files) {
            // The extension check ignores case, so "IMG.JPG" is accepted, but ".jpeg" or ".tif"
            // files are skipped without notice.
            if (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".gif")) {
                ImageListEntry img = new ImageListEntry(f);
                images.add(img);
                // New entries go into both `images` and the model directly, without the "only
                // open" filter; it applies again at the next updateImageList.
                imageListModel.addElement(img);
            }
        }
        setComponentsEnabled(false);
        app.setPictureImportFolder(files.get(0).getParentFile());
        imageList.setModel(imageListModel);
    }

    /**
     * Runs under ProgressUtils from updateObservations and walks every entry in `images`,
     * including ones the filter hides; progress is reported as count + countNo out of
     * images.size().
     */
    @Override
    public String run(ProgressHandle ph) {
        // Counts entries finished so far; the catch block uses it to drop exactly those entries
        // from `images`.
        int imagecounter = 0;
        // The flag and both counters are reset at the start, so they always describe the latest
        // run only.
        importFailed = false;
        try {
            ph.switchToDeterminate(images.size());
            count = 0;
            countNo = 0;
            File tempFolder = app.getProject().getTempfileLocation();
            for (ImageListEntry img : images) {
                // Unassigned entries are only counted in countNo; nothing is uploaded for them.
                if (img.element != null) {
                    count++;
                    // The element is loaded again by id, so the upload and save use the stored
                    // version rather than the object held in the entry.
                    CmsElement ele = project.loadElement(img.element.getId(), project.getUser());
                    // If the element can no longer be loaded, the earlier count++ is undone and
                    // the entry counts as not assigned; the entry still counts as processed.
                    if (ele == null) {
                        count--;
                        countNo++;
                        imagecounter++;
                        continue;
                    }
                    File imagefile = img.image;
                    // Entries are only created for these three extensions, so this check normally
                    // passes and the reduced copy is always attempted.
                    if (imagefile.getName().toLowerCase().endsWith(".jpg") || imagefile.getName().toLowerCase().endsWith(".gif") || imagefile.getName().toLowerCase().endsWith(".png")) {
                        try {
                            ph.progress(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.image.text"), imagefile.getName()), count + countNo);
                            BufferedImage resizeImage = getRotatedImage(img, imagesize);
                            // The reduced copy goes to the project's temp folder with a "reduced_"
                            // prefix; e.g. IMG_1.jpg becomes <temp>/reduced_IMG_1.jpg, overwriting
                            // any file left there under that name.
                            File outputfile = new File(tempFolder, "reduced_" + imagefile.getName());
                            // The quality setting passed here comes from the application settings.
                            THEMIS.createImageFile(resizeImage, outputfile, app.getSettings().getImageUploadQuality());
                            // With "keep original" on, the unmodified file is also copied into the
                            // project's image file location before the reduced copy replaces it
                            // for upload.
                            if (app.getSettings().getImageKeepOriginal()) {
                                Util.copy(imagefile, project.getImagefileLocation());
                            }
                            // From here on the upload uses the reduced copy; if an exception
                            // happened earlier in this block, imagefile still points to the
                            // original, and the original is uploaded unchanged.
                            imagefile = outputfile;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Attaching to the "files" upload attribute and saving happen per entry, so a
                    // failure on a later entry does not undo earlier saves.
                    ele.getUploadAttribute("files").addUpload(imagefile);
                    ele.save();
                    // The reference comparison is true only when a reduced copy was made; the temp
                    // file is removed after the save and the user's original is never deleted.
                    if (imagefile != img.image) {
                        imagefile.delete();
                    }
                } else {
                    countNo++;
                }
                imagecounter++;
            }
            ph.finish();
            // Other registered listeners are told that the photo import has ended before the
            // result dialog is shown.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_COMPLETE);
            showResultDialog(count, countNo);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The entries already imported are dropped; the failed one and the rest stay listed.
            importFailed = true;
            // E.g. with five entries where saving the third throws, imagecounter is 2, so entries
            // one and two are removed and three entries remain listed for a retry.
            images.subList(0, imagecounter).clear();
            ph.finish();
            showResultDialog(count, countNo);
        }
        // The returned string is not used by updateObservations, which reads the counters instead.
        return "";
    }

    /**
     * Updates the observations by applying the image file to the observation.
     */
    public int[] updateObservations() {
        // Shows a progress dialog with a details label and runs run() with it; this method reads
        // the counters only after the call returns.
        ProgressUtils.showProgressDialogAndRun(this, ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.importFotos.text"), true);
        // The time difference field is saved under image.sync.delta after every import, whether it
        // succeeded or not.
        app.setConfiguration("image.sync.delta", fldTimeDifference.getText(), true);
        // Returns {assigned, not assigned} from the run that just finished.
        return new int[]{count, countNo};
    }

    /**
     * Displays the result of an import dialog
     *
     * @param assigned Number if assigned images
     * @param notAssigned Number of not assigned images
     */
    private void showResultDialog(int assigned, int notAssigned) {
        // Exactly one assigned image picks the singular message; every other count, zero included,
        // picks the plural one, and both get the assigned and unassigned numbers as format
        // arguments.
        if (assigned == 1) {
            Dialogs.getInstance().showInfoDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.imageAssigned.text"), assigned, notAssigned));
        } else {
            Dialogs.getInstance().showInfoDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.imagesAssigned.text"), assigned, notAssigned));
        }
    }

    /**
     * Perform an automatic assignment of images to voucher numbers based on the
     * date time of the image and the time stamp of the voucher in the logbook.
     */
    private void automaticImageAssignment() {
        // execute query
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        // Reads all log records of the current event; each record gives an observation id and an
        // edit window from startedit to endedit.
        CmsElement log = project.getDefaultElement("log");
        s.setElementtypes("log");
        s.addSelectAllAttributes("log");
        s.addWhereAttribute(log.getAttribute("eventid"), "=", Long.toString(project.getCurrentEventId()));

        // search logs and load results
        List<DataRecord> recs = s.search().getResult();
        // Whether location prefix and suffix are in use decides how the full observation number is
        // built for the entry titles.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
        for (DataRecord rec : recs) {
            // Both times are read in the project's time zone and turned into epoch milliseconds,
            // the same unit as the image times and deltaTime.
            long t0 = rec.getDate("startedit", project.getTimeZone()).getTime();
            long t1 = rec.getDate("endedit", project.getTimeZone()).getTime();
            long obsid = rec.getLong("observationid");
            // Full number of the observation the log belongs to; it becomes the first part of the
            // title shown next to matched images.
            String t = project.getDatastorage().getObservationFullNumber(obsid, usePrefix, useSuffix);

            for (ImageListEntry img : images) {
                // Only selected, still unassigned entries are considered, so once an entry matches
                // a log it is skipped by every later log and the first match wins.
                if (img.element == null && img.selected) {
                    // An image matches when its EXIF capture time or its file modification time,
                    // shifted by deltaTime, lies inside the window, both ends included; e.g.
                    // window 10:00:00–10:05:00, capture 09:58:30, deltaTime 120000 gives 10:00:30
                    // and matches.
                    if ((t0 <= img.capturetime + deltaTime && t1 >= img.capturetime + deltaTime) || (t0 <= img.lastModified + deltaTime && t1 >= img.lastModified + deltaTime)) {
                        // The observation is loaded again for each matching image; if it cannot be
                        // loaded the image stays unassigned and can match a later log.
                        CmsElement e = project.loadElement(obsid, project.getUser());
                        if (e != null) {
                            String title = t + " " + e.getTitle();
                            img.setElement(e, title);
                        }
                    }
                }
            }
        }

        // Refreshes the list so new titles appear and, with "only open" ticked, newly matched
        // images are hidden.
        updateImageList();
    }

    /**
     * Re-enables the components after the image was changed.
     *
     * @param img image entry
     */
    private void showImage(ImageListEntry img) {
        // A failure while enabling the components is logged with the image path and shown to the
        // user with the exception, and the components are then disabled again.
        try {
            setComponentsEnabled(true);
        } catch (Exception ex) {
            ThemisLogger.logger.info("Error while opening image file '" + img.image.getAbsolutePath() + "': " + ex.getMessage());
            Dialogs.getInstance().showErrorDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.imageCannotBeOpened.text"), img.image.getAbsolutePath()), ex);
            setComponentsEnabled(false);
        }
    }

    /**
     * Rotates the selected image
     *
     * @param angle the angle to rotate in degrees
     */
    private void rotateImage(double angle) {
        // Only the first selected entry is rotated, even when several are selected.
        ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
        if (img == null) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));
            return;
        }
        // The rotation is stored on the entry and applied only when the image is read for upload
        // in getRotatedImage.
        img.addRotation(angle);
        showImage(img);
    }

    /**
     * Reads the image, resizes it if a size is given and applies its rotation.
     *
     * @param img image entry
     * @param newSize new size of the image, 0 keeps the original size
     * @throws IOException if the image cannot be read
     */
    private BufferedImage getRotatedImage(ImageListEntry img, int newSize) throws IOException {
        // ImageIO.read returns null when no reader fits the file, which then fails at getWidth and
        // reaches the caller as an exception; run() catches it and uploads the original.
        BufferedImage imageOrig;
        if (newSize == 0) {
            imageOrig = ImageIO.read(img.image);
        } else {
            imageOrig = Util.resizeImage(ImageIO.read(img.image), newSize);
        }
        int width = imageOrig.getWidth();
        int height = imageOrig.getHeight();
        // With no rotation the read (and possibly resized) image is returned as is.
        if (img.rotation != 0.0) {
            AffineTransform transform = new AffineTransform();
            BufferedImage image;
            // Quarter turns swap width and height for the target; e.g. a 400x300 source at 90
            // degrees gives a 300x400 target, with the transform moving the source centre
            // (200,150) to the origin, rotating, then moving it to the target centre (150,200).
            if (img.rotation == 90.0 || img.rotation == 270.0) {
                image = new BufferedImage(height, width, imageOrig.getType());
                transform.translate(height / 2, width / 2);
                transform.rotate(Math.toRadians(img.rotation));
                transform.translate(-width / 2, -height / 2);
            } else {
                image = new BufferedImage(width, height, imageOrig.getType());
                transform.translate(width / 2, height / 2);
                transform.rotate(Math.toRadians(img.rotation));
                transform.translate(-width / 2, -height / 2);
            }
            Graphics2D g2 = image.createGraphics();
            // The rotated source is drawn into the new image with this component as image
            // observer, and the graphics context is released straight after.
            g2.drawImage(imageOrig, transform, this);
            g2.dispose();
            return image;
        } else {
            return imageOrig;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane3 = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        clockPanel = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        lblDate = new javax.swing.JLabel();
        lblTime = new javax.swing.JLabel();
        btnSelectFolder = new javax.swing.JButton();
        btnRemovePhoto = new javax.swing.JButton();
        panelTimeDiff = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        fldTimeDifference = new javax.swing.JTextField();
        btnSetTimeDifference = new javax.swing.JButton();
        btnSetTime = new javax.swing.JButton();
        importPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        chkOnlyOpen = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        imageList = new javax.swing.JList<ImageListEntry>();
        panelFotoAction = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        lblObsLoc = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        elementList = new javax.swing.JList<CmsElementSummary>();
        panelButtons = new javax.swing.JPanel();
        btnConnect = new javax.swing.JButton();
        btnApplyTimeDifference = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnSaveRelations = new javax.swing.JButton();

        // The whole component is capped at 450 pixels wide and laid out as one scrollable column
        // of panels inside jScrollPane3.
        setMaximumSize(new java.awt.Dimension(450, 32767));
        setLayout(new java.awt.BorderLayout());

        jScrollPane3.setMaximumSize(new java.awt.Dimension(400, 32767));
        jScrollPane3.setMinimumSize(new java.awt.Dimension(10, 23));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(360, 620));

        jPanel2.setMaximumSize(new java.awt.Dimension(400, 32767));
        jPanel2.setPreferredSize(new java.awt.Dimension(372, 610));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        clockPanel.setLayout(new java.awt.GridBagLayout());

        jPanel3.setLayout(new java.awt.GridBagLayout());

        // Both clock labels get their initial text from the bundle; ClockListener overwrites them
        // every tick while the clock runs.
        lblDate.setFont(THEMIS.fontLabelBigBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblDate, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblDate.text")); // NOI18N
        lblDate.setMinimumSize(new java.awt.Dimension(10, 73));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel3.add(lblDate, gridBagConstraints);

        lblTime.setFont(THEMIS.fontLabelBigBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblTime, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblTime.text")); // NOI18N
        lblTime.setMinimumSize(new java.awt.Dimension(10, 73));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel3.add(lblTime, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        clockPanel.add(jPanel3, gridBagConstraints);

        // Each button delegates its clicks to the matching ...ActionPerformed method below; the
        // layout constraints only affect placement.
        btnSelectFolder.setFont(THEMIS.fontButton);
        btnSelectFolder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFolder, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.setMinimumSize(new java.awt.Dimension(5, 22));
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        clockPanel.add(btnSelectFolder, gridBagConstraints);

        btnRemovePhoto.setFont(THEMIS.fontButton);
        btnRemovePhoto.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemovePhoto, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnRemovePhoto.text")); // NOI18N
        btnRemovePhoto.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemovePhoto.setMinimumSize(new java.awt.Dimension(5, 38));
        btnRemovePhoto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemovePhotoActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        clockPanel.add(btnRemovePhoto, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(clockPanel, gridBagConstraints);

        panelTimeDiff.setLayout(new java.awt.GridBagLayout());

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTimeDiff.add(jLabel4, gridBagConstraints);

        // The field holds seconds; btnApplyTimeDifferenceActionPerformed parses it and
        // btnSetTimeActionPerformed fills it.
        fldTimeDifference.setFont(THEMIS.fontTextfield);
        fldTimeDifference.setMinimumSize(new java.awt.Dimension(80, 30));
        fldTimeDifference.setPreferredSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTimeDiff.add(fldTimeDifference, gridBagConstraints);

        // This button reruns the automatic assignment with the current deltaTime and does not read
        // the text field.
        btnSetTimeDifference.setFont(THEMIS.fontButton);
        btnSetTimeDifference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetTimeDifference, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSetTimeDifference.text")); // NOI18N
        btnSetTimeDifference.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSetTimeDifference.setMinimumSize(new java.awt.Dimension(80, 30));
        btnSetTimeDifference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetTimeDifferenceActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTimeDiff.add(btnSetTimeDifference, gridBagConstraints);

        btnSetTime.setFont(THEMIS.fontButton);
        btnSetTime.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_createEvent24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetTime, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSetTime.text")); // NOI18N
        btnSetTime.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSetTime.setMinimumSize(new java.awt.Dimension(5, 38));
        btnSetTime.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetTimeActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        panelTimeDiff.add(btnSetTime, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel2.add(panelTimeDiff, gridBagConstraints);

        importPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        importPanel.add(jLabel1, gridBagConstraints);

        // Every change of the checkbox rebuilds the shown list through
        // chkOnlyOpenItemStateChanged.
        chkOnlyOpen.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkOnlyOpen, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.chkOnlyOpen.text")); // NOI18N
        chkOnlyOpen.setMinimumSize(new java.awt.Dimension(10, 24));
        chkOnlyOpen.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkOnlyOpenItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        importPanel.add(chkOnlyOpen, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jPanel2.add(importPanel, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(10, 20));

        // The image list shows imageListModel and reports selection changes to
        // imageListValueChanged, which publishes the selected file.
        imageList.setFont(THEMIS.fontList);
        imageList.setModel(imageListModel);
        imageList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                imageListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(imageList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jScrollPane1, gridBagConstraints);

        panelFotoAction.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel2.add(panelFotoAction, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        // The heading text is replaced in onAction when images are assigned to locations.
        lblObsLoc.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblObsLoc, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblObsLoc.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jPanel1.add(lblObsLoc, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(jPanel1, gridBagConstraints);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(10, 20));

        // The element list shows elementListModel, whose index 0 is the "not assigned"
        // placeholder.
        elementList.setFont(THEMIS.fontList);
        elementList.setModel(elementListModel);
        jScrollPane2.setViewportView(elementList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jScrollPane2, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnConnect.setFont(THEMIS.fontButton);
        btnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/connect24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnConnect, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnConnect.text")); // NOI18N
        btnConnect.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnConnect.setMinimumSize(null);
        btnConnect.setPreferredSize(null);
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnConnect, gridBagConstraints);

        btnApplyTimeDifference.setFont(THEMIS.fontButton);
        btnApplyTimeDifference.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/connect24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnApplyTimeDifference, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnApplyTimeDifference.text")); // NOI18N
        btnApplyTimeDifference.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnApplyTimeDifference.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyTimeDifferenceActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnApplyTimeDifference, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnRemove, gridBagConstraints);

        btnSaveRelations.setFont(THEMIS.fontButton);
        btnSaveRelations.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveRelations, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSaveRelations.text")); // NOI18N
        btnSaveRelations.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSaveRelations.setMinimumSize(null);
        btnSaveRelations.setPreferredSize(null);
        btnSaveRelations.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveRelationsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
        panelButtons.add(btnSaveRelations, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(panelButtons, gridBagConstraints);

        // All panels sit in jPanel2, which scrolls inside jScrollPane3 in the centre of the
        // component.
        jScrollPane3.setViewportView(jPanel2);

        add(jScrollPane3, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        // Both licence checks stop the handler for viewer-only or BSbuch licences; the same guard
        // starts most handlers below.
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        try {
            // Opens a multi-select open dialog in the last picture import folder with the image
            // filter; the chosen files are appended to the current list.
            List<File> files = new ThemisFileDialog(bundle.getString("ImportPhotoTopComponent.chooseDirectory.text"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getPictureImportFolder(), null, THEMIS.getImageFilter(), null, true).getSelectedFiles();
            if (files != null) {
                loadImageFolder(files);
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed

    private void imageListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_imageListValueChanged
        // Listeners registered with ThemisActionProvider receive the selected file as the action
        // reference, or null when the selection is cleared.
        ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
        if (img != null) {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(img.image));
        } else {
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(null));
        }
    }//GEN-LAST:event_imageListValueChanged

    private void btnSetTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetTimeDifferenceActionPerformed
        // Reruns the automatic assignment with deltaTime as last set, whether by the Apply button
        // or by the set-time dialog.
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        automaticImageAssignment();
    }//GEN-LAST:event_btnSetTimeDifferenceActionPerformed

    private void chkOnlyOpenItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkOnlyOpenItemStateChanged
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        updateImageList();
    }//GEN-LAST:event_chkOnlyOpenItemStateChanged

    /**
     * Turns the field's seconds into milliseconds and matches again; e.g. "-90" gives deltaTime
     * -90000, shifting image times 90 seconds earlier.
     */
    private void btnApplyTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyTimeDifferenceActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        try {
            deltaTime = Long.parseLong(fldTimeDifference.getText()) * 1000;
            automaticImageAssignment();
        } catch (Exception e) {
            Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.errorWhileReadingValue.text"), fldTimeDifference.getText()));
        }
    }//GEN-LAST:event_btnApplyTimeDifferenceActionPerformed

    private void btnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        // Several images can be selected and all of them get the same assignment.
        List<ImageListEntry> imgs = imageList.getSelectedValuesList();
        if (imgs.isEmpty()) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.atLeastOneImage.text"));
            return;
        }
        if (elementList.getSelectedIndex() == 0) {
            // "not assigned" entry selected: remove existing assignments
            for (ImageListEntry img : imgs) {
                img.removeElement();
            }
        } else {
            // getSelectedValue returns null when no element is selected, which shows the warning
            // and leaves all entries unchanged.
            CmsElementSummary ele = (CmsElementSummary) elementList.getSelectedValue();
            if (ele == null) {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.selectObsFirst.text"));
                return;
            } else {
                for (ImageListEntry img : imgs) {
                    // The summary's composed title, e.g. "12.3 Oak", is what the image list shows
                    // after the arrow.
                    img.setElement(ele.getElement(), ele.getTitle());
                }
            }
        }
        // With "only open" ticked, the entries just assigned disappear from the list after this
        // refresh.
        updateImageList();
    }//GEN-LAST:event_btnConnectActionPerformed

    /**
     * Clears the assignment of every selected entry while keeping the entries loaded.
     */
    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        List<ImageListEntry> imgs = imageList.getSelectedValuesList();
        if (imgs.isEmpty()) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));
            return;
        }
        for (ImageListEntry img : imgs) {
            img.removeElement();
        }
        updateImageList();
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnSaveRelationsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveRelationsActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
            return;
        }
        try {
            boolean imagesAssigned = false;
            // The loop stops at the first assigned entry; with no assigned entry at all the
            // handler does nothing and no import runs.
            for (ImageListEntry img : images) {
                imagesAssigned = img.hasElement();
                if (imagesAssigned) {
                    break;
                }
            }
            if (imagesAssigned) {
                // Runs the import in a progress dialog; importFailed is set by run() before this
                // call returns.
                updateObservations();
                // After a complete import, all entries are dropped, including unassigned ones.
                if (!importFailed) {
                    images.clear();
                    imageListModel.clear();
                } else {
                    // After a failure run() has already removed the imported entries, so only the
                    // view needs rebuilding.
                    updateImageList();
                }
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_btnSaveRelationsActionPerformed

    private void btnRemovePhotoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemovePhotoActionPerformed
        // Drops every loaded entry and all assignments at once, without a licence check or
        // confirmation.
        images.clear();
        imageListModel.removeAllElements();
    }//GEN-LAST:event_btnRemovePhotoActionPerformed

    private void btnSetTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetTimeActionPerformed
        // The dialog lets the user enter the real time at which the selected photo was taken.
        SetTimePanel p = new SetTimePanel();
        p.showDialog();
        if (p.hasDate()) {
            ImageListEntry img = (ImageListEntry) imageList.getSelectedValue();
            if (img == null) {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));
                return;
            }
            // The offset is the entered time minus the photo's capture time; e.g. entered 10:00:00
            // with capture 09:58:00 gives 120000 ms and the field shows "120".
            deltaTime = p.getDate().getTime() - img.capturetime;
            // Integer division truncates toward zero, so -1500 ms appears as "-1" while deltaTime
            // keeps the exact milliseconds until the field is parsed again.
            fldTimeDifference.setText(Long.toString(deltaTime / 1000));
        }
    }//GEN-LAST:event_btnSetTimeActionPerformed

    /**
     * The clock starts on every open; the element list is loaded only when a project is open and
     * has a current event.
     */
    @Override
    public void componentOpened() {
        startClock();
        if ((project != null) && (project.isOpen()) && project.checkForCurrentEvent(false)) {
            initialiseTopComponent();
            getElements();
        }
    }

    /**
     * Only the timer is stopped; it is kept and started again by the next open.
     */
    @Override
    public void componentClosed() {
        stopClock();
    }

    /**
     * Stores the property format version for the window system's persistence of this component.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version");
    }

    /**
     * Starts the clock
     */
    private void startClock() {
        // One 100 ms timer is created on the first start and reused afterwards, so repeated opens
        // never stack listeners.
        if (timer == null) {
            timer = new Timer(100, new ClockListener());
        }
        timer.start();
    }

    /**
     * stops the clock
     */
    private void stopClock() {
        // The null check covers a close that happens before any open created the timer.
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Used to update date and time labels
     */
    class ClockListener implements ActionListener {

        /**
         * Zero-pads each field to two digits, e.g. 9:05:07 becomes "09:05:07"; the time comes from
         * a default-zone Calendar, while the date is formatted in the project's time zone.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Calendar now = Calendar.getInstance();
            int h = now.get(Calendar.HOUR_OF_DAY);
            int m = now.get(Calendar.MINUTE);
            int s = now.get(Calendar.SECOND);
            lblTime.setText(((h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s));
            lblDate.setText(Util.formatDate(now.getTime(), Util.DATE_READ, project.getTimeZone()));
        }
    }

    /**
     * Entry in the image list
     */
    class ImageListEntry {

        /**
         * Source file of the photo; run() reads it and, when reduction works, uploads a temporary
         * copy instead.
         */
        File image;
        /**
         * Defaults to true; setSelected(false) also clears the element, and updateImageList and
         * automaticImageAssignment skip unselected entries.
         */
        boolean selected = true;
        /**
         * Null means unassigned; run(), hasElement and toString all test this reference.
         */
        CmsElement element;
        String elementTitle = "";
        long lastModified = 0L;
        /**
         * Starts as the file time and is replaced by the EXIF original date when one is found;
         * lastModified keeps the file time so both can be matched.
         */
        long capturetime = 0L;
        /**
         * Rotation in degrees, kept in the range 0 up to but not including 360 by addRotation.
         */
        double rotation;

        /**
         * Any exception while reading metadata, e.g. a file without readable EXIF data, keeps the
         * values set so far: capture time equal to the file time and rotation 0.
         */
        public ImageListEntry(File image) {
            this.image = image;
            this.capturetime = image.lastModified();
            this.lastModified = image.lastModified();
            this.rotation = 0.0;
            try {
                int orientation = 1;
                com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(image);
                Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
                if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    // getInt throws when the orientation tag is missing, so it is read only when
                    // the tag is present; otherwise rotation stays at 0.
                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                }
                Directory sub = metadata.getDirectory(ExifSubIFDDirectory.class);
                if (sub != null) {
                    // When the original date tag is absent or cannot be parsed, capturetime stays
                    // the file's modification time.
                    Date captureDate = sub.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    if (captureDate != null) {
                        this.capturetime = captureDate.getTime();
                    }
                }
                // Maps EXIF orientation 6, 3 and 8 to 90, 180 and 270 degrees; orientation 1 and
                // the mirrored values keep rotation 0.
                switch (orientation) {
                    case 6:
                        rotation = 90.0;
                        break;
                    case 3:
                        rotation = 180.0;
                        break;
                    case 8:
                        rotation = 270.0;
                        break;
                }
            } catch (Exception e) {
            }
        }

        /**
         * elementTitle is left in place, but toString shows a title only while element is set.
         */
        public void removeElement() {
            element = null;
        }

        /**
         * Loads the element by id and takes the element's own title, whereas the two-argument form
         * takes a title built by the caller.
         */
        public void setElement(long id) {
            element = project.loadElement(id, project.getUser());
            elementTitle = element.getTitle();
        }

        public void setElement(CmsElement e, String t) {
            element = e;
            elementTitle = t;
        }

        /**
         * Used by the save handler to decide whether any import needs to run.
         */
        public boolean hasElement() {
            return element != null;
        }

        /**
         * E.g. "IMG_1.jpg -> 12.3 Oak" when assigned and "[IMG_1.jpg]" when unselected and
         * unassigned; otherwise just the file name.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(image.getName());
            if (element != null) {
                sb.append(" -> ").append(elementTitle);
            } else if (!selected) {
                sb.insert(0, "[").append("]");
            }
            return sb.toString();
        }

        /**
         * Deselecting also removes the assignment, so an unselected entry is never uploaded.
         */
        public void setSelected(boolean sel) {
            selected = sel;
            if (!sel) {
                element = null;
            }
        }

        /**
         * E.g. 270 + 90 gives 360, which becomes 0; 0 - 90 gives -90, which becomes 270; the loops
         * handle any multiple of 360 as well.
         */
        public void addRotation(double rot) {
            rotation += rot;
            while (rotation < 0.0) {
                rotation += 360.0;
            }
            while (rotation >= 360.0) {
                rotation -= 360.0;
            }
        }
    }

    /**
     * Listener performing the DnD-events for image files
     */
    class ImportPhotoDnDListener implements DropTargetListener {

        @Override
        public void drop(DropTargetDropEvent event) {
            // The drop is accepted as a copy before its content is inspected, and
            // dropComplete(true) is reported even when no image file was found.
            event.acceptDrop(DnDConstants.ACTION_COPY);
            java.awt.datatransfer.Transferable transferable = event.getTransferable();
            java.awt.datatransfer.DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (java.awt.datatransfer.DataFlavor flavor : flavors) {
                try {
                    // Only the Java file list flavour is handled; files dropped this way are
                    // appended without clearing the list and without updating the picture import
                    // folder.
                    if (flavor.isFlavorJavaFileListType()) {
                        // Get a useful list
                        List<File> files = (List<File>) transferable.getTransferData(flavor);
                        for (File f : files) {
                            // The same case-insensitive extension filter as the file dialog path,
                            // so both ways load the same set of files.
                            if (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".gif")) {
                                ImageListEntry img = new ImageListEntry(f);
                                images.add(img);
                                imageListModel.addElement(img);
                            }
                        }
                        imageList.setModel(imageListModel);
                    }
                } catch (Exception e) {
                    // A failing flavour only prints its stack trace; the loop goes on with the
                    // remaining flavours.
                    e.printStackTrace();
                }
            }
            event.dropComplete(true);
        }

        /**
         * The drag callbacks leave every drag unchanged, so any drag over the list can reach drop.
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
    // GUI Fields
    private JButton btnApplyTimeDifference;
    private JButton btnConnect;
    private JButton btnRemove;
    private JButton btnRemovePhoto;
    private JButton btnSaveRelations;
    private JButton btnSelectFolder;
    private JButton btnSetTime;
    private JButton btnSetTimeDifference;
    private JCheckBox chkOnlyOpen;
    private JPanel clockPanel;
    /**
     * Declared as raw JList, so the values it returns are cast to CmsElementSummary where used.
     */
    private JList elementList;
    private JTextField fldTimeDifference;
    /**
     * Raw JList as well; its selected values are cast to ImageListEntry by the handlers.
     */
    private JList imageList;
    private JPanel importPanel;
    private JLabel jLabel1;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JLabel lblDate;
    private JLabel lblObsLoc;
    private JLabel lblTime;
    private JPanel panelButtons;
    private JPanel panelFotoAction;
    private JPanel panelTimeDiff;
    // End of variables declaration//GEN-END:variables
}
