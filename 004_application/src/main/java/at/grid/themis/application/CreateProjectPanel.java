/*
 * Collects the data for a new project in a Swing form and drives the dialog that shows it. The
 * constructor builds the widgets and fills the template list unless the license level is exactly
 * APP. It then picks a starting parent folder and runs the first validation. The parent folder and
 * the typed folder name are checked against each other on every edit, and the result is shown in a
 * red label. initialiseDialog wraps the panel in a dialog that must exist before Cancel, Create or
 * the template-source listener run. Create runs the supplied action and closes the dialog only
 * when that action reports success; callers read the entered values through the getters.
 */
package at.grid.themis.application;

import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.SimpleActionWithReturn;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class CreateProjectPanel extends JPanel {
	
	/**
	 * The application singleton is read once per panel. project is taken from it at construction,
	 * so a later project switch in the application is not seen through this field; getTemplateFile
	 * asks the singleton again instead.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	/**
	 * Directory that will contain the new project folder. It stays null until a writable directory
	 * that is not already a project folder is accepted, and getProjectFolder joins it with the
	 * sanitized folder name.
	 */
	File parentFolder;
	/**
	 * Template used while combo index 1 (file source) is selected. It starts as the application's
	 * stored template location and is replaced by the file dialog or by a drop onto fldTemplate.
	 */
	File templateFile;
	/**
	 * Assigned only in initialiseDialog. Cancel, Create and the template-source listener all call
	 * methods on it, so the dialog has to be initialised before any of them fire.
	 */
	private JDialog dlg;
	/**
	 * Run by the Create button; while it is null, Create does nothing.
	 */
	private SimpleActionWithReturn createProjectAction;
	/**
	 * Set only through setProjectFolder(ThemisFolder) and handed back by initialiseDialog. It is
	 * separate from the File that getProjectFolder computes from parentFolder and the folder name.
	 */
	private ThemisFolder projectFolder;
	/**
	 * Backs fldTemplateSource. Entry order is fixed: index 0 is the no-source entry, index 1 the
	 * file-source entry, and index 2 onward the demo templates. getTemplateFile and the item
	 * listener both branch on these indexes.
	 */
	DefaultComboBoxModel<TemplateDescription> modelTemplate= new DefaultComboBoxModel<TemplateDescription>();
		
	/**
	 * Resolves the dialog title, the error messages and the texts of the folder-info label.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle"); 
	
	/**
	 * Stays null unless setForcedUUID is called.
	 */
	String forceUUID = null;
	/** Creates new form CreateProjectPanel */
	public CreateProjectPanel() {
		// Passing null makes the constructor fall back to the stored open-project folder.
		this(null);
	}
	
	/**
	 * Order matters: initComponents must run first, because everything below works on its widgets.
	 * The template entries are added to the model that initComponents already attached to the
	 * combo. The closing checkProjectFolder call sets the info label once the folder fields are
	 * filled.
	 */
	public CreateProjectPanel(File projectRoot) {
		initComponents();
		
		// With exactly the APP level, the template section is hidden and modelTemplate stays
		// empty. fldTemplateSource then reports index -1, and getTemplateFile returns null.
		if(ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP)) {
			panelTemplate.setVisible(false);
			lblTemplate.setVisible(false);
		} else {
			DemoPackManager demo = DemoPackManager.getInstance();
			// Internal templates are loaded into the project's template manager before the list is
			// built.
			project.getTemplateManager().readInternalTemplates();
			
			// The two fixed entries go first, so they always occupy indexes 0 and 1.
			TemplateDescription noSource = TemplateDescription.createNoSource();
			modelTemplate.addElement(noSource);
			modelTemplate.addElement(TemplateDescription.createFileSource());
		
			// Demo templates follow from index 2 on, in the order the demo pack manager returns
			// them.
			for(TemplateDescription td:demo.getProjectTemplates()) {
				modelTemplate.addElement(td);
			}		
		
			fldTemplateSource.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			});
			
			// A selection change fires DESELECTED for the old item and SELECTED for the new one.
			// Only SELECTED is handled, so the relayout runs once per change.
			fldTemplateSource.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange()==ItemEvent.SELECTED) {
						// Index 1 is the file source: only then a template file can be chosen
						if(fldTemplateSource.getSelectedIndex()==1) {
							// The file field and its button are visible only for the file-source
							// entry. pack() below resizes the dialog to fit the widgets that just
							// appeared or vanished.
							fldTemplate.setVisible(true);
							btnSetTemplate.setVisible(true);
						} else {
							fldTemplate.setVisible(false);
							btnSetTemplate.setVisible(false);
						}
						dlg.pack();
						dlg.setVisible(true);
					}				
				}
			});
			
			// Starts at the no-source entry. The file widgets are hidden directly so the initial
			// state matches what the listener sets for index 0.
			fldTemplateSource.setSelectedIndex(0);
			fldTemplate.setVisible(false);
			btnSetTemplate.setVisible(false);
		}
		
		// Candidate parent folder: the given root or, failing that, the stored open-project
		// folder. It is dropped if not writable. It is accepted only if it is a directory that is
		// not itself a project folder; otherwise parentFolder stays null and the user must pick
		// one.
		File f = projectRoot;
		if(f==null) {
			f = app.getSettings().getFolderOpenProject().getValue(true);
		}
		if(!Util.canWrite(f)) {
			f = null;
		}
		if(f!=null && !ThemisProject.isProjectFolder(f) && f.isDirectory()) {
			parentFolder = f;			
			fldProjectFolder.setText(f.getName());
		}
		
		// The field shows only the file name, while templateFile keeps the full File.
		templateFile = app.getPathTemplateLocationObservation();		
		fldTemplate.setText(app.getPathTemplateLocationObservation().getName());


		// Applied to the three multi-line text areas only, not to the single-line fields.
		THEMIS.removeUsualTabBehavior(fldProjectLocation);
		THEMIS.removeUsualTabBehavior(fldProjectInfo);
		THEMIS.removeUsualTabBehavior(fldProjectClient);
		
		// Dropping a file has the same effect as choosing it in btnSetTemplateActionPerformed: it
		// becomes templateFile and the stored template location. The combo selection is not
		// changed, so the dropped file is returned by getTemplateFile only while index 1 is
		// selected.
		new DropTarget(fldTemplate, new ThemisDropTargetListener(false, false) {
			public void dropFileAction(File f, DropTargetDropEvent evt) {
				templateFile = f;
				fldTemplate.setText(f.getName());							
				app.setPathTemplateLocationObservation(templateFile);
			}
		});
		
		// With a null folder the check always fails. If a folder name is already filled in, the
		// label reads "directory not defined"; if not, it reads "missing file name". This happens
		// even when parentFolder was just set.
		checkProjectFolder(null);
	}	
	
	/**
	 * A missing key leaves the field empty. The folder name, the parent folder and the template
	 * choice are not touched.
	 */
	public void populate(Properties props) {
		fldProjectTitle.setText(props.getProperty("projecttitle", ""));
		fldProjectNumber.setText(props.getProperty("projectnumber", ""));
		fldProjectClient.setText(props.getProperty("projectcustomer", ""));		
		fldProjectInfo.setText(props.getProperty("projectinfo", ""));
		fldProjectLocation.setText(props.getProperty("projectlocation", ""));
	}
	
	/**
	 * The value is only stored here; callers read it back through getForcedUUID.
	 */
	public void setForcedUUID(final String uuid) {
		forceUUID = uuid;
	}
	
	public String getForcedUUID() {
		return forceUUID;
	}
	
	/**
	 * Lets the create action report the folder it produced; initialiseDialog returns this value.
	 */
	public void setProjectFolder(ThemisFolder projectFolder) {
		this.projectFolder = projectFolder;
	}
	
	/**
	 * Stores the action, creates the dialog around this panel with a title from the bundle, and
	 * shows it. It returns whatever projectFolder holds when setVisible returns. dlg is assigned
	 * before it is shown, so the handlers can use it.
	 */
	public ThemisFolder initialiseDialog(SimpleActionWithReturn createProjectAction) {
		this.createProjectAction = createProjectAction;
		GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		
		dlg = THEMIS.createDialog(bundle.getString("CreateProjectPanel.createProject.text"), this, false, true);
		
		dlg.setVisible(true);
		
		return projectFolder;
	}
	
	/**
	 * Three outcomes. An existing project folder is rejected with an error, and parentFolder is
	 * kept. A directory is accepted and saved as the open-project setting. Any other non-null file
	 * produces an error and falls back to the stored project root, if there is one. A null
	 * argument changes nothing and only re-runs the check.
	 */
	public void setProjectFolder(File f) {	  
		if(ThemisProject.isProjectFolder(f)) {
			Dialogs.getInstance().showErrorDialog(MessageFormat.format(bundle.getString("CreateProjectPanel.isAlreadyProjectNotif.text"), f.getAbsolutePath()));
		} else if(f!=null && f.isDirectory()) {
			parentFolder = f;
			fldProjectFolder.setText(f.getName());
			app.getSettings().getFolderOpenProject().setValue(f);
		} else if(f!=null) {
			// Kein gültiges Verzeichnis: auf das Projekt-Stammverzeichnis zurückfallen
			Dialogs.getInstance().showErrorDialog(bundle.getString("CreateProjectPanel.noValidDirectoryNotif.text"));
			// The fallback root is also saved as the open-project setting, so the next dialog
			// starts there.
			f = app.getSettings().getFolderProjectRoot().getValue(true);
			if(f!=null) {
				parentFolder = f;
				fldProjectFolder.setText(f.getName());
				app.getSettings().getFolderOpenProject().setValue(f);
			}
		}
		checkProjectFolder(f);
	}
	
	/**
	 * Re-checks the current parent folder. It also refreshes the info label, so calling it has a
	 * visible side effect.
	 */
	public boolean hasValidProjectFolder() {
		return checkProjectFolder(parentFolder);
	}	
	
	/**
	 * Returns true only when a folder name is entered, f is non-null, and f joined with the
	 * sanitized name does not yet exist. Each path rewrites lblFolderInfo. Example: parent D, name
	 * "A/B" → checks D/A_B; if that exists, the result is false with the "already exists" text.
	 * Whether f is a directory is not re-checked here.
	 */
	private boolean checkProjectFolder(File f) {
		if (hasProjectFilename() && f!=null) {
			File proj = new File(f, getProjectFilename());
			if (proj.exists()) {
				lblFolderInfo.setText(bundle.getString("CreateProjectPanel.unvalidAlreadyExistsNotif.text"));
				lblFolderInfo.setVisible(true);
				return false;
			}
			lblFolderInfo.setVisible(false);
			lblFolderInfo.setText("");
			return true;
		}				 
		if(hasProjectFilename()) {
			lblFolderInfo.setText(bundle.getString("CreateProjectPanel.directoryNotDefinedNotif.text"));
			lblFolderInfo.setVisible(true);
		} else {
			lblFolderInfo.setText(bundle.getString("CreateProjectPanel.missingFileName.text"));
			lblFolderInfo.setVisible(true);
		}
		return false;
	}
	
	/**
	 * Exposes the current validation message; this is an empty string once a check has passed.
	 */
	public String getFolderInfo() {
		if (lblFolderInfo != null) {
			return lblFolderInfo.getText();
		}
		return "";
	}
	
	/**
	 * Built the same way checkProjectFolder builds its candidate, but without the existence test.
	 * It returns null while the name or the parent is missing.
	 */
	public File getProjectFolder() {
		if(hasProjectFilename() && parentFolder!=null) {
			return new File(parentFolder, getProjectFilename());
		}
		
		return null;
	}

	/**
	 * Only an exactly empty field counts as missing, so a name made of spaces passes.
	 */
	public boolean hasProjectFilename() {
		return !"".equals(fldFolderName.getText());
	}
	
	/**
	 * Both separator kinds become underscores, so the name always stays one path element below the
	 * parent. Example: "North/East\West" → "North_East_West". No other characters are changed.
	 */
	public String getProjectFilename() {
		String t = fldFolderName.getText();
		t = t.replaceAll("/", "_");
		t = t.replaceAll("\\\\", "_");
		return t;
	}
	
	public String getProjectTitle() {
		return fldProjectTitle.getText();
	}
	
	public String getProjectClient() {
		return fldProjectClient.getText();
	}
	
	public String getProjectNumber() {
		return fldProjectNumber.getText();
	}
	
	public String getProjectInfo() {
		return fldProjectInfo.getText();
	}
	
	public String getProjectLocation() {
		return fldProjectLocation.getText();
	}
	
	/**
	 * Returns the text of fldTemplate, which is set to the file's name only; templateFile holds
	 * the full File.
	 */
	public String getPathTemplateFile() {	
		return fldTemplate.getText();
	}
	
	/**
	 * Index -1 (empty list) and 0 (no source) give null. Index 1 returns templateFile as chosen.
	 * Any demo entry is written out through saveToFile to the project's temp-file location, which
	 * is used as a parent directory. A write failure falls through to null.
	 */
	public File getTemplateFile() {
		File tempFile = null, fTemplate = null;
		switch(fldTemplateSource.getSelectedIndex()) {
			case -1:
			case 0:
				return null;			
			case 1:
				return templateFile;
			default:
				TemplateDescription td = (TemplateDescription)fldTemplateSource.getSelectedItem();
				tempFile = ThemisApplication.getInstance().getProject().getTempfileLocation();
				boolean success = td.saveToFile(tempFile);
				if(success) {					
					String fn = td.file;
					// The suffix test ignores case, so "Demo.ZIP" matches too. In that case the
					// name without its extension, plus ".xlsx", is returned instead of the
					// archive's own name.
					if(fn.toLowerCase().endsWith(".zip")) {
						fn = Util.getFileNameWithoutExtension(new File(tempFile, td.file))+".xlsx";
					}					
					fTemplate= new File(tempFile, fn);
					return fTemplate;
				}
				break;
		}
		return null;
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each widget is created before any of them is configured, because the listeners and
        // layouts below refer to one another.
        fldProjectNumber = new JTextField();
        jLabel8 = new JLabel();
        fldProjectTitle = new JTextField();
        jLabel7 = new JLabel();
        jLabel6 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldProjectInfo = new JTextArea();
        lblTemplate = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        fldProjectFolder = new JTextField();
        btnSetProjectFolder = new JButton();
        jLabel14 = new JLabel();
        fldFolderName = new JTextField();
        lblFolderInfo = new JLabel();
        panelTemplate = new JPanel();
        fldTemplate = new JTextField();
        btnSetTemplate = new JButton();
        fldTemplateSource = new JComboBox<>();
        jLabel15 = new JLabel();
        jScrollPane2 = new JScrollPane();
        fldProjectLocation = new JTextArea();
        jScrollPane3 = new JScrollPane();
        fldProjectClient = new JTextArea();
        btnCancel = new JButton();
        btnCreate = new JButton();

        fldProjectNumber.setFont(THEMIS.fontTextfield);
        // Initial texts come from the NetBeans bundle next to this class; several of them are
        // overwritten later by the constructor or by populate.
        fldProjectNumber.setText(NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.fldProjectNumber.text")); // NOI18N

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel8.text")); // NOI18N

        fldProjectTitle.setFont(THEMIS.fontTextfield);
        fldProjectTitle.setText(NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.fldProjectTitle.text")); // NOI18N
        fldProjectTitle.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(InputMethodEvent evt) {
                fldProjectTitleInputMethodTextChanged(evt);
            }
        });
        fldProjectTitle.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                fldProjectTitleKeyReleased(evt);
            }
        });

        jLabel7.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel7.text")); // NOI18N

        jLabel6.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel6.text")); // NOI18N

        jLabel9.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel9.text")); // NOI18N

        jLabel10.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel10.text")); // NOI18N

        fldProjectInfo.setColumns(20);
        fldProjectInfo.setFont(THEMIS.fontTextfield);
        fldProjectInfo.setLineWrap(true);
        fldProjectInfo.setRows(5);
        fldProjectInfo.setWrapStyleWord(true);
        jScrollPane1.setViewportView(fldProjectInfo);

        lblTemplate.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(lblTemplate, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.lblTemplate.text")); // NOI18N

        jLabel12.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel12, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel12.text")); // NOI18N

        jLabel13.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel13, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel13.text")); // NOI18N

        // Read-only: the parent folder changes only through the button, the constructor or
        // setProjectFolder, which keeps parentFolder and the shown name in step.
        fldProjectFolder.setEditable(false);
        fldProjectFolder.setFont(THEMIS.fontTextfield);
        fldProjectFolder.setText(NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.fldProjectFolder.text")); // NOI18N

        btnSetProjectFolder.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSetProjectFolder, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.btnSetProjectFolder.text")); // NOI18N
        btnSetProjectFolder.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSetProjectFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetProjectFolderActionPerformed(evt);
            }
        });

        jLabel14.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel14, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel14.text")); // NOI18N

        fldFolderName.setFont(THEMIS.fontTextfield);
        fldFolderName.setText(NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.fldFolderName.text")); // NOI18N
        // Focus loss, Enter, input-method edits and key release all re-run checkProjectFolder
        // against parentFolder. This keeps the red label current as the name is typed.
        fldFolderName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldFolderNameFocusLost(evt);
            }
        });
        fldFolderName.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent evt) {
            }
            public void inputMethodTextChanged(InputMethodEvent evt) {
                fldFolderNameInputMethodTextChanged(evt);
            }
        });
        fldFolderName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldFolderNameActionPerformed(evt);
            }
        });
        fldFolderName.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                fldFolderNameKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                fldFolderNameKeyTyped(evt);
            }
        });

        // Style 1 is Font.BOLD; together with the red foreground, this styles the validation
        // message.
        lblFolderInfo.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        lblFolderInfo.setForeground(Color.red);
        Mnemonics.setLocalizedText(lblFolderInfo, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.lblFolderInfo.text")); // NOI18N

        panelTemplate.setName(""); // NOI18N

        fldTemplate.setFont(THEMIS.fontTextfield);
        fldTemplate.setText(NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.fldTemplate.text")); // NOI18N

        btnSetTemplate.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSetTemplate, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.btnSetTemplate.text")); // NOI18N
        btnSetTemplate.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSetTemplate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetTemplateActionPerformed(evt);
            }
        });

        fldTemplateSource.setFont(THEMIS.fontList);
        // The combo shares modelTemplate, so entries the constructor adds after initComponents
        // appear in it directly.
        fldTemplateSource.setModel(modelTemplate);

        // The source combo sits on top at full width. The file field and the 69-pixel button form
        // a row beneath it, and that row is hidden unless index 1 is selected.
        GroupLayout panelTemplateLayout = new GroupLayout(panelTemplate);
        panelTemplate.setLayout(panelTemplateLayout);
        panelTemplateLayout.setHorizontalGroup(
            panelTemplateLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelTemplateLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelTemplateLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(fldTemplateSource, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, panelTemplateLayout.createSequentialGroup()
                        .addComponent(fldTemplate)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnSetTemplate, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        panelTemplateLayout.setVerticalGroup(
            panelTemplateLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelTemplateLayout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(fldTemplateSource, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(panelTemplateLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(fldTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSetTemplate, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jLabel15.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel15, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.jLabel15.text")); // NOI18N

        fldProjectLocation.setColumns(20);
        fldProjectLocation.setFont(THEMIS.fontTextfield);
        fldProjectLocation.setLineWrap(true);
        fldProjectLocation.setRows(5);
        fldProjectLocation.setWrapStyleWord(true);
        jScrollPane2.setViewportView(fldProjectLocation);

        fldProjectClient.setColumns(20);
        fldProjectClient.setFont(THEMIS.fontTextfield);
        fldProjectClient.setLineWrap(true);
        fldProjectClient.setRows(5);
        fldProjectClient.setWrapStyleWord(true);
        jScrollPane3.setViewportView(fldProjectClient);

        btnCancel.setFont(THEMIS.fontButton);
        // Both action buttons load their icons from the classpath and share a preferred size of
        // 190×35.
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.btnCancel.text")); // NOI18N
        btnCancel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCancel.setPreferredSize(new Dimension(190, 35));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnCreate.setFont(THEMIS.fontButton);
        btnCreate.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCreate, NbBundle.getMessage(CreateProjectPanel.class, "CreateProjectPanel.btnCreate.text")); // NOI18N
        btnCreate.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCreate.setPreferredSize(new Dimension(190, 35));
        btnCreate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCreateActionPerformed(evt);
            }
        });

        // Horizontally, the field labels sit in a 100-pixel column. The folder name field is 225
        // pixels wide next to the folder button, and the title and number fields are 302 pixels
        // wide. Create and Cancel split the bottom row with an 18-pixel gap.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblTemplate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(fldFolderName)
                            .addComponent(lblFolderInfo)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(fldProjectFolder, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnSetProjectFolder, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(222, 222, 222))
                    .addComponent(panelTemplate, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                            .addComponent(jLabel8, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel9, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel7, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel15, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jScrollPane3, Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                    .addComponent(fldProjectNumber, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 302, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(fldProjectTitle, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 302, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(jScrollPane2)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnCreate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(btnCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the order is: folder section, then validation label, project data, template
        // section, and finally the buttons. Most single-line rows are fixed at 30 pixels high.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel12)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel13, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldProjectFolder, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSetProjectFolder, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldFolderName, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblFolderInfo)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabel6)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldProjectTitle, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel8, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel9, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                            .addComponent(fldProjectNumber, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                        .addGap(4, 4, 4)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                                .addGap(65, 65, 65)
                                .addComponent(jLabel10))
                            .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(lblTemplate)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(panelTemplate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(ComponentPlacement.RELATED, 19, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(btnCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnCreate, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * The directory dialog opens at the stored open-project folder. Cancelling yields null and
	 * changes nothing. A chosen folder goes through setProjectFolder(File), which rejects existing
	 * project folders and saves accepted ones.
	 */
	private void btnSetProjectFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetProjectFolderActionPerformed
		File f = new ThemisFileDialog(bundle.getString("CreateProjectPanel.chooseProjectDirectory.text"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, app.getSettings().getFolderOpenProject().getValue(true), null, null, null, false).getSelectedFile();
		if (f != null) {			
			// Spezieller Check auf Projektdateien/Verzeichnis:
			setProjectFolder(f);
		}
	}//GEN-LAST:event_btnSetProjectFolderActionPerformed

	private void btnSetTemplateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetTemplateActionPerformed
		// Only xlsx and themis files are offered. The dialog starts in the stored template
		// location with the current templateFile preselected, and a choice is also saved back as
		// that location.
		File f = new ThemisFileDialog(bundle.getString("CreateProjectPanel.loadTemplateFile.text"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getPathTemplateLocationObservation(), templateFile, new FileNameExtensionFilter("Projektvorlage", "xlsx", "themis"), null, false).getSelectedFile();
		if (f != null) {
			templateFile = f;							
			fldTemplate.setText(f.getName());							
			app.setPathTemplateLocationObservation(templateFile);
		}
	}//GEN-LAST:event_btnSetTemplateActionPerformed

	/**
	 * The same check runs on every edit path of the folder name, so the label never shows a stale
	 * result.
	 */
	private void fldFolderNameFocusLost(FocusEvent evt) {//GEN-FIRST:event_fldFolderNameFocusLost
		checkProjectFolder(parentFolder);
	}//GEN-LAST:event_fldFolderNameFocusLost

	private void fldFolderNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldFolderNameActionPerformed
		checkProjectFolder(parentFolder);
	}//GEN-LAST:event_fldFolderNameActionPerformed
	
	private void fldFolderNameInputMethodTextChanged(InputMethodEvent evt) {//GEN-FIRST:event_fldFolderNameInputMethodTextChanged
		checkProjectFolder(parentFolder);
	}//GEN-LAST:event_fldFolderNameInputMethodTextChanged
	
	private void fldFolderNameKeyTyped(KeyEvent evt) {//GEN-FIRST:event_fldFolderNameKeyTyped
	}//GEN-LAST:event_fldFolderNameKeyTyped
	
	private void fldFolderNameKeyReleased(KeyEvent evt) {//GEN-FIRST:event_fldFolderNameKeyReleased
		checkProjectFolder(parentFolder);
	}//GEN-LAST:event_fldFolderNameKeyReleased

	/**
	 * Closes without running the create action; projectFolder keeps its previous value.
	 */
	private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
		dlg.dispose();
	}//GEN-LAST:event_btnCancelActionPerformed

	/**
	 * The dialog stays open when the action fails, so the entries can be corrected and Create
	 * pressed again.
	 */
	private void btnCreateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCreateActionPerformed
		if(createProjectAction!=null) {
			boolean success = createProjectAction.execute();
			if(success) {
				dlg.dispose();
			}
		}
	}//GEN-LAST:event_btnCreateActionPerformed

	private void fldProjectTitleInputMethodTextChanged(InputMethodEvent evt) {//GEN-FIRST:event_fldProjectTitleInputMethodTextChanged
	}//GEN-LAST:event_fldProjectTitleInputMethodTextChanged

	private void fldProjectTitleKeyReleased(KeyEvent evt) {//GEN-FIRST:event_fldProjectTitleKeyReleased
	}//GEN-LAST:event_fldProjectTitleKeyReleased

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnCreate;
    private JButton btnSetProjectFolder;
    private JButton btnSetTemplate;
    /**
     * Holds the raw name as typed; separators are replaced only when getProjectFilename reads it.
     */
    private JTextField fldFolderName;
    private JTextArea fldProjectClient;
    /**
     * Shows only the parent folder's name, not its full path.
     */
    private JTextField fldProjectFolder;
    private JTextArea fldProjectInfo;
    private JTextArea fldProjectLocation;
    private JTextField fldProjectNumber;
    private JTextField fldProjectTitle;
    /**
     * Shows only the template's file name; it is also the drop target for template files.
     */
    private JTextField fldTemplate;
    /**
     * Entries are ordered as described at modelTemplate, and the selected index decides what
     * getTemplateFile returns.
     */
    private JComboBox<at.grid.themis.ontology.template.TemplateDescription> fldTemplateSource;
    private JLabel jLabel10;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    /**
     * Its text is the last validation message and is read through getFolderInfo.
     */
    private JLabel lblFolderInfo;
    private JLabel lblTemplate;
    /**
     * Hidden together with lblTemplate when the license level is exactly APP.
     */
    private JPanel panelTemplate;
    // End of variables declaration//GEN-END:variables

}
