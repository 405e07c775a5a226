/*
 * Edits one "info" element in a dialog panel: its title, comment, date, document type and attached
 * upload files. The constructor builds the Swing components, adds a file drop target, fills the
 * document-type combo from the project's "documenttype" keytable, creates a fresh element when
 * none is passed, and then calls populate() to copy the element's values into the fields. apply()
 * copies the fields back into the element, and with doSave it also saves and writes an action log
 * entry. Adding, dropping or removing files changes the element's "files" upload attribute
 * directly, and each of these rebuilds the list through populateFileList(). showDialog() wraps the
 * panel in a dialog, and both the Cancel button and the window close route through cancelAction().
 */
package at.grid.themis.application.documents;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

public class DocumentPanel extends javax.swing.JPanel {

    /**
     * The application singleton and its project are read once, when the panel is constructed. Most
     * later calls use this project reference, but populate() asks app.getProject() again for the
     * keytable.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Used for the title of the add-file dialog; the other handlers load the same bundle again
     * through ResourceBundle.getBundle.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle");
    /**
     * The element being edited. The constructor replaces a null argument with a newly created
     * "info" element, so populate(), hasChanged() and populateFileList() dereference it without a
     * check once construction has finished.
     */
    CmsInfo information = null;
    //UploadItem list selection
    UploadItem selectedItem = null;

    /**
     * Creates new form DocumentPanel
     */
    public DocumentPanel(CmsInfo information) {
        // Must run before anything else in the constructor, because the drop target, cell renderer
        // and combo model below all need the components it creates.
        initComponents();

        //Dropable Controllers - List DragAndDrop
        new DropTarget(lstFiles, new ThemisDropTargetListener(true, false) {
            // The listener reads DocumentPanel.this.information when a drop happens, not when it
            // is registered, so it sees the element the constructor assigns further down,
            // including a newly created one.
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // Each dropped file is attached to the element's "files" upload attribute, and the
                // list is then rebuilt from that attribute rather than being appended to directly.
                DocumentPanel.this.information.getUploadAttribute("files").addUpload(f);
                populateFileList();
            }
        });

        THEMIS.removeUsualTabBehavior(fldInfo);

        // The list holds UploadItem objects, so a renderer is set to draw them as text.
        lstFiles.setCellRenderer(new SimpleTextRenderer());

        // populate() expects this model to hold one leading entry before the keytable records,
        // which is why it adds 1 to the keytable index and falls back to index 0.
        fldDocTypeEntry.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable("documenttype"), 
                project.getUser().getCurrentLanguage(), true, "-"));

        this.information = information;
        // A null argument means "create new": the project builds an empty "info" element, and the
        // panel edits and later saves that element instead.
        if (this.information == null) {
            this.information = (CmsInfo) project.createElement("info");
        }
        // Runs last, so the fields, the combo model and the element all exist before values are
        // copied in.
        populate();
    }

    /**
     * Copies the element's title, "comment", "date" and document type into the fields, then
     * rebuilds the file list. The constructor calls it, and it can be called again to discard
     * field edits that have not been applied.
     */
    public void populate() {
        fldTitle.setText(information.getTitle());
        fldInfo.setText(information.getAttributeValue("comment"));
        fldDate.setDate(information.getDateAttribute("date").getDate());
        try {
            // The stored key id is cast to int before the keytable lookup. Example: a record at
            // keytable index 2 is shown at combo index 3, and an id missing from the keytable
            // (index -1) selects index 0, the leading entry.
            int keyId = (int) information.getKeyAttribute("documenttype").getId();
            int keyIdx = app.getProject().getKeytable("documenttype").getIndex(keyId);
            if (keyIdx >= 0) {
                fldDocTypeEntry.setSelectedIndex(keyIdx + 1);
            } else {
                fldDocTypeEntry.setSelectedIndex(0);
            }
        } catch (Exception ex) {
            Dialogs.getInstance().showErrorDialog(
                    ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                    .getString("DocumentsTopComponent.errorReadingDocType.text"),
                    ex);
        }

        populateFileList();
    }

    /**
     * Writes the field values into the element. With doSave false the element is changed only
     * through these setters, which is what lets cancelAction() detect unsaved edits. With doSave
     * true the element is saved and a "document_edit" log entry is written with its id.
     */
    public void apply(boolean doSave) {
        // When the project is closed or the license level is exactly NONE, the method returns
        // before touching the element, so neither the fields nor the save reach it.
        if (!project.isOpen() || ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        if (information == null) {
            information = (CmsInfo) project.createElement("info");
        }
        information.setAttributeValue("title", fldTitle.getText());
        information.getDateAttribute("date").setDate(fldDate.getDate());
        information.setAttributeValue("comment", fldInfo.getText());
        KeytableRecord rec = (KeytableRecord) fldDocTypeEntry.getSelectedItem();
        // With no combo selection the key is stored as -1; otherwise the id of the selected
        // KeytableRecord is stored.
        information.getKeyAttribute("documenttype").setValue(rec == null ? -1L : rec.id);
        if (doSave) {
            // The save comes before the action log entry, which uses the element's id.
            information.save();
            project.createActionLog("document_edit", information.getId(), "");
        }
    }

    /**
     * Reports the element's own change state, so field edits count only after apply() has copied
     * them into the element.
     */
    public boolean hasChanged() {
        return information.hasChanged();
    }

    /**
     * Rebuilds the list model from the element's "files" attribute. It first disables the remove,
     * show and save buttons and enables add, then turns the first three back on only if a row ends
     * up selected.
     */
    private void populateFileList() {
        List<UploadItem> items = information.getUploadAttribute("files").getUploadItems();

        DefaultListModel<UploadItem> elementModel = (DefaultListModel<UploadItem>) lstFiles.getModel();
        // Clearing the model also clears the selection, which fires lstFilesValueChanged() before
        // the buttons are reset below.
        elementModel.clear();

        btnRemoveDocument.setEnabled(false);
        btnShowDocument.setEnabled(false);
        btnSaveDocument.setEnabled(false);
        btnAddDocument.setEnabled(true);

        // With no files, only the add button is left enabled.
        if (items.size() == 0) {
            return;
        }

        if (items.size() > 0) {
            for (UploadItem item : items) {
                elementModel.addElement(item);
            }
            // selectedItem is reselected and scrolled into view when it is set; otherwise the
            // first row is selected. If selectedItem is no longer in the model, the selection
            // stays empty and the check below keeps the buttons disabled.
            if (selectedItem != null) {
                lstFiles.setSelectedValue(selectedItem, true);
            } else {
                lstFiles.setSelectedIndex(0);
            }
            if (lstFiles.getSelectedIndex() != -1) {
                btnRemoveDocument.setEnabled(true);
                btnShowDocument.setEnabled(true);
                btnSaveDocument.setEnabled(true);
            }

        }
    }

    /**
     * apply(false) must run first, so that unsaved field edits count as changes in hasChanged().
     * The dialog then closes directly when nothing changed, or after the user confirms.
     */
    private void cancelAction() {
        // If the user then declines the confirmation, the dialog stays open, but the field values
        // have already been written into the element in memory.
        apply(false);
        if (!hasChanged()
                || app.getDialog().showConfirmDialog("Bearbeitung wirklich abbrechen?")) {
            closeDialog();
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

        jLabel3 = new javax.swing.JLabel();
        fldTitle = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        fldDocTypeEntry = new javax.swing.JComboBox();
        jLabel6 = new javax.swing.JLabel();
        fldDate = new org.jdesktop.swingx.JXDatePicker();
        jLabel4 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        fldInfo = new javax.swing.JTextArea();
        jLabel5 = new javax.swing.JLabel();
        jScrollPane4 = new javax.swing.JScrollPane();
        lstFiles = new javax.swing.JList<>();
        jPanel1 = new javax.swing.JPanel();
        btnAddDocument = new javax.swing.JButton();
        btnSaveDocument = new javax.swing.JButton();
        btnShowDocument = new javax.swing.JButton();
        btnRemoveDocument = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        btnSaveChanges = new javax.swing.JButton();
        bntCancel = new javax.swing.JButton();

        // Each label takes one cell, and the field after it uses REMAINDER to end the row. This
        // yields label/field rows that stack from top to bottom.
        setLayout(new java.awt.GridBagLayout());

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.jLabel3.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        fldTitle.setFont(THEMIS.fontTextfield);
        fldTitle.setText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.fldTitle.text")); // NOI18N
        fldTitle.setMaximumSize(null);
        fldTitle.setMinimumSize(new java.awt.Dimension(100, 35));
        fldTitle.setPreferredSize(new java.awt.Dimension(100, 35));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldTitle, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        fldDocTypeEntry.setFont(THEMIS.fontList);
        fldDocTypeEntry.setMaximumSize(null);
        fldDocTypeEntry.setMinimumSize(new java.awt.Dimension(100, 35));
        fldDocTypeEntry.setPreferredSize(new java.awt.Dimension(100, 35));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldDocTypeEntry, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel6, gridBagConstraints);

        fldDate.setFont(THEMIS.fontTextfield);
        fldDate.setMaximumSize(null);
        fldDate.setMinimumSize(new java.awt.Dimension(100, 35));
        fldDate.setPreferredSize(new java.awt.Dimension(100, 35));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldDate, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel4, gridBagConstraints);

        jScrollPane3.setMinimumSize(new java.awt.Dimension(100, 100));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(100, 100));

        fldInfo.setColumns(20);
        fldInfo.setFont(THEMIS.fontTextfield);
        fldInfo.setLineWrap(true);
        fldInfo.setRows(2);
        fldInfo.setTabSize(4);
        fldInfo.setWrapStyleWord(true);
        fldInfo.setMinimumSize(new java.awt.Dimension(5, 16));
        jScrollPane3.setViewportView(fldInfo);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane3, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel5, gridBagConstraints);

        jScrollPane4.setFont(THEMIS.fontLabel);
        jScrollPane4.setMinimumSize(new java.awt.Dimension(10, 20));

        lstFiles.setFont(THEMIS.fontList);
        // populateFileList() casts this model to DefaultListModel<UploadItem>, so replacing it
        // with another model type would break that cast.
        lstFiles.setModel(new javax.swing.DefaultListModel<UploadItem>());
        // Presses are handled so that a double click can open the selected file.
        lstFiles.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lstFilesMousePressed(evt);
            }
        });
        // Keeps the remove and show buttons in step with the list selection.
        lstFiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstFilesValueChanged(evt);
            }
        });
        jScrollPane4.setViewportView(lstFiles);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // The file list is the only component in this panel with nonzero weights, so all extra
        // height and width when the dialog grows go to it.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jScrollPane4, gridBagConstraints);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        btnAddDocument.setFont(THEMIS.fontButton);
        btnAddDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddDocument, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnAddDocument.text")); // NOI18N
        btnAddDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnAddDocument.toolTipText")); // NOI18N
        btnAddDocument.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnAddDocument.setMinimumSize(null);
        btnAddDocument.setPreferredSize(null);
        btnAddDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnAddDocument, gridBagConstraints);

        btnSaveDocument.setFont(THEMIS.fontButton);
        btnSaveDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/save24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveDocument, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveDocument.text")); // NOI18N
        btnSaveDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveDocument.toolTipText")); // NOI18N
        btnSaveDocument.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnSaveDocument.setMinimumSize(null);
        btnSaveDocument.setPreferredSize(null);
        btnSaveDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnSaveDocument, gridBagConstraints);

        btnShowDocument.setFont(THEMIS.fontButton);
        btnShowDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/controlled24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowDocument, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnShowDocument.text")); // NOI18N
        btnShowDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnShowDocument.toolTipText")); // NOI18N
        btnShowDocument.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnShowDocument.setMinimumSize(null);
        btnShowDocument.setPreferredSize(null);
        btnShowDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnShowDocument, gridBagConstraints);

        btnRemoveDocument.setFont(THEMIS.fontButton);
        btnRemoveDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveDocument, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnRemoveDocument.text")); // NOI18N
        btnRemoveDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnRemoveDocument.toolTipText")); // NOI18N
        btnRemoveDocument.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnRemoveDocument.setMinimumSize(null);
        btnRemoveDocument.setPreferredSize(null);
        btnRemoveDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(btnRemoveDocument, gridBagConstraints);

        // The row of file buttons ends its own grid row and sits at the right edge.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(jPanel1, gridBagConstraints);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        btnSaveChanges.setFont(THEMIS.fontButton);
        btnSaveChanges.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveChanges, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveChanges.text")); // NOI18N
        btnSaveChanges.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveChanges.toolTipText")); // NOI18N
        btnSaveChanges.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnSaveChanges.setMinimumSize(new java.awt.Dimension(100, 35));
        btnSaveChanges.setPreferredSize(new java.awt.Dimension(100, 35));
        btnSaveChanges.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveChangesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Save sits in column 1 and Cancel in column 0, so Cancel appears to the left. Both have
        // weightx 0.5, so they share the row width equally.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(btnSaveChanges, gridBagConstraints);

        bntCancel.setFont(THEMIS.fontButton);
        bntCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(bntCancel, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.bntCancel.text")); // NOI18N
        bntCancel.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.bntCancel.toolTipText")); // NOI18N
        bntCancel.setBorder(new javax.swing.border.SoftBevelBorder(0));
        bntCancel.setMinimumSize(new java.awt.Dimension(100, 35));
        bntCancel.setPreferredSize(new java.awt.Dimension(100, 35));
        bntCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bntCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel3.add(bntCancel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jPanel3, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void lstFilesMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstFilesMousePressed
        // A second press within the click interval opens the list's current selection. A null
        // selection does nothing.
        if (evt.getClickCount() == 2) {
            UploadItem sel = (UploadItem) lstFiles.getSelectedValue();
            if (sel != null) {
                ThemisUtil.showFile(sel.getFile());
            }
        }
    }//GEN-LAST:event_lstFilesMousePressed

    private void lstFilesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstFilesValueChanged
        // Only the remove and show buttons follow the selection here. The save-file button is
        // changed only in populateFileList(), so it can stay enabled with no selection, a case
        // btnSaveDocumentActionPerformed reports itself.
        if (lstFiles.getSelectedIndex() != -1) {
            btnRemoveDocument.setEnabled(true);
            btnShowDocument.setEnabled(true);
        } else {
            btnRemoveDocument.setEnabled(false);
            btnShowDocument.setEnabled(false);
        }
    }//GEN-LAST:event_lstFilesValueChanged

    private void btnAddDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddDocumentActionPerformed
        try {
            // Opens a file dialog in the folder remembered from the last import, with the
            // chooseFile text as its title, and returns the chosen files as a list.
            List<File> files = new ThemisFileDialog(
                    bundle.getString("DocumentsTopComponent.chooseFile.text"),
                    ThemisFileDialog.DIALOGTYPE.OPEN,
                    app.getDocumentImportFolder(),
                    null,
                    null,
                    null,
                    false)
                    .getSelectedFiles();

            // A null result or an empty list, such as a cancelled dialog, leaves the element and
            // the list untouched.
            if (files != null && files.size() > 0) {
                for (File f : files) {
                    information.getUploadAttribute("files").addUpload(f);
                }
                populateFileList();
                // The first chosen file is remembered so that the next add dialog opens in the
                // same place.
                app.setDocumentImportFolder(files.get(0));
            }
        } catch (Exception e) {

        }

    }//GEN-LAST:event_btnAddDocumentActionPerformed

    private void btnShowDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowDocumentActionPerformed
        UploadItem sel = (UploadItem) lstFiles.getSelectedValue();
        if (sel != null) {
            ThemisUtil.showFile(sel.getFile());
            // After opening the file, it is also registered with the project through
            // setChangedFile.
            project.setChangedFile(sel.getFile());
        }
    }//GEN-LAST:event_btnShowDocumentActionPerformed

    private void btnRemoveDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveDocumentActionPerformed

        try {
            // The list allows several rows to be selected, so all of them are collected. One item
            // gets the singular confirmation text, and more than one gets the plural text. An
            // empty selection leaves remove false, and nothing is deleted.
            List<UploadItem> uploadItems = lstFiles.getSelectedValuesList();
            boolean remove = false;
            if (uploadItems.size() == 1) {
                remove = (Dialogs.getInstance().showConfirmDialog(
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                        .getString("DocumentsTopComponent.deleteFile.text"),
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                        .getString("DocumentsTopComponent.deleteFileShort.text")));
            } else {
                if (uploadItems.size() > 1) {
                    remove = Dialogs.getInstance().showConfirmDialog(
                            ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                            .getString("DocumentsTopComponent.deleteFilePlural.text"),
                            ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                            .getString("DocumentsTopComponent.deleteFileShortPlural.text"));
                }

            }
            if (remove) {
                // Every selected item is removed from the element's upload attribute before the
                // list is rebuilt once.
                for (UploadItem uploadItem : uploadItems) {
                    information.getUploadAttribute("files").deleteUpload(uploadItem);
                }
                populateFileList();
            }
        } catch (Exception e) {
        }

    }//GEN-LAST:event_btnRemoveDocumentActionPerformed

    private void bntCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bntCancelActionPerformed
        cancelAction();
    }//GEN-LAST:event_bntCancelActionPerformed

    private void btnSaveChangesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveChangesActionPerformed
        try {
            // Only an exactly empty title is refused; a title of spaces passes. When refused, an
            // info dialog is shown and the dialog stays open.
            if (fldTitle.getText().equals("")) {
                Dialogs.getInstance().showInfoDialog(
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle")
                        .getString("DocumentsTopComponent.mandatoryTitle.text"));
            } else {
                // apply(true) runs before closeDialog(). If saving throws, closeDialog() is
                // skipped, the error is shown, and the dialog stays open with the user's input
                // intact.
                apply(true);
                closeDialog();
            }
        } catch (Exception e) {
            Dialogs.getInstance().showErrorDialog("Fehler beim Speichern: " + e.getLocalizedMessage(), e);
        }
    }//GEN-LAST:event_btnSaveChangesActionPerformed

    private void btnSaveDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveDocumentActionPerformed
        UploadItem sel = (UploadItem) lstFiles.getSelectedValue();
        if (sel != null) {
            // The default target is a file with the item's name inside the configured IO folder.
            // It is passed to the save dialog both as the starting location and as the preselected
            // file.
            File f = new File(app.getSettings().getFolderThemisIO().getValue(true), sel.getName());
            f = new ThemisFileDialog("Datei speichern", ThemisFileDialog.DIALOGTYPE.SAVE, f, f, null, null, false).getSelectedFile();
            // A null result means the save dialog returned no file, and nothing is copied.
            if (f != null) {
                try {
                    // Copies the stored file to the chosen path. An IOException becomes a warning
                    // dialog, and the panel stays as it was.
                    Util.copy(sel.getFile(), f);
                } catch (IOException ex) {
                    app.getDialog().showWarningDialog("Fehler beim Speichern der Datei: " + ex.getLocalizedMessage());
                }
            }
        } else {
            // Reached when the save button is still enabled after the selection was cleared.
            app.getDialog().showErrorDialog("Zu dieser Information ist keine Datei hinterlegt.");
        }
    }//GEN-LAST:event_btnSaveDocumentActionPerformed

    /**
     * Key shared by the title resource "dialog.documentpanel.title" and the stored window
     * geometry. showDialog() and closeDialog() must use the same code so that the size saved on
     * close is restored on the next open.
     */
    private String DIALOG_CODE = "documentpanel";
    /**
     * Width and height passed to applyWindowSizeAndLocation together with DIALOG_CODE when the
     * dialog is opened.
     */
    public static final int DIALOG_WIDTH = 440;
    public static final int DIALOG_HEIGHT = 600;

    private boolean save = false;

    public boolean doSave() {
        return save;
    }

    /**
     * Puts this panel into a dialog built by THEMIS.createDialog with a localized title. It sets
     * up the move listener and the window geometry before making the dialog visible.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(
                project.getResourceText("dialog." + DIALOG_CODE + ".title"),
                this,
                true,
                true);
        // Closing the window from its frame goes through cancelAction(), so it gets the same check
        // for changes and the same confirmation as the Cancel button.
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelAction();
            }
        });
        THEMIS.setAssistantMoveListener(dlg);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        // Made visible only after the listeners and geometry are set, so the first display already
        // uses the stored size and position.
        dlg.setVisible(true);
    }

    /**
     * Expects the panel's root pane to belong to a JDialog, as it does when shown through
     * showDialog(). The geometry is stored before the dialog is disposed.
     */
    private void closeDialog() {
        JDialog parent = (JDialog) getRootPane().getParent();
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
        parent.dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bntCancel;
    private javax.swing.JButton btnAddDocument;
    private javax.swing.JButton btnRemoveDocument;
    private javax.swing.JButton btnSaveChanges;
    private javax.swing.JButton btnSaveDocument;
    private javax.swing.JButton btnShowDocument;
    private org.jdesktop.swingx.JXDatePicker fldDate;
    /**
     * A raw combo holding the leading entry followed by the KeytableRecord objects that apply()
     * casts from its selection.
     */
    private javax.swing.JComboBox fldDocTypeEntry;
    private javax.swing.JTextArea fldInfo;
    private javax.swing.JTextField fldTitle;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane4;
    /**
     * Holds the DefaultListModel of UploadItem that populateFileList() fills and the handlers read
     * through getSelectedValue().
     */
    private javax.swing.JList lstFiles;
    // End of variables declaration//GEN-END:variables
}
