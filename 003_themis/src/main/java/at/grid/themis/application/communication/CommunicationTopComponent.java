/*
 * Shows the open project's company contacts in a dockable window, with details of the first
 * selected contact and buttons to add, edit, copy, remove and filter. populate runs a search for
 * every element of type "company", sorted by upper-cased title, refills the list model and
 * reselects the rows whose ids were selected before. updateSelection then refreshes the buttons,
 * the detail labels and the filter buttons. The window listens on the shared action provider:
 * project, settings and license events rebuild the list, and filter events re-read the filter.
 * While the company filter holds ids, every non-empty selection change rewrites it with the
 * selected ids and broadcasts FILTER_CHANGED marked as coming from this window.
 */
package at.grid.themis.application.communication;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.application.ContactPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.io.importer.CompanyImportTarget;
import at.grid.themis.application.io.importer.ImportWizard2;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.openide.windows.TopComponent;

/**
 * Registers the class as a NetBeans window with a fixed preferred id. PERSISTENCE_ALWAYS asks the
 * window system to keep its state even while it is closed, and the constructor also stops the user
 * from closing it.
 */
@TopComponent.Description(
        preferredID = "CommunicationTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class CommunicationTopComponent extends TopComponent implements ThemisActionListener {
    
    /**
     * These are read once at construction. filter alone is refreshed later, on FILTER_CHANGED.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * The project whose company elements are searched, edited, trashed and logged, and whose open
     * state decides whether populate fills the list at all.
     */
    ThemisProject project = app.getProject();
    /**
     * Shared application filter; its company id list is read to decide which filter button is
     * shown and is written by setAsFilter and removeSelectedContact.
     */
    ThemisFilter filter = app.getFilter();
    /**
     * Supplies the window title, the tooltip and the singular and plural delete confirmation
     * texts.
     */
    ResourceBundle bundle = java.util.ResourceBundle.getBundle("at/grid/themis/application/communication/Bundle"); 
    
    /**
     * Builds the Swing tree, sets title and tooltip from the bundle, and only then registers for
     * actions. onAction works on lstContact, which exists only after initComponents, so
     * registration must stay last.
     */
    public CommunicationTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising "+this.getClass().getName()+" ...");
        
        // Creates lstContact and every button and label; the lines below and all later methods use
        // them, so this must run first.
        initComponents();
        setName(bundle.getString("CTL_CommunicationTopComponent"));
        setToolTipText(bundle.getString("HINT_CommunicationTopComponent"));
        // Stops the user from closing this window through the window system.
        this.putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
 
        // configure component
        new DragScrollHandler(this.lstContact, true, true);
        // The list holds CmsElementSummary values, and SimpleTextRenderer decides how each row is
        // drawn.
        this.lstContact.setCellRenderer(new SimpleTextRenderer());
        // register with action provider
        ThemisActionProvider.getInstance().register(this);
        
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising "+this.getClass().getName()+" - Version "+ThemisProject.VERSION);
        
    }

    /**
     * Receives every action broadcast through ThemisActionProvider, because the constructor
     * registered this window.
     */
    @Override
    public void onAction(ThemisAction action) {
        // Actions this window sent itself are dropped. Without this check the FILTER_CHANGED sent
        // by setAsFilter or removeSelectedContact would come back here and clear the selection the
        // user just made.
        if (action.getSource() == this) return;

        // PROJECT_OPENED, PROJECT_CLOSED, SETTINGS_CHANGED and LICENSE_CHANGED rebuild the list.
        // FILTER_CHANGED re-reads the filter object from the application and drops the selection.
        // Any other code is ignored.
        switch (action.getAction()) {
            case ThemisAction.PROJECT_OPENED_ID:
            case ThemisAction.PROJECT_CLOSED_ID:
            case ThemisAction.SETTINGS_CHANGED_ID:
            case ThemisAction.LICENSE_CHANGED_ID:
                this.populate();
                break;
            // The selection is cleared before updateSelection runs. setAsFilter only writes when
            // rows are selected, so the empty selection keeps updateSelection from overwriting the
            // filter that another window just set.
            case ThemisAction.FILTER_CHANGED_ID:
                this.filter = app.getFilter();
                this.lstContact.getSelectionModel().clearSelection();
                this.updateSelection();
                break;
            default:
                break;
        }
        
    }

    /**
     * Fills the list, then disables the four edit buttons when the license level is exactly NONE.
     * This runs after populate, whose enableButtons call would otherwise set them by hasLicense
     * alone.
     */
    private void initialiseTopComponent() {
        
        this.populate();
        
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            this.btnAdd.setEnabled(false);
            this.btnRemove.setEnabled(false);
            this.btnCopy.setEnabled(false);
            this.btnEdit.setEnabled(false);
        }
        
    }

    /**
     * Builds a popup with two entries, import contacts and remove duplicates. Each entry runs its
     * job and then calls populate, so the list shows the new or remaining companies.
     */
    private void showActionMenu (){
        JPopupMenu menu = new JPopupMenu("Optionen");

        JMenuItem item = THEMIS.createMenuItem("Kontakte importieren", Color.WHITE, false, null);
        item.addActionListener((e)->{
            this.importContacts();
            this.populate();
        });
        menu.add(item);
        
        item = THEMIS.createMenuItem("Duplikate entfernen", Color.WHITE, false, null);
        item.addActionListener((e)->{
            this.removeDuplicate();
            this.populate();
        });
        menu.add(item);
        
        // The popup opens to the right of the options button: x equals the button width and y is
        // zero, which aligns it with the button's top edge.
        int c = menu.getComponentCount();
        if (c > 0)  menu.show(btnShowActionMenu, btnShowActionMenu.getWidth(), 0);         
    }

    /**
     * Wraps ThemisUtil.removeDuplicateContacts in a task with a progress dialog titled
     * "Aktualisierung". The handler receives one status message before the search starts and is
     * passed on, so the utility can report further progress.
     */
    private void removeDuplicate() {
        ThemisTaskWithDialog.createTask("Aktualisierung", (ProgressHandler ph) -> {
            ph.progress("Duplikate werden gesucht");
            ThemisUtil.removeDuplicateContacts(ph);
        });
    
    }

    /**
     * Opens the import wizard with a company import target. Any exception from showDialog is
     * caught and reported through the application's error dialog, so a failed import never reaches
     * the caller's populate call as an exception.
     */
    private void importContacts() {
       ImportWizard2 panel = new ImportWizard2(new CompanyImportTarget());    
        try {
            panel.showDialog();
        } catch (Exception ex) {
            ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");            
        }
    }
    
    /**
     * The cast holds because initComponents installs a DefaultListModel. Setting any other model
     * type on lstContact would make this throw ClassCastException everywhere the model is used.
     */
    public DefaultListModel<CmsElementSummary> getModel() {
        return (DefaultListModel<CmsElementSummary>) this.lstContact.getModel();
    }

    /**
     * Never returns null. With nothing selected it returns an empty list; otherwise it returns the
     * selected summaries in increasing row order, so get(0) is the topmost selected row.
     */
    public List<CmsElementSummary> getSelection() {
        List<CmsElementSummary> eles = this.lstContact.getSelectedValuesList();
        return (eles==null)?new ArrayList<>():eles;
    }
    
    /**
     * Scans the rows in order and selects only the first one whose summary id equals id, replacing
     * any earlier selection. If no row has that id, the selection stays unchanged.
     */
    public void setSelection (long id) {
        
        for (int i=0; i < this.getModel().getSize(); i++) {
            if (this.getModel().elementAt(i).getId() == id) {
                this.lstContact.setSelectedIndex(i);
                break;
            }
        }
        
    }

    /**
     * Adds the first row whose id matches to the current selection instead of replacing it.
     * Example: rows 1 and 4 selected and the id found at row 2 gives setSelectedIndices([1, 4,
     * 2]). An unknown id leaves the selection unchanged.
     */
    public void addSelection (long id) {

        int[] sel = this.lstContact.getSelectedIndices();

        // -1 means no row matched; the check below then skips the update.
        int newIdx = -1;
        for (int i=0; i < this.getModel().getSize(); i++) {
            if (this.getModel().elementAt(i).getId() == id) {
                newIdx = i;
                break;
            }
        }
        
        if (newIdx >= 0) {
            // Copies the current indices and appends the new one at the end.
            int[] newSel = new int[sel.length+1];
            for (int i=0; i< sel.length; i++) newSel[i] = sel[i];
            newSel[newSel.length-1] = newIdx;
            this.lstContact.setSelectedIndices(newSel);
        }
        
    }    

    /**
     * Add needs only a license. Copy, edit and remove need a license and at least one selected
     * row. The two filter buttons need a selection but no license.
     */
    private void enableButtons() {
        
        boolean hasLicense = app.getLicense().hasLicense();
        boolean isSel      = !this.getSelection().isEmpty();

        btnAdd.setEnabled(hasLicense);
        btnCopy.setEnabled(isSel && hasLicense);
        btnEdit.setEnabled(isSel && hasLicense);
        btnRemove.setEnabled(isSel && hasLicense);
        
        btnSetFilter.setEnabled(isSel);
        btnUnsetFilter.setEnabled(isSel);
        
    }

    /**
     * Rebuilds the list from a fresh search while keeping the user's selection by id rather than
     * by row, because rows shift when contacts are added, renamed or deleted.
     */
    public void populate () {
        
        // The selected ids must be read before the model is cleared, because clearing the model
        // also drops the selection.
        List<CmsElementSummary> sel = this.getSelection();
        
        ArrayList<Long> selIds = new ArrayList<>();
        for (CmsElementSummary ele : sel) selIds.add(ele.getId());
        // Sized to the number of previously selected ids; Arrays.copyOf later trims it to the
        // number of rows actually found.
        int[] selIdx = new int[selIds.size()];
        
        this.getModel().clear();
        
        // The visibility set here is replaced by updateFilterOptions, which updateSelection calls
        // at the end of this method.
        boolean companyFilterEmpty = filter.getCompanyId().isEmpty();
        this.btnSetFilter.setVisible(!companyFilterEmpty);
        this.btnUnsetFilter.setVisible(companyFilterEmpty);
        
        // With no open project the list stays empty, but updateSelection below still runs to reset
        // the labels and buttons.
        if (project.isOpen()) {
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            s.setElementtypes("company");
            s.addSelectMeta();
            // Sorting by the upper-cased title makes the order ignore case, so "alpha" comes
            // before "Beta".
            s.setSort("upper(el.title)");
             
            SearchResult result = s.search();
            ArrayList<CmsElementSummary> elements = result.getResultAsElementSummary();
            List<DataRecord> recs = result.getResult();            
            
            int idx =0;
            // The loop counts the raw records but reads summaries at the same position, so both
            // result lists must have the same length and order.
            for (int i=0; i < recs.size(); i ++) {
                this.getModel().addElement(elements.get(i));
                // Example: ids 17 and 42 were selected, and the new result has 42 at row 1 while
                // 17 is gone. selIdx becomes [1, 0] with idx 1, and copyOf restores row 1 only.
                if (selIds.contains(elements.get(i).getId())) selIdx[idx++] = i;
            }
            
            // only restore the previously selected elements that are still present
            this.lstContact.setSelectedIndices(Arrays.copyOf(selIdx, idx));
        }
        this.updateSelection();
    }

    /**
     * Central refresh after any change to the list or its selection: buttons first, then the
     * company filter, then the detail labels for the first selected row, then the filter button
     * visibility.
     */
    private void updateSelection() {
        
        List<CmsElementSummary> eles = this.getSelection();
        this.enableButtons();
        
        // While a company filter is active, the selection drives it: selecting rows 5 and 9
        // rewrites the filter to exactly those ids. An empty selection leaves the filter as it is.
        if (!filter.getCompanyId().isEmpty()) this.setAsFilter();
        
        CmsElement e = null;
        // getElement can give null, which is handled as if nothing were selected.
        if (!eles.isEmpty()) e = eles.get(0).getElement();

        if (!eles.isEmpty() && e!= null) {
            this.lblName.setText(e.getTitle());
            // The detail labels read the element's "tel" and "email" attributes.
            this.lblTel.setText(e.getAttributeValue("tel"));
            this.lblEmail.setText(e.getAttributeValue("email"));
        } else {
            this.lblName.setText("<keine Auswahl>");
            this.lblTel.setText("");
            this.lblEmail.setText("");
        }

        this.updateFilterOptions();

    }
    
    /**
     * Keeps exactly one of the two filter buttons visible: "set filter" while the company filter
     * is empty, "unset filter" while it holds ids.
     */
    private void updateFilterOptions() {

        if (filter.getCompanyId().isEmpty()) {
            this.btnSetFilter.setVisible(true);
            this.btnUnsetFilter.setVisible(false);            
        } else {
            this.btnSetFilter.setVisible(false);
            this.btnUnsetFilter.setVisible(true);
        }
        
    }

    /**
     * Deletes every selected contact after one confirmation, taking each deleted id out of the
     * company filter and notifying other windows.
     */
    private void removeSelectedContact() {

        // Returns with nothing selected, so the size checks below only ever see one or more rows.
        if (this.lstContact.getSelectedIndex() < 0) return;
        
        boolean remove = false;
        
        List<CmsElementSummary> eles = this.getSelection();
        // One row gets the singular confirmation texts and several rows get the plural ones. If
        // the user declines, nothing is changed.
        if (eles.size() == 1) {
            remove = app.getDialog().showConfirmDialog(
                bundle.getString("CommunicationTopComponent.deleteContact.text"), 
                bundle.getString("CommunicationTopComponent.deleteContact.title"));
        } else if (eles.size()>1) {
            remove = app.getDialog().showConfirmDialog(
                bundle.getString("CommunicationTopComponent.deleteContactPlural.text"), 
                bundle.getString("CommunicationTopComponent.deleteContactPlural.title"));
        }
        
        if (!remove) return;

        boolean filterChanged = false;
        boolean companyRemoved = false;
        
        // Filter triggering stays off for the whole loop and the repopulate, and is switched back
        // on at the end. At most one FILTER_CHANGED is sent, and only if some deleted id was in
        // the filter.
        filter.setTriggerEnabled(false);
        for (CmsElementSummary e : eles) {
            if (filter.getCompanyId().getList().contains(e.getId())) {
                filter.getCompanyId().removeItem(e.getId(), this);
                filterChanged = true;
            }
            // Each contact is moved to the trash for the current user, and a "contact_delete"
            // entry with its id is written to the project's action log.
            CmsElement.moveToTrash(project, e.getId(), project.getUser());
            project.createActionLog("contact_delete", e.getId(), "");
            companyRemoved = true;
        }
        // Marked with this window as source, so onAction here ignores it and only other windows
        // react.
        if (filterChanged) ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact removed"));
        if (companyRemoved) ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_DELETED);
        // The deleted ids are no longer in the search, so populate restores none of them and the
        // selection ends up empty. With an empty selection, updateSelection leaves the filter
        // untouched.
        this.populate();

        filter.setTriggerEnabled(true, this, false);
        
    }

    /**
     * Replaces the company filter ids with the ids of all selected rows and broadcasts
     * FILTER_CHANGED. Without an open project it returns at once, even before the button update.
     * With an empty selection the filter is not touched.
     */
    private void setAsFilter() {
        
        if (!project.isOpen()) return;
        
        List<CmsElementSummary> eles = this.lstContact.getSelectedValuesList();
        if (eles != null && !eles.isEmpty()) {

            filter.setTriggerEnabled(false);
            
            // The filter is cleared and rebuilt rather than merged, so ids that are no longer
            // selected leave it. Example: filter {3} with rows 5 and 9 selected becomes {5, 9}.
            filter.getCompanyId().clear(this);
            for (CmsElementSummary ele : eles) {
                filter.getCompanyId().addItem(ele.getId(), this);
            }
            
            filter.setTriggerEnabled(true, this, false);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact set as filter")); 
        }
        
        this.updateFilterOptions();
        
    }

    /**
     * open the editor for the given contact element and refresh the 
     * list if it was saved
     * 
     * @param c 
     */
    private void editContact(CmsCompany c) {

        if (c != null) {
            final ContactPanel p = new ContactPanel(c);
            // populate restores only the ids that were selected before, so a newly created contact
            // or copy is not selected after saving.
            if (p.isSaved()) this.populate(); 
        }
        
     }
    
    /**
     * Layout built with the GUI builder. A panel fills the centre of the window and holds a
     * heading, the scrolling contact list, which takes all spare height, a detail block with name,
     * email and phone labels, and a row of buttons.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        lstContact = new javax.swing.JList<at.grid.cms.element.CmsElementSummary>();
        jPanel1 = new javax.swing.JPanel();
        lblName = new javax.swing.JLabel();
        lbl1 = new javax.swing.JLabel();
        lblEmail = new javax.swing.JLabel();
        lbl2 = new javax.swing.JLabel();
        lblTel = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnCopy = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        btnSetFilter = new javax.swing.JButton();
        btnUnsetFilter = new javax.swing.JButton();
        btnShowActionMenu = new javax.swing.JButton();

        setMaximumSize(new java.awt.Dimension(600, 32767));
        setMinimumSize(new java.awt.Dimension(10, 0));
        setPreferredSize(new java.awt.Dimension(300, 598));
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());

        jPanel2.setMinimumSize(new java.awt.Dimension(0, 600));
        jPanel2.setPreferredSize(new java.awt.Dimension(0, 600));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jLabel1, gridBagConstraints);

        jScrollPane3.setMinimumSize(new java.awt.Dimension(10, 20));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(100, 100));

        lstContact.setFont(THEMIS.fontList);
        // getModel casts to DefaultListModel, so the model installed here must stay of that type.
        lstContact.setModel(new DefaultListModel<CmsElementSummary>());
        lstContact.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstContactMouseClicked(evt);
            }
        });
        // Each selection change reaches updateSelection through lstContactValueChanged.
        lstContact.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstContactValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(lstContact);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel2.add(jScrollPane3, gridBagConstraints);
        jScrollPane3.getAccessibleContext().setAccessibleParent(this);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        lblName.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblName, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lblName.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblName, gridBagConstraints);

        lbl1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lbl1, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lbl1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(lbl1, gridBagConstraints);

        lblEmail.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblEmail, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lblEmail.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(lblEmail, gridBagConstraints);

        lbl2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lbl2, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lbl2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(lbl2, gridBagConstraints);

        lblTel.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblTel, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lblTel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(lblTel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jPanel2.add(jPanel1, gridBagConstraints);

        jPanel4.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Null sizes let the layout take the size from the icon, text and padding.
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnRemove, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The empty label takes all spare width, so the edit buttons sit to its left and the
        // filter and menu buttons are pushed to the right edge.
        jPanel4.add(jLabel7, gridBagConstraints);

        btnSetFilter.setFont(THEMIS.fontButton);
        btnSetFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/filter24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSetFilter, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSetFilter.text")); // NOI18N
        btnSetFilter.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSetFilter.toolTipText")); // NOI18N
        btnSetFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSetFilter.setMaximumSize(null);
        btnSetFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnSetFilter, gridBagConstraints);

        btnUnsetFilter.setFont(THEMIS.fontButton);
        btnUnsetFilter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/filterOff24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUnsetFilter, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnUnsetFilter.text")); // NOI18N
        btnUnsetFilter.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnUnsetFilter.toolTipText")); // NOI18N
        btnUnsetFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUnsetFilter.setMaximumSize(null);
        btnUnsetFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUnsetFilterActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnUnsetFilter, gridBagConstraints);

        btnShowActionMenu.setFont(THEMIS.fontButton);
        btnShowActionMenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnShowActionMenu, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnShowActionMenu.text")); // NOI18N
        btnShowActionMenu.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnShowActionMenu.toolTipText")); // NOI18N
        btnShowActionMenu.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnShowActionMenu.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnShowActionMenu.setMaximumSize(new java.awt.Dimension(400, 30));
        btnShowActionMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnShowActionMenuActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnShowActionMenu, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jPanel4, gridBagConstraints);

        add(jPanel2, java.awt.BorderLayout.CENTER);
    }// </editor-fold>                        

    /**
     * Viewers are stopped before the confirmation dialog even opens.
     */
    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {                                          
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        this.removeSelectedContact();
    }                                         

    private void lstContactValueChanged(javax.swing.event.ListSelectionEvent evt) {                                        
        // Events that are still adjusting, for example during a drag selection, are skipped, so
        // only the final selection triggers a refresh.
        if (!evt.getValueIsAdjusting()) 
            this.updateSelection();
    }                                       

    private void formComponentShown(java.awt.event.ComponentEvent evt) {                                    
        
    }                                   

    /**
     * Creates a new company element and opens it in the editor. The cast assumes createElement
     * returns a CmsCompany for the type "company".
     */
    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {                                       
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        CmsCompany c = (CmsCompany) project.createElement("company");
        this.editContact(c);
            
    }                                      

    /**
     * Loads the full element of the topmost selected row and opens it in the editor; with nothing
     * selected it does nothing.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {                                        
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        List<CmsElementSummary> eles = this.getSelection();
        if (eles.size()>0) {
            CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
            this.editContact(e);
        }
    }                                       

    /**
     * Loads the topmost selected company, copies it with the "tasks,event" argument and opens the
     * copy in the editor, so the list only changes if the copy is saved.
     */
    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {                                        
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        List<CmsElementSummary> eles = this.getSelection();
        if (eles.size()>0) {
            CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
            e = (CmsCompany) e.copy("tasks,event");
            this.editContact(e);
        }
    }                                       

    private void btnSetFilterActionPerformed(java.awt.event.ActionEvent evt) {                                             
        this.setAsFilter();
    }                                            

    /**
     * Clears the company filter ids through the filter object and switches the visible button back
     * to "set filter". The selection itself is kept.
     */
    private void btnUnsetFilterActionPerformed(java.awt.event.ActionEvent evt) {                                               
        filter.getCompanyId().clear(this);
        this.updateFilterOptions();
    }                                              

    private void lstContactMouseClicked(MouseEvent evt) {                                        
        // Only a double or further click opens the editor, and only with a license. A single click
        // just changes the selection.
        if (evt.getClickCount() > 1 && app.getLicense().hasLicense()) {    
            List<CmsElementSummary> eles = this.getSelection();
            if (eles.size()>0) {
                CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
                this.editContact(e);
            }
        }
    }                                       

    private void btnShowActionMenuActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        this.showActionMenu();
    }
    
    /**
     * Each time the window opens, the list is rebuilt from the current project.
     */
    @Override
    public void componentOpened() {
        this.populate();
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Stores a fixed version key in the window's persisted properties.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    
    // <editor-fold defaultstate="collapsed" desc="variables">                                                
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnSetFilter;
    private javax.swing.JButton btnShowActionMenu;
    private javax.swing.JButton btnUnsetFilter;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel lbl1;
    private javax.swing.JLabel lbl2;
    private javax.swing.JLabel lblEmail;
    private javax.swing.JLabel lblName;
    private javax.swing.JLabel lblTel;
    /**
     * Holds one CmsElementSummary per company in the search order. Its DefaultListModel is shared
     * through getModel, and its selection drives the detail labels and the company filter.
     */
    private javax.swing.JList<at.grid.cms.element.CmsElementSummary> lstContact;
    // End of variables declaration                   
    // </editor-fold>

}
