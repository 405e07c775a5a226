/*
 * A Swing panel that lists the projects stored on a cloud server picked by a server code, shows
 * details of the selected project, and downloads, creates, imports or deletes projects. Entering a
 * code, pressing show or choosing the default code calls loadProjects, which resolves the server,
 * stores the code in servercode and fills the list model; selecting an entry calls
 * showProjectDetails. The download and create buttons run downloadFiles or createProject for each
 * selected entry inside a cancellable progress task. Each of these builds a local project in a
 * chosen folder, loads the downloaded files into it and closes it again. The import button adds
 * one project's files to the project already open, and delete removes the selection on the server
 * and from the list.
 */
package at.grid.themis.special.grid;

import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.ontology.Closing;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisFolder;
import at.grid.themis.ontology.server.ThemisCloudProjectInfo;
import at.grid.themis.ontology.server.ThemisCloudServer;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.JDOMException;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Panel, um Projekte auf einem THEMIS CLOUD Server anzuzeigen, herunterzuladen
 * und zu löschen.
 */
public class ThemisServerManagePanel extends ThemisPanel {

    /**
     * Code last passed to loadProjects. showProjectDetails, downloadFiles, createProject and
     * loadIntoProject resolve the server from it, so they act on the server whose projects were
     * listed, even if the text field was edited since. It stays null until a list has been loaded,
     * and those methods then stop early when fromCode gives no server.
     */
    private String servercode = null;


    /**
     * Creates new form ThemisServerManagePanel
     */
    public ThemisServerManagePanel() {
        // Must run first, because every other method and the second constructor use the components
        // it creates.
        initComponents();

    }

    /**
     * Shows the given server code; with load=true its projects are loaded right away.
     */
    public ThemisServerManagePanel(String servercode, boolean load) {
        // Chaining to the no-argument constructor builds the components before the field is
        // filled.
        this();
        fldServerCode.setText(servercode);
        if (load) {
            // With load=false the code is only shown, and the list stays empty until the user
            // presses show or confirms the field.
            loadProjects(servercode);
        }
    }

    /**
     * wenn im Feld fldServerCode ein servercode eingetragen ist, dann verbinde
     * zu diesem Servercode und lade die vorhandenen Projekte.
     */
    private void loadProjects(String servercode) {
        // The code is stored before the server is resolved, so an unknown code still replaces the
        // remembered one and later detail or download calls then find no server.
        this.servercode = servercode;
        ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);

        // For an unknown code the URL field and the current list are left untouched.
        if (server == null) {
            return;
        }
        // The URL comes from the resolved server, not from the text the user typed.
        fldUrl.setText(server.getUrl());

        ((DefaultListModel) lstProjects.getModel()).clear();
        // The progress task adds each project info the server reports to the list model, in the
        // order the server returns them. The list must use a DefaultListModel for the cast to
        // work, which initComponents sets up.
        ThemisTaskWithDialog.createTaskWithCounter("Lade Projektinfos", (ph) -> {

            server.getProjectsOnServer(ph).stream()
                    .forEach(info -> {
                        ((DefaultListModel) lstProjects.getModel()).addElement(info);
                    });

        });

        // Asks Swing to lay out and redraw the list after its model has been replaced.
        lstProjects.revalidate();
        lstProjects.repaint();
    }

    /**
     * zeigt die Details des ausgewählten Projekts an.
     */
    private void showProjectDetails(ThemisCloudProjectInfo info) {
        // Fields are cleared first, so a null selection or an unknown server leaves them empty.
        // Address, done jobs and source are not part of this reset and keep their earlier text on
        // such an early return.
        fldTitel.setText("");
        fldSonstiges.setText("");
        fldUuid.setText("");
        fldCount.setText("");
        fldLastAccess.setText("");
        ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);
        if (server == null || info == null) {
            return;
        }

        fldTitel.setText(info.getTitle());
        StringBuilder sb = new StringBuilder();
        Properties props = info.getProjectInfos();
        // Project number, customer and info are each added only when they have a value. Every line
        // break inside a value is followed by two spaces so that continuation lines are indented;
        // for example customer "A\nB" becomes "Auftraggeber: \n  A\n  B\n".
        if (Util.hasStringValue(props.getProperty("projectnumber"))) {
            sb.append("Projektnummer: \n  " + props.getProperty("projectnumber").replaceAll("\n", "\n  ")).append("\n");
        }
        if (Util.hasStringValue(props.getProperty("customer"))) {
            sb.append("Auftraggeber: \n  " + props.getProperty("customer").replaceAll("\n", "\n  ")).append("\n");
        }
        if (Util.hasStringValue(props.getProperty("info"))) {
            sb.append("Info: \n  " + props.getProperty("info").replaceAll("\n", "\n  ")).append("\n");
        }
        fldSonstiges.setText(sb.toString());
        // Moves the caret to the start so the text area shows the first line rather than scrolling
        // to the end.
        fldSonstiges.setCaretPosition(0);

        fldAddress.setText(props.getProperty("projectlocation", ""));
        fldAddress.setCaretPosition(0);

        fldUuid.setText(info.getUuid());
        // getDataCount is always queried, but its number is replaced by "<keine Daten>" when the
        // info has no file details for project.themis.
        String count = Integer.toString(server.getDataCount(info.getUuid()));
        if (!info.hasFileDetails("project.themis")) {
            count = "<keine Daten>";
        }
        String count2 = Integer.toString(server.getDoneJobsCount(info.getUuid()));
        fldCount.setText(count);
        fldDoneJobs.setText(count2);

        String lastAccess = "";
        // Last access is the modification time of project.themis, formatted in the application's
        // time zone. It stays blank when that file has no details.
        if (info.hasFileDetails("project.themis")) {
            lastAccess = Util.formatDate(info.getFileDetails("project.themis").getModified(), Util.DATETIME_READ, app.getTimeZone());
        }
        fldLastAccess.setText(lastAccess);

        // Source is shown as computer and path joined by " @ "; when both are missing, only " @ "
        // remains.
        fldSource.setText(props.getProperty("computer", "") + " @ " + props.getProperty("path", ""));
    }

    /**
     * lädt die angegebenen Projektdateien vom Server herunter. Returns false, after showing an
     * error, when the project could not be downloaded in full.
     */
    private boolean downloadFiles(ThemisCloudProjectInfo info, File folder, ProgressHandler ph) {
        // Returns false without any dialog when there is no info, no server for the stored code or
        // no UUID. Only download itself shows an error.
        if (info == null) {
            return false;
        }

        ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);
        String uuid = info.getUuid();
        if (server == null || uuid == null) {
            return false;
        }

        // Without a progress handler the project is just downloaded into folder as given, with no
        // project created. loadIntoProject relies on this path to fill its temporary folder.
        if (ph == null) {
            return download(server, info, folder, ph);
        }
        // The folder name comes from the title, or from the UUID if the title is empty.
        // Windows-invalid characters \ / : * ? " < > | are then removed, and "projekt" is used if
        // nothing is left; for example "A/B: C" becomes "AB C".
        String fn = info.getTitle();
        if (fn.isEmpty()) {
            fn = info.getUuid();
        }
        fn = fn.replaceAll("[\\\\/:*?\"<>|]", "");
        if (fn.isEmpty()) {
            fn = "projekt";
        }
        // Util.getUniqueFile picks the target below folder from the cleaned name. The files are
        // downloaded there before the project is created at the same place.
        File fld = Util.getUniqueFile(folder, fn);
        if (!download(server, info, fld, ph)) {
            return false;
        }

        ThemisFolder tf = new ThemisFolder(fld); // Projekt erzeugen und öffnen
        // If createProject does not leave a project open, the new folder is opened explicitly,
        // because the loads below act on the open project.
        project.createProject(tf, ph);
        if (!project.isOpen()) {
            project.openProject(tf, true, ph);
        }

        // The server copy is downloaded a second time into the temp subfolder, and the files are
        // read from there. If this fails, the new project is closed without prompts, export or
        // triggers, and false is returned.
        File fldTemp = new File(fld, "temp");
        if (!download(server, info, fldTemp, ph)) {
            project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
            return false;
        }

        try {
            // templates.themis is loaded after setAsProjectTemplate. plans.themis and
            // project.themis are loaded after setAsSpecific, and the data subfolder is not read
            // here.
            ThemisFile themisfile = new ThemisFile().setAsProjectTemplate();
            themisfile.loadFromFile(new File(fldTemp, "templates.themis"), false);

            themisfile.setAsSpecific();
            themisfile.loadFromFile(new File(fldTemp, "plans.themis"), false);

            themisfile.loadFromFile(new File(fldTemp, "project.themis"), false);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (JDOMException ex) {
            Exceptions.printStackTrace(ex);
        }

        // Closes the project without asking, exporting or firing triggers, so a batch of downloads
        // runs without user interaction.
        project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
        return true;
    }

    /**
     * Downloads the project into folder. Returns false, after showing an error, when it could not
     * be downloaded in full.
     */
    private boolean download(ThemisCloudServer server, ThemisCloudProjectInfo info, File folder, ProgressHandler ph) {
        // This is the only place that shows the incomplete-download error. Every caller gets the
        // dialog on failure and only has to react to false.
        if (server.downloadProject(info.getUuid(), folder, ph)) {
            return true;
        }
        app.getDialog().showErrorDialog("Das Projekt " + info.getTitle() + " konnte nicht vollständig vom Server geladen werden.");
        return false;
    }

    /**
     * Erzeugt ein neues THEMIS-Projekt und läd die angegebenen Dateien herunter
     */
    private void createProject(ThemisCloudProjectInfo info, File folder, ProgressHandler ph) {
        // Returns silently, without a dialog, when there is no info, no server for the stored code
        // or no UUID.
        if (info == null) {
            return;
        }

        ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);
        String uuid = info.getUuid();
        if (server == null || uuid == null) {
            return;
        }

        // The folder name is derived exactly as in downloadFiles: title, else UUID, minus \ / : *
        // ? " < > |, else "projekt".
        String fn = info.getTitle();
        if (fn.isEmpty()) {
            fn = info.getUuid();
        }
        fn = fn.replaceAll("[\\\\/:*?\"<>|]", "");
        if (fn.isEmpty()) {
            fn = "projekt";
        }
        File fld = Util.getUniqueFile(folder, fn);

        ThemisFolder tf = new ThemisFolder(fld); // Projekt erzeugen und öffnen
        // Unlike downloadFiles, the project is created and opened without a progress handler, and
        // nothing is downloaded into the project folder itself before this.
        project.createProject(tf, null);
        if (!project.isOpen()) {
            project.openProject(tf, true, null);
        }

        // The download goes into the temp subfolder of the new project. An incomplete download is
        // not imported, and the new project is closed again.
        File fldTemp = new File(fld, "temp");
        if (!download(server, info, fldTemp, ph)) {
            project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
            return;
        }

        try {
            // templates.themis and plans.themis are loaded after setAsProjectTemplate.
            // project.themis and every file in the data subfolder are loaded after setAsSpecific.
            ThemisFile themisfile = new ThemisFile().setAsProjectTemplate();
            themisfile.loadFromFile(new File(fldTemp, "templates.themis"), false);

            themisfile.loadFromFile(new File(fldTemp, "plans.themis"), false);

            themisfile.setAsSpecific();
            themisfile.loadFromFile(new File(fldTemp, "project.themis"), false);

            for (File f : new File(fldTemp, "data").listFiles()) {
                themisfile.loadFromFile(f, false);
            }
        } catch (IOException ex) {
            // Read errors are only printed, and the project is closed either way.
            Exceptions.printStackTrace(ex);
        } catch (JDOMException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        project.closeProject(new Closing().withoutAsking().withoutExport().withoutTrigger(), null);
    }

    /**
     * Downloads the selected project into a temporary folder and imports it into the currently
     * open project. Templates are read as project template, everything else as content only.
     * Nothing is imported when the server code is unknown, the download is incomplete or no
     * project is open.
     */
    private void loadIntoProject(ThemisCloudProjectInfo info) {
        // No info means nothing is downloaded and no dialog is shown.
        if (info == null) {
            return;
        }

        // Each import uses a new random subfolder of the project's temp location, so repeated
        // imports do not mix files.
        File folder = new File(project.getTempfileLocation(), UUID.randomUUID().toString());

        // A one-element array lets the task's lambda hand the download result back; it is read
        // right after the task call returns.
        boolean[] complete = {false};
        ThemisTaskWithDialog.createTaskWithCounter("Dateien vom THEMIS Server herunterladen", (ph) -> {
            // Passing null as the handler makes downloadFiles download into folder without
            // creating a project. An incomplete download has already shown its error, and then
            // nothing is imported.
            complete[0] = downloadFiles(info, folder, null);
        });
        if (!complete[0]) {
            return;
        }

        // The server and the open project are only checked after the download. Without an open
        // project the files are downloaded but not imported.
        ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);
        if (server == null) {
            return;
        }

        if (!project.isOpen()) {
            return;
        }

        ThemisTaskWithDialog.createTaskWithCounter("Importiere vom Server", (ph) -> {

            File[] files = new File(folder, "data").listFiles();

            // The total is the number of data files plus four. For example, five data files give 9
            // units, while the loop below adds one per fixed file and one per data file.
            ph.switchToDeterminate(files.length + 3 + 1);
            ThemisFile tf = new ThemisFile(ph);
            try {
                ph.increaseProgress(1);
                ph.progress("Vorlagen leden ...");
                // templates.themis is read as project template. plans.themis, project.themis and
                // each data file are read after setAsContentOnly, which is set again before every
                // data file.
                tf.setAsProjectTemplate();
                tf.loadFromFile(new File(folder, "templates.themis"), false);

                ph.increaseProgress(1);
                ph.progress("Pläne leden ...");
                tf.setAsContentOnly();
                tf.loadFromFile(new File(folder, "plans.themis"), false);

                ph.increaseProgress(1);
                ph.progress("Projektdaten leden ...");
                tf.setAsContentOnly();
                tf.loadFromFile(new File(folder, "project.themis"), false);

                ph.progress("Begehungen leden ...");
                for (File f : files) {
                    ph.increaseProgress(1);
                    tf.setAsContentOnly();
                    tf.loadFromFile(f, false);
                }
            } catch (IOException ex) {
                // A read error is printed and ends the import, so files after the failing one are
                // not loaded.
                Exceptions.printStackTrace(ex);
            } catch (JDOMException ex) {
                Exceptions.printStackTrace(ex);
            }

        });

    }

    /**
     * löscht das Projekt am server.
     */
    private void deleteProject(ThemisCloudProjectInfo info) {
        // No info means nothing is deleted.
        if (info == null) {
            return;
        }

        try {
            // The server is taken from the current text field, not from the stored servercode, so
            // after the field is edited the delete goes to the code typed there.
            String servercode = fldServerCode.getText();
            ThemisCloudServer server = ThemisCloudServer.fromCode(servercode);

            String uuid = info.getUuid();

            // Only IOException is caught and printed. The caller removes the entry from the list
            // whether or not the server delete succeeded.
            server.deleteProject(uuid);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * trägt den Standard-Servercode ein und lädt dessen Projekte.
     */
    private void useStandardServerCode() {
        // Fills the field from the settings and loads right away, so the field and the stored
        // servercode end up the same.
        fldServerCode.setText(settings.getDefaultThemisServerCode());
        loadProjects(fldServerCode.getText());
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
        jLabel1 = new JLabel();
        fldServerCode = new JTextField();
        btnUseStandard = new JButton();
        btnShow = new JButton();
        jLabel9 = new JLabel();
        fldUrl = new JTextField();
        jScrollPane1 = new JScrollPane();
        lstProjects = new JList<>();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        fldTitel = new JTextField();
        jLabel8 = new JLabel();
        jScrollPane3 = new JScrollPane();
        fldAddress = new JTextArea();
        jLabel7 = new JLabel();
        jScrollPane2 = new JScrollPane();
        fldSonstiges = new JTextArea();
        jLabel3 = new JLabel();
        fldUuid = new JTextField();
        jLabel5 = new JLabel();
        fldCount = new JTextField();
        jLabel10 = new JLabel();
        fldDoneJobs = new JTextField();
        jLabel6 = new JLabel();
        fldLastAccess = new JTextField();
        jLabel11 = new JLabel();
        fldSource = new JTextField();
        jPanel3 = new JPanel();
        btnCreateProject = new JButton();
        btnDownload = new JButton();
        btnDelete = new JButton();
        btnDownload1 = new JButton();
        jLabel4 = new JLabel();
        jPanel4 = new JPanel();
        btnClose = new JButton();

        // Outer grid: the server row (jPanel1) spans the top, the project list and the detail
        // panel (jPanel2) share the middle row, and the close button (jPanel4) sits at the bottom.
        setLayout(new GridBagLayout());

        jPanel1.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jLabel1, gridBagConstraints);

        fldServerCode.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldServerCode.text")); // NOI18N
        fldServerCode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldServerCodeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldServerCode, gridBagConstraints);

        Mnemonics.setLocalizedText(btnUseStandard, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnUseStandard.text")); // NOI18N
        btnUseStandard.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUseStandardActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnUseStandard, gridBagConstraints);

        Mnemonics.setLocalizedText(btnShow, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnShow.text")); // NOI18N
        btnShow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(btnShow, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel9, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel9.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jLabel9, gridBagConstraints);

        fldUrl.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldUrl.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldUrl, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // REMAINDER ends the top row, so the list and detail panel start on a new row below it.
        add(jPanel1, gridBagConstraints);

        // The minimum size keeps the project list visible when the dialog is narrow.
        jScrollPane1.setMinimumSize(new Dimension(258, 130));

        // loadProjects and the delete handler cast the model to DefaultListModel, so it must
        // remain one.
        lstProjects.setModel(new DefaultListModel<>());
        lstProjects.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                lstProjectsValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(lstProjects);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        // The list fills its cell in both directions but has no weight, so extra width goes to the
        // detail panel.
        add(jScrollPane1, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel2, gridBagConstraints);

        fldTitel.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldTitel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldTitel, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel8, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel8.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel8, gridBagConstraints);

        fldAddress.setColumns(20);
        fldAddress.setRows(5);
        jScrollPane3.setViewportView(fldAddress);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jScrollPane3, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel7, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel7, gridBagConstraints);

        fldSonstiges.setColumns(20);
        fldSonstiges.setRows(5);
        jScrollPane2.setViewportView(fldSonstiges);

        // weighty 1.0 gives the info text area the spare height of the detail panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jScrollPane2, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel3, gridBagConstraints);

        fldUuid.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldUuid.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldUuid, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel5, gridBagConstraints);

        fldCount.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldCount.text")); // NOI18N
        // Null sizes make the field fall back to its UI-computed sizes.
        fldCount.setMinimumSize(null);
        fldCount.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldCount, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel10, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel10.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel10, gridBagConstraints);

        fldDoneJobs.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldDoneJobs.text")); // NOI18N
        fldDoneJobs.setMinimumSize(null);
        fldDoneJobs.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldDoneJobs, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel6, gridBagConstraints);

        fldLastAccess.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldLastAccess.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldLastAccess, gridBagConstraints);

        Mnemonics.setLocalizedText(jLabel11, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel11.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel11, gridBagConstraints);

        fldSource.setText(NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.fldSource.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldSource, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(btnCreateProject, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnCreateProject.text")); // NOI18N
        btnCreateProject.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCreateProjectActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        jPanel3.add(btnCreateProject, gridBagConstraints);

        Mnemonics.setLocalizedText(btnDownload, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnDownload.text")); // NOI18N
        btnDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDownloadActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnDownload, gridBagConstraints);

        Mnemonics.setLocalizedText(btnDelete, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnDelete.text")); // NOI18N
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnDelete, gridBagConstraints);

        Mnemonics.setLocalizedText(btnDownload1, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnDownload1.text")); // NOI18N
        btnDownload1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDownload1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnDownload1, gridBagConstraints);

        // The button row ends its grid row and is right-aligned below the detail fields.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jPanel2.add(jPanel3, gridBagConstraints);

        // jLabel4 fills the last row with weight in both directions, pushing the fields and
        // buttons above it to the top.
        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel2.add(jLabel4, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // weightx 2.0 gives the detail panel the larger share of any extra width.
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        add(jPanel2, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(btnClose, NbBundle.getMessage(ThemisServerManagePanel.class, "ThemisServerManagePanel.btnClose.text")); // NOI18N
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        jPanel4.add(btnClose, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jPanel4, gridBagConstraints);
    }// </editor-fold>                        

    private void btnShowActionPerformed(ActionEvent evt) {                                        
        // Loads with the current field text; the same action runs when Enter is pressed in the
        // field.
        loadProjects(fldServerCode.getText());
    }                                       

    private void lstProjectsValueChanged(ListSelectionEvent evt) {                                         
        // Intermediate events during a mouse drag are skipped, so details and server counts are
        // fetched once per finished selection change.
        if (evt.getValueIsAdjusting()) {
            return;
        }

        // With nothing selected the value is null, and showProjectDetails then only clears its
        // fields.
        showProjectDetails(lstProjects.getSelectedValue());
    }                                        

    private void btnDownload1ActionPerformed(ActionEvent evt) {                                             
        // Imports only the first selected project, even when several are selected.
        loadIntoProject(lstProjects.getSelectedValue());
    }                                            

    private void btnDeleteActionPerformed(ActionEvent evt) {                                          
        if (app.getDialog().showConfirmDialog("Wirklich löschen?")) {
            // The selection is read only after confirmation. Clearing the selection before
            // removing the entry fires a null selection change, which clears the details of the
            // deleted project.
            ThemisCloudProjectInfo sel = lstProjects.getSelectedValue();
            deleteProject(sel);
            lstProjects.clearSelection();
            ((DefaultListModel) lstProjects.getModel()).removeElement(sel);
        }
    }                                         

    private void btnCloseActionPerformed(ActionEvent evt) {                                         
        closeDialog();
    }                                        

    private void btnUseStandardActionPerformed(ActionEvent evt) {                                               
        useStandardServerCode();
    }                                              

    private void btnDownloadActionPerformed(ActionEvent evt) {                                            
        // Several selected projects can be downloaded in one run.
        List<ThemisCloudProjectInfo> projectList = lstProjects.getSelectedValuesList();
        if (projectList.isEmpty()) {
            app.getDialog().showInfoDialog("Keine Projekte ausgewählt");
            return;
        }

        // Cancelling the folder chooser gives null and ends without any download.
        File folder = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, null, null, null, null, false).getSelectedFile();
        if (folder == null) {
            return;
        }

        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projekte speichern", (ph) -> {
            // Two progress units per project, one before and one after its download; for example
            // three projects give 6 units.
            ph.switchToDeterminate(projectList.size() * 2);
            for (ThemisCloudProjectInfo info : projectList) {
                ph.increaseProgress(1);
                ph.progress(info.getTitle());
                downloadFiles(info, folder, ph);
                ph.increaseProgress(1);
                // Cancellation is checked only after a project is finished, so the running
                // download is never cut short. A failed project does not stop the loop.
                if (ph.isCancelled()) {
                    break;
                }
            }

        });

    }                                             

    private void btnCreateProjectActionPerformed(ActionEvent evt) {                                                 
        List<ThemisCloudProjectInfo> projectList = lstProjects.getSelectedValuesList();
        if (projectList.isEmpty()) {
            app.getDialog().showInfoDialog("Keine Projekte ausgewählt");
            return;
        }

        File folder = new ThemisFileDialog("Ordner auswählen", ThemisFileDialog.DIALOGTYPE.DIRECTORY, null, null, null, null, false).getSelectedFile();
        if (folder == null) {
            return;
        }

        ThemisTaskWithDialog.createTaskWithCounterAndCancel("Projekte speichern", (ph) -> {
            // Same progress scheme as the download button: two units per project, with
            // cancellation checked only between projects.
            ph.switchToDeterminate(projectList.size() * 2);
            for (ThemisCloudProjectInfo info : projectList) {
                ph.increaseProgress(1);
                ph.progress(info.getTitle());
                // Each selected project becomes its own new project folder under the chosen
                // folder.
                createProject(info, folder, ph);
                ph.increaseProgress(1);
                if (ph.isCancelled()) {
                    break;
                }
            }

        });
    }                                                

    private void fldServerCodeActionPerformed(ActionEvent evt) {                                              
        // Pressing Enter in the server code field loads that server's projects.
        loadProjects(fldServerCode.getText());
    }                                             


    // Variables declaration - do not modify                     
    private JButton btnClose;
    private JButton btnCreateProject;
    private JButton btnDelete;
    private JButton btnDownload;
    /**
     * Button whose handler imports the selected project into the open project.
     */
    private JButton btnDownload1;
    private JButton btnShow;
    private JButton btnUseStandard;
    private JTextArea fldAddress;
    private JTextField fldCount;
    private JTextField fldDoneJobs;
    private JTextField fldLastAccess;
    private JTextField fldServerCode;
    private JTextArea fldSonstiges;
    private JTextField fldSource;
    private JTextField fldTitel;
    private JTextField fldUrl;
    private JTextField fldUuid;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    /**
     * Holds the project infos of the loaded server; its model is a DefaultListModel.
     */
    private JList<ThemisCloudProjectInfo> lstProjects;
    // End of variables declaration                   

    @Override
    public void populate(ProgressHandler ph) {
    }

    /**
     * Nothing is stored when the dialog closes; every action takes effect as soon as its button is
     * pressed.
     */
    @Override
    public void apply() {
    }

    @Override
    public String getDialogCode() {
        // Fixed code under which this panel is identified as a dialog.
        return "servermanage";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        // Minimum size of 600 by 400 pixels requested for the dialog.
        return new Dimension(600, 400);
    }
}
