/*
 * Swing panel that creates or updates plan elements from JPG, PNG or PDF files and shows itself in
 * a dialog with save and cancel buttons. Files arrive through the chooser button, drag and drop,
 * or a folder observer, and pass through planFilesSelected into setFile. setFile reads the page or
 * image size, fills the paper-size fields and snapshots the plan into planCopy. The paper-size
 * combo and the width field keep imageRatio, imageWidthChanged and the derived height in step. On
 * save, savePlan runs a progress task that sends each file through saveSinglePlanfile, which
 * either renders PDF pages to JPEG in convertPdf or attaches the image, and processPlanSave stores
 * each resulting plan. Instance fields carry the state between these steps, so setFile must have
 * run for a file before that file is saved.
 */
package at.grid.themis.application;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.observer.FolderListener;
import at.grid.cms.observer.FolderObserver;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.camera.WebcamFrame2;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsPlan.Papersize;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Dimension;
import at.grid.util.ImageInfo;
import at.grid.util.NumberRange;
import at.grid.util.Util;

import java.awt.Color;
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class PlanPanel extends javax.swing.JPanel  {
    
    /**
     * Application and project are fetched once, when the panel is created; every project call
     * below, from the building list to temp file locations, goes through this project.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    /**
     * Key used both for the dialog title resource and for saving and restoring the dialog's size
     * and location.
     */
    private String DIALOG_CODE = "planpanel2";
    /**
     * Size passed to applyWindowSizeAndLocation when showDialog builds the dialog.
     */
    public static final int DIALOG_WIDTH = 700;
    public static final int DIALOG_HEIGHT = 300;    
    
    /**
     * Plan being edited. During a multi-file or multi-page import it is replaced by each newly
     * created plan or copy in turn, so after savePlan it refers to the last one handled, and that
     * id goes into the PLAN_SAVED and PLAN_SELECTED actions.
     */
    private CmsPlan plan;
    private CmsPlan planCopy;  // used to create multi-page plans    
    /**
     * Every plan passed through processPlanSave is appended here.
     */
    private ArrayList<CmsPlan> createdPlans = new ArrayList();

    /**
     * Watches the image observer folder from the settings. It is only created when a plan is given
     * to the constructor, which is why the start and stop methods check for null.
     */
    FolderObserver observer;    
    
    /**
     * Pixel size of the last image read or rendered; processPlanSave copies it into the plan file
     * element only when a new version is added.
     */
    int imageWidth;
    int imageHeight;
    /**
     * Width divided by height of the selected file's page or image. setFile sets it to -1 for a
     * PDF with several pages, and it is 0 before any file is chosen. Values above 1 make the
     * paper-size handler swap to landscape, and values at or below 0 stop a height from being
     * derived.
     */
    float imageRatio;
    /**
     * When true, saveSinglePlanfile attaches a resized copy of an image instead of the file
     * itself. It is set by a paper-size selection or a typed custom width, and no code in this
     * class sets it back to false.
     */
    boolean imageWidthChanged = false;
    
    /**
     * Set by the folder observer just before it calls setFile, so that a camera picture's folder
     * is not stored as the plan import folder; setFile clears it again.
     */
    boolean fromCamera = false;
    
    /**
     * True when a new file version is added to an existing plan. In that mode only one file and
     * one PDF page are allowed, and the image size is written to the plan file element.
     */
    private boolean newVersion = false;
    
    /**
     * Files from a multi-file selection. While it holds entries, savePlan imports each one into
     * its own plan and ignores singleFile.
     */
    ArrayList<File> multipleFiles = new ArrayList();
    /**
     * File used when exactly one file is selected, or the plan's existing file when the plan is
     * only being edited.
     */
    private File singleFile = null;
    
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");    
    
    /**
     * Result of the last savePlan call made by the save button; getPlanCount reads it.
     */
    int countPlan = 0;
    
    /**
     * Opens the panel for a new or existing plan without a preselected file.
     */
    public PlanPanel(CmsPlan plan, boolean newVersion) {
        this(plan, null, newVersion);
    }  
    
    /**
     * Opens the panel and applies a file list as if it had been chosen in the file dialog: one
     * file goes through setFile, several switch the panel into multi-file mode.
     */
    public PlanPanel(CmsPlan plan, List<File> files) {
        this(plan, null, false);
        planFilesSelected(files);
    }     
    
    /**
     * initComponents must run first, because every later step uses the widgets it creates. A file
     * f is applied only when a plan is given and f is an existing regular file.
     */
    public PlanPanel(CmsPlan plan, File f, boolean newVersion) {        
        initComponents();
        
        this.newVersion = newVersion;
        
        lblWarning.setVisible(false);
        
        populatePaperSize();
        
        ArrayList<CmsElementSummary> buildings = project.getBuildings();        
    
        // Placeholder with id -1 stands for no building; when it is selected, processPlanSave
        // clears the building relation.
        fldBuilding.addItem(new CmsElementSummary(-1L, "-", app.getSystemLanguage(), project, project.getUser()));
        for (CmsElementSummary ele : buildings) {
            fldBuilding.addItem(ele);
        }
        
        // Page range field stays disabled until setFile loads a PDF with more than one page.
        lblPages.setEnabled(false);
        fldPages.setEnabled(false);

        if (plan != null) {      
            this.plan = plan;
            
            // Observer is set up only for a real plan; starting it is left to showDialog.
            initialiseFolderObserver();
            
            if (this.plan.isNew()) {
                // Selecting an item fires fldPapersizeItemStateChanged, which also fills the size
                // fields and sets imageWidthChanged.
                fldPapersize.setSelectedItem(Papersize.PDF);
            } else {
                this.fldPlanName.setText(plan.getTitle());
                // The item listener fires here first and fills width and height from the paper
                // size; the next two lines then overwrite them with the stored values, so this
                // order must stay.
                this.fldPapersize.setSelectedItem(plan.getPapersize());
                this.fldPaperWidth.setText(Integer.toString(plan.getPaperWidth()));
                this.fldPaperHeight.setText(Integer.toString(plan.getPaperHeight()));

                // New version: a new file and paper size may be chosen, but name and building stay
                // locked to the existing plan.
                if (newVersion) {
                    fldPapersize.setEnabled(true);
                    btnSelectPlan.setEnabled(true);
                    btnCamera.setEnabled(true);

                    fldPlanName.setEnabled(false);
                    fldBuilding.setEnabled(false);
                } else {
                    // Plain edit: the stored file is kept and only name and building can change,
                    // so saveSinglePlanfile later saves just title and building.
                    this.singleFile = plan.getPlanFile();
                    fldFileName.setText(plan.getPlanFileName());

                    fldPapersize.setEnabled(false);
                    fldPaperWidth.setEnabled(false);
                    fldPaperHeight.setEnabled(false);
                    
                    btnSelectPlan.setEnabled(false);
                    btnCamera.setEnabled(false);

                    fldPlanName.setEnabled(true);
                    fldBuilding.setEnabled(true);
                }            
            }

            //set building
            CmsElementSummary building = this.plan.getRelationAttribute("building").getFirstElement();
            // Selects the combo entry whose id equals the plan's building; if none matches, the
            // placeholder added first stays selected.
            if (building != null) {                
                for (CmsElementSummary ele : buildings) {
                    if (ele.getId() == building.getId()) {
                        fldBuilding.setSelectedItem(ele);                        
                    }
                }
            }
            
            // f is applied only after the observer and buildings are set up, with a dialog update
            // so the name and file fields are filled.
            if (f != null && f.isFile()) {
                setFile(f, true);
            }
        }
        
        // Drops on the file and name fields are routed through planFilesSelected, the same path as
        // the file chooser; the single-file callback does nothing.
        ThemisDropTargetListener dndListener = new ThemisDropTargetListener(true, false, "jpg", "pdf", "jpeg", "png") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
            }

            @Override
            public boolean dropFileAction(List<File> files, DropTargetDropEvent event) {
                planFilesSelected(files);
                return true;
            }
        };
                    
        new DropTarget(fldFileName, dndListener);
        new DropTarget(fldPlanName, dndListener);        
        
    }
    
    /**
     * Fills the paper-size combo in a fixed order with PDF first. Adding the first element to the
     * empty DefaultComboBoxModel selects it, which fires the item listener once with PDF while
     * imageRatio is still 0.
     */
    private void populatePaperSize() {
        this.fldPapersize.removeAllItems();

        DefaultComboBoxModel<Papersize> m = (DefaultComboBoxModel<Papersize>)this.fldPapersize.getModel();
        
        m.addElement(Papersize.PDF);
        m.addElement(Papersize.A4);
        m.addElement(Papersize.A3);
        m.addElement(Papersize.A2);
        m.addElement(Papersize.A1);
        m.addElement(Papersize.A0);
        m.addElement(Papersize.Custom);
    }
    
    public void showAssistant() {
        
    }

    /**
     * Case-insensitive check used by the multi-file import: files with any other extension are
     * skipped there, but they still advance the import counter.
     */
    private boolean isValidPlanfile(File f) {
        String fileext = Util.getFileExtension(f).toLowerCase();
        
        return ("jpg".equals(fileext) || "png".equals(fileext) || "pdf".equals(fileext));
    }

    /**
     * Reads the chosen file's size, fills the paper fields, records the file as singleFile and
     * snapshots the plan. updateDialog is false when savePlan calls this for later files of a
     * multi-file import, so the name and file fields keep showing the multi-file state.
     */
    protected void setFile(File f, boolean updateDialog) {
        // Any exception in this block, for example an unreadable PDF or image, ends the method
        // without a message and leaves the fields as far as they were updated. A null f sets
        // nothing and also ends in the catch, at the getParentFile call.
        try {
            if (f != null) {
                if (f.isFile()) {
                    // The extension test uses commons-io on the path and ignores case; every
                    // non-PDF file is read as an image.
                    if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(f.getAbsolutePath()))) {
                        // The document is opened only to count pages and measure the first page;
                        // it is closed before the method continues.
                        PDDocument doc = PDDocument.load(f);
                        int pageCount = doc.getNumberOfPages();
                        
                        // A new version may hold only one page, so multi-page PDFs are rejected
                        // before any field changes.
                        if (pageCount > 1 && newVersion) {
                            Dialogs.getInstance().showErrorDialog("error.plan.only-single-for-new-version");
                            
                            doc.close();
                            return;
                        }
                        
                        // Re-selects the paper size last recorded by fldPapersizeItemStateChanged.
                        fldPapersize.setSelectedItem(selectedPaperSize);
                        
                        // Single page: the size in millimetres comes from getPageSize. For
                        // example, a page box of 595 × 842 gives 210 × 297 mm and an imageRatio of
                        // about 0.707.
                        if (pageCount == 1) {
                            lblPages.setEnabled(false);
                            fldPages.setEnabled(false);
                            fldPages.setText("");
                            
                            PDPage page = doc.getPage(0);

                            Dimension pageSize = getPageSize(page);

                            fldPaperWidth.setText(Integer.toString(pageSize.getWidth()));
                            fldPaperHeight.setText(Integer.toString(pageSize.getHeight()));
                            
                            imageRatio = (float)pageSize.getWidth()/pageSize.getHeight();
                        } else {
                            // Several pages: the page range defaults to all pages, for example
                            // "1-5" for five pages. The size fields are cleared, and imageRatio -1
                            // keeps the paper handlers from deriving a height.
                            lblPages.setEnabled(true);
                            fldPages.setEnabled(true);
                            fldPages.setText("1-"+pageCount);
                            fldPaperWidth.setText("");
                            fldPaperHeight.setText("");                            
                            imageRatio = -1;
                        }
                        
                        doc.close();
                    } else {
                        lblPages.setEnabled(false);
                        fldPages.setEnabled(false);           
                        fldPages.setText("");
                        
                        // Images: the aspect ratio comes from ImageInfo. It is set before A3 is
                        // selected, so the item listener already sees it. Example: a 4000 × 3000
                        // image has a ratio of 1.333, so a 300 mm width gives (int)(300 / 1.333) =
                        // 225 mm.
                        ImageInfo ii = new ImageInfo(f);
                        imageRatio = (float)ii.getWidth()/ii.getHeight();
                                          
                        int w = CmsPlan.Papersize.A3.getWidth();
                        fldPapersize.setSelectedItem(CmsPlan.Papersize.A3);
                        
                        // These texts overwrite whatever the item listener wrote when A3 was
                        // selected.
                        fldPaperWidth.setText(Integer.toString(w));
                        fldPaperHeight.setText(Integer.toString((int)(w/imageRatio)));
                    
                    }
                    
                    // Stored for the single-file save path; in a multi-file import the loop passes
                    // each file directly.
                    singleFile = f;
                    
                    if (updateDialog) {
                        this.fldFileName.setText(f.getName());

                        // Plan name is filled only when it is empty, using the file name with
                        // slashes and backslashes turned into dashes.
                        if ("".equals(this.fldPlanName.getText()))
                            this.fldPlanName.setText(Util.getFileNameWithoutExtension(f).replace("/","-").replace("\\","-"));
                    }
                    
                    // Snapshot taken after the fields are set. convertPdf copies it for every page
                    // after the first, so each extra page becomes its own plan.
                    planCopy = (CmsPlan)plan.copy();
                } else {
                    // Also reached for a folder or a path that does not exist.
                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.onlyJPGandPDF.text"));
                }
            }

            // Camera pictures leave the import folder setting unchanged; any other file stores its
            // parent folder, which the chooser button opens next time.
            if (fromCamera) {
                fromCamera = false;
            } else {
                app.getSettings().getFolderPlanImport().setValue(f.getParentFile());
            }
        } catch (Exception e) {
        
        }
    }
    
    /**
     * Page size in whole millimetres from the first available box, checked in the order trim,
     * crop, media. Box units are multiplied by 25.4 and divided by 72.027, so a width of 595 gives
     * round(209.83) = 210.
     */
    private Dimension getPageSize(PDPage page) {
        PDRectangle mediabox = page.getMediaBox();
        PDRectangle cropbox = page.getCropBox();
        PDRectangle trimbox = page.getTrimBox();
        PDRectangle box = trimbox;
        
        if (box == null)
            box = cropbox;
        if (box == null)
            box = mediabox;
        
        int pageSizeWidthMM = Math.round(25.4f*box.getWidth()/72.027f);
        int pageSizeHeightMM = Math.round(25.4f*box.getHeight()/72.027f);
        
        // A rotation of 90 or 270 swaps width and height, so the result matches the page as it is
        // displayed.
        if (page.getRotation() == 90 || page.getRotation() == 270) {
            pageSizeWidthMM = Math.round(25.4f*box.getHeight()/72.027f);
            pageSizeHeightMM = Math.round(25.4f*box.getWidth()/72.027f);            
        }

        return new Dimension(pageSizeWidthMM, pageSizeHeightMM);    
    }
        
    /**
     * A null list is ignored and an empty list changes nothing. One file ends multi-file mode if
     * it was active, restoring an editable, empty name field, and then goes through setFile.
     * Several files are only stored; none is read until savePlan runs, and the name field shows a
     * count message instead of a title. For a new version, several files are refused with an error
     * and the previous state is kept.
     */
    private void planFilesSelected(List<File> files) {
        if (files != null) {
            int numFiles = files.size();
            
            if (numFiles == 1) {
                File f = files.get(0);
                if (!multipleFiles.isEmpty()) {
                    multipleFiles.clear();
                    fldPlanName.setEnabled(true);
                    fldPlanName.setText("");
                }
                setFile(f, true);
            } else if (numFiles > 1) {       
                if (newVersion) {
                    Dialogs.getInstance().showErrorDialog("error.plan.only-single-for-new-version");
                    
                    return;
                }
                
                fldPlanName.setEnabled(false);
                fldPlanName.setText(MessageFormat.format(project.getResourceText("plan.multiple-files.selected"), numFiles));
                
                multipleFiles.clear();
                multipleFiles.addAll(files);
            }
                       
        }
    }

    /**
     * Count stored by the save button; it stays 0 until savePlan has run through that button.
     */
    public int getPlanCount() {
        return countPlan;
    }
    
    /**
     * Imports on a progress dialog and returns the number of files requested: 1 for a single file,
     * or 0 when a new version was given several files. The count is taken before the import runs,
     * so it does not depend on how many saves succeed. Afterwards PLAN_SAVED and PLAN_SELECTED are
     * raised for whatever plan the field holds at that point.
     */
    public int savePlan() throws IOException {
        // Local count shadows the field countPlan; the save button stores the return value in the
        // field.
        int countPlan = multipleFiles.size();
        
        if (countPlan == 0) countPlan = 1;
        
        if (newVersion && countPlan > 1) {
            Dialogs.getInstance().showErrorDialog("error.plan.only-single-file-for-new-version");
        
            return 0;
        }
        
        // Building id is read from the current plan before the task starts and reused for every
        // extra plan created in multi-file mode.
        long idBuilding = plan.getRelationAttribute("building").getFirstElementId();
        
        ProgressRunnable<String> runner = new ProgressRunnable<String>() {
            @Override
            public String run(ProgressHandle ph) {
                int importTotalCount =  multipleFiles.size();
                int importCounter = 0;

                // Three progress units per file, matching the ph.progress steps in convertPdf at
                // 3·counter, 3·counter+1 and 3·counter+2; for example, four files give a range of
                // 12.
                ph.switchToDeterminate(importTotalCount > 0 ? 3*importTotalCount : 3);
                
                if (multipleFiles.size() > 0) {
                    int failedCount = 0;
                    String failedPlans = "";

                    for (File f : multipleFiles) {
                        if (isValidPlanfile(f)) {
                            // License gate checked before each file. Having no license at all, or
                            // any level below full with 15 or more plans in the project, stops the
                            // whole loop, not just this file.
                            if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE) 
                                ||
                                (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) && project.getPlans().size() >= 15)
                            )
                                break;

                            // The first listed position uses the panel's own plan. Each later file
                            // gets a new plan in the same building and is run through setFile
                            // without a dialog update, which refreshes imageRatio, the paper
                            // fields and planCopy for that file. A null from createPlan stops the
                            // import.
                            if (importCounter > 0) {
                                CmsPlan newPlan = project.createPlan(idBuilding);
                                if (newPlan == null) break;
                                plan = newPlan;
                                setFile(f, false);
                            }

                            // Each failing file is collected by name, so one error dialog after
                            // the loop lists all failures; for example, two failures give "a.pdf,
                            // b.jpg" with the plural message.
                            try {
                                if (plan != null)
                                    saveSinglePlanfile(f, Util.getFileNameWithoutExtension(f), importCounter, importTotalCount, ph);
                            } catch (Exception ex) {
                                if (!failedPlans.isEmpty()) failedPlans += ", ";

                                failedPlans += f.getName();

                                failedCount++;
                            }
                        }

                        // Counted for every listed file, valid or not, so the progress label and
                        // the new-plan test follow the position in the list.
                        importCounter++;

                    }

                    if (!failedPlans.isEmpty()) {
                        if (failedCount == 1) {
                            Dialogs.getInstance().showErrorDialog(MessageFormat.format(project.getResourceText("error.plan.loading"), failedPlans));
                        } else {
                            Dialogs.getInstance().showErrorDialog(MessageFormat.format(project.getResourceText("error.plans.loading"), failedPlans));
                        }
                    }

                    return null;
                } else {
                    // Single path: the title comes from the name field. On failure the message
                    // names singleFile, or the plan's own file when none was chosen.
                    try {
                        saveSinglePlanfile(singleFile, fldPlanName.getText(), 0, 1, ph);
                    } catch (Exception ex) {
                        Dialogs.getInstance().showErrorDialog(MessageFormat.format(project.getResourceText("error.plan.loading"), (singleFile != null ? singleFile : plan.getPlanFile()).getName()));
                    }
                }

                ph.finish();
                
                return null;
            }
        };

        String progressTitle = project.getResourceText("plan.load.title");
        
        // The multi-file title is used only for more than one file.
        if (multipleFiles.size() > 1)
            progressTitle = project.getResourceText("plan.load-multiple.title");

        // Returns after the task ends, so the events below see the last plan the task handled.
        BaseProgressUtils.showProgressDialogAndRun(runner, progressTitle, true);        
        
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()).from(this));    
        
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this));            
        
        return countPlan;
    }    
    
    /**
     * Saves one file into the current plan. The title is written first, so the empty-title check
     * reads the new value. With no title, or with no file given and none stored, an info dialog
     * appears and nothing is saved. An existing plan edited without a new version only has its
     * title and building saved; PDFs go to convertPdf, and other files are read as images and
     * attached.
     */
    public void saveSinglePlanfile(File planFile, String title, int counter, int totalCount, org.netbeans.api.progress.ProgressHandle ph) throws IOException {
        plan.setAttributeValue("title", title);        
        
        if ("".equals(plan.getTitle()) || (planFile == null && plan.getPlanFile() == null)) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.defineTitleAndFile.text"));

            return;
        }

        // The progress name shows the position in a multi-file import; for example, counter 1 of 3
        // shows [2 / 3].
        if (totalCount > 1) 
            ph.setDisplayName(project.getResourceText("plan.load-multiple.title") + " ["+(counter+1)+" / "+totalCount+"]");
        
        if (!newVersion && !plan.isNew())   //just save title
            processPlanSave();   
        else if (planFile.getName().toLowerCase().endsWith(".pdf")) {
            convertPdf(planFile, counter, ph);
        } else {
            BufferedImage image = ImageIO.read(planFile);

            imageHeight = image.getHeight();
            imageWidth = image.getWidth();

            // Target width in pixels at 300 dpi from the width field in mm: 297 mm gives
            // (int)(89100 / 25.4) = 3507 px. With an empty, unparsable or non-positive field, the
            // image keeps its own width.
            int targetWidthMM = Util.parseInt(fldPaperWidth.getText(), -1);
            
            int targetWidthPx = imageWidth;
            
            if (targetWidthMM > 0) targetWidthPx = (int)(300 * targetWidthMM/25.4f);
            
            // A changed paper width writes a resized JPEG copy into the project temp folder under
            // the original file name, deleting any older copy there first, and attaches that copy;
            // otherwise the original file is attached. The pixel size recorded above is that of
            // the original image in both cases.
            if (imageWidthChanged) {
                File copyPlanFile = new File(project.getTempfileLocation(), planFile.getName());

                if (copyPlanFile.isFile())
                    project.getFileAccess().delete(copyPlanFile);

                ImageIO.write(Util.resizeImage(image, targetWidthPx), "jpg", copyPlanFile);

                plan.addPlanFile(copyPlanFile, null, null, new Date());
            } else {
                plan.addPlanFile(planFile, null, null, new Date());
            }

            processPlanSave();            
        }        
    }
        
    /**
     * Renders the selected pages of a PDF to JPEG files, also extracts each page to its own
     * one-page PDF, and saves one plan per page. The returned string is empty on every path; the
     * outcome is reported through dialogs and the saved plans.
     */
    public String convertPdf(File planFile, int counter, org.netbeans.api.progress.ProgressHandle ph) {
        if (plan == null) return "";
        
        // Per-plan cap: 15 for exactly the APP license level, otherwise 99999. It is compared with
        // the project's plan count plus the pages saved so far in this call.
        int maxCount = 99999;
        
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP))
            maxCount = 15;
        
        int currentCount = project.getPlans().size();
            
        // Base title for the page plans, read before any copy replaces the plan.
        String plantitle = plan.getAttributeValue("title");        
        
        try {            
            boolean isPagenumbersSet = true;
            String pagenumbers = fldPages.getText().trim();
            
            // An empty page field means page 1 only.
            if ("".equals(pagenumbers)) {
                pagenumbers = "1";
                isPagenumbersSet = false;
            }
            
            NumberRange pages = new NumberRange(pagenumbers);            
            
            // A new version allows just one page.
            if (newVersion && !pages.isSingle()) {
                app.getDialog().showWarningDialog("error.plan.only-single-for-new-version");
                
                return "";
            }

            ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.readPDF.text"), 3 * counter);

            PDDocument doc = PDDocument.load(planFile);            
            PDFRenderer pdfRenderer = new PDFRenderer(doc);
            
            int pageCount = doc.getNumberOfPages();
            
            // The question is asked only when the page field is empty; for multi-page files that
            // means the user cleared the "1-N" default. The answer selects the range "1-" to
            // convert all pages or "1" for just the first.
            if (!newVersion && pageCount > 1 && "".equals(fldPages.getText())) {                
                boolean convertAll = app.getDialog().showConfirmDialog(
                        "plan.load-pdf-multiple-pages.msg", 
                        "plan.load-pdf-multiple-pages.title"
                );
                
                pagenumbers = convertAll ? "1-" : "1";
                pages = new NumberRange(pagenumbers);
            }
            
            ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.convert.text"), 3*counter + 1);
            
            // Pages are 0-based for PDFBox and 1-based in the range.
            for (int ii = 0; ii < pageCount; ii++) {  
                if (pages.containsNumber(ii+1)) {
                    // On reaching the cap a warning is shown and the remaining pages are skipped;
                    // pages already saved stay.
                    if (currentCount >= maxCount) {
                        app.getDialog().showWarningDialog("license.too-many-plans");
                        
                        break;
                    }
                    
                    // Index 0 uses the current plan. Any later index, even when it is the first
                    // page selected, takes a fresh copy of planCopy, so it becomes its own plan
                    // with the state captured when setFile ran.
                    if (ii > 0) {
                        plan = (CmsPlan)planCopy.copy();
                    }
                    
                    PDPage page = doc.getPage(ii);
                    Dimension pageSize = getPageSize(page);

                    float dpi = 300;
                    int targetWidth = pageSize.getWidth();

                    // Target width in mm. PDF keeps the page width. Custom takes the width field
                    // and falls back to the page width when the field is empty, unparsable or 0.
                    // Fixed sizes use the paper's height for a page that Papersize.isLandscape
                    // reports as landscape, and its width otherwise.
                    Papersize paper = (Papersize)fldPapersize.getSelectedItem();

                    switch (paper) {
                        case PDF:
                        break;
                        case Custom:
                            targetWidth = Util.parseInt(fldPaperWidth.getText(), pageSize.getWidth());

                            if (targetWidth == 0) targetWidth = pageSize.getWidth();
                        break;
                        default:
                            targetWidth = CmsPlan.Papersize.isLandscape(pageSize.getWidth(), pageSize.getHeight()) ?
                                    ((Papersize)fldPapersize.getSelectedItem()).getHeight() : ((Papersize)fldPapersize.getSelectedItem()).getWidth();        
                    }

                    // Scales the 300 dpi base so the rendered width matches the target; for
                    // example, a 210 mm page with a 420 mm target renders at 600 dpi.
                    dpi = dpi * targetWidth / (float) pageSize.getWidth();

                    //resulting image is JPEG and saved as RGB.
                    BufferedImage image = pdfRenderer.renderImageWithDPI(ii, dpi, ImageType.RGB);

                    // Temp output names add the 1-based page number, so page 3 of plan.pdf gives
                    // plan_3.jpg here and plan_3.pdf below.
                    String pagenumber = "_"+Integer.toString(ii+1);                            
                    File outputfile = new File(project.getTempfileLocation(), Util.getFileNameWithoutExtension(planFile) + pagenumber +".jpg");

                    // Creates the temp folder if it is missing, before the JPEG is written.
                    outputfile.getParentFile().mkdirs();

                    // The third progress step is reported only for the first page.
                    if (ii == 0) ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.save1.text"), 3* counter + 2);

                    ImageIO.write(image, "jpg", outputfile);

                    // Recorded so that processPlanSave can store the rendered size for a new
                    // version.
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();

                    // The page is placed into a new one-page document, saved next to the JPEG and
                    // attached together with it.
                    PDDocument doc2 = new PDDocument();
                    doc2.addPage(page);
                    String fn = Util.getFileNameWithoutExtension(planFile) + "_"+(ii+1)+".pdf";
                    File filePdf = new File(project.getTempfileLocation(), fn);

                    doc2.save(filePdf);
                    doc2.close();

                    plan.addPlanFile(outputfile, filePdf, null, new Date());
                    
                    // With a single page the title is kept; otherwise " Seite " and the page
                    // number are appended, for example "Floor Seite 2".
                    if (pages.isSingle())
                        plan.setAttributeValue("title", plantitle);
                    else
                        plan.setAttributeValue("title", plantitle + " Seite " + (ii+1));
                    
                    processPlanSave();
                    
                    // Counts toward the cap for the next page.
                    currentCount++;
                }
            }         
            
            doc.close();
        } catch (IOException ex) {
            // An I/O error shows the loading error with the file name; plans for pages already
            // saved stay.
            Dialogs.getInstance().showErrorDialog(MessageFormat.format(project.getResourceText("error.plan.loading"), planFile.getName()));
        } catch (OutOfMemoryError err) {
            // An OutOfMemoryError while loading or rendering is caught here and shown as a
            // warning, so the import task itself does not fail.
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("plan.load.memory-error"));
        }
        
        return "";
    }
    
    /**
     * Stores the current plan. For a new version, the pixel size of the last image read or
     * rendered goes into the current plan file element. The building relation is set from the
     * combo, or cleared for the placeholder with id -1, and then the plan is saved and added to
     * createdPlans. Callers must have set plan, the image size and any attached file before
     * calling.
     */
    private void processPlanSave() {
        if (newVersion) {
            plan.getCurrentPlanfileElement().getIntegerAttribute("imagewidth").setValue(imageWidth);
            plan.getCurrentPlanfileElement().getIntegerAttribute("imageheight").setValue(imageHeight);            
        }
        
        CmsElementSummary sel = (CmsElementSummary)this.fldBuilding.getSelectedItem();
        
        if (sel.getId() > 0)
            plan.getRelationAttribute("building").set(sel);
        else
            plan.getRelationAttribute("building").clear();
        
        plan.save();                
                            
        createdPlans.add(plan);
    }
    
    public String getTitle() {
        return plan.getTitle();
    }

    /**
     * Labels for the save and cancel buttons from the bundle, in that order.
     */
    public String[] getSaveCancelBtn() {
        return new String[] {
                ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.save.text"),
                ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.cancel.text")
        };
    }   

    /**
     * Titles longer than 40 characters are cut to their first 40 characters plus " (...)", so a
     * 50-character title becomes 46 characters.
     */
    public String getPlanPanelTitle() {
        String title = plan.getTitle();
        if (title.length() > 40) title = title.substring(0, 40) + " (...)";
        
        return title;
    }
    
    /**
     * Creates the observer on the configured image folder. The listener is registered only when
     * the plan's image attribute is of type 15 or 16; otherwise the observer runs without one once
     * started.
     */
    private void initialiseFolderObserver() {
        UploadAttribute uploadAttribute = null;
        
        String uploadAttributeString = "image";
        
        observer = new FolderObserver(project.getLogger(), app.getSettings().getFolderImageObserver().getValue(true));
            
        if (plan.getAttribute(uploadAttributeString).isOfType(15) || plan.getAttribute(uploadAttributeString).isOfType(16)) {
            uploadAttribute = (UploadAttribute)plan.getAttribute(uploadAttributeString);

            observer.registerListener(new FolderListener() {
                @Override
                public void onNewFiles(FolderObserver observer, ArrayList<String> filenames) {
                    for (String filename : filenames) {
                        // Only names ending in .jpg (any case) are taken, in the observed folder.
                        if (filename.toLowerCase().endsWith(".jpg")) {
                            // The file is resolved against the same observed folder. An existing
                            // file is applied as if it had been chosen, with fromCamera set so
                            // that the import folder setting stays unchanged; names that are not
                            // regular files produce a warning.
                            File f = new File(app.getSettings().getFolderImageObserver().getValue(true), filename);

                            if (f != null) {
                                if (f.isFile()) {
                                    fromCamera = true;
                                    setFile(f, true);
                                } else
                                    Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.onlyFiles.text"));
                            }
                        }
                    }
                }
            });
        }                
    }
    
    /**
     * Called by showDialog; does nothing when no plan was given to the constructor.
     */
    public void startFolderObserver() {
        if (observer != null)
            observer.start();
    }
    
    /**
     * Called by closeDialog; the listener is removed before the observer stops.
     */
    public void stopFolderObserver() {
        if (observer != null) {
            observer.unregisterListener();
            observer.stopRunning();                
        }
    }


    /**
     * Builds the form in a GridBagLayout where each row ends with a REMAINDER cell: file name with
     * the select and camera buttons, page range, plan name, paper size with width and height,
     * warning label, building, and a nested panel holding save and cancel. The listeners added
     * here forward to the handler methods further down.
     */
    private void initComponents() {

        lblPlanFile = new JLabel();
        fldFileName = new JTextField();
        btnSelectPlan = new JButton();
        btnCamera = new JButton();
        lblPages = new JLabel();
        fldPages = new JTextField();
        lblPlanName = new JLabel();
        fldPlanName = new JTextField();
        lblImageSize = new JLabel();
        fldPapersize = new JComboBox<>();
        jLabel6 = new JLabel();
        fldPaperWidth = new JTextField();
        jLabel5 = new JLabel();
        jLabel7 = new JLabel();
        fldPaperHeight = new JTextField();
        jLabel4 = new JLabel();
        lblWarning = new JLabel();
        lblImageSize1 = new JLabel();
        fldBuilding = new JComboBox<>();
        jPanel1 = new JPanel();
        btnSaveAndClsoe = new JButton();
        btnCancel = new JButton();

        setPreferredSize(new java.awt.Dimension(600, 150));
        setLayout(new GridBagLayout());

        lblPlanFile.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblPlanFile, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPlanFile.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblPlanFile, gridBagConstraints);

        // Read-only: the file name is set only by setFile.
        fldFileName.setEditable(false);
        fldFileName.setFont(THEMIS.fontTextfield);
        fldFileName.setText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldFileName.text")); // NOI18N
        fldFileName.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFileName.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldFileName, gridBagConstraints);

        btnSelectPlan.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSelectPlan, NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSelectPlan.text")); // NOI18N
        btnSelectPlan.setActionCommand(NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSelectPlan.actionCommand")); // NOI18N
        btnSelectPlan.setMaximumSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.setMinimumSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnSelectPlan, gridBagConstraints);

        //Open camera and select a picture for the plan
        btnCamera.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/showPictures_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCamera, NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCamera.text")); // NOI18N
        btnCamera.setBorder(new SoftBevelBorder(0));
        btnCamera.setMinimumSize(new java.awt.Dimension(35, 35));
        btnCamera.setPreferredSize(new java.awt.Dimension(35, 35));
        btnCamera.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCameraActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridy 0 keeps the camera button on the first row, after the RELATIVE select button.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnCamera, gridBagConstraints);

        lblPages.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblPages, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPages.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblPages, gridBagConstraints);

        fldPages.setFont(THEMIS.fontTextfield);
        fldPages.setText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPages.text")); // NOI18N
        fldPages.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPages.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldPages, gridBagConstraints);

        lblPlanName.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblPlanName, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPlanName.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblPlanName, gridBagConstraints);

        fldPlanName.setFont(THEMIS.fontTextfield);
        fldPlanName.setText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPlanName.text")); // NOI18N
        fldPlanName.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPlanName.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldPlanName, gridBagConstraints);

        lblImageSize.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblImageSize, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblImageSize.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblImageSize, gridBagConstraints);

        fldPapersize.setFont(THEMIS.fontList);
        fldPapersize.setModel(new DefaultComboBoxModel<>());
        fldPapersize.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPapersize.setPreferredSize(new java.awt.Dimension(100, 30));
        // Item events drive fldPapersizeItemStateChanged, which recalculates the size fields.
        fldPapersize.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldPapersizeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldPapersize, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 25, 5, 0);
        add(jLabel6, gridBagConstraints);

        fldPaperWidth.setFont(THEMIS.fontTextfield);
        fldPaperWidth.setText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPaperWidth.text")); // NOI18N
        fldPaperWidth.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPaperWidth.setPreferredSize(new java.awt.Dimension(100, 30));
        // Key releases recalculate the height while Custom is selected.
        fldPaperWidth.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                fldPaperWidthKeyReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldPaperWidth, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 0);
        add(jLabel7, gridBagConstraints);

        // The user does not type the height: the handlers and setFile derive it from the width and
        // imageRatio.
        fldPaperHeight.setEditable(false);
        fldPaperHeight.setFont(THEMIS.fontTextfield);
        fldPaperHeight.setText(NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPaperHeight.text")); // NOI18N
        fldPaperHeight.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPaperHeight.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldPaperHeight, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        lblWarning.setFont(THEMIS.fontLabelBold);
        lblWarning.setForeground(new Color(255, 0, 0));
        Mnemonics.setLocalizedText(lblWarning, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblWarning.text")); // NOI18N
        // Clicking the warning opens an info dialog with the PlanPanel.bigplan-warning key.
        lblWarning.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblWarningMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridx 1 places the warning under the field column instead of the label column.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblWarning, gridBagConstraints);

        lblImageSize1.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(lblImageSize1, NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblImageSize1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblImageSize1, gridBagConstraints);

        fldBuilding.setFont(THEMIS.fontList);
        fldBuilding.setModel(new DefaultComboBoxModel<>());
        fldBuilding.setMinimumSize(new java.awt.Dimension(100, 30));
        fldBuilding.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(fldBuilding, gridBagConstraints);

        // Save and cancel sit in their own panel so they form one centred row below the form.
        jPanel1.setLayout(new GridBagLayout());

        btnSaveAndClsoe.setFont(THEMIS.fontButton);
        btnSaveAndClsoe.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnSaveAndClsoe, NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSaveAndClsoe.text")); // NOI18N
        btnSaveAndClsoe.setBorder(new SoftBevelBorder(0));
        btnSaveAndClsoe.setPreferredSize(new java.awt.Dimension(190, 35));
        btnSaveAndClsoe.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveAndClsoeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel1.add(btnSaveAndClsoe, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCancel.text")); // NOI18N
        btnCancel.setBorder(new SoftBevelBorder(0));
        btnCancel.setPreferredSize(new java.awt.Dimension(190, 35));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel1.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);
    }

    /**
     * Opens the project file dialog on the stored plan import folder, filtered to jpg, pdf and
     * png, and passes the selection to planFilesSelected; a null result is ignored.
     */
    private void btnSelectPlanActionPerformed(ActionEvent evt) {  
        List<File> files = new ThemisFileDialog(
                bundle.getString("PlanPanel.loadPlan.text"),
                ThemisFileDialog.DIALOGTYPE.OPEN,
                app.getSettings().getFolderPlanImport().getValue(true),
                null,
                new FileNameExtensionFilter(bundle.getString("PlanPanel.mapFileChooser.text"), "jpg", "pdf", "png"),
                null, true
        ).getSelectedFiles();
        
        if (files != null) {
            planFilesSelected(files);
        }
    }
    
    /**
     * Stores savePlan's count in the field. The dialog closes only when the count is above 0, so a
     * refused multi-file new version keeps it open; an IOException is printed.
     */
    private void btnSaveAndClsoeActionPerformed(ActionEvent evt) {      
        try {
            countPlan = savePlan();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        if (countPlan > 0)
            closeDialog(evt);
    }

    /**
     * Closes without saving; plans are written only by savePlan.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {     
        closeDialog(evt);
    }
    
    /**
     * Last paper size chosen in the combo; the item handler keeps it and setFile re-applies it for
     * PDFs.
     */
    private Papersize selectedPaperSize = Papersize.PDF;

    /**
     * Runs on selection events only, because each change also fires DESELECTED for the previous
     * item. Width and height start from the paper size and are swapped when imageRatio is above 1,
     * that is, for a landscape file.
     */
    private void fldPapersizeItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            selectedPaperSize = (Papersize)fldPapersize.getSelectedItem();
            
            int w = selectedPaperSize.getWidth();
            int h = selectedPaperSize.getHeight();
            
            if (imageRatio > 1) {
                w = h;
                h = selectedPaperSize.getWidth();
            }
            
            fldPaperWidth.setText(Integer.toString(w));
            fldPaperHeight.setText(Integer.toString(h));

            // PDF clears both fields and then continues into the fixed-size branch, as it has no
            // break. There the width is locked, the height is derived from w when imageRatio is
            // positive, and imageWidthChanged is set.
            switch (selectedPaperSize) {
                case PDF:
                    fldPaperWidth.setText("");
                    fldPaperHeight.setText("");
                case A4:
                case A3:
                case A2:
                case A1:
                case A0:
                    fldPaperWidth.setEnabled(false);
                    
                    if (imageRatio > 0) {
                        // Height from the width and the file ratio; for example, w 420 with ratio
                        // 1.414 gives (int)(420 / 1.414) = 297.
                        h = (int)(w/imageRatio);
                        
                        fldPaperHeight.setText(Integer.toString(h));
                    }
                    
                    // Tells saveSinglePlanfile to resize images to the paper width when they are
                    // saved.
                    imageWidthChanged = true;
                    
                    break;
                // Custom starts with A3's height as the width and derives the height from the
                // ratio, falling back to A3's width when there is no positive ratio; the width
                // then becomes editable.
                case Custom:
                    w = CmsPlan.Papersize.A3.getHeight();
                    
                    fldPaperWidth.setText(Integer.toString(w));
                    h = CmsPlan.Papersize.A3.getWidth();
                    
                    if (imageRatio > 0) {
                        h = (int)(w/imageRatio);
                    }
                    
                    fldPaperHeight.setText(Integer.toString(h));
                    
                    fldPaperWidth.setEnabled(true);
                    break;
            }
           
            // Shows the big-plan warning when the longer side at 300 dpi exceeds 12000 px: 1100 mm
            // gives 12992 px and shows it, while 1000 mm gives 11811 px and hides it.
            lblWarning.setVisible((11.811023622047244d * Math.max(w, h)) > 12000);
        }
    }

    /**
     * Acts only for Custom. The height follows the typed width through imageRatio, or through A4's
     * height-to-width ratio when no positive ratio is known. A width that is not positive leaves
     * the height field and imageWidthChanged untouched; the warning check then uses a height of 0.
     */
    private void fldPaperWidthKeyReleased(KeyEvent evt) {
        if (Papersize.Custom == (Papersize)fldPapersize.getSelectedItem()) {
            int w = Util.parseInt(this.fldPaperWidth.getText(), 0);
            int h = 0;
            
            float ratio = imageRatio;
            
            if (ratio <= 0) {
                ratio = CmsPlan.Papersize.A4.getHeight() / (float)CmsPlan.Papersize.A4.getWidth();
            }
            
            if (w > 0) {
                // For example, 500 mm with a ratio of 1.25 gives a 400 mm height.
                h = (int)(w/ratio);

                fldPaperHeight.setText(Integer.toString(h));
                
                imageWidthChanged = true;
            }
            
            // mm -> pixels at 300 dpi
            lblWarning.setVisible((11.811023622047244d * Math.max(w, h)) > 12000);
        }
    }

    /**
     * Opens the webcam window, restricted by onlySingle, and schedules it on the event thread.
     */
    private void btnCameraActionPerformed(ActionEvent evt) {
        WebcamFrame2 webcamFrame = new WebcamFrame2(THEMIS.getMainWindow()).onlySingle();

        SwingUtilities.invokeLater(webcamFrame);
    }

    private void lblWarningMouseClicked(MouseEvent evt) {
        Dialogs.getInstance().showInfoDialog("PlanPanel.bigplan-warning");
    }

    /**
     * Logs the action as plan_newversion or plan_edit for the plan id; a logging failure is
     * printed and ignored. It then starts the folder observer and builds the dialog around this
     * panel, passing DIALOG_CODE, DIALOG_WIDTH and DIALOG_HEIGHT for its size and location.
     */
    public void showDialog() {
        try {
            if (newVersion) {
                ThemisApplication.getInstance().getProject().createActionLog("plan_newversion", plan.getId(), "");
            } else {
                ThemisApplication.getInstance().getProject().createActionLog("plan_edit", plan.getId(), "");
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        
        // The observer runs only while the dialog is open; closeDialog stops it again.
        startFolderObserver();
        
        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog."+DIALOG_CODE+".title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }

    /**
     * Stops the observer, saves the window geometry under DIALOG_CODE and disposes the dialog; the
     * cast expects the panel to sit in the JDialog created by showDialog.
     */
    private void closeDialog(java.awt.event.ActionEvent evt) {        
        stopFolderObserver();

        JDialog parent = (JDialog) this.getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }
    
    /**
     * Drop listener that accepts a copy drop and forwards every file-list flavor to
     * planFilesSelected. A failure on one flavor is ignored, and the drop is reported as complete
     * in every case.
     */
    class PlanDnDListener implements DropTargetListener {
        @Override
        public void drop(DropTargetDropEvent event) {
            event.acceptDrop(DnDConstants.ACTION_COPY);
        
            Transferable transferable = event.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            
            for (DataFlavor flavor : flavors) {
                try {
                    // Only Java file lists are handled; other flavors offered by the drop are
                    // passed over.
                    if (flavor.isFlavorJavaFileListType()) {
                        List<File> files = (List<File>)transferable.getTransferData(flavor);
                        
                        planFilesSelected(files);
                    }
                } catch (Exception e) {
                }
            }
            
            event.dropComplete(true);
        }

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
    
    /**
     * Widgets created in initComponents; the constructors and handlers read them directly.
     */
    private JButton btnCamera;    
    private JButton btnCancel;
    private JButton btnSaveAndClsoe;
    private JButton btnSelectPlan;
    private JComboBox<CmsElementSummary> fldBuilding;
    private JTextField fldFileName;
    private JTextField fldPages;
    private JTextField fldPaperHeight;
    private JTextField fldPaperWidth;
    private JComboBox<Papersize> fldPapersize;
    private JTextField fldPlanName;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JLabel lblImageSize;
    private JLabel lblImageSize1;
    private JLabel lblPages;
    private JLabel lblPlanFile;
    private JLabel lblPlanName;
    private JLabel lblWarning;
    // End of variables declaration                   
}
