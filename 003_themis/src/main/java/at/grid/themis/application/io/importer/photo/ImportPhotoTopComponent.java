/*
 * Builds a docked Swing panel where the user loads photo files, assigns each one to an observation
 * or location element of the current event, and uploads the assigned photos into that element's
 * "files" attribute. Photos come in through the file dialog or a drop on the image list and become
 * ImageListEntry objects in images. imageListModel is a sorted, filtered view of that list.
 * Assignment is manual (select photos and an element, then connect) or automatic, matching each
 * photo's EXIF capture time or file time, shifted by deltaTime, against the time windows of the
 * event's log records. Saving runs under a progress dialog that reads each assigned photo,
 * optionally scales it, rotates it, uploads it and saves the element, while a Swing timer drives a
 * live clock.
 */
package at.grid.themis.application.io.importer.photo;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressUtils;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Photo import TopComponent.
 */
@TopComponent.Description(
        preferredID = "ImportPhotoTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class ImportPhotoTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Same bundle that the other methods load again by path through ResourceBundle.getBundle; only
     * the folder dialog title is read through this field.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle");
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Taken once when the component is built; getElements, automaticImageAssignment and the upload
     * loop all use this reference, while the constructor's log calls and the temp folder lookup go
     * through app.getProject() again.
     */
    private final ThemisProject project = app.getProject();
    /**
     * Sorted, filtered view of images shown in imageList; updateImageList rebuilds it from images,
     * so an entry added only here does not survive the next refresh.
     */
    private final DefaultListModel<ImageListEntry> imageListModel = new DefaultListModel<>();
    /**
     * Raw model: index 0 holds the "not assigned" String and every later index holds a
     * CmsElementSummary; btnConnectActionPerformed depends on that layout.
     */
    private final DefaultListModel elementListModel = new DefaultListModel<>();
    /**
     * Master list of every loaded photo, hidden and assigned ones included; the upload and the
     * automatic assignment iterate this list, not the model.
     */
    private final ArrayList<ImageListEntry> images = new ArrayList<>();

    /**
     * Added to both photo times before they are compared with log windows. The text field shows
     * the same shift in whole seconds, so a field value of "90" becomes 90000 here.
     */
    private long deltaTime;     // Time shift, ms
    /**
     * Target size passed to getRotatedImage; at 0 the photo is read at its original size with no
     * resizing.
     */
    private int imagesize;

    /**
     * Created lazily on the first open and reused afterwards, so repeated open and close cycles
     * start and stop a single timer.
     */
    private Timer timer;

    public ImportPhotoTopComponent() {

        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        // Must run before the lines below, which use fldTimeDifference, imageList and elementList
        // that initComponents creates.
        initComponents();
        setName(Bundle.CTL_ImportPhotoTopComponent());
        setToolTipText(Bundle.HINT_ImportPhotoTopComponent());
        // These client properties pin the window in place: it cannot be closed, dragged,
        // maximized, slid out or undocked.
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_SLIDING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);

        // Register for action events
        ThemisActionProvider.getInstance().register(this);

        // Only restores the text of the last saved shift, in seconds, with an empty field when
        // none is saved; deltaTime stays 0 until the apply button parses the field or btnSetTime
        // computes it.
        fldTimeDifference.setText(app.getConfiguration("image.sync.delta", ""));

        // Register for the DnD events
        ImportPhotoDnDListener myDragDropListener = new ImportPhotoDnDListener();
        // Creating the DropTarget with the list installs it as the list's drop target, so the
        // local variable need not be kept; drops on imageList reach ImportPhotoDnDListener.drop.
        DropTarget dropTarget = new DropTarget(imageList, myDragDropListener);

        // Scroll images, if needed
        DragScrollHandler dsh = new DragScrollHandler(elementList, false, true);
        DragScrollHandler dsh2 = new DragScrollHandler(imageList, false, true);

        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }


    //======================================================================
    // Event listener methods
    //======================================================================

    @Override
    public void onAction(ThemisAction action) {
        if( action.getSource() == this ) return;
        // Both cases set the locations label when the image-for-location setting is on; when it is
        // off the label keeps its current text, which may be the one set by initComponents.
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID:
                if(app.getSettings().getImageForLocation()) {
                    lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text"));
                }
                break;
            case ThemisAction.SETTINGS_CHANGED_ID:
                if(app.getSettings().getImageForLocation()) {
                    lblObsLoc.setText(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.locations.text"));
                }
                break;
        }
    }


    //======================================================================
    // Private methods
    //======================================================================


    // Load the entries for the filter and the observations
    public void getElements() {

        // Builds one of two queries depending on the image-for-observation setting, and that
        // choice decides which kind of element the list offers for assignment.
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false );
        if(app.getSettings().getImageForObservation()) {
            // Observation mode joins each observation's location row so that its number comes back
            // as locnumber, selects the observation number, and sorts by loc.number and then
            // ele.number, which keeps observations grouped under their location.
            CmsElement obs = project.getDefaultElement("observation");
            s.setElementtypes("observation");
            s.addSelectAttribute(obs.getAttribute("location"));
            s.addInnerJoin("tdtaelelocation AS loc ON (locationele.idelement=loc.idelement)");
            s.addSelect("loc.number", "locnumber");
            s.addSelectAttribute(obs.getAttribute("number"));
            s.setSort("loc.number,ele.number");
            s.addSelectMeta();

            // Only select observations within current event
            s.addWhereRelationId(obs.getAttribute("histories"), " IN ", "(SELECT elementFrom FROM tdtaRelation WHERE elementTo=" + project.getSelectionManager().getCurrentEventId() + " AND relationcode='historyevent')");

        } else {
            // Location mode lists locations sorted by their meta_id attribute; no observation
            // number is selected, so the titles built below carry only the location number.
            CmsElement loc = project.getDefaultElement("location");
            s.setElementtypes("location");
            s.setSort(loc.getAttribute("meta_id"));
            s.addSelect("loc.number", "locnumber");
            s.addSelectMeta();
        }

        // Display element in elementList
        elementListModel.clear();
        // The placeholder at index 0 lets the user choose "no element" in
        // btnConnectActionPerformed; clearing first makes every call rebuild the list instead of
        // appending to it.
        elementListModel.addElement(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.notAssigned.text"));

        List<DataRecord> recs = s.search().getResult();
        for (DataRecord rec : recs) {
            CmsElementSummary ele = new CmsElementSummary(project, rec, project.getUser());
            // Title format is "locnumber[.observationnumber] meta_title". For example, locnumber
            // "12", observationnumber "3" and meta_title "Wall" give "12.3 Wall"; with an empty
            // observation number it is "12 Wall".
            String nr = rec.getString("locnumber");
            if (!rec.isEmpty("observationnumber")) nr += "." + rec.getString("observationnumber");
            ele.setTitle(nr + " " + rec.getString("meta_title"));
            elementListModel.addElement(ele);

        }
        // Sets the same model object again; initComponents already bound it to elementList.
        elementList.setModel(elementListModel);
    }

    // Refresh the image list according to selected filter
    private void updateImageList() {
        // Below the FULL license level this returns before touching the model, so the list keeps
        // whatever loadImageFolder or the drop handler added, unsorted and unfiltered.
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) return;

        boolean onlyOpen = chkOnlyOpen.isSelected();

        imageListModel.clear();
        // Sorts the master list in place by file name with String.compareTo, which is
        // case-sensitive: "IMG_2.jpg" sorts before "img_1.jpg" because uppercase letters come
        // first.
        images.sort( (a,b) -> a.image.getName().compareTo(b.image.getName()) );

        // Hidden entries are always left out. When the only-open box is checked, entries already
        // assigned to an element are left out too, so the view shows only what still needs
        // assigning.
        for( ImageListEntry img : images ) {
            if( onlyOpen && img.element != null ) continue;
            if( !img.selected ) continue;
            imageListModel.addElement(img);
        }
        imageList.setModel(imageListModel);
    }

    // Load the images in a folder
    private void loadImageFolder( List<File> files)  {
        // With no files chosen it returns at once and the current list and assignments stay as
        // they are.
        if(files == null || files.isEmpty()) return;

        // Remembers the first file's folder so the next file dialog opens there.
        app.setPictureImportFolder(files.get(0).getParentFile());
        // Replaces the previous photo set, discarding any assignments that were not saved; a drop,
        // by contrast, appends.
        images.clear();
        imageListModel.clear();
        for (File f : files) {
            // Files whose names Util.isImageFile rejects are skipped; each kept file has its EXIF
            // data parsed in the ImageListEntry constructor.
            if (Util.isImageFile(f.getName())) {
                ImageListEntry img = new ImageListEntry(f);
                images.add(img);
                imageListModel.addElement(img);
            }
        }
        imageList.setModel(imageListModel);

        // Rebuilds the view with sorting and filters; the direct model additions above stay
        // visible only when updateImageList returns early for lower license levels.
        updateImageList();
    }

    // Upload the images to their assigned elements
    public void updateObservations() {
        // The shift text is saved to the configuration before the upload, whether or not it was
        // ever applied.
        app.setConfiguration("image.sync.delta", fldTimeDifference.getText(), true);

        // The lambda runs under a NetBeans progress dialog titled from the bundle; the final true
        // asks for a detail label, which shows the per-photo messages passed to ph.progress.
        ProgressUtils.showProgressDialogAndRun((ProgressHandle ph) -> {
                // count holds uploaded photos and countFailed holds skipped ones; both go to the
                // result dialog even when an exception ends the loop early.
                int count = 0;
                int countFailed = 0;
                try {
                    // One progress unit per entry in images, unassigned entries included, so the
                    // bar's total matches the entries walked below.
                    ph.switchToDeterminate(images.size());

                    File tempFolder = app.getProject().getTempfileLocation();
                    for (ImageListEntry img : images) {
                        // Unassigned entries count as failed. This includes hidden ones, because
                        // setSelected(false) clears their element.
                        if( img.element == null ) {
                            countFailed++;
                            continue;
                        }

                        count++;
                        // Loads the element by id rather than using the assigned object. A null
                        // result reverses the count++ above, counts the photo as failed and
                        // unassigns it.
                        CmsElement ele = project.loadElement(img.element.getId(), project.getUser() );
                        if( ele == null ) {
                            count--;
                            countFailed++;
                            img.removeElement();
                            continue;
                        }

                        // Upload the image
                        File imagefile = img.image;
                        // Entries are already filtered by Util.isImageFile when they are added, so
                        // this branch runs for each of them.
                        if( Util.isImageFile(imagefile.getName()) ) {
                            try {
                                // The progress value is the number of entries reached, this one
                                // included. For example, the third uploaded photo after one
                                // unassigned entry shows count 3 + countFailed 1 = 4 of
                                // images.size().
                                ph.progress(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.image.text"), imagefile.getName()), count+countFailed);

                                // Read the image, scale and rotate it
                                BufferedImage resizeImage = getRotatedImage(img, imagesize);

                                // Resized/rotated image
                                File outputfile = new File(tempFolder, "reduced_" + imagefile.getName());
                                // Writes the scaled and rotated image as "reduced_<name>" in the
                                // project's temp folder, using the configured upload quality.
                                THEMIS.createImageFile(resizeImage, outputfile, app.getSettings().getImageUploadQuality());

                                // Save the original in the imagefile folder
                                if( app.getSettings().getImageKeepOriginal() ) {
                                    // With keep-original on, the untouched file is also copied
                                    // into the project's image file folder before the reduced copy
                                    // is uploaded.
                                    Util.copy(imagefile, project.getImagefileLocation());
                                }
                                // The reduced copy replaces the original only when the conversion
                                // succeeded. After an exception, imagefile still points at the
                                // original and the original is uploaded.
                                imagefile = outputfile;

                            } catch (Exception ex) {
                                // A failure here does not count as failed: the photo still moves
                                // on to upload and is included in count.
                                ; // ignore
                            }
                        }
                        // Adds the chosen file, either the reduced copy or the original, to the
                        // element's "files" upload attribute, and save persists it. An exception
                        // from either goes to the outer catch and ends the loop, and later entries
                        // keep their assignment.
                        ele.getUploadAttribute("files").addUpload(imagefile);
                        ele.save();
                        // Clearing the element marks the entry as handled;
                        // btnSaveRelationsActionPerformed later drops entries without an element,
                        // which removes uploaded photos from the list.
                        img.removeElement();
                        // Only delete the temporary copy, never the original
                        if( imagefile != img.image ) {
                            imagefile.delete();
                        }
                    }
                    ph.finish();
                    // Fired only after the loop finishes; the error path below shows the summary
                    // without firing this action.
                    ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_COMPLETE);
                    showResultDialog(count, countFailed);
                } catch (Exception e) {
                    // The error dialog shows the exception text, and the summary that follows
                    // reports the counts reached before the failure.
                    Dialogs.getInstance().showErrorDialog(e.toString(), e);
                    ph.finish();
                    showResultDialog(count, countFailed);
                }
                // The empty string is the progress runnable's result; updateObservations does not
                // use it.
                return("");
            },
            ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.importFotos.text"),
            true);
    }

    // Result message
    private void showResultDialog(int count, int countFailed) {
        // The message depends only on count: 1 uses the singular text, while 0 and 2 or more use
        // the plural text. Both texts receive count as argument {0} and countFailed as argument
        // {1}.
        if( count == 1 )
            Dialogs.getInstance().showInfoDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.imageAssigned.text"), count, countFailed));
        else
            Dialogs.getInstance().showInfoDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.imagesAssigned.text"), count, countFailed));
    }

    // Assign images to observations by comparing the image time with the log timeframes
    private void automaticImageAssignment() {

        // Select all log entries for this event
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        // Reads every log record of the current event with all its log attributes; each record
        // gives a time window (startedit to endedit) and the observation it belongs to.
        CmsElement log = project.getDefaultElement("log");
        s.setElementtypes("log");
        s.addSelectAllAttributes("log");
        s.addWhereAttribute(log.getAttribute("eventid"), "=", Long.toString(project.getSelectionManager().getCurrentEventId()));
        List<DataRecord> recs = s.search().getResult();

        // Decides whether the location prefix and suffix parts are included in the observation's
        // full number, which leads each assigned title.
        boolean usePrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
        boolean useSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();

        // loop over all observations and check, if an image already has a timestamp within this field
        for( DataRecord rec : recs ) {
            // Window bounds as epoch milliseconds read in the project's time zone; both ends count
            // as inside the window in the test below.
            long t0 = rec.getDate("startedit", project.getTimeZone() ).getTime();
            long t1 = rec.getDate("endedit", project.getTimeZone() ).getTime();
            long obsid = rec.getLong("observationid");
            // The full number is looked up for every log record, even when no photo falls in its
            // window.
            String t = project.getDatastorage().getObservationFullNumber(obsid, usePrefix, useSuffix);
            for( ImageListEntry img : images ) {
                // Assigned and hidden photos are skipped, so the first log record in result order
                // whose window matches a photo claims it; later overlapping windows do not
                // reassign it.
                if (img.element != null) continue;
                if( !img.selected ) continue;

                // Is the observations timestamp within the images import timeframe?
                if( (t0 <= img.capturetime+deltaTime && t1 >= img.capturetime+deltaTime) ||
                        (t0 <= img.lastModified+deltaTime && t1 >= img.lastModified+deltaTime)) {
                    // Reached when either the shifted EXIF time or the shifted file time lies
                    // within [t0, t1]. Example: with deltaTime 90000, a capture at 10:00:00
                    // becomes 10:01:30, inside a window from 10:01:00 to 10:05:00. The element is
                    // loaded once per match, and a null result leaves the photo free for a later
                    // window.
                    CmsElement e = project.loadElement(obsid, project.getUser() );
                    if( e!= null ) {
                        // The list shows the observation's full number followed by the element
                        // title.
                        img.setElement(e, t + " " + e.getTitle());
                    }
                }
              }
        }
        // The refresh applies the only-open filter, so newly assigned photos drop out of view when
        // that box is checked.
        updateImageList();
    }

    // Read image from disk and rotate/scale it if needed
    private BufferedImage getRotatedImage( ImageListEntry img, int newSize ) throws IOException {
        BufferedImage image;

        BufferedImage imageOrig;
        // With newSize 0 the file is read at its original size; otherwise Util.resizeImage scales
        // the read image to newSize. ImageIO.read returns null for a format it cannot decode, and
        // getWidth below then throws; in updateObservations the inner catch handles that and the
        // original is uploaded.
        if( newSize == 0) imageOrig = ImageIO.read(img.image);
        else imageOrig = Util.resizeImage(ImageIO.read(img.image), newSize);

        int width = imageOrig.getWidth();
        int height = imageOrig.getHeight();
        // A rotation of 0 returns the read image unchanged.
        if ( img.rotation != 0.0) {
            final AffineTransform at1 = new AffineTransform();
            // For quarter turns the canvas swaps width and height. The transforms apply last to
            // first: move the image centre to the origin, rotate, then move it to the new canvas
            // centre. Example: for a 400x300 image at 90, the canvas is 300x400, and the centre
            // (200,150) goes to (0,0), stays there when rotated, and ends at (150,200), the centre
            // of the new canvas.
            if (img.rotation == 90.0 || img.rotation == 270.0) {
                image = new BufferedImage(height, width, imageOrig.getType());
                at1.translate(height / 2, width / 2);
                at1.rotate(Math.toRadians(img.rotation));
                at1.translate(-width / 2, -height / 2);
            } else {
                // Any other angle, such as 180, keeps the canvas size and rotates the image about
                // its centre.
                image = new BufferedImage(width, height, imageOrig.getType());
                at1.translate(width / 2, height / 2);
                at1.rotate(Math.toRadians(img.rotation));
                at1.translate(-width / 2, -height / 2);
            }
            final Graphics2D g2 = image.createGraphics();
            // The BufferedImage source is already fully loaded, so drawImage completes here and
            // this component is passed only as the required ImageObserver.
            g2.drawImage(imageOrig, at1, this);
            g2.dispose();
            return (image);
        }
        return(imageOrig);
    }

    //======================================================================
    // Implementation of top component methods
    //======================================================================

    public void componentOpened() {
        // The clock starts on every open. The element list loads only when a project is open and
        // has a current event (checkForCurrentEvent(false)); otherwise it keeps its previous
        // contents.
        startClock();
        if( project != null && project.isOpen() && project.checkForCurrentEvent(false) ) {
            getElements();
        }
    }

    public void componentClosed() {
        // Only pauses the timer; startClock restarts the same instance.
        stopClock();
    }

    void writeProperties(java.util.Properties p) {
        // The persisted settings hold only a version marker; readProperties reads it back but
        // nothing depends on the value.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version");
    }

    // Life clock time display
    private void startClock() {
        if( timer == null ) {
            // A 100 ms period refreshes the labels about ten times a second, so each new second
            // shows up within a tenth of a second.
            timer = new Timer( 100, new ClockListener() );
        }
        timer.start();
    }

    private void stopClock() {
        if( timer != null ) {
            timer.stop();
        }
    }

    /**
     * A Swing Timer calls this on the event dispatch thread, so it may set the labels directly.
     */
    class ClockListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            Calendar now = Calendar.getInstance();
            int h = now.get( Calendar.HOUR_OF_DAY );
            int m = now.get( Calendar.MINUTE );
            int s = now.get( Calendar.SECOND );
            // Pads each part to two digits by hand, so 9:05:07 becomes "09:05:07".
            // Calendar.getInstance uses the JVM default time zone, while the date on the next line
            // is formatted in the project's time zone.
            lblTime.setText( (h<10?"0":"") + h + ":" + (m<10?"0":"") + m + ":" + (s<10?"0":"") + s);

            lblDate.setText(Util.formatDate(now.getTime(), Util.DATE_READ, project.getTimeZone()));
        }
    }

    /**
     * Entry of the image list: an image file and the element it is assigned to.
     */
    class ImageListEntry {
        /**
         * The photo file on disk, and the file uploaded whenever conversion fails.
         */
        private File image;
        /**
         * Entries start visible; setSelected(false) hides them and clears any assignment.
         */
        private boolean selected = true;
        /**
         * Null means unassigned; the upload skips such entries and the only-open filter shows
         * them.
         */
        private CmsElement element;
        private String elementTitle = "";
        /**
         * File.lastModified returns 0 for a file that does not exist or cannot be read; this time
         * is the fallback shown by toString and is also tested in the window check.
         */
        private long lastModified = 0;
        private long capturetime = 0;   // Time when the picture was taken = EXIF time
        /**
         * Clockwise turn in degrees, kept in [0, 360); it is set from the EXIF orientation and can
         * be changed through addRotation, and getRotatedImage applies it.
         */
        private double rotation = 0;

        public ImageListEntry( File image )  {
            this.image = image;
            // Read before the EXIF parsing so the fallback time is set even if the metadata cannot
            // be read.
            lastModified = image.lastModified();

            try {
                // 1 is the EXIF value for "stored upright", used when the tag is missing.
                int orientation = 1;
                // Any exception, such as an unsupported format or an unreadable file, goes to the
                // empty catch below and leaves rotation 0; a capture date already found before a
                // later failure is kept.
                Metadata metadata = ImageMetadataReader.readMetadata(image);

                Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
                if( directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION) )
                    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

                Directory sub = metadata.getDirectory(ExifSubIFDDirectory.class);
                if( sub != null ) {
                    // Only the original date-time tag is used; without it capturetime stays 0 and
                    // toString falls back on lastModified.
                    Date captureDate = sub.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                    if( captureDate != null ) capturetime = captureDate.getTime();
                }
                // Maps EXIF orientation to the clockwise turn that makes the photo upright: 6
                // gives 90, 3 gives 180 and 8 gives 270. Mirrored orientations (2, 4, 5, 7) and
                // unknown values leave rotation at 0.
                switch (orientation) {
                    case 1:
                        break;
                    case 6:
                        rotation = 90;
                        break;
                    case 3:
                        rotation = 180;
                        break;
                    case 8:
                        rotation = 270;
                        break;
                }

            } catch (Exception ex) {
                /* do nothing */
            }
        }

        /**
         * Clears only the element; elementTitle keeps its old text, but toString shows it only
         * while an element is set.
         */
        public void removeElement() {
            this.element = null;
        }

        /**
         * The title is stored alongside the element, so the list shows the caller's format (full
         * number or summary title) without loading anything again.
         */
        public void setElement(CmsElement e, String t) {
            this.element = e;
            this.elementTitle = t;
        }

        public boolean hasElement() {
            return(element != null );
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            // Shows the EXIF capture time when present and otherwise the file time, in the JVM
            // default time zone, giving text such as "[dd.MM.yyyy HH:mm:ss] - IMG_1.jpg -> 12.3
            // Wall".
            sb.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(capturetime>0?capturetime:lastModified));
            sb.append("] - ");
            sb.append(image.getName());

            if( element != null ) {
                sb.append(" -> ").append(elementTitle);
            } else if( !selected ) {
                // Hidden, unassigned entries get an extra pair of brackets around the whole text,
                // such as "[[...] - IMG_1.jpg]".
                sb.insert(0,"[").append("]");
            }
            return(sb.toString());
        }

        // File is hidden
        public void setSelected(boolean sel) {
            this.selected = sel;
            // Hiding clears the assignment, so a hidden photo is counted as failed in the upload
            // instead of being sent.
            if( !sel ) element = null;
        }

        public void addRotation( double rot ) {
            // The loops bring the result back into [0, 360). For example, 0 plus -90 gives -90,
            // and adding 360 gives 270; 270 plus 180 gives 450, and subtracting 360 gives 90.
            rotation += rot;
            while( rotation < 0 ) rotation += 360;
            while( rotation >= 360 ) rotation -= 360;
        }
    }

    /**
     * Only drop does any work; the other callbacks are empty, so drags get no feedback and are
     * never rejected.
     */
    class ImportPhotoDnDListener implements DropTargetListener {

        @Override
        public void dragEnter(DropTargetDragEvent event) {
            // This method is called every time an object is dragged onto this listener
        }

        @Override
        public void dragExit(DropTargetEvent event) {
            // This method is called every time an object is dragged away
        }

        @Override
        public void dragOver(DropTargetDragEvent event) {
            // This method is called every time an object is dragged across the drop target
        }

        @Override
        public void drop(DropTargetDropEvent event) {
            Transferable transferable;
            // Accept the transferable
            event.acceptDrop(DnDConstants.ACTION_COPY);
            transferable = event.getTransferable();
            // Get the data formats of the dropped item
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            // Check each data format of the dropped item
            for (DataFlavor flavor : flavors) {
                // A failure while reading one flavor is swallowed and the next flavor is still
                // tried; dropComplete(true) is reported in every case.
                try {
                    // If the data format is a file list, add the image files to the list
                    if (flavor.isFlavorJavaFileListType()) {
                        // AWT delivers the file-list flavor as a java.util.List of File objects,
                        // which this cast relies on.
                        List<File> files = (List<File>) transferable.getTransferData(flavor);
                        for (File f : files) {
                            if (Util.isImageFile(f.getName())) {
                                // Appends to the current list, unlike loadImageFolder, which
                                // replaces it; it also does not remember the folder, sort or
                                // filter, and those take effect on the next updateImageList.
                                ImageListEntry img = new ImageListEntry(f);
                                images.add(img);
                                imageListModel.addElement(img);
                            }
                        }
                        imageList.setModel(imageListModel);
                    }
                } catch (Exception e) {
                }
            }
            // Inform that the drop is complete
            event.dropComplete(true);
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent event) {
            // This method is called when the user changes the drop action
        }
    }

    //======================================================================
    // Netbeans generated
    //======================================================================


    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The form is one scrollable column: jScrollPane3 wraps jPanel2, to which the clock row,
        // shift row, import header, image list, panelFotoAction, element header, element list and
        // button panel are added in that order from top to bottom.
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
        imageList = new javax.swing.JList<>();
        panelFotoAction = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        lblObsLoc = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        elementList = new javax.swing.JList<>();
        panelButtons = new javax.swing.JPanel();
        btnConnect = new javax.swing.JButton();
        btnApplyTimeDifference = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnSaveRelations = new javax.swing.JButton();

        // Caps the component at 450 pixels wide; 32767 leaves the height effectively unbounded.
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

        lblDate.setFont(THEMIS.fontLabelBigBold); // NOI18N
        // Placeholder text from the bundle; the clock overwrites it on every tick once the
        // component is open.
        org.openide.awt.Mnemonics.setLocalizedText(lblDate, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblDate.text")); // NOI18N
        lblDate.setMinimumSize(new java.awt.Dimension(10, 73));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel3.add(lblDate, gridBagConstraints);

        lblTime.setFont(THEMIS.fontLabelBigBold); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblTime, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.lblTime.text")); // NOI18N
        lblTime.setMinimumSize(new java.awt.Dimension(10, 73));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The weights give the time label the spare space inside jPanel3.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel3.add(lblTime, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        clockPanel.add(jPanel3, gridBagConstraints);

        btnSelectFolder.setFont(THEMIS.fontButton); // NOI18N
        btnSelectFolder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFolder, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.setMinimumSize(new java.awt.Dimension(5, 22));
        // The generated listeners only forward to the handler methods further down, which hold the
        // behaviour.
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

        btnRemovePhoto.setFont(THEMIS.fontButton); // NOI18N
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
        // gridy 0 keeps the remove button on the same row as the clock block and the folder
        // button.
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

        // Holds the shift in whole seconds; btnApplyTimeDifference parses it and btnSetTime writes
        // it.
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

        btnSetTimeDifference.setFont(THEMIS.fontButton); // NOI18N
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

        btnSetTime.setFont(THEMIS.fontButton); // NOI18N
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

        chkOnlyOpen.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(chkOnlyOpen, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.chkOnlyOpen.text")); // NOI18N
        chkOnlyOpen.setMinimumSize(new java.awt.Dimension(10, 24));
        // Fires on both checking and unchecking, and each change filters the view again.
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

        imageList.setFont(THEMIS.fontList);
        // Binds the model field created with the component; updateImageList and loadImageFolder
        // set the same object again.
        imageList.setModel(imageListModel);
        // Each selection change publishes the selected photo file through an action.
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
        // Both lists get weighty 1.0, so they share extra height equally.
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

        btnConnect.setFont(THEMIS.fontButton); // NOI18N
        btnConnect.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/connect24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnConnect, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnConnect.text")); // NOI18N
        btnConnect.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Null minimum and preferred sizes make the button size itself from its text and icon.
        btnConnect.setMinimumSize(null);
        btnConnect.setPreferredSize(null);
        btnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnConnectActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // Internal padding makes the buttons larger than their content.
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnConnect, gridBagConstraints);

        btnApplyTimeDifference.setFont(THEMIS.fontButton); // NOI18N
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

        btnRemove.setFont(THEMIS.fontButton); // NOI18N
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ImportPhotoTopComponent.class, "ImportPhotoTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row: btnConnect, btnApplyTimeDifference and btnRemove fill the first
        // row, and btnSaveRelations takes the second row alone.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 12;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        panelButtons.add(btnRemove, gridBagConstraints);

        btnSaveRelations.setFont(THEMIS.fontButton); // NOI18N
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

        jScrollPane3.setViewportView(jPanel2);

        // The whole scrollable form fills the CENTER area of the component's BorderLayout.
        add(jScrollPane3, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        // Users with the viewer or BSbuch license restriction are turned away silently before
        // anything happens; most handlers below repeat this guard.
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // Any exception from the dialog or from loading is swallowed, leaving the previous list in
        // place.
        try {
            // The dialog opens at the remembered import folder with the THEMIS image filter; the
            // files chosen are loaded, and a null result is skipped.
            ThemisFileDialog dlg = new ThemisFileDialog(
                    bundle.getString("ImportPhotoTopComponent.chooseDirectory.text"),
                    ThemisFileDialog.DIALOGTYPE.OPEN, app.getPictureImportFolder(), null, THEMIS.getImageFilter(), null, true);

            List<File> files = dlg.getSelectedFiles();

            if (files != null) {
                loadImageFolder(files);
            }

        } catch (Exception ex) { /* ignore */
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed

    private void imageListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_imageListValueChanged
        // With several rows selected, getSelectedValue gives the one at the lowest index; an empty
        // selection publishes a null reference.
        ImageListEntry img = imageList.getSelectedValue();
        if( img != null )
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(img.image));
        else
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FOTOIMPORT_SHOW_IMAGE.setReference(null));
    }//GEN-LAST:event_imageListValueChanged

    private void btnSetTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetTimeDifferenceActionPerformed
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // Runs the automatic assignment with the deltaTime already in memory, from the last apply
        // or set-time, without reading the text field.
        automaticImageAssignment();
    }//GEN-LAST:event_btnSetTimeDifferenceActionPerformed

    private void chkOnlyOpenItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkOnlyOpenItemStateChanged
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // Rebuilds the view on both check and uncheck.
        updateImageList();
    }//GEN-LAST:event_chkOnlyOpenItemStateChanged

    private void btnApplyTimeDifferenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyTimeDifferenceActionPerformed
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        try {
            // The field holds seconds: "90" gives 90000 ms and "-30" gives -30000. Empty or
            // non-numeric text throws NumberFormatException, deltaTime stays unchanged, and the
            // warning quotes the text.
            deltaTime = Long.parseLong(fldTimeDifference.getText())*1000;
            automaticImageAssignment();

        } catch (Exception ex) {
            // time difference could not be read
            Dialogs.getInstance().showWarningDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.errorWhileReadingValue.text"), fldTimeDifference.getText()));
        }
    }//GEN-LAST:event_btnApplyTimeDifferenceActionPerformed

    private void btnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnConnectActionPerformed
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // All selected photos in list order; an empty selection only shows a warning.
        List<ImageListEntry> imgs = imageList.getSelectedValuesList();
        if( imgs.isEmpty() ) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.atLeastOneImage.text"));
            return;
        }
        // Index 0 is the not-assigned placeholder, so choosing it unassigns every selected photo.
        // With no element selected the index is -1, which takes the else branch and shows the
        // select-first warning.
        if( elementList.getSelectedIndex() == 0 ) {             // No observation -> removes entry
            for( ImageListEntry img : imgs ) {
                img.removeElement();
            }
        } else {
            // The cast holds because getElements puts a CmsElementSummary at every index after 0.
            CmsElementSummary ele = (CmsElementSummary) elementList.getSelectedValue();
            if( ele == null ) {
                Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.selectObsFirst.text"));
                return;
            }
            // Assign the selected images to the element
            for( ImageListEntry img : imgs ) {
                // Every selected photo gets the same element and the summary's title.
                img.setElement(ele.getElement(), ele.getTitle());
            }
        }
        // The refresh applies the only-open filter to the new assignments.
        updateImageList();
    }//GEN-LAST:event_btnConnectActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // Only clears assignments; the photos stay in the list, unlike btnRemovePhoto, which
        // empties it.
        List<ImageListEntry> imgs = imageList.getSelectedValuesList();
        if( imgs.isEmpty() ) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));
            return;
        }
        for( ImageListEntry img : imgs ) {
            img.removeElement();
        }
        updateImageList();
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnSaveRelationsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveRelationsActionPerformed
        if( ThemisLicense.isActionDeniedForViewer(app) ||
                ThemisLicense.isActionDeniedForBSbuch(app)) return;

            try {
                // The loop stops at the first assigned entry, so imagesAssigned ends true only if
                // at least one exists. With none assigned nothing is uploaded and only the view is
                // refreshed.
                boolean imagesAssigned = false;
                for( ImageListEntry img : images ) {
                    imagesAssigned = img.hasElement();
                    if( imagesAssigned ) break;
                }
                if( imagesAssigned ) {
                    updateObservations();
                    // After updateObservations returns, entries without an element are dropped,
                    // which also drops entries that were unassigned and therefore not uploaded.
                    // Entries not uploaded because the run stopped keep their assignment.
                    images.removeIf( img -> !img.hasElement() );
                    // The model is rebuilt straight from images after the removal, and
                    // updateImageList below then sorts and filters it.
                    imageListModel.clear();
                    for( ImageListEntry img : images ) imageListModel.addElement(img);
                }

            } catch (Exception ex) {
            }
        // Also runs when nothing was assigned or an exception was swallowed.
        updateImageList();
    }//GEN-LAST:event_btnSaveRelationsActionPerformed

    private void btnRemovePhotoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemovePhotoActionPerformed
        // Empties both the master list and the view, dropping unsaved assignments; no files on
        // disk are touched.
        imageListModel.removeAllElements();
        images.clear();
        updateImageList();
    }//GEN-LAST:event_btnRemovePhotoActionPerformed

    // Determine the difference between the entered time and the capture time of the selected image
    private void btnSetTimeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetTimeActionPerformed

        // The first selected photo serves as the reference for the shift.
        ImageListEntry img = imageList.getSelectedValue();
        if( img == null ) {
            Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/io/importer/photo/Bundle").getString("ImportPhotoTopComponent.chooseImageFirst.text"));

        } else {
            SetTimePanel p = new SetTimePanel();
            p.showDialog();
            // If no date comes back, deltaTime and the field stay unchanged.
            if( p.hasDate() ) {
                // Difference
                deltaTime = p.getDate().getTime() - img.capturetime;
                // deltaTime takes the exact millisecond difference, while the field shows it
                // truncated toward zero in seconds. Example: 10:01:30.000 minus a capture at
                // 10:00:00.000 gives 90000 and "90"; a difference of 1500 shows "1" and -1500
                // shows "-1", so applying the field later uses 1000 instead of 1500.
                fldTimeDifference.setText(Long.toString(deltaTime/1000));
            }
        }
    }//GEN-LAST:event_btnSetTimeActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnApplyTimeDifference;
    private javax.swing.JButton btnConnect;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnRemovePhoto;
    private javax.swing.JButton btnSaveRelations;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnSetTime;
    private javax.swing.JButton btnSetTimeDifference;
    private javax.swing.JCheckBox chkOnlyOpen;
    private javax.swing.JPanel clockPanel;
    /**
     * Raw type, because the list mixes the placeholder String with CmsElementSummary entries.
     */
    private javax.swing.JList elementList;
    private javax.swing.JTextField fldTimeDifference;
    /**
     * Typed list, so the handlers read ImageListEntry values without casting.
     */
    private javax.swing.JList<ImageListEntry> imageList;
    private javax.swing.JPanel importPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel lblDate;
    private javax.swing.JLabel lblObsLoc;
    private javax.swing.JLabel lblTime;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelFotoAction;
    private javax.swing.JPanel panelTimeDiff;
    // End of variables declaration//GEN-END:variables
}
