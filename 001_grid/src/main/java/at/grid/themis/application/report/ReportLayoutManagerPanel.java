/*
 * Lists the project's report layouts and lets the user add, edit, copy and remove them, move them
 * to and from .themis files, import demo layouts, and clear stored plan snippets. The JList is
 * backed by a DefaultListModel that populate(ProgressHandler) refills from
 * project.getReportTemplates(). Every action that changes layouts ends by calling populate()
 * again, and each selection change goes through updateSelection, which enables or disables the
 * buttons. Import paths (drag and drop, the file menu, the demo dialog) all read a file through a
 * ThemisFile with a report-template specification before the list is refilled. The panel keeps no
 * copy of the layouts; the project holds them.
 */
package at.grid.themis.application.report;

import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.ProjectSettingsPanel;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.fx.ThemisTaskWithFxDialog;
import at.grid.themis.fx.demo.SelectDemoReportTemplateFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileSpecification;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jdom.JDOMException;
import org.openide.util.Exceptions;

/**
 * Panel zum Verwalten der Report-Layouts.
 * 
 */
public class ReportLayoutManagerPanel extends ThemisPanel {
    /**
     * Holds the report package's messages; it is loaded first in the constructor because
     * removeSelection reads its confirm texts.
     */
    private final ResourceBundle bundle;
    /**
     * Settings panel that owns this one; it is handed to every ReportLayoutEditorPanel opened from
     * here.
     */
    private final ProjectSettingsPanel wizard;

    /**
     * Creates new form ReportLayoutManagerPanel
     */
    public ReportLayoutManagerPanel(ProjectSettingsPanel wizard) {
        // The bundle is loaded before initComponents, and populate runs last, so the list,
        // renderer and drop target all exist before the first refill.
        bundle = ResourceBundle.getBundle("at/grid/themis/application/report/Bundle");
        initComponents();
        this.wizard = wizard;
        // SimpleTextRenderer draws each CmsBasicElement entry in the list.
        lstLayouts.setCellRenderer(new SimpleTextRenderer());
        // Makes the list a drop target: a dropped file goes to loadTemplate, which skips its file
        // chooser because the file is not null. The listener's flags and the "themis" argument are
        // passed through unchanged.
        new DropTarget(lstLayouts, new ThemisDropTargetListener(false, false, "themis") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent dtde) {
                loadTemplate(f);
            }
        });
        // Fills the list once, after all components and listeners are in place.
        populate();
    }

    @Override
    public void populate(ProgressHandler ph) {
        // Refills the list and keeps the user's selection: ids are compared, not element objects,
        // because the refreshed templates can be new objects.
        ArrayList<CmsBasicElement> templates = project.getReportTemplates();
        // The selected ids must be read before clear(), since clearing a DefaultListModel also
        // drops the JList selection. Example: with ids 4 and 9 selected, both are selected again
        // if they are still in the new template list.
        List<Long> selIds = getSelection().stream().map(e -> e.getId()).collect(Collectors.toList());
        getModel().clear();
        // index follows each element's position in the model, so addSelectionInterval(index,
        // index) selects exactly that one row.
        int index = 0;
        for (CmsBasicElement template : templates) {
            getModel().addElement(template);
            if (selIds.contains(template.getId())) {
                lstLayouts.addSelectionInterval(index, index);
            }
            index++;
        }
        // Runs after the loop so the buttons match the final selection, including when no id
        // survived and nothing is selected.
        updateSelection();
    }

    /**
     * Left empty because the actions here change the project at once instead of waiting for an
     * apply step.
     */
    @Override
    public void apply() {
    }

    @Override
    public String getDialogCode() {
        // Key that identifies this panel as a dialog.
        return "reportlayoutmanager";
    }

    @Override
    public Dimension getPanelSize() {
        // Preferred size in pixels: 320 wide by 535 high; the minimum below is 250 by 300.
        return new Dimension(320, 535);
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(250, 300);
    }

    /**
     * The cast holds because initComponents installs a DefaultListModel and no other model is set
     * on lstLayouts.
     */
    public DefaultListModel<CmsBasicElement> getModel() {
        return (DefaultListModel<CmsBasicElement>) lstLayouts.getModel();
    }

    /**
     * Returns the selected elements in list order; a null result becomes an empty list so callers
     * need only check isEmpty.
     */
    public List<CmsBasicElement> getSelection() {
        List<CmsBasicElement> eles = lstLayouts.getSelectedValuesList();
        return eles == null ? new ArrayList<CmsBasicElement>() : eles;
    }

    /**
     * Edit and copy act on exactly one layout and are enabled only for a single selection, while
     * remove accepts one or more. Add is never touched here and stays enabled.
     */
    private void updateSelection() {
        List<CmsBasicElement> eles = getSelection();
        btnCopy.setEnabled(eles.size() == 1);
        btnEdit.setEnabled(eles.size() == 1);
        btnRemove.setEnabled(!eles.isEmpty());
    }

    /**
     * Asks for confirmation with a singular or plural message and then moves each chosen layout to
     * the trash. Nothing happens if the selection is empty or the user declines.
     */
    private void removeSelection() {
        List<CmsBasicElement> selected = getSelection();
        if (selected.isEmpty()) {
            return;
        }
        // Stays false unless a dialog returns true, so a declined dialog ends the method before
        // any deletion.
        boolean remove = false;
        if (selected.size() == 1) {
            remove = app.getDialog().showConfirmDialog(bundle.getString("ReportLayoutManagerPanel.deleteLayout.text"), bundle.getString("ReportLayoutManagerPanel.deleteLayout.title"));
        } else if (selected.size() > 1) {
            remove = app.getDialog().showConfirmDialog(bundle.getString("ReportLayoutManagerPanel.deleteLayoutPlural.text"), bundle.getString("ReportLayoutManagerPanel.deleteLayout.title"));
        }
        if (!remove) {
            return;
        }
        // Elements with an id of zero or less are skipped; only positive ids are passed to
        // CmsElement.moveToTrash, under the project's current user.
        for (CmsBasicElement e : selected) {
            if (e.getId() > 0) {
                CmsElement.moveToTrash(project, e.getId(), project.getUser());
            }
        }
        // Refills the list so the trashed layouts disappear and the buttons are updated.
        populate();
    }

    /**
     * Opens the layout editor for a stored, copied or new report and refills the list once
     * showDialog returns.
     */
    private void editLayout(CmsReport rep) {
        try {
            // The editor gets the same wizard this panel received.
            ReportLayoutEditorPanel rlep = new ReportLayoutEditorPanel(rep, wizard);

            rlep.showDialog();
            // Runs only if showDialog returns normally; if anything throws, the list is not
            // refilled.
            populate();
        } catch (Exception ex) {
            // Any exception while building or showing the editor leads to this single error
            // dialog, whose argument is a resource key string.
            app.getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
        }
    }

    /**
     * Offers to download newer demo templates first, then opens a JavaFX dialog to choose demo
     * templates to import.
     */
    private void loadDemoLayouts() {
        DemoPackManager demo = DemoPackManager.getInstance();
        // If the download is declined, setIgnoreNewVersion records that choice. The selection
        // dialog below opens in every case, whether or not a download was started.
        if (demo.isNewVersionAvailable()) {
            if (app.getDialog().showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?")) {
                ThemisTaskWithDialog.createTaskWithCancel("Vorlagen werden heruntergeladen", demo::downloadTemplates);
            } else {
                demo.setIgnoreNewVersion();
            }
        }
        // Swing window of 700 by 600 pixels that hosts the JavaFX content, filled in by setContent
        // before show.
        ThemisFxSwingDialog dlg = new ThemisFxSwingDialog("load-demo", 700, 600);
        SelectDemoReportTemplateFxPanel panel = new SelectDemoReportTemplateFxPanel().populate();
        ThemisFxDialog fx = new ThemisFxDialog(panel);
        // The save button, labelled "Laden", starts the import. apply() runs on the panel before
        // getSelected(), so the chosen templates are read only after the panel has applied its
        // state.
        fx.addSaveButton("Laden").setOnAction((ActionEvent ev) -> {
            panel.apply();
            List<TemplateDescription> selected = panel.getSelected();
            // Runs the import as a cancellable task with progress, one step per chosen template.
            ThemisTaskWithFxDialog.createTask("Vorlagen werden geladen", true, true, (ph) -> {
                for (TemplateDescription template : selected) {
                    File file = template.getFile();
                    // Only regular files whose name ends in .themis (any letter case) are loaded.
                    // Other entries are skipped but still count as one progress step.
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".themis")) {
                        try {
                            // Each file gets a new specification prepared by loadReportTemplate
                            // and a new ThemisFile, the same steps loadTemplate uses for a single
                            // file.
                            ThemisFileSpecification spec = new ThemisFileSpecification();
                            spec.loadReportTemplate();
                            ThemisFile tf = new ThemisFile();
                            tf.loadFromFile(file, spec, false);
                        } catch (IOException | JDOMException ex) {
                            ex.printStackTrace();
                        }
                    }
                    ph.increaseProgress(1);
                    // Cancellation is checked after each template, so a file that is already
                    // loading finishes before the loop stops. Example: cancelling during the
                    // second of five files stops after that file, with three steps left unused.
                    if (ph.isCancelled()) {
                        break;
                    }
                }
                // The dialog closes whether the loop finished or was cancelled.
                dlg.close();
                // populate changes the Swing list model, so it is passed to the Swing event thread
                // with invokeLater instead of running inside the task.
                SwingUtilities.invokeLater(() -> {
                    populate();
                });
            });
        });
        // The cancel button closes the dialog without running an import.
        fx.addCancelButton("Abbrechen");
        dlg.setContent(fx);
        dlg.show();
    }

    /**
     * Exports the selected layouts into one file the user picks. Nothing happens if the selection
     * is empty or the chooser returns no file.
     */
    public void saveTemplate() {
        List<CmsBasicElement> selected = getSelection();
        if (selected.isEmpty()) {
            return;
        }
        // Only positive ids are exported. If every selected element has an id of zero or less, the
        // list handed to the exporter is empty.
        ArrayList<Long> ids = new ArrayList<>();
        for (CmsBasicElement item : selected) {
            if (item.getId() > 0) {
                ids.add(item.getId());
            }
        }
        // The save chooser starts in the stored report-template folder and filters for Themis
        // files.
        File f = new ThemisFileDialog(app.getProject().getResourceText("file.save.title"), ThemisFileDialog.DIALOGTYPE.SAVE, ThemisApplication.getInstance().getSettings().getFolderReportTemplate().getValue(true), null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
        if (f != null) {
            // Remembers the chosen file's folder as the start folder for the next template save or
            // load.
            app.getSettings().getFolderReportTemplate().setValue(f.getParentFile());
            Exporter.saveReportLayouts(ids, f);
        }
    }

    /**
     * Imports one report-template file. A null argument opens a file chooser first; the drop
     * target passes the dropped file directly.
     */
    public void loadTemplate(File f) {
        if (f == null) {
            f = new ThemisFileDialog(app.getProject().getResourceText("file.load.title"), ThemisFileDialog.DIALOGTYPE.OPEN, ThemisApplication.getInstance().getSettings().getFolderReportTemplate().getValue(true), null, THEMIS.getThemisFileFilter(), null, false).getSelectedFile();
        }
        // Also covers a cancelled chooser, which leaves f null and ends the method with no change.
        if (f != null) {
            // The folder is stored before loading, so it is kept even if the load fails.
            app.getSettings().getFolderReportTemplate().setValue(f.getParentFile());
            ThemisFileSpecification spec = new ThemisFileSpecification();
            spec.loadReportTemplate();
            ThemisFile tf = new ThemisFile();
            try {
                // The list is refilled only after a successful load; a read or parse error prints
                // its stack trace and leaves the list as it was.
                tf.loadFromFile(f, spec, false);
                populate();
            } catch (IOException | JDOMException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds two areas: the layout list with its button row above, and the plan-snippet reset
        // section below.
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        lstLayouts = new javax.swing.JList<>();
        panelButton = new javax.swing.JPanel();
        btnAdd = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnCopy = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnSelectAction = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        panelPlansnippet = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel90 = new javax.swing.JLabel();
        btnRemovePlansnippets = new javax.swing.JButton();

        setMinimumSize(new java.awt.Dimension(300, 200));
        setPreferredSize(new java.awt.Dimension(300, 200));
        setLayout(new java.awt.GridBagLayout());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.jLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jLabel1, gridBagConstraints);

        jScrollPane3.setMinimumSize(null);

        lstLayouts.setFont(THEMIS.fontList);
        // This DefaultListModel is the one getModel() casts to and populate() clears and refills.
        lstLayouts.setModel(new DefaultListModel<CmsBasicElement>());
        lstLayouts.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Double clicks are handled in lstLayoutsMouseClicked; single clicks only change
                // the selection.
                lstLayoutsMouseClicked(evt);
            }
        });
        // Every selection change runs through lstLayoutsValueChanged, which keeps the button
        // states current.
        lstLayouts.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstLayoutsValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(lstLayouts);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        jPanel1.add(jScrollPane3, gridBagConstraints);

        panelButton.setLayout(new java.awt.GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAdd, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButton.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnEdit.toolTipText")); // NOI18N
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
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButton.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopy, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnCopy.setMaximumSize(null);
        btnCopy.setMinimumSize(null);
        btnCopy.setPreferredSize(null);
        btnCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButton.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemove, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnRemove.setMaximumSize(null);
        btnRemove.setMinimumSize(null);
        btnRemove.setPreferredSize(null);
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButton.add(btnRemove, gridBagConstraints);

        btnSelectAction.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        btnSelectAction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectAction, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnSelectAction.text")); // NOI18N
        btnSelectAction.setToolTipText(org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnSelectAction.toolTipText")); // NOI18N
        btnSelectAction.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnSelectAction.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        btnSelectAction.setMinimumSize(null);
        btnSelectAction.setPreferredSize(null);
        btnSelectAction.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 25, 5, 5);
        // The options button sits 25 pixels to the right of the remove button, and jLabel7 takes
        // up the rest of the row with weightx 1.0.
        panelButton.add(btnSelectAction, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelButton.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel1.add(panelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // jPanel1 gets all extra width and height, so the layout list grows when the panel is
        // resized.
        add(jPanel1, gridBagConstraints);

        panelPlansnippet.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPlansnippet.add(jLabel2, gridBagConstraints);

        jLabel90.setFont(THEMIS.fontLabel);
        jLabel90.setForeground(new java.awt.Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel90, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.jLabel90.text")); // NOI18N
        jLabel90.setMaximumSize(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPlansnippet.add(jLabel90, gridBagConstraints);

        btnRemovePlansnippets.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnRemovePlansnippets, org.openide.util.NbBundle.getMessage(ReportLayoutManagerPanel.class, "ReportLayoutManagerPanel.btnRemovePlansnippets.text")); // NOI18N
        btnRemovePlansnippets.setBorder(new javax.swing.border.SoftBevelBorder(0));
        btnRemovePlansnippets.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemovePlansnippetsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPlansnippet.add(btnRemovePlansnippets, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // The plan-snippet section has no weights, so it keeps its preferred size beside the
        // growing list area.
        add(panelPlansnippet, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A double click opens the first selected layout in the editor, the same as the edit button
     * does.
     */
    private void lstLayoutsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstLayoutsMouseClicked
        if (evt.getClickCount() > 1) {
            List<CmsBasicElement> selected = getSelection();
            if (!selected.isEmpty()) {
                long eleId = selected.get(0).getId();
                // The full element is loaded by id for the current user and cast to CmsReport,
                // since the list holds only CmsBasicElement entries.
                CmsReport e = (CmsReport) project.loadElement(eleId, project.getUser());
                editLayout(e);
            }
        }
    }//GEN-LAST:event_lstLayoutsMouseClicked

    private void lstLayoutsValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstLayoutsValueChanged
        // Events fired while a selection is still changing, such as during a drag, are skipped so
        // the buttons update once at the end.
        if (!evt.getValueIsAdjusting()) {
            updateSelection();
        }
    }//GEN-LAST:event_lstLayoutsValueChanged

    /**
     * Edits the first selected layout. The button is enabled only when exactly one layout is
     * selected, but the handler itself reads only index 0.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        List<CmsBasicElement> selected = getSelection();
        if (!selected.isEmpty()) {
            long eleId = selected.get(0).getId();
            CmsReport e = (CmsReport) project.loadElement(eleId, project.getUser());
            editLayout(e);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    /**
     * Loads the selected layout, copies it and opens the copy in the editor. The stored layout is
     * not changed.
     */
    private void btnCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyActionPerformed
        List<CmsBasicElement> selected = getSelection();
        if (!selected.isEmpty()) {
            long eleId = selected.get(0).getId();
            CmsReport e = (CmsReport) project.loadElement(eleId, project.getUser());
            e = (CmsReport) e.copy();
            // Adds " (Kopie)" to the name, so "Bericht" becomes "Bericht (Kopie)". applyXml is
            // called after the rename, before the editor opens.
            e.setLayoutName(e.getLayoutName() + " (Kopie)");
            e.applyXml();
            editLayout(e);
        }
    }//GEN-LAST:event_btnCopyActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // Stops here when the license check denies the action for a viewer, so nothing is
        // confirmed or deleted.
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        removeSelection();
    }//GEN-LAST:event_btnRemoveActionPerformed

    /**
     * Creates a new report element and opens it in the editor, unless the viewer license check
     * denies the action.
     */
    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        CmsReport c = (CmsReport) project.createElement("report");
        // The default name uses the current list size plus one: with 3 layouts the new one is
        // "Protokollvorlage 4". The number is not checked against existing names, so after a
        // deletion it can repeat one.
        c.setLayoutName("Protokollvorlage " + (lstLayouts.getModel().getSize() + 1));
        editLayout(c);
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnRemovePlansnippetsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemovePlansnippetsActionPerformed
        // Deletes the contents of the shared plan-snippet location and the local one, in that
        // order, as a task with a dialog.
        ThemisTaskWithDialog.createTask("task.reset-plan-snippets", ph -> {
            Util.deleteContent(ThemisApplication.getInstance().getProject().getPlansnippetLocation());
            Util.deleteContent(ThemisApplication.getInstance().getProject().getLocalPlansnippetLocation());
        });
    }//GEN-LAST:event_btnRemovePlansnippetsActionPerformed

    /**
     * Builds a popup menu of file actions and opens it beside the options button.
     */
    private void btnSelectActionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectActionActionPerformed
        JPopupMenu menu = new JPopupMenu(project.getResourceText("menu.reporttemplates.options"));
        JMenuItem item = THEMIS.createMenuItem(project.getResourceText("menu.reporttemplates.load"), Color.WHITE, false, null);
        item.addActionListener((e) -> {
            loadTemplate(null);
        });
        menu.add(item);
        // The save entry appears only when at least one layout is selected, matching the early
        // return in saveTemplate.
        if (!lstLayouts.getSelectedValuesList().isEmpty()) {
            item = THEMIS.createMenuItem(project.getResourceText("menu.reporttemplates.save"), Color.WHITE, false, null);
            item.addActionListener((e) -> {
                saveTemplate();
            });
            menu.add(item);
        }
        menu.add(THEMIS.createSeparator(Color.WHITE));
        // Importing demo layouts is always offered, below the separator.
        item = THEMIS.createMenuItem(project.getResourceText("menu.reporttemplates.loaddemo"), Color.WHITE, false, null);
        item.addActionListener((e) -> {
            loadDemoLayouts();
        });
        menu.add(item);
        // Shows the popup at the options button's right edge (x equal to its width, y 0).
        menu.show(btnSelectAction, btnSelectAction.getWidth(), 0);
    }//GEN-LAST:event_btnSelectActionActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCopy;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnRemovePlansnippets;
    private javax.swing.JButton btnSelectAction;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel90;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane3;
    /**
     * Holds the report-template elements shown in the panel. Its model is the DefaultListModel set
     * in initComponents.
     */
    private javax.swing.JList<CmsBasicElement> lstLayouts;
    private javax.swing.JPanel panelButton;
    private javax.swing.JPanel panelPlansnippet;
    // End of variables declaration//GEN-END:variables
}
