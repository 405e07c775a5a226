/*
 * A Swing panel that builds a Word (.docx) report for the currently selected event from a chosen
 * template, export folder and file name, and runs the generation behind a progress dialog. The
 * constructor restores the template, folder and file name from project properties. Picking or
 * dropping a template and picking a folder write the new value back. The report export reads only
 * the field texts, so the template and folder must already be set by the constructor, a picker or
 * a drop. Other buttons remove image uploads from the histories linked to the selected event,
 * export the filtered locations and observations to a project file, and open the CSV export
 * dialog.
 */
package at.grid.themis.special.terra;

import at.grid.cms.content.UploadItem;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.io.ExportCsvFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Desktop;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;

public class TerraPanel extends JPanel {

    /**
     * Looked up once, when the panel is built. Handlers that use the project field work on the
     * project that was open at that moment. Some handlers look the project up again through
     * ThemisApplication.getInstance().
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    private final ThemisProject project = app.getProject();

    public TerraPanel() {
        // Must run first: it creates the text fields, which are null until then, and gives them
        // bundle texts that the stored properties below replace.
        initComponents();

        // A property that was never stored yields an empty field. The report export rejects an
        // empty template or folder with an error dialog, so a fresh project must pick both before
        // exporting.
        fldTemplate.setText(project.getProjectProperty("cutom.terra.template", ""));
        fldFolder.setText(project.getProjectProperty("cutom.terra.folder", ""));
        fldFilename.setText(project.getProjectProperty("cutom.terra.file", ""));

        // Drag&Drop für Vorlagen-Dokument
        new DropTarget(fldTemplate, new ThemisDropTargetListener(false, false, "docx") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // A dropped file takes the same path as a successful pick with the select button:
                // the field text and the project property both get the absolute path. Unlike the
                // button, this path has no isFile check.
                fldTemplate.setText(f.getAbsolutePath());
                project.setProjectProperty("cutom.terra.template", f.getAbsolutePath());
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Each settings row is a label, a field with weightx 1.0 that stretches horizontally, and
        // a component with gridwidth REMAINDER that ends the row. Headings and full-width buttons
        // take a whole row by themselves.
        java.awt.GridBagConstraints gridBagConstraints;

        jLabel1 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        fldTemplate = new javax.swing.JTextField();
        btnSelectTemplate = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        fldFolder = new javax.swing.JTextField();
        btnSelectFolder = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        fldFilename = new javax.swing.JTextField();
        btnExportV3 = new javax.swing.JButton();
        chkCreateFolder = new javax.swing.JCheckBox();
        jLabel4 = new javax.swing.JLabel();
        btnDeleteImages = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        btnExportThemis = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        btnExportCSV = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();

        setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel1, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel7.text")); // NOI18N
        jLabel7.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        // Not editable, so the template path changes only through the select button or a drop. The
        // folder field below is locked the same way and changes only through its button.
        fldTemplate.setEditable(false);
        fldTemplate.setFont(THEMIS.fontTextfield);
        fldTemplate.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldTemplate.text")); // NOI18N
        fldTemplate.setMinimumSize(new java.awt.Dimension(100, 30));
        fldTemplate.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectTemplate, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldFolder.text")); // NOI18N
        fldFolder.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFolder.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectFolder, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel3.text")); // NOI18N
        jLabel3.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        // Unlike the two path fields, the file name is typed in directly. The report export
        // appends .docx when the name lacks it.
        fldFilename.setFont(THEMIS.fontTextfield);
        fldFilename.setText(org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.fldFilename.text")); // NOI18N
        fldFilename.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFilename.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFilename, gridBagConstraints);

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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnExportV3, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(chkCreateFolder, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.chkCreateFolder.text")); // NOI18N
        // gridx 1 places the checkbox in the field column, on its own row below the file name,
        // instead of under the labels.
        chkCreateFolder.setMinimumSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(chkCreateFolder, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnDeleteImages, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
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
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnExportThemis, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        add(jLabel6, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontHeading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        btnExportCSV.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnExportCSV, org.openide.util.NbBundle.getMessage(TerraPanel.class, "TerraPanel.btnExportCSV.text")); // NOI18N
        btnExportCSV.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnExportCSV.setMinimumSize(new java.awt.Dimension(60, 30));
        btnExportCSV.setPreferredSize(new java.awt.Dimension(60, 30));
        btnExportCSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportCSVActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnExportCSV, gridBagConstraints);

        // jPanel1 takes all remaining rows and weighty 1.0. It absorbs any extra height, so every
        // control above stays packed at the top.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        // The dialog opens at the application's export folder. A confirmed choice updates the
        // field, the project property and that shared folder, so later exports elsewhere start
        // there too. Cancelling returns null and changes none of them.
        File f = new ThemisFileDialog(
                "Ordner für Export auswählen",
                ThemisFileDialog.DIALOGTYPE.DIRECTORY,
                app.getPathExportFolder(),
                null, null, null, false).getSelectedFile();

        if (f != null) {
            fldFolder.setText(f.getAbsolutePath());
            project.setProjectProperty("cutom.terra.folder", f.getAbsolutePath());
            app.setPathExportFolder(f);
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed

    private void btnDeleteImagesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDeleteImagesActionPerformed
        // Works on the event selected at click time. Without one, it shows an info dialog and
        // changes nothing.
        CmsEvent ev = project.getSelectionManager().getCurrentEvent();
        if (ev == null) {
            Dialogs.getInstance().showInfoDialog("Kein Ereignis ausgewählt");
            return;
        }
        // Every id in the "histories" relation is loaded and cast to CmsHistory, so an id of
        // another type throws ClassCastException. An event without histories leaves nothing to do.
        // Read from storage: the selected event object does not see histories saved after it was selected.
        List<Long> historyIds = project.loadElement(ev.getId(), project.getUser()).getRelationAttribute("histories").getElementIds();
        for (long id : historyIds) {


            CmsHistory hist = (CmsHistory) project.loadElement(id, project.getUser());
            // Only the image upload items are taken. They are then removed through the history's
            // "files" attribute.
            ArrayList<UploadItem> items = hist.getImageUploadItems();

            for (UploadItem item : items) {

                // Each item is first marked deleted in the "files" attribute, and then its file is
                // deleted from disk.
                hist.getUploadAttribute("files").deleteUpload(item);
                item.getFile().delete();

            }
            // Removal runs once per history, after every item has been marked. save then writes
            // that history before the next id is loaded. An exception in a later history therefore
            // leaves the earlier ones already saved.
            hist.getUploadAttribute("files").removeDeletedItems();
            hist.save();


        }

    }//GEN-LAST:event_btnDeleteImagesActionPerformed

    private void btnSelectTemplateActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectTemplateActionPerformed

        // Opens in the settings' report template folder and lists only .docx files.
        File f = new ThemisFileDialog("Vorlage auswählen",
                ThemisFileDialog.DIALOGTYPE.OPEN,
                app.getSettings().getFolderReportTemplate().getValue(true),
                null,
                new FileNameExtensionFilter(project.getResourceText("dialog.load.protocol-template.word"), "docx"),
                null, false).getSelectedFile();

        // Cancelling clears the visible field but not the stored property, so the previous
        // template comes back the next time the panel is built. Until then the report export
        // rejects the empty field.
        if (f == null) {
            fldTemplate.setText("");
            return;
        }

        // A path that is not an existing regular file, such as a directory or a name typed for a
        // file that does not exist, gets a warning. The field and the property keep their previous
        // values.
        if (!(f.isFile() && (!f.isDirectory()))) {
            app.getDialog().showWarningDialog("Keine Datei ausgewählt");
            return;
        }

        fldTemplate.setText(f.getAbsolutePath());
        project.setProjectProperty("cutom.terra.template", f.getAbsolutePath());

    }//GEN-LAST:event_btnSelectTemplateActionPerformed

    private void btnExportV3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportV3ActionPerformed
        // The checks run in this order, each ending the handler with a dialog: selected event,
        // template, folder, file name, existing target. Nothing is written to disk until all of
        // them pass.
        if (project.getSelectionManager().getCurrentEvent() == null) {
            app.getDialog().showWarningDialog("app.core.text.noevent");
            return;
        }

        String templateName = fldTemplate.getText();
        if ("".equals(templateName)) {
            app.getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.template-required"));
            return;
        }

        String folderName = fldFolder.getText();
        if ("".equals(folderName)) {
            app.getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.folder-required"));
            return;
        }

        // Only .docx is appended, and the test ignores case. For example, "Bericht" becomes
        // "Bericht.docx", "Bericht.DOCX" stays as typed, and "Bericht.doc" becomes
        // "Bericht.doc.docx".
        String fname = fldFilename.getText() + (fldFilename.getText().toLowerCase().endsWith(".docx") ? "" : ".docx");
        // Tests the typed text after trimming, not fname. The ".docx" appended above therefore
        // cannot hide an empty or all-blank name such as "   ".
        if ("".equals(fldFilename.getText().trim())) {
            app.getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.filename-required"));
            return;
        }

        // Used only when the create-folder checkbox is set, as the name of the subfolder that
        // holds the report.
        String fnameBase = Util.getFileNameWithoutExtension(new File(fname));

        File folder = new File(folderName);
        // For example, with folder C:\out and fname Bericht.docx, the checked box gives the path
        // returned by Util for the base name joined as C:\out\<base>\Bericht.docx. The unchecked
        // box gives C:\out\Bericht.docx.
        final File f = chkCreateFolder.isSelected() ? new File(new File(folder, fnameBase), fname) : new File(folder, fname);

        // Refuses to overwrite. When the checkbox is set, the check looks inside the subfolder,
        // which may not exist yet; in that case the file cannot exist and the export goes on.
        if (f.exists()) {
            app.getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("error.file-exists"));
            return;
        }

        // Vorlagendatei ermitteln
        final File templatefile = new File(fldTemplate.getText());

        // ab hier wird der Bericht erzeugt
        Runnable runner = () -> {

            // Creates the subfolder, and the chosen folder if it is missing, so the generator has
            // a parent directory to write into.
            f.getParentFile().mkdirs();

            try {

                // A new report element carries only the template file. The generator is built from
                // it and writes its output to f.
                CmsReport rep = (CmsReport) project.createElement("report");
                rep.setTemplateFile(templatefile);

                TerraReportGeneratorV3 r = new TerraReportGeneratorV3(rep);
                r.createReport(f, null, 0, 100);



                // The returned index follows the array order: 0 opens the report, 1 opens its
                // folder, and any other value, including the close button, does nothing.
                int option = app.getDialog().showInfoOptionDialog("Bericht erfolgreich erstellt", "Sonderbericht", new String[]{"Datei öffnen", "Ordner zeigen", "Schließen"});

                // ggf. Bericht öffnen
                try {
                    if (option == 0) {
                        Desktop.getDesktop().open(f);
                    } else if (option == 1) {
                        Desktop.getDesktop().open(f.getParentFile());
                    }
                } catch (IOException e) {
                }


            } catch (IOException ex) {
                // A failure during generation skips the success dialog and shows the exception
                // message together with the exception.
                app.getDialog().showErrorDialog(ex.getMessage(), ex);
            }

        };

        // Runs the runner while showing a progress dialog with this message. The event, template
        // and target were all fixed before this call.
        BaseProgressUtils.showProgressDialogAndRun(runner, "Das Protokoll wird erzeugt ...");



    }//GEN-LAST:event_btnExportV3ActionPerformed

    private void btnExportThemisActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportThemisActionPerformed
        // Auswahl der Datei
        File f = new ThemisFileDialog("Exportdatei auswählen",
                ThemisFileDialog.DIALOGTYPE.SAVE,
                null,
                null,
                THEMIS.getThemisFileFilter(),
                null, false).getSelectedFile();

        // A cancel returns before the event check. Cancelling therefore never shows the warning
        // and never deletes a file.
        if (f == null) {
            return;
        }

        // Prüfung
        final CmsEvent event = project.getSelectionManager().getCurrentEvent();
        // The event is required only as a precondition. The exported content comes from the
        // application's filter, not from this event.
        if (event == null) {
            app.getDialog().showWarningDialog("Kein aktuelles Ereignis ausgewählt");
            return;
        }

        // The selected file is deleted once the export goes on. Because of this, the f.isFile()
        // check at the end only holds when this export wrote the file.
        f.delete();

        // Export
        ThemisTaskWithDialog.createTaskWithCounter("Die Datei wird erstellt ...", (ProgressHandler ph) -> {
            // Plans and templates are switched on before any content is added. The content is then
            // the location ids and observation ids that pass the application's current filter.
            ThemisFile tf = new ThemisFile();
            tf.setWithPlans();
            tf.setWithTemplates();
            tf.addContent(app.getFilter().getFilteredLocationIds());
            tf.addContent(app.getFilter().getFilteredObservationIds());

            try {
                // On an IOException, the stack trace is printed and an error dialog is shown.
                // Because the selected file was deleted earlier, f is then normally not a file,
                // and the result dialog below is skipped.
                tf.saveToFile(f, true);
            } catch (IOException ex) {
                ex.printStackTrace();
                app.getDialog().showErrorDialog("Datei kann nicht erstellt werden");
            }
        });

        // Datei-Ergebnis-Dialog anzeigen
        if (f.isFile()) {
            // Shown only when f is a regular file once the task call has returned.
            THEMIS.showFileResultDialog(f, false);
        }
    }//GEN-LAST:event_btnExportThemisActionPerformed

    private void btnExportCSVActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnExportCSVActionPerformed
        // This handler is the only one that checks for an open project. It looks up the project
        // through the application instead of using the project field.
        if (!ThemisApplication.getInstance().getProject().isOpen()) {
            app.getDialog().showWarningDialog("Es ist kein Projekt geöffnet.");
            return;
        }

        // Panel zusammenstellen
        ExportCsvFxPanel panel = (ExportCsvFxPanel) new ExportCsvFxPanel().populate();
        // Panel als Dialog auf Swing-GUI anzeigen
        panel.showAsSwingDialog(THEMIS.getMainWindow());
    }//GEN-LAST:event_btnExportCSVActionPerformed
// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnDeleteImages;
    private javax.swing.JButton btnExportCSV;
    private javax.swing.JButton btnExportThemis;
    private javax.swing.JButton btnExportV3;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnSelectTemplate;
    /**
     * Read only by the report export, where it decides between a per-report subfolder and the
     * chosen folder itself.
     */
    private javax.swing.JCheckBox chkCreateFolder;
    /**
     * Read only by the report export. No handler in this class writes the typed name back to the
     * "cutom.terra.file" property, which the constructor reads.
     */
    private javax.swing.JTextField fldFilename;
    private javax.swing.JTextField fldFolder;
    private javax.swing.JTextField fldTemplate;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    /**
     * An empty filler panel that holds the panel's spare height, as set up at the end of
     * initComponents.
     */
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
