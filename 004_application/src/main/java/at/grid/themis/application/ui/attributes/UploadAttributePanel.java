/*
 * Shows and edits the file uploads of one CMS element: image uploads appear as a horizontal strip
 * of clickable thumbnails, every other upload as an entry in a list, and an audio bar records,
 * plays, opens and removes sound files. New files come from the add button, from drag and drop or
 * from the microphone, and each is copied, re-encoded or recorded into the project's temp
 * location. It is then registered with the element's "files" upload attribute, after which
 * populateUploads rebuilds both views from that attribute. Image rotations and editor changes live
 * in ImageReference objects kept per element id in imageReferences, which isChanged inspects and
 * saveImageReferences writes out. Audio work is steered by the audiostate field, which the
 * background SwingWorkers poll to know when to stop.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.PhotoViewerPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.audio.SimpleAudioRecorder;
import at.grid.themis.application.camera.WebcamFrame2;
import at.grid.themis.application.image.ImageReference;
import at.grid.themis.application.image.ImageRotateLeft;
import at.grid.themis.application.image.ImageRotateRight;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.openide.util.Exceptions;

/**
 * Extends AbstractAttributePanel and uses element, app, project, allowEdit, changed and
 * fotoDisabled, which this class does not declare. The constructor fills the widgets once, and
 * every upload change made here ends in populateUploads so that the strip and the list match the
 * element again.
 */
public class UploadAttributePanel extends AbstractAttributePanel { 
   
    /**
     * Maximum image size passed to Util.resizeImage when images are added, read once when the
     * panel is built. A value of 0 keeps images at the size they were read with.
     */
    int imageSize = app.getSettings().getImageUploadSize();
    /**
     * Thumbnail last clicked in the strip. It drives the red border, the rotate buttons, the image
     * edit dialog and the file remove button. It survives rebuilds and is matched to upload items
     * by id.
     */
    private UploadItem selectedLocationImage;
    /**
     * Per element id, the ImageReference wrappers that carry unsaved image corrections. An entry
     * may hold an empty list, which populateUploads reads as "references not created yet" and then
     * leaves empty.
     */
    HashMap<Long,ArrayList<ImageReference>> imageReferences = new HashMap<Long,ArrayList<ImageReference>>();
    
    /**
     * Values stored in audiostate. The SwingWorkers started in captureAudio and playAudio loop
     * only while the state stays RECORDING or PLAYBACK, so setting STOPPED is what ends them.
     */
    public static final int RECORDING = 1;
    public static final int PLAYBACK = 2;
    public static final int STOPPED = 3;
    public static final int PAUSED = 4;
    /**
     * As an int field this starts at 0, which matches none of the constants, so
     * updateAudioComponents treats a fresh panel like STOPPED.
     */
    private int audiostate;    
    private boolean recordDone;

    /**
     * Pan target for playback. RIGHT and LEFT move the stereo pan fully to one side when the
     * output line supports it, and NORMAL leaves the pan as it is.
     */
    enum Position { LEFT, RIGHT, NORMAL };
    /**
     * Compared against PLAYBACK in updateAudioComponents; while it equals PLAYBACK the record
     * button is disabled whatever the audio state.
     */
    private int type = RECORDING;
    /**
     * The file that play, open-external and stop work on: the selected list item's audio file when
     * idle, or the new temp file while recording. null means no audio is selected.
     */
    private File audiofile = null;
    /**
     * Recorder thread for the current or latest recording; stopAudio asks it to stop and then
     * waits for its thread state to reach TERMINATED before touching the file.
     */
    private SimpleAudioRecorder recorder;   
    private Position curPosition;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCutImage;
    private javax.swing.JButton btnLocationAddFile;
    private javax.swing.JButton btnLocationCaptureImage;
    private javax.swing.JButton btnLocationEditImage;
    private javax.swing.JButton btnLocationRemoveFile;
    private javax.swing.JButton btnPasteImage;
    private javax.swing.JButton btnRemoveAudio1;
    private javax.swing.JButton btnRotateCCW;
    private javax.swing.JButton btnRotateCW;
    private javax.swing.JLabel jLabel35;
    private javax.swing.JPanel jPanel26;
    private javax.swing.JScrollPane jScrollPane13;
    private javax.swing.JScrollPane jScrollPane5;
    private javax.swing.JLabel lblEmpty1;
    /**
     * Shows the recording or playback timer and is cleared when playback ends.
     */
    private javax.swing.JLabel lblFileInfo1;
    /**
     * Lists every upload that is not an image, including recorded audio; its selection decides
     * audiofile and the state of the remove buttons.
     */
    private javax.swing.JList lstLocationFiles;
    private javax.swing.JPanel panelLocationFilesButtons;
    /**
     * Thumbnail strip holding one JLabel per image upload plus a trailing filler label, rebuilt by
     * populateUploads.
     */
    private javax.swing.JPanel panelLocationImages;
    private javax.swing.JButton playButton1;
    private javax.swing.JButton playExternalLoc;
    private javax.swing.JButton recordButton1;
    private javax.swing.JButton stopButton1;
    // End of variables declaration//GEN-END:variables

    public UploadAttributePanel(CmsElement element) {
        super(element);
        // initComponents must run before populate, because populate attaches drop targets to the
        // widgets it creates and then fills them.
        initComponents();
        populate();
    }    
    
    @Override
    public void populate() {
        // Drops on the thumbnail strip and on the file list are both passed to dropFileImage as a
        // one-element list. The kind of upload that results is decided there by the file
        // extension, not by the drop target.
        new DropTarget(panelLocationImages, new ThemisDropTargetListener(false, false, "jpg") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                List<File> files = new ArrayList<File>();
                files.add(f);
                dropFileImage(files);
            }
        });        
        // Handled the same way as the strip, so if the listener hands over an image file here it
        // still becomes an image upload and shows up as a thumbnail.
        new DropTarget(lstLocationFiles, new ThemisDropTargetListener(false, false, "wav") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                List<File> files = new ArrayList<File>();
                files.add(f);                
                dropFileImage(files);
            }
        });        
        
        new DragScrollHandler(panelLocationImages, true, false);
        
        // Buttons are set before the views are filled. populateUploads then selects the last list
        // entry, and that selection event runs updateComponentVisibility again with the filled
        // list.
        updateComponentVisibility();
        populateUploads();
    }

    @Override
    public void apply() {
       
    }

    private void updateComponentVisibility() {
        // Adding needs edit rights and a current event id above 0, so with no event selected the
        // add button stays disabled even for editors.
        btnLocationAddFile.setEnabled(allowEdit && project.getSelectionManager().getCurrentEventId()>0);
        
        // remove file
        boolean hasFileSelected = lstLocationFiles.getSelectedIndex()>=0;
        // Enabled here from the list selection, while setSelectedLocationImage enables it from the
        // clicked thumbnail. The handler itself deletes the thumbnail selection, not the list
        // entry.
        btnLocationRemoveFile.setEnabled(allowEdit && hasFileSelected);
        
        // The audio file must be picked before the buttons are updated, because the play button is
        // enabled only when audiofile is not null.
        setAudioFileSelection();	
	updateAudioComponents();
    }
    
    @Override
    public boolean isChanged() {
        // Starts from the panel's own changed flag and ORs in each image reference of the current
        // element. References stored under other element ids in the map are not checked.
        boolean change = changed;
        // getOrDefault supplies an empty list when no references exist, so an element that was
        // never rotated or edited reports only the changed flag.
        ArrayList<ImageReference> refs = imageReferences.getOrDefault(element.getId(), new ArrayList<ImageReference>());
        for (ImageReference ref : refs) {
            change = change || ref.isChanged();
        }
        
        return change;        
    }    
    
    private void setSelectedLocationImage(UploadItem item, int idxSel) {
        // remember selected image
        selectedLocationImage = item;
        
        // Whether the project allows this upload's image to be edited. Remove and rotate need both
        // this flag and edit rights.
        boolean allowImageEdit = project.isUploadImageEditable(item);
        
        btnLocationRemoveFile.setEnabled(allowImageEdit && allowEdit);
        
        btnRotateCW.setEnabled(allowImageEdit && allowEdit);
        btnRotateCCW.setEnabled(allowImageEdit && allowEdit);
        
        // Gives the idxSel-th child of the strip a 2-pixel red border and clears the border of
        // every other JLabel. idx counts every child, so idxSel is compared with the child's
        // position in the strip.
        int idx=0;
        for (Component c : panelLocationImages.getComponents()) {
            if (c instanceof JLabel ) {
                if (idx==idxSel) {
                    ((JLabel)c).setBorder(BorderFactory.createLineBorder(Color.red, 2));                    
                } else {
                    ((JLabel)c).setBorder(null);
                }
            }
            idx++;
        }
    }     
    
    /**
     * Rebuilds both views from the element's "files" upload attribute: image uploads become
     * thumbnails in their stored order, all other uploads become list entries. Call it after any
     * change to the uploads or to the image references; rotateImage and editImages rely on it to
     * refresh the thumbnails.
     */
    public void populateUploads() {
        // create a list of files/images if necessary
        DefaultListModel model = (DefaultListModel)lstLocationFiles.getModel();
        // Clearing the model first makes repeated calls replace the list entries instead of
        // appending to them.
        model.clear();
        
        List<UploadItem> uploadItems = element.getUploadAttribute("files").getUploadItems();
        
        // This list is put back into the map after the loop, so references added below stay
        // attached to this element id.
        ArrayList<ImageReference> refs = imageReferences.getOrDefault(element.getId(),new ArrayList<ImageReference>());
        // only keep references in sync once they have been created
        boolean createRefs = !refs.isEmpty();
        
        // gbc places thumbnails side by side in row 0 at their natural size. gbc0 gives the final
        // filler weightx 1, so it takes the spare width and keeps the thumbnails packed at the
        // left.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        
        GridBagConstraints gbc0 = new GridBagConstraints();
        gbc0.gridx = GridBagConstraints.RELATIVE;
        gbc0.gridy = 0;
        gbc0.fill = GridBagConstraints.HORIZONTAL;
        gbc0.weightx = 1;
        gbc0.insets = new Insets(2, 2, 2, 2);
        
        // All old thumbnails are dropped, and each call builds fresh labels with fresh mouse
        // listeners.
        panelLocationImages.removeAll();
         
        boolean foundSelection = false;
        
        int idx = 0;
        for (final UploadItem item: uploadItems) {
            if (item.isImage()) {
                // Captures the upload's position among all uploads for the click handler, which
                // passes it on to setSelectedLocationImage.
                final int imageIndex = idx;
                final JLabel lbl = new JLabel();
                
                // Reselects by id, so the red border survives a rebuild as long as the same upload
                // is still present.
                if (selectedLocationImage != null && item.getId()==selectedLocationImage.getId()) {
                    lbl.setBorder(BorderFactory.createLineBorder(Color.red, 2));
                } else {
                    // Unselected thumbnails get an empty 2-pixel border, the same thickness as the
                    // red one, so selecting an image does not shift the layout.
                    lbl.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                }
                lbl.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        setSelectedLocationImage(item, imageIndex);
                    }
                });    
                
                boolean foundImageReference = false;

                // An existing reference takes priority: its in-memory image, including rotations
                // not yet saved, is drawn instead of the file on disk.
                for (ImageReference ref : refs ) {
                    if (ref.getUploadItem().getId()==item.getId()) {
                        updateIcon(lbl, ref.getImageFile().getName(), ref, 0, 100);
                        foundImageReference = true;
                    }
                }
                if (!foundImageReference) {
                    // Without a reference, the thumbnail is drawn from the file on disk together
                    // with the drawings the project stores for this upload id.
                    ArrayList<SimpleGeometry> drawings = ThemisApplication.getInstance().getProject().getDrawings(item.getId());
                
                    updateIcon(lbl, drawings, item.getFile(), 0, 100);
                    // create corresponding reference as well
                    if (createRefs) {
                        // New references are added only when the element already has some. Once
                        // rotateImage or editImages has created the set, uploads added later join
                        // it.
                        ImageReference imgref = new ImageReference(element, item);
                        imgref.setImageInfo(item.getFileInfo());
                        refs.add(imgref);
                    }
                }
                // Only image uploads go into the strip, while the idx counter below still advances
                // for every upload.
                panelLocationImages.add(lbl, gbc);
            } else {
                // The list stores the UploadItem itself, so the default JList renderer shows the
                // item's toString text.
                model.addElement(item);
            }
            idx++;
        }         
            
        // update image references
        imageReferences.put(element.getId(), refs);
                
        // add filler
        panelLocationImages.add(new JLabel(""), gbc0);    
        
        // The children changed after the panel was shown, so layout and painting have to be
        // requested explicitly.
        panelLocationImages.revalidate();
        panelLocationImages.repaint();
            
        // Selecting the last entry fires the list selection listener, which refreshes audiofile
        // and the button states. An empty list keeps the selection that model.clear() removed.
        if  (!model.isEmpty()) {
            // set selection
            lstLocationFiles.setSelectedIndex(model.size()-1);
        }
    }
    
    /**
     * Draws a thumbnail from an image file and its drawings. A null label or file returns with no
     * change. A path that is not a file, or an image that cannot be built or resized, leaves the
     * file name as the label text instead of an icon.
     */
    private void updateIcon(JLabel lbl, ArrayList<SimpleGeometry> drawings, File imagefile, int width, int height) {
        if (lbl==null || imagefile==null) {
            return;
        }
        try {
            lbl.setText("");            
            // For a path that is not a regular file, no image is attempted and the name is shown.
            if (imagefile.isFile()) {
                BufferedImage bi = null;
                int counter = 0;
                // retry a few times while the image file may still be written
                while (bi==null && counter<5) {
                    // Up to five attempts are made, with a 500 ms pause after each failed one, so
                    // a file that never loads holds the calling thread for about 2.5 seconds
                    // before the name is shown instead.
                    bi = THEMIS.createImage(drawings, imagefile , width);
                    counter++;
                    if (bi==null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                        
                        }
                    }
                }
                // The image is resized with the requested width and height, which populateUploads
                // passes as 0 and 100. Only a non-null result replaces the text with an icon.
                BufferedImage bi2 = Util.resizeImage(bi, width, height, Image.SCALE_FAST);
                if (bi2!=null) {
                    ImageIcon icon  = new ImageIcon(bi2);
                    lbl.setIcon(icon);            
                    return;
                }
            }
            lbl.setText(imagefile.getName());
        } catch (Exception ex) {
            // Any exception is reported through the NetBeans Exceptions utility and leaves the
            // label in whatever state it had reached, with its text already emptied.
            Exceptions.printStackTrace(ex);
        }
    }        
    
    /**
     * Draws a thumbnail from an ImageReference's in-memory image and its drawings. When the
     * reference or its image is missing, the label shows the text in brackets; when no image can
     * be built, it shows the plain text.
     */
    private void updateIcon(JLabel lbl, String lblText, ImageReference icr, int width, int height) {
        if (lbl==null || icr==null || icr.getImage()==null) {
            lbl.setText("["+lblText+"]");
            return;
        }
        try {
            lbl.setText("");            
            // A width of 0 with a positive height keeps the aspect ratio. For example, a 400x300
            // image at height 100 gives 400*100/300 = 133 with integer division. The height check
            // prevents a division by zero.
            if (width<=0 && height>0 && icr.getImage().getHeight()>0) {
                width = icr.getImage().getWidth() * height / icr.getImage().getHeight();
            }
            
            // Only the width is passed to createImage; the height is used above just to derive
            // that width.
            BufferedImage bi = THEMIS.createImage(icr.getDrawings(), icr.getImage() , width);
            if (bi!=null) {
                ImageIcon icon  = new ImageIcon(bi);
                lbl.setIcon(icon);            
                return;
            }
            lbl.setText(lblText);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
    }
    
    /**
     * Opens the camera window unless picture storage is disabled. The window is started through
     * invokeLater, so this method returns before the window appears, and this method does not add
     * any picture taken there.
     */
    public void captureImage() {
        if (fotoDisabled) {
            Dialogs.getInstance().showWarningDialog("error.no-image-path-defined");
            return;
        }
        
        WebcamFrame2 webcamFrame = new WebcamFrame2(THEMIS.getMainWindow());
        SwingUtilities.invokeLater(webcamFrame);
    }    
    
    private void rotateImage (CmsElement ele, UploadItem item, double angle) {
        // Below the FULL license level, rotation does nothing and shows no message.
        if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL)) {
            return;
        }
        
        if (item==null) {
            return;
        }
        
        // On the first rotation, references are created for all image uploads, so from then on
        // populateUploads draws every thumbnail from its reference.
        ArrayList<ImageReference> refs = imageReferences.getOrDefault(element.getId(),new ArrayList<ImageReference>());            
        if (refs.isEmpty()) {
            refs = createImageReferences(ele, ele.getUploadAttribute("files").getImageUploadItems());
        }
        
        // Finds the reference of the selected upload by id. A selection whose upload no longer
        // exists leaves img null, and nothing happens.
        ImageReference img = null;
        for (ImageReference ref : refs ) {
            if (ref.getUploadItem().getId()==item.getId()) {
                img = ref;
                break;
            }
        }        
        
        if (img!=null) {
            // The angle is truncated to int, and only -90, 90, 180 and 270 have an effect. The
            // clockwise button sends 90 and gets ImageRotateRight, the counter-clockwise button
            // sends -90 and gets ImageRotateLeft, 180 becomes two left turns, and any other angle
            // is ignored.
            switch ((int)angle) {
                case -90:
                case 270:
                    img.applyImageCorrection(new ImageRotateLeft());
                    break;
                case 90 :
                    img.applyImageCorrection(new ImageRotateRight());
                    break;
                case 180: 
                    img.applyImageCorrection(new ImageRotateLeft());
                    img.applyImageCorrection(new ImageRotateLeft());
                    break;
                default :
                    break;
            }
            // this updates an image icon
            populateUploads();
        }
    }
    
    /**
     * Wraps every image upload among the items in an ImageReference bound to its UploadItem, and
     * stores the new list under the element's id, replacing any list already stored there.
     */
    private ArrayList<ImageReference> createImageReferences(CmsElement ref, ArrayList<UploadItem> items) {
        ArrayList<ImageReference> references = new ArrayList<ImageReference>();
        for (UploadItem item : items) {
            if (item.isImage()) {
                ImageReference imgref = new ImageReference(ref, item.getFile(), item.getFileComment(), item.getUploadDetail(), item.getFileInfo(), item.getIdelement());
                // build file info 
                if (item.getFileInfo()==null || "".equals(item.getFileInfo())) {
                    imgref.setImageInfo(item.getFileInfo());
                }            
                // populateUploads and rotateImage use this UploadItem link to match references to
                // uploads by id.
                imgref.setUploadItem(item);
                references.add(imgref);
            }
        }
        imageReferences.put(ref.getId(), references);
        
        return references;
    }
    
    /**
     * Imports the dropped files one after another. A file that fails with an IOException is
     * reported and makes the result false, but the later files are still tried. An unsupported
     * extension shows a dialog in loadFile and is skipped without changing the result.
     */
    private boolean dropFileImage(List<File> files) {
        boolean result = true;
        
        for (File f : files) {
            try {            
                File outputfile = loadFile(f);

                if (outputfile!=null) {
                    // Set only when a converted file exists, so a rejected drop leaves the changed
                    // flag as it was.
                    changed = true;
                    // The temp copy becomes the upload. With the keep-original setting, the
                    // untouched source is also copied into the project image location under the
                    // upload's own file name.
                    UploadItem item = element.getUploadAttribute("files").addUpload(outputfile);

                    // The views are rebuilt once per file, so each dropped file appears before the
                    // next one is processed.
                    populateUploads();

                    if (item!=null && app.getSettings().getImageKeepOriginal()) {
                        Util.copy(f, new File(project.getImagefileLocation(), item.createFilename()));            
                    }            
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns a copy of the file in the project temp location, or null. Only .jpg, .png, .gif and
     * .wav are accepted, compared case-insensitively. Audio is copied unchanged; images are
     * decoded, resized to imageSize unless it is 0, and re-encoded with the upload quality
     * setting.
     */
    private File loadFile(File f) throws IOException {
        boolean success = false;
        if (f!=null && (f.getName().toLowerCase().endsWith(".jpg") 
                || f.getName().toLowerCase().endsWith(".png") 
                || (f.getName().toLowerCase().endsWith(".gif") ) 
                || (f.getName().toLowerCase().endsWith(".wav") ))) {
            File outputfile = null;
            try {
                // The temp copy keeps the source file's name, so two sources with the same name
                // map to the same temp path.
                outputfile = new File(app.getProject().getTempfileLocation(), f.getName());
                if (f.getName().toLowerCase().endsWith(".wav")) {
                    // no resize
                    Util.copy(f, outputfile);
                    success = outputfile.isFile();
                } else {
                    // resize
                    BufferedImage image;
                    if (imageSize==0) {
                        image = ImageIO.read(f);
                    } else {
                        image = Util.resizeImage(ImageIO.read(f), imageSize);
                    }
                    // success comes from createImageFile, so a write that fails without throwing
                    // also ends in null.
                    success = THEMIS.createImageFile(image, outputfile, app.getSettings().getImageUploadQuality());
                }
            } catch (IOException ex) {
                // Read and copy errors are only logged at fine level; the caller gets null and the
                // user sees nothing.
                project.getLogger().fine("Cannot process observation upload: " + ex.getMessage());
            }
            
            // The output file is returned only when the copy or write reported success.
            return success ? outputfile : null;
            
        } else {
            // Unsupported extensions and a null file both end here with an error dialog.
            Dialogs.getInstance().showErrorDialog("error.cannot-read-fileformat");
        }         
        return null;
    }
    
    /**
     * Opens the photo editor for the element's images in a modal 800 by 600 dialog, and afterwards
     * takes the editor's image list as the element's references.
     */
    private void editImages(CmsElement e) {
        if (e==null) {
            return;
        }
        
        UploadItem selectedImage = null;
        // Elements without image uploads return early, so no dialog opens.
        if (e.getUploadAttribute("files").getImageUploadItems().isEmpty()) {
            return;
        }
        selectedImage = selectedLocationImage;
        
        PhotoViewerPanel panel = new PhotoViewerPanel(false);
        
        ArrayList<ImageReference> refs = imageReferences.getOrDefault(e.getId(),new ArrayList<ImageReference>());
        // Without references, the viewer loads the element itself and starts at the selected
        // image. With references, it is given them, so unsaved rotations appear in the editor.
        if (refs.isEmpty()) {
            panel.updateImageForElement(e, selectedImage);
        } else {
            panel.setImageReference(e);
            panel.updateImage(refs,false);
        }
                   
        Dialogs.getInstance().showDialog(panel, panel, true, "photoviewerdialog", 800, 600, "dialog.edit-photo.title");          
        
        // Because the dialog is modal, this line runs only after it closes. The map entry then
        // holds the editor's list, which populateUploads and saveImageReferences use from then on.
        imageReferences.put(e.getId(), panel.getImages());        
        
        populateUploads();
    }    
    
    /**
     * Saves the references of every element id in the map, not just the current element. The
     * logged count is the number of elements, not the number of images.
     */
    public void saveImageReferences() {
        project.getLogger().fine("Saving "+ imageReferences.size() + " image references");
        for (ArrayList<ImageReference> refs : imageReferences.values()) {
            for (ImageReference ref : refs) {
                ref.save();
            }
        }        
    }
    
    
    /**
     * Returns the live map rather than a copy, so callers see and change the same references this
     * panel uses.
     */
    public HashMap<Long,ArrayList<ImageReference>> getImageReferences() {
        return imageReferences;
    }
    
    private void setAudioFileSelection() {
        UploadItem item = null;
        // The list model holds UploadItem values, so the cast holds. With no selection, item is
        // null.
        item = (UploadItem)lstLocationFiles.getSelectedValue();
      
        // While recording, audiofile stays the file being recorded, which stopAudio adds.
        if (audiostate==RECORDING) {
            return;
        }
        // Only audio uploads become the audio file. Selecting any other entry clears it, which
        // disables play.
        audiofile = (item!=null && item.isAudio() ? item.getFile() : null);
    }  
      
    /**
     * Record, stop and play follow audiostate. While recording or playing, only stop is enabled.
     * Otherwise record follows the edit rights, stop is off, and play needs an audio file.
     */
    private void updateAudioComponents() {
        if (audiostate==RECORDING) {
            recordButton1.setEnabled(false);
            stopButton1.setEnabled(true);            
            playButton1.setEnabled(false);
        } else if (audiostate==PLAYBACK) {
            recordButton1.setEnabled(false);
            stopButton1.setEnabled(true);            
            playButton1.setEnabled(false);
        } else {
            recordButton1.setEnabled(allowEdit);
            stopButton1.setEnabled(false);
            playButton1.setEnabled(audiofile!=null);                    
        }
        // Applied after the state rules, so it overrides them for the record button.
        if (type==PLAYBACK) {
            recordButton1.setEnabled(false);
        }        
    } 	 
   
    
    /**
     * Ends the current recording or playback. For playback it only sets STOPPED; the playback
     * worker sees the change, leaves its loop and closes its line. In any other state it does
     * nothing.
     */
    public void stopAudio() {
        if (audiostate==RECORDING) {
            // stopRecording comes before the state change, and the state change ends the timer
            // worker's loop.
            recorder.stopRecording();                     
            setAudioState(STOPPED);
            // wait until the recorder thread has finished writing the file
            while (!recorder.getState().equals(Thread.State.TERMINATED)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
            // audiofile still points at the file created by captureAudio. Only an existing file is
            // added, and the rebuild then lists it and selects the last list entry. No file means
            // the recorder could not write it, which the user is told.
            if (audiofile != null && audiofile.isFile()) {
                element.getUploadAttribute("files").addUpload(audiofile);
                populateUploads();
            } else if (audiofile != null) {
                Dialogs.getInstance().showErrorDialog(project.getResourceText("error.file-cannot-be-created", app.getLocale()));
            }            
        } else if (audiostate==PLAYBACK) {
            // Playback is not waited for here, so the playback worker may still be writing its
            // last buffer when this returns.
            setAudioState(STOPPED);    
        }        
    } 	    
    
    /**
     * Opens a microphone line, picks a temp .wav name, starts a SimpleAudioRecorder thread that
     * writes into that file, and starts a SwingWorker that shows the elapsed time. The recording
     * is added as an upload only in stopAudio.
     */
    private void captureAudio() {
        if (!allowEdit) {
            return;
        }
        // audio capture
        AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100, 16, 2, 4, 44100, false);
        // The line is requested for 44100 Hz, signed 16-bit, stereo PCM, little-endian, with
        // 4-byte frames (2 channels times 2 bytes).
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
        TargetDataLine targetDataLine = null;
        
        try {
            // getLine and open reserve the device, and the opened line is handed to the recorder,
            // which reads from it.
            targetDataLine = (TargetDataLine) AudioSystem.getLine(info);
            targetDataLine.open(audioFormat);
        } catch (LineUnavailableException | IllegalArgumentException e) {	// no capture device: getLine throws IllegalArgumentException
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.noAudioStreamNotif.text"));
            return;				
        }

        AudioFileFormat.Type targetType = AudioFileFormat.Type.WAVE;
        // Reset so that the loop below runs at least once.
        audiofile=null;
        // File names come from the current date and time in the project time zone. The loop tries
        // up to ten names while the candidate already exists.
        int count=0;
        while ((audiofile==null || audiofile.exists()) && count<10) {
            // create new temp file
            audiofile = new File(app.getProject().getTempfileLocation(),Util.formatDate(new Date(), Util.DATETIME_FILE, app.getProject().getTimeZone())+".wav");
            count++;
        }
        
        // After ten attempts the method gives up with a dialog before any recorder is created, so
        // audiostate stays unchanged.
        if (count==10) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.noAudioStreamNotif.text"));
            return;
        }
        
        // audiofile is kept from here on; setAudioFileSelection leaves it alone while RECORDING so
        // that stopAudio can add it.
        recorder = new SimpleAudioRecorder(targetDataLine, targetType, audiofile);
        lblFileInfo1.setText("0");
        
        // The state is set before the recorder starts, so the timer worker's loop condition is
        // already true when that worker runs.
        setAudioState(RECORDING);    
        recorder.start();                    
        
        // start counter
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            // Updates the label every 100 ms until the state leaves RECORDING.
            @Override
            protected Void doInBackground() throws Exception {   
                Date dt = new Date(); 
                long mili0 = dt.getTime();
                while (getAudioState()==RECORDING) {
                    Thread.sleep(100);                
                    dt = new Date();
                    // Elapsed time in tenths of a second: 2350 ms gives 23, which is shown as 2.3
                    // after dividing by 10.
                    long seconds = ((dt.getTime() - mili0)/100);
                    lblFileInfo1.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.time.text"),Float.toString(seconds/10f)));				

                }
                return null;
            }

            @Override
            protected void done() {
                super.done();
            }              
        };			
        worker.execute();  		  
    }
    
    /**
     * Plays audiofile through a new output line on a background worker while a second worker shows
     * the elapsed and total time. Both loop while audiostate is PLAYBACK, so stopAudio or the end
     * of the file ends them.
     */
    private void playAudio() {
        // playback        
        if (audiofile==null) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.noAudioSelectedNotif.text"));
            return;
        }
        // Sets the state directly and refreshes the buttons, which has the same effect as
        // setAudioState(PLAYBACK).
        audiostate=PLAYBACK;
        updateAudioComponents();            
        lblFileInfo1.setText(""); 
        try {
            // Opening the stream here, on the calling thread, lets unsupported or unreadable files
            // be reported before any worker starts.
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audiofile);
            AudioFormat format = audioInputStream.getFormat();
            long frames = audioInputStream.getFrameLength();
            // Total length in seconds is frames divided by frame rate, passed to Util.round with
            // 1. For example, 441000 frames at 44100 frames per second give 10.0.
            double durationInSeconds = Util.round((frames+0.0) / format.getFrameRate(),1);   
            
            // timer
            SwingWorker<Void, Void> worker2 = new SwingWorker<Void, Void>() {
                // Shows the elapsed and total seconds every 100 ms using the time2 text.
                @Override
                protected Void doInBackground() throws Exception {   
                    Date dt = new Date();
                    long mili0 = dt.getTime();
                    while (getAudioState()==PLAYBACK) {
                        Thread.sleep(100);
                        dt = new Date();
                        long seconds = ((dt.getTime() - mili0)/100) ;
                        lblFileInfo1.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.time2.text"),Float.toString(seconds/10f),durationInSeconds));			

                    }
                    return null;
                }

                @Override
                protected void done() {
                    super.done();
                }              
            };			
            worker2.execute();  		
            
            // The actual playback runs in this second worker, so the calling thread returns at
            // once.
            SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {    
                    Date dt = new Date();
                    long mili0 = dt.getTime();
                    SourceDataLine auline = null;
                    // The output line uses the file's own format rather than the recording format.
                    DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                    try {
                        auline = (SourceDataLine) AudioSystem.getLine(info);
                        auline.open(format);
                    } catch (LineUnavailableException e) {
                        // An unavailable line resets the state to STOPPED, which stops the timer
                        // and brings the buttons back.
                        Dialogs.getInstance().showErrorDialog("error.audio-line-not-available", e);
                        setAudioState(STOPPED);
                        return null;
                    } catch (Exception e) {
                        Dialogs.getInstance().showErrorDialog("ERROR : " + e.getMessage(), e);
                        return null;
                    }

                    // Panning is applied only when the line offers a PAN control. RIGHT sets +1.0,
                    // LEFT sets -1.0, and any other position keeps the line's default.
                    if (auline.isControlSupported(FloatControl.Type.PAN)) {
                        FloatControl pan = (FloatControl) auline.getControl(FloatControl.Type.PAN);
                        if (curPosition == Position.RIGHT) {
                            pan.setValue(1.0f);
                        } else if (curPosition == Position.LEFT) 
                            pan.setValue(-1.0f);
                    }
                    try {
                        auline.start();
                        int nBytesRead = 0;
                        // Each read takes up to 128000 bytes. For 4-byte frames that is 32000
                        // frames, about 0.73 seconds at 44100 Hz.
                        int buffer_size = 128000;
                        byte[] abData = new byte [buffer_size];
                        // Stops at the end of the stream, when read returns -1, or once another
                        // thread changes audiostate. The state is checked only between buffers.
                        while (nBytesRead != -1 && audiostate==PLAYBACK) {
                            nBytesRead = audioInputStream.read(abData, 0, abData.length);

                            // A read of 0 bytes writes nothing, and the loop reads again.
                            if (nBytesRead >= 0) {
                                auline.write(abData, 0, nBytesRead);
                            }

                            dt = new Date();
                            long seconds = ((dt.getTime() - mili0)/100) ;
                            lblFileInfo1.setText(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.time.text"),Float.toString(seconds/10f)));			

                        }
                        // Natural end of playback; setting STOPPED also ends the timer worker.
                        setAudioState(STOPPED);
                        lblFileInfo1.setText(""); 
                    } catch (IOException e) {
                        Dialogs.getInstance().showErrorDialog("error.audio-file-access", e);
                        setAudioState(STOPPED);
                        return null;                
                    } finally {
                        // Runs on every exit from the try, including the IOException return. drain
                        // plays out the queued audio before the line is closed.
                        auline.drain();
                        auline.close();
                    }
                    
                    return null;
                }

                @Override
                protected void done() {
                    super.done();
                }              
            };			
            worker.execute();  		 
        } catch (UnsupportedAudioFileException ex) {
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.audioNotSupportedNotif.text"), ex);
            return;
        } catch (IOException ex) {
            // Read errors reset the state so the buttons return to idle.
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.errorReadingFileNotif.text"),ex);
            setAudioState(STOPPED);
            return;
        }        
    } 	    
    
    /**
     * State changes made here refresh the buttons together with the state.
     */
    public void setAudioState(int s) {
        audiostate = s;
        updateAudioComponents();
    }
    
    public int getAudioState() {
        return audiostate;
    }
    
    /**
     * Exposes the current audio file; during a recording it is the file being written.
     */
    public File getFile() {
        return audiofile;
    }
    
    /**
     * The recorder of the latest capture, or null before the first recording.
     */
    public SimpleAudioRecorder getRecorder() {
        return recorder;
    }    

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds five rows, each spanning the full width: the thumbnail strip, the image button
        // bar, a heading, the upload list and the audio bar.
        jScrollPane5 = new javax.swing.JScrollPane();
        panelLocationImages = new javax.swing.JPanel();
        panelLocationFilesButtons = new javax.swing.JPanel();
        btnLocationCaptureImage = new javax.swing.JButton();
        btnLocationAddFile = new javax.swing.JButton();
        btnLocationRemoveFile = new javax.swing.JButton();
        btnLocationEditImage = new javax.swing.JButton();
        btnRotateCW = new javax.swing.JButton();
        btnRotateCCW = new javax.swing.JButton();
        lblEmpty1 = new javax.swing.JLabel();
        btnCutImage = new javax.swing.JButton();
        btnPasteImage = new javax.swing.JButton();
        jLabel35 = new javax.swing.JLabel();
        jScrollPane13 = new javax.swing.JScrollPane();
        lstLocationFiles = new javax.swing.JList<>();
        jPanel26 = new javax.swing.JPanel();
        recordButton1 = new javax.swing.JButton();
        playButton1 = new javax.swing.JButton();
        stopButton1 = new javax.swing.JButton();
        playExternalLoc = new javax.swing.JButton();
        btnRemoveAudio1 = new javax.swing.JButton();
        lblFileInfo1 = new javax.swing.JLabel();

        setLayout(new java.awt.GridBagLayout());

        // Horizontal scrolling only: every thumbnail sits in row 0, so the strip grows sideways
        // and the vertical bar is turned off.
        jScrollPane5.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane5.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane5.setMinimumSize(new java.awt.Dimension(100, 115));
        jScrollPane5.setPreferredSize(new java.awt.Dimension(200, 120));

        panelLocationImages.setMinimumSize(new java.awt.Dimension(0, 100));
        panelLocationImages.setLayout(new java.awt.GridBagLayout());
        // The strip panel is the scroll pane's view, so populateUploads only has to fill
        // panelLocationImages.
        jScrollPane5.setViewportView(panelLocationImages);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(jScrollPane5, gridBagConstraints);

        panelLocationFilesButtons.setLayout(new java.awt.GridBagLayout());

        // Each button is a 35 by 35 icon button with a localized label and tooltip from the class
        // bundle, wired to its handler further down.
        btnLocationCaptureImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/showPictures_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLocationCaptureImage, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationCaptureImage.text")); // NOI18N
        btnLocationCaptureImage.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationCaptureImage.toolTipText")); // NOI18N
        btnLocationCaptureImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLocationCaptureImage.setPreferredSize(new java.awt.Dimension(35, 35));
        btnLocationCaptureImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLocationCaptureImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        panelLocationFilesButtons.add(btnLocationCaptureImage, gridBagConstraints);

        btnLocationAddFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLocationAddFile, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationAddFile.text")); // NOI18N
        btnLocationAddFile.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationAddFile.toolTipText")); // NOI18N
        btnLocationAddFile.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLocationAddFile.setPreferredSize(new java.awt.Dimension(35, 35));
        btnLocationAddFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLocationAddFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocationFilesButtons.add(btnLocationAddFile, gridBagConstraints);

        btnLocationRemoveFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLocationRemoveFile, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationRemoveFile.text")); // NOI18N
        btnLocationRemoveFile.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationRemoveFile.toolTipText")); // NOI18N
        btnLocationRemoveFile.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLocationRemoveFile.setPreferredSize(new java.awt.Dimension(35, 35));
        btnLocationRemoveFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLocationRemoveFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocationFilesButtons.add(btnLocationRemoveFile, gridBagConstraints);

        btnLocationEditImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLocationEditImage, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationEditImage.text")); // NOI18N
        btnLocationEditImage.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnLocationEditImage.toolTipText")); // NOI18N
        btnLocationEditImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnLocationEditImage.setPreferredSize(new java.awt.Dimension(35, 35));
        btnLocationEditImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLocationEditImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocationFilesButtons.add(btnLocationEditImage, gridBagConstraints);

        btnRotateCW.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/rotateCW24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRotateCW, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRotateCW.text")); // NOI18N
        btnRotateCW.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRotateCW.toolTipText")); // NOI18N
        btnRotateCW.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRotateCW.setMinimumSize(new java.awt.Dimension(35, 35));
        btnRotateCW.setPreferredSize(new java.awt.Dimension(35, 35));
        btnRotateCW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRotateCWActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 5);
        panelLocationFilesButtons.add(btnRotateCW, gridBagConstraints);

        btnRotateCCW.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/rotateCCW24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRotateCCW, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRotateCCW.text")); // NOI18N
        btnRotateCCW.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRotateCCW.toolTipText")); // NOI18N
        btnRotateCCW.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRotateCCW.setMinimumSize(new java.awt.Dimension(35, 35));
        btnRotateCCW.setPreferredSize(new java.awt.Dimension(35, 35));
        btnRotateCCW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRotateCCWActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelLocationFilesButtons.add(btnRotateCCW, gridBagConstraints);

        // An empty label with weightx 1 takes the spare width and pushes the last two buttons to
        // the right end of the bar.
        org.openide.awt.Mnemonics.setLocalizedText(lblEmpty1, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.lblEmpty1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelLocationFilesButtons.add(lblEmpty1, gridBagConstraints);

        btnCutImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCutImage, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnCutImage.text")); // NOI18N
        btnCutImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCutImage.setPreferredSize(new java.awt.Dimension(35, 35));
        btnCutImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCutImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 10);
        panelLocationFilesButtons.add(btnCutImage, gridBagConstraints);

        btnPasteImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPasteImage, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnPasteImage.text")); // NOI18N
        btnPasteImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnPasteImage.setPreferredSize(new java.awt.Dimension(35, 35));
        btnPasteImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPasteImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 10);
        panelLocationFilesButtons.add(btnPasteImage, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(panelLocationFilesButtons, gridBagConstraints);

        jLabel35.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel35, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.jLabel35.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(jLabel35, gridBagConstraints);

        jScrollPane13.setMaximumSize(null);
        jScrollPane13.setMinimumSize(new java.awt.Dimension(100, 60));
        jScrollPane13.setPreferredSize(new java.awt.Dimension(200, 50));

        lstLocationFiles.setFont(THEMIS.fontList);
        // populateUploads casts this model to DefaultListModel, so it has to stay a
        // DefaultListModel.
        lstLocationFiles.setModel(new javax.swing.DefaultListModel<UploadItem>());
        lstLocationFiles.setMaximumSize(null);
        lstLocationFiles.setMinimumSize(null);
        lstLocationFiles.setPreferredSize(null);
        lstLocationFiles.setVisibleRowCount(7);
        // Every selection change refreshes audiofile and the button states.
        lstLocationFiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstLocationFilesValueChanged(evt);
            }
        });
        jScrollPane13.setViewportView(lstLocationFiles);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(jScrollPane13, gridBagConstraints);

        jPanel26.setLayout(new java.awt.GridBagLayout());

        // Audio bar: record, play, stop, open externally and remove, followed by the timer label.
        recordButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/record24.gif"))); // NOI18N
        recordButton1.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.recordButton1.toolTipText")); // NOI18N
        recordButton1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        recordButton1.setPreferredSize(new java.awt.Dimension(35, 35));
        recordButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                recordButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        jPanel26.add(recordButton1, gridBagConstraints);

        playButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/play24.gif"))); // NOI18N
        playButton1.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.playButton1.toolTipText")); // NOI18N
        playButton1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        playButton1.setPreferredSize(new java.awt.Dimension(35, 35));
        playButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        jPanel26.add(playButton1, gridBagConstraints);

        stopButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/stop24.gif"))); // NOI18N
        stopButton1.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.stopButton1.toolTipText")); // NOI18N
        stopButton1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        stopButton1.setPreferredSize(new java.awt.Dimension(35, 35));
        stopButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        jPanel26.add(stopButton1, gridBagConstraints);

        playExternalLoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/open_external24.gif"))); // NOI18N
        playExternalLoc.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.playExternalLoc.toolTipText")); // NOI18N
        playExternalLoc.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        playExternalLoc.setPreferredSize(new java.awt.Dimension(35, 35));
        playExternalLoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                playExternalLocActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 15, 0, 10);
        jPanel26.add(playExternalLoc, gridBagConstraints);

        btnRemoveAudio1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveAudio1, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRemoveAudio1.text")); // NOI18N
        btnRemoveAudio1.setToolTipText(org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.btnRemoveAudio1.toolTipText")); // NOI18N
        btnRemoveAudio1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemoveAudio1.setMinimumSize(new java.awt.Dimension(35, 35));
        btnRemoveAudio1.setPreferredSize(new java.awt.Dimension(35, 35));
        btnRemoveAudio1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveAudio1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 10);
        jPanel26.add(btnRemoveAudio1, gridBagConstraints);

        lblFileInfo1.setFont(THEMIS.fontInfo);
        org.openide.awt.Mnemonics.setLocalizedText(lblFileInfo1, org.openide.util.NbBundle.getMessage(UploadAttributePanel.class, "UploadAttributePanel.lblFileInfo1.text")); // NOI18N
        // The timer label takes the remaining width of the audio bar.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 10);
        jPanel26.add(lblFileInfo1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(jPanel26, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnLocationCaptureImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLocationCaptureImageActionPerformed
        captureImage();
    }//GEN-LAST:event_btnLocationCaptureImageActionPerformed

    /**
     * Adds one image chosen in a file dialog. It is decoded, resized unless imageSize is 0,
     * written to the temp location, registered as an upload, and optionally kept as an original.
     */
    private void btnLocationAddFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLocationAddFileActionPerformed
        if (!allowEdit) {
            return;
        }
        changed=true;
        boolean success = false;
        try {
            // The dialog starts in the application's last used folder and uses the application's
            // file filter.
            ThemisFileDialog fileDialog = new ThemisFileDialog("Bilder hinzufügen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getFileFolder(), null, THEMIS.getFileFilter(), null, false);
            File f = fileDialog.getSelectedFile();
            // A null selection ends the handler without adding anything.
            if (f==null) {
                return;
            }

            File outputfile = null;
            try {
                BufferedImage image;
                if (imageSize==0) {
                    image = ImageIO.read(f);                    
                } else {
                    image = Util.resizeImage(ImageIO.read(f), imageSize);
                }
                outputfile = new File(app.getProject().getTempfileLocation(), f.getName());
                // A read or write IOException is dropped here and leaves success false, so nothing
                // is added, but the folder is still remembered below.
                success = THEMIS.createImageFile(image, outputfile, app.getSettings().getImageUploadQuality());
            } catch (IOException ex) {             
            }

            if (success) {
                UploadItem item = element.getUploadAttribute("files").addUpload(outputfile);

                if (item!=null && app.getSettings().getImageKeepOriginal()) {
                    Util.copy(f, new File(project.getImagefileLocation(), item.createFilename()));            
                }

                populateUploads();
            }
            // Remembering the chosen file makes the next dialog start in the same place.
            app.setFileFolder(f);
        } catch (Exception ex) {
            // Any other failure, including one from copying the original, is shown with the
            // assigning-file error text.
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.errWhileAssigningFileNotic.text"), ex);
        }
    }//GEN-LAST:event_btnLocationAddFileActionPerformed

    /**
     * Deletes the upload of the selected thumbnail after confirmation; the list selection plays no
     * part here.
     */
    private void btnLocationRemoveFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLocationRemoveFileActionPerformed
        if (!allowEdit) {
            return;
        }
        
        // With no thumbnail selected, for example before any click, nothing happens.
        UploadItem uploadItem = selectedLocationImage;
        if (uploadItem==null) {
            return;
        }
        try {
            if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.reallyDeleteFileNotif.text"), uploadItem.getFilename()), ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.deleteFile.text"))) {
                // Deletion and the changed flag follow only a confirmed dialog, and
                // populateUploads then removes the thumbnail.
                element.getUploadAttribute("files").deleteUpload(uploadItem);
                changed=true;
                populateUploads();
            }
        } catch (Exception e) {}
    }//GEN-LAST:event_btnLocationRemoveFileActionPerformed

    private void btnLocationEditImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLocationEditImageActionPerformed
        editImages(element);
    }//GEN-LAST:event_btnLocationEditImageActionPerformed

    /**
     * Rotates the selected thumbnail clockwise; rotateImage maps the angle to a rotation.
     */
    private void btnRotateCWActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRotateCWActionPerformed
        rotateImage(element, selectedLocationImage, 90);
    }//GEN-LAST:event_btnRotateCWActionPerformed

    private void btnRotateCCWActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRotateCCWActionPerformed
        rotateImage(element, selectedLocationImage, -90);
    }//GEN-LAST:event_btnRotateCCWActionPerformed

    private void btnCutImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCutImageActionPerformed
        
    }//GEN-LAST:event_btnCutImageActionPerformed

    /**
     * Runs on each list selection change, including those fired while populateUploads clears and
     * refills the model.
     */
    private void lstLocationFilesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstLocationFilesValueChanged
        updateComponentVisibility();
        try {
            if (lstLocationFiles.getModel().getSize()>0) {
                UploadItem uploadItem = (UploadItem)lstLocationFiles.getSelectedValue();
                if (uploadItem.isAudio()) {
                }    
            }
            
        } catch (Exception e) {}
    }//GEN-LAST:event_lstLocationFilesValueChanged

    /**
     * Only editors may record; captureAudio checks allowEdit again on its own.
     */
    private void recordButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_recordButton1ActionPerformed
        if (!allowEdit) {
            return;
        }
        changed=true;
        captureAudio();
    }//GEN-LAST:event_recordButton1ActionPerformed

    private void playButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_playButton1ActionPerformed
        playAudio();
    }//GEN-LAST:event_playButton1ActionPerformed

    private void stopButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopButton1ActionPerformed
        stopAudio();
    }//GEN-LAST:event_stopButton1ActionPerformed

    /**
     * Opens the audio file in the desktop's default application after checking that a file is
     * selected and still exists on disk. An IOException from the desktop is ignored.
     */
    private void playExternalLocActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_playExternalLocActionPerformed
        if (audiofile==null) {
            Dialogs.getInstance().showErrorDialog(project.getResourceText("error.no-audiofile-selected", app.getLocale()));
            return;
        }
        if (!audiofile.isFile()) {
            Dialogs.getInstance().showErrorDialog(project.getResourceText("error.audiofile-not-available", app.getLocale()));
            return;
        }
        try {
            Desktop.getDesktop().open(audiofile);
        } catch (IOException ex) {
        }
    }//GEN-LAST:event_playExternalLocActionPerformed

    /**
     * Deletes the selected list entry after confirmation. Unlike the file remove button, it acts
     * on the list selection.
     */
    private void btnRemoveAudio1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveAudio1ActionPerformed
        if (!allowEdit) {
            return;
        }
        UploadItem uploadItem = (UploadItem) lstLocationFiles.getSelectedValue();
        if (uploadItem==null) {
            return;
        }
        try {
            // The confirmation text names the upload's file name, and deleting and rebuilding
            // happen only after confirmation.
            if (Dialogs.getInstance().showConfirmDialog(MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.reallyDeleteFileNotif.text"), uploadItem.getFilename()), ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.deleteFile.text"))) {
                element.getUploadAttribute("files").deleteUpload(uploadItem);
                changed=true;
                populateUploads();
            }
        } catch (Exception e) {}
    }//GEN-LAST:event_btnRemoveAudio1ActionPerformed

    private void btnPasteImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPasteImageActionPerformed
        
    }//GEN-LAST:event_btnPasteImageActionPerformed

    

}
