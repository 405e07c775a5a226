/*
 * Static helpers shared by the Swing desktop client: common fonts, colours, icons and table column
 * specs, file filters, and dialog sizes persisted in the application configuration as
 * "width,height" strings. Images can be re-encoded with a compression quality, drawn over with
 * geometries, or turned into PDF images. addAttributeToPanel builds one editor component per
 * attribute, and applyAttribute later writes those components back into the element, keyed by
 * attribute code. Other helpers find project folders on disk, export a project to a zip file,
 * write unsent e-mail drafts as .eml files for the desktop mail client, and rewrite the launcher's
 * memory and Java settings. Shared state lives in static fields: the application singleton, lazily
 * cached icons and the public frame used as dialog owner.
 */
package at.grid.themis.application;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.project.ProjectHelper;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.tools.webdavutils.NextcloudWebdav;
import at.grid.util.ImageHelper;
import at.grid.util.Util;

import com.lowagie.text.Image;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.jdesktop.swingx.JXDatePicker;

public class THEMISeditor {

    /**
     * Application singleton captured when the class loads; most helpers below read configuration,
     * dialogs and the project through it.
     */
    private static ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Private and never assigned in this class, so setLocationRelativeTo(mainWindow) centres
     * dialogs on the screen.
     */
    private static Frame mainWindow = null;
    private static BufferedImage dialogIcon = null;
    /**
     * Locale-dependent texts for file filter descriptions and messages; project-specific texts
     * come from the project's getResourceText instead.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

    private static String fontFamily = "Verdana";
    private static int fontSize = 12;
    private static int fontSizeVeryBig = 24;
    private static int fontSizeBig = 15;
    private static int fontSizeSmall = 9;
    /**
     * Declared but not read anywhere in this class.
     */
    private static boolean messageAllLicencesInUse = false;

    /**
     * Public, non-final font constants shared across the UI; reassigning one changes only
     * components created afterwards.
     */
    public static Font fontHeading = new Font(fontFamily, Font.BOLD, fontSizeVeryBig);
    public static Font fontSubheading = new Font(fontFamily, Font.BOLD, fontSizeBig);
    public static Font fontLabel = new Font(fontFamily, Font.PLAIN, fontSize);
    public static Font fontLabelSmall = new Font(fontFamily, Font.PLAIN, fontSizeSmall);
    public static Font fontLabelItalic = new Font(fontFamily, Font.ITALIC, fontSize);
    public static Font fontLabelBold = new Font(fontFamily, Font.BOLD, fontSize);
    public static Font fontLabelBig = new Font(fontFamily, Font.PLAIN, fontSizeBig);
    public static Font fontLabelBigBold = new Font(fontFamily, Font.BOLD, fontSizeBig);
    public static Font fontButton = new Font(fontFamily, Font.PLAIN, fontSize);
    public static Font fontInfo = new Font(fontFamily, Font.ITALIC, fontSizeSmall);
    public static Font fontList = new Font(fontFamily, Font.PLAIN, fontSize);
    public static Font fontListBig = new Font(fontFamily, Font.PLAIN, fontSizeBig);
    public static Font fontListBold = new Font(fontFamily, Font.BOLD, fontSize);
    public static Font fontTextfield = new Font(fontFamily, Font.PLAIN, fontSize);
    public static Font fontTextfieldFixed = new Font("Courier", Font.PLAIN, fontSize);

    public static Color red = new Color(255, 59, 48, 255);
    public static Color lightred = new Color(255, 171, 169, 255);
    public static Color green = new Color(85, 219, 108, 255);
    public static Color lightgreen = new Color(185, 240, 194, 255);
    public static Color yellow = new Color(255, 214, 49, 255);
    public static Color lightyellow = new Color(255, 238, 170, 255);
    public static Color orange = new Color(255, 149, 0, 255);
    public static Color lightorange = new Color(255, 219, 170, 255);
    public static Color brown = new Color(180, 130, 80, 255);
    public static Color lightbrown = new Color(211, 183, 154, 255);
    public static Color darkblue = new Color(0, 122, 255, 255);
    public static Color blue = new Color(49, 157, 255, 255);
    public static Color lightblue = new Color(170, 210, 255, 255);
    public static Color gray = new Color(160, 160, 160, 255);
    public static Color lightgray = new Color(200, 200, 200, 255);
    public static Color white = new Color(255, 255, 255, 255);
    public static Color black = new Color(10, 10, 10, 255);

    /**
     * Each category pairs a light background colour with a stronger colour for its selected state,
     * copied by RGB from the palette above.
     */
    public static Color COLOR_DEFECT = new Color(lightred.getRGB());
    public static Color COLOR_DEFECT_SEL = new Color(red.getRGB());
    public static Color COLOR_INFO = new Color(lightyellow.getRGB());
    public static Color COLOR_INFO_SEL = new Color(yellow.getRGB());
    public static Color COLOR_CHECK = new Color(lightblue.getRGB());
    public static Color COLOR_CHECK_SEL = new Color(blue.getRGB());
    public static Color COLOR_TASK = new Color(lightbrown.getRGB());
    public static Color COLOR_TASK_SEL = new Color(brown.getRGB());

    /**
     * Colours for list rows: white on blue when selected, black on white otherwise.
     */
    public static Color COLOR_LIST_SELECTION_BG = new Color(0, 120, 215, 255);
    public static Color COLOR_LIST_SELECTION_FG = new Color(255, 255, 255, 255);
    public static Color COLOR_LIST_FG = new Color(0, 0, 0, 255);
    public static Color COLOR_LIST_BG = new Color(255, 255, 255, 255);

    /**
     * Loaded when the class initialises, from a path relative to this class's package rather than
     * an absolute classpath path.
     */
    public static final ImageIcon ICON_THEMIS = new ImageIcon(THEMISeditor.class.getResource("media/icon_themis.gif"));
    public static final ImageIcon ICON_WARN = new ImageIcon(THEMISeditor.class.getResource("media/icon_warn.gif"));
    public static final ImageIcon ICON_INFO = new ImageIcon(THEMISeditor.class.getResource("media/icon_info.gif"));
    public static final ImageIcon ICON_DONE = new ImageIcon(THEMISeditor.class.getResource("media/icon_done.gif"));
    public static final ImageIcon ICON_ERROR = new ImageIcon(THEMISeditor.class.getResource("media/icon_error.gif"));
    /**
     * Message kind codes 1 to 5; they are not used inside this class.
     */
    public final static int MESSAGE_INFO = 1;
    public final static int MESSAGE_WARNING = 2;
    public final static int MESSAGE_ERROR = 3;
    public final static int MESSAGE_TIPP = 4;
    public final static int MESSAGE_DONE = 5;
    /**
     * Single shared instance, also returned by getModuleVersionManager.
     */
    public final static ModuleVersionManager moduleVersionManager = new ModuleVersionManager();

    public static String widthMessageDialogs = "200px";

    /**
     * Each entry is "code:width:type", for example "fullnumber:40:int" is column code fullnumber,
     * width 40 and integer type; the order of the array is the full column order.
     */
    public static String[] observationListAttributes = new String[]{
        "type:60:string",
        "fullnumber:40:int",
        "plan:130:string",
        "location:130:string",
        "referencedate:80:date",
        "editor:60:string",
        "control:80:string",
        "observationtitle:100:string",
        "description:200:string",
        "observationdescription:200:string",
        "langtext1:200:string",
        "langtext2:200:string",
        "measure:200:string",
        "duedate:80:date",
        "done:80:string",
        "contactname:80:string",
        "observationtype:80:string",
        "priority:80:string",
        "risk:40:string",
        "topic:80:string",
        "code:80:string",
        "freetext1:80:string",
        "freetext2:80:string",
        "freetext3:80:string",
        "quantity:80:string",
        "hasimage:55:string",
        "hasaudio:55:string",};
    /**
     * Same "code:width:type" format as the observation columns, for location tables.
     */
    public static String[] locationListAttributes = new String[]{
        "locnumber:40:int",
        "plan:100:string",
        "location:100:string",
        "locationgroup:70:string",
        "loccode:70:string",
        "code2:70:string",
        "list1:70:string",
        "list2:70:string",
        "barcode:70:string",};

    /**
     * Keeps only the code part of each spec, so "plan:130:string" yields "plan".
     */
    public static ArrayList<String> getObservationTableColumnsAll() {
        ArrayList<String> result = new ArrayList<>();
        for (String s : observationListAttributes) {
            result.add(s.split(":")[0]);
        }
        return result;
    }

    /**
     * Codes only, in declaration order, for example "locnumber", "plan", "location" and so on.
     */
    public static ArrayList<String> getLocationTableColumnCodesAll() {
        ArrayList<String> result = new ArrayList<>();
        for (String s : locationListAttributes) {
            result.add(s.split(":")[0]);
        }
        return result;
    }

    /**
     * Unlike the method above, returns the full "code:width:type" specs, copied into a new list
     * that callers may modify.
     */
    public static ArrayList<String> getLocationTableColumnsAll() {
        ArrayList<String> result = new ArrayList<>();
        for (String s : locationListAttributes) {
            result.add(s);
        }
        return result;
    }

    /**
     * When the application holds no license, a new ThemisLicense is built on every call and is not
     * stored back, so two calls can return different objects.
     */
    public synchronized static ThemisLicense getLicense() {
        ThemisLicense lic = ThemisApplication.getInstance().getLicense();
        if (lic == null) {
            lic = new ThemisLicense(ThemisApplication.getInstance());
        }
        return lic;
    }

    public static void openHandbookFull() {
        openPDF("THEMIS_Handbuch.pdf");
    }

    public static void openHandbookWhatsNew() {
        openPDF("THEMIS_Update.pdf");
    }

    /**
     * Copies a PDF bundled on the classpath into the application documents folder and opens it
     * with the desktop viewer. Any old copy is deleted first so the bundled version always
     * replaces it.
     */
    private static void openPDF(String filename) {
        try {
            File f = new File(ThemisApplication.getInstance().getApplicationDataDocumentsFolder(), filename);
            if (f.isFile()) {
                f.delete();
            }
            // If the old copy still exists after delete, for example because another program holds
            // it open, an error is shown and nothing is copied or opened.
            if (f.isFile()) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("error.fileCannotBeDeleted");
            } else {
                f.getParentFile().mkdirs();
                // The resource is read from the application's docs package on the classpath; I/O
                // failures anywhere in this method are silently ignored.
                InputStream is = THEMISeditor.class.getResourceAsStream("/at/grid/themis/application/docs/" + filename);
                OutputStream os = new FileOutputStream(f);
                Util.copy(is, os);
                if (f.isFile()) {
                    Desktop.getDesktop().open(f);
                }
            }
        } catch (IOException ioex) {
        }
    }

    /**
     * Accepts directories, but hides every entry whose parent folder contains db/themis.h2.db, so
     * the contents of a project folder are not listed and the project folder itself is picked as a
     * whole.
     */
    public static FileFilter getProjectFileFilter() {
        return new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                File f = new File(pathname.getParentFile(), "db/themis.h2.db");
                if (f.exists()) {
                    return false;
                }
                return pathname.isDirectory();
            }

            @Override
            public String toString() {
                return "THEMIS project folder";
            }

            @Override
            public String getDescription() {
                return this.toString();
            }
        };
    }

    public static FileFilter getFolderFilter() {
        return new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }

            @Override
            public String toString() {
                return "Folder";
            }

            @Override
            public String getDescription() {
                return this.toString();
            }
        };
    }

    /**
     * FileNameExtensionFilter takes the description first and the extension second, so the
     * arguments swap order here; extension matching ignores case.
     */
    public static FileFilter getFileExtensionFilter(String ext, String desc) {
        return new FileNameExtensionFilter(desc, ext);
    }

    /**
     * Description texts for these filters come from the application bundle, so they follow the
     * bundle's locale.
     */
    public static FileFilter getFileFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.imageAndAudioFiles.text"), "jpg", "gif", "png", "wav");
    }

    public static FileFilter getImageFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.images.text"), "jpg", "gif", "png");
    }

    public static FileFilter getCsvFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.csv.text"), "csv", "txt");
    }

    public static FileFilter getCsvXlsFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.csvxls.text"), "csv", "txt", "xlsx", "xls");
    }

    public static FileFilter getReportExcelFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplate.text"), "xls", "xlsx", "xlsm");
    }

    public static FileFilter getReportWordFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplateword.text"), "doc", "docx");
    }

    public static FileFilter getZipFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.zip.text"), "zip");
    }

    public static FileFilter getLayoutFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.layout.text"), "layout");
    }

    public static FileFilter getPdfFilter() {
        return new FileNameExtensionFilter(bundle.getString("THEMIS.pdf.text"), "pdf");
    }

    /**
     * The three filters below take their descriptions from the current project's resource texts,
     * so they need the application's project object to be present.
     */
    public static FileFilter getDatabaseFilter() {
        return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("THEMIS.database.text"), "db");
    }

    public static FileFilter getThemisFileFilter() {
        return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("dialog.load.protocol-template.tms"), "themis");
    }

    public static FileFilter getProjectListFileFilter() {
        return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("filefilter.projectlist"), "projectlist");
    }

    /**
     * add an extension to a file, if necessary
     */
    public static File getSelectedFile(JTextField fld, File f, String ext) {
        // An empty or blank field, or a null base file, clears the field and yields null.
        boolean emptyText = "".equals(fld.getText().trim());
        if (f == null || emptyText) {
            fld.setText("");
            return null;
        }
        // The chosen name is placed in the base file's folder, for example base "C:/x/old.pdf" and
        // field text "report" give "C:/x/report".
        File selFile = emptyText ? f : new File(f.getParentFile(), fld.getText());
        // The extension is appended only when missing, compared without case: "report" with "pdf"
        // becomes "report.pdf", while "Report.PDF" stays as it is.
        if (!selFile.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
            selFile = new File(selFile.getParentFile(), selFile.getName() + "." + ext);
        }
        // The field is updated to the final name so the user sees the extension that will be used.
        fld.setText(selFile.getName());
        return selFile;
    }

    /**
     * Only the size is saved; the location is not stored and is recomputed on every apply.
     */
    public static void saveWindowSizeAndLocation(String dialogcode, Window dlg) {
        setWindowSize(dialogcode, dlg.getSize(), app);
    }

    public static void saveWindowSizeAndLocation(String dialogcode, JDialog dlg) {
        setWindowSize(dialogcode, dlg.getSize(), app);
    }

    /**
     * A saved size under the dialog code wins over the defaults; both size and preferred size are
     * set so a later pack keeps this size.
     */
    public static void applyWindowSizeAndLocation(String dialogcode, Window dlg, int defaultWidth, int defaultHeight) {
        Dimension windowSize = getWindowSize(dialogcode, app);
        if (windowSize == null) {
            windowSize = new Dimension(defaultWidth, defaultHeight);
        }
        dlg.setSize(windowSize);
        dlg.setPreferredSize(windowSize);
        dlg.setLocationRelativeTo(mainWindow);
    }

    public static void applyWindowSizeAndLocation(String dialogcode, JDialog dlg, int defaultWidth, int defaultHeight) {
        applyWindowSizeAndLocation(dialogcode, dlg, defaultWidth, defaultHeight, -1, -1);
    }

    /**
     * Minimums of 0 or less are ignored. Example: saved 300x150 with minWidth 400 and minHeight -1
     * gives 400x150. Mutating windowSize is harmless because getWindowSize returns a new Dimension
     * each time.
     */
    public static void applyWindowSizeAndLocation(String dialogcode, JDialog dlg, int defaultWidth, int defaultHeight, int minWidth, int minHeight) {
        Dimension windowSize = getWindowSize(dialogcode, app);
        if (windowSize == null) {
            windowSize = new Dimension(defaultWidth, defaultHeight);
        }
        if (minHeight > 0 && windowSize.height < minHeight) {
            windowSize.height = minHeight;
        }
        if (minWidth > 0 && windowSize.width < minWidth) {
            windowSize.width = minWidth;
        }
        dlg.setSize(windowSize);
        dlg.setPreferredSize(windowSize);
        dlg.setLocationRelativeTo(mainWindow);
    }

    /**
     * Returns null when nothing is saved, which lets callers fall back to their own defaults.
     */
    public static Dimension getWindowSize(String dialogcode, ThemisApplication app) {
        return getWindowSize(dialogcode, -1, -1, app);
    }

    /**
     * Defaults are used only when both are zero or more; otherwise a missing entry yields null.
     */
    public static Dimension getWindowSize(String dialogcode, int defaultWidth, int defaultHeight, ThemisApplication app) {
        // The key is "dialog.<code>.size"; because replaceAll reads its replacement specially,
        // codes must not contain "$" or backslashes.
        String dim = app.getConfiguration("dialog.#.size".replaceAll("#", dialogcode));
        if (dim == null) {
            if (defaultHeight >= 0 && defaultWidth >= 0) {
                return new Dimension(defaultWidth, defaultHeight);
            } else {
                return null;
            }
        }
        // Values may be stored as decimals: "640.0,480.0" is parsed to 640x480 by truncating each
        // part; a value without a comma throws ArrayIndexOutOfBoundsException.
        String[] dims = dim.split(",");
        return new Dimension((int) Double.parseDouble(dims[0]), (int) Double.parseDouble(dims[1]));
    }

    /**
     * Stores "width,height", for example "800,600", under "dialog.<code>.size"; the last argument
     * true is passed on to setConfiguration.
     */
    public static void setWindowSize(String elementcode, Dimension dim, ThemisApplication app) {
        app.setConfiguration("dialog.#.size".replaceAll("#", elementcode), dim.width + "," + dim.height, true);
    }

    /**
     * Expects the format written by getTreeExpansionState, for example "0,2,5,". The empty string
     * is handled first because splitting it yields one empty token that parseInt would reject.
     */
    public static void applyTreeExpansionState(JTree tree, String state) {
        if ("".equals(state)) {
            return;
        }
        String[] indexes = state.split(",");
        // Rows are expanded in ascending order, which is how the indices were recorded, so each
        // index points at the same row once the earlier rows are open again. Indices beyond the
        // current row count are skipped.
        for (String st : indexes) {
            int row = Integer.parseInt(st);
            if (row < tree.getRowCount()) {
                tree.expandRow(row);
            }
        }
    }

    /**
     * Lists expanded visible rows with a trailing comma, for example "0,2,5,"; split in
     * applyTreeExpansionState drops the empty last token. A tree with nothing expanded gives "".
     */
    public static String getTreeExpansionState(JTree tree) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.isExpanded(i)) {
                sb.append(i).append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Converts plan coordinates into image panel coordinates. A plan without calibration returns
     * the same geometry object unchanged.
     */
    public static SimpleGeometry transformGeometryToPanel(SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
        if (plan.isCalibrated()) {
            // Uses the current plan file's own geometry when that file is calibrated; otherwise it
            // uses the calibration stored on the calibrated plan file element.
            if (plan.isCurrentPlanfileCalibrated()) {
                return geom.retransform(panel.getImageHeight(), plan.getGeometry());
            } else {
                return geom.retransform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
            }
        }
        return geom;
    }

    /**
     * Inverse direction of transformGeometryToPanel, from panel to plan coordinates, using
     * transform instead of retransform with the same choice of calibration source.
     */
    public static SimpleGeometry transformGeometryToPlan(SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
        if (plan.isCalibrated()) {
            if (plan.isCurrentPlanfileCalibrated()) {
                return geom.transform(panel.getImageHeight(), plan.getGeometry());
            } else {
                return geom.transform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
            }
        }
        return geom;
    }

    /**
     * Reads the image data from inputFile and writes it to outputFile with the
     * given compression quality
     *
     * @param inputFile The File to read from
     * @param outputFile The File to write to
     * @param quality compression quality
     * @return true if the image was written
     */
    public static boolean createImageFile(File inputFile, File outputFile, float quality) {
        try {
            // ImageIO.read returns null for formats it cannot read; the overload below then fails
            // and reports an error and false.
            return createImageFile(ImageIO.read(inputFile), outputFile, quality);
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("Fehler beim Laden des Fotos: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Encodes the image with the ImageIO writer named by the output file's extension, applying
     * quality (0.0 to 1.0 for ImageWriteParam) when the format supports compression. Errors are
     * shown in a dialog and false is returned.
     */
    public static boolean createImageFile(BufferedImage bufimg, File outputFile, float quality) {
        ImageWriter writer = null;
        try {
            String ext = Util.getFileExtension(outputFile);
            if ("".equals(ext)) {
                Dialogs.getInstance().showErrorDialog("Unbekanntes Bildformat (keine Dateinamens-Erweiterung), bitte JPG verwenden");
                return false;
            }
            // ImageIO registers the TIFF writer under "tiff", so a ".tif" extension is mapped
            // first.
            if ("tif".equalsIgnoreCase(ext)) {
                ext = "tiff";
            }
            Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(ext);
            // If no writer exists for the extension, next() throws; writer is still null, so the
            // catch shows the unknown-format message.
            writer = iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // Some writers throw from setCompressionMode when they do not support compression, and
            // setCompressionQuality throws while no compression type is set, so both steps are
            // guarded and failures leave the default parameters.
            try {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                if (iwp.getCompressionType() != null) {
                    iwp.setCompressionQuality(quality);
                }
            } catch (Exception e) {
            }
            // try-with-resources closes the output stream even when write fails; the writer is
            // disposed only on success.
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(bufimg, null, null), iwp);
            }
            writer.dispose();
            return true;
        } catch (Exception ex) {
            if (writer == null) {
                Dialogs.getInstance().showErrorDialog("Das Bildformat kann nicht gelesen werden.");
            } else {
                Dialogs.getInstance().showErrorDialog("Fehler beim Laden des Fotos: " + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns null when the file is missing, ImageIO cannot decode it, or any exception occurs;
     * otherwise it delegates to the BufferedImage overload.
     */
    public static BufferedImage createImage(ArrayList<SimpleGeometry> drawings, File imagefile, int width) {
        if (imagefile != null && imagefile.isFile()) {
            try {
                BufferedImage bi = ImageIO.read(imagefile);
                if (bi == null) {
                    return null;
                }
                return createImage(drawings, bi, width);
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * A negative width keeps the original size; otherwise Util.resizeImage scales to that width.
     * With no drawings the source image, or its resized copy, is returned without rendering.
     */
    public static BufferedImage createImage(ArrayList<SimpleGeometry> drawings, BufferedImage bi, int width) {
        if (bi == null) {
            return null;
        }
        try {
            if (drawings == null || drawings.isEmpty()) {
                if (width < 0) {
                    return bi;
                } else {
                    return Util.resizeImage(bi, width);
                }
            }
            // Drawings are rendered by an off-screen ImagePanel with the image as background, and
            // the composed picture is captured with getAsBufferedImage.
            ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
            panel.setBackgroundImage(bi);
            for (SimpleGeometry geometry : drawings) {
                // Sets the line width on the caller's geometry objects, so they stay at width 8
                // after this call.
                geometry.getDisplay().setLinewidth(8);
                panel.addGeometry(geometry);
            }
            if (width < 0) {
                return panel.getAsBufferedImage();
            } else {
                return Util.resizeImage(panel.getAsBufferedImage(), width);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Converts a BufferedImage for the PDF library by encoding it as JPEG in memory and loading
     * those bytes as a PDF Image. Any exception yields null.
     */
    public static Image bufferedImageToPdfImage(BufferedImage bi) {
        if (bi == null) {
            return null;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpg", baos);
            baos.flush();
            Image img = Image.getInstance(baos.toByteArray());
            baos.close();
            return img;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Lazily loaded caches for the two checkbox images; each is created on first request and
     * reused afterwards.
     */
    private static Icon checkboxIcon = null;
    private static Icon checkboxIconSelected = null;

    public static Icon getCheckboxIcon(boolean selected) {
        if (selected) {
            if (checkboxIconSelected == null) {
                checkboxIconSelected = new ImageIcon(THEMISeditor.class.getResource("/at/grid/themis/application/media/checkbox_selected.gif"));
            }
            return checkboxIconSelected;
        } else {
            if (checkboxIcon == null) {
                checkboxIcon = new ImageIcon(THEMISeditor.class.getResource("/at/grid/themis/application/media/checkbox.gif"));
            }
            return checkboxIcon;
        }
    }

    /**
     * Replaces both the normal and the selected icon, so the look-and-feel checkbox graphics are
     * not used.
     */
    public static void setCheckboxIcon(JCheckBox chk) {
        chk.setIcon(THEMISeditor.getCheckboxIcon(false));
        chk.setSelectedIcon(THEMISeditor.getCheckboxIcon(true));
    }

    /**
     * Passing null makes the text area inherit the traversal keys of its focus cycle, so Tab and
     * Shift+Tab move focus instead of inserting a tab character.
     */
    public static void removeUsualTabBehavior(JTextArea textarea) {
        textarea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        textarea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
    }

    public static ModuleVersionManager getModuleVersionManager() {
        return moduleVersionManager;
    }

    /**
     * Returns true at once when an event id above 0 is set. Otherwise the user may create one
     * through EventPanel, and the result is whether the event id is then 0 or more; cancelling
     * returns false.
     */
    public static boolean checkAndCreateEvent() {
        ThemisApplication app = ThemisApplication.getInstance();
        if (app.getProject().getCurrentEventId() > 0) {
            return true;
        }
        if (app.getDialog().showOptionDialog(app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale()), "", new Object[]{
            app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()),
            app.getProject().getResourceText("app.core.text.cancel", app.getLocale())})) {
            EventPanel event = new EventPanel();
            event.createEvent();
            return app.getProject().getCurrentEventId() >= 0;
        }

        return false;
    }

    /**
     * Lets the user choose the THEMIS root folder
     *
     * @return the selected folder or null
     */
    public static File chooseThemisRootFolder() {
        // The dialog starts in the configured project root folder, falling back to the folder of
        // the open project setting when no root is set.
        ThemisApplication app = ThemisApplication.getInstance();
        File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
        if (rootFolder == null) {
            rootFolder = app.getSettings().getFolderOpenProject().getValue(true);
        }
        // Returns null when the user cancels.
        return new ThemisFileDialog(bundle.getString("ThemisFileDialog.chooseRootFolder.text"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, rootFolder, null, null, null, false).getSelectedFile();
    }

    /**
     * Uses a fixed default recipient and attaches at most one file.
     */
    public static void prepareEmail(String subject, String text, boolean asHTML, File attach) {
        prepareEmail("info@vendor.example", subject, text, asHTML, attach);
    }

    /**
     * A null attachment produces an empty attachment list rather than a null one.
     */
    public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, File attach) {
        ArrayList<File> files = new ArrayList<>();
        if (attach != null) {
            files.add(attach);
        }
        prepareEmail(recipient, subject, text, asHTML, files);
    }

    public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments) {
        prepareEmail(recipient, subject, text, asHTML, attachments, true);
    }

    /**
     * Builds a MIME message and saves it as an .eml file, then opens the file with the desktop's
     * default handler. Nothing is sent over the network here, and I/O and messaging errors are
     * silently ignored.
     */
    public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments, boolean storeInProject) {
        try {
            ThemisProject project = ThemisApplication.getInstance().getProject();
            // Drafts go to the temporary application folder unless a project is open and
            // storeInProject is true, in which case they go to the project's e-mail location.
            File folder = ThemisApplication.getInstance().getApplicationDataTempFolder();
            if (project.isOpen() && storeInProject) {
                folder = project.getEmailsfileLocation();
            }
            // The file name comes from the current time in the project's time zone; an existing
            // file with the same name is deleted first.
            File emailFile = new File(folder, "message_" + Util.formatDate(new Date(), Util.DATETIME_FILE, ThemisApplication.getInstance().getProject().getTimeZone()) + ".eml");
            if (emailFile.isFile()) {
                emailFile.delete();
            }
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "smtp");
            // getDefaultInstance returns the shared JavaMail session, so these properties take
            // effect only if this call creates that session.
            Session mailSession = Session.getDefaultInstance(props, null);
            MimeMessage message = new MimeMessage(mailSession);
            // A null recipient leaves the To header unset, so the user fills it in the mail
            // client.
            if (recipient != null) {
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(subject);
            // Some mail clients treat a message with X-Unsent set to 1 as an unsent draft and open
            // it ready for editing and sending.
            message.setHeader("X-Unsent", "1");

            Multipart multipart = new MimeMultipart();
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The first part carries the body as text/html or text/plain; each attachment follows
            // as its own part named after its file.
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
        } catch (MessagingException e) {
        }
    }

    // Updates the RAM and Java settings in etc/themis.conf
    public static void updateThemisConf() {
        // "-1" and "null" are the defaults when no value is configured, and they are tested below
        // as "not set".
        String ramSetting = ThemisApplication.getInstance().getConfiguration("system.system.ram", "-1");
        String javaSetting = ThemisApplication.getInstance().getConfiguration("system.system.useInegratedJava", "null");
        try {
            boolean changed = false;

            // Open Property File 
            Properties props = new Properties();
            // The path is relative to the working directory, so this only finds the launcher
            // configuration when the process runs from the installation folder.
            props.load(new FileInputStream("etc/themis.conf"));

            // Get the current RAM setting from the Property File 
            String ramConfString = props.getProperty("default_options");

            // Get the current RAM setting as an integer
            Pattern pattern = Pattern.compile("\\d+");
            // Collects every digit run in default_options and keeps the last one. For example,
            // -J-Xms1024m -J-Xmx2048m gives 1024 and 2048, so ramConf is 2048, the maximum heap.
            List<String> allMatches = new ArrayList<>();
            Matcher m = pattern.matcher(ramConfString);
            while (m.find()) {
                allMatches.add(m.group());
            }
            int ramConf = -1;
            if (!allMatches.isEmpty()) {
                ramConf = Integer.parseInt(allMatches.get(allMatches.size() - 1));
            }

            // Select RAM setting depending on the Property File and the THEMIS configuration 
            int usedRam = 1350;
            // A configured RAM value overrides the file. With no configuration the file's value is
            // kept, and if the file has no number either, the built-in 1350 is used.
            if (ramSetting.equals("-1")) {
                if (ramConf != -1) {
                    usedRam = ramConf;
                }
            } else {
                usedRam = Integer.parseInt(ramSetting);
            }

            // Java RT Setting 
            String javaConf = props.getProperty("jdkhome", null);
            String usedJava = "\"./jre/\"";
            // "null" keeps the file's jdkhome as it is, "false" removes it, and any other value,
            // such as "true", points it at the bundled ./jre/ folder.
            if (javaSetting.equals("null")) {
                usedJava = javaConf;
            } else if (javaSetting.equals("false")) {
                usedJava = null;
            }

            // Set new Java RT Setting in  Property File if usedJava is not null
            if (usedJava != null) {
                props.put("jdkhome", usedJava);
            } else {
                props.remove("jdkhome");
            }

            // Generate new RAM setting in Property File 
            String newRamConfString = "\"--branding themis -J-Xms1024m -J-Xmx" + usedRam + "m\"";
            // default_options is always rewritten with a 1024 MB initial heap and usedRam as the
            // maximum heap.
            props.put("default_options", newRamConfString);

            // Save new Property File 
            props.store(new FileOutputStream("etc/themis.conf"), null);

            // Check if configuration has changed 
            if (ramConf != usedRam) {
                changed = true;
            }
            // The Java setting counts as changed when jdkhome is added, removed or given a
            // different value; together with a RAM change this triggers the restart notice.
            if ((javaConf == null && usedJava != null) || (javaConf != null && usedJava == null)) {
                changed = true;
            }
            if (javaConf != null && usedJava != null && !usedJava.equals(javaConf)) {
                changed = true;
            }

            // Show info for user that restart is needed 
            if (changed) {
                Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
            }
            // Both chosen values are written back to the application configuration so later runs
            // start from the effective settings.
            ThemisApplication.getInstance().setConfiguration("system.system.ram", usedRam + "", false);
            ThemisApplication.getInstance().setConfiguration("system.system.useInegratedJava", (usedJava != null ? "true" : "false"), true);
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());
        }
    }

    /**
     * Builds a row with a combo box of the given elements and an add button; each click appends
     * the selected element's title and/or summary as new lines at the end of the linked text area.
     */
    public static JPanel getElementSelectionWithTextAreaLink(ArrayList<CmsElementSummary> eles, JTextArea fld, boolean withTitle, boolean withSummary) {
        int inset = 3;
        JPanel pm = new JPanel(new GridBagLayout());
        DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<>();
        for (CmsElementSummary ele : eles) {
            model.addElement(ele);
        }
        JComboBox combo = new JComboBox<>(model);
        combo.setRenderer(new SimpleTextRenderer());
        combo.setFont(fontList);
        combo.setMaximumSize(new Dimension(1000, 30));
        combo.setMinimumSize(new Dimension(50, 30));
        combo.setPreferredSize(new Dimension(120, 30));

        JButton btn = new JButton("");
        btn.setIcon(new ImageIcon(THEMISeditor.class.getResource("/at/grid/themis/application/media/add2.gif")));
        btn.setMaximumSize(new Dimension(100, 35));
        btn.setMinimumSize(new Dimension(40, 35));
        btn.setPreferredSize(new Dimension(40, 35));
        btn.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                String txt = fld.getText().trim();
                CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
                // Title and summary are joined by a newline and trimmed. With both flags set,
                // title "A" and summary "B" give "A\nB"; with neither set the text is empty and
                // falls back to the title.
                String txtAdd = ((withTitle ? sel.getTitle() : "") + "\n" + (withSummary ? sel.getSummary() : "")).trim();
                if ("".equals(txtAdd)) {
                    txtAdd = sel.getTitle();
                }
                // Existing text is trimmed and separated by a newline, so "x" followed by an add
                // of "A" becomes "x\nA"; an empty field gets no leading newline.
                fld.setText(("".equals(txt) ? "" : txt + "\n") + txtAdd);
            }
        });

        // The combo box takes all extra width (weightx 1), while the button in column 1 keeps its
        // own size.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        pm.add(combo, gbc);
        gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = 1;
        gbc.gridy = 0;
        pm.add(btn, gbc);
        return pm;
    }

    /**
     * add an attribute component to a panel
     *
     * @param inset space between components
     * @param panelRow index of the new component
     * @param ta definition of the attribute itself
     * @param element element containing the attribute
     * @param panel target panel where all components are added
     * @return the created component or null
     */
    public static JComponent addAttributeToPanel(int inset, int panelRow, ThemisAttribute ta, CmsElement element, JPanel panel) {
        // Four constraint sets share this row: label in column 0, content stretched in column 1,
        // content not stretched in column 1 for dates and checkboxes, and the row panel itself in
        // column 0 of the target panel.
        JComponent comp = null;
        GridBagConstraints gridBagConstraintsLabel = new GridBagConstraints();
        gridBagConstraintsLabel.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsLabel.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsLabel.weightx = 0;
        gridBagConstraintsLabel.weighty = 1;
        gridBagConstraintsLabel.gridx = 0;
        gridBagConstraintsLabel.gridy = panelRow;
        GridBagConstraints gridBagConstraintsContent = new GridBagConstraints();
        gridBagConstraintsContent.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraintsContent.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsContent.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsContent.weightx = 1;
        gridBagConstraintsContent.weighty = 1;
        gridBagConstraintsContent.gridx = 1;
        gridBagConstraintsContent.gridy = panelRow;
        GridBagConstraints gridBagConstraintsContentNoFill = new GridBagConstraints();
        gridBagConstraintsContentNoFill.weightx = 100;
        gridBagConstraintsContentNoFill.weighty = 1;
        gridBagConstraintsContentNoFill.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsContentNoFill.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsContentNoFill.gridx = 1;
        gridBagConstraintsContentNoFill.gridy = panelRow;
        GridBagConstraints gridBagConstraintsPanel = new GridBagConstraints();
        gridBagConstraintsPanel.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraintsPanel.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsPanel.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsPanel.weightx = 1;
        gridBagConstraintsPanel.weighty = 1;
        gridBagConstraintsPanel.gridx = 0;
        gridBagConstraintsPanel.gridy = panelRow;

        // Each attribute gets its own row panel with a fixed 110 pixel label, so labels line up
        // across rows.
        JPanel p = new JPanel(new GridBagLayout());
        JLabel lbl = new JLabel(ta.getLabel());
        lbl.setFont(THEMISeditor.fontLabel);
        lbl.setMaximumSize(new Dimension(110, 30));
        lbl.setMinimumSize(new Dimension(110, 30));
        lbl.setPreferredSize(new Dimension(110, 30));
        p.add(lbl, gridBagConstraintsLabel);
        // If the element lacks the attribute, nothing is added to the panel and null is returned.
        CmsAttribute att = element.getAttribute(ta.getCmsCode());
        if (att != null) {
            ArrayList<CmsElementSummary> measures = new ArrayList<>();
            // The measure helper applies only to the "measure" attribute of observations, and only
            // when the attribute is editable or the user is an administrator.
            boolean showMeasure = ta.getTarget() == ThemisAttribute.Target.OBSERVATION && ta.getCmsCode().equals("measure") && (!ta.isWriteprotected() || app.isUserAdministrator());
            if (showMeasure) {
                // Suggestions are measure templates related to the observation's template; with no
                // template id above 0 the list stays empty and the plain editor below is used.
                long templateid = element.getAttributeValueLong("templateid");
                if (templateid > 0) {
                    CmsBasicSearch s = new CmsBasicSearch(app.getProject(), app.getProject().getUser(), "measuretemplate");
                    s.addWhereRelationId(app.getProject().getDefaultElement("measuretemplate").getAttribute("observationtemplate"), "=", Long.toString(templateid));
                    s.addSelectMeta();
                    measures.addAll(s.search().getResultAsElementSummary());
                }
            }
            // With suggestions: a combo box and a "+" button above a wrapped text area. The
            // returned component is the text area, so applyAttribute reads it as a JTextArea.
            if (showMeasure && (!measures.isEmpty())) {
                JPanel pm = new JPanel(new GridBagLayout());
                DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<>();
                for (CmsElementSummary measure : measures) {
                    model.addElement(measure);
                }
                JComboBox combo = new JComboBox<>(model);
                combo.setRenderer(new SimpleTextRenderer());
                combo.setFont(fontList);
                combo.setMaximumSize(new Dimension(1000, 30));
                combo.setMinimumSize(new Dimension(50, 30));
                combo.setPreferredSize(new Dimension(120, 30));

                JScrollPane compScroll = new PDControlScrollPane();
                JTextArea fld = new JTextArea();
                fld.setFont(THEMISeditor.fontTextfield);
                String content = element.getAttributeValue(ta.getCmsCode());
                fld.setText(content);
                fld.setRows(app.getSettings().getDisplayTextareaSize());
                fld.setColumns(20);
                fld.setLineWrap(true);
                fld.setWrapStyleWord(true);
                compScroll.setViewportView(fld);

                JButton btn = new JButton("+");
                btn.setFont(THEMISeditor.fontButton);
                btn.setMaximumSize(new Dimension(100, 30));
                btn.setMinimumSize(new Dimension(40, 30));
                btn.setPreferredSize(new Dimension(40, 30));
                btn.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        String txt = fld.getText().trim();
                        CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
                        // A measure's summary is appended, or its title when the summary is empty,
                        // on a new line after the existing trimmed text.
                        String txtMeasure = sel.getSummary();
                        if ("".equals(txtMeasure)) {
                            txtMeasure = sel.getTitle();
                        }
                        fld.setText(("".equals(txt) ? "" : txt + "\n") + txtMeasure);
                    }
                });

                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.insets = new Insets(inset, inset, inset, inset);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.weightx = 1;
                gbc.weighty = 0;
                gbc.gridx = 0;
                gbc.gridy = 0;
                pm.add(combo, gbc);
                gbc = new GridBagConstraints();
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.insets = new Insets(inset, inset, inset, inset);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.weightx = 0;
                gbc.weighty = 0;
                gbc.gridx = 1;
                gbc.gridy = 0;
                pm.add(btn, gbc);
                // The text area spans both columns (gridwidth 2) in the second row, below the
                // combo box and button.
                gbc = new GridBagConstraints();
                gbc.gridwidth = 2;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.insets = new Insets(inset, inset, inset, inset);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.weightx = 1;
                gbc.weighty = 1;
                gbc.gridx = 0;
                gbc.gridy = 1;
                pm.add(compScroll, gbc);

                p.add(pm, gridBagConstraintsContent);
                comp = fld;
                // Write-protected attributes stay visible but disabled for users who are not
                // administrators.
                if (ta.isWriteprotected() && !app.isUserAdministrator()) {
                    fld.setEnabled(false);
                }
                panel.add(p, gridBagConstraintsPanel);
            } else {
                String content;
                // Chooses the editor by attribute type. Any type not listed leaves comp null, and
                // then the row is not added to the panel.
                switch (ta.getTypeId()) {
                    case NUMBER:
                    case TEXT:
                        comp = new JTextField();
                        content = element.getAttributeValue(ta.getCmsCode());
                        ((JTextField) comp).setText(content);
                        comp.setFont(THEMISeditor.fontTextfield);
                        comp.setPreferredSize(new Dimension(120, 30));
                        p.add(comp, gridBagConstraintsContent);
                        break;
                    // Dates and checkboxes use the non-stretching constraints, so they keep their
                    // preferred width of 120.
                    case DATE:
                        comp = new JXDatePicker();
                        comp.setFont(THEMISeditor.fontTextfield);
                        ((JXDatePicker) comp).setDate(element.getDateAttribute(ta.getCmsCode()).getDate());
                        comp.setMaximumSize(new Dimension(1000, 30));
                        comp.setMinimumSize(new Dimension(50, 30));
                        comp.setPreferredSize(new Dimension(120, 30));
                        p.add(comp, gridBagConstraintsContentNoFill);
                        break;
                    case LONGTEXT:
                        JScrollPane compScroll = new PDControlScrollPane();
                        comp = new JTextArea();
                        comp.setFont(THEMISeditor.fontTextfield);
                        content = element.getAttributeValue(ta.getCmsCode());
                        ((JTextArea) comp).setText(content);
                        ((JTextArea) comp).setRows(app.getSettings().getDisplayTextareaSize());
                        ((JTextArea) comp).setColumns(20);
                        ((JTextArea) comp).setLineWrap(true);
                        ((JTextArea) comp).setWrapStyleWord(true);
                        compScroll.setViewportView(comp);
                        p.add(compScroll, gridBagConstraintsContent);
                        break;
                    case BOOLEAN:
                        comp = new JCheckBox();
                        ((JCheckBox) comp).setSelected(((BooleanAttribute) att).isSet());
                        comp.setMaximumSize(new Dimension(1000, 30));
                        comp.setMinimumSize(new Dimension(50, 30));
                        comp.setPreferredSize(new Dimension(120, 30));
                        p.add(comp, gridBagConstraintsContentNoFill);
                        break;
                    case LIST:
                        // The combo box lists the keytable records in the current user's language
                        // and preselects the record whose id matches the stored key id; if none
                        // matches, the model's first record stays selected.
                        Keytable tbl = ((KeyAttribute) att).getKeytable();
                        long id = ((KeyAttribute) att).getId();
                        DefaultComboBoxModel<KeytableRecord> model = new DefaultComboBoxModel<>();
                        KeytableRecord sel = null;
                        for (KeytableRecord r : tbl.toList(att.getParent().getCurrentUser().getCurrentLanguage(), true)) {
                            model.addElement(r);
                            if (r.id == id) {
                                sel = r;
                            }
                        }
                        comp = new JComboBox<>(model);
                        if (sel != null) {
                            ((JComboBox) comp).setSelectedItem(sel);
                        }
                        ((JComboBox) comp).setRenderer(new SimpleTextRenderer());
                        comp.setFont(fontList);
                        comp.setMaximumSize(new Dimension(1000, 30));
                        comp.setMinimumSize(new Dimension(50, 30));
                        comp.setPreferredSize(new Dimension(120, 30));
                        p.add(comp, gridBagConstraintsContent);
                        break;
                    case RELATION:
                        RelationAttribute rel = (RelationAttribute) att;
                        // Only the first related element id is shown and edited.
                        id = rel.getFirstElementId();
                        DefaultComboBoxModel<CmsBasicElement> relationModel = new DefaultComboBoxModel<>();
                        CmsSqlSearch s = new CmsSqlSearch(app.getProject(), app.getProject().getUser(), false);
                        s.setElementtypes(rel.getElementtype());
                        s.addSelectMeta();
                        SearchResult result = s.search();
                        CmsBasicElement relationSel = null;
                        // A "-" entry with id -1 comes first, so the model selects it when no
                        // related element matches; applyAttribute then stores -1.
                        relationModel.addElement(new CmsBasicElement(-1, "-"));
                        for (CmsBasicElement ele : result.getResultAsBasicElements()) {
                            relationModel.addElement(ele);
                            if (ele.getId() == id) {
                                relationSel = ele;
                            }
                        }
                        comp = new JComboBox<>(relationModel);
                        if (relationSel != null) {
                            ((JComboBox) comp).setSelectedItem(relationSel);
                        }
                        ((JComboBox) comp).setRenderer(new SimpleTextRenderer());
                        comp.setFont(fontList);
                        comp.setMaximumSize(new Dimension(1000, 30));
                        comp.setMinimumSize(new Dimension(50, 30));
                        comp.setPreferredSize(new Dimension(120, 30));
                        p.add(comp, gridBagConstraintsContent);
                        break;
                }
                // Disabling happens after the switch, so it covers every editor type built there.
                if (comp != null) {
                    if (ta.isWriteprotected() && !app.isUserAdministrator()) {
                        comp.setEnabled(false);
                    }
                    panel.add(p, gridBagConstraintsPanel);
                }
            }
        }
        return comp;
    }

    /**
     * Get all values from special attribute GUI components and add them to
     * the element
     *
     * @param map components
     * @param element target element
     */
    public static void applyAttribute(HashMap<String, JComponent> map, CmsElement element) {
        // Keys must be attribute codes of the element, and each component must be of the kind
        // addAttributeToPanel builds for that code. Components of other kinds are skipped.
        for (String attcode : map.keySet()) {
            JComponent comp = map.get(attcode);
            if (comp instanceof JTextField) {
                String val = ((JTextField) comp).getText();
                // For numeric attributes, decimal commas become points, so "3,5" is stored as
                // "3.5".
                if (element.getAttribute(attcode).isNumber()) {
                    val = val.replaceAll(",", ".");
                }
                element.setAttributeValue(attcode, val);
            } else if (comp instanceof JTextArea) {
                element.setAttributeValue(attcode, ((JTextArea) comp).getText());
            } else if (comp instanceof JXDatePicker) {
                element.getDateAttribute(attcode).setDate(((JXDatePicker) comp).getDate());
            } else if (comp instanceof JCheckBox) {
                element.getBooleanAttribute(attcode).setValue(((JCheckBox) comp).isSelected());
            } else if (comp instanceof JComboBox) {
                // Key lists and relations are told apart by the type of the selected item, not by
                // the attribute.
                if (((JComboBox) comp).getSelectedItem() instanceof KeytableRecord) {
                    KeytableRecord rec = (KeytableRecord) ((JComboBox) comp).getSelectedItem();
                    if (rec != null) {
                        // A keytable record with a negative id clears the key; any other record
                        // sets its term.
                        if (rec.id < 0) {
                            element.getKeyAttribute(attcode).clear();
                        } else {
                            element.getKeyAttribute(attcode).setTerm(rec.term, false);
                        }
                    }
                } else if (((JComboBox) comp).getSelectedItem() instanceof CmsBasicElement) {
                    CmsBasicElement rec = (CmsBasicElement) ((JComboBox) comp).getSelectedItem();
                    if (rec != null) {
                        element.getRelationAttribute(attcode).set(rec.getId());
                    }
                }
            }
        }
    }

    /**
     * Scaled once to 16x16 ARGB and cached. If loading fails the field stays null, so the next
     * call tries again.
     */
    public static BufferedImage getDialogIcon() {
        if (dialogIcon == null) {
            try {
                BufferedImage img = ImageHelper.loadImage(THEMISeditor.class.getResource("/at/grid/themis/application/media/themis.gif"));
                dialogIcon = Util.resizeImage(img, 16, 16, BufferedImage.TYPE_INT_ARGB);
            } catch (Exception e) {
            }
        }
        return dialogIcon;
    }

    public static void setDialogIcon(JDialog dlg) {
        dlg.setIconImage(THEMISeditor.getDialogIcon());
    }

    /**
     * Delegates with assistant set to true, so the move and focus listeners are attached.
     */
    public static JDialog createDialog(String title, JPanel panel, boolean resizable, boolean modal) {
        return createDialog(title, panel, resizable, modal, true);
    }

    /**
     * The dialog is built without the extra listeners. For a modal dialog, setVisible blocks until
     * the dialog closes, so the method returns only after that.
     */
    public static JDialog createDialogAndShow(String title, JPanel panel, boolean resizable, boolean modal) {
        JDialog dlg = createDialog(title, panel, resizable, modal, false);
        dlg.setVisible(true);
        return dlg;
    }

    /**
     * Public owner frame for dialogs built by createDialog; while it is null, those dialogs have
     * no owner.
     */
    public static JFrame frame = null;

    public static JDialog createDialog(String title, JPanel panel, boolean resizable, boolean modal, boolean assistant) {
        JDialog dlg = new JDialog(THEMISeditor.frame, title, modal);
        THEMISeditor.setDialogIcon(dlg);
        if (assistant) {
            setAssistantMoveListener(dlg);
        }
        dlg.setContentPane(panel);
        dlg.setResizable(resizable);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // pack must run before centring, because setLocationRelativeTo uses the dialog's final
        // size; passing null centres it on the screen.
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        return dlg;
    }

    public static void setAssistantMoveListener(final Window window) {
        window.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
            }
        });
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
            }
        });
    }

    /**
     * find all THEMIS projects under the root folder
     */
    public static List<ThemisFolder> findThemisProjects(File root) {
        // Starts a depth-first search with a new list that collects the results.
        return findThemisProjects(root, new ArrayList<ThemisFolder>());
    }

    /**
     * Adds each subfolder that is a project to the list and does not look inside it; other
     * subfolders are searched recursively. A root that cannot be listed adds nothing.
     */
    public static List<ThemisFolder> findThemisProjects(File root, List<ThemisFolder> projects) {
        File[] files = root.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (files != null) {
            for (File file : files) {
                ThemisFolder themisfolder = new ThemisFolder(file);
                if (themisfolder.isProject()) {
                    projects.add(themisfolder);
                } else {
                    findThemisProjects(file, projects);
                }
            }
        }

        return projects;
    }

    /**
     * Zips the project's main files, its database and its data folder. If the project is open, it
     * is closed first after the user confirms.
     */
    public static void exportProjectAsZip(ThemisFolder themis, File destFile) {
        if (!themis.isProject()) {
            app.getDialog().showInfoDialog("project.no-project-selected");
            return;
        }
        // Comparing folders decides whether the project to export is the open one; declining the
        // confirmation cancels the export.
        if (app.getProject().isOpen() && app.getProject().getProjectFolder().equals(themis.getProjectFolder())) {
            if (!app.getDialog().showConfirmDialog("project.project-open-close")) {
                return;
            }
            // Closing runs as a task with a progress dialog, without export and without waiting.
            ThemisTaskWithDialog.createTask("task.close-project", ph -> ProjectHelper.closeProject(new Closing().withoutExport().withoutWaiting(), ph));
        }
        File projectfolder = themis.getProjectFolder();
        // A destination passed in by the caller may be overwritten without asking; only a file
        // chosen in the dialog triggers the overwrite confirmation.
        boolean overwrite = destFile != null;
        if (destFile == null) {
            destFile = new ThemisFileDialog(app.getProject().getResourceText("dialog.save-project-as-zip.title"), ThemisFileDialog.DIALOGTYPE.SAVE, projectfolder.getParentFile(), null, THEMISeditor.getZipFilter(), "zip", false).getSelectedFile();
        }
        if (destFile == null) {
            return;
        }
        // Forces a .zip extension, so "backup" becomes "backup.zip" and "backup.tar" becomes
        // "backup.zip".
        if (!"zip".equalsIgnoreCase(Util.getFileExtension(destFile))) {
            destFile = new File(destFile.getParentFile(), Util.getFileNameWithoutExtension(destFile) + ".zip");
        }
        if (destFile.isFile() && !overwrite) {
            if (!app.getDialog().showConfirmDialog("export.zip-already-exists")) {
                return;
            }
            destFile.delete();
        }

        File zipfile = destFile;

        int numberOfFiles = 4 + Util.countFilesInSubdirectories(new File(projectfolder, "data"));

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            // Entries are named relative to the project folder's parent (see addFileToZip), so
            // every path in the archive starts with the project folder's name, such as
            // "MyProject/db/themis.h2.db".
            Path folder = Paths.get(projectfolder.getAbsolutePath());
            Path zipFilePath = Paths.get(zipfile.getAbsolutePath());
            fos = new FileOutputStream(zipFilePath.toFile());
            zos = new ZipOutputStream(fos);
            // Each counter argument is the start value for that call; no progress handler is
            // passed, so the counters only number the entries.
            addFileToZip(folder, folder, "desktop.ini", zos, null, 1);
            addFileToZip(folder, folder, "statistics.properties", zos, null, 2);
            addFileToZip(folder, folder, "themis.ico", zos, null, 3);
            addFileToZip(folder, folder, "db/themis.h2.db", zos, null, 4);
            addFileToZip(folder, folder, "data", zos, null, 5);
        } catch (IOException ioError) {
            // Streams are closed in finally whether or not the export failed; close errors only
            // print a stack trace.
            Dialogs.getInstance().showErrorDialog("Die ZIP-Datei kann nicht erstellt werden: {0}", ioError.getMessage());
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
    }

    /**
     * Recursively adds a file, or every file below a folder, with entry names relative to root's
     * parent. Returns the counter after it has been increased once for every file and every folder
     * visited.
     */
    private static int addFileToZip(Path root, Path folder, String fn, ZipOutputStream zos, ThemisProgressHandler ph, int counter) {
        File f = new File(folder.toFile(), fn);
        if (f.isDirectory()) {
            File[] ffs = f.listFiles();
            if (ffs != null) {
                for (File ff : ffs) {
                    counter = addFileToZip(root, Paths.get(f.getAbsolutePath()), ff.getName(), zos, ph, counter);
                }
            }
        } else {
            try {
                Path file = Paths.get(f.getAbsolutePath());
                // Read errors for a single file are swallowed, so the export goes on with the
                // remaining files.
                zos.putNextEntry(new ZipEntry(root.getParent().relativize(file).toString()));
                Files.copy(file, zos);
                zos.closeEntry();
                if (ph != null) {
                    ph.progress(counter);
                }
            } catch (IOException ioError) {
            }
        }
        // Example: a data folder with two files, called with 5, gives the files 5 and 6 and
        // returns 8, because the folder itself also counts.
        counter++;
        return counter;
    }

    public static void uploadFileToNextcloud(String url, File f) {
        uploadFileToNextcloud(url, null, f);
    }

    /**
     * The part after the last slash of the public share URL is used as the user name, so a URL
     * ending in "/s/abc" uses "abc"; errors are shown in a dialog and printed.
     */
    public static void uploadFileToNextcloud(String url, String pwd, File f) {
        String user = url.substring(url.lastIndexOf("/") + 1);
        NextcloudWebdav webdav = new NextcloudWebdav();
        webdav.setWebdavUrlFromPublicShare(url);
        try {
            if (pwd == null) {
                webdav.putFile(f, user);
            } else {
                webdav.putFile(f, user, pwd);
            }
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The platform's default directory for file choosers, as an absolute file.
     */
    public static File getDefaultFolder() {
        return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile();
    }

    public static void showFileResultDialog(File destinationFile) {
        showFileResultDialog(destinationFile, true);

    }

    /**
     * Offers "open file", "open folder" and "OK"; if the file does not exist, only "open folder"
     * and "OK" are offered.
     */
    public static void showFileResultDialog(File destinationFile, boolean withOpen) {
        try {
            ThemisProject project = ThemisApplication.getInstance().getProject();
            if (!destinationFile.exists()) {
                withOpen = false;
            }
            String[] options = withOpen
                    ? new String[]{project.getResourceText("export.show-after-done", app.getLocale()),
                        project.getResourceText("export.show-folder-after-done", app.getLocale()),
                        project.getResourceText("core.core.text.ok", app.getLocale())}
                    : new String[]{project.getResourceText("export.show-folder-after-done", app.getLocale()),
                        project.getResourceText("core.core.text.ok", app.getLocale())};

            int option = Dialogs.getInstance().showInfoOptionDialog(
                    project.getResourceText("export.success", app.getLocale()),
                    project.getResourceText("export.info-title", app.getLocale()), options);
            // Option indices shift with the choice set: 0 opens the file, or the folder when
            // withOpen is false, and 1 opens the folder only when withOpen is true.
            if (option == 0) {
                Desktop.getDesktop().open(withOpen ? destinationFile : destinationFile.getParentFile());
            } else if (option == 1 && withOpen) {
                Desktop.getDesktop().open(destinationFile.getParentFile());
            }
        } catch (IOException e) {
        }
    }

    public static void downloadTemplates(DemoPackManager demo) {
        String progressTitle = "Vorlagen herunterladen";
        demo.downloadTemplates(null);

    }

    public static void sendIDElog() {
        ThemisProject project = ThemisApplication.getInstance().getProject();

        String userHome = System.getProperty("user.home");

        // Three candidate log locations under the user's home are tried in order until one exists;
        // if none exists, f ends as the last candidate and the error dialog is shown.
        String[] filenames = new String[]{userHome + "/AppData/Roaming/.themis/dev/var/log/messages.log",
            userHome + "/.themis/dev/var/log/messages.log",
            userHome + "/AppData/Roaming/NetBeans/8.2/var/log/messages.log"};
        int idx = 0;
        File f = null;
        do {
            f = new File(filenames[idx]);
            idx++;
        } while (!f.isFile() && idx < filenames.length);

        // Prepare an e-mail with the log files attached
        if (f.isFile()) {
            ArrayList<File> files = new ArrayList<>();
            files.add(f);
            // Rotated log parts with suffixes .1, .2 and .3 are attached when present.
            for (String nr : new String[]{"1", "2", "3"}) {
                File logPart = new File(f.getAbsolutePath() + "." + nr);
                if (logPart.isFile()) {
                    files.add(logPart);
                }
            }
            // The mail body includes the project statistics, in properties text format, when a
            // project is open, and a no-project note otherwise.
            StringWriter writer = new StringWriter();
            if (project.isOpen() && project != null) {
                Properties stats = project.getProjectStatistics();
                try {
                    stats.store(writer, "");
                } catch (IOException ioex) {
                }
            } else {
                writer.append(project.getResourceText("app.core.window.no-project"));
            }
            THEMISeditor.prepareEmail("info@vendor.example", "IDE log aus THEMIS", "<p>THEMIS Log im Anhang</p>"
                    + "<p><b>THEMIS Version:</b>&nbsp;" + project.getVersion() + "</p>"
                    + "<p><b>Projektinfo:</b></p>"
                    + "<pre>" + writer.toString() + "</pre>", true, files);
        } else {
            ThemisApplication.getInstance().getDialog().showErrorDialog("error.cannot-find-log");
        }
    }

    /**
     * setOpaque(true) is needed for the background colour to be painted; bold items use the big
     * bold font and the others the big plain font.
     */
    public static JMenuItem createMenuItem(String text, Color background, boolean bold, Icon icon) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(background);
        item.setIcon(icon);
        item.setOpaque(true);
        item.setMargin(new Insets(3, 0, 3, 0));
        if (bold) {
            item.setFont(THEMISeditor.fontLabelBigBold);
        } else {
            item.setFont(THEMISeditor.fontLabelBig);
        }
        return item;
    }

    public static JMenu createMenu(String text, Color background, boolean bold, Icon icon) {
        JMenu item = new JMenu(text);
        item.setBackground(background);
        item.setIcon(icon);
        item.setOpaque(true);
        item.setMargin(new Insets(3, 0, 3, 0));
        if (bold) {
            item.setFont(THEMISeditor.fontLabelBigBold);
        } else {
            item.setFont(THEMISeditor.fontLabelBig);
        }
        return item;
    }

    /**
     * Only the background is set; the separator keeps its default foreground.
     */
    public static JSeparator createSeparator(Color background) {
        JSeparator sep = new JSeparator();
        sep.setBackground(background);
        return sep;
    }
}
