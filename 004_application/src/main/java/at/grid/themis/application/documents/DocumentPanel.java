/*
 * Edits one info element of the open project: its title, comment, date, a document type chosen
 * from the "documenttype" keytable, and a list of attached files. The constructor builds the form,
 * hooks drag-and-drop onto the file list, fills the type combo box, creates a new info element
 * when none is passed, and copies the element into the fields through populate. apply copies the
 * fields back and, when asked, saves and writes an action log. Adding, dropping and removing files
 * changes the element's "files" upload attribute straight away, and populateFileList then rebuilds
 * the visible list from it, so the attribute holds the file state rather than the list model.
 * showDialog hosts the panel in a JDialog, and save, cancel and window closing all end through
 * closeDialog.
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
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;

public class DocumentPanel extends javax.swing.JPanel {
  /**
   * These fields are read once when the panel is created, so a panel keeps working on the project
   * that was open at that moment, even if another project is opened later.
   */
  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();
  ResourceBundle bundle =  ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle");

  /**
   * The element being edited. It is null only while the constructor runs, because the constructor
   * replaces a null argument with a new element before populate reads it.
   */
  CmsInfo information = null;
  /**
   * When not null, populateFileList tries to select this item again after rebuilding the list.
   * Otherwise the first row is selected.
   */
  UploadItem selectedItem = null;

  public DocumentPanel(CmsInfo information) {
    initComponents();

    // The listener reads DocumentPanel.this.information when the drop happens, not when it is
    // registered. So it sees the element that is assigned further down in the constructor.
    new DropTarget(lstFiles, new ThemisDropTargetListener(true, false) {

      @Override
      public void dropFileAction(File f, DropTargetDropEvent event) {
        // The dropped file goes into the element's "files" upload attribute. Rebuilding the list
        // right after keeps the visible rows and the button states in step with that attribute.
        DocumentPanel.this.information.getUploadAttribute("files").addUpload(f);
        populateFileList();
      }
    });

    THEMIS.removeUsualTabBehavior(fldInfo);
    lstFiles.setCellRenderer(new SimpleTextRenderer());

    // populate expects this model to have one entry ahead of the keytable records. It selects
    // keyIdx + 1 for a key it finds and index 0 otherwise, so any change to the leading entry
    // shifts those indexes.
    fldDocTypeEntry.setModel(CmsElementSwing.getComboBoxModel(
          project.getKeytable("documenttype"),
          project.getUser().getCurrentLanguage(), true, "-" ));

    // The assignment comes after initComponents and the model setup, so neither of those steps may
    // touch information.
    this.information = information;

    // A null argument means a new document. The project creates a fresh "info" element, which the
    // code here saves only through apply(true).
    if (this.information == null) {
      this.information = (CmsInfo) project.createElement("info");
    }

    populate();
  }


  /**
   * Copies the element's title, comment, date and document type into the form, then rebuilds the
   * file list. Because apply writes the fields into information, calling this again shows the
   * element's current state, including edits applied without saving.
   */
  public void populate() {

    fldTitle.setText(information.getTitle());

    fldInfo.setText(information.getAttributeValue("comment"));

    fldDate.setDate(information.getDateAttribute("date").getDate());

    try {
      // The key attribute's id is a long and is narrowed to int for the keytable lookup. For
      // example, id 7 found at keytable index 2 selects combo row 3, while a key that is not found
      // (index -1) selects row 0.
      int keyId = (int) information.getKeyAttribute("documenttype").getId();
      int keyIdx = app.getProject().getKeytable("documenttype").getIndex(keyId);
      if (keyIdx>=0)
        fldDocTypeEntry.setSelectedIndex(keyIdx+1);
      else
        fldDocTypeEntry.setSelectedIndex(0);
    } catch (Exception ex){
      // Any failure while reading the type, such as a missing attribute, shows an error dialog.
      // populate still goes on to fill the file list.
      Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.errorReadingDocType.text"), ex);
    }

    populateFileList();
  }

  /**
   * Writes the form fields into information and, if doSave is true, saves the element and logs a
   * "document_edit" entry with its id. When no project is open or the license level is exactly
   * NONE, it returns at once, and then even doSave true neither saves nor logs.
   */
  public void apply(boolean doSave) {
    if (!project.isOpen() || ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
      return;

    // This cannot be null after the constructor, but if it were, a new "info" element would take
    // the form values.
    if (information == null) {
      information= (CmsInfo)project.createElement("info");
    }
    information.setAttributeValue("title", fldTitle.getText());
    information.getDateAttribute("date").setDate(fldDate.getDate());
    information.setAttributeValue("comment", fldInfo.getText());

    // A null selection stores -1 as the type id. Any other selected item is cast to KeytableRecord
    // and its id is stored.
    KeytableRecord rec = (KeytableRecord) fldDocTypeEntry.getSelectedItem();
    information.getKeyAttribute("documenttype").setValue( rec == null ? -1L : rec.id );

    // Saving comes before the log entry, so no entry is written when save throws. Such an
    // exception reaches btnSaveChangesActionPerformed.
    if (doSave){
      information.save();
      project.createActionLog("document_edit", information.getId(), "");
    }
  }

  /**
   * Asks the element rather than the form. It only sees field edits after apply has written them
   * into information.
   */
  public boolean hasChanged(){
    return information.hasChanged();
  }

  /**
   * Rebuilds the list model from the "files" upload attribute. Remove and Show are disabled first,
   * so an empty attribute leaves only Add enabled. With one or more items they are enabled again
   * only if a row ends up selected.
   */
  private void populateFileList() {
    List<UploadItem> items =  information.getUploadAttribute("files").getUploadItems();
    // The cast holds because initComponents gives lstFiles a DefaultListModel.
    DefaultListModel<UploadItem> elementModel = (DefaultListModel<UploadItem>) lstFiles.getModel();

    elementModel.clear();

    btnRemoveDocument.setEnabled(false);
    btnShowDocument.setEnabled(false);
    btnAddDocument.setEnabled(true);

    if (items.size()==0){
      return;
    }

    if (items.size() > 0) {
      for (UploadItem item : items) {
        elementModel.addElement(item);
      }

      if (selectedItem!=null){
        // try to reselect the previously selected file
        lstFiles.setSelectedValue(selectedItem, true);
      } else {
        // if nothing else make sure there always is one selected
        lstFiles.setSelectedIndex(0);
      }

      // If selectedItem is not in the rebuilt list, setSelectedValue leaves nothing selected. In
      // that case Remove and Show stay disabled until the user picks a row.
      if (lstFiles.getSelectedIndex() != -1){
        btnRemoveDocument.setEnabled(true);
        btnShowDocument.setEnabled(true);
      }
    }
  }

  /**
   * The form fields are copied into information first without saving, so hasChanged also sees edits
   * not yet stored; the dialog stays open when the user declines the confirmation.
   */
  private void cancelAction() {
    apply(false);
    // With no changes the dialog closes without asking. Either way, the form values stay written
    // into information, because apply(false) ran first. Only apply(true) saves them.
    if (! hasChanged() || app.getDialog().showConfirmDialog("Bearbeitung wirklich abbrechen?"))
      closeDialog();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   * WARNING: Do NOT modify this code. The content of this method is
   * always regenerated by the Form Editor.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jLabel3 = new javax.swing.JLabel();
    fldTitle = new javax.swing.JTextField();
    jLabel7 = new javax.swing.JLabel();
    // This combo box gets its real model in the constructor from the "documenttype" keytable.
    fldDocTypeEntry = new javax.swing.JComboBox<at.grid.cms.content.KeytableRecord>();
    jLabel6 = new javax.swing.JLabel();
    fldDate = new org.jdesktop.swingx.JXDatePicker();
    jLabel4 = new javax.swing.JLabel();
    jScrollPane3 = new javax.swing.JScrollPane();
    fldInfo = new javax.swing.JTextArea();
    jLabel5 = new javax.swing.JLabel();
    jScrollPane4 = new javax.swing.JScrollPane();
    // This list may show several selected rows, and btnRemoveDocumentActionPerformed removes all
    // selected items.
    lstFiles = new javax.swing.JList<UploadItem>();
    jPanel1 = new javax.swing.JPanel();
    btnAddDocument = new javax.swing.JButton();
    btnShowDocument = new javax.swing.JButton();
    btnRemoveDocument = new javax.swing.JButton();
    jPanel3 = new javax.swing.JPanel();
    btnSaveChanges = new javax.swing.JButton();
    bntCancel = new javax.swing.JButton();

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
    // populateFileList casts the model back to DefaultListModel, so any model set here must stay
    // of that type.
    lstFiles.setModel(new DefaultListModel<UploadItem>()
    );
    // A double press on a row opens that file (see lstFilesMousePressed).
    lstFiles.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        lstFilesMousePressed(evt);
      }
    });
    // Selection changes switch Remove and Show on and off (see lstFilesValueChanged).
    lstFiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
      public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
        lstFilesValueChanged(evt);
      }
    });
    jScrollPane4.setViewportView(lstFiles);

    // Only the file list gets weight 1.0 on both axes, so it takes all extra space when the dialog
    // is resized. The other rows keep their set heights.
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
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
    btnAddDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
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

    btnShowDocument.setFont(THEMIS.fontButton);
    btnShowDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/controlled24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnShowDocument, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnShowDocument.text")); // NOI18N
    btnShowDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnShowDocument.toolTipText")); // NOI18N
    btnShowDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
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
    btnRemoveDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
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

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    add(jPanel1, gridBagConstraints);

    jPanel3.setLayout(new java.awt.GridBagLayout());

    btnSaveChanges.setFont(THEMIS.fontButton);
    btnSaveChanges.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
    org.openide.awt.Mnemonics.setLocalizedText(btnSaveChanges, org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveChanges.text")); // NOI18N
    btnSaveChanges.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentPanel.class, "DocumentPanel.btnSaveChanges.toolTipText")); // NOI18N
    btnSaveChanges.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
    btnSaveChanges.setMinimumSize(new java.awt.Dimension(100, 35));
    btnSaveChanges.setPreferredSize(new java.awt.Dimension(100, 35));
    btnSaveChanges.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnSaveChangesActionPerformed(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    // Save sits at gridx 1 and Cancel at gridx 0, so Cancel appears left of Save. Each has weight
    // 0.5, so they share the width equally.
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
    bntCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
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

  /**
   * The first press of a double click has already selected the row, so on the second press
   * getSelectedValue returns the clicked item. Without a selection nothing opens.
   */
  private void lstFilesMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstFilesMousePressed
    int count = evt.getClickCount();
    if (count == 2) {
      UploadItem sel = lstFiles.getSelectedValue();
      if (sel != null){
        THEMIS.showFile(sel.getFile());
      }
    }
  }//GEN-LAST:event_lstFilesMousePressed

  /**
   * Keeps Remove and Show enabled only while a row is selected. A selection index of -1 means
   * none.
   */
  private void lstFilesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstFilesValueChanged
    if (lstFiles.getSelectedIndex() != -1) {
      btnRemoveDocument.setEnabled(true);
      btnShowDocument.setEnabled(true);
    } else {
      btnRemoveDocument.setEnabled(false);
      btnShowDocument.setEnabled(false);
    }
  }//GEN-LAST:event_lstFilesValueChanged

  /**
   * Opens a file chooser in the last import folder and adds each chosen file to the "files" upload
   * attribute. It then rebuilds the list and passes the first chosen file to
   * setDocumentImportFolder. A null or empty selection changes nothing.
   */
  private void btnAddDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddDocumentActionPerformed
    try {
      List<File> files = new ThemisFileDialog(bundle.getString("DocumentsTopComponent.chooseFile.text"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getDocumentImportFolder(),
              null,null,null,false).getSelectedFiles();
      if (files != null && files.size() > 0) {
        for (File f : files) {
          information.getUploadAttribute("files").addUpload(f);
        }
        populateFileList();
        app.setDocumentImportFolder(files.get(0));
      }
    } catch ( Exception e ) {}

  }//GEN-LAST:event_btnAddDocumentActionPerformed

  private void btnShowDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowDocumentActionPerformed
    UploadItem sel = lstFiles.getSelectedValue();
    if (sel != null){
      THEMIS.showFile(sel.getFile());
    }
  }//GEN-LAST:event_btnShowDocumentActionPerformed

  /**
   * Works on every selected row. One selected row uses the singular confirmation texts, and
   * several use the plural ones. With none selected, remove stays false and nothing is deleted.
   */
  private void btnRemoveDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveDocumentActionPerformed
    try {
      List<UploadItem> uploadItems = lstFiles.getSelectedValuesList();
      boolean remove = false;
      if (uploadItems.size() == 1) {
        remove = Dialogs.getInstance().showConfirmDialog(
                ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteFile.text"),
                ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteFileShort.text"));
      } else if (uploadItems.size() > 1) {
        remove = Dialogs.getInstance().showConfirmDialog(
                ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteFilePlural.text"),
                ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteFileShortPlural.text"));
      }

      if (remove) {
        for (UploadItem uploadItem : uploadItems) {
          // Each deletion changes the element's upload attribute at once, and the list is rebuilt
          // from it afterwards.
          information.getUploadAttribute("files").deleteUpload(uploadItem);
        }
        populateFileList();
      }
    } catch ( Exception e ) {}
  }//GEN-LAST:event_btnRemoveDocumentActionPerformed

  private void bntCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bntCancelActionPerformed
    cancelAction();
  }//GEN-LAST:event_bntCancelActionPerformed

  /**
   * An empty title stops the save with an info dialog and leaves the dialog open. A title made
   * only of spaces passes, since only equals("") is checked.
   */
  private void btnSaveChangesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveChangesActionPerformed
    try {
      if (fldTitle.getText().equals("")) {
        Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.mandatoryTitle.text"));
        return;
      }

      // Any exception thrown by saving ends the action with an error message and leaves the
      // dialog open.
      apply(true);

      // The dialog closes whenever apply returns normally. That includes the case where apply
      // returns early because no project is open or the license level is NONE, and then nothing
      // was saved.
      closeDialog();
    } catch ( Exception e ) {
      Dialogs.getInstance().showErrorDialog("Fehler beim Speichern: " + e.getLocalizedMessage(), e);
    }

  }//GEN-LAST:event_btnSaveChangesActionPerformed
  /**
   * Used as part of the resource key for the dialog title, "dialog.documentpanel.title", and as
   * the key under which the window size and location are stored and restored.
   */
  private String DIALOG_CODE = "documentpanel";
  /**
   * Default width and height passed to applyWindowSizeAndLocation together with DIALOG_CODE.
   */
  public static final int DIALOG_WIDTH = 440;
  public static final int DIALOG_HEIGHT = 600;
  private boolean save = false;
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton bntCancel;
  private javax.swing.JButton btnAddDocument;
  private javax.swing.JButton btnRemoveDocument;
  private javax.swing.JButton btnSaveChanges;
  private javax.swing.JButton btnShowDocument;
  private org.jdesktop.swingx.JXDatePicker fldDate;
  private javax.swing.JComboBox<at.grid.cms.content.KeytableRecord> fldDocTypeEntry;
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
  private javax.swing.JList<UploadItem> lstFiles;
  // End of variables declaration//GEN-END:variables

  public boolean doSave() {
    return save;
  }

  /**
   * Creates the dialog with this panel as its content, then restores its stored size and location
   * before showing it. Closing the window goes through cancelAction, so it uses the same change
   * check and confirmation as the Cancel button.
   */
  public void showDialog() {
    JDialog dlg = THEMIS.createDialog(project.getResourceText("dialog." + DIALOG_CODE + ".title"), this, true, true);
    dlg.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        cancelAction();
      }
    });
    THEMIS.setAssistantMoveListener(dlg);
    THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
    dlg.setVisible(true);
  }

  private void closeDialog() {
    // Requires the panel to sit directly in a JDialog's root pane, as showDialog arranges. The
    // size and location are stored before dispose, so the next showDialog can restore them.
    JDialog parent = (JDialog) this.getRootPane().getParent();
    THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, parent);
    parent.dispose();
  }
}
