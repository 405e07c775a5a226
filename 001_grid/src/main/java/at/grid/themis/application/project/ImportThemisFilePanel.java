/*
 * Shows a Swing panel in a dialog where a user picks a .themis file, sees what it contains, and
 * imports it into the open project. A file can come from a local file chooser, from a drop onto
 * the file field, or from a WebDAV list opened from a URL. All three routes end in setImportFile,
 * which analyses the file and sets importFile and fileIsTemplate. runImport later reads these
 * fields. The import button runs runImport, and only on success writes the panel's target settings
 * back through toXml and closes the window. The window's size and location are stored under
 * DIALOG_CODE.
 */
package at.grid.themis.application.project;

import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.WebDavFileList;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;
import at.grid.util.XML;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.awt.Notification;
import org.openide.util.Exceptions;

/**
 * Panel zum Auswählen der Importdatei (*.themis)
 * 
 */
public class ImportThemisFilePanel extends JPanel {

	/**
	 * Key used in two places: to build the title resource key in showDialog, and to save and
	 * restore the window's size and location in showDialog and closeDialog.
	 */
	private String DIALOG_CODE = "importthemisfile";
	/**
	 * Fallback size passed to applyWindowSizeAndLocation together with DIALOG_CODE.
	 */
	public static final int		DIALOG_WIDTH = 500;
	public static final int		DIALOG_HEIGHT = 580;
	/**
	 * Both are read once, when the panel is constructed, so the panel keeps working with the
	 * project that was current at that moment.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	/**
	 * Set by fromXml to the parent folder of the file path stored in the settings.
	 */
	File importFolder = null;
	/**
	 * The file runImport loads. It is null until setImportFile accepts a regular file, and it is
	 * reset to null when a chosen file is not a file or its analysis fails.
	 */
	File importFile;
	ThemisFolder projectRoot = null;
	/**
	 * Holds the last settings element, either the one fromXml received or the one toXml built.
	 */
	Element xml = null;
	/**
	 * Taken from the analysis in setImportFile and returned by isFileTemplate. It stays false
	 * until a file has been analysed.
	 */
	boolean fileIsTemplate = false;
	private JButton btnCancel;
	private JButton btnChooseFile;
	private JButton btnCloud;
	private JButton btnImport;
	private JToggleButton btnTargetCloud;
	private JToggleButton btnTargetFile;
	private ButtonGroup buttonGroup1;
	/**
	 * Shown only when the analysed file has an event. Its state is read inside the background
	 * import task.
	 */
	private JCheckBox chkIgnoreEvent;
	private JTextField fldCloud;
	private JTextField fldCountLocation;
	private JTextField fldCountObservation;
	private JTextField fldCountPlan;
	/**
	 * This field and the other count fields are read-only. setImportFile fills them from the file
	 * analysis.
	 */
	private JTextField  fldCountTemplate;
	private JTextField fldImportFile;
	private JPasswordField fldPassword;
	private JTextField fldWithEvent;
	private JLabel jLabel10;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JLabel lblAuswahl;
	private JLabel lblAuswahl1;
	private JLabel lblCreateEvent;
	private JLabel lblPassword;
	private JPanel panelButtons;
	private JPanel panelCards;
	private JPanel panelContent;
	private JPanel panelFile;
	private JPanel panelSelect;
	private JPanel panelUrl;


	/** 
	 * Konstruktor
	 */
	public ImportThemisFilePanel(File importFile) {
		// Must come first: every widget field stays null until initComponents creates it, and the
		// drop target and fromXml below use them.
		initComponents();
		// The content summary stays disabled until setImportFile accepts a file.
		panelContent.setEnabled(false);
		// Hidden until a file has been analysed. setImportFile shows it only for files without an
		// event.
		lblCreateEvent.setVisible(false);
        // Drop-Support für die Importdatei
        new DropTarget(fldImportFile, new ThemisDropTargetListener(false, false, "themis") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // A dropped file is not used in place. catchDroppedFile copies it into the
                // project's temp location and analyses the copy.
                catchDroppedFile(f);
            }
        });
        // Restores target mode, last folder and cloud URL from the stored settings. Selecting a
        // toggle button here fires its item listener, which shows the matching card.
        fromXml(app.getSettings().getExportThemis());
        // A file given to the constructor overrides the restored mode. It is analysed, and the
        // file button is selected, so the file card shows even when the settings named the cloud.
        if (importFile!=null) {
        	setImportFile(importFile, true);
        	btnTargetFile.setSelected(true);
        }
	}

	/**
	 * Gets whether the file is a project template
	 * @return
	 */
	public boolean isFileTemplate() {
		// Reports the flag from the most recent successful analysis in setImportFile.
		return fileIsTemplate;
	}
	
	/**
	 * Sets the project root
	 * 
	 * @param f
	 */
	public void setProjectRoot(ThemisFolder f) {
		// Only stores the folder for later use.
		projectRoot = f;
	}
    
	/**
	 * Settings from XMLElement
	 * @param xml
	 */
    public void fromXml(Element xml) {
    	// Save to member
    	this.xml = xml;
    	// Formatting
    	Util.toXml(xml);
    	// When the mode element is absent, the default "file" applies. Both "file" and "email"
    	// select the file button, and any other value leaves the toggle buttons as they are.
    	String target = XML.getXPathElementText(xml, "/themis/project/export/themis/target/mode", "file");
    	switch(target) {
    	case "file":
    	case "email":
    		btnTargetFile.setSelected(true);
    		break;
    	case "cloud":
    		btnTargetCloud.setSelected(true);
    		break;
    	}
    	// Only the stored path's parent folder is kept. The field is emptied, so settings never
    	// preselect a file to import.
    	String fn = XML.getXPathElementText(xml, "/themis/project/export/themis/target/file");
    	if (fn!=null) {
    		File f = new File(fn);
    		importFolder = f.getParentFile();
    		fldImportFile.setText("");
    	}
    	// A missing URL element shows as empty text rather than null.
    	String url = XML.getXPathElementText(xml, "/themis/project/export/themis/target/url");
    	fldCloud.setText(url==null ? "" : url);
	}
    
    /**
     * Converts the current Input from the panel to an XMLElement
     * @return
     */
    public Element toXml() {
    	// A new root is built on each call and stored in xml, replacing the element that fromXml
    	// received.
    	xml = new Element("themis");
    	// target
    	Element target = xml.getChild("target");
    	if (target == null) {
    		target = new Element("target");
    		xml.addContent(target);
    	}
    	target.removeChild("mode");
    	Element mode = new Element("mode");
    	// The mode text follows the selected toggle. With neither toggle selected, the mode
    	// element is added with empty text.
    	if (btnTargetFile.isSelected()) {
    		mode.setText("file");
    	} else if (btnTargetCloud.isSelected()) {
    		mode.setText("cloud");
    	}
   		target.addContent(mode);
   		// The field holds only a file name when setImportFile filled it, and getAbsolutePath
   		// resolves such a bare name against the current working directory. An empty field gives
   		// that directory itself.
   		File f = new File(fldImportFile.getText());
    	Element file = new Element("file");
    	target.removeChild("file");
    	file.setText(f.getAbsolutePath());
   		target.addContent(file);
    	Element url = new Element("url");
    	// The URL is stored exactly as typed. The password field's content is not written to the
    	// element.
    	url.setText(fldCloud.getText());
   		target.addContent(url);
    	Util.toXml(xml);
    	return xml;
    }
    
	/**
	 * File to import
	 * @return
	 */
	public File getImportFile() {
		return importFile;
	}
	
	/**
	 * Catch file dropped on the import file field
	 * 
	 * @param f
	 */
    protected void catchDroppedFile(final File f) {
    	// The copy keeps the dropped file's name and goes into the project's temp location, and
    	// the analysis and import use that copy.
    	File target = new File(project.getTempfileLocation(), f.getName());
    	try {
    		Util.copy(f, target);
    		setImportFile(target, true);
		} catch (IOException ex) {
			// On a copy failure setImportFile is not called, so the file chosen before the drop
			// stays in importFile.
			Dialogs.showErrorDialog("error.file-drop-error", ex);
		}
	}
    
    
    /**
     * Sets the file to import. Shows the stats about the file
     * 
     * @param f
     * @param updateDisplay
     */
    protected void setImportFile(File f, boolean updateDisplay) {
    	// A null path, a directory or a missing path clears the field and importFile. The count
    	// fields, the checkbox and the enabled state of panelContent keep what they showed before.
    	if (f==null || !f.isFile()) {
    		fldImportFile.setText("");
    		importFile = null;
    	}
    	else {
    		// The cloud route passes false, so the file field keeps its text while the file picked
    		// from the server still becomes importFile.
    		if (updateDisplay) {
    			fldImportFile.setText(f.getName());
    		}
    		importFile = f;
    		// The parent folder is remembered before the analysis, so it becomes the chooser's
    		// start folder next time even when the file turns out to be unreadable.
    		app.getSettings().getFolderThemisIO().setValue(f.getParentFile());
    		// analyseThemisFile returns an object with counts and flags, or null, which is handled
    		// below.
    		ThemisFile tf = new ThemisFile().analyseThemisFile(f);
    		// A file whose project element cannot be read gives no analysis and is refused as unreadable.
    		if (tf==null) {
    			app.getDialog().showErrorDialog("error.zip.read", f.getName());
    			fldImportFile.setText("");
    			importFile = null;
    			return;
    		}
    		// Example: for a file with an event, the field reads "Ja", the ignore box is shown and
    		// lblCreateEvent is hidden. For a file without one, the field reads "-", the box is
    		// hidden and the label is shown.
    		boolean withEvent = tf.hasEvent();
    		fldCountObservation.setText(Integer.toString(tf.getCountObservation()));
    		fldCountLocation.setText(Integer.toString(tf.getCountLocation()));
    		fldCountTemplate.setText(Integer.toString(tf.getCountTemplate()));
    		fldCountPlan.setText(Integer.toString(tf.getCountPlan()));
    		fldWithEvent.setText(withEvent ? "Ja" : "-");
    		chkIgnoreEvent.setVisible(withEvent);
    		// isFileTemplate later reports this value.
    		fileIsTemplate = tf.isProjectTemplate();
    		// From here on the content summary is active for the accepted file.
    		panelContent.setEnabled(true);
    		lblCreateEvent.setVisible(!withEvent);
    	}
    }
    
	/**
	 * Importdialog ausführen
	 * Laden der ausgewählten .themis-Datei in die Daten.
	 * @return true, wenn der Import im geöffneten Projekt ohne Fehler durchgeführt wurde
	 */
	private boolean runImport() {
		// A license refusal for either check ends the import with false and no dialog from this
		// method.
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return false;
		} 
		// With no file accepted by setImportFile, a plain-text error is shown.
		if (importFile==null) {
			app.getDialog().showErrorDialog("Keine Datei geladen");
			return false;
		}
		// The file can vanish between selection and import, for example a temp copy made from a
		// drop, so existence is checked again here.
		if (!importFile.exists()) {
			app.getDialog().showErrorDialog("error.zip.file-not-found");
			return false;
		}
		ThemisApplication.getInstance().getSettings().getFolderThemisIO().setValue(importFile);
		boolean useFileUUID = !isFileTemplate(); // Use UUID of file unless it is a project template
		boolean applySettings = false;
		if (project!=null && !project.isOpen()) {
		}

		// Only an open project receives the import. Otherwise the method falls through to the
		// final return false without a message.
		if (project.isOpen()) {
			// The load runs in a background task under a modal progress dialog, and this call
			// blocks until the task returns. A returned error text means loading failed or threw,
			// and runImport then reports false.
			String result = BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
				public String run(ProgressHandle ph) {
					// The notification stays up for the whole load and is cleared once it ends.
					Notification notify = THEMIS.notify(THEMIS.MESSAGE_INFO, "THEMIS Import", "Daten werden importiert");
					// Wraps the NetBeans progress handle so the loader can report progress into
					// the dialog.
					ThemisProgressHandler tph = new ThemisProgressHandler(ph);
					String error = null;
					try {
						// The chained setters configure the loader before loadFromFile2 runs.
						ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.CONTENT).setProgressHandler(tph);
						// A ticked ignore box leaves the file's event out, as for a file without one.
						tf.getContentSpecification().event.setWith(!chkIgnoreEvent.isSelected());
						// getError on the load result is null on success and a message text on
						// failure.
						String importresult = tf.loadFromFile2(importFile, true).getError();
						// An error text from the loader is shown and returned as the task result,
						// so runImport reports false.
						if (importresult!=null) {
							Dialogs.showErrorDialog(importresult);
							return importresult;
						} else {
			 	            // After a successful load, three actions go out to listeners
			 	            // registered with ThemisActionProvider. The source passed here is the
			 	            // anonymous ProgressRunnable, not the panel, and the calls run on the
			 	            // background task's thread.
			 	            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "after import of *.themis"));
			 	            ThemisActionProvider.getInstance().invokeAction(ThemisAction.EVENT_SAVED.from(this, "after import of *.themis"));
			 	            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PLAN_SAVED.from(this, "after import of *.themis"));
						}
						
					} catch (IOException ex) {
						// I/O and XML errors are logged and shown as an unreadable file, and
						// runImport returns false.
						Exceptions.printStackTrace(ex);
						error = ex.toString();
					} catch (JDOMException ex) {
						Exceptions.printStackTrace(ex);
						error = ex.toString();
					}
					// Progress and notification are ended both after a normal load and after a
					// caught exception.
					tph.done();
					notify.clear();
					if (error!=null) {
						// Besides the logged stack trace, the user sees the generic
						// unreadable-file message with the file's name.
						app.getDialog().showErrorDialog("error.zip.read", importFile.getName());
					}
					return error;
				}
			}, "Datei wird importiert ...", true);
			// True only when the task returned no error text.
			return result==null;
		}
        // Reached when the project is not open.
        return false;
	}    
	    

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        panelSelect = new javax.swing.JPanel();
        btnTargetFile = new javax.swing.JToggleButton();
        btnTargetCloud = new javax.swing.JToggleButton();
        panelCards = new javax.swing.JPanel();
        panelUrl = new javax.swing.JPanel();
        lblAuswahl1 = new javax.swing.JLabel();
        fldCloud = new javax.swing.JTextField();
        btnCloud = new javax.swing.JButton();
        lblPassword = new javax.swing.JLabel();
        fldPassword = new javax.swing.JPasswordField();
        panelFile = new javax.swing.JPanel();
        lblAuswahl = new javax.swing.JLabel();
        fldImportFile = new javax.swing.JTextField();
        btnChooseFile = new javax.swing.JButton();
        lblCreateEvent = new javax.swing.JLabel();
        panelContent = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        fldWithEvent = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        chkIgnoreEvent = new javax.swing.JCheckBox();
        fldCountLocation = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        fldCountObservation = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        fldCountTemplate = new javax.swing.JTextField();
        jLabel9 = new javax.swing.JLabel();
        fldCountPlan = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnImport = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Children are placed in one column. Each one ends its row through gridwidth REMAINDER or
        // 0.
        setLayout(new java.awt.GridBagLayout());

        panelSelect.setPreferredSize(new java.awt.Dimension(500, 30));
        // One row and as many columns as there are children, with a 10 pixel horizontal gap, so
        // the two toggles share the width equally.
        panelSelect.setLayout(new java.awt.GridLayout(1, 0, 10, 5));

        // The group allows one selected toggle at a time. Selecting one deselects the other, which
        // fires a DESELECTED item event that the handlers ignore.
        buttonGroup1.add(btnTargetFile);
        btnTargetFile.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTargetFile, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnTargetFile.text")); // NOI18N
        btnTargetFile.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTargetFile.setPreferredSize(new java.awt.Dimension(60, 30));
        // The item listener reacts to both user clicks and programmatic setSelected calls. The
        // action listener below fires only on a user click.
        btnTargetFile.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetFileItemStateChanged(evt);
            }
        });
        btnTargetFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTargetFileActionPerformed(evt);
            }
        });
        panelSelect.add(btnTargetFile);

        buttonGroup1.add(btnTargetCloud);
        btnTargetCloud.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnTargetCloud, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnTargetCloud.text")); // NOI18N
        btnTargetCloud.setMinimumSize(new java.awt.Dimension(60, 30));
        btnTargetCloud.setPreferredSize(new java.awt.Dimension(60, 30));
        btnTargetCloud.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                btnTargetCloudItemStateChanged(evt);
            }
        });
        panelSelect.add(btnTargetCloud);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // 0 is the value of GridBagConstraints.REMAINDER, so panelSelect fills the rest of its
        // row.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelSelect, gridBagConstraints);

        // CardLayout shows the first added card, the cloud card, until a toggle's item handler
        // switches it.
        panelCards.setLayout(new java.awt.CardLayout());

        panelUrl.setLayout(new java.awt.GridBagLayout());

        lblAuswahl1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblAuswahl1, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.lblAuswahl1.text")); // NOI18N
        lblAuswahl1.setMinimumSize(new java.awt.Dimension(80, 30));
        lblAuswahl1.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUrl.add(lblAuswahl1, gridBagConstraints);

        fldCloud.setFont(THEMIS.fontTextfield);
        fldCloud.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldCloud.text")); // NOI18N
        // The small preferred width, together with weightx 1 and horizontal fill, makes the field
        // take the row's leftover width instead of sizing to its text.
        fldCloud.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUrl.add(fldCloud, gridBagConstraints);

        btnCloud.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCloud, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnCloud.text")); // NOI18N
        btnCloud.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCloud.setPreferredSize(new java.awt.Dimension(73, 30));
        btnCloud.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloudActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUrl.add(btnCloud, gridBagConstraints);

        lblPassword.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblPassword, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.lblPassword.text")); // NOI18N
        lblPassword.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUrl.add(lblPassword, gridBagConstraints);

        fldPassword.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldPassword.text")); // NOI18N
        fldPassword.setMinimumSize(new java.awt.Dimension(200, 30));
        fldPassword.setPreferredSize(new java.awt.Dimension(200, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelUrl.add(fldPassword, gridBagConstraints);

        // The card names must match the strings that the toggle item handlers pass to
        // CardLayout.show.
        panelCards.add(panelUrl, "cardCloud");

        panelFile.setLayout(new java.awt.GridBagLayout());

        lblAuswahl.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblAuswahl, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.lblAuswahl.text")); // NOI18N
        lblAuswahl.setMinimumSize(new java.awt.Dimension(80, 30));
        lblAuswahl.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelFile.add(lblAuswahl, gridBagConstraints);

        fldImportFile.setFont(THEMIS.fontTextfield);
        fldImportFile.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldImportFile.text")); // NOI18N
        // Sized like fldCloud: the width comes from leftover space in the row, not from the
        // preferred width.
        fldImportFile.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelFile.add(fldImportFile, gridBagConstraints);

        btnChooseFile.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnChooseFile, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnChooseFile.text")); // NOI18N
        btnChooseFile.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChooseFile.setPreferredSize(new java.awt.Dimension(73, 30));
        btnChooseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnChooseFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelFile.add(btnChooseFile, gridBagConstraints);

        panelCards.add(panelFile, "cardFile");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelCards, gridBagConstraints);

        lblCreateEvent.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblCreateEvent, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.lblCreateEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        add(lblCreateEvent, gridBagConstraints);

        panelContent.setLayout(new java.awt.GridBagLayout());

        jLabel3.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel3, gridBagConstraints);

        // Read-only, centred display. setImportFile overwrites the bundle's initial text after an
        // analysis.
        fldWithEvent.setEditable(false);
        fldWithEvent.setFont(THEMIS.fontTextfield);
        fldWithEvent.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldWithEvent.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldWithEvent.text")); // NOI18N
        fldWithEvent.setMinimumSize(new java.awt.Dimension(80, 30));
        fldWithEvent.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(fldWithEvent, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel7, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkIgnoreEvent, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.chkIgnoreEvent.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Placed in column 1 on a new row, so the box sits under the label column of the event
        // row.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        panelContent.add(chkIgnoreEvent, gridBagConstraints);

        fldCountLocation.setEditable(false);
        fldCountLocation.setFont(THEMIS.fontTextfield);
        fldCountLocation.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCountLocation.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldCountLocation.text")); // NOI18N
        fldCountLocation.setMinimumSize(new java.awt.Dimension(80, 30));
        fldCountLocation.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(fldCountLocation, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel5, gridBagConstraints);

        fldCountObservation.setEditable(false);
        fldCountObservation.setFont(THEMIS.fontTextfield);
        fldCountObservation.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCountObservation.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldCountObservation.text")); // NOI18N
        fldCountObservation.setMinimumSize(new java.awt.Dimension(80, 30));
        fldCountObservation.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(fldCountObservation, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel4, gridBagConstraints);

        fldCountTemplate.setEditable(false);
        fldCountTemplate.setFont(THEMIS.fontTextfield);
        fldCountTemplate.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCountTemplate.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldCountTemplate.text")); // NOI18N
        fldCountTemplate.setMinimumSize(new java.awt.Dimension(80, 30));
        fldCountTemplate.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(fldCountTemplate, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel9.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel9, gridBagConstraints);

        fldCountPlan.setEditable(false);
        fldCountPlan.setFont(THEMIS.fontTextfield);
        fldCountPlan.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldCountPlan.setText(org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.fldCountPlan.text")); // NOI18N
        fldCountPlan.setMinimumSize(new java.awt.Dimension(80, 30));
        fldCountPlan.setPreferredSize(new java.awt.Dimension(80, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(fldCountPlan, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel10.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelContent.add(jLabel10, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelContent, gridBagConstraints);

        // With weighty 1 and BOTH fill, this label takes all spare vertical space and pushes the
        // button row to the bottom of the dialog.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnImport.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnImport, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnImport.text")); // NOI18N
        btnImport.setMinimumSize(new java.awt.Dimension(130, 30));
        btnImport.setPreferredSize(new java.awt.Dimension(130, 30));
        btnImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // Import and cancel sit side by side in their own GridBagLayout row.
        panelButtons.add(btnImport, gridBagConstraints);

        btnCancel.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(ImportThemisFilePanel.class, "ImportThemisFilePanel.btnCancel.text")); // NOI18N
        btnCancel.setMinimumSize(new java.awt.Dimension(130, 30));
        btnCancel.setPreferredSize(new java.awt.Dimension(130, 30));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnCancel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnChooseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnChooseFileActionPerformed
        // The chooser starts in the folder setImportFile last remembered. Cancelling gives null,
        // and the current selection stays.
        File f = new ThemisFileDialog(project.getResourceText("file.choose.title"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getSettings().getFolderThemisIO().getValue(true), null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
        if (f!=null) {
        	setImportFile(f, true);
        }
    }//GEN-LAST:event_btnChooseFileActionPerformed

    private void btnImportActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnImportActionPerformed
		// Settings are written and the dialog is closed only when the import succeeded. A
		// refusal or a failed load keeps the dialog open with its inputs.
		if (runImport()) {
			// Captures mode, file and URL as they are at the moment of a successful import.
			app.getSettings().setExportThemis(toXml());
			closeDialog(evt);
		}
    }//GEN-LAST:event_btnImportActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		// Cancelling stores no target settings, but closeDialog still saves the window's size and
		// location.
		closeDialog(evt);
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnTargetFileItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnTargetFileItemStateChanged
        // Only SELECTED is handled. The DESELECTED event from the button group is ignored because
        // the other toggle's handler shows its own card.
        if (evt.getStateChange()==ItemEvent.SELECTED) {
        	((CardLayout)panelCards.getLayout()).show(panelCards, "cardFile");
        	// Password label and field are hidden whenever the file card is chosen, and shown
        	// again by the cloud handler.
        	lblPassword.setVisible(false);
        	fldPassword.setVisible(false);
        }
    }//GEN-LAST:event_btnTargetFileItemStateChanged

    private void btnTargetCloudItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_btnTargetCloudItemStateChanged
        // Shows the URL card, which shares the slot below the toggles with the file card.
        if (evt.getStateChange()==ItemEvent.SELECTED) {
        	((CardLayout)panelCards.getLayout()).show(panelCards, "cardCloud");
        	lblPassword.setVisible(true);
        	fldPassword.setVisible(true);
        }
    }//GEN-LAST:event_btnTargetCloudItemStateChanged

    private void btnTargetFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTargetFileActionPerformed
        // Runs only on a user click, not when fromXml or the constructor selects the button.
        lblAuswahl.setText("Datei");
    }//GEN-LAST:event_btnTargetFileActionPerformed

    private void btnCloudActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloudActionPerformed
    	File f = null;
    	// The check is a case-insensitive prefix test, so "https" passes as well. Any other text
    	// shows an error and selects nothing.
    	if (fldCloud.getText().toLowerCase().startsWith("http")) {
        	// An empty password is passed as null.
        	String pwd = String.valueOf(fldPassword.getPassword());
        	if ("".equals(pwd)) {
        		pwd = null;
        	}
            WebDavFileList panel = new WebDavFileList(fldCloud.getText(), pwd);
            // When the list reports an error, no list is shown and f stays null, so the current
            // selection is kept and this method shows no message.
            if (!panel.hasError()) {
	            panel.showDialog();
	            // getTargetfile gives the file picked in the list, or null, which the check below
	            // handles.
	            f = panel.getTargetfile();
            }
    	} 
    	else {
    		Dialogs.showErrorDialog("Keine korrekte URL eingegeben");
    	}
    	if (f!=null) {
    		// Passing false keeps the file field's text, because the file came from the cloud
    		// card.
    		setImportFile(f, false);
    	}
    }//GEN-LAST:event_btnCloudActionPerformed


	public void showDialog() {
		// The title comes from the resource "dialog." + DIALOG_CODE + ".title".
		JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog."+DIALOG_CODE+".title"), this, true, true);
		THEMIS.setAssistantMoveListener(dlg);
		// Restores the size and location saved under DIALOG_CODE, falling back to 500 by 580.
		THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
		dlg.setVisible(true);
	}
	
	/**
	 * Close the dialog
	 * @param evt Actionevent
	 */
	private void closeDialog(java.awt.event.ActionEvent evt) {
		// The event source must be a JComponent inside the dialog. Both callers pass events from
		// the panel's buttons.
		JComponent c = (JComponent)evt.getSource();
		Window w = SwingUtilities.getWindowAncestor(c);
		// Geometry is saved under the same key that showDialog restores, before the window is
		// disposed.
		THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
		w.dispose();
	}

}
