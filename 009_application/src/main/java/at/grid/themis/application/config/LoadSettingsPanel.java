/*
 * Lets the user pick a project template and load it, either from a file on disk or from one of the
 * demo-pack templates listed in the combo box. A file path can be typed, chosen with a file dialog
 * or dropped onto the path field, and every chosen or dropped file is checked with
 * DemoPackManager.isValidTemplateFile first. populate fills the combo box, with the file-source
 * entry at index 0, and reads the saved template path. The confirm button passes the chosen file
 * and updateList to a LoadSettingsContentPanel; if that panel reports it loaded, this panel sets
 * loaded and closes its own dialog. apply instead stores the template choice in the application
 * settings.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;
import at.grid.util.ProgressHandler;

import java.awt.Color;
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
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 *
 * This panel allows loading of project settings
 * 
 */
public class LoadSettingsPanel extends ThemisPanel {
    /* HANDLE TEMPLATES */
    File templateFile;					// Template-file to load

    /**
     * Model behind fldTemplateSource. Index 0 must remain the file-source entry, because apply,
     * the item listener and the confirm handler all treat selected index 0 as "load from the path
     * field". populate only appends, so each call adds another copy of every entry.
     */
    private DefaultComboBoxModel<TemplateDescription> modelTemplate = new DefaultComboBoxModel<TemplateDescription>();
    /**
     * Set to true only after a LoadSettingsContentPanel reports it loaded; isLoaded returns it.
     */
    boolean loaded = false;	// has something been loaded?

    /**
     * Passed unchanged to every LoadSettingsContentPanel this panel creates; stays null when the
     * no-argument constructor is used.
     */
    ArrayList<ThemisFolder> updateList = null;    // list of folders to update

    /**
     * Creates new form LoadSettings
     */
    public LoadSettingsPanel() {
        // Must run before the DropTarget below, since initComponents creates fldTemplateFile, the
        // component the drop target attaches to.
        initComponents();
        
        // Makes the path field accept dropped files with an xlsx or themis extension.
        new DropTarget(fldTemplateFile, new ThemisDropTargetListener(false, false, "xlsx", "themis") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // A dropped file goes through the same validation as one picked with the file
                // dialog.
                setSelectedFile(f);
            }
        });
    }

    public LoadSettingsPanel(ArrayList<ThemisFolder> updateList) {
        // Builds the form and the drop target first, then stores the list.
        this();
        this.updateList = updateList;
    }

    /**
     * Determine whether a template set has been choosen
     * @return whether the user has choosen a file (and sucessfully loaded it)
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * populate pane with settings
     * 
     * @param ph	progress-handle for this panel
     */
    @Override
    public void populate(ProgressHandler ph) {
        // Loads the internal templates into the project's template manager; the combo entries
        // below come from DemoPackManager, not from that manager.
        app.getProject().getTemplateManager().readInternalTemplates();

        // The file-source descriptor goes first so that it sits at index 0, which the index checks
        // elsewhere rely on.
        modelTemplate.addElement(TemplateDescription.createFileSource());

        DemoPackManager demo = DemoPackManager.getInstance();
        for (TemplateDescription td : demo.getProjectTemplates()) {
            modelTemplate.addElement(td);
        }
        
        // Shows the saved template file as an absolute path, or an empty field when none is saved.
        templateFile = app.getSettings().getTemplateFile();
        fldTemplateFile.setText(templateFile == null ? "" : templateFile.getAbsolutePath());
    }

    /**
     * Action executed when the user clicked "apply".
     */
    @Override
    public void apply() {
        // Writes back the templateFile read in populate. Choosing or dropping a file changes only
        // the text field, not this field.
        app.getSettings().setTemplateFile(templateFile);
        // Cleared first, so the internal template file is set only when a demo template is saved
        // successfully below.
        app.getSettings().setInternalTemplateFile(null);
        
        // Index 0 loads from the typed path. The boolean result of loadTemplateFromFile is not
        // used here.
        if(fldTemplateSource.getSelectedIndex() == 0) {
            loadTemplateFromFile();
        } else {
            TemplateDescription td = (TemplateDescription)fldTemplateSource.getSelectedItem();
            File tempFile = ThemisApplication.getInstance().getProject().getTempfileLocation();
            // Writes the selected demo template into the project's temp location. If this fails,
            // the internal template file stays null from the step above.
            boolean success = td.saveToFile(tempFile);
            
            if (success) {
                File f = td.getFileToShow();
                // The stored path joins the temp location with the name of the template's file to
                // show. For example, temp location /tmp/proj and file demo.xlsx give
                // /tmp/proj/demo.xlsx.
                app.getSettings().setInternalTemplateFile(new File(tempFile, f.getName()));
            }
        }
    }
    
    /**
     * Returns true only when the content panel reports it loaded. A missing file or an invalid
     * template shows an error dialog and returns false. It also returns false when the content
     * panel closes without loading.
     */
    private boolean loadTemplateFromFile() {
        // The field text is used as a path. An empty field gives a File that is not a file, so the
        // "file not found" error appears.
        File f = new File(fldTemplateFile.getText());
        if (!f.isFile()) {
            app.getDialog().showErrorDialog("error.file-not-found", new String[]{f.getName()});
        } else if(DemoPackManager.isValidTemplateFile(f)) {
            LoadSettingsContentPanel p = new LoadSettingsContentPanel(f, updateList);
            p.showDialog();
            if(p.isLoaded()) {
                loaded = true;
                // This dialog closes only after a successful load; otherwise it stays open so the
                // user can pick again.
                closeDialog();
                return true;
            }
        } else {
            app.getDialog().showErrorDialog("error.no-project-template-file");
        }
        
        return false;
    }
    
    /**
     * Shared check for dropped files and for files from the file dialog. An invalid file leaves
     * the path field unchanged and shows a warning.
     */
    private void setSelectedFile(File f) {
        if(DemoPackManager.isValidTemplateFile(f)) {
            fldTemplateFile.setText(f.getAbsolutePath());
        } else {
            app.getDialog().showWarningDialog("error.no-project-template-file");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        lblChoose = new JLabel();
        jLabel104 = new JLabel();
        fldTemplateSource = new JComboBox<TemplateDescription>();
        panelFile = new JPanel();
        lblChoose1 = new JLabel();
        jLabel105 = new JLabel();
        panelFileSelect = new JPanel();
        jLabel4 = new JLabel();
        fldTemplateFile = new JTextField();
        btnSelectFile = new JButton();
        jPanel2 = new JPanel();
        btnSelectFile1 = new JButton();
        btnSelectFile3 = new JButton();

        setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());

        jPanel3.setLayout(new GridBagLayout());

        lblChoose.setFont(THEMIS.fontSubheading); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblChoose, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.lblChoose.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(lblChoose, gridBagConstraints);

        jLabel104.setFont(THEMIS.fontLabel);
        jLabel104.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel104, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.jLabel104.text")); // NOI18N
        jLabel104.setMaximumSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(jLabel104, gridBagConstraints);

        fldTemplateSource.setFont(THEMIS.fontList);
        // Binds the combo box to modelTemplate, so entries that populate adds appear in it.
        fldTemplateSource.setModel(modelTemplate);
        fldTemplateSource.setPreferredSize(new Dimension(100, 30));
        // Selection changes switch the file-selection area on or off and may show a template's
        // hint.
        fldTemplateSource.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldTemplateSourceItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel3.add(fldTemplateSource, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jPanel3, gridBagConstraints);

        // panelFile holds the heading, the description and the path row. Its visibility follows
        // the combo selection.
        panelFile.setLayout(new GridBagLayout());

        lblChoose1.setFont(THEMIS.fontSubheading); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblChoose1, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.lblChoose1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(lblChoose1, gridBagConstraints);

        jLabel105.setFont(THEMIS.fontLabel);
        jLabel105.setForeground(new Color(102, 102, 102));
        org.openide.awt.Mnemonics.setLocalizedText(jLabel105, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.jLabel105.text")); // NOI18N
        jLabel105.setMaximumSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(jLabel105, gridBagConstraints);

        panelFileSelect.setLayout(new GridBagLayout());

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelFileSelect.add(jLabel4, gridBagConstraints);

        fldTemplateFile.setFont(THEMIS.fontTextfield);
        // Initial text comes from the resource bundle; populate later overwrites it with the saved
        // path or an empty string.
        fldTemplateFile.setText(NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.fldTemplateFile.text")); // NOI18N
        fldTemplateFile.setMinimumSize(null);
        fldTemplateFile.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelFileSelect.add(fldTemplateFile, gridBagConstraints);

        btnSelectFile.setFont(THEMIS.fontButton);
        btnSelectFile.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/folder24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFile, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.btnSelectFile.text")); // NOI18N
        // Opens the file dialog for choosing a template file.
        btnSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelFileSelect.add(btnSelectFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        panelFile.add(panelFileSelect, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        jPanel1.add(panelFile, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        btnSelectFile1.setFont(THEMIS.fontButton);
        btnSelectFile1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFile1, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.btnSelectFile1.text")); // NOI18N
        // Confirm button; loads the current selection through a LoadSettingsContentPanel.
        btnSelectFile1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFile1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(btnSelectFile1, gridBagConstraints);

        btnSelectFile3.setFont(THEMIS.fontButton);
        btnSelectFile3.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFile3, NbBundle.getMessage(LoadSettingsPanel.class, "LoadSettingsPanel.btnSelectFile3.text")); // NOI18N
        // Cancel button; only closes the dialog.
        btnSelectFile3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFile3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel2.add(btnSelectFile3, gridBagConstraints);

        // weighty 1.0 with a SOUTH anchor gives the button row the spare vertical space and keeps
        // it at the bottom.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(jPanel2, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFileActionPerformed
        // The file dialog starts from the template file saved in settings and filters for xlsx and
        // themis files. A null result means nothing was chosen.
        File f = new ThemisFileDialog(app.getProject().getResourceText("file.choose.title"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getSettings().getTemplateFile(), null, new FileNameExtensionFilter("Projektvorlage", "xlsx", "themis"), null, false).getSelectedFile();
        if (f != null) {
            setSelectedFile(f);
        }
    }//GEN-LAST:event_btnSelectFileActionPerformed

    private void fldTemplateSourceItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_fldTemplateSourceItemStateChanged
        // Swing fires an item event for the deselected entry as well. Only SELECTED is handled, so
        // each change is acted on once.
        if(evt.getStateChange() == ItemEvent.SELECTED) {
            // The file source shows the path row. Any other entry hides it and shows the
            // template's hint as a warning, if it has one.
            if(fldTemplateSource.getSelectedIndex() == 0) {
                panelFile.setVisible(true);
            } else {
                panelFile.setVisible(false);
                TemplateDescription td = (TemplateDescription)fldTemplateSource.getSelectedItem();
                if(td.hasHint()) {
                    app.getDialog().showWarningDialog(td.getHint());
                }
            }
        }
    }//GEN-LAST:event_fldTemplateSourceItemStateChanged

    private void btnSelectFile1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFile1ActionPerformed
        // sel is null when nothing is selected, for example before populate has filled the model.
        TemplateDescription sel = (TemplateDescription)fldTemplateSource.getSelectedItem();
        if (sel != null) {
            // The file source reads the path typed in the field, exactly as apply does.
            if(fldTemplateSource.getSelectedIndex() == 0) {
                loadTemplateFromFile();
            } else {
                // A demo template's own file is loaded directly; only apply copies the template
                // into the temp location.
                File f = sel.getFile();
                
                // Same validity check as for disk files. Here failure shows a warning rather than
                // an error dialog.
                if(DemoPackManager.isValidTemplateFile(f)) {
                    LoadSettingsContentPanel p = new LoadSettingsContentPanel(f, updateList);
                    p.showDialog();
                    if(p.isLoaded()) {
                        loaded = true;
                        closeDialog();
                    }
                } else {
                    app.getDialog().showWarningDialog("error.no-project-template-file");
                }
            }
        }
    }//GEN-LAST:event_btnSelectFile1ActionPerformed

    private void btnSelectFile3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFile3ActionPerformed
        // Closes without loading, so loaded keeps its current value.
        closeDialog();
    }//GEN-LAST:event_btnSelectFile3ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnSelectFile;
    private JButton btnSelectFile1;
    private JButton btnSelectFile3;
    private JTextField fldTemplateFile;
    private JComboBox<TemplateDescription> fldTemplateSource;
    private JLabel jLabel104;
    private JLabel jLabel105;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JLabel lblChoose;
    private JLabel lblChoose1;
    private JPanel panelFile;
    private JPanel panelFileSelect;
    // End of variables declaration//GEN-END:variables

    @Override
    public Dimension getPanelMinimumSize() {
        // Minimum size for this panel: 600 pixels wide by 340 pixels high.
        return new Dimension(600, 340);
    }

    @Override
    public String getDialogCode() {
        // Fixed dialog code that identifies this panel.
        return "loadsettings";
    }
}
