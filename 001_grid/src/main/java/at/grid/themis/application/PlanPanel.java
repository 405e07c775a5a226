/*
 * Provides a Swing panel that creates a plan element, adds a new version to one, or edits one,
 * from picked, dropped or camera-captured image and PDF files. The constructor fills the controls
 * from the given plan and mode. Each file selection passes through planFilesSelected into setFile,
 * which measures the file and fills paper width, height and imageRatio. Saving runs savePlan
 * inside a progress dialog, where each file goes through saveSinglePlanfile, PDFs are rendered
 * page by page in convertPdf, and each resulting plan is written by processPlanSave. Shared fields
 * such as plan, planCopy, imageRatio and imageWidthChanged carry state between these steps, and
 * showDialog and closeDialog start and stop the folder observer.
 */
package at.grid.themis.application;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.observer.FolderObserver;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.camera.WebcamFxPanel2;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Dimension;
import at.grid.util.ImageInfo;
import at.grid.util.NumberRange;
import at.grid.util.Util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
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
import org.openide.util.Exceptions;

/**
 * Panel fur Planverwaltung.
 */
public class PlanPanel extends javax.swing.JPanel {

    /**
     * The application and its current project are taken once at construction and used for
     * buildings, resource texts, temp folders and plan creation throughout the panel.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();
    /**
     * Key under which the dialog's window size and location are saved and restored in showDialog
     * and closeDialog.
     */
    private static final String DIALOG_CODE = "planpanel2";
    public static final int DIALOG_WIDTH = 700;
    public static final int DIALOG_HEIGHT = 300;

    /**
     * Plan currently being filled; savePlan and convertPdf reassign it when more plans are created
     * for further files or pages, so after a save it refers to the last plan processed.
     */
    private CmsPlan plan;
    /**
     * Snapshot of plan taken in setFile; convertPdf copies it again for each page whose index is
     * above zero, so pages after the first get their own plan object.
     */
    private CmsPlan planCopy;
    private FolderObserver observer;
    /**
     * Pixel size of the last image read or rendered; processPlanSave writes it into the current
     * plan file element only in new-version mode.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Width divided by height of the selected file. It is 0 until a file is set, -1 for a
     * multi-page PDF, and the paper-size handlers only use it to derive a height when it is
     * positive.
     */
    private float imageRatio;
    /**
     * Set when a paper size is picked or a custom width typed; saveSinglePlanfile then stores a
     * resized JPEG copy instead of the original image.
     */
    private boolean imageWidthChanged = false; // true => imageWidth has been changed
    /**
     * One-shot flag set by the folder observer so the following setFile call skips remembering the
     * import folder, then resets it.
     */
    private boolean fromCamera = false;
    /**
     * In new-version mode only one file and one PDF page are accepted, and name and building stay
     * locked.
     */
    private boolean newVersion = false;
    /**
     * Files from a multi-file selection; when non-empty, savePlan imports each of them instead of
     * singleFile.
     */
    private ArrayList<File> multipleFiles = new ArrayList<File>();
    private File singleFile = null;

    private ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

    /**
     * Number of plans reported by the last savePlan call, stored by the save button handler and
     * read through getPlanCount.
     */
    private int countPlan = 0;
    /**
     * Last paper size chosen in the combo box; setFile re-applies it when a PDF is loaded.
     */
    private CmsPlan.Papersize selectedPaperSize = CmsPlan.Papersize.A3;

    /**
     * Erzeugt einen neues Panel
     *
     * @param plan
     * @param newVersion
     */
    public PlanPanel(CmsPlan plan, boolean newVersion) {
        // Delegates with no preselected file.
        this(plan, null, newVersion);
    }

    /**
     * Erzeugt eine neues Panel und übernimmt die mitgegebenen Files
     *
     * @param plan
     * @param files
     */
    public PlanPanel(CmsPlan plan, List<File> files) {
        // Builds the full panel first so the controls exist before the given files are applied as
        // if they had been dropped.
        this(plan, null, false);
        planFilesSelected(files);
    }

    /**
     * Erzeugt einen neues Panel
     *
     * @param plan
     * @param f
     * @param newVersion
     */
    public PlanPanel(CmsPlan plan, File f, boolean newVersion) {
        // Generated controls must exist before any of the setup below touches them.
        initComponents();
        this.newVersion = newVersion;

        // The large-plan warning starts hidden and is shown only by the paper-size handlers.
        lblWarning.setVisible(false);
        populatePaperSize();

        ArrayList<CmsElementSummary> buildings = project.getBuildings();
        // Placeholder entry with id -1 comes first; processPlanSave clears the building relation
        // when it is selected, because only ids above zero are linked.
        fldBuilding.addItem(new CmsElementSummary(-1L, "-", app.getSystemLanguage(), project, project.getUser()));
        for (CmsElementSummary ele: buildings) {
            fldBuilding.addItem(ele);
        }

        // The page range field is enabled only when a multi-page PDF is loaded in setFile.
        lblPages.setEnabled(false);
        fldPages.setEnabled(false);

        // With a null plan the panel is only laid out: no folder observer, no values and no
        // building selection.
        if (plan != null) {
            this.plan = plan;
            initialiseFolderObserver();

            // A new plan starts with A3; existing plans show their stored title, paper size and
            // dimensions.
            if (this.plan.isNew()) {
                fldPapersize.setSelectedItem(CmsPlan.Papersize.A3);
            } else {
                fldPlanName.setText(plan.getTitle());
                fldPapersize.setSelectedItem(plan.getPapersize());
                fldPaperWidth.setText(Integer.toString(plan.getPaperWidth()));
                fldPaperHeight.setText(Integer.toString(plan.getPaperHeight()));

                // New version: file, paper size and camera controls are open, while name and
                // building keep the existing plan's values.
                if (newVersion) {
                    fldPapersize.setEnabled(true);
                    btnSelectPlan.setEnabled(true);
                    btnCamera.setEnabled(true);

                    fldPlanName.setEnabled(false);
                    fldBuilding.setEnabled(false);
                } else {
                    singleFile = plan.getPlanFile();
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

            // Selects the combo entry whose id matches the plan's linked building; if none
            // matches, the "-" placeholder stays selected.
            CmsElementSummary building = this.plan.getRelationAttribute("building").getFirstElement();
            if (building != null) {
                for (CmsElementSummary ele: buildings) {
                    if (ele.getId() == building.getId()) {
                        fldBuilding.setSelectedItem(ele);
                    }
                }
            }

            // A preselected file is applied only if it is an existing regular file, with dialog
            // fields updated.
            if (f != null && f.isFile()) {
                setFile(f, true);
            }
        }

        // Drop handler restricted to the plan extensions; the single-file callback does nothing,
        // and the list callback forwards all dropped files to planFilesSelected.
        ThemisDropTargetListener dndListener = new ThemisDropTargetListener(true, false,
                CmsPlan.VALID_EXTENSIONS.toArray(new String[0])) {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
            }

            @Override
            public boolean dropFileAction(List<File> files, DropTargetDropEvent event) {
                planFilesSelected(files);
                return true;
            }
        };
        // Both the file name and the plan name field accept drops.
        new DropTarget(fldFileName, dndListener);
        new DropTarget(fldPlanName, dndListener);
    }

    /**
     * Fügt die möglichen Papiergrössen dem entsprechendem Feld hinzu
     */
    private void populatePaperSize() {
        // Items are cleared first so the list holds each size once; the order shown is PDF, A4 to
        // A0, then Custom.
        fldPapersize.removeAllItems();
        @SuppressWarnings("unchecked")
        DefaultComboBoxModel<CmsPlan.Papersize> m = ((DefaultComboBoxModel<CmsPlan.Papersize>) fldPapersize.getModel());
        m.addElement(CmsPlan.Papersize.PDF);
        m.addElement(CmsPlan.Papersize.A4);
        m.addElement(CmsPlan.Papersize.A3);
        m.addElement(CmsPlan.Papersize.A2);
        m.addElement(CmsPlan.Papersize.A1);
        m.addElement(CmsPlan.Papersize.A0);
        m.addElement(CmsPlan.Papersize.Custom);
    }




    public void showAssistant() {
        return;
    }

    /**
     * Prüft, ob es sich bei dem mitgegebenen File um einen Planfile handelt
     *
     * @param f
     * @return (return)
     */
    private boolean isValidPlanfile(File f) {
        // Compares the lowercased extension with CmsPlan.VALID_EXTENSIONS, so "PLAN.JPG" is
        // treated the same as "plan.jpg".
        String fileext = Util.getFileExtension(f).toLowerCase();
        return (CmsPlan.VALID_EXTENSIONS.contains(fileext));
    }

    /**
     * Setzt das mitgegebene File als neues PlanFile.
     *
     * @param f
     * @param updateDialog Gibt an, ob die Dialogfelder aktualisiert werden sollen
     */
    private void setFile(File f, boolean updateDialog) {
        // Measures the file and fills the paper fields from it. Any exception is swallowed, so a
        // failed read leaves the fields as they were.
        try {
            if (f != null) {
                if (f.isFile()) {

                    // PDF branch: the page count decides between a measured single page and a page
                    // range to be chosen later.
                    if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(f.getAbsolutePath()))) {
                        PDDocument doc = PDDocument.load(f);
                        int pageCount = doc.getNumberOfPages();

                        // A new version may only come from one page, so a multi-page PDF is
                        // refused here and nothing is changed.
                        if (pageCount > 1 && newVersion) {
                            doc.close();
                            Dialogs.getInstance().showErrorDialog("error.plan.only-single-for-new-version");
                            return;
                        }

                        // Restores the last chosen paper size; if the selection changes,
                        // fldPapersizeItemStateChanged runs and may overwrite the size fields
                        // before the page values below are written.
                        fldPapersize.setSelectedItem(selectedPaperSize);

                        // Single page: the page's own size in mm fills width and height, e.g. 297
                        // × 210 gives an imageRatio of about 1.414.
                        if (pageCount == 1) {
                            lblPages.setEnabled(false);
                            fldPages.setEnabled(false);
                            fldPages.setText("");

                            PDPage page = (PDPage) doc.getPage(0);

                            Dimension pageSize = getPageSize(page);

                            fldPaperWidth.setText(Integer.toString(pageSize.getWidth()));
                            fldPaperHeight.setText(Integer.toString(pageSize.getHeight()));
                            imageRatio = (float) pageSize.getWidth() / pageSize.getHeight();
                        } else {
                            lblPages.setEnabled(true);
                            fldPages.setEnabled(true);
                            fldPages.setText("1-" + pageCount);
                            fldPaperWidth.setText("");
                            fldPaperHeight.setText("");
                            imageRatio = -1;
                        }

                        doc.close();
                    } else {

                        // Image branch: the ratio comes from the pixel size, and the paper
                        // defaults to A3 width with a height that keeps the ratio, e.g. width 297
                        // and a 3000×2000 image give height 198.
                        lblPages.setEnabled(false);
                        fldPages.setEnabled(false);
                        fldPages.setText("");

                        ImageInfo ii = new ImageInfo(f);
                        imageRatio = (float) ii.getWidth() / ii.getHeight();
                        int w = CmsPlan.Papersize.A3.getWidth();
                        fldPapersize.setSelectedItem(CmsPlan.Papersize.A3);
                        fldPaperWidth.setText(Integer.toString(w));
                        fldPaperHeight.setText(Integer.toString((int) (w / imageRatio)));
                    }

                    // Becomes the file that savePlan uses when no multi-file selection is active.
                    singleFile = f;

                    if (updateDialog) {
                        fldFileName.setText(f.getName());
                        // The plan name is filled from the file name only when the field is empty,
                        // with slashes and backslashes replaced by dashes.
                        if ("".equals(fldPlanName.getText())) {
                            fldPlanName.setText(Util.getFileNameWithoutExtension(f).replace("/", "-").replace("\\", "-"));
                        }
                    }

                    // Snapshot taken after the file is accepted; convertPdf uses it to create the
                    // plans for later PDF pages.
                    planCopy = (CmsPlan) plan.copy();
                } else {
                    Dialogs.getInstance().showWarningDialog(java.util.ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.onlyJPGandPDF.text"));
                }
            }

            // Files from the camera folder must not change the remembered import folder. For other
            // files, the parent folder becomes the start folder of the next file dialog.
            if (fromCamera) {
                fromCamera = false;
            } else {
                app.getSettings().getFolderPlanImport().setValue(f.getParentFile());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Liefert die Seitengrösse aus dem PlanFile
     *
     * @param page
     * @return (return)
     */
    private Dimension getPageSize(PDPage page) {
        // The trim box is preferred, then the crop box, then the media box, so the measured size
        // is the smallest box PDFBox reports for the page.
        PDRectangle mediabox = page.getMediaBox();
        PDRectangle cropbox = page.getCropBox();
        PDRectangle trimbox = page.getTrimBox();
        PDRectangle box = trimbox;

        if (box == null) {
            box = cropbox;
        }

        if (box == null) {
            box = mediabox;
        }

        // Converts PDF box units to millimetres, e.g. 842 × 595 units give 297 × 210 mm.
        int pageSizeWidthMM = Math.round(25.4f * box.getWidth() / 72.027f);
        int pageSizeHeightMM = Math.round(25.4f * box.getHeight() / 72.027f);

        // For a page rotated by 90 or 270 degrees, width and height are swapped so the size
        // matches the page as displayed.
        if (page.getRotation() == 90 || page.getRotation() == 270) {
            pageSizeWidthMM = Math.round(25.4f * box.getHeight() / 72.027f);
            pageSizeHeightMM = Math.round(25.4f * box.getWidth() / 72.027f);
        }

        return new Dimension(pageSizeWidthMM, pageSizeHeightMM);
    }

    /**
     * Wird aufgerufen, sobald Files per DnD-Element oder Button ausgewählt
     * wurden
     *
     * @param files Die ausgewählten Files
     */
    private void planFilesSelected(List<File> files) {
        // A null or empty list changes nothing.
        if (files != null) {
            int numFiles = files.size();

            // One file replaces any earlier multi-file selection, re-enables the name field and
            // clears the count text it showed.
            if (numFiles == 1) {
                File f = files.get(0);
                if (!multipleFiles.isEmpty()) {
                    multipleFiles.clear();
                    fldPlanName.setEnabled(true);
                    fldPlanName.setText("");
                }
                setFile(f, true);
            } else if (numFiles > 1) {
                // New versions take exactly one file, so a multi-file selection is refused.
                if (newVersion) {
                    Dialogs.getInstance().showErrorDialog("error.plan.only-single-for-new-version");
                    return;
                }

                // With several files, each plan takes its name from its file name, so the name
                // field is locked and shows only the number of files selected.
                fldPlanName.setEnabled(false);
                fldPlanName.setText(MessageFormat.format(project.getResourceText("plan.multiple-files.selected"), numFiles));

                multipleFiles.clear();
                multipleFiles.addAll(files);
            }
        }
    }

    /**
     * Liefert die Anzahl der zuletzt gespeicherten Pläne
     *
     * @return (return)
     */
    public int getPlanCount() {
        return countPlan;
    }

    /**
     * Speichert das neue Planelement
     *
     * @return (return) Anzahl der gespeicherten Plans
     * @throws IOException
     */
    public int savePlan() throws IOException {
        // Local count returned to the caller: the number of selected files, or 1 for the
        // single-file path. The caller stores it in the countPlan field.
        int countPlan = multipleFiles.size();
        if (countPlan == 0) {
            countPlan = 1;
        }

        // Refused before any work is done; a return of 0 keeps the dialog open in the save button
        // handler.
        if (newVersion && countPlan > 1) {
            Dialogs.getInstance().showErrorDialog("error.plan.only-single-file-for-new-version");
            return 0;
        }

        // Building id of the first plan, read before the import so that plans created for further
        // files are put in the same building.
        long idBuilding = plan.getRelationAttribute("building").getFirstElementId();

        // import runner
        ProgressRunnable<String> runner = new ProgressRunnable<String>() {
            @Override
            public String run(ProgressHandle ph) {

                // Three progress steps per file match the read, convert and save stages that
                // convertPdf reports at 3*counter, +1 and +2.
                int importTotalCount = multipleFiles.size();
                int importCounter = 0;

                ph.switchToDeterminate(importTotalCount > 0 ? 3 * importTotalCount : 3);

                if (multipleFiles.size() > 0) {
                    int failedCount = 0;
                    String failedPlans = "";

                    for (File f : multipleFiles) {
                        if (isValidPlanfile(f)) {
                            // Stops the whole import when the license level is exactly NONE, or is
                            // below FULL and the project already has 15 or more plans.
                            if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE) ||
                                ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL) && project.getPlans().size() >= 15) {
                                // license limit reached: no more plans will be loaded
                                break;
                            }

                            // The first file fills the existing plan; each later file gets a new
                            // plan, and setFile recomputes ratio, size fields and planCopy for it
                            // without touching the dialog fields.
                            if (importCounter > 0) {
                                // create new plan in the same building
                                CmsPlan newPlan = project.createPlan(idBuilding);
                                // check for errors
                                if (newPlan == null) {
                                    break;
                                }
                                plan = newPlan;

                                setFile(f, false);
                            }

                            // handle files
                            try {
                                // Each file's title is its file name without extension. A failure
                                // is recorded, and the loop goes on with the next file.
                                if (plan != null) {
                                    saveSinglePlanfile(
                                            f,
                                            Util.getFileNameWithoutExtension(f),
                                            importCounter,
                                            importTotalCount,
                                            ph
                                    );
                                }
                            } catch (Exception ex) {
                                // Failed names are joined with ", ", e.g. "a.pdf, b.jpg"; the
                                // message key is chosen by whether one file or several failed.
                                if (!failedPlans.isEmpty()) {
                                    failedPlans += ", ";
                                }
                                failedPlans += f.getName();

                                failedCount++;
                            }
                        }

                        importCounter++;
                    }

                    if (!failedPlans.isEmpty()) {
                        if (failedCount == 1) {
                            Dialogs.getInstance().showErrorDialog(MessageFormat.format(
                                    project.getResourceText("error.plan.loading"),
                                    failedPlans
                            ));
                        } else {
                            Dialogs.getInstance().showErrorDialog(MessageFormat.format(
                                    project.getResourceText("error.plans.loading"),
                                    failedPlans
                            ));
                        }
                    }
                } else {
                    // Single-file path: the title comes from the name field. The error message
                    // names singleFile, or the plan's stored file when no new file was chosen.
                    try {
                        saveSinglePlanfile(singleFile, fldPlanName.getText(), 0, 1, ph);
                    } catch (Exception ex) {
                        Dialogs.getInstance().showErrorDialog(MessageFormat.format(
                                project.getResourceText("error.plan.loading"),
                                (singleFile != null ? singleFile : plan.getPlanFile()).getName()
                        ));
                    }

                    // signal finish
                    ph.finish();
                }

                return null;
            }
        };

        // The title used for several files is the same text that saveSinglePlanfile shows as the
        // per-file progress prefix.
        String progressTitle = project.getResourceText("plan.load.title");
        if (multipleFiles.size() > 1) {
            progressTitle = project.getResourceText("plan.load-multiple.title");
        }
        // Runs the import with a progress dialog; the broadcasts below use whichever plan the
        // import left in the field.
        BaseProgressUtils.showProgressDialogAndRun(runner, progressTitle, true);

        // broadcast action
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.setId(plan.getId()).from(this, "plan saved after edit"));
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SELECTED.setId(plan.getId()).from(this, "plan selected after edit"));

        // Returns the planned count, not the number of plans actually saved, so skipped or failed
        // files are still counted.
        return countPlan;
    }

    /**
     * Save a single file planfile
     *
     * @param planFile
     * @param title
     * @param counter
     * @param totalCount
     * @param ph
     * @throws IOException
     */
    public void saveSinglePlanfile(File planFile, String title, int counter, int totalCount, ProgressHandle ph) throws IOException {
            // The title is written before the check below, so an empty title is caught through
            // plan.getTitle().
            plan.setAttributeValue("title", title);

            // Needs a non-empty title and either a new file or one already stored on the plan;
            // otherwise an info dialog is shown and nothing is saved.
            if ("".equals(plan.getTitle()) ||
                planFile == null && plan.getPlanFile() == null) {

                Dialogs.getInstance().showInfoDialog(java.util.ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.defineTitleAndFile.text"));
                return;
            }

            // Only multi-file imports show a counter, e.g. counter 1 of 5 shows "[2 / 5]".
            if (totalCount > 1) {
                ph.progress(project.getResourceText("plan.load-multiple.title")
                            + " [" + (counter + 1) + " / " + totalCount + "]");
            }

            // A new file is processed only for new plans or new versions; an existing plan being
            // edited just has its name and building saved.
            if (newVersion || plan.isNew()) {
                if (planFile.getName().toLowerCase().endsWith(".pdf")) {
                    convertPdf(planFile, counter, ph);
                } else {
                    BufferedImage image = ImageIO.read(planFile);
                    imageHeight = image.getHeight();
                    imageWidth = image.getWidth();

                    // A width that cannot be parsed gives -1, which keeps the image at its own
                    // pixel width.
                    int targetWidthMM = Util.parseInt(fldPaperWidth.getText(), -1);
                    int targetWidthPx = imageWidth;

                    // Target pixels at 300 dpi, e.g. 297 mm gives 300*297/25.4 = 3507 pixels after
                    // truncation.
                    if (targetWidthMM > 0) {
                        // calculate image width by knowing target width size (mm)
                        targetWidthPx = (int) (300 * targetWidthMM / 25.4f);
                    }

                    // store a resized copy of the image as temporary file
                    if (imageWidthChanged) {
                        // The resized copy goes to the project temp folder under the original file
                        // name, written as JPEG; an existing copy is deleted first.
                        File copyPlanFile = new File(project.getTempfileLocation(), planFile.getName());

                        if (copyPlanFile.isFile()) {
                            project.getFileAccess().delete(copyPlanFile);
                        }
                        ImageIO.write(Util.resizeImage(image, targetWidthPx), "jpg", copyPlanFile);

                        plan.addPlanFile(copyPlanFile, null, null, new java.util.Date());
                    } else {
                        plan.addPlanFile(planFile, null, null, new java.util.Date());
                    }

                    // store plan
                    processPlanSave();
                }
            } else {
                // store plan
                processPlanSave();
            }
    }

    /**
     * Konvertiert die im PDF enthaltenen Seiten in Bilder und fügt diese dem
     * Planelement hinzu
     *
     * @param counter
     * @param planFile
     * @param ph Progressbar
     * @return (return)
     */
    public String convertPdf(File planFile, int counter, ProgressHandle ph) {
        // Without a plan nothing is converted. Every return path of this method yields an empty
        // string.
        if (plan == null) {
            return "";

        }
        // Plan cap: only the APP license level is limited to 15; other levels use 99999.
        int maxCount = 99999;

        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
            maxCount = 15;
        }

        int currentCount = project.getPlans().size();
        BufferedImage image;

        String plantitle = plan.getAttributeValue("title");

        try {
            boolean isPagenumbersSet = true;
            String pagenumbers = fldPages.getText().trim();

            // An empty page field means page 1, and is remembered so that a multi-page PDF can
            // trigger the question below.
            if ("".equals(pagenumbers)) {
                pagenumbers = "1";
                isPagenumbersSet = false;
            }

            NumberRange pages = new NumberRange(pagenumbers);

            // New versions accept only a single page, e.g. "3" but not "2-4".
            if (newVersion && !pages.isSingle()) {
                app.getDialog().showWarningDialog("error.plan.only-single-for-new-version");
                return "";
            }

            ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.readPDF.text"), 3 * counter);
            PDDocument doc = PDDocument.load(planFile);
            PDFRenderer pdfRenderer = new PDFRenderer(doc);

            int pageCount = doc.getNumberOfPages();

            // When the user left the page field empty on a multi-page PDF, a confirm dialog
            // decides between all pages and page 1 only.
            if (!newVersion && pageCount > 1 && "".equals(fldPages.getText())) {
                boolean convertAll = app.getDialog().showConfirmDialog("plan.load-pdf-multiple-pages.msg", "plan.load-pdf-multiple-pages.title");
                pagenumbers = convertAll ? "1-" + pageCount : "1";
                pages = new NumberRange(pagenumbers);
            }

            ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.convert.text"), 3 * counter + 1);

            // Walks every page but handles only those in the range. Each handled page becomes its
            // own plan, and the cap is checked before each one.
            for (int ii = 0; ii < pageCount; ii++) {
                if (pages.containsNumber(ii + 1)) {

                    if (currentCount >= maxCount) {
                        app.getDialog().showWarningDialog("license.too-many-plans");
                        break;
                    }

                    // Any page index above zero gets a fresh copy of planCopy, so those pages do
                    // not overwrite the plan already saved.
                    if (ii > 0) { // a plan object for each page needs to be created
                        plan = (CmsPlan) planCopy.copy();
                    }

                    PDPage page = (PDPage) doc.getPage(ii);

                    Dimension pageSize = getPageSize(page);

                    float dpi = 300f;
                    int targetWidth = pageSize.getWidth();

                    // Target paper width in mm: Custom takes the typed width (page width if empty
                    // or 0), PDF keeps the page's own width, and fixed sizes use the paper's long
                    // side for landscape pages and its short side otherwise.
                    CmsPlan.Papersize paper = (CmsPlan.Papersize) fldPapersize.getSelectedItem();

                    switch (paper) {
                        case Custom:
                            targetWidth = Util.parseInt(fldPaperWidth.getText(), pageSize.getWidth());
                            if (targetWidth == 0) {
                                targetWidth = pageSize.getWidth();
                            }
                            break;
                        case PDF:
                            break;
                        default:
                            targetWidth = CmsPlan.Papersize.isLandscape(pageSize.getWidth(), pageSize.getHeight())
                                        ? ((CmsPlan.Papersize) fldPapersize.getSelectedItem()).getHeight()
                                        : ((CmsPlan.Papersize) fldPapersize.getSelectedItem()).getWidth();
                    }

                    // Scales 300 dpi by the target and page widths, e.g. a 210 mm page with target
                    // 420 mm renders at 600 dpi; PDF mode stays at 300.
                    dpi *= targetWidth;
                    dpi /= pageSize.getWidth();

                    image = pdfRenderer.renderImageWithDPI(ii, dpi, ImageType.RGB);

                    // Files are named after the source plus the 1-based page number, e.g.
                    // "plan_2.jpg" and "plan_2.pdf", in the project temp folder.
                    String pagenumber = "_" + Integer.toString(ii + 1);
                    File outputfile = new File(project.getTempfileLocation(), Util.getFileNameWithoutExtension(planFile) + pagenumber + ".jpg");

                    // Creates the temp folder if it is missing, so ImageIO.write can create the
                    // file.
                    outputfile.getParentFile().mkdirs();

                    if (ii == 0) {
                        ph.progress(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.save1.text"), 3 * counter + 2);
                    }

                    ImageIO.write(image, "jpg", outputfile);
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();

// write PDF file
                    PDDocument doc2 = new PDDocument();
                    doc2.addPage(page);
                    String fn = Util.getFileNameWithoutExtension(planFile) + "_" + (ii + 1) + ".pdf";
                    File filePdf = new File(project.getTempfileLocation(), fn);
                    doc2.save(filePdf);
                    doc2.close();

                    plan.addPlanFile(outputfile, filePdf, null, new java.util.Date());

                    // For a range of several pages, each title gets " Seite n", e.g. "Keller Seite
                    // 3".
                    if (pages.isSingle()) {
                        plan.setAttributeValue("title", plantitle);
                    } else {
                        plan.setAttributeValue("title", plantitle + " Seite " + (ii + 1));
                    }

                    // store plan
                    processPlanSave();

                    // Counts toward the license cap for the next page.
                    currentCount++;
                }
            }

            doc.close();
        } catch (IOException e) {
            Dialogs.getInstance().showErrorDialog(MessageFormat.format(
                    project.getResourceText("error.plan.loading"),
                    planFile.getName()
            ));
        } catch (OutOfMemoryError e) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("plan.load.memory-error"));
        }

        return "";
    }

    /**
     * Speichert das neue Planelement ab
     */
    private void processPlanSave() {
        // Only in new-version mode are the image dimensions copied onto the plan's current file
        // element.
        if (newVersion) {
            plan.getCurrentPlanfileElement().getIntegerAttribute("imagewidth").setValue(imageWidth);
            plan.getCurrentPlanfileElement().getIntegerAttribute("imageheight").setValue(imageHeight);
        }

        CmsElementSummary sel = (CmsElementSummary) fldBuilding.getSelectedItem();
        // Links the selected building when its id is above zero; the "-" placeholder (id -1)
        // clears the link.
        if (sel.getId() > 0) {
            plan.getRelationAttribute("building").set(sel);
        } else {
            plan.getRelationAttribute("building").clear();
        }

        plan.save();
    }

    /**
     * Liefert den aktuellen Planstitel zurück
     *
     * @return (return)
     */
    public String getTitle() {
        return plan.getTitle();
    }

    public String[] getSaveCancelBtn() {
        return new String[]{
            ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.save.text"),
            ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.cancel.text")
        };
    }



    /**
     * Liefert den Planpanel-Titel zurück und schneidet diesen entsprechend ab
     *
     * @return (return)
     */
    public String getPlanPanelTitle() {
        String title = plan.getTitle();

        // Titles longer than 40 characters are cut, e.g. a 45-character title becomes its first 40
        // characters plus " (...)".
        if (title.length() > 40) {
            title = title.substring(0, 40) + " (...)";
        }

        return title;
    }

    /**
     * Erzeugt den Folderobserver für den Bildordner
     */
    private void initialiseFolderObserver() {
        // Builds a watcher for the configured image folder; whether it runs depends on the start
        // and stop methods below.
        String uploadAttributeString = "image";

        File folder = app.getSettings().getFolderImageObserver().getValue(true);

        // Without a configured folder, a warning is shown and no observer exists, so start and
        // stop do nothing.
        if (folder == null) {
            Dialogs.getInstance().showWarningDialog(bundle.getString("LocationObservationDialog.uploadFolderNotExistingNotif.text"));
            return;
        }

        // The observer is created only when the plan's image attribute passes this type check.
        if (plan.getAttribute(uploadAttributeString).isOfType(15)
                || plan.getAttribute(uploadAttributeString).isOfType(16)) {
            observer = new FolderObserver(project.getLogger(), folder);
            // For each new name ending in ".jpg", the file is applied through setFile with
            // fromCamera set, so the import folder setting is left unchanged.
            observer.registerListener((fo, filenames) -> {
                for (String filename: filenames) {
                    if (filename.toLowerCase().endsWith(".jpg")) {
                        File f = new File(folder, filename);

                        if (f.isFile()) {
                            fromCamera = true;
                            setFile(f, true);
                        } else {
                            Dialogs.getInstance().showWarningDialog(java.util.ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PlanPanel.onlyFiles.text"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Startet den Folderobserver
     */
    public void startFolderObserver() {
        // Guarded because initialiseFolderObserver may leave the observer null.
        if (observer != null) {
            observer.start();
        }
    }

    /**
     * Stoppt den Folderobserver
     */
    public void stopFolderObserver() {
        // Unregisters the listener before stopping, so no file event reaches the panel during
        // shutdown.
        if (observer != null) {
            observer.unregisterListener();
            observer.stopRunning();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblPlanFile = new javax.swing.JLabel();
        fldFileName = new javax.swing.JTextField();
        btnSelectPlan = new javax.swing.JButton();
        btnCamera = new javax.swing.JButton();
        lblPages = new javax.swing.JLabel();
        fldPages = new javax.swing.JTextField();
        lblPlanName = new javax.swing.JLabel();
        fldPlanName = new javax.swing.JTextField();
        lblImageSize = new javax.swing.JLabel();
        fldPapersize = new javax.swing.JComboBox<CmsPlan.Papersize>();
        jLabel6 = new javax.swing.JLabel();
        fldPaperWidth = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        fldPaperHeight = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        lblWarning = new javax.swing.JLabel();
        lblImageSize1 = new javax.swing.JLabel();
        fldBuilding = new javax.swing.JComboBox<CmsElementSummary>();
        jPanel1 = new javax.swing.JPanel();
        btnSaveAndClsoe = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Layout is a single GridBagLayout where REMAINDER ends a row; labels sit in the first
        // column.
        setPreferredSize(new java.awt.Dimension(600, 150));
        setLayout(new java.awt.GridBagLayout());

        lblPlanFile.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPlanFile, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPlanFile.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblPlanFile, gridBagConstraints);

        // Read-only: the file name changes only through file selection, a drop or the observer.
        fldFileName.setEditable(false);
        fldFileName.setFont(THEMIS.fontTextfield);
        fldFileName.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldFileName.text")); // NOI18N
        fldFileName.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFileName.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFileName, gridBagConstraints);

        btnSelectPlan.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectPlan, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSelectPlan.text")); // NOI18N
        btnSelectPlan.setActionCommand(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSelectPlan.actionCommand")); // NOI18N
        btnSelectPlan.setMaximumSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.setMinimumSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.setPreferredSize(new java.awt.Dimension(100, 30));
        btnSelectPlan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectPlan, gridBagConstraints);

        btnCamera.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/showPictures_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCamera, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCamera.text")); // NOI18N
        btnCamera.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCamera.setMinimumSize(new java.awt.Dimension(35, 35));
        btnCamera.setPreferredSize(new java.awt.Dimension(35, 35));
        btnCamera.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCameraActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnCamera, gridBagConstraints);

        lblPages.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPages, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPages.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblPages, gridBagConstraints);

        fldPages.setFont(THEMIS.fontTextfield);
        fldPages.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPages.text")); // NOI18N
        fldPages.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPages.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldPages, gridBagConstraints);

        lblPlanName.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPlanName, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblPlanName.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblPlanName, gridBagConstraints);

        fldPlanName.setFont(THEMIS.fontTextfield);
        fldPlanName.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPlanName.text")); // NOI18N
        fldPlanName.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPlanName.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldPlanName, gridBagConstraints);

        lblImageSize.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblImageSize, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblImageSize.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblImageSize, gridBagConstraints);

        fldPapersize.setFont(THEMIS.fontList);
        fldPapersize.setModel(new javax.swing.DefaultComboBoxModel<CmsPlan.Papersize>());
        fldPapersize.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPapersize.setPreferredSize(new java.awt.Dimension(100, 30));
        fldPapersize.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldPapersizeItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldPapersize, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 5, 0);
        add(jLabel6, gridBagConstraints);

        fldPaperWidth.setFont(THEMIS.fontTextfield);
        fldPaperWidth.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPaperWidth.text")); // NOI18N
        fldPaperWidth.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPaperWidth.setPreferredSize(new java.awt.Dimension(100, 30));
        fldPaperWidth.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldPaperWidthKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldPaperWidth, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
        add(jLabel7, gridBagConstraints);

        // Read-only because the height is always derived from the width and the image ratio.
        fldPaperHeight.setEditable(false);
        fldPaperHeight.setFont(THEMIS.fontTextfield);
        fldPaperHeight.setText(org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.fldPaperHeight.text")); // NOI18N
        fldPaperHeight.setMinimumSize(new java.awt.Dimension(100, 30));
        fldPaperHeight.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldPaperHeight, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        lblWarning.setFont(THEMIS.fontLabelBold);
        lblWarning.setForeground(java.awt.Color.red);
        org.openide.awt.Mnemonics.setLocalizedText(lblWarning, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblWarning.text")); // NOI18N
        lblWarning.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblWarningMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblWarning, gridBagConstraints);

        lblImageSize1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblImageSize1, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.lblImageSize1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblImageSize1, gridBagConstraints);

        fldBuilding.setFont(THEMIS.fontList);
        fldBuilding.setModel(new javax.swing.DefaultComboBoxModel<CmsElementSummary>());
        fldBuilding.setMinimumSize(new java.awt.Dimension(100, 30));
        fldBuilding.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldBuilding, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnSaveAndClsoe.setFont(THEMIS.fontButton);
        btnSaveAndClsoe.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveAndClsoe, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnSaveAndClsoe.text")); // NOI18N
        btnSaveAndClsoe.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSaveAndClsoe.setPreferredSize(new java.awt.Dimension(190, 35));
        btnSaveAndClsoe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveAndClsoeActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(btnSaveAndClsoe, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(PlanPanel.class, "PlanPanel.btnCancel.text")); // NOI18N
        btnCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCancel.setPreferredSize(new java.awt.Dimension(190, 35));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel1.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Öffnet einen Filechooser um ein neuer Plan auszuwählen
     *
     * @param evt
     */
    private void btnSelectPlanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectPlanActionPerformed
        // Opens the file dialog in the last import folder, filtered to the plan extensions; a null
        // result leaves the current selection unchanged.
        List<File> files = new ThemisFileDialog(
                bundle.getString("PlanPanel.loadPlan.text"),
                ThemisFileDialog.DIALOGTYPE.OPEN,
                app.getSettings().getFolderPlanImport().getValue(true),
                null,
                new FileNameExtensionFilter(
                        bundle.getString("PlanPanel.mapFileChooser.text"),
                        CmsPlan.VALID_EXTENSIONS.toArray(new String[0])
                ),
                null,
                true
        ).getSelectedFiles();

        if (files != null) {
            planFilesSelected(files);
        }
    }//GEN-LAST:event_btnSelectPlanActionPerformed

    /**
     * Ruft die Speicherfunktion auf und schliesst dann den Dialog
     *
     * @param evt
     */
    private void btnSaveAndClsoeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveAndClsoeActionPerformed
        // An IOException is only logged, and countPlan then keeps its previous value for the check
        // below.
        try {
            countPlan = savePlan();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }

        // Only after at least one plan was saved are existing plan snippets deleted in a
        // background task and the dialog closed; a result of 0 leaves the dialog open.
        if (countPlan > 0) {
            ThemisTaskWithDialog.createTask("Bestehende Planausschnitte zurücksetzen",
                (ph) -> Util.deleteContent(ThemisApplication.getInstance().getProject().getPlansnippetLocation())
                );

            closeDialog(evt);
        }
    }//GEN-LAST:event_btnSaveAndClsoeActionPerformed

    /**
     * Schliesst den Dialog
     *
     * @param evt
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        closeDialog(evt);
    }//GEN-LAST:event_btnCancelActionPerformed

    /**
     * Aktualisiert Breite und Höhe gemäss der gewählten Papiergrösse
     *
     * @param evt
     */
    private void fldPapersizeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldPapersizeItemStateChanged
        // Reacts only to the selection event (ItemEvent.SELECTED is 1), not to the matching
        // deselection event.
        if (evt.getStateChange() == 1) {

            selectedPaperSize = (CmsPlan.Papersize) fldPapersize.getSelectedItem();
            int w = selectedPaperSize.getWidth();
            int h = selectedPaperSize.getHeight();

            // Landscape images swap the paper's width and height, e.g. a 4000×3000 image (ratio
            // 1.33) gets the long side as width.
            if (imageRatio > 1) {
                w = h;
                h = selectedPaperSize.getWidth();
            }

            fldPaperWidth.setText(Integer.toString(w));
            fldPaperHeight.setText(Integer.toString(h));

            // PDF clears the size fields and then falls through into the fixed-size case; fixed
            // sizes lock the width and, when a ratio is known, derive the height from it.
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
                        h = (int) (w / imageRatio);
                        fldPaperHeight.setText(Integer.toString(h));
                    }
                    imageWidthChanged = true;
                    break;
                // Custom starts from A3 in landscape, using A3 height as width, and unlocks the
                // width field for typing.
                case Custom:
                    w = CmsPlan.Papersize.A3.getHeight();
                    fldPaperWidth.setText(Integer.toString(w));
                    h = CmsPlan.Papersize.A3.getWidth();
                    if (imageRatio > 0) {
                        h = (int) (w / imageRatio);
                    }
                    fldPaperHeight.setText(Integer.toString(h));
                    fldPaperWidth.setEnabled(true);
                    break;
            }

            // pixels at 300 dpi
            lblWarning.setVisible(300 / 25.4 * Math.max(w, h) > 12000);
        }
    }//GEN-LAST:event_fldPapersizeItemStateChanged

    /**
     * Berechnet die Höhe aus der eingegebenen Breite
     *
     * @param evt
     */
    private void fldPaperWidthKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldPaperWidthKeyReleased
        // Only Custom lets the user type a width; the height then follows from the ratio.
        if (CmsPlan.Papersize.Custom == fldPapersize.getSelectedItem()) {
            int w = Util.parseInt(fldPaperWidth.getText(), 0);
            int h = 0;
            float ratio = imageRatio;

            // Without a usable image ratio, the A4 height-to-width ratio is used instead.
            if (ratio <= 0) {
                ratio = (float) CmsPlan.Papersize.A4.getHeight() / CmsPlan.Papersize.A4.getWidth();
            }
            // Zero or unparsable input leaves the height unchanged and does not mark the width as
            // changed.
            if (w > 0) {
                h = (int) (w / ratio);
                fldPaperHeight.setText(Integer.toString(h));
                imageWidthChanged = true;
            }

            lblWarning.setVisible(300 / 25.4 * Math.max(w, h) > 12000);
        }
    }//GEN-LAST:event_fldPaperWidthKeyReleased

    /**
     * Öffnet den Kameradialog, nachdem der Button gedrückt wurde
     *
     * @param evt
     */
    private void btnCameraActionPerformed(ActionEvent evt) {
        // Opens the camera panel in its own dialog. The panel is disposed when the dialog closes,
        // which releases the camera.
        JavaFxSwingDialog dlg = new JavaFxSwingDialog("Bild aufnehmen", 800, 500);           // create dialog
        WebcamFxPanel2 panel = new WebcamFxPanel2(dlg, false).populate();    // create panel

        dlg.setContent(panel);                                          // show panel in dialog
        dlg.addCloseAction((ph) -> { panel.dispose(); });               // action handler to release resources "on time"

        dlg.show();                                                     // show dialog
    }

    private void lblWarningMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblWarningMouseClicked
        Dialogs.getInstance().showInfoDialog("warning.big-plan");
    }//GEN-LAST:event_lblWarningMouseClicked

    /**
     * Prepare and show dialog.
     */
    public void showDialog() {
        // The action log entry depends on the mode; a logging failure is printed and the dialog is
        // still shown.
        try {
            // notify log
            if (newVersion) {
                ThemisApplication.getInstance().getProject().createActionLog("plan_newversion", plan.getId(), "");
            } else {
                ThemisApplication.getInstance().getProject().createActionLog("plan_edit", plan.getId(), "");
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

        // show dialog
        startFolderObserver();   // start observer when dialog is opened

        JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog.planpanel2.title"), this, true, true);
        THEMIS.setAssistantMoveListener(dlg);
        // Restores the size and location saved under DIALOG_CODE, passing 700 × 300 as the default
        // size.
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }

    /**
     * Close dialog.
     *
     * @param ae
     */
    private void closeDialog(java.awt.event.ActionEvent ae) {
        // Stops the observer first, so no camera file reaches the panel after the dialog is gone.
        stopFolderObserver();

        // The panel's root pane is assumed to belong to the JDialog built in showDialog; its size
        // is saved before it is disposed.
        JDialog parent = (JDialog) getRootPane().getParent();

        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);

        parent.dispose();
    }

// Listener für das Droppen von Files
    class PlanDnDListener implements DropTargetListener {
        @Override
        public void drop(DropTargetDropEvent event) {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            Transferable transferable = event.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();

            for (DataFlavor flavor: flavors) {
                try {
                    if (flavor.isFlavorJavaFileListType()) {
                        // Failures while reading a flavor are ignored, and the loop goes on with
                        // the next flavor.
                        List<File> files = (List<File>) transferable.getTransferData(flavor);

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

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCamera;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnSaveAndClsoe;
    private javax.swing.JButton btnSelectPlan;
    private javax.swing.JComboBox<CmsElementSummary> fldBuilding;
    private javax.swing.JTextField fldFileName;
    private javax.swing.JTextField fldPages;
    private javax.swing.JTextField fldPaperHeight;
    private javax.swing.JTextField fldPaperWidth;
    private javax.swing.JComboBox<CmsPlan.Papersize> fldPapersize;
    private javax.swing.JTextField fldPlanName;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblImageSize;
    private javax.swing.JLabel lblImageSize1;
    private javax.swing.JLabel lblPages;
    private javax.swing.JLabel lblPlanFile;
    private javax.swing.JLabel lblPlanName;
    private javax.swing.JLabel lblWarning;
    // End of variables declaration//GEN-END:variables
}
