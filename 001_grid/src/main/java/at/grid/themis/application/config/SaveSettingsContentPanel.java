/*
 * Lets the user pick, with eight checkboxes, which parts of a project go into a project template
 * file, and then writes that file. The populate method checks and enables every box, and apply
 * copies the selections into the template flags of the inherited app's settings. The btnLoad
 * button runs saveTemplate and then closeDialog. saveTemplate asks for a target file, forces a
 * .themis extension and stores the path in settings. It then runs a task that builds a ThemisFile
 * from the same checkbox states and saves it.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisFile;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class SaveSettingsContentPanel extends ThemisPanel {	
	/**
	 * Loaded once per panel; saveTemplate reads the task title and the generic save-failure
	 * message from it.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/config/Bundle");
	private JButton btnCancel;
	private JButton btnLoad;
	private JButton btnSetAll;
	private JButton btnSetNone;
	/**
	 * Each checkbox drives two things: a template flag in apply and a setWith option on the
	 * ThemisFile in saveTemplate. The pairs are not always alike by name: chkTemplates maps to
	 * setTemplateUseTexts and setWithTemplates, and chkLists maps to setTemplateUseLists and
	 * setWithKeytables.
	 */
	private JCheckBox chkContacts;
	private JCheckBox chkDocuments;
	private JCheckBox chkForms;
	private JCheckBox chkIcons;
	private JCheckBox chkLists;
	private JCheckBox chkReportTemplates;
	private JCheckBox chkSettings;
	private JCheckBox chkTemplates;
	private JLabel jLabel104;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JLabel lblChoose;

	/**
	 * initComponents must run first, because the checkbox fields are null until it creates them
	 * and setCheckboxIcon receives them as arguments.
	 */
	public SaveSettingsContentPanel() {
		initComponents();
		THEMIS.setCheckboxIcon(
				chkContacts,
				chkDocuments,
				chkForms,
				chkIcons,
				chkLists,
				chkReportTemplates,
				chkSettings,
				chkTemplates
				);
	}

	@Override
	public void populate(ProgressHandler ph) {
		setAll(true);
		setAllEnabled(true);
	}

	@Override
	public void apply() {
		app.getSettings().setTemplateUseTexts(chkTemplates.isSelected());
		app.getSettings().setTemplateUseLists(chkLists.isSelected());
		app.getSettings().setTemplateUseIcons(chkIcons.isSelected());
		app.getSettings().setTemplateUseReportTemplates(chkReportTemplates.isSelected());
		app.getSettings().setTemplateUseForms(chkForms.isSelected());
		app.getSettings().setTemplateUseSettings(chkSettings.isSelected());
		app.getSettings().setTemplateUseContacts(chkContacts.isSelected());
		app.getSettings().setTemplateUseDocuments(chkDocuments.isSelected());


	}

	
	/**
	 * Selects or clears all eight checkboxes at once; populate, btnSetAll (true) and btnSetNone
	 * (false) call it.
	 */
	public void setAll(boolean flg) {
		this.chkTemplates.setSelected(flg);
		this.chkIcons.setSelected(flg);
		this.chkForms.setSelected(flg);
		this.chkSettings.setSelected(flg);
		this.chkLists.setSelected(flg);
		this.chkContacts.setSelected(flg);
		this.chkDocuments.setSelected(flg);
		this.chkReportTemplates.setSelected(flg);
	}
	
	/**
	 * Changes only whether the eight checkboxes can be edited, not their selection.
	 */
	public void setAllEnabled(boolean flg) {
		this.chkTemplates.setEnabled(flg);
		this.chkIcons.setEnabled(flg);
		this.chkForms.setEnabled(flg);
		this.chkSettings.setEnabled(flg);
		this.chkLists.setEnabled(flg);
		this.chkContacts.setEnabled(flg);
		this.chkDocuments.setEnabled(flg);
		this.chkReportTemplates.setEnabled(flg);
	}
	

	/**
	 * The save dialog starts at the template file stored in settings. If the user cancels and
	 * getSelectedFile returns null, the method does nothing at all.
	 */
	private void saveTemplate() {
		File f = new ThemisFileDialog(
				app.getProject().getResourceText("file.choose.title"),
				ThemisFileDialog.DIALOGTYPE.SAVE,
				app.getSettings().getTemplateFile(),
				null,
				new FileNameExtensionFilter("Projektvorlage", "themis"),
				null,
				false)
			.getSelectedFile();

		if(f != null) {

			String fn = f.getName();
			// The check ignores case: "Vorlage.THEMIS" is kept as it is, while "vorlage" becomes
			// "vorlage.themis".
			if(! fn.toLowerCase().endsWith(".themis")) {
				fn = fn + ".themis";
			}

			// Rebuilds the path in the chosen file's parent folder so that the name with the added
			// extension is used.
			File fImport = new File(f.getParentFile(), fn);
			// A directory that already has the final name cannot be written. The error is shown
			// and the method returns before settings are touched.
			if(fImport.isDirectory()) {
				// Loads the same bundle base name as the bundle field.
				Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/config/Bundle").getString("MESSAGE_TEMPLATE_CANNOT_BE_SAVED"));
				return;
			}

			// Stored before the save runs, so the new path stays in settings even if writing the
			// file later fails.
			app.getSettings().setTemplateFile(fImport);
			
			ThemisTaskWithDialog
			.createTaskWithCancel(
					bundle.getString("MESSAGE_SAVING_TEMPLATE"), 
					ph -> {
				try {

					// Starting at false means an IOException leads to two dialogs: the specific
					// message from the catch and then the generic cannot-create message in the
					// else branch.
					boolean success = false;
					ThemisFile tf = new ThemisFile()
							.setAsProjectTemplate()
							.setWithSettings(chkSettings.isSelected())
							.setWithTemplates(chkTemplates.isSelected())
							.setWithKeytables(chkLists.isSelected())
							.setWithIcons(chkIcons.isSelected())
							.setWithDocuments(chkDocuments.isSelected())
							.setWithContacts(chkContacts.isSelected())
							.setWithReportTemplates(chkReportTemplates.isSelected())
							.setWithForms(chkForms.isSelected())
							;

					try {
						// A false return without an exception shows only the generic message.
						success = tf.saveToFile(fImport, true);
					} catch (IOException ex) {
						// This message is a fixed literal, not a bundle entry, and it goes through
						// app.getDialog() rather than Dialogs.getInstance().
						app.getDialog().showErrorDialog("Datei kann nicht gespeichert werden: " + ex.getMessage());
						ex.printStackTrace();
					}

					if (success) {
						THEMIS.showFileResultDialog(fImport, false);
					} else {
						Dialogs.getInstance().showErrorDialog(bundle.getString("MESSAGE_CANNOT_CREATE_FILE"));
					}
				} catch (Exception e) {
					project.getLogger().severe("Error while creating the template file: " + e.getMessage());
				}
			}
					);
		}
	}

	/**
	 * Builds the layout top to bottom in the order of the add calls: heading, hint label, a row
	 * with the all/none buttons, one checkbox per row, and a bottom panel with the save and cancel
	 * buttons.
	 */
	private void initComponents() {

		lblChoose = new JLabel();
		jLabel104 = new JLabel();
		jPanel3 = new JPanel();
		btnSetAll = new JButton();
		btnSetNone = new JButton();
		chkTemplates = new JCheckBox();
		chkIcons = new JCheckBox();
		chkReportTemplates = new JCheckBox();
		chkContacts = new JCheckBox();
		chkDocuments = new JCheckBox();
		chkForms = new JCheckBox();
		chkLists = new JCheckBox();
		chkSettings = new JCheckBox();
		jPanel2 = new JPanel();
		btnLoad = new JButton();
		btnCancel = new JButton();

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new GridBagLayout());

		lblChoose.setFont(THEMIS.fontSubheading);
		Mnemonics.setLocalizedText(lblChoose, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.lblChoose.text"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the row after this component, so each top-level component gets a row of
		// its own.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(lblChoose, gridBagConstraints);

		jLabel104.setFont(THEMIS.fontLabel);
		jLabel104.setForeground(new java.awt.Color(102, 102, 102));
		Mnemonics.setLocalizedText(jLabel104, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.jLabel104.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(jLabel104, gridBagConstraints);

		jPanel3.setLayout(new GridBagLayout());

		btnSetAll.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnSetAll, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.btnSetAll.text")); // NOI18N
		btnSetAll.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSetAllActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		// The padding of 7 makes each button 7 pixels wider and taller than its preferred size.
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel3.add(btnSetAll, gridBagConstraints);

		btnSetNone.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnSetNone, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.btnSetNone.text")); // NOI18N
		btnSetNone.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSetNoneActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		jPanel3.add(btnSetNone, gridBagConstraints);

		// Without a fill, the button row keeps its natural width and sits at the left edge.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		add(jPanel3, gridBagConstraints);

		chkTemplates.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkTemplates, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkTemplates.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkTemplates, gridBagConstraints);

		chkIcons.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkIcons, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkIcons.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkIcons, gridBagConstraints);

		chkReportTemplates.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkReportTemplates, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkReportTemplates.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
		add(chkReportTemplates, gridBagConstraints);

		chkContacts.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkContacts, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkContacts.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkContacts, gridBagConstraints);

		chkDocuments.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkDocuments, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkDocuments.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkDocuments, gridBagConstraints);

		chkForms.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkForms, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkForms.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkForms, gridBagConstraints);

		chkLists.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkLists, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkLists.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkLists, gridBagConstraints);

		chkSettings.setFont(THEMIS.fontLabel);
		Mnemonics.setLocalizedText(chkSettings, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.chkSettings.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		add(chkSettings, gridBagConstraints);

		jPanel2.setLayout(new GridBagLayout());

		btnLoad.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnLoad, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.btnLoad.text")); // NOI18N
		btnLoad.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnLoadActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		// RELATIVE makes btnLoad the next-to-last cell of its row; btnCancel, with REMAINDER, then
		// closes the same row to its right.
		gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel2.add(btnLoad, gridBagConstraints);

		btnCancel.setFont(THEMIS.fontButton);
		Mnemonics.setLocalizedText(btnCancel, NbBundle.getMessage(SaveSettingsContentPanel.class, "SaveSettingsContentPanel.btnCancel.text")); // NOI18N
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.ipadx = 7;
		gridBagConstraints.ipady = 7;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		jPanel2.add(btnCancel, gridBagConstraints);

		// The weights of 1.0 give this panel all spare space in the dialog, and the SOUTH anchors
		// inside it keep both buttons at the bottom.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jPanel2, gridBagConstraints);
	}

	private void btnSetAllActionPerformed(java.awt.event.ActionEvent evt) {
		setAll(true);
	}

	private void btnSetNoneActionPerformed(java.awt.event.ActionEvent evt) {
		setAll(false);
	}

	private void btnLoadActionPerformed(java.awt.event.ActionEvent evt) {
		// closeDialog runs right after saveTemplate returns. This happens whether the file dialog
		// was cancelled, the directory error appeared, or the save task was only just created.
		saveTemplate();
		closeDialog();
	}

	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		// Closes the dialog without writing a file.
		closeDialog();
	}

	@Override
	public Dimension getPanelMinimumSize() {
		// A fixed minimum of 520 by 565 pixels, the same on every call.
		return new Dimension(520, 565);
	}

	@Override
	public String getDialogCode() {
		return "savesettingscontent";
	}

}
