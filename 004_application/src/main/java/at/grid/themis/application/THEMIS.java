/*
 * Collects the shared look and the static helpers of the desktop client: fonts, colours, icons and
 * table column specs; file-chooser filters; saved dialog sizes and tree expansion states;
 * notifications; image writing and compositing; email drafts written as .eml files; a rewrite of
 * the launcher configuration; and the event and close-project dialogs. Form building takes two
 * steps. The addAttributeToPanel and addFormItemToPanel methods create one input per attribute or
 * checklist item and add it to a GridBag panel. Callers keep the returned components in a map
 * keyed by attribute code, and applyAttribute later writes that map back to the element. All state
 * is static and shared: the application instance and main window captured at class load, the
 * resource bundle, and lazily built icons and GridBagConstraints that every caller reuses. Many
 * methods report problems through dialogs or logged stack traces and return null, false or nothing
 * instead of throwing.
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
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.attributes.DocumentAttributePanel;
import at.grid.themis.application.ui.attributes.LongtextAttributePanel;
import at.grid.themis.application.ui.attributes.MeasureAttributePanel;
import at.grid.themis.application.ui.attributes.SizeAttributePanel;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.signature.SignatureManagementFxPanel;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.Util;
import at.grid.webdav.NextCloudWebDAV;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.awt.Notification;
import org.openide.awt.NotificationDisplayer;
import org.openide.util.Exceptions;
import org.openide.windows.WindowManager;

@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class THEMIS {

	// Captured once when the class loads; methods that call ThemisApplication.getInstance()
	// directly get the instance at call time instead.
	private static ThemisApplication app = ThemisApplication.getInstance();
	// Read during class initialisation; getMainWindow fetches it again whenever it is still null,
	// and setMainWindow replaces it on demand.
	private static java.awt.Frame mainWindow = WindowManager.getDefault().getMainWindow();
	// Filled lazily by getDialogIcon; it stays null while loading fails, so every later call tries
	// again.
	private static BufferedImage dialogIcon = null;
	// Supplies the descriptions of most file filters and a few dialog texts; the other texts are
	// looked up through the project's getResourceText.
	private static ResourceBundle bundle = java.util.ResourceBundle.getBundle("at/grid/themis/application/Bundle");
	private static String fontFamily = "Verdana";
	private static int fontSize = 12;
	private static int fontSizeVeryBig = 24, fontSizeBig = 15, fontSizeSmall = 9;
	private static boolean messageAllLicencesInUse = false;

	// Built from the family and size fields during class initialisation, so changing those fields
	// later does not alter these Font objects.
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
	// Fixed-width variant for text fields; it uses Courier instead of fontFamily.
	public static Font fontTextfieldFixed = new Font("Courier", Font.PLAIN, fontSize);

	// Opaque palette (alpha 255) from which the category and list colours below are derived.
	public static Color red = new Color(255, 59, 48, 255), lightred = new Color(255, 171, 169, 255);
	public static Color green = new Color(85, 219, 108, 255), lightgreen = new Color(185, 240, 194, 255);
	public static Color yellow = new Color(255, 214, 49, 255), lightyellow = new Color(255, 238, 170, 255);
	public static Color orange = new Color(255, 149, 0, 255), lightorange = new Color(255, 219, 170, 255);
	public static Color brown = new Color(180, 130, 80, 255), lightbrown = new Color(211, 183, 154, 255);
	public static Color darkblue = new Color(0, 122, 255, 255), blue = new Color(49, 157, 255, 255), lightblue = new Color(170, 210, 255, 255);
	public static Color gray = new Color(160, 160, 160, 255), lightgray = new Color(200, 200, 200, 255);
	public static Color white = new Color(255, 255, 255, 255);
	public static Color black = new Color(10, 10, 10, 255);

	// Each of the four element categories has a light colour for normal rows and the saturated
	// colour of the same hue for selected rows; new Color(x.getRGB()) gives a separate object with
	// the same ARGB value.
	public static Color COLOR_DEFECT = new Color(lightred.getRGB()), COLOR_DEFECT_SEL = new Color(red.getRGB());
	public static Color COLOR_INFO = new Color(lightyellow.getRGB()), COLOR_INFO_SEL = new Color(yellow.getRGB());
	public static Color COLOR_CHECK = new Color(lightblue.getRGB()), COLOR_CHECK_SEL = new Color(blue.getRGB());
	public static Color COLOR_TASK = new Color(lightbrown.getRGB()), COLOR_TASK_SEL = new Color(brown.getRGB());

	// The selection background is a fixed blue that is not taken from the palette above, while the
	// selection foreground and the normal background reuse white.
	public static Color COLOR_LIST_SELECTION_BG = new Color(0, 120, 215, 255);
	public static Color COLOR_LIST_SELECTION_FG = new Color(white.getRGB());
	public static Color COLOR_LIST_FG = new Color(0, 0, 0, 255);
	public static Color COLOR_LIST_BG = new Color(white.getRGB());

	// Loaded relative to the package of THEMIS, so each gif must exist in a media folder next to
	// this class in the resources; new ImageIcon with the null URL that getResource returns for a
	// missing file throws during class initialisation.
	public static final ImageIcon ICON_THEMIS = new ImageIcon(THEMIS.class.getResource("media/icon_themis.gif"));
	public static final ImageIcon ICON_WARN = new ImageIcon(THEMIS.class.getResource("media/icon_warn.gif"));
	public static final ImageIcon ICON_INFO = new ImageIcon(THEMIS.class.getResource("media/icon_info.gif"));
	public static final ImageIcon ICON_DONE = new ImageIcon(THEMIS.class.getResource("media/icon_done.gif"));
	public static final ImageIcon ICON_ERROR = new ImageIcon(THEMIS.class.getResource("media/icon_error.gif"));

	// Category codes understood by notify; MESSAGE_INFO and any value outside this set fall into
	// its default info branch.
	public static final int MESSAGE_INFO = 1;
	public static final int MESSAGE_WARNING = 2;
	public static final int MESSAGE_ERROR = 3;
	public static final int MESSAGE_TIPP = 4;
	public static final int MESSAGE_DONE = 5;

	// One shared instance, reachable directly or through getModuleVersionManager.
	public final static ModuleVersionManager moduleVersionManager = new ModuleVersionManager();

	// Kept as a CSS-style width string, not a number.
	public static String widthMessageDialogs = "200px";

	// Each entry has the form code:width:type, for example fullnumber:40:int;
	// getObservationTableColumnsAll keeps only the part before the first colon, and the order here
	// is the column order.
	public static String[] observationListAttributes = new String[]{
		"type:60:string", "fullnumber:40:int", "plan:130:string", "location:130:string", "referencedate:80:date",
		"editor:60:string", "control:80:string", "observationtitle:100:string", "description:200:string",
		"observationdescription:200:string", "langtext1:200:string", "langtext2:200:string", "measure:200:string",
		"duedate:80:date", "done:80:string", "contactname:80:string", "observationtype:80:string",
		"priority:80:string", "risk:40:string", "topic:80:string", "code:80:string", "freetext1:80:string",
		"freetext2:80:string", "freetext3:80:string", "quantity:80:string", "hasimage:55:string", "hasaudio:55:string"
	};

	// Same code:width:type format; the two location getters return either the bare codes or the
	// full specs.
	public static String[] locationListAttributes = new String[]{
		"locnumber:40:int", "plan:100:string", "location:100:string", "locationgroup:70:string",
		"loccode:70:string", "code2:70:string", "list1:70:string", "list2:70:string", "barcode:70:string"
	};

	// Returns a new list on every call, so callers may change it freely; "type:60:string" becomes
	// "type".
	public static ArrayList<String> getObservationTableColumnsAll() {
		ArrayList<String> result = new ArrayList<>();
		for (String s : observationListAttributes) {
			result.add(s.split(":")[0]);
		}
		return result;
	}

	// Returns only the codes, in declaration order, for example "locnumber" from
	// "locnumber:40:int".
	public static ArrayList<String> getLocationTableColumnCodesAll() {
		ArrayList<String> result = new ArrayList<>();
		for (String s : locationListAttributes) {
			result.add(s.split(":")[0]);
		}
		return result;
	}

	// Unlike getLocationTableColumnCodesAll this keeps width and type, so callers must split each
	// entry themselves.
	public static ArrayList<String> getLocationTableColumnsAll() {
		ArrayList<String> result = new ArrayList<>();
		for (String s : locationListAttributes) {
			result.add(s);
		}
		return result;
	}

	// Synchronized on the THEMIS class object; it reads the license from the current application
	// instance on each call, not from the cached app field.
	public synchronized static ThemisLicense getLicense() {
		return ThemisApplication.getInstance().getLicense();
	}

	// Schedules a single clear of the notification after the given delay, so 5 seconds becomes
	// 5000 ms; the clear runs on the Timer's own background thread, not on the Swing event thread.
	public static void dismissNotify(int seconds, final Notification notify) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				notify.clear();
			}
		}, (seconds * 1000));
	}

	// Maps the category to a NotificationDisplayer category and icon: tips and done messages are
	// shown as INFO but keep their own icons, and the default branch covers MESSAGE_INFO and
	// unknown codes. Title and text are treated as resource keys and pass through the open
	// project's getResourceText, so a project must be set when this runs.
	public static Notification notify(int category, String title, String text) {
		NotificationDisplayer.Category cat = null;
		ImageIcon icon = null;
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
				break;
		}
		// A null title becomes an empty key before the lookup; a null text is passed on unchanged.
		if (title == null) {
			title = "";
		}
		return NotificationDisplayer.getDefault().notify(ThemisApplication.getInstance().getProject().getResourceText(title), icon, ThemisApplication.getInstance().getProject().getResourceText(text), null, NotificationDisplayer.Priority.NORMAL, cat);
	}

	// Both handbook entries go through openPDF with a fixed file name, and that file must exist in
	// the docs resource folder.
	public static void openHandbookFull() {
		openPDF("THEMIS_Handbuch.pdf");
	}

	public static void openHandbookWhatsNew() {
		openPDF("THEMIS_Update.pdf");
	}

	// Copies a PDF bundled on the classpath into the application's documents folder and opens it
	// with the desktop's default viewer. The old copy is replaced each time, so a newer bundled
	// handbook always wins. If the file is missing after the copy, or if the copy or the open
	// throws an IOException, the method ends in the no-write-access error.
	private static void openPDF(String filename) {
		try {
			File f = new File(ThemisApplication.getInstance().getApplicationDataDocumentsFolder(), filename);
			if (f.isFile()) {	//if exists and just an old version
				f.delete();
			}
			// A file that is still present after delete could not be removed; the stale copy is
			// not opened and a separate error is shown.
			if (f.isFile()) {
				ThemisApplication.getInstance().getDialog().showErrorDialog("error.fileCannotBeDeleted");
				return;
			}
			// Creates the documents folder on first use so the FileOutputStream below can open the
			// target.
			f.getParentFile().mkdirs();
			java.io.InputStream is = THEMIS.class.getResourceAsStream("/at/grid/themis/application/docs/" + filename);
			java.io.OutputStream os = new java.io.FileOutputStream(f);
			at.grid.util.Util.copy(is, os);
			// Returns only after a successful open; every other path reaches the error below.
			if (f.isFile()) {
				java.awt.Desktop.getDesktop().open(f);
				return;
			}
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
		ThemisApplication.getInstance().getDialog().showErrorDialog("error.noWriteAccessInInstall");
	}

	// A null file is ignored without any dialog; a missing file and a file the desktop cannot open
	// give different errors, and both show the absolute path.
	public static void showFile(File f) {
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

	// Accepts directories only, and also rejects any directory whose parent contains
	// db/themis.h2.db; this keeps a project's own db folder, and the folders beside it, from being
	// chosen as a project folder.
	public static javax.swing.filechooser.FileFilter getProjectFileFilter() {
		return new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File pathname) {
				File f = new File(pathname.getParentFile(), "db/themis.h2.db");
				if (f.exists()) {	//do not allow selection of DB folder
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
	}

	// Accepts directories only; the description is a fixed English string, unlike the filters that
	// read the bundle.
	public static javax.swing.filechooser.FileFilter getFolderFilter() {
		return new javax.swing.filechooser.FileFilter() {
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
	}

	// Wraps a single extension; FileNameExtensionFilter compares extensions without regard to
	// case.
	public static javax.swing.filechooser.FileFilter getFileExtensionFilter(String ext, String desc) {
		return new FileNameExtensionFilter(desc, new String[]{ext});
	}

	// Image and audio extensions, used for attachments; the description comes from the bundle.
	public static javax.swing.filechooser.FileFilter getFileFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.imageAndAudioFiles.text"),
				new String[]{"jpg", "jpeg", "gif", "png", "wav", "JPG", "JPEG", "GIF", "PNG", "WAV"});
	}

	public static javax.swing.filechooser.FileFilter getImageFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.images.text"),
				new String[]{"jpg", "jpeg", "gif", "png", "JPG", "JPEG", "GIF", "PNG"});
	}

	public static javax.swing.filechooser.FileFilter getCsvFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.csv.text"),
				new String[]{"csv", "txt", "CSV", "TXT"});
	}

	public static javax.swing.filechooser.FileFilter getCsvXlsFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.csvxls.text"),
				new String[]{"csv", "txt", "xlsx", "xls", "CSV", "TXT", "XLSX", "XLS"});
	}

	public static javax.swing.filechooser.FileFilter getReportExcelFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplate.text"),
				new String[]{"xls", "xlsx", "xlsm", "XLSX", "XLS", "XLSM"});
	}

	public static javax.swing.filechooser.FileFilter getReportWordFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.reporttemplateword.text"),
				new String[]{"doc", "docx", "DOC", "DOCX"});
	}

	public static javax.swing.filechooser.FileFilter getZipFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.zip.text"),
				new String[]{"zip", "ZIP"});
	}

	public static javax.swing.filechooser.FileFilter getLayoutFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.layout.text"),
				new String[]{"layout"});
	}

	public static javax.swing.filechooser.FileFilter getPdfFilter() {
		return new FileNameExtensionFilter(bundle.getString("THEMIS.pdf.text"),
				new String[]{"pdf", "PDF"});
	}

	// Unlike the filters above, the description comes from the open project's resource texts, so a
	// project must be loaded when this is called; the same holds for the two filters below.
	public static javax.swing.filechooser.FileFilter getDatabaseFilter() {
		return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("THEMIS.database.text"),
				new String[]{"db"});
	}

	public static javax.swing.filechooser.FileFilter getThemisFileFilter() {
		return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("dialog.load.protocol-template.tms"), new String[]{"themis"});
	}

	public static javax.swing.filechooser.FileFilter getProjectListFileFilter() {
		return new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("filefilter.projectlist"), new String[]{"projectlist"});
	}

	// Resolves the name typed in fld against the folder of f and forces the given extension. A
	// null f or a blank field clears the field and returns null. Otherwise the typed name replaces
	// the name of f, and the extension is added when the name does not already end with it in any
	// case. With f /x/a.pdf, field "report" and ext "pdf" the result is /x/report.pdf, while
	// "Report.PDF" is kept as it is. The final name is written back into the field.
	public static File getSelectedFile(javax.swing.JTextField fld, File f, String ext) {
		boolean emptyText = "".equals(fld.getText().trim());
		if (f == null || emptyText) {
			fld.setText("");
			return null;
		}
		File selFile = emptyText ? f : new File(f.getParentFile(), fld.getText());
		if (!selFile.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
			selFile = new File(selFile.getParentFile(), selFile.getName() + "." + ext);
		}
		fld.setText(selFile.getName());
		return selFile;
	}

	// Only the size is stored under the dialog code; the position is recomputed when the size is
	// applied, by centring on the main window.
	public static void saveWindowSizeAndLocation(String dialogcode, java.awt.Window dlg) {
		ThemisUtil.setWindowSize(dialogcode, dlg.getSize(), app);
	}

	// Window overload: uses the stored size, or the defaults when nothing is stored, applies no
	// minimum, and centres the window on the main window.
	public static void applyWindowSizeAndLocation(String dialogcode, java.awt.Window dlg, int defaultWidth, int defaultHeight) {
		java.awt.Dimension windowSize = getWindowSize(dialogcode, app);
		if (windowSize == null) {
			windowSize = new Dimension(defaultWidth, defaultHeight);
		}
		dlg.setSize(windowSize);
		dlg.setPreferredSize(windowSize);
		dlg.setLocationRelativeTo(mainWindow);
	}

	// A minimum of -1 in either direction means no minimum, so only the stored or default size is
	// used.
	public static void applyWindowSizeAndLocation(String dialogcode, javax.swing.JDialog dlg, int defaultWidth, int defaultHeight) {
		applyWindowSizeAndLocation(dialogcode, dlg, new Dimension(defaultWidth, defaultHeight), new Dimension(-1, -1));
	}

	public static void applyWindowSizeAndLocation(String dialogcode, javax.swing.JDialog dlg, int defaultWidth, int defaultHeight, int minWidth, int minHeight) {
		applyWindowSizeAndLocation(dialogcode, dlg, new Dimension(defaultWidth, defaultHeight), new Dimension(minWidth, minHeight));
	}

	// A minimum is enforced only when it is positive, and it can only raise the size: a stored
	// 300x200 with minimum 400x-1 becomes 400x200. The preferred size is set as well, so a later
	// pack keeps this size.
	public static void applyWindowSizeAndLocation(String dialogcode, javax.swing.JDialog dlg, Dimension defaultDim, Dimension minDim) {
		java.awt.Dimension windowSize = getWindowSize(dialogcode, app);
		if (windowSize == null) {
			windowSize = new Dimension(defaultDim.width, defaultDim.height);
		}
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

	// Passes negative defaults, so the result is null when no size has been stored.
	public static java.awt.Dimension getWindowSize(String dialogcode, ThemisApplication app) {
		return THEMIS.getWindowSize(dialogcode, -1, -1, app);
	}

	// Reads the configuration key dialog.<code>.size, stored as "width,height". Both parts are
	// parsed as doubles and truncated, so "640.7,480" gives 640x480. When nothing is stored, the
	// defaults are returned only if both are non-negative; otherwise the result is null.
	public static java.awt.Dimension getWindowSize(String dialogcode, int defaultWidth, int defaultHeight, ThemisApplication app) {
		String dim = app.getConfiguration("dialog.#.size".replaceAll("#", dialogcode));
		if (dim == null) {
			if (defaultHeight >= 0 && defaultWidth >= 0) {
				return new java.awt.Dimension(defaultWidth, defaultHeight);
			} else {
				return null;
			}
		} else {
			String[] dims = dim.split(",");
			return new java.awt.Dimension((int) Double.parseDouble(dims[0]), (int) Double.parseDouble(dims[1]));
		}
	}

	// Replaces the cached main window with the one the window manager reports now.
	public static void setMainWindow() {
		mainWindow = WindowManager.getDefault().getMainWindow();
	}

	public static java.awt.Frame getMainWindow() {
		if (mainWindow == null) {
			setMainWindow();
		}
		return mainWindow;
	}

	// Expands rows again from a comma list such as "0,2," as written by getTreeExpansionState;
	// String.split drops the trailing empty part. Rows were saved in ascending order and are
	// expanded in that order, so on a collapsed tree each earlier expansion has already moved the
	// later rows to the positions they had when saved. Rows beyond the current row count are
	// skipped, and a non-numeric entry throws NumberFormatException.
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

	// Lists the indexes of expanded visible rows in ascending order, each followed by a comma; an
	// empty string means none, which applyTreeExpansionState treats as nothing to do.
	public static String getTreeExpansionState(JTree tree) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tree.getRowCount(); i++) {
			if (tree.isExpanded(i)) {
				sb.append(i).append(",");
			}
		}
		return sb.toString();
	}

	// Maps a geometry from plan coordinates to panel coordinates from the image height and a
	// calibration geometry. That geometry is the plan's own when the shown planfile is calibrated,
	// and otherwise the calibration of the plan's calibrated planfile. An uncalibrated plan gets
	// the same geometry object back untouched.
	public static at.grid.gui.SimpleGeometry transformGeometryToPanel(at.grid.gui.SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
		if (plan.isCalibrated()) {
			if (plan.isCurrentPlanfileCalibrated()) {
				return geom.retransform(panel.getImageHeight(), plan.getGeometry());
			} else {		// plan has more than one planfile, but current shown is not calibrated
				return geom.retransform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
			}
		}
		return geom;
	}

	// The inverse of transformGeometryToPanel: it calls transform instead of retransform and
	// chooses the calibration the same way.
	public static at.grid.gui.SimpleGeometry transformGeometryToPlan(at.grid.gui.SimpleGeometry geom, CmsPlan plan, ImagePanel panel) {
		if (plan.isCalibrated()) {
			if (plan.isCurrentPlanfileCalibrated()) {
				return geom.transform(panel.getImageHeight(), plan.getGeometry());
			} else {		// plan has more than one planfile, but current shown is not calibrated
				return geom.transform(panel.getImageHeight(), plan.getCalibPlanfileElement().getCalibration().toGeometry());
			}
		}
		return geom;
	}

	// ImageIO.read returns null for a format it cannot decode; that null goes on to the overload
	// below, whose catch turns the failure into its own error dialog.
	public static boolean createImageFile(File inputFile, File outputFile, float quality) {
		try {
			return createImageFile(ImageIO.read(inputFile), outputFile, quality);
		} catch (IOException ex) {
			Dialogs.getInstance().showErrorDialog("error.cannot-read-file");
			return false;
		}
	}

	// Encodes the image in the format named by the extension of outputFile and returns true on
	// success. Any failure shows the image-file error and returns false; this includes an
	// extension with no registered writer, where iter.next throws.
	public static boolean createImageFile(BufferedImage bufimg, File outputFile, float quality) {
		ImageWriter writer = null;
		try {
			String ext = Util.getFileExtension(outputFile);
			if ("".equals(ext)) {
				Dialogs.getInstance().showErrorDialog("error.unknown-image-format");
				return false;
			} else if ("tif".equalsIgnoreCase(ext)) {
				ext = "tiff";
			}
			Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(ext);
			writer = (ImageWriter) iter.next();
			ImageWriteParam iwp = writer.getDefaultWriteParam();
			// Quality is applied only by writers that allow explicit compression and have a
			// compression type. A writer that rejects explicit mode throws here; the exception is
			// swallowed and the image is written with the writer's default settings.
			try {
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				if (iwp.getCompressionType() != null) {
					iwp.setCompressionQuality(quality);
				}
			} catch (Exception ex) {
			}
			// Try-with-resources closes the stream before dispose releases the writer.
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
				writer.setOutput(ios);
				IIOImage img = new IIOImage(bufimg, null, null);
				writer.write(null, img, iwp);
			}
			writer.dispose();
			return true;
		} catch (Exception ex) {
		}
		Dialogs.getInstance().showErrorDialog("error.cannot-read-imagefile");
		return false;
	}

	// Returns null for a null, missing or undecodable file; otherwise it delegates to the
	// BufferedImage overload, and any exception is logged and becomes null.
	public static BufferedImage createImage(ArrayList<at.grid.gui.SimpleGeometry> drawings, File imagefile, int width) {
		if (imagefile == null || !imagefile.isFile()) {
			return null;
		}
		try {
			BufferedImage bi = ImageIO.read(imagefile);
			if (bi == null) {
				return null;
			}
			return createImage(drawings, bi, width);
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		} catch (Exception ex) {
			Exceptions.printStackTrace(ex);
		}
		return null;
	}

	// Without drawings, the source image is returned as it is or resized. With drawings, each one
	// gets line width 8 and is painted over the image on a throwaway ImagePanel, and the panel's
	// rendering is used instead. A negative width keeps the original size; any other width is
	// passed to Util.resizeImage.
	public static BufferedImage createImage(ArrayList<at.grid.gui.SimpleGeometry> drawings, BufferedImage bi, int width) {
		if (bi == null) {
			return null;
		}
		try {
			if (drawings != null && !drawings.isEmpty()) {
				ImagePanel panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
				panel.setBackgroundImage(bi);
				for (at.grid.gui.SimpleGeometry geometry : drawings) {
					geometry.getDisplay().setLinewidth(8);
					panel.addGeometry(geometry);
				}
				if (width < 0) {
					return panel.getAsBufferedImage();
				} else {
					return Util.resizeImage(panel.getAsBufferedImage(), width);
				}
			} else {
				if (width < 0) {
					return bi;
				} else {
					return Util.resizeImage(bi, width);
				}
			}
		} catch (Exception ex) {
			Exceptions.printStackTrace(ex);
			return null;
		}
	}

	// Encodes the image as an in-memory JPEG so that Image.getInstance can read the encoded bytes;
	// any failure is logged and returns null.
	public static com.lowagie.text.Image bufferedImageToPdfImage(BufferedImage bi) {
		if (bi == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bi, "jpg", baos);
			baos.flush();
			com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(baos.toByteArray());
			baos.close();
			return img;
		} catch (Exception ex) {
			Exceptions.printStackTrace(ex);
			return null;
		}
	}

	// Checkbox icons that are loaded lazily and shared; unlike the ICON_ constants they use
	// absolute resource paths.
	private static Icon checkboxIcon = null, checkboxIconSelected = null;

	public static Icon getCheckboxIcon(boolean selected) {
		if (selected) {
			if (checkboxIconSelected == null) {
				checkboxIconSelected = new javax.swing.ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/checkbox_selected.gif"));
			}
			return checkboxIconSelected;
		} else {
			if (checkboxIcon == null) {
				checkboxIcon = new javax.swing.ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/checkbox.gif"));
			}
			return checkboxIcon;
		}
	}

	// Gives a checkbox the application's own unchecked and checked images in place of the
	// look-and-feel ones.
	public static void setCheckboxIcon(javax.swing.JCheckBox chk) {
		chk.setIcon(THEMIS.getCheckboxIcon(false));
		chk.setSelectedIcon(THEMIS.getCheckboxIcon(true));
	}

	// Passing null makes the text area inherit the traversal keys of its focus cycle root, so Tab
	// and Shift+Tab move the focus instead of inserting a tab character.
	public static void removeUsualTabBehavior(javax.swing.JTextArea textarea) {
		textarea.setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		textarea.setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}

	public static ModuleVersionManager getModuleVersionManager() {
		return moduleVersionManager;
	}

	public static boolean checkAndCreateEvent() {
		ThemisApplication app = ThemisApplication.getInstance();
		if (app.getProject().getCurrentEventId() > 0) {
			return true;
		}
		// checkNoEvent returns false when it selected an existing event, found one already active,
		// or found the project closed; the result then depends on whether the selection manager
		// now holds an event.
		if (app.getProject().isThemisFileDirectAccess()
				&& !checkNoEvent(null)) {
			return (app.getProject().getSelectionManager().getCurrentEventId() > 0);
		} else {
			// Events dated today; they are reused in the auto-generate branch and decide whether
			// the dialog below offers a select button.
			ArrayList<CmsBasicElement> eventsForToday = app.getProject().getEventsForToday();
			if (app.getSettings().getDoAutoGenerateEvent()) {
				String defaultTitle = app.getSettings().getTerm(ThemisSettings.Term.NewEventTitle);
				for (CmsBasicElement e : eventsForToday) {
					if (!e.getTitle().startsWith(defaultTitle)) {
						continue;
					}
					CmsEvent event = (CmsEvent) app.getProject().loadElement(e.getId(), app.getProject().getUser()); // get latest version
					// A signed event ends the search, and a new event is created below even if
					// later events match.
					if (event.isSigned()) {
						break;
					}
					if (!event.isLocked()) { //not locked
						app.getProject().setCurrentEvent(event);
						return true;
					} else {
						// For a locked match the dialog offers new, unlock or cancel, returned as
						// index 0, 1 or 2.
						int sel = Dialogs.getInstance().showConfirmDialogWithOptions("dialog.autocreate-event-locked.text",
								"dialog.autocreate-event-locked.title",
								new String[]{
									app.getProject().getResourceText("dialog.autocreate-event-locked.new"),
									app.getProject().getResourceText("dialog.autocreate-event-locked.unlock"),
									app.getProject().getResourceText("dialog.cancel")
								});
						// Unlocking saves the event before making it current, so the cleared lock
						// is stored.
						if (sel == 1) {
							event.unlock();
							event.save();
							app.getProject().setCurrentEvent(event);
							return true;
						} else if (sel == 0) {
							// Choosing new opens the event editor; the result shows whether it
							// left an event selected.
							EventPanel panel = new EventPanel();
							panel.createEvent();
							return (app.getProject().getSelectionManager().getCurrentEventId() >= 0);
						}
						// Cancel, or any other return from the dialog, ends without an event.
						return false;
					}
				}
				// No event can be reused, so a new one gets the default title, today's date and
				// the current time as HH:mm in the application's time zone.
				CmsEvent event = (CmsEvent) app.getProject().createElement("event");
				event.setAttributeValue("title", defaultTitle);
				event.getDateAttribute("date").setDate(new Date());	// set current datetime as default
				event.setAttributeValue("time", Util.formatDate(new Date(), "HH:mm", app.getTimeZone()));
				event.save();
				// The rest of the application is told through the action provider, with the saved
				// event's id, before the event becomes current.
				app.getActionProvider().invokeAction(ThemisAction.EVENT_SAVED.setId(event.getId()));
				app.getProject().setCurrentEvent(event);
				return true;
			}
			// Without auto-generation the user decides. The buttons are cancel and create, plus
			// select when events exist today, and the message text changes to match.
			String txt = app.getProject().getResourceText("app.core.text.noevent.create", app.getLocale());
			String[] buttons = new String[]{
				app.getProject().getResourceText("app.core.text.cancel", app.getLocale()),
				app.getProject().getResourceText("event.buttoncreatenew", app.getLocale())};
			if (eventsForToday.size() > 0) {
				txt = app.getProject().getResourceText("app.core.text.noevent.createorselect", app.getLocale());
				buttons = new String[]{
					app.getProject().getResourceText("app.core.text.cancel", app.getLocale()),
					app.getProject().getResourceText("event.buttoncreatenew", app.getLocale()),
					app.getProject().getResourceText("event.buttonshowselect", app.getLocale())};
			}
			// Index 0 cancels and index 1 creates; every other return, including the optional
			// select button, opens the event list.
			switch (app.getDialog().showConfirmDialogWithOptions(txt, "", buttons)) {
				case 0:
					return false;
				case 1:
					EventPanel event = new EventPanel();
					event.createEvent();
					return app.getProject().getCurrentEventId() >= 0;
				default:
					// After the list is shown, the result reports whether an event ended up
					// current.
					ViewHelper.showEventList();
					return (app.getProject().getCurrentEventId() >= 0);
			}
		}
	}

	// Opens the directory chooser in the configured project root folder, or in the folder of the
	// last opened project when no root is set, and returns the chosen file.
	public static File chooseThemisRootFolder() {
		ThemisApplication app = ThemisApplication.getInstance();
		File rootFolder = app.getSettings().getFolderProjectRoot().getValue(true);
		if (rootFolder == null) {
			rootFolder = app.getSettings().getFolderOpenProject().getValue(true);
		}
		File f = new ThemisFileDialog(bundle.getString("ThemisFileDialog.chooseRootFolder.text"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, rootFolder, null, null, null, false).getSelectedFile();
		return f;
	}

	// Shortcut that uses the fixed support recipient and one optional attachment.
	public static void prepareEmail(String subject, String text, boolean asHTML, File attach) {
		prepareEmail("info@software-vendor.example", subject, text, asHTML, attach);
	}

	// A null attachment gives an empty list, so the draft has only its text part.
	public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, File attach) {
		ArrayList<File> files = new ArrayList<>();
		if (attach != null) {
			files.add(attach);
		}
		prepareEmail(recipient, subject, text, asHTML, files);
	}

	// By default the draft is stored in the project.
	public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments) {
		prepareEmail(recipient, subject, text, asHTML, attachments, true);
	}

	// Builds a MIME message, writes it to an .eml file and hands the file to the desktop's default
	// handler so a mail client can open it; no transport is opened here. The file goes to the
	// project's email location when a project is open and storeInProject is true, and otherwise to
	// the application's temp folder. Its name is message_ plus the current timestamp. IO and
	// messaging failures are only logged.
	public static void prepareEmail(String recipient, String subject, String text, boolean asHTML, ArrayList<File> attachments, boolean storeInProject) {
		try {
			ThemisProject project = ThemisApplication.getInstance().getProject();

			File folder = ThemisApplication.getInstance().getApplicationDataTempFolder();
			if (project.isOpen() && storeInProject) {
				folder = project.getEmailsfileLocation();
			}
			File emailFile = new File(folder, "message_" + Util.formatDate(new Date(), Util.DATETIME_FILE, ThemisApplication.getInstance().getProject().getTimeZone()) + ".eml");
			if (emailFile.isFile()) {
				emailFile.delete(); //clear
			}
			java.util.Properties props = new java.util.Properties();
			// JavaMail needs a Session to build a MimeMessage; the SMTP protocol property only
			// configures that session.
			props.setProperty("mail.transport.protocol", "smtp");
			javax.mail.Session mailSession = javax.mail.Session.getDefaultInstance(props, null);
			javax.mail.Message message = new javax.mail.internet.MimeMessage(mailSession);
			// A null recipient leaves the To header empty, for the user to fill in.
			if (recipient != null) {
				message.setRecipient(Message.RecipientType.TO, new javax.mail.internet.InternetAddress(recipient));
			}
			message.setSubject(subject);
			message.setHeader("X-Unsent", "1");	// important trick. to open in mail-client
			Multipart multipart = new MimeMultipart();
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			// The first part holds the text as text/html or text/plain; each attachment follows as
			// its own part, named after its file.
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
			try (FileOutputStream fos = new FileOutputStream(emailFile)) {
				message.writeTo(fos);
			}
			Desktop dt = Desktop.getDesktop();
			dt.open(emailFile);
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		} catch (MessagingException ex) {
			Exceptions.printStackTrace(ex);
		}
	}

	// Rewrites the launcher settings in etc/themis.conf, resolved against the working directory,
	// from the stored RAM and integrated-Java settings, then saves the values it used back into
	// the configuration. The restart dialog appears only when the heap size or jdkhome differs
	// from what the file held before.
	public static void updateThemisConf() {
		String ramSetting = ThemisApplication.getInstance().getConfiguration("system.system.ram", "-1");
		String javaSetting = ThemisApplication.getInstance().getConfiguration("system.system.useInegratedJava", "null");
		try {
			boolean changed = false;
			java.util.Properties props = new java.util.Properties();
			props.load(new java.io.FileInputStream("etc/themis.conf"));
			String ramConfString = props.getProperty("default_options");
			// The last integer in default_options is taken as the current heap size: for
			// "--branding themis -J-Xms1024m -J-Xmx2048m" the matches are 1024 and 2048, so
			// ramConf is 2048.
			Pattern pattern = Pattern.compile("\\d+");
			List<String> allMatches = new ArrayList();
			Matcher m = pattern.matcher(ramConfString);
			while (m.find()) {
				allMatches.add(m.group());
			}
			int ramConf = -1;
			if (!allMatches.isEmpty()) {
				ramConf = Integer.parseInt(allMatches.get(allMatches.size() - 1));
			}
			// A RAM setting of -1 means unset: the file's value is kept, or 1350 is used when the
			// file has no number. Any other setting is parsed as megabytes.
			int usedRam = 1350;
			if (ramSetting.equals("-1")) {
				if (ramConf != -1) {
					usedRam = ramConf;
				}
			} else {
				usedRam = Integer.parseInt(ramSetting);
			}

			String javaConf = props.getProperty("jdkhome", null);
			// For jdkhome, the setting "null" (never stored) keeps the file's value, "false"
			// removes the entry, and any other value points to the bundled ./jre/ folder, kept in
			// quotes.
			String usedJava = "\"./jre/\"";
			if (javaSetting.equals("null")) {
				usedJava = javaConf;
			} else if (javaSetting.equals("false")) {
				usedJava = null;
			}

			if (usedJava != null) {
				props.put("jdkhome", usedJava);
			} else {
				props.remove("jdkhome");
			}

			// default_options is always rewritten with a fixed 1024 MB initial heap and the chosen
			// maximum; usedRam 1350, for example, gives -J-Xmx1350m.
			String newRamConfString = "\"--branding themis -J-Xms1024m -J-Xmx" + usedRam + "m\"";
			props.put("default_options", newRamConfString);
			// Properties.store escapes special characters and adds a timestamp comment line, so
			// the whole file is rewritten in properties syntax.
			props.store(new java.io.FileOutputStream("etc/themis.conf"), null);

			// Example: a file with no number (ramConf -1) and no setting gives usedRam 1350, which
			// counts as a change.
			if (ramConf != usedRam) {
				changed = true;
			}
			// jdkhome counts as changed when the entry appears or disappears, or when its text
			// differs.
			if ((javaConf == null && usedJava != null) || (javaConf != null && usedJava == null)) {
				changed = true;
			}
			if (javaConf != null && usedJava != null && !usedJava.equals(javaConf)) {
				changed = true;
			}

			if (changed) {
				Dialogs.getInstance().showInfoDialog(bundle.getString("Installer.restartTHEMIS"));
			}
			// The chosen values are written back, so after the first run an unset RAM setting
			// holds the actual number, and the Java setting holds "true" or "false".
			ThemisApplication.getInstance().setConfiguration("system.system.ram", usedRam + "", false);
			ThemisApplication.getInstance().setConfiguration("system.system.useInegratedJava", (usedJava != null ? "true" : "false"), true);

		} catch (IOException ex) {
			ThemisApplication.getInstance().getProject().getLogger().severe("Could not update THEMIS configuration file: " + ex.getMessage());
		}
	}

	// Builds a one-row panel with three parts. A combo of the given summaries stretches across the
	// row, a confirm button appends the selected entry to fld, and a new button creates a company
	// and adds it to the combo once it is saved. Both buttons share one constraints object:
	// GridBagLayout copies the constraints on add, and RELATIVE gridx places the buttons left to
	// right after the combo.
	public static JPanel getContactListWithAddOption(ArrayList<CmsElementSummary> eles, JTextArea fld, boolean withTitle, boolean withSummary) {
		int inset = 3;
		JPanel pm = new JPanel(new java.awt.GridBagLayout());

		DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<CmsElementSummary>();
		for (CmsElementSummary ele : eles) {
			model.addElement(ele);
		}
		JComboBox combo = new JComboBox<CmsElementSummary>(model);
		combo.setRenderer(new SimpleTextRenderer());
		combo.setFont(THEMIS.fontList);
		combo.setMaximumSize(new java.awt.Dimension(1000, 30));
		combo.setMinimumSize(new java.awt.Dimension(50, 30));
		combo.setPreferredSize(new java.awt.Dimension(120, 30));

		JButton btnSelect = new JButton("");
		btnSelect.setIcon(new javax.swing.ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/confirm.gif")));
		btnSelect.setFont(THEMIS.fontButton);
		btnSelect.setMaximumSize(new java.awt.Dimension(40, 35));
		btnSelect.setMinimumSize(new java.awt.Dimension(40, 35));
		btnSelect.setPreferredSize(new java.awt.Dimension(40, 35));
		// Appends the title and/or the summary of the selection on a new line. With withTitle true
		// and withSummary false, "Title\n" trims to "Title". When both flags are false the text is
		// empty, and the title is used anyway. An empty field gets no leading newline.
		btnSelect.addActionListener((ActionEvent evt) -> {
			String txt = fld.getText().trim();
			CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
			if (sel != null) {
				String txtAdd = ((withTitle ? sel.getTitle() : "") + "\n" + (withSummary ? sel.getSummary() : "")).trim();
				if ("".equals(txtAdd)) {
					txtAdd = sel.getTitle();
				}
				fld.setText(("".equals(txt) ? "" : txt + "\n") + txtAdd);
			}
		});

		JButton btnAdd = new JButton("neu");
		btnAdd.setIcon(new javax.swing.ImageIcon(THEMIS.class.getResource("/at/grid/themis/application/media/add2.gif")));
		btnAdd.setFont(THEMIS.fontButton);
		btnAdd.setMaximumSize(new java.awt.Dimension(150, 35));
		btnAdd.setMinimumSize(new java.awt.Dimension(60, 35));
		btnAdd.setPreferredSize(new java.awt.Dimension(80, 35));
		btnAdd.addActionListener((ActionEvent evt) -> {
			// The new company is handed to ContactPanel and added to the combo model only when
			// isSaved reports true afterwards; the eles list passed in is left as it was.
			CmsCompany c = (CmsCompany) app.getProject().createElement("company");
			ContactPanel cp = new ContactPanel(c);
			if (cp.isSaved()) {
				model.addElement(new CmsElementSummary(c));
			}
		});

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gbc.insets = new java.awt.Insets(inset, inset, inset, inset);
		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridx = java.awt.GridBagConstraints.RELATIVE;
		gbc.gridy = 0;

		pm.add(combo, gbc);

		gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new java.awt.Insets(inset, inset, inset, inset);
		gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridx = java.awt.GridBagConstraints.RELATIVE;
		gbc.gridy = 0;

		pm.add(btnSelect, gbc);
		pm.add(btnAdd, gbc);

		return pm;
	}

	// Constraints built lazily and shared by every caller. GridBagLayout copies them on add, but
	// changing a returned object changes it for all later callers.
	private static GridBagConstraints gbcLabel = null, gbcContent = null, gbcChecklistText = null, gbcChecklistForm = null;

	// Label constraints: the label gets a whole row (REMAINDER), no bottom inset so it sits close
	// to the content below, and no horizontal weight.
	public static GridBagConstraints getConstraintLabel() {
		if (gbcLabel == null) {
			gbcLabel = new java.awt.GridBagConstraints();
			gbcLabel.insets = new Insets(3, 3, 0, 3);
			gbcLabel.anchor = GridBagConstraints.WEST;
			gbcLabel.weightx = 0.0;
			gbcLabel.weighty = 0.0;
			gbcLabel.gridwidth = GridBagConstraints.REMAINDER;
			gbcLabel.gridx = GridBagConstraints.RELATIVE;
			gbcLabel.gridy = GridBagConstraints.RELATIVE;
			gbcLabel.fill = GridBagConstraints.HORIZONTAL;
		}
		return gbcLabel;
	}

	// Content row: full width, with weightx 1 so the field takes the extra horizontal space.
	public static GridBagConstraints getConstraintContent() {
		if (gbcContent == null) {
			gbcContent = new java.awt.GridBagConstraints();
			gbcContent.insets = new Insets(3, 3, 3, 3);
			gbcContent.anchor = GridBagConstraints.WEST;
			gbcContent.weightx = 1.0;
			gbcContent.weighty = 0.0;
			gbcContent.gridwidth = GridBagConstraints.REMAINDER;
			gbcContent.gridx = GridBagConstraints.RELATIVE;
			gbcContent.gridy = GridBagConstraints.RELATIVE;
			gbcContent.fill = GridBagConstraints.HORIZONTAL;
		}
		return gbcContent;
	}

	// Text cell of a checklist row: RELATIVE gridwidth leaves the last cell for the form control,
	// which uses REMAINDER, and weights 2 and 1 split the extra width 2:1 between text and
	// control.
	public static GridBagConstraints getConstraintChecklistText() {
		if (gbcChecklistText == null) {
			gbcChecklistText = new java.awt.GridBagConstraints();
			gbcChecklistText.insets = new Insets(3, 3, 3, 3);
			gbcChecklistText.anchor = GridBagConstraints.WEST;
			gbcChecklistText.weightx = 2.0;
			gbcChecklistText.weighty = 0.0;
			gbcChecklistText.gridwidth = GridBagConstraints.RELATIVE;
			gbcChecklistText.gridx = GridBagConstraints.RELATIVE;
			gbcChecklistText.gridy = GridBagConstraints.RELATIVE;
			gbcChecklistText.fill = GridBagConstraints.HORIZONTAL;
		}
		return gbcChecklistText;
	}

	// Form-control cell that ends the row; items without a control also use it alone for their
	// label.
	public static GridBagConstraints getConstraintChecklistForm() {
		if (gbcChecklistForm == null) {
			gbcChecklistForm = new java.awt.GridBagConstraints();
			gbcChecklistForm.insets = new Insets(3, 3, 3, 3);
			gbcChecklistForm.anchor = GridBagConstraints.WEST;
			gbcChecklistForm.weightx = 1.0;
			gbcChecklistForm.weighty = 0.0;
			gbcChecklistForm.gridwidth = GridBagConstraints.REMAINDER;
			gbcChecklistForm.gridx = GridBagConstraints.RELATIVE;
			gbcChecklistForm.gridy = GridBagConstraints.RELATIVE;
			gbcChecklistForm.fill = GridBagConstraints.HORIZONTAL;
		}
		return gbcChecklistForm;
	}

	// Adds a label and an input for one attribute, stacked in a single column with the shared
	// label and content constraints, and returns the input so callers can collect it for
	// applyAttribute. The label is added before the attribute is looked up, so an attribute the
	// element lacks leaves a lone label and returns null. The attribute ids measure, documents and
	// size get their own panels. All others are chosen by type, and a type without a case adds
	// nothing more and returns null.
	public static JComponent addAttributeToPanel(ThemisAttribute ta, CmsElement element, JPanel panel) {
		JComponent comp = null;
		GridBagConstraints gbcLabel = THEMIS.getConstraintLabel();
		GridBagConstraints gbcContent = THEMIS.getConstraintContent();

		JLabel lbl = new JLabel(ta.getLabel());
		lbl.setFont(THEMIS.fontLabelSmall);
		panel.add(lbl, gbcLabel);
		CmsAttribute att = element.getAttribute(ta.getCmsCode());
		if (att == null) {
			return null;
		}
		switch (ta.getId()) {
			case "measure":
				comp = new MeasureAttributePanel(element);
				break;
			case "documents":
				comp = new DocumentAttributePanel(element);
				break;
			case "size":
				comp = new SizeAttributePanel(element);
				break;
			default:
				switch (ta.getTypeId()) {
					// Numbers share the plain text field; applyAttribute turns a decimal comma
					// into a dot before storing.
					case NUMBER:
					case TEXT:
						comp = new JTextField();
						String content = element.getAttributeValue(ta.getCmsCode());
						((JTextField) comp).setText(content);
						comp.setFont(THEMIS.fontTextfield);
						comp.setPreferredSize(new java.awt.Dimension(120, 30));
						break;
					case DATE:
						comp = new org.jdesktop.swingx.JXDatePicker();
						comp.setFont(THEMIS.fontTextfield);
						((org.jdesktop.swingx.JXDatePicker) comp).setDate(element.getDateAttribute(ta.getCmsCode()).getDate());
						comp.setMaximumSize(new java.awt.Dimension(1000, 30));
						comp.setMinimumSize(new java.awt.Dimension(50, 30));
						comp.setPreferredSize(new java.awt.Dimension(120, 30));
						break;
					case LONGTEXT:
						comp = new LongtextAttributePanel(element, ta);
						break;
					case BOOLEAN:
						comp = new JCheckBox();
						((JCheckBox) comp).setSelected(((BooleanAttribute) att).isSet());
						comp.setMaximumSize(new java.awt.Dimension(1000, 30));
						comp.setMinimumSize(new java.awt.Dimension(50, 30));
						comp.setPreferredSize(new java.awt.Dimension(120, 30));
						break;
					// Lists the keytable's records in the current user's language and preselects
					// the record whose id matches the stored key; with no match, the combo model
					// leaves its first record selected.
					case LIST:
						Keytable tbl = ((KeyAttribute) att).getKeytable();
						long id = ((KeyAttribute) att).getId();
						DefaultComboBoxModel<KeytableRecord> model = new DefaultComboBoxModel<KeytableRecord>();
						KeytableRecord sel = null;
						for (KeytableRecord r : tbl.toList(att.getParent().getCurrentUser().getCurrentLanguage(), true)) {
							model.addElement(r);
							if (r.id == id) {
								sel = r;
							}
						}
						comp = new JComboBox<KeytableRecord>(model);
						if (sel != null) {
							((JComboBox) comp).setSelectedItem(sel);
						}
						((JComboBox) comp).setRenderer(new SimpleTextRenderer());
						comp.setFont(THEMIS.fontList);
						comp.setMaximumSize(new java.awt.Dimension(1000, 30));
						comp.setMinimumSize(new java.awt.Dimension(50, 30));
						comp.setPreferredSize(new java.awt.Dimension(120, 30));
						break;
					// Loads every element of the related type through an SQL search and puts a "-"
					// entry with id -1 first. Only the first related id is preselected, and
					// without a match "-" stays selected.
					case RELATION:
						RelationAttribute rel = (RelationAttribute) att;
						id = rel.getFirstElementId();
						DefaultComboBoxModel<CmsBasicElement> model2 = new DefaultComboBoxModel<CmsBasicElement>();
						CmsSqlSearch s = new CmsSqlSearch(app.getProject(), app.getProject().getUser(), false);
						s.setElementtypes(rel.getElementtype());
						s.addSelectMeta();
						SearchResult result = s.search();
						CmsBasicElement sel2 = null;
						model2.addElement(new CmsBasicElement(-1, "-"));
						for (CmsBasicElement ele : result.getResultAsBasicElements()) {
							model2.addElement(ele);
							if (ele.getId() == id) {
								sel2 = ele;
							}
						}
						comp = new JComboBox<CmsBasicElement>(model2);
						if (sel2 != null) {
							((JComboBox) comp).setSelectedItem(sel2);
						}
						((JComboBox) comp).setRenderer(new SimpleTextRenderer());
						comp.setFont(THEMIS.fontList);
						comp.setMaximumSize(new java.awt.Dimension(1000, 30));
						comp.setMinimumSize(new java.awt.Dimension(50, 30));
						comp.setPreferredSize(new java.awt.Dimension(120, 30));
						break;
				}
				break;
		}
		if (comp != null) {
			panel.add(comp, gbcContent);
			// Write-protected attributes stay visible but are disabled for everyone except
			// administrators.
			if (ta.isWriteprotected() && !app.isUserAdministrator()) {
				comp.setEnabled(false);
			}
		}
		return comp;
	}

	// Adds one checklist item: a label and, for the text, date, longtext, checkbox and select
	// types, a control in the same row. A null result or null options are treated as empty.
	// Headings and unknown types get no control; their label then spans the whole row, and
	// headings use the subheading font.
	public static JComponent addFormItemToPanel(String type, String txt, String options, String result, int width, JPanel panel) {
		JComponent comp = null;
		if (result == null) {
			result = "";
		}
		if (options == null) {
			options = "";
		}
		GridBagConstraints gbcText = THEMIS.getConstraintChecklistText();
		GridBagConstraints gbcForm = THEMIS.getConstraintChecklistForm();

		JLabel lbl = new JLabel("<html>" + txt + "</html");
		lbl.setFont(THEMIS.fontLabelSmall);

		switch (type) {
			case "heading":
				lbl.setFont(THEMIS.fontSubheading);
				gbcText = gbcForm;
				break;
			case "text":
				comp = new JTextField();
				((JTextField) comp).setText(result);
				comp.setFont(THEMIS.fontTextfield);
				comp.setPreferredSize(new java.awt.Dimension(120, 30));
				break;
			case "date":
				comp = new org.jdesktop.swingx.JXDatePicker();
				comp.setFont(THEMIS.fontTextfield);
				// An empty stored result leaves the date picker empty; otherwise the text is
				// parsed with Util.DATE_READ, with the current date passed as the last argument.
				if (!"".equals(result)) {
					((org.jdesktop.swingx.JXDatePicker) comp).setDate(Util.parseDate(result, Util.DATE_READ, app.getTimeZone(), new Date()));
				}
				comp.setMaximumSize(new java.awt.Dimension(1000, 30));
				comp.setMinimumSize(new java.awt.Dimension(50, 30));
				comp.setPreferredSize(new java.awt.Dimension(120, 30));
				break;
			case "longtext":
				comp = new JTextArea();
				((JTextArea) comp).setText(result);
				comp.setFont(THEMIS.fontTextfield);
				comp.setPreferredSize(new java.awt.Dimension(120, 100));
				break;
			case "checkbox":
				comp = new JCheckBox();
				((JCheckBox) comp).setSelected("x".equals(result.toLowerCase()));
				comp.setMaximumSize(new java.awt.Dimension(1000, 30));
				comp.setMinimumSize(new java.awt.Dimension(50, 30));
				comp.setPreferredSize(new java.awt.Dimension(120, 30));
				break;
			case "select":
				// Options are separated by semicolons and follow a leading "-" entry. The result
				// must match an option exactly to be preselected: with options "a;b;c", the result
				// "b" selects "b", while "B" leaves "-" selected.
				String[] values = options.split(";");
				String sel = null;
				DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
				model.addElement("-");
				for (String v : values) {
					model.addElement(v);
					if (result.equals(v)) {
						sel = v;
					}
				}
				comp = new JComboBox<String>(model);
				if (sel != null) {
					((JComboBox) comp).setSelectedItem(sel);
				}
				((JComboBox) comp).setRenderer(new SimpleTextRenderer());
				comp.setFont(THEMIS.fontList);
				comp.setMaximumSize(new java.awt.Dimension(1000, 30));
				comp.setMinimumSize(new java.awt.Dimension(50, 30));
				comp.setPreferredSize(new java.awt.Dimension(120, 30));
				break;
		}
		// A control takes the text and form cells of one row; an item without a control puts its
		// label in the form cell that ends the row.
		if (comp != null) {
			panel.add(lbl, gbcText);
			panel.add(comp, gbcForm);
		} else {
			panel.add(lbl, gbcForm);
		}
		return comp;
	}

	// Inserts the current date in Util.DATE_READ format, followed by a space, at the caret, then
	// moves the caret after it and gives the area the focus. Text that is not empty and does not
	// end in a space or newline first gets a space added at its end.
	public static void addDateToTextarea(javax.swing.JTextArea fld) {
		String txt = fld.getText();
		if (!"".equals(txt) && !txt.endsWith(" ") && !txt.endsWith("\n")) {
			txt += " ";
		}
		String dt = Util.formatDate(new java.util.Date(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone()) + " ";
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

	// Row-based variant: builds a small panel p with a fixed 110-pixel label in column 0 and the
	// input in column 1, then adds p to panel at row panelRow. The label goes into p before the
	// attribute lookup, but p reaches panel only once an input exists, so a missing attribute or
	// an unhandled type adds nothing and returns null.
	public static JComponent addAttributeToPanel(int inset, int panelRow, ThemisAttribute ta, CmsElement element, JPanel panel) {
		JComponent comp = null;
		GridBagConstraints gridBagConstraintsLabel = new java.awt.GridBagConstraints();
		gridBagConstraintsLabel.insets = new java.awt.Insets(inset, inset, inset, inset);
		gridBagConstraintsLabel.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraintsLabel.weightx = 0.0;
		gridBagConstraintsLabel.weighty = 1.0;
		gridBagConstraintsLabel.gridx = 0;
		gridBagConstraintsLabel.gridy = panelRow;

		GridBagConstraints gridBagConstraintsContent = new java.awt.GridBagConstraints();
		gridBagConstraintsContent.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraintsContent.insets = new java.awt.Insets(inset, inset, inset, inset);
		gridBagConstraintsContent.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraintsContent.weightx = 1.0;
		gridBagConstraintsContent.weighty = 1.0;
		gridBagConstraintsContent.gridx = 1;
		gridBagConstraintsContent.gridy = panelRow;

		// Date pickers and checkboxes use this variant without fill: they keep their preferred
		// width at the left of a cell that takes the extra space.
		GridBagConstraints gridBagConstraintsContentNoFill = new java.awt.GridBagConstraints();
		gridBagConstraintsContentNoFill.weightx = 100.0;
		gridBagConstraintsContentNoFill.weighty = 1.0;
		gridBagConstraintsContentNoFill.insets = new java.awt.Insets(inset, inset, inset, inset);
		gridBagConstraintsContentNoFill.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraintsContentNoFill.gridx = 1;
		gridBagConstraintsContentNoFill.gridy = panelRow;

		GridBagConstraints gridBagConstraintsPanel = new java.awt.GridBagConstraints();
		gridBagConstraintsPanel.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraintsPanel.insets = new java.awt.Insets(inset, inset, inset, inset);
		gridBagConstraintsPanel.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraintsPanel.weightx = 1.0;
		gridBagConstraintsPanel.weighty = 1.0;
		gridBagConstraintsPanel.gridx = 0;
		gridBagConstraintsPanel.gridy = panelRow;

		JPanel p = new JPanel(new java.awt.GridBagLayout());

		JLabel lbl = new JLabel(ta.getLabel());
		lbl.setFont(THEMIS.fontLabel);
		lbl.setMaximumSize(new java.awt.Dimension(110, 30));
		lbl.setMinimumSize(new java.awt.Dimension(110, 30));
		lbl.setPreferredSize(new java.awt.Dimension(110, 30));
		p.add(lbl, gridBagConstraintsLabel);
		CmsAttribute att = element.getAttribute(ta.getCmsCode());
		if (att == null) {
			return null;
		}
		ArrayList<CmsElementSummary> measures = new ArrayList<>();
		// The measure helper appears only for a measure attribute of an observation that the user
		// may edit, being an administrator or the attribute not write-protected, and only when the
		// template has linked measure templates.
		boolean showMeasure = (ta.getTarget() == ThemisAttribute.Target.OBSERVATION
				&& ta.getCmsCode().equals("measure")
				&& (!ta.isWriteprotected() || app.isUserAdministrator()));
		if (showMeasure) {
			// Measure templates are found through their relation to the observation's template; a
			// templateid of 0 or less skips the search, and the plain input is used instead.
			long templateid = element.getAttributeValueLong("templateid");
			if (templateid > 0) {
				CmsBasicSearch s = new CmsBasicSearch(app.getProject(), app.getProject().getUser(), "measuretemplate");
				s.addWhereRelationId(app.getProject().getDefaultElement("measuretemplate").getAttribute("observationtemplate"), "=", Long.toString(templateid));
				s.addSelectMeta();
				measures.addAll(s.search().getResultAsElementSummary());
			}
		}
		if (showMeasure && !measures.isEmpty()) {
			JPanel pm = new JPanel(new GridBagLayout());
			DefaultComboBoxModel<CmsElementSummary> model = new DefaultComboBoxModel<CmsElementSummary>();
			for (CmsElementSummary measure : measures) {
				model.addElement(measure);
			}
			JComboBox combo = new JComboBox<CmsElementSummary>(model);
			combo.setRenderer(new SimpleTextRenderer());
			combo.setFont(THEMIS.fontList);
			combo.setMaximumSize(new java.awt.Dimension(1000, 30));
			combo.setMinimumSize(new java.awt.Dimension(50, 30));
			combo.setPreferredSize(new java.awt.Dimension(120, 30));
			JScrollPane compScroll = new at.grid.ontology.swing.ui.PDControlScrollPane();
			final JTextArea fld = new JTextArea();
			fld.setFont(THEMIS.fontTextfield);
			String content = element.getAttributeValue(ta.getCmsCode());
			fld.setText(content);
			fld.setRows(app.getSettings().getDisplayTextareaSize());
			fld.setColumns(20);
			fld.setLineWrap(true);
			fld.setWrapStyleWord(true);
			compScroll.setViewportView(fld);
			// "+" appends the selected measure template's summary, or its title when the summary
			// is empty, on a new line below the current text.
			JButton btn = new JButton("+");
			btn.setFont(THEMIS.fontButton);
			btn.setMaximumSize(new java.awt.Dimension(100, 30));
			btn.setMinimumSize(new java.awt.Dimension(40, 30));
			btn.setPreferredSize(new java.awt.Dimension(40, 30));
			btn.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					String txt = fld.getText().trim();
					CmsElementSummary sel = (CmsElementSummary) model.getSelectedItem();
					String txtMeasure = sel.getSummary();
					if ("".equals(txtMeasure)) {
						txtMeasure = sel.getTitle();
					}
					fld.setText(("".equals(txt) ? "" : txt + "\n") + txtMeasure);
				}
			});
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridwidth = 1;
			gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(inset, inset, inset, inset);
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 0;
			gbc.gridy = 0;

			pm.add(combo, gbc);

			gbc = new GridBagConstraints();
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(inset, inset, inset, inset);
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridx = 1;
			gbc.gridy = 0;

			pm.add(btn, gbc);

			gbc = new GridBagConstraints();
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new java.awt.Insets(inset, inset, inset, inset);
			gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridx = 0;
			gbc.gridy = 1;

			pm.add(compScroll, gbc);

			// The text area, not the combo, is returned, so applyAttribute stores the edited text
			// under the attribute code.
			p.add(pm, gridBagConstraintsContent);
			comp = fld;
			if (ta.isWriteprotected() && !app.isUserAdministrator()) {
				fld.setEnabled(false);
			}
			panel.add(p, gridBagConstraintsPanel);
		} else {
			switch (ta.getTypeId()) {
				case NUMBER:
				case TEXT:
					comp = new JTextField();
					String content = element.getAttributeValue(ta.getCmsCode());
					((JTextField) comp).setText(content);
					comp.setFont(THEMIS.fontTextfield);
					comp.setPreferredSize(new java.awt.Dimension(120, 30));
					p.add(comp, gridBagConstraintsContent);
					break;
				case DATE:
					comp = new org.jdesktop.swingx.JXDatePicker();
					comp.setFont(THEMIS.fontTextfield);
					((org.jdesktop.swingx.JXDatePicker) comp).setDate(element.getDateAttribute(ta.getCmsCode()).getDate());
					comp.setMaximumSize(new java.awt.Dimension(1000, 30));
					comp.setMinimumSize(new java.awt.Dimension(50, 30));
					comp.setPreferredSize(new java.awt.Dimension(120, 30));
					p.add(comp, gridBagConstraintsContentNoFill);
					break;
				case LONGTEXT:
					// The scroll pane goes into the row, but the text area is returned as comp so
					// applyAttribute can read it.
					JScrollPane compScroll = new at.grid.ontology.swing.ui.PDControlScrollPane();
					comp = new JTextArea();
					comp.setFont(THEMIS.fontTextfield);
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
					comp.setMaximumSize(new java.awt.Dimension(1000, 30));
					comp.setMinimumSize(new java.awt.Dimension(50, 30));
					comp.setPreferredSize(new java.awt.Dimension(120, 30));
					p.add(comp, gridBagConstraintsContentNoFill);
					break;
				case LIST:
					Keytable tbl = ((KeyAttribute) att).getKeytable();
					long id = ((KeyAttribute) att).getId();
					DefaultComboBoxModel<KeytableRecord> model = new DefaultComboBoxModel<KeytableRecord>();
					KeytableRecord sel = null;
					for (KeytableRecord r : tbl.toList(att.getParent().getCurrentUser().getCurrentLanguage(), true)) {
						model.addElement(r);
						if (r.id == id) {
							sel = r;
						}
					}
					comp = new JComboBox<KeytableRecord>(model);
					if (sel != null) {
						((JComboBox) comp).setSelectedItem(sel);
					}
					((JComboBox) comp).setRenderer(new SimpleTextRenderer());
					comp.setFont(THEMIS.fontList);
					comp.setMaximumSize(new java.awt.Dimension(1000, 30));
					comp.setMinimumSize(new java.awt.Dimension(50, 30));
					comp.setPreferredSize(new java.awt.Dimension(120, 30));
					p.add(comp, gridBagConstraintsContent);
					break;
				case RELATION:
					RelationAttribute rel = (RelationAttribute) att;
					id = rel.getFirstElementId();
					DefaultComboBoxModel<CmsBasicElement> model2 = new DefaultComboBoxModel<CmsBasicElement>();
					CmsSqlSearch s = new CmsSqlSearch(app.getProject(), app.getProject().getUser(), false);
					s.setElementtypes(rel.getElementtype());
					s.addSelectMeta();
					SearchResult result = s.search();
					CmsBasicElement sel2 = null;
					model2.addElement(new CmsBasicElement(-1, "-"));
					for (CmsBasicElement ele : result.getResultAsBasicElements()) {
						model2.addElement(ele);
						if (ele.getId() == id) {
							sel2 = ele;
						}
					}
					comp = new JComboBox<CmsBasicElement>(model2);
					if (sel2 != null) {
						((JComboBox) comp).setSelectedItem(sel2);
					}
					((JComboBox) comp).setRenderer(new SimpleTextRenderer());
					comp.setFont(THEMIS.fontList);
					comp.setMaximumSize(new java.awt.Dimension(1000, 30));
					comp.setMinimumSize(new java.awt.Dimension(50, 30));
					comp.setPreferredSize(new java.awt.Dimension(120, 30));
					p.add(comp, gridBagConstraintsContent);
					break;
			}
			if (comp != null) {
				if (ta.isWriteprotected() && !app.isUserAdministrator()) {
					comp.setEnabled(false);
				}
				panel.add(p, gridBagConstraintsPanel);
			}
		}
		return comp;
	}

	// Writes the values of components collected from the addAttributeToPanel methods back into
	// element, choosing the setter by the component's class; the map keys are the attribute codes.
	// Iteration follows HashMap order, so no write may depend on another. Components of any other
	// class are skipped.
	public static void applyAttribute(HashMap<String, JComponent> map, CmsElement element) {
		JComponent comp;
		for (String attcode : map.keySet()) {
			comp = map.get(attcode);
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
			} else if (comp instanceof org.jdesktop.swingx.JXDatePicker) {
				element.getDateAttribute(attcode).setDate(((org.jdesktop.swingx.JXDatePicker) comp).getDate());
			} else if (comp instanceof JCheckBox) {
				element.getBooleanAttribute(attcode).setValue(((JCheckBox) comp).isSelected());
			} else if (comp instanceof JComboBox) {
				// The class of the selected item tells list combos from relation combos; a null
				// selection matches neither branch and writes nothing.
				if (((JComboBox) comp).getSelectedItem() instanceof KeytableRecord) {
					KeytableRecord rec = (KeytableRecord) ((JComboBox) comp).getSelectedItem();
					if (rec != null) {
						// A negative record id clears the key; any other record is set by its
						// term.
						if (rec.id < 0) {
							element.getKeyAttribute(attcode).clear();
						} else {
							element.getKeyAttribute(attcode).setTerm(rec.term, false);
						}
					}
				} else if (((JComboBox) comp).getSelectedItem() instanceof CmsBasicElement) {
					// The "-" placeholder carries id -1 and is passed to set like any other id.
					CmsBasicElement rec = (CmsBasicElement) ((JComboBox) comp).getSelectedItem();
					if (rec != null) {
						element.getRelationAttribute(attcode).set(rec.getId());
					}
				}
			}
		}
	}

	// Loads the themis image once and scales it to 16x16. On failure dialogIcon stays null, the
	// dialog gets no custom icon, and the next call tries again.
	public static BufferedImage getDialogIcon() {
		if (dialogIcon == null) {
			try {
				BufferedImage img = at.grid.util.ImageHelper.loadImage(THEMIS.class.getResource("/at/grid/themis/application/media/themis.gif"));
				dialogIcon = Util.resizeImage(img, 16, 16, 2);
			} catch (Exception e) {
			}
		}
		return dialogIcon;
	}

	public static void setDialogIcon(javax.swing.JDialog dlg) {
		dlg.setIconImage(getDialogIcon());
	}

	// Same as the five-argument form, with assistant set to true.
	public static javax.swing.JDialog createDialog(String title, javax.swing.JPanel panel, boolean resizable, boolean modal) {
		return createDialog(title, panel, resizable, modal, true);
	}

	// Builds the dialog without the assistant listeners and shows it at once; for a modal dialog
	// setVisible blocks, so the method returns only after the dialog closes.
	public static javax.swing.JDialog createDialogAndShow(String title, javax.swing.JPanel panel, boolean resizable, boolean modal) {
		javax.swing.JDialog dlg = createDialog(title, panel, resizable, modal, false);
		dlg.setVisible(true);
		return dlg;
	}

	// Creates a dialog owned by the main window with panel as its content, sized by pack and
	// centred on the main window, but does not show it; DISPOSE_ON_CLOSE frees it when the user
	// closes it.
	public static javax.swing.JDialog createDialog(String title, javax.swing.JPanel panel, boolean resizable, boolean modal, boolean assistant) {
		int count = 0;
		THEMIS.getMainWindow();
		THEMIS.getMainWindow().getGraphicsConfiguration();

		javax.swing.JDialog dlg = new javax.swing.JDialog(THEMIS.getMainWindow(), title, modal);
		THEMIS.setDialogIcon(dlg);
		if (assistant) {
			setAssistantMoveListener(dlg);
		}
		dlg.setContentPane(panel);
		dlg.setResizable(resizable);
		dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(THEMIS.getMainWindow());
		return dlg;
	}

	public static void setAssistantMoveListener(java.awt.Window window) {
		window.addWindowFocusListener(new java.awt.event.WindowFocusListener() {
			@Override
			public void windowGainedFocus(java.awt.event.WindowEvent e) {
			}

			@Override
			public void windowLostFocus(java.awt.event.WindowEvent e) {
			}
		});
		window.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentMoved(java.awt.event.ComponentEvent e) {
			}
		});
	}

	// Collects the project folders below root into a new list.
	public static List<ThemisFolder> findThemisProjects(File root) {
		return findThemisProjects(root, new ArrayList<ThemisFolder>());
	}

	// Walks the subdirectories depth-first. A folder that ThemisFolder recognises as a project is
	// added and not searched further, and any other folder is searched recursively. listFiles
	// returns null for a folder it cannot read, and such a folder adds nothing. The same list is
	// filled and returned.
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

	// Uploads without a share password.
	public static void uploadFileToNextcloud(String url, File f) {
		uploadFileToNextcloud(url, null, f);
	}

	// Runs the upload inside a progress dialog from BaseProgressUtils, which blocks the caller
	// until the runnable has finished. The WebDAV client is built from the share URL and the
	// optional password, and an IOException is shown with its message.
	public static void uploadFileToNextcloud(String url, String pwd, File f) {
		BaseProgressUtils.showProgressDialogAndRun(() -> {
			NextCloudWebDAV webdav = NextCloudWebDAV.fromShareUrl(url, pwd);
			try {
				webdav.putFile(null, f);
			} catch (IOException ex) {
				Dialogs.getInstance().showErrorDialog("error.cannot-upload-file", ex.getMessage());
				ex.printStackTrace();
			}
		}, app.getProject().getResourceText("progress.upload-file"));
	}

	// The platform's default user folder as reported by FileSystemView, as an absolute path.
	public static File getDefaultFolder() {
		return javax.swing.filechooser.FileSystemView.getFileSystemView().getDefaultDirectory().getAbsoluteFile();
	}

	public static void showFileResultDialog(File destinationFile) {
		showFileResultDialog(destinationFile, true);
	}

	// Reports a finished export and offers to open the file or its folder. When the file does not
	// exist, only the folder and OK are offered, so the option indexes shift: with the file, 0
	// opens it, 1 opens the folder and 2 closes; without it, 0 opens the folder.
	public static void showFileResultDialog(File destinationFile, boolean withOpen) {
		try {
			ThemisProject project = ThemisApplication.getInstance().getProject();
			if (!destinationFile.exists()) {
				withOpen = false;
			}
			String[] options = withOpen
							   ? new String[]{
				project.getResourceText("export.show-after-done", app.getLocale()),
				project.getResourceText("export.show-folder-after-done", app.getLocale()),
				project.getResourceText("core.core.text.ok", app.getLocale())}
							   : new String[]{
				project.getResourceText("export.show-folder-after-done", app.getLocale()),
				project.getResourceText("core.core.text.ok", app.getLocale())};
			int option = Dialogs.getInstance().showInfoOptionDialog(
					project.getResourceText("export.success", app.getLocale()),
					project.getResourceText("export.info-title", app.getLocale()),
					options);
			if (option == 0) {
				Desktop.getDesktop().open(withOpen ? destinationFile : destinationFile.getParentFile());

			} else if (option == 1 && withOpen) {
				Desktop.getDesktop().open(destinationFile.getParentFile());
			}
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}

	}

	// Looks for the IDE log in three candidate locations under the user's home, attaches it
	// together with its rotated copies, and prepares a support mail with the version and the
	// project statistics. When none of the candidates exists, an error is shown and no mail is
	// prepared.
	public static void sendIDElog() {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		String userHome = java.lang.System.getProperty("user.home");
		String[] filenames = new String[]{
			userHome + "/AppData/Roaming/.themis/dev/var/log/messages.log",
			userHome + "/.themis/dev/var/log/messages.log",
			userHome + "/AppData/Roaming/NetBeans/8.2/var/log/messages.log"};
		int idx = 0;
		File f;
		// Stops at the first candidate that exists; when none exists, f ends as the last candidate
		// and the isFile check below fails.
		do {
			f = new File(filenames[idx]);
			idx++;
		} while (!f.isFile() && idx < filenames.length);
		if (f.isFile()) {
			ArrayList<File> files = new ArrayList<>();
			files.add(f);
			// Adds messages.log.1 to messages.log.3 from beside the found log, in that order, for
			// each one that exists.
			for (File f2 : new File[]{f}) {
				for (String nr : new String[]{"1", "2", "3"}) {
					f2 = new File(f.getAbsolutePath() + "." + nr);
					if (f2.isFile()) {
						files.add(f2);
					}
				}
			}
			java.io.StringWriter writer = new java.io.StringWriter();
			// An open project contributes its statistics in properties format; a store error
			// leaves the writer with whatever it already holds.
			if (project.isOpen() && project != null) {
				Properties stats = project.getProjectStatistics();
				try {
					stats.store(writer, "");
				} catch (IOException ex) {
				}
			} else {
				writer.append(project.getResourceText("app.core.window.no-project"));
			}
			// Goes through the overload that stores the draft in the project, so the draft lands
			// in the project's email folder when a project is open.
			prepareEmail("info@software-vendor.example",
					"IDE log aus THEMIS",
					"<p>THEMIS Log im Anhang</p><p><b>THEMIS Version:</b>&nbsp;" + project.getVersion() + "</p><p><b>Projektinfo:</b></p><pre>" + writer.toString() + "</pre>",
					true, //The content of the email will be sent as HTML
					files);
		} else {
			ThemisApplication.getInstance().getDialog().showErrorDialog("error.cannot-find-log");
		}
	}

	// setOpaque is needed for Swing to paint the background colour; the font is the big label
	// font, in bold on request.
	public static JMenuItem createMenuItem(String text, Color background, boolean bold, Icon icon) {
		JMenuItem item = new JMenuItem(text);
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

	// Same styling as createMenuItem, applied to a submenu.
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

	public static javax.swing.JSeparator createSeparator(java.awt.Color background) {
		javax.swing.JSeparator sep = new javax.swing.JSeparator();
		sep.setBackground(background);
		return sep;
	}

	// Opens the signature editor and returns the list the user accepted. The result starts as a
	// copy of sigs; Save replaces its contents with the pane's signatures, and Cancel leaves the
	// copy. The returned object is the list the Save handler rewrites, so its contents reflect a
	// save once that handler has run.
	public static ArrayList<ThemisSignature> getSignatures(ArrayList<ThemisSignature> sigs) {
		ArrayList<ThemisSignature> createdSignatures = new ArrayList<>();
		createdSignatures.addAll(sigs);
		JavaFxSwingDialog dlg = new JavaFxSwingDialog("edit-signatures", 1050, 450).setParentFrame(THEMIS.getMainWindow());
		SignatureManagementFxPanel pane = new SignatureManagementFxPanel(sigs);
		JavaFxDialog fxDlg = new JavaFxDialog(pane);
		fxDlg.addSaveButton("\u00dcbernehmen").setOnAction(evt -> {
			List<ThemisSignature> newSignatures = pane.getSignatures();
			createdSignatures.clear();
			createdSignatures.addAll(newSignatures);
			fxDlg.closeDialog();
			dlg.close();
		});
		fxDlg.addCancelButton("Abbrechen").setOnAction(evt -> {
			fxDlg.closeDialog();
			dlg.close();
		});
		dlg.setContent(fxDlg);
		dlg.show();
		return createdSignatures;
	}

	// Asks how to close the project, unless askUser is off. The options are close; close without
	// export when auto-export is on; close without saving for a .themis file opened directly; and
	// cancel.
	public static Closing getCloseProjectFeedback(Closing closing) {
		if (!closing.askUser) {
			return closing;
		}
		ArrayList<String> options = new ArrayList<>();
		options.add(app.getProject().getResourceText("core.text.closeproject", app.getLocale()));
		if (app.getSettings().getAutoExportFullProject()) {
			options.add(app.getProject().getResourceText("core.text.closeprojectwithoutexport", app.getLocale()));
		}
		if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()) {
			options.add(app.getProject().getResourceText("core.text.closewithoutsave", app.getLocale()));
		}
		options.add(app.getProject().getResourceText("core.text.cancel", app.getLocale()));
		String confirmText = "dialog.close-project.text";
		if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess()) {
			confirmText = "dialog.close-themis-file.text";
		}
		int closeOption = app.getDialog().showConfirmDialogWithOptions(
				confirmText,
				"dialog.close-project.title",
				options.toArray(new String[0]));
		// The last index (cancel) or a negative return keeps the project open. With auto-export on
		// and direct access the options are [close, without export, without save, cancel]: index 2
		// equals size-2 and asks to confirm discarding changes, while index 1 closes without
		// export. With auto-export off, index 1 is itself size-2 and means without save.
		if (closeOption >= 0 && closeOption != options.size() - 1) {
			if (ThemisApplication.getInstance().getProject().isThemisFileDirectAccess() && closeOption == options.size() - 2) {
				if (Dialogs.getInstance().showConfirmDialog("Wirklich beenden ohne zu speichern? Alle \u00c4nderungen gehen verloren.")) {
					return closing.withoutSave();
				} else {
					return closing.dontClose();
				}
			} else if (closeOption > 0) {
				// Any other index above 0 is the option to close without export.
				return closing.withoutExport();
			} else {
				return closing;
			}
		} else {
			return closing.dontClose();
		}
	}

	// For a .themis file opened directly, which holds one event, decides whether a new event may
	// be created. A closed project returns false at once, and an event that is already active
	// gives a warning and false.
	public static boolean checkNoEvent(Object ref) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		if (!project.isOpen()) {
			return false;
		}
		if (project.getSelectionManager().getCurrentEvent() != null) {
			Dialogs.getInstance().showWarningDialog("Sie bearbeiten eine *.themis Datei. Es kann hier nur ein Ereignis bearbeitet werden. Es ist beriets ein aktives Ereignis gesetzt.");
			return false;
		}
		ArrayList<CmsElementSummary> events = project.getEvents();
		// With no event, no dialog is shown and true is returned. Otherwise "continue"
		// selects an existing event and returns false. "New", a dismissed dialog, or a project
		// whose events are all signed returns true.
		if (events.size() > 0) {
			int sel = Dialogs.getInstance().showConfirmDialogWithOptions(
					"Sie bearbeiten eine *.themis Datei. Es kann hier nur ein Ereignis bearbeitet werden. M\u00f6chten Sie das bestehende Ereignis weiter bearbeiten oder ein neues Ereignis anlegen?",
					"Ereignis ausw\u00e4hlen",
					new String[]{"weiter bearbeiten", "neu anlegen"});
			if (sel == 0) {
				// Continues with the first unsigned event in project order and hands its id and
				// ref to the selection manager.
				for (CmsElementSummary ele : events) {
					if (CmsEvent.isSigned(ele.getId())) {
						continue;
					}
					project.getSelectionManager().setCurrentEvent(ele.getId(), true, ref);
					return false;
				}
			}
		}
		return true;
	}
}
