/*
 * Swing panel that lists the open project's forms as FormListItem rows and acts on the rows the
 * user has checked: create, edit in a form editor dialog, copy, delete, export one to PDF, and
 * load or save form data through file dialogs. updateFormsList rebuilds the items list and
 * listPanel together from a search, and updateActions derives every button state from three
 * things: whether the project is open, the license, and how many rows are selected. The
 * ignoreItemClick flag is state shared by the header checkbox handler and itemClicked, so that
 * checkboxes set in code do not set off the other handler. After construction the panel is
 * registered with ThemisActionProvider, and onAction reloads or clears the list when projects,
 * settings or saved forms change.
 */
package at.grid.themis.application.form;

import at.grid.cms.element.CmsElement;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.fx.formeditor.FormEditorFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsFormular;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.pdf.PdfLayoutExporter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.io.FileUtils;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

/**
 * Implements ThemisActionListener so that onAction can receive application actions once the
 * constructor has registered this panel with ThemisActionProvider.
 */
public final class FormListPanel extends javax.swing.JPanel implements ThemisActionListener {

    /**
     * Application singleton. updateActions, showActionMenu and the file dialogs read the project,
     * license and settings through it.
     */
    private final ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Project captured once, when the panel is built. updateFormsList, saveAsPdf, editForm and the
     * button handlers use this field, while updateActions and showActionMenu call app.getProject()
     * each time.
     */
    private final ThemisProject project = app.getProject();
    private final ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/form/Bundle");

    private final TopComponent tc;

    /**
     * One entry per row, in the same order as the components in listPanel. Every selection-based
     * action reads the selection from here, so it must be cleared and refilled together with
     * listPanel, as clear and updateFormsList do.
     */
    private ArrayList<FormListItem> items = new ArrayList<>();

    /**
     * True while code sets checkboxes itself. itemClicked and chkSelectionItemStateChanged both
     * return at once when it is set, which stops the header and the rows from updating each other
     * in a loop.
     */
    private boolean ignoreItemClick = false;
            
    /**
     * Creates new form FormListPanel.
     */
    public FormListPanel(TopComponent tc, boolean editor) {   
        // Must run first because every Swing field below is null until initComponents creates it;
        // DragScrollHandler and initialize both touch listPanel.
        initComponents();
        this.tc = tc;
        // Attaches drag scrolling to the list panel; the two flags are passed as they stand.
        new DragScrollHandler(listPanel, false, true);
        // Loads the first list and button states before the panel is registered for actions, so
        // the panel is already filled when the first action arrives.
        initialize();
        // The search row is hidden, but updateFormsList still reads fldSearch, so any text the
        // field holds after initComponents still filters the list.
        searchPanel.setVisible(false);
        // The editor flag only chooses which ThemisActionProvider registration method is used;
        // onAction is the same in both cases.
        if (editor) {
            ThemisActionProvider.getInstance().registerEditor(this);
        } else {
            ThemisActionProvider.getInstance().register(this);
        }

    }

    /**
     * Full reset: rebuild the rows, recompute the buttons, then leave the header checkbox and all
     * rows unchecked. Because updateFormsList creates new FormListItem objects, any earlier
     * selection is lost anyway.
     */
    public void initialize() {
        clear();
        updateFormsList();
        updateActions();
        // Runs while the flag is still false. If the header was checked, this fires
        // chkSelectionItemStateChanged, which unchecks every row and calls updateActions.
        chkSelection.setSelected(false);
        // Guards the loop so that itemClicked ignores callbacks from rows while they are unchecked
        // one by one.
        ignoreItemClick = true;
        for (FormListItem item : items) {
            item.setSelectCheckbox(false);
        }
        ignoreItemClick = false;
    }

    @Override
    public void onAction(ThemisAction action) {
        // FORM_SAVED only reloads the rows and leaves the header checkbox and button states as
        // they were. PROJECT_OPENED and SETTINGS_CHANGED run a full initialize. PROJECT_CLOSED
        // empties the list and disables the actions. Any other action id is ignored.
        switch (action.getAction()) {
            case ThemisAction.FORM_SAVED_ID:
                updateFormsList();
                break;
            case ThemisAction.PROJECT_OPENED_ID:
            case ThemisAction.SETTINGS_CHANGED_ID:
                initialize();
                break;
            case ThemisAction.PROJECT_CLOSED_ID:
                // After clear, updateActions finds the project closed and returns early, so the
                // buttons stay in their reset state.
                clear();
                updateActions();
        }
    }

    /**
     * Removes the row components and the items entries together, so the two never go out of step.
     * No revalidate or repaint is done here.
     */
    public void clear() {
        listPanel.removeAll();
        items.clear();
    }

    /**
     * Every call starts from a reset state. Copy, Delete and the user-action button are hidden on
     * each call, and Add, Edit, Copy and Delete are disabled. They are enabled again only if the
     * project is open.
     */
    private void updateActions() {
        btnCopy.setVisible(false);
        btnDelete.setVisible(false);
        btnUserAction.setVisible(false);
        btnAdd.setEnabled(false);
        btnEdit.setEnabled(false);
        btnCopy.setEnabled(false);
        btnDelete.setEnabled(false);

        if (!app.getProject().isOpen()) {
            return;
        }
        // Without a license only the reset state applies: Add, Edit, Copy, Delete and PDF all end
        // up disabled.
        boolean hasLicense = app.getLicense().hasLicense();
        btnAdd.setEnabled(hasLicense);

        // Counts checked rows. For example, with three rows and two checked, Delete is enabled,
        // but Edit, Copy and PDF are disabled because each of them needs exactly one selected row.
        long selected = items.stream().filter(i -> i.isSelected()).count();
        btnEdit.setEnabled(hasLicense && selected == 1);
        btnCopy.setEnabled(hasLicense && selected == 1);
        btnDelete.setEnabled(hasLicense && selected > 0);
        
        btnPdf.setEnabled(hasLicense && selected == 1);
    }

    /**
     * Keeps the header checkbox in line with the rows after one row changes. Each FormListItem
     * receives this panel when it is built in updateFormsList.
     */
    public void itemClicked(FormListItem item) {        
        if (ignoreItemClick) return;
        // Set before the header checkbox is changed, so that chkSelectionItemStateChanged returns
        // early and does not push the header state back onto every row.
        ignoreItemClick = true;
        if (!item.isSelected()) {
            chkSelection.setSelected(false);
        }
        // True when no row is unchecked, that is, every row is checked.
        if (items.stream().noneMatch(i -> !i.isSelected())) {
            chkSelection.setSelected(true);
        }
        ignoreItemClick = false;
        // Runs after the flag is cleared, so the button states reflect the new selection count.
        updateActions();
    }

    /**
     * Rebuilds the list from the project store every time it is called. When the project is
     * closed, it returns after emptying the list and adds no rows.
     */
    public void updateFormsList() {
        items.clear();
        listPanel.removeAll();
        if (!project.isOpen()) return;
        
        // The text is passed to addWhere exactly as typed. An empty field adds no condition, so
        // every form visible to the user is listed.
        String keyword = fldSearch.getText();
        // Searches elements of type "form" for the current user and requests all of their
        // attributes.
        CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "form");
        s.addSelectAllAttributes("form");
        if (!"".equals(keyword)) {
            s.addWhere(keyword);
        }
        SearchResult result = s.search();

        ArrayList<Long> ids = result.getResultIds();
        // Sorts the returned list in place into ascending id order, so the rows always appear by
        // id; for example, ids 12, 3, 7 become 3, 7, 12.
        ids.sort((a, b) -> a.compareTo(b));
        for (long id : ids) {
            // Loads each form by its id for the current user and casts it. Each row is built from
            // its own loaded instance.
            CmsFormular form = (CmsFormular) project.loadElement(id, project.getUser());
            FormListItem item = new FormListItem(form, this);
            items.add(item);
            listPanel.add(item);
        }

        // Swing does not lay out or repaint a container again on its own after removeAll and add,
        // so both calls are needed for the new rows to appear.
        listPanel.revalidate();
        listPanel.repaint();
    }

    private void showActionMenu() {

        // With a license level of exactly NONE, the button does nothing and no menu is shown.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE)) {
            return;
        }

        JPopupMenu menu = new JPopupMenu("Optionen");
        JMenuItem item;

        // Entry that loads a file. Afterwards initialize runs so the list shows whatever the load
        // added and the selection is cleared.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.frm.load"), Color.white, false, null);
        item.addActionListener((e) -> {
            loadForm();
            initialize();
        });
        menu.add(item);

        // Entry that saves the checked forms. The list is not reloaded afterwards.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.frm.save"), Color.white, false, null);
        item.addActionListener((e) -> {
            saveForm();
        });
        menu.add(item);
        
        // Entry that copies one XML structure into every checked form.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.frm.load-structure"), Color.white, false, null);
        item.addActionListener((e) -> {
            loadFormStructure();
        });
        menu.add(item);

        menu.getComponentCount();
        // Opens the menu to the right of the button, lined up with its top edge (x is the button
        // width, y is 0).
        menu.show(btnUserAction, btnUserAction.getWidth(), 0);
    }

    /**
     * The dialog opens in the stored export folder. If the user cancels, the file is null and
     * nothing happens.
     */
    private void loadForm() {
        File file = new ThemisFileDialog("Datei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getSettings().getExportFolder().getValue(true), null, THEMIS.getThemisFileFilter(), "themis", false).getSelectedFile();
        if (file != null) {
            // Stores the chosen file's folder as the new export folder, so the next load or save
            // dialog opens there.
            app.getSettings().getExportFolder().setValue(file.getParentFile());
            ThemisFile tf = new ThemisFile();
            // Marks the file object as content-only before loading, the same mode saveForm uses
            // when writing.
            tf.setAsContentOnly();
            try {
                tf.loadFromFile(file, true);
            } catch (IOException | JDOMException ex) {
                // Read or parse errors are only printed to the error stream; the user gets no
                // message. The caller still runs initialize afterwards.
                ex.printStackTrace();
            }
        }
    }
    
    private void loadFormStructure() {
        // Same folder handling as loadForm, but the filter offers XML files.
        File file = new ThemisFileDialog("Datei auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, app.getSettings().getExportFolder().getValue(true), null, THEMIS.getFileExtensionFilter("xml", "XML Datei"), "xml", false).getSelectedFile();
        if (file != null) {
            app.getSettings().getExportFolder().setValue(file.getParentFile());
            try {
                // Reads the whole file into memory as UTF-8 before any form is changed, so a read
                // failure leaves every form untouched.
                String xml = FileUtils.readFileToString(file, "UTF-8");
                // Writes the same XML into every checked form and saves each one right away. With
                // nothing checked, the file is read and nothing is written. If a save throws an
                // IOException, the forms saved before it stay changed.
                for (FormListItem item : items) {
                    if (item.isSelected()) {
                        CmsFormular form = item.getForm();
                        form.setFormXml(xml);
                        form.save();
                    }
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }
    
    private void saveForm() {
        // Save dialog in the export folder, filtered to themis files. If the user cancels, nothing
        // happens.
        File file = new ThemisFileDialog("Datei auswählen", ThemisFileDialog.DIALOGTYPE.SAVE, app.getSettings().getExportFolder().getValue(true), null, THEMIS.getThemisFileFilter(), "themis", false).getSelectedFile();
        if (file != null) {
            app.getSettings().getExportFolder().setValue(file.getParentFile());
            ThemisFile tf = new ThemisFile().setAsContentOnly();
            // For each checked form, the file receives the form's id and its filter ids.
            // saveToFile is still called when nothing is checked.
            for (FormListItem item : items) {
                if (item.isSelected()) {
                    CmsFormular form = item.getForm();
                    tf.addContent(form.getId());
                    tf.addContent(form.getFilterIds());                    
                }
            }
            try {
                tf.saveToFile(file, false);
            } catch (IOException ex) {
                // Write errors are only printed to the error stream and are not shown to the user.
                ex.printStackTrace();
            }
        }
    }  

    private void saveAsPdf() {
        // Uses the first checked row. The PDF button is enabled only when exactly one row is
        // checked.
        Optional<FormListItem> item = items.stream().filter(i -> i.isSelected()).findFirst();
        if (!item.isPresent()) return;
        // A negative current event id is treated as "no event selected": an error dialog is shown
        // and nothing is exported.
        if (project.getSelectionManager().getCurrentEventId() < 0) {
            Dialogs.getInstance().showErrorDialog("Kein Ereignis");
            return;
        }
        
        CmsFormular form = item.get().getForm();

        // Builds a one-off report for the current event: free PDF format, filter content, no
        // plans.
        CmsReport rep = new CmsReport();
        rep.event = project.getSelectionManager().getCurrentEvent();
        rep.exportFormat = CmsReport.ReportFormat.PDF_FREE;
        rep.contentType = CmsReport.Content.FILTER;
        rep.exportPlans = false;

        PdfContentForm pdfForm = new PdfContentForm();
        pdfForm.setForm(form);
        // Replaces the layout with a single entry that holds the chosen form, so the PDF contains
        // only that form.
        rep.templatePdfLayout.clear();
        rep.templatePdfLayout.add(pdfForm);

        // Unlike the form file dialogs, this one gets no start folder, and the chosen folder is
        // not stored.
        File file = new ThemisFileDialog("Datei auswählen", ThemisFileDialog.DIALOGTYPE.SAVE, null, null, THEMIS.getPdfFilter(), "pdf", false).getSelectedFile();
        if (file == null) {
            return;
        } else {
            // An existing file is overwritten only after the user confirms. Declining ends the
            // export with nothing written.
            if (file.exists()) {
                if (!Dialogs.getInstance().showConfirmDialog("Überschreiben?")) {
                    return;
                }
            }
            if (file.exists()) {
                // The old file is removed before exporting, so the file check after the export
                // only succeeds if the exporter wrote a new file.
                file.delete();
            }

            PdfLayoutExporter pdf = new PdfLayoutExporter(rep);
            pdf.exportToPdf(file, rep, project.getUser(), null, 0, 10);
            // Shows the result dialog only when a regular file exists at the path after the
            // export.
            if (file.isFile()) {
                THEMIS.showFileResultDialog(file);
            }
        }
    }

    /**
     * A null form is ignored. This method does not reload the list; onAction reloads it when a
     * FORM_SAVED action arrives.
     */
    public void editForm(CmsFormular form) {
        if (form == null) return;
        CmsFormularHistory hist;
        // A current event id greater than zero selects the form's current history; otherwise its
        // latest history is used.
        if (project.getSelectionManager().getCurrentEventId() > 0) {
            hist = form.getCurrentFormHistory();
        } else {
            hist = form.getLatestFormHistory();
        }
        // The editor opens with its manage option when there is no history or the history has no
        // form items yet.
        boolean showManage = hist == null || !hist.hasFormItems();
        new FormEditorFxPanel(hist, showManage).showAsSwingDialog(THEMIS.getMainWindow());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        searchPanel = new javax.swing.JPanel();
        lblLocation1 = new javax.swing.JLabel();
        fldSearch = new javax.swing.JTextField();
        btnSearchLocFreeText = new javax.swing.JButton();
        btnClearLocFreeText = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        listScroll = new javax.swing.JScrollPane();
        listPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        chkSelection = new javax.swing.JCheckBox();
        panelContent = new javax.swing.JPanel();
        panelLine1 = new javax.swing.JPanel();
        lblTitle = new javax.swing.JLabel();
        lblAlias = new javax.swing.JLabel();
        panelLine2 = new javax.swing.JPanel();
        lblHistory = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnCopy = new javax.swing.JButton();
        btnDelete = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        btnPdf = new javax.swing.JButton();
        btnUserAction = new javax.swing.JButton();

        // Preferred size of the content area. The outer GroupLayout below stretches mainPanel to
        // fill this panel.
        mainPanel.setPreferredSize(new java.awt.Dimension(410, 717));
        mainPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        // Mnemonics.setLocalizedText sets both the label text and any mnemonic marked in the
        // bundle string.
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        mainPanel.add(jLabel1, gridBagConstraints);

        searchPanel.setLayout(new java.awt.GridBagLayout());

        lblLocation1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblLocation1, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.lblLocation1.text")); // NOI18N
        lblLocation1.setPreferredSize(new java.awt.Dimension(85, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        searchPanel.add(lblLocation1, gridBagConstraints);

        fldSearch.setFont(THEMIS.fontTextfield);
        fldSearch.setText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.fldSearch.text")); // NOI18N
        fldSearch.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                fldSearchFocusLost(evt);
            }
        });
        fldSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldSearchActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        searchPanel.add(fldSearch, gridBagConstraints);

        btnSearchLocFreeText.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSearchLocFreeText, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnSearchLocFreeText.text")); // NOI18N
        btnSearchLocFreeText.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnSearchLocFreeText.setContentAreaFilled(false);
        btnSearchLocFreeText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSearchLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        searchPanel.add(btnSearchLocFreeText, gridBagConstraints);

        btnClearLocFreeText.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClearLocFreeText, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnClearLocFreeText.text")); // NOI18N
        btnClearLocFreeText.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnClearLocFreeText.setContentAreaFilled(false);
        btnClearLocFreeText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearLocFreeTextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        searchPanel.add(btnClearLocFreeText, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(searchPanel, gridBagConstraints);

        contentPanel.setLayout(new java.awt.BorderLayout());

        // Scrolls 16 pixels per wheel or arrow step instead of the default single pixel.
        listScroll.getVerticalScrollBar().setUnitIncrement(16);

        // Stacks the rows top to bottom in the order they are added, which is the id order from
        // updateFormsList.
        listPanel.setLayout(new javax.swing.BoxLayout(listPanel, javax.swing.BoxLayout.PAGE_AXIS));
        listScroll.setViewportView(listPanel);

        contentPanel.add(listScroll, java.awt.BorderLayout.CENTER);

        jPanel1.setBackground(new java.awt.Color(64, 64, 64));
        jPanel1.setBorder(new javax.swing.border.SoftBevelBorder(0));
        // Maximum width is Integer.MAX_VALUE, so the header bar spans the whole width while its
        // height stays fixed at 42.
        jPanel1.setMaximumSize(new java.awt.Dimension(2147483647, 42));
        jPanel1.setMinimumSize(new java.awt.Dimension(59, 42));
        jPanel1.setPreferredSize(new java.awt.Dimension(59, 42));
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        chkSelection.setBackground(new java.awt.Color(64, 64, 64));
        chkSelection.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.chkSelection.toolTipText")); // NOI18N
        chkSelection.setMargin(new java.awt.Insets(8, 8, 8, 8));
        // Swing fires this listener for changes made in code as well as by clicks, which is why
        // the handler checks ignoreItemClick.
        chkSelection.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                chkSelectionItemStateChanged(evt);
            }
        });
        jPanel1.add(chkSelection);

        panelContent.setBackground(new java.awt.Color(64, 64, 64));
        panelContent.setLayout(new javax.swing.BoxLayout(panelContent, javax.swing.BoxLayout.PAGE_AXIS));

        panelLine1.setBackground(new java.awt.Color(64, 64, 64));
        panelLine1.setLayout(new javax.swing.BoxLayout(panelLine1, javax.swing.BoxLayout.LINE_AXIS));

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblTitle.setForeground(new java.awt.Color(255, 255, 255));
        org.openide.awt.Mnemonics.setLocalizedText(lblTitle, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.lblTitle.text")); // NOI18N
        lblTitle.setMaximumSize(new java.awt.Dimension(999, 999));
        panelLine1.add(lblTitle);

        lblAlias.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        lblAlias.setForeground(new java.awt.Color(255, 255, 255));
        org.openide.awt.Mnemonics.setLocalizedText(lblAlias, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.lblAlias.text")); // NOI18N
        panelLine1.add(lblAlias);

        panelContent.add(panelLine1);

        panelLine2.setBackground(new java.awt.Color(64, 64, 64));
        panelLine2.setLayout(new javax.swing.BoxLayout(panelLine2, javax.swing.BoxLayout.LINE_AXIS));

        lblHistory.setForeground(new java.awt.Color(255, 255, 255));
        org.openide.awt.Mnemonics.setLocalizedText(lblHistory, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.lblHistory.text")); // NOI18N
        lblHistory.setMaximumSize(new java.awt.Dimension(999, 999));
        panelLine2.add(lblHistory);

        panelContent.add(panelLine2);

        jPanel1.add(panelContent);

        contentPanel.add(jPanel1, java.awt.BorderLayout.PAGE_START);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        mainPanel.add(contentPanel, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(0));
        // Null sizes let the button use the size its UI computes from the icon and text.
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        // Internal padding makes each button larger than its computed minimum size.
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnEdit.setMaximumSize(null);
        btnEdit.setMinimumSize(null);
        btnEdit.setPreferredSize(null);
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnCopy, gridBagConstraints);

        btnDelete.setFont(THEMIS.fontButton);
        btnDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelete, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnDelete.text")); // NOI18N
        btnDelete.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnDelete.toolTipText")); // NOI18N
        btnDelete.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnDelete, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The only component in the button row with horizontal weight, so it takes all spare width
        // and pushes PDF and the user-action button to the right edge.
        gridBagConstraints.weightx = 1.0;
        buttonPanel.add(jLabel2, gridBagConstraints);

        btnPdf.setFont(THEMIS.fontButton);
        btnPdf.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/pdfreport24.png"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPdf, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnPdf.text")); // NOI18N
        btnPdf.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnPdf.toolTipText")); // NOI18N
        btnPdf.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnPdf.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPdfActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnPdf, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnUserAction, org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(org.openide.util.NbBundle.getMessage(FormListPanel.class, "FormListPanel.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnUserAction.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnUserAction.setMaximumSize(null);
        btnUserAction.setMinimumSize(null);
        btnUserAction.setPreferredSize(null);
        btnUserAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        buttonPanel.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        mainPanel.add(buttonPanel, gridBagConstraints);

        // GroupLayout lets mainPanel fill this panel in both directions, with 386 as its preferred
        // height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        // Hands a newly created element of type "form" straight to editForm; the list is not
        // reloaded here.
        CmsFormular form = (CmsFormular) project.createElement("form");
        editForm(form);
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        // The first checked row is edited. The Edit button is enabled only when exactly one row is
        // checked.
        Optional<FormListItem> item = items.stream().filter(i -> i.isSelected()).findFirst();
        if (item.isPresent()) {
            CmsFormular form = item.get().getForm();
            editForm(form);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        // Returns silently when the license check denies the action for viewers.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        for (FormListItem item : items) {
            if (!item.isSelected()) {
                continue;
            }
            // Reloads each checked form by id before copying, so the copy is made from the stored
            // state rather than from the row's instance. The copy loses its histories and is saved
            // as a new form, one copy per checked row.
            CmsFormular f = (CmsFormular) project.loadElement(item.getForm().getId(), project.getUser());
            f = (CmsFormular)f.copy();
            f.removeHistories();
            f.save();
        }
        // Rebuilds the list so the copies appear, and clears the selection.
        initialize();
    }//GEN-LAST:event_btnCopyActionPerformed

    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
        // Asks once per checked form, naming it, and removes only the forms the user confirms.
        for (FormListItem item : items) {
            if (!item.isSelected()) {
                continue;
            }
            if (app.getDialog().showConfirmDialog("Formular '" + item.getForm().getFormName() + "' löschen?")) {
                // Removal goes to the project store, not to items, so the loop can keep iterating;
                // the rows are rebuilt only once, after the loop.
                CmsElement.remove(project, item.getForm().getId(), project.getUser());
            } else {
                continue;
            }
        }
        // Reloads the list so the removed forms disappear, and clears the selection.
        initialize();
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnPdfActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPdfActionPerformed
        saveAsPdf();
    }//GEN-LAST:event_btnPdfActionPerformed

    private void chkSelectionItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkSelectionItemStateChanged
        // Same guard as in initialize. The per-item handler stays silent while every item takes
        // the header state, and the buttons are recomputed once afterwards. This handler also runs
        // when initialize calls chkSelection.setSelected with a changed value; changes made by
        // itemClicked are skipped because the flag is set.
        if (ignoreItemClick) return;
        ignoreItemClick = true;
        // Every row takes the header state; for example, checking the header with four rows makes
        // the count in updateActions 4, which enables only Delete.
        for (FormListItem item : items) {
            item.setSelectCheckbox(chkSelection.isSelected());
        }
        ignoreItemClick = false;
        updateActions();
    }//GEN-LAST:event_chkSelectionItemStateChanged

    private void btnUserActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUserActionActionPerformed
        showActionMenu();
    }//GEN-LAST:event_btnUserActionActionPerformed

    private void fldSearchFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_fldSearchFocusLost
        updateFormsList();
    }//GEN-LAST:event_fldSearchFocusLost

    private void fldSearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldSearchActionPerformed
        updateFormsList();
    }//GEN-LAST:event_fldSearchActionPerformed

    private void btnSearchLocFreeTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSearchLocFreeTextActionPerformed
        updateFormsList();
    }//GEN-LAST:event_btnSearchLocFreeTextActionPerformed

    private void btnClearLocFreeTextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearLocFreeTextActionPerformed
        // With the text cleared, the search adds no condition and lists every form.
        fldSearch.setText("");
        updateFormsList();
    }//GEN-LAST:event_btnClearLocFreeTextActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnClearLocFreeText;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnDelete;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnPdf;
    private javax.swing.JButton btnSearchLocFreeText;
    /**
     * Opens the popup from showActionMenu; updateActions hides it on every call.
     */
    private javax.swing.JButton btnUserAction;
    private javax.swing.JPanel buttonPanel;
    /**
     * Header checkbox that checks or unchecks every row at once; itemClicked keeps it in line with
     * the rows.
     */
    private javax.swing.JCheckBox chkSelection;
    private javax.swing.JPanel contentPanel;
    /**
     * Search text read by updateFormsList on each rebuild, even while its row is hidden.
     */
    private javax.swing.JTextField fldSearch;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel lblAlias;
    private javax.swing.JLabel lblHistory;
    private javax.swing.JLabel lblLocation1;
    private javax.swing.JLabel lblTitle;
    /**
     * Holds the FormListItem rows; clear and updateFormsList change it together with items.
     */
    private javax.swing.JPanel listPanel;
    private javax.swing.JScrollPane listScroll;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelContent;
    private javax.swing.JPanel panelLine1;
    private javax.swing.JPanel panelLine2;
    private javax.swing.JPanel searchPanel;
    // End of variables declaration//GEN-END:variables

}
