/*
 * Shows the open project's "info" elements in a list that can be filtered by document type, and
 * lets the user add, edit, copy, trash and open them, or create one by dropping a file onto the
 * list. updateLists is the hub: it searches the project, fills documentsModel with one entry per
 * element id in title order, and puts it into the list. Project events from ThemisActionProvider,
 * the filter combo and the edit dialogs all end in updateLists, while list selection changes end
 * in enableButtons. information and selectedInformationId hold the current element, and
 * selectListEntry uses that id to select the entry again after a refresh. The document type combo
 * must be loaded before updateLists runs, because the search filter reads the combo's selection.
 */
package at.grid.themis.application.documents;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Window component that NetBeans always persists. It stays registered as a ThemisActionListener
 * for its whole life, so project events from other parts of the application keep its list up to
 * date.
 */
@TopComponent.Description( preferredID = "DocumentsTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class DocumentsTopComponent extends TopComponent implements ThemisActionListener {
    /**
     * Localised texts, resolved once per instance from the same bundle path that the constructor
     * and the delete dialogs also read directly.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle");
    
    /**
     * Backing model of lstInformation. updateLists clears and refills it, so it never holds two
     * entries with the same element id.
     */
    DefaultListModel<CmsElementSummary> documentsModel = new DefaultListModel<>();
    /**
     * Filled by addUploadsToList with the upload items of the "files" attribute of the current
     * information element.
     */
    DefaultListModel<UploadItem> elementModel = new DefaultListModel<>();
    
    /**
     * The project is captured once when the component is built, and most methods use this field;
     * initialiseTopComponent and the constructor ask app.getProject() again instead.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    
    /**
     * Element last selected, dropped or chosen after a delete; it is null until one of those
     * happens.
     */
    private CmsInfo information;
    /**
     * meta_id of the element to select again after a refresh; it is cleared after a delete so that
     * a trashed element is not looked for.
     */
    private String selectedInformationId = "";
    
    /**
     * Reset by updateLists and by PROJECT_CLOSED.
     */
    private boolean infoChanged = false;
     
    /**
     * Order matters here: initComponents must run first, because the drop target, the drag-scroll
     * handler and the renderer all attach to lstInformation, which it creates.
     */
    public DocumentsTopComponent() {
        app.getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
      
        THEMIS.getLicense();
        
        initComponents();

        // Default title depends on localisation 
        setName(ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("CTL_DocumentsAction"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("HINT_DocumentsTopComponent"));
        // Eventuelles Schließen unterbinden
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        
        // Every file dropped onto the list becomes a new info element through dropFileAction,
        // which is overridden below.
        new DropTarget(lstInformation, new ThemisDropTargetListener(true, false) {

            // Custom handling of file drop
            @Override
            public void dropFileAction(File f, DropTargetDropEvent dtde) {
                // New element titled by the file name, so dropping "report.pdf" creates an entry
                // titled "report.pdf". It takes the document type from the filter combo when the
                // chosen record's id is not negative.
                information = (CmsInfo) project.createElement("info");
                information.setAttributeValue("title", f.getName());
                KeytableRecord rec = (KeytableRecord) fldDocTypeSort.getSelectedItem();
                if (rec.id >= 0) {
                    information.getKeyAttribute("documenttype").setValue(rec.id);
                }

                // The file is attached and the element saved before updateLists runs, so the
                // search already finds the new entry.
                information.getUploadAttribute("files").addUpload(f);
                information.save();

                // selectListEntry matches selectedInformationId, which the drop does not change,
                // so the entry selected before the drop is selected again.
                updateLists();
                selectListEntry();
            }
        });

        // From here on onAction receives project events, possibly before the component is opened.
        ThemisActionProvider.getInstance().register(this);
        
        // Scroll the list by dragging
        new DragScrollHandler(lstInformation, true, true);
        // Draws each CmsElementSummary entry of the list.
        lstInformation.setCellRenderer(new SimpleTextRenderer());
        
        app.getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    @Override
    public void onAction(ThemisAction action) {
        // Events that this component fired itself are ignored, so its own changes do not start a
        // second refresh.
        if (action.getSource() == this) {
            return;
        }

        // SELECTION_CHANGED, INFORMATION_SAVED, INFORMATION_DELETED and LICENSE_CHANGED only
        // refresh the list. PROJECT_OPENED and SETTINGS_CHANGED also reload the document type combo
        // and the selection. PROJECT_CLOSED refreshes and clears infoChanged. Any other code is
        // ignored.
        switch (action.getAction()) {
            case ThemisAction.SELECTION_CHANGED_ID:
            case ThemisAction.INFORMATION_SAVED_ID:
            case ThemisAction.INFORMATION_DELETED_ID:
            case ThemisAction.LICENSE_CHANGED_ID:
                updateLists();
                break;
            case ThemisAction.PROJECT_OPENED_ID:
                initialiseTopComponent();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                updateLists();
                infoChanged = false;
                break;
            case ThemisAction.SETTINGS_CHANGED_ID:
                initialiseTopComponent();
                break;
            default:
                break;
        }
    }
 
    /**
     * Needs an open project, otherwise it does nothing. The keytable is loaded before updateLists
     * because the search filter reads the combo's selected index, and a stale model would filter
     * by the old entries.
     */
    private void initialiseTopComponent() {
        if (app.getProject() == null || !app.getProject().isOpen()) {
            return;
        }

        loadKeytable("documenttype", fldDocTypeSort);
        
        updateLists();
        enableButtons();

        // updateLists replaced the list model, so usually nothing is selected here; only an
        // existing selection sets information and selectedInformationId.
        if (lstInformation.getSelectedIndex() != -1) {
            CmsElementSummary ele = (CmsElementSummary)lstInformation.getSelectedValue();
            information = (CmsInfo) ele.getElement();
            selectedInformationId = information.getAttributeValue("meta_id");
        }
    }

    /**
     * Returns the selected summaries in list order and never null; when nothing is selected the
     * list is empty.
     */
    public List<CmsElementSummary> getSelection(){
        List<CmsElementSummary> eles = lstInformation.getSelectedValuesList();
        return (eles==null)?new ArrayList<>():eles;
    }
            
    /**
     * Rebuilds the list from a fresh search. It always ends with the model set on the list, even
     * when no project is open and the model is simply empty.
     */
    public void updateLists() {
        documentsModel.clear();

        if (project.isOpen()) {
            CmsElement info = project.getDefaultElement("info");
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(),false);
            s.setElementtypes("info");
            s.addSelectMeta();
            // Reads the "hasfiles" column in addition to the meta columns, using the attribute
            // definition of the project's default info element.
            s.addSelectAttribute(info.getAttribute("hasfiles"));

            // Index 0 of the combo means no filter; any later entry limits the search to elements
            // whose document type id equals that record's id.
            if (fldDocTypeSort.getSelectedIndex() > 0) {
                long keyId = ((KeytableRecord) fldDocTypeSort.getSelectedItem()).id;
                s.addWhere("ele.iddocumenttype=" + keyId);
            }
        
            // Sorts on the upper-cased title, so "alpha" comes before "Beta".
            s.setSort("upper(el.title)");

            SearchResult result = s.search();
            // The search can return the same element in more than one record. infoIds keeps only
            // the first record of each id, which keeps the title order; for ids 7, 7, 9 the list
            // shows 7 and 9.
            ArrayList<CmsElementSummary> elements = result.getResultAsElementSummary();
            List<DataRecord> recs = result.getResult();
            ArrayList<Long> infoIds = new ArrayList<>();
            for (int ii=0;ii<recs.size();ii++){
                if(!infoIds.contains(elements.get(ii).getId())){
                    documentsModel.addElement(elements.get(ii));
                    infoIds.add(elements.get(ii).getId());
                }
            }
            
        }

        // JList.setModel clears the selection, so after a refresh the remove button is disabled
        // until the user selects again.
        lstInformation.setModel(documentsModel);
        if (lstInformation.getSelectedIndex() == -1) {
            btnRemove.setEnabled(false);
        }

        infoChanged = false;
    }
 
    /**
     * Refreshes the list and selects the entry matching selectedInformationId again.
     */
    private void applyChange(boolean createNew) {
        updateLists();
        selectListEntry();
    }    

    /**
     * Needs information to be set, because it reads that element's "files" uploads; the model is
     * cleared first, so the items are not appended twice.
     */
    private void addUploadsToList() {
        elementModel.clear();
        List<UploadItem> uploadItems = information.getUploadAttribute("files").getUploadItems();

        for (UploadItem item : uploadItems) {
            elementModel.addElement(item);
        }

    }

    /**
     * Scans the list in order and selects the first entry whose meta_id equals
     * selectedInformationId. It loads each entry's element for the comparison. If nothing matches,
     * the selection is left unchanged.
     */
    private void selectListEntry() {
        for (int ii = 0; ii < documentsModel.getSize(); ii++) {
            CmsElementSummary ele = documentsModel.getElementAt(ii);
            CmsInfo temp = (CmsInfo) ele.getElement();
            if (selectedInformationId.equals(temp.getAttributeValue("meta_id"))) {
                lstInformation.setSelectedIndex(ii);
                break;
            }
        }
    }

    /**
     * Without a license this does nothing. Otherwise it shows the document dialog for the given
     * element and refreshes the list after showDialog returns, so saved changes appear.
     */
    private void edit(CmsInfo i) {
        if (!app.getLicense().hasLicense()) {
            return;
        }

        new DocumentPanel(i).showDialog();
        updateLists();
    }

    /**
     * Edit, copy and remove need both a selection and a license, while add needs only the license;
     * with a license but no selection only add is enabled.
     */
    private void enableButtons() {
        boolean hasLicense=app.getLicense().hasLicense();
        boolean isSel=lstInformation.getSelectedValue()!=null;
        btnCopy.setEnabled(isSel && hasLicense);
        btnEdit.setEnabled(isSel && hasLicense);
        btnRemove.setEnabled(isSel && hasLicense);
        btnAdd.setEnabled(hasLicense);
    }
    
    /**
     * Creates and lays out the UI components.
     */
    @SuppressWarnings("unchecked")

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The window is a single main panel with a heading, a filter row (label, document type
        // combo, settings link), the scrolling document list and a button row.
        panelMain = new JPanel();
        jLabel1 = new JLabel();
        jPanel4 = new JPanel();
        jLabel8 = new JLabel();
        fldDocTypeSort = new JComboBox();
        locListSettings = new JLabel();
        jScrollPane2 = new JScrollPane();
        lstInformation = new JList();
        jPanel6 = new JPanel();
        btnAdd = new JButton();
        btnEdit = new JButton();
        btnCopy = new JButton();
        btnRemove = new JButton();
        jLabel7 = new JLabel();
        btnShowDocument1 = new JButton();

        // Width is capped at 600; the height cap of 32767 leaves the height unlimited for
        // practical purposes.
        setMaximumSize(new Dimension(600, 32767));
        setMinimumSize(new Dimension(10, 0));
        setPreferredSize(new Dimension(420, 598));
        setLayout(new BorderLayout());

        panelMain.setPreferredSize(new Dimension(100, 100));
        panelMain.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the heading fills its row and the next
        // component starts a new row.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMain.add(jLabel1, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        jLabel8.setFont(THEMIS.fontLabel);
        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(jLabel8, gridBagConstraints);

        fldDocTypeSort.setFont(THEMIS.fontList);
        fldDocTypeSort.setMinimumSize(new Dimension(100, 35));
        fldDocTypeSort.setPreferredSize(new Dimension(100, 35));
        // Every change of the filter selection refreshes the list.
        fldDocTypeSort.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldDocTypeSortItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(fldDocTypeSort, gridBagConstraints);

        locListSettings.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_settings.gif"))); // NOI18N
        Mnemonics.setLocalizedText(locListSettings, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.locListSettings.text")); // NOI18N
        locListSettings.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.locListSettings.toolTipText")); // NOI18N
        // A click on the settings label opens the keytable settings for document types.
        locListSettings.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                locListSettingsMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        jPanel4.add(locListSettings, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMain.add(jPanel4, gridBagConstraints);

        jScrollPane2.setMinimumSize(new Dimension(10, 20));
        jScrollPane2.setPreferredSize(new Dimension(100, 200));

        lstInformation.setFont(THEMIS.fontList);
        // The list shows documentsModel from the start; updateLists later puts the same model back
        // after refilling it.
        lstInformation.setModel(documentsModel);
        lstInformation.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstInformationMouseClicked(evt);
            }
        });
        // Selection changes only update the enabled state of the buttons.
        lstInformation.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstInformationValueChanged(evt);
            }
        });
        jScrollPane2.setViewportView(lstInformation);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        // Only the list grows in both directions, taking all extra space when the window is
        // resized.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMain.add(jScrollPane2, gridBagConstraints);

        jPanel6.setLayout(new GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAdd, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnAdd.setMaximumSize(null);
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridy 0 keeps add, edit, copy and remove on one row, next to each other.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEdit, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnRemove, gridBagConstraints);

        // An empty filler label with weightx 1 takes the spare width, pushing the open button to
        // the right end of the row.
        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel6.add(jLabel7, gridBagConstraints);

        btnShowDocument1.setFont(THEMIS.fontButton);
        btnShowDocument1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/controlled24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnShowDocument1, NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnShowDocument1.text")); // NOI18N
        btnShowDocument1.setToolTipText(NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnShowDocument1.toolTipText")); // NOI18N
        btnShowDocument1.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnShowDocument1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowDocument1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnShowDocument1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        panelMain.add(jPanel6, gridBagConstraints);

        // The main panel fills the whole window through BorderLayout.CENTER.
        add(panelMain, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A combo selection change raises both a deselect and a select item event, so the list is
     * refreshed twice per change.
     */
    private void fldDocTypeSortItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldDocTypeSortItemStateChanged
        updateLists();
        
    }//GEN-LAST:event_fldDocTypeSortItemStateChanged

    /**
     * Edits the first selected entry only, loading a fresh element by id instead of using the
     * summary's cached element.
     */
    private void btnEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        List<CmsElementSummary> eles = getSelection();
        if(eles.size()>0){
            CmsInfo e = (CmsInfo) project.loadElement(eles.get(0).getId(), project.getUser());
            edit(e);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Loads the first selected element, copies it and opens the copy in the editor; whether the
     * copy is stored depends on that dialog.
     */
    private void btnCopyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        List<CmsElementSummary> eles = getSelection();
        if(eles.size()>0){
            CmsInfo e = (CmsInfo) project.loadElement(eles.get(0).getId(), project.getUser());
            e = (CmsInfo) e.copy();
            
            edit(e);
        }
    }//GEN-LAST:event_btnCopyActionPerformed

    /**
     * Trashes every selected element after one confirmation. The dialog text is singular or plural
     * to match the number of selected entries.
     */
    private void btnRemoveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        if(ThemisLicense.isActionDeniedForViewer(app)){
            return;
        }
        
        // Needs an open project and a selection; the viewer check above has already returned if
        // the action is denied.
        if (project.isOpen() && !lstInformation.isSelectionEmpty()) {
            List<CmsElementSummary> elements = lstInformation.getSelectedValuesList();

            boolean remove = false;
            if (elements.size() == 1) {
                remove = Dialogs.getInstance().showConfirmDialog(
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteEntry.text"),
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteEntryShort.text"));
            }
            if (elements.size() > 1) {
                remove = Dialogs.getInstance().showConfirmDialog(
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteEntryPlural.text"),
                        ResourceBundle.getBundle("at/grid/themis/application/documents/Bundle").getString("DocumentsTopComponent.deleteEntryShortPlural.text"));
            }

            // Each element goes to the trash and gets a "document_delete" action log entry. The id
            // is then cleared and the list refreshed, so the trashed entries drop out.
            if (remove) {
                for (CmsElementSummary ele : elements) {
                    CmsElement.moveToTrash(project, ele.getId(), project.getUser());
                    project.createActionLog("document_delete", ele.getId(), "");
                }

                selectedInformationId = "";
                updateLists();
            }

            enableButtons();
            
            // Runs whether or not the user confirmed. When the list is not empty, the first entry
            // is selected and becomes the current element.
            if (!documentsModel.isEmpty()) {
                lstInformation.setSelectedIndex(0);
                CmsElementSummary element = (CmsElementSummary) lstInformation.getSelectedValue();
                information = (CmsInfo) element.getElement();
                selectedInformationId = information.getAttributeValue("meta_id");
            }
        }

    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * Creates a new, unsaved info element and hands it to the editor; the viewer check comes
     * first.
     */
    private void btnAddActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        if(ThemisLicense.isActionDeniedForViewer(app)){
            return;
        }
        CmsInfo e = (CmsInfo) project.createElement("info");
        
        edit(e);
    }//GEN-LAST:event_btnAddActionPerformed

    /**
     * A double click opens the clicked entry in the editor; the license is checked here and again
     * in edit.
     */
    private void lstInformationMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lstInformationMouseClicked
        if(evt.getClickCount()>1 && app.getLicense().hasLicense()){
            CmsElementSummary sel = (CmsElementSummary)lstInformation.getSelectedValue();
            

            if(sel != null) {
                CmsInfo e = (CmsInfo) project.loadElement(sel.getId(), project.getUser());
                edit(e);
            }
        }
    }//GEN-LAST:event_lstInformationMouseClicked

    private void lstInformationValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_lstInformationValueChanged
        // Intermediate events, for example while dragging a selection, are skipped, so the buttons
        // update once the selection settles.
        if(evt.getValueIsAdjusting()) return;
        enableButtons();
    }//GEN-LAST:event_lstInformationValueChanged

    /**
     * Opens the first uploaded file of the first selected element; an element without files does
     * nothing.
     */
    private void btnShowDocument1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnShowDocument1ActionPerformed
        List<CmsElementSummary> eles = getSelection();
        if(eles.size()>0){
            CmsInfo e = (CmsInfo) project.loadElement(eles.get(0).getId(), project.getUser());
            UploadItem item = e.getUploadAttribute("files").getFirstUploadItem();
            if(item != null) {
                THEMIS.showFile(item.getFile());
            }
        }
    }//GEN-LAST:event_btnShowDocument1ActionPerformed

    /**
     * After the settings dialog the combo is reloaded, so document types added or renamed there
     * appear in the filter.
     */
    private void locListSettingsMouseClicked(MouseEvent evt) {//GEN-FIRST:event_locListSettingsMouseClicked
        if (!project.isOpen()) {
            return;
        }
        
        ProjectSettingsPanel panel = new ProjectSettingsPanel();
        panel.showKeytables("documenttype");
        panel.showDialog();
        
        loadKeytable("documenttype", fldDocTypeSort);
    }//GEN-LAST:event_locListSettingsMouseClicked

    @Override
    public void componentOpened() {
        // Opening the window loads the keytable and the list, if a project is open.
        initialiseTopComponent();
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(Properties p) {
        // Stores only a version marker in the window's persisted properties.
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    /**
     * Replaces the combo model with the keytable's entries in the user's current language. Without
     * an open project the old model stays.
     */
    private void loadKeytable(String keytable, JComboBox combo) {
        if (project != null && project.isOpen()) {
            combo.setModel(CmsElementSwing.getComboBoxModel(project.getKeytable(keytable), project.getUser().getCurrentLanguage(), true, "-"));
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnCopy;
    private JButton btnEdit;
    private JButton btnRemove;
    private JButton btnShowDocument1;
    /**
     * Holds KeytableRecord items; index 0 stands for no document type filter in updateLists.
     */
    private JComboBox fldDocTypeSort;
    private JLabel jLabel1;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel4;
    private JPanel jPanel6;
    private JScrollPane jScrollPane2;
    private JLabel locListSettings;
    /**
     * Uses the JList default of multiple-interval selection, which is why delete handles several
     * entries and getSelection returns a list.
     */
    private JList lstInformation;
    private JPanel panelMain;
    // End of variables declaration//GEN-END:variables

}
