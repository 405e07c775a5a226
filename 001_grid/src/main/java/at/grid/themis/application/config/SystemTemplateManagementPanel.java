/*
 * Manages project template files in a Swing panel that lists either the templates folder or the
 * archive folder, as chosen in a two-entry combo box. populate resolves the root folder into the
 * read-only text field, and populateList writes that folder back into the system settings and
 * refills the list inside a task with a progress dialog. The buttons, the drop target and a popup
 * menu act on the list selection: they add, copy, rename, export, restore and import templates,
 * and they remove templates by moving them to the archive or by deleting them from the archive.
 * Editing loads a template into a temporary project, shows the project settings dialog, and saves
 * the result over the template while the previous file goes into the archive. The UI-updating flag
 * keeps the combo box listener from reloading the list while the constructor fills the box.
 */
package at.grid.themis.application.config;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFileImportSummary;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.task.ThemisTaskResult;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.util.FileInfo;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.Desktop;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.jdom.JDOMException;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The GUI for the system template management.<br>
 * Every project template file is a *.THEMIS file and is stored in the
 * template folder for projects.<br>
 * However, the templates can also be moved to an archive folder.
 *
 *
 */
public class SystemTemplateManagementPanel extends ThemisPanel{

    
    /**
     * Builds the components, hides the close button when the panel is embedded, registers the list
     * as a drop target and fills the folder combo box. The list is not loaded here; it is loaded
     * when populate is called.
     */
    public SystemTemplateManagementPanel(boolean integrated)
    {
        //initialize components
        initComponents();
        
        //if this panel is integrated within another panel 
        //e.g. the system settings panel hide the close button
        if (integrated)
        {
            // When the panel is integrated, the host panel closes it, so this close button is
            // hidden.
            btnClose.setVisible(false);
        } 
        
        // The info text area is hidden from the start and stays out of the layout.
        scrollInfo.setVisible(false);

        //allow drag drop
        new DropTarget (lstTemplates, new ThemisDropTargetListener(true, false, "themis", "THEMIS", "xlsx", "XLSX"){
            // Dropped files go through addTemplate, so a drop is refused while the archive is
            // shown, just as the add button is. The listener is given the extension filters
            // themis/THEMIS and xlsx/XLSX.
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event)
            {
                // Each dropped file is handled on its own, with the same overwrite prompt as a
                // file picked in the file dialog.
                addTemplate(f);
            }
        });  
        
        //fill subfolder box
        this.setUIupdating(true);
        
        // The cast holds because initComponents installs a DefaultComboBoxModel. Index 0 is the
        // templates folder and index 1 is the archive, and doShowArchive depends on this order.
        DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>)fldSubfolder.getModel();
        m.removeAllElements();
        // DefaultComboBoxModel selects the first element that is added, which fires an item event.
        // The surrounding UI-updating flag makes fldSubfolderItemStateChanged ignore that event.
        m.addElement("Vorlagen");
        m.addElement("Archiv");       
        
        this.setUIupdating(false);
    }

    /**
     * Returns true only for an index above 0, that is the "Archiv" entry. An empty selection (-1)
     * counts as the templates view.
     */
    private boolean doShowArchive()
    {
        return fldSubfolder.getSelectedIndex() > 0;
    }
    
    /**
     * Resolves the template root folder, shows it in the text field and loads the list. The
     * progress handler passed in is not used; populateList opens its own task.
     */
    @Override
    public void populate(ProgressHandler ph) {

        //get folder
        File root = app.getSystemSettings().getFolderTemplates().getValue(true);
        // A null setting falls back to the default templates folder, so the text field always
        // shows a path.
        if (root == null)
        {
            root = app.getSystemSettings().getFolderTemplatesDefault();
        }

        fldFolder.setText(root.getAbsolutePath());

        // populateList reads the folder back from the text field, so the text must be set before
        // this call.
        populateList();
        

    }

    /**
     * Show the folder according to the combo box selection
     */
    private void populateList()
    {
        // The whole refresh runs inside one task. It first saves the text field's folder to the
        // settings and only then asks the settings for the template lists, so the list always
        // reflects the folder that is shown.
        ThemisTaskWithDialog.createTask("Projektvorlagen werden aufgelistet", (ProgressHandler ph) -> {

            //get folder from text field
            String fldName = fldFolder.getText();
            // An empty text field leaves the stored folder unchanged rather than storing an empty
            // path.
            if (!"".equals(fldName))
            {
                app.getSystemSettings().setFolderTemplates(new File(fldName));
            }

            // Add, copy and edit are allowed only in the templates view. Remove and the action
            // menu stay enabled in both views.
            boolean enabled = true;
            
            ArrayList<FileInfo> templates;
            if (doShowArchive())
            {
                lblTitle.setText("Vorlagen im ARCHIV");
                templates = app.getSystemSettings().getProjectTemplatesArchive();
                // Archived templates are read-only here. They can only be deleted, exported or
                // restored through the menu.
                enabled = false;
            } else {
                lblTitle.setText("Verfügbare Vorlagen");
                templates = app.getSystemSettings().getProjectTemplates();
            }

            //fill the list
            DefaultListModel<FileInfo> m = (DefaultListModel<FileInfo>)lstTemplates.getModel();
            // The model is cleared and refilled on each refresh, so the current selection is lost.
            m.clear();
            
            templates.stream().forEach(fi -> {
                m.addElement(fi);
            });
            
            // The button states are set again on every refresh, so switching back from the archive
            // turns them on again.
            btnAdd.setEnabled(enabled);
            btnCopy.setEnabled(enabled);
            btnEdit.setEnabled(enabled);
            
        });       
    }
    /**
     * Stores the folder shown in the text field as the templates folder when the settings are
     * applied.
     */
    @Override
    public void apply() {
       app.getSystemSettings().setFolderTemplates(new File(fldFolder.getText())); 
    }

    /**
     * Show the action menu (rename/save/import default templates/restore from archive)
     */
    private void showActionMenu()
    {
        // Users with exactly the NONE license level get no menu at all.
        if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
        {
            return;
        }
        
        FileInfo fi = lstTemplates.getSelectedValue();
        // The selection is read once, when the menu is built. The menu actions work on this list,
        // not on the selection at the time an item is clicked.
        List<FileInfo> fis = lstTemplates.getSelectedValuesList();
        
        
        JPopupMenu menu = new JPopupMenu("Optionen");
        
        //rename
        JMenuItem item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.template.rename"), Color.WHITE, false, null);
        item.addActionListener(e -> {
            renameTemplate();
        });
        menu.add(item);

        // Export copies every selected template into a directory the user picks. It is offered in
        // both views.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.template.save"), Color.WHITE, false, null);
        item.addActionListener(e -> {
            if (fis == null || fis.isEmpty())
            {
                return;
            }
            
            // A null result means the directory dialog was cancelled, and then nothing is copied.
            File f = new ThemisFileDialog("Vorlage speichern", ThemisFileDialog.DIALOGTYPE.DIRECTORY, null, null, (javax.swing.filechooser.FileFilter)null, null, false).getSelectedFile();
            if (f != null)
            {
                for (FileInfo fi0: fis)
                {
                    try {                    
                        // getUniqueFile avoids overwriting files of the same name in the target
                        // directory. Each file gets its own try block, so one failed copy shows an
                        // error and the loop goes on with the next file.
                        File target = Util.getUniqueFile(new File(f, fi0.getFile().getName()));
                        Util.copy(fi0.getFile(), target);
                    } catch (IOException ex) {
                        app.getDialog().showErrorDialog("Die Datei kann nicht gespeichert werden.");
                    }
                }
                // The result dialog is shown for the target directory even if some copies failed.
                THEMIS.showFileResultDialog(f); 
            }
        });
        menu.add(item);

        // Lets the user pick templates from the demo pack and imports them into the project
        // template folder.
        item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.template.default-project-template"), Color.WHITE, false, null);
        item.addActionListener(e -> {
            SelectTemplatePanel p = new SelectTemplatePanel(DemoPackManager.getInstance().getProjectTemplates());
            p.showDialog();
            DemoPackManager.getInstance().importProjectTemplates(p.getSelection(), app.getSystemSettings().getFolderTemplateProject());
            // Switching to index 0 shows the folder the templates were imported into. A change of
            // index already reloads the list through the item listener. The explicit populateList
            // covers the case where index 0 was already selected, because then no item event
            // fires.
            fldSubfolder.setSelectedIndex(0);
            populateList();
        });
        menu.add(item);

        
        //restore from archive
        if (doShowArchive())
        {
            // Restoring is offered only in the archive view. It moves the selected files back into
            // the project template folder.
            item = THEMIS.createMenuItem(app.getProject().getResourceText("user-action.template.restore-from-archive"), Color.WHITE, false, null);
            item.addActionListener(e -> {
                if (fis == null || fis.isEmpty())
                {
                    return;
                }
                for (FileInfo fi0: fis)
                {
                    File target = new File(app.getSystemSettings().getFolderTemplateProject(), fi0.getFile().getName());
                    // A unique target name keeps a restored file from replacing a template of the
                    // same name. For example, restoring "a.themis" while "a.themis" is active
                    // leaves both files in place.
                    target = Util.getUniqueFile(target);
                    Util.move(fi0.getFile(), target);                 
                }
                    
                // The view switches back to the templates folder so the restored files are
                // visible. The same reload rule applies as for the import above.
                fldSubfolder.setSelectedIndex(0);
                populateList();
            });
            menu.add(item);
        }

        
        
        
        
        
        //show the menu
        menu.show(btnUserAction, btnUserAction.getWidth(), 0);

    }

    /**
     * Delete all selected templates
     */
    private void deleteTemplate()
    {
        // Works on all selected items. With nothing selected it returns before building any
        // message.
        List<FileInfo> files = lstTemplates.getSelectedValuesList();
        if (files == null || files.isEmpty())
        {
            return;
        }
        
        String target = doShowArchive()?"dem Archiv":"den Vorlagen"; 
        // The text is singular for one file and plural otherwise. For example, three files
        // selected in the archive give "Sollen 3 Vorlagen aus dem Archiv gelöscht werden?".
        String msg = files.size() == 1?"Soll die Vorlage '" + files.get(0).getName() + "' aus "+target+" gelöscht werden?":"Sollen " + files.size() + " Vorlagen aus "+target+" gelöscht werden?";
        
        //if the file is in the archive folder, simply delete them
        if (doShowArchive())
        {
            // Only a final delete from the archive asks for confirmation. Removing from the
            // templates view is a move into the archive and is done without asking.
            if (app.getDialog().showConfirmDialog(msg))
            {
                for (FileInfo f: files)
                {
                    f.delete();
                }
            }
        } else {
            //move to the achive folder
            for (FileInfo f: files)
            {
                // The single-file overload moves each template, together with its info file, into
                // the archive.
                deleteTemplate(f);
            }
        }
        // The list is reloaded even when the user declined the confirmation.
        populateList();
    }

    
    /**
     * Move the given template file to the template archive folder
     * @param f 
     */
    private void deleteTemplate(FileInfo f)
    {
        // The two-argument getUniqueFile picks a free name in the archive folder, so a template
        // that is archived a second time does not replace its earlier copy.
        File fArch = Util.getUniqueFile(app.getSystemSettings().getFolderTemplateArchived(), f.getFile().getName());
        Util.move(f.getFile(), fArch);
        
        // The info file follows the template into the archive. Its name is taken from the archived
        // template's name without its extension, so it matches any renaming done by getUniqueFile.
        if (f.hasInfoFile())
        {
            // The .txt name is derived from fArch and not from the source file. For example, if
            // the template gets a new unique name in the archive, its info file gets the same base
            // name plus ".txt".
            File fTxtArch = new File(app.getSystemSettings().getFolderTemplateArchived(), Util.getFileNameWithoutExtension(fArch) + ".txt");
            // An older info file with the target name is deleted first, so the move does not run
            // into an existing file.
            if (fTxtArch.isFile())
            {
                fTxtArch.delete();
            }
            Util.move(f.getInfoFile(), fTxtArch);
        }
    }
    
    /**
     * Add the given file to the list of project templates
     * @param f the themis file
     */
    private void addTemplate(File f)
    {
        // The archive only receives files through removal, so direct adds are refused here. The
        // drop target depends on this check.
        if (doShowArchive())
        {
            app.getDialog().showErrorDialog("Es können keine Vorlagen zum Archiv hinzugefügt werden.");
            return;
        }
        
        if (f != null)
        {
            // The new template keeps the file name of the source, placed in the project template
            // folder.
            File f2 = new File(app.getSystemSettings().getFolderTemplateProject(), f.getName());

            if (f2.isFile())
            {
                // When a template with this name exists, the user must confirm replacing it.
                // Declining leaves both files untouched.
                if (!app.getDialog().showConfirmDialog("dialog.projecttemplate-already-exists"))
                {
                    return;
                }
                
                // The existing template is not overwritten. It is moved into the archive under a
                // unique name before the copy, so it can still be restored later.
                File f2arch = Util.getUniqueFile(new File(app.getSystemSettings().getFolderTemplateArchived(), f2.getName()));
                Util.move(f2, f2arch);
            }

            try {
                // The list is reloaded only after a successful copy. On failure the error dialog
                // shows the exception.
                Util.copy(f, f2);
                populateList();
            } catch (IOException ex) {
                app.getDialog().showErrorDialog("Datei kann nicht kopiert werden", ex);
            }
        }
    }

    /**
     * Change the name of the template file
     */
    private void renameTemplate()
    {
        // Only the lead selection is renamed.
        FileInfo fi = lstTemplates.getSelectedValue();
        
        if (fi == null)
        {
            return;
        }
        
        String fn = fi.getName();

        String newName = app.getDialog().showInputDialogFilled("Neuer Dateiname:", "Vorlage umbenennen", fn);
        
        // A cancelled dialog (null), an empty name or an unchanged name does nothing. The name is
        // sanitized only after this comparison.
        if (newName != null && !"".equals(newName) && !newName.equals(fn))
        {
            newName = Util.toValidFilename(newName);
            // FileInfo performs the rename itself, and the list is reloaded so the new name
            // appears.
            fi.renameTo(newName);
            populateList();
        }
        
    }
    
    /**
     * Copy the selected project template
     */
    private void copyTemplate()
    {
        // Duplicates the lead selection next to the original under a unique name. The caller
        // blocks this in the archive view.
        FileInfo fi = lstTemplates.getSelectedValue();
        
        if (fi == null)
        {
            return;
        }
        
        // getUniqueFile derives a path that does not exist yet from the source path, so the
        // original is never overwritten.
        File f2 = Util.getUniqueFile(fi.getFile());
        fi.copyTo(f2);
        populateList();
        
    }
    
    /**
     * loads the selected project template and shows the project settings panel in dialog mode<br>
     * After editing, the file name and a backup file will be saved.
     */
    public void editTemplate_alt()
    {
        // Loads the template in a task and keeps the outcome in a ThemisTaskResult that is read
        // after the task call returns.
        FileInfo fi = lstTemplates.getSelectedValue();
        if (fi == null || fi.getFile() == null)
        {
            return;
        }
        
        // Editing needs the application's project to be closed. With an open project it returns
        // without a message.
        if (project.isOpen())
        {
            return;
        }

        // The extension check ignores case, so ".THEMIS" is accepted. Other template types, such
        // as xlsx, cannot be edited.
        if (!fi.getFile().getName().toLowerCase().endsWith(".themis"))
        {
            app.getDialog().showErrorDialog("Nur *.themis Dateien können bearbeitet werden!");
            return;
        }
        
        // The result object is final so the task lambda can set it. ok is set to true only when
        // loading reports no error.
        final ThemisTaskResult result = new ThemisTaskResult();
        ThemisTaskWithDialog.createTask("loading-themis-file", (ProgressHandler ph) -> {
            //create new themis file and load the template            
            try {
                ThemisFile tf = new ThemisFile().setAsFullProject();
                ThemisFileImportSummary loadResult = tf.loadFromFile(fi.getFile(), null, true);
                if (!loadResult.hasError())
                {
                    result.setObject(loadResult);
                    result.setOk(true);
                } else {
                    result.setOk(false);
                    app.getDialog().showErrorDialog("Fehler beim Laden der Projektvorlage: " + loadResult.getError());
                }
            } catch (IOException | JDOMException ex) {
                result.setOk(false);
                app.getDialog().showErrorDialog("Fehler beim Laden der Projektvorlage: " + ex.getMessage());
            }
        });

        // The settings dialog is shown only if loading succeeded and a project is open at this
        // point.
        if (result.isOk() && project.isOpen())
        {
            //show the settings panel
            ProjectSettingsPanel p = (ProjectSettingsPanel)result.getObject();      
            
            p.showEditDialog();
            // The result is reset before it is reused as the save outcome.
            result.reset();
            
            // The task title shows whether the dialog was applied (saving) or cancelled
            // (aborting).
            String titel = p.isApplied() ? "Projektvorlage wird gespeichert" : "Bearbeiten wird abgebrochen"; 
            ThemisTaskWithDialog.createTaskWithCancel(titel, (ProgressHandler ph) -> {
            
                try {

                    //store the project file
                    if (p.isApplied())
                    {
                        boolean success = false;
                        // ok starts as false and is not set to true again in this block.
                        result.setOk(false);

                        ThemisFile tf2 = new ThemisFile().setAsProjectTemplate();
                        try {
                            //store the edited file in a temp file first
                            File fTemp = new File(fi.getFile().getParentFile(), fi.getFile().getName() + ".tmp");
                            success = tf2.saveToFile(fTemp, true);
                            if (success && fTemp.isFile())
                            {
                                //if the file has been successfully saved in the temporary location, delete the old template finally
                                deleteTemplate(fi);
                                //rename the tempfile
                                fTemp.renameTo(fi.getFile());
                            }
                                
                        } catch (IOException ex) {
                            // A failed save leaves the original template in place and reports the
                            // error.
                            app.getDialog().showErrorDialog("Datei kann nicht gespeichert werden: " + ex.getMessage());
                        }
                    }

                } catch (Exception e)
                {
                    // Other exceptions from the save step are only logged, and the project is
                    // closed after this in every case.
                    project.getLogger().severe("Error while creating the template file: " + e.getMessage());
                }
                //always close the project
                project.close(new Closing().withoutTrigger().withoutSave(), null);
            });
            //close project
            project.close(new Closing().withoutTrigger().withoutSave(), null);
        }
    }
    /**
     * loads the selected project template and shows the project settings panel in dialog mode<br>
     * After editing, the file name and a backup file will be saved.
     */
    private void editTemplate() 
    {
        // Edits the lead selection by opening it inside a temporary project, then saves it back
        // when the settings dialog is applied.
        FileInfo fi = lstTemplates.getSelectedValue();
        if (fi == null)
        {
            return;
        }
        
        // The template is loaded into the application's shared project, so an already open project
        // blocks editing. The edit button shows a message for this case first.
        if (project.isOpen())
        {
            return;
        }

        // Only .themis files (any case) can be edited. Other formats, such as xlsx, get an error
        // dialog.
        if (!fi.getFile().getName().toLowerCase().endsWith(".themis"))
        {
            app.getDialog().showErrorDialog("Nur *.themis Dateien können bearbeitet werden!");
            return;
        }
                              
        //create new temp folder named after the current time
        final ThemisFolder tf = new ThemisFolder(new File(app.getApplicationDataTempFolder(), Long.toString(new Date().getTime())));
        try {  
            
            // done is set only after the template has loaded. A load failure is swallowed and
            // leaves done false, so the dialog is skipped.
            ThemisTaskResult result = new ThemisTaskResult();
            //load the template into a temporary project
            ThemisTaskWithDialog.createTaskWithCancel("Projektvorlagen wird geladen", (ProgressHandler ph) -> {
                
                // An empty project is created and opened in the temp folder first. The template is
                // loaded afterwards and bound to the project's file access.
                project.createProject(tf, null);
                project.openProject(tf, true, null);

                ThemisFile template = new ThemisFile(null).setAsProjectTemplate();
                try {
                    template.loadFromFile(fi.getFile(), null, false);
                    // This links the project's file access to the template file itself rather than
                    // a file in the temp folder.
                    project.setThemisFileDirectAccess(fi.getFile());
                    result.setDone(true);
                } catch (IOException | JDOMException ex) {

                }
            });

            // The dialog opens only if the load finished and the project is still open, for
            // example not after the load was cancelled.
            if (result.isDone() && project.isOpen())
            {
                //show the settings panel
                ProjectSettingsPanel p = new ProjectSettingsPanel();      
                // This puts the settings panel into its edit-without-project mode for the template
                // edit.
                p.setEditWithoutProject();
                p.showEditDialog();
                
                // The task title shows whether the user applied the changes or cancelled the
                // dialog.
                String titel = p.isApplied() ? "Projektvorlage wird gespeichert" : "Bearbeiten wird abgebrochen"; 
                ThemisTaskWithDialog.createTaskWithCancel(titel, (ProgressHandler ph) -> {

                    try {

                        //store the project file
                        if (p.isApplied())
                        {
                            ThemisFile tf2 = new ThemisFile().setAsProjectTemplate();
                            try {
                                //store the edited file in a temp file first
                                File fTemp = new File(fi.getFile().getParentFile(), fi.getFile().getName() + ".tmp");
                                // The template is written to "<name>.tmp" beside the original
                                // first. For example, "a.themis" is saved as "a.themis.tmp".
                                boolean success = tf2.saveToFile(fTemp, true);
                                // Only after the temp file exists is the old template moved into
                                // the archive, together with its info file. The temp file then
                                // takes over the original path, so the previous version stays in
                                // the archive as a backup.
                                if (success && fTemp.isFile())
                                {
                                    //if the file has been successfully saved in the temporary location, delete the old template finally
                                    deleteTemplate(fi);
                                    //rename the tempfile
                                    fTemp.renameTo(fi.getFile());
                                }

                            } catch (IOException ex) {
                                // If the save throws, the temp file is not renamed and the
                                // original stays in the list.
                                app.getDialog().showErrorDialog("Datei kann nicht gespeichert werden: " + ex.getMessage());
                            }
                        }

                    } catch (Exception e)
                    {
                        // Any other exception during saving is logged, and the project is still
                        // closed after this.
                        project.getLogger().severe("Error while creating the template file: " + e.getMessage());
                    }
                    //always close the project
                    project.close(new Closing().withoutTrigger().withoutSave(), null);
                });
            } 
            
        } catch (Exception ex) {                    

        }
        
        //always close the project
        if (project.isOpen())
        {
            // If the project is still open, for example because the dialog was skipped, it is
            // closed without asking, exporting, saving or triggers.
            project.close(new Closing().withoutAsking().withoutExport().withoutSave().withoutTrigger(), null);
        }
        
        // Both temp project folders are deleted on every path through the method, so failed or
        // cancelled edits leave nothing in the temp area.
        Util.delete(tf.getProjectFolder());
        Util.delete(tf.getLocalProjectFolder());        
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel55 = new JLabel();
        jPanel2 = new JPanel();
        jLabel10 = new JLabel();
        fldFolder = new JTextField();
        btnChooseFolder = new JButton();
        jPanel3 = new JPanel();
        jLabel11 = new JLabel();
        btnChooseFolder1 = new JButton();
        lblTitle = new JLabel();
        fldSubfolder = new JComboBox<>();
        jScrollPane3 = new JScrollPane();
        lstTemplates = new JList<>();
        scrollInfo = new JScrollPane();
        fldInfo = new JTextArea();
        jPanel1 = new JPanel();
        btnAdd = new JButton();
        btnEdit = new JButton();
        btnCopy = new JButton();
        btnRemove = new JButton();
        jLabel7 = new JLabel();
        btnUserAction = new JButton();
        btnClose = new JButton();

        // The layout is generated by the form editor. Components placed with REMAINDER each take a
        // full row.
        setLayout(new GridBagLayout());

        jLabel55.setFont(THEMIS.fontHeading);
        Mnemonics.setLocalizedText(jLabel55, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.jLabel55.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jLabel55, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        jLabel10.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.jLabel10.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel10, gridBagConstraints);

        // The folder field is read-only. The folder is changed only through the choose button,
        // which then writes the path into it.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.fldFolder.text")); // NOI18N
        fldFolder.setMaximumSize(null);
        fldFolder.setMinimumSize(null);
        fldFolder.setPreferredSize(null);
        fldFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fldFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldFolder, gridBagConstraints);

        btnChooseFolder.setFont(THEMIS.fontButton);
        Mnemonics.setLocalizedText(btnChooseFolder, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnChooseFolder.text")); // NOI18N
        btnChooseFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnChooseFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(btnChooseFolder, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        jLabel11.setFont(THEMIS.fontSubheading);
        jLabel11.setForeground(new Color(153, 153, 153));
        Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.jLabel11.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(jLabel11, gridBagConstraints);

        btnChooseFolder1.setFont(THEMIS.fontButton);
        btnChooseFolder1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnChooseFolder1, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnChooseFolder1.text")); // NOI18N
        btnChooseFolder1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnChooseFolder1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnChooseFolder1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel2.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(jPanel2, gridBagConstraints);

        lblTitle.setFont(THEMIS.fontSubheading);
        Mnemonics.setLocalizedText(lblTitle, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.lblTitle.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(lblTitle, gridBagConstraints);

        fldSubfolder.setFont(THEMIS.fontList);
        // An empty DefaultComboBoxModel is installed here. The constructor casts to this type and
        // fills it.
        fldSubfolder.setModel(new DefaultComboBoxModel<>());
        fldSubfolder.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                fldSubfolderItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        add(fldSubfolder, gridBagConstraints);

        jScrollPane3.setMinimumSize(new Dimension(10, 20));
        jScrollPane3.setPreferredSize(new Dimension(100, 100));

        lstTemplates.setFont(THEMIS.fontList);
        // The list model must stay a DefaultListModel, because populateList casts to it before
        // refilling.
        lstTemplates.setModel(new DefaultListModel<>());
        jScrollPane3.setViewportView(lstTemplates);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // The template list is the only component with a vertical weight, so it takes all the
        // extra height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jScrollPane3, gridBagConstraints);

        fldInfo.setColumns(20);
        fldInfo.setRows(5);
        scrollInfo.setViewportView(fldInfo);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(scrollInfo, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        btnAdd.setFont(THEMIS.fontButton);
        btnAdd.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnAdd, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnAdd.text")); // NOI18N
        btnAdd.setToolTipText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnAdd.toolTipText")); // NOI18N
        btnAdd.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAdd.setMaximumSize(null);
        btnAdd.setMinimumSize(null);
        btnAdd.setPreferredSize(null);
        btnAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnAdd, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnEdit, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEdit.setMaximumSize(null);
        btnEdit.addActionListener(new ActionListener() {
            @Override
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
        jPanel1.add(btnEdit, gridBagConstraints);

        btnCopy.setFont(THEMIS.fontButton);
        btnCopy.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnCopy, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnCopy.text")); // NOI18N
        btnCopy.setToolTipText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnCopy.toolTipText")); // NOI18N
        btnCopy.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCopy.setMaximumSize(null);
        btnCopy.addActionListener(new ActionListener() {
            @Override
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
        jPanel1.add(btnCopy, gridBagConstraints);

        btnRemove.setFont(THEMIS.fontButton);
        btnRemove.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/remove24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnRemove, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnRemove.text")); // NOI18N
        btnRemove.setToolTipText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnRemove.toolTipText")); // NOI18N
        btnRemove.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemove.setMaximumSize(null);
        btnRemove.addActionListener(new ActionListener() {
            @Override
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
        jPanel1.add(btnRemove, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // This empty label takes all the extra width, which pushes the action menu button to the
        // right of the button row.
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(jLabel7, gridBagConstraints);

        btnUserAction.setFont(THEMIS.fontButton);
        btnUserAction.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options24.gif"))); // NOI18N
        Mnemonics.setLocalizedText(btnUserAction, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnUserAction.text")); // NOI18N
        btnUserAction.setToolTipText(NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnUserAction.toolTipText")); // NOI18N
        btnUserAction.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUserAction.setDisabledIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/menu_options_disabled24.gif"))); // NOI18N
        btnUserAction.setMaximumSize(null);
        btnUserAction.setMinimumSize(null);
        btnUserAction.setPreferredSize(null);
        btnUserAction.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnUserActionActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnUserAction, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(jPanel1, gridBagConstraints);

        Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(SystemTemplateManagementPanel.class, "SystemTemplateManagementPanel.btnClose.text")); // NOI18N
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(btnClose, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The field is not editable, so this handler has nothing to do.
     */
    private void fldFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldFolderActionPerformed
    }//GEN-LAST:event_fldFolderActionPerformed

    /**
     * Lets the user pick a new template folder and offers to copy the existing templates into it
     * before the list switches to that folder.
     */
    private void btnChooseFolderActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_btnChooseFolderActionPerformed

        //find initial folder
        File fld = new File(fldFolder.getText());

        // The starting folder comes from the text field if it names a directory. Otherwise it
        // comes from the settings, and then from the default folder.
        if (!fld.isDirectory())
        {
            fld = app.getSystemSettings().getFolderTemplates().getValue(true);

            if (fld == null)
            {
                fld = app.getSystemSettings().getFolderTemplatesDefault();
            }
        }

        File f = new ThemisFileDialog(project.getResourceText("file.choose.title"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, fld, null, (javax.swing.filechooser.FileFilter) null, null, false).getSelectedFile();
        if (f != null)
        {
            // The copy offer is made only when the chosen folder differs from the starting folder.
            // Choosing the same folder just reloads the list.
            if (!f.equals(fld))
            {
                boolean doCopy = app.getDialog().showConfirmDialog("Sollen die Vorlagen aus dem alten Verzeichnis in den ausgewählten Ordner kopiert werden?");
                if (doCopy)
                {
                    ThemisTaskWithDialog.createTaskWithCounterAndCancel(
                            "Kopiere Projektvorlagen",
                            (ProgressHandler ph) -> {
                        ArrayList<FileInfo> templates = app.getSettings().getProjectTemplates();
                        // The progress bar counts one step per template. Each file steps the bar
                        // once, whether it is copied or skipped.
                        ph.switchToDeterminate(templates.size());
                        
                        boolean overwriteNone = false;
                        boolean overwriteAll = false;
                        for (FileInfo fi : templates)
                        {
                            ph.progress(fi.getName() + " wird kopiert ...");
                            // overwrite starts as the opposite of overwriteNone. Once "Nein für
                            // alle" has been chosen, it starts false for every later file, so
                            // those files are skipped without a prompt.
                            boolean overwrite = !overwriteNone;
                            // The prompt appears only when no "for all" answer has been given yet
                            // and a file of the same name already exists in the target folder.
                            if (!overwriteNone && !overwriteAll && new File(f, fi.getFile().getName()).isFile())
                            {
                                // The answer index follows the button order. 0 = "Ja für alle", 1
                                // = "Ja", 2 = "Nein", 3 = "Nein für alle". For example, 1 sets
                                // overwrite only, while 3 sets overwrite to false and
                                // overwriteNone to true.
                                int result = app.getDialog().showConfirmDialogWithOptions("Die Projektvorlage '" + fi.getName() + "' existiert im Zielverzeichnis bereits - überschreiben?", "Projektvorlagen kopieren", new String []{"Ja für alle", "Ja","Nein", "Nein für alle"});
                                overwrite = result <= 1;
                                overwriteAll = result == 0;
                                overwriteNone = result == 3;
                            }
                            // With "Ja für alle" chosen, every later file is copied without asking
                            // again.
                            if (overwriteAll || overwrite)
                            {
                                fi.copyTo(f);
                            }
                            
                            ph.increaseProgress(1);
                            // Cancel is checked after each file, so the file being copied at that
                            // moment is finished first.
                            if (ph.isCancelled())
                            {
                                break;
                            }
                        }
                    });
                }
            }

            // Reloading after the text is set also stores the new folder in the settings.
            fldFolder.setText(f.getAbsolutePath());
            populateList();
        }

    }//GEN-LAST:event_btnChooseFolderActionPerformed

    private void btnAddActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_btnAddActionPerformed

        // Viewer licenses cannot add. The helper decides this and the method just returns.
        if (ThemisLicense.isActionDeniedForViewer(app))
        {
            return;           
        }
        
        if (doShowArchive())
        {
            app.getDialog().showErrorDialog("Es können keine Vorlagen zum Archiv hinzugefügt werden.");
            return;
        }
        
        // The file dialog starts in the application's current folder and filters for project
        // templates. A cancelled dialog returns null and adds nothing.
        File f = new ThemisFileDialog(project.getResourceText("file.choose.title"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getCurrentFolder(), null, THEMIS.getProjectTemplateFilter(), null, false).getSelectedFile();
        if (f != null)
        {
            addTemplate(f);
        }
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnEditActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_btnEditActionPerformed
        // Viewer licenses cannot edit.
        if (ThemisLicense.isActionDeniedForViewer(app))
        {
            return;           
        }
        // An open project is reported here with a message, because editTemplate would otherwise
        // return without telling the user anything.
        if (project.isOpen())
        {
            app.getDialog().showInfoDialog("dialog.projecttemplate-edit-close-project");
            return;
        }
        
        
        editTemplate();
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnCopyActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_btnCopyActionPerformed
        
        if (ThemisLicense.isActionDeniedForViewer(app))
        {
            return;           
        }

        // Copies cannot be made in the archive view. The copy button is also disabled there.
        if (doShowArchive())
        {
            app.getDialog().showErrorDialog("error.projecttemplate-copy-in-archive-not-possible");
            return;
        }

        copyTemplate();
        
    }//GEN-LAST:event_btnCopyActionPerformed

    private void btnRemoveActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_btnRemoveActionPerformed
        // Viewer licenses cannot remove.
        if (ThemisLicense.isActionDeniedForViewer(app))
        {
            return;           
        }
       // Depending on the view, this archives the selection or deletes it from the archive.
       deleteTemplate();
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void btnUserActionActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnUserActionActionPerformed
    {
        showActionMenu();
    }//GEN-LAST:event_btnUserActionActionPerformed

    private void fldSubfolderItemStateChanged(ItemEvent evt)//GEN-FIRST:event_fldSubfolderItemStateChanged
    {
        // A change of selection fires DESELECTED and then SELECTED. Only SELECTED reloads, so a
        // change reloads once, and no reload happens while the constructor fills the box.
        if (evt.getStateChange() == ItemEvent.SELECTED && !isUIupdating())
        {
            populateList();
        }
    }//GEN-LAST:event_fldSubfolderItemStateChanged

    private void btnCloseActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnCloseActionPerformed
    {
        closeDialog();
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnChooseFolder1ActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnChooseFolder1ActionPerformed
    {
        // Opens the folder shown in the text field with the desktop's file manager. A blank path
        // does nothing.
        String fld = fldFolder.getText();
        if (fld.trim().isEmpty())
        {
            return;
        }
        try {
            // An IOException from Desktop.open is caught and ignored.
            Desktop.getDesktop().open(new File(fld));
        } catch (IOException ex)
        {
        }

    }//GEN-LAST:event_btnChooseFolder1ActionPerformed

    /**
     * The panel asks its host for at least 600 by 700 pixels.
     */
    @Override
    public Dimension getPanelMinimumSize()
    {
        //return dimension
        return new Dimension(600, 700);
    }

    @Override
    public String getDialogCode()
    {
        // This code identifies the dialog to ThemisPanel.
        return "systemtemplatemanagement";
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnChooseFolder;
    private JButton btnChooseFolder1;
    private JButton btnClose;
    private JButton btnCopy;
    private JButton btnEdit;
    private JButton btnRemove;
    private JButton btnUserAction;
    /**
     * This text field holds the current templates root folder. populateList and apply read it and
     * write it into the system settings.
     */
    private JTextField fldFolder;
    private JTextArea fldInfo;
    /**
     * This combo box has entry 0 for templates and entry 1 for the archive. Its selection drives
     * doShowArchive.
     */
    private JComboBox<String> fldSubfolder;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel55;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane3;
    private JLabel lblTitle;
    /**
     * This list shows the FileInfo entries of the current view. Every action reads its selection.
     */
    private JList<FileInfo> lstTemplates;
    /**
     * This scroll pane around the info text area is hidden by the constructor.
     */
    private JScrollPane scrollInfo;
    // End of variables declaration//GEN-END:variables

}
