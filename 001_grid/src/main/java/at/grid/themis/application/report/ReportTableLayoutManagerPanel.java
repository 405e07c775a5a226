/*
 * Shows the project's report table layouts in a list and lets the user add, edit, copy, delete and
 * import them, saving changes to the project as soon as they are made. The list is backed by a
 * DefaultListModel that populate fills from project.getReportTableLayouts(). Handlers save the
 * layout they touch, and updateSettings then saves every layout still in the list. With a wizard,
 * the panel hides its close button and, after each change, asks the wizard to refill its own
 * layout list. Without a wizard, it fills the list at construction and closes through its close
 * button. Files dropped on the list are parsed as XML and become new layouts.
 */
package at.grid.themis.application.report;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.ReportLayoutWizardIntervace;
import at.grid.themis.application.report.layout.LayoutTableEditor2;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileSpecification;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.SoftBevelBorder;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class ReportTableLayoutManagerPanel extends ThemisPanel {

    /**
     * Wizard hosting this panel, or null when the panel stands alone; the constructor and the
     * handlers that change layouts branch on it to hide the close button, fill the list and notify
     * the wizard.
     */
    ReportLayoutWizardIntervace wizard = null;

    public ReportTableLayoutManagerPanel(ReportLayoutWizardIntervace wizard) {
        initComponents();
        // Load and Save are hidden whether or not there is a wizard, so their handlers cannot be
        // triggered from the visible UI.
        btnLoad.setVisible(false);
        btnSave.setVisible(false);
        lstTableLayout.setCellRenderer(new SimpleTextRenderer());
        this.wizard = wizard;

        // With a wizard, the close button row is hidden and the list is not filled here; without
        // one, populate() fills it at once from the project.
        if (this.wizard != null) {            
            panelButton.setVisible(false);
        } else {
            populate();
        }

        // A dropped file goes through the same path as an import: the remembered template folder
        // is set to the file's folder and loadTableLayout parses it. The file is not null here, so
        // the file dialog branch in loadTableLayout is skipped.
        new DropTarget(lstTableLayout, new ThemisDropTargetListener(false, false, "layout") {

            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                app.setPathTemplateLocationObservation(f.getParentFile());
                loadTableLayout(f);
            }
        });
    }

    @Override
    public void populate(ProgressHandler ph) {
        DefaultListModel<ReportTableLayout> modelLayout = (DefaultListModel) lstTableLayout.getModel();

        // Rebuilds the list from scratch in project order. Because the model is cleared first, a
        // name match can only come from an earlier layout in the same pass: for project layouts
        // [A, B, A2], where A2 shares A's name, A2 replaces A at index 0 and the list ends as [A2,
        // B].
        modelLayout.clear();
        for (ReportTableLayout rtl : project.getReportTableLayouts()) {
            int idx = -1;
            for (int ii = 0; ii < modelLayout.getSize(); ii++) {
                if (modelLayout.get(ii).getName().equals(rtl.getName())) {
                    idx = ii;
                    break;
                }
            }
            if (idx >= 0) {
                modelLayout.remove(idx);
                modelLayout.add(idx, rtl);
            } else {
                // New entries go through addReportTableLayout, which also saves every layout
                // already in the list, so filling n distinct layouts triggers 1 + 2 + ... + n
                // saves, e.g. 6 saves for 3 layouts.
                addReportTableLayout(rtl);
            }
        }
    }

    /**
     * Saves every layout in list order, the same work updateSettings does, offered as this panel's
     * apply step.
     */
    @Override
    public void apply() {
        DefaultListModel<ReportTableLayout> modelTableLayout = (DefaultListModel) lstTableLayout.getModel();
        for (int ii = 0; ii < modelTableLayout.size(); ii++) {
            modelTableLayout.get(ii).save();
        }
    }

    /**
     * Appends the layout and then saves the whole list, not just the new entry.
     */
    private void addReportTableLayout(ReportTableLayout rtl) {
        ((DefaultListModel) lstTableLayout.getModel()).addElement(rtl);
        updateSettings();
    }

    /**
     * Opens the layout editor on the selected layout, which is the lowest selected index when
     * several are selected. Does nothing without a selection.
     */
    private void editSelected() {
        ReportTableLayout rtl = lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }
        // The editor may keep this layout's own name but not take any other layout's name.
        // remove(Object) drops only the first match, so if two layouts share this name, the name
        // stays forbidden.
        ArrayList<String> layoutNames = project.getReportTableNames();
        layoutNames.remove(rtl.getName());

        LayoutTableEditor2 panelTable = new LayoutTableEditor2(rtl);
        panelTable.setForbiddenNames(layoutNames);

        panelTable.showDialog();
        // Only a confirmed edit is saved; the repaint redraws the entry's text, then every layout
        // is saved again and the wizard, if any, refills its list.
        if (panelTable.doSave()) {
            rtl.save();
            lstTableLayout.repaint();
            updateSettings();

            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
        }
    }

    /**
     * Persists every layout currently in the list by calling save on each; it runs after each add,
     * copy, edit and delete, and whenever populate appends an entry.
     */
    private void updateSettings() {
        DefaultListModel<ReportTableLayout> model = (DefaultListModel) lstTableLayout.getModel();
        for (int ii = 0; ii < model.size(); ii++) {
            model.elementAt(ii).save();
        }
    }

    /**
     * Parses a layout XML file into a new project layout. With a null file, a file-open dialog
     * asks for one; if that also yields null, nothing happens.
     */
    private void loadTableLayout(File f) {
        if (f == null) {
            f = new ThemisFileDialog(project.getResourceText("dialog.load-report-layout"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getPathTemplateLocationObservation(), null, THEMIS.getLayoutFilter(), "layout", false).getSelectedFile();
        }

        if (f != null) {
            // The folder is remembered before parsing, so it changes even when the file then fails
            // to parse.
            app.setPathTemplateLocationObservation(f.getParentFile());
            try {
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities from the loaded file
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                org.jdom.Document doc = builder.build(f);
                // Detaching removes the root from its parsed document, so the element stands on
                // its own before fromXML reads it.
                org.jdom.Element layout = (org.jdom.Element) doc.getRootElement().detach();

                ReportTableLayout newLayout = (ReportTableLayout) project.createElement("reporttable");

                // Two file shapes are accepted: a root with a "tables" child whose "layout" child
                // holds the layout, or a root that is itself the layout.
                if (layout.getChild("tables") != null) {
                    newLayout.fromXML(layout.getChild("tables").getChild("layout"));
                } else {
                    newLayout.fromXML(layout);
                }
                // The name read from the file is passed through getNewReportTableName before the
                // layout's first save.
                newLayout.setName(project.getNewReportTableName(newLayout.getName()));
                newLayout.save();
                // The list is rebuilt from the project instead of newLayout being appended
                // directly, and the wizard, if present, refills its own list.
                populate(null);
                if (wizard != null) {
                    wizard.populateReportLayoutList();
                }

            } catch (JDOMException ex) {
                // Parse and read errors are reported through the NetBeans Exceptions utility and
                // end the import before any layout is created; the remembered folder keeps its new
                // value.
                Exceptions.printStackTrace(ex);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblHeader = new javax.swing.JLabel();
        scrollPane = new javax.swing.JScrollPane();
        lstTableLayout = new javax.swing.JList<ReportTableLayout>();
        panelControlButtons = new javax.swing.JPanel();
        btnAddTableLayout = new javax.swing.JButton();
        btnEditTableLayout = new javax.swing.JButton();
        btnCopyTableLayout = new javax.swing.JButton();
        btnDeleteTableLayout = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        btnSave = new JButton();
        btnLoad = new JButton();
        panelButton = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();

        // One GridBagLayout column holds the header, the list, the control button row and the
        // close button row, each taking a full row through gridwidth REMAINDER.
        setLayout(new java.awt.GridBagLayout());

        lblHeader.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(lblHeader, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.lblHeader.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(lblHeader, gridBagConstraints);

        // Minimum and preferred size of 230 by 160 keep the list visible when the panel shrinks,
        // while weightx and weighty of 1.0 below give it all spare space.
        scrollPane.setMinimumSize(new java.awt.Dimension(230, 160));
        scrollPane.setPreferredSize(new java.awt.Dimension(230, 160));

        lstTableLayout.setFont(THEMIS.fontList);
        // Every handler casts this model to DefaultListModel, so swapping in another model type
        // would make those casts throw ClassCastException.
        lstTableLayout.setModel(new DefaultListModel());
        // Clicks are passed to lstTableLayoutMouseClicked, which opens the editor on a double
        // click.
        lstTableLayout.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstTableLayoutMouseClicked(evt);
            }
        });
        scrollPane.setViewportView(lstTableLayout);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(scrollPane, gridBagConstraints);

        panelControlButtons.setLayout(new java.awt.GridBagLayout());

        btnAddTableLayout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddTableLayout, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnAddTableLayout.text")); // NOI18N
        // Null sizes clear any fixed size, so GridBagLayout sizes each button from its icon and
        // text plus the internal padding set below.
        btnAddTableLayout.setMaximumSize(null);
        btnAddTableLayout.setMinimumSize(null);
        btnAddTableLayout.setPreferredSize(null);
        btnAddTableLayout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnAddTableLayout, gridBagConstraints);

        btnEditTableLayout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditTableLayout, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnEditTableLayout.text")); // NOI18N
        btnEditTableLayout.setMaximumSize(null);
        btnEditTableLayout.setMinimumSize(null);
        btnEditTableLayout.setPreferredSize(null);
        btnEditTableLayout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnEditTableLayout, gridBagConstraints);

        btnCopyTableLayout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCopyTableLayout, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnCopyTableLayout.text")); // NOI18N
        btnCopyTableLayout.setMaximumSize(null);
        btnCopyTableLayout.setMinimumSize(null);
        btnCopyTableLayout.setPreferredSize(null);
        btnCopyTableLayout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCopyTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnCopyTableLayout, gridBagConstraints);

        btnDeleteTableLayout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDeleteTableLayout, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnDeleteTableLayout.text")); // NOI18N
        btnDeleteTableLayout.setMaximumSize(null);
        btnDeleteTableLayout.setMinimumSize(null);
        btnDeleteTableLayout.setPreferredSize(null);
        btnDeleteTableLayout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnDeleteTableLayout, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.jLabel7.text")); // NOI18N
        // jLabel7 has weightx 1.0 and fills its cell, so it takes all spare width and pushes the
        // save and load buttons to the right of the add, edit, copy and delete buttons.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelControlButtons.add(jLabel7, gridBagConstraints);

        btnSave.setFont(THEMIS.fontButton);
        btnSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/saveProtocol24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSave, NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnSave.text")); // NOI18N
        btnSave.setBorder(new SoftBevelBorder(0));
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnSave, gridBagConstraints);

        btnLoad.setFont(THEMIS.fontButton);
        btnLoad.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/openFile_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLoad, NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.btnLoad.text")); // NOI18N
        btnLoad.setBorder(new SoftBevelBorder(0));
        btnLoad.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelControlButtons.add(btnLoad, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The button row fills horizontally, so it spans the full width and its inner spacer
        // decides where the buttons sit.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        add(panelControlButtons, gridBagConstraints);

        panelButton.setLayout(new java.awt.GridBagLayout());

        jButton1.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, org.openide.util.NbBundle.getMessage(ReportTableLayoutManagerPanel.class, "ReportTableLayoutManagerPanel.jButton1.text")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        panelButton.add(jButton1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelButton, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The null check only proves that at least one layout is selected; everything after the
     * confirmation acts on the whole selection.
     */
    private void btnDeleteTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteTableLayoutActionPerformed
        if (lstTableLayout.getSelectedValue() == null) {
            return;
        }
        if (Dialogs.getInstance().showConfirmDialog("dialog.delete-reporttablelayout.message", "dialog.delete-reporttablelayout.title")) {
            // JList allows multiple selection by default, so several layouts can go in one
            // confirmation; each leaves the list before moveToTrash is called on it.
            for (ReportTableLayout rtl : lstTableLayout.getSelectedValuesList()) {
                ((DefaultListModel) lstTableLayout.getModel()).removeElement(rtl);
                rtl.moveToTrash();
            }
            // The layouts are moved to the project's trash; saving here persists the remaining ones.
            updateSettings();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
        }
    }//GEN-LAST:event_btnDeleteTableLayoutActionPerformed

    /**
     * Copies by passing the selected layout's XML into a new element created by the project, so
     * only what getXml writes carries over to the copy.
     */
    private void btnCopyTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCopyTableLayoutActionPerformed
        ReportTableLayout rtl = lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }
        ReportTableLayout rtlNew = (ReportTableLayout) project.createElement("reporttable");
        rtlNew.fromXML(rtl.getXml());
        // The copy's name is one the project derives from the copied layout's name.
        rtlNew.setName(project.getNewReportTableName(rtlNew.getName()));
        rtlNew.save();
        // Appending through addReportTableLayout saves the whole list once more after the copy's
        // own save.
        addReportTableLayout(rtlNew);

        if (wizard != null) {
            wizard.populateReportLayoutList();
        }

    }//GEN-LAST:event_btnCopyTableLayoutActionPerformed

    private void btnEditTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditTableLayoutActionPerformed        
        editSelected();
    }//GEN-LAST:event_btnEditTableLayoutActionPerformed

    private void btnAddTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddTableLayoutActionPerformed
        // The editor starts with a fixed default name; only a confirmed dialog leads to the layout
        // being taken, saved, appended and the list saved again.
        LayoutTableEditor2 panelTable = new LayoutTableEditor2("Neues Layout");
        panelTable.showDialog();
        if (panelTable.doSave()) {
            ReportTableLayout rtl = panelTable.getTableLayout();
            rtl.save();
            ((DefaultListModel) lstTableLayout.getModel()).addElement(rtl);
            updateSettings();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
        }
    }//GEN-LAST:event_btnAddTableLayoutActionPerformed

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
        // the save button is hidden, nothing to do
    }//GEN-LAST:event_btnSaveActionPerformed

    /**
     * Loads each chosen template file into a ThemisFile using a report-template file
     * specification; a failure in one file is logged and the loop moves on to the next.
     */
    private void btnLoadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLoadActionPerformed

        app.getSettings().getFolderReportTemplate().getValue(true);

        List<File> files = new ThemisFileDialog("Protokollvorlagen laden", ThemisFileDialog.DIALOGTYPE.OPEN, ThemisApplication.getInstance().getSettings().getFolderReportTemplate().getValue(true), null, THEMIS.getThemisFileFilter(), null, true).getSelectedFiles();

        // A null file list ends the handler before any folder setting or repopulation.
        if (files == null) {
            return;
        }

        for (File f : files) {
            // The report template folder setting follows each file, so after the loop it holds the
            // last file's folder.
            app.getSettings().getFolderReportTemplate().setValue(f.getParentFile());
            ThemisFileSpecification spec = new ThemisFileSpecification();
            spec.loadReportTemplate();
            ThemisFile tf = new ThemisFile();
            try {
                tf.loadFromFile(f, spec, false);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            } catch (JDOMException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        // The list is refilled even when every file failed to load.
        populate();
    }//GEN-LAST:event_btnLoadActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Closes the hosting dialog through the inherited closeDialog; this button is only visible
        // when there is no wizard.
        closeDialog();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void lstTableLayoutMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstTableLayoutMouseClicked
        // Any click count above one, triple clicks included, opens the editor on the selected
        // layout.
        if (evt.getClickCount() > 1) {
            editSelected();
        }
    }//GEN-LAST:event_lstTableLayoutMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAddTableLayout;
    private JButton btnCopyTableLayout;
    private JButton btnDeleteTableLayout;
    private JButton btnEditTableLayout;
    private JButton btnLoad;
    private JButton btnSave;
    private JButton jButton1;
    private JLabel jLabel7;
    private JLabel lblHeader;
    /**
     * The panel's only list; its entries are ReportTableLayout objects drawn by the
     * SimpleTextRenderer set in the constructor.
     */
    private JList<ReportTableLayout> lstTableLayout;
    private JPanel panelButton;
    private JPanel panelControlButtons;
    private JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

    @Override
    public String getDialogCode() {
        // Code this panel reports for its dialog through the ThemisPanel override.
        return "tablelayout";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // The 600 by 500 minimum is well above the list's own 230 by 160 minimum, leaving room for
        // the header and both button rows.
        return new Dimension(600, 500);
    }
}
