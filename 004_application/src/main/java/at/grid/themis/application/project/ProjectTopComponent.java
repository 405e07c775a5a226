package at.grid.themis.application.project;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.javafx.JavaFxSwingDialog;
import at.grid.themis.ontology.javafx.project.ProjectManageWizard;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.sync.SynchronisationConflict;
import at.grid.themis.ontology.sync.SynchronisationManager;
import at.grid.themis.ontology.sync.SynchronisationTask;
import at.grid.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Non-closable NetBeans window with persistence type ALWAYS, so the window system keeps it across
 * sessions under the ID "ProjectTopComponent". It listens for ThemisAction events to follow the
 * project lifecycle. All widget updates happen in handlers and callbacks of this class. They rely
 * on the shared project and master objects, which are never replaced, rather than on any copy of
 * their data.
 */
@TopComponent.Description(
        preferredID = "ProjectTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS
)
public final class ProjectTopComponent extends TopComponent implements ThemisActionListener {
    
    /**
     * Application singleton. It supplies the project, the settings that give the master dialog its
     * start folder, the current folder for image dialogs, and the license check in
     * applyProjectInfo.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Read once when the component is built. Every method asks this same object isOpen() rather
     * than fetching a new project, so opening and closing are seen through its state.
     */
    ThemisProject project = app.getProject();
    /**
     * Second project object used only as the synchronisation master. It is created up front and
     * nothing in this class reassigns it. It is opened by selectMaster and by the analyse handler,
     * and closed by execute, by the close-master button and on PROJECT_CLOSED.
     */
    ThemisProject master = new ThemisProject(app);
    /**
     * Set only when the user accepts a master in selectMaster. The analyse handler reopens master
     * from this folder, so it stays usable after the master has been closed. A null value makes
     * analyse show the "master undefined" error instead.
     */
    File masterFolder = null;
    /**
     * Image file currently shown in lblFotoDisplay, or null when there is none. The resize
     * listener in populateMedia reads it at event time, so clearing it stops later redraws.
     */
    File currentFoto = null;
    /**
     * Logo counterpart of currentFoto. populateMedia, the drop listener and the select button set
     * it, and clearLogo resets it to null.
     */
    File currentLogo = null;
    /**
     * Replaced by each analyse run. The conflicts, details and execute handlers all work on the
     * manager from the most recent analysis.
     */
    SynchronisationManager syncmanager = null;
    /**
     * Bundle used for the image file chooser title. Other lookups in this class call
     * ResourceBundle.getBundle with the same path each time.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/project/Bundle");
    
    /**
     * The order matters here: initComponents must create the widgets before anything touches them.
     * populate then sets their text and enabled state. Only after that are the drop targets
     * attached and the listener registered, so no action event can reach half-built widgets.
     */
    public ProjectTopComponent() {
        
        // Start and end log lines enclose the whole construction, so a failure in between shows as
        // a missing "done" entry.
        project.getLogger().info("initialising " + getClass().getName() +" ...");

        THEMIS.getLicense();
        
        // Every widget field is null until this call, so it must come before setName, the tab
        // handling and populate.
        initComponents();
        // Window title and tooltip come from the package Bundle under the keys
        // CTL_ProjectTopComponent and HINT_ProjectTopComponent.
        setName(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("CTL_ProjectTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("HINT_ProjectTopComponent"));

        // this top component cannot be closed by user
        putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        // Together with the line above, these client properties pin the window: it cannot be
        // dragged to another mode, maximized or undocked.
        putClientProperty(TopComponent.PROP_DRAGGING_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_MAXIMIZATION_DISABLED, Boolean.TRUE);
        putClientProperty(TopComponent.PROP_UNDOCKING_DISABLED, Boolean.TRUE);
        
        // richtige Tab-Behandlung in TextAreas sicherstellen
        THEMIS.removeUsualTabBehavior(fldProjectLocation);
        THEMIS.removeUsualTabBehavior(fldProjectInfo);
        THEMIS.removeUsualTabBehavior(fldProjectClient);

        // First fill of the form. If no project is open yet, the else branch blanks the fields and
        // the final block disables every editable control.
        populate();
        
        // Backgrounds setzen
        btnSyncAnalyse.setOpaque(true);
        // The analyse, conflicts and execute buttons must paint their background for the green,
        // red and light grey states that populateSync and the sync handlers set. Many Swing look
        // and feels skip the background of a non-opaque button.
        btnSyncConflicts.setOpaque(true);
        btnSyncExecute.setOpaque(true);
        
        // Dropping a file on the photo label handles it like the select button does. The file
        // becomes currentFoto and goes through saveMedia, which renders it, warns when it cannot
        // be shown, and otherwise stores it in the "projectimage" upload attribute.
        new DropTarget(lblFotoDisplay, new ThemisDropTargetListener(false, false) {

                @Override
                public void dropFileAction(File f, DropTargetDropEvent evt) {
                    // Runs for each dropped file the listener passes on. saveMedia itself does
                    // nothing when no project is open.
                    currentFoto = f;
                    saveMedia(lblFotoDisplay, "projectimage", currentFoto);
                }
            });

        // Same drop handling for the logo label, storing into the "projectlogo" upload attribute.
        new DropTarget(lblLogoDisplay, new ThemisDropTargetListener(false, false) {

                @Override
                public void dropFileAction(File f, DropTargetDropEvent evt) {
                    currentLogo = f;
                    saveMedia(lblLogoDisplay, "projectlogo", currentLogo);
                }
            });
        
        // Registration comes last so that onAction never runs before the widgets exist and have
        // been filled once.
        ThemisActionProvider.getInstance().register(this);

        project.getLogger().info("... done initialising " + getClass().getName()+ " - Version " + ThemisProject.VERSION);
    }

    /**
     * Reacts to only two action kinds and ignores all others. PROJECT_OPENED refills the form from
     * the newly open project. PROJECT_CLOSED first closes any open master, then blanks the form,
     * then resets the synchronisation controls with analyse disabled.
     */
    @Override
    public void onAction(ThemisAction action) {
        if (action.is(ThemisAction.PROJECT_OPENED)) {
            populate();
        } else if (action.is(ThemisAction.PROJECT_CLOSED)) {
            // The master is closed without export and without triggers, the same Closing setup
            // used by execute and the close-master button. The isOpen check skips the close when
            // no master was selected.
            if (master != null && master.isOpen()) master.close(new Closing().withoutExport().withoutTrigger(), null);
            populate();
            // With master closed, populateSync takes its else branch: it clears the master counts
            // and results and re-enables master selection.
            populateSync(false);
        }
    }

    /**
     * Copies the project element's attributes into the form when a project is open, or blanks the
     * fields when none is. In both cases it ends with the same enable rule. It runs from the
     * constructor, from componentOpened and on both project actions, so it must stay safe to call
     * repeatedly.
     */
    private void populate() {
        if (project.isOpen()) {
            // CmsProject element whose named attributes hold the form's values. applyProjectInfo
            // writes the same five attribute names back.
            CmsProject p = project.getProjectElement();
            
            // Projektdetails auf UI übertragen
            fldProjectTitle.setText(p.getAttributeValue("projecttitle"));
            fldProjectClient.setText(p.getAttributeValue("customer"));
            fldProjectNumber.setText(p.getAttributeValue("projectnumber"));
            fldProjectLocation.setText(p.getAttributeValue("projectlocation"));
            // Path and name are split from the project folder. For a folder /data/projects/Bridge,
            // the path field shows "/data/projects" and the name field shows "Bridge". Both fields
            // are disabled for editing and are not written back on save.
            fldProjectPath.setText(project.getProjectFolder().getParent());
            fldProjectName.setText(project.getProjectFolder().getName());
            fldProjectInfo.setText(p.getAttributeValue("info"));
            
            // Foto & Logo
            populateMedia(p);

            
            // Statistische Daten
            updateProjectStats();
            
            // other statistics
            Date dt = project.getLastAccessDate();
            // An empty string stands in when the project has no last access date. Otherwise the
            // date is formatted with the project's own time zone.
            fldLastAccess1.setText(dt == null ? "": Util.formatDate(dt, Util.DATETIME_READ, project.getTimeZone()));
            // These counts fill the "1" column of the comparison grid. populateSync fills the
            // matching "2" fields from the master.
            fldCountLocation1.setText(Integer.toString(project.getLocationCount()));
            fldCountObservation1.setText(Integer.toString(project.getObservationCount()));
            fldCountHistory1.setText(Integer.toString(project.getHistoryCount()));
            
            // Ereignisse
            ((DefaultComboBoxModel)fldEvent.getModel()).removeAllElements();
            // The combo box is emptied first, so repeated calls do not add the events twice. It
            // then receives CmsElementSummary objects through the raw model, although the field is
            // typed JComboBox<String>. The analyse handler casts the selected item back to
            // CmsElementSummary to read its id.
            ArrayList<CmsElementSummary> events = project.getEvents();
            for (CmsElementSummary event : events) {
                ((DefaultComboBoxModel)fldEvent.getModel()).addElement(event);
            }
            
        } else {
            // No project open: text fields, statistics and counts are blanked. The path and name
            // fields and the event list keep their previous contents.
            fldProjectClient.setText("");
            fldProjectInfo.setText("");
            fldProjectNumber.setText("");
            fldProjectLocation.setText("");
            fldProjectTitle.setText("");
            fldProjectStat.setText("");
            
            fldLastAccess1.setText("");
            fldCountLocation1.setText("");
            fldCountObservation1.setText("");
            fldCountHistory1.setText("");
            
            // Resets both images to their placeholder text and sets currentFoto and currentLogo to
            // null, so the resize listeners stop redrawing.
            clearMedia();
            
            // The license upgrade panel is hidden only on this branch. The open branch leaves its
            // visibility unchanged.
            panelLicenseUpgrade.setVisible(false);
        }
        // Enable rule for every editable control: a project must be open and the license level
        // must not be exactly NONE. For example, an open project under a NONE license gets all ten
        // controls disabled, and so does a closed project under any license.
        boolean projectOpen = project.isOpen();
        boolean insufficientLicense = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE);
        fldProjectClient.setEnabled(projectOpen && !insufficientLicense);
        fldProjectInfo.setEnabled(projectOpen && !insufficientLicense);
        fldProjectNumber.setEnabled(projectOpen && !insufficientLicense);
        fldProjectTitle.setEnabled(projectOpen && !insufficientLicense);
        btnSaveProject.setEnabled(projectOpen && !insufficientLicense);
        fldProjectLocation.setEnabled(projectOpen && !insufficientLicense);
        btnSelectFotoFile.setEnabled(projectOpen && !insufficientLicense);
        btnSelectLogoFile.setEnabled(projectOpen && !insufficientLicense);
        btnRemoveFoto.setEnabled(projectOpen && !insufficientLicense);
        btnRemoveLogo.setEnabled(projectOpen && !insufficientLicense);
    }
    
    /**
     * Builds the statistics text from the project's statistics Properties. Keys are sorted and any
     * key starting with "project." (ignoring case) is skipped. Each remaining key becomes a line
     * "label: value", with the label looked up under "projectstat." plus the key. Example: keys
     * Project.id, observations, locations sort to Project.id, locations, observations, because
     * upper case sorts first. Project.id is dropped, leaving two lines. Null statistics give an
     * empty text, which also clears the field.
     */
    private void updateProjectStats() {
        StringBuilder sb = new StringBuilder();
        Properties stats = project.getProjectStatistics();
        if (stats != null) {
            // stringPropertyNames takes keys from the Properties and its defaults. The list copy
            // can be sorted, since the returned set cannot.
            List<String> keyList = new ArrayList<String>(stats.stringPropertyNames());
            Collections.sort(keyList);
            for (String kk : keyList) {
                if (!kk.toLowerCase().startsWith("project.")) {
                    sb.append(project.getResourceText("projectstat." + kk) + ": " + stats.getProperty(kk) + "\n");
                }
            }
        }
        // Always overwrites the area, so the refresh button and populate both replace stale text.
        fldProjectStat.setText(sb.toString());
    }
    
    /**
     * Shows the last upload item of each media attribute, or the placeholder when the attribute
     * has none. saveMedia appends new uploads with addUpload, so the file added most recently
     * appears as the last item. The same steps run for the photo and then for the logo.
     */
    private void populateMedia(CmsProject projectEle) {
        List<UploadItem> itemsFoto = projectEle.getUploadAttribute("projectimage").getUploadItems();
        UploadItem foto = null;
        // The last item is chosen; an empty list leaves foto null and leads to clearFoto.
        if (! itemsFoto.isEmpty()) foto = itemsFoto.get(itemsFoto.size()-1);
        if (foto != null) {
            
            // Set before the listener is added, because both the listener and the immediate draw
            // below read currentFoto.
            currentFoto = foto.getFile();
            // Redraws the photo on the first resize that finds lastWidth at 0. Example: the first
            // resize reports width 200, so lastWidth becomes 200, the image is redrawn, and later
            // resizes are skipped. If the first resize reported width 0, lastWidth would stay 0
            // and the next resize would redraw again. Each call of populateMedia that finds a
            // photo adds one more such listener, each with its own lastWidth.
            lblFotoDisplay.addComponentListener(new ComponentAdapter() {
                private int lastWidth = 0;
                @Override
                public void componentResized(ComponentEvent ce) {
                    int newWidth = lblFotoDisplay.getWidth();
                    if (currentFoto != null) {
                        if (lastWidth == 0) {
                            lastWidth = newWidth;
                            ViewHelper.updateImage(lblFotoDisplay, currentFoto, -1, -1, project);
                        }
                    }
                }
            });

            // Immediate draw, in case the label already has its final size and no resize event
            // follows.
            ViewHelper.updateImage(lblFotoDisplay, currentFoto, -1, -1, project);
        } else {
            clearFoto();
        }
        
        // Logo pass, mirroring the photo pass above, with the "projectlogo" attribute,
        // lblLogoDisplay and currentLogo.
        List<UploadItem> itemsLogo = projectEle.getUploadAttribute("projectlogo").getUploadItems();
        UploadItem logo = null;
        if (! itemsLogo.isEmpty()) logo = itemsLogo.get(itemsLogo.size()-1);
        if (logo != null) {
            
            currentLogo = logo.getFile();
            // Same first-resize redraw as the photo listener, but reading currentLogo at event
            // time.
            lblLogoDisplay.addComponentListener(new ComponentAdapter() {
                private int lastWidth = 0;
                @Override
                public void componentResized(ComponentEvent ce) {
                    int newWidth = lblLogoDisplay.getWidth();
                    if (currentLogo != null) {
                        if (lastWidth == 0) {
                            lastWidth = newWidth;
                            ViewHelper.updateImage(lblLogoDisplay, currentLogo, -1, -1, project);
                        }
                    }
                }
            });
            
            // Immediate logo draw, as for the photo.
            ViewHelper.updateImage(lblLogoDisplay, currentLogo, -1, -1, project);
        } else {
            clearLogo();
        }
    }
    
    /**
     * Resets the photo state and display together: currentFoto becomes null, the icon is removed,
     * and the placeholder text is the same bundle key the label gets when it is built.
     */
    private void clearFoto() {
        currentFoto = null;
        lblFotoDisplay.setIcon(null);
        lblFotoDisplay.setText(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("ProjectTopComponent.lblFotoDisplay.text"));
    }
    /**
     * Logo counterpart of clearFoto, using the lblLogoDisplay text key.
     */
    private void clearLogo() {
        currentLogo = null;
        lblLogoDisplay.setIcon(null);
        lblLogoDisplay.setText(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("ProjectTopComponent.lblLogoDisplay.text"));
    }
    /**
     * Used when no project is open. Calls both clear methods, so both images and both current-file
     * fields are reset.
     */
    private void clearMedia() {
        clearFoto();
        clearLogo();
    }
    
    /**
     * Sets the synchronisation controls from the master's state. With a master open, its counts
     * and path are shown, selection is locked, and conflicts and execute are disabled in light
     * grey. Analyse is then enabled green when allowSync is true, or disabled red when it is
     * false. With no master open, every field is blanked, the sync buttons go light grey and
     * disabled, and only master selection is enabled.
     */
    private void populateSync(boolean allowSync) {
        if (master != null && master.isOpen()) {
            Date dt = master.getLastAccessDate();
            // Same date handling as the project's last access field, but using the master's own
            // time zone.
            fldLastAccess2.setText(dt == null ? "": Util.formatDate(dt, Util.DATETIME_READ, master.getTimeZone()));
            fldCountLocation2.setText(Integer.toString(master.getLocationCount()));
            fldCountObservation2.setText(Integer.toString(master.getObservationCount()));
            fldCountHistory2.setText(Integer.toString(master.getHistoryCount()));
            
            // The absolute master folder is shown in the non-editable master field. The else
            // branch blanks it.
            fldMasterProject.setText(master.getProjectFolder().getAbsolutePath());
            // Master selection is locked while a master is open, so master and masterFolder cannot
            // change in the middle of a synchronisation.
            btnMasterProject.setEnabled(false);
            btnSyncDetails.setEnabled(false);
            btnSyncConflicts.setEnabled(false);
            btnSyncConflicts.setBackground(Color.lightGray);
            btnSyncExecute.setEnabled(false);
            btnSyncExecute.setBackground(Color.lightGray);
            // allowSync is true only from selectMaster after acceptance. Calls after execute,
            // close-master and PROJECT_CLOSED pass false, so analyse is red there if the master
            // still reports open.
            if (allowSync) {
                btnSyncAnalyse.setEnabled(true);
                btnSyncAnalyse.setBackground(Color.GREEN);
            } else {
                btnSyncAnalyse.setEnabled(false);
                btnSyncAnalyse.setBackground(Color.red);
            }
        } else {
            fldMasterProject.setText("");
            btnMasterProject.setEnabled(true);
            
            // Results are cleared only on this branch. With a master open, the previous analysis
            // text stays visible.
            fldSyncResults.setText("");
            fldCountHistory2.setText("");
            fldCountLocation2.setText("");
            fldCountObservation2.setText("");
            fldLastAccess2.setText("");
            
            btnSyncAnalyse.setEnabled(false);
            btnSyncAnalyse.setBackground(Color.lightGray);
            btnSyncDetails.setEnabled(false);
            btnSyncConflicts.setEnabled(false);
            btnSyncConflicts.setBackground(Color.lightGray);
            btnSyncExecute.setEnabled(false);
            btnSyncExecute.setBackground(Color.lightGray);
        }
    }
    
    /**
     * Writes the five editable form values into the project element, saves it, fires
     * PROJECT_DETAILS_CHANGED and shows the saved message. When isActionDeniedForViewer returns
     * true it returns at once, before any attribute is changed. Nothing happens when no project is
     * open.
     */
    private void applyProjectInfo() {
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        
        if (project.isOpen()) {
            CmsProject p = project.getProjectElement();
            // Attribute names match those populate reads, so a save followed by populate shows the
            // same text.
            p.setAttributeValue("projecttitle", fldProjectTitle.getText());
            p.setAttributeValue("customer", fldProjectClient.getText());
            p.setAttributeValue("projectnumber", fldProjectNumber.getText());
            p.setAttributeValue("projectlocation", fldProjectLocation.getText());
            p.setAttributeValue("info", fldProjectInfo.getText());
            // The element is saved before the action fires, so the event follows the stored state.
            p.save();
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.PROJECT_DETAILS_CHANGED);
            Dialogs.getInstance().showInfoDialog("project.info-saved");
        }
    }
    
    /**
     * Asks for a master project folder, starting in the configured open-project folder, and opens
     * it into master. If its project element matches the current one (isSameElement), it is
     * accepted directly. Otherwise the user must confirm the notSameResource question. Only an
     * accepted folder is stored in masterFolder and enables analyse through populateSync(true).
     */
    private void selectMaster() {
        File f = new ThemisFileDialog(project.getResourceText("sync.dialog.select-master-project"), ThemisFileDialog.DIALOGTYPE.DIRECTORY, app.getSettings().getFolderOpenProject().getValue(true), null, null, null, false).getSelectedFile();
        // Only a folder that isProjectFolder accepts is opened. Any other choice ends in the
        // folder-not-a-directory error dialog.
        if (ThemisProject.isProjectFolder(f)) {
            master.open(f, null, null, false, false, false, null);
            // The element comparison needs the master already open, so open must come first.
            boolean doTransfer = master.getProjectElement().isSameElement(project.getProjectElement());
            if (! doTransfer) {
                doTransfer = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("ProjectTopComponent.notSameResource.text"));
            }
            // doTransfer is true here either because the elements match or because the user
            // confirmed, and populateSync receives it as allowSync.
            if (doTransfer) {
                this.masterFolder = f;
                populateSync(doTransfer);
            }
        } else {
            Dialogs.getInstance().showErrorDialog("sync.error.folder-not-a-directory");
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget before any of them is configured or laid out. The fields set here
        // are the ones declared in the variables block near the end of the class.
        syncPanel = new JPanel();
        jLabel15 = new JLabel();
        jLabel16 = new JLabel();
        fldLastAccess1 = new JTextField();
        jLabel17 = new JLabel();
        fldCountLocation1 = new JTextField();
        jLabel18 = new JLabel();
        fldCountObservation1 = new JTextField();
        fldCountObservation2 = new JTextField();
        fldCountLocation2 = new JTextField();
        fldLastAccess2 = new JTextField();
        jLabel22 = new JLabel();
        btnSyncAnalyse = new JButton();
        btnMasterProject = new JButton();
        jLabel23 = new JLabel();
        fldCountHistory1 = new JTextField();
        fldCountHistory2 = new JTextField();
        fldEvent = new JComboBox<>();
        fldMasterProject = new JTextField();
        jLabel26 = new JLabel();
        jLabel27 = new JLabel();
        jLabel28 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldSyncResults = new JTextArea();
        btnSyncExecute = new JButton();
        btnSyncConflicts = new JButton();
        btnSyncDetails = new JButton();
        jButton1 = new JButton();
        statisticPanel = new JPanel();
        jScrollPane6 = new JScrollPane();
        fldProjectStat = new JTextArea();
        jLabel11 = new JLabel();
        btnUpdateProjectStats = new JButton();
        mediaPanel = new JPanel();
        panelLicenseUpgrade = new JPanel();
        jScrollPane2 = new JScrollPane();
        fldLicenseUpgrade = new JTextArea();
        btnLicenseUpgrade = new JButton();
        mainPanel = new JPanel();
        jScrollPane7 = new JScrollPane();
        infoPanel = new JPanel();
        jLabel1 = new JLabel();
        jLabel9 = new JLabel();
        fldProjectNumber = new JTextField();
        fldProjectTitle = new JTextField();
        labelLocation = new JLabel();
        jScrollPane5 = new JScrollPane();
        fldProjectLocation = new JTextArea();
        jLabel14 = new JLabel();
        fldProjectPath = new JTextField();
        jLabel19 = new JLabel();
        fldProjectName = new JTextField();
        jLabel8 = new JLabel();
        jScrollPane4 = new JScrollPane();
        fldProjectClient = new JTextArea();
        jLabel10 = new JLabel();
        jScrollPane3 = new JScrollPane();
        fldProjectInfo = new JTextArea();
        jLabelFoto = new JLabel();
        lblFotoDisplay = new JLabel();
        btnSelectFotoFile = new JButton();
        btnRemoveFoto = new JButton();
        jLabelLogo = new JLabel();
        lblLogoDisplay = new JLabel();
        btnSelectLogoFile = new JButton();
        btnRemoveLogo = new JButton();
        btnSaveProject = new JButton();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        btnOpenFolder = new JButton();
        btnOpenFolder1 = new JButton();
        jLabel4 = new JLabel();

        jLabel15.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel15.text"));

        jLabel16.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel16, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel16.text"));

        fldLastAccess1.setFont(THEMIS.fontTextfield);
        fldLastAccess1.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldLastAccess1.text"));
        // The count and date fields are disabled read-only displays. Fields ending in 1 show the
        // open project (filled in populate), and fields ending in 2 show the master (filled in
        // populateSync).
        fldLastAccess1.setEnabled(false);
        fldLastAccess1.setMinimumSize(new Dimension(5, 30));
        fldLastAccess1.setPreferredSize(new Dimension(120, 30));

        jLabel17.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel17, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel17.text"));

        fldCountLocation1.setFont(THEMIS.fontTextfield);
        fldCountLocation1.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountLocation1.text"));
        fldCountLocation1.setEnabled(false);
        fldCountLocation1.setMinimumSize(new Dimension(5, 30));
        fldCountLocation1.setPreferredSize(new Dimension(120, 30));

        jLabel18.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel18, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel18.text"));

        fldCountObservation1.setFont(THEMIS.fontTextfield);
        fldCountObservation1.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountObservation1.text"));
        fldCountObservation1.setEnabled(false);
        fldCountObservation1.setMinimumSize(new Dimension(5, 30));
        fldCountObservation1.setPreferredSize(new Dimension(120, 30));

        fldCountObservation2.setFont(THEMIS.fontTextfield);
        fldCountObservation2.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountObservation2.text"));
        fldCountObservation2.setEnabled(false);
        fldCountObservation2.setMinimumSize(new Dimension(5, 30));
        fldCountObservation2.setPreferredSize(new Dimension(120, 30));

        fldCountLocation2.setFont(THEMIS.fontTextfield);
        fldCountLocation2.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountLocation2.text"));
        fldCountLocation2.setEnabled(false);
        fldCountLocation2.setMinimumSize(new Dimension(5, 30));
        fldCountLocation2.setPreferredSize(new Dimension(120, 30));

        fldLastAccess2.setFont(THEMIS.fontTextfield);
        fldLastAccess2.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldLastAccess2.text"));
        fldLastAccess2.setEnabled(false);
        fldLastAccess2.setMinimumSize(new Dimension(5, 30));
        fldLastAccess2.setPreferredSize(new Dimension(120, 30));

        jLabel22.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel22, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel22.text"));

        btnSyncAnalyse.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSyncAnalyse, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSyncAnalyse.text"));
        btnSyncAnalyse.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSyncAnalyse.setMinimumSize(new Dimension(3, 22));
        btnSyncAnalyse.setPreferredSize(new Dimension(120, 35));
        // Each button listener only forwards to its handler method further down, where the
        // behaviour lives.
        btnSyncAnalyse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSyncAnalyseActionPerformed(evt);
            }
        });

        btnMasterProject.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnMasterProject, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnMasterProject.text"));
        btnMasterProject.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnMasterProject.setMinimumSize(new Dimension(5, 22));
        btnMasterProject.setPreferredSize(new Dimension(190, 30));
        btnMasterProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnMasterProjectActionPerformed(evt);
            }
        });

        jLabel23.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel23, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel23.text"));

        fldCountHistory1.setFont(THEMIS.fontTextfield);
        fldCountHistory1.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountHistory1.text"));
        fldCountHistory1.setEnabled(false);
        fldCountHistory1.setMinimumSize(new Dimension(5, 30));
        fldCountHistory1.setPreferredSize(new Dimension(120, 30));

        fldCountHistory2.setFont(THEMIS.fontTextfield);
        fldCountHistory2.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldCountHistory2.text"));
        fldCountHistory2.setEnabled(false);
        fldCountHistory2.setMinimumSize(new Dimension(5, 30));
        fldCountHistory2.setPreferredSize(new Dimension(120, 30));

        fldEvent.setFont(THEMIS.fontList);
        // A DefaultComboBoxModel is installed here, and populate casts the model to that class
        // when refilling events.
        fldEvent.setModel(new DefaultComboBoxModel<>());
        fldEvent.setMinimumSize(new Dimension(5, 26));

        // The master path can only be set by selectMaster through populateSync, never typed, so
        // the field is not editable.
        fldMasterProject.setEditable(false);
        fldMasterProject.setFont(THEMIS.fontTextfield);
        fldMasterProject.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldMasterProject.text"));
        fldMasterProject.setPreferredSize(new Dimension(6, 30));

        jLabel26.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel26, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel26.text"));

        jLabel27.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel27, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel27.text"));

        jLabel28.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel28, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel28.text"));

        jScrollPane1.setMinimumSize(new Dimension(10, 20));

        // Results use the fixed-width font, so column-aligned analysis text keeps its columns.
        fldSyncResults.setColumns(20);
        fldSyncResults.setFont(THEMIS.fontTextfieldFixed);
        fldSyncResults.setRows(5);
        fldSyncResults.setMinimumSize(new Dimension(5, 16));
        jScrollPane1.setViewportView(fldSyncResults);

        btnSyncExecute.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSyncExecute, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSyncExecute.text"));
        btnSyncExecute.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSyncExecute.setMinimumSize(new Dimension(3, 22));
        btnSyncExecute.setPreferredSize(new Dimension(120, 35));
        btnSyncExecute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSyncExecuteActionPerformed(evt);
            }
        });

        btnSyncConflicts.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSyncConflicts, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSyncConflicts.text"));
        btnSyncConflicts.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSyncConflicts.setMinimumSize(new Dimension(3, 22));
        btnSyncConflicts.setPreferredSize(new Dimension(120, 35));
        btnSyncConflicts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSyncConflictsActionPerformed(evt);
            }
        });

        btnSyncDetails.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSyncDetails, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSyncDetails.text"));
        btnSyncDetails.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSyncDetails.setMinimumSize(new Dimension(5, 22));
        btnSyncDetails.setPreferredSize(new Dimension(120, 35));
        btnSyncDetails.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSyncDetailsActionPerformed(evt);
            }
        });

        jButton1.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(jButton1, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jButton1.text"));
        jButton1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        jButton1.setMinimumSize(new Dimension(5, 22));
        jButton1.setPreferredSize(new Dimension(190, 30));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // Horizontal layout of the sync panel, top to bottom: master label and path, select and
        // close buttons, headings, four comparison rows (label, project value, master value),
        // event heading and combo box, analyse/conflicts/execute buttons, results heading and
        // scrolled results, and the details button. The details button is offset by a fixed 254 px
        // gap.
        GroupLayout syncPanelLayout = new GroupLayout(syncPanel);
        syncPanel.setLayout(syncPanelLayout);
        syncPanelLayout.setHorizontalGroup(
            syncPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(syncPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel28, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel27, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fldEvent, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, syncPanelLayout.createSequentialGroup()
                        .addGroup(syncPanelLayout.createParallelGroup(Alignment.TRAILING, false)
                            .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                            .addComponent(jLabel18, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel16, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel17, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(syncPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel22, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldCountLocation1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldCountObservation1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldCountHistory1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldLastAccess1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(syncPanelLayout.createParallelGroup(Alignment.TRAILING)
                            .addComponent(fldCountObservation2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldCountLocation2, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldCountHistory2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabel26, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(fldLastAccess2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(1, 1, 1))
                    .addGroup(Alignment.TRAILING, syncPanelLayout.createSequentialGroup()
                        .addComponent(btnSyncAnalyse, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnSyncConflicts, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnSyncExecute, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, syncPanelLayout.createSequentialGroup()
                        .addGap(254, 254, 254)
                        .addComponent(btnSyncDetails, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(syncPanelLayout.createSequentialGroup()
                        .addComponent(btnMasterProject, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(Alignment.TRAILING, syncPanelLayout.createSequentialGroup()
                        .addComponent(jLabel15, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(fldMasterProject, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertical order follows the horizontal groups. The results scroll pane alone stretches
        // (default 262 px, up to Short.MAX_VALUE), so extra height goes to the analysis text.
        syncPanelLayout.setVerticalGroup(
            syncPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(syncPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel15)
                    .addComponent(fldMasterProject, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jButton1, GroupLayout.DEFAULT_SIZE, 33, Short.MAX_VALUE)
                    .addComponent(btnMasterProject, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel22)
                    .addComponent(jLabel26))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(fldLastAccess1, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel16, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addComponent(fldLastAccess2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel17, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountLocation1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountLocation2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel18, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountObservation1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountObservation2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel23, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountHistory1, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(fldCountHistory2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabel27)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(fldEvent, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(syncPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnSyncAnalyse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSyncExecute, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSyncConflicts, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabel28)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnSyncDetails, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6))
        );

        // Statistics panel: a heading, the stretching statistics area (default 192 px high) and
        // the refresh button, which calls updateProjectStats.
        jScrollPane6.setMinimumSize(new Dimension(10, 20));

        fldProjectStat.setColumns(20);
        fldProjectStat.setFont(THEMIS.fontTextfield);
        fldProjectStat.setLineWrap(true);
        fldProjectStat.setRows(3);
        fldProjectStat.setWrapStyleWord(true);
        fldProjectStat.setMinimumSize(new Dimension(10, 16));
        jScrollPane6.setViewportView(fldProjectStat);

        jLabel11.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel11.text"));

        btnUpdateProjectStats.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnUpdateProjectStats, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnUpdateProjectStats.text"));
        btnUpdateProjectStats.setMinimumSize(new Dimension(10, 32));
        btnUpdateProjectStats.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpdateProjectStatsActionPerformed(evt);
            }
        });

        GroupLayout statisticPanelLayout = new GroupLayout(statisticPanel);
        statisticPanel.setLayout(statisticPanelLayout);
        statisticPanelLayout.setHorizontalGroup(
            statisticPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(statisticPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(statisticPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                    .addGroup(statisticPanelLayout.createSequentialGroup()
                        .addComponent(jLabel11)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(btnUpdateProjectStats, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        statisticPanelLayout.setVerticalGroup(
            statisticPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, statisticPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel11)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane6, GroupLayout.DEFAULT_SIZE, 192, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnUpdateProjectStats, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The media panel holds only the license upgrade panel. populate hides that inner panel
        // when no project is open.
        mediaPanel.setLayout(new GridBagLayout());

        fldLicenseUpgrade.setEditable(false);
        fldLicenseUpgrade.setColumns(20);
        fldLicenseUpgrade.setFont(THEMIS.fontTextfield);
        fldLicenseUpgrade.setLineWrap(true);
        fldLicenseUpgrade.setRows(5);
        fldLicenseUpgrade.setWrapStyleWord(true);
        fldLicenseUpgrade.setMinimumSize(new Dimension(5, 16));
        jScrollPane2.setViewportView(fldLicenseUpgrade);

        btnLicenseUpgrade.setFont(THEMIS.fontButton);
        btnLicenseUpgrade.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnLicenseUpgrade, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnLicenseUpgrade.text"));
        btnLicenseUpgrade.setMinimumSize(new Dimension(10, 40));
        btnLicenseUpgrade.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLicenseUpgradeActionPerformed(evt);
            }
        });

        GroupLayout panelLicenseUpgradeLayout = new GroupLayout(panelLicenseUpgrade);
        panelLicenseUpgrade.setLayout(panelLicenseUpgradeLayout);
        panelLicenseUpgradeLayout.setHorizontalGroup(
            panelLicenseUpgradeLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(jScrollPane2)
            .addComponent(btnLicenseUpgrade, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Upgrade panel: text area fixed at 105 px, button at 35 px, and a gap of up to 19 px that
        // absorbs the rest.
        panelLicenseUpgradeLayout.setVerticalGroup(
            panelLicenseUpgradeLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelLicenseUpgradeLayout.createSequentialGroup()
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnLicenseUpgrade, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 19, Short.MAX_VALUE))
        );

        mediaPanel.add(panelLicenseUpgrade, new GridBagConstraints());

        // Preferred size of the whole window. mainPanel's own preferred size below is 200 by 0.
        setPreferredSize(new Dimension(411, 462));

        mainPanel.setMinimumSize(new Dimension(10, 0));
        mainPanel.setPreferredSize(new Dimension(200, 0));
        mainPanel.setLayout(new BorderLayout());

        // Scrolling by one wheel unit moves 16 px instead of the Swing default of 1 px.
        jScrollPane7.getVerticalScrollBar().setUnitIncrement(16);

        infoPanel.setMinimumSize(new Dimension(100, 100));
        // Info panel grid. Column 0 holds labels and buttons, and the fields span columns 1 to 2.
        // Rows: 0 header, 1 path, 2 name, 3 title, 4 number, 5 location, 6 client, 7 info, 8 save
        // button, 9 to 11 photo, 12 to 14 logo, and 20 the filler label.
        infoPanel.setLayout(new GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel1.text"));
        jLabel1.setMinimumSize(new Dimension(70, 20));
        jLabel1.setPreferredSize(new Dimension(70, 20));
        // A new GridBagConstraints is made for each component, so no setting carries over from one
        // component to the next.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel1, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel9.text"));
        jLabel9.setMinimumSize(new Dimension(70, 20));
        jLabel9.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel9, gridBagConstraints);

        fldProjectNumber.setColumns(15);
        fldProjectNumber.setFont(THEMIS.fontTextfield);
        fldProjectNumber.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldProjectNumber.text"));
        fldProjectNumber.setMinimumSize(new Dimension(100, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        // Fields fill horizontally with weightx 1.0, so the field column takes all extra width
        // while labels keep their 70 px.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(fldProjectNumber, gridBagConstraints);

        fldProjectTitle.setColumns(15);
        fldProjectTitle.setFont(THEMIS.fontTextfield);
        fldProjectTitle.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldProjectTitle.text"));
        fldProjectTitle.setMinimumSize(new Dimension(100, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(fldProjectTitle, gridBagConstraints);

        labelLocation.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(labelLocation, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.labelLocation.text"));
        labelLocation.setMinimumSize(new Dimension(70, 20));
        labelLocation.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(labelLocation, gridBagConstraints);

        jScrollPane5.setMinimumSize(new Dimension(50, 80));
        jScrollPane5.setPreferredSize(new Dimension(50, 80));

        fldProjectLocation.setColumns(20);
        fldProjectLocation.setFont(THEMIS.fontTextfield);
        fldProjectLocation.setLineWrap(true);
        fldProjectLocation.setRows(3);
        fldProjectLocation.setWrapStyleWord(true);
        jScrollPane5.setViewportView(fldProjectLocation);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jScrollPane5, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel14.text"));
        jLabel14.setMaximumSize(new Dimension(40, 20));
        jLabel14.setMinimumSize(new Dimension(70, 20));
        jLabel14.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel14, gridBagConstraints);

        fldProjectPath.setColumns(15);
        fldProjectPath.setFont(THEMIS.fontTextfield);
        fldProjectPath.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldProjectPath.text"));
        fldProjectPath.setEnabled(false);
        fldProjectPath.setMaximumSize(new Dimension(200, 24));
        fldProjectPath.setMinimumSize(new Dimension(100, 24));
        fldProjectPath.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldProjectPathActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(fldProjectPath, gridBagConstraints);

        jLabel19.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel19, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel19.text"));
        jLabel19.setMaximumSize(new Dimension(29, 20));
        jLabel19.setMinimumSize(new Dimension(70, 20));
        jLabel19.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel19, gridBagConstraints);

        fldProjectName.setColumns(15);
        fldProjectName.setFont(THEMIS.fontTextfield);
        fldProjectName.setText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.fldProjectName.text"));
        fldProjectName.setEnabled(false);
        fldProjectName.setMinimumSize(new Dimension(100, 24));
        fldProjectName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldProjectNameActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(fldProjectName, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel8.text"));
        jLabel8.setMinimumSize(new Dimension(70, 20));
        jLabel8.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel8, gridBagConstraints);

        jScrollPane4.setMinimumSize(new Dimension(100, 80));
        jScrollPane4.setPreferredSize(new Dimension(100, 80));

        fldProjectClient.setColumns(20);
        fldProjectClient.setFont(THEMIS.fontTextfield);
        fldProjectClient.setLineWrap(true);
        fldProjectClient.setRows(3);
        fldProjectClient.setWrapStyleWord(true);
        jScrollPane4.setViewportView(fldProjectClient);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jScrollPane4, gridBagConstraints);

        jLabel10.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel10.text"));
        jLabel10.setMinimumSize(new Dimension(70, 20));
        jLabel10.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabel10, gridBagConstraints);

        jScrollPane3.setMinimumSize(new Dimension(100, 80));
        jScrollPane3.setPreferredSize(new Dimension(100, 80));

        fldProjectInfo.setColumns(20);
        fldProjectInfo.setFont(THEMIS.fontTextfield);
        fldProjectInfo.setLineWrap(true);
        fldProjectInfo.setRows(3);
        fldProjectInfo.setWrapStyleWord(true);
        jScrollPane3.setViewportView(fldProjectInfo);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jScrollPane3, gridBagConstraints);

        jLabelFoto.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabelFoto, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabelFoto.text"));
        jLabelFoto.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabelFoto.toolTipText"));
        jLabelFoto.setMinimumSize(new Dimension(70, 20));
        jLabelFoto.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabelFoto, gridBagConstraints);

        lblFotoDisplay.setFont(THEMIS.fontLabel);
        lblFotoDisplay.setHorizontalAlignment(SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblFotoDisplay, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.lblFotoDisplay.text"));
        lblFotoDisplay.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        // Minimum, preferred and maximum are all 200 by 150, so the label keeps a fixed box
        // whatever image ViewHelper puts in it.
        lblFotoDisplay.setMaximumSize(new Dimension(200, 150));
        lblFotoDisplay.setMinimumSize(new Dimension(200, 150));
        lblFotoDisplay.setPreferredSize(new Dimension(200, 150));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        // gridheight 3 lets the photo span rows 9 to 11, beside its label in row 9, the select
        // button in row 10 and the remove button in row 11.
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(lblFotoDisplay, gridBagConstraints);

        btnSelectFotoFile.setFont(THEMIS.fontButton);
        btnSelectFotoFile.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFotoFile, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSelectFotoFile.text"));
        btnSelectFotoFile.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSelectFotoFile.toolTipText"));
        btnSelectFotoFile.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSelectFotoFile.setMargin(new Insets(6, 14, 14, 14));
        btnSelectFotoFile.setMaximumSize(new Dimension(35, 35));
        btnSelectFotoFile.setMinimumSize(new Dimension(35, 35));
        btnSelectFotoFile.setPreferredSize(new Dimension(35, 35));
        btnSelectFotoFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFotoFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(btnSelectFotoFile, gridBagConstraints);

        btnRemoveFoto.setFont(THEMIS.fontButton);
        btnRemoveFoto.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveFoto, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnRemoveFoto.text"));
        btnRemoveFoto.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnRemoveFoto.toolTipText"));
        btnRemoveFoto.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemoveFoto.setMargin(new Insets(12, 12, 12, 12));
        btnRemoveFoto.setMaximumSize(new Dimension(35, 35));
        btnRemoveFoto.setMinimumSize(new Dimension(35, 35));
        btnRemoveFoto.setPreferredSize(new Dimension(35, 35));
        btnRemoveFoto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveFotoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(btnRemoveFoto, gridBagConstraints);

        jLabelLogo.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabelLogo, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabelLogo.text"));
        jLabelLogo.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabelLogo.toolTipText"));
        jLabelLogo.setMinimumSize(new Dimension(70, 20));
        jLabelLogo.setPreferredSize(new Dimension(70, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(jLabelLogo, gridBagConstraints);

        lblLogoDisplay.setFont(THEMIS.fontLabel);
        lblLogoDisplay.setHorizontalAlignment(SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblLogoDisplay, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.lblLogoDisplay.text"));
        lblLogoDisplay.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        lblLogoDisplay.setMaximumSize(new Dimension(200, 150));
        lblLogoDisplay.setMinimumSize(new Dimension(200, 150));
        lblLogoDisplay.setPreferredSize(new Dimension(200, 150));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Bottom inset of 15 px separates the logo block from the rows below.
        gridBagConstraints.insets = new Insets(5, 5, 15, 5);
        infoPanel.add(lblLogoDisplay, gridBagConstraints);

        btnSelectLogoFile.setFont(THEMIS.fontButton);
        btnSelectLogoFile.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectLogoFile, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSelectLogoFile.text"));
        btnSelectLogoFile.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSelectLogoFile.toolTipText"));
        btnSelectLogoFile.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSelectLogoFile.setMargin(new Insets(6, 14, 14, 14));
        btnSelectLogoFile.setMaximumSize(new Dimension(35, 35));
        btnSelectLogoFile.setMinimumSize(new Dimension(35, 35));
        btnSelectLogoFile.setPreferredSize(new Dimension(35, 35));
        btnSelectLogoFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectLogoFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(btnSelectLogoFile, gridBagConstraints);

        btnRemoveLogo.setFont(THEMIS.fontButton);
        btnRemoveLogo.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveLogo, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnRemoveLogo.text"));
        btnRemoveLogo.setToolTipText(NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnRemoveLogo.toolTipText"));
        btnRemoveLogo.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemoveLogo.setMargin(new Insets(12, 12, 12, 12));
        btnRemoveLogo.setMaximumSize(new Dimension(35, 35));
        btnRemoveLogo.setMinimumSize(new Dimension(35, 35));
        btnRemoveLogo.setPreferredSize(new Dimension(35, 35));
        btnRemoveLogo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveLogoActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        infoPanel.add(btnRemoveLogo, gridBagConstraints);

        btnSaveProject.setFont(THEMIS.fontButton);
        btnSaveProject.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveProject, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnSaveProject.text"));
        btnSaveProject.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSaveProject.setMaximumSize(new Dimension(92, 40));
        btnSaveProject.setMinimumSize(new Dimension(10, 40));
        btnSaveProject.setPreferredSize(new Dimension(92, 40));
        btnSaveProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // The save button spans all three columns in row 8, below the text fields, with a 15 px
        // gap under it.
        gridBagConstraints.insets = new Insets(5, 5, 15, 5);
        infoPanel.add(btnSaveProject, gridBagConstraints);

        // Header strip holding the heading, the open-folder button and the project management
        // button, fixed at 40 px high and unlimited in width.
        jPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        jPanel1.setMinimumSize(new Dimension(100, 40));
        jPanel1.setPreferredSize(new Dimension(233, 40));
        jPanel1.setLayout(new GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel2.text"));
        jLabel2.setMaximumSize(new Dimension(9999, 16));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 24;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        jPanel1.add(jLabel2, gridBagConstraints);

        btnOpenFolder.setFont(THEMIS.fontButton);
        btnOpenFolder.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_openProject24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnOpenFolder, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnOpenFolder.text"));
        btnOpenFolder.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnOpenFolder.setMaximumSize(new Dimension(100, 40));
        btnOpenFolder.setMinimumSize(new Dimension(100, 40));
        btnOpenFolder.setPreferredSize(new Dimension(100, 40));
        btnOpenFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 5;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        jPanel1.add(btnOpenFolder, gridBagConstraints);

        btnOpenFolder1.setFont(THEMIS.fontButton);
        btnOpenFolder1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_releaseInfo.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnOpenFolder1, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.btnOpenFolder1.text"));
        btnOpenFolder1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnOpenFolder1.setMaximumSize(new Dimension(100, 40));
        // Null minimum and preferred sizes make Swing compute them from the icon and text, and
        // ipadx 25 adds width on top of that.
        btnOpenFolder1.setMinimumSize(null);
        btnOpenFolder1.setPreferredSize(null);
        btnOpenFolder1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOpenFolder1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 25;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(6, 6, 6, 6);
        jPanel1.add(btnOpenFolder1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        infoPanel.add(jPanel1, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(ProjectTopComponent.class, "ProjectTopComponent.jLabel4.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 20;
        // The filler label takes the remaining columns and rows with weight 1.0 in both
        // directions, so spare space collects at the bottom and the form rows stay at the top.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        infoPanel.add(jLabel4, gridBagConstraints);

        jScrollPane7.setViewportView(infoPanel);

        mainPanel.add(jScrollPane7, BorderLayout.CENTER);

        // Only mainPanel is placed directly in this component. It holds the scrolled info panel,
        // with defaults of 423 by 595 px.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 423, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 595, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saving goes through applyProjectInfo, which holds the license and open-project checks.
     */
    private void btnSaveProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSaveProjectActionPerformed
        applyProjectInfo();
    }//GEN-LAST:event_btnSaveProjectActionPerformed

    /**
     * First step of the synchronisation sequence.
     */
    private void btnMasterProjectActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnMasterProjectActionPerformed
        selectMaster();
    }//GEN-LAST:event_btnMasterProjectActionPerformed

    /**
     * Second step. It needs masterFolder from selectMaster and reopens master from it, because
     * execute or close-master may have closed it since. It then builds a fresh
     * SynchronisationManager for the selected event. The buttons are set from the result: with
     * conflicts, only the conflicts button is offered (red); without conflicts, execute is offered
     * (green). The results text and the details button are updated in both cases.
     */
    private void btnSyncAnalyseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSyncAnalyseActionPerformed
        if (this.masterFolder != null) {
            master.open(masterFolder, null, null, false, false, false, null);
            // The combo box holds CmsElementSummary objects placed there by populate, so the cast
            // gives access to the event id.
            long idEvent = ((CmsElementSummary) fldEvent.getSelectedItem()).getId();
            project.getCurrentEvent();
            syncmanager = new SynchronisationManager(project, master, idEvent);
            // analyse returns the text shown in the results area. The conflict list checked below
            // is read from the same manager afterwards.
            String result = syncmanager.analyse(false);
            
            fldSyncResults.setText(result);
            btnSyncDetails.setEnabled(true);
            if (syncmanager.getConflictTasks().size() > 0) {
                btnSyncConflicts.setEnabled(true);
                btnSyncConflicts.setBackground(Color.RED);
                btnSyncExecute.setEnabled(false);
                btnSyncExecute.setBackground(Color.lightGray);
            } else {
                btnSyncConflicts.setEnabled(false);
                btnSyncConflicts.setBackground(Color.lightGray);
                btnSyncExecute.setEnabled(true);
                btnSyncExecute.setBackground(Color.GREEN);
            }
        } else {
            // A missing master is reported with the masterUndefined text from the bundle.
            Dialogs.getInstance().showErrorDialog(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("ProjectTopComponent.masterUndefined.text"));
        }
            
    }//GEN-LAST:event_btnSyncAnalyseActionPerformed

    private void fldProjectPathActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldProjectPathActionPerformed
    }//GEN-LAST:event_fldProjectPathActionPerformed

    /**
     * Last step. Runs the transfer on the manager from the most recent analysis, with a progress
     * handler, and waits for a confirmation. It then closes the master and resets the sync
     * controls with analyse disabled. The button is enabled only by the analyse or conflicts
     * handlers, after a manager exists and has no open conflicts.
     */
    private void btnSyncExecuteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSyncExecuteActionPerformed
        ThemisProgressHandler p = new ThemisProgressHandler("Ereignis \u00fcbertragen"); 
        syncmanager.execute(p);
        p.doneWithConfirm("FERTIG");
        // The master is closed with the same Closing setup as on PROJECT_CLOSED. masterFolder
        // stays set, so a later analyse can reopen it without selecting again.
        master.close(new Closing().withoutExport().withoutTrigger(), null);
        populateSync(false);
    }//GEN-LAST:event_btnSyncExecuteActionPerformed

    /**
     * Opens the conflict panel for the current manager and, after showOkDialog returns, checks
     * every conflict task. Only when all are solved does it switch to execute (green) and show the
     * manager's updated result text. Otherwise the buttons stay as they are, so the user can open
     * the panel again.
     */
    private void btnSyncConflictsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSyncConflictsActionPerformed
        if (this.syncmanager != null) {
            if ((master != null) && master.isOpen()) {
                SynchronisationConflictPanel dlg = new SynchronisationConflictPanel(project, master, syncmanager);
                Dialogs.getInstance().showOkDialog(dlg, "Konflikte");
                ArrayList<SynchronisationTask> conflicts = syncmanager.getConflictTasks();
                boolean solved = true;
                // solved starts true and is combined with AND for each task. An empty list
                // therefore counts as solved, and one unsolved conflict makes it false. Each task
                // is cast to SynchronisationConflict to read isSolved.
                for (SynchronisationTask t : conflicts) {
                    solved = solved && ((SynchronisationConflict) t).isSolved();
                }
                if (solved) {
                    btnSyncConflicts.setEnabled(false);
                    btnSyncConflicts.setBackground(Color.lightGray);
                    btnSyncExecute.setEnabled(true);
                    btnSyncExecute.setBackground(Color.GREEN);
                    String result = syncmanager.getResult();
                    fldSyncResults.setText(result);
                }
            }
        }
    }//GEN-LAST:event_btnSyncConflictsActionPerformed

    /**
     * Shows the details panel for the last manager. The button is enabled only by the analyse
     * handler, and the null check covers any call made before an analysis.
     */
    private void btnSyncDetailsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSyncDetailsActionPerformed
        if (this.syncmanager != null) {
            SynchronisationPanel dlg = new SynchronisationPanel(project, master, syncmanager);
            Dialogs.getInstance().showOkDialog(dlg, "Sync");
        }
    }//GEN-LAST:event_btnSyncDetailsActionPerformed

    /**
     * Closes the master on request and resets the sync controls. Once the master reports closed,
     * populateSync takes its else branch and enables master selection again.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        if (master != null) {
            master.close(new Closing().withoutExport().withoutTrigger(), null);
            populateSync(false);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void btnLicenseUpgradeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLicenseUpgradeActionPerformed
        if (Dialogs.getInstance().showConfirmDialog("license.upgrade-confirm")) {
        }
    }//GEN-LAST:event_btnLicenseUpgradeActionPerformed

    
    /**
     * Recomputes the statistics text on demand. populate runs the same method, but only when a
     * project is open.
     */
    private void btnUpdateProjectStatsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpdateProjectStatsActionPerformed
        updateProjectStats();
    }//GEN-LAST:event_btnUpdateProjectStatsActionPerformed


    /**
     * Returns the image file chosen in a dialog that starts in the application's current folder
     * and uses the image filter. Returns null when no project is open or when the dialog throws.
     * Callers pass only a non-null result to saveMedia, so a cancelled dialog stores nothing.
     */
    private File selectMedia() {
        if (project.isOpen()) {
            try {
                return new ThemisFileDialog(bundle.getString("DIALOG_TITLE_FILECHOOSER"), ThemisFileDialog.DIALOGTYPE.OPEN, app.getCurrentFolder(), null, THEMIS.getImageFilter(), null, false).getSelectedFile();
            } catch (Exception e) {
           }
        }
        return null;
    }
    
    /**
     * Shows and stores an image, or clears it. A non-null file is first rendered into the label.
     * If ViewHelper leaves no icon, a warning appears and nothing is stored. Otherwise the file is
     * appended to the named upload attribute. A null file clears the attribute. The element is
     * saved in both of those cases, and nothing happens when no project is open.
     */
    private void saveMedia(JLabel imageDisplay, String uploadAttribute, File imageFile) {
        if (project.isOpen()) {
            try {
                CmsProject projectEle = project.getProjectElement();
                if (imageFile != null) {
                    ViewHelper.updateImage(imageDisplay, imageFile, -1, -1, project);
                    // A null icon after updateImage is the only check on the file, so an image
                    // that cannot be displayed is never added as an upload.
                    if (imageDisplay.getIcon() == null) {
                        Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle("at/grid/themis/application/project/Bundle").getString("WARNING_FOTO_REQUIREMENT"));
                        return;
                    }
                    // addUpload appends to the list, and populateMedia shows the last item, so the
                    // newest file is the one displayed after a refill.
                    projectEle.getUploadAttribute(uploadAttribute).addUpload(imageFile);
                } else {
                    projectEle.getUploadAttribute(uploadAttribute).clear();
                }
                projectEle.save();
            } catch (Exception e) {
           }
        }
    }

    /**
     * A null result from selectMedia (no project open, or no file chosen) returns before
     * currentFoto or the stored upload changes.
     */
    private void btnSelectFotoFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFotoFileActionPerformed
        File f = selectMedia();
        if (f == null) return;
        currentFoto = f;
        saveMedia(lblFotoDisplay, "projectimage", currentFoto);
    }//GEN-LAST:event_btnSelectFotoFileActionPerformed

    /**
     * Removing needs a confirmation. The stored photo attribute is cleared and saved before the
     * display is reset, so the label only goes blank after the element has been saved.
     */
    private void btnRemoveFotoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveFotoActionPerformed
        if (project.isOpen()) {
            if (Dialogs.getInstance().showConfirmDialog("dialog.confirm-delete")) {
                project.getProjectElement().getUploadAttribute("projectimage").clear();
                project.getProjectElement().save();
                clearFoto();
            }
        }
    }//GEN-LAST:event_btnRemoveFotoActionPerformed

    /**
     * Logo counterpart of the photo select handler, storing into "projectlogo".
     */
    private void btnSelectLogoFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectLogoFileActionPerformed
        File f = selectMedia();
        if (f == null) return;
        currentLogo = f;
        saveMedia(lblLogoDisplay, "projectlogo", currentLogo);
    }//GEN-LAST:event_btnSelectLogoFileActionPerformed

    /**
     * Logo counterpart of the photo remove handler, with the same confirmation and save order.
     */
    private void btnRemoveLogoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveLogoActionPerformed
        if (project.isOpen()) {
            if (Dialogs.getInstance().showConfirmDialog("dialog.confirm-delete")) {
                project.getProjectElement().getUploadAttribute("projectlogo").clear();
                project.getProjectElement().save();
                clearLogo();
            }
        }
    }//GEN-LAST:event_btnRemoveLogoActionPerformed

    private void fldProjectNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_fldProjectNameActionPerformed
    }//GEN-LAST:event_fldProjectNameActionPerformed

    /**
     * Opens the folder that contains the project folder in the desktop's file manager through
     * java.awt.Desktop. An IOException is caught and ends the handler with no other action.
     */
    private void btnOpenFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenFolderActionPerformed
        if (project.isOpen()) {
            try {
                java.awt.Desktop.getDesktop().open(project.getProjectFolder().getParentFile());
            } catch(IOException e) {
            }
        }
    }//GEN-LAST:event_btnOpenFolderActionPerformed

    private void btnOpenFolder1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOpenFolder1ActionPerformed
        // JavaFX project management dialog, 800 by 700, owned by the main window. The variable is
        // final so the wizard's anonymous subclass can close it.
        final JavaFxSwingDialog dlg = new JavaFxSwingDialog("projectmanagement", 800, 700).setParentFrame(THEMIS.getMainWindow());
        ProjectManageWizard pmw = new ProjectManageWizard() {
            // Cancelling in this wizard still runs apply() before closing the dialog, so changes
            // made in the wizard are kept.
            @Override
            protected void onCancel(javafx.event.ActionEvent t) {
                apply();
                dlg.close();
            }
        };
        dlg.setContent(pmw);
        dlg.show();
    }//GEN-LAST:event_btnOpenFolder1ActionPerformed

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnLicenseUpgrade;
    /**
     * Widget fields assigned in initComponents. The class methods read and write them only after
     * the constructor has called it.
     */
    private JButton btnMasterProject;
    private JButton btnOpenFolder;
    private JButton btnOpenFolder1;
    private JButton btnRemoveFoto;
    private JButton btnRemoveLogo;
    private JButton btnSaveProject;
    private JButton btnSelectFotoFile;
    private JButton btnSelectLogoFile;
    private JButton btnSyncAnalyse;
    private JButton btnSyncConflicts;
    private JButton btnSyncDetails;
    private JButton btnSyncExecute;
    private JButton btnUpdateProjectStats;
    private JTextField fldCountHistory1;
    private JTextField fldCountHistory2;
    private JTextField fldCountLocation1;
    private JTextField fldCountLocation2;
    private JTextField fldCountObservation1;
    private JTextField fldCountObservation2;
    /**
     * Declared as a combo of String, but populate fills it with CmsElementSummary objects through
     * the raw model, and the analyse handler casts the selection back.
     */
    private JComboBox<String> fldEvent;
    private JTextField fldLastAccess1;
    private JTextField fldLastAccess2;
    private JTextArea fldLicenseUpgrade;
    private JTextField fldMasterProject;
    private JTextArea fldProjectClient;
    private JTextArea fldProjectInfo;
    private JTextArea fldProjectLocation;
    private JTextField fldProjectName;
    private JTextField fldProjectNumber;
    private JTextField fldProjectPath;
    private JTextArea fldProjectStat;
    private JTextField fldProjectTitle;
    private JTextArea fldSyncResults;
    private JPanel infoPanel;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel2;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel26;
    private JLabel jLabel27;
    private JLabel jLabel28;
    private JLabel jLabel4;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabelFoto;
    private JLabel jLabelLogo;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane7;
    private JLabel labelLocation;
    /**
     * Display labels for photo and logo. They are also the drop targets set up in the constructor,
     * and the resize listeners from populateMedia are attached to them.
     */
    private JLabel lblFotoDisplay;
    private JLabel lblLogoDisplay;
    private JPanel mainPanel;
    private JPanel mediaPanel;
    private JPanel panelLicenseUpgrade;
    private JPanel statisticPanel;
    private JPanel syncPanel;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
        // Refills the form each time the window opens, so it reflects the project's state at that
        // moment, not at construction.
        populate();
    }

    /**
     * Closing needs no cleanup here. The listener registration and any open master stay as they
     * are.
     */
    @Override
    public void componentClosed() {
    }

    /**
     * Stores only a version marker in the given properties. No form or project data is written.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads the version marker and does not use its value. The form's contents come from populate
     * when the window opens.
     */
    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }


}
