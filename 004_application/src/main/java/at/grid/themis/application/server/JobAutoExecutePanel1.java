/*
 * Edits the automatic import and export settings and chooses which job templates run
 * automatically. populate() reads the settings and the project's job templates into checkboxes,
 * text fields and two lists, and apply() writes the checkbox and field state back to the settings.
 * A pseudo element for the full project moves between the manual list and the automatic list like
 * a job. Its state is kept in a flag and stored only by apply(). Moving a real job template saves
 * the template's auto-execute flag at once. The settings and project objects used here are
 * inherited, since this class declares neither.
 */
package at.grid.themis.application.server;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.element.CmsJobTemplate;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.server.ThemisCloudServerOLD;
import at.grid.themis.ontology.settings.ThemisSettingsFileElement;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class JobAutoExecutePanel1 extends ThemisPanel {

    /**
     * Pseudo entry with id -1 that represents exporting the whole project. The button handlers
     * recognise it by reference identity, so this exact instance has to be the one placed in the
     * lists.
     */
    private final CmsBasicElement exportProject = new CmsBasicElement(-1L, "Ganzes Projekt");
    /**
     * True while the pseudo entry sits in the automatic list. It is only written to the settings
     * in apply(), so it has no effect until then.
     */
    private boolean doExportFullProject = false;

    private final ThemisCloudServerOLD server;
    private final ProjectSettingsPanel wizard;

    /**
     * initComponents() runs before the fields are assigned, which is possible because the
     * generated layout code reads neither server nor wizard.
     */
    public JobAutoExecutePanel1(ProjectSettingsPanel wizard, ThemisCloudServerOLD server) {

        initComponents();
        this.server = server;
        this.wizard = wizard;
    }

    @Override
    public void populate(ProgressHandler progressHandler) {
        // Only an exact FULL license level shows the panel. Any other level hides it and leaves
        // all controls unpopulated.
        if (!ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
            setVisible(false);
            return;
        }

        // Without a server, both server checkboxes are hidden and forced to unselected. A later
        // apply() therefore stores false for auto import and auto export from the server.
        boolean hasServer = project.hasThemisServer();

        ThemisSettingsFileElement importfolder = settings.getAutoImportFolder();
        // The text is set before the checkbox. setSelected fires the item listener only on a real
        // state change, and a change to unselected empties the field that was just filled.
        fldImportFolder.setText(importfolder.getValueAsPath(false));
        chkImportFromFolder.setSelected(importfolder.hasValue());

        ThemisSettingsFileElement exportfolder = settings.getAutoExportFolder();
        fldExportFolder.setText(exportfolder.getValueAsPath(false));
        chkExportToFolder.setSelected(exportfolder.hasValue());

        chkExportFolderWithSubfolder.setSelected(settings.getAutoExportWithSubfolder());

        chkImportFromServer.setSelected(hasServer && settings.getAutoImportFromServer());
        chkImportFromServer.setVisible(hasServer);
        chkExportToServer.setSelected(hasServer && settings.getAutoExportToServer());
        chkExportToServer.setVisible(hasServer);

        ((DefaultListModel) lstAutoJobs.getModel()).clear();
        ((DefaultListModel) lstJobs.getModel()).clear();

        // The pseudo entry is placed in exactly one of the two lists, and the flag is set to
        // match. Both lists were cleared just before, so repeated populate() calls do not
        // duplicate entries.
        if (settings.getAutoExportFullProject()) {
            ((DefaultListModel) lstAutoJobs.getModel()).addElement(exportProject);
            doExportFullProject = true;
        } else {
            ((DefaultListModel) lstJobs.getModel()).addElement(exportProject);
            doExportFullProject = false;
        }

        ArrayList<CmsBasicElement> jobs = project.getJobTemplates();
        for (CmsBasicElement job : jobs) {
            // Only the exact attribute string "true" counts as automatic. A missing attribute
            // (null), "TRUE" or any other value puts the job in the manual list.
            if ("true".equals(job.getAttribute("autoexecute"))) {
                ((DefaultListModel) lstAutoJobs.getModel()).addElement(job);
            } else {
                ((DefaultListModel) lstJobs.getModel()).addElement(job);
            }
        }
    }

    /**
     * Folder settings are set from the field text when their checkbox is ticked and cleared
     * otherwise. A ticked checkbox with an empty field stores the empty text. Job auto-execute
     * flags are not handled here because the move buttons already saved them.
     */
    @Override
    public void apply() {
        if (chkImportFromFolder.isSelected()) {
            settings.getAutoImportFolder().setValue(fldImportFolder.getText());
        } else {
            settings.getAutoImportFolder().clear();
        }

        if (chkExportToFolder.isSelected()) {
            settings.getAutoExportFolder().setValue(fldExportFolder.getText());
        } else {
            settings.getAutoExportFolder().clear();
        }

        settings.setAutoExportWithSubfolder(chkExportFolderWithSubfolder.isSelected());

        settings.setAutoImportFromServer(chkImportFromServer.isSelected());
        settings.setAutoExportToServer(chkExportToServer.isSelected());

        // This is the only place the full-project choice reaches the settings, so closing without
        // apply() loses a move of the pseudo entry.
        settings.setAutoExportFullProject(doExportFullProject);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel4 = new JPanel();
        chkImportFromFolder = new JCheckBox();
        fldImportFolder = new JTextField();
        btnSelectImportFolder = new JButton();
        chkImportFromServer = new JCheckBox();
        jPanel5 = new JPanel();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jScrollPane1 = new JScrollPane();
        lstJobs = new JList<>();
        jPanel3 = new JPanel();
        btnRemoveFromAuto = new JButton();
        btnAddToAuto = new JButton();
        jScrollPane2 = new JScrollPane();
        lstAutoJobs = new JList<>();
        chkExportToFolder = new JCheckBox();
        fldExportFolder = new JTextField();
        btnSelectExportFolder = new JButton();
        chkExportFolderWithSubfolder = new JCheckBox();
        chkExportToServer = new JCheckBox();
        jPanel2 = new JPanel();
        jButton1 = new JButton();

        setLayout(new GridBagLayout());

        // Titled border for the import group, drawn with a black line and the subheading font.
        jPanel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.jPanel4.border.title"), 0, 0, THEMIS.fontSubheading)); // NOI18N
        jPanel4.setLayout(new GridBagLayout());

        chkImportFromFolder.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkImportFromFolder, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.chkImportFromFolder.text")); // NOI18N
        chkImportFromFolder.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                chkImportFromFolderItemStateChanged(evt);
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // REMAINDER ends the grid row, so the checkbox sits alone on its row and the field and
        // button below start a new row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 2, 5);
        jPanel4.add(chkImportFromFolder, gridBagConstraints);

        fldImportFolder.setFont(THEMIS.fontTextfield);
        fldImportFolder.setText(NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.fldImportFolder.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The left inset of 30 indents the folder field under its checkbox. weightx 1.0 lets the
        // field take all extra width, leaving the browse button at its natural size.
        gridBagConstraints.insets = new Insets(2, 30, 5, 5);
        jPanel4.add(fldImportFolder, gridBagConstraints);

        btnSelectImportFolder.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSelectImportFolder, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.btnSelectImportFolder.text")); // NOI18N
        btnSelectImportFolder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSelectImportFolderActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(2, 0, 5, 5);
        jPanel4.add(btnSelectImportFolder, gridBagConstraints);

        chkImportFromServer.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkImportFromServer, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.chkImportFromServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(chkImportFromServer, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel4, gridBagConstraints);

        // The export group holds the job lists as well as the export folder and server options,
        // and it is the part of the panel that grows vertically.
        jPanel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)), NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.jPanel5.border.title"), 0, 0, THEMIS.fontSubheading)); // NOI18N
        jPanel5.setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabelSmall);
        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        // RELATIVE height marks the two labels as next-to-last in their column, so the lists and
        // buttons added after them fill the row below.
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jPanel1.add(jLabel3, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabelSmall);
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jPanel1.add(jLabel4, gridBagConstraints);

        // The minimum size keeps each list at least 100 by 80 pixels when the dialog shrinks.
        jScrollPane1.setMinimumSize(new Dimension(100, 80));

        lstJobs.setFont(THEMIS.fontList);
        lstJobs.setModel(new DefaultListModel<CmsBasicElement>());
        jScrollPane1.setViewportView(lstJobs);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jScrollPane1, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(btnRemoveFromAuto, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.btnRemoveFromAuto.text")); // NOI18N
        btnRemoveFromAuto.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnRemoveFromAutoActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        // Explicit cells put the add button in row 0 and the remove button in row 1, even though
        // the remove button is added first.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnRemoveFromAuto, gridBagConstraints);

        Mnemonics.setLocalizedText(btnAddToAuto, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.btnAddToAuto.text")); // NOI18N
        btnAddToAuto.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnAddToAutoActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnAddToAuto, gridBagConstraints);

        // The button column is added between the two scroll panes, so it is laid out between the
        // manual list on the left and the automatic list on the right.
        jPanel1.add(jPanel3, new GridBagConstraints());

        jScrollPane2.setMinimumSize(new Dimension(100, 80));

        lstAutoJobs.setFont(THEMIS.fontList);
        lstAutoJobs.setModel(new DefaultListModel<CmsBasicElement>());
        jScrollPane2.setViewportView(lstAutoJobs);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jScrollPane2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        jPanel5.add(jPanel1, gridBagConstraints);

        chkExportToFolder.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkExportToFolder, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.chkExportToFolder.text")); // NOI18N
        chkExportToFolder.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                chkExportToFolderItemStateChanged(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 2, 5);
        jPanel5.add(chkExportToFolder, gridBagConstraints);

        fldExportFolder.setFont(THEMIS.fontTextfield);
        fldExportFolder.setText(NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.fldExportFolder.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 30, 5, 5);
        jPanel5.add(fldExportFolder, gridBagConstraints);

        btnSelectExportFolder.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnSelectExportFolder, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.btnSelectExportFolder.text")); // NOI18N
        btnSelectExportFolder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSelectExportFolderActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(2, 0, 5, 5);
        jPanel5.add(btnSelectExportFolder, gridBagConstraints);

        chkExportFolderWithSubfolder.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkExportFolderWithSubfolder, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.chkExportFolderWithSubfolder.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The left inset of 35 indents the subfolder checkbox under the export folder field, to
        // show it depends on folder export.
        gridBagConstraints.insets = new Insets(5, 35, 5, 5);
        jPanel5.add(chkExportFolderWithSubfolder, gridBagConstraints);

        chkExportToServer.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(chkExportToServer, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.chkExportToServer.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel5.add(chkExportToServer, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel5, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(JobAutoExecutePanel1.class, "JobAutoExecutePanel1.jButton1.text")); // NOI18N
        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        // Internal padding widens the closing button by 20 pixels and heightens it by 10 pixels
        // beyond its preferred size.
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        jPanel2.add(jButton1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel2, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void chkImportFromFolderItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_chkImportFromFolderItemStateChanged

        // The folder field and browse button follow the checkbox state. Unticking also empties the
        // field, so ticking it again starts with no path.
        if (evt.getID() == ItemEvent.ITEM_STATE_CHANGED) {
            fldImportFolder.setEnabled(chkImportFromFolder.isSelected());
            btnSelectImportFolder.setEnabled(chkImportFromFolder.isSelected());
            if (!chkImportFromFolder.isSelected()) {
                fldImportFolder.setText("");
            }
        }
    }// GEN-LAST:event_chkImportFromFolderItemStateChanged

    private void chkExportToFolderItemStateChanged(ItemEvent evt) {// GEN-FIRST:event_chkExportToFolderItemStateChanged
        if (evt.getID() == ItemEvent.ITEM_STATE_CHANGED) {
            fldExportFolder.setEnabled(chkExportToFolder.isSelected());
            btnSelectExportFolder.setEnabled(chkExportToFolder.isSelected());
            // The subfolder option is enabled and disabled together with folder export, because it
            // only applies to folder export.
            chkExportFolderWithSubfolder.setEnabled(chkExportToFolder.isSelected());
            if (!chkExportToFolder.isSelected()) {
                fldExportFolder.setText("");
            }
        }
    }// GEN-LAST:event_chkExportToFolderItemStateChanged

    private void btnSelectImportFolderActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnSelectImportFolderActionPerformed

        // A null result leaves the field unchanged. Otherwise the absolute path of the chosen file
        // replaces the field text.
        ThemisFileDialog fd = new ThemisFileDialog("Verzeichnis wählen", null);
        File f = fd.getSelectedFile();
        if (f != null) {
            fldImportFolder.setText(f.getAbsolutePath());
        }
    }// GEN-LAST:event_btnSelectImportFolderActionPerformed

    private void btnSelectExportFolderActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnSelectExportFolderActionPerformed

        // Same handling as the import folder chooser, applied to the export folder field.
        ThemisFileDialog fd = new ThemisFileDialog("Verzeichnis wählen", null);
        File f = fd.getSelectedFile();
        if (f != null) {
            fldExportFolder.setText(f.getAbsolutePath());
        }
    }// GEN-LAST:event_btnSelectExportFolderActionPerformed

    /**
     * Moves the selected manual entry to the automatic list. With nothing selected, nothing
     * happens.
     */
    private void btnAddToAutoActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnAddToAutoActionPerformed
        CmsBasicElement sel = lstJobs.getSelectedValue();
        if (sel != null) {
            ((DefaultListModel) lstJobs.getModel()).removeElement(sel);
            ((DefaultListModel) lstAutoJobs.getModel()).addElement(sel);

            // Reference comparison picks out the pseudo entry, which only flips the flag. Real
            // jobs go to the else branch.
            if (sel == exportProject) {
                doExportFullProject = true;
            } else {
                // The template is reloaded by id for the current project user, marked as
                // auto-executing and saved immediately. The cast throws a ClassCastException if
                // the loaded element is not a CmsJobTemplate.
                CmsJobTemplate job = (CmsJobTemplate) project.loadElement(sel.getId(), project.getUser());
                job.setAutoExecute(true);
                job.save();
            }

        }
    }// GEN-LAST:event_btnAddToAutoActionPerformed

    /**
     * Mirror of the add handler: it moves the selected automatic entry back to the manual list.
     */
    private void btnRemoveFromAutoActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnRemoveFromAutoActionPerformed
        CmsBasicElement sel = lstAutoJobs.getSelectedValue();
        if (sel != null) {
            ((DefaultListModel) lstAutoJobs.getModel()).removeElement(sel);
            ((DefaultListModel) lstJobs.getModel()).addElement(sel);

            if (sel == exportProject) {
                doExportFullProject = false;
            } else {
                // Clearing the flag is saved at once, independently of apply(), just as adding it
                // is.
                CmsJobTemplate job = (CmsJobTemplate) project.loadElement(sel.getId(), project.getUser());
                job.setAutoExecute(false);
                job.save();
            }
        }
    }// GEN-LAST:event_btnRemoveFromAutoActionPerformed

    /**
     * The closing button applies all settings first and then closes the hosting dialog.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jButton1ActionPerformed
        apply();
        closeDialog();
    }// GEN-LAST:event_jButton1ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAddToAuto;
    private JButton btnRemoveFromAuto;
    private JButton btnSelectExportFolder;
    private JButton btnSelectImportFolder;
    private JCheckBox chkExportFolderWithSubfolder;
    private JCheckBox chkExportToFolder;
    private JCheckBox chkExportToServer;
    private JCheckBox chkImportFromFolder;
    private JCheckBox chkImportFromServer;
    private JTextField fldExportFolder;
    private JTextField fldImportFolder;
    private JButton jButton1;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    /**
     * Both lists hold CmsBasicElement items in DefaultListModel instances set in initComponents(),
     * which is what the raw model casts in populate() and the handlers rely on.
     */
    private JList<CmsBasicElement> lstAutoJobs;
    private JList<CmsBasicElement> lstJobs;

    // End of variables declaration//GEN-END:variables

    @Override
    public String getDialogCode() {
        // Identifies this panel's dialog; the string is fixed, so every instance reports the same
        // code.
        return "autoexecute";
    }

    @Override
    public Dimension getPanelSize() {
        // Preferred panel size of 520 by 620 pixels, slightly larger than the 450 by 600 minimum
        // below.
        return new Dimension(520, 620);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(450, 600);
    }
}
