/*
 * A Swing panel that gathers a Word template, an output folder and a file name, then runs special
 * exports for the project's current event. At construction all three fields are filled from
 * project properties. Choosing a template (by dialog or by drop) or a folder writes the choice
 * back to its property, so the panel reopens with the same values. The report button checks the
 * fields, builds the target path and runs TerraReportGeneratorV3 behind a progress dialog. A
 * second button strips image uploads from the event's histories, and a third saves the filtered
 * locations and observations to a ThemisFile.
 */
package at.grid.themis.special.terra;

import at.grid.cms.content.UploadItem;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.Util;

import java.awt.Desktop;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;

/**
 * Settings come from ThemisApplication.getInstance().getProject() at each use rather than being
 * cached, so each action works on the project that is current when the button is clicked.
 */
public class TerraPanel extends javax.swing.JPanel {

    /**
     * The fields are null until initComponents creates them, so it must run before the property
     * reads below. Those reads then replace the bundle texts that initComponents put into the
     * three fields. An absent property yields "", which leaves its field empty.
     */
    public TerraPanel() {
        initComponents();

        
        fldTemplate.setText(ThemisApplication.getInstance().getProject().getProjectProperty("cutom.terra.template", ""));
        fldFolder.setText(ThemisApplication.getInstance().getProject().getProjectProperty("cutom.terra.folder", ""));
        fldFilename.setText(ThemisApplication.getInstance().getProject().getProjectProperty("cutom.terra.file", ""));
        
        // drop support
        DropTarget dt = new DropTarget(fldTemplate, new ThemisDropTargetListener(false, false, new String[]{"docx"}) {
            // Runs with the dropped file; the listener was built with only "docx" in its extension
            // list. The path is shown and stored under the same key the template button uses, so
            // both ways of choosing a template write the same property.
            @Override
            public void dropFileAction(File f, DropTargetDropEvent dtde) {
                fldTemplate.setText(f.getAbsolutePath());
                ThemisApplication.getInstance().getProject().setProjectProperty("cutom.terra.template", f.getAbsolutePath());
            }
        });
    }


    /**
     * Builds one GridBagLayout form. Row 0 holds a heading across three columns. Rows 1 to 3 each
     * hold a label and a field, with a select button for the template and folder rows. The
     * checkbox, the report button in row 5 and the remaining headings and buttons follow below. A
     * gridwidth or gridheight of 0 equals GridBagConstraints.REMAINDER, so such components fill
     * the rest of their row or column. A gridy left at its RELATIVE default places the component
     * just below the one added before it.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        fldTemplate = new javax.swing.JTextField();
        btnSelectTemplate = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        fldFolder = new javax.swing.JTextField();
        btnSelectFolder = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        fldFilename = new javax.swing.JTextField();
        chkCreateFolder = new javax.swing.JCheckBox();
        btnExportV3 = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        btnDeleteImages = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        btnExportThemis = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();

        setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel7.text")); // NOI18N
        jLabel7.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        // Not editable, so the template path changes only through the select button or through a
        // drop onto this field.
        fldTemplate.setEditable(false);
        fldTemplate.setFont(THEMIS.fontTextfield);
        fldTemplate.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldTemplate.text")); // NOI18N
        fldTemplate.setMinimumSize(new java.awt.Dimension(100, 30));
        fldTemplate.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // weightx 1.0 on the middle column makes the text fields take all extra width, while
        // labels and buttons keep their preferred 60-pixel width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldTemplate, gridBagConstraints);

        btnSelectTemplate.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectTemplate, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnSelectTemplate.text")); // NOI18N
        btnSelectTemplate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectTemplate.setMinimumSize(new java.awt.Dimension(60, 30));
        btnSelectTemplate.setPreferredSize(new java.awt.Dimension(60, 30));
        btnSelectTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectTemplate, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        // Read-only like the template field; only btnSelectFolder changes it after construction.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldFolder.text")); // NOI18N
        fldFolder.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFolder.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFolder, gridBagConstraints);

        btnSelectFolder.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFolder, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.setMinimumSize(new java.awt.Dimension(60, 30));
        btnSelectFolder.setPreferredSize(new java.awt.Dimension(60, 30));
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectFolder, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel3.text")); // NOI18N
        jLabel3.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        // Left editable: the name is typed freely and is checked only when the report export
        // starts.
        fldFilename.setFont(THEMIS.fontTextfield);
        fldFilename.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldFilename.text")); // NOI18N
        fldFilename.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFilename.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFilename, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkCreateFolder, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.chkCreateFolder.text")); // NOI18N
        chkCreateFolder.setMinimumSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        // gridx 1 with a REMAINDER width puts the checkbox under the text fields, running to the
        // row end. Its RELATIVE gridy places it below fldFilename, in row 4.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(chkCreateFolder, gridBagConstraints);

        btnExportV3.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportV3, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnExportV3.text")); // NOI18N
        btnExportV3.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnExportV3.setMinimumSize(new java.awt.Dimension(60, 30));
        btnExportV3.setPreferredSize(new java.awt.Dimension(60, 30));
        btnExportV3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportV3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 5 lies directly under the checkbox row, which lands in row 4 through its RELATIVE
        // gridy.
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnExportV3, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // From here on, each component sets only gridx 0 and a REMAINDER width, so each takes a
        // full row under the component added before it.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        btnDeleteImages.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteImages, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnDeleteImages.text")); // NOI18N
        btnDeleteImages.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDeleteImages.setMinimumSize(new java.awt.Dimension(60, 30));
        btnDeleteImages.setPreferredSize(new java.awt.Dimension(60, 30));
        btnDeleteImages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteImagesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnDeleteImages, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        btnExportThemis.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportThemis, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnExportThemis.text")); // NOI18N
        btnExportThemis.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnExportThemis.setMinimumSize(new java.awt.Dimension(60, 30));
        btnExportThemis.setPreferredSize(new java.awt.Dimension(60, 30));
        btnExportThemis.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportThemisActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnExportThemis, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        add(jLabel6, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 0;
        // A REMAINDER height with both weights at 1.0 and fill BOTH makes this empty panel take
        // all spare space. No other component has a vertical weight, so the form stays packed at
        // the top.
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed

        // The directory dialog opens at the application's export folder. A null result, as on
        // cancel, leaves the field, the property and the export folder untouched.
        File f = new at.grid.themis.application.api.ThemisFileDialog("Ordner für Export auswählen", at.grid.themis.application.api.ThemisFileDialog.DIALOGTYPE.DIRECTORY, ThemisApplication.getInstance().getPathExportFolder(), null, null, null, false).getSelectedFile();
        if (f != null) {
            fldFolder.setText(f.getAbsolutePath());
            ThemisApplication.getInstance().getProject().setProjectProperty("cutom.terra.folder", f.getAbsolutePath());
            // Also updates the application's export folder, so the next use of this handler opens
            // the dialog at this choice.
            ThemisApplication.getInstance().setPathExportFolder(f);
        }

    }//GEN-LAST:event_btnSelectFolderActionPerformed

    /**
     * Needs a current event; without one it reports this and changes nothing. For each history
     * linked through the event's "histories" relation, every image upload item is marked deleted
     * on the "files" upload attribute and its file is removed from disk. After the inner loop the
     * marked items are taken out and the history is saved, so each history is written once.
     */
    private void btnDeleteImagesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteImagesActionPerformed
        ThemisProject project = ThemisApplication.getInstance().getProject();
        CmsEvent ev = project.getCurrentEvent();
        if (ev == null) {
            Dialogs.getInstance().showInfoDialog("Kein Ereignis ausgewählt");
            return;
        }
        List<Long> historyIds = ev.getRelationAttribute("histories").getElementIds();
        for (Long l : historyIds) {
            // Unboxing here throws NullPointerException if the id list holds a null.
            long id = l;
            // Loaded on behalf of the project's current user. The cast throws ClassCastException
            // if an id of this relation loads an element of another type.
            CmsHistory hist = (CmsHistory) project.loadElement(id, project.getUser());
            ArrayList<UploadItem> items = hist.getImageUploadItems();
            for (UploadItem item : items) {
                hist.getUploadAttribute("files").deleteUpload(item);
                // File.delete returns false instead of throwing when the file is missing or cannot
                // be removed; that result is ignored, so the loop carries on either way.
                item.getFile().delete();
            }
            // Marked items are removed in one step after the loop, then save writes the history
            // without its image uploads.
            hist.getUploadAttribute("files").removeDeletedItems();
            hist.save();
        }
    }//GEN-LAST:event_btnDeleteImagesActionPerformed

    private void btnSelectTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectTemplateActionPerformed

        // The dialog opens at the report template folder from the settings and is filtered to docx
        // files, with the filter label taken from the project resources.
        File f = new at.grid.themis.application.api.ThemisFileDialog("Vorlage auswählen", at.grid.themis.application.api.ThemisFileDialog.DIALOGTYPE.OPEN, ThemisApplication.getInstance().getSettings().getFolderReportTemplate().getValue(true), null, new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("dialog.load.protocol-template.word"), "docx"), null, false).getSelectedFile();
        // Cancel clears only the shown path. The "cutom.terra.template" property keeps its old
        // value and is read again the next time the panel is built.
        if (f == null) {
            fldTemplate.setText("");
            return;
        }
        // isFile is false both for directories and for paths that do not exist, so both are
        // refused here and the field keeps its earlier value.
        if (!f.isFile() || f.isDirectory()) {
            Dialogs.getInstance().showWarningDialog("Keine Datei ausgewählt");
            return;
        }
        fldTemplate.setText(f.getAbsolutePath());
        ThemisApplication.getInstance().getProject().setProjectProperty("cutom.terra.template", f.getAbsolutePath());

    }//GEN-LAST:event_btnSelectTemplateActionPerformed

    /**
     * Checks the event, template, folder and file name in that order, stopping at the first
     * failure with a dialog. It then builds the target path and creates the report inside a
     * progress dialog.
     */
    private void btnExportV3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportV3ActionPerformed

        if (ThemisApplication.getInstance().getProject().getCurrentEvent() == null) {
            ThemisApplication.getInstance().getDialog().showWarningDialog("app.core.text.noevent");
            return;
        }

        String templateName = fldTemplate.getText();
        if ("".equals(templateName)) {
            Dialogs.getInstance().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.template-required"));
            return;
        }
        String folderName = fldFolder.getText();
        if ("".equals(folderName)) {
            Dialogs.getInstance().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.folder-required"));
            return;
        }
        // ".docx" is appended unless the typed name already ends with it in any letter case:
        // "Report" becomes "Report.docx", while "Report.DOCX" stays as it is. The join happens
        // before the blank check, but that check reads the raw text, so an empty or all-blank name
        // is still refused.
        String fname = fldFilename.getText() + ((fldFilename.getText().toLowerCase().endsWith(".docx")) ? "" : ".docx");
        if ("".equals(fldFilename.getText().trim())) {
            Dialogs.getInstance().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.filename-required"));
            return;
        }

        // The result of Util.getFileNameWithoutExtension is used only as the subfolder name when
        // the checkbox is ticked.
        final String fnameBase = Util.getFileNameWithoutExtension(new File(fname));
        final File folder = new File(folderName);

        // Example with folder "/out" and name "Report.docx": unticked gives /out/Report.docx, and
        // ticked gives /out/<base>/Report.docx, where <base> is the value from the line above.
        final File f = chkCreateFolder.isSelected() ? new File(new File(folder, fnameBase), fname) : new File(folder, fname);

        // An existing target file is never overwritten; the user has to choose another name or
        // folder.
        if (f.exists()) {
            Dialogs.getInstance().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.file-exists"));
            return;
        }

        final File templatefile = new File(fldTemplate.getText());

        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // Creates the target folder, including the named subfolder when the checkbox is
                // ticked. The boolean result of mkdirs is ignored.
                f.getParentFile().mkdirs();
                try {
                    // A fresh CmsReport passes only the template file to the generator; the
                    // arguments after f are fixed values.
                    CmsReport rep = new CmsReport();
                    rep.templateDocFile = templatefile;
                    TerraReportGeneratorV3 r = new TerraReportGeneratorV3(rep);
                    r.createReport(f, null, 0, 100);
                    // Option 0 opens the report and option 1 opens its folder. Option 2
                    // ("Schließen") or any other return value does nothing further.
                    int option = Dialogs.getInstance().showInfoOptionDialog("Bericht erfolgreich erstellt", "Sonderbericht", new String[]{"Datei öffnen", "Ordner zeigen", "Schließen"});
                    // An IOException from Desktop.open is caught and dropped, so failing to open
                    // the file or folder shows nothing. An IOException from creating the report is
                    // shown in an error dialog together with its exception.
                    try {
                        if (option == 0) {
                            Desktop.getDesktop().open(f);
                        } else if (option == 1) {
                            Desktop.getDesktop().open(f.getParentFile());
                        }
                    } catch (IOException e1) {
                    }
                } catch (IOException ex) {
                    Dialogs.getInstance().showErrorDialog(ex.getMessage(), ex);
                }

            }
        };
        // Runs the runnable off the event thread while a modal progress dialog blocks the UI, so
        // this handler returns only after the report step has finished.
        BaseProgressUtils.showProgressDialogAndRun(runner, "Das Protokoll wird erzeugt ...");

    }//GEN-LAST:event_btnExportV3ActionPerformed

    /**
     * Asks for a target file first, then needs a current event. Cancelling the dialog or having no
     * event ends the handler before anything is written. The exported content comes from the
     * application filter's location and observation ids rather than from the event itself, with
     * plans and templates switched on before the ids are added.
     */
    private void btnExportThemisActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExportThemisActionPerformed
        final ThemisApplication app = ThemisApplication.getInstance();
        final ThemisProject project = app.getProject();
        // A SAVE dialog with no start folder, using the ThemisFile filter from THEMIS.
        File f = new ThemisFileDialog("Exportdatei auswählen", ThemisFileDialog.DIALOGTYPE.SAVE, null, null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
        if (f == null) {
            return;
        }
        CmsEvent event = project.getCurrentEvent();
        if (event == null) {
            Dialogs.getInstance().showWarningDialog("Kein aktuelles Ereignis ausgewählt");
            return;
        }
        // Any file already at the chosen path is removed before the export, so a file left from
        // before is not taken for the new export by the isFile check after the task.
        f.delete();

        // An IOException from saveToFile is caught inside the task, printed and reported in an
        // error dialog; it never reaches this handler.
        ThemisTaskWithDialog.createTaskWithCounter("Die Datei wird erstellt ...", ph -> {
            ThemisFile tf = new ThemisFile();
            tf.setWithPlans();
            tf.setWithTemplates();
            tf.addContent(app.getFilter().getFilteredLocationIds());
            tf.addContent(app.getFilter().getFilteredObservationIds());

            try {
                tf.saveToFile(f, true);
            } catch (IOException ex) {
                ex.printStackTrace();
                app.getDialog().showErrorDialog("Datei kann nicht erstellt werden");
            }
        });
        // The result dialog appears only if a regular file exists at f at this point.
        if (f.isFile()) {
            THEMIS.showFileResultDialog(f, false);
        }
    }//GEN-LAST:event_btnExportThemisActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnDeleteImages;
    /**
     * Starts the ThemisFile export of the filtered locations and observations.
     */
    private javax.swing.JButton btnExportThemis;
    /**
     * Starts the Word report export that uses the three fields and the checkbox.
     */
    private javax.swing.JButton btnExportV3;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnSelectTemplate;
    /**
     * When ticked, the report goes into a subfolder of fldFolder named after the file's base name.
     */
    private javax.swing.JCheckBox chkCreateFolder;
    /**
     * The typed report name; ".docx" is added on export when it is missing.
     */
    private javax.swing.JTextField fldFilename;
    /**
     * The absolute path of the export folder, stored under "cutom.terra.folder".
     */
    private javax.swing.JTextField fldFolder;
    /**
     * The absolute path of the Word template, filled from its project property, the select button
     * or a drop.
     */
    private javax.swing.JTextField fldTemplate;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    /**
     * An empty filler that takes the spare space below the form.
     */
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
