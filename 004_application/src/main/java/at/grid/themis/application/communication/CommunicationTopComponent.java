/*
 * Shows the open project's companies in a list inside a NetBeans window, displays the name, phone
 * and email of the first selected company, and lets licensed users add, edit, copy or trash
 * companies. The selection can also be made the application-wide company filter. populate()
 * queries the CMS for company elements sorted by title and refills the list model, keeping earlier
 * selections by id. It then hands over to updateSelection(), which refreshes the buttons, the
 * filter and the detail labels. The filter object is shared through ThemisApplication, and changes
 * are announced via ThemisActionProvider, to which this window also listens so it can reload.
 * Filter edits are wrapped in setTriggerEnabled(false) and setTriggerEnabled(true, this, false),
 * so each batch raises one explicit FILTER_CHANGED.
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
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;

import org.openide.windows.TopComponent;

@TopComponent.Description(
        preferredID = "CommunicationTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class CommunicationTopComponent extends TopComponent implements ThemisActionListener {
    /**
     * These are read once when the object is created; every later method works with these
     * references instead of asking ThemisApplication again.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisFilter filter = app.getFilter();
    /**
     * Supplies the window title, tooltip and the delete-confirmation texts; the component texts in
     * initComponents are read separately through NbBundle.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/communication/Bundle");

    /**
     * initComponents must run first because it creates lstContact and the buttons that the
     * following lines configure. Registering with ThemisActionProvider comes last, so onAction can
     * only be reached once the UI is fully built.
     */
    public CommunicationTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + getClass().getName() + " ...");
        initComponents();
        setName(bundle.getString("CTL_CommunicationTopComponent"));
        setToolTipText(bundle.getString("HINT_CommunicationTopComponent"));
        // don't allow user to close permanently
        putClientProperty("netbeans.winsys.tc.closing_disabled", Boolean.TRUE);

        // Created only for its effect on lstContact; the reference is not stored.
        new DragScrollHandler(lstContact, true, true);
        lstContact.setCellRenderer(new SimpleTextRenderer());
        // From here on onAction receives every action passed to ThemisActionProvider.
        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Ignores actions whose source is this window, so events it raised itself
     * (FILTER_CHANGED.from(this, ...)) do not loop back into a reload. It then dispatches on the
     * numeric action code.
     */
    @Override
    public void onAction(ThemisAction action) {
        if (action.getSource() == this) return;
        switch (action.getAction()) {
            // Codes 1100, 1101, 1102 and 1300 cause a full re-query through populate(), which
            // keeps the selection by id.
            case 1100:
            case 1101:
            case 1102:
            case 1300:
                // reload the company list
                populate();
                break;
            // Code 1110 only refreshes the buttons, filter and labels for the current selection,
            // without a new search.
            case 1110:
                updateSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the list, then disables all four editing buttons when the license level is exactly
     * NONE; the filter buttons are left alone.
     */
    private void initialiseTopComponent() {
        populate();
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            btnAdd.setEnabled(false);
            btnRemove.setEnabled(false);
            btnCopy.setEnabled(false);
            btnEdit.setEnabled(false);
        }
    }

    /**
     * The unchecked cast holds because initComponents installs a DefaultListModel; installing
     * another model type would make this throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public DefaultListModel<CmsElementSummary> getModel() {
        return (DefaultListModel<CmsElementSummary>) lstContact.getModel();
    }

    /**
     * Returns an empty list instead of null, so callers can use isEmpty() and size() without a
     * null check.
     */
    public List<CmsElementSummary> getSelection() {
        List<CmsElementSummary> eles = lstContact.getSelectedValuesList();
        return eles == null ? new ArrayList<>() : eles;
    }

    /**
     * Scans the model in order and selects only the first entry whose id matches, replacing any
     * existing selection. If no entry has that id, the selection stays unchanged.
     */
    public void setSelection(long id) {
        for (int ii = 0; ii < getModel().getSize(); ii++) {
            if (getModel().elementAt(ii).getId() == id) {
                lstContact.setSelectedIndex(ii);
                break;
            }
        }
    }

    /**
     * Extends the current selection by the first entry with the given id. For example, with
     * indices {0, 3} selected and the id found at index 5, the new selection is {0, 3, 5}. If the
     * id is not in the model, nothing changes.
     */
    public void addSelection(long id) {
        int[] sel = lstContact.getSelectedIndices();
        int newIdx = -1;
        for (int ii = 0; ii < getModel().getSize(); ii++) {
            if (getModel().elementAt(ii).getId() == id) {
                newIdx = ii;
                break;
            }
        }
        if (newIdx >= 0) {
            int[] newSel = new int[sel.length + 1];
            for (int ii = 0; ii < sel.length; ii++) {
                newSel[ii] = sel[ii];
            }
            newSel[newSel.length - 1] = newIdx;
            lstContact.setSelectedIndices(newSel);
        }
    }

    /**
     * Add needs only a license; copy, edit and remove need a license and at least one selected
     * entry; the two filter buttons need only a selection.
     */
    private void enableButtons() {
        boolean hasLicense = app.getLicense().hasLicense();
        boolean isSel = !getSelection().isEmpty();
        btnAdd.setEnabled(hasLicense);
        btnCopy.setEnabled(isSel && hasLicense);
        btnEdit.setEnabled(isSel && hasLicense);
        btnRemove.setEnabled(isSel && hasLicense);
        btnSetFilter.setEnabled(isSel);
        btnUnsetFilter.setEnabled(isSel);
    }

    /**
     * Rebuilds the list from the CMS while keeping the selection by id rather than by index. For
     * example, with ids 7 and 9 selected and a new result ordered [9, 4, 7], selIdx becomes {0, 2}
     * and idx is 2, so indices 0 and 2 are reselected. If company 9 had been deleted, only index 1
     * (now id 7) would be reselected.
     */
    public void populate() {
        // save current selection
        List<CmsElementSummary> sel = getSelection();
        ArrayList<Long> selIds = new ArrayList<>();
        for (CmsElementSummary ele : sel) selIds.add(ele.getId());
        // Sized to the old selection count, which is an upper bound, because only ids that are
        // still found get written.
        int[] selIdx = new int[selIds.size()];

        getModel().clear();
        // The visibility set here is overwritten by updateFilterOptions, which runs through
        // updateSelection at the end of this method.
        boolean companyFilterEmpty = filter.getCompanyId().isEmpty();
        btnSetFilter.setVisible(!companyFilterEmpty);
        btnUnsetFilter.setVisible(companyFilterEmpty);
        // With no open project the list stays empty, but updateSelection still runs, so the labels
        // show the placeholder and the selection-dependent buttons are disabled.
        if (project.isOpen()) {
            // read list of elements from cms
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            // Restricts the search to elements of type company and sorts by the uppercased title,
            // so the order ignores letter case.
            s.setElementtypes("company");
            s.addSelectMeta();
            s.setSort("upper(el.title)");
            SearchResult result = s.search();
            ArrayList<CmsElementSummary> elements = result.getResultAsElementSummary();
            List<DataRecord> recs = result.getResult();
            int idx = 0;
            // The index ii is used for both the record list and the summary list, so entry ii of
            // the model is summary ii of the result.
            for (int ii = 0; ii < recs.size(); ii++) {
                getModel().addElement(elements.get(ii));
                if (selIds.contains(elements.get(ii).getId())) {
                    selIdx[idx++] = ii;
                }
            }
            // restore only the entries that are still present
            lstContact.setSelectedIndices(Arrays.copyOf(selIdx, idx));
        }
        // Refreshes the buttons and labels for the restored selection. If a company filter is
        // active, it also rewrites the filter to match that selection.
        updateSelection();
    }

    // handle changes in company selection:
    // - update button activity
    // - update filter setting if necessary
    // - update presentation of selected company
    private void updateSelection() {
        List<CmsElementSummary> eles = getSelection();

        enableButtons();

        // if filter is maintained, then enforce that the currently active filter entry
        // is the same as the currently selected company
        if (!filter.getCompanyId().isEmpty()) {
            // Only runs while a company filter exists; setAsFilter leaves the filter untouched
            // when nothing is selected.
            setAsFilter();
        }

        // present (only first) selection
        CmsElement e = null;
        // The placeholder appears both when nothing is selected and when the first summary gives
        // no element.
        if (!eles.isEmpty()) e = eles.get(0).getElement();
        if (eles.isEmpty() || e == null) {
            lblName.setText("<keine Auswahl>");
            lblTel.setText("");
            lblEmail.setText("");
        } else {
            // present details of selected company
            lblName.setText(e.getTitle());
            // Only the first selected company is shown, even with several selected.
            lblTel.setText(e.getAttributeValue("tel"));
            lblEmail.setText(e.getAttributeValue("email"));
        }
        // Runs last, so it has the final say on which filter button is visible.
        updateFilterOptions();
    }

    // update display of options to set/unset filter for current selection
    private void updateFilterOptions() {
        // The two filter buttons are mutually exclusive: set is shown only while no company filter
        // is active, and unset only while one is.
        if (filter.getCompanyId().isEmpty()) {
            btnSetFilter.setVisible(true);
            btnUnsetFilter.setVisible(false);
        } else {
            btnSetFilter.setVisible(false);
            btnUnsetFilter.setVisible(true);
        }
    }

    // remove current selection
    private void removeSelectedContact() {
        // Does nothing without a selection, so no dialog is shown.
        if (lstContact.getSelectedIndex() < 0) return;

        boolean remove = false;
        List<CmsElementSummary> eles = getSelection();
        // The confirmation text depends on whether one or several companies are selected;
        // declining leaves remove false and exits below without changes.
        if (eles.size() == 1) {
            remove = app.getDialog().showConfirmDialog(bundle.getString("CommunicationTopComponent.deleteContact.text"), bundle.getString("CommunicationTopComponent.deleteContact.title"));
        } else if (eles.size() > 1) {
            remove = app.getDialog().showConfirmDialog(bundle.getString("CommunicationTopComponent.deleteContactPlural.text"), bundle.getString("CommunicationTopComponent.deleteContactPlural.title"));
        }
        if (!remove) return;

        // remove deleted companies from the filter; listeners are notified via FILTER_CHANGED
        boolean filterChanged = false;
        boolean companyRemoved = false; // flag if company deleted
        // temporarily disable passing of filter events
        filter.setTriggerEnabled(false);
        // For each selected company: drop it from the filter if present, move it to the trash, and
        // log a contact_delete action with its id.
        for (CmsElementSummary e : eles) {
            if (filter.getCompanyId().getList().contains(e.getId())) {
                filter.getCompanyId().removeItem(e.getId(), this);
                filterChanged = true;
            }
            // remove elements from project
            CmsElement.moveToTrash(project, e.getId(), project.getUser());
            project.createActionLog("contact_delete", e.getId(), "");
            companyRemoved = true;
        }
        // trigger any necessary ThemisActionProvider actions
        if (filterChanged) ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact removed"));
        // COMPANY_DELETED is invoked once for the whole batch, not once per company.
        if (companyRemoved) ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_DELETED);
        // Reloads while filter triggers are still disabled. The trashed companies are gone from
        // the result, so they cannot be reselected.
        populate();
        // re-activate passing of filter events
        filter.setTriggerEnabled(true, this, false);
    }

    // set current selection as company filter
    private void setAsFilter() {
        // With a closed project this returns before touching the filter or the button visibility.
        if (!project.isOpen()) return;

        List<CmsElementSummary> eles = lstContact.getSelectedValuesList();
        if (eles != null && !eles.isEmpty()) {
            // set temporarily inactive to avoid multiple triggering
            filter.setTriggerEnabled(false);
            // Clearing first and then adding makes the filter exactly equal to the selection. For
            // example, with ids 4 and 7 selected, the filter becomes {4, 7} whatever it held
            // before.
            filter.getCompanyId().clear(this);
            for (CmsElementSummary ele : eles) {
                filter.getCompanyId().addItem(ele.getId(), this);
            }
            // Re-enables triggers with this window as the source before the single explicit
            // FILTER_CHANGED below.
            filter.setTriggerEnabled(true, this, false);

            // Raised with this as the source, so this window's own onAction ignores it while other
            // listeners react.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact set as filter"));
        }

        // The set and unset buttons swap, because the filter is now non-empty after a non-empty
        // selection.
        updateFilterOptions();
    }

    // open ContactPanel for editing company 'c'
    private void editContact(CmsCompany c) {
        // A null company is ignored. ContactPanel is built for c, and the list is reloaded only
        // when p.isSaved() reports true, so a cancelled edit leaves the list as it was.
        if (c != null) {
            ContactPanel p = new ContactPanel(c);
            if (p.isSaved()) {
                populate();
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        lstContact = new javax.swing.JList<>();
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

        // The window may shrink to 10 pixels wide but never grow wider than 600; the height is
        // effectively unbounded.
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
        // This raw DefaultListModel is the object getModel() casts and populate() clears and
        // refills.
        lstContact.setModel(new DefaultListModel());
        // Double clicks open the editor; see lstContactMouseClicked.
        lstContact.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstContactMouseClicked(evt);
            }
        });
        // Every selection change goes through lstContactValueChanged, which filters out
        // intermediate adjusting events.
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
        // The list scroll pane takes all spare space (weightx and weighty 1, fill BOTH), so the
        // detail block and button row keep their natural heights.
        jScrollPane3.getAccessibleContext().setAccessibleParent(this);

        jPanel1.setLayout(new java.awt.GridBagLayout());

        // Bold label that shows the selected company's title, or the placeholder.
        lblName.setFont(THEMIS.fontLabelBold);
        org.openide.awt.Mnemonics.setLocalizedText(lblName, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.lblName.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(lblName, gridBagConstraints);

        // RELATIVE puts this caption just before the last cell of its row, so lblEmail, which ends
        // the row with REMAINDER, sits to its right.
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

        // Same pattern as lbl1: this caption and lblTel form the next row.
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
        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // The add button's sizes are left to its icon and text, while the other buttons get a
        // fixed 30 by 30 preferred size; each also gets 10 pixels of internal padding.
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Each button uses gridy 0 with no gridx, so all of them line up in one row in the order
        // they are added.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel4.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(new java.awt.Dimension(30, 30));
        btnEdit.setPreferredSize(new java.awt.Dimension(30, 30));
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
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.setMinimumSize(new java.awt.Dimension(30, 30));
        btnCopy.setPreferredSize(new java.awt.Dimension(30, 30));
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
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(new java.awt.Dimension(30, 30));
        btnRemove.setPreferredSize(new java.awt.Dimension(30, 30));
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

        // With weightx 1 and fill BOTH, this empty-text label takes the spare width, pushing the
        // filter buttons to the right edge.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel4.add(jLabel7, gridBagConstraints);

        btnSetFilter.setFont(THEMIS.fontButton);
        btnSetFilter.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/filter24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnSetFilter, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSetFilter.text")); // NOI18N
        btnSetFilter.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSetFilter.toolTipText")); // NOI18N
        btnSetFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSetFilter.setMaximumSize(null);
        btnSetFilter.setMinimumSize(new java.awt.Dimension(30, 30));
        btnSetFilter.setPreferredSize(new java.awt.Dimension(30, 30));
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
        btnUnsetFilter.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/filterOff24.gif")));
        org.openide.awt.Mnemonics.setLocalizedText(btnUnsetFilter, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnUnsetFilter.text")); // NOI18N
        btnUnsetFilter.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnUnsetFilter.toolTipText")); // NOI18N
        btnUnsetFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnUnsetFilter.setMaximumSize(null);
        btnUnsetFilter.setMinimumSize(new java.awt.Dimension(30, 30));
        btnUnsetFilter.setPreferredSize(new java.awt.Dimension(30, 30));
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

        // The button row spans the full width below the detail block.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(jPanel4, gridBagConstraints);

        add(jPanel2, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Viewers are stopped before any confirmation dialog appears.
     */
    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // deny action for viewers
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;

        removeSelectedContact();
    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * Ignores events while the selection is still being dragged, so updateSelection, which may
     * rewrite the filter, runs once per finished change.
     */
    private void lstContactValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstContactValueChanged
        if (!evt.getValueIsAdjusting()) {
            updateSelection();
        }
    }//GEN-LAST:event_lstContactValueChanged

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
    }//GEN-LAST:event_formComponentShown

    /**
     * Creates a new unsaved company element and opens it for editing; the list only changes if the
     * panel reports it saved.
     */
    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        // deny action for viewers
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;

        CmsCompany c = (CmsCompany) project.createElement("company");
        editContact(c);
    }//GEN-LAST:event_btnAddActionPerformed

    /**
     * Edits only the first selected company, loaded fresh from the project by its id rather than
     * taken from the list summary.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        // deny action for viewers
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;

        List<CmsElementSummary> eles = getSelection();
        if (eles.size() > 0) {
            CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
            editContact(e);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Loads the first selected company and edits a copy of it. If the user does not save, the list
     * is not reloaded.
     */
    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        // deny action for viewers
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;

        List<CmsElementSummary> eles = getSelection();
        if (eles.size() > 0) {
            CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
            e = (CmsCompany) e.copy();
            editContact(e);
        }
    }//GEN-LAST:event_btnCopyActionPerformed

    /**
     * Uses the same path that updateSelection takes while a filter is active.
     */
    private void btnSetFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSetFilterActionPerformed
        setAsFilter();
    }//GEN-LAST:event_btnSetFilterActionPerformed

    /**
     * Clears the company filter with this window as the source, then shows the set button again.
     */
    private void btnUnsetFilterActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUnsetFilterActionPerformed
        filter.getCompanyId().clear(this);
        updateFilterOptions();
    }//GEN-LAST:event_btnUnsetFilterActionPerformed

    /**
     * Any click count above one opens the first selected company for editing, but only with a
     * license.
     */
    private void lstContactMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstContactMouseClicked
        if (evt.getClickCount()>1 && app.getLicense().hasLicense()) {
            // edit selected item
            List<CmsElementSummary> eles = getSelection();
            if (eles.size() > 0) {
                CmsCompany e = (CmsCompany) project.loadElement(eles.get(0).getId(), project.getUser());
                editContact(e);
            }
        }
    }//GEN-LAST:event_lstContactMouseClicked


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnRemove;
    /**
     * Only one of the two filter buttons is visible at a time; see updateFilterOptions.
     */
    private javax.swing.JButton btnSetFilter;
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
     * Holds CmsElementSummary entries; getModel() and getSelection() rely on that content type.
     */
    private javax.swing.JList lstContact;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
        populate();
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Because of PERSISTENCE_ALWAYS the window state is stored; only a fixed version key is
     * written.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads the version key that writeProperties stores.
     */
    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version");
    }

}
