/*
 * Shows and edits the "infos" relation of a CMS element. A list holds the linked info elements,
 * and a combo box offers every other info element, optionally filtered by a document-type combo.
 * The constructor builds the widgets and then calls populate(), which fills the type combo and
 * runs loadDocumentLibrary() to rebuild the list and the combo from the relation and a
 * title-sorted search. The add and remove buttons move summaries between the combo and the list
 * and change the relation at once, so apply() has nothing left to write. Double-clicking an entry,
 * or pressing edit, opens its attached file with the desktop's default application.
 */
package at.grid.themis.application.ui.attributes;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.SearchResult;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.files.UploadItemFilePanel;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.util.Util;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;

public class DocumentAttributePanel extends AbstractAttributePanel {

    public DocumentAttributePanel(CmsElement element) {
        super(element);
        initComponents();
        populate();
    }

    @Override
    public void populate() {
        // The type combo gets a fresh model from the project's "documenttype" keytable in the
        // user's current language, with "-" as an extra entry. loadDocumentLibrary() treats index
        // 0 as "no filter".
        fldDocumentLibraryType.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable("documenttype"), project.getUser().getCurrentLanguage(), true, "-"));
        loadDocumentLibrary();
    }

    /**
     * No write-back is needed: the add and remove handlers update the element's "infos" relation
     * directly and set changed.
     */
    @Override
    public void apply() {

    }

    @Override
    public void setAllowEdit(boolean flg) {
        this.allowEdit = flg;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Add needs edit permission and a library entry chosen in the combo. Edit and remove need edit
     * permission and a selected list row. This runs whenever the list selection changes.
     */
    protected void updateComponentVisibility() {
        btnAddDocument.setEnabled(allowEdit && fldDocumentLibrary.getSelectedItem() != null);
        boolean hasDocumentSelected = lstDocuments.getSelectedIndex() >= 0;
        btnEditDocument.setEnabled(allowEdit && hasDocumentSelected);
        btnRemoveDocument.setEnabled(allowEdit && hasDocumentSelected);
    }

    /**
     * Rebuilds both models from scratch, so it can be called again whenever the type filter
     * changes. It returns early with both models untouched if no project is open.
     */
    private void loadDocumentLibrary() {
        if (project == null || !project.isOpen()) {
            return;
        }
        // infoIds lists every linked id, trashed ones included, and is used below to keep linked
        // infos out of the combo.
        RelationAttribute infoAttribute = element.getRelationAttribute("infos");
        List<Long> infoIds = infoAttribute.getElementIds();
        List<CmsElementSummary> infos = infoAttribute.getElements();
        ((DefaultListModel) lstDocuments.getModel()).removeAllElements();
        ((DefaultComboBoxModel) fldDocumentLibrary.getModel()).removeAllElements();
        // A trashed info is left out of the list but its id is still in infoIds, so it is neither
        // shown nor offered for adding.
        for (CmsElementSummary ele : infos) {
            //filter out trashed documents
            if (!ele.isTrash()) {
                ((DefaultListModel) lstDocuments.getModel()).addElement(ele);
            }
        }
        // The default "info" element is used only to get the "hasfiles" attribute definition for
        // the search's select list.
        CmsElement info = project.getDefaultElement("info");
        //query all infos, optionally filtered by document type
        CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
        s.setElementtypes("info");
        s.addSelectMeta();
        s.addSelectAttribute(info.getAttribute("hasfiles"));
        s.setSort("el.title");
        // A filter is added only when an entry past index 0 is selected. For example, picking a
        // record with id 7 adds the condition "ele.iddocumenttype=7"; with "-" at index 0, or no
        // selection, every info is returned.
        if (fldDocumentLibraryType != null && fldDocumentLibraryType.getSelectedIndex() > 0) {
            long keyId = ((KeytableRecord) fldDocumentLibraryType.getSelectedItem()).id;
            s.addWhere("ele.iddocumenttype=" + keyId);
        }
        SearchResult result = s.search();
        ArrayList<CmsElementSummary> recs = result.getResultAsElementSummary();
        // Results come back sorted by title. Skipping those already in infoIds keeps each info
        // either in the list or in the combo, never in both.
        for (CmsElementSummary rec : recs) {
            //only show infos not already part of the current element
            if (!infoIds.contains(rec.getId())) {
                ((DefaultComboBoxModel) fldDocumentLibrary.getModel()).addElement(rec);
            }
        }
    }

    private void addDocument(File f) {
        CmsInfo info = (CmsInfo) project.createElement("info");
        info.getUploadAttribute("files").addUpload(f);
        info.setAttributeValue("title", Util.getFileNameWithoutExtension(f));
        info.save();
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.INFORMATION_SAVED);
        this.changed = true;
        //Add to document library list
        element.getRelationAttribute("infos").add(info);
        ((DefaultListModel) lstDocuments.getModel()).addElement(new CmsElementSummary(info));
    }

    /**
     * Loads the full info element by the summary's id as the current user, then acts on its
     * "files" uploads. With exactly one upload, that file is opened. With more than one, or none,
     * an info message is shown instead. An IOException from the desktop open is swallowed, so a
     * failed open shows nothing to the user.
     */
    private void openSelectedDocument(JList list) {
        try {
            CmsElementSummary selectedItem = (CmsElementSummary) list.getSelectedValue();
            CmsInfo info = (CmsInfo) project.loadElement(selectedItem.getId(), project.getUser());
            List<UploadItem> uploadItems = info.getUploadAttribute("files").getUploadItems();
            if (uploadItems.size() == 1) {
                Desktop.getDesktop().open(new File(uploadItems.get(0).getAbsolutePath()));
            } else if (uploadItems.size() > 1) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.moreThanOneDoc.text"));
            } else if (uploadItems.isEmpty()) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("LocationObservationDialog.noDocumentAssigned.text"));
            }
        } catch (IOException ex) {
            // NOP
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        fldDocumentLibraryType = new javax.swing.JComboBox<>();
        fldDocumentLibrary = new javax.swing.JComboBox<>();
        btnAddDocument = new javax.swing.JButton();
        jScrollPane12 = new javax.swing.JScrollPane();
        lstDocuments = new javax.swing.JList<>();
        btnRemoveDocument = new javax.swing.JButton();
        btnEditDocument = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        fldDocumentLibraryType.setFont(THEMIS.fontList);
        fldDocumentLibraryType.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldDocumentLibraryType.setMinimumSize(new java.awt.Dimension(56, 30));
        fldDocumentLibraryType.setPreferredSize(new java.awt.Dimension(56, 30));
        fldDocumentLibraryType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldDocumentLibraryTypeItemStateChanged(evt);
            }
        });
        // Row 0 has no gridx set, so the type combo, the library combo and the add button are
        // placed left to right in the order they are added. Both combos have weightx 1.0 and share
        // the extra width, while the button keeps its size.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(fldDocumentLibraryType, gridBagConstraints);

        fldDocumentLibrary.setFont(THEMIS.fontList);
        // The handlers and loadDocumentLibrary() cast this model to DefaultComboBoxModel, so it
        // must stay that type.
        fldDocumentLibrary.setModel(new javax.swing.DefaultComboBoxModel<>());
        fldDocumentLibrary.setMinimumSize(new java.awt.Dimension(56, 30));
        fldDocumentLibrary.setPreferredSize(new java.awt.Dimension(56, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(fldDocumentLibrary, gridBagConstraints);

        btnAddDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddDocument, org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnAddDocument.text")); // NOI18N
        btnAddDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnAddDocument.toolTipText")); // NOI18N
        btnAddDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAddDocument.setMinimumSize(new java.awt.Dimension(30, 30));
        btnAddDocument.setPreferredSize(new java.awt.Dimension(30, 30));
        btnAddDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(btnAddDocument, gridBagConstraints);

        jScrollPane12.setMaximumSize(null);
        jScrollPane12.setMinimumSize(null);

        lstDocuments.setFont(THEMIS.fontList);
        // Code elsewhere in the class casts the list model to DefaultListModel to add and remove
        // rows, so replacing it with another model type would break those casts.
        lstDocuments.setModel(new DefaultListModel<CmsElementSummary>());
        // With no fixed preferred size, the list sizes itself from its rows, and
        // setVisibleRowCount(7) sets the viewport height inside the scroll pane.
        lstDocuments.setPreferredSize(null);
        lstDocuments.setVisibleRowCount(7);
        lstDocuments.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                lstDocumentsMousePressed(evt);
            }
        });
        lstDocuments.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstDocumentsValueChanged(evt);
            }
        });
        jScrollPane12.setViewportView(lstDocuments);

        // The list spans two columns and three rows under the top row, and takes all extra height
        // (weighty 1.0). Remove and edit are stacked beside it in column 2, in rows 1 and 2.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(jScrollPane12, gridBagConstraints);

        btnRemoveDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveDocument, org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnRemoveDocument.text")); // NOI18N
        btnRemoveDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnRemoveDocument.toolTipText")); // NOI18N
        btnRemoveDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemoveDocument.setMinimumSize(new java.awt.Dimension(30, 30));
        btnRemoveDocument.setPreferredSize(new java.awt.Dimension(30, 30));
        btnRemoveDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(btnRemoveDocument, gridBagConstraints);

        btnEditDocument.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditDocument, org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnEditDocument.text")); // NOI18N
        btnEditDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentAttributePanel.class, "DocumentAttributePanel.btnEditDocument.toolTipText")); // NOI18N
        btnEditDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEditDocument.setMinimumSize(new java.awt.Dimension(30, 30));
        btnEditDocument.setPreferredSize(new java.awt.Dimension(30, 30));
        btnEditDocument.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditDocumentActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(btnEditDocument, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Changing the selection fires a DESELECTED event for the old item and a SELECTED event for
     * the new one. Reacting only to SELECTED runs the search once per change.
     */
    private void fldDocumentLibraryTypeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldDocumentLibraryTypeItemStateChanged
        if (evt.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        if (element != null) {
            loadDocumentLibrary();
        }
    }//GEN-LAST:event_fldDocumentLibraryTypeItemStateChanged

    /**
     * Moves the chosen combo entry into the list and adds it to the relation. This keeps the rule
     * that a linked info is not offered again.
     */
    private void btnAddDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddDocumentActionPerformed
        if (!allowEdit) {
            return;
        }
        changed = true;
        CmsElementSummary ele = (CmsElementSummary) fldDocumentLibrary.getSelectedItem();
        if (element != null && ele != null) {
            element.getRelationAttribute("infos").add(ele);
            ((DefaultComboBoxModel) fldDocumentLibrary.getModel()).removeElement(ele);
            ((DefaultListModel) lstDocuments.getModel()).addElement(ele);
        }
    }//GEN-LAST:event_btnAddDocumentActionPerformed

    /**
     * This fires on every mouse press. A click count of 2 is the second press of a double-click.
     * The empty-selection check keeps openSelectedDocument() from casting a null selection.
     */
    private void lstDocumentsMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstDocumentsMousePressed
        if (lstDocuments.getSelectionModel().isSelectionEmpty()) {
            return;
        }
        if (evt.getClickCount() == 2) {
            openSelectedDocument(lstDocuments);
        }
    }//GEN-LAST:event_lstDocumentsMousePressed

    private void lstDocumentsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstDocumentsValueChanged
        updateComponentVisibility();
    }//GEN-LAST:event_lstDocumentsValueChanged

    /**
     * Deletes the selected info from the relation by id and puts its summary back in the combo.
     * The summary is appended at the end, so the combo is no longer in title order until
     * loadDocumentLibrary() runs again.
     */
    private void btnRemoveDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveDocumentActionPerformed
        if (!allowEdit) {
            return;
        }
        changed = true;
        CmsElementSummary ele = (CmsElementSummary) lstDocuments.getSelectedValue();
        if (element != null && ele != null) {
            element.getRelationAttribute("infos").delete(ele.getId());
            ((DefaultListModel) lstDocuments.getModel()).removeElement(ele);
            ((DefaultComboBoxModel) fldDocumentLibrary.getModel()).addElement(ele);
        }
    }//GEN-LAST:event_btnRemoveDocumentActionPerformed

    /**
     * Opens attachments of the selected info without loading it from the project. A single upload
     * is opened directly. With several uploads, a dialog lists them via UploadItemFilePanel. With
     * no uploads, or if the element is not a CmsInfo (a null element fails instanceof too),
     * nothing happens.
     */
    private void btnEditDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditDocumentActionPerformed
        CmsElementSummary sel = (CmsElementSummary) lstDocuments.getSelectedValue();
        if (sel == null) {
            return;
        }
        CmsElement ele = sel.getElement();
        if (ele instanceof CmsInfo) {
            List<UploadItem> items = ele.getUploadAttribute("files").getUploadItems();
            if (items.size() == 1) {
                Desktop dt = Desktop.getDesktop();
                // A failed open is ignored silently, matching openSelectedDocument().
                try {
                    dt.open(new File(items.get(0).getAbsolutePath()));
                } catch (IOException ex) {
                }
            } else if (items.size() > 1) {
                UploadItemFilePanel p = new UploadItemFilePanel();
                p.populate(ele.getUploadAttribute("files"));
                Dialogs.getInstance().showDialogWithPanel(p, "dialog.select.title");
            }
        }
    }//GEN-LAST:event_btnEditDocumentActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddDocument;
    private javax.swing.JButton btnEditDocument;
    private javax.swing.JButton btnRemoveDocument;
    /**
     * Raw type: the casts in the handlers show that its items are CmsElementSummary entries.
     */
    private javax.swing.JComboBox fldDocumentLibrary;
    /**
     * Raw type: holds KeytableRecord items after populate(), and loadDocumentLibrary() reads the
     * record id of the selected item.
     */
    private javax.swing.JComboBox fldDocumentLibraryType;
    private javax.swing.JScrollPane jScrollPane12;
    private javax.swing.JList lstDocuments;
    // End of variables declaration//GEN-END:variables

}
