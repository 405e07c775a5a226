/*
 * Shared static helpers for the desktop client. They hold the common fonts, colours, icons and
 * message categories, file-chooser filters, and stored dialog sizes and tree expansion state. They
 * also write and overlay images, build Swing form rows for element attributes, run the
 * event-selection and project-closing dialogs, prepare e-mail drafts, and change a few system
 * settings. Lazily built icons and GridBagConstraints, plus the cached application and main
 * window, are shared by every caller. applyAttribute writes back components of the kinds the
 * addAttributeToPanel variants create, looked up by attribute code.
 */
package at.grid.themis.application;

import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.attributes.AbstractAttributePanel;
import at.grid.themis.application.ui.attributes.DocumentAttributePanel;
import at.grid.themis.application.ui.attributes.LongtextAttributePanel;
import at.grid.themis.application.ui.attributes.MeasureAttributePanel;
import at.grid.themis.application.ui.attributes.SizeAttributePanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.signature.old.SignatureManagementFxPanel;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.SimpleAction;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.signature.ThemisSignature;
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
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.jdesktop.swingx.JXDatePicker;
import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Notification;
import org.openide.awt.NotificationDisplayer;
import org.openide.util.Exceptions;
import org.openide.windows.WindowManager;

/**
 * THEMIS Helperklasse
 *
 */
public class THEMIS {

  /**
   * Captured once when the class loads. Methods that use this field see that instance, while
   * several others call ThemisApplication.getInstance() again on each use.
   */
  private static ThemisApplication app = ThemisApplication.getInstance();
  /**
   * Looked up at class load; getMainWindow asks the window manager again while this is still null,
   * so callers should prefer that method to reading the field.
   */
  private static Frame mainWindow = WindowManager.getDefault().getMainWindow();
  /**
   * Filled lazily by getDialogIcon; it stays null when loading fails, so the next call tries
   * again.
   */
  private static BufferedImage dialogIcon = null;

  /**
   * Supplies the descriptions of the plain file filters and a few dialog texts; other texts in
   * this class go through the current project's resource texts instead.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");

  /**
   * Family and sizes feed every shared Font below; they are read only while the class initialises,
   * so changing them later has no effect on fonts already built.
   */
  private static String fontFamily = "Verdana";
  private static int fontSize = 12;
  private static int fontSizeVeryBig = 24;
  private static int fontSizeBig = 15;
  private static int fontSizeSmall = 9;
  
  private static boolean messageAllLicencesInUse = false;
  
  /**
   * Shared fonts built once from the family and sizes above; fontTextfieldFixed alone uses the
   * monospaced Courier family instead.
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

  /**
   * Base palette, all fully opaque (alpha 255); each colour has a light partner used for
   * unselected backgrounds.
   */
  public static Color red = new Color(240, 59, 48, 255);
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
   * Each category colour is a new Color copied from the palette through getRGB, light variant for
   * normal rows and the full colour for the selected state, e.g. defects use lightred and red.
   */
  public static Color COLOR_DEFECT = new Color(THEMIS.lightred.getRGB());
  public static Color COLOR_DEFECT_SEL = new Color(THEMIS.red.getRGB());
  public static Color COLOR_INFO = new Color(THEMIS.lightyellow.getRGB());
  public static Color COLOR_INFO_SEL = new Color(THEMIS.yellow.getRGB());
  public static Color COLOR_CHECK = new Color(THEMIS.lightblue.getRGB());
  public static Color COLOR_CHECK_SEL = new Color(THEMIS.blue.getRGB());
  public static Color COLOR_TASK = new Color(THEMIS.lightbrown.getRGB());
  public static Color COLOR_TASK_SEL = new Color(THEMIS.brown.getRGB());
  /**
   * Standard list colours: white text on blue for a selected row, black on white otherwise.
   */
  public static Color COLOR_LIST_SELECTION_BG = new Color(0, 120, 215, 255);
  public static Color COLOR_LIST_SELECTION_FG = new Color(255, 255, 255, 255);
  public static Color COLOR_LIST_FG = new Color(0, 0, 0, 255);
  public static Color COLOR_LIST_BG = new Color(255, 255, 255, 255);

  /**
   * Loaded relative to this class's package folder, unlike the checkbox and button icons further
   * down, which use absolute resource paths.
   */
  public static final ImageIcon ICON_THEMIS = new ImageIcon(THEMIS.class.getResource("media/icon_themis.gif"));
  public static final ImageIcon ICON_WARN = new ImageIcon(THEMIS.class.getResource("media/icon_warn.gif"));
  public static final ImageIcon ICON_INFO = new ImageIcon(THEMIS.class.getResource("media/icon_info.gif"));
  public static final ImageIcon ICON_DONE = new ImageIcon(THEMIS.class.getResource("media/icon_done.gif"));
  public static final ImageIcon ICON_ERROR = new ImageIcon(THEMIS.class.getResource("media/icon_error.gif"));

  /**
   * Categories accepted by notify; any other number, MESSAGE_INFO included, falls to the default
   * info category and icon.
   */
  public static final int MESSAGE_INFO = 1;
  public static final int MESSAGE_WARNING = 2;
  public static final int MESSAGE_ERROR = 3;
  public static final int MESSAGE_TIPP = 4;
  public static final int MESSAGE_DONE = 5;

  /**
   * Single shared instance, also handed out by getModuleVersionManager.
   */
  public static final ModuleVersionManager moduleVersionManager = new ModuleVersionManager();

  public static String widthMessageDialogs = "200px";


  /**
   * Code:Breite in Pixel:Datentyp
   */
  public static String[] observationListAttributes = new String[]{
    "type:60:string", "fullnumber:40:int",
    "plan:130:string", "location:130:string",
    "referencedate:80:date", "editor:60:string",
    "control:80:string", "observationtitle:100:string",
    "description:200:string", "observationdescription:200:string",
    "langtext1:200:string", "langtext2:200:string",
    "measure:200:string", "duedate:80:date",
    "done:80:string", "contactname:80:string",
    "observationtype:80:string", "priority:80:string",
    "risk:40:string", "topic:80:string",
    "code:80:string", "freetext1:80:string",
    "freetext2:80:string", "freetext3:80:string",
    "quantity:80:string", "hasimage:55:string",
    "hasaudio:55:string"
  };

  /**
   * Code:Breite in Pixel:Datentyp
   */
  public static String[] locationListAttributes = new String[]{
    "locnumber:40:int", "plan:100:string",
    "location:100:string", "locationgroup:70:string",
    "loccode:70:string", "code2:70:string",
    "list1:70:string", "list2:70:string",
    "barcode:70:string"};

  
  
  /**
   * Every member is static; an instance carries no state of its own.
   */
  public THEMIS() {
  }

  /**
   * Splits each spec on ':' and keeps only the code, e.g. "fullnumber:40:int" gives "fullnumber";
   * the order follows the array, and each call builds a new list.
   */
  public static ArrayList<String> getObservationTableColumnsAll() {
    ArrayList<String> result = new ArrayList<String>();
    for (String s : observationListAttributes) {
      result.add(s.split(":")[0]);
    }
    return result;
  }

  /**
   * Same split as for observations, over the location specs; "locnumber:40:int" yields
   * "locnumber".
   */
  public static ArrayList<String> getLocationTableColumnCodesAll() {
    ArrayList<String> result = new ArrayList<String>();
    for (String s : locationListAttributes) {
      result.add(s.split(":")[0]);
    }
    return result;
  }

  /**
   * Returns the full "code:width:type" strings unsplit, so callers that need the width or type
   * must split them themselves.
   */
  public static ArrayList<String> getLocationTableColumnsAll() {
    ArrayList<String> result = new ArrayList<String>();
    for (String s : locationListAttributes) {
      result.add(s);
    }
    return result;
  }

  /**
   * Synchronized on the class object and delegates to the instance current at call time, not to
   * the cached app field.
   */
  public static synchronized ThemisLicense getLicense() {
    return ThemisApplication.getInstance().getLicense();
  }

  /**
   * Each call starts its own java.util.Timer whose thread clears the notification; the delay is
   * seconds times 1000 milliseconds, so 5 gives 5000 ms.
   */
  public static void dismissNotify(int seconds, final Notification notify) {
    new Timer().schedule(new TimerTask() {
      @Override
      public void run() {
        notify.clear();
      }
    }, seconds * 1000);
  }

  /**
   * Maps the category to a NetBeans category and icon: warning and error get their own; tip and
   * done both show as INFO, but with the application icon and the done icon; everything else is
   * INFO with the info icon. The returned Notification can be passed to dismissNotify.
   */
  public static Notification notify(int category, String title, String text) {
    ImageIcon icon = null;
    NotificationDisplayer.Category cat = null;
    switch (category) {
      case MESSAGE_WARNING:
        cat = NotificationDisplayer.Category.WARNING;
        icon = ICON_WARN;
        break;
      case MESSAGE_ERROR:
        cat = NotificationDisplayer.Category.ERROR;
        icon = ICON_ERROR;
        break;
      case MESSAGE_TIPP:
        cat = NotificationDisplayer.Category.INFO;
        icon = ICON_THEMIS;
        break;
      case MESSAGE_DONE:
        cat = NotificationDisplayer.Category.INFO;
        icon = ICON_DONE;
        break;
      default:
        cat = NotificationDisplayer.Category.INFO;
        icon = ICON_INFO;
    }
    // The title is looked up as a resource key, so a null title becomes an empty string before the
    // lookup.
    if (title == null) {
      title = "";
    }
    // Title and text both go through getResourceText, so callers may pass resource keys as well as
    // literal text.
    return NotificationDisplayer.getDefault()
            .notify(ThemisApplication.getInstance().getProject().getResourceText(title),
                    icon, ThemisApplication.getInstance().getProject().getResourceText(text), null,
                    NotificationDisplayer.Priority.NORMAL,
                    cat);
  }

  /**
   * Accepts only directories, and also rejects any directory whose parent holds
   * statistics.properties together with either db/themis.h2.db or db/themis.lock. Once the chooser
   * is inside a project folder, its subfolders are therefore hidden.
   */
  public static FileFilter getProjectFileFilter() {
    FileFilter ff = new FileFilter() {

      @Override
      public boolean accept(File pathname) {
        // The three files are resolved against the parent of the candidate, not the candidate
        // itself.
        File f1 = new File(pathname.getParentFile(), "statistics.properties");
        File f2 = new File(pathname.getParentFile(), "db/themis.h2.db");
        File f3 = new File(pathname.getParentFile(), "db/themis.lock");
        if (f1.exists() && (f2.isFile() || f3.isFile())) {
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
        return toString();
      }

    };
    return ff;

  }

  /**
   * Accepts directories only; plain files are never shown.
   */
  public static FileFilter getFolderFilter() {
    FileFilter ff = new FileFilter() {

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
        return toString();
      }

    };
    return ff;

  }

  /**
   * Builds a filter for a single extension; FileNameExtensionFilter compares extensions without
   * regard to case.
   */
  public static FileFilter getFileExtensionFilter(String ext, String desc) {
    return new FileNameExtensionFilter(desc, ext);
  }

  /**
   * The filters down to getPdfFilter take their description from the static bundle; the ones after
   * it use the current project's resource texts.
   */
  public static FileFilter getFileFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.imageAndAudioFiles.text"),
            "jpg", "jpeg", "gif", "png", "wav", "JPG", "JPEG", "GIF", "PNG", "WAV");
  }

  public static FileFilter getImageFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.images.text"),
            "jpg", "jpeg", "gif", "png", "JPG", "JPEG", "GIF", "PNG");
  }

  public static FileFilter getCsvFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.csv.text"),
            "csv", "txt", "CSV", "TXT");
  }

  public static FileFilter getCsvXlsFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.csvxls.text"),
            "csv", "txt", "xlsx", "CSV", "TXT", "XLSX");
  }

  public static FileFilter getReportExcelFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplate.text"),
            "xlsx", "xlsm", "XLSX", "XLSM");
  }

  public static FileFilter getReportWordFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplateword.text"),
            "docx", "DOCX");
  }

  public static FileFilter getZipFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.zip.text"),
            "zip", "ZIP");
  }

  public static FileFilter getLayoutFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.layout.text"),
            "layout");
  }

  public static FileFilter getPdfFilter() {
    return new FileNameExtensionFilter(bundle.getString("THEMIS.pdf.text"),
            "pdf", "PDF");
  }

  /**
   * Description comes from the open project's resource texts, so the project must be reachable
   * when the filter is built.
   */
  public static FileFilter getDatabaseFilter() {
    return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("THEMIS.database.text"),
            "db");
  }

  public static FileFilter getThemisFileFilter() {
    return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("dialog.load.protocol-template.tms"),
            "themis");
  }

  public static FileFilter getProjectTemplateFilter() {
    return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("THEMIS.template.text"),
            "themis", "THEMIS", "xlsx", "XLSX");
  }

  public static FileFilter getProjectListFileFilter() {
    return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("filefilter.projectlist"),
            "projectlist");
  }

  /**
   * Turns the text typed in a field into a file beside f, adding ".ext" when missing. For example,
   * f=/out/a.pdf, text "report", ext "pdf" gives /out/report.pdf, and the field then shows
   * "report.pdf". A null f or blank text clears the field and returns null.
   */
  public static File getSelectedFile(JTextField fld, File f, String ext) {
    boolean emptyText = "".equals(fld.getText().trim());
    if (f == null || emptyText) {
      fld.setText("");
      return null;
    }
    File selFile = emptyText ? f : new File(f.getParentFile(), fld.getText());
    // The extension test ignores case, so "Report.PDF" is kept as typed and gets no second
    // extension.
    if (!(selFile.getName().toLowerCase().endsWith("." + ext.toLowerCase()))) {
      selFile = new File(selFile.getParentFile(), selFile.getName() + "." + ext);
    }
    fld.setText(selFile.getName());
    return selFile;
  }

  /**
   * Stores only the size under dialogcode; the position is not saved, because the apply methods
   * always re-centre on the main window.
   */
  public static void saveWindowSizeAndLocation(String dialogcode, Window dlg) {
    ThemisUtil.setWindowSize(dialogcode, dlg.getSize(), app);
  }

  /**
   * Uses the stored size, or the defaults when none exists, as both actual and preferred size,
   * then centres the window.
   */
  public static void applyWindowSizeAndLocation(String dialogcode, Window dlg, int defaultWidth, int defaultHeight) {
    Dimension windowSize = getWindowSize(dialogcode, app);
    if (windowSize == null) {
      windowSize = new Dimension(defaultWidth, defaultHeight);
    }
    dlg.setSize(windowSize);
    dlg.setPreferredSize(windowSize);
    // Reads the mainWindow field directly; if it is still null, setLocationRelativeTo centres on
    // the screen instead.
    dlg.setLocationRelativeTo(mainWindow);
  }

  /**
   * Passes -1,-1 as the minimum, which switches both minimum checks off.
   */
  public static void applyWindowSizeAndLocation(String dialogcode, JDialog dlg, int defaultWidth, int defaultHeight) {
    applyWindowSizeAndLocation(dialogcode, dlg, new Dimension(defaultWidth, defaultHeight), new Dimension(-1, -1));
  }

  /**
   * Same as the default-size overload, but also enforces a minimum width and height.
   */
  public static void applyWindowSizeAndLocation(String dialogcode, JDialog dlg, int defaultWidth, int defaultHeight, int minWidth, int minHeight) {
    applyWindowSizeAndLocation(dialogcode, dlg, new Dimension(defaultWidth, defaultHeight), new Dimension(minWidth, minHeight));
  }

  /**
   * A minimum applies only when it is above zero and the chosen size falls below it. For example,
   * a stored 300x200 with a minimum of 400x0 becomes 400x200.
   */
  public static void applyWindowSizeAndLocation(String dialogcode, JDialog dlg, Dimension defaultDim, Dimension minDim) {
    Dimension windowSize = getWindowSize(dialogcode, app);
    if (windowSize == null) {
      windowSize = new Dimension(defaultDim.width, defaultDim.height);
    }
    // getWindowSize returns a new Dimension each time, so changing its fields here does not alter
    // any stored value.
    if (minDim.height > 0 && windowSize.height < minDim.height) {
      windowSize.height = minDim.height;
    }
    if (minDim.width > 0 && windowSize.width < minDim.width) {
      windowSize.width = minDim.width;
    }
    dlg.setSize(windowSize);
    dlg.setPreferredSize(windowSize);
    dlg.setLocationRelativeTo(mainWindow);
  }

  /**
   * Passes -1 defaults, so this overload returns null when no size has been stored.
   */
  public static Dimension getWindowSize(String dialogcode, ThemisApplication app) {
    return getWindowSize(dialogcode, -1, -1, app);
  }

  /**
   * Reads the configuration key "dialog.<code>.size" and parses it as "width,height". Each part is
   * parsed as a double and truncated, so "812.0,600.7" gives 812x600. Without a stored value, the
   * defaults are returned only when both are zero or more.
   */
  public static Dimension getWindowSize(String dialogcode, int defaultWidth, int defaultHeight, ThemisApplication app) {
    // The dialog code is used as the replacement text of replaceAll, so it must not contain '$' or
    // '\'.
    String dim = app.getConfiguration("dialog.#.size".replaceAll("#", dialogcode));
    if (dim == null) {
      if (defaultHeight >= 0 && defaultWidth >= 0) {
        return new Dimension(defaultWidth, defaultHeight);
      }
      return null;
    } else {
      String[] dims = dim.split(",");
      return new Dimension((int) Double.parseDouble(dims[0]), (int) Double.parseDouble(dims[1]));
    }
  }

  /**
   * Fetches the main window from the window manager again and overwrites the cached field.
   */
  public static void setMainWindow() {
    mainWindow = WindowManager.getDefault().getMainWindow();
  }

  /**
   * Lazily refreshes the cached frame, which createDialog and the dialog helpers use as owner and
   * centring reference.
   */
  public static Frame getMainWindow() {
    if (mainWindow == null) {
      setMainWindow();
    }
    return mainWindow;
  }

  /**
   * Restores a state from getTreeExpansionState, e.g. "0,3,": split drops the trailing empty part
   * and rows 0 then 3 are expanded. Rows were recorded with all expansions open, and expanding in
   * ascending order puts each later row back in place. Rows past the current count are skipped; a
   * non-numeric entry throws NumberFormatException.
   */
  public static void applyTreeExpansionState(JTree tree, String state) {
    if ("".equals(state)) {
      return;
    }
    String[] indexes = state.split(",");
    for (String st : indexes) {
      int row = Integer.parseInt(st);
      if (row < tree.getRowCount()) {
        tree.expandRow(row);
      }
    }
  }

  /**
   * Lists every expanded row index followed by a comma, e.g. "0,2,5,"; a tree with nothing
   * expanded gives "", which applyTreeExpansionState treats as nothing to do.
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
   * Rechnet eine Geometrie anhand der Plankalibrierung in Panelkoordinaten um.
   * Ohne Kalibrierung wird die Geometrie unverändert geliefert.
   */
  public static SimpleGeometry transformGeometryToPanel(SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
    // Tolerates a null plan by returning the geometry unchanged.
    if (plan != null && plan.isCalibrated()) {
      // Uses the current plan file's own calibration geometry when it has one; otherwise it uses
      // the calibration stored on the calibrated plan file element. Either way the panel image
      // height is passed along.
      if (plan.isCurrentPlanfileCalibrated()) {
        return geom.retransform(panel.getImageHeight(), plan.getGeometry());
      } else {
        return geom.retransform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
      }
    } else {
      return geom;
    }
  }

  /**
   * Rechnet eine Geometrie aus Panelkoordinaten anhand der Plankalibrierung in
   * Plankoordinaten um.
   */
  public static SimpleGeometry transformGeometryToPlan(SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
    // Unlike transformGeometryToPanel, this dereferences plan at once, so callers must pass a
    // non-null plan.
    if (plan.isCalibrated()) {
      if (plan.isCurrentPlanfileCalibrated()) {
        return geom.transform(panel.getImageHeight(), plan.getGeometry());
      } else {
        return geom.transform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
      }
    } else {
      return geom;
    }
  }

  /**
   * Reads the source image and delegates; a read failure shows an error dialog and returns false.
   */
  public static boolean createImageFile(File inputFile, File outputFile, float quality) {
    try {
      return createImageFile(ImageIO.read(inputFile), outputFile, quality);
    } catch (IOException ex) {
      Dialogs.getInstance().showErrorDialog("error.cannot-read-file");
      return false;
    }
  }

  /**
   * Writes the image in the format named by the output file's extension, returning true on
   * success. Any exception, including a missing writer for that extension, ends in an error dialog
   * and false.
   */
  public static boolean createImageFile(BufferedImage bufimg, File outputFile, float quality) {
    ImageWriter writer = null;
    try {
      String ext = Util.getFileExtension(outputFile);
      // A file with no extension gives no format name, so it is rejected before a writer is looked
      // up.
      if ("".equals(ext)) {
        Dialogs.getInstance().showErrorDialog("error.unknown-image-format");
        return false;
      }
      // ImageIO knows that writer as "tiff", so a ".tif" file name is mapped to that format name.
      if ("tif".equalsIgnoreCase(ext)) {
        ext = "tiff";
      }
      // When no writer exists for the format, next() throws NoSuchElementException, and the outer
      // catch reports it.
      Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(ext);
      writer = iter.next();
      // Quality is only meaningful between 0.0 and 1.0 and only for formats that offer a
      // compression type, such as JPEG.
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      // Formats that cannot compress throw from setCompressionMode; that exception is swallowed,
      // so such images are still written with default settings.
      try {
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        if (iwp.getCompressionType() != null) {
          iwp.setCompressionQuality(quality);
        }
      } catch (Exception ignored) {
      }
      // The stream is closed by try-with-resources before the writer is disposed.
      try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
        writer.setOutput(ios);
        IIOImage image = new IIOImage(bufimg, null, null);
        writer.write(null, image, iwp);
      }
      writer.dispose();
      return true;

    } catch (Exception ex) {
      Dialogs.getInstance().showErrorDialog("error.cannot-read-imagefile");
    }
    return false;
  }

  /**
   * Returns null for a missing path, for a file ImageIO cannot decode (read returns null), or
   * after a logged exception; otherwise it delegates to the BufferedImage overload.
   */
  public static BufferedImage createImage(ArrayList<SimpleGeometry> drawings, File imagefile, int width) {
    if (imagefile == null || !imagefile.isFile()) {
      return null;
    }
    try {
      BufferedImage bi = ImageIO.read(imagefile);
      if (bi == null) {
        return null;
      } else {
        return createImage(drawings, bi, width);
      }
    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
    } catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    return null;
  }

  /**
   * Without drawings, returns the source image itself, or a copy resized with Util.resizeImage
   * when width is zero or more. With drawings, it renders them over the image on an off-screen
   * ImagePanel and returns the panel's image. A negative width means keep the rendered size.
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
      } else {
        // The panel is built only to render; it is never shown.
        ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
        panel.setBackgroundImage(bi);
        for (SimpleGeometry geometry : drawings) {
          // Sets line width 8 on the caller's own geometry objects, so their display settings stay
          // changed after this returns.
          geometry.getDisplay().setLinewidth(8);
          panel.addGeometry(geometry);
        }
        if (width < 0) {
          return panel.getAsBufferedImage();
        } else {
          return Util.resizeImage(panel.getAsBufferedImage(), width);
        }
      }
    } catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    return null;
  }

  /**
   * Encodes the image as JPEG into memory and hands the bytes to the PDF library's Image factory;
   * null input or any exception gives null.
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
    } catch (Exception ex) {
      Exceptions.printStackTrace(ex);
    }
    return null;
  }

  /**
   * Created on first request and then shared by every checkbox that uses setCheckboxIcon.
   */
  private static Icon checkboxIcon = null;
  private static Icon checkboxIconSelected = null;

  /**
   * Loads each icon on first use for its selected state and returns the cached instance
   * afterwards.
   */
  public static Icon getCheckboxIcon(boolean selected) {
    if (selected) {
      if (checkboxIconSelected == null) {
        checkboxIconSelected = new ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/checkbox_selected24.gif"));
      }
      return checkboxIconSelected;
    } else {
      if (checkboxIcon == null) {
        checkboxIcon = new ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/checkbox24.gif"));
      }
      return checkboxIcon;
    }
  }

  /**
   * Setting both icons makes the box swap images as its selection changes.
   */
  public static void setCheckboxIcon(JCheckBox chk) {
    chk.setIcon(getCheckboxIcon(false));
    chk.setSelectedIcon(getCheckboxIcon(true));
  }

  /**
   * Varargs form; with no arguments it does nothing.
   */
  public static void setCheckboxIcon(JCheckBox... chks) {
    for (JCheckBox chk : chks) {
      setCheckboxIcon(chk);
    }
  }

  /**
   * Passing null makes the area inherit its container's traversal keys, which normally include Tab
   * and Shift+Tab, so those keys move focus instead of being typed into the text.
   */
  public static void removeUsualTabBehavior(JTextArea textarea) {
    textarea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    textarea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
  }

  /**
   * Returns the shared instance created at class load.
   */
  public static ModuleVersionManager getModuleVersionManager() {
    return moduleVersionManager;
  }

  /**
   * Makes sure an event is current before an action, returning whether one is. With a *.themis
   * file open directly, checkNoEvent decides first and the selection manager's event id settles
   * the result. Otherwise an event is reused or created automatically when the setting allows, or
   * the user is asked to cancel, create or pick one.
   */
  public static boolean checkAndCreateEvent() {
    ThemisApplication app = ThemisApplication.getInstance();
    // An existing current event (id above zero) ends the check at once. When checkNoEvent returns
    // true, the chain falls through to the creation branch below.
    if (app.getProject().getCurrentEventId() > 0l) {
      return true;
    } else if (app.getProject().isThemisFileDirectAccess() && !checkNoEvent(null)) {
      // Ausnahme: Beim direkten Editieren einer *.themis-Datei
      return app.getProject().getSelectionManager().getCurrentEventId() > 0l;
    } else {
      // Fetched before the branch because both paths need it: automatic mode looks for a reusable
      // event, and manual mode picks the button set from it.
      ArrayList<CmsBasicElement> eventsForToday = app.getProject().getEventsForToday();
      // In automatic mode the first of today's events whose title begins with the configured
      // default title is reused.
      if (app.getSettings().getDoAutoGenerateEvent()) {
        String defaultTitle = app.getSettings().getTerm(ThemisSettings.Term.NewEventTitle);
        for (CmsBasicElement e : eventsForToday) {
          // The prefix match means that with default "Visit", an event titled "Visit 2" also
          // counts.
          if (e.getTitle().startsWith(defaultTitle)) {
            CmsEvent event = (CmsEvent) app.getProject().loadElement(e.getId(), app.getProject().getUser());
            // The first matching event that is signed stops the search, so any later unsigned
            // match is ignored and a fresh event is created.
            if (event.isSigned()) {
              break;
            } else {
              app.getProject().setCurrentEvent(event, true);
              return true;
            }
          }
        }
        // The new event gets the default title, today's date and the current time as "HH:mm" in
        // the application time zone, and it is saved before it becomes current.
        CmsEvent event = (CmsEvent) app.getProject().createElement("event");
        event.setAttributeValue("title", defaultTitle);
        event.getDateAttribute("date").setDate(new Date());
        event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm", app.getTimeZone()));
        event.save();
        // Fires EVENT_SAVED with the new id so the rest of the application can react before the
        // event is made current.
        app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.setId(event.getId()));
        app.getProject().setCurrentEvent(event);
        return true;
      } else {
        // Without automatic creation the user gets a two-button dialog, cancel or create, unless
        // events exist today.
        String txt = app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale());

        String[] buttons = new String[]{
          app.getProject().getResourceText("app.core.text.cancel", app.getLocale()),
          app.getProject().getResourceText("event.buttoncreatenew", app.getLocale())
        };
        // With events for today, a third button lets the user pick one from the event list.
        if (eventsForToday.size() > 0) {
          txt = app.getProject().getResourceText("app.core.text.noevent.createorselect", app.getLocale());

          buttons = new String[]{
            app.getProject().getResourceText("app.core.text.cancel", app.getLocale()),
            app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()),
            app.getProject().getResourceText("event.buttonshowselect", app.getLocale())
          };
        }
        // The result is the index of the chosen button.
        switch (app.getDialog().showConfirmDialogWithOptions(txt, "", buttons)) {
          // Cancel leaves no event selected and reports false.
          case 0: {
            return false;
          }
          // Creation goes through an event panel; success is read back from the project's current
          // event id.
          case 1: {
            EventPanel event = new EventPanel();
            event.createEvent();
            return app.getProject().getCurrentEventId() >= 0l;
          }
          // Any other result, including the third button, shows the event list and reports whether
          // the user made an event current there.
          default: {
            ViewHelper.showEventList();
            return app.getProject().getCurrentEventId() >= 0l;
          }
        }
      }
    }
  }

  /**
   * Starts the directory dialog in the project root folder setting, or in the last opened project
   * folder when that is null, and returns the dialog's selected file.
   */
  public static File chooseThemisRootFolder() {
    ThemisApplication app = ThemisApplication.getInstance();
    // getValue(true) is passed the same flag for both settings.
    File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
    if (rootFolder == null) {
      rootFolder = app.getSettings().getFolderOpenProject().getValue(true);
    }
    File f = new ThemisFileDialog(bundle.getString("ThemisFileDialog.chooseRootFolder.text"),
            ThemisFileDialog.DIALOGTYPE.DIRECTORY, rootFolder, null, null, null, false).getSelectedFile();
    return f;
  }

  /**
   * Uses a fixed built-in recipient and a single optional attachment.
   */
  public static void prepareEmail(String subject, String text, boolean asHTML, File attach) {
    prepareEmail("info@software.example", subject, text, asHTML, attach);
  }

  /**
   * Wraps the optional single attachment in a list; null means a mail without attachments.
   */
  public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, File attach) {
    ArrayList<File> files = new ArrayList<File>();
    if (attach != null) {
      files.add(attach);
    }
    prepareEmail(recipient, subject, text, asHTML, files);
  }

  /**
   * Delegates with storeInProject set to true.
   */
  public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments) {
    prepareEmail(recipient, subject, text, asHTML, attachments, true);
  }

  /**
   * Builds a MIME draft and writes it as an .eml file into the project's temp folder, then opens
   * it with the desktop's default handler. The message is never sent from here.
   */
  public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments, boolean storeInProject) {
    try {
      ThemisApplication.getInstance().getProject();

      // The file name carries a timestamp in Util.DATETIME_FILE format and the project time zone;
      // a file with the same name is deleted before writing.
      File folder = ThemisApplication.getInstance().getProject().getTempfileLocation();
      File emailFile = new File(folder, "message_" + Util.formatDate(new Date(), Util.DATETIME_FILE, ThemisApplication.getInstance().getProject().getTimeZone()) + ".eml");
      if (emailFile.isFile()) {
        emailFile.delete();
      }
      // Only the transport protocol is set, because the message is written to a file and no
      // connection is made.
      Properties props = new Properties();
      props.setProperty("mail.transport.protocol", "smtp");

      // Session.getDefaultInstance returns a session shared by the whole process; the properties
      // matter only on its first creation.
      Session mailSession = Session.getDefaultInstance(props, null);
      MimeMessage message = new MimeMessage(mailSession);
      // Without a recipient no TO header is written, leaving the address for the user to fill in.
      if (recipient != null) {
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
      }
      message.setSubject(subject);
      // X-Unsent: 1 is a header many mail clients read as an unsent draft, so the file opens for
      // editing rather than as received mail.
      message.setHeader("X-Unsent", "1");

      // The body text comes first as text/html or text/plain; each attachment follows as its own
      // part.
      Multipart multipart = new MimeMultipart();
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setContent(text, "text/" + (asHTML ? "html" : "plain"));
      multipart.addBodyPart(messageBodyPart);

      if (attachments != null) {
        for (File attach : attachments) {
          messageBodyPart = new MimeBodyPart();
          // Each attachment is read from disk only when the message is written, and takes its part
          // name from the file name.
          DataSource source = new FileDataSource(attach);

          messageBodyPart.setDataHandler(new DataHandler(source));
          messageBodyPart.setFileName(attach.getName());
          multipart.addBodyPart(messageBodyPart);
        }
      }

      // saveChanges fills in derived headers such as Content-Type before the message is
      // serialised.
      message.setContent(multipart);
      message.saveChanges();

      // I/O errors, including a failing Desktop.open, and MessagingException are logged.
      try (FileOutputStream fos = new FileOutputStream(emailFile)) {
        message.writeTo(fos);
        fos.flush();
      }

      // Desktop.open hands the .eml file to whatever program the system associates with that
      // extension.
      Desktop.getDesktop().open(emailFile);

    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
    } catch (MessagingException ex) {
      Exceptions.printStackTrace(ex);
    }
  }

  /**
   * Synchronises the maximum heap in etc/themis.conf, relative to the working directory, with the
   * "system.system.ram" setting in megabytes (default 2500). Returns true and asks for a restart
   * when the file was rewritten. An IOException is logged as severe and gives false.
   */
  public static boolean updateThemisConf() {
    try {
      int ramSetting = Util.parseInt(ThemisApplication.getInstance().getConfiguration("system.system.ram", "2500"), 2500);
      boolean changed = false;
      Properties props = new Properties();
      // The launcher configuration is read as a properties file; default_options holds the JVM
      // options.
      FileInputStream fis = new FileInputStream("etc/themis.conf");
      props.load(fis);
      fis.close();
      // The last integer in default_options is taken as the current heap size. For example,
      // "-J-Xms512m -J-Xmx2048m" gives 2048.
      String ramConfString = props.getProperty("default_options");
      // Pattern matches runs of digits only, so units and flags are ignored.
      Pattern pattern = Pattern.compile("\\d+");
      List<String> allMatches = new ArrayList<>();
      Matcher m = pattern.matcher(ramConfString);
      while (m.find()) {
        allMatches.add(m.group());
      }
      // Stays -1 when default_options contains no digits.
      int ramConf = -1;
      if (!allMatches.isEmpty()) {
        ramConf = Util.parseInt(allMatches.get(allMatches.size() - 1), -1);
      }
      props.getProperty("jdkhome", null);
      // Only the exact "-J-Xmx<old>m" text is replaced. With a setting of 4000 and 2048 found,
      // "-J-Xmx2048m" becomes "-J-Xmx4000m".
      if (ramSetting != ramConf) {
        props.put("default_options", ramConfString.replaceAll("-J-Xmx" + ramConf + "m", "-J-Xmx" + ramSetting + "m"));
        changed = true;
      }
      // Properties.store writes the whole file back in properties format with escaping and a date
      // comment line.
      if (changed) {
        ThemisApplication.getInstance().setConfiguration("system.system.ram", Integer.toString(ramSetting), false);
        FileOutputStream fos = new FileOutputStream("etc/themis.conf");
        props.store(fos, null);
        fos.close();
        Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
      }
      return changed;
    } catch (IOException ex) {
      // Reading and writing failures end here; the method then returns false.
      ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());
    }
    return false;
  }

  /**
   * Builds a row with a combo of element summaries, a confirm button and a "neu" button. Confirm
   * appends the selected summary's text to fld on a new line. "Neu" creates a company through
   * ContactPanel and adds it to the combo when saved.
   */
  public static JPanel getContactListWithAddOption(ArrayList<CmsElementSummary> eles, JTextArea fld, boolean withTitle, boolean withSummary) {
    final int inset = 3;
    JPanel pm = new JPanel(new GridBagLayout());
    DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<CmsElementSummary>();
    // The combo lists the summaries in the order given; DefaultComboBoxModel preselects the first
    // one added.
    for (CmsElementSummary ele : eles) {
      model.addElement(ele);
    }
    JComboBox combo = new JComboBox<CmsElementSummary>(model);
    combo.setRenderer(new SimpleTextRenderer());
    combo.setFont(fontList);
    combo.setMaximumSize(new Dimension(1000, 30));
    combo.setMinimumSize(new Dimension(50, 30));
    combo.setPreferredSize(new Dimension(120, 30));
    JButton btnSelect = new JButton("");
    btnSelect.setIcon(new ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/confirm.gif")));
    btnSelect.setFont(fontButton);
    btnSelect.setMaximumSize(new Dimension(40, 35));
    btnSelect.setMinimumSize(new Dimension(40, 35));
    btnSelect.setPreferredSize(new Dimension(40, 35));
    // Nothing is appended when no item is selected.
    btnSelect.addActionListener(action -> {
      String txt = fld.getText().trim();
      CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
      if (sel != null) {
        // Builds "title\nsummary" from the enabled parts and trims it. With only the title
        // enabled, "A\n" becomes "A". With both disabled, the empty text falls back to the title.
        String txtAdd = ((withTitle ? sel.getTitle() : "") + "\n" + (withSummary ? sel.getSummary() : "")).trim();
        if ("".equals(txtAdd)) {
          txtAdd = sel.getTitle();
        }
        fld.setText(("".equals(txt) ? "" : (txt + "\n")) + txtAdd);
      }
    });
    // The new company is created first; it is added to the combo only if ContactPanel reports it
    // saved, so a cancelled entry leaves the list unchanged.
    JButton btnAdd = new JButton("neu");
    btnAdd.setIcon(new ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/add2.gif")));
    btnAdd.setFont(fontButton);
    btnAdd.setMaximumSize(new Dimension(150, 35));
    btnAdd.setMinimumSize(new Dimension(60, 35));
    btnAdd.setPreferredSize(new Dimension(80, 35));
    btnAdd.addActionListener(action -> {
      CmsCompany c = (CmsCompany) app.getProject().createElement("company");
      ContactPanel cp = new ContactPanel(c);
      // isSaved is read right after the panel is constructed.
      if (cp.isSaved()) {
        model.addElement(new CmsElementSummary(c));
      }
    });

    // The combo takes weightx 1 so it absorbs all extra width, while the buttons keep their
    // preferred sizes.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(inset, inset, inset, inset);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.weightx = 1;
    gbc.weighty = 0.0f;
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridy = 0;
    pm.add(combo, gbc);

    gbc = new GridBagConstraints();
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(inset, inset, inset, inset);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.weightx = 0;
    gbc.weighty = 0.0f;
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridy = 0;
    pm.add(btnSelect, gbc);
    // Both buttons are added with the same constraints; GridBagLayout copies the constraints on
    // each add, and RELATIVE gridx places the second button after the first.
    pm.add(btnAdd, gbc);

    return pm;
  }

  /**
   * The shared constraint getters each build their object once and hand the same instance to every
   * caller. GridBagLayout copies constraints on add, so sharing works only while callers leave the
   * fields unchanged; a change would affect every later layout.
   */
  private static GridBagConstraints gbcHeading = null;

  /**
   * Heading constraints fill the whole row (REMAINDER), add 15 pixels of internal height and leave
   * no bottom inset so the heading sits close to what follows.
   */
  public static GridBagConstraints getConstraintHeading() {
    if (gbcHeading == null) {
      gbcHeading = new GridBagConstraints();
      gbcHeading.insets = new Insets(3, 3, 0, 3);
      gbcHeading.anchor = GridBagConstraints.WEST;
      gbcHeading.weightx = 0.0f;
      gbcHeading.weighty = 0.0f;
      gbcHeading.gridwidth = GridBagConstraints.REMAINDER;
      gbcHeading.gridx = GridBagConstraints.RELATIVE;
      gbcHeading.gridy = GridBagConstraints.RELATIVE;
      gbcHeading.fill = GridBagConstraints.HORIZONTAL;
      gbcHeading.ipady = 15;
    }
    return gbcHeading;
  }

  private static GridBagConstraints gbcLabel = null;

  /**
   * Same as the heading constraints without the extra height, so label and field stack tightly.
   */
  public static GridBagConstraints getConstraintLabel() {
    if (gbcLabel == null) {
      gbcLabel = new GridBagConstraints();
      gbcLabel.insets = new Insets(3, 3, 0, 3);
      gbcLabel.anchor = GridBagConstraints.WEST;
      gbcLabel.weightx = 0.0f;
      gbcLabel.weighty = 0.0f;
      gbcLabel.gridwidth = GridBagConstraints.REMAINDER;
      gbcLabel.gridx = GridBagConstraints.RELATIVE;
      gbcLabel.gridy = GridBagConstraints.RELATIVE;
      gbcLabel.fill = GridBagConstraints.HORIZONTAL;
    }
    return gbcLabel;
  }

  private static GridBagConstraints gbcContent = null;

  /**
   * Content constraints take a full row with weightx 1, insets on all sides and 7 pixels of
   * internal padding in both directions.
   */
  public static GridBagConstraints getConstraintContent() {
    if (gbcContent == null) {
      gbcContent = new GridBagConstraints();
      gbcContent.insets = new Insets(3, 3, 3, 3);
      gbcContent.anchor = GridBagConstraints.WEST;
      gbcContent.weightx = 1.0f;
      gbcContent.weighty = 0.0f;
      gbcContent.gridwidth = GridBagConstraints.REMAINDER;
      gbcContent.gridx = GridBagConstraints.RELATIVE;
      gbcContent.gridy = GridBagConstraints.RELATIVE;
      gbcContent.fill = GridBagConstraints.HORIZONTAL;
      gbcContent.ipadx = 7;
      gbcContent.ipady = 7;
    }
    return gbcContent;
  }

  private static GridBagConstraints gbcChecklistText = null;

  /**
   * RELATIVE gridwidth lets the text take every cell but the last, so the following form component
   * with REMAINDER ends the row. Weights 2 and 1 split extra width 2:1 between text and form.
   */
  public static GridBagConstraints getConstraintChecklistText() {
    if (gbcChecklistText == null) {
      gbcChecklistText = new GridBagConstraints();
      gbcChecklistText.insets = new Insets(3, 3, 3, 3);
      gbcChecklistText.anchor = GridBagConstraints.WEST;
      gbcChecklistText.weightx = 2.0f;
      gbcChecklistText.weighty = 0.0f;
      gbcChecklistText.gridwidth = GridBagConstraints.RELATIVE;
      gbcChecklistText.gridx = GridBagConstraints.RELATIVE;
      gbcChecklistText.gridy = GridBagConstraints.RELATIVE;
      gbcChecklistText.fill = GridBagConstraints.HORIZONTAL;
    }
    return gbcChecklistText;
  }

  private static GridBagConstraints gbcChecklistForm = null;

  /**
   * Ends its row (REMAINDER); also used alone for headings and for labels without a field.
   */
  public static GridBagConstraints getConstraintChecklistForm() {
    if (gbcChecklistForm == null) {
      gbcChecklistForm = new GridBagConstraints();
      gbcChecklistForm.insets = new Insets(3, 3, 3, 3);
      gbcChecklistForm.anchor = GridBagConstraints.WEST;
      gbcChecklistForm.weightx = 1.0f;
      gbcChecklistForm.weighty = 0.0f;
      gbcChecklistForm.gridwidth = GridBagConstraints.REMAINDER;
      gbcChecklistForm.gridx = GridBagConstraints.RELATIVE;
      gbcChecklistForm.gridy = GridBagConstraints.RELATIVE;
      gbcChecklistForm.fill = GridBagConstraints.HORIZONTAL;
    }
    return gbcChecklistForm;
  }

  private static GridBagConstraints gbcVerticalFill = null;

  /**
   * A filler with weighty 1 that absorbs the leftover height, pushing the rows above it to the
   * top.
   */
  public static GridBagConstraints getConstraintVerticalFill() {
    if (gbcVerticalFill == null) {
      gbcVerticalFill = new GridBagConstraints();
      gbcVerticalFill.weightx = 1.0f;
      gbcVerticalFill.weighty = 1.0f;
      gbcVerticalFill.gridwidth = GridBagConstraints.REMAINDER;
      gbcVerticalFill.gridx = GridBagConstraints.RELATIVE;
      gbcVerticalFill.gridy = GridBagConstraints.RELATIVE;
      gbcVerticalFill.fill = GridBagConstraints.BOTH;
    }
    return gbcVerticalFill;
  }

  /**
   * Same as the four-argument form without a change callback.
   */
  public static JComponent addAttributeToPanel(ThemisAttribute ta, CmsElement element, JPanel panel) {
    return addAttributeToPanel(ta, element, panel, null);
  }

  /**
   * Adds a small label and an editor for one attribute, stacked as two full rows. Special editors
   * are chosen by element code plus attribute id, e.g. "observation" plus "measure" gives
   * "observationmeasure"; anything else falls back to the attribute's type. The returned component
   * is what applyAttribute later reads back.
   */
  public static JComponent addAttributeToPanel(ThemisAttribute ta, CmsElement element, JPanel panel, SimpleAction action) {
    // Null inputs or a missing attribute add nothing and return null.
    if (ta == null || element == null || panel == null) {
      return null;
    }
    CmsAttribute att = element.getAttribute(ta.getCmsCode());
    if (att == null) {
      return null;
    }
    GridBagConstraints gbcLabel = getConstraintLabel();
    GridBagConstraints gbcContent = getConstraintContent();
    JComponent comp = null;
    // The label is added before the editor is chosen, so a type with no matching case leaves a
    // label without a field and returns null.
    JLabel lbl = new JLabel(ta.getLabel());
    lbl.setFont(fontLabelSmall);
    panel.add(lbl, gbcLabel);
    String code = element.getElementcode() + ta.getId();
    // Long.MIN_VALUE matches no element id, so no group is preselected unless one is read below.
    long idGroup = Long.MIN_VALUE;
    switch (code) {
      case ("observationmeasure") :
        comp = new MeasureAttributePanel(element);
        break;
      case ("observationdocuments") :
      case ("observationtemplatedocuments") :
      case ("locationdocuments") :
      // All document variants use one panel with editing allowed.
      case ("locationtemplatedocuments") : {
        comp = new DocumentAttributePanel(element);
        ((DocumentAttributePanel) comp).setAllowEdit(true);
        break;
      }
      case ("locationsize") :
      case ("locationtemplatesize") : {
        comp = new SizeAttributePanel(element);
        break;
      }
      // Group pickers list location groups up to level 3 for a template (read from a relation) or
      // level 2 for a group (read from a long). A "-" entry with id -1 comes first; records
      // without a level count as level 0.
      case ("locationtemplategroup") :
      case ("locationgroupgroup") : {
        int maxLevel = 3;
        if (code.equals("locationtemplategroup")) {
          idGroup = element.getRelationAttribute(ta.getCmsCode()).getFirstElementId();
        } else {
          idGroup = element.getLongAttribute(ta.getCmsCode()).getLong();
          maxLevel = 2;
        }
        DefaultComboBoxModel<CmsBasicElement> model2 = new DefaultComboBoxModel<>();
        CmsBasicElement sel2 = null;
        model2.addElement(new CmsBasicElement(-1l, "-"));
        // The element's own id is passed as the exclusion, so the element is not listed in its own
        // picker.
        List<DataRecord> recs = app.getProject().getTemplateManager().getLocationGroupsWithExclude(-99L, element.getId());
        for (DataRecord rec : recs) {
          if (maxLevel >= rec.getInt("level", 0)) {
            CmsBasicElement ele = new CmsBasicElement(rec);
            model2.addElement(ele);
            if (ele.getId() == idGroup) {
              sel2 = ele;
            }
          }
        }
        comp = new JComboBox<>(model2);
        if (sel2 != null) {
          ((JComboBox<CmsBasicElement>) comp).setSelectedItem(sel2);
        }
        ((JComboBox<CmsBasicElement>) comp).setRenderer(new SimpleTextRenderer());
        comp.setFont(fontList);
        comp.setMaximumSize(new Dimension(1000, 30));
        comp.setPreferredSize(new Dimension(120, 30));
        // Fires the callback only on SELECTED item events, so one change of selection triggers
        // exactly one call rather than two.
        if (action != null) {
          ((JComboBox<CmsBasicElement>) comp).addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
              action.execute(null);
            }
          });
        }
        break;
      }
      default: {
        // Falls back to a generic editor by attribute type; types with no case here leave comp
        // null.
        switch (ta.getTypeId()) {
          case NUMBER:
          case TEXT: {
            // Numbers are edited as plain text; applyAttribute turns a decimal comma into a point
            // for numeric attributes.
            comp = new JTextField();
            ((JTextField) comp).setText(element.getAttributeValue(ta.getCmsCode()));
            comp.setFont(fontTextfield);
            comp.setPreferredSize(new Dimension(120, 30));
            // Only the title field reports changes, on every insert, removal or attribute change
            // and on Enter, so a caller can refresh a live title.
            if (action != null && "title".equals(ta.getId())) {
              ((JTextField) comp).getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                  action.execute(null);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                  action.execute(null);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                  action.execute(null);
                }
              });
              ((JTextField) comp).addActionListener(e -> {
                action.execute(null);
              });
            }
            break;
          }
          // The picker starts at the attribute's stored date.
          case DATE: {
            comp = new JXDatePicker();
            comp.setFont(fontTextfield);
            ((JXDatePicker) comp).setDate(element.getDateAttribute(ta.getCmsCode()).getDate());
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            break;
          }
          // Long texts get their own panel, which applyAttribute reads through its getText.
          case LONGTEXT: {
            comp = new LongtextAttributePanel(element, ta);
            break;
          }
          // The checkbox mirrors whether the boolean attribute is set.
          case BOOLEAN: {
            comp = new JCheckBox();
            ((JCheckBox) comp).setSelected(((BooleanAttribute) att).isSet());
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            break;
          }
          // Lists the key table in the current user's language and preselects the record whose id
          // equals the stored key id; when none matches, the model's first record stays selected.
          case LIST: {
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
              ((JComboBox<KeytableRecord>) comp).setSelectedItem(sel);
            }
            ((JComboBox<KeytableRecord>) comp).setRenderer(new SimpleTextRenderer());
            comp.setFont(fontList);
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            // Only the "type" list reports selection changes to the callback.
            if (action != null && "type".equals(ta.getId())) {
              ((JComboBox<KeytableRecord>) comp).addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                  action.execute(null);
                }
              });
            }
            break;
          }
          // Offers every element of the relation's element type, sorted by upper-case title, after
          // a "-" entry with id -1; the first related element is preselected.
          case RELATION: {
            RelationAttribute rel = (RelationAttribute) att;
            long id = rel.getFirstElementId();
            DefaultComboBoxModel<CmsBasicElement> model2 = new DefaultComboBoxModel<>();
            CmsBasicElement sel2 = null;
            model2.addElement(new CmsBasicElement(-1l, "-"));
            CmsSqlSearch s = new CmsSqlSearch(app.getProject(), app.getProject().getUser(), false);
            s.setElementtypes(rel.getElementtype());
            s.addSelectMeta();
            s.setSort("meta_title_upper");
            SearchResult result = s.search();
            for (CmsBasicElement ele : result.getResultAsBasicElements()) {
              model2.addElement(ele);
              if (ele.getId() == id) {
                sel2 = ele;
              }
            }
            comp = new JComboBox<>(model2);
            if (sel2 != null) {
              ((JComboBox<CmsBasicElement>) comp).setSelectedItem(sel2);
            }
            ((JComboBox<CmsBasicElement>) comp).setRenderer(new SimpleTextRenderer());
            comp.setFont(fontList);
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            break;
          }
        }
        break;
      }
    }

    // Write-protected attributes stay visible but are disabled for anyone who is not an
    // administrator.
    if (comp != null) {
      panel.add(comp, gbcContent);
      if (ta.isWriteprotected() && !app.isUserAdministrator()) {
        comp.setEnabled(false);
      }
    }
    return comp;
  }

  /**
   * Adds one checklist form item by type name: heading, text, date, longtext, checkbox or select.
   * Null value and options are treated as empty. A heading or unknown type adds only the label,
   * spanning the row; otherwise label and field share a row and the field is returned.
   */
  public static JComponent addFormItemToPanel(String type, String labelText, String options, String value, int width, JPanel panel) {
    JComponent comp = null;
    if (value == null) {
      value = "";
    }
    if (options == null) {
      options = "";
    }
    GridBagConstraints gbcText = getConstraintChecklistText();
    GridBagConstraints gbcForm = getConstraintChecklistForm();
    // The label text is wrapped in HTML markup, so it may contain HTML formatting.
    JLabel lbl = new JLabel("<html>" + labelText + "</html");
    lbl.setFont(fontLabelSmall);

    // Type names are matched exactly and case-sensitively.
    switch (type) {
      // A heading gets the larger bold font and no field.
      case "heading":
        lbl.setFont(fontSubheading);
        gbcText = gbcForm;
        break;
      case "text": {
        comp = new JTextField();
        ((JTextField) comp).setText(value);
        comp.setFont(fontTextfield);
        comp.setPreferredSize(new Dimension(120, 30));
        break;
      }
      case "date": {
        comp = new JXDatePicker();
        comp.setFont(fontTextfield);
        // A non-empty value is parsed in Util.DATE_READ format in the application time zone; an
        // empty value leaves the picker without a date.
        if (!"".equals(value)) {
          ((JXDatePicker) comp).setDate(
                  Util.parseDate(value, Util.DATE_READ, app.getTimeZone(), new Date()));
        }
        comp.setMaximumSize(new Dimension(1000, 30));
        comp.setMinimumSize(new Dimension(50, 30));
        comp.setPreferredSize(new Dimension(120, 30));
        break;
      }
      case "longtext": {
        comp = new JTextArea();
        ((JTextArea) comp).setText(value);
        comp.setFont(fontTextfield);
        comp.setPreferredSize(new Dimension(120, 100));
        break;
      }
      // Only "x", in either case, counts as checked; any other value leaves the box clear.
      case "checkbox": {
        comp = new JCheckBox();
        ((JCheckBox) comp).setSelected("x".equals(value.toLowerCase()));
        comp.setMaximumSize(new Dimension(1000, 30));
        comp.setMinimumSize(new Dimension(50, 30));
        comp.setPreferredSize(new Dimension(120, 30));
        break;
      }
      // Options are separated by ';', e.g. "A;B;C". The value is matched exactly against them, so
      // "B" preselects B, while "" or an unknown value leaves the leading "-" selected.
      case "select": {
        String[] values = options.split(";");
        String sel = null;
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
        model.addElement("-");
        for (String v : values) {
          model.addElement(v);
          if (value.equals(v)) {
            sel = v;
          }
        }
        comp = new JComboBox<>(model);
        if (sel != null) {
          ((JComboBox<String>) comp).setSelectedItem(sel);
        }
        ((JComboBox<String>) comp).setRenderer(new SimpleTextRenderer());
        comp.setFont(fontList);
        comp.setMaximumSize(new Dimension(1000, 30));
        comp.setMinimumSize(new Dimension(50, 30));
        comp.setPreferredSize(new Dimension(120, 30));
        break;
      }
      default: {
        break;
      }
    }
    // With a field, the label takes the text constraints and the field ends the row; without one,
    // the label alone fills the row.
    if (comp != null) {
      panel.add(lbl, gbcText);
      panel.add(comp, gbcForm);
    } else {
      panel.add(lbl, gbcForm);
    }
    return comp;
  }

  /**
   * Inserts today's date in DATE_READ format, followed by a space, at the caret. Non-empty text
   * that does not end in a space or newline first gets a trailing space. The caret is then moved
   * past the inserted date and focus returned to the area.
   */
  public static void addDateToTextarea(JTextArea fld) {
    String txt = fld.getText();
    if (!"".equals(txt) && !txt.endsWith(" ") && !txt.endsWith("\n")) {
      txt = txt + " ";
    }
    String dt = Util.formatDate(new Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()) + " ";
    // The caret index refers to the text before the trailing space was added; that space goes at
    // the end, so it does not shift the insertion point.
    int idx = fld.getCaretPosition();
    if (idx >= 0) {
      txt = txt.substring(0, idx) + dt + txt.substring(idx);
    } else {
      txt = txt + dt;
    }
    fld.setText(txt);
    fld.setCaretPosition(idx + dt.length());
    fld.requestFocus();
  }

  /**
   * Two-column variant that places each attribute in row panelRow of the caller's panel: a
   * 110-pixel label on the left and the editor on the right, wrapped in an inner panel. Unlike the
   * other addAttributeToPanel, there are no element-code special cases and no change callbacks.
   * Observation measures may get a suggestion picker.
   */
  public static JComponent addAttributeToPanel(final int inset, int panelRow, ThemisAttribute ta, CmsElement element, JPanel panel) {
    JComponent comp = null;

    // Label column: fixed at column 0 with no horizontal weight.
    GridBagConstraints gridBagConstraintsLabel = new GridBagConstraints();
    gridBagConstraintsLabel.insets = new Insets(inset, inset, inset, inset);
    gridBagConstraintsLabel.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintsLabel.weightx = 0;
    gridBagConstraintsLabel.weighty = 1.0f;
    gridBagConstraintsLabel.gridx = 0;
    gridBagConstraintsLabel.gridy = panelRow;

    // Content column: fills the remaining width.
    GridBagConstraints gridBagConstraintsContent = new GridBagConstraints();
    gridBagConstraintsContent.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraintsContent.insets = new Insets(inset, inset, inset, inset);
    gridBagConstraintsContent.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintsContent.weightx = 1;
    gridBagConstraintsContent.weighty = 1.0f;
    gridBagConstraintsContent.gridx = 1;
    gridBagConstraintsContent.gridy = panelRow;

    // Used for dates and checkboxes: no fill, so they keep their preferred width, while weightx
    // 100 still pushes them left.
    GridBagConstraints gridBagConstraintsContentNoFill = new GridBagConstraints();
    gridBagConstraintsContentNoFill.weightx = 100;
    gridBagConstraintsContentNoFill.weighty = 1.0f;
    gridBagConstraintsContentNoFill.insets = new Insets(inset, inset, inset, inset);
    gridBagConstraintsContentNoFill.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintsContentNoFill.gridx = 1;
    gridBagConstraintsContentNoFill.gridy = panelRow;

    // The inner panel spans the caller's row at column 0 and fills horizontally.
    GridBagConstraints gridBagConstraintsPanel = new GridBagConstraints();
    gridBagConstraintsPanel.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraintsPanel.insets = new Insets(inset, inset, inset, inset);
    gridBagConstraintsPanel.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraintsPanel.weightx = 1;
    gridBagConstraintsPanel.weighty = 1.0f;
    gridBagConstraintsPanel.gridx = 0;
    gridBagConstraintsPanel.gridy = panelRow;

    JPanel p = new JPanel(new GridBagLayout());
    JLabel lbl = new JLabel(ta.getLabel());
    lbl.setFont(fontLabel);
    lbl.setMaximumSize(new Dimension(110, 30));
    lbl.setMinimumSize(new Dimension(110, 30));
    lbl.setPreferredSize(new Dimension(110, 30));
    p.add(lbl, gridBagConstraintsLabel);
    // An attribute the element lacks adds nothing and returns null.
    CmsAttribute att = element.getAttribute(ta.getCmsCode());
    if (att != null) {
      final ArrayList<CmsElementSummary> measures = new ArrayList<>();
      // The measure picker is offered only for an observation's "measure" attribute that the user
      // may edit: not write-protected, or the user is an administrator.
      boolean showMeasure = (ta.getTarget() == ThemisAttribute.Target.OBSERVATION) && ta.getCmsCode().equals("measure") && (!ta.isWriteprotected() || app.isUserAdministrator());
      if (showMeasure) {
        // Suggestions are the measure templates related to the observation's template; without a
        // template id above zero, the list stays empty and the plain editor is used.
        long templateid = element.getAttributeValueLong("templateid");
        if (templateid > 0) {
          CmsBasicSearch s = new CmsBasicSearch(app.getProject(), app.getProject().getUser(), "measuretemplate");
          s.addWhereRelationId(app.getProject().getDefaultElement("measuretemplate").getAttribute("observationtemplate"), "=", Long.toString(templateid));
          s.addSelectMeta();
          measures.addAll(s.search().getResultAsElementSummary());
        }
      }
      // A combo and a "+" button sit above the text area. The area is what gets returned, so
      // applyAttribute stores the edited text like any other JTextArea.
      if (showMeasure && !measures.isEmpty()) {
        JPanel pm = new JPanel(new GridBagLayout());
        DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<CmsElementSummary>();
        for (CmsElementSummary measure : measures) {
          model.addElement(measure);
        }
        // DefaultComboBoxModel selects the first measure added, and the list is known to be
        // non-empty here, so the button handler always finds a selection.
        JComboBox combo = new JComboBox<CmsElementSummary>(model);
        combo.setRenderer(new SimpleTextRenderer());
        combo.setFont(fontList);
        combo.setMaximumSize(new Dimension(1000, 30));
        combo.setMinimumSize(new Dimension(50, 30));
        combo.setPreferredSize(new Dimension(120, 30));
        JScrollPane compScroll = new PDControlScrollPane();
        final JTextArea fld = new JTextArea();
        fld.setFont(fontTextfield);
        fld.setText(element.getAttributeValue(ta.getCmsCode()));
        fld.setRows(app.getSettings().getDisplayTextareaSize());
        fld.setColumns(20);
        fld.setLineWrap(true);
        fld.setWrapStyleWord(true);
        compScroll.setViewportView(fld);
        JButton btn = new JButton("+");
        btn.setFont(fontButton);
        btn.setMaximumSize(new Dimension(100, 30));
        btn.setMinimumSize(new Dimension(40, 30));
        btn.setPreferredSize(new Dimension(40, 30));
        // Appends the selected measure's summary, or its title when the summary is empty, on a new
        // line after the existing trimmed text.
        btn.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent evt) {
            String txt = fld.getText().trim();
            CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
            String txtMeasure = sel.getSummary();
            if ("".equals(txtMeasure)) {
              txtMeasure = sel.getTitle();
            }
            fld.setText(("".equals(txt) ? "" : (txt + "\n")) + txtMeasure);
          }
        });
        // Combo and button share the first row, with only the combo stretching; the scroll pane
        // spans both columns below and takes the extra height.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 0.0f;
        gbc.gridx = 0;
        gbc.gridy = 0;
        pm.add(combo, gbc);

        gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0;
        gbc.weighty = 0.0f;
        gbc.gridx = 1;
        gbc.gridy = 0;
        pm.add(btn, gbc);

        gbc = new GridBagConstraints();
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(inset, inset, inset, inset);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 1.0f;
        gbc.gridx = 0;
        gbc.gridy = 1;
        pm.add(compScroll, gbc);

        // The inner panel goes into the caller's panel here, since this branch never reaches the
        // shared add at the end.
        p.add(pm, gridBagConstraintsContent);
        comp = fld;
        if (ta.isWriteprotected() && !app.isUserAdministrator()) {
          fld.setEnabled(false);
        }
        panel.add(p, gridBagConstraintsPanel);

      } else {
        // Plain editors by attribute type; types with no case leave comp null, and then nothing is
        // added to the caller's panel.
        switch (ta.getTypeId()) {
          case NUMBER:
          case TEXT: {
            comp = new JTextField();
            ((JTextField) comp).setText(element.getAttributeValue(ta.getCmsCode()));
            comp.setFont(fontTextfield);
            comp.setPreferredSize(new Dimension(120, 30));
            p.add(comp, gridBagConstraintsContent);
            break;
          }
          case DATE: {
            comp = new JXDatePicker();
            comp.setFont(fontTextfield);
            ((JXDatePicker) comp).setDate(element.getDateAttribute(ta.getCmsCode()).getDate());
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setMinimumSize(new Dimension(50, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            // Dates use the no-fill constraints so the picker is not stretched across the column.
            p.add(comp, gridBagConstraintsContentNoFill);
            break;
          }
          // Long texts become a wrapping text area in a scroll pane, with the row count taken from
          // the display setting.
          case LONGTEXT: {
            JScrollPane compScroll = new PDControlScrollPane();
            comp = new JTextArea();
            comp.setFont(fontTextfield);
            ((JTextArea) comp).setText(element.getAttributeValue(ta.getCmsCode()));
            ((JTextArea) comp).setRows(app.getSettings().getDisplayTextareaSize());
            ((JTextArea) comp).setColumns(20);
            ((JTextArea) comp).setLineWrap(true);
            ((JTextArea) comp).setWrapStyleWord(true);
            compScroll.setViewportView(comp);
            p.add(compScroll, gridBagConstraintsContent);
            break;
          }
          case BOOLEAN: {
            comp = new JCheckBox();
            ((JCheckBox) comp).setSelected(((BooleanAttribute) att).isSet());
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setMinimumSize(new Dimension(50, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            p.add(comp, gridBagConstraintsContentNoFill);
            break;
          }
          case LIST: {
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
              ((JComboBox<KeytableRecord>) comp).setSelectedItem(sel);
            }
            ((JComboBox<KeytableRecord>) comp).setRenderer(new SimpleTextRenderer());
            comp.setFont(fontList);
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setMinimumSize(new Dimension(50, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            p.add(comp, gridBagConstraintsContent);
            break;
          }
          // Same as the relation picker in the other variant, but no sort order is set on the
          // search.
          case RELATION: {
            RelationAttribute rel = (RelationAttribute) att;
            long id = rel.getFirstElementId();
            DefaultComboBoxModel<CmsBasicElement> model2 = new DefaultComboBoxModel<>();
            // Lists all elements of the related type, after the "-" entry with id -1.
            CmsSqlSearch s = new CmsSqlSearch(app.getProject(), app.getProject().getUser(), false);
            s.setElementtypes(rel.getElementtype());
            s.addSelectMeta();
            SearchResult result = s.search();
            CmsBasicElement sel2 = null;
            model2.addElement(new CmsBasicElement(-1l, "-"));
            for (CmsBasicElement ele : result.getResultAsBasicElements()) {
              model2.addElement(ele);
              if (ele.getId() == id) {
                sel2 = ele;
              }
            }
            comp = new JComboBox<>(model2);
            if (sel2 != null) {
              ((JComboBox<CmsBasicElement>) comp).setSelectedItem(sel2);
            }
            ((JComboBox<CmsBasicElement>) comp).setRenderer(new SimpleTextRenderer());
            comp.setFont(fontList);
            comp.setMaximumSize(new Dimension(1000, 30));
            comp.setMinimumSize(new Dimension(50, 30));
            comp.setPreferredSize(new Dimension(120, 30));
            p.add(comp, gridBagConstraintsContent);
            break;
          }
        }
        // Only a created editor causes the row to be added and gets the write-protection check.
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
   * Copies edited values back into the element, choosing the conversion by component class.
   * Entries are visited in HashMap order, which is unspecified. For text fields and combos the
   * attribute named by each key must exist on the element.
   */
  public static void applyAttribute(HashMap<String, JComponent> map, CmsElement element) {
    // Each key is an attribute code and each value the editor built for it.
    for (String attcode : map.keySet()) {
      JComponent comp = map.get(attcode);
      if (comp instanceof JTextField) {
        String val = ((JTextField) comp).getText();
        // Numeric attributes accept a decimal comma: "3,5" is stored as "3.5".
        if (element.getAttribute(attcode).isNumber()) {
          val = val.replaceAll(",", ".");
        }
        element.setAttributeValue(attcode, val);
      } else if (comp instanceof JTextArea) {
        element.setAttributeValue(attcode, ((JTextArea) comp).getText());
      } else if (comp instanceof LongtextAttributePanel) {
        element.setAttributeValue(attcode, ((LongtextAttributePanel) comp).getText());
      } else if (comp instanceof JXDatePicker) {
        element.getDateAttribute(attcode).setDate(((JXDatePicker) comp).getDate());
      } else if (comp instanceof JCheckBox) {
        element.getBooleanAttribute(attcode).setValue(((JCheckBox) comp).isSelected());
      } else if (comp instanceof JComboBox) {
        // Key lists: a record with a negative id clears the attribute; any other record sets its
        // term.
        if (((JComboBox<?>) comp).getSelectedItem() instanceof KeytableRecord) {
          KeytableRecord rec = (KeytableRecord) ((JComboBox<?>) comp).getSelectedItem();
          if (rec != null) {
            // A negative record id clears the key attribute instead of storing a term.
            if (rec.id < 0l) {
              element.getKeyAttribute(attcode).clear();
            } else {
              element.getKeyAttribute(attcode).setTerm(rec.term, false);
            }
          }
        } else if (((JComboBox<?>) comp).getSelectedItem() instanceof CmsBasicElement) {
          // Element pickers: the chosen id goes into a relation or a long attribute, whichever the
          // element holds. The "-" entry is written as id -1.
          CmsBasicElement rec = (CmsBasicElement) ((JComboBox<?>) comp).getSelectedItem();
          if (rec != null) {
            CmsAttribute att = element.getAttribute(attcode);
            // An attribute of any other kind is left unchanged.
            if (att instanceof RelationAttribute) {
              element.getRelationAttribute(attcode).set(rec.getId());
            } else if (att instanceof LongAttribute) {
              element.getLongAttribute(attcode).setValue(rec.getId());
            }
          }
        }
      } else if (comp instanceof AbstractAttributePanel) {
        ((AbstractAttributePanel) comp).apply();
      }
    }
  }

  /**
   * Loads the application image once and scales it to 16x16 for dialog title bars; failures are
   * ignored, so the method returns null and the next call retries.
   */
  public static BufferedImage getDialogIcon() {
    if (dialogIcon == null) {
      try {
        BufferedImage img = ImageHelper.loadImage(THEMIS.class.getResource("/at/grid/themis/application/media/themis.gif"));
        // Util.resizeImage receives the target width, the height and a third argument of 2.
        dialogIcon = Util.resizeImage(img, 16, 16, 2);
      } catch (Exception ignore) {
      }
    }
    return dialogIcon;
  }

  /**
   * Gives the dialog the shared small icon; a null icon leaves the default.
   */
  public static void setDialogIcon(JDialog dlg) {
    dlg.setIconImage(getDialogIcon());
  }

  /**
   * Defaults to an assistant dialog and does not show it.
   */
  public static JDialog createDialog(String title, JPanel panel, boolean resizable, boolean modal) {
    return createDialog(title, panel, resizable, modal, true);
  }

  /**
   * Builds a non-assistant dialog and shows it at once.
   */
  public static JDialog createDialogAndShow(String title, JPanel panel, boolean resizable, boolean modal) {
    JDialog dlg = createDialog(title, panel, resizable, modal, false);
    // For a modal dialog setVisible blocks until the dialog closes, so the returned dialog has
    // already been closed.
    dlg.setVisible(true);
    return dlg;
  }

  /**
   * Creates a dialog owned by the main window, with the given panel as content. It is disposed
   * when closed, packed to its preferred size and centred on the main window.
   */
  public static JDialog createDialog(String title, JPanel panel, boolean resizable, boolean modal, boolean assistant) {
    @SuppressWarnings("UnusedAssignment") int index = 0;
    getMainWindow();
    getMainWindow().getGraphicsConfiguration();
    // Owning the dialog by the main frame keeps it above that frame and makes it modal to it when
    // requested.
    JDialog dlg = new JDialog(getMainWindow(), title, modal);
    setDialogIcon(dlg);
    if (assistant) {
      setAssistantMoveListener(dlg);
    }
    dlg.setContentPane(panel);
    dlg.setResizable(resizable);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // pack runs after the content pane is set so the size follows the panel's preferred size.
    dlg.pack();
    dlg.setLocationRelativeTo(getMainWindow());
    return dlg;
  }

  public static void setAssistantMoveListener(Window window) {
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
   * Findet die Projekte unter dem gegebenen Startverzeichnis. Es werden alle
   * unterhalb liegenden Verzeichnisse untersucht.
   *
   * @param root
   * @return Liste der gefundenen Projekte
   */
  public static List<ThemisFolder> findThemisProjects(File root) {
    return findThemisProjects(root, new ArrayList<ThemisFolder>());
  }

  /**
   * Walks the folder tree depth-first and collects every project folder into projects, which is
   * also returned. A project folder is recorded but not searched further; other folders are
   * searched recursively.
   */
  public static List<ThemisFolder> findThemisProjects(File root, List<ThemisFolder> projects) {
    // Only subdirectories are listed; a folder that cannot be read yields null and is skipped.
    File[] files = root.listFiles(new java.io.FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });
    if (files != null) {
      for (File file : files) {
        ThemisFolder themisfolder = new ThemisFolder(file);
        // Projects are added in the order listFiles returns, which is not guaranteed to be sorted.
        if (themisfolder.isProject()) {
          projects.add(themisfolder);
        } else if (file.isDirectory()) {
          THEMIS.findThemisProjects(file, projects);
        }
      }
    }
    return projects;
  }

  /**
   * Opens the file with the desktop application; moved to ThemisUtil in 6.3.
   */
  public static void showFile(File f) {
    ThemisUtil.showFile(f);
  }

  /**
   * Uploads the file to a shared Nextcloud folder (share URL without password) under a progress
   * dialog; errors are shown by ThemisUtil.
   */
  public static void uploadFileToNextcloud(String url, File f) {
    // Runs the upload while a progress dialog with the upload text is shown, passing null as the
    // second argument.
    BaseProgressUtils.showProgressDialogAndRun(() -> ThemisUtil.uploadFileToNextcloud(url, null, f),
        app.getProject().getResourceText("progress.upload-file"));
  }

  /**
   * Returns the platform's default user directory from the Swing file system view as an absolute
   * path.
   */
  public static File getDefaultFolder() {
    return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile();
  }

  public static void showFileResultDialog(File destinationFile) {
    showFileResultDialog(destinationFile, true);
  }

  /**
   * Tells the user an export succeeded and offers to open the result or its folder. A null file
   * shows nothing; an IOException from opening is logged.
   */
  public static void showFileResultDialog(File destinationFile, boolean withOpen) {
    if (destinationFile == null) {
      return;
    }
    try {
      ThemisProject project = ThemisApplication.getInstance().getProject();
      File parentFolder = destinationFile.getParentFile();
      // For a folder, that folder itself is offered and no separate open-file button is shown.
      if (destinationFile.isDirectory()) {
        parentFolder = destinationFile;
        withOpen = false;
      } else if (!destinationFile.exists() || destinationFile.getName().toLowerCase().endsWith(".themis")) {
        // A missing file or a *.themis file also loses the open-file button.
        withOpen = false;
      }
      // With the open button the choices are [open file, open folder, OK]; without it they are
      // [open folder, OK].
      String[] options = withOpen
              ? new String[]{
                project.getResourceText("export.show-after-done", app.getLocale()),
                project.getResourceText("export.show-folder-after-done", app.getLocale()),
                project.getResourceText("core.core.text.ok", app.getLocale())
              }
              : new String[]{
                project.getResourceText("export.show-folder-after-done", app.getLocale()),
                project.getResourceText("core.core.text.ok", app.getLocale())
              };
      int option = Dialogs.getInstance().showInfoOptionDialog(project.getResourceText("export.success", app.getLocale()), project.getResourceText("export.info-title", app.getLocale()), options);
      // Index 0 opens the file when the open button is present, otherwise the folder; index 1
      // opens the folder only in the three-button set, since there it is not OK.
      if (option == 0) {
        Desktop.getDesktop().open(withOpen ? destinationFile : parentFolder);
      } else if (option == 1 && withOpen) {
        Desktop.getDesktop().open(parentFolder);
      }
    } catch (IOException ex) {
      Exceptions.printStackTrace(ex);
    }
  }

  public static void uploadIDElog() {
  }

  /**
   * In a background task with a progress dialog: zips the application's .log files and any
   * messages.log found in two fixed locations under the user's home, then prepares an HTML e-mail
   * draft with that zip. The draft carries the application version and the open project's
   * statistics.
   */
  public static void sendIDElog() {
    ThemisTaskWithDialog.createTask("Die E-Mail wird vorbereitet", ph -> {
      ThemisProject project = ThemisApplication.getInstance().getProject();
      File folder = ThemisApplication.getInstance().getApplicationDataLogFolder();
      // The old logs.zip is deleted first so a stale archive is not reused or mixed with new logs.
      File fZip = new File(folder, "logs.zip");
      fZip.delete();
      ArrayList<File> files = new ArrayList<>();
      for (File f : folder.listFiles()) {
        if (f.getName().endsWith(".log")) {
          files.add(f);
        }
      }
      // Both a Windows roaming-profile path and a home-folder path are probed; files that do not
      // exist are simply not added.
      String userHome = System.getProperty("user.home");
      String[] filenames = new String[]{
        userHome + "/AppData/Roaming/.themis/dev/var/log/messages.log",
        userHome + "/.themis/dev/var/log/messages.log"
      };
      for (String fn : filenames) {
        File f = new File(fn);
        if (f.isFile()) {
          files.add(f);
        }
      }
      // The mail is prepared only when the zip file was actually created.
      Util.createZip(files, fZip, true);
      if (fZip.isFile()) {
        StringWriter writer = new StringWriter();
        // Project statistics are written in properties format into the mail body; without an open
        // project a "no project" text is used instead.
        if (project.isOpen() && project != null) {
          Properties stats = project.getProjectStatistics();
          try {
            stats.store(writer, "");
          } catch (IOException ignore) {
          }
        } else {
          writer.append(project.getResourceText("app.core.window.no-project"));
        }
        // Goes through prepareEmail with the fixed recipient, as HTML, and with the zip attached.
        THEMIS.prepareEmail("info@software.example", "IDE log aus THEMIS",
                "<p>THEMIS Log im Anhang</p>"
                + "<p><b>THEMIS Version:</b>&nbsp;" + project.getVersion() + "</p>"
                + "<p><b>Projektinfo:</b></p><pre>" + writer.toString() + "</pre>", true, fZip);

      }

    });

  }

  /**
   * Builds a menu item with a coloured background and big plain or bold font; opacity is needed
   * for Swing to paint the background colour.
   */
  public static JMenuItem createMenuItem(String text, Color background, boolean bold, Icon icon) {
    JMenuItem item = new JMenuItem(text);
    item.setBackground(background);
    item.setIcon(icon);
    // Without setOpaque(true) most look-and-feels ignore the background colour of menu items.
    item.setOpaque(true);
    item.setMargin(new Insets(3, 0, 3, 0));
    if (bold) {
      item.setFont(THEMIS.fontLabelBigBold);
    } else {
      item.setFont(THEMIS.fontLabelBig);
    }
    return item;
  }

  /**
   * Same styling as createMenuItem, applied to a submenu.
   */
  public static JMenu createMenu(String text, Color background, boolean bold, Icon icon) {
    JMenu item = new JMenu(text);
    item.setBackground(background);
    item.setIcon(icon);
    item.setOpaque(true);
    item.setMargin(new Insets(3, 0, 3, 0));
    if (bold) {
      item.setFont(THEMIS.fontLabelBigBold);
    } else {
      item.setFont(THEMIS.fontLabelBig);
    }
    return item;
  }

  /**
   * Separator whose background matches the coloured menu items around it.
   */
  public static JSeparator createSeparator(Color background) {
    JSeparator sep = new JSeparator();
    sep.setBackground(background);
    return sep;
  }

  /**
   * Shows the signature management panel as a Swing dialog over the main window, starting from
   * sigs, and returns the panel's list afterwards.
   */
  public static ArrayList<ThemisSignature> getSignatures(ArrayList<ThemisSignature> sigs) {
    SignatureManagementFxPanel p = new SignatureManagementFxPanel(sigs);
    p.showAsSwingDialog(THEMIS.getMainWindow());
    return p.getSignatures();
  }

  /**
   * Turns the user's close choice into a Closing result; without askUser, the given closing is
   * returned unchanged. The options are close, then an optional close-without-export, an optional
   * close-without-save and cancel, always last. The result is built by chaining dontClose,
   * withoutSave and withoutExport.
   */
  public static Closing getCloseProjectFeedback(Closing closing) {
    if (!closing.askUser) {
      return closing;
    } else {
      // Index 0 is always plain close, so 0 keeps the closing as given.
      ArrayList<String> options = new ArrayList<String>();
      options.add(app.getProject().getResourceText("core.text.closeproject", app.getLocale()));
      boolean fullLicense = app.getLicense().hasLicenseFull();
      // Close-without-export is offered only with a full license, a configured server, automatic
      // full export switched on and that server enabled.
      if (fullLicense && app.getProject().hasThemisServer() && app.getSettings().getAutoExportFullProject() && ThemisApplication.isServerEnabled(app.getSettings().getThemisServerCode())) {
        options.add(app.getProject().getResourceText("core.text.closeprojectwithoutexport", app.getLocale()));
      }
      if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()) {
        options.add(app.getProject().getResourceText("core.text.closewithoutsave", app.getLocale()));
      }
      // Cancel is always the last option, so its index is options.size() - 1.
      options.add(app.getProject().getResourceText("core.text.cancel", app.getLocale()));
      String confirmText = "dialog.close-project.text";
      if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()) {
        confirmText = "dialog.close-themis-file.text";
      }
      int closeOption = app.getDialog().showConfirmDialogWithOptions(
              confirmText,
              "dialog.close-project.title",
              options.toArray(new String[0])
      );
      // A negative result (dialog dismissed) or the last index means the project stays open.
      if (closeOption < 0 || closeOption == options.size() - 1) {
        return closing.dontClose();
      } else {
        // For a directly edited *.themis file without any license, every close choice skips both
        // saving and exporting.
        if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()) {
          if (!app.getLicense().hasLicense()) {
            return closing.withoutSave().withoutExport();
          } else {
            // Close-without-save is second to last when present. For example, with options [close,
            // without export, without save, cancel], index 2 asks for confirmation and leads to
            // withoutSave or dontClose.
            if (closeOption == options.size() - 2) {
              if (Dialogs.getInstance().showConfirmDialog("Wirklich beenden ohne zu speichern? Alle Änderungen gehen verloren.")) {
                return closing.withoutSave();
              } else {
                return closing.dontClose();
              }
            }
          }
        }
        // Any remaining index above 0 here is close-without-export. With options [close, without
        // export, cancel], 1 gives withoutExport and 0 returns the closing unchanged.
        if (closeOption > 0) {
          return closing.withoutExport();
        } else {
          return closing;
        }
      }
    }
  }

  /**
   * Returns true when the caller may create a new event in a *.themis file. Returns false if no
   * project is open, if an event is already active (after a warning), or if the user chose to
   * continue and an unsigned event was made current. Without any event no question is asked,
   * and if all events are signed the result is true.
   */
  public static boolean checkNoEvent(Object ref) {
    // The first check needs an open project; otherwise false is returned before any dialog.
    ThemisProject project = ThemisApplication.getInstance().getProject();
    if (!project.isOpen()) {
      return false;
    }
    // Any current event already selected blocks creating a second one in the same file.
    if (project.getSelectionManager().getCurrentEvent() != null) {
      Dialogs.getInstance().showWarningDialog("Sie bearbeiten eine *.themis Datei. Es kann hier nur ein Ereignis bearbeitet werden. Es ist beriets ein aktives Ereignis gesetzt.");
      return false;
    }
    ArrayList<CmsElementSummary> events = project.getEvents();
    // Only with existing events is the user asked whether to continue one or create a new one.
    if (events.size() > 0) {
      int sel = Dialogs.getInstance().showConfirmDialogWithOptions("Sie bearbeiten eine *.themis Datei. Es kann hier nur ein Ereignis bearbeitet werden. Möchten Sie das bestehende Ereignis weiter bearbeiten oder ein neues Ereignis anlegen?",
              "Ereignis auswählen", new String[]{"weiter bearbeiten", "neu anlegen"});
      if (sel == 0) {
        // The first unsigned event, in getEvents order, becomes current through the selection
        // manager, with ref passed along.
        for (CmsElementSummary ele : events) {
          if (!CmsEvent.isSigned(ele.getId())) {
            project.getSelectionManager().setCurrentEvent(ele.getId(), true, ref);
            return false;
          }
        }
      }
    }
    return true;
  }
  
    /**
     * On Windows installs with bin/themis64.exe under the working directory, runs PowerShell to
     * set the current user's compatibility-layer registry value for that executable. The combined
     * output and exit code are logged; exceptions are printed.
     */
    public static void setDPIscaling() {
    try {
      // The path is relative, so it resolves against the process's working directory.
      File exe = new File("bin/themis64.exe");
      
      // Collapses "/./" to "/" and then turns every '/' into '\', giving the Windows path used as
      // the registry value name.
      String fnExe = exe.getAbsolutePath().replaceAll("/./", "/").replace("/", "\\");
      
      String command = "powershell.exe -Command \"Set-ItemProperty -Path 'HKCU:\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers' -Name '" + fnExe + "' -Value '~ PERPROCESSSYSTEMDPIFORCEOFF DPIUNAWARE'\"";
      if (exe.isFile()) {
        ThemisApplication.getLogger().info("Updating DPI scaling using PowerShell command: " + command);
        // Passes the PowerShell script as a separate argument, so no outer quoting is needed; the
        // command string above is used only for the log message.
        ProcessBuilder builder = new ProcessBuilder(
                "powershell.exe", "-Command", "Set-ItemProperty -Path 'HKCU:\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers' -Name '" + fnExe + "' -Value '~ PERPROCESSSYSTEMDPIFORCEOFF DPIUNAWARE'");

        builder.redirectErrorStream(true); // To capture error messages
        Process process = builder.start();

        // Read the merged output and error stream
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        // Draining the output before waitFor keeps the child from blocking on a full pipe.
        while ((line = reader.readLine()) != null) {
          sb.append("\n").append(line);
        }

        // Blocks until PowerShell exits; the exit code is appended to the logged output.
        int exitCode = process.waitFor();
        sb.append("\nExit Code: " + exitCode);
        ThemisApplication.getLogger().info("Result is: " + sb.toString());
      } else {
        // Without the executable nothing is run, and only a fine-level message with the checked
        // path is logged.
        ThemisApplication.getLogger().fine("Checking DPI scaling, no EXE found at " + fnExe);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
